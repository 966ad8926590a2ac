package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.StructureChecker;
import beldetia.formats.MolImporter;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.ValidationSupport;

import javax.swing.Icon;

/**
 * Configuration item for a substructure checker defined by a reaction SMARTS string; it also
 * reports whether that string can be imported.
 */
public class SubstructureCheckerItem extends DefaultCheckerItem implements ValidationSupport {
	/** Property key for reactionsmarts. */
	public static final String PROPERTY_KEY_REACTION_SMARTS = "reactionsmarts";

	private String reactionSMARTS;
	private boolean valid;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 * @param editorClassName the editor class full qualified name
	 */
	public SubstructureCheckerItem(String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		super("SubstructureChecker", name, description, help, icon, checkerClassName, editorClassName);
		// Starts from an empty string, and validate below sets the initial validity from whether
		// it imports.
		reactionSMARTS = "";
		valid = false;
		// Called in the constructor, so a "Valid" event may fire before any listener can be
		// registered.
		validate();
	}

	/**
	 * Sets the <code>reactionsmarts</code> value of checker item.
	 * @param reactionSMARTS the value for the checker item
	 */
	public void setReactionSMARTS(String reactionSMARTS) {
		String oldReactionSMARTS = this.reactionSMARTS;
		this.reactionSMARTS = reactionSMARTS;
		// Validity is recomputed before the SMARTS change event fires, so listeners of that event
		// already see the updated isValid result.
		validate();
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_REACTION_SMARTS, oldReactionSMARTS, reactionSMARTS);
	}

	/**
	 * Gets the reactionsmarts value of checker item.
	 * @return structure given in SMARTS format
	 */
	public String getReactionSMARTS() {
		return reactionSMARTS;
	}

	/**
	 * Gets a string representing the given checker item by listing all of
	 * its attributes.<br>
	 * The returned string has the following format:
	 * <pre>
	 * <i>name</i><i>reactionsmarts</i>
	 * </pre>
	 * @return a string representing the given checker item
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer(getName());
		buffer.append(reactionSMARTS);
		return buffer.toString();
	}

	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		SubstructureCheckerItem item = new SubstructureCheckerItem(name, description, help, icon, checkerClassName, editorClassName);
		// Fields are copied directly, so the validation done by the copy's constructor is replaced
		// without firing events.
		item.reactionSMARTS = reactionSMARTS;
		item.valid = valid;
		return item;
	}

	/**
	 * Gets the <code>matching</code> value of checker item
	 * @return the matching value
	 */
	public boolean isMatching(StructureChecker checker) {
		if(super.isMatching(checker) && checker instanceof SubstructureCheckerItem) {
			return (reactionSMARTS != null) && reactionSMARTS.equals(((SubstructureCheckerItem)checker).getReactionSMARTS());
		}
		return false;
	}

	/**
	 * Checks whether the current SMARTS can be imported and notifies
	 * listeners about the validity.
	 */
	protected void validate() {
		boolean oldValid = isValid();
		try {
			// Any exception thrown on import, including one for a null string, marks the item
			// invalid instead of propagating.
			MolImporter.importMol(getReactionSMARTS());
			valid = true;
		}
		catch(Exception ex) {
			valid = false;
		}
		// This event uses the literal key "Valid", which has no constant.
		propertyChangeSupport.firePropertyChange("Valid", oldValid, isValid());
	}

	public boolean isValid() {
		return valid;
	}
}
