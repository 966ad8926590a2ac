package beldetia.marvin.uif.action;

import javax.swing.JComponent;
import javax.swing.JMenuItem;

/**
 * Actions that supply their own components instead of plain buttons and menu
 * items implement the inner interfaces.
 */
public interface ComponentProvider {

    /**
     * An action that supplies its own tool bar component.
     */
    interface ToolBarItemProvider {

        /**
         * Returns the component shown in the tool bar.
         *
         * @return the component, or {@code null} to show nothing
         */
        JComponent getToolBarItem();
    }

    /**
     * An action that supplies its own menu item.
     */
    interface MenuItemProvider {

        /**
         * Returns the menu item shown in menus.
         *
         * @return the menu item, or {@code null} to show nothing
         */
        JMenuItem getMenuItem();
    }
}
