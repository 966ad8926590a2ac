/*
 * Backs a toolbar management panel: it lists every toolbar from the GUIRegistry in a combo box
 * model, exposes new, delete, rename and button-style actions, and hands the chosen toolbar to one
 * shared ItemGroupModel for item editing. The combo box selection drives everything. Any selection
 * change fires contentsChanged, which reaches updateSelection, which repoints the ItemGroupModel
 * and recomputes every action's enabled and selected state. New, delete and rename change the
 * registry first and then the combo model, so the selection update follows automatically. Call
 * setComponent before any action that opens a dialog, and call release when the panel closes.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.AbstractStateAction;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultToolbarGroup;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ToolBarGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Model for toolbar manager(new, delete, rename). <br>
 * <br>
 * Contains general actions. Contains toolbarList. <br>
 * For selected toolbar delegates to its ItemGroupModel for item property/order management.
 * <br>
 * <p/>
 */
public class ToolBarManagerModel {

    /**
     * Keys into the resource bundle named after this class, read once in initActions as the action
     * labels; the getString calls there are not guarded, so a missing key fails construction.
     */
    private static final String ICON_AND_TEXT_ACTION = "iconAndText.name";
    private static final String ICON_ACTION = "icon.name";
    private static final String TEXT_ACTION = "text.name";
    private static final String NEW_ACTION = "new.name";
    private static final String DELETE_ACTION = "delete.name";
    private static final String RENAME_ACTION = "rename.name";

    private ResourceBundle bundle;

    private GUIRegistry guiRegistry;
    /**
     * Holds the ToolBarGroup objects themselves, not their IDs. Its selected item is the only
     * record of which toolbar is being edited.
     */
    private ExtendedComboBoxModel toolbarList;

    /**
     * Created once and repointed with setGroup on each selection change, so views bound to it keep
     * one instance for the panel's lifetime.
     */
    private ItemGroupModel selectedGroup;
    private ActionRegistry actionRegistry;

    private Action newAction;
    private Action renameAction;
    private Action deleteAction;
    private StyleAction iconStyleAction;
    private StyleAction textStyleAction;
    private StyleAction iconAndTextStyleAction;

    /**
     * Controls only the new and delete actions; rename and the style actions depend solely on
     * there being a selection.
     */
    private boolean canAddDelete;

    /**
     * Stays null until setComponent is called; doNew and doRename pass it as the dialog parent.
     */
    private Component component;


