/*
 * Shows the view's printout in a preview dialog at page size. initSettings takes the default page
 * format; doPrint creates a PrintProvider, after background serialization for type 2, and opens a
 * PreviewPanel in a dialog owned by the view's parent dialog or frame. PaperPanel renders the
 * current page into a cached image and draws it at the imageable origin. For multi-page providers
 * each paint fires firstPage and lastPage property changes, which PreviewPanel uses to enable or
 * disable its Next button. The outer fields pageFormat, printProvider and pageIndex are shared by
 * both panels and must be set before a PreviewPanel is built.
 */
package beldetia.marvin.modules.print;

import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class PrintPreview implements PrintControl {
    private ViewPanel viewPanel;
    private int type = 0;
    private PageFormat pageFormat = null;
    /**
     * Must be non-null before a PreviewPanel is created, because initGUI queries it.
     */
    private PrintProvider printProvider = null;
    /**
     * Zero-based page shown by PaperPanel; next and previous move it without bounds checks, and a
     * change takes effect at the next paint.
     */
    private int pageIndex = 0;

    public PrintPreview() {
    }

    public PrintPreview(ViewPanel vp) {
        setContent(vp);
    }

    public void setContent(Object vp) throws ClassCastException {
        viewPanel = (ViewPanel) vp;
    }

    public void initSettings(int type) throws CancelPrintException {
        this.type = type;
        // No page setup dialog is shown; the preview uses the printer's default page.
        pageFormat = PrinterJob.getPrinterJob().defaultPage();
    }

    public void doPrint() {
      if (type == 2) {
            TableSerializer tser = new TableSerializer(viewPanel);
            tser.addListener(new SerializeEndListener());

            // Does not block; SerializeEndListener continues when saving ends
            tser.saveViewPanelInBackground();
        } else {
            try {
                // Non-table types build the provider from the live view; type 2 does this in
                // SerializeEndListener from the saved file.
                printProvider = new PrintFactory(viewPanel).createPrintProvider(type);
            } catch (InstantiationException ie) {
                viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
                return;
            }

            // Created only after printProvider is set, since its constructor reads it and
            // pageFormat.
            PreviewPanel prpanel = new PreviewPanel();
            prpanel.showInDialog();
        }
    }

    private void next() {
        pageIndex++;
    }

    private void previous() {
        pageIndex--;
    }

    /**
     * Toolbar with a Next button and a paper-size label above a scrollable PaperPanel; it listens
     * to the paper panel's page events to keep the button state current.
     */
    private class PreviewPanel extends JPanel implements
        ActionListener, PropertyChangeListener {

        private static final long serialVersionUID = 1L;

        JDialog dialog = null;
        JButton nextButton = null;
        PaperPanel paperPanel = null;

        public PreviewPanel() {
            initGUI();
        }

        /**
         * Limits the preferred size to the usable screen area, keeping 40 pixels of height free; a
         * 612 by 792 page on a usable area of 1366 by 728 gives 612 by 688.
         */
        private Dimension calcMaxSize() {
            Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().
                getMaximumWindowBounds();
            int width = Math.min(rect.width, (int) pageFormat.getWidth());
            int height = Math.min(rect.height - 40, (int) pageFormat.getHeight());
            return new Dimension(width, height);
        }

        /**
         * Next is enabled only for a MultiPageTable provider that still has pages; any other
         * provider keeps it disabled.
         */
        private void updateControlButtons() {
            if (printProvider instanceof MultiPageTable) {
                nextButton.setEnabled(
                    ((MultiPageTable) printProvider).hasMorePages());
            } else {
                nextButton.setEnabled(false);
            }
        }

        private void initGUI() {
            this.setLayout(new BorderLayout());
            JScrollPane scrollPane = new JScrollPane();
            scrollPane.setBackground(Color.gray);
            paperPanel = new PaperPanel();
            scrollPane.setViewportView(paperPanel);
            add(scrollPane, BorderLayout.CENTER);
            setPreferredSize(calcMaxSize());

            JToolBar buttonsPanel = new JToolBar();
            nextButton = new JButton();
            nextButton.setText("Next");
            nextButton.setActionCommand("next");
            nextButton.addActionListener(this);
            buttonsPanel.add(nextButton);

            // Page dimensions are truncated to int for the label.
            String paperSize =  "Paper size: " +
                    Integer.toString((int) pageFormat.getWidth()) + "x" +
                    Integer.toString((int) pageFormat.getHeight()) + " pixel";
            JLabel paperSizeLabel = new JLabel(paperSize);
            paperSizeLabel.setBorder(new EmptyBorder(0, 5, 0, 5));
            buttonsPanel.add(paperSizeLabel);
            add(buttonsPanel, BorderLayout.PAGE_START);

            // Single-page providers start with Next disabled; multi-page ones rely on the events
            // fired while painting.
            if (!printProvider.isMultiPageSupported()) {
                nextButton.setEnabled(false);
            }
            // PaperPanel fires these events from its own paint, so the button follows what was
            // actually rendered.
            paperPanel.addPropertyChangeListener("firstPage", this);
            paperPanel.addPropertyChangeListener("lastPage", this);
        }

        public void showInDialog() {
            Dialog pdialog = viewPanel.getParentDialog();
            Frame pframe = viewPanel.getParentFrame();

            // The owner is the view's parent dialog when there is one, otherwise its parent frame.
            if (pdialog != null)
                dialog = new JDialog(pdialog, "Print Preview");
            else
                dialog = new JDialog(pframe, "Print Preview");

            // The dialog is modeless, so doPrint returns once it is shown, and closing it disposes
            // of it.
            dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
            // A 1 by 1 grid makes the panel fill the whole content pane.
            dialog.getContentPane().setLayout(new GridLayout(1, 1));
            dialog.getContentPane().add(this);
            dialog.pack();
            dialog.setVisible(true);
        }

        /**
         * repaint only schedules painting, so the page events fired by that later paint update the
         * button again after the new page is rendered.
         */
        public void actionPerformed(ActionEvent event) {
            String cmd = event.getActionCommand();
            if (cmd.equals("next")) {
                PrintPreview.this.next();
            } else if (cmd.equals("previous")) {
                PrintPreview.this.previous();
            }

            // first repaint paperPanel
            paperPanel.repaint();

            // second update lastPage and firstPage status
            updateControlButtons();
        }

        /**
         * Ignores every event except firstPage and lastPage.
         */
        public void propertyChange(PropertyChangeEvent e) {
            String propName = e.getPropertyName();
            if (propName != null &&
                (propName.equals("firstPage") || propName.equals("lastPage"))) {

                updateControlButtons();
            }
        }
    }

    /**
     * Draws one page: a white sheet of page size, a 20 pixel grey border over its edges, and the
     * current page image at the imageable origin.
     */
    private class PaperPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        /**
         * Zero, so the preferred size equals the page size.
         */
        private int emptyInset = 0;     // inset between page paper edge

        private int cachedPage = -1;
        private BufferedImage cachedImage = null;

        public PaperPanel() {
            setBackground(Color.white);
            setBorder(new LineBorder(Color.gray, 20));
        }

        /**
         * A 612 by 792 page gives a preferred size of 612 by 792; the scroll pane scrolls when the
         * dialog is smaller.
         */
        public Dimension getPreferredSize() {
            return new Dimension((int) pageFormat.getWidth() + emptyInset * 2,
                    (int) pageFormat.getHeight() + emptyInset * 2);
        }

        /**
         * Renders the shared pageIndex into a white image the size of the imageable area,
         * truncated to int, and records which page the cache holds.
         */
        private void createCachedImage() throws PrinterException {
            BufferedImage img = new BufferedImage(
                (int) pageFormat.getImageableWidth(),
                (int) pageFormat.getImageableHeight(),
                BufferedImage.TYPE_3BYTE_BGR);
            Graphics imgGraph = img.getGraphics();

            // initial background
            Color bgColor = Color.white;
            imgGraph.setColor(bgColor);
            imgGraph.fillRect(0, 0, img.getWidth(), img.getHeight());

            // render on BufferedImage
            printProvider.print(imgGraph, pageFormat, pageIndex);

            // update cached data
            cachedPage = pageIndex;
            cachedImage = img;
        }

        /**
         * Re-renders when there is no image, pageIndex moved since the last render, or the
         * imageable size differs from the cached image.
         */
        private boolean isUpdateCachedImage(int width, int height) {
            if (cachedImage == null || cachedPage != pageIndex) {
                return true;
            }
            int wi = cachedImage.getWidth();
            int hi = cachedImage.getHeight();
            return (wi != width || hi != height);
        }

        /**
         * Overrides paint itself, so background, border and page image are all drawn here in that
         * order.
         */
        public void paint(Graphics g0) {
            int pageW = (int) pageFormat.getWidth();
            int pageH = (int) pageFormat.getHeight();
            int imgW = (int) pageFormat.getImageableWidth();
            int imgH = (int) pageFormat.getImageableHeight();

            // initial background
            g0.setColor(Color.white);
            g0.fillRect(0, 0, pageW, pageH);

            int panelsizeX = this.getWidth();
            int panelsizeY = this.getHeight();

            // paint page foreground area like paper form and currently paper edge
            getBorder().paintBorder(this, g0, 0,0, panelsizeX, panelsizeY);

            int xi = (int) pageFormat.getImageableX();
            int yi = (int) pageFormat.getImageableY();

            g0.translate(xi, yi);

            try {
                if (isUpdateCachedImage(imgW, imgH)) {
                    createCachedImage();
                }
                g0.drawImage(cachedImage, 0, 0, null);

                // PropertyChange notification
                if (printProvider.isMultiPageSupported()) {
                    // isMultiPageSupported returning true is relied on to mean the provider is a
                    // MultiPageTable.
                    MultiPageTable mpt = (MultiPageTable) printProvider;

                    boolean isfp = mpt.isFirstPage();
                    boolean islp = !mpt.hasMorePages();

                    if (isfp) {
                        // With both old and new values null the event is always delivered, so
                        // every paint of a first or last page notifies the listeners.
                        firePropertyChange("firstPage", null, null);
                    }

                    if (islp) {
                        firePropertyChange("lastPage", null, null);
                    }
                }
            } catch (PrinterException pe) {
                // A rendering error is only logged, and the panel keeps whatever image it already
                // shows.
                pe.printStackTrace();
            }
            // Restores the origin moved to the imageable area above.
            g0.translate(-xi, -yi);
        }
    }

    /**
     * Opens the preview for type 2 after the table is saved: it reacts to fileSaveEnd only,
     * removes itself once, builds the provider from the file and molecule count, then shows the
     * dialog.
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
                printProvider =
                    new PrintFactory(viewPanel, tmpfile, tcount).
                        createPrintProvider(type);
            } catch (InstantiationException ie) {
                viewPanel.getErrorDisplay().error(ie.getMessage(), ie);
                return;
            }
            PreviewPanel prpanel = new PreviewPanel();
            prpanel.showInDialog();
        }
    }
}
