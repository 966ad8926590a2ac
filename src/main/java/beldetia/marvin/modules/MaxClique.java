package beldetia.marvin.modules;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Searches a maximum clique of a graph by dynamic local search: cliques are grown by adding the
 * vertex of least penalty that is adjacent to the whole clique, moved over plateaus by swapping
 * one member for such a vertex, and restarted from a new vertex when stuck. The vertices of each
 * stuck clique get their penalty raised, so that later restarts explore other parts of the graph.
 * The initial penalties favour the vertices with lower values.
 */
public class MaxClique {

    /**
     * Why the search stopped.
     */
    public enum TerminationCause {
        /** The clique reached the size limit. */
        SIZE_LIMIT,
        /** The allowed number of restarts was used up. */
        RESTART_LIMIT,
        /** The allowed number of steps was used up. */
        STEP_LIMIT,
        /** The time limit passed. */
        TIME_LIMIT
    }

    /**
     * The matrix is kept, not copied; the search reads both adj[a][b] and adj[b][a] as the same
     * edge.
     */
    private final boolean[][] adj;
    private final int n;
    private int[] penalty;
    private boolean deltaBasedRestart = true;
    private int restartCountLimit = 100;
    private int stepCountLimit = -1;
    private long timeLimit = -1;
    private int sizeLimit = Integer.MAX_VALUE;
    private boolean[] best;
    /**
     * The fixed seed makes runs repeatable for the same graph and settings.
     */
    private final Random random = new Random(0);

    /**
     * Creates a search on a graph.
     * @param adjMatrix the symmetric adjacency matrix of the graph
     */
    public MaxClique(boolean[][] adjMatrix) {
        adj = adjMatrix;
        n = adjMatrix.length;
        penalty = new int[n];
        best = new boolean[n];
    }

    /**
     * Sets whether a restart keeps the last added vertex (true) or starts from a random one.
     * @param b true to keep the last vertex
     */
    public void setDeltaBasedRestart(boolean b) {
        deltaBasedRestart = b;
    }

    /**
     * Sets the number of restarts after which the search stops.
     * @param limit the number of restarts
     */
    public void setRestartCountLimit(int limit) {
        restartCountLimit = limit;
    }

    /**
     * Sets the number of steps after which the search stops, not limited if negative.
     * @param limit the number of steps
     */
    public void setStepCountLimit(int limit) {
        stepCountLimit = limit;
    }

    /**
     * Sets the time limit of the search in milliseconds, not limited if negative.
     * @param limit the time limit
     */
    public void setTimeLimit(long limit) {
        timeLimit = limit;
    }

    /**
     * Sets a clique size that cannot be exceeded; the search stops when it is reached.
     * @param limit the size
     */
    public void setSizeLimit(int limit) {
        sizeLimit = limit;
    }

    /**
     * Sets the initial penalty of each vertex; vertices of lower penalty are preferred.
     * @param penalties one value a vertex
     */
    public void setPenalties(List<Integer> penalties) {
        // Extra penalties are ignored; vertices beyond the list keep their current penalty.
        for (int i = 0; i < n && i < penalties.size(); i++) {
            penalty[i] = penalties.get(i).intValue();
        }
    }

    /**
     * Gets the largest clique found.
     * @return the member flag of each vertex
     */
    public boolean[] getClique() {
        // The internal array is returned; it is all false until a clique is found.
        return best;
    }

    /**
     * Runs the search.
     * @return why it stopped
     */
    public TerminationCause search() {
        long start = System.currentTimeMillis();
        int bestSize = 0;
        boolean[] in = new boolean[n];
        // missing 0 means the vertex can be added; 1 means it can be swapped in.
        int[] missing = new int[n]; // number of clique members a vertex is not adjacent to
        List<Integer> clique = new ArrayList<Integer>();
        int steps = 0;
        int restarts = 0;
        int last = -1;
        // The best clique stays empty here.
        if (n == 0 || sizeLimit <= 0) {
            return TerminationCause.SIZE_LIMIT;
        }
        while (true) {
            // grow and walk plateaus until neither helps
            boolean[] usedOnPlateau = new boolean[n];
            while (true) {
                if (timeLimit >= 0 && System.currentTimeMillis() - start >= timeLimit) {
                    return TerminationCause.TIME_LIMIT;
                }
                if (stepCountLimit >= 0 && steps >= stepCountLimit) {
                    return TerminationCause.STEP_LIMIT;
                }
                // Adds and swaps each cost one step.
                steps++;
                int add = pick(in, missing, 0, usedOnPlateau);
                if (add >= 0) {
                    addVertex(add, in, missing, clique);
                    last = add;
                    if (clique.size() > bestSize) {
                        bestSize = clique.size();
                        // Cloned because `in` keeps changing as the search walks on.
                        best = in.clone();
                        if (bestSize >= sizeLimit) {
                            return TerminationCause.SIZE_LIMIT;
                        }
                    }
                    continue;
                }
                int swap = pick(in, missing, 1, usedOnPlateau);
                if (swap < 0) {
                    break;
                }
                // The swap vertex misses exactly one member, so removing that one keeps a clique
                // of the same size.
                for (int j = 0; j < clique.size(); j++) {
                    int v = clique.get(j);
                    if (!adj[swap][v]) {
                        removeVertex(v, in, missing, clique);
                        break;
                    }
                }
                usedOnPlateau[swap] = true;
                addVertex(swap, in, missing, clique);
                last = swap;
            }
            // The restart is counted before penalties rise, so a limit of 1 stops at the first
            // stuck clique.
            if (++restarts >= restartCountLimit) {
                return TerminationCause.RESTART_LIMIT;
            }
            // Raising the stuck clique's penalties steers later picks away from it.
            for (int v : clique) {
                penalty[v]++;
            }
            // The kept vertex is chosen before the clique is cleared.
            int keep = deltaBasedRestart && last >= 0 ? last : random.nextInt(n);
            for (int j = clique.size() - 1; j >= 0; j--) {
                removeVertex(clique.get(j), in, missing, clique);
            }
            // After clearing, every missing count is 0 again, so the new clique starts from the
            // kept vertex alone.
            addVertex(keep, in, missing, clique);
        }
    }

    /**
     * Picks a vertex outside the clique that misses exactly the given number of members, of least
     * penalty, ties broken at random; on a plateau (miss 1) each vertex is used once.
     */
    private int pick(boolean[] in, int[] missing, int miss, boolean[] usedOnPlateau) {
        int found = -1;
        int count = 0;
        for (int i = 0; i < n; i++) {
            if (in[i] || missing[i] != miss || (miss == 1 && usedOnPlateau[i])) {
                continue;
            }
            if (found < 0 || penalty[i] < penalty[found]) {
                found = i;
                count = 1;
            } else if (penalty[i] == penalty[found] && random.nextInt(++count) == 0) {
                found = i;
            }
        }
        return found;
    }

    private void addVertex(int v, boolean[] in, int[] missing, List<Integer> clique) {
        in[v] = true;
        clique.add(v);
        for (int i = 0; i < n; i++) {
            if (i != v && !adj[v][i]) {
                missing[i]++;
            }
        }
    }

    private void removeVertex(int v, boolean[] in, int[] missing, List<Integer> clique) {
        in[v] = false;
        clique.remove(Integer.valueOf(v));
        for (int i = 0; i < n; i++) {
            if (i != v && !adj[v][i]) {
                missing[i]--;
            }
        }
    }
}
