package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.RingStrainErrorChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Configuration item for the ring strain error checker, with flags for trans double bonds,
 * cumulated double bonds and triple bonds.
 */
public class RingStrainErrorCheckerItem extends DefaultCheckerItem {
	/** Property key for transDoubleBond. */
	public static final String PROPERTY_KEY_TRANS_DOUBLE_BOND = "transDoubleBond";
	/** Property key for cumulatedDoubleBond. */
	public static final String PROPERTY_KEY_CUMULATED_DOUBLE_BOND = "cumulatedDoubleBond";
	/** Property key for tripleBond. */
	public static final String PROPERTY_KEY_TRIPLE_BOND = "tripleBond";

	private boolean transDoubleBond;
	private boolean cumulatedDoubleBond;
	private boolean tripleBond;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public RingStrainErrorCheckerItem(String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		// The id is fixed for this constructor; use the seven argument constructor to supply a
		// different id.
		super("RingStrainErrorChecker", name, description, help, icon, checkerClassName, editorClassName);
		// All three flags start enabled, so a new item matches only a checker detecting all three
		// cases.
		transDoubleBond = true;
		cumulatedDoubleBond = true;
		tripleBond = true;
	}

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
	public RingStrainErrorCheckerItem(String id, String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		// Lets callers supply their own id; the flag defaults are the same as in the other
		// constructor.
		super(id, name, description, help, icon, checkerClassName, editorClassName);
		transDoubleBond = true;
		cumulatedDoubleBond = true;
		tripleBond = true;
	}

	/**
	 * Sets the <code>transDoubleBond</code> value of checker item
	 * @param transDoubleBond the value for the checker item
	 */
	public void setTransDoubleBond(boolean transDoubleBond) {
		boolean oldTransDoubleBond = isTransDoubleBond();
		this.transDoubleBond = transDoubleBond;
		// The previous value is captured through the getter before assignment so listeners receive
		// the old and new states.
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TRANS_DOUBLE_BOND, oldTransDoubleBond, transDoubleBond);
	}

	/**
	 * Gets the <code>transDoubleBond</code> value of checker item.
	 * @return the transDoubleBond value
	 */
	public boolean isTransDoubleBond() {
		return transDoubleBond;
	}

	/**
	 * Sets the <code>cumulatedDoubleBond</code> value of checker item.
	 * @param cumulatedDoubleBond the value for the checker item
	 */
	public void setCumulatedDoubleBond(boolean cumulatedDoubleBond) {
		boolean oldCumulatedDoubleBond = isCumulatedDoubleBond();
		this.cumulatedDoubleBond = cumulatedDoubleBond;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CUMULATED_DOUBLE_BOND, oldCumulatedDoubleBond, cumulatedDoubleBond);
	}

	/**
	 * Gets the <code>cumulatedDoubleBond</code> value of checker item.
	 * @return the cumulatedDoubleBond value
	 */
	public boolean isCumulatedDoubleBond() {
		return cumulatedDoubleBond;
	}

	/**
	 * Sets the <code>tripleBond</code> value of checker item
	 * @param tripleBond the value for the checker item
	 */
	public void setTripleBond(boolean tripleBond) {
		boolean oldTripleBond = isTripleBond();
		this.tripleBond = tripleBond;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_TRIPLE_BOND, oldTripleBond, tripleBond);
	}

	/**
	 * Gets the <code>tripleBond</code> value of checker item
	 * @return the tripleBond value
	 */
	public boolean isTripleBond() {
		return tripleBond;
	}

	/**
	 * Gets a string representing the given checker item by listing all of its
	 * enabled attributes.<br>
	 * The returned string has the following format:
	 * <pre>
	 * <i>name</i>transDoubleBond cumulatedDoubleBond tripleBond
	 * </pre>
	 * @return a string representing the given checker item
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer(getName());
		// Each enabled flag is appended with a trailing space directly after the name; with all
		// flags off the result is just the name.
		buffer.append(transDoubleBond ? "transDoubleBond ": "");
		buffer.append(cumulatedDoubleBond ? "cumulatedDoubleBond ": "");
		buffer.append(tripleBond ? "tripleBond ": "");
		return buffer.toString();
	}

	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		// The copy is always built with the fixed id, even when this item was created with a
		// custom one.
		RingStrainErrorCheckerItem item = new RingStrainErrorCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
		// Fields are assigned directly, so cloning fires no change events.
		item.transDoubleBond = transDoubleBond;
		item.cumulatedDoubleBond = cumulatedDoubleBond;
		item.tripleBond = tripleBond;
		return item;
	}

	/**
	 * Gets the <code>matching</code> value of checker item
	 * @return the matching value
	 */
	public boolean isMatching(StructureChecker checker) {
		if(super.isMatching(checker) && checker instanceof RingStrainErrorChecker) {
			// All three detection flags must equal the item's flags for the item to match.
			return (((RingStrainErrorChecker)checker).isDetectTransDoubleBonds() == isTransDoubleBond()) &&
				(((RingStrainErrorChecker)checker).isDetectCumulatedDoubleBonds() == isCumulatedDoubleBond()) &&
				(((RingStrainErrorChecker)checker).isDetectTripleBonds() == isTripleBond());
		}
		return false;
	}
}
