package beldetia.calculations;

import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Ionization of molecules with more ionizable sites than the microspecies model of
 * {@link Ionizer} takes (proteins, peptides): the sites titrate independently, each with its
 * pKa (from {@link Ionizer} on the neutral form, with the correction library if set: the macro
 * pKa where its microspecies model holds the sites, else the micro pKa). The
 * macrospecies are the charge states: with N sites the binding polynomial of the protons is the
 * product of (1 + [H+] K) over the sites, so the share of the state with k bound protons at a
 * pH follows from the probabilities 1 / (1 + 10^(pH - pKa)) of each site, and the macro pKa
 * values are the stepwise constants between the states.
 */
public class ProteinIonization {

    private Molecule mol;

    private String correctionLibrary;

    private int prefixType = 1;

    private double acidicUpperLimit = 20.0;

    private double basicLowerLimit = -10.0;

    private double pHLower = 0.0;

    private double pHUpper = 14.0;

    private double pHStep = 1.0;

    private MProgressMonitor progressMonitor;

    private Ionizer ionizer;

    /** Atom index of each site. */
    private int[] sites = new int[0];

    /** pKa of each site. */
    private double[] sitepKa = new double[0];

    /** Ionizer.ACIDIC or Ionizer.BASIC for each site. */
    private int[] siteType = new int[0];

    /** Charge of the structure outside the sites, in the neutral form. */
    private int fixedCharge;

    private double[] pHPoints = new double[0];

    /** Share (percent) of each macrospecies (most protonated first) at each pH point. */
    private double[][] distribution = new double[0][];

