package beldetia.sss.search;

import java.util.HashMap;
import java.util.Map;

/**
 * Stores common neighbour atomic number information.
 * 
 */
class SearchAtomDescriptor {

	/* Number of different bond types we handle
	 * neighbors -> AROMATIC, SINGLE, DOUBLE, TRIPLE
	 */
	private static final int BOND_TYPES = 4;

	/* Different bond types, its indices in neighbors.
	 */
	private static final int AROMATIC = 0;
	private static final int SINGLE = 1;
	private static final int DOUBLE = 2;
	private static final int TRIPLE = 3;

	/* Masks of the bond type fields in a neighbour descriptor.
	 */
	private static final int AROMATIC_MASK = 0xFF;
	private static final int SINGLE_MASK = 0xFF00;
	private static final int DOUBLE_MASK = 0xFF0000;
	/**
	 * This mask has the sign bit set, so the TRIPLE field can make the descriptor negative.
	 */
	private static final int TRIPLE_MASK = 0xFF000000;
	public static final int ALL_MASK = -1;
		
	/* new AROMATIC neighbour descriptor
	 */
	private static final int AROMATIC_NEW = 1;
	/* new SINGLE neighbour descriptor
	*/
	private static final int SINGLE_NEW = (0x01 << 8);
    
	/* new DOUBLE neighbour descriptor
	*/
	private static final int DOUBLE_NEW = (0x01 << 16);
    
	/* new TRIPLE neighbour descriptor
	*/
	private static final int TRIPLE_NEW = (0x01 << 24);
    
	/**
	 * The keys are atomic numbers, while the values are the number of a given
	 * type of neighbours.
	 */
	Map<Integer, Integer>[] neighbors = new HashMap[BOND_TYPES];

	public SearchAtomDescriptor() {
		for (int i = 0; i < BOND_TYPES; i++) {
			neighbors[i] = new HashMap<Integer, Integer>();
		}
	}

	/**
	 * @param atNo atomic numbers of the neighbours.
	 */
	public void addNeighbor(int bondType, int[] atNo) {
		for (int an : atNo) {
            addNeighbor(bondType, an);
		}
	}

	/**
	 * @param atNo atomic number of the neighbour.
	 */
	public void addNeighbor(int bondType, int atNo) {
            // Codes 0 and 5-7 are spread over several bond type maps. Any other code is used
            // directly as a map index, so it must lie in 0-3; 1-3 are single, double and triple.
            switch(bondType) {
                case 0 :    // any bond
                            for (int i = 0; i < BOND_TYPES; i++) {
                                addNeighborByBond(i, atNo);
                            }
                            break;
                case 4 :    // aromatic
                            addNeighborByBond(AROMATIC, atNo);
                            break;
                case 5 :    // single or double
                            addNeighborByBond(SINGLE, atNo);
                            addNeighborByBond(DOUBLE, atNo);
                            break;
                case 6 :    // single or aromatic
                            addNeighborByBond(AROMATIC, atNo);
                            addNeighborByBond(SINGLE, atNo);
                            break;
                case 7 :    // double or aromatic
                            addNeighborByBond(AROMATIC, atNo);
                            addNeighborByBond(DOUBLE, atNo);
                            break;
                default : addNeighborByBond(bondType, atNo);
            }
	}

    private void addNeighborByBond(int bondType, int an) {
        Integer val = neighbors[bondType].get(an);
        if (val == null) {
            neighbors[bondType].put(an, 1);
        } else {
            // Store the incremented count so repeated neighbours are counted.
            neighbors[bondType].put(an, val + 1);
        }
    }

    /**
	 * @param ad
	 * @return true if all neighbours in the query are matching the neighbours
	 * in this atom.
	 */
	public boolean isMatching(SearchAtomDescriptor ad) {
		for (int i = 0; i < BOND_TYPES; i++) {
			if (!isMatching(i, ad)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @param bondType bond type of a query bond
	 * @param ad atom environment of the currently compared target
	 * @return true if all neighbours in the query are matching the neighbours
	 * in this atom.
	 */
	private boolean isMatching(int bondType, SearchAtomDescriptor ad) {

		for (Map.Entry<Integer, Integer> entry : neighbors[bondType].entrySet()) {
			Integer val = ad.neighbors[bondType].get(entry.getKey());

			// Every query neighbour with a given atomic number and bond type must appear in the
			// target at least as many times.
			if (val == null || entry.getValue() > val) {
				return false;
			}
		}

		return true;
	}

   /**
     * Adds a bond type to a neighbour descriptor: each affected bond type
     * field is shifted left by one with its lowest bit set, then the
     * original descriptor is added.
     */
    public static int addToNeighborDescriptor(int current, int btype) {
        int result;

        // Each affected 8-bit field is shifted left by one with its low bit set, acting as a count
        // in unary. With current=0 and btype 1 the result is 0x100, and adding a second single
        // bond gives 0x300. Unknown codes leave current unchanged.
        switch (btype) {
            // any bond
            case 0:     result = (((current << 1) | AROMATIC_NEW) & AROMATIC_MASK)
                                            | (((current << 1) | SINGLE_NEW) & SINGLE_MASK)
                                            | (((current << 1) | DOUBLE_NEW) & DOUBLE_MASK)
                                            | (((current << 1) | TRIPLE_NEW) & TRIPLE_MASK);
                                        break;
            
            // single
            case 1:       result = (((current << 1) | SINGLE_NEW) & SINGLE_MASK);
                                        break;
            
            // double
            case 2:       result = (((current << 1) | DOUBLE_NEW) & DOUBLE_MASK);
                                        break;
            
            // triple
            case 3:       result = (((current << 1) | TRIPLE_NEW) & TRIPLE_MASK);
                                        break;
            
            // aromatic
            case 4:       result = (((current << 1) | AROMATIC_NEW) & AROMATIC_MASK);
                                        break;
            
            // single or double
            case 5: result = (((current << 1) | SINGLE_NEW) & SINGLE_MASK) | (((current << 1) | DOUBLE_NEW) & DOUBLE_MASK);
                                        break;
            
            // single or aromatic
            case 6: result = (((current << 1) | AROMATIC_NEW) & AROMATIC_MASK) | (((current << 1) | SINGLE_NEW) & SINGLE_MASK);
                                        break;
            
            // double or aromatic
            case 7: result = (((current << 1) | AROMATIC_NEW) & AROMATIC_MASK) | (((current << 1) | DOUBLE_NEW) & DOUBLE_MASK);
                                        break;
            
            default:                    result = 0;
        }

        // OR-ing current back in keeps the fields that this bond type does not affect.
        return result | current;
    }
}
