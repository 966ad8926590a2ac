/*
 * Computes logD over a pH range, or at one pH, as the base-10 log of the distribution-weighted
 * mean of 10^logP over an Ionizer's microspecies; when tautomer mode is on, it uses dominant
 * tautomers instead. setMolecule stores a standardized clone and marks the state for a fresh run.
 * The next calclogD or calclogDatFixpH then builds a new logP predictor and Ionizer on a further
 * clone, and caches the ionizable atom count and the error flags. Later calls reuse that Ionizer
 * and rebuild its microspecies only when the pH crosses an ionizable atom's pKa midpoint. With no
 * ionizable atoms, logD is one ionic logP.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.calculations.Tautomerization;
import beldetia.struc.Molecule;

public class LogDPredictor {
    private Molecule mol;
    /**
     * Working clone handed to the Ionizer, so mol itself is not what the Ionizer holds; it is
     * recreated on each fresh calculation and on each microspecies rebuild.
     */
    private Molecule molCopy = null;
    private Tautomerization tautomer;
    
    private LogPPredictorImpl atomiclogP;
    
    public double pHLower = 0.0;             // pH lower limit
    public double pHUpper = 14.0;            // pH upper limit
    public double pHStepSize = 1.0;   // pH step size
    private double[] pHPoints = null;   // array of pH points 
    
    /**
     * Dividing a natural log by this turns it into a base-10 log.
     */
    private double ln10 = Math.log(10);

    /**
     * One logD per entry of pHPoints, filled by calclogD.
     */
    public double[] pHlogD = null;    // calculated logD point of individual pH step
    
    public int pHStepCount;
    /**
     * True from setMolecule until the next calculation has built the Ionizer and logP predictor;
     * while it is false, that cached state is reused.
     */
    private boolean newCalc;
    private int ionCount;              // the number of ionized groups
    private double cAnion = 0.1;
    private double cKation = 0.1;
    
    boolean aromaticAzaError, covalentHydrationError;

    /**
     * io, bpKa and apKa are filled by isNewpKaCalc at pHLower; an atom lacking either pKa is
     * skipped in the crossing test.
     */
    int[] io;                         // ionizable atoms
    double[] bpKa = null;               // the basic pKa of ionizable atoms
    double[] apKa = null;               // the acidic pKa of ionizable atoms
    boolean takeTautomers = false;
    private String pKaCorrectionLibraryId = null;
    
    /**
     * The default weights split the three methods equally and give the user method none; they are
     * copied into every new LogPPredictorImpl.
     */
    double weightVG = 1. / 3.;
    double weightKLOP = 1. / 3.;
    double weightPHYS = 1. / 3.;
    double weightUSER = 0.0;
    
    /**
     * Ionic logP of each current microspecies, in the Ionizer's species order; computelogD pairs
     * it with getMsDist, so it must be refreshed whenever the species set changes.
     */
    double[] msplogP; 
    boolean newMspSetDefined;
    protected Ionizer ionizer = null;
    double[] userResults = null;

    /**
     * Calculates logD at given pH conditions
     */
    public LogDPredictor() {
        
    }
    
    public LogDPredictor(Molecule mol) {
        setMolecule(mol);
    }
    
    public void setMolecule(Molecule mol) {
        // a copy whose nitro groups and N-oxides have their N=O form, as the logP takes them,
        // so the ionizer sees that form too
        this.mol = mol.cloneMoleculeWithDocument();
        LogPPredictionPreProcessor.standardizeIonicNO(this.mol);
        newCalc = true;
    }
    
    public void setpKaCorrectionLibrary(String id) {
        pKaCorrectionLibraryId = id;
    }
    
    public void setWeightOflogPMethods(double weightVG, double weightKLOP, double weightPHYS, double weightUSER) {
        this.weightVG = weightVG;
        this.weightKLOP = weightKLOP;
        this.weightPHYS = weightPHYS;
        this.weightUSER = weightUSER;
    }
    
    public void setTakeTautomerizaiton(boolean flag) {
        takeTautomers = flag;
    }
    
    /**
     * Any error occured during ionizer use, ie. ionizer != null.
     */
    public boolean getCriticalErrorFlag() {
        // False until a calculation has created the Ionizer.
        return ionizer != null && ionizer.getCriticalErrorFlag();    
    }
        
    public void setCloridIonConcentration(double conc) {
        cAnion = conc;
    }
    
    public void setNaKIonConcentration(double conc) {
        cKation = conc;
    }
    
    public Molecule getMolecule() {
            return this.mol;
    }

    public void setpHLowerLimit(double startpH) {
            this.pHLower = startpH;
    }

    public void setpHUpperLimit(double endpH) {
            this.pHUpper = endpH;
    }

    public void setpHStepSize(double deltaStep) {
            this.pHStepSize = deltaStep;
    }

    public double getpHLowerLimit() {
            return pHLower;
    }
    
    public double getpHUpperLimit() {
        return pHUpper;
    }
    
    public double getpHStepSize() {
        return pHStepSize;
    }
    
    public int getpHStepCount() {
            return pHStepCount;
    }

    public double[] getpH() {
            return pHPoints;
    }

    /**
     * For 0 to 14 with step 1, the count is 14, giving 15 points 0..14. A zero step, or one wider
     * than the range, gives a single point at pHLower. Rounding can move the last point off
     * pHUpper: 0 to 1 with step 0.4 gives count round(2.5)=3 and points 0, 0.4, 0.8, 1.2.
     */
    private void setpH() {
        double length = pHUpper - pHLower;
        if (pHStepSize > length || pHStepSize == 0.0) {
            pHStepCount = 0;
        } else {
            pHStepCount = (int) Math.round(length / pHStepSize);
        }
        pHPoints = new double[pHStepCount + 1];
        for (int i = 0; i <= pHStepCount; i++) {
            pHPoints[i] = pHLower + i * pHStepSize;
        }
    }

    public double[] getlogD() {
        return pHlogD;
    }
    
    public boolean getAromaticAzaError() {
        return aromaticAzaError;
    }

    public boolean getCovalentHydrationError() {
        return covalentHydrationError;
    }
    
    /**
     * Calculate logD parameters.
     *
     */

    public void calclogD() {

        // The sweep must start at pHLower, because isNewpKaCalc fills the pKa arrays only when the
        // pH equals pHLower.
        setpH();
        pHlogD = new double[pHStepCount+1];
        
        // Each tautomer point is computed on its own, without the Ionizer, so the error flags keep
        // their earlier values.
        if (takeTautomers) {
            for (int i = 0; i <= pHStepCount; i++) {
                pHlogD[i] = calcTautomericLogD(pHPoints[i]);
            }
            return;
        }
        
        if (newCalc) {
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);
            ionizer = new Ionizer();
            atomiclogP.setIonizer(ionizer);
            ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);
            ionizer.calcMicroSpecies();
            ionCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            covalentHydrationError = ionizer.getCovalentHydrationFlag();
            newCalc = false;
            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);
        } else {
            atomiclogP.setIonizer(ionizer);
        }

        // Point 0 always stores the microspecies logPs; later points store them again only when a
        // new species set was built. The logD flag is on for the whole sweep.
        if (ionCount != 0) {
            ionizer.setlogDFlag(true);
            ionizer.calcMsDistribution(pHLower);
            calcNewMicroSpecSet(pHLower);
            storeMslogP();
            setpHlogDPoint(0);

            for (int i = 1; i <= pHStepCount; i++) {
                calcNewMicroSpecSet(pHPoints[i]);
                if (newMspSetDefined) {
                    storeMslogP();
                }
                // Species order and distribution are recalculated at the new pH before the point
                // is computed from them.
                ionizer.recalcSpeciesOrder(pHPoints[i]);
                ionizer.calcMsDistribution(pHPoints[i]);
                setpHlogDPoint(i);
            }
            ionizer.setDefaultMajpH();
            ionizer.setlogDFlag(false);
        } 
        else if (ionCount == 0) {
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            double logP = atomiclogP.predict(molCopy);
            for (int i = 0; i <= pHStepCount; i++) {
                pHlogD[i] = logP;
            }
        }
    }
    
    /**
     * Calculates logD parameters for the given molecule.
     * 
     *  @param mol molecule to be calculated
     *  @return array of logD values along the given pH range 
     */
    public double[] predict(Molecule mol) {
        // setMolecule resets newCalc, so each call recomputes everything for the new molecule.
        setMolecule(mol);
        calclogD();
        return getlogD();
    }

    /**
     * Calculates logD parameters for the given molecule.
     * 
     *  @param mol molecule to be calculated
     *  @param pH the fix pH
     *  @return logD value at the given pH 
     */
    public double predict(Molecule mol, double pH) {
        setMolecule(mol);
        return calclogDatFixpH(pH);
    }   

    public void setLogPTrainingResults(double[] results) {
        this.userResults = results;
    }

    /**
     * Reads the species count from the Ionizer and predicts the ionic logP of each microspecies
     * into the matching index of msplogP.
     */
    private void storeMslogP() {
        int mspCount = ionizer.getMicroSpeciesCount();
        msplogP = new double[mspCount];
        Molecule msp;

        for (int i = 0; i < mspCount; i++) {
            msp = ionizer.getMicroSpecies(i);

            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            double logPisOI = atomiclogP.predict(msp);

            msplogP[i] = logPisOI;
        }
    }
    
    public double calclogDatFixpH(double pH) {
        double logD = 0.0;
        if (takeTautomers) {
            return calcTautomericLogD(pH);
        }
        // Moving pHLower to the requested pH also changes getpHLowerLimit, and it makes
        // isNewpKaCalc initialize the pKa arrays on this call.
        if (newCalc) {  // The first calculation has to be started at pHLower
            pHLower = pH;
            atomiclogP = new LogPPredictorImpl();
            atomiclogP.setTrainingResults(userResults);
            atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);
            ionizer = new Ionizer();
            atomiclogP.setIonizer(ionizer);
            ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);
            
            ionizer.calcMicroSpecies();
            ionCount = ionizer.getIonizableAtomCount();
            aromaticAzaError = ionizer.getAromaticAzaError();
            covalentHydrationError = ionizer.getCovalentHydrationFlag();
            newCalc = false;
            atomiclogP.setCloridIonConcentration(cAnion);
            atomiclogP.setNaKIonConcentration(cKation);
        } else {
            atomiclogP.setIonizer(ionizer);
        }

        if (ionCount != 0) {
            ionizer.setlogDFlag(true);
            // Without an existing distribution, the distribution is computed before the
            // species-set check. Otherwise the set is checked first, then order and distribution
            // are recalculated at the new pH.
            if (!ionizer.speciesDistribution) {
                ionizer.calcMsDistribution(pH);
                calcNewMicroSpecSet(pH);
                storeMslogP();
            } else {
                calcNewMicroSpecSet(pH);
                if (newMspSetDefined) {
                    storeMslogP();
                }
                ionizer.recalcSpeciesOrder(pH);
                ionizer.calcMsDistribution(pH);
            }
            logD = computelogD();
            ionizer.setlogDFlag(false);
        } else if (ionCount == 0) {
            atomiclogP.setIonizer(ionizer);
            atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
            logD = atomiclogP.predict(molCopy);
        }
        return logD;
    }

    private void setpHlogDPoint(int i) {
        pHlogD[i] = computelogD();
    }

    /**
     * logD = log10(sum 10^logP_i * d_i / sum d_i). For example, logPs 2 and 0 with distributions
     * 0.9 and 0.1 give log10((90 + 0.1) / 1.0) ≈ 1.95. If all distributions are zero, the result
     * is NaN.
     */
    private double computelogD() {
        int mspCount = ionizer.getMicroSpeciesCount();
        double sumMslogP = 0.0;
        double sumMsDist = 0.0;
        double mslogP;
        double msDist;

        for (int i = 0; i < mspCount; i++) {
            mslogP = Math.pow(10.0, msplogP[i]);
            msDist = ionizer.getMsDist(i);
            sumMslogP += mslogP * msDist;
            sumMsDist += msDist;
        }

        return Math.log(sumMslogP / sumMsDist) / ln10;
    }

    /**
     * At pHLower it computes and caches the basic and acidic pKa of each ionizable atom. A new set
     * is signalled when the pKa midpoint lies strictly between currentpH and the Ionizer's major
     * pH (a negative product) and the two pKas differ by less than 12; the major pH then moves to
     * currentpH. Example: pKas 4 and 8 with a step from 5 to 7 give (14-12)*(10-12) = -4, so the
     * set is rebuilt.
     */
    private boolean isNewpKaCalc(double currentpH) {
        if (currentpH == pHLower) {
            io = new int[ionCount];
            io = ionizer.getIonizableAtoms();
            ionizer.calcpKa(0.0);
            ionizer.recalcSpeciesOrder(currentpH);
            ionizer.calcMsDistribution(currentpH);
            bpKa = new double[ionCount];
            apKa = new double[ionCount];
            for (int i = 0; i < ionCount; i++) {
                bpKa[i] = Double.NaN;
                apKa[i] = Double.NaN;
                bpKa[i] = ionizer.getpKa(io[i], Ionizer.BASIC); // basic pKa
                apKa[i] = ionizer.getpKa(io[i], Ionizer.ACIDIC); // acidic pKa
            }
        }
        // is there an ionizable atom such that the npKa lies between the new and the last pH?
        for (int i = 0; i < ionCount; i++) {
            if (!Double.isNaN(bpKa[i]) && !Double.isNaN(apKa[i])) {
                if ((2 * currentpH - (bpKa[i] + apKa[i])) 
                        * (2 * ionizer.getMajorpH() - (bpKa[i] + apKa[i])) < 0.0) {
                    if (Math.abs(bpKa[i] - apKa[i]) < 12.0) {
                        ionizer.setMajorpH(currentpH);
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * A rebuild takes a fresh clone of mol, so the species come from the standardized input rather
     * than the previous working copy.
     */
    private void calcNewMicroSpecSet(double currentpH) {
        newMspSetDefined = false;
        if (isNewpKaCalc(currentpH)) {
            molCopy = mol.cloneMoleculeWithDocument();
            ionizer.setMolecule(molCopy);
            ionizer.calcMicroSpecies();
            ionizer.calcMsDistribution(currentpH);
            newMspSetDefined = true;
        }
    }

    /**
     * Builds a new Tautomerization and logP predictor on every call and averages 10^logP over the
     * qualifying tautomers, weighted by their distribution. If no tautomer passes the threshold,
     * 0/0 gives NaN.
     */
    private double calcTautomericLogD(double pH) {
        tautomer = new Tautomerization();
        molCopy = mol.cloneMoleculeWithDocument();
        molCopy.dearomatize();        
        molCopy.aromatize(2);
        tautomer.setMolecule(molCopy);
        tautomer.setTakeDominantTautomers(true);
        tautomer.setpH(pH);
        tautomer.calcDominantTautomerDistribution();
        
        int tCount = tautomer.getTCount();
        double numerator =  0.0;
        double denominator = 0.0;
        
        atomiclogP = new LogPPredictorImpl();
        atomiclogP.setTrainingResults(userResults);
        atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);
        
        double logPTaut = Double.NaN;
        for (int i = 0; i < tCount; i++) {
            // This local shadows the field mol, so the stored molecule is left as it is.
            Molecule mol = tautomer.getTMolecule(i);
            
            double mspDist = tautomer.getTauDistribution(i);
            mol.aromatize(1);
            // only tautomers above the distribution threshold contribute
            if (mspDist > 0.1) {
                atomiclogP.setLogPMethod(LogPPredictor.MethodType.IONIC);
                logPTaut = atomiclogP.predict(mol);
                numerator +=  Math.pow(10.0, logPTaut) * mspDist;
                denominator = denominator + mspDist;
            }
        }    
        return  Math.log(numerator / denominator) / ln10;  //LOGd
    }
}
