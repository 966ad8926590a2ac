package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * A rectangle drawn with rounded corners.
 */
public class MRoundedRectangle extends MRectangle {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an axis-parallel rounded rectangle from two opposite corners.
     * @param p1 a corner, which becomes corner 0
     * @param p2 the opposite corner, which becomes corner 2
     */
    public MRoundedRectangle(MPoint p1, MPoint p2) {
        // Stores the same four corners as a plain rectangle. The rounding exists only in how it is
        // drawn.
        super(p1, p2);
    }

    /**
     * Copy constructor.
     * @param r the rectangle to copy
     */
    protected MRoundedRectangle(MRoundedRectangle r) {
        super(r);
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MRoundedRectangle(this);
    }
}
