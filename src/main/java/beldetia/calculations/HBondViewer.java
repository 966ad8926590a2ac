/*
 * Finds candidate hydrogen bonds between acceptor and donor atoms in the 3D conformers of a
 * molecule. setMolecule copies the input and checks it for valence errors. calcDACouples then adds
 * hydrogens, marks acceptors by lone-pair count and donors by attached hydrogens and
 * electronegativity, and generates conformers. For each conformer, every acceptor-donor pair is
 * tested against distance and angle limits, and the bonds that pass are stored in growable row
 * tables. The rows are grouped per conformer into acceptor-hydrogen lists, and of two conformers
 * with identical lists the less linear one is dropped; the getters read only these grouped
 * results.
 */
package beldetia.calculations;

import static java.lang.Math.abs;
import static java.lang.Math.sqrt;

import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Calculates all possible HBonds (A-D) in a molecule.
 */
public class HBondViewer {
	
	int []LPCount;    // lone pairs on atoms
	int [][]cHtab;    // atom neighbors
	int [][]bHtab;    // bond table
	int []dist;       // working array, used in getAtomDistances()
	int []sphere;     // working array, used in getAtomDistances()
	int sphereSize;   // working variable, filled while atom-atom distances calculated
	int []pCount;     // calculated - proton counts
	int atomCount;    
	Molecule molCopy;              
	Molecule [] conformers;
	
	//one row: { A, D, cID, HBond count of the conformer, H }
	int[][] HBondCouples;              // acceptor, donor, conformer ID, HBond count of the conformer
	                                   // (set on its first row only), hydrogen atom
	double[][] HBondParameters;        // D-A distance, H-A distance, D-H-A angle (cos),
	                                   // H-A-AA angle, D-H-AA angle
	String[] aSymbol;                  // atom symbols
	boolean criticalError;             // molecule with valence error
	boolean[] isArom;
	double [][] xyz;                   // coordinates
	final int UNKNOWN = -1;            

	int[] don;       // type -- donors
	int[] acc;       // type -- acceptors
	int accCount;
	int donCount;
	int hBondCount;
	int conformerCount = 0;  // conformer count
	/**
	 * Index of the hydrogen that passed the H-A test, set by getHAdistance; isHBondCondOK,
	 * storeHBond and isFiveMemRing read it afterwards, so getHAdistance must run before them for
	 * each pair.
	 */
	int actH;

	final double DA = 3.9D;
	final double HA = 2.6D;
	final double DHA = 90.0D;
	final double HA_AA = 90.0D;
	final double DH_AA = 90.0D;

	/**
	 * Results of the latest isHBondCondOK call; storeHBond copies them into the current
	 * HBondParameters row, so they are valid only right after a successful test.
	 */
	double DAdist;
	double HAdist;
	double DHAangle;
	double H_A_AA;
	double D_H_AA;

	/**
	 * Maps a position in the surviving-conformer list to an index into conformers; filled by
	 * setBestHBondCouples.
	 */
	int[] ConformerIndex;
	/**
	 * Maps the same positions to rows of ADCouples.
	 */
	int[] ADCoupleIndex;
	/**
	 * One row per conformer that has bonds, holding acceptor, hydrogen index pairs; the rows of
	 * dropped conformers are filled with UNKNOWN.
	 */
	int[][] ADCouples;
	/**
	 * Two-element result array reused by every getADCoupleOfConformer call.
	 */
	int[] AD;
	
	/**
	 * Number of conformers that survive setBestHBondCouples; the valid range for every ndx/molndx
	 * argument is 0 to confCount - 1.
	 */
	int confCount;
	boolean takeConformers = true;
	/**
	 * Current row capacity of HBondCouples and HBondParameters: 3 per conformer at the start,
	 * growing by 6 when full.
	 */
	int initHBCount;
	
	/**
	 * Molecule to be processed.
	 */
	public void setMolecule(Molecule m)
	{
		// clones the molecule and checks it for valence errors
		molCopy = m.cloneMoleculeWithDocument();
		confCount = 0; // calcDACouples skips a critical-error molecule, so no earlier count stays
		setCriticalErrorFlag();
	}

	public boolean getCriticalErrorFlag()
	{
		return criticalError;
	}

