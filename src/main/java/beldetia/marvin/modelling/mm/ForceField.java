package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.struc.Molecule;

/**
 * A molecular force field: the energy of a molecule's coordinates and its gradient, which an
 * optimizer minimizes through the variables (x, y, z of each atom).
 */
public interface ForceField extends GradientOptimization.FunctionToMinimize {

    /**
     * Sets the force field up for the molecule and its coordinates.
     * @return false if the molecule can't be handled
     */
    boolean init(Molecule mol);

    /** @return whether init succeeded */
    boolean isInit();

    /** Sets the coordinates, x, y, z per atom. */
    void setCrd(double[] crd);

    /** @return a copy of the molecule with the current coordinates */
    Molecule getMoleculeWithLastUsedCoordinates();

    /** @return the energy at the current coordinates */
    double getEnergy();

    /** @return the gradient of the energy, unscaled, x, y, z per atom */
    double[] getForceFieldGradient();
}
