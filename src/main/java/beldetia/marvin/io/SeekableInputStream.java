package beldetia.marvin.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

/**
 * Buffered input stream on a local file that can jump to any byte offset.
 */
public class SeekableInputStream extends InputStream {

    private static final int BUFSIZE = 8192;

    private final RandomAccessFile file;
    private final byte[] buf = new byte[BUFSIZE];
    /** file offset of buf[0] */
    private long bufStart = 0;
    private int bufLen = 0;
    private int bufPos = 0;
    private long markPosition = 0;

    /**
     * Opens a file for reading.
     * @param f the file
     */
    public SeekableInputStream(File f) throws IOException {
        file = new RandomAccessFile(f, "r");
    }

    /** @return the offset of the next byte to read */
    public long getFilePointer() {
        return bufStart + bufPos;
    }

    /**
     * Moves to a byte offset.
     * @param pos the offset
     */
    public void seek(long pos) throws IOException {
        // A target inside the buffered range, its end included, only moves bufPos and keeps the
        // bytes already read.
        if (pos >= bufStart && pos <= bufStart + bufLen) {
            bufPos = (int) (pos - bufStart);
        } else {
            // Elsewhere the buffer is emptied and starts at pos, so the next fill reads from
            // there.
            file.seek(pos);
            bufStart = pos;
            bufLen = 0;
            bufPos = 0;
        }
    }

    /** @return the length of the file */
    public long length() throws IOException {
        return file.length();
    }

    private boolean fill() throws IOException {
        // The next block starts right after the current one; the file is sought to it so the read
        // does not depend on where the file pointer was left.
        bufStart += bufLen;
        bufPos = 0;
        bufLen = 0;
        file.seek(bufStart);
        int n = file.read(buf, 0, BUFSIZE);
        // At end of file the buffer stays empty at the file end, so getFilePointer stays correct.
        if (n <= 0) {
            return false;
        }
        bufLen = n;
        return true;
    }

    @Override
    public int read() throws IOException {
        if (bufPos >= bufLen && !fill()) {
            return -1;
        }
        return buf[bufPos++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (bufPos >= bufLen && !fill()) {
            return -1;
        }
        int n = Math.min(len, bufLen - bufPos);
        System.arraycopy(buf, bufPos, b, off, n);
        bufPos += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        return (int) Math.min(Integer.MAX_VALUE, file.length() - getFilePointer());
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public void mark(int readlimit) {
        // readlimit is ignored: any offset can be sought again.
        markPosition = getFilePointer();
    }

    @Override
    public void reset() throws IOException {
        seek(markPosition);
    }

    @Override
    public void close() throws IOException {
        file.close();
    }
}
