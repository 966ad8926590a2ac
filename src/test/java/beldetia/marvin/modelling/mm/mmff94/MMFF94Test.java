/*
 * Checks MMFF94 on ethanol read from a 3D molfile that has no hydrogens: init returns whether
 * setup succeeded and adds the hydrogens. The first test compares the analytic gradient with
 * central differences, then optimizes and checks the energy drop and the bond lengths. The second
 * builds phenol twice with the C-O bond written in opposite atom order and requires equal
 * energies. The last replaces the oxygen with boron and expects init to fail.
 */
package beldetia.marvin.modelling.mm.mmff94;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * MMFF94 energy and minimization of a molecule read from a molfile.
 */
public class MMFF94Test {

    /**
     * Heavy atoms only, with 3D coordinates; init adds the six hydrogens.
     */
    private static final String ETHANOL = "ethanol\n  3D\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4500    0.2000    0.1000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0000   -1.0000    0.6000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "M  END\n";

    /**
     * Euclidean bond length, read from the atoms of the molecule holding the last coordinates.
     */
    private static double length(MolBond b) {
        MolAtom a1 = b.getAtom1();
        MolAtom a2 = b.getAtom2();
        return Math.sqrt(Math.pow(a1.getX() - a2.getX(), 2) + Math.pow(a1.getY() - a2.getY(), 2)
                + Math.pow(a1.getZ() - a2.getZ(), 2));
    }

    @Test
    public void minimizesEthanolToSensibleBondLengths() throws Exception {
        MMFF94 ff = new MMFF94();
        assertTrue(ff.init(MolImporter.importMol(ETHANOL)));
        // hydrogens are added: 2 C, 1 O, 6 H; 9 torsions around C-C, 3 around C-O
        assertEquals(9, ff.getMoleculeWithLastUsedCoordinates().getAtomCount());
        assertEquals(12, ff.getMMFFComponents(4).size());

        // the analytic gradient is the derivative of the energy
        double[] x = ff.getVariables();
        // The gradient is taken at the original coordinates, before the loop changes them.
        double[] g = ff.getForceFieldGradient();
        for (int i = 0; i < x.length; i++) {
            double[] y = x.clone();
            // Central difference with h = 1e-6: (E(x+h) - E(x-h)) / 2h, whose error shrinks with h
            // squared, well inside the 1e-4 tolerance.
            y[i] += 1e-6;
            ff.setVariables(y);
            double e1 = ff.getEnergy();
            // Subtracting 2e-6 moves the same copy from x+h to x-h.
            y[i] -= 2e-6;
            ff.setVariables(y);
            double e2 = ff.getEnergy();
            assertEquals("gradient " + i, (e1 - e2) / 2e-6, g[i], 1e-4);
        }
        // Restores the read geometry, so the optimization does not start from the last perturbed
        // point.
        ff.setVariables(x);

        double before = ff.getEnergy();
        assertTrue(ff.optimize());
        assertTrue(ff.getEnergy() < before - 10);
        Molecule m = ff.getMoleculeWithLastUsedCoordinates();
        for (int i = 0; i < m.getBondCount(); i++) {
            MolBond b = m.getBond(i);
            // The product of atomic numbers names the bond: 36 C-C, 48 C-O, 6 C-H, and otherwise
            // O-H (8).
            int z = b.getAtom1().getAtno() * b.getAtom2().getAtno();
            double expected = z == 36 ? 1.51 : z == 48 ? 1.42 : z == 6 ? 1.09 : 0.97;
            assertEquals(b.getAtom1().getSymbol() + "-" + b.getAtom2().getSymbol(), expected, length(b), 0.03);
        }
    }

    /** Phenol with its O-H turned out of the ring plane; the C-O bond written as the given pair. */
    private static String phenol(String coBond) {
        // 13 atoms and 13 bonds, with the hydroxy H at z = 0.9 out of the ring plane; coBond
        // supplies the two atom fields of the C-O line, and "  1  0  0  0  0" completes it as a
        // single bond.
        return "phenol\n  3D\n\n"
                + " 13 13  0  0  0  0  0  0  0  0999 V2000\n"
                + "    0.0000    1.3900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2038    0.6950    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    1.2038   -0.6950    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000   -1.3900    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -1.2038   -0.6950    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -1.2038    0.6950    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000    2.7500    0.0000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000    3.1000    0.9000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.1391    1.2350    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    2.1391   -1.2350    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "    0.0000   -2.4700    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -2.1391   -1.2350    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "   -2.1391    1.2350    0.0000 H   0  0  0  0  0  0  0  0  0  0  0  0\n"
                + "  1  2  2  0  0  0  0\n  2  3  1  0  0  0  0\n  3  4  2  0  0  0  0\n"
                + "  4  5  1  0  0  0  0\n  5  6  2  0  0  0  0\n  6  1  1  0  0  0  0\n"
                + coBond + "  1  0  0  0  0\n  7  8  1  0  0  0  0\n"
                + "  2  9  1  0  0  0  0\n  3 10  1  0  0  0  0\n  4 11  1  0  0  0  0\n"
                + "  5 12  1  0  0  0  0\n  6 13  1  0  0  0  0\n"
                + "M  END\n";
    }

    @Test
    public void energyDoesNotDependOnTheDirectionOfABond() throws Exception {
        // the O-H torsion around the bond of the oxygen's lone pair and the aromatic carbon
        MMFF94 cToO = new MMFF94();
        // "  1  7" and "  7  1" describe the same bond with its atoms swapped, so the two energies
        // must agree within 1e-6.
        assertTrue(cToO.init(MolImporter.importMol(phenol("  1  7"))));
        MMFF94 oToC = new MMFF94();
        assertTrue(oToC.init(MolImporter.importMol(phenol("  7  1"))));
        assertEquals(cToO.getEnergy(), oToC.getEnergy(), 1e-6);
    }

    @Test
    public void refusesAtomsWithoutType() throws Exception {
        // Replacing " O " changes only the oxygen's atom line, making it boron, and init must
        // return false.
        assertFalse(new MMFF94().init(MolImporter.importMol(ETHANOL.replace(" O ", " B "))));
    }
}
