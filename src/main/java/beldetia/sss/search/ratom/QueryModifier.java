package beldetia.sss.search.ratom;

import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SearchOptions;
import beldetia.sss.search.SearchUtil;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Searches a query with undefined R-atoms that match groups: the R atoms are taken out of the
 * query ({@link #modify(Molecule, int[])}), the rest is searched, and each hit of the rest is
 * extended to group hits ({@link #extendHitToGroups}). The group of an R atom is the substituent
 * of the target that starts at an unmatched neighbour of the target atom of the query atom that
 * the R atom is bonded to: the unmatched atoms reached from it without passing a matched atom.
 * The undefined R-atom option says what an R atom may match: 2 a group of heavy atoms, 3 also a
 * hydrogen, 4 also nothing. R atoms on the same query atom take different substituents; with
 * the group order kept, R atoms of one R-group on one atom take them in increasing order only.
 * In a full search every substituent of the hit must be taken by an R atom.
 */
public class QueryModifier {

    /**
     * Must agree with RATOM in LigandHandler.
     */
    private static final int RATOM = 134;

    private boolean keepGroupOrder = false;
    /**
     * Defaults to option 2: groups of heavy atoms only.
     */
    private int undefinedRAtom = 2;
    private boolean fullSearch = false;
    private Molecule origQuery;
    private int[] modToOrig;
    private int[] origToMod;
    private int[] rAtoms;
    private int[] rNeighbour;
    private Molecule target;
    private boolean[] excludedTarget;

    /**
     * Keeps the groups of R atoms of one R-group on one atom in increasing order.
     * @param keepGroupOrder true to keep the order
     */
    public void setKeepGroupOrder(boolean keepGroupOrder) {
        this.keepGroupOrder = keepGroupOrder;
    }

    /**
     * Sets the options of the search.
     * @param options the options (their undefined R-atom matching is read)
     * @param fullSearch true in a full structure search
     */
    public void setSearchOptions(SearchOptions options, boolean fullSearch) {
        this.undefinedRAtom = options.getUndefinedRAtom();
        this.fullSearch = fullSearch;
    }

    /**
     * Sets the target.
     * @param mol the target
     * @param exclude target atoms left out of the search, may be null
     */
    public void setTarget(Molecule mol, int[] exclude) {
        target = mol;
        // Must be called before extendHitToGroups. Exclusion indexes outside the target are
        // ignored.
        excludedTarget = new boolean[mol.getAtomCount()];
        if (exclude != null) {
            for (int e : exclude) {
                if (e >= 0 && e < excludedTarget.length) {
                    excludedTarget[e] = true;
                }
            }
        }
    }

    /** @return the query as given to {@link #modify(Molecule, int[])} */
    public Molecule getOrigQuery() {
        return origQuery;
    }

    /**
     * Takes the undefined R atoms out of a query.
     * @param query the query
     * @param exclude query atoms left out of the search, may be null
     * @return the query without its undefined R atoms
     */
    public Molecule modify(Molecule query, int[] exclude) {
        origQuery = query;
        RgMolecule rg = query instanceof RgMolecule ? (RgMolecule) query : null;
        int n = query.getAtomCount();
        Molecule mod = query.cloneMolecule();
        origToMod = new int[n];
        List<Integer> rs = new ArrayList<Integer>();
        List<MolAtom> remove = new ArrayList<MolAtom>();
        for (int i = 0; i < n; i++) {
            if (SearchUtil.isUndefinedRAtom(query.getAtom(i), rg)) {
                rs.add(i);
                // Collected first and removed afterwards, so that index i names the same atom in
                // query and mod throughout the scan.
                remove.add(mod.getAtom(i));
            }
        }
        for (MolAtom a : remove) {
            mod.removeAtom(a);
        }
        modToOrig = new int[mod.getAtomCount()];
        // Example: R atoms at 1 and 3 of five atoms give origToMod {0,-1,1,-1,2} and modToOrig
        // {0,2,4}.
        for (int i = 0, k = 0; i < n; i++) {
            origToMod[i] = rs.contains(i) ? -1 : k;
            if (origToMod[i] >= 0) {
                modToOrig[k++] = i;
            }
        }
        rAtoms = new int[rs.size()];
        rNeighbour = new int[rs.size()];
        for (int k = 0; k < rAtoms.length; k++) {
            rAtoms[k] = rs.get(k);
            MolAtom r = query.getAtom(rAtoms[k]);
            // Only the first neighbour anchors the R atom. An R atom with no bond gets -1, so it
            // can only match nothing.
            rNeighbour[k] = r.getBondCount() > 0 ? query.indexOf(r.getLigand(0)) : -1;
        }
        return mod;
    }

    /**
     * Maps query atom indexes to the indexes of the modified query.
     * @param exclude query atom indexes, may be null
     * @return the indexes in the modified query (R atoms dropped), null if null was given
     */
    public int[] modify(int[] exclude) {
        if (exclude == null) {
            return null;
        }
        int[] r = new int[exclude.length];
        int k = 0;
        for (int e : exclude) {
            // R atoms and out-of-range indexes are dropped, so the result can be shorter than
            // exclude, or empty.
            if (e >= 0 && e < origToMod.length && origToMod[e] >= 0) {
                r[k++] = origToMod[e];
            }
        }
        return Arrays.copyOf(r, k);
    }

    /**
     * Extends a hit of the modified query to the group hits of the query and stores them.
     * @param store where the group hits go
     * @param hit a hit of the modified query
     */
    public void extendHitToGroups(HeavyMatchFirstSorter store, SearchHit hit) {
        int[] single = hit.getSingleHit();
        int n = origQuery.getAtomCount();
        boolean[] matched = new boolean[target.getAtomCount()];
        int[] origHit = new int[n];
        Arrays.fill(origHit, -1);
        // single is indexed by modified query atoms. R atoms keep -1 in origHit until groups are
        // assigned.
        for (int m = 0; m < single.length && m < modToOrig.length; m++) {
            origHit[modToOrig[m]] = single[m];
            if (single[m] >= 0 && single[m] < matched.length) {
                matched[single[m]] = true;
            }
        }
        // the substituents of each R atom: unmatched neighbours of its anchor's target atom
        List<List<int[]>> choices = new ArrayList<List<int[]>>();
        for (int k = 0; k < rAtoms.length; k++) {
            List<int[]> c = new ArrayList<int[]>();
            int q = rNeighbour[k];
            int t = q >= 0 ? origHit[q] : -1;
            if (t >= 0) {
                MolAtom ta = target.getAtom(t);
                for (int b = 0; b < ta.getBondCount(); b++) {
                    int s = target.indexOf(ta.getLigand(b));
                    // Matched and excluded atoms never start a substituent.
                    if (matched[s] || excludedTarget[s]) {
                        continue;
                    }
                    int[] group = substituent(s, matched);
                    // A lone explicit hydrogen is offered only from option 3 on.
                    boolean h = group.length == 1 && target.getAtom(s).getAtno() == 1;
                    if (!h || undefinedRAtom >= 3) {
                        c.add(group);
                    }
                }
                if (undefinedRAtom >= 3 && ta.getImplicitHcount() > 0) {
                    c.add(new int[0]); // an implicit hydrogen
                }
            }
            // The empty array for an implicit hydrogen is always added last, so checking the last
            // choice is enough.
            boolean hydrogen = !c.isEmpty() && c.get(c.size() - 1).length == 0;
            // Nothing (null) would give the same empty group as an implicit hydrogen, so it is
            // added only when no hydrogen choice is there. An R atom whose anchor is unmatched can
            // only take nothing.
            if ((undefinedRAtom == 4 || t < 0) && !hydrogen) {
                c.add(null); // nothing, the same group hit as an implicit hydrogen
            }
            choices.add(c);
        }
        assign(store, origHit, choices, 0, new int[rAtoms.length][], matched);
    }

    private void assign(HeavyMatchFirstSorter store, int[] origHit, List<List<int[]>> choices,
            int k, int[][] chosen, boolean[] matched) {
        if (k == rAtoms.length) {
            // In a full search, assignments that leave a heavy atom uncovered are dropped before
            // any group hit is built.
            if (fullSearch && !coversAll(origHit, chosen)) {
                return;
            }
            int[][] groupHit = new int[origHit.length][];
            for (int i = 0; i < origHit.length; i++) {
                // Ordinary query atoms with no target atom get an empty group.
                groupHit[i] = origHit[i] >= 0 ? new int[] {origHit[i]} : new int[0];
            }
            for (int j = 0; j < rAtoms.length; j++) {
                groupHit[rAtoms[j]] = chosen[j] == null ? new int[0] : chosen[j];
            }
            store.push(groupHit);
            return;
        }
        // An R atom with no choices ends the recursion, so the hit gives no group hits at all.
        for (int[] g : choices.get(k)) {
            if (g != null && g.length > 0 && taken(g, chosen, k)) {
                continue;
            }
            // Below option 4, each implicit hydrogen of the anchor atom can be taken by one R atom
            // only. With option 4 an empty group may also stand for nothing, so it is not counted
            // against the hydrogens.
            if (g != null && g.length == 0 && undefinedRAtom < 4 && hydrogensTaken(k, chosen)
                    >= target.getAtom(origHit[rNeighbour[k]]).getImplicitHcount()) {
                continue;
            }
            if (keepGroupOrder && g != null && !inOrder(k, g, chosen)) {
                continue;
            }
            chosen[k] = g;
            assign(store, origHit, choices, k + 1, chosen, matched);
        }
        // Clears this level's choice once all its choices are tried.
        chosen[k] = null;
    }

    /** The implicit hydrogens taken by earlier R atoms on the same query atom as R atom k. */
    private int hydrogensTaken(int k, int[][] chosen) {
        int n = 0;
        for (int j = 0; j < k; j++) {
            if (rNeighbour[j] == rNeighbour[k] && chosen[j] != null && chosen[j].length == 0) {
                n++;
            }
        }
        return n;
    }

    /** Whether an earlier R atom took a group that shares an atom with g. */
    private static boolean taken(int[] g, int[][] chosen, int k) {
        for (int j = 0; j < k; j++) {
            // Groups are whole connected sets of unmatched atoms in index order, so two groups
            // that overlap are identical; testing g[0] is therefore enough.
            if (chosen[j] != null && chosen[j].length > 0 && chosen[j][0] == g[0]) {
                return true;
            }
            if (chosen[j] != null) {
                for (int a : chosen[j]) {
                    if (a == g[0]) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** R atoms of one R-group on one atom take groups in increasing order of their first atom. */
    private boolean inOrder(int k, int[] g, int[][] chosen) {
        MolAtom r = origQuery.getAtom(rAtoms[k]);
        for (int j = 0; j < k; j++) {
            MolAtom o = origQuery.getAtom(rAtoms[j]);
            // Only earlier R atoms with the same R-group and the same anchor are compared. Empty
            // and null groups are never out of order.
            if (rNeighbour[j] == rNeighbour[k] && o.getRgroup() == r.getRgroup() && chosen[j] != null
                    && chosen[j].length > 0 && g.length > 0 && chosen[j][0] > g[0]) {
                return false;
            }
        }
        return true;
    }

    /** In a full search, every unmatched heavy atom must be in a chosen group. */
    private boolean coversAll(int[] origHit, int[][] chosen) {
        boolean[] covered = new boolean[target.getAtomCount()];
        for (int t : origHit) {
            if (t >= 0) {
                covered[t] = true;
            }
        }
        for (int[] g : chosen) {
            if (g != null) {
                for (int t : g) {
                    covered[t] = true;
                }
            }
        }
        for (int t = 0; t < covered.length; t++) {
            // Hydrogens and excluded atoms need not be covered.
            if (!covered[t] && !excludedTarget[t] && target.getAtom(t).getAtno() != 1) {
                return false;
            }
        }
        return true;
    }

    /** The unmatched atoms reached from s without passing a matched atom, in index order. */
    private int[] substituent(int s, boolean[] matched) {
        boolean[] seen = new boolean[target.getAtomCount()];
        List<Integer> stack = new ArrayList<Integer>();
        stack.add(s);
        // Depth-first walk that stops at matched and excluded atoms. s itself is checked by the
        // caller.
        seen[s] = true;
        int count = 0;
        while (!stack.isEmpty()) {
            int a = stack.remove(stack.size() - 1);
            count++;
            MolAtom atom = target.getAtom(a);
            for (int b = 0; b < atom.getBondCount(); b++) {
                int o = target.indexOf(atom.getLigand(b));
                if (!seen[o] && !matched[o] && !excludedTarget[o]) {
                    seen[o] = true;
                    stack.add(o);
                }
            }
        }
        int[] g = new int[count];
        // Collected by scanning seen, so the group is in ascending index order, and g[0] is its
        // smallest atom.
        for (int t = 0, k = 0; t < seen.length; t++) {
            if (seen[t]) {
                g[k++] = t;
            }
        }
        return g;
    }
}
