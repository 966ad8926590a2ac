package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

import java.util.List;

import javax.swing.Icon;

/**
 * A checker result that also names the S-groups with the problem.
 */
public class SgroupCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Kept as passed, not copied, and the setter can swap it later.
     */
    private List<Sgroup> sgroups;

    /**
     * Creates a result; see
     * {@link DefaultStructureCheckerResult#DefaultStructureCheckerResult(StructureChecker, List, List, StructureCheckerErrorType, Molecule, String, String, String, String, Icon)}.
     * @param sgroups the S-groups with the problem
     */
    public SgroupCheckerResult(StructureChecker checker, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, List<Sgroup> sgroups,
            String name, String localMenuName, String helpText, Icon icon) {
        // The error type comes from the caller; this class adds only the S-group list to the base
        // result.
        super(checker, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
        this.sgroups = sgroups;
    }

    /**
     * @return the S-groups with the problem
     */
    public List<Sgroup> getSgroups() {
        return sgroups;
    }

    /**
     * Sets the S-groups with the problem.
     * @param sgroups the S-groups
     */
    public void setSrgoups(List<Sgroup> sgroups) {
        // Replaces the list only. The atoms and bonds of the result are left as they were.
        this.sgroups = sgroups;
    }
}
