package beldetia.marvin.modelling.interfacing;

/**
 * The result of a modelling calculation.
 */
public interface CalculationResult {

    /** @return the structure the result belongs to */
    CalculationInput getInputDescriptor();
}
