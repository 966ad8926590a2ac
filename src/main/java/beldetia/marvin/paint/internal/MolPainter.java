package beldetia.marvin.paint.internal;

import beldetia.marvin.paint.DispOptConsts;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.sgroup.DataSgroup;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;

/**
 * Paints a molecule from its 2D coordinates (3D ones are projected onto the xy plane) onto a
 * Graphics2D: bonds as lines (double, triple, aromatic, wedges, wavy and any bonds), atom
 * labels with implicit hydrogens and charges, S-group brackets with their subscripts and data
 * S-group texts, scaled and placed on the screen area.
 */
public class MolPainter {

    private final MolPainterCommon common;
    private Color background = Color.white;
    private boolean transparent;
    /**
     * Label font size in Angstroms. The label room around bounds is 2 * atomSize, which is 0.8 by
     * default.
     */
    private double atomSize = 0.4;
    private boolean centralized;
    /** The screen position of the origin of the view when the canvas fixes it, or null. */
    private DPoint3 fixedOrigin;
    /**
     * Default scale, restored by resetMolPainter.
     */
    private double scale = 28;
    private Dimension screen;
    private final CTransform3D rtransform = new CTransform3D();
    /**
     * Caches whether rtransform differs from the identity. sx and sy read it, so it must be
     * current before they are used.
     */
    private boolean rotated = false;
    // screen positions and SSSR ring indexes of the atoms of the molecule being painted
    private DPoint3[] screenPts;
    /**
     * Filled by paintGraph and read by sideOf while the bonds are painted.
     */
    private int[][] atomRings;

    // molecule bounds in Angstroms, with the room left for labels
    private double minX, minY, maxX, maxY;
    private double pad;

    /**
     * Creates a painter.
     * @param common the display settings
     */
    public MolPainter(MolPainterCommon common) {
        this.common = common;
    }

    /**
     * Gets the display settings.
     * @return the settings
     */
    public MolPainterCommon getCommon() {
        return common;
    }

    /**
     * Sets the background color; labels and bonds are drawn in a color that contrasts with it.
     * @param c the background
     */
    public void setBackground(Color c) {
        background = c;
    }

    /**
     * Gets the background color.
     * @return the background
     */
    public Color getBackground() {
        return background;
    }

    /**
     * Sets whether the background is transparent.
     * @param t true if it is
     */
    public void setTransparent(boolean t) {
        transparent = t;
    }

    /**
     * Sets the atom label size.
     * @param s the font size in Angstroms
     */
    public void setAtomSize(double s) {
        atomSize = s;
    }

    /**
     * Sets whether the molecule is centered on the screen; otherwise its bounds start at the top
     * left corner.
     * @param c true to center it
     */
    public void setCentralized(boolean c) {
        centralized = c;
    }

    /**
     * Fixes the screen position of the origin of the view (the sketcher scrolls its drawing
     * this way), or lets the painter place the molecule again.
     * @param o the position in pixels, or null to place the molecule by its bounds
     */
    public void setScreenOrigin(DPoint3 o) {
        fixedOrigin = o != null ? new DPoint3(o) : null;
        if (o != null) {
            // The origin takes effect at once for getScreenOrigin and the transforms. With null,
            // ox and oy keep their values until paintGraph places the molecule.
            ox = o.x;
            oy = o.y;
        }
    }

    /**
     * Gets the screen position of the origin of the view, as the last painting placed it.
     * @return the position in pixels
     */
    public DPoint3 getScreenOrigin() {
        // Before any painting, and without a fixed origin, this is 0, 0.
        return new DPoint3(ox, oy, 0);
    }

    /**
     * Gets the transformation from view coordinates (molecule coordinates after the rotation
     * of the view) to screen pixels: the scale with y turned down, and the origin.
     * @return a new transformation
     */
    public CTransform3D getViewToScreenTransform() {
        CTransform3D t = new CTransform3D();
        t.m00 = scale;
        // y is negated because screen y runs down. At scale 28 with origin (100, 200), view point
        // (1, 2) goes to (128, 144).
        t.m11 = -scale;
        t.m22 = scale;
        t.m03 = ox;
        t.m13 = oy;
        return t;
    }

    /**
     * Sets the scale.
     * @param s pixels per Angstrom
     */
    public void setScale(double s) {
        scale = s;
    }

    /**
     * Gets the scale.
     * @return pixels per Angstrom
     */
    public double getScale() {
        return scale;
    }

    /**
     * Sets the size of the area to paint on.
     * @param d the size in pixels
     */
    public void setScreen(Dimension d) {
        screen = new Dimension(d);
    }

    /**
     * Computes the bounds of a molecule, which {@link #maxScale(Dimension)} and
     * {@link #getBounds()} use.
     * @param mol the molecule
     * @param selectedOnly only the selected atoms count
     * @param noLabelRoom leave no room for atom labels around the atoms
     */
    public void setBoundsFor(MoleculeGraph mol, boolean selectedOnly, boolean noLabelRoom) {
        // The bounds start reversed, so the first counted atom sets both ends. If no atom counts,
        // minX > maxX remains and is caught below.
        minX = minY = Double.MAX_VALUE;
        maxX = maxY = -Double.MAX_VALUE;
        // the bounds of the molecule as it is shown: turned by the view's rotation
        boolean turned = !rtransform.equals(new CTransform3D());
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            if (selectedOnly && !a.isSelected()) {
                continue;
            }
            DPoint3 p = turned ? view(a) : null;
            double x = turned ? p.x : a.getX(), y = turned ? p.y : a.getY();
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        // S-groups widen the bounds only when the whole molecule counts, never for a selection.
        if (mol instanceof Molecule && !selectedOnly) {
            addSgroupBounds((Molecule) mol);
        }
        if (minX > maxX) {
            // An empty molecule or empty selection collapses the bounds to the origin.
            minX = maxX = minY = maxY = 0;
        }
        // a label such as "OH" reaches about two label heights to the side of its atom
        pad = noLabelRoom ? 0 : 2 * atomSize;
    }

    private double boundsWidth() {
        // The 0.5 Angstrom minimum keeps a lone atom from giving zero width and an infinite
        // maxScale. One atom gives 1.6 with label room and 0.5 without.
        return Math.max(maxX - minX + 2 * pad, 0.5);
    }

