package beldetia.enumeration;

import beldetia.struc.Molecule;

/**
 * Checks Markush structures before search.
 */
public class MarkushCheckerUtil {

    private MarkushCheckerUtil() {
    }

    /**
     * @param mol a Markush structure
     * @return true if it can be expanded (see {@link ExpansionCounter#getMarkushErrorMessage})
     */
    public static boolean isSearchable(Molecule mol) {
        // A null message means the structure has no error; any message makes it unsearchable.
        return ExpansionCounter.getMarkushErrorMessage(mol) == null;
    }
}
