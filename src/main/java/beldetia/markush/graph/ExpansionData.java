package beldetia.markush.graph;

import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.HashMap;
import java.util.HashSet;

/**
 * What the nodes of the expansion graph of a Markush structure share: the structure, the
 * parameters, the parts covered by link nodes and repeating units (the covering features) and
 * the feature nodes made so far.
 */
public class ExpansionData {

    /** The Markush structure. */
    final RgMolecule markush;
    /** The parameters of the graph. */
    final ExpansionGraphParameters params;
    /** The part that each covering feature repeats. */
    final HashMap<MarkushFeature, MoleculeGraph> feature2part =
            new HashMap<MarkushFeature, MoleculeGraph>();
    /** The covering features not placed in the graph yet, by the atoms they cover. */
    final HashMap<MolAtom, HashSet<MarkushFeature>> atom2features =
            new HashMap<MolAtom, HashSet<MarkushFeature>>();
    /** The feature nodes made so far. */
    final HashMap<MarkushFeature, FeatureNode> feature2node =
            new HashMap<MarkushFeature, FeatureNode>();

    /**
     * Collects the covering features of a Markush structure: its link nodes and its repeating
     * units that are not polymers.
     * @param markush the structure, prepared by {@link ExpansionGraphUtil}
     * @param params the parameters
     */
    public ExpansionData(RgMolecule markush, ExpansionGraphParameters params) {
        // Every covering feature is collected here, before any node exists, so the nodes can look
        // up the parts of all of them.
        this.markush = markush;
        this.params = params;
        MoleculeGraph union = markush.getGraphUnion();
        for (int i = 0; i < union.getAtomCount(); i++) {
            MolAtom a = union.getAtom(i);
            // A link node covers just its own atom. Its feature data is the atom's index in the
            // Markush structure, not the loop index in the graph union.
            if (a.isLinkNode()) {
                MarkushSelectionMolecule part = new MarkushSelectionMolecule();
                part.add(a);
                cover(new MarkushFeature(3, markush.indexOf(a)), part);
            }
        }
        for (int s = 0; s < markush.getSgroupCount(); s++) {
            Sgroup sg = markush.getSgroup(s);
            // Polymer repeating units are left out and get no covering feature. The data is the
            // S-group's index s, the numbering that type 5 uses.
            if (sg instanceof RepeatingUnitSgroup && !PolymerUtil.isPolymerSgroup(sg)) {
                MarkushSelectionMolecule part = new MarkushSelectionMolecule();
                part.fuse(sg.getSgroupGraph());
                cover(new MarkushFeature(5, s), part);
            }
        }
    }

    /**
     * An atom can lie in several covering parts, for instance a link node inside a repeating unit,
     * so each atom keeps a set. A feature covered twice keeps the later part, and its set entries
     * stay single.
     */
    private void cover(MarkushFeature feature, MoleculeGraph part) {
        feature2part.put(feature, part);
        for (int i = 0; i < part.getAtomCount(); i++) {
            MolAtom a = part.getAtom(i);
            HashSet<MarkushFeature> set = atom2features.get(a);
            if (set == null) {
                set = new HashSet<MarkushFeature>();
                atom2features.put(a, set);
            }
            set.add(feature);
        }
    }

    /**
     * Builds the expansion graph from the root structure and sets the bond types of its
     * attachment points.
     * @return the root node
     */
    public StructureNode createRootNode() {
        StructureNode root = new StructureNode(markush.getRoot(), this);
        // Bond types are set only after the whole tree under the root exists, because propagation
        // walks every node below it.
        root.propagateParameters(params);
        return root;
    }
}
