package beldetia.struc;

import beldetia.core.util.BondTable;

import java.util.ArrayList;
import java.util.List;

/**
 * This class basically plays the role of an 
 * r-group ready {@link SelectionMolecule}. 
 * It is designed that container two structures: the root 
 * <code>SelectionMolecule</code> and electively several substructures from which 
 * each appoints one or more atoms of the root to.
 * <p>
 * Most of the functions deal with the root structure, so eg.:
 * <pre><code>
 * srmol.getAtomCount();
 * </code></pre> is equivalent to <pre><code>
 * srmol.getRootG().getAtomCount();
 * </code></pre>
 * @see Molecule
 * @see MoleculeGraph
 * @see SelectionMolecule
 * @see RgMolecule
 * @see RgMoleculeGraphIface  
 */
public class SelectionRgMolecule extends SelectionMolecule implements RgMoleculeGraphIface {
	
	/**
	 * Root structure of this molecule.
	 */
	private transient SelectionMolecule root;
	
	public SelectionRgMolecule() {
		root = new SelectionMolecule();
		root.parentGraph = this;
	}
	
	/**
	 * Stays null until the first R-group is added, and is reset to null by removeAll; every
	 * accessor tests for null.
	 */
	private transient RgroupContainer rgroupContainer = null;

	public MoleculeGraph getRootG() {
		return root;
	}

	public int getRgroupCount() {
		return rgroupContainer != null ? rgroupContainer.getRgroupCount() : 0;
	}

