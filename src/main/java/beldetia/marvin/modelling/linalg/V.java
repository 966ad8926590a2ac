package beldetia.marvin.modelling.linalg;

/**
 * Vector arithmetic on double arrays. Methods named ...WriteBackToA or ...WriteBackToa change
 * their first argument in place; the others return a new array.
 */
public class V {

    /** @return a + b */
    public static double[] plus(double[] a, double[] b) {
        // The length comes from a; b must be at least as long.
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] + b[i];
        }
        return r;
    }

    /** @return a - b */
    public static double[] minus(double[] a, double[] b) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = a[i] - b[i];
        }
        return r;
    }

    /** a += b */
    public static void plusWriteBackToa(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] += b[i];
        }
    }

    /** a -= b */
    public static void minusWriteBackToa(double[] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            a[i] -= b[i];
        }
    }

    /** Adds b to every row of a. */
    public static void plusWriteBackToAllA(double[][] a, double[] b) {
        for (int i = 0; i < a.length; i++) {
            plusWriteBackToa(a[i], b);
        }
    }

    /** @return the scalar product of a and b */
    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /** @return the squared length of a */
    public static double dot(double[] a) {
        return dot(a, a);
    }

    /** @return s * a */
    public static double[] dot(double s, double[] a) {
        double[] r = new double[a.length];
        for (int i = 0; i < a.length; i++) {
            r[i] = s * a[i];
        }
        return r;
    }

    /** a *= s */
    public static void dotWriteBackToA(double s, double[] a) {
        for (int i = 0; i < a.length; i++) {
            a[i] *= s;
        }
    }

    /**
     * @return the scalar product of a and b under the diagonal metric m: sum a[i]*b[i]*m[i]
     */
    public static double dotUsingMetric(double[] a, double[] b, double[] m) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i] * m[i];
        }
        return s;
    }

    /** @return the squared length of a under the diagonal metric m */
    public static double dotUsingMetric(double[] a, double[] m) {
        return dotUsingMetric(a, a, m);
    }

    /** @return the length of a */
    public static double vectLen(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    /** @return the distance of a and b */
    public static double vectLen(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += (a[i] - b[i]) * (a[i] - b[i]);
        }
        return Math.sqrt(s);
    }

    /** Scales a to unit length in place. */
    public static void normalize(double[] a) {
        normalize(a, vectLen(a));
    }

    /** Divides a by the given norm in place. */
    public static void normalize(double[] a, double norm) {
        for (int i = 0; i < a.length; i++) {
            // A zero norm gives Infinity or NaN entries; normalizeSafe avoids this.
            a[i] /= norm;
        }
    }

    /** Scales a to unit length in place; a zero vector is left as it is. */
    public static void normalizeSafe(double[] a) {
        double len = vectLen(a);
        if (len > 0) {
            normalize(a, len);
        }
    }

    /** Copies src into dst. */
    public static void copyV(double[] dst, double[] src) {
        // Copies dst.length elements, so src must be at least as long as dst.
        System.arraycopy(src, 0, dst, 0, dst.length);
    }

    /** Sets every element of a to zero. */
    public static void setZero(double[] a) {
        java.util.Arrays.fill(a, 0);
    }

    /**
     * @return the angle in radians between the vectors a1 - a2 and b1 - b2
     */
    public static double angle(double[] a1, double[] a2, double[] b1, double[] b2) {
        double[] a = minus(a1, a2);
        double[] b = minus(b1, b2);
        // A zero-length difference makes c NaN, and the clamp and acos keep it NaN.
        double c = dot(a, b) / (vectLen(a) * vectLen(b));
        // Rounding can push c slightly beyond -1 or 1, where acos would return NaN.
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /**
     * Places count points on a cubic raster of the given spacing, the raster being as small a
     * cube as holds them and centered at the origin.
     * @return the count points, each a 3D vector
     */
    public static double[][] genCubeRaster(double spacing, int count) {
        // Smallest side with side^3 >= count, e.g. count 9 gives side 3. Count 0 gives side 1 and
        // an empty array.
        int side = 1;
        while (side * side * side < count) {
            side++;
        }
        // Centres the raster, e.g. side 3 and spacing 2 give shift 2 and coordinates -2, 0 and 2.
        double shift = (side - 1) * spacing / 2.0;
        double[][] r = new double[count][];
        for (int i = 0; i < count; i++) {
            // x varies fastest, then y, then z, e.g. side 3, spacing 1, i = 5 gives (1, 0, -1).
            r[i] = new double[] {(i % side) * spacing - shift, (i / side % side) * spacing - shift,
                    (i / (side * side)) * spacing - shift};
        }
        return r;
    }
}