    private double boundsHeight() {
        return Math.max(maxY - minY + 2 * pad, 0.5);
    }

    /**
     * Gets the largest scale at which the molecule bounds fit in an area.
     * @param d the area
     * @return pixels per Angstrom
     */
    public double maxScale(Dimension d) {
        // The smaller ratio makes both sides fit. A 400x300 area with 10x5 Angstrom bounds gives
        // min(40, 60) = 40.
        return Math.min(d.width / boundsWidth(), d.height / boundsHeight());
    }

    /**
     * Gets the rectangle that the molecule bounds take at the current scale.
     * @return the bounds in pixels, starting at 0, 0
     */
    public Rectangle getBounds() {
        return new Rectangle(0, 0, (int) Math.ceil(boundsWidth() * scale),
                             (int) Math.ceil(boundsHeight() * scale));
    }

    /**
     * Paints the molecule of a document.
     * @param g the graphics
     * @param doc the document
     * @param area the part of the graphics to paint on, or null for all of it
     */
    public void paintDocument(Graphics2D g, MDocument doc, Rectangle area) {
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        // Without a main molecule, nothing is painted, not even the objects.
        if (mg == null) {
            return;
        }
        // g.clip intersects with the current clip. The old clip is restored, so the area does not
        // limit the caller's later drawing.
        Shape clip = g.getClip();
        if (area != null) {
            g.clip(area);
        }
        // The graph must be painted first. It sets ox, oy and the font that paintObjects uses, and
        // the objects are drawn over the molecule.
        paintGraph(g, mg);
        paintObjects(g, doc);
        g.setClip(clip);
    }

