package beldetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import beldetia.formats.MolImporter;
import beldetia.license.LicenseException;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import org.junit.Test;

/**
 * Rigid 3D alignment of two molecules through MolAligner, which the built-in licence usages
 * allow to align in 3D.
 */
public class MolAlignerTest {

    private static final String PROPANOL = "propanol\n  3D\n\n"
            + "  4  3  0  0  0  0  0  0  0  0999 V2000\n"
            + "    0.0000    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    1.5200    0.0000    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    2.0300    1.4300    0.0000 C   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "    3.4500    1.4800    0.3000 O   0  0  0  0  0  0  0  0  0  0  0  0\n"
            + "  1  2  1  0  0  0  0\n"
            + "  2  3  1  0  0  0  0\n"
            + "  3  4  1  0  0  0  0\n"
            + "M  END\n";

    /** The molecule turned by 90 degrees around z and moved by (5, -3, 2). */
    private static Molecule movedCopy(Molecule m) {
        Molecule c = m.cloneMolecule();
        for (int i = 0; i < c.getAtomCount(); i++) {
            MolAtom a = c.getAtom(i);
            a.setXYZ(-a.getY() + 5, a.getX() - 3, a.getZ() + 2);
        }
        return c;
    }

    @Test
    public void alignsMovedCopyOntoPattern() throws Exception {
        Molecule pattern = MolImporter.importMol(PROPANOL);
        Molecule target = movedCopy(pattern);
        MolAligner aligner = new MolAligner(pattern, target);
        aligner.align(new int[] {0, 1, 2, 3});
        assertEquals(0, aligner.getError(), 1e-6);
        // turned back: each atom lies from the first as in the pattern (the component itself
        // is placed afterwards)
        MolAtom p0 = pattern.getAtom(0);
        MolAtom t0 = target.getAtom(0);
        for (int i = 1; i < pattern.getAtomCount(); i++) {
            MolAtom p = pattern.getAtom(i);
            MolAtom t = target.getAtom(i);
            assertEquals(p.getX() - p0.getX(), t.getX() - t0.getX(), 1e-6);
            assertEquals(p.getY() - p0.getY(), t.getY() - t0.getY(), 1e-6);
            assertEquals(p.getZ() - p0.getZ(), t.getZ() - t0.getZ(), 1e-6);
        }
    }

    @Test
    public void alignerRefusesWithoutLicence() throws Exception {
        Molecule pattern = MolImporter.importMol(PROPANOL);
        AlignRigidEasy a = new AlignRigidEasy();
        a.setReference(pattern);
        a.setRotatable(movedCopy(pattern));
        try {
            a.align();
            fail("aligned without a licence");
        } catch (LicenseException e) {
            // 3D Alignment is granted to MolAligner, not to its direct callers
        }
    }
}
