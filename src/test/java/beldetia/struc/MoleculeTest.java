/*
 * Builds small molecules atom by atom or from SMILES and checks what the Molecule graph computes
 * from them. The checks cover formula, mass, implicit and explicit hydrogens, ring sets, aromatize
 * and dearomatize, charges and radicals, valence errors, fragments and cloning. Stereo is checked
 * through wedge parity, CIP labels and 2D clean geometry, along with StaticMolecule copies and
 * bond order from length. Atoms are numbered in the order they are added, and bonds in the order
 * they are added, so the index-based assertions rest on the build order in the helpers.
 */
package beldetia.struc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import beldetia.formats.MolImporter;
import org.junit.Test;

/**
 * Molecules built atom by atom: formula, mass, hydrogens, rings, aromaticity.
 */
public class MoleculeTest {

    /**
     * Adds an atom of atomic number z at (x, y, 0) and returns it so callers can bond it.
     */
    private static MolAtom atom(Molecule m, int z, double x, double y) {
        MolAtom a = new MolAtom(z, x, y, 0);
        m.add(a);
        return a;
    }

    /**
     * Adds a bond of the given type (1 single, 2 double) between two atoms already in the
     * molecule.
     */
    private static MolBond bond(Molecule m, MolAtom a, MolAtom b, int type) {
        MolBond bd = new MolBond(a, b, type);
        m.add(bd);
        return bd;
    }

    /**
     * Atoms are C 0, C 1 and O 2. Bond 0 is C-C and bond 1 is C-O.
     */
    static Molecule ethanol() {
        Molecule m = new Molecule();
        MolAtom c1 = atom(m, 6, 0, 0);
        MolAtom c2 = atom(m, 6, 1.3, 0.75);
        MolAtom o = atom(m, 8, 2.6, 0);
        bond(m, c1, c2, 1);
        bond(m, c2, o, 1);
        return m;
    }

    /** Benzoic acid in Kekule form: ring atoms 0..5, carboxyl C 6, O 7 (=O), O 8 (OH). */
    static Molecule benzoicAcid() {
        Molecule m = new Molecule();
        MolAtom[] r = new MolAtom[6];
        for (int i = 0; i < 6; ++i) {
            double ang = Math.PI / 3 * i;
            r[i] = atom(m, 6, 1.4 * Math.cos(ang), 1.4 * Math.sin(ang));
        }
        for (int i = 0; i < 6; ++i) {
            // Bond i joins atom i to atom (i+1) mod 6; the modulo closes the ring from atom 5 back
            // to atom 0. Even bonds 0, 2 and 4 are double, so single and double bonds alternate.
            // Bonds 6 to 8 follow as ring-C, C=O and C-OH.
            bond(m, r[i], r[(i + 1) % 6], i % 2 == 0 ? 2 : 1);
        }
        MolAtom c = atom(m, 6, 2.9, 0);
        MolAtom o1 = atom(m, 8, 3.6, 1.2);
        MolAtom o2 = atom(m, 8, 3.6, -1.2);
        bond(m, r[0], c, 1);
        bond(m, c, o1, 2);
        bond(m, c, o2, 1);
        return m;
    }

    @Test
    public void ethanolFormulaMassAndHydrogens() {
        Molecule m = ethanol();
        assertEquals("C2H6O", m.getFormula());
        assertEquals(46.069, m.getMass(), 0.01);
        // Each hydrogen count is valence minus bonds: the end carbon has 4 - 1 = 3, the middle
        // carbon 4 - 2 = 2 and the oxygen 2 - 1 = 1, for 6 in all.
        assertEquals(3, m.getAtom(0).getImplicitHcount());
        assertEquals(2, m.getAtom(1).getImplicitHcount());
        assertEquals(1, m.getAtom(2).getImplicitHcount());
        assertEquals(0, m.getSSSR().length);
        assertFalse(m.isRingAtom(0));
    }

