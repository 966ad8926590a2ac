package beldetia.marvin.util;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns the multicenter bonds of a molecule (a ligand bonded to the pseudo atom that stands for
 * a group of atoms, e.g. the ring of a sandwich complex) into bonds from the ligand to each atom
 * of the group, and back. Calculations that know nothing of multicenters then see the real
 * neighbours.
 */
public class MulticenterTransform {

    private static final int MULTICENTER = 137;

    /**
     * The multicenter bonds taken out by the last transformation.
     */
    private final List<MolBond> removed = new ArrayList<MolBond>();
    /**
     * The bonds put in by the last transformation; restore removes them.
     */
    private final List<MolBond> added = new ArrayList<MolBond>();

    /**
     * Tells whether a multicenter atom has a coordinate bond.
     * @param atom the multicenter atom
     * @return true if one of its bonds is coordinate
     */
    public static boolean hasCoordinateBond(MolAtom atom) {
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).isCoordinate()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tells whether the central atom of a multicenter group has a coordinate bond.
     * @param sg the group
     * @return true if it has
     */
    public static boolean containsCoordinateBond(MulticenterSgroup sg) {
        MolAtom c = sg.getCentralAtom();
        return c != null && hasCoordinateBond(c);
    }

    /**
     * Tells whether a molecule has a multicenter group whose central atom is bonded.
     * @param mol the molecule
     * @return true if there is something to transform
     */
    public static boolean hasTransformableMulticenters(Molecule mol) {
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (sg instanceof MulticenterSgroup) {
                MolAtom c = ((MulticenterSgroup) sg).getCentralAtom();
                // Only a center with bonds has anything to transform.
                if (c != null && c.getBondCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Transforms the multicenter bonds for good.
     * @param mol the molecule
     */
    public static void transformWithoutRestore(Molecule mol) {
        // The instance is dropped at once, so the change cannot be restored.
        new MulticenterTransform().transformMulticenters(mol);
    }

    /**
     * Transforms the multicenter bonds, remembering them for {@link #restoreMulticenters}.
     * @param mol the molecule
     */
    public void transformMulticenters(Molecule mol) {
        // Only the latest transformation is recorded; a second call before restore loses the first
        // record.
        removed.clear();
        added.clear();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            Sgroup sg = mol.getSgroup(i);
            if (!(sg instanceof MulticenterSgroup)) {
                continue;
            }
            MolAtom c = ((MulticenterSgroup) sg).getCentralAtom();
            if (c == null) {
                continue;
            }
            // Going from the last bond means removing bond j leaves the indexes below j in place.
            for (int j = c.getBondCount() - 1; j >= 0; j--) {
                MolBond b = c.getBond(j);
                MolAtom ligand = b.getOtherAtom(c);
                MolAtom[] members = sg.getAtomArray();
                for (MolAtom m : members) {
                    // Existing ligand-member bonds are not duplicated, and members with the
                    // multicenter atomic number are skipped. New bonds copy the flags of the
                    // multicenter bond. Example: a ligand on the center of a five-atom ring gets
                    // five bonds, and one bond is removed.
                    if (m != c && m.getAtno() != MULTICENTER && ligand.getBondTo(m) == null) {
                        MolBond nb = new MolBond(ligand, m, b.getFlags());
                        mol.add(nb);
                        added.add(nb);
                    }
                }
                mol.removeBond(b);
                removed.add(b);
            }
        }
    }

    /**
     * Puts back the multicenter bonds that the last transformation replaced.
     * @param mol the molecule
     */
    public void restoreMulticenters(Molecule mol) {
        // The added bonds go first, then the originals return. The lists are emptied afterwards,
        // so a second restore does nothing.
        for (MolBond b : added) {
            mol.removeBond(b);
        }
        for (MolBond b : removed) {
            mol.add(b);
        }
        added.clear();
        removed.clear();
    }
}
