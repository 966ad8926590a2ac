/*
 * Interface for a searcher that takes options, a query and a target (optionally with an int
 * array), accepts fixed atom pairings, then yields hits one at a time.
 */
package beldetia.sss.search;

import beldetia.struc.Molecule;

public interface SimpleSearcher {
    public void setSearchOptions(MolSearchOptions searchOptions);

    public void setTarget(Molecule target);

    public void setQuery(Molecule query);

    public void setTarget(Molecule target, int[] arom);

    public void addMatch(int queriedAtomIdx, int targetAtomIdx);

    public SearchHit findNextHit() throws SearchException;
}
