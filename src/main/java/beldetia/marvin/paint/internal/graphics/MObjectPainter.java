package beldetia.marvin.paint.internal.graphics;

import beldetia.struc.CTransform3D;
import beldetia.struc.MObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;

/**
 * Paints a kind of graphical object of a document.
 */
public abstract class MObjectPainter {

    /**
     * Paints an object.
     * @param o the object
     * @param g the graphics
     * @param t the transformation from the object's coordinates to the screen
     * @param flags 1 for a selected object
     * @param color the color of its lines and text
     * @param background the background, or null
     * @param font the font of its text, or null for the default
     */
    public abstract void paint(MObject o, Graphics2D g, CTransform3D t, int flags, Color color,
                               Color background, Font font);
}
