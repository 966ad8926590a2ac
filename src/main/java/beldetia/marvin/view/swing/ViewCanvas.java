package beldetia.marvin.view.swing;

import beldetia.marvin.swing.ExportGraphics;
import beldetia.marvin.swing.SaveImageTool;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.modules.MViewFrame;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.RgMoleculeGraphIface;
import beldetia.struc.graphics.MMoleculeMovie;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

/**
 * The component of a molecule cell of a view panel: draws the document of the cell with its
 * painter, at the scale of the panel's table (or fitting the cell), turned, moved and zoomed by
 * dragging as the navigation mode of the panel says. A click selects the cell, a double click
 * opens it in a window (or the sketcher), the right button shows the edit menu. A document with
 * pages shows one page at a time.
 */
public class ViewCanvas extends JPanel implements CallbackIface, MouseListener, MouseMotionListener {
    private static final long serialVersionUID = 1L;

    /** The panel of the cell. */
    protected ViewPanel viewPanel;

    private MDocument doc;
    private MolPainter painter;
    /**
     * -1 means the canvas is tied to no cell: it then draws no selection frame and ignores presses
     * and double clicks.
     */
    private int cellIndex = -1;
    private DPoint3 center;
    private Color molbg;
    private int winmode;
    private MViewFrame viewFrame;
    private double zoom = 1;
    private double panX, panY;
    private Point last;
    /**
     * Reads cellIndex when the action runs, not when it is made, so it opens whatever cell the
     * canvas shows at that time.
     */
    private final Action windowAction = new AbstractAction("Window") {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent e) {
            viewPanel.openViewer(cellIndex);
        }
    };

    /**
     * @param viewPanel the panel the cell belongs to
     */
    public ViewCanvas(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
    }

    /**
     * Answers "getIndex" with the cell index.
     */
    public Object callback(String name, Object arg) {
        if (name.equals("getIndex")) {
            return Integer.valueOf(cellIndex);
        }
        return null;
    }

    /**
     * Sets what the canvas shows.
     * @param doc the document, or null for an empty cell
     * @param painter its painter, or null to make one when it is drawn
     * @param index the cell index
     */
    public void setDocument(MDocument doc, MolPainter painter, int index) {
        this.doc = doc;
        this.painter = painter;
        this.cellIndex = index;
        repaint();
    }

    /** @return the document shown, or null */
    public MDocument getDocument() {
        return doc;
    }

    /** @return the painter of the document, or null */
    public MolPainter getPainter() {
        return painter;
    }

    /** @return the cell index */
    public int getCellIndex() {
        return cellIndex;
    }

    /** @return the dimension (2 or 3) of the molecule shown, 0 if none */
    public int getDim() {
        // 0 when there is no document or it has no main molecule graph.
        MoleculeGraph g = doc != null ? doc.getMainMoleculeGraph() : null;
        return g != null ? g.getDim() : 0;
    }

    /** @param c the center of the molecule kept by the view, or null */
    public void setCenter(DPoint3 c) {
        center = c;
    }

    /** @return the center of the molecule kept by the view, or null */
    public DPoint3 getCenter() {
        return center;
    }

    /** @param c the background of this cell, or null for the panel's */
    public void setMolbg(Color c) {
        molbg = c;
    }

    /** @param mode 0 when the canvas is in its cell, 1 when it is shown in a window */
    public void setWinmode(int mode) {
        winmode = mode;
    }

    /** @return whether the canvas is shown in a window of its own */
    public boolean isInWin() {
        return winmode != 0;
    }

    /** @param f the window that shows the canvas and its page status */
    public void setViewFrame(MViewFrame f) {
        viewFrame = f;
    }

    /** @return the action opening the cell in a window */
    public Action getWindowAction() {
        return windowAction;
    }

    /** Prepares the canvas to draw another cell of a table: the view of the last one is dropped. */
    public void initCellRendering() {
        // Drops zoom, pan and background only; the painter's turn is kept, since it belongs to the
        // document's painter, not to the canvas.
        zoom = 1;
        panX = panY = 0;
        molbg = null;
    }

    /** Stops listening to the mouse (the canvas is taken off its view). */
    public void removeFromListeners() {
        removeMouseListener(this);
        removeMouseMotionListener(this);
    }

    // ------------------------------------------------------------ drawing

    protected void paintComponent(Graphics g) {
        paintGraphics(g, getSize(), false, -1, 0);
    }

    /**
     * Draws the cell.
     * @param g the graphics
     * @param d the size of the area
     * @param print whether it is drawn for printing (no selection frame)
     * @param cellsPerLine the cells in a printed line, -1 if the area holds this cell only
     * @param pageIndex the page drawn of a document with pages, if it is printed
     */
    public void paintGraphics(Graphics g, Dimension d, boolean print, int cellsPerLine, int pageIndex) {
        // A copy, so the translations below never reach the caller's graphics; it is disposed in
        // the finally block even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            // The cell's own background comes first, then the panel's for the dimension (an empty
            // cell, dim 0, counts as 2D), then white.
            Color bg = molbg != null ? molbg : viewPanel.getMolbg(getDim() == 3 ? 3 : 2, cellIndex);
            if (bg == null) {
                bg = Color.white;
            }
            g2.setColor(bg);
            g2.fillRect(0, 0, d.width, d.height);
            MoleculeGraph mol = moleculeShown();
            // With no molecule or no atoms, only the background is drawn.
            if (mol != null && mol.getAtomCount() > 0) {
                MolPainter p = painter;
                if (p == null) {
                    // A painter made here is kept, so later paints and rotate() reuse it and keep
                    // its turn.
                    p = painter = viewPanel.createMolPainter(doc);
                }
                p.setBackground(bg);
                p.setScreen(d);
                p.setCentralized(true);
                p.setBoundsFor(mol, false, false);
                PageSettings ps = doc.getPageSettings();
                boolean pages = ps != null && ps.isMultiPageEnabled();
                double scale;
                if (pages) {
                    // The whole page fits the area; abs() allows for page sizes stored negative.
                    // Example: area 400x300, page 20x10 gives min(20, 30) = 20.
                    scale = Math.min(d.width / Math.abs(ps.getWidth()), d.height / Math.abs(ps.getHeight()));
                } else {
                    double tab = viewPanel.getTabScale(cellIndex);
                    // A positive table scale wins; otherwise the molecule fits the area but is
                    // never drawn larger than the panel's window scale.
                    scale = tab > 0 ? tab : Math.min(p.maxScale(d), viewPanel.getWinScale());
                }
                // Printing ignores the mouse zoom, so prints always show the fitted scale.
                p.setScale(scale * (print ? 1 : zoom));
                if (pages) {
                    // the selected page, not the molecule, is in the middle
                    DPoint3 pc = pageCenter(ps, print ? pageIndex : ps.getSelectedPage());
                    DPoint3 mc = boundsCenter(mol);
                    // The painter centers the molecule's bounds; shifting by (molecule center -
                    // page center) * scale puts the page center in the middle instead. The y term
                    // has the opposite sign to the x term.
                    g2.translate((mc.x - pc.x) * p.getScale(), (pc.y - mc.y) * p.getScale());
                }
                if (!print) {
                    // Pan comes after the page shift and, like zoom, is left out of prints.
                    g2.translate(panX, panY);
                }
                if (mol instanceof Molecule) {
                    p.paintMolecule(g2, (Molecule) mol);
                } else {
                    // A graph that is not a Molecule is painted through a new document wrapping
                    // it.
                    p.paintDocument(g2, new MDocument(mol), null);
                }
            }
        } finally {
            g2.dispose();
        }
        // Drawn on the caller's graphics after g2 is gone, so pan and page shifts never move the
        // frame; prints never get it.
        if (!print && cellIndex >= 0 && viewPanel.isSelectable()
                && viewPanel.getSelectedCellIndex() == cellIndex) {
            Graphics2D h = (Graphics2D) g.create();
            h.setColor(new Color(0, 120, 215));
            h.setStroke(new BasicStroke(2));
            // A 2-pixel stroke inset by 1 keeps the frame inside the area.
            h.drawRect(1, 1, d.width - 3, d.height - 3);
            h.dispose();
        }
    }

    /** The molecule shown: the frame of a movie, or the main molecule (its root if R-group
     *  definitions are hidden). */
    private MoleculeGraph moleculeShown() {
        if (doc == null) {
            return null;
        }
        MMoleculeMovie movie = doc.getMoleculeMovie();
        MoleculeGraph mol = movie != null ? movie.getCurrentMolecule() : doc.getMainMoleculeGraph();
        // With R-group definitions hidden, only the root structure is shown.
        if (mol instanceof RgMoleculeGraphIface && !viewPanel.painterCommon.isRgDefinitionVisible()) {
            mol = ((RgMoleculeGraphIface) mol).getRootG();
        }
        return mol;
    }

    private static DPoint3 boundsCenter(MoleculeGraph mol) {
        // With no atoms this gives (0, 0, 0); both callers only reach it with at least one atom.
        double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
        double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < mol.getAtomCount(); ++i) {
            MolAtom a = mol.getAtom(i);
            double[] c = {a.getX(), a.getY(), a.getZ()};
            for (int k = 0; k < 3; ++k) {
                lo[k] = Math.min(lo[k], c[k]);
                hi[k] = Math.max(hi[k], c[k]);
            }
        }
        return new DPoint3((lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2);
    }

    private static DPoint3 pageCenter(PageSettings ps, int page) {
        // Pages are numbered row by row; cols is at least 1 so % and / never divide by zero.
        // Example: 3 columns, page 4 is column 1, row 1, centered at upper left + (1.5 width, 1.5
        // height).
        int cols = Math.max(1, ps.getColumnCount());
        DPoint3 ul = ps.getUpperLeftPoint();
        double x = ul.x + (page % cols) * ps.getWidth() + ps.getWidth() / 2;
        double y = ul.y + (page / cols) * ps.getHeight() + ps.getHeight() / 2;
        return new DPoint3(x, y, 0);
    }

    // ------------------------------------------------------------ view and pages

    /** Shows the molecule unturned, unmoved and fitting the cell, on the first page. */
    public void resetView() {
        zoom = 1;
        panX = panY = 0;
        if (painter != null) {
            // The turn is cleared both in the painter and in the document, where rotate() stores
            // it.
            painter.setIdentityTransform();
        }
        if (doc != null) {
            doc.setViewTransform(null);
        }
        repaint();
    }

    /** Goes back to the first frame of a molecule movie. */
    public void rewind() {
        MMoleculeMovie movie = doc != null ? doc.getMoleculeMovie() : null;
        if (movie != null) {
            movie.setCurrentIndex(0);
            repaint();
        }
    }

    /** @return whether the document has pages */
    public boolean isMultipageEnabled() {
        return doc != null && doc.getPageSettings() != null && doc.getPageSettings().isMultiPageEnabled();
    }

    /**
     * Puts the selected page of a document in the middle.
     * @param ps the page settings of the document
     */
    public void centralize(PageSettings ps) {
        // Only the pan is cleared; paintGraphics puts the selected page in the middle on its own.
        panX = panY = 0;
    }

    /** Shows the whole page (or the whole molecule). */
    public void fitPage() {
        zoom = 1;
        panX = panY = 0;
    }

    /** Makes the page (or molecule) as wide as the canvas. */
    public void fitPageWidth() {
        fitPage();
        // fitPage() first, so the ratio is taken from zoom 1, where the whole already fits.
        zoom = fitRatio(true);
    }

    /** Makes the page (or molecule) as high as the canvas. */
    public void fitPageHeight() {
        fitPage();
        zoom = fitRatio(false);
    }

    /** The zoom at which the width (or height) fills the canvas, where the whole fits at 1. */
    private double fitRatio(boolean width) {
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0 || doc == null) {
            return 1;
        }
        double w, h;
        if (isMultipageEnabled()) {
            w = Math.abs(doc.getPageSettings().getWidth());
            h = Math.abs(doc.getPageSettings().getHeight());
        } else {
            MoleculeGraph mol = moleculeShown();
            if (mol == null || painter == null) {
                return 1;
            }
            // Bounds are recomputed for the molecule shown before they are read.
            painter.setBoundsFor(mol, false, false);
            java.awt.Rectangle r = painter.getBounds();
            w = r.width;
            h = r.height;
        }
        // Example: canvas 400x300, page 20x10: the whole fits at min(20, 30) = 20; width ratio
        // 20/20 = 1, height ratio 30/20 = 1.5.
        double fit = Math.min(d.width / w, d.height / h);
        return (width ? d.width / w : d.height / h) / fit;
    }

    private void goToPage(int page) {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = doc.getPageSettings();
        // The page is clamped to 0..n-1, which lets lastPage() pass Integer.MAX_VALUE; with n = 0
        // it becomes page 0.
        int n = ps.getColumnCount() * ps.getRowCount();
        ps.setSelectedPage(Math.max(0, Math.min(n - 1, page)));
        centralize(ps);
        repaint();
        if (viewFrame != null) {
            viewFrame.updateStatusBarSettings();
        }
    }

    /** Shows the first page. */
    public void firstPage() {
        goToPage(0);
    }

    /** Shows the last page. */
    public void lastPage() {
        goToPage(Integer.MAX_VALUE);
    }

    /** Shows the next page. */
    public void nextPage() {
        if (isMultipageEnabled()) {
            goToPage(doc.getPageSettings().getSelectedPage() + 1);
        }
    }

    /** Shows the previous page. */
    public void previousPage() {
        if (isMultipageEnabled()) {
            goToPage(doc.getPageSettings().getSelectedPage() - 1);
        }
    }

    /**
     * Saves the cell as an image to the file the panel's image save tool chose.
     */
    public void saveImage() {
        SaveImageTool tool = viewPanel.getSaveImageTool();
        Dimension d = getSize();
        // Before layout the size is zero, so the preferred size is used.
        if (d.width <= 0 || d.height <= 0) {
            d = getPreferredSize();
        }
        Color bg = molbg != null ? molbg : viewPanel.getMolbg();
        Object[] images = tool.createInitialImages(d, bg, 1.0, 1);
        if (images == null) {
            return;
        }
        // a raster image, or the graphics of a vector format (SVG; ExportGraphics of the others)
        Object image = images[0];
        // The export target is a raster image, the graphics of an ExportGraphics, or a Graphics
        // itself; only the raster image's graphics are disposed here.
        Graphics g = image instanceof Image ? ((Image) image).getGraphics()
                : image instanceof ExportGraphics
                ? ((ExportGraphics) image).getGraphics2D((CallbackIface) tool.getExportModule())
                : (Graphics) image;
        // Drawn as for printing: no zoom, pan or selection frame, and the page selected at that
        // time.
        paintGraphics(g, tool.getImageSize(), true, -1, isMultipageEnabled() ? doc.getPageSettings().getSelectedPage() : 0);
        if (image instanceof Image) {
            g.dispose();
        }
        Molecule m = doc.getPrimaryMolecule();
        if (m != null) {
            // The molecule's source in "mrv" format goes with the exported image.
            tool.setMolSourceOnImageExport(m.toFormat("mrv"));
        }
        tool.exportImage(images);
    }

    // ------------------------------------------------------------ mouse

    public void mouseClicked(MouseEvent e) {
        // A canvas already shown in its own window ignores double clicks.
        if (e.getClickCount() == 2 && cellIndex >= 0 && !isInWin()) {
            viewPanel.doubleClick(cellIndex);
        }
    }

    public void mousePressed(MouseEvent e) {
        // Stored before the checks, so the next drag always measures from the latest press.
        last = e.getPoint();
        if (!isEnabled() || cellIndex < 0) {
            return;
        }
        if (viewPanel.isSelectable() && viewPanel.getSelectedCellIndex() != cellIndex) {
            viewPanel.setSelectedCellIndex(cellIndex);
            viewPanel.repaint();
        }
        // The popup is checked on both press and release because Swing platforms differ in which
        // of the two is the popup trigger.
        maybePopup(e);
    }

    public void mouseReleased(MouseEvent e) {
        maybePopup(e);
    }

    private void maybePopup(MouseEvent e) {
        if (e.isPopupTrigger() && doc != null) {
            JPopupMenu pop = new JPopupMenu();
            viewPanel.makeEditMenu(pop, false, this);
            pop.addSeparator();
            // The Window item is always listed, but disabled when the panel is not detachable or
            // the canvas is already in a window.
            pop.add(windowAction).setEnabled(viewPanel.isDetachable() && !isInWin());
            pop.show(this, e.getX(), e.getY());
        }
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseMoved(MouseEvent e) {
    }

    /**
     * Moves, zooms or turns the view as the navigation mode of the panel says.
     */
    public void mouseDragged(MouseEvent e) {
        if (last == null || !isEnabled() || doc == null) {
            return;
        }
        int dx = e.getX() - last.x;
        int dy = e.getY() - last.y;
        last = e.getPoint();
        String mode = viewPanel.getNavmode();
        if (mode.equals("translate")) {
            panX += dx;
            panY += dy;
        } else if (mode.equals("zoom")) {
            // Exponential, so the zoom stays positive: dragging 100 px up multiplies it by e
            // (about 2.72), 100 px down divides it by e.
            zoom *= Math.exp(-dy / 100.0);
        } else if (mode.equals("rotZ")) {
            rotate(0, 0, 1, dx / 100.0);
        } else if (mode.equals("rot3d")) {
            // The axis (dy, dx, 0) lies across the drag and the angle is length / 100 radians: a
            // 100 px drag turns 1 radian. A zero-length drag is skipped.
            double len = Math.sqrt(dx * dx + dy * dy);
            if (len > 0) {
                rotate(dy, dx, 0, len / 100.0);
            }
        } else {
            // Any other mode zooms with vertical and turns with horizontal movement at once.
            zoom *= Math.exp(-dy / 100.0);
            rotate(0, 0, 1, dx / 100.0);
        }
        repaint();
    }

    /** Turns the view around an axis through the middle of the molecule. */
    private void rotate(double x, double y, double z, double phi) {
        MoleculeGraph mol = moleculeShown();
        if (mol == null || mol.getAtomCount() == 0) {
            return;
        }
        if (painter == null) {
            painter = viewPanel.createMolPainter(doc);
        }
        CTransform3D r = new CTransform3D();
        r.setRotation(x, y, z, phi);
        CTransform3D t = painter.getRTransform();
        // The new turn is added onto the painter's current one, about the molecule's bounds
        // center; it is also stored in the document, which resetView() clears.
        t.mul(r);
        t.setRotationCenter(boundsCenter(mol));
        painter.setRTransform(t);
        doc.setViewTransform(t);
    }
}
