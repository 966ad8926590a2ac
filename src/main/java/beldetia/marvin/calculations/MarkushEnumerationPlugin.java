package beldetia.marvin.calculations;

import beldetia.enumeration.EnumeratorFactory;
import beldetia.enumeration.ExpansionCounter;
import beldetia.enumeration.ExpansionException;
import beldetia.enumeration.MolEnumerator;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.util.MolFilter;
import beldetia.util.StringUtil;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * MarkushEnumerationPlugin.java
 *
 * <p>
 * A plugin for enumerating the structures represented by Markush structures,
 * which are molecules (graphs) including generic features (generic atoms,
 * bonds, attachment points). The parameters can be set for the Plugin using the
 * <code>setParameters(Properties)</code> method.
 * </p>
 *
 * <p>
 * The enumeration structures can be retrieved step-by-step (using
 * <code>hasMoreStructures()</code> and <code>getNextStructure()</code>), or
 * listed by using <code>getStructures()</code> in an array, which possibly can
 * be large if many structures are returned.
 * </p>
 *
 */
public class MarkushEnumerationPlugin extends CalculatorPlugin {
    /**
     * Shown by getRemark only when the long count overflowed and no max was given, so neither
     * count is known.
     */
    private static final String WARNING = "The number of enumerated structures >=  2^63\n(arithmetical overflow, only 100 000 will be generated)";

    /**
     * Values of calctype. COUNT skips creating the enumerator in setInputMolecule.
     */
    private static final int COUNT = 0;

    private static final int ENUMERATE = 1;

    private static final int RANDOM = 2;

    // count modes
    private static final int SMALL = 0;
    /**
     * Selects which value getResult returns for the "count" type. SMALL returns the long from
     * getStructureCount, which is -1 on overflow.
     */
    private static final int LARGE = 1;
    private static final int MAGNITUDE = 2;
    private static final int STRING = 3;

    /**
     * Valence filter for the generated structures
     */
    public static final MolFilter FILTER_VALENCE = EnumeratorFactory.FILTER_VALENCE;

    /** generic attributes are not highlighted */
    public static final int COLORING_NONE = 0;
    /** generic attributes in scaffold are highlighted */
    public static final int COLORING_SCAFFOLD = 1;
    /** generic attributes in R-groups are highlighted */
    public static final int COLORING_RGROUPS = 2;
    /** generic attributes both in scaffold and R-groups are highlighted */
    public static final int COLORING_ALL = 3;

    private EnumeratorFactory factory;
    private ExpansionCounter counter;
    private MolEnumerator molEnum;

    private MolFilter filter = null;
    private int[] enumIndexes = null;
    /**
     * -1 means no limit. In random mode run replaces -1 with 1 and stores it back here.
     */
    private long maxStructureCount = -1;
    /**
     * -1 means the expansion count overflowed a long. In random mode run overwrites it with the
     * requested number.
     */
    private long structureCount = 0;
    /**
     * The int-clamped result of setLimitedStructureCount. It is -1 only when both structureCount
     * and maxStructureCount are -1.
     */
    private int limitedStructureCount = 0;
    private int countMode = SMALL;
    private int calctype = ENUMERATE;
    private boolean enumHomology = true;
    private Molecule[] structures = null;
    private boolean hasSelectedAtoms = false;
    private boolean enumCodeNeeded = false;
    private String structureID = null;
    private boolean alignScaffold = false;
    private int coloring = COLORING_NONE;

    /**
     * The only tokens checkType accepts for the "type" parameter.
     */
    private static String[] TYPE_RANGE = { "structures", "count", "allcount" }; // allcount is for output plugin
    private Object[] types = { "structures" };
    private int currentCount = 0;

    public MarkushEnumerationPlugin() {
        factory = new EnumeratorFactory();
        counter = new ExpansionCounter();
        molEnum = null;
    }

    @Override
    public boolean isLicensed() {
        // molEnum stays null until a molecule is set outside count mode, so until then only the
        // counter's license is checked.
        return counter.isLicensed() && (molEnum == null || molEnum.isLicensed());
    }

