/*
 * Edits a root menu group and its submenus for a dialog: an ItemTreeAdapter combobox model lists
 * the groups, and an ItemGroupModel shows the contents of the group selected there. When the
 * combobox reports contentsChanged, ListChangeHandler re-enables the four actions and rebinds the
 * ItemGroupModel to the new selection. The new, delete, move and rename actions take their labels
 * from a resource bundle named after this class. They act on the current selection and use the
 * component given to setComponent as the parent of their dialogs.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DefaultItemGroup;
import beldetia.marvin.uif.model.IDHelper;
import beldetia.marvin.uif.model.ItemGroup;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ComboBoxModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class MenuManagerModel {
	private static final String NEW_ACTION = "new.name";
	private static final String DELETE_ACTION = "delete.name";
	private static final String MOVE_ACTION = "move.name";
	private static final String RENAME_ACTION = "rename.name";

	private ResourceBundle bundle;
	private ActionRegistry registry;

	private ItemGroup rootMenu;
	private ItemTreeAdapter menuList; // the combobox model containing root and
										// submenus
	private ItemGroupModel activeMenu; // the tree model of the activeMenu

	private ListDataListener listener;
	/**
	 * Parent for every dialog opened by the actions; it stays null until setComponent is called.
	 */
	private Component component;
	private PropertiesProvider helper;
	private DialogProvider categories;
	private DialogProvider menuMove;
	private Action newAction;
	private Action deleteAction;
	private Action moveAction;
	private Action renameAction;

	/**
	 * With no root menu, initActions disables the new action, because doNew would add to a null
	 * root.
	 */
	public MenuManagerModel(ActionRegistry registry, DialogProvider categories,
			final DialogProvider menuMove) {
		this(null, registry, categories, menuMove);

	}

	public MenuManagerModel(ItemGroup rootMenu, ActionRegistry registry,
			final DialogProvider categories, final DialogProvider menuMove) {
		this.rootMenu = rootMenu;
		this.registry = registry;
		this.menuMove = menuMove;

		this.helper = new PropertiesHelper(registry);
		this.bundle = ResourceBundle.getBundle(MenuManagerModel.class.getName());
		this.categories = categories;

		// initModels must run first because updateActions, called from initActions, reads
		// menuList. The listener is attached before setItemGroup, so list events raised while the
		// root loads reach the handler.
		initModels();
		initActions();
		initEventHandling();

		setItemGroup(rootMenu);
	}

	private void initModels() {
		menuList = new ItemTreeAdapter(null);
		activeMenu = new ItemGroupModel(registry, menuList.getSelectedGroup(),
				categories);

	}

	private void initEventHandling() {
		listener = new ListChangeHandler();
		menuList.addListDataListener(listener);
	}

	private void initActions() {
		newAction = new NewAction();
		deleteAction = new DeleteAction();
		moveAction = new MoveAction();
		renameAction = new RenameAction();

		LabelInfo.configure(newAction, bundle.getString(NEW_ACTION));
		LabelInfo.configure(deleteAction, bundle.getString(DELETE_ACTION));
		LabelInfo.configure(moveAction, bundle.getString(MOVE_ACTION));
		LabelInfo.configure(renameAction, bundle.getString(RENAME_ACTION));

		updateActions();
	}

	private void updateActions() {
		newAction.setEnabled(rootMenu != null);

		// Delete and rename need a selected group, since both dereference it without a null check.
		deleteAction.setEnabled(hasSelectedGroup());
		renameAction.setEnabled(hasSelectedGroup());
		moveAction.setEnabled(canMove());
	}

	private boolean hasSelectedGroup() {
		return menuList.getSelectedItem() != null;
	}

	private boolean canMove() {
		// Only direct children of the root may be moved, so a nested submenu selection disables
		// the move action.
		return hasSelectedGroup()
				&& menuList.getSelectedGroup().getParent() == rootMenu;
	}

	public void release() {
		menuList.setItems(null);
		activeMenu.setGroup(null);
	}

	private void doNew() {
		// A null name means the dialog was cancelled, and nothing is created.
		String name = OptionPanelUtils.showAddMenuDialog(component);
		if (name == null) {
			return;
		}
		// id is unique
		ItemGroup group = new DefaultItemGroup(
				IDHelper.createUniqueCustomMenuID(rootMenu));
		group.getDisplayProperties().setDisplayName(name);

		// Selecting the new group right after adding it moves the combobox onto that group, and
		// the handler rebinds activeMenu to it.
		rootMenu.add(group);
		menuList.setSelectedItem(group);
	}

	private void doDelete() {
		// The position is read before the selection is cleared and the group is removed, because
		// both the lookup and the later reselection need it.
		int indexOf = menuList.getDelegate().indexOf(menuList.getSelectedGroup());
		ItemGroup selectedGroup = menuList.getSelectedGroup();
		// Clearing the selection first unbinds activeMenu and disables the actions before the
		// group leaves its parent.
		menuList.setSelectedItem(null);
		selectedGroup.getParent().remove(selectedGroup);
		
		// select the item before the removed one, if any remain
		if (menuList.getSize() != 0) {			
			// Deleting index 2 selects index 1. Deleting index 0 stays at 0, which is now the
			// group that followed the removed one.
			indexOf = Math.max(indexOf - 1, 0);
			menuList.setSelectedItem(menuList.getElementAt(indexOf));
		}
	}

	private void doMove() {
		// The move dialog gets its own ItemGroupModel over the whole root, focused on the selected
		// group, so activeMenu is left untouched.
		menuMove.create(SwingUtilities.getWindowAncestor(component),
				new ItemGroupModel(registry, rootMenu, menuList
						.getSelectedGroup(), categories)).open();
	}

	private void doRename() {
		// The dialog is pre-filled with the group's properties merged with those of its registered
		// action. Only the group's own display name is changed.
		String name = OptionPanelUtils.showMenuRenameDialog(component, helper
				.getProperties(menuList.getSelectedGroup()));

		if (name != null) {
			menuList.getSelectedGroup().getDisplayProperties().setDisplayName(
					name);
		}
	}

	/**
	 * when the combobox's selection changes
	 */
	private void handleListSelectionChange() {
		updateActions();
		// The selected item may be null after a delete, which leaves activeMenu with no group.
		activeMenu.setGroup((ItemGroup) menuList.getSelectedItem());
	}

	public final void setItemGroup(ItemGroup menu) {
		rootMenu = menu;
		// final because the constructor calls it. The combobox rebuilds its entries from the new
		// root.
		menuList.setItems(rootMenu);
	}

	public Action getNewAction() {
		return newAction;
	}

	public Action getDeleteAction() {
		return deleteAction;
	}

	public Action getMoveAction() {
		return moveAction;
	}

	public Action getRenameAction() {
		return renameAction;
	}

	public void setComponent(Component c) {
		this.component = c;
		// activeMenu needs the same dialog parent as this model.
		activeMenu.setComponent(c);
	}

	public ItemGroupModel getSelectedMenuModel() {
		return activeMenu;
	}

	public ComboBoxModel getMenuSelector() {
		return menuList;
	}

	public PropertiesProvider getProvider() {
		return helper;
	}
	
	// //////////////////////////////////////////////////////////////////////
	// inner classes
	// //////////////////////////////////////////////////////////////////////
	private class ListChangeHandler implements ListDataListener {
		/**
		 * Only contentsChanged is handled; added or removed intervals do not rebind the active
		 * menu.
		 */
		public void contentsChanged(ListDataEvent event) {
			handleListSelectionChange();
		}

		public void intervalAdded(ListDataEvent event) {
		}

		public void intervalRemoved(ListDataEvent event) {
		}
	}

	private class NewAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			doNew();
		}
	}

	private class DeleteAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			doDelete();
		}
	}

	private class MoveAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			doMove();
		}
	}

	private class RenameAction extends AbstractAction {
		public void actionPerformed(ActionEvent e) {
			doRename();
		}
	}
}
