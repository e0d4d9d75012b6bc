/*
 * Abstract suite of the jobs every reader family must support, run through UhfReader. Each
 * concrete subclass gives the Bluetooth name, which picks the model and with it the link, and may
 * override the start-up queries. Each test connects through connected, places tags in the reader's
 * field, starts a job and waits with await for events recorded as prefix:value strings such as
 * epc:, read:, write:, lock: and upload:. EPCs are placed in upper case but reported in lower
 * case, which is why A and B hold the lower-case forms.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jp.co.ralnelia.uhfrfid.standin.StandInReader;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The jobs every family offers, through UhfReader on a stand-in reader; subclasses name the reader. */
public abstract class JobsTest extends ReaderTestBase {
	static final String EPC_A = "300833B2DDD9014000000001";
	static final String EPC_B = "300833B2DDD9014000000002";
	/**
	 * Events carry the EPC in lower case, so expectations compare against these.
	 */
	static final String A = EPC_A.toLowerCase();
	static final String B = EPC_B.toLowerCase();

	/**
	 * Kept so a test can change the tag's password or lock bits after placing it.
	 */
	StandInReader.Tag tagA;

	/** The Bluetooth name of the reader under test. */
	abstract String name();

	/** The queries connect sends before it reports the connection (those of the SPP families). */
	List<String> startUpQueries() {
		// Default list for the SPP families; BleJobsTest overrides it with a shorter list.
		return Arrays.asList("pow.max", "ip", "ver", "time,0");
	}

	void connected() {
		connected(name());
	}

	void twoTags() {
		// Tag A's USER bank holds the words 0000 1111 2222 3333 and tag B's 4444 5555 6666 7777;
		// the read and write tests rely on these values.
		tagA = reader.putTag(EPC_A, "E2801160200000000001", "0000111122223333");
		reader.putTag(EPC_B, "E2801160200000000002", "4444555566667777");
	}

	@Test
	public void connectReportsTheConnectionAfterTheStartUpQueries() {
		connected();
		assertTrue(uhf.isConnected());
		assertEquals(Arrays.asList("connected"), events("connected"));
		// containsAll checks only that each query was sent, not the order.
		assertTrue(reader.commands.containsAll(startUpQueries()));
	}

	@Test
	public void disconnectReportsItAndTheReaderConnectsAgain() {
		connected();
		assertTrue(uhf.disconnect());
		assertTrue(await("disconnected", 2000));
		assertFalse(uhf.isConnected());
		assertTrue(uhf.connect(ADDRESS));
		assertEquals("1.4.18", uhf.getFirmwareVersion());
	}

	@Test
	public void inventoryReportsEachTagOnceARoundUntilStopped() {
		connected();
		twoTags();
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
		// One non-continuous round reports A then B once each, each with RSSI=-50 under the
		// default report mode.
		assertTrue(await("epc:", 2, 2000));
		assertEquals(Arrays.asList("epc:" + A + ",RSSI=-50", "epc:" + B + ",RSSI=-50"), events("epc:"));
		assertTrue(uhf.inventoryTag(true, EnMaskFlag.None, 0));
		// Continuous mode keeps reporting until three epc: events for tag A have arrived.
		assertTrue(await("epc:" + A, 3, 3000));
		assertTrue(uhf.stop());
		int reported = events("epc:").size();
		// After stop no further event may arrive in the next 600 ms.
		sleep(600);
		assertEquals(reported, events("epc:").size());
	}

	@Test
	public void busyReportsATagOnceUntilTheSeenTagsAreCleared() {
		connected();
		twoTags();
		// Busy mode reports each tag once however long the continuous inventory runs; after
		// clearSeenTags, A is reported again, for two events in all.
		uhf.setBusy(true);
		assertTrue(uhf.inventoryTag(true, EnMaskFlag.None, 0));
		sleep(800);
		assertTrue(uhf.stop());
		assertEquals(1, events("epc:" + A).size());
		uhf.clearSeenTags();
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
		assertTrue(events + " " + reader.commands, await("epc:" + A, 2, 2000));
	}

	@Test
	public void readGivesEachTagsWords() {
		connected();
		twoTags();
		// Words 1 and 2 of USER give 11112222 for A and 55556666 for B.
		assertTrue(uhf.readTag(param(EnMemoryBank.USER, 1, 2, 0), false, EnMaskFlag.None, 0));
		assertTrue(await("read:", 2, 2000));
		assertEquals(Arrays.asList("read:11112222/" + A, "read:55556666/" + B), events("read:"));
	}

