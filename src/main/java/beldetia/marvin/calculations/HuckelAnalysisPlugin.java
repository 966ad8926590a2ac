/*
 * Computes and reports Huckel-based aromatic reactivity results for a molecule through the plugin
 * result interface, backed by two HuckelAnalysis instances that are built with opposite
 * constructor flags and receive the same input molecule. setParameters turns the comma-separated
 * "type" property and an optional "subtype" into lowercase keys, checks them against TYPE_RANGE
 * and stores them in types. run then starts, for each key, the calculation on the instance that
 * key selects: keys beginning with "hmo" use hmoHuckelAnalysis and the others use huckelAnalysis.
 * Retrieval uses the same keys: getResult maps a key and atom id to an Integer, Double, array or
 * matrix, and the string, colour and result-molecule methods format those objects after run.
 */
package beldetia.marvin.calculations;

import beldetia.calculations.HuckelAnalysis;
import beldetia.license.LicenseHandler;
import beldetia.marvin.plugin.PluginException;
import beldetia.struc.Molecule;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Relies on inherited members for getAtomIndex, getAtomCount, checkType, format,
 * getDisplayMolecule and the ATOM and MOLECULE domain constants used below.
 */
public class HuckelAnalysisPlugin extends MajorMicrospeciesAccessorPlugin {

  /**
   * Returned by getWarningMessage when neither analysis has a result and the first requested key
   * is an order or localization key; WARNING2 covers every other key.
   */
  private static final String WARNING1      = "No aromatic bonds found.";
  private static final String WARNING2      = "No delocalizable bonds found.";

  /**
   * Every key a normalized type may take; setParameters validates each key against this list, and
   * run, getResult, getTypeString and the formatting methods branch on the same spellings, so a
   * new key has to be added in all of them.
   */
  private static String[] TYPE_RANGE = {
	"order",
	"order:e",
	"order:n",
	"localizationenergy",
	"localizationenergy:e",
	"localizationenergy:n",
	"pienergy",
	"eigenvalue",
	"eigenvector",
	"orbitals",
	"electrondensity",
	"pichargedensity",
	"chargedensity",
	"totalchargedensity",
	"hmoorder",
	"hmoorder:e",
	"hmoorder:n",
	"hmolocalizationenergy",
	"hmolocalizationenergy:e",
	"hmolocalizationenergy:n",
	"hmopienergy",
	"hmoeigenvalue",
	"hmoeigenvector",
	"hmoorbitals",
	"hmoelectrondensity",
	"hmochargedensity"
  };

  // two flavors of HuckelAnalysis: pi pairing and HMO
  private HuckelAnalysis huckelAnalysis = null;
  private HuckelAnalysis hmoHuckelAnalysis = null;
  /**
   * Requested result keys in request order; holds the single default "hmoorder" until
   * setParameters replaces it with a String array.
   */
  private Object[] types = new Object[]{"hmoorder"};

  /**
   * Both analyses are created up front so that setInputMolecule and run can address either one;
   * the instance built with true is the one every "hmo" key selects.
   */
  public HuckelAnalysisPlugin() {
    huckelAnalysis = new HuckelAnalysis(false);
    hmoHuckelAnalysis = new HuckelAnalysis(true);
  }
  
  public boolean isLicensed() {
      // Passes the product name below together with the inherited licenseEnvironment field to the
      // shared LicenseHandler.
      return LicenseHandler.getInstance().isLicensed(getProductName(), licenseEnvironment);
  }

