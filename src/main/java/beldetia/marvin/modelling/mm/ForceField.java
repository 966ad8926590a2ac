package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;

/**
 * A molecular force field: the energy of a molecule's coordinates and its gradient, which an
 * optimizer minimizes through the variables (x, y, z of each atom).
 */
public interface ForceField extends GradientOptimization.FunctionToMinimize {

    /** @return the energy at the current coordinates */
    double getEnergy();

    /** @return the gradient of the energy, unscaled, x, y, z per atom */
    double[] getForceFieldGradient();
}
