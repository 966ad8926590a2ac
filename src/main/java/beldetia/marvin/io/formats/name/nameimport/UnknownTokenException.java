package beldetia.marvin.io.formats.name.nameimport;

/**
 * Reports a part of a name that the older name lexer could not tokenize, with the text lexed
 * before it.
 */
public class UnknownTokenException extends beldetia.naming.n2s.UnknownTokenException {

    /**
     * Both strings are passed unchanged to the systematic lexer's exception.
     */
    public UnknownTokenException(String unknownToken, String prefix) {
        super(unknownToken, prefix);
    }
}
