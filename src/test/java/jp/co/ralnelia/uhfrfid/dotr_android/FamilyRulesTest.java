/*
 * Checks behaviour that differs between a 2100-family reader and a 900-family reader reached over
 * SPP, chosen by the Bluetooth name passed to open or connected, plus the ways connect itself
 * fails. When a case depends on firmware or a failing command, the test sets up the reader after
 * open and before connect; otherwise it connects through connected.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;

/** The rules that depend on the reader's family, its firmware, or how connect is called. */
public class FamilyRulesTest extends ReaderTestBase {
	static final String DOTR2100 = "TSS2100-0001";
	static final String DOTR910 = "TSS91JJ-0001";
	static final String A = JobsTest.A;

	@Test
	public void connectRefusesAnEmptyAddressAnUnknownNameAndBluetoothOff() {
		// Three refusals in turn: an empty address, a name that matches no model, and Bluetooth
		// switched off; none of them may raise onConnected.
		open(DOTR2100);
		assertFalse(uhf.connect(""));
		open("PRINTER-0001");
		assertFalse(uhf.connect(ADDRESS));
		open(DOTR2100);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		assertFalse(uhf.connect(ADDRESS));
		assertTrue(events("connected").isEmpty());
	}

	@Test
	public void scanCodeReportsBarcodesAndScannerErrorsOn2100Family() {
		connected(DOTR2100);
		assertTrue(uhf.scanCode());
		reader.presentBarcode("4901234567894");
		assertTrue(await("scan:4901234567894", 2000));
		reader.scannerError(12);
		// Scanner error 12 is reported with ERR:, its message and the code in hex as 0x0C.
		assertTrue(await("scan:ERR:[Scanner Busy] The scanner is currently running(Scanner Error Code:0x0C)", 2000));
		assertTrue(uhf.stopScanCode());
		reader.presentBarcode("4901234567900");
		// After stopScanCode a presented barcode gives no event, so only the two earlier scan:
		// events remain.
		sleep(300);
		assertEquals(2, events("scan:").size());
	}

	@Test
	public void linkProfileOn2100Family() {
		connected(DOTR2100);
		assertTrue(uhf.setLinkProfile(2));
		assertEquals(2, uhf.getLinkProfile());
		// On this family profile 2 is taken and 3 refused, and 950 MHz channels are refused too.
		assertFalse(uhf.setLinkProfile(3));
		assertFalse(uhf.setRadioChannels950(EnChannel950.ALL));
	}

	@Test
	public void fiveFlagReportModeOn2100Family() {
		connected(DOTR2100);
		reader.putTag(JobsTest.EPC_A, "E2801160200000000001", "0000111122223333");
		assertTrue(uhf.setInventoryReportMode(true, false, true, true, true));
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
		assertTrue(await("epc:", 2000));
		// With rssi, pc, temp and phase on and time off, the report lists those fields in that
		// order after the lower-case EPC.
		assertEquals("epc:" + A + ",RSSI=-50,pc=3000,TEMP=30,PH=90", events("epc:").get(0));
	}

	@Test
	public void twoFlagReportModeOn900Family() {
		connected(DOTR910);
		reader.putTag(JobsTest.EPC_A, "E2801160200000000001", "0000111122223333");
		assertTrue(uhf.setInventoryReportMode(false, false));
		// Both flags false go out as rpt,0,0, and the report is the bare EPC.
		assertTrue(reader.commands.contains("rpt,0,0"));
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
		assertTrue(await("epc:", 2000));
		assertEquals("epc:" + A, events("epc:").get(0));
	}

	@Test
	public void channels950On900FamilyAndNoScanOrLinkProfile() {
		connected(DOTR910);
		assertTrue(uhf.setRadioChannels950(EnChannel950.Ch183, EnChannel950.Ch190));
		assertArrayEquals(new EnChannel950[] { EnChannel950.Ch183, EnChannel950.Ch190 }, uhf.getRadioChannels950());
		assertFalse(uhf.scanCode());
		assertFalse(uhf.stopScanCode());
		assertFalse(uhf.setLinkProfile(1));
	}

	@Test(expected = UnsupportedOperationException.class)
	public void lockNeedsFirmware1415On900Family() {
		open(DOTR910);
		// Firmware is set before connect so the version the reader reports at connect is 1.4.14,
		// which makes lockTagMemory throw.
		reader.firmwareVersion = "1.4.14";
		assertTrue(uhf.connect(ADDRESS));
		uhf.lockTagMemory(0, false, EnMaskFlag.None, 0, EnTagLockFlag.USERLock);
	}

	@Test
	public void radioPowerCapsAt10On900FamilyBelowFirmware149() {
		open(DOTR910);
		// Below firmware 1.4.9 a request for 25 is cut to 10.
		reader.firmwareVersion = "1.4.8";
		assertTrue(uhf.connect(ADDRESS));
		assertTrue(uhf.setRadioPower(25));
		assertEquals(10, uhf.getRadioPower());
	}

	@Test
	public void aSilent900FamilyReaderLosesTheLinkByHeartbeat() {
		connected(DOTR910);
		reader.fallSilent();
		// Once the reader stops answering, the link must be reported lost within 9 seconds, and
		// hb,6000 must have been sent.
		assertTrue(await("linkLost", 9000));
		assertFalse(uhf.isConnected());
		assertTrue(reader.commands.contains("hb,6000"));
	}

	@Test
	public void aFailedTimeSetFailsTheConnectOn900Family() {
		open(DOTR910);
		// A failing time command during connect makes connect return false without onConnected.
		reader.failing.add("time");
		assertFalse(uhf.connect(ADDRESS));
		assertTrue(events("connected").isEmpty());
	}

	@Test
	public void autoHeartbeatIsSetOnlyWhileNotConnected() {
		open(DOTR910);
		assertTrue(uhf.setAutoHeartbeat(true));
		assertTrue(uhf.connect(ADDRESS));
		// Once connected the setting is refused, and after connecting with true set no hb,6000 has
		// been sent.
		assertFalse(uhf.setAutoHeartbeat(false));
		assertFalse(reader.commands.contains("hb,6000"));
	}
}
