package jp.co.ralnelia.uhfrfid.dotr_android;

/** The jobs on a 900-family reader over SPP: an insecure socket, a heartbeat, a single upload request. */
public class Spp900JobsTest extends JobsTest {
	@Override
	String name() {
		return "TSS91JJ-0001";
	}
}
