package beldetia.marvin.modules.smarts;

import beldetia.struc.PeriodicSystem;
import java.io.IOException;
import java.io.Reader;

/**
 * Parses the SMARTS expression of one atom (with or without its brackets) into a tree of
 * {@link SimpleNode}s, the node types of {@link SmartsAtomTreeParserTreeConstants}. Operators
 * from the loosest: ";" (and), "," (or), "&amp;" or nothing (and), "!" (not). Atom symbols
 * ("C", "c", "Cl", "#6", "*") give {@link #JJTATOMSYMBOL} nodes; charges, mass numbers and the
 * letters A a D H h R r v X x with their numbers give {@link #JJTQUERY} nodes.
 */
public class SmartsAtomTreeParser implements SmartsAtomTreeParserTreeConstants {

    private final String text;
    private int pos;

    /**
     * Creates a parser reading the expression.
     * @param reader the expression
     */
    public SmartsAtomTreeParser(Reader reader) {
        StringBuilder sb = new StringBuilder();
        try {
            int c;
            // The whole expression is read first. Parsing then walks the string by index.
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            // a string reader does not fail
        }
        String s = sb.toString().trim();
        // One outer bracket pair is removed, so "[C]" and "C" parse alike.
        if (s.startsWith("[") && s.endsWith("]")) {
            s = s.substring(1, s.length() - 1);
        }
        text = s;
    }

    /**
     * Parses the expression.
     * @return the root of the tree
     * @throws ParseException if the expression is not valid
     * @throws TokenMgrError if it holds a character that begins no token
     */
    public SimpleNode parseSmartsAtomExpression() throws ParseException {
        pos = 0;
        SimpleNode n = list(0);
        // Text left after a complete expression is an error, as in "C)".
        if (pos != text.length()) {
            throw error();
        }
        return n;
    }

    /** level 0: ';', 1: ',', 2: '&amp;' or nothing */
    private SimpleNode list(int level) throws ParseException {
        // Precedence comes from the recursion. "C,N;H1" gives AND(OR(C,N), H1).
        SimpleNode first = level == 2 ? unary() : list(level + 1);
        SimpleNode group = null;
        while (pos < text.length()) {
            char c = text.charAt(pos);
            if (level == 0 && c == ';' || level == 1 && c == ',' || level == 2 && c == '&') {
                pos++;
            } else if (level != 2 || c == ';' || c == ',') {
                break;
            }
            if (group == null) {
                // A group is made only when an operator is seen; a single operand is returned
                // unwrapped.
                group = new SimpleNode(this, level == 1 ? JJTORLIST : JJTQUERYFEATURELIST);
                add(group, first);
            }
            add(group, level == 2 ? unary() : list(level + 1));
        }
        return group != null ? group : first;
    }

    private SimpleNode unary() throws ParseException {
        if (pos < text.length() && text.charAt(pos) == '!') {
            pos++;
            // JJTATOM serves as the negation node. "!!C" nests two of them.
            SimpleNode n = new SimpleNode(this, JJTATOM);
            add(n, unary());
            return n;
        }
        return primitive();
    }

    private SimpleNode primitive() throws ParseException {
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        int start = pos;
        if (c == '$' && text.startsWith("$(", pos)) {
            int depth = 0;
            // Counting starts at the '(' of "$(", so nested parentheses are matched. An unclosed
            // one is an error.
            int i = pos + 1;
            for (; i < text.length(); i++) {
                if (text.charAt(i) == '(') {
                    depth++;
                } else if (text.charAt(i) == ')' && --depth == 0) {
                    break;
                }
            }
            if (i >= text.length()) {
                throw error();
            }
            pos = i + 1;
            return node(JJTOPENRECURSIVESMARTSATOM, text.substring(start + 2, i));
        }
        if (c == ':') {
            pos++;
            if (digits() == 0) {
                throw error();
            }
            return node(JJTINTNUMBER, text.substring(start + 1, pos));
        }
        if (c == '@') {
            // '@', '@@' and forms with '?' are taken as one chirality token.
            while (pos < text.length() && (text.charAt(pos) == '@' || text.charAt(pos) == '?')) {
                pos++;
            }
            return node(JJTCHIRALITY, text.substring(start, pos));
        }
        if (c == '#') {
            pos++;
            if (digits() == 0) {
                throw error();
            }
            return node(JJTATOMSYMBOL, text.substring(start, pos));
        }
        if (c == '*') {
            pos++;
            return node(JJTATOMSYMBOL, "*");
        }
        if (Character.isDigit(c)) {
            digits();
            return node(JJTQUERY, text.substring(start, pos));
        }
        // "+2" takes the number. Otherwise repeated signs are taken, so "++" is one token and "+"
        // alone is valid.
        if (c == '+' || c == '-') {
            pos++;
            if (digits() == 0) {
                while (pos < text.length() && text.charAt(pos) == c) {
                    pos++;
                }
            }
            return node(JJTQUERY, text.substring(start, pos));
        }
        if (Character.isLetter(c)) {
            // two-letter element symbols first (Cl, Br, Na, se, as)
            if (pos + 1 < text.length() && Character.isLowerCase(text.charAt(pos + 1))) {
                String two = text.substring(pos, pos + 2);
                boolean element = Character.isUpperCase(c)
                        ? PeriodicSystem.getAtomicNumber(two) > 0
                        : "se".equals(two) || "as".equals(two);
                if (element) {
                    pos += 2;
                    return node(JJTATOMSYMBOL, two);
                }
            }
            // Query letters come before one-letter elements, so "H", "D", "R" and "X" are queries.
            // Their number is optional.
            if ("ADHRXahrvx".indexOf(c) >= 0) {
                pos++;
                digits();
                return node(JJTQUERY, text.substring(start, pos));
            }
            String one = String.valueOf(c);
            // A lowercase letter is an element only when it is aromatic c, n, o, s, p or b.
            if (Character.isUpperCase(c) ? PeriodicSystem.getAtomicNumber(one) > 0 : "cnospb".indexOf(c) >= 0) {
                pos++;
                return node(JJTATOMSYMBOL, one);
            }
        }
        // A character that starts no token gives TokenMgrError. A known character in the wrong
        // place gives ParseException. Columns are 1-based.
        if (!Character.isLetter(c) && "$():@?#*+-!;,&".indexOf(c) < 0) {
            throw new TokenMgrError("Lexical error at column " + (pos + 1) + ". Encountered: \"" + c + "\"");
        }
        throw error();
    }

    /**
     * Returns how many digits were consumed, 0 if none.
     */
    private int digits() {
        int start = pos;
        while (pos < text.length() && Character.isDigit(text.charAt(pos))) {
            pos++;
        }
        return pos - start;
    }

    private SimpleNode node(int id, String value) {
        SimpleNode n = new SimpleNode(this, id);
        n.setValue(value);
        return n;
    }

    private static void add(SimpleNode parent, SimpleNode child) {
        child.jjtSetParent(parent);
        // Children are appended, which keeps their source order.
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
    }

    private ParseException error() {
        return new ParseException("Invalid SMARTS atom expression \"" + text + "\" at " + (pos + 1));
    }
}
