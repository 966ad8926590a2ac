/*
 * Paints a small solid triangle in the enabled or disabled text color, narrowing across four rows
 * for HORIZONTAL orientation (9 by 4) and across four columns for any other orientation (4 by 9).
 */
package beldetia.marvin.uif.util.swing;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

public class ArrowIcon
    implements Icon
{        
    private static final int HEIGHT = 4;
    private static final int WIDTH = 9;
    private static final int GAP = 1;
    
    private int orientation;

    public ArrowIcon() {
	this(SwingConstants.VERTICAL);
    }
    
    public ArrowIcon(int orientation) {
        this.orientation = orientation;
    }

    /**
     * The icon's size swaps its two extents for non-horizontal orientation.
     */
    public int getIconHeight() {
        if(orientation == SwingConstants.HORIZONTAL) {
            return HEIGHT;
        }
        return WIDTH;
    }

    public int getIconWidth() {
        if(orientation == SwingConstants.HORIZONTAL) {
            return WIDTH;
        }
        return HEIGHT;
    }

    public void paintIcon(Component c, Graphics g, int x, int y)  {
        g.setColor(UIManager.getColor(c.isEnabled() ? "controlText" : "textInactiveText"));
        g.translate(x, y);
        // Each pass shortens the line by one pixel at both ends: horizontally, row 0 spans x 1 to
        // 7 and row 3 spans only x 4, forming the tip.
        for (int i = 0; i < HEIGHT; i++) {
            if (orientation == SwingConstants.HORIZONTAL) {  
                g.drawLine(i + GAP, i, WIDTH - 2 - i, i);
            } else {
                g.drawLine(i, i + GAP, i, WIDTH - 2 - i);
            }
        }
        // The translate is undone so the caller's Graphics origin is left as it was.
        g.translate(-x, -y);
    }    
    
}
