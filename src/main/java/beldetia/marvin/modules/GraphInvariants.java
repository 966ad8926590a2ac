package beldetia.marvin.modules;

import beldetia.struc.MoleculeGraph;

import java.util.Arrays;

/**
 * Topological properties of the atoms of a molecule graph.
 */
public final class GraphInvariants {
    private GraphInvariants() {
    }

    /**
     * Finds the size of the smallest ring through each atom.
     * @param mol the molecule
     * @return for each atom the atom count of its smallest ring, 0 for an atom in no ring
     */
    public static int[] generateSmallestRingToIdx(MoleculeGraph mol) {
        int[][] ctab = mol.getCtab();
        int n = ctab.length;
        int[] ret = new int[n];
        int[] dist = new int[n];
        int[] branch = new int[n];
        int[] queue = new int[n];
        for (int a = 0; a < n; ++a) {
            // breadth-first search from a; each atom remembers through which neighbor of a it was
            // reached, and two branches that meet close the shortest ring through a
            Arrays.fill(dist, -1);
            dist[a] = 0;
            int head = 0;
            int tail = 0;
            for (int k = 0; k < ctab[a].length; ++k) {
                int b = ctab[a][k];
                if (dist[b] < 0) {
                    dist[b] = 1;
                    branch[b] = b;
                    queue[tail++] = b;
                }
            }
            int best = 0;
            while (head < tail) {
                int u = queue[head++];
                if (best > 0 && 2 * dist[u] + 1 > best) {
                    break;
                }
                for (int v : ctab[u]) {
                    if (v == a) {
                        continue;
                    }
                    if (dist[v] < 0) {
                        dist[v] = dist[u] + 1;
                        branch[v] = branch[u];
                        queue[tail++] = v;
                    } else if (branch[v] != branch[u]) {
                        int size = dist[u] + dist[v] + 1;
                        if (best == 0 || size < best) {
                            best = size;
                        }
                    }
                }
            }
            ret[a] = best;
        }
        return ret;
    }
}
