package beldetia.formats;

import beldetia.marvin.io.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Line oriented input stream of molecule files. It recognizes the file
 * format from the first part of the data if the format is not given, reads
 * lines (one line can be put back), counts lines and keeps the byte offset
 * of the next unread byte, so that a record reader can jump back to a
 * record if the underlying stream is a {@link SeekableInputStream}.
 */
public class MolInputStream extends InputStream {

    /** Number of bytes looked at when the format is recognized. */
    private static final int PEEK_SIZE = 65536;

    /**
     * The buffer starts at 8192 bytes and doubles when kept bytes fill it. It never shrinks.
     */
    private final InputStream in;
    private byte[] buf = new byte[8192];
    /** index of the next unread byte in buf */
    private int start = 0;
    /** number of valid bytes in buf */
    private int end = 0;
    /** offset of buf[0] in the input */
    private long bufOffset = 0;
    private boolean eof = false;

    private String format;
    private String encoding;
    private Charset charset = StandardCharsets.UTF_8;
    private final String path;

    private int lineCount = 0;
    /** index in buf where the last read line starts, -1 if none */
    private int lastLineStart = -1;
    /** the last line read was the end of the input (null) */
    private boolean endRead = false;
    /**
     * Index in buf of the marked byte. It is only meaningful while the current offset is at most
     * markEnd.
     */
    private int markStart = 0;
    /** offset up to which the marked bytes must be kept, -1 if no mark */
    private long markEnd = -1;

    /**
     * Creates a stream whose format is recognized from its content.
     * @param in the input
     */
    public MolInputStream(InputStream in) throws IOException {
        this(in, null, null, null);
    }

    /**
     * @param in the input
     * @param format the file format, or null to recognize it
     */
    public MolInputStream(InputStream in, String format) throws IOException {
        this(in, format, null, null);
    }

    /**
     * @param in the input
     * @param format the file format (may be followed by ':' and options), or null to recognize it
     * @param encoding character encoding of the text, or null for UTF-8
     * @param path file name or URL of the input (used to recognize the format), or null
     */
    public MolInputStream(InputStream in, String format, String encoding, String path)
            throws IOException {
        this.in = in;
        this.path = path;
        if (in instanceof SeekableInputStream) {
            // Offsets start at the stream's current position, so getFilePointer values can be
            // passed back to seek on the same stream.
            bufOffset = ((SeekableInputStream) in).getFilePointer();
        }
        setEncoding(encoding);
        if (format == null || format.length() == 0) {
            format = recognizeFormat();
            // An input with no bytes at all is read as SMILES, giving no molecules instead of a
            // format error.
            format = format == null && end == start ? "smiles" : format; // empty: no molecules
        }
        if (format == null) {
            throw new MolFormatException("Cannot recognize the format of the input"
                    + (path != null ? " " + path : ""));
        }
        this.format = format;
    }

    private String recognizeFormat() throws IOException {
        // The peeked bytes stay unread because start is not moved, so reading begins at the first
        // byte whatever the format.
        fill(PEEK_SIZE);
        int n = end - start;
        // These two bytes are the gzip header magic.
        if (n >= 2 && (buf[start] & 0xff) == 0x1f && (buf[start + 1] & 0xff) == 0x8b) {
            return "gzip";
        }
        // The peek may cut a multi-byte character. This constructor replaces a malformed sequence
        // instead of throwing.
        String text = new String(buf, start, n, charset);
        return MFileFormatUtil.recognizeFormat(text, path);
    }

    /**
     * Reads more data until at least <code>n</code> unread bytes are buffered or the input ends.
     */
    private void fill(int n) throws IOException {
        while (!eof && end - start < n) {
            if (end == buf.length) {
                // Keep everything from the earliest byte still needed: the last line, so it can be
                // put back, and the mark while it holds.
                int keep = lastLineStart >= 0 ? Math.min(lastLineStart, start) : start;
                keep = bufOffset + start <= markEnd ? Math.min(keep, markStart) : keep;
                // Shift only if the kept bytes fill less than half the buffer, otherwise double
                // it. With 8192 bytes and keep 6000, 2192 bytes move down. With keep 1000, the
                // buffer grows to 16384.
                if (keep > 0 && end - keep < buf.length / 2) {
                    System.arraycopy(buf, keep, buf, 0, end - keep);
                    end -= keep;
                    start -= keep;
                    // A mark that lay before keep has expired. Clamping at 0 keeps the index
                    // inside the buffer.
                    markStart = Math.max(markStart - keep, 0);
                    if (lastLineStart >= 0) {
                        lastLineStart -= keep;
                    }
                    bufOffset += keep;
                } else {
                    byte[] nb = new byte[buf.length * 2];
                    System.arraycopy(buf, 0, nb, 0, end);
                    buf = nb;
                }
            }
            int k = in.read(buf, end, buf.length - end);
            if (k < 0) {
                eof = true;
            } else {
                end += k;
            }
        }
    }

    /** Drops the bytes before the current position when the buffer has no room and no mark holds them. */
    private void compact() {
        // Drop bytes only when all are consumed and no mark covers the current offset. Callers
        // clear lastLineStart first, so no put-back points into dropped bytes.
        if (start > 0 && start == end && bufOffset + start > markEnd) {
            bufOffset += start;
            start = end = 0;
            markStart = 0;
        }
    }

