package beldetia.marvin.io.formats.name.util;

import java.util.ArrayList;

public class TextUtils {

	/**
	 * Splits the string at each occurrence of the separator character,
	 * keeping empty parts.
	 */
	public static String[] split(String str, char sep) {
		if (str == null)
			return null;
		ArrayList<String> tokens = new ArrayList<String>();
		int len = str.length();
		int i = 0;
		int j;
		while (true) {
			j = i;
			while (i < len && str.charAt(i) != sep) {
				i++;
			}
			String token = str.substring(j, i);
			tokens.add(token);
			if (i == len) {
				return tokens.toArray(new String[tokens.size()]);
			}
			i++;
		}
	}

}
