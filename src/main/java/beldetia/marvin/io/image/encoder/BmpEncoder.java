/*
 * Sets up the shared ImageEncoder pipeline to produce BMP bytes. The source is redrawn onto an
 * opaque RGB image, and no image metadata is supplied, so the molSource text is never embedded.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.metadata.IIOMetadata;

/**
 * Encoder class for BMP files
 */
public class BmpEncoder extends ImageEncoder {

    /**
     * Creates a new BmpEncoder object.
     */
    public BmpEncoder() {
        super();

        writerFormatStr = "bmp";
    }

    /** {@inheritDoc} */
    @Override
    public BufferedImage createImage(BufferedImage bufImage) {
        // The copy is drawn onto a TYPE_INT_RGB canvas, which drops any alpha channel; a 100x50
        // ARGB source becomes a 100x50 image with three 8-bit bands.
        BufferedImage newImage = new BufferedImage(
                bufImage.getWidth(), bufImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = newImage.createGraphics();
        g.drawImage(bufImage, 0, 0, null);
        return newImage;
    }

    /**
     * Returning null from this overload also makes the no-argument createIIOMetaData return null,
     * so the writer falls back to its own defaults.
     */
    @Override
    protected IIOMetadata createIIOMetaData(boolean compressed) throws IOException {
        return null;
    }
}
