package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.mm.ForceField;

/**
 * The wished (ideal) internal coordinates of a structure that its 3D building aims at: the
 * length of each bond, the force field's reference length.
 */
public class WishGroup {

    private final double[] blen;

    /**
     * @param bat the bonds: bat[0][i] and bat[1][i] are the atoms of bond i
     * @param ctab the connection table
     * @param bonds the bond index of each atom pair, -1 if not bonded
     * @param cssr the rings
     * @param ff the force field, set up for the structure
     * @param vp progress printer or null
     */
    public WishGroup(int[][] bat, int[][] ctab, int[][] bonds, int[][] cssr, ForceField ff,
                     VerbosePrinter vp) {
        // One length per bond, in the order of the columns of bat; bat[1] must be at least as long
        // as bat[0].
        blen = new double[bat[0].length];
        for (int i = 0; i < blen.length; i++) {
            blen[i] = ff.getEqulibriumBondLength(bat[0][i], bat[1][i]);
            // A null printer prints nothing.
            if (vp != null) {
                vp.print("Bond " + bat[0][i] + "-" + bat[1][i] + " length " + blen[i]);
            }
        }
    }

    /** @return the wished length of each bond */
    public double[] getBlen() {
        // This is the array itself, so changes to it reach this group.
        return blen;
    }
}
