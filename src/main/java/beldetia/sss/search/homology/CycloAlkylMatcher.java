package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches a cycloalkyl ring. Fused rings are allowed.
 */
class CycloAlkylMatcher extends HomologyRingMatcher {

    /**
     * Creates a new instance of CycloAlkylMatcher.
     *
     * @param hgIdx
     *        CLG atom index.
     * @param structureSearch
     *        Search instance.
     */
    CycloAlkylMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        homologyType = 3;
        init();
    }

    @Override
    protected void init() {
        // multiOptional always ends up false. An incomplete CLG enables lazy expansion with
        // ligands on optionals.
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
        canAlkylSubstitute = false;
        canBeFused = true;
    }

    /**
     * Determines if the atom can start a cycloalkyl ring on a cycloalkyl CLG atom.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomNum)) {
            return false;
        }
        if (!super.isInitialAtom(atomNum, atomIdx, atom)) {
            return false;
        }
        // The aromatic-bond test runs after the base ring checks, so ring atoms with aromatic
        // bonds are excluded.
        return !hasAromaticBond(atomIdx, false);
    }

    /**
     * Returns if the ring specified by the given ring id is acceptable as cycloalkyl ring (carbohydrate and aliphatic).
     */
    @Override
    protected boolean isRingTypeOK(final int ringIndex) {
        if (!super.isRingTypeOK(ringIndex)) {
            return false;
        }
        // The ring must be aliphatic and all-carbon. Fusion is permitted through canBeFused.
        return searcher.homologyRingClassifier.getAliphatic(ringIndex) && searcher.homologyRingClassifier.getCarboHydro(ringIndex);
    }

}
