package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * An ether oxygen (or chalcogen) that joins two parts of a structure: one of them becomes the
 * parent, the other its ether substituent ("phenoxy").
 */
class EtherParent extends Part {

    private final int atno;
    private final Part b1;
    private final Part b2;
    private final MolAtom o;
    private Part substituent;

    /**
     * @param m the structure of the ether atom
     * @param root the atom the ether atom was reached from, or null
     * @param atno the element of the ether atom
     * @param b1 the part on one side
     * @param b2 the part on the other side
     * @param o the ether atom
     */
    EtherParent(Molecule m, MolAtom root, int atno, Part b1, Part b2, MolAtom o) {
        super(root);
        this.originalMolecule = m;
        this.atno = atno;
        this.b1 = b1;
        this.b2 = b2;
        this.o = SubmoleculeBuilder.originalAtom(o);
    }

    /**
     * Makes the part on the other side of the ether atom from the parent a substituent bonded at
     * its atom next to the ether atom.
     */
    @Override
    void setParent(Part parent) {
        super.setParent(parent);
        // A parent that is neither side part leaves the choice of the substituent side unchanged.
        if (parent != b1 && parent != b2) {
            return;
        }
        Part other = parent == b1 ? b2 : b1;
        // Setting the same parent again returns here, so the radical atom and ending are set only
        // once.
        if (substituent == other) {
            return;
        }
        substituent = other;
        other.setParent(this);
        // Takes the first ligand of the ether atom, from the last bond down, that maps into the
        // other part; that atom becomes its radical atom.
        for (int i = o.getBondCount(); --i >= 0;) {
            MolAtom l = o.getLigand(i);
            MolAtom local = other.originalMolecule == null ? null
                    : SubmoleculeBuilder.localAtom(l, other.originalMolecule);
            if (local == null) {
                continue;
            }
            other.radical = local;
            if (other instanceof SimplePart) {
                SimplePart sp = (SimplePart) other;
                // A SimplePart carries the ending on one atom index of its own structure; other
                // parts take it for the whole part.
                sp.modifiers.setEnding(other.originalMolecule.indexOf(local), Chem.substituentEnding[1]);
            } else {
                other.setEnding(Chem.substituentEnding[1]);
            }
            break;
        }
        // The prefix name depends on the substituent chosen above.
        resetPrefixName();
    }

    /**
     * @return the part named as the ether substituent
     */
    Part getSubstituent() {
        return substituent;
    }

    @Override
    String getName() {
        if (substituent == null) {
            // Until setParent picks a side, there is no substituent to name.
            throw new IUPACNamer.Failure("ether without parent");
        }
        String p = substituent.getPrefixName();
        switch (atno) {
            case 8:
                return EtherSubstituent.oxyName(p);
            case 16:
                return (substituent.complex() ? Util.parenthesize(p) : p) + "sulfanyl";
            case 34:
                return (substituent.complex() ? Util.parenthesize(p) : p) + "selanyl";
            default:
                throw new IUPACNamer.UnsupportedError("ether of element " + atno);
        }
    }

    @Override
    boolean complex() {
        if (substituent == null) {
            return false;
        }
        String p = substituent.getPrefixName();
        // For oxygen, a prefix that is only followed by "oxy" ("pentyloxy") counts as complex;
        // contracted ("methoxy") or parenthesized forms do not.
        return substituent.complex() || atno != 8 || EtherSubstituent.oxyName(p).startsWith(p);
    }

    @Override
    int parentSeniority() {
        // The largest int, above the values of the fused and spiro ring parts.
        return Integer.MAX_VALUE;
    }

    @Override
    Part getRealParent(MolAtom originalAtom) {
        if (substituent != null) {
            // An atom inside the substituent resolves to the substituent's own part first.
            Part p = substituent.getRealParent(originalAtom);
            if (p != null) {
                return p;
            }
        }
        return super.getRealParent(originalAtom);
    }
}
