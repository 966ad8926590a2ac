package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 *
ChargePlugin calculates the charge values for molecules.

<p>
<hr>
<font color="red">
<b>License issue:</b><br>
To call the run method (from within the plugin framework) <b>before</b> accessing the result of a calculation, you have to acquire a <b>valid license</b> to the Charge Plugin Group.<br>
Querying the result methods are not restricted by licenses.
</font>
<hr>

 * The major charge values of the atoms can be accessed via
 * the <tt>getTotalCharge</tt>,
 * <tt>getSigmaCharge</tt>, <tt>getPiCharge</tt>, <tt>getResultantImplicitHCharge</tt>,
 * <tt>getFormalCharge</tt>, <tt>getAromaticSystemCharge</tt>, and <tt>getAromaticRingCharge</tt> methods.
 * The latter features are used for aromatic molecules (refer to <tt>getAromaticSystemCharge</tt> and <tt>getAromaticRingCharge</tt>
 * for details).

 *
 * <p>
 * The following <tt>pluginParameters</tt> property values are supported:
 * <ul>
 * <li>
 * <tt>type</tt> specifies the return type (default is "total"). It is a comma-separated list of the following types<ul>
 * <li><tt>total</tt>: the total (sigma + pi) charge localized over the given atom;</li>
 * <li><tt>formalcharge</tt>: the total formal charge of the molecule</li>
 * <li><tt>atomicformalcharge</tt>: the formal charge of the given atom</li>
 * <li><tt>sigma</tt>: the inductive charge localized on each atom (assuming sigma overlap only)</li>
 * <li><tt>pi</tt>: charge delocalized along the aromatic system and heteroatoms, ignoring non-carbon sp2 atoms</li>
 * <li><tt>aromaticsystem</tt>: total (sigma + pi) charge in the aromatic system</li>
 * <li><tt>aromaticsystemsigma</tt>: sigma charge in the aromatic system</li>
 * <li><tt>aromaticsystempi</tt>: pi charge in the aromatic system</li>
 * <li><tt>aromaticring</tt>: total (sigma + pi) charge in the aromatic ring</li>
 * <li><tt>aromaticringsigma</tt>: sigma charge in the aromatic ring</li>
 * <li><tt>aromaticringpi</tt>: pi charge in the aromatic ring</li>
 * </ul></li>
 * <li><tt>implh</tt> if set to true, each atom extra label will contain the resultant implicit hydrogen charge in parentheses (default is false)</li>
 * <li><tt>resonance</tt> parameter can set whether the major resonant structure should be calculated (default is false)</li>
 * </ul>
 * </p>
 *
 */
public class ChargePlugin extends MajorMicrospeciesAccessorPlugin {

    /**
     * Accepted tokens for the "type" parameter. The "total" variants of the aromatic kinds are
     * accepted too. They are handled the same as the plain names, because getChargeType finds
     * neither "sigma" nor "pi" in them and returns 0.
     */
    private static String[] TYPE_RANGE = {
        "total", "pi", "sigma", "formalcharge", "atomicformalcharge",
        "aromaticsystem", "aromaticsystemtotal", "aromaticsystemsigma", "aromaticsystempi",
        "aromaticring", "aromaticringtotal", "aromaticringsigma", "aromaticringpi"
    };

    private Charge charge = null;
    /**
     * Defaults to a single "total" result. setParameters replaces the whole array only when a
     * "type" property is given.
     */
    private Object[] types = {"total"};
    private String[] result = null;
	private boolean implh = false;
	private boolean resonance = false;

    public ChargePlugin() {
        charge = new Charge();
    }

    // license-related methods
    public boolean isLicensed(){
		return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
	}

    public String getProductName(){
		return "Charge Plugin Group";
	}

