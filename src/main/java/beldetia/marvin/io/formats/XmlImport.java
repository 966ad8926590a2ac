package beldetia.marvin.io.formats;

import beldetia.marvin.io.PositionedInputStream;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

/**
 * A small pull reader of XML tags for the readers of simple XML descriptors.
 * {@link #readNextTag(String)} steps from tag to tag (text, comments and
 * processing instructions are skipped); the last tag's name, attributes and
 * kind (opening, closing or self-closing) can then be asked for. A
 * self-closing tag such as {@code <Text Key="a"/>} counts both as closing and
 * as single.
 */
public class XmlImport {
    private PositionedInputStream stream = null;
    private Reader reader = null;
    private String tagName = null;
    private boolean closing = false;
    private boolean single = false;
    private final Map<String, String> properties = new HashMap<String, String>();

    public XmlImport() {
    }

    /**
     * Starts reading a UTF-8 stream.
     * @param is the stream
     * @throws IOException if the stream cannot be read
     */
    protected void initImport(PositionedInputStream is) throws IOException {
        stream = is;
        // Always decoded as UTF-8; an encoding in the XML declaration is not read.
        reader = new InputStreamReader(is, "UTF-8");
        tagName = null;
    }

    /**
     * Reads the next tag.
     * @param name the tag name to look for, or null for any tag
     * @return the tag name, or null at the end of the input
     * @throws IOException on read errors or malformed tags
     */
    protected String readNextTag(String name) throws IOException {
        while (true) {
            int c;
            // Text up to the next '<' is skipped; its entities are not decoded.
            do {
                c = next();
            } while (c >= 0 && c != '<');
            if (c < 0) {
                tagName = null;
                return null;
            }
            c = next();
            // '<?' and '<!' open no tag; they are skipped and the search goes on.
            if (c == '?' || c == '!') {
                skipSpecial(c);
                continue;
            }
            // Cleared for each tag, so no attribute of an earlier tag remains.
            properties.clear();
            closing = c == '/';
            single = false;
            if (closing) {
                c = next();
            }
            StringBuilder sb = new StringBuilder();
            // The name ends at whitespace, '>' or '/', so <a/> gives the name "a".
            while (c >= 0 && !Character.isWhitespace(c) && c != '>' && c != '/') {
                sb.append((char) c);
                c = next();
            }
            tagName = sb.toString();
            readAttributes(c);
            // Tags of other names are still read in full, so a malformed one throws even when it
            // is skipped.
            if (name == null || name.equals(tagName)) {
                return tagName;
            }
        }
    }

    /**
     * @return true if the last tag closes an element (&lt;/a&gt; or &lt;a/&gt;)
     */
    protected boolean isTagClosing() {
        return closing;
    }

    /**
     * @return true if the last tag is self-closing (&lt;a/&gt;)
     */
    protected boolean isTagSingle() {
        return single;
    }

    /**
     * Gets an attribute of the last tag.
     * @param key the attribute name
     * @return the value with its entities decoded, or null
     */
    protected String getTagProperty(String key) {
        return properties.get(key);
    }

    private void readAttributes(int c) throws IOException {
        while (true) {
            while (c >= 0 && Character.isWhitespace(c)) {
                c = next();
            }
            if (c < 0) {
                throw error("unexpected end of input in tag " + tagName);
            }
            if (c == '>') {
                return;
            }
            if (c == '/') {
                c = next();
                if (c != '>') {
                    throw error("'>' expected after '/' in tag " + tagName);
                }
                closing = true;
                single = true;
                return;
            }
            StringBuilder key = new StringBuilder();
            while (c >= 0 && c != '=' && !Character.isWhitespace(c) && c != '>' && c != '/') {
                key.append((char) c);
                c = next();
            }
            while (c >= 0 && Character.isWhitespace(c)) {
                c = next();
            }
            if (c != '=') {
                throw error("'=' expected after attribute " + key + " in tag " + tagName);
            }
            c = next();
            while (c >= 0 && Character.isWhitespace(c)) {
                c = next();
            }
            if (c != '"' && c != '\'') {
                throw error("quoted value expected for attribute " + key + " in tag " + tagName);
            }
            int quote = c;
            StringBuilder val = new StringBuilder();
            // The value runs to the same quote that opened it, so the other quote may appear
            // inside.
            while ((c = next()) >= 0 && c != quote) {
                val.append((char) c);
            }
            if (c < 0) {
                throw error("unexpected end of input in tag " + tagName);
            }
            properties.put(key.toString(), decode(val.toString()));
            c = next();
        }
    }

    /** Skips a comment, a CDATA section, a DOCTYPE or a processing instruction. */
    private void skipSpecial(int first) throws IOException {
        String end = first == '?' ? "?>" : ">";
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = next()) >= 0) {
            sb.append((char) c);
            // The end marker is decided from the first characters: '--' makes a comment, '[CDATA['
            // a CDATA section; otherwise the first '>' ends it.
            if (sb.length() == 2 && first == '!' && sb.toString().equals("--")) {
                end = "-->";
            } else if (sb.length() == 7 && first == '!' && sb.toString().equals("[CDATA[")) {
                end = "]]>";
            }
            // More characters than the marker are needed, so the opening '--' of "<!-->" cannot
            // also close the comment.
            if (sb.length() > end.length() && sb.toString().endsWith(end)
                || (end.equals(">") && c == '>')) {
                return;
            }
        }
    }

    private static String decode(String s) {
        if (s.indexOf('&') < 0) {
            return s;
        }
        // &amp; is replaced last, so "&amp;lt;" gives "&lt;" and not "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
            .replace("&apos;", "'").replace("&#10;", "\n").replace("&amp;", "&");
    }

    private int next() throws IOException {
        return reader.read();
    }

    private IOException error(String msg) {
        // The byte count of the stream can be past the failing character, since the reader reads
        // ahead; hence "near".
        return new IOException("XML error near byte " + stream.getPosition() + ": " + msg);
    }
}
