package beldetia.sss.search.homology;

import beldetia.common.util.IntVector;
import beldetia.sss.search.HomologySGSearch;
import beldetia.struc.MolAtom;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 
 * Matches Alkenyl group and all of its derivatives with single major CLG.
 * 
 */
class AlkenylMatcher extends HomologyMatcher {

    /**
     * Parallel lists: entry i of critBondA1 and entry i of critBondA2 are the two ends of one
     * recorded double (or, for alkynyl, triple) bond. Both are null until expandCritical runs.
     */
    protected IntVector critBondA1 = null;
    protected IntVector critBondA2 = null;
    /**
     * Queue size when the last bond was recorded. Only a bond found with a smaller queue is
     * recorded, and Integer.MAX_VALUE resets this so the next qualifying bond is always taken.
     */
    protected int lastToProcLen = 0;

    private final static Logger logger = Logger.getLogger(AlkenylMatcher.class.getName());

    AlkenylMatcher(final int hgIdx, final HomologySGSearch structureSearch) {
        super(hgIdx, structureSearch);
        lazyInit = true; // lazy terminal atom mapping
        multiOptional = false; // only one ligand can be attached
        neighbouringCritical = false; // no pairwise critical atoms
        ligandOnOptional = true; // match any ligand that can be matched with an optional
        // The homology type code tells this matcher apart from the others; each subclass sets its
        // own value.
        homologyType = 4;
    }

    /**
     * Returns whether the atom can start an acyclic alkenyl chain.
     */
    @Override
    public boolean isInitialAtom(final int atomNum, final int atomIdx, final MolAtom atom) {
        if (!HomologyMatcher.isAcceptedCarbonicAtomType(atomNum)) {
            return false;
        }
        if (searcher.countRingBonds(atomIdx) > 0) {
            return false;
        }
        if (hasAromaticBond(atomIdx, false)) {
            return false;
        }
        // The terminal-atom checks come first and cost little, so the super check only runs on
        // atoms that pass them.
        if (!checkHMatching(atomIdx, false)) {
            return false;
        }
        if (hasIncompatibleDoubleOrTripleBond(atomIdx)) {
            return false;
        }
        return super.isInitialAtom(atomNum, atomIdx, atom);
    }

    /**
     * Checks whether the atom has a triple bond while the CLG atom has none.
     */
    protected boolean hasIncompatibleDoubleOrTripleBond(int atomIdx) {
        // This applies only to a query CLG: a triple bond on the candidate is rejected unless the
        // CLG atom carries one too.
        if (queryHG && hasTripleBond(atomIdx, true) && !hasTripleBond(hgIndex, false)) {
            return true;
        }
        return false;
    }

    @Override
    protected void expandCritical(final int bondNum) {
        // The trackers are reset before super.expandCritical so that checkEssentialBond records
        // into fresh lists during the expansion.
        lastToProcLen = Integer.MAX_VALUE;
        critBondA1 = new IntVector();
        critBondA2 = new IntVector();

        super.expandCritical(bondNum);

        logger.finer("Expanding critical for alkenyl.");

        // we have to find double bond, otherwise the bonds are rejected
        if (completeHG && !isMatchingOnSameHg(criticalParts[bondNum][0])) {
            // The number of recorded bonds decides the outcome. None rejects the match, one pins
            // the path to it, and two or more leave the state unchanged.
            switch (critBondA1.size()) {
                case 0:
                    logger.fine("No attainable double bond -> reject.");
                    clearHGMap(criticalParts[0][0]);
                    break;

                case 1:
                    // The path ends at the far atom of the single recorded bond. Its last element
                    // is excluded from the loop below, so every atom up to the bond is kept
                    // mappable only as CLG.
                    int[] path = getPathToCrit(0, critBondA2.lastElement()); // find the path to the last atom of the bond
                    if (logger.isLoggable(Level.FINE)) {
                        logger.finest("Clearing path to double bond: " + Arrays.toString(path));
                    }
                    for (int j = 0; j < path.length - 1; j++) {
                        allowOnlyHGMap(path[j]);
                    }
                    // The bond is used up here, so clearing the lists keeps a later clearHGMap
                    // from prohibiting the match because of it.
                    critBondA1.clear();
                    critBondA2.clear();
                    break;

                default:
                    // we could check whether the atoms are just on alkynyl chain? that would prove that the match
                    // is "ethyl"
                    // if the match is just at the end of a long enough alkynyl chain, then we should reject that
            }
        }
    }

    /**
     * counts the number alkylic bonds plus the double bonds up to terminating atoms.
     * 
     * @param parent
     *        Index of the parent atom.
     * @param currAtom
     *        Index of the atom being processed.
     * 
     * @return True if that is a good bond to process.
     */
    @Override
    protected boolean isExpansionBond(int parent, final int currAtom) {
        // if the parent atom was changed, then we start count path from the current atom
        if (toProcessExp.size() < lastToProcLen || parent < 0) {
            lastToProcLen = Integer.MAX_VALUE;
        }
        // A negative parent encodes the index as -(index+1), and it also marks a fresh start. For
        // example, -3 decodes to atom 2.
        parent = parent < 0 ? -parent - 1 : parent;
        final int bondType = getBondType(parent, currAtom);

        // Types 1 and 6 never count as a critical bond. Every other type goes through the subclass
        // rule.
        if (bondType == 1 || bondType == 6) {
            return true; // these types of bonds we always follow
        } else {
            return checkEssentialBond(parent, currAtom, bondType); // but double, triple and aromatic bonds represent
                                                                   // subtypes
        }
    }

    /**
     * Checks if a bond is also makes a proper path.
     */
    protected boolean checkEssentialBond(int parent, int currAtom, int bondType) {
        // Only types 2, 5 and 7 are followed here. A bond is recorded only on a complete CLG and
        // only when the queue is shorter than at the last recording.
        if (bondType == 2 || bondType == 5 || bondType == 7) {
            if (completeHG && toProcessExp.size() < lastToProcLen) {
                lastToProcLen = toProcessExp.size();
                critBondA1.add(parent);
                critBondA2.add(currAtom);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void clearHGMap(final int atom) {
        super.clearHGMap(atom);
        // A new family match starts when atoms were already added and the first critical atom is
        // cleared, so the old bond records are dropped.
        if (atomsAdded > 0 && atom == criticalParts[0][0]) { // new family match
            critBondA1.clear();
            critBondA2.clear();
        }
        // The null check covers calls made before expandCritical has created the lists.
        if (critBondA1 != null && critBondA1.size() > 0 && (critBondA1.contains(atom) || critBondA2.contains(atom))) { // some
            // critical
            // atom
            // was
            // removed
            int num = 0;
            for (int i = 0; i < critBondA1.size(); i++) { // all critical bonds are removed
                if (isHgMappable(critBondA1.get(i)) && isHgMappable(critBondA2.get(i))) {
                    num++;
                }
            }
            // If no recorded bond still has both ends mappable, the match can no longer contain
            // the required bond, so the critical start atom is prohibited.
            if (num == 0) {
                prohibitMatching(criticalParts[0][0]);
            }
        }
    }

    @Override
    protected void clearStructures() {
        super.clearStructures();
        // This assumes expandCritical already ran, because both lists are still null before it.
        critBondA1.clear();
        critBondA2.clear();
    }

}
