package beldetia.struc.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.DPoint3;
import beldetia.struc.MPoint;

/**
 * One of the eight handle points of a rectangle: its corners (0, 2, 4, 6) and the middles of its
 * sides (1, 3, 5, 7), in order around it from corner 0. The point follows the rectangle.
 */
public class MRectanglePoint extends MPoint {
    private static final long serialVersionUID = 1L;

    private final MRectangle rect;
    private final int position;

    /**
     * Creates a handle point of a rectangle.
     * @param rect the rectangle
     * @param position the handle, 0 to 7
     */
    public MRectanglePoint(MRectangle rect, int position) {
        // These coordinates are not used. The location always comes from the rectangle.
        super(0, 0);
        this.rect = rect;
        this.position = position;
    }

    /**
     * Gets the location of the handle on the rectangle.
     */
    public void getLocation(DPoint3 res, CTransform3D t) {
        // position / 2 is the corner where the handle starts. The % 4 wraps handle 7 to the middle
        // of corners 3 and 0. Example: handle 3 is the middle of corners 1 and 2.
        DPoint3 a = rect.getPoint((position / 2) % 4).getLocation();
        if (position % 2 == 0) {
            res.x = a.x;
            res.y = a.y;
            res.z = a.z;
        } else {
            DPoint3 b = rect.getPoint((position / 2 + 1) % 4).getLocation();
            res.x = (a.x + b.x) / 2;
            res.y = (a.y + b.y) / 2;
            res.z = (a.z + b.z) / 2;
        }
        if (t != null) {
            t.transform(res);
        }
    }

    public Object clone() {
        // The copy follows the same rectangle.
        return new MRectanglePoint(rect, position);
    }
}
