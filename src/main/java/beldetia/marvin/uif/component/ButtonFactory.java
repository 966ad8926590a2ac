package beldetia.marvin.uif.component;

import javax.swing.JButton;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;

/**
 * Creates the buttons and tool bars of the framework, so that a window can give
 * them its own look.
 */
public interface ButtonFactory {

    /**
     * Creates a push button.
     *
     * @return the button
     */
    JButton createButton();

    /**
     * Creates a toggle button.
     *
     * @return the button
     */
    JToggleButton createToggleButton();

    /**
     * Creates a tool bar.
     *
     * @return the tool bar
     */
    JToolBar createToolBar();

    /**
     * Creates a toggle button with a drop-down arrow that opens a pop-up.
     *
     * @param popup the pop-up
     * @return the button
     */
    JToggleButton createSplitToggleButton(JPopupMenu popup);
}
