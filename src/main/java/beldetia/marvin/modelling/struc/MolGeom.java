package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.internals.Internals;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;

/**
 * Geometry helpers of the modelling code: 3D vector arithmetic on double arrays, copying
 * coordinates between molecules and arrays, and a few molecule operations.
 */
public class MolGeom {

    /**
     * Thrown when a geometric construction needs a bond angle that is linear (180 degrees), where
     * the plane of the angle is not defined.
     */
    public static class LinearBondAngleException extends Exception {

        public LinearBondAngleException(String message) {
            super(message);
        }
    }

    /**
     * DecimalFormat is not thread-safe, hence the lock in forHumans. Its symbols follow the
     * default locale.
     */
    private static final DecimalFormat HUMAN_FORMAT = new DecimalFormat("0.####");

    /** a *= s, in place. */
    public static void mul(double[] a, double s) {
        for (int i = 0; i < a.length; i++) {
            a[i] *= s;
        }
    }

    /** out = a - b; out may be a or b. */
    public static void minusVec(double[] a, double[] b, double[] out) {
        // The length comes from out, so a and b must be at least as long. Working element by
        // element makes aliasing harmless.
        for (int i = 0; i < out.length; i++) {
            out[i] = a[i] - b[i];
        }
    }

    /** out = a + b; out may be a or b. */
    public static void plusVec(double[] a, double[] b, double[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = a[i] + b[i];
        }
    }

    /** Copies from into to. */
    public static void cpVec(double[] from, double[] to) {
        // Copies to.length entries, so from must be at least that long; the overload below goes by
        // from.length instead.
        System.arraycopy(from, 0, to, 0, to.length);
    }

    /** @return a copy of a */
    public static double[] arrayCopy(double[] a) {
        return a.clone();
    }

