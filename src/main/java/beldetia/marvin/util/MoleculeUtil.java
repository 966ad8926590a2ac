package beldetia.marvin.util;

import beldetia.core.util.GeomUtil;
import beldetia.struc.DPoint3;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Utility methods for molecules.
 *
 */
public class MoleculeUtil {

    /**
     * Moves the specified bond to the end or to the beginning of the
     * molecule's bond order, keeping the order of the other bonds.
     *
     * @param sb       Bond to move.
     * @param mol      Molecule containing the bond.
     * @param ifrist   If true, the bond is moved to the end, otherwise to
     *                 the beginning.
     */
    public static void arrangeCrossingBonds(MolBond            sb,
                                            final Molecule     mol,
                                            final boolean      ifrist) {
        // The index in the graph union is used as the index into getBondArray, so the two orders
        // must agree.
        final int bondIndex = mol.getGraphUnion().indexOf(sb);
        MolBond[] bonds = mol.getBondArray();
        final MolBond bond = bonds[bondIndex];

        if (ifrist) {
            // Shifts the later bonds one place left. Example: moving B in A B C D gives A C D B.
            System.arraycopy(bonds, bondIndex +1,
                             bonds, bondIndex, bonds.length - bondIndex -1);
            bonds[bonds.length -1] = bond;
        } else {
            // Shifts the earlier bonds one place right. Example: moving C in A B C D gives C A B
            // D.
            System.arraycopy(bonds, 0, bonds, 1, bondIndex);
            bonds[0] = bond;
        }

        // Applies the rearranged order to the molecule.
        mol.sortBondsAccordingTo(bonds);
    }
    
    
    /**
     * Returns the bonds crossing the line given by the two points.
     */
    public static MolBond[] getCrossingBonds(MolBond[] bonds,
                                                   DPoint3 projPoint,
                                                   DPoint3 dirPoint) {
        return GeomUtil.getCrossingBonds(bonds, projPoint, dirPoint, true);
    }
}
