/*
 * Defines a negative Gaussian well in a distance x: -weight·e^(-x²/(2t²))/(t·√(2π)), where the
 * tolerance t acts as the standard deviation. isOk accepts distances below t.
 */
package beldetia.marvin.alignment;

class GaussianPotential implements PotentialFunction
{

    double prefix;
    double denom;
    double weight;
    double tolerance;
    /**
     * Holds √(2π), not π.
     */
    private static double pi = Math.sqrt(2 * Math.PI);


    public GaussianPotential(double weight, double tolerance)
    {
        prefix = 1 / pi / tolerance;
        denom = 2 * tolerance * tolerance;

        this.weight = weight;
        this.tolerance = tolerance;
    }


    public double functionValue(double x)
    {
        return -weight * prefix * Math.exp(-(x * x) / denom);
    }


    public PotentialType getType()
    {
        return PotentialType.GAUSSIAN;
    }


    public double getWeight()
    {
        return weight;
    }


    public double getTolerance()
    {
        return tolerance;
    }


    public boolean isOk(double x)
    {
        return x < tolerance;
    }


    public double functionDerivateDividedByDist(double x)
    {
        // The derivative of the value is weight·prefix·e^(-x²/denom)·2x/denom, and dividing it by
        // x leaves this expression.
        return weight * ((2 / denom) * prefix * Math.exp(-(x * x) / denom));
    }

}
