package beldetia.marvin.modelling.util;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * Small array utilities of the modelling code.
 */
public class U {

    /** @return false if d is NaN or infinite */
    public static boolean isDoubleOK(double d) {
        return !Double.isNaN(d) && !Double.isInfinite(d);
    }

    /** @return false if any element is NaN or infinite */
    public static boolean isDoubleOK(double[] d) {
        for (int i = 0; i < d.length; i++) {
            if (!isDoubleOK(d[i])) {
                return false;
            }
        }
        return true;
    }

    /** @return false if any element is NaN or infinite */
    public static boolean isDoubleOK(double[][] d) {
        for (int i = 0; i < d.length; i++) {
            if (!isDoubleOK(d[i])) {
                return false;
            }
        }
        return true;
    }

    /** @return the elements separated by spaces */
    public static String sel(double[] a) {
        // A null array gives "null" rather than an exception.
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            sb.append(i == 0 ? "" : " ").append(a[i]);
        }
        return sb.toString();
    }

    /** @return the elements separated by spaces */
    public static String sel(int[] a) {
        if (a == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            sb.append(i == 0 ? "" : " ").append(a[i]);
        }
        return sb.toString();
    }

    /** @return the rows, each in braces */
    public static String toString(int[][] a) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < a.length; i++) {
            // A null row prints as {null}; a null a throws.
            sb.append('{').append(sel(a[i])).append('}');
        }
        return sb.toString();
    }

    /** @return a copy of a */
    public static double[] clone(double[] a) {
        return a.clone();
    }

    /** Copies src into dst. */
    public static void copyTo(double[] dst, double[] src) {
        // dst must be at least as long as src; its later elements are kept.
        System.arraycopy(src, 0, dst, 0, src.length);
    }

    /** Copies every row of src into the rows of dst. */
    public static void copyTo(double[][] dst, double[][] src) {
        // dst needs at least as many rows as src; its further rows are left as they were.
        for (int i = 0; i < src.length; i++) {
            copyTo(dst[i], src[i]);
        }
    }

    /** @return the largest absolute difference of the elements of a and b */
    public static double maxDiff(double[] a, double[] b) {
        // Starting at 0, an empty a gives 0; b must be at least as long as a; a NaN difference
        // makes the result NaN, since Math.max passes NaN on.
        double m = 0;
        for (int i = 0; i < a.length; i++) {
            m = Math.max(m, Math.abs(a[i] - b[i]));
        }
        return m;
    }

    /** @return the largest absolute value in a */
    public static double maxAbs(double[][] a) {
        // An empty array gives 0.
        double m = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < a[i].length; j++) {
                m = Math.max(m, Math.abs(a[i][j]));
            }
        }
        return m;
    }

    /** @return the largest element of a */
    public static int max(int[] a) {
        // An empty array gives Integer.MIN_VALUE.
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < a.length; i++) {
            m = Math.max(m, a[i]);
        }
        return m;
    }

    /** @return the first index of value in a, or -1 */
    public static int indexOf(int[] a, int value) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /** @return a without the elements equal to value */
    public static int[] removeByValue(int[] a, int value) {
        // The first pass counts the kept elements so the result has the exact size; for example
        // {3, 1, 3} without 3 is {1}.
        int n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != value) {
                n++;
            }
        }
        int[] r = new int[n];
        n = 0;
        for (int i = 0; i < a.length; i++) {
            if (a[i] != value) {
                r[n++] = a[i];
            }
        }
        return r;
    }

    /**
     * @return an array of the given size that maps each element of a to its index in a, and
     *         every other value to -1
     */
    public static int[] genInverse(int[] a, int size) {
        int[] r = new int[size];
        java.util.Arrays.fill(r, -1);
        for (int i = 0; i < a.length; i++) {
            // Elements must lie in 0 to size-1; of duplicates the last index wins. For example a =
            // {2, 0} with size 3 gives {1, -1, 0}.
            r[a[i]] = i;
        }
        return r;
    }

    /** @return the indices of the set bits, in increasing order */
    public static int[] collectSets(BitSet bs) {
        int[] r = new int[bs.cardinality()];
        int n = 0;
        for (int i = bs.nextSetBit(0); i >= 0; i = bs.nextSetBit(i + 1)) {
            r[n++] = i;
        }
        return r;
    }

    /** @return the flat x,y,z array as one row per point */
    public static double[][] splitTo3D(double[] v) {
        // A length that is no multiple of 3 drops the last values; 7 values give 2 rows.
        double[][] r = new double[v.length / 3][3];
        for (int i = 0; i < r.length; i++) {
            System.arraycopy(v, 3 * i, r[i], 0, 3);
        }
        return r;
    }
}
