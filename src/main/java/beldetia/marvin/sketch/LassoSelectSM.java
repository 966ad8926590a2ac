package beldetia.marvin.sketch;

/**
 * "Lasso selection" mode: dragging from an empty place selects what falls inside the path of the
 * pointer; pressing on a selected part moves it.
 */
public class LassoSelectSM extends AbstractSelectSM {
    private static final long serialVersionUID = 1L;

    /**
     * Creates the mode.
     * @param editor the editor
     */
    public LassoSelectSM(MolEditor editor) {
        super(editor);
    }

    /**
     * Copy constructor.
     * @param sm the mode to copy
     */
    protected LassoSelectSM(LassoSelectSM sm) {
        super(sm);
    }

    /**
     * A lasso starts a polygon, so the region selected follows the path of the pointer instead of
     * a rectangle.
     */
    protected void beginSelection() {
        selectUtil.beginPoly();
    }

    protected boolean isSelecting() {
        return selectUtil.isSelecting();
    }

    /**
     * Cloning goes through the copy constructor, so the copy is a lasso mode as well.
     */
    public Object clone() {
        return new LassoSelectSM(this);
    }
}
