/*
 * Builds a window from an item model and drives it. A File menu, a text-only tool bar and a pop-up
 * all point at two registered actions, "hello" and a state action "grid". The test clicks items in
 * the menu, on the tool bar and in the pop-up, then checks the order of the commands that ran. It
 * also checks that a tool bar item added later gets a button and that toggle buttons follow the
 * action's selected state. Last, the configuration dialog's Edit action opens a dialog from
 * ItemsDialogProvider, which stores its list in the itemList field for the test to inspect. The
 * second test checks the item list model alone and needs no display.
 */
package beldetia.marvin.uif.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.manager.ActionManager;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.action.support.BundleBasedConfigurer;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.dialog.model.ConfigurationModel;
import beldetia.marvin.uif.dialog.model.ItemGroupModel;
import beldetia.marvin.uif.dialog.model.ToolBarManagerModel;
import beldetia.marvin.uif.dialog.view.ConfigurationView;
import beldetia.marvin.uif.dialog.view.ItemRenderer;
import beldetia.marvin.uif.model.DefaultItem;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.Separator;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.util.swing.AbstractDialog;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ListResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.Assume;
import org.junit.Test;

/**
 * A window whose menu bar, tool bar and pop-up the framework's controllers
 * build from an item model: items run their actions, and the configuration
 * dialog lists the configurations and, through Edit, the tool bar items.
 * Needs a display (e.g. Xvfb); skipped when headless.
 */
public class GUIModuleTest {

    /**
     * The action command of every action run, in order; the commands come out as the item ids.
     */
    private final List<String> performed = new ArrayList<String>();
    /**
     * Set by ItemsDialogProvider when the Edit dialog builds its content, and read by the test
     * afterwards.
     */
    private JList itemList;

    /** Labels of the actions, read by the registry's configurer. */
    public static class Labels extends ListResourceBundle {
        /**
         * Keys are "<id>.name", and "&" marks the mnemonic, so the menu item reads "Hello" with
         * mnemonic H.
         */
        @Override
        protected Object[][] getContents() {
            return new Object[][] {{"hello.name", "&Hello"}, {"grid.name", "&Grid"}};
        }
    }

