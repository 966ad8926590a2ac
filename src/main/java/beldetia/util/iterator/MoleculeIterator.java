package beldetia.util.iterator;

import beldetia.struc.Molecule;

/**
 * Gives molecules one after the other, e.g. the records of a file being imported.
 */
public interface MoleculeIterator {
    /**
     * Tells whether there is another molecule.
     * @return true if {@link #next()} gives a molecule
     */
    boolean hasNext();

    /**
     * Gives the next molecule.
     * @return the molecule, or null at the end
     */
    Molecule next();

    /**
     * Estimates how far the iteration has got.
     * @return the done part, 0..1
     */
    double estimateProgress();

    /**
     * Gets the error that ended the iteration early, if any.
     * @return the error, or null
     */
    Throwable getThrowable();
}
