/*
 * Holds a 3x3 rotation matrix built from three angles and applies it to coordinate triplets
 * through the RotationByAngles interface; setEulerXYZ sets the matrix that rotate then uses.
 */
package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

class EulerRotate implements RotationByAngles {

    Matrix3x3 r = new Matrix3x3();

    public EulerRotate() {
    }

    /**
     * =============================================================================
     * Sets Euler angles, rotation order is x-y-z
     * =============================================================================
     */
    @Override
    public void setEulerXYZ(double p, double q, double k) {
        double cp = MolGeom.cos(p);
        double sp = MolGeom.sin(p);
        double cq = MolGeom.cos(q);
        double sq = MolGeom.sin(q);
        double ck = MolGeom.cos(k);
        double sk = MolGeom.sin(k);

        // The nine values, read row by row, are the entries of Rz(k)·Ry(q)·Rx(p), so a column
        // vector is turned about x by p first, then about y by q, then about z by k.
        r.setParams(cq * ck,
                ck * sp * sq - cp * sk,
                cp * ck * sq + sp * sk,
                cq * sk,
                cp * ck + sp * sq * sk,
                cp * sq * sk - ck * sp,
                -sq,
                cq * sp,
                cp * cq);
    }

    @Override
    public double[] rotate(double[] triplett) {
        return r.mulAndWriteBack(triplett);
    }
}
