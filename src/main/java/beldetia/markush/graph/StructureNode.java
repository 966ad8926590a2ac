package beldetia.markush.graph;

import beldetia.markush.MarkushFeature;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * A node of the expansion graph that holds one structure. fixedPart starts as the whole structure.
 * Each Markush feature found in it becomes a FeatureNode, and that feature's atoms and bonds are
 * taken out of fixedPart.
 */
public class StructureNode extends Node {

    // structure part of the graph node
    private MoleculeGraph structure = null;

    // fixed part of the structure
    private MarkushSelectionMolecule fixedPart = null;

    // feature nodes of the structure
    private FeatureNode[] featureNodes = null;

    StructureNode(MoleculeGraph structure, ExpansionData eData) {
        this.structure = structure;
    	fixedPart = new MarkushSelectionMolecule();
    	// Later steps look up the structure's own atoms in fixedPart with contains() and ==, so
    	// this selection has to refer to those same atom objects.
    	fixedPart.fuse(this.structure);
        init(eData);
    }

    private void init(ExpansionData eData) {
        ArrayList<FeatureNode> featureNodeBuffer = new ArrayList<FeatureNode>();
        // Order matters. Multicenter atoms removed here are skipped by processAtoms, which checks
        // contains(). processRepeatingParts only scans atoms still in fixedPart. featureNodes
        // keeps this processing order.
        processMultiBonds(featureNodeBuffer, eData);
        processAtoms(featureNodeBuffer, eData);
        processRepeatingParts(featureNodeBuffer, eData);
        featureNodes = featureNodeBuffer
                .toArray(new FeatureNode[featureNodeBuffer.size()]);
    }

