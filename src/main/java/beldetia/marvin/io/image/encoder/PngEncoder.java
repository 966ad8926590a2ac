/*
 * Produces PNG bytes through the shared ImageEncoder pipeline, with a selectable bit depth and an
 * optional transparent colour. createImage converts the source according to the bit depth: 1 to 8
 * give an indexed image with a fixed palette, 24 gives opaque RGB, and 32 keeps the source as is.
 * createIIOMetaData first takes the standard metadata, carrying the molSource text marked for zip
 * compression. It then edits the native PNG tree: the IHDR depth and colour type, plus a tRNS
 * chunk when a transparent colour applies. Because the converted image is cached, setBitDepth must
 * be called before encoding starts.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Encoder class for PNG files
 */
public class PngEncoder extends ImageEncoder {

    /** In colorType, value is 0 (Grayscale). */
    public static final int PNG_COLOR_GRAY = 0;

    /** In colorType, value is 2 (RGB). */
    public static final int PNG_COLOR_RGB = 2;

    /** In colorType, value is 3 (Palette). */
    public static final int PNG_COLOR_PALETTE = 3;

    /** In colorType, value is 4 (GrayAlpha). */
    public static final int PNG_COLOR_GRAY_ALPHA = 4;

    /** In colorType, value is 6 (RGBAlpha). */
    public static final int PNG_COLOR_RGB_ALPHA = 6;

    /**
     * Name of the native PNG metadata tree, used both when reading and when writing it back.
     */
    private static final String PNG_META_FORMAT_STR = "javax_imageio_png_1.0";

    /**
     * Indexed by PNG colour type value, with null at 1 and 5, which name no type; for example
     * PNG_COLOR_PALETTE (3) maps to "Palette".
     */
    public static final String[] IHDR_colorTypeNames = new String[]{
            "Grayscale",
            null,
            "RGB",
            "Palette",
            "GrayAlpha",
            null,
            "RGBAlpha"
    };

    /**
     * Drives the image conversion, the palette size, the IHDR bitDepth and the colour type; the
     * default of 32 keeps the source image unconverted.
     */
    private int bitDepth = 32;
    /**
     * Packed 0xRRGGBB; any top byte is masked off when used, and the value only counts while
     * transparentColorPresent is true.
     */
    private int transColor;
    private boolean transparentColorPresent = false;

    /**
     * Creates a new PngEncoder object. Default bit depth: 32
     */
    public PngEncoder() {
        super();

        writerFormatStr = "png";
    }

