/*
 * Holds the settings of a chemical structure search as typed fields and converts them to and from
 * a text form made of name:value pairs. A numeric search type, set through a constructor,
 * setOptions or the "t" option, resets a group of dependent settings through setSearchType0, so it
 * has to be applied before the single options that refine it. setOption parses one text value into
 * the matching setter, getOption renders a field back as text, and toList and toString compare
 * each listed name against a fresh type-2 instance so that only the differences are written. Most
 * setters raise the shared dirty flag only when the stored value actually changes, and clone and
 * clonecopyOptions transfer the option fields and mark the receiving instance dirty.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.sss.search.options.SetOfSmallestRingsOption;
import beldetia.util.CxOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Implementing Cloneable lets clone() call Object.clone for a field-by-field copy, which clonecopy
 * then overwrites with the option fields and the dirty mark.
 */
public class SearchOptions implements SearchConstants, Cloneable, Serializable {

    /**
     * These are the names that toList, toString and getAllOptionsAsString write, in this order.
     * setOption also accepts names that are missing here, such as "tautomer", "stereoSearch",
     * "exactAtomMatching", "homologyHandling", "throwExceptionOnTimeout" and "timeoutLimit", so
     * those settings never appear in the text output. Each entry must be a name that getOption
     * understands, because getOption throws IllegalArgumentException for an unknown name and that
     * would abort the whole listing.
     */
    private static final String[] optionNames = {"t",
                                                 "orderSensitive",
                                                 "exactStereoSearch",
                                                 "stereoSearchType",
                                                 "ignoreTetrahedralStereo",
                                                 "ignoreDoubleBondStereo",
                                                 "ignoreAxialStereo",
                                                 "ignoreAlleneStereo",
                                                 "ignoreSynAntiStereo",
                                                 "keepQueryOrder",
                                                 "exactBondMatching",
                                                 "exactQueryAtomMatching",
                                                 "checkSpHyb",
                                                 "doubleBondStereo",
                                                 "HCountMatching",
                                                 "implicitHMatching",
                                                 "reactionUnpairedMap",
                                                 "vagueBond",
                                                 "completeHG",
                                                 "charge",
                                                 "isotope",
                                                 "radical",
                                                 "valence",
                                                 "mix",
                                                 "polymer",
                                                 "homologyNarrowTranslation",
                                                 "homologyBroadTranslation",
                                                 "ssrType",
                                                 "endGroupMatching",
                                                 "transformMonomer",
                                                 "phaseShift",
                                                 "copolymerMatching",
                                                 "stereoModel",
                                                 "undefinedRAtom",
                                                 "hitOrdering",
                                                 "chemTermsFilter",
                                                 "chemTermsFilterConfig",
                                                 "attachedDataMatch",
                                                 "attachedDataPrefixes",
                                                 "exactSpecialAtomMatching",
                                                 "bridgingRAllowed",
                                                 "RLigandEqualityCheck",
                                                 "ignoreCTExceptions",
                                                 "exhaustiveModeLimit",
                                                 "timeoutLimitMilliseconds",
                                                 "tdf",
                                                 "tautomerSearch",
    };


    /**
     * Set to true by the setters whenever an option really changes, and by clonecopyOptions on the
     * copy. setVerbose, setSuperstructureSearch, setIgnoreCTExceptions, setExhaustiveModeLimit,
     * setTimeoutLimit, setTimeoutLimitMilliseconds and setThrowExceptionOnTimeout change their
     * fields without touching it. Only setDirty(false) clears it again.
     */
    protected boolean dirty = false;

    private boolean exactQueryAtomMatching = false;

    /**
     * The mode is one of 0, 1 or 2, which getOption writes as "A", "M" and "N"; the default of 1
     * is therefore "M".
     */
    private int doubleBondStereoMatchingMode = 1;

    private int HCountMatching = 0;

    public boolean verbose = false;

    private boolean superstructureSearch = false;

    protected int[] options = new int[13];

    /**
     * Overwritten by both constructors through setSearchType0. getOption("t") can name only the
     * codes 0 to 8.
     */
    private int searchType = 2;

    private int vagueBondLevel = 0;

    private boolean completeHG = true;

    /**
     * Stores the inverse of subgraph search: isSubgraphSearch returns its negation, and
     * setSearchType0 sets it to true for types 4 and 5.
     */
    private boolean exactTopologyMatching = false;

    private boolean exactBondMatching = false;

    private boolean orderSensitiveSearch = false;

    private boolean keepQueryOrder = false;

    /**
     * Written only by setFullFragment. isFullFragment does not read it and derives its answer from
     * searchType instead.
     */
    private boolean exactFragment = false;

    private boolean tautomerSearch = false;


    /**
     * Holds 0, 1 or 2, written by the "tautomerSearch" option as "n", "y" and "d"; the default of
     * 2 is "d".
     */
    private int tautomerSearchOption = 2;

    private boolean tautomerSearchOptionLeftDefault = true;

    private int isotopeMatching = 0;

    private int chargeMatching = 0;

    private boolean valenceMatching = true;

    private int radicalMatching = 0;

    private boolean mixSgroupMatching = true;

    private boolean polymerMatching = true;
    private boolean endGroupMatching = true;
    private boolean transformMonomer = true;
    private boolean phaseShift = true;
    private boolean copolymerMatching = false;

    private HomologyTranslationOption homologyNarrowTranslation = HomologyTranslationOption.NONE;
    private HomologyTranslationOption homologyBroadTranslation = HomologyTranslationOption.NONE;

    private SetOfSmallestRingsOption ssrOption = SetOfSmallestRingsOption.SSSR;

    private int stereoModel = 3;

    private int stereoSearchType = 0;

    private boolean ignoreTetrahedralStereo = false;
    private boolean ignoreDoubleBondStereo = false;
    private boolean ignoreAxialStereo = true;
    private boolean ignoreAlleneStereo = true;
    private boolean ignoreSynAntiStereo = true;

    private boolean checkSpHyb = false;

    private int implicitHMatching = 0;

    private boolean reactionUnpairedMapMatching = true;

    private String chemTermsFilter;

    private String chemTermsFilterConfig;

    private int undefinedRAtom = 2;
    /**
     * Recorded by the package-private setUndefinedRAtom(int, boolean). The public setter always
     * passes true, so any caller outside the package that sets the value marks it as user-defined.
     */
    private boolean undefinedRAtomUserDefined = false;
    private boolean bridgingRAllowed = false;

    private boolean RLigandEqualityCheck = true;

    private int hitOrdering = 0;

    private int attachedDataMatch = 0;

    private String attachedDataPrefixes = null;

    private String exactSpecialAtomMatching = "";

    private boolean ignoreCTExceptions = false;

    private boolean changedUserComparator = false;
    /**
     * Stays null while there are no comparators. Adding one creates the list, and removing the
     * last one sets it back to null, so hasUserComparators can simply test for null.
     */
    private ArrayList<MolComparator> userComparators = null;


    /**
     * Stored and copied as given; no code here checks its range.
     */
    private int exhaustiveModeLimit = -1;

    /**
     * The default step limit is 10,000,000. setTimeoutLimit and the "timeoutLimit" option change
     * it.
     */
    private int timeoutLimitSteps = 10000000;

    /**
     * 120000 milliseconds is 120 seconds.
     */
    private int timeoutLimitMilliseconds = 120000;

    private boolean throwExceptionOnTimeout = false;

    @Deprecated
    private boolean tautomerDuplicateFiltering = false;

    /**
     * Same as new SearchOptions(2), the type that getOption writes as "s".
     */
    @Deprecated
    public SearchOptions() {
        setSearchType0(2);
    }

    /**
     * The type is not checked here. A code outside 0 to 8 is stored as given, but getOption("t"),
     * and with it toList and toString, then throws IllegalArgumentException.
     */
    public SearchOptions(int searchType) {
        setSearchType0(searchType);
    }


    public final boolean isExactQueryAtomMatching() {
        return exactQueryAtomMatching;
    }


    /**
     * Each setter of this shape compares first, so setting the current value again leaves the
     * dirty flag as it was.
     */
    public void setExactQueryAtomMatching(boolean isExact) {
        if (exactQueryAtomMatching != isExact) {
            exactQueryAtomMatching = isExact;
            setDirty(true);
        }
    }


    /**
     * Only 0, 1 and 2 are accepted; any other value throws before the field or the dirty flag is
     * touched.
     */
    public void setDoubleBondStereoMatchingMode(int value) {
        if (value != 2 && value != 1 && value != 0) {
            throw new IllegalArgumentException("Illegal value for setDoubleBondStereoMatchingMode " + value);
        }
        if (doubleBondStereoMatchingMode != value) {
            doubleBondStereoMatchingMode = value;
            setDirty(true);
        }
    }

    public final int getDoubleBondStereoMatchingMode() {
        return doubleBondStereoMatchingMode;
    }


