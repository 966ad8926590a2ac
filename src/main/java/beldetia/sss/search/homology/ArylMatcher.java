package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches an aryl ring. All ligands remain associated with the match.
 */
class ArylMatcher extends HomologyRingMatcher {

    /**
     * Creates a new instance of ArylMatcher.
     *
     * @param hgIdx CLG atom index.
     * @param structureSearch Searcher instance.
     */
    ArylMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        homologyType = 2;
        init();
    }

    @Override
    protected void init() {
        // ligandOnOptional was just set to false, so multiOptional is always false. An incomplete
        // CLG turns ligand handling and lazy init back on.
        ligandOnOptional = false; // standard setting: no neighbouring ligand handling is allowed
        if (completeHG && ligandOnOptional) {
            multiOptional = true;
        } else {
            multiOptional = false;
        }
        if (!completeHG) { // all neighbours OPTIONAL, and lazily we expand it
            ligandOnOptional = true;
            lazyInit = true;
        } else {
            lazyInit = false;
        }
        aromatic = true;
        canAlkylSubstitute = false;
    }

    /**
     * Checks whether the atom can start an aryl ring.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomNum)) {
            return false;
        }
        if (!super.isInitialAtom(atomNum, atomIdx, atom)) {
            return false;
        }
        return true; // now the possible expansion bond should be processed
    }

    /**
     * Returns if the ring specified by the given ring id is acceptable as matched aryl ring (carbohydrate and aromatic).
     */
    @Override
    protected boolean isRingTypeOK(final int ringIndex) {
        if (!super.isRingTypeOK(ringIndex)) {
            return false;
        }
        boolean res = false;
        if (completeHG) {
            // A complete CLG needs a ring that is both aromatic and all-carbon. An incomplete CLG
            // drops the aromatic requirement.
            res = searcher.homologyRingClassifier.getAromatic(ringIndex) && searcher.homologyRingClassifier.getCarboHydro(ringIndex);
        } else {
            res = searcher.homologyRingClassifier.getCarboHydro(ringIndex); // incomplete CLG: aromaticity is not required
        }
        return res;
    }
}
