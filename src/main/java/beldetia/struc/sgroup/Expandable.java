package beldetia.struc.sgroup;

/**
 * An S-group that can be shown expanded (its atoms) or contracted (one atom).
 */
public interface Expandable {
    /**
     * Shows the atoms of the group.
     * @param flags expansion options
     * @return true if the state changed
     */
    boolean expand(int flags);

    /**
     * Shows the group as one atom.
     * @param flags contraction options
     * @return true if the state changed
     */
    boolean contract(int flags);

    /**
     * Checks whether the group is expanded.
     * @return true if expanded
     */
    boolean isExpanded();
}
