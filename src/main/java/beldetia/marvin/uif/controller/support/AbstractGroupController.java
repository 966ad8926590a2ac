package beldetia.marvin.uif.controller.support;

import beldetia.marvin.uif.model.GroupEvent;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Base of the controllers that show an item group in a container (menu bar,
 * menu, pop-up, tool bar). The container is made on first use and filled with
 * the components of one child controller per visible item; it is filled again
 * whenever the group changes or the factory reports a changed controller for
 * one of its items.
 *
 * @param <T> the type of the child controllers
 * @param <E> the type of the container
 */
public abstract class AbstractGroupController<T extends ItemController, E extends JComponent>
        implements ItemController {

    private final ItemGroup group;
    private final ItemControllerFactory factory;
    private E container;
    private final List<T> children = new ArrayList<T>();
    private final List<Item> childItems = new ArrayList<Item>();
    private final ItemGroupListener groupHandler = new GroupHandler();
    private final FactoryListener factoryHandler = new FactoryHandler();
    private boolean disposed;

    /**
     * Creates a controller of a group.
     *
     * @param group the group shown
     * @param factory the factory of the child controllers
     */
    protected AbstractGroupController(ItemGroup group, ItemControllerFactory factory) {
        this.group = group;
        this.factory = factory;
        // The controller follows the group and the factory from construction until dispose.
        group.addItemGroupListener(groupHandler);
        factory.addFactoryListener(factoryHandler);
    }

    /**
     * Makes the empty container.
     *
     * @return the container
     */
    protected abstract E createContainer();

    /**
     * Prepares a new container before it is filled, e.g. by adding listeners.
     * This base class needs no preparation; subclasses override it.
     *
     * @param container the new container
     */
    protected void initContainer(E container) {
        // hook for subclasses
    }

    /**
     * Adds the component of a child controller to the container.
     *
     * @param controller the child controller
     */
    protected abstract void fillContainer(T controller);

    /**
     * Makes the controller of a child item.
     *
     * @param item the item
     * @return the controller, or {@code null} to leave the item out
     */
    protected abstract T createController(Item item);

    /**
     * Returns the container, making and filling it on first use.
     *
     * @return the container
     */
    protected final E getContainer() {
        if (container == null) {
            container = createContainer();
            // initContainer runs before the first fill, so subclass listeners see the first set of
            // components.
            initContainer(container);
            // The new container is empty, so it is filled directly, without removeAll, revalidate
            // or repaint.
            contentChangedImpl();
        }
        return container;
    }

    /**
     * Tells whether the container was made.
     *
     * @return {@code true} if the container exists
     */
    protected final boolean hasComponent() {
        return container != null;
    }

    /**
     * Returns the group shown.
     *
     * @return the group
     */
    public ItemGroup getGroup() {
        return group;
    }

    /**
     * Returns the factory of the child controllers.
     *
     * @return the factory
     */
    protected ItemControllerFactory getFactory() {
        return factory;
    }

    /**
     * Makes the menu controller of an item through the factory.
     *
     * @param item the item
     * @return the controller or {@code null}
     */
    protected MenuItemController createMenuController(Item item) {
        return factory.createMenuController(item);
    }

    /**
     * Empties and fills the container again after the group changed.
     */
    protected void contentChanged() {
        // If the container does not exist yet, getContainer fills it once and the code below
        // empties and fills it again.
        E c = getContainer();
        c.removeAll();
        contentChangedImpl();
        c.revalidate();
        c.repaint();
    }

    /**
     * Releases the old child controllers and adds the components of new ones
     * for the visible items to the container.
     */
    protected void contentChangedImpl() {
        // The old children are disposed before new ones are made, so their bindings are released
        // first.
        disposeChildren();
        for (int i = 0; i < group.getItemCount(); ++i) {
            Item item = group.getItem(i);
            if (!item.isVisible()) {
                continue;
            }
            T controller = createController(item);
            if (controller != null) {
                // children and childItems are parallel: the item at each index is the one its
                // controller was made for.
                children.add(controller);
                childItems.add(item);
                // A controller of null leaves its item out, and the item gets no index in either
                // list.
                fillContainer(controller);
            }
        }
    }

    /**
     * Tells whether a visible item has a dynamic controller.
     *
     * @return {@code true} if such an item exists
     */
    protected boolean hasVisibleDynamicItem() {
        for (int i = 0; i < children.size(); ++i) {
            // Visibility is read again here because it may have changed since the container was
            // filled.
            if (children.get(i).isDynamic() && childItems.get(i).isVisible()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Passes a look and feel change on to the components in the container.
     */
    protected void updateUI() {
        if (!hasComponent()) {
            return;
        }
        // Only the children of the container are updated, not the container itself.
        for (Component c : container.getComponents()) {
            SwingUtilities.updateComponentTreeUI(c);
        }
    }

    private void disposeChildren() {
        for (T child : children) {
            child.dispose();
        }
        children.clear();
        childItems.clear();
    }

    /**
     * Returns {@code false}: a group is filled again only when it changes.
     *
     * @return {@code false}
     */
    public boolean isDynamic() {
        return false;
    }

    /**
     * Releases the child controllers and stops following the group.
     */
    public void dispose() {
        // A second dispose does nothing. The container keeps its components.
        if (disposed) {
            return;
        }
        disposed = true;
        group.removeItemGroupListener(groupHandler);
        factory.removeFactoryListener(factoryHandler);
        disposeChildren();
    }

    /** Fills the container again when the group changes. */
    private class GroupHandler implements ItemGroupListener {
        public void itemAdded(GroupEvent e) {
            update();
        }

        public void itemMoved(GroupEvent e) {
            update();
        }

        public void itemRemoved(GroupEvent e) {
            update();
        }

        private void update() {
            // Without a container there is nothing to refill; the first getContainer fills from
            // the group as it then is.
            if (hasComponent()) {
                contentChanged();
            }
        }
    }

    /** Fills the container again when the controller of one of its items changed. */
    private class FactoryHandler implements FactoryListener {
        public void controllerChanged(String actionID) {
            // Refills only when the changed action is in this group; indexOf returns -1 for an
            // action that is not.
            if (hasComponent() && group.indexOf(actionID) != -1) {
                contentChanged();
            }
        }
    }
}
