/*
 * Enumerates the simple rings of a molecular graph by deleting atoms one at a time from a path
 * graph, optionally using only atoms that pass an aromaticity-candidate test. Each remaining atom
 * holds, for each neighbour, lists of path ids, and each path carries as bit sets the bonds it
 * covers and the atoms it passes through. Deleting the atom with fewest paths joins each pair of
 * its paths that share no interior atom into a new path between their far ends. Any path that
 * starts and ends at the deleted atom is stored as a ring. When the loop ends, or a ring-count or
 * step limit stops it, the bond sets become atom sequences and the working tables are dropped.
 * setGraph must be called before startRingSearch, and the getters read the last search's result.
 */
package beldetia.marvin.modules;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.BitSet;

public class FindAllRings implements CallbackIface {

    /**
     * Default path-length cap in bonds; startRingSearch overwrites maxRingSize, and zero or a
     * negative value there disables the cap.
     */
    public static final int MAXRINGSIZE = 18;
    private int maxRingSize = MAXRINGSIZE;

    /**
     * Default ring-count cap used by the shorter startRingSearch overloads; a non-positive value
     * passed in disables the cap.
     */
    public static final int MAXNUMBEROFRINGS = 1000;
    private int maxNumberOfRings = MAXNUMBEROFRINGS;

    /**
     * When set, only rings with the largest bond count seen so far are kept; largestRingSize holds
     * that count.
     */
    private boolean keepLongestR = false;
    private int largestRingSize = 0;

    /**
     * Counts checkEdges calls during one search. It is compared with maxSteps, which is the
     * caller's value times one million, so 0 means no step limit and SUGGESTED_STEP_LIMIT of 50
     * allows 50,000,000 checks.
     */
    int counter = 0;
    public static final int SUGGESTED_STEP_LIMIT = 50;
    private int maxSteps = 0;

    boolean ringCountLimitReached = false;
    boolean stepCountLimitReached = false;

    /**
     * Thrown from checkEdges to leave the merge loops once the step limit is passed;
     * startRingSearch catches it and keeps the rings found so far.
     */
    private class TimeoutException extends Exception {}

    private MoleculeGraph m;
    private int medges;
    private int mnodes;

    /**
     * pctab[a][k] lists the ids of paths from atom a to atom tab[a][k]. tab[a][k] is -1 for a free
     * slot, and both rows are null for atoms that were excluded or deleted.
     */
    private IntVector[][] pctab;
    /**
     * Indexed by path id: labelEdge holds the covered bond indices and labelNode the interior
     * atoms. Both are null for a path that is still a single original bond, whose id is its bond
     * index.
     */
    private ArrayList<BitSet> labelEdge;
    private ArrayList<BitSet> labelNode;
    /**
     * Bond count of each path id; 1 for original bonds.
     */
    private IntVector edgeNumber;
    private int[][] tab;
    /**
     * Ids released by deleted atoms, reused before new ids are appended.
     */
    private IntVector freeEdges;
    /**
     * Number of paths ending at each atom, used to pick the next atom to delete; -1 marks atoms no
     * longer in the graph.
     */
    private int[] edgeLength;

    /**
     * Bond sets of the rings found; convertRings clears their bits while building ringIdxes.
     */
    protected ArrayList<BitSet> rings = new ArrayList<BitSet>();

    /**
     * Atom index sequences of the rings, one row per entry of rings; null until a search runs.
     */
    protected int[][] ringIdxes;

    /**
     * Number of atoms still in the path graph; the search loop stops at zero.
     */
    private int pnodeLength;

    /**
     * Initial BitSet size hint for new labels: maxRingSize, or 10 when there is no cap.
     */
    private int capacity;

    public FindAllRings() {
        freeEdges = new IntVector();
        ringIdxes = (int[][]) null;
    }


    public FindAllRings(MoleculeGraph m) {
        this();
        setGraph(m);
    }


    /**
     * R-group molecules are searched through their graph union, so atom and bond indices in the
     * results refer to that graph. Results are reset here, but the step counter is reset only by
     * startRingSearch.
     */
    public void setGraph(MoleculeGraph mol) {
        m = mol instanceof RgMolecule ? mol.getGraphUnion() : mol;
        mnodes = m.getAtomCount();
        medges = m.getBondCount();
        rings.clear();
        freeEdges.removeAllElements();
        pnodeLength = 0;
        ringIdxes = (int[][]) null;
        keepLongestR = false;
        largestRingSize = 0;
    }


