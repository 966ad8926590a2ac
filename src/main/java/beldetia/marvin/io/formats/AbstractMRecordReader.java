/*
 * Base for record readers that pull lines from a MolInputStream and build records from them.
 * Subclasses read through readLine, skipLine and putBackLine. They add each line of the current
 * record with appendLine or appendLines, then call endRecord once per record. endRecord turns the
 * input line counts noted for those lines into an array and advances the record counter. seek
 * resets that counter and getPosition reads it, while detectRecordPositions builds a position
 * index by calling skipRecord until input ends.
 */
package beldetia.marvin.io.formats;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.MRecordReader;
import beldetia.marvin.util.MProgressMonitor;

import java.io.IOException;
import java.io.InputStream;

public abstract class AbstractMRecordReader implements MRecordReader {

    private int recordCount;
    private String importOptions;
    private MolInputStream molInputStream;
    private IntVector lineNumberMap; // Line counts of the lines appended
                                     // to the current record

    public AbstractMRecordReader(final InputStream in, final String opts) throws IOException {
        // opts is split into a format part and an options part. The format part is used only when
        // a new MolInputStream must be created, and the options part is kept for getOptions.
        final String[] s = MFileFormatUtil.splitFormatAndOptions(opts);
        MolInputStream molin;
        // An existing MolInputStream is reused as it is, keeping its own format and position.
        if(in instanceof MolInputStream) {
            molin = (MolInputStream)in;
        } else {
            molin = new MolInputStream(in, s[0]);
        }
        this.importOptions = s[1];
        this.recordCount = 0;
        this.molInputStream = molin;
        this.lineNumberMap = new IntVector();
    }
    
    public void setProgressMonitor(final MProgressMonitor monitor) {
    }
    
    public String getRecognizedFormat() {
        return molInputStream.getFormat();
    }

    public String getHeaderAsString() {
        return "";
    }

    public String getFooterAsString() {
        return "";
    }

    public String getOptions() {
        return importOptions;
    }

    protected String readLine() throws IOException {
        final MolInputStream min = molInputStream;
        // Returns null once the stream field has been cleared, just as at end of input.
        return min != null ? min.readLine() : null;
    }

    protected boolean skipLine() throws IOException {
        final MolInputStream min = molInputStream;
        return min != null ? min.skipLine() : false;
    }

    protected void putBackLine() throws IOException {
        final MolInputStream min = molInputStream;
        if(min != null) {
            min.putBackLine();
        } else {
            throw new IOException("cannot put line back into closed input stream");
        }
    }

    protected int[] endRecord(final boolean omitLineCounts) {
        final int[] lineNumbers;
        if(omitLineCounts) {
            lineNumbers = null;
            lineNumberMap.clear();
        } else {
            final int len = lineNumberMap.size();
            // Slot 0 holds 0, and slot i+1 holds the input line count noted for the i-th appended
            // line. For example, lines appended at counts 5 and 6 give [0, 5, 6].
            lineNumbers = new int[len + 1];
            lineNumbers[0] = 0;
            for(int i = 0; i < len; ++i) {
                lineNumbers[i + 1] = lineNumberMap.get(i);
            }
            // Both branches clear the map, so no recorded counts remain for the next record.
            lineNumberMap.clear();
        }
        // The counter advances in both branches, so getPosition numbers the next record one
        // higher.
        ++recordCount;
        return lineNumbers;
    }

    public void close() {
        final MolInputStream min = molInputStream;
        if(min != null) {
            try {
                min.close();
            } catch(IOException e) {
                molInputStream = null;
            }
        }
    }

    public MRecordReader getEncapsulatedReader() {
        return null;
    }

    public MolInputStream getMolInputStream() {
        return molInputStream;
    }

    public long getFilePointer() {
        return getMolInputStream().getFilePointer();
    }

    public int getLineCount() {
        return getMolInputStream().getLineCount();
    }

    public boolean isSeekable() {
        final MolInputStream min = molInputStream;
        // Returns false when a subclass's getMolInputStream returns a stream other than the one
        // held here.
        return min == getMolInputStream() &&
               min.isSeekable();
    }
    
    public void seek(final long filepointer, final int linepointer, final int recordCount) throws IOException {
        molInputStream.seek(filepointer, linepointer);
        // The caller supplies how many records lie before the position, because seeking does not
        // count them.
        this.recordCount = recordCount;
    }
    
    protected Position getPosition() {
        // recordCount records are complete, so the record being read is number recordCount + 1.
        return new Position(recordCount + 1, molInputStream.getLineCount());
    }
    
    protected void appendLines(final StringBuffer b, final String s) {
        // Every line in s is noted with this single count, which is taken once before the loop.
        final int lines = molInputStream != null ? molInputStream.getLineCount() : 0;
        int i = 0;
        // A null buffer records nothing, so a record built only this way gets just the leading 0
        // from endRecord.
        if(b != null) {
            int j;
            // Adds one entry per '\n' found; indexOf returns -1 once none remain. A last line
            // without '\n' also gets an entry and a newline, so "a\nb" adds two entries and
            // appends "a\nb\n".
            while((j = s.indexOf('\n', i)) >= i) {
                lineNumberMap.add(lines);
                i = j + 1;
            }
            b.append(s);
            if(!(s.endsWith("\n"))) {
                lineNumberMap.add(lines);
                b.append('\n');
            }
        }
    }
    
    protected void appendLine(final StringBuffer b, final String s) {
        if(b != null) {
            final int lines = molInputStream != null ? molInputStream.getLineCount() : 0;
            lineNumberMap.add(lines);
            b.append(s);
            b.append('\n');
        }
    }
    
    public boolean isPropertyRecord() {
        return false;
    }
    
    public LongVector detectRecordPositions(final IntVector lines) throws MolFormatException {
        final LongVector res = new LongVector();
        try {
            MRecord record;
            while((record = skipRecord()) != null) {
                // Two entries are stored per record, start then end, so record n's start is at
                // index 2n.
                res.add(record.getStartPosition());
                res.add(record.getEndPosition());
                if(lines != null) {
                    lines.add(record.getStartLineCount());
                }
            }
        } catch(MRecordParseException e) {
            // Parse failures and I/O failures are both reported as a format error that wraps the
            // cause.
            throw new MolFormatException(e);
        } catch(IOException e) {
            throw new MolFormatException(e);
        }
        return res;
    }
    
}
