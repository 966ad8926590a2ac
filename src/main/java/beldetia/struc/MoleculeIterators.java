package beldetia.struc;

public class MoleculeIterators {

	public static interface MoleculeInterface {

		public int getAtomCount(boolean bIncludeExplicitH);
		public int getBondCount(boolean bIncludeExplicitH);
		public AtomPropertyInterface getAtomProperty();
		public AtomIteratorInterface getAtomIterator(boolean bIncludeExplicitH);
		public BondIteratorInterface getBondIterator(boolean bIncludeExplicitH);
	}

	public static interface AtomIteratorInterface {
		public static final int SECONDARY_NONE = 0;

		public int getModelCount();
		public void setModel(int model);

		public void reset();
		public boolean hasNext();

		public int next();
		public int current();

		public int getCount();
		public int getCurrentAtomId();
		public int getMaxIndex();
		public int getAtomType();
		public int getNeighborCount();
		public String getResidueAtomLabel();
		public boolean sameResidue(int sgroup1, int sgroup2);
		public int getSecondaryStructureType();
		public void getCoords(float[] pXYZ);// float x,y,z coords values in the provided array
		public float getX();
		public float getY();
		public float getZ();
	}


	public static interface BondIteratorInterface {
		public final static int NEIGHBOR  = 0;
		public final static int ATOM1 = 1;
		public final static int ATOM2 = 2;

		public int getModelCount();
		public void setModel(int model);

		public void reset();
		public boolean hasNext();
		public void next();

		public int getCount();

		public int getAtomType(int atomId);
		public float getX(int atomId);
		public float getY(int atomId);
		public float getZ(int atomId);

		public int getBondType();
		public int getResidueType(int atomId);
		public boolean sameResidue(int atomId1, int atomId2);
		public int getSecondaryStructureType(int atomId);

		public int getAtomIndex(int atomId);
	}



	public static interface AtomPropertyInterface {
		public void setMolecule(Object mol);

		public int getType(int atomIndex);
		public String getLabel(int atomIndex);
		public float getCharge(int atomIndex);
		public float getBFactor(int atomIndex);
		public float getPartialAtomCharge(int atomIndex) throws Exception;
		public int getResidueTypeId(int atomIndex);
		public int getSecondaryStructureType(int atomIndex);

		public float getX(int atomIndex);
		public float getY(int atomIndex);
		public float getZ(int atomIndex);
	}


	//##################################
	//
	//		Implementations
	//
	//##################################

	// atom type 130 marks a lone pair
	private static int countLonePairs(Molecule mol) {
		int lonePairCount = 0;
		for (int i=0; i<mol.getAtomCount(); ++i) {
			// Atoms with atomic number 130 are counted here as lone pairs, the same value the
			// iterators skip when hydrogens are excluded.
			lonePairCount += mol.getAtom(i).getAtno() == MolAtom.LONE_PAIR ? 1 : 0;
		}
		return lonePairCount;
	}
	private static int countLonePairs(Smolecule smol) {
		int lonePairCount = 0;
		for (int i=0; i<smol.getAtomCount(); ++i) {
			lonePairCount += smol.getAtomType(i) == MolAtom.LONE_PAIR ? 1 : 0;
		}
		return lonePairCount;
	}
	
	private static int countH(Smolecule smol) {
		int hCount = 0;
		for (int i=0; i<smol.getAtomCount(); ++i) {
			// Only atoms typed as hydrogen count; lone pairs are tallied separately so getCount
			// can subtract both.
			hCount += smol.getAtomType(i) == PeriodicSystem.H ? 1 : 0;
		}
		return hCount;
	}

	//==================================================
	//
	//		Molecule IMPLEMENTATIONs
	//
	//==================================================
	public MoleculeAtomIterator getMoleculeAtomIterator() {
		return new MoleculeAtomIterator();
	}

