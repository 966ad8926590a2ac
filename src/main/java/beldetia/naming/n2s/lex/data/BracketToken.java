/*
 * Token for a bracketed group, holding the opening and closing characters and the list of tokens
 * inside. getInside sees through a bracket whose only content is another bracket. getInsideLength,
 * toNumbering and toEnding all go through getInside, so [[x]] answers like [x]. toNumbering and
 * toEnding return the single inner token only when it has the wanted type, otherwise null.
 */
package beldetia.naming.n2s.lex.data;

import java.util.ArrayList;
import java.util.Arrays;

public class BracketToken extends Token {

    public final char open;
    public final char close;
    public final ArrayList<Token> inside;

    public BracketToken(char open, char close, ArrayList<Token> inside) {
        this.open = open;
        this.close = close;
        this.inside = inside;
        // The name is the two bracket characters around two dots, e.g. "[..]".
        name = open + ".." + close;
    }

    /**
     * Square brackets enclosing the two given tokens.
     */
    public BracketToken(Str inner, Str inner2) {
        this('[', ']', new ArrayList<Token>(Arrays.asList(new Str[]{inner, inner2})));
    }

    public String getValue() {
        String str = inside.toString();
        // ArrayList.toString gives "[a, b]"; its list brackets are cut off and the token's own
        // characters put back, so a parenthesised pair prints "(a, b)".
        str = str.substring(1, str.length() - 1);
        return open + str + close;
    }

    public String toString() {
        return getValue();
    }

    public ArrayList<Token> getInside() {
        if (isDoubleBracket()) {
            // The recursion unwraps any depth of nesting, so [[[x]]] also yields the list holding
            // x.
            return ((BracketToken) inside.get(0)).getInside();
        } else {
            return inside;
        }
    }

    public int getInsideLength() {
        if (getInside() == null) {
            return 0;
        } else {
            return getInside().size();
        }
    }

    public LocantList toNumbering() {
        if ((getInside() != null && getInside().size() == 1)) {
            if (getInside().get(0) instanceof LocantList) {
                return (LocantList) getInside().get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    public EndingToken toEnding() {
        if ((getInside() != null && getInside().size() == 1)) {
            if (getInside().get(0) instanceof EndingToken) {
                return (EndingToken) getInside().get(0);
            } else {
                return null;
            }
        } else {
            return null;
        }
    }

    private boolean isDoubleBracket() {
        return inside != null && inside.size() == 1
               && inside.get(0) instanceof BracketToken;
    }
}
