package beldetia.marvin.space.drawing;

public class VectorUtil {

    /* returns the cross product of 2 vectors */
    public static double[] Cross(double[] v1, double[] v2) {
        double a1 = v1[1] * v2[2] - v1[2] * v2[1];
        double a2 = v1[2] * v2[0] - v1[0] * v2[2];
        double a3 = v1[0] * v2[1] - v1[1] * v2[0];
        return new double[] { a1, a2, a3 };
    }

    /* normalizes the vector */
    public static void Normalize(double[] v) {
        // A zero-length vector gives NaN in every component, since 0/0 is NaN.
        double length = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        v[0] /= length;
        v[1] /= length;
        v[2] /= length;
    }

    /* returns the arc cosine of the dot product, the angle between unit vectors */
    public static double Dot(double[] v1, double[] v2) {
        // Both vectors must be unit length; a dot product outside [-1, 1] makes acos return NaN.
        // The result is in radians, for example 0 for parallel and about 1.5708 for perpendicular
        // vectors.
        return  Math.acos(v1[0] * v2[0] + v1[1] * v2[1] + v1[2] * v2[2]);
    }

    public static double Distance(float[] v1, float[] v2) {
        // Computes the Euclidean distance between the two points, for example 0 for a point
        // with itself.
        double dx = v1[0] - v2[0];
        double dy = v1[1] - v2[1];
        double dz = v1[2] - v2[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    public static double RadToDeg(double v) {
        return v * 180 / Math.PI;
    }
}
