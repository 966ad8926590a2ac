package beldetia.enumeration;

import beldetia.common.util.IntVector;
import beldetia.enumeration.bracket.PolymerUtil;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.marvin.util.MolImportUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.SelectionMolecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * Base class for special expansions.
 * Defines expansion order for the following structures:
 *      <ol>
 *      <li>Atom lists & link nodes </li>
 *      <li>Multicenter bonds </li>
 *      <li>R-groups (basic support, extendable)</li>
 *      <li>Repeating units (basic support, extendable)</li>
 *      </ol>
 * If R-group or repeating unit is encountered then helper atoms are created
 * to handle complex polymer schemes correctly.
 */
public class ExpansionHelper {
    protected static final int[][] BOND_TYPES = ExpansionUtil.BOND_TYPES;
    protected static final String REPEATINGUNIT = "REPEATINGUNIT";

    protected static final int HELPER_ROOT = 3;
    protected static final int HELPER_BOND = 2;
    protected static final int HELPER_RGROUP = 1;

    protected static final int HELPER_LINKNODE = 5;
    protected static final int HELPER_MULTIBOND = 4;
    protected static final int HELPER_REPEATINGUNIT = 6;

    /**
     * Maps repeating units and their atoms to helper atoms.
     */
    protected Hashtable helperTable = new Hashtable();

    protected Molecule mol = null;
    protected MoleculeGraph union = null;
    protected RgMolecule rgmol = null;

    /**
     * Query multicenter sgroups.
     */
    protected MulticenterSgroup[] multicenterSgroups = null;


    /**
     * Initializes empty expansion helper instance.
     */
    public ExpansionHelper() {
        // nop
    }

    /**
     * Initializes the expansion helper instance with the specified molecule.
     * @param mol molecule for expansion
     * @see #setMolecule(Molecule)
     */
    public ExpansionHelper(Molecule mol) {
        setMolecule(mol);
    }

    /**
     * Initializes this helper with the specified molecule.
     * @param mol molecule for expansion
     * @see #getMolecule
     */
    public void setMolecule(Molecule mol) {
        this.mol = mol;
        this.union = mol.getGraphUnion();
        this.rgmol = (mol instanceof RgMolecule) ? (RgMolecule)mol : null;
        multicenterSgroups = ExpansionUtil.getMulticenterSgroups(mol);
    }

    /**
     * Returns the molecule for expansions.
     * @see #setMolecule(Molecule)
     */
    public Molecule getMolecule() {
        return mol;
    }

    //- expansion order
    //-------------------------------------------------------------------------

    /**
     * Flags whether bond data is required for expansion.
     * Bond data strongly depends on the actual algorithm and input/output options.
     * Thus it is not included in the expansion graph by default.
     */
    protected boolean areBondsIncluded() {
        return false;
    }

    /**
     * Main function for enumeration algorithm. It assigns new order indexes
     * to each atom belonging to some expandable structure.
     * This method calls {@link #createExpansionGraph}, and
     * {@link #findExpansionSequence(MoleculeGraph,MoleculeGraph)}
     * to find the appropriate order of atoms.
     * @exception ExpansionException if the input structure cannot be
     *          expanded uniquely or the extended algorithm fails.
     */
    public int[] findExpansionSequence() throws ExpansionException {
        return findExpansionSequence(createExpansionGraph(), union);
    }

