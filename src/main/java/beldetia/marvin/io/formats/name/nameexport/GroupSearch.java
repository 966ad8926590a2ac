package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the characteristic groups of the {@link GroupDictionary} in a structure, group after group
 * in the order of the dictionary, each match once per set of atoms.
 */
class GroupSearch {

    private final Molecule m;
    private final List<GroupDictionary.Structure> groups;
    /**
     * Starts before the first group, so the first findNext searches group 0.
     */
    private int groupIndex = -1;
    private final ArrayList<int[]> found = new ArrayList<int[]>();
    private int foundIndex;
    private int[] match;
    private int root;

    /**
     * @param m the structure searched
     */
    GroupSearch(Molecule m) {
        this.m = m;
        this.groups = GroupDictionary.getStructures();
    }

    /**
     * Moves to the next match.
     * @return false when there are no more matches
     */
    boolean findNext() {
        // Searches group after group until one has a match left; groups without matches are passed
        // over. Clearing found means duplicates are only looked for within one group.
        while (foundIndex >= found.size()) {
            if (++groupIndex >= groups.size()) {
                return false;
            }
            found.clear();
            foundIndex = 0;
            search(groups.get(groupIndex).query);
        }
        match = found.get(foundIndex++);
        // The root is found once per match and kept for getMatchRoot.
        root = findRoot(getMatch(), match);
        return true;
    }

    /**
     * @return the group matched
     */
    GroupDictionary.Structure getMatch() {
        return groups.get(groupIndex);
    }

    /**
     * @return the query of the group matched
     */
    Molecule getQuery() {
        return getMatch().query;
    }

    /**
     * @return the atoms of the structure matched, by query atom
     */
    int[] getMatchedAtoms() {
        return match;
    }

    /**
     * @return the first matched atom
     */
    int getMatchStart() {
        return match[0];
    }

    /**
     * @return the atom of the parent that the group is on: the first matched atom itself for a
     *         group whose carbon is in the parent, else its neighbour outside the match (the one
     *         with the most carbons behind it), or -1 if it has none
     */
    int getMatchRoot() {
        return root;
    }

    private int findRoot(GroupDictionary.Structure s, int[] map) {
        // For such a group the first matched atom is itself the parent atom.
        if (s.eatCarbon) {
            return map[0];
        }
        MolAtom start = m.getAtom(map[0]);
        int best = -1;
        // Starts at -1, so a neighbour with no carbons behind it is still taken.
        int bestSize = -1;
        for (int i = 0; i < start.getBondCount(); i++) {
            MolAtom l = start.getLigand(i);
            int li = m.indexOf(l);
            // Hydrogens and atoms of the match are never the root.
            if (l.getAtno() == 1 || Util.indexOf(li, map) != -1) {
                continue;
            }
            int size = carbonsBehind(l, start, map);
            // Strictly greater: on a tie the earlier neighbour in bond order is kept.
            if (size > bestSize) {
                best = li;
                bestSize = size;
            }
        }
        return best;
    }

    /** counts the carbons reachable from an atom without passing the match */
    private int carbonsBehind(MolAtom a, MolAtom from, int[] map) {
        // Matched atoms are marked seen first, so the walk never crosses the group. The start atom
        // counts too: behind an ethyl neighbour the result is 2.
        boolean[] seen = new boolean[m.getAtomCount()];
        for (int x : map) {
            seen[x] = true;
        }
        IntVector stack = new IntVector();
        stack.add(m.indexOf(a));
        seen[m.indexOf(a)] = true;
        int n = 0;
        while (stack.size() > 0) {
            MolAtom b = m.getAtom(stack.removeLast());
            if (b.getAtno() == 6) {
                n++;
            }
            for (int i = 0; i < b.getBondCount(); i++) {
                int li = m.indexOf(b.getLigand(i));
                // Ligands not in m give -1 and are not followed.
                if (li >= 0 && !seen[li]) {
                    seen[li] = true;
                    stack.add(li);
                }
            }
        }
        return n;
    }

    // ------------------------------------------------------------------ matching

    private void search(Molecule q) {
        // One map is filled in place during the search; each full match is cloned before it is
        // stored.
        int[] map = new int[q.getAtomCount()];
        boolean[] used = new boolean[m.getAtomCount()];
        for (int i = 0; i < m.getAtomCount(); i++) {
            // Query atom 0 is tried on every atom of the structure.
            if (atomMatches(q.getAtom(0), m.getAtom(i))) {
                map[0] = i;
                used[i] = true;
                extend(q, 1, map, used);
                used[i] = false;
            }
        }
    }

