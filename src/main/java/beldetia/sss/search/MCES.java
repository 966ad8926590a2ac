package beldetia.sss.search;

import beldetia.formats.MolExporter;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.jchem.version.VersionInfo;
import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.beans.MViewPane;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.util.ArgumentException;
import beldetia.util.CmdLine;
import beldetia.util.MolHandler;

import java.awt.Color;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.swing.JFrame;

/**
 * This class makes possible to find maximum common substructures (MCS) of two molecules.
 * A maximum common substructure is a connected substructure that is common to two given
 * molecules and has the largest number of bonds. Common substructures that are not
 * connected are called maximum common embedding systems (MCES).
 *
 * @see Molecule
 * @see MolAtom
 * @see MolBond
 */
public class MCES implements Licensable {
    /**
     * All searching is delegated to this inner engine; this class maps its enums and adds the
     * license check.
     */
    private beldetia.marvin.modules.MCES mces = null;

    /**
     * This enumeration defines the speed of the search (atom&bond mapping)
     * versus the accuracy of the results. In other words, if FAST mode
     * is selected, the finished MCS is usually not the largest possible
     * common structure, but the time of the calculation is significantly lower.
     * On the other hand, if EXHAUSTIVE mode is selected, an exhaustive search
     * is performed giving absolutely correct results but much slower,
     * especially for large molecules. The STANDARD setting lies between
     * FAST and EXHAUSTIVE.
     */
    public enum SearchMode {
        /**
         * Mode producing fast but not always optimal hits.
         */
        FAST,

        /**
         * Mode producing hits with an acceptable balance between speed and optimality (this is the default).
         */
        STANDARD,

        /**
         * Mode calculatiing optimal results with higher run-times.
         */
        EXHAUSTIVE
    }

    /**
     * Defines the reason why the search algorithm terminated.
     */
    public enum TerminationCause {
        /**
         * The search was finished before any limits was given was exceeded,
         * without being able to determine whether the result is optimal or not.
         */
        FINISHED,

        /**
         * An optimal MCES was found. Note that in case of fuzzy matching
         * there can be more than one optimal solutions, but once ANY of
         * these was found, the algorithm stops.
         */
        OPTIMAL,

        /**
         * The search stopped because the step count reached its specified upper limit.
         */
        STEP_LIMIT,

        /**
         * The search stopped because the calculation time reached its specified upper limit.
         */
        TIME_LIMIT
    }

    /**
     * A {@link LicenseException} is thrown if the license for this module is not installed or has expired.
     */
    private void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("MCES", licenseEnvironment);
    }

    /**
     * An empty environment is passed to the license handler until setLicenseEnvironment changes
     * it.
     */
    private String licenseEnvironment = "";

    /**
     * Returns whether this module is licensed.
     *
     * @return true if the module is licensed, false otherwise.
     */
    @Override
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("MCES", licenseEnvironment);
    }

    /**
     * Sets the license environment for this object.
     * Call this method typically with license environment "eval" before using unlicensed
     * but evaluation-licensed modules and classes.
     *
     * @param env the license environment identifier.
     * @see LicenseHandler
     */
    @Override
    public void setLicenseEnvironment(String env) {
        this.licenseEnvironment = env;
    }

    /**
     * Constructor that creates an object that can perform MCES searches.
     */
    public MCES() {
        mces = new beldetia.marvin.modules.MCES();
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Sets two molecules for searching. The query molecule is initially
     * assumed to be larger than the target molecule, otherwise their
     * roles are reversed internally but that has no effect on the
     * results. For most efficient operation, therefore, the smaller
     * of the two molecules should be specified as the query.
     * <br><br>
     * The query and target molecules should be very "clean" in order
     * to obtain valid results. This method, therefore, performs the
     * following cleanup operations on both molecules (although the original
     * molecules are left intact):
     * <br>
     * --- the CTAB is converted to include only the largest component<br>
     * --- 2D or 3D layout information is generated if missing<br>
     * --- atom and bond types are interpreted correctly<br>
     * --- bond stereo types are converted to simple types<br>
     * --- explicitly given zero-order bonds are removed<br>
     * --- radicals and pseudo-atoms are made standard<br>
     * --- implicit H isotopic labels are set correctly<br>
     * --- redundant H counting flags are removed<br>
     * --- <code>String</code> and <code>Object</code> properties are removed
     *
     * @param query  the query molecule.
     * @param target the target molecule.
     * @see #setQueryMolecule
     * @see #setTargetMolecule
     * @see #getQueryMolecule
     * @see #getTargetMolecule
     */
    public void setMolecules(Molecule query, Molecule target) {
        mces.setMolecules(query, target);
    }


    /**
     * Sets the query molecule. See {@link #setMolecules} for more details.
     *
     * @param query the query molecule.
     * @see #setMolecules
     * @see #getQueryMolecule
     */
    public void setQueryMolecule(Molecule query) {
        mces.setQueryMolecule(query);
    }


    /**
     * Sets the target molecule. See {@link #setMolecules} for more details.
     *
     * @param target the target molecule.
     * @see #setMolecules
     * @see #getTargetMolecule
     */
    public void setTargetMolecule(Molecule target) {
        mces.setTargetMolecule(target);
    }


    /**
     * Returns the query molecule registered last which represents
     * the original structure from which the molecules set to the MCES
     * object were actually derived via a series of cleanup operations.
     * The returned molecule is <code>null</code> if no query molecule
     * was set so far.
     *
     * @return the query molecule used in the search as a new molecule.
     * @see #setMolecules
     * @see #setQueryMolecule
     * @see #getTargetMolecule
     */

    public Molecule getQueryMolecule() {
        return mces.getQueryMolecule();
    }


    /**
     * Returns the target molecule registered last which represents
     * the original structure from which the molecules set to the MCES
     * object were actually derived via a series of cleanup operations.
     * The returned molecule is <code>null</code> if no target molecule was
     * set so far.
     *
     * @return the target molecule used in the search as a new molecule.
     * @see #setMolecules
     * @see #setTargetMolecule
     * @see #getQueryMolecule
     */
    public Molecule getTargetMolecule() {
        return mces.getTargetMolecule();
    }


//----------------------------------------------------------------------------------------------------------------------

    /**
     * Enables automatic aromatization of the query and target molecules passed
     * to this MCES object.
     */
    public void enableAromatization() {
        mces.enableAromatization();
    }


    /**
     * Enables automatic aromatization of the query and target molecules passed
     * to this MCES object using the specified method.
     *
     * @param method the required aromatization method; it can be
     *               either <code>AROMATIC</code>, <code>KEKULE</code> or
     *               <code>ALIPHATIC</code> (note, <code>MIXED</code> is not
     *               supported).
     * @see Aromatizer
     */
    public void enableAromatization(int method) {
        mces.enableAromatization(method);
    }


    /**
     * Disables aromatizing the query and target molecules.
     */
    public void disableAromatization() {
        mces.disableAromatization();
    }


    /**
     * Returns the aromatization method used if aromatization is enabled.
     *
     * @return the aromatization method, i.e. it returns <code>Aromatizer.INVALID_METHOD</code> if aromatization is disabled.
     * @see Aromatizer
     * @see #disableAromatization
     * @see #enableAromatization(int)
     */
    public int getAromatizationMethod() {
        return mces.getAromatizationMethod();
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Sets the search mode for the search (by default it is set to <code>STANDARD</code>).
     * This setting defines the speed of the search versus
     * the accuracy of the results.
     * In other words, if <code>FAST</code> mode is selected, the finished MCES is
     * usually not the largest possible common structure, but the time of
     * the calculation is significantly lower. On the other hand, if
     * <code>EXHAUSTIVE</code> mode is selected, an exhaustive search is
     * performed giving absolutely correct results but slower,
     * especially for large molecules. The <code>STANDARD</code> setting lies
     * between <code>FAST</code> and <code>EXHAUSTIVE</code>.
     *
     * @param mode the search mode.
     * @see #getSearchMode
     * @see SearchMode
     */
    public void setSearchMode(SearchMode mode) {
        // A null mode throws NullPointerException from the switch.
        switch (mode) {
            case FAST:
                mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.FAST);
                break;
            case STANDARD:
                mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.STANDARD);
                break;
            case EXHAUSTIVE:
                mces.setSearchMode(beldetia.marvin.modules.MCES.SearchMode.EXHAUSTIVE);
                break;
        }
    }


    /**
     * Returns the current search mode for the search.
     * This setting defines the speed of the search versus
     * the accuracy of the results.
     *
     * @return the current search mode.
     * @see #setSearchMode
     * @see SearchMode
     */
    public SearchMode getSearchMode() {
        // Any inner mode other than FAST or EXHAUSTIVE is reported as STANDARD.
        switch (mces.getSearchMode()) {
            case FAST:
                return SearchMode.FAST;
            case EXHAUSTIVE:
                return SearchMode.EXHAUSTIVE;
            default:
                return SearchMode.STANDARD;
        }
    }


