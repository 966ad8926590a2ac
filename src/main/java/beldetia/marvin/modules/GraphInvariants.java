package beldetia.marvin.modules;

import beldetia.struc.MoleculeGraph;

/**
 * Topological properties of the atoms of a molecule graph.
 */
public final class GraphInvariants {
    /**
     * Only static methods are used; no instances.
     */
    private GraphInvariants() {
    }

    /**
     * Finds the size of the smallest ring of each atom.
     * @param mol the molecule
     * @return for each atom the atom count of its smallest ring, 0 for an atom in no ring
     */
    public static int[] generateSmallestRingToIdx(MoleculeGraph mol) {
        // Indexed like the graph's atoms, so the result is empty for a graph without atoms.
        int[] ret = new int[mol.getAtomCount()];
        for (int a = 0; a < ret.length; ++a) {
            ret[a] = mol.getSmallestRingSizeOfAtom(a);
        }
        return ret;
    }
}
