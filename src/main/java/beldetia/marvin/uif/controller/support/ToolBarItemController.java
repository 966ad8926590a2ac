package beldetia.marvin.uif.controller.support;

import javax.swing.JToolBar;

/**
 * Controls the component of an item shown in tool bars.
 */
public interface ToolBarItemController extends ItemController {

    /**
     * Adds the component to a tool bar.
     *
     * @param container the tool bar
     */
    void fill(JToolBar container);
}
