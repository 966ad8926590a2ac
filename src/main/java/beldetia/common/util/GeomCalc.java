package beldetia.common.util;

import java.util.Arrays;

/**
 * 3D vector and 4x4 matrix arithmetic on handles. A vector or matrix is created with
 * {@code newVector} or {@code newMatrix}, which give an int handle; the handle is passed to the
 * other methods and freed with {@code deleteVector} or {@code deleteMatrix}, after which it may be
 * handed out again. Methods that return an int create a new vector (or matrix) that the caller
 * must delete. Handles start at 1: a handle of 0 names nothing (callers keep 0 in a slot that
 * holds none, and deleting it does nothing). Matrices are stored column by column, as OpenGL
 * takes them (element (row, col) at index col * 4 + row).
 */
public final class GeomCalc {

    /** Vectors by handle; null where the handle is free. */
    private static float[][] vectors = new float[256][];
    /** Free vector handles. */
    private static final IntVector FREE_VECTORS = new IntVector();
    /** The next new vector handle; handles start at 1, so 0 never names a vector. */
    private static int vectorCount = 1;
    /** Matrices by handle; null where the handle is free. */
    private static float[][] matrices = new float[64][];
    /** Free matrix handles. */
    private static final IntVector FREE_MATRICES = new IntVector();
    /** The next new matrix handle; handles start at 1, so 0 never names a matrix. */
    private static int matrixCount = 1;

    private GeomCalc() {
    }

    // ---------------------------------------------------------------- vectors

    /**
     * Creates a zero vector.
     * @return its handle
     */
    public static synchronized int newVector() {
        int h;
        // Freed handles are reused, last freed first, before new ones are made, so the table grows
        // only when every handle is in use.
        if (FREE_VECTORS.size() > 0) {
            h = FREE_VECTORS.removeLast();
        } else {
            // Handles grow by one, so h is at most the old length, and one doubling always makes
            // room for it.
            h = vectorCount++;
            if (h >= vectors.length) {
                vectors = Arrays.copyOf(vectors, 2 * vectors.length);
            }
        }
        // A new array each time. An array got from getVector before a delete is therefore not
        // shared with the next owner of the handle.
        vectors[h] = new float[3];
        return h;
    }

    /**
     * Creates a vector.
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     * @return its handle
     */
    public static int newVector(float x, float y, float z) {
        // Only the handle allocation is synchronized. Setting the coordinates happens outside the
        // lock.
        int h = newVector();
        setVector(h, x, y, z);
        return h;
    }

    /**
     * Creates a copy of a vector.
     * @param v the handle of the vector to copy
     * @return the handle of the copy
     */
    public static int newVector(int v) {
        // The source is read before the copy is made. Growing the table replaces only the outer
        // array, so a stays valid.
        float[] a = vec(v);
        return newVector(a[0], a[1], a[2]);
    }

    /**
     * Frees a vector handle.
     * @param v the handle
     */
    public static synchronized void deleteVector(int v) {
        // Deleting 0, an unknown handle or an already deleted handle does nothing, so a handle
        // never enters the free list twice.
        if (v >= 0 && v < vectorCount && vectors[v] != null) {
            vectors[v] = null;
            FREE_VECTORS.add(v);
        }
    }

    private static float[] vec(int v) {
        // A free or out-of-range handle throws. A deleted handle that was handed out again reaches
        // the new owner's vector instead.
        float[] a = v >= 0 && v < vectors.length ? vectors[v] : null;
        if (a == null) {
            throw new IllegalArgumentException("no vector " + v);
        }
        return a;
    }

    /**
     * Sets the coordinates of a vector.
     * @param v the handle
     * @param x the x coordinate
     * @param y the y coordinate
     * @param z the z coordinate
     */
    public static void setVector(int v, float x, float y, float z) {
        float[] a = vec(v);
        a[0] = x;
        a[1] = y;
        a[2] = z;
    }

    /**
     * Copies the coordinates of one vector into another.
     * @param v the handle of the vector to set
     * @param w the handle of the vector to copy
     */
    public static void setVector(int v, int w) {
        // System.arraycopy copes with v == w.
        System.arraycopy(vec(w), 0, vec(v), 0, 3);
    }

