package beldetia.struc.graphics;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;

/**
 * A line through points (two for a plain line or arrow), with arrow heads at
 * its ends and an optional arc.
 */
public class MPolyline extends MObject {
    private static final long serialVersionUID = 1L;

    /** The end at the last point. */
    public static final int HEAD = 0;
    /** The end at the first point. */
    public static final int TAIL = 1;
    /** Default line thickness. */
    public static final double DEFAULT_THICKNESS = 0.1;
    /** Arrow head flag: half arrow on the left side. */
    public static final int ARROW_HALF_LEFT = 1;
    /** Arrow head flag: half arrow on the right side. */
    public static final int ARROW_HALF_RIGHT = 2;
    /** Mask of the half arrow bits. */
    public static final int ARROW_HALF_MASK = 3;
    /** Arrow head flag: the head points backwards. */
    public static final int ARROW_BACK_FLAG = 4;
    /** Arrow head flag: there is a head. */
    public static final int ARROW_DEFAULT_FLAG = 8;

    private MPoint[] points;
    /**
     * Each of these arrays is indexed by HEAD (0) and TAIL (1). Being final, they are filled
     * element by element on copying rather than shared.
     */
    private final int[] arrowFlags = new int[2];
    private final double[] arrowLength = {0, 0};
    private final double[] arrowWidth = {0, 0};
    private double arcAngle;
    private double thickness = DEFAULT_THICKNESS;

    /**
     * Creates a line with no points.
     */
    public MPolyline() {
        // With no points, every index passed to getPoint throws.
        points = new MPoint[0];
    }

    /**
     * Creates a line between two points.
     * @param p1 start
     * @param p2 end
     */
    public MPolyline(MPoint p1, MPoint p2) {
        this(p1, p2, null, null);
    }

    /**
     * Creates a line through up to four points; null points are left out.
     * @param p1 first point
     * @param p2 second point
     * @param p3 third point or null
     * @param p4 fourth point or null
     */
    public MPolyline(MPoint p1, MPoint p2, MPoint p3, MPoint p4) {
        java.util.List<MPoint> l = new java.util.ArrayList<MPoint>();
        // Null points are dropped without leaving gaps. Example: (a, b, null, d) gives the three
        // points a, b, d.
        for (MPoint p : new MPoint[] {p1, p2, p3, p4}) {
            if (p != null) {
                l.add(p);
            }
        }
        points = l.toArray(new MPoint[l.size()]);
    }

    /**
     * Creates a line through points.
     * @param pts the points
     */
    public MPolyline(MPoint[] pts) {
        // The array is copied, but the point objects are shared with the caller.
        points = pts.clone();
    }

    /**
     * Copy constructor: the points are cloned.
     * @param o the line to copy
     */
    protected MPolyline(MPolyline o) {
        super(o);
        points = new MPoint[o.points.length];
        for (int i = 0; i < points.length; ++i) {
            // Points are cloned so the copy can move on its own. A derived point such as MMidPoint
            // still refers to the original line after cloning.
            points[i] = (MPoint) o.points[i].clone();
        }
        System.arraycopy(o.arrowFlags, 0, arrowFlags, 0, 2);
        System.arraycopy(o.arrowLength, 0, arrowLength, 0, 2);
        System.arraycopy(o.arrowWidth, 0, arrowWidth, 0, 2);
        arcAngle = o.arcAngle;
        thickness = o.thickness;
    }

    /**
     * Creates a line through the points of another line and one more point at its end; the
     * style of the other line is copied.
     * @param base the line to extend
     * @param p the new last point
     */
    public MPolyline(MPolyline base, MPoint p) {
        // Unlike the copy constructor, this shares the point objects of base.
        points = new MPoint[base.points.length + 1];
        System.arraycopy(base.points, 0, points, 0, base.points.length);
        points[base.points.length] = p;
        // Runs after the points are set. Only the style is copied, never the points.
        base.copyProperties(this);
    }

    /**
     * Copies the style of this line (colors, arrow heads, arc, thickness) to another line.
     * @param target the line that gets the style
     */
    public void copyProperties(MPolyline target) {
        target.setColor(getColor());
        target.setLineColor(getLineColor());
        target.setBackground(getBackground());
        // The target's arrays are final, so values are copied into them.
        System.arraycopy(arrowFlags, 0, target.arrowFlags, 0, 2);
        System.arraycopy(arrowLength, 0, target.arrowLength, 0, 2);
        System.arraycopy(arrowWidth, 0, target.arrowWidth, 0, 2);
        target.arcAngle = arcAngle;
        target.thickness = thickness;
    }

    /**
     * {@inheritDoc}
     */
    public int getPointCount() {
        return points.length;
    }

    /**
     * {@inheritDoc}
     */
    public MPoint getPoint(int i) {
        return points[i];
    }

    /**
     * Gets the number of points that refer to other objects.
     * @return the point count
     */
    public int getPointRefCount() {
        // Every point counts as a reference, so this equals getPointCount.
        return points.length;
    }

    /**
     * Gets a point object.
     * @param i the index
     * @param t not used
     * @return the point
     */
    public MPoint getPointRef(int i, beldetia.struc.CTransform3D t) {
        return points[i];
    }

    /**
     * Gets the points.
     * @return a copy of the point array
     */
    public MPoint[] getPoints() {
        // A copy of the array, so it must go back through setPoints for changes to take effect.
        // The points are shared.
        return points.clone();
    }

    /**
     * Sets the points.
     * @param pts the points
     */
    public void setPoints(MPoint[] pts) {
        points = pts.clone();
    }

    /**
     * Gets the arrow flags of an end.
     * @param end {@link #HEAD} or {@link #TAIL}
     * @return the flags
     */
    public int getArrowFlags(int end) {
        // end must be HEAD or TAIL. Any other value throws.
        return arrowFlags[end];
    }

    /**
     * Sets the arrow flags of an end.
     * @param end {@link #HEAD} or {@link #TAIL}
     * @param f the flags
     */
    public void setArrowFlags(int end, int f) {
        arrowFlags[end] = f;
    }

    /**
     * Sets the arrow head length of an end.
     * @param end the end
     * @param l the length
     */
    public void setArrowLength(int end, double l) {
        arrowLength[end] = l;
    }

    /**
     * Sets the arrow head width of an end.
     * @param end the end
     * @param w the width
     */
    public void setArrowWidth(int end, double w) {
        arrowWidth[end] = w;
    }

    /**
     * Checks whether the line has an arrow head at an end.
     * @return true for arrows
     */
    public boolean isArrow() {
        // Any nonzero flag counts as an arrow, half-arrow bits without ARROW_DEFAULT_FLAG
        // included.
        return arrowFlags[HEAD] != 0 || arrowFlags[TAIL] != 0;
    }

    /**
     * Gets the arc angle in degrees (0 for a straight line).
     * @return the angle
     */
    public double getArcAngle() {
        return arcAngle;
    }

    /**
     * Sets the arc angle in degrees.
     * @param a the angle
     */
    public void setArcAngle(double a) {
        arcAngle = a;
    }

    /**
     * Gets the line thickness.
     * @return the thickness
     */
    public double getThickness() {
        return thickness;
    }

    /**
     * Sets the line thickness.
     * @param t the thickness
     */
    public void setThickness(double t) {
        thickness = t;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MPolyline(this);
    }
}
