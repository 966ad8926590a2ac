package beldetia.marvin.alignment;

/**
 * A constraint between nodes of two molecules that pulls them together: a quadratic potential
 * of their distance with a weight; they count as matched when they are nearer than the match
 * distance.
 */
class AlignmentConstraint extends Constraint<PotentialFunction> implements Matchable {

    /** Where the pairing came from: 1 given by the user, 2 found by the search. */
    private int status = 0;

    /**
     * @param n1 node of one molecule
     * @param n2 node of another molecule
     * @param d the distance below which the nodes count as matched
     * @param w the weight of the potential
     * @param type the potential: {@link PotentialType#QUADRATIC} (any other is refused)
     */
    AlignmentConstraint(Node n1, Node n2, double d, double w, PotentialType type) {
        // The potential is built in a static method because it is needed as the argument to super.
        // A type other than QUADRATIC fails the construction.
        super(n1, n2, potential(d, w, type));
    }

    private static PotentialFunction potential(double d, double w, PotentialType type) {
        if (type != PotentialType.QUADRATIC) {
            throw new UnsupportedOperationException("Potential not supported: " + type);
        }
        return new QuadraticPotential(w, 0, d);
    }

    /** Sets where the pairing came from. */
    public void setStatus(int status) {
        this.status = status;
    }

    /** @return where the pairing came from */
    public int getStatus() {
        return status;
    }

    /** @return the weight of the potential */
    public double getWeight() {
        return pot.getWeight();
    }

    /** @return whether the nodes are nearer than the match distance */
    public boolean isMatch() {
        // The distance is computed again on every call, since the nodes move during the
        // optimization.
        calcDist();
        return pot.isOk(dist);
    }
}