    /** @return a deep copy of a */
    public static double[][] arrayCopy(double[][] a) {
        double[][] r = new double[a.length][];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i].clone();
        }
        return r;
    }

    /** Copies from into the existing array to. */
    public static void arrayCopy(double[] from, double[] to) {
        // Copies from.length entries, so to must be at least that long.
        System.arraycopy(from, 0, to, 0, from.length);
    }

    /** @return the scalar product of the 3D vectors a and b */
    public static double dot3D(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }

    /** out = a x b, the cross product of 3D vectors; out must be neither a nor b. */
    public static void getVector3D(double[] a, double[] b, double[] out) {
        // Writing into a or b would overwrite inputs that the later lines still read.
        out[0] = a[1] * b[2] - a[2] * b[1];
        out[1] = a[2] * b[0] - a[0] * b[2];
        out[2] = a[0] * b[1] - a[1] * b[0];
    }

    /** @return the length of v */
    public static double getLength(double[] v) {
        double s = 0;
        for (int i = 0; i < v.length; i++) {
            s += v[i] * v[i];
        }
        return Math.sqrt(s);
    }

    /** Scales v to unit length in place. */
    public static void normalize(double[] v) {
        // A zero vector gives 1/0 and leaves NaN components.
        mul(v, 1 / getLength(v));
    }

    /** @return the squared distance of a and b */
    public static double getDistSq(double[] a, double[] b) {
        double s = 0;
        // The length comes from a, so b must be at least as long.
        for (int i = 0; i < a.length; i++) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return s;
    }

    public static double sin(double a) {
        return Math.sin(a);
    }

    public static double cos(double a) {
        return Math.cos(a);
    }

    /**
     * @return a - b wrapped into minus pi to pi, the change between two angles
     */
    public static double dihedralDifference(double a, double b) {
        // Java's % keeps the sign of the dividend, so d lies in (-2pi, 2pi) before the fold.
        // Example: a = 3.0, b = -3.0 gives 6.0, folded to ≈ -0.283. The result lies in (-pi, pi].
        double d = (a - b) % (2 * Math.PI);
        if (d > Math.PI) {
            d -= 2 * Math.PI;
        } else if (d <= -Math.PI) {
            d += 2 * Math.PI;
        }
        return d;
    }

    /**
     * @return the relative difference of a and b: |a - b| over the larger absolute value, 0
     *         when both are 0
     */
    public static double doubleEquals(double a, double b) {
        double m = Math.max(Math.abs(a), Math.abs(b));
        // Example: 1.0 and 1.1 give 0.1 / 1.1 ≈ 0.091.
        return m == 0 ? 0 : Math.abs(a - b) / m;
    }

    /** @return the number with at most four decimals */
    public static String forHumans(double d) {
        synchronized (HUMAN_FORMAT) {
            return HUMAN_FORMAT.format(d);
        }
    }

    /** Moves the points so that their mean is at the origin. */
    public static void center(double[][] crd) {
        // An empty array is left unchanged. The vector length is taken from the first row.
        if (crd.length == 0) {
            return;
        }
        double[] c = new double[crd[0].length];
        for (int i = 0; i < crd.length; i++) {
            plusVec(c, crd[i], c);
        }
        // The mean is subtracted from each row. (0,0,0) and (2,0,0) have mean (1,0,0) and become
        // (-1,0,0) and (1,0,0).
        mul(c, 1.0 / crd.length);
        for (int i = 0; i < crd.length; i++) {
            minusVec(crd[i], c, crd[i]);
        }
    }

    /** @return the x, y, z coordinates of the atoms, one row an atom */
    public static double[][] getCoordniates(Molecule mol) {
        double[][] r = new double[mol.getAtomCount()][];
        for (int i = 0; i < r.length; i++) {
            MolAtom a = mol.getAtom(i);
            r[i] = new double[] {a.getX(), a.getY(), a.getZ()};
        }
        return r;
    }

    /**
     * Sets the atoms' coordinates from the rows of crd and makes the molecule 3D.
     * @return the molecule
     */
    public static Molecule putCoordinates(Molecule mol, double[][] crd) {
        // crd needs a row per atom; extra rows are ignored.
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setXYZ(crd[i][0], crd[i][1], crd[i][2]);
        }
        mol.setDim(3);
        return mol;
    }

    /** Removes the alias strings of the atoms. */
    public static void removeAlias(Molecule mol) {
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setAliasstr(null);
        }
    }

    /** @return the fragments of the molecule as separate molecules */
    public static Molecule[] breakMol(Molecule mol) {
        return mol.convertToFrags();
    }

    /**
     * Writes the molecule to a file in the format its extension names (debugging aid).
     */
    public static void writeMol(Molecule mol, String fileName) {
        // A name without a dot passes the whole name on as the format.
        String ext = fileName.substring(fileName.lastIndexOf('.') + 1);
        // The stream is closed even if the export fails. A write error is only printed, and the
        // caller is not told.
        try (FileOutputStream out = new FileOutputStream(fileName)) {
            MolExporter ex = new MolExporter(out, ext);
            ex.write(mol);
            ex.close();
        } catch (IOException e) {
            System.err.println("Can't write " + fileName + ": " + e.getMessage());
        }
    }

    /**
     * Adds the implicit hydrogens of a 3D molecule as explicit atoms, each placed at its bond
     * length from its atom, away from the atom's other neighbours: opposite to them for one
     * hydrogen beside two or more neighbours, otherwise spread at the tetrahedral angle around
     * that direction.
     * @throws GradientOptimization.GradientOptimizationException not thrown by this placement
     */
    public static void addHydrogens3D(Molecule mol)
            throws GradientOptimization.GradientOptimizationException {
        // The atom count is read once, so hydrogens added in the loop are never visited
        // themselves.
        int n = mol.getAtomCount();
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            int h = a.getImplicitHcount();
            if (h <= 0) {
                continue;
            }
            double[] c = {a.getX(), a.getY(), a.getZ()};
            double[] away = new double[3];
            for (int k = 0; k < a.getBondCount(); k++) {
                MolAtom nb = a.getBond(k).getOtherAtom(a);
                double[] d = {c[0] - nb.getX(), c[1] - nb.getY(), c[2] - nb.getZ()};
                // A neighbour at the same position is skipped, so normalize never sees a zero
                // vector.
                if (getLength(d) > 0) {
                    normalize(d);
                    plusVec(away, d, away);
                }
            }
            // With no neighbours, or neighbours that cancel (two exactly opposite), the x axis
            // serves as the direction.
            if (getLength(away) < 1e-6) {
                away = new double[] {1, 0, 0};
            }
            normalize(away);
            double[] p1 = perpendicular(away);
            // away, p1 and p2 form an orthonormal frame; the cone is laid out in it.
            double[] p2 = Internals.crossProduct(away, p1, new double[3]);
            double len = MolBond.desiredLength(a.getAtno(), 1, 1, 3);
            // one hydrogen beside two or more neighbours points straight away; otherwise the
            // hydrogens spread on a cone around that direction
            double tilt = h == 1 && a.getBondCount() >= 2 ? 0 : Math.toRadians(180 - 109.47);
            if (h > 1 && a.getBondCount() == 0) {
                // On an isolated atom, two hydrogens at 90 degrees with phi 0 and pi end up
                // opposite each other.
                tilt = Math.toRadians(h == 2 ? 90 : 70.53);
            }
            for (int k = 0; k < h; k++) {
                // The azimuths are evenly spaced: h = 3 gives 0, 120 and 240 degrees.
                double phi = 2 * Math.PI * k / h;
                double[] dir = new double[3];
                for (int j = 0; j < 3; j++) {
                    dir[j] = Math.cos(tilt) * away[j]
                            + Math.sin(tilt) * (Math.cos(phi) * p1[j] + Math.sin(phi) * p2[j]);
                }
                MolAtom ha = new MolAtom(1, c[0] + len * dir[0], c[1] + len * dir[1], c[2] + len * dir[2]);
                mol.add(ha);
                mol.add(new MolBond(a, ha, 1));
            }
            a.valenceCheck();
        }
        mol.setDim(3);
    }

    /** @return a unit vector perpendicular to v */
    public static double[] perpendicular(double[] v) {
        // The helper axis is picked away from v so the cross product can't vanish; v = (1,0,0)
        // takes the y axis. v must not be zero.
        double[] t = Math.abs(v[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0};
        double[] p = Internals.crossProduct(v, t, new double[3]);
        normalize(p);
        return p;
    }
}
