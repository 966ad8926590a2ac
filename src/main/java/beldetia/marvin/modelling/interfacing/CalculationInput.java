package beldetia.marvin.modelling.interfacing;

/**
 * The input of a modelling calculation: a structure, or the conformers a former calculation
 * gave, split into its fragments when the calculation works fragment by fragment.
 */
public interface CalculationInput {

    /** @return the number of atoms */
    int getAtomCount();

    /** @return the fragments (connected parts) of the input */
    CalculationInput[] findFrags();

    /** @return the index of the fragment of each atom */
    int[] getAtomToFrag();

    /** @return the indexes of this fragment's atoms in the whole input */
    int[] getFragIndex();

    /** @return whether the input is one connected fragment */
    boolean isSingleFrag();

    /** @return whether the input has coordinates */
    boolean isCoordinatesAvailable();

    /** @return the coordinates of a conformer, x, y, z per atom */
    double[][] getCoordinates(int conformerIndex);

    /** @return the coordinates of every conformer */
    double[][][] getCoordinates();

    /** @return the structure this input stands for */
    CalculationInput getInputDescriptor();
}
