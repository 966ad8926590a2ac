package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;

import java.util.ArrayList;

/*
	R-NODE
	======
	means the R group in the root
*/
public class RgNode {
	/** R number. */
	public int			group;
	/** Atom index in the query. */
	public int			idx;
	/** Map ID of the R atom. */
	public int			map;
	/** 0/1/2 */
	public int			connections = 0;
	/** Atom map IDs. */
	public int[]	atomMap = new int[2];
	/** Bond types of the primary and secondary connection. */
	public int[]	bondType = new int[2];
	/** Cis/trans info per connection where the far atom is a root atom. */
	public ArrayList<int[]>[]	rootCT = new ArrayList[2];
	/** Cis/trans info per connection where the far atom is an R node. */
	public ArrayList<int[]>[]	rNodeCT = new ArrayList[2];

	/**
	 * The code shown here neither sets nor reads this flag.
	 */
	public boolean	hasConflict;
	/** Indicates if this rgnode is bonded to an atom that has BondCount != s value for that atom in the query molecule. However this rgNode is not connected to any R node! */
	public boolean hasDummy;


	/** The hits that we distribute to the matcher process. */
	public int[][]		validHits;
	/** The same as above but bond links to R node. */
	public int[][]             validHitAtt;
        
	/** Number of valid hits. */
	public int					validHitCount = 0;
	/** Bond index of each hit. */
	public Integer[]				validHitBondIndex;
	/** Attach atom of each hit. */
	public Integer[]				validHitAttachAtom;
	/** Member behind each hit. */
	public RgMember[]				validHitMember;
	/** Index of hit of the member core behind each hit. */
	public IntVector				validHitIdxInMember = new IntVector();


	public RgNode(int rnum) {
		// here only the group index is given, others will be specified one by one
		group = rnum;

		// Both connection slots get empty lists even when the node has fewer than two connections,
		// so callers can add without null checks.
		for (int x = 0; x < 2; x++) {
			rootCT[x]	= new ArrayList<int[]>();
			rNodeCT[x]	= new ArrayList<int[]>();
		}
	}


	public void setPrimaryConnection(int atomMid, int bondTyp) {
		setConnection(0, atomMid, bondTyp);
	}

	public void setSecondaryConnection(int atomMid, int bondTyp) {
		setConnection(1, atomMid, bondTyp);
	}


	/**
	 * prisec selects the slot: 0 is primary, 1 is secondary; any other value throws from the
	 * array.
	 */
	public void setConnection(int prisec, int atomMid, int bondTyp) {
		atomMap[prisec]  = atomMid;
		bondType[prisec] = bondTyp;
	}

}
