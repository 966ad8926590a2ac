/*
 * Advances a molecule's coordinates and velocities in time by velocity Verlet steps, taking the
 * gradient and energy from a ForceField at each step. The constructor sets up the acceleration and
 * gradient arrays and an internal coordinate projection. setStepTime fixes dt and how strongly the
 * projected gradient component is kept. setInitialVelocities projects and rescales the starting
 * velocities. Each next() of the iterator from Update performs one step in place on the fields
 * inherited from MDTools (coords, velocities, icp, matrixB, thermostat) and reuses the
 * accelerations left by the previous step.
 */
package beldetia.marvin.modelling.newmd;

import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.Molecule;

import java.util.Iterator;

/**
 * Propagates particle positions and velocities in time with the
 * velocity Verlet algorithm.
 * An advanced velocity-verlet integrator with continous internal coordinate
 * projection.
 */
public class ProjectedVelocityVerlet extends MDTools implements OldIntegrator {
    /**
     * Current accelarations of the atoms
     */
    double[] a;

    /**
     * gradient
     */
    double[] grad;

    /**
     * Potential energy of the system
     */
    double potenergy = 0;

    /**
     * Scaling of the gradient component parallel to the internal coordinate projection
     */
    double accelScale = 1.0;

    /**
     * Gives the energy and gradient for the current coordinates; the constructor guarantees it is
     * non-null.
     */
    ForceField ff = null;

    /**
     * Initializes the integrator with the provided particle masses, initial
     * positions and velocities.
     *
     * @param molecule Molecule to take structure information from: number of
     * atoms, masses, initial coordinates and velocities.
     * @throws MDException Thrown if argument is not valid.
     */
    public ProjectedVelocityVerlet(MDSettings settings, Molecule molecule, ForceField ff) throws MDException {
        super(settings, molecule);
        // Checked before any allocation, so a missing force field fails before the integrator
        // holds any state.
        if (ff == null)
            throw new MDException("Force field must be initialized before intergrator called.");

        // Both arrays hold three interleaved values (x, y, z) per atom, matching the layout of
        // coords and velocities.
        a = new double[atomcount * 3];
        grad = new double[atomcount*3];

        this.ff = ff; 
        // With zero accelerations, the first next() moves atoms by v·dt only and its first
        // half-kick leaves velocities unchanged.
        for (int i = 0; i < atomcount*3; i++) {
            grad[i] = 0;
            a[i] = 0;
        }

        // The projection is used in next() to split the gradient into its part parallel to the
        // projection.
        icp = new InternalCoordinateProjection(molecule);
    }

    public void setStepTime(double dt) throws MDException{
        if (dt <= 0) {
            throw new MDException("Time step should be positive.");
        }
        this.dt = dt;
        // For example, dt = 1 gives accelScale 0.4, while any dt of 2.5 or more gives 1, which
        // turns off the gradient rescaling in next().
        accelScale = Math.min(1, this.dt / 2.5);
        System.err.println("Set projection scaling to " + accelScale);
    }

    /**
     * Returns the potential energy of the system
     *
     * @return Potential energy of the system
     */
    public double getPotentialEnergy() {
        // Holds the value from the last completed step; it stays 0 until next() has run once.
        return potenergy;
    }

    /**
     * Returns an iterator whose next() propagates the positions and velocities
     * of the particles of the system in time by one time step.
     *
     * @return iterator performing the MD steps
     */
    public Iterator Update() {
        // Each call creates a new iterator, but all of them act on this integrator's shared
        // arrays, so steps from any iterator advance the same state.
        return new UpdateData();
    }

