package beldetia.marvin.calculations;

import beldetia.calculations.Refractivity;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class RefractivityPlugin extends CalculatorPlugin {

	/**
	 * Accepted values for the comma-separated "type" parameter. "inch" selects the implicit
	 * hydrogen increments.
	 */
	private static String[] TYPE_RANGE = new String[] {
			"refractivity",
			"increments",
			"inch"
	};

	private Object[] types = new Object[] {"refractivity"};

	private Refractivity refractivity = null;
	private boolean inch = false;

	/**
	 * Constructor.
	 */
	public RefractivityPlugin() {
		super();
		refractivity = new Refractivity();
	}

	public String getProductName() {
		return "Refractivity Plugin";
	}
	
	/**
	 * Sets plugin parameters.
	 * @param p a properties object that may contain the name-value pair of the "type" key
	 * to compute refractivities.
	 * @throws PluginException
	 */
	public void setParameters(Properties p) throws PluginException {
		// Without a "type" value only the molecular refractivity is computed.
		String t = p.getProperty("type");
		if(t == null) {
			t = "refractivity";
		} 

		// The whole value is lowercased, so type names match case-insensitively.
		String lctype = t.toLowerCase();
		StringTokenizer st = new StringTokenizer(lctype, ",");
		types = new String[st.countTokens()];
		int cnt = 0;
		while(st.hasMoreTokens()) {
			t = st.nextToken().toLowerCase();
			checkType(t, TYPE_RANGE);
			types[cnt++] = t;
		}

		// Either "inch" or "implh" set to "true" adds hydrogen increments to the "increments"
		// labels.
		inch = "true".equalsIgnoreCase(p.getProperty("inch")) || "true".equalsIgnoreCase(p.getProperty("implh"));
		setDoublePrecision(p.getProperty("precision"));
	}

	/**
	 * Checks whether the specified molecule is suitable for the plugin.
	 * Reactions and molecules with R-groups are not allowed.
	 * @param mol the molecule to be checked
	 * @throws PluginException
	 */
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		// Reactions and R-group molecules are rejected before any calculation.
		if(mol.isReaction()) {
			throw new PluginException("Calculation is not defined for reactions.");
		}
		if(isRgrouped(mol)) {
			throw new PluginException("Calculation is not defined for molecules with R-groups.");
		}
	}

	/**
	 * Sets the molecule to be processed.
	 * @param mol the molecule to be processed.
	 */
	protected void setInputMolecule(Molecule mol) throws PluginException {
		refractivity.setMolecule(mol);
	}

	/**
	 * Initiates refractivity calculation.
	 * @return false if a critical error occurred during the calculation.
	 */
	public boolean run() throws PluginException {
		checkLicense();
		// One atomic calculation fills both the molecular total and the per-atom increments read
		// by the getters.
		refractivity.calcAtomicRefrac();
		return !refractivity.getCriticalErrorFlag();
	}
	
	public String getErrorMessage() {
		if(refractivity.getCriticalErrorFlag()) {
			return "Inconsistent molecular structure.";
		}
		return "";
	}

	/**
	 * Returns the molecular refractivity of the molecule.
	 * @return the molecular refractivity.
	 */
	public double getRefractivity() {
		return refractivity.getRefractivity();
	}

	/**
	 * Returns the refractivity increment of an atom.
	 * @param i the index of the atom of interest.
	 * @return the refractivity increment.
	 * Returns NaN if atom index is incorrect.
	 */
	public double getRefractivityIncrement(int i) {
		int at = getAtomIndex(i);
		if(at == -1) {
			return Double.NaN;
		}
		// Element 1 of the increment array is the atom's own increment; element 2 holds its
		// implicit hydrogens' increment.
		return refractivity.getAtomRefracIncrement(at)[1];
	}

	/**
	 * Returns the refractivity increment of the implicit hydrogens of an atom.
	 * @param i the index of the atom of interest.
	 * @return the refractivity increment of the hydrogens.
	 * Returns NaN if atom index is incorrect.
	 */
	public double getRefractivityHIncrement(int i) {
		int at = getAtomIndex(i);
		if(at == -1) {
			return Double.NaN;
		}
		double []incr = refractivity.getAtomRefracIncrement(at);
		return incr[2];
	}

	// ResultsProvider methods
	public Object[] getResultTypes() {		
		return types;
	}

	public String getTypeString(Object type) {
		String label = type.toString();
		if(label.equalsIgnoreCase("refractivity")) {
			return "Refractivity";
		}
		return label;
	}

	public int getResultDomain(Object type) {
		// "refractivity" is a single molecular value (domain 2). "increments" and "inch" are per
		// atom (domain 1).
		if(type.toString().toLowerCase().equals("refractivity")) {
			return MOLECULE;
		} else {
			return ATOM;
		}
	}

	public int getResultCount(Object type) {
		if(type.toString().toLowerCase().equals("refractivity")) {
			return 1;
		}
		return getAtomCount();
	}

	public Object getResult(Object type, int index) throws PluginException {	
		String t = type.toString().toLowerCase();
		if(t.equals("refractivity")) {
			return new Double(getRefractivity());
		}
		if(t.equals("increments")) {
			return new Double(getRefractivityIncrement(index));
		}
		// "implh" is matched here as an alias of "inch".
		if(t.equals("inch") || t.equals("implh")) {
			return new Double(getRefractivityHIncrement(index));
		}
		throw new PluginException("Unknown type: " + t);
	}

	public String getResultAsString(Object type, int atomIndex, Object result) throws PluginException {
		String t = type.toString().toLowerCase();
		if(t.equalsIgnoreCase("increments")) {
			// For "increments" the passed result is ignored. The label is rebuilt from the atom's
			// increment array, so it can include the hydrogen part.
			int at = getAtomIndex(atomIndex);
			if(at == -1) {
				return "";
			}
			double []incr = refractivity.getAtomRefracIncrement(at);
			// the hydrogen increment is appended in parentheses when requested and present
			if(inch && (incr[2] != 0.0 && !Double.isNaN(incr[2]))) {
				// E.g. increments 2.5 and 1.1 at two decimals give "2.50 (1.10)".
				return format(incr[1]) + " (" + format(incr[2]) + ")";
			}
			return format(incr[1]);
		}

		if(!(result instanceof Double)) {
			throw new PluginException("Result is not a Double object: " + result);
		}
		double d = ((Double)result).doubleValue();
		// For hydrogen increment types, zero or NaN gives an empty label, so atoms without
		// implicit hydrogens stay unlabeled. Other types format the value as is.
		if(d == 0.0 || Double.isNaN(d)) {
			if(t.equalsIgnoreCase("inch") || t.equals("implh")) {
				return "";
			}
		}
		return format(d);
	}

	/**
	 * Returns the input molecule with atomic results as extra labels and molecular results as properties.
	 * See {@link CalculatorPlugin#getDisplayMolecule()}
	 * @return the input molecule with result as extra labels or properties.
	 */	
	public Molecule getResultMolecule() throws PluginException {
		Molecule molFin = getDisplayMolecule();
		Object type;
		for(int i = 0; i < types.length; i++) {
			type = types[i];
			// Per-atom results become extra labels. The molecular value is stored as a property
			// keyed by the type name.
			if(getResultDomain(type) == ATOM) {
				for(int j = molFin.getAtomCount() - 1; j >= 0; j--) {
					String label = getResultAsString(type, j, getResult(type, j));
					molFin.getAtom(j).setExtraLabel(label);
				}
			} else {
				molFin.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
			}
		}
		return molFin;
	}

	@Override
	public void standardize(Molecule mol) {
		// Sgroups are expanded and hydrogens made implicit before the base standardization runs.
		mol.ungroupSgroups();
		mol.implicitizeHydrogens(31+32+64+128+256);
		super.standardize(mol);
	}
}
