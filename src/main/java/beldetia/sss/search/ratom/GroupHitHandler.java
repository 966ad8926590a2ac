package beldetia.sss.search.ratom;

import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SimpleSearcher;
import beldetia.sss.search.SimpleSearcherFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.logging.Logger;

/**
 * Group handling utility class. Aggregates all group handling functions used
 * by the searchers to process R atoms collectively.
 *
 */
public class GroupHitHandler {
	private final static Logger logger = Logger.getLogger(GroupHitHandler.class.getName());

	/**
	 * Defaults until setSearchOptions copies real options in; the derived flags below must be
	 * refreshed with it.
	 */
	private MolSearchOptions searchOptions = new MolSearchOptions(2);
	private boolean bridgingRAllowed = searchOptions.isBridgingRAllowed();
	private boolean RLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
	private boolean fullSearch = (searchOptions.getSearchType() == 4);
	private SimpleSearcher fullSearcher = null;
	private SimpleSearcher ligandSearcher = null;
	private Molecule query = null;
	private Molecule target = null;
	private int[] excludedTargetAtoms = null;

	private int[] querySameRMap = null;
	private boolean querySameRMapInited = false;
	private boolean targetInitialized = false;

	private LigandHandler ligandHandler = new LigandHandler();

	public void setSearchOptions(SearchOptions options, boolean fullSearch) {
		// Options are copied into this handler's own instance so the search-type changes made
		// later never reach the caller's object.
		options.clonecopy(this.searchOptions);
		this.bridgingRAllowed = searchOptions.isBridgingRAllowed();
		this.RLigandEqualityCheck = searchOptions.getRLigandEqualityCheck();
		this.fullSearch = fullSearch;
	}

	public void setQuery(Molecule query, int[] excludedQueryAtoms) {
		this.query = query;
		// Cleared so the same-R map is rebuilt lazily for the new query.
		this.querySameRMap = null;
		this.querySameRMapInited = false;
		ligandHandler.setQuery(query);
		ligandHandler.setExcludedQueryAtoms(excludedQueryAtoms);
	}

	public void setTarget(Molecule target, int[] excludedAtoms) {
		this.target = target;
		this.excludedTargetAtoms = excludedAtoms;
		// Forces isMatching to hand the new target to the full searcher again.
		this.targetInitialized = false;
		ligandHandler.setTarget(target);
	}

	/**
	 * Maps each R atom to the first earlier R atom with the same positive R-group id, itself
	 * otherwise, and non-R atoms to -1. The map is kept only if some pair shares an id, so null
	 * means no repeated R-groups. Example: R1 at 3 and 7 gives map[3]=3, map[7]=3.
	 */
	private void initQuerySameRMap() {
		int[] map = null;
		int count = query.getAtomCount();
		for (int i = 0; i < count; i++) {
			MolAtom atom = query.getAtom(i);
			if (atom.getAtno() == 134) {
				int rid = atom.getRgroup();
				// The first R atom only creates the map and refers to itself; it needs no search.
				if (map == null) {
					map = new int[count];
					Arrays.fill(map, -1);
					map[i] = i;
					continue;
				}
				map[i] = i;
				if (rid > 0) {
					//search for reference r-group
					for (int j = 0; j < i; j++) {
						if (map[j] == j && query.getAtom(j).getRgroup() == rid) {
							map[i] = j;
							this.querySameRMap = map;
							break;
						}
					}
				}
			}
		}
		querySameRMapInited = true;
	}

