/*
 * Builds SelectionMolecule views over the carboxyl group of benzoic acid and checks how they
 * relate to the molecule. The atoms stay owned by the molecule, and the counts, connection table
 * and formula cover only what is selected. A clone takes copies of the selected part, and removing
 * from a selection or cleaning it leaves the molecule's atom and bond counts unchanged.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Selections refer to atoms of other graphs without owning them.
 */
public class SelectionMoleculeTest {

    @Test
    public void selectionOfPartOfAMolecule() {
        Molecule m = MoleculeTest.benzoicAcid();
        SelectionMolecule sel = new SelectionMolecule();
        // Selects atoms 6 to 8 (carboxyl C, =O, -OH) and bonds 7 and 8, which join them.
        for (int i = 6; i < 9; ++i) {
            sel.add(m.getAtom(i));
        }
        sel.add(m.getBond(7));
        sel.add(m.getBond(8));
        assertEquals(3, sel.getAtomCount());
        assertEquals(2, sel.getBondCount());
        // the atoms stay owned by the molecule
        assertSame(m, sel.getAtom(0).getParent());
        // The carboxyl carbon still has its three bonds in the molecule, counting the ring bond
        // that is not selected.
        assertEquals(3, sel.getAtom(0).getBondCount());
        // the connection table holds the edges inside the selection only
        assertEquals(2, sel.getCtab()[0].length);
        assertEquals(1, sel.getCtab()[1].length);
        assertEquals("CHO2", sel.getFormula());

        // a clone owns copies of the selected part
        SelectionMolecule c = (SelectionMolecule) sel.clone();
        assertEquals(3, c.getAtomCount());
        assertSame(c, c.getAtom(0).getParent());
        // The cloned carbon has only the two selected bonds, because the ring bond was never part
        // of the selection.
        assertEquals(2, c.getAtom(0).getBondCount());

        // removing from the selection leaves the molecule alone
        sel.removeAtom(sel.getAtom(1));
        assertEquals(2, sel.getAtomCount());
        assertEquals(1, sel.getBondCount());
        assertEquals(9, m.getAtomCount());
        assertEquals(9, m.getBondCount());
        assertTrue(m.contains(m.getBond(7)));
    }

    @Test
    public void cleanOfASelectionKeepsTheStereoCareFlag() {
        Molecule m = MoleculeTest.benzoicAcid();
        m.getAtom(6).setFlags(0x20000);
        SelectionMolecule sel = new SelectionMolecule();
        sel.add(m.getAtom(6));
        // Cleaning the one selected atom must leave getStereoCare true on the molecule's own atom.
        sel.clean(2, null);
        assertTrue(m.getAtom(6).getStereoCare());
    }

    @Test
    public void cleanOfASelectionOfSeveralAtomsOfAMolecule() {
        Molecule m = MoleculeTest.benzoicAcid();
        SelectionMolecule sel = new SelectionMolecule();
        for (int i = 6; i < 9; ++i) {
            sel.add(m.getAtom(i));
        }
        sel.clean(2, null);
        // Cleaning moves atoms but does not add or drop any; bonds 6 to 8 around the carboxyl must
        // then have the standard length.
        assertEquals(9, m.getAtomCount());
        for (int i = 6; i < 9; ++i) {
            assertEquals("bond " + i, MolBond.CCLENGTH, m.getBond(i).getLength(), 1e-6);
        }
    }
}
