package beldetia.util;

/**
 * Conversions of fingerprint data between bytes, ints and bit counts.
 */
public class BinaryDataUtil {

    /**
     * Gets the number of bits of a number of ints.
     * @param intCount the ints
     * @return the bits
     */
    public static int translateIntCountToBitCount(int intCount) {
        // Example: 16 ints give 512 bits. Counts above 67108863 overflow int.
        return intCount * Integer.SIZE;
    }

    /**
     * Reads the int at an index of a fingerprint given as bytes, the first byte the most
     * significant one.
     * @param bytes the fingerprint
     * @param index the int index
     * @return the int
     */
    public static int getFingerprintInInt(byte[] bytes, int index) {
        // Uses bytes 4*index to 4*index+3, so bytes must hold at least 4*index+4 of them.
        int i = 4 * index;
        // Masking with 0xff keeps negative bytes from sign-extending. Example: bytes 01 02 03 04
        // give 0x01020304.
        return (bytes[i] & 0xff) << 24 | (bytes[i + 1] & 0xff) << 16 | (bytes[i + 2] & 0xff) << 8
                | (bytes[i + 3] & 0xff);
    }
}
