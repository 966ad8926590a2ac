package beldetia.jchem.db;

import beldetia.reaction.Standardizer;
import beldetia.sss.search.SearchOptions;
import beldetia.struc.Molecule;

/**
 * Standardization of molecules the way a structure table stores them. When it is enabled, the
 * searches standardize their targets with it instead of their own rules: the target group of
 * the table's standardizer, or general aromatization when the table has none.
 */
public class DbStandardizer {

    /** Whether targets are standardized the table's way. */
    public static boolean enabled = false;

    /** The code of general aromatization, as the searches record it on a query. */
    private static final int GENERAL_AROMATIZATION = 2;

    /**
     * Standardizes a target the table's way.
     * @param mol the target, left as it is
     * @param standardizer the table's standardizer, null for general aromatization
     * @param options the search options
     * @return the standardized copy
     */
    public static Molecule standardize_MS1(Molecule mol, Standardizer standardizer,
            SearchOptions options) {
        // Works on a clone, so the caller's molecule is left as it is.
        Molecule m = mol.cloneMolecule();
        if (standardizer == null) {
            m.aromatize();
        } else {
            // The target group stays active on the standardizer after this call.
            standardizer.setActiveGroup("target");
            standardizer.standardize(m);
        }
        return m;
    }

    /**
     * Records on a query how the table aromatizes, for the enumeration of the query, when the
     * table's standardization is on and uses general aromatization.
     * @param q the query
     * @param options the search options
     * @param standardizer the table's standardizer
     */
    public static void cacheAromatizationMethod(Molecule q, SearchOptions options,
            Standardizer standardizer) {
        // Only when table standardization is on and the table has no standardizer, the case in
        // which standardize_MS1 aromatizes. Otherwise the query gets no property.
        if (enabled && standardizer == null) {
            // The code is stored as an Integer object under this property name.
            q.setPropertyObject("AROMATIZATION_METHOD", GENERAL_AROMATIZATION);
        }
    }
}
