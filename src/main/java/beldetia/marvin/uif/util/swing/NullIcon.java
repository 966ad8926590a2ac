/*
 * An Icon that paints nothing but reports a fixed width and height, so it can take up space where
 * an icon is expected.
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class NullIcon implements Icon, Serializable {

    /**
     * Shared zero-by-zero instance.
     */
    public static final Icon NULL_ICON = new NullIcon();

    private int width;
    private int height;

    public NullIcon(int hw) {
        this(hw, hw);
    }

    public NullIcon(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public NullIcon() {
        this(0, 0);
    }

    public int getIconHeight() {
        return height;
    }

    public int getIconWidth() {
        return width;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {}

}
