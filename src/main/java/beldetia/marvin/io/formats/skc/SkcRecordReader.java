/*
 * Reads an .skc stream as a single record. The first nextRecord call reads all remaining bytes
 * into one MRecord and sets hasRead, so every later call returns null. skipRecord just calls
 * nextRecord, so skipping the first record also uses up the data.
 */
package beldetia.marvin.io.formats.skc;

import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MRecord;
import beldetia.marvin.io.MRecordParseException;
import beldetia.marvin.io.formats.AbstractMRecordReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class SkcRecordReader extends AbstractMRecordReader {

    private boolean hasRead = false;

    public SkcRecordReader(InputStream stream, String encoding) throws IOException {
        super(stream, encoding);
    }

    @Override
    public MRecord nextRecord() throws MRecordParseException, IOException {
        MRecord mrec = null;
        
        if (!hasRead) {
            // The start position is taken before the stream is drained, so the record runs from
            // here to the position read after the loop.
            long filePositionStart = getFilePointer();
            MolInputStream mis = getMolInputStream();
            // The stream is read until its end, so the record holds all remaining bytes.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = mis.read(chunk)) != -1) {
                buf.write(chunk, 0, n);
            }
            byte[] bytes = buf.toByteArray();
            // ISO-8859-1 maps each byte to exactly one char, so binary content passes into the
            // record string with nothing dropped or replaced.
            String encoding = "ISO-8859-1";
            mis.setEncoding(encoding);
            String record = new String (bytes, encoding);
            int slc = getLineCount() - 1;
            long filePositionEnd = getFilePointer();
            int[] lines = endRecord(false);
            hasRead = true;
            mrec = new MRecord(filePositionStart, filePositionEnd,
                    slc, record, null, lines);
        }
        return mrec;
    }
    @Override
    public MRecord skipRecord() throws MRecordParseException, IOException {
        return nextRecord();
    }
}