  /**
   * @return the name of the licensed product 'Huckel Analysis Plugin'
   */
  public String getProductName() {
      return "Huckel Analysis Plugin";
  }
  /**
   * Sets the calculation parameters. Parameter names can be
   * one or more of the following
   * <ul>
   * <li>type - one or more from {@link #TYPE_RANGE}
   * <li>subtype - +/e or -/n
   * </ul>
   * @throws PluginException calculation parameter error
   */
  public void setParameters(Properties params) throws PluginException {
    // The superclass reads its own properties first; the code below only reads "subtype", "type"
    // and "precision".
    super.setParameters(params);

    // 2: electrophilic, 1: nucleophilic, 3: both
    int subtypeFlags = 0;
    String propValue = params.getProperty("subtype");
    if (propValue != null) {
      String subtype = propValue.toLowerCase();

      if((subtype.indexOf("+") != -1 ) || (subtype.indexOf("e") != -1)) {
        subtypeFlags += 2;
      }

      if((subtype.indexOf("-") != -1 ) || (subtype.indexOf("n") != -1)) {
        subtypeFlags += 1;
      }
    }

    // Without a "type" property the result is the same single "hmoorder" request as the field
    // initializer.
    propValue = params.getProperty("type");
    if (propValue == null) {
      propValue = "hmoorder";
    }

    propValue = propValue.toLowerCase();

	// The array is sized from countTokens, so its length equals the number of tokens; for example
	// "order,pienergy" with subtype "+" gives {"order:e", "pienergy"}.
	StringTokenizer stok = new StringTokenizer(propValue, ",");
	types = new String[stok.countTokens()];
	int i = 0;
	while (stok.hasMoreTokens()) {
		propValue = stok.nextToken().toLowerCase();
		propValue = getType(propValue, subtypeFlags);
		checkType(propValue, TYPE_RANGE);
		types[i++] = propValue;
	}
    
    // The raw "precision" value, null when the property is absent, is handed to the superclass
    // setter.
    setDoublePrecision(params.getProperty("precision"));
  }

  /**
   * Reduces a token to its base key, then appends ":e" or ":n" only to the four order and
   * localization keys, since only those have one-sided variants in TYPE_RANGE; for example
   * "hmoorder" with flags 1 becomes "hmoorder:n", while "pienergy" stays unchanged for any flags.
   */
  private String getType(String propValue, int subtypeFlags) {
	  String type = getType(propValue);

	  if(type.equals("order") || type.equals("hmoorder") || type.equals("localizationenergy") || type.equals("hmolocalizationenergy")) {
		if(subtypeFlags == 2) {
		  type += ":e";
		} else if(subtypeFlags == 1) {
		  type += ":n";
		}
	  }

	  return type;
  }
  
  private String getType(String propValue) {
    // A token without a space is returned unchanged and is left for checkType to accept or reject.
    if(propValue.indexOf(" ") == -1) {
      return propValue;
    }
    // Any spaced name containing "order" becomes "order" and any containing "localization" becomes
    // "localizationenergy", so "aromatic order" gives "order"; other spaced names have to match
    // exactly below.
    if(propValue.indexOf("order") != -1) {
      return "order";
    } else if(propValue.indexOf("localization") != -1) {
      return "localizationenergy";
    }
    if(propValue.equals("pi energy")) {
      return "pienergy";
    }
    if(propValue.equals("eigenvalue")) {
      return "eigenvalue";
    }
    if(propValue.equals("eigenvector")) {
      return "eigenvector";
    }
    if(propValue.equals("orbitals")) {
      return "orbitals";
    }
    if(propValue.equals("electron density")) {
      return "electrondensity";
    }
    if(propValue.equals("pi charge density")) {
      return "pichargedensity";
    }
    if(propValue.equals("charge density")) {
      return "chargedensity";
    }
    if(propValue.equals("total charge density")) {
      return "totalchargedensity";
    }
    
    // Spaced names that match nothing come back unchanged and are rejected or accepted by
    // checkType in setParameters.
    return propValue;
  }

  /**
   * Sets the HuckelAnalysis input molecule
   * @throws PluginException Huckel Analysis error
   */
  protected void setInputMolecule(Molecule mol) throws PluginException {
    // Both analyses receive the same molecule, so run can compute any mix of plain and "hmo" keys
    // without further setup.
    huckelAnalysis.setMolecule(mol);
    hmoHuckelAnalysis.setMolecule(mol);
  }

