package beldetia.marvin.sketch;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The join of the floating fragment with the molecule: the atoms of the fragment that fall on
 * atoms of the molecule and are merged into them when the fragment is put in, and the bonds
 * that the merge would spoil (the bonds of the fragment that would lie on a bond of the
 * molecule).
 */
public class MolJoin {
    private final MolAtom[] fragmentAtoms;
    private final MolAtom[] moleculeAtoms;
    private final MolBond[] corrupt;

    /**
     * Creates a join.
     * @param fragmentAtoms atoms of the fragment
     * @param moleculeAtoms the atoms of the molecule they merge into, in the same order
     * @param corrupt the bonds the merge would spoil
     */
    public MolJoin(MolAtom[] fragmentAtoms, MolAtom[] moleculeAtoms, MolBond[] corrupt) {
        this.fragmentAtoms = fragmentAtoms;
        this.moleculeAtoms = moleculeAtoms;
        this.corrupt = corrupt;
    }

    /**
     * Gets the bonds that the merge would spoil.
     * @return the bonds, empty if none
     */
    public MolBond[] getCorrupt() {
        return corrupt;
    }
}
