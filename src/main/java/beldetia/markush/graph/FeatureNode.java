/*
 * Expands one Markush feature into the alternative fragments it can stand for, each wrapped in a
 * StructureNode. The constructor builds the whole list at once from the feature type: one fragment
 * per element of an atom list, a link-node part, one fragment per possible multicenter attachment
 * atom, a part around an sgroup's crossing bonds, or the members of an R-group. Attachment atoms
 * come from ExpansionGraphUtil, and propagateParameters passes settings down to every node.
 */
package beldetia.markush.graph;

import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;

public class FeatureNode extends Node {

    private MarkushFeature feature = null;
    private StructureNode[] structureNodes = null;

    FeatureNode(MarkushFeature feature, ExpansionData data, SelectionMolecule ref) {
	this.feature = feature;
	init(data, ref);
    }

    /**
     * Unknown feature types leave an empty array rather than null.
     */
    private void init(ExpansionData data, SelectionMolecule ref) {
        ArrayList<StructureNode> result = new ArrayList<StructureNode>();
	switch (feature.getType()) {
	case 1:
	    {
		// One single-atom fragment per element of the atom's list: the atom is cloned with that
		// atomic number and gets an attachment for each bond ref holds. Example: a three-element
		// list on an atom with two bonds in ref gives three nodes of three atoms each.
		int a = feature.getData();
		MolAtom atom = data.markush.getAtom(a);
                MolBond[] bonds = ExpansionGraphUtil.getBonds(ref, atom);
		int atoms[] = atom.getList();
		int bondConv = data.params.getAttachmentBondConversion();
		for (int i = 0; i < atoms.length; ++i) {
		    Molecule mol1 = new Molecule();
		    MolAtom _atom1 = (MolAtom)atom.clone();
		    _atom1.setAtno(atoms[i]);
		    mol1.add(_atom1);
		    for (int bi = 0; bi < bonds.length; ++bi) {
			MolBond bond = bonds[bi];
			MolAtom n = bond.getOtherAtom(atom);
			ExpansionGraphUtil.addAttachment(_atom1, bond, (bondConv == 1 && ExpansionGraphUtil.isBondList(bond)) ? 1 : bond.getType(), true, mol1, n);
		    }
		    StructureNode node = new StructureNode(mol1, data);
		    result.add(node);
		}
		break;
	    }
	case 3:
	    {
		// Adds attachments to the prebuilt part for each outer bond the link node has, giving a
		// single node.
		MoleculeGraph mol1 = data.feature2part.get(feature);
		int a = feature.getData();
		MolAtom atom = data.markush.getAtom(a);
		for (int o = 0; o < 2; ++o) {
		    int idx = atom.getLinkNodeOuterAtom(o);
		    if (idx == -1)
			continue;
		    ExpansionGraphUtil.addAttachment(atom, atom.getBond(idx), mol1);
		}
		StructureNode node = new StructureNode(mol1, data);
		result.add(node);
		break;
	    }
	case 4:
	    {
		int d = feature.getData();
		int atomCount = data.markush.getGraphUnion().getAtomCount();
		int varIdx = MarkushFeature.calcVariableAtomIndex(d, atomCount);
		int fixedIdx = MarkushFeature.calcFixedAtomIndex(d, atomCount);
		MolAtom varAtom = data.markush.getAtom(varIdx);
		MolAtom fixedAtom = data.markush.getAtom(fixedIdx);
		MolBond bond = varAtom.getBondTo(fixedAtom);
		int bondType = bond.getType();
		boolean singleCapable = false;
		// The bond may become single unless the fixed atom has atomic number 137 and a higher
		// index than the variable atom; only single-capable bonds are made single here in mode 1.
		if (fixedAtom.getAtno() != 137 || varIdx < fixedIdx) {
		    singleCapable = true;
		    if (data.params.getAttachmentBondConversion() == 1)
			bondType = 1;
		}
		MulticenterSgroup sgroup = data.markush.findContainingMulticenterSgroup(varAtom);
		MarkushSelectionMolecule mcPart = new MarkushSelectionMolecule();
		MolAtom[] mcAtoms = sgroup.getSgroupGraph().getAtomArray();
		mcPart.fuse(sgroup.getSgroupGraph());
		// one structure for each possible attachment atom of the multicenter
		for (int i = 0; i < mcAtoms.length; ++i) {
		    // Each copy gets attachments for bonds leaving the multicenter graph, then one more
		    // from the i-th atom toward the fixed atom, placed at the fixed atom's coordinates.
		    MarkushSelectionMolecule mol1 = new MarkushSelectionMolecule();
		    mol1.fuse(mcPart);
		    addAttachments(mol1, data.markush);
		    ExpansionGraphUtil.addAttachment(mcAtoms[i], bond, bondType, singleCapable, mol1, fixedAtom);
		    StructureNode node = new StructureNode(mol1, data);
		    result.add(node);
		}
		break;
	    }
	case 5:
	    {
		// Attaches at the end of each crossing bond that lies inside the part.
		MoleculeGraph mol1 = data.feature2part.get(feature);
		Sgroup group = data.markush.getSgroup(feature.getData());
		MolBond[] bonds = group.findCrossingBonds();
		for (int bi = 0; bi < bonds.length; ++bi) {
		    MolBond b = bonds[bi];
		    MolAtom atom = mol1.contains(b.getAtom1()) ? b.getAtom1() : b.getAtom2();
		    ExpansionGraphUtil.addAttachment(atom, b, mol1);
		}
		StructureNode node = new StructureNode(mol1, data);
		result.add(node);
		break;
	    }
	case 6:
	    {
		// R-group members are used as they stand, one node each, with no new attachments.
		int rgroup = feature.getData();
		int cnt = data.markush.getRgroupMemberCount(rgroup);
		for (int a = 0; a < cnt; ++a) {
		    Molecule frag1 = data.markush.getRgroupMember(rgroup, a);
		    StructureNode node = new StructureNode(frag1, data);
		    result.add(node);
		}
                break;
	    }
	default:
	    break;
	}
        structureNodes = result.toArray(new StructureNode[result.size()]);
    }

    /**
     * Adds an attachment for every bond whose other atom is not in mol.
     */
    private static void addAttachments(MoleculeGraph mol, RgMolecule ref) {
        for (int a = mol.getAtomCount() - 1; a >= 0; --a) {
            MolAtom atom = mol.getAtom(a);
            for (int i = atom.getBondCount() - 1; i >= 0; --i) {
                if (!mol.contains(atom.getLigand(i))) {
                    ExpansionGraphUtil.addAttachment(atom, atom.getBond(i), mol);
                }
            }
        }
    }

    public MarkushFeature getFeature() {
        return feature;
    }

    public int getStructureNodeCount() {
	return structureNodes.length;
    }

    public StructureNode getStructureNode(int idx) {
	return structureNodes[idx];
    }

    /**
     * Forwards the settings to each structure node built by the constructor.
     */
    void propagateParameters(ExpansionGraphParameters params) {
	for (int i = 0; i < structureNodes.length; ++i) {
	    structureNodes[i].propagateParameters(params);
	}
    }

}
