package beldetia.marvin.calculations;

import beldetia.calculations.Ionizer;
import beldetia.calculations.ProteinIonization;
import beldetia.calculations.training.TrainerUtils;
import beldetia.marvin.plugin.CalculatorPlugin;
import beldetia.marvin.plugin.PluginException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Calculates pKa values on acidic and basic centers of
 * a molecule and the micro species distribution over a given
 * range of pH.
 * 
 * 
 * <table border="0">
 *    <tr><td>PARAMETERS</td></tr>
 *    <tr><td>ions    </td><td>Max acceptable ionization sites count.  </td></tr>
 *    <tr><td>min     </td><td>Lower limit of basic range (pKa).	      </td></tr>
 *    <tr><td>max     </td><td>Upper limit of acidic range (pKa).	</td></tr>
 *    <tr><td>type    </td><td>Sorting and exporting mode:	     </td></tr>
 *    <tr><td> </td><td>&nbsp;&nbsp;pka       Sorted pKa values.  </td></tr>
 *    <tr><td> </td><td>&nbsp;&nbsp;acidic    Sorted acidic centers.  </td></tr>
 *    <tr><td> </td><td>&nbsp;&nbsp;basic     Sorted basic centers.	 </td></tr>
 *    <tr><td> </td><td>&nbsp;&nbsp;msdistr   Micro species distribution.</td></tr>
 *    <tr><td>mscalc  </td><td>mscalc  Displays micro species distribution vs. pH.	</td></tr>
 *    <tr><td>step    </td><td>Step of pH.	</td></tr>
 *    <tr><td>lower   </td><td>Lower limit of pH.		</td></tr>
 *    <tr><td>upper   </td><td>Upper limit of pH. </td></tr>
 *    <tr><td>calcalways  </td><td>Obsolete. Equivalent to model=large.</td></tr>
 *    <tr><td>model   </td><td>Calculation model:&nbsp;&nbsp;'small' or 'large'. <br>
 * 		Preset: small.</td></tr>
 *    <tr><td>mode  </td><td>The mode of pKa calculation.<br>Can be set to micro to calculate only the micro pKa values.<br>If this is set, all the other macro specific options are
 *                       ignored.</td></tr>
 *    <tr><td>temperature </td><td>Specifies the temperature for pKa calculation. The expected value is in Kelvin.<br>Preset=298.</td></tr>
 *    <tr><td>considertautomerization</td><td>Specifies that only the major tautomeric form to be taken into account.<br>Preset=false.</td></tr>
 *	  <tr><td>correctionlibrary</td><td>Specifies the file path of a compressed library of correction vectors.<br>Preset=null.</td></tr>
 *	  <tr><td>usecorrectionlibrary</td><td>Specifies that a default or custom library of correction vectors is to be applied on the results.<br>Preset=false.</td></tr>  
  </table>
 * 
 */
public class pKaPlugin extends CalculatorPlugin {
    
	private static final String WARNING = "No ionizable atoms found.";
    
  /**  
   *   Constant representing acidic dissociation mode. 
   */
  public static final int ACIDIC = -1;
  
  /**  
   *   Constant representing basic dissociation mode. 
   */
  public static final int BASIC = 1;
	
  
  /**  
   *   Micro species distribution type constant. 
   */  
  public static final String TYPE_DISTR = "msdistr";
	  
  /**  
   *   Constant defining the static pKa prefix type. 
   */
  public static final int STATICpKaPREFIX = 1;
  
  /**  
   *   Constant defining the dynamic pKa prefix type. 
   */
  public static final int DYNAMICpKaPREFIX = 2;
  
  /**
   * Tokens of the type property are checked against this list.
   */
  private static String[] TYPE_RANGE = {"pka", "acidic", "basic", TYPE_DISTR};
  
  /**  
   *  Default maximal number of ionizable atoms.
   */
  public static final int DEF_MAXIONS = 8;

  /**  
   *  Default temperature (298 degrees Kelvin)
   */
  public static final double DEF_TEMPERATURE = 298.0;

  /**  
   *  Value of model type small defined for pKaPlugin and Ionizer.
   */
  public static final int MODEL_SMALL = 0;
  
  /**  
   *  Value of model type large defined for pKaPlugin and Ionizer.
   */
  public static final int MODEL_LARGE = 1;  

  /**
   * The default pH scan runs from 0 to 14 in steps of 0.2.
   */
  private static final double  DEF_LOWER = 0.;
  private static final double  DEF_UPPER = 14.;
  private static final double  DEF_STEP = 0.2;
  
  /**
   * The prefix string for compressed pKa correction library Ids.
   */
  private static final String PKA_CORRECTION_LIBRARY_ID_PREFIX = "pka:";
  
	//////////////////////////////////////////////////////////////////////////////////	
	
	
	private Ionizer ionizer = null;
	
	private ProteinIonization proteinIonization = null;
	
	/**
	 * Until setParameters is called, only pKa values are reported.
	 */
	private Object[] types = {"pKa"};
	
	/**
	 * With these defaults no pKa value is excluded by the limits.
	 */
	private double minB = -Double.MAX_VALUE;
	private double maxA = Double.MAX_VALUE;
	
	private boolean mscalc = true;	
	
	private int model = MODEL_SMALL;
	
	private boolean currentOverflowCalc = false;
	
