package beldetia.util.concurrent;

/**
 * Creates the work unit of each worker thread.
 */
public interface WorkUnitFactory {

    /**
     * @return a new work unit
     */
    WorkUnit createWorkUnit() throws Exception;
}
