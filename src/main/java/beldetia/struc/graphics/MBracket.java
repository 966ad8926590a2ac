package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A bracket of an S-group: a line between two points, drawn with ends bent
 * towards the enclosed atoms.
 */
public class MBracket extends MPolyline {
    private static final long serialVersionUID = 1L;

    /** Square bracket. */
    public static final int T_SQUARE = 0;
    /** Round bracket. */
    public static final int T_ROUND = 1;

    private int type = T_SQUARE;
    private int orientation;

    /**
     * Creates a bracket between two points.
     * @param p1 first end
     * @param p2 second end
     */
    public MBracket(MPoint p1, MPoint p2) {
        super(p1, p2);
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
