package beldetia.marvin.modelling.newmd;

import beldetia.struc.Molecule;

import java.util.Random;

/**
 * Temperature of a molecular dynamics run: kinetic energy and temperature of velocities (in
 * A/fs, masses in amu, energies in kcal/mol), Maxwell-Boltzmann initial velocities, and
 * scaling towards the target temperature: at once for the forced thermostat, with the time
 * constant (Berendsen) for the others.
 */
public class OldThermostat {

    /** kcal/mol per (amu A^2 / fs^2). */
    private static final double ENERGY_UNIT = 1 / 0.00041868;
    /** The gas constant, kcal/mol/K. */
    private static final double R = 0.0019872;

    private final MDSettings settings;
    private final double[] masses;
    private final double[] velocities;
    /**
     * The fixed seed 1 makes the initial velocities repeat from run to run for the same molecule.
     */
    private final Random random = new Random(1);

    /**
     * @param velocities the velocity array of the run, x, y, z per atom; set in place
     */
    public OldThermostat(MDSettings settings, Molecule mol, double[] velocities) {
        this.settings = settings;
        this.velocities = velocities;
        masses = new double[mol.getAtomCount()];
        for (int i = 0; i < masses.length; i++) {
            masses[i] = mol.getAtom(i).getMass();
        }
    }

    /** @return the kinetic energy of the run's velocities, kcal/mol */
    public double getKineticEnergy() {
        return getKineticEnergy(velocities);
    }

    /** @return the kinetic energy of the given velocities, kcal/mol */
    public double getKineticEnergy(double[] v) {
        double e = 0;
        for (int i = 0; i < masses.length; i++) {
            e += masses[i] * (v[3 * i] * v[3 * i] + v[3 * i + 1] * v[3 * i + 1] + v[3 * i + 2] * v[3 * i + 2]);
        }
        // KE = 1/2 sum m v^2, converted to kcal/mol. For 1 amu at 0.01 A/fs: 0.5 * 1e-4 /
        // 0.00041868 ≈ 0.119 kcal/mol.
        return 0.5 * e * ENERGY_UNIT;
    }

    /** @return the temperature of the velocities with the given degrees of freedom, K */
    public double getRealTemperature(double[] v, int degreesOfFreedom) {
        // T = 2 KE / (dof R). Zero or negative degrees of freedom give 0 rather than a division by
        // zero.
        return degreesOfFreedom <= 0 ? 0 : 2 * getKineticEnergy(v) / (degreesOfFreedom * R);
    }

    /** @return the temperature of the velocities counting 3 degrees of freedom an atom, K */
    public double getTemperature(double[] v) {
        return getRealTemperature(v, 3 * masses.length);
    }

    /** @return the target temperature, K */
    public double getTemperature() {
        return settings.getTemperature();
    }

    /** Sets random velocities of the Maxwell-Boltzmann distribution at the target temperature. */
    public void setInitialVelocities() {
        for (int i = 0; i < masses.length; i++) {
            // Each component has variance RT/m in these units, so heavier atoms move more slowly.
            double sigma = Math.sqrt(R * getTemperature() / (masses[i] * ENERGY_UNIT));
            for (int x = 0; x < 3; x++) {
                velocities[3 * i + x] = sigma * random.nextGaussian();
            }
        }
    }

    /**
     * Scales the velocities towards the target temperature: to it at once with the forced
     * thermostat, else by the Berendsen factor sqrt(1 + dt/tau (T0/T - 1)); the scaled
     * velocities (for example projected ones) become the velocities of the run.
     */
    public void scaleTemperature(double[] v, int degreesOfFreedom) {
        double t = getRealTemperature(v, degreesOfFreedom);
        // Velocities at zero temperature have no direction to scale, so they are left as they are.
        if (t <= 0) {
            return;
        }
        double ratio = getTemperature() / t;
        double f = settings.getThermostat() == MDSettings.THERMOSTAT_FORCED ? ratio
                : 1 + settings.getStepSize() / settings.getThermostatTimeConstant() * (ratio - 1);
        // The clamp keeps the square root real when dt/tau is large enough to make the factor
        // negative.
        f = Math.sqrt(Math.max(0, f));
        for (int i = 0; i < v.length; i++) {
            v[i] *= f;
        }
        // The copy runs only for a separate array. Its length comes from velocities, so v must be
        // at least that long.
        if (v != velocities) {
            System.arraycopy(v, 0, velocities, 0, velocities.length);
        }
    }
}
