/*
 * Keeps the search settings that sit on top of the base SearchOptions: stereo mode, time and hit
 * limits, dissimilarity, descriptor, formula, match count, Markush screening and halt-on-error.
 * Most typed setters call setDirty(true) only when the stored value really changes. setOption and
 * getOption match option names without regard to case and turn text values into these setters and
 * back, handing unknown names to the superclass. The clone methods copy every field into another
 * instance. toList lists only the options that differ from a fresh instance of search type 2.
 */
package beldetia.sss.search;

import beldetia.sss.SearchConstants;
import beldetia.sss.search.options.HaltOnErrorOption;
import beldetia.sss.search.options.MarkushScreeningType;

import java.io.Serializable;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * Class representing JChem specific search options.
 */
public class JChemSearchOptions extends SearchOptions implements Serializable, SearchConstants, Cloneable {

    /**
     * getOptionNames adds these names after the superclass names. Aliases such as
     * "DBAbsoluteStereo", "maxHitCount" and "simThreshold" are left out, and so is
     * "dissimilarityThreshold", which toList adds itself.
     */
    private static final String[] optionNames = {
        // search options
        "absoluteStereo", "maxTime", "maxResults", "optimizeQueries",
        // dissimilarity search
        "dissimilarityMetric", "dissimilarityMetricParameters",
        "returnNonHits", 
        "filterQuery",
        "descriptorConfig", "descriptorName",
        // match count options
        "matchCountOptions",
        // formula search
        "formulaSearchType", "formulaSearchQuery",
        // Markush screening
        "markushScreening",
        // on error
        "haltOnError"
    };
    /**
     * Holds 0, 1 or 2, which setOption and getOption map to the text values "T", "C" and "A". With
     * any other value getOption throws for this option.
     */
    private int absoluteStereo = 0;
    private String filterQuery;
    private float dissimilarityThreshold = 0.3f;
    private boolean dissimilarityThresholdExcluded;
    private long maxTime;
    /**
     * The setter keeps this non-negative.
     */
    private int maxResultCount;
    private boolean returnsNonHits = false;
    private String dissimilarityMetric = null;
    private String dissimilarityMetricParameters = null;
    private String descriptorConfig = null;
    private String descriptorName = null;
    private int formulaSearchType;
    private String formulaSearchQuery = null;
    private MatchCountOptions matchCountOptions;
    private boolean optimizeQueries = true;
    
    /**
     * Has no option name and no dirty tracking, but copyOptions copies it.
     */
    private boolean cacheRegistrationNeeded = true;
    
    // This field contains which Markush screening options are
    // enabled.
    private Set<MarkushScreeningType> markushScreeningOptions = EnumSet.allOf(MarkushScreeningType.class);
    
    /**
     * No setOption value is needed for this default to apply.
     */
    private HaltOnErrorOption haltOnError = HaltOnErrorOption.DEFAULT;

    /**
     * Uses search type 2, the same type toList uses for its baseline instance.
     */
    @Deprecated
    public JChemSearchOptions() {
        super(2);
    }

    public JChemSearchOptions(final int searchType) {
        super(searchType);
    }
    
    /**
     * Because the field is a set, types that are already present are not added twice.
     */
    private void enableAllMarkushScreeningTypes() {
        for (MarkushScreeningType mso : MarkushScreeningType.values()) {
            markushScreeningOptions.add(mso);
        }
    }
    
    private void disableAllMarkushScreeningTypes() {
        markushScreeningOptions.clear();
    }

    public void setAbsoluteStereo(int absoluteStereo) {
        if (absoluteStereo != this.absoluteStereo) {
            this.absoluteStereo = absoluteStereo;
            setDirty(true);
        }
    }

    public int getAbsoluteStereo() {
        return absoluteStereo;
    }

    public void setFormulaSearchType(int formulaSearchType) {
        if (this.formulaSearchType != formulaSearchType) {
            this.formulaSearchType = formulaSearchType;
            setDirty(true);
        }
    }

    public int getFormulaSearchType() {
        return formulaSearchType;
    }

    public void setFormulaSearchQuery(String formulaSearchQuery) {
        // If either side is null, the value is stored and marked dirty, even null to null.
        // Otherwise the comparison is case-sensitive.
        if (this.formulaSearchQuery == null || formulaSearchQuery == null ||
                !formulaSearchQuery.equals(this.formulaSearchQuery)) {
            this.formulaSearchQuery = formulaSearchQuery;
            setDirty(true);
        }
    }

    public String getFormulaSearchQuery() {
        return formulaSearchQuery;
    }

