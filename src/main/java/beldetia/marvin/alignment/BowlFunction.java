package beldetia.marvin.alignment;

/**
 * A one-sided bowl wall at x0: zero on the flat side, rising as a cubic over the width h and
 * then as a parabola of curvature weight, with continuous value and slope. With realDirection
 * the wall is beyond x0 (x greater than x0), otherwise before it.
 */
class BowlFunction {

    protected double weight;
    protected double hAbs;

    /**
     * @param weight the curvature of the wall
     * @param hAbs the width of the cubic onset
     */
    BowlFunction(double weight, double hAbs) {
        this.weight = weight;
        this.hAbs = hAbs;
    }

    public double getWeight() {
        return weight;
    }

    /** @return the wall at x */
    double function(double x, double x0, boolean realDirection) {
        // d is the distance into the wall, so one formula serves both directions; d <= 0 is the
        // flat side.
        double d = realDirection ? x - x0 : x0 - x;
        if (d <= 0) {
            return 0;
        }
        if (d < hAbs) {
            return weight * d * d * d / (6 * hAbs);
        }
        // The parabola starts at the cubic's end value and slope. For example, weight 1 and hAbs 2
        // at d = 2 give 8/12 and 1/2 + 4/24, both 2/3.
        double e = d - hAbs / 2;
        return weight * (e * e / 2 + hAbs * hAbs / 24);
    }

    /** @return the derivative of the wall by x */
    double functionDeriv(double x, double x0, boolean realDirection) {
        double d = realDirection ? x - x0 : x0 - x;
        double deriv;
        if (d <= 0) {
            deriv = 0;
        } else if (d < hAbs) {
            deriv = weight * d * d / (2 * hAbs);
        } else {
            deriv = weight * (d - hAbs / 2);
        }
        // When the wall lies before x0, d grows as x falls, so the slope by x flips sign.
        return realDirection ? deriv : -deriv;
    }
}
