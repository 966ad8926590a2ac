package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.ExplicitHydrogenChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Configuration item for the explicit hydrogen checker, with six independent search flags that
 * must all equal the checker's flags for a match.
 */
public class ExplicitHydrogenCheckerItem extends DefaultCheckerItem {
	/** Property key for lonely. */
	public static final String PROPERTY_KEY_LONELY = "lonely";
	/** Property key for charged. */
	public static final String PROPERTY_KEY_CHARGED = "charged";
	/** Property key for mapped. */
	public static final String PROPERTY_KEY_MAPPED = "mapped";
	/** Property key for isotopic. */
	public static final String PROPERTY_KEY_ISOTOPIC = "isotopic";
	/** Property key for radical. */
	public static final String PROPERTY_KEY_RADICAL = "radical";
	/** Property key for wedged. */
	public static final String PROPERTY_KEY_WEDGED = "wedged";

	/**
	 * Fields are protected, so subclasses can set them directly without firing events.
	 */
	protected boolean lonely;
	protected boolean charged;
	protected boolean mapped;
	protected boolean isotopic;
	protected boolean radical;
	protected boolean wedged;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public ExplicitHydrogenCheckerItem(String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		// The id is fixed, so every instance shares it regardless of the name given.
		super("ExplicitHydrogenChecker", name, description, help, icon, checkerClassName, editorClassName);
		// All six flags start enabled; a new item therefore matches only a checker with every
		// search option turned on.
		lonely = true;
		charged = true;
		mapped = true;
		isotopic = true;
		radical = true;
		wedged = true;
	}

	/**
	 * Gets the <code>lonely</code> value of checker item.
	 * @return the lonely value
	 */
	public boolean isLonely() {
		return lonely;
	}

	/**
	 * Sets the <code>lonely</code> value of checker item.
	 * @param lonely the value for the checker item
	 */
	public void setLonely(boolean lonely) {
		boolean oldLonely = isLonely();
		this.lonely = lonely;
		// Fires only when the value actually changes, because equal old and new values produce no
		// event.
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_LONELY, oldLonely, lonely);
	}

	/**
	 * Gets the <code>charged</code> value of checker item
	 * @return the charged value
	 */
	public boolean isCharged() {
		return charged;
	}

	/**
	 * Sets the <code>charged</code> value of checker item
	 * @param charged the value for the checker item
	 */
	public void setCharged(boolean charged) {
		boolean oldCharged = isCharged();
		this.charged = charged;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CHARGED, oldCharged, charged);
	}

	/**
	 * Gets the <code>mapped</code> value of checker item.
	 * @return the mapped value
	 */
	public boolean isMapped() {
		return mapped;
	}

	/**
	 * Sets the <code>mapped</code> value of checker item
	 * @param mapped the value for the checker item
	 */
	public void setMapped(boolean mapped) {
		boolean oldMapped = isMapped();
		this.mapped = mapped;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_MAPPED, oldMapped, mapped);
	}

	/**
	 * Gets the <code>isotopic</code> value of checker item
	 * @return the isotopic value
	 */
	public boolean isIsotopic() {
		return isotopic;
	}

	/**
	 * Sets the <code>isotopic</code> value of checker item
	 * @param isotopic the value for the checker item
	 */
	public void setIsotopic(boolean isotopic) {
		boolean oldIsotopic = isIsotopic();
		this.isotopic = isotopic;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_ISOTOPIC, oldIsotopic, isotopic);
	}

	/**
	 * Gets the <code>radical</code> value of checker item
	 * @return the radical value
	 */
	public boolean isRadical() {
		return radical;
	}

	/**
	 * Sets the <code>radical</code> value of checker item
	 * @param radical the value for the checker item
	 */
	public void setRadical(boolean radical) {
		boolean oldRadical = isRadical();
		this.radical = radical;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_RADICAL, oldRadical, radical);
	}

	/**
	 * Gets the <code>wedged</code> value of checker item
	 * @return the wedged value
	 */
	public boolean isWedged() {
		return wedged;
	}

	/**
	 * Sets the <code>wedged</code> value of checker item
	 * @param wedged the value for the checker item
	 */
	public void setWedged(boolean wedged) {
		boolean oldWedged = isWedged();
		this.wedged = wedged;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_WEDGED, oldWedged, wedged);
	}

	/**
	 * Gets a string representing the given checker item by listing all of its
	 * enabled attributes.<br>
	 * The returned string has the following format:
	 * <pre>
	 * <i>name</i> [ lonely charged mapped isotopic radical wedged ]
	 * </pre>
	 * @return a string representing the given checker item
	 */
	public String toString(){
		// Disabled flags add nothing, so with all flags off the result is the name followed by " [
		// ]".
		StringBuffer buffer = new StringBuffer(getName());

		buffer.append(" [ ");
		buffer.append(lonely ? "lonely " : "");
		buffer.append(charged ? "charged " : "");
		buffer.append(mapped ? "mapped " : "");
		buffer.append(isotopic ? "isotopic " : "");
		buffer.append(radical ? "radical " : "");
		buffer.append(wedged ? "wedged " : "");
		buffer.append("]");

		return buffer.toString();
	}

	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		ExplicitHydrogenCheckerItem item = new ExplicitHydrogenCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
		// Setters are used here, so the copy fires up to six change events during construction;
		// since every flag starts true, only flags that are false in this item fire.
		item.setCharged(charged);
		item.setIsotopic(isotopic);
		item.setLonely(lonely);
		item.setMapped(mapped);
		item.setRadical(radical);
		item.setWedged(wedged);
		return item;
	}

	/**
	 * Gets the <code>matching</code> value of checker item
	 * @return the matching value
	 */
	public boolean isMatching(StructureChecker checker) {
		// The cast is reached only after the class name check passes, so a checker of any other
		// class returns false without being cast.
		if(super.isMatching(checker) && checker instanceof ExplicitHydrogenChecker) {
			return (((ExplicitHydrogenChecker)checker).isSearchCharged() == isCharged()) &&
				(((ExplicitHydrogenChecker)checker).isSearchIsotopic() == isIsotopic()) &&
				(((ExplicitHydrogenChecker)checker).isSearchLonely() == isLonely()) &&
				(((ExplicitHydrogenChecker)checker).isSearchMapped() == isMapped()) &&
				(((ExplicitHydrogenChecker)checker).isSearchRadical() == isRadical()) &&
				(((ExplicitHydrogenChecker)checker).isSearchWedged() == isWedged()) ;

		}
		return false;
	}
}
