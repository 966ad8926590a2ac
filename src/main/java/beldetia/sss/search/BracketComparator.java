package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.MixtureUtil;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.sss.search.bracket.MixtureSearchUtil;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;

/**
 * Atom comparator that requires query and target atoms to lie in matching mixture and polymer
 * S-groups, level by level, with lazily built per-molecule index tables.
 */
public class BracketComparator extends MolComparator {

   /**
    * For each query atom, the indices of the relevant S-groups containing it.
    */
   protected int [][] qSgInd = null;
   private boolean isQInitialized=false;
   /**
    * SgCom[ind] = component number of (sgroup)
    */
   protected int [] qSgCom = null;
   /**
    * For each target atom, the indices of the relevant S-groups containing it.
    */
   protected int [][] tSgInd = null;
   private boolean isTInitialized=false;
   /**
    * SgCom[ind] = component number
    */
   protected int [] tSgCom = null;
   /**
    * Cache of S-group pair results: -1 not yet computed, 0 not matching, 1 matching.
    */
   private int [][] sgMap = null;
   private boolean checkMix=false;
   private boolean checkPoly=false;
   IntVector neededTypes = null;
   private boolean isPerfectSearch = false;

   boolean isUseful(Molecule q, StructureSearch s) {
	   checkMix = s.getSearchOptions().isMixSgroupMatching();
	   checkPoly = s.getSearchOptions().isPolymerMatching();
	   return (checkMix && MixtureUtil.hasComponentSgroup(q))  || 
			   (checkPoly && PolymerUtil.hasPolymerSgroup(q));
   }
	@Override
	public int isUsefulForQuery() {
        if(!MixtureUtil.hasComponentSgroup(query) && !PolymerUtil.hasPolymerSgroup(query)){
            return 1;
        }else{
            return 0;
        }
	}

	@Override
	public int isUsefulForTarget() {
        if(!MixtureUtil.hasComponentSgroup(target) && !PolymerUtil.hasPolymerSgroup(target)){
            return 2;
        }else{
            return 0;
        }
	}
	
	@Override
	public void setQuery(Molecule q) {
		super.setQuery(q);
		// Forces the query tables to be rebuilt on the next compare call.
		isQInitialized=false;
	}
	
	@Override
	public void setTarget(Molecule t){
		super.setTarget(t);
		isTInitialized=false;
	}
	
	final void initialize(){
		// Either side changed, so the option-dependent type list and the pair cache, sized by both
		// S-group counts, must be rebuilt.
		if(!isQInitialized || !isTInitialized){
			checkMix = searcher.getSearchOptions().isMixSgroupMatching();
			checkPoly = searcher.getSearchOptions().isPolymerMatching();
			neededTypes = new IntVector();
			if(checkMix) {
				MixtureUtil.getRelevantTypes(neededTypes);
			}
			if(checkPoly) {
				PolymerUtil.getRelevantTypes(neededTypes);
			}
			
			// Fresh int arrays start at 0, meaning not matching, so every cell is filled with -1
			// so that it is computed on first use.
			sgMap = new int[query.getSgroupCount()][target.getSgroupCount()];
			for (int i = 0; i < sgMap.length; i++) {
				sgMap[i] = ArrayTools.initArrayAndFill(sgMap[i], sgMap[i].length, -1);
			}
			isPerfectSearch = searcher.getSearchOptions().isPerfectSearchType();

		}
		if(!isQInitialized){
			qSgInd = initSgroupData(query, qSgInd, neededTypes);
			qSgCom = initComponentNum(query, qSgCom);
			isQInitialized=true;
		}
		if(!isTInitialized){
			tSgInd = initSgroupData(target, tSgInd, neededTypes);
			tSgCom = initComponentNum(target, tSgCom);
			isTInitialized=true;
		}
	}
	
	private int [] initComponentNum(Molecule m, int [] sgCom){
		int sgNum = m.getSgroupCount();
		int [] compNum = new int[sgNum];
		for (int i = 0; i < sgNum; i++) {
			Sgroup sg = m.getSgroup(i);
			compNum[i] = MixtureUtil.getComponentNum(sg);
		}
		return compNum;
	}
	
	/**
	 * Initializes Sgroup Data index array.
	 * @param m the molecule
	 * @param sgInd the previous index array (replaced)
	 * @param types the relevant S-group types
	 * @return for each atom, the indices of the relevant S-groups containing it
	 */
	public static int[][] initSgroupData(Molecule m, int [][] sgInd, IntVector types){
		int sgNum = m.getSgroupCount();
		int aNum = m.getGraphUnion().getAtomCount();
		boolean [] doneSg = new boolean[sgNum];
		// Parents recurse into children before adding their own index, so each atom lists inner
		// S-groups before outer ones; doneSg keeps shared children from being processed twice.
		doneSg = ArrayTools.initArray(doneSg, sgNum);
		IntVector [] tempInd = new IntVector[aNum];
		for (int i = 0; i < aNum; i++) {
			tempInd[i] = new IntVector();
		}
		for (int i = 0; i < sgNum; i++) {
			if(!doneSg[i]){
				setAtomsSgData(m.getSgroup(i), tempInd, m, doneSg, types);
			}			
		}
		
		sgInd = new int[aNum][];

		for (int i = 0; i < aNum; i++) {
			sgInd[i]=tempInd[i].toArray();
		}
		
		return sgInd;
		
	}
	