	private boolean considerTautomerization = false;
	
	///////////////////////////////////////////////////////////////////////////////////

	/**
	 * Initializes a plugin instance with Ionizer algorithm.
	 */
	public pKaPlugin() {
		ionizer = new Ionizer();
		proteinIonization = new ProteinIonization();
	}

	
	/**
	 *  Returns the product name of the calculator plugin set.
	 */
	public String getProductName()
	{
		return "Protonation Plugin Group";
	}
	
    
  /**
	 *  Sets the ProgressMonitor object for registering calculation progress.
	 */
	public void setProgressMonitor(MProgressMonitor progressMonitor) { 
		// Only the ProteinIonization path receives the progress monitor.
		proteinIonization.setProgressMonitor(progressMonitor);
	}
	
	///////////////////////////////////////////////////////////////////////////////////
	
	
	/**
	 *  Sets calculation parameters.
	 * 
	 * <table border="0">
	 *    <tr><td>PARAMETERS</td></tr>
	 *    <tr><td>ions    </td><td>Max acceptable ionization sites count.  </td></tr>
	 *    <tr><td>min     </td><td>Lower limit of basic range (pKa).	      </td></tr>
	 *    <tr><td>max     </td><td>Upper limit of acidic range (pKa).	</td></tr>
	 *    <tr><td>type    </td><td>Sorting and exporting mode:	     </td></tr>
	 *    <tr><td> </td><td>&nbsp;&nbsp;pka       Sorted pKa values.  </td></tr>
	 *    <tr><td> </td><td>&nbsp;&nbsp;acidic    Sorted acidic centers.  </td></tr>
	 *    <tr><td> </td><td>&nbsp;&nbsp;basic     Sorted basic centers.	 </td></tr>
	 *    <tr><td> </td><td>&nbsp;&nbsp;msdistr   Micro species distribution.</td></tr>
	 *    <tr><td>mscalc  </td><td>mscalc  Displays micro species distribution vs. pH.	</td></tr>
	 *    <tr><td>step    </td><td>Step of pH.	</td></tr>
	 *    <tr><td>lower   </td><td>Lower limit of pH.		</td></tr>
	 *    <tr><td>upper   </td><td>Upper limit of pH. </td></tr>
	 *    <tr><td>calcalways  </td><td>Obsolete. Equivalent to model=large.</td></tr>
	 *    <tr><td>model   </td><td>Calculation model:&nbsp;&nbsp;'small' or 'large'. <br>
	 * 		Preset: small.</td></tr>
	 *    <tr><td>mode  </td><td>The mode of pKa calculation.<br>Can be set to micro to calculate only the micro pKa values.<br>If this is set, all the other macro specific options are 
	 *                       ignored.</td></tr>
	 *    <tr><td>temperature </td><td>Specifies the temperature for pKa calculation. The expected value is in Kelvin.<br>Preset=298.</td></tr>
	 *    <tr><td>considertautomerization</td><td>Specifies that only the major tautomeric form to be taken into account.<br>Preset=false.</td></tr>
   *    <tr><td>correctionlibrary</td><td>Specifies the file path of a compressed library of correction vectors.<br>Preset=null.</td></tr>
   *	  <tr><td>usecorrectionlibrary</td><td>Specifies that a default or custom library of correction vectors is to be applied on the results.<br>Preset=false.</td></tr>	
   * 	</table>
   * 					 
	 */
	public void setParameters(Properties p) throws PluginException {
	    
  	setDoublePrecision(p.getProperty("precision"));
  	
  	// This only ever switches to the large model, never back to small. A model set earlier stays
  	// unless "large" or calcalways is given.
  	if ("true".equalsIgnoreCase(p.getProperty("calcAlways")) ||
  			"true".equalsIgnoreCase(p.getProperty("calcalways")) ||
  			"large".equalsIgnoreCase(p.getProperty("model"))) {
  			
  		setModel(MODEL_LARGE);
  	}
  	
  	String mode = p.getProperty("mode");
  	boolean bMicro = false;
  	
  	if ((mode != null) && mode.equalsIgnoreCase("micro")) bMicro = true;
  	
  	int maxCount = DEF_MAXIONS;

  	String tmp = p.getProperty("ions");

  	// Negative counts are clamped to 0. Non-numeric text makes Integer.valueOf throw
  	// NumberFormatException.
  	if (tmp != null && tmp.length() > 0) {
  	  maxCount = (Integer.valueOf(tmp)).intValue();
  	  if (maxCount < 0)
  		maxCount = 0;
  	}

  	// A missing or empty min resets the basic limit to unbounded, overriding an earlier
  	// setBasicpKaLowerLimit call. The same applies to max.
  	tmp = p.getProperty("min");
  	if (tmp != null && tmp.length() > 0) {
  		minB = (Double.valueOf(tmp)).doubleValue();
  	} else {
  		minB = -Double.MAX_VALUE;
  	}

  	tmp = p.getProperty("max");
  	if (tmp != null && tmp.length() > 0) {
  		maxA = (Double.valueOf(tmp)).doubleValue();
  	} else {
  		maxA = Double.MAX_VALUE;
  	}
  		  

  	double temperature = DEF_TEMPERATURE;
  	tmp = p.getProperty("temperature");
  	
  	if (tmp != null && tmp.length() > 0) {
  	  temperature = (Double.valueOf(tmp)).doubleValue();
  	}
  	
  	ionizer.setmicropKaCalc(bMicro);
  	ionizer.setMaxIons(maxCount);
  	ionizer.setAcidicpKaUpperLimit(maxA);
  	ionizer.setBasicpKaLowerLimit(minB);
  	ionizer.setTemperature(temperature);
  	
  	proteinIonization.setAcidicpKaUpperLimit(maxA);
  	proteinIonization.setBasicpKaLowerLimit(minB);
  	
  	int prefixType = DYNAMICpKaPREFIX;
	  // An absent prefix property counts as "static". Any other value selects the dynamic prefix.
	  if (p.getProperty("prefix", "static").equalsIgnoreCase("static")) {
		  prefixType = STATICpKaPREFIX;
	  } 
	  
	  ionizer.setpKaPrefixType(prefixType);
	  proteinIonization.setpKaPrefixType(prefixType);
	  
	    
  	// The pH scan is reset on each call and stays off in micro mode, so lower, upper and step are
  	// read only for macro calculations with mscalc=true.
  	mscalc = false;
  	
  	if (!bMicro) {  	
  		  mscalc = "true".equalsIgnoreCase(p.getProperty("mscalc"));
  		  
  			if (mscalc) {
  			  double lower = DEF_LOWER;
  			  tmp = p.getProperty("lower");
  		
  			  if (tmp != null && tmp.length() > 0) {
  				  lower = (Double.valueOf(tmp)).doubleValue();
  			  }
  			
  			  double upper = DEF_UPPER;
  			  tmp = p.getProperty("upper");
  		  
  			  if (tmp != null && tmp.length() > 0) {
  				  upper = (Double.valueOf(tmp)).doubleValue();
  			  }		  
  		  
  			  // Reversed limits are swapped, so lower=14, upper=0 scans 0 to 14.
  			  if (upper < lower) {
  				  double tmp2 = lower;
  				  lower = upper;
  				  upper = tmp2;			 
  			  }

  			  double step = DEF_STEP;
  			  tmp = p.getProperty("step");
  		  
  			  if (tmp != null && tmp.length() > 0) {
  				step = (Double.valueOf(tmp)).doubleValue();
  				
  				// A negative step is used as its absolute value. A zero step is accepted only when
  				// lower equals upper, i.e. a single pH point.
  				if (step < 0) {
  					step = -step;
  				} else if (step == 0 && lower != upper) {
  					throw new PluginException("Step size is zero.");
  				}
  			  }
  		  
  			  ionizer.setpHL(lower);
  			  ionizer.setpHU(upper);
  			  ionizer.setpHS(step);
  			  proteinIonization.setpHL(lower);
  			  proteinIonization.setpHU(upper);
  			  proteinIonization.setpHS(step);
  			}
  	}
	
  	ionizer.setMspHCalc(mscalc);
  
  	tmp = p.getProperty("type");
  
  	// Without a type property only pKa values are produced.
  	if (tmp == null) {
  		tmp = "pKa";
  	}

  	int st=0;
  	
  	if (mscalc) {
  		st = 1;
  	}
  			
  	StringTokenizer stok = new StringTokenizer(tmp, ",");

  	// One extra slot is reserved when mscalc is on, because TYPE_DISTR is appended after the
  	// user-given types.
  	types = new Object[stok.countTokens() + st];
  	
  	int i=0;
  
  	while (stok.hasMoreTokens()) {
  		String tok = stok.nextToken();
  		checkType(tok, TYPE_RANGE);
  		types[i++] = tok;
  	}
  
  	if (mscalc) {
  		types[i] = TYPE_DISTR;
  	}
	
	// Both property names switch on the major tautomer option.
	setConsiderTautomerization("true".equalsIgnoreCase(p.getProperty("considertautomerization")) ||
							   "true".equalsIgnoreCase(p.getProperty("majortautomer")));
	
	useCorrectionLibrary("true".equalsIgnoreCase(p.getProperty("usecorrectionlibrary")));
	
	// An absent correctionlibrary passes null.
	setCorrectionLibrary(p.getProperty("correctionlibrary"));
	
  }
    
