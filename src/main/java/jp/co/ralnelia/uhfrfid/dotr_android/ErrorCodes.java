/*
 * Turns numeric error codes from tags, reader modules and the barcode scanner into readable
 * messages, and builds the ASCII command packets sent to the device. Each command builder joins a
 * tag string and optional arguments with commas, then passes the text to toBytesWithTerminator,
 * which appends the line ending. The line ending is chosen by the shared static field
 * lineEndingMode, so changing it affects every command built afterwards. getLineEndingLength,
 * getLineEnding and getLineEndingBytes all read that field and stay consistent only while its
 * value is unchanged.
 */
package jp.co.ralnelia.uhfrfid.dotr_android;

class ErrorCodes {

	/**
	 * Codes 0 to 8, 11 and 15 have messages; any other value, including negative ones, returns
	 * "Unknown error".
	 */
	public final static String tagErrorMessage(int error) {
		String message = "";
		switch (error) {
		case 0:
			message = "Other error";
			break;
		case 1:
			message = "The Tag does not support the specified parameters " +
					"or feature";
			break;
		case 2:
			message = "The Interrogator did not authenticate itself with " +
					"sufficient " +
					"privileges for the Tag to perform the operation";
			break;
		case 3:
			message = "Memory location does not exist or the PC value is not " +
					"supported by the tag";
			break;
		case 4:
			message = "Memory location is locked";
			break;
		case 5:
			message = "Catch-all for errors specified by the cryptographic " +
					"suite";
			break;
		case 6:
			message = "The Interrogator did not encapsulate the command in " +
					"an AuthComm or SecureComm as required";
			break;
		case 7:
			message = "The operation failed because the Response Buffer " +
					"overflowed";
			break;
		case 8:
			message = "The command failed because the Tag is in a security " +
					"timeout";
			break;
		case 11:
			message = "Tag has insufficient power to perform the memory write";
			break;
		case 15:
			message = "Tag does not support error-specific codes";
			break;
		default:
			message = "Unknown error";
			break;
		}

		return message;
	}

	/**
	 * The DOTR900, DOTR910 and DOTR920 models use the first table; every other model, and a null
	 * model, uses the second. The same number can mean different things: 3 is a write CRC error on
	 * the first group but "No tag Reply" on the second.
	 */
	public static final String moduleErrorMessage(int error, DotrModel model) {
		String message = "";
		if (model == DotrModel.DOTR900 ||
				model == DotrModel.DOTR910 ||
				model == DotrModel.DOTR920) {
			switch (error) {
			case 1:
				message = "Read after write verify failed";
				break;
			case 2:
				message = "Problem transmitting tag command";
				break;
			case 3:
				message = "CRC error on tag response to write";
				break;
			case 4:
				message = "CRC error on the read packet when verifying the " +
						"write";
				break;
			case 5:
				message = "Maximum retry's on the write exceeded";
				break;
			case 6:
				message = "Failed waiting for read data from tag, possible " +
						"timeout";
				break;
			case 7:
				message = "Failure requesting a new tag handle";
				break;
			case 10:
				message = "Error waiting for tag response, possible timeout";
				break;
			case 11:
				message = "CRC error on tag response to a kill";
				break;
			case 12:
				message = "Problem transmitting 2nd half of tag kill";
				break;
			case 13:
				message = "Tag responded with an invalid handle on first " +
						"kill command";
				break;
			case 15:
				message = "Bad Access Password";
				break;

			// 0, 8, 9 and any value not listed above, including negative ones, fall through to the
			// same message.
			case 0:
			case 8:
			case 9:
			default:
				message = "Internal Use";
				break;
			}
		}
		else {
			switch (error) {
			case 1:
				message = "Handle Mismatch";
				break;
			case 2:
				message = "CRC error on tag response";
				break;
			case 3:
				message = "No tag Reply";
				break;
			case 4:
				message = "Invalid Password";
				break;
			case 5:
				message = "Zero Kill Password";
				break;
			case 6:
				message = "Tag Lost";
				break;
			case 7:
				message = "CMD Format Error";
				break;
			case 8:
				message = "Read Count Invalid";
				break;
			case 9:
				message = "CRC error on tag response to a kill";
				break;

			// Values 10 to 15 and any unlisted value are reported as out of retries.
			case 0:
			case 10:
			case 11:
			case 12:
			case 13:
			case 14:
			case 15:
			default:
				message = "Out of retries";
				break;
			}
		}
		return message;
	}

	public static final String scannerErrorMessage(int error) {
		String message = "";
		// Only 0x01 to 0x0c are known; 0 and larger values give "Unknown Error".
		switch (error) {
		case 0x01: message = "[Normal error] Is not specified, common error occurred"; break;
		case 0x02: message = "[Initialize error] An error occurred during initialization scanner"; break;
		case 0x03: message = "[Stop error] Reserved"; break;
		case 0x04: message = "[Verify Checksum] It was a checksum error occurs in data received from the scanner"; break;
		case 0x05: message = "[Verify OpCode] It was received from the scanner is invalid opcode"; break;
		case 0x06: message = "[UART Timeout] This timeout occurred during communication scanner"; break;
		case 0x07: message = "[Unknown Engine] Not know the scanner engine type"; break;
		case 0x08: message = "[Invalid Command] The invalid command"; break;
		case 0x09: message = "[Invalid OpCode] The invalid OpCode"; break;
		case 0x0a: message = "[Invalid Parameter] The invalid parameter"; break;
		case 0x0b: message = "[Buffer OverRun] The length of the bar code was received exceeds the buffer size"; break;
		case 0x0c: message = "[Scanner Busy] The scanner is currently running"; break;
		default:
			message = "Unknown Error";
			break;
		}

		return message;
	}

