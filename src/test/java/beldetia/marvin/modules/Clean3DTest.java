/*
 * Checks that Molecule.clean(3, options) gives plausible 3D geometry and energies, and that the
 * "[ca]" conformer runs give energy-ordered conformers without duplicates, read back through
 * ConformersDescriptor. Each test imports a SMILES string, cleans it and then checks bond lengths,
 * the parity kept at a stereo center, dihedral cosines and the "Energy" property that the cleaning
 * leaves on the molecule. Dihedral cosines come from atom coordinates through the small vector
 * helpers at the end of the class. A progress monitor that never cancels is passed to clean
 * wherever more than one conformer is expected.
 */
package beldetia.marvin.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.marvin.modelling.struc.ConformersDescriptor;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * 3D cleaning through the Clean3D module (clean(3, ...)) and its conformers.
 */
public class Clean3DTest {

    /**
     * Requires a 3D molecule in which every bond length lies strictly between 1.15 and 1.6; the
     * bond's length goes into the failure message.
     */
    private static void assertSensibleBonds(Molecule m) {
        assertEquals(3, m.getDim());
        for (int i = 0; i < m.getBondCount(); i++) {
            double l = m.getBond(i).getLength();
            assertTrue("bond length " + l, l > 1.15 && l < 1.6);
        }
    }

    /**
     * Takes the normals n1 = (a-b)x(c-b) and n2 = (d-c)x(c-b) of the planes abc and bcd and
     * returns the cosine of the angle between them. With b=(0,0,0), c=(1,0,0) and a, d both at y=1
     * (cis), both normals are (0,0,-1), giving +1; with d at y=-1 (anti) the result is -1.
     */
    private static double cosDihedral(Molecule m, int a, int b, int c, int d) {
        double[][] p = new double[4][];
        int[] at = {a, b, c, d};
        for (int i = 0; i < 4; i++) {
            MolAtom x = m.getAtom(at[i]);
            p[i] = new double[] {x.getX(), x.getY(), x.getZ()};
        }
        double[] n1 = cross(sub(p[0], p[1]), sub(p[2], p[1]));
        double[] n2 = cross(sub(p[3], p[2]), sub(p[2], p[1]));
        return dot(n1, n2) / Math.sqrt(dot(n1, n1) * dot(n2, n2));
    }

    @Test
    public void cleanKeepsStereoAndBondLengths() throws Exception {
        // a chiral center and a cis double bond
        Molecule m = MolImporter.importMol("C[C@H](O)C/C=C\\C");
        // Atom 1 is the [C@H] center, and its parity is read before cleaning so it can be compared
        // afterwards.
        int parity = m.getParity(1);
        assertTrue(m.clean(3, "E"));
        assertSensibleBonds(m);
        assertEquals(parity, m.getParity(1));
        // Atoms 3, 4, 5 and 6 are C-C=C-C around the double bond, and a cis arrangement gives a
        // cosine near +1.
        assertTrue(cosDihedral(m, 3, 4, 5, 6) > 0.9);
        // The energy is stored as a string property, so it is parsed before the comparison.
        assertTrue(Double.parseDouble(m.getProperty("Energy")) < 30);
    }

    @Test
    public void fourLigandCentersAreTetrahedral() throws Exception {
        // four hydrogens on one cone, or the layout's cross of four ligands, gave a flattened
        // pyramid (angles of 80 and 132 degrees) at 66.67 kcal/mol
        for (String s : new String[] {"C", "ClC(Cl)(Cl)Cl"}) {
            Molecule m = MolImporter.importMol(s);
            assertTrue(m.clean(3, "E"));
            // The SMILES string is the failure message, so it shows which of the two molecules
            // failed.
            assertTrue(s, Double.parseDouble(m.getProperty("Energy")) < 1);
        }
    }

    @Test
    public void verboseCleanBuilds() throws Exception {
        Molecule m = MolImporter.importMol("CCO");
        // The verbose output goes to a discarded buffer, and the finally block puts the real
        // stderr back even when clean throws or the assertion fails.
        PrintStream err = System.err;
        try {
            System.setErr(new PrintStream(new ByteArrayOutputStream()));
            assertTrue(m.clean(3, "[verbose] E"));
        } finally {
            System.setErr(err);
        }
        assertSensibleBonds(m);
    }

