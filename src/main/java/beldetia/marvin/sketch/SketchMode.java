package beldetia.marvin.sketch;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.DPoint3;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;
import java.io.Serializable;

/**
 * A mode of the sketcher (bond drawing, atom placing, selection, ...): what a press, release,
 * move or drag of the pointer does to the editor's molecule. The canvas passes the pointer
 * events of the current mode on; the results tell it what to repaint (0 nothing, 1 the floating
 * objects, 2 the molecule). The modifiers passed are those of the pointer event (shift, control,
 * button masks of {@link java.awt.event.InputEvent}).
 */
public abstract class SketchMode implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The editor is transient: a deserialized mode has none until setEditor is called.
     */
    private transient MolEditor editor;
    /** Where the molecule of the mode is put: the position it was moved to last. */
    protected transient DPoint3 location = new DPoint3();

    /**
     * Creates a mode of the editor.
     * @param editor the editor
     */
    protected SketchMode(MolEditor editor) {
        this.editor = editor;
    }

    /**
     * Copy constructor: the copy works on the same editor.
     * @param sm the mode to copy
     */
    protected SketchMode(SketchMode sm) {
        // Only the editor is shared. location gets a fresh origin unless a subclass copies it, as
        // MoleculeSM does.
        this.editor = sm.editor;
    }

    /**
     * Gets the editor of the mode.
     * @return the editor
     */
    public MolEditor getEditor() {
        return editor;
    }

    /**
     * Sets the editor of a mode created without one (modes made by the menu actions).
     * @param editor the editor
     */
    void setEditor(MolEditor editor) {
        this.editor = editor;
    }

    /**
     * Tells whether the mode selects (rectangle, lasso or structure selection).
     * @return false; the selection modes say so
     */
    public boolean isSelector() {
        return false;
    }

    /**
     * Tells whether the mode erases what it is pressed on; choosing it deletes the selection.
     * @return false; the eraser says so
     */
    public boolean isRubber() {
        return false;
    }

    /**
     * Moves the molecule of the mode to a point, the pointer position.
     * @param p the point
     */
    public void moveTo(DPoint3 p) {
        // A new point is stored rather than the one passed in.
        location = new DPoint3(p);
    }

    /**
     * Tells whether the mode acts on graphical objects under the pointer.
     * @return false; the selection and object modes say so
     */
    public boolean canPointToMObject() {
        return false;
    }

    /**
     * The modifier keys changed while the mode is on.
     * @param modifiers the new modifiers
     * @return what to repaint (0 nothing)
     */
    public int modkeyChange(int modifiers) {
        return 0;
    }

    /**
     * Drops what the mode was in the middle of (a selection rectangle, a line being drawn).
     */
    public void reset() {
        // Subclasses that override this drop their own state too; this base part only sends the
        // location back to the origin.
        location = new DPoint3();
    }

    /**
     * Highlights the atoms of the molecule that the floating fragment would join.
     * @param join the join
     * @param paint the painter
     * @param frag the floating fragment
     * @param corrupt the molecule
     * @param stickdst the sticking distance
     * @param g the graphics
     */
    public void hilitJoins(MolJoin join, MolPainter paint, MoleculeGraph frag,
                           MoleculeGraph corrupt, double stickdst, Graphics2D g) {
        // The highlighting is left to the join itself; modes can override this to paint otherwise.
        join.hilitJoins(paint, frag, corrupt, stickdst, g);
    }

    /**
     * Tells whether the mode paints an object of its own that it is drawing (a line).
     * @return false; the object modes say so
     */
    public boolean isTemporaryObjectPaintingNeeded() {
        return false;
    }

    /**
     * Paints the object being drawn.
     * @param g the graphics of the canvas
     */
    public void paintTemporaryObject(Graphics2D g) {
    }

    /**
     * Gets the molecule that the mode puts in (an atom, a bond, a template), or null.
     * @return the molecule
     */
    public Molecule getMol() {
        return null;
    }

    /**
     * Tells whether the molecule of the mode floats under the pointer.
     * @return true if the mode puts in a molecule
     */
    public boolean isFloatingObjectPainted() {
        // This calls getMol each time. MoleculeSM builds a new copy of its template on every call.
        return getMol() != null;
    }

    /**
     * Tells whether a press on an atom adds a branch to it at once.
     * @return false; modes that branch say so
     */
    public boolean willBranchAtButtonPress() {
        return false;
    }

    /** @return whether the mode acts on atoms under the pointer */
    public boolean canPointToAtom() {
        return false;
    }

    /** @return whether the mode acts on bonds under the pointer */
    public boolean canPointToBond() {
        return false;
    }

    /** @return whether the mode acts on S-groups under the pointer */
    public boolean canPointToSgroup() {
        return false;
    }

    /** @return whether the mode acts on atom pairs under the pointer */
    public boolean canPointToAtomPair() {
        return false;
    }

    /**
     * Tells whether the other mode is the same tool with the same object.
     * @param sm the other mode
     * @return true if equal
     */
    public abstract boolean containedObjectEquals(SketchMode sm);

    /**
     * Copies the mode.
     * @return the copy
     */
    public abstract Object clone();

    /**
     * The pointer button is pressed.
     * @param doubleClick whether it is the second press of a double click
     * @param modifiers the modifiers of the press
     * @return what to repaint
     */
    public abstract int buttonDown(boolean doubleClick, int modifiers);

    /**
     * The pointer button is released.
     * @param modifiers the modifiers of the release
     * @param historize whether the edit goes to the undo history
     * @return what to repaint
     */
    public abstract int buttonUp(int modifiers, boolean historize);

    /**
     * The pointer moves with no button pressed.
     * @param modifiers the modifier keys
     * @return whether to repaint
     */
    public abstract boolean pointerMove(int modifiers);

    /**
     * The pointer moves with the button pressed.
     * @param modifiers the modifier keys
     * @return whether to repaint
     */
    public abstract boolean pointerDrag(int modifiers);

    /**
     * The pointer moves with the button and the copy key pressed.
     * @param modifiers the modifier keys
     * @return whether to repaint
     */
    public abstract boolean pointerCopyDrag(int modifiers);
}
