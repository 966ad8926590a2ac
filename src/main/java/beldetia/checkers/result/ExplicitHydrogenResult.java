package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * A result of explicit hydrogens, with the flag of {@link Molecule#implicitizeHydrogens(int)}
 * that removes just the kinds of hydrogens found.
 */
public class ExplicitHydrogenResult extends DefaultStructureCheckerResult {

    /**
     * Kept with the result so that a fix removes only the kinds of hydrogens this check reported,
     * not every explicit hydrogen.
     */
    private final int implicitizeFlag;

    /**
     * Creates a result of error type {@link StructureCheckerErrorType#EXPLICIT_H}.
     * @param implicitizeFlag the flag that removes the hydrogens found
     */
    public ExplicitHydrogenResult(StructureChecker checker, List<MolAtom> atoms, List<MolBond> bonds,
            Molecule molecule, String description, int implicitizeFlag, String name, String localMenuName,
            String helpText, Icon icon) {
        // The error type is always EXPLICIT_H for this class; callers cannot pass another one.
        super(checker, atoms, bonds, StructureCheckerErrorType.EXPLICIT_H, molecule, description, name,
                localMenuName, helpText, icon);
        this.implicitizeFlag = implicitizeFlag;
    }

    /**
     * @return the flag of {@link Molecule#implicitizeHydrogens(int)} that removes the hydrogens found
     */
    public int getImplicitizeFlag() {
        return implicitizeFlag;
    }
}
