package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ConfigUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Ionizer
 * Calculates micro- and macroscopic pKa values, the microspecies of a molecule
 * and their pH dependent distribution.
 *
 * The number of ionizable sites taken into account for the microspecies
 * calculation is limited (see setMaxIons). Above this limit 2^n microspecies
 * information won't be available.
*/

public class Ionizer{
	public static final String PKA_PARAMETER_FOLDER_NAME = "calculations/training/";
	public static final String PKA_PARAMETER_FILE_SUFFIX = "pkadata";
	public static final String CONFIG_FOLDER_NAME = "config/";

    /** pKa training dir (zip file)*/
    String pKaDirectoryPath = null;
    /** Resonant tautomers of mol*/
    private Tautomerization res;
    /** Canonic resonant of mol*/
    private CanonicResonant canres;
    /** Basic pKa lower cutoff*/
    public double BCUTOFF = -10.0;
    /** Acidic pKa upper cutoff*/
    public double ACUTOFF = 20.0;
    /** Minimum Distribution Limit in pH Profile*/
    private double msdistLimit = 0.01;
    /**
     * Number of IonizableAtoms.
     * Can be change with setMaxIon method. If it is surpassed, macropkas can
     * only be calculated.
    */
    private int maxIons = 8;
    /** Number of IonizedAtoms*/
    private int ionizableAtomCount;
    /** Indexes of IonizedAtoms*/
    private int[] ionizedAtoms;
    /** Number of MicroSpecies*/
    public int microSpecCount;
    /** Micro Species coding */
    private int[] microSpec;
    /** Micro Species hierarchy information */
    private int[][] microSpecInfo;
    /** Ionization state of ionizedAtoms array atoms	1 basic site .  -1 acidic site. */
	private int[] ionizationState;
	/** Species Distribution Calculated flag */
	public boolean speciesDistribution = false;
	/** Calculation order of species */
    private int[] msOrd;
    /** Species Amount in pH optimum state */
    private double[] msdist = null;
    /** Logarithmic species amounts used for the species distribution calculation */
    private double[] msdistMan;
    /** Macroscopic pKas array */
    private double[] macropKa = null;
    /** 	-1-acidic
    			1-basic
    			0-neutral
    */
    private int[] macropKaType = null;
    /** Macroscopic ionized atom array */
    private int[] macropKaAtoms = null;
    public static final int ACIDIC = -1;
    public static final int BASIC = 1;
    public static final int UNKNOWN = 0;
	/** Predict pKa value */
	protected pKa pkalc;
	/** Molecule which has to be predicted */
	protected Molecule mol = null;
	/**	MicrospeciesCalculation flag */
	public boolean micropKaCalc = false;
	/**	Delta micro pKa array */
	private double[] logDInfok = null;
	/**	Delta micro pKa atom index array */
	private int[] logDInfoms = null;
	/**	Maximum ion number flag */
	public boolean ionOverflow = false;
	/**	Micro pKa values */
	private double[] microK;
	/**	Second macroscopic pKa values. */
	private double[] secondMacropKa;
	/**	Second macroscopic pKa type */
	private int[] secondMacropKaType;
	/** Largest possible ionizable atom count */
	public int maxIonCounter = 0;
	/** pHDistribution Array */
	private double[][] pHMsDist = (double[][]) null;
	/** pH dependent micro species calculated flag */
	private boolean mspHCalc = false;
	/** pH dependent micro species available */
	private boolean mspHAvailable = false;
	/** lower limit of pH range */
	private double pHLower = 0;
	/** upper limit of pH range */
	private double pHUpper = 14;
	/** pH Scanning Increase Unit */
	private double pHStepSize = 1;
	/** pHScanning Point Amount */
	private int pHStepCount;
	/** pHArray */
	private double[] pHPoints = (double[]) null;
	/** pH dependent macroscopic charge */
	private double[] mspH = null;
	/** Boolean Symmetric molecule flag */
	private boolean symmetric = false;
	/** Symmetric group array */
	int[] TO = null;
	/** pH dependent macrocharge distribution array */
	private double[] pHCharge = null;
	/** IsoelectricpH */
	public double pI = Double.NaN;
	private int pKaPrefixType = STATICpKaPREFIX;
	/**	Static Prefix Type: macropKa parameter sequence depends on ionization sites.	*/
	public static final int STATICpKaPREFIX = 1;
	/**	Dynamic Prefix Type: macropKa parameter sequence depends on pKa values.	*/
	public static final int DYNAMICpKaPREFIX = 2;
	private int logPHBondCounter = 0;
	double TOLERANCE = 0.001;
	private int acidCount = 0;
	private int baseCount = 0;
	double temp = 298;

	/** Molecule contains wrong valence hydrogen */
	boolean hValenceError;
	/** Molecule contains pyridine type error check variables */
	boolean aromaticAzaError;
	boolean repairabelAzaError;
	boolean notFixableAzaError;
	boolean fixableAzaError;
	/** Aromatic aza error types: 2 can't be repaired, 1 repaired, 0 no error */
	public static final int AZABUG = 2;
	public static final int FIXEDAZABUG = 1;
	public static final int NOAZABUG = 0;
	boolean saltEffect = false;
	/** DeProtonated salt exist flag */
	boolean saltExist = false;
	boolean covHydFlag;
	/** Current pH value */
	protected double majpH = 7.4;
	protected int aromType = -1;
	boolean largeModelAllowed = false;
	boolean largeModelRecomended = false;
	boolean isTautomerCalculation = false;
	Molecule molCopy;
	boolean logDFlag = false;
	/** Molecule Major microspecies calc flag */
	boolean majorMsCalc;
	boolean structureError;
	/** Molecule contains negatively charged carbon */
	boolean negativeCFlag;
	boolean createCenterInfo = false;
	/** pKa Center parameter file center atom index and parameter count array */
	int[][] center;
	/** pKa Center parameter types */
	String[][] molCenterParams;
	/** pKa Center parameter values */
	double[][] molCenterParamValue;
	/** Acidic pKa Correction factor */
	double[] ApKaCorrFactor;
	/** Basic pKa Correction factor */
	double[] BpKaCorrFactor;
	/** pKa Correction factor */
	double pKaCorFactor;
	/** symmetric molecules array. */
	int[][] symInfo;
		boolean reversStartOrder = false;
		boolean correctionInfoAvailable = false;
		/** parameter file index */
		int[][] fileInfo;
		/** pKa parameters (value and type) */
		String[][][] paramInfo = (String[][][]) null;
		/** center structure file index */
		int dirIndex;
		/** isIonizable atoms information calculation flag */
		boolean ionizableAtomInfoAvailable;
		/** pKa parameter calculation flag */
		boolean pkaTeach = false;
		/** pKa Parameter calculation LOOCV flag */
		boolean loocvFlag = false;
		boolean clear;
		/** count of microspecies below the distribution limit */
		int sortedMspCount;

		/**
	     * Set the molecule to predict.
	     * @param structure molecule object.
	     */
	public void setMolecule(Molecule structure) {
		this.molCopy = structure;
		this.mol = structure.cloneMoleculeWithDocument();
		this.hValenceError = false;
	}

	public boolean getSpecOrderFlag() {
		return speciesDistribution;
	}

	public Molecule getMolecule() {
		return molCopy;
	}

	public void setTemporarypKaDirectionPath( String dir )
	{		
		pKaDirectoryPath = dir;
		pkaTeach = true;
	}
	
	public void setLoocvFlag( boolean flag )
	{
		loocvFlag = flag;
	}
	
	/**
	 * Sets the correction library file by its absolute path.
	 * The correction is used only if the path is not null.
	 */
	public void setCorrectionLibraryAbsolutePath( String absPath ) {		
		this.pKaDirectoryPath = absPath;			
		createCenterInfo = pKaDirectoryPath != null ? true : false;	
	}
	
	/**
	 * Gets the path of the correction library.
	 * 
	 * @return the correction library's absolute path, or null if it is not set.
	 */
	public String getCorrectionLibraryAbsolutePath() {		
		return pKaDirectoryPath;
	}
	
	// searches the file in the user home dir, then in the config folder of the package
	private String convertToAbsolutePath( String p_filePath ) {
		if( !p_filePath.endsWith( "." + PKA_PARAMETER_FILE_SUFFIX ) )
			p_filePath += "." + PKA_PARAMETER_FILE_SUFFIX;
		
		String fileResult = ConfigUtils.getFilePathFromUserHomeDir( p_filePath );
        if ( fileResult == null ) {            
            fileResult = ConfigUtils.searchFileInMarvinPackageDir( CONFIG_FOLDER_NAME + p_filePath );            
        }
		
		return fileResult;
	}
	
	/**
	 * Sets the correction library of the calculator.
	 * The library has to be in the <b>calculations/training</b> folder.
	 * The file is searched in the user home directory, then in the
	 * config folder of the package.
	 * 
	 * @param fileName - the name of the library without its path and ".pkadata" extension: the
	 * training ID, which the training lowercases in the file name
	 */	
	public void setCorrectionLibrary( String fileName ) {
		if( fileName != null )		
			setCorrectionLibraryAbsolutePath( convertToAbsolutePath( PKA_PARAMETER_FOLDER_NAME + fileName.toLowerCase() ) );
	}	
	
	/**
	 * If the method is called with flag true, the calculation will check if the file
	 * is set. If the file is present, the calculation will consider its
	 * parameters.
	 * 
	 * If the flag is false, the calculation will not consider the file's parameters.
	 * <br>The default implementation will not consider the file's parameters.
	 * 
	 * @param flg boolean flag
	 */
	public void useCorrectionLibrary(boolean flg) {
		this.createCenterInfo = flg;
	}
	
	/**@return true if the calculations consider the correction library's parameters*/
	public boolean getCorrectionLibraryStatus(){
		return createCenterInfo;
	}
	
	/**
	 * Sets the limit of ionizable atoms.
	 *
	 * <br>By default the value is 8.
	 * Warning: Without ionization limit, 2^n microspecies information wont be
	 * available.
	 *
	 * @param ionLimit int value.
	 */
	public void setMaxIons(int ionLimit) {
		this.maxIons = ionLimit;
	}

	public int getMaxIons() {
		return this.maxIons;
	}

	public void setpKaPrefixType(int type) {
		this.pKaPrefixType = type;
	}

	/**
	 * @return the pKaPrefixType set
	 */
	public int getpKaPrefixType() {
		return this.pKaPrefixType;
	}

	/**
	 * Ionization Limit exceeded flag
	 *
	 * @return true if fixed ion count exceeded, false otherwise.
	 */
	public boolean getIonOverflowStatus() {
		return this.ionOverflow;
	}

	/**
	 * Large model flag. Inactive as default.
	 *
	 * @param flag boolean value
	 */
	public void setLargeModelFlag(boolean flag) {
		largeModelAllowed = flag;
	}

	/**
	 * @return true if the large model is allowed and the molecule has more
	 * ionizable sites than the ion limit.
	 */
	public boolean isLargeModelRecomended() {
		return largeModelRecomended;
	}

	/**
	 * @param flag calculation is a tautomer calculation
	 */
	public void setTautomerCalculationFlag(boolean flag) {
		this.isTautomerCalculation = flag;
	}

	/**
	 * @return true if a hydrogen valence error occurred.
	 */
	public boolean getHValenceError() {
		return this.hValenceError;
	}

	/**
	 * @return maximum available ion count
	 */
	public int getMaxIonsCounter() {
		return this.maxIonCounter;
	}

	/**
	 * Setting limit value for basic sites. Below this number
	 * sites cannot be interpreted as ionizable.
	 * Default value: -10
	 *
	 * @param value double value.
	 */
	public void setBasicpKaLowerLimit(double value) {
		BCUTOFF = value;
	}

	/**
	 * Setting limit value for acidic sites. Above this number
	 * sites cannot be interpreted as ionizable.
	 * Default value: 20
	 *
	 * @param value double value.
	 */
	public void setAcidicpKaUpperLimit(double value) {
		ACUTOFF = value;
	}

	/**
	 *  controls whether micro pKa calculation is required.
	 *  Default value: false.
	 *
	 * @param value boolean.
	 */
	public void setmicropKaCalc(boolean value) {
		this.micropKaCalc = value;
	}

	/**
	 *  Setting calculation temperature.
	 *  \n Default value: 298°K. (25°Celsius)
	 *
	 * @param value double.
	 */
	public void setTemperature(double value) {
		this.temp = value;
	}

	/**
	 * Gets the temperature used in the calculations in °Kelvin.
	 * <br>Default value: 298°K.
	 *
	 * @return double value
	 */
	public double getTemperature() {
		return temp;
	}

	/**
	 *  Get macroscopic pKa value by pKa index.
	 *
	 * @param value index of the pKa value.
	 */
	public double getMultypKa(int value) {
		if (pkalc.criticalError) return Double.NaN;
		return addTempCorrection(value, macropKa[value]);
	}

	/**
	 *  Get the pKa value of the given atom.
	 *
	 * @param value atom index.
	 * @return pKa value
	 */
	public double getpKa(int value) {
		if (pkalc.criticalError) return Double.NaN;
		int index = pkalc.pkaAtomIndex[value];
		if (index == -1) return Double.NaN;
		return addTempCorrection(index, this.macropKa[index]);
	}

	private int getAtomIndex(int iIndexMol) {
		for (int i = 0; i < pkalc.pkaAtomIndex.length; i++) {
			if (pkalc.pkaAtomIndex[i] == iIndexMol)
				return i;
		}
		return -1;
	}

	/**
	 * Get pKa value of specific atom and ionization type.
	 *
	 * @param value1 atom index.
	 * @param value2 type
	 * 		    1 : basic (charge +1/0) pKa value.
	 * 		   -1 : acidic (charge 0/-1) pKa value.
	 * @return double pKa value for specified atom and type.
	 */
	public double getpKa(int value1, int value2) {
		if (pkalc.criticalError) return Double.NaN;
		int index;
		try {
			index = pkalc.pkaAtomIndex[value1];
		} catch (ArrayIndexOutOfBoundsException ex) {
			return Double.NaN;
		}
		if (index == -1) return Double.NaN;
		double res = Double.NaN;
		if (value2 == this.macropKaType[index])
			res = this.macropKa[index];
		else if (!Double.isNaN(this.secondMacropKa[index]) && this.secondMacropKaType[index] == value2)
			res = this.secondMacropKa[index];

		return addTempCorrection(index, res);
	}

	/**
	 * Get the ionization type of the given atom.
	 *
	 * @param value atom index
	 * @return acidic/basic/unknown type.
	 */
	public int getpKaType(int value) {
		if (pkalc.criticalError) return UNKNOWN;
		int index = pkalc.pkaAtomIndex[value];
		if (index == -1) return UNKNOWN;
		else return this.macropKaType[index];
	}