	@Test
	public void readRefusesAWrongPasswordALockedBankAndAnAddressPastTheBank() {
		connected();
		tagA = reader.putTag(EPC_A, "E2801160200000000001", "0000111122223333");
		tagA.accessPassword = 0x11112222L;
		// With these lock bits the password-less USER read below fails as locked.
		tagA.locked = 0x200;
		assertTrue(uhf.readTag(param(EnMemoryBank.USER, 0, 1, 0x99999999L), false, EnMaskFlag.None, 0));
		assertTrue(await("read:/ERR:", 2000));
		// The wording and code of a bad password differ by model, so both forms are accepted.
		assertTrue(events("read:").get(0).matches("read:/ERR:(Invalid|Bad Access) Password\\(Module Error Code:0x0[4F]\\),EPC:" + A));
		assertTrue(uhf.readTag(param(EnMemoryBank.USER, 0, 1, 0), false, EnMaskFlag.None, 0));
		assertTrue(await("read:/ERR:Memory location is locked(Tag Error Code:0x04),EPC:" + A, 2000));
		// Tag A's TID is 20 hex digits, five words, so reading words 4 and 5 runs past its end.
		assertTrue(uhf.readTag(param(EnMemoryBank.TID, 4, 2, 0), false, EnMaskFlag.None, 0));
		assertTrue(await("read:/ERR:Memory location does not exist", 2000));
		// With the right password, word 3 of USER reads 3333.
		assertTrue(uhf.readTag(param(EnMemoryBank.USER, 3, 1, 0x11112222L), false, EnMaskFlag.None, 0));
		assertTrue(await("read:3333/" + A, 2000));
	}

	@Test
	public void writtenWordsAreReadBack() {
		connected();
		twoTags();
		// Writes ABCD0123 to words 2 and 3 of both tags; reading words 0 to 3 then gives 0000 1111
		// followed by the written data in lower case.
		assertTrue(uhf.writeTag(param(EnMemoryBank.USER, 2, 2, 0), "ABCD0123", false, EnMaskFlag.None, 0));
		assertTrue(await("write:", 2, 2000));
		assertEquals(Arrays.asList("write:" + A, "write:" + B), events("write:"));
		assertTrue(uhf.readTag(param(EnMemoryBank.USER, 0, 4, 0), false, EnMaskFlag.None, 0));
		assertTrue(await("read:", 2, 2000));
		assertEquals("read:00001111abcd0123/" + A, events("read:").get(0));
	}

	@Test
	public void aLockedBankRefusesAWriteWithoutThePassword() {
		connected();
		tagA = reader.putTag(EPC_A, "E2801160200000000001", "0000111122223333");
		tagA.accessPassword = 0x11112222L;
		// The lock is sent with the tag's own access password; afterwards a write without it fails
		// as locked and one with it succeeds.
		assertTrue(uhf.lockTagMemory(0x11112222L, false, EnMaskFlag.None, 0, EnTagLockFlag.USERLock));
		assertTrue(await("lock:" + A, 2000));
		assertTrue(uhf.writeTag(param(EnMemoryBank.USER, 0, 1, 0), "FFFF", false, EnMaskFlag.None, 0));
		assertTrue(await("write:ERR:Memory location is locked", 2000));
		assertTrue(uhf.writeTag(param(EnMemoryBank.USER, 0, 1, 0x11112222L), "FFFF", false, EnMaskFlag.None, 0));
		assertTrue(await("write:" + A, 2000));
	}

