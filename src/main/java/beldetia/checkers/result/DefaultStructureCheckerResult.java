package beldetia.checkers.result;

import beldetia.checkers.StructureChecker;
import beldetia.checkers.StructureCheckerErrorType;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.List;

import javax.swing.Icon;

/**
 * The result of a structure checker: the atoms and bonds with the problem, in the checked
 * molecule, with the checker's brief information.
 */
public class DefaultStructureCheckerResult implements StructureCheckerResult {

    private final StructureChecker checker;
    private List<MolAtom> atoms;
    private List<MolBond> bonds;
    private final StructureCheckerErrorType errorType;
    /**
     * The atoms, bonds and molecule can be replaced through setters; the other fields are fixed at
     * construction.
     */
    private Molecule molecule;
    private final String description;
    private final String name;
    private final String localMenuName;
    private final String helpText;
    private final Icon icon;

    /**
     * Creates a result.
     * @param checker the checker that found the problems
     * @param atoms the atoms involved
     * @param bonds the bonds involved
     * @param errorType the type of the problems
     * @param molecule the checked molecule
     * @param description the description of the problems
     * @param name the checker's name
     * @param localMenuName the checker's menu name
     * @param helpText the checker's help text
     * @param icon the checker's icon
     */
    public DefaultStructureCheckerResult(StructureChecker checker, List<MolAtom> atoms, List<MolBond> bonds,
            StructureCheckerErrorType errorType, Molecule molecule, String description, String name,
            String localMenuName, String helpText, Icon icon) {
        this.checker = checker;
        // The lists are stored as given, not copied, and the getters return those same lists.
        this.atoms = atoms;
        this.bonds = bonds;
        this.errorType = errorType;
        this.molecule = molecule;
        this.description = description;
        this.name = name;
        this.localMenuName = localMenuName;
        this.helpText = helpText;
        this.icon = icon;
    }

    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Atoms and bonds are not updated and still refer to the old molecule unless they are replaced
     * too.
     */
    public void setMolecule(Molecule molecule) {
        this.molecule = molecule;
    }

    public List<MolAtom> getAtoms() {
        return atoms;
    }

    public void setAtoms(List<MolAtom> atoms) {
        this.atoms = atoms;
    }

    public List<MolBond> getBonds() {
        return bonds;
    }

    public void setBonds(List<MolBond> bonds) {
        this.bonds = bonds;
    }

    public StructureCheckerErrorType getErrorType() {
        return errorType;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        // For name "radical" and description "2 radicals": "radical: 2 radicals". A null
        // description prints as "null".
        return name + ": " + description;
    }
}