	/**
	 * Get pKa set for specific atom and ionization type.
	 * @param value1 atom index.
	 * @param value2 type
	 *
	 * type:	1 : basic (charge +1/0) constants
	 *			-1 : acidic (charge 0/-1) constants.
	 */
	public double[] getpKaSet(int value1, int value2) {
		if (pkalc.criticalError) return null;
		double[] res = (double[]) null;
		int index = pkalc.pkaAtomIndex[value1];
		if (index == -1) return (double[]) null;
		double[] resArray = {0, 0, 0, 0};
		resArray[0] = Double.NaN;
		resArray[1] = Double.NaN;
		resArray[2] = Double.NaN;
		resArray[3] = Double.NaN;
		int counter = 0, charge = 0;
		if (this.pKaPrefixType == DYNAMICpKaPREFIX) {
			if (Double.isNaN(this.macropKa[index]) && Double.isNaN(this.secondMacropKa[index]))
				return res;
			charge = this.getMolecule().getAtom(value1).getCharge();
			if (this.pkalc.aMultiplicity[index] == 1) {
				if (this.macropKaType[index] == value2) {
					resArray[0] = this.macropKa[index];
					counter++;
					resArray[0] = addTempCorrection(index, resArray[0]);
					if (!Double.isNaN(this.secondMacropKa[index]) && charge != 0) {
						resArray[1] = this.secondMacropKa[index];
						counter++;
						resArray[1] = addTempCorrection(index, resArray[1]);
					}
				} else if (this.secondMacropKaType[index] == value2 && charge == 0) {
					resArray[0] = this.secondMacropKa[index];
					counter++;
					resArray[0] = addTempCorrection(index, resArray[0]);
				}
			} else if (this.pkalc.aMultiplicity[index] == 2) {
				if (this.macropKaType[index] == value2) {
					resArray[0] = this.macropKa[index];
					counter++;
					resArray[0] = addTempCorrection(index, resArray[0]);
					if (this.macropKaType[index + 1] == value2) {
						resArray[counter] = this.macropKa[index + 1];
						counter++;
						resArray[counter - 1] = addTempCorrection((index + 1), resArray[counter - 1]);
					}
					if (!Double.isNaN(this.secondMacropKa[index]) && charge != 0) {
						resArray[counter] = this.secondMacropKa[index];
						counter++;
						resArray[counter - 1] = addTempCorrection(index, resArray[counter - 1]);
					}
				} else if (this.macropKaType[index + 1] == value2) {
					resArray[0] = this.macropKa[index + 1];
					counter++;
					resArray[0] = addTempCorrection((index + 1), resArray[0]);
				}
				if (this.secondMacropKaType[index] == value2 && charge == 0) {
					resArray[counter] = this.secondMacropKa[index];
					counter++;
					resArray[counter - 1] = addTempCorrection(index, resArray[counter - 1]);
				}
			}
		} else if (this.pKaPrefixType == STATICpKaPREFIX) {
			if (this.pkalc.aMultiplicity[index] == 1) {
				double pKa = this.getpKa(value1, value2);
				if (Double.isNaN(pKa)) return (double[]) null;
				else {
					res = new double[1];
					res[0] = pKa;
					return res;
				}
			} else {
				return (double[]) null;
			}
		}
		if (Double.isNaN(resArray[0]))
			return (double[]) null;
		res = new double[counter];
		if (counter == 1)
			res[0] = resArray[0];
		else if (counter == 2) {
			res[0] = resArray[0];
			res[1] = resArray[1];
			if (charge > 0) {
				if (res[0] > res[1]) {
					double s = res[0];
					res[0] = res[1];
					res[1] = s;
				}
			} else if (charge < 0) {
				if (res[0] < res[1]) {
					double s = res[0];
					res[0] = res[1];
					res[1] = s;
				}
			}
		} else if (counter == 3) {
			res[0] = resArray[0];
			res[1] = resArray[1];
			res[2] = resArray[2];
			if (charge < 0) {
				if (res[0] < res[1]) {
					double s = res[1];
					res[1] = res[0];
					res[0] = s;
				}
			} else if (charge > 0) {
				if (res[2] < res[0]) {
					double s = res[0];
					res[0] = res[2];
					res[2] = s;
				}
				if (res[1] > res[2]) {
					double s = res[2];
					res[2] = res[1];
					res[1] = s;
				}
			}
		}
		return res;
	}

	private void setDynamicpKaPrefixes() {
		Molecule lMolecule = getMolecule();
		int iDetectedPKaCount = ionizableAtomCount;
		double[] pkaAcidic = new double[iDetectedPKaCount];
		double[] pkaBasic = new double[iDetectedPKaCount];
		int[] pKaAcidList = new int[iDetectedPKaCount];
		int[] pKaBaseList = new int[iDetectedPKaCount];
		int[] iBaseHelpArray = new int[iDetectedPKaCount];
		for (int i = 0; i < iDetectedPKaCount; i++) {
			pkaAcidic[i] = -1;
			pkaBasic[i] = -1;
		}
		int iAcidIndex = 0, iBaseIndex = 0;
		for (int iSel = 0; iSel < iDetectedPKaCount; iSel++) {
			int iActivAtom = ionizedAtoms[iSel];
			int index = pkalc.pkaAtomIndex[iActivAtom];
			int iCharge = lMolecule.getAtom(iActivAtom).getCharge();
			if (pkalc.aMultiplicity[index] == 2) {
				if (iBaseHelpArray[index] == 1)
					continue;
				if (iCharge > 0 || (iCharge == 0 && this.macropKaType[index] == ACIDIC)) {
					pkaAcidic[iAcidIndex] = getMultypKa(index);
					pKaAcidList[iAcidIndex] = index;
					iAcidIndex++;
					pkaAcidic[iAcidIndex] = getMultypKa(index + 1);
					pKaAcidList[iAcidIndex] = (index + 1);
					iAcidIndex++;
				} else if (iCharge < 0 || (iCharge == 0 && this.macropKaType[index] == BASIC)) {
					if (iCharge == -1) {
						pkaBasic[iBaseIndex] = getMultypKa(index);
						pKaBaseList[iBaseIndex] = index;
						iBaseIndex++;
						pkaAcidic[iAcidIndex] = getMultypKa(index + 1);
						pKaAcidList[iAcidIndex] = (index + 1);
						iAcidIndex++;
					} else {
						pkaBasic[iBaseIndex] = getMultypKa(index);
						pKaBaseList[iBaseIndex] = index;
						iBaseIndex++;
						pkaBasic[iBaseIndex] = getMultypKa(index + 1);
						pKaBaseList[iBaseIndex] = (index + 1);
						iBaseIndex++;
					}
				}
				iBaseHelpArray[index] = 1;
			} else {
				if (iCharge > 0 || (iCharge == 0 && this.macropKaType[index] == ACIDIC)) {
					pkaAcidic[iAcidIndex] = getpKa(iActivAtom);
					pKaAcidList[iAcidIndex] = index;
					iAcidIndex++;
				} else if (iCharge < 0 || (iCharge == 0 && this.macropKaType[index] == BASIC)) {
					pkaBasic[iBaseIndex] = getpKa(iActivAtom);
					pKaBaseList[iBaseIndex] = index;
					iBaseIndex++;
				}
			}
		}
		for (int k = 0; k < iDetectedPKaCount; k++) {
			int imin = k;
			double min = pkaAcidic[k];
			int minac = pKaAcidList[k];
			for (int r = k + 1; r < iDetectedPKaCount; r++) {
				if (pkaAcidic[r] <= min) {
					imin = r;
					min = pkaAcidic[r];
					minac = pKaAcidList[r];
				}
			}
			if (imin != k) {
				pkaAcidic[imin] = pkaAcidic[k];
				pkaAcidic[k] = min;
				pKaAcidList[imin] = pKaAcidList[k];
				pKaAcidList[k] = minac;
			}
		}
		for (int k = 0; k < iDetectedPKaCount; k++) {
			int imin = k;
			double min = pkaBasic[k];
			int minac = pKaBaseList[k];
			for (int r = k + 1; r < iDetectedPKaCount; r++) {
				if (pkaBasic[r] <= min) {
					imin = r;
					min = pkaBasic[r];
					minac = pKaBaseList[r];
				}
			}
			if (imin != k) {
				pkaBasic[imin] = pkaBasic[k];
				pkaBasic[k] = min;
				pKaBaseList[imin] = pKaBaseList[k];
				pKaBaseList[k] = minac;
			}
		}

		for (int i = 0; i < iDetectedPKaCount; i++) {
			if (pkaAcidic[i] != -1)
				this.macropKaType[pKaAcidList[i]] = ACIDIC;
		}
		for (int i = 0; i < iDetectedPKaCount; i++) {
			if (pkaBasic[i] != -1)
				this.macropKaType[pKaBaseList[i]] = BASIC;
		}
	}

	private int[] getIndexes(int iActivAtom) {
		int index = pkalc.pkaAtomIndex[iActivAtom];
		int iSelIndex = 0;
		int[] resArray = new int[pkalc.aMultiplicity[index]];
		for (int i = 0; i < pkalc.pkaAtomCount; i++) {
			if (pkalc.pkaActiveAtoms[i] == iActivAtom) {
				resArray[iSelIndex] = i;
				iSelIndex++;
			}
		}
		return resArray;
	}

	/**
	 * Returns the lowest acidic pKa, or NaN if there is none.
	 */
	protected double getStrongestAcidicpKa() {
		double value = 1E100, input = 0;
		boolean b = false;
		for (int i = 0; i < pkalc.pkaAtomCount; i++) {
			input = getpKa(pkalc.pkaActiveAtoms[i], ACIDIC);
			if (!Double.isNaN(input)) {
				if (value > input) {
					value = input;
					b = true;
				}
			}
		}
		if (!b) value = Double.NaN;
		return value;
	}

	/**
	 * Applies the temperature correction to the given pKa value.
	 */
	private double addTempCorrection(int index, double pK) {
		double res = pK;
		if (macropKaType[index] == BASIC) {
			res = ((298.0 / temp) * (pK - 0.9)) + 0.9;
		} else if (macropKaType[index] == ACIDIC) {
			res = ((298.0 / temp) * (pK - 4.3)) + 4.3;
		}
		return res;
	}

	/**
	 * @return true if the strongest basic pKa minus the strongest acidic pKa is above -2.
	 */
	public boolean isTrueZwitterIon() {
		if (getStrongestBasicpKa() - getStrongestAcidicpKa() > -2) return true;
		return false;
	}

	/**
	 * Returns the highest basic pKa, or NaN if there is none.
	 */
	protected double getStrongestBasicpKa() {
		double value = -1E100, input = 0;
		boolean b = false;
		for (int i = 0; i < pkalc.pkaAtomCount; i++) {
			input = getpKa(pkalc.pkaActiveAtoms[i], BASIC);
			if (!Double.isNaN(input)) {
				if (input > value) {
					value = input;
					b = true;
				}
			}
		}
		if (!b) value = Double.NaN;
		return value;
	}

	/**
	 * Generate "bit coding" for microspecies.
	 * Each bit of a microspecies code marks an ionized site.
	 */
	public void calcMicroSpecies() {
		initMsCalculation();
		if (largeModelRecomended || pkalc.criticalError)  return;
		if (this.ionizableAtomCount != 0) {
			// Level 1 fills indices 1..n with one bit each. Each later level extends every parent
			// of the previous level only with bits above the parent's highest set bit, so every
			// subset is produced exactly once. For n = 3 the order is 0, {1}, {2}, {4}, {1,2},
			// {1,4}, {2,4}, {7}.
			int n = this.ionizableAtomCount, msIndex = 1, count = 1, lbit;
			int[] ba = {0, 0, 0};
			// species with one ionized site
			for (int i = 0; i < n; i++) {
				setMsBit(i, msIndex);
				msIndex++;
			}
			setMsInfo(count, 1, msIndex - 1);
			// species with more ionized sites, derived from the previous level
			for (int i = 2; i < n; i++) {
				ba = getMsInfo(i - 1);
				int m = ba[2] - ba[1] + 1;
				for (int j = 0; j < m; j++) {
					lbit = getLargestBitPos(j + ba[1]);
					for (int k = lbit + 1; k < this.ionizableAtomCount; k++) {
						copyParent(j + ba[1], (msIndex));
						setMsBit(k, msIndex);
						msIndex++;
					}
				}
				setMsInfo(i, ba[2] + 1, msIndex - 1);
			}
			if (this.ionizableAtomCount > 1) {
				// fully ionized species
				microSpec[microSpecCount - 1] = microSpecCount - 1;
				setMsInfo(this.ionizableAtomCount, msIndex, msIndex);
			}
		}
		// Index 0 is always the neutral species with no ionized site, also when there are no
		// ionizable atoms.
		microSpec[0] = 0;
		setMsInfo(0, 0, 0);
	}

	/**
	 *  Sets the given bit of the microspecies code.
	 */
	private void setMsBit(int bitPos, int msIndex) {
		// Bit i of a microspecies code marks ionized site i; for example bitPos 3 sets the value
		// 8. Codes are assumed to fit in an int, so site counts stay well below 31.
		int a = (int) Math.pow(2.0, bitPos);
		microSpec[msIndex] = microSpec[msIndex] | a;
	}

	/**
	 *  Stores the index range of the microspecies of a given ionization level.
	 */
	private void setMsInfo(int iArrayIndex, int iBeginIndex, int iEndIndex) {
		microSpecInfo[iArrayIndex][0] = iArrayIndex;
		microSpecInfo[iArrayIndex][1] = iBeginIndex;
		microSpecInfo[iArrayIndex][2] = iEndIndex;
	}

	/**
	 * Gets the index range of the microspecies of a given ionization level.
	 */
	private int[] getMsInfo(int iSearchEntry) {
		int i1 = 0;
		// This scans without a bound check, so the requested level must already be stored or the
		// loop runs past the array.
		while (microSpecInfo[i1][0] != iSearchEntry) {
			i1++;
		}
		return microSpecInfo[i1];
	}

	/**
	 * Returns the position of the highest set bit of the microspecies code.
	 */
	private int getLargestBitPos(int iInded) {
		int a = 1, bit = microSpec[iInded], i, res = 0;
		for (i = 0; i < maxIons; i++) {
			// The loop keeps the last matching i, so it returns the highest set bit below maxIons;
			// code 0 yields 0.
			res = (bit & a) == a ? i : res;
			a = a * 2;
		}
		return res;
	}

	private void copyParent(int from, int to) {
		microSpec[to] = microSpec[from];
	}

	/**
	 * Interface method for getting ionized site count.
	 *
	 * @return count of ionized sites.
	 */
	public int getIonizableAtomCount() {
		return this.ionizableAtomCount;
	}

