package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

import java.io.Serializable;

/**
 * A mode of the sketcher (bond drawing, atom placing, selection, ...): what a press, release,
 * move or drag of the pointer does to the editor's molecule. The canvas passes the pointer
 * events of the current mode on; the results tell it what to repaint (0 nothing, 1 the floating
 * objects, 2 the molecule).
 */
public abstract class SketchMode implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;

    private transient MolEditor editor;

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
     * @param alt whether the alternative (alt) button or key is used
     * @param clickCount the number of clicks
     * @return what to repaint
     */
    public abstract int buttonDown(boolean alt, int clickCount);

    /**
     * The pointer button is released.
     * @param clickCount the number of clicks
     * @param alt whether the alternative (alt) button or key is used
     * @return what to repaint
     */
    public abstract int buttonUp(int clickCount, boolean alt);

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
