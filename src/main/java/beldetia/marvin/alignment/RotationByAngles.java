package beldetia.marvin.alignment;

/**
 * A rotation set by angles about the coordinate axes.
 */
interface RotationByAngles {

    /** Sets the rotation: about x by p, then about y by q, then about z by k (radians). */
    void setEulerXYZ(double p, double q, double k);

    /** Rotates the point in place. @return the point */
    double[] rotate(double[] triplett);
}
