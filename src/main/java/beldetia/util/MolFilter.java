package beldetia.util;

import beldetia.struc.Molecule;

/**
 * Decides which molecules to keep, e.g. in a {@code FilteredMoleculeIterator}.
 */
public interface MolFilter {
    /**
     * Tells whether a molecule passes the filter.
     * @param mol the molecule to check
     * @return true if mol is accepted
     */
    boolean accept(Molecule mol);
}