    /**
     * Auxiliary method for enumeration. Finds an expansion sequence
     * for each structure in the research structure.
     * @param   expansion  expansion graph containing union atoms with additional helper structures
     * @param   union      atom union of the research structure
     * @return  permutation vector specifying usable expansion order
     * @exception ExpansionException if extended algorithm fails
     * @see #findExpansionSequence()
     */
	public int[] findExpansionSequence(MoleculeGraph expansion, MoleculeGraph union) throws ExpansionException {
        final int natoms = expansion.getAtomCount();

        // topological sorting
        {
        int[] preds = new int[natoms];
        IntVector[] succAtoms = new IntVector[natoms];

        // Each expansion-graph bond a1->a2 means a1 must be placed before a2, so only the first
        // atom collects a successor list and the second atom's predecessor count goes up.
        for (int bi = expansion.getBondCount() - 1; bi >= 0; bi--) {
            MolBond b = expansion.getBond(bi);
            int i1 = expansion.indexOf(b.getAtom1());
            int i2 = expansion.indexOf(b.getAtom2());
            if (succAtoms[i1] == null) {
                succAtoms[i1] = new IntVector();
            }
            succAtoms[i1].addElement(i2);
            preds[i2]++;
        }

        int index = 0;
        int[] permutation = new int[natoms];

        // This is Kahn's topological sort. Every pass of the outer loop scans all atoms and places
        // each one whose predecessor count has reached zero. A pass that places nothing means the
        // remaining atoms form a cycle.
        while (index < natoms) {
            int lastIndex = index;

            for (int i = 0; i < natoms; i++) {
                if (preds[i] == 0) {
                    MolAtom a = expansion.getAtom(i);
                    int ai = union.indexOf(a);

                    // Repeating unit helper atoms are not part of the union, so they get indexes
                    // past its end. For example, with 10 union atoms, the helper of sgroup 2 is
                    // reported as 12.
                    if (ai == -1) {
                        RepeatingUnitSgroup rsgClone = (RepeatingUnitSgroup)a.getQProp(REPEATINGUNIT);
                        ai = getSgroupIndex(rsgClone, mol);
                        assert ai != -1;
                        ai += union.getAtomCount();
                    }

                    permutation[index++] = ai;

                    // Returning as soon as the last atom is placed skips the successor bookkeeping
                    // for that atom and the cycle check, because neither is needed once the
                    // permutation is full.
                    if (index == natoms) {
                        return permutation;
                    }
                    if (succAtoms[i] != null) {
                        for (int j = succAtoms[i].size() - 1; j >= 0; j--) {
                            preds[succAtoms[i].elementAt(j)]--;
                        }
                    }
                    // Setting the count to -1 marks the atom as placed, so later scans never pick
                    // it again and never decrement it into the zero range by mistake.
                    preds[i] = -1;
                }
            }

            // Every atom left unplaced still has a positive predecessor count. The cycle reported
            // here is made only of those atoms.
            if (lastIndex == index) {   // detect circular dependency on repeating unit SGroups and/or link atom lists
                MolAtom[] cycle = findCycle(expansion, preds, succAtoms);
                StringBuffer buf = new StringBuffer();

                for (int i = 0; i < cycle.length; i++) {
                    // Printed indexes are 1-based. A helper atom outside the union prints as 0,
                    // because indexOf returns -1 for it.
                    buf.append(" " + (union.indexOf(cycle[i]) + 1));
                }

                throw new ExpansionException(
                    "Circular dependency in order graph."
                    + "\nCycle atom indexes:" + new String(buf)
                );
            }
        }

        return permutation;
        }
    }

    /**
     * This walks predecessor links backwards from the first unplaced atom until an atom repeats,
     * and returns the atoms in the walk reversed. It only reports the collected chain and does not
     * trim the part that leads into the cycle. It is only valid when some atom still has preds >
     * 0. Otherwise i stays -1 and getAtom(-1) is called.
     */
    private static MolAtom[] findCycle(MoleculeGraph mol, int[] preds, IntVector[] succAtoms) {
        ArrayList cycle = new ArrayList();
        int i = -1;

        for (int k = 0; k < preds.length; k++) {
            if (preds[k] > 0) {
                i = k;
                break;
            }
        }

        cycle.add(mol.getAtom(i));

        for (int k = 0; k < preds.length; k++) {
            if (preds[k] > 0 && succAtoms[k] != null && succAtoms[k].contains(i)) {
                i = k;
                MolAtom atom = mol.getAtom(i);

                if (cycle.contains(atom)) {
                    MolAtom[] newcycle = new MolAtom[cycle.size()];

                    for (int n = 0; n < newcycle.length; n++) {
                        newcycle[n] = (MolAtom)cycle.get(newcycle.length - 1 - n);
                    }

                    return newcycle;
                }

                cycle.add(atom);
                // Setting k to -1 restarts the scan at atom 0 after the loop increment, so the
                // search looks for a predecessor of the newly found atom.
                k = -1;
                continue;
            }
        }

        return null;
    }

