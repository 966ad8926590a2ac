/*
 * Turns pointer presses, drags and releases into selection, moving and text-cursor actions on the
 * MolEditor, as the shared base of the selection modes. buttonDown checks what is under the
 * pointer. It either hands the item to the buttonDownOn* handlers, which toggle the selection or
 * fill a fresh curfrag, or it builds a curfrag from the current selection so that later drags move
 * or rotate it. pointerDrag then extends a text selection, moves a detached data label, drags a
 * point along an arrow axis, moves the curfrag or grows the area selection through SelectUtil.
 * buttonUp settles the outcome, resets the drag state and decides whether to historize; subclasses
 * supply beginSelection and isSelecting.
 */
package beldetia.marvin.sketch;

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
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.graphics.MBracket;
import beldetia.struc.graphics.MChemicalStruct;
import beldetia.struc.graphics.MMidPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MTextBox;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.util.NetUtil;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSelectSM extends SketchMode {
    private static final long serialVersionUID = -3234421161340066358L;

    /**
     * Holds the area-selection state (selectFragment clears its selPoly and selRect), driven by
     * doS while dragging and endS on release; it is the only field writeObject stores.
     */
    protected SelectUtil selectUtil;
    
    /**
     * Set when a press lands inside the focused text box; while set, drags move the text cursor,
     * and the release that places the cursor clears it.
     */
    protected boolean selectingText;
    
    //axis marking line
    protected transient MPolyline polyline = null;
    
    /**
     * Point or object dragged along the arrow axis; taken from the pointed object on the first
     * axis drag and cleared by the buttonUp branch that reports it as an edit.
     */
    protected MObject draggedObject = null;


    public AbstractSelectSM(MolEditor med) {
        super(med);
        selectUtil = new SelectUtil(med);
    }

    /**
     * Clones the SelectUtil so the copy and the source do not share area-selection state;
     * selectingText, polyline and draggedObject are not copied and start as false and null.
     */
    public AbstractSelectSM(AbstractSelectSM ssm) {
        super(ssm);
        selectUtil = (SelectUtil)ssm.selectUtil.clone();
    }

    protected abstract void beginSelection();
    protected abstract boolean isSelecting();

    public boolean isSelector() {
        return true;
    }
    
    /**
     * Tries each use of a drag in turn and returns true once one consumed it: text-cursor
     * extension, detached data label moving, axis point dragging, curfrag moving or rotating, then
     * area selection.
     */
    public boolean pointerDrag(int mod) {
        MolEditor ed = getEditor();
        if (selectingText) {
            MTextBox tb = ed.getFocusedMTextBox();
            if (tb != null) {
                int newpos = tb.determinePosition(ed.getPointerPos(), true);
                // A negative position means the pointer is outside the text, so the drag falls
                // through to the other handlers.
                if (newpos >= 0) {
                    tb.setCursorPos(newpos, true);
                    return true;
                }
            }
        }
        if (ed.isDataSgroupLabelMoving() && ed.moveDataSgroupLabel())
        {
            return true;
        }
        
        // polyline is set by buttonDownOnObject when a point is pressed while an MRArrow is
        // highlighted; its first two points serve as the axis ends.
        if(polyline != null){
            if(draggedObject == null){
                PointedObject po = ed.getPointedObject();
                if (po != null && po instanceof MObjectPO)
                    draggedObject = ((MObjectPO)po).getMObject();
            }
            // Midpoints are not dragged along the axis; they fall through to the curfrag handling
            // below.
            if (draggedObject != null && !(draggedObject instanceof MMidPoint)) {
                CTransform3D trs = ed.getPainter().getRTransformRef();
                MPoint[] pols = polyline.getPoints();
                int anchor = -1;
                DPoint3 other = null;

                // anchor records which axis end the dragged point is, so that end can follow it;
                // -1 means the dragged object is neither end.
                if (draggedObject.equals(pols[1])){
                    other = pols[0].getLocation(trs);
                    anchor=1;
                } else if (draggedObject.equals(pols[0])){
                    other = pols[1].getLocation(trs);
                    anchor=0;
                }
                if(other != null && !this.isShiftDown(mod) && anchor != -1){ // higlight and one edge of axis used for locking sharp angle and distance
                    DPoint3 pos = ed.getPointerPos();
                    double dx = other.x - pos.x;
                    double dy = other.y - pos.y;

                    // A pointer exactly on the other end gives angle 0 and distance 0, so the
                    // dragged end is placed on the other end.
                    double angle = dx==0 && dy==0 ? 0.0 : Math.atan2(dy, dx);
                    final double LOCK = Math.PI / 12;
                    // Example: dx=10, dy=3 gives atan2 = 0.2915 rad, which divided by LOCK
                    // (0.2618) rounds to 1, so lockedAngle = 0.2618; d = 10.44, so the new point
                    // sits at other minus (10.09, 2.70), keeping the distance and snapping the
                    // direction.
                    double lockedAngle = Math.round(angle/LOCK) * LOCK;  // lock angle to 15 degree steps
                    double d = Math.hypot(dx, dy);
                    DPoint3 newpos = new DPoint3(other.x - d*Math.cos(lockedAngle), other.y - d*Math.sin(lockedAngle), other.z);
                    // The axis end and the dragged point get the same location so they stay
                    // together.
                    pols[anchor].setLocation(newpos, trs);
                    ((MPoint)draggedObject).setLocation(newpos, trs);
                }else{
                    // drag box object's points one by one and sync polyline (axis) with end point positions
                    // move diff relative to mouse point position and not document point
                    DPoint3 diff = ed.getPointerPosDiff();
                    CTransform3D tr = new CTransform3D();
                    tr.setTranslation(diff);
                    draggedObject.transform(tr, 1, trs);

                    // After the move the axis end takes the dragged point's new location; when the
                    // dragged object is the arrow itself, both ends are copied from its first two
                    // points instead.
                    if (anchor > -1) {
                        pols[anchor].setLocation(((MPoint)draggedObject).getLocation(), trs);
                    } else if (draggedObject instanceof MRArrow) {
                        // axis anchored to arrow start end point
                        DPoint3 p0 = draggedObject.getPoint(0).getLocation();
                        DPoint3 p1 = draggedObject.getPoint(1).getLocation();

                        pols[0].setLocation(p0, trs);
                        pols[1].setLocation(p1, trs);
                    }
                }                
                // Writing the points back keeps the polyline in step with the moved ends;
                // returning true keeps the curfrag move below from running on the same drag.
                polyline.setPoints(pols);
                
                return true;
            }
        }
        
        // Reached when no axis drag applies; a curfrag that buttonDown built is moved or rotated
        // here.
        if (ed.moveOrRotateCurfrag(false, mod)) {
            return true;
        }
        if (isSelecting()) {
            boolean updated = false;
            // Without Shift and with a non-empty selection, edit(14) runs before the area is
            // extended and the drag counts as an update; with Shift it is skipped.
            if (!isShiftDown(mod)) {
                if (!getEditor().getSelectionDocument().isEmpty()) {
                    getEditor().edit(14);
                    updated = true;
                }
            }
            // The non-short-circuit | makes doS run even when updated is already true.
            return updated | selectUtil.doS();
        }

        return false;
    }
    public boolean canPointToAtom() {
        return true;
    }
    public boolean canPointToBond() {
        return true;
    }
    public boolean canPointToSgroup() {
        return true;
    }
    public boolean canPointToMObject() {
        return true;
    }


    /**
     * Returns 1 when the press only placed a text cursor, 0 otherwise.
     */
    public int buttonDown(boolean doubleclick, int mod) {
        MolEditor ed = getEditor();
        MDocument selDoc = ed.getSelectionDocument();
        
        // In persistent move mode presses never go to the focused text box.
        if(!ed.isMoveModePersistent()) {
            MTextBox tb = ed.getFocusedMTextBox();
            if (tb != null) {
                int newpos = tb.determinePosition(ed.getPointerPos(), false);
                if (newpos >= 0) {
                    tb.setCursorPos(newpos, false);
                    selectingText = true;
                    return 1;
                }
            }
        }

        Molecule mol = ed.getMol();
        SelectionMolecule sm = ed.getSelectionMolecule();

        // All selection and curfrag changes of a press happen while the molecule's lock is held.
        synchronized (mol.getLock()) {
            PointedObject tpo = ed.getPointedObject();
            
            // Item handling is chosen when not persistently moving and either the curfrag can be
            // neither rotated nor moved, or the pointer is on an internally selectable object; any
            // other press starts a curfrag move.
            if (!ed.isMoveModePersistent()
                    && ((!ed.canRotCurfrag && !ed.canMovCurfrag)
                    || (tpo != null && tpo instanceof MObjectPO && ((MObjectPO)tpo).getMObject().isInternalSelectable()))) {

                if (tpo != null) {
                    if (tpo instanceof AtomPO) {
                        buttonDownOnAtom(((AtomPO)tpo).getAtom(), mod);
                    } else if (tpo instanceof BondPO) {
                        buttonDownOnBond(((BondPO)tpo).getBond(), mod);
                    } else if (tpo instanceof SgroupPO) {
                        buttonDownOnSgroup(((SgroupPO)tpo).getSgroup(), mod, 
                            ((SgroupPO)tpo).isDataLabelPointed,
                            doubleclick && !getEditor().isInAtomSelectionMode());
                    } else if (tpo instanceof MObjectPO) {
                        buttonDownOnObject(((MObjectPO)tpo).getMObject(), mod);
                    } 

                } else if (!ed.isInAtomSelectionMode()) {// outside the molecule
                    // A press outside any item starts area selection, unless atom selection mode
                    // is active, in which case nothing starts.
                    beginSelection();
                    ed.setRotationAxisPoint(null);
                }
            } else {
                // start moving the curfrag
                if(!ed.isMoveModePersistent())
                    ed.setMoveMode(ed.canRotCurfrag ? 2 : (ed.canMovCurfrag ? 1 : 0), false);

                // creating curfrag appropriate copy of sm
                sm.regenBonds();                
                // The curfrag is a fresh selection document filled, after the selection molecule's
                // bonds are regenerated, with a copy of that molecule and each selected object
                // that is not a chemical structure.
                ed.setCurfrag(MolEditor.createSelectionDoc(ed.getDocument()));
                MDocument curfrag = ed.getCurfrag();
                sm.clonelesscopy(curfrag.getMainMoleculeGraph()); 

                for (int i = 0; i < selDoc.getObjectCount(); i++) {
                    MObject obj = selDoc.getObject(i);
                    if (!(obj instanceof MChemicalStruct)) {
                        curfrag.addObject(obj);
                    }
                }
            }
            // The double click is handled after the single-press handling above, so fragment
            // selection works on the state the press left.
            if (doubleclick) {
                handleDoubleClick();
            }
        }

        return 0;
    }

    /**
     * Double clicks do nothing in atom selection mode; otherwise the fragment under the pointer is
     * toggled.
     */
    protected void handleDoubleClick() {
        if (getEditor().isInAtomSelectionMode())
            return;
        selectFragment();
    }

    /**
     * Looks for a start atom in order: nearest atom within the search radius, first atom of a
     * pointed Sgroup, first atom of the nearest bond; without one it looks for an object. The
     * atom's connected fragment is then toggled in the selection, or the object is added.
     */
    protected final void selectFragment() {
        MolEditor ed = getEditor();
        MSelectionDocument selDoc = ed.getSelectionDocument();
        Molecule mol = ed.getMol();
        synchronized (mol.getLock()) {
            SelectionMolecule sm = ed.getSelectionMolecule();
            // Pending move state and the curfrag are cleared before the fragment is picked, so the
            // double click cannot start a move.
            ed.canMovCurfrag = false;
            ed.canRotCurfrag = false;
            ed.setMoveMode(0, false);
            ed.clearCurfrag();
            selDoc.selectAllObjects(false);

            selectUtil.selPoly = null;
            selectUtil.selRect = null;

            DPoint3 ap = ed.getPointerPos();
            // The search radius scales the sticking distance by MolBond.CCLENGTH, e.g. a stickdst
            // of 0.5 searches within half of that length.
            double dst = ed.getStickdst() * MolBond.CCLENGTH;

            MolAtom aa = null;
            MObject ao = null;

            boolean xtended = false;

            aa = MolJoin.findNearAtom(mol.getAtomArray(), ap.x, ap.y, dst, true, ed.getPainter().getRTransform());
            
            MolBond ab = null;
            
            if (aa == null) {
                PointedObject pointedObject = ed.getPointedObject();
                if ( pointedObject instanceof SgroupPO) {
                    Sgroup sg = (Sgroup) pointedObject.getContainedObject();
                    // An Sgroup without atoms gives no start atom, leaving the bond search to run.
                    if( sg.getAtomCount() > 0)
                        aa = sg.getAtom(0);
                }
            }

            if (aa == null) {
                if ((ab = MolJoin.findNearBond(mol.getBondArray(), ap.x, ap.y, dst, ed.getPainter().getRTransform())) != null) {
                    aa = ab.getAtom1();
                    // xtended marks that the start atom came from a bond, which changes the
                    // pre-selection test below.
                    xtended = aa != null;
                }
            }

            if (aa == null) {
                double[] distarr = new double[1]; // dummy, actually we don't use this
                ao = ed.findObjectAt(ap.x, ap.y, distarr);
            }

            if (aa != null) {
                MoleculeGraph newsel = MolEditor.createSelectionMol(mol);                        
                MoleculeGraph parent = aa.getParent();
                parent.findFrag(parent.indexOf(aa), newsel);
                // pre_sel tells whether any fragment atom was already selected; for a bond start
                // the bond's two atoms are not counted, so having only them selected does not
                // count.
                boolean pre_sel = false;
                if (xtended && ab != null) {
                    int a1 = sm.indexOf(ab.getAtom1());
                    int a2 = sm.indexOf(ab.getAtom2());
                    for (int i = 0; i < newsel.getAtomCount() && !pre_sel; i++) {
                        int ai = sm.indexOf(newsel.getAtom(i));
                        pre_sel = ai >= 0 && ai != a1 && ai != a2;
                    }
                } else {
                    for (int i = 0; i < newsel.getAtomCount() && !pre_sel; i++) {
                        pre_sel = sm.indexOf(newsel.getAtom(i)) >= 0;
                    }
                }

                // Example: if the fragment is partly selected and the start atom is among the
                // selected, the whole fragment is unselected; if the start atom is not selected,
                // the fragment is fused in even when other atoms of it were selected.
                boolean second_time_sel = sm.indexOf(aa) >= 0;
                if (pre_sel && second_time_sel) {
                    for (int i = 0; i < newsel.getAtomCount(); i++) {
                        ed.unselectAtom(newsel.getAtom(i));
                    }
                } else {
                    sm.fuse(newsel);
                }

                // Brackets of an Sgroup containing the fragment's atoms join the selection
                // document and are flagged selected.
                Sgroup sg = ed.findContainingSgroup(newsel.getAtomArray());

                if (sg != null && sg.getBracketCount() != 0) {
                    ArrayList brackets = sg.getBrackets();
                    for (int bi = 0; bi < brackets.size(); bi++) {
                        selDoc.addObject((MObject)brackets.get(bi));
                        ((MBracket)brackets.get(bi)).setSelected(true);
                    }
                }
            } else if (ao != null && !selDoc.contains(ao)) {
                selDoc.addObject(ao);
            }

            ed.select();
        }
    }

    /**
     * Returns 1 for a text-cursor release or a click that ran edit(14) in endSelection, 2 when the
     * release should be historized, 0 otherwise.
     */
    public int buttonUp(int mod, boolean histEnabled) {
        MolEditor ed = getEditor();
        MDocument doc = ed.getDocument();
        ed.updateMolecule();
                
        // History recording is off while the release is handled and is restored with the value
        // setHistorizeEnabled returned, at both exits.
        boolean histwasdisabled = ed.setHistorizeEnabled(false);
        doc.setDraggedObject(null);
        MTextBox tb = ed.getFocusedMTextBox();
        // A release that ends a text selection places the cursor and returns 1 early, skipping
        // selection handling and historizing.
        if (!ed.isMoveModePersistent()
                && tb != null && selectingText) {
            int newpos = tb.determinePosition(ed.getPointerPos(), false);
            if (newpos >= 0) {
                tb.setCursorPos(newpos, true);
                selectingText = false;
                ed.setHistorizeEnabled(histwasdisabled);
                return 1;
            }
        }

        int edflag = 0;
        Molecule mol = ed.getMol();
        Object lk = mol.getLock();
        MoleculeGraph selg = ed.getSelectionDocument().getMainMoleculeGraph();

        // Only the first matching branch runs: end of a data label move, end of area selection
        // (only while the curfrag is empty), or settlement of a curfrag press.
        if (ed.isDataSgroupLabelMoving()) {
            ed.setDataSgroupLabelMoving(false);
            ed.setDataSgroupObject(null);
            edflag = 0;
        } else if (!ed.isMoveModePersistent() && ed.getCurfrag().isEmpty() && isSelecting()) {
            edflag = endSelection(mod);
        } else if (!ed.isInAtomSelectionMode()) {
            // A moved curfrag is joined back into the document; when join returns a document it
            // becomes the curfrag, so the fragment checks below see the joined result.
            if (ed.curfragMoved) {
                synchronized (lk) {
                    MDocument newDoc = ed.join(ed.getCurfragJoin(), ed.getCurfrag(), 9);

                    if (newDoc != null) {
                        ed.setCurfrag(newDoc);
                    }

                    ed.restoreNonReactionIfPossible();
                    ed.rebuildReaction();
                    
                    MoleculeGraph frag = ed.getCurfrag().getMainMoleculeGraph();
                    // If the moved fragment lies in the selection, pointer targets are cleared and
                    // move mode 3 stays only when the editor can rotate the structure in 3D, else
                    // it becomes 1; otherwise a moved single atom or bond becomes the pointed
                    // target.
                    if (selg.contains(frag)) {
                        ed.setPointedObject(null);
                        ed.setPntbond(null);
                        if (ed.getMoveMode() == 3) {
                            if (!ed.can3DRotateStructure()) {
                                ed.setMoveMode(1, false);
                            } else {
                                ed.setRotationAxisPoint();
                                ed.setActualRotate3dPhiX_Y(false);
                            }
                        }                        
                    } else {
                        if (frag.isAtom()) {
                            MolAtom atomInSubStruct = frag.getAtom(0);
                            ed.setPointedObject(new AtomPO(atomInSubStruct));
                        } else {
                            ed.setPointedObject(null);
                        }
                        if (frag.isBond())
                            ed.setPntbond(frag.getBond(0));
                        else
                            ed.setPntbond(null);
                    }
                    ed.dragged = false;
                    edflag = 2;
                }
            } else if (ed.isMoveModePersistent()) {
                // A release in persistent move mode without a drag sets move mode 0.
                if (!ed.dragged) {
                    ed.setMoveMode(0, false);
                }
            } else if (draggedObject != null) {
                // An axis drag counts as an edit; clearing draggedObject readies the next press.
                edflag = 2;
                draggedObject = null;
            } else {
                // A press with no move settles the curfrag built by buttonDown into the selection.
                handleButtonRelease(mod);
            }
            
            if (!ed.isMoveModePersistent()) {
                ed.clearCurfrag();
            }
        }
        
        // Ending atom selection mode counts as an edit and overrides the flag set above.
        if( ed.isInAtomSelectionMode() && ed.canEndAtomSelectionMode()){
            ed.endAtomSelectionMode();
            edflag = 2;
        }

        // Outside persistent move mode each release leaves the curfrag unmovable and move mode 0,
        // so the next press starts fresh; dragged and the axis are reset for every release.
        if (!ed.isMoveModePersistent()) {
            ed.canMovCurfrag = false;
            ed.canRotCurfrag = false;
            ed.setMoveMode(0, false);
        }
        ed.dragged = false;
        polyline = null;
       
        ed.invokeSelectionChangedEvent();

        ed.setHistorizeEnabled(histwasdisabled);
        // With history enabled, edflag 2 historizes, 0 records the last selection, and 1
        // historizes only when an unselection is pending, then clears that request.
        if (histEnabled && edflag == 2) {
            ed.historize();
        } else if (histEnabled && edflag != 1) {

            ed.setLastSelection();

        } else if (histEnabled && ed.getHistorizeUnSelection()) {
            ed.historize();
            ed.setHistorizeUnSelection(false);
        }
        // edflag 1 also clears the rotation indexes, even with history disabled.
        if (edflag == 1) {
            ed.clearIndexesToRot();
        }
        return edflag;
    }

    /**
     * Turns an unmoved curfrag into the selection: on a plain click a structure the selection
     * graph contains has its atoms removed, otherwise its atoms are added; other objects are added
     * once.
     */
    protected void handleButtonRelease(int mod) {
        MolEditor ed = getEditor();
        Molecule mol = ed.getMol();
        Object lk = mol.getLock();
        MDocument selDoc = ed.getSelectionDocument();
        MoleculeGraph selg = selDoc.getMainMoleculeGraph();
        synchronized (lk) {
            MDocument curfrag = ed.getCurfrag();
            for (int i = 0; i < curfrag.getObjectCount(); i++) {
                MObject obj = curfrag.getObject(i);
                if (obj instanceof MChemicalStruct) {
                    MoleculeGraph g = ((MChemicalStruct)obj).getMoleculeGraph();
                    int natom = g.getAtomCount();
                    if (selg.contains(g) && !isShiftDown(mod)) {
                        int toremove = natom; // remove the entering set
                        for (int j = 0; j < toremove; j++) {
                            selg.removeAtom(g.getAtom(j));
                        }
                    } else if (natom != 0) {
                        for (int j = 0; j < natom; j++) {
                            MolEditor.selectAtom(g.getAtom(j), selg);
                        }
                        unselectSubSelection();
                    }
                } else if (!selDoc.contains(obj)) {
                    selDoc.addObject(obj);
                }
            }

            ed.select();
        }
    }

    /**
     * Finishes area selection; a release without drag, without Shift and outside atom selection
     * mode runs edit(14) and returns 1, every other case returns 0.
     */
    protected int endSelection(int mod) {
        selectUtil.endS();
        MolEditor ed = getEditor();
        if (!ed.isDragged()) {
            if (!isShiftDown(mod)) {
                if (!ed.isInAtomSelectionMode()) {
                    ed.edit(14);
                    return 1;
                }
            }
        }
        return 0;
    }

    private boolean isShiftDown(int mod) {
        // Only the Shift bit counts; other keys held alongside do not change the result.
        return (mod & InputEvent.SHIFT_MASK) != 0;
    }

    public boolean containedObjectEquals(SketchMode md) {
        // Modes match only when their runtime classes are identical, so two different subclasses
        // never match; null never matches.
        return md != null ? md.getClass() == getClass() : false;
    }

    public boolean pointerCopyDrag(int mod) {
        // Copy-drags are reported as handled without any action.
        return true;
    }

    public boolean pointerMove(int mod) {
        // Returning false leaves pointer moves without a button unhandled by this mode.
        return false;
    }

    
    public void reset() {
        selectUtil.reset();
    }


    public void paintTemps1(Graphics2D g) {
        selectUtil.paintTemps1(g);
    }

    public void prepareMolPaint() {
        selectUtil.prepareMolPaint();
    }

    public SelectUtil getSelectUtil() {
        return selectUtil;
    }
    

    /**
     * Reacts only to Shift changes and returns 1 when one was handled. Releasing Shift while
     * button 1 is held calls rotateCurrentMoleculeTo15DegreesLine, and that branch wins even in
     * move mode 3; otherwise pressing or releasing Shift in move mode 3 turns
     * setActualRotate3dPhiX_Y on or off.
     */
    public int modkeyChange(int newMod) {
        MolEditor ed = getEditor();    
        int oldMod = ed.getModifiers();
        if (((newMod & InputEvent.SHIFT_MASK) == 0) && (oldMod & InputEvent.SHIFT_MASK) != 0
                && (newMod & InputEvent.BUTTON1_MASK) != 0) {
            ed.rotateCurrentMoleculeTo15DegreesLine();
            return 1;
        }else if ((newMod & InputEvent.SHIFT_MASK) != 0 && (oldMod & InputEvent.SHIFT_MASK) == 0
                && ed.getMoveMode() == 3){
            ed.setActualRotate3dPhiX_Y(true);
            return 1;
        }else if ((newMod & InputEvent.SHIFT_MASK) == 0 && (oldMod & InputEvent.SHIFT_MASK) != 0 
                && ed.getMoveMode() == 3){
            ed.setActualRotate3dPhiX_Y(false);
            return 1;
        }
        return 0;
    }

    
    /**
     * Writes a version byte 0 and the SelectUtil only; selectingText and draggedObject are not
     * written, so a read object has them false and null.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeObject(selectUtil);
    }

    private void readObject(ObjectInputStream in) throws ClassNotFoundException,IOException {
        byte version = in.readByte();
        // Only versions above 0 are refused.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }
        selectUtil = (SelectUtil)in.readObject();
    }
    
    
    /**
     * Modifier masks are compared for equality, so outside atom selection mode a press with any
     * extra modifier, such as Ctrl with the button, does nothing.
     */
    protected void buttonDownOnAtom(MolAtom atom, int mod) {
        MolEditor ed = getEditor();
        boolean alreadysel = atom.isSelected();

        if (ed.isInAtomSelectionMode()) {
            ed.addToAtomSelection(atom);
        }else if (mod == (InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK)) {
            // Shift-click toggles the atom in the selection molecule and drops the curfrag, so no
            // move follows.
            if (alreadysel) {
                ed.unselectAtom(atom);
            } else {
                MolEditor.selectAtom(atom, ed.getSelectionMolecule());
                unselectSubSelection();
            }
            ed.clearCurfrag();
        } else if (mod == (InputEvent.BUTTON1_MASK)) {
            // A plain click clears the selection and puts only this atom into a fresh curfrag;
            // buttonUp makes it the selection, or a drag moves it.
            ed.unselect();
            ed.setCurfrag(
                MolEditor.createSelectionDoc(
                ed.getDocument()));
            MolEditor.selectAtom(atom, ed.getCurfrag().getMainMoleculeGraph());
            unselectSubSelection();
        }
    }

    protected void buttonDownOnBond(MolBond b, int mod) {
        MolEditor ed = getEditor();
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        // The bond counts as selected only when both ends are; shift-clicking a bond with one
        // selected end selects both.
        boolean alreadysel = a1.isSelected() && a2.isSelected();

        if (ed.isInAtomSelectionMode()) {
            ed.addToAtomSelection(a1, a2);
        }else if (mod == (InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK)) {

            if (alreadysel) {
                ed.unselectAtom(a1);
                ed.unselectAtom(a2);
            } else {
                MolEditor.selectAtom(a1, ed.getSelectionMolecule());
                MolEditor.selectAtom(a2, ed.getSelectionMolecule());
                unselectSubSelection();
            }
            ed.clearCurfrag();

        } else if (mod == (InputEvent.BUTTON1_MASK)) {
            ed.unselect();
            ed.setCurfrag(
                MolEditor.createSelectionDoc(
                ed.getDocument()));
            MoleculeGraph mg = ed.getCurfrag().getMainMoleculeGraph();
            MolEditor.selectAtom(a1, mg);
            MolEditor.selectAtom(a2, mg);
            unselectSubSelection();

        }

    }

    protected void buttonDownOnSgroup(Sgroup sg, int mod, boolean pointer, boolean doubleClick) {
        MolEditor ed = getEditor();
        // alreadysel starts true, so an Sgroup with no atoms counts as selected and a shift-click
        // on it only clears the curfrag.
        boolean alreadysel = true;
        for (int j = 0; j < sg.getAtomCount(); j++) {
            alreadysel &= sg.getAtom(j).isSelected();
        }

        if (mod == (InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK)) {

            if (alreadysel) {
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    ed.unselectAtom(sg.getAtom(j));
                }
            } else {
                for (int j = 0; j < sg.getAtomCount(); j++) {
                    MolEditor.selectAtom(sg.getAtom(j), ed.getSelectionMolecule());
                    unselectSubSelection();
                }
            }
            ed.clearCurfrag();
        } else if (pointer && (mod == (InputEvent.CTRL_MASK | InputEvent.BUTTON1_MASK) || doubleClick)) {
            // A pointed data label is cast to DataSgroup; Ctrl-click or double click on it acts
            // only for the field type tested below.
            DataSgroup dg = (DataSgroup)sg;

            // field type 4: hyperlink
            if (dg.getFieldType() == 4) {
                NetUtil.openURL(dg.getData());
            }
            
        } else if (mod == (InputEvent.BUTTON1_MASK)) {
            if (pointer) {
                
                DataSgroup dg = (DataSgroup)sg;
                // A detached data label starts a label move instead of a selection; pointerDrag
                // moves it and buttonUp ends it.
                if (dg.isDataDetached()) {
                    ed.unselect();
                    ed.setDataSgroupLabelMoving(true);
                    ed.setDataSgroupObject(dg);
                    return;
                }
            }

            ed.unselect();            
            ed.setCurfrag(MolEditor.createSelectionDoc(ed.getDocument()));
            MoleculeGraph mg = ed.getCurfrag().getMainMoleculeGraph();
            for (int j = 0; j < sg.getAtomCount(); j++) {
                MolEditor.selectAtom(sg.getAtom(j), mg);
                unselectSubSelection();
            }

            // regenBonds runs once, after all Sgroup atoms are in the curfrag graph.
            mg.regenBonds();
        }

    }

    /**
     * Shift-click toggles the object in the selection document; a plain click clears the selection
     * unless the pointed object is a child of the single selected object, then puts the object
     * into a fresh curfrag as the dragged object. Either way, pressing a point that is not a
     * reaction arrow midpoint while an MRArrow is highlighted makes that arrow the axis for
     * pointerDrag.
     */
    protected void buttonDownOnObject(MObject obj, int mod) {

        MolEditor ed = getEditor();
        boolean alreadysel = obj.isSelected();
        MDocument selDoc = ed.getSelectionDocument();

        if (mod == (InputEvent.SHIFT_MASK | InputEvent.BUTTON1_MASK)) {
            if (alreadysel) {
                selDoc.removeObject(obj);
                obj.setSelected(false);
            } else {
                boolean isChildOfSelectedParent = false;

                // Walking backwards keeps index removal from skipping entries; selected
                // descendants of obj are dropped, and obj is not added when it or an ancestor is
                // already selected.
                for (int i = selDoc.getObjectCount() - 1; i >= 0; i--) {
                    MObject selObj = selDoc.getObject(i);
                    if (selObj.isChildOf(obj)) {
                        selDoc.removeObject(i);
                    } else if (obj == selObj || obj.isChildOf(selObj)) {
                        isChildOfSelectedParent = true;
                    }
                }

                if (!isChildOfSelectedParent) {
                    selDoc.addObject(obj);
                    unselectSubSelection();
                }
            }
            ed.updateFocus();
            ed.clearCurfrag();
            // With several highlighted arrows the last one becomes the axis, and each match
            // refills the curfrag with the pressed point.
            if (obj instanceof MPoint && !ed.isReactionArrowMidPoint(obj)) {
                MDocument mdoc = ed.getDocument();
                List list = mdoc.getAllObjects();
                List listHighlighted = new ArrayList();
                int listCount = list.size();
                for (int i = 0; i < listCount; i++) {
                    if (mdoc.isHighlighted((MObject)list.get(i)))
                        listHighlighted.add(list.get(i));
                }
                listCount = listHighlighted.size();
                for (int i = 0; i < listCount; i++) {
                    if (listHighlighted.get(i) instanceof MRArrow){                        
                        polyline = (MRArrow)listHighlighted.get(i);
                        ed.setCurfrag(MolEditor.createSelectionDoc(ed.getDocument()));
                        ed.getCurfrag().addObject(obj);
                        mdoc.setDraggedObject(obj);
                    }
                }
            }
        } else if (mod == (InputEvent.BUTTON1_MASK)) {            
            PointedObject po = ed.getPointedObject();
            MObject theSelectedMobject = ed.getTheSelectedMObject();
            // The selection survives only when the pointed object is a child of the single
            // selected object, so a part of a selected object can be pressed without losing its
            // parent.
            if (po == null ||
                    theSelectedMobject == null ||
                    !(po instanceof MObjectPO) ||  
                    !((MObjectPO)po).getMObject().isChildOf(theSelectedMobject)) {
                ed.unselect();
            }

            if (!ed.isReactionArrowMidPoint(obj)) {
                ed.setCurfrag(MolEditor.createSelectionDoc(ed.getDocument()));
                ed.getCurfrag().addObject(obj);
                MDocument mdoc = ed.getDocument();
                mdoc.setDraggedObject(obj);
                List list = mdoc.getAllObjects();
                List listHighlighted = new ArrayList();
                int listCount = list.size();
                for (int i = 0; i < listCount; i++) {
                    if (mdoc.isHighlighted((MObject)list.get(i)))
                        listHighlighted.add(list.get(i));
                }
                listCount = listHighlighted.size();
                for (int i = 0; i < listCount; i++) {
                    if (listHighlighted.get(i) instanceof MRArrow)
                        polyline = (MRArrow)listHighlighted.get(i);
                }            
            }
        }

    }

    /**
     * Clears the object-containing-selection marker in both the document and the selection
     * document after a selection change.
     */
    private void unselectSubSelection() {
        getEditor().getDocument().setObjectContainingSelection(null);
        getEditor().getSelectionDocument().setObjectContainingSelection(null);
    }

}