    public int[][] getRings() {
        return this.ringIdxes;
    }


    public int getRingsize() {
        return this.rings.size();
    }


    /**
     * Defaults: aromatic-candidate atoms only, at most MAXNUMBEROFRINGS rings, no step limit, and
     * rings of every size kept.
     */
    public void startRingSearch(int maxRingSize) {
       startRingSearch(maxRingSize, true, MAXNUMBEROFRINGS);
    }


    public void startRingSearch(int maxRingSize, boolean aromatic) {
        startRingSearch(maxRingSize, aromatic, MAXNUMBEROFRINGS);
    }


    public void startRingSearch(int maxRingSize, boolean aromatic,
            int maxNumberOfRings) {
        startRingSearch(maxRingSize, aromatic, maxNumberOfRings, 0, false);
    }


    public void startRingSearch(int maxRingSize, boolean aromatic,
            int maxNumberOfRings, int maxSteps) {
        startRingSearch(maxRingSize, aromatic, maxNumberOfRings, maxSteps, false);
    }


    public void startRingSearch(int maxRingSize, boolean aromatic,
            int maxNumberOfRings, int maxSteps, boolean keepLongestR) {
        this.maxRingSize = maxRingSize;
        this.maxNumberOfRings = maxNumberOfRings;
        // the step limit is given in millions of steps
        this.maxSteps = maxSteps * 1000000;
        this.capacity = maxRingSize > 0 ? maxRingSize : 10;
        this.keepLongestR = keepLongestR;
        counter = 0;
        pnodeLength = 0;
        largestRingSize = 0;
        ringCountLimitReached = false;
        stepCountLimitReached = false;

        // Builds the path graph; when aromatic is true, only atoms accepted by aromAtom take part.
        convertGraph(aromatic);
        boolean proceed = true;
        try {
            // Each pass deletes one atom. removeAtom returns false once the ring-count limit is
            // hit, which leaves that atom in place and ends the search.
            while (pnodeLength > 0 && proceed) {
                proceed = removeAtom(chooseNode());
            }
        } catch(TimeoutException e) {
            stepCountLimitReached = true;
        }

        // Runs after either kind of stop, so a limited search still reports the rings found before
        // the limit.
        ringIdxes = convertRings(m, rings);

        // Working tables are released; rings and ringIdxes remain for the getters.
        tab = (int[][]) null;
        pctab = (IntVector[][]) null;
        labelEdge = null;
        labelNode = null;
        edgeLength = null;
    }


    public boolean ringCountLimitReached() {
        return ringCountLimitReached;
    }


    public boolean stepCountLimitReached() {
        return stepCountLimitReached;
    }


    public boolean timeoutReached() {
        return ringCountLimitReached || stepCountLimitReached;
    }


    /**
     * Table rows get one slot more than the atom's bond count; getTabIndex doubles a row when
     * merged paths need more distinct neighbours.
     */
    private void convertGraph(boolean aromatic) {
        rings.clear();
        freeEdges.removeAllElements();
        pctab = new IntVector[mnodes][];
        tab = new int[mnodes][];
        edgeLength = new int[mnodes];

        boolean keepAtom;
        for (int i = 0; i < mnodes; i++) {
            keepAtom = true;
            MolAtom a = m.getAtom(i);
            if (aromatic && !aromAtom(a)) {
                keepAtom = false;
                edgeLength[i] = -1;
            }
            if (keepAtom) {
                int dg = a.getBondCount() + 1;
                pctab[i] = new IntVector[dg];
                tab[i] = new int[dg];
                for (int j = 0; j < dg; j++) {
                    tab[i][j] = -1;
                }
                pnodeLength++;
            }
        }
        // The first medges path ids are the bond indices themselves, with null labels and length
        // 1.
        labelEdge = new ArrayList<BitSet>();
        for (int i = 0; i < medges; i++) {
            labelEdge.add(null);
        }
        labelNode = new ArrayList<BitSet>();
        for (int i = 0; i < medges; i++) {
            labelNode.add(null);
        }
        edgeNumber = new IntVector(medges);
        for (int i = 0; i < medges; i++) {
            edgeNumber.add(1);
        }

        for (int i = 0; i < medges; i++) {
            MolBond b = m.getBond(i);
            int atom1 = m.indexOf(b.getAtom1());
            int atom2 = m.indexOf(b.getAtom2());
            // Bonds from an atom to itself and bonds touching an excluded atom are not entered.
            if ((atom1 != atom2) &&
                    (pctab[atom1] != null) &&
                    (pctab[atom2] != null)) {
                createEdge(atom1, atom2, i);
            }
        }
    }


