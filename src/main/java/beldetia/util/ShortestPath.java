package beldetia.util;

import beldetia.core.util.BondTable;
import beldetia.struc.MoleculeGraph;

/**
 * Calculation of shortest paths according to
 * Warshall-Floyd algorithm.
 */
public class ShortestPath {

    /**
     * Total number of atoms to examine.
     */
    protected int nNodes = 0;

    /**
     * Maximum possible number of nodes. The size of the distance matrix
     * is maxNodes x maxNodes
     */
    protected int maxNodes = 0;

    private int pred[][] = null;
    /**
     * d holds distances and pred holds the predecessor of the target on the current shortest path;
     * -1 means no path.
     */
    private int d[][] = null;


    /**
     * A constructor for the object.
     * The distance matrix will be allocated by the first call to calculate(MoleculeGraph m);
     */
    public ShortestPath() {
        maxNodes = 0;
        nNodes = 0;
    }


    /**
     * Calculates shortest path for a molecule.
     * @see beldetia.util.ShortestPath#calculate(BondTable bt)
     */

    public void calculate(MoleculeGraph m) {
        nNodes = m.getAtomCount();
        BondTable bt = m.getBondTable();
        // Reallocates only when the atom count grows, so a smaller later molecule reuses the
        // larger matrices and uses just their top-left nNodes block.
        alloc();
        init(bt);
        // The intermediate vertex i is the outermost loop, which Floyd-Warshall requires for
        // correct results.
        for (int i = 0; i < nNodes; i++) {
            for (int k = 0; k < nNodes; k++) {
                for (int j = 0; j < nNodes; j++) {
                    if (d[j][i] + d[i][k] < d[j][k]) {
                        d[j][k] = d[j][i] + d[i][k];
                        //the predecessor of vertex k on the path from j is taken from the path from i
                        pred[j][k] = pred[i][k];
                    }
                }
            }
        }
    }

    /**
     * Returns the minimal distance between two vertices of the
     * molecule.
     *
     * @param a the index of one vertex.
     * @param b the index of the other vertex.
     */

    public int minDist(int a, int b) {
        return d[a][b];
    }


    /**
     * Computes the shortest path between two vertices.
     *
     * @param a vertex index from.
     * @param b vertex index to.
     * @param p an array to store the indexes.
     * @return  number of vertices must be visited on the path.
     */

    public int getPath(int a, int b, int[] p) {
        int i = 0;
        // Walks predecessors backwards from b, so p is filled target first and source last. For a
        // path 0-1-2, getPath(0,2,p) gives p = {2,1,0} and returns 3. p must hold at least nNodes
        // entries.
        for (; pred[a][b] != -1 && a != b; b = pred[a][b]) {
            p[i++] = b;
        }
        p[i++] = a;
        return i;
    }


    /**
     * Initialize the distance matrix by a BondTable.
     */

    private void init(BondTable bt) {
        for (int i = 0; i < nNodes; i++) {
            for (int j = i + 1; j < nNodes; j++) {
                if (bt.getBondIndex(i, j) > -1) {
                    d[i][j] = 1;
                    d[j][i] = 1;
                    pred[i][j] = i;
                    pred[j][i] = j;
                } else {
                    // nNodes stands for unreachable because any real path is at most nNodes-1
                    // bonds. The sum of two such values never overflows, and it does not undercut
                    // a real distance.
                    d[i][j] = nNodes;
                    d[j][i] = nNodes;
                    pred[i][j] = -1;
                    pred[j][i] = -1;
                }
            }
        }
    }

    /**
     * Initialize the distance matrix by an integer matrix.
     */


    private void init(int[][] matrix) {
        for (int i = 0; i < nNodes; i++) {
            for (int j = i + 1; j < nNodes; j++) {
                // Any entry of -1 or less means no edge; only the upper triangle is read and
                // mirrored. Diagonal entries are left untouched, so they keep zero from
                // allocation.
                if (matrix[i][j] > -1) {
                    d[i][j] = 1;
                    d[j][i] = 1;
                    pred[i][j] = i;
                    pred[j][i] = j;
                } else {
                    d[i][j] = nNodes;
                    d[j][i] = nNodes;
                    pred[i][j] = -1;
                    pred[j][i] = -1;
                }
            }
        }
    }


    private void alloc() {
        if (nNodes > maxNodes) {
            maxNodes = nNodes;
            pred = new int[nNodes][nNodes];
            d = new int[nNodes][nNodes];
        }
    }


    /**
     * Sets number of nodes.
     */

    public void setNNodes(int n) {
        nNodes = n;
        maxNodes = n;
        pred = new int[n][n];
        d = new int[n][n];
    }



    /**
     *  Calculates the shortest path from an integer matrix.
     */

    public void calculate(int[][] matrix) {
        // This overload neither sets nor allocates nNodes, so setNNodes or an earlier calculate
        // must size the matrices first.
        init(matrix);
        for (int i = 0; i < nNodes; i++) {
            for (int k = 0; k < nNodes; k++) {
                for (int j = 0; j < nNodes; j++) {
                    if (d[j][i] + d[i][k] < d[j][k]) {
                        d[j][k] = d[j][i] + d[i][k];
                        pred[j][k] = pred[i][k];
                    }
                }
            }
        }

    }


    /**
     *  Calculates the shortest path from a BondTable.
     *  The distance matrix calculated by this method can return only the minimal distance
     *  between the vertices by calling minDist(int, int)
     */

    public void calculate(BondTable bt) {
        init(bt);
        for (int i = 0; i < nNodes; i++) {
            for (int k = 0; k < nNodes; k++) {
                for (int j = 0; j < nNodes; j++) {
                    if (d[j][i] + d[i][k] < d[j][k]) {
                        d[j][k] = d[j][i] + d[i][k];
                        pred[j][k] = pred[i][k];
                    }
                }
            }
        }

    }


}
