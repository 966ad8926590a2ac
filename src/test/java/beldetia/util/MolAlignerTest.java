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

    /**
     * A V2000 molfile block with four atoms and three bonds; the oxygen at z = 0.3 keeps the atoms
     * out of one plane.
     */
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
            // The mapping (x, y, z) to (-y + 5, x - 3, z + 2); for example, atom 1 at (1.52, 0, 0)
            // goes to (5, -1.48, 2).
            a.setXYZ(-a.getY() + 5, a.getX() - 3, a.getZ() + 2);
        }
        return c;
    }

    @Test
    public void alignsMovedCopyOntoPattern() throws Exception {
        Molecule pattern = MolImporter.importMol(PROPANOL);
        Molecule target = movedCopy(pattern);
        // The pattern is shifted too, so the alignment must find the full motion, not just undo
        // movedCopy.
        for (int i = 0; i < pattern.getAtomCount(); i++) {
            MolAtom a = pattern.getAtom(i);
            a.setXYZ(a.getX() + 20, a.getY() + 10, a.getZ() - 5);
        }
        MolAligner aligner = new MolAligner(pattern, target);
        // Indexes 0 to 3 pair every pattern atom with the target atom at the same index.
        aligner.align(new int[] {0, 1, 2, 3});
        // The target is an exact rigid motion of the pattern, so the error is 0.
        assertEquals(0, aligner.getError(), 1e-6);
        // turned back and moved onto the pattern, where it stays
        for (int i = 0; i < pattern.getAtomCount(); i++) {
            // The target atoms themselves are moved: their coordinates now match the pattern.
            assertEquals(0, pattern.getAtom(i).getLocation().distance(target.getAtom(i).getLocation()), 1e-6);
        }
    }

    @Test
    public void alignerRefusesWithoutLicence() throws Exception {
        Molecule pattern = MolImporter.importMol(PROPANOL);
        // The same kind of reference and rotatable pair as above, yet this direct call must be
        // refused.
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