  /**
	 *  Turns on/off using the pKa correction library.
	 */
	public void useCorrectionLibrary(boolean bUse) {
        ionizer.useCorrectionLibrary(bUse);
    }
	
	/**
	 *  Sets a custom file path for searching the compressed pKa correction library.
	 */
	public void setCorrectionLibrary(String filePath) {
        ionizer.setCorrectionLibrary(filePath);
    }
    
	/**
	 * Returns a list of the identifiers of all the available compressed pKa correction libraries.  
	 */
    public static String[] getCorrectionLibraryIds() {
        // Only ids with the "pka:" prefix are kept, with the prefix removed: "pka:custom" gives
        // "custom".
        List allIds = Arrays.asList(TrainerUtils.getTrainingIds());
        List pkaCorrectionLibraryIds = new ArrayList();
        Iterator itr = allIds.iterator();
        while (itr.hasNext()) {
            String id = (String)itr.next();
            if (id.startsWith(PKA_CORRECTION_LIBRARY_ID_PREFIX)) {
                pkaCorrectionLibraryIds.add(id.substring(PKA_CORRECTION_LIBRARY_ID_PREFIX.length()));
            }
        }
        String[] ids = new String[pkaCorrectionLibraryIds.size()];
        pkaCorrectionLibraryIds.toArray(ids);
        return ids;
    }
    