	/**
	 * Atom iterator over a Molecule. With includeH false it hides hydrogens and atomic number 130
	 * atoms from hasNext and next, but current, getCount and the per-atom getters still work on
	 * raw atom indices.
	 */
	public class MoleculeAtomIterator implements AtomIteratorInterface {

		protected Molecule mol = null;
		protected int currentAtom = -1;
		protected boolean includeH = true;
		private int lonePairCount = 0;


		/**
		 * The cursor starts at -1, so setMolecule (or reset) must be called before iterating;
		 * setMolecule also places the cursor at 0.
		 */
		public MoleculeAtomIterator() {
			currentAtom = -1;
		}

		public void setMolecule(Molecule mol, boolean includeExplicitH) {
			this.mol = mol;
			this.includeH = includeExplicitH;
			currentAtom = 0;
			lonePairCount = countLonePairs(mol);
		}
		/**
		 * This overload keeps the previous includeH value, which defaults to true.
		 */
		public void setMolecule(Molecule mol) {
			this.mol = mol;
			currentAtom = 0;
			lonePairCount = countLonePairs(mol);
		}

		public void setIncludeH(boolean bIncludeH) {
			includeH = bIncludeH;
		}

		@Override
		public int getModelCount() {
			return 1;
		}
		@Override
		public void setModel(int model) {
			return;
		}

		@Override
		public void reset() {
			currentAtom = 0;
		}
		@Override
		public boolean hasNext() {
			// hasNext only scans ahead and never moves the cursor; with hydrogens excluded it
			// looks from currentAtom onward for any atom that is neither hydrogen nor 130.
			if (includeH) return currentAtom < mol.getAtomCount();
			for (int i=currentAtom; i<mol.getAtomCount(); ++i) {
				int atno = mol.getAtom(i).getAtno();

				// skip hydrogens and lone pairs
				if (atno != PeriodicSystem.H && atno != MolAtom.LONE_PAIR) return true;
			}
			return false;
		}
		@Override
		public int next() {
			// With hydrogens included, next returns the index before incrementing, so the first
			// call after reset gives 0.
			if (includeH) return currentAtom++;

			// With hydrogens excluded, the cursor moves first, so the atom at the reset position 0
			// is never returned even when it is heavy. Example: atoms C, H, O give 2, then -1.
			++currentAtom;
			while (currentAtom < mol.getAtomCount()) {
				int atno = mol.getAtom(currentAtom).getAtno();
				if (atno != PeriodicSystem.H && atno != MolAtom.LONE_PAIR) return currentAtom;
				++currentAtom;
			}
			// -1 means the scan passed the last atom, and the cursor is left equal to the atom
			// count.
			return -1;
		}
		@Override
		public int current() {
			return currentAtom;
		}

		@Override
		public int getCount() {
			// The excluded count subtracts the molecule's explicit hydrogen count and the lone
			// pairs counted when setMolecule ran, so it goes stale if atoms change afterwards.
			return includeH ? mol.getAtomCount() : (mol.getAtomCount()-mol.getExplicitHcount()-lonePairCount);
		}

		@Override
		public int getCurrentAtomId() {
			return currentAtom;
		}
		@Override
		public int getMaxIndex() {
			return mol.getAtomCount();
		}
		@Override
		public int getAtomType() {
			return mol.getAtom(currentAtom).getAtno();
		}
		@Override
		public int getNeighborCount() {
			return mol.getAtom(currentAtom).getBondCount();
		}
		@Override
		public String getResidueAtomLabel() {
			String alias = mol.getAtom(currentAtom).getAliasstr();
			// An alias string takes priority; without one the element symbol for the atomic number
			// is used.
			if (alias != null) return alias;
			else {
				return PeriodicSystem.getSymbol(mol.getAtom(currentAtom).getAtno());
			}
		}
		@Override
		public int getSecondaryStructureType() {
			return 0;
		}
		@Override
		public boolean sameResidue(int sgroup1, int sgroup2) {
			return true;
		}
		@Override
		public void getCoords(float[] xyz) {
			MolAtom a = mol.getAtom(currentAtom);
			xyz[0] = (float) a.getX();
			xyz[1] = (float) a.getY();
			xyz[2] = (float) a.getZ();
		}
		@Override
		public float getX() {
			return (float) mol.getAtom(currentAtom).getX();
		}
		@Override
		public float getY() {
			return (float) mol.getAtom(currentAtom).getY();
		}
		@Override
		public float getZ() {
			return (float) mol.getAtom(currentAtom).getZ();
		}
	}

