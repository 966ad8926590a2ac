package beldetia.struc;

/**
 * Stereo flag values shared by atoms, bonds and the classes that read or write them.
 */
public interface StereoConstants {
    /** No parity. */
    int PARITY_NONE = 0;
    /** Odd (clockwise) parity. */
    int PARITY_ODD = 1;
    /** Even (counterclockwise) parity. */
    int PARITY_EVEN = 2;
    /** Either parity, not specified. */
    int PARITY_EITHER = 3;
    /** Mask of the parity bits. */
    int PARITY_MASK = 3;
    /** Parity and chirality were computed from wedges and coordinates. */
    int PARITY_UNSPEC = 4;
    /** R chirality. */
    int CHIRALITY_R = 8;
    /** S chirality. */
    int CHIRALITY_S = 16;
    /** Mask of the chirality bits. */
    int CHIRALITY_MASK = CHIRALITY_R | CHIRALITY_S;
    /** Cis double bond (the ligands are on the same side), as the readers and writers set it. */
    int CIS = 128;
    /** Trans double bond (the ligands are on opposite sides). */
    int TRANS = 64;
    /** Cis or trans is not specified. */
    int CTUNSPEC = 256;
    /** Mask of the cis/trans bits. */
    int CTUMASK = CIS | TRANS | CTUNSPEC;
}
