package beldetia.calculations;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Hueckel molecular orbital analysis of the pi system of a molecule: orbital energies and
 * coefficients, pi energy, pi electron and charge densities, and the Wheland localization
 * energies of electrophilic and nucleophilic attack at the aromatic CH atoms with the order of
 * reactivity they give.
 * <p>
 * Energies are in units of beta (E = alpha + x beta, beta &lt; 0): an eigenvalue x is the
 * orbital energy, the pi energy is the sum of the occupied x, and a localization energy is the
 * pi energy lost when the attacked atom leaves the pi system (the lower, the more reactive).
 * The pi system is formed by the atoms with a double or aromatic bond, and by the hetero atoms
 * (N, O, S, halogens) and charged carbon atoms next to them.
 * <p>
 * A hetero atom X has the Coulomb integral alpha + h beta and its bond the resonance integral
 * k beta, with Streitwieser's values (carbon: h = 0, k = 1).
 */
public class HuckelAnalysis {

    private Molecule mol;

    private MoleculeGraph arom;

    /** Atom indexes of the pi system. */
    private int[] pi = new int[0];

    /** Pi electrons given by each pi atom. */
    private int[] electrons = new int[0];

    private double[] h = new double[0];

    private double[][] k = new double[0][0];

    private double[] eigenValues;

    /** Orbital coefficients: row j is orbital j over the pi atoms. */
    private double[][] eigenVectors;

    private double totalPiEnergy = Double.NaN;

    private double[] piDensity;

    private double[] chargeDensity;

    private double[] elecLocEnergy;

    private double[] nucLocEnergy;

    private int[] elecOrder;

    private int[] nucOrder;

    private boolean criticalError = false;

    private boolean resultAvailable = false;

    /**
     * Creates an analysis.
     * @param hmo true for the plugin's HMO flavour, false for its pi pairing flavour; both take
     *        the heteroatom parameters
     */
    public HuckelAnalysis(boolean hmo) {
    }

