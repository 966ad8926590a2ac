/*
 * Turns a name fragment into tokens. It splits the fragment into dictionary keys with a lazily
 * built StringLexer and converts each key's dictionary value into a Token subtype. The dictionary
 * and the lexer are cached in static fields, built on first use from bundled dictionaries plus an
 * optional user file, and cleared together by reloadDictionary. addStructures adjusts the previous
 * token when the next piece is a non-chain ending, rejects any token whose value is the prefix
 * marker, and only then appends the batch to the caller's list.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.DictionaryTable;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Hydro;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SpecialGroup;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.util.DotfileUtil;

import java.util.ArrayList;

/**
 * Lexes the structure name String.
 * The result is a list of tokens.
 * For now, a token is basically just an element of the dictionary.
 */
public class StructureLexer
{

    static StringLexer<String> _lexer;
    private static final String path = "/beldetia/naming/n2s/";
    public static final String functionalgroupPath = "/beldetia/marvin/templates/functionalgroups";
    private static DictionaryTable _dict;
    /**
     * Dictionary value that addStructures never lets into the token list.
     */
    static String PREFIX = "[PREFIX]";

    static void addStructures(String name, ArrayList<Token> tokens) throws NameFormatException
    {
        ArrayList<Token> toAdd = new ArrayList<Token>();
        try
        {
            // Each piece's dictionary value decides its Token subtype. When the new piece is an
            // ending that is not a chain ending, the previous token is first rebuilt by
            // fixNotAsChain.
            for (String token : getLexer().lex(name))
            {
                String dictToken = getDict().get(token);
                Token myToken = dictFormatToToken(dictToken, fixAcid(token, dictToken));
                if (!toAdd.isEmpty() && isNonChainEnding(dictToken))
                {
                    int lastI = toAdd.size() - 1;
                    Token last = fixNotAsChain(toAdd.get(lastI));
                    toAdd.set(lastI, last);
                }
                toAdd.add(myToken);
            }
        }
        catch (StringLexer.LexingFailure e)
        {
            // The lexer's failure is passed on with its unknown token and prefix.
            throw new UnknownTokenException(e.unknownToken, e.prefix);
        }
        // The scan runs from the end, so the last prefix-marked token decides the exception. At
        // the very end it means the name stops on a prefix (NamePrefixException); anywhere else
        // the name is malformed (NameFormatException).
        for (int i = toAdd.size(); --i >= 0;)
        {
            Token structureToken = toAdd.get(i);
            String val = structureToken.getName();
            if (PREFIX.equals(structureToken.getValue()))
            {
                if (i == toAdd.size() - 1)
                {
                    throw new NamePrefixException(name, val);
                }
                else
                {
                    throw new NameFormatException(val);
                }
            }
        }
        // Tokens reach the caller's list only after every check has passed, so a failure leaves
        // that list unchanged.
        tokens.addAll(toAdd);
    }

    private static String fixAcid(String token, String dictToken)
    {
        // Only the returned token name changes; the caller keeps the original dictionary value.
        // The name gains "acid" when the piece ends in a space, its value equals that of
        // piece+"acid", and that value, cut before " |$", contains "C".
        if (token.endsWith(" ")) // substituted a space to the dash? e.g.: naphthyl acid
        {
            if (dictToken.equals(getDict().get(token + "acid"))) //if first try is the same as second try with adding ' acid'
            {
                if (dictToken.contains(" |$"))
                {
                    dictToken = dictToken.substring(0, dictToken.indexOf(" |$"));
                }
                if (dictToken.indexOf("C") > -1) //and there is a carbon in the chain, it was just a space
                {

                    return token + "acid";
                }
            }
        }
        return token;
    }

    static Token dictFormatToToken(String dictString, String name)
    {
        // The checks run in this order, so a value ending in "." always becomes an ending, and a
        // value that is only "*" falls through to the later cases.
        if (dictString.endsWith("."))
        {
            return new EndingToken(name, dictString);
        }

        if (dictString.endsWith("*") && dictString.length() > 1) // but not only star
        {
            int numberType = beldetia.naming.n2s.lex.data.Number.MULTIPLIER;
            // A name ending in "a" gets type BOTH instead of MULTIPLIER.
            if (name.endsWith("a")) // methyla*
            {
                numberType = beldetia.naming.n2s.lex.data.Number.BOTH;

            }
            return new beldetia.naming.n2s.lex.data.Number(name, dictString, numberType);
        }
        // A value of "H" or "-H", in any case, becomes a Hydro token unless the piece is
        // "hydrogen" itself.
        if ((dictString.equalsIgnoreCase("H") || dictString.equalsIgnoreCase("-H")) && !name.equals("hydrogen"))
        {
            return new Hydro(name, dictString);
        }

        if (dictString.equals(" ")) // space! 
        {
            return new Separator(' ');
        }
        if (name.equalsIgnoreCase("spiro") || name.equalsIgnoreCase("cyclo") || dictString.startsWith("!"))
        {
            return new SpecialGroup(name);
        }
        return StructureToken.create(name, dictString);
    }

    /**
     * Returns true, if the given dictionary string is an ending that is not a chain ending.
     */
    private static boolean isNonChainEnding(String dictToken)
    {
        return dictToken.endsWith(".") && !UtilLegacy.isChainEnding(dictToken);
    }

    private static Token fixNotAsChain(Token token)
    {
        // If the previous token is a carbon chain and the dictionary holds its name followed by
        // "a", the token is rebuilt from that entry's value but keeps its own name. A "*" value is
        // therefore typed by the original name, which gives MULTIPLIER unless that name already
        // ends in "a".
        String name = token.getName() + "a";
        String val = token.getValue();
        if (UtilLegacy.isCharbonChain(val) && getDict().containsKey(name))
        {
            return dictFormatToToken(getDict().get(name), token.getName());
        }
        return token;
    }

    public static DictionaryTable getDict()
    {
        // Loaded on first use. reloadDictionary resets this field to null, so the next call loads
        // the dictionary again.
        if (_dict == null)
        {
            loadDictionary();
        }
        return _dict;
    }

    private static void loadDictionary()
    {
        DictionaryTable dict = new DictionaryTable();


        // The two bundled dictionaries are added first, then the user dotfile; a SecurityException
        // only skips the user file. The field is assigned only after the table is complete.
        dict.addDictionary(path + "dictionary", false, false);
        dict.addDictionary(path + "nonSmilesDict", false, false);
        try
        {
            dict.addUserDictionaryFile(DotfileUtil.getDotFile("/name_dictionary_substitutable.smi"));
        }
        catch (SecurityException e)
        {
            System.err.println("Cannot access user dir");
        }

        _dict = dict;
    }

    public static void reloadDictionary()
    {
        // The lexer is cleared as well because it was built over the old table and its longest
        // key.
        _dict = null;
        _lexer = null;
    }

    private static StringLexer<String> getLexer()
    {
        if (_lexer == null)
        {
            // The lexer is sized by the dictionary's longest key. Its check rejects "thi" unless
            // the second argument starts with a vowel, and rejects "amid" unless that argument
            // starts with "o".
            _lexer = new FastStringLexer<String>(getDict(), getDict().getLongestKey())
            {
                @Override
                protected boolean check(String s, String resultList)
                {
                    if (s.equals("thi") && !Util.startsWithVowel(resultList))
                    {
                        return false;
                    }
                    if (s.equals("amid") && !resultList.startsWith("o"))
                    {
                        return false;
                    }
                    return true;
                }
            };
        }
        return _lexer;
    }
}
