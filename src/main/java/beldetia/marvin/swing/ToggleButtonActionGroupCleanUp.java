package beldetia.marvin.swing;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.swing.JMenu;

/**
 * Detaches the radio button menu items of a toggle button action group from their actions when
 * their menu leaves its window, so that a rebuilt menu does not leave the old items listening.
 */
public class ToggleButtonActionGroupCleanUp implements HierarchyListener {

    private final JMenu menu;
    private final ActionRadioButtonMenuItem[] items;

    /**
     * Starts watching the menu.
     * @param menu the menu holding the items
     * @param items the items, the hidden empty item first
     */
    public ToggleButtonActionGroupCleanUp(JMenu menu, ActionRadioButtonMenuItem[] items) {
        this.menu = menu;
        this.items = items;
        menu.addHierarchyListener(this);
    }

    /**
     * Removes the items from their actions once the menu is taken off its parent.
     * @param e the hierarchy change
     */
    public void hierarchyChanged(HierarchyEvent e) {
        // Only the menu's own removal counts; changes of its children, or a move under a new
        // parent, are ignored.
        if ((e.getChangeFlags() & HierarchyEvent.PARENT_CHANGED) != 0 && e.getChanged() == menu
                && menu.getParent() == null) {
            // The listener is removed first, so the cleanup runs once and adding the menu again
            // does not reattach the items.
            menu.removeHierarchyListener(this);
            for (int i = 0; i < items.length; ++i) {
                // Null entries are skipped.
                if (items[i] != null) {
                    items[i].removeFromAction();
                }
            }
        }
    }
}