    /**
     * The index is found by identity, not equals, because the helper atom keeps a reference to the
     * sgroup object itself.
     */
    private static int getSgroupIndex(Sgroup sgroup, Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (mol.getSgroup(i) == sgroup) {
                return i;
            }
        }
        return -1;
    }

    //-
    //-------------------------------------------------------------------------

    public MoleculeGraph createExpansionGraph() throws ExpansionException {
        SelectionMolecule expansion = new SelectionMolecule();
        expansion.setValenceCheckEnabled(false);

        initExpansionGraph(expansion);

        // The atom count is read once, before the loop. Helper atoms added to the graph later are
        // therefore not expanded again in this loop, although repeating unit helpers added by
        // initExpansionGraph are.
        for (int i = 0, natoms = expansion.getAtomCount(); i < natoms; i++) {
            MolAtom a = expansion.getAtom(i);

            // A repeating unit helper is handled only as a repeating unit, even when other tests
            // would also match it.
            if (a.getQProp(REPEATINGUNIT) != null) {
                addRepeatingUnitExpansion(expansion, a);
            } else {
                if (a.isLinkNode()) {
                    addLinkNodeExpansion(expansion, a);
                }
                // Atomic number 134 is the R-group atom. It is expanded only when the molecule is
                // an RgMolecule that holds member definitions.
                if (a.getAtno() == 134 && rgmol != null) {
                    addRgroupExpansion(expansion, a);
                }
            }
        }

        finishExpansionGraph(expansion);

        return expansion;
    }

    /**
     * Initializes expansion graph by filling its atoms and its supplementary structures.
     * @param expansion initially empty expansion graph
     * @exception ExpansionException if some structures cannot be looked up
     */
    protected void initExpansionGraph(MoleculeGraph expansion) throws ExpansionException {
        // expandable atoms
        {
        for (int i = 0, natoms = union.getAtomCount(); i < natoms; i++) {
            MolAtom a = union.getAtom(i);
            if (isExpandable(a)) {
                expansion.add(a);
            }
        }
        }

        // repeating units
        {
        // Sgroups are visited in index order. That order matters for the helper table entries for
        // shared atoms, which are resolved below.
        for (int si = 0, scount = mol.getSgroupCount(); si < scount; si++) {
            Sgroup sgroup = mol.getSgroup(si);

            if (sgroup instanceof RepeatingUnitSgroup
            &&  isExpandable((RepeatingUnitSgroup)sgroup)) {
                MolAtom helper = createHelperAtom(HELPER_REPEATINGUNIT);
                helper.setQProp(REPEATINGUNIT, sgroup);
                // The label holds the sgroup's index in the molecule. It matches the index that
                // findExpansionSequence reports through getSgroupIndex.
                helper.setExtraLabel("sgroup: " + si);
                expansion.add(helper);
                // The table maps both the sgroup and each of its atoms to the helper, and later
                // lookups use either kind of key.
                helperTable.put(sgroup, helper);

                for (int ai = sgroup.getAtomCount() - 1; ai >= 0; ai--) {
                    MolAtom a = sgroup.getAtom(ai);
                    MolAtom helper2 = (MolAtom)helperTable.get(a);
                    if (helper2 != null) {
                        Sgroup sgroup2 = (Sgroup)helper2.getQProp(REPEATINGUNIT);
                        // When an atom belongs to several repeating units, it keeps the helper of
                        // the unit with fewer atoms, which is the innermost one when units nest.
                        if (sgroup2.getAtomCount() > sgroup.getAtomCount()) {
                            helperTable.put(a, helper);
                        }
                    } else {
                        helperTable.put(a, helper);
                    }
                }
            }
        }
        }
    }

    /**
     * With SMALLEST this returns rsg itself when rsg is a repeating unit. With WRAPPER it returns
     * the nearest enclosing repeating unit other than rsg, or null if there is none. With LARGEST
     * it returns the outermost repeating unit in the parent chain. The loop only ends through its
     * returns.
     */
    private static Sgroup getOuterRepeatingUnit(Sgroup rsg, Containment containment) {
        Sgroup outer = null;

        for (Sgroup sgroup = rsg; ; sgroup = sgroup.getParentSgroup()) {
            if (sgroup instanceof RepeatingUnitSgroup) {
                outer = sgroup;
                if (containment == Containment.SMALLEST) {
                    return outer;
                } else if (containment == Containment.WRAPPER) {
                    if (outer != rsg) {
                        return outer;
                    }
                }
            }
            if (sgroup.getParentSgroup() == null) {
                return (containment != Containment.WRAPPER) ? outer : null;
            }
        }
    }

    /**
     * Modifies the final expansion graph after filling it up.
     * @param expansion initially filled expansion graph supporting R-groups, repeating units, and so on
     */
    protected void finishExpansionGraph(MoleculeGraph expansion) {
        // The table is only used while the graph is being built, so it is emptied to keep stale
        // sgroup and atom keys from leaking into the next build.
        helperTable.clear();
    }

    protected void setApproximateCount(boolean flag) {
    }

    //- repeating units, link nodes, R-groups
    //-------------------------------------------------------------------------

    /**
     * Adds the ordering dependencies of a repeating unit helper atom.
     */
    protected void addRepeatingUnitExpansion(MoleculeGraph expansion, MolAtom rsgHelper) throws ExpansionException {
        // rsgHelper is expected to carry a RepeatingUnitSgroup under REPEATINGUNIT, as set in
        // initExpansionGraph.
        Sgroup            rsgClone = (Sgroup)(rsgHelper.getQProp(REPEATINGUNIT));
        MolBond[]         crossingBonds;

        // add crossing bonds (from topology)
        if (areBondsIncluded()) {
            crossingBonds = rsgClone.findCrossingBonds();
            for (int i = 0; i < crossingBonds.length; i++) {
                if (isExpandable(crossingBonds[i])) {
                    addBondListExpansion(expansion, rsgHelper, crossingBonds[i]);
                    // Query bonds that cross the unit boundary make the expansion count only
                    // approximate.
                    setApproximateCount(true);
                }
            }

            // sgroup bonds
            MoleculeGraph sgroupGraph = rsgClone.getSgroupGraph();
            for (int bi = sgroupGraph.getBondCount() - 1; bi >= 0; bi--) {
                MolBond b = sgroupGraph.getBond(bi);
                if (isExpandable(b)) {
                    addBondListExpansion(expansion, rsgHelper, b);
                }
                if (isExpandableMultiBond(b)) {
                    addMultiBondExpansion(expansion, rsgHelper, b);
                }
            }
        }

        // add atoms
        {
        for (int ai = rsgClone.getAtomCount() - 1; ai >= 0; ai--) {
            MolAtom a = rsgClone.getAtom(ai);
            if (isExpandable(a)) {
                // Set sequence HELPER_REPEATINGUNIT tags these bonds as repeating unit membership
                // edges.
                connect(expansion, rsgHelper, a, HELPER_REPEATINGUNIT);
            }
        }
        }

        // add 'link' to parent sgroup
        Sgroup parentSgroup = getOuterRepeatingUnit(rsgClone, Containment.WRAPPER);
        // WRAPPER returns the nearest enclosing repeating unit, or null if there is none. When it
        // has a helper, the parent helper is ordered before this one.
        if (parentSgroup != null && helperTable.get(parentSgroup) != null) {
            connect(expansion, (MolAtom)helperTable.get(parentSgroup), (MolAtom)helperTable.get(rsgClone));
        }
    }

    /**
     * This is shared state for the recursive link node walk. It is valid only during a call to the
     * protected addLinkNodeExpansion, and it makes that walk non-reentrant.
     */
    private MoleculeGraph orderGraph = null;
    private MolAtom orderAtom = null;
    private MolAtom orderOuter0Atom = null;
    private MolAtom orderOuter1Atom = null;
    private HashSet orderVisited = null;

    protected void addLinkNodeExpansion(MoleculeGraph graph, MolAtom helperAtom) throws ExpansionException {
        // Index -1 means the link node has no outer atom on that side, so the matching bond and
        // atom stay null.
        int outerIndex0 = helperAtom.getLinkNodeOuterAtom(0);
        int outerIndex1 = helperAtom.getLinkNodeOuterAtom(1);
        MolBond outerBond0 = (outerIndex0 == -1) ? null : helperAtom.getBond(outerIndex0);
        MolBond outerBond1 = (outerIndex1 == -1) ? null : helperAtom.getBond(outerIndex1);
        MolAtom outer0Atom = (outerIndex0 == -1) ? null : outerBond0.getOtherAtom(helperAtom);
        MolAtom outer1Atom = (outerIndex1 == -1) ? null : outerBond1.getOtherAtom(helperAtom);

        // set bond based on outer bonds
        if (areBondsIncluded()) {
            MolBond newBond = outerBond0;
            // Of the two outer bonds, the one with the lower type is used. For example, types 1
            // and 2 give the type 1 bond.
            if (newBond == null || (outerBond1 != null && newBond.getType() > outerBond1.getType())) {
                newBond = outerBond1;
            }
            if (newBond != null && isExpandable(newBond)) {
                addBondListExpansion(graph, helperAtom, newBond);
            }
        }


        this.orderGraph = graph;
        this.orderAtom = helperAtom;
        this.orderOuter0Atom = outer0Atom;
        this.orderOuter1Atom = outer1Atom;

        if (orderVisited == null) {
            orderVisited = new HashSet();
        }

        // rgroup attachment points in link node fragment
        if (MolImportUtil.countAttachments(helperAtom) != 0) {
            throw new ExpansionException(
                "R-group attachment point within link node fragment."
            +   "\nUnion atom indexes:"
            +   "\nlink node: " + (union.indexOf(helperAtom) + 1)
            +   "\nR-group attachment point: " + (union.indexOf(helperAtom) + 1)
            );
        }

        // The link node is marked as visited before the walk, so the fragment never recurses back
        // into it.
        orderVisited.add(helperAtom);

        // add link node
        for (int i = helperAtom.getBondCount() - 1; i >= 0; i--) {
            MolAtom a2 = helperAtom.getLigand(i);
            // Outer atoms lie outside the repeated fragment. Only the inner neighbours start the
            // walk.
            if (a2 != orderOuter0Atom && a2 != orderOuter1Atom) {
                addExpansion(a2, helperAtom.getBond(i));
            }
        }

        // Visited atoms are cleared so that the set can be reused by the next link node.
        orderVisited.clear();
    }

    /* @param a atom of the link node fragment
     */
    private void addLinkNodeExpansion(MolAtom a) throws ExpansionException {
        // rgroup attachment points in link node fragment
        if (MolImportUtil.countAttachments(a) != 0) {
            throw new ExpansionException(
                "R-group attachment point within link node fragment."
            +   "\nUnion atom indexes:"
            +   "\nlink node: " + (union.indexOf(orderAtom) + 1)
            +   "\nR-group attachment point: " + (union.indexOf(a) + 1)
            );
        }
        orderVisited.add(a);

        for (int i = a.getBondCount() - 1; i >= 0; i--) {
            MolAtom a2 = a.getLigand(i);
            // Reaching an outer atom from inside the fragment means the fragment closes back onto
            // the link node's outer side, so no repetition order exists.
            if (a2 == orderOuter0Atom || a2 == orderOuter1Atom) {
                throw new ExpansionException("Circular dependency for link node.\nUnion atom index: " + (union.indexOf(orderAtom) + 1));
            }
            if (!orderVisited.contains(a2)) {
                addExpansion(a2, a.getBond(i));
            }
        }

        // multicenters
        if (a.getAtno() == 137) {
            Sgroup multicenterSgroup = getMulticenterSgroup(a);
            for (int i = multicenterSgroup.getAtomCount() - 1; i >= 0; i--) {
                addExpansion(multicenterSgroup.getAtom(i));
            }
        } else {
            MolAtom[] multicenters = getMulticenters(a);
            for (int i = 0; i < multicenters.length; i++) {
                addExpansion(multicenters[i]);
            }
        }

        MolAtom helperAtom = (MolAtom)helperTable.get(a);
        if (helperAtom != null) {
            // lookup the topmost enclosing repeating unit that contains one of the outer atom
            Sgroup rsg = (Sgroup)helperAtom.getQProp(REPEATINGUNIT);
            MolAtom outerHelperAtom = null;
            // This climbs enclosing repeating units while neither outer atom is inside, and keeps
            // the last helper found that way. The result is the largest unit that lies entirely
            // within the fragment, which must be ordered after the link node.
            while (!rsg.getSgroupGraph().contains(orderOuter0Atom) && !rsg.getSgroupGraph().contains(orderOuter1Atom)) {
                outerHelperAtom = (MolAtom)helperTable.get(rsg);
                rsg = getOuterRepeatingUnit(rsg, Containment.WRAPPER);
                if (rsg == null) {
                    break;
                }
            }
            if (outerHelperAtom != null) {
                addExpansion(outerHelperAtom);
            }
        }
    }

    private void addExpansion(MolAtom a) throws ExpansionException {
        // Outer atoms are never added to the fragment. Running into one through a multicenter is
        // treated as a circular dependency.
        if (a != orderOuter0Atom && a != orderOuter1Atom) {
            if (!orderVisited.contains(a)) {
                if (isExpandable(a)) {
                    connect(orderGraph, orderAtom, a);
                }
                addLinkNodeExpansion(a);
            }
        } else {
            throw new ExpansionException("Circular dependency for link node.\nUnion atom index: " + (union.indexOf(orderAtom) + 1));
        }
    }

    private void addExpansion(MolAtom a, MolBond b) throws ExpansionException {
        if (isExpandable(a)) {
            connect(orderGraph, orderAtom, a);
        }
        if (areBondsIncluded()) {
            if (isExpandable(b)) {
                addBondListExpansion(orderGraph, orderAtom, b);
            }
            if (isExpandableMultiBond(b)) {
                addMultiBondExpansion(orderGraph, orderAtom, b);
            }
        }
        addLinkNodeExpansion(a);
    }

    private void addRgroupExpansion(MoleculeGraph graph, MolAtom rHelperAtom) throws ExpansionException {
        int rgcode = rHelperAtom.getRgroup();
        int rgIndex = rgmol.findRgroupIndex(rgcode);
        if (rgIndex != -1) {
            for (int fi = rgmol.getRgroupMemberCount(rgIndex) - 1; fi >= 0; fi--) {
                Molecule rgmember = rgmol.getRgroupMember(rgIndex, fi);
                int innerCount = ExpansionUtil.countAttachments(rgmember);

                // Only members that have more than one atom besides their attachment points must
                // provide enough attachment points for the bonds of the R atom.
                if (rgmember.getAtomCount() - innerCount > 1) {
                    int outerCount = rHelperAtom.getBondCount();
                    if (outerCount != 0) {
                        if (innerCount == 0) {
                            throw new ExpansionException("No R-group attachment point for atom: R" + rHelperAtom.getRgroup());
                        }
                        if (innerCount < outerCount) {
                            throw new ExpansionException("Inconsistent R-group attachment data for atom: R" + rHelperAtom.getRgroup()
                            + " innerCount=" + innerCount
                            + " outerCount=" + outerCount);
                        }
                    }
                }
                // Any member with more than one atom needs at least one attachment point if the R
                // atom is bonded.
                if (rHelperAtom.getBondCount() != 0 && rgmember.getAtomCount() > 1) {
                    if (ExpansionUtil.countAttachments(rgmember) == 0) {
                        throw new ExpansionException("No R-group attachment point for atom: R" + rHelperAtom.getRgroup());
                    }
                }
                addRgroupMemberExpansion(graph, rHelperAtom, rgmember, fi);
            }
        }
    }

    /**
     * Adds the ordering dependencies of an R-group member to the R-group atom.
     */
    protected void addRgroupMemberExpansion
    (MoleculeGraph expansion, MolAtom rgHelper, Molecule rgmember, int rgMemberIndex) {
        // connect atoms
        {
        for (int ai = rgmember.getAtomCount() - 1; ai >= 0; ai--) {
            MolAtom a = rgmember.getAtom(ai);
            if (isExpandable(a)) {
                connect(expansion, rgHelper, a);
            }
        }
        }

        // connect sgroups (e.g. contained repeating units)
        {
        for (int si = rgmember.getSgroupCount() - 1; si >= 0; si--) {
            Sgroup sgroup = rgmember.getSgroup(si);
            // A member sgroup has a table entry only if initExpansionGraph made a helper for it.
            // Other sgroups are skipped.
            MolAtom helper = (MolAtom)helperTable.get(sgroup);
            if (helper != null) {
                connect(expansion, rgHelper, helper);
            }
        }
        }

        // member bonds
        if (areBondsIncluded()) {
            for (int bi = rgmember.getBondCount() - 1; bi >= 0; bi--) {
                MolBond b = rgmember.getBond(bi);
                if (isExpandable(b)) {
                    addBondListExpansion(expansion, rgHelper, b);
                }
                if (isExpandableMultiBond(b)) {
                    addMultiBondExpansion(expansion, rgHelper, b);
                }
            }
        }
    }

    /**
     * Adds bond properties (e.g. query feature list) to the helper atom.
     */
    protected void addBondListExpansion(MoleculeGraph graph, MolAtom helperAtom, MolBond b) {
    }

    protected void addMultiBondExpansion(MoleculeGraph graph, MolAtom helperAtom, MolBond b) {
    }

    //-
    //-------------------------------------------------------------------------

    /**
     * Connects the specified atoms by a new bond.
     */
    protected static void connect(MoleculeGraph g, MolAtom sgatom, MolAtom atom) {
        // The bond direction is significant, because the first atom becomes a predecessor of the
        // second in the ordering.
        MolBond helperBond = new MolBond(sgatom, atom);
        g.add(helperBond);
    }

    /**
     * Connects the specified atoms by a new bond with the specified set sequence value.
     */
    protected static void connect(MoleculeGraph g, MolAtom a1, MolAtom a2, int setsequence) {
        MolBond helperBond = new MolBond(a1, a2);
        helperBond.setSetSeq(setsequence);
        g.add(helperBond);
    }

    //-- helper functions
    //-------------------------------------------------------------------------

    /**
     * Feature test: checks if the atom is recognized by the procedure
     * during expansion template parsing.
     *
     * @param   a  atom to be checked
     * @return  <code>true</code>, if the specified atom is expandable
     * @see   #findExpansionSequence()
     */
    public boolean isExpandable(MolAtom a) {
        int atno = a.getAtno();
        // Expandable atoms are these: R atoms when R-group data exists, atomic number 128, link
        // nodes, repeating unit helpers, and 136 atoms whose alias is a handled or convertible
        // homology.
        return  (atno == 134 && rgmol != null)
            ||  (atno == 128)
            ||  (a.isLinkNode())
            ||  (a.getQProp(REPEATINGUNIT) != null)
            ||  (
                atno == 136 &&
                (
                    HomologyConstants.isHandledHomology(a.getAliasstr()) ||
                    HomologyConstants.isConvertibleHomology(a.getAliasstr())
                )
                )
            ;
    }

    /**
     * Feature test: checks if the specified bond needs an extended algorithm
     * during expansion.
     *
     * @param   bond bond to be checked
     * @return  <code>true</code>, if the specified bond is recognized by
     *          the procedure of expansion
     */
    public boolean isExpandable(MolBond bond) {
        return bond.isQuery();
    }

    public boolean isExpandable(RepeatingUnitSgroup rgroup) {
        // Polymer sgroups, and units with more than four crossing bonds, are not expanded here.
        return !PolymerUtil.isPolymerSgroup(rgroup) && rgroup.findCrossingBonds().length <= 4;
    }

    public boolean isExpandableMultiBond(MolBond b) {
        // These are bonds that touch a multicenter hub, except bonds of type 9.
        return  b.getType() != 9
            &&  (b.getAtom1().getAtno() == 137 || b.getAtom2().getAtno() == 137);
    }

    /**
     * Creates a helper atom.
     *
     * @return  new, unbonded helper atom
     * @see   #isHelperAtom(MolAtom)
     */
    public static MolAtom createHelperAtom() {
        return ExpansionUtil.createHelperAtom();
    }

    public static MolAtom createHelperAtom(int type) {
        return ExpansionUtil.createHelperAtom(type);
    }

    /**
     * Checks if the specified atom is a helper atom created by the
     * {@link #createHelperAtom() createHelperAtom()} method.
     *
     * @param   atom  atom to be checked
     * @return  <code>true</code>, if the atom was created by the
     *          expansion methods
     * @see   #createHelperAtom()
     */
    public static boolean isHelperAtom(final MolAtom atom) {
        return ExpansionUtil.isHelperAtom(atom);
    }

    /**
     * This returns null when no multicenter sgroup has this central atom. The caller then
     * dereferences the result without a check.
     */
    private Sgroup getMulticenterSgroup(MolAtom multiAtom) {
        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getCentralAtom() == multiAtom) {
                return multicenterSgroups[i];
            }
        }
        return null;
    }

    /**
     * Returns the multicenter hub atoms for an atom list atom.
     */
    private MolAtom[] getMulticenters(MolAtom a) {
        ArrayList multicenters = new ArrayList();

        for (int i = 0; i < multicenterSgroups.length; i++) {
            if (multicenterSgroups[i].getSgroupGraph().contains(a)) {
                multicenters.add(multicenterSgroups[i].getCentralAtom());
            }
        }

        MolAtom[] result = new MolAtom[multicenters.size()];
        multicenters.toArray(result);
        return result;
    }

    //-------------------------------------------------------------------------

    /**
     * Selects which enclosing repeating unit is looked up.
     */
    private static enum Containment {
        /**
         * The smallest repeating unit, possibly the starting one itself.
         */
        SMALLEST,
        /**
         * The nearest enclosing repeating unit other than the starting one.
         */
        WRAPPER,

        /**
         * The outermost enclosing repeating unit.
         */
        LARGEST,
    }
}
