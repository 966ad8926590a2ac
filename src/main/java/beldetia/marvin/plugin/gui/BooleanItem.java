/*
 * A ParameterItem for one boolean option shown as a JCheckBox. It keeps three states apart: the
 * live checkbox, the saved flag that save copies and reload puts back, and the default that
 * restoreDefault puts back. getValue reports the live state as the text "true" or "false".
 */
package beldetia.marvin.plugin.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 *  Describes boolean parameter.
 *
 */
public class BooleanItem extends ParameterItem {
    JCheckBox checkbox = null;
    boolean selected = false;
    boolean defval = false;


    BooleanItem(String name, String text, String tooltip, boolean selected, boolean defval) {
        super(name);
        this.tooltip = tooltip;
        this.selected = selected;
        this.defval = defval;

        this.checkbox = new JCheckBox(text, selected);
        checkbox.setToolTipText(getTolTipText());

        components = new Component[] {checkbox};

        // Only clicks reach the listeners, since setSelected fires no ActionEvent, so reload and
        // restoreDefault notify nobody.
        checkbox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                notifyListeners();
            }
        });
    }


    /**
     *  Returns checkbox selection as string.
     *
     * true or false
     *
     */
    public String getValue() {
        // Reads the checkbox, not the saved flag, so unsaved edits show up here.
        return checkbox.isSelected() ? "true" : "false";
    }


    /**
     *  Saves current checkbox selection state.
     *
     */
    public void save() {
        selected = checkbox.isSelected();
    }


    /**
     *  Reloads last saved checkbox selection state.
     *
     */
    public void reload() {
        checkbox.setSelected(selected);
    }


    /**
     *  Restores default checkbox selection state.
     *
     */
    public void restoreDefault() {
        checkbox.setSelected(defval);
    }


    public boolean isEnabled() {
        return checkbox.isEnabled();
    }
}
