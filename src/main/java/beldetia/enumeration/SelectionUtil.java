package beldetia.enumeration;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * The atoms of a Markush structure that enumeration expands: the marks of
 * {@link ExpansionUtil} under the names of selection.
 */
public class SelectionUtil {

    private SelectionUtil() {
    }

    /**
     * Selects every atom of the graph union.
     * @param mol the molecule
     */
    public static void select(Molecule mol) {
        // Selection is held as the expansion marks, so this clears the mark of every graph union
        // atom.
        ExpansionUtil.unmarkUnionAtoms(mol);
    }

    /**
     * Selects the given atoms only.
     * @param mol the molecule
     * @param indexes graph union indexes of the atoms
     */
    public static void select(Molecule mol, int[] indexes) {
        // Indexes address the graph union, not the root structure alone.
        ExpansionUtil.markUnionAtoms(mol, indexes);
    }

    /**
     * @param atom an atom
     * @return true if it is selected
     */
    public static boolean isSelected(MolAtom atom) {
        return ExpansionUtil.isMarkedAtom(atom);
    }

    /**
     * Selects an atom or takes it out of the selection.
     * @param atom the atom
     * @param selected the new state
     */
    public static void setSelected(MolAtom atom, boolean selected) {
        // The mark is the only selection state, so any other code that marks atoms changes the
        // selection too.
        if (selected) {
            ExpansionUtil.markAtom(atom);
        } else {
            ExpansionUtil.unmarkAtom(atom);
        }
    }
}
