package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.CTransform3D;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;
import beldetia.struc.sgroup.SuperatomSgroup;
import beldetia.util.ConfigUtils;
import beldetia.util.ShortestPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ExpansionUtil {
	public static final int MAX_ENUM_COUNT = 10;
	
	/**
	 * Qpropstring for marked atoms
	 */
	private static final String MARKED = "MARKED";

	/**
	 * Qpropstring for origin index 
	 */
	private static final String ORIGINDEX = "ORIGINDEX";
	
	/**
	 * Qpropstring for shortestPath object
	 */
	private static final String SHORTEST_PATH = "SHORTEST_PATH";
	
	/**
	 *  Attachment ligand pairs for aromatization
	 */
	private static final String ATTACHMENT_PAIRS = "ATTACHMENT_PAIRS";
	
	/**
	 * Qpropstring prefix for base structure ring properties
	 */
	public static final String BASE_RING_PROP = "AMBIG_RING";

	/**
	 * For link node data storage: ALL direct bondneighbours (3 or whatever..) 
	 */
	private static final String LINKNODE_ALLBONDS = "LINKNODE_ALLBONDS";
	
	/**
	 * For link node data storage
	 */
	private static final String LINKNODE_OUTERBONDS = "LINKNODE_OUTERBONDS";
	
	/**
	 * For link node data storage
	 */
	private static final String LINKNODE_REPETITIONS = "LINKNODE_REPETITIONS";
	
	/**
	 * For atoms that are inserted into the structure during enumeration.
	 */
	private static final String HELPER = "HELPER";
	
	/**
	 * Bond types a bond type expands to, indexed by bond type.
	 * Types 0, 5, 6 and 7 expand to several types, all others only to themselves.
	 */
	public static final int BOND_TYPES[][] = new int[16][];
	static {
		// Only types 0, 5, 6 and 7 expand. The loop fills every other type with itself, so each
		// entry is non-null and has length 1 or more.
		BOND_TYPES[0] = new int[] {1,2,3};
		BOND_TYPES[5] = new int[] {1,2};
		BOND_TYPES[6] = new int[] {4,1};
		BOND_TYPES[7] = new int[] {4,2};
		for (int i=0;i<16;++i) {
			if (BOND_TYPES[i]==null) {
				BOND_TYPES[i] = new int[] {i};
			}
		}
	}

	/**
	 * Marks the selected atoms with the ExpansionUtil.MARKED qprop
	 * @param mol molecule
	 * @param selectionIndexes selected atom indexes
	 */
	public static void markUnionAtoms(Molecule mol, int[] selectionIndexes) {
		int selCount = selectionIndexes.length;
		MoleculeGraph mg = mol.getGraphUnion();
		int atomCount = mg.getAtomCount();
		// A value of 0 means unmarked and -1 means marked. Every atom is first reset to 0, so only
		// the given indexes end up marked.
		for (int i=atomCount-1;i>=0;--i) {
			mg.getAtom(i).setQProp(MARKED, 0);
		}
		for (int i=0;i<selCount;++i) {
			if ((selectionIndexes[i]>=atomCount) || (selectionIndexes[i]<0)) {
				// The message reports the index 1-based, so an index of -1 is shown as 0.
				throw new IllegalArgumentException("Selected atom index is out of range [1,"+atomCount+"]: "+(selectionIndexes[i]+1));
			}
			mg.getAtom(selectionIndexes[i]).setQProp(MARKED, -1);
		}
	}
	
	/**
	 * Marks atom selection.
	 * @param atom
	 */
	public static void markAtom(MolAtom atom) {
		atom.setQProp(MARKED, -1);
	}
	
	/**
	 * Resets the selection: all atoms of the graph union get the marked value.
	 * @param mol
	 */
	public static void unmarkUnionAtoms(Molecule mol) {
		MoleculeGraph mg = mol.getGraphUnion();
		// This marks every atom, so afterwards the whole union counts as selected.
		for (int i=mg.getAtomCount()-1;i>=0;--i) {
			mg.getAtom(i).setQProp(MARKED, -1);
		}
	}
	
	/**
	 * Takes an atom out of the selection.
	 * @param atom
	 */
	public static void unmarkAtom(MolAtom atom) {
		atom.setQProp(MARKED, 0);
	}
	
	public static boolean isMarkedAtom(MolAtom atom) {
		return (atom.getQPropAsInt(MARKED)==-1);	
	}
	
	public static boolean isMarkedSgroup(Sgroup sg) {
		// An sgroup with no atoms counts as marked.
		for (int a=sg.getAtomCount()-1;a>=0;--a) {
			if (!isMarkedAtom(sg.getAtom(a))) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Clones bond between the new atoms, keeping its direction relative to oldFromAtom.
	 * @param bond
	 * @param oldFromAtom
	 * @param newFromAtom
	 * @param newToAtom
	 * @return
	 */
	public static MolBond cloneBond(MolBond bond,MolAtom oldFromAtom,MolAtom newFromAtom,MolAtom newToAtom) {
		// The new bond starts at newFromAtom exactly when the old bond started at oldFromAtom.
		if (bond.getAtom1() == oldFromAtom) {
			return bond.cloneBond(newFromAtom,newToAtom);
		} else {
			return bond.cloneBond(newToAtom,newFromAtom);
		}
	}

	//-----attachment handling-----

	/**
	 * Counts attachement points in molecule
	 * @param mol
	 * @return Number of attachements
	 */
	public static int countAttachments(Molecule mol) {
		return MolImportUtil.countAttachments(mol);
	}
	
	public static int countAttachments(MolAtom atom) {
		int ligandCount = 0;
		for(int i = atom.getBondCount() - 1; i>= 0; i--) {
			if(atom.getLigand(i).getAtno() == 138) {
				ligandCount++;
			}
		}
		return ligandCount;
	}
	
	/**
	 * Initialize rgroup members for aromatization.
	 * Finds shortest paths for r-group members with multiple connections (needed for ambiguous aromatization)
	 * 
	 * @param members
	 * @return True if the molecule has to be checked for ambiguous aromaticity
	 */
	public static boolean initAromatize(RgMolecule members) {
		//search for multiple attachments in member
		boolean hasMultipleAttachments = false;
		for (int i=members.getRgroupCount()-1;i>=0;--i) {
    		int size = members.getRgroupMemberCount(i);
			for(int j=size-1;j>=0;--j) {
				Molecule member = members.getRgroupMember(i, j);
				// If any member already has a path object, the method returns at once.
				// ATTACHMENT_PAIRS is then not recomputed.
				ShortestPath shortestPath = (ShortestPath)member.getPropertyObject(SHORTEST_PATH);
				if (shortestPath != null) {
					//already initialized
					return true;
				}
				if (hasMultipleAttachments(member)) {
					hasMultipleAttachments = true;
					shortestPath = new ShortestPath();
					shortestPath.calculate(member);
					member.setPropertyObject(SHORTEST_PATH, shortestPath);	
				} else {
					// When a member has at most one attachment and more than one atom, the
					// remaining members of that r-group are not examined.
					if (member.getAtomCount()>1) {
						break;
					}
				}
			}
		}
		if (!hasMultipleAttachments) {		
			return false;
		}
		MoleculeGraph mg = members.getGraphUnion();
		//search for rings
		int[][] rings = getSSSR(mg);
		if (rings.length>0) {
			for (int i=mg.getAtomCount()-1;i>=0;--i) {
				MolAtom atom = mg.getAtom(i);
				// For each ring through a marked r-node with two or more bonds, the pair stores
				// the ligand-order positions of the first two ligands in that ring. If only one
				// ligand is in the ring, both entries are that position.
				if (isMarkedAtom(atom) && atom.getAtno() == 134 && atom.getBondCount()>1) {
					int[] atomIndices = getAtomIndexes(mg,MolImportUtil.getLigandsInOrder(atom));
					ArrayList<int[]> pairList = new ArrayList<int[]>();
					for (int[] ring : rings) {
						if(contains(ring, i)) {
							int firstLigand = -1;
							int secondLigand = -1;
							//the first two ligands lying in the ring
							for(int l = 0;l<atomIndices.length;l++) {
								if(contains(ring, atomIndices[l])) {
									if (firstLigand != -1) {
										secondLigand = l;
										break;
									}
									firstLigand = l;
									secondLigand = l;
								}
							}
							assert firstLigand!=-1;
							pairList.add(new int[] {firstLigand,secondLigand});
						}
					}
					int[][] pairs = new int[pairList.size()][];
					pairList.toArray(pairs);
					atom.setQProp(ATTACHMENT_PAIRS, pairs);
				}
			}
		}
		return true;
	}
	
	/**
	 * Checks whether molgraph has multiple attachments
	 * @param molg
	 * @return 
	 */
	private static boolean hasMultipleAttachments(MoleculeGraph molg) {
		int count = 0;
		for(int i = molg.getAtomCount() - 1;i>=0;i--) {
			if(molg.getAtom(i).getAtno() == 138) { 
				count++;
				// The scan stops at the second atom with atom number 138.
				if (count>1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Returns SSSR set of molecule
	 * @param mg
	 * @return sssr 
	 */
	public static int[][] getSSSR(MoleculeGraph mg) {
		// Small molecules use the graph's own SSSR. Large ones are split into fragments first, and
		// ring indices from each fragment are mapped back to mg through the temporary ATOMINDEX
		// property.
		if (!mg.isLargeMolecule()) {
			return mg.getSSSR();
		}
		//large molecules: rings are collected fragment by fragment
		for (int a = mg.getAtomCount() - 1; a >= 0; a--) {
			MolAtom ma = mg.getAtom(a);
			ma.putProperty("ATOMINDEX", a);
		}
		MoleculeGraph[] frags = mg.findBasicFrags(SelectionMolecule.class);
		ArrayList<int[]> rszlist = new ArrayList<int[]>();
		for (MoleculeGraph frag : frags) {
			int[][] fsssr = frag.getSSSR();
			for (int i = 0; i < fsssr.length; i++) {
				int[] ring = fsssr[i];
				for (int j = 0; j < ring.length; j++) {
					Integer ai = (Integer) frag.getAtom(ring[j]).getProperty("ATOMINDEX");
					// The fragment's ring array is overwritten in place with indexes in mg.
					ring[j] = ai.intValue();
				}
				rszlist.add(ring);
			}
		}
		// ATOMINDEX is removed again, so the call leaves no property behind.
		for (int a = mg.getAtomCount() - 1; a >= 0; a--) {
			MolAtom ma = mg.getAtom(a);
			ma.removeProperty("ATOMINDEX");
		}
		int[][] rsz = new int[rszlist.size()][];
		rszlist.toArray(rsz);
		return rsz;
	}
	
	/**
	 * Removes all previously added properties
	 * @param rgMol molecule to process
	 */
	public static void finishAromatize(RgMolecule rgMol) {
		for (int j=rgMol.getRgroupCount()-1;j>=0;--j) {
			int size = rgMol.getRgroupMemberCount(j);
			for (int k=size-1;k>=0;--k) {
				Molecule molec = rgMol.getRgroupMember(j, k);
				molec.setPropertyObject(SHORTEST_PATH, null);
			} 
		}
		MoleculeGraph mg = rgMol.getGraphUnion();
		for (int i=rgMol.getGraphUnion().getAtomCount()-1;i>=0;--i) {
			mg.getAtom(i).setQProp(ATTACHMENT_PAIRS, null);
		}
	}
	
	/**
	 * Return atom indexes in mg, or null if any atom is null.
	 * @param mg Molecule for refering indexes
	 * @param ma of MolAtom
	 * @return
	 */
	private static int[] getAtomIndexes(MoleculeGraph mg, MolAtom[] ma) {
		int[] result = new int[ma.length];
		for(int i =0;i<ma.length;i++) {
			if(ma[i] == null) {
				return null;
			}
			result[i] = mg.indexOf(ma[i]);
		}
		return result;
	}

	/**
	 * Utility input int[] must be small
	 * @param array Ordinary array
	 * @param value contained value
	 * @return
	 */
	private static boolean contains(int[] array, int value) {
		for (int a=array.length-1;a>=0;--a) {
			if (array[a] == value) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Marks the paths of ambiguous aromatic rings in the r-group members.
	 * @param rgMol
	 */
	public static void markAmbigAromPathsInRgroupMembers(RgMolecule rgMol) {
		if (!initAromatize(rgMol)) {
			return;
		}
		int size = rgMol.getGraphUnion().getAtomCount();
		for (int i=0;i<size;++i) {
			MolAtom atom = rgMol.getAtom(i);
			if (atom.getAtno() == 134 && atom.getBondCount()>=2) {
				int index = rgMol.findRgroupIndex(atom.getRgroup());
				if(index == -1) {
					continue;
				}
				int memberCount = rgMol.getRgroupMemberCount(index);
				for(int j = 0 ;j<memberCount;j++) {
					markShortestPaths(rgMol, atom, rgMol.getRgroupMember(index, j));		
				}
			}
		}
		finishAromatize(rgMol);
	}
	
	/**
	 * Marks shortest paths  between atoms of the r-node marked previously to check ambiguous aromatic pathes.
	 * @param atom r-node
	 * @param member member that contains the atom
	 */
	private static void markShortestPaths(RgMolecule rgMol, MolAtom atom, Molecule member) {
		int[][] attachmentPairs = (int[][])atom.getQProp(ATTACHMENT_PAIRS);
		if (attachmentPairs == null || attachmentPairs.length==0) {
			return;
		}
		ShortestPath shortestPath = (ShortestPath)member.getPropertyObject(SHORTEST_PATH);
		MolAtom[] ligands = MolImportUtil.getLigandsInOrder(atom);
		MolAtom[] attachments = MolImportUtil.getAttachments(member);
		String[] baseringProps = getBaseRingProps(atom);
		int[] path = new int[member.getAtomCount()];
		// Each stored pair selects two attachment points of the member. The shortest path between
		// them is marked with the node's base ring props plus those shared by the pair's two
		// ligands.
		for (int[] pairs : attachmentPairs) {
			String[] propnames = getCommonBaseRingProps(ligands[pairs[0]],ligands[pairs[1]]);
			int propSize = baseringProps.length+propnames.length;
			// Pairs where neither the node nor the ligand pair carries any base ring prop are
			// skipped.
			if(propSize  == 0) {
				continue;
			}
			String[] props = new String[propSize];
			System.arraycopy(baseringProps, 0, props, 0, baseringProps.length);
			System.arraycopy(propnames, 0, props, baseringProps.length, propnames.length);
			markShortestPath(rgMol, member, path, 
				shortestPath.getPath(member.indexOf(attachments[pairs[0]]),member.indexOf(attachments[pairs[1]]), path), props);
		}
	}
	
	/**
	 * Marks paths and ambiguous rgroups recursively (in case of ambiguousrgroups, recursion is needed)
	 * @param rgMol the root molecule
	 * @param member The molecule in which the path is marked (may be a nonroot r-group member)
	 * @param path the array in which path indexes are found
	 * @param length path is 1..length
	 * @param propnames base ring qprops that have to be marked
	 */
	private static void markShortestPath(RgMolecule rgMol,Molecule member, int[] path, int length, String[] propnames) {
		for (int i = 0;i<length;i++) {
			MolAtom pathAtom = member.getAtom(path[i]);		//marks the path
			for (String prop:propnames) {
				pathAtom.setQProp(prop,1);
			}
			// An r-node on the path is followed into its own members. Its path neighbours,
			// converted from 1-based ligand order to 0-based, choose the attachment pair there.
			if (pathAtom.getAtno() == 134) {
				int rgIndex = rgMol.findRgroupIndex(pathAtom.getRgroup());
				if  (rgIndex == -1) {
					continue;
				}
				int[] rgroupAttachmentOrder = new int[] {
						pathAtom.getLigandOrder(member.getAtom(path[i-1]))-1,
						pathAtom.getLigandOrder(member.getAtom(path[i+1]))-1
					};
				markShortestPathsInRgroupMembers(rgMol,rgIndex,rgroupAttachmentOrder,propnames);
			}
		}
	}
	
	/**
	 * Marks ambiguous rgroup nodes in rgroup given by index.
	 * @param rgMol
	 * @param index
	 * @param rgroupAttachmentOrder contains the order of the attachment of the r-node coming through the path
	 */
	private static void markShortestPathsInRgroupMembers(RgMolecule rgMol, int index, int[] rgroupAttachmentOrder, String[] props) {
		int memberCount = rgMol.getRgroupMemberCount(index);
		for(int i=0;i<memberCount;i++) {
			Molecule molec = rgMol.getRgroupMember(index, i);
			int[] path = new int[molec.getAtomCount()];
			ShortestPath shortestPath = (ShortestPath)molec.getPropertyObject(SHORTEST_PATH);
			MolAtom[] attachments = MolImportUtil.getAttachments(molec);
			markShortestPath(rgMol, molec, path, 
					shortestPath.getPath(molec.indexOf(attachments[rgroupAttachmentOrder[0]]), molec.indexOf(attachments[rgroupAttachmentOrder[1]]), path), props);
		}
	}
	
	/**
	 * The returned array contains the ambig_ring qprops of the atom
	 * @param atom
	 * @return
	 */
	private static String[] getBaseRingProps(MolAtom atom) {
		String[] allprops = atom.getQPropNames();
		ArrayList<String> list = new ArrayList<String>();
		for (String item:allprops) {
			if (item.startsWith(ExpansionUtil.BASE_RING_PROP)) {
				list.add(item);
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Compares qProperties: contains the properties of atom1 that are also in atom2, iff they start with ambig_ring
	 * @param atom1
	 * @param atom2
	 * @return
	 */
	public static String[] getCommonBaseRingProps(MolAtom atom1, MolAtom atom2) {
		String[] allprops = atom1.getQPropNames();
		ArrayList<String> list = new ArrayList<String>();
		for (String item:allprops) {
			if (item.startsWith(ExpansionUtil.BASE_RING_PROP) && atom2.getQProp(item)!=null) {
				list.add(item);
			}
		}
		return list.toArray(new String[list.size()]);
	}
	
	/**
	 * Sets the bonds on the shortest path between attachment pairs aromatic,
	 * if both r-node bonds of the pair are aromatic.
	 * @param rNode r-node the member replaces
	 * @param molecule input Molecule that is a copy of the r-group member
	 */
	public static void aromatize(MolAtom rNode, Molecule molecule) {
		if (molecule.getBondCount() == 0) {
			return;
		}
		if (!hasAromaticBond(rNode)) {
			return;
		}
		int[][] pairs = (int[][])rNode.getQProp(ATTACHMENT_PAIRS);
		if (pairs == null || pairs.length==0) {
			return;
		}
		ShortestPath shortestPath = (ShortestPath) molecule.getPropertyObject(SHORTEST_PATH);
		MolAtom[] attachments = MolImportUtil.getAttachments(molecule);
		MolAtom[] ligands = MolImportUtil.getLigandsInOrder(rNode);
		IntVector orderedindizes = new IntVector();
		// Only ligands joined by bond type 4 count. A pair is used only when both of its ligands
		// are in this set.
		for (int i=0;i<ligands.length;++i) {		//ligands connected by aromatic bond
			if (rNode.getBondTo(ligands[i]).getType() == MolBond.AROMATIC) {
				orderedindizes.add(i);
			}
		}
		int[] path = new int[molecule.getAtomCount()];
		for (int[] pair : pairs) {
			if (!orderedindizes.contains(pair[0]) || !orderedindizes.contains(pair[1])) {
				continue;
			}
			int length = shortestPath.getPath(molecule.indexOf(attachments[pair[0]]),molecule.indexOf(attachments[pair[1]]), path);
			// A path of length atoms has length - 1 bonds, and each bond between consecutive path
			// atoms is set to type 4.
			for (int i = length-1;i>=1;--i) {
				molecule.getAtom(path[i]).getBondTo(molecule.getAtom(path[i-1])).setType(MolBond.AROMATIC);
			}
		}
	}
	
	/**
	 * Marks paths on r-node part of molecule that coresponds to the marked r-node pathes
	 * @param rNode
	 * @param molecule
	 */
	public static void markushAromatize(MolAtom rNode, Molecule molecule) {
		// A single-atom member is always marked, because it has no path to search.
		if(molecule.getAtomCount() == 1) {
			molecule.getAtom(0).setQProp(BASE_RING_PROP, 1);
			return;
		}
		MolAtom[] attachments = MolImportUtil.getAttachments(molecule);
		MolAtom[] ligands = MolImportUtil.getLigandsInOrder(rNode);
		int src = -1, dest = -1;
		// src and dest are the attachment points matching the first two ligands of the r-node that
		// carry BASE_RING_PROP.
		for(int i =0; i< ligands.length;i++) {
			if(ligands[i].getQProp(BASE_RING_PROP) != null) {
				if(src != -1) {
					dest = molecule.indexOf(attachments[i]);
					break;
				}
				src = molecule.indexOf(attachments[i]);
			}
		}
		assert src!= -1;
		assert dest!= -1;
		ShortestPath shortestPath = (ShortestPath)molecule.getPropertyObject(SHORTEST_PATH);
		// The path has minDist + 1 atoms. For example, a distance of 3 gives 4 atoms, and every
		// one of them is marked.
		int[] path = new int[shortestPath.minDist(src, dest)+1];
		shortestPath.getPath(src, dest, path);
		for (int i =0;i<path.length;i++) {
				molecule.getAtom(path[i]).setQProp(BASE_RING_PROP, 1);
		}
	}
	
	/**
	 * Returns whether an atom has aromatic bond
	 * @param atom
	 * @return
	 */
	public static boolean hasAromaticBond(MolAtom atom) {
		for (int i = atom.getBondCount()-1;i>=0;--i) {
			MolBond bond = atom.getBond(i);
			if (bond.getType() == MolBond.AROMATIC) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Insert an r-group member.
	 *  
	 * @param mol molecule to simplify
	 * @param rAtom r-atom occurrence to expand
	 * @param rgroupMolPart molecule part of the original rgroup definition with the same rgroup id (nucleus).
	 * @param translate if true, the member is translated to the position of the r-atom.
	 */
	public static void insertRgroupMember(Molecule mol,MolAtom rAtom,Molecule rgroupMolPart,boolean translate)  
			throws IllegalArgumentException {
		
		if (getMulticenterSgroups(mol,rAtom).length>0) {
			throw new IllegalArgumentException("R-atom in multicenter group: "+(mol.getGraphUnion().indexOf(rAtom)+1));
		}
		
		MolBond[] bonds = new MolBond[rAtom.getBondCount()];
		MolAtom[] ataoms = new MolAtom[bonds.length];
		MolAtom[][] atoms_ligandLists = new MolAtom[bonds.length][];
		// Bonds and ligands are stored by the r-atom's ligand order (1-based, so minus 1). Entry k
		// then pairs with attachment point k of the member.
		for (int i=0;i<bonds.length;++i) {
			int linkind = rAtom.getLigandOrder(rAtom.getLigand(i))-1;
			bonds[linkind] = rAtom.getBond(i);
			ataoms[linkind] = rAtom.getLigand(i);
			if (ataoms[linkind].getAtno()==134) {
				atoms_ligandLists[linkind] = MolImportUtil.getLigandsInOrder(ataoms[linkind]);
			}
			// Link-node data of neighbours is saved while rAtom's bonds still exist. It is
			// restored after insertion so that outer bonds can be reassigned to the new bonds.
			storeData(mol, ataoms[linkind]);
		}
		Sgroup rAtomsgr = mol.findSgroupOf(rAtom);
		//if rAtomsgr is data sgroup then do not group because of overlapping groups.
		if (rAtomsgr instanceof DataSgroup) {
			rAtomsgr = null;
		}
		mol.removeAtom(rAtom);
		insertRgroupMember(mol,rAtom,rgroupMolPart,bonds,atoms_ligandLists,translate,rAtomsgr);
		for (int i=0;i<ataoms.length;++i) {
			if (ataoms[i]!=null) {
				restoreData(mol, ataoms[i]);
			}
		}
	}

	/**
	 * Inserts r-group member into mol
	 * @param mol molecule built so far
	 * @param rAtom r-atom occurrence to expand
	 * @param rgroupMolPart molecule part of the original rgroup definition
	 * @param bonds the link bond at the link node
	 * @param atoms_ligandLists ligand array of the link node in original order. Needed for automatic chirality mapping.
	 * @param translate if true, the member is translated to the position of the r-atom.
	 * @param rAtomsgr sgroup to add the member atoms to (can be null)
	 */
	public static void insertRgroupMember(Molecule mol, MolAtom rAtom, Molecule rgroupMolPart, 
			MolBond[] bonds, MolAtom[][] atoms_ligandLists, boolean translate, Sgroup rAtomsgr) 
			throws IllegalArgumentException {

		MolAtom[] oldLinkAtoms = new MolAtom[bonds.length];
		for (int i=oldLinkAtoms.length-1;i>=0;--i) {
			oldLinkAtoms[i] = bonds[i].getOtherAtom(rAtom);
		}
		
		MolAtom[] attachments = MolImportUtil.getAttachments(rgroupMolPart);
		MolAtom[] linkAtoms = new MolAtom[oldLinkAtoms.length];
		// This branch runs when the member has at least as many attachment points as rAtom has
		// bonds. The link atoms are the atoms carrying the attachment points, and any surplus
		// attachment points are deleted.
		if (attachments.length>=oldLinkAtoms.length) {		//superatoms, and also r-nodes with more attachments than bonds.
			for (int i=oldLinkAtoms.length-1;i>=0;--i) {
				linkAtoms[i] = attachments[i].getLigand(0);
			}
			for (int i=oldLinkAtoms.length;i<attachments.length;++i) {
				rgroupMolPart.removeAtom(attachments[i]);
			}
		} else if (rgroupMolPart.getAtomCount()-attachments.length==1) {
			for (int i=attachments.length-1;i>=0;--i) {
				rgroupMolPart.removeAtom(attachments[i]);
			}
			MolAtom dummyAtom = rgroupMolPart.getAtom(0);
			Arrays.fill(linkAtoms, dummyAtom);
			attachments = new MolAtom[linkAtoms.length];
			for (int i=0;i<attachments.length;++i) {
				attachments[i] = dummyAtom.addRgroupAttachmentPoint(i+1, 1);
			}
		} else {
			throw new IllegalArgumentException("Inconsistent R-group attachment data for R"+rAtom.getRgroup()+"\n"+
					"attachments.length = "+attachments.length+"\n"+
					"innerAtoms.length = "+linkAtoms.length+"\n"+
					"outerAtoms.length = "+oldLinkAtoms.length
					);
		}
		
		// Translation needs at least one link atom and one outer atom to take the offset from.
		if (translate && linkAtoms.length!=0 && oldLinkAtoms.length!=0) {
			transformRgroupMember(mol,rAtom,rgroupMolPart,linkAtoms,oldLinkAtoms);
		}
		
		mol.fuse(rgroupMolPart,false);
		if (rAtomsgr!=null) {
			for (int i=rgroupMolPart.getAtomCount()-1;i>=0;--i) {
				mol.setSgroupParent(rgroupMolPart.getAtom(i), rAtomsgr,true);
			}
		}
		for (int i=0;i<bonds.length;++i) {
			MolAtom[] rgroupnode_ligandLists = null;
			if (linkAtoms[i].getAtno()==134) {
				rgroupnode_ligandLists = MolImportUtil.getLigandsInOrder(linkAtoms[i]);
			}
			
			// The attachment atom is removed, and the original link bond is recreated between the
			// outer atom and the member atom. The bond keeps its direction relative to the outer
			// atom.
			mol.removeAtom(attachments[i]);
			mol.add(ExpansionUtil.cloneBond(bonds[i],oldLinkAtoms[i],oldLinkAtoms[i],linkAtoms[i]));
			if (rgroupnode_ligandLists!=null) {
				// The member atom's ligand order puts the outer atom where the attachment atom
				// used to be.
				ExpansionUtil.replace(rgroupnode_ligandLists,attachments[i],oldLinkAtoms[i]);
				boolean success = MolImportUtil.setLigandOrders(linkAtoms[i],rgroupnode_ligandLists);
				assert success;
			}
			//link node also needs to keep its ordering!
			if (atoms_ligandLists!=null && atoms_ligandLists[i]!=null) {
				ExpansionUtil.replace(atoms_ligandLists[i],rAtom,linkAtoms[i]);
				boolean success = MolImportUtil.setLigandOrders(oldLinkAtoms[i], atoms_ligandLists[i]);
				assert success;
			}
		}
		//If the first two link bonds go to the same N, P or C- atom with aromatic bonds,
		//its implicit hydrogen count is decreased by one (if possible).
		if (linkAtoms.length>=2) {
			// The hydrogen count is adjusted only when the first two link bonds end on the same
			// atom, and it is never set below 0.
			if (linkAtoms[0].equals(linkAtoms[1])) {
				if (isSpecialAromatic(linkAtoms[0])	) {
					linkAtoms[0].setImplicitHcount(Math.max(linkAtoms[0].getImplicitHcount()-1,0));
				}
			}
		}
	}

	/**
	 * Replaces the first occurrence of atom with newatom in the atoms array
	 * and returns the original index.
	 * @param atoms
	 * @param atom
	 * @param newatom
	 * @return
	 */
	public static int replace(MolAtom[] atoms, MolAtom atom, MolAtom newatom) {
		for (int i=0;i<atoms.length;++i) { 
			if (atoms[i]==atom) {
				atoms[i] = newatom;
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * True if atom is N, P or a negatively charged C having at least two aromatic bonds.
	 * @param atom
	 * @return
	 */
	public static boolean isSpecialAromatic(MolAtom atom) {
		int atno = atom.getAtno();
		int aromaticBondCount = 0;
		if (atno == 7 || atno == 15 || (atno==6 && atom.getCharge()==-1)) {
			for (int i=atom.getBondCount()-1;i>=0;--i) {
				if (atom.getBond(i).getType()==MolBond.AROMATIC) {
					++aromaticBondCount;
				}
			}
		}
		return (aromaticBondCount>=2);
	}

	/**
	 * 1. Translates r-group member to the position of the r-atom.
	 * 2. Translates the parent fragments of further outer atoms lying in a different
	 *    fragment than the first one.
	 *  
	 * @param parentMol the parent molecule
	 * @param rAtom r-node to expand
	 * @param rgroupMolPart the r-group member to expand
	 * @param linkAtoms r-group member atoms connected to r-node (superatom included)
	 * @param oldLinkAtoms the atoms of the parent molecule attached to the r-node atom.
	 */
	private static void transformRgroupMember(Molecule parentMol, MolAtom rAtom, Molecule rgroupMolPart, MolAtom[] linkAtoms, 
			MolAtom[] oldLinkAtoms) {
	
		//translate the r-group member to the position of the r-atom
		MolAtom linkAtomForTranslation = linkAtoms[0];
		SuperatomSgroup superSg = MolImportUtil.getContainingSuperatomSgroup(linkAtomForTranslation);
		if (superSg!=null) {
			// When the link atom is inside a superatom group, the superatom is the atom moved onto
			// rAtom's position.
			linkAtomForTranslation = superSg.getSuperAtom();
		}

		CTransform3D transform = new CTransform3D();
		transform.setTranslation(
				rAtom.getX()-linkAtomForTranslation.getX(),
				rAtom.getY()-linkAtomForTranslation.getY(),
				rAtom.getZ()-linkAtomForTranslation.getZ());
		rgroupMolPart.transform(transform);
		// The other outer atoms that lie in a fragment different from the first non-null outer
		// atom have their whole fragment shifted. The shift is the offset of the matching link
		// atom from rAtom.
		if (oldLinkAtoms.length>1) {
			int[] fragIds = parentMol.getFragIds();

			int firstIndex;
			for (firstIndex=0; firstIndex < oldLinkAtoms.length && oldLinkAtoms[firstIndex]== null; firstIndex++) {
			}
			if(firstIndex == oldLinkAtoms.length) {
				return;
			}
			int fragIde = fragIds[parentMol.indexOf(oldLinkAtoms[firstIndex])];
			for (int i=firstIndex+1;i<oldLinkAtoms.length;++i) {
				if(oldLinkAtoms[i] == null) {
					continue;
				}
				int fragIdi = fragIds[parentMol.indexOf(oldLinkAtoms[i])];
				if (fragIdi!=fragIde) {
					SelectionMolecule fromSelection = new SelectionMolecule();
					parentMol.findFragById(fragIdi, fromSelection);		//fromSelection will be the displaced molecule part
					transform = new CTransform3D();
					transform.setTranslation(
							linkAtoms[i].getX()-rAtom.getX(),
							linkAtoms[i].getY()-rAtom.getY(),
							linkAtoms[i].getZ()-rAtom.getZ());
					fromSelection.transform(transform);
				}
			}
		}
	}

	/**
	 * Returns the two outer bonds of the link node.
	 * The third element of the returned array contains the one with the smaller
	 * bond type.
	 * @param mol
	 * @param linkNode
	 * @return the two outer bonds and the smaller one
	 */
	public static MolBond[] getLinkBonds(Molecule mol, MolAtom linkNode) {
		MolBond mb1 = linkNode.getBond(linkNode.getLinkNodeOuterAtom(0));
		MolBond mb2 = linkNode.getBond(linkNode.getLinkNodeOuterAtom(1));
		MolBond mbMin = mb1;
		if (mbMin.getType()>mb2.getType()) {
			// When both types are equal, the first outer bond is returned as the smaller.
			mbMin = mb2;
		}
		return new MolBond[]{mb1,mb2,mbMin};
	}

	/**
	 * Insert a part belonging to the link node. 
	 * 
	 * @param mol
	 * @param linkNode Link node atom
	 * @param rep the repetition count to be used. Min/max replacements are not checked
	 */
	public static void insertLinkPart(Molecule mol, MolAtom linkNode, int rep) throws IllegalArgumentException {
		insertLinkPart(mol,linkNode,rep,null);
	}

	/**
	 * Insert a part belonging to the link node. 
	 * 
	 * @param mol
	 * @param linkNode Link node atom
	 * @param rep the repetition count to be used. Min/max replacements are not checked
	 * @param setAtomSets copy set sequences of link node. All atoms and bonds will be assigned.
	 */
	public static void insertLinkPart(Molecule mol, MolAtom linkNode, int rep, boolean setAtomSets) throws IllegalArgumentException {
		insertLinkPart(mol,linkNode,rep,null, setAtomSets);
	}
	

	/**
	 * Insert a part belonging to the link node. 
	 * 
	 * @param mol base molecule
	 * @param linkNode Link node atom
	 * @param rep the repetition count to be used. Min/max replacements are not checked
	 * @param fillSetSel if not null, the newly selected atom indexes are added to this
	 *          selection molecule
	 */
	public static void insertLinkPart(Molecule mol, MolAtom linkNode, int rep,SelectionMolecule fillSetSel) throws IllegalArgumentException {
		insertLinkPart(mol, linkNode, rep, fillSetSel, false);
	}
	
	/**
	 * Insert a part belonging to the link node. 
	 * 
	 * @param mol base molecule
	 * @param linkNode Link node atom
	 * @param rep the repetition count to be used. Min/max replacements are not checked
	 * @param fillSetSel if not null, the newly selected atom indexes are added to this
	 *          selection molecule
	 * @param setAtomSets all atoms and bonds will have the set sequence of the original link node
	 */
	public static void insertLinkPart(Molecule mol, MolAtom linkNode, int rep,SelectionMolecule fillSetSel, boolean setAtomSets) throws IllegalArgumentException {
		MolBond[] mbs = getLinkBonds(mol,linkNode);
		MolBond mb1 = mbs[0];
		MolBond mb2 = mbs[1];
		MolBond mb3 = mbs[2];
		MolAtom atom1 = mb1.getOtherAtom(linkNode);
		MolAtom atom2 = mb2.getOtherAtom(linkNode);
		int linkNodeIndex = mol.indexOf(linkNode);
		int atom1Index = mol.indexOf(atom1);
		int atom2Index = mol.indexOf(atom2);
		MolAtom[] atom1_ligandLists = null;
		MolAtom[] atom2_ligandLists = null;
		MolAtom[] linknode_ligandLists = null;
		//storing original ligand ordering for automatic chiral mapping.
		if (atom1.getAtno()==134) {
			atom1_ligandLists = MolImportUtil.getLigandsInOrder(atom1);
		}
		if (atom2.getAtno()==134) {
			atom2_ligandLists = MolImportUtil.getLigandsInOrder(atom2);
		}
		if (linkNode.getAtno()==134) {
			linknode_ligandLists = MolImportUtil.getLigandsInOrder(linkNode);
		}
		int ligandIndex1 = -1;
		int ligandIndex2 = -1;
		if (linknode_ligandLists!=null) {
			for (int i=0;i<linknode_ligandLists.length;++i) {
				if (linknode_ligandLists[i]==atom1) {
					ligandIndex1 = i;
				} else if (linknode_ligandLists[i]==atom2) {
					ligandIndex2 = i;
				} else {
					linknode_ligandLists[i].putProperty("LIGAND_INDEX", i);
				}
			}
		}

		// The link node is reduced to a plain atom and its two outer bonds are cut. What stays
		// connected to it is then the repeating fragment.
		linkNode.setMaxRepetitions(1);
		linkNode.setMinRepetitions(1);
		linkNode.setLinkNodeOuterAtom(0, -1);
		linkNode.setLinkNodeOuterAtom(1, -1);
		storeData(mol, atom1);
		storeData(mol, atom2);
		mol.removeBond(mb1);
		mol.removeBond(mb2);
		MulticenterSgroup[] multiSgs = getMulticenterSgroups(mol,linkNode);
		boolean[] connectedToAtom1 = new boolean[multiSgs.length];
		//clone of molecule needed for setting partial link part atoms
		Molecule cloneMol = mol.cloneMolecule();
		MolAtom linkNodeClone = cloneMol.getAtom(linkNodeIndex);
		MulticenterSgroup[] multiSgsClone = getMulticenterSgroups(cloneMol,linkNodeClone);
		for (int i=0;i<multiSgs.length;++i) {
			multiSgs[i].removeAtom(linkNode);
			multiSgsClone[i].removeAtom(linkNodeClone);
		}
		
		Sgroup linkNodesgr = mol.findSgroupOf(linkNode);
		//if linkNodesgr is data sgroup then do not group because of overlapping groups.
		if (linkNodesgr instanceof DataSgroup) {
			linkNodesgr = null;
		}
		int[] fragIds = mol.getFragIds(); 
		int linkNodeFragId = fragIds[linkNodeIndex];
		int atom1FragId = fragIds[atom1Index];
		int atom2FragId = fragIds[atom2Index];
		// The repeating part is only well defined when, after cutting, the link node lies in a
		// fragment without either outer atom. Otherwise the method throws at the end.
		if (linkNodeFragId!=atom1FragId && linkNodeFragId!=atom2FragId) {	
			Molecule linkPart = new Molecule();
			cloneMol.findFrag(linkNodeIndex, linkPart);			
			//remove group parenthood if they contain the repeating part!
			if (linkNodesgr!=null && containedInMolecule(linkNodesgr,linkPart)) {
				linkNodesgr = null;			
			}
			
			ArrayList<Sgroup> sgsToRemove = new ArrayList<Sgroup>();			//fill sgsToRemove with "orphan"  sgroups
			for (int i=linkPart.getSgroupCount()-1;i>=0;--i) {
				if (!containedInMolecule(linkPart.getSgroup(i),linkPart)) {
					// The groups are collected first and ungrouped afterwards, because ungrouping
					// inside the loop would change the sgroup list being iterated.
					sgsToRemove.add(linkPart.getSgroup(i));		//do not ungroup: concurrent modification
				}
			}
			for (Sgroup sgr:sgsToRemove) {
				linkPart.ungroupSgroup(sgr);
			}
			
			//match set sequences of linknode to linkpart 
			if (setAtomSets) {
				// Only atoms without a set sequence (0) take the link node's value. Every bond
				// gets 63, and superatoms get the link node's value.
				int setSequence = linkNode.getSetSeq();
				for (int i=linkPart.getAtomCount()-1;i>=0;--i) {
					if (linkPart.getAtom(i).getSetSeq() == 0) {
						linkPart.getAtom(i).setSetSeq(setSequence);
					}
				}
				for(int i=linkPart.getBondCount()-1;i>=0;--i) {
					linkPart.getBond(i).setSetSeq(63);
				}
				for(int i=linkPart.getSgroupCount()-1;i>=0;--i) {
					Sgroup linkPartSgroup = linkPart.getSgroup(i);
					if(linkPartSgroup instanceof SuperatomSgroup) {
						((SuperatomSgroup) linkPartSgroup).getSuperAtom().setSetSeq(setSequence);
					}
				}
			}
			
			boolean inRemoveSet = false;

			// A multicenter group may lie wholly inside the link fragment or wholly outside it,
			// but not both. Groups that lie outside are extended below with each new link-node
			// copy.
			for (int i=0;i<multiSgsClone.length;++i) {
				boolean hasOuterAtom = false;
				for (int j=multiSgsClone[i].getAtomCount()-1;j>=0;--j) {
					if (linkPart.indexOf(multiSgsClone[i].getAtom(j)) != -1) {
						connectedToAtom1[i] = true;
					} else {
						hasOuterAtom = true;
					}
				}
				if (hasOuterAtom && connectedToAtom1[i]) {
					throw new IllegalArgumentException("Illegal multicenter sgroup: contains both link fragment atom and outer atom.");
				}
				if (!connectedToAtom1[i]) {
					inRemoveSet = true;
				}
			}

			SelectionMolecule truePart = null;
			if (inRemoveSet || fillSetSel!=null) {
				truePart = new SelectionMolecule();
				mol.findFrag(linkNodeIndex, truePart);
			}
			// This is the link node's index inside linkPart. Each clone of linkPart locates its
			// own copy of the link node at the same index.
			int linkNodePart2IndexClone = linkPart.indexOf(linkNodeClone);
			
			
			MolAtom lastAtom2 = linkNode;		//last atom of the repeated chain
			
			for (int i=0;i<multiSgs.length;++i) {
				multiSgs[i].add(linkNode);
				multiSgsClone[i].add(linkNodeClone);
			}
			if (fillSetSel!=null) {
				fillSetSel.fuse(truePart, false);
			}
			mol.add(mb1);
			if (atom1_ligandLists!=null) {
				MolImportUtil.setLigandOrders(atom1, atom1_ligandLists);
			}

			// The original fragment counts as the first repetition, so rep - 1 more are added.
			// With rep = 3, one clone is fused and then linkPart itself. With rep <= 1 nothing is
			// added.
			for (int i=1;i<rep;++i) {
				Molecule repetedMol;
				if (i<rep-1) {		//all but the last repetition use a copy of the link part
					repetedMol = linkPart.cloneMolecule();
				} else {			//last round
					repetedMol = linkPart;
				}
				MolAtom linkNodeCloneIn2 = repetedMol.getAtom(linkNodePart2IndexClone);
				// Repetition bonds copy the outer bond with the smaller type (mbs[2] from
				// getLinkBonds). Each new copy is bonded to the previous chain end.
				MolBond repetitionBond = mb3.cloneBond(linkNodeCloneIn2,lastAtom2);
				repetitionBond.setFlags(0, MolBond.STEREO1_MASK);		//clear wedge flags
				if (fillSetSel!=null) {
					fillSetSel.fuse(repetedMol, false);
				}
				mol.fuse(repetedMol,false);
				mol.add(repetitionBond);
				if (linknode_ligandLists!=null) {
					linknode_ligandLists[ligandIndex2] = linkNodeCloneIn2;
					MolImportUtil.setLigandOrders(lastAtom2, linknode_ligandLists);
				}
				if (linkNodesgr!=null) {
					for (int j=repetedMol.getAtomCount()-1;j>=0;--j) {
						mol.setSgroupParent(repetedMol.getAtom(j), linkNodesgr,true);
					}
				}
				for (int j=0;j<multiSgs.length;++j) {
					if (!connectedToAtom1[j]) {
						multiSgs[j].add(linkNodeCloneIn2);						
					}
				}
				if (linknode_ligandLists!=null) {
					linknode_ligandLists[ligandIndex1] = lastAtom2;
					for (int j=linkNodeCloneIn2.getBondCount()-1;j>=0;--j) {
						MolAtom ligand = linkNodeCloneIn2.getLigand(j);
						if (ligand!=lastAtom2) {
							// LIGAND_INDEX was set on the other ligands of the original link node.
							// The clones carry it too, which lets them be put at the same
							// positions in the ligand order.
							linknode_ligandLists[((Integer) ligand.getProperty("LIGAND_INDEX")).intValue()] = ligand;
						}
					}
				}
				lastAtom2 = linkNodeCloneIn2;
			}
			// The second outer bond is rebuilt from atom2 to the final chain end. Its direction
			// relative to atom2 is kept.
			mol.add(cloneBond(mb2,atom2,atom2,lastAtom2));
			if (linknode_ligandLists!=null) {
				linknode_ligandLists[ligandIndex2] = atom2;
				MolImportUtil.setLigandOrders(lastAtom2, linknode_ligandLists);
				// The temporary LIGAND_INDEX properties are removed from every atom, including
				// those on the fused copies.
				for (int j=mol.getAtomCount()-1;j>=0;--j) {
					mol.getAtom(j).putProperty("LIGAND_INDEX", null);
				}
			}
			if (atom2_ligandLists!=null) {
				// atom2 keeps its original ligand order, with the new chain end taking the old
				// link node's position.
				ExpansionUtil.replace(atom2_ligandLists, linkNode,lastAtom2);
				MolImportUtil.setLigandOrders(atom2,atom2_ligandLists);
			}
			restoreData(mol, atom1);
			restoreData(mol, atom2);
		} else {
			throw new IllegalArgumentException("Link-node repetition fragment is not well defined.");
		}
	}
	
	/**
	 * Returns the crossing bonds of the repeating unit sgroup used for the repetition (first array)
	 * and the corresponding bonds (second array). Not determined arrays are null.
	 * @param sgroup repeating unit sgroup
	 * @return
	 */
	public static MolBond[][] getXBonds(RepeatingUnitSgroup sgroup) {
		MolBond[] MolBondArray = null;
		MolBond[] resultBundle = sgroup.getBondCorrespondence();
		if (resultBundle==null) {
			MolBond[] repeatImplBundle = sgroup.findCrossingBonds();
			if (repeatImplBundle.length==2) {
				// With connectivity 1, both entries of each array hold the same crossing bond.
				// Otherwise the two crossing bonds are paired in order.
				if (sgroup.getConnectivity()==1) {
					MolBondArray = new MolBond[] {repeatImplBundle[1], repeatImplBundle[1]};
					resultBundle = new MolBond[] {repeatImplBundle[0], repeatImplBundle[0]};
				} else {
					MolBondArray = new MolBond[] {repeatImplBundle[0], repeatImplBundle[1]};
					resultBundle = new MolBond[] {repeatImplBundle[0], repeatImplBundle[1]};
				}
			}
		} else {
			MolBond[] head = sgroup.getHeadCrossingBonds();
			MolBond[] tail = sgroup.getTailCrossingBonds();
			// When a bond correspondence exists, the repetition bonds are derived from which head
			// bond resultBundle[1] matches. If it matches head[0], each tail bond is used twice.
			// If it matches head[1], the tail bonds are crossed. Otherwise resultBundle itself is
			// used.
			if (resultBundle[1] == head[0]) {
				MolBondArray = new MolBond[] {tail[0], tail[0], tail[1], tail[1]};
			} else if(resultBundle[1] == head[1]) {
				MolBondArray = new MolBond[] {tail[0], tail[1], tail[1], tail[0]};
			} else {
				MolBondArray = new MolBond[] {resultBundle[0], resultBundle[1], resultBundle[2], resultBundle[3]};
			}
		} 
		// Element 0 holds the bonds used for repetition and element 1 the corresponding bonds.
		// Either array can be null, for example when there are not exactly two crossing bonds and
		// no correspondence.
		return new MolBond[][] {MolBondArray,resultBundle};
	}

	/**
	 * True if all atoms of group are contained in mol
	 * @param group
	 * @param mol
	 * @return
	 */
	private static boolean containedInMolecule(Sgroup group,Molecule mol) {
		for (int i=group.getAtomCount()-1;i>=0;--i) {
			if (mol.indexOf(group.getAtom(i))==-1) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * @param mol the base molecule
	 * @param sgr repeating unit group to insert
	 * @param rep the repetition count to be used. Min/max replacements are not checked
	 */
	public static void insertRepeatingPart(Molecule mol, RepeatingUnitSgroup sgr, int rep)
			throws IllegalArgumentException {
		insertRepeatingPart(mol, sgr, rep, null);
	}

	/**
	 * @param mol the base molecule
	 * @param sgr repeating unit group to insert
	 * @param rep the repetition count to be used. Min/max replacements are not checked
	 * @param fillSetSel if not null, the newly selected atom indexes are added to this
	 *          selection molecule
	 */
	public static void insertRepeatingPart(Molecule mol, RepeatingUnitSgroup sgr, int rep, SelectionMolecule fillSetSel)
			throws IllegalArgumentException {

		MolBond[][] bonds = getXBonds(sgr);
		MolBond[] X = bonds[0];
		MolBond[] resultBundle = bonds[1];

		SelectionMolecule lp = sgr.getSgroupGraph();
		MolAtom[] prot = (X != null) ? sgr.getCrossingAtoms(X) : null;
		MolAtom[] atoms2 = (resultBundle != null) ? sgr.getCrossingAtoms(resultBundle) : null;

		// The sgroup is dissolved before expansion, but its graph, crossing bonds and crossing
		// atoms were captured above.
		mol.ungroupSgroup(sgr, 0);

		insertRepeatingPart(mol, lp, rep, fillSetSel, X, prot, resultBundle, atoms2);
	}
	
	/**
	 * @param mol the base molecule
	 * @param clone repeating unit group to insert
	 * @param rep repetition count
	 * @param fillSetSel if not null, the newly selected atom indexes are added to this
	 *          selection molecule
	 * @param X crossing bonds for the tail/head connections
	 * @param prot crossing atoms of X
	 * @param resultBundle corresponding crossing bonds, used in every second repetition
	 * @param atoms2 crossing atoms of resultBundle
	 */
	public static void insertRepeatingPart(Molecule mol, MoleculeGraph clone, int rep, SelectionMolecule fillSetSel, MolBond[] X,
			MolAtom[] prot, MolBond[] resultBundle, MolAtom[] atoms2) throws IllegalArgumentException {
		// ORIGINDEX tags each atom of the unit with its index in clone. The tag survives
		// clonecopy, so atoms of each copy can be mapped back to their origin. All tags are
		// cleared at the end of the method.
		for (int j = clone.getAtomCount() - 1; j >= 0; j--) {
			clone.getAtom(j).setQProp(ORIGINDEX, j);
		}

		int[] cloneatomIndexes = null;
		int[] moltailatomIndexes = null;
		int cloneLen = clone.getAtomCount();
		int[] cloneatomIndexesFromCopy = new int[cloneLen];

		boolean isTail2 = X == null;
		boolean isSpiro2 = false;
		// Four crossing bonds mean two head/tail pairs (spiro). Then X[2] and X[3] and their atoms
		// are handled next to X[0] and X[1].
		if(!isTail2 && X.length == 4) {
			isSpiro2 = true;
		}
		//atoms whose link node data has to be restored
		ArrayList<MolAtom> atomsToTest = new ArrayList<MolAtom>();

		//Step 1.1: store link node data of the crossing atoms
		if (rep > 0) {
			if(!isTail2) {
				storeData(mol, atoms2[0]);
				atomsToTest.add(atoms2[0]);
				storeData(mol, prot[1]);
				atomsToTest.add(prot[1]);
			}
			if(isSpiro2){
				storeData(mol, atoms2[2]);
				atomsToTest.add(atoms2[2]);
				storeData(mol, prot[3]);
				atomsToTest.add(prot[3]);
			}
		}

		//Step 1.2: disconnect the second crossing bond
		MolAtom old2 = null;
		// X[1] is cut here. old2, the atom on its far side, becomes the end that the last
		// repetition reconnects to.
		if (!isTail2) {
			old2 = X[1].getOtherAtom(prot[1]);
			storeData(mol, old2);
			mol.removeBond(X[1]);
		}

		//Step 1.3: disconnect the fourth crossing bond
		MolAtom old1 = null;
		if (isSpiro2) {
			old1 = X[3].getOtherAtom(prot[3]);
			storeData(mol, old1);
			mol.removeBond(X[3]);
		}

		//Step 1.4: fuse into selection molecule
		if (rep > 0 && fillSetSel != null) {
			fillSetSel.fuse(clone, false);
		}

		//Step 1.5: remove all atoms of the repeating part and add back edges if needed
		MoleculeGraph repeatingPart2 = null; 
		boolean isHeadReedCurrent = true;
		MolAtom reed2 = isTail2 ? null : prot[1];
		MolAtom reed1 = isSpiro2 ? prot[3] : null;
		MolAtom restoreEnd2 = null;
		MolAtom restoreEnd1 = null;
		MolBond backpattern1 = null;
		MolBond backpattern2 = null;
		int[] indexes1 = null;
		// With zero repetitions the whole unit is deleted, and the atoms on either side of it are
		// bridged by a clone of the crossing bond.
		if (rep == 0) {		//connect the edge of the repeating part if rep = 0.
			for (int i = clone.getAtomCount() - 1; i >= 0; i--) {
				mol.removeAtom(clone.getAtom(i));
			}
			if (!isTail2) {
				reed2 = X[0].getOtherAtom(prot[0]);
				restoreEnd2 = old2;
				if (isSpiro2) {
					reed1 = X[2].getOtherAtom(prot[2]);
					restoreEnd1 = old1;
				}
				// A bridge is only added when its two ends are different atoms, so no bond can
				// join an atom to itself. In the spiro case the first-pair end is also compared,
				// so the same pair is not bridged twice.
				if (reed2 != restoreEnd2 && (!isSpiro2 || reed1 != restoreEnd2)) {
					backpattern2 = X[1].cloneBond(reed2, restoreEnd2);
					backpattern2.setFlags(0, MolBond.STEREO1_MASK);
					backpattern2.setSetSeq(0);
				}
				if (reed1 != restoreEnd1 && reed1 != restoreEnd2) {
					backpattern1 = X[3].cloneBond(reed1, restoreEnd1);
					backpattern1.setFlags(0, MolBond.STEREO1_MASK);
					backpattern1.setSetSeq(0);
				}
				if(backpattern2 != null) {
					mol.add(backpattern2);
				}
				if(isSpiro2 && backpattern1 != null) {
					mol.add(backpattern1);
				}
			}
		}

		// Each round attaches one repetition, counting down from rep to 1. Rounds with i > 1 fuse
		// a fresh copy of the unit and bond it to the current end (reed2/reed1). The last round (i
		// == 1) closes the chain back to the original outer atom old2/old1. With rep = 3 this
		// makes two copies and adds three backpattern2 bonds.
		for (int i = rep; i > 0; i--) {
			if (i > 1) {
				getAtomIndexes(cloneatomIndexesFromCopy, clone, mol);
				repeatingPart2 = new Molecule();
				Molecule molloc = mol;
				if (molloc instanceof RgMolecule) {
					molloc = ((RgMolecule) molloc).getRoot();
				}
				// For an RgMolecule the atoms are copied from its root molecule.
				molloc.clonecopy(cloneatomIndexesFromCopy, repeatingPart2);
				if(!isTail2) {
					// The index maps are built once, from the first copy, and then reused. Every
					// copy is taken from the same clone, so all copies share the same atom layout.
					if (cloneatomIndexes == null) {
						int[] indexes2 = new int[repeatingPart2.getAtomCount()];
						for (int j = repeatingPart2.getAtomCount() - 1; j >= 0; j--) {
							// indexes2[o] is the index, within the copy, of the atom whose origin
							// index is o.
							indexes2[repeatingPart2.getAtom(j).getQPropAsInt(ORIGINDEX)] = j;
						}
						cloneatomIndexes = getAtomIndexes(prot, repeatingPart2, indexes2);
						moltailatomIndexes = getAtomIndexes(atoms2, repeatingPart2, indexes2);
						indexes1 = indexes2;
					}
				}
				if(!isTail2) {
					restoreEnd2 = isHeadReedCurrent ? repeatingPart2.getAtom(cloneatomIndexes[0]) : repeatingPart2
						.getAtom(moltailatomIndexes[0]);
				}
			} else {
				restoreEnd2 = old2;
			}
			
			if (!isTail2) {
				backpattern2 = isHeadReedCurrent ? X[1].cloneBond(reed2, restoreEnd2) : resultBundle[1].cloneBond(reed2,
					restoreEnd2);
				backpattern2.setFlags(0, MolBond.STEREO1_MASK);
				backpattern2.setSetSeq(0);
			}
			if(isSpiro2) {
				MolAtom end1;
				if (i > 1) {
					end1 = isHeadReedCurrent ? repeatingPart2.getAtom(cloneatomIndexes[2]) : repeatingPart2
					.getAtom(moltailatomIndexes[2]);
				} else {
					end1 = old1;				
				}
				backpattern1 = isHeadReedCurrent ? X[3].cloneBond(reed1, end1) : resultBundle[3].cloneBond(reed1, end1);
				backpattern1.setFlags(0, MolBond.STEREO1_MASK);
				backpattern1.setSetSeq(0);
			}

			if (i > 1) {
				if (!isTail2) {
					reed2 = isHeadReedCurrent ? repeatingPart2.getAtom(moltailatomIndexes[1]) : repeatingPart2
						.getAtom(cloneatomIndexes[1]);
				}
				if(isSpiro2) {
					reed1 = isHeadReedCurrent ? repeatingPart2.getAtom(moltailatomIndexes[3]) : repeatingPart2
							.getAtom(cloneatomIndexes[3]);
				}
				//copy the link node data to the crossing atoms of the copy
				if(!isTail2) {
					// Each copy's crossing atoms receive the original's link-node data, translated
					// to the copy's bonds, and are queued for restoreData.
					updateData(atoms2[0], clone, repeatingPart2.getAtom(moltailatomIndexes[0]), repeatingPart2,
						indexes1, atomsToTest);
					updateData(prot[1], clone, repeatingPart2.getAtom(cloneatomIndexes[1]), repeatingPart2,
						indexes1, atomsToTest);
					if(isSpiro2) {
						updateData(atoms2[2], clone, repeatingPart2.getAtom(moltailatomIndexes[2]), repeatingPart2,
								indexes1, atomsToTest);
						updateData(prot[3], clone, repeatingPart2.getAtom(cloneatomIndexes[3]), repeatingPart2,
								indexes1, atomsToTest);
					}
				}
				mol.fuse(repeatingPart2, false);
				if (fillSetSel != null) {
					fillSetSel.fuse(repeatingPart2, false);
				}
			}
			
			if (!isTail2) {
				mol.add(backpattern2);
				if(isSpiro2) {
					mol.add(backpattern1);
				}
			}
			// Flipping the flag alternates the orientation. Every second copy is entered from the
			// other side, and it is bonded with resultBundle's bonds instead of X's.
			isHeadReedCurrent = !isHeadReedCurrent;
		}

		// The stored link-node data is restored only when crossing bonds exist, because only then
		// was any data stored.
		if (!isTail2) {
			for (MolAtom a:atomsToTest) {
				restoreData(mol, a);
			}
			restoreData(mol, old2);

			//restore original data for last atom(s)
			if(old1 != null) {
				restoreData(mol, old1);
			}
		}
		// Null atoms are skipped when clearing the ORIGINDEX tags.
		for (int i = mol.getAtomCount() - 1; i >= 0; i--) {
			MolAtom a = mol.getAtom(i);
			if (a != null) {
				a.setQProp(ORIGINDEX, null);
			}
		}
	}
	
	/**
	 * Returns the index array corresponding to atoms in mg, 
	 * which is obtained from a copy, using origin index qprops.
	 * @param atoms array of atoms to locate
	 * @param mg molecule to work on
	 * @param originIndexes index in mg for each origin index
	 * @return index array
	 */
	private static int[] getAtomIndexes(MolAtom[] atoms, MoleculeGraph mg, int[] originIndexes) {
		int[] result = new int[atoms.length];
		for(int i = 0; i < atoms.length; i++) {
			result[i] = originIndexes[atoms[i].getQPropAsInt(ORIGINDEX)];
		}
		return result;
	}
	
	/**
	 * Fills result array with indexes of atoms of repeatingPart in mol.
	 * @param result result array with indexes 
	 * @param repeatingPart MoleculeGraph with atoms to find
	 * @param mol molecule to work on
	 */
	public static void getAtomIndexes(int[] result, MoleculeGraph repeatingPart, Molecule mol) { 
		for(int i = repeatingPart.getAtomCount() - 1;i>=0;i--) {
			result[i] = mol.indexOf(repeatingPart.getAtom(i));
		}
	}

	/**
	 * Returns the ligand of atom among the first two that is not a.
	 * @param atom
	 * @param a
	 * @return
	 */
	private static MolAtom getOtherLigand(MolAtom atom,MolAtom a) {
		// If the first ligand is a, the second is returned, so the atom needs at least two bonds
		// in that case.
		MolAtom alt = atom.getLigand(0);
		return (alt==a? atom.getLigand(1) : alt);
	}
	
	/**
	 * Creates a new helper atom for intermediate calculations
	 * @param setSeq Set sequence value
	 * @return
	 */
	public static MolAtom createHelperAtom(int setSeq) {
		MolAtom a = createHelperAtom();
		a.setSetSeq(setSeq);
		return a;
	}

	/**
	 * Creates a new helper atom for intermediate calculations
	 * @return
	 */
	public static MolAtom createHelperAtom() {
		MolAtom a = new MolAtom(131); 
		// A helper atom is recognised only by the presence of the HELPER qprop.
		a.setQProp(HELPER,"true");
		return a;
	}
	
	public static boolean isHelperAtom(MolAtom a) {
		return a.getQProp(HELPER) != null;
	}

	/**
	 * Splits bond by inserting atom c at the midpoint between its two atoms.
	 * @param parentMol molecule containing the bond
	 * @param bond bond to split
	 * @param c the inserted atom
	 * @param rgMol
	 */
	public static void splitBond(Molecule parentMol, MolBond bond, MolAtom c, RgMolecule rgMol) {
		MolAtom atom1 = bond.getAtom1();
		MolAtom atom2 = bond.getAtom2();
		
		// The inserted atom inherits only the base ring props that both ends of the bond carry.
		copyBaseRingProps(c,atom1, atom2);
		atom1.getLigandOrder(atom2);
		atom2.getLigandOrder(atom1);
		
		c.setXYZ((atom1.getX()+atom2.getX())/2
				,(atom1.getY()+atom2.getY())/2
				,(atom1.getZ()+atom2.getZ())/2);
		
		MolBond mb1 = cloneBond(bond,atom1,atom1,c);
		int sset = mb1.getSetSeq();
		// For example, a set sequence of 2 gives halves of 2 and 1, and a set sequence of 0 gives
		// 1 and 2.
		if (sset!=2) {	//every set sequence other than 2 becomes 1
			mb1.setSetSeq(1);
			sset = 1;
		}
		MolBond mb2 = cloneBond(bond,atom2,atom2,c);
		mb2.setSetSeq(3 - sset);		//the other half gets the opposite one
		MolAtom[] ligands1 = MolImportUtil.getLigandsInOrder(atom1);
		MolAtom[] ligands2 = MolImportUtil.getLigandsInOrder(atom2);
		parentMol.removeBond(bond);
		parentMol.add(mb1);
		parentMol.add(mb2);
		replace(ligands1,atom2,c);
		replace(ligands2,atom1,c);
		MolImportUtil.setLigandOrders(atom1, ligands1);
		MolImportUtil.setLigandOrders(atom2, ligands2);
	}
	
	/**
	 * Inverse operation of splitBond.
	 * @param parentMol  The parent molecule of atom.
	 * @param atom atom with 2 bonds to be deleted
	 * <br>NOT conserving indexes!!
	 */
	public static void unsplitBond(Molecule parentMol, MolAtom atom, RgMolecule rgMol) {
		assert atom.getBondCount()==2;
		MolAtom atom1 = atom.getLigand(0);
		MolAtom atom2 = atom.getLigand(1);
		// The ligand-order slots are read before the middle atom is removed. The new direct bond
		// then takes the same slot on each end.
		int lig1 = atom1.getLigandOrder(atom);
		int lig2 = atom2.getLigandOrder(atom);

		MolBond bond1 = atom.getBond(0);
		
		parentMol.removeAtom(atom);
		MolBond newBond = bond1.cloneBond(atom1, atom2);
		// The joined bond always gets set sequence 0, whatever the halves had.
		newBond.setSetSeq(0);
		parentMol.add(newBond);
		atom1.setLigandOrder(lig1, atom2);
		atom2.setLigandOrder(lig2, atom1);
	}

	/**
	 * Returns rGroup ids used explicitly or implicitely in rgroup.
	 * @param rgroup
	 * @param parentMol if null, only array containing rgroup is returned
	 * @return
	 */
	private static int[] getImpliedRgroupIDs(int rgroup, RgMolecule parentMol) {
		if (parentMol==null) {
			// The ids vector can hold the same id more than once.
			return new int[]{rgroup};
		}
		IntVector ids = new IntVector();
		ids.add(rgroup);
		getImpliedRgroupIDs(ids,rgroup,parentMol);
		return ids.toArray();
	}

	/**
	 * Sets on c the base ring properties that rNode and atom2 have in common.
	 * @param c
	 * @param rNode
	 * @param atom2
	 */
	private static void copyBaseRingProps(MolAtom c,MolAtom rNode,MolAtom atom2) {
		Set<String> qpropnames = getBaseRingPropNameSet(rNode);
		for (String pname : qpropnames) {
			if (atom2.getQProp(pname)!=null) {
				c.setQProp(pname, 1);
			}
		}
	}
	
	public static Set<String> getBaseRingPropNameSet(MolAtom rNode) {
		String[] allPropNames = rNode.getQPropNames();
		Set<String> set = new HashSet<String>(allPropNames.length);
		for (String pname:allPropNames) {
			if (pname.startsWith(BASE_RING_PROP)) {
				set.add(pname);
			}
		}
		return set;
	}

	/**
	 * Fills ids with the rgroup ids referenced by rgroupID, recursively.
	 * @param ids
	 * @param rgroupID
	 * @param parentMol
	 */
	private static void getImpliedRgroupIDs(IntVector ids, int rgroupID,RgMolecule parentMol) {
		int rgindex = parentMol.findRgroupIndex(rgroupID);
		if (rgindex != -1) {
    		int size = parentMol.getRgroupMemberCount(rgindex);
			for(int j=size-1;j>=0;--j) {
				Molecule rgmember = parentMol.getRgroupMember(rgindex,j);
				for(int k = rgmember.getAtomCount()-1;k>=0;k--) {
					MolAtom atom = rgmember.getAtom(k);
					
					if(atom.getAtno() == 134) { //If we found an R-node, 
						int newrgroup = atom.getRgroup(); //get it's R-group 
						ids.add(newrgroup); 			//and add it to the new rgroups.
						getImpliedRgroupIDs(ids,newrgroup,parentMol);
					}
				}
			}
		}
	}
	
	/**
	 * Called before r-node atom of rgmolecule is replaced.
	 * - Saves link node properties
	 * @param a atom to process
	 */
	private static void storeData(Molecule mol, MolAtom a) {
		// Data is keyed on bond objects, not indexes, so it stays valid while atoms and bonds are
		// removed or added. Atoms that are not link nodes are left untouched.
		if (a.isLinkNode()) {
			a.setQProp(LINKNODE_ALLBONDS,getBonds(a));
			a.setQProp(LINKNODE_OUTERBONDS,new MolBond[] {a.getBond(a.getLinkNodeOuterAtom(0)), a.getBond(a.getLinkNodeOuterAtom(1))});
			a.setQProp(LINKNODE_REPETITIONS,new int[] {a.getMinRepetitions(), a.getMaxRepetitions()});
		}
	}
	
	/**
	 * Updates stored link node data after repeating unit insertion.
	 * @param linkNode original link node atom
	 * @param oldMol original molecule
	 * @param clone special clone of the link node
	 * @param newMol new molecule
	 * @param indexes original indexes at the repeating unit
	 */
	private static void updateData(MolAtom linkNode,MoleculeGraph oldMol,MolAtom clone, MoleculeGraph newMol, int[] indexes, ArrayList<MolAtom> atomsToTest) {
		// Outer and all-bond data are translated only when present. Repetitions are copied even
		// when absent, and the clone is always queued for restoreData.
		MolBond[] bonds = (MolBond[])linkNode.getQProp(LINKNODE_OUTERBONDS);
		if (bonds!=null) {
			MolBond[] origBonds = (MolBond[])linkNode.getQProp(LINKNODE_ALLBONDS);
			MolBond[] newOuterBonds = transformBondData(bonds,oldMol,newMol,indexes);
			MolBond[] newAllBonds = transformBondData(origBonds,oldMol,newMol,indexes);
			clone.setQProp(LINKNODE_OUTERBONDS,newOuterBonds);
			clone.setQProp(LINKNODE_ALLBONDS,newAllBonds);
		}
		clone.setQProp(LINKNODE_REPETITIONS,linkNode.getQProp(LINKNODE_REPETITIONS));
		atomsToTest.add(clone);
	}
	
	/**
	 * For the updateData method.
	 * @param old
	 * @param oldMol
	 * @param newMol
	 * @param indexes
	 */
	private static MolBond[] transformBondData(MolBond[] old, MoleculeGraph oldMol, MoleculeGraph newMol, int[] indexes) {
		MolBond[] newbonds = new MolBond[old.length];
		for (int i=0;i<newbonds.length;++i) {
			// A bond with either atom outside oldMol stays null in the result.
			int index1 = oldMol.indexOf(old[i].getAtom1());
			if (index1!=-1) {
				int index2 = oldMol.indexOf(old[i].getAtom2());
				if (index2!=-1) {
					newbonds[i] = newMol.getAtom(indexes[index1]).getBondTo(newMol.getAtom(indexes[index2]));
				}
			}
		}
		return newbonds;
	}

	/**
	 * called when linknode has been re-inserted into mol.
	 * - Restores link node properties and removes qprops
	 * @param a
	 */
	private static void restoreData(Molecule mol, MolAtom a) {
		MolBond[] outerBonds = (MolBond[])a.getQProp(LINKNODE_OUTERBONDS);
		if (outerBonds!=null) {
			MolBond[] allBonds = (MolBond[])a.getQProp(LINKNODE_ALLBONDS);
			int newIndex = -1;
			a.setLinkNodeOuterAtom(0,-1);
			a.setLinkNodeOuterAtom(1,-1);
			// The outer slots are reassigned by matching bond identity. A bond that was not among
			// the stored bonds is a new one and takes the first outer slot left empty.
			for (int i=a.getBondCount()-1;i>=0;--i) {
				MolBond mb = a.getBond(i);
				if (mb==outerBonds[0]) {
					a.setLinkNodeOuterAtom(0,i);
				} else if (mb==outerBonds[1]) {
					a.setLinkNodeOuterAtom(1,i);
				} else {
					if (indexOf(allBonds,mb)==-1) {		//new bond, replaces a missing outer bond
						newIndex = i;
					}
				}
			}
			if (newIndex!=-1) {
				if (a.getLinkNodeOuterAtom(0)==-1) {
					a.setLinkNodeOuterAtom(0,newIndex);
				} else if (a.getLinkNodeOuterAtom(1)==-1) {
					a.setLinkNodeOuterAtom(1,newIndex);
				}
			}
			// The stored repetition range is put back, and all three qprops are removed.
			int[] reps = (int[])a.getQProp(LINKNODE_REPETITIONS);
			a.setMinRepetitions(reps[0]);
			a.setMaxRepetitions(reps[1]);
			
			a.setQProp(LINKNODE_OUTERBONDS,null);
			a.setQProp(LINKNODE_ALLBONDS,null);
			a.setQProp(LINKNODE_REPETITIONS,null);
		}
	}

	/**
	 * Returns index of item in array
	 * @param array
	 * @param item
	 * @return index of array or -1 if item not found in array
	 */
	private static<T> int indexOf(T[] array, T item) {
		for (int i=0;i<array.length;++i) {
			if (array[i]==item) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Returns if bond in array
	 * @param array
	 * @param bond
	 * @return
	 */
	private static boolean containsBond(MolBond[] array, MolBond bond) {
		for (int i=0;i<array.length;++i) {
			if (bond == array[i]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the bonds of atom.
	 * @param atom
	 * @return
	 */
	private static MolBond[] getBonds(MolAtom atom) {
		MolBond[] bonds = new MolBond[atom.getBondCount()];
		for (int i=0;i<bonds.length;++i) {
			bonds[i] = atom.getBond(i);
		}
		return bonds;
	}
	
	/**
	 * Keeps only the r-group definitions referenced from the root structure,
	 * directly or through other r-group members, and returns the simplified molecule.
	 * @param rgMol
	 * @return the root if there are no r-groups, else the simplified trimmed molecule
	 */
	public static Molecule fixRgroupDefs(RgMolecule rgMol) {	
		// With no r-groups the root is returned unchanged.
		if (rgMol.getRgroupCount()==0) {
			return rgMol.getRoot();
		}
		IntVector withLiveAttachments = new IntVector();		
		for (int i=rgMol.getAtomCount()-1;i>=0;--i) {
			MolAtom a = rgMol.getAtom(i);
			if (a.getAtno()==134) {
				int index = rgMol.findRgroupIndex(a.getRgroup());
				if (index!=-1 && !withLiveAttachments.contains(index)) {
					withLiveAttachments.addElement(index);
				}
			}
		}
		// Groups referenced through members are added by the recursive call. The contains check
		// there stops cycles between r-groups.
		int size = withLiveAttachments.size();	//changes its size below...
		for (int i0=0;i0<size;++i0) {
			addReferencedRgroupIndexes(withLiveAttachments.elementAt(i0),withLiveAttachments,rgMol);
		}
		RgMolecule trimmedRgMol = (RgMolecule)rgMol.newInstance();
		size = withLiveAttachments.size();
		for (int i=0;i<size;++i) {
			int rgindex = withLiveAttachments.elementAt(i);
			int id = rgMol.getRgroupId(rgindex);
			int size1 = rgMol.getRgroupMemberCount(rgindex);
			for (int j=0;j<size1;++j) {
				trimmedRgMol.addRgroup(id, rgMol.getRgroupMember(rgindex, j));
			}
		}
		
		// Only the collected r-group definitions are copied, and then the root is fused in.
		trimmedRgMol.fuse(rgMol.getRoot(), false);
		return trimmedRgMol.getSimplifiedMolecule();
	}

	/**
	 * Call with a withLiveAttachments element. Adds further dependent rgroup indexes
	 * @param rgindex
	 * @param rgMol
	 */
	private static void addReferencedRgroupIndexes(int rgindex, IntVector withLiveAttachments, RgMolecule rgMol) {
		int size = rgMol.getRgroupMemberCount(rgindex);
		for (int j=size-1;j>=0;--j) {
			Molecule refinedRgMol = rgMol.getRgroupMember(rgindex, j);
			for (int k=refinedRgMol.getAtomCount()-1;k>=0;--k) {
				MolAtom atom = refinedRgMol.getAtom(k);
				if (atom.getAtno()==134) {
					int index = rgMol.findRgroupIndex(atom.getRgroup());
					if (index!=-1 && !withLiveAttachments.contains(index)) {
						withLiveAttachments.addElement(index);
						addReferencedRgroupIndexes(index,withLiveAttachments,rgMol);
					}
				}
			}
		}
	}

	
	/**
	 * Returns multicenter sgroups of passed molecular graph.
	 * @param mol MoleculeGraph to process
	 * @return
	 */
	public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol) {
		return getMulticenterSgroups(mol, null);
	}
	
	/**
	 * Returns multicenter sgroups of passed molecular graph containing atom,
	 * or all of them if atom is null.
	 * @param mol MoleculeGraph to process
	 * @return
	 */
	public static MulticenterSgroup[] getMulticenterSgroups(Molecule mol, MolAtom atom) {
		ArrayList<Sgroup> list = new ArrayList<Sgroup> (mol.getSgroupCount());
		for (int i=mol.getSgroupCount()-1;i>=0;--i) {
			Sgroup sgr = mol.getSgroup(i);
			if (sgr.getType() == 14 
					&& (atom == null || sgr.hasAtom(atom) || ((MulticenterSgroup) sgr).getCentralAtom() == atom)
				) {
				list.add(sgr);
			}
		}
		MulticenterSgroup[] result = new MulticenterSgroup[list.size()];
		list.toArray(result);
		return result;
	}
	
	/**
	 * Returns if molecule is Markush or not
	 * @param mol
	 * @return
	 */
	public static boolean isMarkushMolecule(Molecule mol) {
		//some immediate conditions
		if ((mol instanceof RgMolecule) && ((RgMolecule)mol).getRgroupCount()>0) {
			return true;
		}
		int atomCount = mol.getAtomCount();
		for (int i=0;i<atomCount;++i) {
			MolAtom atom = mol.getAtom(i);
			int atno = atom.getAtno();
			if (atno==128 || atom.isLinkNode()) {
				return true;
			}
		}
		int bondCount = mol.getBondCount();
		for (int i=0;i<bondCount;++i) {
			MolBond bond = mol.getBond(i);
			int type = bond.getType();
			// A type with more than one expansion makes the molecule Markush. The type must be in
			// 0..15, or the table lookup throws.
			if (ExpansionUtil.BOND_TYPES[type].length!=1) {
				return true;
			}
			// Bonds of type 9 are exempt from the atom-number-137 check.
			if (type!=9) {
				if (bond.getAtom1().getAtno()==137 || bond.getAtom2().getAtno()==137) {
					return true;
				}
			}
		}
		//then homologies
		if (HomologyConstants.containsHomology(mol)) {
			return true;
		}
		//then repeating units
		if(RepeatingUnitEnumerator.findRepeatingUnit(mol) != -1) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns if molecule is Markush apart from its homology groups.
	 * @param mol the molecule
	 * @return true if it has R-group definitions, atom or bond lists, link nodes, position
	 * variation or repeating units
	 */
	public static boolean isMarkushMoleculeExceptHomology(Molecule mol) {
		return isMarkush(mol, true);
	}

	/**
	 * Returns if molecule is Markush apart from its homology groups and R-group definitions.
	 * @param mol the molecule
	 * @return true if it has atom or bond lists, link nodes, position variation or repeating units
	 */
	public static boolean isMarkushMoleculeExceptHomologyAndRgroup(Molecule mol) {
		return isMarkush(mol, false);
	}

	/** The tests of isMarkushMolecule but the homology one, R-group definitions if asked. */
	private static boolean isMarkush(Molecule mol, boolean rgroups) {
		if (rgroups && (mol instanceof RgMolecule) && ((RgMolecule)mol).getRgroupCount()>0) {
			return true;
		}
		for (int i=0;i<mol.getAtomCount();++i) {
			MolAtom atom = mol.getAtom(i);
			if (atom.getAtno()==128 || atom.isLinkNode()) {
				return true;
			}
		}
		for (int i=0;i<mol.getBondCount();++i) {
			MolBond bond = mol.getBond(i);
			if (isBondList(bond) || (bond.getType()!=MolBond.COORDINATE
					&& (bond.getAtom1().getAtno()==137 || bond.getAtom2().getAtno()==137))) {
				return true;
			}
		}
		return containsRepeatingUnit(mol);
	}

	/**
	 * Returns if a bond stands for more than one bond type (a bond list).
	 * @param bond the bond
	 * @return true if its type expands to several types
	 */
	public static boolean isBondList(MolBond bond) {
		return ExpansionUtil.BOND_TYPES[bond.getType()].length!=1;
	}

	/**
	 * Returns if molecule has a link node.
	 * @param mol the molecule
	 * @return true if one of its atoms is a link node
	 */
	public static boolean containsLinkNode(Molecule mol) {
		for (int i=0;i<mol.getAtomCount();++i) {
			if (mol.getAtom(i).isLinkNode()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns if molecule has a repeating unit.
	 * @param mol the molecule
	 * @return true if it has a repeating unit S-group
	 */
	public static boolean containsRepeatingUnit(Molecule mol) {
		return RepeatingUnitEnumerator.findRepeatingUnit(mol) != -1;
	}

	/**
	 * Returns if molecule has a multicenter S-group.
	 * @param mol the molecule
	 * @return true if it has one
	 */
	public static boolean containsMulticenter(Molecule mol) {
		return getMulticenterSgroups(mol).length > 0;
	}

	/**
	 * Prints the trimmed form of each input molecule in mrv format.
	 * If the first argument contains no '.', it is taken as options ("f": fix r-group definitions).
	 */
	public static void main(String[] args) throws Exception {
		int first = 0;
		String options = "f";
		// The first argument is treated as options only when it has no '.'. The method needs at
		// least one argument.
		if (args[0].indexOf(".") == -1) {
			first = 1;
			options = args[0].toLowerCase();
		}
		for (int i = first; i < args.length; i++) {
			Molecule mol = ConfigUtils.getQueryMolecule(args[i]);
			Object[] result = null;
			if (!(mol instanceof RgMolecule)) {
				System.err.println("A molecule containing Rgroups should be the input.");
				return;
			}
			RgMolecule rgMol = (RgMolecule)mol;
			if (options.contains("f")) {
				RgMolecule fixedRgMol = (RgMolecule)fixRgroupDefs(rgMol);
				System.out.println(fixedRgMol.toFormat("mrv"));
			}
		}
	}

}
