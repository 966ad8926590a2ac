package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class OrbitalElectronegativityPlugin extends MajorMicrospeciesAccessorPlugin {

	/**
	 * Accepted values for the comma-separated "type" parameter; each token is checked against this
	 * list.
	 */
	private static String[] TYPE_RANGE = new String[] {"sigma", "pi"};

	private Charge oen = null;
	/**
	 * Result types, in the order requested; getResultMolecule labels atoms with the first one
	 * only.
	 */
	private Object[] types = new Object[] {"sigma"};
	private boolean resonance = false;
	
	/**
	 * Constructor.
	 */
	public OrbitalElectronegativityPlugin() {
		// The single Charge engine is created here and reused for every molecule this plugin
		// processes.
		super();
		oen = new Charge();
	}

	/**
	 * Checks if computation is licensed or calculation and plotting is permitted
	 * environment.
	 * @return true if the application is licensed under the product,
	 * otherwise false.
	 */
	public boolean isLicensed() {
		LicenseHandler lh = LicenseHandler.getInstance();
		return lh.isLicensed(getProductName(), licenseEnvironment);
	}

	public String getProductName() {
		return "Charge Plugin Group";
	}
	
	/**
	 * Sets plugin parameters.
	 * @param p a properties object that may contain the name-value pair of the "type" key
	 * to compute orbital electronegativities.
	 * @throws PluginException
	 */
	public void setParameters(Properties p) throws PluginException {
		super.setParameters(p);

		// Tokens are only stripped of whitespace, not lowercased. getResult and getTypeString
		// lowercase the type before matching. An empty value leaves types empty, and
		// getResultMolecule needs at least one entry.
		String t = p.getProperty("type");
		if(t != null) {
			StringTokenizer st = new StringTokenizer(t, ",");
			types = new Object[st.countTokens()];
			int cnt = 0;
			while(st.hasMoreTokens()) {
				t = removeWhitespace(st.nextToken());
				checkType(t, TYPE_RANGE);
				types[cnt++] = t;
			}
		}
		// A missing or non-"true" value sets the flag to false, overriding any earlier
		// setTakeResonantStructures call.
		resonance = "true".equalsIgnoreCase(p.getProperty("resonance"));

		setDoublePrecision(p.getProperty("precision"));
	}

	/**
	 * Sets the flag whether to take resonant structures into account.
	 * @param b if true, the major resonant structure is taken into account.
	 */
	public void setTakeResonantStructures(boolean b) {
		resonance = b;
	}

	/**
	 * Sets the molecule to be processed.
	 * @param mol the molecule to be processed.
	 */
	protected void setInputMolecule(Molecule mol) throws PluginException {
		oen.setMolecule(mol);
	}

	/**
	 * Initiates orbital electronegativity calculation.
	 * @return false if some condition is incorrect.
	 */
	public boolean run() throws PluginException {		
		checkLicense();

		// The resonance flag picks which charge calculation fills oen. Both paths report failure
		// through the same critical error flag.
		if(resonance)
			oen.calcMajorResonanceCharge();
		else
			oen.calcCharges();
		return !oen.getCriticalErrorFlag();
	}
	
	public String getErrorMessage() {
		if(oen.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	/**
	 * Returns the sigma orbital electronegativity of an atom.
	 * @param atomIndex the index of the atom of interest.
	 * @return the sigma orbital electronegativity.
	 * Returns NaN if atom index is incorrect.
	 */
	public double getSigmaOEN(int atomIndex) {
		// An index that getAtomIndex maps to -1 yields NaN and never reaches oen.
		int at = getAtomIndex(atomIndex);
		if(at == -1) {
			return Double.NaN;
		}
		return oen.getSigmaOEN(at);
	}

	/**
	 * Returns the pi orbital electronegativity of an atom.
	 * See {@link OrbitalElectronegativityPlugin#getSigmaOEN(int)}
	 * @param atomIndex the index of the atom of interest.
	 * @return the pi orbital electronegativity.
	 * Returns NaN if atom index is incorrect.
	 */
	public double getPiOEN(int atomIndex) {
		int at = getAtomIndex(atomIndex);
		if(at == -1) {
			return Double.NaN;
		}
		return oen.getPiOEN(at);
	}

	// ResultsProvider methods
	public Object[] getResultTypes() {
		return types;
	}
	
	public int getResultDomain(Object type) {
		// Every result type has one value per atom.
		return ATOM;
	}

	public int getResultCount(Object type) {
		return getAtomCount();
	}

	public String getTypeString(Object type) {
		String typeName = type.toString().toLowerCase();
		if(typeName.equals("sigma")) {
			return "Sigma orbital electronegativity";
		} else if(typeName.equals("pi")) {
			return "Pi orbital electronegativity";			
		}
		return type.toString();
	}
		
	public Object getResult(Object type, int atomIndex) throws PluginException {
		String typeName = type.toString().toLowerCase();
		if(typeName.equals("sigma")) {
			return new Double(getSigmaOEN(atomIndex));
		} else if(typeName.equals("pi")) {
			return new Double(getPiOEN(atomIndex));			
		} else {
			throw new PluginException("Unknown type: " + type);
		}
	}
		
	public String getResultAsString(Object type, int atomIndex, Object result) throws PluginException {
		if(!(result instanceof Double)) {
			throw new PluginException("Result is not a Double object: " + result);
		}
		double d = ((Double)result).doubleValue();
		// A NaN result, such as an unmapped atom, becomes an empty label rather than the text
		// "NaN".
		String r = Double.isNaN(d) ? "" : format(d);
		getAtomIndex(atomIndex);
		return r;
	}
	
	/**
	 * Returns the input molecule with result as extra labels.
	 * See {@link CalculatorPlugin#getDisplayMolecule()}
	 * @return the input molecule with result as extra labels.
	 */	
	public Molecule getResultMolecule() throws PluginException {
		Molecule molFin = getDisplayMolecule();	
		Object type = types[0];
		// Only types[0] is written, so a second requested type never shows on the molecule.
		for(int i = molFin.getAtomCount() - 1; i >= 0; i--) {
			String label = getResultAsString(type, i, getResult(type, i));
			molFin.getAtom(i).setExtraLabel(label);
		}
		return molFin;
	}

}
