package beldetia.hitdisplay;

import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

/**
 * A molecule with its standardized copy and the atom index maps between the two.
 */
class SimilarityStandardizer {

    private final Molecule origMol;
    private final Molecule standardMol;
    private final int[] mapOldNew;
    private final int[] mapNewOld;

    /**
     * Standardizes a copy of a molecule.
     * @param mol the molecule, left as it is
     * @param standardizer the standardizer
     */
    SimilarityStandardizer(Molecule mol, Standardizer standardizer) {
        origMol = mol;
        // The standardizer works on a clone, so the original keeps its atom indexes. The maps
        // translate between the two.
        standardMol = mol.cloneMolecule();
        // Atom index tracking must be on before standardize for the maps to be filled. The setting
        // stays on in the given standardizer.
        standardizer.setAtomIndexQuery(true);
        standardizer.standardize(standardMol);
        mapOldNew = standardizer.getOldToNew();
        mapNewOld = standardizer.getNewToOld();
    }

    /** @return the molecule as given */
    Molecule getOrigMol() {
        return origMol;
    }

    /** @return the standardized copy */
    Molecule getStandardMol() {
        return standardMol;
    }

    /** @return the standardized index of each original atom, -1 if removed */
    int[] getMapOldNew() {
        return mapOldNew;
    }

    /** @return the original index of each standardized atom, -1 if added */
    int[] getMapNewOld() {
        return mapNewOld;
    }
}
