/*
 * Renders the whole ViewCanvas as one page: print fills the imageable area with the background
 * colour, then lets the canvas paint into it. previousPage records the page already printed, so
 * hasMorePages is true only until index 0 is printed once, and print returns NO_SUCH_PAGE for any
 * index above 0 and for a repeated index 0.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.view.swing.ViewCanvas;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;

class SimpleCellPanel implements PrintProvider {
    private ViewCanvas canvas = null;
    private Color background = null;
    private int previousPage = -1;

    public SimpleCellPanel(ViewCanvas canvas, Color backColor) {
        super();
        this.canvas = canvas;
        this.background = backColor;
    }

    public boolean hasMorePages() {
        return (previousPage == -1);
    }

    public boolean isMultiPageSupported() {
        return false;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex)
        throws PrinterException {
        if (pageIndex > 0) {
            return NO_SUCH_PAGE;
        }

        // Callers that repeat page index 0, such as the printing bridge or the preview, therefore
        // draw their cached image instead.
        if (pageIndex == previousPage) {
            return NO_SUCH_PAGE;
        }
        previousPage = pageIndex;

        int cellsPerLine = -1;
        Dimension dim = new Dimension();
        dim.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());

        // initial background
        graphics.setColor(background);
        graphics.fillRect(0, 0, dim.width, dim.height);

        canvas.paintGraphics(graphics, dim,
            true, cellsPerLine, 0);

        return PAGE_EXISTS;
    }
}
