package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.util.Arrays;

/**
 * Creates the image that the image exporters draw into, filled with the background color.
 */
public class CreateImage implements CallbackIface {

    /**
     * Creates an ARGB image.
     * @param name not used
     * @param arg an array of the image size (Dimension) and the background ARGB color (Integer)
     * @return the BufferedImage
     */
    public Object callback(String name, Object arg) {
        // Any other argument shape fails with a ClassCastException or an index error.
        Object[] args = (Object[]) arg;
        Dimension d = (Dimension) args[0];
        int bg = ((Integer) args[1]).intValue();
        // BufferedImage rejects a zero or negative size, so each side is at least 1 pixel.
        BufferedImage img = new BufferedImage(Math.max(d.width, 1), Math.max(d.height, 1),
                                              BufferedImage.TYPE_INT_ARGB);
        // A new ARGB image is fully transparent, so the background is written explicitly, one
        // prefilled row copied to every line.
        int[] row = new int[img.getWidth()];
        Arrays.fill(row, bg);
        for (int y = 0; y < img.getHeight(); y++) {
            img.setRGB(0, y, row.length, 1, row, 0, row.length);
        }
        return img;
    }
}
