package beldetia.marvin.alignment;

import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Random;

/**
 * Prepares molecules for alignment: their nodes (atom Gaussians with their products and centers,
 * or plain atom nodes), node types by the coloring scheme, shape points, the rotatable bonds of
 * flexible molecules with the proximity checks of their atoms, and the ranges of the distances
 * of the selected nodes over the molecule's conformations.
 */
public class AlignmentMoleculeFactory {

    /**
     * Progress of a preparation that takes long.
     */
    public interface ProgressBarInterface {
        void start();

        void stop();

        void setProgress(int i);

        void setMessage(String message);

        void setMinimum(int min);

        void setMaximum(int max);
    }

    /** Random conformations sampled for the distance ranges of a flexible molecule. */
    private static final int RANGE_SAMPLES = 40;
    /** Largest ring size of which a ring center node is made. */
    private static final int RING_CENTER_MAX = 9;

    private NodeColor color = NodeColor.create(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
    private boolean generateDistanceRanges = false;
    private AlignmentProperties.NodeType nodeType = AlignmentProperties.NodeType.GAUSS_VOLUME_SIMPLE_FAST;
    private AlignmentProperties.ProximityPotentialType proxy = AlignmentProperties.ProximityPotentialType.PROX_SIMPLE;
    private AlignmentProperties.ShapeDescriptorPoints shape =
            AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER;
    private boolean aromatize = true;
    private boolean dehydrogenize = true;
    private boolean createRingCenters = true;
    private int flexibleRingSize = 0;
    private int flexibleRingRotatableBondCount = 0;
    private ForceFieldInterface ff = null;
    private ProgressBarInterface progressBar = null;
    /**
     * The fixed seed makes the sampled distance ranges repeat from one run to the next.
     */
    private final Random rnd = new Random(7);

    /** Sets the coloring scheme of the node types. */
    public void setColor(AlignmentProperties.ColoringScheme scheme) {
        color = NodeColor.create(scheme);
    }

    /** @return the coloring of the node types */
    public NodeColor getColor() {
        return color;
    }

    /** Sets how two node types not given a weight overlap. */
    public void setNotSpecCase(AlignmentProperties.ColorNotSpecifiedCase notSpec) {
        color.setNotSpec(notSpec);
    }

    /** Sets whether the ranges of the selected nodes' distances are computed. */
    public void setGenerateDistanceRanges(boolean b) {
        generateDistanceRanges = b;
    }

    void setNodeType(AlignmentProperties.NodeType type) {
        nodeType = type;
    }

    AlignmentProperties.NodeType getNodeType() {
        return nodeType;
    }

    void setProximityPotType(AlignmentProperties.ProximityPotentialType proxy) {
        this.proxy = proxy;
    }

    void setShape(AlignmentProperties.ShapeDescriptorPoints shape) {
        this.shape = shape;
    }

    /** Sets whether molecules are aromatized first. */
    public void setAromatize(boolean b) {
        aromatize = b;
    }

    /** Sets whether explicit hydrogens are made implicit first. */
    public void setDehidrogenize(boolean b) {
        dehydrogenize = b;
    }

    /** Sets whether ring center nodes are made. */
    public void setCreateRingCenters(boolean b) {
        createRingCenters = b;
    }

    /** Sets the smallest ring whose bonds may turn (kept closed by constraints); 0 for none. */
    public void setFlexibleRingSize(int size) {
        flexibleRingSize = size;
    }

    /** Sets how many bonds of one flexible ring may turn. */
    public void setFlexibleRingRotatableBondCount(int count) {
        flexibleRingRotatableBondCount = count;
    }

    /** Sets the force field whose torsion and long-range terms flexible molecules get. */
    void setForceFieldPotential(MMFF mmff) {
        ff = mmff;
    }

    /** Sets the progress bar of the preparation, or null. */
    public void setProgressBar(ProgressBarInterface progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Prepares a molecule.
     * @param molID the ID (index) of the molecule in the alignment
     * @param mol the molecule, with 3D coordinates; not changed
     * @param movable whether the molecule may be moved and turned as a whole
     * @param flexible whether its rotatable bonds may turn
     * @return the molecule prepared; a flexible one only if it has rotatable bonds
     */
    public AlignmentMolecule generate(int molID, Molecule mol, boolean movable, boolean flexible)
            throws AlignmentException {
        // Works on a clone, so hydrogen removal and aromatization never touch the caller's
        // molecule.
        Molecule m = mol.cloneMolecule();
        if (m.getDim() != 3) {
            throw new AlignmentException("3D coordinates are needed: " + m.toFormat("smiles"));
        }
        if (dehydrogenize) {
            m.hydrogenize(false);
        }
        if (aromatize) {
            m.aromatize();
        }
        int n = m.getAtomCount();
        // Checked after the hydrogen removal, so it counts the atoms that are left.
        if (n == 0) {
            throw new AlignmentException("Empty molecule");
        }
        // Captured after the molecule changed, so index i matches atom i of m and node i.
        double[][] crd = new double[n][];
        for (int i = 0; i < n; i++) {
            crd[i] = new double[] {m.getAtom(i).getX(), m.getAtom(i).getY(), m.getAtom(i).getZ()};
        }
        int[] types = types(m, crd);
        NodeList<? extends Node> nodes;
        if (nodeType.isGaussLike()) {
            nodes = GaussianSum.create(molID, m, crd, nodeType, types, color,
                                       createRingCenters ? RING_CENTER_MAX : 0);
        } else {
            NodeList<NodeSimple> list = new NodeList<NodeSimple>(color);
            for (int i = 0; i < n; i++) {
                NodeSimple ns = new NodeSimple(molID, i, crd[i], types[i], m.getAtom(i).getAtno());
                ns.setVanDerWaalsRadius(PeriodicSystem.getVanDerWaalsRadius(m.getAtom(i).getAtno()));
                list.add(ns);
            }
            nodes = list;
        }
        nodes.initSelectionAndTypes();
        // flexible returns null when no bond may turn, and the molecule is then handled as rigid.
        AlignmentMolecule am = flexible ? flexible(molID, m, nodes) : null;
        if (am == null) {
            am = new AlignmentMolecule(nodes);
        }
        am.extractBondInfo(m);
        am.setMolecule(m);
        am.setMolID(molID);
        am.initVariables(movable);
        am.createDFIterator();
        if (generateDistanceRanges) {
            // Comes last because it turns the dihedrals of a fully set up molecule and restores
            // them afterwards.
            distanceRanges(am);
        }
        return am;
    }

    /** The node type of each atom under the coloring, shape points labelled. */
    private int[] types(Molecule m, double[][] crd) throws AlignmentException {
        int n = m.getAtomCount();
        int[] t = new int[n];
        AlignmentProperties.ColoringScheme scheme = color.getScheme();
        // Schemes not handled here leave every base type at 0 before the shape labels are added.
        if (scheme == AlignmentProperties.ColoringScheme.ATOM_TYPES) {
            for (int i = 0; i < n; i++) {
                t[i] = m.getAtom(i).getAtno();
            }
        } else if (scheme == AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES) {
            Dreiding dr = new Dreiding();
            dr.calculateAtomTypes(m);
            for (int i = 0; i < n; i++) {
                // Extended types are shifted by the coloring's offset.
                t[i] = dr.getDreidingAtomTypeID(i) + NodeColor.ExtendedAtomColoring.OFFSET;
            }
        } else if (scheme == AlignmentProperties.ColoringScheme.PHARMACOPHORE) {
            int[] c = new Pharmacophore3D(m).getColors();
            for (int i = 0; i < n; i++) {
                // Atoms beyond the color array get type 0.
                t[i] = i < c.length ? c[i] : 0;
            }
        }
        // Shape labels go on top of the base type, so a shape atom still keeps its type.
        for (int i : shapePoints(crd)) {
            t[i] = color.labelWithShape(t[i]);
        }
        return t;
    }

    /** The atoms that describe the shape, as the shape descriptor setting asks. */
    private int[] shapePoints(double[][] crd) {
        int n = crd.length;
        int count;
        switch (shape) {
            case NOTHING:
                return new int[0];
            case MAX_DISTANCE:
            case MAX_DISTANCE_WITH_CENTER:
                count = 2;
                break;
            case MAX_4_DISTANT_POINTS:
                count = 4;
                break;
            default:
                // The default is 2 plus one per ten atoms. For example, 35 atoms give 5 points.
                count = 2 + n / 10;
        }
        // Capped at the atom count. With a single atom no pair is searched and the loop below
        // picks atom 0.
        count = Math.min(count, n);
        // the farthest pair, then the atoms farthest from those chosen
        int[] pts = new int[count + 1];
        int k = 0;
        if (count >= 2) {
            int a = 0;
            int b = 0;
            double best = -1;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    double d = MolGeom.getDistSq(crd[i], crd[j]);
                    // best starts at -1, so the first pair is always taken. Ties keep the pair
                    // found first.
                    if (d > best) {
                        best = d;
                        a = i;
                        b = j;
                    }
                }
            }
            pts[k++] = a;
            pts[k++] = b;
        }
        // Greedy farthest-point choice. An atom already chosen has distance 0, so it is picked
        // again only if every atom sits at distance 0.
        while (k < count) {
            int far = -1;
            double best = -1;
            for (int i = 0; i < n; i++) {
                double dmin = Double.MAX_VALUE;
                for (int j = 0; j < k; j++) {
                    dmin = Math.min(dmin, MolGeom.getDistSq(crd[i], crd[pts[j]]));
                }
                if (dmin > best) {
                    best = dmin;
                    far = i;
                }
            }
            pts[k++] = far;
        }
        // Needs more than two atoms, so an atom other than the two end points exists and near is
        // always set.
        if (shape == AlignmentProperties.ShapeDescriptorPoints.MAX_DISTANCE_WITH_CENTER && n > 2) {
            double[] c = new double[3];
            for (double[] p : crd) {
                for (int x = 0; x < 3; x++) {
                    c[x] += p[x] / n;
                }
            }
            int near = -1;
            double best = Double.MAX_VALUE;
            for (int i = 0; i < n; i++) {
                double d = MolGeom.getDistSq(crd[i], c);
                if (d < best && i != pts[0] && i != pts[1]) {
                    best = d;
                    near = i;
                }
            }
            pts[k++] = near;
        }
        // Trimmed to the points actually chosen.
        return java.util.Arrays.copyOf(pts, k);
    }

