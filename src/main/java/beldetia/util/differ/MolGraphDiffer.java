package beldetia.util.differ;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.SelectionMolecule;

/**
 * Compares two molecule graphs atom by atom and bond by bond.
 */
public class MolGraphDiffer implements Differ<MoleculeGraph[],MoleculeGraph> {

	/**
	 * Defines a differ.
	 */
	public MolGraphDiffer() {
		super();
	}

	/**
	 * Returns a pair of selections, with element 0 taken from graph1 and element 1 from graph2, or
	 * null when neither holds anything.
	 */
	public MoleculeGraph[] diff(MoleculeGraph graph1, MoleculeGraph graph2) {
		// Atoms must be marked before bonds, because the bond pass treats a bond whose end atom is
		// already marked as changed.
		MoleculeGraph[] diff = new MoleculeGraph[] { new SelectionMolecule(), new SelectionMolecule() };
		// diff atoms first
		diffAtoms(diff, graph1, graph2);
		// diff bonds
		diffBonds(diff, graph1, graph2);
		// set diff if both components empty
		if (diff[0].isEmpty() && diff[1].isEmpty()) {
			diff = null;
		}
		return diff;
	}

	/**
	 * Atoms are not expected to be rearranged in the atom arrays, thus
	 * only the available atoms in the second array should be checked
	 * against the corresponding atoms of the first array.
	 *
	 * @param diff the result difference(diffMol1, diffMol2)
	 */
	private void diffAtoms(MoleculeGraph[] diff, MoleculeGraph graph1, MoleculeGraph graph2) {
		int atomCount = graph1.getAtomCount();
		int otherAtomCount = graph2.getAtomCount();
		int minCount = Math.min(atomCount, otherAtomCount);
		MolAtom atom1 = null, atom2 = null;
		// Atoms are paired by index. For example, with 5 and 7 atoms, indexes 0-4 are compared,
		// and atoms 5-6 of graph2 are marked without comparison.
		for (int i=0; i<minCount; i++) {
			atom1 = graph1.getAtom(i);
			atom2 = graph2.getAtom(i);
			if (!equal(atom1, atom2)) {
				diff[0].add(atom1);
				diff[1].add(atom2);
			}
		}
		for (int i=minCount; i<atomCount; i++) {
			diff[0].add(graph1.getAtom(i));
		}
		for (int i=minCount; i<otherAtomCount; i++) {
			diff[1].add(graph2.getAtom(i));
		}
	}

	private void diffBonds(MoleculeGraph[] diff, MoleculeGraph graph1, MoleculeGraph graph2) {
		// mark all different bonds for diffMols[0] and [1]
		diffBonds(diff[0], diff[1], graph1, graph2);
		// The swapped call checks graph2 bonds against graph1 as well, so a bond that exists in
		// only one graph is marked on its own side.
		diffBonds(diff[1], diff[0], graph2, graph1);
		// if a bond is marked for a molecule endatoms must also be added
		addMissingBondEndAtoms(diff[0]);
		addMissingBondEndAtoms(diff[1]);
	}

	/**
	 * @param res marks all different atoms and bonds in the new molecule.
	 * @param resm marks all different atoms and bonds in the original molecule.
	 * @param mol modified molecule.
	 * @param origmol original molecule.
	 */
	private void diffBonds(MoleculeGraph res, MoleculeGraph resm, MoleculeGraph mol, MoleculeGraph origmol) {
		MolBond bond, osbond;
		MolAtom atom1, atom2;
		int index1, index2;
		boolean newa1, newa2;
		boolean bondequal;

		for (int i=0, j=mol.getBondCount(); i<j; i++) {
			bond = mol.getBond(i);
			atom1 = bond.getAtom1();
			atom2 = bond.getAtom2();
			newa1 = res.indexOf(atom1) != -1;
			newa2 = res.indexOf(atom2) != -1;
			if (!newa1 && !newa2) {
				// both atoms are unchanged & unflipped
				index1 = mol.indexOf(atom1);
				index2 = mol.indexOf(atom2);
				atom1 = origmol.getAtom(index1);
				atom2 = origmol.getAtom(index2);
				osbond = atom1.getBondTo(atom2);
				bondequal = osbond != null
					&& equal(bond, osbond);
				if (!bondequal) {
					res.add(bond);
				}
			} else {
				// if one atom was deleted or changed (thus added) then the bond will be added
				res.add(bond);
			}	
		}
	}

	/**
	 * Marked bonds gain their end atoms, so each selection holds both endpoints of every bond it
	 * contains.
	 */
	private static void addMissingBondEndAtoms(MoleculeGraph diffMol) {
		for (int i=diffMol.getBondCount()-1; i>=0; i--) {
			MolBond bond = diffMol.getBond(i);
			MolAtom atom1 = bond.getAtom1();
			MolAtom atom2 = bond.getAtom2();
			if (diffMol.indexOf(atom1) == -1) {
				diffMol.add(atom1);
			}
			if (diffMol.indexOf(atom2) == -1) {
				diffMol.add(atom2);
			}
		}
	}

	/**
	 * @param atom1 atom to be compared to <code>atom2</code>
	 * @param atom2 atom to be compared to <code>atom1</code>
	 * @return true if the value of the 2 atoms is the same
	 */
	public static boolean equal(MolAtom atom1, MolAtom atom2) {
		if (atom1.getAtno() != atom2.getAtno()) {
			return false;
		}
		if (atom1.getSetSeq() != atom2.getSetSeq()) {
			return false;
		}
		// Implicit H counts take part only when the parent of atom1 has valence checking enabled.
		if (atom1.getParent().isValenceCheckEnabled() && (atom1.getImplicitHcount() != atom2.getImplicitHcount())) {
			return false;
		}
		if (!atom1.propertySet().equals(atom2.propertySet())) {
			return false;
		}

		switch (atom1.getAtno()) {
		case MolAtom.RGROUP:
			// compared by R-group number
			return atom1.getRgroup() == atom2.getRgroup();
		case MolAtom.SGROUP:
			// compared by symbol
			return atom1.getSymbol().equals(atom2.getSymbol());
		case MolAtom.PSEUDO:
			// compared by alias string
			String s1 = atom1.getAliasstr();
			String s2 = atom2.getAliasstr();
			return (s1 == null && s2 == null) || (s1!=null && s1.equals(s2));
		}
		return true;
	}

	/**
	 * @param bond1 bond to be compared to <code>bond2</code>
	 * @param bond2 bond to be compared to <code>bond1</code>
	 * @return true if the value of the 2 bonds is the same
	 */
	public static boolean equal(MolBond bond1, MolBond bond2) {
		if (bond1.getSetSeq() != bond2.getSetSeq()) {
			return false;
		}
		return bond1.getType() == bond2.getType();
	}
}
