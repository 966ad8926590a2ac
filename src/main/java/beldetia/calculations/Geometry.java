package beldetia.calculations;

import beldetia.calculations.training.solubility.SpiralOnSphere;
import beldetia.license.LicenseHandler;
import beldetia.license.Licensable;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.graphics.MEllipse;
import beldetia.struc.graphics.MPolyline;

/**
 * Geometrical descriptors of a molecule: distances, angles and dihedrals of its atoms, the
 * steric hindrance of an atom, the Dreiding and MMFF94 energies, the lowest energy conformer
 * (3D clean), the smallest and largest projections of the van der Waals spheres and the van der
 * Waals volume. The calculations work on the 3D structure: the lowest energy conformer once
 * calculated, else the input as it is.
 */
public class Geometry implements Licensable {

    /** Probe radius (water) of the steric hindrance. */
    private static final double PROBE = 1.4;

    private Molecule mol;

    private Molecule conformer;

    private int optimization = 1;

    private MProgressMonitor progressMonitor;

    private String licenseEnvironment = "";

    private boolean accurate = false;

    private double dreiding = Double.NaN;

    private double mmff94 = Double.NaN;

    private double volume = Double.NaN;

    private double minArea = Double.NaN, maxArea = Double.NaN, minRadius = Double.NaN, maxRadius = Double.NaN;

    /** Directions of the smallest and largest projections. */
    private double[] minDirection, maxDirection;

    /**
     * Sets the molecule.
     * @throws beldetia.license.LicenseException if the calculation is not licensed
     */
    public void setMolecule(Molecule mol) {
        // The license is checked before anything is reset, so a refused check leaves the previous
        // molecule and its results in place.
        LicenseHandler.getInstance().checkLicense("Geometry Plugin Group", licenseEnvironment);
        this.mol = mol;
        // Dropping the conformer and the cached results keeps get3DMolecule and the getters from
        // answering for the previous molecule. The projection directions are not cleared here.
        conformer = null;
        dreiding = mmff94 = volume = Double.NaN;
        minArea = maxArea = minRadius = maxRadius = Double.NaN;
    }

    /**
     * Returns the dimension of the input molecule (0, 2 or 3).
     */
    public int getInputMolDim() {
        return mol.getDim();
    }

    /**
     * Sets the optimization limit of the conformer calculation (0 very loose to 3 very strict).
     */
    public void setOptimization(int level) {
        optimization = level;
    }

    /**
     * Sets the monitor of the conformer calculation.
     */
    public void setProgressMonitor(MProgressMonitor monitor) {
        progressMonitor = monitor;
    }