    /**
     * Sets the calculation parameters; these settings should be set
     * before you call the run method.
     *
     * The following <tt>pluginParameters</tt> property values are supported:
     * <ul>
     * <li>
     * <tt>type</tt> specifies the return type (default is "total"). It is a comma-separated list of the following types<ul>
     * <li><tt>total</tt>: the total (sigma + pi) charge localized over the given atom;</li>
     * <li><tt>formalcharge</tt>: the total formal charge of the molecule</li>
     * <li><tt>atomicformalcharge</tt>: the formal charge of the given atom</li>
     * <li><tt>sigma</tt>: the inductive charge localized on each atom (assuming sigma overlap only)</li>
     * <li><tt>pi</tt>: charge delocalized along the aromatic system and heteroatoms, ignoring non-carbon sp2 atoms</li>
     * <li><tt>aromaticsystem</tt>: total (sigma + pi) charge in the aromatic system</li>
     * <li><tt>aromaticsystemsigma</tt>: sigma charge in the aromatic system</li>
     * <li><tt>aromaticsystempi</tt>: pi charge in the aromatic system</li>
     * <li><tt>aromaticring</tt>: total (sigma + pi) charge in the aromatic ring</li>
     * <li><tt>aromaticringsigma</tt>: sigma charge in the aromatic ring</li>
     * <li><tt>aromaticringpi</tt>: pi charge in the aromatic ring</li>
     * </ul></li>
     * <li><tt>implh</tt> if set to true, each atom extra label will contain the resultant implicit hydrogen charge in parentheses (default is false)</li>
     * <li><tt>resonance</tt> parameter can set whether the major resonant structure should be calculated (default is false)</li>
     * <li><tt>precision</tt> is meaningful if the type is not "formalcharge"</li>
     * </ul>
     * </p>
     * @param p property list containing the options and parameter
     * values that influence the run of the plugin.
     * @throws PluginException
     */
    public void setParameters(Properties p) throws PluginException {
        // The superclass handles its own properties first. The "type", "implh", "resonance" and
        // "precision" keys are then read here.
        super.setParameters(p);

        String s;
        s = p.getProperty("type");
        if (s != null) {
            // Commas split the types. StringTokenizer drops empty tokens, so "total,,pi" gives two
            // entries. An empty string gives a zero-length array, and getResultMolecule would then
            // fail on types[0].
            StringTokenizer st = new StringTokenizer(s, ",");
            types = new Object[st.countTokens()];
            for (int i = 0; st.hasMoreTokens(); i++) {
                // Whitespace is stripped before validation, so " sigma " is accepted as "sigma".
                // Case is kept as given, and the later comparisons lower-case it.
                s = removeWhitespace(st.nextToken());
                checkType(s, TYPE_RANGE);
                types[i] = s;
            }
        }

        // Any value other than "true" (ignoring case), including a missing key, turns the label
        // suffix off. This overwrites a value left from an earlier call.
        implh = p.getProperty("implh") != null && "true".equalsIgnoreCase(p.getProperty("implh"));
        // A missing or non-"true" value resets resonance to false, even after
        // setTakeResonantStructures(true). Call that setter after setParameters if both are used.
        resonance = p.getProperty("resonance") != null && "true".equalsIgnoreCase(p.getProperty("resonance"));

        setDoublePrecision(p.getProperty("precision"));
    }

    /**
     * This method can set whether the result should be calculated for the major resonance structure of the molecule.
     * @param takeResonantStructures
     */
    public void setTakeResonantStructures(boolean takeResonantStructures) {
        this.resonance = takeResonantStructures;
    }

    protected void setInputMolecule(Molecule m) throws PluginException {
        // The molecule is handed to the Charge engine here. The result getters below read it back
        // through charge.getMolecule().
        charge.setMolecule(m);
    }

    public boolean handlesMultiFragmentMolecules() {
        return true;
    }

    /**
     *
     * @return false if the structure is inconsistent.
     * @throws PluginException
     */
    public boolean run() throws PluginException {
        // The license is checked at run time, not at construction. The result getters stay
        // unrestricted.
        checkLicense();
        if (resonance) {
           charge.calcMajorResonanceCharge();
        } else {
            charge.calcCharges();
        }
        // A critical error flag from the engine turns into a false return. getErrorMessage reports
        // the same flag.
        return !charge.getCriticalErrorFlag();
    }

    /**
     * Returns an error message appearing in case <code>run</code> returns
     * false.
     * @return error text message
     */
    public String getErrorMessage() {
        if (charge.getCriticalErrorFlag()) {
            return "Inconsistent molecular structure.";
        }
        return "";
    }

    /**
     * With this method, you can query the molecular formal charge. No
     * calculation is done since it means determining the sum of all the
     * formal charges localized in the molecule.
     * @return the molecular formal charge.
     */
    public int getFormalCharge() {
        // Read straight from the molecule and never calculated, so it does not depend on run() or
        // on index mapping.
        return charge.getMolecule().getTotalCharge();
    }

    /**
     * With this method, you can query the formal charge belonging to a
     * single atom. No calculation is done since the results are
     * manifested in the corresponding property of the molecule atoms
     * @param ai the index of the atom.
     * @return the formal charge of the atom ai.
     */
    public int getFormalCharge(int ai) {
        // The caller's index is mapped through getAtomIndex, like the other per-atom getters.
        ai = getAtomIndex(ai);
        return charge.getMolecule().getAtom(ai).getCharge();
    }

    /**
     * This method returns the total charge (sigma + pi) that can
     * be attributed to a single atom of the molecule, taking the
     * pi electrons localized on a fix position.
     * @param ai the serial number of the atom
     * @return the total atomic charge for atom <code>ai</code>
     * or NaN, if the atom index cannot be mapped.
     */
    public double getTotalCharge(int ai) {
        // The caller's index is mapped first. An unmappable atom yields NaN instead of an
        // exception, and getResultAsString later renders NaN as an empty label.
        ai = getAtomIndex(ai);
        if (ai == -1) {
            return Double.NaN;
        }
        return charge.getTotalCharge(ai);
    }

