package beldetia.sss.search;

import java.util.BitSet;

/**
 * Bit matrix mapping query atoms to target atoms.
 * 
 */
interface SearchMap {
    

    /**
     * Makes all the necessary operations on the map which
     * is need for refining assignments in constraint propagation.
     * @param sub query row (row of query atom)
     * @param z target column
     */
    public void update(int sub, int z);

    /**
     * Returns the boolean value of map[sub][z]
     */
    public boolean getMap(int sub, int z);

    /**
     * Sets map[sub][z] to false putting the bit on the stack
     * to let its counterpart to be turned true back (invisible) when going backtrack
     */
    public void clearMap(int sub, int z);

    /**
     * Sets map[sub][z] to false disregarding the stack
     * so be careful when to use this method
     */
    public void clearMapWithoutStack(int sub, int z);

    /**
     * pushMap and popMap are expected to be called at matching levels, so that clearMap changes
     * are undone when the search backtracks.
     */
    public void pushMap(int level);

    public void popMap(int level);

    public int getNextTrue(int sub, int z);

    /**
     * Clears the row except the given column.
     * @param rowToClear matrix row of query atom
     * @param colToKeep column of target atoms
     */
    public void clearRowExcept(int rowToClear, int colToKeep);

    /**
     * This is the column counterpart of clearRowExcept: it clears the target column except at the
     * given query row.
     */
    public void clearColumnExcept(int atomColumn, int atomRow);

    /**
     * And row with bitSet without logging into map stacks. Used to mask
     * rows of query atoms before the search.
     * @param subRow - row of query atom
     * @param bitSet - bit map
     */
    void andRowNoLog(int subRow, BitSet bitSet);

}