    /**
     * Each path is listed at both of its ends under the same id.
     */
    private void createEdge(int atom1, int atom2, int ie) {
        createEdge1(atom1, atom2, ie);
        createEdge1(atom2, atom1, ie);
    }


    private void createEdge1(int p, int q, int ie) {
        IntVector e;
        int k = getTabIndex(p, q, true);
        if (pctab[p][k] == null) {
            e = new IntVector();
            pctab[p][k] = e;
        } else {
            e = pctab[p][k];
        }
        e.addElement(ie);
        edgeLength[p]++;
    }


    /**
     * Picks the remaining atom with the fewest incident paths, taking the lowest index on a tie,
     * so the fewest pairs have to be merged. Example: counts {-1, 3, 2, 2} give atom 2.
     */
    private int chooseNode() {
        int min = Integer.MAX_VALUE;
        int point = -1;
        int ell;
        for (int i1 = 0; i1 < pctab.length; i1++) {
            ell = edgeLength[i1];
            if (ell >= 0 && ell < min) {
                min = ell;
                point = i1;
            }
        }
        return point;
    }


    /**
     * Deletes one atom. A path list that loops back to the atom yields rings. Every other list is
     * joined with itself and with each later slot, so every unordered pair of paths through the
     * atom is tried once. The neighbour's reverse slot is then dropped, so the deleted atom
     * disappears from that neighbour's table. Returns false only when the ring-count limit stops
     * the work.
     */
    private boolean removeAtom(int point) throws TimeoutException {
        IntVector[] se = pctab[point];
        int i, j;
        for (i = 0; i < se.length; i++) {
            IntVector ie1 = se[i];
            int q = tab[point][i];
            if (ie1 != null) {
                // A path whose ends are both this atom closes a ring through it, and its bond set
                // is recorded.
                if (q == point) {
                    int cy = ie1.size();
                    for (j = 0; j < cy; j++) {
                        if (maxNumberOfRings > 0 &&
                                rings.size() >= maxNumberOfRings) {
                            ringCountLimitReached = true;
                            return false;
                        }
                        BitSet edgeLabel = labelEdge.get(ie1.elementAt(j));
                        // Example: with 5-bond rings kept, another 5-bond ring is added, a 6-bond
                        // ring clears the list and becomes the only entry, and a 4-bond ring is
                        // ignored.
                        if (keepLongestR) {
                            int lb = edgeLabel.cardinality();
                            if (lb == largestRingSize) {
                                rings.add(edgeLabel);
                            } else if (lb > largestRingSize) {
                                largestRingSize = lb;
                                rings.clear();
                                rings.add(edgeLabel);
                            }
                        } else {
                            rings.add(edgeLabel);
                        }
                    }
                    continue;
                }
                // Starting at j = i joins paths within the same list; loops are skipped because
                // they were already handled as rings.
                for (j = i; j < se.length; j++) {
                    IntVector ie2 = se[j];
                    int r = tab[point][j];
                    if (ie2 != null && r != point) {
                        mergeEdges(ie1, ie2, point, q, r);
                    }
                }
                // Subtracting the size of the neighbour's slot for this atom keeps edgeLength[q]
                // equal to the number of paths q still has.
                int tabj = getTabIndex(q, point);
                edgeLength[q] -= pctab[q][tabj].size();
                pctab[q][tabj] = null;
                tab[q][tabj] = -1;
            }
        }
        freeNode(point);
        return true;
    }


    /**
     * Releases every path id the atom still holds, including recorded ring loops. The BitSets
     * stored in rings survive because reuse installs fresh labels rather than clearing the old
     * ones.
     */
    private void freeNode(int point) {
        IntVector[] se = pctab[point];
        int tab1;
        for (tab1 = 0; tab1 < se.length; tab1++) {
            if (se[tab1] != null) {
                for (int i1 = se[tab1].size() - 1; i1 >= 0; i1--) {
                    setFreeEdge(se[tab1].elementAt(i1));
                }
                se[tab1] = null;
            }
        }
        pctab[point] = null;
        tab[point] = null;
        edgeLength[point] = -1;
        pnodeLength--;
    }


    private void setFreeEdge(int ie) {
        labelEdge.set(ie, null);
        edgeNumber.set(ie, 1);
        labelNode.set(ie, null);
        freeEdges.addElement(ie);
    }


