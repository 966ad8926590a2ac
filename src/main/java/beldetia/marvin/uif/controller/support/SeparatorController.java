package beldetia.marvin.uif.controller.support;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Adds a separator line. It holds no component or binding of its own, so there
 * is nothing to release.
 */
public class SeparatorController implements MenuItemController, ToolBarItemController {

    /** {@inheritDoc} */
    public void fill(JMenu container) {
        container.addSeparator();
    }

    /** {@inheritDoc} */
    public void fill(JMenuBar container) {
        // A menu bar has no addSeparator of its own, so a vertical JSeparator component is added
        // to split its menus.
        container.add(new JSeparator(SwingConstants.VERTICAL));
    }

    /** {@inheritDoc} */
    public void fill(JPopupMenu container) {
        container.addSeparator();
    }

    /** {@inheritDoc} */
    public void fill(JToolBar container) {
        container.addSeparator();
    }

    /** {@inheritDoc} */
    public boolean isDynamic() {
        // Separators never change, so they are made once rather than again each time their menu
        // opens.
        return false;
    }

    /** {@inheritDoc} */
    public void dispose() {
        // a separator holds nothing to release
    }
}
