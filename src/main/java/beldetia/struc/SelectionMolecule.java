package beldetia.struc;

import beldetia.core.util.BondTable;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.gearch.MoleculeGraphGearch;
import beldetia.struc.gearch.SelectionMoleculeGearch;

import java.util.Arrays;
import java.util.HashMap;

/**
 * A {@link MoleculeGraph Molecular Graph} class whose atoms and bonds are
 * not owned by it but belong to other (parent) graphs.
 */

public class SelectionMolecule extends MoleculeGraph {

	protected boolean isRealAtomParent() {
		return false;
	}

	public void setBond(int i, MolBond bond) {
		theBonds[i] = bond;
		resetCtab();
	}

	public void add(MolBond bond) {
		addBond0(bond);
		resetCtab();
	}

	public void swapAtoms(int i, int j) {
		MolAtom atom;
		atom = theAtoms[i];
		theAtoms[i] = theAtoms[j];
		theAtoms[j] = atom;
	}

	/**
	 * Removes atom <tt>atomg</tt> from this molecule.
	 * 
	 * @param atomg the atom to be removed
	 * @see #add(MolAtom)
	 */
	public void removeAtom(MolAtom atomg) {
		removeAtom(atomg, 0);
	}

	public void removeAtom(int i) {
		removeAtom(i, 0);
	}

	public void removeBond(MolBond bondb) {
		removeBond(bondb, 0);
	}

	public void removeBond(int i) {
		removeBond(i, 0);
	}

	protected void addAtom0(MolAtom atom) {
		addAtomWithoutChangingIt(atom);
		resetCtab();
	}

	// Alter only arrays; do not check consistency
	protected void setAtom0(int i, MolAtom atom) {
		theAtoms[i] = atom;
	}

	protected void addBond0(MolBond bond) {
		addBondWithoutChangingIt(bond);
		resetCtab();
	}

	/**
	 * Bonds whose partner atom is not in this selection, or which are not among this selection's
	 * bonds, get no neighbour entry, so ctab holds only edges inside the selection.
	 */
	protected void regenCtabs() {
		int atc = atomCount;
		int i, j, k;

		ctab = new int[atc][];

		btab = BondTable.createBondTable(atc);

		// neighbour indices of the current atom
		int[] nbs = new int[atc];
		HashMap<MolBond,Integer> bondMap = createBondMap();

		for (i = 0; i < atc; i++) {
			MolAtom atom = theAtoms[i];
			int cnt = 0;
			MolBond[] bonds = getBonds(atom);
			for (MolBond bond : bonds) {
				// The result of this lookup is discarded; it has no effect on the tables built.
				Arrays.asList(bonds).indexOf(bond);
				MolAtom atom2 = bond.getOtherAtom(atom);
				// Bond indices come from the map in O(1) instead of a linear search per bond.
				k = bondMap.containsKey(bond) ? bondMap.get(bond) : -1;
				if (k >= 0) {
					j = findAtom(atom2);
					if (j >= 0) {
						nbs[cnt++] = j;
						btab.setBondIndex(i, j, k);
					}
				}
			}
			System.arraycopy(nbs, 0, ctab[i] = new int[cnt], 0, cnt);
		}
	}

	/*
		Creates a hashmap that assigns each bond of the molecule to its index.
		It is used in regenCtabs() to avoid a linear search for bond indices.
	*/

	private HashMap<MolBond,Integer> createBondMap () {
		int length = bondCount;
		HashMap<MolBond,Integer>  tempMap = new HashMap<MolBond,Integer> (length);

		for (int i = 0; i < length; i++) {
			tempMap.put(theBonds[i],i);
		}

		return tempMap;
	}

	protected void fuse0(MoleculeGraph mol, boolean checkDuplicates) {
		int i;

		// This test is always true for a non-null argument because the parameter is already a
		// MoleculeGraph.
		if (mol instanceof MoleculeGraph)
			updateDim(mol);
		int atc = atomCount;
		int btc = bondCount;

		for (i = 0; i < mol.getAtomCount(); i++) {
			MolAtom na = mol.getAtom(i);
			// With duplicate checking off, every atom and bond is added even if already present.
			int ai = checkDuplicates ? indexOf(na) : -1;

			if (ai < 0)
				addAtom0(na);
		}
		for (i = 0; i < mol.getBondCount(); i++) {
			MolBond nb = mol.getBond(i);
			int bi = checkDuplicates ? indexOf(nb) : -1;

			if (bi < 0)
				addBond0(nb);
		}

		// The tables are rebuilt only if something was actually added.
		if (atomCount != atc || bondCount != btc)
			resetCtab();
	}

