package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;

import javax.swing.JMenuBar;

/**
 * <p>
 * The top level controller managing a menu bar.
 * </p>
 */
@SuppressWarnings("serial")
class MenuBarControllerImpl
        extends AbstractTopLevelController<MenuItemController, JMenuBar> {

    /**
     * Creates a new {@link MenuBarControllerImpl} instance for managing the
     * specified model.
     *
     * @param model   The managed group.
     * @param manager   The used binding manager.
     * @param factory   The used item controller factory.
     */
    public MenuBarControllerImpl(final ItemGroup model,
            final BindingManager manager,
            final ItemControllerFactory factory) {
        super(model, factory, manager);
        // The base constructor does not push the display context, so it is done here once the
        // manager is set.
        updateBindings();
    }

    @Override
    public JMenuBar getComponent() {
        return getContainer();
    }

    @Override
    protected JMenuBar createContainer() {
        // Requires setMenuFactory to have been called before the container is first requested;
        // ControllerBuilder.configure does this right after construction.
        return getMenuFactory().createMenuBar();
    }

    @Override
    protected void fillContainer(final MenuItemController subController) {
        subController.fill(getComponent());
    }

    @Override
    protected MenuItemController createController(final Item model) {
        return createMenuController(model);
    }
}