	public MoleculeBondIterator getMoleculeBondIterator(){
		return new MoleculeBondIterator();
	}

	/**
	 * Bond iterator over a Molecule. current is the bond index, or -1 once the bonds are used up;
	 * atom1 and atom2 hold the atom indices of that bond. The default is to skip bonds touching
	 * hydrogen or 130 atoms.
	 */
	public class MoleculeBondIterator implements BondIteratorInterface {
		protected Molecule mol = null;

		protected int current = -1;
		protected int next = -1;
		protected int last = 0;
		private int neighbour = -1;
		private int atom1 = -1;
		private int atom2 = -1;

		protected boolean includeH = false;

		private int lonePairCount = 0;

		public void setMolecule(Molecule mol, boolean includeExplicitH) {
			this.mol = mol;
			this.includeH = includeExplicitH;
			init();
		}
		public void setMolecule(Molecule mol) {
			this.mol = mol;
			init();
		}
		public void setIncludeH(boolean bIncludeH) {
			includeH=bIncludeH;
		}
		@Override
		public int getModelCount() {
			return 1;
		}
		@Override
		public void setModel(int model) {
		}

		public boolean empty() {
			return (mol.getBondCount() == 0);
		}

		@Override
		public void reset() {
			// reset must run before the first hasNext, because setMolecule leaves current at -1,
			// which end treats as finished.
			init();
			findNext();
			current = next;
		}

		public boolean end() {
			// findNext sets current to -1 when no bond remains, so normally only the -1 branch
			// ends the iteration.
			return (current == -1 || current == mol.getBondCount());
		}

		@Override
		public boolean hasNext() {
			return !end();
		}

		@Override
		public void next() {
			findNext();
			current = next;
		}

		@Override
		public int getCount() {
			// The excluded count subtracts explicit hydrogens and lone pairs as atom counts, on
			// the assumption that each one has exactly one bond.
			return includeH ? mol.getBondCount() : mol.getBondCount()-mol.getExplicitHcount()-lonePairCount;
		}
		@Override
		public int getAtomType(int ref) {
			// Any ref other than ATOM1 selects atom2, including NEIGHBOR.
			return mol.getAtom(ref == ATOM1 ? atom1 : atom2).getAtno();
		}
		@Override
		public float getX(int ref) {
			if (ref==NEIGHBOR) {
				// The neighbour is looked up lazily and cached until the next findNext; NaN means
				// no third atom is bonded to either end of the bond.
				return !findNeighbour() ? Float.NaN : (float) mol.getAtom(neighbour).getX();
			}
			return (float) mol.getAtom(ref == ATOM1 ? atom1 : atom2).getX();
		}
		@Override
		public float getY(int ref) {
			if (ref==NEIGHBOR) {
				return !findNeighbour() ? Float.NaN : (float) mol.getAtom(neighbour).getY();
			}
			return (float) mol.getAtom(ref == ATOM1 ? atom1 : atom2).getY();
		}
		@Override
		public float getZ(int ref) {
			if (ref==NEIGHBOR) {
				return !findNeighbour() ? Float.NaN : (float) mol.getAtom(neighbour).getZ();
			}
			return (float) mol.getAtom(ref == ATOM1 ? atom1 : atom2).getZ();
		}
		@Override
		public int getBondType() {
			return mol.getBond(current).getType();
		}
		@Override
		public int getResidueType(int ref) {
			return 0;
		}