	/**
	 * Sets the correct data for every atom. (called by initSgroupData -> recursive)
	 * @param sgroup the S-group to process, children first
	 * @param tempInd per-atom S-group index lists to fill
	 * @param m the molecule
	 * @param doneSg marks the S-groups already processed
	 * @param types the relevant S-group types
	 */
	
	private static void setAtomsSgData(Sgroup sgroup,IntVector [] tempInd, Molecule m,boolean [] doneSg,
			IntVector types){
		int sgInd=-1;
		for (int i = 0; i < m.getSgroupCount(); i++) {
			if(m.getSgroup(i)==sgroup){
				sgInd=i;
				break;
			}
		}
		// The S-group must belong to m; otherwise the structure is inconsistent.
		if(sgInd==-1){
			throw new IllegalArgumentException("Bad sgroup structure.");
		}
		if(doneSg[sgInd]){
			return;
		}
		doneSg[sgInd]=true;
		for (int i = 0; i < sgroup.getChildSgroupCount(); i++) {
			setAtomsSgData(sgroup.getChildSgroup(i), tempInd, m, doneSg, types);
		}
		int type = sgroup.getType();
		// Children are still visited for irrelevant types, so relevant S-groups nested inside them
		// are recorded.
		if(!types.contains(type)) return;
		for (int i = 0; i < sgroup.getAtomCount(); i++) {
			int aInd = m.indexOf(sgroup.getAtom(i));
			tempInd[aInd].add(sgInd);
		}
	}

	@Override
	public boolean compareAtoms(int a1, int a2){
		initialize();

		int oaq1 = getOrigQueryAtomOrNeighbour(a1);
		int oat1 = getOrigTargetAtomOrNeighbour(a2);

		// if not original graphunion atom
		if(oaq1 == -1 || oat1 == -1){
			// Atoms added by the search that have no original atom or neighbour are not restricted
			// by brackets.
			return true;
		}
		
		int [] qSgV = qSgInd[oaq1];
		int [] tSgV = tSgInd[oat1];	
		
		// The query atom is in more relevant S-groups than the target atom, so some query bracket
		// level has no counterpart.
		if(qSgV.length>tSgV.length){
			return false;
		}
		boolean matching=true;
		int level=0;
		for (level = 0; level < qSgV.length && matching; level++) {
			int qInd = qSgV[level];
			int tInd = tSgV[level];
			// The i-th query S-group of the atom is compared with the i-th target S-group,
			// innermost first.
			if(sgMap[qInd][tInd]==1){continue;}
			if(sgMap[qInd][tInd]==-1){
				Sgroup qSg = query.getSgroup(qInd);
				Sgroup tSg = target.getSgroup(tInd);
				if(PolymerUtil.isPolymerSgroup(qSg)){
					sgMap[qInd][tInd] = PolymerMatcher.areMatching(qSg, tSg, searcher.getSearchOptions()) ? 1 : 0;
				} else if(MixtureUtil.isMixForSgroup(qSg)){
					sgMap[qInd][tInd] = MixtureSearchUtil.areMatching(qSg, tSg, qSgCom[qInd], tSgCom[tInd]) ? 1 : 0;
				}
				if(sgMap[qInd][tInd] == 1 && !areMatchingAttachedData(qSg, tSg)) {
					sgMap[qInd][tInd] = 0;
				}
			}
			matching = (sgMap[qInd][tInd]==0) ? false : true;
		}
		if(!matching){
			// On a mismatch, every pair checked so far is cached as 0, including pairs that had
			// matched before.
			for (int i = 0; i <= level-1; i++) {
				sgMap[qSgV[i]][tSgV[i]]=0;
			}
		}
		
		// test polymer crossing bonds
		if(searcher.polymerMatcher != null) {
			matching &= searcher.polymerMatcher.compareCrossings(oaq1, oat1);
		}		
		
		return matching;
	}
	
	
	private boolean areMatchingAttachedData(Sgroup qSg, Sgroup tSg){
		int attMatching = searcher.getSearchOptions().getAttachedDataMatch();
		if(attMatching == 0) {
			return true;
		}
		boolean isExactMatch = attMatching == 2;
		
		ArrayList<DataSgroup> qList = new ArrayList<DataSgroup>();
		ArrayList<DataSgroup> tList = new ArrayList<DataSgroup>();
		Sgroup ch;
		for (int i = 0; i < qSg.getChildSgroupCount(); i++) {
			ch = qSg.getChildSgroup(i);
			if(ch instanceof DataSgroup) {
				qList.add((DataSgroup)ch);
			}
		}
		
		for (int i = 0; i < tSg.getChildSgroupCount(); i++) {
			ch = tSg.getChildSgroup(i);
			if(ch instanceof DataSgroup) {
				tList.add((DataSgroup)ch);
			}			
		}
		
		return DataSgroupComparator.areCompatibleLists(qList, tList, isExactMatch);
		
	}