	public void setTakeConformers(boolean fl)
	{
		takeConformers = fl;
	}
	
	public Molecule getConformer(int ndx)
	{
		// ndx is a position in the surviving list, not a raw conformer index; ConformerIndex
		// translates it.
		return conformers[ConformerIndex[ndx]];
	}

	public int getConformerCount()
	{
		return this.confCount;
	}
	
	public Molecule getMaxHBondedConformer()
	{
		if (criticalError || ConformerIndex == null || confCount == 0) return null;
		return getConformer(getMaxHBCIndex());
	}

	/**
	 * indexed from the actual conformers
	 */
	public int getHBondCountOfConformer(int ndx)
	{
		// Each bond takes two entries (acceptor, hydrogen), so a row of length 6 means 3 bonds.
		return (ADCouples[ADCoupleIndex[ndx]].length / 2);
	}

	public int []getADCoupleOfConformer(int molndx, int dandx)
	{
		//molndx: conformer index, dandx: don-acc couple index
		AD[0] = ADCouples[ADCoupleIndex[molndx]][2 * dandx];
		AD[1] = ADCouples[ADCoupleIndex[molndx]][2 * dandx + 1];
		return AD;
	}

	private int getMaxHBCIndex()
	{
		int maxIndex = 0,
			maxCount = -1;
		for (int j = 0; j < this.confCount; j++)
		{
			int hbcCount = getHBondCountOfConformer(j);
			// Strict comparison keeps the first conformer on ties, e.g. counts 2, 3, 3 give index
			// 1.
			if (hbcCount > maxCount)
			{
				maxCount = hbcCount;
				maxIndex = j;
			}
		}
		return (maxIndex);
	}
	
	/**
	 * main procedure to calculate donor-acceptor couples in actual conformers
	 */
	public void calcDACouples()
	{
		if (criticalError) return;
		initHBondSketcher();    // sketcher preparation
		setAcceptors();         // acc values on atoms
		setDonors();
		// Initial capacity of 3 rows per conformer; storeHBond enlarges it when needed.
		initHBCount = 3 * conformerCount;
		HBondCouples = new int [initHBCount][5];
		HBondParameters = new double [initHBCount][5];
		AD = new int[2];
		hBondCount = 0;
		for (int k = 0; k < conformerCount; k++)
		{
			setConformerCoordinates(k);
			// Each acceptor is paired with each donor; one atom can be both, which is why A == D
			// is skipped.
			for (int A = 0; A < atomCount; A++)
			{
				if (acc[A] == 0) continue;
				for (int D = 0; D < atomCount; D++)
				{
					if (don[D] == 0) continue;
					if (A == D) continue;
					if (isHBondCondOK(A, D, k))
					{
						storeHBond(A, D, k);
					}
				}
			}
		}
		setBestHBondCouples();
	}

	private void storeHBond(int A, int D, int k)
	{
		// Rejects a pair already stored in the reverse roles for this conformer, so a mutual pair
		// is kept once.
		if (isADHBondedYet(A, D, k)) return;
		if (isFiveMemRing(A, actH)) return;
		// When full, rows are copied out, both tables are reallocated with 6 more rows, and the
		// old rows are copied back; e.g. with 2 conformers the 7th bond grows capacity from 6 to
		// 12.
		if (hBondCount >= initHBCount)
		{
			int [][]tempHBondCouples = new int [initHBCount][5];
			double [][]tempHBondParameters = new double [initHBCount][5];
			for (int p = 0; p < initHBCount; p++)
			{
				for (int q = 0; q < 5; q++)
					tempHBondCouples[p][q] = HBondCouples[p][q];
				for (int q = 0; q < 5; q++)
					tempHBondParameters[p][q] = HBondParameters[p][q];
			}
			initHBCount += 6;
			HBondCouples = new int [initHBCount][5];
			HBondParameters = new double [initHBCount][5];
			for (int p = 0; p < initHBCount - 6; p++)
			{
				for (int q = 0; q < 5; q++)
					HBondCouples[p][q] = tempHBondCouples[p][q];
				for (int q = 0; q < 5; q++)
					HBondParameters[p][q] = tempHBondParameters[p][q];
			}
		}
		HBondCouples[hBondCount][0] = A;
		HBondCouples[hBondCount][1] = D;
		HBondCouples[hBondCount][2] = k;
		HBondCouples[hBondCount][4] = actH;
		HBondParameters[hBondCount][0] = DAdist;
		HBondParameters[hBondCount][1] = HAdist;
		HBondParameters[hBondCount][2] = DHAangle;
		HBondParameters[hBondCount][3] = H_A_AA;
		HBondParameters[hBondCount][4] = D_H_AA;
		hBondCount++;
	}

