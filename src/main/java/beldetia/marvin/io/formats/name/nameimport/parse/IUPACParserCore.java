package beldetia.marvin.io.formats.name.nameimport.parse;

import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;

import java.util.List;

/**
 * Parser entry point of the older name import. Its own parser core is not part of this source
 * tree: in either mode the tokens are parsed by the revolution parser,
 * {@link RevolutionParser}, as the revolution mode does.
 */
public class IUPACParserCore {

    /** Parse with the revolution parser. */
    public static boolean revolution = true;

    /** Print the parser's rewriting steps. */
    public static boolean debug = false;

    private IUPACParserCore() {
    }

    /**
     * Parses the tokens of a name.
     * @param tokens the tokens of {@link beldetia.marvin.io.formats.name.nameimport.lex.NameLexer}
     * @return the structure of the name
     */
    @SuppressWarnings("unchecked")
    public static Structure parseTokens(@SuppressWarnings("rawtypes") List tokens) {
        // The flag is copied into the revolution parser's static field on every call, so it also
        // holds for any other use of that parser afterwards.
        RevolutionParser.debug = debug;
        // The unchecked cast does not check each element; a non-Token element fails only when the
        // parser reads it.
        return new Structure(new RevolutionParser().parse((List<Token>) tokens));
    }
}
