package beldetia.util;

import beldetia.common.util.TernaryBoolean;

/**
 * Ring membership of an atom or bond across the R-group definitions of a molecule: always in a
 * ring, never in a ring, or in a ring through some definitions only. It is a three-valued answer,
 * so its values are those of {@link TernaryBoolean}: a result can be compared with either name.
 */
public interface RingMembership {
    /** In a ring in every case; same as {@link TernaryBoolean#TRUE}. */
    RingMembership IN_RING = TernaryBoolean.TRUE;
    /** Never in a ring; same as {@link TernaryBoolean#FALSE}. */
    RingMembership NOT_RING = TernaryBoolean.FALSE;
    /** In a ring through some parents only; same as {@link TernaryBoolean#UNKNOWN}. */
    RingMembership AMBIGUOUS = TernaryBoolean.UNKNOWN;
}
