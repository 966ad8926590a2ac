package beldetia.struc.prop;

import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

/**
 * A molecule property kept as the text it was read as (e.g. a molfile in an
 * RDfile data field); the molecule is read from the text when it is first asked for.
 */
public class MMoleculeStringProp extends MMoleculeProp {
    private static final long serialVersionUID = 1L;

    private final String text;
    /**
     * These fields are transient, so after deserialization tried is false and the molecule is read
     * again from text.
     */
    private transient Molecule parsed;
    private transient boolean tried;

    /**
     * Creates the property.
     * @param text the molecule text
     * @param mol the molecule if already read, or null to read it on demand
     */
    public MMoleculeStringProp(String text, Molecule mol) {
        // The superclass field gets only the molecule given here. Molecules read later live in
        // parsed, which the overriding getters return.
        super(mol);
        this.text = text;
        this.parsed = mol;
        this.tried = mol != null;
    }

    /**
     * Gets the molecule, reading it from the text the first time.
     * @return the molecule, or null if the text holds none that can be read
     */
    public Molecule getMolecule() {
        if (!tried) {
            // tried is set before parsing, so a text that fails is not parsed again on every call.
            tried = true;
            try {
                MoleculeGraph g = MDocument.parseMRV(text).getMainMoleculeGraph();
                parsed = g instanceof Molecule ? (Molecule) g : null;
            } catch (Exception e) {
                parsed = null;
            }
        }
        return parsed;
    }

    /**
     * Gets the molecule.
     * @return the molecule, see {@link #getMolecule()}
     */
    public Object getPropValue() {
        return getMolecule();
    }

    /**
     * Gives the text back as it was read.
     * @param name the name of the property
     * @param propVersion version of the property format
     * @return the text
     */
    public String convertToString(String name, int propVersion) {
        // Changes made to the returned molecule are not written back into this text.
        return text;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public MProp cloneProp() {
        // The copy reads its own molecule from the text, so the two share no molecule.
        return new MMoleculeStringProp(text, null);
    }
}