    /** maps query atom k, a neighbour of an atom mapped before, in each possible way */
    private void extend(Molecule q, int k, int[] map, boolean[] used) {
        if (k == q.getAtomCount()) {
            // A full mapping is kept only if its outside bonds are single, its atom set is new,
            // and, for onCarbon groups, its first atom has only carbon or hydrogen outside the
            // match.
            if (extraBondsSingle(q, map) && isNewAtomSet(map) && (!groups.get(groupIndex).onCarbon
                    || onCarbon(m.getAtom(map[0]), map))) {
                found.add(map.clone());
            }
            return;
        }
        MolAtom qa = q.getAtom(k);
        // the query atom's neighbour with a lower index, already mapped
        int prev = -1;
        // Query atoms have to be ordered so that each one after the first bonds to one before it;
        // otherwise a Failure is thrown.
        for (int i = 0; i < qa.getBondCount(); i++) {
            int j = q.indexOf(qa.getLigand(i));
            if (j < k) {
                prev = j;
                break;
            }
        }
        if (prev == -1) {
            throw new IUPACNamer.Failure("group query not connected in order");
        }
        MolAtom anchor = m.getAtom(map[prev]);
        for (int i = 0; i < anchor.getBondCount(); i++) {
            MolAtom b = anchor.getLigand(i);
            int bi = m.indexOf(b);
            if (bi < 0 || used[bi] || !atomMatches(qa, b)) {
                continue;
            }
            map[k] = bi;
            // All bonds to earlier query atoms are checked, not only the one to the anchor, so
            // ring bonds in the query must match too.
            if (bondsMatch(q, k, map)) {
                used[bi] = true;
                extend(q, k + 1, map, used);
                used[bi] = false;
            }
        }
    }

    /** the bonds of query atom k to the query atoms mapped before are in the structure */
    private boolean bondsMatch(Molecule q, int k, int[] map) {
        MolAtom qa = q.getAtom(k);
        for (int i = 0; i < qa.getBondCount(); i++) {
            int j = q.indexOf(qa.getLigand(i));
            if (j >= k) {
                continue;
            }
            MolBond b = m.getAtom(map[k]).getBondTo(m.getAtom(map[j]));
            // Bond types must be equal; ligand i and bond i of the query atom are taken as
            // belonging together.
            if (b == null || b.getType() != qa.getBond(i).getType()) {
                return false;
            }
        }
        return true;
    }

    private static boolean atomMatches(MolAtom qa, MolAtom a) {
        int atno = a.getAtno();
        switch (qa.getAtno()) {
            case MolAtom.LIST:
                return Util.contains(qa.getList(), atno);
            case MolAtom.ANY:
                // ANY matches every element but hydrogen.
                return atno != 1;
            default:
                return qa.getAtno() == atno;
        }
    }

    /** the atom's neighbours outside the match, in the whole structure, are carbons */
    private boolean onCarbon(MolAtom a, int[] map) {
        // Checked in the whole structure, so neighbours that are not in m count as well.
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        for (int i = 0; i < o.getBondCount(); i++) {
            MolAtom l = o.getLigand(i);
            int li = m.indexOf(SubmoleculeBuilder.localAtom(l, m));
            // A neighbour not in m (li < 0) is outside the match; only hydrogen or carbon may be
            // there.
            if (l.getAtno() != 1 && l.getAtno() != 6 && (li < 0 || Util.indexOf(li, map) == -1)) {
                return false;
            }
        }
        return true;
    }

    /** the bonds of matched atoms to atoms outside the match are single */
    private boolean extraBondsSingle(Molecule q, int[] map) {
        for (int k = 0; k < map.length; k++) {
            MolAtom a = m.getAtom(map[k]);
            for (int i = 0; i < a.getBondCount(); i++) {
                // A matched atom with a double bond to an atom outside the match rejects the
                // match.
                if (Util.indexOf(m.indexOf(a.getLigand(i)), map) == -1
                        && a.getBond(i).getType() != MolBond.SINGLE) {
                    return false;
                }
            }
        }
        return true;
    }

    /** a match of the same atoms found before (the query mapped another way) is left out */
    private boolean isNewAtomSet(int[] map) {
        for (int[] f : found) {
            // Only earlier matches with the same first atom are compared, so the same atoms with
            // another first atom count as new.
            if (f[0] != map[0]) {
                continue;
            }
            boolean same = true;
            for (int x : map) {
                if (Util.indexOf(x, f) == -1) {
                    same = false;
                    break;
                }
            }
            if (same) {
                return false;
            }
        }
        return true;
    }
}
