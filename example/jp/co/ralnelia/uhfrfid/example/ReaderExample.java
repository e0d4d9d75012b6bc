package jp.co.ralnelia.uhfrfid.example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import jp.co.ralnelia.uhfrfid.dotr_android.EnMaskFlag;
import jp.co.ralnelia.uhfrfid.dotr_android.EnMemoryBank;
import jp.co.ralnelia.uhfrfid.dotr_android.OnDotrEventListener;
import jp.co.ralnelia.uhfrfid.dotr_android.TagAccessParameter;
import jp.co.ralnelia.uhfrfid.dotr_android.UhfReader;
import jp.co.ralnelia.uhfrfid.standin.StandInDevice;
import jp.co.ralnelia.uhfrfid.standin.StandInReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/**
 * How an app uses UhfReader: connect, run an inventory, write and read one tag's USER bank, disconnect.
 * It runs on Robolectric, with the stand-in reader in stubs/ as the device:
 * mvn -B test -Dtest=ReaderExample -Dreader.name=TSS91JJ-0001 (the name picks the model).
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {
	/**
	 * Any fixed address works, because the Bluetooth adapter here is simulated and the name set
	 * below picks the model.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	@Test
	public void run() {
		// The stand-in's part: Bluetooth on, a paired reader with three tags in its field.
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// With Bluetooth off, connect returns false and never reports a connection.
		shadowOf(adapter).setEnabled(true);
		StandInDevice device = Shadow.extract(adapter.getRemoteDevice(ADDRESS));
		// The name decides the model, and the model decides SPP or BLE. Without the property, a
		// 2100-family name is used.
		device.setName(System.getProperty("reader.name", "DOTR2100-0001"));
		StandInReader standIn = device.reader();
		for (int i = 1; i <= 3; i++) {
			// The loop index becomes the EPC's last digit, so the three EPCs differ only in their
			// final word, which is what the mask further down matches on.
			standIn.putTag("30083300000000000000000" + i, "E280116020000000000" + i, "00000000");
		}

		// The app's part.
		UhfReader reader = new UhfReader();
		reader.setEventListener(new OnDotrEventListener() {
			public void onConnected() { print("event: connected"); }
			public void onDisconnected() { print("event: disconnected"); }
			public void onLinkLost() { print("event: link lost"); }
			public void onTriggerChaned(boolean pressed) { print("event: trigger " + pressed); }
			public void onScanTriggerChanged(boolean pressed) { print("event: scan trigger " + pressed); }
			public void onInventoryEPC(String data) { print("event: tag " + data); }
			public void onReadTagData(String data, String epc) { print("event: read " + data + " from " + epc); }
			public void onWriteTagData(String epc) { print("event: written " + epc); }
			public void onTagMemoryLocked(String epc) { print("event: locked " + epc); }
			public void onUploadTagData(String data) { print("event: stored " + data); }
			public void onScanCode(String code) { print("event: barcode " + code); }
		});
		print("reader " + adapter.getRemoteDevice(ADDRESS).getName() + ", connect: " + reader.connect(ADDRESS));
		print("firmware " + reader.getFirmwareVersion() + ", battery " + reader.getBatteryLevel() + "%");
		// This returns when the command is sent. Tags arrive later through onInventoryEPC, so the
		// pause that follows lets them be delivered.
		print("inventory: " + reader.inventoryTag(false, EnMaskFlag.None, 0));
		pause(500);

		// Only the tag whose EPC ends in 0002 (EPC bank word 7) answers the write and the read.
		print("mask: " + reader.setTagAccessMask(EnMemoryBank.EPC, 7, 1, new byte[] { 0x00, 0x02 }));
		TagAccessParameter user = new TagAccessParameter();
		user.setMemoryBank(EnMemoryBank.USER);
		user.setWordOffset(0);
		user.setWordCount(2);
		// The data holds four hex digits per word: CAFE0001 is two words, matching
		// setWordCount(2).
		print("write: " + reader.writeTag(user, "CAFE0001", false, EnMaskFlag.SelectMask, 0));
		pause(500);
		print("read: " + reader.readTag(user, false, EnMaskFlag.SelectMask, 0));
		pause(500);
		print("disconnect: " + reader.disconnect());
		pause(300);
	}

	static void print(String line) {
		System.out.println(line);
	}

	/** Lets the main looper deliver events for a while. */
	static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			// Callbacks posted to the main looper run only when it is idled. An interrupt ends the
			// wait early rather than failing.
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}
