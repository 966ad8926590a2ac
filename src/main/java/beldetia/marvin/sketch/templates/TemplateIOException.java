package beldetia.marvin.sketch.templates;

/**
 * Thrown when a template set cannot be read from its location.
 */
public class TemplateIOException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Kept apart from the message, so callers can report the location on its own.
     */
    private final String location;

    /**
     * Creates the exception.
     * @param cause the cause, or null
     * @param location the location of the template set
     */
    public TemplateIOException(Throwable cause, String location) {
        // Unchecked, so callers need not declare it; getTemplateSets catches it to skip a set.
        super("Cannot read the template set at " + location, cause);
        this.location = location;
    }

    /**
     * Gets the location of the template set that could not be read.
     * @return the location
     */
    public String getLocation() {
        return location;
    }
}
