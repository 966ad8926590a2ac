/*
 * Lets a JList show Swing Action objects: each cell shows the action's name, or its short
 * description when the name is missing or shorter than four characters, together with its small
 * icon or a blank icon of menu-icon size. The work goes to one reused DefaultListCellRenderer, and
 * the icon is applied after delegating.
 */
package beldetia.marvin.uif.dialog.view;

import beldetia.marvin.uif.action.GUIDefaults;
import beldetia.marvin.uif.util.swing.NullIcon;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * This ListCellRenderer adapts actions to a JList.
 */
public class ActionRenderer implements ListCellRenderer {

    private DefaultListCellRenderer delegate = new DefaultListCellRenderer();


    public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
        String label;
        Icon cellIcon = null;
        Action action = ((Action)value);
        if (action != null) {
            label = (String)action.getValue(Action.NAME);
            // Example: an action named "Go" (2 characters) with a short description shows the
            // description; when there is no description, "Go" is kept.
            if (label == null || label.length() < 4) {
                if (action.getValue(Action.SHORT_DESCRIPTION) != null) {
                    label = (String)action.getValue(Action.SHORT_DESCRIPTION);
                }
            }

            Icon icon = (Icon)action.getValue(Action.SMALL_ICON);
            // This value keeps labels aligned when the action has no icon.
            Icon nullIcon = icon != null ? null : new NullIcon(GUIDefaults.getDefaultMenuIconSize(),
                GUIDefaults.getDefaultMenuIconSize());

            cellIcon = icon != null ? icon : nullIcon;
            delegate.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
        } else {
            label = null;
            delegate.setIcon(null);
            delegate.setToolTipText(null);
        }
        Component component = delegate.getListCellRendererComponent(list, label, index, isSelected, cellHasFocus);
        // DefaultListCellRenderer resets the icon when given a non-Icon value, so the icon has to
        // be set after the delegate call. Setting it on the delegate also changes the returned
        // component, because that component is the delegate itself.
        delegate.setIcon(cellIcon);
        return component;
    }
}
