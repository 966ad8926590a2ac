package beldetia.core.util;

/**
 * Atom-pair to bond-index table of a molecular graph: entry (i, j) holds the
 * index of the bond between atoms i and j, or -1 if they are not bonded.
 */
public class BondTable {
    private final int[][] matrix;

    /**
     * Creates a table for the given number of atoms with no bonds.
     * @param atomCount number of atoms
     */
    protected BondTable(int atomCount) {
        // The table holds atomCount squared ints, e.g. one million entries for 1000 atoms.
        matrix = new int[atomCount][atomCount];
        for (int i = 0; i < atomCount; ++i) {
            // -1 means no bond, because 0 is a valid bond index.
            java.util.Arrays.fill(matrix[i], -1);
        }
    }

    /**
     * Creates an empty bond table.
     * @param atomCount number of atoms
     * @return the new table
     */
    public static BondTable createBondTable(int atomCount) {
        return new BondTable(atomCount);
    }

    /**
     * Gets the number of atoms the table is made for.
     * @return the atom count
     */
    public int getAtomCount() {
        return matrix.length;
    }

    /**
     * Gets the index of the bond between two atoms.
     * @param i index of the first atom
     * @param j index of the second atom
     * @return the bond index, or -1 if the atoms are not bonded
     */
    public int getBondIndex(int i, int j) {
        // There is no range check, so an index outside 0..atomCount-1 throws
        // ArrayIndexOutOfBoundsException.
        return matrix[i][j];
    }

    /**
     * Sets the index of the bond between two atoms, in both directions.
     * @param i index of the first atom
     * @param j index of the second atom
     * @param bondIndex the bond index, or -1 for no bond
     */
    public void setBondIndex(int i, int j, int bondIndex) {
        matrix[i][j] = bondIndex;
        // Writing both entries keeps the table symmetric, so either atom order finds the bond.
        matrix[j][i] = bondIndex;
    }

    /**
     * Gets the indexes of the bonds of an atom, in the order of the neighbour atoms.
     * @param i the atom index
     * @return the bond indexes
     */
    public int[] getBondIndexesToAtom(int i) {
        // The first pass counts so the result is sized exactly; the second fills it in
        // neighbour-index order.
        int n = 0;
        int[] row = matrix[i];
        for (int j = 0; j < row.length; ++j) {
            if (row[j] >= 0) {
                ++n;
            }
        }
        int[] res = new int[n];
        n = 0;
        for (int j = 0; j < row.length; ++j) {
            if (row[j] >= 0) {
                res[n++] = row[j];
            }
        }
        return res;
    }

    /**
     * Gets the table as a matrix (the array itself, not a copy).
     * @return the atom count x atom count matrix of bond indexes
     */
    public int[][] getMatrixArray() {
        // Writing through this array bypasses setBondIndex and can break the symmetry.
        return matrix;
    }
}
