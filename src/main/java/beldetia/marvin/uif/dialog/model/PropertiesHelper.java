package beldetia.marvin.uif.dialog.model;

import beldetia.marvin.uif.action.ActionRegistry;
import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.model.Item;

import javax.swing.Action;
import javax.swing.Icon;

public class PropertiesHelper implements PropertiesProvider {
	private ActionRegistry registry;

	public PropertiesHelper(ActionRegistry registry) {
		this.registry = registry;
	}

	/**
	 * The display name is parsed as an encoded label so mnemonics in it are applied to the action
	 * too.
	 */
	public static void configure(final Action action,
			final DisplayProperties properties) {
		LabelInfo.parse(properties.getDisplayName()).configure(action);

		action.putValue(Action.SMALL_ICON, properties.getIcon());
		action.putValue(Action.SHORT_DESCRIPTION, properties.getDescription());
	}

	/**
	 * Merges the display properties of an item with that of the action
	 * associated with it.
	 * 
	 * @return - the DisplayProperties associated with a registry item. If there
	 *         is no action attached to the item then the non null properties
	 *         of the item are returned. Otherwise the properties of the item
	 *         are merged with the properties of the action. Any non null value
	 *         of the item will overwrite that of the action.
	 */
	public DisplayProperties getProperties(final Item item) {
		// The item id is the key linking an item to its registered action; null means there is no
		// action to merge.
		Action a = registry.getAction(item.getID());

		DisplayProperties result = new DisplayProperties();
		if (a != null) {
			result.setIcon((Icon) a.getValue(Action.SMALL_ICON));
			// The action's short description is read into the merged description, matching the key
			// configure writes it to.
			result.setDescription((String) a.getValue(Action.SHORT_DESCRIPTION));

			// The name is stored in encoded form so configure can parse it back with its mnemonic
			// intact.
			result.setDisplayName(LabelInfo.parse(a).getEncodedString());
		}

		DisplayProperties itemProperties = item.getDisplayProperties();
		// Item values win field by field; a null item field keeps the action's value.
		if (itemProperties != null) {
			if (itemProperties.getIcon() != null) {
				result.setIcon(itemProperties.getIcon());
			}

			if (itemProperties.getDisplayName() != null) {
				result.setDisplayName(itemProperties.getDisplayName());
			}

			if (itemProperties.getDescription() != null) {
				result.setDescription(itemProperties.getDescription());
			}
		}

		return result;
	}
}
