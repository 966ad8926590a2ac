/*
 * Restrains the distance between two atoms that are first known only by ID. tryToMap binds real
 * atoms to the endpoints and requires both to share a mol ID; reset clears the binding. The ring
 * flag sets energy and gradient to zero while keeping the restraint. getMSDComponent gives the
 * squared deviation from the potential's target distance.
 */
package beldetia.marvin.alignment;

import java.text.DecimalFormat;

/**
 * Class for storing and handling distance restraints between
 * mapped atoms
 */
class IntraMolDistanceConstraint extends MolecularConstraint implements Mappable {
    /**
     * The endpoint IDs matched by tryToMap and couldFind; the bound atoms go into the inherited
     * node1 and node2.
     */
    private int p1ID, p2ID;

    boolean disabledByRing = false;

    public IntraMolDistanceConstraint(int p1ID, int p2ID, PotentialFunction pot) {
        // Both nodes start unset and are filled later by tryToMap.
        super(null, null, pot);
        this.p1ID = p1ID;
        this.p2ID = p2ID;
    }

    public int getP1ID() {
        return p1ID;
    }

    public int getP2ID() {
        return p2ID;
    }

    public String toString() {
        DecimalFormat d = new DecimalFormat("0.000");
        return super.toString() + " Tolerance: " + getTolerance() + " Disabled:" + disabledByRing;
    }

    public double getMSDComponent() {
        // The target stays 0 for any other potential type, so the result is then the squared
        // distance itself.
        double dist0 = 0;

        if (pot instanceof QuadraticPotential) {
            dist0 = ((QuadraticPotential) pot).getR0();
        }
        if (pot instanceof InternalBowlPotential) {
            dist0 = ((InternalBowlPotential) pot).getDist0();
        }

        calcDist();

        // A target of 3.0 and a distance of 3.5 give 0.25.
        double d = dist - dist0;

        return (d * d);
    }


    /**
     * Checks if the atoms of the distance constrained pair correspond
     * to the specified atom IDs, in either order.
     */
    public boolean couldFind(int ID1, int ID2) {
        if ((ID1 == p1ID) && (ID2 == p2ID)) {
            return true;
        }
        return (ID2 == p1ID) && (ID1 == p2ID);
    }


    /**
     * Tries to map the specified atom using the specified atom ID.
     */
    public boolean tryToMap(Node atom, int ID) throws AlignmentException {
            /*
                Endpoints of IntraMolecularDistances have to have the same
                molid.
            */
        if (!atom.isRealAtom()) {
            throw new AlignmentException("Map real atoms only.");
        }
        // If p1ID equals p2ID, this branch always wins and node2 is never set. The mol ID check
        // runs whichever endpoint is mapped second, so mapping order does not matter.
        if (ID == p1ID) {
            node1 = atom;
            if ((node2 != null) && (node2.getMolID() != node1.getMolID())) {
                throw new AlignmentException("MolId of the two endponints of the intermolecular distace must be equal");
            }
            return true;
        }
        if (ID == p2ID) {
            node2 = atom;
            if ((node1 != null) && (node2.getMolID() != node1.getMolID())) {
                throw new AlignmentException("MolId of the two endponints of the intermolecular distace must be equal");
            }
            return true;
        }
        return false;
    }

    public double getTolerance() {
        return pot.getTolerance();
    }

    public double getEnergy() {
        return disabledByRing ? 0. : super.getEnergy();
    }

    public double derivateDividedByDist() {
        return disabledByRing ? 0. : super.derivateDividedByDist();
    }

    public void setDisabledByRing(boolean disabledByRing) {
        this.disabledByRing = disabledByRing;
    }

    public boolean isDisabledByRing() {
        return disabledByRing;
    }


    /**
     * Clears both endpoints so the restraint can be mapped again.
     */
    public void reset() {
        this.node1 = null;
        this.node2 = null;
        update();
    }
}
