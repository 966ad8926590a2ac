/*
 * Angle bending energy term that holds a force constant ka, a reference angle theta0 and one
 * internal coordinate, and evaluates energy and derivative by passing ka, the coordinate's current
 * value and theta0 to the function obtained from tools.
 */
package beldetia.marvin.modelling.mm.mmff94;

import beldetia.marvin.modelling.linalg.internals.InternalCoordinate;

public class AngleComponent extends MMFFComponent {

    private double ka;
    private double theta0;

    public double getKa() {
        return ka;
    }

    public void setKa(double ka) {
        this.ka = ka;
    }

    public double getTheta0() {
        return theta0;
    }

    public void setTheta0(double theta0) {
        this.theta0 = theta0;
    }
    private InternalCoordinate[] intcoord;

    public AngleComponent(FFProvider.FFProviderTools ffpt) {
        super(ffpt);
        // One slot, filled by setInternalCoordinate; calling getEnergy or getDerivative before
        // that throws NullPointerException.
        intcoord = new InternalCoordinate[1];
    }

    @Override
    public InternalCoordinate[] getInternalCoordinates() {
        return intcoord;
    }

    public void setInternalCoordinate(InternalCoordinate angle) {
        intcoord[0] = angle;
    }

    @Override
    public double[] getDerivative() {
        return new double[]{tools.getFunction().angleBendingDer(ka, intcoord[0].getValue(), theta0)};
    }

    @Override
    public double getEnergy() {
        return tools.getFunction().angleBending(ka, intcoord[0].getValue(), theta0);
    }


    @Override
    public int getType() {
        return 1;
    }
}