    /**
     * Setting the type also resets every option that depends on it. For example, type 5 turns
     * subgraph search off, full fragment on, stereo search type to 2, charge, isotope and radical
     * matching to 1, exact query atom and exact bond matching on, and monomer transformation off.
     * Type 6 sets superstructure search instead and keeps the loose defaults. Options changed
     * before this call are lost, so a caller has to set the type first and refine afterwards.
     */
    @Deprecated
    public void setSearchType(int searchTypeID) {
        this.searchType = searchTypeID;
        boolean isP = searchTypeID == 5;
        boolean subgraphSearch = 
                searchTypeID != 4 &&
                searchTypeID != 5;
        setSubgraphSearch(subgraphSearch);
        superstructureSearch =  searchTypeID == 6;
        setFullFragment(searchTypeID == 7 ||
                        searchTypeID == 4 ||
                        searchTypeID == 5);
        setStereoSearchType(isP ? 2 : 0);
        setChargeMatching(isP ? 1 : 0);
        setIsotopeMatching(isP ? 1 : 0);
        setExactQueryAtomMatching(searchTypeID == 5);
        setRadicalMatching(isP ? 1 : 0);
        setValenceMatching(true);
        setCheckSpHyb(false);
        setMonomerTransform(!isP);
        setExactBondMatching(isP);
    }

    /**
     * Constructors, setOptions and setOption call this protected method, whose body matches the
     * deprecated public setSearchType; changes to the type rules have to be made in both.
     */
    protected void setSearchType0(int searchTypeID) {
        this.searchType = searchTypeID;
        boolean isP = searchTypeID == 5;
        boolean subgraphSearch = 
                searchTypeID != 4 &&
                searchTypeID != 5;
        // Subgraph search is on for every type except 4 and 5. Through setSubgraphSearch this
        // flips exactTopologyMatching and marks the instance dirty only when the value actually
        // changes.
        setSubgraphSearch(subgraphSearch);
        // This assignment skips the dirty flag, unlike the setter calls around it.
        superstructureSearch =  searchTypeID == 6;
        // Types 4, 5 and 7 count as full fragment. setFullFragment writes only exactFragment, and
        // isFullFragment recomputes the same three codes from searchType.
        setFullFragment(searchTypeID == 7 ||
                        searchTypeID == 4 ||
                        searchTypeID == 5);
        // isP is true only for type 5: it then gets stereo search type 2 and value 1 for charge,
        // isotope and radical matching. Every other type resets these to 0, which wipes any
        // earlier choice.
        setStereoSearchType(isP ? 2 : 0);
        setChargeMatching(isP ? 1 : 0);
        setIsotopeMatching(isP ? 1 : 0);
        setExactQueryAtomMatching(searchTypeID == 5);
        setRadicalMatching(isP ? 1 : 0);
        setValenceMatching(true);
        setCheckSpHyb(false);
        setMonomerTransform(!isP);
        setExactBondMatching(isP);
    }


    public final int getSearchType() {
        return searchType;
    }

    /**
     * Code 5 is what the "d" and "p" search type strings produce.
     */
    public final boolean isPerfectSearchType() {
        return searchType == 5;
    }

    public boolean isSubgraphSearch() {
        return !exactTopologyMatching;
    }

    // Subgraph search is stored inverted as exact topology matching.
    public void setSubgraphSearch(boolean val) {
        // The stored flag is the inverse of the request, so equality here means the state has to
        // change. For example, a request of true while exactTopologyMatching is true flips it to
        // false and marks the instance dirty; a request of true while it is already false does
        // nothing.
        if (exactTopologyMatching == val) {
            exactTopologyMatching = !val;
            setDirty(true);
        }
    }


    public final int getHCountMatching() {
        return HCountMatching;
    }

    /**
     * Accepts only 0, 1 and 2, which the "HCountMatching" option writes as "A", "E" and "G".
     */
    public void setHCountMatching(int mode) {
        if (0 != mode &&
                1 != mode &&
                2 != mode) {
            throw new IllegalArgumentException("Illegal value for setHCountMatching " + mode);
        }
        if (HCountMatching != mode) {
            HCountMatching = mode;
            setDirty(true);
        }
    }

    public final boolean isVerbose() {
        return verbose;
    }

    /**
     * Does not mark the instance dirty, and the field is never written by toList, toString or
     * getAllOptionsAsString.
     */
    public void setVerbose(boolean verboseP) {
        verbose = verboseP;
    }


    /**
     * Maps a type string to its code, ignoring case. Several strings share a code: "d" and "p"
     * give 5, "f" and "e" give 4, "ff" and "ef" give 7, "u" and "r" give 6, and "i" and "t" give
     * 3. A null or unrecognised string matches none of the branches and throws
     * IllegalArgumentException.
     */
    public static int getSearchType(String searchTypeOpt) {
        if ("s".equalsIgnoreCase(searchTypeOpt)) {
            return 2;
        } else if ("d".equalsIgnoreCase(searchTypeOpt)) {
            return 5;
        } else if ("f".equalsIgnoreCase(searchTypeOpt)) {
            return 4;
        } else if ("ff".equalsIgnoreCase(searchTypeOpt)) {
            return 7;
        } else if ("u".equalsIgnoreCase(searchTypeOpt)) {
            return 6;
        } else if ("i".equalsIgnoreCase(searchTypeOpt)) {
            return 3;
        } else if ("t".equalsIgnoreCase(searchTypeOpt)) {
            return 3;
        } else if ("r".equalsIgnoreCase(searchTypeOpt)) {
            return 6;

        } else if ("na".equalsIgnoreCase(searchTypeOpt)) {
            return 1;
        } else if ("ns".equalsIgnoreCase(searchTypeOpt)) {
            return 0;
        } else if ("e".equalsIgnoreCase(searchTypeOpt)) {
            return 4;

        } else if ("ef".equalsIgnoreCase(searchTypeOpt)) {
            return 7;

        } else if ("p".equalsIgnoreCase(searchTypeOpt)) {
            return 5;

        } else if ("mcs".equalsIgnoreCase(searchTypeOpt)) {
            return 8;
        } else {
            throw new IllegalArgumentException("error: search type: t:" + searchTypeOpt +
                                               "\nUse -h for help.");
        }
    }

    /**
     * Applies a whole option string. The string is parsed by CxOptions, the search type is applied
     * first, and then each remaining name goes through setOption, so an invalid name or value
     * throws partway through with the earlier options already applied.
     */
    public void setOptions(String optionString) {
        CxOptions jco;
        // For text that contains line breaks but has no "sep=" header, a newline separator header
        // is added in front. This is the form toString produces when it chooses the newline
        // separator and leaves out the header.
        if (optionString != null &&
                optionString.indexOf("\n") != -1 &&
                !optionString.startsWith("sep=")) {
            optionString = "sep=\n " + optionString;
        }
        jco = new CxOptions(optionString);
        // The type is taken out and applied before the loop because setSearchType0 resets charge,
        // isotope, radical and several other options. If it came after, say, "charge:i" it would
        // quietly undo that choice. Removing it stops the loop from applying it a second time.
        String searchTypeValue = jco.getStringValue("t");
        if (searchTypeValue != null) {
            // The "t" value here goes through the static getSearchType, which also accepts "t" and
            // "r"; setOption's own "t" branch has no cases for those two strings.
            setSearchType0(getSearchType(searchTypeValue));
            jco.removeOption("t");
        }
        // Whatever order CxOptions returns the names in is the order their setters run. This only
        // matters for names that touch the same field, such as "exactAtomMatching" and "charge".
        Iterator<String> optionNameIt = jco.optionNames();
        while (optionNameIt.hasNext()) {
            String name = optionNameIt.next();
            setOption(name, jco.getStringValue(name));
        }
    }


    public final boolean isSuperstructureSearch() {
        return superstructureSearch;
    }

    /**
     * Does not mark the instance dirty. The next call to setSearchType0 overwrites this value
     * again from the type: it becomes true only for type 6.
     */
    public void setSuperstructureSearch(boolean val) {
        superstructureSearch = val;
    }


    public void setOrderSensitiveSearch(boolean value) {
        if (orderSensitiveSearch != value) {
            orderSensitiveSearch = value;
            setDirty(true);
        }
    }

    public final boolean isOrderSensitiveSearch() {
        return orderSensitiveSearch;
    }


    public final boolean isExactBondMatching() {
        return exactBondMatching;
    }

    public void setExactBondMatching(boolean val) {
        if (exactBondMatching != val) {
            exactBondMatching = val;
            setDirty(true);
        }
    }

