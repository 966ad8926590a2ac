package beldetia.marvin.space.monitor;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.drawing.VectorUtil;
import beldetia.marvin.space.render.Renderer;
import beldetia.marvin.space.util.GLText;

import java.util.Locale;

import javax.media.opengl.GL;

/**
 * A monitor over elements (atoms) of the scene: the distance of two, the angle of three or the
 * dihedral of four, shown as dashed lines with the value; or a pharmacophore point (a sphere on
 * one atom) or arrow (from one atom towards another). It is associated with the components of
 * its atoms, follows them when they move and is removed with them.
 */
public class Monitor extends GraphicComponent {

    /** A pharmacophore point on one atom. */
    public static final int POINT = 1;
    /** The distance of two atoms. */
    public static final int DISTANCE = 2;
    /** The angle of three atoms. */
    public static final int ANGLE = 3;
    /** The dihedral of four atoms. */
    public static final int DIHEDRAL = 4;
    /** A pharmacophore arrow from one atom towards another. */
    public static final int ARROW = 5;

    private final int type;
    private final ComponentElement[] elements;
    private double radius = 1.5;
    private GLText text = null;

    /**
     * Creates a monitor.
     * @param type POINT, DISTANCE, ANGLE, DIHEDRAL or ARROW
     * @param elements its atoms: 1 for a point, 2 for a distance or an arrow, 3 for an angle,
     *        4 for a dihedral
     */
    public Monitor(int type, ComponentElement[] elements) {
        // POINT needs 1 atom and ARROW 2; for the other types the type code is the count: DISTANCE
        // 2, ANGLE 3, DIHEDRAL 4.
        int n = type == POINT ? 1 : type == ARROW ? 2 : type;
        if (elements.length != n) {
            throw new IllegalArgumentException(n + " atoms needed, " + elements.length + " given");
        }
        this.type = type;
        // Copied, like the array from getElements, so callers can't change the monitored atoms.
        this.elements = elements.clone();
        modifiesOrigin = false;
        name = type == POINT ? "Pharmacophore point" : type == ARROW ? "Pharmacophore arrow"
                : type == DISTANCE ? "Distance" : type == ANGLE ? "Angle" : "Dihedral";
        for (ComponentElement e : elements) {
            // Associating with each atom's component makes moves call associationMoved and removal
            // take this monitor with it.
            e.getComponent().addAssociation(this);
        }
        setBoundingBox();
    }

    /** @return the type */
    public int getType() {
        return type;
    }

    /** @return the atoms */
    public ComponentElement[] getElements() {
        return elements.clone();
    }

    private float[] position(int i) {
        float[] p = new float[3];
        elements[i].getCoordinates(p);
        return p;
    }

    private double[] xyz(int i) {
        float[] p = position(i);
        return new double[] {p[0], p[1], p[2]};
    }

    /**
     * Returns the measured value: the distance (A), the angle or the dihedral (degrees), the
     * radius of a point or the length of an arrow.
     * @return the value
     */
    public double getValue() {
        switch (type) {
        case POINT:
            return radius;
        case DISTANCE:
        case ARROW:
            return V.vectLen(xyz(0), xyz(1));
        case ANGLE:
            // Converted to degrees; a tetrahedral carbon shows about 109.5.
            return Math.toDegrees(V.angle(xyz(0), xyz(1), xyz(2), xyz(1)));
        default:
            // b1 to b3 run along the chain of atoms; n1 and n2 are normal to the planes 0-1-2 and
            // 1-2-3.
            double[] b1 = V.minus(xyz(1), xyz(0));
            double[] b2 = V.minus(xyz(2), xyz(1));
            double[] b3 = V.minus(xyz(3), xyz(2));
            double[] n1 = VectorUtil.Cross(b1, b2);
            double[] n2 = VectorUtil.Cross(b2, b3);
            double[] m = VectorUtil.Cross(b2, n1);
            double x = V.dot(n1, n2);
            // m = b2 x n1 is longer than n1 by the length of b2, so dividing by it puts y on the
            // scale of x.
            double y = V.dot(m, n2) / V.vectLen(b2);
            // atan2 gives the sign too: a dihedral from -180 to 180, which an arccosine of the
            // normals could not.
            return Math.toDegrees(Math.atan2(y, x));
        }
    }

    /** @return the value as shown, e.g. "1.54" or "109.5" */
    public String getText() {
        // Locale.US keeps the decimal point in any default locale. Angles get one decimal, lengths
        // and the radius two.
        return String.format(Locale.US, type == ANGLE || type == DIHEDRAL ? "%.1f" : "%.2f", getValue());
    }

