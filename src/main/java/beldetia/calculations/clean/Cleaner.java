package beldetia.calculations.clean;

import beldetia.struc.MoleculeGraph;

/**
 * Calculates new coordinates for the atoms of a molecule (cleaning), through the layout of the
 * molecule core.
 */
public class Cleaner {

    /**
     * Only static methods; the class has no instances.
     */
    private Cleaner() {
    }

    /**
     * Cleans a molecule.
     * @param mol the molecule
     * @param dim the dimension of the new coordinates, 2 or 3
     * @param opts the clean options, or null
     * @return true if the clean succeeded
     */
    public static boolean clean(MoleculeGraph mol, int dim, String opts) {
        // The result is the molecule's own clean result; this class adds no checks.
        return mol.clean(dim, opts);
    }

    /**
     * Cleans a molecule, keeping some atoms where they are.
     * @param mol the molecule
     * @param dim the dimension of the new coordinates, 2 or 3
     * @param fixed the indexes of the atoms that keep their coordinates
     * @param opts the clean options, or null
     * @return true if the clean succeeded
     */
    public static boolean partialClean(MoleculeGraph mol, int dim, int[] fixed, String opts) {
        return mol.partialClean(dim, fixed, opts);
    }
}
