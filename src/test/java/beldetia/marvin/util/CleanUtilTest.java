/*
 * Checks that arranging three overlapping molecules leaves every pair of atoms from different
 * molecules at least a bond length (1.54) apart in the plane.
 */
package beldetia.marvin.util;

import static org.junit.Assert.assertTrue;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import org.junit.Test;

/**
 * Molecules placed side by side.
 */
public class CleanUtilTest {

    @Test
    public void arrangedMoleculesStayABondLengthApart() {
        // three chains of nine atoms, each standing along y
        MoleculeGraph[] mols = new MoleculeGraph[3];
        for (int m = 0; m < 3; m++) {
            mols[m] = new Molecule();
            for (int k = 0; k < 9; k++) {
                // Atoms at x = 0 and y = 0, 1.54, ..., 12.32, so all three chains start on the
                // same line.
                mols[m].add(new MolAtom(6, 0, k * 1.54, 0));
            }
        }
        CleanUtil.arrangeMolecules(mols, 2, -1);
        for (int m = 0; m < 3; m++) {
            for (int n = m + 1; n < 3; n++) {
                for (int i = 0; i < 9; i++) {
                    for (int j = 0; j < 9; j++) {
                        MolAtom a = mols[m].getAtom(i);
                        MolAtom b = mols[n].getAtom(j);
                        // Only x and y are compared, since every atom has z = 0.
                        double d = Math.hypot(a.getX() - b.getX(), a.getY() - b.getY());
                        // Each of the 3 × 81 cross-molecule pairs must be at least 1.54 apart.
                        assertTrue("atoms of molecules " + m + " and " + n + " are " + d + " apart", d >= 1.54);
                    }
                }
            }
        }
    }
}
