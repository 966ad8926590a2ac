/*
 * Assembles a BigInteger count for a Markush structure by pairing EnumerationCountCalculator with
 * BigIntegerAggregator.
 */
package beldetia.markush.properties;

import beldetia.markush.AdditivePropertyAssembler;
import beldetia.markush.graph.ExpansionGraphParameters;

import java.math.BigInteger;

public class EnumerationCountAssembler 
            extends AdditivePropertyAssembler<BigInteger> {

    /**
     * Shared by every instance; only getAttachmentBondConversion is overridden, and the rest keeps
     * the ExpansionGraphParameters behaviour.
     */
    private static final ExpansionGraphParameters PARAMS =
            new ExpansionGraphParameters() {
        @Override
        public int getAttachmentBondConversion() {
            return 1;
        }
    };
    
    public EnumerationCountAssembler() {
        super(new EnumerationCountCalculator(), 
                new BigIntegerAggregator(), PARAMS);
    }


}
