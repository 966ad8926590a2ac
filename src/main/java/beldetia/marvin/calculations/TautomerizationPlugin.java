package beldetia.marvin.calculations;

import beldetia.calculations.Tautomerization;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.plugin.PluginMDocSource;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.Iterator;
import java.util.Properties;
import java.util.StringTokenizer;

public class TautomerizationPlugin extends CalculatorPlugin {

    private Tautomerization tautomerization = null;

    private Molecule inputMol = null;
    private Molecule canonicTautomer = null;
    private Molecule standardTautomer = null;
    private boolean canonicTautomerCalculation = false;
    private boolean standardTautomerCalculation = false;
    private Molecule genericTautomer = null;
    private boolean genericTautomerCalculation = false;
    private Molecule majorTautomer = null;
    private boolean majorTautomerCalculation = false;
    private boolean dominantTautomerDistributionCalculation = false;
    private boolean modifyInputStructure = false;

    private static final String WARNING = "No multiple structures.";

    private static String[] TYPE_RANGE = {"structure", "structures", "count"};

    private Object[] types = {"structure"};

    private boolean single = false;
    private boolean criticalError = false;

    private String dominantTautomerDistributionTag;
    private boolean cleanResultStructures;

    private boolean partialNeutralization = false;

    public TautomerizationPlugin() {
        super();
        tautomerization = new Tautomerization();
        // Resonance handling is switched off for every instance before any parameter is applied.
        tautomerization.setResonantCalc(false);
    }

    /**
     * Returns the product name of the plugin.
     */
    public String getProductName() {
        return "Isomers Plugin Group";
    }

    public boolean handlesMultiFragmentMolecules() {
        // With "single" set, only the largest fragment is processed (see
        // createStandardizedMolecule).
        return !single;
    }

    public void setProgressMonitor(MProgressMonitor monitor) {
        tautomerization.setProgressMonitor(monitor);
    }

