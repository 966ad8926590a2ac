/*
 * Helpers that prepare a Markush structure for expansion graphs: they reject unsupported
 * constructs, tag atoms with their index, and create or adjust attachment atoms (atomic number
 * 138) on fragments. Each attachment stores candidate bond types under the BOND_CONV_NONE and
 * BOND_CONV_DUPLICATE properties, plus BOND_CONV_SINGLE when the bond may become single.
 * setParameters later picks one of these tags by the conversion mode and writes the stored type
 * onto the bond. convertAttachmentBonds and addMissingAttachments fill these properties for
 * R-group members, using the matching R-atom bond found through the attachment point order.
 */
package beldetia.markush.graph;

import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;

public class ExpansionGraphUtil {

    /**
     * True for bond types 0, 5, 6 and 7; every other type, including 1, gives false. Callers
     * reject these types on link and crossing bonds and, in mode 1, replace them with single
     * bonds.
     */
    public static boolean isBondList(MolBond bond) {
	int type = bond.getType();
	switch (type) {
	case 0:
	case 5:
	case 6:
	case 7:
	    return true;
	default:
	    return false;
	}
    }

    /**
     * Finds the neighbour across the bond so the new attachment sits at its coordinates; if atom
     * is on neither end, n stays null and the attachment keeps its default position. The bond
     * keeps its type and is not marked single-capable.
     */
    public static void addAttachment(MolAtom atom, MolBond bond, MoleculeGraph g) {
	MolAtom n = null;
	if (bond.getAtom1() == atom)
	    n = bond.getAtom2();
	else if (bond.getAtom2() == atom)
	    n = bond.getAtom1();
	addAttachment(atom, bond, bond.getType(), false, g, n);
    }

    /**
     * Appends an atno-138 attachment to g, numbered one past what MolImportUtil.countAttachments
     * reports, and bonds it to atom with a clone of bond set to bondType. Both NONE and DUPLICATE
     * tags get the original bond's type, not bondType. Example: a type-5 bond passed with bondType
     * 1 gives a single bond whose attachment stores 5 under both tags, so setParameters in mode 0
     * turns it back to 5.
     */
    public static void addAttachment(MolAtom atom, MolBond bond, int bondType, boolean singleCapable, MoleculeGraph g, MolAtom n) {
	int attachmentCount = MolImportUtil.countAttachments(g);
	MolAtom attachment = new MolAtom(138);
	// Same -1 that setAtomIndexProperties gives every atno-138 atom.
	attachment.putProperty("MARKUSH_ATOM_INDEX", -1);
	if (n != null)
	    attachment.setXYZ(n.getX(), n.getY(), n.getZ());
	attachment.setRgroupAttachmentPointOrder(attachmentCount + 1);
	g.add(attachment);
	MolBond cloned = bond.cloneBond(atom, attachment);
	cloned.setType(bondType);
	g.add(cloned);
	setAttachmentBondProperties(attachment, bond.getType());
	// The flag goes on the attachment, where setParameters reads it.
	if (singleCapable)
	    attachment.putProperty("BOND_CONV_SINGLE", 1);
    }

    /**
     * Stores the attachment bond's own type as the NONE choice and the matching R-atom bond's type
     * as the DUPLICATE choice.
     */
    public static void setAttachmentBondProperties(MolAtom atom, MolBond bond, MolBond ligandBond) {
	setAttachmentBondProperties(atom, bond.getType(), ligandBond.getType());
    }

    public static void setAttachmentBondProperties(MolAtom atom, int noneType) {
	setAttachmentBondProperties(atom, noneType, noneType);
    }

    /**
     * Overwrites earlier values, so the last call for an atom wins.
     */
    public static void setAttachmentBondProperties(MolAtom atom, int noneType, int duplicateType) {
	atom.putProperty("BOND_CONV_NONE", noneType);
	atom.putProperty("BOND_CONV_DUPLICATE", duplicateType);
    }

