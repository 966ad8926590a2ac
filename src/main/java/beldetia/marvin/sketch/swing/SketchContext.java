package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.action.Context;

/**
 * The context of the sketcher's pop-up menus: the panel and the object the pointer was on.
 */
public class SketchContext implements Context {

    private final SketchPanel panel;

    /**
     * Creates the context of a panel.
     * @param panel the sketcher panel
     */
    public SketchContext(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Gets the panel.
     * @return the sketcher panel
     */
    public SketchPanel getPanel() {
        return panel;
    }

    /**
     * Gets the object the pointer is on: an atom, bond, S-group or graphical object.
     * @return the object, or null
     */
    public Object getPointedObject() {
        // Not cached: each call asks the editor again, so the answer follows the editor's current
        // pop-up object rather than the one at construction.
        return panel.getEditor().getObjectForPopup();
    }
}
