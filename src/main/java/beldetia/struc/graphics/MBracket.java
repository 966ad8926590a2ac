package beldetia.struc.graphics;

import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * A bracket of an S-group: a line between two points, drawn with ends bent
 * towards the enclosed atoms. Points 0 and 3 are the ends of the line, points 1
 * and 2 the ends of the ticks at points 0 and 3.
 */
public class MBracket extends MPolyline {
    private static final long serialVersionUID = 1L;

    /** Round bracket (the molfile's PAREN bracket). */
    public static final int T_ROUND = 0;
    /** Square bracket. */
    public static final int T_SQUARE = 1;
    /** Orientation of a bracket that is a line with a tick at each end. */
    public static final int ORIENTATION_SINGLE = 4;

    /**
     * New brackets are square until setType changes them.
     */
    private int type = T_SQUARE;
    /**
     * Stays 0 (not set) unless the tick constructor sets it.
     */
    private int orientation;

    /**
     * Gives the point at distance tick from p, perpendicular to the line p to q. The direction
     * (dy, -dx) is the line turned clockwise, so a positive tick lies to the right when y is up.
     * Example: p (0,0), q (2,0) and tick 0.5 give (0,-0.5). A line shorter than 1e-9 gives p
     * itself instead of dividing by zero.
     */
    private static MPoint tickEnd(MPoint p, MPoint q, double tick) {
        DPoint3 a = p.getLocation();
        DPoint3 b = q.getLocation();
        double len = a.distance(b);
        double f = len < 1e-9 ? 0 : tick / len;
        return new MPoint(a.x + (b.y - a.y) * f, a.y - (b.x - a.x) * f, a.z);
    }

    /**
     * Creates a bracket between two points, with ticks at its ends.
     * @param p1 first end
     * @param p2 second end
     * @param tick length of the ticks, to the right of the line from p1 to p2
     *        (x to the right, y up) when positive, to the left when negative
     */
    public MBracket(MPoint p1, MPoint p2, double tick) {
        // The second tick is measured from p2 back towards p1 with -tick, so both ticks bend to
        // the same side. Example: p2 (2,0), p1 (0,0) and -0.5 give (2,-0.5).
        super(p1, tickEnd(p1, p2, tick), tickEnd(p2, p1, -tick), p2);
        orientation = ORIENTATION_SINGLE;
    }

    /**
     * Copy constructor.
     * @param b the bracket to copy
     */
    protected MBracket(MBracket b) {
        super(b);
        type = b.type;
        orientation = b.orientation;
    }

    /**
     * Gets the bracket type.
     * @return {@link #T_SQUARE} or {@link #T_ROUND}
     */
    public int getType() {
        return type;
    }

    /**
     * Sets the bracket type.
     * @param t {@link #T_SQUARE} or {@link #T_ROUND}
     */
    public void setType(int t) {
        type = t;
    }

    /**
     * Gets the orientation of the bracket (the side of the group it stands on).
     * @return the orientation code, 0 if not set
     */
    public int getBracketOrientation() {
        return orientation;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MBracket(this);
    }
}