	/**
	 * Get micro pKa values of an ionizable site in the given microspecies.
	 *
	 * @param index microspecies index
	 * @param index2 index of the ionizable site
	 * @param flag recalculate the charges of the microspecies
	 */
	public double[] getMicropKa(int index, int index2, boolean flag) {
		if (flag) {
			Molecule mol1 = getMicroSpecies(index);
			boolean b = this.correctionInfoAvailable;
			if (this.createCenterInfo) {
				if (this.correctionInfoAvailable) {
					setCenters(mol1);
					this.correctionInfoAvailable = b;
				}
			}
			pkalc.setMolecule(mol1);
			pkalc.aromatizationType = aromType;
			pkalc.calcCharges();
			if (this.createCenterInfo && this.correctionInfoAvailable) {
				for (int i = 0; i < mol1.getAtomCount(); i++) {
					pkalc.cyanoInc[i] = 0;
				}
				pkalc.setHBondTable();
			}
		}
		double[] pK = {0, 0, 0};
		double[] res1 = new double[2];
		double[] res2 = this.getCenterCorrection(ionizedAtoms[index2]);
		if (ionizationState[index2] == BASIC) {
			pK[1] = Double.NaN;
			pK[0] = this.pkalc.getBasicpKa(ionizedAtoms[index2]) + res2[0];
			pK[2] = this.pkalc.getAcidicpKa(ionizedAtoms[index2]) + res2[1];
		} else {
			pK[0] = Double.NaN;
			pK[1] = this.pkalc.getAcidicpKa(ionizedAtoms[index2]) + res2[1];
			pK[2] = this.pkalc.getBasicpKa(ionizedAtoms[index2]) + res2[0];
		}
		if (this.pkalc.deprotonation && !Double.isNaN(pK[0])) {
			pK[0] = this.microK[index2];
			this.pkalc.deprotonation = false;
		}
		if (this.pkalc.protonation && !Double.isNaN(pK[1])) {
			pK[1] = this.microK[index2];
			this.pkalc.protonation = false;
		}
		return pK;
	}

	/**
	 * calculating macroscopic pKa values from the microspecies distribution.
	 */
	public void calcpKa(double pH) {
		if (speciesDistribution) {
			double cons = 2.302585092994046; // ln10
			double n12 = 0;
			double n1 = 0;
			double n21 = 0;
			double n2 = 0;
			boolean marad = false;
			boolean basic = false;
			boolean acid = false;
			// H is the proton activity at the given pH; for example pH 7 gives 1e-7.
			double H = Math.pow(10, -pH);
			int charge[] = getSpeciesCharge(microSpecCount - 1);
			int nc = charge[0];
			// If the fully ionized species has both negative and positive sites, it is treated as
			// mixed and the levels are followed by net charge (charge[0] - charge[1]). Otherwise
			// the levels are followed by positive count (all basic) or by negative count (acidic).
			if (charge[0] > 0 && charge[1] > 0)
				marad = true;
			else if (charge[0] == ionizableAtomCount)
				basic = true;
			else
				acid = true;
			int mcs = 1;
			double nl12 = 0;
			double nl1 = 0;
			double nl21 = 0;
			double nl2 = 0;

			for (int pro = 0; pro < this.ionizableAtomCount; pro++) {
				n1 = 0.0;
				n2 = 0.0;
				nl1 = -1e10;
				nl2 = -1e10;
				n12 = 0.0;
				n21 = 0.0;
				nl12 = 0.0;
				nl21 = 0.0;
				for (int i = 0; i < this.microSpecCount; i++) {
					charge = getSpeciesCharge(i);
					if (marad) {
						// M+
						if (charge[0] - charge[1] == nc) {
							if (msdistMan[i] > nl1)
								nl1 = msdistMan[i];
							n1 = n1 + msdist[i];
							n12 = n12 + charge[1];
							nl12 = nl12 + -charge[0];
						}
						// M0
						if (charge[0] - charge[1] == nc - 1) {
							if (msdistMan[i] > nl2)
								nl2 = msdistMan[i];
							n2 = n2 + msdist[i];
							n21 = n21 + charge[1];
							nl21 = nl21 + -charge[0];
						}
					} else if (basic) {
						// M+
						if (mcs == charge[0]) {
							if (msdistMan[i] > nl1)
								nl1 = msdistMan[i];
							n1 = n1 + msdist[i];
							n12 = n12 + charge[1];
							nl12 = nl12 + -charge[0];
						} else if (charge[0] == mcs - 1) { // M0
							if (msdistMan[i] > nl2)
								nl2 = msdistMan[i];
							n2 = n2 + msdist[i];
							n21 = n21 + charge[1];
							nl21 = nl21 + -charge[0];
						}
					} else if (acid) {
						// M0
						if (mcs == charge[1]) {
							if (msdistMan[i] > nl2)
								nl2 = msdistMan[i];
							n2 = n2 + msdist[i];
							n21 = n21 + charge[1];
							nl21 = nl21 + -charge[0];
						} else if (charge[1] == mcs - 1) { // M-
							if (msdistMan[i] > nl1)
								nl1 = msdistMan[i];
							n1 = n1 + msdist[i];
							n12 = n12 + charge[1];
							nl12 = nl12 + -charge[0];
						}
					}
				}
				// If no species of the upper charge class has a linear amount, the log amounts are
				// used instead, so a fully underflowed class still yields a finite pKa.
				if (n1 == 0.0) {
					double nl = 0;
					if (n2 == 0.0)
						nl = nl2;
					else
						nl = Math.log(n2) / cons;
					double ratio = Math.pow(10, nl1 - nl);
					macropKa[pro] = -Math.log(H * ratio) / cons;
				} else {
					// The macro pKa is pH + log10(n2/n1), written as -log10(H * n1/n2). For
					// example, at pH 5 with n1 = 10 and n2 = 1 this gives pH 4.
					macropKa[pro] = -Math.log(H * n1 / n2) / cons;
				}
				nc = nc - 1;
				mcs = mcs + 1;
			}
			macropKaAtoms = new int[this.pkalc.pkaAtomCount];
			assignAtom();
			// initialize array
			double[] macropKa0 = new double[this.pkalc.pkaAtomCount];
			for (int i2 = 0; i2 < this.pkalc.pkaAtomCount; i2++) {
				macropKa0[i2] = Double.NaN;
			}
			// set multiple pKa atom pKa
			for (int i2 = 0; i2 < this.pkalc.pkaAtomCount; i2++) {
				int index = macropKaAtoms[i2];
				// A second pKa for the same atom goes to the next slot only when the atom's
				// multiplicity is 2; otherwise the later value is dropped.
				if (!Double.isNaN(macropKa0[index])) {
					if (this.pkalc.aMultiplicity[index] == 2) {
						macropKa0[index + 1] = macropKa[i2];
					}
				} else {
					macropKa0[index] = macropKa[i2];
				}
			}
			for (int i2 = 0; i2 < this.pkalc.pkaAtomCount; i2++) {
				if (!Double.isNaN(macropKa0[i2]))
					macropKa[i2] = macropKa0[i2];
				else {
					macropKa[i2] = Double.NaN;
					secondMacropKa[i2] = Double.NaN;
					macropKaType[i2] = UNKNOWN;
				}
			}
			// Cutoffs are applied after the pKas are assigned to atoms, so a discarded value
			// leaves its atom slot NaN and UNKNOWN.
			for (int i2 = 1; i2 <= this.pkalc.pkaAtomCount; i2++) {
				if (macropKa[i2 - 1] < this.BCUTOFF && macropKaType[i2 - 1] == BASIC) {
					macropKa[i2 - 1] = Double.NaN;
					macropKaType[i2 - 1] = UNKNOWN;
				}
				if (macropKa[i2 - 1] > this.ACUTOFF && macropKaType[i2 - 1] == ACIDIC) {
					macropKa[i2 - 1] = Double.NaN;
					macropKaType[i2 - 1] = UNKNOWN;
				}
				if (secondMacropKa[i2 - 1] < this.BCUTOFF && secondMacropKaType[i2 - 1] == BASIC) {
					secondMacropKa[i2 - 1] = Double.NaN;
				}
				if (secondMacropKa[i2 - 1] > this.ACUTOFF && secondMacropKaType[i2 - 1] == ACIDIC) {
					secondMacropKa[i2 - 1] = Double.NaN;
				}
			}
		}
	}

	private double getpKaCorrection(int index) {
		int iNewIndex = getAtomIndex(index);
		if (this.macropKaType[index] == BASIC) {
			return -BpKaCorrFactor[iNewIndex];
		} else if (this.macropKaType[index] == ACIDIC) {
			return -ApKaCorrFactor[iNewIndex];
		}
		return 0d;
	}

	/**
	 * Binomial micro constant count calculation method.
	 * Not used any more.
	 */
	private int getMikroKCount() {
		int nfok2 = 1, npk0 = 0;
		for (int i = 0; i < ionizableAtomCount; i++) {
			if (i == 0)
				nfok2 = 1;
			else
				nfok2 = (nfok2 * (ionizableAtomCount + 1 - i)) / (i);
			npk0 = npk0 + nfok2 * (ionizableAtomCount - i);
		}
		return npk0;
	}

	/**
	 * calculates atom indexes of macroscopic pKa values.
	 * atom indexes will be the same as macroscopic pKa indexes.
	 */
	private void assignAtom() {
		int atom = 0, nMck = 0, min = 0;
		double diffmin = 0;
		// initialize array
		double[] diffTable = new double[ionizableAtomCount];
		boolean[] index = new boolean[ionizableAtomCount];
		double[][] mPK = new double[ionizableAtomCount][ionizableAtomCount];
		for (int i = 0; i < ionizableAtomCount; i++) {
			index[i] = false;
		}
		if (mspHCalc || symmetric) {
			TO = new int[microSpecCount];
			if (symmetric)
				setDegIndex();
		}
		// ----- Priority setting loop -----
		for (int pro = 0; pro < ionizableAtomCount; pro++) {
			if (!Double.isNaN(macropKa[pro])) {
				double ph = macropKa[pro];
				recalcSpeciesOrder(ph);
				calcMsDistribution(ph);
				diffmin = 1.0e10;
				for (int i = 0; i < ionizableAtomCount; i++) {
					int asy = ionizedAtoms[i];
					int a = (int) Math.pow(2.0, i);
					for (int j = 0; j < microSpecCount; j++) {
						if ((microSpec[j] & a) == a) {
							if (symmetric)
								diffTable[i] = diffTable[i] + TO[j] * msdist[j];
							else
								diffTable[i] = diffTable[i] + msdist[j];
						}
					}
					// mPK[site][pKa] keeps the ionized percentage of every site at every macro
					// pKa; the three conflict-resolution passes below rely on it.
					mPK[i][pro] = diffTable[i];
					// diffTable is reset to 0 below, after it has been turned into a distance from
					// 50%.
					diffTable[i] = 50 - diffTable[i];
					double diff = Math.abs(diffTable[i]);
					if (diff < diffmin && !index[i]) {
						diffmin = diff;
						macropKaAtoms[nMck] = this.pkalc.pkaAtomIndex[asy];
						atom = i;
					}
					diffTable[i] = 0;
				}
				index[atom] = true;
				nMck++;
			}
		}
		// The greedy assignment is kept, so it can be restored if all three later passes fail.
		int[] macropKaStore = new int[macropKaAtoms.length];
		for (int i = 0; i < macropKaStore.length; i++) {
			macropKaStore[i] = macropKaAtoms[i];
		}
		nMck = 0;
		int selIndex = 0;
		int ind = ionizableAtomCount;
		int[] copy = new int[ind];
		for (int i = 0; i < ind; i++)
			copy[i] = -1;
		// assignment by pKa: each pKa gets the site closest to 50% ionization
		boolean fl = false;
		// The first pass goes by pKa column: each pKa takes its closest site. It stops at the
		// first site claimed twice.
		for (int uz = 0; uz < ionizableAtomCount && !fl; uz++) {
			diffmin = 1.0e10;
			for (int y = 0; y < ionizableAtomCount; y++) {
				int asy = ionizedAtoms[y];
				double diff = Math.abs(50 - mPK[y][uz]);
				if (diff < diffmin) {
					diffmin = diff;
					nMck = uz;
					min = asy;
					selIndex = y;
				}
			}
			if (copy[selIndex] == -1) {
				macropKaAtoms[nMck] = this.pkalc.pkaAtomIndex[min];
				copy[selIndex] = 0;
			} else {
				fl = true;
			}
		}
		for (int i = 0; i < ind; i++)
			copy[i] = -1;
		// on conflict: assignment by site, each site gets the pKa closest to 50% ionization
		boolean fl2 = false;
		// The second pass goes by site row and runs only after the first pass hit a conflict. Each
		// site takes its closest pKa column.
		for (int y = 0; y < ionizableAtomCount && fl; y++) {
			int asy = ionizedAtoms[y];
			diffmin = 1.0e10;
			for (int pro = 0; pro < ionizableAtomCount; pro++) {
				double diff = Math.abs(50 - mPK[y][pro]);
				if (diff < diffmin) {
					diffmin = diff;
					nMck = pro;
				}
			}
			if (copy[nMck] == -1) {
				macropKaAtoms[nMck] = this.pkalc.pkaAtomIndex[asy];
				copy[nMck] = 0;
			} else {
				fl2 = true;
			}
		}
		for (int i = 0; i < ind; i++)
			copy[i] = -1;
		// on conflict: choose between the diagonal and the reversed diagonal
		boolean fl3 = false;
		// The third pass runs only after the second pass hit a conflict. Each site takes either
		// the diagonal or the mirrored column, whichever is closer to 50%.
		for (int y = 0; y < ionizableAtomCount && fl2; y++) {
			int asy = ionizedAtoms[y];
			double diff1 = Math.abs(50 - mPK[y][y]);
			double diff2 = Math.abs(50 - mPK[y][ionizableAtomCount - y - 1]);
			if (diff1 < diff2) {
				if (copy[y] == -1) {
					nMck = y;
					copy[nMck] = 0;
				} else {
					fl3 = true;
				}
			} else {
				if (copy[ionizableAtomCount - y - 1] == -1) {
					nMck = ionizableAtomCount - y - 1;
					copy[nMck] = 0;
				} else {
					fl3 = true;
				}
			}
			macropKaAtoms[nMck] = this.pkalc.pkaAtomIndex[asy];
		}
		// If even the third pass collides, the greedy result from the priority loop is restored.
		if (fl3) {
			for (int i = 0; i < macropKaStore.length; i++) {
				macropKaAtoms[i] = macropKaStore[i];
			}
		}
	}

