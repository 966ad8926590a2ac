package beldetia.marvin.uif.model;

/**
 * The model of a tool bar: an item group with a button style. A change of the
 * style fires a "style" property change.
 */
public interface ToolBarGroup extends ItemGroup {

    /** Buttons show their icon only. */
    int ICON_ONLY = 0;
    /** Buttons show their text only. */
    int TEXT_ONLY = 1;
    /** Buttons show icon and text. */
    int ICON_AND_TEXT = 2;

    /**
     * Returns the button style: {@link #ICON_ONLY}, {@link #TEXT_ONLY} or
     * {@link #ICON_AND_TEXT}.
     *
     * @return the button style
     */
    int getButtonStyle();

    /**
     * Sets the button style.
     *
     * @param style the new button style
     */
    void setButtonStyle(int style);
}
