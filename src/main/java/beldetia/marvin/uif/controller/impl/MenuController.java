package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * <p>
 * Controls a menu built from an item group.
 * </p>
 */
class MenuController
        extends AbstractGroupController<MenuItemController, JMenu>
        implements MenuItemController {

    /** The shared menu factory. */
    private MenuFactory menuFactory;
    /** The binding provider. */
    private final BindingProvider provider;
    /** The listener responsible for updates. */
    private MenuHandler menuHandler;
    /** The flag indicating whether this {@link MenuController} is dirty. */
    private boolean dirty;
    /** The lazy update preference. */
    private boolean lazyUpdate;

    /**
     * Creates a new {@link MenuController} instance using the specified
     * arguments.
     *
     * @param model   The model.
     * @param factory   The item controller factory.
     * @param provider   The binding provider.
     * @param menuFactory   The shared menu factory.
     */
    public MenuController(final ItemGroup model,
            final ItemControllerFactory factory,
            final BindingProvider provider,
            final MenuFactory menuFactory) {
        super(model, factory);
        lazyUpdate = true;
        this.provider = provider;
        this.menuFactory = menuFactory;
        menuHandler = new MenuHandler();
    }

    @Override
    protected JMenu createContainer() {
        return menuFactory.createMenu();
    }

    @Override
    protected void initContainer(final JMenu container) {
        super.initContainer(container);
        provider.bind(container);
        container.addMenuListener(menuHandler);
    }

    @Override
    protected void contentChanged() {
        // The old children are dropped at once; with lazy updates they are rebuilt only when the
        // menu is next selected.
        getContainer().removeAll();
        dirty = true;
        if (isLazyUpdate()) {
            return;
        }
        update();
    }

    /** Updates this {@link MenuController}. */
    private void update() {
        contentChangedImpl();
        // Visibility is only changed in eager mode; a lazy menu cannot know its contents until it
        // is opened, so it stays visible.
        if (!isLazyUpdate()) {
            getContainer().setVisible(
                hasVisibleMenuComponent() || hasVisibleDynamicItem());
        }
        // The dirty flag is cleared only after the rebuild, so a rebuild that throws is tried
        // again on the next selection.
        dirty = false;
    }

    @Override
    protected void fillContainer(final MenuItemController subController) {
        subController.fill(getContainer());
    }

    /**
     * Returns the flag indicating whether any of the menu components of this
     * {@link MenuController} is visible or not.
     *
     * @return The flag indicating whether any of the menu components of this
     *     {@link MenuController} is visible or not.
     */
    private boolean hasVisibleMenuComponent() {
        for (int i = 0; i < getContainer().getMenuComponentCount(); ++i) {
            if (getContainer().getMenuComponent(i).isVisible()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void fill(final JMenu container) {
        container.add(getContainer());
    }

    @Override
    public void fill(final JMenuBar container) {
        container.add(getContainer());
    }

    @Override
    public void fill(final JPopupMenu container) {
        container.add(getContainer());
    }

    @Override
    public boolean isDynamic() {
        return false;
    }

    /**
     * Returns whether this {@link MenuController} needs an update.
     *
     * @return {@code true} if it has a visible dynamic item or is dirty.
     */
    private boolean needUpdate() {
        return hasVisibleDynamicItem() || dirty;
    }

    @Override
    public void dispose() {
        // Avoids creating the container just to dispose it.
        if (hasComponent()) {
            getContainer().removeMenuListener(menuHandler);
            provider.release(getContainer());
        }
        super.dispose();
    }

    @Override
    protected MenuItemController createController(final Item model) {
        return createMenuController(model);
    }

    /**
     * Sets the shared menu factory.
     *
     * @param menuFactory   The shared menu factory.
     */
    void setMenuFactory(final MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /**
     * Returns the shared menu factory.
     *
     * @return The shared menu factory.
     */
    MenuFactory getMenuFactory() {
        return menuFactory;
    }

    /**
     * Sets the flag indicating whether to use lazy updates.
     *
     * @param value   The flag indicating whether to use lazy updates.
     */
    void setLazyUpdate(final boolean value) {
        lazyUpdate = value;
    }

    /**
     * Returns the flag indicating whether to use lazy updates.
     *
     * @return The flag indicating whether to use lazy updates.
     */
    boolean isLazyUpdate() {
        return lazyUpdate;
    }

    /** Used to handle dynamic updates on {@link MenuController}s. */
    private class MenuHandler implements MenuListener {

        /** Creates a new {@link MenuHandler} instance. */
        public MenuHandler() {
            // NOP
        }

        @Override
        public void menuCanceled(final MenuEvent event) {
            // Not used
        }

        @Override
        public void menuDeselected(final MenuEvent event) {
            // Not used
        }

        @Override
        public void menuSelected(final MenuEvent event) {
            // Rebuilds right before the popup shows whenever the content has changed or a visible
            // dynamic item needs refreshing.
            if (needUpdate()) {
                update();
            }
        }
    }
}
