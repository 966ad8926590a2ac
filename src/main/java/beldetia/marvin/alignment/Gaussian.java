package beldetia.marvin.alignment;

import beldetia.marvin.modelling.struc.MolGeom;

import java.io.Serializable;

/**
 * Spherical Gaussian p*exp(-a*r^2) centered at crd.
 */
class Gaussian implements Serializable
{

    double p, a;
    double[] crd;


    public Gaussian(double p, double a, double[] crd)
    {
        // Keeps the given array itself, so later set calls write into the caller's coordinates.
        this.crd = crd;
        this.p = p;
        this.a = a;
    }


    Gaussian()
    {
        crd = new double[3];
    }


    public double getA()
    {
        return a;
    }


    public double getP()
    {
        return p;
    }


    public double getValue(double distSQ)
    {
        // Uses the fast approximate exp below, not Math.exp.
        return p * exp(-a * distSQ);
    }


    public double getValue(double[] xyz)
    {
        return getValue(MolGeom.getDistSq(crd, xyz));
    }


    /**
     * It is an integral of an unshifted gaussian.
     */
    public double integral()
    {
        // Computes p*(pi/a)^(3/2), which needs a > 0. For example, p = 1 and a = pi give 1.
        final double PI_PER_A = Math.PI / a;

        return p * Math.sqrt(PI_PER_A * PI_PER_A * PI_PER_A);
    }


    /**
     * This method calculates the product of two gaussian.
     *
     * @param a first gaussian.
     * @param b second gaussian.
     * @param dest after the method this gaussian is the product of <tt>a</tt> and <tt>b</tt>.
     * @param distSQ the squared distance between the centers
     */
    static void productOf(Gaussian a, Gaussian b, Gaussian dest, double distSQ)
    {
        final double sumOfA = a.getA() + b.getA();
        // The product is one Gaussian: exponents add, the center is the exponent-weighted mean,
        // and p shrinks with distance. For example, a = b = 1, p = 1 and centers 2 apart give
        // exponent 2, a center midway and p = exp(-2) ≈ 0.135.
        final double sumP = a.getP() * b.getP() * Math.exp(-a.getA() * b.getA() * distSQ / sumOfA);

        // All inputs are read before set writes, so dest may be a or b.
        dest.set((a.getA() * a.getCrd()[0] + b.getA() * b.getCrd()[0]) / sumOfA,
            (a.getA() * a.getCrd()[1] + b.getA() * b.getCrd()[1]) / sumOfA,
            (a.getA() * a.getCrd()[2] + b.getA() * b.getCrd()[2]) / sumOfA, sumOfA, sumP);
    }


    /**
     * This method calculates the product of two gaussian.
     *
     * @param a first gaussian.
     * @param b second gaussian.
     * @param dest after the method this gaussian is the product of <tt>a</tt> and <tt>b</tt>.
     * @return the squared distance between a and b
     */
    static double productOf(Gaussian a, Gaussian b, Gaussian dest)
    {
        final double distSQ = a.getDistSQ(b);

        productOf(a, b, dest, distSQ);
        return distSQ;
    }


    /**
     * This method sets position, a and p parameters of a gaussian.
     *
     * @param x x position
     * @param y y position
     * @param z z position
     * @param a a parameter
     * @param p p parameter
     */
    void set(double x, double y, double z, double a, double p)
    {
        crd[0] = x;
        crd[1] = y;
        crd[2] = z;
        this.a = a;
        this.p = p;
    }


    public String toString()
    {
        return " p: " + p + " a: " + a;
    }


    public double[] getCrd()
    {
        return crd;
    }


    /**
     * Calculates the distance square between two gaussian nodes.
     */
    public double getDistSQ(Gaussian node)
    {
        return MolGeom.getDistSq(crd, node.getCrd());
    }


    /**
     * Fast approximation of Math.exp built from the bits of a double.
     */
    public static double exp(double val)
    {
        // Puts an exponent estimate into the high word of a double. The result means something
        // only while the long stays within 0..2^31-1, which is about -709 < val < 710. At val = 0
        // it gives about 0.971.
        final long tmp = (long) (1512775.0 * val + 1072632447); // 1512775 ~ 2^20/ln2
        // 1072632447 = 1023*2^20 - 60801
        return Double.longBitsToDouble(tmp << 32);
    }

}
