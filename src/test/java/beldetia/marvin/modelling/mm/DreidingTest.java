package beldetia.marvin.modelling.mm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * DREIDING minimization through the gradient optimizer, the force field of molecular dynamics.
 */
public class DreidingTest {

    private static final String ETHANOL = "ethanol\n  3D\n\n"
            + "  3  2  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.4500    0.2000    0.1000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0000   -1.0000    0.6000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "M  END\n";

    @Test
    public void minimizesToDreidingBondLengths() throws Exception {
        Molecule m = MolImporter.importMol(ETHANOL);
        // ETHANOL lists heavy atoms only. The hydrogens are placed in 3D before init so the force
        // field includes them.
        MolGeom.addHydrogens3D(m);
        Dreiding ff = new Dreiding();
        ff.init(m);
        double before = ff.getEnergy();
        GradientOptimization o = new GradientOptimization(ff);
        o.setGradientRMSLimit(1e-6);
        o.setMaxStepComponent(0.3);
        assertTrue(o.run());
        assertTrue(o.isOptimizationConverged());
        // Minimizing from the distorted input must lower the energy by more than 10.
        assertTrue(ff.getEnergy() < before - 10);
        Molecule r = ff.getMoleculeWithLastUsedCoordinates();
        // the force field reports the coordinates the optimizer left it at
        assertEquals(r.getAtom(2).getX(), ff.getVariables()[6], 0);
        for (int i = 0; i < r.getBondCount(); i++) {
            MolBond b = r.getBond(i);
            // The product of atomic numbers names the bond: 36 is C-C, 48 is C-O, 6 is C-H, and
            // anything else here is O-H.
            int z = b.getAtom1().getAtno() * b.getAtom2().getAtno();
            // r0 = Ri + Rj - 0.01: C_3 0.77, O_3 0.66, H 0.33
            double expected = z == 36 ? 1.53 : z == 48 ? 1.42 : z == 6 ? 1.09 : 0.98;
            assertEquals(expected, b.getAtom1().getLocation().distance(b.getAtom2().getLocation()), 0.03);
        }
    }

    @Test
    public void furanOxygenKeepsItsInPlaneLonePair() throws Exception {
        // one lone pair of the ring oxygen is in the pi system, the other points out of the ring
        Molecule furan = MolImporter.importMol("c1ccoc1");
        Dreiding ff = new Dreiding();
        ff.calculateAtomTypes(furan);
        // In c1ccoc1 the fourth atom, index 3, is the ring oxygen.
        assertEquals(8, furan.getAtom(3).getAtno());
        assertEquals(1, ff.addableLonePairCountOnOxNi(3));
    }
}
