package beldetia.marvin.common.swing;

import javax.swing.JMenuBar;

/**
 * Told when a panel puts up a new menu bar (e.g. after its menus are configured again).
 */
public interface MenuBarChangeListener {
    /**
     * The panel's menu bar was replaced.
     * @param mb the new menu bar
     */
    void menuBarChanged(JMenuBar mb);
}
