package beldetia.marvin.modelling.util;

import beldetia.struc.Molecule;

/**
 * A molecule that carries more than its structure, and gives it back as a plain molecule.
 */
public interface MoleculeEncapsulator {

    /** @return a copy of the molecule with its extra properties */
    Molecule getMoleculeWithExtraProperties();

    /** @return a copy of the plain molecule */
    Molecule getMolecule();
}
