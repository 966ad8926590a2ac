package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;
import beldetia.struc.MolAtom;

/**
 * The start point of an electron flow arrow from a lone pair of an atom:
 * near the atom, on the side of the arrow's other end.
 */
public class MEFlowBasePoint extends MPoint {
    private static final long serialVersionUID = 1L;

    /** Distance of the point from the atom center. */
    private static final double OFFSET = 0.4;

    private MolAtom atom;
    /**
     * Only the atom can be replaced. The other end is fixed for the life of this point.
     */
    private final MPoint other;

    /**
     * Creates the point of an atom.
     * @param a the atom
     * @param other the other end of the arrow
     */
    public MEFlowBasePoint(MolAtom a, MPoint other) {
        // These coordinates are only the atom's position at creation. getLocation reads the atom
        // again on every call.
        super(a.getX(), a.getY(), a.getZ());
        atom = a;
        this.other = other;
    }

    /**
     * Gets the atom.
     * @return the atom
     */
    public MolAtom getAtom() {
        return atom;
    }

    /**
     * Computes the location: the atom moved towards the other end.
     * @param res the point to fill
     * @param t the transformation or null
     */
    public void getLocation(DPoint3 res, CTransform3D t) {
        DPoint3 o = other != null ? other.getLocation() : atom.getLocation();
        double dx = o.x - atom.getX(), dy = o.y - atom.getY(), dz = o.z - atom.getZ();
        double d = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // If the other end is on the atom, or is null so that o is the atom itself, d is 0. The
        // point then stays on the atom center instead of dividing by zero. Example: atom (0,0,0)
        // and other (2,0,0) give d = 2, f = 0.2 and the point (0.4,0,0).
        double f = d > 0 ? OFFSET / d : 0;
        res.x = atom.getX() + dx * f;
        res.y = atom.getY() + dy * f;
        res.z = atom.getZ() + dz * f;
        // The offset is applied in molecule coordinates before the transformation, so its length
        // on screen scales with t.
        if (t != null) {
            t.transform(res);
        }
    }

    /**
     * Checks whether the point belongs to an atom.
     * @param a the atom
     * @return true for its own atom
     */
    public boolean containsAtom(MolAtom a) {
        return atom == a;
    }

    /**
     * Replaces the atom.
     * @param oldAtom the atom now
     * @param newAtom the new atom
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
        if (atom == oldAtom) {
            atom = newAtom;
        }
    }

    /**
     * The point follows its atom.
     * @return false
     */
    public boolean isTransformable() {
        // The location is derived from the atom each time, so this point holds no position of its
        // own to transform.
        return false;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        // The copy refers to the same atom and the same other-end point.
        return new MEFlowBasePoint(atom, other);
    }
}
