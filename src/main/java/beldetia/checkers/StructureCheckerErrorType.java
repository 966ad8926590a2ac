package beldetia.checkers;

/**
 * The kinds of problems that structure checkers report. Fixers declare the types they mend with
 * {@link beldetia.fixers.Fixes}.
 */
public enum StructureCheckerErrorType {
    /**
     * The registry keeps fixers in an EnumMap, whose iteration follows this declaration order.
     * Fixes annotations name these constants, so renaming one affects every fixer that declares
     * it.
     */
    ABBREVIATED_GROUP,
    ABBREVIATED_GROUP_WITH_ONLY_CONTRACTED,
    ABBREVIATED_GROUP_WITH_ONLY_EXPANDED,
    ALIAS,
    ALIAS_ATOM,
    ALIAS_GROUP,
    ALIAS_NONE,
    AROMATICITY,
    ATOM_MAP,
    ATOM_TYPE,
    ATOM_VALUE,
    ATTACHED_DATA,
    BOND_ANGLE,
    BOND_LENGTH,
    /** A drawing that is not a chemical structure; no later checker runs on it. */
    CHIRAL_FLAG,
    COVALENT_COUNTERION,
    CROSSED_DOUBLE_BOND,
    DOODLE,
    EMPTY_STRUCTURE,
    EXPLICIT_H,
    EXPLICIT_LONE_PAIR,
    /** A problem reported by a checker outside this package, identified by its error code. */
    EXTERNAL,
    INVALID_COORD_SYSTEM,
    INVALID_RGROUP,
    ISOTOPE,
    METALLOCENE,
    METALLOCENE_AMBIGUOUS,
    MISSING_ATOM_MAP,
    MOLECULE_CHARGE,
    MULTI_CENTER,
    /** A structure spoiled by optical recognition of a scanned drawing. */
    MULTI_COMPONENT,
    OCR,
    OVERLAPPING_ATOMS,
    OVERLAPPING_BONDS,
    PSEUDO,
    PSEUDO_NO_GROUP,
    QUERY_BOND,
    QUERY_ATOM,
    RACEMATE,
    RADICAL,
    REACTION_MAP,
    RING_STRAIN,
    SOLVENT,
    SOLVENT_AMBIGOUS,
    STAR,
    THREE_DIMENSION,
    VALENCE,
    WEDGE_ERROR,
    WIGGLY_DOUBLE_BOND
}
