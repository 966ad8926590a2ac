/*
 * Stretch-bend energy of an angle i-j-k, coupling the stretch of both bonds with the bend. The
 * function object of the shared tools does the math from the two force constants, the three
 * current values and their references. MMFF94 multiplies each derivative entry by the B-matrix
 * line of the coordinate at the same index.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 stretch-bend term of an angle i-j-k over its two bond lengths and the angle.
 */
public class StretchBendComponent extends MMFFComponent {

    /**
     * Order is bond i-j, bond j-k, angle: intcoord[0] pairs with rij0, intcoord[1] with rkj0,
     * intcoord[2] with theta0, and the derivative follows that order.
     */
    private InternalCoordinate[] intcoord;
    private double rij0;
    private double rkj0;
    private double theta0;
    private double kbaIJK;
    private double kbaKJI;

    public StretchBendComponent(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    /** @param ics bond i-j, bond j-k, angle i-j-k */
    public void setInternalCoordinates(InternalCoordinate[] ics) {
        intcoord = ics;
    }

    public void setRij0(double rij0) {
        this.rij0 = rij0;
    }

    public void setRkj0(double rkj0) {
        this.rkj0 = rkj0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }

    public void setKbaIJK(double kbaIJK) {
        this.kbaIJK = kbaIJK;
    }

    public void setKbaKJI(double kbaKJI) {
        this.kbaKJI = kbaKJI;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public double[] getDerivative() {
        getEnergy();
        // The clone gives the caller its own array, apart from the one the function returns.
        return tools.getFunction().stretchBendDer(kbaIJK, kbaKJI, intcoord[0].getValue(), rij0,
                intcoord[1].getValue(), rkj0, intcoord[2].getValue(), theta0).clone();
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().stretchBend(kbaIJK, kbaKJI, intcoord[0].getValue(), rij0,
                intcoord[1].getValue(), rkj0, intcoord[2].getValue(), theta0);
    }

    @Override
    public int getType() {
        return 2;
    }
}
