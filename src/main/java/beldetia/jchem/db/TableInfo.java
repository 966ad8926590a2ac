package beldetia.jchem.db;

import beldetia.reaction.Standardizer;
import beldetia.struc.Molecule;

/**
 * Settings of a structure table: how its structures are standardized before they are stored or
 * fingerprinted.
 */
public class TableInfo {

    /**
     * Standardizes a molecule in place as a table does: with its standardizer, or aromatized when
     * the table has none.
     * @param mol the molecule
     * @param standardizer the table's standardizer, null for aromatization
     * @param target true for a structure stored in the table, false for a query
     */
    public static void standardize(Molecule mol, Standardizer standardizer, boolean target) {
        // Changes the molecule in place, unlike DbStandardizer.standardize_MS1, which returns a
        // copy.
        if (standardizer == null) {
            mol.aromatize();
        } else {
            // The chosen group stays active on the standardizer after the call.
            standardizer.setActiveGroup(target ? "target" : "query");
            standardizer.standardize(mol);
        }
    }
}
