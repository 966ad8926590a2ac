package beldetia.license;

/**
 * Thrown when a license file can not be found, read or verified. The error code tells which step
 * failed; the path, when known, names the license source.
 */
public class LicenseProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    /** The license file is not valid: it could not be parsed or its signature does not verify. */
    public static final int INVALID_LICENSE = 1;

    /** The license file could not be read. */
    public static final int READ_ERROR = 2;

    /** The license file was not found. */
    public static final int NOT_FOUND = 3;

    /** A required cryptography algorithm is not available in this Java runtime. */
    public static final int ALGORITHM_NOT_AVAILABLE = 4;

    private final int errorCode;

    private final String path;

    /**
     * @param errorCode one of the error code constants
     * @param cause the underlying failure, or null
     */
    public LicenseProcessingException(int errorCode, Throwable cause) {
        this(errorCode, cause, null);
    }

    /**
     * @param errorCode one of the error code constants
     * @param cause the underlying failure, or null
     * @param path the license file path or URL, or null if not known
     */
    public LicenseProcessingException(int errorCode, Throwable cause, String path) {
        // The message is built by a static method because super must be called before the fields
        // can be set.
        super(createMessage(errorCode, cause, path), cause);
        this.errorCode = errorCode;
        this.path = path;
    }

    /**
     * @return the error code of the failed step
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * @return the license file path or URL, or null if not known
     */
    public String getPath() {
        return path;
    }

    /**
     * Example: NOT_FOUND with path "a.cxl" and a cause whose message is "x" gives "License file
     * not found: a.cxl (x)". A null or empty path and a cause without message are left out; an
     * unknown code 7 gives "License processing error 7".
     */
    private static String createMessage(int errorCode, Throwable cause, String path) {
        String text;
        switch (errorCode) {
            case INVALID_LICENSE:
                text = "Invalid license file";
                break;
            case READ_ERROR:
                text = "Problem reading license file";
                break;
            case NOT_FOUND:
                text = "License file not found";
                break;
            case ALGORITHM_NOT_AVAILABLE:
                text = "Required Java cryptography algorithm is not available";
                break;
            default:
                text = "License processing error " + errorCode;
        }
        if (path != null && path.length() > 0) {
            text += ": " + path;
        }
        if (cause != null && cause.getMessage() != null) {
            text += " (" + cause.getMessage() + ")";
        }
        return text;
    }
}
