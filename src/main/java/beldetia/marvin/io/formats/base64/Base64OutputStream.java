package beldetia.marvin.io.formats.base64;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encodes the bytes written to it as Base64 text, 76 characters a line.
 * {@link #close} writes the last, padded group.
 */
public class Base64OutputStream extends FilterOutputStream {

    private static final char[] ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final int LINE = 76;

    private final int[] group = new int[3];
    private int count = 0;
    private int column = 0;

    /**
     * @param out receives the Base64 text
     */
    public Base64OutputStream(OutputStream out) {
        super(out);
    }

    @Override
    public void write(int b) throws IOException {
        // The mask turns a negative byte into 0..255.
        group[count++] = b & 0xff;
        if (count == 3) {
            writeGroup(3);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        for (int i = 0; i < len; i++) {
            write(b[off + i]);
        }
    }

    private void writeGroup(int n) throws IOException {
        // 76 characters are 19 groups; the line break goes before the next group, so the text
        // never ends with one.
        if (column >= LINE) {
            out.write('\n');
            column = 0;
        }
        // Missing bytes count as zero bits; the single byte 77 gives "TQ==".
        int v = (group[0] << 16) | ((n > 1 ? group[1] : 0) << 8) | (n > 2 ? group[2] : 0);
        out.write(ALPHABET[(v >> 18) & 63]);
        out.write(ALPHABET[(v >> 12) & 63]);
        out.write(n > 1 ? ALPHABET[(v >> 6) & 63] : '=');
        out.write(n > 2 ? ALPHABET[v & 63] : '=');
        column += 4;
        count = 0;
    }

    /**
     * Writes the pending bytes with padding and closes the underlying stream.
     */
    @Override
    public void close() throws IOException {
        // Only close writes the last one or two bytes; without it they are lost.
        if (count > 0) {
            writeGroup(count);
        }
        super.close();
    }
}
