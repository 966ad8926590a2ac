package beldetia.struc.prop;

import beldetia.struc.MProp;
import beldetia.struc.Molecule;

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
        return new MMoleculeProp(molecule != null ? molecule.cloneMolecule() : null);
    }
}