	private int getBitDiffPos(int ind1, int ind2) {
		int a = 1, dw = 0, res = 0;
		int ii = 1;
		for (int i = 0; i < maxIons; i++) {
			int b1 = (microSpec[ind1] & a) == a ? 1 : 0;
			int b2 = (microSpec[ind2] & a) == a ? 1 : 0;
			if (b1 != b2) {
				dw++;
				res = ii;
			}
			a = a * 2;
			ii++;
		}
		// The result is the 1-based position of the only differing bit, or 0 when the codes differ
		// in zero or in more than one bit.
		if (dw != 1)
			res = 0;
		return res;
	}

	/**
	 * Counts the negatively and positively charged sites of a microspecies.
	 *
	 * @param ind microspecies index.
	 *
	 * @return int[2]	0: negative charge counter.
	 *               1: positive charge counter.
	 */
	public int[] getSpeciesCharge(int ind) {
		int a = 1, i;
		int[] charge = new int[2]; // [negative;positive]
		charge[0] = 0;
		charge[1] = 0;
		for (i = 0; i < maxIons; i++) {
			if ((microSpec[ind] & a) == a) {
				if (ionizationState[i] == ACIDIC)
					charge[0] = charge[0] + 1;
				else if (ionizationState[i] == BASIC)
					charge[1] = charge[1] + 1;
			}
			a = a * 2;
		}
		return charge;
	}

	/**
	 * generating microspecies molecule instance. Specified by index.
	 * In error cases a copy of the input molecule is returned.
	 *
	 * @param index Index of microspecies.
	 * @return molecule instance of specified microspecies.
	 */
	public Molecule getMicroSpecies(int index) {
		Molecule mol1 = (Molecule) null;
		if (!pkalc.criticalError) {
			mol1 = mol.cloneMoleculeWithDocument();
			calcMsIonizationState(mol1, microSpec[index]);
		} else mol1 = mol.cloneMoleculeWithDocument();
		return mol1;
	}

	private int getMajorIndex() {
		int iMajorMsIndex = msOrd[0];
		if (symmetric) {
			double[] TCorrAmount = new double[microSpecCount];
			double iso = -1.0;
			TO = null;
			setDegIndex();
			for (int i = 0; i < (microSpecCount); i++) {
				TCorrAmount[i] = TO[i] * msdist[i];
				if (TCorrAmount[i] > iso) {
					iMajorMsIndex = i;
					iso = TCorrAmount[i];
				}
			}
		}
		return iMajorMsIndex;
	}

	private Molecule calcMsIonizationState(Molecule mol1, int bit) {
		int a = 1, i;
		a = 1;
		for (i = 0; i < maxIons; i++) {
			if ((bit & a) == a) {
				if (ionizationState[i] == BASIC)
					addHidrogen(ionizedAtoms[i], 1, mol1);
				else
					removeHidrogen(ionizedAtoms[i], -1, mol1);
			}
			a = a * 2;
		}
		return mol1;
	}

	private void addHidrogen(int indexa, int charge, Molecule mol1) {
		MolAtom aa = mol1.getAtom(indexa);
		// For a non-carbon atom, protonation adds one H and sets the charge to +1. Carbon is
		// protonated only for base type 100, and then it stays neutral.
		if (aa.getAtno() != 6) {
			aa.setImplicitHcount(aa.getImplicitHcount() + 1);
			aa.setCharge(charge);
		} else if (pkalc.getBaseType(indexa) == 100) {
			aa.setImplicitHcount(aa.getImplicitHcount() + 1);
			aa.setCharge(0);
		}
	}

	private void removeHidrogen(int indexa, int charge, Molecule mol1) {
		MolAtom aa = mol1.getAtom(indexa);
		int ha = aa.getImplicitHcount();
		// If there is no implicit H to remove, the error flag is set, but the charge is still set.
		if (ha != 0)
			aa.setImplicitHcount(ha - 1);
		else {
			hValenceError = true;
		}
		aa.setCharge(charge);
	}

	/**
	 * Interface method for getting microspecies count.
	 *
	 * @return count Size of microspecies table
	 */
	public int getMicroSpeciesCount() {
		if (this.pkalc.criticalError) return 0;
		return this.microSpecCount;
	}

	/**
	 * Interface method for getting ionizable site atoms.
	 *
	 * @return ionized atoms array.
	 */
	public int[] getIonizableAtoms() {
		return this.ionizedAtoms;
	}

	/**
	 * Interface method for getting the ionization degree of a microspecies.
	 *
	 * @return number of ionized sites of the microspecies.
	 */
	public int getIonizationDegreeCount(int iMsIndex) {
		int a = 1, i, res = 0;
		int dw = 0, ind = iMsIndex;
		for (i = 0; i < maxIons; i++) {
			dw = (microSpec[ind] & a) == a ? 1 : 0;
			res = res + dw;
			a = a * 2;
		}
		return res;
	}

	protected int getAromaticAzaErrorType() {
		if (this.aromaticAzaError) {
			if (notFixableAzaError) {
				return AZABUG;
			} else if (fixableAzaError) {
				return FIXEDAZABUG;
			}
		}
		return NOAZABUG;
	}

	private void setCovalentHydrationFlag(boolean icovalentHydration) {
		this.covHydFlag = icovalentHydration;
	}

	/**
	 * get covalent hydration flag
	 *
	 * @return boolean
	 */
	public boolean getCovalentHydrationFlag() {
		return this.covHydFlag;
	}

	/**
	 * get aromatic aza error flag
	 *
	 * @return boolean
	 */
	public boolean getAromaticAzaError() {
		return this.aromaticAzaError;
	}

	/**
	 * fills up the fields of this class
	 *
	 * @see Ionizer
	 */
	public void initMsCalculation() {
		this.aromaticAzaError = false;
		this.notFixableAzaError = false;
		this.fixableAzaError = false;
		saltExist = false;
		calcStartValues();
		if (this.pkalc.criticalError) return;
		setCovalentHydrationFlag(this.pkalc.covalentHydration);
	}

	public void setModelType(boolean flag) {
		this.largeModelAllowed = flag;
	}

	/**
	 * gets the necessary structure information for the calculation
	 *
	 */
	private void calcStartValues() {
		this.ionOverflow = false;
		this.ionizableAtomCount = 0;
		this.ionizableAtomInfoAvailable = false;
		this.largeModelRecomended = false;
		structureError = false;
		clear = false;
		// For the macroscopic route, charges are removed first, so the pKa model always starts
		// from a neutral form.
		if (!this.micropKaCalc) neutralize(this.mol);
		setSpecOrderFlag(false);
		this.pkalc = new pKa(this.mol);

		this.pkalc.aromatizationType = this.aromType;
		this.pkalc.setCriticalErrorFlag();
		// A structure error found by neutralize is carried into the new pKa object, because
		// creating it reset the flag.
		if (structureError) this.pkalc.criticalError = true;

		if (this.mol.getAtomCount() == 0) {
			this.pkalc.criticalError = true;
			return;
		}
		this.pkalc.calcCharges();
		if (this.pkalc.getHValenceError())
			this.hValenceError = true;
		if (this.pkalc.criticalError) return;

		this.correctionInfoAvailable = false;
		if (createCenterInfo) {
			// load the correction parameters only once
			if (this.paramInfo == (String[][][]) null) {
				if (!pkaTeach && this.pKaDirectoryPath == null) {
					setCorrectionLibraryAbsolutePath(ConfigUtils.searchFileInMarvinPackageDir("config/pKaReg"));
				}
				if (this.pKaDirectoryPath != null) setCorrectionParameters();
			}
			setCenters(mol);
		}
		if (this.micropKaCalc) {
			if (this.isTautomerCalculation) this.pkalc.setTautomerCalcFlag(true);
			if (negativeCFlag) setCchgState();
			initializepKaType();
			setpKaArrays(this.pkalc.macropKaCount);
			this.initMicropk0();
			this.setIonizedAtoms();
			this.pkalc.storemicropk0(this.microK, this.ionizedAtoms);
			// This second pass runs with clear = true. Cutoff-excluded second pKas are then stored
			// as NaN, and uniprotonic sites outside the limits are cancelled in the pKa type
			// tables.
			if (this.ionizableAtomCount > 0) {
				this.pkalc.setHBondTable();
				for (int i = 0; i < this.pkalc.macropKaCount; i++) {
					this.macropKa[i] = Double.NaN;
					this.macropKaType[i] = UNKNOWN;
					this.secondMacropKa[i] = Double.NaN;
					this.secondMacropKaType[i] = UNKNOWN;
				}
				clear = true;
				this.initMicropk0();
				this.setIonizedAtoms();
				this.pkalc.storemicropk0(this.microK, this.ionizedAtoms);
			}
			this.ionOverflow = false;
		} else {
			if (this.isTautomerCalculation) this.pkalc.setTautomerCalcFlag(true);
			if (negativeCFlag) setCchgState();
			initializepKaType();
			setpKaArrays(this.pkalc.macropKaCount);
			this.initMicropk0();
			// When the large model is allowed and there are too many sites, the calculation stops
			// here. ionizedAtoms and the microspecies arrays are then not rebuilt.
			if (this.ionizableAtomCount > maxIons && largeModelAllowed) {
				this.largeModelRecomended = true;
				this.ionOverflow = true;
				return;
			} else
				this.setIonizedAtoms();
		}
		this.maxIonCounter = this.ionizableAtomCount;

		if (!this.micropKaCalc) {
			setMicroArrayInfo();
			this.pkalc.storemicropk0(this.microK, this.ionizedAtoms);
			if (this.ionizableAtomCount > 0) {
				this.pkalc.setHBondTable();
				// With active center corrections, the arrays are recomputed so the corrected micro
				// pKas decide which sites count as ionizable.
				if (createCenterInfo && correctionInfoAvailable) {
					setpKaArrays(this.pkalc.macropKaCount);
					clear = true;
					this.initMicropk0();
					this.setIonizedAtoms();
					setMicroArrayInfo();
					this.pkalc.storemicropk0(this.microK, this.ionizedAtoms);
				}
				CorrectSecMacpKa();
			}
		}
		this.setlogPHBondCount();
		this.ionizableAtomInfoAvailable = true;
	}

	private void setMicroArrayInfo() {
		this.ionOverflow = (this.ionizableAtomCount > this.maxIons) ? true : false;
		// On overflow, the sites are sorted by strength first, so that truncating to maxIons keeps
		// the strongest sites at the front.
		if (ionOverflow) setStrengthOrder(microK);
		setStartAtomOrder(microK);
		if (ionOverflow)
			this.ionizableAtomCount = maxIons;
		// There are 2^n microspecies; the default limit of 8 sites gives 256.
		this.microSpecCount = (int) Math.pow(2.0, this.ionizableAtomCount);
		this.microSpec = new int[microSpecCount];
		this.microSpecInfo = new int[this.ionizableAtomCount + 1][3];
	}

	protected boolean isCenterInfoAvailable() {
		return this.correctionInfoAvailable;
	}

	protected void setCenters(Molecule mol1) {
		createpKaCenterDataFile p1 = new createpKaCenterDataFile();

		p1.setMolecule(mol1);
		p1.setIonizableAtoms(this.ionizableAtomCount, this.ionizedAtoms);

		p1.calcpKaCenterDataFile();
		int cc = p1.pKapara.cc;
		center = new int[cc][2];
		molCenterParams = new String[cc][];
		molCenterParamValue = new double[cc][];
		ApKaCorrFactor = new double[mol1.getAtomCount()];
		BpKaCorrFactor = new double[mol1.getAtomCount()];
		// When there is no library path, the correction arrays are left zeroed, so later
		// corrections add 0.
		if (this.pKaDirectoryPath == null) return;
		for (int i = 0; i < p1.pKapara.cc; i++) {
			int index = p1.getCenterIndex(i);
			dirIndex = p1.mainDirIndex;
			int mindex = p1.pKapara.centerIndex[i];
			int type = p1.pKaType;
			center[i][0] = p1.pKapara.centerIndex[i];
			center[i][1] = index;
			int length = p1.pKapara.pTypeCount[i];
			molCenterParams[i] = new String[length];
			molCenterParamValue[i] = new double[length];
			for (int j = 0; j < length; j++) { // setting parameter type and null for each value
				molCenterParams[i][j] = p1.pKapara.pType[i][j];
				molCenterParamValue[i][j] = 0;
			}
			if (type == ACIDIC) {
				ApKaCorrFactor[mindex] = getpKaCorrectionFactor(index, i);
			} else if (type == BASIC) {
				BpKaCorrFactor[mindex] = getpKaCorrectionFactor(index, i);
			}
		}

	}

	private double getpKaCorrectionFactor(int source, int index) {
		String strng;
		pKaCorFactor = 0;
		if (fileInfo[dirIndex] == null) return pKaCorFactor;
		boolean bool = false;
		for (int i = 0; i < fileInfo[dirIndex].length; i++) {
			if (bool) break;
			if (fileInfo[dirIndex][i] == source) {
				for( int k = 0; k < paramInfo[dirIndex][i].length; k++){
					strng = paramInfo[dirIndex][i][k];				
					setParameters( strng, index );
				}
				bool = true;
			}
		}
		// correctionInfoAvailable becomes true after the first non-zero factor and is never reset
		// here.
		if( pKaCorFactor != 0 )
			correctionInfoAvailable = true;
		return pKaCorFactor;
	}

	// strng is a "SMARTS<tab>value" parameter line, index is the center index
	private void setParameters(String strng, int index) {
		String SMARTS = "";
		double value = 0;
		boolean bool = false;
		int sz = 0;
		// Only the first tab splits a line. A line without a tab leaves SMARTS empty and value 0.
		for (int j = 0; j < strng.length(); j++) {
			if (bool) break;
			String t = strng.substring(j, (j + 1));
			if (t.equals("\t")) {
				bool = true;
				sz = j;
				SMARTS = strng.substring(0, j);
			}
			if (bool) value = Double.parseDouble(strng.substring(sz + 1, strng.length()));
		}
		int length = molCenterParams[index].length;
		String str2 = "";
		String str3 = "";
		int nYszam = SMARTS.length();
		for (int j = 0; j < length; j++) {
			if (molCenterParams[index][j].equals(SMARTS))
			{
				molCenterParamValue[index][j] = value;
				pKaCorFactor = pKaCorFactor + value;
			} else if (!correctionInfoAvailable) {
				// parameters that differ only in the charge prefix
				str2 = molCenterParams[index][j];
				int nXszam = str2.length();
				if (str2.startsWith("CHARGE+,") || str2.startsWith("CHARGE-,")) {
					// 8 is the length of "CHARGE+," and "CHARGE-,". A parameter that matches only
					// once the charge prefix is dropped still marks correction data as available,
					// although no value is added.
					str3 = str2.substring(8, nXszam);
					if (str3.equals(SMARTS))
						correctionInfoAvailable = true;
				} else if (SMARTS.startsWith("CHARGE+,") || SMARTS.startsWith("CHARGE-,")) {
					str3 = SMARTS.substring(8, nYszam);
					if (str3.equals(str2)) {
						correctionInfoAvailable = true;
					}
				}
			}
		}
	}