    /**
     * Sets the parameters of the plugin.<br>
     * - <b>single</b>: take only the largest fragment of multi-fragment molecules<br>
     * - <b>type</b>: method <br>
     *   possible values:<br>
     *   &nbsp;&nbsp;&nbsp;&nbsp; "structure"<br>
     *   &nbsp;&nbsp;&nbsp;&nbsp; "structures"<br>
     *   &nbsp;&nbsp;&nbsp;&nbsp; "count"<br>
     * - <b>precision</b>: the precision during accessing the results<br>
     * - <b>symfilter</b>:  symmetric structure filtering<br>
     * - <b>max</b>: maximum number of stored structures<br>
     * - <b>ph</b>: pH value<br>
     * - <b>considerpH</b>: consider pH value during tautomer generation<br>
     * - <b>pathlength</b>: tautomerization path length<br>
     * - <b>calctype</b>: calculation type<br> 
     *    if this parameter is equal to <b>alltautomers</b> each tautomer will be calculated<br>
     *    possible values:<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "alltautomers"<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "canonical"<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "generic"<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "major"<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "moststable"<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "dominants"<br>
     *     &nbsp;&nbsp;&nbsp;&nbsp; "distribution"<br>
     * - <b>canonical</b>: take canonical tautomer<br>
     * - <b>generic</b>: take generic tautomer<br>
     * - <b>major</b>: take major tautomer<br>
     * - <b>moststable</b>: take the most stable tautomer<br>
     * - <b>distribution</b>: dominant tautomer distribution calculation<br>
     * - <b>dominants</b>: take dominant tautomers<br>
     * - <b>protectaromaticity</b>: protect aromatic structure elements<br>
     * - <b>protectcharge</b>: protect charges<br>
     * - <b>excludeantiaroma</b>: exclude possible anti-aromatic modifications<br>
     * - <b>protectdoublebondstereo</b>: protect double bond stereocenters from isomerization<br>
     * - <b>protectalltetrahedralcenters</b>: protect all tetrahedral stereocenters from isomerization<br>
     * - <b>protectlabeledtetrahedralcenters</b>: protect labeled tetrahedral stereocenters from isomerization<br>
     * - <b>protectestergroups</b>: protect ester groups<br>
     *
     * See also @see beldetia.calculations.Tautomerization
     *
     * @param    param   the params of the plugin
     *
     * @exception    PluginException   illegal type or precision
     */
    public void setParameters(Properties param) throws PluginException {
        single = "true".equalsIgnoreCase(param.getProperty("single"));

        String type = param.getProperty("type");
        if (type != null) {
            StringTokenizer st = new StringTokenizer(type, ",");
            // The requested types replace the default. The array is sized from the token count,
            // and StringTokenizer skips empty tokens, so "structure,,count" gives two entries.
            // Each token is checked against TYPE_RANGE before it is stored.
            types = new Object[st.countTokens()];
            int index = 0;
            while (st.hasMoreTokens()) {
                String t = st.nextToken();
                checkType(t, TYPE_RANGE);
                types[index++] = t;
            }
        }

        setDoublePrecision(param.getProperty("precision"));

        // Symmetry filtering stays on unless the value is exactly "false" (any case).
        setSymmetryFiltering(!"false".equalsIgnoreCase(param.getProperty("symfilter", "true")));

        double pH = Double.NaN;
        // The pH is considered unless either spelling of the key is "false". If it is not
        // considered, or no value is given, pH stays NaN.
        boolean considerpH = !"false".equalsIgnoreCase(param.getProperty("considerpH")) && !"false".equalsIgnoreCase(param.getProperty("considerph"));
        if (considerpH) {
            String pHStr = param.getProperty("pH");
            // An absent or empty "pH" falls back to the lowercase "ph" key, so "pH" wins when both
            // are set.
            if (pHStr == null || pHStr.length() == 0) {
                pHStr = param.getProperty("ph");
            }
            if (pHStr != null && pHStr.length() > 0) {
                // Double.valueOf throws NumberFormatException on non-numeric text, so a bad pH
                // aborts the whole parameter setup.
                pH = Double.valueOf(pHStr).doubleValue();
            }
        }
        setpH(pH);

        // Defaults to 1000 structures. Integer.parseInt throws NumberFormatException on a
        // non-integer value.
        setMaxStructureCount(Integer.parseInt(param.getProperty("max", "1000")));

        // Each mode can be enabled by its own boolean key or by calctype, so several flags may end
        // up true. run() then picks the first in this order: canonical, standard, generic,
        // major/distribution, and otherwise all tautomers.
        String calcType = param.getProperty("calctype", "alltautomers");
        setTakeCanonicalForm("true".equalsIgnoreCase(param.getProperty("canonical")) || calcType.equalsIgnoreCase("canonical"));
        setTakeGenericTautomer("true".equalsIgnoreCase(param.getProperty("generic")) || calcType.equalsIgnoreCase("generic"));
        boolean takeMajorTautomer = "true".equalsIgnoreCase(param.getProperty("major")) || calcType.equalsIgnoreCase("major");
        boolean moststable = "true".equalsIgnoreCase(param.getProperty("moststable")) || calcType.equalsIgnoreCase("moststable");
        // "moststable" is only an alias: it sets the same major-tautomer flag.
        setTakeMajorTautomer(takeMajorTautomer || moststable);
        // The dominants flag goes straight to Tautomerization and does not select a branch in
        // run().
        setTakeDominantTautomers("true".equalsIgnoreCase(param.getProperty("dominants")) || calcType.equalsIgnoreCase("dominants"));
        setDominantTautomerDistributionCalculation("true".equalsIgnoreCase(param.getProperty("distribution")) || calcType.equalsIgnoreCase("distribution"));
        // Property name under which each structure's distribution value is written during
        // iteration.
        dominantTautomerDistributionTag = param.getProperty("tag", "TAUTOMER_DISTRIBUTION");

        setMaximumTautomerizationPathLength(Integer.parseInt(param.getProperty("pathlength", "4")));

        // Aromaticity, charge, anti-aromatic exclusion and ester protection default to on. The
        // three stereo protections default to off and need an explicit "true".
        setProtectAromaticity("true".equalsIgnoreCase(param.getProperty("protectaromaticity", "true")));
        setProtectCharge("true".equalsIgnoreCase(param.getProperty("protectcharge", "true")));
        setExcludeAntiAromaticCompounds("true".equalsIgnoreCase(param.getProperty("excludeantiaroma", "true")));
        setProtectDoubleBondStereo("true".equalsIgnoreCase(param.getProperty("protectdoublebondstereo", "false")));
        setProtectAllTetrahedralStereoCenters("true".equalsIgnoreCase(param.getProperty("protectalltetrahedralcenters", "false")));
        setProtectLabeledTetrahedralStereoCenters("true".equalsIgnoreCase(param.getProperty("protectlabeledtetrahedralcenters", "false")));
        setProtectEsterGroups("true".equalsIgnoreCase(param.getProperty("protectestergroups", "true")));
    }

