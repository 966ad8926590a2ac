package beldetia.struc;

import java.io.Serializable;

/**
 * A 3D affine transformation stored as a 4x4 matrix acting on column vectors.
 */
public class CTransform3D implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /** Matrix element (row, column). */
    public double m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;

    /** Copies the matrix into a new array, row by row. */
    private double[][] toArray() {
        // Every operation works on this copy and writes it back with fromArray, so index access
        // goes through arrays of rows.
        return new double[][] {
            {m00, m01, m02, m03}, {m10, m11, m12, m13}, {m20, m21, m22, m23}, {m30, m31, m32, m33}
        };
    }

    /** Sets the matrix from an array, row by row. */
    private void fromArray(double[][] a) {
        m00 = a[0][0]; m01 = a[0][1]; m02 = a[0][2]; m03 = a[0][3];
        m10 = a[1][0]; m11 = a[1][1]; m12 = a[1][2]; m13 = a[1][3];
        m20 = a[2][0]; m21 = a[2][1]; m22 = a[2][2]; m23 = a[2][3];
        m30 = a[3][0]; m31 = a[3][1]; m32 = a[3][2]; m33 = a[3][3];
    }

    /**
     * Creates the identity transformation.
     */
    public CTransform3D() {
        setIdentity();
    }

    /**
     * Creates a copy of a transformation.
     * @param t the transformation to copy
     */
    public CTransform3D(CTransform3D t) {
        set(t);
    }

    /**
     * Copies another transformation into this one.
     * @param t the source
     */
    public void set(CTransform3D t) {
        double[][] m = toArray();
        double[][] tm = t.toArray();
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(tm[i], 0, m[i], 0, 4);
        }
        fromArray(m);
    }

    /**
     * Sets this to the identity transformation.
     */
    public void setIdentity() {
        double[][] m = toArray();
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                m[i][j] = i == j ? 1 : 0;
            }
        }
        fromArray(m);
    }

    /**
     * Gets a matrix element.
     * @param i row
     * @param j column
     * @return the element
     */
    public double get(int i, int j) {
        return toArray()[i][j];
    }

    /**
     * Sets a matrix element.
     * @param i row
     * @param j column
     * @param v the new value
     */
    public void set(int i, int j, double v) {
        double[][] m = toArray();
        m[i][j] = v;
        fromArray(m);
    }

    /**
     * Sets this to a translation.
     * @param x shift along x
     * @param y shift along y
     * @param z shift along z
     */
    public void setTranslation(double x, double y, double z) {
        setIdentity();
        double[][] m = toArray();
        m[0][3] = x;
        m[1][3] = y;
        m[2][3] = z;
        fromArray(m);
    }

    /**
     * Sets this to a translation.
     * @param d the shift
     */
    public void setTranslation(DPoint3 d) {
        setTranslation(d.x, d.y, d.z);
    }

    /**
     * Sets this to a uniform scaling.
     * @param s the scale factor
     */
    public void setScale(double s) {
        setIdentity();
        double[][] m = toArray();
        m[0][0] = m[1][1] = m[2][2] = s;
        fromArray(m);
    }

    /**
     * Sets this to a rotation around an axis through the origin.
     * @param x x of the axis direction
     * @param y y of the axis direction
     * @param z z of the axis direction
     * @param phi the angle in radians
     */
    public void setRotation(double x, double y, double z, double phi) {
        setIdentity();
        double[][] m = toArray();
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) {
            // A zero axis leaves the identity set above.
            return;
        }
        // Normalized, so only the direction of the axis matters. Positive phi turns
        // counterclockwise seen from the tip of the axis: for the z axis m01 = -sin(phi), m10 =
        // sin(phi).
        x /= len;
        y /= len;
        z /= len;
        double c = Math.cos(phi);
        double s = Math.sin(phi);
        double t = 1 - c;
        m[0][0] = t * x * x + c;
        m[0][1] = t * x * y - s * z;
        m[0][2] = t * x * z + s * y;
        m[1][0] = t * x * y + s * z;
        m[1][1] = t * y * y + c;
        m[1][2] = t * y * z - s * x;
        m[2][0] = t * x * z - s * y;
        m[2][1] = t * y * z + s * x;
        m[2][2] = t * z * z + c;
        fromArray(m);
    }

    /**
     * Sets this to a rotation around an axis through a given center.
     * @param x x of the axis direction
     * @param y y of the axis direction
     * @param z z of the axis direction
     * @param phi the angle in radians
     * @param c the center of the rotation
     */
    public void setRotation(double x, double y, double z, double phi, DPoint3 c) {
        setRotation(x, y, z, phi);
        double[][] m = toArray();
        // t = T(c) * R * T(-c)
        for (int i = 0; i < 3; ++i) {
            m[i][3] = (i == 0 ? c.x : i == 1 ? c.y : c.z)
                    - (m[i][0] * c.x + m[i][1] * c.y + m[i][2] * c.z);
        }
        fromArray(m);
    }

    /**
     * Multiplies this transformation by another from the left:
     * the result first applies <code>this</code>, then <code>t</code>.
     * @param t the transformation applied after this one
     */
    public void mul(CTransform3D t) {
        double[][] m = toArray();
        double[][] tm = t.toArray();
        double[][] r = new double[4][4];
        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                double s = 0;
                for (int k = 0; k < 4; ++k) {
                    // r = t * this: with column vectors the product applies this first, then t.
                    // Swapping the factors reverses the order.
                    s += tm[i][k] * m[k][j];
                }
                r[i][j] = s;
            }
        }
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(r[i], 0, m[i], 0, 4);
        }
        fromArray(m);
    }

    /**
     * Inverts this transformation.
     * @throws ArithmeticException if the matrix is singular
     */
    public void invert() {
        double[][] m = toArray();
        double[][] a = new double[4][8];
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(m[i], 0, a[i], 0, 4);
            a[i][4 + i] = 1;
        }
        for (int col = 0; col < 4; ++col) {
            // Partial pivoting: the row with the largest magnitude in the column, to keep the
            // divisions stable.
            int piv = col;
            for (int r = col + 1; r < 4; ++r) {
                if (Math.abs(a[r][col]) > Math.abs(a[piv][col])) {
                    piv = r;
                }
            }
            // Throwing here leaves this transformation unchanged, as the fields are only written
            // at the end.
            if (Math.abs(a[piv][col]) < 1e-300) {
                throw new ArithmeticException("singular transformation");
            }
            // Swaps row references; the right half moves with its row.
            double[] tmp = a[piv];
            a[piv] = a[col];
            a[col] = tmp;
            double d = a[col][col];
            for (int j = 0; j < 8; ++j) {
                a[col][j] /= d;
            }
            for (int r = 0; r < 4; ++r) {
                if (r != col && a[r][col] != 0) {
                    double f = a[r][col];
                    for (int j = 0; j < 8; ++j) {
                        a[r][j] -= f * a[col][j];
                    }
                }
            }
        }
        for (int i = 0; i < 4; ++i) {
            System.arraycopy(a[i], 4, m[i], 0, 4);
        }
        fromArray(m);
    }

    /**
     * Transforms a point in place by the affine part (the last row is not used).
     * @param p the point
     */
    public void transform(DPoint3 p) {
        double[][] m = toArray();
        double x = p.x, y = p.y, z = p.z;
        // No perspective divide, so row 3 has no effect here.
        p.x = m[0][0] * x + m[0][1] * y + m[0][2] * z + m[0][3];
        p.y = m[1][0] * x + m[1][1] * y + m[1][2] * z + m[1][3];
        p.z = m[2][0] * x + m[2][1] * y + m[2][2] * z + m[2][3];
    }

    /**
     * Transforms the coordinates of an atom.
     * @param a the atom
     */
    public void transform(MolAtom a) {
        DPoint3 p = new DPoint3(a.getX(), a.getY(), a.getZ());
        transform(p);
        a.setXYZ(p.x, p.y, p.z);
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new CTransform3D(this);
    }

    /**
     * Compares the matrices.
     * @param o the other object
     * @return true if o is a transformation with the same matrix
     */
    public boolean equals(Object o) {
        if (!(o instanceof CTransform3D)) {
            return false;
        }
        double[][] m = toArray();
        double[][] tm = ((CTransform3D) o).toArray();
        for (int i = 0; i < 4; ++i) {
            // Exact comparison. Arrays.equals on doubles treats NaN as equal to NaN and 0.0 as
            // unlike -0.0, the same bits hashCode uses, so the two agree.
            if (!java.util.Arrays.equals(m[i], tm[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Hash code of the matrix.
     * @return the hash code
     */
    public int hashCode() {
        return java.util.Arrays.deepHashCode(toArray());
    }

    /**
     * Returns the matrix as text.
     * @return the rows of the matrix
     */
    public String toString() {
        double[][] m = toArray();
        StringBuilder sb = new StringBuilder("CTransform3D[");
        for (int i = 0; i < 4; ++i) {
            sb.append(java.util.Arrays.toString(m[i]));
        }
        return sb.append(']').toString();
    }

    /**
     * Gets the scale factor of the transformation: the length of the image of a unit vector
     * (the cube root of the determinant of the linear part).
     * @return the scale factor
     */
    public double getScale() {
        double[][] m = toArray();
        double det = m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        // The absolute value makes a mirror scale positive. For setScale(2) det = 8 gives 2;
        // factors 1, 2 and 4 also give det = 8 and 2, their geometric mean.
        return Math.cbrt(Math.abs(det));
    }

    /**
     * Sets the translation so that the linear part (rotation, scaling) acts around a center,
     * which stays in place.
     * @param c the center
     */
    public void setRotationCenter(DPoint3 c) {
        // The linear part stays; only the translation column is replaced by c - L c, which keeps c
        // fixed.
        double[][] m = toArray();
        for (int i = 0; i < 3; ++i) {
            // For setScale(2) and c = (1, 0, 0): m03 = 1 - 2 = -1, and the center maps to 2 - 1 =
            // 1.
            m[i][3] = (i == 0 ? c.x : i == 1 ? c.y : c.z)
                    - (m[i][0] * c.x + m[i][1] * c.y + m[i][2] * c.z);
        }
        fromArray(m);
    }
}