    /**
     * The molecule as a flexible one: a dihedral for each rotatable bond (a single bond out of
     * rings, or in a ring of the flexible ring size, with a neighbour beyond each of its atoms),
     * proximity checks between the atoms the bonds move against each other.
     * @return null if it has no rotatable bond
     */
    private FlexibleMolecule flexible(int molID, Molecule m, NodeList<? extends Node> nodes)
            throws AlignmentException {
        int n = m.getAtomCount();
        int[][] ctab = m.getCtab();
        BitSet cut = new BitSet();
        ArrayList<MolecularConstraint> ringConstraints = new ArrayList<MolecularConstraint>();
        // Rings are opened first, so the cut bonds are never turned and the sides below are taken
        // on the opened graph.
        if (flexibleRingSize > 0) {
            closeFlexibleRings(m, nodes, cut, ringConstraints);
        }
        ArrayList<Dihedral> dihedrals = new ArrayList<Dihedral>();
        BitSet moving = new BitSet();
        ArrayList<BitSet[]> sides = new ArrayList<BitSet[]>();
        int[][] sssr = m.getSSSR();
        // Counts the turned bonds per SSSR ring.
        int[] turnedInRing = new int[sssr.length];
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond bond = m.getBond(i);
            int b = m.indexOf(bond.getAtom1());
            int c = m.indexOf(bond.getAtom2());
            // Only single, uncut bonds whose two atoms each have a neighbour besides each other. A
            // bond to a terminal atom moves nothing.
            if (bond.getType() != 1 || cut.get(i) || ctab[b].length < 2 || ctab[c].length < 2) {
                continue;
            }
            BitSet bSide = side(m, ctab, b, c, cut);
            // A null side means the walk reached the other atom another way. The bond is still in
            // a closed ring, and turning it would tear the ring.
            BitSet cSide = bSide == null ? null : side(m, ctab, c, b, cut);
            if (bSide == null || cSide == null) {
                continue;
            }
            int ring = -1;
            // The first SSSR ring holding both atoms is the one charged. Bonds outside rings are
            // never limited.
            for (int r = 0; r < sssr.length && ring < 0 && m.isRingBond(i); r++) {
                if (contains(sssr[r], b) && contains(sssr[r], c)) {
                    ring = r;
                }
            }
            // Example: a seven-ring opened with a limit of 2 turns at most two of its bonds. With
            // the default limit 0, no ring bond turns.
            if (ring >= 0 && turnedInRing[ring] >= flexibleRingRotatableBondCount) {
                continue;
            }
            // Takes the first non-hydrogen neighbour, or a hydrogen when there is no other. It is
            // never -1, since each atom has another neighbour.
            int a = heavyNeighbour(m, ctab, b, c);
            int d = heavyNeighbour(m, ctab, c, b);
            try {
                dihedrals.add(new Dihedral(molID, nodes, a, b, c, d, bSide, cSide, ring >= 0));
            } catch (MolGeom.LinearBondAngleException e) {
                continue;
            }
            if (ring >= 0) {
                turnedInRing[ring]++;
            }
            // Kept in step with the dihedrals so the proximity pairs below can use the moved
            // sides.
            sides.add(new BitSet[] {bSide, cSide});
        }
        if (dihedrals.isEmpty()) {
            return null;
        }
        // pairs of atoms more than two bonds apart whose distance some dihedral changes
        int[][] dist = topologicalDistances(ctab);
        ArrayList<Node[]> pairs = new ArrayList<Node[]>();
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Pairs within two bonds are skipped, since bond lengths and angles fix their
                // distance. Atoms in different fragments have distance MAX_VALUE and pass this
                // test.
                if (dist[i][j] < 3) {
                    continue;
                }
                for (BitSet[] s : sides) {
                    // A pair is added once, however many dihedrals move it.
                    if ((s[0].get(i) && s[1].get(j)) || (s[1].get(i) && s[0].get(j))) {
                        pairs.add(new Node[] {nodes.get(i), nodes.get(j)});
                        break;
                    }
                }
            }
        }
        FlexibleMolecule fm;
        try {
            fm = new FlexibleMolecule(nodes, dihedrals, ringConstraints);
        } catch (MolGeom.LinearBondAngleException e) {
            throw new AlignmentException(e.getMessage());
        }
        if (ff != null) {
            // The force field gets its own copy for its setup.
            Molecule hm = m.cloneMolecule();
            ff.init(hm);
            fm.setProximityConstraint(new ProximityConstraintFF(ff));
        } else if (proxy != AlignmentProperties.ProximityPotentialType.NONE) {
            fm.setProximityConstraint(new ProximityConstraint<ProximityPotential>(new ProximityPotentialComplex()));
        } else {
            // With NONE, no pairs are checked and proximity is switched off.
            pairs.clear();
            fm.setProximityConstraint(new ProximityConstraint<ProximityPotential>(new ProximityPotentialComplex()));
            fm.setProximity(false);
        }
        fm.setProximityEnabledNodes(pairs.toArray(new Node[pairs.size()][]));
        // Torsion terms are added after the proximity setup, then the potential is evaluated for
        // the current geometry.
        fm.addForceFieldPotentialToDihedrals();
        fm.updateForceFieldPotential();
        return fm;
    }

    /**
     * Opens each ring of the flexible size at one of its single bonds: the bond is left out of
     * the graph the dihedrals turn, and constraints keep its length and the two angles at it.
     */
    private void closeFlexibleRings(Molecule m, NodeList<? extends Node> nodes, BitSet cut,
                                    ArrayList<MolecularConstraint> constraints) {
        int[][] sssr = m.getSSSR();
        for (int[] ring : sssr) {
            // Rings of at least the flexible size are opened.
            if (ring.length < flexibleRingSize) {
                continue;
            }
            // Each ring is opened at its first single bond that is not cut yet. A bond shared with
            // a ring already opened is passed over, and a ring with no such bond stays closed.
            for (int k = 0; k < ring.length; k++) {
                int x = ring[k];
                int y = ring[(k + 1) % ring.length];
                int bi = m.getBondTable().getBondIndex(x, y);
                if (bi < 0 || m.getBond(bi).getType() != 1 || cut.get(bi)) {
                    continue;
                }
                cut.set(bi);
                // Example: ring [0,1,2,3,4,5] opened at k = 0 gives x = 0, y = 1, xp = 5, yn = 2.
                // Holding x-y, xp-y and x-yn keeps the bond length and both angles at the opened
                // bond.
                int xp = ring[(k + ring.length - 1) % ring.length];
                int yn = ring[(k + 2) % ring.length];
                addClosure(constraints, nodes, x, y);
                addClosure(constraints, nodes, xp, y);
                addClosure(constraints, nodes, x, yn);
                break;
            }
        }
    }

    private static void addClosure(ArrayList<MolecularConstraint> constraints,
                                   NodeList<? extends Node> nodes, int i, int j) {
        Node a = nodes.get(i);
        Node b = nodes.get(j);
        // Each pair is held at its distance in the input geometry.
        double d = Math.sqrt(a.getDistSQ(b));
        constraints.add(new MolecularConstraint(a, b, new QuadraticPotential(10.0, d, 0.3)));
    }

    /** @return the atoms reached from start without passing from (start left out), or null in a ring */
    private static BitSet side(Molecule m, int[][] ctab, int start, int from, BitSet cut) {
        BitSet seen = new BitSet();
        seen.set(start);
        ArrayList<Integer> stack = new ArrayList<Integer>();
        stack.add(start);
        while (!stack.isEmpty()) {
            int a = stack.remove(stack.size() - 1);
            for (int l : ctab[a]) {
                // Cut bonds are not crossed, so an opened ring walks like a chain.
                if (cut.get(m.getBondTable().getBondIndex(a, l))) {
                    continue;
                }
                // The direct step from start to from is skipped. Reaching from through any other
                // atom means a ring.
                if (l == from) {
                    if (a != start) {
                        return null;
                    }
                    continue;
                }
                if (!seen.get(l)) {
                    seen.set(l);
                    stack.add(l);
                }
            }
        }
        // start is removed, and from is never added, so the set holds only the atoms beyond start.
        seen.clear(start);
        return seen;
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static int heavyNeighbour(Molecule m, int[][] ctab, int atom, int not) {
        int r = -1;
        for (int l : ctab[atom]) {
            if (l != not && (r < 0 || m.getAtom(r).getAtno() == 1)) {
                r = l;
            }
        }
        return r;
    }

    /**
     * Breadth-first search from every atom. Atoms that cannot be reached keep MAX_VALUE.
     */
    private static int[][] topologicalDistances(int[][] ctab) {
        int n = ctab.length;
        int[][] d = new int[n][n];
        for (int s = 0; s < n; s++) {
            java.util.Arrays.fill(d[s], Integer.MAX_VALUE);
            d[s][s] = 0;
            java.util.ArrayDeque<Integer> q = new java.util.ArrayDeque<Integer>();
            q.add(s);
            while (!q.isEmpty()) {
                int a = q.poll();
                for (int l : ctab[a]) {
                    if (d[s][l] == Integer.MAX_VALUE) {
                        d[s][l] = d[s][a] + 1;
                        q.add(l);
                    }
                }
            }
        }
        return d;
    }

    /**
     * The smallest and largest distance of each pair of selected nodes: over random turns of the
     * rotatable bonds for a flexible molecule (the coordinates given back after), the current one
     * for a rigid one.
     */
    private void distanceRanges(AlignmentMolecule am) {
        Node[] sel = am.nodes.getSelectedNodes();
        // Example: 5 selected nodes give 10 pairs, and k walks them in order of i < j. Fewer than
        // two nodes give no pairs.
        int pairs = sel.length * (sel.length - 1) / 2;
        double[] mins = new double[pairs];
        double[] maxs = new double[pairs];
        java.util.Arrays.fill(mins, Double.MAX_VALUE);
        // Distances are never negative, so 0 is a safe starting maximum.
        java.util.Arrays.fill(maxs, 0);
        boolean flexible = am instanceof FlexibleMolecule;
        int samples = flexible ? RANGE_SAMPLES : 1;
        if (progressBar != null) {
            progressBar.setMessage("Calculate min/max distance ranges");
            progressBar.setMinimum(0);
            progressBar.setMaximum(samples);
            progressBar.start();
        }
        for (int s = 0; s < samples; s++) {
            // Sample 0 is the input geometry. Later turns of uniform angle in [-pi, pi) add to the
            // turns before them.
            if (s > 0) {
                for (Dihedral d : ((FlexibleMolecule) am).getDihedrals()) {
                    if (!d.isDisableForRandomize()) {
                        d.rotateBy((rnd.nextDouble() - 0.5) * 2 * Math.PI);
                    }
                }
                // Ring centers follow the moved atoms, since selected nodes can include them.
                am.updateRingCenters();
            }
            int k = 0;
            for (int i = 0; i < sel.length; i++) {
                for (int j = i + 1; j < sel.length; j++, k++) {
                    double d = Math.sqrt(sel[i].getDistSQ(sel[j]));
                    mins[k] = Math.min(mins[k], d);
                    maxs[k] = Math.max(maxs[k], d);
                }
            }
            if (progressBar != null) {
                progressBar.setProgress(s + 1);
            }
        }
        // Sampling moved the atoms, so the original coordinates and their derived data are put
        // back.
        if (flexible) {
            am.resetToOriginalCoordinates();
            am.updateGaussianProducts();
            am.updateRingCenters();
            ((FlexibleMolecule) am).updateDihedrals();
        }
        if (progressBar != null) {
            progressBar.stop();
        }
        am.setDistanceData(mins, maxs);
    }
}
