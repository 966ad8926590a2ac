package beldetia.marvin.sketch;

import beldetia.struc.MDocument;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The undo history of the sketcher: the states of the document after each edit, and the state
 * shown now. A new state drops the states that were undone; the oldest states go beyond the
 * limit of undo steps. A state keeps the selection, the scale and the scroll range it was left
 * with.
 */
public class History implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A stored state: a copy of the document, its selected atoms, the scale and the range of the
     * scroll bars.
     */
    static final class State implements Serializable {
        private static final long serialVersionUID = 1L;
        final MDocument doc;
        int[] selection = new int[0];
        double scale;
        int[] scroll;

        State(MDocument doc) {
            this.doc = doc;
        }
    }

    private final ArrayList<State> states = new ArrayList<State>();
    private int current = -1;
    private int limit = 50;

    /**
     * Adds the state after an edit; it becomes the current state.
     * @param state a copy of the document
     */
    void add(MDocument state) {
        // States after current were undone; a new edit drops them, so they can no longer be
        // redone.
        while (states.size() > current + 1) {
            states.remove(states.size() - 1);
        }
        states.add(new State(state));
        // With limit 50, at most 51 states stay: the current one and 50 to step back to.
        while (states.size() > limit + 1) {
            states.remove(0);
        }
        current = states.size() - 1;
    }

    /**
     * Gets the current state.
     * @return the state, or null if none is stored
     */
    State getCurrent() {
        return current >= 0 ? states.get(current) : null;
    }

    /**
     * Removes the current state, the last one added.
     */
    void removeLast() {
        // Does nothing after an undo, when the current state is not the last one.
        if (current >= 0 && current == states.size() - 1) {
            states.remove(current--);
        }
    }

    /**
     * Steps back one state.
     * @return the state before the current one, or null if there is none
     */
    State undo() {
        // The first stored state cannot be undone; current stays at 0.
        return current > 0 ? states.get(--current) : null;
    }

    /**
     * Steps forward one undone state.
     * @return the state, or null if none was undone
     */
    State redo() {
        return current < states.size() - 1 ? states.get(++current) : null;
    }

    /**
     * Tells whether a step can be undone.
     * @return true if there is a state before the current one
     */
    boolean canUndo() {
        return current > 0;
    }

    /**
     * Tells whether an undone step can be redone.
     * @return true if there is a state after the current one
     */
    boolean canRedo() {
        return current < states.size() - 1;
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
            // Dropping the oldest state shifts every index down by one; current follows but stays
            // at least 0.
            current = Math.max(0, current - 1);
        }
    }
}
