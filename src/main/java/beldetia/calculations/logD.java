package beldetia.calculations;

import beldetia.calculations.training.logp.LogPPredictionPreProcessor;
import beldetia.struc.Molecule;

/**
 * Calculates logD values of a molecule at given pH values.
 */

public class logD {
	
	/** The molecule whose logD value is calculated. */
	private Molecule mol;
	
	/** This copy of the molecule initialized by mol. */
	private Molecule molCopy = null;
	
	/** Container of tautomer groups. */
	private Tautomerization tautomer;

	/** logP plugin object is used to calculate the logP values of microspecies species. */
	private logP atomiclogP;

	/** Lower pH region. */
	public double pHLower = 0.0;

	/** Upper pH. */
	public double pHUpper = 14.0;

	/** Step size. */
	public double pHStepSize = 1.0;

	/** Points of pH regions. */
	private double[] pHPoints = null;

	/** Natural log of 10. */
	private double ln10 = 2.302585092994046;
	
	/** The calculated logD values. */
	public double[] pHlogD = null;

	/** Number of points in pH regions. */
	public int pHStepCount;

	/** If true -> new calculation. */
	private boolean newCalc;

	/** Total number of acidic or basic groups. */
	private int ionCount;

	/** Concentration of anions. */
	private double cAnion = 0.1;

	/** Concentration of cations. */
	private double cKation = 0.1;

	/** True -> error occurred. */
	boolean hValenceError;
	
	/** True -> aromatic azot atom with valence error cannot be ionized. */
	boolean aromaticAzaError;
	
	/** True -> covalent hydration error occurred during ionizer calculation. */
	boolean covalentHydrationError;

	/** The indices of ionizable atoms. */
	int[] ionizableAtoms;

	/** The basic pKa values of the ionizable atoms. */
	double[] bpKa = null;

	/** The acidic pKa values of the ionizable atoms. */
	double[] apKa = null;

	/** True -> consider the tautomeric species in calculation. */
	boolean takeTautomers = false;
	
	/** pKa correction library identifier. **/
	private String pKaCorrectionLibraryId = null;
    
	/** Defines the method for calculating logP. */
	int logPMethod = 5;

	/** Weight of Viswanadhan group contribution logP. */
	double weightVG = 1.0 / 3;

	/** Weight of klopper. */
	double weightKLOP = 1.0 / 3;

	/** Weight of physiologic logP. */
	double weightPHYS = 1.0 / 3;

	/** Weight of user method logP. */
	double weightUSER = 0.0;


	/** logP values of microspecies species. */
	double[] msplogP;

	/** If true -> new microspecies set is defined. */
	boolean newMspSetDefined;

	/**
	 * Creates an empty logD plugin.
	 */
	public logD() {
	}

	/**
	 * Creates a logD plugin object initializing its molecule.
	 *
	 * @param    mol a Molecule
	 */
	public logD(Molecule mol) {
		setMolecule(mol);
	}

	/**
	 * Sets the molecule for logD obect.
	 *
	 * @param    mol a Molecule
	 */
	public void setMolecule(Molecule mol) {
		// a copy whose nitro groups and N-oxides have their N=O form, as the logP takes them,
		// so the ionizer sees that form too
		this.mol = mol.cloneMoleculeWithDocument();
		LogPPredictionPreProcessor.standardizeIonicNO(this.mol);
		newCalc = true;
		hValenceError = false;
	}

	/**
	 * Defines the method for calculating logP.
	 *
	 * @param mth Method identifier, passed on to the logP calculation.
	 */
	public void setlogPMethod(int mth) {
		this.logPMethod = mth;
	}

	/**
	 * Sets the name of the correction library.
	 * @param corrLibId correction library identifier
	 */
	public void setpKaCorrectionLibrary(String corrLibId) {
		this.pKaCorrectionLibraryId = corrLibId;
	}

	/**
	 * Sets the weight of logP methods.
	 *
	 * @param vg weight of viswanadhan group contribution logP method
	 * @param klop weight of Klopper's logP method
	 * @param physlogP weight of Physiologogic logP method
	 * @param userlogP weight of User method
	 */

	public void setWeightOflogPMethods(double vg, double klop, double physlogP, double userlogP) {
		this.weightVG = vg;
		this.weightKLOP = klop;
		this.weightPHYS = physlogP;
		this.weightUSER = userlogP;
	}

