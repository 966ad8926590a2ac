package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.naming.NameFormatException;

import java.util.ArrayList;

/**
 * Lexer of the older name import. Its own lexer is not part of this source tree: names are lexed
 * by the systematic name lexer, {@link beldetia.naming.n2s.lex.NameLexer}, whose tokens the
 * older parser entry point ({@link beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore})
 * reads.
 */
public class NameLexer {

    private NameLexer() {
    }

    /**
     * Lexes a chemical name.
     * @param name the name
     * @param dataMining true for data mining (prefix) mode
     * @return the tokens (of the systematic name lexer)
     * @throws NameFormatException if the name cannot be lexed
     */
    @SuppressWarnings("rawtypes")
    public static ArrayList parse(String name, boolean dataMining) throws NameFormatException {
        // The systematic lexer's raw list is returned unchanged. IUPACParserCore.parseTokens casts
        // it back to List<Token>, so its elements must stay Tokens.
        return beldetia.naming.n2s.lex.NameLexer.parse(name, dataMining);
    }
}
