package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A rectangle given by its four corners, in order around it: corners 0 and 2
 * are opposite. Transforming it moves the corners, so a rotated rectangle
 * stays a rectangle with tilted sides.
 */
public class MRectangle extends MPolyline {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an axis-parallel rectangle from two opposite corners.
     * @param p1 a corner, which becomes corner 0
     * @param p2 the opposite corner, which becomes corner 2
     */
    public MRectangle(MPoint p1, MPoint p2) {
        // Corners 1 and 3 are placeholders that setCorners moves into place. p1 and p2 are stored
        // themselves, not copied.
        super(new MPoint[] {p1, new MPoint(0, 0), p2, new MPoint(0, 0)});
        setCorners(p1, p2);
    }

    /**
     * Copy constructor: the corners are cloned.
     * @param r the rectangle to copy
     */
    protected MRectangle(MRectangle r) {
        super(r);
    }

    /**
     * Makes the rectangle axis-parallel with two opposite corners; the other
     * two corners get the x of one and the y of the other.
     * @param p1 a corner, which becomes corner 0
     * @param p2 the opposite corner, which becomes corner 2
     */
    public void setCorners(MPoint p1, MPoint p2) {
        DPoint3 a = p1.getLocation();
        DPoint3 c = p2.getLocation();
        // getPoints returns a copy, so setPoints is needed to store the new corners 0 and 2.
        // Corners 1 and 3 are moved in place.
        MPoint[] pts = getPoints();
        pts[0] = p1;
        pts[2] = p2;
        // Corner 1 lies at (c.x, a.y) and corner 3 at (a.x, c.y), with z averaged. Example: a
        // (0,0) and c (4,2) give corners (4,0) and (0,2), so 0, 1, 2, 3 goes around. A rotated
        // rectangle becomes axis-parallel again.
        pts[1].setLocation(new DPoint3(c.x, a.y, (a.z + c.z) / 2));
        pts[3].setLocation(new DPoint3(a.x, c.y, (a.z + c.z) / 2));
        setPoints(pts);
    }

    /**
     * Computes the center, the mean of the corners.
     * @param res the point to fill
     * @param t transformation applied to the result, or null
     */
    public void calcCenter(DPoint3 res, CTransform3D t) {
        res.x = 0;
        res.y = 0;
        res.z = 0;
        int n = getPointCount();
        for (int i = 0; i < n; ++i) {
            DPoint3 p = getPoint(i).getLocation();
            // Each term is divided by n before summing. Example: corners (0,0), (4,0), (4,2) and
            // (0,2) give the center (2,1).
            res.x += p.x / n;
            res.y += p.y / n;
            res.z += p.z / n;
        }
        if (t != null) {
            t.transform(res);
        }
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MRectangle(this);
    }
}