	/**
	* If true the effect of tautomerization is taken into account.
	* See class Tautomerization.
	* @param    b   a boolean
	*/
	public void setTakeTautomerizaiton(boolean b) {
		this.takeTautomers = b;
	}

	/**
	 * Returns true if a critical error occurred during the pKa calculation.
	 *
	 * @return boolean
	 */
	public boolean getCriticalErrorFlag() {
		return atomiclogP.ionizer.pkalc.criticalError;
	}

	/**
	 *  Sets concentration of anion to use.
	 *
	 * @param    conc   a double
	 */
	public void setCloridIonConcentration(double conc) {
		this.cAnion = conc;
	}

	/**
	 *  Sets concentration of cation to use.
	 *  Cation refers to metall ions beside the H+
	 * @param    conc   a double
	 */
	public void setNaKIonConcentration(double conc) {
		this.cKation = conc;
	}

	/**
	 *  Returns the molecule used for calculation.
	 *
	 * @return    a Molecule
	 */
	public Molecule getMolecule() {
		return mol;
	}

	/**
	 *  Sets the lower pH boundary for logD calculation.
	 *
	 * @param    pHLower a double
	 */
	public void setpHLowerLimit(double pHLower) {
		this.pHLower = pHLower;
	}

	/**
	 *  Sets the upper pH boundary for calculation.
	 *
	 * @param    pHUpper a double
	 */
	public void setpHUpperLimit(double pHUpper) {
		this.pHUpper = pHUpper;
	}

	/**
	 *  Sets the size of pH interval.
	 *
	 * @param    pHStepSize  a double
	 */
	public void setpHStepSize(double pHStepSize) {
		this.pHStepSize = pHStepSize;
	}

	/**
	 *  Gets the lower pH boundary for calculation.
	 *
	 * @return    a double
	 */
	public double getpHLowerLimit() {
		return pHLower;
	}

	/**
	 *  Gets the upper pH boundary for calculation.
	 *
	 * @return    a double
	 */
	public double getpHUpperLimit() {
		return pHUpper;
	}

	/**
	 *  Gets the size of pH interval.
	 *
	 * @return    a double
	 */
	public double getpHStepSize() {
		return pHStepSize;
	}

	/**
	 *  Returns the number of pH interval to be made:
	 *  pHStepCount=(pHUpper-pHLower)/pHStepSize
	 *
	 * @return    the number of the pH interval.
	 */
	public int getpHStepCount() {
		return pHStepCount;
	}

	/**
	 * Returns points where logD values was calculatead.
	 *
	 * @return pHPoints double array
	 */
	public double[] getpH() {
		return pHPoints;
	}

	/**
	 * Builds the grid of pH points from pHLower to pHUpper in steps of pHStepSize. Example: 0 to
	 * 14 in steps of 1 gives 14 steps and 15 points.
	 */
	private void setpH() {
		double pHRange = pHUpper - pHLower;
		// A step larger than the range, or a zero step, leaves one point at pHLower. A zero step
		// would otherwise divide by zero.
		if (pHStepSize > pHRange || pHStepSize == 0.0) {
			pHStepCount = 0;
		} else {
			// Rounding absorbs floating-point error in the quotient. Example: a range of 1.0 with
			// a step of 0.1 gives 10 steps rather than 9.
			pHStepCount = (int) Math.round(pHRange / pHStepSize);
		}
		pHPoints = new double[pHStepCount + 1];
		for (int i = 0; i <= pHStepCount; i++) {
			// Points are computed as lower plus i times step, not accumulated, so rounding error
			// does not build up. The last point can differ slightly from pHUpper when the range is
			// not a whole number of steps.
			pHPoints[i] = pHLower + i * pHStepSize;
		}
	}

	/**
	 * Gets the computed logD values for given pH intervals.
	 * pHlogD[0] corresponds to lower pH boundary and pHlogD[pHStepCount]
	 * to the upper boundary.
	 *
	 * @return    a double []
	 */
	public double[] getlogD() {
		return pHlogD;
	}

	/**
	 *  Returns true if aromatic azot atom with valence error exsits in the molecule;
	 *  that could not be protonated use usual calculations.
	 *
	 * @return   true -> error<br>
	 * false -> no error
	 */
	public boolean getAromaticAzaError() {
		return aromaticAzaError;
	}

