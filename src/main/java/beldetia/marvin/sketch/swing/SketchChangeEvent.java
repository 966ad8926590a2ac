package beldetia.marvin.sketch.swing;

import javax.swing.event.ChangeEvent;

/**
 * A change of the sketcher that its menus and tool bars follow. The type tells what changed:
 * 0 the template window was shown or hidden, 1 the pages, 3 the abbreviated groups, 4 the
 * selection move mode, 6 the 3D rotation mode, -1 anything (the menus are brought up to date).
 */
public class SketchChangeEvent extends ChangeEvent {
    private static final long serialVersionUID = 1L;

    /**
     * What changed, as listed in the class comment. It is fixed when the event is made.
     */
    private final int type;

    /**
     * Creates an event of no particular type.
     * @param source the sketcher panel
     */
    public SketchChangeEvent(Object source) {
        // -1 is the "anything" type, so listeners bring all the menus up to date.
        this(source, -1);
    }

    /**
     * Creates an event of a type.
     * @param source the sketcher panel
     * @param type what changed
     */
    public SketchChangeEvent(Object source, int type) {
        super(source);
        this.type = type;
    }

    /**
     * Gets what changed.
     * @return the type
     */
    public int getType() {
        return type;
    }
}
