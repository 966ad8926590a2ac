package beldetia.struc.gearch;

import beldetia.struc.Gearch;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.Smolecule;
import beldetia.struc.WSmolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;

/**
 * Graph search on a {@link MoleculeGraph}: connected fragments, the smallest
 * set of smallest rings (SSSR) and graph invariants. Results are cached until
 * the graph changes ({@link #resetGrinv()}).
 */
public class MoleculeGraphGearch implements Gearch {
    /** The graph searched. */
    protected final MoleculeGraph graph;
    private ConnectedComponents connComps;
    private int[][] sssr;
    private BitSet ringBonds;
    private int[][] ringBondTab;

    /**
     * Creates the search object of a graph.
     * @param g the graph
     */
    public MoleculeGraphGearch(MoleculeGraph g) {
        graph = g;
    }

    /**
     * Gets the connection table to search; subclasses may search a larger graph.
     * @return neighbour indexes of each atom
     */
    protected int[][] getCtab() {
        return graph.getCtab();
    }

    /**
     * Built on first use and kept until resetGrinv clears it.
     */
    private synchronized ConnectedComponents comps() {
        if (connComps == null) {
            connComps = new ConnectedComponents(getCtab());
        }
        return connComps;
    }

    /**
     * {@inheritDoc}
     */
    public int fragCount(int index) {
        return comps().count();
    }

    /**
     * {@inheritDoc}
     */
    public int fragId(int index, int atom) {
        return comps().getCC(atom);
    }

    /**
     * {@inheritDoc}
     */
    public int fragSize(int index, int fragId) {
        return comps().getSize(fragId);
    }

    /**
     * Computes graph invariants by iterative refinement: atoms start from
     * their element, charge, isotope, neighbour count and hydrogen count, then
     * classes are split by the sorted classes of the neighbours until stable.
     * Equal invariants mean (likely) symmetric atoms.
     * @param inv the array to fill, one value per atom
     * @param index kind of invariants (not used)
     * @return the number of different invariants
     */
    public int getGrinv(int[] inv, int index) {
        int[][] ct = getCtab();
        int n = ct.length;
        long[] key = new long[n];
        for (int i = 0; i < n; ++i) {
            MolAtom a = graph.getAtom(i);
            // Packs the starting fields into one number; charge in -32..31, mass number below 512
            // and counts below 16 keep the fields apart, larger values spill into the next field.
            // Neutral carbon, mass 0, four neighbours, no hydrogen: ((416*512+0)*16+4)*16+0 =
            // 54526016.
            key[i] = ((((long) a.getAtno() * 64 + (a.getCharge() + 32)) * 512 + a.getMassno()) * 16
                      + ct[i].length) * 16 + a.getImplicitHcount();
        }
        int[] cls = rank(key);
        int count = distinct(cls);
        while (true) {
            long[][] ext = new long[n][];
            for (int i = 0; i < n; ++i) {
                long[] nb = new long[ct[i].length + 1];
                // The atom's own class comes first, so classes only split and never merge.
                nb[0] = cls[i];
                for (int j = 0; j < ct[i].length; ++j) {
                    nb[j + 1] = cls[ct[i][j]];
                }
                Arrays.sort(nb, 1, nb.length);
                ext[i] = nb;
            }
            int[] ncls = rankArrays(ext);
            int ncount = distinct(ncls);
            cls = ncls;
            // Since classes only split, an unchanged count means the classes are stable; this
            // takes at most n rounds.
            if (ncount == count) {
                break;
            }
            count = ncount;
        }
        // Copies only as many values as both arrays hold.
        System.arraycopy(cls, 0, inv, 0, Math.min(n, inv.length));
        return count;
    }

    private static int distinct(int[] c) {
        int max = -1;
        for (int x : c) {
            max = Math.max(max, x);
        }
        // Ranks are dense from 0, so the highest plus one is their count; 0 when there are none.
        return max + 1;
    }

    private static int[] rank(long[] key) {
        long[][] k = new long[key.length][];
        for (int i = 0; i < key.length; ++i) {
            k[i] = new long[] {key[i]};
        }
        return rankArrays(k);
    }

    private static int[] rankArrays(final long[][] k) {
        int n = k.length;
        Integer[] ord = new Integer[n];
        for (int i = 0; i < n; ++i) {
            ord[i] = i;
        }
        Comparator<Integer> cmp = new Comparator<Integer>() {
            public int compare(Integer a, Integer b) {
                return Arrays.compare(k[a], k[b]);
            }
        };
        Arrays.sort(ord, cmp);
        int[] r = new int[n];
        int c = -1;
        for (int i = 0; i < n; ++i) {
            // Equal keys share a rank; ranks follow the key order.
            if (i == 0 || cmp.compare(ord[i - 1], ord[i]) != 0) {
                ++c;
            }
            r[ord[i]] = c;
        }
        return r;
    }

