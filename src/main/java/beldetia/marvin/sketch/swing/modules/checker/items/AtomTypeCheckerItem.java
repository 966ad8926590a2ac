package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Configuration item of a checker that looks for the atom types of a list, given as text.
 */
public class AtomTypeCheckerItem extends DefaultCheckerItem {
	/** Property key for types. */
	public static final String PROPERTY_KEY_TYPES = "types";

	/**
	 * Starts empty rather than null, so getTypes gives text until setTypes stores another value.
	 */
	private String types = "";

	/**
	 * Creates a new checker item with the given parameters.
	 * @param id the identifier of the checker
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public AtomTypeCheckerItem(String id, String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		super(id, name, description, help, icon, checkerClassName, editorClassName);
	}

	/**
	 * Gets the atom type list of the checker item.
	 * @return the atom types as text
	 */
	public String getTypes() {
		return types;
	}

	/**
	 * Sets the atom type list of the checker item.
	 * @param types the atom types as text
	 */
	public void setTypes(String types) {
		String oldTypes = this.types;
		this.types = types;
		// PropertyChangeSupport sends no event when the old and new values are equal and not null.
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPES, oldTypes, types);
	}

	@Override
	public CheckerConfigurationItem cloneItem() {
		// The new item gets only the values passed here, not the listeners of this item.
		AtomTypeCheckerItem item = new AtomTypeCheckerItem(id, name, description, help, icon, checkerClassName, editorClassName);
		// Set on the field rather than through setTypes, so building the copy fires no property
		// change.
		item.types = types;
		return item;
	}
}