    @Override
    public void setLicenseEnvironment(String licenseEnvironment) {
        super.setLicenseEnvironment(licenseEnvironment);
        counter.setLicenseEnvironment(licenseEnvironment);
        // An enumerator created later gets the environment in setInputMolecule instead.
        if (molEnum != null) {
            molEnum.setLicenseEnvironment(licenseEnvironment);
        }
    }

    @Override
    public String getProductName() {
        return "Markush Enumeration Plugin";
    }

    @Override
    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     * Sets the plugin parameters. The possible parameters are:<br>
     * <b>calctype</b> (options: <code>countonly</code>, otherwise enumeration),<br>
     * <b>mode</b> (for countonly, options: <code>large</code>, <code>magnitude</code>, <code>string</code>, otherwise standard long),<br>
     * <b>max</b> (non-random enumeration, the maximum number of enumeration, default: unlimited),<br>
     * <b>num</b> (random enumeration, the number of enumeration, default: 1),<br>
     * <b>random</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>code</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>structureid</b> (the given structureID string will be the preface of the random enumerated structureID's),<br>
     * <b>rgroups</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>scaffold</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>coloring</b> (options: <code>none</code>, <code>scaffold</code>, <code>rgroups</code>, <code>all</code>, default <code>none</code>),<br>
     * <b>alignscaffold</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>enumhomology</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>valencecheck</b> (options: <code>true</code>, <code>false</code>, default <code>false</code>),<br>
     * <b>type</b> (comma separated list, options: <code>structures</code>, <code>count</code>, <code>allcount</code>, default <code>structures</code>),<br>
     * <b>atoms</b> (comma separated list of generic atoms).
     */
    @Override
    public void setParameters(Properties p) throws PluginException {
        // Reset on every call so result types from an earlier parameter set do not carry over.
        types = new Object[] { "structures" };

        // In countonly mode this branch reads only "mode". Max, random, code, structure ID,
        // coloring and alignment keep their earlier values.
        if ("countonly".equals(p.getProperty("calctype"))) {
            calctype = COUNT;
            types[0] = "count";
            String mode = p.getProperty("mode");
            // Reset so a missing or unrecognised mode falls back to the long count.
            countMode = SMALL;
            if ("large".equalsIgnoreCase(mode)) {
                countMode = LARGE;
            } else if ("magnitude".equalsIgnoreCase(mode)) {
                countMode = MAGNITUDE;
            } else if ("string".equalsIgnoreCase(mode)) {
                countMode = STRING;
            }
        } else {
            String type = p.getProperty("type");
            if (type != null) {
                StringTokenizer tok = new StringTokenizer(type, ",");
                types = new Object[tok.countTokens()];
                int i = 0;
                while (tok.hasMoreTokens()) {
                    String token = tok.nextToken();
                    checkType(token, TYPE_RANGE);
                    types[i++] = token;
                }
            }

            // Either calctype=random or random=true selects random enumeration; anything else
            // enumerates fully.
            calctype = ("random".equals(p.getProperty("calctype")) || "true".equalsIgnoreCase(p.getProperty("random"))) ? RANDOM : ENUMERATE;
            
            long maxCount = -1;
            switch (calctype) {
            case RANDOM:
                // "num" takes precedence. If it is absent or -1, "max" is used, defaulting to 1. A
                // non-numeric value throws NumberFormatException from Long.parseLong.
                maxCount = Long.parseLong(p.getProperty("num", "-1"));
                if (maxCount == -1) {
                    maxCount = Long.parseLong(p.getProperty("max", "1"));
                }
                break;
            case ENUMERATE:
                // The default -1 leaves the enumeration unlimited.
                maxCount = Long.parseLong(p.getProperty("max", "-1"));
                break;
            default: break;
            }
            setMaxStructureCount(maxCount);

            // Must come before setStructureID, which turns the code on whenever an ID is given,
            // even with code=false.
            setEnumCodeNeeded("true".equalsIgnoreCase(p.getProperty("code")));
            // Properties keys are case-sensitive, so the camel-case spelling is also accepted.
            String structureID = p.getProperty("structureid");
            if (structureID == null) {
                structureID = p.getProperty("structureID");
            }
            setStructureID(structureID);
            
            // A bit set: scaffold = 1, rgroups = 2, and COLORING_ALL (3) is both.
            int coloring = COLORING_NONE;
            if ("true".equalsIgnoreCase(p.getProperty("scaffold"))) {
                coloring |= COLORING_SCAFFOLD;
            }
            if ("true".equalsIgnoreCase(p.getProperty("rgroups"))) {
                coloring |= COLORING_RGROUPS;
            }

            // "none" and "all" override the scaffold/rgroups flags. Any other value only adds bits
            // by substring match, so "scaffold,rgroups" yields 3.
            String colType = p.getProperty("coloring");
            if (colType != null) {
                colType = colType.toLowerCase();
                if ("none".equals(colType)) {
                    coloring = COLORING_NONE;
                } else if ("all".equals(colType)) {
                    coloring = COLORING_ALL;
                } else {
                    int scaffoldIndex = colType.indexOf("scaffold");
                    if (scaffoldIndex >= 0) {
                        coloring |= COLORING_SCAFFOLD;
                    }

                    int rgroupsIndex = colType.indexOf("rgroups");
                    if (rgroupsIndex >= 0) {
                        coloring |= COLORING_RGROUPS;
                    }
                }
            }
            setColoring(coloring);

            setAlignScaffold("true".equalsIgnoreCase(p.getProperty("alignscaffold")));
        }
        
        // Applied in both count and enumeration modes.
        setEnumerateHomology("true".equalsIgnoreCase(p.getProperty("enumhomology")));
        setFilter("true".equalsIgnoreCase(p.getProperty("valencecheck")) ? FILTER_VALENCE : null);
        // Runs last. If it throws, all other parameters are already set.
        setAtomIndexes(p.getProperty("atoms"));
    }

    /**
     * Enables random enumeration
     */
    public void setRandomEnumeration() {
        calctype = RANDOM;
    }

    /**
     * Indicates whether random enumeration will be used.
     *
     * @return <code>true</code> if the random enumeration is enabled,
     *         <code>false</code> otherwise
     */
    public boolean isRandomEnumeration() {
        return (calctype == RANDOM);
    }

    /**
     * Sets whether the homologies will be enumerated
     *
     * @param enumerate whether enumerate the homologues
     */
    public void setEnumerateHomology(boolean enumerate) {
        enumHomology = enumerate;
    }

    /**
     * Gets whether the homologies will be enumerated
     *
     * @return <code>true</code> if homologues will be generated, <code>false</code> otherwise
     */
    public boolean isHomologyEnumerated() {
        return enumHomology;
    }

    /**
     * Sets whether Markush enumeration code generated and written as a property into each of the resulting  molecules
     *
     * @param addCode whether the Markush enumeration code is needed
     */
    public void setEnumCodeNeeded(boolean addCode) {
        enumCodeNeeded = addCode;
    }

    /**
     * Gets whether Markush enumeration code generated and written as a property into each of the resulting molecules
     *
     * @return <code>true</code> if Markush code need to be generated
     */
    public boolean getEnumCodeNeeded() {
        return enumCodeNeeded;
    }

    /**
     * Sets the structure ID prefix; a non-null ID also turns on the Markush enumeration code.
     *
     * @param id the structure ID prefix, or <code>null</code>
     */
    public void setStructureID(String id) {
        structureID = id;
        if (id != null) {
            setEnumCodeNeeded(true);
        }
    }

    public String getStructureID() {
        return structureID;
    }

    /**
     * Enables/disables the filter
     *
     * @param f the filter, or <code>null</code> if no filtering is set
     * @see MolFilter
     */
    public void setFilter(MolFilter f) {
        this.filter = f;
    }

    /**
     * Indicates whether a filter is set or not
     *
     * @return <code>true</code> if a filter is set, <code>false</code> otherwise
     * @see MolFilter
     */
    protected boolean isFiltered() {
        return filter != null;
    }

    /**
     * Indicates whether the method {@link #countEnumerations()} is set to give an approximate result
     * 
     * @return <code>true</code> if {@link #countEnumerations()} gives an approximate result
     */
    public boolean isApproximateCount() {
        return counter.isApproximateCount();
    }

    /**
     * Converts the 1-based list to 0-based in place, e.g. "1,26" becomes {0, 25]. Any value below
     * 1 is rejected. Null clears the list so the atom selection is used instead.
     */
    private void setAtomIndexes(String indexes) throws PluginException {
        if (indexes == null) {
            enumIndexes = null;
        } else {
            try {
                enumIndexes = StringUtil.parseInts(indexes);
                for (int index=0; index < enumIndexes.length; index++) {
                    if (--enumIndexes[index] < 0) {
                        throw new PluginException("Atoms are not set properly.");
                    }
                }
            } catch (NumberFormatException ex) {
                throw new PluginException("Atoms are not set properly.");
            }
        }
    }

    /**
     * Sets the maximum number of structures to return
     *
     * @param i the maximum number of structures, <code>-1</code> means no limit
     */
    public void setMaxStructureCount(long i) {
        maxStructureCount = i;
    }

    public void setAlignScaffold(boolean f) {
        alignScaffold = f;
    }

    public boolean getAlignScaffold() {
        return alignScaffold;
    }

    public void setColoring(int coloring) {
        this.coloring = coloring;
    }

    public int getColoring() {
        return coloring;
    }

    /**
     * Cleaning is requested only when neither scaffold alignment nor coloring is on.
     */
    protected boolean isCleanNeeded() {
        return !alignScaffold && coloring == COLORING_NONE;
    }

    /**
     * Accepts any molecule.
     */
    @Override
    public void checkMolecule(Molecule m) throws PluginException {
    }

    @Override
    protected void setInputMolecule(Molecule m) throws PluginException {
        // Reset per input; only getSelectedUnionAtomIndexes sets it, and only when some atom is
        // selected.
        hasSelectedAtoms = false;
        // Explicit "atoms" indexes win over the selection. Null indexes result when neither is
        // given.
        int[] indexes = enumIndexes == null ? getSelectedUnionAtomIndexes(m) : enumIndexes;
        // Outside count mode, all factory settings must be copied before createEnumerator. In
        // count mode molEnum keeps its previous value.
        if (calctype != COUNT) {
            factory.setFilter(filter);
            factory.setRandom(calctype == RANDOM);
            factory.setAlignScaffold(alignScaffold);
            factory.setColoring(coloring);
            factory.setEnumCodeNeeded(enumCodeNeeded);
            factory.setStructureID(structureID);
            factory.setEnumerateHomology(enumHomology);
            try {
                molEnum = factory.createEnumerator(m, indexes);
            } catch (IllegalArgumentException ex) {
                throw new PluginException(ex);
            }
            // A freshly created enumerator does not carry the plugin's license environment.
            molEnum.setLicenseEnvironment(licenseEnvironment);
        }
        counter.setEnumerateHomology(enumHomology);
        counter.setMolecule(m, indexes);
    }

    /**
     * Counts first to size the array exactly. Returns null when nothing is selected. Outside count
     * mode it also clears the selection on the input molecule's union graph.
     */
    private int[] getSelectedUnionAtomIndexes(final Molecule m) {
        int count = 0;
        MoleculeGraph g = m.getGraphUnion();
        final int atomNum = g.getAtomCount();

        for (int i=0; i < atomNum; i++) {
            if (g.getAtom(i).isSelected()) {
                count++;
            }
        }
        if (count == 0) {
            return null;
        }
        hasSelectedAtoms = true;
        int[] indexes = new int[count];
        int index = 0;
        for (int i=0; i<atomNum; i++) {
            if (g.getAtom(i).isSelected()) {
                if (calctype != COUNT) {
                    g.getAtom(i).setSelected(false);
                }
                indexes[index++] = i;
            }
        }
        return indexes;
    }

    @Override
    public boolean run() throws PluginException {
        structures = null;

        try {
            // Overflow is recorded as -1 rather than failing the run.
            structureCount = counter.countExpansions();
        } catch (ExpansionCounter.ArithmeticOverflowException ex) {
            structureCount = -1;
        } catch (IllegalArgumentException ex) {
            throw new PluginException(ex);
        } catch (ExpansionException ex) {
            throw new PluginException(ex);
        }
        // Random mode has no library size to report. The count becomes the number requested, with
        // -1 turned into 1.
        if (calctype == RANDOM) {
            if (maxStructureCount == -1) {
                maxStructureCount = 1;
            }
            structureCount = maxStructureCount;
        }
        // Must follow the count above. It also tells the enumerator how many random structures to
        // produce.
        setLimitedStructureCount();
        // Restarts the per-run limit checked by hasMoreStructures.
        currentCount = 0;
        return true;
    }

    /**
     * Returns the structure count as a BigInteger
     *
     * @return the number of the enumerated structures
     */
    public BigInteger countEnumerations() throws PluginException {
        try {
            return counter.countExpansionsLarge();
        } catch (ExpansionException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Returns the order of magnitude of the library size
     *
     * @return 	the common exponent if the library size can be expressed in the form m*10<sup>n</sup>
     * 			where m ranges from 1.0 to 9.9, and n is the return value.
     * @throws 	PluginException
     */
    public int countEnumerationsMagnitude() throws PluginException {
        try {
            return counter.countExpansionsMagnitude();
        } catch (ExpansionException ex) {
            throw new PluginException(ex);
        }
    }

    /**
     * Returns the number of the enumerated structures. If the structure number
     * is too large to be represented with a long, the method will return
     * <code>-1</code>.
     *
     * @return the number of the enumerated structures if valid (i. e. if less then
     *         approximately 9 * 10<sup>18</sup>), otherwise <code>-1</code>
     */
    public long getStructureCount() {
        return structureCount;
    }

    /**
     * Returns the number of the enumerated structures limited by the value of <code>max</code>
     *
     * @return the number of the enumerated structures
     */
    public int getLimitedStructureCount() {
        return limitedStructureCount;
    }

    private void setLimitedStructureCount() {
        // Examples: count 500, max -1 → 500; count 500, max 100 → 100; overflow (-1), max 1000 →
        // 1000; overflow, max -1 → -1. Then values of Integer.MAX_VALUE or more, e.g. 5000000000,
        // clamp to 2147483647.
        long count = (structureCount == -1) || ((maxStructureCount != -1) && (structureCount > maxStructureCount)) ? maxStructureCount : structureCount;
        limitedStructureCount = (count < Integer.MAX_VALUE) ? (int) count : Integer.MAX_VALUE;
        if (molEnum != null) {
            molEnum.setNumberOfRandomEnumeratesToGenerate(getEnumStructureCount());
        }
    }

    private int getEnumStructureCount() {
        // -1 (no limit) is passed on as Integer.MAX_VALUE.
        return limitedStructureCount != -1 ? limitedStructureCount : Integer.MAX_VALUE;
    }

    public boolean hasMoreStructures() {
        // Requires an enumerator, i.e. an input molecule set outside count mode.
        return currentCount < getEnumStructureCount() && molEnum.hasMoreElements();
    }

    /**
     * Returns the next enumerated structure.
     *
     * @return the next structure, or <code>null</code> if there are no more structures
     */
    public Molecule getNextStructure() {
        if (hasMoreStructures()) {
            try {
                return molEnum.nextElement();
            } finally {
                // Random mode and the unlimited case rely on the enumerator's own limit. The
                // finally block counts the call even if nextElement throws.
                if (!isRandomEnumeration() && limitedStructureCount != -1) {
                    ++currentCount;
                }
            }
        } else {
            return null;
        }
    }

    public Molecule getNextAromatizedStructure() {
        Molecule m = getNextStructure();
        if (m != null) {
            m.aromatize();
        }
        return m;
    }

    /**
     * Returns the enumerated structures
     *
     * @return an array of molecules
     * @exception PluginException if the structure count is too large (in order to avoid
     *     insufficient memory). In this case {@link #setMaxStructureCount(long)} should be called
     *     or {@link #getNextStructure()} should be used.
     */
    public Molecule[] getStructures() throws PluginException {
        // Refuses to allocate an array when no max is set and the count is unknown or beyond the
        // int range.
        if ((maxStructureCount == -1) && ((structureCount == -1) || (structureCount > Integer.MAX_VALUE))) {
            throw new PluginException("Too many structures: call setMaxStructureCount(long) to set the number of strucutres to be returned");
        }
        // The int cast cannot truncate, because of the check above. The array is cached until the
        // next run; slots after the enumerator runs out stay null.
        int count = maxStructureCount == -1 ? (int) structureCount : limitedStructureCount;
        if (structures == null) {
            structures = new Molecule[count];
            for (int index=0; index < structures.length; index++) {
                structures[index] = getNextStructure();
            }
        }
        return structures;
    }

    public Molecule[] getAromatizedStructures() throws PluginException {
        Molecule[] mols = getStructures();

        Molecule[] maroms = new Molecule[mols.length];
        for (int i = 0; i < mols.length; i++) {
            // Clones so the cached array from getStructures is not aromatized in place.
            if (mols[i] != null) {
                maroms[i] = mols[i].cloneMolecule();
                maroms[i].aromatize();
            }
        }
        return maroms;
    }

    @Override
    public PluginMDocSource getResultSource() throws PluginException {
        // The iterator shares molEnum with getNextStructure, so both draw from one sequence.
        return new ResultSource(new ResultIterator(molEnum), limitedStructureCount, enumCodeNeeded);
    }

    @Override
    public Object[] getResultTypes() {
        return types;
    }

    @Override
    public int getResultDomain(Object type) {
        return MOLECULES;
    }

    @Override
    public int getResultCount(Object type) {
        // Only "structures" has several results; count types yield a single value.
        return type.toString().equalsIgnoreCase("structures") ? getLimitedStructureCount() : 1;
    }

    @Override
    public String getTypeString(Object type) {
        if (type.toString().toLowerCase().equals("count")) {
            return "Markush library size";
        } else {
            return type.toString();
        }
    }

    @Override
    public Object getResult(Object type, int index) throws PluginException {
        String tp = type.toString();
        if (tp.equalsIgnoreCase("structures")) {
            return getStructures();
        }
        if (tp.equalsIgnoreCase("count")) {
            switch (countMode) {
            case LARGE: return countEnumerations();
            case MAGNITUDE: return new Integer(countEnumerationsMagnitude());
            case STRING: return getLibrarySizeString();
            default: return new Long(getStructureCount());
            }
        }
        throw new PluginException("Unknown type: " + type);
    }

    @Override
    public Object getResult(Object type, String name) throws PluginException {
        // Here the name is an atom index list, and the whole calculation is rerun on the calc
        // molecule.
        setAtomIndexes(name);
        setMolecule(getCalcMolecule());
        run();
        return getResult(type, 0);
    }

    @Override
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            return ((Molecule) result).toFormat("smarts");
        } else if (result instanceof Molecule[]) {
            // Array entries are listed one SMARTS string per line.
            Molecule[] mols = (Molecule[]) result;
            StringBuffer sb = new StringBuffer();
            for (int i=0; i<mols.length; i++) {
                if (mols[i] != null) {
                    if (sb.length() > 0) {
                        sb.append('\n');
                    }
                    sb.append(mols[i].toFormat("smarts"));
                }
            }
            return new String(sb);
        } else if (result instanceof Number) {
            return result.toString();
        } else if (result instanceof String) {
            return (String) result;
        } else {
            throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
        }
    }

    @Override
    public String getRemark() {
        if (calctype == COUNT) {
            return null;
        }
        // No warning in count mode.
        return getStructureCount() == -1 && getLimitedStructureCount() == -1 ? WARNING : null;
    }

    /**
     * Returns the <code>String</code> representation of the Markush library size.
     *
     * @return  the Markush library size,
     * 			or the Markush library size as <code>long</code> together with its approximative value,
     * 			or the approximative value of the  Markush library size
     * @throws  PluginException
     */
    public String getLibrarySizeString() throws PluginException {
        // Random mode has no library size. The display tests for this null.
        if (calctype == RANDOM) {
            return null;
        }

        long structureCount = getStructureCount();
        final int magnitude = countEnumerationsMagnitude();
        final String approxStr = "~ 10^" + magnitude;
        // Examples: 1234567 with magnitude 6 → "1234567 (~ 10^6)"; 5000 → "5000"; overflow → "~
        // 10^n" alone.
        return structureCount == -1
                ? approxStr
                : String.valueOf(structureCount) + (magnitude > 5 ? " (" + approxStr + ")" : "");
    }

    @Override
    public Molecule getResultMolecule() throws PluginException {
        Molecule result = getDisplayMolecule();
        final String structCount = (isApproximateCount() ? "~ " : "") + getLibrarySizeString();
        // The property name tells whether the count came from selected atoms or the whole
        // structure.
        if (hasSelectedAtoms) {
            result.setProperty("Markush library size for selected generic features", structCount);
        } else {
            result.setProperty("Markush library size", structCount);
        }
        return result;
    }

    @Override
    public void standardize(Molecule m) {
    }

    /**
     * An implementation of <code>PluginMDocSource</code> that appends the Markush code to the doc labels if needed
     */
    private class ResultSource extends PluginMDocSource {
        private boolean codeNeeded = false;

        /**
         * maxCount is the limited structure count, which may be -1.
         */
        public ResultSource(Iterator iterator, int maxCount, boolean codeNeeded) {
            super(iterator, maxCount);
            this.codeNeeded = codeNeeded;
        }

        /**
         * A reimplementation of <code>PluginMDocSource.getDocLabel(int, MDocument)</code>
         *
         */
        @Override
        public String getDocLabel(int index, MDocument doc) {
            String docLabel = super.getDocLabel(index, doc);
            if (codeNeeded) {
                // Four spaces separate the label from the "Markush code" property.
                docLabel += "    " + ((Molecule) doc.getMainMoleculeGraph()).getProperty("Markush code");
            }

            return docLabel;
        }
    }

    /**
     * An implementation of the interface <code>Iterator</code>, that provides an iterator for the
     * molecules one-by-one as returned by <code>MolEnumerator</code>, and converts them to
     * <code>MDocument</code>
     *
     */
    private class ResultIterator implements Iterator {
        private MolEnumerator enumerator = null;

        /**
         * Basic constructor, sets the molecule enumerator what this class will use.
         *
         * @param enumerator The molecule enumerator whose molecules are to be iterated
         */
        public ResultIterator(MolEnumerator enumerator) {
            this.enumerator = enumerator;
        }

        /**
         * Indicates whether the iterator has more molecules to iterate or not.
         *
         * @return <code>true</code>, if there are more molecules to iterate, <code>false</code>
         *         otherwise
         */
        @Override
        public boolean hasNext() {
            return enumerator.hasMoreElements();
        }

        /**
         * Returns the next molecule converted to an <code>MDocument</code>.
         *
         * @return the next molecule in <code>MDocument</code>, if there's no more molecule to
         *         iterate, the function returns <code>null</code>
         */
        @Override
        public Object next() {
            // Past the end it returns null instead of throwing NoSuchElementException.
            return hasNext() ? (Object) getDocument(enumerator.nextElement()) : null;
        }

        /**
         * The implementation of the <code>remove()</code> method in <code>ResultIterator</code>
         * always throws an <code>UnsupportedOperationException</code>.
         *
         * @exception UnsupportedOperationException Always thrown
         */
        @Override
        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }

    }

}
