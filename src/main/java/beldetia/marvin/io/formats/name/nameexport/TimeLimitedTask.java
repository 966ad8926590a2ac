package beldetia.marvin.io.formats.name.nameexport;

/**
 * A task run within a time limit.
 */
public class TimeLimitedTask {

    private TimeLimitedTask() {
    }

    /**
     * The work of a task.
     */
    public interface Function {
        /** @return the result of the work */
        Object run();
    }
}
