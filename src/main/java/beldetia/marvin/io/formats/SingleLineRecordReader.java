/*
 * Reads records that each take one input line, after passing over comment lines that begin with
 * '#'. Subclasses hook in through two methods. parseFieldNamesFromHeaderRow may take the first
 * line as a header. parseFields fills a property container from a line and returns the text kept
 * as the record string. By default no header is recognized and the whole line is kept.
 */
package beldetia.marvin.io.formats;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.struc.MPropertyContainer;

import java.io.IOException;
import java.io.InputStream;

public class SingleLineRecordReader extends AbstractMRecordReader {

    protected String[] fieldNames;

    public SingleLineRecordReader(final InputStream in, 
                                  final String opts) throws IOException {
        super(in, opts);
        final String line = readLine();
        // Empty input leaves fieldNames null.
        if(line == null) {
            return;
        }
        this.fieldNames = parseFieldNamesFromHeaderRow(line);
        // A null result means the first line is data, so it is pushed back to be read as the first
        // record.
        if(this.fieldNames == null) {
            putBackLine();
        }
    }

    public MRecord nextRecord() throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        final StringBuffer sb = new StringBuffer();

        String line;
        do {
            line = readLine();
            if(line != null) {
                // Comment lines are appended too, so the line counts from endRecord include them.
                appendLine(sb, line);
            }
        } while(line != null && isComment(line));

        if(line == null) {
            return null;
        }
        // This is the line count after reading the record line, minus one.
        final int end = getLineCount() - 1; 
        final long endpos = getFilePointer();
        final int[] lines = endRecord(false);
        final MPropertyContainer pc = new MPropertyContainer();
        final String unparsed = parseFields(line, pc);
        final String istring;
        // A non-null record string always ends in a line break; for example, "C\tx" becomes
        // "C\tx\n".
        if(unparsed == null ||
           unparsed.endsWith("\n") || unparsed.endsWith("\r")) {
            istring = unparsed;
        } else {
            istring = unparsed + '\n';
        }
        return new MRecord(startpos, endpos, end, istring, pc, lines); 
    }

    /**
     * Scans lines the same way as nextRecord but does no parsing or line bookkeeping. The record
     * it returns carries only positions and the end line count.
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        String line;
        do {
            line = readLine();
        } while(line != null && isComment(line));
        if(line == null) {
            return null;
        }
        final int end = getLineCount() - 1; 
        final long endpos = getFilePointer();
        return new MRecord(startpos, endpos, end, null, null, null); 
    }

    protected boolean isComment(final String line) {
        return line.startsWith("#");
    }

    protected String[] parseFieldNamesFromHeaderRow(String line) {
        return null;
    }

    protected String parseFields(String line, MPropertyContainer pc) {
        return line;
    }

}
