package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.util.RgUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RgSearchDescriptor {


    public  enum            RgSearchType {
	    SIMPLE, COMPLEX, ONLY_UNUSED
    }

    /**
     * init overwrites this value, so the default matters only until construction finishes.
     */
    private RgSearchType rgSearchType = RgSearchType.COMPLEX;

	/* public attributes */

	/** Number of possible member combinations. */
	public int								combinations = 1;
	public int								maxRGroupId = 0;
	/** The root. */
	public Molecule							root;
	public RgGroup[]					    rgroups;
        /** The R nodes of the query. */
	public ArrayList<RgNode>					rgnodes;
	/** s values for atoms - get from atom map ID. For non-simple cases only. */
	public int[]								sCounts = null;
	/** For the atoms with parity, what weight the AtomID has for the atom and its ligands.*/
	public ArrayList<int[]>					    chirality = null;
        /** Root indexes of the atoms stored in chirality, in reverse order. */
         public IntVector                       nonChiral = null;

         public RgMolecule                             query;
         public boolean                                 queryHasExplicitH;
         public MolSearchOptions                       searchOptions;


	/* private attributes */

	/** The maximum allowed combinations for a simple case. */
	private int								            maxCombinations;

        /** Indexes in the query mapped to the indexes in the root. */
        private Map<Integer,Integer> indexesFromQueryToRoot = new HashMap<Integer,Integer>();
        
    public RgSearchDescriptor(RgMolecule rgQuery, MolSearchOptions o) throws SearchException {
	    this(rgQuery, o, RgSearchUtil.MAX_COMBINATIONS_FOR_SIMPLE_CASE);
    }


    public RgSearchDescriptor(RgMolecule rgQuery, MolSearchOptions o, int maxCombinations) throws SearchException {
        this.query = rgQuery;
        this.searchOptions = o;
        this.maxCombinations = maxCombinations;

        init(rgQuery);
    }


    private void init(RgMolecule rgQuery) throws SearchException {
	    //	creates the vector of the R node information structures

	    root = rgQuery.getRoot().cloneMolecule();
	    // R nodes must be collected first, because collectRgroupInformation reads rgnodes and
	    // maxRGroupId.
	    collectRNodeInformation(this.query);
                        
	    if (collectRgroupInformation()) {
		    if (RgSearchUtil.rNodesAreUnique(rgQuery)) {
			    this.rgSearchType = RgSearchType.SIMPLE;
		    }
                    else {
                        this.rgSearchType = RgSearchType.COMPLEX;
                    }
	    }
            // The SIMPLE case returns here without collecting chirality, filling sCounts or
            // removing R atoms from the root.
            if (!isSimpleCase()) {
                this.nonChiral = null;
                ArrayList<MolAtom> atoms = null;
                // 1: stereo is ignored
                if(this.searchOptions.getStereoSearchType() != 1){
                    atoms = collectChiralityInformation(rgQuery);
                }
                // Chirality is read from the query, not the root, so it still sees the R atoms
                // that are removed below.
                collectSStarInfoAndRemoveSStarFromRoot();
                RgSearchUtil.removeRgroups(root);
                if (atoms != null) {
                    this.nonChiral = new IntVector();

                    // Looking atoms up after removeRgroups gives their new root indexes; walking
                    // backwards stores them in reverse order.
                    for (int atomIndex = atoms.size()-1; atomIndex >= 0; atomIndex--) {
                        MolAtom atom = atoms.get(atomIndex);
                        int index = getRootIndexFromQueryIndex(rgQuery.indexOf(atom));
                        this.nonChiral.addElement(index);
                    }
                }
            }
    }


    /*
	    ROOT NODES
	    ==========
	    Collects the defined R nodes of the query and maps the indexes of the other
	    query atoms to their indexes in the root.
    */
    private void collectRNodeInformation(Molecule rgQuery) throws SearchException {
	    int n = rgQuery.getAtomCount();
	    // rgIndex holds 1-based R node numbers so that 0 means not an R node; for example the
	    // third R atom gets 3.
	    int[] rgIndex = new int[n]; // > 0: index in rgnodes + 1,
	    //if rgIndex[indexFromQuery]>0 then this node is an R node
	    //if rgIndex[indexFromQuery]==0 this node is not an R node

	    this.rgnodes = new ArrayList<RgNode>();
	    sCounts = new int[n];
	    int rAtomCount = 0;

	    for (int atomIdx = 0; atomIdx < n; atomIdx++) {
		    MolAtom atom = rgQuery.getAtom(atomIdx);
		    // 134: R-group atom
		    if ((atom.getAtno() != 134) || !isDefinedRgroup(rgQuery, atom)) {
		        // Only R atoms are dropped from the root, so each other atom moves down by the
		        // number of R atoms before it. For example, atom 5 after two R atoms becomes root
		        // index 3.
		        indexesFromQueryToRoot.put(atomIdx, atomIdx - rAtomCount );
			continue;
		    }
                    maxRGroupId = Math.max(maxRGroupId, atom.getRgroup());
		    rAtomCount++;
		    rgIndex[atomIdx] = rAtomCount;
	    }

	    // A second pass is needed because ligand lookups read rgIndex, which is only complete
	    // after the first pass.
	    for (int atomIdx = 0; atomIdx < n; atomIdx++) {
		    if (rgIndex[atomIdx] <= 0) {
			    continue;
		    }
		    collectRNodeAtomInformation(rgQuery, atomIdx, rgIndex);
	    }
    }


    private boolean isDefinedRgroup(Molecule rgQuery, MolAtom atom) {
        return ((RgMolecule)rgQuery).findRgroupIndex(atom.getRgroup()) !=  -1;
    }


    /**
     * prisec: 0=prim, 1=sec
     * rgIndex > 0 is the 1-based number of the R node
     * rgIndex=0 for all non-R atoms
     */
    private void collectRNodeAtomInformation(Molecule rgQuery, int atomIdx, int[] rgIndex) throws SearchException {

	    int bidx, prisec = 0;
	    int maxIndex;

	    MolAtom rgAtom = rgQuery.getAtom(atomIdx);
	    int edgeCount = rgAtom.getBondCount();

	    // Only primary and secondary connections have slots, so more than two bonds cannot be
	    // stored.
	    if (edgeCount > 2) {
		    throw new SearchException("Too many connections on R-group.");

	    }
	    RgNode rgnode = new RgNode(rgAtom.getRgroup());
	    rgnode.idx = atomIdx;
	    rgnode.map = RgSearchUtil.getAtomID(rgAtom);
	    rgnode.connections = edgeCount;

	    //	setting the primary and secondary ones: the ligand with the highest index is the secondary
	    maxIndex = 0;
	    // Only the ligand with the highest query index becomes secondary; with a single bond that
	    // ligand is primary.
	    for (bidx = 0; bidx < edgeCount; bidx++) {
		    int index = rgQuery.indexOf(rgAtom.getLigand(bidx));
		    if (index > maxIndex) 
			 maxIndex = index;
	    }
	    for (bidx = 0; bidx < edgeCount; bidx++) {
		    MolBond      rgBond  = rgAtom.getBond(bidx);
		    MolAtom      rgLigand = rgAtom.getLigand(bidx);
		    int     mapId;
		    int     bondType;
		    int index;

		    bondType = rgBond.getType();
		    mapId = RgSearchUtil.getAtomID(rgLigand);
		    index = rgQuery.indexOf(rgLigand);
		    if (rgLigand.getAtno() == 134)
			 mapId = -rgIndex[rgQuery.indexOf(rgLigand)];
		    if (edgeCount > 1 && index == maxIndex) {
			    //	is secondary

			    prisec = 1;
			    rgnode.setSecondaryConnection(mapId, bondType);

		    }
		    else {
			    prisec = 0;
			    rgnode.setPrimaryConnection(mapId, bondType);
		    }
                    // stereo not ignored, double bond stereo not ignored, single bond
                    if ((this.searchOptions.getStereoSearchType() != 1) && (2 != this.searchOptions.getDoubleBondStereoMatchingMode()) && (1 == bondType)) {
			    /*
			    //	if the current node is connected by single bond
			    //	but the neighbors don't have other single bonds
			    //	there is no chance to be involved in chirality
			    */
			    //	if it is an R node, then we store it in rNodeCT

			    int	indexCT2 = index;

			    // If the neighbour across the single bond is another R node, no cis/trans info is
			    // stored for this branch.
			    if (rgIndex [indexCT2] > 0) { // for secondary cases, too
				    continue;
			    }

			    for (int bidxCT2 = 0; bidxCT2 < rgLigand.getBondCount(); bidxCT2 ++) {
				    MolBond			bondCT2 = rgLigand.getBond (bidxCT2);
				    if (bondCT2.getType () != 2) {
					    continue;
				    }
				    if (1 == this.searchOptions.getDoubleBondStereoMatchingMode()) {
                        int flags = bondCT2.getFlags();
                        // In this mode only double bonds with either of these flag bits set are
                        // considered.
                        if ((flags & 0x200) == 0 && (flags & 0x100) == 0) {
                            continue;
						}
                    }
				    MolAtom			ligandCT3 = rgLigand.getLigand (bidxCT2);
				    int		indexCT3 = rgQuery.indexOf (ligandCT3);

				    //	in this case, we store it in this rgnode, to the given
				    //	bidx branches, to the given CT number

				    if (rgIndex [indexCT3] > 0) {
				        continue;
				    }

				    //	storing all CTs that are formed at the second atom of the double bond

				    for (int bidxCT3 = 0; bidxCT3 < ligandCT3.getBondCount(); bidxCT3 ++) {

				        int	tmpBIdxCT3 = bidxCT3;

				        MolBond		bondCT3 = ligandCT3.getBond (tmpBIdxCT3);
				        if (bondCT3.getType () != 1) {
				            continue;
				        }

				        MolAtom	ligandCT4 = ligandCT3.getLigand (tmpBIdxCT3);
				        int	indexCT4 = rgQuery.indexOf (ligandCT4);

				        //	above: ligandCT4 is the second ligand of the second atom of the double bond

				        int	cT = rgQuery.getStereo2 (atomIdx, indexCT2, indexCT3, indexCT4);
                                        if (!RgSearchUtil.isRelevantCT(cT)) {
				            continue;
				        }
				        //	now, store the stereo info in a structure: the values are the atomIDs, except the R node, which are by index

				        int[]	ctInfo = new int[5];

				        ctInfo[0] = cT;
				        ctInfo[1] = RgSearchUtil.getAtomID (rgQuery.getAtom (indexCT2));
				        ctInfo[2] = RgSearchUtil.getAtomID (rgQuery.getAtom (indexCT3));
				        // ctInfo[4] is 1 when the fourth atom has several bonds and its highest
				        // ligand is the double bond atom.
				        ctInfo[4] = 0;
				        if ((rgQuery.getAtom (indexCT4).getBondCount () > 1) && (RgSearchUtil.getHighestLigand(rgQuery, indexCT4) == indexCT3))
				                ctInfo[4] = 1;

				        // The fourth atom is stored by 1-based R node number into rNodeCT,
				        // otherwise by atom ID into rootCT.
				        if (rgIndex [indexCT4] > 0) {
				            ctInfo[3] = rgIndex [indexCT4];
				            rgnode.rNodeCT[prisec].add(ctInfo);
				        }
				        else {
				            ctInfo[3] = RgSearchUtil.getAtomID (rgQuery.getAtom (indexCT4));
				            rgnode.rootCT[prisec].add(ctInfo);
				        }
				    }
			    }
		    }
	    }
	    this.rgnodes.add(rgnode);
    }



    /**
     * Collects R groups information. The RgSearchType can be SIMPLE, COMPLEX, ONLY_UNUSED.
     * It is SIMPLE if there are at most 'maxCombinations' possible combinations, 
     * and there is no additional restriction. 
     * @throws SearchException 
     */
	private boolean collectRgroupInformation() throws SearchException {

	    // Start from SIMPLE; any restriction, too many combinations or no used group downgrades it
	    // below.
	    rgSearchType = RgSearchType.SIMPLE;

	    // Indexed by R-group id minus 1, so the array is one slot larger than needed; ids above
	    // maxRGroupId would overflow it.
	    rgroups = new RgGroup[this.maxRGroupId+1];

	    int rCount = query.getRgroupCount();
	    boolean hasRNode = false;
	    for (int rgroupIndex = 0; rgroupIndex < rCount; rgroupIndex++) {

                    int id = query.getRgroupId(rgroupIndex);
                    
                    // Groups that no R node uses are skipped and leave a null slot.
                    if(!isRGroupFoundOnRoot(id)){
                        continue;
                    }
                    hasRNode = true;
		    RgGroup r = new RgGroup();
			
		    String occurence = query.getRlogicRange(rgroupIndex);
		    boolean restH = RgUtil.isRestH(query, rgroupIndex);
		    int dependency = RgUtil.getDependency(query, rgroupIndex);
                    
		    r.occurence = occurence;
		    r.restH = restH;
		    r.dependency = dependency;

		    //  any non-default condition requires the complex search

		    if ( ! occurence.equals (">0") || restH || (dependency > 0)) {
		        rgSearchType = RgSearchType.COMPLEX;
		    }
				
                    int mCount = query.getRgroupMemberCount(rgroupIndex);

		    for (int y = 0; y < mCount; y++) {

			    Molecule memberMol = query.getRgroupMember(rgroupIndex, y);
                            r.addMember(new RgMember(memberMol.cloneMolecule()));
		    }
                    
		    // A second definition with the same id is rejected instead of replacing the first.
		    if (null != rgroups[id-1]) {
			    throw new SearchException("Duplicate R-group definition.");
		    }
			
		    rgroups[id-1] = r; 
	    }


            MolAtom []atoms = query.getAtomArray();
            // Each R atom multiplies the count by its group's member count; for example two R1
            // atoms with 3 members give 9.
            for(int atomIndex = atoms.length-1; atomIndex >=0; atomIndex--) {
                if(atoms[atomIndex].getAtno() == 134 && isDefinedRgroup(query,atoms[atomIndex])) {
                    int id = atoms[atomIndex].getRgroup();
                    combinations *= rgroups[id-1].members.size();
                }
            }

            if (combinations > maxCombinations) {
                    rgSearchType = RgSearchType.COMPLEX;
            }
	    // With no used group, ONLY_UNUSED takes priority over any earlier type.
	    if(!hasRNode){
                rgSearchType = RgSearchType.ONLY_UNUSED;
	    }
	    return isSimpleCase();
    }
    
    /** 
        @return true if the given id found in rnodes */ 
    private boolean isRGroupFoundOnRoot(int id){
        for(int i = 0; i < this.rgnodes.size(); i++){
            RgNode node = rgnodes.get(i);
            if(node.group == id){
                return true;
            }
        }
        return false;
    }
    
    private ArrayList<MolAtom> collectChiralityInformation(Molecule rgQuery){      
        ArrayList<MolAtom> atoms = new ArrayList<MolAtom>();

        this.chirality = new ArrayList<int[]>();

        int atomCount = rgQuery.getAtomCount();

	    for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
		    MolAtom atom = rgQuery.getAtom(atomIndex);
		    int par= rgQuery.getLocalParity(atomIndex);
		    int atomStereo = getAtomStereo(atom, par);
		    if(atomStereo != 0) {
		        boolean hasRligand = false;

		        int bondCount = atom.getBondCount();

		        int[] ligandAtom = new int[4];
		        int[] ctInfo = new int[10];				

		        for(int y = 0; y<bondCount; y++){
		            MolAtom ligand = atom.getLigand(y);
		            int atno = ligand.getAtno();
		            ligandAtom[y] = rgQuery.indexOf(ligand);
		            if(atno == 134){
		                hasRligand = true;
		                // R ligands are stored as a negative R node index, minus 1000 more when
		                // this atom is that R node's highest ligand. For example, node 2 gives -2
		                // or -1002.
		                ctInfo[y+1] = - getRNodeIndex(ligandAtom[y]);
		                if(rgQuery.getAtom(ligandAtom[y]).getBondCount() > 1 && 
		                        RgSearchUtil.getHighestLigand(rgQuery,ligandAtom[y]) == atomIndex){
		                    ctInfo[y+1] -= 1000;
		                }
		            }
		            else {
		            	if (atno == 1)
					ligandAtom[y] = Integer.MAX_VALUE;
		                ctInfo[y+1] = RgSearchUtil.getAtomID(ligand);
		            }
		        }
			if (hasRligand) {
		        	// An implicit H fills the fourth ligand slot with MAX_VALUE, also ranking
		        	// last.
		        	if (atom.getImplicitHcount() > 0) {
		    			ligandAtom[3] = Integer.MAX_VALUE;
		    			ctInfo[4] = Integer.MAX_VALUE;
		        	}
	                int parSign = MolAtom.paritySign(ligandAtom[0], ligandAtom[1], ligandAtom[2], ligandAtom[3]);
				
				for (int y = 0; y < bondCount; y++) {
					MolBond bond = atom.getBond (y);
					int flags = bond.getFlags();
					// Reset the 0x30 bits of the bond flags
					flags &= (~0x30);
					bond.setFlags(flags);
				}
				ctInfo[5] = par;
				ctInfo[6] = parSign;
				ctInfo[7] = atomStereo;
				ctInfo[8] = atom.getStereoGroupType ();
				ctInfo[9] = atom.getStereoGroupNumber ();

				// The stereo group type is reset after ctInfo[8] has saved it.
				atom.setStereoGroupType (0); 

	                        ctInfo[0] = RgSearchUtil.getAtomID(atom);
				atoms.add(atom);
		                this.chirality.add(ctInfo);
			}
		    }
	    }
        return atoms;
    }
    
    
    private int getRNodeIndex(int idx){
        int rgnodeCount = this.rgnodes.size();		
        for(int rgnodeIndex = 0; rgnodeIndex < rgnodeCount; rgnodeIndex++){	
            if((this.rgnodes.get(rgnodeIndex)).idx == idx){
                return rgnodeIndex;
            }				
        }
        // -1 when no node has this index, which becomes +1 after negation at the caller.
        return -1;
    }
      

	/*
		For root atoms with s* and R node ligands: s* is replaced by s=any (-1) and
		the substitution count without the R node ligands is stored in sCounts.
	*/

	 private void collectSStarInfoAndRemoveSStarFromRoot(){
        MolAtom atom;
        int atomIndex;
        int bondCount;
        int sCount;
        int rNodeLigands;

        int atomCount = this.root.getAtomCount();

        for (atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            atom = root.getAtom(atomIndex);
            rNodeLigands = RgSearchUtil.getRNodeLigandsCount(atom);

            // get the s* (== -2)
            if (rNodeLigands != 0 && atom.getQPropAsInt("s") == -2) {
                atom.setQProp("s", -1);
                
                bondCount = atom.getBondCount();
                // For example, 4 bonds, 1 explicit H and 1 R ligand give sCount 2.
                sCount = bondCount - atom.getExplicitHcount();
				
                // get the accepted expl_H count

                sCount -= rNodeLigands;
                // The index assumes atom IDs are 1-based and at most the query atom count.
                sCounts[RgSearchUtil.getAtomID(atom)-1] = sCount;
            }
        }
    }

	private static int getAtomStereo(MolAtom atom, int parity) {
		int c, i;

		switch(parity) {
		case 1:	case 2:
		case 5: case 6:
			// Parities 1, 2, 5 and 6 map to 32; parity 3 maps to 64 only with a bond whose stereo1
			// value is 48; otherwise 0 means no stereo.
			return 32;
		case 3:
			c = atom.getBondCount();
			for (i = 0; i < c; i++) {
				MolBond bond = atom.getBond(i);
				// 48: stereo bond flag checked on the atom's bonds
				if (bond.getStereo1(atom) == 48) {
					return 64;
				}
			}
			return 0;
		}
		return 0;
	}

    /*
     * Methods for search descriptor handling.
     */

    /** Returns SIMPLE if all the rnodes may seem like the same for a searchable atom,
     * and the maximum possible combinations are not reached.
     * COMPLEX means usually any possible group combinations, up to the maximum possible combinations.
     * There can be a special case of "ONLY_UNUSED" when there is no used R-group in the source.
     * @return the search type
     */
    public RgSearchType getRgSearchType() {
        return rgSearchType;
    }

    /** Returns true if the type of the source is SIMPLE */
    public boolean isSimpleCase() {
        return rgSearchType == RgSearchType.SIMPLE;
    }
    
    int getRootIndexFromQueryIndex(int indexOfQuery) {
        // Unboxing throws for an R atom index, because only non-R atoms are in the map.
        return indexesFromQueryToRoot.get(indexOfQuery);
    }
}
