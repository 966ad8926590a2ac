package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.uif.dialog.model.CategoriesModel;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.model.DialogProvider;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.ToolBarManagerModel;
import beldetia.marvin.uif.dialog.view.CategoriesView;
import beldetia.marvin.uif.dialog.view.ConfigurationView;
import beldetia.marvin.uif.dialog.view.ItemRenderer;
import beldetia.marvin.uif.module.GUIModule;
import beldetia.marvin.uif.util.swing.AbstractDialog;
import beldetia.marvin.util.CallbackIface;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.Window;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The GUI configuration dialogs of the sketcher (loaded by name as a module): the list of the
 * GUI configurations of the sketcher's GUI module (activate, edit, rename, copy, delete, import,
 * export), and the customization of the active one: its tool bars and their commands. The panel
 * gives its commands through {@link #callback(String, Object)}: "setComponent", "setModule",
 * "showGUIConfigurationDialog" and "showCustomizeDialog".
 */
public class GUIConfigurationDialog implements CallbackIface {

    /**
     * Used only to find the owner window of the dialogs; without it they have no owner.
     */
    private JComponent component;
    private GUIModule module;

    /** Makes the dialog that adds a command to a group: the commands by category. */
    private static final DialogProvider COMMANDS = new DialogProvider() {
        // The model must be a CategoriesModel; the tool bar model uses this provider for its Add
        // Command dialog.
        public AbstractDialog create(Window owner, Object model) {
            return new ViewDialog(owner, "Add Command", new CategoriesView((CategoriesModel) model).getComponent());
        }
    };

    /** Makes the customization dialog of a GUI module. */
    private static final DialogProvider CUSTOMIZE = new DialogProvider() {
        public AbstractDialog create(Window owner, Object module) {
            GUIModule m = (GUIModule) module;
            ToolBarManagerModel toolBars = new ToolBarManagerModel(m.getGUIRegistry(), m.getActions(), COMMANDS);
            JComponent c = toolBarsPanel(toolBars);
            // The model gets the panel only after the panel is built from it.
            toolBars.setComponent(c);
            return new ViewDialog(owner, "Customize", c);
        }
    };

    public Object callback(String name, Object arg) {
        if (name.equals("setComponent")) {
            component = (JComponent) arg;
        } else if (name.equals("setModule")) {
            module = (GUIModule) arg;
        } else if (name.equals("showGUIConfigurationDialog")) {
            // CUSTOMIZE is handed to the configuration model so that it can open the customization
            // dialog itself.
            ConfigurationView view = new ConfigurationView(new ConfigurationModel(module, CUSTOMIZE));
            new ViewDialog(owner(), "GUI Configurations", view.getComponent()).open();
        } else if (name.equals("showCustomizeDialog")) {
            // "setModule" has to come first; with a null module, create fails on getGUIRegistry().
            CUSTOMIZE.create(owner(), module).open();
        }
        return null;
    }

    private Window owner() {
        return component != null ? SwingUtilities.getWindowAncestor(component) : null;
    }

    /**
     * The tool bars tab: the tool bar chosen, its commands and their buttons' style.
     */
    private static JComponent toolBarsPanel(ToolBarManagerModel model) {
        ItemGroupModel items = model.getSelectedToolBarModel();
        JList list = new JList(items.getListModel());
        list.setSelectionModel(items.getSelectionModel());
        // Twelve rows tall; the scroll pane handles longer tool bars.
        list.setVisibleRowCount(12);
        list.setCellRenderer(new ItemRenderer(items.getProvider()));
        JComboBox toolBar = new JComboBox(model.getToolBarSelector());
        toolBar.setRenderer(new ItemRenderer(items.getProvider()));
        JPanel top = new JPanel(new BorderLayout(4, 4));
        top.add(toolBar, BorderLayout.CENTER);
        top.add(buttons(1, model.getNewAction(), model.getRenameAction(), model.getDeleteAction()), BorderLayout.EAST);
        JPanel styles = new JPanel(new GridLayout(1, 0));
        for (Action a : new Action[] {model.getIconStyleAction(), model.getTextStyleAction(),
                                      model.getIconAndTextStyleAction()}) {
            styles.add(new JRadioButton(a));
        }
        JPanel p = new JPanel(new BorderLayout(4, 4));
        p.add(top, BorderLayout.NORTH);
        p.add(new JScrollPane(list), BorderLayout.CENTER);
        p.add(buttons(0, items.getAddAction(), items.getAddSeparatorAction(), items.getDeleteAction(),
                      items.getMoveUpAction(), items.getMoveDownAction()), BorderLayout.EAST);
        p.add(styles, BorderLayout.SOUTH);
        return p;
    }

    private static JPanel buttons(int rows, Action... actions) {
        // rows 1 gives one row of any number of columns, and rows 0 gives a single column. For
        // example, buttons(1, three actions) is a 1x3 row, and buttons(0, five actions) is a 5x1
        // column. GridLayout rejects zero rows with zero columns, which this never makes.
        JPanel p = new JPanel(new GridLayout(rows, rows == 0 ? 1 : 0, 2, 2));
        for (Action a : actions) {
            p.add(new JButton(a));
        }
        // Placed at NORTH so the buttons keep their preferred height instead of stretching over
        // the whole side of the parent.
        JPanel north = new JPanel(new BorderLayout());
        north.add(p, BorderLayout.NORTH);
        return north;
    }

    /**
     * A modal dialog showing a view, closed by its Close button.
     */
    private static class ViewDialog extends AbstractDialog {
        private static final long serialVersionUID = 1L;

        private final JComponent view;

        ViewDialog(Window owner, String title, JComponent view) {
            super(owner, title);
            this.view = view;
            // Resizable, as the views shown differ in size.
            setResizable(true);
        }

        protected JComponent buildContentPanel() {
            return view;
        }

        protected JComponent buildButtonBar() {
            return buildCloseButtonBar();
        }
    }
}
