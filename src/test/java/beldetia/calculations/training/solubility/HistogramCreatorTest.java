/*
 * Builds surface potential histograms from molecules with explicit hydrogens and cleaned
 * coordinates, and checks their range, normalisation, scalar product, bin layout and cloning.
 */
package beldetia.calculations.training.solubility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

/**
 * The solubility histogram: the distribution of the surface potential of a molecule from its
 * partial charges.
 */
public class HistogramCreatorTest {

    private static Histogram histogram(String smiles) throws Exception {
        Molecule m = MolImporter.importMol(smiles);
        m.hydrogenize(true);
        m.clean(2, null);
        return new HistogramCreator(m).create();
    }

    private static double lowestPotential(Histogram h) {
        // The text form has one "bin count" line per bin, so its first whitespace-separated token
        // is the lowest bin's value.
        return Double.parseDouble(h.toString().trim().split("\\s+")[0]);
    }

    @Test
    public void polarMoleculeHasTheWiderPotentialRange() throws Exception {
        Histogram hexane = histogram("CCCCCC");
        Histogram glycerol = histogram("OCC(O)CO");
        assertTrue(hexane.integral() > 0);
        assertTrue(lowestPotential(glycerol) < lowestPotential(hexane) - 0.05);
        hexane.euklNorm();
        glycerol.euklNorm();
        assertEquals(1.0, hexane.scalar(hexane.clone()), 1e-9);
        assertTrue(hexane.scalar(glycerol) < 0.9);
    }

    @Test
    public void differenceKeepsEveryValueInItsBin() throws Exception {
        Histogram h = new Histogram(new double[] {0.005, 0.02, 0.03}, 0.01);
        // With width 0.01 the three values give the bins 0.01, 0.02 and 0.03 one count each, and
        // the text ends with an empty 0.04 bin.
        assertEquals("0.01 1.0\n0.02 1.0\n0.03 1.0\n0.04 0.0\n", h.toString());
        Histogram d = h.di(new Histogram(new double[] {0.005}, 0.01));
        assertEquals(2.0, d.integral(), 1e-9);
        // Each "bin count" line here is nine characters, so 27 covers the first three bins: the
        // first now empty, the other two still one count each.
        assertEquals("0.01 0.0\n0.02 1.0\n0.03 1.0\n", d.toString().substring(0, 27));
    }

    @Test
    public void scalingACloneLeavesTheOriginal() throws Exception {
        Histogram h = histogram("OCC(O)CO");
        double integral = h.integral();
        h.clone().multiply(2);
        assertEquals(integral, h.integral(), 1e-12);
    }
}
