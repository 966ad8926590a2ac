package beldetia.marvin.calculations;

import beldetia.calculations.Charge;
import beldetia.calculations.TholePolarizability;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

public class PolarizabilityPlugin extends MajorMicrospeciesAccessorPlugin {

	private Charge charge = null;
	private TholePolarizability tpol = null;
	/**
	 * Chooses the engine. When true, TholePolarizability computes the tensor; otherwise Charge
	 * computes atomic and molecular values.
	 */
	private boolean geom3D = false;

	private static String[] TYPE_RANGE = new String[] {
			"molecular",
			"atomic",
			"a(xx)",
			"a(yy)",
			"a(zz)"
	};
		
	/**
	 * Default result types. setParameters replaces this array only when a "type" value,
	 * thole=true or 3D mode is given.
	 */
	private Object[] types = new Object[] {"atomic", "molecular"};
	/**
	 * These flags decide which Charge calculations run in 2D mode. setParameters resets both to
	 * false before reading the given types.
	 */
	private boolean atomic = true;
	private boolean molecular = true;

	private String[] result = null;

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
	 * to compute polarizabilities.
	 * @throws PluginException
	 */
	public void setParameters(Properties p) throws PluginException {
		super.setParameters(p);

		String t;
		// Both key spellings are accepted. Either one set to "true" enables 3D mode.
		geom3D = "true".equalsIgnoreCase(p.getProperty("geom3D")) || "true".equalsIgnoreCase(p.getProperty("geom3d"));
		t = p.getProperty("type");
		// Atomic values are not computed in 3D mode, so the default there is the molecular value.
		if(t == null && geom3D) {
			t = "molecular";
		}
		
		// thole=true overrides any "type" value with the molecular value plus the three principal
		// components, and forces 3D mode, which those components need.
		if(p.getProperty("thole") != null && p.getProperty("thole").equalsIgnoreCase("true")) {
			t = "molecular,a(xx),a(yy),a(zz)";
			geom3D = true;
		}
		if(t != null) {
			atomic = false;
			molecular = false;
			StringTokenizer st = new StringTokenizer(t, ",");
			types = new Object[st.countTokens()];
			int cnt = 0;
			while(st.hasMoreTokens()) {
				// Tokens are lowercased, so "Atomic" and "atomic" both set the atomic flag.
				t = st.nextToken().toLowerCase();
				checkType(t, TYPE_RANGE);
				if(t.equals("molecular")) {
					molecular = true;
				} else if(t.equals("atomic")) {
					atomic = true;
				}
				types[cnt++] = t;
			}
		}

		setDoublePrecision(p.getProperty("precision"));
	}

	/**
	 * Calculates polarizabilities using 3D topology.
	 * @param b the flag whether to use 3D topology information.
	 */
	public void setGeom3D(boolean b) {
		geom3D = b;
	}
	
	/**
	 * Checks whether the specified molecule is suitable for the plugin.
	 * Molecules with R-groups are not allowed.
	 * @param mol the molecule to be checked
	 * @throws PluginException
	 */
	public void checkMolecule(Molecule mol) throws PluginException {
		super.checkMolecule(mol);
		if(isRgrouped(mol)) {
			throw new PluginException("Calculation result is not defined for molecules with R-groups.");
		}
	
	}
	
	/**
	 * Sets the molecule to be processed.
	 * @param mol the molecule to be processed.
	 */
	protected void setInputMolecule(Molecule mol) throws PluginException {
		// Only the engine for the current mode is created and given the molecule. geom3D must not
		// change between this call and run or the getters, or they reach the other engine, which
		// may be null.
		if(geom3D) {
			if(tpol == null) {
				tpol = new TholePolarizability();
			}
			tpol.setMolecule(mol);
		} else {
			if(charge == null) {
				charge = new Charge();
			}
			charge.setMolecule(mol);
		}
	}

	/**
	 * Initiates polarizability calculation.
	 * @return false if a critical error occurred during the calculation.
	 */
	public boolean run() throws PluginException {
		checkLicense();
		if(geom3D) {
			// In 3D mode only the tensor is computed. The atomic and molecular flags are ignored.
			tpol.calcPolTensor();
			return !tpol.getCriticalErrorFlag();			
		}
		
		// The per-atom getters read values filled by calcCharges. They need a prior run with
		// "atomic" requested.
		if(atomic) {
			charge.calcCharges();
		}
		if(molecular) {
			charge.calcMolPolarizability();
		}		
		return !charge.getCriticalErrorFlag();
	}
	
	public String getErrorMessage() {
		if(geom3D) {			
			if(tpol.getCriticalErrorFlag()) {
				return "Inconsistent molecular structure.";
			}			
		} else {
			if(charge.getCriticalErrorFlag()) {
				return "Inconsistent molecular structure.";
			}			
		}
		return "";
	}

