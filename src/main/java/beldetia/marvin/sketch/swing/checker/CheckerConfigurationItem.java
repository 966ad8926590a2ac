package beldetia.marvin.sketch.swing.checker;

import beldetia.checkers.StructureChecker;

import javax.swing.Icon;

/**
 * One structure checker in the sketcher's checker configuration: the checker class it stands
 * for, its name, description, help, icon and the class of its editor component.
 */
public interface CheckerConfigurationItem {
    /**
     * Gets the identifier of the checker item.
     * @return the identifier
     */
    String getId();

    /**
     * Gets the name of the checker item.
     * @return the name
     */
    String getName();

    /**
     * Sets the name of the checker item.
     * @param name the new name
     */
    void setName(String name);

    /**
     * Gets the description of the checker item.
     * @return the description
     */
    String getDescription();

    /**
     * Gets the help text of the checker item.
     * @return the help text
     */
    String getHelpText();

    /**
     * Gets the icon of the checker item.
     * @return the icon
     */
    Icon getIcon();

    /**
     * Gets the class name of the checker of this item.
     * @return the checker class name
     */
    String getCheckerClassName();

    /**
     * Gets the class name of the editor component of this item.
     * @return the editor class name, or null
     */
    String getEditorClassName();

    /**
     * Creates a copy of this item with its current settings.
     * @return the copy
     */
    CheckerConfigurationItem cloneItem();

    /**
     * Tells whether the checker is the one this item configures.
     * @param checker the checker
     * @return true if the checker matches this item
     */
    boolean isMatching(StructureChecker checker);
}
