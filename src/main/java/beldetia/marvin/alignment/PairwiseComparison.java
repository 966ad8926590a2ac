package beldetia.marvin.alignment;

import beldetia.struc.Molecule;

/**
 * Compares a query molecule with target molecules in 3D (by alignment or by 3D similarity) and
 * gives the target aligned.
 */
public interface PairwiseComparison {

    /** Forgets the molecules. */
    void removeAllMolecules();

    /** Sets the query, prepared for the comparison. */
    void setQuery(AlignmentMolecule query) throws AlignmentException;

    /** @return the score of the target, prepared for the comparison, compared with the query */
    double similarity(AlignmentMolecule target) throws AlignmentException;

    /** Sets the number of results (orientations, pairings) kept. */
    void setCount(int count);

    /** @return the target aligned */
    Molecule getAlignedTarget();

    /** Sets whether the query is kept rigid. */
    void setQueryRigidForced(boolean rigid);

    /** Sets whether the target is kept rigid. */
    void setTargetRigidForced(boolean rigid);

    /** Sets the progress bar of the preparation. */
    void setProgressBar(AlignmentMoleculeFactory.ProgressBarInterface progressBar);
}
