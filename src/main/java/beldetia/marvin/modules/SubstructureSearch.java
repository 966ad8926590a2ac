package beldetia.marvin.modules;

import beldetia.marvin.io.formats.smiles.SmilesImport;
import beldetia.struc.Molecule;
import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.util.Vector;

/**
 * A class to find common substructures of molecules.
 */
public class SubstructureSearch
{
    public class SearchException extends RuntimeException
    {
        public SearchException(String cause)
        {
            super(cause);
        }
    }


    /**
    * The default minimal size of the common substructure.
    */
    public final static int DEFAULT_MIN_COMMON_SIZE = 3;

    /**
    * Target molecule.
    */
    private Smolecule targetMol = null;

    /**
    * Query molecule.
    */
    private Smolecule queryMol  = null;
    /**
     * True if the query molecule or its excluded atoms have changed after the previous search.
     */
    private boolean queryMolChanged = true;

    /**
    * The minimum size of the common substructure to be found.
    */
    private int     minCommonSize = DEFAULT_MIN_COMMON_SIZE;

    // matching options
    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreQueryProperties = true;
    private boolean ignoreRadicals = true;


    /**
    * Array whose element with index <I>i</I> indicates if the query atom
    * with index <I>i</I> can be mapped onto any target atom. This
    *  attribute may be changed by the user.
    */
    private boolean allowedQueryAtoms[] = null;

    /**
    * Array whose element with index <I>i</I> indicates if the target atom
    * with index <I>i</I> can be in the image of the mapping. This
    * attribute may be changed by the user.
    */
    private boolean allowedTargetAtoms[] = null;

    /**
     * Array whose element with index <I>i</I> indicates if the target atom
     * with index <I>i</I> must be in the image of the mapping. This
     * attribute may be changed by the user.
     */
     private boolean mustTargetAtoms[] = null;

    /**
    * A solution for the substructure search problem.
    *  If the i-th atom of the query molecule matches the j-th atom
    *  of the target molecule then <I>lastSSMap[i] = j</I>, otherwise
    *  <I>lastSSMap[i] = -1</I>.
    *
    * @see findNext
    */
    private int lastSSMap[] = null;

    /**
    * Allowed non-hydrogen query atoms ordered by their scores, the other
    * elements are -1. The first element is the root of the spanning tree.
    *
    * @see findStartingNode
    */
    private int startBFSFromAtom[] = null;

    /**
     * All found solutions
     */
    private Vector allHits = new Vector();

    /**
    * Number of nodes in the spanning tree.
    */
    private int     treeSize = 0;

    /*
    * The sth element of this array is the index of the query molecule atom
    * which takes the position <I>s</I> in the spanning tree.
    *
    * @see createSpannigTree
    */
    private int route[] = null;

    /**
    * Flag array whose kth element indicates if the query molecule
    * atom with index k has been already visited in the tree building
    * process.
    */
    private boolean visited[] = null;

    /**
    * Queue used by the breadth-first traversals of the molecules.
    */
    private Queue   visitQueue = new Queue();

    /**
    * A two dimensional array whose array index array[<I>i</I>, <i>j</i>]
    * indicates if the i-th atom in the query molecule and the j-th atom
    * in the target molecule are candidates for mapping onto each other.
    * This two-dimensional array is represented by a one dimensional array
    * whose index for array[<I>i</I>, <i>j</i>] = <I>i</I>* #of target
    * molecule atoms + <i>j</i>.
    */
    private boolean adequateAtoms[] = null;

    /**
    * Array whose sth element denotes the number of all possible mapping points
    * between the query molecule atom being in position <I>s</I> in the spanning
    * tree and the target molecule.
    */
    private int     baseNumber[] = null;

    /**
    * Array whose sth element is an integer between 0 and
    * baseNumber[<I>s</I>] -1, and indicates the current state
    * (i.e. a mapping point) of the query atom being in position <I>s</I>
    * in the spanning tree.
    */
    private int     state[] = null;

    /**
    * Logical variable that is true if backtracking is finished and
    * the whole search tree has been processed.
    */
    private boolean carry = false;

    /**
    * Position of the current query atom in the spanning tree.
    *
    */
    private int     pos = 0;

    /*
    * Array whose sth row array[s] is an array indicating the possible mapping
    * points of the query atom being in position s in the spanning tree.
    */
    private int     valueToTargetAtomIndex[][] = null;

    /**
     * Earlier spanning tree position bonded to the atom at a given position,
     * or -1 if the previous position is used.
     */
    private int parentQueryNode[] = null;

    /**
     * Stores the status of target atoms.
     *
     * targetAtomMapped[<i>ti</i>] is true if the
     * <i>ti</i>th target atom is in the curernt partial mapping
     */
    private boolean targetAtomMapped[] = null;

    /**
     * Stores the status of the atoms in the query molecule.
     * <p>mappedAtPos[<i>sp</i>] is true if the query atom at spanning
     * three position <i>sp</i> is in the current partial mapping.</p>
     *
     */
    private boolean mappedAtPos[] = null;

    /**
    * Stores the connectivity of the target molecule.
    * Each element of this array contains the index of the component the target molecule
    * atom belongs to. The different components of the target molecule are calculated
    * at the beginning of the search.
    */
    private int[] targetAtomInComponent = null;

    /**
    * Stores the connectivity of the query molecule.
    * Each element of this array contains the index of the component the query molecule
    * atoms belongs to.
    */
    private int[] queryAtomInComponent = null;

    /**
     * Spanning tree position of each query atom.
     */
    private int[] queryAtomIndexToPos = null;

    /**
     * Number of query atoms in the current partial mapping.
     */
    private int currentMapSize = 0;

    /**
     * Ring counts of the target atoms, cleared before each search.
     */
    private int[] ringCountOfAtoms = null;

    /**
     * Indicates whether ringCountOfAtoms has been set.
     */
    private boolean isRingCountOfAtomsSet = false;

    /**
     * Atom type counts of the query molecule.
     */
    private int[] elemAnal = new int[112];

    /**
    * Constructs a SubstructureSearch instance. You may want to
    * set the condition what a solution is. By default the constraints:
    * <OL>
    * <LI>connectivity</LI>
    * <LI>atom type</LI>
    * <LI>bond order</LI>
    * </OL>
    * must fulfill.
    */
    public SubstructureSearch()
    {
    }

