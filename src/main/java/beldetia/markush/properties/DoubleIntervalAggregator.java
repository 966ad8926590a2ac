package beldetia.markush.properties;

import beldetia.markush.PropertyAggregator;

/**
 * Element 0 is the bottom end and element 1 the top. Inputs are never modified.
 */
public class DoubleIntervalAggregator implements PropertyAggregator<double[]> {

    /**
     * Gives the sum of the top ends and the sum of the bottom ends.
     */
    @Override
    public double[] and(double[] v1, double[] v2) {
        double[] result = new double[2];
        // Example: [1, 2] and [3, 5] give [4, 7].
        result[0] = v1[0] + v2[0];
        result[1] = v1[1] + v2[1];
        return result;
    }

    /**
     * Gives the interval that contains both intervals. 
     */
    @Override
    public double[] or(double[] v1, double[] v2) {
        double[] result = new double[2];
        // Example: [1, 2] or [3, 5] give [1, 5].
        result[0] = Math.min(v1[0], v2[0]);
        result[1] = Math.max(v1[1], v2[1]);
        return result;
    }

}