    /**
     * Register atom features: any atoms and R-group atoms.
     * 
     * @param featureNodeBuffer
     *            data structure to hold feature nodes corresponding to the
     *            processed atom features
     * @param eData
     *            expansion data
     * 
     */
    private void processAtoms(ArrayList<FeatureNode> featureNodeBuffer,
            ExpansionData eData) {
        int atomCount = structure.getAtomCount();
        for (int i = 0; i < atomCount; ++i) {
            MolAtom atom = structure.getAtom(i);
            MarkushFeature feature = null;
            // Atoms in atom2features belong to a covering feature and are left to
            // processRepeatingParts. Atoms already removed from fixedPart are skipped.
            if (!eData.atom2features.containsKey(atom)
                    && fixedPart.contains(atom)) {
                switch (atom.getAtno()) {

                case 128: // any atom
                    // The feature data is the atom's index in the whole Markush structure.
                    feature = new MarkushFeature(1, eData.markush
                            .indexOf(atom));
                    break;

                case 134: // R-group atom
                    int rgIndex = eData.markush.findRgroupIndex(atom.getRgroup());
                    // If the Markush structure has no index for the R-group, no feature is made
                    // and the atom stays in fixedPart.
                    if (rgIndex != -1) {
                        feature = new MarkushFeature(
                                6, rgIndex);
                    }
                    break;
                }
            }
            if (feature != null) {
                // The node is built while fixedPart still contains the atom; the atom is removed
                // only afterwards.
                featureNodeBuffer.add(getFeatureNode(feature, eData, fixedPart));
                updateFixedPart(atom, eData.markush);
            }
        }
    }

    
    /**
     * Register multicenter bond features.
     * 
     * @param featureNodeBuffer
     *            data structure to hold feature nodes corresponding to the
     *            processed multicenter features
     * @param eData
     *            expansion data
     * 
     */
    private void processMultiBonds(ArrayList<FeatureNode> featureNodeBuffer,
            ExpansionData eData) {
        // The third argument to calcMultiBondData is the atom count of the graph union, not of
        // this structure.
        int markushAtomCount = eData.markush.getGraphUnion().getAtomCount();
        int bondCount = structure.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            MolBond bond = structure.getBond(i);
            // A bond touching an atom of a covering feature is left to processRepeatingParts.
            if (!eData.atom2features.containsKey(bond.getAtom1())
                    && !eData.atom2features.containsKey(bond.getAtom2())
                    && isExpandableMultiBond(bond)) {
                MolAtom beginAtom = bond.getAtom1();
                MolAtom endAtom = bond.getAtom2();
                int beginIndex = eData.markush.indexOf(beginAtom);
                int endIndex = eData.markush.indexOf(endAtom);
                assert beginIndex != -1;
                assert endIndex != -1;
                // 137: multicenter atom
                if (beginAtom.getAtno() == 137) {
                    // The multicenter atom's index goes first. If both ends are multicenter atoms,
                    // one bond yields two features.
                    featureNodeBuffer.add(getFeatureNode(new MarkushFeature(
                            4, 
                            		MarkushFeature.calcMultiBondData(
                            				beginIndex, 
                            				endIndex, 
                            				markushAtomCount)), 
                            				eData, 
                        				fixedPart));
                }
                if (endAtom.getAtno() == 137) {
                    featureNodeBuffer.add(getFeatureNode(new MarkushFeature(
                            4, 
                            		MarkushFeature.calcMultiBondData(
                            				endIndex, 
                            				beginIndex, 
                            				markushAtomCount)), 
                            				eData, 
                        				fixedPart));
                }
                // Removes the multicenter end atoms together with their multicenter Sgroup atoms,
                // so processAtoms never sees them.
                updateFixedPart(bond, eData.markush);
            }
        }
    }

    private void updateFixedPart(MolAtom atom, RgMolecule markush) {
    	// Bonds are walked backwards because removeBond shifts later indices. Each bond to the
    	// atom becomes an attachment on its other end.
    	for (int i = fixedPart.getBondCount() - 1; i >= 0; --i) {
            MolBond b = fixedPart.getBond(i);
            if (atom == b.getAtom1()) {
                ExpansionGraphUtil.addAttachment(b.getAtom2(), b,
                        fixedPart);
                fixedPart.removeBond(b);
            } else if (atom == b.getAtom2()) {
                ExpansionGraphUtil.addAttachment(b.getAtom1(), b,
                        fixedPart);
                fixedPart.removeBond(b);
            }
        }
    	fixedPart.removeAtom(atom);
    }

    private void updateFixedPart(MolBond mBond, RgMolecule markush) {
        MolAtom a1 = mBond.getAtom1();
        MolAtom a2 = mBond.getAtom2();
        MarkushSelectionMolecule mPart = new MarkushSelectionMolecule();
        // Only multicenter ends go into the mask, and isExpandableMultiBond guarantees at least
        // one. If no multicenter Sgroup is found, only the atom itself is masked.
        if (a1.getAtno() == 137) {
            mPart.add(a1);
            Sgroup mcSgroup = markush.findContainingMulticenterSgroup(a1);
            if (mcSgroup != null) {
                mPart.fuse(mcSgroup.getSgroupGraph());
            }
        }
        if (a2.getAtno() == 137) {
            mPart.add(a2);
            Sgroup mcSgroup = markush.findContainingMulticenterSgroup(a2);
            if (mcSgroup != null) {
                mPart.fuse(mcSgroup.getSgroupGraph());
            }
        }

        updateFixedPart(mPart);
    }
    
    private void updateFixedPart(MoleculeGraph atomMask) {
    	// A bond crossing the mask edge becomes an attachment on its outside atom. A bond with
    	// both ends masked is dropped with no attachment.
    	for (int i = fixedPart.getBondCount() - 1; i >= 0; --i) {
            MolBond b = fixedPart.getBond(i);
            MolAtom a1 = b.getAtom1();
            MolAtom a2 = b.getAtom2();
            boolean maskA1 = atomMask.contains(a1);
            boolean maskA2 = atomMask.contains(a2);
            if (maskA1 && !maskA2) {
                ExpansionGraphUtil.addAttachment(a2, b, fixedPart);
            } else if (!maskA1 && maskA2) {
                ExpansionGraphUtil.addAttachment(a1, b, fixedPart);
            }
            if (maskA1 || maskA2) {
                fixedPart.removeBond(b);
            }
        }
    	// Atoms are removed only after their bonds, so the loop above still saw every crossing
    	// bond.
    	for (int i = atomMask.getAtomCount() - 1; i >= 0; --i) {
            fixedPart.removeAtom(atomMask.getAtom(i));
        }
    }
    
    /**
     * Processes the remaining features that cover atoms of the fixed part.
     * 
     * @param nodes
     *            will contain the feature nodes that correspond to the
     *            processed features
     * @param eData
     *            expansion data
     */
    private void processRepeatingParts(ArrayList<FeatureNode> nodes,
            ExpansionData eData) {
        MarkushFeature nextFeature = null;
        // Each pass removes the chosen feature from atom2features and its part from fixedPart. The
        // loop ends when no atom left in fixedPart is covered.
        while ((nextFeature = getNextCoveringFeature(eData)) != null) {
            removeCoveringFeature(nextFeature, eData);
            nodes.add(getFeatureNode(nextFeature, eData, fixedPart));
        }
    }

    /**
     * Returns the expandable feature that is part of this graph node and is the
     * most limiting in terms of expansion possibilities.
     * 
     * @return the expandable feature that is part of this graph node and is the
     *         most limiting in terms of expansion possibilities
     */
    private MarkushFeature getNextCoveringFeature(ExpansionData eData) {
        // Picks the fixedPart atom covered by the fewest features, then any feature of its set in
        // HashSet order. Example: atoms with counts 3, 2, 1 give the one with 1. Ties keep the
        // first atom. A count of 1 cannot be beaten, so the scan stops there. Sets in
        // atom2features must be non-empty, or next() throws.
        int minCoverCount = Integer.MAX_VALUE;
        MarkushFeature minCoverFeature = null;
        int fixedPartAtomCount = fixedPart.getAtomCount();
        for (int i = 0; i < fixedPartAtomCount; ++i) {
            MolAtom a = fixedPart.getAtom(i);
            if (eData.atom2features.containsKey(a)) {
                HashSet<MarkushFeature> fs = eData.atom2features.get(a);
                int coverCount = fs.size();
                if (coverCount < minCoverCount) {
                    minCoverFeature = fs.iterator().next();
                    minCoverCount = coverCount;
                    if (minCoverCount == 1) {
                        break;
                    }
                }
            }
        }
        return minCoverFeature;
    }

    /**
     * Removes the specified feature from the unprocessed feature pool and
     * performs update on the attachment information.
     * 
     * @param feature
     *            feature to be removed from the unprocessed pool
     */
    private void removeCoveringFeature(MarkushFeature feature,
            ExpansionData eData) {
        // feature2part must have an entry for the feature, and each of its atoms an atom2features
        // set. Emptied sets are removed so later scans skip the atom.
        MoleculeGraph featureOverlap = eData.feature2part.get(feature);
        int overlapAtomCount = featureOverlap.getAtomCount();
        for (int i = overlapAtomCount - 1; i >= 0; --i) {
            MolAtom atom = featureOverlap.getAtom(i);
            eData.atom2features.get(atom).remove(feature);
            if (eData.atom2features.get(atom).isEmpty()) {
                eData.atom2features.remove(atom);
            }
        }
        updateFixedPart(featureOverlap);
    }

    /**
     * Creates a feature node if there is no such node in expansion data,
     * otherwise, the existing one is returned.
     * 
     * @param feature
     *            feature for which a feature node is to be returned
     * @param eData
     *            expansion data
     * @return the feature node associated to the specified feature
     */
    private static FeatureNode getFeatureNode(MarkushFeature feature,
            ExpansionData eData, SelectionMolecule mask) {
        // Cached nodes are shared across structure nodes. A cached node keeps the mask it was
        // first built with, and this call's mask is ignored.
        FeatureNode fNode = eData.feature2node.get(feature);
        if (fNode == null) {
            fNode = new FeatureNode(feature, eData, mask);
            if (feature.getType() != 1) {
                // any-atom feature nodes are not registered in expansion
                // data
                eData.feature2node.put(feature, fNode);
            }
        }
        return fNode;
    }

    private static boolean isExpandableMultiBond(MolBond bond) {
        // Type 9 bonds are excluded, and at least one end must be atom 137.
        return bond.getType() != 9
                && (bond.getAtom1().getAtno() == 137
                        || bond.getAtom2().getAtno() == 137);
    }
    
    /**
     * Returns the live selection, not a copy.
     */
    public SelectionMolecule getFixedPart() {
        return fixedPart;
    }

    public MoleculeGraph getStructure() {
        return structure;
    }

    public int getFeatureNodeCount() {
        return featureNodes.length;
    }

    /**
     * i runs from 0 to getFeatureNodeCount() - 1, in the order init added the nodes.
     */
    public FeatureNode getFeatureNode(int i) {
        return featureNodes[i];
    }

    void propagateParameters(ExpansionGraphParameters prop) {
        ExpansionGraphUtil.setParameters(getFixedPart(), prop);
        // A FeatureNode shared through feature2node gets the parameters again from every structure
        // node that refers to it.
        for (int i = 0; i < featureNodes.length; ++i) {
            featureNodes[i].propagateParameters(prop);
        }
    }
    
}