    @Override
    protected IIOMetadata createIIOMetaData() throws IOException {
        // Passing true marks the molSource text entry in the standard tree as zip-compressed; the
        // native tree is read after that change.
        IIOMetadata metaData = super.createIIOMetaData(true);
        IIOMetadataNode node =
                (IIOMetadataNode) metaData.getAsTree(PNG_META_FORMAT_STR);

        // add the IHDR node if it is missing
        NodeList ihdrList = node.getElementsByTagName("IHDR");
        Node ihdr = null;
        // Reuses the writer's IHDR node when present, otherwise appends a new one.
        if ((ihdrList == null) || (ihdrList.getLength() == 0)) {
            ihdr = new IIOMetadataNode("IHDR");
            node.appendChild(ihdr);
        } else
            ihdr = ihdrList.item(0);

        // set bit depths and color type
        int bitDepth = getBitDepth();

        // 24, 32-bit color depth is not valid for PNG images - use 8, 16 bit depth respectively
        if (bitDepth == 24)
            bitDepth = 8;
        // IHDR bitDepth is per sample, so 24 becomes 8 and 32 becomes 16; depths 1, 2, 4 and 8
        // pass through unchanged.
        if (bitDepth == 32)
            bitDepth = 16;

        ((IIOMetadataNode) ihdr).setAttribute("bitDepth", Integer.toString(bitDepth));
        ((IIOMetadataNode) ihdr).setAttribute("filterMethod", "adaptive");
        ((IIOMetadataNode) ihdr).setAttribute("compressionMethod", "deflate");
        ((IIOMetadataNode) ihdr).setAttribute("width", Integer.toString(getImage().getWidth()));
        ((IIOMetadataNode) ihdr).setAttribute("height", Integer.toString(getImage().getHeight()));

        // Resulting colour type by depth: 1, 2, 4 and 8 give Palette, 24 gives RGB, and 32 gives
        // RGBAlpha.
        int colorType = 0;

        if ((getBitDepth() == 1) && (getBitDepth() == 8))
            colorType = PNG_COLOR_GRAY;
        else {
            if (getBitDepth() <= 8)
                colorType = PNG_COLOR_PALETTE;
            else {
                if (getBitDepth() == 24)
                    colorType = PNG_COLOR_RGB;
                else
                    colorType = PNG_COLOR_RGB_ALPHA;
            }
        }

        ((IIOMetadataNode) ihdr).setAttribute("colorType", IHDR_colorTypeNames[colorType]);

        // tRNS is added only when a transparent colour is set and the image has no alpha channel,
        // so at depth 32 the transparent colour does not reach the output.
        if ((colorType != PNG_COLOR_RGB_ALPHA) && transparentColorPresent) {
            IIOMetadataNode tRNS = new IIOMetadataNode("tRNS");

            if (colorType == PNG_COLOR_RGB) {
                Node tRNS_RGB = new IIOMetadataNode("tRNS_RGB");
                int red = 0;
                int green = 0;
                int blue = 0;
                // The masks isolate each byte before the shift; 0x336699 gives red 51, green 102
                // and blue 153.
                red = red | ((transColor & 0xff0000) >> 16);
                green = green | ((transColor & 0xff00) >> 8);
                blue = blue | (transColor & 0xff);
                ((IIOMetadataNode) tRNS_RGB).setAttribute("red", Integer.toString(red));
                ((IIOMetadataNode) tRNS_RGB).setAttribute("green", Integer.toString(green));
                ((IIOMetadataNode) tRNS_RGB).setAttribute("blue", Integer.toString(blue));

                tRNS.appendChild(tRNS_RGB);
            } else if (colorType == PNG_COLOR_PALETTE) {
                IIOMetadataNode tRNS_PaletteEntry = new IIOMetadataNode("tRNS_PaletteEntry");
                // Searches the same palette that createImage built; -1 means the colour is not in
                // it.
                int transparentColorIndex = getIndexOfTransParentColor();
                // Only indices 0 to 15 get index and alpha attributes; a match at 16 or higher, or
                // no match, leaves the entry without attributes.
                if ((transparentColorIndex >= 0) && (transparentColorIndex <= 15)) {
                    tRNS_PaletteEntry.setAttribute("index", Integer.toString(transparentColorIndex));
                    tRNS_PaletteEntry.setAttribute("alpha", Integer.toString(0));
                }
                tRNS.appendChild(tRNS_PaletteEntry);
            }

            node.appendChild(tRNS);
        }

        ((IIOMetadataNode) ihdr).setAttribute("interlaceMethod", "none");
        node.appendChild(ihdr);

        metaData.setFromTree(PNG_META_FORMAT_STR, node);

        return metaData;
    }

