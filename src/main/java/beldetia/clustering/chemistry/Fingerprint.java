package beldetia.clustering.chemistry;

/**
 * Bit counting of fingerprints.
 */
public class Fingerprint {

    /** The number of set bits of each 16-bit value. */
    public static final int[] BITCOUNT_16_BIT = new int[1 << 16];

    static {
        for (int i = 1; i < BITCOUNT_16_BIT.length; i++) {
            // The set bits of i are those of i >> 1 plus its lowest bit. For example, 13 (1101)
            // gives count(6) + 1 = 3, and index 0 stays 0.
            BITCOUNT_16_BIT[i] = BITCOUNT_16_BIT[i >> 1] + (i & 1);
        }
    }
}
