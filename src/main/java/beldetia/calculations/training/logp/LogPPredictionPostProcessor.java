/*
 * Adds ionic, hydrogen-bond and boron or arsenic corrections to a raw logP, either once for a
 * whole molecule or spread over its atoms. processMolecule walks every atom and sorts charged N,
 * O, S and C atoms into ion classes and counters by their atom IDs, which are a type and an
 * environment code from LogPUtil. It also sums per-atom ionic and halogen increments.
 * getCorrection then combines counter-based anion, cation and ion-pair terms with the H-bond term.
 * resetIonizer must supply the H-bond counts and the Ionizer before any postprocess call.
 */
package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.calculations.training.AtomicContributionBasedPostProcessor;
import beldetia.struc.Molecule;

public class LogPPredictionPostProcessor extends
		AtomicContributionBasedPostProcessor {

	/**
	 * Index 0 blends the H-bond counts and scales the ionic, halogen and distance terms; index 3
	 * shrinks the whole-molecule correction, which vanishes when index 3 is 1.
	 */
	double[] methodWeights = { 0.0, 0.0, 0.0, 0.0 };
	double[] HBondCount = null;
	/**
	 * Counter-ion concentrations fed to getAnionCorrection and getKationCorrection; at the default
	 * 0.1 the anion formula gives about -0.0006 per cation.
	 */
	double cKation = 0.1, cAnion = 0.1;
	Molecule mol;

	/**
	 * Ion class codes stored in ionTypes, where 0 means the atom is not an ion, so the codes must
	 * stay non-zero and distinct.
	 */
	private static final int COOn = 1;
	private static final int On = 2;
	private static final int Np = 4;
	private static final int Sn = 3;
	private static final int aNp = 5;
	private static final int Nn = 6;
	private static final int Cn = 7;
	private static final int XOOOn = 8;
	private int araAnion_N = 0;
	private int aliAnion_N = 0;
	private int araKation = 0;
	private int aliKation = 0;
	private int aliAnion_CO = 0;
	private int aliAnion_O = 0;
	private int aliAnion_S = 0;
	private int aliAnion_C = 0;
	private int aliAnion_XOOO = 0;

	private int[] ionTypes;
	private int sphereSize = 0;
	private int[] sphere;
	private int[] shortestDist;
	private int[][] ctab;
	double ionicInc = 0.0, halogenInc = 0.0;

	Ionizer ionizer;
	int[][] atomIDs;
	protected boolean processIons;

	@Override
	public double postprocess(Molecule mol, double rawPrediction) {
		this.mol = mol;
		if (atomIDs == null)
			atomIDs = getAtomIDs(mol);
		processMolecule(mol, -1);
		double cl = rawPrediction
				+ (1 - methodWeights[3])
				* (getCorrection() + ionicInc + halogenInc);
		atomIDs = null;
		return cl;
	}

	/**
	 * Returns the counter-based correction and H-bond term without ionicInc and halogenInc, always
	 * recomputing atom IDs.
	 */
	protected double getStructuralIncrement(Molecule structures) {
		mol = structures;
		atomIDs = getAtomIDs(mol);
		processMolecule(mol, -1);
		atomIDs = null;
		return getCorrection();
	}

	public void setAtomIDs(int[][] atomIDs) {
		this.atomIDs = atomIDs;
	}
	
	private int[][] getAtomIDs(Molecule molecule) {
		int[][] ids = new int[molecule.getAtomCount()][2];
		for (int i = 0; i < molecule.getAtomCount(); i++) {
			ids[i] = LogPUtil.getAtomID(molecule, i);
		}
		return ids;
	}

	/**
	 * Must run before every pass because the counters and increments accumulate in processAtom;
	 * the per-atom path reprocesses the whole molecule for each atom and would otherwise count
	 * ions repeatedly.
	 */
	void resetProcessor(Molecule mol) {
		ionTypes = new int[mol.getAtomCount()];
		ctab = mol.getCtab();
		araAnion_N = 0;
		aliAnion_N = 0;
		araKation = 0;
		aliKation = 0;
		aliAnion_CO = 0;
		aliAnion_O = 0;
		aliAnion_S = 0;
		aliAnion_C = 0;
		aliAnion_XOOO = 0;
		ionicInc = 0.0;
		halogenInc = 0.0;
	}

	void resetIonizer(Molecule mol, double[] HbondCount, Ionizer ionizer) {
		this.HBondCount = HbondCount;
		this.ionizer = ionizer;
	}

	void resetIonizer(Molecule mol) {
		Ionizer ion = createIonizer(mol);
		resetIonizer(mol, new double[] { ion.getlogPHBondCount(), ion.getlogPHBondCount() }, ion);
	}

	void setMethodWeights(double[] weights) {
		this.methodWeights = weights;
	}

	void setKationConcentration(double value) {
		cKation = value;
	}

	void setAnionConcentration(double value) {
		cAnion = value;
	}

	private double getCorrection() {
		double Zecould = getZCorrection_New();
		return getAnionCorrection(cAnion) + getKationCorrection(cKation)
				+ Zecould + getHBondCorrection();
	}

	/**
	 * With weight 0 at 0.5 and counts {2,4}, the blend is 3, giving 0.65 * 3 = 1.95.
	 */
	double getHBondCorrection() {
		return 0.65 * (methodWeights[0] * HBondCount[0] + (1 - methodWeights[0])
				* HBondCount[1]);
	}

	private void processMolecule(Molecule mol, int index) {
		resetProcessor(mol);
		for (int i = 0; i < mol.getAtomCount(); i++) {
			processAtom(mol, i, ionizer, index);
		}
	}

	/*
	 * iv[0] - atom type, iv[1] - atom environment code
	 */
	private void processAtom(Molecule mol, int i, Ionizer ion, int index) {
		int[] iv = atomIDs[i];
		int atno = mol.getAtom(i).getAtno();
		int charge = mol.getAtom(i).getCharge();
		// Codes 36, 72 and 156 stay unclassed, and 2592 counts as an aromatic anion without an
		// ionTypes entry, so the distance search never finds it.
		if (atno == 7 && (iv[0] == 1 || iv[0] == 2) && charge != 0) {
			switch (iv[1]) {
			case 12:
				aliAnion_N++;
				ionTypes[i] = Nn;
				break;
			case 36:
			case 72:
			case 156:
				break;
			case 200:
				aliKation++;
				ionTypes[i] = Np;
				break;
			case 2592:
				araAnion_N++;
				break;
			default:
				if (ion.getCarboxy(i) == 400) {
					aliKation++;
					ionTypes[i] = Np;
					break;
				} else {
					aliAnion_N++;
					ionTypes[i] = Nn;
				}
			}
		}
		if (atno == 7 && charge != 0 && iv[0] == 3) {
			switch (iv[1]) {
			case 223:
				aliKation++;
				ionTypes[i] = Np;
				break;
			case 228:
				aliKation++;
				ionTypes[i] = Np;
				break;
			case 267:
				aliKation++;
				ionTypes[i] = Np;
				break;
			case 2593:
				araKation++;
				ionTypes[i] = aNp;
				break;
			case 2598:
				araKation++;
				ionTypes[i] = aNp;
				break;
			case 9078:
				araKation++;
				ionTypes[i] = aNp;
				break;
			case 9108:
				araKation++;
				ionTypes[i] = aNp;
				break;
			default:
				// Unlisted codes count as a cation unless the ionizer reports 1200, in which case
				// the atom stays unclassed.
				if (ion.getCarboxy(i) != 1200) {
					aliKation++;
					ionTypes[i] = Np;
					break;
				}
			}
		}
		if (atno == 7 && charge != 0 && iv[0] == 4) {
			aliKation++;
			ionTypes[i] = Np;
		}
		if (atno == 8 && charge != 0 && iv[0] == 1) {
			switch (iv[1]) {
			case 6:
				aliAnion_CO++;
				ionTypes[i] = COOn;
				break;
			case 36:
				aliAnion_XOOO++;
				ionTypes[i] = XOOOn;
				break;
			case 50:
				aliAnion_O++;
				ionTypes[i] = On;
				// With weight 0 at zero and getMpk0 of 10, this adds -0.105*10 - 1.16 = -2.21.
				if (index == -1 || index == i)
					ionicInc += (1 - methodWeights[0]) * (-0.105 * ion.getMpk0(i) - 1.16);
				break;
			default:
				aliAnion_O++;
				ionTypes[i] = On;
				if (index == -1 || index == i)
					ionicInc += (1 - methodWeights[0]) * (-0.105 * ion.getMpk0(i) - 1.16);
			}
		}

		if (atno == 16 && charge != 0) {
			aliAnion_S++;
			ionTypes[i] = Sn;
		}
		if (atno == 6 && charge != 0 && iv[0] == 3) {
			aliAnion_C++;
			ionTypes[i] = Cn;
		}
		// Ion counting above covers every atom, but when a single atom is requested only that atom
		// adds halogen increments.
		if (index != -1 && index != i)
			return;
		if (atno == 33 && iv[1] == 108) {
			halogenInc += getXHalogenInc(i);
		}
		if (atno == 5) {
			if ((iv[1] == 122 || iv[1] == 108)
					&& ion.getValenceState(i) == 3) {
				halogenInc += 1.5 * getXHalogenInc(i);
			}
			// other borons
			else {
				if (iv[1] != 48 && iv[1] != 78
						&& ion.getValenceState(i) == 3) {
					halogenInc += getXHalogenInc(i);
				}
			}
		}
	}

	/**
	 * Counts neighbours the ionizer tags with code 1400; three such neighbours with weight 0 at 1
	 * give -1.05.
	 */
	private double getXHalogenInc(int i) {
		int counter = 0;
		for (int h = 0; h < ctab[i].length; h++) {
			if (ionizer.getCarboxy(ctab[i][h]) == 1400)
				counter++;
		}
		return -0.35 * counter * methodWeights[0];
	}

	/**
	 * Only the first matching cation/anion pair in this fixed order contributes; 2 aliphatic
	 * cations and 1 carboxylate give 4.3 * min(2,1) = 4.3, and other anion classes are ignored.
	 */
	double getZCorrection_New() {
		double ret = 0.0;
		if ((aliKation > 0) & (aliAnion_CO > 0))
			ret += 4.3 * getDipolFact(aliKation, aliAnion_CO);
		else if ((aliAnion_CO > 0) & (araKation > 0))
			ret += 3.3 * getDipolFact(araKation, aliAnion_CO);
		else if ((aliKation > 0) & (aliAnion_O > 0))
			ret += 4.3 * getDipolFact(aliKation, aliAnion_O);
		else if ((araKation > 0) & (aliAnion_XOOO > 0))
			ret += 1.2 * getDipolFact(araKation, aliAnion_XOOO);
		else if ((aliKation > 0) & (aliAnion_XOOO > 0))
			ret += 4.4 * getDipolFact(aliKation, aliAnion_XOOO);
		else if ((aliKation > 0) & (aliAnion_S > 0))
			ret += 4.2 * getDipolFact(aliKation, aliAnion_S);
		else if ((aliKation > 0) & (aliAnion_N > 0))
			ret += 3.1 * getDipolFact(aliKation, aliAnion_N);
		else if ((aliKation > 0) & (aliAnion_C > 0))
			ret += 3.6 * getDipolFact(aliKation, aliAnion_C);
		return ret;
	}

	/**
	 * Returns the smaller count, e.g. 1 for (3,1).
	 */
	double getDipolFact(int a, int b) {
		return a > b ? b : a;
	}

	/**
	 * Distance-weighted counterpart of getZCorrection_New: most pairs take their factor from the
	 * best bond distance between the two ion classes, scaled by the pair count.
	 */
	double getZCorrection() {
		double expa = 0.0, ret = 0.0;
		if ((aliKation > 0) & (aliAnion_CO > 0)) {
			expa += calcDistanceFactor(1);
			ret += expa * (aliKation > aliAnion_CO ? aliAnion_CO : aliKation);
		} else if ((aliAnion_CO > 0) & (araKation > 0)) {
			expa += calcDistanceFactor(2);
			ret += 0.7 * expa * (araKation > aliAnion_CO ? aliAnion_CO : araKation);
		} else if ((aliKation > 0) & (aliAnion_O > 0)) {
			expa += calcDistanceFactor(3);
			ret += 0.9 * expa * (aliKation > aliAnion_O ? aliAnion_O : aliKation);
		} else if ((araKation > 0) & (aliAnion_XOOO > 0)) {
			expa += calcDistanceFactor(7);
			ret += 0.25 * expa
					* (araKation > aliAnion_XOOO ? aliAnion_XOOO : araKation);
		} else if ((aliKation > 0) & (aliAnion_XOOO > 0)) {
			expa += calcDistanceFactor(8);
			ret += expa = expa
					* (aliKation > aliAnion_XOOO ? 1.0 + 0.66 * (aliKation - 1)
							: 1.0 + 0.66 * (aliAnion_XOOO - 1));
		} else if ((aliKation > 0) & (aliAnion_S > 0)) {
			ret += 4.8 * (aliKation > aliAnion_S ? aliAnion_S : aliKation);
		} else if ((aliKation > 0) & (aliAnion_N > 0)) {
			expa += calcDistanceFactor(5);
			ret += 0.66 * expa * (aliKation > aliAnion_N ? aliAnion_N : aliKation);
		} else if ((aliKation > 0) & (aliAnion_C > 0)) {
			expa += calcDistanceFactor(6);
			ret += 0.8 * expa * (aliKation > aliAnion_C ? aliAnion_C : aliKation);
		}
		return ret;
	}

	/*
	 * Maps an anion/cation pair id to the ion types and search depth used
	 * for the distance factor.
	 */
	private double calcDistanceFactor(int pairID) {
		switch (pairID) {
		case 1:
			return calcDistanceFactor(COOn, Np, 15);
		case 2:
			return calcDistanceFactor(COOn, aNp, 10);
		case 3:
			return calcDistanceFactor(On, Np, 15);
		case 4:
		case 5:
			return calcDistanceFactor(Nn, Np, 15);
		case 6:
			return calcDistanceFactor(Cn, Np, 15);
		case 7:
			return calcDistanceFactor(XOOOn, aNp, 15);
		case 8:
			return calcDistanceFactor(XOOOn, Np, 15);
		default:
			return 0.0;
		}
	}

	/**
	 * Searches out from each atom of the first class and keeps the highest factor found for the
	 * partner class; the result is 0 when either class is absent.
	 */
	private double calcDistanceFactor(int ionID, int ionID2, int maxShell) {
		double maxFact = 0;
		for (int i = 0; i < ionTypes.length; i++) {
			if (ionTypes[i] == ionID) {
				calcShortestDistance(i, maxShell);
				double newFact = calcFactor(ionID2);
				if (newFact > maxFact)
					maxFact = newFact;
			}
		}
		return maxFact;
	}

	/**
	 * Scores each partner atom in the current sphere by a quadratic in (distance - 2), keeps the
	 * best and floors it at 0; distance 3 with weights {1,0,0,0} gives 4.83.
	 */
	private double calcFactor(int ionTyp) {
		double expa = 0, maxFact = 0, factor;
		for (int sphereInd = 0; sphereInd < sphereSize; sphereInd++) {
			int atNum = sphere[sphereInd];
			if (ionTypes[atNum] == ionTyp) {
				expa = shortestDist[atNum] - 2;
				factor = -0.05476 * expa * expa + 0.17024 * expa + 4.71429;
				double actFact = factor * methodWeights[0] + (-0.05476 * expa
						* expa + 0.17024 * expa + 3.71429)
						* (methodWeights[1] + methodWeights[2] + methodWeights[3]);
				if (actFact > maxFact)
					maxFact = actFact;
			}
		}
		if (maxFact < 0)
			maxFact = 0;
		return maxFact;
	}

	/**
	 * Breadth-first search over ctab: sphere lists reached atoms in discovery order and
	 * shortestDist holds their bond distance, where 0 means unreached, so the start atom is
	 * excluded explicitly.
	 */
	private void calcShortestDistance(int index, int maxShell) {
		int act = index;
		int dim = ionTypes.length;
		shortestDist = new int[dim];
		sphere = new int[dim];
		sphereSize = 0;
		for (int a = 0; a < dim; a++) {
			sphere[a] = -1;
		}
		int counter = 1;
		boolean search = true;
		int pos = 0;
		while (counter < maxShell + 1 & search == true) {
			boolean greyNeighbour = false;
			if (act != -1) {
				int lof = ctab[act].length;
				for (int n = 0; n < lof; n++) {
					int at_num = ctab[act][n];
					if (at_num < dim) {
						if (shortestDist[at_num] == 0 && at_num != index) {
							shortestDist[at_num] = counter;
							sphere[sphereSize] = at_num;
							sphereSize++;
							greyNeighbour = true;
						}
					}
				}
			}
			// Once the next queued atom sits at maxShell, counter exceeds the limit and the search
			// stops, so only atoms within maxShell bonds are collected.
			if (sphere[pos] != -1) {
				search = true;
				act = sphere[pos];
				counter = shortestDist[act] + 1;
			} else
				search = false;
			pos++;
		}
		if (sphereSize != 0) {
			shortestDist[index] = 0;
		}
	}

	/**
	 * Charged oxygens add the first term, and the other anion counts share the second; both are
	 * driven by the cation concentration.
	 */
	double getKationCorrection(double kCon) {
		double ret = 0.0;
		if (aliAnion_O != 0) {
			ret = 5.07 * Math.pow(kCon, 0.11863) - 1.912 * kCon - 3.64;
			ret *= aliAnion_O;
		}

		if (aliAnion_S != 0 || aliAnion_CO != 0 || aliAnion_N != 0
				|| araAnion_N != 0) {
			ret += (3.19 * Math.pow(kCon, 0.047) + 1.762 * kCon - 3.06)
					* (aliAnion_S + aliAnion_CO + aliAnion_N + araAnion_N + aliAnion_C);
		}

		return ret;
	}

	double getAnionCorrection(double cCon) {
		double ret = 6.27 * Math.pow(cCon, 0.19489) - 1.015 * cCon - 3.902;
		ret = ret * (aliKation + araKation);
		return ret;
	}

	@Override
	public double postprocess(Molecule mol, int atomIndex, double atomIncrement) {
		if (atomIDs == null)
			atomIDs = getAtomIDs(mol);
		processMolecule(mol, atomIndex);
		double a = atomIncrement
				+ (processIons ? getCorrection() / mol.getAtomCount() : 0) + ionicInc
				+ halogenInc;
		if (atomIndex == mol.getAtomCount() - 1)
			atomIDs = null;
		return a;
	}

	/**
	 * Builds an Ionizer with the static pKa prefix and runs its pKa calculation before
	 * resetIonizer stores it.
	 */
	private Ionizer createIonizer(Molecule mol) {
		Ionizer ret = new Ionizer();
		ret.setpKaPrefixType(Ionizer.STATICpKaPREFIX);
		ret.setMolecule(mol);
		ret.setMspHCalc(true);
		ret.calculatepKa(0);
		return ret;
	}

}