  /**  
   *   Sets calculation model.<br>
   * @param b if true, only the micro pKa values are calculated.
   *
   */
  public void  setMicropKaCalc(boolean b) {
  	ionizer.setmicropKaCalc(b);
  }  
  
    
  /**  
   *   Obsolete. Switches between Marvin pKa small and large model options
   *  @param larges if true, the large model is used.
   */  
  public void setCalcAlways(boolean larges) {
    setModel(larges ? MODEL_LARGE:MODEL_SMALL);
  }  


  /**  
   *   Changes between Marvin pKa model options (small uses usual calculations for small molecules with a few pKa points, large uses a model applicable for large molecules with macroscopic pKa-s)
   * @param model preset on class level
   * @see #MODEL_SMALL    
   * @see #MODEL_LARGE    
   */
  public void setModel(int model) {
  	this.model = model;
  } 
  
    
  /**  
   *   Sets maximal number of ionizable centers. 
   */
  public void setMaxIons(int maxCount) {
  	ionizer.setMaxIons(maxCount);
  }
  
    
  /**
   *   Sets lowest acceptable basic pka.
   */
  public void setBasicpKaLowerLimit(double minValue) {
   	ionizer.setBasicpKaLowerLimit(minValue);
  	proteinIonization.setBasicpKaLowerLimit(minValue);
  }

  					
  public void setAcidicpKaUpperLimit(double maxValue) {
   	ionizer.setAcidicpKaUpperLimit(maxValue);
  	proteinIonization.setAcidicpKaUpperLimit(maxValue);
  }

  
  /**
   *   Sets the temperature of calculation done.
   * @param temp specified in Kelvin degree.
   */
  public void setTemperature(double temp) {
  	ionizer.setTemperature(temp);
  }
  
      
  /**  
   *   Sets the lower limit of pH studied.
   * @param value should be less than upper limit.
   */
  public void setpHLower(double value) {
  	// Setting any pH limit or step also turns the pH scan on.
  	ionizer.setpHL(value);
  	proteinIonization.setpHL(value);
  	setMsCalc(true);
  }


  /**  
   *   Sets the upper limit of pH studied.
   */
  public void setpHUpper(double value) {
   	ionizer.setpHU(value);
  	proteinIonization.setpHU(value);
  	setMsCalc(true);
  }
  

  /**  
   *   Sets the step of pH studied.
   * @param size should be positive.
   */
  public void setpHStep(double size) {
   	ionizer.setpHS(size);
  	proteinIonization.setpHS(size);
  	setMsCalc(true);
  }

    
  /**  
   *   Sets the only pH where the micro species distribution 
   * will be calculated.
   */
  public void setpH(double pH) {
   	// The upper limit is 1.0 above pH and the step is 2.0, which exceeds the range. Only pH itself
   	// is studied: for 7.4 the range is 7.4 to 8.4 and the next point, 9.4, lies outside. Only the
   	// Ionizer receives this range.
   	ionizer.setpHL(pH);
  	ionizer.setpHU(pH + 1.0);
  	ionizer.setpHS(2.0);
  	setMsCalc(true);
  }
  

  /**  
   *   Sets pH calculation mode.
   * @param value if true, use pH scale for species calculation.
   */
  public void setMsCalc(boolean value) {
   	mscalc = value;
   	ionizer.setMspHCalc(mscalc);
  }


  /**
   * Says whether pH is used for ionizer calculations or not.
   * 
   */
  protected boolean isMsCalc() {
    return mscalc;
  }
  
    
  /**  
   *   Sets the prefix that pka values are labeled with.
   * @see #STATICpKaPREFIX    
   * @see #DYNAMICpKaPREFIX    
   */
  public void setpKaPrefixType(int type) {
  	ionizer.setpKaPrefixType(type);
  	proteinIonization.setpKaPrefixType(type);
  }
  
  
  /**  
   * @return the defined prefix type for pKa value
   */  
  public int getpKaPrefixType() {
    return  ionizer.getpKaPrefixType();
  }


  /**
   * Sets if only the major tautomer 
   * will be ionized.
   */
  public void setConsiderTautomerization(boolean b) {
    considerTautomerization = b;
  }

    
  public void setTakeMajorTatomericForm(boolean b) {
    setConsiderTautomerization(b);
  }
  
  	    
  /**
   * If the option "Consider the major tautomeric form" is set,
   * modifies the structure to its most probable tautomeric form.
   * Overrides CalculatorPlugin.createModifiedInputMolecule()
   */
  protected final Molecule createModifiedInputMolecule(Molecule mol) 
      throws PluginException {
        
    if (considerTautomerization) {
      // The first structure of the tautomer run, the canonical form without partial
      // neutralization, replaces the input. It is standardized before the calculation.
      TautomerizationPlugin tautomerPlugin = new TautomerizationPlugin();
      tautomerPlugin.setLicenseEnvironment("LicenseEnvironmentForPartitioningPluginGroup");
      
      tautomerPlugin.setMolecule(mol);
      tautomerPlugin.setWigglyBondVisibility(false);
      tautomerPlugin.setTakeCanonicalForm(true);
      tautomerPlugin.setTakePartialNeutralization(false);
      
      tautomerPlugin.run();
      
      Molecule modifiedMol = tautomerPlugin.getStructure(0);
      standardize(modifiedMol);
      return modifiedMol;
    } else {
      return mol;
    }        
  }
  
    
  /**
   * Overrides the checkMolecule method of the
   * parent class.
   */
  public void checkMolecule(Molecule mol) throws PluginException {
    super.checkMolecule(mol);
    // Molecules with R-groups are rejected after the parent class checks.
    if (isRgrouped(mol)) {
      throw new PluginException("Calculation is not defined for molecules with R-groups.");
    }
  }
  
