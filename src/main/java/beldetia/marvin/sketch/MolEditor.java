package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MSelectionDocument;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PageSettings;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRectangle;
import beldetia.struc.graphics.MRectanglePoint;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.MultipleSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The editor of the sketcher: the document being drawn, the painter that draws it on the
 * canvas, the pointer and the object under it, the fragment floating under it (a bond being
 * drawn, a template to put in, the selection being moved), the selection, the move modes and
 * the undo history. The sketch modes edit the molecule through it.
 * <p>
 * Positions of the pointer are in view coordinates: molecule coordinates (Angstroms) turned by
 * the rotation of the view ({@link MolPainter#getRTransform()}).
 */
public class MolEditor {
    /** Brings a crossing bond to the front. */
    public static final int ARRANGE_FRONT = 0;

    /**
     * Distances kept in bond lengths, such as the sticking and merge distances, are multiplied by
     * this to get coordinate units; it is also the length of every new bond.
     */
    private static final double BOND_LENGTH = 1.54;

    private MDocument document;
    private final MolPainter painter;
    /** Sticking distance of the pointer to atoms and bonds, in bond lengths. */
    private double stickdst = 0.3;
    /** Distance within which atoms of a fragment merge into atoms of the molecule, in bond lengths. */
    private double mergedst = 0.1;
    /**
     * Never null: clearing puts an empty molecule document here, so callers test for an empty
     * graph rather than for null.
     */
    private MDocument curfrag = new MDocument(new Molecule());
    /** The floating fragment can be moved: the pointer is on the selection. */
    public boolean canMovCurfrag;
    /** The floating fragment can be rotated. */
    public boolean canRotCurfrag;
    /** The floating fragment was moved since the press. */
    public boolean curfragMoved;
    /** The pointer was dragged since the press. */
    public boolean dragged;
    /** The piece put on an atom when a branch replaces a hydrogen, while it is put. */
    public Molecule atomBranchPiece;
    private PointedObject pointedObject = null;
    private SketchMode sketchMode;
    private Molecule pieceToPut;
    private MSelectionDocument selDoc;
    private int modifiers;
    private DPoint3 pointer = new DPoint3();
    private DPoint3 lastPointer = new DPoint3();
    private int moveMode = 0;
    private boolean moveModePersistent = false;
    private int rotation3DMode = -1;
    /**
     * Two points in molecule coordinates, the axis running from the first to the second; while
     * null, turning in space falls back to turning in the view plane.
     */
    private DPoint3[] rotationAxis;
    private boolean rotate3dPhiXY;
    private boolean atomSelectionMode;
    /**
     * The atoms picked for the axis, in the order picked; only the first two make the axis.
     */
    private final List<MolAtom> axisAtoms = new ArrayList<MolAtom>();
    private boolean deleteRemovesTerminalAtoms;
    private boolean reactionSupported = true;
    private boolean bondDraggedAlong = true;
    private Set<String> allowedSymbols;
    private boolean queryAtomsAllowed = true;
    private boolean modified;
    private boolean dataSgroupLabelMoving;
    private DataSgroup dataSgroupObject;
    private boolean historizeUnSelection;
    private History history = new History();
    private boolean historizeEnabled = true;
    private MTextBox focusedTextBox;
    private final List<ChangeListener> selectionListeners = new ArrayList<ChangeListener>();

    /**
     * Creates the editor of a document.
     * @param document the document; its main molecule graph is the molecule drawn
     * @param painter the painter of the canvas
     */
    public MolEditor(MDocument document, MolPainter painter) {
        this.document = document;
        this.painter = painter;
        selDoc = new MSelectionDocument(document);
        // The first history state is the document as given, so the first edit can be undone back
        // to it.
        historize();
    }

    // ------------------------------------------------------------------ document

    /**
     * Gets the document being drawn.
     * @return the document
     */
    public MDocument getDocument() {
        return document;
    }

    /**
     * Gets the molecule being drawn.
     * @return the main molecule of the document
     */
    public Molecule getMol() {
        return (Molecule) document.getMainMoleculeGraph();
    }

    /**
     * Starts editing another molecule, with its document; the history starts again and the
     * drawing counts as unchanged.
     * @param mol the molecule
     */
    public void setMol(Molecule mol) {
        // A molecule without a document gets a new one, so document is never null after this.
        document = mol.getDocument() != null ? mol.getDocument() : new MDocument(mol);
        selDoc = new MSelectionDocument(document);
        clearCurfrag();
        pointedObject = null;
        focusedTextBox = null;
        // The old history belongs to the other molecule; clearing it and storing the new state
        // leaves one state, which nothing can be undone past.
        history.clear();
        historize();
        // Set after historize, so the state stored for the new molecule does not count as a
        // change.
        modified = false;
    }

    /**
     * Gets the painter of the canvas.
     * @return the painter
     */
    public MolPainter getPainter() {
        return painter;
    }

    /**
     * Gets the dimension of the molecule's coordinates.
     * @return 0, 2 or 3
     */
    public int getMolDim() {
        return getMol().getDim();
    }

    /**
     * Tells whether the document has no atoms and no graphical objects.
     * @return true if empty
     */
    public boolean isEmpty() {
        return document.isEmpty();
    }

    /**
     * Tells whether the drawing changed since it was loaded or saved.
     * @return true if changed
     */
    public boolean isModified() {
        return modified;
    }

    /**
     * Tells whether the drawing changed since it was loaded or saved.
     * @return true if changed
     */
    public boolean hasChanged() {
        return modified;
    }

    /**
     * Marks the drawing changed by an edit from outside the editor (a paste).
     */
    public void setDocumentEdited() {
        modified = true;
    }

    /**
     * Marks the drawing saved.
     */
    public void savePerformed() {
        modified = false;
    }

    /**
     * Gets the index of an atom of the molecule.
     * @param a the atom
     * @return the index, -1 if not in the molecule
     */
    public int indexOf(MolAtom a) {
        return getMol().indexOf(a);
    }

    /**
     * Gets the index of a bond of the molecule.
     * @param b the bond
     * @return the index, -1 if not in the molecule
     */
    public int indexOf(MolBond b) {
        return getMol().indexOf(b);
    }

    // ------------------------------------------------------------------ settings

    /**
     * Gets the distance within which the pointer sticks to an atom or bond, in bond lengths;
     * 1.54 times it is the distance in Angstroms.
     * @return the sticking distance
     */
    public double getStickdst() {
        return stickdst;
    }

    /**
     * Gets the distance within which atoms of a fragment merge into atoms of the molecule, in
     * bond lengths.
     * @return the merge distance
     */
    public double getMergedst() {
        return mergedst;
    }

    /**
     * Sets whether deleting a terminal bond also deletes its end atom.
     * @param b true to delete the atom with the bond
     */
    public void setDeleteRemovesTerminalAtoms(boolean b) {
        deleteRemovesTerminalAtoms = b;
    }

    /**
     * Tells whether reactions (arrows splitting reactants and products) may be drawn.
     * @return true if supported
     */
    public boolean isReactionSupported() {
        return reactionSupported;
    }

    /**
     * Sets whether reactions may be drawn.
     * @param b true to support them
     */
    public void setReactionSupported(boolean b) {
        reactionSupported = b;
    }

    /**
     * Tells whether the bond of the bond mode floats under the pointer.
     * @return true if it does
     */
    public boolean isBondDraggedAlong() {
        return bondDraggedAlong;
    }

    /**
     * Sets whether the bond of the bond mode floats under the pointer.
     * @param b true to show it
     */
    public void setBondDraggedAlong(boolean b) {
        bondDraggedAlong = b;
    }

    /**
     * Sets how stereo centers are labelled (an index of the R/S options).
     * @param mode the option
     */
    public void setChiralitySupport(int mode) {
        painter.getCommon().setChiralitySupport(mode);
    }

    /**
     * Restricts the atoms that may be drawn. Null or empty arguments leave no restriction.
     * @param elements the allowed element symbols, separated by commas or spaces
     * @param extraBonds the extra bond types allowed (not restricted here)
     * @param queryAtoms the allowed query atoms, "" or "false" for none
     * @param anyatom whether the any atom is allowed ("false" for not)
     * @param atomStrings the allowed atom strings, added to the elements
     */
    public void initAllowedSyms(String elements, String extraBonds, String queryAtoms,
                                String anyatom, String atomStrings) {
        // Null means no restriction; when no elements are given, atomStrings and anyatom are not
        // looked at.
        allowedSymbols = null;
        if (elements != null && elements.trim().length() > 0) {
            // Any run of commas and white space separates symbols: "C, N  O" gives C, N and O.
            allowedSymbols = new HashSet<String>(Arrays.asList(elements.trim().split("[,\\s]+")));
            if (atomStrings != null) {
                allowedSymbols.addAll(Arrays.asList(atomStrings.trim().split("[,\\s]+")));
            }
            // The any atom, symbol A, is allowed unless anyatom is exactly "false"; null allows
            // it.
            if (anyatom == null || !anyatom.equals("false")) {
                allowedSymbols.add("A");
            }
        }
        // Null allows query atoms; a blank value or exactly "false" refuses them; any other value
        // allows them.
        queryAtomsAllowed = queryAtoms == null || !(queryAtoms.trim().length() == 0
                                                    || queryAtoms.equals("false"));
    }

    /**
     * Tells whether a molecule may be put in: its atoms are among the allowed ones.
     * @param m the molecule
     * @return true if allowed
     */
    public boolean isAllowed(Molecule m) {
        for (int i = 0; i < m.getAtomCount(); i++) {
            MolAtom a = m.getAtom(i);
            // A query atom is refused by the flag alone, whatever the element list says.
            if (a.isQuery() && !queryAtomsAllowed) {
                return false;
            }
            // Atoms with atomic number 0, query atoms and S-group atoms are never checked against
            // the symbol list.
            if (allowedSymbols != null && a.getAtno() != 0 && !a.isQuery()
                && !(a instanceof beldetia.struc.sgroup.SgroupAtom)
                && !allowedSymbols.contains(a.getSymbol())) {
                return false;
            }
        }
        return true;
    }

    // ------------------------------------------------------------------ pointer

    /**
     * Sets the pointer position.
     * @param p the position in view coordinates
     * @param mods the modifiers of the pointer event
     */
    public void setPointer(DPoint3 p, int mods) {
        // The previous position is kept, so getPointerPosDiff and the moving of the floating
        // fragment work on the step between two events.
        lastPointer = pointer;
        pointer = new DPoint3(p);
        modifiers = mods;
    }

    /**
     * Gets the pointer position.
     * @return the position in view coordinates
     */
    public DPoint3 getPointerPos() {
        return new DPoint3(pointer);
    }

    /**
     * Gets how far the pointer moved since the last event.
     * @return the difference in view coordinates
     */
    public DPoint3 getPointerPosDiff() {
        return new DPoint3(pointer.x - lastPointer.x, pointer.y - lastPointer.y,
                           pointer.z - lastPointer.z);
    }

    /**
     * Gets the modifiers of the last pointer or key event.
     * @return the modifiers
     */
    public int getModifiers() {
        return modifiers;
    }

    /**
     * Gets the view position of a point of the molecule.
     * @param p the point in molecule coordinates
     * @return the point in view coordinates
     */
    public DPoint3 getScreenFromMolPos(DPoint3 p) {
        DPoint3 q = new DPoint3(p);
        painter.getRTransformRef().transform(q);
        return q;
    }

    /**
     * Gets the molecule position of a point of the view.
     * @param p the point in view coordinates
     * @return the point in molecule coordinates
     */
    public DPoint3 getMolFromScreenPos(DPoint3 p) {
        DPoint3 q = new DPoint3(p);
        painter.getInvRTransform().transform(q);
        return q;
    }

    /**
     * Gets the pointer position as a point of a graphical object: the atoms under the pointer,
     * a handle of a rectangle under it, or a free point.
     * @param free true for a free point even on an atom
     * @return the point
     */
    public MPoint getMPointerPos(boolean free) {
        if (!free) {
            // On an atom or bond the point is the one the pointed object gives; a rectangle handle
            // is tried only when neither is pointed.
            if (pointedObject instanceof AtomPO || pointedObject instanceof BondPO) {
                return pointedObject.getContainedObjectMPointerPos();
            }
            MRectanglePoint h = findRectangleHandle();
            if (h != null) {
                return h;
            }
        }
        // A free point is in molecule coordinates, turned back from the view position of the
        // pointer.
        return new MPoint(getMolFromScreenPos(pointer));
    }

    /**
     * Finds a handle of a rectangle within the sticking distance of the pointer in the view.
     */
    private MRectanglePoint findRectangleHandle() {
        double dst = stickdst * BOND_LENGTH;
        CTransform3D t = painter.getRTransformRef();
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject o = document.getObject(i);
            if (o instanceof MRectangle) {
                // A rectangle has 8 handles, indexes 0 to 7; the first one within reach wins, in
                // document order, not the nearest one.
                for (int k = 0; k < 8; k++) {
                    MRectanglePoint h = new MRectanglePoint((MRectangle) o, k);
                    DPoint3 q = h.getLocation(t);
                    if (Math.hypot(q.x - pointer.x, q.y - pointer.y) <= dst) {
                        return h;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Finds the object under the pointer (as the current mode allows) and makes it the pointed
     * object, or clears the pointed object.
     * @param clear true to clear it (a selection is about to be moved)
     */
    public void pntAB(boolean clear) {
        // Clearing skips the search, so nothing is pointed while a selection is moved.
        if (clear) {
            pointedObject = null;
            return;
        }
        // The search order is atoms, bonds, data labels, objects; the first kind found wins, so an
        // atom beats a bond lying under it.
        SketchMode sm = sketchMode;
        Molecule mol = getMol();
        double dst = stickdst * BOND_LENGTH;
        CTransform3D t = painter.getRTransform();
        PointedObject po = null;
        // With no mode atoms and bonds may be pointed, but S-groups and objects may not.
        if (sm == null || sm.canPointToAtom()) {
            MolAtom a = MolJoin.findNearAtom(mol.getAtomArray(), pointer.x, pointer.y, dst, true, t);
            if (a != null) {
                po = new AtomPO(a);
            }
        }
        if (po == null && (sm == null || sm.canPointToBond())) {
            MolBond b = MolJoin.findNearBond(mol.getBondArray(), pointer.x, pointer.y, dst, t);
            if (b != null) {
                po = new BondPO(b);
            }
        }
        if (po == null && sm != null && sm.canPointToSgroup()) {
            DataSgroup dg = findDataLabel(dst);
            if (dg != null) {
                po = new SgroupPO(dg, true);
            }
        }
        if (po == null && sm != null && sm.canPointToMObject()) {
            MObject o = findObjectAt(pointer.x, pointer.y, new double[1]);
            if (o != null) {
                po = new MObjectPO(o);
            }
        }
        pointedObject = po;
        // The floating fragment can be moved only in a selecting mode and only when the pointer is
        // on a selected part.
        canMovCurfrag = po != null && sm != null && sm.isSelector() && isOnSelection(po);
    }

    /**
     * Tells whether a pointed object belongs to the selection, going by the selection marks.
     */
    private boolean isOnSelection(PointedObject po) {
        if (po instanceof AtomPO) {
            return ((AtomPO) po).getAtom().isSelected();
        }
        if (po instanceof BondPO) {
            MolBond b = ((BondPO) po).getBond();
            // A bond is on the selection only when both of its atoms are selected.
            return b.getAtom1().isSelected() && b.getAtom2().isSelected();
        }
        if (po instanceof MObjectPO) {
            return ((MObjectPO) po).getMObject().isSelected();
        }
        return false;
    }

    /**
     * Finds a data S-group whose label place lies within a distance of the pointer in the view;
     * the first one in S-group order wins, not the nearest.
     */
    private DataSgroup findDataLabel(double dst) {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof DataSgroup) {
                DataSgroup dg = (DataSgroup) mol.getSgroup(i);
                DPoint3 p = getScreenFromMolPos(dg.getAbsoluteXY());
                if (Math.hypot(p.x - pointer.x, p.y - pointer.y) <= dst) {
                    return dg;
                }
            }
        }
        return null;
    }

    /**
     * Finds the graphical object at a point of the view: a point of an object or a text box or
     * rectangle holding the point, or a line within the sticking distance.
     * @param x x of the point in view coordinates
     * @param y y of the point
     * @param dist receives the distance of the object in its first element
     * @return the object, or null
     */
    public MObject findObjectAt(double x, double y, double[] dist) {
        double dst = stickdst * BOND_LENGTH;
        CTransform3D t = painter.getRTransformRef();
        MObject best = null;
        // The best distance starts at the sticking distance, so nothing farther is found, and dist
        // receives that distance when null is returned.
        double bestd = dst;
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject o = document.getObject(i);
            int n = o.getPointCount();
            for (int k = 0; k < n; k++) {
                DPoint3 p = o.getPoint(k).getLocation(t);
                double d = Math.hypot(p.x - x, p.y - y);
                // With <= a later point at the same distance replaces an earlier one; a point of a
                // rectangle gives the rectangle, a point of another object gives the point itself.
                if (d <= bestd) {
                    best = o instanceof MRectangle ? o : o.getPoint(k);
                    bestd = d;
                }
            }
            // Being inside a rectangle counts only when nothing nearer was found yet; at distance
            // 0 only a point exactly under the pointer in a later object can replace it.
            if (o instanceof MRectangle && inside((MRectangle) o, x, y, t) && best == null) {
                best = o;
                bestd = 0;
            }
            // Rectangles are polylines too, but they are found only by their points or their
            // inside, never by their edges.
            if (o instanceof MPolyline && !(o instanceof MRectangle)) {
                for (int k = 0; k + 1 < n; k++) {
                    double d = MolJoin.segmentDistance(o.getPoint(k).getLocation(t),
                                                       o.getPoint(k + 1).getLocation(t), x, y);
                    // Strict <: a line at the same distance as a found point does not replace it.
                    if (d < bestd) {
                        best = o;
                        bestd = d;
                    }
                }
            }
        }
        dist[0] = bestd;
        return best;
    }

    /**
     * Tells whether a view point lies in the box around the rectangle's points as seen in the
     * view.
     */
    private static boolean inside(MRectangle r, double x, double y, CTransform3D t) {
        // The bounds start inverted, so a rectangle without points contains nothing.
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int k = 0; k < r.getPointCount(); k++) {
            DPoint3 p = r.getPoint(k).getLocation(t);
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        // The box is upright in the view, so for a turned view it is the box around the turned
        // corners.
        return x >= minX && x <= maxX && y >= minY && y <= maxY;
    }

    /**
     * Gets the object under the pointer.
     * @return the pointed object, or null
     */
    public PointedObject getPointedObject() {
        return pointedObject;
    }

    /**
     * Sets the object under the pointer.
     * @param po the pointed object, or null
     */
    public void setPointedObject(PointedObject po) {
        pointedObject = po;
    }

    /**
     * Sets the bond under the pointer: it becomes the pointed object; null drops a pointed bond.
     * @param b the bond, or null
     */
    public void setPntbond(MolBond b) {
        // Null drops only a pointed bond; a pointed atom or object stays pointed.
        if (b != null) {
            pointedObject = new BondPO(b);
        } else if (pointedObject instanceof BondPO) {
            pointedObject = null;
        }
    }

    /**
     * Gets what the pointer is on: the pointed atom, bond, S-group or object.
     * @return the object, or null
     */
    public Object getObjectAtPointer() {
        return pointedObject != null ? pointedObject.getContainedObject() : null;
    }

    /**
     * Gets the pointed object that a pop-up menu is for.
     * @return the pointed object, or null
     */
    public PointedObject getObjectForPopup() {
        return pointedObject;
    }

    /**
     * Gets the pointed S-group.
     * @return the pointed S-group, or null if the pointer is on none
     */
    public SgroupPO getSgroupPO() {
        return pointedObject instanceof SgroupPO ? (SgroupPO) pointedObject : null;
    }

    /**
     * Gets the S-group a pointed bond is in: the smallest one holding both of its atoms.
     * @param po the pointed bond
     * @return the pointed S-group, whose group is null if the bond is in none
     */
    public SgroupPO getSgroupPOfor(BondPO po) {
        MolBond b = po.getBond();
        return new SgroupPO(findContainingSgroup(new MolAtom[] {b.getAtom1(), b.getAtom2()}), false);
    }

    /**
     * Finds the smallest S-group holding all of some atoms.
     * @param atoms the atoms
     * @return the S-group, or null
     */
    public Sgroup findContainingSgroup(MolAtom[] atoms) {
        if (atoms.length == 0) {
            return null;
        }
        Molecule mol = getMol();
        // The search climbs from the smallest S-group of the first atom through its parents, so
        // the first group holding every atom is the smallest on that chain.
        Sgroup sg = mol.findSmallestSgroupContaining(atoms[0]);
        while (sg != null) {
            boolean all = true;
            for (MolAtom a : atoms) {
                // Every atom is tested; the result is the same as stopping at the first miss.
                all &= sg.contains(a);
            }
            if (all) {
                return sg;
            }
            sg = sg.getParentSgroup();
        }
        return null;
    }

    /**
     * Gets the abbreviated group that is highlighted with an atom of it: the smallest superatom
     * S-group holding the atom.
     * @param atom the atom
     * @return the S-group, or null if the atom is in no abbreviated group
     */
    public Sgroup getExtraSgroup(MolAtom atom) {
        Sgroup sg = getMol().findSmallestSgroupContaining(atom);
        // Only the smallest S-group of the atom is looked at: if it is not a superatom group, the
        // result is null even when a larger one is.
        return sg instanceof SuperatomSgroup ? sg : null;
    }

    // ------------------------------------------------------------------ sketch mode and pieces

    /**
     * Gets the current sketch mode.
     * @return the mode
     */
    public SketchMode getSketchMode() {
        return sketchMode;
    }

    /**
     * Sets the sketch mode. An eraser chosen while something is selected deletes the selection.
     * @param sm the mode
     * @param keepSame true to keep the current mode if it is the same tool with the same object
     */
    public void setSketchMode(SketchMode sm, boolean keepSame) {
        // Keeping the same tool keeps the current mode with its state, and sm is not given the
        // editor.
        if (keepSame && sketchMode != null && sketchMode.containedObjectEquals(sm)) {
            return;
        }
        // A mode made without an editor gets this one.
        if (sm.getEditor() == null) {
            sm.setEditor(this);
        }
        // Choosing the eraser with a selection deletes it at once and stores the result in the
        // history before the mode changes.
        if (sm.isRubber() && hasSelection()) {
            deleteSelection();
            historize();
        }
        // The old mode is reset only when another object replaces it; setting the same instance
        // again keeps its state.
        if (sketchMode != null && sketchMode != sm) {
            sketchMode.reset();
        }
        sketchMode = sm;
        // The new mode starts with nothing floating, no move mode and nothing pointed.
        clearCurfrag();
        moveMode = 0;
        moveModePersistent = false;
        pointedObject = null;
    }

    /**
     * Creates the mode that puts in a molecule: an atom mode for a plain atom, a bond mode for a
     * bond, a molecule mode for anything else.
     * @param mol the molecule
     * @param center true to center it on the origin (the pointer), false to keep its place
     * @param panel the panel of the sketcher
     * @return the mode
     */
    public SketchMode createSM(Molecule mol, boolean center, SketchPanel panel) {
        MDocument doc = mol.getDocument();
        // A molecule without a document counts as simple.
        boolean simple = doc == null || doc.isSimpleMolecule();
        // Only a single plain atom gets the atom mode; a query atom or an atom in an S-group goes
        // to the molecule mode.
        if (simple && mol.isAtom() && !mol.getAtom(0).isQuery() && !mol.isSgroup()) {
            return new AtomSM(this, mol.getAtom(0));
        }
        // Only a single bond without S-groups gets the bond mode.
        if (simple && mol.isBond() && mol.getSgroupCount() == 0) {
            return new BondSM(this, mol.getBond(0).cloneBond(null, null));
        }
        Molecule m = mol.cloneMolecule();
        // Only the molecule mode is centered; the atom and bond modes carry no position.
        if (center) {
            m.moveTo(new DPoint3());
        }
        return new MoleculeSM(this, m);
    }

    /**
     * Gets the molecule that the current mode puts in.
     * @return the molecule, or null
     */
    public Molecule getPiece() {
        return sketchMode != null ? sketchMode.getMol() : null;
    }

    /**
     * Sets the piece to be put in by {@link #putPiece()}.
     * @param piece the piece, at its place
     * @param original the molecule it was made from
     */
    public void setPiece0(Molecule piece, Molecule original) {
        // A null piece falls back to the molecule it was made from.
        pieceToPut = piece != null ? piece : original;
    }

    /**
     * Puts the piece set by {@link #setPiece0} in the molecule; its atoms that fall on atoms of
     * the molecule merge into them, a single atom replacing the element of the one it falls on.
     * @return whether the molecule changed
     */
    public boolean putPiece() {
        if (pieceToPut == null) {
            return false;
        }
        Molecule p = pieceToPut;
        // The piece is cleared before it is put, so a second call puts nothing and returns false.
        pieceToPut = null;
        // A single atom replaces the element of the atom it lands on; larger pieces leave the
        // molecule's elements as they are.
        putFragment(p, p.isAtom());
        historize();
        return true;
    }

    // ------------------------------------------------------------------ floating fragment

    /**
     * Gets the fragment floating under the pointer (a bond being drawn, a template to put in,
     * the selection being moved).
     * @return the document of the fragment, empty if nothing floats
     */
    public MDocument getCurfrag() {
        return curfrag;
    }

    /**
     * Sets the floating fragment.
     * @param doc the fragment
     */
    public void setCurfrag(MDocument doc) {
        curfrag = doc;
        // A newly set fragment counts as not moved, so joining it alone does not mark the drawing
        // changed.
        curfragMoved = false;
    }

    /**
     * Drops the floating fragment.
     */
    public void clearCurfrag() {
        curfrag = new MDocument(new Molecule());
        curfragMoved = false;
    }

    /**
     * Creates an empty selection of a document.
     * @param doc the document
     * @return the selection document
     */
    public static MDocument createSelectionDoc(MDocument doc) {
        return new MSelectionDocument(doc);
    }

    /**
     * Creates an empty selection of the atoms of a molecule.
     * @param mol the molecule
     * @return the selection graph
     */
    public static MoleculeGraph createSelectionMol(Molecule mol) {
        return new SelectionMolecule();
    }

    /**
     * Adds an atom to a selection, with its bonds to the atoms selected before.
     * @param atom the atom
     * @param sel the selection graph
     */
    public static void selectAtom(MolAtom atom, MoleculeGraph sel) {
        // Selecting an atom twice adds nothing, so its bonds are not added twice either.
        if (sel.contains(atom)) {
            return;
        }
        sel.add(atom);
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolBond b = atom.getBond(i);
            // A bond is added only when its other end is selected already; selecting atoms one by
            // one thus collects each bond between them exactly once.
            if (sel.contains(b.getOtherAtom(atom)) && !sel.contains(b)) {
                sel.add(b);
            }
        }
    }

    /**
     * Gets the join of the floating fragment with the atoms of the molecule outside it.
     * @return the join
     */
    public MolJoin getCurfragJoin() {
        return calcJoin(curfrag.getMainMoleculeGraph());
    }

    /**
     * Computes which atoms of a fragment fall on atoms of the molecule that are not in it,
     * within the merge distance in the view.
     * @param frag the fragment
     * @return the join
     */
    public MolJoin calcJoin(MoleculeGraph frag) {
        Molecule mol = getMol();
        List<MolAtom> fa = new ArrayList<MolAtom>();
        List<MolAtom> ma = new ArrayList<MolAtom>();
        List<MolBond> corrupt = new ArrayList<MolBond>();
        // A null fragment gives an empty join.
        if (frag == null) {
            return new MolJoin(new MolAtom[0], new MolAtom[0], new MolBond[0]);
        }
        List<MolAtom> others = new ArrayList<MolAtom>();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            // Atoms of the fragment itself are left out, so a moved selection never merges with
            // itself.
            if (!frag.contains(mol.getAtom(i))) {
                others.add(mol.getAtom(i));
            }
        }
        MolAtom[] oa = others.toArray(new MolAtom[others.size()]);
        CTransform3D t = painter.getRTransform();
        // The merge distance is at least 0.05 bond lengths, 0.077 units; the default 0.1 gives
        // 0.154.
        double dst = Math.max(mergedst, 0.05) * BOND_LENGTH;
        for (int i = 0; i < frag.getAtomCount(); i++) {
            MolAtom f = frag.getAtom(i);
            DPoint3 p = f.getLocation();
            // The fragment atom's place is turned into the view with t, as the pointer is before
            // the same search in pntAB.
            t.transform(p);
            MolAtom m = MolJoin.findNearAtom(oa, p.x, p.y, dst, true, t);
            // A molecule atom takes at most one fragment atom; the two lists stay paired by index.
            if (m != null && !ma.contains(m)) {
                fa.add(f);
                ma.add(m);
            }
        }
        for (int i = 0; i < frag.getBondCount(); i++) {
            MolBond b = frag.getBond(i);
            int i1 = fa.indexOf(b.getAtom1()), i2 = fa.indexOf(b.getAtom2());
            // A bond whose two ends land on atoms already bound together is corrupt: putting it in
            // would add a second bond between them.
            if (i1 >= 0 && i2 >= 0 && ma.get(i1).isBoundTo(ma.get(i2))) {
                corrupt.add(b);
            }
        }
        return new MolJoin(fa.toArray(new MolAtom[fa.size()]), ma.toArray(new MolAtom[ma.size()]),
                           corrupt.toArray(new MolBond[corrupt.size()]));
    }

    /**
     * Puts copies of the atoms and bonds of a fragment in the molecule; its atoms that fall on
     * atoms of the molecule merge into them.
     * @param frag the fragment, in molecule coordinates
     * @param replaceElement whether a merged atom takes the element of the fragment atom
     */
    void putFragment(MoleculeGraph frag, boolean replaceElement) {
        Molecule mol = getMol();
        // The join is computed before any atom is added, so the new atoms cannot join one another.
        MolJoin join = calcJoin(frag);
        List<MolAtom> joined = Arrays.asList(join.getFragmentAtoms());
        // copies[i] is the molecule atom standing for fragment atom i: either the atom it merged
        // into or a new clone.
        MolAtom[] copies = new MolAtom[frag.getAtomCount()];
        // Every change to the molecule happens under its lock, so painting never sees half of the
        // fragment.
        synchronized (mol.getLock()) {
            for (int i = 0; i < frag.getAtomCount(); i++) {
                MolAtom f = frag.getAtom(i);
                int k = joined.indexOf(f);
                if (k >= 0) {
                    MolAtom m = join.getMoleculeAtoms()[k];
                    // A fragment atom with atomic number 0 never replaces an element.
                    if (replaceElement && f.getAtno() != 0) {
                        m.setAtno(f.getAtno());
                        m.setCharge(f.getCharge());
                        m.setMassno(f.getMassno());
                    }
                    copies[i] = m;
                } else {
                    MolAtom c = f.cloneAtom();
                    // A new atom without atomic number becomes carbon, number 6.
                    if (c.getAtno() == 0) {
                        c.setAtno(6);
                    }
                    mol.add(c);
                    copies[i] = c;
                }
            }
            for (int i = 0; i < frag.getBondCount(); i++) {
                MolBond b = frag.getBond(i);
                MolAtom a1 = copies[frag.indexOf(b.getAtom1())];
                MolAtom a2 = copies[frag.indexOf(b.getAtom2())];
                // A bond is skipped when both ends merged into one atom or the two atoms are bound
                // already, so no loop or second bond is made.
                if (a1 != a2 && !a1.isBoundTo(a2)) {
                    mol.add(b.cloneBond(a1, a2));
                }
            }
            if (frag instanceof Molecule) {
                Molecule fm = (Molecule) frag;
                for (int i = 0; i < fm.getSgroupCount(); i++) {
                    Sgroup sg = fm.getSgroup(i);
                    // Only S-groups without a parent are copied here.
                    if (sg.getParentSgroup() == null) {
                        Sgroup ns = sg.cloneSgroup(mol, null);
                        // Each atom of the copied group is swapped for the molecule atom standing
                        // for the matching atom of the original; atoms not in the fragment stay as
                        // they are.
                        for (int k = ns.getAtomCount() - 1; k >= 0; k--) {
                            int ix = frag.indexOf(sg.getAtom(k));
                            ns.replaceAtom(ns.getAtom(k), ix >= 0 ? copies[ix] : ns.getAtom(k));
                        }
                        mol.addSgroup(ns, true);
                    }
                }
            }
            // The valences are checked once, after all atoms and bonds are in.
            mol.valenceCheck();
        }
        modified = true;
    }

    /**
     * Joins a moved fragment of the molecule to the atoms it was moved on: they merge into the
     * fragment's atoms.
     * @param join the join of the fragment
     * @param frag the fragment (its atoms are atoms of the molecule)
     * @param mode the join mode (9: a moved selection)
     * @return a new fragment document if atoms merged, else null
     */
    public MDocument join(MolJoin join, MDocument frag, int mode) {
        // A moved fragment marks the drawing changed even when no atoms merge.
        modified |= curfragMoved;
        if (join == null || join.isEmpty()) {
            return null;
        }
        Molecule mol = getMol();
        MolAtom[] fa = join.getFragmentAtoms();
        MolAtom[] ma = join.getMoleculeAtoms();
        for (int i = 0; i < fa.length; i++) {
            // Pairs whose atoms have left the molecule are skipped.
            if (mol.contains(fa[i]) && mol.contains(ma[i])) {
                // Graphical objects referring to the molecule atom are switched to the fragment
                // atom before the two merge.
                document.replaceAtomInGraphicsObjects(ma[i], fa[i]);
                mol.mergeAtoms(fa[i], ma[i]);
            }
        }
        mol.valenceCheck();
        MDocument nd = createSelectionDoc(document);
        MoleculeGraph g = nd.getMainMoleculeGraph();
        MoleculeGraph old = frag.getMainMoleculeGraph();
        // The new selection holds the atoms of the old fragment still in the molecule, with the
        // bonds among them.
        for (int i = 0; i < old.getAtomCount(); i++) {
            if (mol.contains(old.getAtom(i))) {
                selectAtom(old.getAtom(i), g);
            }
        }
        // The fragment's objects are added as they are, not cloned.
        for (int i = 0; i < frag.getObjectCount(); i++) {
            nd.addObject(frag.getObject(i));
        }
        return nd;
    }

    /**
     * Moves or turns the floating fragment after the pointer, as the move mode says: 0 and 1
     * move it, 2 turns it in the plane of the view, 3 turns it in space.
     * @param copy not used: the fragment is moved, not copied
     * @param mods the modifiers
     * @return true if the fragment moved
     */
    public boolean moveOrRotateCurfrag(boolean copy, int mods) {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        // Nothing floats when there are neither atoms nor objects.
        if (g.isEmpty() && curfrag.getObjectCount() == 0) {
            return false;
        }
        dragged = true;
        CTransform3D t = new CTransform3D();
        // The center is the mean of the atoms and of the object centers, each counting once.
        DPoint3 c = centerOf(curfrag);
        // Move modes 0 and 1 both translate.
        if (moveMode == 2 || moveMode == 3) {
            DPoint3 vc = getScreenFromMolPos(c);
            // The turn is the change of the pointer's angle around the center in the view: from
            // right of the center to above it turns by pi/2.
            double a0 = Math.atan2(lastPointer.y - vc.y, lastPointer.x - vc.x);
            double a1 = Math.atan2(pointer.y - vc.y, pointer.x - vc.x);
            if (moveMode == 2 || rotationAxis == null) {
                // The view's z axis turned back into molecule coordinates is the axis of a turn in
                // the view plane; subtracting the turned origin leaves only its direction.
                DPoint3 axis = new DPoint3(0, 0, 1);
                painter.getInvRTransform().transform(axis);
                DPoint3 o = new DPoint3();
                painter.getInvRTransform().transform(o);
                t.setRotation(axis.x - o.x, axis.y - o.y, axis.z - o.z, a1 - a0, c);
            } else {
                DPoint3 p = rotationAxis[0], q = rotationAxis[1];
                double dx = pointer.x - lastPointer.x, dy = pointer.y - lastPointer.y;
                // One bond length of pointer travel turns by one radian, so 1.54 units of motion
                // is about 57 degrees.
                double phi = (rotate3dPhiXY ? dy : dx) / BOND_LENGTH;
                t.setRotation(q.x - p.x, q.y - p.y, q.z - p.z, phi, p);
            }
        } else {
            // The step is taken in molecule coordinates, so the fragment follows the pointer in a
            // turned view.
            DPoint3 d = getMolFromScreenPos(pointer);
            DPoint3 d0 = getMolFromScreenPos(lastPointer);
            t.setTranslation(d.x - d0.x, d.y - d0.y, d.z - d0.z);
        }
        for (int i = 0; i < g.getAtomCount(); i++) {
            t.transform(g.getAtom(i));
        }
        for (int i = 0; i < curfrag.getObjectCount(); i++) {
            MObject o = curfrag.getObject(i);
            // Objects that cannot be transformed stay where they are.
            if (o.isTransformable()) {
                o.transform(t, 0, null);
            }
        }
        curfragMoved = true;
        return true;
    }

    /**
     * Gets the mean of the atom places and object centers; an empty document gives the origin.
     */
    private static DPoint3 centerOf(MDocument doc) {
        MoleculeGraph g = doc.getMainMoleculeGraph();
        DPoint3 c = new DPoint3();
        int n = 0;
        for (int i = 0; i < g.getAtomCount(); i++) {
            DPoint3 p = g.getAtom(i).getLocation();
            c.x += p.x;
            c.y += p.y;
            c.z += p.z;
            n++;
        }
        for (int i = 0; i < doc.getObjectCount(); i++) {
            DPoint3 p = new DPoint3();
            doc.getObject(i).calcCenter(p, null);
            c.x += p.x;
            c.y += p.y;
            c.z += p.z;
            n++;
        }
        if (n > 0) {
            c.x /= n;
            c.y /= n;
            c.z /= n;
        }
        return c;
    }

    /**
     * Tells whether the pointer was dragged since the press.
     * @return true if dragged
     */
    public boolean isDragged() {
        return dragged;
    }

    // ------------------------------------------------------------------ bond drawing

    /**
     * Starts drawing a bond: the floating fragment becomes a bond of the current bond mode from
     * the first atom (placed on the pointed atom if there is one) to the second, which lies in
     * the best free direction until the pointer is dragged.
     * @param a1 the start atom, at the pointer
     * @param a2 the end atom
     */
    public void beginBondDrawing(MolAtom a1, MolAtom a2) {
        // a1 comes in view coordinates; on a pointed atom the bond starts exactly at that atom
        // instead.
        DPoint3 start = getMolFromScreenPos(a1.getLocation());
        MolAtom on = pointedObject instanceof AtomPO ? ((AtomPO) pointedObject).getAtom() : null;
        if (on != null) {
            start = on.getLocation();
        }
        a1.setLocation(start);
        DPoint3 dir = bestDirection(on);
        // The end lies one bond length from the start, in the xy plane at the start's z.
        a2.setXYZ(start.x + BOND_LENGTH * dir.x, start.y + BOND_LENGTH * dir.y, start.z);
        Molecule frag = new Molecule();
        frag.add(a1);
        frag.add(a2);
        frag.add(templateBond(a1, a2));
        // The floating fragment is replaced, not added to.
        curfrag = new MDocument(frag);
        curfragMoved = false;
        // dragged starts false, so a click without a drag can be told from a drag.
        dragged = false;
    }

    /**
     * Makes the bond to draw: the type of the first bond of the current mode's molecule, or a
     * single bond (flags 1) when there is none.
     */
    private MolBond templateBond(MolAtom a1, MolAtom a2) {
        Molecule m = sketchMode != null ? sketchMode.getMol() : null;
        if (m != null && m.getBondCount() > 0) {
            MolBond b = m.getBond(0);
            // A query bond keeps its query string; any other bond gives its flags.
            return b instanceof QueryBond ? new QueryBond(a1, a2, ((QueryBond) b).getQuerystr())
                                          : new MolBond(a1, a2, b.getFlags());
        }
        return new MolBond(a1, a2, 1);
    }

    /**
     * Gets the direction of a new bond from an atom: 30 degrees up from a lone atom or an empty
     * place, 120 degrees from the bond of a terminal atom (turning away from its neighbour's other
     * bonds, so chains zigzag), else the middle of the widest gap between the bonds.
     */
    DPoint3 bestDirection(MolAtom a) {
        // A lone atom or an empty place gets 30 degrees above the x axis: (cos 30, sin 30) =
        // (0.866, 0.5).
        if (a == null || a.getBondCount() == 0) {
            return new DPoint3(Math.cos(Math.PI / 6), Math.sin(Math.PI / 6), 0);
        }
        if (a.getBondCount() == 1) {
            MolAtom n = a.getLigand(0);
            double base = Math.atan2(n.getY() - a.getY(), n.getX() - a.getX());
            // The new bond lies 120 degrees from the bond to the single neighbour n.
            double turn = 2 * Math.PI / 3;
            double side = 1;
            for (int i = 0; i < n.getBondCount(); i++) {
                MolAtom m = n.getLigand(i);
                if (m != a) {
                    // The sign of the cross product of n to a and n to m picks which way the 120
                    // degree turn goes; only the first other neighbour of n counts, and with none
                    // the turn is positive.
                    double cross = (a.getX() - n.getX()) * (m.getY() - n.getY())
                            - (a.getY() - n.getY()) * (m.getX() - n.getX());
                    side = cross > 0 ? 1 : -1;
                    break;
                }
            }
            double ang = base + side * turn;
            return new DPoint3(Math.cos(ang), Math.sin(ang), 0);
        }
        // With two or more bonds the new bond halves the widest gap between bond angles; the last
        // gap wraps round through 2 pi.
        double[] angles = new double[a.getBondCount()];
        for (int i = 0; i < angles.length; i++) {
            MolAtom n = a.getLigand(i);
            angles[i] = Math.atan2(n.getY() - a.getY(), n.getX() - a.getX());
        }
        Arrays.sort(angles);
        double best = -1, ang = 0;
        for (int i = 0; i < angles.length; i++) {
            // Example: bonds at 0 and 90 degrees leave gaps of 90 and 270 degrees, so the new bond
            // goes to 225 degrees.
            double next = i + 1 < angles.length ? angles[i + 1] : angles[0] + 2 * Math.PI;
            // With equal gaps the first one found is kept.
            if (next - angles[i] > best) {
                best = next - angles[i];
                ang = (angles[i] + next) / 2;
            }
        }
        return new DPoint3(Math.cos(ang), Math.sin(ang), 0);
    }

    /**
     * Follows the pointer with the end of the bond being drawn: onto an atom near the pointer,
     * or one bond length from the start towards the pointer, turned to a multiple of 15 degrees
     * unless shift is held.
     * @param mods the modifiers
     * @return true if the bond changed
     */
    public boolean doBondDrawing(int mods) {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        // Only a fragment that is one bond is drawn this way.
        if (!g.isBond()) {
            return false;
        }
        modifiers = mods;
        dragged = true;
        MolAtom a1 = g.getAtom(0), a2 = g.getAtom(1);
        DPoint3 s = getScreenFromMolPos(a1.getLocation());
        // Snapping onto an atom wins over angle rounding; an atom at the start's own place is not
        // taken, so the bond cannot collapse onto its start.
        MolAtom near = MolJoin.findNearAtom(getMol().getAtomArray(), pointer.x, pointer.y,
                                            stickdst * BOND_LENGTH, true, painter.getRTransform());
        if (near != null && !near.getLocation().equals(a1.getLocation())) {
            a2.setLocation(near.getLocation());
            return true;
        }
        double dx = pointer.x - s.x, dy = pointer.y - s.y;
        // A pointer exactly on the start gives no direction, so the bond stays as it is.
        if (Math.hypot(dx, dy) < 1e-6) {
            return false;
        }
        double ang = Math.atan2(dy, dx);
        if ((mods & InputEvent.SHIFT_MASK) == 0) {
            // Without shift the angle rounds to a multiple of pi/12, 15 degrees: 20 degrees
            // becomes 15, 23 becomes 30.
            ang = Math.round(ang / (Math.PI / 12)) * (Math.PI / 12);
        }
        // The end is one bond length from the start in the view, then turned back into molecule
        // coordinates.
        DPoint3 e = new DPoint3(s.x + BOND_LENGTH * Math.cos(ang), s.y + BOND_LENGTH * Math.sin(ang), s.z);
        a2.setLocation(getMolFromScreenPos(e));
        return true;
    }

    /**
     * Turns the bond being drawn or the fragment being moved to a multiple of 15 degrees.
     */
    public void rotateCurrentMoleculeTo15DegreesLine() {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        if (g.isBond()) {
            // Clearing the shift bit forces the 15 degree rounding, unless an atom under the
            // pointer catches the end.
            doBondDrawing(modifiers & ~InputEvent.SHIFT_MASK);
        }
    }

    /**
     * Puts the floating bond or chain in the molecule.
     * @return true if the molecule changed
     */
    public boolean endBondOrChainDrawing() {
        MoleculeGraph g = curfrag.getMainMoleculeGraph();
        if (g.isEmpty()) {
            return false;
        }
        MolJoin join = calcJoin(g);
        // The fragment is dropped before the check, so a refused bond still disappears from under
        // the pointer.
        clearCurfrag();
        // When every bond would double an existing one, nothing is put in and no history state is
        // stored.
        if (join.getCorrupt().length == g.getBondCount() && g.getBondCount() > 0) {
            return false;
        }
        // Merged atoms keep their own elements.
        putFragment(g, false);
        pointedObject = null;
        historize();
        return true;
    }

    /**
     * Adds a new bond of the current bond mode to an atom, with a carbon at its end in the best
     * free direction.
     * @param atom the atom
     */
    public void branch(MolAtom atom) {
        clearCurfrag();
        // An atom that cannot take another bond gets none, though the floating fragment is still
        // dropped.
        if (!MolJoin.canBeBound(atom)) {
            return;
        }
        DPoint3 dir = bestDirection(atom);
        // a1 takes only the atom's element and place; lying on the atom, it is merged into it by
        // putFragment, and only the carbon a2 is new.
        MolAtom a1 = new MolAtom(atom.getAtno(), atom.getX(), atom.getY(), atom.getZ());
        MolAtom a2 = new MolAtom(6, atom.getX() + BOND_LENGTH * dir.x,
                                 atom.getY() + BOND_LENGTH * dir.y, atom.getZ());
        Molecule frag = new Molecule();
        frag.add(a1);
        frag.add(a2);
        frag.add(templateBond(a1, a2));
        putFragment(frag, false);
        historize();
    }

    /**
     * Tells whether a bond crosses another one drawn over it, so it can be brought to the
     * front.
     * @param bond the bond
     * @param arrange {@link #ARRANGE_FRONT}
     * @return true if a crossing bond is painted over it
     */
    public boolean canArrangeCrossingBond(MolBond bond, int arrange) {
        // The arrangement argument is not looked at: only bringing to the front is done.
        return findCrossingBondAbove(bond) != null;
    }

    /**
     * Brings a bond to the front of the bonds crossing it: it is painted after them.
     * @param bond the bond
     * @param arrange {@link #ARRANGE_FRONT}
     */
    public void arrangeCrossingBond(MolBond bond, int arrange) {
        Molecule mol = getMol();
        MolBond[] bonds = mol.getBondArray();
        List<MolBond> order = new ArrayList<MolBond>(Arrays.asList(bonds));
        order.remove(bond);
        // The bond goes to the end of the bond order, so it is painted after, and over, the bonds
        // crossing it.
        order.add(bond);
        mol.sortBondsAccordingTo(order.toArray(new MolBond[order.size()]));
        modified = true;
        historize();
    }

    /**
     * Finds a bond after the given one in the order, so painted over it, that crosses it.
     */
    private MolBond findCrossingBondAbove(MolBond bond) {
        Molecule mol = getMol();
        int ix = mol.indexOf(bond);
        for (int i = ix + 1; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            if (crosses(bond, b)) {
                return b;
            }
        }
        return null;
    }

    private static boolean crosses(MolBond b1, MolBond b2) {
        // Bonds sharing an atom meet there and never count as crossing.
        if (b1.getAtom1() == b2.getAtom1() || b1.getAtom1() == b2.getAtom2()
            || b1.getAtom2() == b2.getAtom1() || b1.getAtom2() == b2.getAtom2()) {
            return false;
        }
        // Only x and y of the molecule are compared, not view positions.
        return java.awt.geom.Line2D.linesIntersect(
                b1.getAtom1().getX(), b1.getAtom1().getY(), b1.getAtom2().getX(), b1.getAtom2().getY(),
                b2.getAtom1().getX(), b2.getAtom1().getY(), b2.getAtom2().getX(), b2.getAtom2().getY());
    }

    // ------------------------------------------------------------------ selection

    /**
     * Gets the selection.
     * @return the selection document
     */
    public MSelectionDocument getSelectionDocument() {
        return selDoc;
    }

    /**
     * Gets the selected atoms and bonds.
     * @return the selection graph
     */
    public SelectionMolecule getSelectionMolecule() {
        return selDoc.getSelectionMolecule();
    }

    /**
     * Tells whether anything is selected.
     * @return true if atoms or objects are selected
     */
    public boolean hasSelection() {
        return !selDoc.isEmpty();
    }

    /**
     * Tells whether every atom is selected.
     * @return true if all atoms are
     */
    public boolean isAllSelected() {
        Molecule mol = getMol();
        // An empty molecule is never all selected.
        return mol.getAtomCount() > 0 && getSelectionMolecule().getAtomCount() == mol.getAtomCount();
    }

    /**
     * Makes the atoms and objects show the selection: the atoms of the selection graph and the
     * objects of the selection document are marked selected, the others not.
     */
    public void select() {
        Molecule mol = getMol();
        SelectionMolecule sm = getSelectionMolecule();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            // The marks follow the selection graph first; the graph then drops atoms no longer in
            // the molecule.
            a.setSelected(sm.contains(a));
        }
        // From the last index down, so a removal does not shift the indexes still to be visited.
        for (int i = sm.getAtomCount() - 1; i >= 0; i--) {
            if (!mol.contains(sm.getAtom(i))) {
                sm.removeAtom(sm.getAtom(i));
            }
        }
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject o = document.getObject(i);
            o.setSelected(selDoc.contains(o));
        }
    }

    /**
     * Selects everything.
     */
    public void selectAll() {
        selDoc.clear();
        Molecule mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            selectAtom(mol.getAtom(i), selDoc.getMainMoleculeGraph());
        }
        for (int i = 0; i < document.getObjectCount(); i++) {
            selDoc.addObject(document.getObject(i));
        }
        select();
        // Listeners are told here; unselect does not tell them.
        invokeSelectionChangedEvent();
    }

    /**
     * Clears the selection.
     */
    public void unselect() {
        selDoc.clear();
        select();
    }

    /**
     * Takes an atom out of the selection.
     * @param atom the atom
     */
    public void unselectAtom(MolAtom atom) {
        SelectionMolecule sm = getSelectionMolecule();
        // The bonds go first, from the last, so none stays in the selection without this atom.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond b = atom.getBond(i);
            if (sm.contains(b)) {
                sm.removeBond(b);
            }
        }
        if (sm.contains(atom)) {
            sm.removeAtom(atom);
        }
        // The mark is cleared even when the atom was not in the selection graph.
        atom.setSelected(false);
    }

    /**
     * Gets a copy of the selection (or of the whole molecule if nothing is selected) as a
     * molecule with a document holding copies of the selected objects.
     * @return the copy
     */
    public Molecule getMolSelection() {
        Molecule mol = getMol();
        if (!hasSelection()) {
            Molecule m = mol.cloneMolecule();
            MDocument d = new MDocument(m);
            for (int i = 0; i < document.getObjectCount(); i++) {
                d.addObject((MObject) document.getObject(i).clone());
            }
            return m;
        }
        Molecule m = new Molecule();
        SelectionMolecule sm = getSelectionMolecule();
        MolAtom[] copies = new MolAtom[sm.getAtomCount()];
        for (int i = 0; i < copies.length; i++) {
            copies[i] = sm.getAtom(i).cloneAtom();
            m.add(copies[i]);
        }
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            // A bond is copied when both its ends are selected, whether or not it is in the
            // selection graph itself.
            int i1 = sm.indexOf(b.getAtom1()), i2 = sm.indexOf(b.getAtom2());
            if (i1 >= 0 && i2 >= 0) {
                m.add(b.cloneBond(copies[i1], copies[i2]));
            }
        }
        m.setDim(mol.getDim());
        MDocument d = new MDocument(m);
        for (int i = 0; i < selDoc.getObjectCount(); i++) {
            d.addObject((MObject) selDoc.getObject(i).clone());
        }
        return m;
    }

    /**
     * Gets the number of selected points: selected atoms and points of selected objects.
     * @return the count
     */
    public int getSelectedPointCount() {
        int n = getSelectionMolecule().getAtomCount();
        for (int i = 0; i < selDoc.getObjectCount(); i++) {
            // An object without points still counts as one point.
            n += Math.max(1, selDoc.getObject(i).getPointCount());
        }
        return n;
    }

    /**
     * Gets the selected graphical objects.
     * @return the objects
     */
    public MObject[] getSelectedMObjects() {
        return selDoc.getAllObjects().toArray(new MObject[0]);
    }

    /**
     * Gets the graphical objects of the document.
     * @return the objects
     */
    public MObject[] getMObjects() {
        return document.getAllObjects().toArray(new MObject[0]);
    }

    /**
     * Gets the selected object if it is the only thing selected.
     * @return the object, or null
     */
    public MObject getTheSelectedMObject() {
        if (selDoc.getObjectCount() == 1 && getSelectionMolecule().isEmpty()) {
            return selDoc.getObject(0);
        }
        return null;
    }

    /**
     * Stores the selection in the current history state, so undo and redo bring it back.
     */
    public void setLastSelection() {
        History.State s = history.getCurrent();
        if (s != null) {
            // The selection is kept as atom indexes in the molecule; an atom not found gives -1,
            // which restore skips.
            s.selection = selectedIndexes();
        }
    }

    /**
     * Gets the molecule index of each selected atom, in selection order.
     */
    private int[] selectedIndexes() {
        Molecule mol = getMol();
        SelectionMolecule sm = getSelectionMolecule();
        int[] ix = new int[sm.getAtomCount()];
        for (int i = 0; i < ix.length; i++) {
            ix[i] = mol.indexOf(sm.getAtom(i));
        }
        return ix;
    }

    /**
     * Tells whether the next clearing of the selection goes to the history.
     * @return true if it does
     */
    public boolean getHistorizeUnSelection() {
        return historizeUnSelection;
    }

    /**
     * Sets whether the next clearing of the selection goes to the history.
     * @param b true if it does
     */
    public void setHistorizeUnSelection(boolean b) {
        historizeUnSelection = b;
    }

    /**
     * Adds a listener told when the selection changes.
     * @param l the listener
     */
    public void addSelectionChangeListener(ChangeListener l) {
        selectionListeners.add(l);
    }

    /**
     * Tells the listeners that the selection changed.
     */
    public void invokeSelectionChangedEvent() {
        ChangeEvent e = new ChangeEvent(this);
        // The listeners are called from a copy of the list, so one may add or remove listeners
        // while being told.
        for (ChangeListener l : new ArrayList<ChangeListener>(selectionListeners)) {
            l.stateChanged(e);
        }
    }

    /**
     * Focuses the text box that is the only selected object, or none.
     */
    public void updateFocus() {
        MObject o = getTheSelectedMObject();
        focusedTextBox = o instanceof MTextBox ? (MTextBox) o : null;
    }

    /**
     * Gets the text box being typed in.
     * @return the text box, or null
     */
    public MTextBox getFocusedMTextBox() {
        return focusedTextBox;
    }

    /**
     * Brings the atoms of the molecule up to date after a change of their places: their
     * valences are checked again.
     */
    public void updateMolecule() {
        getMol().valenceCheck();
    }

    /**
     * Deletes the selected atoms and objects; with the terminal bond deletion style, a bond
     * chosen alone takes its terminal atom with it.
     * @return true if anything was deleted
     */
    public boolean deleteSelection() {
        Molecule mol = getMol();
        SelectionMolecule sm = getSelectionMolecule();
        boolean changed = false;
        synchronized (mol.getLock()) {
            // Exactly one bond with its two atoms counts as a bond chosen alone: the bond is
            // removed, and its ends only when they were terminal and terminal deletion is on.
            if (sm.getAtomCount() == 2 && sm.getBondCount() == 1) {
                MolBond b = sm.getBond(0);
                // Whether an end is terminal is read before the bond goes.
                boolean t1 = b.getAtom1().getBondCount() == 1, t2 = b.getAtom2().getBondCount() == 1;
                mol.removeBond(b);
                // An end is removed only if it is still in the molecule.
                if (deleteRemovesTerminalAtoms && t1 && mol.contains(b.getAtom1())) {
                    mol.removeAtom(b.getAtom1());
                }
                if (deleteRemovesTerminalAtoms && t2 && mol.contains(b.getAtom2())) {
                    mol.removeAtom(b.getAtom2());
                }
                changed = true;
            } else {
                for (MolAtom a : sm.getAtomArray()) {
                    // Atoms already gone from the molecule are skipped.
                    if (mol.contains(a)) {
                        mol.removeAtom(a);
                        changed = true;
                    }
                }
            }
            // The objects come in an array made before any removal, so removing them does not
            // upset the walk.
            for (MObject o : getSelectedMObjects()) {
                document.removeObject(o);
                changed = true;
            }
            mol.valenceCheck();
        }
        // The selection is cleared after deleting, as its atoms and objects are gone.
        unselect();
        modified |= changed;
        return changed;
    }

    // ------------------------------------------------------------------ move modes, rotation

    /**
     * Gets the move mode: 0 none, 1 moving, 2 rotating in the plane, 3 rotating in space the
     * floating fragment or selection.
     * @return the move mode
     */
    public int getMoveMode() {
        return moveMode;
    }

    /**
     * Sets the move mode.
     * @param mode the move mode
     * @param persistent whether it stays on when the pointer is released (a press then belongs
     *        to the move, not to the sketch mode)
     */
    public void setMoveMode(int mode, boolean persistent) {
        moveMode = mode;
        moveModePersistent = persistent;
    }

    /**
     * Tells whether a move mode stays on after the pointer is released.
     * @return true if persistent
     */
    public boolean isMoveModePersistent() {
        return moveModePersistent;
    }

    /**
     * Tells whether the selection can be turned in the plane: it has more than one point.
     * @return true if it can
     */
    public boolean canTransformStructure() {
        return getSelectedPointCount() > 1;
    }

    /**
     * Tells whether the selection can be turned in space: it has more than one atom.
     * @return true if it can
     */
    public boolean can3DRotateStructure() {
        return getSelectionMolecule().getAtomCount() > 1;
    }

    /**
     * Tells whether the selection is a group hanging on the rest of the molecule by one bond,
     * around which it can be turned.
     * @return true if exactly one bond joins it to the rest
     */
    public boolean can3DRotateGroup() {
        return findJoinBonds().size() == 1;
    }

    /**
     * Gets the bonds from selected atoms to unselected ones.
     */
    private List<MolBond> findJoinBonds() {
        List<MolBond> joins = new ArrayList<MolBond>();
        SelectionMolecule sm = getSelectionMolecule();
        for (int i = 0; i < sm.getAtomCount(); i++) {
            MolAtom a = sm.getAtom(i);
            for (int k = 0; k < a.getBondCount(); k++) {
                // Each such bond is found once, from its selected end only.
                if (!sm.contains(a.getLigand(k))) {
                    joins.add(a.getBond(k));
                }
            }
        }
        return joins;
    }

    /**
     * Gets the selected atoms bonded to atoms that are not selected.
     * @return the atoms
     */
    public List<MolAtom> getSelectedStructureJoinAtoms() {
        List<MolAtom> atoms = new ArrayList<MolAtom>();
        SelectionMolecule sm = getSelectionMolecule();
        for (MolBond b : findJoinBonds()) {
            MolAtom a = sm.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
            if (!atoms.contains(a)) {
                atoms.add(a);
            }
        }
        return atoms;
    }

    /**
     * Gets the mode of turning in space: 0 around an axis picked by two atoms, 1, 2, 3 around
     * the x, y, z axes, 4 free, 5 around the bond joining the selected group, -1 none.
     * @return the mode
     */
    public int get3DRotationMode() {
        return rotation3DMode;
    }

    /**
     * Sets the mode of turning in space; mode 0 starts picking the axis atoms (the joining
     * atoms of the selection are picked first).
     * @param mode the mode
     * @param on whether turning is switched on
     */
    public void set3DRotationMode(int mode, boolean on) {
        // Switching off sets the mode to -1 and drops the axis; the axis atoms and picking are
        // reset either way.
        rotation3DMode = on ? mode : -1;
        axisAtoms.clear();
        atomSelectionMode = false;
        if (!on) {
            rotationAxis = null;
            return;
        }
        // The x, y and z axes run through the mean of the selected atoms and object centers.
        DPoint3 c = centerOf(selDoc);
        switch (mode) {
        case 0:
            // The joining atoms of the selection are picked first; two or more end picking at
            // once, the first two making the axis, while fewer leave the rest to be picked.
            axisAtoms.addAll(getSelectedStructureJoinAtoms());
            if (axisAtoms.size() >= 2) {
                endAtomSelectionMode();
            } else {
                atomSelectionMode = true;
            }
            break;
        case 1:
            rotationAxis = new DPoint3[] {c, new DPoint3(c.x + 1, c.y, c.z)};
            break;
        case 2:
            rotationAxis = new DPoint3[] {c, new DPoint3(c.x, c.y + 1, c.z)};
            break;
        case 3:
            rotationAxis = new DPoint3[] {c, new DPoint3(c.x, c.y, c.z + 1)};
            break;
        // Mode 5 takes the joining bond as the axis; without exactly one joining bond the axis
        // stays null and the turn happens in the view plane.
        case 5:
            rotationAxis = null;
            setRotationAxisPoint();
            break;
        // Free turning and unknown modes have no axis, so they turn in the view plane.
        default:
            rotationAxis = null;
        }
    }

    /**
     * Sets the axis of turning a group: the bond joining the selection to the rest.
     * @return 5 if the axis was set, -1 if the selection is not joined by one bond
     */
    public int setRotationAxisPoint() {
        List<MolBond> joins = findJoinBonds();
        if (joins.size() != 1) {
            return -1;
        }
        MolBond b = joins.get(0);
        SelectionMolecule sm = getSelectionMolecule();
        MolAtom inside = sm.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
        MolAtom outside = b.getOtherAtom(inside);
        // Both atoms of the joining bond lie on the axis, so a turn leaves the bond where it is.
        rotationAxis = new DPoint3[] {outside.getLocation(), inside.getLocation()};
        return 5;
    }

    /**
     * Sets a point of the turning axis, or clears the axis.
     * @param p the point in molecule coordinates, or null to clear the axis
     */
    public void setRotationAxisPoint(DPoint3 p) {
        if (p == null) {
            rotationAxis = null;
        } else {
            // A single point gives an axis parallel to z through it, one unit long.
            rotationAxis = new DPoint3[] {new DPoint3(p), new DPoint3(p.x, p.y, p.z + 1)};
        }
    }

    /**
     * Sets whether turning in space follows the vertical (true) or horizontal pointer motion.
     * @param b true for vertical
     */
    public void setActualRotate3dPhiX_Y(boolean b) {
        rotate3dPhiXY = b;
    }

    /**
     * Tells whether axis atoms are being picked.
     * @return true while picking
     */
    public boolean isInAtomSelectionMode() {
        return atomSelectionMode;
    }

    /**
     * Picks an atom of the axis.
     * @param a the atom
     */
    public void addToAtomSelection(MolAtom a) {
        // An atom picked twice counts once.
        if (!axisAtoms.contains(a)) {
            axisAtoms.add(a);
        }
    }

    /**
     * Picks the two atoms of a bond as the axis.
     * @param a1 an atom
     * @param a2 the other atom
     */
    public void addToAtomSelection(MolAtom a1, MolAtom a2) {
        addToAtomSelection(a1);
        addToAtomSelection(a2);
    }

    /**
     * Tells whether both axis atoms are picked.
     * @return true if two or more atoms are picked
     */
    public boolean canEndAtomSelectionMode() {
        return axisAtoms.size() >= 2;
    }

    /**
     * Ends picking: the axis runs through the first two picked atoms.
     */
    public void endAtomSelectionMode() {
        if (axisAtoms.size() >= 2) {
            // Atoms picked after the second one are not used.
            rotationAxis = new DPoint3[] {axisAtoms.get(0).getLocation(), axisAtoms.get(1).getLocation()};
        }
        atomSelectionMode = false;
    }

    /**
     * Forgets the atoms kept for turning a group.
     */
    public void clearIndexesToRot() {
        axisAtoms.clear();
    }

    // ------------------------------------------------------------------ data S-groups

    /**
     * Tells whether the label of a data S-group is being dragged.
     * @return true while dragging it
     */
    public boolean isDataSgroupLabelMoving() {
        return dataSgroupLabelMoving;
    }

    /**
     * Sets whether the label of a data S-group is being dragged.
     * @param b true while dragging it
     */
    public void setDataSgroupLabelMoving(boolean b) {
        dataSgroupLabelMoving = b;
    }

    /**
     * Sets the data S-group whose label is dragged or edited.
     * @param sg the data S-group, or null
     */
    public void setDataSgroupObject(DataSgroup sg) {
        dataSgroupObject = sg;
    }

    /**
     * Gets the data S-group pointed at or set last.
     * @return the data S-group, or null
     */
    public DataSgroup getDataSgroupObject() {
        SgroupPO po = getSgroupPO();
        // A pointed data S-group wins over the one set last.
        if (po != null && po.getSgroup() instanceof DataSgroup) {
            return (DataSgroup) po.getSgroup();
        }
        return dataSgroupObject;
    }

    /**
     * Gets what data is attached to: the pointed S-group, else nothing (the molecule or the
     * selection).
     * @param po the pointed object or the selection document
     * @return the S-group, or null
     */
    public Object getDataSgroupObject(Object po) {
        if (po instanceof SgroupPO) {
            return ((SgroupPO) po).getSgroup();
        }
        if (po instanceof BondPO) {
            // Data on a bond goes to the smallest S-group holding both of its ends.
            return getSgroupPOfor((BondPO) po).getSgroup();
        }
        return null;
    }

    /**
     * Moves the label of the dragged data S-group after the pointer.
     * @return true if it moved
     */
    public boolean moveDataSgroupLabel() {
        if (dataSgroupObject == null) {
            return false;
        }
        // The label jumps to the pointer itself; the step of the pointer is not used.
        dataSgroupObject.setAbsoluteXY(getMolFromScreenPos(pointer));
        modified = true;
        return true;
    }

    // ------------------------------------------------------------------ reactions and objects

    /**
     * Tells whether an object is the middle point of the reaction arrow.
     * @param o the object
     * @return true for the arrow's middle point
     */
    public boolean isReactionArrowMidPoint(MObject o) {
        if (!(o instanceof MMidPoint)) {
            return false;
        }
        RxnMolecule rxn = getReaction();
        return rxn != null && ((MMidPoint) o).getLine() == rxn.getItsArrow();
    }

    /**
     * Gets the reaction being drawn, looking at the root of an R-group molecule; null when there
     * is none.
     */
    private RxnMolecule getReaction() {
        Molecule mol = getMol();
        if (mol instanceof RgMolecule) {
            mol = ((RgMolecule) mol).getRoot();
        }
        return mol instanceof RxnMolecule ? (RxnMolecule) mol : null;
    }

    /**
     * Puts the components of a reaction on the side of the arrow they are on, after they moved.
     */
    public void rebuildReaction() {
        RxnMolecule rxn = getReaction();
        if (rxn != null && reactionSupported) {
            rxn.rebuildComponents();
        }
    }

    /**
     * Turns a reaction without components on one of its sides back into a plain molecule, when
     * the molecule can hold it.
     */
    public void restoreNonReactionIfPossible() {
        RxnMolecule rxn = getReaction();
        // Only when the main molecule is the reaction itself, not the root of an R-group molecule,
        // and it has no arrow.
        if (rxn != null && rxn.getReactionArrow() == null && getMol() == rxn) {
            Molecule m = new Molecule();
            rxn.clonecopy(m);
            document.setMainMoleculeGraph(m);
        }
    }

    /**
     * Groups the selected atoms into a multi-center S-group with a central atom at their
     * center.
     */
    public void createMulticenter() {
        SelectionMolecule sm = getSelectionMolecule();
        // Fewer than two atoms make no multi-center group.
        if (sm.getAtomCount() < 2) {
            return;
        }
        Molecule mol = getMol();
        MulticenterSgroup sg = new MulticenterSgroup(mol);
        for (int i = 0; i < sm.getAtomCount(); i++) {
            sg.add(sm.getAtom(i));
        }
        mol.addSgroup(sg, true);
        sg.addCentralAtom();
        unselect();
        modified = true;
        historize();
    }

    /**
     * Draws a position variation bond: from the central atom of the selected multi-center
     * group to a new carbon beside it.
     */
    public void addMarkushBond() {
        Molecule mol = getMol();
        for (int i = 0; i < mol.getSgroupCount(); i++) {
            if (mol.getSgroup(i) instanceof MulticenterSgroup) {
                MulticenterSgroup mc = (MulticenterSgroup) mol.getSgroup(i);
                MolAtom c = mc.getCentralAtom();
                // The first multi-center group whose central atom is selected, or which is totally
                // selected, gets the bond; the others get none.
                if (c != null && (c.isSelected() || mc.isTotalSelected(getSelectionMolecule()))) {
                    DPoint3 d = bestDirection(c);
                    // The new carbon lies one bond length from the central atom in its best free
                    // direction.
                    MolAtom r = new MolAtom(6, c.getX() + BOND_LENGTH * d.x, c.getY() + BOND_LENGTH * d.y, c.getZ());
                    mol.add(r);
                    mol.add(new MolBond(c, r, 1));
                    modified = true;
                    historize();
                    return;
                }
            }
        }
    }

    /**
     * Merges the selected multiple groups: the atoms of the others go to the first, the others
     * are removed.
     */
    public void mergeBrackets() {
        Molecule mol = getMol();
        MultipleSgroup first = null;
        for (Sgroup sg : mol.getSgroupArray()) {
            // The first totally selected multiple group takes the atoms of the later ones, which
            // are then ungrouped.
            if (sg instanceof MultipleSgroup && sg.isTotalSelected(getSelectionMolecule())) {
                if (first == null) {
                    first = (MultipleSgroup) sg;
                } else {
                    for (MolAtom a : sg.getAtomArray()) {
                        if (!first.contains(a)) {
                            first.add(a);
                        }
                    }
                    mol.ungroupSgroup(sg);
                    modified = true;
                }
            }
        }
        if (modified) {
            historize();
        }
    }

    /**
     * Takes a bond out of its S-group: the smallest S-group holding both of its atoms is
     * removed, its atoms stay (an abbreviated group is expanded first).
     * @param bond the changed bond
     */
    public void ungroupSgroupOf(MolBond bond) {
        Molecule mol = getMol();
        Sgroup sg = mol.findSmallestSgroupContaining(bond.getAtom1());
        // Climbing from the smallest group of the first atom, the first group also holding the
        // second atom is removed; if none holds both, nothing is removed.
        while (sg != null && !sg.contains(bond.getAtom2())) {
            sg = sg.getParentSgroup();
        }
        if (sg != null) {
            mol.ungroupSgroup(sg);
        }
    }

    /**
     * Takes an atom out of its S-group: the smallest S-group holding it is removed (an
     * abbreviated group is expanded first).
     * @param atom the atom
     * @param all true to remove every S-group holding it
     */
    public void ungroupSgroupOf(MolAtom atom, boolean all) {
        Molecule mol = getMol();
        Sgroup sg = mol.findSmallestSgroupContaining(atom);
        while (sg != null) {
            // The parent is read before the group is removed.
            Sgroup parent = sg.getParentSgroup();
            mol.ungroupSgroup(sg);
            sg = all ? parent : null;
        }
    }

    /**
     * Tells whether the absolute stereo flag can be set (or removed).
     * @param set true to ask about setting it
     * @return true if the flag can change that way
     */
    public boolean canSetAbsStereo(boolean set) {
        Molecule mol = getMol();
        // An empty molecule takes no stereo flag.
        return mol.getAtomCount() > 0 && mol.isAbsStereo() != set;
    }

    // ------------------------------------------------------------------ edit operations

    /**
     * Runs an editing operation given by its code: 14 clears the selection, 16 and 17 flip the
     * drawing (or the selection) horizontally and vertically, 21 clears everything, 22 and 23
     * contract and expand every group, 24 ungroups the groups of the selection (or all), 30 flips
     * the selected group, 31 turns the drawing upside down, 34 lays the plane of the first three
     * selected atoms into the view, 35 joins the selected fragment with its first joining atom
     * onto the nearest atom of another fragment.
     * @param op the operation code
     * @return whether the drawing changed
     */
    public boolean edit(int op) {
        boolean changed;
        switch (op) {
        case 14:
            // Clearing the selection returns at once, so it stores no history state.
            return clearSelection();
        case 16:
            // 16 and 17 flip the selection when there is one, else the whole drawing.
            changed = flip(true, hasSelection());
            break;
        case 17:
            changed = flip(false, hasSelection());
            break;
        case 21:
            // Changed only if there was something to clear.
            changed = !isEmpty();
            getMol().clear();
            while (document.getObjectCount() > 0) {
                // Objects are removed from the last, so the indexes still to remove stay valid.
                document.removeObject(document.getObjectCount() - 1);
            }
            unselect();
            clearCurfrag();
            pointedObject = null;
            break;
        case 22:
            changed = getMol().contractSgroups();
            break;
        case 23:
            changed = getMol().expandSgroups(0);
            break;
        case 24:
            changed = ungroupSelected();
            break;
        case 30:
            // Unlike 16, 30 does nothing without a selection.
            changed = hasSelection() && flip(true, true);
            break;
        case 31:
            changed = rotate180();
            break;
        case 34:
            changed = layPlane();
            break;
        case 35:
            changed = directedMerge();
            break;
        default:
            return false;
        }
        // Every change sets the flag and stores one history state.
        if (changed) {
            modified = true;
            historize();
        }
        return changed;
    }

    /**
     * Runs an editing operation with an integer argument: 15 groups the reaction fragments of a
     * side (0 reactants, 1 products), 17 contracts, 18 expands, 19 ungroups and 20 removes (with
     * its atoms) the S-group of the given index, 23 splits the reaction at the arrow.
     * @param op the operation code
     * @param arg the argument
     * @return whether the drawing changed
     */
    public boolean edit(int op, int arg) {
        Molecule mol = getMol();
        boolean changed = false;
        // The S-group is looked up only for 17 to 20 with an index in range; otherwise it is null
        // and those cases change nothing.
        Sgroup sg = (op >= 17 && op <= 20 && arg >= 0 && arg < mol.getSgroupCount())
                ? mol.getSgroup(arg) : null;
        switch (op) {
        case 15:
        // 15 and 23 both rebuild the components, and the argument is not used.
        case 23:
            RxnMolecule rxn = getReaction();
            if (rxn != null) {
                rxn.rebuildComponents();
                changed = true;
            }
            break;
        case 17:
            if (sg instanceof beldetia.struc.sgroup.Expandable) {
                changed = ((beldetia.struc.sgroup.Expandable) sg).contract(0);
            }
            break;
        case 18:
            if (sg instanceof beldetia.struc.sgroup.Expandable) {
                changed = ((beldetia.struc.sgroup.Expandable) sg).expand(0);
            }
            break;
        case 19:
            if (sg != null) {
                changed = mol.ungroupSgroup(sg);
            }
            break;
        case 20:
            if (sg != null) {
                // The atom list is read before the group is removed; the atoms are removed
                // afterwards.
                MolAtom[] atoms = sg.getAtomArray();
                mol.ungroupSgroup(sg);
                for (MolAtom a : atoms) {
                    // Atoms already gone from the molecule are skipped.
                    if (mol.contains(a)) {
                        mol.removeAtom(a);
                    }
                }
                changed = true;
            }
            break;
        default:
            return false;
        }
        if (changed) {
            modified = true;
            historize();
        }
        return changed;
    }

    /**
     * Sets a distance of the editor: 12 the merge distance, 13 the sticking distance.
     * @param op the operation code
     * @param value the distance in bond lengths
     * @return false: the drawing does not change
     */
    public boolean edit(int op, double value) {
        // A distance changes no drawing, so it is never stored in the history.
        if (op == 12) {
            mergedst = value;
        } else if (op == 13) {
            stickdst = value;
        }
        return false;
    }

    /**
     * Runs an editing operation with a flag: 13 sets or removes the absolute stereo flag, 14
     * inverts the selection through its center (through the pointer when the flag is true).
     * @param op the operation code
     * @param flag the flag
     * @return whether the drawing changed
     */
    public boolean edit(int op, boolean flag) {
        boolean changed = false;
        if (op == 13) {
            // Read before setting, so setting the flag it already has changes nothing and stores
            // nothing.
            changed = getMol().isAbsStereo() != flag;
            getMol().setAbsStereo(flag);
        } else if (op == 14) {
            changed = invert(flag);
        }
        if (changed) {
            modified = true;
            historize();
        }
        return changed;
    }

    /**
     * Runs an editing operation with a molecule: 0 takes the molecule again after its bonds
     * were regenerated (its drawing is kept in the history).
     * @param op the operation code
     * @param mol the molecule
     * @return whether the drawing changed
     */
    public boolean edit(int op, Molecule mol) {
        // Only the editor's own molecule is taken; any other gives false.
        if (op == 0 && mol == getMol()) {
            unselect();
            modified = true;
            historize();
            return true;
        }
        return false;
    }

    /**
     * Changes an atom or bond given by its index: 20 the element, 21 the mass number (bit 0x1000
     * prefers the special isotope symbol), 22 the charge, 24 the R-group number, 26 the map
     * number, 31 the valence property, 32 to 41 the query properties X, D, H, h, R, r, a, s, rb,
     * u; 42 the flags of the bond of the index.
     * @param op the operation code
     * @param index the atom (or bond) index
     * @param value the new value
     * @return whether the drawing changed
     */
    public boolean abEdit(int op, int index, int value) {
        Molecule mol = getMol();
        if (op == 42) {
            // An index out of range changes nothing and stores nothing.
            if (index < 0 || index >= mol.getBondCount()) {
                return false;
            }
            MolBond b = mol.getBond(index);
            b.setFlags(value);
            // New bond flags may change what the ends need, so both are checked.
            b.getAtom1().valenceCheck();
            b.getAtom2().valenceCheck();
        } else {
            if (index < 0 || index >= mol.getAtomCount()) {
                return false;
            }
            MolAtom a = mol.getAtom(index);
            switch (op) {
            case 20:
                a.setAtno(value);
                break;
            case 21:
                // The low 12 bits hold the mass number and bit 0x1000 the symbol choice: 0x1002
                // gives mass number 2 with the special symbol.
                a.setMassno(value & 0xfff);
                a.setSpecIsotopeSymbolPreferred((value & 0x1000) != 0);
                break;
            case 22:
                a.setCharge(value);
                break;
            case 24:
                a.setRgroup(value);
                break;
            case 26:
                a.setAtomMap(value);
                break;
            case 31:
                a.setValenceProp(value);
                break;
            default:
                // Codes 32 to 41 index this array in order: 32 is X, 41 is u.
                String[] qprops = {"X", "D", "H", "h", "R", "r", "a", "s", "rb", "u"};
                // Any other code outside the cases above changes nothing.
                if (op < 32 || op > 41) {
                    return false;
                }
                a.setQProp(qprops[op - 32], value);
                a.qpropCheck();
            }
            a.valenceCheck();
        }
        modified = true;
        historize();
        return true;
    }

    /**
     * Runs a command of the canvas: 8 the modifier keys changed (the argument is the new
     * modifiers).
     * @param cmd the command
     * @param arg the argument
     * @return what to repaint (0 nothing)
     */
    public int command(int cmd, int arg) {
        if (cmd == 8) {
            // The modifiers are stored after the mode has seen the change, so the mode still reads
            // the old ones through getModifiers.
            int res = sketchMode != null ? sketchMode.modkeyChange(arg) : 0;
            modifiers = arg;
            return res;
        }
        return 0;
    }

    /**
     * Clears the selection and every mark; true if anything was selected or marked, as the
     * selection document and the marks can differ.
     */
    private boolean clearSelection() {
        boolean changed = hasSelection();
        Molecule mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            MolAtom a = mol.getAtom(i);
            changed |= a.isSelected();
            a.setSelected(false);
        }
        for (int i = 0; i < document.getObjectCount(); i++) {
            MObject o = document.getObject(i);
            changed |= o.isSelected();
            o.setSelected(false);
        }
        selDoc.clear();
        focusedTextBox = null;
        return changed;
    }

    /**
     * Gets the selected atoms, or all atoms of the molecule.
     */
    private MolAtom[] targetAtoms(boolean selectionOnly) {
        return selectionOnly ? getSelectionMolecule().getAtomArray() : getMol().getAtomArray();
    }

    /**
     * Flips the atoms by a half turn about a line through their center; the objects move too when
     * the whole drawing flips.
     */
    private boolean flip(boolean horizontal, boolean selectionOnly) {
        MolAtom[] atoms = targetAtoms(selectionOnly);
        if (atoms.length == 0) {
            return false;
        }
        DPoint3 c = center(atoms);
        CTransform3D t = new CTransform3D();
        // About the y axis the flip swaps left and right, about the x axis up and down; either way
        // z is negated.
        t.setRotation(horizontal ? 0 : 1, horizontal ? 1 : 0, 0, Math.PI, c);
        for (MolAtom a : atoms) {
            t.transform(a);
        }
        if (!selectionOnly) {
            for (MObject o : getMObjects()) {
                o.transform(t, 0, null);
            }
        }
        // The half turn puts the upper side down, so the wedges between the moved atoms swap up
        // and down.
        reverseWedges(atoms);
        return true;
    }

    /**
     * Swaps up and down wedges on the bonds between the given atoms; other stereo flags and other
     * bonds stay.
     */
    private void reverseWedges(MolAtom[] atoms) {
        List<MolAtom> l = Arrays.asList(atoms);
        Molecule mol = getMol();
        for (int i = 0; i < mol.getBondCount(); i++) {
            MolBond b = mol.getBond(i);
            int st = b.getFlags() & MolBond.STEREO1_MASK;
            if ((st == MolBond.UP || st == MolBond.DOWN) && l.contains(b.getAtom1()) && l.contains(b.getAtom2())) {
                // Only the bits of the stereo mask change.
                b.setFlags(st == MolBond.UP ? MolBond.DOWN : MolBond.UP, MolBond.STEREO1_MASK);
            }
        }
    }

    /**
     * Turns the whole document by a half turn about the z axis through its center; an empty
     * drawing is not turned.
     */
    private boolean rotate180() {
        MolAtom[] atoms = getMol().getAtomArray();
        if (atoms.length == 0 && document.getObjectCount() == 0) {
            return false;
        }
        DPoint3 c = document.calcCenter();
        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, Math.PI, c);
        document.transform(t);
        return true;
    }

    /**
     * Mirrors the selected atoms through a point: their center, or the pointer.
     */
    private boolean invert(boolean throughPointer) {
        MolAtom[] atoms = getSelectionMolecule().getAtomArray();
        if (atoms.length == 0) {
            return false;
        }
        // x becomes 2 * cx - x: with the center at (1, 0, 0) an atom at (3, 0, 0) goes to (-1, 0,
        // 0).
        DPoint3 c = throughPointer ? getMolFromScreenPos(pointer) : center(atoms);
        for (MolAtom a : atoms) {
            a.setXYZ(2 * c.x - a.getX(), 2 * c.y - a.getY(), 2 * c.z - a.getZ());
        }
        reverseWedges(atoms);
        return true;
    }

    private boolean ungroupSelected() {
        Molecule mol = getMol();
        boolean changed = false;
        for (Sgroup sg : mol.getSgroupArray()) {
            // With nothing selected every S-group is ungrouped.
            if (!hasSelection() || sg.isTotalSelected(getSelectionMolecule())) {
                changed |= mol.ungroupSgroup(sg);
            }
        }
        return changed;
    }

    /**
     * Turns the whole molecule so that the plane of the first three selected atoms faces the z
     * axis.
     */
    private boolean layPlane() {
        MolAtom[] atoms = getSelectionMolecule().getAtomArray();
        // Three atoms are needed for a plane.
        if (atoms.length < 3) {
            return false;
        }
        DPoint3 p0 = atoms[0].getLocation(), p1 = atoms[1].getLocation(), p2 = atoms[2].getLocation();
        double ux = p1.x - p0.x, uy = p1.y - p0.y, uz = p1.z - p0.z;
        double vx = p2.x - p0.x, vy = p2.y - p0.y, vz = p2.z - p0.z;
        // The normal of the plane is the cross product of the two edges from the first atom.
        double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        // Atoms in a line give no normal.
        if (len < 1e-9) {
            return false;
        }
        // turn the normal of the plane onto the z axis
        double ang = Math.acos(Math.max(-1, Math.min(1, nz / len)));
        // A plane already facing +z needs no turn.
        if (ang < 1e-9) {
            return false;
        }
        CTransform3D t = new CTransform3D();
        // The axis (ny, -nx, 0) is at right angles to both the normal and z, so turning about it
        // by their angle lays the normal on z; the first atom stays where it is.
        t.setRotation(ny, -nx, 0, ang, p0);
        for (MolAtom a : getMol().getAtomArray()) {
            t.transform(a);
        }
        return true;
    }

    /**
     * Moves the selected fragment so its atom nearest to an unselected atom lands on that atom,
     * then merges the two.
     */
    private boolean directedMerge() {
        List<MolAtom> joins = getSelectedStructureJoinAtoms();
        SelectionMolecule sm = getSelectionMolecule();
        // Only a selection with no bond to the rest is moved; a bonded one is left as it is.
        if (sm.isEmpty() || !joins.isEmpty()) {
            return false;
        }
        // the selected fragment, not bonded to the rest: its atom nearest to another atom of the
        // molecule is moved onto it and merged
        Molecule mol = getMol();
        MolAtom bestS = null, bestO = null;
        double best = Double.MAX_VALUE;
        for (MolAtom s : sm.getAtomArray()) {
            for (MolAtom o : mol.getAtomArray()) {
                if (!sm.contains(o)) {
                    // Distances are in molecule coordinates, z included.
                    double d = s.getLocation().distance(o.getLocation());
                    if (d < best) {
                        best = d;
                        bestS = s;
                        bestO = o;
                    }
                }
            }
        }
        // Nothing outside the selection means nothing to merge to.
        if (bestS == null) {
            return false;
        }
        CTransform3D t = new CTransform3D();
        // The whole selection shifts by one vector, keeping its shape.
        t.setTranslation(bestO.getX() - bestS.getX(), bestO.getY() - bestS.getY(), bestO.getZ() - bestS.getZ());
        for (MolAtom a : sm.getAtomArray()) {
            t.transform(a);
        }
        mol.mergeAtoms(bestO, bestS);
        mol.valenceCheck();
        unselect();
        return true;
    }

    /**
     * Gets the mean place of the atoms; an empty array gives the origin.
     */
    private static DPoint3 center(MolAtom[] atoms) {
        DPoint3 c = new DPoint3();
        for (MolAtom a : atoms) {
            // Each coordinate is divided as it is added, so no division happens when there are no
            // atoms.
            c.x += a.getX() / atoms.length;
            c.y += a.getY() / atoms.length;
            c.z += a.getZ() / atoms.length;
        }
        return c;
    }

    // ------------------------------------------------------------------ history

    /**
     * Stores the state of the document after an edit in the undo history, unless historizing
     * is switched off.
     */
    public void historize() {
        if (historizeEnabled) {
            // Each call adds one state, so every edit calls it once; while storing is off nothing
            // is added.
            history.add(document.cloneDocument());
        }
    }

    /**
     * Removes the last stored state from the history.
     */
    public void unhistorize() {
        history.removeLast();
    }

    /**
     * Stores the state after zooming to some fragments (the scaffold of R-groups).
     * @param scaleOnly true if only the scale changed
     * @param zoomed the fragments zoomed to, or null
     */
    public void historizeAfterZoom(boolean scaleOnly, MoleculeGraph[] zoomed) {
        // A change of scale alone is stored only when the history has no current state yet.
        if (!scaleOnly || history.getCurrent() == null) {
            historize();
        }
    }

    /**
     * Stores the scale in the current history state, so undo brings it back.
     * @param scale the scale of the canvas
     */
    public void saveScaleToHistory(double scale) {
        History.State s = history.getCurrent();
        if (s != null) {
            s.scale = scale;
        }
    }

    /**
     * Gets the scale stored with the current history state.
     * @return the scale, 0 if none was stored
     */
    public double getHistoryScale() {
        History.State s = history.getCurrent();
        // 0 means no scale was stored.
        return s != null ? s.scale : 0;
    }

    /**
     * Stores the range of the scroll bars in the current history state, so undo brings it back.
     * @param minX the smallest horizontal position
     * @param maxX the largest horizontal position
     * @param minY the smallest vertical position
     * @param maxY the largest vertical position
     */
    public void setScrollBarValuesToHist(int minX, int maxX, int minY, int maxY) {
        History.State s = history.getCurrent();
        if (s != null) {
            s.scroll = new int[] {minX, maxX, minY, maxY};
        }
    }

    /**
     * Gets the range of the scroll bars stored with the current history state.
     * @return minX, maxX, minY, maxY, or null if none was stored
     */
    public int[] getScrollBarValuesFromHist() {
        History.State s = history.getCurrent();
        return s != null ? s.scroll : null;
    }

    /**
     * Switches storing the states in the history on or off.
     * @param enabled whether to store
     * @return the former setting
     */
    public boolean setHistorizeEnabled(boolean enabled) {
        boolean old = historizeEnabled;
        historizeEnabled = enabled;
        return old;
    }

    /**
     * Takes the molecule back to the state before the last edit.
     * @return whether there was an edit to undo
     */
    public boolean undo() {
        return restore(history.undo());
    }

    /**
     * Takes the molecule to the state of the last undone edit.
     * @return whether there was an undone edit
     */
    public boolean redo() {
        return restore(history.redo());
    }

    /**
     * Tells whether there is an edit to undo.
     * @return true if undo would change the drawing
     */
    public boolean canUndo() {
        return history.canUndo();
    }

    /**
     * Tells whether there is an undone edit to redo.
     * @return true if redo would change the drawing
     */
    public boolean canRedo() {
        return history.canRedo();
    }

    /**
     * Brings the drawing to a stored state; the editor's molecule and document stay the same
     * objects and only their contents change.
     */
    private boolean restore(History.State state) {
        if (state == null) {
            return false;
        }
        MDocument copy = state.doc.cloneDocument();
        Molecule mol = getMol();
        ((Molecule) copy.getMainMoleculeGraph()).clonecopy(mol);
        // Objects are removed from the last, so the indexes still to remove stay valid.
        while (document.getObjectCount() > 0) {
            document.removeObject(document.getObjectCount() - 1);
        }
        for (int i = 0; i < copy.getObjectCount(); i++) {
            document.addObject(copy.getObject(i));
        }
        selDoc.clear();
        for (int ix : state.selection) {
            // Indexes outside the restored molecule, such as -1, are skipped.
            if (ix >= 0 && ix < mol.getAtomCount()) {
                selectAtom(mol.getAtom(ix), selDoc.getMainMoleculeGraph());
            }
        }
        select();
        clearCurfrag();
        pointedObject = null;
        // A restored state always counts as a change, even one that matches the saved drawing.
        modified = true;
        return true;
    }

    /**
     * Gets the number of undo steps kept.
     * @return the number of steps
     */
    public int getUndo() {
        return history.getLimit();
    }

    /**
     * Sets the number of undo steps kept.
     * @param undo the number of steps
     */
    public void setUndo(int undo) {
        history.setLimit(undo);
    }

    /**
     * Forgets the states before the current one.
     */
    public void clearHistory() {
        history.clear();
        // The history is left with one state, the current drawing.
        historize();
    }

    /**
     * Gets the undo history.
     * @return the history
     */
    public History getHistory() {
        return history;
    }

    /**
     * Sets the undo history, kept for the molecule elsewhere; an empty one starts with the
     * current state.
     * @param h the history
     */
    public void setHistory(History h) {
        history = h;
        // An empty history gets the current state, as in the constructor, so there is a state to
        // undo to.
        if (h.isEmpty()) {
            historize();
        }
    }

    // ------------------------------------------------------------------ pages and bounds
    // (PageSettings keeps the page height negative, the y axis of the drawing pointing up)

    /**
     * Tells whether the document is laid out on several pages.
     * @return true for a multipage document
     */
    public boolean isMultipageEnabled() {
        PageSettings ps = document.getPageSettings();
        return ps != null && ps.isMultiPageEnabled();
    }

    /**
     * Gets the rectangle the molecule and objects take on the canvas, in pixels of the view at
     * the painter's scale (y down).
     * @return the rectangle
     */
    public Rectangle calcMolBoundingRectangle() {
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        CTransform3D t = painter.getRTransformRef();
        Molecule mol = getMol();
        for (int i = 0; i < mol.getAtomCount(); i++) {
            DPoint3 p = mol.getAtom(i).getLocation();
            t.transform(p);
            minX = Math.min(minX, p.x);
            maxX = Math.max(maxX, p.x);
            minY = Math.min(minY, p.y);
            maxY = Math.max(maxY, p.y);
        }
        for (MObject o : getMObjects()) {
            for (int k = 0; k < o.getPointCount(); k++) {
                DPoint3 p = o.getPoint(k).getLocation(t);
                minX = Math.min(minX, p.x);
                maxX = Math.max(maxX, p.x);
                minY = Math.min(minY, p.y);
                maxY = Math.max(maxY, p.y);
            }
        }
        // No atoms and no points leave the bounds inverted; an empty rectangle at 0, 0 is
        // returned.
        if (minX > maxX) {
            return new Rectangle(0, 0, 0, 0);
        }
        double s = painter.getScale();
        double pad = BOND_LENGTH;
        // y is negated for the canvas, whose y points down, and one bond length pads each side:
        // atoms from x 0 to 3 at scale 20 give x -31 (floor of -30.8) and width 122 (ceil of
        // 121.6).
        return new Rectangle((int) Math.floor((minX - pad) * s), (int) Math.floor(-(maxY + pad) * s),
                             (int) Math.ceil((maxX - minX + 2 * pad) * s),
                             (int) Math.ceil((maxY - minY + 2 * pad) * s));
    }

    /**
     * Gets the rectangle of all pages of a multipage document on the canvas, in pixels.
     * @return the rectangle
     */
    public Rectangle calcMultipageBoundingRectangle() {
        PageSettings ps = document.getPageSettings();
        double s = painter.getScale();
        DPoint3 ul = ps.getUpperLeftPoint();
        // The page height is negative, so minus the height is the height of one page; the
        // rectangle spans all columns and rows.
        Rectangle r = new Rectangle((int) Math.floor(ul.x * s), (int) Math.floor(-ul.y * s),
                                    (int) Math.ceil(ps.getWidth() * ps.getColumnCount() * s),
                                    (int) Math.ceil(-ps.getHeight() * ps.getRowCount() * s));
        // Joined with the molecule's bounds, so parts lying outside the pages are kept.
        return r.union(calcMolBoundingRectangle());
    }

    /**
     * Gets the size of a page on the canvas.
     * @return the size in pixels
     */
    public Dimension getMultipageCellBounds() {
        PageSettings ps = document.getPageSettings();
        double s = painter.getScale();
        return new Dimension((int) Math.ceil(ps.getWidth() * s), (int) Math.ceil(-ps.getHeight() * s));
    }

    /**
     * Gets the position of the selected page on the canvas.
     * @return the upper left corner of the page in pixels
     */
    public DPoint3 getSelectedMultipageCell() {
        PageSettings ps = document.getPageSettings();
        double s = painter.getScale();
        int page = ps.getSelectedPage();
        // At least one column, so the page number is never divided by zero.
        int cols = Math.max(1, ps.getColumnCount());
        DPoint3 ul = ps.getUpperLeftPoint();
        DPoint3 o = painter.getScreenOrigin();
        // Page 5 with 3 columns is in column 2, row 1.
        return new DPoint3(o.x + (ul.x + (page % cols) * ps.getWidth()) * s,
                           o.y - (ul.y + (page / cols) * ps.getHeight()) * s, 0);
    }

    /**
     * Gets the factor of the scale that makes a page as wide as the canvas.
     * @param canvas the canvas size
     * @return the factor
     */
    public double getWidthFitScale(Dimension canvas) {
        Dimension d = getMultipageCellBounds();
        // A margin of 4 pixels is kept; a page of no width gives a factor of 1.
        return d.width > 0 ? (canvas.width - 4) / (double) d.width : 1;
    }

    /**
     * Gets the factor of the scale that makes a page as high as the canvas.
     * @param canvas the canvas size
     * @return the factor
     */
    public double getHeightFitScale(Dimension canvas) {
        Dimension d = getMultipageCellBounds();
        return d.height > 0 ? (canvas.height - 4) / (double) d.height : 1;
    }

    /**
     * Selects the page shown in the middle of the canvas.
     * @param canvas the canvas size
     */
    public void updateMultipage(Dimension canvas) {
        if (!isMultipageEnabled()) {
            return;
        }
        PageSettings ps = document.getPageSettings();
        DPoint3 o = painter.getScreenOrigin();
        double s = painter.getScale();
        DPoint3 ul = ps.getUpperLeftPoint();
        // the molecule point in the middle of the canvas, from the screen position sx = ox + x * s,
        // sy = oy - y * s
        double x = (canvas.width / 2.0 - o.x) / s;
        double y = (o.y - canvas.height / 2.0) / s;
        // floor keeps a point left of or above the first page negative, so it picks no page.
        int col = (int) Math.floor((x - ul.x) / ps.getWidth());
        int row = (int) Math.floor((y - ul.y) / ps.getHeight());
        // Outside every page the selected page stays as it was.
        if (col >= 0 && col < ps.getColumnCount() && row >= 0 && row < ps.getRowCount()) {
            ps.setSelectedPage(row * ps.getColumnCount() + col);
        }
    }
}