	private boolean isADHBondedYet(int A, int D, int k)
	{
		for (int u = 0; u < hBondCount; u++)
		{
			if ((HBondCouples[u][1] == A) && 
				(HBondCouples[u][0] == D) &&
				(HBondCouples[u][2] == k))
			{
				return true;
			}
		}
		return false;
	}

	private boolean isFiveMemRing(int A, int actH)
	{
		boolean done = false;
		// Breadth-first search from the acceptor up to 6 bonds; any hydrogen fewer than 5 bonds
		// away, e.g. 3 bonds away (H on D, D two bonds from A), counts as too close in the bond
		// graph and the bond is rejected. A hydrogen not reached within the search gives false.
		getAtomDistances(A, 6);
		for (int r = 0; r < sphereSize &&
					   done == false; r++)
		{
			int atomID = sphere[r];
			if (atomID == actH)
			{
				int D = dist[atomID];
				done = true;
				if (D < 5) return true;
			}
		}
		return false;
	}
	
	/**
	 * groups the stored HBonds by conformer into the ADCouples array (acceptor, hydrogen pairs)
	 * and drops the worse one of conformers having the same couple list
	 */	
	private void setBestHBondCouples()
	{
		// Per-conformer flag: 1 once the first row of that conformer has received its bond count.
		int[] bHCount = new int [conformerCount];
		int k, h;
		int goodConformerCount = 0;
		boolean alreadyIn;
		// First pass: the first row of each conformer gets that conformer's total bond count in
		// column 3; all its other rows keep 0.
		for (k = 0; k < hBondCount; k++)
		{
			int bHC = 0;
			int bHCConf = HBondCouples[k][2];
			alreadyIn = bHCount[bHCConf] == 1;
			if (alreadyIn) continue;
			for (h = 0; h < hBondCount; h++)
			{
				if (HBondCouples[h][2] == bHCConf)
					bHC++;
			}
			bHCount[bHCConf] = 1;
			HBondCouples[k][3] = bHC;  // indicates that this conformer contains HBC(s)
			goodConformerCount++;
		}
		ADCouples = new int [goodConformerCount][];
		int [] usedConf = new int [goodConformerCount];
		int [][] HBCIndex = new int [goodConformerCount][];
		int usedConfCount = 0;
		// Second pass: each non-zero column 3 starts a new group, collecting that conformer's rows
		// in stored order into ADCouples, and their row numbers into HBCIndex.
		for (k = 0; k < hBondCount; k++)
		{
			int bHC = HBondCouples[k][3];  // use non-zero values
			if (bHC != 0)
			{
				ADCouples[usedConfCount] = new int [bHC * 2]; 
				HBCIndex[usedConfCount] = new int [bHC];
				int bActConf = HBondCouples[k][2];
				usedConf[usedConfCount] = bActConf;
				int DACeount = 0;
				int k1Count = 0;
				for (int k1 = 0; k1 < hBondCount; k1++)
				{
					if (HBondCouples[k1][2] == bActConf)
					{
						HBCIndex[usedConfCount][k1Count] = k1;
						ADCouples[usedConfCount][DACeount]  = HBondCouples[k1][0];
						ADCouples[usedConfCount][DACeount + 1]  = HBondCouples[k1][4];
						DACeount += 2;
						k1Count++;
					}
				}
				usedConfCount++;
			}
		}
		// Third pass: two groups count as equal only when their lengths match and every entry
		// matches at the same position, so the same bonds listed in a different order stay
		// distinct.
		for (int ACouple = 0; ACouple < usedConfCount; ACouple++)
		{
			int coupleFitn = ADCouples[ACouple].length;
			for (int ACoupleNext = ACouple + 1; ACoupleNext < usedConfCount; ACoupleNext++)
			{
				int coupleFitnName = 0;
				if (ADCouples[ACoupleNext].length == coupleFitn)
				{
					for (int f = 0; f < coupleFitn; f++)
					{
						if (ADCouples[ACoupleNext][f] == ADCouples[ACouple][f])
							coupleFitnName++;
					}
				}
				if (coupleFitnName == coupleFitn)  // eliminate the worse parameter conformer
				{
					// the conformer with the larger D-H-A angle cosine sum is the worse one
					int HBCsInCoupleCount = coupleFitn / 2;
					double accum1 = 0;
					double accum2 = 0;
					for (int t = 0; t < HBCsInCoupleCount; t++)
					{
						int HBCatACouple = HBCIndex[ACouple][t];
						accum1 += HBondParameters[HBCatACouple][2];
						HBCatACouple = HBCIndex[ACoupleNext][t];
						accum2 += HBondParameters[HBCatACouple][2];
					}
					int worseConf;
					// Column 2 holds the D-H-A cosine, closer to -1 for a more linear bond; e.g.
					// sums -1.8 and -1.5 mark the -1.5 group as worse. On equal sums the earlier
					// group is dropped.
					worseConf = (accum2 > accum1 ? ACoupleNext : ACouple);
					for (int f = 0; f < ADCouples[worseConf].length; f++)
					{
						ADCouples[worseConf][f] = UNKNOWN;
					}
				}
			}
		}
		// Only groups not filled with UNKNOWN survive; conformers without any bond never appear,
		// so confCount can be smaller than conformerCount.
		int goodConformerFitnCount = 0;
		for (int g = 0; g < goodConformerCount; g++)
		{
			if (ADCouples[g][0] != UNKNOWN) 
				goodConformerFitnCount++;
		}
		confCount = goodConformerFitnCount;
		ConformerIndex = new int[goodConformerFitnCount];
		ADCoupleIndex = new int[goodConformerFitnCount];
		goodConformerFitnCount = 0;
		for (int g = 0; g < goodConformerCount; g++)
		{
			if (ADCouples[g][0] != UNKNOWN)
			{
				ConformerIndex[goodConformerFitnCount] = usedConf[g];
				ADCoupleIndex[goodConformerFitnCount] = g;
				goodConformerFitnCount++;
			}
		}
	}

