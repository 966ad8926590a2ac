package beldetia.jep;

import beldetia.struc.Molecule;

/**
 * What a chemical terms expression is evaluated on: the molecule (and atom) that the functions
 * take when none is given as an argument, and the named values that the expression can refer to.
 */
public interface ChemContext {

    /**
     * @return the molecule the functions work on by default, or null
     */
    Molecule getMolecule();

    /**
     * @return the index of the atom the functions work on by default, or null for the molecule
     */
    Integer getAtomIndex();

    /**
     * @return the names of the values of the context that the expression can use as variables
     */
    String[] getVariableNames();

    /**
     * @param name a name of {@link #getVariableNames()}
     * @return its value
     */
    Object getVariable(String name);
}
