/*
 * Counts the bond-type combinations a selected part allows by multiplying the multiplicity of
 * every bond in its selection.
 */
package beldetia.markush.properties;

import beldetia.markush.CalculatorDataProvider;
import beldetia.markush.PropertyCalculator;
import beldetia.struc.SelectionMolecule;

import java.math.BigInteger;

public class EnumerationCountCalculator 
        implements PropertyCalculator<BigInteger> {

    // number of concrete bond types a query bond type can stand for
    private static long getBondMultiplicity(int type) {
        switch (type) {
        case 0:
            return 3;
        case 5:
        case 6:
        case 7:
            return 2;
        default:
            return 1;
        }
    }

    @Override
    public BigInteger calculate(CalculatorDataProvider calcData) {
        // Starting at one means an empty selection, or one with only multiplicity-1 bonds, yields
        // 1; bonds of types 0, 5 and 1 give 3 × 2 × 1 = 6.
        BigInteger result = BigInteger.ONE;
        SelectionMolecule mask = calcData.getCalcSelection();
        for (int i = mask.getBondCount() - 1; i >= 0; --i) {
            long bondMultiplicity = getBondMultiplicity(
                                        mask.getBond(i).getType());
            // A factor of 1 leaves the product unchanged, so the multiplication is skipped.
            if (bondMultiplicity != 1) {
                result = result.multiply(BigInteger.valueOf(bondMultiplicity));
            }
        }
        return result;
    }

}
