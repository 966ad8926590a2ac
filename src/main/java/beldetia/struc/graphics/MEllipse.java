package beldetia.struc.graphics;

import beldetia.struc.MPoint;

/**
 * An ellipse inscribed in a rectangle: its axes join the midpoints of the
 * opposite sides of the rectangle's four corners.
 */
public class MEllipse extends MRectangle {
    private static final long serialVersionUID = 1L;

    /**
     * Creates an axis-parallel ellipse from two opposite corners of its box.
     * @param p1 a corner, which becomes corner 0
     * @param p2 the opposite corner, which becomes corner 2
     */
    public MEllipse(MPoint p1, MPoint p2) {
        // The ellipse is defined only by the box corners, so moving or rotating the corners
        // carries the ellipse with them.
        super(p1, p2);
    }

    /**
     * Copy constructor.
     * @param e the ellipse to copy
     */
    protected MEllipse(MEllipse e) {
        super(e);
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new MEllipse(this);
    }
}
