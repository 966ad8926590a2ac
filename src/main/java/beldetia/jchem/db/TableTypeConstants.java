package beldetia.jchem.db;

/**
 * Defaults of the structure table types; the arrays are indexed by the table type (0 for
 * molecules).
 */
public interface TableTypeConstants {

    /** The default fingerprint length in ints. */
    int[] FP_DEFAULT_LENGTH_IN_INTS = {16};

    /** The default largest number of bonds in a fingerprint pattern. */
    int[] FP_DEFAULT_PATTERN_LENGTH = {5};

    /** The default number of bits set for a pattern. */
    int[] FP_DEFAULT_BITS_PER_PATTERN = {2};
}
