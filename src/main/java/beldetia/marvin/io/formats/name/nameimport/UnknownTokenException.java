package beldetia.marvin.io.formats.name.nameimport;

import beldetia.naming.NameFormatException;

/**
 * Reports a part of a name that the older name lexer could not tokenize, with the text lexed
 * before it.
 */
public class UnknownTokenException extends NameFormatException {

    private final String unknownToken;
    private final String prefix;

    public UnknownTokenException(String unknownToken, String prefix) {
        super("Unknown token: " + unknownToken);
        this.unknownToken = unknownToken;
        this.prefix = prefix;
    }

    public final String getUnknownToken() {
        return unknownToken;
    }

    public final String getPrefix() {
        return prefix;
    }
}