	private boolean isHBondCondOK(int A, int D, int ActConformerIndex)
	{
		// Resetting to -1.0 means a failed test leaves no values from an earlier pair.
		DAdist = -1.0;
		HAdist = -1.0;
		DHAangle = -1.0;
		H_A_AA = -1.0;
		D_H_AA = -1.0;
		DAdist = getDAdistance(A, D);
		if (DAdist == -1.0) return false;
		HAdist = getHAdistance(A, D);
		if (HAdist == -1.0) return false;
		// The hydrogen must lie closer to the acceptor than the donor does.
		if (DAdist <= HAdist) return false;
		DHAangle = getDHAangle(D, A, actH);
		// A negative cosine means the D-H-A angle at H exceeds 90 degrees; a linear bond gives -1
		// and passes, a right angle gives 0 and fails.
		if (DHAangle >= 0.0) return false;
		return true;
	}

	private double getDAdistance(int A, int D)
	{
		double retVal, dx, dy, dz;
		dx = abs(xyz[A][0] - xyz[D][0]);
		dy = abs(xyz[A][1] - xyz[D][1]);
		dz = abs(xyz[A][2] - xyz[D][2]);
		// Cheap per-axis filter before the square root; any axis gap over 10 already fails.
		if ((dx > 10.0) || (dy > 10.0) || (dz > 10.0)) retVal = -1.0;
			else {
				retVal = sqrt(dx * dx + dy *dy + dz* dz);
				// Example: gaps 3, 2, 0 give sqrt(13) about 3.61, within DA = 3.9, so it is
				// returned.
				if (retVal > DA) retVal = -1.0;
		}
		return retVal;
	}
	