    /**
     * Reads in the two molecules to compare.
     *
     * @param queryMolecule query molecule
     * @param targetMolecule target molecule
     * @throws SearchException if one of the molecules contains coordinate bonds
     * @see SubstructureSearch#setMolecules(Smolecule, Smolecule)
     */
    public void setMolecules(Molecule queryMolecule, Molecule targetMolecule) throws SearchException
    {
        checkCoordinationCompound(queryMolecule);
        checkCoordinationCompound(targetMolecule);

        queryMol = new StaticMolecule(queryMolecule);
        // This flag makes the next search recompute the start atom order for the new query.
        queryMolChanged = true;
        targetMol = new StaticMolecule(targetMolecule);

        // The restrictions index atoms of the previous molecules, so they are reset for every new
        // pair.
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        mustTargetAtoms = null;
    }

    /**
     * Reads in the two molecules to compare.
     *
     * @param queryMol query molecule
     * @param targetMol target molecule
     * @see SubstructureSearch#setMolecules(Molecule, Molecule)
     */
    public void setMolecules(Smolecule queryMol, Smolecule targetMol)
    {
        this.queryMol = queryMol;
        queryMolChanged = true;
        this.targetMol = targetMol;

        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        mustTargetAtoms = null;
    }

    /**
     * Set query molecule.
     * @param queryMolecule
     * @throws SearchException if the molecule contains coordinate bonds
     */
    public void setQuery(Molecule queryMolecule) throws SearchException
    {
        checkCoordinationCompound(queryMolecule);
        setQuery(new StaticMolecule(queryMolecule));
    }

    /**
     * Set query molecule.
     * @param queryMol
     */
    public void setQuery(Smolecule queryMol)
    {
        this.queryMol = queryMol;
        // Only the query restriction is reset here; target restrictions are kept.
        allowedQueryAtoms = null;
        queryMolChanged = true;
    }

    /**
     * Set target molecule.
     * @param targetMolecule
     * @throws SearchException if the molecule contains coordinate bonds
     */
    public void setTarget(Molecule targetMolecule) throws SearchException
    {
        checkCoordinationCompound(targetMolecule);
        targetMol = new StaticMolecule(targetMolecule);
        // Target exclusions and must-match atoms refer to old target indices and are cleared here.
        allowedTargetAtoms = null;
        mustTargetAtoms = null;
    }

    private void checkCoordinationCompound(Molecule molecule) throws SearchException
    {
        for (int i=0; i<molecule.getAtomCount(); ++i)
        {
            // Any atom with this atomic number makes the molecule unsupported, and a
            // SearchException is thrown.
            if (molecule.getAtom(i).getAtno() == 137)
                throw new SearchException("Coordinate bonds are not supported by this version of SubstructureSearch.");
        }
    }

    public void setIgnoreAtomType(boolean ignoreAtomType)
    {
        this.ignoreAtomType = ignoreAtomType;
    }

    public void setIgnoreHybridization(boolean ignoreHybridization)
    {
        this.ignoreHybridization = ignoreHybridization;
    }

    public void setIgnoreCharge(boolean ignoreCharge)
    {
        this.ignoreCharge = ignoreCharge;
    }

    public void setIgnoreIsotopes(boolean ignoreIsotopes)
    {
        this.ignoreIsotopes = ignoreIsotopes;
    }

    public void setIgnoreBondType(boolean ignoreBondType)
    {
        this.ignoreBondType = ignoreBondType;
    }

    /**
     * Ignores query properties.
     * @param ignoreQueryProperties
     */
    public void setIgnoreQueryProperties(boolean ignoreQueryProperties)
    {
        this.ignoreQueryProperties = ignoreQueryProperties;
    }

    /**
     * Ignores radical properties.
     * @param ignoreRadicals
     */
    public void setIgnoreRadicals(boolean ignoreRadicals)
    {
        this.ignoreRadicals = ignoreRadicals;
    }

