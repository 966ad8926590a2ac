package beldetia.calculations.training;

import beldetia.struc.Molecule;

/**
 * Corrects the predictions of an atomic contribution based model: the whole-molecule value and
 * the increment of each atom.
 */
public abstract class AtomicContributionBasedPostProcessor implements Postprocessor<Molecule> {

    /**
     * Returns the corrected increment of an atom.
     * @param mol the (preprocessed) molecule
     * @param atomIndex the index of the atom
     * @param atomIncrement the increment predicted by the algorithm
     */
    public abstract double postprocess(Molecule mol, int atomIndex, double atomIncrement);
}
