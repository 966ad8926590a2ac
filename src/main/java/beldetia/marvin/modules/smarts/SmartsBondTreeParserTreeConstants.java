package beldetia.marvin.modules.smarts;

/**
 * Node types of a parsed SMARTS bond expression.
 */
public interface SmartsBondTreeParserTreeConstants {

    /** Conjunction of its children (";", "&amp;" or none between them). */
    int JJTANDLIST = 1;
    /** Disjunction of its children (","). */
    int JJTORLIST = 2;
    /** Negation ("!") of its one child. */
    int JJTNOT = 4;
    /** A bond primitive: - = # : ~ / \ @. */
    int JJTBOND = 5;

    /** The names of the node types. */
    String[] jjtNodeName = {"SmartsBondExpression", "AndList", "OrList", "Void", "Not", "Bond"};
}
