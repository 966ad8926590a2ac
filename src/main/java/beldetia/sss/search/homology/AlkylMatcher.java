package beldetia.sss.search.homology;

import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

/**
 * Matches Alkyl group and all of its derivatives with single major CLG.
 */
class AlkylMatcher extends HomologyMatcher {

    /**
     * Creates a new instance of AlkylMatcher.
     * 
     * @param hgIdx CLG atom index.
     * @param structureSearch Search instance.
     */
    AlkylMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        // Lazy mapping, a single optional ligand, no paired critical atoms and ligands on
        // optionals match the alkenyl setup, and only the type code differs.
        lazyInit = true; // lazy terminal atom mapping
        multiOptional = false; // only one ligand can be attached
        neighbouringCritical = false; // no pairwise critical atoms
        ligandOnOptional = true; // match any ligand that can be matched with an optional
        homologyType = 1;
    }

    /**
     * Returns whether the atom can start an acyclic alkyl chain.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomNum)) {
            return false;
        }
        // Alkyl chains are acyclic, so any ring bond disqualifies the atom.
        if (searcher.countRingBonds(atomIdx) > 0) {
            return false;
        }
        if (hasAromaticBond(atomIdx, false)) {
            return false;
        }
        if (!checkHMatching(atomIdx, false)) {
            return false;
        }
        // double or triple bonds are only accepted on a query CLG if the CLG atom has such a bond too
        if (queryHG) {
            // A query CLG may carry a double or triple bond only if the CLG atom has a bond of the
            // same kind. This keeps saturated CLGs from matching unsaturated atoms.
            if (hasDoubleBond(atomIdx, true) && !hasDoubleBond(hgIndex, false)) {
                return false;
            }
            if (hasTripleBond(atomIdx, true) && !hasTripleBond(hgIndex, false)) {
                return false;
            }
        }
        return super.isInitialAtom(atomNum, atomIdx, atom);
    }

    // the expansion function will be by default the standard building up from a single atom
}
