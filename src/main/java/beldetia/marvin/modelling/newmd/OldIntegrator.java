package beldetia.marvin.modelling.newmd;

import java.util.Iterator;

/**
 * An integrator of the equations of motion.
 */
public interface OldIntegrator {

    /** Sets the time step in femtoseconds. */
    void setStepTime(double dt) throws MDException;

    /** Sets the velocities the run starts with. */
    void setInitialVelocities() throws MDException;

    /** @return an iterator whose next() advances the system by one time step */
    Iterator Update();

    /** @return the potential energy at the last step, kcal/mol */
    double getPotentialEnergy();
}
