/*
 * Prints the view's content to a printer through the java.awt.print API. initSettings records the
 * output type and shows the page setup dialog to fix the PageFormat; doPrint binds a
 * PrintProviderBridge to a new PrinterJob and shows the print dialog. For type 2 the table is
 * first serialized in the background and SerializeEndListener resumes with the file and molecule
 * count; other types print at once. performPrint builds a PrintProvider through PrintFactory, runs
 * the job through the bridge, then releases and drops the bridge. The bridge draws each page from
 * a cached image rendered at the size of the imageable area.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

public class Print2Device implements PrintControl {
    private ViewPanel viewPanel;
    /**
     * Output type handed to PrintFactory; the value 2 selects table output, which needs
     * serialization before printing.
     */
    private int type = 0;
    private PageFormat pageFormat = null;
    /**
     * Created in doPrint and set to null at the end of performPrint, so performPrint refuses to
     * run once a print has finished.
     */
    private PrintProviderBridge ppbridge = null;

    public Print2Device() {
    }

    public Print2Device(ViewPanel vp) {
        setContent(vp);
    }

    /**
     * The cast fails with ClassCastException for anything but a ViewPanel; null passes the cast
     * and leaves viewPanel null.
     */
    public void setContent(Object contentDocument) throws ClassCastException {
        viewPanel = (ViewPanel) contentDocument;
    }

    public void initSettings(int type) throws CancelPrintException {
        this.type = type;
        PrinterJob printerJob;

        try {
            printerJob = PrinterJob.getPrinterJob();
        } catch (java.lang.SecurityException secExcep) {
            throw new CancelPrintException("" +
                "Printing is not allowed:" + secExcep.getMessage());
        }

        // If the user cancels the page dialog it returns the default page unchanged, so cancelling
        // setup does not cancel printing.
        pageFormat = printerJob.pageDialog(printerJob.defaultPage());
    }

    public void doPrint() {
        ppbridge = new PrintProviderBridge();
        try {
            PrinterJob printerJob = PrinterJob.getPrinterJob();
            printerJob.setPrintable(ppbridge, pageFormat);
            // Binding after setPrintable lets the bridge's own print() run this same job later,
            // possibly after background serialization has ended.
            ppbridge.bindPrinterJob(printerJob);
            // A false result (dialog cancelled) skips both branches, so nothing is printed.
            boolean doIt = printerJob.printDialog();

            if (doIt) {
                if (type == 2) {
                    TableSerializer tser = new TableSerializer(viewPanel);
                    tser.addListener(new SerializeEndListener());

                    // Does not block; SerializeEndListener continues when saving ends
                    tser.saveViewPanelInBackground();
                } else {
                    // No serialized table exists for these types, so the file is null and the
                    // count is -1.
                    performPrint(null, -1);
                }
            }
        } catch(InstantiationException ie) {
            // Failures are shown on the view's error display instead of propagating, matching the
            // handling in SerializeEndListener.
            viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
        } catch (SecurityException se) {
            viewPanel.getErrorDisplay().error("Printing is not allowed.", se);
        } catch (PrinterException pe) {
            viewPanel.getErrorDisplay().error("Printing failed.", pe);
        }
    }

    private void performPrint(File tmpfile, int tcount)
    throws InstantiationException, SecurityException, PrinterException {
        // Guards against running without a bridge, since performPrint clears ppbridge when it
        // finishes.
        if (ppbridge == null) {
            throw new PrinterException("PrintProviderBridge is null.");
        }

        PrintProvider printp;

        // In case of table output the PrintProvider is created
        // from the serialized table file.
        if (type == 2) {
            // The table provider is built from the serialized file and its molecule count rather
            // than from the live view.
            printp = new PrintFactory(viewPanel, tmpfile, tcount).
                       createPrintProvider(type);
        } else {
            printp = new PrintFactory(viewPanel).createPrintProvider(type);
        }

        // set PrintProvider and print thru `ppbridge`
        ppbridge.setPrintProvider(printp);
        // PrinterJob.print calls back into the bridge's print(Graphics, PageFormat, int) with page
        // indexes from 0 until it answers NO_SUCH_PAGE.
        ppbridge.print();

        // Unbinding and dropping the bridge ends this print; another doPrint creates a fresh one.
        ppbridge.releasePrinterJob();
        ppbridge = null;
    }

    /** Adapts a PrintProvider to Printable, rendering pages through a cached image. */
    class PrintProviderBridge implements Printable {
        /**
         * Must be set through setPrintable before the job starts, because every page request asks
         * it for pages.
         */
        private PrintProvider printProvider = null;
        /**
         * -1 means no page has been rendered yet, so the first request always renders.
         */
        private int cachedPage    = -1;
        private BufferedImage cachedImage = null;
        private PrinterJob currentPrinterJob = null;

        PrintProviderBridge() {
        }

        void setPrintProvider(PrintProvider pprovider) {
            printProvider = pprovider;
        }

        /**
         * Prints through the bound <code>PrinterJob</code>.
         * Should be called after <code>PrinterJob.printDialog()</code>.
         * The caller should call <code>releasePrinterJob()</code>
         * after finishing with this object.
         */
        public void print() throws PrinterException {
            // Requires a job bound through bindPrinterJob; that job then calls back into the page
            // method below.
            currentPrinterJob.print();
        }

        public void bindPrinterJob(PrinterJob pjob) {
            releasePrinterJob();
            currentPrinterJob = pjob;
        }

        public void releasePrinterJob() {
            currentPrinterJob = null;
        }

        /**
         * The image has the imageable area's size truncated to int, one pixel per page unit; for
         * example an imageable area of 468.5 by 648.0 gives a 468 by 648 image.
         */
        private void createCachedImage(PageFormat pformat, int pageIndex)
        throws PrinterException {
            BufferedImage img = new BufferedImage(
                (int) pformat.getImageableWidth(),
                (int) pformat.getImageableHeight(),
                BufferedImage.TYPE_3BYTE_BGR);
            Graphics imgGraph = img.getGraphics();

            // initial background
            Color bgColor = Color.white;
            imgGraph.setColor(bgColor);
            // A new TYPE_3BYTE_BGR image starts all black, so it is filled white before the
            // provider draws.
            imgGraph.fillRect(0, 0, img.getWidth(), img.getHeight());

            // render on BufferedImage
            printProvider.print(imgGraph, pformat, pageIndex);

            // update cached data
            cachedPage = pageIndex;
            cachedImage = img;
        }

        /**
         * Re-rendering is needed when there is no image yet, the page index changed, or the
         * imageable size differs from the cached image.
         */
        private boolean isUpdateCachedImage(int width, int height, int page) {
            if (cachedImage == null || cachedPage != page) {
                return true;
            }
            int wi = cachedImage.getWidth();
            int hi = cachedImage.getHeight();
            return (wi != width || hi != height);
        }

        public int print(Graphics g, PageFormat pformat, int pageIndex)
            throws PrinterException {
            // The printing system may ask for the same page index more than once, so a repeat of
            // the cached page succeeds even when the provider reports no more pages; with
            // SimpleCellPanel, index 0 renders, a repeated 0 redraws the cache, and 1 returns
            // NO_SUCH_PAGE, ending the job.
            if ((pageIndex == cachedPage) ||
                (printProvider.hasMorePages())) {

                int widthi = (int)pformat.getImageableWidth();
                int heighti = (int)pformat.getImageableHeight();
                int xi = (int)pformat.getImageableX();
                int yi = (int)pformat.getImageableY();

                // The image covers only the imageable area, so drawing starts at its origin; the
                // translation is undone below so the caller's Graphics is left as it came.
                g.translate(xi, yi);

                try {
                    if (isUpdateCachedImage(widthi, heighti, pageIndex)) {
                        createCachedImage(pformat, pageIndex);
                    }
                    g.drawImage(cachedImage, 0, 0, null);
                } catch (PrinterException pe) {
                    // A rendering error is only logged here; the page is still reported as
                    // existing.
                    pe.printStackTrace();
                }
                g.translate(-xi,-yi);
                return Printable.PAGE_EXISTS;
            }

            return Printable.NO_SUCH_PAGE;
        }
    }

    /**
     * Resumes a type-2 print once the table is saved: only the fileSaveEnd event, whose new value
     * is the serializer, is used, and the listener removes itself first so the print runs once per
     * serialization.
     */
    private class SerializeEndListener implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            File tmpfile = null;
            int tcount = -1;

            String propname = e.getPropertyName();
            if (propname == null) {
                 return;
            }

            // we listen only for fileSaveEnd events
            if (!propname.equals("fileSaveEnd")) {
                return;
            }

            TableSerializer tser = (TableSerializer) e.getNewValue();
            tser.removeListener(this);

            // get the table's file and molecule counter
            tmpfile = tser.getFile();
            tcount  = tser.getMolCount();

            try {
                performPrint(tmpfile, tcount);
            } catch(InstantiationException ie) {
                viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
            } catch (SecurityException se) {
                viewPanel.getErrorDisplay().error("Printing is not allowed.", se);
            } catch (PrinterException pe) {
                viewPanel.getErrorDisplay().error("Printing failed.", pe);
            }
        }
    }
}
