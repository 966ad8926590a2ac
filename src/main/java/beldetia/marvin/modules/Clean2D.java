package beldetia.marvin.modules;

import beldetia.core.util.GeomUtil;
import beldetia.struc.MolBond;

/**
 * Bond geometry tests of the two-dimensional clean that the stereo recognizers use.
 */
public class Clean2D {

    /**
     * @param b1 a bond
     * @param b2 another bond
     * @return true if the bonds share an atom
     */
    public static boolean hasCommonAtom(MolBond b1, MolBond b2) {
        // Atoms are compared by identity, so two distinct atoms at the same place do not count as
        // shared.
        return b1.getAtom1() == b2.getAtom1() || b1.getAtom1() == b2.getAtom2()
                || b1.getAtom2() == b2.getAtom1() || b1.getAtom2() == b2.getAtom2();
    }

    /**
     * Tells whether two bonds cross each other in the xy plane.
     * @param b1 a bond
     * @param b2 another bond
     * @return true if the two bond segments intersect
     */
    public static boolean crossing(MolBond b1, MolBond b2) {
        // b1 alone is tested against the segment between the locations of b2's atoms; the last
        // flag is passed on to GeomUtil as it is.
        return GeomUtil.getCrossingBonds(new MolBond[] {b1}, b2.getAtom1().getLocation(),
                b2.getAtom2().getLocation(), true).length > 0;
    }
}
