package beldetia.marvin.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that counts the bytes read from it, so that the progress of
 * reading a source of known size can be shown.
 */
public class MonitorableInputStream extends FilterInputStream {

    private final long size;
    private long position = 0;
    private long markPosition = 0;

    /**
     * @param in the stream to read
     * @param size the expected number of bytes, or -1 if unknown
     */
    public MonitorableInputStream(InputStream in, int size) {
        super(in);
        this.size = size;
    }

    /** @return the expected number of bytes, or -1 if unknown */
    public long getSize() {
        return size;
    }

    /** @return the number of bytes read so far */
    public long getPosition() {
        return position;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        // The -1 at the end of the stream is not counted as a byte.
        if (b >= 0) {
            ++position;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        // FilterInputStream.read(byte[]) comes through this method, so bytes read that way are
        // counted once.
        int n = super.read(b, off, len);
        // -1 at the end and 0 leave the count unchanged.
        if (n > 0) {
            position += n;
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        long k = super.skip(n);
        // Skipped bytes move the stream forward too, so they are counted.
        position += k;
        return k;
    }

    @Override
    public synchronized void mark(int readlimit) {
        super.mark(readlimit);
        markPosition = position;
    }

    @Override
    public synchronized void reset() throws IOException {
        super.reset();
        // Going back to the mark sets the count back as well, so bytes read again are not counted
        // twice.
        position = markPosition;
    }
}
