package beldetia.marvin.uif.util.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;

/**
 * A toggle button with a small arrow on its right; a press on the arrow opens
 * the pop-up below the button instead of toggling it.
 */
public class DropDownToggleButton extends JToggleButton {

    private static final long serialVersionUID = 1L;

    /**
     * Width in pixels added on the right for the arrow. Both the preferred size and the hit test
     * in onArrow use it.
     */
    private static final int ARROW_AREA = 10;

    private final Icon arrow = new ArrowIcon(javax.swing.SwingConstants.HORIZONTAL);
    private final JPopupMenu popup;

    /**
     * Creates a button.
     *
     * @param icon the icon, may be {@code null}
     * @param popup the pop-up opened by the arrow
     */
    public DropDownToggleButton(Icon icon, JPopupMenu popup) {
        super(icon);
        this.popup = popup;
        addMouseListener(new ArrowHandler());
    }

    @Override
    public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        return new Dimension(d.width + ARROW_AREA, d.height);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Insets in = getInsets();
        int x = getWidth() - in.right - arrow.getIconWidth();
        int y = (getHeight() - arrow.getIconHeight()) / 2;
        // Math.max keeps the arrow from being drawn left of the button when the button is narrower
        // than its insets plus the icon.
        arrow.paintIcon(this, g, Math.max(x, 0), y);
    }

    private boolean onArrow(MouseEvent e) {
        // Only x counts: a press anywhere in the rightmost ARROW_AREA pixels, at any height, is an
        // arrow press.
        return e.getX() >= getWidth() - ARROW_AREA;
    }

    /** Opens the pop-up on an arrow press and keeps the button state then. */
    private class ArrowHandler extends MouseAdapter {
        @Override
        public void mousePressed(MouseEvent e) {
            if (popup != null && isEnabled() && onArrow(e)) {
                // Clearing armed and pressed keeps the following release from toggling the button
                // while the pop-up is open.
                getModel().setArmed(false);
                getModel().setPressed(false);
                // Placed at the button's lower left corner, so the pop-up opens just below it.
                popup.show(DropDownToggleButton.this, 0, getHeight());
                e.consume();
            }
        }
    }
}