    /**
     * Modes 0, 1 and 2 select the NONE, SINGLE and DUPLICATE tag. Each bond with an atno-138 end
     * takes the type stored under that tag; an attachment without the tag leaves its bond
     * unchanged. Example: in mode 1 an attachment with BOND_CONV_SINGLE=1 gets a single bond,
     * while one never marked single-capable keeps its type. If both ends are attachments, atom2's
     * value is applied last.
     */
    public static void setParameters(MoleculeGraph mol, ExpansionGraphParameters params) {
	int bondConv = params.getAttachmentBondConversion();
	String bondTypeTag = null;
	switch (bondConv) {
	case 0:
	    bondTypeTag = "BOND_CONV_NONE";
	    break;
	case 1:
	    bondTypeTag = "BOND_CONV_SINGLE";
	    break;
	case 2:
	    bondTypeTag = "BOND_CONV_DUPLICATE";
	    break;
	}
	for (int i = mol.getBondCount() - 1; i >= 0; --i) {
	    MolBond b = mol.getBond(i);
	    for (int a = 1; a <= 2; ++a) {
		MolAtom atom = a == 1 ? b.getAtom1() : b.getAtom2();
		if (atom.getAtno() != 138)
		    continue;
		Integer bondType = (Integer)atom.getProperty(bondTypeTag);
		if (bondType != null) {
		    b.setType(bondType);
		}
	    }
	}
    }

    /**
     * Throws UnsupportedMarkushException at the first unsupported construct; the R-atom ligand
     * check runs only for RgMolecule input.
     */
    public static void checkMarkush(Molecule mol) throws UnsupportedMarkushException {
	checkCrossingBonds(mol);
	checkMulticenters(mol);
	if (mol instanceof RgMolecule)
	    checkMultipleRAtomLigands((RgMolecule)mol);
    }

    private static void checkCrossingBonds(Molecule mol) throws UnsupportedMarkushException {
	// Indexes up to the graph union's atom count rather than the root's; messages report the index
	// as a + 1.
	for (int a = mol.getGraphUnion().getAtomCount() - 1; a >= 0; --a) {
	    MolAtom atom = mol.getAtom(a);
	    if (atom.isLinkNode()) {
		int linkBondType = -1;
		// A link node has up to two outer bonds (index -1 when absent); neither may be a bond-list
		// type and, when both exist, their types must match. Example: outer bonds of types 1 and 2
		// throw, types 1 and 1 pass.
		for (int o = 0; o < 2; ++o) {
		    int idx = atom.getLinkNodeOuterAtom(o);
		    if (idx == -1)
			continue;
		    MolBond b = atom.getBond(idx); 
		    if (isBondList(b)) {
			throw new UnsupportedMarkushException("Link atom with bond list link bond is not supported (atom " + (a + 1) + ").");
		    }
		    if (linkBondType == -1) {
			linkBondType = b.getType();
		    } else if (linkBondType != b.getType()) {
			throw new UnsupportedMarkushException("Link atom with different link bond types is not supported (atom " + (a + 1) + ").");
		    }
		}
	    }
	}
	for (int s = mol.getSgroupCount() - 1; s >= 0; --s) {
	    Sgroup sg = mol.getSgroup(s);
	    // Type 2 sgroups get the same rule over their crossing bonds, every crossing bond being
	    // compared with the first one's type.
	    if (sg.getType() == 2) {
		int linkBondType = -1;
		MolBond crossing[] = sg.findCrossingBonds();
		for (int i = 0; i < crossing.length; ++i) {
		    if (isBondList(crossing[i])) {
			throw new UnsupportedMarkushException("Repeating unit with bond list crossing bond is not supported.");
		    }
		    if (linkBondType == -1) {
			linkBondType = crossing[i].getType();
		    } else if (linkBondType != crossing[i].getType()) {
			throw new UnsupportedMarkushException("Repeating unit with different crossing bond types is not supported.");
		    }
		}
	    }
	}
    }

