package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.TopLevelController;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.AbstractGroupController;
import beldetia.marvin.uif.controller.support.ItemController;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * <p>
 * The base class for {@link TopLevelController} implementations. All
 * {@link TopLevelController#setEnabled(boolean)} calls are ignored by
 * implementations.
 * </p>
 * 
 * @param <T>  The type of the child controllers. 
 * @param <E>  The type of the managed component.
 */
@SuppressWarnings("serial")
abstract class AbstractTopLevelController<
        T extends ItemController, E extends JComponent>
        extends AbstractGroupController<T, E>
        implements TopLevelController<E> {

    /** The flag indicating whether to show menu icons. */
    private boolean showMenuIcons;
    /** The flag indicating whether to show mnemonics. */
    private boolean showMnemonic;
    /** The shared button factory. */
    private ButtonFactory buttonFactory;
    /** The shared menu factory. */
    private MenuFactory menuFactory;
    /** The bind manager. */
    private BindingManager manager;
    /** The listener responsible for UI updates. */
    private PropertyChangeListener uiHandler;

    /**
     * Creates a new {@link AbstractTopLevelController} instance for managing
     * the specified model.
     *
     * @param model   The managed group.
     * @param factory   The controller factory.
     * @param manager   The binding manager.
     */
    public AbstractTopLevelController(final ItemGroup model,
            final ItemControllerFactory factory,
            final BindingManager manager) {
        super(model, factory);
        this.manager = manager;
        // Display flags are read from GUIDefaults once; subclasses call updateBindings themselves
        // to push them to the manager.
        init();
    }

    /** Initializes this {@link AbstractTopLevelController}. */
    private void init() {
        showMenuIcons = GUIDefaults.getDefaultMenuIconVisible();
        showMnemonic = GUIDefaults.getDefaultMnemonicVisible();
    }

    @Override
    protected void initContainer(final E container) {
        // The handler is a WeakPropertyChangeListener, so the container does not keep this
        // controller reachable through it.
        uiHandler = new UIHandler(this, container);
        container.addPropertyChangeListener(uiHandler);
    }

    /**
     * Returns the display properties this {@link AbstractTopLevelController}
     * must use.
     *
     * @return  The required display properties.
     */
    protected ConfigurationContext getContext() {
        // A new context is built on every call, so it always reflects the current flags.
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic());
    }

    /** Updates the display properties. */
    protected final void updateBindings() {
        // The manager is updated even when no component exists yet; only the repaint depends on a
        // component.
        manager.setContext(getContext());
        if (hasComponent()) {
            getContainer().revalidate();
            getContainer().repaint();
        }
    }

    @Override
    public boolean getShowMenuIcons() {
        return showMenuIcons;
    }

    @Override
    public boolean getShowMnemonic() {
        return showMnemonic;
    }

    @Override
    public void setShowMenuIcons(final boolean showMenuIcons) {
        // Assigning an unchanged value does nothing, which avoids a needless rebind and repaint.
        if (showMenuIcons != getShowMenuIcons()) {
            this.showMenuIcons = showMenuIcons;
            updateBindings();
        }
    }

    @Override
    public void setShowMnemonic(final boolean showMnemonic) {
        if (showMnemonic != getShowMnemonic()) {
            this.showMnemonic = showMnemonic;
            updateBindings();
        }
    }

    /**
     * Returns the shared button factory.
     *
     * @return The shared button factory.
     */
    ButtonFactory getButtonFactory() {
        return buttonFactory;
    }

    /**
     * Sets the shared button factory.
     *
     * @param buttonFactory   The new shared button factory.
     */
    void setButtonFactory(final ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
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
     * Sets the shared menu factory.
     *
     * @param menuFactory   The new shared menu factory.
     */
    void setMenuFactory(final MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /**
     * A component updater called by {@link UIHandler} on UI changes.
     */
    protected void uiChanged() {
        updateUI();
    }

    @Override
    public void dispose() {
        // Bindings are released before the listener is removed and before the superclass disposes
        // the children.
        manager.releaseAll();
        // The listener was only added if the container was created, so the check avoids forcing it
        // into existence.
        if (hasComponent()) {
            getContainer().removePropertyChangeListener(uiHandler);
        }
        super.dispose();
    }

    /**
     * Top level containers stay enabled; enabling is handled per item through their actions.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        // NOP
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    /** Listens to the 'UI' property and informs the controller. */
    private static class UIHandler extends WeakPropertyChangeListener {

        /**
         * Creates a new {@link UIHandler} instance that listens to
         * {@code holder}.
         *
         * @param controller   The controller.
         * @param holder   The property holder.
         */
        public UIHandler(
                final AbstractTopLevelController<?, ?> controller,
                final Object holder) {
            super(controller, holder);
        }

        @Override
        protected void propertyChanged(final Object controller,
                final Object holder, final PropertyChangeEvent event) {
            // A null property name means that several properties may have changed, so it is
            // handled like a UI change.
            if ((event.getPropertyName() == null)
                    || "UI".equals(event.getPropertyName())) {
                ((AbstractTopLevelController<?, ?>)controller).uiChanged();
            }
        }
    }
}
