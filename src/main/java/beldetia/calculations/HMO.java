package beldetia.calculations;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * Hueckel molecular orbitals of a delocalization island of {@link Charge}: the island atoms are
 * given with {@link #setHMOVariables}; {@link #calcHMO} diagonalizes the Hueckel matrix (Coulomb
 * parameter h and resonance parameter k of Streitwieser for the hetero atoms, h = -0.5 for
 * hyperconjugated carbons) and fills the pi electrons into the orbitals, the lowest energy first.
 * <p>
 * Indexes: {@link #map} gives for each atom of the molecule its one-based row in the island
 * (0 for atoms outside); {@link #orbType} is one-based too (1 for an occupied orbital, 0 for an
 * empty one); the columns of {@link #getEigenVector()} are the orbitals, zero-based, the lowest
 * energy first.
 */
public class HMO {

    /** One-based island row of each atom, 0 outside the island. */
    public int[] map;

    /** One-based occupation flag of each orbital: 1 occupied, 0 empty. */
    public int[] orbType;

    private Molecule mol;

    private boolean pKaType = false;

    private int[] island = new int[0];

    private int[] hyperC;

    private int[] aza;

    private double[] eigenValues;

    private double[][] eigenVector;

    private double[] totalCharge;

    /**
     * Creates the calculation for a molecule.
     */
    public HMO(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Sets the calculation type.
     * @param pKaType true for the parameters of the pKa calculation (aza nitrogens of amidines and
     *        guanidines as pyridine-like), false for the plain ones
     */
    public void setHMOCalcType(boolean pKaType) {
        this.pKaType = pKaType;
    }

    /**
     * Sets the island.
     * @param molAtoms the number of atoms of the molecule
     * @param mol the molecule
     * @param sAtoms the island atoms (the first deloclength entries)
     * @param deloclength the number of island atoms
     * @param hyperC 1 for the hyperconjugated carbons
     * @param carboxy the polar group marks of the atoms (-1 for none)
     * @param aza the aza partner of each nitrogen, -1 for none
     */
    public void setHMOVariables(int molAtoms, Molecule mol, int[] sAtoms, int deloclength, int[] hyperC,
            int[] carboxy, int[] aza) {
        this.mol = mol;
        // Only the first deloclength entries are copied, so later changes to sAtoms do not reach
        // the island.
        this.island = Arrays.copyOf(sAtoms, deloclength);
        this.hyperC = hyperC;
        this.aza = aza;
        this.map = new int[molAtoms];
        for (int k = 0; k < island.length; k++) {
            // The rows are one-based so that 0 can mark atoms outside the island.
            map[island[k]] = k + 1;
        }
    }

    /**
     * Calculates the orbitals of the island and their occupation.
     */
    public void calcHMO(Molecule mol) {
        int n = island.length;
        double[][] a = new double[n][n];
        int electrons = 0;
        for (int p = 0; p < n; p++) {
            MolAtom at = mol.getAtom(island[p]);
            // The atom index is passed because the hyperC and aza lookups in coulomb are by
            // molecule index.
            a[p][p] = coulomb(island[p], at);
            electrons += electrons(at);
            for (int q = 0; q < n; q++) {
                if (q != p) {
                    // Only bonded island pairs get a resonance term, and all other off-diagonal
                    // entries stay 0.
                    MolBond b = at.getBondTo(mol.getAtom(island[q]));
                    if (b != null) {
                        a[p][q] = resonance(at, mol.getAtom(island[q]));
                    }
                }
            }
        }
        JLinAlg.Matrix h = new JLinAlg.Matrix(a);
        JLinAlg.matrixJacobiDiagonalize(h);
        JLinAlg.Matrix d = h.aEVa, v = h.aLEV;
        Integer[] order = new Integer[n];
        for (int p = 0; p < n; p++) {
            order[p] = p;
        }
        // Eigenvalues are sorted by x, largest first. With beta < 0 this puts the lowest energy
        // first.
        Arrays.sort(order, (o1, o2) -> Double.compare(d.getElement(o2, o2), d.getElement(o1, o1)));
        eigenValues = new double[n];
        eigenVector = new double[n][n];
        // orbType is one-based, so orbital o sits at o + 1. Entries 0 and n + 1 stay 0.
        orbType = new int[n + 2];
        for (int o = 0; o < n; o++) {
            eigenValues[o] = d.getElement(order[o], order[o]);
            for (int p = 0; p < n; p++) {
                eigenVector[p][o] = v.getElement(order[o], p);
            }
        }
        int left = electrons;
        double[] density = new double[n];
        // Two electrons go into each orbital. An odd count leaves the last orbital singly occupied
        // but still flagged 1: 5 electrons fill orbitals 0 and 1 and put one in orbital 2.
        for (int o = 0; o < n && left > 0; o++) {
            int occ = Math.min(2, left);
            orbType[o + 1] = 1;
            for (int p = 0; p < n; p++) {
                density[p] += occ * eigenVector[p][o] * eigenVector[p][o];
            }
            left -= occ;
        }
        totalCharge = null;
        if (n > 0) {
            totalCharge = new double[n];
            for (int p = 0; p < n; p++) {
                // The charge is the electrons given less the density, so it is positive where
                // electrons flowed away.
                totalCharge[p] = electrons(mol.getAtom(island[p])) - density[p];
            }
        }
    }

    private int electrons(MolAtom at) {
        int charge = at.getCharge();
        if (at.getAtno() == 6) {
            // hyperC is indexed through the field molecule, so the atoms must belong to the
            // molecule set in setHMOVariables. A hyperconjugated carbon gives 2, a cation 0, an
            // anion 2, and a neutral carbon 1.
            return hyperC != null && hyperC[mol.indexOf(at)] == 1 ? 2 : charge > 0 ? 0 : charge < 0 ? 2 : 1;
        }
        for (int b = 0; b < at.getBondCount(); b++) {
            int t = at.getBond(b).getType();
            if (t == 2 || t == 3) {
                return 1;
            }
        }
        return at.getAtno() == 7 && charge > 0 ? 1 : 2;
    }

    private double coulomb(int idx, MolAtom at) {
        switch (at.getAtno()) {
            case 6:
                return hyperC != null && hyperC[idx] == 1 ? -0.5 : 0;
            case 7:
                if (at.getCharge() > 0) {
                    return 2.0;
                }
                // In pKa mode a nitrogen with an aza partner takes the pyridine-like value 0.5
                // even when it gives two electrons.
                return electrons(at) == 1 || (pKaType && aza != null && aza[idx] >= 0) ? 0.5 : 1.5;
            case 8:
                return electrons(at) == 1 ? 1.0 : 2.0;
            case 16:
                return 0.0;
            case 9:
                return 3.0;
            case 17:
                return 2.0;
            case 35:
                return 1.5;
            default:
                return 1.0;
        }
    }

    private double resonance(MolAtom a1, MolAtom a2) {
        // A bond takes the parameters of its hetero atom, the first one when both are hetero
        // atoms.
        MolAtom x = a1.getAtno() != 6 ? a1 : a2;
        switch (x.getAtno()) {
            case 6:
                return hyperC != null && (hyperC[mol.indexOf(a1)] == 1 || hyperC[mol.indexOf(a2)] == 1) ? 0.7 : 1.0;
            case 7:
                return electrons(x) == 1 ? 1.0 : 0.8;
            case 8:
                return electrons(x) == 1 ? 1.0 : 0.8;
            case 16:
                return 0.6;
            case 9:
                return 0.7;
            case 17:
                return 0.4;
            case 35:
                return 0.3;
            default:
                return 0.5;
        }
    }

    /**
     * Returns the pi charge of each island atom (electrons given less density), null before a
     * calculation or for an empty island.
     */
    public double[] getTotalCharge() {
        return totalCharge;
    }

    /**
     * Returns the orbital coefficients: row = island atom (map - 1), column = orbital, the lowest
     * energy first.
     */
    public double[][] getEigenVector() {
        return eigenVector;
    }
}
