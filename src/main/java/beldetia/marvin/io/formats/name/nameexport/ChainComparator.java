package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * The seniority of chains as parents (IUPAC P-44.1 and P-44.3): the greater number of principal
 * characteristic groups, then the greater number of skeletal atoms, multiple bonds, double bonds,
 * substituents, then the lower locants of suffixes, multiple bonds and prefixes.
 */
class ChainComparator {

    private ChainComparator() {
    }

    /**
     * Compares two chain candidates found in an acyclic structure.
     * @param candidate the atoms of the candidate (the first nAtoms)
     * @param princ the best candidate so far
     * @return negative if the candidate is senior, 0 if they tie
     */
    static int compare(MolAtom[] candidate, int nAtoms, MolAtom[] princ, Acyclic a) {
        // Each seniority array holds the best suffix juniority on the chain and how many chain
        // atoms carry it. A lower juniority is more senior.
        int[] s1 = seniority(candidate, nAtoms, a);
        int[] s2 = seniority(princ, princ.length, a);
        // A candidate with a more senior principal group wins before any count or length is looked
        // at.
        if (s1[0] != s2[0]) {
            return s1[0] < s2[0] ? -1 : 1;
        }
        // When both chains have no principal group, the count means nothing and is skipped.
        // Otherwise more groups make the candidate senior, so s2 - s1 is negative.
        if (s1[0] != Integer.MAX_VALUE && s1[1] != s2[1]) {
            return s2[1] - s1[1];
        }
        // Zero for carbon chains, so any chain holding an atom ranked above oxygen beats every
        // carbon chain.
        long h1 = seniorAtom(candidate, nAtoms);
        long h2 = seniorAtom(princ, princ.length);
        if (h1 != h2) {
            // a hydride of N, P, Si, ... before a carbon chain ("methoxydimethylsilane")
            return h1 > h2 ? -1 : 1;
        }
        // The longer chain is senior. For example, 5 atoms against 4 gives 4 - 5 = -1.
        if (nAtoms != princ.length) {
            return princ.length - nAtoms;
        }
        // Type 0 counts every non-single bond. Double bonds are counted alone only to break a tie.
        int c = multipleBonds(princ, princ.length, 0) - multipleBonds(candidate, nAtoms, 0);
        if (c == 0) {
            c = multipleBonds(princ, princ.length, MolBond.DOUBLE) - multipleBonds(candidate, nAtoms, MolBond.DOUBLE);
        }
        if (c == 0) {
            // More substituents make the candidate senior, so the result is negative.
            c = branchCount(princ, princ.length, a) - branchCount(candidate, nAtoms, a);
        }
        return c;
    }

    /**
     * The best suffix seniority (lowest juniority) of the groups on the chain and the number of
     * chain atoms that have it: the groups found by the group search and the groups of one atom.
     */
    private static int[] seniority(MolAtom[] ch, int n, Acyclic a) {
        int[] cmp = a.chainSeniority(ch, n);
        // A charged one-atom candidate is judged by the group search alone. Its one-atom groups
        // are not added.
        if (n == 1 && ch[0].getCharge() != 0) {
            return cmp;
        }
        for (int i = 0; i < n; i++) {
            MolAtom atom = ch[i];
            int best = Integer.MAX_VALUE;
            for (int j = atom.getBondCount(); --j >= 0;) {
                MolAtom l = atom.getLigand(j);
                // Skip the attachment to the root, neighbours on the chain itself and hydrogens.
                // Only real branches can carry a group.
                if (l == a.root || onChain(l, ch, n) || l.getAtno() == 1) {
                    continue;
                }
                if (SimpleGroup.isGroup(l) || SimpleGroup.isGroup2(l)) {
                    int s = SimpleGroup.create(atom, l).suffixJuniority();
                    // Negative juniorities are skipped, since they cannot count as a suffix.
                    if (s >= 0 && s < best) {
                        best = s;
                    }
                }
            }
            if (best == Integer.MAX_VALUE) {
                continue;
            }
            // Each chain atom counts once, with its best group. A better group resets the count to
            // 1.
            if (best < cmp[0]) {
                cmp[0] = best;
                cmp[1] = 1;
            } else if (best == cmp[0]) {
                cmp[1]++;
            }
        }
        return cmp;
    }

    /** the seniority of the most senior atom of a chain that is no chalcogen, 0 for carbon */
    private static long seniorAtom(MolAtom[] ch, int n) {
        long best = 0;
        for (int i = 0; i < n; i++) {
            best = Math.max(best, ParentFinder.atomSeniority(ch[i]));
        }
        // Only values above oxygen's count. Anything at or below it gives 0, the same as carbon.
        return best > ParentFinder.atomSeniority(8) ? best : 0;
    }

    private static boolean onChain(MolAtom x, MolAtom[] ch, int n) {
        for (int i = 0; i < n; i++) {
            if (ch[i] == x) {
                return true;
            }
        }
        return false;
    }

    private static int multipleBonds(MolAtom[] ch, int n, int type) {
        int c = 0;
        for (int i = 1; i < n; i++) {
            MolBond b = ch[i - 1].getBondTo(ch[i]);
            // A missing bond between consecutive atoms counts as single, so it is never a multiple
            // bond.
            int t = b == null ? MolBond.SINGLE : b.getType();
            if (t != MolBond.SINGLE && (type == 0 || t == type)) {
                c++;
            }
        }
        return c;
    }

    private static int branchCount(MolAtom[] ch, int n, Acyclic a) {
        int c = 0;
        for (int i = 0; i < n; i++) {
            // Works on the original atoms, so the ligands come from the whole molecule. Chain
            // membership is tested both as local and as original atoms.
            MolAtom atom = SubmoleculeBuilder.originalAtom(ch[i]);
            for (int j = atom.getBondCount(); --j >= 0;) {
                MolAtom l = atom.getLigand(j);
                if (l.getAtno() != 1 && !onChain(l, ch, n) && !onChainOriginal(l, ch, n)
                        && l != SubmoleculeBuilder.originalAtom(a.root)) {
                    c++;
                }
            }
        }
        return c;
    }

    private static boolean onChainOriginal(MolAtom x, MolAtom[] ch, int n) {
        for (int i = 0; i < n; i++) {
            if (SubmoleculeBuilder.originalAtom(ch[i]) == x) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares two chains built with their branches by the rule of lowest locants: of the
     * principal groups and free valence, of multiple bonds, of double bonds, of all prefixes, of
     * the prefix cited first.
     * @return negative if the first chain is senior
     */
    static int compare(Chain c1, Chain c2) {
        // The chain with more substituents is senior, giving a negative result.
        int c = c2.modifiers.getNumberOfSubstituents() - c1.modifiers.getNumberOfSubstituents();
        if (c != 0) {
            return c;
        }
        int[][] l1 = c1.modifiers.locantSets(c1.bestNumberings(true)[0][1]);
        int[][] l2 = c2.modifiers.locantSets(c2.bestNumberings(true)[0][1]);
        for (int i = 0; i < l1.length && c == 0; i++) {
            // The last locant set is compared point by point. The earlier ones are compared as
            // sets.
            c = i == l1.length - 1 ? Util.pointToPointComparison(l1[i], l2[i]) : Util.setComparison(l1[i], l2[i]);
        }
        if (c == 0) {
            // The final tie-break is the alphabetical order of the prefix names.
            c = c1.getPrefixName().compareTo(c2.getPrefixName());
        }
        return c;
    }
}