	/** Falls back to the neighbour's original index when the atom has none. */
	private int getOrigTargetAtomOrNeighbour(int a2) {
		int oat1 = getOrigTargetAtom(a2);
		if(oat1==-1){
			oat1 = getOrigTargetNeighbour(a2);
		}
		return oat1;
	}
	/** Falls back to the neighbour's original index when the atom has none. */
	private int getOrigQueryAtomOrNeighbour(int a1) {
		int oaq1 = getOrigQueryAtom(a1);
		if(oaq1==-1){
			oaq1 = getOrigQueryNeighbour(a1);
		}
		return oaq1;
	}
	
	public int getSearchIndOfAtom(int a1, boolean isQuery){
		return isQuery ? searcher.sub.idxAtomInMatomArray[a1]:searcher.idxAtomInMatomArray[a1];
	}

	@Override
	public boolean compareHit(int[] internalHit, int internalHitLength) {
		initialize();
		int lqii = internalHitLength-1;
		// Hit values are stored as one-based target indices, so 1 is subtracted; the last hit
		// entry is the newest mapped pair.
		int ltii = internalHit[internalHitLength-1]-1;
		int lqmi = getOrigQueryAtomOrNeighbour(lqii);
		int ltmi = getOrigTargetAtomOrNeighbour(ltii);
		if(lqmi == -1 || ltmi == -1) return true;
		int lqbl = qSgInd[lqmi].length;
		int level =0;
		for (int i = 0; i < internalHitLength-1; i++) {
			int cqmi = getOrigQueryAtomOrNeighbour(i);
			int ctii = internalHit[i] - 1;
			int ctmi = getOrigTargetAtomOrNeighbour(ctii);
			if(ctmi == -1 || cqmi==-1) continue;
			int cqbl = qSgInd[cqmi].length;
			// Past the query's bracket depth, both target atoms must either have no further
			// brackets or share the next one.
			if(!checkTargetUpperBrackets(cqmi,lqmi,ctmi,ltmi)){
				return false;
			}
			// Walks the two query atoms' S-group lists aligned from the outermost end; level skips
			// outer levels already found shared for earlier atoms.
			for (int j = cqbl-1-level;j>=0 && lqbl-cqbl+j>=0; j--) {
				int cQSg = qSgInd[cqmi][j];
				int lastQBracketDepth = lqbl-cqbl+j;
				int lQSg = qSgInd[lqmi][lastQBracketDepth];	
				int cTSg = tSgInd[ctmi][j];
				int lTSg = tSgInd[ltmi][lastQBracketDepth];
				
				// A bracket shared in the query must be shared in the target, and separate query
				// brackets must stay separate.
				if(cQSg == lQSg){
					if(cTSg != lTSg){
						return false;
					}
					level++;
				} else {
					if(cTSg == lTSg){
						return false;
					}
					// if the level above is the same bracket
					if(j<cqbl-1 && lastQBracketDepth <lqbl-1  && 
							qSgInd[cqmi][j+1] == qSgInd[lqmi][lastQBracketDepth+1]){
						// compare components
						int cQCom = qSgCom[cQSg];
						int lQCom = qSgCom[lQSg];
						int cTCom = tSgCom[cTSg];
						int lTCom = tSgCom[lTSg];
						// Sibling brackets under a common parent must keep the same component
						// order in the target, so a reversed order fails.
						if((cQCom > lQCom && cTCom < lTCom) ||(cQCom < lQCom && cTCom > lTCom)){
							return false;
						}
					}							
				}
			}			
		}
		// test polymer crossing bonds
		if(searcher.polymerMatcher != null && !searcher.polymerMatcher.checkHit(internalHit,internalHitLength)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks that the two target atoms are either both free of brackets beyond the
	 * bracket levels of their query atoms, or are enclosed in the same bracket at that level.
	 * @param cqmi current query atom index
	 * @param lqmi last query atom index
	 * @param ctmi current target atom index
	 * @param ltmi last target atom index
	 * @return whether the upper target brackets are consistent
	 */
	private boolean checkTargetUpperBrackets(int cqmi, int lqmi, int ctmi, int ltmi) {
		int currLen = qSgInd[cqmi].length;
		int lastLen = qSgInd[lqmi].length;
		// When both target atoms have no brackets beyond the query depth, they are consistent;
		// when only one has more, they are not.
		if(tSgInd[ctmi].length <= currLen && tSgInd[ltmi].length <= lastLen) return true;
		if(tSgInd[ctmi].length > currLen && tSgInd[ltmi].length > lastLen){
			return (tSgInd[ctmi][currLen] == tSgInd[ltmi][lastLen]);
		}else{
			return false;
		}
	}
}
