/*
 * Name format error whose message is "Unknown token: " plus the token; the token and a separate
 * prefix string are kept for callers through final getters.
 */
package beldetia.naming.n2s;

import beldetia.naming.NameFormatException;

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
