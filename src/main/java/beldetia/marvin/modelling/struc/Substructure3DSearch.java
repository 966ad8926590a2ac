package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * Finds a mapping of the atoms of a query conformer onto those of a target conformer of the
 * same structure: elements, charges and bonds (with their orders, unless exact matching is
 * ignored) correspond, atoms given in the frozen match keep their target, and, unless geometry
 * matching is ignored, the mapped query coordinates fit on the target coordinates with a root
 * mean square distance below the limit.
 */
public class Substructure3DSearch {

    /**
     * The search treats the query's frozen array, coordinates and limit as fixed while findFirst
     * runs.
     */
    private Molecule query;
    private Molecule target;
    private double[][] queryCrd;
    private double[][] targetCrd;
    private int[] frozen;
    private boolean ignoreGeometry = true;
    private double limit;
    private boolean ignoreExact = false;
    private int[] result;

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    public void setQueryCoordinates(double[][] crd) {
        queryCrd = crd;
    }

    public void setTargetCoordinates(double[][] crd) {
        targetCrd = crd;
    }

    /**
     * @param frozen for each query atom its target atom, or -1 where any matching atom will do
     */
    public void setFrozenMatch(int[] frozen) {
        this.frozen = frozen;
    }

    /**
     * @param ignore whether the geometry is left out of the match
     * @param limit the largest root mean square distance of a geometric match
     */
    public void setIgnoreGeometryMatching(boolean ignore, double limit) {
        ignoreGeometry = ignore;
        this.limit = limit;
    }

    /** @param ignore whether bond orders and charges are left out of the match */
    public void setIgnoreExactMatching(boolean ignore) {
        ignoreExact = ignore;
    }

    /** @return for each query atom the target atom of the last match found */
    public int[] getResult() {
        return result;
    }

    /**
     * @return whether a mapping exists; it is then given by getResult
     */
    public boolean findFirst() {
        result = null;
        int n = query.getAtomCount();
        // Every query atom takes a target atom of its own, so unequal atom or bond counts can
        // never map.
        if (n != target.getAtomCount() || query.getBondCount() != target.getBondCount()) {
            return false;
        }
        // map[q] is the target atom of query atom q, -1 while unset; used[t] keeps two query atoms
        // off one target atom.
        int[] map = new int[n];
        boolean[] used = new boolean[n];
        java.util.Arrays.fill(map, -1);
        if (extend(0, map, used)) {
            result = map;
            return true;
        }
        return false;
    }

    private boolean extend(int q, int[] map, boolean[] used) {
        int n = map.length;
        if (q == n) {
            // Geometry is tested only once every atom is mapped, because the fit needs all pairs.
            return ignoreGeometry || fits(map);
        }
        MolAtom qa = query.getAtom(q);
        int from = 0;
        int to = n;
        // A frozen array shorter than the query leaves the later atoms free; a frozen target of n
        // or more gives no candidate, so the search fails.
        if (frozen != null && q < frozen.length && frozen[q] >= 0) {
            from = frozen[q];
            to = from + 1;
        }
        for (int t = from; t < to && t < n; t++) {
            // With equal bond counts from atomsMatch, checking only the bonds to mapped atoms
            // still pairs every bond once, from its later-mapped end.
            if (used[t] || !atomsMatch(qa, target.getAtom(t)) || !bondsMatch(q, t, map)) {
                continue;
            }
            map[q] = t;
            used[t] = true;
            if (extend(q + 1, map, used)) {
                return true;
            }
            // Undone before the next candidate, so map and used again describe only atoms 0 to
            // q-1.
            used[t] = false;
            map[q] = -1;
        }
        return false;
    }

    private boolean atomsMatch(MolAtom qa, MolAtom ta) {
        return qa.getAtno() == ta.getAtno() && qa.getBondCount() == ta.getBondCount()
                && (ignoreExact || qa.getCharge() == ta.getCharge());
    }

    /** The bonds of query atom q to atoms mapped already have their counterparts at t. */
    private boolean bondsMatch(int q, int t, int[] map) {
        MolAtom qa = query.getAtom(q);
        MolAtom ta = target.getAtom(t);
        for (int k = 0; k < qa.getBondCount(); k++) {
            MolBond qb = qa.getBond(k);
            int other = query.indexOf(qb.getOtherAtom(qa));
            if (map[other] < 0) {
                continue;
            }
            MolBond tb = ta.getBondTo(target.getAtom(map[other]));
            if (tb == null || (!ignoreExact && tb.getType() != qb.getType())) {
                return false;
            }
        }
        return true;
    }

    private boolean fits(int[] map) {
        // The fit works on copies of the rows, so queryCrd stays as it was whatever quatfit does
        // with its argument.
        double[][] q = new double[queryCrd.length][];
        for (int i = 0; i < q.length; i++) {
            q[i] = queryCrd[i].clone();
        }
        // id lists the query atoms 0 to n-1, paired column by column with their target atoms in
        // map.
        int[] id = new int[map.length];
        for (int i = 0; i < id.length; i++) {
            id[i] = i;
        }
        // The comparison is strict: a distance equal to the limit fails, and a limit of 0 or less
        // never matches.
        return new JQuatFit(targetCrd).quatfit(q, new int[][] {map, id}) < limit;
    }
}
