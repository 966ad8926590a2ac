/*
 * Calculates geometric descriptors of a single-fragment molecule by handing the work to a Geometry
 * object and an HBondViewer. The descriptors are Dreiding and MMFF94 energies, distance, angle and
 * dihedral between chosen atoms, per-atom steric hindrance, projection areas and radii, z extents,
 * volume and intramolecular H bond count. setParameters picks the result types and turns on the
 * matching flags, and setInputMolecule passes the molecule to Geometry. run then computes each
 * flagged value, on the lowest energy conformer when calcforleconformer requires it. Afterwards
 * getResult, getResultMolecule and getResultMolecules read the values back. The atoms field is
 * shared by the distance, angle and dihedral results, and warningmsg is static, so every instance
 * shares it.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.Geometry;
import beldetia.calculations.HBondViewer;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;
import beldetia.util.StringUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

public class GeometryPlugin extends CalculatorPlugin {

    /**
     * Accepted type names; each token of the "type" parameter is passed to checkType with this
     * list before any flag is set for it.
     */
    private static String[] TYPE_RANGE = { "dreidingenergy", "mmff94energy", "distance", "angle", "dihedral", "hindrance",
            "minimalprojectionarea", "maximalprojectionarea", "minimalprojectionradius",
            "maximalprojectionradius", "volume", "minz", "maxz" };
    
    /**
     * Default result types when no "type" property is given; they match calculateEnergy and
     * calculateMoleculeProjection starting as true. getResultTypes returns this array, and the
     * result molecule methods iterate it.
     */
    private Object[] types = { "dreidingenergy", "hindrance", "minimalprojectionarea", "maximalprojectionarea",
    	"minimalprojectionradius", "maximalprojectionradius", "minz", "maxz"};
    
    /**
     * Factor from kcal/mol to kJ/mol, e.g. 10 kcal/mol becomes 41.84 kJ/mol.
     */
    private static final double CALORIE_TO_JOULE = 4.184;
    
    private static final String NO_TYPE_SELECTED_REMARK = "No calculation type selected in the options dialog.";
    
    /**
     * Set only when run fails and never cleared, so a message from an earlier failure of any
     * instance stays until overwritten.
     */
    private static String warningmsg = "";
    
    private Geometry geometry = null;
    
    /**
     * "always" forces a lowest energy conformer search, "if2D" does it only for inputs of
     * dimension 2 or less, and any other value uses the input geometry.
     */
    private String calculateForLEConformer = "if2D";
    
    private boolean calculateEnergy = true;
    
    private boolean calculateMMFF94Energy = false;
    
    private boolean mmff94Optimization = false;
    
    private boolean calculateMoleculeProjection = true;
    
    /**
     * 0-based atom indexes after setAtoms; null until the "atoms" parameter or getResult(type,
     * String) sets them.
     */
    private int[] atoms;
    
    private HBondViewer hbondViewer = null;
    
    private boolean hbondCalculationSelected = false;
    
    private int numberOfHBonds = 0;
    
    /**
     * One row per H bond, holding the two atom indexes of conformer 0's couple; rebuilt only when
     * the viewer reports a conformer, so callers bound the index by getHBondCount.
     */
    private int[][] hbondDAAtomIndexes = null;
    
    private boolean molHasHBonds = false;
    
    /**
     * True when energyunit equals "kcal/mol" ignoring case; any other unit makes getResultMolecule
     * write energies in kJ/mol.
     */
    private boolean isDefaultEnergyUnit = true;
    
    private boolean calculateVolume = false;
    /**
     * Gates the extra getMoleculeWithCirclesAndVectors call that run makes after the projection.
     */
    private boolean preparedMol = true;

    /**
     * The Geometry built here receives every forwarded setting (optimization, accuracy, progress
     * monitor, license), so those setters must be called before run.
     */
    public GeometryPlugin() {
        this.geometry = new Geometry();
        this.hbondViewer = new HBondViewer();
    }

    public String getProductName() {
        return "Geometry Plugin Group";
    }

    /**
     * @setParameter key="calcforleconformer">
     * @setParameter key="atoms">
     * @setParameter key="mmff94optimization">
     * @setParameter key="optimizeprojection">
     * @setParameter key="energyunit">
     * @setParameter key="optimization">
     * @setParameter key="type">
     */
    public void setParameters(Properties properties) throws PluginException {
        // Each token both switches on its calculation flag and is stored as a result type, so
        // "Distance, angle" yields {"distance", "angle"}. Without a type, the default types
        // (energy and projections) are calculated.
        String typeString = properties.getProperty("type");
        if (typeString != null) {
            StringTokenizer stk = new StringTokenizer(typeString, ",");
            // Clear the default flags so only the listed types are computed; e.g. "type=distance"
            // leaves energy and projections off.
            setCalculateEnergy(false);
            setCalculateMoleculeProjections(false);
            // types is replaced by an array sized to the token count and filled in token order.
            this.types = new Object[stk.countTokens()];
            int index = 0;
            while (stk.hasMoreTokens()) {
                // Lowercased here, so matching below ignores the case of the input.
                String type = removeWhitespace(stk.nextToken().toLowerCase());
                checkType(type, TYPE_RANGE);
                
                if (type.equals("volume")) {
                    setCalculateVolume(true);
                }

                if (type.equals("dreidingenergy")) {
                    setCalculateEnergy(true);
                }
                if (type.equalsIgnoreCase("mmff94energy")) {
                    setCalculateMMFF94Energy(true);
                }
                if (type.equals("hbondcount")) {
                    setHBondCalculation(true);
                }
                // All six projection-derived types share one projection calculation in run.
                if (type.equals("minimalprojectionarea") || 
                        type.equals("maximalprojectionarea") || 
                        type.equals("minimalprojectionradius") || type.equals("maximalprojectionradius") ||
                        type.equals("minz") || type.equals("maxz")) {
                    setCalculateMoleculeProjections(true);
                }
                this.types[index++] = type;
            }
        }

        // Passed on even when absent, so a null precision reaches setDoublePrecision.
        String doubleprecision = properties.getProperty("precision");
        setDoublePrecision(doubleprecision);

        String forLEConf = properties.getProperty("calcforleconformer", "if2D");
        setCalculateForLEConformer(forLEConf);

        // A non-numeric value makes Integer.parseInt throw NumberFormatException, which is not
        // wrapped in a PluginException.
        int optimization = Integer.parseInt(properties.getProperty("optimization", "1"));
        setOptimization(optimization);
        
        String energyunit = properties.getProperty("energyunit", "kcal/mol");
        // E.g. "kJ/mol" sets the flag false and energies are converted on output.
        isDefaultEnergyUnit = energyunit.equalsIgnoreCase("kcal/mol");
        
        String optimizeprojection = properties.getProperty("optimizeprojection", "false");
        // Only the text "true", in any case, enables it; any other value disables it.
        setOptimizeProjection(optimizeprojection.equalsIgnoreCase("true"));
        
        String mmff94optimization = properties.getProperty("mmff94optimization", "false");
        setMMFF94Optimization(mmff94optimization.equalsIgnoreCase("true"));
        
        String atomsString = properties.getProperty("atoms");
        if(atomsString != null) {
        	try {
        		// A parse failure is rethrown as PluginException with the same message as an
        		// out-of-range index.
        		setAtoms(StringUtil.parseInts(atomsString));
        	} catch (NumberFormatException exc) {
        		throw new PluginException("Atoms are not set properly.");
        	}
        }
       
    }
    
    // converts the given 1-based atom indexes to 0-based ones in place
    private void setAtoms(int[] atoms) throws PluginException {
    	for (int i=0; i<atoms.length; i++) {
    		// Pre-decrement edits the parsed array in place; "1,2" becomes {0,1}, while "0,3"
    		// throws on the first entry and leaves this.atoms unchanged.
    		if(--atoms[i] < 0)
    			throw new PluginException("Atoms are not set properly.");
    	}
    	this.atoms = atoms;
    }

    public void setProgressMonitor(MProgressMonitor progressMonitor) {
        this.geometry.setProgressMonitor(progressMonitor);
    }
    
    public void setCalculateVolume(boolean calculate) {
        this.calculateVolume = calculate;
    }

    /**
     * Multi-fragment input is also rejected in checkMolecule.
     */
    public boolean handlesMultiFragmentMolecules() {
        return false;
    }

    /**
     * After the superclass checks, rejects reactions, molecules with R-groups and molecules with
     * more than one fragment.
     */
    public void checkMolecule(Molecule mol) throws PluginException {
        super.checkMolecule(mol);
        if (mol.isReaction())
            throw new PluginException("Calculation result is not defined for reactions.");
        if (isRgrouped(mol))
            throw new PluginException("Calculation result is not defined for molecules with R-groups.");
        if (mol.getFragCount() > 1)
            throw new PluginException("Calculation result is not defined for molecules with multiple fragments.");
    }

    protected void setInputMolecule(Molecule mol) throws PluginException {
        this.geometry.setMolecule(mol);
    }

    public void setCalculateEnergy(boolean yesno) {
        this.calculateEnergy = yesno;
    }
    
    public void setCalculateMMFF94Energy(boolean calculateMMFF94Energy) {
    	this.calculateMMFF94Energy = calculateMMFF94Energy;
    }
    
    public void setMMFF94Optimization(boolean mmff94Optimization) {
    	this.mmff94Optimization = mmff94Optimization;
    }

    public void setCalculateForLEConformer(String set) {
        this.calculateForLEConformer = set;
    }

    public void setOptimization(int optimization) {
        this.geometry.setOptimization(optimization);
    }
    
    private boolean calculateLowestEnergyConformer() {
        return this.geometry.calculateLowestEnergyConformer();
    }

    public Molecule getLowestEnergyConformer() {
        return this.geometry.getLowestEnergyConformer();
    }
    
    public void setLicenseEnvironment(String str) {
    	super.setLicenseEnvironment(str);
    	this.geometry.setLicenseEnvironment(str);
    }

    private void calculateDreidingEnergy() {
    	this.geometry.calculateDreidingEnergy();
    }

    public double getDreidingEnergy() {
        return this.geometry.dreidingEnergy();
    }
    
    /**
     * The mmff94optimization setting is passed through, and any exception from Geometry is wrapped
     * in PluginException.
     */
    private boolean calculateMMFF94Energy() throws PluginException {
    	try {
    		return this.geometry.calculateMMFF94Energy(this.mmff94Optimization);
    	} catch (Exception ex) {
    		throw new PluginException(ex);
    	}
    }
    
    public double getMMFF94Energy() {
    	return this.geometry.getMMFF94Energy();
    }

    public double getDistance(int atomindex1, int atomindex2) {
        return this.geometry.distance(atomindex1, atomindex2);
    }
    
    /**
     * Needs exactly two indexes; a null array, e.g. when "atoms" was never set, or any other
     * length throws.
     */
    public double getDistance(int[] atoms) throws PluginException {
    	if (atoms == null || atoms.length != 2)
    		throw new PluginException("Atoms are not set properly for distance calculation.");
        return this.geometry.distance(atoms[0], atoms[1]);
    }

    public double getAngle(int atomindex1, int atomindex2, int atomindex3) {
        return this.geometry.angle(atomindex1, atomindex2, atomindex3);
    }
    
    /**
     * Needs exactly three indexes, otherwise throws.
     */
    public double getAngle(int[] atoms) throws PluginException {
    	if (atoms == null || atoms.length != 3)
    		throw new PluginException("Atoms are not set properly for angle calculation.");
        return this.geometry.angle(atoms[0], atoms[1], atoms[2]);
    }

    public double getDihedral(int atomindex1, int atomindex2, int atomindex3, int atomindex4) {
        return this.geometry.dihedral(atomindex1, atomindex2, atomindex3, atomindex4);
    }
    
    /**
     * Needs exactly four indexes, otherwise throws.
     */
    public double getDihedral(int[] atoms) throws PluginException {
    	if (atoms == null || atoms.length != 4)
    		throw new PluginException("Atoms are not properly set for dihedral calculaton.");
    	return this.geometry.dihedral(atoms[0], atoms[1], atoms[2], atoms[3]);
    }

    public double getStericHindrance(int atomindex) {
        return this.geometry.stericHindrance(atomindex);
    }

    public void setCalculateMoleculeProjections(boolean set) {
        this.calculateMoleculeProjection = set;
    }

    public double getMinimalProjectionArea() {
        return geometry.getMinimalArea();
    }

    public double getMaximalProjectionArea() {
        return geometry.getMaximalArea();
    }

    public double getMinimalProjectionRadius() {
        return geometry.getMinimalRadius();
    }

    public double getMaximalProjectionRadius() {
        return geometry.getMaximalRadius();
    }
    
    public double getVolume() {
    	return this.geometry.getVolume();
    }

    public void setOptimizeProjection(boolean b) {
        this.geometry.setAccurateMode(b);
    }

    /**
     * Measures only the given conformation (setTakeConformers(false)) and reads couples of
     * conformer 0. The return value reports whether the viewer produced a conformer, not whether a
     * bond exists: one conformer with no H bonds returns true with a count of 0.
     */
    private boolean calculateHBonds(Molecule mol) {
        boolean couple = false;
        // Reset so a count from an earlier run cannot survive when no conformer is found.
        this.numberOfHBonds = 0;
        this.hbondViewer.setTakeConformers(false);
        this.hbondViewer.setMolecule(mol);
        this.hbondViewer.calcDACouples();
        if (this.hbondViewer.getConformerCount() == 0) {
            this.numberOfHBonds = 0;
        } else {
            couple = true;
            this.numberOfHBonds = this.hbondViewer.getHBondCountOfConformer(0);
            this.hbondDAAtomIndexes = new int[this.numberOfHBonds][];
            for (int i = 0; i < this.numberOfHBonds; i++) {
                this.hbondDAAtomIndexes[i] = new int[2];
                this.hbondDAAtomIndexes[i][0] = this.hbondViewer.getADCoupleOfConformer(0, i)[0];
                this.hbondDAAtomIndexes[i][1] = this.hbondViewer.getADCoupleOfConformer(0, i)[1];
            }
        }
        return couple;
    }

    /**
     * Based on the count, so it can be false while molHasHBonds is true.
     */
    boolean hasHBonds() {
        return this.numberOfHBonds != 0;
    }

    int getHBondCount() {
        return this.numberOfHBonds;
    }

    int[] getHBond(int index) {
        return this.hbondDAAtomIndexes[index];
    }

    void setHBondCalculation(boolean selected) {
        this.hbondCalculationSelected = selected;
    }

    public boolean run() throws PluginException {
        checkLicense();
        // True when the input geometry is used as given, that is, neither "always" nor "if2D" with
        // a 2D or lower input; otherwise the lowest energy conformer is measured.
        if (!((this.calculateForLEConformer.equals("if2D") && this.geometry.getInputMolDim() <= 2) || this.calculateForLEConformer
                .equals("always"))) {
            // In the branch that uses the input geometry, a 0-dimensional molecule has no
            // coordinates to measure.
            if (this.geometry.getInputMolDim() == 0)
                throw new PluginException("Geometry calculation with molecule in 0 dimension format.");
        } else if (!calculateLowestEnergyConformer()) {
	        // This message is only returned by getWarningMessage when Geometry has no 3D molecule.
	        warningmsg = "Calculation failed.";	
	        return false;
        }
        // Steps run in this order; a failed MMFF94 step returns false after the energy and
        // projections are already computed. The H bond step reads Geometry's 3D molecule, so it
        // relies on the conformer step above.
        if (this.calculateEnergy) {
            calculateDreidingEnergy();
        }
        if (this.calculateMoleculeProjection) {
            this.geometry.calculateMoleculeProjection();
            if(preparedMol){
            	this.geometry.getMoleculeWithCirclesAndVectors();
            }
        }
        if (this.calculateMMFF94Energy) {
        	if (!calculateMMFF94Energy()) {
        		warningmsg = "MMFF94 energy calculation failed.";
        		return false;
        	}
        }
        if (this.hbondCalculationSelected) {
            this.molHasHBonds = calculateHBonds(this.geometry.get3DMolecule());
        }
        if (this.calculateVolume) {
            this.geometry.volume();
        }
        return true;
    }

    /**
     * Dispatches on the type name ignoring case and boxes the value as Double, except hbondcount
     * as Integer. atomindex is used only for hindrance; distance, angle and dihedral take the
     * stored atoms. An unknown name throws.
     */
    public Object getResult(Object type, int atomindex) throws PluginException {
        String stringType = type.toString();
        if (stringType.equalsIgnoreCase("dreidingenergy"))
            return new Double(getDreidingEnergy());
        if (stringType.equalsIgnoreCase("mmff94energy"))
        	return new Double(getMMFF94Energy());
        if (stringType.equalsIgnoreCase("hbondcount"))
            return new Integer(getHBondCount());
        if (stringType.equalsIgnoreCase("distance"))
            return new Double(getDistance(this.atoms));
        if (stringType.equalsIgnoreCase("angle"))
            return new Double(getAngle(this.atoms));
        if (stringType.equalsIgnoreCase("dihedral"))
            return new Double(getDihedral(this.atoms));
        if (stringType.equalsIgnoreCase("hindrance"))
            return new Double(getStericHindrance(atomindex));
        if (stringType.equalsIgnoreCase("minimalprojectionarea"))
            return new Double(getMinimalProjectionArea());
        if (stringType.equalsIgnoreCase("maximalprojectionarea"))
            return new Double(getMaximalProjectionArea());
        if (stringType.equalsIgnoreCase("minimalprojectionradius"))
            return new Double(getMinimalProjectionRadius());
        if (stringType.equalsIgnoreCase("maximalprojectionradius"))
            return new Double(getMaximalProjectionRadius());
        if (stringType.equalsIgnoreCase("volume"))
            return new Double(getVolume());
        if (stringType.equalsIgnoreCase("minz")) 
            return new Double(getMinZ());
        if (stringType.equalsIgnoreCase("maxz")) 
            return new Double(getMaxZ());
        throw new PluginException("Unknown type: " + type);
    }
    
    public double getMaxZ() {
		return geometry.getMaxZ();
	}

	public double getMinZ() {
		return geometry.getMinZ();
	}

	/**
	 * Parses the 1-based atomString into the stored atoms, then delegates with atom index 0; a
	 * null string keeps the atoms set earlier.
	 */
	public Object getResult(Object type, String atomString) throws PluginException {
		if(atomString != null) {
			try {
				setAtoms(StringUtil.parseInts(atomString));
			} catch (NumberFormatException exc) {
				throw new PluginException("Atoms are not set properly.");
			}
		}
		return getResult(type, 0);
    }

    /**
     * A Double is formatted with the configured precision, an Integer as plain digits and a
     * Molecule as SDF; any other value throws.
     */
    public String getResultAsString(Object type, int atomindex, Object result) throws PluginException {
        if (result instanceof Double)
            return format(((Double) result).doubleValue());
        if (result instanceof Integer)
            return String.valueOf(((Integer) result).intValue());
        if (result instanceof Molecule)
            return ((Molecule) result).toFormat("sdf:-a");
        throw new PluginException("Result should be a double, integer \n"
                + "or molecule object instead of: " + result);
    }

    public int getResultCount(Object type) {
        // domain 1: atom results
        return getResultDomain(type) == ATOM ? getAtomCount() : 1;
    }

    public int getResultDomain(Object type) {
        // 1: atom domain, 2: molecule domain
        if (type.toString().equalsIgnoreCase("hindrance"))
            return ATOM;
        return MOLECULE;
    }

    public Object[] getResultTypes() {
        return this.types;
    }

    /**
     * Matching is on the lowercased name, and an unrecognized type is returned as its own string.
     */
    public String getTypeString(Object type) {
        String stringType = type.toString().toLowerCase();
        if (stringType.equals("dreidingenergy"))
            return "Dreiding energy";
        if (stringType.equalsIgnoreCase("mmff94energy"))
            return "MMFF94 energy";
        if (stringType.equals("hbondcount"))
            return "Intramolecular H bond count";
        if (stringType.equals("distance"))
            return "Distance";
        if (stringType.equals("angle"))
            return "Angle";
        if (stringType.equals("dihedral"))
            return "Dihedral";
        if (stringType.equals("hindrance"))
            return "Steric hindrance";
        if (stringType.equals("minimalprojectionarea"))
            return "Minimal projection area";
        if (stringType.equals("maximalprojectionarea"))
            return "Maximal projection area";
        if (stringType.equals("minimalprojectionradius"))
            return "Minimal projection radius";
        if (stringType.equals("maximalprojectionradius"))
            return "Maximal projection radius";
        if (stringType.equals("maxz"))
            return "Length perpendicular to the max area";
        if (stringType.equals("minz"))
            return "Length perpendicular to the min area";
        if (stringType.equals("volume")) 
        	return "van der Waals volume";
        return type.toString();
    }

    /**
     * Writes each molecule-domain result as a property on Geometry's 3D molecule after clearing
     * its old properties. Returns null when there is no 3D molecule or nothing was written, e.g.
     * when hindrance is the only type. Energies get a unit suffix, e.g. 2.5 kcal/mol becomes 10.46
     * kJ/mol in the non-default unit.
     */
    public Molecule getResultMolecule() throws PluginException {
        Molecule mol = this.geometry.get3DMolecule();
        if (mol == null) {
            return null;
        }
        mol.clearProperties();
        for (int i = 0; i < types.length; i++) {
            Object type = this.types[i];
            if (getResultDomain(type) == MOLECULE) {
                // Computed for every molecule-domain type; for distance, angle or dihedral without
                // stored atoms this throws and no molecule is returned.
                Object result = getResult(type, 0);
                if (type.toString().toLowerCase().equals("dreidingenergy")) {
                    if (!this.isDefaultEnergyUnit) {
                        // Converts the raw energy before formatting, so rounding applies to the
                        // kJ/mol value.
                        mol.setProperty(type.toString(), format(getDreidingEnergy() * CALORIE_TO_JOULE) + " kJ/mol");
                    } else
                        mol.setProperty(type.toString(), getResultAsString(type, 0, result) + " kcal/mol");
                } else if (type.toString().toLowerCase().equals("mmff94energy")) {
                    if (!this.isDefaultEnergyUnit) {
                        mol.setProperty(type.toString(), format(getMMFF94Energy() * CALORIE_TO_JOULE) + " kJ/mol");
                    } else
                        mol.setProperty(type.toString(), getResultAsString(type, 0, result) + " kcal/mol");
                } else {
                	mol.setProperty(type.toString(), getResultAsString(type, 0, result));
                }
            }
        }
        return mol.getPropertyCount() > 0 ? mol : null;
    }

    /**
     * The first entry is the molecule-domain result molecule, if any. It is followed by one
     * display molecule per atom-domain type, with per-atom labels, and the method returns null
     * when neither exists.
     */
    public Molecule[] getResultMolecules() throws PluginException {
        ArrayList molList = new ArrayList();
        Molecule mol = getResultMolecule();
        if (mol != null) {
            molList.add(mol);
        }

        for (int j = 0; j < types.length; j++) {
            Object type = types[j];
            if (getResultDomain(type) == ATOM) {
                Molecule molWithAtomResult = getDisplayMolecule();
                // Old properties are cleared, and the type name is stored with an empty value to
                // mark which result the labels show.
                molWithAtomResult.clearProperties();
                molWithAtomResult.setProperty(type.toString(), "");
                for (int i = molWithAtomResult.getAtomCount() - 1; i >= 0; i--) {
                    // Each atom's label is its own formatted result, e.g. its steric hindrance.
                    String sResult = getResultAsString(type, i, getResult(type, i));
                    molWithAtomResult.getAtom(i).setExtraLabel(sResult);
                }
                molList.add(molWithAtomResult);
            }
        }

        if (molList.size() == 0)
            return null;

        Molecule[] resultMols = new Molecule[molList.size()];
        molList.toArray(resultMols);

        return resultMols;
    }

    public String getRemark() {
    	// A null or empty types array yields the remark; otherwise there is none.
    	if (this.types != null && this.types.length != 0) {
    		return null;
    	} else
    		return NO_TYPE_SELECTED_REMARK;
    }
    
    public String getWarningMessage() {
    	// The stored failure text is returned only when Geometry holds no 3D molecule, so an
    	// MMFF94 failure after a successful conformer step reports "".
    	if(this.geometry.get3DMolecule() == null)
    		return warningmsg;
    	return "";
    }

    public boolean isMultiThreadedRunEnabled() {
        return false;
    }

    public void standardize(Molecule mol) {
        // Expands the S-groups of the given molecule in place.
        mol.ungroupSgroups();
    }

}
