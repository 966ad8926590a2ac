/*
 * Builds the expansions of one link node: each output is a clone of the stored molecule with that
 * node repeated a set number of times, from its minimum to its maximum repetition count. setMol
 * copies the optional dependency array and calls init, which picks the node through findLinkNode
 * and reads its range and "randomlabel" property. In sequential mode generateOutMol advances
 * nextRepetitions one count per call. In random mode it builds per-count weights and draws from
 * the base class's per-branch quotas, where a branch index is the repetition count minus the
 * node's minimum.
 */
package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

public class LinkAtomEnumerator extends MolEnumerator {
    /**
     * Counts the expansions below the link node; used only to weight the random branches.
     */
    private ExpansionCounter ec = new ExpansionCounter();
    protected Molecule mol = null;
    /**
     * Index of the link node being expanded, or -1 when none was found, which makes
     * hasMoreElements0 false.
     */
    private int linkNode = -1;
    /**
     * Next repetition count to emit in sequential mode; in random mode it is the branch cursor
     * that getBranchIndex turns into an index by subtracting the minimum.
     */
    private int nextRepetitions;
    private int maxRepetitions;
    private int enumLabel;
    /**
     * Per-atom state indexed like the molecule's atoms: 0 means free, 1 means reached by the
     * dependency walk, and -1 is set briefly on a link node during its own walk.
     */
    private int[] dep_array = null;

    /**
     * Returns a marked link node whose dependency entry is 0, or -1. If exactly one such node
     * exists it is returned at once; with two or more, the dependency walk runs first and the
     * highest-indexed node still at 0 wins. Example: nodes 3 and 7 are both free, and the walk
     * from 7's inner ligands reaches atom 3, so dep_array[3] becomes 1 and 7 is returned.
     */
    private int findLinkNode(Molecule mol) {
        if (mol == null) {
            return -1;
        }
        int[] linkNodes = getLinkNodes(mol);
        // ******* Search for a single independent link node
        int linknode = -1;
        for (int i = linkNodes.length - 1; i >= 0; i--) {
            if (dep_array[linkNodes[i]] == 0) {
                if (linknode != -1) {
                    // -2 means more than one free candidate, so the scan can stop.
                    linknode = -2;
                    break;
                }
                linknode = linkNodes[i];
            }
        }
        if (linknode == -1) {
            // no independent
            return -1;
        }
        if (linknode != -2) {
            return linknode;
        }

        // ******* Get all link nodes that depends
        // on other link node
        getDependentAtomsFromLinkNodes(mol, linkNodes);
        // Search again
        for (int j = linkNodes.length - 1; j >= 0; j--) {
            if (dep_array[linkNodes[j]] == 0) {
                return linkNodes[j];
            }
        }
        return -1;
    }

    /**
     * Gathers, in ascending index order, the atoms that are both link nodes and marked.
     */
    private static int[] getLinkNodes(Molecule mol) {
        IntVector iv = new IntVector();
        int atomCnt = mol.getAtomCount();
        for (int i = 0; i < atomCnt; i++) {
            MolAtom aptr = mol.getAtom(i);
            if (aptr.isLinkNode() && isMarkedAtom(aptr)) {
                iv.add(i);
            }
        }
        return iv.toArray();
    }

    /**
     * For each marked link node with more than two bonds, walks from every ligand that is not one
     * of its two outer atoms. A node with two bonds has only outer ligands, so it is skipped. The
     * node's own entry is made nonzero during the walk so the walk cannot pass back through it,
     * then restored so the node itself is not marked as dependent.
     */
    private void getDependentAtomsFromLinkNodes(Molecule mol, int[] linkNodes) {
        for (int i = 0; i < linkNodes.length; i++) {
            MolAtom atom = mol.getAtom(linkNodes[i]);
            int deg = atom.getBondCount();
            if (isMarkedAtom(atom) && deg > 2) {
                MolAtom outer1 = atom.getLigand(atom.getLinkNodeOuterAtom(0));
                MolAtom outer2 = atom.getLigand(atom.getLinkNodeOuterAtom(1));

                for (int j = 0; j < deg; j++) {
                    MolAtom ligand = atom.getLigand(j);
                    if (ligand != outer1 && ligand != outer2) {
                        int oldVal = dep_array[linkNodes[i]];
                        // Set link node state
                        dep_array[linkNodes[i]] = -1; // blocks traversal through the link node
                        getDependentAtomsFromLinkNodes(mol, ligand);
                        // restore link node state
                        dep_array[linkNodes[i]] = oldVal;
                    }
                }
            }
        }
    }

