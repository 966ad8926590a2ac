/*
 * Settles aromatic bonds in partly aromatic rings into single or double bonds.
 * removePartialAromatization rewrites the molecule as CXSMILES with the "u-aH" option, reimports
 * it and runs a Dearomatizer on the result. The constructor finds the SSSR rings, demotes aromatic
 * bonds around overfull atoms and sorts the aromatic ring bonds into fully and partially aromatic
 * sets. run repeats passes that shrink the partial set, calls Molecule.dearomatize, may retry
 * after applying "def" data groups, and returns the molecule only if the partial set ends empty,
 * else null.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.nameexport.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;

public class Dearomatizer {

    /**
     * Bit i marks bond index i as lying on an SSSR ring; it is set once in the constructor and
     * used only to count ring bonds per atom.
     */
    private BitSet isRingBond;
    int[][] cycles;
    /**
     * Aromatic bonds in at least one SSSR ring whose bonds are all aromatic.
     */
    HashSet<MolBond> fullyAromaticBonds;
    /**
     * Aromatic ring bonds in no fully aromatic ring. Passes drop bonds from this set as they fix
     * their types, and run returns the molecule only when it is empty.
     */
    HashSet<MolBond> partiallyAromaticBonds;
    /**
     * steps is not reset when run recurses, so it limits changing passes over the whole process:
     * the throw comes on the 102nd pass that changes anything.
     */
    int steps = 0;
    private static final boolean dbg = false;

    /**
     * Works on the molecule reimported from CXSMILES rather than on the argument. A parse error is
     * rethrown unchecked, and a null result means partial aromaticity remained.
     */
    static Molecule removePartialAromatization(Molecule m) {
        String str = m.toFormat("cxsmiles:u-aH");
        try {
            m = MolImporter.importMol(str, "cxsmiles");
        } catch (MolFormatException ex) {
            throw new RuntimeException(ex);
        }

        m = new Dearomatizer(m).run();

        return m;
    }

    private Molecule m;

    Dearomatizer(Molecule m) {
        this.m = m;

        /* Remove explicit atom aromaticity where possible */

        cycles = m.getSSSRBonds();
        isRingBond = computeRingBonds(cycles);

        // Strict counting treats each aromatic bond as order 1.5, and an atom already over its
        // valence then cannot take a double bond, so its aromatic bonds become single. E.g. with
        // standard valence 4 (8 half units), two aromatic and two single bonds give 3+3+2+2 = 10 >
        // 8. Atoms with three or more ring bonds are left for later.
        for (MolAtom atom : this.m.getAtomArray()) {
            if (getRingBondCount(atom) > 2) {
                continue;
            }
            if (!isValenceFull(atom, true)) {
                continue;
            }
            for (int i = atom.getBondCount(); --i >= 0;) {
                MolBond bond = atom.getBond(i);
                if (bond.getType() != MolBond.AROMATIC) {
                    continue;
                }
                bond.setType(MolBond.SINGLE);
            }
        }
        // Classification runs after the demotions, so bonds just made single are not classified.
        classifyBonds();
    }

    private void classifyBonds() {
        fullyAromaticBonds = new HashSet<MolBond>(m.getBondCount());
        partiallyAromaticBonds = new HashSet<MolBond>(m.getBondCount());
        for (int[] cy : cycles) {
            int aromaticBondCount = 0;
            for (int i = cy.length; --i >= 0;) {
                if (m.getBond(cy[i]).getType() == MolBond.AROMATIC) {
                    aromaticBondCount++;
                }
            }
            if (aromaticBondCount == 0) {
                continue;
            }
            HashSet<MolBond> s;
            if (aromaticBondCount == cy.length) {
                s = fullyAromaticBonds;
            } else {
                s = partiallyAromaticBonds;
            }
            for (int i = cy.length; --i >= 0;) {
                MolBond bond = m.getBond(cy[i]);
                if (bond.getType() != MolBond.AROMATIC) {
                    continue;
                }
                s.add(bond);
            }
        }
        // A bond shared by a fully and a partially aromatic ring ends up only in the fully
        // aromatic set.
        partiallyAromaticBonds.removeAll(fullyAromaticBonds);
    }

    private BitSet computeRingBonds(int[][] cycles) {
        BitSet s = new BitSet();
        for (int[] cy : cycles) {
            for (int i : cy) {
                s.set(i);
            }
        }
        return s;
    }

    private int getRingBondCount(MolAtom a) {
        int n = 0;
        for (int i = a.getBondCount(); --i >= 0;) {
            MolBond b = a.getBond(i);
            if (isRingBond.get(m.indexOf(b))) {
                n++;
            }
        }
        return n;
    }

    private void printDebugStats() {
        System.out.println("Cycles: " + cycles.length);
        System.out.println(
                "Aromatic bonds in fully aromatic cycles: "
                + fullyAromaticBonds.size());
        System.out.println(
                "Aromatic bonds in partially aromatic cycles: "
                + partiallyAromaticBonds.size());
        System.out.println(display(m));
    }

    private Molecule run() {
        while (dearomatizePass()) {
            if (steps++ > 100) {
                throw new RuntimeException("Dearomatizing forever");
            }
        }
        // If Molecule.dearomatize fails and at least one "def" group was applied, the whole loop
        // reruns on the changed molecule. If no group was applied, the result depends on the
        // partial set alone.
        if (!m.dearomatize()) {
            if (useDefaultHydro()) {
                return run();
            }
        }
        if (partiallyAromaticBonds.isEmpty()) {
            return m;
        } else {
            return null;
        }
    }

    private boolean useDefaultHydro() {
        boolean changed = false;

        // Each data group named "def" is asserted to hold one atom. A carbon atom gets all its
        // aromatic bonds made single, and any other element gains one implicit hydrogen. The group
        // is then ungrouped so it is not applied again. Returns true if any such group was found.
        for (Sgroup sgroup : m.getSgroupArray()) {
            if (sgroup instanceof DataSgroup) {
                DataSgroup ds = (DataSgroup) sgroup;
                if ("def".equals(ds.getFieldName())) {
                    assert ds.getSgroupGraph().getAtomCount() == 1;
                    MolAtom atom = ds.getSgroupGraph().getAtom(0);
                    if (atom.getAtno() == 6) {
                        removeAromaticBonds(atom);
                    } else {
                        atom.setImplicitHcount(atom.getImplicitHcount() + 1);
                    }
                    changed = true;
                    m.ungroupSgroup(ds);
                }
            }
        }

        return changed;
    }

    private void removeAromaticBonds(MolAtom atom) {
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolBond b = atom.getBond(i);
            if (b.getType() == MolBond.AROMATIC) {
                b.setType(MolBond.SINGLE);
                // A bond from the partial set is just dropped from it. Otherwise both sets are
                // rebuilt, since making a bond of a fully aromatic ring single turns that ring
                // partial.
                if (partiallyAromaticBonds.remove(b)) {
                    // bond no longer partially aromatic
                } else {
                    classifyBonds();
                }
            }
        }
    }

    boolean dearomatizePass() {
        // No partial bonds left ends run's loop. The |= keeps both steps running even when the
        // first one changes something.
        if (partiallyAromaticBonds.isEmpty()) {
            return false;
        }
        boolean changed = false;
        changed |= removeValenceFull();
        changed |= removeBonds();
        return changed;
    }

    private boolean removeValenceFull() {
        boolean changed = false;
        for (Iterator<MolBond> it = partiallyAromaticBonds.iterator(); it.
                hasNext();) {
            MolBond b = it.next();
            if (removeValenceFull(b)) {
                it.remove();
                changed = true;
            }
        }
        return changed;
    }

    private boolean removeValenceFull(MolBond bond) {
        // Non-strict counting treats partial bonds as single, so an end atom already at its
        // valence forces this bond to single.
        if (isValenceFull(bond.getAtom1(), false)
                || isValenceFull(bond.getAtom2(), false)) {
            bond.setType(MolBond.SINGLE);
            return true;
        } else {
            return false;
        }
    }

    private boolean isValenceFull(MolAtom a, boolean strict) {
        int mhv = getMinimalDoubleValence(a, strict);
        // Nitrogen at exactly 10 half units, i.e. a bond order sum of 5, is never reported full.
        if (a.getAtno() == 7 && mhv == 10) {
            return false;
        }
        // Both sides are in half units, with desired set to twice the standard valence. Strict
        // mode needs mhv above it; non-strict mode allows mhv to equal it.
        int desired = 2 * getDesiredValence(a);
        if (strict) {
            return mhv > desired;
        } else {
            return mhv >= desired;
        }
    }

    private int getDesiredValence(MolAtom atom) {
        int atno = atom.getAtno();
        int v = Chem.standardValence(atno);
        if (atno == 7 && atom.getCharge() == +1) {
            v++;
        }
        return v;
    }

    private int getMinimalDoubleValence(MolAtom atom, boolean strict) {
        int valence = 0;
        for (int i = atom.getBondCount(); --i >= 0;) {
            MolBond b = atom.getBond(i);
            // Doubles each bond order: single 2, double 4, triple 6. An aromatic bond counts 3 in
            // strict mode or inside a fully aromatic ring, and 2 otherwise. Any other bond type
            // throws.
            switch (b.getType()) {
                default:
                    throw new RuntimeException(
                            "Unhandled bond type: " + b.getType());
                case MolBond.SINGLE:
                    valence += 2;
                    break;
                case MolBond.DOUBLE:
                    valence += 4;
                    break;
                case MolBond.TRIPLE:
                    valence += 6;
                    break;
                case MolBond.AROMATIC:
                    if (strict || fullyAromaticBonds.contains(b)) {
                        valence += 3;
                    } else {
                        valence += 2;
                    }
                    break;
            }
        }
        return valence;
    }

    private boolean removeBonds() {
        boolean changed = false;
        for (int[] cycle : cycles) {
            int aromaticCount = 0;
            int partiallyAromaticCount = 0;
            for (int i = cycle.length; --i >= 0;) {
                MolBond bond = m.getBond(cycle[i]);

                if (bond.getType() == MolBond.AROMATIC) {
                    aromaticCount++;
                    if (!fullyAromaticBonds.contains(bond)) {
                        partiallyAromaticCount++;
                    }
                }
            }

            // Rings with no aromatic bond, or with only aromatic bonds, are not touched here.
            if (aromaticCount == 0 || aromaticCount == cycle.length) {
                continue;
            }

            // a single partially aromatic bond in the ring becomes double

            if (partiallyAromaticCount == 1
                    && !(aromaticCount == 3 && cycle.length == 5)) {
                // The five-membered ring with three aromatic bonds is excluded here and handled by
                // the next rule.
                for (int i = cycle.length; --i >= 0;) {
                    MolBond bond = bond(cycle, i);

                    if (bond.getType() == MolBond.AROMATIC) {
                        if (partiallyAromaticBonds.contains(bond)) {
                            bond.setType(MolBond.DOUBLE);
                            partiallyAromaticBonds.remove(bond);
                            changed = true;
                        }
                    }
                }
            }

            // five-membered ring with three aromatic bonds, one of them partial

            if (aromaticCount == 3 && partiallyAromaticCount == 1 && cycle.
                    length == 5) {
                // There the non-fully-aromatic bond is made single instead, and the fully aromatic
                // bonds are kept.
                for (int i = cycle.length; --i >= 0;) {
                    MolBond bond = bond(cycle, i);
                    if (bond.getType() == MolBond.AROMATIC
                            && !fullyAromaticBonds.contains(bond)) {
                        bond.setType(MolBond.SINGLE);
                        partiallyAromaticBonds.remove(bond);
                        changed = true;
                    }
                }
            }

            // three consecutive aromatic bonds become double-single-double

            if (partiallyAromaticCount == 3) {
                for (int i = cycle.length; --i >= 0;) {
                    MolBond bond = bond(cycle, i);
                    if (bond.getType() != MolBond.AROMATIC) {
                        continue;
                    }

                    // neighbour returns the other ring bond at each end of bond. The three bonds
                    // are set only when all of them are still aromatic, and their new types keep
                    // them from matching again.
                    MolBond left = neighbour(bond, bond.getAtom1(), cycle);
                    if (left.getType() != MolBond.AROMATIC) {
                        continue;
                    }

                    MolBond right = neighbour(bond, bond.getAtom2(), cycle);
                    if (right.getType() != MolBond.AROMATIC) {
                        continue;
                    }

                    left.setType(MolBond.DOUBLE);
                    bond.setType(MolBond.SINGLE);
                    right.setType(MolBond.DOUBLE);

                    partiallyAromaticBonds.remove(left);
                    partiallyAromaticBonds.remove(bond);
                    partiallyAromaticBonds.remove(right);

                    changed = true;
                }
            }
        }
        return changed;
    }

    private String display(MolBond bond) {
        return display(bond.getAtom1()) + "-" + display(bond.getAtom2());
    }

    private String display(MolAtom anA) {
        return anA.getAliasstr();
    }

    private MolBond neighbour(MolBond bond, MolAtom left, int[] cycle) {
        for (int i = left.getBondCount(); --i >= 0;) {
            MolBond e = left.getBond(i);
            if (e == bond) {
                continue;
            }
            if (!Util.contains(cycle, m.indexOf(e))) {
                continue;
            }
            return e;
        }
        return null;
    }

    private MolBond bond(int[] cycle, int i) {
        return m.getBond(cycle[i]);
    }

    private static String display(Molecule m) {
        return m.toFormat("cxsmiles");
    }
}
