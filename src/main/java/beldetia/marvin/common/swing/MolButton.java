package beldetia.marvin.common.swing;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;

import javax.swing.BorderFactory;
import javax.swing.JButton;

/**
 * A button that shows a molecule, drawn by a molecule painter (the sketcher
 * applet shrunk to a button, the cells of a viewer). While it is selected the
 * molecule is drawn turned by the rotation difference.
 */
public class MolButton extends JButton {
    private static final long serialVersionUID = 1L;

    /** Room kept on each side of the drawing, in pixels. */
    private static final int MARGIN = 4;

    private Molecule mol;
    private MolPainter painter;
    private Dimension reqSize;
    private double rotDiff;

    /**
     * Creates a button.
     * @param mol the molecule, or null
     * @param borderWidth the width of the line border
     */
    public MolButton(Molecule mol, int borderWidth) {
        this.mol = mol;
        setBorder(BorderFactory.createLineBorder(Color.gray, borderWidth));
        setFocusPainted(false);
    }

    /**
     * Returns the size left for the drawing in a button of a given size.
     * @param size the button size
     * @return the size without the margins
     */
    public static Dimension paintSize(Dimension size) {
        // A 100 by 50 button leaves 92 by 42 for the drawing. Buttons smaller than twice the
        // margin give 0, never a negative size.
        return new Dimension(Math.max(0, size.width - 2 * MARGIN),
                             Math.max(0, size.height - 2 * MARGIN));
    }

    /**
     * Sets the style: 0 a flat button, 1 with border, 2 with border and the
     * content area filled.
     * @param style the style
     */
    public void setStyle(int style) {
        // Style 0 gives a flat button, 1 adds the border, and 2 or more also fills the content
        // area.
        setBorderPainted(style >= 1);
        setContentAreaFilled(style >= 2);
    }

    /**
     * Sets the size the button asks for.
     * @param d the size
     */
    public void setReqSize(Dimension d) {
        // A null size returns to the size Swing computes; revalidate makes the layout ask again.
        reqSize = d;
        revalidate();
    }

    public Dimension getPreferredSize() {
        return reqSize != null ? reqSize : super.getPreferredSize();
    }

    /**
     * Sets the molecule.
     * @param m the molecule
     */
    public void setMol(Molecule m) {
        mol = m;
        repaint();
    }

    /**
     * Sets the painter that draws the molecule (its scale and screen set by the owner).
     * @param p the painter
     */
    public void setPainter(MolPainter p) {
        painter = p;
        repaint();
    }

    /**
     * Sets the angle the molecule turns by while the button is selected.
     * @param rad the angle in radians
     */
    public void setRotDiff(double rad) {
        // The angle takes effect at the next repaint; setting it does not repaint.
        rotDiff = rad;
    }

    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (mol == null || painter == null) {
            return;
        }
        // The drawing uses a copy of the graphics, so its transforms and clip do not reach the
        // border painting. The copy is disposed even if painting throws.
        Graphics2D g2 = (Graphics2D) g.create();
        try {
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            Insets in = getInsets();
            g2.translate(MARGIN, MARGIN);
            if (isSelected() && rotDiff != 0) {
                Dimension d = paintSize(getSize());
                // The turn is about the center of the drawing area, given in the coordinates
                // already moved by the margin.
                g2.transform(AffineTransform.getRotateInstance(rotDiff, d.width / 2.0, d.height / 2.0));
            }
            // The origin was moved by the margin, so the clip is moved back by it. This keeps the
            // molecule inside the border.
            g2.clipRect(in.left - MARGIN, in.top - MARGIN,
                        getWidth() - in.left - in.right, getHeight() - in.top - in.bottom);
            painter.paintMolecule(g2, mol);
        } finally {
            g2.dispose();
        }
    }
}