    public String getFilterQuery() {
        return filterQuery;
    }

    /**
     * Same rule as the formula query: any null marks dirty, otherwise the text is compared with
     * case.
     */
    public void setFilterQuery(String filterQuery) {
        if (this.filterQuery == null || filterQuery == null ||
                !this.filterQuery.equals(filterQuery)) {
            this.filterQuery = filterQuery;
            setDirty(true);
        }
    }

    public void setDissimilarityThreshold(float dissimilarityThreshold) {
        // A plain float compare, so setting NaN always marks dirty, because NaN != NaN.
        if (this.dissimilarityThreshold != dissimilarityThreshold) {
            this.dissimilarityThreshold = dissimilarityThreshold;
            setDirty(true);
        }
    }

    public float getDissimilarityThreshold() {
        return dissimilarityThreshold;
    }

    public void setDissimilarityThresholdExcluded(boolean thresholdExcluded) {
        if (dissimilarityThresholdExcluded != thresholdExcluded) {
            dissimilarityThresholdExcluded = thresholdExcluded;
            setDirty(true);
        }
    }

    public boolean isDissimilarityThresholdExcluded() {
        return dissimilarityThresholdExcluded;
    }

    public long getMaxTime() {
        return maxTime;
    }

    public void setMaxTime(final long maxTime) {
        if (this.maxTime != maxTime) {
            this.maxTime = maxTime;
            setDirty(true);
        }
    }

    public int getMaxResultCount() {
        return maxResultCount;
    }

    public void setMaxResultCount(final int maxResultCount) throws IllegalArgumentException {
        // A negative value is rejected before the change check, so the stored value and dirty flag
        // stay as they were.
        if (maxResultCount < 0) {
            throw new IllegalArgumentException("The maxResultCount cannot be negative number");
        }
        if (this.maxResultCount != maxResultCount) {
            this.maxResultCount = maxResultCount;
            setDirty(true);
        }
    }

    public void setReturnsNonHits(final boolean returnsNonHits) {
        if (returnsNonHits != this.returnsNonHits) {
            this.returnsNonHits = returnsNonHits;
            setDirty(true);
        }
    }

    public boolean isReturnsNonHits() {
        return returnsNonHits;
    }

    public void setDissimilarityMetric(String dissimilarityMetric) {
        // The compare ignores case, so going from "abc" to "ABC" keeps the old spelling and does
        // not mark dirty. A null argument is always stored and marks dirty.
        if (dissimilarityMetric == null || !dissimilarityMetric.equalsIgnoreCase(this.dissimilarityMetric)) {
            this.dissimilarityMetric = dissimilarityMetric;
            setDirty(true);
        }
    }

    public String getDissimilarityMetric() {
        return dissimilarityMetric;
    }

    public void setDissimilarityMetricParameters(final String dissimilarityMetricParam) {
        // Same case-insensitive rule as the metric, and a null argument always marks dirty.
        if (dissimilarityMetricParam == null || !dissimilarityMetricParam.equalsIgnoreCase(dissimilarityMetricParameters)) {
            this.dissimilarityMetricParameters = dissimilarityMetricParam;
            setDirty(true);
        }
    }

    public String getDissimilarityMetricParameters() {
        return dissimilarityMetricParameters;
    }

    public void setDescriptorConfig(final String descriptorConfig) {
        // equalsIgnoreCase is called on the argument, so a null argument throws
        // NullPointerException here.
        if (!descriptorConfig.equalsIgnoreCase(this.descriptorConfig)) {
            this.descriptorConfig = descriptorConfig;
            setDirty(true);
        }
    }

    public String getDescriptorConfig() {
        return descriptorConfig;
    }

    public void setDescriptorName(final String descriptorName) {
        // As with descriptorConfig, the argument must not be null, and a change of case alone is
        // not stored.
        if (!descriptorName.equalsIgnoreCase(this.descriptorName)) {
            this.descriptorName = descriptorName;
            setDirty(true);
        }
    }

    public String getDescriptorName() {
        return descriptorName;
    }

	/**
	 * Stores the reference without marking dirty.
	 */
	public void setMatchCountOptions(MatchCountOptions matchCountOptions) {
		this.matchCountOptions = matchCountOptions;
	}

	public MatchCountOptions getMatchCountOptions() {
		return matchCountOptions;
	}

	public boolean isOptimizeQueries() {
		return optimizeQueries;
	}

    public void setOptimizeQueries(boolean value) {
        if (optimizeQueries != value) {
            this.optimizeQueries = value;
            setDirty(true);
        }
    }