    /**
     * Depth-first walk that sets every atom it reaches to 1, following bonds and the central and
     * member atoms of the multicenter sgroups returned for each atom. Marks persist across calls,
     * so each atom is entered at most once per dependency pass.
     */
    private void getDependentAtomsFromLinkNodes(Molecule mol, MolAtom atom) {
        int idx = mol.indexOf(atom);
        // This check also stops the walk at the link node that set its own entry to -1.
        if (dep_array[idx] != 0) { // IN Process, or PROCESSED
            return;
        }
        dep_array[idx] = 1; // IN Process

        // Visit the neighbours
        for (int j = atom.getBondCount() - 1; j >= 0; j--) {
            getDependentAtomsFromLinkNodes(mol, atom.getLigand(j));
        }

        // Check multicenter groups
        MulticenterSgroup[] msgs = ExpansionUtil.getMulticenterSgroups(mol, atom);
        for (int k = 0; k < msgs.length; k++) {
            MulticenterSgroup sg = msgs[k];
            getDependentAtomsFromLinkNodes(mol, sg.getCentralAtom());
            for (int l = sg.getAtomCount() - 1; l >= 0; l--) {
                getDependentAtomsFromLinkNodes(mol, sg.getAtom(l));
            }
        }
    }

    public LinkAtomEnumerator() {
    }

    public LinkAtomEnumerator(Molecule mol) {
        setMol(mol);
    }

    public void setMol(Molecule mol) {
        setMol(mol, null);
    }

    /**
     * Needs a non-null molecule because the array is sized from its atom count. The caller's array
     * is copied, not kept, and must not be longer than the atom count or arraycopy throws.
     */
    public void setMol(Molecule mol, int[] dep_array) {
        this.dep_array = new int[mol.getAtomCount()];
        if (dep_array != null) {
            System.arraycopy(dep_array, 0,
                    this.dep_array, 0, dep_array.length);
        }
        this.mol = mol;
        init();
    }

    /**
     * Returns a copy of the molecule with the link node expanded
     * to the given number of repetitions.
     */
    private Molecule assembleMol(int term) {
        // Works on a clone so the stored molecule stays intact for the remaining counts.
        Molecule tmp = (Molecule) mol.clone();
        tmp.setValenceCheckEnabled(false);
        MolAtom atom = tmp.getAtom(linkNode);

        // The last flag is true only when coloring bit 1 is set and the node's set sequence is
        // nonzero.
        ExpansionUtil.insertLinkPart(tmp, atom, term,
                ((coloring & 1) != 0) && atom.getSetSeq() != 0);
        return tmp;
    }

    /**
     * Restores the outer atoms and the repetition range of the link node.
     */
    private static void restoreLinkData(MolAtom atom, MolBond[] outerBonds, int[] minmaxRepetitionNo) {
        // Finds by identity where each saved outer bond now sits in the atom's bond list and
        // stores that position as outer atom 0 or 1; bonds matching neither are left as they are.
        for (int i = atom.getBondCount() - 1; i >= 0; i--) {
            MolBond bond = atom.getBond(i);
            if (bond == outerBonds[0]) {
                atom.setLinkNodeOuterAtom(0, i);
            } else if (bond == outerBonds[1]) {
                atom.setLinkNodeOuterAtom(1, i);
            }
        }
        atom.setMinRepetitions(minmaxRepetitionNo[0]);
        atom.setMaxRepetitions(minmaxRepetitionNo[1]);
    }

    public Object clone() {
        // super.clone copies fields shallowly, so dep_array and ec are shared with the original.
        LinkAtomEnumerator cloned = (LinkAtomEnumerator) super.clone();
        cloned.mol = this.mol;
        cloned.linkNode = this.linkNode;
        cloned.nextRepetitions = this.nextRepetitions;
        cloned.maxRepetitions = this.maxRepetitions;
        cloned.enumLabel = this.enumLabel;
        return cloned;
    }

