/*
 * Exposes zoom as a toolbar combo box and as a menu, with no behaviour of its own when the action
 * itself fires. Each toolbar request creates a fresh ZoomTool; the menu is refilled from
 * ZoomModel.getItems every time it opens, so entries such as selection or R-groups match the
 * current state.
 */
package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ComponentProvider;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class ZoomToolAction extends AbstractSketchAction implements ComponentProvider.ToolBarItemProvider, ComponentProvider.MenuItemProvider
{

    public ZoomToolAction()
    {
    }

    public ZoomToolAction(SketchPanel panel)
    {
        super(panel);
    }

    public void actionPerformed(ActionEvent e)
    {
        // do nothing
    }

    public JComponent getToolBarItem()
    {
        // Each call builds a new tool and combo box rather than reusing one.
        return new ZoomTool(getPanel()).getTool();
    }

    public JMenuItem getMenuItem()
    {
        JMenu menu = new JMenu();
        menu.addMenuListener(new MenuFiller(new ZoomModel(getPanel())));
        return menu;
    }

    private static class MenuFiller implements MenuListener
    {

        private ZoomModel model;

        public MenuFiller(ZoomModel model)
        {
            this.model = model;
        }

        public void menuSelected(MenuEvent e)
        {
            JMenu menu = (JMenu)e.getSource();
            // Entries are cleared and rebuilt on each opening, since the available items depend on
            // the current selection and R-groups.
            menu.removeAll();
            String[] items = model.getItems();
            for (int i = 0; i < items.length; i++) {
                menu.add(new AbstractAction(items[i]) {
                    public void actionPerformed(ActionEvent e1)
                    {
                        // The item's own label is passed back, so ZoomModel parses it the same way
                        // as text typed into the combo box.
                        model.setSelectedItem(getValue(Action.NAME).toString());
                    }
                });
            }
        }

        public void menuDeselected(MenuEvent e)
        {
        }

        public void menuCanceled(MenuEvent e)
        {
        }

    }

}
