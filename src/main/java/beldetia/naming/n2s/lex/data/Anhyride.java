/*
 * Builds an anhydride from its single substituent by taking over that child's molecule and joining
 * atoms tagged with the "ester" keyword through mergeAtoms. When there are two tagged atoms, they
 * are merged with each other. When there is one, the molecule is fused with its own copy and the
 * tagged atom is joined to its counterpart in the copy. A third tagged atom throws.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class Anhyride extends Str {
    public Anhyride() {
        super();
        name = "anhydride";
    }

    public Str cloneMe() {
        return clone();
    }

    public Molecule createParentMolecule() {
        return Util.newMolecule();
    }

    public void generate() {
        if (substituents.size() != 1) {
            throw new RuntimeException();
        }
        Str child = substituents.get(0);
        substituents = null;

        Molecule m = child.getMol();
        setMol(m); // we don't have to clone

        child.getLocantMap();

        MolAtom a1 = null;
        MolAtom a2 = null;
        for (MolAtom atom : m.getAtomArray()) {
            if (hasKeyword(atom, "ester")) {
                if (a1 == null) {
                    a1 = atom;
                } else if (a2 == null) {
                    a2 = atom;
                } else {
                    throw new RuntimeException("Too many acids in anhydride");
                }
            }
        }

        if (a2 != null) {
            mergeAtoms(a1, a2);
        } else {
            String pivotKeyword = "anhydride pivot";
            // The mark is set before cloning, so the loop can pick out a1's counterpart as the
            // marked atom other than a1.
            addLocant(a1, pivotKeyword);
            m.fuse(m.cloneMolecule());
            for (MolAtom atom : m.getAtomArray()) {
                if (hasKeyword(atom, pivotKeyword) && atom != a1) {
                    mergeAtoms(atom, a1);
                    break;
                }
            }
        }
    }
}
