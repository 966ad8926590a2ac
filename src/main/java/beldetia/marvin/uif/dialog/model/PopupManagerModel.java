/*
 * Shows the registry's popup menus in a combobox and keeps an ItemGroupModel bound to the chosen
 * popup. collectPopups reads the popups in registry ID order into a read-only GroupAdapter, which
 * ItemTreeAdapter wraps as the combobox model. PopupSelectionHandler reacts to contentsChanged by
 * calling updateSelection, which rebinds selectedMenu. initModels must run before
 * initEventHandling because the handler is attached to the popupSelector it creates.
 */
package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.model.Item;
import beldetia.marvin.uif.model.ItemGroup;
import beldetia.marvin.uif.model.ItemGroupListener;

import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.ComboBoxModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

public class PopupManagerModel {
	private GUIRegistry guiRegistry;
	/**
	 * Starts without a group; updateSelection binds it to the current popup.
	 */
	private ItemGroupModel selectedMenu; // menu currently being manipulated
	private ActionRegistry actionRegistry;
	private ComboBoxModel popupSelector;

	public PopupManagerModel(GUIRegistry guiRegistry,
			ActionRegistry actionRegistry, DialogProvider categoryProvider) {
		this.guiRegistry = guiRegistry;
		this.actionRegistry = actionRegistry;

		initModels(categoryProvider);
		initEventHandling();
	}

	private ItemGroup getSelectedPopup() {
		// Returns null when nothing is selected, and updateSelection passes that null to the menu
		// model.
		return (ItemGroup) popupSelector.getSelectedItem();
	}

	private void initEventHandling() {
		popupSelector.addListDataListener(new PopupSelectionHandler());
	}

	/*
	 * Creates the model for popup selection.
	 */
	private void initModels(DialogProvider categoryProvider) {
		selectedMenu = new ItemGroupModel(actionRegistry, categoryProvider);
		popupSelector = new ItemTreeAdapter(new GroupAdapter(collectPopups()));
		// Syncs the initial selection directly, because the selection listener is attached only
		// after this method returns.
		updateSelection();
	}

	/*
	 * Returns the popups managed by the guiRegistry. The returned array
	 * contains the elements in the same order as the guiRegistry.getPopupIDs()
	 * array.
	 */
	private Item[] collectPopups() {
		List list = new ArrayList();
		String[] ids = guiRegistry.getPopupIDs();
		for (int i = 0; i < ids.length; i++) {
			// Each ID becomes one entry in the same order; the registry's lookup result is stored
			// as returned.
			list.add(guiRegistry.getPopup(ids[i]));
		}
		return (Item[]) list.toArray(new Item[list.size()]);
	}

	/*
	 * Synchronizes the model to the actual selection.
	 */
	private void updateSelection() {
		selectedMenu.setGroup(getSelectedPopup());
	}

	public ComboBoxModel getPopupSelector() {
		return popupSelector;
	}

	public ItemGroupModel getMenuModel() {
		return selectedMenu;
	}

	public void release() {
		// Releases only the menu model; the combobox model keeps its fixed popup list.
		selectedMenu.release();
	}

	// //////////////////////////////////////////////////////////////////////
	// inner classes
	// //////////////////////////////////////////////////////////////////////
	private static class GroupAdapter implements ItemGroup {
		private List groups;

		public GroupAdapter(Item[] items) {
			// Arrays.asList gives a fixed-size view backed by the array, so the popup set is
			// frozen once built.
			this.groups = Arrays.asList(items);
		}

		public void add(Item item) {
			throw new UnsupportedOperationException();
		}

		public void add(Item item, int index) {
			throw new UnsupportedOperationException();
		}

		public void addAfter(String id, Item item) {
			throw new UnsupportedOperationException();
		}

		public void addBefore(String id, Item item) {
			throw new UnsupportedOperationException();
		}

		public void addItemGroupListener(ItemGroupListener l) {
		}

		public Item getItem(int index) {
			return (Item) groups.get(index);
		}

		public Item getItem(String id) {
			// A null ID never matches, so lookups return null, just as indexOf(String) returns -1.
			if (id == null) {
				return null;
			}

			int index = indexOf(id);
			if (index != -1) {
				return (Item) groups.get(index);
			}

			return null;
		}

		public int getItemCount() {
			return groups.size();
		}

		public int indexOf(Item item) {
			return groups.indexOf(item);
		}

		public int indexOf(String id) {
			if (id == null) {
				return -1;
			}

			for (int i = 0; i < groups.size(); i++) {
				// A linear scan comparing IDs: the first match wins, and an empty list gives -1.
				if (id.equals(((Item) (groups.get(i))).getID())) {
					return i;
				}
			}

			return -1;
		}

		public void move(int indexFrom, int indexTo) {
			throw new UnsupportedOperationException();
		}

		public void remove(Item item) {
			throw new UnsupportedOperationException();
		}

		public void remove(String id) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Does nothing rather than throw, so clearing the group never fails.
		 */
		public void removeAll() {
		}

		public void removeItemGroupListener(ItemGroupListener l) {
		}

		public DisplayProperties getDisplayProperties() {
			return null;
		}

		public String getID() {
			return null;
		}

		public ItemGroup getParent() {
			return null;
		}

		public boolean isSeparator() {
			return false;
		}

		public boolean isVisible() {
			return false;
		}

		public void setParent(ItemGroup parent) {
			throw new UnsupportedOperationException();
		}

		public void setVisible(boolean b) {
			throw new UnsupportedOperationException();
		}

		public void addPropertyChangeListener(PropertyChangeListener l) {
		}

		public void removePropertyChangeListener(PropertyChangeListener l) {
		}

		public Item clone() {
			try {
				// Returns null instead of throwing when the class does not support cloning.
				return (Item) super.clone();
			} catch (CloneNotSupportedException e) {
				return null;
			}
		}
	}

	private class PopupSelectionHandler implements ListDataListener {
		public void contentsChanged(ListDataEvent e) {
			// Selection changes in the combobox arrive as contentsChanged events.
			updateSelection();
		}

		public void intervalAdded(ListDataEvent e) {
		}

		public void intervalRemoved(ListDataEvent e) {
		}
	}
}
