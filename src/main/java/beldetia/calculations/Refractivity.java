package beldetia.calculations;

import beldetia.struc.Molecule;

/**
 * Molar refractivity (cm3/mol) as the sum of atomic increments, each given by the
 * Lorentz-Lorenz relation R = (4 pi / 3) N_A alpha from the atomic polarizability alpha
 * (angstrom^3) of {@link Charge#getAtomPol(int)}; an atom's implicit hydrogens have their own
 * increment.
 */
public class Refractivity {

    /** (4 pi / 3) N_A, with 10^-24 cm3 per cubic angstrom. */
    private static final double LORENTZ_LORENZ = 4 * Math.PI / 3 * 6.02214076e23 * 1e-24;

    private Molecule mol;

    private boolean criticalError = false;

    private double refractivity = Double.NaN;

    /** For each atom: its increment with its hydrogens, its own, its implicit hydrogens'. */
    private double[][] increments = new double[0][];

    /**
     * Sets the molecule.
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
    }

    /**
     * Calculates the atomic increments and the molar refractivity.
     */
    public void calcAtomicRefrac() {
        Charge charge = new Charge();
        charge.setMolecule(mol);
        charge.calcCharges();
        criticalError = charge.getCriticalErrorFlag();
        // The atom indices of getAtomPol refer to this molecule, not to mol.
        Molecule m = charge.getMolecule();
        int n = m.getAtomCount();
        // The increments are sized before the error check, so after a critical error every
        // increment reads 0.
        increments = new double[n][3];
        refractivity = 0;
        if (criticalError) {
            refractivity = Double.NaN;
            return;
        }
        int[][] chtab = m.createCHtab();
        // Rows from n onward stand for implicit hydrogens, and their first entry is the atom
        // carrying them.
        for (int i = 0; i < chtab.length; i++) {
            // The third value of getAtomPol is the polarizability used. For example, 1.0 cubic
            // angstrom gives about 2.52 cm3/mol.
            double r = LORENTZ_LORENZ * charge.getAtomPol(i)[2];
            if (i < n) {
                increments[i][1] += r;
                increments[i][0] += r;
            } else {
                increments[chtab[i][0]][2] += r;
                increments[chtab[i][0]][0] += r;
            }
            refractivity += r;
        }
    }

    /**
     * Returns the molar refractivity in cm3/mol.
     */
    public double getRefractivity() {
        return refractivity;
    }

    /**
     * Returns the increments of an atom: with its implicit hydrogens, its own, and that of its
     * implicit hydrogens.
     */
    public double[] getAtomRefracIncrement(int atom) {
        // The caller gets a copy, so changing it leaves the stored increments as they are.
        return increments[atom].clone();
    }

    /**
     * Returns whether the molecule could not be processed.
     */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }
}