    /**
     * Uses the bit depth at the time of the first getImage call, because the base class caches the
     * result.
     */
    @Override
    protected BufferedImage createImage(BufferedImage image) {
        // 16-bit depth: RGBAlpha color form - getImage: no conversion
        if (getBitDepth() > 24)
            return image;

        BufferedImage newImage = null;

        if (getBitDepth() <= 8) {
            byte[][] rgb = getColorArrays();
            // The palette size is 1 << depth; for example depth 2 gives 4 entries taken from
            // getColorArrays.
            IndexColorModel colorModel = new IndexColorModel(getBitDepth(), 1 << getBitDepth(), rgb[0], rgb[1], rgb[2]);

            // create image for binary (1, 2, 4 bit depth) or indexed color form (8 bit depth)
            if (getBitDepth() <= 4) {
                // TYPE_BYTE_BINARY packs 1, 2 or 4 bits per pixel; depth 8 uses TYPE_BYTE_INDEXED
                // with one byte per pixel.
                newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY, colorModel);
            } else
                newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_INDEXED, colorModel);
        } else
            // create image for 24-bit depth
            newImage = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);

        // Drawing converts the source into the target type; for indexed targets each colour is
        // mapped onto a palette entry.
        Graphics g = newImage.getGraphics();
        g.drawImage(image, 0, 0, null);

        return newImage;
    }

    /**
     * returns bit depth of image export.
     * @return  bit depth of image export
     */
    public int getBitDepth() {
        return bitDepth;
    }

    /**
     * sets bit depth of image export. Valid values of bitDepth:
     * <ul>
     *  <li>1:  monochrome black and white</li>
     *  <li>2:  grayscale</li>
     *  <li>4:  indexed color form</li>
     *  <li>8:  indexed color form</li>
     *  <li>24: RGB color form (deep color)</li>
     *  <li>32: RGB color form (deep color)</li>
     * </ul>
     * Default: 32
     *
     * @param bitDepth bit depth of image export
     */
    public void setBitDepth(int bitDepth) {
        // Only the six listed depths are accepted; anything else throws and leaves the current
        // depth unchanged.
        if ((bitDepth != 1) && (bitDepth != 2) && (bitDepth != 4) && (bitDepth != 8) &&
                (bitDepth != 24) && (bitDepth != 32)) {
            throw new IllegalArgumentException(
                    "Bad color depth value given for PNG export. Valid values are: 1, 2, 4, 8, 24, 32");
        }
        this.bitDepth = bitDepth;
    }

    /**
     * Returns current transparency color.
     *
     * @return current transparency color
     */
    public int getTransparentColor() {
        // Throws IllegalStateException when no colour has been set, or after
        // removeTransparentColor.
        if (transparentColorPresent) {
            return transColor;
        }
        throw new IllegalStateException(
                "Transparent color has not been set yet, or was deleted since it has been set.");
    }

    /**
     * Sets transparency color
     *
     * @param transColor transparency color
     */
    public void setTransparentColor(int transColor) {
        // The check uses the depth at call time: at depth 1 it only prints a message and keeps the
        // previous state.
        if (getBitDepth() == 1)
            System.err.println("With color depth 1 the transparency is not supported.");
        else {
            this.transColor = transColor;
            transparentColorPresent = true;
        }
    }

    /**
     * Removes transparency color. Operation is valid if color depth is not 1.
     */
    public void removeTransparentColor() {
        transparentColorPresent = false;
    }

    /**
     * Compares the palette entries in ascending order as signed bytes and returns the first match.
     * At depth 4, 0x808080 gives index 3; at depth 8, 0xFFFFFF gives index 1, found before the
     * cube entry at 16.
     */
    private int getIndexOfTransParentColor() {
        byte[][] colorArrays = getColorArrays();
        for (int i = 0; i < (1 << getBitDepth()); i++)
            if ((colorArrays[0][i] == (byte) ((transColor & 0xff0000) >> 16)) &&
                    (colorArrays[1][i] == (byte) ((transColor & 0xff00) >> 8)) &&
                    (colorArrays[2][i] == (byte) (transColor & 0xff))) {
                return i;
            }

        return -1;
    }

    /**
     * Returns R, G, B component arrays of built color model.
     *
     * @return array containing R, G, B component arrays
     *         null, if bit depth is larger than 8
     */
    private byte[][] getColorArrays() {
        // Only the indexed depths have a palette; at 24 or 32 there is none.
        if (getBitDepth() > 8)
            return null;

        byte[] red, green, blue;

        // The three arrays hold 2, 4, 16 or 256 entries for depths 1, 2, 4 and 8.
        red = new byte[1 << getBitDepth()];
        green = new byte[1 << getBitDepth()];
        blue = new byte[1 << getBitDepth()];

        // The cases have no break, so each depth fills its own upper block and then falls into the
        // smaller cases. As a result, depth 8 ends with the same entries 0 to 15 as depth 4, and
        // depth 4 shares entries 0 to 3 with depth 2.
        switch (getBitDepth()) {
            case 8:

                // 8 red, 6 green and 5 blue levels give 8*6*5 = 240 colour-cube entries.
                byte[] b0 = new byte[]{0, 34, 68, 102, (byte) 136, (byte) 170, (byte) 204, (byte) 255};
                byte[] b1 = new byte[]{0, 51, 102, (byte) 153, (byte) 204, (byte) 255};
                byte[] b2 = new byte[]{0, 68, 119, (byte) 170, (byte) 255};

                // Filling downward from 255 fills indices 255 to 16. Index 255 gets (0,0,0) and
                // index 16 gets (255,255,255), which leaves 0 to 15 for the fall-through cases.
                int i = 255;
                for (int iB0 = 0; iB0 < b0.length; iB0++) {
                    for (int iB1 = 0; iB1 < b1.length; iB1++) {
                        for (int iB2 = 0; iB2 < b2.length; iB2++) {
                            red[i] = b0[iB0];
                            green[i] = b1[iB1];
                            blue[i] = b2[iB2];
                            i--;
                        }
                    }
                }

            // Sets entries 4 to 15, which are used by depths 4 and 8.
            case 4:
                red[15] = (byte) 0x80;
                green[15] = (byte) 0x0;
                blue[15] = (byte) 0x0;

                red[14] = (byte) 0x00;
                green[14] = (byte) 0x80;
                blue[14] = (byte) 0x0;

                red[13] = (byte) 0x80;
                green[13] = (byte) 0x80;
                blue[13] = (byte) 0x0;

                red[12] = (byte) 0x00;
                green[12] = (byte) 0x00;
                blue[12] = (byte) 0x80;

                red[11] = (byte) 0x80;
                green[11] = (byte) 0x00;
                blue[11] = (byte) 0x80;

                red[10] = (byte) 0x00;
                green[10] = (byte) 0x80;
                blue[10] = (byte) 0x80;

                red[9] = (byte) 0x00;
                green[9] = (byte) 0x00;
                blue[9] = (byte) 0xff;

                red[8] = (byte) 0xff;
                green[8] = (byte) 0x00;
                blue[8] = (byte) 0x00;

                red[7] = (byte) 0x00;
                green[7] = (byte) 0xff;
                blue[7] = (byte) 0xff;

                red[6] = (byte) 0xff;
                green[6] = (byte) 0x00;
                blue[6] = (byte) 0xff;

                red[5] = (byte) 0x00;
                green[5] = (byte) 0xff;
                blue[5] = (byte) 0x00;

                red[4] = (byte) 0xff;
                green[4] = (byte) 0xff;
                blue[4] = (byte) 0x00;

            // Entries 2 and 3 are two greys (0xc0 and 0x80), used by depths 2, 4 and 8.
            case 2:
                red[3] = (byte) 0x80;
                green[3] = (byte) 0x80;
                blue[3] = (byte) 0x80;

                red[2] = (byte) 0xc0;
                green[2] = (byte) 0xc0;
                blue[2] = (byte) 0xc0;

            // Entry 0 is black and entry 1 is white for every indexed depth; the break ends the
            // fall-through chain.
            case 1:
                red[1] = (byte) 0xff;
                green[1] = (byte) 0xff;
                blue[1] = (byte) 0xff;

                red[0] = (byte) 0x00;
                green[0] = (byte) 0x00;
                blue[0] = (byte) 0x00;
                break;
        }

        // Rows 0, 1 and 2 are red, green and blue, the order that IndexColorModel takes in
        // createImage.
        return new byte[][]{red, green, blue};
    }


}
