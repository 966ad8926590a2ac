package beldetia.marvin.io.image.encoder;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;

import javax.imageio.ImageWriteParam;
import javax.imageio.metadata.IIOMetadata;

/**
 *  Encoder class for JPEG files
 */
public final class JpegEncoder extends ImageEncoder {

    private int quality = 90;

    /**
     * Creates a new JpegEncoder object for molecule image export.
     */
    public JpegEncoder() {
        super();
        writerFormatStr = "jpg";
    }

    @Override
    protected ImageWriteParam createImageWriterParam() throws IOException {
        ImageWriteParam param = super.createImageWriterParam();

        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Maps the 0-100 quality onto the 0.0-1.0 range of ImageIO, so the default 90 becomes
            // 0.9. These settings apply only when the writer supports compression.
            param.setCompressionQuality(quality / 100f);
            if (getCompressionType() != null)
                param.setCompressionType(getCompressionType());
        }

        return param;
    }

    @Override
    protected IIOMetadata createIIOMetaData() throws IOException {
        return createIIOMetaData(false);
    }

    /**
     * sets image quality.
     * @param quality  image quality - an integer value in range 0 - 100 (0: maximally compressed; 100: least compressed).
     *     Default: 90
     */
    public void setQuality(int quality) {
        if (quality < 0 || quality > 100)
            throw new IllegalArgumentException(
                    "The quality value set to JPEGExport is not between 0 and 100.");
        this.quality = quality;
    }

    /**
     * Returns image quality.
     *
     * @return image quality
     */
    public int getQuality() {
        return this.quality;
    }

    @Override
    public BufferedImage createImage(BufferedImage bufImage) {
        // Opaque RGB copy, so the JPEG writer is given an image without alpha.
        BufferedImage newImage =
                new BufferedImage(bufImage.getWidth(), bufImage.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = newImage.createGraphics();
        g.drawImage(bufImage, 0, 0, null);
        return newImage;
    }
}
