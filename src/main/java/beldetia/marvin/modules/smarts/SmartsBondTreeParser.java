package beldetia.marvin.modules.smarts;

import java.io.IOException;
import java.io.Reader;

/**
 * Parses the SMARTS expression of one bond into a tree of {@link SimpleNode}s, the node types
 * of {@link SmartsBondTreeParserTreeConstants}. Operators from the loosest: ";" (and),
 * "," (or), "&amp;" or nothing (and), "!" (not); the primitives are - = # : ~ / \ @.
 */
public class SmartsBondTreeParser implements SmartsBondTreeParserTreeConstants {

    private static final String PRIMITIVES = "-=#:~/\\@";

    private final String text;
    private int pos;

    /**
     * Creates a parser reading the expression.
     * @param reader the expression
     */
    public SmartsBondTreeParser(Reader reader) {
        StringBuilder sb = new StringBuilder();
        try {
            int c;
            while ((c = reader.read()) != -1) {
                sb.append((char) c);
            }
        } catch (IOException e) {
            // a string reader does not fail
        }
        // Unlike the atom parser, no brackets are removed.
        text = sb.toString().trim();
    }

    /**
     * Parses the expression.
     * @return the root of the tree
     * @throws ParseException if the expression is not valid
     */
    public SimpleNode parseSmartsBondExpression() throws ParseException {
        pos = 0;
        SimpleNode n = list(0);
        if (pos != text.length()) {
            throw error();
        }
        return n;
    }

    /** level 0: ';', 1: ',', 2: '&amp;' or nothing */
    private SimpleNode list(int level) throws ParseException {
        // ';' binds loosest, then ',', then '&' or juxtaposition. "-,=;@" gives AND(OR(-,=), @).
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
                // Both ';' and '&' build JJTANDLIST.
                group = new SimpleNode(level == 1 ? JJTORLIST : JJTANDLIST);
                add(group, first);
            }
            add(group, level == 2 ? unary() : list(level + 1));
        }
        return group != null ? group : first;
    }

    private SimpleNode unary() throws ParseException {
        // An empty expression or a trailing operator throws ParseException.
        if (pos >= text.length()) {
            throw error();
        }
        char c = text.charAt(pos);
        if (c == '!') {
            pos++;
            SimpleNode n = new SimpleNode(JJTNOT);
            add(n, unary());
            return n;
        }
        // Each primitive is one character. An unknown character throws ParseException here, never
        // TokenMgrError.
        if (PRIMITIVES.indexOf(c) < 0) {
            throw error();
        }
        pos++;
        SimpleNode n = new SimpleNode(JJTBOND);
        n.setValue(String.valueOf(c));
        return n;
    }

    private static void add(SimpleNode parent, SimpleNode child) {
        child.jjtSetParent(parent);
        parent.jjtAddChild(child, parent.jjtGetNumChildren());
    }

    private ParseException error() {
        return new ParseException("Invalid SMARTS bond expression \"" + text + "\" at " + (pos + 1));
    }
}
