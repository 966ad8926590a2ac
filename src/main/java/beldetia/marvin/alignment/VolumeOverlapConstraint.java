/*
 * Models the overlap of two molecular Gaussians as one pairwise interaction. update() forms their
 * product Gaussian into prod and caches a signed energy and a derivative factor. getEnergy and
 * derivateDividedByDist read those cached values, scaled by typeScale (and, for the derivative,
 * currentColorWeight). calcTypeScale and setCurrentColorWeight therefore have to be called before
 * those readers or getValue mean anything. The sign is +1 when the two nodes' member counts sum to
 * an even number, otherwise -1.
 */
package beldetia.marvin.alignment;

class VolumeOverlapConstraint implements Interaction {

    private MolecularGaussian node1;
    private MolecularGaussian node2;
    private Gaussian prod;
    private double derivate = 0.0;
    private double energy = 0.0;
    private double typeScale = 0.0;
    private double currentColorWeight = 1.0;
    boolean disabled = false;

    VolumeOverlapConstraint(MolecularGaussian node1, MolecularGaussian node2) {
        this.prod = new Gaussian();
        this.node1 = node1;
        this.node2 = node2;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean b) {
        disabled = b;
    }

    /**
     * Disables this overlap when either of its nodes matches, by equalsForDisabling, either node
     * of the given constraint; it never re-enables.
     */
    public void setDisabled(AlignmentConstraint ac) {
        if (node1.equalsForDisabling(ac.getNode1()) ||
                node1.equalsForDisabling(ac.getNode2()) ||
                node2.equalsForDisabling(ac.getNode1()) ||
                node2.equalsForDisabling(ac.getNode2())) {
            setDisabled(true);
        }
    }

    @Override
    public void update() {
        Gaussian.productOf(node1, node2, prod);
        // ps is (π/a)^(3/2), the 3D integral factor of a Gaussian with exponent a, computed as the
        // square root of q cubed.
        double q = Math.PI / prod.a;
        double ps = Math.sqrt(q * q * q);
        double invertMember = -1;
        // Parity rule, for example counts 1 and 1 sum to 2, so the sign is +1, while counts 1 and
        // 2 give -1.
        if (((node1.getMemberCount() + node2.getMemberCount()) % 2) == 0) {
            invertMember = 1;
        }
        derivate = -2 * ((node1.a * node2.a) / prod.a) * prod.p * ps * invertMember;
        energy = invertMember * prod.integral();
    }

    public void calcTypeScale(int type1, int type2, NodeColor c) {
        typeScale = node1.getTypeScale(type1, c) * node2.getTypeScale(type2, c);
    }

    public double getValue(double[] p) {
        double invertMember = -1;
        if (((node1.getMemberCount() + node2.getMemberCount()) % 2) == 0) {
            invertMember = 1;
        }
        return prod.getValue(p) * typeScale * currentColorWeight * invertMember;
    }

    @Override
    public MolecularGaussian getNode1() {
        return node1;
    }

    @Override
    public MolecularGaussian getNode2() {
        return node2;
    }

    @Override
    public double getDist() {
        return Math.sqrt(getDistSQ());
    }

    @Override
    public double getDistSQ() {
        return node1.getDistSQ((Gaussian) node2);
    }

    @Override
    public double derivateDividedByDist() {
        // Sign flipped relative to the derivative cached by update(), then scaled by both type
        // scale and color weight.
        return -derivate * typeScale * currentColorWeight;
    }

    @Override
    public double getEnergy() {
        // Unlike the derivative, the energy is scaled only by typeScale, not by
        // currentColorWeight.
        return -energy*typeScale;
    }

    @Override
    public String toString() {
        // Printing recomputes prod and the cached energy and derivative as a side effect.
        update();
        return "VolumeOverlapConstraint between: \n" + node1.toString() + "\n" + node2.toString() + " tscale: " + typeScale;
    }

    public double getCurrentColorWeight() {
        return currentColorWeight;
    }


    public void setCurrentColorWeight(double currentColorWeight) {
        this.currentColorWeight = currentColorWeight;
    }
}