    /**
     * Sets the molecule and finds its pi system.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        // Aromatizing a clone leaves the input bond types unchanged. All per-atom results are
        // indexed by the atoms of this clone.
        arom = (MoleculeGraph) mol.clone();
        arom.aromatize(MoleculeGraph.AROM_GENERAL);
        // Everything is reset before the valence check, so a critical error never leaves results
        // of an earlier molecule.
        criticalError = false;
        resultAvailable = false;
        eigenValues = new double[0];
        eigenVectors = new double[0][];
        piDensity = null;
        chargeDensity = null;
        elecLocEnergy = null;
        nucLocEnergy = null;
        elecOrder = null;
        nucOrder = null;
        totalPiEnergy = Double.NaN;
        for (int i = 0; i < arom.getAtomCount(); i++) {
            MolAtom a = arom.getAtom(i);
            // the pentavalent N=O nitrogen of nitro groups and N-oxides passes, as in Charge
            if (a.hasValenceError() && !(a.getValence() > 4 && Charge.isRNO(a))) {
                criticalError = true;
                return;
            }
        }
        findPiSystem();
    }

    private boolean hasPiBond(MolAtom a) {
        for (int b = 0; b < a.getBondCount(); b++) {
            int t = a.getBond(b).getType();
            if (t == MolBond.DOUBLE || t == MolBond.AROMATIC || t == MolBond.TRIPLE) {
                return true;
            }
        }
        return false;
    }

    private void findPiSystem() {
        int n = arom.getAtomCount();
        boolean[] in = new boolean[n];
        for (int i = 0; i < n; i++) {
            in[i] = hasPiBond(arom.getAtom(i));
        }
        boolean[] donor = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = arom.getAtom(i);
            int z = a.getAtno();
            boolean lonePair = z == 7 || z == 8 || z == 16 || z == 9 || z == 17 || z == 35 || z == 53
                    || (z == 6 && a.getCharge() != 0);
            // This is a single pass: a lone-pair atom joins only next to an atom with a pi bond.
            // Two such atoms bonded only to each other do not pull each other in.
            if (!in[i] && lonePair) {
                for (int b = 0; b < a.getBondCount(); b++) {
                    if (in[arom.indexOf(a.getLigand(b))]) {
                        donor[i] = true;
                    }
                }
            }
        }
        int m = 0;
        for (int i = 0; i < n; i++) {
            m += in[i] || donor[i] ? 1 : 0;
        }
        pi = new int[m];
        electrons = new int[m];
        h = new double[m];
        k = new double[m][m];
        int[] pos = new int[n];
        Arrays.fill(pos, -1);
        // Pi rows follow the atom order. pos maps an atom to its row, or -1 outside the pi system.
        for (int i = 0, j = 0; i < n; i++) {
            if (in[i] || donor[i]) {
                pos[i] = j;
                pi[j] = i;
                setCoulomb(j, arom.getAtom(i), donor[i]);
                j++;
            }
        }
        for (int b = 0; b < arom.getBondCount(); b++) {
            MolBond bond = arom.getBond(b);
            int p = pos[arom.indexOf(bond.getAtom1())], q = pos[arom.indexOf(bond.getAtom2())];
            // Only bonds with both ends in the pi system get a k, set symmetrically. Unbonded
            // pairs stay 0.
            if (p >= 0 && q >= 0) {
                double kk = resonance(arom.getAtom(pi[p]), arom.getAtom(pi[q]));
                k[p][q] = kk;
                k[q][p] = kk;
            }
        }
    }

    /** Sets the pi electrons and the Coulomb parameter h of a pi atom. */
    private void setCoulomb(int j, MolAtom a, boolean donor) {
        int z = a.getAtno();
        int charge = a.getCharge();
        // A pyrrole-like nitrogen is neutral, has three neighbors counting implicit hydrogens, and
        // has no double bond. It gives two electrons.
        boolean pyrroleType = z == 7 && a.getBondCount() + a.getImplicitHcount() == 3 && charge == 0
                && !hasDoubleBond(a);
        if (z == 6) {
            electrons[j] = charge > 0 ? 0 : charge < 0 ? 2 : 1;
        } else {
            // A hetero atom gives two electrons when it is a donor, pyrrole-like, or is not
            // nitrogen and has no double bond; otherwise it gives one.
            electrons[j] = donor || pyrroleType || (z != 7 && !hasDoubleBond(a)) ? 2 : 1;
        }
        if (z == 6) {
            h[j] = 0;
            return;
        }
        switch (z) {
            case 7: h[j] = charge > 0 ? 2.0 : electrons[j] == 2 ? 1.5 : 0.5; break;
            case 8: h[j] = charge > 0 ? 2.5 : electrons[j] == 2 ? 2.0 : 1.0; break;
            case 16: h[j] = 0.0; break;
            case 9: h[j] = 3.0; break;
            case 17: h[j] = 2.0; break;
            case 35: h[j] = 1.5; break;
            default: h[j] = 1.0; break;
        }
    }

    private boolean hasDoubleBond(MolAtom a) {
        for (int b = 0; b < a.getBondCount(); b++) {
            if (a.getBond(b).getType() == MolBond.DOUBLE) {
                return true;
            }
        }
        return false;
    }

    /** The resonance parameter k of a bond. */
    private double resonance(MolAtom a1, MolAtom a2) {
        MolAtom x = a1.getAtno() != 6 ? a1 : a2;
        switch (x.getAtno()) {
            case 6: return 1.0;
            // A nitrogen with a double bond or at most two neighbors takes k = 1.0; a
            // three-connected one takes 0.8.
            case 7: return hasDoubleBond(x) || x.getBondCount() + x.getImplicitHcount() <= 2 ? 1.0 : 0.8;
            case 8: return hasDoubleBond(x) ? 1.0 : 0.8;
            case 16: return 0.6;
            case 9: return 0.7;
            case 17: return 0.4;
            case 35: return 0.3;
            default: return 0.5;
        }
    }