	/**
	 * Transforms the molecular graph by the given 3D affine transformation
	 * and lets the system recompute any information that depends on coordinates.
	 *
	 * @param trans affine transformation
	 */
	public void transform(CTransform3D trans) {
		transform(trans, true);
	}

	/**
	 * Copies <code>this</code> molecule into the given molecule and
	 * fixes the parent molecule of its atoms and bonds.
	 * 
	 * @param mol the target molecule
	 */
	public void clonecopy(MoleculeGraph mol) {
		super.clonecopy(mol);
		fixParents(mol);
	}

	/**
	 * {@inheritDoc} 
	 * After cloncopying, fixes the parent molecule 
	 * of the atoms and bonds.
	 */
	protected boolean clonecopyMoleculeGraphWithoutSgroups(int[] ai2bi, MolBond[] bi2b, int newa, MoleculeGraph xmol) {
		boolean ret = super.clonecopyMoleculeGraphWithoutSgroups(ai2bi, bi2b, newa, xmol);
		fixParents(xmol);
		return ret;
	}
	
	/**
	 * Clones share no owner, so each copied atom and bond is pointed at the target graph and
	 * renumbered to its position there.
	 */
	private void fixParents(MoleculeGraph xmol) {
		for (int i = 0; i < xmol.getAtomCount(); i++) {
			MolAtom atom = xmol.getAtom(i);
			atom.parentGraph = xmol;
			atom.index = i;
		}
		for (int i = 0; i < xmol.getBondCount(); i++) {
			MolBond bond = xmol.getBond(i);
			bond.setParent(xmol);
			bond.setIndex(i);
		}
	}

	public Object clone() {
		MoleculeGraph mol = new SelectionMolecule();
		clonecopy(mol);
		return mol;
	}

	public boolean clean(int dim, String suffix, MProgressMonitor mpm) {
		// Only the two low bits select the dimension, so 6 becomes 2.
		dim &= 0x3;

		// If selected area has no parent molecule, use itself
		// as parent molecule
		if (dim == 2) {
			boolean hasOrphan = false;
			int[] ops = null;

			SelectionMolecule sm = new SelectionMolecule();
			// The parents of all selected atoms are fused, each once, so the 2D clean sees the whole
			// structure; one atom without a parent makes the selection clean itself alone.
			for (int i = getAtomCount() - 1; i >= 0; i--) {
				MolAtom a = getAtom(i);
				if (a.getParent() == null) {
					hasOrphan = true;
					break;
				}
				sm.fuse(a.getParent(), true);
			}
			if (hasOrphan) {
				sm = this;
			} else {
				// Collects indices of parent atoms outside this selection; the count assumes every
				// selected atom appears in the fused parents.
				ops = new int[sm.getAtomCount() - getAtomCount()];
				for (int i = sm.getAtomCount() - 1, ii = 0; i >= 0; i--) {
					if (!contains(sm.getAtom(i))) {
						ops[ii++] = i;
					}
				}
			}

			// Stores each atom's current local parity in its parity flags before the partial clean.
			for (int i = 0; i < sm.getAtomCount(); i++)
				sm.getAtom(i).setFlags(sm.getLocalParity(i), StereoConstants.PARITY_MASK);
			return sm.partialClean(2, ops, suffix == null ? "2" : (suffix + '2'));
		}
		return super.clean(dim, suffix, mpm);
	}

	protected boolean cleanOnlySelection2D(int dim, String suffix) {
		return super.clean(dim, suffix, null);
	}

	protected boolean isGrinvCCValid() {
		return false;
	}
	
	protected void checkBondConsistency() {
		/*nop*/
	}

	@Override
	protected MoleculeGraphGearch createGearch() {
		return new SelectionMoleculeGearch(this);
	}

}