    private void paintObjects(Graphics2D g, MDocument doc) {
        if (doc.getObjectCount() == 0) {
            return;
        }
        CTransform3D t = getTransformMatrix();
        GraphicsPresentationChooser chooser = new GraphicsPresentationChooser();
        Color fgc = MolPainterCommon.getForeground(background);
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // An object's own color wins. Otherwise the foreground contrasting with the background
            // is used.
            Color c = o.getColor() != null ? o.getColor() : fgc;
            chooser.getGraphicsPainter(o.getClass()).paint(o, g, t, o.isSelected() ? 1 : 0, c,
                                                           background, font);
        }
    }

    /**
     * Forgets the fonts derived for the atom labels, so that the next painting derives them
     * again from the base font.
     */
    public void resetFonts() {
        // A null font makes paintGraph derive both fonts again.
        font = null;
        smallFont = null;
    }

    /**
     * Takes the painter back to its default view: no rotation, the default scale, the molecule
     * placed by its bounds.
     */
    public void resetMolPainter() {
        rtransform.setIdentity();
        rotated = false;
        scale = 28;
        // With no fixed origin, the next painting places the molecule by its bounds.
        fixedOrigin = null;
        resetFonts();
    }

    /**
     * Gets the rectangle the main molecule and the objects of a document take at a scale.
     * @param doc the document
     * @param s the scale, pixels per Angstrom
     * @return the rectangle in pixels, y down
     */
    public Rectangle getBoundsFor(MDocument doc, double s) {
        double[] b = docBounds(doc, false);
        // The top is -maxY because screen y runs down. Bounds {-1, -2, 3, 4} at scale 10 give
        // (-10, -40, 40, 60).
        return new Rectangle((int) Math.floor(b[0] * s), (int) Math.floor(-b[3] * s),
                             (int) Math.ceil((b[2] - b[0]) * s), (int) Math.ceil((b[3] - b[1]) * s));
    }

    private double[] docBounds(MDocument doc, boolean selectedOnly) {
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        for (int i = 0; mg != null && i < mg.getAtomCount(); i++) {
            MolAtom a = mg.getAtom(i);
            if (selectedOnly && !a.isSelected()) {
                continue;
            }
            DPoint3 p = a.getLocation();
            // Bounds are taken in view coordinates, after the rotation, whether or not rotated is
            // set.
            rtransform.transform(p);
            x0 = Math.min(x0, p.x);
            x1 = Math.max(x1, p.x);
            y0 = Math.min(y0, p.y);
            y1 = Math.max(y1, p.y);
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // With selectedOnly, object points are skipped entirely.
            for (int k = 0; k < o.getPointCount() && !selectedOnly; k++) {
                DPoint3 p = o.getPoint(k).getLocation(rtransform);
                x0 = Math.min(x0, p.x);
                x1 = Math.max(x1, p.x);
                y0 = Math.min(y0, p.y);
                y1 = Math.max(y1, p.y);
            }
        }
        if (x0 > x1) {
            // No atoms and no counted points give all zeros, without label room.
            return new double[] {0, 0, 0, 0};
        }
        // The same label room as setBoundsFor: 0.8 Angstrom on each side with the default atom
        // size.
        double p = 2 * atomSize;
        return new double[] {x0 - p, y0 - p, x1 + p, y1 + p};
    }

    /**
     * Zooms to fragments: the scale becomes the largest at which they fit a canvas.
     * @param useSelection true to fit the selected atoms of the fragments
     * @param frags the fragments
     * @param align not used: the fragments are centered
     * @param canvas the size of the canvas
     * @return the rectangle of the fragments at the new scale, its corner relative to the
     *         current corner of the canvas, so scrolling by it centers them
     */
    public Rectangle fitFragment(boolean useSelection, MoleculeGraph[] frags, int align, Dimension canvas) {
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, y1 = -Double.MAX_VALUE;
        for (MoleculeGraph f : frags) {
            // Null fragments are skipped.
            for (int i = 0; f != null && i < f.getAtomCount(); i++) {
                DPoint3 p = f.getAtom(i).getLocation();
                rtransform.transform(p);
                x0 = Math.min(x0, p.x);
                x1 = Math.max(x1, p.x);
                y0 = Math.min(y0, p.y);
                y1 = Math.max(y1, p.y);
            }
        }
        if (x0 > x1) {
            return new Rectangle(0, 0, 0, 0);
        }
        double pad = 2 * atomSize;
        double w = x1 - x0 + 2 * pad, h = y1 - y0 + 2 * pad;
        // Changes the painter's scale. A 600x400 canvas with w = 12 and h = 5 gives min(50, 80) =
        // 50.
        scale = Math.min(canvas.width / w, canvas.height / h);
        // cy is negated because screen y runs down.
        double cx = (x0 + x1) / 2 * scale, cy = -(y0 + y1) / 2 * scale;
        // The corner is the fragments' center at the new scale, minus half the canvas, plus the
        // current origin.
        return new Rectangle((int) Math.round(cx - canvas.width / 2.0 + ox),
                             (int) Math.round(cy - canvas.height / 2.0 + oy),
                             (int) Math.ceil(w * scale), (int) Math.ceil(h * scale));
    }

    /**
     * Gets the size of the pages of a multipage document and of its drawing, at the scale 1.54
     * (pixels for each 1/1.54 Angstrom).
     * @param doc the document
     * @return the size
     */
    public Dimension calcMolMultipageBoundingRectangle(MDocument doc) {
        Dimension pages = calcMolMultipageRectangle(doc);
        double[] b = docBounds(doc, false);
        // A drawing 10 Angstrom wide gives ceil(15.4) = 16 pixels. The larger of the pages and the
        // drawing wins.
        return new Dimension(Math.max(pages.width, (int) Math.ceil((b[2] - b[0]) * 1.54)),
                             Math.max(pages.height, (int) Math.ceil((b[3] - b[1]) * 1.54)));
    }

    /**
     * Gets the size of the pages of a multipage document at the scale 1.54.
     * @param doc the document
     * @return the size
     */
    public Dimension calcMolMultipageRectangle(MDocument doc) {
        beldetia.struc.PageSettings ps = doc.getPageSettings();
        // The page size times the page count. Width 100 in 2 columns gives ceil(308) = 308.
        return new Dimension((int) Math.ceil(ps.getWidth() * ps.getColumnCount() * 1.54),
                             (int) Math.ceil(ps.getHeight() * ps.getRowCount() * 1.54));
    }

    /**
     * Places a name box under a molecule: centered below it, as wide as the box prefers (or as
     * the molecule), one line high.
     * @param g the graphics, or null
     * @param mol the molecule
     * @param box the name box
     */
    public void alignNameBox(Graphics2D g, Molecule mol, beldetia.struc.graphics.MNameTextBox box) {
        // The bounds come from a document holding only a clone of the molecule, so objects of the
        // molecule's own document do not count.
        double[] b = docBounds(new MDocument(mol.cloneMolecule()), false);
        // A positive preferred width wins. Otherwise the box takes the molecule's width, at least
        // 1.54.
        double w = box.getPreferredWidth() > 0 ? box.getPreferredWidth() : Math.max(b[2] - b[0], 1.54);
        double cx = (b[0] + b[2]) / 2;
        // b[1] is the lowest y, including label room. With y up, the box hangs from 0.5 below it
        // down by one line height.
        double top = b[1] - 0.5;
        double lineHeight = 2 * atomSize;
        box.setCorners(new beldetia.struc.MPoint(cx - w / 2, top),
                       new beldetia.struc.MPoint(cx + w / 2, top - lineHeight));
    }

    /**
     * Paints a molecule.
     * @param g the graphics
     * @param mol the molecule
     */
    public void paintMolecule(Graphics2D g, Molecule mol) {
        paintGraph(g, mol);
    }

    // ------------------------------------------------------------ painting

    /** An atom label: the symbol, its hydrogens and charge, and its box around the atom. */
    private static final class Label {
        String symbol;
        int hcount;
        boolean hLeft;
        String charge = "";
        String isotope = "";
        double halfWidth;
        double halfHeight;
        Color color;
    }

    private double ox, oy; // screen position of the origin
    private Color fg;
    private Font font, smallFont;
    private float lineWidth;

    private double sx(MolAtom a) {
        // y is subtracted because screen y runs down. rotated is only current after paintGraph or
        // setRTransform.
        return ox + (rotated ? view(a).x : a.getX()) * scale;
    }

    private double sy(MolAtom a) {
        return oy - (rotated ? view(a).y : a.getY()) * scale;
    }

    /** The position of an atom after the rotation (and zoom) of the view. */
    private DPoint3 view(MolAtom a) {
        DPoint3 p = a.getLocation();
        rtransform.transform(p);
        return p;
    }

    /**
     * Gets the rotation (and zoom) of the view, applied to the coordinates before they are
     * scaled to the screen.
     * @return a copy of the transformation
     */
    public CTransform3D getRTransform() {
        return new CTransform3D(rtransform);
    }

    /**
     * Sets the rotation (and zoom) of the view.
     * @param t the transformation; the identity shows the coordinates as they are
     */
    public void setRTransform(CTransform3D t) {
        rtransform.set(t);
        // Any transform equal to the identity counts as no rotation.
        rotated = !rtransform.equals(new CTransform3D());
    }

    /**
     * Shows the coordinates as they are: no rotation or zoom of the view.
     */
    public void setIdentityTransform() {
        rtransform.setIdentity();
        rotated = false;
    }

    /**
     * Takes the rotation the document was last viewed with, if it has one.
     * @param doc the document
     */
    public void setRTransformFromDocument(MDocument doc) {
        CTransform3D t = doc.getViewTransform();
        if (t != null) {
            setRTransform(t);
        }
    }

    /**
     * Forgets the scale, so that the view that shows the molecule chooses it again (a scale of
     * 0 until then).
     */
    public void initZoom() {
        // Until a scale is set, everything painted lands on the origin, and the line width falls
        // back to 1 pixel.
        scale = 0;
    }

    private void paintGraph(Graphics2D g, MoleculeGraph mol) {
        // Without a set screen, the bounds' size at the current scale is used.
        Dimension scr = screen != null ? screen : getBounds().getSize();
        // Recomputed, because the transform may have changed through getRTransformRef.
        rotated = !rtransform.equals(new CTransform3D());
        // Priority: a fixed origin, then centering, then the top-left placement.
        if (fixedOrigin != null) {
            ox = fixedOrigin.x;
            oy = fixedOrigin.y;
        } else if (centralized) {
            // Width 400, x bounds -2..4 and scale 20 give ox = 200 - 20 = 180, so the middle x = 1
            // lands at 200.
            ox = scr.width / 2.0 - (minX + maxX) / 2 * scale;
            // Plus here because screen y runs down.
            oy = scr.height / 2.0 + (minY + maxY) / 2 * scale;
        } else {
            // The left bound minus pad lands at x = 0. minX -2, pad 0.8 and scale 28 give ox =
            // 78.4.
            ox = (pad - minX) * scale;
            oy = (maxY + pad) * scale;
        }
        int opts = common.getDispopts();
        fg = MolPainterCommon.getForeground(background);
        // At least one pixel wide.
        lineWidth = (float) Math.max(1.0, common.getWireThickness() * scale);
        Font base = common.getBaseFont();
        // At least 4 points. Atom size 0.4 at scale 28 gives 12.32.
        float size = (float) Math.max(4.0, atomSize * scale * 1.1);
        // The fonts are kept across paintings and derived again only when the size or family
        // changes, or after resetFonts.
        if (font == null || font.getSize2D() != size || !font.getFamily().equals(base.getFamily())) {
            font = base.deriveFont(size);
            smallFont = base.deriveFont(font.getSize2D() * 0.7f);
        }
        boolean aa = (opts & DispOptConsts.QUALITY_MASK) != 0;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                           aa ? RenderingHints.VALUE_ANTIALIAS_ON : RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                           aa ? RenderingHints.VALUE_TEXT_ANTIALIAS_ON : RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        // Restored at the end of painting.
        Stroke oldStroke = g.getStroke();
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));

        Molecule m = mol instanceof Molecule ? (Molecule) mol : null;
        int n = mol.getAtomCount();
        Label[] labels = new Label[n];
        // Labels are sized before the bonds, so bonds can stop at label edges. A null label leaves
        // bonds running to the atom center.
        FontMetrics fm = g.getFontMetrics(font);
        for (int i = 0; i < n; i++) {
            labels[i] = makeLabel(mol, m, mol.getAtom(i), opts, fm);
        }
        // SSSR is computed only when there are bonds.
        int[][] sssr = mol.getBondCount() > 0 ? mol.getSSSR() : new int[0][];
        atomRings = mol.getSSSRIdxesForAtoms();
        // Must be filled before the bonds, because sideOf reads it.
        screenPts = new DPoint3[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            screenPts[i] = new DPoint3(sx(a), sy(a), 0);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int i1 = mol.indexOf(b.getAtom1());
            int i2 = mol.indexOf(b.getAtom2());
            g.setColor(common.getBondColor(m != null ? m.getDocument() : null, b, fg));
            paintBond(g, mol, b, labels[i1], labels[i2], sssr);
        }
        AtomLabeller labeller = new AtomLabeller(common);
        labeller.setMol(mol);
        // lonePairs stays null without LP_FLAG, which also keeps the lone pair painter from
        // loading.
        int[] lonePairs = (opts & DispOptConsts.LP_FLAG) != 0 ? countLonePairs(mol) : null;
        MarvinModule lpPainter = lonePairs != null ? (MarvinModule) MarvinModule.load("LonePairPainter", null) : null;
        // Scale with y down and the origin, without the view's rotation.
        CTransform3D screenT = new CTransform3D();
        screenT.m00 = scale;
        screenT.m11 = -scale;
        screenT.m03 = ox;
        screenT.m13 = oy;
        for (int i = 0; i < n; i++) {
            MolAtom a = mol.getAtom(i);
            if (labels[i] != null) {
                paintLabel(g, labels[i], sx(a), sy(a));
            }
            if (lpPainter != null && lonePairs[i] > 0) {
                g.setColor(labels[i] != null ? labels[i].color : fg);
                lpPainter.modfunc(new Object[] {g, new CTransform3D(), screenT, a,
                        Double.valueOf(font.getSize2D() * 0.8), Integer.valueOf(lonePairs[i]),
                        Boolean.valueOf(labels[i] != null && labels[i].hcount > 0), smallFont});
            }
            // the labellers give "_{1,:3}"; the text inside the braces is drawn beside the atom
            String extra = labeller.getLabels(a, i);
            // The braces are dropped and ';' becomes ','. For example, "_{1;2}" becomes "1,2".
            if (extra.startsWith("_{") && extra.endsWith("}")) {
                extra = extra.substring(2, extra.length() - 1).replace(';', ',');
            }
            if (extra.length() > 0) {
                g.setFont(smallFont);
                g.setColor(fg);
                // Drawn half a font size right of the atom and one font size below it.
                g.drawString(extra, (float) (sx(a) + font.getSize2D() * 0.5),
                             (float) (sy(a) + font.getSize2D()));
            }
        }
        if (m != null) {
            // S-groups go last, over bonds and labels.
            paintSgroups(g, m);
        }
        g.setStroke(oldStroke);
    }

    // ------------------------------------------------------------ S-groups

    /** Widens the bounds to the bracket points and detached data fields of the shown S-groups. */
    private void addSgroupBounds(Molecule m) {
        boolean turned = !rtransform.equals(new CTransform3D());
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            // Hidden S-groups do not widen the bounds.
            if (!sg.isVisible()) {
                continue;
            }
            java.util.List<DPoint3> pts = new java.util.ArrayList<DPoint3>();
            for (MBracket b : sg.getBrackets()) {
                for (int k = 0; k < b.getPointCount(); k++) {
                    pts.add(b.getPoint(k).getLocation());
                }
            }
            if (sg instanceof DataSgroup && ((DataSgroup) sg).isDataDetached()) {
                pts.add(((DataSgroup) sg).getAbsoluteXY());
            }
            for (DPoint3 p : pts) {
                if (turned) {
                    rtransform.transform(p);
                }
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
    }

    /** The screen position of a point of the molecule's space. */
    private DPoint3 screen(DPoint3 p) {
        // Works on a copy, so the caller's point is not transformed.
        DPoint3 q = new DPoint3(p.x, p.y, p.z);
        if (rotated) {
            rtransform.transform(q);
        }
        return new DPoint3(ox + q.x * scale, oy - q.y * scale, 0);
    }

    /**
     * Paints the brackets of the shown S-groups with the subscript (such as "n" or a repeat
     * range) below and the superscript (the connectivity "ht" or "hh") above the right bracket,
     * and the text of the data S-groups.
     */
    private void paintSgroups(Graphics2D g, Molecule m) {
        g.setColor(fg);
        for (int i = 0; i < m.getSgroupCount(); i++) {
            Sgroup sg = m.getSgroup(i);
            if (!sg.isVisible()) {
                continue;
            }
            DPoint3[] right = null;
            for (MBracket b : sg.getBrackets()) {
                DPoint3[] p = new DPoint3[b.getPointCount()];
                for (int k = 0; k < p.length; k++) {
                    p[k] = screen(b.getPoint(k).getLocation());
                }
                g.draw(bracketShape(b, p));
                // The rightmost bracket has the largest sum of end x values, which is twice its
                // middle x.
                if (right == null || p[0].x + p[p.length - 1].x > right[0].x + right[right.length - 1].x) {
                    right = p;
                }
            }
            if (right != null) {
                // lo is the end with the larger screen y, the lower one. The subscript goes there
                // and the superscript at the upper end.
                DPoint3 lo = right[0].y > right[right.length - 1].y ? right[0] : right[right.length - 1];
                DPoint3 hi = lo == right[0] ? right[right.length - 1] : right[0];
                g.setFont(smallFont);
                float x = (float) (Math.max(lo.x, hi.x) + lineWidth * 2);
                String sub = sg.getSubscript();
                // Superatoms get no subscript.
                if (sub != null && sg.getType() != Sgroup.ST_SUPERATOM) {
                    g.drawString(sub, x, (float) lo.y + g.getFontMetrics().getAscent() / 2f);
                }
                String sup = sg.getSuperscript();
                // Null, empty and "eu" superscripts are not drawn.
                if (sup != null && sup.length() > 0 && !sup.equals("eu")) {
                    g.drawString(sup, x, (float) hi.y);
                }
            }
            if (sg instanceof DataSgroup) {
                paintData(g, (DataSgroup) sg);
            }
        }
    }

    /**
     * The shape of a bracket given by its screen points: a line with a tick at each end (points 0
     * and 3 the line ends, 1 and 2 the tick ends), or a round one through the middle of the line
     * from tick end to tick end; another polyline through its points.
     */
    private static Shape bracketShape(MBracket b, DPoint3[] p) {
        GeneralPath path = new GeneralPath();
        if (b.getBracketOrientation() == MBracket.ORIENTATION_SINGLE && p.length == 4
                && b.getType() == MBracket.T_ROUND) {
            path.moveTo(p[1].x, p[1].y);
            // The control point 2*mid(p0,p3) - mid(p1,p2) makes the curve pass through the middle
            // of p0-p3 at t = 0.5.
            path.quadTo(p[0].x + p[3].x - (p[1].x + p[2].x) / 2, p[0].y + p[3].y - (p[1].y + p[2].y) / 2,
                        p[2].x, p[2].y);
        } else if (b.getBracketOrientation() == MBracket.ORIENTATION_SINGLE && p.length == 4) {
            // A tick, the line, then the other tick.
            path.moveTo(p[1].x, p[1].y);
            path.lineTo(p[0].x, p[0].y);
            path.lineTo(p[3].x, p[3].y);
            path.lineTo(p[2].x, p[2].y);
        } else {
            path.moveTo(p[0].x, p[0].y);
            for (int k = 1; k < p.length; k++) {
                path.lineTo(p[k].x, p[k].y);
            }
        }
        return path;
    }

    /**
     * Paints the lines of a data S-group as they appear on the screen: a detached field at its
     * place, an attached one below the middle of its atoms; a hidden field not at all.
     */
    private void paintData(Graphics2D g, DataSgroup d) {
        if (d.getDisplayedLines() == DataSgroup.HIDDEN || d.getDataLineCount() == 0) {
            return;
        }
        DPoint3 p;
        if (d.isDataDetached()) {
            p = d.getAbsoluteXY();
        } else {
            p = new DPoint3();
            d.getObjectsMiddle(p);
            // An attached field sits 2 * atomSize below the middle of its objects, which is 0.8
            // Angstrom by default.
            p.y -= 2 * atomSize;
        }
        DPoint3 s = screen(p);
        g.setFont(smallFont);
        FontMetrics fm = g.getFontMetrics();
        // A positive count caps the lines shown. A count of zero or less, other than HIDDEN, shows
        // all of them.
        int lines = d.getDisplayedLines() > 0 ? Math.min(d.getDisplayedLines(), d.getDataLineCount())
                : d.getDataLineCount();
        for (int k = 0; k < lines; k++) {
            // The first baseline is one ascent down, so the text hangs below the point.
            g.drawString(d.getLineOnScreen(k), (float) s.x, (float) (s.y + fm.getAscent() + k * fm.getHeight()));
        }
    }

    /**
     * Decides whether an atom gets a label and what it shows: hetero atoms, charged, isotope and
     * radical atoms, lone atoms, and carbons as the carbon visibility option says; implicit
     * hydrogens as the implicit H level says.
     */
    private Label makeLabel(MoleculeGraph mol, Molecule m, MolAtom a, int opts, FontMetrics fm) {
        // 3D molecules without ATSYM_FLAG get no labels at all.
        if ((opts & DispOptConsts.ATSYM_FLAG) == 0 && mol.getDim() == 3) {
            return null;
        }
        boolean carbon = a.getAtno() == 6;
        int nlig = a.getBondCount();
        boolean special = a.getCharge() != 0 || a.getMassno() != 0 || a.getRadical() != 0;
        String alias = a.getAliasstr();
        boolean hasAlias = alias != null && alias.length() > 0;
        // Only bonded plain carbons without an alias can be hidden. A lone carbon, or one with a
        // charge, isotope or radical, is always labelled.
        if (carbon && !special && nlig > 0 && !hasAlias) {
            int cv = opts & DispOptConsts.CARBON_VIS_MASK;
            boolean show = cv == DispOptConsts.CARBON_VIS_ON
                    || (cv == DispOptConsts.CARBON_VIS_INCHAIN && isLinear(a));
            if (!show) {
                return null;
            }
        }
        Label l = new Label();
        l.symbol = hasAlias ? alias : a.getSymbol();
        int hlevel = opts & DispOptConsts.IMPLICITH_MASK;
        // HETEROTERM shows H on heteroatoms and on carbons with at most one bond.
        boolean showH = hlevel == DispOptConsts.IMPLICITH_ALL
                || (hlevel == DispOptConsts.IMPLICITH_HETERO && !carbon)
                || (hlevel == DispOptConsts.IMPLICITH_HETEROTERM && (!carbon || nlig <= 1));
        // An alias never shows hydrogens.
        l.hcount = showH && !hasAlias ? a.getImplicitHcount() : 0;
        double dx = 0;
        for (int j = 0; j < nlig; j++) {
            dx += a.getLigand(j).getX() - a.getX();
        }
        // The sum of the ligands' x offsets. Ligands mostly to the right put H on the left, so an
        // O with its ligand at +1.2 reads "HO". A sum of zero or less puts H on the right.
        l.hLeft = nlig > 0 && dx > 1e-6;
        int c = a.getCharge();
        if (c != 0) {
            // Charge -2 gives "2-" and +1 gives "+".
            l.charge = (Math.abs(c) > 1 ? String.valueOf(Math.abs(c)) : "") + (c > 0 ? "+" : "-");
        }
        if (a.getMassno() != 0) {
            l.isotope = String.valueOf(a.getMassno());
        }
        // The line width is added as a margin, so bonds stop short of the text.
        l.halfWidth = fm.stringWidth(l.symbol) / 2.0 + lineWidth;
        l.halfHeight = fm.getAscent() / 2.0 + lineWidth;
        l.color = m != null ? common.getAtomColor(m, a, fg) : fg;
        return l;
    }

    /** Tells whether a carbon lies in a straight chain (two bonds at about 180 degrees). */
    private static boolean isLinear(MolAtom a) {
        if (a.getBondCount() != 2) {
            return false;
        }
        MolAtom p = a.getLigand(0), q = a.getLigand(1);
        double x1 = p.getX() - a.getX(), y1 = p.getY() - a.getY();
        double x2 = q.getX() - a.getX(), y2 = q.getY() - a.getY();
        double cos = (x1 * x2 + y1 * y2) / Math.sqrt((x1 * x1 + y1 * y1) * (x2 * x2 + y2 * y2));
        // The limit allows up to about 168.5 degrees. A ligand on the atom itself gives NaN, which
        // counts as not linear.
        return cos < -0.98;
    }

    private void paintLabel(Graphics2D g, Label l, double x, double y) {
        FontMetrics fm = g.getFontMetrics(font);
        FontMetrics sfm = g.getFontMetrics(smallFont);
        g.setColor(l.color);
        // The baseline half an ascent below the atom centers the symbol on it.
        double base = y + fm.getAscent() / 2.0 - 1;
        double left = x - fm.stringWidth(l.symbol) / 2.0;
        double right = left + fm.stringWidth(l.symbol);
        g.setFont(font);
        g.drawString(l.symbol, (float) left, (float) base);
        if (l.isotope.length() > 0) {
            g.setFont(smallFont);
            // The isotope goes left of the symbol, raised.
            left -= sfm.stringWidth(l.isotope);
            g.drawString(l.isotope, (float) left, (float) (base - fm.getAscent() / 2.0));
        }
        if (l.hcount > 0) {
            // One hydrogen is a plain "H" without a count.
            String sub = l.hcount > 1 ? String.valueOf(l.hcount) : "";
            double w = fm.stringWidth("H") + sfm.stringWidth(sub);
            // On the left, H goes before the isotope too.
            double hx = l.hLeft ? left - w : right;
            g.setFont(font);
            g.drawString("H", (float) hx, (float) base);
            g.setFont(smallFont);
            g.drawString(sub, (float) (hx + fm.stringWidth("H")), (float) (base + sfm.getAscent() / 3.0));
            if (!l.hLeft) {
                // The charge follows H when H is on the right.
                right += w;
            }
        }
        if (l.charge.length() > 0) {
            g.setFont(smallFont);
            g.drawString(l.charge, (float) right, (float) (base - fm.getAscent() / 2.0));
        }
    }

    /** Gets how far a line from the center of a label in direction (ux, uy) runs inside it. */
    private static double trim(Label l, double ux, double uy) {
        if (l == null) {
            return 0;
        }
        // The line leaves the box at the nearer side. Half sizes 6 and 5 give 6 for a horizontal
        // line and min(8.49, 7.07) = 7.07 at 45 degrees.
        double tx = Math.abs(ux) > 1e-9 ? l.halfWidth / Math.abs(ux) : Double.MAX_VALUE;
        double ty = Math.abs(uy) > 1e-9 ? l.halfHeight / Math.abs(uy) : Double.MAX_VALUE;
        return Math.min(tx, ty);
    }

    private void paintBond(Graphics2D g, MoleculeGraph mol, MolBond b, Label l1, Label l2, int[][] sssr) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        double x1 = sx(a1), y1 = sy(a1), x2 = sx(a2), y2 = sy(a2);
        double len = Math.hypot(x2 - x1, y2 - y1);
        // Atoms on the same pixel spot get no bond.
        if (len < 1e-6) {
            return;
        }
        double ux = (x2 - x1) / len, uy = (y2 - y1) / len;
        double nx = -uy, ny = ux; // normal
        double t1 = trim(l1, ux, uy), t2 = trim(l2, ux, uy);
        // The labels cover the whole bond, so nothing is drawn.
        if (t1 + t2 >= len) {
            return;
        }
        double bx1 = x1 + ux * t1, by1 = y1 + uy * t1, bx2 = x2 - ux * t2, by2 = y2 - uy * t2;
        // Spacing grows with bond length. With spacing 0.2 and a 40 pixel bond, d = 8 pixels.
        double d = common.getBondSpacing() * len;
        int flags = b.getFlags();
        int type = b.getType();
        int stereo = flags & MolBond.STEREO1_MASK;
        // wedges and wavy bonds are drawn by the line painter
        LinePainter lp = new LinePainter(common, getColors(), lineWidth, Math.max(1, Math.round(lineWidth)));
        if (type == MolBond.SINGLE && stereo == MolBond.UP) {
            // The narrow end is at the first atom, and the wide end, d across, is at the second.
            lp.paintBondUp(g, new DPoint3(bx1, by1, 0), bx2 + nx * d / 2, by2 + ny * d / 2,
                           bx2 - nx * d / 2, by2 - ny * d / 2);
            return;
        }
        if (type == MolBond.SINGLE && stereo == MolBond.DOWN) {
            boolean daylight = (common.getDispopts() & DispOptConsts.DAYLIGHT_DOWNWEDGE_FLAG) != 0;
            lp.paintBondDown(g, lp, null, false, 0, daylight, new DPoint3(bx1, by1, 0), bx2 - bx1, by2 - by1,
                             len - t1 - t2, nx * d / 2, ny * d / 2);
            return;
        }
        if (type == MolBond.SINGLE && stereo == MolBond.WAVY) {
            lp.paintWavyLine(g, new java.awt.Point((int) Math.round(bx1), (int) Math.round(by1)),
                             new java.awt.Point((int) Math.round(bx2), (int) Math.round(by2)));
            return;
        }
        if (type == MolBond.ANY) {
            dashed(g, bx1, by1, bx2, by2);
            return;
        }
        if (type == MolBond.TRIPLE) {
            // The center line plus one line at d on each side.
            g.draw(new Line2D.Double(bx1, by1, bx2, by2));
            g.draw(new Line2D.Double(bx1 + nx * d, by1 + ny * d, bx2 + nx * d, by2 + ny * d));
            g.draw(new Line2D.Double(bx1 - nx * d, by1 - ny * d, bx2 - nx * d, by2 - ny * d));
            return;
        }
        boolean twoLines = type == MolBond.DOUBLE || type == MolBond.AROMATIC
                || type == MolBond.SINGLE_OR_DOUBLE || type == MolBond.SINGLE_OR_AROMATIC
                || type == MolBond.DOUBLE_OR_AROMATIC;
        if (!twoLines) {
            // BOLD applies only to bonds drawn as a single line.
            if ((flags & MolBond.BOLD) != 0) {
                Stroke s = g.getStroke();
                g.setStroke(new BasicStroke(lineWidth * 3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
                g.draw(new Line2D.Double(bx1, by1, bx2, by2));
                g.setStroke(s);
            } else {
                g.draw(new Line2D.Double(bx1, by1, bx2, by2));
            }
            return;
        }
        // Aromatic and query types draw the second line dashed.
        boolean secondDashed = type != MolBond.DOUBLE;
        int side = sideOf(mol, b, sssr);
        // Only a plain double bond is drawn centered.
        if (side == 0 && !secondDashed) {
            // symmetric double bond: two lines on both sides of the bond axis
            double h = d / 2;
            g.draw(new Line2D.Double(bx1 + nx * h, by1 + ny * h, bx2 + nx * h, by2 + ny * h));
            g.draw(new Line2D.Double(bx1 - nx * h, by1 - ny * h, bx2 - nx * h, by2 - ny * h));
            return;
        }
        if (side == 0) {
            // A centered side for a dashed type falls back to the +1 side.
            side = 1;
        }
        g.draw(new Line2D.Double(bx1, by1, bx2, by2));
        // the inner line is shortened at the ends without label
        double s1 = l1 == null ? d : 0, s2 = l2 == null ? d : 0;
        double ix1 = bx1 + ux * s1 + nx * d * side, iy1 = by1 + uy * s1 + ny * d * side;
        double ix2 = bx2 - ux * s2 + nx * d * side, iy2 = by2 - uy * s2 + ny * d * side;
        if (secondDashed) {
            dashed(g, ix1, iy1, ix2, iy2);
        } else {
            g.draw(new Line2D.Double(ix1, iy1, ix2, iy2));
        }
    }

    private void dashed(Graphics2D g, double x1, double y1, double x2, double y2) {
        Stroke s = g.getStroke();
        // Dashes and gaps are each two line widths long.
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                                    new float[] {lineWidth * 2, lineWidth * 2}, 0f));
        g.draw(new Line2D.Double(x1, y1, x2, y2));
        g.setStroke(s);
    }

    /**
     * Gets the side (+1 or -1 along the screen normal (-uy, ux) of the bond) where the second line
     * of a double or aromatic bond goes, as {@link AromatiCalc} decides it from the rings and
     * neighbours of the bond; 0 for a double bond drawn centered.
     */
    private int sideOf(MoleculeGraph mol, MolBond b, int[][] sssr) {
        MolAtom a1 = b.getAtom1(), a2 = b.getAtom2();
        // Reads the screen points from the current painting, so it is only valid during
        // paintGraph.
        DPoint3 p1 = screenPts[mol.indexOf(a1)], p2 = screenPts[mol.indexOf(a2)];
        AromatiCalc ac = new AromatiCalc(screenPts, mol);
        int t = b.getType();
        boolean aromatic = t == MolBond.AROMATIC || t == MolBond.SINGLE_OR_AROMATIC || t == MolBond.DOUBLE_OR_AROMATIC;
        int s = aromatic ? ac.calcAromaticBondSidedness(b, a1, a2, p1, p2, sssr, atomRings)
                         : ac.calcDoubleBondSidedness(b, a1, a2, p1, p2, sssr, atomRings);
        if (s == 0) {
            return 0;
        }
        double vx = p2.x - p1.x, vy = p2.y - p1.y;
        // A point off the midpoint along (-vy, vx), which is the +1 side. It maps AromatiCalc's
        // side code to +1 or -1.
        DPoint3 normalSide = new DPoint3((p1.x + p2.x) / 2 - vy, (p1.y + p2.y) / 2 + vx, 0);
        return s == AromatiCalc.getBondSideToPoint(p1, p2, normalSide) ? 1 : -1;
    }

    /**
     * Counts the lone pairs of each atom through the <code>LonePairCounter</code> module.
     */
    private static int[] countLonePairs(MoleculeGraph mol) {
        CallbackIface counter = (CallbackIface) MarvinModule.load("LonePairCounter", null);
        // Expects one count per atom, by atom index.
        return (int[]) counter.callback("getLonePairCount", mol);
    }

    /**
     * Takes the bounds of a document's main molecule, with room for labels.
     * @param doc the document
     */
    public void setBoundsFor(MDocument doc) {
        MoleculeGraph mg = doc.getMainMoleculeGraph();
        if (mg != null) {
            setBoundsFor(mg, false, false);
        }
    }

    /**
     * Gets the colors the painter draws with, for its background.
     * @return the colors
     */
    public ColorCollection getColors() {
        return new ColorCollection(background);
    }

    /**
     * Gets the rotation (and zoom) of the view itself; changes to it turn the view.
     * @return the transformation
     */
    public CTransform3D getRTransformRef() {
        // Changes made here do not update rotated until the next painting or setRTransform.
        return rtransform;
    }

    /**
     * Gets the inverse of the rotation (and zoom) of the view.
     * @return a new transformation
     */
    public CTransform3D getInvRTransform() {
        CTransform3D t = new CTransform3D(rtransform);
        t.invert();
        return t;
    }

    /**
     * Gets the whole transformation from molecule coordinates to the screen: the view's
     * rotation, then the scale (y turned down) and the position of the drawing.
     * @return a new transformation
     */
    public CTransform3D getTransformMatrix() {
        CTransform3D screen = new CTransform3D();
        screen.m00 = scale;
        screen.m11 = -scale;
        // z is scaled too, so depth keeps the same unit as x and y.
        screen.m22 = scale;
        screen.m03 = ox;
        screen.m13 = oy;
        CTransform3D t = new CTransform3D(rtransform);
        t.mul(screen);
        return t;
    }

    // ------------------------------------------------------------ highlights of the sketcher

    /** Translucent color of the highlights of pointed atoms, bonds and groups. */
    private static final Color HILIT_COLOR = new Color(0, 128, 255, 96);

    /**
     * The caller's color is restored.
     */
    private void hilitCircle(Graphics2D g, MolAtom a, double r) {
        Color c = g.getColor();
        g.setColor(HILIT_COLOR);
        g.fill(new Ellipse2D.Double(sx(a) - r, sy(a) - r, 2 * r, 2 * r));
        g.setColor(c);
    }

    private void hilitLine(Graphics2D g, MolAtom a1, MolAtom a2, double width) {
        Color c = g.getColor();
        Stroke s = g.getStroke();
        g.setColor(HILIT_COLOR);
        g.setStroke(new BasicStroke((float) width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(new Line2D.Double(sx(a1), sy(a1), sx(a2), sy(a2)));
        g.setStroke(s);
        g.setColor(c);
    }

    /**
     * Highlights an atom of the last painted molecule: a disk around it.
     * @param atom the atom
     * @param len the radius in Angstroms
     * @param g the graphics
     */
    public void hilitAtom(MolAtom atom, double len, Graphics2D g) {
        hilitCircle(g, atom, len * scale);
    }

    /**
     * Highlights a bond of the last painted molecule: a wide band along it.
     * @param mol the molecule
     * @param bond the bond
     * @param len the half width of the band in Angstroms
     * @param g the graphics
     */
    public void hilitBond(Molecule mol, MolBond bond, double len, Graphics2D g) {
        if (bond != null && mol.contains(bond.getAtom1()) && mol.contains(bond.getAtom2())) {
            // The band is 2 * len * scale wide, so len is its half width. Nothing is drawn unless
            // both atoms are in mol.
            hilitLine(g, bond.getAtom1(), bond.getAtom2(), 2 * len * scale);
        }
    }

    /**
     * Highlights the atoms and inner bonds of an S-group of the last painted molecule.
     * @param mol the molecule
     * @param sg the S-group
     * @param g the graphics
     */
    public void hilitSgroup(Molecule mol, Sgroup sg, Graphics2D g) {
        // Bands go first and disks over them, both sized by the atom label size.
        double r = atomSize * scale;
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (sg.contains(b.getAtom1()) && sg.contains(b.getAtom2())) {
                hilitLine(g, b.getAtom1(), b.getAtom2(), r);
            }
        }
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (sg.contains(mol.getAtom(i))) {
                hilitCircle(g, mol.getAtom(i), r);
            }
        }
    }

    /**
     * Highlights a graphical object: a band along its lines and a disk around its points.
     * @param o the object
     * @param len the radius in Angstroms
     * @param g the graphics
     */
    public void hilitObject(MObject o, double len, Graphics2D g) {
        CTransform3D t = getTransformMatrix();
        Color c = g.getColor();
        Stroke s = g.getStroke();
        g.setColor(HILIT_COLOR);
        double r = len * scale;
        g.setStroke(new BasicStroke((float) r, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        int n = o.getPointCount();
        // A point object with no points gets a disk at its own location.
        if (n == 0 && o instanceof MPoint) {
            DPoint3 p = ((MPoint) o).getLocation(t);
            g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
        }
        for (int i = 0; i < n; i++) {
            DPoint3 p = o.getPoint(i).getLocation(t);
            // Consecutive points are joined. A lone point gets a disk.
            if (i + 1 < n) {
                DPoint3 q = o.getPoint(i + 1).getLocation(t);
                g.draw(new Line2D.Double(p.x, p.y, q.x, q.y));
            } else if (n == 1) {
                g.fill(new Ellipse2D.Double(p.x - r, p.y - r, 2 * r, 2 * r));
            }
        }
        g.setStroke(s);
        g.setColor(c);
    }

    /**
     * Highlights a pair of atoms: a disk around each.
     * @param a1 the first atom
     * @param a2 the second atom
     * @param len the radius in Angstroms
     * @param g the graphics
     */
    public void hilitAtomPair(MolAtom a1, MolAtom a2, double len, Graphics2D g) {
        hilitCircle(g, a1, len * scale);
        hilitCircle(g, a2, len * scale);
    }

    /**
     * Paints the bond that an electron flow arrow would form between two atoms of the document:
     * a dashed line between them.
     * @param g the graphics
     * @param atoms the two atoms
     * @param doc the document
     */
    public void paintIncipientBond(Graphics2D g, MolAtom[] atoms, MDocument doc) {
        MoleculeGraph mol = doc.getMainMoleculeGraph();
        // Both atoms must be in the main molecule, or nothing is drawn.
        if (mol == null || !mol.contains(atoms[0]) || !mol.contains(atoms[1])) {
            return;
        }
        Color c = g.getColor();
        Stroke s = g.getStroke();
        // The same width rule as bonds, with dashes and gaps three widths long.
        float w = (float) Math.max(1.0, common.getWireThickness() * scale);
        g.setColor(MolPainterCommon.getForeground(background));
        g.setStroke(new BasicStroke(w, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 10f,
                new float[] {3 * w, 3 * w}, 0f));
        g.draw(new Line2D.Double(sx(atoms[0]), sy(atoms[0]), sx(atoms[1]), sy(atoms[1])));
        g.setStroke(s);
        g.setColor(c);
    }
}
