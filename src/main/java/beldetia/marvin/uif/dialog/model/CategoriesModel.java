package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.Category;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItem;

import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Model of the dialog that adds commands to a menu or tool bar: the
 * categories, the commands of the selected category and the action that adds
 * the selected command to the edited group.
 */
public class CategoriesModel {

    private static final String ADD_NAME = "add.name";

    private final ItemGroupModel target;
    private final CategoryHelper helper;
    private final ListModelAdapter categories;
    private final ListSelectionModel categorySelection;
    private final ListModelAdapter commands;
    private final ListSelectionModel commandSelection;
    /**
     * Starts as an empty list rather than null. It always lines up with the command list, index
     * for index, which doAdd relies on.
     */
    private List commandIDs = Collections.EMPTY_LIST;
    private final Action addAction;
    private final MouseListener doubleClickHandler;

    /**
     * Creates a model.
     *
     * @param target the model of the edited group
     * @param registry the registry of the commands
     */
    public CategoriesModel(ItemGroupModel target, ActionRegistry registry) {
        this.target = target;
        helper = new CategoryHelper(registry);
        categories = new ListModelAdapter(helper.getCategories());
        categorySelection = new DefaultListSelectionModel();
        categorySelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Empty at first; updateCommands sets its delegate once a category is selected.
        commands = new ListModelAdapter(null);
        commandSelection = new DefaultListSelectionModel();
        commandSelection.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        addAction = new AddAction();
        LabelInfo.configure(addAction,
                ResourceBundle.getBundle(CategoriesModel.class.getName()).getString(ADD_NAME));
        doubleClickHandler = new DoubleClickHandler();
        // The listeners must be added before the first category is selected below, so that this
        // selection runs updateCommands and fills the command list.
        categorySelection.addListSelectionListener(new CategoryHandler());
        commandSelection.addListSelectionListener(new CommandHandler());
        if (categories.getSize() > 0) {
            categorySelection.setSelectionInterval(0, 0);
        }
        // Still needed when there are no categories: then no selection event fires, and an
        // AbstractAction starts enabled.
        updateAction();
    }

    /**
     * Returns the list of categories.
     *
     * @return the categories
     */
    public ListModel getCategoriesList() {
        return categories;
    }

    /**
     * Returns the selection of the category list.
     *
     * @return the selection
     */
    public ListSelectionModel getCategorySelection() {
        return categorySelection;
    }

    /**
     * Returns the actions of the selected category.
     *
     * @return the commands
     */
    public ListModel getCommandsList() {
        return commands;
    }

    /**
     * Returns the selection of the command list.
     *
     * @return the selection
     */
    public ListSelectionModel getCommandSelection() {
        return commandSelection;
    }

    /**
     * Returns the action adding the selected command to the edited group.
     *
     * @return the action
     */
    public Action getAddAction() {
        return addAction;
    }

    /**
     * Returns the mouse listener adding a command on a double click.
     *
     * @return the listener
     */
    public MouseListener getDoubleClickHandler() {
        return doubleClickHandler;
    }

    /**
     * Returns the description of the selected command.
     *
     * @return the long, or else the short, description; {@code null} if none
     */
    public String getDescription() {
        Action a = getSelectedCommand();
        if (a == null) {
            return null;
        }
        Object d = a.getValue(Action.LONG_DESCRIPTION);
        if (d == null) {
            d = a.getValue(Action.SHORT_DESCRIPTION);
        }
        return d != null ? d.toString() : null;
    }

    private Action getSelectedCommand() {
        if (commandSelection.isSelectionEmpty()) {
            return null;
        }
        // In single selection mode the minimum index is the selected row.
        return (Action) commands.getElementAt(commandSelection.getMinSelectionIndex());
    }

    private void updateCommands() {
        // Cleared first so the selection never points past the end of the new, possibly shorter,
        // command list.
        commandSelection.clearSelection();
        if (categorySelection.isSelectionEmpty()) {
            commandIDs = Collections.EMPTY_LIST;
        } else {
            Category c = (Category) categories.getElementAt(categorySelection.getMinSelectionIndex());
            commandIDs = helper.getActionIDs(c);
        }
        // Entry i of the command list is the action of commandIDs entry i. A missing action gives
        // a null entry but keeps the indexes aligned.
        commands.setDelegate(helper.convertIDsToActons(commandIDs));
        // Preselects the first command so the add action is enabled at once.
        if (commands.getSize() > 0) {
            commandSelection.setSelectionInterval(0, 0);
        }
        updateAction();
    }

    private void updateAction() {
        addAction.setEnabled(!commandSelection.isSelectionEmpty());
    }

    private void doAdd() {
        if (commandSelection.isSelectionEmpty()) {
            return;
        }
        // The new item has the action's ID and empty display properties, so it shows the action's
        // own values.
        target.add(new DefaultItem((String) commandIDs.get(commandSelection.getMinSelectionIndex())));
    }

    /** Adds the selected command. */
    private class AddAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAdd();
        }
    }

    /** Adds the command under a double click. */
    private class DoubleClickHandler extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            // Only a count of exactly 2 adds, so a triple click adds the command once, not twice.
            if (e.getClickCount() == 2) {
                doAdd();
            }
        }
    }

    /** Lists the commands of the selected category. */
    private class CategoryHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Waits for the last event of a drag, so the command list is rebuilt once per change.
            if (!e.getValueIsAdjusting()) {
                updateCommands();
            }
        }
    }

    /** Enables the add action while a command is selected. */
    private class CommandHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            if (!e.getValueIsAdjusting()) {
                updateAction();
            }
        }
    }
}
