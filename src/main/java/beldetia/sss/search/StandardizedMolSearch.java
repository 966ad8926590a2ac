package beldetia.sss.search;

/**
 * A molecule search that standardizes its query and its targets before it searches: with no
 * standardizer set, both are aromatized.
 */
public class StandardizedMolSearch extends MolSearch {

    /**
     * Creates the search.
     */
    public StandardizedMolSearch() {
        // Setting both flags is all that sets this search apart from MolSearch.
        isQueryStandardizable = true;
        isTargetStandardizable = true;
    }
}
