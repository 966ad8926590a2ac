package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.MolAtom;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.Icon;

/**
 * Makes the icons of the element buttons: the element symbol on the color of the element in a
 * color scheme; the icon of a chosen element has a frame.
 */
public class AtomIconFactory {

    /**
     * Icons are square, SIZE by SIZE pixels (22 x 22).
     */
    private static final int SIZE = 22;

    /**
     * Gets the icon of an element.
     * @param atno the atomic number
     * @param colorizer the color scheme
     * @return the icon
     */
    public Icon getIcon(int atno, ElementColorizerHandler colorizer) {
        return new ElementIcon(MolAtom.symbolOf(atno), colorizer.getColor(atno), false);
    }

    /**
     * Gets the icon of a chosen element.
     * @param atno the atomic number
     * @param colorizer the color scheme
     * @return the icon
     */
    public Icon getSelectedIcon(int atno, ElementColorizerHandler colorizer) {
        return new ElementIcon(MolAtom.symbolOf(atno), colorizer.getColor(atno), true);
    }

    private static final class ElementIcon implements Icon {
        private final String symbol;
        private final Color color;
        private final boolean selected;

        ElementIcon(String symbol, Color color, boolean selected) {
            this.symbol = symbol;
            this.color = color;
            this.selected = selected;
        }

        public void paintIcon(Component c, Graphics g0, int x, int y) {
            // Draws on a copy, so the hint, stroke, font and color set here do not reach the
            // caller's graphics; the copy is disposed at the end.
            Graphics2D g = (Graphics2D) g0.create();
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(color);
            g.fillRect(x, y, SIZE, SIZE);
            g.setColor(selected ? Color.red : Color.gray);
            g.setStroke(new BasicStroke(selected ? 2f : 1f));
            // drawRect covers width + 1 pixels, so SIZE - 1 keeps the outline inside the 22 pixel
            // square.
            g.drawRect(x, y, SIZE - 1, SIZE - 1);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 11));
            FontMetrics fm = g.getFontMetrics();
            // Uses white text on dark fills: dark gray (64, 64, 64) sums to 192, so white; white
            // sums to 765, so black.
            boolean dark = color.getRed() + color.getGreen() + color.getBlue() < 300;
            g.setColor(dark ? Color.white : Color.black);
            // Centers the symbol: a text width of 8 puts it at x + 7, and an ascent of 11 puts the
            // baseline at y + 14.
            g.drawString(symbol, x + (SIZE - fm.stringWidth(symbol)) / 2, y + (SIZE + fm.getAscent()) / 2 - 2);
            g.dispose();
        }

        public int getIconWidth() {
            return SIZE;
        }

        public int getIconHeight() {
            return SIZE;
        }
    }
}
