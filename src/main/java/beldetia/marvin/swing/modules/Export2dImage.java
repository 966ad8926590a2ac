package beldetia.marvin.swing.modules;

import beldetia.marvin.io.MolExportException;
import beldetia.marvin.io.image.exporter.ImageExport;
import beldetia.marvin.util.MarvinModule;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Writes the images the image save tool made to the file chosen: a raster
 * format (png, jpeg, bmp) through ImageIO, a vector format (the graphics that
 * the options dialog made, drawn on) by its export module. Several images go to
 * numbered files (name-1.png, name-2.png, ...).
 * <p>
 * Takes a table with "images" (the images), "file" (the path), "format" and
 * "exportModule" (the export module of the options dialog).
 */
public class Export2dImage extends MarvinModule {
    /**
     * Writes the images.
     * @param o the table of the parameters
     * @return null, or the IOException if writing failed
     */
    public Object modfunc(Object o) {
        Hashtable<?, ?> params = (Hashtable<?, ?>) o;
        Object[] images = (Object[]) params.get("images");
        String path = (String) params.get("file");
        String format = (String) params.get("format");
        // A missing parameter writes nothing and returns null, the same result as success.
        if (images == null || path == null || format == null) {
            return null;
        }
        // "jpeg" becomes "jpg" both for ImageIO and for the alpha check; other formats pass
        // unchanged.
        String type = format.equals("jpeg") ? "jpg" : format;
        try {
            for (int i = 0; i < images.length; ++i) {
                // One image uses the path as given; several are numbered from 1.
                File f = new File(images.length == 1 ? path : numbered(path, i + 1));
                // Anything that is not an Image goes to the export module.
                if (!(images[i] instanceof Image)) {
                    writeVector((ImageExport) params.get("exportModule"), images[i], f);
                } else if (!ImageIO.write(toBuffered((Image) images[i], type), type, f)) {
                    throw new IOException("Cannot write images in " + format + " format");
                }
            }
        } catch (IOException e) {
            // The error is returned, not thrown, and files written before it stay.
            return e;
        }
        return null;
    }

    private static void writeVector(ImageExport module, Object image, File f) throws IOException {
        byte[] bytes;
        try {
            bytes = module.doExportImage(image, null);
        } catch (MolExportException e) {
            // The export error keeps its message and cause inside the IOException.
            throw new IOException(e.getMessage(), e);
        }
        if (bytes == null) {
            throw new IOException("Cannot write the image " + f);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
    }

    private static String numbered(String path, int n) {
        int dot = path.lastIndexOf('.');
        // E.g. "/tmp/a.png" and 2 give "/tmp/a-2.png"; a dot only in a folder name, "/tmp/x.d/a",
        // gives "/tmp/x.d/a-2".
        return dot > path.lastIndexOf(File.separatorChar)
                ? path.substring(0, dot) + "-" + n + path.substring(dot) : path + "-" + n;
    }

    private static BufferedImage toBuffered(Image img, String type) {
        // Only png keeps transparency.
        boolean alpha = type.equals("png");
        // A buffered image is written as it is for png, or for other formats when it has no alpha.
        if (img instanceof BufferedImage && (alpha || !((BufferedImage) img).getColorModel().hasAlpha())) {
            return (BufferedImage) img;
        }
        // In the RGB copy, transparent areas come out black, since the new image starts all zero.
        BufferedImage b = new BufferedImage(img.getWidth(null), img.getHeight(null),
                alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = b.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return b;
    }
}
