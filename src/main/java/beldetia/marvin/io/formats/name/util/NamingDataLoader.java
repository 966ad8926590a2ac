/*
 * Each character is XORed with the key bytes in turn, starting with the second byte. Characters
 * that are CR or LF, or would become one, stay unchanged. Because XOR undoes itself, read simply
 * calls write.
 */
package beldetia.marvin.io.formats.name.util;

public class NamingDataLoader {

	private static final byte[] key = new byte[] { 0x01, 0x02 };

	public static String write(String str) {
		StringBuilder sb = new StringBuilder(str);
		int keyOffset = 0;
		for (int i = 0, len = str.length(); i < len; i++) {
			char c = sb.charAt(i);
			keyOffset = (keyOffset + 1) % key.length;
			char c2 = (char)(c ^ key[keyOffset]);
			if (c == '\r' || c == '\n' || c2 == '\r' || c2 == '\n') {
				// excluded
			} else {
				sb.setCharAt(i, c2);
			}
		}
		return sb.toString();
	}

	public static String read(String str) {
		return write(str);
	}
}
