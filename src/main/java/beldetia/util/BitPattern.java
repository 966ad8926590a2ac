package beldetia.util;

import java.util.BitSet;

/**
 * A fixed number of bits that can count up as a binary number, bit 0 being
 * the lowest: stepping with {@link #next()} from all zero goes through every
 * combination of the bits.
 */
public class BitPattern implements Cloneable {
    private final int length;
    private BitSet bits;

    /**
     * Creates a pattern of all zero bits.
     * @param length the number of bits
     */
    public BitPattern(int length) {
        this.length = length;
        // The BitSet size is only a hint; length is what bounds next.
        this.bits = new BitSet(length);
    }

    /**
     * Sets a bit to one.
     * @param i the bit index
     */
    public void set(int i) {
        bits.set(i);
    }

    /**
     * @param i the bit index
     * @return true if the bit is one
     */
    public boolean get(int i) {
        return bits.get(i);
    }

    /**
     * Adds one to the pattern as a binary number; the all-one pattern wraps to all zero.
     */
    public void next() {
        int i = 0;
        // Binary increment: clear the run of low one bits, then set the first zero bit. Example:
        // 011 becomes 100.
        while (i < length && bits.get(i)) {
            bits.clear(i);
            ++i;
        }
        // If all bits were one, all are now cleared and nothing is set, so the pattern wraps to
        // zero.
        if (i < length) {
            bits.set(i);
        }
    }

    /**
     * Sets each bit to the exclusive or of itself and the bit of another pattern.
     * @param p the other pattern
     */
    public void xor(BitPattern p) {
        bits.xor(p.bits);
    }

    public Object clone() {
        try {
            BitPattern p = (BitPattern) super.clone();
            // The BitSet is copied so the clone and the original never change each other's bits.
            p.bits = (BitSet) bits.clone();
            return p;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