  ////////////////////////////////////////////////////////////////////////////
	
	
	protected void setInputMolecule(Molecule mol) throws PluginException {
		ionizer.setMolecule(mol);
	}
	
	///////////////////////////////////////////////////////////////////////////////////	
	/**  
   * Run calculation. Call after setting the molecule
	 */
	public boolean run() throws PluginException {
		
		checkLicense();
		
	  // The large model flag is passed as a boolean on every run, so setModel takes effect on the
	  // next run.
	  ionizer.setModelType((model == MODEL_LARGE) ? true : false);
	  ionizer.calculatepKa();	
	  
	  // The overflow path is used only with the large model and only when the Ionizer reports more
	  // ionizable sites than allowed. Every result getter below switches on this flag, so it must
	  // be set before any of them is read.
	  currentOverflowCalc = (model == MODEL_LARGE) && ionizer.getIonOverflowStatus();
	  
	  if (currentOverflowCalc) {
	    // ProteinIonization works on the Ionizer's molecule and the same correction library. Its
	    // results therefore share the Ionizer's atom indexing.
	    proteinIonization.setMolecule(ionizer.getMolecule());
      proteinIonization.setCorrectionLibraryAbsolutePath(ionizer.getCorrectionLibraryAbsolutePath());
	    proteinIonization.calcMacropKa();
		  
		  // The macro species distribution is computed only when pH scanning is on. Otherwise
		  // distribution getters have no data to read in overflow mode.
		  if (mscalc) {
		    proteinIonization.calcMacroSpeciesDistribution();
		  }
	  }
	  
		// false signals a critical error in the Ionizer; getErrorMessage gives the text.
		return !ionizer.getCriticalErrorFlag();
	}
	
	
	/**
	 * Tells how many basic forms (microspecies) exist.
	 *
	 */
	public int getMsCount() {
	  return (currentOverflowCalc) ? 
	  		proteinIonization.getMacroSpeciesCount() : ionizer.getMicroSpeciesCount();
	}


	/**
	 * Extracts one of the basic forms (microspecies)
	 * and returns it as a molecule.
	 * 
	 * @param index the index of the given microspecies
	 * 
	 *  
	 */
	public Molecule getMsMolecule(int index) {
	  // The overflow path has no species structures, so null is returned there.
	  return (currentOverflowCalc) ? 
	      null : ionizer.getMspHMolecule(index);
	}

		
	/**
	 * Returns the fraction of the selected
	 * species at the first studied pH point.
	 *   
	 * @param index is the number of the requested microspecies
	 * 
	 */
	public double getSingleMsDistribution(int index) {
	  // Element 0 is the lowest studied pH, since pH points are kept sorted.
	  return (currentOverflowCalc) ?
				proteinIonization.getMacroSpeciesDistribution(index)[0] : ionizer.getMspH(index)[0];
	}


	/**
	 * Returns the studied pH points in sorted form.
	 * 
	 */
	public double[] getpHs() {
	  return (currentOverflowCalc) ? 
	  		proteinIonization.getpHPoints() : ionizer.getpH();
	}
	
	
	/**
	 * Returns the distribution of the selected
	 * species at the studied pH points. Corresponds
	 * the phs returned by getpHs().
	 * 
	 * @param index is the number of the requested micro species
	 *  
	 */
	public double[] getMsDistribution(int index) {
	  return (currentOverflowCalc) ? 
        proteinIonization.getMacroSpeciesDistribution(index) : ionizer.getMspH(index);
	}
	
	
	/**
	 * Returns the distribution data
	 * for all the species in double[i][j] format.
	 * I: species ID, j: pH points.
	 *  
	 */
	public double[][] getMsDistributions() {
	  
	  int msCount = getMsCount();
	  double[][] ret = new double[msCount][];
	  
	  for (int i=0; i<msCount; i++) {
	    ret[i] = getMsDistribution(i);
	  }
	  
	  return ret;
	}
	
		
	/**
	 * Returns the dissociation constant
	 * of the specified atom. If the atom is
	 * not ionizable, return Double.NaN.
	 * 
	 * @param atomIndex is the number of the specified atom
	 * 
	 */
	public double getpKa(int atomIndex) {
		// -1 means the atom has no internal index, so NaN is returned without asking either
		// calculator.
		int i = getAtomIndex(atomIndex);
		
		if (i == -1) {
			return Double.NaN;
		}
		
	  return (currentOverflowCalc) ?
			proteinIonization.getMacropKa(i) : ionizer.getpKa(i);
	}


