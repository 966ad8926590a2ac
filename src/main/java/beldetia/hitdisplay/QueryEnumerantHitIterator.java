package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

/**
 * This class is used to provide all hits of a virtual library query
 * (a query with R groups).
 * It enumerates all members of the query library, and tries all hits
 * (at most maxCount per enumerant) with the target molecule.
 */
public class QueryEnumerantHitIterator {
    
    
    private int maxCount;       //maximum number of hits tried with a query
    private int count = 0;

    private Hit hit;
    //used to stop the iterator
    private boolean blocked = false;
    
    private final MolSearch searcher;
    private final Standardizer standardizer;
    private final SearchEnumerator enumerator;
    
    private Molecule actualEnum; //the current enumerated query
    private Molecule actualTarget; // the current target
    
    
    /**
     * @param enumerator
     * @param standardizer
     * @param searcher
     * @param maxCount the maximum number of hits tried with every prepared Query. 
     * Set it to Integer.MAX_VALUE if you wish only to stop the search based on
     * enumeration count.
     */
    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher, int maxCount) {
        this.searcher = searcher;
        this.standardizer = standardizer;
        this.enumerator = enumerator;
        this.maxCount = maxCount;
        
       
        // hasNext returns false until nextEnumerant has been called.
        blocked = true; //blocked until nextEnumerant is called
    }
    
    /**
     * Calling 
     * this(enumerator, standardizer, searcher, Integer.MAX_VALUE);
     * 
     * @param enumerator
     * @param standardizer
     * @param searcher 
     */
    public QueryEnumerantHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher) {
        this(enumerator, standardizer, searcher, Integer.MAX_VALUE);
    }
    
    /**
     * @param target a target molecule; depending on the search type it is 
     * set as the target or as the query of the search
     * 
     * Coders should take care of standardization of the target
     */
    public void setTarget(Molecule target) {        
        int searchType = searcher.getSearchOptions().getSearchType();
        // Search type 6 swaps the roles: the given molecule becomes the query and each enumerant
        // becomes the target (see nextEnumerant). Both places must stay consistent.
        if (searchType == 6) {
            searcher.setQuery(target);
            actualTarget = target;
        } else {
            searcher.setTarget(target);
            actualTarget = target;
        }
    }
    public boolean hasNext() {
        if (blocked){
            return false;
        }
        // Keeps at most one prefetched hit, so repeated hasNext calls don't consume further hits.
        if (hit == null){
            hit = loadNextElement();
            if (hit == null) { //no more hits from this enumerant
                blocked = true;
            } else { //check wether it is the last hit from this enumerant
                count++;
                // count includes the hit just loaded, so with maxCount 2 the third hit is
                // discarded and the iterator blocks.
                if (count > maxCount) {
                    blocked = true;
                    return false;
                }
            }
        }
        return (hit != null); //null means not more hit in this enumerant
    }

    public Hit next() {
        // Returns null when exhausted instead of throwing.
        if (hasNext()){
            Hit retHit = hit;
            hit = null;
            return retHit;
        } else {
            return null;
        }
    }

     protected Hit loadNextElement(){
         try {
            SearchHit sh = searcher.findNextHit();
            
            Hit nextHit;
            if(sh != null) {
                nextHit = new Hit(sh, actualEnum, null);
            } else{
                nextHit = null;
            }
            return nextHit;
        } catch (SearchException se) {
            // SearchException is rethrown unchecked.
            throw new IllegalStateException(se);
        }
    }


    /**
     * Sets the next enumerated query to the search.
     * Make sure it is only called after searching the last hit with the previous query
     * 
     * 
     * @return wether a new query was actually created. If returns false, it 
     * means there are no unprocessed elements left
     */
    public boolean nextEnumerant() {
        // The enumerator is exhausted, so the iterator stays blocked and getCurrentQuery returns
        // null.
        if (!enumerator.hasMoreElements()) {              
            blocked = true; //leave it as true 
            actualEnum = null;
            return false;
        }
        //some pre-sets
        blocked = false;
        hit = null;
        count = 0;        
        //get next enumeration
        actualEnum = enumerator.nextElement();
        
        //standardization of the query
        standardizer.setActiveGroup("query"); //just query-s are needed
        try {            
            standardizer.setInactiveTasks("removeexplicith");
            standardizer.standardize(actualEnum);           
        } catch (SearchException se) {
            throw new IllegalStateException(se);
        }        
        //set the mol in the MolSearch object
        int searchType = searcher.getSearchOptions().getSearchType();
        if (searchType == 6) {
            searcher.setTarget(actualEnum);
        } else {
            searcher.setQuery(actualEnum);
        }
        return true;
    }
    
    /**
     * @return the currently used search query
     */
    public Molecule getCurrentQuery() {
        return actualEnum;
    }
    
    public Molecule getCurrentTarget(){
        return actualTarget;
    }
    
    /**
     * Resets count but not blocked; an iterator already blocked stays so until nextEnumerant.
     */
    public void setMaxHits(int hitsToTry) {
        maxCount = hitsToTry;
        count = 0;
    }
   
    
}
