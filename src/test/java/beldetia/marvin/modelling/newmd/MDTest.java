/*
 * Checks the molecular dynamics engine on one ethanol molfile through three entry points: the MD
 * iterator run to a step limit, MolecularDynamics set up with the MMFF force field or at zero
 * temperature, and MDTools velocity handling with rigid-motion cooling. Each test builds its own
 * engine from the shared ETHANOL text, so no state passes between tests. Only the iterator test
 * needs a display, and Assume skips it on a headless machine.
 */
package beldetia.marvin.modelling.newmd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Test;

/**
 * Molecular dynamics of a molecule as MD's start runs it: the settings window (which needs a
 * display), then one frame a step at the settings' temperature (5000 K), bonds kept.
 */
public class MDTest {

    /**
     * Ethanol with explicit hydrogens in molfile form: atoms 0 and 1 are the carbons, 2 is the
     * oxygen and 8 is the hydrogen bonded to it, which the distance checks and the velocity index
     * below rely on. The text " O " occurs only in the oxygen's element column, so replacing it
     * turns exactly that atom into boron.
     */
    private static final String ETHANOL = "ethanol\n" + 
            "  Mrv0541 12122616563D          \n" + 
            "\n" + 
            "  9  8  0  0  0  0            999 V2000\n" + 
            "   -0.0312   -0.0292    0.0729 C   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "    1.4622    0.2125    0.1832 C   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "    2.1557   -1.0187    0.3495 O   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "   -0.2607   -0.6739   -0.7814 H   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "   -0.4163   -0.5058    0.9803 H   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "   -0.5606    0.9193   -0.0636 H   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "    1.8306    0.7030   -0.7230 H   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "    1.6808    0.8660    1.0340 H   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "    1.9146   -1.3356    1.2367 H   0  0  0  0  0  0  0  0  0  0  0  0\n" + 
            "  1  2  1  0  0  0  0\n" + 
            "  2  3  1  0  0  0  0\n" + 
            "  1  4  1  0  0  0  0\n" + 
            "  1  5  1  0  0  0  0\n" + 
            "  1  6  1  0  0  0  0\n" + 
            "  2  7  1  0  0  0  0\n" + 
            "  2  8  1  0  0  0  0\n" + 
            "  3  9  1  0  0  0  0\n" + 
            "M  END\n";

    @Test
    public void framesKeepBondsAtTargetTemperature() throws Exception {
        // Assume marks the test skipped, not failed, when no display exists.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        Molecule m = MolImporter.importMol(ETHANOL);
        // The engine is built with a null molecule and gets the real one afterwards through
        // setMolecule, so that order of calls must work.
        MD md = new MD((Molecule) null);
        md.setMolecule(m);
        // With 400 steps the loop is expected to yield 401 frames, the starting frame plus one per
        // step.
        md.setMaxStep(400);
        int frames = 0;
        Molecule last = null;
        while (md.hasNext()) {
            last = md.next();
            frames++;
        }
        // The engine is shut down before any assertion, so a failed check leaves nothing running.
        md.exit();
        assertEquals(401, frames);
        // projected velocity Verlet keeps bond lengths: C-C near the DREIDING 1.53, O-H near 0.97
        assertEquals(1.53, last.getAtom(0).getLocation().distance(last.getAtom(1).getLocation()), 0.05);
        assertEquals(0.97, last.getAtom(2).getLocation().distance(last.getAtom(8).getLocation()), 0.05);
        String label = md.getLabel();
        // The regex keeps only the number after " T:", so a label such as "step 400 T: 4980.5 K"
        // gives 4980.5; a label without that pattern is returned whole, and parseDouble then
        // throws.
        double t = Double.parseDouble(label.replaceAll(".* T: *([0-9.]+) .*", "$1"));
        // Passes for any temperature strictly between 4500 and 5500 K, that is within 10 percent
        // of 5000.
        assertTrue(label, Math.abs(t - 5000) < 500);
    }

    @Test
    public void mmff94RefusesMoleculeWithoutParameters() throws Exception {
        // boron has no MMFF94 type here, so no dynamics may run on the untyped force field
        MolecularDynamics md = new MolecularDynamics(new MDSettings(),
                MolImporter.importMol(ETHANOL.replace(" O ", " B ")));
        // The failure is expected from InitMD, not from the constructor, so the constructor must
        // accept the boron molecule and the force field is switched before initialisation.
        md.setForceField("mmff");
        try {
            // Only MDException is caught: any other exception errors the test, and a normal return
            // reaches fail.
            md.InitMD();
            fail("InitMD ran with an MMFF94 force field that could not be set up");
        } catch (MDException expected) {
        }
    }

    @Test
    public void runAtZeroKelvinKeepsFiniteCoordinates() throws Exception {
        // at 0 K the velocities to project are all zero; the projection must give zero, not NaN
        MolecularDynamics md = new MolecularDynamics(new MDSettings(), MolImporter.importMol(ETHANOL));
        // Set before InitMD, so initialisation already runs at 0 K.
        md.setTemperature(0);
        md.InitMD();
        Molecule last = null;
        // Only the twentieth frame is checked, for every atom's x and for the C-C distance.
        for (int i = 0; i < 20; i++) {
            last = md.NextStep();
        }
        for (int i = 0; i < last.getAtomCount(); i++) {
            assertTrue(Double.isFinite(last.getAtom(i).getX()));
        }
        assertEquals(1.53, last.getAtom(0).getLocation().distance(last.getAtom(1).getLocation()), 0.05);
    }

    @Test
    public void translationRotationCoolingLeavesNoNetMomentum() throws Exception {
        // only the hydroxyl hydrogen moves; after removing the rigid motion the molecule must not
        // drift
        MDSettings settings = new MDSettings();
        // Internal cooling and the thermostat are off, so only the translation and rotation
        // removal can change the velocities set below.
        settings.setCoolInternals(false);
        settings.setCoolTranslationRotation(true);
        settings.setThermostat(MDSettings.THERMOSTAT_NONE);
        Molecule m = MolImporter.importMol(ETHANOL);
        MDTools tools = new MDTools(settings, m);
        // Velocities are flat, three per atom in x, y, z order: index 3 * 8 is the x component of
        // atom 8, the hydroxyl hydrogen, and every other entry is zero.
        double[] v = new double[3 * m.getAtomCount()];
        v[3 * 8] = 0.01;
        tools.setVelocities(v);
        double[] p = new double[3];
        // Total momentum is the mass-weighted sum of the velocities read back from tools, so
        // setVelocities is expected to remove the rigid motion before they are stored.
        for (int i = 0; i < m.getAtomCount(); i++) {
            for (int x = 0; x < 3; x++) {
                p[x] += m.getAtom(i).getMass() * tools.getVelocities()[3 * i + x];
            }
        }
        // Each component must be zero to within 1e-9.
        assertEquals(0, p[0], 1e-9);
        assertEquals(0, p[1], 1e-9);
        assertEquals(0, p[2], 1e-9);
    }
}