	/**
	 * Returns the dissociation constant of an atom if it exists for the requested type.
	 * If the atom has dissociation but not of the requested type, returns Double.NaN.
	 * If the requested atom doesn't have dissociation, returns Double.NaN.
	 * 
	 * @param atomIndex specified atom index
	 */
	public double getpKa(int atomIndex, int dissType) {
		int i = getAtomIndex(atomIndex);
		
		if (i == -1) {
			return Double.NaN;
		}
		
	  return (currentOverflowCalc) ?
	  		proteinIonization.getMacropKa(i, dissType) : ionizer.getpKa(i, dissType);
	}
	

	/**
	 * Getter method for the calculated dissociation constants of an atom for a specific calculation mode.
	 * Null value can be obtained if the atom doesn't have dissociation of the requested type.
	 * 
	 * @param origIndex the original index of the atom from the structure partitioning object.
	 * @param type the calculation mode for which the values have to be returned.
	 * @return a list of calculated constants, or null if there are no values of the requested type.
	 */
	public double[] getpKaValues(int origIndex, int type) {
		int i = getAtomIndex(origIndex);
		
		if (i == -1) {
			return null;
		}
        
	    return (currentOverflowCalc) ? 
	     		proteinIonization.getpKaSet(i, type) : ionizer.getpKaSet(i, type);
	}
	
        
	/**
	 * @return ACIDIC, BASIC or 0 representing the calculation mode in which
	 * the atom was ionized. For atoms not being calculated 0 is returned.
	 */
	public int getpKaType(int index) {
		int i = getAtomIndex(index);
		
		if (i == -1) {
			return 0;
		}
		
	  int ret = (currentOverflowCalc) ?
               proteinIonization.getMacropKaType(i) : ionizer.getpKaType(i);
        
        // A type code of -2 is reported as 0, so callers only see ACIDIC, BASIC or 0.
        if (ret == -2) ret = 0;
        
    return ret;            
    
	}

	/**
   * @return the macro species charge specified by the msindex.
   */
  public int getMacroSpeciesCharge(int msindex) {
    // This always reads ProteinIonization, even when the last run did not take the overflow path.
    return proteinIonization.getMacroSpeciesCharge(msindex);
  }

	
	/**
	 * Returns whether the last calculation was done by the large model
	 * because of ion overflow.
	 * 
	 */
	public boolean isOverflowCalculation() {
	  return currentOverflowCalc;
	}
	
	
	/**
	 * Returns the error message, or an empty string if no error occured.
	 * 
	 */
	public String getErrorMessage() {
		String msg = "";
			
	  // The overflow message is given only for the small model, because the large model handles
	  // overflow through ProteinIonization.
	  if (model == MODEL_SMALL && ionizer.getIonOverflowStatus())
	    msg += "The number of ionizable atoms (" + 
	  			ionizer.getMaxIonsCounter() + ") exceeds the specified limit (" +
	        ionizer.getMaxIons() + ").";
	        
	  if (ionizer.getCriticalErrorFlag()) {
	  	if (msg.length() > 0) {
			msg += "\n";
	  	}
	  		
	    msg += "Inconsistent molecular structure.";
	  }	
     
	  return msg;
	}
	
  
	/**
	 *  Returns the warning message when no ionizable atom was found.
	 */
	public String getWarningMessage() {
		String msg = "";
	    // The warning is set only when no ionizable atom was found; otherwise it is empty.
	    if (ionizer.getIonizableAtomCount() == 0) msg = WARNING;
	    
	    return msg;
	}
	///////////////////////////////////////////////////////////////////////////////////////////
	
	public Object[] getResultTypes() {
	  return types;
	}


	public int getResultDomain(Object type) {
		String sType = type.toString();
		
	  // Domain 2 marks per-species data over pH. Domain 1 marks per-atom values, which
	  // getResultMolecule writes as atom labels.
	  return (sType.equalsIgnoreCase(TYPE_DISTR)) ? 
				MOLECULE : ATOM;
	}


	public int getResultCount(Object type) {
		String sType = type.toString();
		
	  // Distribution results are indexed by species, all others by atom.
	  return (sType.equalsIgnoreCase(TYPE_DISTR)) ? 
	  		getMsCount() : getAtomCount();
	}

	
	public Object getResult(Object type, int index) throws PluginException {
	  
	  String sType = type.toString();
	  
	  if (sType.equalsIgnoreCase(TYPE_DISTR)) {
	    // The pair holds the pH points and the matching fractions of one species, in that order.
	    return new double [][] {getpHs(), getMsDistribution(index)};
	  } 	
	  
	  double ret = Double.NaN;  
	  
	  if (sType.equalsIgnoreCase("pKa")) {
	    ret = getpKa(index);
	  } else if (sType.equalsIgnoreCase("acidic")) {
	    double [] tmp = getpKaValues(index, ACIDIC);
	    // Only the first acidic or basic value of the atom is returned; NaN when it has none.
	    ret = (tmp != null) ? tmp[0] : Double.NaN;
	  } else if (sType.equalsIgnoreCase("basic")) {
	    double [] tmp = getpKaValues(index, BASIC);
	    ret = (tmp != null) ? tmp[0] : Double.NaN;
	  } else {
	  	
			throw new PluginException("Unknown type: " + type);
	  } 
	  
	  return new Double(ret);
	}

	
	/**
	 * Special method:<ul>
	 * <li>type could be "acidic" or "basic",
	 * <li>index is the order of the acidic or basic center to be returned.
	 * </ul>
	 */
	public Object getResult(Object type, String index) throws PluginException {
	    
	  int origIndex;
        
	  try  {
	  	// A null index selects the first center.
	  	origIndex = (index != null) ? Integer.parseInt(index) : 1;
	  } catch (NumberFormatException e) {
			throw new PluginException("Argument string is not an order index: "
                                  + index);
	  }
       
	  // Any type other than "acidic" is treated as basic.
	  int dissType = ("acidic".equalsIgnoreCase(type.toString())) ? ACIDIC : BASIC;
	  
    
    // origIndex is a 1-based order. The array holds the first origIndex sorted values, and its
    // last element is the requested one, or NaN if there are fewer centers. origIndex must be at
    // least 1.
    double[] pKas = new double[origIndex];
    getMacropKaValues(dissType, pKas, null);
    
	  return  new Double(pKas[pKas.length-1]);
	}
	  
    

