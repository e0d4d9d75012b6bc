package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The jobs on a 2100-family reader over SPP, and its power-off and off-line messages. */
public class SppJobsTest extends JobsTest {
	@Override
	String name() {
		return "DOTR2100-0001";
	}

	@Test
	public void powerOffAndOfflineWhileReadyLoseTheLink() {
		connected();
		reader.powerOff();
		assertTrue(await("linkLost", 2000));
		assertFalse(uhf.isConnected());
		assertTrue(uhf.connect(ADDRESS));
		// Cleared so that the second await sees only the off-line loss, not the earlier power-off
		// one.
		events.clear();
		reader.goOffline();
		assertTrue(await("linkLost", 2000));
		assertFalse(uhf.isConnected());
	}
}
