package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.PeriodicSystem;

import java.awt.Color;
import java.util.List;

import javax.swing.JLabel;

/**
 * The color schemes of the element buttons, with their legends: 0 CPK colors, 1 the blocks
 * (s, p, d, f), 2 the standard state (gas, liquid, solid), 3 metals, metalloids and nonmetals.
 */
public class ElementColorizerHandler {

    /**
     * Rows are schemes and columns are the categories that category returns; an empty legend
     * belongs to an unused slot.
     */
    private static final String[][] LEGENDS = {
        {"C", "N", "O", "H", "Halogen", "Other"},
        {"s block", "p block", "d block", "f block", "", ""},
        {"Gas", "Liquid", "Solid", "", "", ""},
        {"Metal", "Metalloid", "Nonmetal", "Noble gas", "", ""},
    };
    /**
     * A null color marks an unused slot; colorize hides its label, and category never returns it.
     */
    private static final Color[][] COLORS = {
        {Color.darkGray, new Color(48, 80, 248), new Color(255, 13, 13), Color.white,
            new Color(31, 240, 31), new Color(255, 200, 160)},
        {new Color(255, 200, 200), new Color(200, 255, 200), new Color(200, 200, 255),
            new Color(255, 255, 180), null, null},
        {new Color(200, 230, 255), new Color(180, 255, 220), new Color(230, 230, 230), null, null, null},
        {new Color(200, 220, 255), new Color(220, 255, 200), new Color(255, 240, 180),
            new Color(255, 210, 240), null, null},
    };
    /**
     * Atomic numbers tested with in(); in scheme 2 every element in neither GASES nor LIQUIDS
     * counts as solid.
     */
    private static final int[] LIQUIDS = {35, 80};
    private static final int[] GASES = {1, 2, 7, 8, 9, 10, 17, 18, 36, 54, 86};
    private static final int[] METALLOIDS = {5, 14, 32, 33, 51, 52};

    /**
     * Scheme 0 until colorize chooses another; a value outside 0 to 3 makes COLORS[scheme] throw.
     */
    private int scheme;

    /**
     * Shows the legend of a scheme in labels, and makes it the scheme of the icons.
     * @param labels the legend labels
     * @param scheme the scheme, 0 to 3
     */
    public void colorize(List<JLabel> labels, int scheme) {
        this.scheme = scheme;
        for (int i = 0; i < labels.size(); i++) {
            JLabel l = labels.get(i);
            // Labels past the sixth get no color, and so are hidden.
            Color c = i < COLORS[scheme].length ? COLORS[scheme][i] : null;
            l.setText(i < LEGENDS[scheme].length ? LEGENDS[scheme][i] : "");
            // An empty slot takes its parent's background, or light gray while the label has no
            // parent.
            l.setBackground(c != null ? c : l.getParent() != null ? l.getParent().getBackground() : Color.lightGray);
            // Only the dark gray slot of scheme 0 gets white text.
            l.setForeground(c != null && c.equals(Color.darkGray) ? Color.white : Color.black);
            l.setVisible(c != null);
        }
    }

    /**
     * Gets the color of an element in the current scheme.
     * @param atno the atomic number
     * @return the color
     */
    public Color getColor(int atno) {
        return COLORS[scheme][category(atno)];
    }

    private static boolean in(int[] list, int atno) {
        for (int a : list) {
            if (a == atno) {
                return true;
            }
        }
        return false;
    }

    private int category(int atno) {
        switch (scheme) {
        case 0:
            return atno == 6 ? 0 : atno == 7 ? 1 : atno == 8 ? 2 : atno == 1 ? 3
                    : PeriodicSystem.isHalogen(atno) ? 4 : 5;
        case 1:
            int col = PeriodicSystem.getColumn(atno);
            boolean f = PeriodicSystem.isLanthanideMetal(atno) || PeriodicSystem.isActinideMetal(atno);
            // The f block is tested before the column; atomic number 2 counts as s block whatever
            // its column.
            return f ? 3 : col <= 2 || atno == 2 ? 0 : col >= 13 ? 1 : 2;
        case 2:
            return in(GASES, atno) ? 0 : in(LIQUIDS, atno) ? 1 : 2;
        default:
            // Noble gases are tested first, and the metalloid list before isMetal, so neither
            // falls into the metal category.
            return PeriodicSystem.isNobleGas(atno) ? 3 : in(METALLOIDS, atno) ? 1
                    : PeriodicSystem.isMetal(atno) ? 0 : 2;
        }
    }
}
