/*
 * Builds and manages a Swing toolbar for a toolbar group, with one toolbar item controller per
 * item. The controller keeps local large-icon and enabled flags and reads the button style from
 * the group. It turns these into a configuration context, and each setter re-runs the inherited
 * binding update so the bindings pick up the new context. A weak listener on the group reacts to
 * style and visibility changes. Content rebuilds requested while the group is hidden are postponed
 * through a dirty flag until it becomes visible again. Disabling the toolbar also stops it
 * floating, remembering the earlier floatable setting in a client property.
 */
package beldetia.marvin.uif.controller.impl;

import beldetia.marvin.uif.controller.StyledController;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.impl.binding.Bindings;
import beldetia.marvin.uif.controller.impl.binding.ConfigurationContext;
import beldetia.marvin.uif.controller.support.ItemControllerFactory;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ToolBarGroup;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JToolBar;

class ToolBarControllerImpl extends
        AbstractTopLevelController<ToolBarItemController, JToolBar> implements
        StyledController<JToolBar> {

    /**
     * A unique private object used as a client property key, so it cannot collide with any other
     * key stored on the toolbar.
     */
    private static final Object FLOATABLE_MEMENTO = new Object();

    /**
     * Ties the toolbar's name and visibility to the group's display properties; set in
     * createContainer and released in dispose.
     */
    private Binding binding;
    private boolean useLargeIcons = true;
    private boolean enabled = true;
    /**
     * True when a content change arrived while the group was hidden, telling visibilityChanged
     * that a rebuild is still owed.
     */
    private boolean dirty;
    private PropertyChangeListener listener;

    public ToolBarControllerImpl(ToolBarGroup group, BindingManager manager,
            ItemControllerFactory factory) {
        super(group, factory, manager);

        // The handler holds the controller weakly and stays registered on the group until dispose
        // removes it.
        listener = new StyleChangeHandler(this, group);
        group.addPropertyChangeListener(listener);

        updateBindings();
    }

    @Override
    protected ToolBarItemController createController(Item item) {
        return getFactory().createToolBarController(item);
    }

    @Override
    protected void fillContainer(ToolBarItemController controller) {
        controller.fill(getComponent());
    }

    @Override
    protected JToolBar createContainer() {
        JToolBar toolBar = getButtonFactory().createToolBar();
        binding = Bindings
                .bindNameAndVisibility(toolBar,
                        ((ToolBarGroup) getGroup()).getDisplayProperties(),
                        getContext());
        // Applies the current enabled state at once, so a toolbar created while the controller is
        // disabled starts disabled and non-floatable.
        updateContainer(toolBar, isEnabled());
        return toolBar;
    }
    
    /**
     * Example: with button mode 2 both toolbar text and icons are enabled, and the context also
     * carries the local large-icon and enabled flags.
     */
    @Override
    protected ConfigurationContext getContext() {
        // button mode 1 (text only) hides the toolbar icons, button mode 0 (icon only) hides the
        // toolbar text
        return new ConfigurationContext(getShowMenuIcons(), getShowMnemonic(), getButtonMode() != 1,
                getButtonMode() != 0, getUseLargeIcons(), isEnabled());
    }

    public JToolBar getComponent() {
        return getContainer();
    }

    private ToolBarGroup getToolBarGroup() {
        return ((ToolBarGroup) getGroup());
    }

    /**
     * Returns the button display style of the toolbar group.
     */
    public int getButtonMode() {
        return getToolBarGroup().getButtonStyle();
    }

    /**
     * Sets the button display style of the toolbar group.
     * 
     * @param buttonMode the new button style
     */
    public void setButtonMode(int buttonMode) {
        getToolBarGroup().setButtonStyle(buttonMode);
        // The new style only reaches the item bindings through getContext, so bindings are
        // refreshed after the group is updated.
        updateBindings();
    }

    /**
     * Returns {@code true} if large icons should be used.
     */
    public boolean getUseLargeIcons() {
        return useLargeIcons;
    }

    /**
     * Sets the use of large icons.
     * 
     * @param useLargeIcons whether large icons should be used
     */
    public void setUseLargeIcons(boolean useLargeIcons) {
        this.useLargeIcons = useLargeIcons;
        updateBindings();
    }

    /**
     * Returns the enabled state of the toolbar associated with this controller.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the current enabled state for the related toolbars.
     * 
     * @param enabled the new enabled state
     */
    public void setEnabled(boolean enabled) {
        // The field must be set before updateBindings, because getContext reads isEnabled to build
        // the context.
        this.enabled = enabled;
        updateBindings();
        if (hasComponent()) {
            updateContainer(getContainer(), enabled);
        }
    }

    @Override
    protected void contentChanged() {
        // With no toolbar there is nothing to rebuild, and no pending change is recorded either.
        if (!hasComponent())
            return;
        // A hidden group only marks the content dirty; the rebuild is deferred until
        // visibilityChanged runs.
        if (!getGroup().isVisible()) {
            dirty = true;
            return;
        }
        dirty = false;
        super.contentChanged();
    }

    protected void visibilityChanged() {
        // Becoming visible triggers a rebuild only if a change was deferred while hidden.
        if (!dirty)
            return;
        contentChanged();
    }

    private void updateContainer(JToolBar toolbar, boolean enabled) {
        toolbar.setEnabled(enabled);

        if (enabled) {
            // The floatable setting is restored only when a memento exists, so enabling a toolbar
            // never disabled here leaves it untouched.
            if (toolbar.getClientProperty(FLOATABLE_MEMENTO) != null) {
                Boolean wasFloatable = (Boolean) toolbar
                        .getClientProperty(FLOATABLE_MEMENTO);
                toolbar.putClientProperty(FLOATABLE_MEMENTO, null);
                toolbar.setFloatable(wasFloatable);
            }
        } else {
            // The memento is saved only on the first disable. Example: floatable true, disable
            // stores true and sets false; a second disable keeps the stored true instead of
            // recording false; enable then restores true and clears the property.
            if (toolbar.getClientProperty(FLOATABLE_MEMENTO) == null) {
                toolbar.putClientProperty(FLOATABLE_MEMENTO, toolbar
                        .isFloatable());
            }
            toolbar.setFloatable(false);
        }
    }

    @Override
    public void dispose() {
        if (binding != null)
            binding.release();
        if (getToolBarGroup() != null)
            getToolBarGroup().removePropertyChangeListener(listener);
        super.dispose();
    }

    private static class StyleChangeHandler extends WeakPropertyChangeListener {

        public StyleChangeHandler(ToolBarControllerImpl impl,
                ToolBarGroup group) {
            super(impl, group);
        }

        @Override
        protected void propertyChanged(Object object, Object monitored,
                PropertyChangeEvent event) {
            // A null property name stands for any change, so such an event matches both checks and
            // triggers both a binding update and a visibility check.
            if ((event.getPropertyName() == null)
                    || (event.getPropertyName().equals("style"))) {
                ((ToolBarControllerImpl) object).updateBindings();
            }

            if ((event.getPropertyName() == null)
                    || (event.getPropertyName().equals("visible"))) {
                ((ToolBarControllerImpl) object).visibilityChanged();
            }
        }
    }

}
