package beldetia.marvin.io.formats;

/**
 * The place of a record in its input: the record number (counted from 1)
 * and the line count of the input when the record was being read.
 */
public class Position {

    private final int record;
    private final int line;

    /**
     * @param record record number, counted from 1
     * @param line line count of the input
     */
    public Position(int record, int line) {
        this.record = record;
        this.line = line;
    }

    /**
     * @return "record R, line L"
     */
    @Override
    public String toString() {
        return "record " + record + ", line " + line;
    }
}
