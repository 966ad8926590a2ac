package beldetia.marvin.space.gui;

import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

/**
 * Makes menus of the 3D viewer.
 */
public class GuiFactory {

    /**
     * Makes a menu of radio button items, one of which can be chosen.
     * @param title the title of the menu
     * @param items the item texts, also their action commands
     * @param buttons receives the items in order
     * @param l told when an item is chosen
     * @return the menu (its popup heavyweight, so it shows over the 3D canvas)
     */
    public JMenu getRadioButtonMenu(String title, String[] items, List buttons, ActionListener l) {
        // A lightweight Swing popup would be painted under the heavyweight 3D canvas, so the
        // menu's popup is made heavyweight.
        JMenu menu = new JMenu(title);
        menu.getPopupMenu().setLightWeightPopupEnabled(false);
        // One group for all items: choosing one deselects the others. No item starts selected.
        ButtonGroup group = new ButtonGroup();
        for (String item : items) {
            JRadioButtonMenuItem b = new JRadioButtonMenuItem(item);
            b.setActionCommand(item);
            b.addActionListener(l);
            group.add(b);
            menu.add(b);
            // The list gets the items in the order of the texts, so an index into it matches an
            // index into items.
            buttons.add(b);
        }
        return menu;
    }
}
