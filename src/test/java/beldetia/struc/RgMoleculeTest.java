/*
 * Builds a benzene root whose R atom refers to R-group 1 with a methyl and a chlorine member, then
 * checks root and member counts, global atom indexes, deep copies, member removal, Rlogic ranges
 * and the member component walk.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import beldetia.util.iterator.IteratorFactory;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * R-group molecules: root and members, global atom indexes, cloning.
 */
public class RgMoleculeTest {

    /** Benzene-R1 root with R1 = methyl or chlorine. */
    static RgMolecule build() {
        RgMolecule rg = new RgMolecule();
        Molecule root = rg.getRoot();
        MolAtom prev = null, first = null;
        for (int i = 0; i < 6; ++i) {
            MolAtom a = new MolAtom(6, Math.cos(i), Math.sin(i), 0);
            root.add(a);
            if (prev != null) {
                // Bond orders alternate 2, 1, 2, 1, 2 for the bonds ending at atoms 1 to 5; with
                // the single closing bond below this gives a Kekulé ring.
                root.add(new MolBond(prev, a, i % 2 == 0 ? 1 : 2));
            } else {
                first = a;
            }
            prev = a;
        }
        root.add(new MolBond(prev, first, 1));
        MolAtom r = new MolAtom(134, 2, 0, 0);
        r.setRgroup(1);
        root.add(r);
        root.add(new MolBond(first, r, 1));

        Molecule methyl = new Molecule();
        methyl.add(new MolAtom(6, 3, 0, 0));
        Molecule cl = new Molecule();
        cl.add(new MolAtom(17, 3, 1, 0));
        // Both members go under id 1, so they form one R-group with methyl at member index 0 and
        // chlorine at 1.
        rg.addRgroup(1, methyl);
        rg.addRgroup(1, cl);
        return rg;
    }

    @Test
    public void rootAndMembers() {
        RgMolecule rg = build();
        assertEquals(7, rg.getAtomCount());
        assertEquals(1, rg.getRgroupCount());
        assertEquals(1, rg.getRgroupId(0));
        assertEquals(2, rg.getRgroupMemberCount(0));
        assertEquals(0, rg.findRgroupIndex(1));
        assertEquals(-1, rg.findRgroupIndex(2));
        assertTrue(rg.isQuery());

        // global indexes: the root atoms, then the members in order
        MolAtom cl = rg.getRgroupMember(0, 1).getAtom(0);
        // getAtomCount counts the root only, six ring atoms plus the R atom at 0 to 6; methyl's
        // atom takes global index 7 and chlorine's 8, so the union of the three graphs has 9
        // atoms.
        assertSame(cl, rg.getAtom(8));
        assertEquals(8, rg.indexOf(cl));
        assertEquals(1, rg.rgroupIdOf(cl));
        assertEquals(-1, rg.rgroupIdOf(rg.getAtom(0)));
        // From this ID the R-group index 0 and the member index 1 are read back.
        long id = rg.getRgroupMemberID(cl);
        assertEquals(0, rg.getRgroupIndex(id));
        assertEquals(1, rg.getRgroupMemberIndex(id));
        assertEquals(9, rg.getGraphUnion().getAtomCount());

        RgMolecule c = (RgMolecule) rg.cloneMolecule();
        assertEquals(2, c.getRgroupMemberCount(0));
        // The copied chlorine member reports ClH, and changing its atom to bromine leaves the
        // original's at 17, so members are copied deeply.
        assertEquals("ClH", c.getRgroupMember(0, 1).getFormula());
        c.getRgroupMember(0, 1).getAtom(0).setAtno(35);
        assertEquals(17, cl.getAtno());
    }

    @Test
    public void removingMemberAtomAndRlogicRange() {
        RgMolecule rg = build();
        MolAtom c = rg.getRgroupMember(0, 0).getAtom(0);
        // Removing the only atom of the methyl member drops the member, and chlorine moves to
        // member index 0.
        rg.removeAtom(c, 0);
        assertEquals(1, rg.getRgroupMemberCount(0));
        assertFalse(rg.contains(c));

        rg.setRlogicRange(0, " 1-3, >5 ");
        assertEquals("1-3,>5", rg.getRlogicRange(0));
        try {
            rg.setRlogicRange(0, "3-1");
            throw new AssertionError("bad range accepted");
        } catch (IllegalArgumentException e) {
            // A refused range leaves the last accepted one in place.
            assertEquals("1-3,>5", rg.getRlogicRange(0));
        }

        Set<MolAtom> s = new HashSet<MolAtom>();
        s.add(rg.getRgroupMember(0, 0).getAtom(0));
        assertTrue(rg.hasRgroupContainedBy(s));
        assertEquals(1, rg.unRgroupAtoms(s));
        assertEquals(0, rg.getRgroupCount());
        // unRgroupAtoms reports one atom, R-group 1 disappears, and the atom count rises from the
        // root's 7 to 8.
        assertEquals(8, rg.getAtomCount());
    }

    @Test
    public void componentIteratorPassesOverAnEmptyRgroup() {
        RgMolecule rg = build();
        Molecule br = new Molecule();
        br.add(new MolAtom(35));
        rg.addRgroup(2, br);
        for (int i = 0; i < 2; ++i) {
            // Index 0 both times: removing the methyl member shifts chlorine to member 0.
            rg.removeAtom(rg.getRgroupMember(0, 0).getAtom(0), 0);
        }
        IteratorFactory.RgComponentIterator it = new IteratorFactory(rg).createRgComponentIterator();
        // R1 is now empty and yields nothing, so the bromine member of R2 is the only component.
        assertTrue(it.hasNext());
        assertSame(br, it.next());
        assertFalse(it.hasNext());
    }
}
