package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * A result of a checker from outside this package, of error type
 * {@link StructureCheckerErrorType#EXTERNAL}; its error code says which fixers mend it.
 */
public class ExternalStructureCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Every external result shares the EXTERNAL type, so this code is the only field that tells
     * external problems apart.
     */
    private final String errorCode;

    /**
     * Creates a result.
     * @param errorCode the code of the problem
     */
    public ExternalStructureCheckerResult(StructureChecker checker, List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule, String description, String errorCode, String name, String localMenuName,
            String helpText, Icon icon) {
        // The type is always EXTERNAL, whatever checker made the result; the error code carries
        // the difference.
        super(checker, atoms, bonds, StructureCheckerErrorType.EXTERNAL, molecule, description, name,
                localMenuName, helpText, icon);
        this.errorCode = errorCode;
    }

    /**
     * @return the code of the problem
     */
    public String getErrorCode() {
        return errorCode;
    }
}
