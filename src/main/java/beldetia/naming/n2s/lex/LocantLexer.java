package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.lex.data.Locant;

/**
 * Reads a single locant (such as "2", "4a" or "1'") with the locant rules of {@link NameLexer}.
 */
public class LocantLexer {

    private LocantLexer() {
    }

    /**
     * @param s the text of one locant
     * @return the locant read from it
     */
    public static Locant parseSimpleLocant(String s) {
        // A fresh lexer reads s from its start.
        return new NameLexer(s).parseLocant();
    }
}
