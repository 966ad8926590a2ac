package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * A controller of a tool bar, whose buttons have a style and an icon size.
 *
 * @param <E> the type of the managed component
 */
public interface StyledController<E extends JComponent> extends TopLevelController<E> {

    /**
     * Returns the button style, see {@link beldetia.marvin.uif.model.ToolBarGroup}.
     *
     * @return the button style
     */
    int getButtonMode();

    /**
     * Sets the button style.
     *
     * @param buttonMode the button style
     */
    void setButtonMode(int buttonMode);

    /**
     * Returns whether buttons use large icons.
     *
     * @return {@code true} for large icons
     */
    boolean getUseLargeIcons();

    /**
     * Sets whether buttons use large icons.
     *
     * @param useLargeIcons {@code true} for large icons
     */
    void setUseLargeIcons(boolean useLargeIcons);
}
