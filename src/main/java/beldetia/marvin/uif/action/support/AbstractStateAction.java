package beldetia.marvin.uif.action.support;

/**
 * A toggle action: menus show it as a check box, tool bars as a toggle button.
 */
public abstract class AbstractStateAction extends AbstractExtendedAction {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a toggle action.
     *
     * @param selected the initial selection
     * @param swingStyle {@code true} if a button click selects the action,
     *     {@code false} if only the action itself changes its selection
     */
    protected AbstractStateAction(boolean selected, boolean swingStyle) {
        // The key written here fixes the style for good, because the helpers decide by which key
        // holds a Boolean.
        putValue(swingStyle ? SELECTED_KEY : SELECTED, Boolean.valueOf(selected));
    }

    /**
     * Tells whether this action is selected.
     *
     * @return {@code true} if selected
     */
    public boolean isSelected() {
        // Delegates to the static helpers so that the instance view and the static view of the
        // selection always agree.
        return isSelected(this);
    }

    /**
     * Selects or deselects this action.
     *
     * @param selected the new selection
     */
    public void setSelected(boolean selected) {
        setSelected(this, selected);
    }
}
