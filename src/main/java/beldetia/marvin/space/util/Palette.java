package beldetia.marvin.space.util;

/**
 * A color scale: values from the minimum to the maximum are mapped linearly onto a list of
 * colors, blending neighbouring colors. Colors are bytes from 0 to 127, as in
 * {@link beldetia.marvin.space.Colors}.
 */
public class Palette {
    private float min;
    private float max;
    private byte[][] colors = new byte[0][];

    /**
     * Creates an empty palette.
     * @param min the value of the first color
     * @param max the value of the last color
     */
    public Palette(float min, float max) {
        this.min = min;
        this.max = max;
    }

    /** Removes the colors. */
    public void clear() {
        colors = new byte[0][];
    }

    /**
     * Appends colors.
     * @param c the colors, from the minimum towards the maximum
     */
    public void putColors(byte[][] c) {
        byte[][] n = new byte[colors.length + c.length][];
        // New colors are appended after the old ones. The rows themselves are not copied, so later
        // changes to them show in the palette.
        System.arraycopy(colors, 0, n, 0, colors.length);
        System.arraycopy(c, 0, n, colors.length, c.length);
        colors = n;
    }

    /** @param min the value of the first color */
    public void setMin(float min) {
        this.min = min;
    }

    /** @param max the value of the last color */
    public void setMax(float max) {
        this.max = max;
    }

    /** @return the value of the first color */
    public float getMin() {
        return min;
    }

    /** @return the value of the last color */
    public float getMax() {
        return max;
    }

    /**
     * Returns the color of a value; values outside the range get the color of its end.
     * @param value the value
     * @return the color, gray if the palette is empty
     */
    public byte[] getByteColor(float value) {
        if (colors.length == 0) {
            return new byte[] {64, 64, 64};
        }
        // A single color, or a range with max <= min, gives the first color; this also avoids
        // dividing by zero.
        if (colors.length == 1 || max <= min) {
            return colors[0];
        }
        // E.g. min 0, max 10 and 3 colors: value 7.5 gives t = 1.5, halfway between colors 1 and
        // 2.
        float t = (value - min) / (max - min) * (colors.length - 1);
        t = Math.max(0, Math.min(colors.length - 1, t));
        // At the maximum, t = length - 1. Capping i keeps i + 1 in range, and f = 1 then gives the
        // last color.
        int i = Math.min((int) t, colors.length - 2);
        float f = t - i;
        byte[] c = new byte[3];
        for (int k = 0; k < 3; ++k) {
            c[k] = (byte) Math.round(colors[i][k] * (1 - f) + colors[i + 1][k] * f);
        }
        return c;
    }
}
