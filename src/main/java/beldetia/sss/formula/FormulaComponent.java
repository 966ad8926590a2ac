package beldetia.sss.formula;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One dot-separated component of a formula query: its ratio, its atoms with the bounds of their
 * counts, its groups (atoms of which any may stand, written "(N+O)") and its polymer parts.
 */
class FormulaComponent {

    /** The ratio bounds of the component, NaN if none was given. */
    float[] ratio = {Float.NaN, Float.NaN};

    /** The lower and upper count of each atom (atomic number, or isotope key). */
    Map<Integer, int[]> atoms = new LinkedHashMap<Integer, int[]>();

    /** The lower and upper count of each group of atoms. */
    Map<int[], int[]> groups = new LinkedHashMap<int[], int[]>();

    /** The polymer parts, each a formula of its own. */
    List<FormulaDescriptor> polymers = new ArrayList<FormulaDescriptor>();

    /**
     * Adds atoms; the bounds add up with those already there.
     * @param atNo the atom key
     * @param limits the lower and upper count
     */
    void addAtom(int atNo, int[] limits) {
        int[] old = atoms.get(atNo);
        if (old == null) {
            // The bounds are copied, so later additions never change the caller's array.
            atoms.put(atNo, new int[] {limits[0], limits[1]});
        } else {
            // For example, {1, 2} added to {3, MAX_VALUE} gives {4, MAX_VALUE}.
            old[0] += limits[0];
            // MAX_VALUE means no upper bound. It stays unbounded and is never summed, so the sum
            // cannot overflow.
            old[1] = (old[1] == Integer.MAX_VALUE || limits[1] == Integer.MAX_VALUE)
                    ? Integer.MAX_VALUE : old[1] + limits[1];
        }
    }

    /** @return true if the component holds atoms, groups, polymers or a ratio */
    boolean isValid() {
        // A ratio alone makes the component valid. Only the lower ratio bound is checked.
        return !atoms.isEmpty() || !groups.isEmpty() || !polymers.isEmpty() || !Float.isNaN(ratio[0]);
    }

    /** @return true if the component holds atoms and nothing else */
    boolean isAtoms() {
        return !atoms.isEmpty() && groups.isEmpty() && polymers.isEmpty();
    }

    /** @return true if the component holds groups and nothing else */
    boolean isGroup() {
        return !groups.isEmpty() && atoms.isEmpty() && polymers.isEmpty();
    }
}
