package beldetia.marvin.sketch;

import beldetia.struc.Molecule;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The undo history of the sketcher: the states of the molecule after each edit, and the state
 * shown now. A new state drops the states that were undone; the oldest states go beyond the
 * limit of undo steps.
 */
public class History implements Serializable {
    private static final long serialVersionUID = 1L;

    private final ArrayList<Molecule> states = new ArrayList<Molecule>();
    private int current = -1;
    private int limit = 50;

    /**
     * Adds the state after an edit; it becomes the current state.
     * @param state a copy of the molecule
     */
    void add(Molecule state) {
        while (states.size() > current + 1) {
            states.remove(states.size() - 1);
        }
        states.add(state);
        while (states.size() > limit + 1) {
            states.remove(0);
        }
        current = states.size() - 1;
    }

    /**
     * Removes the current state, the last one added.
     */
    void removeLast() {
        if (current >= 0 && current == states.size() - 1) {
            states.remove(current--);
        }
    }

    /**
     * Steps back one state.
     * @return the state before the current one, or null if there is none
     */
    Molecule undo() {
        return current > 0 ? states.get(--current) : null;
    }

    /**
     * Steps forward one undone state.
     * @return the state, or null if none was undone
     */
    Molecule redo() {
        return current < states.size() - 1 ? states.get(++current) : null;
    }

    /**
     * Tells whether no state is stored.
     * @return true if empty
     */
    boolean isEmpty() {
        return states.isEmpty();
    }

    /**
     * Removes all states.
     */
    void clear() {
        states.clear();
        current = -1;
    }

    int getLimit() {
        return limit;
    }

    void setLimit(int limit) {
        this.limit = limit;
        while (states.size() > limit + 1) {
            states.remove(0);
            current = Math.max(0, current - 1);
        }
    }
}
