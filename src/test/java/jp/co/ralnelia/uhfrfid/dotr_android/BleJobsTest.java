/*
 * Runs every JobsTest case against a reader named as a 900I-family model, so connect takes the BLE
 * path, and adds cases for BLE: a dropped link, short replies, a pending command blocking another,
 * and features the family refuses.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/** The jobs on a 900I-family reader over BLE, through BleConnection. */
public class BleJobsTest extends JobsTest {
	@Override
	String name() {
		return "TSS91JI-0001";
	}

	@Override
	List<String> startUpQueries() {
		// Over BLE connect is expected to send only these two queries, without ip or ver.
		return Arrays.asList("pow.max", "time,0");
	}

	@Test
	public void aDroppedLinkIsReportedAsLost() {
		connected();
		reader.dropLink();
		assertTrue(await("linkLost", 2000));
		assertFalse(uhf.isConnected());
		// A lost link still leaves the reader able to connect again.
		assertTrue(uhf.connect(ADDRESS));
	}

	@Test
	public void shortValueRepliesReachTheirCommandsParser() {
		connected();
		// A one-digit battery level and single channels give the shortest replies, and each must
		// still reach its own command's parser.
		reader.batteryLevel = 7;
		assertEquals(7, uhf.getBatteryLevel());
		assertTrue(uhf.setRadioChannels(EnChannel.Ch30));
		assertArrayEquals(new EnChannel[] { EnChannel.Ch30 }, uhf.getRadioChannels());
		assertTrue(uhf.setRadioChannels(EnChannel.Ch05));
		assertArrayEquals(new EnChannel[] { EnChannel.Ch05 }, uhf.getRadioChannels());
		assertTrue(uhf.setRadioChannels(EnChannel.Ch11, EnChannel.Ch33));
		assertArrayEquals(new EnChannel[] { EnChannel.Ch11, EnChannel.Ch33 }, uhf.getRadioChannels());
		assertEquals(100, uhf.getTxCycle());
	}

	@Test
	public void channelsAreNotSetWhileAnotherCommandIsPending() {
		connected();
		// Leaving bat unanswered keeps that command pending, so the battery getter gives -1 and
		// the channel set is refused.
		reader.unanswered.add("bat");
		assertEquals(-1, uhf.getBatteryLevel());
		assertFalse(uhf.setRadioChannels(EnChannel.Ch05));
	}

	@Test
	public void scanLinkProfileAnd950ChannelsAreRefused() {
		connected();
		assertFalse(uhf.scanCode());
		assertFalse(uhf.setLinkProfile(1));
		assertEquals(-1, uhf.getLinkProfile());
		assertFalse(uhf.setRadioChannels950(EnChannel950.ALL));
		// A refused 950 set leaves the getter at None.
		assertArrayEquals(new EnChannel950[] { EnChannel950.None }, uhf.getRadioChannels950());
	}
}
