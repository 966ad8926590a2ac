package beldetia.marvin.paint.internal;

import java.awt.Color;

/**
 * The shades of a color used to draw 3D sticks: 0 is the darkest, 1 the
 * lightest (the color itself brightened toward white).
 */
public class Shades {
    private static final int COUNT = 32;
    private final Color[] shades = new Color[COUNT];

    /**
     * Makes the shades of a color.
     * @param c the color
     */
    public Shades(Color c) {
        for (int i = 0; i < COUNT; ++i) {
            double f = (double) i / (COUNT - 1);
            // dark half: from 30% of the color to the color; light half: toward white
            double k = f < 0.7 ? 0.3 + f : 1;
            // Whitening starts at f = 0.7 and reaches 0.6 at f = 1, e.g. red 200 at the lightest
            // shade gives 200 + 55 * 0.6 = 233.
            double w = f < 0.7 ? 0 : (f - 0.7) / 0.3 * 0.6;
            shades[i] = new Color(mix(c.getRed(), k, w), mix(c.getGreen(), k, w), mix(c.getBlue(), k, w));
        }
    }

    private static int mix(int v, double k, double w) {
        double x = v * Math.min(1, k);
        return (int) Math.round(Math.min(255, x + (255 - x) * w));
    }

    /**
     * Returns a shade.
     * @param f 0 (darkest) to 1 (lightest)
     * @return the color
     */
    public Color getColor(double f) {
        // Out-of-range f is clamped, so any value picks one of the 32 precomputed shades.
        int i = (int) Math.round(Math.max(0, Math.min(1, f)) * (COUNT - 1));
        return shades[i];
    }
}
