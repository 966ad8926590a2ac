package beldetia.marvin.util;

/**
 * The color palettes that the 3D viewer offers to color atoms and surfaces
 * by a calculated property, from the lowest value to the highest.
 */
public final class ColorPaletteUtil {
    private static final String[] BUILT_IN = {"Red to Blue", "Blue to Red", "Rainbow", "Grayscale"};

    private ColorPaletteUtil() {
    }

    /**
     * @return the names of the built-in palettes
     */
    public static Object[] getBuiltInPalettes() {
        // A clone, so callers cannot change the shared names.
        return BUILT_IN.clone();
    }
}
