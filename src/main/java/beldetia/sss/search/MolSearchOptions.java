package beldetia.sss.search;

import beldetia.common.util.IntVector;
import beldetia.sss.SearchConstants;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Holds molecule-search options. Every setter that changes a value marks the options dirty, except
 * setDistinctFirstAtomMatching.
 */
public class MolSearchOptions extends SearchOptions implements SearchConstants,
        Cloneable {

    /** The names of the searchoptions this class handles. **/
    private static final String[] optionNames = { "queryAbsoluteStereo",
            "targetAbsoluteStereo", "markush", "hitIndexType",
            "distinctFirstAtomMatching", "switchOffAllProtectsForTDF", };

    /**
     * Indices of the atoms whose chirality is ignored.
     **/
    IntVector ignoreChiralityForAtoms = null;

    private boolean hitIncludesRNodes = true;
    private boolean queryAbsoluteStereo = true;
    private boolean targetAbsoluteStereo = true;

    // markushdupli szerchez
    private int hitIndexType = 0;

    private boolean markushEnabled = false;
    private boolean recursiveSMARTSMode = false;
    
    private boolean switchOffAllProtectsForTDF = false;

    /**
     * This should not be manually called by the user as it can be easily
     * replaced by the (int) constructor...
     */
    @Deprecated
    public MolSearchOptions() {
        // Search type 2 is the default, and toList() compares against it.
        super(2);
    }

    public MolSearchOptions(int searchType) {
        super(searchType);
    }

    public boolean isQueryAbsoluteStereo() {
        return queryAbsoluteStereo;
    }

    public void setQueryAbsoluteStereo(boolean value) {
        if (queryAbsoluteStereo != value) {
            queryAbsoluteStereo = value;
            dirty = true;
        }
    }

    public boolean isTargetAbsoluteStereo() {
        return targetAbsoluteStereo;
    }

    public void setTargetAbsoluteStereo(boolean value) {
        if (targetAbsoluteStereo != value) {
            targetAbsoluteStereo = value;
            dirty = true;
        }
    }

    public boolean isHitIncludesRNodes() {
        return hitIncludesRNodes;
    }

    public void setHitIncludesRNodes(boolean value) {
        if (hitIncludesRNodes != value) {
            hitIncludesRNodes = value;
            dirty = true;
        }
    }

    public boolean isSubgraphSearch() {
        return (super.isSubgraphSearch());
    }

    public void setSubgraphSearch(boolean value) {
        super.setSubgraphSearch(value);
    }

    /**
     * Returns the type of markush duplication search.
     * @return	the type of markush duplication search
     */
    public int getHitIndexType() {
        return hitIndexType;
    }

    /**
     * Setting the type of markush duplication search. The default
     * is 0.
     * @param value type of markush duplication search
     **/
    public void setHitIndexType(int value) {
        if (hitIndexType != value) {
            hitIndexType = value;
            setDirty(true);
        }
    }

    /**
     * Returns true if markush search is enabled
     * OFF by default.
     */
    public boolean isMarkushEnabled() {
        return markushEnabled;
    }

    /**
     * Switch on/off markush search.
     * OFF by default.
     */
    public void setMarkushEnabled(boolean value) {
        if (markushEnabled != value) {
            markushEnabled = value;
            setDirty(true);
        }
    }

     private int markushArom = 0;

    /**
     * The possible values: 0, 1, 2.
     */
    public int getMarkushArom() {
        return markushArom;
    }

     /**
     * The possible values: 0, 1, 2.
     * Default value: 0
     */
    public void setMarkushArom(int value) {
        if (value != 0 && value != 1
                && value != 2) {
            throw new IllegalArgumentException(
                    "Invalid option for setMarkushArom(): " + value);
        }
        if (markushArom != value) {
            markushArom = value;
            setDirty(true);
        }
    }

    /**
     * This option forces the different first atoms within the matching substructure 
     * for all target molecule. The default value is FALSE.
     * Enabling it also keeps the query order.
     */
	public void setDistinctFirstAtomMatching(boolean b) {
		// The dirty flag is not set here. Turning the option off leaves keep query order on.
		if (recursiveSMARTSMode != b) {
			recursiveSMARTSMode = b;
			if (b == true) {
				setKeepQueryOrder(true);
			}
		}
	}

    /**
     * Returns true if distinct first atom matching is enabled.
     * @see #setDistinctFirstAtomMatching(boolean)
     */
	public boolean isDistinctFirstAtomMatching() {
		return recursiveSMARTSMode;
	}

	/**
	 * If the value of this parameter is TRUE then all protects of target will be switched off (will be set to 'no-protect')
     * during the construction of Target Dependent Fingerprints.
     * Default value: FALSE
	 * @param value the new value of the option
	 */
	public void setSwitchOffAllProtectsForTDF(boolean value) {
        if (switchOffAllProtectsForTDF != value) {
            switchOffAllProtectsForTDF = value;
            setDirty(true);
        }
	}

	/**
     * If the value of this parameter is TRUE then all protects of target will be switched off (will be set to 'no-protect')
     * during the construction of Target Dependent Fingerprints.
     * Default value: FALSE
	 * @return the value of the option
	 */
	public final boolean isSwitchOffAllProtectsForTDF() {
		return switchOffAllProtectsForTDF;
	}
 

    /** Sets the given option to the given value. **/
    public void setOption(String name, String value) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(name)) {
            setQueryAbsoluteStereo(getBoolean(value));
        } else if ("targetAbsoluteStereo".equalsIgnoreCase(name)) {
            setTargetAbsoluteStereo(getBoolean(value));
        } else if ("markush".equalsIgnoreCase(name)) {
            setMarkushEnabled(getBoolean(value));
        } else if ("markushHitSupergraph".equalsIgnoreCase(name)) {
            // A true value maps to hitIndexType 1 ("i"), a false value to 0 ("m").
            setHitIndexType(getBoolean(value) ? 1
                    : 0);
        } else if ("hitIndexType".equalsIgnoreCase(name)) {
            // Values other than "m" or "i" are ignored without any error.
            if ("m".equalsIgnoreCase(value)) {
                setHitIndexType(0);
            } else if ("i".equalsIgnoreCase(value)) {
                setHitIndexType(1);
            }
        } else if ("distinctFirstAtomMatching".equalsIgnoreCase(name)) {
            setDistinctFirstAtomMatching(getBoolean(value));
        } else if ("switchOffAllProtectsForTDF".equalsIgnoreCase(name)) {
        	setSwitchOffAllProtectsForTDF(getBoolean(value));
        } else {
            super.setOption(name, value);
        }
    }

    /** Gets the given option as String. **/
    public String getOption(String name) {
        if ("queryAbsoluteStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isQueryAbsoluteStereo());
        } else if ("targetAbsoluteStereo".equalsIgnoreCase(name)) {
            return returnOptionString(isTargetAbsoluteStereo());
        } else if ("markush".equalsIgnoreCase(name)) {
            return returnOptionString(isMarkushEnabled());
        } else if ("hitIndexType".equalsIgnoreCase(name)) {
            switch (hitIndexType) {
            case 0:
                return "m";
            case 1:
                return "i";
            default:
                // Only 0 and 1 can be given as strings, but setHitIndexType accepts any int, so
                // other values fail here.
                throw new IllegalArgumentException("Illegal value for option "
                        + name);
            }
        } else if ("distinctFirstAtomMatching".equalsIgnoreCase(name)) {
        	return returnOptionString(isDistinctFirstAtomMatching()); 
        } else if ("switchOffAllProtectsForTDF".equalsIgnoreCase(name)) {
            if (isSwitchOffAllProtectsForTDF()){
            	return "y";
            }else {
            	return "n";
            }
        } else {
            return super.getOption(name);
        }
    }

    public Object clone() throws CloneNotSupportedException {
        MolSearchOptions so = (MolSearchOptions) (super.clone());
        clonecopy(so);
        return so;
    }

    public void clonecopy(SearchOptions other) {
        super.clonecopy(other);
        copyOptions(other);
    }

    /** Method copying options of this object to the given SearchOptions. **/
    public void clonecopyOptions(SearchOptions other) {
        super.clonecopyOptions(other);
        copyOptions(other);
    }

    /**
     * Method copying the molecule searcher specific options to the given
     * SearchOptions object.
     **/
    private void copyOptions(SearchOptions other) {
        // Fields are copied only when the target is a MolSearchOptions. The chirality list is
        // cloned, so the two objects do not share it.
        if (other instanceof MolSearchOptions) {
            MolSearchOptions mso = (MolSearchOptions) other;
            mso.hitIncludesRNodes = hitIncludesRNodes;
            mso.queryAbsoluteStereo = queryAbsoluteStereo;
            mso.targetAbsoluteStereo = targetAbsoluteStereo;
            mso.markushArom = markushArom;
            mso.markushEnabled = markushEnabled;
            mso.hitIndexType = hitIndexType;
            mso.recursiveSMARTSMode = recursiveSMARTSMode;
            mso.switchOffAllProtectsForTDF = switchOffAllProtectsForTDF;

            if (ignoreChiralityForAtoms == null) {
                mso.ignoreChiralityForAtoms = null;
            } else {
                mso.ignoreChiralityForAtoms = (IntVector) ignoreChiralityForAtoms
                        .clone();
            }

        }
    }

    /** Returns an arraylist containing the set options. **/
    public ArrayList<String> toList() {
        ArrayList<String> ret = new ArrayList<String>();
        // Only options that differ from the defaults of a type 2 instance are listed. The search
        // type is applied first so that the remaining defaults follow it.
        MolSearchOptions mso = new MolSearchOptions(2);
        String searchType = getOption("t");
        if (!searchType.equalsIgnoreCase(mso.getOption("t"))) {
            ret.add("t:" + searchType);
            mso.setOption("t", searchType);
        }
        fillOptionList(ret, mso);
        return ret;
    }

    protected String[] getOptionNames() {
        ArrayList<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(super.getOptionNames()));
        list.addAll(Arrays.asList(optionNames));
        return list.toArray(new String[0]);
    }

}
