package beldetia.marvin.modules.smarts;

/**
 * Node types of a parsed SMARTS atom expression.
 */
public interface SmartsAtomTreeParserTreeConstants {

    /** Conjunction of its children (";", "&amp;" or none between them). */
    int JJTQUERYFEATURELIST = 1;
    /** Disjunction of its children (","). */
    int JJTORLIST = 2;
    /** A node already taken into account, true and written as nothing. */
    int JJTANYORQUERY = 3;
    /** Negation ("!") of its one child. */
    int JJTATOM = 4;
    /** A property: charge, mass number, A, a, D, H, h, R, r, v, X. */
    int JJTQUERY = 5;
    /** An element: symbol, "#n" or "*". */
    int JJTATOMSYMBOL = 6;
    /** Chirality ("@", "@@"). */
    int JJTCHIRALITY = 7;
    /** A recursive SMARTS "$(...)", its value the inner SMARTS. */
    int JJTOPENRECURSIVESMARTSATOM = 8;
    /** The atom map number (":n"). */
    int JJTINTNUMBER = 9;

    /** The names of the node types. */
    String[] jjtNodeName = {"SmartsAtomExpression", "QueryFeatureList", "OrList", "AnyOrQuery",
        "Atom", "Query", "AtomSymbol", "Chirality", "OpenRecursiveSmartsAtom", "IntNumber"};
}