    /**
     * Takes the most recently freed id if there is one, otherwise appends a new id. Either way the
     * labels are fresh empty BitSets, and the length starts at 0 for the caller to set.
     */
    private int getFreeEdge() {
        int z = -1;
        int k = freeEdges.size() - 1;
        if (k >= 0) {
            z = freeEdges.elementAt(k);
            freeEdges.removeElementAt(k);
            labelEdge.set(z, newEdgeLabel());
            edgeNumber.set(z, 0);
            labelNode.set(z, newNodeLabel());
        } else {
            z = labelEdge.size();
            labelEdge.add(newEdgeLabel());
            edgeNumber.add(z, 0);
            labelNode.add(newNodeLabel());
        }
        return z;
    }


    private BitSet newEdgeLabel() {
        return new BitSet(capacity);
    }


    private BitSet newNodeLabel() {
        return new BitSet(capacity);
    }


    /**
     * Decides whether two paths through idx may be joined. It rejects the pair when the joined
     * bond count would exceed maxRingSize, or when their interior atom sets overlap, since the
     * result would revisit an atom. The subclass hook then has the final say. Example: with
     * maxRingSize 6, paths of 4 and 3 bonds are rejected.
     */
    private boolean checkEdges(int first, int second, int idx, int e1OtherIdx, int e2OtherIdx)
            throws TimeoutException {
        // While a limit is set, the counter rises on every call, including for pairs that are
        // rejected later.
        if (maxSteps > 0 && counter++ > maxSteps) {
            throw new TimeoutException();
        }
        int firstnum = getEdgeNumber(first);
        int secondnum = getEdgeNumber(second);
        if (maxRingSize > 0 && firstnum + secondnum > maxRingSize) {
            return false;
        }
        BitSet labelnfirst = labelNode.get(first);
        BitSet labelnsecond = labelNode.get(second);
        if (!disjointLabels(labelnfirst, labelnsecond)) {
            return false;
        }
        return checkEdgeCompatibility(labelnfirst, labelnsecond, idx, e1OtherIdx,
                e2OtherIdx);
    }


    /**
     * A null edge label marks an original bond, which counts as one bond.
     */
    private int getEdgeNumber(int i) {
        BitSet ledge = labelEdge.get(i);
        return ledge == null ? 1 : edgeNumber.get(i);
    }
    
    
    /**
     * Hook for subclasses to reject combining two edges into a new path.
     * Accepts every combination by default.
     *
     * @return  true iff compatible edges
     */
    protected boolean checkEdgeCompatibility(BitSet labelN1, BitSet labelN2, int idx, int e1OtherIdx, int e2OtherIdx) {
        return true;
    }


    /**
     * When both lists are the same object, j starts after i1, so a path is never paired with
     * itself and each pair is tried once.
     */
    private void mergeEdges(IntVector iv1, IntVector iv2, int node, int tab1, int tab2)
            throws TimeoutException {
        int l1 = iv1.size();
        int l2 = iv2.size();
        int ff, st;
        for (int i1 = 0; i1 < l1; i1++) {
            ff = iv1.elementAt(i1);
            for (int j = iv1 == iv2 ? i1 + 1 : 0; j < l2; j++) {
                st = iv2.elementAt(j);
                if (checkEdges(ff, st, node, tab1, tab2)) {
                    mergeEdges(ff, st, node, tab1, tab2);
                }
            }
        }
    }


    /**
     * Builds one new path from tab1 through node to tab2. Its bond set and interior-atom set are
     * the unions of the two parts, plus the bond of any part that is still a single bond, and node
     * becomes interior.
     */
    private void mergeEdges(int ff, int st, int node, int tab1, int tab2) {
        BitSet labelff = labelEdge.get(ff);
        BitSet labelst = labelEdge.get(st);
        BitSet labelnff = labelNode.get(ff);
        BitSet labelnst = labelNode.get(st);
        int ie = getFreeEdge();
        BitSet edgeLabel = labelEdge.get(ie);
        BitSet nodeLabel = labelNode.get(ie);

        // set edge label and edge number
        mergeLabels(edgeLabel, labelff, labelst);
        // Lengths add; original bonds already have length 1 in edgeNumber.
        edgeNumber.set(ie, edgeNumber.get(ff) + edgeNumber.get(st));
        
        // set label of simple edge
        mergeLabels(nodeLabel, labelnff, labelnst);

        // set edge labels from simple edge
        if (labelff == null) {
            // A single-bond part has no label, so its bond is looked up between node and tab1.
            int z1 = m.indexOf(m.getAtom(node).getBondTo(m.getAtom(tab1)));
            edgeLabel.set(z1);
        }
        if (labelst == null) {
            int z2 = m.indexOf(m.getAtom(node).getBondTo(m.getAtom(tab2)));
            edgeLabel.set(z2);
        }
        // set node label from simple edge
        nodeLabel.set(node);

        // When both parts lead to the same neighbour, the new path is a loop at that neighbour and
        // is entered once; it becomes a ring when that neighbour is deleted.
        addEdge(tab1, tab2, ie);
        if (tab1 != tab2) {
            addEdge(tab2, tab1, ie);
        }
    }


