package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.DefaultButtonFactory;
import beldetia.marvin.uif.component.DefaultMenuFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.Factory;
import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * <p>
 * A simpler factory for creating {@link TopLevelController}s.
 * </p>
 */
public final class ControllerBuilder implements Factory {

    /** The shared action registry. */
    private ActionRegistry registry;
    /** The shared button factory. */
    private ButtonFactory buttonFactory;
    /** The shared menu factory. */
    private MenuFactory menuFactory;

    /**
     * Creates a new {@link ControllerBuilder} instance with the default
     * factories.
     */
    public ControllerBuilder() {
        // The no-argument constructor leaves registry null; setRegistry must be called before any
        // controller is created.
        buttonFactory = DefaultButtonFactory.getInstance();
        menuFactory = DefaultMenuFactory.getInstance();
    }

    /**
     * Creates a new {@link ControllerBuilder} instance with the specified
     * factories.
     *
     * @param registry   The action registry.
     * @param buttonFactory   The button factory.
     * @param menuFactory   The menu factory.
     */
    public ControllerBuilder(final ActionRegistry registry,
            final ButtonFactory buttonFactory,
            final MenuFactory menuFactory) {
        this.registry = registry;
        this.buttonFactory = buttonFactory;
        this.menuFactory = menuFactory;
    }

    @Override
    public void setRegistry(final ActionRegistry registry) {
        this.registry = registry;
    }

    /**
     * Returns the shared button factory.
     *
     * @return The shared button factory.
     */
    public ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    @Override
    public void setButtonFactory(final ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    /**
     * Returns the shared menu factory.
     *
     * @return The shared menu factory.
     */
    public MenuFactory getMenuFactory() {
        return menuFactory;
    }

    @Override
    public void setMenuFactory(final MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /** {@inheritDoc} Action will use the "menu" bind key. */
    @Override
    public TopLevelController<JMenuBar> createMenuBar(final ItemGroup model) {
        // Each top level kind gets its own default bind key, and so its own BindingManager.
        return createMenuBar(model, "menu");
    }

    /**
     * Creates a {@link TopLevelController} for managing a menu bar.
     *
     * @param model   The item group.
     * @param bindKey   The bind key.
     * @return A new {@link TopLevelController} instance.
     */
    public TopLevelController<JMenuBar> createMenuBar(
            final ItemGroup model, final String bindKey) {
        final DefaultControllerFactory factory = createFactory(bindKey);
        final MenuBarControllerImpl controller =
            new MenuBarControllerImpl(model, factory.getBindingManager(),
                factory);
        configure(controller);
        return controller;
    }

    /** {@inheritDoc} Action will use the "popup" bind key. */
    @Override
    public TopLevelController<JPopupMenu> createPopup(final ItemGroup model) {
        // Popups are lightweight unless stated otherwise.
        return createPopup(model, true);
    }

    /**
     * Creates a {@link TopLevelController} for managing a popup menu.
     *
     * @param model   The item group.
     * @param useLightWeight   The flag indicating whether to enable light
     *     weight popups.
     * @return A new {@link TopLevelController} instance.
     */
    public TopLevelController<JPopupMenu> createPopup(
            final ItemGroup model, final boolean useLightWeight) {
        return createPopup(model, "popup", useLightWeight);
    }

    /**
     * Creates a {@link TopLevelController} for managing a popup menu.
     * Light weight is default.
     *
     * @param model   The item group.
     * @param bindKey   The bind key.
     * @return A new {@link TopLevelController} instance.
     */
    public TopLevelController<JPopupMenu> createPopup(
            final ItemGroup model, final String bindKey) {
        return createPopup(model, bindKey, true);
    }

    /**
     * Creates a {@link TopLevelController} for managing a popup menu.
     *
     * @param model   The item group.
     * @param bindKey   The bind key.
     * @param useLightWeight   The flag indicating whether to enable light
     *     weight popups.
     * @return A new {@link TopLevelController} instance.
     */
    public TopLevelController<JPopupMenu> createPopup(
            final ItemGroup model, final String bindKey,
            final boolean useLightWeight) {
        final DefaultControllerFactory factory = createFactory(bindKey);
        // Popups turn off lazy menus so submenus are rebuilt at once and hide when they have no
        // visible content; menu bars and toolbars keep the lazy default set in createFactory.
        factory.setUseLazyMenus(false);
        final PopupControllerImpl controller = new PopupControllerImpl(model,
            factory.getBindingManager(), factory, useLightWeight);
        configure(controller);
        return controller;
    }

    /** {@inheritDoc} Action will use the "toolbar" bind key. */
    @Override
    public StyledController<JToolBar> createToolBar(
            final ToolBarGroup model) {
        return createToolBar(model, "toolbar");
    }

    /**
     * Creates a {@link TopLevelController} for managing a toolbar.
     *
     * @param model   The item group.
     * @param bindKey   The bind key.
     * @return A new {@link TopLevelController} instance.
     */
    public StyledController<JToolBar> createToolBar(
            final ToolBarGroup model, final String bindKey) {
        final DefaultControllerFactory factory = createFactory(bindKey);
        final ToolBarControllerImpl controller =
            new ToolBarControllerImpl(model, factory.getBindingManager(),
                factory);
        configure(controller);
        return controller;
    }

    /**
     * Creates a {@link DefaultControllerFactory} for creating controllers.
     *
     * @param bindKey   The bind key.
     * @return A new {@link DefaultControllerFactory} instance.
     */
    private DefaultControllerFactory createFactory(final String bindKey) {
        // Each controller gets its own factory and BindingManager, so disposing one controller
        // releases only its own bindings.
        final DefaultControllerFactory controllerFactory =
            new DefaultControllerFactory(registry, bindKey, buttonFactory,
                menuFactory);
        controllerFactory.setUseLazyMenus(true);
        return controllerFactory;
    }

    /**
     * Configures the specified {@link TopLevelController} according to the
     * display settings managed by this {@link ControllerBuilder}.
     *
     * @param controller   The controller to configure.
     */
    private void configure(final AbstractTopLevelController<?, ?> controller) {
        // Factories are handed over after construction, so code that runs inside the controller
        // constructors cannot use getButtonFactory or getMenuFactory.
        controller.setButtonFactory(buttonFactory);
        controller.setMenuFactory(menuFactory);
    }
}
