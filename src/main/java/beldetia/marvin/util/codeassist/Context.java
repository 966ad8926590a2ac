package beldetia.marvin.util.codeassist;

/**
 * What the chemical terms expressions are evaluated on; the examples offered differ.
 */
public enum Context {
    /** Expressions on molecules. */
    MOLECULE,
    /** Expressions on reactions. */
    REACTION
}
