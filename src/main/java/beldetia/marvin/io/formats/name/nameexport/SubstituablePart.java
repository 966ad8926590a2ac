package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;

/**
 * A part that is no skeleton of its own but carries substituents on its atoms, such as a
 * characteristic group with the substituents of its nitrogen ("dimethylamino"); each
 * substituent has a special locant ("N") or none.
 */
abstract class SubstituablePart extends Part {

    private final ArrayList<Part> substituents = new ArrayList<Part>();
    private final IntVector locants = new IntVector();
    /** The special locants of the atoms of the part, by atom of the structure. */
    private final java.util.HashMap<MolAtom, Integer> atomLocants = new java.util.HashMap<MolAtom, Integer>();

    SubstituablePart(Molecule molecule) {
        super(molecule);
    }

    SubstituablePart(MolAtom root) {
        super(root);
    }

    /**
     * Adds substituents; each takes the special locant its root atom is labelled with, if any.
     */
    void addSubstituents(Part[] parts) {
        if (parts == null) {
            return;
        }
        for (Part p : parts) {
            String el = p.root == null ? null : p.root.getExtraLabel();
            // A missing or empty extra label means no special locant (0).
            addSubstituent(p, el == null || el.length() == 0 ? 0 : Util.groupLocant(el));
        }
    }

    /**
     * Adds substituents; see {@link #addSubstituents(Part[])}.
     */
    void addSubstituents(ArrayList parts) {
        if (parts != null) {
            addSubstituents((Part[]) parts.toArray(new Part[parts.size()]));
        }
    }

    @Override
    void addSubstituent(Part part, int number) {
        // A locant set earlier by setSubstituentLocants for this root atom overrides the given
        // number.
        Integer special = part.root == null ? null : atomLocants.get(SubmoleculeBuilder.originalAtom(part.root));
        if (special != null) {
            number = special;
        }
        part.setParent(this);
        substituents.add(part);
        // MAX_VALUE means "no locant" and is stored as 0.
        locants.add(number == Integer.MAX_VALUE ? 0 : number);
        // The prefix name is cached, so any change to the substituents must clear it.
        resetPrefixName();
    }

    /**
     * Gives the substituents on an atom a locant.
     */
    void setSubstituentLocants(MolAtom atom, int locant) {
        MolAtom original = SubmoleculeBuilder.originalAtom(atom);
        // Recorded so that substituents added later on this atom take the locant too.
        atomLocants.put(original, locant);
        for (int i = 0; i < substituents.size(); i++) {
            MolAtom r = substituents.get(i).root;
            if (r != null && SubmoleculeBuilder.originalAtom(r) == original) {
                locants.set(i, locant);
            }
        }
        resetPrefixName();
    }

    int getSubstituentCount() {
        return substituents.size();
    }

    Part getSubstituent(int i) {
        return substituents.get(i);
    }

    /**
     * @return the locant of a substituent: a special locant (negative), or 0 for none
     */
    int getSubstituentLocant(int i) {
        return locants.get(i);
    }

    @Override
    void removeSubstituents(ArrayList removed) {
        // Walks backwards so that removals do not shift indexes still to be visited. locants is
        // removed in step so that it stays parallel to substituents.
        for (int i = substituents.size(); --i >= 0;) {
            if (removed.contains(substituents.get(i))) {
                substituents.remove(i);
                locants.remove(i);
            } else {
                substituents.get(i).removeSubstituents(removed);
            }
        }
    }

    @Override
    Part getRealParent(MolAtom originalAtom) {
        for (Part p : substituents) {
            Part real = p.getRealParent(originalAtom);
            if (real != null) {
                return real;
            }
        }
        return super.getRealParent(originalAtom);
    }

    @Override
    boolean complex() {
        return !substituents.isEmpty();
    }

    /**
     * @return the prefixes of the substituents in alphanumerical order with their multiplying
     *         prefixes, without locants ("dimethyl", "ethyl(methyl)")
     */
    String substituentPrefixes() {
        ArrayList<String> names = new ArrayList<String>();
        for (Part p : substituents) {
            String n = p.getPrefixName();
            // Complex prefixes, and prefixes that contain a hyphen, are enclosed so their
            // boundaries stay clear.
            if (p.complex() || n.indexOf('-') != -1) {
                n = Util.parenthesize(n);
            }
            names.add(n);
        }
        // Sorting also puts identical prefixes next to each other, which the counting below needs.
        Collections.sort(names, (x, y) -> Util.alphabeticalOrder(x, y));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size();) {
            int j = i;
            while (j < names.size() && names.get(j).equals(names.get(i))) {
                j++;
            }
            String n = names.get(i);
            // A prefix after the first is enclosed unless it already is, as in "ethyl(methyl)".
            if (sb.length() > 0 && !n.startsWith("(") && !n.startsWith("[")) {
                n = "(" + n + ")";
            }
            // Enclosed names take bis to tetrakis, which cover counts 2 to 4: two "(chloromethyl)"
            // give "bis(chloromethyl)". Simple names take Chem.greek, so two "methyl" give
            // "dimethyl".
            sb.append(j - i > 1 && n.startsWith("(") ? new String[]{"", "", "bis", "tris", "tetrakis"}[j - i]
                    : Chem.greek(j - i)).append(n);
            i = j;
        }
        return sb.toString();
    }
}