    private void addEdge(int node, int tab1, int ie) {
        int k1 = getTabIndex(node, tab1, true);
        IntVector anIv;
        if (pctab[node][k1] == null) {
            anIv = new IntVector();
            pctab[node][k1] = anIv;
        } else {
            anIv = pctab[node][k1];
        }
        anIv.addElement(ie);
        edgeLength[node]++;
    }


    private int getTabIndex(int node, int tab1) {
        return getTabIndex(node, tab1, false);
    }


    /**
     * Returns the slot of tab1 in node's row, or -1 when it is missing and add is false. With add,
     * it claims the first free slot; when the row is full, it doubles both this row and the pctab
     * row and returns the old length. Example: a full row of length 3 grows to 6, tab1 goes in
     * slot 3, and slots 4 and 5 become -1.
     */
    private int getTabIndex(int node, int tab1, boolean add) {
        // FIND SPACE FOR tab1
        int freeIndex = -1;
        int[] indices = tab[node];
        for (int i1 = 0; i1 < indices.length; i1++) {
            if (indices[i1] == tab1) {
                return i1;
            }
            if (freeIndex == -1 && indices[i1] == -1) {
                freeIndex = i1;
            }
        }
        if (!add) {
            return -1;
        }

        if (freeIndex != -1) {
            indices[freeIndex] = tab1;
            return freeIndex;
        }
        // COULD NOT FIND SPACE FOR tab1
        // RESIZE RELATED ARRAYS
        int len = indices.length;
        int newlen = len * 2;
        int[] indices1 = new int[newlen];
        System.arraycopy(indices, 0, indices1, 0, len);
        tab[node] = indices1;
        IntVector[] ivs = new IntVector[newlen];
        System.arraycopy(pctab[node], 0, ivs, 0, len);
        pctab[node] = ivs;
        tab[node][len] = tab1;
        for (int i1 = len + 1; i1 < newlen; i1++) {
            tab[node][i1] = -1;
        }
        return len;
    }


    /**
     * Null labels belong to single bonds, which have no interior atoms, so they never overlap.
     */
    private boolean disjointLabels(BitSet a, BitSet b) {
        return (a == null || b == null) ? true : !a.intersects(b);
    }


    private static void mergeLabels(BitSet result, BitSet a, BitSet b) {
        if (a != null) {
            result.or(a);
        }
        if (b != null) {
            result.or(b);
        }
    }


    /**
     * Accepts atoms that may belong to an aromatic ring. Carbon qualifies when it is charged, has
     * a bond of type 4, or has exactly one bond of type 2 or 7. Other listed elements qualify with
     * fewer than 5 bonds. Atoms with a valence error, or with either query flag tested below, are
     * rejected.
     */
    public static boolean aromAtom(MolAtom at) {
        if (at.hasValenceError()) {
            return false;
        }
        int atno = at.getAtno();
        if (at.getQPropAsInt("DO_NOT_AROMATIZE") >= 0) {
            return false;
        }
        if (at.getQueryAromaticity() == 2) {
            return false;
        }
        if (atno == 128 ||
                atno == 129) {
            return true;
        }
        if (atno == 6) {
            if (at.getCharge() != 0) {
                return true;
            }
            int xi = 0;
            for (int i = 0; i < at.getBondCount(); i++) {
                int bt = at.getBond(i).getType();
                if (bt == 2 || bt == 7) {
                    xi++;
                }
                if (bt == 4) { // aromatic bond
                    return true;
                }
            }
            return xi == 1;
        } else if (aromElements(atno)) {
            return (at.getBondCount() < 5) ? true : false;
        }
        return false;
    }


