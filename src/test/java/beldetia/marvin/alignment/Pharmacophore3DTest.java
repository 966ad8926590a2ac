/*
 * Tests for the 3D alignment pharmacophore and its supporting pieces. They cover the point set
 * built from a molecule, the Gaussian volume under softening, the per-node distance histograms and
 * which types a colouring scheme selects. Molecules come from inline V2000 molfiles with 3D
 * coordinates.
 */
package beldetia.marvin.alignment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * The pharmacophore of a molecule for 3D alignment: lone pair points on the acceptor atoms
 * (by their DREIDING types), hydrogens kept only on hetero atoms.
 */
public class Pharmacophore3DTest {

    @Test
    public void acidGetsTwoLonePairsOnEachOxygen() throws Exception {
        Molecule acid = MolImporter.importMol("acetic acid\n  3D\n\n"
                + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    0.0000    0.1000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.5000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.2000    1.1000    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.1000   -1.2000    0.1000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  1  0  0  0  0\n"
                + "  2  3  2  0  0  0  0\n"
                + "  2  4  1  0  0  0  0\n"
                + "M  END\n");
        // The pharmacophore lists the four heavy atoms, then only the hydroxyl hydrogen (acetic
        // acid has three more on carbon), then four lone pairs, two on each oxygen.
        Molecule ph = new Pharmacophore3D(acid).getPharmacophore();
        StringBuilder symbols = new StringBuilder();
        for (int i = 0; i < ph.getAtomCount(); i++) {
            symbols.append(ph.getAtom(i).getSymbol()).append(' ');
        }
        assertEquals("C C O O H LP LP LP LP ", symbols.toString());
    }

    @Test
    public void softenedGaussianKeepsItsVolume() {
        AtomicGaussian g = new AtomicGaussian(2.7, 0.8, new double[] {0, 0, 0}, 0, 0, 6, 6);
        // The integral is taken before softening and must match the integral afterwards to within
        // 1e-9.
        double volume = g.integral();
        g.bigAndSoft(true);
        assertEquals(volume, g.integral(), 1e-9);
    }

    @Test
    public void histogramOfNodesThatComeCloseStartsBelowZero() {
        // three ring centers; in some conformer the first two come within 0.2 (their range,
        // widened by the tolerance, reaches below zero), the third stays 3 to 4 away
        Node[] nodes = new Node[3];
        for (int i = 0; i < nodes.length; i++) {
            nodes[i] = new AtomicGaussian(2.7, 0.8, new double[] {i, 0, 0}, i, 0,
                    Pharmacophore3D.AROMATIC_RINGCENTER, Pharmacophore3D.AROMATIC_RINGCENTER);
        }
        // DistanceRangeStore gets lower bounds 0.1, 3, 3 and upper bounds 1, 4, 4, with every node
        // coloured the same.
        DistanceRangeStore store = new DistanceRangeStore(new double[] {0.1, 3, 3}, new double[] {1, 4, 4},
                NodeColor.create(AlignmentProperties.ColoringScheme.SAME), nodes);
        // The histogram for node 0 must have minimum bin -1 and one count each in bin -1 and bin
        // 10.
        AtomicHistogram h = store.getHistogram(0)[0];
        assertEquals(-1, h.getMinBin());
        assertEquals(1, h.getValue(-1));
        assertEquals(1, h.getValue(10));
    }

    @Test
    public void aromaticRingNitrogenIsAlsoAcceptor() throws Exception {
        // pyridine in aromatic form: the nitrogen's lone pair is bonded after its ring bonds
        Molecule pyridine = MolImporter.importMol("pyridine\n  3D\n\n"
                + "  6  6  0  0  0  0  0  0  0  0999 V2000\n"
                + "    1.3900    0.0000    0.0000 N   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.6950    1.2038    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -0.6950    1.2038    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -1.3900    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -0.6950   -1.2038    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.6950   -1.2038    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  4  0  0  0  0\n"
                + "  2  3  4  0  0  0  0\n"
                + "  3  4  4  0  0  0  0\n"
                + "  4  5  4  0  0  0  0\n"
                + "  5  6  4  0  0  0  0\n"
                + "  6  1  4  0  0  0  0\n"
                + "M  END\n");
        // Index 0 is the nitrogen, since its atom line comes first. Its colour label must combine
        // the aromatic and acceptor types.
        int nitrogen = new Pharmacophore3D(pyridine).getColors()[0];
        assertEquals("ARM;ACC", Pharmacophore3D.typeLabel(nitrogen));
    }

    @Test
    public void extendedAtomTypesSelectRingCentersAndShapePoints() {
        // Under extended atom types, both ring-centre types and a shape-labelled type must be
        // selected, while colour 0 must not.
        NodeColor color = NodeColor.create(AlignmentProperties.ColoringScheme.EXTENDED_ATOMTYPES);
        assertTrue(color.isSelected(Pharmacophore3D.AROMATIC_RINGCENTER));
        assertTrue(color.isSelected(Pharmacophore3D.ALIPHATIC_RINGCENTER));
        assertTrue(color.isSelected(color.labelWithShape(0)));
        assertFalse(color.isSelected(0));
    }
}