    /**
     * Updates on the velocities, making them satisfy the degrees of freedom
     * before the first step.
     *
     * @throws MDException
     */
    public void setInitialVelocities() throws MDException {
        super.setInitialVelocities();
        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println("Input:");
            Debug.debugstream.println("Step time: " + dt + " fs");
            Debug.debugstream.println();
            Debug.debugstream.println("Coordinates (x y z) Angstrom");
            for (int i = 0; i < atomcount; i++) {
                double mass = mdmol.getAtom(i).getMass();
                Debug.debugstream.println(i + ".\t" + mass + "\t" + coords[i * 3]
                        + "\t" + coords[i * 3 + 1]
                        + "\t" + coords[i * 3 + 2]);
            }
            Debug.debugstream.println();

            Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
            for (int i = 0; i < atomcount; i++) {
                Debug.debugstream.println(i + ".\t" + velocities[i * 3]
                        + "\t" + velocities[i * 3 + 1]
                        + "\t" + velocities[i * 3 + 2]);
            }
            Debug.debugstream.println();
        }
        // The start velocities are projected and then rescaled by the thermostat over the
        // remaining degrees of freedom; with zero degrees of freedom no scaling is possible, so
        // setup fails.
        double[] projectedVelocities = getProjectedVelocities(velocities);
        if (getDegreesOfFreedom() > 0) {
            thermostat.scaleTemperature(projectedVelocities, getDegreesOfFreedom());
        } else {
            throw new MDException("Degrees of freedom is 0");
        }
        if ((Debug.debuglevel & 1) > 0) {
            Debug.debugstream.println();
            Debug.debugstream.println("Projected velocities (x y z) Angstrom/femtosecond");
            for (int i = 0; i < atomcount; i++) {
                Debug.debugstream.println(i + ".\t" + velocities[i * 3]
                        + "\t" + velocities[i * 3 + 1]
                        + "\t" + velocities[i * 3 + 2]);
            }
            Debug.debugstream.println();
        }
    }

    /**
     * When U.isDoubleOK rejects the array, the array is printed and an exception is thrown, so a
     * call that returns always returns false.
     */
    private boolean NaNCheck(double[] check) {
        boolean retval = !U.isDoubleOK(check);
        if (retval) {
            ErrPrint.errPrint("Nan found:", check);
            throw new UnsupportedOperationException("NaN");
        }
        return retval;
    }

    class UpdateData implements Iterator {
        /**
         * Returns boolean (true) indicating there's more data.
         */
        public boolean hasNext() {
            // Never ends on its own; the caller decides how many steps to take.
            return true;
        }

        /**
         * Based on the laws of motion, the new coordinate values are calculated
         * for each atom according to applied force magnitudes and directions.
         *
         * @return always null; the results are stored in the integrator's state
         */
        public Object next() {
            if (getStepMonitor() != null) getStepMonitor().start();

            if ((Debug.debuglevel & 1) > 0) {
                Debug.debugstream.println("NEXT MD step...");
                Debug.debugstream.println("Next atomcount:" + atomcount);
                Debug.debugstream.println("Next length:" + coords.length);
                Debug.debugstream.println("Step time: " + dt + " fs");
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    double mass = mdmol.getAtom(i).getMass();
                    Debug.debugstream.println(i + ".\t" + mass + "\t" + coords[i * 3]
                            + "\t" + coords[i * 3 + 1]
                            + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();

                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3]
                            + "\t" + velocities[i * 3 + 1]
                            + "\t" + velocities[i * 3 + 2]);
                }
                Debug.debugstream.println();
            }

            // Update positions and velocities
            for (int i = 0; i < 3 * atomcount; i++) {
                // First half of the step: x += v·dt + a·dt²/2, then a half-kick v += a·dt/2, both
                // using the previous step's accelerations. For example, v = 0.01, a = 0.001 and dt
                // = 1 move x by 0.0105 and leave v at 0.0105.
                coords[i] = coords[i] + velocities[i] * dt + a[i] * dt * dt / 2f;
                velocities[i] = velocities[i] + a[i] * dt / 2f;
            }

            NaNCheck(a);
            NaNCheck(velocities);
            NaNCheck(coords);
            NaNCheck(grad);

            // Only the force field evaluation is timed by mdStopper.
            mdStopper.start();
            // The new coordinates must be set before the gradient and energy are read, or both
            // would describe the old positions.
            ff.setCrd(coords);
            grad = ff.getForceFieldGradient();
            potenergy = ff.getEnergy();
            if (Double.isNaN(potenergy)) {
                System.err.println("Potenergy is NaN.");
            }
            mdStopper.stop();

            // The parallel part p of the gradient is recombined with the remainder (grad − p) at
            // weight accelScale and written back into grad. For example, with accelScale 0.4 only
            // 40% of the parallel component drives the atoms.
            if (accelScale != 1.0) {
                double[] parallellComponent = icp.projectVelocities(matrixB, grad);
                JLinAlg.VectScaleAndAdd(JLinAlg.vectSubtract(grad, parallellComponent), accelScale, parallellComponent, grad);
            }
            

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature before projection: " + thermostat.getTemperature(velocities));
            }
            NaNCheck(velocities);
            // The result may be a separate array, and the check below copies it back into
            // velocities when no thermostat is used.
            double[] vel = getProjectedVelocities(velocities);
            NaNCheck(velocities);

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after projection: " +
                        thermostat.getTemperature(vel));
            }

            NaNCheck(vel);
            NaNCheck(velocities);

            // A thermostat setting above THERMOSTAT_NONE rescales the projected velocities over
            // the current degrees of freedom.
            if (settings.getThermostat() > MDSettings.THERMOSTAT_NONE) {
                thermostat.scaleTemperature(vel, getDegreesOfFreedom());
                NaNCheck(vel);
                NaNCheck(velocities);
            } else if (vel != velocities) {
                JLinAlg.VectCopy(vel, velocities);
                System.err.println("call nancheck.");
                NaNCheck(velocities);
            }
            NaNCheck(velocities);
            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("Temperature after termostate: " + thermostat.getTemperature(velocities));
            }
            NaNCheck(velocities);
            // Adds each atom's velocity times its speed times the coefficient to its gradient.
            // Because acceleration is the negated gradient, this becomes a drag that opposes
            // motion and grows with speed squared.
            if (settings.isResistance()) {
                for (int i = 0; i < atomcount; i++){
                    double sumc = Math.sqrt(JLinAlg.VDot(3, velocities, i * 3, velocities, i * 3));
                    sumc *= settings.getResistanceCoefficient();
                    JLinAlg.VectScaleAndAdd(3, grad, i * 3, sumc, velocities, i * 3, grad, i * 3);
                }
            }

            NaNCheck(velocities);
            
            // Calculate accelarations
            for (int i = 0; i < atomcount; i++) {
                // The mass divides the gradient, so every atom needs a non-zero mass or the NaN
                // checks will stop the step.
                double mass = mdmol.getAtom(i).getMass();
                for (int n = 0; n < 3; n++) {
                    // Invert gradient, convert units & correct for mass
                    a[i * 3 + n] = -0.00041868 * grad[i * 3 + n] / mass;
                    // second half-step velocity update
                    velocities[i * 3 + n] = velocities[i * 3 + n] + a[i * 3 + n] * dt / 2f;
                }
            }
            NaNCheck(velocities);

            if ((Debug.debuglevel & 2) > 0) {
                Debug.debugstream.println("After MD step...");
                Debug.debugstream.println("Accelerations (x y z) Angstrom/femtosecond^2");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + a[i * 3]
                            + "\t" + a[i * 3 + 1]
                            + "\t" + a[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Coordinates (x y z) Angstrom");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + coords[i * 3]
                            + "\t" + coords[i * 3 + 1]
                            + "\t" + coords[i * 3 + 2]);
                }
                Debug.debugstream.println();
                Debug.debugstream.println("Velocities (x y z) Angstrom/femtosecond");
                for (int i = 0; i < atomcount; i++) {
                    Debug.debugstream.println(i + ".\t" + velocities[i * 3]
                            + "\t" + velocities[i * 3 + 1]
                            + "\t" + velocities[i * 3 + 2]);
                }
            }
            
            NaNCheck(velocities);
            // Printed to standard error after every step.
            System.err.println("Done.");

            if (getStepMonitor() != null) getStepMonitor().stop();

            // The step's results live in coords, velocities, a and potenergy, not in the return
            // value.
            return null;
        }

        /**
         * Removal of elements is not supported.
         */
        public void remove() {
            // Steps cannot be removed, so this always throws.
            throw new UnsupportedOperationException();
        }
    }
}