		@Override
		public int getSecondaryStructureType(int ref) {
			return 0;
		}
		@Override
		public boolean sameResidue(int ref1, int ref2) {
			return true;
		}

		@Override
		public int getAtomIndex(int ref) {
			// Asking for NEIGHBOR returns atom2, not the neighbour index; use getNeighborIndex for
			// that.
			return (ref == ATOM1 ? atom1 : atom2);// neighbor presents itself as atom2
		}


		protected int getNeighborIndex() {
			findNeighbour();
			return neighbour;
		}


		private void init() {
			next = -1;
			current = -1;
			neighbour = -1;
			atom2 = -1;
			atom1 = -1;
			lonePairCount = countLonePairs(mol);
		}

		private boolean findNext() {
			neighbour = -1;
			// next is pre-incremented, so the scan resumes just after the previous bond; init
			// resets next to -1 so the scan restarts at bond 0.
			while (++next<mol.getBondCount()) {
				MolBond bond = mol.getBond(next);
				MolAtom a1 = bond.getAtom1();
				MolAtom a2 = bond.getAtom2();
				atom1 = mol.indexOf(a1);
				atom2 = mol.indexOf(a2);
				if (includeH) {
					return true;
				}
				int atno1 = a1.getAtno();
				int atno2 = a2.getAtno();
				// skip bonds to hydrogens and lone pairs
				if (atno1 != PeriodicSystem.H && atno2 != PeriodicSystem.H
					&& atno1 != MolAtom.LONE_PAIR && atno2 != MolAtom.LONE_PAIR
				) return true;
			}
			// The atom indices are cleared on exhaustion, so the atom getters must not be called
			// once hasNext is false.
			atom1 = -1;
			atom2 = -1;
			current = -1;
			return false;
		}

		private boolean findNeighbour() {
			if (neighbour!=-1) {
				return true;
			}
			// Linear scan for the lowest-indexed atom, other than the two bond atoms, that is
			// bonded to either of them.
			neighbour=0;
			while(neighbour < mol.getAtomCount()) {
				if (neighbour!=atom1 && neighbour!=atom2) {
					MolAtom neighborAtom = mol.getAtom(neighbour);
					if (mol.getAtom(atom1).isBoundTo(neighborAtom) || mol.getAtom(atom2).isBoundTo(neighborAtom)) {
						return true;
					}
				}
				++neighbour;
			}
			neighbour = -1;
			return false;
		}

	}//iterator class

	//==================================================
	//
	//		SMolecule IMPLEMENTATIONS
	//
	//==================================================
	public SmoleculeAtomIterator getSmoleculeAtomIterator() {
		return new SmoleculeAtomIterator();
	}

	/**
	 * Atom iterator over an Smolecule. Coordinates come from the arrays set through setXCoords,
	 * setYCoords and setZCoords, indexed by atom index, so they must be set and sized to the atom
	 * count before the coordinate getters are used.
	 */
	public class SmoleculeAtomIterator implements AtomIteratorInterface {
		public float[] xCoords = null;
		public float[] yCoords = null;
		public float[] zCoords = null;

		Smolecule smol = null;
		protected int currentAtom = -1;
		protected boolean includeH = true;

		private int lonePairCount = 0, hCount = 0;

		/**
		 * The cursor is not moved here, so reset must be called before iterating.
		 */
		public void setMolecule(Smolecule smol) {
			this.smol = smol;
			lonePairCount = countLonePairs(smol);
			hCount = countH(smol);
		}
		public void setMolecule(Smolecule smol, boolean bIncludeExplicitH) {
			this.smol = smol;
			this.includeH = bIncludeExplicitH;
			lonePairCount = countLonePairs(smol);
			hCount = countH(smol);
		}

		public void setXCoords (float[] x) {
			xCoords = x;
		}
		public void setYCoords (float[] y) {
			yCoords = y;
		}
		public void setZCoords (float[] z) {
			zCoords = z;
		}
		public void setIncludeH(boolean bIncludeH) {
			includeH = bIncludeH;
		}

