package beldetia.markush;

/**
 * Combines the values of a property of the parts of a Markush structure.
 * @param <T> the type of the value
 */
public interface PropertyAggregator<T> {

    /**
     * @param v1 value of one part
     * @param v2 value of another part
     * @return the value of a structure holding both parts
     */
    T and(T v1, T v2);

    /**
     * @param v1 value of one alternative
     * @param v2 value of another alternative
     * @return the value over the structures having either alternative
     */
    T or(T v1, T v2);
}
