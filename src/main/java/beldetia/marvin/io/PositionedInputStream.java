package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An input stream that counts the bytes read from it, so that a reader can
 * tell where in the input it is (for example in an error message).
 */
public class PositionedInputStream extends FilterInputStream {
    private long position = 0;

    /**
     * @param in the stream to read
     */
    public PositionedInputStream(InputStream in) {
        super(in);
    }

    /**
     * Gets the number of bytes read so far.
     * @return the position
     */
    public long getPosition() {
        return position;
    }

    public int read() throws IOException {
        // Reads from the wrapped stream directly; FilterInputStream.read(byte[]) calls the
        // three-argument method, so each byte is counted once.
        int c = in.read();
        if (c >= 0) {
            ++position;
        }
        return c;
    }

    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            position += n;
        }
        return n;
    }

    public long skip(long n) throws IOException {
        long k = in.skip(n);
        position += k;
        return k;
    }

    /**
     * With no mark and reset the stream can never step back, so the position only grows with the
     * bytes consumed.
     */
    public boolean markSupported() {
        return false;
    }
}
