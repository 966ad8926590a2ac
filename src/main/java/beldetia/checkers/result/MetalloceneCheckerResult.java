package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * A checker result of a metallocene drawn with plain bonds: the bonds between the metals and the
 * rings, the five-membered rings and the metal atoms.
 */
public class MetalloceneCheckerResult extends DefaultStructureCheckerResult {

    /**
     * Each inner list holds the atoms of one five-membered ring. The list is kept as passed, not
     * copied, so later changes by the caller show here.
     */
    private List<List<MolAtom>> fiveLongRings;
    /**
     * Kept as passed. Neither the constructor nor the setter checks for null.
     */
    private List<MolAtom> metalAtoms;

    /**
     * Creates a result; see
     * {@link DefaultStructureCheckerResult#DefaultStructureCheckerResult(StructureChecker, List, List, StructureCheckerErrorType, Molecule, String, String, String, String, Icon)}.
     * @param fiveLongRings the atoms of each five-membered ring
     * @param metalAtoms the metal atoms
     */
    public MetalloceneCheckerResult(StructureChecker checker, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description,
            List<List<MolAtom>> fiveLongRings, List<MolAtom> metalAtoms,
            String name, String localMenuName, String helpText, Icon icon) {
        // Unlike the explicit hydrogen and external results, this class takes the error type from
        // the caller.
        super(checker, atoms, bonds, errorType, molecule, description, name, localMenuName, helpText, icon);
        this.fiveLongRings = fiveLongRings;
        this.metalAtoms = metalAtoms;
    }

    public List<List<MolAtom>> getFiveLongRings() {
        return fiveLongRings;
    }

    /**
     * Replaces the rings without updating the atoms and bonds of the result to match.
     */
    public void setFiveLongRings(List<List<MolAtom>> fiveLongRings) {
        this.fiveLongRings = fiveLongRings;
    }

    public List<MolAtom> getMetalAtoms() {
        return metalAtoms;
    }

    public void setMetalAtoms(List<MolAtom> metalAtoms) {
        this.metalAtoms = metalAtoms;
    }
}