		@Override
		public int getModelCount() {
			return 0;
		}
		@Override
		public void setModel(int model) {
			return;
		}

		@Override
		public void reset() {
			currentAtom = 0;
		}
		@Override
		public boolean hasNext() {
			if (includeH) return currentAtom < smol.getAtomCount();
			for (int i=currentAtom; i<smol.getAtomCount(); ++i) {
				int atno = smol.getAtomType(i);

				// skip hydrogens and lone pairs
				if (atno != PeriodicSystem.H && atno != MolAtom.LONE_PAIR) return true;
			}
			return false;

		}
		@Override
		public int next() {
			// As in the Molecule version, the skipping branch increments before testing, so atom 0
			// is never returned when hydrogens are excluded.
			if (includeH) return currentAtom++;
			++currentAtom;
			while (currentAtom<smol.getAtomCount()) {
				int atno = smol.getAtomType(currentAtom);
				if (atno != PeriodicSystem.H && atno != MolAtom.LONE_PAIR) return currentAtom;
				++currentAtom;
			}
			return -1;
		}
		@Override
		public int current() {
			return currentAtom;
		}

		@Override
		public int getCount() {
			// Hydrogens are counted by atom type instead of by an explicit hydrogen count.
			return includeH ? smol.getAtomCount() : (smol.getAtomCount()-hCount-lonePairCount);
		}
		@Override
		public int getCurrentAtomId() {
			return currentAtom;
		}
		@Override
		public int getMaxIndex() {
			return smol.getAtomCount();
		}
		@Override
		public int getAtomType() {
			return smol.getAtomType(currentAtom);
		}
		@Override
		public int getNeighborCount() {
			return 0;
		}
		@Override
		public String getResidueAtomLabel() {
			return null;
		}
		@Override
		public boolean sameResidue(int sgroup1, int sgroup2) {
			return false;
		}
		@Override
		public int getSecondaryStructureType() {
			return 0;
		}
		@Override
		public void getCoords(float[] xyz) {
			xyz[0] = xCoords[currentAtom];
			xyz[1] = yCoords[currentAtom];
			xyz[2] = zCoords[currentAtom];
		}
		@Override
		public float getX() {
			return xCoords[currentAtom];
		}
		@Override
		public float getY() {
			return yCoords[currentAtom];
		}
		@Override
		public float getZ() {
			return zCoords[currentAtom];
		}
	}

	public SmoleculeBondIterator getSmoleculeBondIterator() {
		return new SmoleculeBondIterator();
	}

	/**
	 * Bond iterator over an Smolecule, which has no bond list. Bonds are found by scanning atom
	 * pairs (i, j) with j > i in row order, and current counts the bonds met so far, including
	 * skipped ones.
	 */
	public class SmoleculeBondIterator implements BondIteratorInterface {
		public float[] xCoords = null;
		public float[] yCoords = null;
		public float[] zCoords = null;

		protected Smolecule smol = null;

		protected boolean includeH = false;

		private int lonePairCount = 0, hCount = 0;

		protected int current = -1;
		protected int last = 0;

		private int neighbour = -1;
		/**
		 * atom1 = 0 and atom2 = -1 make the first findNext start with the pair (0, 1).
		 */
		private int atom1 = 0;
		private int atom2 = -1;

		public void setMolecule(Smolecule smol, boolean bIncludeH) {
			this.smol = smol;
			this.includeH = bIncludeH;
			init();
		}
		public void setMolecule(Smolecule smol) {
			this.smol = smol;
			init();
		}
		public void setXCoords (float[] x) {
			xCoords = x;
		}
		public void setYCoords (float[] y) {
			yCoords = y;
		}
		public void setZCoords (float[] z) {
			zCoords = z;
		}
		public void setIncludeH(boolean bIncludeH) {
			includeH = bIncludeH;
		}

