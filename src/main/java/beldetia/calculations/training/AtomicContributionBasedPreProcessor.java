package beldetia.calculations.training;

import beldetia.struc.Molecule;

/**
 * 
 * This class is a basic preprocessor class. The main task is realizing the
 * precondition for the base atomic contribution based training and prediction.
 *
 */
public class AtomicContributionBasedPreProcessor implements Preprocessor<Molecule> {

    /**
     * Returns a preprocessed copy of the molecule:
     * <ul>
     * <li>molecule copy together with its document</li>
     * <li>implicitizing the hydrogens</li>
     * <li>aromatizing the molecule</li>
     * </ul>
     */
    @Override
    public Molecule preprocess(Molecule item) {
        // Works on a copy, so the caller's molecule keeps its hydrogens and aromaticity.
        Molecule result = item.cloneMoleculeWithDocument();
        // Hydrogens are made implicit before aromatization.
        result.implicitizeHydrogens(511);
        result.aromatize(1);
        return result;
    }    
}//CLASS