	public void setCorrectionParameters() {
		int m = createpKaCenterDataFile.PKA_TYPES.length;
		fileInfo = new int[m][];
		paramInfo = new String[m][][];
		try {
			File user_file = new File( pKaDirectoryPath );
			
			// The first pass only collects entry names. getEntryCountAndDirIndex uses them to know
			// how many consecutive entries belong to each pKa type.
			ZipInputStream zis = new ZipInputStream( new FileInputStream( user_file ) );
			ZipEntry entry = null;
			List<String> names = new ArrayList<String>();
			while( ( entry = zis.getNextEntry() ) != null )
				names.add( entry.getName() );
						
	    ZipInputStream zins = new ZipInputStream(new FileInputStream( user_file ));
	    ZipEntry entry01;
	    BufferedReader in = new BufferedReader( new InputStreamReader( zins ) );
	    while(( entry01 = zins.getNextEntry()) != null ){
	    	int[] arrNums = getEntryCountAndDirIndex( entry01, names );
	    	if( arrNums[0] < 0 ) continue;
	    	
	    	fileInfo[arrNums[0]] = new int[ arrNums[ 1 ] ];
	    	paramInfo[arrNums[0]] = new String[arrNums[ 1 ]][];
	    	// The entries of one type are expected to be adjacent in the zip; the following i-1
	    	// entries are read as part of the same group.
	    	for( int i = 0; i < arrNums[ 1 ]; i++ )
	    	{
	    		if( i > 0 )
	    			entry01 = zins.getNextEntry();
				String zipEntry = entry01.getName();
				int length = zipEntry.length();
				String basePka = "nnnnnnnnnnn";
				// Zip entry names use '/'; pKaTeaching writes the system's separator, so a library
				// trained on Windows has backslashes.
				int ind = Math.max(zipEntry.lastIndexOf('/'), zipEntry.lastIndexOf('\\'));
				if ( !loocvFlag )
				{
					// The entry name without its directory and 4-character extension must parse as
					// the center index. With the LOOCV flag, only names ending in "cv" are used,
					// with 6 characters trimmed. Anything else stores -1 and is skipped.
					basePka = zipEntry.substring( ind + 1, length - 4 );
				}
				else
				{
					if ( zipEntry.substring(length - 2 , length).equals( "cv" ) )
					{
	  				basePka = zipEntry.substring( ind + 1, length - 6 );
					}
				}
				int index_atom;
				try{
					index_atom = Integer.parseInt(basePka);
				} catch (NumberFormatException excp){
					fileInfo[arrNums[0]][ i ] = -1;
					continue;
				}
		    fileInfo[arrNums[0]][ i ] = index_atom; // the entry name carries the center index
		    try {
		    	int k = 0;
	        		
			    List<String> lines = new ArrayList<>();
			    String line = null;
			    // The reader reads only up to the end of the current zip entry, so each entry's
			    // lines go to its own slot.
			    while((line = in.readLine()) != null){
				    lines.add( line );
				      k++;
			    }
			    paramInfo[arrNums[0]][i] = lines.toArray( new String[ 0 ] );
			} catch (IOException e) {	
				System.err.println("Exception reading");
			}	    	  		
	    		
	    	}
	    }				
	    in.close();
	}
	catch( IOException e ){
		System.err.println( "Error reading parameter file." );
	}
	}

	/**
	 * 
	 * @param entry zipentry
	 * @param names list of the zip entry names; matching names are removed from it
	 * @return int[0] = the pKa type index of the entry, -1 if none matches
	 * int[1] = the number of entries belonging to this type
	 */
	private int[] getEntryCountAndDirIndex( ZipEntry entry, List<String> names ) {
		int[] nums = new int[2];
		nums[0] = -1;
		for( int i = 0; i < createpKaCenterDataFile.PKA_TYPES.length; i++ ) {
			if( entry.getName().indexOf( createpKaCenterDataFile.PKA_TYPES[i] ) > -1 )
			{
				nums[0] = i;
				break;
			}
		}
		
		if( nums[0] == -1 ) return nums;
		
		for( int i = 0; i < names.size(); i++ ) {
			// This uses > 0 rather than > -1 as above, so a name that starts with the type string
			// is not counted.
			if( names.get( i ).indexOf( createpKaCenterDataFile.PKA_TYPES[nums[0]] ) > 0 )
			{
				nums[ 1 ]++;
				names.remove( i-- );
			}
		}
		
		return nums;
	}

	private void setCchgState() {
		for (int i = 0; i < this.pkalc.MOLATOMS; i++) {
			MolAtom atom = this.molCopy.getAtom(i);
			int iCharge = atom.getCharge();
			if (atom.getAtno() == 6 && iCharge == -1) {
				// 1000 marks a neutralized carbanion in the charge-state table.
				this.pkalc.pg.chargeState[i] = 1000;
			}
		}
	}

	private void setpKaArrays(int length) {
		microK = new double[length];
		macropKa = new double[length];
		macropKaType = new int[length];
		secondMacropKa = new double[length];
		secondMacropKaType = new int[length];
		for (int i1 = 0; i1 < length; i1++) {
			macropKa[i1] = Double.NaN;
			macropKaType[i1] = UNKNOWN;
			secondMacropKa[i1] = Double.NaN;
			secondMacropKaType[i1] = UNKNOWN;
		}
	}

	/**
	 * Determines the ionization type and micro pKa of each pKa active atom.
	 */
	private void initMicropk0() {
		this.ionizableAtomCount = 0;
		acidCount = baseCount = 0;
		double[] value = new double[2];

		for (int depCount = 0; depCount < pkalc.pkaAtomCount; depCount++) {
			int iAtomId = pkalc.pkaActiveAtoms[depCount];
			double[] res = getCenterCorrection(iAtomId);

			value[1] = this.pkalc.getAcidicpKa(iAtomId) + res[1];
			value[0] = this.pkalc.getBasicpKa(iAtomId) + res[0];

			if (majorMsCalc) {
				value[1] = setAcidicSafetypKa(value[1]);
				value[0] = setBasicSafetypKa(value[0]);
			}
			
			// value[1]: acidic, value[0]: basic
			boolean basic = false, acid = false;

			// When an atom has both an acidic and a basic pKa, the form taken depends on which
			// side of majpH their midpoint lies. For example, with majpH 7.4, acid 4 and base 9,
			// the midpoint is 6.5, so the atom is acidic.
			if (!Double.isNaN(value[0]) && !Double.isNaN(value[1])) { // multiprotonic situation
				if ((2 * majpH - (value[0] + value[1])) > 0) { // acidic majority
					if (value[1] < ACUTOFF)
						acid = true;
					else if (value[0] > BCUTOFF)
						basic = true;
					if (acid) {
						acidCount++;
						if (clear) {
							if (value[0] > BCUTOFF) {
								secondMacropKa[depCount] = value[0];
								secondMacropKaType[depCount] = BASIC;
								baseCount++;
							} else {
								secondMacropKa[depCount] = Double.NaN;
								secondMacropKaType[depCount] = UNKNOWN;
							}
						} else {
							secondMacropKa[depCount] = value[0];
							secondMacropKaType[depCount] = BASIC;
							baseCount++;
						}
					} else if (basic) {
						baseCount++;
						if (clear) {
							if (value[1] < ACUTOFF) {
								secondMacropKa[depCount] = value[1];
								secondMacropKaType[depCount] = ACIDIC;
								acidCount++;
							} else {
								secondMacropKa[depCount] = Double.NaN;
								secondMacropKaType[depCount] = UNKNOWN;
							}
						} else {
							secondMacropKa[depCount] = value[1];
							secondMacropKaType[depCount] = ACIDIC;
							acidCount++;
						}
					}
				} else {
					if (value[0] > BCUTOFF) {
						basic = true; // minor acidic
						baseCount++;
						secondMacropKa[depCount] = value[1];
						secondMacropKaType[depCount] = ACIDIC;
						acidCount++;
					} else if (value[1] < ACUTOFF) {
						acid = true; // minor basic
						acidCount++;
						secondMacropKa[depCount] = value[0];
						secondMacropKaType[depCount] = BASIC;
						baseCount++;
					}
				}
			} else { // uniprotonic situation
				if (value[0] > BCUTOFF) {
					basic = true;
					baseCount++;
				} else if (value[1] < ACUTOFF) {
					acid = true;
					acidCount++;
				} else if (!Double.isNaN(value[0]) && clear) { // cancel base
					basic = false;
					// Cancelled centers get -1 in the pKa type tables, so the pKa object drops
					// them too.
					this.pkalc.pkaBasicType[iAtomId][0] = -1;
				} else if (!Double.isNaN(value[1]) && clear) { // cancel acid
					acid = false;
					this.pkalc.pkaAcidType[iAtomId][0] = -1;
				}
			}
			if (acid) {
				if (micropKaCalc)
					macropKa[depCount] = value[1];
				macropKaType[depCount] = ACIDIC; //-1
				// microK is packed by ionizable-site order, not by pKa-atom order; it lines up
				// with ionizedAtoms only while setIonizedAtoms walks the same order.
				microK[ionizableAtomCount] = value[1];
				ionizableAtomCount++;
			} else if (basic) {
				if (micropKaCalc)
					macropKa[depCount] = value[0];
				macropKaType[depCount] = BASIC; // 1
				microK[ionizableAtomCount] = value[0];
				ionizableAtomCount++;
			}
		}
		this.pkalc.pKaType = macropKaType;
		clear = false;
	}

	protected double[] getCenterCorrection(int iAtomId) {
		double[] res = new double[2];
		if (this.createCenterInfo && this.correctionInfoAvailable ) {
			res[0] = -BpKaCorrFactor[iAtomId];
			res[1] = -ApKaCorrFactor[iAtomId];
		}
		return res;
	}

	private void initializepKaType() {
		this.pkalc.getAcidicpKa(0);
	}

	private double setAcidicSafetypKa(double pKa) {
		// These safety cutoffs apply only to major-microspecies runs. An acid is dropped at pKa >=
		// 15 or >= majpH + 6; a base is dropped at pKa <= -2 or <= majpH - 6.
		if (pKa >= 15) {
			return Double.NaN;
		}
		if (pKa >= majpH + 6) {
			return Double.NaN;
		}
		return pKa;
	}

	private double setBasicSafetypKa(double pKa) {
		if (pKa <= -2) {
			return Double.NaN;
		}
		if (pKa <= majpH - 6) {
			return Double.NaN;
		}
		return pKa;
	}

	private void setIonizedAtoms() {
		ionizedAtoms = new int[this.ionizableAtomCount];
		ionizationState = new int[this.ionizableAtomCount];
		if (this.ionizableAtomCount == 0)
			return;
		int count = 0;
		for (int i1 = 0; i1 < this.pkalc.pkaAtomCount; i1++) {
			int activeAtom = pkalc.pkaActiveAtoms[i1];
			if (macropKaType[i1] == ACIDIC) {
				ionizedAtoms[count] = activeAtom;
				ionizationState[count] = ACIDIC;
				count++;
			} else if (macropKaType[i1] == BASIC) {
				ionizedAtoms[count] = activeAtom;
				ionizationState[count] = BASIC;
				count++;
			}
		}
	}

	private void setlogPHBondCount() {
		logPHBondCounter = this.pkalc.getlogPHBondCount();
	}

	protected void setSaltFlag(boolean flag) {
		this.saltEffect = flag;
	}

	protected boolean isSaltExist() {
		return this.saltExist;
	}

	private boolean isSaltType(int index) { // no use
		int isSaltType = this.pkalc.pkaAcidType[index][5];
		if (isSaltType == 1) {
			if (this.pkalc.pkaAcidType[index][0] == 12 || this.pkalc.pkaAcidType[index][0] == 5) {
				this.pkalc.pkaAcidType[index][0] = ACIDIC;
				MolAtom atomt = mol.getAtom(index);
				int misatom = atomt.getImplicitHcount();
				if (misatom != 0) {
					atomt.setImplicitHcount(misatom - 1);
					atomt.setCharge(-1);
				} else {
					this.hValenceError = true;
					return false;
				}
				this.saltExist = true;
				return true;
			}
		}
		return false;
	}


	/**
	 * Adds the cyano increments to the second macroscopic pKa values.
	 *
	 */
	private void CorrectSecMacpKa() {
		for (int i = 0; i < this.pkalc.pkaAtomCount; i++) {
			int pro = pkalc.pkaActiveAtoms[i];
			secondMacropKa[i] = secondMacropKa[i] + pkalc.cyanoInc[pro];
		}
	}

	public int getlogPHBondCount() {
		return logPHBondCounter;
	}

	protected double getMicropKa(int depCount) {
		int index = 0;
		while (ionizedAtoms[index] != depCount) {
			index++;
		}
		return microK[index];
	}

	protected void setSymmetryGroupInfo() {
		int[] nArray = new int[ionizableAtomCount];
		int countater = 0;
		for (int i = 0; i < this.pkalc.macropKaCount; i++) {
			if (!Double.isNaN(macropKa[i])) {
				nArray[countater] = i;
				countater++;
			}
		}
		symInfo = new int[ionizableAtomCount][2];
		double norm = 0;
		int group = 1;
		boolean b = false;

		for (int k = 0; k < ionizableAtomCount; k++) {
			norm = macropKa[nArray[k]];
			if (symInfo[k][0] == 0) {
				b = false;
				for (int l = 0; l < ionizableAtomCount; l++) {
					if (k != l) {
						if (symInfo[l][0] == 0) {
							if (Math.abs(norm - macropKa[nArray[l]]) < 1e-8) {
								symInfo[k][0] = group;
								symInfo[k][1] = getAtomIndex(nArray[k]);
								symInfo[l][0] = group;
								symInfo[l][1] = getAtomIndex(nArray[l]);
								b = true;
							}
						}
					}
				}
			}
			if (b) {
				group++;
				b = false;
			}
		}
	}

	protected void setReversStartOrder(boolean bool) {
		this.reversStartOrder = bool;
	}

