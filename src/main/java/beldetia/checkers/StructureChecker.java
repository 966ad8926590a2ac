package beldetia.checkers;

import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.Molecule;

import javax.swing.Icon;

/**
 * A structure checker: finds one kind of problem in a molecule and describes it in a
 * {@link StructureCheckerResult}. The brief information (name, menu name, messages, help text,
 * icon, description) is what user interfaces show about the checker and its results.
 */
public interface StructureChecker {

    /**
     * Checks the given molecule.
     * @param molecule the molecule to check
     * @return the problems found, or null if the molecule has none
     */
    StructureCheckerResult check(Molecule molecule);

    /**
     * @return the type of the errors this checker reports
     */
    StructureCheckerErrorType getErrorType();

    /**
     * @return the name of the checker
     */
    String getName();

    /**
     * The factory sets this after construction from the properties resource, defaulting to the
     * simple class name.
     */
    void setName(String name);

    /**
     * @return the name shown in menus associated with this checker
     */
    String getLocalMenuName();

    /**
     * The factory passes null when the resource has no menu entry.
     */
    void setLocalMenuName(String localMenuName);

    /**
     * Sets the result description used when no error is found.
     */
    void setNoErrorMessage(String noErrorMessage);

    /**
     * Sets the result description used after the count of one error.
     */
    void setOneErrorMessage(String oneErrorMessage);

    /**
     * Sets the result description used after the count of more errors.
     */
    void setMoreErrorMessage(String moreErrorMessage);

    /**
     * @return a text that can be used as tool tip
     */
    String getHelpText();

    /**
     * The factory passes null when the resource has no help text.
     */
    void setHelpText(String helpText);

    /**
     * @return an optional icon marking the results of this checker
     */
    Icon getIcon();

    void setIcon(Icon icon);

    /**
     * @return an optional explanation of what the checker does, or null
     */
    String getDescription();

    /**
     * The factory passes null when the resource has no description.
     */
    void setDescription(String description);

    /**
     * @return the class name of the editor component that edits this checker
     */
    String getEditorClassName();

    /**
     * @return a copy of this checker
     */
    StructureChecker cloneItem();
}
