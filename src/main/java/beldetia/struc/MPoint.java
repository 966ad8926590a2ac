package beldetia.struc;

/**
 * A point object of a document, at a fixed location. Subclasses may compute
 * the location from atoms.
 */
public class MPoint extends MObject {
    private static final long serialVersionUID = 1L;

    private double x, y, z;

    /**
     * Creates a point.
     * @param x x coordinate
     * @param y y coordinate
     * @param z z coordinate
     */
    public MPoint(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Creates a point in 2D.
     * @param x x coordinate
     * @param y y coordinate
     */
    public MPoint(double x, double y) {
        // A 2D point lies in the plane z = 0.
        this(x, y, 0);
    }

    /**
     * Creates a point at a location.
     * @param p the location
     */
    public MPoint(DPoint3 p) {
        this(p.x, p.y, p.z);
    }

    /**
     * Copy constructor.
     * @param p the point to copy
     */
    public MPoint(MPoint p) {
        super(p);
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /**
     * A point has itself as its only point.
     * @return 1
     */
    public int getPointCount() {
        return 1;
    }

    /**
     * Gets the point itself.
     * @param typ not used
     * @return this point
     */
    public MPoint getPoint(int typ) {
        // Every index returns this point; the index is never checked.
        return this;
    }

    /**
     * Gets the location.
     * @return a new point
     */
    public DPoint3 getLocation() {
        return getLocation((CTransform3D) null);
    }

    /**
     * Gets the location, transformed if a transformation is given.
     * @param t the transformation or null
     * @return a new point
     */
    public DPoint3 getLocation(CTransform3D t) {
        // A new DPoint3 on each call, so callers may change it freely.
        DPoint3 p = new DPoint3();
        getLocation(p, t);
        return p;
    }

    /**
     * Gets the location into a point, transformed if a transformation is given.
     * @param res the point to fill
     * @param t the transformation or null
     */
    public void getLocation(DPoint3 res, CTransform3D t) {
        res.x = x;
        res.y = y;
        res.z = z;
        if (t != null) {
            t.transform(res);
        }
    }

    /**
     * Sets the location.
     * @param p the location
     */
    public void setLocation(DPoint3 p) {
        setLocation(p, null);
    }

    /**
     * Sets the location given in transformed coordinates.
     * @param p the location
     * @param t the transformation the location is given in, or null
     */
    public void setLocation(DPoint3 p, CTransform3D t) {
        // Works on a copy so the caller's point is not changed by the inverse transformation.
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            // Inverts a copy, so t is left as it was. This turns the given transformed coordinates
            // back into stored ones, so getLocation(t) later yields p.
            CTransform3D inv = new CTransform3D(t);
            inv.invert();
            inv.transform(q);
        }
        x = q.x;
        y = q.y;
        z = q.z;
    }

    /**
     * Transforms the location.
     * @param t the transformation
     * @param mode not used
     * @param total not used
     */
    public void transform(CTransform3D t, int mode, CTransform3D total) {
        // mode and total are ignored; all three coordinates are transformed.
        DPoint3 p = new DPoint3(x, y, z);
        t.transform(p);
        x = p.x;
        y = p.y;
        z = p.z;
    }

    /**
     * A plain point refers to no atom.
     * @param a the atom
     * @return false
     */
    public boolean containsAtom(MolAtom a) {
        return false;
    }

    /**
     * A plain point refers to no atom.
     * @param oldAtom not used
     * @param newAtom not used
     */
    public void replaceAtom(MolAtom oldAtom, MolAtom newAtom) {
    }

    /**
     * Compares the locations.
     * @param p the other point
     * @return true if at the same place
     */
    public boolean equals(MPoint p) {
        // Only the locations are compared; colors, attributes and selection are not.
        return p != null && getLocation().equals(p.getLocation());
    }

    /**
     * Compares the locations.
     * @param o the other object
     * @return true for a point at the same place
     */
    public boolean equals(Object o) {
        return o instanceof MPoint && equals((MPoint) o);
    }

    /**
     * Hash code of the location.
     * @return the hash code
     */
    public int hashCode() {
        // z is left out, so points that differ only in z share a hash code.
        return Double.hashCode(x) * 31 + Double.hashCode(y);
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MPoint(this);
    }
}