    public ToolBarManagerModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry, DialogProvider provider) {
        this(guiRegistry, actionRegistry, true, provider);
    }


    public ToolBarManagerModel(GUIRegistry guiRegistry, ActionRegistry actionRegistry, boolean canAddDelete, DialogProvider provider) {
        this.guiRegistry = guiRegistry;
        this.actionRegistry = actionRegistry;
        this.canAddDelete = canAddDelete;

        // The steps run in this order because each needs the previous one: updateActions in
        // initActions reads toolbarList, and the listener added last calls updateActions, which
        // needs the action fields to be set.
        bundle = ResourceBundle.getBundle(ToolBarManagerModel.class.getName());
        initModels(provider);
        initActions();
        initEventHandling();
    }


    private void initModels(DialogProvider provider) {
        List toolbarItems = collectToolbars();
        // The array constructor of DefaultComboBoxModel preselects the first element, so the first
        // toolbar in sorted order starts selected; with no toolbars the selection is null.
        toolbarList = new ExtendedComboBoxModel(toolbarItems.toArray());
        selectedGroup = new ItemGroupModel(actionRegistry, (ItemGroup)toolbarList.getSelectedItem(), provider);
    }


    private void initActions() {
        newAction = this.new NewAction();
        deleteAction = this.new DeleteAction();
        renameAction = this.new RenameAction();

        // button styles: 0 = icon only, 1 = text only, 2 = icon and text
        iconStyleAction = this.new StyleAction(0);
        textStyleAction = this.new StyleAction(1);
        iconAndTextStyleAction = this.new StyleAction(2);

        LabelInfo.configure(newAction, bundle.getString(NEW_ACTION));
        LabelInfo.configure(deleteAction, bundle.getString(DELETE_ACTION));
        LabelInfo.configure(renameAction, bundle.getString(RENAME_ACTION));
        LabelInfo.configure(iconStyleAction, bundle.getString(ICON_ACTION));
        LabelInfo.configure(textStyleAction, bundle.getString(TEXT_ACTION));
        LabelInfo.configure(iconAndTextStyleAction, bundle.getString(ICON_AND_TEXT_ACTION));

        // Sets the initial enabled and selected flags to match the preselected toolbar, since no
        // selection event has fired yet.
        updateActions();
    }


    private void updateActions() {
        // Delete needs both a selected toolbar and permission, new needs only permission, and
        // rename needs only a selection.
        deleteAction.setEnabled(hasSelection() && canAddDelete);
        renameAction.setEnabled(hasSelection());
        newAction.setEnabled(canAddDelete);
        updateStyleAction(iconStyleAction);
        updateStyleAction(textStyleAction);
        updateStyleAction(iconAndTextStyleAction);
    }


    private void updateStyleAction(StyleAction action) {
        action.setEnabled(hasSelection());
        // Exactly one style action is selected at a time: for a toolbar whose button style is 1,
        // only textStyleAction is selected; with no selection all three are cleared and disabled.
        action.setSelected(hasSelection() && getSelectedToolbar().getButtonStyle() == action.getStyle());
    }


    private boolean hasSelection() {
        return getSelectedToolbar() != null;
    }


    private void initEventHandling() {
        toolbarList.addListDataListener(new ToolBarSelectionHandler());
    }


    private List collectToolbars() {
        List result = new ArrayList();

        String[] menuIDs = guiRegistry.getToolBarIDs();
        for (int i = 0; i < menuIDs.length; i++) {
            result.add(guiRegistry.getToolBar(menuIDs[i]));
        }

        // The order shown in the combo box is whatever ItemComparator gives, not registration
        // order.
        Collections.sort(result, new ItemComparator());
        return result;
    }

    /* Support start */


    private void updateSelection() {
        // Runs on every contentsChanged event, including the synthetic one from a rename, so the
        // item model is reset even when the same toolbar stays selected.
        selectedGroup.setGroup(getSelectedToolbar());
        updateActions();
    }


    private ToolBarGroup getSelectedToolbar() {
        return (ToolBarGroup)toolbarList.getSelectedItem();
    }


    private void doDelete() {
        ItemGroup toolbar = getSelectedToolbar();
        // Precondition: a toolbar is selected, which the delete action's enabled rule guarantees.
        // Removing the selected element makes DefaultComboBoxModel select a neighbour first, and
        // that change runs updateSelection.
        guiRegistry.removeToolBar(toolbar.getID());
        toolbarList.removeElement(toolbar);
    }


    private void doNew() {
        String name = OptionPanelUtils.showAddToolbarDialog(component);
        // A null name means the dialog was cancelled, so neither the registry nor the list
        // changes.
        if (name == null) {
            return;
        }
        String id = IDHelper.createUniqueCustomToolBarID(guiRegistry);

        DefaultToolbarGroup toolbar = new DefaultToolbarGroup(id, name);
        guiRegistry.addToolBar(toolbar);
        // Adding to an empty model auto-selects the element; the explicit selection below covers
        // the non-empty case and moves the editor to the new toolbar.
        toolbarList.addElement(toolbar);
        toolbarList.setSelectedItem(toolbar);
    }


    private void doRename() {
        String newName = OptionPanelUtils.showToolbarRenameDialog(component, getSelectedToolbar().getDisplayProperties());
        if (newName != null) {
            getSelectedToolbar().getDisplayProperties().setDisplayName(newName);
            // The rename changes only a property of the selected object, so nothing would tell the
            // combo box to repaint; firing contentsChanged forces the new name to show and reruns
            // updateSelection.
            toolbarList.selectedChanged();
        }
    }


    private void doSetStyle(int style) {
        // Changes the selected toolbar directly and then refreshes the actions, so the three style
        // toggles act as a radio group.
        getSelectedToolbar().setButtonStyle(style);
        updateActions();
    }


    /* Support end */

    /**
     * Disposes the tab. Should be called after the relevant dialog component is closed.
     */
    public void release() {
        // Clearing the selection fires contentsChanged, so the item model is set to a null group
        // and every action is disabled before the item model is released.
        toolbarList.setSelectedItem(null);
        selectedGroup.release();
    }

    /* Set/Get methods start */


    /**
     * Sets the component the model is associated with. Used as parent component for dialogs. This method
     * should be called after the relevant dialog component is constructed.
     * @param component The component the model is associated with.
     */
    public void setComponent(Component component) {
        this.component = component;
        // The item model gets the same parent so that its own dialogs open over this panel.
        selectedGroup.setComponent(component);
    }

    public void setSelectedToolBar(ItemGroup group) {
        // Goes through the combo model, so the usual selection event updates the item model and
        // the actions; selecting the current toolbar again fires nothing.
        toolbarList.setSelectedItem(group);
    }


    public ComboBoxModel getToolBarSelector() {
        return toolbarList;
    }


    public Action getDeleteAction() {
        return deleteAction;
    }


    public Action getRenameAction() {
        return renameAction;
    }


    public Action getNewAction() {
        return newAction;
    }


    public Action getIconAndTextStyleAction() {
        return iconAndTextStyleAction;
    }


    public Action getIconStyleAction() {
        return iconStyleAction;
    }


    public Action getTextStyleAction() {
        return textStyleAction;
    }


    public ItemGroupModel getSelectedToolBarModel() {
        return selectedGroup;
    }


    public boolean getCanAddDelete() {
        return canAddDelete;
    }


    public void setCanAddDelete(boolean canAddDelete) {
        this.canAddDelete = canAddDelete;
        // Re-evaluates the new and delete actions immediately so bound buttons reflect the new
        // permission.
        updateActions();
    }


    public boolean getUseLargeIcons() {
        return guiRegistry.getUseLargeIcons();
    }


    public void setUseLargeIcons(boolean useLargeIcons) {
        guiRegistry.setUseLargeIcons(useLargeIcons);
    }


    /* Nested model classes start */

    private class ToolBarSelectionHandler implements ListDataListener {

        /**
         * DefaultComboBoxModel reports selection changes as contentsChanged with indexes -1, -1,
         * and the rename path fires the same event, so this one callback covers both.
         */
        public void contentsChanged(ListDataEvent e) {
            updateSelection();
        }


        /**
         * Additions and removals are ignored here; a removal that changes the selection also fires
         * contentsChanged first.
         */
        public void intervalAdded(ListDataEvent e) {
        }


        public void intervalRemoved(ListDataEvent e) {
        }
    }


    /**
     * Exists only to make the protected fireContentsChanged callable from doRename.
     */
    private class ExtendedComboBoxModel extends DefaultComboBoxModel {

        public ExtendedComboBoxModel(Object[] items) {
            super(items);
        }


        private void selectedChanged() {
            fireContentsChanged(this, -1, -1);
        }
    }


    private class DeleteAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            doDelete();
        }
    }


    private class RenameAction extends AbstractAction {

        private static final String ID = "rename";


        public void actionPerformed(ActionEvent e) {
            doRename();
        }
    }


    private class NewAction extends AbstractAction {

        public void actionPerformed(ActionEvent e) {
            doNew();
        }
    }


    private class StyleAction extends AbstractStateAction {

        private int style;


        public StyleAction(int style) {
            super(false, true);
            this.style = style;
        }


        public int getStyle() {
            return style;
        }


        public void actionPerformed(ActionEvent e) {
            doSetStyle(style);
        }
    }
    /* Nested model classes end */


}
