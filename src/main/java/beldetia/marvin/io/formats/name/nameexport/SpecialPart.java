package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A contracted group that the namer names as a whole, by its retained name: an amino acid residue
 * ("alanyl") or coenzyme A.
 */
class SpecialPart extends Part {

    /**
     * The atoms found, held weakly: a value that held its atom would keep the entry forever.
     */
    private static final Map<MolAtom, Boolean> FOUND = new WeakHashMap<MolAtom, Boolean>();

    private final MolAtom atom;

    private SpecialPart(MolAtom atom) {
        super(atom);
        this.atom = atom;
    }

    /**
     * Finds the special groups of a structure, so that they are named as such wherever they are
     * substituents.
     */
    static void find(Molecule m) {
        for (int i = m.getAtomCount(); --i >= 0;) {
            MolAtom a = m.getAtom(i);
            if (AminoAcid.isAminoAcid(a) || Canonicalizer.isCoA(a)) {
                synchronized (FOUND) {
                    FOUND.put(a, Boolean.TRUE);
                }
            }
        }
    }

    /**
     * @return the special group of an atom found by {@link #find(Molecule)}, or null
     */
    static SpecialPart get(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        synchronized (FOUND) {
            return FOUND.containsKey(o) ? new SpecialPart(o) : null;
        }
    }

    @Override
    String getName() {
        return Canonicalizer.isCoA(atom) ? "coenzyme A" : AminoAcid.name(atom);
    }

    @Override
    String computePrefixName() {
        if (Canonicalizer.isCoA(atom)) {
            throw new IUPACNamer.UnsupportedError("coenzyme A as substituent");
        }
        return AminoAcid.acylName(atom, root);
    }

    @Override
    int parentSeniority() {
        return Integer.MAX_VALUE;
    }

    @Override
    boolean isAminoAcid() {
        return AminoAcid.isAminoAcid(atom);
    }
}
