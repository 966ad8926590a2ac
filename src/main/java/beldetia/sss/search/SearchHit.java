package beldetia.sss.search;

import beldetia.common.util.IntVector;

/**
 * Represents a query hit.
 * Stores hits in 2 forms:
 * 
 * <ul>
 *   <li>Single hit</li>
 *   <li>Group hit</li>
 * </ul>
 * 
 * {@code singleHit} contains hit in the following format:<br/>
 * {@code singleHit[i] = j} means that the ith atom in query is mapped to jth atom in target, where -1 means no atom is mapped.
 * <p> 
 * {@code groupHit} contains hit in the following format:<br/>
 * {@code groupHit[i]} = {j, k, l} means that query fragment i is mapped to target fragment j, k, l
 * 
 * @see beldetia.struc.MolAtom#getQueryFragnum()
 */
public class SearchHit {

    private int[] singleHit = null;
    private int[][] groupHit = (int[][])null;

    private SearchHit(){};
    
    public SearchHit(int[] singleHit) {
        this(singleHit, (int[][])null);
    };
    
    public SearchHit(int[][] groupHit) {
        this(null, groupHit);
    }
    
    public SearchHit(int[] singleHit, int[][] groupHit) {
        assert singleHit != null || groupHit != null; // at least one of them must be maintained
        this.singleHit = singleHit;
        this.groupHit = groupHit;
    }

    
    public void setSingleHit(int[] singleHit) {
        this.singleHit = singleHit;
    }
    
    public void setGroupHit(int[][] groupHit) {
        this.groupHit = groupHit;
    }

    /**
     * Returns copy of hit in single hit format
     * @return single hit copy of hit
     */
    public int[] getSingleHit() {
        // A copy is returned, so callers may change it; getGroupHit returns the stored array
        // itself.
        return (singleHit != null) ? singleHit.clone() : SearchUtil.convertToSingleHit(groupHit);
    }

    /**
     * Returns hit in group hit format
     * @return group hit form of hit
     */
    public int[][] getGroupHit() {
        return (groupHit != null) ? groupHit : SearchUtil.convertToGroupHit(singleHit);
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        if (groupHit != null) {
            for (int[] a : groupHit) {
                b.append("{");
                for (int x : a) {
                    b.append(""+(x+1)+" ");
                }
                b.append("} ");
            }
            if (singleHit != null)
                b.append("Single: ");
        }
        if (singleHit != null) {
            for (int x : singleHit) {
                b.append(""+(x+1)+" ");
            }
        }
        return b.toString();
    }
    
    /**
     * Duplicates a group hit according to 2D arrays of rows.
     * The array (of groupHit) previously has to be filled with different hits. (must be distinct)
     * Stores the 2D array according to the folded rows.
     */
    public void add2DHitIndexes() {
		//we expand the distinct 2D hit:
    	int[][] hit2D = groupHit;
		int maxLen = 0;
    	
    	// The column count is the length of the longest row.
    	for (int i = 0; i < hit2D.length; i++) { //length of the longest row
    		maxLen = hit2D[i].length < maxLen ? maxLen : hit2D[i].length;
    	}
    	
    	IntVector hitV = new IntVector();
		// The output is column by column. Shorter rows repeat their last element, so rows {1,2}
		// and {3} give 1,3,2,3.
		for (int i = 0; i < maxLen; i++) { //since we expanding the 2D array by columnwise
			for (int j = 0; j < hit2D.length; j++) {
				//shorter rows repeat their last element, empty rows are skipped:
				if (hit2D[j].length > i) { //if row at least longer than i
					hitV.add(hit2D[j][i]); //then add (i,j) element
				} else if (hit2D[j].length > 0) {
					hitV.add(hit2D[j][hit2D[j].length - 1]); //else add again the last element
				} 
			}
		}
                
		//replace and store the (singleHit) 1D int[] array of fragments
		singleHit = hitV.toArray();
                // After this call the hit is held only in single form.
                groupHit = (int[][])null;
    }
}
