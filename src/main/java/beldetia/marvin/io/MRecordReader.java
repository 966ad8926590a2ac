package beldetia.marvin.io;

import beldetia.common.util.IntVector;
import beldetia.common.util.LongVector;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.util.MProgressMonitor;

import java.io.IOException;

/**
 * Cuts a molecule file into records, one molecule (with its data fields) each.
 */
public interface MRecordReader {

    /**
     * Reads the next record.
     * @return the record, or null at the end of the input
     */
    MRecord nextRecord() throws MRecordParseException, IOException;

    /**
     * Skips the next record; the returned record holds its position only.
     * @return the record, or null at the end of the input
     */
    MRecord skipRecord() throws MRecordParseException, IOException;

    /** @param monitor progress monitor, or null */
    void setProgressMonitor(MProgressMonitor monitor);

    /** @return the format of the most recently read record */
    String getRecognizedFormat();

    /** @return text before the first record (file header) */
    String getHeaderAsString();

    /** @return text after the last record (file footer) */
    String getFooterAsString();

    /** @return the import options */
    String getOptions();

    /** Closes the input. */
    void close();

    /** @return the reader this one delegates to, or null */
    MRecordReader getEncapsulatedReader();

    /** @return the underlying line input */
    MolInputStream getMolInputStream();

    /** @return the file pointer of the next unread byte */
    long getFilePointer();

    /** @return the number of lines read */
    int getLineCount();

    /** @return true if {@link #seek} can be used */
    boolean isSeekable();

    /**
     * Moves to a record whose position was stored before.
     * @param filepointer file pointer of the record
     * @param linepointer line count at the record
     * @param recordCount index of the record
     */
    void seek(long filepointer, int linepointer, int recordCount) throws IOException;

    /** @return true if the records hold properties only */
    boolean isPropertyRecord();

    /**
     * Reads through the input and lists the start and end position of each record.
     * @param lines receives the start line count of each record, may be null
     * @return start and end positions, two per record
     */
    LongVector detectRecordPositions(IntVector lines) throws MolFormatException;
}
