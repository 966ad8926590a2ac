/*
 * Predicts a logP value for a molecule, or one increment per atom, as a weighted sum of up to four
 * atomic-contribution coefficient sets (VG, KLOP, PHYS and user-supplied), each run through the
 * shared LogPPrediction with that set's coefficients. Each public call preprocesses the molecule,
 * builds or reuses an Ionizer and configures the post-processor. It then takes one of two paths:
 * the plain weighted sum, or, for zwitterions under the TRUE or AMPHOTER method types, a
 * log-average over microspecies weighted by their distribution at pI. A method with no data falls
 * back to the VG value scaled by that method's weight. Weights, the method type, the prediction's
 * method index and descriptor caches are instance state shared across calls, and several steps
 * change them temporarily and restore them.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPredictor;
import beldetia.calculations.training.AtomicContributionBasedTrainingModel;
import beldetia.calculations.training.PredictionAlgorithm;
import beldetia.calculations.training.TrainingModel;
import beldetia.struc.Molecule;

import java.util.Arrays;

public class LogPPredictorImpl
        extends AtomicContributionBasedPredictor
        implements LogPPredictor {
    /**
     * Dividing Math.log by this gives a base-10 logarithm, used to turn averaged 10^logP values
     * back into logP.
     */
    private static final double ln10 = Math.log(10);

    /**
     * Method weights, kept normalized to sum to 1 by setWeightOfMethods; the user weight starts at
     * 0, so by default only the three built-in coefficient sets contribute.
     */
    private double weightVG = 1.0 / 3.0;
    private double weightKLOP = 1.0 / 3.0;
    private double weightPHYS = 1.0 / 3.0;
    private double weightUSER = 0.0;
    /**
     * Coefficients stored by setTrainingResults; they become the parent's active coefficients only
     * while the USER method runs.
     */
    private double[] userParameters;
    /**
     * Anion and cation concentrations handed to the post-processor on each call.
     */
    protected double cAnion = 0.1;
    protected double cKation = 0.1;
    protected MethodType methodType = MethodType.TRUE;

    /**
     * Reset to true at the start of predict and predictAtomicIncrements, and set false when the
     * ionizer reports a critical error.
     */
    boolean valid = true;

    /**
     * Indices into the weight array and values of LogPPrediction.method; 0 (VG) and 3 (USER)
     * select their own model and cache, while 1 and 2 share the default ones.
     */
    protected final static int VG = 0;
    protected final static int KLOP = 1;
    protected final static int PHYS = 2;
    protected final static int USER = 3;

    /**
     * Optional ionizer set through setIonizer; when present, createIonizer returns it instead of
     * building one, and predict(Molecule) clears it afterwards.
     */
    private Ionizer ionizer = null;
    /**
     * Per-atom zwitterion results, filled when atom 0 is requested and read for later atoms, so
     * indices must be requested from 0 upward.
     */
    double[] zwitterionincrements;

    public LogPPredictorImpl() {
        super(new LogPPrediction(new LogPPredictionAlgorithm(), new AtomicContributionBasedTrainingModel()));
        setPreprocessor(new LogPPredictionPreProcessor());
        setPosprocessor(new LogPPredictionPostProcessor());
    }

    public LogPPredictorImpl(MethodType method) {
        this();
        methodType = method;
    }

    /**
     * Runs the preprocessor with the current method type for this call only, then sets it back to
     * NONE; a preprocessor of another class leaves the molecule unchanged.
     */
    private Molecule getPreprocessedItem(Molecule mol) {
        Molecule retval = mol;
        if (preprocessor != null && preprocessor instanceof LogPPredictionPreProcessor) {
            ((LogPPredictionPreProcessor) preprocessor).setMethodType(methodType);
            retval = preprocessor.preprocess(mol);
            ((LogPPredictionPreProcessor) preprocessor).setMethodType(MethodType.NONE);
        }
        return retval;
    }

    private void initPostProcessor(Ionizer ionizer, Molecule mol, double[] logPHBondCount) {
        initPostProcessor(ionizer, mol, logPHBondCount, true);
    }

    /**
     * Pushes the current weights, ion concentrations, and the ionizer with its getlogPHBondCount
     * values into the post-processor; this must run before predicting so the post-processor sees
     * this molecule's ionizer.
     */
    private void initPostProcessor(Ionizer ionizer, Molecule mol, double[] logPHBondCount, boolean processIons) {
        if (postprocessor != null && postprocessor instanceof LogPPredictionPostProcessor) {
            LogPPredictionPostProcessor postpro = (LogPPredictionPostProcessor) postprocessor;
            postpro.setMethodWeights(new double[]{weightVG, weightKLOP, weightPHYS, weightUSER});
            postpro.setAnionConcentration(cAnion);
            postpro.setKationConcentration(cKation);
            postpro.resetIonizer(mol, logPHBondCount, ionizer);
            postpro.processIons = processIons;
        }
    }

    /**
     * Selects method m in the prediction and gives it weight 1 in the post-processor, so the next
     * prediction returns that method's unweighted value; m must be 0 to 3.
     */
    private void setLogPPredictionMethod(int m) {
        ((LogPPrediction) prediction).method = m;
        double[] weights = new double[]{0, 0, 0, 0};
        weights[m] = 1;
        ((LogPPredictionPostProcessor) postprocessor).setMethodWeights(weights);
    }

    /**
     * Loads the coefficient set into the parent, then predicts the whole molecule (atomIndex -1)
     * or one atom's increment, and scales the result by methodWeight; atom 0 passes true as the
     * last flag.
     */
    private double predict(double[] coefficients, double methodWeight, Ionizer ionizer, Molecule mol, int atomIndex) {
        setCoefficients(coefficients);
        ((LogPPrediction) prediction).ionizer = ionizer;
        return ((atomIndex == -1) ? super.predict(mol) : super.predictAtomicIncrement(mol, ionizer, atomIndex, atomIndex == 0)) * methodWeight;
    }

    @Override
    public double predict(Molecule mol) {
        valid = true;
        Molecule preprocessed = getPreprocessedItem(mol);
        double[] params = new double[2];
        int[] ioncount = new int[]{0};
        Ionizer ionizer = createIonizer(preprocessed, methodType, params, ioncount);
        initPostProcessor(ionizer, preprocessed, params);
        ((LogPPrediction) prediction).postProcessor = (LogPPredictionPostProcessor) postprocessor;
        // Passes the original molecule; the private predict preprocesses it again because
        // considerZwitter is true.
        double retvalue = predict(mol, ionizer, ioncount[0], -1);
        // An ionizer set from outside serves one whole-molecule prediction only.
        this.ionizer = null;
        return retvalue;
    }

    @Override
    public double[] predict(Molecule... mols) {
        double[] result = new double[mols.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = predict(mols[i]);
        }
        return result;
    }

    /**
     * Only TRUE and AMPHOTER ask the ionizer; every other method type skips the macro pKa step.
     */
    private boolean isMacropKaCalcRequiredBylogP(Ionizer ionizer, Molecule mol) {
        if (methodType.equals(MethodType.TRUE) || methodType.equals(MethodType.AMPHOTER)) {
            return ionizer.isMacropKaCalcRequiredBylogP(mol);
        }
        return false;
    }

    private double predict(Molecule mol, Ionizer ionizer, int cntMAtoms, int atomIndex) {
        return predict(mol, ionizer, cntMAtoms, atomIndex, true);
    }

    /**
     * Zwitterion handling needs a TRUE or AMPHOTER method type and a nonzero ionizable-atom count.
     * createIonizer sets that count only when it ran the macro pKa calculation, and an ionizer set
     * from outside leaves it at 0. AMPHOTER has no result for non-zwitterions and returns NaN.
     */
    private double predict(Molecule mol, Ionizer ionizer, int cntMAtoms, int atomIndex, boolean considerZwitter) {
        if (ionizer.hasCriticalError()) {
            valid = false;
            return Double.NaN;
        }
        // Microspecies passed in from the zwitterion path skip preprocessing because
        // considerZwitter is false.
        mol = (considerZwitter) ? getPreprocessedItem(mol) : mol;
        boolean isZwitter = ((methodType.equals(MethodType.TRUE) || methodType.equals(MethodType.AMPHOTER)) && cntMAtoms != 0 && ionizer.isTrueZwitterIon());
        if (isZwitter) {
            return predictZwitterIonLogP(mol, ionizer, atomIndex);
        } else {
            if (methodType.equals(MethodType.AMPHOTER)) {
                return Double.NaN;
            }
            return predictNonZwitterIonLogP(mol, ionizer, atomIndex);
        }
    }

    /**
     * Index -1 returns the whole-molecule value; index 0 computes and caches every atom's
     * zwitterion increment; higher indices read that cache, so they need a prior call with 0 on
     * the same molecule.
     */
    private double predictZwitterIonLogP(Molecule mol, Ionizer ionizer, int atomIndex) {
        if (atomIndex == -1) {
            return getZwitterIonLogP(ionizer, mol, atomIndex);
        } else {
            if (atomIndex == 0) {
                getZwitterIonLogP(ionizer, mol);
                return zwitterionincrements[0];
            } else {
                return zwitterionincrements[atomIndex];
            }
        }
    }

    /**
     * Sums weight times prediction for each method with a positive weight. Example: with weights
     * 0.5 VG and 0.5 KLOP, VG gives 2.0 and KLOP has no data, so the result is 0.5·2.0 + 0.5·2.0 =
     * 2.0.
     */
    private double predictNonZwitterIonLogP(Molecule mol, Ionizer ionizer, int atomIndex) {
        double retval = 0;
        double vg = Double.NaN;

        ((LogPPrediction) prediction).reset = true;

        // VG runs first so its unweighted value can serve as the fallback for the other methods;
        // the reset flag set just before makes the first non-VG method rebuild its descriptors
        // instead of reusing a previous call's cache.
        if (weightVG > 0) {
            setLogPPredictionMethod(0);
            ((LogPPredictionPostProcessor) postprocessor).setMethodWeights(new double[]{1, 0, 0, 0});
            double incvg = predict(LogPDefaults.incVG, weightVG, ionizer, mol, atomIndex);
            retval += incvg;
            // Undoes the weighting to keep the raw VG value, e.g. 0.5 / 0.25 = 2.0.
            vg = incvg / weightVG;
        }

        // For the IONIC type without an ionizer set from outside, pKa values are computed once
        // before the non-VG methods run.
        if (this.ionizer == null && methodType.equals(MethodType.IONIC) && (weightKLOP > 0 || weightPHYS > 0 || weightUSER > 0)) {
            ionizer.calculatepKa(0);
        }

        if (weightKLOP > 0) {
            setLogPPredictionMethod(KLOP);
            double inckl = predict(LogPDefaults.incKlopman, weightKLOP, ionizer, mol, atomIndex);
            // KLOP has no data: the raw VG value times the KLOP weight replaces it, and VG is
            // first computed at weight 1 if it was skipped because its weight is 0.
            if (!isPredictionSucces()) {
                if (Double.isNaN(vg)) {
                    setLogPPredictionMethod(0);
                    // The replacement ionizer is kept in the local variable, so later PHYS and
                    // USER predictions in this call also use it.
                    ionizer = (this.ionizer == null && methodType.equals(MethodType.IONIC)) ? createSimpleIonizer(mol) : ionizer;
                    vg = predict(LogPDefaults.incVG, 1, ionizer, mol, atomIndex);
                }
                inckl = vg * weightKLOP;
            }
            retval += inckl;
        }
        if (weightPHYS > 0) {
            setLogPPredictionMethod(PHYS);
            double incphy = predict(LogPDefaults.physprop12729, weightPHYS, ionizer, mol, atomIndex);
            // Same VG substitution as for KLOP.
            if (!isPredictionSucces()) {
                if (Double.isNaN(vg)) {
                    setLogPPredictionMethod(0);
                    ionizer = (this.ionizer == null && methodType.equals(MethodType.IONIC)) ? createSimpleIonizer(mol) : ionizer;
                    vg = predict(LogPDefaults.incVG, 1, ionizer, mol, atomIndex);
                }
                incphy = vg * weightPHYS;
            }
            retval += incphy;
        }
        if (weightUSER > 0) {
            setLogPPredictionMethod(USER);
            double incusr = predict(userParameters, weightUSER, ionizer, mol, atomIndex);
            // When only trainable atoms are predicted, a failed user prediction is added as
            // returned instead of being replaced by VG.
            if (!isPredictionSucces() && !isPredictOnlyTrainables()) {
                if (Double.isNaN(vg)) {
                    setLogPPredictionMethod(0);
                    ionizer = (this.ionizer == null && methodType.equals(MethodType.IONIC)) ? createSimpleIonizer(mol) : ionizer;
                    vg = predict(LogPDefaults.incVG, 1, ionizer, mol, atomIndex);
                }
                incusr = vg * weightUSER;
            }
            retval += incusr;
        }
        return retval;
    }

    @Override
    public void setWeightOfMethods(double weightVG, double weightKLOP, double weightPHYS, double weightUSER) {
        this.weightVG = weightVG;
        this.weightKLOP = weightKLOP;
        this.weightPHYS = weightPHYS;
        this.weightUSER = weightUSER;
        standardizeMethodWeights();
    }

    @Override
    public void setCloridIonConcentration(double d) {
        cAnion = d;
    }

    @Override
    public void setNaKIonConcentration(double d) {
        cKation = d;
    }

    /**
     * Divides each weight by their sum, e.g. (1, 1, 2, 0) becomes (0.25, 0.25, 0.5, 0). A zero sum
     * resets VG, KLOP and PHYS to a third each and leaves the user weight as given.
     */
    private void standardizeMethodWeights() {
        double weights = weightVG + weightKLOP + weightPHYS + weightUSER;
        if (weights == 0) {
            weightVG = 1.0 / 3.0;
            weightKLOP = 1.0 / 3.0;
            weightPHYS = 1.0 / 3.0;
        } else {
            weightVG /= weights;
            weightKLOP /= weights;
            weightPHYS /= weights;
            weightUSER /= weights;
        }
    }

    /**
     * Sets the parent's active coefficients directly; the public setTrainingResults below only
     * stores the user set.
     */
    private void setCoefficients(double[] coefficients) {
        super.setTrainingResults(coefficients);
    }

    /**
     * Stores user coefficients for the USER method instead of replacing the active set.
     */
    @Override
    public void setTrainingResults(double[] coefficients) {
        userParameters = coefficients;
    }

    @Override
    public void setLogPMethod(MethodType type) {
        methodType = type;
    }

    private MethodType getLogPMethod() {
        return methodType;
    }

    /**
     * Whole-molecule zwitterion logP with user weight w. The user-only non-zwitterion value times
     * w is computed on the full molecule; if it is a number and w is 1, it is the answer.
     * Otherwise the user weight is zeroed, the remaining weights (not renormalized, summing to 1 −
     * w) score the microspecies, and the user term is added at the end.
     */
    private double getZwitterIonLogP(Ionizer ionizer, Molecule mol, int atomIndex) {

        double[] weights = new double[]{weightVG, weightKLOP, weightPHYS, weightUSER};
        double prres = 0;
        if (weightUSER > 0) {
            setWeightOfMethods(0, 0, 0, 1);
            double pr = predictNonZwitterIonLogP(mol, ionizer, atomIndex);
            prres = pr * weights[3];
            // Restores the saved weights; they already sum to 1, so normalizing again leaves them
            // unchanged.
            setWeightOfMethods(weights[0], weights[1], weights[2], weights[3]);
            if (!Double.isNaN(prres)) {
                if (weightUSER == 1) {
                    return prres;
                }
                weightUSER = 0;
            }
        }

        // Microspecies are taken at pH 0, then ordered and their distribution computed at pI, in
        // that order, before they are read below.
        ionizer.getMspH(0);

        /* Calculate pI */
        double pI = ionizer.calcpI();

        /* Set the order of microspecies & recalculate microspecies
       * distribution values & neutral microspecies ID in the sorted
       * microspecies array
       */
        ionizer.recalcSpeciesOrder(pI);

        /* Calculate the microspecies distribution at pI */
        ionizer.calcMsDistribution(pI);

        int mscount = ionizer.getMicroSpeciesCount();

        double sum = 0;
        double summdis = 0;
        // Each microspecies is scored with the method type set to NONE. This takes the
        // non-zwitterion path without recursing back here or returning NaN as AMPHOTER would, and
        // the type is restored after each one.
        for (int i = 0; i < mscount; i++) {
            Molecule smol = ionizer.getSortedMicroSpecies(i);
            MethodType type = getLogPMethod();
            setLogPMethod(MethodType.NONE);
            double logPc = predict(smol, ionizer, 0, atomIndex, false);
            setLogPMethod(type);
            double mdis = ionizer.getSortedMsDistribution(i);
            // Averages in linear space: two microspecies of logP 1 and 3 at 0.5 each give sum =
            // 505 and summdis = 1, so the result is log10(505) ≈ 2.70.
            sum += Math.pow(10, logPc) * mdis;
            summdis += mdis;
        }
        // Restores the user weight zeroed above.
        weightUSER = weights[3];
        return Math.log(sum / summdis) / ln10 + ((Double.isNaN(prres)) ? 0 : prres);
    }

    /**
     * Per-atom version for zwitterions: for each microspecies it scores atom 0 with the current
     * weights and atoms 1 and up with the user weight zeroed, while user-only increments of the
     * full molecule go to prres. Each atom's values are then log-averaged over the microspecies
     * distribution, and prres[0] is never set, so atom 0 gets no separate user term.
     */
    private void getZwitterIonLogP(Ionizer ionizer, Molecule mol) {
        double[] weights = new double[]{weightVG, weightKLOP, weightPHYS, weightUSER};
        double[] prres = new double[mol.getAtomCount()];
        this.zwitterionincrements = new double[mol.getAtomCount()];

        ionizer.getMspH(0);

        /* Calculate pI */
        double pI = ionizer.calcpI();

        /* Set the order of microspecies & recalculate microspecies
       * distribution values & neutral microspecies ID in the sorted
       * microspecies array
       */
        ionizer.recalcSpeciesOrder(pI);

        /* Calculate the microspecies distribution at pI */
        ionizer.calcMsDistribution(pI);

        int mscount = ionizer.getMicroSpeciesCount();
        double[] sums = new double[mol.getAtomCount()];
        double sum = 0;
        double summdis = 0;
        for (int i = 0; i < mscount; i++) {
            Molecule smol = ionizer.getSortedMicroSpecies(i);
            MethodType type = getLogPMethod();
            setLogPMethod(MethodType.NONE);
            double[] logPcs = new double[mol.getAtomCount()];
            logPcs[0] = predict(smol, ionizer, 0, 0, false);
            for (int atomIndex = 1; atomIndex < mol.getAtomCount(); atomIndex++) {
                if (weightUSER > 0) {
                    setWeightOfMethods(0, 0, 0, 1);
                    // Computed on the parent molecule, not the microspecies, so each pass rewrites
                    // the same values.
                    double pr = predictNonZwitterIonLogP(mol, ionizer, atomIndex);
                    prres[atomIndex] = pr * weights[3];
                    setWeightOfMethods(weights[0], weights[1], weights[2], weights[3]);
                }
                // logPcs for atoms 1 and up is filled when the user weight is below 1.
                if (weightUSER < 1) {
                    weightUSER = 0;
                    logPcs[atomIndex] = predict(smol, ionizer, 0, atomIndex, false);
                    weightUSER = weights[3];
                }
            }
            double logPc = predict(smol, ionizer, 0, -1, false);
            setLogPMethod(type);
            double mdis = ionizer.getSortedMsDistribution(i);
            summdis += mdis;
            sum += Math.pow(10, logPc) * mdis;
            // Accumulates 10^increment times distribution per atom; atoms left unscored (user
            // weight 1) contribute 10^0.
            for (int atomIndex = 0; atomIndex < mol.getAtomCount(); atomIndex++) {
                sums[atomIndex] += Math.pow(10, logPcs[atomIndex]) * mdis;
            }
        }

        for (int atomIndex = 0; atomIndex < mol.getAtomCount(); atomIndex++) {
            // With user weight 1 the user increments are used directly; otherwise each atom gets
            // its log-average plus its user term.
            zwitterionincrements[atomIndex] = (weightUSER == 1) ? prres[atomIndex] : Math.log(sums[atomIndex] / summdis) / ln10 + prres[atomIndex];
        }
    }

    /**
     * Fills result[0] and result[1] with getlogPHBondCount, and sets ioncount[0] only for TRUE or
     * AMPHOTER when a macro pKa calculation is required. NEUTRAL and IONIC get an ionizer prepared
     * for microspecies calculation. Other types get an ionizer with no molecule set and zero
     * values.
     */
    private Ionizer createIonizer(Molecule mol, MethodType methodType, double[] result, int[] ioncount) {
        if (this.ionizer != null) {
            result[0] = this.ionizer.getlogPHBondCount();
            result[1] = result[0];
            return this.ionizer;
        }
        Ionizer ionizer = new Ionizer();
        // This first ionizer only answers whether macro pKa is needed; when it is, a new one is
        // configured and its pKa calculated.
        boolean isMacropKaCalcRequiredBylogp = isMacropKaCalcRequiredBylogP(ionizer, mol);
        switch (methodType) {
            case TRUE:
            case AMPHOTER:
                if (isMacropKaCalcRequiredBylogp) {
                    ionizer = new Ionizer();
                    ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
                    ionizer.setMolecule(mol);
                    ionizer.setMspHCalc(true);
                    ionizer.calculatepKa(0);
                    ioncount[0] = ionizer.getIonizableAtomCount();
                }
                result[0] = ionizer.getlogPHBondCount();
                result[1] = result[0];
                break;
            case NEUTRAL:
                ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
                ionizer.setMolecule(mol);
                ionizer.micropKaCalc = true;
                ionizer.initMsCalculation();
                result[0] = ionizer.getlogPHBondCount();
                result[1] = result[0];
                break;
            case IONIC:
                ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
                ionizer.setMolecule(mol);
                ionizer.micropKaCalc = true;
                ionizer.initMsCalculation();
                result[0] = ionizer.getlogPHBondCount();
                result[1] = result[0];
                break;
            default:
                break;
        }
        return ionizer;
    }

    /**
     * Same set-up as the NEUTRAL and IONIC branches, without the counts; used when a VG fallback
     * needs an ionizer in IONIC mode.
     */
    private Ionizer createSimpleIonizer(Molecule mol) {
        Ionizer ionizer = new Ionizer();
        ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
        ionizer.setMolecule(mol);
        ionizer.micropKaCalc = true;
        ionizer.initMsCalculation();
        return ionizer;
    }

    public boolean isValid() {
        return valid;
    }

    @Override
    public double[] predictAtomicIncrements(Molecule mol) {
        return predictAtomicIncrements(mol, false);
    }

    @Override
    public double[][] predictAtomicIncrements(Molecule... mols) {
        double[][] result = new double[mols.length][];
        for (int i = 0; i < result.length; i++) {
            result[i] = predictAtomicIncrements(mols[i]);
        }
        return result;
    }

    /**
     * Computes one increment per atom; if any atom's increment is NaN the loop stops and the whole
     * result is replaced by a VG-only run, or by all NaN when a VG-only run already failed, so a
     * partial array is never returned.
     */
    public double[] predictAtomicIncrements(Molecule mol, boolean processIons) {
        // Unlike predict(Molecule), this leaves an ionizer set from outside in place.
        valid = true;
        Molecule preprocessed = getPreprocessedItem(mol);
        double[] params = new double[2];
        int[] ioncount = new int[]{0};
        Ionizer ionizer = createIonizer(preprocessed, methodType, params, ioncount);
        initPostProcessor(ionizer, preprocessed, params, processIons);
        // Sized from the preprocessed molecule, whose atoms the descriptors cover.
        double[] retval = new double[preprocessed.getAtomCount()];
        boolean failed = false;
        // stop at the first missing increment and fall back to the VG method
        for (int i = 0; i < retval.length && !failed; i++) {
            // Atom 0 goes first, which fills the zwitterion increment cache that later indices
            // read.
            retval[i] = predict(mol, ionizer, ioncount[0], i);
            failed |= Double.isNaN(retval[i]);
        }
        // A VG-only run stops here, so the fallback below recurses at most once.
        if (failed && weightVG == 1) {
            Arrays.fill(retval, Double.NaN);
            return retval;
        }
        return (failed) ? calcVG(mol) : retval;
    }

    private boolean isPredictionSucces() {
        return ((LogPPrediction) prediction).hasDataForMethod;
    }

    /**
     * Temporarily sets the weights to VG only, reruns the increments with processIons false, then
     * restores the saved weights.
     */
    private double[] calcVG(Molecule mol) {
        double tmpweightVG = weightVG;
        double tmpweightKLOP = weightKLOP;
        double tmpweightPHYS = weightPHYS;
        double tmpweightUSER = weightUSER;
        setWeightOfMethods(1, 0, 0, 0);
        double[] result = predictAtomicIncrements(mol);
        setWeightOfMethods(tmpweightVG, tmpweightKLOP, tmpweightPHYS, tmpweightUSER);
        return result;
    }

    /**
     * Reports one thread; weights, method type, caches and the prediction's method index are
     * per-instance state rewritten during each call.
     */
    @Override
    public int getThreadCount() {
        return 1;
    }

    @Override
    public double[] predictStructuralIncrement(Molecule... mols) {
        double[] result = new double[mols.length];
        for (int i = 0; i < result.length; i++) {
            result[i] = predictStructuralIncrement(mols[i]);
        }
        return result;
    }

    /**
     * Same preparation as predict, then the post-processor computes the increment; valid and an
     * ionizer set from outside are left unchanged.
     */
    protected double predictStructuralIncrement(Molecule mol) {
        Molecule preprocessed = getPreprocessedItem(mol);
        double[] params = new double[2];
        int[] ioncount = new int[]{0};
        Ionizer ionizer = createIonizer(preprocessed, methodType, params, ioncount);
        initPostProcessor(ionizer, preprocessed, params);
        return ((LogPPredictionPostProcessor) postprocessor).getStructuralIncrement(mol);
    }

    protected Ionizer getIonizer() {
        return ionizer;
    }

    /**
     * An ionizer set here makes createIonizer skip its own set-up and report zero ionizable atoms,
     * so the zwitterion path is not taken.
     */
    protected void setIonizer(Ionizer ionizer) {
        this.ionizer = ionizer;
    }

    /**
     * Prediction task whose method index (0 VG, 3 user, others default) picks the training model
     * and the per-atom descriptor cache; the outer class sets method, ionizer, postProcessor and
     * reset before each run.
     */
    protected static class LogPPrediction
            extends AtomicContributionBasedPrediction {
        protected int method = 0;
        protected AtomicContributionBasedTrainingModel VGModel = new LogPVGModel();
        protected AtomicContributionBasedTrainingModel userModel = new LogPUserModel();
        protected AtomicContributionBasedTrainingModel defaultModel = new LogPDefaultModel();
        protected Ionizer ionizer;
        protected boolean hasDataForMethod = true;
        protected double[][] VGDescriptors;
        protected double[][] userDescriptors;
        protected LogPPredictionPostProcessor postProcessor;
        /**
         * When false, call() reuses descriptorCache instead of rebuilding descriptors.
         */
        protected boolean reset = true;
        protected double[] descriptorCache;

        public LogPPrediction(PredictionAlgorithm<double[]> prAlg, TrainingModel<Molecule> dModel) {
            super(prAlg, dModel);
        }

        /**
         * Returns NaN until createDescriptors has filled the cache for the current method;
         * otherwise applies the current coefficients to that atom's descriptor row.
         */
        @Override
        protected double getIncrementOf(int atomID) {
            if (getCacheByState() == null) {
                return Double.NaN;
            }
            algorithm.setCoefficients(trainingResults);
            return algorithm.predict(getCacheByState()[atomID]);
        }

        @Override
        public Double call() throws Exception {
            algorithm.setCoefficients(trainingResults);
            // VG always rebuilds its descriptors. After a non-VG method builds them, they are
            // cached and reset is cleared, so the following non-VG methods reuse them until the
            // outer class sets reset again.
            reset |= (method == 0);
            double[] descriptors = (reset) ? getModelByState().getDescriptors(item, !predictOnlytrainables, ionizer) : descriptorCache;
            postProcessor.setAtomIDs(getModelByState().getAtomIDs());
            if (method != 0) {
                descriptorCache = descriptors;
                reset = false;
            }
            hasDataForMethod = true;
            // Empty descriptors for a non-VG method mean no data; hasDataForMethod false makes the
            // outer class substitute VG.
            if (method != 0 && descriptors.length == 0) {
                hasDataForMethod = false;
                return Double.NaN;
            }
            ((LogPPredictionAlgorithm) algorithm).setIonizer(ionizer);
            // The ionizer is handed to the algorithm for this prediction only and cleared
            // afterwards.
            Double retval = algorithm.predict(descriptors);
            ((LogPPredictionAlgorithm) algorithm).setIonizer(null);
            // A NaN result also counts as no data.
            hasDataForMethod = !Double.isNaN(retval);
            return retval;
        }

        /**
         * KLOP and PHYS (1 and 2) share the default model and the inherited atomicDescriptors
         * cache.
         */
        protected AtomicContributionBasedTrainingModel getModelByState() {
            switch (method) {
                case 0:
                    return VGModel;
                case 3: // User
                    return userModel;
                default:
                    return defaultModel;
            }
        }

        protected double[][] getCacheByState() {
            return (method == 0) ? VGDescriptors : (method == 3) ? userDescriptors : atomicDescriptors;
        }

        protected void setCacheByState(double[][] descriptors) {
            switch (method) {
                case 0:
                    VGDescriptors = descriptors;
                    break;
                case 3:
                    userDescriptors = descriptors;
                    break;
                default:
                    atomicDescriptors = descriptors;
            }
        }

        /**
         * Replaces the molecule that the next call() describes.
         */
        protected void setItem(Molecule item) {
            this.item = item;
        }

        /**
         * For a non-VG method, any atom without a descriptor row makes the cache fall back to VG.
         * VG descriptors are computed with method temporarily 0, the post-processor takes the VG
         * atom IDs, and both atomicDescriptors and the current method's cache point to them.
         */
        @Override
        protected void createDescriptors(Molecule molecule, Ionizer ionizer) {
            setCacheByState(getModelByState().getDescriptorsByAtomId(molecule, true, ionizer));
            if (method != 0) {
                for (int i = 0; i < getCacheByState().length; i++) {
                    if (getCacheByState()[i] == null) {
                        if (VGDescriptors != null) {
                            atomicDescriptors = VGDescriptors;
                        }
                        int tmpmethod = method;
                        method = 0;
                        setCacheByState(getModelByState().getDescriptorsByAtomId(molecule, true, ionizer));
                        postProcessor.setAtomIDs(getModelByState().getAtomIDs());
                        atomicDescriptors = VGDescriptors;
                        method = tmpmethod;
                        setCacheByState(VGDescriptors);
                    }
                }
            }
        }
    }
}
