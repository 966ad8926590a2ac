package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.RegistryEvent;
import beldetia.marvin.uif.action.RegistryListener;
import beldetia.marvin.uif.action.support.WeakRegistryListener;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.BindingProvider;
import beldetia.marvin.uif.controller.impl.item.ItemFactory;
import beldetia.marvin.uif.controller.support.FactoryListener;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.SeparatorController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.swing.NullAction;

import javax.swing.Action;
import javax.swing.event.EventListenerList;

/**
 * <p>
 * The default {@link ItemControllerFactory} implementation.
 * </p>
 */
public class DefaultControllerFactory
        implements ItemControllerFactory, RegistryListener {

    /** The item factory. */
    private ItemFactory factory;
    /** The binding manager. */
    private BindingManager manager;
    /** The action registry. */
    private ActionRegistry registry;
    /** The menu factory. */
    private MenuFactory menuFactory;
    /** The button factory. */
    private ButtonFactory buttonFactory;
    /** The registry listener handling registry events. */
    private RegistryListener listener;
    /** The EventListenerList to propagate registry events. */
    private EventListenerList listenerList;
    /** The lazy menu preference. */
    private boolean lazyMenus;

    /**
     * Creates a new {@link DefaultControllerFactory} instance.
     *
     * @param registry   The action registry.
     * @param bindKey   The bind key.
     */
    public DefaultControllerFactory(
            final ActionRegistry registry, final String bindKey) {
        this(registry, bindKey, DefaultButtonFactory.getInstance(),
            DefaultMenuFactory.getInstance());
    }

    /**
     * Creates a new {@link DefaultControllerFactory} instance.
     *
     * @param registry   The action registry.
     * @param bindKey   The bind key.
     * @param buttonFactory   The button factory.
     * @param menuFactory   The menu factory.
     */
    public DefaultControllerFactory(
            final ActionRegistry registry, final String bindKey,
            final ButtonFactory buttonFactory, final MenuFactory menuFactory) {
        // Lazy menus are the default; ControllerBuilder turns them off for popups.
        lazyMenus = true;
        this.registry = registry;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
        manager = new BindingManager(registry, bindKey);
        // ItemFactory keeps its own copies of the factories; the setters below go through
        // reconfigureFactory to keep them in step.
        factory = new ItemFactory(manager, menuFactory, buttonFactory);
        listenerList = new EventListenerList();
        // The weak wrapper is only handed to the registry while at least one factory listener
        // exists, as shown in addFactoryListener.
        listener = new WeakRegistryListener(this, registry);
    }

    /**
     * Creates an empty {@link Action} for use when no actual {@link Action}
     * is available.
     *
     * @param item   The used item model.
     * @return A new, empty {@link Action} instance.
     */
    private Action createDummy(final Item item) {
        // Placeholder so a group whose ID has no registered action still gets a menu; the item ID
        // is used as its command.
        final Action action = new NullAction(null);
        action.putValue(Action.ACTION_COMMAND_KEY, item.getID());
        return action;
    }

    /**
     * Returns the used binding manager.
     *
     * @return The binding manager.
     */
    public BindingManager getBindingManager() {
        return manager;
    }

    @Override
    public MenuItemController createMenuController(final Item item) {
        if (item.isSeparator()) {
            return new SeparatorController();
        } else if (item instanceof ItemGroup) {
            return createMenu(item);
        } else {
            return createMenuItem(item);
        }
    }

    /**
     * Creates a {@link MenuItemController} for the specified {@link Item}.
     *
     * @param item   The model.
     * @return A new {@link MenuItemController} instance.
     */
    private MenuItemController createMenuItem(final Item item) {
        final Action action = registry.getAction(item.getID());
        if (action == null) {
            // Returns null when the item ID has no registered action, so callers must skip null
            // controllers.
            return null;
        } else {
            return factory.createController(action, item.getDisplayProperties());
        }
    }

    /**
     * Creates a {@link MenuController} for the specified {@link Item}.
     *
     * @param item   The model.
     * @return A new {@link MenuController} instance.
     */
    private MenuController createMenu(final Item item) {
        ItemGroup group = (ItemGroup)item;
        Action action = registry.getAction(item.getID());
        // Unlike plain items, groups without an action are still built, using the placeholder
        // action.
        if (action == null) {
            action = createDummy(item);
        }
        final MenuController controller = new MenuController(
                group, this, createBindingProvider(
                        item.getDisplayProperties(), action), menuFactory);
        // The preference is read when the menu is created, so changing it later has no effect on
        // menus already built.
        controller.setLazyUpdate(lazyMenus);
        return controller;
    }

    /**
     * Creates a {@link BindingProvider} for the specified model and component.
     *
     * @param disProps   The display properties of the used model.
     * @param action   The action of the used model.
     * @return The created {@link BindingProvider}.
     */
    private BindingProvider createBindingProvider(
            final DisplayProperties disProps, final Action action) {
        return manager.createProvider(action, disProps);
    }

    @Override
    public ToolBarItemController createToolBarController(final Item item) {
        if (item.isSeparator()) {
            return new SeparatorController();
        }
        final Action action = registry.getAction(item.getID());
        if (action != null) {
            return factory.createToolBarController(action,
                item.getDisplayProperties());
        }
        // Toolbar items without a registered action give null, the same as menu items.
        return null;
    }

    /**
     * Sets the button factory.
     *
     * @param buttonFactory   The new button factory.
     */
    public void setButtonFactory(final ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
        reconfigureFactory();
    }

    /**
     * Sets the menu factory.
     *
     * @param menuFactory   The new menu factory.
     */
    public void setMenuFactory(final MenuFactory menuFactory) {
        // Only the item factory is updated; MenuControllers that already exist keep the menu
        // factory they were given.
        this.menuFactory = menuFactory;
        reconfigureFactory();
    }

    /** Reconfigures the included {@link ItemFactory}. */
    private void reconfigureFactory() {
        factory.setButtonFactory(buttonFactory);
        factory.setMenuFactory(menuFactory);
    }

    /**
     * Notifies the factory listeners that the controller of the given action
     * changed.
     *
     * @param actionID   The ID of the changed controller.
     */
    private void fireFactoryChanged(final String actionID) {
        final FactoryListener[] listeners = 
                listenerList.getListeners(FactoryListener.class);
        for (int i = 0; i < listeners.length; ++i) {
            listeners[i].controllerChanged(actionID);
        }
    }

    /**
     * Returns the lazy menu preference.
     *
     * @return The lazy menu preference.
     */
    public boolean getUseLazyMenus() {
        return lazyMenus;
    }

    /**
     * Sets the lazy menu preference.
     *
     * @param lazyMenus   The lazy menu preference.
     */
    public void setUseLazyMenus(final boolean lazyMenus) {
        this.lazyMenus = lazyMenus;
    }

    @Override
    public synchronized void addFactoryListener(
            final FactoryListener listener) {
        listenerList.add(FactoryListener.class, listener);
        // Registration with the registry starts on the first listener and ends when the last one
        // is removed, so the registry does not hold this factory while nobody listens.
        if (listenerList.getListenerCount(FactoryListener.class) == 1) {
            registry.addRegistryListener(this.listener);
        }
    }

    @Override
    public synchronized void removeFactoryListener(
            final FactoryListener listener) {
        listenerList.remove(FactoryListener.class, listener);
        if (listenerList.getListenerCount(FactoryListener.class) == 0) {
            registry.removeRegistryListener(this.listener);
        }
    }

    @Override
    public void actionRegistered(final RegistryEvent e) {
        fireFactoryChanged(e.getActionID());
    }

    @Override
    public void actionRemoved(final RegistryEvent e) {
        fireFactoryChanged(e.getActionID());
    }
}
