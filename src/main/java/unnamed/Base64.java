package unnamed;

public final class Base64 {
	public static final char[] ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
			.toCharArray();

	// ----------------------------------- public ------------------------------

	// Converts an array of bytes into Base64 format. A line break is inserted
	// after every 60 characters.
	public static String encode(byte[] data) {
		return encodeInto(data, 0, data.length, null).toString();
	}

	// ----------------------------------- private -----------------------------

	// Converts a portion of the specified array of bytes into Base64 format and
	// appends it to the specified StringBuffer.
	private static StringBuffer encodeInto(byte[] data, int from, int length,
			StringBuffer result) {
		int i, b3;
		int c, b0, b1, b2;
		int lineLength = 0;

		// The capacity is only an estimate. Base64 output is about 4/3 of the input plus line
		// breaks.
		if (result == null) result = new StringBuffer(3 * data.length / 2);
		int maxI = length - 3;

		for (i = from; i <= maxI; i += 3) {
			// Example: bytes 0x4D 0x61 0x6E pack into 0x4D616E. Its 6-bit groups 19, 22, 5 and 46
			// encode as "TWFu".
			c = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8)
					| (data[i + 2] & 0xFF);
			b0 = (c >> 18) & 0x3F;
			b1 = (c >> 12) & 0x3F;
			b2 = (c >> 6) & 0x3F;
			b3 = c & 0x3F;
			result.append(ALPHABET[b0]).append(ALPHABET[b1])
					.append(ALPHABET[b2]).append(ALPHABET[b3]);
			// lineLength counts 4-character groups. A break follows every 15th group, which is 60
			// characters.
			if (lineLength++ >= 14) {
				lineLength = 0;
				result.append("\r\n");
			}
		}
		// Two leftover bytes give three characters and one '='. One leftover byte gives two
		// characters and "==".
		if (i == from + length - 2) { // Pad the result length to a multiple of
										// 4
			c = ((data[i] & 0xFF) << 16) | ((data[i + 1] & 0xFF) << 8);
			b0 = (c >> 18) & 0x3F;
			b1 = (c >> 12) & 0x3F;
			b2 = (c >> 6) & 0x3F;
			result.append(ALPHABET[b0]).append(ALPHABET[b1])
					.append(ALPHABET[b2]).append("=");
		} else if (i == from + length - 1) {
			c = (data[i] & 0xFF) << 16;
			b0 = (c >> 18) & 0x3F;
			b1 = (c >> 12) & 0x3F;
			result.append(ALPHABET[b0]).append(ALPHABET[b1]).append("==");
		}
		return result;
	}
}