	private void setStartAtomOrder(double[] mpK) {
		Molecule mol = getMolecule();
		int group = 1;
		symInfo = new int[ionizableAtomCount][2];
		boolean b = false;
		for (int iActiveAtom1 = 0; iActiveAtom1 < ionizableAtomCount; iActiveAtom1++) {
			double pK1 = mpK[iActiveAtom1];
			if (symInfo[iActiveAtom1][0] == 0) {
				b = false;
				for (int iActiveAtom2 = 0; iActiveAtom2 < ionizableAtomCount; iActiveAtom2++) {
					if (iActiveAtom1 != iActiveAtom2) {
						if (symInfo[iActiveAtom2][0] == 0) {
							if (Math.abs(pK1 - mpK[iActiveAtom2]) < 1e-8) {
								symInfo[iActiveAtom1][0] = group;
								int ind = ionizedAtoms[iActiveAtom1];
								symInfo[iActiveAtom1][1] = ind;
								symInfo[iActiveAtom2][0] = group;
								int ind2 = ionizedAtoms[iActiveAtom2];
								symInfo[iActiveAtom2][1] = ind2;
								b = true;
							}
						}
					}
				}
			}
			if (b) {
				group++;
				b = false;
			}
		}
		// within a symmetry group, move charged atoms behind neutral ones
		group--;
		boolean bool = false;
		for (int i = 0; i < ionizableAtomCount; i++) {
			if (symInfo[i][0] != 0) {
				if (mol.getAtom(ionizedAtoms[i]).getCharge() != 0) {
					int symGroup = symInfo[i][0];
					bool = false;
					for (int j = 0; j < ionizableAtomCount && !bool; j++) {
						if (j != i && symInfo[j][0] == symGroup && mol.getAtom(ionizedAtoms[j]).getCharge() == 0) {
							int index = ionizedAtoms[j];
							ionizedAtoms[j] = ionizedAtoms[i];
							ionizedAtoms[i] = index;
							index = ionizationState[j];
							ionizationState[j] = ionizationState[i];
							ionizationState[i] = index;
							double norm = mpK[j];
							mpK[j] = mpK[i];
							mpK[i] = norm;
							bool = true;
						}
					}
				}
			}
		}
		symmetric = false;
		//set order
		for (int a = 1; a < ionizableAtomCount; a++) {
			for (int b1 = 0; b1 < ionizableAtomCount - a; b1++) {
				boolean bb = false;
				//get order information
				if (Math.abs(mpK[b1] - mpK[b1 + 1]) < 1e-8) { // equal pKa values: the sites are treated as symmetric
					int in1 = ionizedAtoms[b1];
					int in2 = ionizedAtoms[b1 + 1];
					bb = pkalc.setAtomSphere(in1, 1, 1.0) < pkalc.setAtomSphere(in2, 1, 1.0);
					symmetric = true;
				} else if ((createCenterInfo && correctionInfoAvailable) || this.reversStartOrder) {
					bb = getChangeFlag(b1, b1 + 1);
				} else if (mpK[b1] > mpK[b1 + 1]) {
					bb = true;
				}
				if (bb) {
					//switch data
					int in = ionizedAtoms[b1];
					ionizedAtoms[b1] = ionizedAtoms[b1 + 1];
					ionizedAtoms[b1 + 1] = in;
					int ici = ionizationState[b1];
					ionizationState[b1] = ionizationState[b1 + 1];
					ionizationState[b1 + 1] = ici;
					double norm = mpK[b1];
					mpK[b1] = mpK[b1 + 1];
					mpK[b1 + 1] = norm;
				}
			}
		}
	}

	private boolean getChangeFlag(int index1, int index2) {
		boolean b = false;
		if (this.microK[index1] > this.microK[index2]) {
			if (this.ionizationState[index1] == BASIC && this.ionizationState[index2] == BASIC) {
				b = false;
			} else if (this.ionizationState[index1] == ACIDIC && this.ionizationState[index2] == ACIDIC) {
				b = true;
			} else if (this.ionizationState[index1] == BASIC && this.ionizationState[index2] == ACIDIC) {
				b = true;
			} else if (this.ionizationState[index1] == ACIDIC && this.ionizationState[index2] == BASIC) {
				b = false;
			}
		} else {
			if (this.ionizationState[index1] == BASIC && this.ionizationState[index2] == BASIC) {
				b = true;
			} else if (this.ionizationState[index1] == ACIDIC && this.ionizationState[index2] == ACIDIC) {
				b = false;
			} else if (this.ionizationState[index1] == BASIC && this.ionizationState[index2] == ACIDIC) {
				b = false;
			} else if (this.ionizationState[index1] == ACIDIC && this.ionizationState[index2] == BASIC) {
				b = true;
			}
		}
		return b;
	}

	private void setStrengthOrder(double[] mpK) {
		boolean bool = false;
		// Order giving process
		int microType = 0;
		for (int a = 1; a < ionizableAtomCount; a++) {
			for (int b = 0; b < ionizableAtomCount - a; b++) {
				// The key is 100 + 10*state[b] + 5*state[b+1], giving 85 for acid-acid, 95 for
				// acid-base, 105 for base-acid and 115 for base-base. Acids come out strongest
				// first, meaning lowest pKa; bases also come out strongest first, meaning highest
				// pKa.
				switch (100 + 10 * ionizationState[b] + 5 * ionizationState[b + 1]) {
					case 85: //acidic - acidic
						if (mpK[b] > mpK[b + 1]) bool = true;
						break;
					case 105: //basic - acidic
						if (2 * majpH - (mpK[b] + mpK[b + 1]) > 0) bool = true;
						break;
					case 95: //acidic - basic
						if (2 * majpH - (mpK[b] + mpK[b + 1]) < 0) bool = true;
						break;
					case 115: //basic - basic
						if (mpK[b] < mpK[b + 1]) bool = true;
						break;
				}
				if (bool) {
					//Switch data
					microType = ionizedAtoms[b];
					ionizedAtoms[b] = ionizedAtoms[b + 1];
					ionizedAtoms[b + 1] = microType;
					microType = ionizationState[b];
					ionizationState[b] = ionizationState[b + 1];
					ionizationState[b + 1] = microType;
					double value = mpK[b];
					mpK[b] = mpK[b + 1];
					mpK[b + 1] = value;
					bool = false;
				}
			}
		}
		// After sorting, only the first maxIons sites are kept.
		ionizableAtomCount = maxIons;
	}

	public int getBasicAtomCount() {
		return this.baseCount;
	}

	public int getAcidicAtomCount() {
		return this.acidCount;
	}

	public boolean isMacropKaCalcRequiredBylogP(Molecule p_mol) {
		setpKaPrefixType(Ionizer.STATICpKaPREFIX);
		setMolecule(p_mol);
		setMspHCalc(false);
		micropKaCalc = true;
		initMsCalculation();
		int iIonizableAtomCount = getIonizableAtomCount();
		if (iIonizableAtomCount != 0 && isTrueZwitterIon()) {
			return true;
		}
		return false;
	}

	/**
	 * Neutralize chemical group with translation of Hydrogen atoms and charge.
	 */
	public void neutralize(Molecule mol1) {
		negativeCFlag = false;
		int n = mol1.getAtomCount();
		if (this.pKaPrefixType == DYNAMICpKaPREFIX)
			mol1.dearomatize();
		for (int l = 0; l < n; l++) {
			MolAtom tm = mol1.getAtom(l);
			int charge = tm.getCharge();
			int ano = tm.getAtno();
			boolean b = false;
			if (this.isSingleAnion(tm, charge)) b = true;
			// O, N, S, P, bare anions and carbanions are neutralized by moving H. A negative
			// charge adds H and a positive charge removes H. Atoms whose valence would be exceeded
			// raise structureError and stop.
			if (ano == 8 || ano == 7 || ano == 16 || ano == 15 || b || (ano == 6 && charge == -1)) {
				if (charge != 0) {
					int minor = tm.getImplicitHcount();
					if (charge < 0) {
						charge = -1 * charge;
						int counterImp = minor + charge;
						int sum = counterImp + tm.getBondCount();
						if (ano == 7 && sum > 3) {
							structureError = true;
							return;
						}
						if (ano <= 10 && sum > 4) {
							structureError = true;
							return;
						}
						if (ano == 6 && sum == 4) {
							if (tm.hasAromaticBond()) {
								structureError = true;
								return;
							} else {
								int vc = getValCount(tm);
								if (vc == 8) {
									structureError = true;
									return;
								}
							}
						}
						tm.setImplicitHcount(minor + charge);
						tm.setCharge(0);
						if ( ano == 6 ) this.negativeCFlag = true;
					} else if (minor > 0) {
						if (minor - charge < 0) {
							structureError = true;
							return;
						}
						tm.setImplicitHcount(minor - charge);
						tm.setCharge(0);
					}
				}
			}
		}
		if (this.pKaPrefixType == DYNAMICpKaPREFIX)
			mol1.aromatize(1);
	}

	private int getValCount(MolAtom a) {
		int res = 0;
		for (int i = 0; i < a.getBondCount(); i++) {
			res = res + a.getBond(i).getType();
		}
		return res;
	}

	private boolean isNeutralizeThisAtom(Molecule mol1, int i) {
		boolean b = false;
		MolAtom tm = mol1.getAtom(i);
		int charge = tm.getCharge();
		int ano = tm.getAtno();
		int minor = tm.getImplicitHcount();
		if (charge < 0) {
			charge = -1 * charge;
			int sum = (minor + charge) + tm.getBondCount();
			if (ano == 7 && sum > 3) {
				structureError = true;
				return false;
			}
			tm.setImplicitHcount(minor + charge);
			tm.setCharge(0);
			b = true;
		} else if (minor > 0) {
			if (minor - charge < 0) {
				structureError = true;
				return false;
			}
			tm.setImplicitHcount(minor - charge);
			tm.setCharge(0);
			b = true;
		}
		return b;
	}

	private void chargingBackThisAtom(Molecule mol1, int index, int charge) {
		MolAtom tm = mol1.getAtom(index);
		tm.setImplicitHcount(tm.getImplicitHcount() + charge);
		tm.setCharge(charge);
	}

	/**
	 * getting microspecies index for specified microspecies code.
	 *
	 * @param ind microspecies specific coding information.
	 *
	 * @return index of the first microspecies containing the given code.
	 */
	public int getMsIndex(int ind) {
		int msFlag = 0;
		for (int j = 0; j < microSpecCount; j++) {
			if ((microSpec[j] & ind) == ind) {
				msFlag = j;
				return msFlag;
			}
		}
		return msFlag;
	}

	/**
	 * calculates the ratio of the given microspecies relative to its parent species.
	 *
	 * @param ind microspecies index
	 * @param ph pH value
	 * @param reCalc recalculate the charges of the parent species
	 * @return ratio of the microspecies
	 */
	public double calcSpeciesRatio(int ind, double ph, boolean reCalc) {
		double distribution = 0;
		double ka1 = 0;
		double ka2 = 0;
		// find out microspecies Id
		double[] res = {0, 0, 0};
		int bitTest = 1;
		int bitVal1 = 0;
		int bitVal2 = 0;
		int m = 0;
		// bitVal1 ends as the code with its highest bit cleared, which is the parent species.
		// bitVal2 is the position of that highest bit, which is the site being ionized.
		for (int j = 0; j < maxIons; j++) {
			if ((microSpec[ind] & bitTest) == bitTest) {
				bitVal1 = m;
				bitVal2 = j;
				m = m | bitTest;
			}
			bitTest = 2 * bitTest;
		}

		int prevInd = getMsIndex(bitVal1);
		// msdist[k-1] holds the ratio of species k, so the neutral parent counts as 1.
		distribution = prevInd == 0 ? 1.0 : msdist[prevInd - 1];
		res = getMicropKa(prevInd, bitVal2, reCalc);
		if (logDFlag) {
			if (!Double.isNaN(res[0]) && !Double.isNaN(res[2])) {
				ka1 = res[0];
				ka2 = res[2];
			} else if (!Double.isNaN(res[1]) && !Double.isNaN(res[2])) {
				ka1 = res[2];
				ka2 = res[1];
			}
		}
		if (ka2 != 0 && ka1 != 0) { // both basic and acidic pKa: decide by the majority
			if ((2 * majpH - (ka1 + ka2)) > 0) {
				if ((ka2 < this.ACUTOFF)) { // acidic majority
					// Acidic constants are stored shifted by -10000 so that recalcSpeciesOrder can
					// tell them apart with the test ka > -9000.
					logDInfok[ind - 1] = (ka2 - 10000.0); // acidic values are shifted by -10000
					logDInfoms[ind - 1] = prevInd;
					distribution = distribution * Math.pow(10, (ka2 - ph));
					msdistMan[ind - 1] = msdistMan[ind - 1] + (ka2 - ph);
				} else if (ka1 > this.BCUTOFF) {
					logDInfok[ind - 1] = ka1;
					logDInfoms[ind - 1] = prevInd;
					distribution = distribution * Math.pow(10, (ph - ka1));
					msdistMan[ind - 1] = msdistMan[ind - 1] + (ph - ka1);
				}
			} else {
				if (!Double.isNaN(ka1)) {
					logDInfok[ind - 1] = ka1;
					logDInfoms[ind - 1] = prevInd;
					distribution = distribution * Math.pow(10, (ph - ka1));
					msdistMan[ind - 1] = msdistMan[ind - 1] + (ph - ka1);
				} else if (!Double.isNaN(ka2)) {
					logDInfok[ind - 1] = ka2 - 10000.0;
					logDInfoms[ind - 1] = prevInd;
					distribution = distribution * Math.pow(10, (ka2 - ph));
					msdistMan[ind - 1] = msdistMan[ind - 1] + (ka2 - ph);
				}
			}
		} else // uniprotonic situation
			if (!Double.isNaN(res[0])) {
				// basic microspecies
				logDInfok[ind - 1] = res[0];
				logDInfoms[ind - 1] = prevInd;
				distribution = distribution * Math.pow(10, (ph - res[0]));
				msdistMan[ind - 1] = msdistMan[ind - 1] + (ph - res[0]);
			} else if (!Double.isNaN(res[1])) {
				// acidic microspecies
				logDInfok[ind - 1] = (res[1] - 10000.0);
				logDInfoms[ind - 1] = prevInd;
				distribution = distribution * Math.pow(10, (res[1] - ph));
				msdistMan[ind - 1] = msdistMan[ind - 1] + (res[1] - ph);
			}
		if (prevInd == 0) {
			msdistMan[ind - 1] = msdistMan[ind - 1] + 0.0;
		} else
			msdistMan[ind - 1] = msdistMan[ind - 1] + msdistMan[prevInd - 1];
		return distribution;
	}

	/**
	 * Sets the species distribution calculated flag.
	 */
	private void setSpecOrderFlag(boolean bool) {
		speciesDistribution = bool;
	}

	public void setlogDFlag(boolean flag) {
		logDFlag = flag;
	}

	public double[] getMicroKInfo() {
		return this.logDInfok;
	}

	public int[] getMicroIndexInfo() {
		return this.logDInfoms;
	}

