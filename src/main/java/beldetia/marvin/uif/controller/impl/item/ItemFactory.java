package beldetia.marvin.uif.controller.impl.item;

import beldetia.marvin.uif.action.ComponentProvider;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.action.support.DefaultActionGroup;
import beldetia.marvin.uif.component.ButtonFactory;
import beldetia.marvin.uif.component.MenuFactory;
import beldetia.marvin.uif.controller.impl.binding.Binding;
import beldetia.marvin.uif.controller.impl.binding.BindingManager;
import beldetia.marvin.uif.controller.support.MenuItemController;
import beldetia.marvin.uif.controller.support.ToolBarItemController;
import beldetia.marvin.uif.model.DisplayProperties;

import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

/**
 * Makes the menu items and tool bar buttons of actions and binds them. A
 * toggle action gets a check box item or a toggle button, an action group a
 * drop-down toggle button, and an action that supplies its own component gets
 * that component.
 */
public class ItemFactory {

    private final BindingManager manager;
    private MenuFactory menuFactory;
    private ButtonFactory buttonFactory;

    /**
     * Creates a factory.
     *
     * @param manager the binding manager
     * @param menuFactory the factory of menu components
     * @param buttonFactory the factory of buttons
     */
    public ItemFactory(BindingManager manager, MenuFactory menuFactory,
            ButtonFactory buttonFactory) {
        this.manager = manager;
        this.menuFactory = menuFactory;
        this.buttonFactory = buttonFactory;
    }

    /**
     * Sets the factory of buttons.
     *
     * @param buttonFactory the factory
     */
    public void setButtonFactory(ButtonFactory buttonFactory) {
        this.buttonFactory = buttonFactory;
    }

    /**
     * Sets the factory of menu components.
     *
     * @param menuFactory the factory
     */
    public void setMenuFactory(MenuFactory menuFactory) {
        this.menuFactory = menuFactory;
    }

    /**
     * Makes the controller of an action shown in menus.
     *
     * @param action the action
     * @param properties the display properties of the item
     * @return the controller
     */
    public MenuItemController createController(Action action, DisplayProperties properties) {
        // A menu item provider gets no fixed item: its controller asks for a new item each time a
        // menu is filled.
        if (action instanceof ComponentProvider.MenuItemProvider) {
            return new ProvidedMenuItemController((ComponentProvider.MenuItemProvider) action);
        }
        // A toggle action gets a check box item; its binding keeps the check mark in step with the
        // action.
        JMenuItem item = AbstractExtendedAction.isToggleAction(action)
                ? menuFactory.createCheckBoxMenuItem() : menuFactory.createMenuItem();
        ComponentController c = new ComponentController(item);
        // The binding is kept on the controller so that dispose releases it.
        c.bindings.add(manager.bindButton(item, action, properties, false));
        return c;
    }

    /**
     * Makes the controller of an action shown in tool bars.
     *
     * @param action the action
     * @param properties the display properties of the item
     * @return the controller, or {@code null} if the action supplies no component
     */
    public ToolBarItemController createToolBarController(Action action,
            DisplayProperties properties) {
        if (action instanceof ComponentProvider.ToolBarItemProvider) {
            // An action that supplies a null component is left out of the tool bar.
            JComponent component = ((ComponentProvider.ToolBarItemProvider) action).getToolBarItem();
            if (component == null) {
                return null;
            }
            ComponentController c = new ComponentController(component);
            // This binding only disables the component with its container; it does not configure
            // it from the action.
            c.bindings.add(manager.bindComponent(component, properties));
            return c;
        }
        // Checked before the toggle test, so any action group gets a drop-down button even if it
        // is also a toggle action.
        if (action instanceof DefaultActionGroup) {
            return createGroupButton((DefaultActionGroup) action, properties);
        }
        AbstractButton button = AbstractExtendedAction.isToggleAction(action)
                ? buttonFactory.createToggleButton() : buttonFactory.createButton();
        ComponentController c = new ComponentController(button);
        c.bindings.add(manager.bindButton(button, action, properties, true));
        return c;
    }

    /**
     * Makes a drop-down toggle button whose pop-up lists the members of a group.
     */
    private ToolBarItemController createGroupButton(DefaultActionGroup group,
            DisplayProperties properties) {
        // The pop-up is made first because the button factory needs it to make the drop-down
        // button.
        JPopupMenu popup = menuFactory.createPopupMenu();
        AbstractButton button = buttonFactory.createSplitToggleButton(popup);
        ComponentController c = new ComponentController(button);
        for (Action member : group.getActions()) {
            JMenuItem item = AbstractExtendedAction.isToggleAction(member)
                    ? menuFactory.createCheckBoxMenuItem() : menuFactory.createMenuItem();
            // Members are bound with no display properties and the menu configurer, so each shows
            // its own menu face.
            c.bindings.add(manager.bindButton(item, member, null, false));
            popup.add(item);
        }
        // The group's own button is bound last, as a tool bar button, using the group's display
        // properties.
        c.bindings.add(manager.bindButton(button, group, properties, true));
        return c;
    }

    /** Adds one component and releases its bindings on dispose. */
    private final class ComponentController implements MenuItemController, ToolBarItemController {

        private final JComponent component;
        private final List<Binding> bindings = new ArrayList<Binding>();

        ComponentController(JComponent component) {
            this.component = component;
        }

        /**
         * A Swing component has one parent, so filling a second container moves the component out
         * of the first.
         */
        public void fill(JMenu container) {
            container.add(component);
        }

        public void fill(JMenuBar container) {
            container.add(component);
        }

        public void fill(JPopupMenu container) {
            container.add(component);
        }

        public void fill(JToolBar container) {
            container.add(component);
        }

        /**
         * The component is made once and reused on every fill.
         */
        public boolean isDynamic() {
            return false;
        }

        /**
         * Released through the manager, so the manager's list and this one stay in step.
         */
        public void dispose() {
            for (Binding binding : bindings) {
                manager.release(binding);
            }
            bindings.clear();
        }
    }

    /** Asks the action for a new menu item each time the menu is filled. */
    private final class ProvidedMenuItemController implements MenuItemController {

        private final ComponentProvider.MenuItemProvider provider;
        private Binding binding;

        ProvidedMenuItemController(ComponentProvider.MenuItemProvider provider) {
            this.provider = provider;
        }

        private JMenuItem create() {
            // The binding of the previous item is released before a new one is asked for, so only
            // the latest item stays bound.
            dispose();
            JMenuItem item = provider.getMenuItem();
            if (item != null) {
                // An item of null is not added and gets no binding.
                binding = manager.bindComponent(item, null);
            }
            return item;
        }

        public void fill(JMenu container) {
            JMenuItem item = create();
            if (item != null) {
                container.add(item);
            }
        }

        public void fill(JMenuBar container) {
            JMenuItem item = create();
            if (item != null) {
                container.add(item);
            }
        }

        public void fill(JPopupMenu container) {
            JMenuItem item = create();
            if (item != null) {
                container.add(item);
            }
        }

        public boolean isDynamic() {
            // Dynamic, because every fill makes a new item.
            return true;
        }

        public void dispose() {
            if (binding != null) {
                manager.release(binding);
                binding = null;
            }
        }
    }
}
