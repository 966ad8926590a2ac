package beldetia.marvin.sketch;

import beldetia.struc.MObject;

/**
 * The base of the modes that draw graphical objects (lines, arrows, rectangles, text boxes):
 * the mode holds a template object whose style the drawn objects take.
 */
public abstract class MObjectSM extends SketchMode {
    private static final long serialVersionUID = 1L;

    /**
     * The template is transient, so it is not written when the mode is serialized.
     */
    private transient MObject mobject;

    /**
     * Creates the mode.
     * @param editor the editor, or null if the editor sets itself when the mode is chosen
     * @param template the template object
     */
    protected MObjectSM(MolEditor editor, MObject template) {
        super(editor);
        mobject = template;
    }

    /**
     * Copy constructor: the copy has a copy of the template.
     * @param sm the mode to copy
     */
    protected MObjectSM(MObjectSM sm) {
        super(sm);
        // The copy clones the template, so restyling one mode does not restyle the other; a null
        // template stays null.
        mobject = sm.mobject != null ? (MObject) sm.mobject.clone() : null;
    }

    /**
     * Gets the template object.
     * @return the template
     */
    public MObject getMObject() {
        return mobject;
    }

    /**
     * Sets the template object.
     * @param template the template
     */
    public void initMObject(MObject template) {
        mobject = template;
    }

    public boolean canPointToMObject() {
        return true;
    }

    public boolean containedObjectEquals(SketchMode sm) {
        // Two modes of the same class count as the same tool whatever their templates, so choosing
        // the tool again with keepSame keeps the current mode.
        return sm != null && sm.getClass() == getClass();
    }
}
