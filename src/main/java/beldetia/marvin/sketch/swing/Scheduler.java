package beldetia.marvin.sketch.swing;

import java.util.LinkedList;

/**
 * The queue of the modules a background loader loads: names of modules (or of classes, ending
 * in ".class"), each once, in their order; a module can be moved to the front.
 */
public class Scheduler {

    /**
     * Every access goes through a synchronized method, because the loader thread takes names while
     * other threads add them.
     */
    private final LinkedList<String> queue = new LinkedList<String>();
    private final boolean background;

    /**
     * Creates a queue of foreground loading.
     */
    public Scheduler() {
        this(false);
    }

    /**
     * Creates a queue.
     * @param background true if its modules are loaded in the background, one by one with
     *        pauses, so that they do not slow the user down
     */
    public Scheduler(boolean background) {
        this.background = background;
    }

    /**
     * Tells whether the modules are loaded in the background.
     * @return true for background loading
     */
    public boolean isBackground() {
        return background;
    }

    /**
     * Adds a module at the end of the queue, unless it is queued already.
     * @param name the module name
     */
    public synchronized void put(String name) {
        // Null is ignored, and the duplicate check keeps each name queued once.
        if (name != null && !queue.contains(name)) {
            queue.addLast(name);
        }
    }

    /**
     * Moves a module to the front of the queue, adding it if it is not queued.
     * @param name the module name
     */
    public synchronized void putHigher(String name) {
        if (name != null) {
            // The name is removed first so it is queued once: a queued name is moved to the front,
            // not copied.
            queue.remove(name);
            queue.addFirst(name);
        }
    }

    /**
     * Takes the next module of the queue.
     * @return the name, or null if the queue is empty
     */
    public synchronized String next() {
        // Null on an empty queue is what ends the loader's loop.
        return queue.isEmpty() ? null : queue.removeFirst();
    }
}
