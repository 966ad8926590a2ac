package beldetia.calculations;

import beldetia.calculations.training.solubility.SpiralOnSphere;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Molecular surface areas from the 3D structure by the dot method of Shrake and Rupley: points
 * spread over the sphere of each atom (its van der Waals radius, plus the probe radius for the
 * solvent accessible surface) count as surface when they lie in no other atom's sphere. The
 * solvent accessible area is also split by the partial charges of {@link Charge}: ASA+ and ASA-
 * of the atoms with positive and negative charge, ASA_H and ASA_P of the hydrophobic
 * (|q| &lt; 0.125) and polar atoms.
 * <p>
 * The molecule must have 3D coordinates; a 2D or 0D one is cleaned to 3D by the Clean3D module
 * first. Its hydrogens should be explicit atoms, since implicit ones have no place to count.
 */
public class MolSurfaceArea {

    /** Points on each atom sphere. */
    private static final int POINTS = 1200;

    /**
     * Each point is scaled by the atom's radius and added to its centre, so the points serve as
     * directions on a unit sphere. They are shared by all atoms and instances.
     */
    private static final double[][] SPHERE = new SpiralOnSphere(POINTS).getPoints();

    private Molecule mol;

    private double probe = 1.4;

    private boolean criticalError = false;

    private double vdwSA = Double.NaN;

    private double sasa = Double.NaN;

    private double asaPlus = Double.NaN;

    private double asaNegative = Double.NaN;

    private double asaHydrophobic = Double.NaN;

    private double asaPolar = Double.NaN;

    private double[] atomicSA = new double[0];

    /**
     * Sets the molecule; a molecule without 3D coordinates gets its hydrogens and is cleaned to 3D.
     */
    public void setMolecule(Molecule m) {
        criticalError = false;
        mol = m.cloneMoleculeWithDocument();
        if (mol.getDim() != 3) {
            try {
                mol.clean(3, "[prehydrogenize]S{fine}");
            } catch (RuntimeException e) {
                criticalError = true;
            }
            // Cleaning can return without throwing and still fail to give 3D; that is also a
            // critical error.
            criticalError |= mol.getDim() != 3;
        }
        // Stops at the first atom with a valence error.
        for (int i = 0; i < mol.getAtomCount() && !criticalError; i++) {
            MolAtom a = mol.getAtom(i);
            // the pentavalent N=O nitrogen of nitro groups and N-oxides passes, as in Charge
            criticalError = a.hasValenceError() && !(a.getValence() > 4 && Charge.isRNO(a));
        }
    }

    /**
     * Returns the (3D) molecule the areas are calculated on.
     */
    public Molecule getMolecule() {
        return mol;
    }

    /**
     * Sets the radius of the solvent probe (default 1.4 angstrom, water).
     */
    public void setRpobe(double radius) {
        probe = radius;
    }

    /**
     * Calculates the van der Waals surface area.
     */
    public void calcVDWSA() {
        // On a critical error the areas keep their earlier values, NaN if none were calculated.
        if (!criticalError) {
            atomicSA = areas(0);
            vdwSA = sum(atomicSA);
        }
    }

    /**
     * Calculates the solvent accessible surface area and its parts by charge.
     */
    public void calcSASA() {
        if (criticalError) {
            return;
        }
        // This overwrites the per-atom areas of calcVDWSA, so getAtomicSA gives those of whichever
        // surface was calculated last.
        atomicSA = areas(probe);
        sasa = sum(atomicSA);
        Charge charge = new Charge();
        charge.setMolecule(mol);
        charge.calcCharges();
        // Here sasa is already set, but the four charge parts keep their earlier values.
        if (charge.getCriticalErrorFlag()) {
            criticalError = true;
            return;
        }
        asaPlus = 0;
        asaNegative = 0;
        asaHydrophobic = 0;
        asaPolar = 0;
        for (int i = 0; i < atomicSA.length; i++) {
            double q = charge.getTotalCharge(i);
            // An atom with charge exactly 0 goes into neither ASA+ nor ASA-. The two splits are
            // independent: ASA+ plus ASA- can be less than the SASA, while the hydrophobic and
            // polar parts always add up to it.
            if (q > 0) {
                asaPlus += atomicSA[i];
            } else if (q < 0) {
                asaNegative += atomicSA[i];
            }
            if (Math.abs(q) < 0.125) {
                asaHydrophobic += atomicSA[i];
            } else {
                asaPolar += atomicSA[i];
            }
        }
    }

    private static double sum(double[] values) {
        double s = 0;
        for (double v : values) {
            s += v;
        }
        return s;
    }

    /** The exposed area of each atom with the given probe radius. */
    private double[] areas(double probeRadius) {
        int n = mol.getAtomCount();
        double[][] c = new double[n][];
        double[] r = new double[n];
        for (int i = 0; i < n; i++) {
            c[i] = new double[] {mol.getAtom(i).getX(), mol.getAtom(i).getY(), mol.getAtom(i).getZ()};
            // The sphere radius is the van der Waals radius plus the probe, so a probe of 0 gives
            // the van der Waals surface.
            r[i] = PeriodicSystem.getVanDerWaalsRadius(mol.getAtom(i).getAtno()) + probeRadius;
        }
        double[] area = new double[n];
        for (int i = 0; i < n; i++) {
            int free = 0;
            for (double[] p : SPHERE) {
                double x = c[i][0] + r[i] * p[0], y = c[i][1] + r[i] * p[1], z = c[i][2] + r[i] * p[2];
                boolean buried = false;
                // The search stops at the first atom that buries the point. The comparison is
                // strict, so a point lying exactly on another sphere counts as free.
                for (int j = 0; j < n && !buried; j++) {
                    if (j != i) {
                        double dx = x - c[j][0], dy = y - c[j][1], dz = z - c[j][2];
                        buried = dx * dx + dy * dy + dz * dz < r[j] * r[j];
                    }
                }
                free += buried ? 0 : 1;
            }
            // Exposed fraction times the sphere area. For example, a radius of 3.1 gives a sphere
            // of 120.8; with 600 of 1200 points free the atom gets 60.4.
            area[i] = 4 * Math.PI * r[i] * r[i] * free / POINTS;
        }
        return area;
    }

    /** Returns whether the molecule could not be processed (no 3D structure, valence error). */
    public boolean getCriticalErrorFlag() {
        return criticalError;
    }

    /** Returns the van der Waals surface area. */
    public double getVDWSA() {
        return vdwSA;
    }

    /** Returns the solvent accessible surface area. */
    public double getSASA() {
        return sasa;
    }

    /** Returns the solvent accessible area of the atoms with positive partial charge. */
    public double getASAPlus() {
        return asaPlus;
    }

    /** Returns the solvent accessible area of the atoms with negative partial charge. */
    public double getASANegative() {
        return asaNegative;
    }

    /** Returns the solvent accessible area of the hydrophobic atoms (|q| &lt; 0.125). */
    public double getASAHydrophobic() {
        return asaHydrophobic;
    }

    /** Returns the solvent accessible area of the polar atoms (|q| &gt;= 0.125). */
    public double getASAPolar() {
        return asaPolar;
    }

    /** Returns the area of an atom in the surface calculated last. */
    public double getAtomicSA(int atom) {
        return atomicSA[atom];
    }
}
