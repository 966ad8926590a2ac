package beldetia.markush;

import beldetia.struc.SelectionMolecule;

/**
 * Hands a {@link PropertyCalculator} the fixed part of a structure of a Markush structure.
 */
public interface CalculatorDataProvider {

    /**
     * @return the atoms and bonds to calculate on; bonds leaving the part end in attachment
     *         point atoms (atomic number 138)
     */
    SelectionMolecule getCalcSelection();
}
