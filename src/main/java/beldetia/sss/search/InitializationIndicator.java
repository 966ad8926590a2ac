package beldetia.sss.search;

/**
 * Which properties of the target a search has to compute: the query (its atoms and SMARTS
 * trees) sets a flag for each property it tests, and the target is prepared only for those.
 */
class InitializationIndicator {

    /**
     * Every flag starts false; a flag is set only when something tests that property.
     */
    boolean isAllHydrogensNeeded = false;
    boolean isAromaticityNeeded = false;
    boolean isChiralityNeeded = false;
    boolean isComponentNumberNeeded = false;
    boolean isConnectionNeeded = false;
    boolean isDoubleBondStereoNeeded = false;
    boolean isHydrogenCountNeeded = false;
    boolean isRingBondCountNeeded = false;
    boolean isRingCountNeeded = false;
    boolean isRingMembershipNeeded = false;
    boolean isRingSizeNeeded = false;
    boolean isValenceNeeded = false;

    /**
     * Clears every flag.
     */
    void clear() {
        // Needed before a new query is analysed, since fill and the tree analysis only ever set
        // flags.
        isAllHydrogensNeeded = false;
        isAromaticityNeeded = false;
        isChiralityNeeded = false;
        isComponentNumberNeeded = false;
        isConnectionNeeded = false;
        isDoubleBondStereoNeeded = false;
        isHydrogenCountNeeded = false;
        isRingBondCountNeeded = false;
        isRingCountNeeded = false;
        isRingMembershipNeeded = false;
        isRingSizeNeeded = false;
        isValenceNeeded = false;
    }

    /**
     * Adds the flags of another indicator to these.
     * @param other the other indicator, may be null
     */
    void fill(InitializationIndicator other) {
        if (other == null) {
            return;
        }
        // Flags are ORed: a flag set in either indicator stays set, and none is cleared here.
        isAllHydrogensNeeded |= other.isAllHydrogensNeeded;
        isAromaticityNeeded |= other.isAromaticityNeeded;
        isChiralityNeeded |= other.isChiralityNeeded;
        isComponentNumberNeeded |= other.isComponentNumberNeeded;
        isConnectionNeeded |= other.isConnectionNeeded;
        isDoubleBondStereoNeeded |= other.isDoubleBondStereoNeeded;
        isHydrogenCountNeeded |= other.isHydrogenCountNeeded;
        isRingBondCountNeeded |= other.isRingBondCountNeeded;
        isRingCountNeeded |= other.isRingCountNeeded;
        isRingMembershipNeeded |= other.isRingMembershipNeeded;
        isRingSizeNeeded |= other.isRingSizeNeeded;
        isValenceNeeded |= other.isValenceNeeded;
    }
}