	public void getSortedValues(int type, double[] pKas, int[] siteIdx) throws PluginException {
	    getMacropKaValues(type, pKas, siteIdx);
	}
 
    
	/**
	 * Returns the first calculated dissociation constants in sorted order.
	 * 
	 * @param type Takes ACIDIC or BASIC constants only.
	 * @param values array filled with the first values of sorted dissociation constants;
	 * Double.NaN is left on an element to indicate invalid values.
	 * @param siteIndices if not null, filled with the atom indices of the sorted values.
	 */
	public void getMacropKaValues(int type, double[] values, int[] siteIndices) throws PluginException {
		
		// Every slot starts as NaN, so callers can tell unused slots apart when fewer values exist
		// than values.length.
		Arrays.fill(values, Double.NaN);
		
		ArrayList pKas = new ArrayList();
		ArrayList atoms = null;
		
		if (siteIndices != null) {
			Arrays.fill(siteIndices, -1);
			atoms = new ArrayList();
		}
		
		// Acidic values are sorted as they are and basic ones with their sign flipped; see the
		// restoring loop below.
		double sign = (type == ACIDIC) ? 1.0 : -1;

		for (int atom=0; atom<getAtomCount(); atom++) {
			
			double[] dPkas = getpKaValues(atom, type);
			
			if (dPkas != null) {
				for (int i = 0; i<dPkas.length; i++) {
					if (!Double.isNaN(dPkas[i])) {
						// NaN entries are skipped, so only real values take part in sorting and
						// site mapping.
						dPkas[i] *= sign;
						
						pKas.add(new Double(dPkas[i]));
						
						if (siteIndices != null) {
							atoms.add(new Integer(atom));
						}
					}
				}
			}
		}
		
		// The unsorted list is kept so each sorted value can be traced back to its atom through
		// the parallel atoms list.
		ArrayList sortedPkas = (ArrayList) pKas.clone();
		Collections.sort(sortedPkas);
		
		int i;
		
		for (i = 0; i<sortedPkas.size() && i<values.length; i++) {
			values[i] = ((Double)sortedPkas.get(i)).doubleValue();
			
			if (siteIndices != null && i<siteIndices.length) {
				// indexOf matches by Double.equals, so equal pKa values map to the first remaining
				// occurrence. Removing that entry from both lists keeps them aligned and sends the
				// next equal value to the next atom.
				int idx = pKas.indexOf(sortedPkas.get(i));
				siteIndices [i] = ((Integer)atoms.get(idx)).intValue();
				pKas.remove(idx);
				atoms.remove(idx);
			}
		}
		
		// Negating basic values before the ascending sort puts the highest basic pKa first. For
		// basic 3 and 9: -3, -9 sorts to -9, -3, which becomes 9, 3 here. Acidic values stay
		// ascending. The loop stops at the first NaN, so slots left unfilled keep NaN.
		for (i = 0; i<(values.length) && !Double.isNaN(values[i]); i++) {
			values[i] *= sign;
		}

		
	}

  
  private Molecule getMolecule() {
    return ionizer.getMolecule();
  }

    
  /**
   * This method uses the method {@link #getMacropKaValues(int, double[], int[])} to return
   * the dissociation constants of the requested mode of ionization in
   * sorted order in an appropriate array.
   * 
   * @param type ACIDIC or BASIC constant only are supported; for both directions
   * use the <code> getpKaValues </code> method.
   * @return array of the dissociation constants, or null if there are none.
   */
  public double[] getMacropKaValues(int type) throws PluginException {
    
    // Heavy atoms plus implicit hydrogens bound the number of acidic or basic values. Only the
    // leading non-NaN part is copied out, and null is returned when there is none.
    int atomCount = getMolecule().getAtomCount() + getMolecule().getImplicitHcount();
    double[] res = new double[atomCount];
    
    getMacropKaValues(type, res, null);
        
    int realCount = 0;
    
    while ((realCount < res.length) && !Double.isNaN(res[realCount])) {
        realCount++;
    }
    
    if (realCount == 0) return null;
    
    double[] res2 = new double [realCount];
    
    for (int i=0; i<res2.length; i++) {
        res2[i] = res[i];
    }
    
    return res2;
    
  }


