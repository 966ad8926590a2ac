package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches a heteroaryl ring, fused rings are not allowed. All ligands remain associated with the match.
 * Heteroatoms included.
 */
class HeteroArylMatcher extends HomologyRingMatcher {

    /**
     * Creates a new instance of HeteroArylMatcher.
     * 
     * @param hgIdx CLG atom index.
     * @param structureSearch Searcher instance.
     */
    HeteroArylMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        homologyType = 7;
        init();
    }

    @Override
    protected void init() {
        // canBeFused is set first. Fused rings are never accepted for heteroaryl, whatever the CLG
        // completeness.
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
        aromatic = true;
        canAlkylSubstitute = false;
    }

    /**
     * Checks if the atom can start an aromatic ring on a heteroaryl atom.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        if (!HomologyMatcher.isAcceptedHeteroAtomType(atomNum)) {
            return false;
        }
        if (!super.isInitialAtom(atomNum, atomIdx, atom)) {
            return false;
        }
        final int ringBNum = searcher.countRingBonds(atomIdx);
        // An acyclic non-C, non-H atom is rejected unless the CLG is incomplete and
        // isPossibleRingAtom accepts it. A complete CLG always rejects such an atom.
        if (!completeHG && (ringBNum == 0) && (atomNum != 6) && (atomNum != 1) && !isPossibleRingAtom(atomIdx, atomNum)) {
            return false; // non-carbon atoms without ring bond are excluded immediately
        }
        if (completeHG && (ringBNum == 0) && (atomNum != 6) && (atomNum != 1)) {
            return false; //side-chain heteroatoms are not allowed, only C or H terminal nodes
        }
        return true;
    }

    /**
     * Returns whether the ring specified by the given ring id is acceptable as hetero ring (aromatic, hetero and hetero aromatic).
     * @param ringIndex The index value of a ring.
     */
    @Override
    public boolean isRingTypeOK(final int ringIndex) {
        if (!super.isRingTypeOK(ringIndex)) {
            return false;
        }
        // The ring must be aromatic, contain a heteroatom, and pass the heteroaromatic
        // classification, all three together.
        return searcher.homologyRingClassifier.getAromatic(ringIndex)
                && searcher.homologyRingClassifier.getHetero(ringIndex) && searcher.homologyRingClassifier.getHeteroAromatic(ringIndex);
    }

}