	/**
	 * determines microspecies distributions ratio( % );
	 */
	public void calcSpeciesOrder(double ph) {
		msOrd = new int[microSpecCount];
		msdist = new double[microSpecCount];
		msdistMan = new double[microSpecCount];
		logDInfok = new double[microSpecCount];
		logDInfoms = new int[microSpecCount];
		for (int j = 0; j < microSpecCount; j++) {
			msOrd[j] = j;
		}
		int poolCount = 0, atom = 0, microSel = 0;
		int[] ba = {0, 0, 0};
		int ind = 1;
		ba = getMsInfo(ind);
		int m = ba[2] - ba[1] + 1;
		int levelAtomCount = this.ionizableAtomCount;
		boolean b = true;
		atom = levelAtomCount;
		microSel = levelAtomCount;
		poolCount = 0;
		for (int i = 1; i < microSpecCount; i++) {
			// next ionization level
			if (m == 0) {
				ind++;
				ba = getMsInfo(ind);
				m = ba[2] - ba[1] + 1;
				levelAtomCount--;
				atom = levelAtomCount;
				microSel = levelAtomCount;
				b = true;
				poolCount = 0;
			}
			// next parent group within the level
			else if (poolCount == atom) {
				b = true;
				atom--;
				poolCount = 0;
				if ((atom == 0) & (m != 0)) {
					microSel--;
					atom = microSel;
					if (atom <= 0)
						atom = 1;
				}
			}
			msdist[i - 1] = calcSpeciesRatio(i, ph, b);
			b = false;
			m--;
			poolCount++;
		}
		// Order handling according to distribution
		for (int k = 0; k < (microSpecCount - 1); k++) {
			// Species less abundant than neutral are moved ahead of it, and then a selection pass
			// orders the rest by log amount.
			if (msdistMan[k] < 0.0)
				changeMsRatioOrder(0, k + 1);
		}
		for (int k = 0; k < (microSpecCount - 1); k++) {
			for (int k2 = k + 1; k2 < (microSpecCount - 1); k2++) {
				if ((msdistMan[k2] - msdistMan[k]) < 0) changeMsRatioOrder(k + 1, k2 + 1);
			}
		}
		setSpecOrderFlag(true);
	}

	
	public void recalcSpeciesOrder(double ph) {
		for (int j = 0; j < microSpecCount; j++) {
			msOrd[j] = j;
		}
		for (int j = 0; j < microSpecCount; j++) {
			msdist[j] = 0;
			msdistMan[j] = 0;
		}
		for (int i = 1; i < microSpecCount; i++) {
			int prMsInd = logDInfoms[i - 1];
			double ma = prMsInd == 0 ? 1.0 : msdist[prMsInd - 1];
			double ka = logDInfok[i - 1];
			// This relies on the -10000 shift: basic constants stay above -9000 and acidic
			// constants fall below it.
			if (ka > -9000) { // basic pKa
				ma = ma * Math.pow(10, (ph - this.logDInfok[i - 1]));
				msdistMan[i - 1] = msdistMan[i - 1] + (ph - this.logDInfok[i - 1]);
			} else { // acidic pKa, stored shifted by -10000
				ka = logDInfok[i - 1] + 10000.0;
				ma = ma * Math.pow(10, (ka - ph));
				msdistMan[i - 1] = msdistMan[i - 1] + (ka - ph);
			}
			msdist[i - 1] = ma;
			if (prMsInd == 0) {
				msdistMan[i - 1] = msdistMan[i - 1] + 0.0;
			} else
				msdistMan[i - 1] = msdistMan[i - 1] + msdistMan[prMsInd - 1];
		}

		for (int i = 0; i < (microSpecCount - 1); i++) {
			if (msdistMan[i] < 0.0)
				changeMsRatioOrder(0, (i + 1));
		}
		for (int i = 0; i < (microSpecCount - 1); i++) {
			for (int k2 = i + 1; k2 < (microSpecCount - 1); k2++) {
				if ((msdistMan[k2] - msdistMan[i]) < 0) changeMsRatioOrder((i + 1), k2 + 1);
			}
		}
	}

	private void changeMsRatioOrder(int ion1, int ion2) {
		int index1 = 0;
		while (msOrd[index1] != ion1)
			index1++;
		int index2 = 0;
		while (msOrd[index2] != ion2)
			index2++;
		// This moves ion2 to position index1 and shifts the entries between them one place back.
		// Adjacent entries are simply swapped.
		if (index2 - index1 > 1) {
			int input = msOrd[index2];
			int index3 = 0;
			while (index2 - index3 > index1) {
				msOrd[index2 - index3] = msOrd[index2 - index3 - 1];
				index3++;
			}
			msOrd[index1] = input;
		} else if (index2 > index1) {
			int input = msOrd[index1];
			msOrd[index1] = msOrd[index2];
			msOrd[index2] = input;
		}
	}

	/**
	 * Interface method, that allows to obtain microspecies that are established by order.
	 * see getMicroSpecies(int).
	 *
	 * @param index Sorted microspecies index.
	 * @return microspecies molecule instance.
	 */
	public Molecule getSortedMicroSpecies(int index) {
		Molecule mol = (Molecule) null;
		if (microSpecCount == 1) {
			mol = this.getMicroSpecies(0);
		} else {
			mol = this.getMicroSpecies(this.msOrd[index]);
		}
		return mol;
	}

	/**
	 * calculates microspecies distributions ratio( % );
	 *
	 * @param ph pH value.
	 * @return microspecies distribution.
	 */
	public double[] calcMsDistribution(double ph) {

		if (ionizableAtomCount != 0) {
			if (!speciesDistribution) calcSpeciesOrder(ph);
			double[] distLog = new double[microSpecCount];
			double[] msLogist = new double[microSpecCount];
			double ln10 = Math.log(10);
			// The most abundant species is anchored at log10(1e6 * count) so the other log values
			// stay positive. The result is then normalized to percentages that sum to 100.
			distLog[this.msOrd[0]] = (double) 1000000 * microSpecCount;
			distLog[this.msOrd[0]] = Math.log(distLog[this.msOrd[0]]) / ln10;
			int baseId = (this.msOrd[0] - 1) < 0 ? 0 : (this.msOrd[0] - 1);
			for (int i = 1; i < microSpecCount; i++) {
				double log0DistMic = 0;
				int departId = (this.msOrd[i] - 1) < 0 ? 0 : (this.msOrd[i] - 1);
				if (this.msOrd[i] == 0) {
					log0DistMic = -this.msdistMan[baseId];
				} else if ((this.msOrd[0] - 1) < 0)
					log0DistMic = this.msdistMan[departId];
				else
					log0DistMic = this.msdistMan[departId] - this.msdistMan[baseId];
				distLog[this.msOrd[i]] = distLog[this.msOrd[0]] - log0DistMic;
				msLogist[this.msOrd[i]] = log0DistMic;
			}
			// standardize species distribution
			double msDistSum = 0;
			for (int i = 0; i < microSpecCount; i++) {
				msDistSum += Math.pow(10, -msLogist[i]);
			}
			double logSum = Math.log(100.0 / msDistSum) / ln10;
			for (int i = 0; i < microSpecCount; i++) {
				msdist[i] = 100 * Math.pow(10, -msLogist[i]) / msDistSum;
				msdistMan[i] = logSum - msLogist[i];
			}
		}
		return this.msdist;
	}

	/**
	 * Interface method, that allows to obtain microspecies distribution that are established by order.
	 *
	 * @param index Sorted microspecies index.
	 * @return distribution of the microspecies.
	 */
	public double getSortedMsDistribution(int index) {
		double res = 0;
		if (microSpecCount == 1)
			res = 100;
		else
			res = this.msdist[this.msOrd[index]];
		return res;
	}

	/**
	 * @param index microspecies index.
	 * @return distribution of the microspecies.
	 */
	public double getMsDist(int index) {
		return this.msdist[index];
	}

	/**
	 * @return the major microspecies, or null if the distribution is not calculated.
	 */
	public Molecule getMainMicroSpecies() {
		Molecule res1 = (Molecule) null;
		if (speciesDistribution) {
			res1 = getMicroSpecies(getMajorIndex());
		} else if (ionizableAtomCount == 0) {
			res1 = getMicroSpecies(0);
		}
		return res1;
	}

	/**
	 * Calculates the major microspecies of the molecule at the given pH.
	 *
	 * @return major microspecies
	 */
	public Molecule getMajorMicroSpecies(double ph, Molecule mol) {
		this.majpH = ph;
		Molecule res1 = (Molecule) null;
		majorMsCalc = true;
		setNewMolecule(mol);
		if (this.speciesDistribution) {
			if (getIonizableAtomCount() != 0) {
				recalcSpeciesOrder(ph);
				calcMsDistribution(ph);
				res1 = getMicroSpecies(getMajorIndex());
			} else {
				res1 = getMicroSpecies(0);
			}
			setSpecOrderFlag(false);
		} else if (!this.speciesDistribution) {
			setMolecule(mol);
			calcMicroSpecies();
			if (getIonizableAtomCount() != 0) {
				calcMsDistribution(ph);
				res1 = getMicroSpecies(getMajorIndex());
			} else {
				if (pkalc.criticalError) {
					setSpecOrderFlag(false);
					return this.getMolecule();
				}
				res1 = getMicroSpecies(0);
			}
			setSpecOrderFlag(false);
		}
		majorMsCalc = false;
		return res1;
	}

	private void setNewMolecule(Molecule mol) {
		boolean incomplete = false;
		try {
			String tmp1 = mol.toFormat("smiles");
			String calc = null;
			if (this.molCopy != null) {
				calc = this.molCopy.toFormat("smiles");
			}
			if (!tmp1.equals(calc)) {
				this.setMolecule(mol);
				this.setSpecOrderFlag(false);
			}
		} catch (IllegalArgumentException ex) {
			incomplete = true;
		} catch (NullPointerException n) {
			incomplete = true;
		}
	}

	/**
	 * @param index sorted index.
	 * @return microspecies index of the given sorted index.
	 */
	public int getSortedMsIndex(int index) {
		int resInd = 0;
		if (microSpecCount == 1)
			resInd = 0;
		else
			resInd = this.msOrd[index];
		return resInd;
	}

	/**
	 * Sets the molecule and starts the calculation.
	 */
	public void calculatepKa(Molecule chemicalStructure, double ph) {
		setMolecule(chemicalStructure);
		calculatepKa(ph);
	}

	/**
	 * Starts calculation of molecule at pH 1.
	 */
	public void calculatepKa() {
		calculatepKa(1.0);
	}

	/**
	 * Starts calculation of molecule at the given pH.
	 */
	public void calculatepKa(double majorpH) {

		if (mspHCalc) {
			setpH();
			setMspH(false);
		}
		if (!this.micropKaCalc) { // macroscopic calculation
			calcMicroSpecies();
			if (largeModelRecomended) return;
			if (ionizableAtomCount != 0) {
				calcMsDistribution(majorpH);
				calcpKa(majorpH);
				if (this.pKaPrefixType == DYNAMICpKaPREFIX)
					setDynamicpKaPrefixes();
			}
		} else if (this.pKaPrefixType == DYNAMICpKaPREFIX) {
			calcMicropKa();
		} else calcMicropKa();
	}

	/**
	 * Micro pKa calculation.
	 * Charged ionizable atoms are neutralized one by one, their pKa values
	 * are calculated on the neutralized molecule, then the charge is restored.
	 */
	private void calcMicropKa() {
		initMsCalculation();
		int lastCharge = this.logPHBondCounter;
		if (this.pkalc.criticalError) {
			this.resetCalc();
			return;
		}
		if (this.pkalc.pkaAtomCount == 0) return;
		int count = 0;
		double[] mPK0 = new double[this.pkalc.macropKaCount];
		double[] mPK1 = new double[this.pkalc.macropKaCount];
		int[] actAT0 = new int[this.pkalc.macropKaCount];
		int[] actAT1 = new int[this.pkalc.macropKaCount];
		int[] actInd = new int[this.pkalc.macropKaCount];
		int[] actIndh = new int[this.pkalc.macropKaCount];
		int[] charge = new int[this.pkalc.macropKaCount];
		for (int i = 0; i < this.pkalc.macropKaCount; i++) {
			mPK0[i] = Double.NaN;
			mPK1[i] = Double.NaN;
			actInd[i] = -1;
		}
		int in = 0;
		for (int i = 0; i < this.pkalc.MOLATOMS; i++) {
			if (this.pkalc.pkaAtomIndex[i] != -1) {
				actInd[in] = i;
				in++;
			}
		}
		for (int i = 0; i < pkalc.pkaAtomCount; i++) {
			actIndh[i] = this.pkalc.pkaActiveAtoms[i];
		}
		int[] aMulti = new int[this.pkalc.pkaAtomCount]; // initMsCalculation() recreates pkalc
		for (int i = 0; i < this.pkalc.pkaAtomCount; i++) {
			aMulti[i] = this.pkalc.aMultiplicity[i];
		}
		int pKaCount = this.pkalc.macropKaCount;
		int length = this.pkalc.pkaAtomCount;
		for (int i = 0; i < length; i++) {
			int atom = actIndh[i];
			MolAtom a = this.mol.getAtom(atom);
			int iCharge = a.getCharge();
			int radical = a.getRadicalCount();
			int ano = a.getAtno();
			if (!Double.isNaN(macropKa[i])) {
				// A charged atom that already has a pKa keeps it. Multiprotic charged atoms are
				// also queued for neutralization below.
				if (iCharge != 0) {
					if (aMulti[i] > 1) {
						charge[i] = iCharge;
					} else {
						setStartAtomOrder(microK);
						if (this.pKaPrefixType == DYNAMICpKaPREFIX)
							setDynamicpKaPrefixes();
					}
				}
				// no protonation needed
				mPK0[i] = macropKa[i];
				mPK1[i] = secondMacropKa[i];
				actAT0[i] = macropKaType[i];
				actAT1[i] = secondMacropKaType[i];
				count++;
			} else if (iCharge != 0 && radical == 0) {
				boolean b = false;
				if (isSingleAnion(a, iCharge)) {
					b = true;
				}
				if (ano == 8 || ano == 7 || ano == 16 || ano == 15 || b || ( ano == 6 && iCharge == -1)) {
					charge[i] = iCharge;
				}
			}
		}
		for (int i = 0; i < length; i++) {
			int atom = actIndh[i];
			boolean b = false;
			// Each charged site is neutralized by itself, recalculated, and then charged back. The
			// pKa object is rebuilt each time, so its index tables are restored at the end of the
			// method.
			if (charge[i] != 0) { // only charged atoms need neutralization
				negativeCFlag = false;
				if (this.pkalc.getSymbol(atom).equals("C")) {
					mol.dearomatize();
					if (!this.isNeutralizeThisAtom(mol, atom)) {
						this.pkalc.criticalError = true;
						this.resetCalc();
						return;
					} else
						b = true;
					mol.aromatize(1);
					negativeCFlag = true;
				} else {
					if (!this.isNeutralizeThisAtom(mol, atom)) {
						this.pkalc.criticalError = true;
						this.resetCalc();
						return;
					} else
						b = true;
				}
				if (b) {
					this.initMsCalculation();
					if (this.pkalc.criticalError) {
						this.resetCalc();
						return;
					}
					int ind12 = getpKaIndex(atom);
					if (ind12 != -1) {
						if (this.pkalc.criticalError) {
							this.resetCalc();
							return;
						}
						setStartAtomOrder(microK);
						if (this.pKaPrefixType == DYNAMICpKaPREFIX)
							setDynamicpKaPrefixes();
						mPK0[i] = this.macropKa[ind12];
						mPK1[i] = this.secondMacropKa[ind12];
						actAT0[i] = this.macropKaType[ind12];
						actAT1[i] = this.secondMacropKaType[ind12];
						if (!Double.isNaN(this.macropKa[ind12])) {
							count++;
						}
					}
					if (this.pkalc.getSymbol(atom).equals("C")) {
						this.mol.dearomatize();
						this.chargingBackThisAtom(mol, atom, charge[i]);
						this.mol.aromatize(1);
					} else this.chargingBackThisAtom(mol, atom, charge[i]);
				}
			}
		}
		this.setpKaArrays(pKaCount);
		for (int a = 0; a < pKaCount; a++) {
			this.macropKa[a] = mPK0[a];
			this.secondMacropKa[a] = mPK1[a];
			this.macropKaType[a] = actAT0[a];
			this.secondMacropKaType[a] = actAT1[a];
		}
		ionizableAtomCount = count;
		this.maxIonCounter = ionizableAtomCount;
		for (int i = 0; i < this.pkalc.MOLATOMS; i++)
			this.pkalc.pkaAtomIndex[i] = -1;
		for (int i = 0; i < actInd.length; i++) {
			if (actInd[i] != -1)
				this.pkalc.pkaAtomIndex[actInd[i]] = i;
		}
		this.pkalc.aMultiplicity = new int[length];
		for (int a = 0; a < length; a++)
			this.pkalc.aMultiplicity[a] = aMulti[a];
		logPHBondCounter = lastCharge;
	}

