/*
 * Parses SMARTS atom and bond expressions with the generated tree parsers and checks the node ids
 * in the resulting trees. It also checks that toSmartsAtom gives the expression back, and that
 * malformed input fails with ParseException, or with TokenMgrError for a character that no token
 * begins with.
 */
package beldetia.marvin.modules.smarts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.StringReader;
import org.junit.Test;

/**
 * SMARTS atom and bond expressions: operator precedence, primitives, and what is refused.
 */
public class SmartsTreeParserTest {

    private static SimpleNode atom(String s) throws ParseException {
        return new SmartsAtomTreeParser(new StringReader(s)).parseSmartsAtomExpression();
    }

    @Test
    public void atomExpressionsKeepPrecedence() throws ParseException {
        // The three ';' parts become the three children of the feature list, and the first child
        // is the OR list for "c,n".
        SimpleNode n = atom("[c,n;X3;!R]");
        assertEquals(SmartsAtomTreeParserTreeConstants.JJTQUERYFEATURELIST, n.getId());
        assertEquals(3, n.jjtGetNumChildren());
        assertEquals(SmartsAtomTreeParserTreeConstants.JJTORLIST, ((SimpleNode) n.jjtGetChild(0)).getId());
        assertEquals("[13CH3-]", atom("[13CH3-]").toSmartsAtom());
        // An expression given without brackets comes back bracketed.
        assertEquals("[$(C=O),Cl+]", atom("$(C=O),Cl+").toSmartsAtom());
        // The "#6" primitive keeps its text as the node value.
        assertEquals("#6", ((SimpleNode) atom("[#1,#6:2]").jjtGetChild(1).jjtGetChild(0)).getValue());
    }

    @Test
    public void bondExpressions() throws ParseException {
        SimpleNode n = new SmartsBondTreeParser(new StringReader("-,=;!@")).parseSmartsBondExpression();
        assertEquals(SmartsBondTreeParserTreeConstants.JJTANDLIST, n.getId());
        assertEquals(SmartsBondTreeParserTreeConstants.JJTNOT, ((SimpleNode) n.jjtGetChild(1)).getId());
    }

    @Test
    public void refusesInvalidExpressions() {
        for (String s : new String[] {"[C;]", "[Q]", "[$(C]", "[#]"}) {
            try {
                atom(s);
                fail(s);
            } catch (ParseException e) {
                // expected
            }
        }
        try {
            atom("[C;%]");
            fail("a character that begins no token");
        } catch (TokenMgrError | ParseException e) {
            // Both exception types are caught, so a ParseException is reported as a wrong class
            // rather than escaping as an error.
            assertEquals(TokenMgrError.class, e.getClass());
        }
    }
}