    /**
     * Splits the graph into fragments of a compact molecule class.
     * @param index kind of fragments
     * @param pattern an instance of the class of the fragments
     * @param flags 1 to copy the bonds too
     * @return the fragments
     */
    public Smolecule[] findFrags(int index, WSmolecule pattern, int flags) {
        int n = fragCount(index);
        WSmolecule[] frags = new WSmolecule[n];
        for (int f = 0; f < n; ++f) {
            int s = fragSize(index, f);
            frags[f] = pattern.newInstance(s, s, flags);
        }
        int[][] ct = getCtab();
        // Local index of each atom in its fragment, given in atom index order.
        int[] idx = new int[ct.length];
        for (int i = 0; i < ct.length; ++i) {
            WSmolecule frag = frags[fragId(index, i)];
            idx[i] = frag.getAtomCount();
            frag.addAtom(graph.getAtom(i).getAtno());
            if ((flags & 1) != 0) {
                for (int nb : ct[i]) {
                    // Each bond is added once, from its higher atom, whose lower neighbour already
                    // has a local index.
                    if (nb < i) {
                        int b = graph.getBondTable().getBondIndex(i, nb);
                        frag.addBond(idx[i], idx[nb], graph.getBond(b).getType());
                    }
                }
            }
        }
        return frags;
    }

    /**
     * {@inheritDoc}
     */
    public int getSSSRCount() {
        return sssr().length;
    }

    /**
     * {@inheritDoc}
     */
    public int getSSSRAtomCount(int cycle) {
        return sssr()[cycle].length;
    }

    /**
     * {@inheritDoc}
     */
    public int getSSSRAtom(int cycle, int atom) {
        return sssr()[cycle][atom];
    }

