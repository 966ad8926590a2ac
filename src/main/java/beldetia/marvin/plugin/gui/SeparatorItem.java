package beldetia.marvin.plugin.gui;

import java.awt.Component;

import javax.swing.JSeparator;

/**
 * A horizontal line between the items of a parameter group. It has no key and
 * no value of its own.
 */
public class SeparatorItem extends ParameterItem {

    public SeparatorItem() {
        // No key is given, since a separator holds no value; for the same reason save, reload and
        // restoreDefault have nothing to do.
        super(null);
        components = new Component[] {new JSeparator()};
    }

    @Override
    public String getValue() {
        return null;
    }

    @Override
    public void save() {
    }

    @Override
    public void reload() {
    }

    @Override
    public void restoreDefault() {
    }
}