  /**
   * Runs the molecular calculation.
   * @throws PluginException calculation (license) error
   * @return <code>true</code> if the plugin finishes
   * successfully.
   */
  public boolean run() throws PluginException {
    // The license check runs before any calculation is started.
    checkLicense();
    String type;
    // Each key starts only the calculation its results need, on the instance its "hmo" prefix
    // selects: combined keys run both the electrophilic and the nucleophilic pass, one-sided keys
    // run one, and keys matching no branch start nothing.
    for(int i = 0 ; i < types.length; i++){
	  type = (String) types[i];
	  if(type.equals("order")) {
	    huckelAnalysis.calcAtomicElectrophility();
	    huckelAnalysis.calcAtomicNucleophility();
	  } else if (type.equals("hmoorder")) {
	    hmoHuckelAnalysis.calcAtomicElectrophility();
	    hmoHuckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("order:e")) {
	    huckelAnalysis.calcAtomicElectrophility();
	  } else if(type.equals("hmoorder:e")) {
	    hmoHuckelAnalysis.calcAtomicElectrophility();
	  } else if(type.equals("order:n")) {
	    huckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("hmoorder:n")) {
	    hmoHuckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("localizationenergy")) {
	    huckelAnalysis.calcAtomicElectrophility();
	    huckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("hmolocalizationenergy")) {
	    hmoHuckelAnalysis.calcAtomicElectrophility();
	    hmoHuckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("localizationenergy:e")) {
	    huckelAnalysis.calcAtomicElectrophility();
	  } else if(type.equals("hmolocalizationenergy:e")) {
	    hmoHuckelAnalysis.calcAtomicElectrophility();
	  } else if(type.equals("localizationenergy:n")) {
	    huckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("hmolocalizationenergy:n")) {
	    hmoHuckelAnalysis.calcAtomicNucleophility();
	  } else if(type.equals("pienergy") || type.equals("eigenvalue") || type.equals("eigenvector") || type.equals("orbitals")) {
	    huckelAnalysis.calcHMOPiEnergy();
	  } else if(type.equals("hmopienergy") || type.equals("hmoeigenvalue") || type.equals("hmoeigenvector") || type.equals("hmoorbitals")) {
	    hmoHuckelAnalysis.calcHMOPiEnergy();
	  } else if(!type.startsWith("hmo") && type.endsWith("density")) {
	    huckelAnalysis.calcHMOChargeDensity();
	  } else if(type.startsWith("hmo") && type.endsWith("density")) {
	    hmoHuckelAnalysis.calcHMOChargeDensity();
	  } 
    }

    // Success requires that neither instance has its critical error flag set, including an
    // instance that no requested key used.
    return(!huckelAnalysis.getCriticalErrorFlag() && !hmoHuckelAnalysis.getCriticalErrorFlag());
  }

  /**
   * @return error message
   */
  public String getErrorMessage() {
    // Uses the same condition that makes run return false, so a false run always comes with this
    // message.
    if (huckelAnalysis.getCriticalErrorFlag() || hmoHuckelAnalysis.getCriticalErrorFlag()) {
      return "Inconsistent molecular structure.";
    } else {
      return "";
    }
  }
  
  public String getWarningMessage() {
    // A warning is produced only when neither analysis has a result available.
    if (!huckelAnalysis.isResultAvailable() && !hmoHuckelAnalysis.isResultAvailable()) {
      // Only the first requested key decides which warning text applies; an empty types array
      // gives an empty string here, which matches no order or localization text and so yields
      // WARNING2.
      String orderTypes = types.length > 0 ? types[0].toString().toLowerCase() : "";
      if((orderTypes.indexOf("order") == -1) && (orderTypes.indexOf("hmoorder") == -1) && 
          (orderTypes.indexOf("localization") == -1) && (orderTypes.indexOf("hmolocalization") == -1)) {
        return WARNING2;
      }

      return WARNING1;
    } else {
      return "";
    }
  }      

// Huckel Analysis results

