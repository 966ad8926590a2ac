package beldetia.marvin.io.formats.cml;

import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.IOException;
import java.io.InputStream;

/**
 * Cuts a Marvin document (MRV) into records: one record holds the text from the opening
 * of an <code>MDocument</code> element to its closing, on one line or over several.
 */
public class MrvRecordReader extends AbstractMRecordReader {

    private static final String START = "<MDocument";
    private static final String END = "</MDocument>";

    /** The text after the last record on its line. */
    private String rest;

    /**
     * @param in the input
     * @param opts the format and import options
     */
    public MrvRecordReader(InputStream in, String opts) throws IOException {
        super(in, opts);
    }

    /**
     * Reads the lines of the next <code>MDocument</code>.
     * @return the record, or null at the end of the input
     */
    public MRecord nextRecord() throws MRecordParseException, IOException {
        return next(true);
    }

    /**
     * Skips the next <code>MDocument</code>.
     * @return the record without its text, or null at the end of the input
     */
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return next(false);
    }

    private MRecord next(boolean keep) throws MRecordParseException, IOException {
        long startpos = getFilePointer();
        // Text left after the previous record's closing tag is searched first, so several
        // MDocuments on one line come back as separate records.
        String text = rest != null ? rest : readLine();
        rest = null;
        int s;
        while (text != null && (s = text.indexOf(START)) < 0) {
            startpos = getFilePointer();
            text = readLine();
        }
        if (text == null) {
            return null;
        }
        // The line of the opening tag: one less than the lines read so far.
        int start = getLineCount() - 1;
        StringBuffer sb = keep ? new StringBuffer() : null;
        // Text before the opening tag on the same line is not part of the record.
        text = text.substring(text.indexOf(START));
        int e;
        while ((e = text.indexOf(END)) < 0) {
            appendLine(sb, text);
            text = readLine();
            if (text == null) {
                // End of input inside an open MDocument is an error, not a null return.
                throw new MRecordParseException(getPosition(), "Unexpected end of MRV document, " + END + " missing");
            }
        }
        appendLine(sb, text.substring(0, e + END.length()));
        // Kept for the next call, so an MDocument starting after this closing tag on the same line
        // is still found.
        rest = text.substring(e + END.length());
        int[] lines = endRecord(!keep);
        return new MRecord(startpos, getFilePointer(), start, keep ? sb.toString() : null, null, lines);
    }
}
