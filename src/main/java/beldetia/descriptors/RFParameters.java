package beldetia.descriptors;

/**
 * Parameters of a reaction fingerprint: its length in bits, the largest number of bonds of a
 * path and the number of bits a path sets.
 */
public class RFParameters {

    /**
     * Same defaults as DescriptorGenerator. The setters check nothing;
     * ReactionFingerprint.generate rejects a length that is not a positive multiple of 8.
     */
    private int length = 512;
    private int bondCount = 5;
    private int bitCount = 2;

    /** @param length the length in bits */
    public void setLength(int length) {
        this.length = length;
    }

    /** @return the length in bits */
    public int getLength() {
        return length;
    }

    /** @param bondCount the largest number of bonds of a path */
    public void setBondCount(int bondCount) {
        this.bondCount = bondCount;
    }

    /** @return the largest number of bonds of a path */
    public int getBondCount() {
        return bondCount;
    }

    /** @param bitCount the number of bits a path sets */
    public void setBitCount(int bitCount) {
        this.bitCount = bitCount;
    }

    /** @return the number of bits a path sets */
    public int getBitCount() {
        return bitCount;
    }
}
