package beldetia.marvin.uif.controller.support;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;

/**
 * Controls the component of an item shown in menus.
 */
public interface MenuItemController extends ItemController {

    /**
     * Adds the component to a menu.
     *
     * @param container the menu
     */
    void fill(JMenu container);

    /**
     * Adds the component to a menu bar.
     *
     * @param container the menu bar
     */
    void fill(JMenuBar container);

    /**
     * Adds the component to a pop-up menu.
     *
     * @param container the pop-up
     */
    void fill(JPopupMenu container);
}
