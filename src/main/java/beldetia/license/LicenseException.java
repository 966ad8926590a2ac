package beldetia.license;

/**
 * Thrown when a licensed product or plugin is used without a valid license. It is unchecked, so
 * license checks can be made from any method; callers that show errors catch it by type.
 */
public class LicenseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception with the message telling which license is missing and where licenses
     * were looked for.
     * @param message the message
     */
    public LicenseException(String message) {
        // LicenseHandler.checkLicense builds this message with LicenseExceptionHandler and keeps
        // it as the last failure.
        super(message);
    }
}