	/**
	 * Returns the polarizability component of an atom.
	 * @param atomIndex the index of the atom whose polarizability component is of interest.
	 * @return the polarizability component of the atom (a(zz) component).
	 * Returns NaN if atom index is incorrect.
	 */
	public double getPolarizability(int atomIndex) {
		int at = getAtomIndex(atomIndex);
		if(at == -1) {
			return Double.NaN;
		}
		// Element 2 of the per-atom array is the component this plugin reports.
		return charge.getAtomPol(at)[2];
	}

	/**
	 * Returns the polarizability component of the implicit hydrogens connected to an atom.
	 * See {@link PolarizabilityPlugin#getPolarizability(int)}
	 * @param atomIndex the index of the atom whose hydrogens' polarizability component is of interest.
	 * @return the polarizability component of the hydrogens (a(zz) component).
	 * Returns NaN if atom index is incorrect.
	 */
	public double getHPolarizability(int atomIndex) {
		int at = getAtomIndex(atomIndex);
		if(at == -1) {
			return Double.NaN;
		}
		Molecule mol = charge.getMolecule();
		int hc = mol.getAtom(at).getImplicitHcount();
		// Atoms without implicit hydrogens give 0.0 instead of NaN.
		if(hc == 0) {
			return 0.0;
		}
		// The per-hydrogen value is read from the entry at index getAtomCount(), one past the last
		// atom. It is multiplied by the hydrogen count: e.g. 3 hydrogens give three times that
		// value.
		int h = mol.getAtomCount();
		return charge.getAtomPol(h)[2] * hc;
	}

	/**
	 * Returns molecular polarizability.
	 * See {@link Charge#calcMolPolarizability()}
	 * @return molecular polarizability.
	 */
	public double getMolPolarizability() {
		// In 3D mode the molecular value is the average of the principal tensor components.
		return geom3D ? tpol.getAveragePolComp() : charge.getMolPolarizability();
	}

	/**
	 * Returns 'a' parameter for geom3D option.
	 * 
	 * @return  parameter
	 */
	public double getAveragePolarizabilityComponent() {
		// Valid only in 3D mode; tpol exists only after setInputMolecule ran with geom3D set.
		return tpol.getAveragePolComp();
	}	
	
	/**
	 * Returns the polarizability tensor eigenvalues for geom3D option.
	 * 
	 * @return  parameters
	 */
	public double[] getPrincipalPolarizabilityComponents() {
		return tpol.getPrincipalPolComp();
	}		

	// ResultsProvider methods
	public Object[] getResultTypes() {
		return types;
	}
	
	public int getResultDomain(Object type) {
		// "atomic" is per atom (domain 1); every other type is a single molecular value (domain
		// 2).
		if(type.toString().toLowerCase().equals("atomic")) {
			return ATOM;
		} else {
			return MOLECULE;
		}
	}

	public int getResultCount(Object type) {
		if(type.toString().toLowerCase().equals("atomic")) {
			return getAtomCount();
		}
		return 1;
	}

	public Object getResult(Object type, int atomIndex) throws PluginException {	
		String t = type.toString().toLowerCase();
		if(t.equals("atomic")) {
			return new Double(getPolarizability(atomIndex));
		}
		if(t.equals("implh")) {
			return new Double(getHPolarizability(atomIndex));
		}
		if(t.equals("molecular")) {
			return new Double(getMolPolarizability());
		}
		if(!geom3D && (t.equals("a(xx)") || t.equals("a(yy)") || t.equals("a(zz)"))) {
			throw new PluginException("Type " + t + " requires 3D mode.");
		}
		if(t.equals("a(xx)")) {
			// Indices 0, 1 and 2 of the principal components map to a(xx), a(yy) and a(zz). All
			// three require 3D mode.
			return new Double(getPrincipalPolarizabilityComponents()[0]);
		}
		if(t.equals("a(yy)")) {
			return new Double(getPrincipalPolarizabilityComponents()[1]);
		}
		if(t.equals("a(zz)")) {
			return new Double(getPrincipalPolarizabilityComponents()[2]);
		}
		throw new PluginException("Invalid type: " + t);
	}
		
	public String getResultAsString(Object type, int atomIndex, Object result) throws PluginException {
		if(!(result instanceof Double)) {
			throw new PluginException("Result is not a Double object: " + result);
		}
		double d = ((Double)result).doubleValue();
		// NaN is formatted as is, not blanked as in the other plugins.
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
    	// Domain 1 results become per-atom extra labels. Other results are stored as molecule
    	// properties keyed by the type name.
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

}