    /**
     * Accepts 0 to 5. The "vagueBond" option can produce only 0 to 4, through the strings "1",
     * "n", "2", "3" and "4".
     */
    public void setVagueBondLevel(int vagueBond) {
        if (vagueBond != 0 &&
                vagueBond != 2 &&
                vagueBond != 3 &&
                vagueBond != 4 &&
                vagueBond != 5 &&
                vagueBond != 1) {
            throw new IllegalArgumentException("Illegal value for setVagueBondLevel " + vagueBond);
        }
        if (vagueBondLevel != vagueBond) {
            vagueBondLevel = vagueBond;
            setDirty(true);
        }
    }

    public final int getVagueBondLevel() {
        return vagueBondLevel;
    }

    public void setCompleteHG(boolean completeStr) {
        if (completeHG != completeStr) {
            completeHG = completeStr;
            setDirty(true);
        }
    }

    public final boolean getCompleteHG() {
        return completeHG;
    }


    public final boolean hasChangesInUserComparators() {
        return changedUserComparator;
    }

    public final void clearChangesInUserComparators() {
        changedUserComparator = false;
    }

    public final boolean hasUserComparators() {
        return userComparators != null;
    }

    /**
     * The list is created on first use with capacity 1. Duplicates are not checked, so adding the
     * same comparator twice stores it twice. Both the dirty flag and the change flag are raised.
     */
    public void addUserComparator(MolComparator mc) {
        if (!hasUserComparators()) {
            userComparators = new ArrayList<MolComparator>(1);
        }
        userComparators.add(mc);
        setDirty(true);
        changedUserComparator = true;
    }

    /**
     * Removes one occurrence. A null, an absent comparator or an empty state leaves both flags
     * untouched. When the last entry goes, the list is dropped back to null to keep the rule that
     * hasUserComparators tests for null.
     */
    public void deleteUserComparator(MolComparator mc) {
        if (mc != null && hasUserComparators() && userComparators.remove(mc)) {
            setDirty(true);
            changedUserComparator = true;
            if (userComparators.isEmpty())
                userComparators = null;
        }
    }

    public void deleteAllUserComparators() {
        if (hasUserComparators()) {
            userComparators = null;
            setDirty(true);
            changedUserComparator = true;
        }
    }

    /**
     * Returns a new array of exactly the list's size, or null rather than an empty array when
     * there are no comparators.
     */
    public MolComparator[] getUserComparators() {
        if (userComparators == null)
            return null;
        else
            return userComparators.toArray(new MolComparator[userComparators.size()]);
    }

    public final boolean isDirty() {
        return dirty;
    }

    public final void setDirty(boolean v) {
        dirty = v;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        SearchOptions so;
        so = (SearchOptions)super.clone();
        clonecopy(so);
        return so;
    }

    /**
     * Copies the search type directly, without setSearchType0, so the target's dependent options
     * come from clonecopyOptions and are not reset from the type.
     */
    public void clonecopy(SearchOptions other) {
        other.searchType = searchType;
        clonecopyOptions(other);
    }

    /**
     * Copies field values one by one into other without calling the setters, so nothing is
     * validated and the dirty flag is set only once, at the end. The fields copied here include
     * neither searchType, which only clonecopy adds, nor undefinedRAtomUserDefined or
     * ignoreCTExceptions.
     */
    public void clonecopyOptions(SearchOptions other) {
        other.exactTopologyMatching = exactTopologyMatching;
        other.exactQueryAtomMatching = exactQueryAtomMatching;
        other.doubleBondStereoMatchingMode = doubleBondStereoMatchingMode;
        other.HCountMatching = HCountMatching;
        other.verbose = verbose;
        other.superstructureSearch = superstructureSearch;
        other.exactBondMatching = exactBondMatching;
        other.checkSpHyb = checkSpHyb;
        other.orderSensitiveSearch = orderSensitiveSearch;
        // The list reference itself is assigned, so both instances hold the same ArrayList
        // afterwards. A comparator added or removed through one of them is seen by the other while
        // both lists exist.
        other.userComparators = userComparators;
        other.changedUserComparator = changedUserComparator;
        other.vagueBondLevel = vagueBondLevel;
        other.completeHG = completeHG;
        other.keepQueryOrder = keepQueryOrder;
        other.exactFragment = exactFragment;

        other.tautomerSearch = tautomerSearch;
        other.tautomerSearchOption = tautomerSearchOption;
        other.tautomerSearchOptionLeftDefault = tautomerSearchOptionLeftDefault;

        other.isotopeMatching = isotopeMatching;
        other.chargeMatching = chargeMatching;
        other.valenceMatching = valenceMatching;
        other.radicalMatching = radicalMatching;
        other.mixSgroupMatching = mixSgroupMatching;
        other.polymerMatching = polymerMatching;
        other.endGroupMatching = endGroupMatching;
        other.transformMonomer = transformMonomer;
        other.phaseShift = phaseShift;

        other.copolymerMatching = copolymerMatching;

        other.homologyNarrowTranslation = homologyNarrowTranslation;
        other.homologyBroadTranslation = homologyBroadTranslation;

        other.ssrOption = ssrOption;
        other.stereoModel = stereoModel;
        other.stereoSearchType = stereoSearchType;
        other.ignoreTetrahedralStereo = ignoreTetrahedralStereo;
        other.ignoreDoubleBondStereo = ignoreDoubleBondStereo;
        other.ignoreAxialStereo = ignoreAxialStereo;
        other.ignoreAlleneStereo = ignoreAlleneStereo;
        other.ignoreSynAntiStereo = ignoreSynAntiStereo;
        other.implicitHMatching = implicitHMatching;
        other.reactionUnpairedMapMatching = reactionUnpairedMapMatching;
        other.attachedDataMatch = attachedDataMatch;
        other.attachedDataPrefixes = attachedDataPrefixes;
        other.exactSpecialAtomMatching = exactSpecialAtomMatching;
        other.chemTermsFilter = chemTermsFilter;
        other.chemTermsFilterConfig = chemTermsFilterConfig;
        other.undefinedRAtom = undefinedRAtom;
        other.bridgingRAllowed = bridgingRAllowed;
        other.RLigandEqualityCheck = RLigandEqualityCheck;
        other.hitOrdering = hitOrdering;

        other.exhaustiveModeLimit = exhaustiveModeLimit;
        other.timeoutLimitSteps = timeoutLimitSteps;
        other.timeoutLimitMilliseconds = timeoutLimitMilliseconds;
        other.throwExceptionOnTimeout = throwExceptionOnTimeout;

        other.tautomerDuplicateFiltering = tautomerDuplicateFiltering;

        // The target is always marked dirty, even when every copied value equals what it already
        // held.
        other.setDirty(true);
    }

    /**
     * Accepts 0, 1 and 2, which getOption writes as "n", "y" and "d".
     */
    public void setTautomerSearch(int value) {
        if (value != 2 && value != 0 && value != 1) {
            throw new IllegalArgumentException("Illegal value for setTautomerSearch(int): " + value);
        }
        if (tautomerSearchOption != value) {
            tautomerSearchOption = value;
            setDirty(true);
        }
    }


    public final int getTautomerSearch() {
        return tautomerSearchOption;
    }


