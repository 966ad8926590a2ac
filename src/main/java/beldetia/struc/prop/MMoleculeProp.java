package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A property holding a molecule.
 */
public class MMoleculeProp extends MProp {
    private static final long serialVersionUID = 1L;

    private Molecule molecule;

    /**
     * Creates the property.
     * @param m the molecule
     */
    public MMoleculeProp(Molecule m) {
        molecule = m;
    }

    /**
     * Reads the molecule from its text form.
     * @param s the molecule text (MRV or any format the importer recognizes)
     * @throws beldetia.formats.MolFormatException if the text cannot be read
     */
    public MMoleculeProp(String s) throws beldetia.formats.MolFormatException {
        // Only the main molecule graph is kept. Any other graph type is refused below, so the
        // field never holds a non-Molecule.
        MoleculeGraph g = beldetia.struc.MDocument.parseMRV(s).getMainMoleculeGraph();
        if (!(g instanceof Molecule)) {
            throw new beldetia.formats.MolFormatException("no molecule in property");
        }
        molecule = (Molecule) g;
    }

    /**
     * Writes the molecule in MRV format.
     * @param name the name of the property
     * @param propVersion version of the property format
     * @return the text
     * @throws beldetia.marvin.io.MolExportException if the molecule cannot be written
     */
    public String convertToString(String name, int propVersion) throws beldetia.marvin.io.MolExportException {
        // A null molecule is written as an empty string.
        return molecule != null ? molecule.exportToFormat("mrv") : "";
    }

    /**
     * Gets the molecule.
     * @return the molecule
     */
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * Gets the molecule.
     * @return the molecule
     */
    public Object getPropValue() {
        return molecule;
    }

    /**
     * Gets the type name.
     * @return "Molecule"
     */
    public String getPropType() {
        return "Molecule";
    }

    /**
     * Creates a copy with a clone of the molecule.
     * @return the copy
     */
    public MProp cloneProp() {
        // The molecule is cloned so the copy and the original can be edited apart. A null molecule
        // stays null.
        return new MMoleculeProp(molecule != null ? molecule.cloneMolecule() : null);
    }
}
