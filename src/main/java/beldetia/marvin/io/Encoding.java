package beldetia.marvin.io;

import java.nio.charset.Charset;

/**
 * Character encoding names.
 */
public final class Encoding {

    private Encoding() {
    }

    /**
     * Returns the canonical name of a character encoding.
     * @param name an encoding name or alias
     * @return the canonical name
     * @throws java.nio.charset.IllegalCharsetNameException if the name is not legal
     * @throws java.nio.charset.UnsupportedCharsetException if the encoding is unknown
     */
    public static String canonicalName(String name) {
        // Charset.forName accepts aliases and name() gives the canonical form, so "utf8" becomes
        // "UTF-8".
        return Charset.forName(name).name();
    }
}
