/*
 * Renders a phenol held in a one-cell `JTable` through `MolRenderer` into a 160×120 image. It then
 * counts near-black pixels for bonds and strongly red ones for the oxygen label.
 */
package beldetia.marvin.beans;

import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.Test;

/**
 * The molecule renderer draws the molecule of a table cell.
 */
public class MolRendererTest {

    @Test
    public void drawsTheMoleculeOfACell() throws Exception {
        Molecule m = MolImporter.importMol("c1ccccc1O");
        JTable table = new JTable(new DefaultTableModel(new Object[][] {{m}}, new Object[] {"mol"}));
        // A white background keeps the table's own colour out of both pixel counts.
        table.setBackground(Color.white);
        // Not selected and without focus, for row 0, column 0. The component gets no size from the
        // table, so it is sized by hand before painting.
        Component c = new MolRenderer().getTableCellRendererComponent(table, m, false, false, 0, 0);
        c.setSize(160, 120);
        BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        c.paint(g);
        g.dispose();
        int dark = 0, red = 0;
        for (int y = 0; y < img.getHeight(); ++y) {
            for (int x = 0; x < img.getWidth(); ++x) {
                Color p = new Color(img.getRGB(x, y));
                // Dark means all channels below 80. Red needs red above 180 with green below 80,
                // so white and grey pixels fall in neither count.
                if (p.getRed() < 80 && p.getGreen() < 80 && p.getBlue() < 80) {
                    ++dark; // bonds
                } else if (p.getRed() > 180 && p.getGreen() < 80) {
                    ++red; // the oxygen label
                }
            }
        }
        assertTrue("bonds drawn", dark > 100);
        assertTrue("oxygen drawn", red > 5);
    }
}
