package beldetia.jep.context;

import beldetia.jep.ChemContext;
import beldetia.struc.Molecule;

/**
 * The context of a structure search filter: the query, the target and the atoms of the target
 * that the query matched (the hit). The functions work on the target; the expression can refer
 * to <code>query</code>, <code>target</code> and <code>hit</code> by name.
 */
public class SearchContext implements ChemContext {
    /**
     * These become the names of expression variables at compile time.
     */
    private static final String[] NAMES = {"query", "target", "hit"};

    private Molecule query = null;
    private Molecule target = null;
    private int[] hit = null;

    /**
     * @param query the query molecule
     */
    public void setQuery(Molecule query) {
        this.query = query;
    }

    /**
     * @param target the target molecule
     */
    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * @param hit for each query atom the index of the matching target atom
     */
    public void setHit(int[] hit) {
        this.hit = hit;
    }

    public Molecule getMolecule() {
        return target;
    }

    public Integer getAtomIndex() {
        // There is no default atom, so the functions work on the whole target.
        return null;
    }

    public String[] getVariableNames() {
        // A copy is returned so that callers cannot change the shared array.
        return NAMES.clone();
    }

    public Object getVariable(String name) {
        if ("query".equals(name)) {
            return query;
        }
        if ("target".equals(name)) {
            return target;
        }
        // Any other name gives null, and so does an unset value; ChemJEP turns null into NaN.
        return "hit".equals(name) ? hit : null;
    }
}
