package beldetia.sss.search.rg;

import beldetia.sss.search.MolSearch;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;

public class UnusedRgSearcher implements RgSearcher{
    private MolSearch rootSearcher = new MolSearch();
    
	/**
	 * The query's root structure is searched as given, so the R-group definitions of the query
	 * play no part in the hits.
	 */
	public UnusedRgSearcher(RgMolecule query, Molecule target, MolSearchOptions searchOptions) {
		//create searcher for root structure
		rootSearcher.setTarget(target);
        rootSearcher.setQuery(query.getRoot());
        rootSearcher.setSearchOptions(searchOptions);
	}

    
    /** This class is not in use.
     * 
     * @see beldetia.sss.search.rg.RgSearcher#findNext()
     */
    public SearchHit findNext() throws SearchException
    {
        return rootSearcher.findNextHit();
    }

    
    /** This class is not in use.
     * 
     * @see beldetia.sss.search.rg.RgSearcher#setTarget(beldetia.struc.Molecule, int[])
     */
    public void setTarget(Molecule target, int[] excludedTargetAtoms)
    {
        // The excluded atoms are passed straight to the root searcher, which may not match them.
        rootSearcher.setTarget(target, excludedTargetAtoms);
    }
}
