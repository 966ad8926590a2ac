package beldetia.marvin.io.formats.name.nameimport;

/**
 * Unchecked failure of the older name import classes; Failure wraps a cause or tells what went
 * wrong.
 */
public class NameImportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameImportException(String message) {
        super(message);
    }

    public static class Failure extends NameImportException {
        private static final long serialVersionUID = 1L;

        public Failure(String message) {
            super(message);
        }

        public Failure(Exception ex) {
            super(ex.toString());
            // The message is only the wrapped exception's toString(), and initCause keeps that
            // exception as the cause so its stack trace is not lost.
            initCause(ex);
        }
    }
}
