package beldetia.marvin.sketch;

import beldetia.struc.MObject;
import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

/**
 * This class is the sign of pointing on a graphical object (a line, an arrow, a text box, a
 * point of one of them).
 */
public class MObjectPO implements PointedObject {

    private transient MObject mobject;

    /**
     * Creates the sign of pointing on a graphical object.
     * @param mobject the object
     */
    public MObjectPO(MObject mobject) {
        this.mobject = mobject;
    }

    /**
     * Gets the pointed object.
     * @return the object
     */
    public MObject getMObject() {
        return mobject;
    }

    /**
     * Highlights the object: a disk around each of its points.
     */
    public MolJoin highlightMe(Graphics2D g, SketchMode mode, MolJoin join, MoleculeGraph frag,
                               MolEditor editor) {
        // Modes that cannot point at graphical objects draw nothing and hand the join back
        // unchanged.
        if (!mode.canPointToMObject()) {
            return join;
        }
        // The disk radius is the sticking distance in coordinate units: the default 0.3 bond
        // lengths gives 0.3 * 1.54 = 0.462.
        editor.getPainter().hilitObject(mobject, editor.getStickdst() * 1.54, g);
        return join;
    }

    public Object getContainedObject() {
        return mobject;
    }

    /**
     * Gets the point the object stands for: the object itself for a point, else its first point.
     */
    public MPoint getContainedObjectMPointerPos() {
        // A point stands for itself; any other object stands for its first point.
        if (mobject instanceof MPoint) {
            return (MPoint) mobject;
        }
        // An object without points stands for no point, so the result is null.
        return mobject.getPointCount() > 0 ? mobject.getPoint(0) : null;
    }
}