	public int getRgroupMemberCount(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRgroupMemberCount(rgindex);
		}
		// Without any R-group every index is out of range, so the same exception type as an array
		// lookup is thrown.
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member count for " + rgindex);
	}

	public MoleculeGraph getRgroupMemberG(int rgindex, int memberIndex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRgroupMember(rgindex, memberIndex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-group member " + rgindex + ", " + memberIndex);
	}

	/**
	 * Returns the R-group ID of the given r-group index if exists,
	 * otherwise throws an exception.
	 * 
	 * @param rgindex - r-group index: 0 <= <i>r-group index</i> < {@link #getRgroupCount()}
	 * @return the R-group ID of the given r-group index
	 */
	public int getRgroupId(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRgroupId(rgindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R# ID for " + rgindex);
	}

	public int findRgroupIndex(int rgnum) {
		return rgroupContainer != null ? rgroupContainer.findRgroupIndex(rgnum) : -1;
	}

	public int getRlogic(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRlogic(rgindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic " + rgindex);
	}

	public String getRlogicRange(int rgindex) {
		if (rgroupContainer != null) {
			return rgroupContainer.getRlogicRange(rgindex);
		}
		throw new ArrayIndexOutOfBoundsException("No R-groups in SelectionRgMolecule, cannot get R-logic range " + rgindex);
	}

	public int rgroupIdOf(MolAtom atom) {
		return rgroupContainer != null ? rgroupContainer.rgroupIdOf(atom) : -1;
	}
	
	/**
	 * Returns the index of the r-group member which contains the
	 * atom <tt>atom</tt>. If the atom was not added to an r-group
	 * the method returns -1.
	 * 
	 * @param atom an arbitrary atom
	 * @return the index of the r-group member containing <tt>atom</tt>
	 */
	public int rgroupIndexOf(MolAtom atom) {
		return rgroupContainer != null ? rgroupContainer.rgroupIndexOf(atom) : -1;
	}
	
	public long getRgroupMemberID(MolAtom atom) {
		return rgroupContainer != null ? rgroupContainer.getRgroupMemberID(atom) : -1L;
	}
	
	/**
	 * Mask for the low 15 bits; 32767 is 0x7FFF.
	 */
	public static final int RG_ID_MASK = 32767;
	
	public int getRgroupIndex(long memberID) {
		return RgroupContainer.getRgroupIndex(memberID);
	}
	
	public int getRgroupMemberIndex(long memberID) {
		return RgroupContainer.getRgroupMemberIndex(memberID);
	}

	/**
	 * Connection and bond tables describe only the root, never the R-group members.
	 */
	public int[][] getCtab() {
		return root.getCtab();
	}

	public int[][] getBtab() {
		return getBondTable().getMatrixArray();
	}

	/**
	 * Returns the associated BondTable object of this MoleculeGraph.
	 * @return associated BondTable.
	 */
	public BondTable getBondTable () {
		return root.getBondTable();
	}

	public int getAtomCount() {
		return root.getAtomCount();
	}

	public MolAtom getAtom(int i) {
		return root.getAtom(i);
	}

	public void setAtom(int i, MolAtom a) {
		root.setAtom(i, a);
	}

	public void add(MolAtom a) {
		root.add(a);
	}
	
	protected void insertNullAtoms(int ind, int n) {
		root.insertNullAtoms(ind, n);
	}

	protected void insertNullBonds(int startAt, int n) {
		root.insertNullBonds(startAt, n);
	}

	public int getBondCount() {
		return root.getBondCount();
	}

	public MolBond getBond(int i) {
		return root.getBond(i);
	}

	public void setBond(int i, MolBond b) {
		root.setBond(i, b);
	}

	public void add(MolBond b) {
		root.add(b);
	}

	public int indexOf(MolAtom atom) {
		return root.indexOf(atom);
	}

	public int indexOf(MolBond b) {
		return root.indexOf(b);
	}

	/**
	 * Unlike getAtomCount, membership also covers atoms and bonds held in R-group members.
	 */
	public boolean contains(MolAtom a) {
		if (root.contains(a))
			return true;
		return rgroupContainer != null && rgroupContainer.contains(a);
	}

	public boolean contains(MolBond b) {
		if (root.contains(b))
			return true;
		return rgroupContainer != null && rgroupContainer.contains(b);
	}

	/**
	 * Empty only if the root has no atoms and there are no R-groups at all.
	 */
	public boolean isEmpty() {
		if (!root.isEmpty())
			return false;
		return getRgroupCount() == 0;
	}

	/**
	 * Removes atom <tt>a</tt> form this molecule and from its r-groups.
	 * 
	 * @param a the atom to be removed 
	 * @see #add(MolAtom) 
	 */
	public void removeAtom(MolAtom a, int adjustBonds) {
		root.removeAtom(a, adjustBonds);
		if (rgroupContainer != null) {
			rgroupContainer.removeAtom(a, adjustBonds, this);
		}
	}

	/**
	 * The index-based removal touches only the root, because an index has no meaning in the
	 * R-group members.
	 */
	public void removeAtom(int i, int adjustBonds) {
		root.removeAtom(i, adjustBonds);
	}

	/**
	 * Intentionally does nothing.
	 */
	public void cleanupRemovedRgroupMember(MoleculeGraph parent, int pSource) {
	}

	protected void removeBond(MolBond b, int adjustBonds) {
		root.removeBond(b, adjustBonds);
		if (rgroupContainer != null)
			rgroupContainer.removeBond(b, adjustBonds);
	}

	protected void removeBond(int i, int adjustBonds) {
		root.removeBond(i, adjustBonds);
	}

	public void removeAllBonds() {
		root.removeAllBonds();
		if (rgroupContainer != null)
			rgroupContainer.removeAllBonds();
	}

	public void removeAll() {
		// Clears this object's own arrays, then the root, which holds the structure that the
		// accessors report.
		super.removeAll();
		root.removeAll();
		if (rgroupContainer != null) {
			rgroupContainer.removeAll();
			rgroupContainer = null;
		}
	}

	/**
	 * The part inherits this molecule's super graph and location and gets this molecule as parent
	 * before it is stored; returns the index from the container.
	 */
	public int addRgroup(int rgroupID, SelectionMolecule part) {
		part.superGraph = superGraph;
		part.parentGraph = this;
		part.setLocation(getLocation());
		if (rgroupContainer != null) {
			return rgroupContainer.addRgroup(rgroupID, part);
		} else {
			RgroupContainer container = new RgroupContainer();
			int i = container.addRgroup(rgroupID, part);
			rgroupContainer = container;
			return i;
		}
	}

	/**
	 * In the case of SelectionRgMolecule the fuse is done in the root,
	 * so there is no run-time check for the fuse of r-groups. These checks
	 * are done in the {@link #fuse(MoleculeGraph, boolean) fuse} method.
	 */
	protected void fuse0(MoleculeGraph mol, boolean checkDuplicates) {
		root.fuse0(mol, checkDuplicates);
	}

	public void fuse(MoleculeGraph mol, boolean checkDuplicates) {
		if (mol.isEmpty()) return;
		if (mol instanceof RgMoleculeGraphIface) {
			// Taken before the loop, so members created by addRgroup below are not searched when
			// this container was initially null.
			RgroupContainer rgc = rgroupContainer;
			RgMoleculeGraphIface addedRgMol = (RgMoleculeGraphIface)mol;
			// The added root is merged into this root, then each added member is merged into a
			// matching existing member with the same R-group ID or added as a new group.
			fuse0(addedRgMol.getRootG(), checkDuplicates);
			for (int rgi = 0; rgi < addedRgMol.getRgroupCount(); rgi++) {
				int rgId = addedRgMol.getRgroupId(rgi);
				for (int rgmi = 0; rgmi < addedRgMol.getRgroupMemberCount(rgi); rgmi++) {
					MoleculeGraph rgMemAdded = addedRgMol.getRgroupMemberG(rgi, rgmi);
					MoleculeGraph rgroup = null;
					if (rgc != null) {
						rgroup = 
								rgc.findRgroupMemberFor(rgMemAdded, rgId);
					}
					if (rgroup != null) {
						rgroup.fuse0(rgMemAdded, checkDuplicates);
					} else {
						SelectionMolecule part = new SelectionMolecule();
						// The new part is filled through fuse, so duplicate checking and table
						// reset apply to it.
						part.fuse(rgMemAdded, checkDuplicates);
						addRgroup(rgId, part);
					}	
				}
			}
		} else {
			super.fuse(mol, checkDuplicates);
		}
	}

	/**
	 * {@inheritDoc}
	 * Transforms all member of the molecule including its structure 
	 * by the given 3D affine transformation.
	 * In case of chemical transformation use <tt>coordinatesScheduled=true</tt>
	 * to let Molecule to recompute any information that depends on coordinates.
	 * @param trans affine transformation
	 * @param coordinatesScheduled recompute information depending on coordinates
	 */
	public void transform(CTransform3D trans, boolean coordinatesScheduled) {
		// The root and every R-group member are transformed too, since they hold the actual atoms.
		super.transform(trans, coordinatesScheduled);
		root.transform(trans, coordinatesScheduled);
		if (rgroupContainer != null) {
			rgroupContainer.transform(trans, coordinatesScheduled);
		}
	}

	/**
	 * Returns the MoleculeGraph union of the root structure and the
	 * r-group members. If there is no r-group returns the graph union of the root.
	 */
	public MoleculeGraph getGraphUnion() {
		if (getRgroupCount() != 0) {
			SelectionMolecule union = new SelectionMolecule();
			fillSelectionMolecule(union);
			return union;
		}
		return root.getGraphUnion();
	}

	protected void fillSelectionMolecule(SelectionMolecule molecule) {
		// The union holds the root atoms first, then members in R-group and member order.
		root.addAtomsAndBondsTo(molecule);
		int count = getRgroupCount();
		for (int i = 0; i < count; i++) {
			int memC = getRgroupMemberCount(i);
			for (int j = 0; j < memC; j++) {
				getRgroupMemberG(i, j).addAtomsAndBondsTo(molecule);
			}
		}
	}

	/**
	 * Returns a short description of this molecule in the form like
	 * <pre>Molecule[4a,1b,3R]</pre>
	 * @return a short description
	 */
	public String toString() {
		StringBuffer sb = new StringBuffer(super.toString());
		sb.append('[');
		boolean start = true;
		// Counts are from the root only; R-groups are listed by ID when there are at most three,
		// otherwise just counted, for example [C,R1,R2] or [4a,3b,5R].
		int atomCount = getRootG().getAtomCount();
		int bondCount = getRootG().getBondCount();
		if (atomCount != 0) {
			if (atomCount == 1 && bondCount == 0) {
				sb.append(getRootG().getAtom(0).getSymbol());
				sb.append(",");
			} else {
				sb.append(atomCount); sb.append("a,");
			}
			start = false;
		}
		if (bondCount != 0) {
			sb.append(bondCount); sb.append("b,");
			start = false;
		}
		int rgc = getRgroupCount();
		if (rgc <= 3) {
			for (int rg = 0; rg < rgc; rg++) {
				int rgnum = getRgroupId(rg);
				sb.append('R');
				sb.append(rgnum);
				sb.append(',');
				start = false;
			}
		} else {
			sb.append(rgc);
			sb.append("R,");
			start = false;
		}
		// Removes the trailing comma when any item was written.
		if (!start) {
			sb.setLength(sb.length() - 1);
		}
		sb.append(']');
		return sb.toString();
	}

	public void clonelesscopy(MoleculeGraph mol) {
		throw new RuntimeException("SelectionRgMolecule.clonelesscopy not implemented");
	}

	public void clonecopy(MoleculeGraph mol) {
		super.clonecopy(mol);
		if (mol instanceof SelectionRgMolecule) {
			SelectionRgMolecule molRg = (SelectionRgMolecule) mol;
			root.clonecopy(molRg.root);
			// Members are deep-copied and reparented to the target, while R-logic values and
			// ranges are copied across by reference.
			if (rgroupContainer != null && rgroupContainer.getRgroupCount() != 0) {
				if (molRg.rgroupContainer != null) {
					molRg.rgroupContainer.clear();
				} else {
					molRg.rgroupContainer = new RgroupContainer();
				}
				for (int i = 0; i < rgroupContainer.getRgroupCount(); i++) {
					List at = (List) rgroupContainer.rgroups.get(i);
					List t1 = new ArrayList();
					molRg.rgroupContainer.rgroups.add(t1);
					molRg.rgroupContainer.rlogic.add(rgroupContainer.rlogic.get(i));
					molRg.rgroupContainer.rranges.add(rgroupContainer.getRlogicRange(i));
					for (int j = 0; j < at.size(); j++) {
						SelectionMolecule origH = (SelectionMolecule) at.get(j);
						SelectionMolecule newH = new SelectionMolecule();
						origH.clonecopy(newH);
						newH.superGraph = molRg.superGraph;
						newH.parentGraph = molRg;
						t1.add(newH);
					}
				}
			} else {
				// Without R-groups in the source, the target loses any R-groups it had.
				molRg.rgroupContainer = null;
			}
		} else {
			throw new RuntimeException("SelectionRgMolecule.clonecopy to " + mol.getClass() + " not implemented");
		}
	}

	/**
	 * {@inheritDoc} 
	 * Returns a new Molecule copy of this 
	 * object.
	 */
	public Object clone() {
		MoleculeGraph mol = new SelectionRgMolecule();
		clonecopy(mol);
		return mol;
	}
	
}