    /**
     * Diagonalizes the Hueckel matrix of the pi atoms not excluded and fills the eigenvalues
     * (descending) and the orbitals.
     * @return {eigenvalues, orbitals...} as rows: row 0 the eigenvalues, row j + 1 orbital j
     */
    private double[][] solve(int excluded) {
        int m = pi.length;
        int[] keep = new int[m];
        int c = 0;
        for (int j = 0; j < m; j++) {
            // Passing -1 keeps every pi atom.
            if (j != excluded) {
                keep[c++] = j;
            }
        }
        double[][] a = new double[c][c];
        for (int p = 0; p < c; p++) {
            a[p][p] = h[keep[p]];
            for (int q = 0; q < c; q++) {
                if (p != q) {
                    a[p][q] = k[keep[p]][keep[q]];
                }
            }
        }
        JLinAlg.Matrix hm = new JLinAlg.Matrix(a);
        JLinAlg.matrixJacobiDiagonalize(hm);
        JLinAlg.Matrix d = hm.aEVa, v = hm.aLEV;
        Integer[] order = new Integer[c];
        for (int p = 0; p < c; p++) {
            order[p] = p;
        }
        // Sorting by x, largest first, puts the lowest energy first since beta < 0.
        Arrays.sort(order, (o1, o2) -> Double.compare(d.getElement(o2, o2), d.getElement(o1, o1)));
        double[][] res = new double[c + 1][];
        res[0] = new double[c];
        for (int o = 0; o < c; o++) {
            res[0][o] = d.getElement(order[o], order[o]);
            // Each orbital row spans all m pi atoms, so columns keep their pi index. The excluded
            // atom's coefficient stays 0.
            res[o + 1] = new double[m];
            for (int p = 0; p < c; p++) {
                res[o + 1][keep[p]] = v.getElement(order[o], p);
            }
        }
        return res;
    }

    /** Sum of the occupied orbital energies with the given number of electrons. */
    private static double piEnergy(double[] values, int nElectrons) {
        double e = 0;
        // Electrons beyond two per orbital have nowhere to go and are dropped, and an odd count
        // half-fills the last orbital.
        for (int o = 0; o < values.length && nElectrons > 0; o++) {
            int occ = Math.min(2, nElectrons);
            e += occ * values[o];
            nElectrons -= occ;
        }
        return e;
    }

    private int electronCount() {
        int s = 0;
        for (int e : electrons) {
            s += e;
        }
        return s;
    }

    /**
     * Calculates the orbital energies and coefficients and the pi energy.
     */
    public void calcHMOPiEnergy() {
        if (criticalError || pi.length == 0) {
            return;
        }
        double[][] r = solve(-1);
        eigenValues = r[0];
        // Row 0 holds the eigenvalues, and the rows after it are the orbitals.
        eigenVectors = Arrays.copyOfRange(r, 1, r.length);
        totalPiEnergy = piEnergy(eigenValues, electronCount());
        resultAvailable = true;
    }

    /**
     * Calculates the pi electron density and the pi charge density (electrons given by the atom
     * less its density) of the pi atoms; other atoms get NaN.
     */
    public void calcHMOChargeDensity() {
        if (criticalError) {
            return;
        }
        // The orbitals are recalculated on every call, so the densities always match the current
        // pi system.
        calcHMOPiEnergy();
        int n = arom.getAtomCount();
        piDensity = new double[n];
        chargeDensity = new double[n];
        Arrays.fill(piDensity, Double.NaN);
        Arrays.fill(chargeDensity, Double.NaN);
        for (int j = 0; j < pi.length; j++) {
            double q = 0;
            int left = electronCount();
            // This is the same filling as piEnergy, so density and pi energy agree on which
            // orbitals are occupied.
            for (int o = 0; o < eigenVectors.length && left > 0; o++) {
                int occ = Math.min(2, left);
                q += occ * eigenVectors[o][j] * eigenVectors[o][j];
                left -= occ;
            }
            piDensity[pi[j]] = q;
            chargeDensity[pi[j]] = electrons[j] - q;
        }
    }

    /**
     * Calculates the localization energies of electrophilic attack (L+) at the aromatic CH atoms
     * and their order (1 for the most reactive; atoms of equal energy share a rank).
     */
    public void calcAtomicElectrophility() {
        double[][] res = localization(-2);
        if (res != null) {
            elecLocEnergy = res[0];
            elecOrder = rank(elecLocEnergy);
        }
    }

    /**
     * Calculates the localization energies of nucleophilic attack (L-) at the aromatic CH atoms
     * and their order.
     */
    public void calcAtomicNucleophility() {
        double[][] res = localization(0);
        if (res != null) {
            nucLocEnergy = res[0];
            nucOrder = rank(nucLocEnergy);
        }
    }

