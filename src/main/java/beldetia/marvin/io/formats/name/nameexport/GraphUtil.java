package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Path search for von Baeyer names: the longest bridges between atoms already numbered.
 */
class GraphUtil {

    private final long maxSteps;
    private long steps;

    /**
     * @param maxSteps the number of search steps after which a ring system counts as too complex
     */
    GraphUtil(long maxSteps) {
        this.maxSteps = maxSteps;
    }

    /**
     * Finds the longest bridges: paths between two different end atoms whose inner atoms are
     * neither end atoms nor forbidden (a bond between two end atoms is a bridge of no atoms).
     * @param m the structure, without the bonds of the paths taken before
     * @param ends the atoms a bridge may start and end at
     * @param forbidden atoms no bridge may pass, or null for the end atoms only
     * @return the longest bridges, each once, as atom indexes from end to end
     */
    int[][] longestBridges(Molecule m, BitSet ends, BitSet forbidden) {
        // The step count restarts on each call, so maxSteps bounds one search, which can grow
        // exponentially with the ring system.
        steps = 0;
        ArrayList<int[]> best = new ArrayList<int[]>();
        int[] path = new int[m.getAtomCount()];
        boolean[] onPath = new boolean[m.getAtomCount()];
        for (int s = ends.nextSetBit(0); s >= 0; s = ends.nextSetBit(s + 1)) {
            // Set bits come in increasing order, so the first bit past the last atom ends the
            // loop.
            if (s >= m.getAtomCount()) {
                break;
            }
            path[0] = s;
            onPath[s] = true;
            walk(m, ends, forbidden, path, 1, onPath, best);
            // Clearing the mark lets later start atoms pass through this one.
            onPath[s] = false;
        }
        return best.toArray(new int[best.size()][]);
    }

    private void walk(Molecule m, BitSet ends, BitSet forbidden, int[] path, int len, boolean[] onPath,
                      ArrayList<int[]> best) {
        // Counts every call, including those that find nothing.
        if (++steps > maxSteps) {
            throw new IUPACNamer.UnsupportedError("ring system too complex to be named");
        }
        MolAtom a = m.getAtom(path[len - 1]);
        for (int i = 0; i < a.getBondCount(); i++) {
            int b = m.indexOf(a.getLigand(i));
            // b < 0 means the ligand is not in m; atoms already on the path would close a cycle.
            if (b < 0 || onPath[b]) {
                continue;
            }
            if (ends.get(b)) {
                // a bridge from path[0] to b; each bridge once, from its lower end
                if (b > path[0]) {
                    path[len] = b;
                    offer(path, len + 1, best);
                }
                // A path stops at the first end atom it reaches and never runs through one.
                continue;
            }
            if (forbidden != null && forbidden.get(b)) {
                continue;
            }
            path[len] = b;
            onPath[b] = true;
            walk(m, ends, forbidden, path, len + 1, onPath, best);
            // Backtracks so sibling branches may reuse b.
            onPath[b] = false;
        }
    }

    private static void offer(int[] path, int len, ArrayList<int[]> best) {
        // Lengths count atoms, both ends included; a shorter path than the current best is
        // dropped.
        if (!best.isEmpty() && best.get(0).length > len) {
            return;
        }
        // A longer path replaces all the best paths found so far; a path of equal length joins
        // them.
        if (!best.isEmpty() && best.get(0).length < len) {
            best.clear();
        }
        int[] p = new int[len];
        System.arraycopy(path, 0, p, 0, len);
        best.add(p);
    }
}
