package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class Anhydro extends Str {
    public Anhydro() {
        super();
        name = "anhydro";
    }

    /**
     * Returns a copy that keeps the locants consumed so far; a later consume replaces the copy's
     * list, not the original's.
     */
    public Str cloneMe() {
        return clone();
    }

    public Molecule createParentMolecule() {
        return null;
    }

    /**
     * Accepts only the first locant list; a second list is refused so that earlier locants are
     * never overwritten.
     */
    public boolean consume(LocantList nums, int type) {
        if (locantsBefore.hasLocant()) {
            return false;
        }

        locantsBefore = nums;
        return true;
    }

    protected void connectToParent(Str str) {
        if (!locantsBefore.hasLocant()) {
            throw new RuntimeException("Missing locants for anhydro");
        }
        // Complex locant lists hold locant pairs, and each pair is merged. Any other type must hold
        // exactly two locants.
        if (locantsBefore.getType() == LocantList.COMPLEX_LOCANTS) {
            for (Locant numI : locantsBefore.getLocantsList()) {
                ComplexLocant num = (ComplexLocant) numI;
                merge(num.getFirstLocant(), num.getSecondLocant());
            }
        } else {
            if (locantsBefore.size() != 2) {
                throw new RuntimeException("Expecting 2 locants for anhydro");
            }

            merge(locantsBefore.getLocant(0), locantsBefore.getLocant(1));
        }
    }

    private void merge(Locant num1, Locant num2) {
        // oxygen atoms at the given locants
        AtomLocant n1 = new AtomLocant(num1, 8);
        AtomLocant n2 = new AtomLocant(num2, 8);

        MolAtom a1 = parent.getAtom(n1);
        MolAtom a2 = parent.getAtom(n2);
        // Demoting a double bond on either oxygen before the merge lets the merged atom keep two
        // single bonds.
        if (a1.getBond(0).getType() == MolBond.DOUBLE) {
            a1.getBond(0).setType(MolBond.SINGLE);
        }
        if (a2.getBond(0).getType() == MolBond.DOUBLE) {
            a2.getBond(0).setType(MolBond.SINGLE);
        }
        parent.mergeAtoms(a1, a2);
    }
}