    /**
     * Scales a pharmacophore point.
     * @param factor the factor of its radius
     */
    public void resize(double factor) {
        // The radius never drops below 0.2, so shrinking many times still leaves a visible point
        // that can grow again.
        radius = Math.max(0.2, radius * factor);
        setBoundingBox();
    }

    @Override
    public boolean isControllable(String control) {
        // Only a selected point or arrow takes the "Resize" control.
        return selected && control.equals("Resize") && (type == POINT || type == ARROW);
    }

    private void setBoundingBox() {
        // Cleared first, so positions from before a move don't widen the box.
        boundingBox.clear();
        for (int i = 0; i < elements.length; ++i) {
            float[] p = position(i);
            boundingBox.setWithCondition(p[0], p[1], p[2]);
        }
        boundingBox.ready();
    }

    @Override
    protected void associationMoved(GraphicComponent c) {
        setBoundingBox();
    }

    @Override
    public String getDescription(ComponentElement ce) {
        return name + " " + getText();
    }

    @Override
    public void draw() {
        if (gl == null || !visible) {
            return;
        }
        if (text == null) {
            text = new GLText(gl, glu);
        }
        gl.glDisable(GL.GL_LIGHTING);
        // Selected monitors are drawn green (0.3, 1, 0.3), others white.
        gl.glColor3f(selected ? 0.3f : 1f, 1f, selected ? 0.3f : 1f);
        if (type == POINT) {
            float[] p = position(0);
            gl.glEnable(GL.GL_BLEND);
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_LINE);
            gl.glPushMatrix();
            gl.glTranslatef(p[0], p[1], p[2]);
            // Each new radius after a resize adds one more sphere to the shared cache.
            Renderer.spheres.getSphere(12, radius).draw(gl);
            gl.glPopMatrix();
            // Fill mode is restored, or later drawings would come out as wireframes.
            gl.glPolygonMode(GL.GL_FRONT_AND_BACK, GL.GL_FILL);
            gl.glDisable(GL.GL_BLEND);
        } else {
            gl.glEnable(GL.GL_LINE_STIPPLE);
            // Each bit of the pattern covers two pixels, which gives the dashed line.
            gl.glLineStipple(2, (short) 0x3333);
            gl.glBegin(GL.GL_LINE_STRIP);
            for (int i = 0; i < elements.length; ++i) {
                gl.glVertex3fv(position(i), 0);
            }
            gl.glEnd();
            gl.glDisable(GL.GL_LINE_STIPPLE);
        }
        float[] m = labelPosition();
        int v = GeomCalc.newVector(m[0], m[1], m[2]);
        text.printString(v, getText());
        GeomCalc.deleteVector(v);
        gl.glEnable(GL.GL_LIGHTING);
    }

    /** The place of the value: the middle of the atoms. */
    private float[] labelPosition() {
        float[] m = new float[3];
        for (int i = 0; i < elements.length; ++i) {
            float[] p = position(i);
            for (int k = 0; k < 3; ++k) {
                // Each part is divided before adding; e.g. atoms at x 0 and 2 give x 1.
                m[k] += p[k] / elements.length;
            }
        }
        return m;
    }

    @Override
    protected void drawSelection(int mode) {
        if (mode == GL.GL_SELECT) {
            gl.glPushName(0);
        }
        gl.glBegin(GL.GL_LINE_STRIP);
        for (int i = 0; i < elements.length; ++i) {
            gl.glVertex3fv(position(i), 0);
        }
        // A line strip needs two vertices, so a point's single atom is given twice to stay
        // pickable.
        if (elements.length == 1) {
            gl.glVertex3fv(position(0), 0);
        }
        gl.glEnd();
        if (mode == GL.GL_SELECT) {
            gl.glPopName();
        }
    }

    @Override
    protected double touchObject(int hits) {
        float[] matrix = new float[16];
        // The label position in eye space gives the depth of the hit. Every hit picks the whole
        // monitor, not one atom.
        gl.glGetFloatv(GL.GL_MODELVIEW_MATRIX, matrix, 0);
        float[] m = labelPosition();
        int v = GeomCalc.newVector(m[0], m[1], m[2]);
        GeomCalc.multVectorWithMatrix(v, matrix);
        double z = GeomCalc.getZ(v);
        GeomCalc.deleteVector(v);
        pickedItem = new ComponentElement(this, ComponentElement.TYPE_COMPONENT, 0);
        return z;
    }
}
