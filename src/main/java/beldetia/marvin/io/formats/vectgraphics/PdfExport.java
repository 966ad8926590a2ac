package beldetia.marvin.io.formats.vectgraphics;

import java.awt.Dimension;
import java.awt.Insets;
import java.io.IOException;
import java.io.OutputStream;

import org.freehep.graphics2d.VectorGraphics;
import org.freehep.graphicsbase.util.UserProperties;
import org.freehep.graphicsio.pdf.PDFGraphics2D;

/**
 * Image exporter class for the PDF format, drawn as vectors with the FreeHEP PDF graphics. It also
 * writes a document page by page for printing into PDF; commands (through
 * {@link #callback(String, Object)}): "createPdfDocument" with the output stream, the page size
 * (points) and whether there are pages, giving the graphics to draw on; "openPage" with the
 * graphics, the size and the page label; "closePage" and "endExport" with the graphics. A failure
 * of the last three is returned as an IOException.
 */
public class PdfExport extends VectGraphicsExport {

    /**
     * @throws ClassNotFoundException if the FreeHEP PDF library is missing
     */
    public PdfExport() throws ClassNotFoundException {
        super("pdf", "org.freehep.graphicsio.pdf.PDFGraphics2D");
    }

    /**
     * Creates the PDF graphics writing pages of the given size without margins.
     */
    protected VectorGraphics newVectorGraphics(OutputStream os, Dimension sz) {
        PDFGraphics2D g = new PDFGraphics2D(os, sz);
        UserProperties p = new UserProperties();
        // The custom page size is exactly sz and the margins are zero, so the page has the same
        // size as the picture.
        p.setProperty(PDFGraphics2D.PAGE_SIZE, PDFGraphics2D.CUSTOM_PAGE_SIZE);
        p.setProperty(PDFGraphics2D.CUSTOM_PAGE_SIZE, sz);
        p.setProperty(PDFGraphics2D.PAGE_MARGINS, new Insets(0, 0, 0, 0));
        g.setProperties(p);
        return g;
    }

    public Object callback(String name, Object arg) {
        try {
            // arg is {OutputStream, Dimension page size, Boolean multi-page}. The graphics
            // returned here must be passed to the later commands, which cast it back to
            // PDFGraphics2D.
            if (name.equals("createPdfDocument")) {
                Object[] a = (Object[]) arg;
                PDFGraphics2D g = (PDFGraphics2D) newVectorGraphics((OutputStream) a[0], (Dimension) a[1]);
                g.setMultiPage(((Boolean) a[2]).booleanValue());
                g.startExport();
                return g;
            } else if (name.equals("openPage")) {
                // a is {the PDFGraphics2D from createPdfDocument, Dimension page size, String page
                // label}.
                Object[] a = (Object[]) arg;
                ((PDFGraphics2D) a[0]).openPage((Dimension) a[1], (String) a[2]);
                return null;
            } else if (name.equals("closePage")) {
                ((PDFGraphics2D) arg).closePage();
                return null;
            } else if (name.equals("endExport")) {
                ((PDFGraphics2D) arg).endExport();
                return null;
            }
        } catch (IOException e) {
            return e;
        }
        // Command names not handled here go to the base class.
        return super.callback(name, arg);
    }
}
