package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.AromaticityErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Configuration item for the aromaticity error checker, holding one validation mode that is mapped
 * to the checker's numeric type when matching.
 */
public class AromaticityErrorCheckerItem extends DefaultCheckerItem {
	/** Property key for type. */
	public static final String PROPERTY_KEY_TYPE = "type";

	/**
	 * Available options for the modes of validation
	 */
	public enum AromaticityOption {
		/** option for general modes */
		GENERAL,
		/** option for basic modes */
		BASIC,
		/** option for loose modes */
		LOOSE;

		/**
		 * Gets a string representation of this mode.
		 * @return a string representation of this mode
		 */
		public String toString() {
			// Lower-cases the constant name, so BASIC prints as "basic", the same word toString of
			// the item appends.
			return super.toString().toLowerCase();
		}
	}

	protected AromaticityOption type;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public AromaticityErrorCheckerItem(String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		super("AromaticityErrorChecker", name, description, help, icon, checkerClassName, editorClassName);
		// New items start in GENERAL mode, which matches only a checker whose type code is 2.
		type = AromaticityOption.GENERAL;
	}

	/**
	 * Sets the <code>type</code> value of checker item.
	 * @param type the value for the checker item
	 */
	public void setType(AromaticityOption type) {
		AromaticityOption oldType = getType();
		this.type = type;
		// The old value is read through getType before the field changes, so the event carries the
		// previous mode.
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TYPE, oldType, type);
	}

	/**
	 * Gets the <code>type</code> value of checker item
	 * @return the type value
	 */
	public AromaticityOption getType() {
		return type;
	}

	/**
	 * Gets a string representing the given checker item by listing all
	 * of its attributes.<br>
	 * The returned string has the following format:
	 * <pre>
	 * <i>name</i> [ <i>type</i>]
	 * </pre>
	 * where type stands for <code>type</code>'s value.
	 * For example the return string for a {@link AromaticityOption#BASIC} type would look
	 * something like this:
	 * <pre>
	 * <i>name</i> [ basic]
	 * </pre>
	 * @return a string representing the given checker item
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer(getName());
		buffer.append(" [ ");
		// A null type makes this switch throw a NullPointerException rather than reaching the
		// default branch.
		switch(type){
		case BASIC:
			buffer.append("basic");
			break;
		case GENERAL:
			buffer.append("general");
			break;
		case LOOSE:
			buffer.append("loose");
			break;
		default:
			buffer.append("Unknown");
		break;
		}
		buffer.append("]");
		return buffer.toString();
	}

	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		AromaticityErrorCheckerItem item = new AromaticityErrorCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
		// Uses the setter, so the copy fires a type change event while it is built, before anyone
		// can have registered on it.
		item.setType(type);
		return item;
	}

	/**
	 * Gets the <code>matching</code> value of checker item
	 * @return the matching value
	 */
	public boolean isMatching(StructureChecker checker) {
		// Any checker type code other than 1, 2 or 3 never matches, whichever mode is selected.
		if(super.isMatching(checker) && checker instanceof AromaticityErrorChecker) {
			// checker type codes: 1 = basic, 2 = general, 3 = loose
			return (((AromaticityErrorChecker)checker).getType() == 1 && getType() == AromaticityOption.BASIC) ||
				(((AromaticityErrorChecker)checker).getType() == 2 && getType() == AromaticityOption.GENERAL) ||
				(((AromaticityErrorChecker)checker).getType() == 3 && getType() == AromaticityOption.LOOSE);
		}
		return false;
	}
}
