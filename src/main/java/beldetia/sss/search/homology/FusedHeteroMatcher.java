package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches a fused hetero ring.
 * Fused rings are allowed.
 * Includes heteroatoms.
 */
class FusedHeteroMatcher extends HomologyRingMatcher {

    /**
     * Creates a new instance of FusedHeteroMatcher.
     *
     * @param hgIdx CLG atom index.
     * @param structureSearch Search instance.
     */
    FusedHeteroMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        homologyType = 9;
        init();
    }

    @Override
    protected void init() {
        // multiOptional always ends up false. The incomplete-CLG branch re-enables
        // ligandOnOptional and lazy init.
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
     * Determines if the atom can start a hetero ring on a fused hetero CLG atom.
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
        if (completeHG) {
            // On a complete CLG an acyclic atom passes only if it is C (6) or H (1), so hetero
            // side chains are kept out.
            if ((ringBNum == 0) && (atomNum != 6) && (atomNum != 1)) {
                return false; //side-chain heteroatoms are not allowed, only C or H terminal nodes
            }
        } else {
            // incomplete CLG -> side chain and intermediate ring atoms also can be here
            if ((ringBNum == 0) && (atomNum != 6) && (atomNum != 1) && !isPossibleRingAtom(atomIdx, atomNum)) {
                return false; // non-carbon atoms without ring bond are excluded immediately
            }
        }
        return true;
    }

    /**
     * Returns whether the ring specified by the given ring id is acceptable as fused hetero ring (hetero and fused).
     * @param ringIndex The index value of a ring.
     */
    @Override
    public boolean isRingTypeOK(final int ringIndex) {
        if (!super.isRingTypeOK(ringIndex)) {
            return false;
        }
        // For an incomplete CLG any ring that passes the base checks is accepted. A complete CLG
        // requires a ring that is both hetero and fused.
        if (!completeHG) { // ring type plays no role in fam comparison
            return true;
        }
        return searcher.homologyRingClassifier.getHetero(ringIndex) && searcher.homologyRingClassifier.getFused(ringIndex);
    }

}
