package beldetia.marvin.sketch.swing;

import java.util.EventListener;

/**
 * Told about the changes of the sketcher that its menus and tool bars follow.
 */
public interface SketchChangeListener extends EventListener {

    /**
     * The sketcher changed.
     * @param e what changed
     */
    void stateChanged(SketchChangeEvent e);
}