	public static final byte[] CRLF = new byte[]{(byte)0x0d, (byte)0x0a};
	public static final byte[] CR = new byte[]{(byte)0x0d};
	public static final byte[] EMPTY = new byte[]{};
	public static final byte[] crRun8 = new byte[]{
		(byte)0x0d, (byte)0x0d, (byte)0x0d, (byte)0x0d,
		(byte)0x0d, (byte)0x0d, (byte)0x0d, (byte)0x0d
	};
	// 1 selects CR LF line endings, any other value CR only
	public static int lineEndingMode = 1;
	public static final byte[] promptTerminator = new byte[]{(byte)0x24, (byte)0x3e};
	// The fixed connect response ("ok") that also completes a BLE handshake
	public static final byte[] CONNECT_RESPONSE = new byte[]{(byte)0x6f, (byte)0x6b};

	/**
	 * Returns the number of bytes in the current line ending, 2 for mode 1 and 1 otherwise. It
	 * must match the array length from getLineEndingBytes, because toBytesWithTerminator sizes its
	 * buffer from this value.
	 */
	public static int getLineEndingLength() {
		return lineEndingMode == 1 ? 2 : 1;
	}

	public static final String getLineEnding() {
		return lineEndingMode == 1 ? "\r\n" : "\r";
	}

	public static final byte[] getLineEndingBytes() {
		return lineEndingMode == 1 ? CRLF : CR;
	}

	/**
	 * An empty tag produces only a comma and the first argument, so "" with {5, 7} gives ",5"; the
	 * remaining arguments are dropped.
	 */
	public static final byte[] buildCommandWithArgs(String tag, int[] args) {
		StringBuilder tb = new StringBuilder();
		tb.append(tag);
		if ("".equals(tag)) {
			tb.append(',');
			if (args.length > 0)
				tb.append(args[0]);
			return toBytesWithTerminator(tb.toString());
		}
		else if (args != null && args.length > 0) {
			for (int i=0; i<args.length; ++i) {
				tb.append(',');
				if (args[i] != -1)
					tb.append(args[i]);
			}
		}
		return toBytesWithTerminator(tb.toString());
	}

	public static final byte[] buildCommand(String tag) {
		StringBuilder tb = new StringBuilder();
		tb.append(tag);
		return toBytesWithTerminator(tb.toString());
	}

	/**
	 * The count is fixed at 100. An offset of 0 or less sends the bare tag, while offset 5 gives
	 * "T,5,100".
	 */
	public static final byte[] buildCommandWithCount(String tag, int offset) {
		final String count = "100";
		StringBuilder tb = new StringBuilder();
		tb.append(tag);
		if (offset > 0) {
			tb.append(",");
			tb.append(offset);
			tb.append(",");
			tb.append(count);
		}

		return toBytesWithTerminator(tb.toString());
	}

	/**
	 * Fields are written in the order args1, then the strings, then args2. A null string or a -1
	 * number keeps its comma but leaves its field empty, so the field positions stay fixed.
	 */
	public static final byte[] buildCommandWithStrings
	(String tag, int[] args1, String[] args,
			int[] args2) {
		StringBuilder tb = new StringBuilder();
		tb.append(tag);

		if (args1 != null && args1.length > 0) {
			for (int i=0; i<args1.length; ++i) {
				tb.append(',');
				if (args1[i] != -1)
					tb.append(args1[i]);
			}
		}

		if (args != null) {
			for (int i=0; i<args.length; ++i) {
				tb.append(",");
				if (args[i] != null) {
					tb.append(args[i]);
				}
			}
		}

		if (args2 != null && args2.length > 0) {
			for (int i=0; i<args2.length; ++i) {
				tb.append(',');
				if (args2[i] != -1)
					tb.append(args2[i]);
			}
		}

		return toBytesWithTerminator(tb.toString());
	}

	/**
	 * Unlike the plural form, the comma for the single string is always written, so a null arg
	 * still yields an empty field between args1 and args2.
	 */
	public static final byte[] buildCommandWithString
	(String tag, int[] args1, String arg,
			int[] args2) {
		StringBuilder tb = new StringBuilder();
		tb.append(tag);

		if (args1 != null && args1.length > 0) {
			for (int i=0; i<args1.length; ++i) {
				tb.append(',');
				if (args1[i] != -1)
					tb.append(args1[i]);
			}
		}

		tb.append(",");
		if (arg != null) {
			tb.append(arg);
		}

		if (args2 != null && args2.length > 0) {
			for (int i=0; i<args2.length; ++i) {
				tb.append(',');
				if (args2[i] != -1)
					tb.append(args2[i]);
			}
		}

		return toBytesWithTerminator(tb.toString());
	}

	/**
	 * Each char is cut to its low 8 bits, so characters above 0xFF lose their high byte. The
	 * result has the text length plus 1 or 2 terminator bytes: "AB" in mode 1 becomes 4 bytes.
	 */
	public static final byte[] toBytesWithTerminator(String command) {
		char [] pa = command.toCharArray();
		byte [] ba = new byte[pa.length + getLineEndingLength()];

		int i=0, j=0;
		for (i=0,j=0; i<pa.length; ++i, ++j)
			ba[j] = (byte) (pa[i] & 0xff);

		// j continues from the end of the copied text, so the terminator bytes follow the command
		// with no gap.
		for (i=0; i<getLineEndingLength(); ++i, ++j)
			ba[j] = getLineEndingBytes()[i];

		return ba;
	}

}
