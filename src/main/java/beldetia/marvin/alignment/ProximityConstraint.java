/*
 * Holds a distance constraint between two nodes of the same molecule under a proximity potential.
 * node1 must be set before node2, and setting node2 stores the sum of both nodes' van der Waals
 * radii in the potential. isMatch recomputes the distance and lets the potential judge it.
 */
package beldetia.marvin.alignment;

class ProximityConstraint<P extends ProximityPotential> extends Constraint<P> implements Matchable{

    ProximityConstraint(P pot) {
        // Both nodes start out null and are filled in by the setters, in order.
        super(null, null, pot);
    }

    public void setNode1(Node node1) {
        this.node1 = node1;
    }

    public void setNode2(Node node2) {
        if (this.node1 == null) {
            throw new UnsupportedOperationException("set node1 first");
        }
        // Nodes from different molecules are rejected, so the constraint only ever links atoms
        // within one molecule.
        if (this.node1.getMolID() != node2.getMolID()) {
            throw new UnsupportedOperationException();
        }
        this.node2 = node2;

        // Both casts require the nodes to implement VanDerWaalsInterface.
        double rsum = ((VanDerWaalsInterface) node1).getVanDerWaalsRadius() +
                ((VanDerWaalsInterface) this.node2).getVanDerWaalsRadius();
        ((ProximityPotential) pot).setVanDerWaalsRadius(rsum);
    }

    public int getMolID() {
        return this.node1.getMolID();
    }

    public boolean isMatch() {
        // The distance is recalculated on every call, so the result reflects the nodes' current
        // positions.
        this.calcDist();
        return ((ProximityPotential) pot).isOk(dist);
    }
}