    /**
     * Sets the y coordinate of a vector.
     * @param v the handle
     * @param y the new y
     */
    public static void setVectorY(int v, float y) {
        vec(v)[1] = y;
    }

    /**
     * Gets the x coordinate of a vector.
     * @param v the handle
     * @return x
     */
    public static float getX(int v) {
        return vec(v)[0];
    }

    /**
     * Gets the y coordinate of a vector.
     * @param v the handle
     * @return y
     */
    public static float getY(int v) {
        return vec(v)[1];
    }

    /**
     * Gets the z coordinate of a vector.
     * @param v the handle
     * @return z
     */
    public static float getZ(int v) {
        return vec(v)[2];
    }

    /**
     * Gets the stored coordinates of a vector; the array changes with the vector.
     * @param v the handle
     * @return the array {x, y, z} of the vector
     */
    public static float[] getVector(int v) {
        // Writes to the returned array change the vector. After deleteVector, the array no longer
        // belongs to any handle.
        return vec(v);
    }

    /**
     * Gets a copy of the coordinates of a vector, which stays valid after the vector is
     * deleted.
     * @param v the handle
     * @return a new array {x, y, z}
     */
    public static float[] getFloatVector(int v) {
        return vec(v).clone();
    }

    /**
     * Adds two vectors.
     * @param a the first handle
     * @param b the second handle
     * @return the handle of a new vector a + b
     */
    public static int add(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        // Like every method here that returns an int, this makes a new handle that the caller must
        // delete.
        return newVector(p[0] + q[0], p[1] + q[1], p[2] + q[2]);
    }

    /**
     * Subtracts two vectors.
     * @param a the first handle
     * @param b the second handle
     * @return the handle of a new vector a - b
     */
    public static int sub(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        return newVector(p[0] - q[0], p[1] - q[1], p[2] - q[2]);
    }

    /**
     * Gives the midpoint of two points.
     * @param a the first handle
     * @param b the second handle
     * @return the handle of a new vector (a + b) / 2
     */
    public static int half(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        return newVector((p[0] + q[0]) / 2, (p[1] + q[1]) / 2, (p[2] + q[2]) / 2);
    }

    /**
     * Gives the midpoint of two points given as arrays.
     * @param a the first point {x, y, z}
     * @param b the second point {x, y, z}
     * @return the handle of a new vector (a + b) / 2
     */
    public static int half(float[] a, float[] b) {
        return newVector((a[0] + b[0]) / 2, (a[1] + b[1]) / 2, (a[2] + b[2]) / 2);
    }

    /**
     * Gives the cross product of two vectors.
     * @param a the first handle
     * @param b the second handle
     * @return the handle of a new vector a x b
     */
    public static int cross(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        return newVector(p[1] * q[2] - p[2] * q[1], p[2] * q[0] - p[0] * q[2],
                p[0] * q[1] - p[1] * q[0]);
    }

    /**
     * Adds a vector to another in place.
     * @param a the handle of the vector that changes
     * @param b the handle of the vector added to a
     */
    public static void increase(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        p[0] += q[0];
        p[1] += q[1];
        p[2] += q[2];
    }

    /**
     * Subtracts a vector from another in place.
     * @param a the handle of the vector that changes
     * @param b the handle of the vector subtracted from a
     */
    public static void decrease(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        p[0] -= q[0];
        p[1] -= q[1];
        p[2] -= q[2];
    }

    /**
     * Multiplies a vector by a number in place.
     * @param v the handle
     * @param f the factor
     */
    public static void scale(int v, float f) {
        float[] p = vec(v);
        p[0] *= f;
        p[1] *= f;
        p[2] *= f;
    }

    /**
     * Scales a vector to unit length in place; a zero vector stays zero.
     * @param v the handle
     */
    public static void normalize(int v) {
        float[] p = vec(v);
        // A zero vector is left as it is, which avoids dividing by zero and producing NaN.
        double len = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        if (len > 0) {
            scale(v, (float) (1 / len));
        }
    }

    /**
     * Gives the dot product of two vectors.
     * @param a the first handle
     * @param b the second handle
     * @return a . b
     */
    public static float dot(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        return p[0] * q[0] + p[1] * q[1] + p[2] * q[2];
    }

