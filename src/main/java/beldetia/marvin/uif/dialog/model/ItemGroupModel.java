/*
 * Backs a dialog for editing one group of menu items. It exposes the group's items as a Swing list
 * model with a single-selection model, plus add, delete, rename, separator, submenu and move
 * actions whose enabled state follows the selection. The constructor builds the list adapter and
 * selection model, labels the actions from a resource bundle, registers a selection listener, then
 * loads the group and selects a row. Every settled selection change re-runs updateActions. Edits
 * are made on the ItemGroup itself, and the list adapter observes the group to update the rows
 * shown.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.Separator;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListSelectionModel;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class ItemGroupModel {
    private static final String ADD_ACTION = "add.name";
    private static final String DELETE_ACTION = "delete.name";
    private static final String RENAME_ACTION = "rename.name";
    private static final String ADD_SEPARATOR_ACTION = "addSeparator.name";
    private static final String ADD_SUBMENU_ACTION = "addSubmenu.name";
    private static final String MOVE_UP_ACTION = "moveUp.name";
    private static final String MOVE_DOWN_ACTION = "moveDown.name";
    /**
     * Factory for the dialog opened by the add action.
     */
    private DialogProvider categoriesDialog;
    /**
     * Parent for the rename, add and submenu dialogs; set by setComponent and cleared by release.
     */
    private Component component;
    private ResourceBundle bundle;
    private ItemListAdapter groupList;
    /**
     * Supplies display properties for items, used for the description text and the rename dialog.
     */
    private PropertiesProvider helper;
    /**
     * Group being edited; while null, every action is disabled.
     */
    private ItemGroup model;
    private ActionRegistry registry;
    private Action deleteAction, addAction, renameAction, addSeparatorAction, addSubMenuAction;
    private Action moveUpAction;
    private Action moveDownAction;
    private ListSelectionModel selectionModel;

    /**
     * Constructor for no model
     */
    public ItemGroupModel(final ActionRegistry registry, DialogProvider dialog) {
        this(registry, null, dialog);
    }

    public ItemGroupModel(final ActionRegistry registry, final ItemGroup model, DialogProvider dialog) {
        this(registry, model, null, dialog);
    }

    /**
     * Constructor
     * @param registry the action registry
     * @param model the model
     */
    public ItemGroupModel(final ActionRegistry registry, final ItemGroup model, final Item selected, DialogProvider dialog) {
        this.model = model;
        this.registry = registry;
        categoriesDialog = dialog;

        bundle = ResourceBundle.getBundle(ItemGroupModel.class.getName());
        helper = new PropertiesHelper(registry);
        // Order matters: setGroup and updateActions use the list adapter, selection model and
        // actions. The selection listener is registered before the first selection is made, so the
        // actions are updated for it.
        initModels();
        initActions();
        initEventHandling();
        setGroup(model);
        // Runs after setGroup, so a given item replaces the default first-row selection; single
        // selection mode makes addSelectionInterval replace the selection rather than extend it.
        initSelecion(selected);
    }

    public ListModel   getListModel() {
        return groupList;
    }

    public ListSelectionModel getSelectionModel() {
        return selectionModel;
    }

    public Action getAddAction() {
        return addAction;
    }

    public Action getAddSeparatorAction() {
        return addSeparatorAction;
    }

    public Action getAddSubMenuAction() {
        return addSubMenuAction;
    }

    public Action getDeleteAction() {
        return deleteAction;
    }

    public Action getMoveDownAction() {
        return moveDownAction;
    }

    public Action getMoveUpAction() {
        return moveUpAction;
    }

    public Action getRenameAction() {
        return renameAction;
    }


    /**
     * Null when nothing is selected or no group is set.
     */
    public String getDescription() {
        return getSelectedItem() != null ? helper.getProperties(getSelectedItem()).getDescription() : null;
    }

    public void release() {
        // A null group also makes the list adapter detach its listeners from the old group and its
        // items.
        setGroup(null);
        component = null;
    }

    public void setGroup(ItemGroup group) {
        setGroup(group, null);
    }

    public void setComponent(Component component) {
        this.component = component;
    }

    ////////////// private ////////////////

    private void setGroup(ItemGroup model, final Item item) {
        // The selection is cleared before the rows change, so no stale index points into the new
        // list. updateActions then sees no selection, and the final setSelectionInterval notifies
        // the selection listener, which updates the actions again.
        this.model = model;
        selectionModel.clearSelection();
        groupList.setGroup(model);
        updateActions();
        // Picks the given item's position in the group, otherwise the first row, or -1 when the
        // group is empty.
        final int idx = item != null ? model.indexOf(item) : (groupList.getSize() != 0 ? 0 : -1);
        selectionModel.setSelectionInterval(idx, idx);
    }

    private void initModels() {
        groupList = new ItemListAdapter(null);
        selectionModel = new DefaultListSelectionModel();
        // Single selection lets every action treat getMinSelectionIndex as the one selected row.
        selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    private void configure(Action action, String key) {
        LabelInfo.configure(action, bundle.getString(key));
    }

    private void initActions() {
        deleteAction = new DeleteAction();
        addAction = new AddAction();
        renameAction = new RenameAction();
        addSeparatorAction = new AddSeparatorAction();
        addSubMenuAction = new AddSubmenuAction();
        moveUpAction = new MoveUpAction();
        moveDownAction = new MoveDownAction();

        configure(deleteAction, DELETE_ACTION);
        configure(addAction, ADD_ACTION);
        configure(renameAction, RENAME_ACTION);
        configure(addSeparatorAction, ADD_SEPARATOR_ACTION);
        configure(addSubMenuAction, ADD_SUBMENU_ACTION);
        configure(moveUpAction, MOVE_UP_ACTION);
        configure(moveDownAction, MOVE_DOWN_ACTION);
    }

    private void initEventHandling() {
        selectionModel.addListSelectionListener(new SelectionHandler());
    }

    private boolean hasSelection() {
        return model != null && !selectionModel.isSelectionEmpty();
    }

    private boolean canMoveUp() {
        // The first row cannot move up.
        return hasSelection() && selectionModel.getMinSelectionIndex() != 0;
    }

    private boolean canMoveDown() {
        // The last row cannot move down; for example, with 4 rows and row 3 selected, 3 < 3 is
        // false.
        return hasSelection() && selectionModel.getMinSelectionIndex() < groupList.getSize() - 1;
    }

    private Item getSelectedItem() {
        if ( !hasSelection() ) {
            return null;
        }
        return (Item) groupList.getElementAt(selectionModel.getMinSelectionIndex());
    }

    /**
     * Maps a row index to a position in the group by looking up that row's item in the group.
     */
    private int viewToModel(int viewIndex) {
        return model.indexOf((Item) groupList.getElementAt(viewIndex));
    }

    private void initSelecion(Item item) {
        if (item == null)
            return;
        selectionModel.addSelectionInterval(groupList.getDelegate().indexOf(item), groupList.getDelegate().indexOf(item));
    }

    /**
     * Skips items whose ID is already in the group. Inserts right after the selected row, or at
     * the top when nothing is selected, and selects the new row only if the group now holds the
     * item. Example: with row 2 selected, the item goes to group index viewToModel(2)+1 and row 3
     * becomes selected.
     */
    void add(Item item) {
        if (model.indexOf(item.getID()) != -1)
            return;
        int idx = selectionModel.isSelectionEmpty() ? 0 : viewToModel(selectionModel.getMinSelectionIndex())+1;
        int viewIdx =  selectionModel.isSelectionEmpty() ? 0 : selectionModel.getMinSelectionIndex()+1;
        model.add(item, idx);
        if (model.indexOf(item) != -1)
            selectionModel.setSelectionInterval(viewIdx, viewIdx);
    }

    public PropertiesProvider getProvider() {
        return helper;
    }

    ///////////////////////////  actions //////////////////////////

    private void doRename() {
        // A null result means the dialog was cancelled. The new name goes into the item's display
        // properties, which the list adapter listens to, so the row repaints.
        String res = OptionPanelUtils.showItemRenameDialog(component, helper.getProperties(getSelectedItem()));
        if ( res != null ) {
            getSelectedItem().getDisplayProperties().setDisplayName(res);
        }
    }

    private void doAdd() {
        // The dialog model receives this instance along with the registry.
        CategoriesModel inputModel = new CategoriesModel(this, registry);
        // The window that contains component becomes the dialog's owner.
        categoriesDialog.create(SwingUtilities.getWindowAncestor(component), inputModel).open();
    }

    private void doDelete() {
        // The row index is captured before removal and reused afterwards, clamped to the new last
        // row.
        final int selIdx = selectionModel.getMinSelectionIndex();
        model.remove(getSelectedItem());
        // Nothing is left to select after the only item is deleted.
        if (groupList.getSize() == 0)
            return;
        // Example: deleting row 2 of 3 leaves 2 rows, so row min(1, 2) = 1 is selected.
        int newIdx = Math.min(groupList.getSize()-1, selIdx);
        selectionModel.setSelectionInterval(newIdx, newIdx);
    }

    private void doAddSeparator() {
        add(Separator.createSeparatorFor(model));
    }

    private void doMoveUp() {
        move(-1);
    }

    private void doMoveDown() {
        move(1);
    }

    public void doAddSubMenu() {
        // Cancel gives null, and blank names are ignored. The new submenu gets an ID from IDHelper
        // for this group and is inserted through add like any other item.
        Object res = JOptionPane.showInputDialog(component,
                bundle.getString("addSubmenuPopup.message"),
                bundle.getString("addSubmenuPopup.title"),
                JOptionPane.QUESTION_MESSAGE);
        if ( res == null || res.toString().trim().length() == 0) {
            return;
        }
        add(new DefaultItemGroup(IDHelper.createUniqueCustomMenuID(model), new DisplayProperties(res.toString())));
    }

    private void move(int offset) {
        // offset is -1 for up and +1 for down, and the item stays selected at its new row. The
        // move actions are enabled only when canMoveUp or canMoveDown holds, which keeps
        // selIdx+offset inside the list.
        final int selIdx = selectionModel.getMinSelectionIndex();
        model.move(viewToModel(selIdx), viewToModel(selIdx+offset));
        selectionModel.setSelectionInterval(selIdx+offset, selIdx+offset);
    }

    private void updateActions() {
        deleteAction.setEnabled(hasSelection());
        addAction.setEnabled(model != null);
        addSubMenuAction.setEnabled(model != null);
        addSeparatorAction.setEnabled(model != null);
        moveUpAction.setEnabled(canMoveUp());
        moveDownAction.setEnabled(canMoveDown());
        // Rename needs a selected item that is not a separator and has display properties to hold
        // the name.
        renameAction.setEnabled(hasSelection() && !getSelectedItem().isSeparator() && getSelectedItem().getDisplayProperties() != null);
    }

    ////////////////////// Listeners ///////////////////////

    private class SelectionHandler implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // Intermediate events fired while the selection is still adjusting are ignored; only
            // the final one refreshes the actions.
            if (e.getValueIsAdjusting())
                return;
            updateActions();
        }
    }

    private class AddSubmenuAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAddSubMenu();
        }
    }

    private class MoveDownAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doMoveDown();
        }
    }

    private class MoveUpAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doMoveUp();
        }
    }

    private class AddSeparatorAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAddSeparator();
        }
    }

    private class DeleteAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
           doDelete();
        }
    }

    private class RenameAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doRename();
        }
    }

    private class AddAction extends AbstractAction {
        public void actionPerformed(ActionEvent e) {
            doAdd();
        }
    }
}
