package beldetia.marvin.alignment;

/**
 * A rotation given by a quaternion s + u i + v j + w k, which need not be of unit length (it is
 * normalized for the rotation), with the derivatives of a rotated point by its four parameters.
 */
class Quaternion {

    double u = 0;
    double v = 0;
    double w = 0;
    double s = 1;

    private double norm2 = 1;
    private final double[][] m = new double[3][3];
    private final double[][] g = new double[3][3];
    private final double[] tmp = new double[3];

    Quaternion() {
        // The starting parameters (0, 0, 0, 1) with norm2 = 1 give the identity.
        updateRotationMatrix();
    }

    /** Sets the four parameters. */
    void setParams(double u, double v, double w, double s) {
        this.u = u;
        this.v = v;
        this.w = w;
        this.s = s;
    }

    /** Recomputes the squared length of the quaternion; the identity if it is zero. */
    void updateNorm() {
        norm2 = u * u + v * v + w * w + s * s;
        // The zero quaternion cannot be normalized, so it becomes the identity.
        if (norm2 == 0) {
            s = 1;
            norm2 = 1;
        }
    }

    /** Recomputes the rotation matrix from the parameters. */
    void updateRotationMatrix() {
        // Divides by norm2 as last set by updateNorm(); after setParams() call updateNorm() first
        // or the matrix is scaled wrongly.
        double[][] a = unnormalized();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                m[i][j] = a[i][j] / norm2;
            }
        }
    }

    /** The rotation matrix times the squared length. */
    private double[][] unnormalized() {
        // Each entry is quadratic in the parameters, so dividing by norm2 removes any scaling;
        // e.g. s = 2, others 0, gives diagonal 4, which over norm2 = 4 is the identity.
        return new double[][] {
            {s * s + u * u - v * v - w * w, 2 * (u * v - s * w), 2 * (u * w + s * v)},
            {2 * (u * v + s * w), s * s - u * u + v * v - w * w, 2 * (v * w - s * u)},
            {2 * (u * w - s * v), 2 * (v * w + s * u), s * s - u * u - v * v + w * w}};
    }

    /** Rotates the point in place. @return the point */
    double[] rotate(double[] p) {
        for (int i = 0; i < 3; i++) {
            tmp[i] = m[i][0] * p[0] + m[i][1] * p[1] + m[i][2] * p[2];
        }
        p[0] = tmp[0];
        p[1] = tmp[1];
        p[2] = tmp[2];
        return p;
    }

    /** Makes the derivative matrix by u the current one. */
    void createGradientMatrixU() {
        // Each matrix is half of dM/dq; e.g. the top-left entry s^2 + u^2 - v^2 - w^2 has
        // derivative 2u by u.
        gradient(new double[][] {{u, v, w}, {v, -u, -s}, {w, s, -u}}, u);
    }

    /** Makes the derivative matrix by v the current one. */
    void createGradientMatrixV() {
        gradient(new double[][] {{-v, u, s}, {u, v, w}, {-s, w, -v}}, v);
    }

    /** Makes the derivative matrix by w the current one. */
    void createGradientMatrixW() {
        gradient(new double[][] {{-w, -s, u}, {s, -w, v}, {u, v, w}}, w);
    }

    /** Makes the derivative matrix by s the current one. */
    void createGradientMatrixS() {
        gradient(new double[][] {{s, -w, v}, {w, s, -u}, {-v, u, s}}, s);
    }

    /**
     * The derivative of R = M / n^2 by a parameter q: 2 dM / n^2 - 2 q M / n^4, where dM is half
     * the derivative of M.
     */
    private void gradient(double[][] halfDM, double q) {
        double[][] a = unnormalized();
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Uses the same norm2 as the rotation matrix, so updateNorm() must come before.
                g[i][j] = 2 * halfDM[i][j] / norm2 - 2 * q * a[i][j] / (norm2 * norm2);
            }
        }
    }

    /** @return the derivative of the rotated point by the parameter of the current matrix */
    double[] dXYZdparam(double[] p) {
        // A new array each call, so p is left unchanged, unlike with rotate().
        double[] r = new double[3];
        for (int i = 0; i < 3; i++) {
            r[i] = g[i][0] * p[0] + g[i][1] * p[1] + g[i][2] * p[2];
        }
        return r;
    }
}
