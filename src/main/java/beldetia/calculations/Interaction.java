package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Interaction {
	private Molecule mol;
	private Ionizer ionizer;
	protected Charge charge;
	private int MOLATOMS; // heavy atom's number of molecule.
	private int[][] cHtab;
	private int[][] bHtab;
	private double[] atomDC = null; // per-atom donor site counts
	private double[] atomAC = null;
	private int[] asc = null;
	private int[] dsc = null;
	private MolAtom[] atomArray;
	private MolAtom[] oAtoms;
	private double[] macropKa = null;
	private int[] fGroups = null; // marks the found functionality
	// groups
	private int[] atomIndexMap; // gives back the index of oAtoms array into
	// atoms of mol.
	private double DonorSiteCount = 0; // holds the result of donor site
	// calculation
	private double AcceptorSiteCount = 0; // holds the result of acceptor site
	// calculation
	private Molecule oMol; // holds the value of molecule was set by setmolecule
	// method.
	protected int aromType = -1;
	private double aSiteHolderNumber = 0; // holds nr. of absolute acceptor
	// site of mol
	private double dSiteHolderNumber = 0; // holds nr. of absolute donor site
	// of mol
	private int ArOAr = 1100; // Ar-O-Ar
	private int ESTER = 2; // Carbonic acid ester group (R-CO-OR)
	private int CARBAMOYL = 600; // Carbamoyl group (R-NH-CO-OR)
	private int NO2 = 100; // nitro group(NO2)
	private int RNO = 1200; // C-NO = 1200
	private int CONH2 = 200; // amide
	private int PhCONH2 = 500; // amide
	private int KETO = 1; // Ketone group
	private int ARNO2 = 1300; // Ar-NO2
	private int ROR = 1000; // R-O-R
	private int ALKOXY = 3;
	boolean hValenceError;
	boolean ResonanceFlag;
	boolean canTaurFlag = false;
	boolean MetalComplex;
	boolean criticalError;
	boolean excludeSulfur = true; //exclude sulfur from representative hbond partners
	boolean excludeHalogens = true; 
	// ////////////////////////////////////////Common for all
	// calculation//////////////////////////////////////////////

	/*--------------------------------------------------------------------------------------------------
	 * setMolecule()  
	 * set base molecule calculation.
	 *-------------------------------------------------------------------------------------------------*/	
	public void setMolecule(Molecule molecule) {
		// Work on a clone so the caller's molecule is never changed by the implicitization and
		// charge calculations that follow.
		mol = molecule.cloneMoleculeWithDocument();
		ionizer = null; // the microspecies of an earlier molecule do not apply to this one
		hValenceError = false; // handles the the false set of hydrogen to
		// heavyatom exception.
	}

	public boolean getCriticalErrorFlag() {
		return this.criticalError;
	}

	public Molecule getMolecule() {
		return mol;
	}

	/**
	 * Rebuilds the working molecule with hydrogens made implicit; the flag value is passed through
	 * unchanged.
	 */
	private void implicitize(Molecule m) {
		// this implicitize creates the base
		// Molecule for charge calculation.
		m.implicitizeHydrogens(511);
	}
	
	public void setExcludeSulfur(boolean b) {
		this.excludeSulfur = b;
	}
	
	public void setExcludeHalogens(boolean b) {
		this.excludeHalogens = b;
	}

	/*--------------------------------------------------------------------------------------------------
	 * calcMacropKa  
	 * method responsible for calculating macro pKa values that is needed for calculating source acceptor
     * donor, tautomer acceptor / donor fitting microspecies. 
	 *-------------------------------------------------------------------------------------------------*/
	private void calcMacropKa(Molecule m) {
		// The ionizer gets its own clone, so microspecies generation leaves mol untouched.
		Molecule clone = m.cloneMoleculeWithDocument();

		ionizer = new Ionizer();
		ionizer.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
		ionizer.setMolecule(clone);
		ionizer.setMspHCalc(true);
		ionizer.aromType = aromType;
		ionizer.calculatepKa(0);

		if (ionizer.getHValenceError()) {
			hValenceError = true;
		}

		// On a critical pKa error fGroups keeps its previous value, which may be null.
		if (ionizer.pkalc.criticalError) {
			return;
		}

		fGroups = ionizer.getSpecialGroups();
	}

	/*--------------------------------------------------------------------------------------------------
	 * calcAcceptorDonorCount()
	 * Solvent accessible acceptor and donor site count calculation.
	 *-------------------------------------------------------------------------------------------------*/
	public void calcAcceptorDonorCount() {
		// initHBond must run first: it stores the base copy in oMol and the index map that all
		// results are mapped back through.
		initHBond();
		criticalError = false;
		charge = new Charge();
		charge.setMolecule(mol);
		charge.aromatizationType = aromType;
		charge.initChargeCalc();
		if (charge.criticalError) {
			// On failure mol is restored and the count arrays are sized to the base atoms, so the
			// getters return all-zero arrays rather than stale ones.
			mol = oMol;
			asc = new int[oAtoms.length];
			dsc = new int[oAtoms.length];
			criticalError = true;
			return;
		}
		// fGroups must be set before the acceptor pass, which reads it for every O, N and S atom.
		fGroups = charge.pg.carboxy;

		if (charge.getHValenceError()) {
			hValenceError = true;
		}
		calcDonorSiteCountOfMicrospecies();
		calcAcceptorSiteCountOfMicrospecies();
		// Map the per-atom counts from the implicit-hydrogen molecule back to the base atom order
		// before mol is restored below.
		setAcceptorDonorSiteCount(atomAC, atomDC);
		mol = oMol;
		int mAC = mol.getAtomCount();
		asc = new int[mAC];
		dsc = new int[mAC];
		for (int i = 0; i < mAC; i++) {
			// The counts are truncated toward zero, so a fractional count such as 1.7 becomes 1.
			asc[i] = (int) atomAC[i];
			dsc[i] = (int) atomDC[i];

		}
	}

	/*
	 * Solvent accessible acceptor and donor site count calculation for a given
	 * pH. The counts are weighted by the distribution of the microspecies at
	 * that pH.
	 */
	public void calcAcceptorDonorCount(double pH) {
		double tDC = 0;
		double tAC = 0;
		double mspH[];
		aSiteHolderNumber = 0;
		dSiteHolderNumber = 0; 
		criticalError = false;
		// mol differs from oMol only before the first run on a molecule; afterwards every run ends
		// with mol = oMol, so an earlier ionizer result, if there is one, is reused.
		if (oMol != mol || ionizer == null) {
			initHBond();
			calcMacropKa(mol);
			if (ionizer.pkalc.criticalError) {
				setAcceptorDonorSiteCount();
				criticalError = true;
				mol = oMol;
				return;
			}
		}
		if (ionizer.pkalc.criticalError) {
			setAcceptorDonorSiteCount(); // maps the results back to the
			// base atoms.
			criticalError = true;
			mol = oMol;
			return;
		}
		int icount = ionizer.getIonizableAtomCount();
		if (icount != 0) {
			// mspH holds one percentage per microspecies. The 0.01 factors below turn these into
			// fractions.
			mspH = ionizer.getMspH(pH);
			double acS[] = new double[mol.getAtomCount()];
			double dcS[] = new double[mol.getAtomCount()];
			// The percentages weight each species' counts. For example, 70% with 2 donors and 30%
			// with 1 donor gives tDC = 0.01 * (2*70 + 1*30) = 1.7.
			for (int i = 0; i < ionizer.microSpecCount; i++) {				
				// mol, cHtab, bHtab and atomArray are switched to each microspecies in turn,
				// because the site counters read only these fields.
				mol = ionizer.getMspHMolecule(i);
				cHtab = mol.createCHtab();
				bHtab = mol.createBHtab();
				atomArray = mol.getAtomArray();
				atomDC = new double[oAtoms.length];
				atomAC = new double[oAtoms.length];
				calcDonorSiteCountOfMicrospecies();
				calcAcceptorSiteCountOfMicrospecies();
				tDC = tDC + DonorSiteCount * mspH[i];
				tAC = tAC + AcceptorSiteCount * mspH[i];
				// The loop runs over the atom count of the base implicit molecule, so index k is
				// assumed to mean the same atom in every microspecies.
				for (int k = 0; k < MOLATOMS; k++) {
					acS[k] = acS[k] + 0.01 * atomAC[k] * mspH[i];
					dcS[k] = dcS[k] + 0.01 * atomDC[k] * mspH[i];
					if (atomAC[k] != 0) {
						// Each atom that holds a site adds its species fraction, so the holder
						// numbers are population-weighted atom counts rather than site counts.
						aSiteHolderNumber = aSiteHolderNumber + 0.01 * mspH[i];
					}
					if (atomDC[k] != 0) {
						dSiteHolderNumber = dSiteHolderNumber + 0.01 * mspH[i];
					}
				}
			}
			tDC = 0.01 * tDC;
			tAC = 0.01 * tAC; 
			setAcceptorDonorSiteCount(acS, dcS); 
		} else if (icount == 0) {
			mol = oMol.cloneMoleculeWithDocument();
			implicitize(mol);
			cHtab = mol.createCHtab();
			bHtab = mol.createBHtab();
			atomArray = mol.getAtomArray();
			atomDC = new double[oAtoms.length];
			atomAC = new double[oAtoms.length];
			calcDonorSiteCountOfMicrospecies(); 
			calcAcceptorSiteCountOfMicrospecies(); 
			setAcceptorDonorSiteCount(); 
			tDC = DonorSiteCount;
			tAC = AcceptorSiteCount;
			for (int k = 0; k < MOLATOMS; k++) {
				if (atomAC[k] != 0)
					aSiteHolderNumber++;
				if (atomDC[k] != 0)
					dSiteHolderNumber++;
			}
		}

		// Always finish with the base molecule, so the atom-list getters index the same atoms the
		// count arrays describe.
		mol = oMol;
		DonorSiteCount = tDC;
		AcceptorSiteCount = tAC;
	}

	/*
	 * fills arrays atomDC and atomAC (acceptor count) to the base atoms
	 */
	private void setAcceptorDonorSiteCount(double[] acS, double[] dcS) {
		int atomCount = 0;
		atomDC = new double[oAtoms.length];
		atomAC = new double[oAtoms.length];
		for (int i = 0; i < oAtoms.length; i++) {			
			atomCount = atomIndexMap[i];
			if (atomCount >= 0) {
				atomAC[i] = acS[atomCount];
				atomDC[i] = dcS[atomCount];
			}
		}
	}

	/*
	 * fills arrays atomDC and atomAC (acceptor count) to the base atoms
	 */
	private void setAcceptorDonorSiteCount() {
		int atomCount = 0;
		double acC[] = new double[oAtoms.length];
		double dcC[] = new double[oAtoms.length];
		for (int i = 0; i < atomAC.length; i++) {
			acC[i] = atomAC[i];
			dcC[i] = atomDC[i];
		}
		atomDC = new double[oAtoms.length];
		atomAC = new double[oAtoms.length];
		for (int i = 0; i < oAtoms.length; i++) {
			atomCount = atomIndexMap[i];
			if (atomCount >= 0) { 
				atomAC[i] = acC[atomCount];
				atomDC[i] = dcC[atomCount];
			}
		}
	}

	/*
	 * initHbond common for all Hbond calculator
	 */
	private void initHBond() {
		// oAtoms is taken before implicitize, so it lists every base atom including explicit
		// hydrogens. indexOf then gives each atom's new index, or a negative value for an atom
		// that was removed.
		oMol = mol.cloneMoleculeWithDocument();
		oAtoms = mol.getAtomArray();
		implicitize(mol);
		atomIndexMap = new int[oAtoms.length];
		for (int i = 0; i < oAtoms.length; i++) {
			atomIndexMap[i] = mol.indexOf(oAtoms[i]);
		}
		MOLATOMS = mol.getAtomCount();
		cHtab = mol.createCHtab();
		bHtab = mol.createBHtab();
		atomArray = mol.getAtomArray();
		// The arrays are sized to the base atom count, which is at least MOLATOMS, so the counters
		// can index them directly.
		atomDC = new double[oAtoms.length];
		atomAC = new double[oAtoms.length];

	}

	// ///////////////////////////////////////// Donor calculation
	// ///////////////////////////////////////////////

	/*
	 * Donor count of microspecies get the index list of the atoms that can be
	 * Hbond donors
	 */
	public int[] getDonorAtomListOfMicrospecies() {
		// The scan is limited to mol's atom count, so mol must be the molecule whose atoms the
		// array describes.
		if (atomDC != null) {
			int molAtCount = mol.getAtomCount();
			int c = 0;
			for (int i = 0; i < molAtCount; i++) {
				if (atomDC[i] != 0) {
					c++;
				}
			}
			int[] returnArray = new int[c];
			c = 0;
			for (int i = 0; i < molAtCount; i++) {
				if (atomDC[i] != 0) {
					returnArray[c] = i;
					c++;
				}
			}
			return returnArray;
		}
		return null;
	}

	/**
	 * Filled only by the pH-free calcAcceptorDonorCount(); it is null before that call.
	 */
	public int[] getDonorSiteCountListOfMicrospecies() {
		return dsc;
	}

	/*
	 * Acceptor count of microspecies get the index list of the atoms that can
	 * be Hbond acceptor
	 */
	public int[] getAcceptorAtomListOfMicrospecies() {
		if (atomAC == null)
			return null;
		int molAtCount = mol.getAtomCount();
		int c = 0;
		for (int i = 0; i < molAtCount; i++) {
			if (atomAC[i] != 0) {
				c++;
			}
		}
		int[] returnArray = new int[c];
		c = 0;
		for (int i = 0; i < molAtCount; i++) {
			if (atomAC[i] != 0) {
				returnArray[c] = i;
				c++;
			}
		}
		return returnArray;
	}

	public int[] getAcceptorSiteCountListOfMicrospecies() {
		return asc;
	}

	/**
	 * Returns the number of Hbond donor atoms in the molecule according to the
	 * method
	 *
	 */
	public int getDonorAtomCountOfMicrospecies() {
		int c = 0;
		if (atomDC != null) {
			int molAtCount = mol.getAtomCount();
			for (int i = 0; i < molAtCount; i++) {
				if (atomDC[i] != 0) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * Returns the number of Hbond acceptor atoms in the molecule according to
	 * the method
	 *
	 */
	public int getAcceptorAtomCountOfMicrospecies() {
		int c = 0;
		if (atomAC != null) {
			int molAtCount = mol.getAtomCount();
			for (int i = 0; i < molAtCount; i++) {
				if (atomAC[i] != 0) {
					c++;
				}
			}
		}
		return c;
	}

	/**
	 * Returns the number of acceptor sites according to the method
	 *
	 */
	public int getAcceptorSiteCountOfMicrospecies() {
		return (int) this.AcceptorSiteCount;
	}

	/**
	 * Returns the number of donor sites according to the method
	 *
	 */
	public int getDonorSiteCountOfMicrospecies() {
		return (int) this.DonorSiteCount;
	}

	/**
	 * Returns the macrostate acceptor atom number
	 *
	 */
	public double getAcceptorAtomNumberOfMacroState() {
		return aSiteHolderNumber;
	}

	/**
	 * Returns the macrostate donor atom number
	 *
	 */
	public double getDonorAtomNumberOfMacroState() {
		return dSiteHolderNumber;
	}

	/**
	 * Returns the molecule macrostate acceptor site nr. of a molecule according to
	 * the method
	 *
	 */
	public double getAcceptorSiteCountOfMacroState() {
		return AcceptorSiteCount;
	}

	/**
	 * Returns the molecule macrostate donor site nr. of a molecule according to
	 * the method
	 *
	 */
	public double getDonorSiteCountOfMacroState() {
		return DonorSiteCount;
	}

	/**
	 * Returns the macrostate atom list of aSite nr according to the method
	 * important: get the macropka value of the molecule before acces sthe
     * getAcceptorSiteCount() method 
	 */
	public double[] getAcceptorSiteCountListOfMacroState() {
		// Not a copy: getTautomerAbleAcceptorAtoms later writes into this same array.
		return atomAC;
	}

	/**
	 * Returns the macrostate atom list of dSite nr according to the method
	 * important: get the macropka value of the molecule before acces sthe
	 * getDonorSiteCount() method
	 */
	public double[] getDonorSiteCountListOfMacroState() {
		return atomDC;
	}

	/*--------------------------------------------------------------------------------------------------
	 * calcDonorSiteCount()
	 * Solvent accessible donor site count calculation.
	 *-------------------------------------------------------------------------------------------------*/
	private void calcDonorSiteCountOfMicrospecies() {
		DonorSiteCount = 0;
		int atomHCount = 0;

		// Donor sites are the hydrogens on O, N and S. An NH2 nitrogen adds 2.
		for (int i = 0; i < MOLATOMS; i++) {
			String sym = getSymbol(i);
			if (sym.equals("O") || sym.equals("N") || sym.equals("S")) {
				atomHCount = getHCount(i);
				DonorSiteCount = DonorSiteCount + (double) atomHCount;
				// Counts are added onto atomDC, which is expected to be zeroed before the pass
				// starts.
				atomDC[i] = atomDC[i] + (double) atomHCount;
			}
		}
	}

	/*--------------------------------------------------------------------------------------------------
	 * calcAcceptorSiteCount()
	 * Solvent accessible acceptor site count calculation.
	 *-------------------------------------------------------------------------------------------------*/
	private void calcAcceptorSiteCountOfMicrospecies() {

		int valenceState;
		int charge = 0;
		AcceptorSiteCount = 0;
		int suFactor = 0; // sulfur correction factor
		int hxFactor = 0;
		String sym = new String();

		// Calculate the acceptor sites
		for (int i = 0; i < MOLATOMS; i++) {
			// The local charge here hides the charge field of the same name.
			charge = mol.getAtom(i).getCharge();
			sym = getSymbol(i);
			// O with charge +1 gets no site. Any other O gets one site, plus a second when it has
			// a single neighbour: a carbonyl O gets 2 and an ether O gets 1.
			if (sym.equals("O")) {
				if (charge != 1) {
					AcceptorSiteCount = AcceptorSiteCount + 1;
					atomAC[i] = atomAC[i] + 1;
					if ((charge != -1) & (cHtab[i].length == 1)) {
						AcceptorSiteCount = AcceptorSiteCount + 1;
						atomAC[i] = atomAC[i] + 1;
					} else if (charge == -1 && cHtab[i].length == 1) {
						AcceptorSiteCount = AcceptorSiteCount + 1;
						atomAC[i] = atomAC[i] + 1;
					}
				}
			} else if (sym.equals("N")) {
				// Every N gets one site here. calcFalseNAcceptorSite removes it afterwards for
				// cationic, nitro, pyrrole-type and amide nitrogens.
				AcceptorSiteCount = AcceptorSiteCount + 1;
				atomAC[i] = atomAC[i] + 1;
			} else if ((sym.equals("S")) && (!excludeSulfur)) {
				if (charge != 1) {
					AcceptorSiteCount = AcceptorSiteCount + 1;
					atomAC[i] = atomAC[i] + 1;
					valenceState = getValenceState(i);
					// Each correction adds 1 to suFactor as well as removing the site from atomAC,
					// so the total and the per-atom sums stay equal.
					if (valenceState == 6) { // S oxid type, formal sum bond
						// number = 6
						suFactor++; // Nascent negative charge on S is delocalized
						atomAC[i] = atomAC[i] - 1;
					} else if (valenceState == 4 & cHtab[i].length == 2) { // S
						// in
						// sulfoxid
						// type,
						// formal
						// sum
						// bond
						// number
						// = 4
						suFactor++; // Nascent partial negative charge on S is
						// delocalized
						atomAC[i] = atomAC[i] - 1; // and cancelled by the
						// neigbour
						// charge.
					} else if (fGroups[i] == KETO) { // S in ketone type(ketone
						// and analogs with
						// Ar)
						suFactor++; // Nascent partial negative charge on S is
						// delocalized
						atomAC[i] = atomAC[i] - 1; // and cancelled by the
						// neigbour charge
					} else if (fGroups[i] == ArOAr
							&& cHtab[i].length == 2) { // S
						// in
						// ArSAr
						// type
						suFactor++; // Nascent partial negative charge on S is
						// delocalized
						atomAC[i] = atomAC[i] - 1; // and cancelled by the
						// neigbour charge
					} else if (fGroups[i] == ESTER
							&& cHtab[i].length == 2) {
						// S in R-CS-R type(ketone and analogs with Ar)
						suFactor++; // Nascent partial negative charge on S is
						// delocalized
						atomAC[i] = atomAC[i] - 1; // and cancelled by the
						// neigbour charge
					}

				}
			} else if ((sym.equals("Cl") || sym.equals("F")
					|| sym.equals("Br") || sym.equals("I")) && (!excludeHalogens)) {
				AcceptorSiteCount += 1;
				atomAC[i] += 1;
			}
		}
		// The per-atom corrections are applied inside the helpers, and only the totals are
		// subtracted here. These calls must come after the additions above.
		hxFactor = calcFalseNAcceptorSite();
		suFactor = suFactor + calcFalseOAcceptorSite();
		AcceptorSiteCount = AcceptorSiteCount - hxFactor - suFactor;
	}

	/*--------------------------------------------------------------------------------------------------
	 * getHCount()
	 * H neighbor counter
	 *-------------------------------------------------------------------------------------------------*/
	private int getHCount(int intdex) {
		int hcount = 0;
		// Neighbour indices at or past MOLATOMS are implicit hydrogens and are counted as H by
		// getSymbol.
		for (int u = 0; u < cHtab[intdex].length; u++) {
			String sym = getSymbol(cHtab[intdex][u]);
			if (sym.equals("H")) {
				hcount++;
			}
		}
		return hcount;
	}

	private String getSymbol(int atomIndex) {
		// Any index beyond the heavy-atom range is treated as a hydrogen.
		if (atomIndex >= MOLATOMS)
			return "H";
		else
			return atomArray[atomIndex].getSymbol();
	}

	private boolean isNitroTypeNitrogen(int atomIndex) {
		if ((fGroups[atomIndex] == NO2)
				|| (fGroups[atomIndex] == RNO)
				|| (fGroups[atomIndex] == ARNO2)) {
			return true;
		}
		return false;
	}


	/*--------------------------------------------------------------------------------------------------
	 * isPyrroleTypeNitrogen()
	 * The pyrrole type nitrogen is found by the valence state (valencestate = 9 or 12)
	 *-------------------------------------------------------------------------------------------------*/
	private boolean isPyrroleTypeNitrogen(int atomIndex) {
		// The sum of bond types is used as the valence, so two aromatic bonds (type 4) plus one H
		// give 9, and three aromatic bonds give 12.
		int valenceState = getValenceState(atomIndex);
		if ((valenceState == 9) || (valenceState == 12)) {
			return true;
		} else {
			return false;
		}
	}

	// False nitrogen acceptor site calculation
	private int calcFalseNAcceptorSite() {
		int tmp = 0;
		double charge = 0;

		for (int i = 0, l = MOLATOMS; i < l; i++) {
			if ((getSymbol(i).equals("N"))) {
				charge = atomArray[i].getCharge();
				// A cationic N loses the site it was given, whatever its group.
				if (charge == 1) {
					tmp++;
					atomAC[i] = atomAC[i] - 1;
				} else {
					if (isNitroTypeNitrogen(i)) {
						tmp++;
						atomAC[i] = atomAC[i] - 1;
					} else if (charge != -1) {
						if (isPyrroleTypeNitrogen(i)) {
							tmp++;
							atomAC[i] = atomAC[i] - 1;
						} else if ((fGroups[i] == CONH2) || (fGroups[i] == PhCONH2)) {
							tmp++;
							atomAC[i] = atomAC[i] - 1;
						}

					}
				}
			}
		}
		return tmp;
	}

	private int calcFalseOAcceptorSite() {
		int tmp = 0;
		for (int i = 0, l = MOLATOMS; i < l; i++) {
			if (getSymbol(i).equals("O")) {
				if (fGroups[i] == ArOAr) {
					tmp++;
					atomAC[i] = atomAC[i] - 1;
				} else if (fGroups[i] == ESTER) {
					if (cHtab[i].length == 2) {
						tmp++;
						atomAC[i] = atomAC[i] - 1;
					}
				} else if ((fGroups[i] == CARBAMOYL)
						&& (cHtab[i].length == 2)) {
					tmp++;
					atomAC[i] = atomAC[i] - 1;
				}
			}
		}
		return tmp;
	}

	private int getValenceState(int atomIndex) {
		int valence = 0;
		int neighbCount = cHtab[atomIndex].length;
		for (int indx = 0; indx < neighbCount; indx++) {
			int neighbIndex = cHtab[atomIndex][indx];
			// A bHtab entry of -2 has no bond object and is counted as a single bond of order 1.
			if(bHtab[atomIndex][neighbIndex] == -2) {
				valence++;
			} else {
				valence = valence + mol.getBond(bHtab[atomIndex][neighbIndex]).getType();
			}
		}
		return valence;
	}

	private boolean isArA(int atomIndex) {
		if (atomIndex >= MOLATOMS) {
			return false;
		}
		if (atomArray[atomIndex].hasAromaticBond()) {
			return true;
		} else {
			return false;
		}
	}

	/*--------------------------------------------------------------------------------------------------
	 * getHvalenceError() 
	 *-------------------------------------------------------------------------------------------------*/

	public boolean getHValenceError() {
		return hValenceError;
	}

	
	
	
	// /////////////////////////////////// Tautomer
	// Donor/Acceptor///////////////////////////////
	/*--------------------------------------------------------------------------------------------------
	 * initTautomerADCount() 
	 *-------------------------------------------------------------------------------------------------*/
	private void initTautomerADCOunt() {
		// The tautomer path skips initHBond. Arrays are sized and indexed directly by mol's atoms,
		// with no remapping.
		MOLATOMS = mol.getAtomCount();
		cHtab = mol.createCHtab();
		bHtab = mol.createBHtab();
		atomArray = mol.getAtomArray();
		atomDC = new double[MOLATOMS];
		atomAC = new double[MOLATOMS];
	}

	/*--------------------------------------------------------------------------------------------------
	 * calcTautomerACDonorCount() 
	 *-------------------------------------------------------------------------------------------------*/
	public void calcTautomerAcceptorDonorCount() {
		// The results stay in mol's own atom order, and mol is not restored afterwards.
		this.initTautomerADCOunt();
		charge = new Charge();
		charge.setMolecule(mol);
		charge.setCanTaurFlag(canTaurFlag);
		charge.aromatizationType = aromType;
		charge.initChargeCalc();
		if (charge.criticalError) {
			criticalError = true;
			return;
		}
		fGroups = charge.pg.carboxy;

		criticalError = false;
		if (charge.getHValenceError()) {
			hValenceError = true;
		}
		calcDonorSiteCountOfMicrospecies();
		calcAcceptorSiteCountOfMicrospecies();
	}

	/*--------------------------------------------------------------------------------------------------
	 * getTautomerAbleAcceptorAtoms() 
	 *-------------------------------------------------------------------------------------------------*/
	public int[] getTautomerAbleAcceptorAtoms() {
		if (atomAC != null) {
			int c = 0;
			int molAtCount = mol.getAtomCount();
			for (int i = 0; i < molAtCount; i++) {
				// This method changes atomAC: atoms that fail the checks are set to 0 and newly
				// accepted ones to 1.0, so calling it twice can give a different result.
				if (atomAC[i] != 0.00) {
					if (isTautomerAbleAcceptor(i)) {
						c++;
					}
				} else if (this.isAcceptorCarbon(i)) {
					atomAC[i] = 1.0;
					c++;
				} else if (isPositiveCharge(i)) {
					atomAC[i] = 1.0;
					c++;
				} else if (isAcceptorNO2(i)) {
					atomAC[i] = 1.0;
					c++;
				} else if (isDBondedAcceptor(i)) {
					atomAC[i] = 1.0;
					c++;
				}
			}
			int[] returnArray = new int[c];
			c = 0;
			for (int i = 0; i < molAtCount; i++) {
				if (atomAC[i] != 0) {
					returnArray[c] = i;
					c++;
				}
			}
			return returnArray;
		}
		return null;
	}

	private boolean isPositiveCharge(int atomIndex) {
		this.MetalComplex = false;
		// This pre-check also clears atomAC for an atom that has only single bonds.
		if (!isTautomerAbleAcceptor(atomIndex)) {
			return false;
		} else {
			if (atomArray[atomIndex].getCharge() > 0) {
				int atno = atomArray[atomIndex].getAtno();
				int hc = atomArray[atomIndex].getImplicitHcount();
				if (atno == 8) {
					// Without resonance, a cationic O with three neighbours, or two neighbours and
					// no implicit H, is flagged as a metal complex and rejected.
					if (cHtab[atomIndex].length > 2) {
						if (!ResonanceFlag) {
							this.MetalComplex = true;
							return false;
						}
						return true;
					} else if (cHtab[atomIndex].length == 2 && hc == 0) {
						if (!ResonanceFlag) {
							this.MetalComplex = true;
							return false;
						}
						return true;
					}
				}
				return true;
			} else {
				return false;
			}
		}

	}

	public void setResonanceFlag(boolean ResonanceFlag) {
		this.ResonanceFlag = ResonanceFlag;
	}

	/*--------------------------------------------------------------------------------------------------
	 * setCanTauFlag() 
	 *-------------------------------------------------------------------------------------------------*/
	public void setCanTaurFlag(boolean canTaurFlag) {
		this.canTaurFlag = canTaurFlag;
	}

	/*--------------------------------------------------------------------------------------------------
	 * getTautomerAbleDonorAtoms() 
	 *-------------------------------------------------------------------------------------------------*/
	public int[] getTautomerAbleDonorAtoms() {
		if (atomDC != null) {
			int c = 0;
			int molAtCount = mol.getAtomCount();
			for (int i = 0; i < molAtCount; i++) {
				if (atomDC[i] != 0) {
					// Like the acceptor list, this rewrites atomDC and drops donors that have a
					// non-single, non-aromatic bond or a positive charge.
					if (isSingleBondedDonor(i)) {
						c++;
					}
				} else if (isTautomerAbleDonor(i)) {
					atomDC[i] = 1.0;
					c++;
				}
			}
			int[] returnArray = new int[c];
			c = 0;
			for (int i = 0; i < molAtCount; i++) {
				if (atomDC[i] != 0) {
					returnArray[c] = i;
					c++;
				}
			}
			return returnArray;
		}
		return null;
	}

	private boolean isTautomerAbleAcceptor(int index) {
		int bundType = 0;
		for (int i = 0; i < cHtab[index].length; i++) {
			int idx = cHtab[index][i];
			if (idx < MOLATOMS) {
				int bondIndex = bHtab[idx][index];
				bundType = mol.getBond(bondIndex).getType();
			}
			// bundType keeps the last heavy-neighbour bond type while hydrogen neighbours are
			// skipped.
			if (bundType != 1) {
				return true;
			}
		}
		atomAC[index] = 0;
		return false;
	}

	private boolean isDBondedAcceptor(int index) {
		if (MetalComplex) {
			return false;
		}
		int bundType = 0;
		for (int i = 0; i < cHtab[index].length; i++) {
			int idx = cHtab[index][i];
			if (idx < MOLATOMS) {
				int bondIndex = bHtab[idx][index];
				bundType = mol.getBond(bondIndex).getType();
			}
			if (bundType == 2) {
				return true;
			}
		}
		atomAC[index] = 0;
		return false;
	}

	private boolean isSingleBondedDonor(int index) {
		int bundType = 0;
		for (int i = 0; i < cHtab[index].length; i++) {
			int idx = cHtab[index][i];
			if (idx < MOLATOMS) {
				int bondIndex = bHtab[idx][index];
				bundType = mol.getBond(bondIndex).getType();
			}
			// Bond type 4 is aromatic, so aromatic bonds still count as donor-compatible.
			if (!(bundType == 1 || bundType == 4)) {
				atomDC[index] = 0;
				return false;
			}
		}
		if (atomArray[index].getCharge() > 0) {
			atomDC[index] = 0;
			return false;
		}
		return true;
	}

	private boolean isAcceptorNO2(int index) {

		if (atomArray[index].getAtno() == 7) {
			if (this.charge.pg.carboxy[index] == NO2) {
				return true;
			} else if (this.charge.pg.carboxy[index] == ARNO2) {
				return true;
			}
		}
		return false;
	}

	private boolean isAcceptorCarbon(int index) {
		if (atomArray[index].getAtno() == 6
				&& cHtab[index].length != 4
				&& atomArray[index].getCharge() >= 0) {
			return true;
		}
		return false;

	}

	private boolean isTautomerAbleDonor(int index) {
		boolean NONO = false;
		boolean HONO = false;
		int atno = atomArray[index].getAtno();
		// In carboxy, -1 marks an atom with no recognised group.
		if (charge.pg.carboxy[index] != -1) {
			if (ResonanceFlag && atno != 6) {
				if (charge.pg.carboxy[index] == ArOAr) {
					return true;
				} else if (charge.pg.carboxy[index] == ROR) {
					return true;
				} else if (charge.pg.carboxy[index] == ALKOXY) {
					return true;
				} else if (charge.pg.carboxy[index] == ESTER && cHtab[index].length == 2) {
					return true;
				}
			}
		}
		int chrg = atomArray[index].getCharge();
		if (chrg < 0) {
			return true;
		}
		if (atno == 6) {
			if (cHtab[index].length == 4) {
				for (int indx = 0; indx < cHtab[index].length; indx++) {
					int idx = cHtab[index][indx];
					if (idx < MOLATOMS) {
						int gr = charge.pg.carboxy[idx];
						// The values 1 and 100 equal KETO and NO2. A saturated carbon next to such
						// a group that also carries an H qualifies.
						if (gr == 1 || gr == 100) {
							NONO = true;
						} else if (atomArray[idx].getAtno() == 1) {
							HONO = true;
						}
					} else {
						// Implicit hydrogen counts as HONO
						HONO = true;
					}
				}
			}
		} else if (atno == 15) {
			if (cHtab[index].length == 5) {
				for (int indx = 0; indx < cHtab[index].length; indx++) {
					int idx = cHtab[index][indx];
					if (idx >= MOLATOMS) {
						return true;
					} else {
						if (this.atomArray[idx].getAtno() == 1) {
							return true;
						}
					}
				}
			}
		} else if (atno == 53) {
			// Only iodine with exactly three neighbours, at least one of them hydrogen, is
			// accepted.
			if (cHtab[index].length == 3) {
				for (int indx = 0; indx < cHtab[index].length; indx++) {
					int idx = cHtab[index][indx];
					if (idx >= MOLATOMS) {
						return true;
					} else {
						if (this.atomArray[idx].getAtno() == 1) {
							return true;
						}
					}
				}
			}
		}
		if (HONO && NONO) {
			return true;
		} else if (HONO && isDBNb(index)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * True when any heavy neighbour has a double or triple bond to another heavy atom, including
	 * the bond back to this atom.
	 */
	private boolean isDBNb(int index) {
		int bundType;
		bundType = 0;
		for (int i = 0; i < cHtab[index].length; i++) {
			int idx = cHtab[index][i];
			if (idx < MOLATOMS) {
				for (int j = 0; j < cHtab[idx].length; j++) {
					int jdx = cHtab[idx][j];
					if (jdx < MOLATOMS) {
						int bondIndex = bHtab[idx][jdx];
						bundType = mol.getBond(bondIndex).getType();
						if (bundType == 2 || bundType == 3) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

}
