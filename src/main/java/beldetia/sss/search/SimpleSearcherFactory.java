/*
 * Each call returns a new AromatizedSearch, typed only as the SimpleSearcher interface.
 */
package beldetia.sss.search;

public class SimpleSearcherFactory {
    public static SimpleSearcher createAromatizedSearcher() {
        return new AromatizedSearch();
    }
}
