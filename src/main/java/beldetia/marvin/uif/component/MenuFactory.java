package beldetia.marvin.uif.component;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Creates the menu components of the framework.
 */
public interface MenuFactory {

    /**
     * Creates a check box menu item.
     *
     * @return the item
     */
    JCheckBoxMenuItem createCheckBoxMenuItem();

    /**
     * Creates a menu.
     *
     * @return the menu
     */
    JMenu createMenu();

    /**
     * Creates a menu bar.
     *
     * @return the menu bar
     */
    JMenuBar createMenuBar();

    /**
     * Creates a menu item.
     *
     * @return the item
     */
    JMenuItem createMenuItem();

    /**
     * Creates a pop-up menu.
     *
     * @return the pop-up
     */
    JPopupMenu createPopupMenu();

    /**
     * Creates a radio button menu item.
     *
     * @return the item
     */
    JRadioButtonMenuItem createRadioButtonMenuItem();
}
