package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * A result of the aromaticity checker: the bonds whose aromaticity is wrong under the
 * aromatization model (type) the checker used.
 */
public class AromaticityCheckerResult extends DefaultStructureCheckerResult {

    /**
     * The type appears only in toString; there is no accessor for it.
     */
    private final int type;

    /**
     * Creates a result of error type {@link StructureCheckerErrorType#AROMATICITY}.
     * @param type the aromatization model of the check
     */
    public AromaticityCheckerResult(StructureChecker checker, List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule, String description, int type, String name, String localMenuName,
            String helpText, Icon icon) {
        // The error type is always AROMATICITY, whatever the checker's own type.
        super(checker, atoms, bonds, StructureCheckerErrorType.AROMATICITY, molecule, description, name,
                localMenuName, helpText, icon);
        this.type = type;
    }

    @Override
    public String toString() {
        // For name "arom", description "3 bonds" and type 1: "arom: 3 bonds (aromatization type
        // 1)".
        return super.toString() + " (aromatization type " + type + ")";
    }
}
