package beldetia.calculations.training;

/**
 * Measures how well a model predicts a set of objects.
 * @param <TT> the type of the objects
 */
public interface Validator<TT> {

	/**
	 * Adds an object with its experimental value.
	 * @return true if the object was added
	 */
	boolean add(TT input, double value);

	/**
	 * Returns the measure of the validation (R^2 or q^2).
	 */
	double validate();
}
