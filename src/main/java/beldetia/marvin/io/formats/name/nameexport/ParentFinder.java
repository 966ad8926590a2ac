package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Chooses the parent among the parts of a structure (IUPAC P-44): the part with the most
 * principal characteristic groups, then rings before chains, then the senior ring or chain.
 */
class ParentFinder {

    /** Parent atoms in order of seniority, the most senior first (P-41, P-44.1.2). */
    private static final int[] ATOM_ORDER = {7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81,
            8, 16, 34, 52};

    private ParentFinder() {
    }

    /**
     * Chooses the parent among the parts not yet named and marks the principal groups next to it
     * as its suffixes.
     * @param parts the parts, null for those already named
     * @param neighbours the neighbours of each part, by part index
     * @return the parent, or null if every part is named
     */
    static Part parent(Part[] parts, TopologyAnalyser.Neighbour[][] neighbours) {
        // The lowest suffix juniority among the unnamed parts, the most senior group;
        // Integer.MAX_VALUE when no part has a suffix.
        int principal = Integer.MAX_VALUE;
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != null) {
                principal = Math.min(principal, bestJuniority(parts[i]));
            }
        }
        int best = -1;
        int bestCount = -1;
        for (int i = 0; i < parts.length; i++) {
            Part p = parts[i];
            if (p == null || !p.canBeParent()) {
                continue;
            }
            // Own principal groups, neighbouring groups of the same kind that can be suffixes, and
            // one more for a functional parent of that kind itself.
            int count = principalCount(p, principal) + neighbourCount(parts, neighbours[i], principal)
                    + (isFunctionalParent(p) && p.suffixJuniority() == principal ? 1 : 0);
            // A strictly higher count wins; on equal counts compare decides, and an equal result
            // keeps the part seen first.
            if (best == -1 || count > bestCount || count == bestCount && compare(p, parts[best]) < 0) {
                best = i;
                bestCount = count;
            }
        }
        if (best == -1) {
            // No part can be parent: the first unnamed part is returned so naming still goes on;
            // null only when every part is named.
            for (int i = 0; i < parts.length; i++) {
                if (parts[i] != null) {
                    return parts[i];
                }
            }
            return null;
        }
        if (neighbours[best] != null) {
            for (TopologyAnalyser.Neighbour n : neighbours[best]) {
                Part q = parts[n.neighbourIndex];
                if (q instanceof CharacteristicGroup && ((CharacteristicGroup) q).canBeSuffix()
                        && q.suffixJuniority() == principal) {
                    // Changes the shared Neighbour, so these groups are named as suffixes of this
                    // parent.
                    n.isSuffixOf = parts[best];
                }
            }
        }
        return parts[best];
    }

    /** a group named as parent of its own ("urea", "carbonic acid") */
    private static boolean isFunctionalParent(Part p) {
        return p instanceof CharacteristicGroup && ((CharacteristicGroup) p).group != null
                && ((CharacteristicGroup) p).group.alwaysParent;
    }

    /** the best suffix of a part: its own principal groups or itself as a group */
    private static int bestJuniority(Part p) {
        if (p instanceof CharacteristicGroup) {
            CharacteristicGroup g = (CharacteristicGroup) p;
            // A group that can not be a suffix ranks like a part with no suffix.
            return g.canBeSuffix() ? g.suffixJuniority() : Integer.MAX_VALUE;
        }
        Modifiers m = p.getModifiers();
        if (m != null && m.suffixGroups != null && !m.suffixGroups.isEmpty()) {
            // The first suffix group is taken as the part's best.
            return m.suffixGroups.get(0).suffixJuniority();
        }
        return Integer.MAX_VALUE;
    }

    private static int principalCount(Part p, int principal) {
        Modifiers m = p.getModifiers();
        if (principal == Integer.MAX_VALUE || m == null || m.suffixGroups == null) {
            return 0;
        }
        int c = 0;
        for (CharacteristicGroup g : m.suffixGroups) {
            if (g.suffixJuniority() == principal) {
                c++;
            }
        }
        return c;
    }

    private static int neighbourCount(Part[] parts, TopologyAnalyser.Neighbour[] neighbours, int principal) {
        if (neighbours == null || principal == Integer.MAX_VALUE) {
            return 0;
        }
        int c = 0;
        for (TopologyAnalyser.Neighbour n : neighbours) {
            Part q = parts[n.neighbourIndex];
            if (q instanceof CharacteristicGroup && ((CharacteristicGroup) q).canBeSuffix()
                    && !isFunctionalParent(q) && q.suffixJuniority() == principal) {
                c++;
            }
        }
        return c;
    }

    /**
     * Compares the seniority of two parts as parents: more principal groups, then the one that
     * can be a parent, a ring before a chain, then the senior ring or chain (larger, with more
     * rings, hetero atoms first).
     * @return negative if a is senior, positive if b is, 0 if they are equal
     */
    static int compare(Part a, Part b) {
        int ja = bestJuniority(a);
        int jb = bestJuniority(b);
        if (ja != jb) {
            return ja < jb ? -1 : 1;
        }
        // b minus a: a with two principal groups against b with one gives -1, a senior.
        int c = principalCount(b, jb) - principalCount(a, ja);
        if (c != 0) {
            return c;
        }
        if (a.canBeParent() != b.canBeParent()) {
            return a.canBeParent() ? -1 : 1;
        }
        // a parent hydride of hetero atoms before one of carbon ("phenylsilane", "diphenyldiazene")
        long ha = seniorSkeletalAtom(a);
        long hb = seniorSkeletalAtom(b);
        // Applies only when one part is all carbon and the parts are not both rings: in
        // "phenylsilane" the silicon part wins before rings are put before chains.
        if ((ha > 0 || hb > 0) && ha != hb && (!a.cyclic() || !b.cyclic()) && (ha == 0 || hb == 0)) {
            return ha > hb ? -1 : 1;
        }
        if (a.cyclic() != b.cyclic()) {
            return a.cyclic() ? -1 : 1;
        }
        int sa = a.parentSeniority();
        int sb = b.parentSeniority();
        if (sa != sb) {
            // The lower value is senior.
            return sa < sb ? -1 : 1;
        }
        if (a instanceof Chain && b instanceof Chain) {
            return ChainComparator.compare((Chain) a, (Chain) b);
        }
        return a.compareSeniority(b);
    }

    /** the most senior atom of the skeleton of a part that names its hetero atoms, 0 for carbon */
    private static long seniorSkeletalAtom(Part p) {
        if (!(p instanceof SimplePart) || p.originalMolecule == null) {
            return 0;
        }
        long best = 0;
        for (int i = 0; i < p.getAtomCount(); i++) {
            best = Math.max(best, atomSeniority(p.getAtom(i)));
        }
        // chalcogens (ethers, sulfanes) are no parents before carbon
        return best > atomSeniority(8) ? best : 0;
    }

    /**
     * @return the seniority of an atom as the atom a parent is built of: N, P, As, Sb, Bi, Si,
     *         Ge, Sn, Pb, B, Al, Ga, In, Tl, O, S, Se, Te, then carbon (the least); abbreviated
     *         groups above all
     */
    static long atomSeniority(MolAtom a) {
        return atomSeniority(a.getAtno());
    }

    static long atomSeniority(int atno) {
        if (atno == MolAtom.SGROUP) {
            // Above N, the most senior element.
            return ATOM_ORDER.length + 2;
        }
        for (int i = 0; i < ATOM_ORDER.length; i++) {
            if (ATOM_ORDER[i] == atno) {
                return ATOM_ORDER.length - i;
            }
        }
        // Elements not in the list score -1, below carbon, so they never raise the best score from
        // 0.
        return atno == 6 ? 0 : -1;
    }
}