    @Override
    public void setLicenseEnvironment(String env) {
        licenseEnvironment = env;
    }

    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Geometry Plugin Group", licenseEnvironment);
    }

    /**
     * Sets whether the projections are searched on a finer set of directions.
     */
    public void setAccurateMode(boolean b) {
        accurate = b;
    }

    /**
     * Calculates the lowest energy conformer by the 3D clean, with explicit hydrogens.
     * @return false if the clean failed or was aborted
     */
    public boolean calculateLowestEnergyConformer() {
        // The clean runs on a clone, so the input keeps its own coordinates. Atom indexes given to
        // distance, angle and the others refer to get3DMolecule, which is this conformer once it
        // is set.
        Molecule m = mol.cloneMoleculeWithDocument();
        // The optimization level goes into the L option, e.g. level 2 gives
        // "c3[prehydrogenize]S{fine}L{2}E".
        m.clean(3, "c3[prehydrogenize]S{fine}L{" + optimization + "}E", progressMonitor);
        String energy = m.getProperty("Energy");
        // The clean reports its outcome in the "Energy" property. A missing property, either
        // marker string, or a result that is not 3D counts as failure, and any earlier conformer
        // is cleared too.
        if (energy == null || energy.equals("CLEAN3D_ABORTED") || energy.equals("CLEAN3D_FAILED") || m.getDim() != 3) {
            conformer = null;
            return false;
        }
        conformer = m;
        return true;
    }

    /**
     * Returns the lowest energy conformer, null before it is calculated.
     */
    public Molecule getLowestEnergyConformer() {
        return conformer;
    }

    /**
     * Returns the structure the calculations work on: the lowest energy conformer, else the
     * input (null without coordinates).
     */
    public Molecule get3DMolecule() {
        if (conformer != null) {
            return conformer;
        }
        // A 0D input has no coordinates and gives null. A 2D input is used as it is, with its
        // stored z coordinates. The public calculations below need a non-null result here.
        return mol == null || mol.getDim() == 0 ? null : mol;
    }

    /**
     * Calculates the Dreiding force field energy of the structure.
     */
    public void calculateDreidingEnergy() {
        Molecule m = get3DMolecule().cloneMolecule();
        Dreiding ff = new Dreiding();
        // The energy is taken on a clone, so the shared structure is left as it is. A failed set
        // up gives NaN rather than keeping the old value.
        dreiding = ff.init(m) ? ff.getEnergy() : Double.NaN;
    }

    /**
     * Returns the Dreiding energy in kcal/mol.
     */
    public double dreidingEnergy() {
        return dreiding;
    }

    /**
     * Calculates the MMFF94 energy of the structure, optimized first if asked.
     * @return false if the force field could not be set up or the energy is not finite
     */
    public boolean calculateMMFF94Energy(boolean optimize) throws Exception {
        // Any optimization happens on a clone and is discarded. Distances, angles and projections
        // still use the unoptimized structure.
        Molecule m = get3DMolecule().cloneMolecule();
        MMFF94 ff = new MMFF94();
        if (!ff.init(m) || (optimize && !ff.optimize())) {
            // On failure mmff94 is left as it was: NaN after setMolecule, else the value of an
            // earlier call.
            return false;
        }
        mmff94 = ff.getEnergy();
        return !Double.isNaN(mmff94);
    }

    /**
     * Returns the MMFF94 energy in kcal/mol.
     */
    public double getMMFF94Energy() {
        return mmff94;
    }

    private static double[] xyz(MolAtom a) {
        return new double[] {a.getX(), a.getY(), a.getZ()};
    }

    private static double[] diff(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
    }

    /**
     * Returns the distance of two atoms in angstroms.
     */
    public double distance(int a1, int a2) {
        Molecule m = get3DMolecule();
        double[] d = diff(xyz(m.getAtom(a1)), xyz(m.getAtom(a2)));
        return Math.sqrt(dot(d, d));
    }

    /**
     * Returns the angle a1-a2-a3 in degrees.
     */
    public double angle(int a1, int a2, int a3) {
        Molecule m = get3DMolecule();
        double[] u = diff(xyz(m.getAtom(a1)), xyz(m.getAtom(a2)));
        double[] v = diff(xyz(m.getAtom(a3)), xyz(m.getAtom(a2)));
        // Rounding can push the cosine slightly past 1 or -1 for collinear atoms, where acos would
        // give NaN. Coincident atoms still give 0/0 = NaN.
        return Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, dot(u, v) / Math.sqrt(dot(u, u) * dot(v, v))))));
    }

    /**
     * Returns the dihedral a1-a2-a3-a4 in degrees (-180 to 180).
     */
    public double dihedral(int a1, int a2, int a3, int a4) {
        Molecule m = get3DMolecule();
        double[] b1 = diff(xyz(m.getAtom(a2)), xyz(m.getAtom(a1)));
        double[] b2 = diff(xyz(m.getAtom(a3)), xyz(m.getAtom(a2)));
        double[] b3 = diff(xyz(m.getAtom(a4)), xyz(m.getAtom(a3)));
        double[] n1 = cross(b1, b2), n2 = cross(b2, b3);
        // This is the component of n1 x n2 along the unit vector of b2. It supplies the sign, so
        // atan2 covers -180 to 180: a trans arrangement gives 180 and a cis one gives 0.
        double y = dot(cross(n1, n2), b2) / Math.sqrt(dot(b2, b2));
        return Math.toDegrees(Math.atan2(y, dot(n1, n2)));
    }

    /**
     * Returns the steric hindrance of an atom: the share (0 to 1) of the surface of its van der
     * Waals sphere enlarged by a water probe that lies within the enlarged spheres of the other
     * atoms.
     */
    public double stericHindrance(int atom) {
        Molecule m = get3DMolecule();
        double[] c = xyz(m.getAtom(atom));
        double r = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(atom).getAtno()) + PROBE;
        // With 400 test points the result moves in steps of 1/400 = 0.0025.
        double[][] points = new SpiralOnSphere(400).getPoints();
        int hidden = 0;
        for (double[] p : points) {
            double[] q = {c[0] + r * p[0], c[1] + r * p[1], c[2] + r * p[2]};
            for (int j = 0; j < m.getAtomCount(); j++) {
                double rj = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(j).getAtno()) + PROBE;
                double[] d = diff(q, xyz(m.getAtom(j)));
                // The atom itself is skipped. The break counts a point once even when several
                // spheres cover it.
                if (j != atom && dot(d, d) < rj * rj) {
                    hidden++;
                    break;
                }
            }
        }
        // An isolated atom gives 0 and a fully buried one gives 1.
        return (double) hidden / points.length;
    }

    /**
     * Calculates the smallest and largest projections of the van der Waals spheres over the
     * directions of a half sphere (more directions in accurate mode): the area of the union of
     * the projected discs, and the radius of the projection around its center.
     */
    public void calculateMoleculeProjection() {
        Molecule m = get3DMolecule();
        // A projection along d and along -d is the same, so only directions with z >= 0 are used,
        // about half of the 200 or 800 points.
        double[][] dirs = new SpiralOnSphere(accurate ? 800 : 200).getPoints();
        // These are starting values that the first evaluated direction replaces.
        minArea = minRadius = Double.MAX_VALUE;
        maxArea = maxRadius = 0;
        for (double[] d : dirs) {
            if (d[2] < 0) {
                continue;
            }
            double[] pr = projection(m, d);
            if (pr[0] < minArea) {
                minArea = pr[0];
                // The direction array itself is stored, not a copy.
                minDirection = d;
            }
            if (pr[0] > maxArea) {
                maxArea = pr[0];
                maxDirection = d;
            }
            // The radius extremes are tracked apart from the area, so they can come from
            // directions other than minDirection and maxDirection.
            minRadius = Math.min(minRadius, pr[1]);
            maxRadius = Math.max(maxRadius, pr[1]);
        }
    }

    /** Area (grid of 0.1 angstrom) and radius of the projection of the spheres along a direction. */
    private static double[] projection(Molecule m, double[] d) {
        // The x axis is crossed with d unless d lies near it (|d[0]| >= 0.9), where the cross
        // product would be close to zero. For a unit d, (u, v) is an orthonormal basis of the
        // plane perpendicular to d.
        double[] u = cross(d, Math.abs(d[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0});
        double lu = Math.sqrt(dot(u, u));
        u = new double[] {u[0] / lu, u[1] / lu, u[2] / lu};
        double[] v = cross(d, u);
        int n = m.getAtomCount();
        double[][] p = new double[n][2];
        double[] r = new double[n];
        double cx = 0, cy = 0;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < n; i++) {
            double[] a = xyz(m.getAtom(i));
            p[i][0] = dot(a, u);
            p[i][1] = dot(a, v);
            r[i] = PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno());
            // This is the unweighted center of the projected atom centers. With no atoms the loops
            // do not run and the result is {0, 0}.
            cx += p[i][0] / n;
            cy += p[i][1] / n;
            minX = Math.min(minX, p[i][0] - r[i]);
            minY = Math.min(minY, p[i][1] - r[i]);
            maxX = Math.max(maxX, p[i][0] + r[i]);
            maxY = Math.max(maxY, p[i][1] + r[i]);
        }
        double step = 0.1;
        long inside = 0;
        // Each 0.1 angstrom cell is sampled at its center and counted once, as 0.01 square
        // angstroms. For example, one disc of radius 1.7 covers about 908 cells, about 9.08 square
        // angstroms.
        for (double x = minX + step / 2; x < maxX; x += step) {
            for (double y = minY + step / 2; y < maxY; y += step) {
                for (int i = 0; i < n; i++) {
                    double dx = x - p[i][0], dy = y - p[i][1];
                    if (dx * dx + dy * dy < r[i] * r[i]) {
                        inside++;
                        break;
                    }
                }
            }
        }
        double radius = 0;
        for (int i = 0; i < n; i++) {
            // The radius reaches the farthest disc edge from the center, not just the farthest
            // atom center.
            radius = Math.max(radius, Math.hypot(p[i][0] - cx, p[i][1] - cy) + r[i]);
        }
        return new double[] {inside * step * step, radius};
    }

    /**
     * Returns the smallest projection area in square angstroms.
     */
    public double getMinimalArea() {
        return minArea;
    }

    /**
     * Returns the largest projection area in square angstroms.
     */
    public double getMaximalArea() {
        return maxArea;
    }

    /**
     * Returns the smallest projection radius in angstroms.
     */
    public double getMinimalRadius() {
        return minRadius;
    }

    /**
     * Returns the largest projection radius in angstroms.
     */
    public double getMaximalRadius() {
        return maxRadius;
    }

    /**
     * Returns the 3D structure in a document with the directions of the smallest and largest
     * projections as arrows from the center of the atoms and the projection radii as circles
     * around it (in the xy plane of the drawing).
     */
    public Molecule getMoleculeWithCirclesAndVectors() {
        Molecule m = get3DMolecule().cloneMolecule();
        MDocument doc = new MDocument(m);
        double[] c = new double[3];
        for (int i = 0; i < m.getAtomCount(); i++) {
            double[] a = xyz(m.getAtom(i));
            for (int k = 0; k < 3; k++) {
                c[k] += a[k] / m.getAtomCount();
            }
        }
        double[][] dirs = {minDirection, maxDirection};
        double[] radii = {minRadius, maxRadius};
        for (int k = 0; k < 2; k++) {
            // A direction is null until calculateMoleculeProjection has found one, and its arrow
            // and circle are then left out.
            if (dirs[k] == null) {
                continue;
            }
            // The arrow starts at the atom center in 3D and is as long as the projection radius of
            // that direction.
            MPolyline arrow = new MPolyline(new MPoint(c[0], c[1], c[2]), new MPoint(c[0] + radii[k] * dirs[k][0],
                    c[1] + radii[k] * dirs[k][1], c[2] + radii[k] * dirs[k][2]));
            arrow.setArrowFlags(MPolyline.HEAD, MPolyline.ARROW_DEFAULT_FLAG);
            doc.addObject(arrow);
            doc.addObject(new MEllipse(new MPoint(c[0], c[1], c[2]), new MPoint(c[0] + radii[k], c[1] + radii[k], c[2])));
        }
        return m;
    }

    /**
     * Calculates the van der Waals volume of the structure.
     */
    public void volume() {
        VanDerWaalsVolume v = new VanDerWaalsVolume();
        // The volume uses get3DMolecule, so it follows the conformer once one is calculated.
        v.setMolecule(get3DMolecule());
        v.run();
        volume = v.getVolume();
    }

    /**
     * Returns the van der Waals volume in cubic angstroms.
     */
    public double getVolume() {
        return volume;
    }

    /**
     * Returns the largest z coordinate of the atoms of the structure.
     */
    public double getMaxZ() {
        // With no atoms this stays -Double.MAX_VALUE, and getMinZ gives Double.MAX_VALUE.
        double z = -Double.MAX_VALUE;
        Molecule m = get3DMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            z = Math.max(z, m.getAtom(i).getZ());
        }
        return z;
    }

    /**
     * Returns the smallest z coordinate of the atoms of the structure.
     */
    public double getMinZ() {
        double z = Double.MAX_VALUE;
        Molecule m = get3DMolecule();
        for (int i = 0; i < m.getAtomCount(); i++) {
            z = Math.min(z, m.getAtom(i).getZ());
        }
        return z;
    }
}