    /**
     * Localization energies: the pi energy of the whole system less that of the system without
     * the attacked atom, whose own electron leaves with it and whose bond to the reagent takes
     * the given change of the remaining pi electrons (-2 for an electrophile, 0 for a
     * nucleophile, relative to the electrons of the others).
     */
    private double[][] localization(int change) {
        if (criticalError) {
            return null;
        }
        calcHMOPiEnergy();
        double[] loc = new double[arom.getAtomCount()];
        Arrays.fill(loc, Double.NaN);
        for (int j = 0; j < pi.length; j++) {
            MolAtom a = arom.getAtom(pi[j]);
            // Only aromatic carbons bearing a hydrogen are attacked, and every other atom keeps
            // NaN.
            if (a.getAtno() != 6 || a.getImplicitHcount() + a.getExplicitHcount() == 0
                    || !isAromatic(a)) {
                continue;
            }
            double[][] r = solve(j);
            // For benzene (6 electrons, 8 beta) an electrophile leaves 6 - 1 + 1 - 2 = 4 electrons
            // in the pentadienyl system (2*sqrt(3) + 2 = 5.464). That gives L+ = 8 - 5.464 =
            // 2.536.
            int rest = electronCount() - electrons[j] + 1 + change;
            loc[pi[j]] = totalPiEnergy - piEnergy(r[0], rest);
        }
        return new double[][] {loc};
    }

    private static boolean isAromatic(MolAtom a) {
        for (int b = 0; b < a.getBondCount(); b++) {
            if (a.getBond(b).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static int[] rank(double[] energies) {
        int[] order = new int[energies.length];
        for (int i = 0; i < energies.length; i++) {
            // Atoms without an energy get -1 and take no part in the ranking.
            if (Double.isNaN(energies[i])) {
                order[i] = -1;
                continue;
            }
            int r = 1;
            double[] seen = new double[energies.length];
            int ns = 0;
            for (double e : energies) {
                // The rank is 1 plus the number of distinct lower energies, with values within
                // 1e-6 counted as one. Energies 2.3, 2.5, 2.5 and 2.1 give ranks 2, 3, 3 and 1.
                if (!Double.isNaN(e) && e < energies[i] - 1e-6) {
                    boolean dup = false;
                    for (int s = 0; s < ns; s++) {
                        dup |= Math.abs(seen[s] - e) < 1e-6;
                    }
                    if (!dup) {
                        seen[ns++] = e;
                        r++;
                    }
                }
            }
            order[i] = r;
        }
        return order;
    }

    /** Returns whether the molecule could not be analysed (e.g. a valence error). */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Returns whether a result was calculated (false for no pi system). */
    public boolean isResultAvailable() {
        return resultAvailable;
    }

    /** Returns the pi energy in units of beta. */
    public double getTotalPiEnergy() {
        return totalPiEnergy;
    }

    /** Returns the orbital energies x (E = alpha + x beta), the lowest energy first. */
    public double[] getRealEigenValue() {
        return eigenValues;
    }

    /** Returns the orbitals over the pi atoms: row j is orbital j, column p pi atom p. */
    public double[][] getEigenVector() {
        // This is null only before setMolecule, which sets an empty array.
        if (eigenVectors == null) {
            return null;
        }
        double[][] res = new double[eigenVectors.length][];
        for (int o = 0; o < res.length; o++) {
            // The rows are copied so callers cannot alter the stored orbitals. The eigenvalue and
            // density getters return their arrays directly.
            res[o] = eigenVectors[o].clone();
        }
        return res;
    }

    /** Returns the orbital coefficients of every atom: row j is orbital j, 0 for other atoms. */
    public double[][] getHuckelOrbital() {
        if (eigenVectors == null) {
            return null;
        }
        double[][] res = new double[eigenVectors.length][arom.getAtomCount()];
        for (int o = 0; o < res.length; o++) {
            for (int j = 0; j < pi.length; j++) {
                // Pi row j is placed at its atom index, so atoms outside the pi system keep 0.
                res[o][pi[j]] = eigenVectors[o][j];
            }
        }
        return res;
    }

    /** Returns the pi electron density of each atom (NaN outside the pi system). */
    public double[] getPiCDens() {
        return piDensity;
    }

    /** Returns the pi charge density of each atom (NaN outside the pi system). */
    public double[] getTotCDens() {
        return chargeDensity;
    }

    /** Returns the electrophilic localization energy of each atom (NaN where not defined). */
    public double[] getElecLocEnergy() {
        return elecLocEnergy;
    }

    /** Returns the nucleophilic localization energy of each atom (NaN where not defined). */
    public double[] getNucLocEnergy() {
        return nucLocEnergy;
    }

    /** Returns the electrophilic reactivity order of each atom (-1 where not defined). */
    public int[] getElectrophilicOrder() {
        return elecOrder;
    }

    /** Returns the nucleophilic reactivity order of each atom (-1 where not defined). */
    public int[] getNucleophilicOrder() {
        return nucOrder;
    }
}
