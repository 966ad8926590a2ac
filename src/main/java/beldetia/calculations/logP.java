package beldetia.calculations;

import beldetia.calculations.training.logp.LogPPredictor.MethodType;
import beldetia.calculations.training.logp.LogPPredictorImpl;
import beldetia.struc.Molecule;

/**
 * The logP of a structure by the atomic increment methods of {@link LogPPredictorImpl}
 * (Viswanadhan-Ghose, Klopman, PhysProp and user parameters, weighted), as the older logD and
 * logP training classes ask for it: the logP of a microspecies as it is
 * ({@link #calclogPMicro()}) and the logP of the neutral molecule ({@link #calclogPTrue()}).
 */
public class logP {

    /** The ionizer of the parent structure; used for the microspecies with {@link #structureInfoAvailable}. */
    Ionizer ionizer;

    /** The structure the logP is calculated for. */
    Molecule mol;

    /** True if {@link #ionizer} holds the pKa and microspecies of the parent of {@link #mol}. */
    boolean structureInfoAvailable = false;

    /**
     * 5, or any value outside 1 to 4, uses the weights.
     */
    private int method = 5;

    /**
     * The first three methods weigh equally and the user parameters not at all.
     */
    private double[] weights = {1.0 / 3, 1.0 / 3, 1.0 / 3, 0};

    private double cAnion = 0.1;

    private double cKation = 0.1;

    private int hBondCount = 0;

    private boolean hValenceError = false;

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        // A new molecule drops the ionizer data and the error flag of the last one.
        structureInfoAvailable = false;
        hValenceError = false;
    }

    /**
     * Sets the method: 1 Viswanadhan-Ghose, 2 Klopman, 3 PhysProp, 4 user parameters alone, 5
     * (default) the weighted sum of {@link #setWeightOfMethods(double, double, double, double)}.
     */
    public void setlogPMethod(int method) {
        this.method = method;
    }

    /**
     * Sets the weights of the Viswanadhan-Ghose, Klopman, PhysProp and user methods.
     */
    public void setWeightOfMethods(double vg, double klop, double phys, double user) {
        weights = new double[] {vg, klop, phys, user};
    }

    /**
     * Sets the concentration of chloride ions (mol/dm3, default 0.1).
     */
    public void setCloridIonConcentration(double c) {
        cAnion = c;
    }

    /**
     * Sets the concentration of sodium and potassium ions (mol/dm3, default 0.1).
     */
    public void setNaKIonConcentration(double c) {
        cKation = c;
    }

    /**
     * Sets the hydrogen bond count of the parent structure that the ionizer gives; with the
     * structure information the ionizer's count is the one the correction uses, otherwise
     * every microspecies has the count of its own structure.
     */
    public void setHBondCounter(int count) {
        hBondCount = count;
    }

    /**
     * Returns the logP of the structure as it is (a microspecies with its charges).
     */
    public double calclogPMicro() {
        return calc(MethodType.IONIC);
    }

    /**
     * Returns the logP of the neutral structure (zwitterions as the mean over their
     * microspecies at the isoelectric point).
     */
    public double calclogPTrue() {
        return calc(MethodType.TRUE);
    }

    /**
     * Returns whether the ionizer found an atom with a wrong hydrogen count.
     */
    public boolean getHValenceError() {
        return hValenceError;
    }

    private double calc(MethodType type) {
        Predictor p = new Predictor(type);
        double[] w = weights;
        // A single method gets weight 1 and the rest 0; method 2 gives {0, 1, 0, 0}.
        if (method >= 1 && method <= 4) {
            w = new double[4];
            w[method - 1] = 1;
        }
        p.setWeightOfMethods(w[0], w[1], w[2], w[3]);
        p.setCloridIonConcentration(cAnion);
        p.setNaKIonConcentration(cKation);
        // The ionizer is used only when its hydrogen bond count equals the one set here. Otherwise
        // the predictor works from the structure alone.
        if (structureInfoAvailable && ionizer != null && ionizer.getlogPHBondCount() == hBondCount) {
            p.useIonizer(ionizer);
        }
        double v = p.predict(mol);
        // The flag stays true until the next setMolecule.
        if (ionizer != null && ionizer.getHValenceError()) {
            hValenceError = true;
        }
        return v;
    }

    /** The predictor, with access to its ionizer. */
    private static class Predictor extends LogPPredictorImpl {

        Predictor(MethodType type) {
            super(type);
        }

        void useIonizer(Ionizer ionizer) {
            setIonizer(ionizer);
        }
    }
}
