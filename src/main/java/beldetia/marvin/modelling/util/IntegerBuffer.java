package beldetia.marvin.modelling.util;

/**
 * A mutable int, for example a loop counter that inner classes read.
 */
public class IntegerBuffer {

    /**
     * Read and written directly, so an anonymous or inner class can change it, which a captured
     * local cannot.
     */
    public int v;
}
