package beldetia.marvin.uif.model;

import java.util.EventListener;

/**
 * Listens to the content changes of an {@link ItemGroup}.
 */
public interface ItemGroupListener extends EventListener {

    /**
     * Called after an item was added.
     *
     * @param e the event
     */
    void itemAdded(GroupEvent e);

    /**
     * Called after an item was moved.
     *
     * @param e the event
     */
    void itemMoved(GroupEvent e);

    /**
     * Called after an item was removed.
     *
     * @param e the event
     */
    void itemRemoved(GroupEvent e);
}