    @Test
    public void benzoicAcidRingsAndAromaticity() {
        Molecule m = benzoicAcid();
        assertEquals("C7H6O2", m.getFormula());
        assertEquals(122.12, m.getMass(), 0.01);
        int[][] sssr = m.getSSSR();
        assertEquals(1, sssr.length);
        assertEquals(6, sssr[0].length);
        assertTrue(m.isRingAtom(3));
        assertFalse(m.isRingAtom(6));
        assertFalse(m.isRingBond(6));

        // Only the six ring bonds, the first six added, become aromatic; the carboxyl C=O stays
        // double. Ring atom 1 keeps one hydrogen, while atom 0 carries the carboxyl and has none.
        m.aromatize();
        int arom = 0;
        for (int i = 0; i < m.getBondCount(); ++i) {
            if (m.getBond(i).getType() == MolBond.AROMATIC) {
                ++arom;
            }
        }
        assertEquals(6, arom);
        assertEquals("C7H6O2", m.getFormula());
        assertEquals(1, m.getAtom(1).getImplicitHcount());
        assertEquals(0, m.getAtom(0).getImplicitHcount());

        // dearomatize returns true when it finds a Kekule form. Three of the six ring bonds must
        // then be double again.
        assertTrue(m.dearomatize());
        int doubles = 0;
        for (int i = 0; i < 6; ++i) {
            doubles += m.getBond(i).getType() == 2 ? 1 : 0;
        }
        assertEquals(3, doubles);
        assertEquals("C7H6O2", m.getFormula());
    }

    @Test
    public void fusedRingsAromatize() {
        // naphthalene in Kekule form: atoms 0-5 and 4,5,6-9; the 4-5 bond is shared
        Molecule m = new Molecule();
        MolAtom[] a = new MolAtom[10];
        for (int i = 0; i < 10; ++i) {
            a[i] = atom(m, 6, i, i % 3);
        }
        // Each row is {atom, atom, type}. The first six bonds close ring 0-5 and the next five
        // close ring 4-6-7-8-9-5, so the rings share bond 4-5. Ten atoms and five double bonds
        // give C10H8.
        int[][] bonds = {{0, 1, 2}, {1, 2, 1}, {2, 3, 2}, {3, 4, 1}, {4, 5, 2}, {5, 0, 1},
                         {4, 6, 1}, {6, 7, 2}, {7, 8, 1}, {8, 9, 2}, {9, 5, 1}};
        for (int[] b : bonds) {
            bond(m, a[b[0]], a[b[1]], b[2]);
        }
        assertEquals("C10H8", m.getFormula());
        assertEquals(2, m.getSSSR().length);
        m.aromatize();
        for (int i = 0; i < m.getBondCount(); ++i) {
            assertEquals(MolBond.AROMATIC, m.getBond(i).getType());
        }
        // Atom 4 is a fusion atom with three aromatic bonds; it must not be flagged as over its
        // valence.
        assertFalse(m.getAtom(4).hasValenceError());
        assertEquals("C10H8", m.getFormula());
        assertTrue(m.dearomatize());
        int doubles = 0;
        for (int i = 0; i < m.getBondCount(); ++i) {
            doubles += m.getBond(i).getType() == 2 ? 1 : 0;
        }
        assertEquals(5, doubles);
        assertEquals("C10H8", m.getFormula());
    }

    @Test
    public void nonAromaticRingsStay() {
        // cyclohexene and cyclopentadiene are not aromatic; pyrrole is
        Molecule m = new Molecule();
        MolAtom[] r = new MolAtom[5];
        for (int i = 0; i < 5; ++i) {
            // The angle step 1.2566 is about 2π/5, which places the five atoms on a regular
            // pentagon with nitrogen at atom 0.
            r[i] = atom(m, i == 0 ? 7 : 6, Math.cos(i * 1.2566), Math.sin(i * 1.2566));
        }
        bond(m, r[0], r[1], 1);
        bond(m, r[1], r[2], 2);
        bond(m, r[2], r[3], 1);
        bond(m, r[3], r[4], 2);
        bond(m, r[4], r[0], 1);
        // The clone has its nitrogen changed to carbon, which turns pyrrole into cyclopentadiene.
        // This ring must keep its single bond 0 while the pyrrole ring becomes aromatic.
        Molecule cp = m.cloneMolecule();
        cp.getAtom(0).setAtno(6);
        m.aromatize();
        cp.aromatize();
        assertEquals(MolBond.AROMATIC, m.getBond(0).getType());
        assertEquals(1, cp.getBond(0).getType());
        // The N-H is counted whether it ends up implicit or explicit after aromatization.
        assertEquals(1, m.getAtom(0).getImplicitHcount() + m.getAtom(0).getExplicitHcount());
    }

