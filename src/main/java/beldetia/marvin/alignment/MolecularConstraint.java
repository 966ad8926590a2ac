package beldetia.marvin.alignment;

/**
 * A distance constraint between two nodes of one molecule (a ring closure of a flexible ring,
 * a distance asked for by the user).
 */
class MolecularConstraint extends Constraint<PotentialFunction> implements Matchable {

    /**
     * @param n1 first node, or null until mapped
     * @param n2 second node, or null until mapped
     * @param pot the potential of their distance
     */
    MolecularConstraint(Node n1, Node n2, PotentialFunction pot) {
        super(n1, n2, pot);
    }

    /** @return the ID of the molecule of the nodes */
    public int getMolID() {
        // Reads node1 only, so the constraint must be mapped before this is called.
        return node1.getMolID();
    }

    /** @return whether the distance is within the potential's tolerance */
    public boolean isMatch() {
        // Refreshes dist before testing it against the tolerance, since the nodes may have moved.
        calcDist();
        return pot.isOk(dist);
    }
}