    public void setCacheRegistrationNeeded(boolean value) {
        this.cacheRegistrationNeeded = value;
    }

    public boolean isCacheRegistrationNeeded() {
        return this.cacheRegistrationNeeded;
    }
    
    /**
     * true fills the set with every type and false empties it. isMarkushScreeningEnabled only
     * tests whether the set is non-empty.
     */
    public void setMarkushScreeningEnabled(boolean value) {
        if (value) {
            enableAllMarkushScreeningTypes();
        } else {
            disableAllMarkushScreeningTypes();
        }
    }
    
    public boolean isMarkushScreeningEnabled() {
        return markushScreeningOptions.size() > 0;
    }
    
    /**
     * Removing the last enabled type makes isMarkushScreeningEnabled return false.
     */
    public void setMarkushScreeningType(MarkushScreeningType type, boolean enabled) {
        if (enabled) {
            markushScreeningOptions.add(type);
        } else {
            markushScreeningOptions.remove(type);
        }
    }
    
    public void setMarkushScreeningTypes(String types) {
        // Clearing first leaves exactly the requested types: null means all, "" means none, and
        // anything else is split on commas. The pieces are not trimmed before fromString.
        disableAllMarkushScreeningTypes();
        if (types == null) {
            enableAllMarkushScreeningTypes();
        } else if (types.equals("")) {
            // disable all
        } else {
            String parts[] = types.split(",");
            for (String s : parts) {
                markushScreeningOptions.add(MarkushScreeningType.fromString(s));
            }
        }
    }
    
    public boolean getMarkushScreeningType(MarkushScreeningType type) {
        return markushScreeningOptions.contains(type);
    }

    public void setHaltOnError(HaltOnErrorOption value) {
        haltOnError = value;
    }

    public HaltOnErrorOption getHaltOnError() {
        return haltOnError;
    }

    @Override
    public void setOption(final String name, final String value) {

            // Option names match without regard to case, and so do the stereo values: "t" sets 0,
            // "c" sets 1, "a" sets 2.
            if ("absoluteStereo".equalsIgnoreCase(name) || "DBAbsoluteStereo".equalsIgnoreCase(name)) {
                if (value.equalsIgnoreCase("T")) {
                    setAbsoluteStereo(0);
                } else if (value.equalsIgnoreCase("C")) {
                    setAbsoluteStereo(1);
                } else if (value.equalsIgnoreCase("A")) {
                    setAbsoluteStereo(2);
                } else {
                    throw new IllegalArgumentException("Illegal value for option " + name + ": " + value);
                }
            } else if ("maxTime".equalsIgnoreCase(name)) {
                // NumberFormatException from the parse reaches the caller.
                setMaxTime(Long.parseLong(value));
            } else if ("maxResults".equalsIgnoreCase(name) || "maxHitCount".equalsIgnoreCase(name)) {
                // Accepts two option names. A negative count makes setMaxResultCount throw
                // IllegalArgumentException.
                setMaxResultCount(Integer.parseInt(value));
            } else if ("optimizeQueries".equalsIgnoreCase(name)) {
                setOptimizeQueries(getBoolean(value));
            } else if ("dissimilarityThreshold".equalsIgnoreCase(name) || "simThreshold".equalsIgnoreCase(name)) {
                setDissimilarityThreshold(Float.parseFloat(value));
            } else if ("dissimilarityThresholdExcluded".equalsIgnoreCase(name)) {
                setDissimilarityThresholdExcluded(getBoolean(value));
            } else if ("dissimilarityMetric".equalsIgnoreCase(name)) {
                setDissimilarityMetric(value);
            } else if ("dissimilarityMetricParameters".equalsIgnoreCase(name)) {
                setDissimilarityMetricParameters(value);
            } else if ("returnNonHits".equalsIgnoreCase(name)) {
                setReturnsNonHits(getBoolean(value));
            } else if ("filterQuery".equalsIgnoreCase(name)) {
                setFilterQuery(value);
            } else if ("descriptorConfig".equalsIgnoreCase(name)) {
                setDescriptorConfig(value);
            } else if ("descriptorName".equalsIgnoreCase(name)) {
                setDescriptorName(value);
            } else if ("formulaSearchType".equalsIgnoreCase(name)) {
                setFormulaSearchType(Integer.parseInt(value));
            } else if ("formulaSearchQuery".equalsIgnoreCase(name)) {
                setFormulaSearchQuery(value);
            } else if ("matchCountOptions".equalsIgnoreCase(name)) {
                // String.split treats the separator as a regular expression. Two parts use the
                // (String, int) constructor and four use (int, boolean, int, boolean).
                // Boolean.parseBoolean gives false for anything but "true" in any case.
                String[] values = value.split(MatchCountOptions.optionSeparator);
                switch (values.length) {
                    case 2 :
                        setMatchCountOptions(new MatchCountOptions(values[0], Integer.parseInt(values[1])));
                        break;
                    case 4 :
                        setMatchCountOptions(new MatchCountOptions(Integer.parseInt(values[0]),
                                Boolean.parseBoolean(values[1]), Integer.parseInt(values[2]),
                                Boolean.parseBoolean(values[3])));
                        break;
                    default :
                        throw new InvalidParameterException("Invalid number of parameters!");
                }
            // Markush screening option format: <enabled>[:<comma separated types>]
            } else if ("markushScreening".equalsIgnoreCase(name)) {
                // The added space keeps a trailing colon: "y:" becomes "y: ", which splits into
                // ["y", " "], whereas "y:".split(":") would drop the empty tail and give only
                // ["y"]. The trims then remove the space. "y:a:b" gives three parts and is
                // rejected.
                String parts[] = (value + " ").split(":");
                if (parts.length != 2 && parts.length != 1) {
                    throw new IllegalArgumentException("Invalid markush screening option value");
                }
                boolean enabled = getBoolean(parts[0].trim());
                setMarkushScreeningEnabled(enabled);
                // Types after the colon apply only when the value is enabled. With "n:..." the
                // list is ignored and the set stays empty. An empty list after the colon leaves
                // the set empty even though the value was enabled.
                if (enabled && parts.length == 2) {
                    disableAllMarkushScreeningTypes();
                    setMarkushScreeningTypes(parts[1].trim());
                }
            } else if ("haltOnError".equalsIgnoreCase(name)) {
                setHaltOnError(HaltOnErrorOption.fromString(value));
            } else {
                // The base class handles every name not matched above, including "t" as used by
                // toList.
                super.setOption(name, value);
            }
    }

