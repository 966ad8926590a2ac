package beldetia.sss.search;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 * An extra rule of a structure search that compares query and target atoms, bonds or whole
 * hits beyond the built-in checks. The search hands it the query and target molecules and asks
 * it with its own (search) atom and bond indexes; the <code>getOrig...</code> methods turn these
 * into the indexes of the molecules. A search atom that is an implicit hydrogen has no atom in
 * the molecule (-1); its heavy neighbour is found with the <code>...Neighbour</code> methods.
 * The answers of {@link #isUsefulForQuery()} and {@link #isUsefulForTarget()}: 0 the comparator
 * is used, 1 it is decided again for each target, anything else it is not used.
 */
public abstract class MolComparator {

    /** The query molecule. */
    protected Molecule query;

    /** The target molecule. */
    protected Molecule target;

    /** The search (of the target) that uses the comparator. */
    protected StructureSearch searcher;

    /**
     * Sets the search that uses the comparator.
     * @param searcher the search
     */
    public void setSearcher(StructureSearch searcher) {
        this.searcher = searcher;
    }

    /**
     * Sets the query, the target and the search at once.
     * @param q the query
     * @param t the target
     * @param searcher the search
     */
    public void initAll(Molecule q, Molecule t, StructureSearch searcher) {
        // The getOrig methods read the searcher, so it is set together with the two molecules.
        setSearcher(searcher);
        setQuery(q);
        setTarget(t);
    }

    /**
     * Sets the query molecule.
     * @param q the query
     */
    public void setQuery(Molecule q) {
        query = q;
    }

    /**
     * Sets the target molecule.
     * @param t the target
     */
    public void setTarget(Molecule t) {
        target = t;
    }

    /**
     * Tells whether the comparator is needed for the query set.
     * @return 0 used, 1 decided for each target, else not used
     */
    public int isUsefulForQuery() {
        // Default: the comparator is used for every query.
        return 0;
    }

    /**
     * Tells whether the comparator is needed for the target set.
     * @return 0 used, else not used
     */
    public int isUsefulForTarget() {
        // Default: the comparator is used for every target.
        return 0;
    }

    /**
     * Compares a query atom with a target atom.
     * @param queryAtom the search index of the query atom
     * @param targetAtom the search index of the target atom
     * @return false if they can't match
     */
    public boolean compareAtoms(int queryAtom, int targetAtom) {
        // Defaults accept everything; subclasses override only the checks they need.
        return true;
    }

    /**
     * Compares a query bond with a target bond.
     * @param queryBond the search index of the query bond
     * @param targetBond the search index of the target bond
     * @return false if they can't match
     */
    public boolean compareBonds(int queryBond, int targetBond) {
        return true;
    }

    /**
     * Checks a hit, or the first part of one.
     * @param internalHit one plus the target search index of each query search atom
     * @param internalHitLength the number of query atoms matched so far
     * @return false if the hit is refused
     */
    public boolean compareHit(int[] internalHit, int internalHitLength) {
        return true;
    }

    /**
     * @param a a query search atom
     * @return its index in the query, -1 for an implicit hydrogen
     */
    public int getOrigQueryAtom(int a) {
        // The query side is the searcher's sub search; the target side is the searcher itself.
        return origAtom(searcher.sub, a);
    }

    /**
     * @param a a target search atom
     * @return its index in the target, -1 for an implicit hydrogen
     */
    public int getOrigTargetAtom(int a) {
        return origAtom(searcher, a);
    }

    /**
     * @param a a query search atom
     * @return the query index of its first neighbour, -1 if none
     */
    public int getOrigQueryNeighbour(int a) {
        return origNeighbour(searcher.sub, a);
    }

    /**
     * @param a a target search atom
     * @return the target index of its first neighbour, -1 if none
     */
    public int getOrigTargetNeighbour(int a) {
        return origNeighbour(searcher, a);
    }

    /**
     * @param b a query search bond
     * @return its index in the query, -1 if it is the bond of an implicit hydrogen
     */
    public int getOrigQueryBond(int b) {
        return origBond(searcher.sub, b);
    }

    /**
     * @param b a target search bond
     * @return its index in the target, -1 if it is the bond of an implicit hydrogen
     */
    public int getOrigTargetBond(int b) {
        return origBond(searcher, b);
    }

    /**
     * @param b a target search bond
     * @return the target index of its first atom, -1 for an implicit hydrogen
     */
    public int getOrigTargetAtom1(int b) {
        // bFrom and bto hold the search atoms at the two ends of a bond.
        return origAtom(searcher, searcher.bFrom[b]);
    }

    /**
     * @param b a target search bond
     * @return the target index of its second atom, -1 for an implicit hydrogen
     */
    public int getOrigTargetAtom2(int b) {
        return origAtom(searcher, searcher.bto[b]);
    }

    private static int origAtom(StructureSearch s, int a) {
        // An index outside the map yields -1, the same as an implicit hydrogen.
        if (a < 0 || a >= s.atomIdxInAtomsArray.length) {
            return -1;
        }
        int i = s.atomIdxInAtomsArray[a];
        // A negative slot in the map has no atom in the molecule and gives -1.
        return i < 0 ? -1 : s.molecule.indexOf(s.atoms[i]);
    }

    private static int origNeighbour(StructureSearch s, int a) {
        int[] nb = s.getNeighbours(a);
        // Neighbours without a molecule atom are skipped; the first one that has one is returned,
        // so the answer follows neighbour order.
        for (int n : nb) {
            int o = origAtom(s, n);
            if (o != -1) {
                return o;
            }
        }
        return -1;
    }

    private static int origBond(StructureSearch s, int b) {
        int a1 = origAtom(s, s.bFrom[b]);
        int a2 = origAtom(s, s.bto[b]);
        // A bond to an implicit hydrogen has no bond in the molecule.
        if (a1 == -1 || a2 == -1) {
            return -1;
        }
        MolAtom atom1 = s.molecule.getAtom(a1);
        MolBond bond = atom1.getBondTo(s.molecule.getAtom(a2));
        // Two ends with no bond between them in the molecule also give -1.
        return bond == null ? -1 : s.molecule.indexOf(bond);
    }
}