    public void setCleanResultStructures(boolean cleanResultStructures) {
        this.cleanResultStructures = cleanResultStructures;
    }

    /**
     * Sets the filtering parameter for symmetric structures.
     *
     * @param    symmFilter   if true, filtering is on
     *
     */
    public void setSymmetryFiltering(boolean symmFilter) {
        tautomerization.setSymmetryFiltering(symmFilter);
    }

    /**
     * Sets the maximum number of generated structures.
     *
     * @param   maxCount   the maximum number
     *
     */
    public void setMaxStructureCount(int maxCount) {
        tautomerization.setMaxSpeciesCount(maxCount);
    }

    /**
     * Sets the pH value.
     *
     * @param   pH   the pH value
     *
     */
    public void setpH(double pH) {
        tautomerization.setpH(pH);
    }

    /**
     * Sets the maximum tautomerization path length.
     *
     * @param    l   the tautomerization path length
     * @see     Tautomerization#setTautomerPathLengthCriteria
     *
     */
    public void setMaximumTautomerizationPathLength(int l) {
        tautomerization.setTautomerPathLengthCriteria(l);
    }

    /**
     * Sets the aromaticity protection.
     *
     * @param   b   protect aromaticity
     * @see Tautomerization#protectAromaticity
     *
     */
    public void setProtectAromaticity(boolean b) {
        tautomerization.protectAromaticity(b);
    }

    /**
     * Sets the charge protection.
     *
     * @param   b   protect atom charges
     * @see Tautomerization#protectCharge
     *
     */
    public void setProtectCharge(boolean b) {
        tautomerization.protectCharge(b);
    }

    /**
     * Excludes anti-aromatic compounds from the potential tautomer list.
     *
     * @param   b   exclude anti-aromatic compounds
     * @see Tautomerization#excludeAntiAroma
     *
     */
    public void setExcludeAntiAromaticCompounds(boolean b) {
        tautomerization.excludeAntiAroma(b);
    }

    /**
     * Protects double bond stereocenters from tautomerization.
     *
     * @param   b   protect double bond stereocenters
     * @see 	Tautomerization#setProtectDoubleBondStereo
     *
     */
    public void setProtectDoubleBondStereo(boolean b) {
        tautomerization.setProtectDoubleBondStereo(b);
    }

    /**
     * Protects all tetrahedral stereocenters from tautomerization.
     *
     * @param   b   protect all tetrahedral stereocenters
     * @see 	Tautomerization#setProtectAllTetrahedralStereoCenters
     *
     */
    public void setProtectAllTetrahedralStereoCenters(boolean b) {
        tautomerization.setProtectAllTetrahedralStereoCenters(b);
    }

    /**
     * Protects labeled tetrahedral stereocenters from tautomerization.
     *
     * @param   b   protect labeled tetrahedral stereocenters
     * @see 	Tautomerization#setProtectLabeledTetrahedralStereoCenters
     *
     */
    public void setProtectLabeledTetrahedralStereoCenters(boolean b) {
        tautomerization.setProtectLabeledTetrahedralStereoCenters(b);
    }

    /**
     * Protects all ester groups from isomerization.
     *
     * @param   b   protect all ester groups
     * @see 	Tautomerization#setProtectEsterGroups
     *
     */
    public void setProtectEsterGroups(boolean b) {
        tautomerization.setProtectEsterGroups(b);
    }

    /**
     * When true, the caller's molecule is changed in place instead of a copy.
     */
    public void setInputMoleculeModified(boolean defaultMode) {
        modifyInputStructure = defaultMode;
    }