	private double getHAdistance(int A, int D)
	{
		double retVal,  dx, dy, dz;
		int actHIndex;
		// The first hydrogen neighbor of D within HA = 2.6 wins; later hydrogens on D are not
		// tried for this pair.
		for (int k = 0; k < cHtab[D].length; k++)
		{
			actHIndex = cHtab[D][k];
			if (actHIndex >= atomCount) continue;
			if (getSymbol(actHIndex).equals("H"))
			{
				dx = abs(xyz[A][0] - xyz[actHIndex][0]);
				dy = abs(xyz[A][1] - xyz[actHIndex][1]);
				dz = abs(xyz[A][2] - xyz[actHIndex][2]);
				if ((dx > 10.0) || (dy > 10.0) || (dz > 10.0)) continue;
					else {
							retVal = sqrt(dx * dx + dy * dy + dz * dz);
							if (retVal <= HA)
							{
								actH = actHIndex;  // saves the hydrogen atom index
								return retVal;
							}
					}
			}
		}
		return -1.0;
	}
	
	private double getDHAangle(int D, int A, int H)
	{
		double[] vD = new double[3];
		double[] vA = new double[3];
		double retVal = 0.0;
		vD[0] = xyz[H][0] - xyz[D][0]; 
		vD[1] = xyz[H][1] - xyz[D][1]; 
		vD[2] = xyz[H][2] - xyz[D][2]; 
		vA[0] = xyz[H][0] - xyz[A][0]; 
		vA[1] = xyz[H][1] - xyz[A][1]; 
		vA[2] = xyz[H][2] - xyz[A][2]; 
		// Both vectors start at the neighboring atom and end at H, so their cosine equals that of
		// the angle at H between H-D and H-A.
		double normVD = sqrt(vD[0] * vD[0] + vD[1] * vD[1] + vD[2] * vD[2]);
		double normVA = sqrt(vA[0] * vA[0] + vA[1] * vA[1] + vA[2] * vA[2]);
		retVal = vD[0] * vA[0] + vD[1] * vA[1] + vD[2] * vA[2];
		retVal /= (normVD * normVA);
		return retVal;
	}
	
	private double getH_A_AAangle(int A, int H)
	{
		double[] vA = new double[3];
		double[] vC = new double[3];
		double retVal = 0.0;
		
		for (int k = 0; k < cHtab[H].length; k++)   // go along atom H neighbors
		{
			int AA = cHtab[H][k];
			if (AA >= atomCount) continue;
			if (AA == A) continue;
			vA[0] = xyz[H][0] - xyz[A][0]; 
			vA[1] = xyz[H][1] - xyz[A][1]; 
			vA[2] = xyz[H][2] - xyz[A][2]; 
			vC[0] = xyz[H][0] - xyz[AA][0]; 
			vC[1] = xyz[H][1] - xyz[AA][1]; 
			vC[2] = xyz[H][2] - xyz[AA][2]; 
			double normVA = sqrt(vA[0] * vA[0] + vA[1] * vA[1] + vA[2] * vA[2]);
			double normVC = sqrt(vC[0] * vC[0] + vC[1] * vC[1] + vC[2] * vC[2]);
			retVal = vA[0] * vC[0] + vA[1] * vC[1] + vA[2] * vC[2];
			retVal /= (normVA * normVC);
			
			if (retVal > 0.0) 
			{
				return -1.0;
			}
		}
		return retVal;
	}

	private double getD_H_AAangle( int D, int H, int HH)
	{
		// returns -1.0 if any neighbor of H makes an acute angle at HH with D

		double[] vH = new double[3];
		double[] vC = new double[3];
		double retVal = 0.0;
		for (int k = 0; k < cHtab[H].length; k++)   // go along H neighbors
		{
			int H1 = cHtab[H][k];
			if (H1 >= atomCount) continue;
			if (H1 == HH) continue;
			vH[0] = xyz[HH][0] - xyz[D][0]; 
			vH[1] = xyz[HH][1] - xyz[D][1]; 
			vH[2] = xyz[HH][2] - xyz[D][2]; 
			vC[0] = xyz[HH][0] - xyz[H1][0]; 
			vC[1] = xyz[HH][1] - xyz[H1][1]; 
			vC[2] = xyz[HH][2] - xyz[H1][2]; 
			double normVH = sqrt(vH[0] * vH[0] + vH[1] * vH[1] + vH[2] * vH[2]);
			double normVC = sqrt(vC[0] * vC[0] + vC[1] * vC[1] + vC[2] * vC[2]);
			retVal = vH[0] * vC[0] + vH[1] * vC[1] + vH[2] * vC[2];
			retVal /= (normVH * normVC);
			
			if (retVal > 0.0) 
			{
				return -1.0;
			}
		}
		return retVal;
	}
	
