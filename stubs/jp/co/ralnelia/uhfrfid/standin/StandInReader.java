/*
 * STAND-IN, not the real device: a plain stand-in for the UHF RFID reader/writer that the library
 * talks to, played over Robolectric's Bluetooth shadows (see StandInDevice). It keeps its own
 * settings, the tags in its field, the records it stores during inventories and the barcodes it is
 * shown, and answers each command from that state. The caller (a test or the example) plays the
 * person holding the reader: it puts tags in the field, presses triggers and powers the reader off.
 */
package jp.co.ralnelia.uhfrfid.standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class StandInReader {
	/** The reader families, told apart by the Bluetooth name. */
	public enum Family { DOTR900, DOTR2100, DOTR900I }

	/** How long the reader takes to take in a command. */
	private static final long ANSWER_DELAY_MS = 20;
	private static final int[] CHANNELS_920 = { 5, 11, 17, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38 };
	private static final int[] CHANNELS_950 = { 182, 183, 184, 185, 186, 187, 188, 189, 190 };
	/** Lock bits as the library sends them, and the bank each guards (-1: kill, -2: access password). */
	private static final int[][] LOCK_FIELDS = { { 0x200, 3 }, { 0x80, 2 }, { 0x20, 1 }, { 0x08, -2 }, { 0x02, -1 } };

	/** A tag in the reader's field. Hex strings hold its memory banks. */
	public static class Tag {
		public volatile String epc;
		public volatile String tid;
		public volatile String user;
		public volatile long accessPassword;
		public volatile long killPassword;
		public volatile int rssi = -50;
		public volatile int phase = 90;
		/** Lock bits that are set, in the library's bit values (USER 0x200, TID 0x80, EPC 0x20, access 0x08, kill 0x02). */
		public volatile int locked;

		public boolean isLocked(int lockBit) {
			return (locked & lockBit) != 0;
		}
	}

	/** One open link to the host, over which the reader answers. */
	abstract static class Link {
		final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "stand-in reader");
			t.setDaemon(true);
			return t;
		});
		final StringBuilder input = new StringBuilder();
		volatile boolean closed;

		abstract void write(byte[] bytes) throws IOException;

		/** The reader drops the link. */
		abstract void drop();

		void close() {
			closed = true;
			worker.shutdownNow();
		}
	}

	/** A mask set with the msk command. */
	private static class Mask {
		int bank;
		int start;
		String data;
	}

	public volatile String firmwareVersion = "1.4.18";
	public volatile double maxRadioPower = 30.0;
	public volatile int batteryLevel = 80;
	public volatile int temperature = 30;
	/** Every command line the reader took in, oldest first. */
	public final List<String> commands = Collections.synchronizedList(new ArrayList<>());
	/** Commands the reader refuses with an error line. */
	public final Set<String> failing = ConcurrentHashMap.newKeySet();
	/** Commands the reader takes in and never answers. */
	public final Set<String> unanswered = ConcurrentHashMap.newKeySet();

	private Family family = Family.DOTR2100;
	private final List<Tag> field = new ArrayList<>();
	private final Map<String, Integer> stored = new LinkedHashMap<>();
	private final Map<Integer, Mask> masks = new HashMap<>();
	private Link link;
	private boolean commandMode;
	private boolean silent;
	private boolean scanning;
	private String running;
	private ScheduledFuture<?> rounds;
	private long clockBase = System.currentTimeMillis();

	private int power;
	private int buzzer;
	private int powerOffDelay;
	private int session;
	private int inventoryQ;
	private int accessFlag;
	private int txOn;
	private int txOff;
	private int linkProfile;
	private final boolean[] report = new boolean[5];
	private final TreeSet<Integer> channels = new TreeSet<>();

	/** Thrown when a command is rejected: the field at the fault. */
	private static class Reject extends RuntimeException {
		final int field;

		Reject(int field) {
			super(null, null, false, false);
			this.field = field;
		}
	}

	public StandInReader() {
		defaults();
	}

	/** Tells the family from the name the reader has, as the library does. */
	static Family familyOf(String name) {
		if (name == null) {
			return Family.DOTR2100;
		}
		if (name.startsWith("HQ_UHF_READER") || name.startsWith("TSS91JJ-") || name.startsWith("TSS92JJ-")) {
			return Family.DOTR900;
		}
		if (name.startsWith("BLE SPP") || name.startsWith("TSS91JI-") || name.startsWith("TSS92JI-")) {
			return Family.DOTR900I;
		}
		return Family.DOTR2100;
	}

	private synchronized void defaults() {
		power = (int) Math.round(maxRadioPower);
		buzzer = 1;
		powerOffDelay = 600;
		session = 0;
		inventoryQ = 4;
		accessFlag = 0;
		txOn = 100;
		txOff = 100;
		linkProfile = 1;
		java.util.Arrays.fill(report, false);
		report[0] = true;
		channels.clear();
		for (int c : CHANNELS_920) {
			channels.add(c);
		}
		if (family == Family.DOTR900) {
			for (int c : CHANNELS_950) {
				channels.add(c);
			}
		}
	}

	/** A new link from the host: the reader now answers over it. */
	synchronized void attach(Link newLink, String name) {
		if (link != null) {
			link.close();
		}
		stopRunning();
		scanning = false;
		link = newLink;
		commandMode = false;
		silent = false;
		if (familyOf(name) != family) {
			family = familyOf(name);
			defaults();
		}
	}

	/** Bytes the host sent over a link; whole lines are answered on the link's worker, after the time a reader takes. */
	void received(Link from, byte[] bytes) {
		String text = new String(bytes, StandardCharsets.ISO_8859_1);
		from.worker.schedule(() -> {
			from.input.append(text);
			int end;
			while ((end = indexOfLineEnd(from.input)) >= 0) {
				String line = from.input.substring(0, end);
				boolean crlf = from.input.charAt(end) == '\r' && end + 1 < from.input.length() && from.input.charAt(end + 1) == '\n';
				from.input.delete(0, end + (crlf ? 2 : 1));
				command(from, line);
			}
		}, ANSWER_DELAY_MS, TimeUnit.MILLISECONDS);
	}

	private static int indexOfLineEnd(StringBuilder sb) {
		for (int i = 0; i < sb.length(); i++) {
			if (sb.charAt(i) == '\r' || sb.charAt(i) == '\n') {
				return i;
			}
		}
		return -1;
	}

	// ---- what the person holding the reader does ----

	/** Puts a tag in the field. */
	public synchronized Tag putTag(String epc, String tid, String user) {
		Tag t = new Tag();
		t.epc = epc.toUpperCase(Locale.ROOT);
		t.tid = tid.toUpperCase(Locale.ROOT);
		t.user = user.toUpperCase(Locale.ROOT);
		field.add(t);
		return t;
	}

	public void pressTrigger() {
		event("$trigger=1");
	}

	public void releaseTrigger() {
		event("$trigger=0");
	}

	public void pressScanTrigger() {
		event("$trigger=3");
	}

	public void releaseScanTrigger() {
		event("$trigger=2");
	}

	/** Shows a barcode to the scanner; it is read while a scan runs. */
	public void presentBarcode(String code) {
		whileScanning(code);
	}

	/** The scanner fails with the given error code while a scan runs. */
	public void scannerError(int code) {
		whileScanning("err_scn=" + code);
	}

	/** The reader is switched off: it says so, then falls silent. */
	public void powerOff() {
		onLink(l -> {
			send(l, "$pwr=0");
			fallSilent();
		});
	}

	/** The reader goes off line and says so. */
	public void goOffline() {
		event("$online=0");
	}

	/** The reader stops answering anything. */
	public synchronized void fallSilent() {
		silent = true;
	}

	/** The reader drops the link (out of range). */
	public void dropLink() {
		onLink(Link::drop);
	}

	private void event(String line) {
		onLink(l -> send(l, line));
	}

	private void whileScanning(String line) {
		onLink(l -> {
			synchronized (StandInReader.this) {
				if (scanning) {
					send(l, line);
				}
			}
		});
	}

	/** Runs the action on the open link's worker, after what the reader is already doing. */
	private synchronized void onLink(Consumer<Link> action) {
		if (link != null) {
			Link l = link;
			l.worker.execute(() -> action.accept(l));
		}
	}

	// ---- the reader's side of the protocol ----

	private synchronized void send(Link to, String line) {
		sendRaw(to, line + "\r\n");
	}

	private synchronized void sendRaw(Link to, String text) {
		if (silent || to.closed || to != link) {
			return;
		}
		try {
			to.write(text.getBytes(StandardCharsets.ISO_8859_1));
		} catch (IOException e) {
			to.close();
		}
	}

	private long clock() {
		return System.currentTimeMillis() - clockBase;
	}

	private synchronized void command(Link from, String line) {
		if (from != link) {
			return;
		}
		if (line.isEmpty()) {
			// A run of CRs asks for the prompt; once in command mode empty lines are passed over.
			if (!commandMode) {
				commandMode = true;
				sendRaw(from, "$>");
			}
			return;
		}
		commands.add(line);
		String[] f = line.split(",", -1);
		if (unanswered.contains(f[0])) {
			return;
		}
		if (failing.contains(f[0])) {
			send(from, "err=1");
			return;
		}
		try {
			String reply = answer(from, f);
			if (reply != null) {
				send(from, reply);
			}
		} catch (Reject r) {
			StringBuilder echo = new StringBuilder();
			for (int i = 0; i < f.length; i++) {
				echo.append(i > 0 ? "," : "").append(f[i]).append(i == r.field ? "^" : "");
			}
			send(from, echo.toString());
		}
	}

	/** Answers one command; returns the reply line, or null where the reply was sent already. */
	private String answer(Link from, String[] f) {
		switch (f[0]) {
		case "disc":
			return "ok";
		case "stop": {
			// A stopped operation ends with end=-1; with none running the reader only shows its prompt.
			String op = stopRunning();
			if (op == null) {
				sendRaw(from, "$>");
			}
			return op != null ? "end=-1," + op : null;
		}
		case "hb":
			return "$time=" + clock();
		case "time":
			clockBase = System.currentTimeMillis() - arg(f, 1, 0, Integer.MAX_VALUE);
			return "ok";
		case "ver":
			return "ok,ver=" + firmwareVersion;
		case "def":
			defaults();
			return "ok";
		case "bat":
			return "ok," + batteryLevel;
		case "buz":
			if (f.length == 1) {
				return "ok," + buzzer;
			}
			buzzer = arg(f, 1, 0, 2);
			arg(f, 2, 0, 1);
			return "ok";
		case "off":
			if (f.length == 1) {
				return "ok," + powerOffDelay;
			}
			powerOffDelay = arg(f, 1, 0, 7200);
			arg(f, 2, 0, 1);
			return "ok";
		case "pow.max":
			return String.format(Locale.ROOT, "ok,%.1f", maxRadioPower);
		case "pow": {
			int max = (int) Math.round(maxRadioPower);
			if (f.length == 1) {
				return "ok," + (power - max);
			}
			// The output is sent negated (20 dBm as -20); the query reports it as an offset from the maximum.
			power = -arg(f, 1, -max, 0);
			return "ok";
		}
		case "ch": {
			int code = arg(f, 1, 0, 999);
			boolean known = contains(CHANNELS_920, code) || (family == Family.DOTR900 && contains(CHANNELS_950, code));
			if (!known) {
				throw new Reject(1);
			}
			if (arg(f, 2, 0, 1) == 1) {
				channels.add(code);
			} else {
				channels.remove(code);
			}
			return "ok";
		}
		case "ch.lst": {
			StringBuilder sb = new StringBuilder("ok");
			for (int c : channels) {
				sb.append(',').append(c);
			}
			return sb.toString();
		}
		case "rpt":
			if (f.length != 3 && f.length != 6) {
				throw new Reject(0);
			}
			for (int i = 1; i < f.length; i++) {
				report[i - 1] = arg(f, i, 0, 1) == 1;
			}
			return "ok";
		case "ip":
			if (f.length == 1) {
				return "ok," + session + "," + inventoryQ + "," + accessFlag;
			}
			session = optional(f, 1, 0, 3, session);
			inventoryQ = optional(f, 2, 0, 15, inventoryQ);
			accessFlag = optional(f, 3, 0, 2, accessFlag);
			return "ok";
		case "tx":
			if (f.length == 1) {
				return "ok," + txOn + "," + txOff;
			}
			txOn = arg(f, 1, 40, 400);
			txOff = arg(f, 2, 0, 1000);
			return "ok";
		case "lp":
			if (family != Family.DOTR2100) {
				throw new Reject(0);
			}
			if (f.length == 1) {
				return "ok," + linkProfile;
			}
			linkProfile = arg(f, 1, 1, 2);
			return "ok";
		case "msk": {
			Mask m = new Mask();
			int slot = arg(f, 1, 0, 255);
			int words = arg(f, 2, 0, 255);
			m.bank = arg(f, 3, 0, 3);
			m.start = arg(f, 4, 0, 255);
			m.data = hex(f, 5);
			m.data = m.data.substring(0, Math.min(m.data.length(), words * 4));
			masks.put(slot, m);
			return "ok";
		}
		case "i": {
			boolean continuous = arg(f, 1, 0, 1) == 1;
			int maskFlag = arg(f, 2, 0, 2);
			int pointer = arg(f, 3, 0, 255);
			start(from, "i", continuous, () -> inventoryRound(from, maskFlag != 0, pointer, maskFlag == 1));
			return null;
		}
		case "r":
		case "w": {
			boolean write = f[0].equals("w");
			int bank = arg(f, 1, 0, 3);
			int startWord = arg(f, 2, 0, 255);
			int words = arg(f, 3, 0, 255);
			long password = password(f, 4);
			String data = write ? hex(f, 5) : null;
			if (write && data.length() != words * 4) {
				throw new Reject(5);
			}
			int k = write ? 6 : 5;
			boolean[] filter = filter(f, k);
			start(from, f[0], filter[0], () -> accessRound(from, filter, arg(f, k + 2, 0, 255), bank, startWord, words, password, data));
			return null;
		}
		case "lock": {
			int mask = arg(f, 1, 0, 0x3ff);
			int bits = arg(f, 2, 0, 0x3ff);
			long password = password(f, 3);
			boolean[] filter = filter(f, 4);
			start(from, "lock", filter[0], () -> lockRound(from, filter, arg(f, 6, 0, 255), mask, bits, password));
			return null;
		}
		case "br.upl": {
			int offset = f.length > 1 ? arg(f, 1, 0, Integer.MAX_VALUE) : 0;
			int count = f.length > 2 ? arg(f, 2, 1, 1000) : 100;
			send(from, "ok");
			List<Map.Entry<String, Integer>> records = new ArrayList<>(stored.entrySet());
			for (int i = offset; i < Math.min(records.size(), offset + count); i++) {
				String epc = records.get(i).getKey();
				send(from, (i + 1) + ":" + epc + crcHex(epc) + ",c=" + records.get(i).getValue());
			}
			return "end=0,br.upl";
		}
		case "br.clrlist":
			stored.clear();
			send(from, "ok");
			return "end=0,br.clrlist";
		case "sc.start":
			if (family != Family.DOTR2100) {
				throw new Reject(0);
			}
			scanning = true;
			return "ok";
		case "sc.stop":
			if (scanning) {
				scanning = false;
				return "end=-1,sc.start";
			}
			return "end=-1,sc.stop";
		default:
			throw new Reject(0);
		}
	}

	/** Starts a tag operation: acknowledged, then one round, or rounds each Tx cycle until stop. */
	private void start(Link from, String op, boolean continuous, Runnable round) {
		stopRunning();
		send(from, "ok");
		if (!continuous) {
			round.run();
			send(from, "end=0," + op);
			return;
		}
		running = op;
		rounds = from.worker.scheduleWithFixedDelay(() -> {
			synchronized (StandInReader.this) {
				if (op.equals(running)) {
					round.run();
				}
			}
		}, 0, txOn + txOff, TimeUnit.MILLISECONDS);
	}

	private synchronized String stopRunning() {
		String op = running;
		running = null;
		if (rounds != null) {
			rounds.cancel(false);
			rounds = null;
		}
		return op;
	}

	private void inventoryRound(Link from, boolean masked, int pointer, boolean matching) {
		for (Tag t : field) {
			if (!selected(t, masked, pointer, matching)) {
				continue;
			}
			stored.merge(t.epc, 1, Integer::sum);
			StringBuilder sb = new StringBuilder(t.epc).append(crcHex(t.epc));
			if (report[0]) {
				sb.append(",s=").append(t.rssi);
			}
			if (report[1]) {
				sb.append(",t=").append(clock());
			}
			if (report[2]) {
				sb.append(",pc=").append(String.format("%04X", pc(t.epc)));
			}
			if (report[3]) {
				sb.append(",h=").append(temperature);
			}
			if (report[4]) {
				sb.append(",p=").append(t.phase);
			}
			send(from, sb.toString());
		}
	}

	private void accessRound(Link from, boolean[] filter, int pointer, int bank, int startWord, int words, long password,
			String data) {
		for (Tag t : field) {
			if (!selected(t, filter[1], pointer, filter[2])) {
				continue;
			}
			String e = ",e=" + t.epc + crcHex(t.epc);
			String mem = bank(t, bank);
			int count = (words == 0 && data == null) ? mem.length() / 4 - startWord : words;
			String error = refusal(t, password);
			if (error == null && (count <= 0 || startWord + count > mem.length() / 4)) {
				error = "err_tag=3";
			}
			if (error == null && !secured(t, password) && lockedIn(t, bank, startWord, count)) {
				error = "err_tag=4";
			}
			if (error != null) {
				send(from, error + e);
			} else if (data == null) {
				send(from, mem.substring(startWord * 4, (startWord + count) * 4) + e);
			} else {
				String written = mem.substring(0, startWord * 4) + data + mem.substring((startWord + count) * 4);
				store(t, bank, written);
				send(from, "ok" + e);
			}
		}
	}

	private void lockRound(Link from, boolean[] filter, int pointer, int mask, int bits, long password) {
		for (Tag t : field) {
			if (!selected(t, filter[1], pointer, filter[2])) {
				continue;
			}
			String e = ",e=" + t.epc + crcHex(t.epc);
			String error = refusal(t, password);
			if (error == null && !secured(t, password)) {
				error = "err_tag=4";
			}
			if (error != null) {
				send(from, error + e);
				continue;
			}
			for (int[] lf : LOCK_FIELDS) {
				if ((mask & lf[0]) != 0) {
					t.locked = (bits & lf[0]) != 0 ? (t.locked | lf[0]) : (t.locked & ~lf[0]);
				}
			}
			send(from, "ok" + e);
		}
	}

	/** A wrong access password: the tag does not answer the Access command. */
	private String refusal(Tag t, long password) {
		if (password != 0 && password != t.accessPassword) {
			return "err_op=" + (family == Family.DOTR900 ? 15 : 4);
		}
		return null;
	}

	private static boolean secured(Tag t, long password) {
		return t.accessPassword == 0 || password == t.accessPassword;
	}

	private static boolean lockedIn(Tag t, int bank, int startWord, int count) {
		for (int[] lf : LOCK_FIELDS) {
			boolean covers = lf[1] == bank
					|| (bank == 0 && lf[1] == -1 && startWord < 2)
					|| (bank == 0 && lf[1] == -2 && startWord + count > 2);
			if (covers && t.isLocked(lf[0])) {
				return true;
			}
		}
		return false;
	}

	private boolean selected(Tag t, boolean masked, int pointer, boolean matching) {
		if (!masked) {
			return true;
		}
		Mask m = masks.get(pointer);
		boolean hit = m == null || bank(t, m.bank).regionMatches(true, m.start * 4, m.data, 0, m.data.length());
		return hit == matching;
	}

	/** A bank as hex: Reserved (kill and access passwords), EPC (CRC, PC, EPC), TID, USER. */
	private static String bank(Tag t, int bank) {
		switch (bank) {
		case 0:
			return String.format("%08X%08X", t.killPassword, t.accessPassword);
		case 1:
			return crcHex(t.epc) + String.format("%04X", pc(t.epc)) + t.epc;
		case 2:
			return t.tid;
		default:
			return t.user;
		}
	}

	private static void store(Tag t, int bank, String hex) {
		switch (bank) {
		case 0:
			t.killPassword = Long.parseLong(hex.substring(0, 8), 16);
			t.accessPassword = Long.parseLong(hex.substring(8, 16), 16);
			break;
		case 1:
			t.epc = hex.substring(8);
			break;
		case 2:
			t.tid = hex;
			break;
		default:
			t.user = hex;
			break;
		}
	}

	/** The PC word: the EPC length in words in its top five bits. */
	private static int pc(String epc) {
		return (epc.length() / 4) << 11;
	}

	/** The Gen2 CRC-16 (polynomial 0x1021, preset 0xFFFF, inverted) over the PC and EPC. */
	static String crcHex(String epc) {
		String hex = String.format("%04X", pc(epc)) + epc;
		int crc = 0xFFFF;
		for (int i = 0; i + 1 < hex.length(); i += 2) {
			crc ^= Integer.parseInt(hex.substring(i, i + 2), 16) << 8;
			for (int b = 0; b < 8; b++) {
				crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) : (crc << 1);
			}
		}
		return String.format("%04X", ~crc & 0xFFFF);
	}

	private static boolean contains(int[] values, int value) {
		for (int v : values) {
			if (v == value) {
				return true;
			}
		}
		return false;
	}

	/** The continuous flag, the mask on/off, the pointer and the matching flag of an access command. */
	private static boolean[] filter(String[] f, int k) {
		arg(f, k + 2, 0, 255);
		return new boolean[] { arg(f, k, 0, 1) == 1, arg(f, k + 1, 0, 1) == 1, arg(f, k + 3, 0, 1) == 1 };
	}

	private static int arg(String[] f, int i, int min, int max) {
		try {
			int v = Integer.parseInt(f[i]);
			if (v >= min && v <= max) {
				return v;
			}
		} catch (RuntimeException e) {
			// rejected below
		}
		throw new Reject(Math.min(i, f.length - 1));
	}

	/** An empty field keeps the value. */
	private static int optional(String[] f, int i, int min, int max, int current) {
		return (i < f.length && f[i].isEmpty()) ? current : arg(f, i, min, max);
	}

	private static String hex(String[] f, int i) {
		if (i >= f.length || !f[i].matches("[0-9A-Fa-f]*")) {
			throw new Reject(Math.min(i, f.length - 1));
		}
		return f[i].toUpperCase(Locale.ROOT);
	}

	private static long password(String[] f, int i) {
		if (i >= f.length || !f[i].matches("0x[0-9A-Fa-f]{8}")) {
			throw new Reject(Math.min(i, f.length - 1));
		}
		return Long.parseLong(f[i].substring(2), 16);
	}
}
