package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import jp.co.ralnelia.uhfrfid.standin.StandInDevice;
import jp.co.ralnelia.uhfrfid.standin.StandInReader;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Opens a UhfReader on a stand-in reader and records the events it sends. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestBase {
	/**
	 * open names the device under this address and connect uses it, so both calls must keep this
	 * one value. getRemoteDevice takes only the upper-case XX:XX form.
	 */
	static final String ADDRESS = "00:11:22:33:44:55";

	UhfReader uhf;
	StandInReader reader;
	final List<String> events = Collections.synchronizedList(new ArrayList<>());

	/** A reader with the given Bluetooth name, Bluetooth on, not yet connected. */
	void open(String name) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		StandInDevice device = Shadow.extract(adapter.getRemoteDevice(ADDRESS));
		device.setName(name);
		reader = device.reader();
		uhf = new UhfReader();
		uhf.setEventListener(new OnDotrEventListener() {
			public void onConnected() { events.add("connected"); }
			public void onDisconnected() { events.add("disconnected"); }
			public void onLinkLost() { events.add("linkLost"); }
			public void onTriggerChaned(boolean on) { events.add("trigger:" + on); }
			public void onScanTriggerChanged(boolean on) { events.add("scanTrigger:" + on); }
			public void onInventoryEPC(String data) { events.add("epc:" + data); }
			public void onReadTagData(String data, String epc) { events.add("read:" + data + "/" + epc); }
			public void onWriteTagData(String epc) { events.add("write:" + epc); }
			public void onTagMemoryLocked(String epc) { events.add("lock:" + epc); }
			public void onUploadTagData(String data) { events.add("upload:" + data); }
			public void onScanCode(String code) { events.add("scan:" + code); }
		});
	}

	/** Opens and connects; the connection must succeed. */
	void connected(String name) {
		open(name);
		if (!uhf.connect(ADDRESS)) {
			throw new AssertionError("connect failed");
		}
	}

	/** Idles the main looper until an event starting with the prefix has come, or the time is up. */
	boolean await(String prefix, long ms) {
		return await(prefix, 1, ms);
	}

	/** Idles the main looper until that many events starting with the prefix have come, or the time is up. */
	boolean await(String prefix, int count, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (events(prefix).size() < count) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			sleep(20);
		}
		return true;
	}

	/** The events starting with the prefix so far. */
	List<String> events(String prefix) {
		// Runs the callbacks posted to the main looper so that their events are recorded before
		// the filter.
		shadowOf(Looper.getMainLooper()).idle();
		List<String> found = new ArrayList<>();
		// Iterating a synchronized list needs its lock held, because listener callbacks may add
		// events meanwhile.
		synchronized (events) {
			for (String e : events) {
				if (e.startsWith(prefix)) {
					found.add(e);
				}
			}
		}
		return found;
	}

	static TagAccessParameter param(EnMemoryBank bank, int offset, int count, long password) {
		TagAccessParameter p = new TagAccessParameter();
		p.setMemoryBank(bank);
		p.setWordOffset(offset);
		p.setWordCount(count);
		p.setPassword(password);
		return p;
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Disconnects after each test so that no connection outlives it.
	 */
	@After
	public void closeReader() {
		if (uhf != null && uhf.isConnected()) {
			uhf.disconnect();
		}
	}
}
