package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.AbbreviatedGroupChecker;
import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;

import javax.swing.Icon;

/**
 * Configuration item for the abbreviated group checker, holding two search flags that must both
 * equal the checker's flags for the item to match it.
 */
public class AbbreviatedGroupCheckerItem extends DefaultCheckerItem {
	/** Property key for expanded. */
	public static final String PROPERTY_KEY_EXPANDED = "expanded";
	/** Property key for contracted. */
	public static final String PROPERTY_KEY_CONTRACTED = "contracted";

	private boolean contracted;
	private boolean expanded;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public AbbreviatedGroupCheckerItem(String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		// The id is fixed here, so every instance of this item shares the same identifier whatever
		// name is passed in.
		super("AbbreviatedGroupChecker", name, description, help, icon, checkerClassName, editorClassName);
		// Both flags start enabled, so a new item matches only a checker that searches both
		// contracted and expanded groups.
		contracted = true;
		expanded = true;
	}

	/**
	 * Gets the <code>contracted</code> value of checker item
	 * @return the contracted value
	 */
	public boolean isContracted() {
		return contracted;
	}

	/**
	 * Sets the <code>contracted</code> value of checker item
	 * @param contracted the value for the checker item
	 */
	public void setContracted(boolean contracted) {
		boolean oldContracted = isContracted();
		this.contracted = contracted;
		// The event fires after the field is updated, so listeners reading the item see the new
		// value; setting the same value fires nothing.
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_CONTRACTED, oldContracted, contracted);
	}

	/**
	 * Gets the <code>expanded</code> value of checker item.
	 * @return the expanded value
	 */
	public boolean isExpanded() {
		return expanded;
	}

	/**
	 * Sets the <code>expanded</code> value of checker item.
	 * @param expanded the value for the checker item
	 */
	public void setExpanded(boolean expanded) {
		boolean oldExpanded = isExpanded();
		this.expanded = expanded;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_EXPANDED, oldExpanded, expanded);
	}

	/**
	 * Gets a string representing the given checker item by listing all of its
	 * enabled attributes.<br>
	 * The returned string has the following format:
	 * <pre>
	 * <i>name</i>expanded contracted
	 * </pre>
	 * @return a string representing the given checker item
	 */
	public String toString(){
		StringBuffer buffer = new StringBuffer(getName());

		// Each enabled flag adds its word and a trailing space; with both flags off the result is
		// just the name.
		buffer.append(expanded ? "expanded ": "");
		buffer.append(contracted ? "contracted ": "");

		return buffer.toString();
	}

	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		AbbreviatedGroupCheckerItem item =  new AbbreviatedGroupCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
		// Fields are copied directly rather than through the setters, so cloning fires no property
		// change events.
		item.expanded = expanded;
		item.contracted = contracted;
		return item;
	}

	/**
	 * Gets the <code>matching</code> value of checker item
	 * @return the matching value
	 */
	public boolean isMatching(StructureChecker checker) {
		// The class-name check from the superclass runs first, so the cast is reached only for a
		// checker of this item's class that is also an AbbreviatedGroupChecker.
		if(super.isMatching(checker) && checker instanceof AbbreviatedGroupChecker) {
			return ((AbbreviatedGroupChecker)checker).isSearchContracted() == isContracted() &&
				((AbbreviatedGroupChecker)checker).isSearchExpanded() == isExpanded();
		}
		return false;
	}
}
