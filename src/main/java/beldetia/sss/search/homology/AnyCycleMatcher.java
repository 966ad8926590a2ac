package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches any ring.
 */
public class AnyCycleMatcher extends HomologyRingMatcher {

    /**
     * Creates a new instance of AnyCycleMatcher.
     *
     * @param hgIdx CLG atom index.
     * @param structureSearch Search instance.
     */
    AnyCycleMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        homologyType = 10;
        init();
    }

    @Override
    protected void init() {
        canBeFused = true;
        // ligandOnOptional is false at this point, so multiOptional always ends up false. An
        // incomplete CLG then switches ligandOnOptional to true.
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
     * Checks if the atom is a cycle atom candidate.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        // The atom filter is the hetero one, so carbon and hetero ring atoms both pass. Fusion is
        // allowed and no ring type is checked beyond the base class.
        if (!HeteroCycleMatcher.isAcceptedHeteroAtomType(atomNum)) {
            return false;
        }
        return super.isInitialAtom(atomNum, atomIdx, atom);
    }

    @Override
    protected boolean isRingTypeOK(int ringIndex) {
        // for anycycle, only the general ring checks apply
        return super.isRingTypeOK(ringIndex);
    }
}
