package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;
import beldetia.marvin.modelling.mm.CXNForceField;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import beldetia.marvin.modelling.util.SimpleCanceller;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Vector;

/**
 * The MMFF94 force field of one molecule: bond stretching, angle bending, stretch-bend,
 * out-of-plane bending and torsion terms (from {@link FFProvider}), and between atoms more
 * than two bonds apart the buffered 14-7 van der Waals and the Coulomb terms (1-4 Coulomb
 * scaled by 0.75). Energies are in kcal/mol, lengths in Angstroms. As a function to minimize,
 * the variables are the coordinates (x, y, z per atom) and the value is the energy in Hartree.
 */
public class MMFF94 implements ForceField {

    /** kcal/mol to Hartree, the default scale of the optimizer's function value and gradient. */
    private double scaleForOptimizer = 1.0 / 627.5095;
    private static final double SCALE_14_ELECTROSTATICS = 0.75;

    /**
     * Read once for all instances under the class lock; if reading fails it stays null and the
     * next constructor tries again.
     */
    private static XMLParser parameters = null;

    private FFProvider provider = null;
    private Molecule mol = null;
    private double[] crd = null;
    private int[][] pairs = new int[0][];
    private boolean[] pair14 = new boolean[0];
    private double gradientRMSLimit = 1e-5;
    private boolean init = false;
    private BitSet disabled = new BitSet();
    private SimpleCanceller canceller = null;
    private boolean corrupted = false;

    /**
     * Reads the MMFF94 parameters.
     * @throws MMFF94Exception if they can't be read
     */
    public MMFF94() throws MMFF94Exception {
        synchronized (MMFF94.class) {
            if (parameters == null) {
                parameters = new XMLParser();
            }
        }
    }

    /**
     * Sets the force field up for a copy of the molecule: hydrogens made explicit (placed in 3D),
     * aromatic rings found, atoms typed.
     * @return false if the molecule has atoms that have no MMFF94 parameters here
     */
    public boolean init(Molecule m) {
        init = false;
        // Works on a copy, so the caller's molecule is never changed; atom indices refer to this
        // copy, which gains hydrogens.
        mol = m.cloneMolecule();
        mol.setDim(3);
        try {
            MolGeom.addHydrogens3D(mol);
        } catch (GradientOptimization.GradientOptimizationException e) {
            return false;
        }
        mol.aromatize();
        try {
            provider = new FFProvider(mol, parameters);
        } catch (MMFF94Exception e) {
            System.err.println(e.getMessage());
            return false;
        }
        // setVariables writes into this array in place and never replaces it.
        crd = provider.getTools().getInternalCoordinateSystem().getCartesianCoordinates();
        findLongRangePairs();
        init = true;
        return true;
    }

    /** Pairs of atoms more than two bonds apart; 1-4 pairs marked. */
    private void findLongRangePairs() {
        // Breadth-first search from each atom that stops expanding at three bonds, so dist is 0 to
        // 3, or -1 for atoms farther away or not connected.
        int n = mol.getAtomCount();
        List<int[]> p = new ArrayList<int[]>();
        List<Boolean> is14 = new ArrayList<Boolean>();
        for (int i = 0; i < n; i++) {
            int[] dist = new int[n];
            java.util.Arrays.fill(dist, -1);
            dist[i] = 0;
            List<Integer> queue = new ArrayList<Integer>();
            queue.add(i);
            for (int q = 0; q < queue.size(); q++) {
                MolAtom a = mol.getAtom(queue.get(q));
                if (dist[queue.get(q)] == 3) {
                    continue;
                }
                for (int k = 0; k < a.getBondCount(); k++) {
                    int o = mol.indexOf(a.getBond(k).getOtherAtom(a));
                    if (dist[o] < 0) {
                        dist[o] = dist[queue.get(q)] + 1;
                        queue.add(o);
                    }
                }
            }
            for (int j = i + 1; j < n; j++) {
                // Kept: unreached atoms and 1-4 atoms; 1-2 and 1-3 pairs get no long-range term.
                // Every pair has i < j, which is14 relies on.
                if (dist[j] < 0 || dist[j] >= 3) {
                    p.add(new int[] {i, j});
                    is14.add(dist[j] == 3);
                }
            }
        }
        pairs = p.toArray(new int[p.size()][]);
        pair14 = new boolean[is14.size()];
        for (int k = 0; k < pair14.length; k++) {
            pair14[k] = is14.get(k);
        }
    }

    public boolean isInit() {
        return init;
    }

