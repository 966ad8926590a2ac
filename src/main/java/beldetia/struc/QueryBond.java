package beldetia.struc;

/**
 * A query bond: a bond described by a SMARTS-like query string, e.g. "~"
 * (any), "-,=" (single or double) or "@" (ring bond).
 */
public class QueryBond extends MolBond {
    private static final long serialVersionUID = 1L;

    /**
     * The index of each string is the bond type that typeOf returns, so reordering or inserting
     * entries changes the type of existing query bonds; "~" at index 0 is type 0 (any).
     */
    private static final String[] TYPE_STRINGS = {"~", "-", "=", "#", ":", "-,=", "-,:", "=,:"};

    private String querystr;

    /**
     * Creates a query bond with the given flags and no query string.
     * @param a1 first atom
     * @param a2 second atom
     * @param flags the bond flags (type in the low bits)
     */
    public QueryBond(MolAtom a1, MolAtom a2, int flags) {
        super(a1, a2, flags);
    }

    /**
     * Creates a query bond from a query string; a plain bond symbol ("~",
     * "-", "=", "#", ":", "-,=", "-,:", "=,:") gives the bond type, any other
     * string gives type 0 (any).
     * @param a1 first atom
     * @param a2 second atom
     * @param q the query string
     */
    public QueryBond(MolAtom a1, MolAtom a2, String q) {
        super(a1, a2, typeOf(q));
        querystr = q;
    }

    /**
     * Copy constructor.
     * @param b the bond to copy
     */
    protected QueryBond(QueryBond b) {
        super(b);
        querystr = b.querystr;
    }

    /**
     * Matching is exact, so a null string or one like "=,-" or " -" gives type 0, the same as "~".
     */
    private static int typeOf(String q) {
        if (q != null) {
            for (int i = 0; i < TYPE_STRINGS.length; ++i) {
                if (TYPE_STRINGS[i].equals(q)) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Gets the query string.
     * @return the string or null
     */
    public String getQuerystr() {
        return querystr;
    }

    /**
     * Sets the query string.
     * @param q the string, null for none
     */
    public void setQuerystr(String q) {
        querystr = q;
    }

    /**
     * Creates a copy between other atoms.
     * @param a1 first atom
     * @param a2 second atom
     * @return the copy
     */
    public MolBond cloneBond(MolAtom a1, MolAtom a2) {
        // The flags are copied as they are, not parsed again from querystr.
        QueryBond b = new QueryBond(a1, a2, getFlags());
        b.querystr = querystr;
        return b;
    }

    /**
     * Creates a copy.
     * @return the copy
     */
    public Object clone() {
        return new QueryBond(this);
    }
}
