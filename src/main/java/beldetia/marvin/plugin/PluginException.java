package beldetia.marvin.plugin;

/**
 * An exception for plugin operation. Unlike other
 * Exceptions, this can be associated with an error level.
 */
public class PluginException extends Exception {
    /**
     * Stays 0 unless a constructor that takes a level sets it.
     */
    private int level = 0;

    /**
     * Constructs an exception without message.
     */
    public PluginException() {
    }

    /**
     * Constructs an exception with the given error message.
     */
    public PluginException(String message) {
        super(message);
    }

    /**
     * Constructs an exception due to the specified exception.
     */
    public PluginException(Throwable caused) {
        super(caused);
    }

    /**
     * Constructs an exception with message and a cause
     * exception (calls Throwable's constructor with both parameters.)
     */
    public PluginException(String message, Throwable caused) {
        super(message, caused);
    }

    /**
       @param errorLevel the error level associated with the exception
    */
    public PluginException(String message, int errorLevel) {
       // The level is set after the chained constructor, since this() must come first.
       this(message);
       this.level = errorLevel;
    }

    /**
       @param errorLevel the error level associated with the exception
    */
    public PluginException(Throwable caused, int errorLevel) {
        this(caused);
        this.level = errorLevel;
    }

    /**
     * Returns the exception that causes this one. If there is no such
     * exception, returns the exception itself.
     */
    public Throwable getException() {
        Throwable t = getCause();
        // The exception itself is returned when there is no cause, so callers never get null when
        // reporting.
        return (t != null)? t: this;
    }

    /**
       @return the error level of this exception, 0 if none was given
    */
    public int getErrorLevel() {
        return level;
    }
}
