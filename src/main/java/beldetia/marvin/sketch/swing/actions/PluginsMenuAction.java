package beldetia.marvin.sketch.swing.actions;

import java.awt.event.ActionEvent;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The Tools menu of the sketcher: the calculator plugins of the panel, each item running its
 * plugin on the drawing (through the panel's action handler). The menu is disabled when no
 * plugins are installed.
 */
public class PluginsMenuAction extends AbstractSketchAction
        implements beldetia.marvin.uif.action.ComponentProvider.MenuItemProvider {
    private static final long serialVersionUID = 1L;

    /**
     * The items do the work; the menu itself does nothing.
     * @param e the event
     */
    public void actionPerformed(ActionEvent e) {
    }

    /**
     * Gets the Tools menu of the panel's plugins.
     * @return the menu
     */
    public JMenuItem getMenuItem() {
        // addToolsMenu fills a menu bar, so a scratch bar is made and its first menu is taken out.
        // Removing the menu from the bar lets it be placed in another menu.
        JMenuBar bar = new JMenuBar();
        getPanel().addToolsMenu(bar, null);
        if (bar.getMenuCount() > 0) {
            JMenu tools = bar.getMenu(0);
            bar.remove(tools);
            return tools;
        }
        // No plugin menu was added: a disabled placeholder keeps the Tools entry in place.
        JMenu empty = new JMenu("Tools");
        empty.setEnabled(false);
        return empty;
    }
}
