package beldetia.marvin.util;

/**
 * Shows errors and warnings to the user of a window or applet.
 */
public interface ErrorDisplay {
    /**
     * Shows an error message with the exception that caused it.
     * @param message the message, or null to show the exception alone
     * @param exception the cause
     */
    void error(String message, Throwable exception);

    /**
     * Shows an error by its exception.
     * @param exception the cause
     */
    void error(Throwable exception);

    /**
     * Shows a warning.
     * @param message the warning
     * @param details further text, or null
     */
    void warning(String message, String details);

    /**
     * Reports that a security manager refused an access.
     * @param se the exception
     * @param cc the code base protocol, or null to take it from the applet
     */
    void firewallError(SecurityException se, String cc);
}
