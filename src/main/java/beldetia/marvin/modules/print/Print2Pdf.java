/*
 * Writes the view's content to a PDF file. initSettings takes the default page format and asks for
 * an output file, confirming and deleting an existing one. doPrint calls createPdf directly, or
 * after background table serialization for type 2, and createPdf moves the work off the event
 * dispatch thread when called there. createPdf0 builds a PrintProvider, loads a PDF exporter class
 * by name as a CallbackIface and drives it through named callbacks: createPdfDocument once, then
 * openPage, the provider's print and closePage for each page while the provider has more pages,
 * and endExport at the end, followed by a success message.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.MarvinModule;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

public class Print2Pdf implements PrintControl {
    private ViewPanel viewPanel;
    private int type = 0;
    private PageFormat pageFormat = null;
    /**
     * Chosen in initSettings; both doPrint and the serialization listener write to this file.
     */
    private File outputPdf = null;

    public Print2Pdf() {
    }

    public Print2Pdf(ViewPanel vp) {
        setContent(vp);
    }

    public void setContent(Object vp) throws ClassCastException {
        viewPanel = (ViewPanel) vp;
    }

    public void initSettings(int type) throws CancelPrintException {
        this.type = type;
        // Unlike device printing, no page setup dialog is shown; the printer's default page
        // decides the PDF page size.
        pageFormat = PrinterJob.getPrinterJob().defaultPage();
        outputPdf = openFileChooser();
        // openFileChooser either returns a file or throws, so this fallback applies only when the
        // chooser returns no file; the name is relative to the working directory.
        if (outputPdf == null) {
            outputPdf = new File("output.pdf");
        }
    }

    private File openFileChooser() throws CancelPrintException {
        JFileChooser fc = new JFileChooser();
        fc.putClientProperty("FileChooser.readOnly", Boolean.TRUE);

        File output = null;
        FileFilter pdfFilter = new FileFilter() {
            public boolean accept(File f) {
                // The match is case-sensitive, so a file named "a.PDF" is not listed under this
                // filter.
                return f.getName().endsWith(".pdf");
            }
            public String getDescription() {
                return "Adobe Acrobat Document (.pdf)";
            }
        };

        // The accept-all filter stays the initial selection; the PDF filter is only offered as a
        // choice in the list.
        FileFilter actFilter = fc.getAcceptAllFileFilter();

        //Now that all filters are added, set the one we want
        fc.addChoosableFileFilter(pdfFilter);
        fc.setFileFilter(actFilter);

        // Anything other than approval, such as cancel or a dialog error, throws
        // CancelPrintException and aborts setup.
        if (fc.showSaveDialog(viewPanel) == JFileChooser.APPROVE_OPTION) {
            output = fc.getSelectedFile();
            if (output.exists()) {
                String msg = "Are you sure to overwrite\n" +
                    output.getAbsolutePath();
                // OK_OPTION has the same value as YES_OPTION, so answering Yes continues; No,
                // Cancel or closing the dialog cancels the print.
                if (JOptionPane.showConfirmDialog(viewPanel, msg)
                    != JOptionPane.OK_OPTION) {

                    throw new CancelPrintException("The user denied to " +
                        "overwrite " + output.getAbsolutePath());
                } else {
                    // The existing file is deleted during setup, before any PDF is written; a
                    // failed delete cancels the print.
                    if (!output.delete()) {
                        throw new CancelPrintException("Cannot " +
                            "overwrite " + output.getAbsolutePath());
                    }
                }
            }
        } else {
            throw new CancelPrintException("Print to PDF is canceled by " +
                "selecting output file");
        }
        return output;
    }

    public void doPrint() {
        if (type == 2) {
            TableSerializer tser = new TableSerializer(viewPanel);
            tser.addListener(new SerializeEndListener());

            // Does not block; SerializeEndListener continues when saving ends
            tser.saveViewPanelInBackground();
        } else {
            try {
                // Non-table types need no serialized file, so null and -1 are passed.
                createPdf(outputPdf, pageFormat, null, -1);
            } catch (IOException ioe) {
                viewPanel.getErrorDisplay().error("Print to PDF failed.", ioe);
            }
        }
    }

    private void createPdf(final File pdfFile, final PageFormat pageFormat,
        final File tserialFile, final int tserMolcount) throws IOException {

        // On the event dispatch thread the export runs on a new thread, so IOExceptions there are
        // reported to the error display from that thread instead of reaching the caller.
        if (SwingUtilities.isEventDispatchThread()) {
            // don't block the EDT
            Runnable r = new Runnable() {
                public void run() {
                    try {
                        createPdf0(pdfFile, pageFormat, tserialFile, tserMolcount);
                    } catch (IOException ioe) {
                        viewPanel.getErrorDisplay().error("Print to PDF failed.", ioe);
                    }
                }
            };
            // The thread is started and not joined, so createPdf returns before the file is
            // complete; the outcome is reported from that thread.
            new Thread(r).start();
        } else {
            // we can block now
            createPdf0(pdfFile, pageFormat, tserialFile, tserMolcount);
        }
    }

    private void createPdf0(File pdfFile, PageFormat pageFormat,
        File tserialFile, int tserMolcount) throws IOException {

        Dimension dim = new Dimension();
        // Dimension.setSize(double, double) rounds each side up, so an imageable width of 467.5
        // becomes 468.
        dim.setSize(pageFormat.getImageableWidth(), pageFormat.getImageableHeight());

        //
        // initialize print provider
        //

        PrintProvider printp = null;
        try {
            if (type == 2) {
                printp = new PrintFactory(viewPanel, tserialFile, tserMolcount).
                           createPrintProvider(type);
            } else {
                printp = new PrintFactory(viewPanel).createPrintProvider(type);
            }
        } catch (InstantiationException ie) {
            // A provider that cannot be created is reported and the export stops before the output
            // file is opened.
            viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
            return;
        }

        //
        // initialize callback
        //

        CallbackIface callback;
        Graphics2D pdfGraph;
        try {
            // The exporter is loaded by class name through MarvinModule; a null result is treated
            // as the exporter being unavailable.
            callback = (CallbackIface)
                MarvinModule.loadClass("beldetia.marvin.io.formats.vectgraphics.PdfExport", viewPanel);
            if (callback == null) {
                throw new IOException("Cannot instantiate PDF exporter.");
            }

            // Create the Graphics object
            pdfGraph = (Graphics2D) callback.callback("createPdfDocument",
                new Object[] {new FileOutputStream(pdfFile), dim, new Boolean(printp.hasMorePages())});
            // createPdfDocument gets a new stream on the output file, the page size and whether
            // the provider has pages; a null result means no drawing surface was created.
            if (pdfGraph == null) {
                throw new IOException("Cannot create PDFGraphics2D.");
            }
        }
        catch (SecurityException se) {
            // Security failures are rethrown as IOException so callers handle one failure type.
            se.printStackTrace();
            throw new IOException(se.getMessage());
        }

        //
        // generate one or more pages
        //

        int pageCount = 0;
        // Provider page indexes count from 0 while the exporter's page labels count from 1, so the
        // second page is index 1 labelled "2"; the loop stops only when the provider reports no
        // more pages.
        while (printp.hasMorePages()) {
            // create one page in the PDF
            Object excep = callback.callback("openPage", new Object[] {
                pdfGraph, dim, new Integer(pageCount + 1).toString()});
            // Exporter callbacks report failure by returning an exception object instead of
            // throwing; any non-null result is taken to be an IOException.
            if (excep != null) {
                throw (IOException) excep;
            }

            try {
                // The int result of print is ignored; only hasMorePages decides how many pages are
                // written.
                printp.print(pdfGraph, pageFormat, pageCount);
            } catch (PrinterException pe) {
                // On a rendering failure the page is closed and the export ended before the error
                // propagates, keeping the callback order openPage, closePage, endExport.
                excep = callback.callback("closePage", pdfGraph);
                if (excep != null) {
                    throw (IOException) excep;
                }
                callback.callback("endExport", pdfGraph);
                // report the rendering failure to the caller
                IOException ioe = new IOException(pe.getMessage());
                // The PrinterException is kept as the cause so the original trace is still
                // available.
                ioe.initCause(pe);
                throw ioe;
            }
            excep = callback.callback("closePage", pdfGraph);
            if (excep != null) {
                throw (IOException) excep;
            }
            pageCount++;
        }
        // Finishes the document once after the last page.
        callback.callback("endExport", pdfGraph);

        String msg = "Printing into PDF format was successful.\n" +
            "The output is saved into \n" + pdfFile.getAbsolutePath();
        // Reached only when every page was written without an exception.
        JOptionPane.showMessageDialog(viewPanel, msg);
    }

    /**
     * Continues a type-2 export after the table is saved; it reacts to fileSaveEnd only, removes
     * itself once, and passes the stored file and page format to createPdf, which checks the
     * current thread itself.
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

            // get the table's file
            tmpfile = tser.getFile();
            tcount  = tser.getMolCount();

            try {
                createPdf(outputPdf, pageFormat, tmpfile, tcount);
            } catch (IOException ioe) {
                viewPanel.getErrorDisplay().error("Print to PDF failed.", ioe);
            }
        }
    }
}