	/**
	 * Returns true if covalent hydration error occurred during ionizer calculation.
	 *
	 * @return true -> error
	 * false -> no error
	 */
	public boolean getCovalentHydrationError() {
		return covalentHydrationError;
	}

	/**
	 *  Calculates logD values for given pH intervals.
	 */
	public void calclogD() {
		// The pH grid is rebuilt on every call, so pHlogD always has pHStepCount + 1 entries
		// matching the current limits.
		setpH();
		pHlogD = new double[pHStepCount + 1];

		// The tautomer path rebuilds all its state at every pH point. It never sets up or reuses
		// the cached ionizer.
		if (takeTautomers) {
			for (int i = 0; i <= pHStepCount; i++) {
				pHlogD[i] = calcTautomericLogD(pHPoints[i]);
			}
			return;
		}

		// Microspecies and pKa setup runs only once per molecule. setMolecule and the constructor
		// set newCalc again to force a rebuild.
		if (newCalc) {
			/* create logP object */
			atomiclogP = new logP();
			atomiclogP.setlogPMethod(logPMethod);
			atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

			atomiclogP.ionizer = new Ionizer();
			atomiclogP.ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
			// The ionizer works on a clone, so the caller's molecule is not changed by ionization.
			molCopy = mol.cloneMoleculeWithDocument();
			atomiclogP.ionizer.setMolecule(molCopy);
			atomiclogP.ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);
			atomiclogP.ionizer.calcMicroSpecies();
			ionCount = atomiclogP.ionizer.getIonizableAtomCount();
			aromaticAzaError = atomiclogP.ionizer.getAromaticAzaError();
			covalentHydrationError = atomiclogP.ionizer.getCovalentHydrationFlag();
			// Cleared before the logP settings below. A later call therefore reuses this ionizer
			// and these concentrations even if the setters are called again.
			newCalc = false;
			
			atomiclogP.setCloridIonConcentration(cAnion);
			atomiclogP.setNaKIonConcentration(cKation);
			atomiclogP.setHBondCounter(atomiclogP.ionizer.getlogPHBondCount());
			atomiclogP.structureInfoAvailable = true;
		}