    @Override
    public String getOption(final String name) {
        // Reverses the mapping in setOption, returning "T", "C" or "A".
        if ("absoluteStereo".equalsIgnoreCase(name) || "DBAbsoluteStereo".equalsIgnoreCase(name)) {
            int iValue = getAbsoluteStereo();
            if (iValue == 0) {
                return "T";
            } else if (iValue == 1) {
                return "C";
            } else if (iValue == 2) {
                return "A";
            } else {
                throw new IllegalArgumentException("Illegal value for option " + name);
            }
        } else if ("maxTime".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxTime());
        } else if ("maxResults".equalsIgnoreCase(name) || "maxHitCount".equalsIgnoreCase(name)) {
            return String.valueOf(getMaxResultCount());
        } else if ("optimizeQueries".equalsIgnoreCase(name)) {
        	return returnOptionString(isOptimizeQueries());
        } else if ("dissimilarityMetric".equalsIgnoreCase(name)) {
            return getDissimilarityMetric();
        } else if ("dissimilarityMetricParameters".equalsIgnoreCase(name)) {
            return getDissimilarityMetricParameters();
        } else if ("dissimilarityThreshold".equalsIgnoreCase(name) || "simThreshold".equalsIgnoreCase(name)) {
            // String.valueOf gives text such as "0.3" for the default threshold.
            return String.valueOf(getDissimilarityThreshold());
        } else if ("dissimilarityThresholdExcluded".equalsIgnoreCase(name)) {
            return String.valueOf(isDissimilarityThresholdExcluded());
        } else if ("returnNonHits".equalsIgnoreCase(name)) {
        	return returnOptionString(isReturnsNonHits());
        } else if ("filterQuery".equalsIgnoreCase(name)) {
            return getFilterQuery();
        } else if ("descriptorConfig".equalsIgnoreCase(name)) {
            return getDescriptorConfig();
        } else if ("descriptorName".equalsIgnoreCase(name)) {
            return getDescriptorName();
        } else if ("formulaSearchQuery".equalsIgnoreCase(name)) {
            return getFormulaSearchQuery();
        } else if ("formulaSearchType".equalsIgnoreCase(name)) {
            return Integer.toString(getFormulaSearchType());
        } else if ("matchCountOptions".equalsIgnoreCase(name)) {
            // Returns null while no match count options are set.
            if (matchCountOptions == null) { 
                return null;
            }
            return matchCountOptions.toString();
        } else if ("markushScreening".equalsIgnoreCase(name)) {
            StringBuilder sb = new StringBuilder();
            // "y" or "n" is returned; when only some types are enabled, they follow a colon,
            // comma separated.
            boolean markushScreeningEnabled = (markushScreeningOptions.size() > 0);
            // A full set gives "y", an empty set gives "n", and a partial set gives something like
            // "y:X,Y". The set is always an EnumSet, so types come out in enum declaration order.
            // The test sb.length() > 1 skips the comma before the first type, because the leading
            // ':' already takes one character.
            if (markushScreeningEnabled
                    && markushScreeningOptions.size() < MarkushScreeningType.values().length) {
                sb.append(':');
                for (MarkushScreeningType mso : markushScreeningOptions) {
                    if (sb.length() > 1) {
                        sb.append(',');
                    }
                    sb.append(String.valueOf(mso));
                }
            }
            return (markushScreeningEnabled ? "y" : "n") + sb.toString();
        } else if ("haltOnError".equalsIgnoreCase(name)) {
            return String.valueOf(haltOnError);
        } else {
            return super.getOption(name);
        }
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone gives a shallow copy, and clonecopy then copies this object's fields into
        // it. The Markush set is rebuilt, but the MatchCountOptions reference is shared.
        final JChemSearchOptions jso = (JChemSearchOptions) super.clone();
        clonecopy(jso);
        return jso;
    }

    @Override
    public void clonecopy(final SearchOptions other) {
        // Copies from this object into other: the superclass state first, then this class's
        // fields.
        super.clonecopy(other);
        copyOptions(other);
    }

    @Override
    public void clonecopyOptions(final SearchOptions other) {
        // Same two steps as clonecopy, but starting from the superclass's option-only copy.
        super.clonecopyOptions(other);
        copyOptions(other);
    }

    private void copyOptions(final SearchOptions other) {
        // If the target is not a JChemSearchOptions, only the superclass part is copied.
        if (other instanceof JChemSearchOptions) {
            final JChemSearchOptions jso = (JChemSearchOptions) other;
            jso.absoluteStereo = absoluteStereo;
            jso.filterQuery = filterQuery;
            jso.dissimilarityThreshold = dissimilarityThreshold;
            jso.dissimilarityThresholdExcluded = dissimilarityThresholdExcluded;
            jso.maxTime = maxTime;
            jso.maxResultCount = maxResultCount;
            jso.returnsNonHits = returnsNonHits;
            jso.dissimilarityMetric = dissimilarityMetric;
            jso.dissimilarityMetricParameters = dissimilarityMetricParameters;
            jso.descriptorConfig = descriptorConfig;
            jso.descriptorName = descriptorName;
            jso.matchCountOptions = matchCountOptions;
            jso.optimizeQueries = optimizeQueries;
            jso.cacheRegistrationNeeded = cacheRegistrationNeeded;
            jso.formulaSearchQuery = formulaSearchQuery;
            jso.formulaSearchType = formulaSearchType;
            // A fresh EnumSet means later Markush changes on either object don't reach the other.
            // The source is always an EnumSet, so copyOf also works on an empty set.
            jso.markushScreeningOptions = EnumSet.copyOf(markushScreeningOptions);
            jso.haltOnError = haltOnError;
        }
    }

    @Override
    public ArrayList<String> toList() {
        final ArrayList<String> ret = new ArrayList<String>();
        // This default instance is the baseline, so only values that differ from it are listed.
        final JChemSearchOptions jso = new JChemSearchOptions(2);
        final String searchType = getOption("t");
        // Lists the search type only if it differs, then applies it to the baseline so later
        // comparisons use the same type.
        if (!searchType.equalsIgnoreCase(jso.getOption("t"))) {
            ret.add("t:" + searchType);
            jso.setOption("t", searchType);
        }
        final String dissimT = getOption("dissimilarityThreshold");
        // The threshold is always listed for search type "i", and for other types only when it
        // differs from the baseline, for example when it is not 0.3.
        if (searchType.equalsIgnoreCase("i") || !dissimT.equalsIgnoreCase(jso.getOption("dissimilarityThreshold"))) {
            ret.add("dissimilarityThreshold:" + dissimT);
        }
        // fillOptionList in the superclass fills in the rest of the list against the same baseline
        // instance.
        fillOptionList(ret, jso);
        return ret;
    }

    @Override
    protected String[] getOptionNames() {
        // Superclass names come first, followed by this class's names.
        final ArrayList<String> list = new ArrayList<String>();
        list.addAll(Arrays.asList(super.getOptionNames()));
        list.addAll(Arrays.asList(optionNames));
        return list.toArray(new String[0]);
    }
}
