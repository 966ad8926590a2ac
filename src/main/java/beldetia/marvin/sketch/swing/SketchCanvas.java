package beldetia.marvin.sketch.swing;

import beldetia.formats.MolExporter;
import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.AbstractSelectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.MolJoin;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.graphics.MNameTextBox;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The drawing area of the sketcher. It paints the document of its editor (with the pointed
 * object, the selection, the floating fragment and what the current mode is drawing) and passes
 * the pointer events to the current sketch mode, with the pointer position in view coordinates.
 * The drawing is scrolled: the corner is the pixel position (at the panel's scale, y down) shown
 * at the top left of the canvas.
 */
public class SketchCanvas extends JPanel implements MouseListener, MouseMotionListener, PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    /**
     * Orange with alpha 110 of 255, so atoms and bonds under the highlight stay visible.
     */
    private static final Color SELECTION_COLOR = new Color(255, 140, 0, 110);

    private final SketchPanel panel;
    private final MolPainter painter;
    private final MolEditor editor;
    private final Point corner = new Point();
    private Dimension prefsize = new Dimension(480, 400);
    private boolean pointerInside;
    private Point pressPoint;

    /**
     * Creates the canvas of a panel, with an editor of an empty molecule.
     * @param panel the sketcher panel
     */
    public SketchCanvas(SketchPanel panel) {
        this.panel = panel;
        painter = new MolPainter(panel.painterCommon);
        editor = new MolEditor(new MDocument(new Molecule()), painter);
        editor.addSelectionChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                SketchCanvas.this.panel.updateSketcherMenus();
            }
        });
        setBackground(Color.white);
        setOpaque(true);
        addMouseListener(this);
        addMouseMotionListener(this);
        // The canvas listens to the panel for scale and display option changes.
        panel.addPropertyChangeListener(this);
    }

    /**
     * Gets the editor of the canvas.
     * @return the editor
     */
    public MolEditor getEditor() {
        return editor;
    }

    /**
     * Gets the painter of the canvas.
     * @return the painter
     */
    public MolPainter getPainter() {
        return painter;
    }

    /**
     * Gets the molecule drawn.
     * @return the molecule
     */
    public Molecule getMol() {
        return editor.getMol();
    }

    /**
     * Starts drawing another molecule.
     * @param mol the molecule
     */
    public void setMol(Molecule mol) {
        editor.setMol(mol);
        reset();
        // The scroll bars are set after reset, once the floating fragment is gone.
        panel.setScrollbars();
    }

    /**
     * Gets the molecule the current mode puts in.
     * @return the molecule, or null
     */
    public Molecule getPiece() {
        return editor.getPiece();
    }

    /**
     * Sets the sketch mode.
     * @param sm the mode
     * @param keepSame true to keep the current mode if it is the same tool with the same object
     */
    public void setSketchMode(SketchMode sm, boolean keepSame) {
        editor.setSketchMode(sm, keepSame);
        // The cursor is read back from the editor, because keepSame may leave the old mode in
        // place.
        setCursor(Cursor.getPredefinedCursor(editor.getSketchMode().isSelector()
                                             ? Cursor.DEFAULT_CURSOR : Cursor.CROSSHAIR_CURSOR));
        panel.updateSketcherMenus();
        repaint();
    }

    // ------------------------------------------------------------------ scrolling and sizes

    /**
     * Gets the scroll position.
     * @return the pixel position shown at the top left corner
     */
    public Point getCorner() {
        // A copy is returned, so callers cannot move the scroll position without setCorner.
        return new Point(corner);
    }

    /**
     * Scrolls the drawing.
     * @param x the horizontal pixel position shown at the left side
     * @param y the vertical pixel position shown at the top
     * @param andonly true when only the position changes (scrolling), not the drawing
     */
    public void setCorner(int x, int y, boolean andonly) {
        corner.setLocation(x, y);
        // the painter's origin follows at once: the page and pointer positions read before the
        // next paint are those of the new corner
        painter.setScreenOrigin(new DPoint3(-x, -y, 0));
        repaint();
    }

    /**
     * Sets the size the canvas asks for.
     * @param d the size
     */
    public void setPrefsize(Dimension d) {
        // Copies are made both ways so the stored size cannot be changed from outside.
        prefsize = new Dimension(d);
    }

    /**
     * Gets the size the canvas asks for.
     * @return the size
     */
    public Dimension getPreferredSize() {
        return new Dimension(prefsize);
    }

    /**
     * Sets the size of the atom labels and the spacing of the lines of multiple bonds.
     * @param atomSize the label size in Angstroms
     * @param bondSpacing the spacing, relative to the bond length
     */
    public void setAtomAndBondSizes(double atomSize, double bondSpacing) {
        painter.setAtomSize(atomSize);
        painter.getCommon().setBondSpacing(bondSpacing);
        // The fonts depend on the atom size, so they are rebuilt after it changes.
        painter.resetFonts();
        repaint();
    }

    private void placePainter() {
        // A panel scale of zero or less falls back to DEFAULT_SCALE.
        painter.setScale(panel.getScale() > 0 ? panel.getScale() : SketchPanel.DEFAULT_SCALE);
        painter.setScreen(getSize());
        // A negative corner as origin puts page pixel (corner.x, corner.y) at canvas pixel (0, 0).
        painter.setScreenOrigin(new DPoint3(-corner.x, -corner.y, 0));
    }

    /**
     * Gets the view position of a point of the canvas.
     */
    private DPoint3 toView(int x, int y) {
        double s = painter.getScale();
        // Canvas pixels become view units with y turned up. At scale 20 with corner (100, 40),
        // pixel (60, 20) gives (8, -3).
        return new DPoint3((x + corner.x) / s, -(y + corner.y) / s, 0);
    }

    /**
     * Gets the pointer position in molecule coordinates, where a mode's molecule is put.
     * @return the position
     */
    public DPoint3 getPointerPos() {
        return editor.getMolFromScreenPos(editor.getPointerPos());
    }

    // ------------------------------------------------------------------ painting

    /**
     * Paints the drawing: the document, the selection, the pointed object, the floating
     * fragment and what the mode draws, and the text typed into the drawing.
     */
    protected void paintComponent(Graphics g0) {
        Graphics2D g = (Graphics2D) g0;
        g.setColor(painter.getBackground());
        // The background is filled here, so the image written by saveImage also gets it.
        g.fillRect(0, 0, getWidth(), getHeight());
        // The painter is placed before each paint because the size and the scroll may have changed
        // since the last one.
        placePainter();
        SketchMode sm = editor.getSketchMode();
        if (sm instanceof AbstractSelectSM) {
            ((AbstractSelectSM) sm).prepareMolPaint();
        }
        MDocument doc = editor.getDocument();
        // The name boxes are updated before the document is painted, so they show the current
        // name.
        updateNameBoxes(doc);
        painter.paintDocument(g, doc, null);
        paintSelection(g);
        MDocument cf = editor.getCurfrag();
        MoleculeGraph frag = cf.getMainMoleculeGraph();
        // A non-empty current fragment that is not the selection floats with the pointer.
        // Otherwise the mode's molecule is shown as a preview only while the pointer is inside,
        // nothing floats, no object is pointed at and no persistent move is on.
        boolean floatingNew = !frag.isEmpty() && !(frag instanceof SelectionMolecule);
        MolJoin join = null;
        if (floatingNew) {
            painter.paintMolecule(g, (Molecule) frag);
            join = editor.calcJoin(frag);
        } else if (sm != null && pointerInside && cf.isEmpty() && sm.isFloatingObjectPainted()
                   && !editor.isMoveModePersistent()) {
            Molecule m = sm.getMol();
            if (m != null && editor.getPointedObject() == null) {
                painter.paintMolecule(g, m);
                join = editor.calcJoin(m);
                frag = m;
            }
        }
        PointedObject po = editor.getPointedObject();
        if (po != null && sm != null) {
            // highlightMe may replace the join. The fragment is passed only when a new fragment
            // floats.
            join = po.highlightMe(g, sm, join, floatingNew ? frag : null, editor);
        }
        if (join != null && !join.isEmpty() && sm != null) {
            sm.hilitJoins(join, painter, frag, getMol(), editor.getStickdst(), g);
        }
        if (sm != null && sm.isTemporaryObjectPaintingNeeded()) {
            sm.paintTemporaryObject(g);
        }
        if (sm instanceof AbstractSelectSM) {
            ((AbstractSelectSM) sm).paintTemps1(g);
        }
        String keyin = panel.getKeyinString();
        if (keyin != null && keyin.length() > 0) {
            g.setColor(Color.blue);
            // The baseline sits at ascent + 2, so the whole typed text shows at the top left.
            g.drawString(keyin, 4, g.getFontMetrics().getAscent() + 2);
        }
    }

    private void paintSelection(Graphics2D g) {
        SelectionMolecule sel = editor.getSelectionMolecule();
        if (sel.isEmpty()) {
            return;
        }
        CTransform3D t = painter.getTransformMatrix();
        // The highlight width is a quarter of the scale. At scale 20 that is a 5 px stroke and 10
        // px dots.
        double r = painter.getScale() * 0.25;
        // The color and stroke are saved here and restored at the end, so later painting is not
        // affected.
        Color c = g.getColor();
        Stroke s = g.getStroke();
        g.setColor(SELECTION_COLOR);
        g.setStroke(new BasicStroke((float) r, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        Molecule mol = getMol();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // A bond is highlighted only when both of its atoms are selected.
            if (b.getAtom1().isSelected() && b.getAtom2().isSelected()) {
                DPoint3 p = b.getAtom1().getLocation(), q = b.getAtom2().getLocation();
                t.transform(p);
                t.transform(q);
                g.draw(new Line2D.Double(p.x, p.y, q.x, q.y));
            }
        }
        for (int i = 0; i < sel.getAtomCount(); i++) {
            DPoint3 p = sel.getAtom(i).getLocation();
            t.transform(p);
            g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
        }
        g.setStroke(s);
        g.setColor(c);
    }

    /**
     * Writes the name of the molecule into its name boxes.
     */
    private void updateNameBoxes(MDocument doc) {
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            if (o instanceof MNameTextBox) {
                String name;
                try {
                    // An empty molecule gets "" without asking for a name. A naming failure also
                    // gives "".
                    name = getMol().isEmpty() ? "" : getMol().toFormat("name");
                } catch (RuntimeException e) {
                    name = "";
                }
                // The text is set only when it differs.
                if (!name.equals(((MNameTextBox) o).getText())) {
                    ((MNameTextBox) o).setText(name);
                }
            }
        }
    }

    /**
     * Repaints the text typed into the drawing.
     */
    public void repaintKeyinString() {
        repaint();
    }

    // ------------------------------------------------------------------ pointer events

    private void setPointer(MouseEvent e) {
        placePainter();
        editor.setPointer(toView(e.getX(), e.getY()), e.getModifiers());
    }

    /**
     * A press goes to the current mode; the right button opens the pop-up menu.
     */
    public void mousePressed(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        // The canvas takes the focus so that typed keys reach the sketcher.
        requestFocusInWindow();
        // The pointer is set so the pop-up refers to the object under it. The mode gets no press,
        // and pressPoint stays null, so the drags that follow are ignored.
        if (e.isPopupTrigger() || SwingUtilities.isRightMouseButton(e)) {
            setPointer(e);
            editor.pntAB(false);
            panel.showPopup(e);
            return;
        }
        setPointer(e);
        // pressPoint marks that the mode got the press. Drags and releases without it are ignored.
        pressPoint = e.getPoint();
        editor.dragged = false;
        SketchMode sm = editor.getSketchMode();
        if (sm != null) {
            // Only a click count of exactly 2 counts as a double click.
            afterEdit(sm.buttonDown(e.getClickCount() == 2, e.getModifiers()));
        }
    }

    /**
     * A release goes to the current mode; a molecule it changed (also by a branch from a clicked
     * atom, for which the mode returns 0) is followed as an edit.
     */
    public void mouseReleased(MouseEvent e) {
        if (!isEnabled() || SwingUtilities.isRightMouseButton(e)) {
            return;
        }
        setPointer(e);
        SketchMode sm = editor.getSketchMode();
        if (sm != null && pressPoint != null) {
            // The molecule's change count is compared around buttonUp, so a change is followed as
            // an edit even when the mode returns 0.
            int cc = editor.getMol().getGrinvCC();
            int res = sm.buttonUp(e.getModifiers(), true);
            afterEdit(editor.getMol().getGrinvCC() != cc ? 2 : res);
        }
        pressPoint = null;
        editor.dragged = false;
        editor.pntAB(false);
        repaint();
    }

    /**
     * A drag goes to the current mode; with the control key it is a copy drag.
     */
    public void mouseDragged(MouseEvent e) {
        if (!isEnabled() || pressPoint == null) {
            return;
        }
        setPointer(e);
        // A drag event at the press point itself does not count as dragging.
        if (!e.getPoint().equals(pressPoint)) {
            editor.dragged = true;
        }
        SketchMode sm = editor.getSketchMode();
        if (sm != null) {
            // Control makes a copy drag only in modes that are not selectors.
            boolean copy = (e.getModifiers() & InputEvent.CTRL_MASK) != 0 && !sm.isSelector();
            if (copy ? sm.pointerCopyDrag(e.getModifiers()) : sm.pointerDrag(e.getModifiers())) {
                repaint();
            }
        }
    }

    /**
     * A move finds the object under the pointer and goes to the current mode.
     */
    public void mouseMoved(MouseEvent e) {
        if (!isEnabled()) {
            return;
        }
        setPointer(e);
        pointerInside = true;
        SketchMode sm = editor.getSketchMode();
        editor.pntAB(false);
        if (sm != null) {
            sm.moveTo(getPointerPos());
            sm.pointerMove(e.getModifiers());
        }
        repaint();
    }

    public void mouseEntered(MouseEvent e) {
        pointerInside = true;
    }

    public void mouseExited(MouseEvent e) {
        pointerInside = false;
        // While a button is held, the pointed object is kept so the drag can go on with it.
        if (pressPoint == null) {
            editor.setPointedObject(null);
        }
        repaint();
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Follows an edit of a mode: 2 means the molecule changed.
     */
    private void afterEdit(int res) {
        // 2 means the molecule changed. Any other non-zero value updates only the menus, and 0
        // only repaints.
        if (res == 2) {
            moleculeChanged();
        } else if (res != 0) {
            panel.updateSketcherMenus();
        }
        repaint();
    }

    private void moleculeChanged() {
        panel.updateControls();
        panel.setScrollbars(false, true);
        repaint();
    }

    // ------------------------------------------------------------------ commands of the panel

    /**
     * Takes back the last edit.
     */
    public void undo() {
        if (editor.undo()) {
            restored();
        }
    }

    /**
     * Redoes the last undone edit.
     */
    public void redo() {
        if (editor.redo()) {
            restored();
        }
    }

    /**
     * Follows a state taken from the history: its scale and the range of its scroll bars come
     * back.
     */
    private void restored() {
        // The scale comes back before the scroll bars are set from the stored range.
        restoreScale();
        int[] range = editor.getScrollBarValuesFromHist();
        // With no stored range, the restored state is followed like any molecule change.
        if (range == null) {
            moleculeChanged();
            return;
        }
        panel.updateControls();
        panel.setScrollbarsAfterUndo(getCorner(), range);
        repaint();
    }

    private void restoreScale() {
        double s = editor.getHistoryScale();
        // A history scale of zero or less, or the current one, leaves the scale alone.
        if (s > 0 && s != panel.getScale()) {
            panel.setScale(s);
        }
    }

    /**
     * Drops what the mode was in the middle of and the floating fragment.
     */
    public void reset() {
        SketchMode sm = editor.getSketchMode();
        if (sm != null) {
            sm.reset();
        }
        editor.clearCurfrag();
        editor.pntAB(true);
        repaint();
    }

    /**
     * Stops the canvas: what was in the middle of being done is dropped.
     */
    public void stop() {
        reset();
    }

    /**
     * Deletes the selection.
     */
    public void delSel() {
        // Only an actual deletion is put into the history.
        if (editor.deleteSelection()) {
            editor.historize();
            moleculeChanged();
        }
    }

    /**
     * Selects everything.
     */
    public void selectAll() {
        editor.selectAll();
        repaint();
    }

    /**
     * Cleans the drawing in a dimension: the selection if only a part is selected, else all.
     * @param dim 2 or 3
     */
    public void clean(int dim) {
        Molecule mol = getMol();
        // The molecule's lock is held for the whole clean.
        synchronized (mol.getLock()) {
            // Only a partial selection is cleaned by itself, without options. No selection or a
            // full one cleans the whole molecule with the panel's options.
            if (editor.hasSelection() && !editor.isAllSelected()) {
                editor.getSelectionMolecule().clean(dim, null);
            } else {
                mol.clean(dim, panel.getCleanOpts(dim));
            }
        }
        editor.setDocumentEdited();
        editor.historize();
        moleculeChanged();
    }

    /**
     * Aromatizes the molecule.
     * @param method the aromatization method
     */
    public void aromatize(int method) {
        getMol().aromatize(method);
        editor.setDocumentEdited();
        editor.historize();
        moleculeChanged();
    }

    /**
     * Turns the aromatic bonds of the molecule into single and double bonds.
     */
    public void dearomatize() {
        // Only a change is put into the history, but the controls are updated in either case.
        if (getMol().dearomatize()) {
            editor.setDocumentEdited();
            editor.historize();
        }
        moleculeChanged();
    }

    /**
     * Adds the implicit hydrogens as atoms, or turns the hydrogen atoms back into implicit
     * ones.
     * @param flags the kinds of hydrogens removed (as {@link MoleculeGraph#implicitizeHydrogens(int)}
     *        takes them)
     * @param add true to add, false to remove
     */
    public void hydrogenize(int flags, boolean add) {
        Molecule mol = getMol();
        if (add) {
            mol.addExplicitHydrogens();
        } else {
            mol.implicitizeHydrogens(flags);
        }
        editor.unselect();
        editor.setDocumentEdited();
        editor.historize();
        moleculeChanged();
    }

    /**
     * Numbers the atoms of a reaction (or molecule) with map numbers: the atoms without one get
     * the next free numbers.
     * @param mode the mapping mode
     */
    public void mapAtoms(int mode) {
        Molecule mol = getMol();
        // next starts at the highest map number used. With maps 0, 3, 0, 5, next is 5, and the two
        // unmapped atoms get 6 and 7 unless they are hydrogens, which stay unmapped.
        int next = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            next = Math.max(next, mol.getAtom(i).getAtomMap());
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (a.getAtomMap() == 0 && a.getAtno() != 1) {
                a.setAtomMap(++next);
            }
        }
        editor.setDocumentEdited();
        editor.historize();
        repaint();
    }

    /**
     * Removes the map numbers of the atoms.
     */
    public void unmapAtoms() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            mol.getAtom(i).setAtomMap(0);
        }
        editor.setDocumentEdited();
        editor.historize();
        repaint();
    }

    /**
     * Writes the drawing as an image into the file chosen in the panel's image tool, in its
     * format (a vector or text format through the exporter, others as a picture of the canvas).
     */
    public void saveImage() {
        File f = panel.getSaveImageTool().getImageFile();
        String format = panel.getSaveImageTool().getFormat();
        if (f == null) {
            return;
        }
        try {
            OutputStream out = new FileOutputStream(f);
            try {
                // Formats that ImageIO can write are drawn from the canvas. Others go through the
                // exporter, and a null format is exported as "png".
                if (format != null && ImageIO.getImageWritersByFormatName(format).hasNext()) {
                    // At least 1×1 pixels, since BufferedImage rejects a zero size. The image has
                    // no alpha channel, and paintComponent fills its background.
                    BufferedImage img = new BufferedImage(Math.max(1, getWidth()), Math.max(1, getHeight()),
                                                          BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = img.createGraphics();
                    paintComponent(g);
                    g.dispose();
                    ImageIO.write(img, format, out);
                } else {
                    MolExporter ex = new MolExporter(out, format != null ? format : "png");
                    ex.write(getMol());
                    ex.close();
                }
            } finally {
                // The stream is closed even when writing fails. An IOException from opening,
                // writing or closing is shown through the error display.
                out.close();
            }
        } catch (IOException e) {
            panel.getErrorDisplay().error("Cannot save the image " + f, e);
        }
    }

    /**
     * Shows the properties of graphical objects (color, line thickness) for editing.
     * @param objects the objects
     */
    public void showObjectPropertiesDialog(MObject[] objects) {
        // This JDialog constructor makes a modeless dialog, so setVisible returns at once.
        JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "Properties");
        beldetia.marvin.sketch.swing.modules.MObjectPropertiesPanel p =
                new beldetia.marvin.sketch.swing.modules.MObjectPropertiesPanel(panel, objects, dialog);
        p.setCloseOnApply(true);
        dialog.setContentPane(p);
        dialog.pack();
        dialog.setLocationRelativeTo(this);
        dialog.setVisible(true);
    }

    /**
     * A property of the panel changed (the scale, the display options): the drawing is painted
     * again.
     * @param e the change
     */
    public void propertyChange(PropertyChangeEvent e) {
        // The fonts are rebuilt only for scale and display option changes. Any other property just
        // repaints.
        if ("scale".equals(e.getPropertyName()) || "dispopts".equals(e.getPropertyName())) {
            painter.resetFonts();
        }
        repaint();
    }
}
