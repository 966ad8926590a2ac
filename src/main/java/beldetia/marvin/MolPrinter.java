package beldetia.marvin;

import beldetia.marvin.paint.internal.MolPainter;
import beldetia.marvin.paint.internal.MolPainterCommon;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;

/**
 * Draws a molecule into a rectangle of a given size, centered, on its own
 * background: the drawing of a table cell or a printed page. Molecules without
 * 2D coordinates are laid out first.
 */
public class MolPrinter {
    private final MolPainter painter = new MolPainter(new MolPainterCommon());
    private Molecule mol;
    private Color background = Color.white;

    /**
     * Creates a printer with the default display options.
     */
    public MolPrinter() {
        // Centering is switched on once here, so every later paint places the molecule in the
        // middle of the size it is given.
        painter.setCentralized(true);
    }

    /**
     * Sets the molecule drawn.
     * @param m the molecule, or null for none
     */
    public void setMol(Molecule m) {
        mol = m;
        if (m != null) {
            // A molecule with no coordinates is laid out in 2D. A single atom needs no layout. The
            // clean changes the molecule passed in, not a copy.
            if (m.getDim() == 0 && m.getAtomCount() > 1) {
                m.clean(2, null);
            }
            // Bounds are taken after the layout, so maxScale and the drawing use the laid-out
            // coordinates.
            painter.setBoundsFor(m, false, false);
        }
    }

    /**
     * Returns the largest scale at which the molecule fits a size.
     * @param d the size
     * @return the scale in pixels per Angstrom
     */
    public double maxScale(Dimension d) {
        return painter.maxScale(d);
    }

    /**
     * Sets the scale.
     * @param s pixels per Angstrom
     */
    public void setScale(double s) {
        painter.setScale(s);
    }

    /**
     * Sets the background color.
     * @param c the color
     */
    public void setBackgroundColor(Color c) {
        background = c;
        painter.setBackground(c);
    }

    /**
     * Fills the background and draws the molecule centered in a size.
     * @param g the graphics
     * @param size the size of the drawing
     */
    public void paint(Graphics2D g, Dimension size) {
        // The background is filled even when there is no molecule, so an empty cell is still
        // painted over.
        g.setColor(background);
        g.fill(new Rectangle(size));
        if (mol != null) {
            // The screen is set on every paint, because the size may differ from one call to the
            // next.
            painter.setScreen(size);
            painter.paintMolecule(g, mol);
        }
    }
}
