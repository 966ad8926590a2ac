package beldetia.struc.gearch;

import beldetia.struc.Smolecule;

/**
 * The connected components (fragments) of a graph: a component id for each
 * atom, ids numbered from 0 in the order of their first atoms.
 */
public class ConnectedComponents {
    private final int[] cc;
    private final int[] sizes;

    /**
     * Finds the components of a compact molecule.
     * @param m the molecule
     */
    public ConnectedComponents(Smolecule m) {
        this(neighbours(m));
    }

    /**
     * Finds the components of a graph given by its neighbour lists.
     * @param ctab neighbour atom indexes for each atom
     */
    public ConnectedComponents(int[][] ctab) {
        int n = ctab.length;
        cc = new int[n];
        java.util.Arrays.fill(cc, -1);
        // An atom is marked as it is pushed, so it is pushed once and n slots suffice.
        int[] stack = new int[n];
        int count = 0;
        int[] sz = new int[n];
        // Ids follow the lowest atom index of each component; an empty table gives no components.
        for (int i = 0; i < n; ++i) {
            if (cc[i] >= 0) {
                continue;
            }
            int sp = 0;
            stack[sp++] = i;
            cc[i] = count;
            while (sp > 0) {
                int a = stack[--sp];
                // Counted when popped, so each atom adds once to its component's size.
                ++sz[count];
                for (int j = 0; j < ctab[a].length; ++j) {
                    // Neighbour indexes must lie in 0..n-1.
                    int b = ctab[a][j];
                    if (cc[b] < 0) {
                        cc[b] = count;
                        stack[sp++] = b;
                    }
                }
            }
            ++count;
        }
        sizes = new int[count];
        System.arraycopy(sz, 0, sizes, 0, count);
    }

    /**
     * Copy constructor.
     * @param c the components to copy
     */
    public ConnectedComponents(ConnectedComponents c) {
        // Cloned so the copy shares no arrays with the source.
        cc = c.cc.clone();
        sizes = c.sizes.clone();
    }

    private static int[][] neighbours(Smolecule m) {
        int n = m.getAtomCount();
        int[][] t = new int[n][];
        for (int i = 0; i < n; ++i) {
            t[i] = new int[m.getNeighborCount(i)];
            for (int j = 0; j < t[i].length; ++j) {
                t[i][j] = m.getNeighbor(i, j);
            }
        }
        return t;
    }

    /**
     * Gets the number of components.
     * @return the count
     */
    public int count() {
        return sizes.length;
    }

    /**
     * Gets the component id of an atom.
     * @param atom the atom index
     * @return the id
     */
    public int getCC(int atom) {
        return cc[atom];
    }

    /**
     * Gets the number of atoms of a component.
     * @param id the component id
     * @return the size
     */
    public int getSize(int id) {
        return sizes[id];
    }
}
