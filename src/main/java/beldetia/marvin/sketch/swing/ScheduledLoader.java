package beldetia.marvin.sketch.swing;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A thread that loads the modules of a scheduler: after a delay, one module after the other
 * until the queue is empty or the thread is interrupted.
 */
public class ScheduledLoader extends Thread {

    private final long delay;
    private Scheduler scheduler;

    /**
     * Creates a loader that starts at once with normal priority.
     */
    public ScheduledLoader() {
        this(0, Thread.NORM_PRIORITY);
    }

    /**
     * Creates a loader.
     * @param delay the time to wait before loading, in milliseconds
     * @param priority the priority of the thread
     */
    public ScheduledLoader(long delay, int priority) {
        this.delay = delay;
        setPriority(priority);
        // As a daemon thread, the loader does not keep the JVM running once only daemon threads
        // are left.
        setDaemon(true);
        setName("ScheduledLoader");
    }

    /**
     * Sets the queue of modules to load.
     * @param scheduler the queue
     */
    public void setScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    /**
     * Loads the modules.
     */
    public void run() {
        try {
            // A delay of zero or less skips the wait. An interrupt during the wait ends the thread
            // before any module is loaded.
            if (delay > 0) {
                Thread.sleep(delay);
            }
            String name;
            // The interrupt is checked before a name is taken, so a stop never removes a module
            // from the queue without loading it. An empty queue or a null scheduler ends the
            // thread.
            while (scheduler != null && !isInterrupted() && (name = scheduler.next()) != null) {
                Runnable task = SketchModuleLoaderTask.getTask(name);
                if (task != null) {
                    try {
                        task.run();
                    } catch (RuntimeException e) {
                        Logger.getLogger(ScheduledLoader.class.getName()).log(Level.FINE,
                                "Cannot load module " + name, e);
                    }
                }
                if (scheduler.isBackground()) {
                    // In background mode there is a 100 ms pause between modules. An interrupt
                    // during the pause ends the loop through the catch below.
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            // stopped: the rest is loaded when first used
        }
    }
}