	//////////////////////////////////////////////////////////////////////////////////	
	
	
	public String getResultAsString(Object type, int index, Object result)
		throws PluginException { 
	  
	  String ret = "";
	  
	  String sType = type.toString();
	  
	  if (sType.equalsIgnoreCase(TYPE_DISTR)) {
	    if (!(result instanceof double[][])) {
	      throw new PluginException("Result is not a double[][] object: " + result);
	    }
	    
		  ret = format((double[][])result, 3);
	  	
	  } else {
	    if (!(result instanceof Double)) {
	      throw new PluginException("Result is not a Double object: " + result);
	    }
	    
	    double val = ((Double) result).doubleValue();

	    // NaN becomes an empty string, so atoms without a value get no visible label.
	    ret = (Double.isNaN(val)) ? "" : format(val);
	  }
	  
	  return ret;
	}

    
	public String getResultsAsString(Object type, int index, Object result)
	throws PluginException { 
		
		String ret = "";
		String sType = type.toString();
		
		// For pka all values of an atom are listed: acidic ones comma-separated, then "|", then
		// basic ones, e.g. "4.20,9.80|2.10". The trailing comma is cut after each group.
		if (!sType.equalsIgnoreCase("pka")) {		  
			return getResultAsString(type, index, result);
		}
		
		double[] anions = getpKaValues(index, ACIDIC);
		double[] cations = getpKaValues(index, BASIC);
		
		if (anions != null) {
			for (int i=0; i< anions.length; i++) {
				ret += format(anions[i]) + ",";
			}
			
			ret = ret.substring(0, ret.length()-1);
		}
		
		if (cations != null) {
			if (ret.length() > 0) {
				ret += "|";
			}
			
			for (int i=0; i< cations.length; i++) {
				ret += format(cations[i]) + ",";
			}
			
			ret = ret.substring(0, ret.length()-1);
		}
		
		return ret;
	}
	
	
	public int getResultAsRGB(Object type, int index, Object result)
		throws PluginException {
	  
	  String sType = type.toString();
	  
	  if (sType.equalsIgnoreCase(TYPE_DISTR)) {
	    // Distribution results carry no color.
	    return 0;
	  }
	  
	  if (!(result instanceof Double)) {
	    throw new PluginException("Result is not a Double object: " + result);
	  }
	  
	  // red for acidic, blue for basic centers
	  switch (getpKaType(index)) {
  		case BASIC: return BLUE;
		case ACIDIC: return RED;
	  }  
	  
	  return 0;
	}

	
	public long getResultsAsRGB(Object type, int index, Object result)
	throws PluginException {
		
		String sType = type.toString();
		
		if (!sType.equalsIgnoreCase("pka")) {		  
			return getResultAsRGB(type, index, result);
		}
		
		boolean acidic = (getpKaValues(index, ACIDIC) != null);
		boolean basic = (getpKaValues(index, BASIC) != null);
		
		if (acidic && basic) {
			// two colors packed: blue in the upper 32 bits, red in the lower
			long col = 256L * 256 * 256 * 256;
			return col * BLUE + RED;
		} else if (acidic) {
			return RED;
		} else if (basic) {
			return BLUE;
		} 
		
		return 0L;
	}

  
    /**
     * Filters out micro species which are negligable.
     * 
     * @param res result to be tested
     * @return true is result is micro species below threshold
     */
    public boolean isNegligibleResult(Object type, int index, Object res) throws PluginException  {
        if (!type.toString().equalsIgnoreCase(TYPE_DISTR)) {
            return false;
        }
      
        if (!(res instanceof double[][])) {
          throw new PluginException(
            "Result is not a double[][] object: " 
            + res);
        }
      
        return isNegligible(((double[][])res)[1]);
    }

  
    /**
     * @param vals internal data of micro species distribution
     * @return if micro species is negligables
     */
    protected boolean isNegligible(double[] vals) {
        for (int i=0; i<vals.length; i++) {
            // A species counts as negligible only if its fraction stays below 0.1 at every pH
            // point. An empty array counts as negligible.
            if (vals[i] >= 0.1) return false;
        }
        
        return true;
    }   
  
    
	public Molecule getResultMolecule() throws PluginException {
	  
	  Molecule ret = getDisplayMolecule();

		for (int typeIndex=0; typeIndex < types.length; typeIndex++) {
			Object type = types[typeIndex];
			
		  // Only per-atom types become labels. When several such types are requested, each
		  // overwrites the label and color of the one before, so the last type wins.
		  if (getResultDomain(type) == ATOM) {
        for (int index = ret.getAtomCount()-1; index >= 0; index--) {
				  Object result = getResult(type, index);

				  String sResult = getResultsAsString(type, index, result);
				  long lRes = getResultsAsRGB(type, index, result);
            
				  ret.getAtom(index).setExtraLabel(sResult);
				  ret.getAtom(index).setExtraLabelColor(lRes);				
			  }            
		  }		
		}
	  
	  return ret;
	}
	
	
	/**
	 * Ionic groups are standardized on the dearomatized form, and the molecule is aromatized again
	 * afterwards.
	 */
	public void standardize(Molecule mol) {
  		mol.ungroupSgroups();
  		mol.implicitizeHydrogens(511);    	    
  		mol.dearomatize();
  		standardizeIonicGroups(mol);
  		mol.aromatize(1);
    }

}
