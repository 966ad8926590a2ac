package beldetia.naming;

/**
 * Thrown when only the beginning of a name could be understood. The parsed prefix tells how much
 * of the name was recognized, so that the most informative failure can be chosen.
 */
public class NamePrefixException extends NameFormatException {

    private final String parsed;

    /** The token that stands last in the parsed prefix, or null. */
    public final String token;

    public NamePrefixException(String parsed) {
        // Without a last token, token stays null.
        this(parsed, null);
    }

    public NamePrefixException(String parsed, String token) {
        // The message holds the whole parsed prefix, which may be empty.
        super("Only a prefix of the name is understood: " + parsed);
        this.parsed = parsed;
        this.token = token;
    }

    /**
     * @return the part of the name that was understood
     */
    public String getParsed() {
        return parsed;
    }
}
