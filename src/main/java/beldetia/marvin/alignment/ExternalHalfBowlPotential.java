/*
 * Half-bowl potential that is flat inside a radius and rises outside it, using the shape inherited
 * from BowlFunction. The stored tolerance is the diameter scaled by 0.9, while getTolerance and
 * isOk use the unscaled diameter, e.g. diameter 2.0 gives a bowl edge at 1.8 but isOk up to 2.0.
 */
package beldetia.marvin.alignment;

class ExternalHalfBowlPotential extends BowlFunction implements PotentialFunction {

    public static final double EXTERNAL_RADIUS_SCALE = 0.9;
    private double tolerance;

    public ExternalHalfBowlPotential(double depth, double diameter) {
        super(depth, depth/2);
        tolerance = diameter*EXTERNAL_RADIUS_SCALE;
    }

    @Override
    public double functionValue(double x) {
        return function(x, tolerance, true);
    }

    private double getFunctionDerivate(double x) {
        return functionDeriv(x, tolerance, true);
    }

    @Override
    public double getTolerance() {
        return (tolerance/EXTERNAL_RADIUS_SCALE);
    }

    @Override
    public boolean isOk(double x) {
        return x < getTolerance();
    }

    @Override
    public PotentialType getType() {
        return PotentialType.HALF_BOWL;
    }

    @Override
    public double functionDerivateDividedByDist(double x0) {
        double x = x0*1.0;
        double x00 = tolerance*1.0;
        double h = hAbs*1.0;
        // Zero inside the edge, then a quadratic piece of width h, then a linear piece; both
        // pieces give weight*h/2/x at x = x00+h, so the value is continuous there.
        if (x <= x00)
        return 0.0;
        if (x < x00+h)
        return weight*(x00-x)*(x00-x)/(2.0*h)/x;
            else

        return -(weight*(x00-x+h/2))/x;
    }
}
