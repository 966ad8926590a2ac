package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Used for matching linear and branched acyclic carbon chains.
 */
public class CarbonTreeMatcher extends HomologyMatcher {

    /**
     * Creates a new instance of CarbonTreeMatcher.
     * 
     * @param hgIdx
     *        Index of the CLG atom.
     * @param searchObj
     *        Search instance.
     */
    protected CarbonTreeMatcher(final int hgIdx, final HomologySGSearch searchObj) {
        super(hgIdx, searchObj);
        homologyType = 6;
        // all matches on a branched alkylic chain will be CLG chain
        lazyInit = true; // lazy terminal atom mapping
        multiOptional = false; // only one ligand can be attached
        neighbouringCritical = false; // no pairwise critical atoms
        ligandOnOptional = true; // this option must be true (at least with terminal atoms)
    }

    /**
     * Determines if the atom can be matched with carbon core lig group.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        // The cheap ring-bond test runs first. It rejects any ring atom before the type checks.
        if (searcher.countRingBonds(atomIdx) > 0) {
            return false;
        }
        // only acyclic atoms of an accepted carbonic type are allowed
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomNum)) {
            return false;
        }
        if (hasAromaticBond(atomIdx, false)) {
            return false;
        }
        if (!checkHMatching(atomIdx, false)) {
            return false;
        }
        // no hasDoubleBond calls, only for acceptable carbonic atom type
        return super.isInitialAtom(atomNum, atomIdx, atom);
    }

    /**
     * It is not needed to check congruencies on building paths.
     * 
     * @param parent
     *        always skipped
     * @param currAtom
     *        always skipped
     * @return always true
     */
    @Override
    protected boolean isExpansionBond(final int parent, final int currAtom) {
        // Every bond is followed, so the tree may branch and may contain bonds of any order.
        return true;
    }
    
}
