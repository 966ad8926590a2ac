package beldetia.marvin.uif.controller;

import javax.swing.JComponent;

/**
 * A controller of a tool bar, whose buttons have a style and an icon size.
 *
 * @param <E> the type of the managed component
 */
public interface StyledController<E extends JComponent> extends TopLevelController<E> {

    /**
     * Sets whether buttons use large icons.
     *
     * @param useLargeIcons {@code true} for large icons
     */
    void setUseLargeIcons(boolean useLargeIcons);
}
