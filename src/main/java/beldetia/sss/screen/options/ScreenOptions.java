package beldetia.sss.screen.options;

import beldetia.sss.search.options.AtomPropertyMatchingOption;

/**
 * The matching options of a search that a screening method needs to describe a query.
 */
public class ScreenOptions {

    /**
     * The fields are final, so the options never change after construction.
     */
    private final MatchingStrictnessOption atomMatching;
    private final MatchingStrictnessOption bondMatching;
    /**
     * Charge, isotope and radical use the search's property option type, while atoms and bonds use
     * the screening strictness.
     */
    private final AtomPropertyMatchingOption chargeMatching;
    private final AtomPropertyMatchingOption isotopeMatching;
    private final AtomPropertyMatchingOption radicalMatching;

    /**
     * Creates the options.
     * @param atomMatching how query atoms are matched
     * @param bondMatching how query bonds are matched
     * @param chargeMatching how charges are matched
     * @param isotopeMatching how isotopes are matched
     * @param radicalMatching how radicals are matched
     */
    public ScreenOptions(MatchingStrictnessOption atomMatching,
            MatchingStrictnessOption bondMatching, AtomPropertyMatchingOption chargeMatching,
            AtomPropertyMatchingOption isotopeMatching, AtomPropertyMatchingOption radicalMatching) {
        // No argument is checked; a null option is stored and later returned as null.
        this.atomMatching = atomMatching;
        this.bondMatching = bondMatching;
        this.chargeMatching = chargeMatching;
        this.isotopeMatching = isotopeMatching;
        this.radicalMatching = radicalMatching;
    }

    /** @return how query atoms are matched */
    public MatchingStrictnessOption getAtomMatchingOption() {
        return atomMatching;
    }

    /** @return how query bonds are matched */
    public MatchingStrictnessOption getBondMatchingOption() {
        return bondMatching;
    }

    /** @return how charges are matched */
    public AtomPropertyMatchingOption getChargeMatchingOption() {
        return chargeMatching;
    }

    /** @return how isotopes are matched */
    public AtomPropertyMatchingOption getIsotopeMatchingOption() {
        return isotopeMatching;
    }

    /** @return how radicals are matched */
    public AtomPropertyMatchingOption getRadicalMatchingOption() {
        return radicalMatching;
    }
}
