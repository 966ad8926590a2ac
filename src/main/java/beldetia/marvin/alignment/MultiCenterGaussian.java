package beldetia.marvin.alignment;

import java.util.BitSet;

/**
 * A Gaussian at the center of several atoms of a molecule: a ring center, or the center of
 * neighbours of one atom that share a type. Its center follows its members ({@link #update()}).
 */
class MultiCenterGaussian extends MolecularGaussian implements VanDerWaalsInterface {

    private final AtomicGaussian[] members;
    private final int type;
    private final int nodeSeq;
    private int originalAtomType = 0;
    private double vanDerWaalsRadius;

    /**
     * @param molID the molecule ID
     * @param p the height
     * @param a the exponent
     * @param members the atoms
     * @param type the node type
     * @param nodeSeq the index of the node in its molecule's node list
     */
    MultiCenterGaussian(int molID, double p, double a, AtomicGaussian[] members, int type, int nodeSeq) {
        // The center is not given; update() computes it from the members.
        super(molID, p, a, new double[3]);
        this.members = members;
        this.type = type;
        this.nodeSeq = nodeSeq;
        update();
    }

    /** @return the member atoms */
    public AtomicGaussian[] getMembers() {
        return members;
    }

    /** Moves the center to the mean of the members' centers. */
    public void update() {
        // Clears the center before summing; dividing each term by the count gives the mean. An
        // empty member array leaves the center at the origin.
        double[] c = getCrd();
        c[0] = 0;
        c[1] = 0;
        c[2] = 0;
        for (AtomicGaussian g : members) {
            for (int x = 0; x < 3; x++) {
                c[x] += g.getCrd()[x] / members.length;
            }
        }
    }

    /** A center counts like one atom in the overlap sums. */
    @Override
    public int getMemberCount() {
        return 1;
    }

    @Override
    public double getTypeScale(int type2, NodeColor color) {
        // All or nothing: the whole node counts for the type or not at all.
        return color.isSameType(type2, type) ? 1.0 : 0.0;
    }

    public int getType() {
        return type;
    }

    public void setOriginalAtomType(int atno) {
        originalAtomType = atno;
    }

    @Override
    public int getOriginalAtomType() {
        return originalAtomType;
    }

    public double getVanDerWaalsRadius() {
        return vanDerWaalsRadius;
    }

    public void setVanDerWaalsRadius(double radius) {
        vanDerWaalsRadius = radius;
    }

    /** @return the index of the node in its molecule's node list */
    public int getFirstAtomSeq() {
        // A node index, not an atom index; the member atoms come from markAtoms().
        return nodeSeq;
    }

    public int getNextAtomSeq() {
        // One index only, so a walk over this node stops after getFirstAtomSeq().
        return -1;
    }

    public BitSet markAtoms(BitSet bs) {
        bs.clear();
        for (AtomicGaussian g : members) {
            bs.set(g.getFirstAtomSeq());
        }
        return bs;
    }

    public boolean equals(Node node) {
        // The same molecule and node index mean the same center, whatever the members.
        return node instanceof MultiCenterGaussian && node.getMolID() == molID
               && ((MultiCenterGaussian) node).nodeSeq == nodeSeq;
    }

    @Override
    public boolean equalsForDisabling(Node n) {
        // Unlike a product, only a constraint on this very center switches its overlap off, not
        // one on a member atom.
        return equals(n);
    }

    @Override
    public String toString() {
        return "MultiCenterGaussian MolID: " + molID + " node: " + nodeSeq + " type: " + type
               + super.toString();
    }
}
