package beldetia.marvin.sketch.templates;

import beldetia.struc.Molecule;

/**
 * A template of the sketcher: a structure that the user puts into the drawing.
 */
public class Template {
    private final Molecule molecule;

    /**
     * Templates are made only through createTemplate.
     */
    private Template(Molecule molecule) {
        this.molecule = molecule;
    }

    /**
     * Creates a template of a molecule.
     * @param mol the molecule
     * @return the template
     */
    public static Template createTemplate(Molecule mol) {
        return new Template(mol);
    }

    /**
     * Gets the molecule of the template.
     * @return the molecule
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Gets the name of the template, the name of its molecule.
     * @return the name
     */
    public String toString() {
        // Shown as the entry in the template list; null when the molecule has no name.
        return molecule.getName();
    }
}