    /**
     * Type 14 sgroups are cast to MulticenterSgroup. Inside one, an atno-134 atom whose R-group is
     * defined is rejected, as is a link node whose outer neighbour is also in the sgroup; the
     * R-group test runs only when mol is an RgMolecule.
     */
    private static void checkMulticenters(Molecule mol) throws UnsupportedMarkushException {
	RgMolecule rgMol = mol instanceof RgMolecule ? (RgMolecule)mol : null;
	for (int s = mol.getSgroupCount() - 1; s >= 0; --s) {
	    if (mol.getSgroup(s).getType() != 14)
		continue;
	    MulticenterSgroup mcSg = (MulticenterSgroup)mol.getSgroup(s);
	    for (int c = mcSg.getAtomCount() - 1; c >= 0; --c) {
		MolAtom atom = mcSg.getAtom(c);
		if (rgMol != null) {
		    if (atom.getAtno() == 134 && rgMol.findRgroupIndex(atom.getRgroup()) != -1)
			throw new UnsupportedMarkushException("R-group within multicenter is not supported.");
		}
		if (atom.isLinkNode()) {
		    int a1 = atom.getLinkNodeOuterAtom(0);
		    int a2 = atom.getLinkNodeOuterAtom(1);
		    if ((a1 != -1 && mcSg.indexOf(atom.getLigand(a1)) != -1) ||
			(a2 != -1 && mcSg.indexOf(atom.getLigand(a2)) != -1)) {
			throw new UnsupportedMarkushException("Link atom within multicenter is not supported.");
		    }
		}
	    }
	}
    }

    /**
     * All atno-134 atoms naming the same defined R-group must carry identical bond types in ligand
     * order; the first atom met for each group sets the reference. Atoms whose R-group has no
     * definition are skipped.
     */
    private static void checkMultipleRAtomLigands(RgMolecule mol) throws UnsupportedMarkushException {
	Hashtable<Integer, int[]> rbonds = new Hashtable<Integer, int[]>();
	for (int a = mol.getGraphUnion().getAtomCount() - 1; a >= 0; --a) {
	    MolAtom atom = mol.getAtom(a);
	    if (atom.getAtno() != 134)
		continue;
	    int rg = atom.getRgroup();
	    if (mol.findRgroupIndex(rg) == -1)
		continue;
	    int[] types = rbonds.get(rg);
	    if (types == null) {
		rbonds.put(rg, getBondTypesInOrder(atom));
	    } else if (!Arrays.equals(types, getBondTypesInOrder(atom))) {
		throw new UnsupportedMarkushException("Multiple R-atoms: R" + rg + " with different R-ligand bond types are not supported.");
	    }
	}
    }

    /**
     * Puts each bond type at its ligand order minus one, so arrays compare by attachment order
     * rather than bond storage order. Example: bonds stored as types 1 and 2 whose ligands have
     * orders 2 and 1 give [2, 1]. Requires ligand orders running from 1 to the bond count.
     */
    private static int[] getBondTypesInOrder(MolAtom atom) {
	int[] result = new int[atom.getBondCount()];
	for (int i = 0; i < result.length; ++i) {
	    MolAtom ligand = atom.getLigand(i);
	    result[atom.getLigandOrder(ligand) - 1] = atom.getBond(i).getType();
	}
	return result;
    }

    /**
     * Stores each atom's graph-union index as MARKUSH_ATOM_INDEX, or -1 for atno-138 attachment
     * atoms.
     */
    public static void setAtomIndexProperties(Molecule mol) {
	for (int a = mol.getGraphUnion().getAtomCount() - 1; a >= 0; --a) {
	    MolAtom atom = mol.getAtom(a);
	    atom.putProperty("MARKUSH_ATOM_INDEX", atom.getAtno() == 138 ? -1 : a);
	}
    }

    /**
     * Handles bonds whose parent is not the root and that touch an attachment atom. Each such
     * attachment records its own bond type (NONE) and the matching R-atom bond type (DUPLICATE);
     * without a matching R-atom bond, the bond's own type fills both. The bond is then rewritten
     * by mode: 0 leaves it, 1 makes bond-list types single, 2 copies the R-atom bond's type.
     */
    public static void convertAttachmentBonds(RgMolecule mol, int attachmentBondConversion) {
	Molecule root = mol.getRoot(); 
	for (int b = mol.getGraphUnion().getBondCount() - 1; b >= 0; --b) {
	    MolBond bond = mol.getBond(b);
	    if (bond.getParent() == root)
		continue;
	    MolAtom atom1 = bond.getAtom1();
	    MolAtom atom2 = bond.getAtom2();
	    if (atom1.getAtno() != 138 && atom2.getAtno() != 138)
		continue;
	    MolBond ligandBond = getRBond(mol, bond);
	    if (ligandBond == null)
		ligandBond = bond;
	    if (atom1.getAtno() == 138)
		ExpansionGraphUtil.setAttachmentBondProperties(atom1, bond, ligandBond);
	    if (atom2.getAtno() == 138)
		ExpansionGraphUtil.setAttachmentBondProperties(atom2, bond, ligandBond);
	    switch (attachmentBondConversion) {
	    case 0 :
		break;
	    case 1 :
		if (ExpansionGraphUtil.isBondList(bond))
		    bond.setType(1);
		break;
	    case 2 :
		if (ligandBond.getType() != bond.getType())
		    bond.setType(ligandBond.getType());
		break;
	    }
	}
    }

