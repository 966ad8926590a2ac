package beldetia.marvin.uif.module;

/**
 * Thrown when a GUI configuration cannot be read.
 */
public class ConfigurationException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message the message
     */
    public ConfigurationException(String message) {
        super(message);
    }

    /**
     * Creates an exception.
     *
     * @param cause the cause
     */
    public ConfigurationException(Throwable cause) {
        // With only a cause, Throwable takes the cause's toString as the message.
        super(cause);
    }

    /**
     * Creates an exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
