/*
 * Unchecked exceptions for name import: the base class takes no argument, a message or a wrapped
 * exception, and the nested Failure and ParseException subclasses let callers catch those cases
 * apart.
 */
package beldetia.naming.n2s;

public class NameImportException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NameImportException() {
    }
    public NameImportException(String message) {
        super(message);
    }
    
    public NameImportException(Exception ex) {
        super(ex);
    }
    
    public static class Failure extends NameImportException {
        public Failure(String message) {
            super(message);
        }
        public Failure(Exception ex) {
            super(ex);
        }
    }
    
    public static class ParseException extends NameImportException {
        public ParseException(String message) {
            super(message);
        }
    }

}