//----------------------------------------------------------------------------------------------------------------------

    /**
     * Sets whether or not exact atom types (elements) must be matched.
     * By default this property is <code>true</code> but this method
     * allows changing it.<br>
     * Note that in order to correctly consider heteroatoms, bond matching
     * must also be turned on with {@link #setBondTypeMatch}.
     * If one wants identical graphs, {@link #setIsotopeMatch} should also
     * be called.
     *
     * @param match true if atom types should be matched.
     * @see #setMolecules
     * @see #setBondTypeMatch
     * @see #setIsotopeMatch
     */
    public void setAtomTypeMatch(boolean match) {
        mces.setAtomTypeMatch(match);
    }


    /**
     * Sets whether or not exact bond types must be matched.
     * By default this property is <code>true</code> but this method
     * allows changing it.
     *
     * @param match true if bond types should be matched.
     * @see #setMolecules
     */
    public void setBondTypeMatch(boolean match) {
        mces.setBondTypeMatch(match);
    }


    /**
     * Sets whether or not exact atom charges must be matched.
     * By default this property is <code>false</code> but this method
     * allows changing it.
     *
     * @param match true if atom charges should be matched.
     * @see #setMolecules
     */
    public void setChargeMatch(boolean match) {
        mces.setChargeMatch(match);
    }


    /**
     * Sets whether or not exact atom hybridization types must be matched
     * (hybridization matching is explained at the <code>hybridization</code>
     * property of the <code>MolAtom</code> class).
     * By default this property is <code>false</code> but this method
     * allows changing it.
     *
     * @param match true if atom hybridization states should be matched.
     * @see #setMolecules
     * @see MolAtom
     */
    public void setHybridizationMatch(boolean match) {
        mces.setHybridizationMatch(match);
    }


    /**
     * Sets whether or not atom isotopes must be matched.
     * By default this property is <code>false</code> but this method
     * allows changing it.
     *
     * @param match true if atom isotopes should be matched.
     * @see #setMolecules
     */
    public void setIsotopeMatch(boolean match) {
        mces.setIsotopeMatch(match);
    }


    /**
     * Sets whether or not atom map numbers must be matched.
     * By default this property is <code>false</code> but this method
     * allows changing it.
     *
     * @param match true if atom map numbers should be matched.
     * @see #setMolecules
     */
    public void setAtomMapMatch(boolean match) {
        mces.setAtomMapMatch(match);
    }


    /**
     * Returns whether exact atom types (elements) must be matched,
     * which is a kind of fuzzy matching property.
     * Note that in order to correctly consider heteroatoms, bond matching
     * must also be turned on with {@link #setBondTypeMatch}.
     * If one wants identical graphs, {@link #setIsotopeMatch} should also
     * be called.
     *
     * @return true if atom types should be matched.
     * @see #getBondTypeMatch
     * @see #getIsotopeMatch
     */
    public boolean getAtomTypeMatch() {
        return mces.getAtomTypeMatch();
    }


    /**
     * Returns whether exact bond types must be matched,
     * which is also a kind of fuzzy matching property.
     *
     * @return true if bond types should be matched.
     */
    public boolean getBondTypeMatch() {
        return mces.getBondTypeMatch();
    }


    /**
     * Returns whether exact atom charges must be matched,
     * which is also a kind of fuzzy matching property.
     *
     * @return true if atom charges should be matched.
     */
    public boolean getChargeMatch() {
        return mces.getChargeMatch();
    }


    /**
     * Returns whether exact atom hybridization states must be matched,
     * which is also a kind of fuzzy matching property.
     * Hybridization matching is explained at the <code>hybridization</code>
     * property of the <code>MolAtom</code> class.
     *
     * @return true if hybridization states should be matched.
     * @see MolAtom
     * @see #setHybridizationMatch
     */
    public boolean getHybridizationMatch() {
        return mces.getHybridizationMatch();
    }


    /**
     * Returns whether exact atom isotopes must be matched.
     *
     * @return true if isotope values should be matched.
     */
    public boolean getIsotopeMatch() {
        return mces.getIsotopeMatch();
    }


    /**
     * Returns whether atom map numbers must be matched (<code>false</code>
     * by default).
     *
     * @return true if atom map numbers should be matched.
     */
    public boolean getAtomMapMatch() {
        return mces.getAtomMapMatch();
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Sets the required minimum size of components. A component
     * is a connected segment of the MCES. The default value is 1,
     * so any component can be returned. Larger values imply more
     * complicated (slower) searches but reduce the number of
     * components and increase the size of each component.
     *
     * @param bondCount the required minimum number of bonds in components.
     * @see #getMinComponentSize
     */
    public void setMinComponentSize(int bondCount) {
        mces.setMinComponentSize(bondCount);
    }


    /**
     * Returns the minimum size of components specified for the search,
     * i.e. the minimum number of bonds in the MCES's components.
     * By default this limit is 1, so any component can be returned.
     * A value larger than one implies that a more complicated
     * (slower) search will be performed during the mapping analysis.
     *
     * @return the minimum number of bonds in components.
     * @see #setMinComponentSize
     */
    public int getMinComponentSize() {
        return mces.getMinComponentSize();
    }


    /**
     * Specifies whether only the largest component of the MCES
     * should be returned or not. By default all components
     * are preserved; this setting made it possible to keep
     * only the largest component.
     *
     * @param keepLargest <code>true</code> if keep the largest component only.
     */
    public void setKeepLargestComponent(boolean keepLargest) {
        mces.setKeepLargestComponent(keepLargest);
    }


    /**
     * Returns the current setting of whether only the largest
     * component of the MCES should be returned or not.
     * By default all components are preserved; this setting
     * made it possible to keep only the largest component.
     *
     * @return <code>true</code> if only the largest single component is returned.
     */
    public boolean getKeepLargestComponent() {
        return mces.getKeepLargestComponent();
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Sets the maximum number of steps that can be performed during
     * the analysis of atom&bond mappings. The default value, <code>Integer.MAX_VALUE</code>
     * means that there is no limitation on the number of steps and therefore
     * the calculation will terminate only after the full, optimal MCES has been
     * fully determined. In order to save time for full optimization, one may
     * decrease this value while leaving the time limit unspecified. In this way
     * it can be assured also that the search will terminate in finite time.
     *
     * @param maxStepCount the limit of steps allowed in the search.
     * @see #setTimeLimit
     * @see #getStepCountLimit
     */
    public void setStepCountLimit(int maxStepCount) {
        mces.setStepCountLimit(maxStepCount);
    }


    /**
     * Returns the upper limit of steps allowed in an MCES search.
     *
     * @return the maximum allowed number of steps.
     * @see #setStepCountLimit
     */
    public int getStepCountLimit() {
        return mces.getStepCountLimit();
    }


    /**
     * Sets the limit of CPU time used for the calculation in milliseconds
     * (measured via the <code>System.currentTimeMillis()</code> function).
     * A value of <code>Long.MAX_VALUE</code>
     * means that there is no upper bound set for the total running time
     * of the search and therefore the calculation may not terminate for
     * large molecules. For large molecules, this value may need to be
     * decreased. Note, however, that too small values are also not preferred
     * since the calculation time is often determined dominately by molecular
     * analysis operations that require a minimum amount of time (which depends
     * on the molecular size).
     *
     * @param maxMilliseconds the required upper limit of the calculation time.
     * @see #setStepCountLimit
     * @see #getTimeLimit
     */
    public void setTimeLimit(long maxMilliseconds) {
        mces.setTimeLimit(maxMilliseconds);
    }


    /**
     * Returns the upper limit of calculation time used for atom&bond mapping analysis
     * in milliseconds. If the value is <code>Long.MAX_VALUE</code>,
     * no limit is applied in order to find the correct atom&bond mapping.
     *
     * @return the maximum allowed amount of calculation time.
     * @see #setTimeLimit
     */
    public long getTimeLimit() {
        return mces.getTimeLimit();
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Performs an MCES search on the query and target molecules
     * registered previously via calling {@link #setMolecules}
     * with the search options specified via the other set and get
     * methods of this class.<br>
     * Note that re-setting any of the molecules or options requires
     * calling this method again in order to obtain the new results.
     *
     * @return <code>true</code> if there is a common substructure.
     * @see #setMolecules
     */
    public boolean search() {
        // The license is checked only here; configuration and result getters do not check it.
        checkLicense();
        return mces.search();
    }

//----------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the count of atoms in the MCES between the given molecules.
     *
     * @return the number of atoms.
     * @see #search
     */
    public int getAtomCount() {
        return mces.getAtomCount();
    }


    /**
     * Returns the count of bonds in the MCES between the given molecules.
     *
     * @return the number of bonds.
     * @see #search
     */
    public int getBondCount() {
        return mces.getBondCount();
    }


    /**
     * Returns the count of components in the MCES, i.e. the number of
     * the connected segments in the common substructure.
     * For MCS calculations this number is always 1 (if a common substructure
     * is found). If other searching options are set, such as lowering the
     * required minimum component size or disabling similarity checks for
     * different properties, the number of components may be higher than one.
     *
     * @return the number of segments.
     * @see #search
     * @see #setMinComponentSize
     */
    public int getComponentCount() {
        return mces.getComponentCount();
    }


    /**
     * Returns the query-to-target mapping as an array where each position
     * corresponds to an atom in the query molecule and indicates the
     * corresponding atom in the target molecule. To get the target-to-query
     * mapping, refer to <code>getAtomReverseMapping</code>.
     * If an entry of the array is equal to -1, the corresponding
     * query atom has not been matched, i.e. does not participate in the
     * MCES. Note that the return's length equals to the atom count
     * of the query molecule.
     *
     * @return the query-to-target atom mapping.
     * @see #getAtomCount
     * @see #getAtomReverseMapping
     */
    public int[] getAtomMapping() {
        return mces.getAtomMapping();
    }


    /**
     * Returns the mapping between the target and query molecules.
     * If an entry of the array is equal to -1, the corresponding
     * target atom has not been matched, i.e. does not participate
     * in the MCES. Note that the return's length equals to the atom count
     * of the target molecule.
     *
     * @return the target-to-query atom mapping.
     * @see #getAtomCount
     * @see #getAtomMapping
     */
    public int[] getAtomReverseMapping() {
        return mces.getAtomReverseMapping();
    }


    /**
     * Returns the query-to-target mapping as an array where each position
     * corresponds to a bond in the query molecule and indicates the
     * corresponding bond in the target molecule. To get the target-to-query
     * mapping, refer to <code>getBondReverseMapping</code>.
     * If an entry of the array is equal to -1, the corresponding
     * query bond has not been matched, i.e. does not participate
     * in the MCES. Note that the return's length equals to the bond count
     * of the query molecule.
     *
     * @return the query-to-target bond mapping.
     * @see #getBondCount
     * @see #getBondReverseMapping
     */
    public int[] getBondMapping() {
        return mces.getBondMapping();
    }


    /**
     * Returns the target-to-query bond mapping as an array where each position
     * corresponds to a bond in the target molecule and indicates the
     * corresponding bond in the query molecule. To get the query-to-target
     * mapping, refer to <code>getBondMapping</code>.
     * If an entry of the array is equal to -1, the corresponding
     * target bond has not been matched, i.e. does not participate
     * in the MCES. Note that the return's length equals to the bond count
     * of the target molecule.
     *
     * @return the target-to-query bond mapping.
     * @see #getBondCount
     * @see #getBondMapping
     */
    public int[] getBondReverseMapping() {
        return mces.getBondReverseMapping();
    }


    /**
     * Returns all atoms of the query molecule that take part in the
     * MCES between the given molecules.
     *
     * @return an array containing references to all query atoms of the MCES.
     * @see #search
     */
    public MolAtom[] getMatchedQueryAtoms() {
        return mces.getMatchedQueryAtoms();
    }


    /**
     * Returns all bonds of the query molecule that take part in the
     * MCES between the given molecules.
     *
     * @return an array containing references to  all query bonds of the MCES.
     * @see #search
     */
    public MolBond[] getMatchedQueryBonds() {
        return mces.getMatchedQueryBonds();
    }


    /**
     * Returns all atoms of the target molecule that take part in the
     * MCES between the given molecules.
     *
     * @return an array containing references to all target atoms of the MCES.
     * @see #search
     */
    public MolAtom[] getMatchedTargetAtoms() {
        return mces.getMatchedTargetAtoms();
    }


    /**
     * Returns all bonds of the target molecule that take part in the
     * MCES between the given molecules.
     *
     * @return an array containing references to all target bonds of the MCES.
     * @see #search
     */
    public MolBond[] getMatchedTargetBonds() {
        return mces.getMatchedTargetBonds();
    }


    /**
     * Returns the unmatched atoms of the query molecule for the current MCES.
     *
     * @return an array containing unmatched atoms in the query molecule.
     */
    public MolAtom[] getUnmatchedQueryAtoms() {
        return mces.getUnmatchedQueryAtoms();
    }


    /**
     * Returns the unmatched bonds of the query molecule for the current MCES.
     *
     * @return an array containing unmatched bonds in the query molecule.
     */
    public MolBond[] getUnmatchedQueryBonds() {
        return mces.getUnmatchedQueryBonds();
    }


    /**
     * Returns the unmatched atoms of the target molecule for the current MCES.
     *
     * @return an array containing unmatched atoms in the target molecule.
     */
    public MolAtom[] getUnmatchedTargetAtoms() {
        return mces.getUnmatchedTargetAtoms();
    }


    /**
     * Returns the unmatched bonds of the target molecule for the current MCES.
     *
     * @return an array containing unmatched bonds in the target molecule.
     */
    public MolBond[] getUnmatchedTargetBonds() {
        return mces.getUnmatchedTargetBonds();
    }


//----------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the MCES as a Molecule object. This is important in order
     * to be able to preserve information about aromatic atom types and bonds.
     * Note that the returned representation is not a submolecule or a query
     * pattern of the original molecule since the MCES is actually not connected
     * and it is not guaranteed that the common atoms and bonds can be
     * consistently mapped onto identical elements of two molecules. When two
     * molecules are compared/matched, each is searched for some fragment
     * that can be identical to a fragment as if it was taken directly from the
     * other original molecule, but there is no one-to-one atom&bond correspondence
     * between the two molecules.
     *
     * @return the aligned MCES as a Molecule object.
     */
    public Molecule getAsMolecule() {
        return mces.getAsMolecule();
    }


//----------------------------------------------------------------------------------------------------------------------

    /**
     * Returns the reason why the calculation terminated in the last search.
     *
     * @return the termacation cause of the search.
     */
    public TerminationCause getTerminationCause() {
        // Any inner cause not listed, including FINISHED, is reported as FINISHED.
        switch (mces.getTerminationCause()) {
            case OPTIMAL:
                return TerminationCause.OPTIMAL;
            case TIME_LIMIT:
                return TerminationCause.TIME_LIMIT;
            case STEP_LIMIT:
                return TerminationCause.STEP_LIMIT;
            default:
                return TerminationCause.FINISHED;
        }
    }


//----------------------------------------------------------------------------------------------------------------------
// Command-line application to perform MCS search via MCES class
//----------------------------------------------------------------------------------------------------------------------

    private static final String NL = System.getProperty("line.separator");

    private static final String PRG_HEADER =
            NL + "MCS - Maximum Common Structure Search " + VersionInfo.JCHEM_VERSION +
                    ", (C) 2004-2013 Sample Labs Inc." + NL;

    private static final String USAGE_INFO = PRG_HEADER +
            "Finds the largest common substructure of two molecules." + NL
            + NL + "Usage: mcs [options] " + NL + NL + "Options: " + NL
            + "  -h, --help                this help message" + NL
            + "  -v, --verbose             verbose mode" + NL
            + "  -q, --query <string>      query structure string or file name" + NL
            + "                              (multiple queries are allowed)" + NL
            + "  -t, --target <string>     target structure string or file name" + NL
            + "                              (multiple targets are allowed)" + NL
            + "  -o, --output <filepath>   output file path and name" + NL
            + "  -f, --format CSV          output format" + NL
            + "  -w, --view                display the molecules with the MCS highlighted" + NL
            + "  -g, --grid                display common substructures in a grid view" + NL
            + "                              (for multiple queries and/or targets)" + NL
            + "  -a, --atommaps            mark matching atoms with map numbers" + NL
            + "                              (only in -w mode)" + NL
            + "  -c, --check ( a[tomtype] | b[ondtype] | c[harge] | h[ybridization] |" + NL
            + "                i[sotopes] | m[apnumber] )" + NL
            + "                            atom and bond matching mode" + NL
            + "                              A + or - sign after each property indicates if it" + NL
            + "                              should be checked or not. By default, only atom" + NL
            + "                              and bond types are checked." + NL
            + "  -s, --size <size>         minimum required size of components" + NL
            + "                              (the default is 1)" + NL
            + "  -l, --largest             keep only the largest component" + NL
            + "  -m, --mode ( f[ast] | s[tandard] | e[xhaustive] )"+ NL
            + "                            search mode (controls speed and accuracy)"+ NL
            + "" + NL;

    private static final String EXAMPLES =
            NL + "Examples:" + NL
            + "  1) Search MCS of cyclohexane and the structure given in file struc.smiles" + NL
            + "     and display result:" + NL
            + "       mcs -q \"C1CCCCC1\" -t struc.smiles -w" + NL
            + "" + NL
            + "  2) Search MCS of the structures given in files q.smiles and struc.smiles" + NL
            + "     and print results to a file in CSV format:" + NL
            + "       mcs -q q.smiles -t struc.smiles -f csv -o output.csv" + NL
            + "" + NL
            + "  3) Search the above files by matching charges but without matching bond types" + NL
            + "     and keep only the largest component of MCS:" + NL
            + "       mcs -q q.smiles -t struc.smiles -c b- c+ -l -w" + NL
            + "" + NL
            + "  4) Search multiple queries against mutiple targets and display pairwise MCS" + NL
            + "     in a table (grid view):" + NL
            + "       mcs -q queries.smiles -t targets.smiles -g" + NL + "" + NL;

    private static final int OUTPUT_NORMAL = 0;
    private static final int OUTPUT_CSV = 1;

    private static final int DISPLAY_NONE = 0;
    private static final int DISPLAY_VIEW = 1;
    private static final int DISPLAY_GRID = 2;

    private static boolean clVerbose = false;

    private static int clOutputType = OUTPUT_NORMAL;
    private static int clDisplayType = DISPLAY_NONE;
    private static boolean clAtomMaps = false;

    private static PrintStream clOut = System.out;
    private static Locale clLocale = Locale.ENGLISH;

    private static List<Molecule> clQueries = null;
    private static List<Molecule> clTargets = null;

    private static List<String> clQueryStrings = null;
    private static List<String> clTargetStrings = null;

    private static int clQueryCount;
    private static int clTargetCount;
    private static int clPairCount;

    private static MViewPane clResultView = null;

    private static MCES clMCES = null;

    private static final Color NONHIT_COLOR = Color.BLACK;
    private static final Color HIT_COLOR = new Color(1.0F, 0.5F, 0.0F);

//----------------------------------------------------------------------------------------------------------------------

    private static void setMatchProperty(String matchStr) {
        // A trailing '-' turns the property off; anything else, including a trailing '+' or no
        // sign, turns it on.
        boolean flag = !matchStr.endsWith("-");
        // Only the first character decides the branch, since a single letter already matches every
        // long name. An empty string throws StringIndexOutOfBoundsException here.
        char ch = matchStr.charAt(0);

        if (ch == 'a' || matchStr.startsWith("atomtype")) {
            clMCES.setAtomTypeMatch(flag);

        } else if (ch == 'b' || matchStr.startsWith("bondtype")) {
            clMCES.setBondTypeMatch(flag);

        } else if (ch == 'c' || matchStr.startsWith("charge")) {
            clMCES.setChargeMatch(flag);

        } else if (ch == 'h' || matchStr.startsWith("hybridization")) {
            clMCES.setHybridizationMatch(flag);

        } else if (ch == 'i' || matchStr.startsWith("isotope")) {
            clMCES.setIsotopeMatch(flag);

        } else if (ch == 'm' || matchStr.startsWith("map")) {
            clMCES.setAtomMapMatch(flag);

        } else {
            throw new RuntimeException("Invalid flag '" + matchStr + "' in --check option");
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    private static void initDisplay() {

        if (clDisplayType != DISPLAY_NONE) {
            for (int i = 0; i < clQueryCount; i++) {
                // Molecules with no 2D coordinates are laid out first, so the viewer has
                // coordinates to draw.
                if (clQueries.get(i).getDim() < 2) {
                    clQueries.get(i).clean(2, "");
                }
            }
            for (int i = 0; i < clTargetCount; i++) {
                if (clTargets.get(i).getDim() < 2) {
                    clTargets.get(i).clean(2, "");
                }
            }

            clResultView = new MViewPane();
            // Set 1 draws unmatched atoms and bonds in black and set 2 draws matched ones in
            // orange; displayResults(int, int) assigns atoms and bonds to these sets.
            clResultView.setAtomSetColor(1, NONHIT_COLOR);
            clResultView.setAtomSetColor(2, HIT_COLOR);
            clResultView.setBondSetColor(1, NONHIT_COLOR);
            clResultView.setBondSetColor(2, HIT_COLOR);

            if (clDisplayType == DISPLAY_VIEW) {
                clResultView.setParams("border:1");
                clResultView.setParams("layout: :2:2 :M:0:0:1:2:c:b:10:20 :L:1:0:1:1:c:h:0:10 :L:1:1:1:1:c:h:0:10");
                clResultView.setParams("param: :M:300:200 :L:12 :L:12");
                clResultView.setParams("rows:" + clPairCount);
                clResultView.setParams("cols:2");
                // At most 3 pair rows are visible at once; the rest scroll.
                clResultView.setParams("visibleRows:" + Math.min(3, clPairCount));

                String labelColor = "#e0e0e0";
                String altColor = "#f0f0ff";

                StringBuilder bg = new StringBuilder();
                bg.append("molbg:#ffffff");

                // Only odd-numbered queries (every second query) get the alternate background, so
                // the rows of one query's results are banded against the next. Each pair occupies
                // two cells, query at 2*(qi*targetCount+ti) and target one after it, matching the
                // positions used when molecules are placed later.
                for (int i = 1; i < clQueryCount; i += 2) {
                    for (int j = 0; j < clTargetCount; j++) {
                        // Cell index of the query side of pair (i, j); for example with 3 targets,
                        // query 1 and target 2 give 2*(1*3+2) = 10.
                        bg.append(String.format(",%d:%s", 2 * (i * clTargetCount + j), altColor));
                        // The target side of the same pair sits in the next cell, so for the
                        // example above it is cell 11.
                        bg.append(String.format(",%d:%s", 2 * (i * clTargetCount + j) + 1, altColor));
                    }
                }
                clResultView.setParams(bg.toString());
                clResultView.setParams("background:#e0e0e0");
            }

            if (clDisplayType == DISPLAY_GRID) {
                clResultView.setParams("border:1");
                clResultView.setParams("layout: :2:1 :M:0:0:1:1:c:b:10:10 :L:1:0:1:1:c:h:0:10");
                clResultView.setParams("param: :M:300:200 :L:11");
                clResultView.setParams("rows:" + (clTargetCount + 1));
                clResultView.setParams("cols:" + (clQueryCount + 1));
                // At most 8 rows (the header plus 7 targets) are visible at once.
                clResultView.setParams("visibleRows:" + Math.min(8, clTargetCount + 1));

                String labelColor = "#e0e8ff";
                String headerColor = "#c8d0ff";

                StringBuilder bg = new StringBuilder();
                bg.append("molbg:#ffffff,0:#e0e8ff");

                for (int i = 0; i < clQueryCount; i++) {
                    // Row 0 holds the query headers in cells 1..queryCount; cell 0 is the empty
                    // corner.
                    bg.append(String.format(",%d:%s", i + 1, headerColor));
                }
                for (int j = 0; j < clTargetCount; j++) {
                    // Grid cells are numbered row by row with queryCount+1 columns; column 0 of
                    // row j+1 holds target j. For example with 2 queries, target 0 is cell 3 and
                    // target 1 is cell 6.
                    bg.append(String.format(",%d:%s", (j + 1) * (clQueryCount + 1), headerColor));
                }
                clResultView.setParams(bg.toString());
                clResultView.setParams("background:#e0e8ff");

                for (int i = 0; i < clQueryCount; i++) {
                    clResultView.setM(i + 1, clQueries.get(i));
                    // Query and target headers use the same cell numbering as the background loop
                    // above.
                    clResultView.setParams(String.format("cell%d_1:Query %d", i + 1, i + 1));
                }
                for (int j = 0; j < clTargetCount; j++) {
                    int cid = (j + 1) * (clQueryCount + 1);
                    clResultView.setM(cid, clTargets.get(j));
                    clResultView.setParams(String.format("cell%d_1:Target %d", cid, j + 1));
                }
            }
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    private static void initOutput() {
        if (clOutputType == OUTPUT_CSV) {
            clOut.println("Query ID,Query,Query atom count,Query bond count,Target ID,Target,Target atom count,Target bond count,MCS,Atom count,Bond count,Component count,Similarity to query,Similarity to target");
        }
    }

    private static void displayResults() {

        if (clDisplayType != DISPLAY_NONE) {
            JFrame frame = new JFrame("MCS - Search Results");
            // Closing the window ends the whole JVM.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.getContentPane().add(clResultView);
            frame.pack();

            if (clDisplayType == DISPLAY_GRID) {
                frame.setSize(640, 560);
            }
            if (clDisplayType == DISPLAY_VIEW) {
                // A single pair gets a shorter window, since only one row is shown.
                if (clPairCount == 1) {
                    frame.setSize(560, 300);
                } else {
                    frame.setSize(560, 560);
                }
            }
            frame.setVisible(true);
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    private static void outputResults(int qi, int ti) throws IOException {
        Molecule qmol = clQueries.get(qi);
        Molecule tmol = clTargets.get(ti);
        Molecule result = clMCES.getAsMolecule();

        // When a molecule has no bonds, this float division yields NaN or infinity rather than
        // throwing.
        float qSimilarity = ((float) result.getBondCount()) / qmol.getBondCount();
        float tSimilarity = ((float) result.getBondCount()) / tmol.getBondCount();

        if (clOutputType == OUTPUT_NORMAL) {
            if (clQueryCount == 1) {
                clOut.println("Query:              \t" + clQueryStrings.get(qi));
            } else {
                clOut.println("Query " + (qi + 1) + ":            \t" + clQueryStrings.get(qi));
            }

            if (clTargetCount == 1) {
                clOut.println("Target:             \t" + clTargetStrings.get(ti));
            } else {
                clOut.println("Target " + (ti + 1) + ":           \t" + clTargetStrings.get(ti));
            }

            clOut.println();

            // An empty result is detected from the bond count, so an MCES made only of isolated
            // atoms is reported as "No common substructure found".
            if (result.getBondCount() == 0) {
                clOut.println("No common substructure found");
                clOut.println();
            } else {
                clOut.println("MCS:                 \t" + MolExporter.exportToFormat(result, "smiles"));
                clOut.println("Atom count:          \t" + clMCES.getAtomCount());
                clOut.println("Bond count:          \t" + clMCES.getBondCount());
                clOut.println("Component count:     \t" + clMCES.getComponentCount());
                // The fixed locale keeps the decimal separator a dot regardless of the platform
                // default.
                clOut.println(String.format(clLocale, "Similarity to query: \t%.4f", qSimilarity));
                clOut.println(String.format(clLocale, "Similarity to target:\t%.4f", tSimilarity));
                clOut.println();

                if (clVerbose || clPairCount == 1) {
                    clOut.println("Atom mapping (query -> target):");
                    int[] map = clMCES.getAtomMapping();
                    // Printed indices are 1-based; unmatched query atoms (-1) are skipped.
                    for (int i = 0; i < map.length; i++) {
                        if (map[i] >= 0) {
                            clOut.println((i + 1) + " -> " + (map[i] + 1));
                        }
                    }
                    clOut.println();

                    clOut.println("Query molecule bonds:");
                    MolBond[] qb = clMCES.getMatchedQueryBonds();
                    for (int j = 0; j < qb.length; j++) {
                        clOut.println((qmol.indexOf(qb[j].getAtom1()) + 1) + "-" + (qmol.indexOf(qb[j].getAtom2()) + 1));
                    }
                    clOut.println();

                    clOut.println("Target molecule bonds:");
                    MolBond[] tb = clMCES.getMatchedTargetBonds();
                    for (int j = 0; j < tb.length; j++) {
                        clOut.println((tmol.indexOf(tb[j].getAtom1()) + 1) + "-" + (tmol.indexOf(tb[j].getAtom2()) + 1));
                    }
                    clOut.println();
                }
            }
            // The separator is printed between pairs but not after the final pair.
            boolean last = qi==clQueryCount-1 && ti==clTargetCount-1;
            if (!last) {
                clOut.print("------------------------------------------------------------------------");
                clOut.println();
                clOut.println();
            }
        }
        if (clOutputType == OUTPUT_CSV) {
            // Molecule strings are written unquoted, so any comma inside them would shift the CSV
            // columns.
            clOut.print((qi + 1) + "," + clQueryStrings.get(qi) + "," + qmol.getAtomCount() + "," + qmol.getBondCount() + ","
                    + (ti + 1) + "," + clTargetStrings.get(ti) + "," + tmol.getAtomCount() + "," + tmol.getBondCount() + ","
                    + result.toFormat("smiles") + "," + clMCES.getAtomCount() + "," + clMCES.getBondCount() + "," + clMCES.getComponentCount() + ",");
            clOut.println(String.format(clLocale, "%.4f,%.4f", qSimilarity, tSimilarity));
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    private static void displayResults(int qi, int ti) {
        Molecule qmol = clQueries.get(qi);
        Molecule tmol = clTargets.get(ti);
        Molecule result = clMCES.getAsMolecule();

        // Same ratio as in outputResults: common bonds over that molecule's bonds. For example, 4
        // common bonds with a 6-bond query gives 0.6667.
        float qSimilarity = ((float) result.getBondCount()) / qmol.getBondCount();
        float tSimilarity = ((float) result.getBondCount()) / tmol.getBondCount();

        if (clDisplayType == DISPLAY_VIEW) {
            int[] map = clMCES.getAtomMapping();
            MolHandler mh = new MolHandler(qmol);
            // Aligns the target onto the query using the query-to-target atom map, so the common
            // part appears in the same orientation in both cells.
            mh.align(tmol, map);

            // All atoms and bonds are reset to set 1 (non-hit color) first. Atoms and bonds are
            // then promoted to set 2 (hit color) only where mapped, because a molecule shown in an
            // earlier pair would otherwise keep old highlights.
            for (int i = 0; i < qmol.getAtomCount(); i++) {
                qmol.getAtom(i).setSetSeq(1);
            }
            for (int i = 0; i < tmol.getAtomCount(); i++) {
                tmol.getAtom(i).setSetSeq(1);
            }
            for (int i = 0; i < map.length; i++) {
                if (map[i] >= 0) {
                    qmol.getAtom(i).setSetSeq(2);
                    tmol.getAtom(map[i]).setSetSeq(2);
                }
            }
            // Map numbers are assigned consecutively from 1 in query atom order, so the same
            // number marks a matched atom in both molecules. These numbers overwrite any atom map
            // numbers already on the molecules.
            if (clAtomMaps) {
                int am = 1;
                for (int i = 0; i < map.length; i++) {
                    if (map[i] >= 0) {
                        qmol.getAtom(i).setAtomMap(am);
                        tmol.getAtom(map[i]).setAtomMap(am);
                        am++;
                    }
                }
            }
            for (int i = 0; i < qmol.getBondCount(); i++) {
                qmol.getBond(i).setSetSeq(1);
            }
            for (int i = 0; i < tmol.getBondCount(); i++) {
                tmol.getBond(i).setSetSeq(1);
            }
            int[] bmap = clMCES.getBondMapping();
            for (int i = 0; i < qmol.getBondCount(); i++) {
                // The bond map is indexed by query bond and its length equals the query bond
                // count, so this loop and the array stay in step.
                if (bmap[i] > -1) {
                    qmol.getBond(i).setSetSeq(2);
                    tmol.getBond(bmap[i]).setSetSeq(2);
                }
            }
            // Set Molecules in MView
            int qpos = 2 * (qi * clTargetCount + ti);
            int tpos = qpos + 1;

            clResultView.setM(qpos, qmol);
            clResultView.setM(tpos, tmol);

            if (clQueryCount == 1) {
                clResultView.setParams("cell" + qpos + "_1:Query");
            } else {
                clResultView.setParams("cell" + qpos + "_1:Query " + (qi + 1));
            }
            clResultView.setParams(String.format(clLocale, "cell%d_2:Similarity: %.2f", qpos, qSimilarity));

            if (clTargetCount == 1) {
                clResultView.setParams("cell" + tpos + "_1:Target");
            } else {
                clResultView.setParams("cell" + tpos + "_1:Target " + (ti + 1));
            }
            clResultView.setParams(String.format(clLocale, "cell%d_2:Similarity: %.2f", tpos, tSimilarity));
        }
        if (clDisplayType == DISPLAY_GRID) {
            // The MCES molecule is given a fresh 2D layout first, so the alignment that follows
            // has coordinates to move.
            result.clean(2, "");
            int[] map = new int[qmol.getAtomCount()];
            int[] rmap = clMCES.getAtomReverseMapping();
            // Query atoms absent from the MCES stay -1, so the alignment ignores them.
            Arrays.fill(map, -1);
            int cnt = 0;
            // The reverse mapping is indexed by target atom and holds query atom indices. Each
            // matched query atom is numbered by the order of its target atom, which is taken to be
            // the atom order of the result molecule. The alignment then places the result atoms on
            // their query counterparts.
            for (int i = 0; i < rmap.length; i++) {
                if (rmap[i] != -1) {
                    map[rmap[i]] = cnt++;
                }
            }

            MolHandler mh = new MolHandler(qmol);
            mh.align(result, map);

            // Cell for the pair in row ti+1, column qi+1 of the grid; with 2 queries, query 1
            // against target 0 lands in cell 1*3+2 = 5.
            int pos = (ti + 1) * (clQueryCount + 1) + (qi + 1);
            clResultView.setM(pos, result);
            clResultView.setParams(String.format("cell%d_1:Q%d-T%d  %.2f / %.2f", pos, qi + 1, ti + 1, qSimilarity, tSimilarity));
        }
    }

//----------------------------------------------------------------------------------------------------------------------

    private static void addMoleculeAsString(List<String> list, Molecule mol) throws IOException {
        // Each molecule is labeled as SMILES. When SMILES export fails with an IOException, MRV is
        // used instead; a failure of that export propagates.
        try {
            list.add(MolExporter.exportToFormat(mol, "smiles"));
        } catch (IOException ex) {
            list.add(MolExporter.exportToFormat(mol, "mrv"));
        }
    }

    /**
     * Method providing command line interface for MCS.
     */
    public static void main(String[] args) {
        try {
            CmdLine cmdLine = new CmdLine(args);


            // With no arguments or with -h, the program prints usage and examples and exits
            // without searching.
            if (cmdLine.isEmpty() || cmdLine.exists('h', "help")) {
                clOut.println(USAGE_INFO + EXAMPLES);
                return;

            } else {
                String queryStr = cmdLine.getParamString('q', "query");
                if (queryStr == null) {
                    throw new ArgumentException("Missing query structure.");
                }
                MolImporter queryImporter = null;

                clQueries = new ArrayList<Molecule>();
                clQueryStrings = new ArrayList<String>();

                // The argument is first parsed as a molecule string. Only when that fails with a
                // format error is it opened as a file, and every molecule in the file is read in
                // order.
                try {
                    // Try interpreting as a molecule string (SMILES, etc.)
                    Molecule mol = MolImporter.importMol(queryStr);
                    clQueries.add(mol);
                    addMoleculeAsString(clQueryStrings, mol);
                } catch (MolFormatException e) {
                    // Treat as a file name
                    try {
                        MolInputStream mis = new MolInputStream(new FileInputStream(queryStr));
                        queryImporter = new MolImporter(mis);
                    } catch (FileNotFoundException fe) {
                        throw new RuntimeException("File not found: " + queryStr);
                    }
                    Molecule mol;
                    // Reading stops at the first null; an empty file leaves the list empty, which
                    // makes the pair count 0 and skips the search entirely.
                    while ((mol = queryImporter.read()) != null) {
                        clQueries.add(mol);
                        addMoleculeAsString(clQueryStrings, mol);
                    }
                }

                clQueryCount = clQueries.size();

                String targetStr = cmdLine.getParamString('t', "target");
                if (targetStr == null) {
                    throw new ArgumentException("Missing target structure.");
                }

                MolImporter targetImporter = null;

                clTargets = new ArrayList<Molecule>();
                clTargetStrings = new ArrayList<String>();

                try {
                    // Try interpreting as a molecule string (SMILES, etc.)
                    Molecule mol = MolImporter.importMol(targetStr);
                    clTargets.add(mol);
                    addMoleculeAsString(clTargetStrings, mol);
                } catch (MolFormatException e) {
                    // Treat as a file name
                    try {
                        MolInputStream mis = new MolInputStream(new FileInputStream(targetStr));
                        targetImporter = new MolImporter(mis);
                    } catch (FileNotFoundException fe) {
                        throw new RuntimeException("File not found: " + targetStr);
                    }
                    Molecule mol;
                    while ((mol = targetImporter.read()) != null) {
                        clTargets.add(mol);
                        addMoleculeAsString(clTargetStrings, mol);
                    }
                }

                clTargetCount = clTargets.size();

                clMCES = new MCES();

                // Besides the listed names, "exact" and "turbo" are accepted as aliases for
                // exhaustive and fast mode. Case is ignored.
                int modePos = cmdLine.find('m', "mode", 1);
                if (modePos != -1) {
                    String modeStr = cmdLine.getString(modePos+1);
                    if (modeStr.equalsIgnoreCase("exhaustive") ||
                            modeStr.equalsIgnoreCase("exact")  ||
                            modeStr.equalsIgnoreCase("e")) {
                        clMCES.setSearchMode(SearchMode.EXHAUSTIVE);
                    }
                    else if (modeStr.equalsIgnoreCase("standard")||
                            modeStr.equalsIgnoreCase("s")) {
                        clMCES.setSearchMode(SearchMode.STANDARD);
                    }
                    else if (modeStr.equalsIgnoreCase("fast") ||
                            modeStr.equalsIgnoreCase("turbo") ||
                            modeStr.equalsIgnoreCase("f")) {
                        clMCES.setSearchMode(SearchMode.FAST);
                    }
                    else {
                        throw new RuntimeException("Invalid flag '" + modeStr + "' in --mode option");
                    }
                }
                // The -i/--ignore option is used only when -c/--check is absent, and its values go
                // through the same +/- parsing.
                int matchPos = cmdLine.find('c', "check", 1, -1);
                int ignorePos = cmdLine.find('i', "ignore", 1, -1);
                if (matchPos==-1 && ignorePos>-1) {
                    matchPos = ignorePos;
                }

                if (matchPos != -1) {
                    // Each value after the option is applied left to right, so a later entry for
                    // the same property overrides an earlier one.
                    for (int i = 0; i < cmdLine.getParamCount(matchPos); i++) {
                        setMatchProperty(cmdLine.getString(matchPos + i + 1));
                    }
                }
                int sizePos = cmdLine.find('s', "size", 1);
                if (sizePos != -1) {
                    clMCES.setMinComponentSize(cmdLine.getInt(sizePos + 1));
                }

                if (cmdLine.find('l', "largest") != -1) {
                    clMCES.setKeepLargestComponent(true);
                }

                int outPos = cmdLine.find('o', "output", 1);
                if (outPos != -1) {
                    String outFileName = cmdLine.getString(outPos + 1);
                    try {
                        // From here on, all output, including the verbose header and the usage of
                        // clOut below, goes to this file; it is closed after the search loop.
                        clOut = new PrintStream(new FileOutputStream(outFileName));
                    } catch (FileNotFoundException fe) {
                        throw new RuntimeException("Cannot open output file: " + outFileName);
                    }
                }

                int formatPos = cmdLine.find('f', "format", 1);
                if (formatPos != -1) {
                    String formatStr = cmdLine.getString(formatPos + 1);
                    if (formatStr.equalsIgnoreCase("csv")) {
                        clOutputType = OUTPUT_CSV;
                    } else {
                        throw new RuntimeException("Invalid flag '" + formatStr + "' in --format option");
                    }
                }

                // The display type is reset explicitly, so static state from an earlier call to
                // main cannot leak into this run.
                clDisplayType = DISPLAY_NONE;

                // Grid takes precedence when both -g and -w are given.
                if (cmdLine.find('g', "grid") != -1) {
                    clDisplayType = DISPLAY_GRID;
                } else if (cmdLine.find('w', "view") != -1 || cmdLine.find('w', "viewResult") != -1) {
                    clDisplayType = DISPLAY_VIEW;
                }
                clAtomMaps = (cmdLine.find('a', "atommaps") != -1);

                clVerbose = (cmdLine.find('v', "verbose") != -1);

                if (clVerbose) {
                    clOut.println(PRG_HEADER);
                }

                clPairCount = clQueryCount * clTargetCount;

                // The CSV header and viewer are set up only when there is at least one pair; with
                // zero pairs clOut is not closed.
                if (clPairCount > 0) {
                    initOutput();
                    initDisplay();

                    for (int qi = 0; qi != clQueryCount; qi++) {
                        // The query is set once per outer iteration and only the target changes
                        // inside, so each search runs on the current (query, target) pair.
                        clMCES.setQueryMolecule(clQueries.get(qi));
                        for (int ti = 0; ti != clTargetCount; ti++) {
                            clMCES.setTargetMolecule(clTargets.get(ti));
                            // The boolean result is not checked; outputResults detects an empty
                            // MCES from the bond count.
                            clMCES.search();

                            outputResults(qi, ti);

                            // Both output and display read the results of the search just run, so
                            // they must come before the next search.
                            displayResults(qi, ti);
                        }
                    }

                    displayResults();
                    clOut.close();
                }
            }
        } catch (Exception e) {
            // Any failure, including argument errors, is reported as a stack trace and main
            // returns normally.
            e.printStackTrace();
        }
    }
}
