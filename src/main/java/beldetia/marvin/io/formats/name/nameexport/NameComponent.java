package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;

/**
 * A component of a spiro ring assembly: a ring system named on its own, with its numberings and
 * its spiro atoms.
 */
class NameComponent implements Comparable<NameComponent> {

    /** The ring system as a part of its own. */
    SimplePart part;
    /** The name of the ring system ("cyclohexane", "naphthalene"). */
    String name;
    /** The numberings the ring system allows: descriptor, locant of each atom. */
    int[][][] results;
    /** The spiro atoms, as atoms of the ring system, in the order they were added. */
    IntVector localSpiroAtoms = new IntVector();
    /** For each spiro atom, the index of the component on its other side, or -1. */
    IntVector partners = new IntVector();
    /** The atoms of the ring system in the spiro assembly. */
    int[] atomIndexMap;
    /**
     * The chosen numbering and descriptor; cleared whenever a spiro atom is added.
     */
    private int[][] chosen;

    NameComponent(SimplePart part, int[] atomIndexMap) {
        this.part = part;
        this.atomIndexMap = atomIndexMap;
        // The numberings are fixed here; spiro atoms added later only change which of them is
        // chosen.
        this.results = part.bestNumberings(false);
        this.name = part.getName();
    }

    /**
     * Adds a spiro atom, given as atom of the spiro assembly.
     */
    void addSpiroAtom(int atom) {
        addSpiroAtom(atom, -1);
    }

    /**
     * Adds a spiro atom, given as atom of the spiro assembly, shared with another component.
     */
    void addSpiroAtom(int atom, int partner) {
        // The atom is mapped to its index in the ring system through atomIndexMap.
        int local = Util.indexOf(atom, atomIndexMap);
        if (local == -1) {
            throw new IUPACNamer.Failure("spiro atom outside its component");
        }
        localSpiroAtoms.add(local);
        partners.add(partner);
        chosen = null;
    }

    /**
     * @return the numbering of the ring system that gives its spiro atoms the lowest locants, in
     *         the order they were added
     */
    int[] getNumbering() {
        return getNumbering(false);
    }

    /**
     * @param recompute true to choose the numbering anew (after spiro atoms were added)
     */
    int[] getNumbering(boolean recompute) {
        if (chosen == null || recompute) {
            // Only a strictly lower set of spiro locants replaces the current choice, so on ties
            // the earliest numbering wins; results must not be empty.
            chosen = results[0];
            for (int[][] r : results) {
                if (Util.pointToPointComparison(spiroLocants(r[1]), spiroLocants(chosen[1])) < 0) {
                    chosen = r;
                }
            }
        }
        return chosen[1];
    }

    /**
     * @return the descriptor of the chosen numbering
     */
    int[] getDescriptor() {
        getNumbering();
        return chosen[0];
    }

    private int[] spiroLocants(int[] numbering) {
        int[] l = new int[localSpiroAtoms.size()];
        for (int i = 0; i < l.length; i++) {
            // Locants follow the order the spiro atoms were added, not their size, so that order
            // decides the point-by-point comparison.
            l[i] = numbering[localSpiroAtoms.get(i)];
        }
        return l;
    }

    /**
     * @return the name of the component; with the spiro atoms, the name and their locants
     */
    String getFullName(boolean withSpiroLocants) {
        if (!withSpiroLocants) {
            return name;
        }
        int[] l = spiroLocants(getNumbering());
        StringBuilder sb = new StringBuilder(name);
        for (int x : l) {
            // Each spiro locant is added after a comma, as in "cyclohexane,1".
            sb.append(',').append(Util.locant(x));
        }
        return sb.toString();
    }

    /**
     * Orders components alphanumerically by name, then by the locants of their spiro atoms.
     */
    public int compareTo(NameComponent o) {
        int c = Util.alphabeticalOrder(name, o.name);
        if (c != 0) {
            return c;
        }
        // May choose and cache a numbering on either component as a side effect.
        return Util.setComparison(spiroLocants(getNumbering()), o.spiroLocants(o.getNumbering()));
    }
}
