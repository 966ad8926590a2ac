package beldetia.marvin.alignment;

/**
 * A 3x3 matrix acting on points.
 */
class Matrix3x3 {

    /**
     * Starts as the identity, so a matrix never set leaves points as they are.
     */
    private final double[] m = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private final double[] tmp = new double[3];

    /** Sets the elements row by row. */
    void setParams(double m00, double m01, double m02, double m10, double m11, double m12,
                   double m20, double m21, double m22) {
        m[0] = m00;
        m[1] = m01;
        m[2] = m02;
        m[3] = m10;
        m[4] = m11;
        m[5] = m12;
        m[6] = m20;
        m[7] = m21;
        m[8] = m22;
    }

    /** Multiplies the point by the matrix in place. @return the point */
    double[] mulAndWriteBack(double[] v) {
        // The results go to tmp first because each row reads all three old coordinates.
        for (int i = 0; i < 3; i++) {
            tmp[i] = m[3 * i] * v[0] + m[3 * i + 1] * v[1] + m[3 * i + 2] * v[2];
        }
        v[0] = tmp[0];
        v[1] = tmp[1];
        v[2] = tmp[2];
        return v;
    }
}
