package beldetia.marvin.space.monitor;

import beldetia.common.util.GeomCalc;
import beldetia.marvin.space.ComponentElement;
import beldetia.marvin.space.GraphicComponent;
import beldetia.marvin.space.util.GLText;

import java.awt.Color;

import javax.media.opengl.GL;

/**
 * The labels of the elements of a component: its atoms, residues, secondary structure or the
 * molecule itself, each description written at the place of its element in its color. It is
 * associated with the component and removed with it.
 */
public class Label extends GraphicComponent {

    private final GraphicComponent target;
    private final String labelType;
    private ComponentElement[] elements;
    private GLText text = null;

    /**
     * Creates the labels of a component.
     * @param target the component
     * @param labelType "atom", "residue", "SecondaryStructure" or "molecule"
     */
    public Label(GraphicComponent target, String labelType) {
        this.target = target;
        this.labelType = labelType;
        // The elements are fetched now and fetched again when an associated component moves.
        this.elements = target.getLabelInformation(labelType);
        modifiesOrigin = false;
        name = labelType + " labels of " + target.getName();
        target.addAssociation(this);
    }

    /**
     * Creates labels of chosen elements of a component, each with its description and color.
     * @param target the component
     * @param elements its elements
     */
    public Label(GraphicComponent target, ComponentElement[] elements) {
        this.target = target;
        this.labelType = null;
        // Copied, so later changes to the caller's array leave the labels as they are.
        this.elements = elements.clone();
        modifiesOrigin = false;
        name = "Labels of " + target.getName();
        target.addAssociation(this);
    }

    @Override
    protected void associationMoved(GraphicComponent c) {
        // Only labels made by type are fetched again; chosen elements keep the ones given.
        if (labelType != null) {
            elements = target.getLabelInformation(labelType);
        }
    }

    @Override
    public void draw() {
        if (gl == null || !visible) {
            return;
        }
        // Made on the first draw that has a GL context, and kept after that.
        if (text == null) {
            text = new GLText(gl, glu);
        }
        // With lighting on, the text color would be shaded. Lighting is switched back on at the
        // end, whatever its state before.
        gl.glDisable(GL.GL_LIGHTING);
        float[] p = new float[3];
        for (ComponentElement e : elements) {
            Color c = e.getColor() != null ? e.getColor() : Color.white;
            // Halving maps 0-255 onto the 0-127 byte range used here; white becomes 127, 127, 127,
            // with alpha 127.
            text.setForegroundColor(new byte[] {(byte) (c.getRed() / 2), (byte) (c.getGreen() / 2),
                    (byte) (c.getBlue() / 2), 127});
            e.getCoordinates(p);
            int v = GeomCalc.newVector(p[0], p[1], p[2]);
            text.printString(v, e.getDescription());
            GeomCalc.deleteVector(v);
        }
        gl.glEnable(GL.GL_LIGHTING);
    }
}