    /**
     * Atomic numbers 5 to 8, 14 to 16, 33, 34 and 52, plus a few values above 127.
     */
    public static boolean aromElements(int atno) {
        return ((atno > 4 && atno < 9) ||
                (atno > 13 && atno < 17) ||
                 atno == 33 || atno == 34 || atno == 52 ||
                 atno == 128 || atno == 129 || atno == 131 ||
                 atno == 132 || atno == 136);
    }



    /**
     * Turns each ring's bond set into an atom sequence. The walk starts at the first atom of the
     * lowest-numbered bond and steps to a neighbour whose bond is still set, clearing that bit. It
     * stops when as many atoms as bonds are collected or no set bond remains at the current atom.
     * Example: bonds {A-B, B-C, C-A} from A may give [C, B, A], ending on the start atom.
     */
    private int[][] convertRings(MoleculeGraph m, ArrayList<BitSet> ringBitSets) {
        int[][] result = null;
        int[][] ctab = m.getCtab();
        BondTable bondTable = m.getBondTable();
        result = new int[ringBitSets.size()][];

        // Shared buffer sized to the bond count, which bounds the length of any ring; each row is
        // copied out at its real length.
        int[] ring = new int[m.getBondCount()];

        for (int i = 0; i < result.length; i++) {
            int ringidx = 0;
            int nb = 0;
            boolean enough = false;
            BitSet bs = ringBitSets.get(i);
            nb = bs.cardinality();
            int first = bs.nextSetBit(0);
            int actAtom1 = m.indexOf(m.getBond(first).getAtom1());

            do {
                boolean nextSet = false;
                int nextAtom1 = -1;

                int[] neighbours = ctab[actAtom1];
                // Neighbours are scanned from last to first, and the first match wins.
                for (int k = neighbours.length - 1; k >= 0 && !nextSet; k--) {
                    nextAtom1 = neighbours[k];
                    int bondidx = bondTable.getBondIndex(actAtom1, nextAtom1);
                    if (bs.get(bondidx)) {
                        ring[ringidx++] = nextAtom1;
                        bs.clear(bondidx);
                        nextSet = true;
                    }
                    // check if there is a lone atom which is not part of a normal ring
                    enough = (!nextSet && k == 0);
                }
                actAtom1 = nextAtom1;
            } while (ringidx < nb && !enough);

            int[] ringCopy = new int[ringidx];
            System.arraycopy(ring, 0, ringCopy, 0, ringCopy.length);
            result[i] = ringCopy;
        }
        return result;
    }


    /**
     * Only setGraph does work; findAllrings and any other name return null without searching.
     */
    @Override
    public Object callback(String functionName, Object arg) {
        if (functionName.equals("setGraph")) {
            setGraph((MoleculeGraph) arg);
            return null;
        } else if (functionName.equals("findAllrings")) {
            return null;
        }
        return null;
    }
    
    
    /**
     * Splits ringIdxes, keeping their order, into result[0] for rings in which every consecutive
     * bond, including the closing one, is of type 4, and result[1] for the rest. Needs a finished
     * startRingSearch, because ringIdxes is null before one.
     */
    public int[][][] getAromaticAndAliphaticRings() {
    	ArrayList<int[]> aromaticRings = new ArrayList<int[]>(ringIdxes.length);
    	ArrayList<int[]> nonaromaticRings = new ArrayList<int[]>(ringIdxes.length);
    	for (int i = 0; i < ringIdxes.length; i++) {
			if (isAromatic(ringIdxes[i])) {
				aromaticRings.add(ringIdxes[i]);
			} else {
				nonaromaticRings.add(ringIdxes[i]);
			}
		}

    	int[][] arings = new int[aromaticRings.size()][];
    	aromaticRings.toArray(arings);
    	
    	int[][] naringd = new int[nonaromaticRings.size()][];
    	nonaromaticRings.toArray(naringd);  
    	
    	int[][][] result = new int[2][][];
    	result[0] = arings;
    	result[1] = naringd;
    	return result;
    }
    
    
    protected boolean isAromatic(int[] rd) {
		MoleculeGraph mol = getGraph();
		for (int j = 0; j < rd.length; j++) {
			// Wrapping j1 to 0 checks the bond from the last atom back to the first.
			int j1 = (j + 1) % rd.length;
			if (mol.getAtom(rd[j]).getBondTo(mol.getAtom(rd[j1])).getType() != 4) { // aromatic bond
				return false;
			}
		}
		return true;
	}
    
    
    /**
     * 
     * @return returns the actual {@link MoleculeGraph} object, which is used in ring search.
     */
    protected MoleculeGraph getGraph() {
    	return m;
    }

}
