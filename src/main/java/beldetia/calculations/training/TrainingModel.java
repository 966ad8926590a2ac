package beldetia.calculations.training;

/**
 * Turns a training object (e.g. a molecule) into its descriptor vector.
 * @param <TT> the type of the training objects
 */
public interface TrainingModel<TT> {

	/**
	 * Calculates the descriptors of an object.
	 * @param item the object
	 * @param acceptAny true to describe the object even where the model has no descriptor for
	 *        a part of it, false to return an empty array then
	 * @return the descriptor vector, empty if the object can't be described
	 */
	double[] getDescriptors(TT item, boolean acceptAny);
}