		private void init() {
			current = -1;
			neighbour = -1;
			atom1 = 0;
			atom2 = -1;
			lonePairCount = countLonePairs(smol);
			hCount = countH(smol);
		}

		public boolean end() {
			return current == -1 || current == smol.getBondCount();
		}

		@Override
		public int getModelCount() {
			return 0;
		}
		@Override
		public void setModel(int model) {
		}

		@Override
		public void reset() {
			init();
			// With no bonds findNext is skipped, current stays -1 and hasNext is false at once.
			if (smol.getBondCount() > 0) findNext();
		}

		@Override
		public boolean hasNext() {
			return !end();
		}

		@Override
		public void next() {
			findNext();
		}

		@Override
		public int getCount() {
			return includeH ? smol.getBondCount() : (smol.getBondCount()-hCount-lonePairCount);
		}
		@Override
		public int getAtomType(int ref) {
			return smol.getAtomType(ref == ATOM1 ? atom1 : atom2);
		}
		@Override
		public float getX(int ref) {
			if (ref==NEIGHBOR) {
				return !findNeighbour() ? Float.NaN : xCoords[neighbour];
			}
			return xCoords[ref == ATOM1 ? atom1 : atom2];
		}
		@Override
		public float getY(int ref) {
			if (ref==NEIGHBOR) {
				return !findNeighbour() ? Float.NaN : yCoords[neighbour];
			}
			return yCoords[ref == ATOM1 ? atom1 : atom2];
		}
		@Override
		public float getZ(int ref) {
			if (ref==NEIGHBOR) {
				return !findNeighbour() ? Float.NaN : zCoords[neighbour];
			}
			return zCoords[ref == ATOM1 ? atom1 : atom2];
		}
		@Override
		public int getBondType() {
			// The bond type is looked up by the atom pair, since bonds here have no index of their
			// own.
			return smol.getBondType(atom1, atom2);
		}
		@Override
		public int getResidueType(int ref) {
			return 0;
		}
		@Override
		public boolean sameResidue(int ref1, int ref2) {
			return false;
		}
		@Override
		public int getSecondaryStructureType(int ref) {
			return 0;
		}

		@Override
		public int getAtomIndex(int ref) {
			return ref == ATOM1 ? atom1 : atom2;
		}

		private boolean findNext() {
			neighbour = -1;
			// current is reset to -1 on every call and then incremented once per bonded pair found
			// in this call, so it does not hold a running bond index across calls.
			current = -1;
			int count = smol.getAtomCount();
			// The scan resumes at the previous pair, with j starting just after the last atom2.
			// Inner loops after the first also start at atom2+1 instead of i+1.
			for (int i=atom1; i<count; ++i) {
				for (int j=atom2+1; j<count; ++j) {
					if (i!=j) {
						if (smol.areNeighbors(i, j)) {
							++current;
							atom1 = i;
							atom2 = j;
							if (includeH) return true;
							int atom1Type = smol.getAtomType(atom1);
							int atom2Type = smol.getAtomType(atom2);
							// skip bonds to hydrogens and lone pairs
							if (atom1Type != PeriodicSystem.H && atom2Type != PeriodicSystem.H
								&& atom1Type != MolAtom.LONE_PAIR && atom2Type != MolAtom.LONE_PAIR)
							{
								return true;
							}
						}
					}
				}//for atom2
			}//for atom1
			// Exhaustion returns the pair cursor to its initial state and leaves current at -1,
			// which makes end true.
			atom1 = 0;
			atom2 = -1;
			return false;
		}//find next

		private boolean findNeighbour() {
			if (neighbour!=-1) {
				return true;
			}
			neighbour=0;
			while(neighbour<smol.getAtomCount()) {
				if (neighbour!=atom1 && neighbour!=atom2) {
					if (smol.areNeighbors(atom1, neighbour) || smol.areNeighbors(atom2, neighbour)) {
						return true;
					}
				}
				++neighbour;
			}
			neighbour = -1;
			return false;
		}

	}//iterator class
}
