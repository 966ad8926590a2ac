package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Binds the menus made for one item group to the action and display
 * properties of the group.
 */
public final class BindingProvider {

    private final BindingManager manager;
    private final Action action;
    private final DisplayProperties properties;
    /**
     * Keyed by identity, so each menu instance has its own entry whatever its equals method does.
     */
    private final Map<AbstractButton, Binding> bindings =
            new IdentityHashMap<AbstractButton, Binding>();

    BindingProvider(BindingManager manager, Action action, DisplayProperties properties) {
        this.manager = manager;
        this.action = action;
        this.properties = properties;
    }

    /**
     * Binds a menu.
     *
     * @param button the menu
     */
    public void bind(AbstractButton button) {
        // Any earlier binding of this menu is released first, so binding it twice leaves one live
        // binding.
        release(button);
        bindings.put(button, manager.bindButton(button, action, properties, false));
    }

    /**
     * Releases the binding of a menu.
     *
     * @param button the menu
     */
    public void release(AbstractButton button) {
        Binding binding = bindings.remove(button);
        if (binding != null) {
            manager.release(binding);
        }
    }
}