    /**
     * This method returns the charge calculated based on sigma overlap
     * only for a single atom.
     * @param ai the serial number of the atom
     * @return the sigma charge calculated for atom <code>ai</code>
     * or NaN, if the atom index cannot be mapped.
     */
    public double getSigmaCharge(int ai) {
        ai = getAtomIndex(ai);
        if (ai == -1) {
            return Double.NaN;
        }
        return charge.getSigmaCharge(ai);
    }

    /**
     * This method returns the pi charge for a single atom, assuming
     * a fix place for the pi electrons and ignoring the hybridization
     * conditions of non-carbon atoms.
     * @param ai the serial number of the atom
     * @return the pi charge calculated for atom <code>ai</code>
     * or NaN, if the atom index cannot be mapped.
     */
    public double getPiCharge(int ai) {
        ai = getAtomIndex(ai);
        if (ai == -1) {
            return Double.NaN;
        }
        return charge.getPiCharge(ai);
    }

    /**
     * This method returns the total charge of the implicit hydrogens
     * for a single atom.
     * @param ai the serial number of the atom
     * @return the resulting implicit H charge calculated for atom <code>ai</code>
     * or NaN, if the atom index cannot be mapped.
     */
    public double getResultantImplicitHCharge(int ai) {
        ai = getAtomIndex(ai);
        if (ai == -1) {
            return Double.NaN;
        }
        return charge.getResultantImplicitHCharge(ai);
    }

    /**
     * This method returns the total charge of the aromatic system
     * for a single atom belonging to it.
     * @param ai serial number of the atom
     * @return charge localized in the aromatic system
     * for atom <code>ai</code> or NaN, if the atom index cannot be mapped.
     */
    public double getAromaticSystemCharge(int ai) {
        // Type 0 selects the total (sigma + pi) kind, matching getChargeType.
        return getAromaticSystemCharge(ai, 0);
    }

    /**
     * Returns the aromatic system charge of the given kind for a single atom.
     * @param ai serial number of the atom
     * @param type 0 for total, 1 for sigma, 2 for pi charge
     * @return the charge or NaN, if the atom index cannot be mapped.
     */
    public double getAromaticSystemCharge(int ai, int type) {
        ai = getAtomIndex(ai);
        if (ai == -1) {
            return Double.NaN;
        }
        return charge.getAromaticSystemCharge(ai, type);
    }

    /**
     * This method returns the total charge of the aromatic ring
     * for a single atom belonging to it.
     * @param ai serial number of the atom
     * @return the charge or NaN, if the atom index cannot be mapped.
     */
    public double getAromaticRingCharge(int ai) {
        // Type 0 selects the total (sigma + pi) kind, matching getChargeType.
        return getAromaticRingCharge(ai, 0);
    }

    /**
     * Returns the aromatic ring charge of the given kind for a single atom.
     * @param ai serial number of the atom
     * @param type 0 for total, 1 for sigma, 2 for pi charge
     * @return the charge or NaN, if the atom index cannot be mapped.
     */
    public double getAromaticRingCharge(int ai, int type) {
        ai = getAtomIndex(ai);
        if (ai == -1) {
            return Double.NaN;
        }
        return charge.getAromaticRingCharge(ai, type);
    }

    public Object[] getResultTypes() {
       return types;
    }

    /**
     * "formalcharge" is reported in domain 2 and all other types in domain 1. The molecular formal
     * charge is the only whole-molecule value here.
     */
    public int getResultDomain(Object resultType) {
        if (resultType.toString().equalsIgnoreCase("formalcharge")){
            return MOLECULE;
        }
        return ATOM;
    }

    public int getResultCount(Object resultType) {
        // One value per molecule for the formal charge, one per atom for everything else.
        if (resultType.toString().equalsIgnoreCase("formalcharge")){
            return 1;
        }
        return getAtomCount();
    }

    public String getTypeString(Object resultType){
        // Matching ignores case. An unknown type falls through to its own text, so this never
        // throws.
        String st = resultType.toString().toLowerCase();
        if (st.equals("total")){
            return "Total charge";
        }
        if (st.equals("formalcharge")){
            return "Formal charge";
        }
        if (st.equals("atomicformalcharge")){
            return "Atomic formal charge";
        }
        if (st.equals("sigma")){
            return "Sigma charge";
        }
        if (st.equals("pi")){
            return "Pi charge";
        }
        if (st.equals("aromaticsystem")){
            return "Aromatic system charge";
        }
        if (st.equals("aromaticsystemtotal")){
            return "Aromatic system total charge";
        }
        if (st.equals("aromaticsystemsigma")){
            return "Aromatic system sigma charge";
        }
        if (st.equals("aromaticsystempi")){
            return "Aromatic system pi charge";
        }
        if (st.equals("aromaticring")){
            return "Aromatic ring charge";
        }
        if (st.equals("aromaticringtotal")){
            return "Aromatic ring total charge";
        }
        if (st.equals("aromaticringsigma")){
            return "Aromatic ring sigma charge";
        }
        if (st.equals("aromaticringpi")){
            return "Aromatic ring pi charge";
        }
        return resultType.toString();
    }

