package beldetia.calculations.training;

/**
 * Collects training examples and fits a model to them.
 * @param <TT> the type of the training objects
 * @param <CT> the type of the training results
 */
public interface Trainer<TT, CT> {

	/**
	 * Adds an object with its experimental value.
	 */
	void add(TT input, double value);

	/**
	 * Adds a descriptor row with its experimental value.
	 * @return true if the row was added
	 */
	boolean add(double[] descriptors, double value);

	/**
	 * Returns the results of the fitting of the examples added so far.
	 */
	CT getResults();

	/**
	 * Sets the preprocessor of the added objects.
	 */
	void setPreprocessor(Preprocessor<TT> preprocessor);

	/**
	 * Returns the preprocessor of the added objects.
	 */
	Preprocessor<TT> getPreprocessor();
}
