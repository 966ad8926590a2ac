package beldetia.marvin.modelling.mm;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.Molecule;

import java.util.BitSet;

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

    /** @return the reference length of the bond of the two atoms */
    double getEqulibriumBondLength(int atomSeqA, int atomSeqB);

    /** @return the gradient of the energy by finite differences */
    double[] getNumericDerivates();

    /**
     * Leaves out the kinds of terms whose bits are set (0 bonds, 1 angles, 2 dihedrals,
     * 3 inversions, 4 van der Waals and other long-range terms).
     */
    void disableEnergyComponent(BitSet whatToCalc);

    /** Sets what the optimizer asks whether to stop. */
    void setCanceller(SimpleCanceller canceller);

    /** Clears the mark set when the energy or gradient was not a finite number. */
    void clearForceFieldCorrupted();

    /** @return whether the energy or gradient was not a finite number since the last clear */
    boolean isForceFieldCorrupted();

    /** @return the factor of the function value and gradient that the optimizer sees */
    double getScaleForOptimizer();

    /**
     * The counterpart of getScaleForOptimizer. It sets the factor by which the function value and
     * gradient handed to the optimizer are multiplied. getForceFieldGradient stays unscaled
     * whatever the factor is, so code comparing it against the optimizer's gradient has to apply
     * the factor itself.
     */
    void setScaleForOptimizer(double scale);

    /**
     * Sets the bond angle above which dihedral terms are damped towards a linear angle; a force
     * field without such damping ignores it.
     */
    default void setAngleScaleAtDihedralsLimit(double limit) {
    }

    /**
     * Sets the bond angle above which inversion terms are damped; a force field without such
     * damping ignores it.
     */
    default void setAngleScaleAtInversionLimit(double limit) {
    }
}
