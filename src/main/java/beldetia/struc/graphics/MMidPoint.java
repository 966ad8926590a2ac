package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * The middle point of a line between two points of it: it stays in the middle when they move,
 * and moving it moves the line.
 */
public class MMidPoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private final MPolyline line;
    private final int index;

    /**
     * Creates the middle point of a segment of a line.
     * @param line the line
     * @param index the index of the first point of the segment
     */
    public MMidPoint(MPolyline line, int index) {
        // These coordinates are not used. The location always comes from the segment of the line.
        super(0, 0);
        this.line = line;
        this.index = index;
    }

    /**
     * Gets the line the point belongs to.
     * @return the line
     */
    public MPolyline getLine() {
        return line;
    }

    /**
     * Gets the middle of the segment.
     */
    public void getLocation(DPoint3 res, CTransform3D t) {
        DPoint3 a = line.getPoint(index).getLocation();
        // index + 1 must be a point of the line, so index is at most getPointCount() - 2.
        DPoint3 b = line.getPoint(index + 1).getLocation();
        res.x = (a.x + b.x) / 2;
        res.y = (a.y + b.y) / 2;
        res.z = (a.z + b.z) / 2;
        if (t != null) {
            t.transform(res);
        }
    }

    /**
     * Moves the line so that the middle of the segment gets to a point.
     */
    public void setLocation(DPoint3 p, CTransform3D t) {
        // A copy is used so that the inverse transformation does not change the caller's point.
        DPoint3 q = new DPoint3(p);
        if (t != null) {
            CTransform3D inv = new CTransform3D(t);
            // The target is given in transformed coordinates. Inverting t maps it back to the
            // line's own coordinates.
            inv.invert();
            inv.transform(q);
        }
        // Every point of the line is shifted by q - m. Example: middle (1,1) and target (3,1) move
        // all points by (2,0).
        DPoint3 m = getLocation();
        CTransform3D shift = new CTransform3D();
        shift.setTranslation(q.x - m.x, q.y - m.y, q.z - m.z);
        line.transform(shift, 0, null);
    }

    /**
     * Moves the line by a transformation of its middle point.
     */
    public void transform(CTransform3D t, int mode, CTransform3D total) {
        // Only where t moves the middle takes effect. The line is shifted there, never rotated or
        // scaled, and mode and total are ignored.
        DPoint3 p = getLocation();
        t.transform(p);
        setLocation(p, null);
    }

    public Object clone() {
        // The copy belongs to the same line and segment.
        return new MMidPoint(line, index);
    }
}
