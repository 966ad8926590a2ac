/*
 * Builds a superatom S-group over atoms 6 to 8 of the benzoic acid from MoleculeTest, then checks
 * that contracting, expanding, ungrouping, cloning and Java serialization keep the molecule graph
 * and the group membership consistent.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import beldetia.struc.sgroup.SuperatomSgroup;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * S-groups: contracting, expanding and ungrouping a superatom, also of a copy.
 */
public class SgroupTest {

    @Test
    public void superatomContractExpandUngroup() {
        Molecule m = MoleculeTest.benzoicAcid();
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        for (int i = 6; i < 9; ++i) {
            m.setSgroupParent(m.getAtom(i), sg, false);
        }
        assertEquals(1, m.getSgroupCount());
        assertEquals(3, sg.getAtomCount());
        assertEquals(1, sg.findCrossingBonds().length);

        // Contracting replaces the three group atoms by one superatom: atoms go from 9 to 7 and
        // bonds from 9 to 7, as the two bonds inside the group vanish while the one crossing bond
        // now ends at the superatom.
        assertTrue(sg.contract(0));
        assertEquals(7, m.getAtomCount());
        assertEquals(7, m.getBondCount());
        // The superatom takes index 6, shows the subscript as its symbol and is bonded to atom 0.
        MolAtom sa = m.getAtom(6);
        assertEquals("COOH", sa.getSymbol());
        assertTrue(sa.isBoundTo(m.getAtom(0)));

        Molecule copy = m.cloneMolecule();
        assertEquals(1, copy.getSgroupCount());

        // Ungrouping from the contracted state restores all 9 atoms and bonds and removes the
        // superatom itself.
        m.ungroupSgroup(sg);
        assertEquals(0, m.getSgroupCount());
        assertEquals(9, m.getAtomCount());
        assertEquals(9, m.getBondCount());
        assertEquals("C7H6O2", m.getFormula());
        assertFalse(m.contains(sa));
    }

    @Test
    public void copyOfAContractedGroupExpandsAndContractsAgain() {
        Molecule m = MoleculeTest.benzoicAcid();
        SuperatomSgroup sg = new SuperatomSgroup(m);
        sg.setSubscript("COOH");
        for (int i = 6; i < 9; ++i) {
            m.setSgroupParent(m.getAtom(i), sg, false);
        }
        sg.contract(0);
        Molecule copy = m.cloneMolecule();
        // A copy made while contracted can be expanded, contracted and expanded again, each call
        // reporting true, and ends with the full graph.
        assertTrue(copy.expandSgroups());
        assertTrue(copy.contractSgroups());
        assertTrue(copy.expandSgroups());
        assertEquals(9, copy.getBondCount());
        assertEquals("C7H6O2", copy.getFormula());
    }

    @Test
    public void serializedMoleculeKeepsGraphAndGroups() throws Exception {
        Molecule m = MoleculeTest.benzoicAcid();
        m.setName("benzoic acid");
        m.setProperty("CAS", "65-85-0");
        SuperatomSgroup sg = new SuperatomSgroup(m);
        for (int i = 6; i < 9; ++i) {
            m.setSgroupParent(m.getAtom(i), sg, true);
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(m);
        oos.close();
        // The reread molecule keeps name, property and its one ring, and its group's members are
        // the reread atoms, not the old ones.
        Molecule r = (Molecule) new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())).readObject();
        assertEquals("C7H6O2", r.getFormula());
        assertEquals("benzoic acid", r.getName());
        assertEquals("65-85-0", r.getProperty("CAS"));
        assertEquals(1, r.getSSSR().length);
        assertEquals(1, r.getSgroupCount());
        assertEquals(3, r.getSgroup(0).getAtomCount());
        assertTrue(r.getSgroup(0).hasAtom(r.getAtom(6)));
        assertEquals(1.4, r.getAtom(0).getX(), 1e-9);
    }

    @Test
    public void copyKeepsTheOrderOfTheGroups() {
        Molecule m = new Molecule();
        for (int i = 0; i < 8; ++i) {
            m.add(new MolAtom(6, i, 0, 0));
            SuperatomSgroup sg = new SuperatomSgroup(m);
            sg.setSubscript("G" + i);
            m.setSgroupParent(m.getAtom(i), sg, false);
        }
        // Eight one-atom groups, each with its own subscript, must appear in the copy at the same
        // group indexes.
        Molecule copy = m.cloneMolecule();
        for (int i = 0; i < 8; ++i) {
            assertEquals("G" + i, ((SuperatomSgroup) copy.getSgroup(i)).getSubscript());
        }
    }
}
