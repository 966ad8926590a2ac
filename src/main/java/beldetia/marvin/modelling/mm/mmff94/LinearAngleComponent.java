/*
 * Bending energy of an angle whose reference is linear, evaluated over the angle's cosine.
 * ExtraAngleParameters creates it when the reference lies within 1e-3 rad of pi, after swapping
 * the bond angle for a cosine coordinate.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

/**
 * MMFF94 bending term of a linear angle, over the cosine of the angle.
 */
public class LinearAngleComponent extends MMFFComponent {

    private double ka;
    /**
     * One slot, returned as is, so the derivative's single entry lines up with it in MMFF94's
     * gradient sum.
     */
    private final InternalCoordinate[] intcoord = new InternalCoordinate[1];

    public LinearAngleComponent(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    /** @param cosAngle the cosine of the angle */
    public void setInternalCoordinate(InternalCoordinate cosAngle) {
        intcoord[0] = cosAngle;
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    @Override
    public double[] getDerivative() {
        return new double[] {tools.getFunction().angleBendingLinearDer(ka, intcoord[0].getValue())};
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().angleBendingLinear(ka, intcoord[0].getValue());
    }

    @Override
    public int getType() {
        // Kind 1 groups it with ordinary angle bending, so DISABLE_ANGLE switches it off too.
        return 1;
    }
}
