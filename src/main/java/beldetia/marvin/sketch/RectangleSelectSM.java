package beldetia.marvin.sketch;

/**
 * "Rectangle selection" mode: dragging from an empty place selects what falls in the rectangle;
 * pressing on a selected part moves it.
 */
public class RectangleSelectSM extends AbstractSelectSM {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the mode.
     * @param editor the editor
     */
    public RectangleSelectSM(MolEditor editor) {
        super(editor);
    }

    /**
     * Copy constructor.
     * @param sm the mode to copy
     */
    protected RectangleSelectSM(RectangleSelectSM sm) {
        super(sm);
    }

    protected void beginSelection() {
        // Starts a rectangle at the pointer. Any lasso is dropped and the current selection is
        // remembered as the base.
        selectUtil.beginRect();
    }

    /**
     * Selection lasts as long as the helper holds a rectangle or lasso.
     */
    protected boolean isSelecting() {
        return selectUtil.isSelecting();
    }

    public Object clone() {
        return new RectangleSelectSM(this);
    }
}
