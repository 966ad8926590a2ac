package beldetia.marvin.io;

import beldetia.struc.MPropertyContainer;

/**
 * One record of a molecule file as cut out by an {@link MRecordReader}: its
 * position in the input, its text and the data fields read beside it.
 */
public class MRecord {

    private final long startPosition;
    private final long endPosition;
    private final int startLineCount;
    private final String string;
    /**
     * Kept as Object; getPropertyContainer gives null unless it really is an MPropertyContainer.
     */
    private final Object data;
    /**
     * The format and the encoding are not given to the constructor; they stay null until the
     * importer sets them before handing the record to an import module.
     */
    private String format;
    private String encoding;

    /**
     * @param startPosition file pointer of the first byte of the record
     * @param endPosition file pointer after the record
     * @param startLineCount line count at the start of the record
     * @param string record text (null for a skipped record)
     * @param data the property container of the record's data fields, or null
     * @param lineNumbers input line counts of the record lines, or null
     */
    public MRecord(long startPosition, long endPosition, int startLineCount,
                   String string, Object data, int[] lineNumbers) {
        this(startPosition, endPosition, startLineCount, string, data, lineNumbers, 0);
    }

    /**
     * @param startPosition file pointer of the first byte of the record
     * @param endPosition file pointer after the record
     * @param startLineCount line count at the start of the record
     * @param string record text (null for a skipped record)
     * @param data the property container of the record's data fields, or null
     * @param lineNumbers input line counts of the record lines, or null
     * @param flags format specific record flags
     */
    public MRecord(long startPosition, long endPosition, int startLineCount,
                   String string, Object data, int[] lineNumbers, int flags) {
        this.startPosition = startPosition;
        this.endPosition = endPosition;
        this.startLineCount = startLineCount;
        // Null for a skipped record, so getString and import modules get no text from such a
        // record.
        this.string = string;
        this.data = data;
    }

    /** @return file pointer of the first byte of the record */
    public long getStartPosition() {
        return startPosition;
    }

    /** @return file pointer after the record */
    public long getEndPosition() {
        return endPosition;
    }

    /** @return the line count at the start of the record */
    public int getStartLineCount() {
        return startLineCount;
    }

    /** @return the record text */
    public String getString() {
        return string;
    }

    /** @return the data fields of the record, or null */
    public MPropertyContainer getPropertyContainer() {
        // Any other object, or null, reads as having no data fields.
        return data instanceof MPropertyContainer ? (MPropertyContainer) data : null;
    }

    /** @return the format of the record text */
    public String getFormat() {
        return format;
    }

    /** @param format the format of the record text */
    public void setFormat(String format) {
        this.format = format;
    }

    /** @return the encoding of the input, or null */
    public String getEncoding() {
        return encoding;
    }

    /** @param encoding the encoding of the input */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }
}
