package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches a hetero aliphatic ring and its derivatives.
 * Includes heteroatoms.
 */
class HeteroCycleMatcher extends HomologyRingMatcher {

    /**
     * Creates a new instance of HeteroCycleMatcher.
     * 
     * @param hgIdx
     *        CLG atom index.
     * @param structureSearch
     *        Search instance.
     */
    HeteroCycleMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        homologyType = 8;
        init();
    }

    @Override
    protected void init() {
        // canBeFused is false, so fused hetero rings are rejected here, unlike in
        // FusedHeteroMatcher.
        canBeFused = false; // fused ring matchings must be rejected here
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
    }

    /**
     * Determines if the atom can start non-aromatic hetero ring on a heterocyclo CLG atom.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        if (!HomologyMatcher.isAcceptedHeteroAtomType(atomNum)) {
            return false;
        }
        // The base ring-matching conditions are checked first. The completeness-dependent
        // side-chain rules and the aromatic-bond check follow.
        if (!super.isInitialAtom(atomNum, atomIdx, atom)) { // ring matching conditions are checked
            return false;
        }
        final int ringBNum = searcher.countRingBonds(atomIdx);
        if (completeHG) {
            if ((ringBNum == 0) && (atomNum != 6) && (atomNum != 1)) {
                return false; // side-chain heteroatoms are not allowed, in case of complete CLG,
                              // only C or H terminal nodes
            }
        } else {
            // incomplete CLG -> side chain and intermediate ring atoms also can be here
            if ((ringBNum == 0) && (atomNum != 6) && (atomNum != 1) && !isPossibleRingAtom(atomIdx, atomNum)) {
                return false; // non-carbon atoms without ring bond are excluded immediately
            }
        }
        // Any aromatic bond on the atom disqualifies it, which matches the aliphatic ring
        // requirement.
        return !hasAromaticBond(atomIdx, false);
    }

    /**
     * Returns whether the ring specified by the given ring id is acceptable as hetero ring (hetero but non aromatic).
     * @param ringIndex The index value of a ring.
     */
    @Override
    protected boolean isRingTypeOK(final int ringIndex) {
        if (!super.isRingTypeOK(ringIndex)) {
            return false;
        }
        // The ring must be aliphatic and contain a heteroatom. Completeness of the CLG does not
        // relax this.
        return searcher.homologyRingClassifier.getAliphatic(ringIndex) && searcher.homologyRingClassifier.getHetero(ringIndex);
    }
}
