package beldetia.naming;

import beldetia.naming.n2s.lex.data.Token;

import java.util.ArrayList;

/**
* Helper class for bridging between naming package classes.
*/
public class Bridge {

    private Bridge() {
    }
    
    /**
    * Returns the NameConverter list, depending on {@code ng},
    * according parameter the NG or the non-NG implementations are
    * returned.
    */
    public static final ArrayList<NameConverter> getNameConverters(boolean ng) {
        // Returns the registry list itself, so changes by the caller alter the registry.
        return ng ? NameConverters.convertersNG : NameConverters.converters;
    }
    
    /**
     * Stores the tokens as an array on the exception for callers outside its package.
     */
    public static void setTokens(NameFormatException ex, ArrayList<Token> tokens) {
        ex.tokens = tokens.toArray(new Token[tokens.size()]);
    }
    
    public static Token[] getTokens(NameFormatException ex) {
        return ex.tokens;
    }
    
}
