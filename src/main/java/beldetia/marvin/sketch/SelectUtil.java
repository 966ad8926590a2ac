package beldetia.marvin.sketch;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.event.InputEvent;
import java.awt.geom.Path2D;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Selection by dragging the pointer: a rectangle between the press and the pointer, or a lasso
 * polygon along the path of the pointer. While it is dragged, the atoms and graphical objects
 * inside it (in view coordinates) are selected, added to the selection that was there when it
 * started.
 */
public class SelectUtil implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private transient MolEditor editor;
    /** The selection rectangle: its start and its current corner, in view coordinates. */
    DPoint3[] selRect;
    /** The points of the lasso, in view coordinates. */
    List<DPoint3> selPoly;
    /**
     * These start empty, not null, so a shift move that comes before any begin finds nothing to
     * re-add.
     */
    private transient MolAtom[] baseAtoms = new MolAtom[0];
    private transient MObject[] baseObjects = new MObject[0];

    /**
     * Creates the selection helper of an editor.
     * @param editor the editor
     */
    public SelectUtil(MolEditor editor) {
        this.editor = editor;
    }

    /**
     * Starts a rectangle at the pointer.
     */
    public void beginRect() {
        DPoint3 p = editor.getPointerPos();
        selRect = new DPoint3[] {p, new DPoint3(p)};
        selPoly = null;
        rememberBase();
    }

    /**
     * Starts a lasso at the pointer.
     */
    public void beginPoly() {
        selPoly = new ArrayList<DPoint3>();
        selPoly.add(editor.getPointerPos());
        selRect = null;
        rememberBase();
    }

    /**
     * Tells whether a rectangle or lasso is being dragged.
     * @return true while selecting
     */
    public boolean isSelecting() {
        return selRect != null || selPoly != null;
    }

    /**
     * This is a snapshot of the selection at the start, so re-adding it on each move does not pile
     * up what the drag itself selected.
     */
    private void rememberBase() {
        MSelectionDocument sel = editor.getSelectionDocument();
        baseAtoms = sel.getMainMoleculeGraph().getAtomArray();
        baseObjects = sel.getAllObjects().toArray(new MObject[0]);
    }

    /**
     * Follows the pointer: extends the rectangle or lasso and selects what is inside.
     * @return true if something is being selected
     */
    public boolean doS() {
        if (!isSelecting()) {
            return false;
        }
        DPoint3 p = editor.getPointerPos();
        if (selRect != null) {
            selRect[1] = p;
        } else {
            selPoly.add(p);
        }
        MSelectionDocument sel = editor.getSelectionDocument();
        // with shift the rectangle adds to the selection that was there when it started
        boolean keepBase = (editor.getModifiers() & InputEvent.SHIFT_MASK) != 0;
        // The selection is rebuilt from scratch on each move, so shrinking the rectangle deselects
        // what falls out of it.
        sel.clear();
        MoleculeGraph sg = sel.getMainMoleculeGraph();
        if (keepBase) {
            for (MolAtom a : baseAtoms) {
                MolEditor.selectAtom(a, sg);
            }
            for (MObject o : baseObjects) {
                sel.addObject(o);
            }
        }
        CTransform3D t = editor.getPainter().getRTransform();
        Molecule mol = editor.getMol();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            DPoint3 q = a.getLocation();
            // Atoms are compared in view coordinates, the same as the stored rectangle and lasso
            // points.
            t.transform(q);
            if (inside(q)) {
                MolEditor.selectAtom(a, sg);
            }
        }
        MDocument doc = editor.getDocument();
        for (int i = 0; i < doc.getObjectCount(); i++) {
            MObject o = doc.getObject(i);
            // An object is taken only if all its points are inside. Objects without points are
            // never taken, and ones already selected are not added twice.
            if (o.getPointCount() > 0 && !sel.contains(o) && allInside(o, t)) {
                sel.addObject(o);
            }
        }
        editor.select();
        return true;
    }

    private boolean allInside(MObject o, CTransform3D t) {
        for (int k = 0; k < o.getPointCount(); k++) {
            if (!inside(o.getPoint(k).getLocation(t))) {
                return false;
            }
        }
        return true;
    }

    private boolean inside(DPoint3 q) {
        if (selRect != null) {
            // The corners are ordered with min and max, so a drag in any direction works. The
            // edges count as inside.
            return q.x >= Math.min(selRect[0].x, selRect[1].x) && q.x <= Math.max(selRect[0].x, selRect[1].x)
                    && q.y >= Math.min(selRect[0].y, selRect[1].y) && q.y <= Math.max(selRect[0].y, selRect[1].y);
        }
        // A lasso needs at least three points to enclose anything. The path is rebuilt on each
        // call, closed back to the first point.
        return selPoly.size() > 2 && path(null).contains(q.x, q.y);
    }

    private Path2D path(CTransform3D screen) {
        Path2D.Double path = new Path2D.Double();
        List<DPoint3> pts = new ArrayList<DPoint3>();
        if (selRect != null) {
            pts.add(selRect[0]);
            pts.add(new DPoint3(selRect[1].x, selRect[0].y, 0));
            pts.add(selRect[1]);
            pts.add(new DPoint3(selRect[0].x, selRect[1].y, 0));
        } else {
            pts.addAll(selPoly);
        }
        for (int i = 0; i < pts.size(); i++) {
            // This copy keeps the screen transform from moving the stored points. A null transform
            // leaves view coordinates.
            DPoint3 q = new DPoint3(pts.get(i));
            if (screen != null) {
                screen.transform(q);
            }
            if (i == 0) {
                path.moveTo(q.x, q.y);
            } else {
                path.lineTo(q.x, q.y);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Ends the selection: the rectangle or lasso goes away, what it selected stays selected.
     */
    public void endS() {
        // Nothing is cleared, so what the shape selected stays selected.
        selRect = null;
        selPoly = null;
    }

    /**
     * Drops the rectangle or lasso being dragged.
     */
    public void reset() {
        endS();
    }

    /**
     * Paints the rectangle or lasso being dragged.
     * @param g the graphics of the canvas
     */
    public void paintTemps1(Graphics2D g) {
        if (!isSelecting()) {
            return;
        }
        Stroke s = g.getStroke();
        Color c = g.getColor();
        // The outline is dashed, 4 pixels on and 4 off. The old stroke and color are put back
        // afterwards so later painting is unaffected.
        g.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
                                    new float[] {4f, 4f}, 0f));
        g.setColor(Color.gray);
        g.draw(path(editor.getPainter().getViewToScreenTransform()));
        g.setStroke(s);
        g.setColor(c);
    }

    /**
     * Makes the atoms and objects show the selection before the molecule is painted.
     */
    public void prepareMolPaint() {
        editor.select();
    }

    /**
     * Copies the helper for a copy of its mode; the copy has no rectangle or lasso.
     * @return the copy
     */
    public Object clone() {
        // The copy shares the editor but starts with no shape and an empty base.
        return new SelectUtil(editor);
    }
}