    /**
     * When no link node is found the range fields keep their old values and the label becomes -1.
     */
    private void init() {
        linkNode = findLinkNode(this.mol);
        if (linkNode != -1) {
            nextRepetitions = mol.getAtom(linkNode).getMinRepetitions();
            maxRepetitions = mol.getAtom(linkNode).getMaxRepetitions();
        }

        enumLabel =
                (linkNode == -1) ? -1 : mol.getAtom(linkNode).getQPropAsInt("randomlabel");
    }

    protected boolean hasMoreElements0() {
        boolean ret = (linkNode != -1 && nextRepetitions <= maxRepetitions);

        // In random mode, output also stops once the quota total numOfEnums has been handed out.
        if (random) { //check if we already generated enough enumerates
            if (numOfEnums - numOfGeneratedEnumerates <= 0) ret = false;
        }

        return ret;
    }

    /**
     * Returns null if there are no more elements.
     */
    protected Molecule nextElement0(boolean randomMode) {
        assert (randomMode == random);

        if (hasMoreElements0()) {
            return generateOutMol(randomMode);
        }

        return null;
    }


    /**
     * The minimum repetitions, so branch 0 stands for the minimum count. Example: min 1 and max 3
     * give branch count 3, and branches 0 to 2 map to counts 1 to 3.
     */
    private int offset() {
        return mol.getAtom(linkNode).getMinRepetitions();
    }

    protected int getBranchIndex() {
        return nextRepetitions - offset();
    }

    protected int getBranchCount() {
        return maxRepetitions - offset() + 1;
    }

    protected int getRandomBranchIndex() {
        return randomGenerator.generate(randomPossibilities);
    }

    protected int incrementAndGetBranchIndex() {
        return ++nextRepetitions - offset();
    }

    private Molecule generateOutMol(boolean randomMode) {
        int repetition = 0;

        if (!randomMode) {
            // Post-increment: this call uses the current count and the next call gets one more.
            repetition = nextRepetitions++;
        } else {
            int minRepetitions = mol.getAtom(linkNode).getMinRepetitions();
            int numOfPossibleBranches = maxRepetitions - minRepetitions + 1;

            // The weights are computed once and reused by later random calls.
            if (randomPossibilities == null) {
                ec.setEnumerateHomology(isHomologyEnumerated());
                ec.setMolecule(this.mol);
                randomPossibilities = new double[numOfPossibleBranches];
                double possibilitiesUnderThisBranch;
                try {
                    // c is the number of expansions of the node's own content; a count failure
                    // falls back to c = 1 below.
                    possibilitiesUnderThisBranch = ec.countChildrenExpansionsLarge(linkNode).doubleValue();
                } catch (ExpansionException e) {
                    possibilitiesUnderThisBranch = 1;
                }
                // Branch i is weighted c to the power (min + i). Example: c = 2, min 1, max 3 give
                // weights 2, 4, 8. When c is at most 1.5 the first weight is 1 and each later one
                // is the one before times c.
                randomPossibilities[0] = (possibilitiesUnderThisBranch > 1.5) ?
                        Math.pow(possibilitiesUnderThisBranch, minRepetitions) : 1;
                for (int i = 1; i < randomPossibilities.length; ++i) {
                    randomPossibilities[i] = randomPossibilities[i - 1] * possibilitiesUnderThisBranch;
                }
            }

            if (numOfEnumsFromBranch == null) {
                initNumOfEnumsFromBranch();
            }

            // Consumes one unit of quota from the first branch at or after the cursor that still
            // has some.
            int index = getIndexOfBranchToEnumerateFrom();
            repetition = index + offset();
        }

        Molecule toReturn = assembleMol(repetition);
        if (getEnumCodeNeeded()) {
            // Builds "L<EnumIndex+1>:<count>"; for example EnumIndex 0 and count 2 give "L1:2".
            String markushCodeStr =
                    "L" +
                    (mol.getAtom(linkNode).getQPropAsInt("EnumIndex") + 1) +
                    ":" +
                    repetition;
            addMarkushCodeToMolecule(toReturn, markushCodeStr);
            
        }
        return toReturn;
    }

    protected int getEnumeratorLabel() {
        return enumLabel;
    }
}
