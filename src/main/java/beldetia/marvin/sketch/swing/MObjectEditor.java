package beldetia.marvin.sketch.swing;

import beldetia.struc.MObject;

/**
 * An editor of a graphical object of the sketch (the text of a text box) that takes over the
 * keyboard while the object is being edited.
 */
public interface MObjectEditor {

    /**
     * Gives the editor its panel.
     * @param panel the sketcher panel
     */
    void init(SketchPanel panel);

    /**
     * Sets the object to edit.
     * @param o the object
     */
    void setMObject(MObject o);

    /**
     * Editing starts.
     */
    void beginEditing();

    /**
     * Editing ends.
     */
    void endEditing();

    /**
     * The object changed: the editor's controls follow it.
     */
    void update();
}
