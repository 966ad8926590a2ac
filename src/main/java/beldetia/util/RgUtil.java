package beldetia.util;

import beldetia.struc.RgMolecule;

/**
 * R-logic of R-groups. An R-logic value holds the R number in bits 0-14, the R number of the
 * group it depends on ("if this then that") in bits 16-30 when bit 15 is set, and the rest-H
 * flag in bit 31.
 */
public class RgUtil {

    private static final int IFTHEN_FLAG = 0x8000;
    /**
     * This flag is the sign bit, so it is tested with != 0. A set flag makes the value negative.
     */
    private static final int RESTH_FLAG = 0x80000000;

    private RgUtil() {
    }

    /**
     * @param rgmol the R-group molecule
     * @param rgroupIndex the R-group index
     * @return true if the unused R atoms of the group are hydrogens (rest H)
     */
    public static boolean isRestH(RgMolecule rgmol, int rgroupIndex) {
        return (rgmol.getRlogic(rgroupIndex) & RESTH_FLAG) != 0;
    }

    /**
     * @param rgmol the R-group molecule
     * @param rgroupIndex the R-group index
     * @return the R number that the group's occurrence depends on, or 0 if none
     */
    public static int getDependency(RgMolecule rgmol, int rgroupIndex) {
        int rlogic = rgmol.getRlogic(rgroupIndex);
        // The shift sign-extends, and the mask removes the rest-H bit that lands in bit 15.
        // Example: 0x80038001 has bit 15 set and gives (0xFFFF8003 & 0x7FFF) = 3, a dependency on
        // R3.
        return (rlogic & IFTHEN_FLAG) == 0 ? 0 : (rlogic >> 16) & 0x7FFF;
    }

    /**
     * @param rgmol the R-group molecule
     * @return true if any R-group has an occurrence other than "&gt;0", rest H or a dependency
     */
    public static boolean hasRlogic(RgMolecule rgmol) {
        for (int i = 0, n = rgmol.getRgroupCount(); i < n; i++) {
            String range = rgmol.getRlogicRange(i);
            // A null range counts as the default ">0".
            if ((range != null && !range.equals(">0")) || isRestH(rgmol, i)
                    || getDependency(rgmol, i) > 0) {
                return true;
            }
        }
        return false;
    }
}