    public Object getResult(Object resultType, int ai) throws PluginException {
        // Order matters here. The exact names are tested before the substring checks, and
        // "aromaticsystem"/"aromaticring" match every variant ending ("total", "sigma", "pi").
        // "implh" is not in TYPE_RANGE, so setParameters never lets it through, but it can still
        // be requested directly.
        String st = resultType.toString().toLowerCase();
        if (st.equals("total")){
            return new Double(getTotalCharge(ai));
        }
        if (st.equals("formalcharge")){
            return new Integer(getFormalCharge());
        }
        if (st.equals("atomicformalcharge")){
            // An atom that cannot be mapped yields NaN, shown as an empty label.
            if (getAtomIndex(ai) == -1) {
                return new Double(Double.NaN);
            }
            return new Integer(getFormalCharge(ai));
        }
        if (st.equals("sigma")){
            return new Double(getSigmaCharge(ai));
        }
        if (st.equals("pi")){
            return new Double(getPiCharge(ai));
        }
        // Matches "aromaticsystem", "aromaticsystemtotal", "aromaticsystemsigma" and
        // "aromaticsystempi". The suffix is decoded by getChargeType, for example
        // "aromaticsystempi" gives 2.
        if (st.indexOf("aromaticsystem") != -1){
            return new Double(getAromaticSystemCharge(ai, getChargeType(st)));
        }
        if (st.indexOf("aromaticring") != -1){
            return new Double(getAromaticRingCharge(ai, getChargeType(st)));
        }
        if (st.equals("implh")){
            return new Double(getResultantImplicitHCharge(ai));
        }
        throw new PluginException("Unknown type: "+resultType);
    }

    // 1: sigma, 2: pi, 0: total
    private static int getChargeType(String st){
        // Sigma is tested before pi. Neither substring occurs in the other, so "aromaticringsigma"
        // gives 1, "aromaticringpi" gives 2, and "aromaticring" or "...total" give 0.
        if (st.indexOf("sigma") != -1){
            return 1;
        }
        if (st.indexOf("pi") != -1){
            return 2;
        }
        return 0;
    }

    public String getResultAsString(Object resultType, int ai, Object res) throws PluginException {
        if (res instanceof Integer){
            // Integer.MAX_VALUE is treated as an infinite value and formatted like
            // Double.POSITIVE_INFINITY. Every other integer is printed plainly.
            if (((Integer)res).intValue() == Integer.MAX_VALUE){
                return format(Double.POSITIVE_INFINITY);
            } else {
                return res.toString();
            }
        } else if (res instanceof Double){
            double d = ((Double)res).doubleValue();
            // NaN, as from an unmappable atom, is shown as an empty string, not as "NaN".
            String st = Double.isNaN(d) ? "" : format(d);
            String type = resultType.toString().toLowerCase();
            if (implh){
                // The implicit H charge is added in parentheses only for per-atom total, sigma and
                // atomic types. It is left off for pi, the aromatic kinds and implh itself.
                // Example: "-0.12 (0.05)".
                if (!type.equals("pi") && type.indexOf("aromaticsystem") == -1
                    && type.indexOf("aromaticring") == -1 && !type.equals("implh")){
                    ai = getAtomIndex(ai);
                    if (ai == -1) {
                        // An unmappable atom keeps the plain value with no suffix.
                        return st;
                    }
                    double nhc = charge.getResultantImplicitHCharge(ai);
                    st += Double.isNaN(nhc) ? "" : " ("+format(nhc)+")";
                }
            }
            return st;
        }
        throw new PluginException("Result is not a Double object: "+res);
    }

    /**
     * Returns the display molecule with the results of the first
     * result type set as atom extra labels.
     * @return the labelled molecule
     * @throws PluginException
     */
     public Molecule getResultMolecule() throws PluginException {
        Molecule m = getDisplayMolecule();
        // Only the first requested type labels the molecule. The other types are ignored here.
        Object type = types[0];
        // Each atom is labelled by its display-molecule index, which getResult then maps through
        // getAtomIndex.
        for (int i = m.getAtomCount()-1; i >= 0; i--){
            String st = getResultAsString(type, i, getResult(type, i));
            m.getAtom(i).setExtraLabel(st);
        }
        return m;
    }

}