    @Test
    public void hyperfineOptimizesFurtherThanTheLooseLimit() throws Exception {
        Molecule loose = MolImporter.importMol("CCCCCCO");
        // The clone is taken before either clean, so both runs start from the same input and
        // differ only in their options.
        Molecule fine = loose.cloneMolecule();
        assertTrue(loose.clean(3, "E L0"));
        assertTrue(fine.clean(3, "E L0 [hyperfine]"));
        // The hyperfine run must reach a strictly lower energy than the plain L0 run.
        assertTrue(Double.parseDouble(fine.getProperty("Energy"))
                < Double.parseDouble(loose.getProperty("Energy")));
    }

    @Test
    public void conformersOfFlexibleMolecule() throws Exception {
        Molecule m = MolImporter.importMol("CCCCO");
        assertTrue(m.clean(3, "[ca]{20}{20}E", new Monitor()));
        Molecule[] confs = ConformersDescriptor.constructConformers(m);
        assertTrue(confs.length > 3);
        // The sentinel lies below any real energy, so the first conformer always passes, and after
        // that the energies must not decrease.
        double last = -1e9;
        for (Molecule c : confs) {
            assertSensibleBonds(c);
            double e = Double.parseDouble(c.getProperty("Energy"));
            assertTrue(e >= last);
            last = e;
        }
        // the lowest is all anti; without a progress monitor nor a conformer license only it
        assertTrue(cosDihedral(confs[0], 0, 1, 2, 3) < -0.9);
        Molecule one = MolImporter.importMol("CCCCO");
        // The same options as above are used, but without a monitor, and the return value of clean
        // is not checked here.
        one.clean(3, "[ca]{20}{20}E");
        assertEquals(1, ConformersDescriptor.constructConformers(one).length);
    }

    @Test
    public void conformersAreMinimaWithoutDuplicates() throws Exception {
        // butane: anti and two gauche, no broken starts; ethane: one
        Molecule butane = MolImporter.importMol("CCCC");
        assertTrue(butane.clean(3, "[ca]{30}{10}E", new Monitor()));
        Molecule[] confs = ConformersDescriptor.constructConformers(butane);
        assertEquals(3, confs.length);
        for (Molecule c : confs) {
            assertTrue(Double.parseDouble(c.getProperty("Energy")) < 10);
        }
        Molecule ethane = MolImporter.importMol("[H]C([H])([H])C([H])([H])[H]");
        assertTrue(ethane.clean(3, "[ca]{30}{10}E", new Monitor()));
        // Ethane is written with explicit hydrogens, and its staggered rotations must collapse
        // into one conformer.
        assertEquals(1, ConformersDescriptor.constructConformers(ethane).length);
    }

    /**
     * A minimal monitor: it never cancels, accepts every progress value, and returns itself as
     * child and as new instance, so any nested progress reports reach this one object.
     */
    private static class Monitor implements MProgressMonitor {
        private int max = 100;

        public void initProgressMonitor(String text, int min, int max) {
            this.max = max;
        }

        public boolean setProgressValue(int value) {
            return true;
        }

        public int getMaximum() {
            return max;
        }

        public void setMaximum(int maximum) {
            max = maximum;
        }

        public boolean isCanceled() {
            return false;
        }

        public MProgressMonitor getChild() {
            return this;
        }

        public int getLevel() {
            return 0;
        }

        public boolean isDialogVisible() {
            return false;
        }

        public MProgressMonitor newInstance() {
            return this;
        }
    }

    private static double[] sub(double[] a, double[] b) {
        return new double[] {a[0] - b[0], a[1] - b[1], a[2] - b[2]};
    }

    /**
     * Standard 3D cross product, used only by cosDihedral.
     */
    private static double[] cross(double[] a, double[] b) {
        return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2],
                             a[0] * b[1] - a[1] * b[0]};
    }

    private static double dot(double[] a, double[] b) {
        return a[0] * b[0] + a[1] * b[1] + a[2] * b[2];
    }
}
