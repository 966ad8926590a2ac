/*
 * Turns a BufferedImage into encoded bytes through javax.imageio, using the writer that ImageIO
 * registers for the format named in writerFormatStr. encode() fetches a lazily created and cached
 * writer and the cached, subclass-converted image from getImage(). It also builds fresh metadata,
 * which may carry molSource as a text entry, and default write parameters, then writes everything
 * into an in-memory stream. Subclasses set writerFormatStr in their constructors and override
 * createImage, createImageWriterParam, createIIOMetaData or getThumbnails. The image, molSource
 * and compression type must be set before the first encode, because the converted image is cached
 * from then on.
 */
package beldetia.marvin.io.image.encoder;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class ImageEncoder {
    public static final String JPEG_FORMAT_NAME = "jpg";
    public static final String PNG_FORMAT_NAME = "png";
    public static final String BMP_FORMAT_NAME = "bmp";
    public static final String PPM_FORMAT_NAME = "ppm";

    /**
     * Format name used for the ImageIO writer lookup; subclasses assign it in their constructors,
     * before any writer is requested.
     */
    protected String writerFormatStr = "";

    private BufferedImage image = null;
    private String molSource = "";
    private String compressionType = null;

    /**
     * Set once by createImageWriter and reused afterwards by encode, getCompressionTypes and every
     * parameter or metadata query.
     */
    private ImageWriter writer = null;

    /**
     * Constructor for the ImageEncoder object
     */
    public ImageEncoder() {
    }

    /**
     * The IIOImage's own metadata is passed as the stream-metadata argument too. Each getIIOImage
     * call rebuilds the metadata, but the image comes from the cache.
     */
    public final byte[] encode() throws IOException {
        ImageWriter writer = getImageWriter();
        ByteArrayOutputStream outputStr = new ByteArrayOutputStream();
        writer.setOutput(ImageIO.createImageOutputStream(outputStr));
        writer.write(getIIOImage().getMetadata(), getIIOImage(), createImageWriterParam());
        return outputStr.toByteArray();
    }

    /**
     * Filled on the first getImage call and never cleared. A later setImage, or a subclass setting
     * that changes createImage, has no effect once encode or getImage has run.
     */
    private BufferedImage cachedImage = null;

    /**
     * Override in derived classes, to convert the source image before encoding.
     */
    protected BufferedImage createImage(BufferedImage image) {
        return image;
    }

    /**
     * Returns the image to encode, created once by {@link #createImage(BufferedImage)} and cached.
     */
    public BufferedImage getImage() {
        if (cachedImage == null) {
            // If setImage was never called, createImage receives null.
            cachedImage = createImage(image);
        }

        return cachedImage;
    }

    public void setImage(BufferedImage image) {
        this.image = image;
    }

    public void setMolSource(String molString) {
        molSource = molString;
    }

    public String getMolSource() {
        return molSource;
    }

    /**
     * Lists the compression type names reported by the writer's default parameters; returns null
     * only when no writer could be obtained.
     */
    public List<String> getCompressionTypes() {
        try {
            return Arrays.asList(getImageWriter().getDefaultWriteParam().getCompressionTypes());
        } catch (IOException ioe) {
            return null;
        }
    }

    public void setCompressionType(String compressionType) {
        List<String> compressionTypes = getCompressionTypes();
        // Accepts only a name the writer itself reports; a null list or an unknown name throws
        // IllegalArgumentException.
        if ((compressionTypes != null) && compressionTypes.contains(compressionType)) {
            this.compressionType = compressionType;
        } else {
            throw new IllegalArgumentException("The compressionType " + compressionType + " is invalid for " + JPEG_FORMAT_NAME + ".");
        }
    }

    public String getCompressionType() {
        return compressionType;
    }

    /**
     * Takes the first writer that ImageIO offers for the format and stores it in the writer field,
     * so later getImageWriter calls return this same instance.
     */
    protected ImageWriter createImageWriter(String formatName) throws IOException {
        Iterator<ImageWriter> iterator = ImageIO.getImageWritersByFormatName(formatName);
        if (iterator.hasNext()) {
            writer = iterator.next();
            return writer;
        } else
            throw new IOException("The writer for " + formatName + " coud not be created.");
    }

    protected ImageWriter getImageWriter() throws IOException {
        if (writer != null)
            return writer;
        return createImageWriter(writerFormatStr);
    }

    /**
     * Subclasses adjust these defaults, for example compression mode and quality.
     */
    protected ImageWriteParam createImageWriterParam() throws IOException {
        return getImageWriter().getDefaultWriteParam();
    }

    /**
     * Override in derived classes, to fine tune IIOMetaData of the used ImageWriter
     */
    protected IIOMetadata createIIOMetaData() throws IOException {
        return createIIOMetaData(false);
    }

    /**
     * Starts from the writer's default metadata for the cached image's type. That metadata is
     * returned untouched when the writer offers none or molSource is empty.
     */
    protected IIOMetadata createIIOMetaData(boolean useZipCompression) throws IOException {
        IIOMetadata metaData = getImageWriter().getDefaultImageMetadata(
                ImageTypeSpecifier.createFromRenderedImage(getImage()),
                createImageWriterParam());

        if ((metaData == null) || molSource.equals(""))
            return metaData;

        // Edits the format-neutral standard tree, so the same code serves every writer that
        // supports it.
        IIOMetadataNode node =
                (IIOMetadataNode) metaData.getAsTree("javax_imageio_1.0");

        // Strips children other than Text before the molSource entry is added.
        for (int i = 0; i < node.getChildNodes().getLength(); i++) {
            if (!node.getChildNodes().item(i).getNodeName().equals("Text"))
                node.removeChild(node.getChildNodes().item(i));
        }
        Node textNode = null;
        NodeList textNodeList = node.getElementsByTagName("Text");
        // Reuses the first existing Text node, or creates and appends one.
        if ((textNodeList == null) || (textNodeList.getLength() == 0)) {
            textNode = new IIOMetadataNode("Text");
            node.appendChild(textNode);
        } else
            textNode = textNodeList.item(0);

        IIOMetadataNode textEntry = new IIOMetadataNode("TextEntry");
        textEntry.setAttribute("keyword", "molSource");
        // Encoding to ASCII replaces characters outside that range with '?' before the value is
        // stored.
        textEntry.setAttribute("value", new String(getMolSource().getBytes("ascii")));
        textEntry.setAttribute("encoding", "ascii");
        textEntry.setAttribute("language", "EN-US");
        // The flag only sets this attribute: true gives "zip", false gives "none".
        textEntry.setAttribute("compression", (useZipCompression ? "zip" : "none"));

        textNode.appendChild(textEntry);

        // Writes the edited tree back into the metadata object that is returned.
        metaData.setFromTree("javax_imageio_1.0", node);

        return metaData;
    }

    /**
     * Override in derived classes, to add thumbnails
     */
    protected List<? extends BufferedImage> getThumbnails() {
        // Null means the IIOImage carries no thumbnails.
        return null;
    }

    /**
     * Each call builds a new IIOImage from the cached image, the thumbnails and freshly built
     * metadata.
     */
    private IIOImage getIIOImage() throws IOException {
        return new IIOImage(getImage(), getThumbnails(), createIIOMetaData());
    }
}
