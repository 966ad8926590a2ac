/*
 * Sketch mode that draws straight lines, or polylines click by click when the POLYLINE flag is
 * set, and drags an existing graphic object when no line is in progress. The first click stores a
 * start point. Each later click either adds a new line or replaces the document's last object with
 * a longer polyline, and then moves the start point to the new end. In single-line mode a press,
 * drag and release also adds a line. Unless Shift is held or something is pointed at, end points
 * snap to 15-degree steps measured in view orientation, and the rubber-band preview uses the same
 * snapping. The RECT8 flags limit start and end points to MRectanglePoint instances, and only the
 * flags are serialized.
 */
package beldetia.marvin.sketch.modules;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.graphics.MPolylinePainter;
import beldetia.marvin.sketch.AtomPO;
import beldetia.marvin.sketch.MObjectPO;
import beldetia.marvin.sketch.MObjectSM;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.PointedObject;
import beldetia.marvin.sketch.SketchMode;
import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.graphics.MAtomSetPoint;
import beldetia.struc.graphics.MPolyline;
import beldetia.struc.graphics.MRArrow;
import beldetia.struc.graphics.MRectanglePoint;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LineSM extends MObjectSM {
    
    private static final long serialVersionUID = -3027378722557760362L;
    
    /**
     * Bit values combined in flags; RECT8_START plus RECT8_END is 6, the value the string
     * constructor passes.
     */
    public static final int POLYLINE = 1;
    public static final int RECT8_START = 2;
    public static final int RECT8_END = 4;
    
    /**
     * Feature flags mask (POLYLINE, RECT8_START, RECT8_END)
     */
    private transient int flags;
    
    /**
     * The start point of the line currently drawing (latest point)
     */
    protected transient MPoint startPoint = null;
    
    /**
     * The last segment has been successfully added to the polyline
     */
    private transient boolean polylineAdded = false;

    /**
     * Position of the click
     */
    private transient MPoint clickPoint = null;

    /**
     * The polyline currently drawing
     */
    protected transient MPolyline polyline = null;
        
    /**
     * Is the cursor moved after the buttonDown()
     */
    protected transient boolean cursorMoved = false;

    /**
     * The object currently dragging 
     */
    protected transient MObject draggedObject = null;
    
    /**
     * Whether the Shift button is pressed down
     */ 
    protected boolean shiftPressed = false;
    
    public LineSM() {
    	this(new MPolyline(), 0);
    }
    
    /**
     * Only "RECT8_ONLY" is recognised: it turns both RECT8 bits on and leaves POLYLINE off, giving
     * single lines between rectangle points; any other string gives a plain line mode.
     */
    public LineSM(String flags) {
    	this(new MPolyline(), 0);
		if (flags.equals("RECT8_ONLY")) {
			setFlags(6, 6);
		}
    }

    public LineSM(int flags) {
        this(new MPolyline(), flags);
    }
    /**
     * The start and click points are cloned, polyline is read back from the superclass's object
     * rather than taken from sm, and draggedObject starts null in the copy.
     */
    public LineSM(LineSM sm) {
        super(sm);
        this.flags = sm.flags;
        this.startPoint = sm.startPoint != null ? (MPoint)sm.startPoint.clone() : null;
        this.clickPoint = sm.clickPoint != null ? (MPoint)sm.clickPoint.clone() : null;
        this.cursorMoved = sm.cursorMoved;
        this.polylineAdded = sm.polylineAdded;
        this.polyline = (MPolyline)getMObject();
    }
    
    /**
     * Creates a line SketcherMode using the given template polyline. If the POLYLINE flag
     * is set the created SketcherMode will support the creation of polylines, otherwise
     * the SketcherMode will create only straight lines.
     */
    protected LineSM(MPolyline temporaryPolyline, int flags) {
        // The template is kept both by the superclass and as polyline; initLine copies its
        // properties onto every line this mode creates.
        super(null, temporaryPolyline);
        this.polyline = temporaryPolyline;
        this.flags = flags;
    }
        
    public void initMObject(MObject temporaryMObject) {
        super.initMObject(temporaryMObject);
        this.polyline = (MPolyline) temporaryMObject;
    }
    
    /**
     * Enables a feature
     */
    public void setFlag(int flag) {
        flags |= flag;
    }
    
    /**
     * Modifies multiple flags
     */
    public void setFlags(int flags, int mask) {
        // Bits inside mask take the value from flags and the rest keep theirs, e.g. current 1 with
        // setFlags(6, 6) gives (1 & ~6) | 6 = 7.
        this.flags = this.flags & ~mask | (flags & mask);
    }
    
    /**
     * Terminates the creation of polyline
     */
    public void reset() {
        // Clearing the start point through setStartPoint also clears cursorMoved, so the next
        // click starts a fresh line.
        super.reset();
        setStartPoint(null);        
        this.clickPoint = null;
        this.polylineAdded = false;
        this.cursorMoved = false;
        this.draggedObject = null;
    }
    
    public MPolyline getPolyline() {
        return polyline;
    }
    
    public Object clone() {
        return new LineSM(this);
    }
    
    /**
     * Pointing at atoms, bonds and objects is refused while an object is being dragged.
     */
    public boolean canPointToAtom() {
        return draggedObject == null;
    }
    
    public boolean canPointToBond() {
        return draggedObject == null;
    }
    
    public boolean canPointToMObject() {
        return draggedObject == null;
    }
        
    public int buttonDown(boolean isDoubleClick, int modifiers) {
        int ret = 0;
        // Stored so that paintTemporaryObject, which gets no modifiers, knows whether to snap.
        shiftPressed = (modifiers & InputEvent.SHIFT_MASK) != 0;
        MolEditor medit = getEditor();
        MPoint mover = medit.getMPointerPos(false);
        clickPoint = mover;        
        MDocument doc = medit.getDocument();
        PointedObject po = medit.getPointedObject();
        // When the pointer is not on an atom and the main graph's root is a reaction with an
        // MRArrow reaction arrow, the click is ignored if the editor's mode is an ArrowSM other
        // than Regular or TwoHeaded.
        if ((po == null || !(po instanceof AtomPO)) && doc.getMainMoleculeGraph() instanceof RgMolecule) {
            Molecule mol = ((RgMolecule) doc.getMainMoleculeGraph()).getRoot();
            if (mol instanceof RxnMolecule) {
                MObject arrow = ((RxnMolecule) mol).getReactionArrow(false);
                SketchMode sm = medit.getSketchMode();
                if (arrow != null && arrow instanceof MRArrow && sm instanceof ArrowSM && !(sm instanceof ArrowSM.Regular) && !(sm instanceof ArrowSM.TwoHeaded)) {
                    return ret;
                }
            }
        }
        
        // A double click ends the polyline; with polylineAdded false, the next segment goes into a
        // new object instead of extending the old one.
        if (isDoubleClick) { // terminating the polyline at double click
            setStartPoint(null);
            polylineAdded = false;
            return ret;
        }
        
        // The first click only records the start point, and only if it passes the RECT8_START
        // check; nothing is added yet.
        if (startPoint == null) {
            if (isValidStartPoint(mover)) {
                setStartPoint(mover);
            }
            return ret;
        }
        mover = getEndPoint();
        // Zero-length segments and end points rejected by RECT8_END are ignored, and the start
        // point is kept.
        if (mover.equals(startPoint) || !isValidEndPoint(mover)) {
            return ret;
        }
        // Snapping happens only when nothing is pointed at and Shift is up, so an end on an atom
        // or object keeps its exact position.
        if ((po == null) && ((modifiers & InputEvent.SHIFT_MASK) == 0)) {
            calcPointTo15DegreesLine(mover);
        }
        if ((flags & POLYLINE) != 0) {
            // This expects the polyline added by the earlier click to still be the document's last
            // object; it is rebuilt with the new point and put back at the same index.
            if (polylineAdded) {
                int lastIdx = doc.getObjectCount() - 1;
                MPolyline addedPolyline = (MPolyline) doc.getObject(lastIdx);
                MPolyline newPolyline = createPolyline(addedPolyline, mover);
                doc.setObject(newPolyline, lastIdx);
            } else {
                MPolyline newPolyline = createLine(startPoint, mover);
                    addObject(newPolyline);
                polylineAdded = true;
            }            
            // Bit 2 of the result is set whenever the document was changed.
            ret |= 2;
            // The new end becomes the next segment's start only if it is a valid start; otherwise
            // the old start stays.
            if (isValidStartPoint(mover)) {
                setStartPoint(mover);
            }
        } else {
                // Without POLYLINE, the second click completes one line and clears the start
                // point.
                MPolyline newPolyline = createLine(startPoint, mover);
                addObject(newPolyline);
            ret |= 2;
            setStartPoint(null);
        }
        
        medit.historize();
        
        return ret;
    }
    
    public int buttonUp(int modifiers, boolean isMainButton) {
        MolEditor medit = getEditor();
        MPoint mover = medit.getMPointerPos(false);
        if (startPoint != null && clickPoint != null) {
            // Releasing back at the pressed position after the pointer moved since the start was
            // set cancels the line altogether.
            if (cursorMoved && mover.equals(clickPoint)) {
                reset();
                return 0;
            } 
            // In single-line mode, a press, drag and release adds the line at once. If the release
            // is at the start point, the method returns 0 and the line waits for a second click,
            // which buttonDown handles.
            if ((flags & POLYLINE) == 0) {
                mover = getEndPoint();                
                if (mover.equals(startPoint) || !isValidEndPoint(mover)) {
                    return 0;
                }
                if ((medit.getPointedObject() == null) && ((modifiers & InputEvent.SHIFT_MASK) == 0)) {
                    calcPointTo15DegreesLine(mover);
                }
                MPolyline line = createLine(startPoint, mover);
                boolean canceled = false;
                // MRArrow lines are not added here, and history is skipped only when addObject
                // reports cancellation.
                if (line != null && !(line instanceof MRArrow)) {
                    canceled = addObject(line);
                }
                setStartPoint(null);
                if (!canceled) {
                    medit.historize();
                }
                return 2;
            }
        } else if (draggedObject != null) {
            draggedObject = null;
            medit.historize();
            return 2;
        }
        return 0;
    }
    
    /**
     * Rotates p in place about the start point to the nearest multiple of 15 degrees (PI/12). For
     * example, an angle of 0.30 rad gives 0.30/0.2618 = 1.15, which rounds to 1, so the point
     * turns by 0.2618 - 0.30 = -0.038 rad. The angle is measured from the end point to the start
     * point.
     */
    private void calcPointTo15DegreesLine(MPoint p) {
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = p.getLocation();

        double dx = p1.x - p2.x;
        double dy = p1.y - p2.y;
        double angle;

        if (dx == 0 && dy == 0) {
            angle = 0;
        } else {
            angle = Math.atan2(dy, dx);
        }

        double delta = Math.PI / 12; // 15degrees in radians
        double newAngle = Math.round(angle / delta) * delta;

        CTransform3D t = new CTransform3D();
        t.setRotation(0, 0, 1, newAngle - angle);
        t.setRotationCenter(p1);
        
        MolPainter painter = getEditor().getPainter();
        
        // apply the snapping rotation in view coordinates
        CTransform3D viewTransform = painter.getInvRTransform();
        viewTransform.mul(t);
        viewTransform.mul(painter.getRTransformRef());
        viewTransform.setRotationCenter(p1);
        viewTransform.transform(p2);
        p.setLocation(p2, null);        
    }

    /**
     * Returns true when nothing was added, which happens only for a null line, and false once the
     * line is in the document. Atoms referenced by MAtomSetPoint points first have their S-group
     * ungrouped through the editor.
     */
    protected boolean addObject(MPolyline line) {
        MolEditor medit = getEditor();
        if (line == null) {
            return true;
        }
        MPoint mPoint;
        MAtomSetPoint atomSetPoint;
        for (int i = 0; i < line.getPointCount(); i++) {
            mPoint = line.getPoint(i);
            if (mPoint instanceof MAtomSetPoint) {
                atomSetPoint = (MAtomSetPoint) mPoint;
                MolAtom[] atoms = atomSetPoint.getAtoms();                
                for (int j = 0; j < atoms.length; j++) {
                    medit.ungroupSgroupOf(atoms[j], false);
                }
            }
        }
        medit.getDocument().addObject(line);
        return false;
    }
    
    protected MPoint getStartPoint() {
        return startPoint;
    }
    
    /**
     * Resetting cursorMoved here means buttonUp's cancel check only counts movement made after
     * this start point was set.
     */
    protected void setStartPoint(MPoint pos) {
        cursorMoved = false;
        startPoint = pos;
    }

    /**
     * Returns true while a line is in progress, so a rubber band is being shown.
     */
    public boolean pointerMove(int modifiers) {
        cursorMoved = true;
        shiftPressed = (modifiers & InputEvent.SHIFT_MASK) != 0;
        return startPoint != null;
    }

    public boolean pointerDrag(int modifiers) {
        cursorMoved = true;
        shiftPressed = (modifiers & InputEvent.SHIFT_MASK) != 0;
        
        // While drawing, a drag only updates the rubber band. Otherwise the first drag over an
        // MObjectPO grabs that object, and each drag step translates it by the pointer's position
        // difference.
        if (startPoint != null) {
            return true;
        }
        MolEditor medit = getEditor();
        if (draggedObject == null) {
            PointedObject po = medit.getPointedObject();
            if (po != null && po instanceof MObjectPO) {
                draggedObject = ((MObjectPO) po).getMObject();
            }
        }
        if (draggedObject != null) {
            DPoint3 diff = medit.getPointerPosDiff();
            CTransform3D transform = new CTransform3D();
            transform.setTranslation(diff);
            draggedObject.transform(transform, 1, medit.getPainter().getRTransformRef());
            return true;
        }
        return false;
    }
    
    public boolean pointerCopyDrag(int modifiers) {
        return true;
    }           
    
    public boolean isTemporaryObjectPaintingNeeded() {
        return startPoint != null;
    }
    
    /**
     * Draws the rubber band from the start point to the pointer and needs startPoint set, as
     * isTemporaryObjectPaintingNeeded reports. It applies the same 15-degree snap as
     * calcPointTo15DegreesLine, but only to a local copy of the end location, so no MPoint is
     * changed. The preview takes the template polyline's properties.
     */
    public void paintTemporaryObject(Graphics2D g2) {
        MolEditor medit = getEditor();
        MolPainter painter = medit.getPainter();
        DPoint3 p1 = startPoint.getLocation();
        DPoint3 p2 = getEndPoint().getLocation();
        PointedObject po = medit.getPointedObject();

        if (!shiftPressed && po == null) {
            double dx = p1.x - p2.x;
            double dy = p1.y - p2.y;
            double angle;

            if (dx == 0 && dy == 0) {
                angle = 0;
            } else {
                angle = Math.atan2(dy, dx);
            }
            double delta = Math.PI / 12; // 15degrees in radians
            double newAngle = Math.round(angle / delta) * delta;

            CTransform3D t = new CTransform3D();
            t.setRotation(0, 0, 1, newAngle - angle);
            t.setRotationCenter(p1);

            CTransform3D viewTransform = painter.getInvRTransform();
            viewTransform.mul(t);
            viewTransform.mul(painter.getRTransformRef());
            viewTransform.setRotationCenter(p1);

            viewTransform.transform(p2);
        }
        CTransform3D transform = painter.getTransformMatrix();
        MPolyline tempLine = new MPolyline(new MPoint(p1), new MPoint(p2));
        if (polyline != null) {
            polyline.copyProperties(tempLine);
        }
        new MPolylinePainter()
                .paint(tempLine, g2, transform, 0, painter.getColors().getForeground(), null, null);
    }

    /**
     * Hook for the end point: by default the current pointer position, used by buttonDown,
     * buttonUp and the preview.
     */
    protected MPoint getEndPoint() {
        return getEditor().getMPointerPos(false);
    }

    protected MPolyline createPolyline(MPolyline baseline, MPoint mPoint) {
        return new MPolyline(baseline, mPoint);
    }

    protected MPolyline createLine(MPoint startPoint2, MPoint endPoint) {
        MPolyline res = new MPolyline(startPoint2, endPoint);
        initLine(res);
        return res;
    }

    /**
     * Copies the template's properties onto a new line; a null template leaves the line's own
     * defaults.
     */
    protected void initLine(MPolyline res) {
        if (polyline != null) {
            polyline.copyProperties(res);
        }
    }
    
    /**
     * With the relevant RECT8 bit clear, any point is accepted.
     */
    protected boolean isValidStartPoint(MPoint p) {
        return (flags & RECT8_START) == 0 || (p instanceof MRectanglePoint);
    }
    
    protected boolean isValidEndPoint(MPoint p) {
        return (flags & RECT8_END) == 0 || (p instanceof MRectanglePoint);
    }
    
    //----------------------- Serialization --------------------
    private void writeObject(ObjectOutputStream out) throws IOException {
        // Only a version byte of 0 and the flags are written; every other drawing field is left
        // out.
        out.writeByte(0); //version
        out.writeInt(flags);
    }
    
    private void readObject(ObjectInputStream stream) throws ClassNotFoundException, IOException {
        byte version = stream.readByte();
        // Versions above 0 are rejected. polyline is taken from the superclass's object, whose
        // fields Java restores before this method runs.
        if (version > 0) {
            throw new IOException("Cannot deserialize sketcher object with future version ("+version+")");
        }
        flags = stream.readInt();
        polyline = (MPolyline)getMObject();
    }
    
}