    /** @return the terms of the given kind (see {@link MMFFComponent#getType()}) */
    public Vector<MMFFComponent> getMMFFComponents(int type) {
        Vector<MMFFComponent> r = new Vector<MMFFComponent>();
        for (MMFFComponent c : provider.getComponents()) {
            if (c.getType() == type) {
                r.add(c);
            }
        }
        return r;
    }

    private double distance(int i, int j) {
        double dx = crd[3 * i] - crd[3 * j];
        double dy = crd[3 * i + 1] - crd[3 * j + 1];
        double dz = crd[3 * i + 2] - crd[3 * j + 2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * @return the energy and dE/dr of the van der Waals and Coulomb terms of two atoms at the
     *         given distance; the Coulomb term scaled by the given factor
     */
    private double[] longRange(int i, int j, double r, double coulombScale) {
        FFFunctions f = provider.getTools().getFunction();
        double[] pi = provider.getVdwParameters(i);
        double[] pj = provider.getVdwParameters(j);
        f.initVanDerWaals(r, pi[3], pi[0], provider.getDonorAcceptor(i), pj[0], pj[3],
                provider.getDonorAcceptor(j), pi[2] * Math.pow(pi[0], 0.25), pj[2] * Math.pow(pj[0], 0.25),
                Math.sqrt(pi[0] / pi[1]), Math.sqrt(pj[0] / pj[1]));
        double e = f.vanDerWaals();
        double de = -f.vanDerWaalsDer();
        e += coulombScale * f.electr(r, provider.getCharge(i), provider.getCharge(j));
        de -= coulombScale * f.electrDer();
        return new double[] {e, de};
    }

    private boolean is14(int i, int j) {
        for (int k = 0; k < pairs.length; k++) {
            // Linear search; a pair not in the list (1-2, 1-3, one atom twice) counts as not 1-4,
            // and getLongRange_E still gives it an unscaled term.
            if (pairs[k][0] == Math.min(i, j) && pairs[k][1] == Math.max(i, j)) {
                return pair14[k];
            }
        }
        return false;
    }

    /** @return the van der Waals and Coulomb energy of two atoms, kcal/mol */
    public double getLongRange_E(int i, int j) {
        return longRange(i, j, distance(i, j), is14(i, j) ? SCALE_14_ELECTROSTATICS : 1)[0];
    }

    /** @return dE/dr of the van der Waals and Coulomb terms of two atoms */
    public double getLongRange_dE(int i, int j) {
        return longRange(i, j, distance(i, j), is14(i, j) ? SCALE_14_ELECTROSTATICS : 1)[1];
    }

    /** @return the energy at the current coordinates, kcal/mol */
    public double getEnergy() {
        return energyAndGradient(null);
    }

    /** @return dE/dx at the current coordinates, kcal/mol/A, x, y, z per atom */
    public double[] getForceFieldGradient() {
        double[] g = new double[crd.length];
        energyAndGradient(g);
        return g;
    }

    private double energyAndGradient(double[] g) {
        double e = 0;
        for (MMFFComponent c : provider.getComponents()) {
            // getType indexes DISABLE_BIT, so it must be 0 to 4.
            if (disabled.get(DISABLE_BIT[c.getType()])) {
                continue;
            }
            e += c.getEnergy();
            if (g != null) {
                double[] d = c.getDerivative();
                InternalCoordinate[] ics = c.getInternalCoordinates();
                for (int k = 0; k < ics.length; k++) {
                    // Chain rule over the B-matrix row: each coordinate's dE/dq times dq/dx of its
                    // atoms, three entries per atom in the coordinate's atom order. Terms are
                    // added, so g must start zeroed.
                    double[] line = ics[k].getBMatrixLine().getLineArray();
                    int[] atoms = ics[k].getAtomIndeces();
                    for (int a = 0; a < atoms.length; a++) {
                        for (int x = 0; x < 3; x++) {
                            g[3 * atoms[a] + x] += d[k] * line[3 * a + x];
                        }
                    }
                }
            }
        }
        // Checked in the loop condition, so the van der Waals bit also switches off the Coulomb
        // terms.
        for (int k = 0; k < pairs.length && !disabled.get(CXNForceField.DISABLE_VDW); k++) {
            int i = pairs[k][0];
            int j = pairs[k][1];
            double r = distance(i, j);
            double[] ed = longRange(i, j, r, pair14[k] ? SCALE_14_ELECTROSTATICS : 1);
            e += ed[0];
            if (g != null) {
                for (int x = 0; x < 3; x++) {
                    // dE/dr times (xi - xj)/r for atom i and the opposite for j; coinciding atoms
                    // give r = 0 and a NaN that the check below records.
                    double d = ed[1] * (crd[3 * i + x] - crd[3 * j + x]) / r;
                    g[3 * i + x] += d;
                    g[3 * j + x] -= d;
                }
            }
        }
        if (Double.isNaN(e) || Double.isInfinite(e)) {
            // Stays set until clearForceFieldCorrupted; the value is still returned.
            corrupted = true;
        }
        return e;
    }

    /** The bit of disableEnergyComponent for each kind of term (stretch-bend goes with angles). */
    private static final int[] DISABLE_BIT = {CXNForceField.DISABLE_BOND, CXNForceField.DISABLE_ANGLE,
            CXNForceField.DISABLE_ANGLE, CXNForceField.DISABLE_INVERSION, CXNForceField.DISABLE_DIHEDRAL};

    public void disableEnergyComponent(BitSet whatToCalc) {
        // The caller's BitSet is kept, not copied, so later changes to it take effect; null
        // enables every term.
        disabled = whatToCalc == null ? new BitSet() : whatToCalc;
    }

    public double getEqulibriumBondLength(int atomSeqA, int atomSeqB) {
        return provider.getTools().getBondHashMap().getOptimalValues(new int[] {atomSeqA, atomSeqB});
    }

    public double[] getNumericDerivates() {
        double[] x = getVariables();
        double[] g = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double[] y = x.clone();
            // Central difference with h = 1e-6: g = (E(x+h) - E(x-h)) / 2e-6, in kcal/mol/A and
            // not scaled for the optimizer. The coordinates are restored afterwards.
            y[i] += 1e-6;
            setVariables(y);
            double e1 = getEnergy();
            y[i] -= 2e-6;
            setVariables(y);
            g[i] = (e1 - getEnergy()) / 2e-6;
        }
        setVariables(x);
        return g;
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public void clearForceFieldCorrupted() {
        corrupted = false;
    }

    public boolean isForceFieldCorrupted() {
        return corrupted;
    }

    public double getScaleForOptimizer() {
        return scaleForOptimizer;
    }

    public void setScaleForOptimizer(double scale) {
        scaleForOptimizer = scale;
    }

    public double[] getVariables() {
        // A copy; changing it doesn't move the atoms.
        return crd.clone();
    }

    public boolean setVariables(double[] v) {
        // Only the first crd.length values are read; a shorter array throws.
        System.arraycopy(v, 0, crd, 0, crd.length);
        return true;
    }

    /** Sets the coordinates, x, y, z per atom. */
    public void setCrd(double[] c) {
        setVariables(c);
    }

    /** Sets the coordinates from the flat array, x, y, z per atom. */
    public void copyCoordinatesFrom(double[] c) {
        setVariables(c);
    }

    public double getFunctionValue() {
        // Example: 10 kcal/mol gives about 0.01594 Hartree with the default scale.
        return getEnergy() * scaleForOptimizer;
    }

    public double[] getFunctionGradient() {
        double[] g = getForceFieldGradient();
        for (int i = 0; i < g.length; i++) {
            g[i] *= scaleForOptimizer;
        }
        return g;
    }

    public boolean isCancelled() {
        return canceller != null && canceller.isCancelled();
    }

    public void print() {
        print(null);
    }

    public void print(String title) {
        System.err.println((title == null ? "" : title + ": ") + "MMFF94 energy " + getEnergy() + " kcal/mol");
    }

    /** Sets the root mean square of the (Hartree) gradient at which minimization stops. */
    public void setGradientRMSLimit(double limit) {
        gradientRMSLimit = limit;
    }

    /**
     * Minimizes the energy from the current coordinates.
     * @return whether the minimization ran to its end
     */
    public boolean optimize() throws GradientOptimization.GradientOptimizationException {
        GradientOptimization o = new GradientOptimization(this);
        o.setGradientRMSLimit(gradientRMSLimit);
        // Caps each step component at 0.3 in the unit of the variables, Angstroms.
        o.setMaxStepComponent(0.3);
        return o.run();
    }

    /** @return a copy of the (hydrogenized) molecule with the current coordinates */
    public Molecule getMoleculeWithLastUsedCoordinates() {
        // Includes the hydrogens added by init; atom i takes coordinates 3i to 3i+2.
        Molecule m = mol.cloneMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            m.getAtom(i).setXYZ(crd[3 * i], crd[3 * i + 1], crd[3 * i + 2]);
        }
        return m;
    }

    public String toString() {
        // Costs a full energy evaluation when initialized.
        return "MMFF94" + (init ? " of " + mol.getAtomCount() + " atoms, energy " + getEnergy() + " kcal/mol" : "");
    }
}
