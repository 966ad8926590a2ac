/*
 * Pairs a search hit with the query it came from and can flatten the hit's grouped atom mapping
 * into one index array.
 */
package beldetia.hitdisplay;

import beldetia.common.util.IntVector;
import beldetia.sss.search.SearchHit;
import beldetia.struc.Molecule;

public class Hit
{
    private SearchHit searchHit;
    private Molecule searchQuery;
    
    Hit(SearchHit hit,Molecule query,Molecule target)
    {
        this.searchHit=hit;
        this.searchQuery=query;
    }
    
    /**
     * Interleaves the groups column by column up to the longest group's length, repeats a shorter
     * group's last index once it runs out, and skips empty groups. Example: groups {1,2,3} and {7}
     * give 1,7,2,7,3,7.
     */
    int[] add2DHitIndexes()
    {
        int[][] hit2D = searchHit.getGroupHit();
        int maxLen = 0;
        for (int i = 0; i < hit2D.length; i++) {
            maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;
        }
        IntVector hitV = new IntVector();
        for (int i = 0; i < maxLen; i++) {
            for (int j = 0; j < hit2D.length; j++) {

                if (hit2D[j].length > i) {
                    hitV.add(hit2D[j][i]);
                } else if (hit2D[j].length > 0) {
                    hitV.add(hit2D[j][hit2D[j].length - 1]);
                }
            }
        }
        return hitV.toArray();
    }

    public SearchHit getSearchHit() {
        return searchHit;
    }

    public Molecule getSearchQuery() {
        return searchQuery;
    }

}