		// Ionizable molecules are handled by weighting each microspecies logP by its distribution
		// at each pH. Otherwise logD equals logP at every pH.
		if (ionCount != 0) {
			atomiclogP.ionizer.setlogDFlag(true);
			atomiclogP.ionizer.calcMsDistribution(pHLower);
			// The first point must be pHLower: isNewpKaCalc computes the pKa arrays only when pH
			// equals pHLower. It must also run before the loop, which reads those arrays.
			calcNewMicroSpecSet(pHLower);
			storeMslogP();
			setpHlogDPoint(0);
			for (int i = 1; i <= pHStepCount; i++) {
				calcNewMicroSpecSet(pHPoints[i]);
				// Microspecies logP values are recomputed only when the species set changed.
				// Otherwise the stored values from the previous point still apply.
				if (newMspSetDefined) {
					storeMslogP();
				}
				atomiclogP.ionizer.recalcSpeciesOrder(pHPoints[i]);
				atomiclogP.ionizer.calcMsDistribution(pHPoints[i]);
				setpHlogDPoint(i);
			}
			// Restores the ionizer's default state so that later single-pH calls start from a
			// clean distribution.
			atomiclogP.ionizer.setDefaultMajpH();
			atomiclogP.ionizer.setlogDFlag(false);
		} else if (ionCount == 0) {
			atomiclogP.mol = molCopy;
			double dValue = atomiclogP.calclogPMicro();
			for (int i = 0; i <= pHStepCount; i++) {
				pHlogD[i] = dValue;
			}
			if (atomiclogP.getHValenceError()) {
				hValenceError = true;
			}
		}
	}

	/**
	 * Stores the logP values of micro species species.
	 */
	private void storeMslogP(){
		int cnt = atomiclogP.ionizer.getMicroSpeciesCount();
		msplogP = new double[cnt];
		Molecule ms;
		for (int i = 0; i < cnt; i++) {
			ms = atomiclogP.ionizer.getMicroSpecies(i);
			atomiclogP.mol = ms;
			double dValue = atomiclogP.calclogPMicro();
			msplogP[i] =  dValue;
		}
	}

	/**
	 * Calculates logD at defined pH.
	 *
	 * @param pH pH value for distribution calculation
	 * @return logD value at given pH.
	 */
	public double calclogDatFixpH(double pH) {

		double lgDAtFixPH = 0;
		double userpHLower = this.pHLower;

		if (takeTautomers) {
			return calcTautomericLogD(pH);
		}

		if(newCalc){
			// On the first call pHLower is set to this pH. isNewpKaCalc then computes the pKa
			// arrays at this pH. The public lower limit is restored before returning.
			this.pHLower = pH;
			/* create logP object */
			atomiclogP = new logP();
			atomiclogP.setlogPMethod(logPMethod);
			atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

			atomiclogP.ionizer = new Ionizer();
			atomiclogP.ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
			molCopy = mol.cloneMoleculeWithDocument();
			atomiclogP.ionizer.setMolecule(molCopy);
			atomiclogP.ionizer.setCorrectionLibrary(pKaCorrectionLibraryId);
			atomiclogP.ionizer.calcMicroSpecies();
			ionCount = atomiclogP.ionizer.getIonizableAtomCount();
			aromaticAzaError = atomiclogP.ionizer.getAromaticAzaError();
			covalentHydrationError = atomiclogP.ionizer.getCovalentHydrationFlag();
			newCalc = false;

			atomiclogP.setCloridIonConcentration(cAnion);
			atomiclogP.setNaKIonConcentration(cKation);
			atomiclogP.setHBondCounter(atomiclogP.ionizer.getlogPHBondCount());
			atomiclogP.structureInfoAvailable = true;
		}else {
			atomiclogP.structureInfoAvailable = true;
		}

		if (ionCount != 0) {
			atomiclogP.ionizer.setlogDFlag(true);
			// With no distribution yet, it is computed and logP values are stored unconditionally.
			// Later calls reuse the species set unless the pH crosses a pKa midpoint.
			if (!atomiclogP.ionizer.speciesDistribution) {
				atomiclogP.ionizer.calcMsDistribution(pH);
				calcNewMicroSpecSet(pH);
				storeMslogP();
			} else {
				calcNewMicroSpecSet(pH);
				if (newMspSetDefined) {
					storeMslogP();
				}
				atomiclogP.ionizer.recalcSpeciesOrder(pH);
				atomiclogP.ionizer.calcMsDistribution(pH);
			}
			lgDAtFixPH = computelogD();
			atomiclogP.ionizer.setlogDFlag(false);
		} else if (ionCount == 0) {
			atomiclogP.mol = molCopy;
			lgDAtFixPH = atomiclogP.calclogPMicro();
			if (atomiclogP.getHValenceError()) {
				hValenceError = true;
			}
		}
		// Reset after each single-pH call. The next call sets it to true again in either branch.
		atomiclogP.structureInfoAvailable = false;
		this.pHLower = userpHLower;

	  return lgDAtFixPH;
	}

	/**
	 * Sets logD values of given pH interval.
	 *
	 * @param pHp a integer value
	 */
	private void setpHlogDPoint(int pHp) {
		pHlogD[pHp] = computelogD();
	}

	/**
	 * Computes logD at defined pH values.
	 */
	private double computelogD() {
		int microSpeciesCount = atomiclogP.ionizer.getMicroSpeciesCount();
		double numerator = 0.0;
		double denominator = 0.0;
		//sum the microspecies logP values weighted with their distributions
		for (int i = 0; i < microSpeciesCount; i++) {
			double pow = Math.pow(10.0,msplogP[i]);
			double msDist = atomiclogP.ionizer.getMsDist(i);
			numerator += (msDist * pow);
			denominator += msDist;
		}
		double tmpValue = Math.log(numerator / denominator) / ln10;
		if(atomiclogP.getHValenceError()){
			hValenceError = true;
		}
		return tmpValue;
	}

	/**
	* Returns true if valence error occured during calculation.
	*
	* @return true -> error<br>
	* false -> no error
	*/
	public boolean getHValenceError() {
		return hValenceError;
	}

	/**
	 * Checks the necessity of calculating a new set of microspecies.
	 *
	 * @param pH pH value
	 * @return true -> new microspecie set is necessary
	 * false -> old one can be used
	 */
	private boolean isNewpKaCalc(double pH) {
		//compute acid and base dissociation constants at lower pH only
		if (pH == pHLower) {
			ionizableAtoms = new int[ionCount];
			ionizableAtoms = atomiclogP.ionizer.getIonizableAtoms();
			atomiclogP.ionizer.calcpKa(0.0);
			atomiclogP.ionizer.recalcSpeciesOrder(pH);
			atomiclogP.ionizer.calcMsDistribution(pH);
			bpKa = new double[ionCount];
			apKa = new double[ionCount];
			for (int i = 0; i < ionCount; i++) {
				bpKa[i] = Double.NaN;
				apKa[i] = Double.NaN;
				bpKa[i] = atomiclogP.ionizer.getpKa(ionizableAtoms[i], Ionizer.BASIC);
				apKa[i] = atomiclogP.ionizer.getpKa(ionizableAtoms[i], Ionizer.ACIDIC);
			}
		}
		for (int i = 0; i < ionCount; i++) {
			// An atom missing either an acidic or a basic pKa never triggers a new species set.
			if (Double.isNaN(bpKa[i]) || Double.isNaN(apKa[i])) {
				continue;
			}
			// The product is negative when pH and the current major pH lie on opposite sides of
			// the midpoint of the atom's two pKa values. Example: pKa values of 4 and 10 give a
			// midpoint of 7, so moving from pH 6 to pH 8 crosses it.
			if ((2 * pH - (bpKa[i] + apKa[i])) * (2 * atomiclogP.ionizer.majpH - (bpKa[i] + apKa[i])) < 0.0) {
				// A crossing counts only when the two pKa values are less than 12 units apart.
				if ((Math.abs(bpKa[i] - apKa[i]) < 12.0)) {
					atomiclogP.ionizer.setMajorpH(pH);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Calculates a new set of pH dependent microspecies distributions.
	 *
	 * @param pH pH for which microspecies distributions are calculated
	 */
	private void calcNewMicroSpecSet(double pH) {
		newMspSetDefined = false;
		if (isNewpKaCalc(pH)) {
			// The species are regenerated from a fresh clone of the original molecule, not from
			// the previously ionized copy.
			molCopy = mol.cloneMoleculeWithDocument();
			atomiclogP.ionizer.setMolecule(molCopy);
			atomiclogP.ionizer.calcMicroSpecies();
			atomiclogP.ionizer.calcMsDistribution(pH);
			newMspSetDefined = true;
		}
	}

	/**
	 * Calculates logD  for the tautomerized structure.
	 *
	 * @param pH pH value
	 */
	private double calcTautomericLogD(double pH) {
		// Each call builds a new Tautomerization and a new logP object, so no cached state carries
		// over between pH points.
		tautomer = new Tautomerization();
		molCopy = mol.cloneMoleculeWithDocument();
		molCopy.dearomatize();
		molCopy.aromatize(2);
		tautomer.setMolecule(molCopy);
		tautomer.setTakeDominantTautomers(true);
		tautomer.setpH(pH);
		tautomer.calcDominantTautomerDistribution();
		int tCount = tautomer.getTCount();
		double dValue = 0.0, lgDAtFixPH = 0.0;
		logP atomiclogP = new logP();
		atomiclogP.setlogPMethod(logPMethod);
		atomiclogP.setWeightOfMethods(weightVG, weightKLOP, weightPHYS, weightUSER);

		double numerator = 0.0;
		double denominator = 0.0;
		Molecule ms;
		double msDist = Double.NaN;
		// average the tautomer logP values weighted with their distributions
		for (int i = 0; i < tCount; i++) {
			ms = tautomer.getTMolecule(i);
			msDist = tautomer.getTauDistribution(i);
			ms.aromatize(1);
			// Only tautomers with a distribution above 0.1 are counted, and the result is
			// renormalized over them. If none pass, 0/0 gives NaN.
			if (msDist > 0.1) {
				atomiclogP.setMolecule(ms);
				dValue = atomiclogP.calclogPMicro();
				numerator += (Math.pow(10.0, dValue) * msDist);
				denominator += msDist;
			}
		}
		lgDAtFixPH = Math.log(numerator / denominator) / ln10;

		if (atomiclogP.getHValenceError()) {
			hValenceError = true;
		}

		return lgDAtFixPH;
	}

}
