package beldetia.sss.search;

import beldetia.common.util.ArrayTools;

import java.util.BitSet;

public class BitSetSearchMap implements SearchMap {

    private int queryAtomCount;
    private int targetAtomCount;

    // the map
    private BitSet[] map;

    // the cleared entries of the map are stacked here, so they can be restored by popMap
    private int[] zeroedMapRow;
    private int[] zeroedMapColumn;
    private int zeroedCount;

    private int[] zmapIdxPos;

    public BitSetSearchMap(int queryAtomCount, int targetAtomCount) {
        this.queryAtomCount = queryAtomCount;
        this.targetAtomCount = targetAtomCount;

        map = new BitSet[queryAtomCount];
        // initialise the map
        for (int row = 0; row < queryAtomCount; row++) {
            map[row] = new BitSet(targetAtomCount);
            map[row].set(0, targetAtomCount);
        }

        initMapStack();
    }

    private void initMapStack() {
        // Capacity is one entry per map cell plus 3 per query row.
        zeroedMapRow = new int[(queryAtomCount * targetAtomCount) + (3 * queryAtomCount)];
        zeroedMapColumn = new int[(queryAtomCount * targetAtomCount) + (3 * queryAtomCount)];
        zeroedCount = 0;

        // Stack height saved per depth by pushMap; one slot per query atom.
        zmapIdxPos = new int[queryAtomCount];
    }

    @Override
    public void update(int queryAtomCount, int targetAtomCount) {
        if (queryAtomCount > this.queryAtomCount) {
            BitSet[] newMap = new BitSet[queryAtomCount];
            System.arraycopy(map, 0, newMap, 0, this.queryAtomCount);
            for (int queryIndex = this.queryAtomCount; queryIndex < queryAtomCount; queryIndex++) {
                // Added rows start empty; the loop below fills every active row.
                newMap[queryIndex] = new BitSet(this.targetAtomCount);
            }
            map = newMap;
        }

        this.queryAtomCount = queryAtomCount;
        this.targetAtomCount = targetAtomCount;

        for (int queryIndex = 0; queryIndex < queryAtomCount; queryIndex++) {
            map[queryIndex].set(0, targetAtomCount);
            // Clears bits past the new target count left from a larger earlier size.
            map[queryIndex].clear(targetAtomCount, map[queryIndex].length());
        }

        // Stack is resized for the new dimensions and emptied, so earlier pushMap positions no
        // longer apply.
        zeroedMapRow = ArrayTools.initArray(zeroedMapRow, (queryAtomCount * targetAtomCount) + (3 * queryAtomCount));
        zeroedMapColumn = ArrayTools.initArray(zeroedMapColumn, (queryAtomCount * targetAtomCount) + (3 * queryAtomCount));
        zeroedCount = 0;

        zmapIdxPos = ArrayTools.initArray(zmapIdxPos, queryAtomCount);
    }

    /**
     * Zero the whole row, except for the specified targetAtom
     *
     * @param queryAtom  the row
     * @param targetAtomException the specified targetAtom
     */
    @Override
    public void clearRowExcept(int queryAtom, int targetAtomException) {
        boolean value = map[queryAtom].get(targetAtomException);
        // The exception bit is cleared first so the loop skips it, then restored to its prior
        // value without being stacked.
        map[queryAtom].clear(targetAtomException);
        for (int currentPos = map[queryAtom].nextSetBit(0); currentPos >= 0; currentPos = map[queryAtom].nextSetBit(currentPos + 1)) {
            clear(queryAtom, currentPos);
        }
        map[queryAtom].set(targetAtomException, value);
    }

    /**
     * Restores the entries cleared since the given depth was pushed; they are stored as
     * (row, column) pairs
     *
     * @param depth for the restoring
     */
    @Override
    public void popMap(int depth) {
        // pushMap must have been called for the same depth; entries cleared since then are
        // restored, most recent first.
        while (zeroedCount > zmapIdxPos[depth]) {
            zeroedCount--;
            map[zeroedMapRow[zeroedCount]].set(zeroedMapColumn[zeroedCount]);
        }
    }

    /**
     * Stores what calculations have been done
     *
     * @param depth for storing
     */
    @Override
    public void pushMap(int depth) {
        zmapIdxPos[depth] = zeroedCount;
    }


    @Override
    public int getNextTrue(int queryAtomIndex, int firstTargetAtomToCheck) {
        return map[queryAtomIndex].nextSetBit(firstTargetAtomToCheck);
    }

    /**
     * Clears an entry of the map and saves the clearing operation
     * onto the stack
     *
     * @param queryAtom  the row of the map
     * @param targetAtom the column of the map to clear
     */
    @Override
    public final void clearMap(int queryAtom, int targetAtom) {
        // if the bit is set
        if (map[queryAtom].get(targetAtom)) {
            clear(queryAtom, targetAtom);
        }
    }

    private final void clear(int queryAtom, int targetAtom) {
        zeroedMapRow[ zeroedCount] = queryAtom;
        zeroedMapColumn[ zeroedCount++] = targetAtom;
        map[queryAtom].clear(targetAtom);
    }

    /**
     * Clears an entry of the map without saving it onto the stack
     *
     * @param queryAtom  queryAtomIdx
     * @param targetAtom targetAtomIdx
     */
    @Override
    public final void clearMapWithoutStack(int queryAtom, int targetAtom) {
        // Not stacked, so popMap cannot restore this bit.
        map[queryAtom].clear(targetAtom);
    }

    /**
     * Zero the whole column, except for the specified queryAtom
     *
     * @param queryAtom  the row
     * @param targetAtom the column
     */
    @Override
    public void clearColumnExcept(int queryAtom, int targetAtom) {
        // Every row except queryAtom is cleared through the stack, so popMap can undo it.
        for (int row = 0; row < queryAtom; row++) {
            clearMap(row, targetAtom);
        }

        for (int row = queryAtom + 1; row < queryAtomCount; row++) {
            clearMap(row, targetAtom);
        }
    }

    /**
     * @param qInd queryAtomIndex
     * @param cInd targetAtomIndex
     * @return true for good value, false for zeroed value
     */
    @Override
    public final boolean getMap(int qInd, int cInd) {
        return map[qInd].get(cInd);
    }

    /**
     * Logical AND of the map row and the specified bitset. The original map
     * is then true where the two row were both true.
     *
     * @param qInd the queryIndex which row to be replaced with the logical and of map[queryAtom] and bitSet
     */
    @Override
    public void andRowNoLog(int qInd, final BitSet bitSet) {
        // Bits cleared here are not stacked and cannot be restored by popMap.
        map[qInd].and(bitSet);
    }

}