    private boolean isInputMoleculeModified() {
        return modifyInputStructure;
    }

    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (isRgrouped(mol)) {
            throw new PluginException("Calculation is not defined for molecules with R-groups.");
        }
    }

    protected Molecule createStandardizedMolecule(Molecule mol, boolean clone) throws PluginException {
        // The clone flag is ignored; copying is decided by isInputMoleculeModified() alone.
        return createStandardizedMolecule(mol);
    }

    protected Molecule createStandardizedMolecule(Molecule mol) throws PluginException {
        boolean imod = isInputMoleculeModified();
        if (!imod) {
            mol = mol.cloneMoleculeWithDocument();  // work on a copy unless the input may be modified
        }
        // Ties keep the earliest fragment, because only a strictly larger atom count replaces it.
        // For fragments of 5, 9 and 9 atoms, the second fragment is kept.
        if (!handlesMultiFragmentMolecules() && mol.getFragCount() > 1) {
            // keep only the largest fragment
            MoleculeGraph[] fragments = mol.findFrags(mol.getClass());
            MoleculeGraph fragment = fragments[0];
            int maxSize = fragment.getAtomCount();
            for (int i = 1; i < fragments.length; i++) {
                if (fragments[i].getAtomCount() > maxSize) {
                    fragment = fragments[i];
                    maxSize = fragment.getAtomCount();
                }
            }
            if (imod) {
                // In in-place mode the caller's object is emptied and refilled with the kept
                // fragment, so the caller's reference holds the result. Otherwise the fragment
                // itself becomes the working molecule.
                mol.clear();
                mol.fuse(fragment);
            } else {
                mol = (Molecule)fragment;
            }
        }
        // Standardization runs after fragment selection, so only the kept fragment is
        // standardized.
        standardize(mol);
        return mol;
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        inputMol = mol;
        tautomerization.setMolecule(mol);
    }

    void setTakePartialNeutralization(boolean takePartialNeutralization) {
        partialNeutralization = takePartialNeutralization;
    }

    void setWigglyBondVisibility(boolean onlyVisWiggly) {
        tautomerization.setWigglyBondVisibility(onlyVisWiggly);
    }

    public void setTakeCanonicalForm(boolean b) {
        canonicTautomerCalculation = b;
    }

    /**
     * @see Tautomerization#createStandardTautomer
     *
     */
    public void setTakeStandardForm(boolean b) {
        standardTautomerCalculation = b;
    }

    public void setTakeGenericTautomer(boolean b) {
        genericTautomerCalculation = b;
    }

    public void setTakeMostStableTautomer(boolean b) {
        setTakeMajorTautomer(b);
    }

    public void setTakeMajorTautomer(boolean b) {
        majorTautomerCalculation = b;
    }

    /**
     * @see Tautomerization#setTakeDominantTautomers
     *
     */
    public void setTakeDominantTautomers(boolean b) {
        tautomerization.setTakeDominantTautomers(b);
    }

    /**
     * Sets whether the dominant tautomer distribution is calculated.
     *
     */
    public void setDominantTautomerDistributionCalculation(boolean b) {
        dominantTautomerDistributionCalculation = b;
    }

    public boolean run() throws PluginException {
         checkLicense();
        if (canonicTautomerCalculation) {
            // Parent conservation follows in-place mode only for this call and is reset to false
            // afterwards, so later calculations on the same Tautomerization do not inherit it.
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            tautomerization.setPartialNeutralization(partialNeutralization);
            canonicTautomer = tautomerization.createCanonicTautomer();
            tautomerization.setParentOfCanonicalStructureConserved(false);
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (standardTautomerCalculation) {
            tautomerization.setParentOfCanonicalStructureConserved(isInputMoleculeModified());
            // Same conservation handling as the canonical branch, applied to the standard
            // tautomer.
            tautomerization.setPartialNeutralization(partialNeutralization);
            standardTautomer = tautomerization.createStandardTautomer();
            tautomerization.setParentOfCanonicalStructureConserved(false);
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (genericTautomerCalculation) {
            genericTautomer = tautomerization.createGenericTautomer();
            criticalError = tautomerization.getCriticalErrorFlag();
        } else if (majorTautomerCalculation || dominantTautomerDistributionCalculation) {
            // The major tautomer and the distribution share one calculation; the major tautomer is
            // entry 0 of the distribution result.
            tautomerization.calcDominantTautomerDistribution();
            majorTautomer = tautomerization.getTMolecule(0);
            criticalError = tautomerization.getCriticalErrorFlag();
        } else {
            // Default mode: all tautomers are generated and later read through
            // getTCount/getTMolecule.
            tautomerization.createDACouples();
            criticalError = tautomerization.getCriticalErrorFlag();
        }
        // criticalError is kept in a field because getStructure, getTitle and getErrorMessage read
        // it after run() returns.
        return !criticalError;
    }

    /**
     * @param n    the number of required tautomer
     * @return     the distribution of the given tautomer
     *
     * @see Tautomerization#getTauDistribution
     *
     */
    public double getDominantTautomerDistribution(int n) {
        return tautomerization.getTauDistribution(n);
    }

    public PluginMDocSource getResultSource() throws PluginException {
        return new ResultSource(new ResultIterator(), getStructureCount());
    }

    /**
     * Returns the number of the tautomers.
     *
     * @return    the number of the tautomers
     *
     */
    public int getStructureCount() {
        // Single-result modes report 1; distribution and all-tautomer runs report the generated
        // count. If both major and distribution are set, the count is 1.
        return canonicTautomerCalculation || standardTautomerCalculation || genericTautomerCalculation || majorTautomerCalculation? 1 : tautomerization.getTCount();
    }

    /**
     * Returns the n-th structure as a <code>Molecule</code> object.
     *
     * @param    n   the number of the required structure
     * @return the n-th structure
     *
     */
    public Molecule getStructure(int n) {
        Molecule s = null;
        if (criticalError) {
            // On a critical error the unchanged input molecule is returned for every index.
            s = inputMol;
        } else if (canonicTautomerCalculation) {
            s = canonicTautomer;
        } else if (standardTautomerCalculation) {
            s = standardTautomer;
        } else if (genericTautomerCalculation) {
            s = genericTautomer;
        } else if (majorTautomerCalculation) {
            s = majorTautomer;
        } else {
            s = tautomerization.getTMolecule(n);
        }
        // Cleaning changes the returned molecule in place. Molecules without coordinates get a
        // full 2D clean; molecules with coordinates get a partial clean only when fixed atom
        // indexes are available, and are otherwise left as they are.
        if (cleanResultStructures) {
            if (s.getDim() == 0) {
                s.clean(2, null); // structures without coordinates get a 2D clean
            } else if (tautomerization.getFixedAtomIndexesForPartialClean() != null) {
                s.partialClean(2, tautomerization.getFixedAtomIndexesForPartialClean(), null);
            }
        }
        return s;
    }

    /**
     * Returns all structures as array of <code>Molecule</code> objects.
     *
     * @return the calculated structures in array
     *
     */
    public Molecule[] getStructures() {
        Molecule[] tautomers = new Molecule[getStructureCount()];
        for (int i = 0; i < tautomers.length; i++) {
            // Each element goes through getStructure, so the same cleaning rules apply.
            tautomers[i] = getStructure(i);
        }
        return tautomers;
    }

    /**
     * Each possible method is returned.
     *
     * @return    the possible output types
     *
     */
    public Object[] getResultTypes() {
        return types;
    }

    /**
     *
     * @param       type  type of results
     * @return      <code>4</code> always
     */
    public int getResultDomain(Object type) {
        // Constant for every type.
        return MOLECULES;
    }

    /**
     *
     * @param       type  type of results
     * @return      the number of the generated tautomers for "structure", 1 otherwise
     *
     */
    public int getResultCount(Object type) {
        // Only "structure" yields one result per tautomer; "structures" and "count" each return a
        // single aggregate object.
        return type.toString().equalsIgnoreCase("structure")? getStructureCount(): 1;
    }

    /**
     * @param       type  type of result<br>
     *              possible types:<br>
     *              "structure" - returns the i-th tautomer<br>
     *              "structures" - returns all tautomers<br>
     *              "count" - returns the number of tautomers<br>
     *
     * @param       index index of the required result
     * @return      the i-th tautomer
     *
     */
    public Object getResult(Object type, int index) throws PluginException {
        String t = type.toString();
        if (t.equalsIgnoreCase("structure")) {
            return getStructure(index);
        } else if (t.equalsIgnoreCase("structures")) {
            return getStructures();
        } else if (t.equalsIgnoreCase("count")) {
            return new Integer(getStructureCount());
        } else {
            throw new PluginException("Unknown type: " + type);
        }
    }

    /**
     * @param       type  type of results
     * @param       index index of the result
     * @param       result the result object
     * @return      the structures/structure/tautomer count string
     *
     */
    public String getResultAsString(Object type, int index, Object result) throws PluginException {
        if (result instanceof Molecule) {
            // Structures are rendered as SMILES.
            return ((Molecule)result).toFormat("smiles");
        } else if (result instanceof Molecule[]) {
            Molecule[] tautomers = (Molecule[])result;
            StringBuffer all = new StringBuffer();
            for (int i = 0; i < tautomers.length; i++) {
                if (i > 0) {
                    all.append('\n');
                }
                all.append(tautomers[i].toFormat("smiles"));
            }
            return new String(all);
        } else if (result instanceof Integer) {
            return result.toString();
        } else {
            throw new PluginException("Result should be a molecule or integer object\ninstead of: " + result);
        }
    }

    /**
     * Returns a possible remark in case of no tautomer generation.
     *
     * @return    the remark string
     *
     */
    public String getRemark() {
        // The remark is set only when no structure was produced; otherwise it is null.
        return getStructureCount() == 0? WARNING: null;
    }

    /**
     * @see CalculatorPlugin#getErrorMessage
     *
     */
    public String getErrorMessage() {
        return criticalError? "Inconsistent molecular structure.": "";
    }

    protected String getTitle() {
        if (criticalError) {
            return "Input molecule";
        } else if (canonicTautomerCalculation) {
            return "Canonical tautomer";
        } else if (genericTautomerCalculation) {
            return "Generic tautomer";
        } else if (majorTautomerCalculation) {
            return "Major tautomer";
        } else {
            return "Tautomers";
        }
    }

    public void standardize(Molecule m) {
        // S-groups are ungrouped and ionic groups standardized before aromatization, so
        // aromatization sees the expanded structure.
        m.ungroupSgroups(0);
        standardizeIonicGroups(m);
        m.aromatize(2);
    }

    public boolean isMultiThreadedRunEnabled() {
        // Results, the input molecule and the error flag are held in instance fields, so one
        // instance cannot serve concurrent runs.
        return false;
    }

    /**
     * Walks indexes 0 to getStructureCount()-1 and wraps each structure in a document.
     */
    private class ResultIterator implements Iterator {

        private int currentCount = 0;

        public boolean hasNext() {
            return currentCount < getStructureCount();
        }

        public Object next() {
            // Past the end it returns null instead of throwing NoSuchElementException.
            if (hasNext()) {
                Molecule structure = getStructure(currentCount);
                MDocument document = getDocument(structure);
                if (dominantTautomerDistributionCalculation) { // display distributions as property of the structures
                    // The distribution value for the current index is attached to the structure
                    // under the configured tag before the index advances.
                    structure.setProperty(dominantTautomerDistributionTag, format(getDominantTautomerDistribution(currentCount)));
                }
                ++currentCount;
                return document;
            } else {
                return null;
            }
        }

        public void remove() throws UnsupportedOperationException {
            throw new UnsupportedOperationException("Element removal is not supported.");
        }

    }

    private class ResultSource extends PluginMDocSource {

        public ResultSource(Iterator iterator, int defaultSize) {
            super(iterator, defaultSize);
        }

        public String getDocLabel(int index, MDocument document) {
            if (!dominantTautomerDistributionCalculation) {
                // Labels are 1-based.
                return String.valueOf(index + 1);
            }
            String distribution = format(getDominantTautomerDistribution(index));
            // Example: index 0 with distribution 62.5 gives "Tautomer: 1  Distribution: 62.5 %".
            return "Tautomer: " + String.valueOf(index + 1) + "  Distribution: " + distribution + " %";
        }

    }

}
