package beldetia.markush;

/**
 * Calculates a property of the fixed part of a structure of a Markush structure.
 * @param <T> the type of the value
 */
public interface PropertyCalculator<T> {

    /**
     * @param calcData the part
     * @return the value of the part
     */
    T calculate(CalculatorDataProvider calcData);
}
