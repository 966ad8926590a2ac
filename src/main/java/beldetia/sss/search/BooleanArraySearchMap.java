package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;

import java.util.Arrays;
import java.util.BitSet;

/**
 * Row-major boolean matrix of query by target atoms, with an undo stack so a backtracking search
 * can restore cleared cells level by level.
 */
public class BooleanArraySearchMap implements SearchMap
{
    /**
     * Element q * targetAtomCount + t tells whether query atom q may still map to target atom t;
     * for 3 target atoms, (1, 2) is index 5.
     */
    private boolean [] map;
    /** Stack of the removed elements of the map. */
    private IntVector zeroedMapIdx;
    /** Position of the recursion level for {@link #popMap(int)} and {@link #pushMap(int)}. */
    private int [] zmapIdxPos;
    private int queryAtomCount;
    private int targetAtomCount;

    /**
     * Creates a binary search map, with all elements set to {@code true}.
     * @param queryAtomNumber number of the query atoms.
     * @param targetAtomNumber number of the target atoms.
     */
    public BooleanArraySearchMap(int queryAtomNumber, int targetAtomNumber) {
        this.queryAtomCount = queryAtomNumber;
        this.targetAtomCount = targetAtomNumber;
        // The product is not checked for int overflow, so very large atom counts give a wrong or
        // negative length.
        int mapLength = queryAtomNumber * targetAtomNumber;
        map = ArrayTools.initArray(map, mapLength);
        initMapStack();
        Arrays.fill(map, true);
    }

    private void initMapStack()
    {
        // initial capacity: every map element plus three more entries per query atom
        zeroedMapIdx = new IntVector(map.length + 3 * queryAtomCount);
        zmapIdxPos = ArrayTools.initArrayAndFill(zmapIdxPos, queryAtomCount, -1);
    }

    @Override
    public void update(int queryAtomCount, int targetAtomCount) {
        this.queryAtomCount = queryAtomCount;
        this.targetAtomCount = targetAtomCount;
        int mapLength = queryAtomCount * targetAtomCount;
        map = ArrayTools.initArray(map, mapLength);
        initMapStack();
        Arrays.fill(map, true);
    }

    @Override
    public boolean getMap(int q, int t) {
        return map[q * targetAtomCount + t];
    }

    @Override
    public void clearMap(int q, int t) {
        // Only cells that were true are logged, so each index appears at most once between a push
        // and its pop and a pop never sets a cell that was false before.
        int pos = q * targetAtomCount + t;
        if (map[pos]) {
            map[q * targetAtomCount + t] = false;
            zeroedMapIdx.add(pos);
        }
    }

    @Override
    public void clearMapWithoutStack(int q, int t) {
        // Not logged, so a later popMap never restores this cell; use only for cells that must
        // stay false across backtracking.
        map[q * targetAtomCount + t] = false;
    }

    @Override
    public void pushMap(int depth) {
        // Records the stack height on entering this depth; popMap(depth) undoes every logged clear
        // made after this point, including those of deeper levels.
        zmapIdxPos[depth] = zeroedMapIdx.size();
    }

    @Override
    public void popMap(int depth) {
        final int zeroedMapSize = zeroedMapIdx.size();
        // Assumes pushMap(depth) was called first; with the initial -1 the loop would empty the
        // whole stack.
        for (int i = zeroedMapSize - 1; i >= zmapIdxPos[depth]; i--) {
            map[zeroedMapIdx.removeLast()] = true;
        }
    }

    /**
     * Returns the first target atom index that can be mapped to the query atom, or -1.
     */
    @Override
    public int getNextTrue(int queryAtomIndex, int firstTargetAtomToCheck)
    {
        for (int targetInd = firstTargetAtomToCheck; targetInd < targetAtomCount; ++targetInd) {
            if (getMap(queryAtomIndex, targetInd)) {
                return targetInd;
            }
        }
        return -1;
    }

    /**
     * Sets all '<code>false</code>'
     * in the specified <code>qAtom</code> row in <code>map[][]</code>, except the <code>tAtomException</code> element.
     */
    @Override
    public void clearRowExcept(final int qAtom, final int tAtomException)
    {
        // Two loops skip the exception index; clearing goes through clearMap so the row can be
        // restored by popMap.
        for(int tIndex = 0; tIndex < tAtomException; ++tIndex)
        {
            clearMap(qAtom, tIndex);
        }
        for(int tIndex = tAtomException + 1; tIndex < targetAtomCount; ++tIndex)
        {
            clearMap(qAtom, tIndex);
        }
    }

    /**
     * Clears all '<code>true</code>'
     * elements in the specified <code>tAtom</code> column in <code>map[][]</code>, except the <code>qAtomException</code> element.
     */
    @Override
    public void clearColumnExcept(int qAtomException, int tAtom) {
        for(int qIndex = 0; qIndex < qAtomException; ++qIndex)
        {
            clearMap(qIndex, tAtom);
        }
        for(int qIndex = qAtomException + 1; qIndex < queryAtomCount; ++qIndex)
        {
            clearMap(qIndex, tAtom);
        }
    }

    @Override
    public void andRowNoLog(int qInd, BitSet bitSet)
    {
        // nextClearBit finds target atoms absent from the bit set, so the row becomes row AND
        // bitSet; these clears are not logged and survive popMap.
        for(int tIndex = 0; (tIndex = bitSet.nextClearBit(tIndex)) < targetAtomCount; ++tIndex)
        {
            clearMapWithoutStack(qInd, tIndex);
        }
    }
}
