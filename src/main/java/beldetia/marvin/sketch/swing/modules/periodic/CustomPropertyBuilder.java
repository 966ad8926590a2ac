package beldetia.marvin.sketch.swing.modules.periodic;

import beldetia.struc.Molecule;

/**
 * Builds the molecule of a custom atom property that the user types in the periodic system
 * dialog, and the molecule that stands for the property on its button.
 */
public interface CustomPropertyBuilder {
    /**
     * Builds the molecule from the typed text.
     * @param text the typed property
     * @param direction the clean dimension of the molecule
     * @return the molecule, or null if the text gives none
     */
    Molecule buildMolecule(String text, int direction);

    /**
     * Builds the molecule that represents the property.
     * @return the representative molecule
     */
    Molecule buildRepresentativeMolecule();
}
