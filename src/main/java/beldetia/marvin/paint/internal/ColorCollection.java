package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The colors a painter draws with: foreground, background, selection, and the
 * colors of residue types (for the residue color scheme of biomolecules).
 */
public class ColorCollection {
    /** Colors of residue types 0 (none), 1 (amino acid), 2 (nucleotide), 3 (other). */
    private static final Color[] RESIDUE_COLORS = {
        Color.gray, new Color(0x3050f8), new Color(0xff8000), new Color(0x20a020)
    };

    private final Color background;
    private final Color foreground;
    private final Color selection;

    /**
     * Creates the colors for a background; the foreground contrasts with it.
     * @param background the background
     */
    public ColorCollection(Color background) {
        this.background = background;
        this.foreground = MolPainterCommon.getForeground(background);
        // The selection blue is darker on light backgrounds and lighter on dark ones, so it stays
        // visible.
        this.selection = isLight(background) ? new Color(0x3366cc) : new Color(0x66ccff);
    }

    /**
     * Tells whether a color is light (black draws well on it).
     * @param c the color
     * @return whether its luminance is over one half
     */
    public static boolean isLight(Color c) {
        // Weighted luminance on a 0..255 scale, where 127.5 is half the range. White gives 255 and
        // is light. Pure red gives 76.2 and is dark. Pure green gives 149.7 and is light.
        return 0.299 * c.getRed() + 0.587 * c.getGreen() + 0.114 * c.getBlue() > 127.5;
    }

    /** @return the background color */
    public Color getBackground() {
        return background;
    }

    /** @return the color of lines and labels */
    public Color getForeground() {
        return foreground;
    }

    /** @return the color of selected atoms and bonds */
    public Color getSelectionColor() {
        return selection;
    }

    /**
     * Returns the color of a residue type.
     * @param type the residue type of an atom
     * @return the color
     */
    public Color getResidueTypeColor(int type) {
        // A type outside 0..3, including a negative one, falls back to the foreground instead of
        // throwing.
        return type >= 0 && type < RESIDUE_COLORS.length ? RESIDUE_COLORS[type] : foreground;
    }
}