    /**
     * Checks whether an atom is in a ring.
     * @param i the atom index
     * @return true for ring atoms
     */
    public boolean isRingAtom(int i) {
        int[][] ct = getCtab();
        for (int nb : ct[i]) {
            if (isRingBond(i, nb)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the bond between two atoms is in a ring.
     * @param a1 first atom index
     * @param a2 second atom index
     * @return true for ring bonds
     */
    public boolean isRingBond(int a1, int a2) {
        // Fills ringBondTab if it is not cached yet.
        sssr();
        int[][] t = ringBondTab;
        if (a1 < 0 || a2 < 0 || a1 >= t.length) {
            return false;
        }
        for (int x : t[a1]) {
            if (x == a2) {
                return true;
            }
        }
        return false;
    }

    /**
     * Drops the cached results.
     */
    public synchronized void resetGrinv() {
        // Needed after the graph changes, or the cached fragments and rings stay stale.
        connComps = null;
        sssr = null;
        ringBonds = null;
        ringBondTab = null;
    }

    /**
     * Finds the SSSR with Horton's method: the candidate cycles are made of a
     * vertex, an edge and the shortest paths between them; they are taken by
     * increasing size while they are independent of the ones taken (as edge
     * sets over GF(2)).
     */
    private synchronized int[][] sssr() {
        if (sssr != null) {
            return sssr;
        }
        int[][] ct = getCtab();
        int n = ct.length;
        // edges
        List<int[]> edges = new ArrayList<int[]>();
        int[][] eidx = new int[n][];
        for (int i = 0; i < n; ++i) {
            eidx[i] = new int[ct[i].length];
        }
        // Each edge is listed once (i < k), and eidx holds its index in the neighbour slots at
        // both ends.
        for (int i = 0; i < n; ++i) {
            for (int j = 0; j < ct[i].length; ++j) {
                int k = ct[i][j];
                if (i < k) {
                    int e = edges.size();
                    edges.add(new int[] {i, k});
                    eidx[i][j] = e;
                    for (int jj = 0; jj < ct[k].length; ++jj) {
                        if (ct[k][jj] == i) {
                            eidx[k][jj] = e;
                        }
                    }
                }
            }
        }
        // Cyclomatic number, edges - atoms + fragments. For naphthalene this is 11 - 10 + 1 = 2
        // rings.
        int nrings = edges.size() - n + fragCount(0);
        List<BitSet> basis = new ArrayList<BitSet>();
        List<int[]> rings = new ArrayList<int[]>();
        if (nrings > 0) {
            // BFS trees from every vertex
            int[][] dist = new int[n][];
            int[][] pred = new int[n][];
            for (int v = 0; v < n; ++v) {
                dist[v] = new int[n];
                pred[v] = new int[n];
                Arrays.fill(dist[v], -1);
                int[] q = new int[n];
                int qh = 0, qt = 0;
                q[qt++] = v;
                dist[v][v] = 0;
                // -1 ends the walk in path().
                pred[v][v] = -1;
                while (qh < qt) {
                    int a = q[qh++];
                    for (int b : ct[a]) {
                        if (dist[v][b] < 0) {
                            dist[v][b] = dist[v][a] + 1;
                            pred[v][b] = a;
                            q[qt++] = b;
                        }
                    }
                }
            }
            List<int[]> cands = new ArrayList<int[]>();
            for (int v = 0; v < n; ++v) {
                for (int[] e : edges) {
                    int x = e[0], y = e[1];
                    if (dist[v][x] < 0 || dist[v][y] < 0 || Math.abs(dist[v][x] - dist[v][y]) > 1) {
                        continue;
                    }
                    int[] px = path(pred[v], x);
                    int[] py = path(pred[v], y);
                    // Paths that meet before the root, e.g. along a BFS tree edge, make no simple
                    // cycle.
                    if (!disjoint(px, py)) {
                        continue;
                    }
                    // The root is in both paths, hence the -1.
                    int[] cyc = new int[px.length + py.length - 1];
                    // v ... x, y ... (back to v)
                    for (int i = 0; i < px.length; ++i) {
                        cyc[i] = px[px.length - 1 - i];
                    }
                    for (int i = 0; i < py.length - 1; ++i) {
                        cyc[px.length + i] = py[i];
                    }
                    // When v is an end of a tree edge, the cycle is just two atoms and is dropped
                    // here.
                    if (cyc.length >= 3) {
                        cands.add(cyc);
                    }
                }
            }
            // Shortest first; the same ring is found from many roots, and the later copies fail
            // the independence test.
            cands.sort(Comparator.comparingInt(c -> c.length));
            List<BitSet> reduced = new ArrayList<BitSet>();
            List<Integer> pivots = new ArrayList<Integer>();
            for (int[] c : cands) {
                // Stops once as many independent cycles as the cyclomatic number have been taken.
                if (rings.size() >= nrings) {
                    break;
                }
                BitSet bs = new BitSet(edges.size());
                for (int i = 0; i < c.length; ++i) {
                    int a = c[i], b = c[(i + 1) % c.length];
                    for (int j = 0; j < ct[a].length; ++j) {
                        if (ct[a][j] == b) {
                            bs.set(eidx[a][j]);
                        }
                    }
                }
                BitSet r = (BitSet) bs.clone();
                // Each reduced row has a pivot bit that no other row has, so after this r is empty
                // exactly when bs is a sum of the cycles taken.
                for (int k = 0; k < reduced.size(); ++k) {
                    if (r.get(pivots.get(k))) {
                        r.xor(reduced.get(k));
                    }
                }
                if (!r.isEmpty()) {
                    int piv = r.nextSetBit(0);
                    // Clears the new pivot from the older rows so that pivots stay unique; r has
                    // no old pivots, so none come back.
                    for (int k = 0; k < reduced.size(); ++k) {
                        if (reduced.get(k).get(piv)) {
                            reduced.get(k).xor(r);
                        }
                    }
                    reduced.add(r);
                    pivots.add(piv);
                    // The basis keeps the cycle itself, not its reduced row.
                    basis.add(bs);
                    rings.add(c);
                }
            }
        }
        // Ring bonds are the union of the chosen cycles.
        BitSet rb = new BitSet(edges.size());
        for (BitSet b : basis) {
            rb.or(b);
        }
        int[][] rbt = new int[n][];
        for (int i = 0; i < n; ++i) {
            int cnt = 0;
            int[] tmp = new int[ct[i].length];
            for (int j = 0; j < ct[i].length; ++j) {
                if (rb.get(eidx[i][j])) {
                    tmp[cnt++] = ct[i][j];
                }
            }
            rbt[i] = Arrays.copyOf(tmp, cnt);
        }
        // sssr is assigned last because it is the cache test, and isRingBond reads ringBondTab
        // right after sssr() returns.
        ringBonds = rb;
        ringBondTab = rbt;
        sssr = rings.toArray(new int[rings.size()][]);
        return sssr;
    }

    private static int[] path(int[] pred, int to) {
        List<Integer> l = new ArrayList<Integer>();
        // Follows pred up to the root, whose pred is -1.
        for (int a = to; a >= 0; a = pred[a]) {
            l.add(a);
        }
        int[] r = new int[l.size()];
        for (int i = 0; i < r.length; ++i) {
            r[i] = l.get(i);
        }
        return r; // to ... v
    }

    private static boolean disjoint(int[] p1, int[] p2) {
        // the paths share only their last element (the root)
        for (int i = 0; i < p1.length - 1; ++i) {
            for (int j = 0; j < p2.length - 1; ++j) {
                if (p1[i] == p2[j]) {
                    return false;
                }
            }
        }
        return true;
    }
}
