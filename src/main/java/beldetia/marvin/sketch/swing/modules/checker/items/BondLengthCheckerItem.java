package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.BondLengthChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Configuration item for the bond length checker, with separate flags for detecting short and long
 * bonds.
 */
public class BondLengthCheckerItem extends DefaultCheckerItem {
	/** Property key for short. */
	public static final String PROPERTY_KEY_SHORT = "short";
	/** Property key for long. */
	public static final String PROPERTY_KEY_LONG = "long";

	private boolean shortbond;
	private boolean longbond;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public BondLengthCheckerItem(String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		// The id is fixed, so every instance shares it regardless of the name given.
		super("BondLengthChecker", name, description, help, icon, checkerClassName, editorClassName);
		// Both flags start enabled, so a new item matches only a checker that detects both too
		// short and too long bonds.
		shortbond = true;
		longbond = true;
	}

	/**
	 * Gets the <code>shortbond</code> value of checker item.
	 * @return the short value
	 */
	public boolean isShort() {
		return shortbond;
	}

	/**
	 * Sets the <code>shortbond</code> value of checker item
	 * @param shortbond the value for the checker item
	 */
	public void setShort(boolean shortbond) {
		boolean oldShort = isShort();
		this.shortbond = shortbond;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_SHORT, oldShort, shortbond);
	}

	/**
	 * Gets the <code>longbond</code> value of checker item.
	 * @return the long value
	 */
	public boolean isLong() {
		return longbond;
	}

	/**
	 * Sets the <code>longbond</code> value of checker item.
	 * @param longbond the value for the checker item
	 */
	public void setLong(boolean longbond) {
		boolean oldLong = isLong();
		this.longbond = longbond;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_LONG, oldLong, longbond);
	}

	/**
	 * Gets a string representing the current instance with all enabled
	 * attributes.<br>
	 * The returned string has the following format:
	 * <pre>
	 * <i>name</i>short long
	 * </pre>
	 * @return a string representing the current instance
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer(getName());
		// Enabled flags are appended with a trailing space directly after the name, for example
		// "Bond lengthshort long ".
		buffer.append(shortbond ? "short " : "");
		buffer.append(longbond ? "long " : "");
		return buffer.toString();
	}

	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		BondLengthCheckerItem item = new BondLengthCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
		// Fields are assigned directly, so the copy is built without firing property change
		// events.
		item.shortbond = shortbond;
		item.longbond = longbond;

		return item;
	}

	/**
	 * Gets the <code>matching</code> value of checker item
	 * @return the matching value
	 */
	public boolean isMatching(StructureChecker checker) {
		// Both detection flags must equal the item's flags; a checker that detects only long bonds
		// does not match an item with both flags on.
		if(super.isMatching(checker) && checker instanceof BondLengthChecker) {
			return (((BondLengthChecker)checker).isDetectTooLongBonds() == isLong()) &&
				(((BondLengthChecker)checker).isDetectTooShortBonds() == isShort());
		}
		return false;
	}
}
