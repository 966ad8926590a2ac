package beldetia.marvin.io.formats.vectgraphics;

import beldetia.marvin.util.CallbackIface;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

/**
 * Writes a PDF document page by page from what is drawn on a graphics (for printing into PDF):
 * each page is drawn at three times the resolution of its size in points and put on a page of
 * that size. Commands (through {@link #callback(String, Object)}): "createPdfDocument" with the
 * output stream, the page size (points) and whether there are pages, giving the graphics to draw
 * on; "openPage" with the graphics, the size and the page label; "closePage" and "endExport"
 * with the graphics. A failure of the last three is returned as an IOException.
 */
public class PdfExport implements CallbackIface {

    private static final int RESOLUTION = 3;

    private OutputStream out;
    private PDDocument pdf;
    private BufferedImage page;
    private Graphics2D graphics;
    private Dimension size;

    public Object callback(String name, Object arg) {
        try {
            if (name.equals("createPdfDocument")) {
                Object[] a = (Object[]) arg;
                out = (OutputStream) a[0];
                size = (Dimension) a[1];
                pdf = new PDDocument();
                page = new BufferedImage(size.width * RESOLUTION, size.height * RESOLUTION, BufferedImage.TYPE_INT_RGB);
                graphics = page.createGraphics();
                graphics.scale(RESOLUTION, RESOLUTION);
                graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                return graphics;
            } else if (name.equals("openPage")) {
                Graphics2D g = (Graphics2D) ((Object[]) arg)[0];
                g.setColor(Color.white);
                g.fillRect(0, 0, size.width, size.height);
                g.setColor(Color.black);
            } else if (name.equals("closePage")) {
                PDPage p = new PDPage(new PDRectangle(size.width, size.height));
                pdf.addPage(p);
                PDImageXObject img = LosslessFactory.createFromImage(pdf, page);
                PDPageContentStream cs = new PDPageContentStream(pdf, p);
                try {
                    cs.drawImage(img, 0, 0, size.width, size.height);
                } finally {
                    cs.close();
                }
            } else if (name.equals("endExport")) {
                graphics.dispose();
                try {
                    pdf.save(out);
                } finally {
                    pdf.close();
                    out.close();
                }
            }
        } catch (IOException e) {
            return e;
        }
        return null;
    }
}