    /**
     * Gives the distance of two points.
     * @param a the first handle
     * @param b the second handle
     * @return |a - b|
     */
    public static double distance(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        double dx = p[0] - q[0];
        double dy = p[1] - q[1];
        double dz = p[2] - q[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Gives the angle of two vectors.
     * @param a the first handle
     * @param b the second handle
     * @return the angle in radians, 0..pi; 0 if either vector is zero
     */
    public static double angle(int a, int b) {
        float[] p = vec(a);
        float[] q = vec(b);
        double lp = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        double lq = Math.sqrt(q[0] * q[0] + q[1] * q[1] + q[2] * q[2]);
        // Dividing by a zero length would give NaN, so 0 is returned instead.
        if (lp == 0 || lq == 0) {
            return 0;
        }
        double c = dot(a, b) / (lp * lq);
        // Rounding can put c slightly past ±1, for example 1.0000001 for parallel vectors, and
        // acos gives NaN there.
        return Math.acos(Math.max(-1, Math.min(1, c)));
    }

    /**
     * Transforms a point by a 4x4 matrix in place (the point has w = 1).
     * @param v the handle of the point
     * @param m the matrix, column by column
     */
    public static void multVectorWithMatrix(int v, float[] m) {
        float[] p = vec(v);
        // The inputs are copied first because every output row reads all three of them.
        float x = p[0];
        float y = p[1];
        float z = p[2];
        // Column-major order puts the translation in m[12..14]. The fourth row is ignored, so
        // there is no perspective divide.
        p[0] = m[0] * x + m[4] * y + m[8] * z + m[12];
        p[1] = m[1] * x + m[5] * y + m[9] * z + m[13];
        p[2] = m[2] * x + m[6] * y + m[10] * z + m[14];
    }

    /**
     * Transforms a point by a matrix in place (the point has w = 1).
     * @param v the handle of the point
     * @param m the handle of the matrix
     */
    public static void multVectorWithMatrix(int v, int m) {
        multVectorWithMatrix(v, mat(m));
    }

    // ---------------------------------------------------------------- matrices

    /**
     * Creates an identity matrix.
     * @return its handle
     */
    public static synchronized int newMatrix() {
        int h;
        if (FREE_MATRICES.size() > 0) {
            // Handles are reused the same way as vector handles.
            h = FREE_MATRICES.removeLast();
        } else {
            h = matrixCount++;
            if (h >= matrices.length) {
                matrices = Arrays.copyOf(matrices, 2 * matrices.length);
            }
        }
        matrices[h] = new float[16];
        setIdentity(matrices[h]);
        return h;
    }

    /**
     * Creates a matrix holding a copy of the given elements.
     * @param m 16 elements, column by column
     * @return its handle
     */
    public static int newMatrix(float[] m) {
        int h = newMatrix();
        setMatrix(h, m);
        return h;
    }

    /**
     * Frees a matrix handle.
     * @param m the handle
     */
    public static synchronized void deleteMatrix(int m) {
        // Deleting 0, an unknown handle or an already freed handle does nothing.
        if (m >= 0 && m < matrixCount && matrices[m] != null) {
            matrices[m] = null;
            FREE_MATRICES.add(m);
        }
    }

    private static float[] mat(int m) {
        // A deleted handle that was handed out again reaches the new owner's matrix.
        float[] a = m >= 0 && m < matrices.length ? matrices[m] : null;
        if (a == null) {
            throw new IllegalArgumentException("no matrix " + m);
        }
        return a;
    }

    /**
     * Copies elements into a matrix.
     * @param m the handle
     * @param elements 16 elements, column by column
     */
    public static void setMatrix(int m, float[] elements) {
        System.arraycopy(elements, 0, mat(m), 0, 16);
    }

    /**
     * Gets the stored elements of a matrix, column by column, as glMultMatrixf takes them.
     * @param m the handle
     * @return the 16 elements; the array changes with the matrix
     */
    public static float[] getMatrix(int m) {
        // Returns the stored array itself, not a copy.
        return mat(m);
    }

    /**
     * Sets a 4x4 matrix array to the identity.
     * @param m 16 elements, overwritten
     */
    public static void setIdentity(float[] m) {
        // Only the first 16 elements are touched, so a longer array keeps the rest.
        Arrays.fill(m, 0, 16, 0f);
        m[0] = 1;
        m[5] = 1;
        m[10] = 1;
        m[15] = 1;
    }

    /**
     * Inverts a matrix.
     * @param m the handle
     * @return the handle of a new matrix, the inverse of m
     * @throws ArithmeticException if m is singular
     */
    public static int invertMatrix(int m) {
        float[] src = mat(m);
        // Gauss-Jordan elimination with partial pivoting on [A | I], row-major work copy
        double[][] a = new double[4][8];
        for (int r = 0; r < 4; ++r) {
            for (int c = 0; c < 4; ++c) {
                // Transposes the storage: element (r, c) is read from src[c * 4 + r]. The right
                // half of the work array starts as the identity.
                a[r][c] = src[c * 4 + r];
            }
            a[r][4 + r] = 1;
        }
        for (int c = 0; c < 4; ++c) {
            int piv = c;
            for (int r = c + 1; r < 4; ++r) {
                // Choosing the largest absolute value as the pivot limits the growth of rounding
                // errors.
                if (Math.abs(a[r][c]) > Math.abs(a[piv][c])) {
                    piv = r;
                }
            }
            // Only an exactly zero pivot counts as singular. A nearly singular matrix gives very
            // large elements instead of an exception.
            if (a[piv][c] == 0) {
                throw new ArithmeticException("singular matrix");
            }
            // Rows are swapped by swapping references, without copying them.
            double[] t = a[c];
            a[c] = a[piv];
            a[piv] = t;
            double d = a[c][c];
            // Dividing by the pivot makes the diagonal element 1.
            for (int k = 0; k < 8; ++k) {
                a[c][k] /= d;
            }
            for (int r = 0; r < 4; ++r) {
                // Rows above the pivot are cleared too, so the left half ends as the identity and
                // the right half as the inverse.
                if (r != c && a[r][c] != 0) {
                    double f = a[r][c];
                    for (int k = 0; k < 8; ++k) {
                        a[r][k] -= f * a[c][k];
                    }
                }
            }
        }
        float[] inv = new float[16];
        for (int r = 0; r < 4; ++r) {
            for (int c = 0; c < 4; ++c) {
                // The right half is written back column by column.
                inv[c * 4 + r] = (float) a[r][4 + c];
            }
        }
        return newMatrix(inv);
    }

    /**
     * Geometric constructions on vector handles.
     */
    public static final class GeomTransformations {

        private GeomTransformations() {
        }

        /**
         * Gives the direction perpendicular to the line from start to end that lies in the
         * plane of start, end and reference, pointing towards reference. If reference is on the
         * line, any perpendicular direction is given.
         * @param start the handle of the line's first point
         * @param end the handle of the line's second point
         * @param reference the handle of the point that fixes the plane
         * @return the handle of a new unit vector
         */
        public static int linePerpendicularToLineInPlane(int start, int end, int reference) {
            int d = sub(end, start);
            // d must be a unit vector so that dot(p, d) is the length of the projection. If start
            // equals end, d stays zero and the result points from start to reference.
            normalize(d);
            int p = sub(reference, start);
            int along = newVector(d);
            scale(along, dot(p, d));
            // Subtracting the projection on d leaves the part of p that is perpendicular to the
            // line.
            decrease(p, along);
            deleteVector(along);
            // The test is on the squared length, so the cut-off is a distance of 1e-6 from the
            // line.
            if (dot(p, p) < 1e-12f) {
                // reference on the line: take the axis least parallel to it
                float[] u = getVector(d);
                float ax = Math.abs(u[0]);
                float ay = Math.abs(u[1]);
                float az = Math.abs(u[2]);
                // The axis with the smallest component of d is the least parallel, so the cross
                // product is well away from zero. For example, d = (0,0,1) picks x and gives
                // (0,1,0).
                int axis = ax <= ay && ax <= az ? newVector(1, 0, 0)
                        : ay <= az ? newVector(0, 1, 0) : newVector(0, 0, 1);
                deleteVector(p);
                p = cross(d, axis);
                deleteVector(axis);
            }
            // d is deleted only after its array u is no longer read.
            deleteVector(d);
            // When reference lies at start and start equals end, p is zero here and stays zero.
            normalize(p);
            // Every temporary handle has been deleted by this point. The caller owns p and must
            // delete it.
            return p;
        }
    }
}