    @Test
    public void menusToolBarAndPopupRunActionsAndDialogListsItems() throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // Runnable.run cannot throw checked exceptions, so one thrown by runOnEdt is stored here
        // and rethrown on the test thread.
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    runOnEdt();
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Runs entirely on the event thread, so the Swing objects are created and clicked there.
     */
    private void runOnEdt() throws Exception {
        GUIModule module = new GUIModule();
        ActionRegistry actions = module.getActions();
        module.addConfigurer(new BundleBasedConfigurer(new Labels()));
        actions.registerCategory(new Category("edit", "Edit"));
        actions.register("hello", "edit", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                performed.add(e.getActionCommand());
            }
        });
        // A state action whose selected state the grid menu item and tool bar button mirror.
        AbstractStateAction grid = new AbstractStateAction(false, true) {
            public void actionPerformed(ActionEvent e) {
                performed.add(e.getActionCommand());
            }
        };
        actions.register("grid", "edit", grid);

        DefaultGUIRegistry registry = new DefaultGUIRegistry("default", "Default");
        DefaultItemGroup file = new DefaultItemGroup("file", new DisplayProperties("&File"));
        file.add(new DefaultItem("hello"));
        file.add(Separator.createSeparatorFor(file));
        file.add(new DefaultItem("grid"));
        registry.getMenuBar().add(file);
        DefaultToolbarGroup tools = new DefaultToolbarGroup("tools", "Tools");
        tools.setButtonStyle(DefaultToolbarGroup.TEXT_ONLY);
        tools.add(new DefaultItem("hello"));
        registry.addToolBar(tools);
        DefaultItemGroup popupModel = new DefaultItemGroup("canvas");
        popupModel.add(new DefaultItem("hello"));
        registry.addPopup(popupModel);
        ModuleConfiguration configuration = new ModuleConfiguration();
        // True makes this registry the active one, which the module builds its menus and bars
        // from.
        configuration.addRegistry(registry, true);
        module.setConfiguration(configuration);

        JFrame frame = new JFrame("uif");
        JPanel canvas = new JPanel();
        frame.setJMenuBar(module.getMenuBar());
        JToolBar toolBar = module.getToolBarController("tools").getComponent();
        frame.add(toolBar, BorderLayout.NORTH);
        frame.add(canvas, BorderLayout.CENTER);
        frame.setSize(500, 350);
        frame.setVisible(true);
        try {
            JMenuBar menuBar = frame.getJMenuBar();
            JMenu menu = menuBar.getMenu(0);
            // Opening the menu creates its items before they are read.
            menu.doClick(0);
            assertEquals("File", menu.getText());
            JMenuItem hello = (JMenuItem) menu.getMenuComponent(0);
            assertEquals("Hello", hello.getText());
            // H comes from "&Hello" in the Labels bundle.
            assertEquals('H', hello.getMnemonic());
            hello.doClick(0);
            // The menu's pop-up is closed before the tool bar button is clicked.
            menu.setPopupMenuVisible(false);
            button(toolBar, "Hello").doClick(0);

            // the tool bar follows its model, and toggle items follow their action
            tools.add(new DefaultItem("grid"));
            // The grid item was added to the model after the tool bar was built, and the tool bar
            // must already show a button for it.
            AbstractButton gridButton = button(toolBar, "Grid");
            ((JMenuItem) menu.getMenuComponent(2)).doClick(0);
            // Index 2 is grid, since index 1 is the separator; clicking it selects the action, and
            // the tool bar button follows.
            assertTrue(grid.isSelected());
            assertTrue(gridButton.isSelected());

            // A pressed event at (20, 20) with a click count of 1 and the pop-up trigger flag set.
            JPopupMenu popup = module.showPopup("canvas", new MouseEvent(canvas,
                    MouseEvent.MOUSE_PRESSED, 0, 0, 20, 20, 1, true));
            ((JMenuItem) popup.getComponent(0)).doClick(0);
            popup.setVisible(false);
            // Menu hello, tool bar hello, menu grid, pop-up hello.
            assertEquals(java.util.Arrays.asList("hello", "hello", "grid", "hello"), performed);

            ConfigurationModel model = new ConfigurationModel(module, new ItemsDialogProvider());
            ConfigurationView view = new ConfigurationView(model);
            JComponent dialogContent = view.getComponent();
            // The active registry is the first entry in the dialog's list of configurations.
            assertEquals(registry, model.getConfigurations().getElementAt(0));
            JPanel holder = new JPanel();
            holder.add(dialogContent);
            frame.add(holder, BorderLayout.SOUTH);
            // The view is laid out inside the shown frame before Edit opens a dialog from it.
            frame.validate();
            // Edit calls ItemsDialogProvider.create, whose content sets itemList.
            model.getEditAction().actionPerformed(null);
            assertTrue(itemList.isShowing());
            // Two items: hello, plus grid added to the tool bar earlier.
            assertEquals(2, itemList.getModel().getSize());
            Item first = (Item) itemList.getModel().getElementAt(0);
            assertEquals("hello", first.getID());
        } finally {
            // Every window is disposed, including the Edit dialog, even when an assertion fails.
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
            module.dispose();
        }
    }

    @Test
    public void switchingToAnEmptyGroupClearsTheSelection() {
        DefaultItemGroup group = new DefaultItemGroup("file");
        group.add(new DefaultItem("open"));
        group.add(new DefaultItem("save"));
        ItemGroupModel items = new ItemGroupModel(new ActionManager(), group, null);
        // Selects "save", the second item.
        items.getSelectionModel().setSelectionInterval(1, 1);
        items.setGroup(new DefaultItemGroup("empty"));
        // Switching to a group with no items must clear the selection, and the delete action is
        // then disabled.
        assertTrue(items.getSelectionModel().isSelectionEmpty());
        assertFalse(items.getDeleteAction().isEnabled());
    }

    /**
     * Searches only the tool bar's direct children by text, and fails the test with the missing
     * label.
     */
    private static AbstractButton button(JToolBar toolBar, String text) {
        for (java.awt.Component c : toolBar.getComponents()) {
            if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) {
                return (AbstractButton) c;
            }
        }
        throw new AssertionError("no tool bar button " + text);
    }

    /** Opens a dialog listing the items of the selected tool bar. */
    private class ItemsDialogProvider implements beldetia.marvin.uif.dialog.model.DialogProvider {
        /**
         * m is the object the configuration model was built with, here the module.
         */
        public AbstractDialog create(Window owner, Object m) {
            final GUIModule module = (GUIModule) m;
            final ToolBarManagerModel toolBars = new ToolBarManagerModel(module.getGUIRegistry(),
                    module.getActions(), this);
            return new AbstractDialog(owner, "Tool bars", false) {
                protected JComponent buildContentPanel() {
                    // The tool bar selected in the manager model; here the registry has only
                    // "tools".
                    ItemGroupModel items = toolBars.getSelectedToolBarModel();
                    itemList = new JList(items.getListModel());
                    itemList.setCellRenderer(new ItemRenderer(items.getProvider()));
                    return new JScrollPane(itemList);
                }

                protected JComponent buildButtonBar() {
                    // Only a close button, since the dialog only displays the items.
                    return buildCloseButtonBar();
                }
            };
        }
    }
}