	@Test
	public void theMaskSelectsOrLeavesOutTags() {
		connected();
		twoTags();
		// EPC bank word 7 is the EPC's last word: 0002 on tag B only.
		assertTrue(uhf.setTagAccessMask(EnMemoryBank.EPC, 7, 1, new byte[] { 0x00, 0x02 }));
		// SelectMask reports only tag B, and UnSelectMask below reads only tag A, whose USER word
		// 0 is 0000.
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.SelectMask, 0));
		assertTrue(await("epc:", 2000));
		assertTrue(uhf.readTag(param(EnMemoryBank.USER, 0, 1, 0), false, EnMaskFlag.UnSelectMask, 0));
		assertTrue(await("read:", 2000));
		// The wait lets any wrongly selected tag's event arrive before the lists are compared.
		sleep(300);
		assertEquals(Arrays.asList("epc:" + B + ",RSSI=-50"), events("epc:"));
		assertEquals(Arrays.asList("read:0000/" + A), events("read:"));
	}

	@Test
	public void uploadSendsTheStoredRecordsUntilCleared() {
		connected();
		twoTags();
		// Two inventory rounds give each tag two sightings, which the upload reports as COUNT=2.
		for (int round = 1; round <= 2; round++) {
			assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
			assertTrue(await("epc:" + B, round, 2000));
		}
		assertTrue(uhf.uploadMemoryTag());
		assertTrue(await("upload:", 2, 3000));
		assertEquals(Arrays.asList("upload:" + A + ",COUNT=2", "upload:" + B + ",COUNT=2"), events("upload:"));
		// After stop and clear, a second upload adds no upload: events, so the count stays at two.
		assertTrue(uhf.stop());
		assertTrue(uhf.clearMemoryTag());
		assertTrue(uhf.uploadMemoryTag());
		sleep(300);
		assertEquals(2, events("upload:").size());
	}

	@Test
	public void buzzerVolumeAndPowerOffDelay() {
		connected();
		assertTrue(uhf.setBuzzerVolume(EnBuzzerVolume.High, false));
		assertEquals(EnBuzzerVolume.High, uhf.getBuzzerVolume());
		assertTrue(uhf.setPowerOffDelay(7200, true));
		assertEquals(7200, uhf.getPowerOffDelay());
		// 7200 is accepted and 7201 refused, and a failing buz command leaves the earlier
		// power-off delay intact.
		assertFalse(uhf.setPowerOffDelay(7201, true));
		reader.failing.add("buz");
		assertFalse(uhf.setBuzzerVolume(EnBuzzerVolume.Low, false));
		assertEquals(7200, uhf.getPowerOffDelay());
	}

	@Test
	public void radioPowerIsClampedToTheMaximum() {
		connected();
		// The reader reports a maximum of 30, so a request for 35 is stored as 30.
		assertEquals(30, uhf.getMaxRadioPower());
		assertTrue(uhf.setRadioPower(20));
		assertEquals(20, uhf.getRadioPower());
		assertTrue(uhf.setRadioPower(35));
		assertEquals(30, uhf.getRadioPower());
	}

	@Test
	public void radioChannels() {
		connected();
		assertTrue(uhf.setRadioChannels(EnChannel.Ch05, EnChannel.Ch24, EnChannel.Ch38));
		assertArrayEquals(new EnChannel[] { EnChannel.Ch05, EnChannel.Ch24, EnChannel.Ch38 }, uhf.getRadioChannels());
		assertTrue(uhf.setRadioChannels(EnChannel.ALL));
		// ALL expands to all 19 numbered channels, Ch05 to Ch38.
		assertEquals(19, uhf.getRadioChannels().length);
	}

	@Test
	public void defaultParameterRestoresTheReadersSettings() {
		connected();
		assertTrue(uhf.setBuzzerVolume(EnBuzzerVolume.Mute, true));
		assertTrue(uhf.setTxCycle(300));
		assertTrue(uhf.setDefaultParameter());
		// Defaults put the buzzer back to Low and the tx cycle to 100, whatever was set before.
		assertEquals(EnBuzzerVolume.Low, uhf.getBuzzerVolume());
		assertEquals(100, uhf.getTxCycle());
	}

	@Test
	public void reportModeAsksForTheFieldsOfTheInventoryReport() {
		long start = System.currentTimeMillis();
		connected();
		reader.putTag(EPC_A, "E2801160200000000001", "0000111122223333");
		assertTrue(uhf.setInventoryReportMode(false, true, false, false, false));
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
		assertTrue(await("epc:", 2000));
		String report = events("epc:").get(0);
		assertTrue(report, report.matches("epc:" + A + ",TIME=\\d+"));
		// TIME is compared with currentTimeMillis and must fall between the test's start and one
		// second past the check.
		long time = Long.parseLong(report.substring(report.indexOf("TIME=") + 5));
		assertTrue(time + " " + start, time >= start && time <= System.currentTimeMillis() + 1000);
	}

	@Test
	public void firmwareVersionAndBatteryLevel() {
		open(name());
		// Set before connect so the values the getters return come from this reader.
		reader.firmwareVersion = "1.5.2";
		reader.batteryLevel = 65;
		assertTrue(uhf.connect(ADDRESS));
		assertEquals("1.5.2", uhf.getFirmwareVersion());
		assertEquals(65, uhf.getBatteryLevel());
	}

	@Test
	public void sessionQAndTagAccessFlag() {
		connected();
		assertTrue(uhf.setSession(EnSession.Session2));
		assertTrue(uhf.setInventoryQ(7));
		assertTrue(uhf.setTagAccessFlag(EnTagAccessFlag.FlagAandB));
		// Q 16 is refused while 7 is kept.
		assertFalse(uhf.setInventoryQ(16));
		assertEquals(EnSession.Session2, uhf.getSession());
		assertEquals(7, uhf.getInventoryQ());
		assertEquals(EnTagAccessFlag.FlagAandB, uhf.getTagAccessFlag());
	}

	@Test
	public void txCycle() {
		connected();
		assertTrue(uhf.setTxCycle(40));
		assertEquals(40, uhf.getTxCycle());
		// setTxCycle(40) sends tx,40,160, and 401 is refused.
		assertTrue(reader.commands.contains("tx,40,160"));
		assertFalse(uhf.setTxCycle(401));
	}

	@Test
	public void triggerAndScanTriggerEvents() {
		connected();
		reader.pressTrigger();
		reader.releaseTrigger();
		reader.pressScanTrigger();
		reader.releaseScanTrigger();
		assertTrue(await("scanTrigger:false", 2000));
		// events("") returns every event in arrival order, so the four trigger changes must follow
		// connected exactly.
		assertEquals(Arrays.asList("connected", "trigger:true", "trigger:false", "scanTrigger:true", "scanTrigger:false"),
				events(""));
	}
}