    @Test
    public void chargesRadicalsAndValenceErrors() {
        Molecule m = new Molecule();
        MolAtom n = atom(m, 7, 0, 0);
        n.setCharge(1);
        // A positive charge raises nitrogen's hydrogen count from 3 to 4, giving ammonium; a
        // negative charge lowers oxygen's from 2 to 1.
        assertEquals(4, n.getImplicitHcount());
        assertEquals("H4N+", m.getFormula());
        MolAtom o = atom(m, 8, 2, 0);
        o.setCharge(-1);
        assertEquals(1, o.getImplicitHcount());
        MolAtom c = atom(m, 6, 4, 0);
        c.setRadical(MolAtom.RAD1);
        // A carbon with one unpaired electron keeps 3 hydrogens, not 4.
        assertEquals(3, c.getImplicitHcount());
        // a carbon with five bonds has a valence error and no hydrogens
        MolAtom center = atom(m, 6, 6, 0);
        for (int i = 0; i < 5; ++i) {
            // The five fluorines are added to the same molecule, each with one single bond to the
            // centre carbon.
            bond(m, center, atom(m, 9, 6 + i, 1), 1);
        }
        assertTrue(center.hasValenceError());
        assertEquals(0, center.getImplicitHcount());
        // sulfur takes the next valence: SF4 has none left
        MolAtom s = atom(m, 16, 9, 0);
        for (int i = 0; i < 3; ++i) {
            bond(m, s, atom(m, 9, 9 + i, 2), 1);
        }
        // With three single bonds, the count is 4 - 3 = 1 hydrogen.
        assertEquals(1, s.getImplicitHcount());
    }

    @Test
    public void explicitHydrogensAddAndRemove() {
        Molecule m = ethanol();
        // Adds six explicit H atoms, numbered 3 to 8 after the heavy atoms, so 3 + 6 = 9 atoms.
        m.hydrogenize(true);
        assertEquals(9, m.getAtomCount());
        assertEquals(6, m.getExplicitHcount());
        assertEquals(0, m.getImplicitHcount());
        assertEquals("C2H6O", m.getFormula());
        // an isotope hydrogen stays unless asked for
        m.getAtom(3).setMassno(2);
        // With argument 0, the five plain H atoms go back to implicit and the deuterium at atom 3
        // stays, leaving 4 atoms. With 1, it goes too, leaving 3.
        m.implicitizeHydrogens(0);
        assertEquals(4, m.getAtomCount());
        assertEquals("C2H5DO", m.getFormula());
        m.implicitizeHydrogens(1);
        assertEquals(3, m.getAtomCount());
        assertEquals("C2H6O", m.getFormula());
    }

    @Test
    public void fragmentsCloneAndRemoval() {
        Molecule m = ethanol();
        // The benzoic acid atoms are appended after ethanol's, at indices 3 to 11, so the two
        // parts form two fragments.
        m.fuse(benzoicAcid());
        assertEquals(12, m.getAtomCount());
        assertEquals(2, m.getFragCount());
        MoleculeGraph[] frags = m.findFrags(Molecule.class);
        assertEquals(2, frags.length);
        assertEquals("C2H6O", frags[0].getFormula());
        assertEquals("C7H6O2", frags[1].getFormula());
        // findFrags returns molecules with their own atom objects, not the originals.
        assertNotEquals(m.getAtom(0), frags[0].getAtom(0));

        Molecule c = m.cloneMolecule();
        // Changing the clone's atom must leave the original's carbon alone, which shows the clone
        // does not share atoms with it.
        c.getAtom(0).setAtno(7);
        assertEquals(6, m.getAtom(0).getAtno());

        // removing the oxygen drops its bond and gives carbon 1 a hydrogen
        m.removeAtom(2);
        assertEquals(11, m.getAtomCount());
        assertEquals(10, m.getBondCount());
        assertEquals(3, m.getAtom(1).getImplicitHcount());
        assertEquals(0, m.getBondTable().getBondIndex(0, 1));
        assertEquals(-1, m.getBondTable().getBondIndex(0, 2));
    }