    /**
     * @return the format given or recognized (may contain options after a ':')
     */
    public String getFormat() {
        return format;
    }

    /**
     * @return the file name or URL of the input, or null
     */
    public String getPath() {
        return path;
    }

    /**
     * @return the character encoding given, or null
     */
    public String getEncoding() {
        return encoding;
    }

    /**
     * Sets the character encoding of the text lines.
     * @param encoding charset name, or null for UTF-8
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
        this.charset = encoding != null ? Charset.forName(encoding) : StandardCharsets.UTF_8;
    }

    /**
     * Reads a line; the line terminator (LF, CR LF or CR) is not returned.
     * @return the line, or null at the end of the input
     */
    public String readLine() throws IOException {
        // Cleared before compact may drop the buffer, and so an end of input leaves nothing to put
        // back.
        lastLineStart = -1;
        compact();
        int i = start;
        while (true) {
            while (i < end && buf[i] != '\n' && buf[i] != '\r') {
                ++i;
            }
            // A lone CR as the last buffered byte needs one more byte to tell CR from CR LF,
            // unless the input has ended.
            if (i < end && (buf[i] == '\n' || i + 1 < end || eof)) {
                break;
            }
            // A last line without a terminator is still returned.
            if (i >= end && eof) {
                break;
            }
            // fill may shift the buffer, so the scan position is kept relative to start.
            int off = i - start;
            fill(end - start + 1);
            i = start + off;
        }
        // Null only when no byte remains. With "a\n", the second call returns null, not an empty
        // line.
        endRead = i >= end && start >= end;
        if (endRead) {
            return null;
        }
        String line = new String(buf, start, i - start, charset);
        lastLineStart = start;
        if (i < end) {
            if (buf[i] == '\r' && i + 1 < end && buf[i + 1] == '\n') {
                ++i;
            }
            ++i;
        }
        start = i;
        ++lineCount;
        return line;
    }

    /**
     * Skips a line.
     * @return false at the end of the input
     */
    public boolean skipLine() throws IOException {
        return readLine() != null;
    }

    /**
     * Puts back the line read last, so that the next {@link #readLine} returns it again; the end
     * of the input read last stays the end.
     * @throws IOException if there is no line to put back
     */
    public void putBackLine() throws IOException {
        // After the end was read, putting back is a no-op, so the next readLine returns null
        // again.
        if (endRead && start >= end) {
            return;
        }
        if (lastLineStart < 0) {
            throw new IOException("no line to put back");
        }
        start = lastLineStart;
        lastLineStart = -1;
        --lineCount;
    }

    /** @return the number of lines read */
    public int getLineCount() {
        return lineCount;
    }

    /** @return the offset of the next unread byte */
    public long getFilePointer() {
        return bufOffset + start;
    }

    /** @return true if {@link #seek} can be used */
    public boolean isSeekable() {
        return in instanceof SeekableInputStream;
    }

    /**
     * Moves to an offset read before.
     * @param filePointer offset of the next byte to read
     * @param lineCount line count at that offset
     */
    public void seek(long filePointer, int lineCount) throws IOException {
        // An offset still in the buffer only moves start. Anything else needs a seek of the
        // underlying stream and drops the buffer.
        if (filePointer >= bufOffset && filePointer <= bufOffset + end) {
            start = (int) (filePointer - bufOffset);
        } else if (in instanceof SeekableInputStream) {
            ((SeekableInputStream) in).seek(filePointer);
            bufOffset = filePointer;
            start = end = 0;
            markStart = 0;
            // Seeking back can make more data readable.
            eof = false;
        } else {
            throw new IOException("the input is not seekable");
        }
        lastLineStart = -1;
        this.lineCount = lineCount;
    }

    /**
     * @return the length of the input if it is a file, else the offset read so far
     */
    public long length() throws IOException {
        if (in instanceof SeekableInputStream) {
            return ((SeekableInputStream) in).length();
        }
        // For a stream that cannot seek, this is only the number of bytes buffered so far, and it
        // grows as reading goes on.
        return bufOffset + end;
    }

    @Override
    public int read() throws IOException {
        // Byte reads invalidate the line kept for putBackLine.
        lastLineStart = -1;
        if (start >= end) {
            compact();
            fill(1);
            if (start >= end) {
                return -1;
            }
        }
        return buf[start++] & 0xff;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        lastLineStart = -1;
        if (start >= end) {
            compact();
            fill(1);
            if (start >= end) {
                return -1;
            }
        }
        int n = Math.min(len, end - start);
        System.arraycopy(buf, start, b, off, n);
        start += n;
        return n;
    }

    @Override
    public int available() throws IOException {
        return end - start + (eof ? 0 : in.available());
    }

    @Override
    public boolean markSupported() {
        return true;
    }

    @Override
    public synchronized void mark(int readlimit) {
        markStart = start;
        // markEnd is an absolute offset. fill keeps bytes from markStart on while the current
        // offset is at most markEnd.
        markEnd = bufOffset + start + readlimit;
    }

    @Override
    public synchronized void reset() throws IOException {
        start = markStart;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