    /** Isoelectric point, NaN if the net charge does not change sign between pH 0 and 14. */
    private double pI = Double.NaN;

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        ionizer = null;
        distribution = new double[0][];
        pI = Double.NaN;
    }

    /**
     * Sets the correction library (a pKa training result) by its absolute path.
     */
    public void setCorrectionLibraryAbsolutePath(String path) {
        correctionLibrary = path;
    }

    /**
     * Sets the pKa prefix type of the pKa sets (see {@link Ionizer#setpKaPrefixType(int)}).
     */
    public void setpKaPrefixType(int type) {
        prefixType = type;
    }

    /**
     * Sets the largest acidic pKa taken as a site.
     */
    public void setAcidicpKaUpperLimit(double value) {
        acidicUpperLimit = value;
    }

    /**
     * Sets the smallest basic pKa taken as a site.
     */
    public void setBasicpKaLowerLimit(double value) {
        basicLowerLimit = value;
    }

    /**
     * Sets the lower pH limit of the distribution.
     */
    public void setpHL(double value) {
        pHLower = value;
    }

    /**
     * Sets the upper pH limit of the distribution.
     */
    public void setpHU(double value) {
        pHUpper = value;
    }

    /**
     * Sets the pH step of the distribution.
     */
    public void setpHS(double value) {
        pHStep = value;
    }

    /**
     * Sets the monitor that is told the progress of the distribution and may cancel it.
     */
    public void setProgressMonitor(MProgressMonitor monitor) {
        progressMonitor = monitor;
    }

    /**
     * Finds the ionizable sites of the neutral form of the molecule and their pKa: the macro pKa
     * of the microspecies model of {@link Ionizer} where it holds the sites, else the micro pKa.
     */
    public void calcMacropKa() {
        Molecule neutral = mol.cloneMolecule();
        Tautomerization.neutralize(neutral);
        // The microspecies model is tried first. If it overflows, the pKa values come from the
        // micro pKa calculation instead.
        ionizer = createIonizer(neutral, false);
        ionizer.calculatepKa();
        if (ionizer.getIonOverflowStatus()) {
            ionizer = createIonizer(neutral, true);
            ionizer.initMsCalculation();
        }
        List<Integer> atoms = new ArrayList<Integer>();
        List<Double> values = new ArrayList<Double>();
        List<Integer> types = new ArrayList<Integer>();
        // Reset, since calcMacropKa runs again for calcIsoelectricPoint and getMajorMicroSpecies.
        fixedCharge = 0;
        for (int i = 0; i < neutral.getAtomCount(); i++) {
            // After a critical error no atom becomes a site, and the charge of every atom goes
            // into fixedCharge.
            int type = ionizer.hasCriticalError() ? Ionizer.UNKNOWN : ionizer.getpKaType(i);
            double pKa = type == Ionizer.UNKNOWN ? Double.NaN : ionizer.getpKa(i, type);
            // Acidic sites are kept only up to the acidic limit and basic sites only from the
            // basic limit. The same limits are also passed to the Ionizer.
            if (!Double.isNaN(pKa) && (type == Ionizer.ACIDIC ? pKa <= acidicUpperLimit : pKa >= basicLowerLimit)) {
                atoms.add(i);
                values.add(pKa);
                types.add(type);
            } else {
                fixedCharge += neutral.getAtom(i).getCharge();
            }
        }
        sites = new int[atoms.size()];
        sitepKa = new double[atoms.size()];
        siteType = new int[atoms.size()];
        for (int k = 0; k < sites.length; k++) {
            sites[k] = atoms.get(k);
            sitepKa[k] = values.get(k);
            siteType[k] = types.get(k);
            // Together with the loop above, the charges of all atoms of the neutral form end up in
            // fixedCharge.
            fixedCharge += neutral.getAtom(sites[k]).getCharge();
        }
    }

    private Ionizer createIonizer(Molecule neutral, boolean micro) {
        Ionizer ion = new Ionizer();
        ion.micropKaCalc = micro;
        ion.setModelType(true);
        ion.setpKaPrefixType(prefixType);
        ion.setAcidicpKaUpperLimit(acidicUpperLimit);
        ion.setBasicpKaLowerLimit(basicLowerLimit);
        ion.setMolecule(neutral);
        ion.setCorrectionLibraryAbsolutePath(correctionLibrary);
        return ion;
    }

    /**
     * Calculates the share of each macrospecies at the pH points.
     */
    public void calcMacroSpeciesDistribution() {
        calcpHPoints();
        // Row sites.length - k holds the state with k bound protons, so row 0 is the fully
        // protonated one.
        distribution = new double[sites.length + 1][pHPoints.length];
        if (progressMonitor != null) {
            progressMonitor.setMaximum(pHPoints.length);
        }
        for (int p = 0; p < pHPoints.length; p++) {
            // After a cancel, the remaining pH columns stay at 0 percent.
            if (progressMonitor != null && progressMonitor.isCanceled()) {
                break;
            }
            double[] bound = boundProtons(pHPoints[p]);
            for (int k = 0; k < bound.length; k++) {
                distribution[sites.length - k][p] = 100 * bound[k];
            }
            if (progressMonitor != null) {
                progressMonitor.setProgressValue(p + 1);
            }
        }
    }

    /** Sets the pH points from the lower limit to the upper limit by the step (one point if the step is 0). */
    private void calcpHPoints() {
        // The 1e-9 keeps the upper limit as a point despite rounding in the division. For example,
        // 0 to 14 by 1 gives 15 points. An upper limit below the lower one gives a count of 0 or
        // less, and the array is then empty.
        int n = pHStep > 0 ? (int) Math.floor((pHUpper - pHLower) / pHStep + 1e-9) + 1 : 1;
        pHPoints = new double[Math.max(n, 0)];
        for (int p = 0; p < pHPoints.length; p++) {
            pHPoints[p] = pHLower + p * pHStep;
        }
    }

    /**
     * Calculates the sites ({@link #calcMacropKa()}), the isoelectric point (the pH between 0
     * and 14 where the net charge changes sign) and the net charge at the pH points.
     */
    public void calcIsoelectricPoint() {
        calcMacropKa();
        pI = Double.NaN;
        double lo = 0.0;
        double hi = 14.0;
        // Each site term falls as the pH rises, so the net charge falls. A sign change between 0
        // and 14 therefore brackets exactly one root. About 24 halvings bring the 14-unit interval
        // under 1e-6.
        if (!getCriticalErrorFlag() && netCharge(lo) > 0 && netCharge(hi) < 0) {
            // the net charge falls with the pH: bisection
            while (hi - lo > 1e-6) {
                double mid = (lo + hi) / 2;
                if (netCharge(mid) > 0) {
                    lo = mid;
                } else {
                    hi = mid;
                }
            }
            pI = (lo + hi) / 2;
        }
        // The returned charges are not kept; the call sets pHPoints from the current limits.
        getChargepHDistribution();
    }

    /**
     * Returns the isoelectric point, NaN if there is none, after {@link #calcIsoelectricPoint()}.
     */
    public double getpI() {
        return pI;
    }

    /**
     * Returns the net charge at the pH points of the current limits and step (which
     * {@link #getpHPoints()} then gives), after {@link #calcIsoelectricPoint()}.
     */
    public double[] getChargepHDistribution() {
        calcpHPoints();
        double[] charges = new double[pHPoints.length];
        for (int p = 0; p < pHPoints.length; p++) {
            charges[p] = netCharge(pHPoints[p]);
        }
        return charges;
    }

    /**
     * Returns true if the pKa calculation found the structure inconsistent.
     */
    public boolean getCriticalErrorFlag() {
        // False until calcMacropKa has created an Ionizer.
        return ionizer != null && ionizer.hasCriticalError();
    }

    /** Mean net charge at a pH: the fixed charge, minus the acids, plus the bound protons. */
    private double netCharge(double pH) {
        double charge = fixedCharge;
        for (int j = 0; j < sites.length; j++) {
            // The protonated fraction f adds f for a base and f - 1 for an acid. At pH = pKa this
            // is +0.5 and -0.5 respectively.
            charge += 1 / (1 + Math.pow(10, pH - sitepKa[j])) - (siteType[j] == Ionizer.ACIDIC ? 1 : 0);
        }
        return charge;
    }

    /** Probability of each number of bound protons at a pH (independent sites). */
    private double[] boundProtons(double pH) {
        double[] dist = new double[sites.length + 1];
        // Before any site is added, zero bound protons has probability 1.
        dist[0] = 1;
        for (int j = 0; j < sites.length; j++) {
            double p = 1 / (1 + Math.pow(10, pH - sitepKa[j]));
            // Adds one site to the distribution. The count runs downward so dist[k - 1] still
            // holds the value from before this site. Two sites with p = 0.5 give 0.25, 0.5, 0.25.
            for (int k = j + 1; k >= 0; k--) {
                dist[k] = dist[k] * (1 - p) + (k > 0 ? dist[k - 1] * p : 0);
            }
        }
        return dist;
    }

    /**
     * Returns the number of macrospecies (charge states), after {@link #calcMacropKa()}.
     */
    public int getMacroSpeciesCount() {
        return sites.length + 1;
    }

    /**
     * Returns the share (percent) of a macrospecies at the pH points.
     * @param index the macrospecies, 0 the most protonated
     */
    public double[] getMacroSpeciesDistribution(int index) {
        return distribution[index];
    }

    /**
     * Returns the charge of a macrospecies.
     * @param index the macrospecies, 0 the most protonated
     */
    public int getMacroSpeciesCharge(int index) {
        int acids = 0;
        for (int t : siteType) {
            acids += t == Ionizer.ACIDIC ? 1 : 0;
        }
        // Index 0 has every site protonated; each higher index has one proton fewer and one charge
        // less.
        return fixedCharge + (sites.length - index) - acids;
    }

    /**
     * Returns the pH points of the distribution.
     */
    public double[] getpHPoints() {
        return pHPoints;
    }

    private int site(int atom) {
        for (int k = 0; k < sites.length; k++) {
            if (sites[k] == atom) {
                return k;
            }
        }
        return -1;
    }

    /**
     * Returns the pKa of an atom, NaN if it is no site.
     */
    public double getMacropKa(int atom) {
        int k = site(atom);
        return k < 0 ? Double.NaN : sitepKa[k];
    }

    /**
     * Returns the pKa of an atom of the given type ({@link Ionizer#ACIDIC} or
     * {@link Ionizer#BASIC}), NaN if it has none of that type.
     */
    public double getMacropKa(int atom, int type) {
        int k = site(atom);
        return k < 0 || siteType[k] != type ? Double.NaN : sitepKa[k];
    }

    /**
     * Returns the pKa values of an atom of a type, null if it has none.
     */
    public double[] getpKaSet(int atom, int type) {
        double pKa = getMacropKa(atom, type);
        return Double.isNaN(pKa) ? null : new double[] {pKa};
    }

    /**
     * Returns {@link Ionizer#ACIDIC}, {@link Ionizer#BASIC} or {@link Ionizer#UNKNOWN} for an atom.
     */
    public int getMacropKaType(int atom) {
        int k = site(atom);
        return k < 0 ? Ionizer.UNKNOWN : siteType[k];
    }

    /**
     * Returns the major microspecies at a pH: each site of the neutral form protonated or
     * deprotonated as its pKa and the pH give.
     * @param pH the pH
     * @param mol the molecule
     */
    public Molecule getMajorMicroSpecies(double pH, Molecule mol) {
        // This replaces the molecule and the results of any earlier calculation.
        setMolecule(mol);
        calcMacropKa();
        Molecule ms = mol.cloneMolecule();
        Tautomerization.neutralize(ms);
        for (int k = 0; k < sites.length; k++) {
            MolAtom a = ms.getAtom(sites[k]);
            // At a pH equal to the pKa the site stays neutral.
            boolean ionized = siteType[k] == Ionizer.ACIDIC ? sitepKa[k] < pH : sitepKa[k] > pH;
            // Atoms that already carry a charge are left unchanged.
            if (ionized && a.getCharge() == 0) {
                a.setCharge(siteType[k] == Ionizer.ACIDIC ? -1 : 1);
                a.setImplicitHcount(-1);
            }
        }
        return ms;
    }
}
