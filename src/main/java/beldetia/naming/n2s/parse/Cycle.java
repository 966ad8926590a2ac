/*
 * Describes a monocyclic ring of a given length, built from one element or alternating between
 * two, with locant n mapped to atom index n-1. getAtomInCore resolves locants on the parent
 * molecule, and setDefaultBondLocants proposes bond positions when none are given.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Cycle extends Str {
    private int length;
    private int atom1;
    /**
     * A value of 0 or less gives a single-element ring; only positive values switch on
     * alternation.
     */
    private int atom2 = -1;

    Cycle(final int length, final int i1, final int i2) {
        super();
        name = "cycle";
        name += "(";
        name += length;
        name += ")";
        this.length = length;
        atom1 = i1;
        atom2 = i2;
    }

    @Override
    public boolean isCyclic() {
        return true;
    }

    @Override
    public Str cloneMe() {
        return clone();
    }

    @Override
    public Molecule createParentMolecule() {
        final Molecule mol = Util.newMolecule();
        int bt;
        // Every ring bond, including the closing one, gets type 4 under a FusedStr parent and type
        // 1 otherwise.
        if (getParent() instanceof FusedStr) {
            bt = 4;
        } else {
            bt = 1;
        }
        // With atom2 > 0, even positions get atom1 and odd positions get atom2, so length 6 gives
        // atom1, atom2, atom1, atom2, atom1, atom2. Only atom 0 is tagged "def". Each atom after
        // the first bonds to the previous one, and the last atom also bonds back to atom 0 to
        // close the ring.
        for (int i = 0; i < length; i++) {
            int atno;
            if (atom2 > 0) {
                if (i % 2 == 0) {
                    atno = atom1;
                } else {
                    atno = atom2;
                }
            } else {
                atno = atom1;
            }
            final MolAtom ma = new MolAtom(atno);
            if (i == 0) {
                setLocant(ma, "def");
            }
            mol.add(ma);
            if (i > 0) {
                mol.add(new MolBond(mol.getAtom(i - 1), ma, bt));
            }
            if (i == length - 1) {
                mol.add(new MolBond(mol.getAtom(0), ma, bt));
            }
        }
        return mol;
    }

    @Override
    public MolAtom getAtomInCore(final Locant loc) {
        // A null locant means locant 1. In a ring of length 6, locant 6 gives atom index 5, while
        // locant 7 or 0 gives null.
        int val;
        if (loc == null) {
            val = 1;
        } else {
            val = loc.getSimpleValue();
        }
        if (val >= 1 && val <= length) {
            return getParentMol().getAtom(val - 1);
        } else {
            return null;
        }
    }

    @Override
    public boolean acceptsAne() {
        return true;
    }

    /**
     * Generates default bond locants and stores them in the given list.
     *
     * @param ll the list which is filled with bond locants
     * @param val number of bond locants needed
     */
    @Override
    protected void setDefaultBondLocants(final LocantList ll, final int val) {
        // When val bonds fill every other ring position, locants 1, 3, 5, … are offered; for
        // example, val 3 in length 6 gives 1, 3, 5. A request for a single bond also offers locant
        // 1.
        if (val * 2 == length) {
            for (int i = 0; i < val; i++) {
                ll.tryAddLocant(new SimpleLocant(i * 2 + 1));
            }
        }
        if (val == 1) {
            ll.tryAddLocant(Locant.One);
        }
    }
}
