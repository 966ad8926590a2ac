package beldetia.common.util;

import beldetia.util.RingMembership;

/**
 * A truth value that may also be unknown, for answers such as "can this query atom be a
 * hydrogen?" that are yes, no or not decidable. Ring membership answers are such values too.
 */
public enum TernaryBoolean implements RingMembership {
    /** Definitely true. */
    TRUE,
    /** Definitely false. */
    FALSE,
    /** Not known. */
    UNKNOWN;

    /**
     * Converts a boolean.
     * @param b the value
     * @return TRUE or FALSE
     */
    public static TernaryBoolean valueOf(boolean b) {
        return b ? TRUE : FALSE;
    }

    /**
     * Negates a value; the negation of UNKNOWN is UNKNOWN.
     * @param a the value
     * @return the negated value
     */
    public static TernaryBoolean not(TernaryBoolean a) {
        // A null argument also gives UNKNOWN.
        return a == TRUE ? FALSE : a == FALSE ? TRUE : UNKNOWN;
    }

    /**
     * Three-valued (Kleene) disjunction: TRUE if either is TRUE, FALSE if both are FALSE,
     * otherwise UNKNOWN.
     * @param a the first value
     * @param b the second value
     * @return a or b
     */
    public static TernaryBoolean or(TernaryBoolean a, TernaryBoolean b) {
        // TRUE wins even when the other value is UNKNOWN or null.
        if (a == TRUE || b == TRUE) {
            return TRUE;
        }
        // With no TRUE, any value other than FALSE gives UNKNOWN, e.g. or(FALSE, UNKNOWN) is
        // UNKNOWN.
        return a == FALSE && b == FALSE ? FALSE : UNKNOWN;
    }
}