	private void initHBondSketcher()
	{
		// Aromaticity is recomputed before the hydrogens are added, and every table below is built
		// after hydrogenize so the added hydrogens have atom indices.
		molCopy.dearomatize();
		molCopy.aromatize(2);
		hydrogenize();
		atomCount = molCopy.getAtomCount();
		cHtab = molCopy.createCHtab();
		bHtab = molCopy.createBHtab();
		pCount = new int [atomCount];
		aSymbol = new String[atomCount];
		isArom = new boolean[atomCount];
		for (int k = 0; k < atomCount; k++)
		{	
			MolAtom actAtom = molCopy.getAtom(k);
			pCount[k] = actAtom.getAtno();
			aSymbol[k] = actAtom.getSymbol();
			isArom[k] = actAtom.hasAromaticBond();
		}
		calcLP();         // lone pair count calculation
		// Conformers are generated from the hydrogenized copy; setConformerCoordinates relies on
		// each conformer listing its atoms in the same order as molCopy.
		calc3DConformers();
		xyz = new double[atomCount][3];
	}
	
	private void hydrogenize()
	{
		// Replaces molCopy with the molecule returned by the Hydrogenize module.
		molCopy = (Molecule)((CallbackIface)MarvinModule.load("Hydrogenize", null)).callback("add", new Object[]{molCopy, null});
	}
	
	private void calcLP()
	{
		LPCount = new int [atomCount];
		// The array allocated above is replaced by the module's result, which is indexed by atom
		// like the other per-atom tables.
		LPCount = (int [])((CallbackIface)MarvinModule.load("LonePairCounter", null)).callback("getLonePairCount", molCopy);
	}

	private void setAcceptors()
	{
		acc = new int [atomCount];
		accCount = 0;
		for (int k = 0; k < atomCount; k++)
		{
			// Any atom with at least one lone pair is an acceptor, with its lone-pair count as the
			// value.
			if (LPCount[k] != 0) 
			{
				acc[k] = LPCount[k];
				accCount++;
			}
		}
	}

	private void setDonors()
	{
		don = new int [atomCount];
		for (int k = 0; k < atomCount; k++)
		{
			MolAtom actAtom = molCopy.getAtom(k);
			// A donor needs an implicit or an explicit hydrogen and an electronegativity value
			// above 25 for its atomic number.
			if ((actAtom.getImplicitHcount() != 0) || isExplicitHAdded(k)) 
			{
				if (MolAtom.electronegOf(pCount[k]) > 25) 
				{
					don[k]++;
					donCount++;
				}
			}
		}
	}

	private boolean isExplicitHAdded(int centralAtomIndex)
	{
		int neighborIndex;
		boolean retVal = false;
		for (int k = 0; k < cHtab[centralAtomIndex].length && 
						!retVal; k++)
		{
			neighborIndex = cHtab[centralAtomIndex][k];
			if (neighborIndex >= atomCount) continue;
			if (getSymbol(neighborIndex).equals("H"))
				retVal = true;
		}
		return retVal;
	}

	public String getSymbol(int ndx)
	{
		// Indices at or beyond atomCount are reported as hydrogen.
		if (ndx >= atomCount) return "H";
		return aSymbol[ndx];
	}

	protected boolean isArA(int ndx)
	{
		if (ndx >= atomCount) return false;
		return isArom[ndx];
	}

	
	/**
	 * Only atoms already reporting a valence error are judged: hydrogen above valence 1, atoms up
	 * to atomic number 10 above valence 4 unless they pass isRNO, and heavier atoms above valence
	 * 8 make the error critical.
	 */
	protected void setCriticalErrorFlag()
	{
		criticalError = false;
		int atomCount = molCopy.getAtomCount();
		for (int k = 0; k < atomCount; k++)
		{
			MolAtom aAtom = molCopy.getAtom(k);
			if (aAtom.hasValenceError())
			{
				int vAtom = aAtom.getValence();
				int atno = aAtom.getAtno();
				if (atno == 1 && vAtom > 1)
				{
					criticalError = true;
					break;
				}
				else if (atno <= 10 && vAtom > 4)
				{
					if (!isRNO(aAtom))
					{
						criticalError = true;
						break;
					}
				}
				else if (atno > 10 && vAtom > 8) 
				{
					criticalError = true;
					break;
				}
			}
		}
	}