    /**
     * Parses one option. Name matching ignores case, and most values are letters that also ignore
     * case. Boolean options go through getBoolean, so a null value switches them on, while a null
     * value for a letter option matches no branch and throws IllegalArgumentException. An unknown
     * name reaches the final else branch and throws.
     */
    public void setOption(String name, String value) {
        if ("orderSensitive".equalsIgnoreCase(name)) {
            setOrderSensitiveSearch(getBoolean(value));
        } else if ("tautomer".equalsIgnoreCase(name)){
            // This boolean alias can set only 1 or 0, never the default 2 that "tautomerSearch:d"
            // restores.
            setTautomerSearch(getBoolean(value) ? 1 : 0);
        } else if ("tautomerSearch".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) {
                setTautomerSearch(2);
            } else if ("y".equalsIgnoreCase(value)) {
                setTautomerSearch(1);
            } else if ("n".equalsIgnoreCase(value)){
                setTautomerSearch(0);
            } else {
            throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
            }
        } else if ("exactStereoSearch".equalsIgnoreCase(name) || "exactStereoMatching".equalsIgnoreCase(name)) {
            // True selects exact type 2. False goes back to 0 only when the type is currently 2,
            // so for example a type of 3 stays 3.
            setStereoSearchType(getBoolean(value) ? 2 : (getStereoSearchType() == 2 ? 0 : getStereoSearchType()));
        } else if ("stereoSearch".equalsIgnoreCase(name)) {
            // The meaning is inverted: true gives the default type 0 and false gives 1, the type
            // that getOption writes as "i".
            setStereoSearchType(getBoolean(value) ? 0 : 1);
        } else if ("stereoSearchType".equalsIgnoreCase(name)) {
            // There is no else branch here, so a letter outside I, S, E, D and A leaves the type
            // unchanged without an exception, unlike the other letter options.
            if ("I".equalsIgnoreCase(value)) setStereoSearchType(1);
            else if ("S".equalsIgnoreCase(value)) setStereoSearchType(0);
            else if ("E".equalsIgnoreCase(value)) setStereoSearchType(2);
            else if ("D".equalsIgnoreCase(value)) setStereoSearchType(3);
            else if ("A".equalsIgnoreCase(value)) setStereoSearchType(4);
        } else if ("ignoreTetrahedralStereo".equalsIgnoreCase(name)) {
            setIgnoreTetrahedralStereo(getBoolean(value));
        } else if ("ignoreDoubleBondStereo".equalsIgnoreCase(name)) {
            setIgnoreDoubleBondStereo(getBoolean(value));
        } else if ("ignoreAxialStereo".equalsIgnoreCase(name)) {
            setIgnoreAxialStereo(getBoolean(value));
        } else if ("ignoreAlleneStereo".equalsIgnoreCase(name)) {
            setIgnoreAlleneStereo(getBoolean(value));
        } else if ("ignoreSynAntiStereo".equalsIgnoreCase(name)) {
            setIgnoreSynAntiStereo(getBoolean(value));
        } else if ("keepQueryOrder".equalsIgnoreCase(name)) {
            setKeepQueryOrder(getBoolean(value));
        } else if ("exactAtomMatching".equalsIgnoreCase(name)) {
            // True forces exact matching, value 1, for radical, isotope and charge together. False
            // resets each of them to 0 only if it is currently 1. For example, charge at 2 ("i")
            // stays 2 and only the exact settings are cleared.
            if (getBoolean(value)) {
                setRadicalMatching(1);
                setIsotopeMatching(1);
                setChargeMatching(1);
                setExactQueryAtomMatching(true);
            } else {
                if (getRadicalMatching() == 1) {
                    setRadicalMatching(0);
                }
                if (getIsotopeMatching() == 1) {
                    setIsotopeMatching(0);
                }
                if (getChargeMatching() == 1) {
                    setChargeMatching(0);
                }
                setExactQueryAtomMatching(false);
            }
        } else if ("exactBondMatching".equalsIgnoreCase(name)) {
            setExactBondMatching(getBoolean(value));
        } else if ("exactQueryAtomMatching".equalsIgnoreCase(name)) {
            setExactQueryAtomMatching(getBoolean(value));
        } else if ("exactRadicalMatching".equalsIgnoreCase(name)) {
            // The same rule for one property: true sets exact matching, and false undoes it only
            // if it is currently set, leaving mode 2 alone.
            if (getBoolean(value)) {
                setRadicalMatching(1);
            } else if (getRadicalMatching() == 1) {
                setRadicalMatching(0);
            }
        } else if ("exactIsotopeMatching".equalsIgnoreCase(name)) {
            if (getBoolean(value)) {
                setIsotopeMatching(1);
            } else if (getIsotopeMatching() == 1) {
                setIsotopeMatching(0);
            }
        } else if ("exactChargeMatching".equalsIgnoreCase(name)) {
            if (getBoolean(value)) {
                setChargeMatching(1);
            } else if (getChargeMatching() == 1) {
                setChargeMatching(0);
            }
        } else if ("checkSpHyb".equalsIgnoreCase(name)) {
            setCheckSpHyb(getBoolean(value));
        } else if ("doubleBondStereo".equalsIgnoreCase(name)) {
            // "M", "N" and "A" become 1, 2 and 0. The mapping is the reverse of what getOption
            // writes for "doubleBondStereo".
            final int iValue;
            if ("M".equalsIgnoreCase(value)) iValue = 1;
            else if ("N".equalsIgnoreCase(value)) iValue = 2;
            else if ("A".equalsIgnoreCase(value)) iValue = 0;
            else throw new IllegalArgumentException("error: unknown flag: " + name + "\nUse -h for help.");
            setDoubleBondStereoMatchingMode(iValue);
        } else if ("HCountMatching".equalsIgnoreCase(name)) {
            if ("G".equalsIgnoreCase(value)) setHCountMatching(2);
            else if ("E".equalsIgnoreCase(value)) setHCountMatching(1);
            else if ("A".equalsIgnoreCase(value)) setHCountMatching(0);
            else throw new IllegalArgumentException("error: unknown flag: " + name + "\nUse -h for help.");
        } else if ("t".equalsIgnoreCase(name)) {
            // Only these twelve strings are accepted here. "t" and "r", which the static
            // getSearchType also maps, fall through to the exception in this branch.
            if ("s".equalsIgnoreCase(value)) {
                setSearchType0(2);
            } else if ("d".equalsIgnoreCase(value)) {
                setSearchType0(5);
            } else if ("f".equalsIgnoreCase(value)) {
                setSearchType0(4);
            } else if ("ff".equalsIgnoreCase(value)) {
                setSearchType0(7);
            } else if ("u".equalsIgnoreCase(value)) {
                setSearchType0(6);
            } else if ("i".equalsIgnoreCase(value)) {
                setSearchType0(3);
            } else if ("na".equalsIgnoreCase(value)) {
                setSearchType0(1);
            } else if ("ns".equalsIgnoreCase(value)) {
                setSearchType0(0);
            } else if ("e".equalsIgnoreCase(value)) {
                setSearchType0(4);
            } else if ("ef".equalsIgnoreCase(value)) {
                setSearchType0(7);
            } else if ("p".equalsIgnoreCase(value)) {
                setSearchType0(5);
            } else if ("mcs".equalsIgnoreCase(value)) {
                setSearchType0(8);
            } else {
                throw new IllegalArgumentException("error: search type: " + name + ":" + value +"\nUse -h for help.");
            }
        } else if ("implicitHMatching".equalsIgnoreCase(name)) {
            if ("D".equalsIgnoreCase(value)) {
                setImplicitHMatching(0);
            } else if ("Y".equalsIgnoreCase(value)) {
                setImplicitHMatching(1);
            } else if ("N".equalsIgnoreCase(value)) {
                setImplicitHMatching(2);
            } else if ("I".equalsIgnoreCase(value)) {
                setImplicitHMatching(3);
            } else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("reactionUnpairedMap".equalsIgnoreCase(name)) {
            if ("all".equalsIgnoreCase(value)) {
                setReactionUnpairedMapMatching(true);
            } else if ("unpairedOnly".equalsIgnoreCase(value)) {
                setReactionUnpairedMapMatching(false);
            } else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("vagueBond".equalsIgnoreCase(name)) {
            // The value strings do not match the stored levels one to one: "1" is level 0 and "n"
            // is level 1, while "2" to "4" map to themselves.
            if ("1".equalsIgnoreCase(value)) setVagueBondLevel(0);
            else if ("n".equalsIgnoreCase(value)) setVagueBondLevel(1);
            else if ("2".equalsIgnoreCase(value)) setVagueBondLevel(2);
            else if ("3".equalsIgnoreCase(value)) setVagueBondLevel(3);
            else if ("4".equalsIgnoreCase(value)) setVagueBondLevel(4);
            else throw new IllegalArgumentException("error: unknown flag: " + name + "\nUse -h for help.");
        } else if ("completeHG".equalsIgnoreCase(name)) {
            setCompleteHG(getBoolean(value));
        } else if ("charge".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) setChargeMatching(0);
            else if ("e".equalsIgnoreCase(value)) setChargeMatching(1);
            else if ("i".equalsIgnoreCase(value)) setChargeMatching(2);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("isotope".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) setIsotopeMatching(0);
            else if ("e".equalsIgnoreCase(value)) setIsotopeMatching(1);
            else if ("i".equalsIgnoreCase(value)) setIsotopeMatching(2);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("radical".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) setRadicalMatching(0);
            else if ("e".equalsIgnoreCase(value)) setRadicalMatching(1);
            else if ("i".equalsIgnoreCase(value)) setRadicalMatching(2);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("valence".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) setValenceMatching(true);
            else if ("i".equalsIgnoreCase(value)) setValenceMatching(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("mix".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) setMixSgroupMatching(true);
            else if ("i".equalsIgnoreCase(value)) setMixSgroupMatching(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("polymer".equalsIgnoreCase(name)) {
            if ("d".equalsIgnoreCase(value)) setPolymerMatching(true);
            else if ("i".equalsIgnoreCase(value)) setPolymerMatching(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("endGroupMatching".equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) setEndgroupMatching(true);
            else if ("n".equalsIgnoreCase(value)) setEndgroupMatching(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("transformMonomer".equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) setMonomerTransform(true);
            else if ("n".equalsIgnoreCase(value)) setMonomerTransform(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("phaseShift".equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) setPhaseShiftedMatching(true);
            else if ("n".equalsIgnoreCase(value)) setPhaseShiftedMatching(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("copolymerMatching".equalsIgnoreCase(name)) {
            if ("y".equalsIgnoreCase(value)) setCopolymerMatching(true);
            else if ("n".equalsIgnoreCase(value)) setCopolymerMatching(false);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("homologyHandling".equalsIgnoreCase(name)) {
            // This older alias can only switch narrow translation between ALL and NONE, and it
            // leaves broad translation unchanged.
            if ("y".equalsIgnoreCase(value)) setHomologyNarrowTranslation(HomologyTranslationOption.ALL);
            else if ("n".equalsIgnoreCase(value)) setHomologyNarrowTranslation(HomologyTranslationOption.NONE);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("homologyNarrowTranslation".equalsIgnoreCase(name)) {
            // The null check relies on fromString returning null for a text it does not recognise,
            // and turns that into the usual unknown-flag exception.
            HomologyTranslationOption option = HomologyTranslationOption.fromString(value);
            if (option == null) {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
            }
            setHomologyNarrowTranslation(option);
        } else if ("homologyBroadTranslation".equalsIgnoreCase(name)) {
            HomologyTranslationOption option = HomologyTranslationOption.fromString(value);
            if (option == null) {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
            }
            setHomologyBroadTranslation(option);
        } else if ("ssrType".equalsIgnoreCase(name)) {
            SetOfSmallestRingsOption option = SetOfSmallestRingsOption.fromString(value);
            if (option == null) {
                throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
            }
            setSSRType(option);

        } else if ("stereoModel".equalsIgnoreCase(name)) {
            // "l", "c", "g" and "d" map to stereo models 0 to 3. The default of 3 is therefore
            // "d".
            if ("l".equalsIgnoreCase(value)) setStereoModel(0);
            else if ("c".equalsIgnoreCase(value)) setStereoModel(1);
            else if ("g".equalsIgnoreCase(value)) setStereoModel(2);
            else if ("d".equalsIgnoreCase(value)) setStereoModel(3);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("undefinedRAtom".equalsIgnoreCase(name)) {
            // Goes through the public setter, so every undefinedRAtom value given as an option is
            // recorded as user-defined, even when it equals the default "g".
            if ("a".equalsIgnoreCase(value)) setUndefinedRAtom(0);
            else if ("u".equalsIgnoreCase(value)) setUndefinedRAtom(1);
            else if ("g".equalsIgnoreCase(value)) setUndefinedRAtom(2);
            else if ("gh".equalsIgnoreCase(value)) setUndefinedRAtom(3);
            else if ("ghe".equalsIgnoreCase(value)) setUndefinedRAtom(4);
            else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("bridgingRAllowed".equalsIgnoreCase(name)) {
            setBridgingRAllowed(getBoolean(value));
        } else if ("RLigandEqualityCheck".equalsIgnoreCase(name)) {
            setRLigandEqualityCheck(getBoolean(value));
        } else if ("hitOrdering".equalsIgnoreCase(name)) {
            if ("n".equalsIgnoreCase(value)) {
                setHitOrdering(0);
            } else if ("g".equalsIgnoreCase(value)) {
                setHitOrdering(1);
            } else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("attachedDataMatch".equalsIgnoreCase(name)) {
            if ("i".equalsIgnoreCase(value)) {
                setAttachedDataMatch(0);
            } else if ("g".equalsIgnoreCase(value)) {
                setAttachedDataMatch(1);
            } else if ("e".equalsIgnoreCase(value)) {
                setAttachedDataMatch(2);
            } else throw new IllegalArgumentException("error: unknown flag: " + name + ":" + value +"\nUse -h for help.");
        } else if ("attachedDataPrefixes".equalsIgnoreCase(name)) {
            // The text is stored as given, including null. Unlike the letter options, no value is
            // rejected.
            setAttachedDataPrefixes(value);
        } else if ("exactSpecialAtomMatching".equalsIgnoreCase(name)) {
            setExactSpecialAtomMatching(value);
        } else if ("chemTermsFilter".equalsIgnoreCase(name)) {
            setChemTermsFilter(value);
        } else if ("chemTermsFilterConfig".equalsIgnoreCase(name)) {
            setChemTermsFilterConfig(value);
        } else if ("ignoreCTExceptions".equalsIgnoreCase(name)) {
            setIgnoreCTExceptions(getBoolean(value));

        } else if ("exhaustiveModeLimit".equalsIgnoreCase(name)) {
            // Integer.parseInt throws NumberFormatException, a subclass of
            // IllegalArgumentException, for a null or non-numeric value, so callers catching
            // IllegalArgumentException see it too.
            setExhaustiveModeLimit(Integer.parseInt(value));
        } else if ("throwExceptionOnTimeout".equalsIgnoreCase(name)) {
            setThrowExceptionOnTimeout(getBoolean(value));
        } else if ("timeoutLimit".equalsIgnoreCase(name)) {
            // This name writes the step limit, while "timeoutLimitMilliseconds" writes the
            // separate time limit.
            setTimeoutLimit(Integer.parseInt(value));
        } else if ("timeoutLimitMilliseconds".equalsIgnoreCase(name)) {
            setTimeoutLimitMilliseconds(Integer.parseInt(value));
        } else if ("tdf".equalsIgnoreCase(name)) {
            // Sets the deprecated tautomer duplicate filtering flag through its own setter, which
            // marks dirty on change.
            setTautomerDuplicateFiltering(getBoolean(value));
        } else {
            throw new IllegalArgumentException("error: unknown option name: " + name +"\nUse -h for help.");
        }
    }

    /**
     * Renders one option as text, using the letters that setOption parses; booleans become "y" or
     * "n". A null return means no value, which the listing methods skip. An unknown name, or a
     * stored number with no text form, throws IllegalArgumentException.
     */
    public String getOption(String name) {
        if ("orderSensitive".equalsIgnoreCase(name)) {
            return returnOptionString(isOrderSensitiveSearch());
        } else if ("tautomer".equalsIgnoreCase(name)) {
            // Gives "y" only for mode 1, so both the default mode 2 and mode 0 come out as "n".
            return returnOptionString(getTautomerSearch() == 1);
        } else if ("tautomerSearch".equalsIgnoreCase(name)) {
            int iValue = getTautomerSearch();
            if (iValue == 2) return "d";
            else if (iValue == 1) return "y";
            else if (iValue == 0) return "n";
            else throw new IllegalArgumentException("Illegal value for option " + name);
        } else if ("exactStereoSearch".equalsIgnoreCase(name) || "exactStereoMatching".equalsIgnoreCase(name)) {
            return returnOptionString(getStereoSearchType() == 2);
        } else if ("stereoSearch".equalsIgnoreCase(name)) {
            // Gives "y" for every type except 1, including the exact, "d" and "a" types.
            return returnOptionString(getStereoSearchType() != 1);
        } else if ("stereoSearchType".equalsIgnoreCase(name)) {
            int i = getStereoSearchType();
            // The letters are written in lower case, while setOption compares them ignoring case,
            // so the output can still be read back.
            if (i == 1) return "i";
            else if (i == 0) return "s";
            else if (i == 2) return "e";
            else if (i == 3) return "d";
            else if (i == 4) return "a";
            else throw new IllegalArgumentException("Illegal value for option " + name);
        } else if ("ignoreTetrahedralStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreTetrahedralStereo());
        } else if ("ignoreDoubleBondStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreDoubleBondStereo());
        } else if ("ignoreAlleneStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreAlleneStereo());
        } else if ("ignoreAxialStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreAxialStereo());
        } else if ("ignoreSynAntiStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreSynAntiStereo());
        } else if ("keepQueryOrder".equalsIgnoreCase(name)) {
            return returnOptionString(isKeepQueryOrder());
        } else if ("exactBondMatching".equalsIgnoreCase(name)) {
            return returnOptionString(isExactBondMatching());
        } else if ("exactQueryAtomMatching".equalsIgnoreCase(name)) {
            return returnOptionString(isExactQueryAtomMatching());
        } else if ("doubleBondStereo".equalsIgnoreCase(name)) {
            int iValue = getDoubleBondStereoMatchingMode();
            if (iValue == 1) return "M";
            else if (iValue == 2) return "N";
            else if (iValue == 0) return "A";
            else throw new IllegalArgumentException("Illegal value for option " + name);
        } else if ("checkSpHyb".equalsIgnoreCase(name)) {
            return returnOptionString(getCheckSpHyb());
        } else if ("HCountMatching".equalsIgnoreCase(name)) {
            if (HCountMatching == 2) return "G";
            else if (HCountMatching == 1) return "E";
            else if (HCountMatching == 0) return "A";
            else throw new IllegalArgumentException("Illegal value for option " + name);
        } else if ("t".equalsIgnoreCase(name)) {
            // Type 0 is written as "ns", the code setOption accepts for it.
            int iValue = getSearchType();
            if (iValue == 2) return "s";
            else if (iValue == 4) return "f";
            else if (iValue == 7) return "ff";
            else if (iValue == 6) return "u";
            else if (iValue == 5) return "d";
            else if (iValue == 3) return "i";
            else if (iValue == 1) return "na";
            else if (iValue == 0) return "ns";
            else if (iValue == 8) return "mcs";
            else throw new IllegalArgumentException("Illegal value for option " + name);
        } else if ("implicitHMatching".equalsIgnoreCase(name)) {
            int iValue = getImplicitHMatching();
            if (iValue == 0) return "D";
            else if (iValue == 1) return "Y";
            else if (iValue == 2) return "N";
            else if (iValue == 3) return "I";
            else throw new IllegalArgumentException("Illegal value for option " + name);
        } else if ("reactionUnpairedMap".equalsIgnoreCase(name)) {
            if (isReactionUnpairedMapMatching()) return "all";
            else return "unpairedOnly";
        } else if ("vagueBond".equalsIgnoreCase(name)) {
            switch (getVagueBondLevel()) {
                case 0: return "1";
                case 1: return "n";
                case 2: return "2";
                case 3: return "3";
                case 4: return "4";
                default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("completeHG".equalsIgnoreCase(name)) {
            return returnOptionString(getCompleteHG());
        } else if ("charge".equalsIgnoreCase(name)) {
            switch (getChargeMatching()) {
                case 0: return "d";
                case 1: return "e";
                case 2: return "i";
                default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("isotope".equalsIgnoreCase(name)) {
            switch (getIsotopeMatching()) {
                case 0: return "d";
                case 1: return "e";
                case 2: return "i";
                default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("radical".equalsIgnoreCase(name)) {
            switch (getRadicalMatching()) {
                case 0: return "d";
                case 1: return "e";
                case 2: return "i";
                default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("valence".equalsIgnoreCase(name)) {
            if (isValenceMatching()) return "d";
            else return "i";

        } else if ("mix".equalsIgnoreCase(name)) {
            if (isMixSgroupMatching()) return "d";
            else return "i";
        } else if ("polymer".equalsIgnoreCase(name)) {
            if (isPolymerMatching()) return "d";
            else return "i";
        } else if ("endGroupMatching".equalsIgnoreCase(name)) {
            if (isEndgroupMatching()) return "y";
            else return "n";
        } else if ("transformMonomer".equalsIgnoreCase(name)) {
            if (areMonomersTransformed()) return "y";
            else return "n";
        } else if ("phaseShift".equalsIgnoreCase(name)) {
            if (isPhaseShiftedMatching()) return "y";
            else return "n";
        } else if ("copolymerMatching".equalsIgnoreCase(name)) {
            if (isCopolymerMatching()) return "y";
            else return "n";
        } else if ("homologyNarrowTranslation".equalsIgnoreCase(name) || "homologyHandling".equalsIgnoreCase(name)) {
            // Both the current name and the older "homologyHandling" alias report narrow
            // translation, using the enum's own toString.
            return getHomologyNarrowTranslation().toString();
        } else if ("homologyBroadTranslation".equalsIgnoreCase(name)) {
            return getHomologyBroadTranslation().toString();

        } else if ("ssrType".equalsIgnoreCase(name)) {
            return ssrOption.toString();
        } else if ("stereoModel".equalsIgnoreCase(name)) {
            switch (getStereoModel()) {
                case 0: return "l";
                case 1: return "c";
                case 2: return "g";
                case 3: return "d";
                default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("undefinedRAtom".equalsIgnoreCase(name)) {
            switch (getUndefinedRAtom()) {
                case 0: return "a";
                case 1: return "u";
                case 2: return "g";
                case 3: return "gh";
                case 4: return "ghe";
                default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("bridgingRAllowed".equalsIgnoreCase(name)) {
            if (isBridgingRAllowed()) return "y";
            else return "n";
        } else if ("RLigandEqualityCheck".equalsIgnoreCase(name)) {
            if (getRLigandEqualityCheck()) return "y";
            else return "n";
        } else if ("hitOrdering".equalsIgnoreCase(name)) {
            switch (getHitOrdering()) {
            case 0: return "n";
            case 1: return "g";
            default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("attachedDataMatch".equalsIgnoreCase(name)) {
            switch (getAttachedDataMatch()) {
            case 0: return "i";
            case 1: return "g";
            case 2: return "e";
            default: throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("attachedDataPrefixes".equalsIgnoreCase(name)) {
            // Returns null when no prefixes are set. toList and getAllOptionsAsString treat null
            // as "nothing to write".
            return getAttachedDataPrefixes();
        } else if ("exactSpecialAtomMatching".equalsIgnoreCase(name)) {
            // Returns the stored upper-case text; the default is an empty string, so
            // getAllOptionsAsString writes "exactSpecialAtomMatching:" with nothing after the
            // colon.
            return getExactSpecialAtomMatching();
        } else if ("chemTermsFilter".equalsIgnoreCase(name)) {
            return getChemTermsFilter();
        } else if ("chemTermsFilterConfig".equalsIgnoreCase(name)) {
            return getChemTermsFilterConfig();
        } else if ("ignoreCTExceptions".equalsIgnoreCase(name)) {
            return returnOptionString(isIgnoreCTExceptions());
        } else if ("exhaustiveModeLimit".equalsIgnoreCase(name)) {
            return String.valueOf(getExhaustiveModeLimit());
        } else if ("throwExceptionOnTimeout".equalsIgnoreCase(name)) {
            return returnOptionString(isThrowExceptionOnTimeout());
        } else if ("timeoutLimit".equalsIgnoreCase(name)) {
            return String.valueOf(getTimeoutLimitMilliseconds());
        } else if ("timeoutLimitMilliseconds".equalsIgnoreCase(name)) {
            return String.valueOf(getTimeoutLimitMilliseconds());
        } else if ("tdf".equalsIgnoreCase(name)) {
            return returnOptionString(isTautomerDuplicateFiltering());
        } else {
            throw new IllegalArgumentException("Unknown option " + name + "\nUse -h for help.");
        }
    }

    // A missing or empty value counts as true.
    protected static boolean getBoolean(String value) {
        // Name matching ignores case: "y" and "true" give true, and "n" and "false" give false.
        // Anything else, for example "yes" or "1", throws IllegalArgumentException.
        if (value == null || "".equals(value) || "y".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value))
            return true;
        else if ("n".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value))
            return false;
        else throw new IllegalArgumentException("No boolean value: " + value);
    }

    /**
     * Produces the "y" or "n" form that getBoolean reads back.
     */
    protected String returnOptionString(boolean b) {
        return b ? "y" : "n";
    }

    public final boolean isKeepQueryOrder() {
        return keepQueryOrder;
    }

    public void setKeepQueryOrder(boolean value) {
        if (keepQueryOrder != value) {
            keepQueryOrder = value;
            setDirty(true);
        }
    }

    @Deprecated
    public final boolean isExactFragment() {
        return isFullFragment();
    }

    @Deprecated
    public void setExactFragment(boolean value) {
        setFullFragment(value);
    }

    /**
     * Derived from the search type alone: types 4, 7 and 5 count as full fragment, whatever
     * exactFragment holds.
     */
    public final boolean isFullFragment() {
        return searchType == 4 || 
                searchType == 7 || 
                searchType == 5;
    }

    @Deprecated
    public void setFullFragment(boolean value) {
        // Stores the flag and marks dirty on change, but isFullFragment does not read it, so this
        // call does not change what isFullFragment returns.
        if (exactFragment != value) {
            exactFragment = value;
            setDirty(true);
        }
    }

    public final int getIsotopeMatching() {
        return isotopeMatching;
    }

    /**
     * Accepts 0, 1 and 2, which the "isotope" option writes as "d", "e" and "i". The same mapping
     * holds for charge and radical matching.
     */
    public void setIsotopeMatching(int mode) {
        if (0 != mode &&
                1 != mode &&
                2 != mode) {
            throw new IllegalArgumentException("Illegal value for setIsotopeMatching " + mode);
        }
        if (isotopeMatching != mode) {
            isotopeMatching = mode;
            setDirty(true);
        }
    }

    public final int getChargeMatching() {
        return chargeMatching;
    }

    public void setChargeMatching(int mode) {
        if (0 != mode &&
                1 != mode &&
                2 != mode) {
            throw new IllegalArgumentException("Illegal value for setChargeMatching " + mode);
        }
        if (chargeMatching != mode) {
            chargeMatching = mode;
            setDirty(true);
        }
    }

    public final boolean isValenceMatching() {
        return valenceMatching;
    }

    /**
     * setSearchType0 always sets this back to true, so a false value has to be set after the type.
     */
    public void setValenceMatching(boolean mode) {
        if (valenceMatching != mode) {
            valenceMatching = mode;
            setDirty(true);
        }
    }

    public final int getRadicalMatching() {
        return radicalMatching;
    }

    public void setRadicalMatching(int mode) {
        if (0 != mode &&
                1 != mode &&
                2 != mode) {
            throw new IllegalArgumentException("Illegal value for setRadicalMatching " + mode);
        }
        if (radicalMatching != mode) {
            radicalMatching = mode;
            setDirty(true);
        }
    }

    public final boolean isMixSgroupMatching() {
        return mixSgroupMatching;
    }

    public void setMixSgroupMatching(boolean mode) {
        if (mixSgroupMatching != mode) {
            mixSgroupMatching = mode;
            setDirty(true);
        }
    }

    public final boolean isPolymerMatching() {
        return polymerMatching;
    }

    public void setPolymerMatching(boolean mode) {
        if (polymerMatching != mode) {
            polymerMatching = mode;
            setDirty(true);
        }
    }

    public final boolean isEndgroupMatching() {
        return endGroupMatching;
    }

    public void setEndgroupMatching(boolean mode) {
        if (endGroupMatching != mode) {
            endGroupMatching = mode;
            setDirty(true);
        }
    }

    public final boolean areMonomersTransformed() {
        return transformMonomer;
    }

    /**
     * setSearchType0 sets this to false for type 5 and to true for every other type, so it too
     * must be set after the type.
     */
    public void setMonomerTransform(boolean value) {
        if (transformMonomer != value) {
            transformMonomer = value;
            setDirty(true);
        }
    }

    public final boolean isPhaseShiftedMatching() {
        return phaseShift;
    }

    public void setPhaseShiftedMatching(boolean value) {
        if (phaseShift != value) {
            phaseShift = value;
            setDirty(true);
        }
    }

    public final boolean isCopolymerMatching() {
        return copolymerMatching;
    }

    public void setCopolymerMatching(boolean value) {
        if (copolymerMatching != value) {
            copolymerMatching = value;
            setDirty(true);
        }
    }

    @Deprecated
    public final boolean isQHomologyHandling() {
        return homologyNarrowTranslation != HomologyTranslationOption.NONE;
    }

    @Deprecated
    public void setQHomologyHandling(boolean value) {
        if (homologyNarrowTranslation != HomologyTranslationOption.ALL) {
            homologyNarrowTranslation = HomologyTranslationOption.ALL;
            setDirty(true);
        }
    }

    public final HomologyTranslationOption getHomologyNarrowTranslation() {
        return homologyNarrowTranslation;
    }

    public void setHomologyNarrowTranslation(HomologyTranslationOption value) {
        if (homologyNarrowTranslation != value) {
            homologyNarrowTranslation = value;
            setDirty(true);
        }
    }

    public final HomologyTranslationOption getHomologyBroadTranslation() {
        return homologyBroadTranslation;
    }

    public void setHomologyBroadTranslation(HomologyTranslationOption value) {
        if (homologyBroadTranslation != value) {
            homologyBroadTranslation = value;
            setDirty(true);
        }
    }

    /**
     * A null value is stored as given; getOption("ssrType") then calls toString on it and fails.
     */
    public void setSSRType(SetOfSmallestRingsOption value) {
        if (ssrOption != value) {
            ssrOption = value;
            setDirty(true);
        }
    }

    public SetOfSmallestRingsOption getSSRType() {
        return ssrOption;
    }

    public final int getStereoModel() {
        return stereoModel;
    }

    /**
     * Accepts 0 to 3, which the "stereoModel" option writes as "l", "c", "g" and "d".
     */
    public void setStereoModel(int value) {
        if (0 != value &&
                1 != value &&
                2 != value &&
                3 != value) {
            throw new IllegalArgumentException("Illegal value for setStereoModel " + value);
        }
        if (stereoModel != value) {
            stereoModel = value;
            setDirty(true);
        }
    }

    /**
     * Declared final, so subclasses cannot intercept this setter; setSearchType0 depends on it and
     * the option parsing calls it too.
     */
    public final void setStereoSearchType(int value) {
        if (0 != value &&
                1 != value &&
                2 != value &&
                3 != value &&
                4 != value) {
            throw new IllegalArgumentException("Illegal value for setStereoSearchType " + value);
        }
        if (stereoSearchType != value) {
            stereoSearchType = value;
            setDirty(true);
        }
    }

    public final int getStereoSearchType() {
        return stereoSearchType;
    }

    public final void setIgnoreTetrahedralStereo(boolean value) {
        if (ignoreTetrahedralStereo != value) {
            ignoreTetrahedralStereo = value;
            setDirty(true);
        }
    }

    public final boolean isIgnoreTetrahedralStereo() {
        return ignoreTetrahedralStereo;
    }

    public final void setIgnoreDoubleBondStereo(boolean value) {
        if (ignoreDoubleBondStereo != value) {
            ignoreDoubleBondStereo = value;
            setDirty(true);
        }
    }

    public final boolean isIgnoreDoubleBondStereo() {
        return ignoreDoubleBondStereo;
    }

    public final void setIgnoreAlleneStereo(boolean value) {
        if (ignoreAlleneStereo != value) {
            ignoreAlleneStereo = value;
            setDirty(true);
        }
    }

    public final boolean isIgnoreAlleneStereo() {
        return ignoreAlleneStereo;
    }

    public final void setIgnoreAxialStereo(boolean value) {
        if (ignoreAxialStereo != value) {
            ignoreAxialStereo = value;
            setDirty(true);
        }
    }

    public final boolean isIgnoreAxialStereo() {
        return ignoreAxialStereo;
    }

    public final void setIgnoreSynAntiStereo(boolean value) {
        if (ignoreSynAntiStereo != value) {
            ignoreSynAntiStereo = value;
            setDirty(true);
        }
    }

    public final boolean isIgnoreSynAntiStereo() {
        return ignoreSynAntiStereo;
    }



    public final boolean getCheckSpHyb() {
        return checkSpHyb;
    }

    public void setCheckSpHyb(boolean checkSp) {
        if (checkSpHyb != checkSp) {
            checkSpHyb = checkSp;
            setDirty(true);
        }
    }

    public final int getImplicitHMatching() {
        return implicitHMatching;
    }

    /**
     * Accepts 0 to 3, which the "implicitHMatching" option writes as "D", "Y", "N" and "I".
     */
    public void setImplicitHMatching(int mode) {
        if (0 != mode &&
                2 != mode &&
                1 != mode &&
                3 != mode) {
            throw new IllegalArgumentException("Illegal value for setImplicitHMatching " + mode);
        }
        if (implicitHMatching != mode) {
            implicitHMatching = mode;
            setDirty(true);
        }
    }

    public void setReactionUnpairedMapMatching(boolean value) {
        if (reactionUnpairedMapMatching != value) {
            reactionUnpairedMapMatching = value;
            setDirty(true);
        }
    }

    public final boolean isReactionUnpairedMapMatching() {
        return reactionUnpairedMapMatching;
    }

    /**
     * Compares without being tripped by null: null to null returns early, and a change between
     * null and text, or between two different texts, stores the new value and marks dirty. The
     * text comparison is case-sensitive.
     */
    public void setChemTermsFilter(String _chemTermsFilter) {
        if (chemTermsFilter == null && _chemTermsFilter == null) {
            return;
        }

        if (chemTermsFilter == null || _chemTermsFilter == null || 
            !chemTermsFilter.equals(_chemTermsFilter)) {
            chemTermsFilter = _chemTermsFilter;
            setDirty(true);
        } 
    }

    public final String getChemTermsFilter() {
        return chemTermsFilter;
    }

    /**
     * Follows the same null-aware, case-sensitive comparison as setChemTermsFilter.
     */
    public void setChemTermsFilterConfig(String _chemTermsFilterConfig) {
        if (chemTermsFilterConfig == null && _chemTermsFilterConfig == null) {
            return;
        }

        if (chemTermsFilterConfig == null || _chemTermsFilterConfig == null || 
            !chemTermsFilterConfig.equals(_chemTermsFilterConfig)) {
            chemTermsFilterConfig = _chemTermsFilterConfig;
            setDirty(true);
        } 

    }

    public final String getChemTermsFilterConfig() {
        return chemTermsFilterConfig;
    }


    /**
     * Every caller outside the package marks the value as user-defined through this overload.
     */
    public void setUndefinedRAtom(int value) {
        setUndefinedRAtom(value, true);
    }
    
    /**
     * The range check runs before anything is stored. The user-defined flag is written on every
     * valid call, even when the value is unchanged, while the dirty flag is raised only when the
     * value changes.
     */
    void setUndefinedRAtom(int value, boolean userDefined) {
        if (0 != value &&
                1 != value &&
                2 != value &&
                3 != value &&
                4 != value) {
            throw new IllegalArgumentException("Illegal value for setUndefinedRAtom: " + value);
        }
        undefinedRAtomUserDefined = userDefined;
        if (undefinedRAtom != value) {
            undefinedRAtom = value;
            setDirty(true);
        }
    }
    
    boolean isUndefinedRAtomUserDefined() {
        return undefinedRAtomUserDefined;
    }

    public final int getUndefinedRAtom() {
        return undefinedRAtom;
    }

    /**
     * True for the "g", "gh" and "ghe" settings, codes 2 to 4, and false for "a" and "u".
     */
    public final boolean isUndefinedRAtomMatchingGroup() {
		return undefinedRAtom == 2 ||
          undefinedRAtom == 3 ||
          undefinedRAtom == 4;
	}
    public void setBridgingRAllowed(boolean value) {
        if (bridgingRAllowed != value) {
            bridgingRAllowed = value;
            setDirty(true);
        }
    }

    public final boolean isBridgingRAllowed() {
        return bridgingRAllowed;
    }

    public void setRLigandEqualityCheck(boolean value) {
        if (RLigandEqualityCheck != value) {
            RLigandEqualityCheck = value;
            setDirty(true);
        }
    }

    public final boolean getRLigandEqualityCheck() {
        return RLigandEqualityCheck;
    }

    /**
     * Accepts only 0 and 1, which the "hitOrdering" option writes as "n" and "g".
     */
    public void setHitOrdering(int value) {
        if (0 != value && 1 != value) {
            throw new IllegalArgumentException("Illegal value for setHitOrdering: " + value);
        }
        if (hitOrdering != value) {
            hitOrdering = value;
            setDirty(true);
        }
    }


    public int getHitOrdering() {
        return hitOrdering;
    }

    public void setAttachedDataMatch(int value) {
        if (attachedDataMatch != value) {
            attachedDataMatch = value;
            setDirty(true);
        }
    }

    public final int getAttachedDataMatch() {
        return attachedDataMatch;
    }

    public void setAttachedDataPrefixes(String value) {
        if (attachedDataPrefixes != value) {
            attachedDataPrefixes = value;
            setDirty(true);
        }
    }

    public final String getAttachedDataPrefixes() {
        return attachedDataPrefixes;
    }

    /**
     * The comparison ignores case and the stored text is upper-cased, so setting "c" after "C"
     * changes nothing and marks nothing. value must not be null: equalsIgnoreCase returns false
     * for null and toUpperCase then throws NullPointerException.
     */
    public void setExactSpecialAtomMatching(String value) {
        if (!exactSpecialAtomMatching.equalsIgnoreCase(value)) {
            exactSpecialAtomMatching = value.toUpperCase();
            setDirty(true);
        }
    }

    public final String getExactSpecialAtomMatching() {
        return exactSpecialAtomMatching;
    }

    /**
     * Like the limit and timeout setters below, this writes the field without marking the instance
     * dirty.
     */
    public void setIgnoreCTExceptions(boolean value) {
        ignoreCTExceptions = value;
    }

    public final boolean isIgnoreCTExceptions() {
        return ignoreCTExceptions;
    }

    public void setExhaustiveModeLimit(int value) {
        exhaustiveModeLimit = value;
    }

    public final int getExhaustiveModeLimit() {
        return exhaustiveModeLimit;
    }

    @Deprecated
    public final int getTimeoutLimit() {
        return timeoutLimitSteps;
    }

    @Deprecated
    public void setTimeoutLimit(int value) {
        timeoutLimitSteps = value;
    }

    public final int getTimeoutLimitMilliseconds() {
        return timeoutLimitMilliseconds;
    }

    public void setTimeoutLimitMilliseconds(int value) {
        timeoutLimitMilliseconds = value;
    }

    public final boolean isThrowExceptionOnTimeout() {
        return throwExceptionOnTimeout;
    }

    public void setThrowExceptionOnTimeout(boolean value) {
        throwExceptionOnTimeout = value;
    }

    @Deprecated
    public void setTautomerDuplicateFiltering(boolean value) {
        if (tautomerDuplicateFiltering != value) {
            tautomerDuplicateFiltering = value;
            setDirty(true);
        }
    }

    @Deprecated
    public final boolean isTautomerDuplicateFiltering() {
        return tautomerDuplicateFiltering;
    }

    @Override
    public String toString() {
        return toString(null);
    }
    

    /**
     * Joins the non-default options from toList. An empty list gives "". Without an explicit
     * separator, one is chosen that occurs in none of the entries. For example, entries "t:d" and
     * "chemTermsFilter:a,b" give the separator ";" and the text "sep=; t:d;chemTermsFilter:a,b".
     */
    public String toString(String sep) {
        ArrayList<String> al = toList();
        if (al.size() == 0) {
            return "";
        }
        if (sep == null) {
            sep = findAppropriateSeparator(al);
        }
        StringBuffer b = new StringBuffer();
        // No header is written for the newline separator, because setOptions adds "sep=\n " itself
        // when the text contains a line break.
        if (!sep.equals("\n")) {
            b.append("sep=" + sep + " ");
        }
        b.append(al.get(0));
        for (int i = 1; i < al.size(); ++i) {
            b.append(sep + al.get(i));
        }
        return new String(b);
    }

    // Picks the shortest candidate separator that occurs in none of the option strings.
    private String findAppropriateSeparator(ArrayList<String> al) {
        // Tries every substring of length 1, then 2, then 3 of this candidate text, left to right,
        // and returns the first one found in no entry. If every candidate up to length 3 occurs
        // somewhere, it throws IllegalArgumentException.
        String seps=",;><*-!#*^*%@~`_/?$&";
        String sep = "";
        for (int l = 1; l < 4; ++l) {
            for (int i = 0; i < seps.length()-l+1; ++i) {
                sep = seps.substring(i,i+l);
                boolean found = false;
                for (int j = 0; j < al.size(); ++j) {
                    if (al.get(j).indexOf(sep) >= 0) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    return sep;
                }
            }
        }
        throw new IllegalArgumentException("Unable to find a valid separator.");
    }


    /**
     * Writes every name in getOptionNames that has a value, defaults included, separated by single
     * spaces.
     */
    public String getAllOptionsAsString() {
        // Unlike toList, the search type and every default are included, as "name:value" pairs in
        // getOptionNames order. Names whose value is null, such as an unset chemTermsFilter, are
        // skipped, and trim removes the trailing space.
        StringBuilder sb = new StringBuilder();
        for (String optionName : getOptionNames()) {
            String value = getOption(optionName);
            if (value != null) {
                sb.append(optionName).append(":").append(value).append(" ");
            }
        }
        return sb.toString().trim();
    }

    /**
     * For example, with sep "," the result begins "sep=, t:s,orderSensitive:n"; a null sep returns
     * the space-separated text unchanged.
     */
    public String getAllOptionsAsString(String sep) {
        return addSeparator(getAllOptionsAsString(),sep);
    }

    private static String addSeparator(String optionsString,String sep){
        if(sep != null){
            // Every space is replaced, including any that occur inside an option value, not only
            // those between the pairs.
            optionsString = optionsString.replace(" ",sep);
            optionsString = "sep=" + sep + " " + optionsString;
        }
        return optionsString;
    }

    /**
     * Builds the list of differences from a default type-2 instance. If the type differs, "t:"
     * comes first and the reference is switched to that type, so options that setSearchType0
     * derives from it are not listed. For example, a type 5 instance with no further changes gives
     * just ["t:d"], while adding charge mode 2 gives ["t:d", "charge:i"].
     */
    public ArrayList<String> toList() {
        ArrayList<String> ret = new ArrayList<String>();
        SearchOptions so;
        so = new SearchOptions(2);
        String searchType = getOption("t");
        if (!searchType.equalsIgnoreCase(so.getOption("t"))) {
            ret.add("t:" + searchType);
            so.setOption("t",searchType);
        }
        fillOptionList(ret,so);
        return ret;
    }

    /**
     * Protected, so a subclass can return a longer name array that toList, toString and
     * getAllOptionsAsString then walk.
     */
    protected String[] getOptionNames() {
        return optionNames;
    }

    /**
     * Package-private entry point that compares against a reference instance chosen by the caller,
     * using this instance's name list.
     */
    void fillOptionList(ArrayList<String> ret, SearchOptions so) {
        fillOptionList(ret, so, getOptionNames());
    }

    /**
     * Asks both instances for each name and adds "name:value" when this value is non-null and
     * differs, ignoring case, from the reference value or when the reference has none. Because
     * toList has already set the reference's type, the "t" entry in the name list always compares
     * equal and is not repeated.
     */
    private void fillOptionList(ArrayList<String> ret, SearchOptions so,
                                String[] optNames) {
        for (int i = 0; i < optNames.length; ++i) {
            String defaultValue = so.getOption(optNames[i]);
            String thisValue = getOption(optNames[i]);
            if (thisValue != null &&
                    (defaultValue == null ||
                     !defaultValue.equalsIgnoreCase(thisValue))) {
                ret.add(optNames[i] + ":" + thisValue);
            }
        }
    }
	
}
