package beldetia.checkers.result;

import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

/**
 * The problems that a {@link beldetia.checkers.StructureChecker} found in a molecule: the atoms and bonds
 * involved, the error type and a description for the user.
 */
public interface StructureCheckerResult {

    /**
     * @return the molecule the atoms and bonds belong to
     */
    Molecule getMolecule();

    /**
     * The atoms and bonds belong to this molecule, so a new molecule needs atoms and bonds taken
     * from that same molecule.
     */
    void setMolecule(Molecule molecule);

    /**
     * @return the atoms involved in the problems
     */
    List<MolAtom> getAtoms();

    void setAtoms(List<MolAtom> atoms);

    /**
     * @return the bonds involved in the problems
     */
    List<MolBond> getBonds();

    void setBonds(List<MolBond> bonds);

    /**
     * @return the type of the problems
     */
    StructureCheckerErrorType getErrorType();

    /**
     * @return the text describing the problems, such as "2 charged atoms"
     */
    String getDescription();

    /**
     * @return the name of the checker that found the problems
     */
    String getName();
}
