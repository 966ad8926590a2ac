package beldetia.marvin.io.formats.base64;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes Base64 text read from another stream. Characters outside the
 * Base64 alphabet (line breaks, spaces) are skipped; '=' ends a group.
 */
public class Base64InputStream extends FilterInputStream {

    private static final int[] VALUES = new int[256];

    static {
        // -1 marks every byte outside the alphabet, '=' included; each alphabet character maps to
        // its index, 'A' to 0 and '/' to 63.
        for (int i = 0; i < 256; i++) {
            VALUES[i] = -1;
        }
        String a = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        for (int i = 0; i < a.length(); i++) {
            VALUES[a.charAt(i)] = i;
        }
    }

    private final int[] out = new int[3];
    private int outPos = 3;

    /**
     * @param in the Base64 text; may be null if only {@link #decode} is used
     */
    public Base64InputStream(InputStream in) {
        super(in);
    }

    /**
     * Decodes a group of four Base64 characters.
     * @param b1 first character
     * @param b2 second character
     * @param b3 third character ('=' for padding)
     * @param b4 fourth character ('=' for padding)
     * @return three bytes (0..255); -1 stands for a byte missing because of padding
     */
    public int[] decode(byte b1, byte b2, byte b3, byte b4) {
        // The mask keeps bytes above 127 inside the table instead of negative.
        int v1 = VALUES[b1 & 0xff];
        int v2 = VALUES[b2 & 0xff];
        int v3 = VALUES[b3 & 0xff];
        int v4 = VALUES[b4 & 0xff];
        int[] r = {-1, -1, -1};
        if (v1 < 0 || v2 < 0) {
            return r;
        }
        // "TWFu" gives 19, 22, 5, 46 and so the bytes 77, 97, 110.
        r[0] = ((v1 << 2) | (v2 >> 4)) & 0xff;
        if (v3 >= 0) {
            r[1] = ((v2 << 4) | (v3 >> 2)) & 0xff;
            if (v4 >= 0) {
                r[2] = ((v3 << 6) | v4) & 0xff;
            }
        }
        return r;
    }

    /** @return the next Base64 character or '=', or -1 at the end */
    private int nextChar() throws IOException {
        int c;
        do {
            c = in.read();
        } while (c >= 0 && c != '=' && VALUES[c] < 0);
        return c;
    }

    @Override
    public int read() throws IOException {
        while (outPos >= 3 || out[outPos] < 0) {
            // A padded group ends the data: every later call returns -1 and the rest of the input
            // is not read.
            if (outPos < 3 && out[outPos] < 0) {
                return -1;
            }
            int c1 = nextChar();
            if (c1 < 0) {
                return -1;
            }
            int c2 = nextChar();
            int c3 = nextChar();
            int c4 = nextChar();
            // Characters missing at the end of the input count as padding.
            int[] r = decode((byte) c1, (byte) (c2 < 0 ? '=' : c2), (byte) (c3 < 0 ? '=' : c3),
                    (byte) (c4 < 0 ? '=' : c4));
            System.arraycopy(r, 0, out, 0, 3);
            outPos = 0;
        }
        return out[outPos++];
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = 0;
        while (n < len) {
            int c = read();
            if (c < 0) {
                break;
            }
            b[off + n++] = (byte) c;
        }
        return n == 0 && len > 0 ? -1 : n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = 0;
        while (k < n && read() >= 0) {
            ++k;
        }
        return k;
    }

    @Override
    public int available() {
        return 0;
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
