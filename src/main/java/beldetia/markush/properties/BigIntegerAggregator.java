/*
 * Combines BigInteger values for the PropertyAggregator interface: and multiplies them, or adds
 * them, so and(3, 2) gives 6 and or(3, 2) gives 5.
 */
package beldetia.markush.properties;

import beldetia.markush.PropertyAggregator;

import java.math.BigInteger;

public class BigIntegerAggregator implements PropertyAggregator<BigInteger> {

    /**
     * Product.
     */
    @Override
    public BigInteger and(BigInteger v1, BigInteger v2) {
        return v1.multiply(v2);
    }
    
    /**
     * Sum.
     */
    @Override
    public BigInteger or(BigInteger v1, BigInteger v2) {
        return v1.add(v2);
    }

}
