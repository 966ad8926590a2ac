package beldetia.marvin.common.swing;

import beldetia.struc.Molecule;

/**
 * Gives molecules to an editor and takes the edited ones back, by index.
 */
public interface MoleculeProvider {
    /**
     * Returns the molecule at an index.
     * @param index the index
     * @return the molecule, or null if there is none
     */
    Molecule getMolecule(int index);

    /**
     * Stores an edited molecule at an index.
     * @param index the index
     * @param mol the molecule, or null if the edit was canceled
     * @param undo whether the change can be undone
     */
    void setMolecule(int index, Molecule mol, boolean undo);
}
