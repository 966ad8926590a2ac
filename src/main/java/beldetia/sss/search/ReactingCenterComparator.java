/*
 * Bond comparator for substructure search that checks the reacting-center flags of query bonds
 * against how each target bond changes in a reaction. When a target is set, initReaction runs the
 * target through Reaction and records a change code for each target bond in tRc. compareBonds maps
 * both bond indices back to the original molecules and compares the query flag with that code.
 * Target bonds with no original index, the implicit-H bonds, get their code by comparing hydrogen
 * counts on atoms that share an atom map. A target that is not an RxnMolecule turns the check off.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.reaction.Reaction;
import beldetia.reaction.ReactionException;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.util.Arrays;


public class ReactingCenterComparator extends MolComparator {

	/**
	 * tRc is indexed by target bond: 0 means unchanged, 8192 means the bond is on one side only,
	 * 12288 means its type changed.
	 */
	int[] qRc;
	int[] tRc;
	
	Reaction reaction = null;
	
	/**
	 * When false, compareBonds accepts every bond pair.
	 */
	private boolean isReaction = true;
	
	// reacting center flags of a bond: bits 0xf000
	private boolean hasRc(Molecule m) {
		int nb = m.getBondCount();
		for (int i=0; i < nb; i++) {
			int rc = m.getBond(i).getFlags() & 0xf000;
			if (rc != 0) return true;
		}
		return false; 
	}
	
	@Override
	public void setTarget(Molecule t) {
		super.setTarget(t);
		if (t != null) {
			initialize();
		}
	}
	
	public void initialize() {
		initReaction(target);
	}
	
	private void initReaction(Molecule t) {
		
		// tRc is left as it was here, but compareBonds does not read it while isReaction is false.
		if (!(t instanceof RxnMolecule)) {
			reaction = null;
			isReaction = false;
			return;
		}
		isReaction = true;
		reaction = new Reaction();
		try {
			reaction.setRequiredData(2);
			reaction.setReaction(t, false, false, false);
		} catch (ReactionException e) {
			e.printStackTrace();
		}
		
		int[][] cbd = reaction.getChangingBondData(false);
		int bc = t.getBondCount();
		
		tRc = ArrayTools.initArray(tRc, bc);
		// Reset first, so bonds absent from the changing-bond data read as unchanged.
		Arrays.fill(tRc, 0, bc, 0);
		
		// 8192: bond only on one side of the reaction,
		// 12288: bond on both sides with changed type
		for (int i=0; i < cbd.length; i++) {
			int[] cbdr = cbd[i];
			int reactantBond = cbdr[0];
			int productBond = cbdr[3];
			
			// Example: reactant bond 5 with product index -1 gives tRc[5] = 8192.
			if (reactantBond == -1 && productBond == -1) continue;
			if (reactantBond == -1) tRc[productBond] = 8192;
			else if (productBond == -1) tRc[reactantBond] = 8192;
			else {
				tRc[reactantBond] = 12288;
				tRc[productBond] = 12288;
			}
		}
		
		
		
		
	}
	
	@Override
	public boolean compareBonds(int b1, int b2) {
			
		// A result of -1 means the query bond has no original bond (an implicit H), so it matches
		// anything.
		int b1m = getOrigQueryBond(b1);
		
		//implicit H case
		if (b1m == -1) return true;
		
		MolBond b = query.getBond(b1m);
		int rc;
		
		if (((rc = (b.getFlags() & 0xf000)) == 0) || !isReaction) return true;
		
		int b2m = getOrigTargetBond(b2);
		
		//implicit H case
		int trcv;
		if (b2m == -1) trcv = calculateImplicitHReactingCenterValue(b2);
		else trcv = tRc[b2m];
		
		
		// 4096 and 16384 need any change, 20480 and 24576 need none, and any other flag value
		// matches. A query flag of 8192 against a target code of 12288 fails.
		switch (rc) {
			case 4096:
			case 16384: return (trcv != 0);
			case 8192:  return (trcv == 8192);
			case 12288:  return (trcv == 12288);
			case 20480:
			case 24576: return (trcv == 0);
		}
		
		
		return true;
	}


	/**
	 * Example: mapped atom 3 carries two hydrogens on one side and one on the other, which gives
	 * 8192.
	 */
	private int calculateImplicitHReactingCenterValue(int bInt) {
		int a1 = getOrigTargetAtom1(bInt);
		int a2 = getOrigTargetAtom2(bInt);
		
		int heavyAtom = a1;
		if (heavyAtom == -1) heavyAtom = a2;
		if (heavyAtom == -1) return 0;
		MolAtom heavyMA = target.getAtom(heavyAtom);
		int heavyMap = heavyMA.getAtomMap();
		if (heavyMap == 0) return 0;
		
		int corrHeavyAtom = getCorrespondingAtom(heavyMap, heavyAtom);
		if (corrHeavyAtom == -1) return 0;
		
		int hCount1 = heavyMA.getImplicitHcount() + heavyMA.getExplicitHcount();
		
		MolAtom corrMA = target.getAtom(corrHeavyAtom);
		int hCount2 = corrMA.getImplicitHcount() + corrMA.getExplicitHcount();

		if (hCount1 != hCount2) return 8192;
		
		return 0; 
	}

	// finds the other atom with the same atom map
	private int getCorrespondingAtom(int heavyMap, int heavyAtom) {
		int corrHeavyAtom = -1;
		for (int i=0; i< target.getAtomCount(); i++) {
			int map2 = target.getAtom(i).getAtomMap();
			// If several atoms share the map, the last one found wins.
			if (map2 == heavyMap && i != heavyAtom) corrHeavyAtom = i;
		}
		return corrHeavyAtom;
	}
	
	@Override
	public int isUsefulForQuery() {
		// Returns 1 only when exact bond matching is off and the query carries reacting-center
		// flags.
		if ((!searcher.searchOptions.isExactBondMatching()) && hasRc(query)) return 1;
		return 2;
	}

	
	@Override
	public int isUsefulForTarget() {
				
		// Returns 0 when the target's simplified molecule is an RxnMolecule, and 2 otherwise.
		if (target.getSimplifiedMolecule() instanceof RxnMolecule) {
			return 0;
		}
		return 2;
	}
	
}