    @Test
    public void bondTypeChangeUpdatesHydrogens() {
        Molecule m = ethanol();
        // Making C-C double leaves 4 - 2 = 2 hydrogens on carbon 0 and 4 - 3 = 1 on carbon 1, two
        // fewer in the formula.
        m.getBond(0).setType(2);
        assertEquals(2, m.getAtom(0).getImplicitHcount());
        assertEquals(1, m.getAtom(1).getImplicitHcount());
        assertEquals("C2H4O", m.getFormula());
    }

    @Test
    public void parityAndChiralityFromWedges() {
        // C with F, Cl, Br and an implicit H; the Br bond is a wedge
        Molecule m = new Molecule();
        MolAtom c = atom(m, 6, 0, 0);
        MolAtom f = atom(m, 9, 0, 1);
        MolAtom cl = atom(m, 17, -0.87, -0.5);
        MolAtom br = atom(m, 35, 0.87, -0.5);
        bond(m, c, f, 1);
        bond(m, c, cl, 1);
        MolBond w = bond(m, c, br, 1);
        // Marks the coordinates as 2D, so the wedge on the Br bond is read as stereo information.
        m.setDim(2);
        // With no wedge the centre is undefined, so the parity is 0.
        assertEquals(0, m.getParity(0));
        // Sets the bits under STEREO1_MASK to UP. Changing them to DOWN below must flip both the
        // CIP label and the parity.
        w.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        int chir = m.getChirality(0);
        assertTrue(chir == Molecule.CHIRALITY_R || chir == Molecule.CHIRALITY_S);
        int par = m.getParity(0);
        w.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
        assertNotEquals(chir, m.getChirality(0));
        assertNotEquals(par, m.getParity(0));
        // Br (4 o'clock, up) > Cl (8 o'clock) > F (12 o'clock) run clockwise with H behind: R
        w.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
        assertEquals(Molecule.CHIRALITY_R, m.getChirality(0));
    }

    @Test
    public void cipLabelsOfGlucopyranose() throws Exception {
        // (3R,4S,5S,6R)-6-(hydroxymethyl)oxane-2,3,4,5-tetrol: atoms 1-4 are oxane C6, C5, C4, C3
        Molecule m = MolImporter.importMol("C([C@@H]1[C@H]([C@@H]([C@H](C(O1)O)O)O)O)O");
        // SMILES gives no coordinates, so clean(2) lays out a 2D drawing before the stereo labels
        // are read.
        m.clean(2, null);
        int[] want = {Molecule.CHIRALITY_R, Molecule.CHIRALITY_S, Molecule.CHIRALITY_S, Molecule.CHIRALITY_R};
        for (int i = 0; i < want.length; ++i) {
            // Index i + 1 skips atom 0, the hydroxymethyl carbon, which is not a stereocentre.
            assertEquals("atom " + (i + 1), want[i], m.getChirality(i + 1));
        }
    }