	private boolean isRNO(MolAtom centerAtom)
	{
		// A nitrogen with at least one double bond is accepted despite the valence error.
		if (centerAtom.getSymbol().equals("N")) 
		{
			int bondCountOfCentralAtom = centerAtom.getBondCount();
			for (int k = 0; k < bondCountOfCentralAtom; k++)
			{
				MolBond actBond = centerAtom.getBond(k);
				if (actBond.getType() == MolBond.DOUBLE)
				{
					return true;
				}
			}
		}
		return false;
	}

	private void getAtomDistances(int StartAtomIndex, int maxSphereRadius)
	{
		int actAtomIndex = StartAtomIndex;
		int sphereRadius = 1;
		boolean atomRemained = true;
		sphereSize = 0;    // step size, used outside of this method
		int actSphereIndex = 0;
		
		// dist 0 marks an unvisited atom; the start atom is excluded explicitly since its distance
		// also stays 0.
		dist = new int [atomCount];
		sphere = new int [atomCount];
		for (int k = 0; k < atomCount; k++) 
		{
			sphere[k] = -1;
		}
		// sphere serves as the search queue; each dequeued atom's neighbors get its distance plus
		// 1, and the search ends once that would exceed maxSphereRadius or the queue is empty.
		while (sphereRadius < maxSphereRadius + 1 & atomRemained)
		{
			atomRemained = false;
			if (actAtomIndex != -1)
			{
				int neighborCount = cHtab[actAtomIndex].length;
				for (int k = 0; k < neighborCount; k++) 
				{
					// skip implicit H atoms and StartAtom itself
					int atomIndex = cHtab[actAtomIndex][k];
					if (atomIndex >= atomCount) continue;
					if ((dist[atomIndex] == 0) & (atomIndex != StartAtomIndex))
					{
						dist[atomIndex] = sphereRadius;
						sphere[sphereSize] = atomIndex;
						sphereSize++;
					}
				}
			}
			// A -1 slot means no more queued atoms, which ends the loop.
			if (sphere[actSphereIndex] != -1)	
			{
				atomRemained = true;
				actAtomIndex = sphere[actSphereIndex];
				sphereRadius = dist[actAtomIndex] + 1;
			}
			actSphereIndex++;
		}
	}

	private void setConformerCoordinates(int k)
	{
		Molecule conf = conformers[k];
		for (int a = 0; a < atomCount; a++)
		{
			MolAtom ma = conf.getAtom(a);
			xyz[a][0] = ma.getX();
			xyz[a][1] = ma.getY();
			xyz[a][2] = ma.getZ();
		}
	}

	private Molecule getConformerMolecule(int k)
	{
		return conformers[k];
	}
	
	private void calc3DConformers()
	{
		conformers = null;
		conformerCount = 0;
		if (takeConformers)
		{
			calcConformers(molCopy);
			// If no conformers come back, the molecule is cleaned to 3D and generation is retried
			// once. If Clean3D also fails, conformers stays null and conformerCount stays 0.
			if(conformers == null)
			{
				// clean the molecule to 3D first, then retry
				MarvinModule go3D = (MarvinModule)MarvinModule.load("Clean3D", null);
				Object m3D = go3D.modfunc(new Object[]{molCopy, "S4"});
				if(m3D != null)
				{
					calcConformers(molCopy);
				}
			}
		}
		else if (molCopy.getDim() == 3)
		{
			conformers = new Molecule[1];
			conformers[0] = molCopy;
		}
		
		if (conformers != null) 
		{
			conformerCount = conformers.length;
		}
	}

	private void calcConformers(Molecule molCopy)
	{
		// Returns null when no conformers can be made, which calc3DConformers checks.
		conformers = (Molecule [])((CallbackIface)MarvinModule.load("Clean3D", null)).callback("calcConformers", molCopy);
	}
}
