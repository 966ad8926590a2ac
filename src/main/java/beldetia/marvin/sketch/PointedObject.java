package beldetia.marvin.sketch;

import beldetia.struc.MPoint;
import beldetia.struc.MoleculeGraph;

import java.awt.Graphics2D;

/**
 * The object under the pointer in the sketcher: an atom, a bond, an atom pair, an S-group or a
 * graphical object. The editor keeps the pointed object, the modes act on it, and it highlights
 * itself on the canvas.
 */
public interface PointedObject {
    /**
     * Highlights the object.
     * @param g the graphics of the canvas
     * @param mode the current sketch mode
     * @param join the join of the floating fragment with the molecule, or null
     * @param frag the floating fragment, or null
     * @param editor the editor
     * @return the join that is still to be highlighted, or null if the object took its place
     */
    MolJoin highlightMe(Graphics2D g, SketchMode mode, MolJoin join, MoleculeGraph frag,
                        MolEditor editor);

    /**
     * Gets the pointed atom, bond, atoms or object itself.
     * @return the contained object
     */
    Object getContainedObject();

    /**
     * Gets the point of the object that the pointer stands for, for placing and moving.
     * @return the point
     */
    MPoint getContainedObjectMPointerPos();
}