    @Test
    public void cleanDrawsRegularRingsAndZigzagChains() throws Exception {
        // 3-phenylpropan-1-ol without coordinates: a chain on a ring
        Molecule m = MolImporter.importMol("OCCCc1ccccc1");
        m.clean(2, null);
        assertEquals(2, m.getDim());
        for (int i = 0; i < m.getBondCount(); ++i) {
            // Every bond must come out at the standard C-C drawing length, within 1e-6.
            assertEquals(MolBond.CCLENGTH, m.getBond(i).getLength(), 1e-6);
        }
        // 120 degrees between the bonds of each chain atom, ring atom and the ring atom with the chain
        for (int i = 0; i < m.getAtomCount(); ++i) {
            MolAtom a = m.getAtom(i);
            // Compares the first bond of each atom with each of its other bonds. End atoms with a
            // single bond skip the loop.
            for (int j = 1; j < a.getBondCount(); ++j) {
                MolAtom p = a.getBond(0).getOtherAtom(a), q = a.getBond(j).getOtherAtom(a);
                double ux = p.getX() - a.getX(), uy = p.getY() - a.getY(), vx = q.getX() - a.getX(), vy = q.getY() - a.getY();
                // The cosine of the angle comes from the dot product divided by both vector
                // lengths; acos and toDegrees turn it into degrees, and it must be 120 within 1
                // degree.
                assertEquals(120, Math.toDegrees(Math.acos((ux * vx + uy * vy) / Math.hypot(ux, uy) / Math.hypot(vx, vy))), 1);
            }
        }
    }

    @Test
    public void staticCopyRenumbersPastAMulticenterAtom() {
        Molecule m = new Molecule();
        MolAtom x = atom(m, 137, 0, 0);
        MolAtom c1 = atom(m, 6, 1, 0);
        MolAtom c2 = atom(m, 6, 2, 0);
        bond(m, x, c1, 1);
        bond(m, c1, c2, 1);
        bond(m, c2, atom(m, 8, 3, 0), 1);
        // The copy leaves out atom 137 and its bond, so C1 becomes atom 0. Its only neighbour is
        // C2, now atom 1.
        StaticMolecule s = new StaticMolecule(m);
        assertEquals(3, s.getAtomCount());
        assertEquals(2, s.getBondCount());
        assertEquals(1, s.getNeighborCount(0));
        assertEquals(1, s.getNeighbor(0, 0));
    }

    @Test
    public void cipLabelWithAnAromaticRingLigand() throws Exception {
        // (S)-2-methyl-1-phenylpropan-1-ol: the phenyl, given with aromatic bonds, ranks above isopropyl
        Molecule m = MolImporter.importMol("CC(C)[C@H](O)c1ccccc1");
        m.clean(2, null);
        // Atom 3 is the [C@H] carbon, the fourth atom in the SMILES.
        assertEquals(Molecule.CHIRALITY_S, m.getChirality(3));
    }

    @Test
    public void thalliumCationGetsNoHydrogens() {
        Molecule m = new Molecule();
        atom(m, 81, 0, 0).setCharge(1);
        // Hydrogen counts are worked out here before the formula is read; the formula must show
        // none.
        m.valenceCheck();
        assertEquals("Tl+", m.getFormula());
    }

    @Test
    public void staticCopyTakesAnRgroupNumberAsItIsGiven() {
        Molecule m = ethanol();
        MolAtom r = atom(m, MolAtom.RGROUP, 3.9, 0.75);
        r.setRgroup(1);
        bond(m, m.getAtom(2), r, 1);
        StaticMolecule s = new StaticMolecule(m);
        // The R atom is the fourth atom, index 3. Its number 1 is copied as it is, and setRgroupId
        // changes it in the copy.
        assertEquals(1, s.getRgroupId(3));
        s.setRgroupId(3, 2);
        assertEquals(2, s.getRgroupId(3));
    }

    @Test
    public void bondOrderFromTheLengthOfACarbonNitrogenBond() {
        Molecule m = new Molecule();
        MolAtom n = atom(m, 7, 0, 0);
        MolBond b = bond(m, atom(m, 6, 0, 0), n, 1);
        double[] lengths = {1.16, 1.28, 1.47};
        for (int i = 0; i < lengths.length; ++i) {
            // Carbon sits at the origin, so moving the nitrogen's x sets the bond length. Lengths
            // of 1.16, 1.28 and 1.47 must give orders 3, 2 and 1, which is 3 - i.
            n.setX(lengths[i]);
            assertEquals("C-N " + lengths[i], 3 - i, b.calcOrderFromLength());
        }
    }
}