	/**
	 * Checks if target atoms match the query limitations of the current group hit
	 * (match total number, attachment to equal r-ligands).
	 * @param groupHit The array of indexes of target atoms matched to specific query atoms (R atoms).
	 * @param checkMatching Verifies matching of target atoms.
	 * @return true if valid group hit.
	 */
	public boolean isValidGroupHit(int[][] groupHit, boolean checkMatching) throws SearchException {
		// Skips ligand conversion when neither matching, full search nor the equality check
		// applies, or when the query is known to have no repeated R-groups.
		if (!checkMatching && !fullSearch &&
				(!RLigandEqualityCheck || (this.querySameRMapInited && this.querySameRMap == null))) {
			return true;
		}
		if (!ligandHandler.convertToLigands(groupHit, this.fullSearch)) {
			logger.fine("convertToLigands() failed");
			return false;
		}

		if (RLigandEqualityCheck && !checkRLigandEquality()) {
			logger.fine("checkRLigandEquality() failed");
			return false;
		}

		if (checkMatching && !isMatching(groupHit)) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if ligands occurring on equal r-atoms in the target are matchable to
	 * the corresponding multiply occurring ligands of the query
	 */
	private boolean checkRLigandEquality() throws SearchException {
		if (!querySameRMapInited) {
			initQuerySameRMap();
		}

		if (querySameRMap == null) {
			return true;
		}

		Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
		boolean[] processed = new boolean[querySameRMap.length];

		// Walks backwards so each group is handled from its highest index; processed keeps a
		// group's target from being reloaded or rechecked.
		for (int i = querySameRMap.length - 1; i >= 0; i--) {
			int t = querySameRMap[i];
			if (t == -1 || t == i || processed[t]) {
				continue;
			}
			assert t < i;
			assert querySameRMap[t] == t;
			Molecule targetLigand = queryToRLigand[t];
			for (int j = i; j > t; j--) {
				if (querySameRMap[j] != t) {
					continue;
				}
				Molecule queryLigand = queryToRLigand[j];
				// Identical or both empty ligands match trivially, so no search is run.
				if (queryLigand == targetLigand || (queryLigand.isEmpty() && targetLigand.isEmpty())) {
					continue;
				}
				if (ligandSearcher == null) {
					// Created once; search type 5 is written into the shared options before they
					// are applied.
					ligandSearcher = SimpleSearcherFactory.createAromatizedSearcher();
					searchOptions.setSearchType(5);
					ligandSearcher.setSearchOptions(searchOptions);
				}
				if (!processed[t]) {
					// The reference ligand is set as target once per group and reused for every
					// other member.
					ligandSearcher.setTarget(targetLigand);
					processed[t] = true;
				}
				ligandSearcher.setQuery(queryLigand);
				if (ligandSearcher.findNextHit() == null) {
					return false;
				}
			}
			processed[t] = true;
		}
		return true;
	}

	/**
	 * Checks whether the target atoms matched to the query atoms can match together, taking into account
	 * the entire query structure.
	 * 
	 * @param groupHit Array of indexes of matched target atoms for each query atom. Each R atom should contain
	 *                 only one item in this array.
	 * @return Boolean value indicating whether the target atoms can match together.
	 */
	private boolean isMatching(int[][] groupHit) throws SearchException {
		// Built on first use with search type 7; the target is set only once per setTarget.
		if (this.fullSearcher == null) {
			fullSearcher = SimpleSearcherFactory.createAromatizedSearcher();
			searchOptions.setSearchType(7);
			fullSearcher.setSearchOptions(searchOptions);
		}

		if (!targetInitialized) {
			fullSearcher.setTarget(target, excludedTargetAtoms);
			targetInitialized = true;
		}

		// The query is cloned so fusing ligands and removing R atoms leave the original untouched.
		Molecule fullQuery = query.cloneMolecule();
		MolAtom[] baseQueryAtoms = fullQuery.getAtomArray();
		ArrayList<MolAtom> anyAtoms = new ArrayList<MolAtom>();

		Molecule[] queryToRLigand = ligandHandler.getQueryToRLigand();
		for (int i = 0; i < queryToRLigand.length; i++) {
			if (queryToRLigand[i] == null) {
				continue;
			}
			// With bridging R allowed one ligand may sit on several R atoms, so it is fused only
			// at its first occurrence.
			if (bridgingRAllowed && this.indexOf(queryToRLigand, queryToRLigand[i]) < i) {
				continue;
			}

			Molecule fragment = queryToRLigand[i].cloneMolecule();
			ligandHandler.getAttachmentAtoms(anyAtoms, fragment);
			fullQuery.fuse(fragment, false);

			for (MolAtom anyAtom : anyAtoms) {
				int queryIndex = ligandHandler.getAttachQueryIndex(anyAtom);
				MolAtom baseQueryLigand = baseQueryAtoms[queryIndex];
				assert (anyAtom.getBondCount() == 1);
				MolAtom attachAtom = anyAtom.getBond(0).getOtherAtom(anyAtom);
				// Each attachment placeholder is swapped for a copy of the original query bond,
				// joining the ligand straight to the query atom the R atom was bonded to.
				MolBond attachQueryBond = baseQueryAtoms[i].getBondTo(baseQueryLigand);
				MolBond attachBond = attachQueryBond.cloneBond(attachAtom, baseQueryLigand);
				fullQuery.removeAtom(anyAtom);
				fullQuery.add(attachBond);
			}
			ligandHandler.clearAttachQueryIndexes(queryToRLigand[i]);
			// The R atom goes after its ligand is wired in, since the bond copy above reads its
			// bonds.
			fullQuery.removeAtom(baseQueryAtoms[i]);
		}

		fullSearcher.setQuery(fullQuery);

		// Non-R, non-excluded query atoms are pinned to their hit target atom, so the full search
		// only confirms this hit; each must have exactly one target atom.
		for (int i = 0; i < baseQueryAtoms.length; i++) {
			MolAtom atom = baseQueryAtoms[i];
			if (atom.getAtno() != 134 &&
					!ligandHandler.isExcludedQueryAtomIndex(i)) {
				int index = fullQuery.indexOf(atom);
				assert (index != -1);
				assert (groupHit[i].length == 1);
				fullSearcher.addMatch(index, groupHit[i][0]);
			}
		}

		return (fullSearcher.findNextHit() != null);
	}

	public void reorderGroups(int[][] groupHit) {
		for (int[] group : groupHit) {
			// Multi-atom groups are sorted so equal hits compare identically before ligand
			// reordering.
			if (group.length > 1) {
				Arrays.sort(group);
			}
		}
		ligandHandler.reorderGroups(target, groupHit);
	}
	
	/**
	 * Compares by reference, not by molecule equality; -1 when absent.
	 */
	private static int indexOf(Molecule[] mols, Molecule mol) {
		for (int i = 0; i < mols.length; i++) {
			if (mols[i] == mol) {
				return i;
			}
		}
		return -1;
	}
}
