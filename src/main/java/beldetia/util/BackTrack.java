package beldetia.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Walks all combinations of positions in a set of arrays: each element is an index array whose
 * i-th entry is a position in the i-th array. The last position changes fastest.
 */
public class BackTrack implements Enumeration<int[]> {

    private final int[] sizes;
    private int[] current;

    /**
     * @param arrays the arrays whose positions are combined; none of them may be null
     */
    public BackTrack(int[][] arrays) {
        sizes = new int[arrays.length];
        // No arrays, or any empty array, means there are no combinations at all.
        boolean empty = arrays.length == 0;
        for (int i = 0; i < arrays.length; i++) {
            sizes[i] = arrays[i].length;
            empty |= sizes[i] == 0;
        }
        current = empty ? null : new int[arrays.length];
    }

    @Override
    public boolean hasMoreElements() {
        return current != null;
    }

    @Override
    public int[] nextElement() {
        if (current == null) {
            throw new NoSuchElementException();
        }
        // A copy is returned because current is advanced in place below.
        int[] result = current.clone();
        int i = sizes.length - 1;
        // Odometer step: raise the last position and carry leftward on overflow. Example: sizes
        // {2, 3} give {0,0}, {0,1}, {0,2}, {1,0}, {1,1}, {1,2}.
        while (i >= 0 && ++current[i] == sizes[i]) {
            current[i] = 0;
            i--;
        }
        // A carry past the first position means every combination has been returned.
        if (i < 0) {
            current = null;
        }
        return result;
    }
}
