/*
 * Base for homology matchers where each critical part is a single atom. The constructor turns off
 * the lazy, multi-optional, neighbouring and ligand flags of HomologyMatcher. findCriticals stores
 * each mappable matched atom as a one-atom part, and getPossibleBorderAtoms pairs that atom with
 * its neighbours. Subclasses set homologyType and supply isInitialAtom.
 */
package beldetia.sss.search.homology.atomic;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.HomologyMatcher;

/**
 * Generic H group checker for atomic homologies.
 */
public abstract class AtomicMatcher extends HomologyMatcher {
    public AtomicMatcher(final int hgIdx, final HomologySGSearch searchObj) {
    	super(hgIdx, searchObj);

    	lazyInit           = false;
    	multiOptional      = false;
    	neighbouringCritical = false;
    	ligandOnOptional   = false;
    }

    /**
     * Each atom is its own critical part.
     */
    protected void findCriticals() {
    	final IntVector atoms = new IntVector();

    	// Indexes run from 0 to getAtomCountMatched()-1 and are kept in that order, so
    	// criticalParts[k][0] is the k-th mappable atom.
    	for (int i = 0; i < searcher.getAtomCountMatched(); i++) {
			if (isHgMappable(i)) {
				atoms.add(i);
			}
    	}

    	criticalParts = new int[atoms.size()][1];
    	for (int i = 0; i < criticalParts.length; i++) {
    		criticalParts[i][0] = atoms.get(i);
    	}
    }

	/**
	 * Nothing to expand, since a critical part is already one atom.
	 */
	protected void expandCritical(int critInd) {}

    /**
     * The atom plus its neighbours.
     */
	public int[][] getPossibleBorderAtoms(int critInd) {
		int[][] ret;

		// Returns null for a missing table, for critInd past the end, or for an atom that is no
		// longer mappable.
		if (criticalParts == null || criticalParts.length <= critInd || criticalParts[critInd].length == 0 ||
				!isHgMappable(criticalParts[critInd][0])) {
			return null;
		}

		final int critAtom   = criticalParts[critInd][0];
		final int[] neighbours = searcher.getNeighbours(critAtom, true);

		// Row 0 repeats the critical atom and row 1 holds its neighbours, so column i is one
		// border pair. For example, atom 2 with neighbours {4,7} gives {{2,2},{4,7}}.
		ret = new int[2][neighbours.length];

		for (int i = 0; i < neighbours.length; i++) {
			ret[0][i] = critAtom;
			ret[1][i] = neighbours[i];
		}

		return ret;
	} 
}
