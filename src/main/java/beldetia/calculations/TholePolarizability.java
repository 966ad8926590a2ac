package beldetia.calculations;

import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.struc.Molecule;

import java.util.Arrays;

/**
 * The molecular polarizability tensor of a 3D structure by the interacting induced dipole model
 * of Thole (Chem. Phys. 1981, 59, 341): each atom carries the atomic polarizability of
 * {@link Charge#getAtomPol(int)} (an atom's implicit hydrogens are added to it), the dipoles
 * interact through the dipole field tensor, damped at short range by Thole's linear model
 * (s = 1.662 (a_i a_j)^(1/6)), and the molecular tensor is the sum of the blocks of the inverse
 * of the relay matrix.
 * <p>
 * A structure without 3D coordinates goes through the Clean3D module first.
 */
public class TholePolarizability {

    /** Thole's width parameter of the linear damping. */
    private static final double A = 1.662;

    private Molecule mol;

    private boolean criticalError = false;

    private double[][] tensor;

    private double[] principal;

    /**
     * Sets the molecule; a molecule without 3D coordinates is cleaned to 3D.
     */
    public void setMolecule(Molecule m) {
        // Resets the results so that nothing from an earlier molecule survives a failed setup.
        criticalError = false;
        tensor = null;
        principal = null;
        mol = m.cloneMoleculeWithDocument();
        if (mol.getDim() != 3) {
            try {
                mol.clean(3, "S4");
            } catch (RuntimeException e) {
                criticalError = true;
            }
            // Also flags a clean that returned without an exception but still left the structure
            // without 3D coordinates.
            criticalError |= mol.getDim() != 3;
        }
    }

    /**
     * Calculates the polarizability tensor.
     */
    public void calcPolTensor() {
        if (criticalError) {
            return;
        }
        Charge charge = new Charge();
        charge.setMolecule(mol);
        charge.calcCharges();
        if (charge.getCriticalErrorFlag()) {
            criticalError = true;
            return;
        }
        int n = mol.getAtomCount();
        double[] alpha = new double[n];
        int[][] chtab = mol.createCHtab();
        for (int i = 0; i < chtab.length; i++) {
            // Rows of the hydrogen table at index n and above are implicit hydrogens; each adds
            // its polarizability to the atom in column 0 of its row, so alpha has one entry per
            // explicit atom.
            int owner = i < n ? i : chtab[i][0];
            alpha[owner] += charge.getAtomPol(i)[2];
        }
        double[][] pos = new double[n][];
        for (int i = 0; i < n; i++) {
            pos[i] = new double[] {mol.getAtom(i).getX(), mol.getAtom(i).getY(), mol.getAtom(i).getZ()};
            // Written as !(alpha > 0) so that NaN is rejected along with zero and negative values,
            // since 1 / alpha is taken below.
            if (!(alpha[i] > 0)) {
                criticalError = true;
                return;
            }
        }
        double[][] relay = new double[3 * n][3 * n];
        for (int i = 0; i < n; i++) {
            for (int c = 0; c < 3; c++) {
                // Diagonal blocks hold the inverse atomic polarizability, and off-diagonal blocks
                // hold the damped dipole field tensor.
                relay[3 * i + c][3 * i + c] = 1 / alpha[i];
            }
            for (int j = 0; j < n; j++) {
                if (j != i) {
                    addDipoleTensor(relay, i, j, pos[i], pos[j], alpha[i], alpha[j]);
                }
            }
        }
        double[][] inv = invert(relay);
        if (inv == null) {
            criticalError = true;
            return;
        }
        tensor = new double[3][3];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                for (int a = 0; a < 3; a++) {
                    for (int b = 0; b < 3; b++) {
                        // Summing every 3x3 block of the inverse gives the molecular response to a
                        // uniform field.
                        tensor[a][b] += inv[3 * i + a][3 * j + b];
                    }
                }
            }
        }
        JLinAlg.Matrix m = new JLinAlg.Matrix(tensor);
        JLinAlg.matrixJacobiDiagonalize(m);
        principal = new double[] {m.aEVa.getElement(0, 0), m.aEVa.getElement(1, 1), m.aEVa.getElement(2, 2)};
        // Sorting gives ascending order whatever order the diagonal comes out in.
        Arrays.sort(principal);
    }

    private static void addDipoleTensor(double[][] relay, int i, int j, double[] pi, double[] pj,
            double ai, double aj) {
        double[] r = {pi[0] - pj[0], pi[1] - pj[1], pi[2] - pj[2]};
        double d = Math.sqrt(r[0] * r[0] + r[1] * r[1] + r[2] * r[2]);
        double s = A * Math.pow(ai * aj, 1.0 / 6);
        double f3 = 1, f5 = 1;
        // Damping applies only inside the Thole distance s. At v = 1 both factors are 1, so the
        // tensor is continuous at d = s. For example, at v = 0.5, f3 = 0.5 - 0.1875 = 0.3125 and
        // f5 = 0.0625.
        if (d < s) {
            double v = d / s;
            f3 = 4 * v * v * v - 3 * v * v * v * v;
            f5 = v * v * v * v;
        }
        double d3 = d * d * d, d5 = d3 * d * d;
        for (int a = 0; a < 3; a++) {
            for (int b = 0; b < 3; b++) {
                // Swapping i and j flips the sign of r but not of r[a] * r[b], so the relay matrix
                // stays symmetric.
                relay[3 * i + a][3 * j + b] = (a == b ? f3 / d3 : 0) - 3 * f5 * r[a] * r[b] / d5;
            }
        }
    }

    /** Inverts a matrix by Gauss-Jordan elimination; null if it is singular. */
    private static double[][] invert(double[][] m) {
        int n = m.length;
        double[][] a = new double[n][2 * n];
        for (int i = 0; i < n; i++) {
            System.arraycopy(m[i], 0, a[i], 0, n);
            a[i][n + i] = 1;
        }
        for (int col = 0; col < n; col++) {
            int piv = col;
            for (int r = col + 1; r < n; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            // A pivot below 1e-12 is treated as singular, and the caller then sets the error flag.
            if (Math.abs(a[piv][col]) < 1e-12) {
                return null;
            }
            double[] t = a[col];
            a[col] = a[piv];
            a[piv] = t;
            double p = a[col][col];
            for (int k = 0; k < 2 * n; k++) {
                a[col][k] /= p;
            }
            for (int r = 0; r < n; r++) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int k = 0; k < 2 * n; k++) {
                        a[r][k] -= f * a[col][k];
                    }
                }
            }
        }
        double[][] inv = new double[n][];
        for (int i = 0; i < n; i++) {
            inv[i] = Arrays.copyOfRange(a[i], n, 2 * n);
        }
        return inv;
    }

    /** Returns whether the molecule could not be processed (no 3D structure, no charges). */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Returns the principal components of the tensor, ascending; null before a calculation. */
    public double[] getPrincipalPolComp() {
        // Returns a copy, so callers cannot change the stored components.
        return principal == null ? null : principal.clone();
    }

    /** Returns the mean of the principal components (the isotropic polarizability). */
    public double getAveragePolComp() {
        return principal == null ? Double.NaN : (principal[0] + principal[1] + principal[2]) / 3;
    }
}
