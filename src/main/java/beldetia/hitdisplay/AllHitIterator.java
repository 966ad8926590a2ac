package beldetia.hitdisplay;

import beldetia.enumeration.SearchEnumerator;
import beldetia.reaction.Standardizer;
import beldetia.sss.search.MolSearch;

import java.util.Iterator;

/**
 * An iterator over the hits of all query enumerants.
 */
public final class AllHitIterator implements Iterator<Hit>
{
    private QueryEnumerantHitIterator queryHits; // iterates over Query enumerants and retrieves hits belonging to each enumerant one by one
    private Hit hit = null;
    private boolean blocked = false;

    public AllHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher)
    {
        this.queryHits = new QueryEnumerantHitIterator(enumerator, standardizer, searcher);
    }

    public AllHitIterator(SearchEnumerator enumerator, Standardizer standardizer, MolSearch searcher, int maxhitcount)
    {
        this.queryHits = new QueryEnumerantHitIterator(enumerator, standardizer, searcher, maxhitcount);
    }

    /**
     * Fetches ahead when no hit is cached, so repeated calls do not advance the iteration.
     */
    public boolean hasNext()
    {
        if (blocked) {
            return false; /* end of iterations have been signalled */
        }

        if (hit == null) {
            hit = next();
        }
        return hit != null;
    }

    /**
     * Returns the cached hit if there is one; otherwise fetches a fresh one, moving across enumerants
     * until a hit is found or none remain.
     */
    public Hit next()
    {
        if (hit != null) {
            Hit cached = hit;
            hit = null;
            return cached;
        }

        if (blocked) {
            return null; /* end of iterations have been signalled */
        }

        hit = null;
        // Loops because an enumerant may have no hits; blocked ends it once nextEnumerant reports
        // exhaustion.
        while (hit == null && (!blocked)) {
            hit = queryHits.next();

            if (hit == null) // no more hits for the current enumerant, move on to the next one
            {
                if (!queryHits.nextEnumerant()) {
                    // Once set, blocked is never cleared, so hasNext stays false and next returns
                    // null from then on.
                    blocked = true;
                }
            }
        }

        Hit found = hit;
        hit = null;
        return found;
    }

    public void remove()
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