    /**
     * Single-atom R-group members get one attachment per bond of their R-atom, numbered by that
     * bond's ligand order; larger members are skipped. Example: an R-atom with a type-5 bond
     * (order 1) and a type-1 bond (order 2) in mode 1 gives two single attachment bonds, the first
     * storing 5 and marked single-capable.
     */
    public static void addMissingAttachments(RgMolecule mol, int attachmentBondConv) {
	for (int r = mol.getRgroupCount() - 1; r >= 0; --r) {
	    for (int f = mol.getRgroupMemberCount(r) - 1; f >= 0; --f) {
		Molecule fragment = mol.getRgroupMember(r, f);
		if (fragment.getAtomCount() != 1)
		    continue;
		MolAtom fragAtom = fragment.getAtom(0);
		MolAtom rAtom = getRAtom(mol, fragAtom);
		if (rAtom == null)
		    continue;
		for (int i = rAtom.getBondCount() - 1; i >= 0; --i) {
		    MolAtom ligand = rAtom.getLigand(i);
		    MolBond ligandBond = rAtom.getBond(i);
		    int order = rAtom.getLigandOrder(ligand);
		    boolean ligandBondList = isBondList(ligandBond);
		    MolAtom attachment = MolImportUtil.addCleanedRgroupAttachmentPoint(fragAtom, order, (attachmentBondConv == 1 && ligandBondList) ? 1 : ligandBond.getType());
		    attachment.putProperty("MARKUSH_ATOM_INDEX", -1);
		    ExpansionGraphUtil.setAttachmentBondProperties(attachment, ligandBond.getType());
		    if (ligandBondList) {
			attachment.putProperty("BOND_CONV_SINGLE", 1);
		    }
		}
	    }
	}
    }

    /**
     * Takes the atno-138 end (atom1 if it qualifies, else atom2), finds the R-atom of the R-group
     * holding it, and returns that R-atom's bond whose ligand order equals the attachment point
     * order; null when there is no R-atom or no bond at that order.
     */
    private static MolBond getRBond(RgMolecule mol, MolBond bond) {
	MolAtom atom = bond.getAtom1().getAtno() == 138 ? bond.getAtom1() : bond.getAtom2();
	MolAtom rAtom = getRAtom(mol, atom);
	if (rAtom == null)
	    return null;
	int rbondOrder = atom.getRgroupAttachmentPointOrder();
	for (int i = rAtom.getBondCount() - 1; i >= 0; --i) {
	    if (rAtom.getLigandOrder(rAtom.getLigand(i)) == rbondOrder) {
		return rAtom.getBond(i);
	    }
	}
	return null;
    }

    /**
     * Returns the lowest-indexed atno-134 atom whose R-group id equals the group containing atom,
     * or null when atom is in no R-group or no such atom exists.
     */
    private static MolAtom getRAtom(RgMolecule mol, MolAtom atom) {
	int rgroup = mol.rgroupIdOf(atom);
	if (rgroup == -1)
	    return null;
	for (int a = 0, cnt = mol.getGraphUnion().getAtomCount(); a < cnt; ++a) {
	    MolAtom rAtom = mol.getAtom(a);
	    if (rAtom.getAtno() != 134)
		continue;
	    if (rAtom.getRgroup() == rgroup) {
		return rAtom;
	    }
	}
	return null;
    }

    /**
     * Scans the selection's own bonds in order instead of the atom's bond list, so bonds of atom
     * that mol does not hold are left out.
     */
    public static MolBond[] getBonds(SelectionMolecule mol, MolAtom atom) {
	ArrayList<MolBond> list = new ArrayList<MolBond>();
	for (int b = 0, cnt = mol.getBondCount(); b < cnt; ++b) {
	    MolBond bond = mol.getBond(b);
	    if (bond.getAtom1() == atom || bond.getAtom2() == atom)
		list.add(bond);
	}
	return list.toArray(new MolBond[list.size()]);
    }

}
