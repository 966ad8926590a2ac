package beldetia.marvin.modelling.diag;

import java.util.ArrayList;
import java.util.List;

/**
 * The events of a 3D cleaning run (exceptions reported, its outcome), in the order they
 * happened.
 */
public class Instrumentation {

    /**
     * Kept in the order they were added. Any object can be an event, and toString lists each one
     * through its own toString.
     */
    private final List<Object> flags = new ArrayList<Object>();

    /**
     * Records an event.
     * @param flag the event
     */
    public void addFlag(Object flag) {
        flags.add(flag);
    }

    @Override
    public String toString() {
        return flags.toString();
    }

    /**
     * An exception that the run caught and reported.
     */
    public static class ExceptionReported {
        private final Exception e;

        /**
         * @param e the exception
         */
        public ExceptionReported(Exception e) {
            this.e = e;
        }

        @Override
        public String toString() {
            // Shows in the list as "exception " followed by the exception's own text.
            return "exception " + e;
        }
    }
}