    /**
     * The search can find only query molecule atoms to the given target molecule
     * atoms.
     * @see SubstructureSearch#setMustMatchTargetAtoms(int[])
     * @see SubstructureSearch#excludeAtoms(int[], int[])
     * @param targetAtoms
     */
    public void restrictMatching(int targetAtoms[])
    {
        // Target atoms not listed become disallowed. Any earlier exclusions are replaced. The
        // target must be set before this call.
        allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < targetAtoms.length; i++)
            allowedTargetAtoms[targetAtoms[i]] = true;
    }

    /**
     * The search excludes the given atoms from the search.
     * @param queryAtoms indices of query molecule atoms that will be excluded.
     * @param targetAtoms indices of target molecule atoms that cannot be mapped
     * on a query molecule atom.
     */
    public void excludeAtoms(int queryAtoms[], int targetAtoms[])
    {
        // If there is no array yet, every atom starts out allowed, so only the listed atoms are
        // excluded. Earlier exclusions are kept.
        if (allowedQueryAtoms == null)
        {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }

        if (allowedTargetAtoms == null)
        {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }

        for (int i = 0; i < queryAtoms.length; i++)
            allowedQueryAtoms[queryAtoms[i]] = false;
        // the start atom order is recomputed without the excluded atoms
        queryMolChanged = true;

        for (int i = 0; i < targetAtoms.length; i++)
            allowedTargetAtoms[targetAtoms[i]] = false;
    }

    /**
     * The search excludes the given query atom from the search.
     * The excluded atom is left out of the spanning tree.
     * @param atom index of the atom to exclude.
     */
    public void excludeQueryAtom(int atom)
    {
        if (allowedQueryAtoms == null)
        {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[atom] = false;
        queryMolChanged = true;
    }

    /**
     * The search excludes the given target atom from the search.
     * This means that the search cannot determine any query molecule atom
     * matching to this atom.
     * @param atom index of the atom to exclude.
     */
    public void excludeTargetAtom(int atom)
    {
        if (allowedTargetAtoms == null)
        {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[atom] = false;
    }

    /**
     * Sets the target molecule atoms that must be matched by query molecule
     * atoms. This is checked when the last spanning tree position is matched.
     * @param atoms
     * @see SubstructureSearch#restrictMatching(int[])
     */
    public void setMustMatchTargetAtoms(int[] atoms)
    {
        // This replaces any earlier must-match set. Indices must lie within the target atom count.
        mustTargetAtoms = new boolean[targetMol.getAtomCount()];
        for (int i = 0; i < atoms.length; i++)
            mustTargetAtoms[atoms[i]] = true;
    }

    /**
    * This must be the only call for search. Calls findFirst() and findNext().
    */
    public boolean search()
    {
        // The element counts must be fresh before findFirst, because atomScore uses them to order
        // start atoms.
        doElemAnal();

        if (!findFirst())
            return false;
        // Every solution is collected into allHits. Read them afterwards through getResultCount
        // and getResult(int).
        while (findNext())
        {
        }

        return true;
    }

    private void addCommonSubstructure()
    {
        if (currentMapSize < minCommonSize)
            return;

        int[] ss = new int[queryMol.getAtomCount()];
        for (int i = 0; i < ss.length; i++)
            ss[i] = -1;

        // The mapping is read from tree positions 0..pos into query atom order. Query atoms
        // outside the tree stay -1.
        for (int i=0;i<=pos;i++)
            ss[route[i]] = valueToTargetAtomIndex[i][state[i]];

        // Identical mappings reached along different search paths are stored only once.
        if (isNewSolution(ss)) {
            lastSSMap = ss;
            allHits.addElement(ss);
        }
    }

    private boolean isNewSolution(int[] ss)
    {
        for (int j=0;j < allHits.size(); j++)
        {
            int[] old = (int[])allHits.elementAt(j);

            boolean same = true;
            // All stored hits have the query atom count as length, so the arrays are compared
            // element by element.
            for(int i=0;i<old.length && same;i++)
                same = old[i] == ss[i];

            if (same)
                return false;
        }
        return true;
    }

    /**
     * Searches for first solution.
     * @return true if a common substructure was found.
     */
    public boolean findFirst()
    {
        // A query with more atoms than the target cannot be mapped injectively.
        if (queryMol.getAtomCount() > targetMol.getAtomCount())
            return false;

        init();
        // The tree must be built before setupConstrainedBacktrack, which reads route and treeSize.
        createSpannigTree(startBFSFromAtom[0]);
        setupConstrainedBacktrack();
        findTargetComponents();
        carry = false;
        pos = 0;

        while (!carry)
        {
            if (find())
                return true;
            next();
        }

        return false;

    }

    /**
    *
    * Return true if a common substructure was found.
    */
    public boolean findNext()
    {
      if (carry)
        return false;

      // lastSSMap is set again only when a new, distinct full solution is found.
      lastSSMap = null;
      next();

      while (!carry)
      {
        if (find())
          return true;
        next();
      }
      return false;
    }

    public int[] getResult()
    {
        return lastSSMap;
    }

    public int getResultCount()
    {
        return allHits.size();
    }

    public int[] getResult(int n)
    {
        return (int[]) allHits.get(n);
    }


    /*
        state[pos : -1..k -1]:=
        when forwarding: pos:=pos+1, state[pos]: firs state
        when backtracking : pos:=pos-1, state:=state+1

        for all query atoms (after the backtracking) we have a target
        atom which is in relation with the corresponding query atom.

        we start to discards the subtrees which doesn't suit our specialties.
        so at the forwarding the 'good' procedure is checked,
        at the backtracking the 'next' procedure is checked
      */
    private boolean find()
    {
        // Each position is tried at its current state and then advanced. The loop stops at the
        // first rejection, leaving pos at the failing position so that next() can try that
        // position's next candidate.
        while ( pos != treeSize ) {
            if ( !good() ) {
                return false;
            }
            pos++;
        }
        // pos is stepped back to the last tree position. addCommonSubstructure reads positions
        // 0..pos, and the following next() resumes from the deepest state.
        pos--;
        addCommonSubstructure();
        return true;
    }

    // this function returns true if the forwarding is possible,
    // the tested partial assign is good enough for a common substructure
    private boolean good()
    {
        // tai may be a target atom (>= 0), the -1 "unmapped" entry, or a hydrogen entry (-2 - ti).
        int tai = valueToTargetAtomIndex[pos][state[pos]];
        if ( pos == 0 )
          {

            // At position 0 no other atom has been mapped yet, so only the atom types are checked.
            if (state[pos] == baseNumber[pos]-1 /*already the last state*/) {
                return false;
            }

            if (!matchAtoms(route[pos], tai)) {
                return false;
            }

            targetAtomMapped[tai] = true;
            mappedAtPos[pos] = true;
            currentMapSize++;

            return true;
          }


        if (state[pos] == baseNumber[pos]-1 /*already the last state*/) {
            return false;
        }

        // the target atom is already used by another query atom
        if ((tai > -1) && (targetAtomMapped[tai])) {
            return false;
        }

        int checkRootPos;

        // check against the bonded earlier position, or the previous
        // position if there is none
        checkRootPos = parentQueryNode[pos] == -1 ? pos-1 : parentQueryNode[pos];
        // Rejects the candidate when the position it is checked against has no target, unless this
        // position is also unmapped.
        if ((state[checkRootPos] == baseNumber[checkRootPos] - 1) &&
            (state[pos] != baseNumber[pos] - 1)) {
            return false;
        }
        if (!match(pos, checkRootPos)) {
            return false;
        }

        if (pos + 1 == treeSize)
        {
            // every target atom that must be matched has to be mapped
            if (mustTargetAtoms != null)
              for (int i = 0; i < mustTargetAtoms.length; i++)
                if ((i != tai) && mustTargetAtoms[i])
                  if (!targetAtomMapped[i])
                    return false;
        }

        /**
         * Record the target result of the partial match.
         */
        if (tai > -1)
            targetAtomMapped[tai] = true;

        mappedAtPos[pos] = true;
        currentMapSize++;

        return true;
    }


    private boolean match(int pos, int upToPos)
    {
        int qai = route[pos];
        int qai2 = route[upToPos];
        int tai2 = (state[upToPos] == baseNumber[upToPos] - 1) ?
            -1 : valueToTargetAtomIndex[upToPos][state[upToPos]];
         int tai = (state[pos] == baseNumber[pos] - 1) ?
            -1 : valueToTargetAtomIndex[pos][state[pos]];

        int bond = -1;

        /**
         * tai = -2 - ti means tai is a hydrogen of the target atom ti.
         */
        if (tai < -1) {
            return queryMol.getAtomType(qai) == 1 &&
                   -2-tai2 == tai && isHMapCountOK(pos, route[upToPos], tai2);
        }
        // Target atoms in different target components cannot be bonded. The pair is then
        // consistent only if the two query atoms also lie in different query components.
        if((tai2 >= 0) && targetAtomInComponent[tai2] != targetAtomInComponent[tai]
            && queryAtomInComponent[qai] == queryAtomInComponent[qai2])
            return false;

        // If qai and qai2 are in the same query component and tai and tai2 are not neighbors,
        // then return false.
        if (tai >= 0 && tai2 >= 0 && queryAtomInComponent[qai] == queryAtomInComponent[qai2]) {
            if (!targetMol.areNeighbors(tai, tai2)) {
                return false;
            }
            // Store the type of the bond between the atoms
            bond = targetMol.getBondType(tai, tai2);
        }

        // Check the atom types of the target and query atoms.
        if (tai != -1 && !matchAtoms(qai, tai)) {
            return false;
        }

        // If qai and qai2 are in different query components, then the check ends here.
        if(queryAtomInComponent[qai] != queryAtomInComponent[qai2])
            return true;

        if (bond != -1 && !ignoreBondType) {
            if (!queryMol.areNeighbors(qai, qai2)) {
                return false;
            }
            else {
                // Check the bond order of qai and qai2.
                if (queryMol.getBondType(qai, qai2) != bond) {
                    return false;
                }
            }
        }

        // Check for induced subgraph isomorphism.
        if (tai != -1 && !checkQueryTargetInducedEdges(qai2, qai, tai)) {
            return false;
        }

        // Return true if no inconsistency has been found
        return true;
    }


    /**
     * Checks if the number of hydrogen target atoms do not exceed the implicit hydrogen
     * count of the target atom.
     *
     */
    private boolean isHMapCountOK(int upToPos, int qi, int tai)
    {
        // This counts the positions up to and including upToPos that took a hydrogen of target
        // atom tai, stopping
        // early once the count exceeds its implicit hydrogen count. Example: with an implicit H
        // count of 2, a third hydrogen mapping fails.
        int hCount = 0;
        int impHcount = targetMol.getImplicitHcount(tai);
        for(int i = 0; i <= upToPos; i++)
        {
            hCount += (valueToTargetAtomIndex[i][state[i]] == (-2 - tai)) ? 1 : 0;
            if(hCount > impHcount)
                return false;
        }
        return true;
    }

    private boolean checkQueryTargetInducedEdges(int qai2, int qai, int tai)
    {
        // Keeps track of the last checked target atom
        int tn;
        // Traverses every neightbor of qai and checks their mapped targets
        for (int i=0;i < queryMol.getNeighborCount(qai);i++)
        {
            int queryNeighbor = queryMol.getNeighbor(qai, i);
            // Only query neighbours already placed in the tree are checked (excluded ones are
            // never placed), and qai2 is skipped because match() has already tested it. Each
            // mapped neighbour's target must be bonded to tai with the same bond type unless bond
            // types are ignored.
            if (queryNeighbor != qai2 && isAllowedQueryAtom(queryNeighbor)
                && queryAtomIndexToPos[queryNeighbor] <= pos)
            {
                tn = valueToTargetAtomIndex[queryAtomIndexToPos[queryNeighbor]][state[queryAtomIndexToPos[queryNeighbor]]];
                // The loop stops as soon as a neighbour maps to -1 or to a hydrogen entry, and
                // returns true without checking the remaining neighbours.
                if (tn < 0) { // tn == -1|tn == -2-H
                    return true;
                }

                if (!targetMol.areNeighbors(tai, tn))
                    return false;

                int bond = targetMol.getBondType(tai, tn);
                // Check for the bond types
                if (!ignoreBondType && queryMol.getBondType(qai, queryNeighbor) != bond)
                    return false;
            }
        }
        // Return true, if every neighbor of the query atom has been checked positively
        return true;
    }

    /**
    * Return true if the query and target atom types are compatible.
    */
    private boolean matchAtoms(int qai, int tai)
    {
        int qat = queryMol.getAtomType(qai);
        int mat = targetMol.getAtomType(tai);

        // Query types 128, 129, 131 and 132 are handled as special cases. Any other query type
        // must equal the target type.
        if (!ignoreAtomType) {
            if (qat == 128) {
                  if (!queryMol.inAtomList(qai, mat)) {
                      return false;
                  }
              } else if (qat == 129) {
                  if (queryMol.inAtomList(qai, mat)) {
                      return false;
                  }
              } else if (qat == 132) {
                  // neither hydrogen nor carbon
                  if (mat == 1 || mat == 6) {
                      return false;
                  }
              } else if (qat != 131) {
                  if (mat != qat) {
                      return false;
                  }
              }
        }

        if (!ignoreRadicals)
            if (queryMol.getRadical(qai) != targetMol.getRadical(tai))
                return false;

        if (!ignoreHybridization) {
            if (queryMol.getHybridizationState(qai) !=
                targetMol.getHybridizationState(tai)) {
                return false;
            }
        }

        if (!ignoreCharge) {
            if (queryMol.getCharge(qai) !=
                targetMol.getCharge(tai)) {
                return false;
            }
        }

        if (!ignoreIsotopes)
            if (queryMol.getMassno(qai) != targetMol.getMassno(tai))
                return false;

        // The query properties decide the result only after all other checks have passed.
        if (!ignoreQueryProperties)
            return matchQueryProperties(qai, tai);

        return true;
    }

    private boolean matchQueryProperties(int qai, int tai)
    {
        // A value of -1 means the property is not set on the query atom, so it does not restrict
        // the match.
        int val = queryMol.getQPropAsInt(qai, "v");
        if (val != -1)
            if (val != targetMol.getValence(tai))
                return false;

        val = queryMol.getQPropAsInt(qai, "H");
        if (val != -1)
            if (targetMol.getHcount(tai) != val)
                return false;

        return true;
    }

    private void next()
    {
        // The mapping recorded at pos is undone before its state changes. Otherwise
        // targetAtomMapped and currentMapSize would keep stale entries.
        while ( true ) {
            if (mappedAtPos[pos])
            {
                int tai = valueToTargetAtomIndex[pos][state[pos]];
                if (tai >= 0) {
                    targetAtomMapped[tai] = false;
                }
                mappedAtPos[pos] = false;
                currentMapSize--;
            }

            if ( state[pos] < baseNumber[pos]-1 ) {
                state[pos]++;
                carry = false;
                return;
            }

            if ( pos == 0 ) {
                carry = true;
                return;
            }
            // When all states of a position are used up, the state is reset to 0 and the search
            // moves back one position. When position 0 is used up, carry marks the whole search
            // tree as done.
            state[pos--] = 0;
        }
    }

    /**
     * Builds a breadth-first spanning forest of the allowed query atoms.
     * The component containing <I>startAtom</I> is traversed first, then
     * each further component from its lowest indexed unvisited atom.
     *
     * <p>
     * The spanning tree is stored in the <I>route</I>
     * array. At the moment of the tree creation, the
     * <I>visited</I> array is also initialized with false.
     *
     * <p>The visiting queue holds pairs of the form
     * <I>(parent, atom)</I>.
     *
     * @param   startAtom   atom of the query molecule from which to start
     *                      building the spannig tree
     *
     */
    private void createSpannigTree(int startAtom)
    {
        treeSize = 0;

        for (int i = 0; i < visited.length; i++)
            visited[i] = false;

        if (!isAllowedQueryAtom(startAtom))
            return;

        int aqs = 0;
        int si = startAtom;

        // traverse the different components of the query molecule
        while (si < queryMol.getAtomCount())
        {
            aqs++;
            // The first pair of each component carries a negative parent, -aqs, which matches no
            // atom index.
            visitQueue.addLast(-aqs);
            visitQueue.addLast(si);
            visit(aqs - 1);

            // look for an untouched allowed atom
            for (si = 0;
                 si < queryMol.getAtomCount() && (visited[si] || !isAllowedQueryAtom(si));
                 si++);


        }
    }

    /**
     * Visits one component of the query molecule in breadth-first order,
     * appends its atoms to the route and marks them with the component index.
     *
     * @param color component index
     */
    private void visit(int color)
    {
        int aqi;
        int parent;
        int neighbor;
        while (!visitQueue.isEmpty())
        {
            parent = visitQueue.removeFirst();
            aqi = visitQueue.removeFirst();
            // An atom can be queued once per neighbour, so later copies are skipped through
            // visited.
            if (aqi != -1 && !visited[aqi])
            {
                visited[aqi] = true;
                route[treeSize++] = aqi;
                queryAtomInComponent[aqi] = color;

                for (int i = 0; i < queryMol.getNeighborCount(aqi); i++)
                {
                    neighbor = queryMol.getNeighbor(aqi, i);
                    // The atom it came from is not queued again, and excluded query atoms are
                    // never entered into the tree.
                    if (neighbor != parent && isAllowedQueryAtom(neighbor))
                    {
                        visitQueue.addLast(aqi);
                        visitQueue.addLast(neighbor);
                    }
                }
            }
        }
    }


    /**
    * Splits the target molecule to connected components along the bonds
    * to allowed atoms. The component where an atom of the target molecule
    * belongs to is given by targetAtomInComponent[atom].
    */
    private void findTargetComponents()
    {
        // reset target component vector
        for (int i = 0; i < targetAtomInComponent.length; i++)
            targetAtomInComponent[i] = -1;

        int stillToExplore = 0, componentCount = 0, initNode = 0;
        while (stillToExplore < targetMol.getAtomCount())
        {
            componentCount++;
            // Component numbering follows the same pattern: a negative marker as parent, then the
            // start atom.
            visitQueue.addLast(-componentCount);
            visitQueue.addLast(initNode);
            // stillToExplore is the running count of coloured atoms. The loop ends once every
            // target atom has a component.
            stillToExplore = visitTargetMol(componentCount - 1, stillToExplore);

            // look for untouched atom
            for (initNode = 0;
                 initNode < targetMol.getAtomCount() && targetAtomInComponent[initNode] != -1;
                 initNode++);
        }
    }

    /**
     *  Mark a component of the target molecule with component number.
     *  @param colourNumber The component number of the target molecule
     *          to be marked
     *  @param stillToExplore The number of atoms marked before
     *  @return The number of atoms marked so far, including this component
     */
    private int visitTargetMol(int colourNumber, int stillToExplore)
    {
        int tai, parent, neighbor;

        while (!visitQueue.isEmpty())
        {
            parent = visitQueue.removeFirst();
            tai = visitQueue.removeFirst();
            // Atoms queued more than once are coloured only the first time they are removed.
            if (tai == -1 || targetAtomInComponent[tai] != -1)
                continue;
            targetAtomInComponent[tai] = colourNumber;
            stillToExplore++;

            for (int i = 0; i < targetMol.getNeighborCount(tai); i++)
            {
                neighbor = targetMol.getNeighbor(tai, i);
                // Excluded target atoms are not reached through bonds. Each one ends up in a
                // component of its own, started by the scan.
                if (neighbor != parent && isAllowedTargetAtom(neighbor))
                {
                    visitQueue.addLast(tai);
                    visitQueue.addLast(neighbor);
                }
            }
        }
        return stillToExplore;
    }

    private boolean isAllowedQueryAtom(int atomInd)
    {
        // A null array means that all atoms are allowed.
        return allowedQueryAtoms == null || allowedQueryAtoms[atomInd];
    }

    private boolean isAllowedTargetAtom(int atomInd)
    {
        return allowedTargetAtoms == null || allowedTargetAtoms[atomInd];
    }

    private void setupConstrainedBacktrack()
    {
        int aqi; // For temporary use
        int targetAtomCount = targetMol.getAtomCount();

        // Collects the candidate target atoms of each spanning tree position
        for (int si = 0; si < treeSize; si++)
        {
            aqi = route[si];

            queryAtomIndexToPos[aqi] = si;
            baseNumber[si] = 0;

            for (int mi = 0; mi < targetAtomCount; mi++)
                if (isAllowedTargetAtom(mi) && adequateAtoms[aqi * targetAtomCount + mi])
                    valueToTargetAtomIndex[si][baseNumber[si]++] = mi;

            /*
             Store the hydrogens of target atoms in valueToTargetAtomIndex if the current
             query atom is a hydrogen.
             */
            if (queryMol.getAtomType(aqi) == 1)
            {
                // Only the first neighbour of a query hydrogen is used. Its candidate hydrogens
                // are the implicit hydrogens of target atoms that that neighbour could map onto.
                int nai = queryMol.getNeighbor(aqi, 0);
                for (int i = 0; i < targetAtomCount; i++)
                    if (isAllowedTargetAtom(i) && adequateAtoms[nai * targetAtomCount + i] &&
                        targetMol.getImplicitHcount(i) > 0)
                        valueToTargetAtomIndex[si][baseNumber[si]++] = -2 - i;
            }
            // The -1 entry is always the last candidate, at index baseNumber - 1. good() rejects a
            // position in this state, and match() and next() treat it as "not mapped".
            valueToTargetAtomIndex[si][baseNumber[si]++] = -1;
        }

        for (int i = 0; i < treeSize; i++)
            parentQueryNode[i] = -1;

        int cr;

        // for each position not bonded to the previous one, look for the
        // nearest earlier position bonded to it
        for (int pi = 1; pi < treeSize; pi++)
            if (!queryMol.areNeighbors(route[pi], route[pi - 1]))
            {
                cr = pi - 2;
                while (cr >= 0 && !queryMol.areNeighbors(route[pi], route[cr]))
                    cr--;

                if (cr >= 0)
                {
                    parentQueryNode[pi] = cr;
                }

            }

        // Initializes the state array
        for (int i = 0; i < state.length; i++)
        {
            // Every backtracking run restarts from state 0 with no partial mapping. This must
            // match the targetAtomMapped reset below and currentMapSize = 0.
            state[i] = 0;
            mappedAtPos[i] = false;
        }

        for (int i = 0; i < targetAtomMapped.length; i++)
            targetAtomMapped[i] = false;

        currentMapSize = 0;
    }


    /**
    * Return true if the qai and mai atoms are candidates for mapping onto each
    * other.
    */
    private boolean adequateAtoms(int qai, int mai)
    {
        // Checks the atom type
        int qat = queryMol.getAtomType(qai);
        int mat = targetMol.getAtomType(mai);
        // This is the same atom type rule as matchAtoms, written as one negated condition. The two
        // must be kept in step, or the precheck will drop pairs that matchAtoms would accept.
        if (!ignoreAtomType && qat != 131 &&
            (qat != 132 ||
             mat == 1 || mat == 6) &&
            (qat != 128 ||
             !queryMol.inAtomList(qai, mat)) &&
            (qat != 129 ||
             queryMol.inAtomList(qai, mat)) &&
            mat != qat)
            return false;

        if (!ignoreHybridization)
            if (queryMol.getHybridizationState(qai) != targetMol.getHybridizationState(mai))
                return false;

        if (!ignoreCharge)
            if (queryMol.getCharge(qai) != targetMol.getCharge(mai))
                return false;

        // Checks if a node with larger or equal number of explicit
        // hydrogens could be mapped on this node.
        if (queryMol.getExplicitHcount(qai) >
            (targetMol.getImplicitHcount(mai) +
             targetMol.getExplicitHcount(mai))) {
            return false;
        }

        // Checks the degree constraint of the query molecule
        if ((queryMol.getNeighborCount(qai) -
             queryMol.getHcount(qai)) >
            targetMol.getNeighborCount(mai))
            return false;

        return true;
    }

    private void doElemAnal()
    {
      for (int i = 0; i < elemAnal.length; i++)
        elemAnal[i] = 0;

      int a;
      for (int i = 0; i < queryMol.getAtomCount(); i++)
      {
        a = queryMol.getAtomType(i);
        // Atom types of 112 and above are not counted; atomScore gives them a fixed score.
        if (a < elemAnal.length)
          elemAnal[a]++;
      }
    }

    private void init()
    {
        alloc();

        lastSSMap = null;
        allHits.removeAllElements();
        // Only mappings covering every allowed query atom are stored as solutions.
        minCommonSize = queryMol.getAtomCount();
        for (int i = 0; i < queryMol.getAtomCount(); i++)
            if (!isAllowedQueryAtom(i))
                minCommonSize--;

      clear(ringCountOfAtoms);
      isRingCountOfAtomsSet = false;

      // The start order is recomputed only after a new query or query exclusion. A new target
      // alone reuses the previous order.
      if (queryMolChanged)
      {
        findStartingNode();
      }
      initAdequateAtoms();

      queryMolChanged = false;
    }

    /**
     * Fills the startBFSFromAtom array with the allowed non-hydrogen query
     * atoms and orders them by ascending atom score.
     */
    private void findStartingNode()
    {
        int qaCount = queryMol.getAtomCount();
        int qai;
        int si, sai;

        // Copies the allowed atoms to the startBFSFromAtom array
        for (qai = 0; qai < qaCount; qai++)
            startBFSFromAtom[qai] = (isAllowedQueryAtom(qai) &&
                                     queryMol.getAtomType(qai) != 1) ?
                qai : -1;

        // Fill the first position with an allowed atom
        if (startBFSFromAtom[0] == -1)
        {
            for (qai = 1; qai < qaCount; qai++)
            {
                if (startBFSFromAtom[qai] != -1)
                {
                    startBFSFromAtom[0] = startBFSFromAtom[qai];
                    startBFSFromAtom[qai] = -1;
                }
            }
        }

        // This is a selection sort into ascending score, with -1 entries left where they are. The
        // first entry, the lowest scoring atom, becomes the root of the spanning tree.
        for (qai = 0; qai < qaCount - 1; qai++)
        {
            si = startBFSFromAtom[qai];
            if (si == -1)
                continue;
            int maxScore = atomScore(si, queryMol.getAtomType(si));
            for (int j = qai + 1; j < qaCount; j++)
            {
                sai = startBFSFromAtom[j];
                if (sai == -1)
                    continue;
                if (atomScore(sai, queryMol.getAtomType(sai))  < maxScore)
                {
                    int t = startBFSFromAtom[qai];
                    startBFSFromAtom[qai] = startBFSFromAtom[j];
                    startBFSFromAtom[j] = t;
                    si = startBFSFromAtom[qai];
                    maxScore = atomScore(sai, queryMol.getAtomType(sai))  ;
                }
            }
        }
    }

    private int atomScore(int index, int type)
    {
      // The score is the neighbour count plus either twice the query count of the element, or a
      // fixed 6 for the listed types and types beyond the table. Example: an element occurring 3
      // times with 2 neighbours scores 8.
      return  (((type >= elemAnal.length) || (type == 6) || (type == 128)
                || (type == 131) || (type == 132)) ? 6 : elemAnal[type]*2) +
              queryMol.getNeighborCount(index);
    }

    /**
    * Initializes array adequateAtoms: adequateAtoms[<I>i</I>, <i>j</i>] is true iff the atom
    * <I>i</I> in the query molecule and the atom <i>j</i> in the target molecule are candidates
    * for mapping onto each other.
    */
    private void initAdequateAtoms()
    {
        for (int qai = 0; qai < queryMol.getAtomCount(); qai++)
            for (int mai = 0; mai < targetMol.getAtomCount(); mai++)
            {
                // The flat index is qai * targetCount + mai. Example: with 5 target atoms, pair
                // (2, 3) is stored at 13.
                adequateAtoms[qai * targetMol.getAtomCount() + mai] =
                    adequateAtoms(qai, mai);
            }
    }


    private void fill(boolean a[], boolean val)
    {
        for (int i = 0; i < a.length; i++)
            a[i] = val;
    }

    private void clear(int a[])
    {
        for (int i = 0; i < a.length; i++)
            a[i] = 0;
    }

    /**
    * Allocates the space needed for the data structures used at the
    * substructure search.
    */
    private void alloc()
    {
        int qaCount = queryMol.getAtomCount();
        int maCount = targetMol.getAtomCount();
        int impHcount = targetMol.getImplicitHcount();
        // Initializes the visiting Queue
        visitQueue.setMaxSize(Math.max(4 * qaCount, 4 * maCount));

        // Arrays are reused when they are large enough for this query, and reallocated only when
        // they must grow.
        if (route == null || qaCount > route.length)
        {
            // Allocates the arrays
            startBFSFromAtom = new int[qaCount];
            route = new int[qaCount];
            visited = new boolean[qaCount];
            baseNumber = new int[qaCount];
            state = new int[qaCount];
            parentQueryNode = new int[qaCount];
            mappedAtPos = new boolean[qaCount];
            // room for the target atoms, their implicit hydrogens and -1
            valueToTargetAtomIndex = new int[qaCount][maCount + impHcount + 1];
            queryAtomIndexToPos = new int[qaCount];
            queryAtomInComponent = new int[qaCount];
            targetAtomMapped = new boolean[maCount];
            ringCountOfAtoms = new int[maCount];
            targetAtomInComponent = new int[maCount];
            if ((adequateAtoms == null) ||
                (qaCount * maCount > adequateAtoms.length))
                adequateAtoms = new boolean[qaCount * maCount];
        }
        else
        {
            int l = 0;
            if (valueToTargetAtomIndex != null)
            {
                // l is the shortest candidate row, and at most the targetAtomMapped length. If the
                // new target has more atoms than l, the target-sized arrays are reallocated.
                l = valueToTargetAtomIndex[0].length;
                for (int i = 1; i < valueToTargetAtomIndex.length; i++)
                    if (valueToTargetAtomIndex[i].length < l)
                        l = valueToTargetAtomIndex[i].length;

                if (targetAtomMapped.length < l)
                    l = targetAtomMapped.length;
            }

            if (valueToTargetAtomIndex == null || maCount > l)
            {
                // This branch gives each row room for maCount + 1 entries.
                valueToTargetAtomIndex = new int[route.length][maCount + 1];
                targetAtomMapped = new boolean[maCount];
                ringCountOfAtoms = new int[maCount];
                targetAtomInComponent = new int[maCount];
            }

            if (qaCount * maCount > adequateAtoms.length)
                adequateAtoms = new boolean[qaCount * maCount];
        }
    }

    public void dump()
    {
        System.out.println("=== dump ===");

        for (int i = 0; i < queryMol.getAtomCount(); i++)
            for (int j = 0; j < targetMol.getAtomCount(); j++)
                System.out.println("adequateAtoms[ " + i + " , " + j + " ] = " +
                                   adequateAtoms[i * targetMol.getAtomCount() +
                                   j]);

        System.out.println("treeSize = " + treeSize);

        for (int i = 0; i < treeSize; i++)
            System.out.println("route[ " + i + " ] = " + route[i]);

        for (int i = 0; i < treeSize; i++)
            System.out.println("baseNumber[ " + i + " ] = " + baseNumber[i]);

        for (int i = 0; i < treeSize; i++)
            System.out.println("state[ " + i + " ] = " + state[i]);

        for (int i = 0; i < treeSize; i++)
        {
            System.out.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (int j = 0; j < valueToTargetAtomIndex[i].length; j++)
                System.out.print(valueToTargetAtomIndex[i][j] + " ");
            System.out.println();
        }

        for (int i = 0; i < treeSize; i++)
            System.out.println("parentQueryNode[ " + i + " ]= " +
                               parentQueryNode[i]);

        for (int i = 0; i < treeSize; i++)
            System.out.println("queryAtomIndexToPos[ " + i + " ]= " +
                               queryAtomIndexToPos[i]);

        for (int i = 0; i < treeSize; i++)
            System.out.println("queryAtomInComponent[ " + i + " ]= " +
                               queryAtomInComponent[i]);

        if (lastSSMap != null)
            for (int i = 0; i < lastSSMap.length; i++)
                System.out.println("lastSSMap[" + i + "]=" + lastSSMap[i]);

        System.out.println("=== ---- ===");
    }

    /**
     * Internal class for storing intermediate BFS steps in the
     * spanning tree algorithm.
     *
     */
    private class Queue
    {
        private int[] values = null;

        private int head = -1;
        private int tail = -1;
        private boolean empty = true;

        public Queue()
        {
        }

        /**
         * Sets the maximum size of the queue.
         *
         * @param maxSize queue size
         */
        public void setMaxSize(int maxSize)
        {
            if(values == null || maxSize > values.length)
                values = new int[maxSize];
            clear();
        }

        public void clear()
        {
            head = 0;
            tail = -1;
            empty = true;
        }

        public boolean isEmpty()
        {
            return empty;
        }


        /**
         * Adds the given int to the end of the Queue. Throws RuntimeException on overflow.
         *
         * @param value int to be added.
         */
        public void addLast(int value) throws RuntimeException
        {
            if (overflow()) {
                throw new RuntimeException("Queue overflow.");
            }
            // The tail wraps around, so slots freed by removeFirst are reused. The capacity set by
            // setMaxSize must cover the largest number of values queued at once.
            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }


        /**
         * Removes and returns the first int on the Queue.
         * Throws RuntimException if the Queue is empty.
         * @return the first int, removed from the Queue.
         */
        private int removeFirst() throws RuntimeException
        {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int value = values[head];
            empty = head == tail;
            head = (head + 1) % values.length;
            return value;
        }

        private boolean overflow()
        {
            // The buffer is full when the next tail slot would land on head. Example: with length
            // 4, head 0 and tail 3, (3+1)%4 == 0, so the queue reports overflow.
            return !empty && (tail + 1) % values.length == head;
        }
    }


    public static void main(String[] args) throws IOException
    {
        String targetSmiles[] = new String[]{
           "[H][CH:1]1[CH:2]([CH2:3][O:4][Si:5]([c:6]2[cH:7][cH:8][cH:9][cH:10][cH:11]2)([c:12]2[cH:13][cH:14][cH:15][cH:16][cH:17]2)[C:18]([CH3:19])([CH3:20])[CH3:21])[O:22][C:23](=[O:24])[C:25]1([CH3:26])N(C)C",
           "[CH3:26][C:25]1=[CH:1][CH:2]([CH2:3][O:4][Si:5]([c:12]2[cH:13][cH:14][cH:15][cH:16][cH:17]2)([c:6]2[cH:11][cH:10][cH:9][cH:8][cH:7]2)[C:18]([CH3:19])([CH3:20])[CH3:21])[O:22][C:23]1=[O:24]"
        };
        String querySmiles[] = new String[] {
"[#1,#6:2][C:1]([#1,#6:5])=[O:4]",
"[#1,#6:2][O:3][C:1]([#1,#6:5])=[O:4]",
"[H:2][C:1]([#6,#7,#15,#16:5])=[C:6].[C:3]=[N,O:4]",
"[H:2][N,O:4][C:3][C:1]([#6,#7,#15,#16:5])=[C:6]",
"[H:6][O:5][N:2]=[C:1](/[#6:4])[#6:3]",
"[H:8][N:2]([#6:3])[C:1]([#6:4])=[O:7]",
"[#6:1]-[Cl,Br,I:3].[H:10][C:2](=[C:7]/[C:8]([#1,#6:10])=[O:9])[N;v3:6]([#6:5])[#6:4]",
"[#6:1][C:2]=[C:7][C:8]([#1,#6:10])=[O:9]",
"[H:20][C:1]([#1,#6:14])=[O:4].[H:5][C:2]([H:7])([C:3]([#6:15])=[O:6])[C:16](=[O:17])[O:18][#6:19].[H:11][N;v3:8][C:12](=[O,S:13])[N;v3:9][H:10]",
"[#6:19][O:18][C:16](=[O:17])[C:2]1=[C:3]([#6:15])[N:8][C:12](=[O,S:13])[N:9][C:1]1[#1,#6:14]",
"[H:10][C:4]([#7,#8,Cl,Br,I:6])[C:5]([c:11])=[O:9].[H:8][N;v3:1][C:2]1=[C:3]([H:7])[C:12]=[C:13][C:14]=[C:15]1",
"[c:11][C:5]1=[C:4][C:3]2=[C:2]([N:1]1)[C:15]=[C:14][C:13]=[C:12]2.[#7,#8,Cl,Br,I:6][H:7]",
"[H:5][N;v3:3]([C:7][C:8][C:9]1=[C:13][C:12]=[C:11][C:10]=[C:1]1[H:4])[C:2]=[O:6]",
"[C:7]1[C:8][C:9]2=[C:13][C:12]=[C:11][C:10]=[C:1]2[C:2]=[N:3]1",
"[c:1][H:2]",
"[H:5][C:4]([H:6])([c:1])[Cl:3]"
        };

        SubstructureSearch search = initSSS();

        // Even-indexed queries are run against the first target, and odd-indexed queries against
        // the second.
        for (int i=0;i< querySmiles.length/2;i++)
        {
           processMols(search, querySmiles[2*i], targetSmiles[0]);
        }

        for (int i=0; i<querySmiles.length/2; i++)
        {
          processMols(search, querySmiles[2*i+1], targetSmiles[1]);
        }
      }


      static void processMols(SubstructureSearch search, String mol1, String mol2) throws IOException
      {
          Molecule query = new Molecule();
          new SmilesImport().readMol(mol1, query);
          Molecule target = new Molecule();
          new SmilesImport().readMol(mol2, target);
          search(search, query, target);
      }

      static SubstructureSearch initSSS()
      {
          SubstructureSearch search = new SubstructureSearch();

          search.setIgnoreAtomType(false);
          search.setIgnoreBondType(false);
          search.setIgnoreHybridization(true);
          search.setIgnoreCharge(true);
          return search;
      }

      static void search(SubstructureSearch search, Molecule query, Molecule target)
      {
          // The target is set before the query; both must be set before findFirst.
          search.setTarget(target);
          search.setQuery(query);

          boolean found = search.findFirst();
          while (found)
          {
              printResult(search);
              found = search.findNext();
          }
      }

      static void printResult(SubstructureSearch search)
      {
          System.out.print("Solution found: ");
          int[] result = search.getResult();
          for (int i=0; i<result.length; i++)
              System.out.print(result[i]+", ");
          System.out.println();
      }

}
