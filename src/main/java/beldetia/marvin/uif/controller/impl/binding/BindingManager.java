package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.ActionAdapter;
import beldetia.marvin.uif.model.DisplayProperties;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;

/**
 * Makes and keeps the bindings of the components of one top level controller.
 * A button shows the face its action has under the bind key ("menu", "popup",
 * "toolbar"...), and all bindings follow the current configuration context.
 */
public class BindingManager {

    private final ActionRegistry registry;
    private final String bindKey;
    private ConfigurationContext context;
    private final List<Binding> bindings = new ArrayList<Binding>();

    /**
     * Creates a manager.
     *
     * @param registry the registry of the actions
     * @param bindKey the context name of the action faces
     */
    public BindingManager(ActionRegistry registry, String bindKey) {
        this.registry = registry;
        this.bindKey = bindKey;
        // The starting context is the menu one: tool bar buttons show small icons without text,
        // and everything is enabled.
        this.context = new ConfigurationContext(GUIDefaults.getDefaultMenuIconVisible(),
                GUIDefaults.getDefaultMnemonicVisible());
    }

    /**
     * Applies a context to all bindings.
     *
     * @param context the context
     */
    public void setContext(ConfigurationContext context) {
        this.context = context;
        // Iterates over a copy, so a binding that adds or releases bindings while it applies the
        // context cannot break the loop.
        for (Binding binding : new ArrayList<Binding>(bindings)) {
            binding.setContext(context);
        }
    }

    /**
     * Returns the face of an action under the bind key, or a face over the
     * action itself when the registry does not know it.
     *
     * @param action the action
     * @return the face
     */
    private ActionProperties getFace(Action action) {
        String id = registry.getID(action);
        // An action the registry does not know has no ID, and a known action may have no face
        // under this key; both fall back to an adapter over the action.
        ActionProperties face = id != null ? registry.getActionFace(id, bindKey) : null;
        return face != null ? face : new ActionAdapter(action);
    }

    /**
     * Binds a button or menu item to an action; a toggle action gets a binding
     * that also keeps the selection in step.
     *
     * @param button the button
     * @param action the action
     * @param properties the display properties of the item, may be {@code null}
     * @param toolBar {@code true} for tool bar buttons, {@code false} for menus
     * @return the binding
     */
    public Binding bindButton(AbstractButton button, Action action,
            DisplayProperties properties, boolean toolBar) {
        // Tool bar buttons and menu items get different configurers, even for the same action.
        Configurer configurer = toolBar ? ToolBarButtonConfigurer.getInstance()
                : MenuItemConfigurer.getInstance();
        Binding binding;
        if (AbstractExtendedAction.isToggleAction(action)) {
            binding = new ToggleButtonBinding(button, action, getFace(action), properties,
                    configurer, context);
        } else {
            binding = new ButtonBinding(button, action, getFace(action), properties,
                    configurer, context);
        }
        bindings.add(binding);
        return binding;
    }

    /**
     * Binds a component supplied by an action, so that it is disabled with its
     * container.
     *
     * @param component the component
     * @param properties the display properties of the item
     * @return the binding
     */
    public Binding bindComponent(JComponent component, DisplayProperties properties) {
        // Null properties are replaced by empty ones, so a component binding always has
        // properties.
        Binding binding = new ComponentBinding(component,
                properties != null ? properties : new DisplayProperties(), context);
        bindings.add(binding);
        return binding;
    }

    /**
     * Creates the binding provider of a menu.
     *
     * @param action the action of the menu
     * @param properties the display properties of the menu
     * @return the provider
     */
    public BindingProvider createProvider(Action action, DisplayProperties properties) {
        return new BindingProvider(this, action, properties);
    }

    /**
     * Releases one binding.
     *
     * @param binding the binding
     */
    public void release(Binding binding) {
        // Only a binding this manager still holds is released, so releasing it a second time does
        // nothing.
        if (bindings.remove(binding)) {
            binding.release();
        }
    }

    /**
     * Releases all bindings.
     */
    public void releaseAll() {
        // Each binding is released once, and the list is then emptied; later release calls for
        // them do nothing.
        for (Binding binding : bindings) {
            binding.release();
        }
        bindings.clear();
    }
}
