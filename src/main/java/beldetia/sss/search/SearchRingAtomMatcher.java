package beldetia.sss.search;

import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.enumeration.supergraph.util.SupergraphBondClassifier;
import beldetia.struc.Molecule;

import java.util.BitSet;

/**
 * Compares ring atoms of source and target molecule. Query atoms, that are
 * not ring atoms don't need to match any ring atoms of the target. Query
 * ring atoms have to be mapped on ring atoms in the target. These rules are 
 * used to speed up the search.
 * 
 * 
 */
public class SearchRingAtomMatcher implements MoleculeMatcher {

    private StructureSearch searcher;

    /**
     * Determines whether a target atom is a ring atom. Contains
     * {@code true} for every ring atom in target.
     * Initialized lazily.
     * 
     * @see #compareAllAtoms()
     */
    private BitSet targetRingMembership;

    /**
     * Determines whether a query atom is a ring atom. Contains
     * {@code true} for every ring atom in query.
     * Initialized lazily.
     * 
     * @see #compareAllAtoms()
     */
    private BitSet queryRingMembership;

    @Override
    public void setTarget(Molecule target) {
        targetRingMembership = null;
    }

    @Override
    public void setQuery(Molecule query) {
        queryRingMembership = null;
    }

    @Override
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    @Override
    public void compareAllAtoms() {
        if (queryRingMembership == null) {
            fillQueryRingMembership();
        }
        if (targetRingMembership == null) {
            fillTargetRingMembership();
        }

        // query atoms, that are not ring atoms, are compared with any target atoms
        // query ring atoms have to be mapped on target ring atoms

        int qMatomIndex = -1;
        // The loop visits only the set bits, which are the query ring atoms. Non-ring query rows
        // are left unmasked.
        while ((qMatomIndex = queryRingMembership.nextSetBit(qMatomIndex + 1)) != -1) {
            // query atom must appear in ring atom targets
            searcher.map.andRowNoLog(qMatomIndex, targetRingMembership);
        }
    }

    /**
     * Initializes target ring atoms matrix.
     */
    private void fillTargetRingMembership() {
        Molecule target = searcher.molecule;
        int[] matomAtomMap = searcher.atomIdxInAtomsArray;
        BitSet ringMembership = new BitSet(searcher.matomLength);
        
        RingClassifier rc;
        // A Supergraph target needs its own classifier to determine ring atoms; the query always
        // uses BondClassifier.
        if (target instanceof Supergraph) {
            rc = new SupergraphBondClassifier();
        } else {
            rc = new BondClassifier();
        }

        fillRingMembership(target, matomAtomMap, ringMembership, rc, searcher.matomLength);

        targetRingMembership = ringMembership;
    }

    /**
     * Initializes query ring atoms matrix.
     */
    private void fillQueryRingMembership() {
        Molecule query = searcher.sub.molecule;
        int[] matomAtomMap = searcher.sub.atomIdxInAtomsArray;
        BitSet ringMembership = new BitSet(searcher.sub.matomLength);
        
        RingClassifier rc;
        rc = new BondClassifier();

        fillRingMembership(query, matomAtomMap, ringMembership, rc, searcher.sub.matomLength);

        queryRingMembership = ringMembership;
    }

    /**
     * @param rc - used for determining rings in a molecule
     */
    private void fillRingMembership(Molecule molecule, int[] matomAtomMap, BitSet ringMembership, RingClassifier rc, int matomLength) {
        rc.classify(molecule);

        for (int matomIndex = 0; matomIndex < matomLength; matomIndex++) {
            int atomIndex = matomAtomMap[matomIndex];
            // A negative map entry has no atom in the molecule, so its bit stays clear and it
            // counts as a non-ring atom.
            if (atomIndex >= 0) { //org atom -> not for feature atoms
                ringMembership.set(matomIndex, rc.isRingAtom(atomIndex));
            }
        }
    }

    @Override
    public boolean isSpecialQueryH(int atomInd) {
        return false;
    }

    @Override
    public boolean isSpecialTargetH(int atomInd) {
        return false;
    }

    @Override
    public boolean refine() {
        return false;
    }
}
