package beldetia.marvin.io;

import beldetia.marvin.io.formats.Position;

/**
 * Thrown by a record reader when the record structure of its input is broken.
 */
public class MRecordParseException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param position where the error was found (may be null)
     * @param message the error message
     */
    public MRecordParseException(Position position, String message) {
        // A position gives "position: message"; without one, only the message is used.
        super(position == null ? message : position + ": " + message);
    }
}
