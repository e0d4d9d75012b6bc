package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.*;

import org.junit.Test;

public class SmokeTest extends ReaderTestBase {
	@Test
	public void inventory2100() {
		long t0 = System.currentTimeMillis();
		connected("DOTR2100-0001");
		System.out.println("connect ms " + (System.currentTimeMillis() - t0) + " fw=" + uhf.getFirmwareVersion());
		reader.putTag("300833B2DDD9014000000001", "E2001234", "00000000");
		assertTrue(uhf.inventoryTag(false, EnMaskFlag.None, 0));
		assertTrue(await("epc:", 2000));
		System.out.println(events);
		assertTrue(uhf.disconnect());
		assertTrue(await("disconnected", 2000));
		System.out.println("total ms " + (System.currentTimeMillis() - t0));
	}
}
