/*
 * Builds a quick count summary of a molecule and uses it to rule out query/target pairs before a
 * full structure search. The constructor counts atoms by atomic number in the range 2 to 108,
 * isotope-labelled atoms by atomic number, and bond types 1 to 4 whose two ends are both counted
 * atoms. It also records whether the molecule has a polymer S-group. compare returns false as soon
 * as any query count is incompatible with the matching target count.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

class AtomBondStat {

    private interface Checker {

        boolean compatible(int queryValue, int targetValue);
    }

    /**
     * The query must not have more of a kind than the target: 2 nitrogens in the query against 3
     * in the target passes, while 4 fails.
     */
    private static final Checker DEFAULT_COMPATIBILITY_CHECKER = new Checker() {
        @Override
        public boolean compatible(int q, int t) {
            return q <= t;
        }
    };

    /**
     * Used for perfect searches, where every compared count must be equal.
     */
    private static final Checker PERFECT_COMPATIBILITY_CHECKER = new Checker() {
        @Override
        public boolean compatible(int q, int t) {
            return q == t;
        }
    };

    private static Checker getCompatibilityChecker(final MolSearchOptions searchOptions) {
        return searchOptions.isPerfectSearchType() ? PERFECT_COMPATIBILITY_CHECKER : DEFAULT_COMPATIBILITY_CHECKER;
    }

    /**
     * Atom counts per atom type
     */
    private int[] stat_atomTypeCounts;

    /**
     * Highest atomic number counted, or 0 if there is none; compare uses it to bound its atom and
     * isotope loops.
     */
    private int stat_atomTypeCountsLength;

    /**
     * Bond counts per bond type
     */
    private int[] stat_bondTypeCounts;

    private boolean hasPolymerSgroup;

    private int[] isotopeCount;

    /**
     * Loads static molecule properties
     *
     */
    public AtomBondStat(final Molecule molecule) {
        // Size 109 lets an atomic number index the array directly, from 0 up to 108.
        this.stat_atomTypeCounts = ArrayTools.initArrayAndFill(this.stat_atomTypeCounts, 109, 0);
        this.isotopeCount = ArrayTools.initArrayAndFill(this.isotopeCount, 109, 0);
        this.stat_atomTypeCountsLength = 0;
        // Size 5 lets bond types 1 to 4 index the array directly; index 0 stays zero.
        this.stat_bondTypeCounts = ArrayTools.initArrayAndFill(this.stat_bondTypeCounts, 5, 0);

        // count atoms per atom type (atomic numbers 2-108)
        final int ac = molecule.getAtomCount();

        for (int atomIdx = 0; atomIdx < ac; atomIdx++) {
            final MolAtom atom = molecule.getAtom(atomIdx);
            final int atomType = atom.getAtno();

            // Hydrogen and numbers from 109 up are skipped, so explicit hydrogens do not change
            // these counts.
            if ((1 < atomType) && (atomType < 109)) {
                this.stat_atomTypeCounts[atomType]++;

                if (this.stat_atomTypeCountsLength < atomType) {
                    this.stat_atomTypeCountsLength = atomType;
                }
            }
            // Checked apart from the range test above, so a labelled hydrogen is counted at index
            // 1.
            if (atom.getMassno() != 0 && atomType < 109) {
                this.isotopeCount[atomType]++;
            }

        }

        // calculate 1-4 bondtypes -> bondtypes[1-4]
        final int bondCount = molecule.getBondCount();

        for (int i = 0; i < bondCount; i++) {
            final MolBond bond = molecule.getBond(i);
            final int bt = bond.getType();

            if ((1 <= bt) && (bt <= 4)) {
                final int at1 = bond.getAtom1().getAtno();
                final int at2 = bond.getAtom2().getAtno();

                // A bond is counted only when both of its atoms were counted as atoms.
                if ((1 < at1) && (at1 < 109) && (1 < at2) && (at2 < 109)) {
                    this.stat_bondTypeCounts[bt]++;
                }
            }
        }
        hasPolymerSgroup = PolymerUtil.hasPolymerSgroup(molecule);
    }


    /**
     * @param queryStat        the first statistic to be compared
     * @param targetStat       the second statistics to be compared
     * @param searchOptions    the search options used
     * @param maxBondTypeToCheck the maximum bondtype to be checked
     * @return the result of the comparison
     */
    public static boolean compare(final AtomBondStat queryStat, final AtomBondStat targetStat,
                                  final MolSearchOptions searchOptions,
                                  final int maxBondTypeToCheck) {
        // When either side has a polymer S-group, the pair is let through unchecked, unless
        // endgroup matching is on and monomers are not transformed.
        if (!(searchOptions.isEndgroupMatching() && !searchOptions.areMonomersTransformed()) &&
                (queryStat.hasPolymerSgroup || targetStat.hasPolymerSgroup)) {
            return true;
        }
        final Checker checker = getCompatibilityChecker(searchOptions);

        // Above a stat's own length its counts are zero. With lengths 8 and 17, the loop checks
        // indices 1 to 17.
        final int maxLen = Math.max(queryStat.stat_atomTypeCountsLength, targetStat.stat_atomTypeCountsLength);
        for (int i = 1; i <= maxLen; i++) {
            if (!checker.compatible(queryStat.stat_atomTypeCounts[i], targetStat.stat_atomTypeCounts[i])) {
                return false;
            }
        }

        // singles, double, triplet and quadruple
        for (int i = 1; i <= maxBondTypeToCheck; i++) {
            if (!checker.compatible(queryStat.stat_bondTypeCounts[i], targetStat.stat_bondTypeCounts[i])) {
                return false;
            }
        }

        if (searchOptions.isPerfectSearchType() && searchOptions.getIsotopeMatching() == 1) { // isotope counts
            for (int i = 1; i <= maxLen; i++) {
                if (!checker.compatible(queryStat.isotopeCount[i], targetStat.isotopeCount[i])) {
                    return false;
                }
            }
        }

        return true;
    }

}