	private boolean isSingleAnion(MolAtom a, int iCharge) {
		if (iCharge < 0 && a.getImplicitHcount() == 0 && a.getBondCount() == 0) {
			return true;
		}
		return false;
	}

	private int getpKaIndex(int index1) {
		return this.pkalc.pkaAtomIndex[index1];
	}

	private void resetCalc() {
		for (int i = 0; i < pkalc.pkaAtomCount; i++) {
			this.macropKa[i] = Double.NaN;
			this.macropKaType[i] = UNKNOWN;
			this.secondMacropKa[i] = Double.NaN;
			this.secondMacropKaType[i] = UNKNOWN;
		}
		this.ionizableAtomCount = 0;
		this.maxIonCounter = 0;
	}

	/**
	 *	Micro pKa calculation on the resonant forms of the molecule.
	 *
	 * charge array (int[2]) [negative, positive]
	 */
	private void calcResonanceMicropKa() {
		int[] charg = new int[2];
		int i1 = this.mol.getAtomCount();
		int[] charge = this.getCharges();
		int sumM = charge[0];
		int sumP = charge[1];
		if (sumM == 0 && sumP == 0) {
			this.calcMicropKa();
			return;
		}
		Molecule originalMol = this.mol.cloneMoleculeWithDocument();
		this.mol.dearomatize();
		this.mol.aromatize(2);
		boolean b = false;
		if (sumM != 0 && sumP != 0) {
			canres = new CanonicResonant();
			canres.setMolecule(this.mol);
			canres.calcCanonicalResonant();
			this.mol = canres.getCanonicResonant();
			this.mol.aromatize(2);
			b = true;
		}
		if (b) {
			charge = this.getCharges();
			sumM = charge[0];
			sumP = charge[1];
			if (sumM == 0 && sumP == 0) {
				this.mol.dearomatize();
				this.mol.aromatize(1);
				this.calcMicropKa();
				return;
			}
		}
		res = new Tautomerization();
		res.setMolecule(this.mol);
		res.setSymmetryFiltering(false);
		res.setResChargeCalc(true);
		res.setResonantCalc(true);
		res.setMajorResonantCalc(true);
		res.createDACouples();
		res.setResChargeCalc(false);
		int tc = res.getTCount();
		if (tc == 1) {
			tc = 0;
			this.mol = originalMol;
			return;
		}
		int semlyAtom = 0, atomceerc = 0;
		for (int i = 0; i < tc; i++) {
			this.mol = res.getTMolecule(i);
			semlyAtom = 0;
			atomceerc = 0;
			for (int j = 0; j < i1; j++) {
				int chrg = this.mol.getAtom(j).getCharge();
				if (chrg != 0) {
					if (chrg < 0) {
						semlyAtom++;
					} else if (chrg > 0) {
						atomceerc++;
					}
				}
			}
			// Resonance forms with more charged atoms than the canonical form are skipped.
			if (atomceerc > charge[1] || semlyAtom > charge[0]) {
				continue;
			} else {
				this.mol.dearomatize();
				this.mol.aromatize(1);
				this.calcMicropKa();
			}
		}
	}

	private void storeMpKa() {
		int l2 = this.pkalc.macropKaCount;
		for (int i = 0; i < l2; i++) {
		}
	}

	private int[] getCharges() {
		int[] charge = new int[2]; //[-|+]
		int n = this.mol.getAtomCount();
		MolAtom atom;
		int chrg;
		for (int i = 0; i < n; i++) {
			atom = this.mol.getAtom(i);
			chrg = atom.getCharge();
			if (chrg != 0) {
				// quaternary nitrogen is not counted
				if (atom.getAtno() == 7 && (atom.getRealBondCount() + atom.getImplicitHcount() == 4) ) {
					chrg = 0;
				}
				if (chrg < 0) {
					charge[0]++;
				} else if (chrg > 0) {
					charge[1]++;
				}
			}
		}
		return charge;
	}

	public boolean getCriticalErrorFlag() {
		return this.pkalc.criticalError;
	}

	public void setMspHCalc(boolean bool) {
		mspHCalc = bool;
	}

	public void setMspH(boolean bool) {
		this.mspHAvailable = bool;
	}

	/** set major pH */
	public void setMajorpH(double ph) {
		majpH = ph;
	}

	/**
	 *  getting actual major pH value.
	 * \n Default: 7.4
	 */
	public double getMajorpH() {
		return majpH;
	}

	/** set major pH to default */
	public void setDefaultMajpH() {
		majpH = 7.4;
	}

	/**
	 * Sets the minimum distribution percentage of a microspecies to be counted.
	 */
	public void setDistributionLowerLimit(double value) {
		this.msdistLimit = value;
	}

	public int getSortedMicrspeciesCount() {
		int zahler = 0;
		int count = microSpecCount;
		zahler = count - sortedMspCount;
		return zahler;
	}

	private boolean isBelowDistLimit(double[] dist) {
		for (int i = 0; i < dist.length; i++) {
			if (dist[i] >= msdistLimit) return false;
		}
		return true;
	}

	public double[] getMspH(int index) {
		int atomCount = this.getIonizableAtomCount();
		if (!mspHAvailable) {
			pHMsDist = new double[microSpecCount][pHStepCount + 1];
			if (mspHCalc & speciesDistribution) {
				if (symmetric) setDegIndex();
				sortedMspCount = 0;
				for (int i = 0; i <= pHStepCount; i++) {
					recalcSpeciesOrder(pHPoints[i]);
					calcMsDistribution(pHPoints[i]);
					for (int j = 0; j < microSpecCount; j++) {
						if (symmetric) {
							pHMsDist[j][i] = TO[j] * msdist[j];
						} else {
							pHMsDist[j][i] = msdist[j];
						}
						if (i == pHStepCount && isBelowDistLimit(pHMsDist[j])) sortedMspCount++;
					}
				}
				setMspH(true);
			}
		}
		if (atomCount == 0) {
			sortedMspCount = 0;
			for (int i = 0; i <= pHStepCount; i++)
				pHMsDist[0][i] = 100;
		}
		return pHMsDist[index];
	}

	public double[] getMspH(double pH) {
		double[] res = new double[microSpecCount];
		if (symmetric) setDegIndex();
		recalcSpeciesOrder(pH);
		calcMsDistribution(pH);
		sortedMspCount = 0;
		for (int i = 0; i < microSpecCount; i++) {
			if (symmetric) {
				res[i] = TO[i] * msdist[i];
			} else {
				res[i] = msdist[i];
			}
			if (res[i] < msdistLimit) sortedMspCount++;
		}
		return res;
	}

	public void setDegIndex() {
		int l = mol.getAtomCount();
		Molecule mL = null;
		String[] sm = new String[microSpecCount];
		boolean b = false;
		// Molecules with 300 or more atoms skip the SMILES comparison, and every species then
		// keeps weight 1.
		if (l < 300) {
			for (int i = 0; i < microSpecCount; i++) {
				mL = getMicroSpecies(i);
				try {
					sm[i] = mL.toFormat("smiles");
				} catch (IllegalArgumentException ex) {
					b = true;
				} catch (NullPointerException n) {
					b = true;
				}
			}
		}
		if (TO == null) {
			TO = new int[microSpecCount];
		}
		for (int i = 0; i < microSpecCount; i++) {
			TO[i] = 1;
		}
		// identical microspecies are merged into the first one
		if (!b && l < 300) {
			for (int i = 0; i < microSpecCount; i++) {
				String s = sm[i];
				// The literal "deleted" marks merged entries; the weight of each merged species
				// moves to the first identical one.
				if (!s.equals( "deleted" )) {
					for (int j = i + 1; j < microSpecCount; j++) {
						if (s.equals( sm[j] )) {
							sm[j] = "deleted";
							TO[j] = 0;
							TO[i]++;
						}
					}
				}
			}
		}
	}

	public int getDegIndex(int index) {
		return TO[index];
	}

	public double calcpI() {
		if (mspHAvailable) {
			int[] charge = getSpeciesCharge(microSpecCount - 1);
			pI = Double.NaN;
			// based on charge/pH table
			pHCharge = new double[pHStepCount + 1];
			int[] sInd = new int[pHStepCount + 1];
			for (int i = 0; i <= pHStepCount; i++) {
				sInd[i] = i;
			}
			for (int i = 0; i <= pHStepCount; i++) {
				double macCh = 0;
				for (int i1 = 0; i1 < microSpecCount; i1++) {
					charge = getSpeciesCharge(i1);
					// The net charge at each pH is the sum of (positive - negative) times percent
					// / 100.
					macCh = macCh + (charge[1] - charge[0]) * pHMsDist[i1][i] / 100.0;
				}
				pHCharge[i] = macCh;
			}
			// order by absolute charge, descending
			for (int i = 0; i <= (pHStepCount - 1); i++) {
				for (int j = i + 1; j <= pHStepCount; j++) {
					if ( (Math.abs( pHCharge[i] )) < Math.abs( (pHCharge[j]) )) {
						double s = pHCharge[i];
						pHCharge[i] = pHCharge[j];
						pHCharge[j] = s;
						int inds = sInd[i];
						sInd[i] = sInd[j];
						sInd[j] = inds;
					}
				}
			}
			// After sorting by descending |charge|, the last entry has the charge closest to zero,
			// and its pH is reported as pI.
			int indexa = sInd[pHStepCount];
			pI = pHPoints[indexa];
		}
		return pI;
	}


	public double[] getMacroChargeDist() {
		return pHCharge;
	}

	public Molecule getMspHMolecule(int index) {
		return getMicroSpecies(index);
	}

	public double[] getpH() {
		return this.pHPoints;
	}

	private void setpH() {
		// The step count is rounded, so the defaults 0..14 with step 1 give 15 points.
		pHStepCount = (int) Math.round( (pHUpper - pHLower) / pHStepSize);
		pHPoints = new double[pHStepCount + 1];
		for (int i = 0; i <= pHStepCount; i++) {
			pHPoints[i] = pHLower + i * pHStepSize;
		}
	}

	/** setting lower pH Limit */
	public void setpHL(double value) {
		pHLower = value;
	}

	/** setting upper pH Limit */
	public void setpHU(double value) {
		pHUpper = value;
	}

	/** setting pH StepSize */
	public void setpHS(double value) {
		pHStepSize = value;
	}

	/** the carboxy array of the polar groups */
	public int[] getSpecialGroups() {
		return this.pkalc.pg.carboxy;
	}

	/**
	 * @return whether the molecule has symmetric ionizable sites.
	 */
	public boolean isSymmetric() {
		if (symmetric)
			return true;
		else
			return false;
	}

	public int getCarboxy(int index) {
		if (this.pkalc.pg == null) {
			return -1;
		} else {
			return pkalc.pg.carboxy[index];
		}
	}

	public int getPolarGroupType(int index) {
		if (this.pkalc.pg == null) {
			return -1;
		} else {
			return pkalc.pg.groupType[index];
		}
	}

	public int getPolarGroupProperty(int index) {
		if (this.pkalc.pg == null) {
			return -1;
		} else {
			return pkalc.pg.groupProperty[index];
		}
	}

	public int getpKaBasicType(int i, int i1) {
		if (pkalc.pkaBasicType == null) {
			return -1;
		} else {
			return pkalc.pkaBasicType[i][i1];
		}
	}

	public int getsAra(int i) {
		if (pkalc.sAra == null) {
			return -1;
		} else {
			return pkalc.sAra[i];
		}
	}

	public boolean isInRing(int index) {
		return pkalc.isInRing[index];
	}

	public int delocable(int index) {
		return pkalc.delocAble[index];
	}

	public int findSmallestAraRing(int index) {
		return pkalc.findSmallestAraRing(index);
	}

	public int[][] getAraAtoms() {
		return pkalc.aAtoms;
	}

	/**
	 * @return true if the calculation has a critical error.
	 */
	public boolean hasCriticalError() {
		return pkalc != null ? pkalc.criticalError : false;
	}

	public boolean isArA(int index) {
		return pkalc.isArA(index);
	}

	public double getMpk0(int index) {
		return pkalc.mpk0[index];
	}

	public int getGroupType(int index) {
		return pkalc.pg.groupType[index];
	}

	public int getValenceState(int index) {
		return pkalc.getValenceState(index);
	}

	public String getSymbol(int index) {
		return pkalc.getSymbol(index);
	}

	public boolean isAnilineTypeNitrogen(int index) {
		return pkalc.isAraNBexist(index);
	}

	public boolean isDBExist(int index) {
		return pkalc.isDBonded(index);
	}

	public boolean isQAmin(int index) {
		return pkalc.isQuaternerAmine(index);
	}

	public int getAlphaCarboxyl(int index) {
		return pkalc.pkaAcidType[index][3];
	}

	public boolean isPhenolLikeOxigen(int index) {
		return pkalc.isAraNBexist(index);
	}

	public double getCHStrength(int index) {
		return pkalc.getNbEWDCount(index);
	}

	public int getAtomNbC(int index) {
		return pkalc.cHtab[index].length;
	}

}
