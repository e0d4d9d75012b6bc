/*
 * Feeds raw text to a LineBuffer as ISO-8859-1 bytes and checks which lines readLine returns, then
 * checks the exact text the ErrorCodes builders produce and the messages its error lookups give.
 * ErrorCodes.lineEndingMode is static, so a test that changes it relies on the @After reset to 1.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

/** LineBuffer's framing of what the reader sends, and ErrorCodes' command builders and messages. */
@RunWith(RobolectricTestRunner.class)
public class FramingTest {
	private final LineBuffer buffer = new LineBuffer();

	private void receive(String text) {
		byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
		buffer.append(bytes, bytes.length);
	}

	private static String text(byte[] command) {
		return new String(command, StandardCharsets.ISO_8859_1);
	}

	@After
	public void restoreLineEnding() {
		// Restores mode 1, whose builders end in CR LF, so the next test sees the usual ending.
		ErrorCodes.lineEndingMode = 1;
	}

	@Test
	public void wholeAndSplitLinesComeOutOnceComplete() {
		// A line split across two appends comes out only once its CR LF arrives; the partial ok,ve
		// stays buffered until then.
		receive("ok,30.0\r\nok,ve");
		assertEquals("ok,30.0", buffer.readLine());
		assertNull(buffer.readLine());
		receive("r=1.4.18\r\nend=0,i\r\n");
		assertEquals("ok,ver=1.4.18", buffer.readLine());
		assertEquals("end=0,i", buffer.readLine());
		assertNull(buffer.readLine());
	}

	@Test
	public void promptOfflineAndNoiseNeedNoLineEnding() {
		// The prompt and $online=0 come back without any CR LF, and a lone NUL byte also yields
		// $>.
		receive("$>");
		assertEquals("$>", buffer.readLine());
		receive("$online=0");
		assertEquals("$online=0", buffer.readLine());
		receive("\0");
		assertEquals("$>", buffer.readLine());
		receive("\r\n$>");
		assertEquals("$>", buffer.readLine());
		assertNull(buffer.readLine());
	}

	@Test
	public void buildersLeaveUnreadValuesEmptyAndEndWithTheLineEnding() {
		// Each -1 becomes an empty field, so {-1, 7, -1} builds ip,,7, with the line ending.
		assertEquals("ip,,7,\r\n", text(ErrorCodes.buildCommandWithArgs("ip", new int[] { -1, 7, -1 })));
		assertEquals("br.upl\r\n", text(ErrorCodes.buildCommandWithCount("br.upl", 0)));
		assertEquals("br.upl,100,100\r\n", text(ErrorCodes.buildCommandWithCount("br.upl", 100)));
		assertEquals("r,3,0,2,0x00000000,0,1,0,1\r\n", text(ErrorCodes.buildCommandWithString("r", new int[] { 3, 0, 2 },
				"0x00000000", new int[] { 0, 1, 0, 1 })));
		// A null trailing array adds no fields after the strings.
		assertEquals("w,3,0,1,0x00000000,ABCD\r\n", text(ErrorCodes.buildCommandWithStrings("w", new int[] { 3, 0, 1 },
				new String[] { "0x00000000", "ABCD" }, null)));
		// Mode 0 ends a command with CR alone.
		ErrorCodes.lineEndingMode = 0;
		assertEquals("ver\r", text(ErrorCodes.buildCommand("ver")));
	}

	@Test
	public void errorMessagesFollowTheCodeAndTheModel() {
		// Module codes are looked up per model, so 15 on DOTR910 and 4 on DOTR2100 both give
		// password messages; an unknown tag code gives Unknown error.
		assertEquals("Bad Access Password", ErrorCodes.moduleErrorMessage(15, DotrModel.DOTR910));
		assertEquals("Invalid Password", ErrorCodes.moduleErrorMessage(4, DotrModel.DOTR2100));
		assertEquals("Memory location is locked", ErrorCodes.tagErrorMessage(4));
		assertEquals("Unknown error", ErrorCodes.tagErrorMessage(99));
		assertEquals("Unknown Error", ErrorCodes.scannerErrorMessage(0x0d));
	}
}
