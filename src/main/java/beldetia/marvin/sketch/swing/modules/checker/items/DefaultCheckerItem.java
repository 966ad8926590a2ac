package beldetia.marvin.sketch.swing.modules.checker.items;

import beldetia.checkers.StructureChecker;
import beldetia.marvin.sketch.swing.checker.CheckerConfigurationItem;
import beldetia.marvin.sketch.swing.checker.PropertyChangeNotificationSupport;

import java.beans.PropertyChangeSupport;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.event.SwingPropertyChangeSupport;

/**
 * Base checker item: identifies a checker by its class name and reports changes through a Swing
 * property change support.
 */
public class DefaultCheckerItem implements CheckerConfigurationItem, Cloneable, PropertyChangeNotificationSupport {
	/**
	 * Classpath resource used as the icon when no icon is supplied.
	 */
	private static final String DEFAULT_CHECKER_ICON_PATH = "/beldetia/icons/marvin/checker/defaultcheck.png";

	/** Property key for name. */
	public static final String PROPERTY_KEY_NAME = "name";

	protected final String id;
	protected String name;
	protected final String description;
	protected final String help;
	protected final Icon icon;
	protected final String editorClassName;
	protected final String checkerClassName;
	protected final PropertyChangeSupport propertyChangeSupport;

	/**
	 * Creates a new checker item with the given parameters.
	 * @param id the identifier of the checker
	 * @param name name of the checker
	 * @param checkerClassName the checker class full qualified name
	 */
	public DefaultCheckerItem(String id, String name, String checkerClassName) {
		// Delegates with a null description, which the next constructor also uses as the help
		// text.
		this(id, name, null, checkerClassName);
	}

	/**
	 * Creates a new checker item with the given parameters.
	 * The description is also used as help text.
	 * @param id the identifier of the checker
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param checkerClassName the checker class full qualified name
	 */
	public DefaultCheckerItem(String id, String name, String description, String checkerClassName) {
		this(id, name, description, description, null, checkerClassName);
	}

	/**
	 * Creates a new checker item with the given parameters.
	 * @param id the identifier of the checker
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param checkerClassName the checker class full qualified name
	 */
	public DefaultCheckerItem(String id, String name, String description, String help, String checkerClassName) {
		this(id, name, description, help, null, checkerClassName);
	}

	/**
	 * Creates a new checker item with the given parameters.
	 * @param id the identifier of the checker
	 * @param name name of the checker
	 * @param description a longer description of the checker
	 * @param help help information
	 * @param icon the icon of the checker
	 * @param checkerClassName the checker class full qualified name
	 */
	public DefaultCheckerItem(String id, String name, String description, String help, Icon icon, String checkerClassName) {
		this(id, name, description, help, icon, checkerClassName, null);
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
	public DefaultCheckerItem(String id, String name, String description, String help, Icon icon, String checkerClassName, String editorClassName) {
		// Created first, so it exists before any subclass constructor calls a setter that fires
		// events; SwingPropertyChangeSupport is created with notifyOnEDT off, so listeners run on
		// the thread that fires.
		propertyChangeSupport = new SwingPropertyChangeSupport(this);

		this.id = id;
		this.name = name;
		this.description = description;
		this.help = help;
		// When the default icon resource cannot be found either, the icon stays null and getIcon
		// returns null.
		if (icon == null) {
			// getClass() resolves against the runtime subclass, but the leading slash makes the
			// path absolute, so the result is the same for every subclass.
			URL resource = this.getClass().getResource(DEFAULT_CHECKER_ICON_PATH);
			if (resource != null) {
				icon = new ImageIcon(resource);
			}
		}
		this.icon = icon;
		this.checkerClassName = checkerClassName;
		this.editorClassName = editorClassName;
	}

	/**
	 * Gets the class name of the checker associated with this checker item.
	 * @return the class name of the checker
	 */
	public String getCheckerClassName(){
		return checkerClassName;
	}

	/**
	 * Gets a description to the given checker item.
	 * @return the description for the checker
	 */
	public String getDescription(){
		return description;
	}

	/**
	 * Gets a class name of the editor component of the checker item.
	 * @return the class name of the editor component
	 */
	public String getEditorClassName(){
		return editorClassName;
	}

	/**
	 * Gets the help text of the checker item.
	 * @return the help text
	 */
	public String getHelpText() {
		return help;
	}

	/**
	 * Gets the icon used for the checker item.
	 * @return the icon for the checker
	 */
	public Icon getIcon(){
		return icon;
	}

	public String getId() {
		return id;
	}

	/**
	 * Gets the name of the checker item.
	 * @return the name of the checker
	 */
	public String getName(){
		return name;
	}

	/**
	 * Gets the name of the checker item.
	 * @return the name of the checker
	 */
	public String toString(){
		return name;
	}
	/**
	 * Creates a deep copy of this object with the current attributes.
	 * @return a clone of this class
	 */
	public CheckerConfigurationItem cloneItem() {
		// Only the base fields are copied; subclasses override this to carry over their own
		// settings.
		return new DefaultCheckerItem(id, name, description, help, icon, checkerClassName, editorClassName);
	}

	/**
	 * Gets the property change support of checker item.
	 * @return the property change support
	 */
	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	public boolean isMatching(StructureChecker checker) {
		// Matches on the exact runtime class name, so a checker subclass does not match an item
		// configured for its parent; a null checker throws.
		return checker.getClass().getName().equals(getCheckerClassName());
	}

	/**
	 * The name is the only mutable field here, so it is the only change this class itself reports.
	 */
	public void setName (String name){
		String oldName = getName();
		this.name = name;
		propertyChangeSupport.firePropertyChange(PROPERTY_KEY_NAME, oldName, name);
	}
}
