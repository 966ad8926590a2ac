package beldetia.marvin.modelling.struc;

/**
 * Flag bits of the ring and bond descriptors of {@link myMolecule}. The bond descriptor holds
 * the bond type in its low bits (1 single, 2 double, 4 triple, 8 aromatic, 16 other), so the
 * ring bits of a bond lie above them.
 */
public interface myMoleculeConstants {
    /** Ring flag: the ring is aromatic. */
    int R_AROMATIC = 1;
    /** Bond flag: the bond is in a ring. */
    int B_R_INRING = 32;
    /** Bond flag: the bond is in a small ring (at most 6 atoms). */
    int B_R_INSMALLRING = 64;
    /** Bond flag: the bond is in a medium ring (7 to 9 atoms). */
    int B_R_INMEDIUMRING = 128;
}