  /**
   * @param aid atom id
   * @return the atomic electrophilic order
   */
  public int getElectrophilicOrder(int aid) {
    // A -1 index marks an atom id that getAtomIndex could not map; it is passed on as -1 so the
    // string and colour methods can treat that side as missing.
    int index = getAtomIndex(aid);
    if (index == -1) {
      return -1;
    }

    return huckelAnalysis.getElectrophilicOrder()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic electrophilic order
   */
  public int getHMOElectrophilicOrder(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return -1;
    }

    return hmoHuckelAnalysis.getElectrophilicOrder()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic nucleophilic order
   */
  public int getNucleophilicOrder(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return -1;
    }

    return huckelAnalysis.getNucleophilicOrder()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic nucleophilic order
   */
  public int getHMONucleophilicOrder(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return -1;
    }

    return hmoHuckelAnalysis.getNucleophilicOrder()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic electrophilic energy
   */
  public double getElectrophilicEnergy(int aid) {
    // NaN is the missing marker for energies and densities, in the same way that -1 is for orders.
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    return huckelAnalysis.getElecLocEnergy()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic electrophilic energy
   */
  public double getHMOElectrophilicEnergy(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    return hmoHuckelAnalysis.getElecLocEnergy()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic nucleophilic energy
   */
  public double getNucleophilicEnergy(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    return huckelAnalysis.getNucLocEnergy()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic nucleophilic energy
   */
  public double getHMONucleophilicEnergy(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    return hmoHuckelAnalysis.getNucLocEnergy()[index];
  }

  /**
   * @return Total PI Energy
   */
  public double getTotalPiEnergy() {
    // Molecule-wide result, so unlike the atom getters it takes no id and has no index check;
    // getResult uses it for "pienergy".
    return huckelAnalysis.getTotalPiEnergy();
  }
  
  /**
   * @return Total PI Energy
   */
  public double getHMOTotalPiEnergy() {
    return hmoHuckelAnalysis.getTotalPiEnergy();
  }

  /**
   * @return real eigenvalues
   */
  public double[] getRealEigenValue() {
    // getResult returns this array itself for "eigenvalue", and getResultAsString prints it as one
    // bracketed list.
    return huckelAnalysis.getRealEigenValue();
  }
  
    /**
   * @return real eigenvalues
   */
  public double[] getHMORealEigenValue() {
    return hmoHuckelAnalysis.getRealEigenValue();
  }

  /**
   * @return the eigenvectors
   */
  public double[][] getEigenVector() {
    return huckelAnalysis.getEigenVector();
  }

  /**
   * @return the eigenvectors
   */
  public double[][] getHMOEigenVector() {
    return hmoHuckelAnalysis.getEigenVector();
  }
  
  /**
   * @return the Huckel orbital coefficients
   */
  public double[][] getHuckelOrbitalCoefficients() {
    // A matrix result; getResultAsString prints each row as its own bracketed group.
    return huckelAnalysis.getHuckelOrbital();
  }

  /**
   * @return the Huckel orbital coefficients
   */
  public double[][] getHMOHuckelOrbitalCoefficients() {
    return hmoHuckelAnalysis.getHuckelOrbital();
  }

  /**
   * @param aid atom id
   * @return the atomic pi electron density
   */
  public double getElectronDensity(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    // Serves both "electrondensity" and "pichargedensity" in getResult.
    return huckelAnalysis.getPiCDens()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic pi electron density
   */
  public double getHMOElectronDensity(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    return hmoHuckelAnalysis.getPiCDens()[index];
  }

  /**
   * @param aid atom id
   * @return the atomic charge density
   */
  public double getChargeDensity(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    // Serves both "chargedensity" and "totalchargedensity" in getResult.
    return huckelAnalysis.getTotCDens()[index];
  }

    /**
   * @param aid atom id
   * @return the atomic charge density
   */
  public double getHMOChargeDensity(int aid) {
    int index = getAtomIndex(aid);
    if (index == -1) {
      return Double.NaN;
    }

    return hmoHuckelAnalysis.getTotCDens()[index];
  }
  
  /**
   * @return the result identifiers for the Plugin
   */
  public Object[] getResultTypes() {
    // Returns the field itself, so callers see the lowercased, suffixed keys built by
    // setParameters.
    return types;
  }

  /**
   * @return the result type string for the specified result identifiers.
   * @see #getResultTypes
   */
  public String getTypeString(Object type) {

    // The argument is lowercased before matching, so mixed-case keys get the same label; plain and
    // "hmo" variants share labels, and an unknown key comes back as its lowercased string.
    type = type.toString().toLowerCase();

    if(type.equals("order") || type.equals("hmoorder")) {
      return ("Aromatic E(+)/Nu(-) order");
    } else if(type.equals("order:e") || type.equals("hmoorder:e")) {
      return ("Aromatic E(+) order");
    } else if(type.equals("order:n") || type.equals("hmoorder:n")) {
      return ("Aromatic Nu(-) order");
    } else if(type.equals("localizationenergy") || type.equals("hmolocalizationenergy")) {
      return ("Localization energy L(+)/L(-)");
    } else if(type.equals("localizationenergy:e") || type.equals("hmolocalizationenergy:e")) {
      return ("Localization energy L(+)");
    } else if(type.equals("localizationenergy:n") || type.equals("hmolocalizationenergy:n")) {
      return ("Localization energy L(-)");
    } else if(type.equals("pienergy") || type.equals("hmopienergy")) {
      return ("Pi energy");
    } else if(type.equals("eigenvalue") || type.equals("hmoeigenvalue")) {
      return ("Eigenvalue");
    } else if(type.equals("eigenvector") || type.equals("hmoeigenvector")) {
      return ("Eigenvector");
    } else if(type.equals("orbitals") || type.equals("hmoorbitals")) {
      return ("Orbitals");
    } else if(type.equals("electrondensity") || type.equals("hmoelectrondensity")) {
      return ("Electron density");
    } else if(type.equals("pichargedensity")) {
      return ("Pi charge density");
    } else if(type.equals("chargedensity") || type.equals("hmochargedensity")) {
      return ("Charge density");
    } else if(type.equals("totalchargedensity")) {
      return ("Total charge density");
    } else {
      return ((String)type);
    }
  }

  /**
   * @return the result domain of the specified result type:
   * 2 for molecule results, 1 for atom results
   */
  public int getResultDomain(Object type) {
    // Compares without lowercasing, which matches keys from setParameters because they are
    // lowercased there; the pi-energy and eigen keys in both flavors are molecule-wide, and every
    // other key is per atom.
    if(type.toString().equals("pienergy") || type.toString().equals("eigenvalue") || type.toString().equals("eigenvector") || type.toString().equals("orbitals") ||
        type.toString().equals("hmopienergy") || type.toString().equals("hmoeigenvalue") || type.toString().equals("hmoeigenvector") || type.toString().equals("hmoorbitals")) {
      return(MOLECULE);
    } else {
      return(ATOM);
    }
  }

  /**
   * @return the result count of a result type
   */
  public int getResultCount(Object type) {
    // Mirrors getResultDomain: one value for molecule-wide keys, otherwise one per atom.
    if(type.toString().equals("pienergy") || type.toString().equals("eigenvalue") || type.toString().equals("eigenvector") || type.toString().equals("orbitals") ||
        type.toString().equals("hmopienergy") || type.toString().equals("hmoeigenvalue") || type.toString().equals("hmoeigenvector") || type.toString().equals("hmoorbitals")) {
      return(1);
    } else {
      return(getAtomCount());
    }
  }

  /**
   * Retrieves the result identifiable by <code>type</code> and <code>id</code>.
   * Result types are available through <code>getResultTypes()</code>.
   * @param type   result identifier
   * @param id     result id
   * @throws PluginException extracting the results (<code>id</code>)
   *
   * @see #getResultTypes()
   */
  public Object getResult(Object type, int id) throws PluginException {
    // Combined order and localization keys return a two-element array with the electrophilic value
    // first and the nucleophilic value second, an order the formatting methods depend on;
    // molecule-wide keys ignore id.
    String t = type.toString().toLowerCase();

    if(t.equals("order")) {
      return(new int[] {getElectrophilicOrder(id), getNucleophilicOrder(id)});
    } else if(t.equals("order:e")) {
      return(new Integer(getElectrophilicOrder(id)));
    } else if(t.equals("order:n")) {
      return(new Integer(getNucleophilicOrder(id)));
    } else if(t.equals("localizationenergy")) {
      return(new double[] {getElectrophilicEnergy(id), getNucleophilicEnergy(id)});
    } else if(t.equals("localizationenergy:e")) {
      return(new Double(getElectrophilicEnergy(id)));
    } else if(t.equals("localizationenergy:n")) {
      return(new Double(getNucleophilicEnergy(id)));
    } else if(t.equals("pienergy")) {
      return(new Double(getTotalPiEnergy()));
    } else if(t.equals("eigenvalue")) {
      return(getRealEigenValue());
    } else if(t.equals("eigenvector")) {
      return(getEigenVector());
    } else if(t.equals("orbitals")) {
      return(getHuckelOrbitalCoefficients());
    } else if(t.equals("electrondensity")) {
      return(new Double(getElectronDensity(id)));
    } else if(t.equals("pichargedensity")) {
      return(new Double(getElectronDensity(id)));
    } else if(t.equals("chargedensity")) {
      return(new Double(getChargeDensity(id)));
    } else if(t.equals("totalchargedensity")) {
      return(new Double(getChargeDensity(id)));

    } else if(t.equals("hmoorder")) {
      return(new int[] {getHMOElectrophilicOrder(id), getHMONucleophilicOrder(id)});
    } else if(t.equals("hmoorder:e")) {
      return(new Integer(getHMOElectrophilicOrder(id)));
    } else if(t.equals("hmoorder:n")) {
      return(new Integer(getHMONucleophilicOrder(id)));
    } else if(t.equals("hmolocalizationenergy")) {
      return(new double[] {getHMOElectrophilicEnergy(id), getHMONucleophilicEnergy(id)});
    } else if(t.equals("hmolocalizationenergy:e")) {
      return(new Double(getHMOElectrophilicEnergy(id)));
    } else if(t.equals("hmolocalizationenergy:n")) {
      return(new Double(getHMONucleophilicEnergy(id)));
    } else if(t.equals("hmopienergy")) {
      return(new Double(getHMOTotalPiEnergy()));
    } else if(t.equals("hmoeigenvalue")) {
      return(getHMORealEigenValue());
    } else if(t.equals("hmoeigenvector")) {
      return(getHMOEigenVector());
    } else if(t.equals("hmoorbitals")) {
      return(getHMOHuckelOrbitalCoefficients());
    } else if(t.equals("hmoelectrondensity")) {
      return(new Double(getHMOElectronDensity(id)));
    } else if(t.equals("hmochargedensity")) {
      return(new Double(getHMOChargeDensity(id)));
    } else {
      // A key accepted by checkType but without a branch here fails at this point.
      throw new PluginException("Unknown type: " + type);
    }
  }

  /**
   * Returns the result object as a string
   * @param type    result identifier
   * @param id      result id
   * @param result  the result object
   * @throws PluginException invalid result object
   */
  public String getResultAsString(Object type, int id, Object result) throws PluginException {
    // An Integer of -1 or a NaN Double is a missing marker from the atom getters and prints as an
    // empty string.
    if(result instanceof Integer) {
      int value = ((Integer)(result)).intValue();
      if(value == -1) {
        return("");
      } else {
        return("" + value);
      }
    } else if(result instanceof Double) {
      double value = ((Double)(result)).doubleValue();
      if(Double.isNaN(value)) {
        return("");
      } else {
        return(format(value));
      }
    } else if(result instanceof int[]) {
      int[] array = (int[])(result);
      // Combined orders print as "[e;n]" with a missing side left empty, so {2, -1} gives "[2;]"
      // and {-1, -1} gives an empty string.
      if((array[0] == -1) && (array[1] == -1)) {
        return("");
      } else if(array[0] == -1) {
        return("[;" + array[1] + "]");
      } else if(array[1] == -1) {
        return("[" + array[0] + ";]");
      } else {
        return("[" + array[0] + ";" + array[1] + "]");
      }
    } else if(result instanceof double[]) {
      // NaN entries become empty fields between the separators, so {1.0, NaN} prints the formatted
      // 1.0, a ";" and an empty field inside the brackets.
      double[] array = (double[])(result);
      StringBuffer sb = new StringBuffer();
      sb.append("[");
      for(int i = 0; i < array.length; i++) {
        if(Double.isNaN(array[i])) {
          sb.append("");
        } else {
          sb.append(format(array[i]));
        }

        if(i < (array.length - 1)) {
          sb.append(";");
        }
      }
      sb.append("]");
      return(sb.toString());
    } else if(result instanceof double[][]) {
      // Each row becomes its own bracketed group with no separator between groups, so two rows
      // print as "[a;b][c;d]".
      double[][] array = (double[][])(result);
      StringBuffer sb = new StringBuffer();
      for(int i = 0; i < array.length; i++) {
        double[] array1 = array[i];
        sb.append("[");
        for(int j = 0; j < array1.length; j++) {
          if(Double.isNaN(array1[j])) {
            sb.append("");
          } else {
            sb.append(format(array1[j]));
          }
          
          if(j < (array1.length - 1)) {
            sb.append(";");
          }
        }
        sb.append("]");
      }
      return(sb.toString());
    } else {
      throw new PluginException("Invalid result object type: " + result);
    }
  }

  /**
   * Returns all atoms result object as a string
   * @param type    result identifier
   * @param id      result id (atom id)
   * @param result  the result object
   * @throws PluginException invalid result object
   */
  public String getResultsAsString(Object type, int id, Object result) throws PluginException {
    String t = type.toString().toLowerCase();

    // Unlike getResultAsString, order values are shown one higher and joined by "|": {0, 2} gives
    // "1|3", {0, -1} gives "1" and {-1, -1} gives an empty string.
    if(t.equals("order") || t.equals("hmoorder")) {
      int[] array = (int[])(result);
      if(array[0] == -1 || array[1] == -1) {
        if(array[0] == -1) {
          if(array[1] == -1) {
            return("");
          } else {
            return("" + (array[1] + 1));
          }
        } else {
          return("" + (array[0] + 1));
        }
      } else {
        return("" + (array[0] + 1) + "|" + (array[1] + 1));
      }
    } else if(t.equals("order:e") || t.equals("order:n") || t.equals("hmoorder:e") || t.equals("hmoorder:n")) {
      // One-sided orders are shifted by one in the same way, and -1 gives an empty string.
      int value = ((Integer)(result)).intValue();
      if(value != -1) {
        return("" + (value + 1));
      } else {
        return("");
      }
    } else if(t.equals("localizationenergy") || t.equals("hmolocalizationenergy")) {
      double[] array = (double[])(result);
      // A missing side is dropped rather than left as an empty field, so only the present energy
      // is printed; when both are present they are joined by "|".
      if(Double.isNaN(array[0]) || Double.isNaN(array[1])) {
        if(!Double.isNaN(array[0])) {
          return(format(array[0]));
        } else if(!Double.isNaN(array[1])) {
          return(format(array[1]));
        } else {
          return("");
        }
      } else {
        return(format(array[0]) + "|" + format(array[1]));
      }
    } else if(t.equals("localizationenergy:e") || t.equals("localizationenergy:n") || t.equals("hmolocalizationenergy:e") || t.equals("hmolocalizationenergy:n")) {
      return(format(((Double)(result)).doubleValue()));
    } else {
      // Every other key falls back to the bracketed formatting of getResultAsString.
      return(getResultAsString(type, id, result));
    }
  }

  /**
   * Returns all atoms result object as a RGB value
   * @param type    result identifier
   * @param id      result id (atom id)
   * @param result  the result object
   * @throws PluginException invalid result object
   */
  public long getResultsAsRGB(Object type, int id, Object result) throws PluginException {
    String t = type.toString().toLowerCase();

    // The colour depends on which sides are present: one constant for electrophilic only, another
    // for nucleophilic only, a third long constant for both and 0 for neither.
    if(t.equals("order") || t.equals("hmoorder")) {
      int[] array = (int[])(result);
      if(array[0] == -1 || array[1] == -1) {
        if(array[0] == -1) {
          if(array[1] == -1) {
            return(0x000000);
          } else {
            return(0x0000ff);
          }
        } else {
          return(0xff0000);
        }
      } else {
        return(0xff00ff0000L);
      }
    } else if(t.equals("order:e") || t.equals("hmoorder:e")) {
      return(0xff0000);
    } else if(t.equals("order:n") || t.equals("hmoorder:n")) {
      return(0x0000ff);
    } else if(t.equals("localizationenergy") || t.equals("hmolocalizationenergy")) {
      double[] array = (double[])(result);
      if(Double.isNaN(array[0]) || Double.isNaN(array[1])) {
        if(!Double.isNaN(array[0])) {
          return(0xff0000);
        } else if(!Double.isNaN(array[1])) {
          return(0x0000ff);
        } else {
          return(0x000000);
        }
      } else {
        return(0xff00ff0000L);
      }
    } else if(t.equals("localizationenergy:e") || t.equals("hmolocalizationenergy:e")) {
      return(0xff0000);
    } else if(t.equals("localizationenergy:n") || t.equals("hmolocalizationenergy:n")) {
      return(0x0000ff);
    } else {
      // Keys not handled here defer to getResultAsRGB.
      return(getResultAsRGB(type, id, result));
    }
  }

  /**
   * Creates the result molecule.
   * Sets the atom labels and/or the molecule properties of the
   * results molecule.
   * @see #run
   */
  public Molecule getResultMolecule() throws PluginException {
    // Results are written onto getDisplayMolecule's molecule; each requested key either becomes a
    // molecule property named after the key or overwrites every atom's extra label and colour, so
    // with several per-atom keys the last one in types wins.
    Molecule mol = getDisplayMolecule();
    for(int i = 0; i < types.length; i++){
      Object type = types[i];
      if(getResultDomain(type) == MOLECULE) {
        // Molecule-wide results are fetched with id 0, which getResult ignores for those keys.
        mol.setProperty(type.toString(), getResultAsString(type, 0, getResult(type, 0)));
      } else {
        // The loop index j is passed as the result id, so each atom's value is fetched through
        // getAtomIndex(j) in the atom getters.
        for(int j = mol.getAtomCount()-1; j >= 0; --j) {
          Object o = getResult(type, j);
          String label = getResultsAsString(type, j, o);
          long rgb = getResultsAsRGB(type, j, o);
          mol.getAtom(j).setExtraLabel(label);
          mol.getAtom(j).setExtraLabelColor(rgb);
        }
      }
    }
    return(mol);
  }
}
