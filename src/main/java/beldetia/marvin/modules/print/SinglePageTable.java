/*
 * Prints a view panel onto one page, scaled to fit the imageable area and centred on it. print
 * accepts only page index 0, and only once, because previousPage remembers the last index printed.
 * A view whose handler name starts with "SpreadsheetView" has its scroll pane and table header
 * painted under one graphics scale. Any other view has each child component resized, drawn at a
 * scaled position and then restored to its original size and font. The renderer that does this
 * drawing is created on first use and reused afterwards.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.common.swing.MolButton;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.util.StringTokenizer;

import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.JTableHeader;

/**
 * Prints the default single page table.
 *
 */
class SinglePageTable implements PrintProvider {
    private ViewPanel vp;
    /**
     * Holds -1 until the first page is printed and the printed index afterwards, so it drives both
     * hasMorePages and the repeat check in print.
     */
    private int previousPage = -1;
    private VisibleComponentRenderer vcr = null;

    public SinglePageTable(ViewPanel vp) {
        this.vp = vp;

    }
    /**
     * True only before page 0 has been printed.
     */
    public boolean hasMorePages() {
        return previousPage == -1;
    }

    public boolean isMultiPageSupported() {
        return false;
    }


    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex > 0) {
            return Printable.NO_SUCH_PAGE;
        }
        // A repeat of the index just printed also gets NO_SUCH_PAGE, so page 0 is rendered at most
        // once per provider.
        if (pageIndex == previousPage) {
            return Printable.NO_SUCH_PAGE;
        }
        previousPage = pageIndex;
        Graphics2D g2d = (Graphics2D)graphics;
        Dimension tableSize = new java.awt.Dimension();
        // setSize takes the imageable width and height as doubles, and Dimension stores them
        // truncated to whole points.
        tableSize.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());


        if (vp.getViewHandler().getNameAndArgs().startsWith("SpreadsheetView")) {
            getVisibleComponentRenderer().printJScrollPane(g2d, pageFormat);
        } else {
            getVisibleComponentRenderer().printVisibleComponents(g2d, tableSize);
        }
        return Printable.PAGE_EXISTS;
    }

    private VisibleComponentRenderer getVisibleComponentRenderer() {
        if (vcr == null) {
            vcr = new VisibleComponentRenderer();
        }
        return vcr;
    }



    private class VisibleComponentRenderer {
        private boolean isSkipComponent(Component internalComponent) {
            return internalComponent instanceof JScrollBar || internalComponent instanceof Scrollbar || internalComponent instanceof JProgressBar;
        }


        /**
         * Draws nothing and returns if the panel's first child is not a JScrollPane; the header is
         * used only when the viewport holds a JTable.
         */
        void printJScrollPane(Graphics2D g2, PageFormat pageFormat) {
            JScrollPane js = null;
            JTableHeader th = null;
            if (vp.getComponent(0) instanceof JScrollPane) {
                js = (JScrollPane) vp.getComponent(0);
                if (js.getViewport().getComponent(0) instanceof JTable) {
                    th = ((JTable) js.getViewport().getComponent(0)).getTableHeader();
                }
            } else {
                return;
            }

            double imageW = pageFormat.getImageableWidth();
            double imageH = pageFormat.getImageableHeight();

            // from the corner, so that the frozen columns of a row header are printed too
            Rectangle viewportR = js.getViewportBorderBounds().union(new Rectangle());
            double thHeight = 0;
            if (th != null) {
                thHeight = th.getHeight();
            }


            double tableHiddenWidth = 0.0;
            double tableHiddenHeight = 0.0;
            double scale;

            // The smaller ratio wins so that both the viewport and the header fit the page. For a
            // 468x648 page, a 600x400 viewport and a 20 high header, ratioWidth is 0.78 and
            // ratioHeight is about 1.54, so scale is 0.78.
            double ratioWidth = imageW / viewportR.width;
            double ratioHeight = imageH / (viewportR.height + thHeight);
            scale = ratioWidth > ratioHeight ? ratioHeight : ratioWidth;

            // The unused space is split evenly on both sides. In the example the hidden width is 0
            // and the hidden height is 648 - 420*0.78 = 320.4, giving offSetY of 160.2.
            tableHiddenWidth = imageW - (viewportR.width * scale);
            tableHiddenHeight = imageH - ((viewportR.height + thHeight) * scale);

            double offSetX = tableHiddenWidth > 0 ? tableHiddenWidth / 2 : 0;
            double offSetY = tableHiddenHeight > 0 ? tableHiddenHeight / 2 : 0;


            Color c = g2.getColor();
            // The whole imageable area is filled with white before the translate, and the caller's
            // colour is put back afterwards.
            g2.setColor(Color.white);
            g2.fillRect(0, 0, (int) imageW, (int) imageH);
            g2.setColor(c);
            g2.translate(offSetX, offSetY);


            if (th != null) {
                // The clip is set after scaling, so it is in unscaled component coordinates: the
                // viewport width by the header height. Dividing the scale back out leaves only the
                // centring translation in place for the next paint.
                g2.scale(scale, scale);
                g2.setClip(new Rectangle(0, 0, (int) Math.ceil(viewportR.width), (int) Math.ceil(thHeight)));
                th.paint(g2);
                g2.scale(1 / scale, 1 / scale);
            }

            g2.scale(scale, scale);
            g2.setClip(viewportR);
            js.paint(g2);
            g2.scale(1 / scale, 1 / scale);

        }

        /**
         * vpDim is a copy from getSize, so shrinking it does not resize the panel. Each skipped
         * bar is treated as horizontal when it is wider than tall and removes its height;
         * otherwise it removes its width.
         */
        void printVisibleComponents(Graphics2D g2, Dimension tableSize) {
            Dimension topLeft = new Dimension(0, 0);


            Dimension vpDim = vp.getSize();
            Component[] components = vp.getComponents();
            Component internalComponent;
            for (int i = 0; i < components.length; i++) {
                internalComponent = components[i];
                if (isSkipComponent(internalComponent)) {
                    // noninteractive parts:
                    if (internalComponent.getSize().width > internalComponent.getSize().height) {
                        vpDim.height -= internalComponent.getSize().height; // subtract horizontal components
                    } else {
                        vpDim.width -= internalComponent.getSize().width; // subtract vertical components
                    }
                }
            }



            // A 468x648 page and a 600x400 panel give scaleV 0.78 and scaleH 1.62, so scale is
            // 0.78.
            double scaleV = (double)(tableSize.width) / (double) vpDim.width;
            double scaleH = (double)(tableSize.height) / (double) vpDim.height;
            double scale;

            // scale to fit the page
            if (scaleV < scaleH) {
                scale = scaleV;
            } else {
                scale = scaleH;
            }
            Point new_caller = new Point(topLeft.width, topLeft.height);

            // centering panel
            if (scaleV < scaleH) {
                if (scaleH > 1) {
                    new_caller.y = (int) Math.ceil((tableSize.height - vpDim.height * scale ) / 2.0) +  topLeft.height;
                }
            } else {
                if (scaleV > 1) {
                    new_caller.x = (int) Math.ceil((tableSize.width  - vpDim.width  * scale ) / 2.0) +  topLeft.width;
                }
            }

            // Filled with white, 3 pixels larger than the scaled panel, and the caller's color is restored.
            Color fillPreviousColor = g2.getColor();
            g2.setColor(Color.white);
            g2.fillRect(new_caller.x, new_caller.y,
                    (int) Math.ceil((double) vpDim.width * scale) + 3,
                    (int) Math.ceil((double) vpDim.height * scale) + 3);
            g2.setColor(fillPreviousColor);

            // localClip covers exactly the scaled panel, and every per-component clip below is
            // reset to it.
            Rectangle localClip = new Rectangle(new_caller.x, new_caller.y, (int) Math.ceil((double) vpDim.width * scale), (int) Math.ceil((double) vpDim.height * scale));
            g2.setClip(localClip);

            Component component;
            Dimension originalSize;
            Point viewCompLocation;
            for (int i = 0; i < components.length; i++) {
                component = components[i];
                // scrollbars and progressbars are not printed
                if (isSkipComponent(component)) {
                    continue;
                }

                // Each component is resized to its scaled size and drawn, and its original size
                // (plus its font when text was drawn) is put back before moving on.
                originalSize = component.getSize();
                viewCompLocation = component.getLocation();
                Font originalFont = null;
                Image textImage = null;
                String drawString = null;
                int drawGraphicsFontHeight = -1;

                if (component instanceof ViewCanvas) {
                    // A one-pixel line keeps its thin side at 1 so that it does not vanish when
                    // scale is below 1.
                    if (originalSize.height == 1) { // horizontal line
                        component.setSize((int) Math.ceil((double) originalSize.width * scale), 1);
                    } else if (originalSize.width == 1) { // vertical line
                        component.setSize(1, (int) Math.ceil((double) originalSize.height * scale));

                    } else {
                        component.setSize((int) Math.ceil((double) originalSize.width * scale), (int) Math.ceil((double) originalSize.height * scale));
                    }
                } else if (component instanceof MolButton) {
                    // A button with text is redrawn later as a string with a font of
                    // ceil(size*scale). A button without text is snapshotted into an image at its
                    // unscaled size before it is shrunk.
                    if ((drawString = ((MolButton) component).getText()) != null) {
                        originalFont = ((MolButton) component).getFont();
                        drawGraphicsFontHeight = (int) Math.ceil((double) originalFont.getSize() * scale);
                    } else { // use image to draw
                        textImage = component.createImage(originalSize.width, originalSize.height);
                        component.print(textImage.getGraphics());
                    }
                    component.setSize((int) Math.ceil((double) originalSize.width * scale), (int) Math.ceil((double) originalSize.height * scale));
                } else if (component instanceof JLabel || component instanceof JTextArea) {
                    drawString = component instanceof JLabel ? ((JLabel) component).getText() : ((JTextArea) component).getText();
                    if (drawString != null) {
                        originalFont = component instanceof JLabel ? ((JLabel) component).getFont() : ((JTextArea) component).getFont();
                        // Labels and text areas use the floor of the scaled font size and also get
                        // that font set on the component; it is restored once drawing is done.
                        drawGraphicsFontHeight = (int) Math.floor((double) originalFont.getSize() * scale);
                        component.setFont(originalFont.deriveFont((float) drawGraphicsFontHeight));
                    }
                    component.setSize((int) Math.ceil((double) originalSize.width * scale), (int) Math.ceil((double) originalSize.height * scale));
                } else if (component instanceof JScrollPane) {
                    component.invalidate();
                    component.setSize((int) Math.ceil((double) originalSize.width * scale), (int) Math.ceil((double) originalSize.height * scale));
                }

                // Locations are scaled and then shifted by the centring offset. A component at
                // (100,50) with scale 0.78 and offset (0,168) lands at (78,207).
                int x = ((int) Math.ceil((double) viewCompLocation.x * scale)) + new_caller.x;
                int y = ((int) Math.ceil((double) viewCompLocation.y * scale)) + new_caller.y;
                if (component instanceof MolButton ||
                        ((component instanceof JLabel ||
                                component instanceof JTextArea) &&
                                drawString != null)) { // draw string
                    // Text is drawn in black with the baseline one font height below the top. A
                    // text area is split on newlines, and StringTokenizer skips empty lines, so
                    // blank lines are not printed.
                    if (drawString != null) {
                        Dimension topSize = component.getSize();
                        Color c = g2.getColor();
                        g2.setClip(x, y, topSize.width, topSize.height);
                        g2.setColor(Color.black);
                        g2.setFont(originalFont.deriveFont((float) drawGraphicsFontHeight));

                        if (component instanceof JTextArea) {
                            StringTokenizer st = new StringTokenizer(drawString, "\n");
                            int ypos = y + drawGraphicsFontHeight;
                            while (st.hasMoreTokens()) {
                                drawString = st.nextToken();
                                g2.drawString(drawString, x, ypos);
                                ypos += drawGraphicsFontHeight;
                            }
                        } else {
                            g2.drawString(drawString, x, y + drawGraphicsFontHeight);
                        }
                        g2.setClip(localClip);
                        g2.setColor(c);
                    } else { // draw image
                        Dimension topSize = component.getSize();
                        g2.setClip(x, y, topSize.width, topSize.height);
                        // The unscaled snapshot is squeezed into the scaled bounds; flush then
                        // frees the image's resources.
                        g2.drawImage(textImage, x, y, topSize.width, topSize.height, null);
                        textImage.flush();
                        g2.setClip(localClip);
                    }
                } else { // print graphics
                    // A component already resized above prints at scale 1. Any other type keeps
                    // its original size and is scaled through the graphics instead, and both
                    // transforms are undone afterwards.
                    double s = component.getSize().equals(originalSize) ? scale : 1;
                    g2.translate(x, y);
                    g2.scale(s, s);
                    component.print(g2);
                    component.setSize(originalSize);
                    g2.scale(1 / s, 1 / s);
                    g2.translate(-x, -y);
                }
                if (drawString != null) {
                    component.setFont(originalFont);
                }
                // Every component's size is put back, so the on-screen panel is unchanged after
                // printing.
                component.setSize(originalSize);


            }



        }
    }
}
