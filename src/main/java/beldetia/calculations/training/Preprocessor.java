package beldetia.calculations.training;

/**
 * Prepares an object before its descriptors are calculated.
 * @param <TT> the type of the objects
 */
public interface Preprocessor<TT> {

	/**
	 * Returns the prepared object (a copy or the object itself).
	 */
	TT preprocess(TT item);
}
