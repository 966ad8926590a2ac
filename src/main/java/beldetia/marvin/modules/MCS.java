package beldetia.marvin.modules;

import beldetia.common.util.ArrayTools;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Vector;

/**
 * This class performs Maximum Common Substructure search between two
 * molecules.
 *
 */

public class MCS {
    
    // Maximum size of possible non-breaking rings:
    public static final int MAX_NON_BREAKING_RING_SIZE = 8;
    static public final int DEFAULT_MIN_COMMON_SIZE = 9;
    
    /**
     * Exact mode. Exhausts all possibilities.
     */
    public static final int MODE_EXACT = 1;
    
    
    /**
     * Turbo mode. It has the same value as {@link #MODE_FASTEST}.
     */
    public static final int MODE_TURBO = 3;
    
    /**
     * Fastest mode of operation. Query atoms are never left unmapped during
     * the backtrack and starting points covered by a hit are skipped.
     * Finding the largest common substructure is not guaranteed.
     */
    public static final int MODE_FASTEST = 3;
    
    /**
     * Fast mode of operation. Starting points covered by a hit are skipped.
     * Finding the largest common substructure is not guaranteed.
     */
    public static final int MODE_FAST = 2;
    
    
    // The used operation mode.
    private int mode = MODE_FAST;
    // Specifies if all Common Substructures should be searched for.
    private boolean allCS = false;
    // The molecules to be compared.
    private StaticMolecule targetMol = null;
    private StaticMolecule queryMol = null;
    // Minimum values for the size of the given Common Substructure
    private int minCommonSize = DEFAULT_MIN_COMMON_SIZE;
    // Max possible common size
    private int maxCommonSize = 0;
    // Flags used to indicate which properties should be ignored for matching
    private boolean ignoreAtomType = false;
    private boolean ignoreBondType = false;
    private boolean ignoreCharge = true;
    private boolean ignoreHybridization = true;
    private boolean ignoreIsotopes = true;
    private boolean ignoreHydrogens = true;
    private boolean extendedAtomTypes = false;
    // Given a query molecule with at least one ring,
    // this flag indicates whether to use mappings that break up one or more of the query rings.
    private boolean dontBreakRingBond = true;
    // Query and target atoms allowed in the mapping.
    // If null all atoms of the corresponding molecule will be used in each iteration.
    // If an index of the array is false, that molecule atom will not be used.
    // Default values are null.
    private boolean[] allowedQueryAtoms = null;
    private boolean[] allowedTargetAtoms = null;
    // Allow disjoint CS.
    private boolean allowedDisjoint = false;
    
    // Atoms of the extracted substructure, indexed by query atom index.
    private MolAtom[] molAtom = null;
    // Array of query atom indices mapped to the target molecule.
    // A query (target) atom is in a mapping if and only if
    // mcs[it]=target atom index is mapped to it's corresponding target atom.
    // (Otherwise the value of of mcs[it] is -1.)
    // Return value of getResult()
    // The size of the array == query.getAtomCount()
    private int[] mcs = null;
    
    
    // Precalculated array of starting points to use in each MCS iteration.
    // It is refreshed in the initBFSStartingPoints() method called by the init() method.
    private int[] startBFSFromAtom = null;
    // substructure to be written.
    private Molecule substruct = null;
    // Stores the current solutions
    // Vector of int[]
    private Vector allHits = new Vector();
    private Vector allHitSizes = new Vector(); // Vector of Integers
    // Number of atoms in the current Breadth-first Search
    private int treeSize = 0;
    
    // Stores the order in which the query molecule's atoms are to be dealt with
    // during backtrack search
    // Breadth first search starts at atom what is defined by the startBFSFromAtom array.
    private int[] route = null;
    // Boolean array used by the breadth-first search algorithm.
    // It has as many elements as many atoms the query has.
    private boolean[] visited = null;
    // Local variable of the visit method. Defined here, to avoid frequent creations.
    // Holds up to 8 * the number of query atoms.
    private Queue visitQueue = new Queue();
    
    // Stores which query atoms can transform into which target atoms
    private boolean[] adequateAtoms = null;
    
    // Ring data of the query molecule
    private int qRingCount = 0;
    private int[] qRingsSize = null;
    private int[] qRingsMappedAtomCount = null;
    private int[] qAtomIsInRing = null;
    private int[] qAtomIsInRingOfSize = null;
    
    // Ring data of the target molecule
    private int tRingCount = 0;
    private int[] tRingsSize = null;
    private int[] tRingsMappedAtomCount = null;
    private int[] tAtomIsInRing = null;
    private int[] tAtomIsInRingOfSize = null;
    
    private int[] qRingToTRingMapped = null;
    
    // Number of target atom mapping candidates for each position,
    // including the closing -1 (unmapped) value
    private int[] baseNumber = null;
    // Current state of backtrack
    private int[] state = null;
    // Boolean flag used during backtrack search.
    private boolean carry = false;
    // Current position in the search tree
    private int pos = 0;
    // Table containing all possible atom mappings.
    // Indices: positions in the identity path of the query molecule.
    // Values: allowed target atoms.
    // Size of array is [route.length] * [atom count of targetMol+1].
    // +1 for later addition of -1 value
    private int[][] valueToTargetAtomIndex = (int[][])null;
    // Position of the query neighbour preceding each position of the route.
    // If parentQueryNode[position] equals to -1 the preceding position is the neighbour.
    // If parentQueryNode[position] equals to -2, no predecessor neigbours were found, so here
    // no checks are needed.
    private int[] parentQueryNode = null;
    // The current index in the startBFSFromAtom array from which the search is started.
    private int startingNode = -1;
    // Stores whether the supplied atom of the target molecule is currently attached to the common substructure
    private boolean[] targetAtomMapped = null;
    // Stores whether the supplied position has been member of the mapping.
    // A position is in the mapping if and only if
    // mcs[route[pos]] = target molecule atom index is mapped to it's corresponding target atom.
    private boolean[] mappedAtPos = null;
    private int[] mappedQRingAtPos = null;
    private int[] mappedTRingAtPos = null;
    // Query atom position in the route.
    private int[] queryAtomIndexToPos = null;
    // The number of atoms in the current mcs at a given time during backtrack search
    private int currentMapSize = 0;
    // The largest mcs found.
    private int currentMaxCommonSize = 0;
    // Maps target atom index to query atom index
    // -1 means that the target atom is not mapped.
    private int[] reverseMap = null;
    // The user defined limit for the searching time
    private long timeLimit = 0;
    private boolean timeLimitReached;
    // The time when the search was started
    private long startTime = 0;
    
    // The user defined limit for the number of steps allowed in the search.
    private long stepCountLimit = 0;
    private long stepCount;
    private boolean stepCountLimitReached;
    
    private boolean solutionFound = false;
    // Contains the number of atoms of each type for the current query molecule.
    private int[] elemAnal = new int[109];
    // Controls whether to move on to the next tree once a full tree has been searched through.
    private boolean allowDisjoint = false;
    
    
    /**
     * Defines the query and target molecules.
     *
     * @param query molecule to serve as query
     * @param target molecule to serve as target
     */
    public void setMolecules(Molecule query, Molecule target) {
        queryMol = new StaticMolecule(query, true);
        
        targetMol = new StaticMolecule(target);
        
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        
        doElemAnal();
    }
    
    /**
     * Defines the query and target molecules.
     *
     * @param query molecule to serve as query
     * @param queryAtomTypes the extrenal atom types of the query atoms
     * @param target molecule to serve as target
     * @param targetAtomTypes the extrenal atom types of the target atoms
     */
    public void setMolecules(Molecule query, int[] queryAtomTypes, Molecule target, int[] targetAtomTypes) {
        queryMol = new StaticMolecule(query, true);
        
        targetMol = new StaticMolecule(target);
        
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        
        setExtraAtomTypes(queryMol, queryAtomTypes);
        setExtraAtomTypes(targetMol, targetAtomTypes);
        
        doElemAnal();
    }
    
    
    
    private void setExtraAtomTypes(StaticMolecule mol, int[] atomTypes) {
        for (int atoms = 0; atoms < atomTypes.length; atoms++) {
            // Each type is stored as a byte, so only its low 8 bits are kept. Atoms 0 to
            // atomTypes.length-1 are set.
            mol.setAtomType(atoms, (byte)atomTypes[atoms]);
        }
    }
    
    
    
    /**
     * Defines the query and target molecules.
     *
     * @param queryMol molecule to serve as query
     * @param targetMol molecule to serve as target
     */
    public void setMolecules(StaticMolecule queryMol, StaticMolecule targetMol) {
        this.queryMol = queryMol;
        this.targetMol = targetMol;
        
        allowedQueryAtoms = null;
        allowedTargetAtoms = null;
        
        doElemAnal();
    }
    
    /**
     * Defines the query molecule.
     */
    public void setQuery(Molecule query) {
        queryMol = new StaticMolecule(query, true);
        allowedQueryAtoms = null;
        doElemAnal();
    }
    
    /**
     * Defines the target molecule.
     */
    public void setTarget(Molecule target) {
        targetMol = new StaticMolecule(target, true);
        allowedTargetAtoms = null;
    }
    
    /**
     * Sets the maximum search step count allowed.
     * If the step count limit is reached when perofming the search,
     * the operation is stopped and the so far best mapping is returned as
     * the result of the search.
     *
     * @param stepCountLimit maximum step count allowed
     */
    public void setStepCountLimit(long stepCountLimit) {
        this.stepCountLimit = stepCountLimit;
    }
    
    /**
     * Sets the minimum size of the common substructure.
     *
     * @param minCommonSize size allowed
     */
    public void setMinimumCommonSize(int minCommonSize) {
        this.minCommonSize = minCommonSize;
    }
    
    /**
     * Sets whether to ignore atom types.
     *
     * @param ignoreAtomType <code>true</code> to ignore atom types, <code>false</code> otherwise
     */
    public void setIgnoreAtomType(boolean ignoreAtomType) {
        this.ignoreAtomType = ignoreAtomType;
    }
    
    /**
     * Sets whether to ignore hybridization state differences.
     *
     * @param ignoreHybridization <code>true</code> to ignore hybridization state differences, <code>false</code> otherwise
     */
    public void setIgnoreHybridization(boolean ignoreHybridization) {
        this.ignoreHybridization = ignoreHybridization;
    }
    
    /**
     * Sets whether to ignore charge differences.
     *
     * @param ignoreCharge <code>true</code> to ignore charge differences, <code>false</code> otherwise
     */
    public void setIgnoreCharge(boolean ignoreCharge) {
        this.ignoreCharge = ignoreCharge;
    }
    
    /**
     * Sets whether to ignore isotope differences.
     *
     * @param ignoreIsotopes <code>true</code> to ignore isotope differences, <code>false</code> otherwise
     */
    public void setIgnoreIsotopes(boolean ignoreIsotopes) {
        this.ignoreIsotopes = ignoreIsotopes;
    }
    
    
    /**
     * Sets whether to ignore bond type differences.
     *
     * @param ignoreBondType <code>true</code> to ignore bond type differences, <code>false</code> otherwise
     */
    public void setIgnoreBondType(boolean ignoreBondType) {
        this.ignoreBondType = ignoreBondType;
    }
    
    /**
     * Sets whether to ignore hydrogen atoms during the search,
     * this way increasing speed.
     * However, the identification of hydrogen atoms on the borders of
     * common substructures is not granted.
     *
     * @param ignoreHydrogens <code>true</code> to ignore hydrogen atoms, <code>false</code> otherwise
     */
    public void setIgnoreHydrogens(boolean ignoreHydrogens) {
        this.ignoreHydrogens = ignoreHydrogens;
    }
    
    /**
     * Sets whether the mappings may break ring bonds.
     *
     * @param dontBreakRingBond <code>true</code> to prevent the mappings from breaking ring bonds automatically,
     * <code>false</code> to allow breaking up one or more of the query rings
     */
    public void setDontBreakRingBonds(boolean dontBreakRingBond) {
        this.dontBreakRingBond = dontBreakRingBond;
    }
    
    /**
     * Sets the search mode of the algorithm. Possible modes are
     * {@link #MODE_FASTEST}, {@link #MODE_EXACT}, {@link #MODE_FAST}, {@link #MODE_TURBO}.
     *
     * @param mode the mode used in the search algorithm.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    
    /**
     * Defines if more hits are returned at the same time or not.
     *
     * @param allCS <code>true</code> if all CS should be searched for<br>
     * <code>false</code> if the first (or biggest in exact mode) found should be returned
     */
    public void setAllCS(boolean allCS) {
        this.allCS = allCS;
    }
    
    /**
     * Defines if the extended atom types of the atoms should be matched.
     *
     * @param extendedAtomTypes to use extended atom types in matching or not
     */
    public void setMatchExtendedAtomTypes(boolean extendedAtomTypes) {
        this.extendedAtomTypes = extendedAtomTypes;
    }
    
    
    
    // Returns the number of steps taken in the search tree until now.
    long getStepCount() {
        return stepCount;
    }
    
    
    
    /**
     * Defines an atom in the query molecule, that should not be included
     * in the MCS.
     */
    public void excludeQueryAtom(int atomIndex) {
        // The exclusion array is created on first use with every atom allowed. A new query or
        // target resets it to null, so earlier exclusions are dropped.
        if (allowedQueryAtoms == null) {
            allowedQueryAtoms = new boolean[queryMol.getAtomCount()];
            fill(allowedQueryAtoms, true);
        }
        allowedQueryAtoms[atomIndex] = false;
    }
    
    
    /**
     * Defines an atom in the target molecule, that should not be included
     * in the MCS.
     */
    public void excludeTargetAtom(int atomIndex) {
        if (allowedTargetAtoms == null) {
            allowedTargetAtoms = new boolean[targetMol.getAtomCount()];
            fill(allowedTargetAtoms, true);
        }
        allowedTargetAtoms[atomIndex] = false;
    }
    
    
    /**
     * Sets the time limit allowed to perform one search operation.
     * If the time exceeds the limit, the operation is stopped and
     * the so far best mapping is returned as the result of the search.
     * If the time limit is set to 0, it means infinite time is allowed for the search.
     *
     * @param timeLimit time allowed in milliseconds
     */
    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }
    
    
    
    /**
     * Runs a complete search.
     *
     * @return <code>true</code> if the query can be mapped at least partially to the
     * target, <code>false</code> otherwise
     */
    public boolean search() {
        // search() drains findNext(), so the result left is the last hit kept, or in allCS mode
        // all hits.
        if (!findFirst()) {
            return false;
        }
        while (findNext());
        return true;
    }
    
    
    /**
     * Begins a new search for a common substructure between the query and the
     * target. Returns <code>true</code> if such a substructure was found.
     * The most likely largeness of the found common substructure depends on
     * the operation mode of the class, (set by the setMode() method).
     *
     * @return the results of the operation
     */
    public boolean findFirst() {
        
        init();
        
        startingNode = 0;
        while (startingNode < queryMol.getAtomCount()) {
            // No mapping could exist
            if (startBFSFromAtom[startingNode] == Integer.MAX_VALUE) {
                startingNode++;
                continue;
            }
            
            // Begin a new traversal through the atoms.
            createSpannigTree(startBFSFromAtom[startingNode]);
            // A tree with fewer atoms than the minimum size cannot yield a hit, so no backtrack is
            // run for it.
            if (treeSize < minCommonSize) {
                startingNode++;
                continue;
            }
            // Initialize backtracking search tree properties.
            // Positions without any target candidate are eliminated.
            setupConstrainedBacktrack();
            
            // The number of remaining atoms is less than the minimum substructure size. No need for backtrack.
            if (treeSize < minCommonSize) {
                startingNode++;
                continue;
            }
            
            carry = false;
            pos = 0; // pos is a position in the query molecule
            while (!carry && !timeLimitReached && !stepCountLimitReached) {
                // Check whether the current position of the search is good.
                // If so, find() changes the value of pos to that of a later (deeper) position.
                if (find() && solutionFound) {
                    return true;
                }
                // If no more mappings can be found from the current position of the search,
                // next() changes the value of the global variable pos to that of
                // an earlier (higher) position.
                // and thus undoes the last mapping and modifies state variable at the current
                // position of the search (pos).
                next();
            }
            startingNode++;
        }
        
        // MCS found if mcs != null.
        return mcs != null;
    }
    
    
    /**
     * Begins a new search for a common substructure between the query and the
     * target. Returns <code>true</code> if such a substructure was found.
     * The most likely largeness of the found common substructure depends on
     * the operation mode of the class, (set by the {@link #setMode(int)} method).
     * <br>
     * When there are no more hits, this method returns always
     * <code>false</code>.
     *
     * @return the results of the operation
     */
    public boolean findNext() {
        
        // After a limit is hit, or once every starting node has been used, findNext() keeps
        // returning false.
        if (timeLimitReached || stepCountLimitReached || startingNode == queryMol.getAtomCount()) {
            return false;
        }
        
        solutionFound = false;
        // When carry == false the search continues where it last stopped (given by values of pos and next()).
        if (!carry) {
            next();
        }
        
        while (true) {
            while (!carry && !timeLimitReached && !stepCountLimitReached) {
                // Check whether the current position of the search is good.
                // If so, find() changes the value of pos to that of a later (deeper) position.
                if (find() && solutionFound) {
                    // mcs found
                    return true;
                }
                // If no more mappings can be found from the current position of the search,
                // next() changes the value of the global variable pos to that of
                // an earlier (higher) position.
                // and thus undoes the last mapping and modifies state variable at the current
                // position of the search (pos).
                next();
            }
            // Search is over (carry == true)
            carry = false;
            pos = 0;
            
            // Move on to the next starting atom that gives a large enough tree.
            while (++startingNode < queryMol.getAtomCount()) {
                if (startBFSFromAtom[startingNode] == Integer.MAX_VALUE) {
                    continue;
                }
                
                createSpannigTree(startBFSFromAtom[startingNode]);
                // no remaining atoms which could constitute a mapping
                if (treeSize < minCommonSize) {
                    continue;
                }
                
                setupConstrainedBacktrack();
                // no mapping found yet
                if (treeSize < minCommonSize) {
                    continue;
                }
                break;
            }
            // all atoms has been tried out for staring from them, so no more hit can be found
            if (startingNode == queryMol.getAtomCount()) {
                return false;
            }
        }
    }
    
    /**
     * Returns the current hit between the current query and the current
     * target. The columns of the returned array are matched with the
     * actual query atomIndices. Every column contains the same-indexed
     * atom's corresponding atomIndex in the target.
     *
     * @return the current hit in an array
     */
    public int[] getResult() {
        return mcs;
    }
    
    public int getResultSize() {
        return currentMaxCommonSize;
    }
    
    /**
     * Returns the number of common substructures found.
     * Calling this method makes sense only if the class has been
     * set to <code>allCS</code> mode.
     * For exact match of all common substructures {@link #setMode(int)} must be in MCS.MODE_EXACT.
     */
    public int getCSCount() {
        // Hits are collected in sorted order only in allCS mode, so these accessors refuse any
        // other mode.
        if (!allCS) {
            throw new RuntimeException("Bad usage: getCSCount() can be called in allCS mode only.");
        }
        return allHits.size();
    }
    
    
    public int[] getCS(int i) {
        if (!allCS) {
            throw new RuntimeException("Bad usage: getCS() can be called in allCS mode only.");
        }
        return (int[])allHits.get(i);
    }
    
    public int getCSSize(int i) {
        if (!allCS) {
            throw new RuntimeException("Bad usage: getCSSize() can be called in allCS mode only.");
        }
        return ((Integer)allHitSizes.get(i)).intValue();
    }
    
    
    /**
     * Extracts the substructure represented by the current hit from
     * the current query molecule. The return value is a SMILES representation
     * of the found substructure.
     *
     * @return a SMILES string representation of the current substructure hit
     */
    public String getResultAsSmiles(boolean unique) {
        if (mcs == null) {
            return null;
        }
        return (extractSubstructure(mcs, unique));
    }
    
    /**
     * The same as the getResultAsSmiles method, except it gives back
     * a Molecule instead of a SMILES string.
     */
    public Molecule getResultAsMolecule() {
        if (mcs == null) {
            return null;
        }
        extractSubstructure(mcs, false);
        return substruct;
    }
    
    /**
     * The same as the getResultAsSmiles method, except it gives back
     * a StaticMolecule instead of a SMILES string.
     */
    public StaticMolecule getResultAsStaticMolecule() {
        if (mcs == null) {
            return null;
        }
        
        int[] map = new int[queryMol.getAtomCount()];
        StaticMolecule result = new StaticMolecule(currentMaxCommonSize, currentMaxCommonSize, 777);
        int mapIndex = 0;
        for (int atomIndex = 0; atomIndex < queryMol.getAtomCount(); atomIndex++) {
            if (mcs[atomIndex] != -1) {
                result.addAtom((byte)queryMol.getAtomType(atomIndex));
                map[atomIndex] = mapIndex++;
            }
        }
        for (int atomIndex = 0; atomIndex < queryMol.getAtomCount(); atomIndex++) {
            if (mcs[atomIndex] != -1) {
                for (int nbIndex = 0; nbIndex < atomIndex; nbIndex++) {
                    if (mcs[nbIndex] != -1 && queryMol.areNeighbors(atomIndex, nbIndex)) {
                        result.addBond(map[atomIndex], map[nbIndex], queryMol.getBondType(atomIndex, nbIndex));
                    }
                }
            }
        }
        
        int[] rGroupAtomIndices = getRGroupAtoms();
        for (int atomIndex = 0; atomIndex < rGroupAtomIndices.length; atomIndex++) {
            rGroupAtomIndices[atomIndex] = map[rGroupAtomIndices[atomIndex]];
        }
        return result;
    }
    
    /**
     * The query atoms of the result which are bonded to atoms outside the
     * result, in the query or in the target molecule.
     */
    public int[] getRGroupAtoms() {
        int[] tmp = new int[2 * (queryMol.getBondCount() + targetMol.getBondCount())];
        int tmpIndex = 0;
        for (int atomIndex = 0; atomIndex < queryMol.getAtomCount(); atomIndex++) {
            if (mcs[atomIndex] == -1) {
                continue;
            }
            
            // adding atoms connected to query molecule
            for (int i = 0; i < queryMol.getNeighborCount(atomIndex); i++) {
                int nbAtomIndex = queryMol.getNeighbor(atomIndex, i);
                if (mcs[nbAtomIndex] != -1) {
                    continue;
                }
                tmp[tmpIndex++] = atomIndex;
            }
        }
        for (int atomIndex = 0; atomIndex < queryMol.getAtomCount(); atomIndex++) {
            if (mcs[atomIndex] == -1) {
                continue;
            }
            int tIndex = mcs[atomIndex];
            
            // adding atoms connected to target molecule
            for (int i = 0; i < targetMol.getNeighborCount(tIndex); i++) {
                int nbTIndex = targetMol.getNeighbor(tIndex, i);
                // atom is mapped already
                if (ArrayTools.foundInArray(mcs, nbTIndex)) {
                    continue;
                }
                tmp[tmpIndex++] = atomIndex;
            }
        }
        int[] result = new int[tmpIndex];
        System.arraycopy(tmp, 0, result, 0, tmpIndex);
        return result;
    }
    
    /**
     * The array of mapped atoms indices to the query molecule.
     */
    public int[] getResultQueryAtoms() {
        if (mcs == null) {
            return null;
        }
        
        // The array is sized by the best hit size. Each non-(-1) entry of mcs fills one slot.
        int[] result = new int[currentMaxCommonSize];
        int counter = 0;
        for (int atomIndex = 0; atomIndex < mcs.length; atomIndex++) {
            if (mcs[atomIndex] == -1) {
                continue;
            }
            result[counter++] = atomIndex;
        }
        return result;
    }
    
    
    /**
     * The array of mapped atoms indices to the target molecule.
     */
    public int[] getResultTargetAtoms() {
        if (mcs == null) {
            return null;
        }
        
        int[] result = new int[currentMaxCommonSize];
        int counter = 0;
        for (int atomIndex = 0; atomIndex < mcs.length; atomIndex++) {
            if (mcs[atomIndex] == -1) {
                continue;
            }
            result[counter++] = mcs[atomIndex];
        }
        return result;
    }
    
    
    /* --------------------------------- PRIVATE METHODS --------------------------------- */
    
    private boolean find() {
        while (pos != treeSize && !timeLimitReached && !stepCountLimitReached) {
            if (!good()) {
                return false;
            }
            // A hit is recorded at every depth where the map size has reached the minimum. When
            // ring bonds must not be broken, no query or target ring may be left partly mapped at
            // that moment.
            if (currentMapSize >= minCommonSize && (!dontBreakRingBond || ringsComplete())) {
                addCommonSubstructure();
            }
            pos++;
            // A time limit of 0 and a step limit of 0 or below both mean "no limit". Either limit,
            // once hit, stops find(), findFirst() and findNext() alike.
            timeLimitReached = (timeLimit != 0 ? (System.currentTimeMillis() - startTime > timeLimit) : false);
            stepCountLimitReached = (stepCountLimit > 0 ? (++stepCount > stepCountLimit) : false);
        }
        // The loop leaves pos equal to treeSize, one past the last position. Stepping back leaves
        // pos on the deepest mapped position, so next() advances that one first.
        pos--;
        return (!timeLimitReached && !stepCountLimitReached);
    }
    
    
    private boolean good() {
        int targetAtomIndex = valueToTargetAtomIndex[pos][state[pos]];
        
        if (pos == 0 || parentQueryNode[pos] == -2) {
            // At position 0, or at a position with no earlier neighbour, the unmapped value is
            // rejected. A tree therefore never starts with an unmapped atom.
            if (state[pos] == baseNumber[pos] - 1) {
                return false;
            }
            if (targetAtomMapped[targetAtomIndex]) {
                return false;
            }
            if (!matchAtoms(route[pos], targetAtomIndex)) {
                return false;
            }
            if (!goodRings(targetAtomIndex)) {
                return false;
            }
        } else {
            // the query atom at pos is left unmapped
            if (state[pos] == baseNumber[pos] - 1) {
                // only the unmapped value is possible
                if (baseNumber[pos] == 1) {
                    // When baseNumber is 1, the -1 value is the only candidate, so leaving the
                    // atom unmapped is the only way forward.
                    return true;
                }
                // turbo mode never leaves a query atom unmapped
                if (mode == MODE_TURBO) {
                    return false;
                }
                
                int predecessorPos = (parentQueryNode[pos] == -1 ? pos - 1 : parentQueryNode[pos]);
                // a ring atom may stay unmapped only if ring bonds may be broken
                return (!dontBreakRingBond || qAtomIsInRing[route[pos]] == 0);
            }
            int targetAtom = valueToTargetAtomIndex[pos][state[pos]];
            // the target atom has already been mapped
            if (targetAtomMapped[targetAtom]) {
                return false;
            }
            int predecessorPos = (parentQueryNode[pos] == -1 ? pos - 1 : parentQueryNode[pos]);
            // no prev. mapping with the predecessor node of the query atom at the actual position
            if (state[predecessorPos] == baseNumber[predecessorPos] - 1) {
                return false;
            }
            try {
                if (!match(predecessorPos)) {
                    return false;
                }
            } catch (ArrayIndexOutOfBoundsException ex) {
                ex.printStackTrace(System.out);
                System.err.println("q=" + queryMol.toMolecule().toFormat("smiles"));
                System.err.println("t=" + targetMol.toMolecule().toFormat("smiles"));
                System.err.println("pos=" + pos + " predecessorPos=" + predecessorPos);
                dump();
                throw ex;
            }
            
            if (!goodRings(targetAtomIndex)) {
                return false;
            }
            // the mapping is about to be completed, but a ring is only partly mapped
            if ((dontBreakRingBond) && (pos + 1 == treeSize || allTargetAtomsMapped()) && (!ringsComplete())) {
                return false;
            }
        }
        
        // These three updates are the state next() undoes. They must only happen when good()
        // returns true.
        targetAtomMapped[targetAtomIndex] = true;
        mappedAtPos[pos] = true;
        currentMapSize++;
        return true;
    }
    
    
    private boolean allTargetAtomsMapped() {
        for (int i = 0; i < targetAtomMapped.length; i++) {
            if (!targetAtomMapped[i]) {
                return false;
            }
        }
        return true;
    }
    
    
    private boolean ringsComplete() {
        // for all query rings
        for (int ringIdx = 0; ringIdx < qRingsMappedAtomCount.length; ringIdx++) {
            // not mapped or completely mapped
            if (qRingsMappedAtomCount[ringIdx] == 0 || qRingsMappedAtomCount[ringIdx] == qRingsSize[ringIdx]) {
                continue;
            }
            // a partly mapped ring is accepted if the rings joined to it pass the check
            if (joinedRingCheck(ringIdx, qAtomIsInRing, qRingCount, qRingsMappedAtomCount, qRingsSize)) {
                continue;
            }
            return false;
        }
        // for all target rings
        for (int ringIdx = 0; ringIdx < tRingsMappedAtomCount.length; ringIdx++) {
            // not mapped or completely mapped
            if (tRingsMappedAtomCount[ringIdx] == 0 || tRingsMappedAtomCount[ringIdx] == tRingsSize[ringIdx]) {
                continue;
            }
            // a partly mapped ring is accepted if the rings joined to it pass the check
            if (joinedRingCheck(ringIdx, tAtomIsInRing, tRingCount, tRingsMappedAtomCount, tRingsSize)) {
                continue;
            }
            return false;
        }
        return true;
    }
    
    
    private boolean goodRings(int targetAtomIndex) {
        if (dontBreakRingBond) {
            if (qAtomIsInRing[route[pos]] != 0) {
                int[] qAtomsRingIndex = new int[16];
                int[] mappedTAtomRingIndices = new int[16];
                if (!goodRingMapping(qAtomsRingIndex, mappedTAtomRingIndices, targetAtomIndex)) {
                    return false;
                }
                if (pos + 1 == treeSize) {
                }
                updateRingMapping(qAtomsRingIndex, mappedTAtomRingIndices, targetAtomIndex);
            }
        }
        return true;
    }
    
    
    private boolean goodRingMapping(int[] qAtomsRingIndex, int[] mappedTAtomRingIndices, int targetAtomIndex) {
        Arrays.fill(qAtomsRingIndex, -1);
        Arrays.fill(mappedTAtomRingIndices, -1);
        
        // collect the query rings containing the query atom at pos
        int counter = 0;
        int mask = 1;
        for (int queryRingIndex = 0; queryRingIndex < qRingCount; queryRingIndex++) {
            // if query atom is the queryRingIndex-th query ring
            if ((qAtomIsInRing[route[pos]] & mask) != 0) {
                qAtomsRingIndex[counter++] = queryRingIndex;
            }
            mask = mask << 1;
        }
        int ringsFound = counter;
        for (int i = 0; i < ringsFound; i++) {
            // query ring already mapped to target rings which do not contain this target atom
            if (qRingToTRingMapped[qAtomsRingIndex[i]] != 0 && (qRingToTRingMapped[qAtomsRingIndex[i]] & tAtomIsInRing[targetAtomIndex]) == 0) {
                // exlcude from the consideration
                qAtomsRingIndex[i] = -1;
                counter--;
            }
        }
        // at least one query ring remains
        return counter != 0;
    }
    
    
    private void updateRingMapping(int[] qAtomsRingIndex, int[] mappedTAtomRingIndices, int targetAtomIndex) {
        // at position of the actual query atom
        for (int i = 0; i < qAtomsRingIndex.length; i++) {
            // if query atom is the qRingIndex-th query ring
            if (qAtomsRingIndex[i] != -1) {
                // record the target rings mapped to this query ring
                qRingToTRingMapped[qAtomsRingIndex[i]] |= tAtomIsInRing[targetAtomIndex];
                qRingsMappedAtomCount[qAtomsRingIndex[i]]++;
                // The ring bits credited at this position are recorded so that next() can roll
                // back exactly these counts.
                mappedQRingAtPos[pos] |= 1 << qAtomsRingIndex[i];
                mappedTRingAtPos[pos] |= tAtomIsInRing[targetAtomIndex];
            }
        }
        int mask = 1;
        for (int targetRingIndex = 0; targetRingIndex < tRingsMappedAtomCount.length; targetRingIndex++) {
            if ((tAtomIsInRing[targetAtomIndex] & mask) != 0) {
                // increase number of mapped atoms in this target ring
                tRingsMappedAtomCount[targetRingIndex]++;
            }
            mask = mask << 1;
        }
    }
    
    
    private boolean joinedRingCheck(int ringIndex, int[] atomIsInRing, int ringCount, int[] ringsMappedAtomCount, int[] ringsSize) {
        // atoms joining the ring to other rings
        int[] tmpAtomIndices = new int[16];
        int joinedAtomCounter = 0;
        // rings joined to the ring
        int[] tmpJRIndexToRIndex = new int[16];
        int tmpJoinedRingIndicesCounter = 0;
        // atomIsInRing[i] means a bitstring meaning in which rings is i-th atom of the molecule
        int mask = 1 << ringIndex;
        for (int atomIndex = 0; atomIndex < atomIsInRing.length; atomIndex++) {
            // bitwise AND, if the first ring is present in the bitstring
            if (((atomIsInRing[atomIndex] & mask) != 0) && (atomIsInRing[atomIndex] - mask != 0)) {
                // bitsrting of the rings containing the atomIndex-th atom EXCEPT the ringIndex-th (actual) ring
                int joinedQRingMask = atomIsInRing[atomIndex] - mask;
                int bitmask = 1;
                for (int i = 0; i < qRingCount; i++) {
                    // if the i-th ring is joined with the actual
                    if ((joinedQRingMask & bitmask) != 0) {
                        // by this atom
                        // first search whether this ring is already found in the array
                        boolean found = false;
                        for (int k = 0; !found && k < tmpJoinedRingIndicesCounter; k++) {
                            found = (tmpJRIndexToRIndex[k] == i ? true : false);
                        }
                        if (!found) {
                            // that this ring found
                            tmpJRIndexToRIndex[tmpJoinedRingIndicesCounter++] = i;
                            // that this atom is the bridge between the ringIndex-th and the i-th ring
                            tmpAtomIndices[joinedAtomCounter++] = atomIndex;
                        }
                    }
                    bitmask = bitmask << 1;
                }
            }
        }
        // no ring has any atom which would be the connector atom between the two rings
        if (joinedAtomCounter == 0) {
            return false;
        }
        
        // for all rings which are connected to the ringIndex-th ring
        for (int tmpIndex = 0; tmpIndex < tmpJoinedRingIndicesCounter; tmpIndex++) {
            int bitmask = 1;
            for (int j = 0; j < ringCount; j++) {
                if (tmpJRIndexToRIndex[tmpIndex] == j) {
                    // partly mapped ring found
                    if (ringsMappedAtomCount[j] != 0 && ringsMappedAtomCount[j] != ringsSize[j]) {
                        return false;
                    }
                }
                bitmask = bitmask << 1;
            }
        }
        return true;
    }
    
    
    private boolean match(int predecessor) {
        int targetAtomIndexAtPredecessorPos = (state[predecessor] == baseNumber[predecessor] - 1 ? -1 : valueToTargetAtomIndex[predecessor][state[predecessor]]);
        if (targetAtomIndexAtPredecessorPos == -1) {
            return false;
        }
        
        int queryAtomIndexAtPos = route[pos];
        int targetAtomIndexAtPos = (state[pos] == baseNumber[pos] - 1 ? -1 : valueToTargetAtomIndex[pos][state[pos]]);
        int aromSign = -1;
        try {
            if ((targetAtomIndexAtPos != -1) && (targetAtomIndexAtPredecessorPos != -1)) {
                if (targetAtomIndexAtPos == targetAtomIndexAtPredecessorPos) {
                    return false;
                }
                // The target atoms chosen for this position and for its predecessor must be
                // bonded. This keeps the mapped target part connected in the same way as the
                // query.
                if (!targetMol.areNeighbors(targetAtomIndexAtPos, targetAtomIndexAtPredecessorPos)) {
                    return false;
                }
                aromSign = targetMol.getBondType(targetAtomIndexAtPos, targetAtomIndexAtPredecessorPos);
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
            System.err.println("targetAtomMappedToAtomAtPos = " + targetAtomIndexAtPos);
            System.err.println("targetAtomMappedToPredecessor = " + targetAtomIndexAtPredecessorPos);
            throw ex;
        }
        if ((targetAtomIndexAtPos != -1) && !matchAtoms(queryAtomIndexAtPos, targetAtomIndexAtPos)) {
            return false;
        }
        
        int predecessorAtomIndex = route[predecessor];
        // The bond type is compared only when a target bond was found and bond types are not
        // ignored.
        if (!((aromSign == -1) || (ignoreBondType))) {
            if (!queryMol.areNeighbors(queryAtomIndexAtPos, predecessorAtomIndex)) {
                return false;
            }
            if (queryMol.getBondType(queryAtomIndexAtPos, predecessorAtomIndex) != aromSign) {
                return false;
            }
        }
        
        // check the bonds to the other already mapped query neighbours
        if (targetAtomIndexAtPos != -1 && !checkQueryTargetInducedEdges(predecessorAtomIndex, queryAtomIndexAtPos, targetAtomIndexAtPos)) {
            return false;
        }
        return true;
    }
    
    
    // queryPred : given query atom index for the predecessor atom of the query atom at pos
    private boolean checkQueryTargetInducedEdges(int queryPred, int queryAt, int targetAt) {
        int otherQueryPos = 0;
        int otherTargetValue = 0;
        int actualAromSign = 0;
        
        // for all neighbours of the query atom
        for (int nIdx = 0; nIdx < queryMol.getNeighborCount(queryAt); nIdx++) {
            int queryAtNeighbourIndex = queryMol.getNeighbor(queryAt, nIdx);
            // not the predecessor
            if (queryAtNeighbourIndex == queryPred) {
                continue;
            }
            otherQueryPos = queryAtomIndexToPos[queryAtNeighbourIndex];
            if (otherQueryPos <= pos) {
                otherTargetValue = valueToTargetAtomIndex[otherQueryPos][state[otherQueryPos]];
                // there is no prev. mapping for the neighbour query atom
                if (otherTargetValue == -1) {
                    continue;
                }
                // there is a previous mapping
                if (!(targetMol.areNeighbors(targetAt, otherTargetValue))) {
                    return false;
                }
                if (!(ignoreBondType)) {
                    actualAromSign = queryMol.getBondType(queryAt, queryAtNeighbourIndex);
                    if (actualAromSign != targetMol.getBondType(targetAt, otherTargetValue)) {
                        return false;
                    }
                }
            }
            
        }
        return true;
    }
    
    
    private boolean matchAtoms(int qAtomIndex, int tAtomIndex) {
        // Atom map numbers are compared only when either atom carries a positive one. Two atoms
        // without map numbers pass this test.
        if (!((queryMol.getAtomMap(qAtomIndex) <= 0) && (targetMol.getAtomMap(tAtomIndex) <= 0))) {
            // atom map numbers have to match
            if (queryMol.getAtomMap(qAtomIndex) != targetMol.getAtomMap(tAtomIndex)) {
                return false;
            }
        }
        // R-group and S-group query atoms pass matchAtoms() without the element checks below.
        // adequateAtoms() already required the target to carry the same R-group id or S-group id.
        if (!((queryMol.getRgroupId(qAtomIndex) == 0) && (queryMol.getSGroupId(qAtomIndex) == null))) {
            // the query atom is used as a substituent point
            return true;
        }
        
        int queryAtomType = queryMol.getAtomType(qAtomIndex);
        int targetAtomType = targetMol.getAtomType(tAtomIndex);
        
        if (!(ignoreAtomType)) {
            // Query type 128 accepts only target types found in the query atom's list, and 129
            // accepts only types not in it. 131 accepts any target type. 132 rejects target types
            // 1 and 6.
            if (queryAtomType == 128) {
                if (!(queryMol.inAtomList(qAtomIndex, targetAtomType))) {
                    return false;
                }
            } else if (queryAtomType == 129) {
                if (queryMol.inAtomList(qAtomIndex, targetAtomType)) {
                    return false;
                }
            } else if (queryAtomType == 132) {
                // 1: Hydrogen, 6:Carbon
                if ((targetAtomType == 1) || (targetAtomType == 6)) {
                    return false;
                }
            } else if ((queryAtomType != 131) && (queryAtomType != targetAtomType)) {
                return false;
            }
        }
        if (!(ignoreHybridization) && (queryMol.getHybridizationState(qAtomIndex) != targetMol.getHybridizationState(tAtomIndex))) {
            return false;
        }
        if (!(ignoreCharge) && (queryMol.getCharge(qAtomIndex) != targetMol.getCharge(tAtomIndex))) {
            return false;
        }
        if (!(ignoreIsotopes) && (queryMol.getMassno(qAtomIndex) != targetMol.getMassno(tAtomIndex))) {
            return false;
        }
        
        return true;
    }
    
    
    private void next() {
        while (true) {
            // The undo must mirror good() and updateRingMapping() exactly: the target atom is
            // freed, the map size is decremented, and the ring counters are rolled back. Otherwise
            // later positions would see target atoms or ring counts left over from an abandoned
            // branch.
            if (mappedAtPos[pos] || (dontBreakRingBond && mappedQRingAtPos[pos] != 0)) {
                int atomIdxMappedAtPos = valueToTargetAtomIndex[pos][state[pos]];
                if (mappedAtPos[pos]) {
                    targetAtomMapped[atomIdxMappedAtPos] = false;
                    currentMapSize--;
                }
                mappedAtPos[pos] = false;
                if (mappedQRingAtPos[pos] != 0) {
                    int qRingMask = 1;
                    for (int qRingIndex = 0; qRingIndex < qRingCount; qRingIndex++) {
                        if ((mappedQRingAtPos[pos] & qRingMask) != 0) {
                            // This XOR removes the target ring bits that were ORed in when this
                            // position was mapped.
                            qRingToTRingMapped[qRingIndex] ^= tAtomIsInRing[atomIdxMappedAtPos];
                            qRingsMappedAtomCount[qRingIndex]--;
                        }
                        qRingMask = qRingMask << 1;
                    }
                    
                    int tRingMask = 1;
                    for (int tRingIndex = 0; tRingIndex < tRingCount; tRingIndex++) {
                        if ((mappedTRingAtPos[pos] & tRingMask) != 0) {
                            tRingsMappedAtomCount[tRingIndex]--;
                        }
                        tRingMask = tRingMask << 1;
                    }
                    
                    mappedQRingAtPos[pos] = 0;
                    mappedTRingAtPos[pos] = 0;
                }
            }
            // The state array works like a mixed-radix counter whose digit at pos has base
            // baseNumber[pos]. This step moves the current digit to its next candidate, which is
            // possibly the unmapped value.
            if (state[pos] < baseNumber[pos] - 1) {
                state[pos]++;
                carry = false;
                return;
            }
            
            // Overflow of the digit at position 0 means the whole tree for this starting node has
            // been tried. carry tells the callers to move to the next starting node.
            if (pos == 0) {
                carry = true;
                return;
            }
            // An exhausted digit is reset to its first candidate, and the search backs up one
            // position to advance the earlier digit.
            state[pos--] = 0;
        }
    }
    
    
    private void createSpannigTree(int treeRoot) {
        // Reset variables
        treeSize = 0;
        for (int i = 0; i < visited.length; i++) {
            visited[i] = false;
        }
        if (!isAllowedQueryAtom(treeRoot)) {
            return;
        }
        
        // The root is queued with parent -1. No neighbour index is ever -1, so the "do not step
        // back to the parent" test in visit() excludes nothing for the root.
        visitQueue.addLast(-1);
        visitQueue.addLast(treeRoot);
        // Start the breadth-first visit
        visit();
        // Check if there are any uninspected atoms in the query molecule
        // (This is because breadth-first search cannot handle disjoint molecules)
        while ((!visitQueue.isEmpty()) && allowDisjoint) {
            // New tree will need to be generated.
            
            visitQueue.clear();
            for (int atomIndex = 0; atomIndex < queryMol.getAtomCount(); atomIndex++) {
                if (!visited[atomIndex]) {
                    // Start a new tree from the next uninvestigated atom.
                    visitQueue.addLast(-1);
                    visitQueue.addLast(atomIndex);
                    break;
                }
            }
            // Add Atoms and Bonds to the new tree.
            visit();
        }
    }
    
    
    private void visit() {
        while (!visitQueue.isEmpty()) {
            // Take the next atom index to be examined from the queue
            int parentAtomIndex = visitQueue.removeFirst();
            int actualAtomIndex = visitQueue.removeFirst();
            
            // Check whether this atom has already been visited;
            // If so, suppress the circle
            if (visited[actualAtomIndex]) {
                // ring-closure
                continue;
            }
            // Flag the current atom as visited
            visited[actualAtomIndex] = true;
            
            // Skip hydrogen atoms (atom type 1) if flagged, to speed up the algorithm
            if (!(ignoreHydrogens && (queryMol.getAtomType(actualAtomIndex) == 1))) {
                
                // Give the current atom an index for the backtrack search.
                route[treeSize++] = actualAtomIndex;
                // Check for neighbouring atoms which can still be visited
                for (int neighbourIndex = 0; neighbourIndex < queryMol.getNeighborCount(actualAtomIndex); neighbourIndex++) {
                    int childAtomIndex = queryMol.getNeighbor(actualAtomIndex, neighbourIndex);
                    // do not step back to the parent atom
                    if (childAtomIndex != parentAtomIndex && isAllowedQueryAtom(childAtomIndex)) {
                        // Add the parent and child atoms to the queue
                        // (To answer the question of which atom was added from which.)
                        visitQueue.addLast(actualAtomIndex);
                        visitQueue.addLast(childAtomIndex);
                    }
                }
            }
        }
    }
    
    
    private boolean isAllowedQueryAtom(int atomIndex) {
        return allowedQueryAtoms == null || allowedQueryAtoms[atomIndex];
    }
    
    
    private boolean isAllowedTargetAtom(int atomIndex) {
        return allowedTargetAtoms == null || allowedTargetAtoms[atomIndex];
    }
    
    
    private void setupConstrainedBacktrack() {
        int queryPosition = 0;
        int targetAtomCount = targetMol.getAtomCount();
        int node = 0;
        for (; queryPosition < treeSize; queryPosition++) {
            queryAtomIndexToPos[route[queryPosition]] = queryPosition;
            baseNumber[node] = 0;
            for (int targetAtomIdx = 0; targetAtomIdx < targetAtomCount; targetAtomIdx++) {
                if (isAllowedTargetAtom(targetAtomIdx)) {
                    // adequateAtoms is one flat row-major matrix with one row per query atom and
                    // one column per target atom. With 3 target atoms, query atom 2 and target
                    // atom 1 sit at 2*3+1 = 7.
                    if (adequateAtoms[(route[queryPosition] * targetAtomCount) + targetAtomIdx]) {
                        valueToTargetAtomIndex[node][baseNumber[node]++] = targetAtomIdx;
                    }
                }
            }
            // positions without any candidate are dropped
            if (baseNumber[node] != 0) {
                // add the -1 value to table of valueToTargetAtomIndex
                valueToTargetAtomIndex[node][baseNumber[node]++] = -1;
                node++;
            }
        }
        // From here on treeSize is the number of positions that have at least one real candidate.
        // This count is compared against minCommonSize again in findFirst() and findNext().
        treeSize = node;
        for (queryPosition = 0; queryPosition < treeSize; queryPosition++) {
            parentQueryNode[queryPosition] = -1;
        }
        // Forward checking data structure calculation.
        // For each position whose query atom is not a neighbour of the previous one,
        // find the nearest preceding position holding a neighbour.
        for (queryPosition = 1; queryPosition < treeSize; queryPosition++) {
            // route[queryPosition_1] is not a neighbour of route[queryPosition]
            if (!queryMol.areNeighbors(route[queryPosition], route[queryPosition - 1])) {
                // Scans backwards for the nearest earlier position holding a query neighbour.
                // good() and match() check the bond against the atom mapped there.
                for (int queryPredIdx = queryPosition - 2; queryPredIdx >= 0; queryPredIdx--) {
                    if (queryMol.areNeighbors(route[queryPosition], route[queryPredIdx])) {
                        parentQueryNode[queryPosition] = queryPredIdx;
                        break;
                    }
                }
                // No neighbour was found at all for the route[queryPosition]
                if (parentQueryNode[queryPosition] == -1) {
                    // -2 marks a position with no earlier neighbour at all. good() treats it like
                    // position 0: it must be mapped and only atom-level and ring checks apply.
                    parentQueryNode[queryPosition] = -2;
                }
            }
        }
        
        solutionFound = false;
        // Every position restarts at its first candidate with nothing mapped. The search for a new
        // starting node then begins from a clean counter.
        for (int i = 0; i < state.length; i++) {
            state[i] = 0;
            mappedAtPos[i] = false;
        }
        for (int i = 0; i < targetAtomMapped.length; i++) {
            targetAtomMapped[i] = false;
        }
        currentMapSize = 0;
    }
    
    
    // Checks if the query and target atoms (with the given indices as arguments)
    // are matching.
    // This method of matching atoms is more generous than the one used in
    // the find backtrack algorithm.
    private boolean adequateAtoms(int queryAtomIndex, int targetAtomIndex) {
        if (queryMol.getRgroupId(queryAtomIndex) != 0) {
            // the query atom is used as a substituent point
            return (targetMol.getRgroupId(targetAtomIndex) == queryMol.getRgroupId(queryAtomIndex));
        } else if (!(queryMol.getSGroupId(queryAtomIndex) == null)) {
            // the query atom is used as a BRACKET atom
            return (!(targetMol.getSGroupId(targetAtomIndex) == null) && targetMol.getSGroupId(targetAtomIndex).equals(queryMol.getSGroupId(queryAtomIndex)));
        }
        int queryAtomType = queryMol.getAtomType(queryAtomIndex);
        int targetAtomType = targetMol.getAtomType(targetAtomIndex);
        // Type 137 on either side never counts as adequate.
        if (queryAtomType == 137 || targetAtomType == 137) {
            return false;
        }
        // 1: Hydrogen, 6:Carbon
        if (!ignoreAtomType && queryAtomType != 131
                && (queryAtomType != 132 || targetAtomType == 1 || targetAtomType == 6)
                && (queryAtomType != 128 || !queryMol.inAtomList(queryAtomIndex, targetAtomType))
                && (queryAtomType != 129 || queryMol.inAtomList(queryAtomIndex, targetAtomType))
                && (extendedAtomTypes || targetAtomType != queryAtomType)
                && (!extendedAtomTypes || !queryMol.matchingExtendedAtomType(queryAtomIndex, targetMol.getExtendedAtomType(targetAtomIndex)))) {
            return false;
        }
        if (!(ignoreHybridization) && (queryMol.getHybridizationState(queryAtomIndex) != targetMol.getHybridizationState(targetAtomIndex))) {
            return false;
        }
        // When ring bonds may be broken, ring membership plays no part in adequacy.
        if (!(dontBreakRingBond)) {
            return true;
        }
        
        if (qAtomIsInRing[queryAtomIndex] == 0 && tAtomIsInRing[targetAtomIndex] == 0) {
            return true;
        } else if (qAtomIsInRing[queryAtomIndex] == 0 && tAtomIsInRing[targetAtomIndex] != 0) {
            // A chain query atom may take a ring target atom only if that target atom also has a
            // non-ring bond, and the same holds the other way round below.
            return hasChainBondedNeighbour(targetMol, targetAtomIndex);
        } else if (qAtomIsInRing[queryAtomIndex] != 0 && tAtomIsInRing[targetAtomIndex] == 0) {
            return hasChainBondedNeighbour(queryMol, queryAtomIndex);
        } else {
            // Two ring atoms are adequate only if they share at least one ring size. For example,
            // an atom in a 6-ring and one in a 5- and 6-ring both have bit 6 set.
            return ((qAtomIsInRingOfSize[queryAtomIndex] & tAtomIsInRingOfSize[targetAtomIndex]) != 0);
        }
    }
    
    
    private boolean hasChainBondedNeighbour(StaticMolecule mol, int atomIndex) {
        for (int nbIndex = 0; nbIndex < mol.getNeighborCount(atomIndex); nbIndex++) {
            if (!mol.isRingBond(atomIndex, mol.getNeighbor(atomIndex, nbIndex))) {
                return true;
            }
        }
        return false;
    }
    
    
    // Saves a hit the current search has led to
    // Gets called when the mapping at pos reaches the minimum size.
    private void addCommonSubstructure() {
        
        // Don't save hits with less than "minCommon" mapped atoms.
        if (currentMapSize < minCommonSize) {
            return;
        }
        // In case only one hit is needed, compare the new one with the most recent
        // (which is guaranteed to be the most interesting at the time)
        // If the new one is not a better (more interesting) result than the old,
        // forget it.
        if (!allCS && currentMapSize <= currentMaxCommonSize) {
            return;
        }
        
        currentMaxCommonSize = currentMapSize;
        int[] atomTmp = new int[queryMol.getAtomCount()];
        // Store the mapping from query molecule to the target
        // -1 means unmapped
        for (int i = 0; i < atomTmp.length; i++) {
            atomTmp[i] = -1;
        }
        // The hit holds positions 0..pos. Query atoms outside that range, or not in the route,
        // stay -1.
        for (int queryPosition = 0; queryPosition <= pos; queryPosition++) {
            atomTmp[route[queryPosition]] = valueToTargetAtomIndex[queryPosition][state[queryPosition]];
        }
        
        // Update the list of available starting points for the search
        if (mode == MODE_FAST || mode == MODE_FASTEST) {
            // In the fast modes, a hit removes starting atoms it already covers, so later trees
            // are not started from inside it.
            updateBFSStartingPoints(atomTmp);
        }
        // Return the result either to the outside world or to the list
        if (isNewSolution(atomTmp)) {
            mcs = atomTmp;
            if (allCS) {
                insertNewHit(atomTmp, currentMapSize);
            } else {
                allHits.addElement(atomTmp);
            }
            // Once a hit reaches maxCommonSize, the smaller atom count of the two molecules, no
            // larger mapping can exist. The search then returns at once.
            solutionFound = (currentMaxCommonSize == maxCommonSize);
        }
    }
    
    
    // Creates the reverse map of the current solution
    // The value of -1 in a cell means that the target atom was not included in the actual mapping.
    private void updateReverseMap() {
        // The target atoms not mapped to query atoms keep the value of -1.
        Arrays.fill(reverseMap, -1);
        // Only positions 0..pos are written, and every other target atom stays -1.
        for (int queryPosition = 0; queryPosition <= pos; queryPosition++) {
            reverseMap[valueToTargetAtomIndex[queryPosition][state[queryPosition]]] = route[queryPosition];
        }
    }
    
    
    /**
     * Two hits count as the same only if every query atom maps to the same target index, unmapped
     * included.
     */
    private boolean isNewSolution(int[] actualHit) {
        for (int hit = 0; hit < allHits.size(); hit++) {
            boolean foundThis = true;
            int[] previousSolution = (int[])allHits.elementAt(hit);
            for (int b = 0; foundThis && b < previousSolution.length; b++) {
                foundThis = (previousSolution[b] == actualHit[b]);
            }
            if (foundThis) {
                return false;
            }
        }
        return true;
    }
    
    
    private void insertNewHit(int[] hit, int size) {
        int insertAt = 0;
        // Hits stay sorted by size, largest first. A new hit goes after existing hits of equal
        // size, so for sizes 9, 7, 7 a new 7 is placed at index 3.
        while (insertAt < allHits.size() && ((Integer)allHitSizes.get(insertAt)).intValue() > size) { // larger hits first
            insertAt++;
        }
        allHits.add(insertAt, hit);
        allHitSizes.add(insertAt, new Integer(size));
    }
    
    
    // Builds the substructure of the query molecule given by the mapping.
    // For the verticesUsed integer array, a value of -1 means that the corresponding
    // atom of the query has not been mapped to the target; any other value is the mapped target atom.
    private String extractSubstructure(int verticesUsed[], boolean returnUnique) {
        int eTotal = queryMol.getBondCount();
        
        substruct = new Molecule(null, currentMapSize, eTotal);
        
        for (int atomIdx = 0; atomIdx < queryMol.getAtomCount(); atomIdx++) {
            molAtom[atomIdx] = null;
            if (verticesUsed[atomIdx] != -1) {
                molAtom[atomIdx] = new MolAtom(queryMol.getAtomType(atomIdx));
                substruct.add(molAtom[atomIdx]);
            }
        }
        for (int atomIdx = 0; atomIdx < queryMol.getAtomCount(); atomIdx++) {
            if (verticesUsed[atomIdx] == -1) {
                continue;
            }
            for (int otherIdx = 0; otherIdx < atomIdx; otherIdx++) {
                if (verticesUsed[otherIdx] == -1) {
                    continue;
                }
                if (queryMol.areNeighbors(atomIdx, otherIdx)) {
                    // A query bond is copied only when the mapped target atoms are bonded too,
                    // with an equal bond type unless bond types are ignored.
                    if (!matchingBonds(atomIdx, otherIdx, verticesUsed[atomIdx], verticesUsed[otherIdx])) {
                        continue;
                    }
                    substruct.add(new MolBond(molAtom[atomIdx], molAtom[otherIdx], queryMol.getBondType(atomIdx, otherIdx)));
                }
            }
        }
        // With returnUnique set, the ":u" option asks the exporter for unique SMILES.
        return substruct.toFormat("smiles" + (returnUnique ? ":u" : ""));
    }
    
    
    public boolean matchingBonds(int qA, int qB, int tA, int tB) {
        if (!queryMol.areNeighbors(qA, qB)) {
            return false;
        }
        if (!targetMol.areNeighbors(tA, tB)) {
            return false;
        }
        if (ignoreBondType) {
            return true;
        }
        return (queryMol.getBondType(qA, qB) == targetMol.getBondType(tA, tB));
    }
    
    
    private void updateBFSStartingPoints(int[] atomTmp) {
        for (int queryAt = 0; queryAt < atomTmp.length; queryAt++) {
            if (atomTmp[queryAt] == -1) {
                continue;
            }
            boolean allMapped = true;
            for (int nbIndex = 0; allMapped && nbIndex < queryMol.getNeighborCount(queryAt); nbIndex++) {
                allMapped = (atomTmp[queryMol.getNeighbor(queryAt, nbIndex)] != -1);
            }
            // Only atoms whose neighbours are all inside the hit are treated as covered. Border
            // atoms stay as possible starting points.
            if (allMapped) {
                // Atoms whose neighbours are all mapped are no longer used as search starting points.
                // The startBFSFromAtom[] array is sorted ascending by atom score.
                for (int g = 0; g < queryMol.getAtomCount(); g++) {
                    if (startBFSFromAtom[g] == queryAt || !isAllowedQueryAtom(g)) {
                        // flag for no mapping ever possible
                        startBFSFromAtom[g] = Integer.MAX_VALUE;
                        break;
                    }
                }
            }
        }
    }
    
    
    // Initializes the search properties, objects, variables
    // to start a new query. (This method does not initialize e.g.
    // the minimum size of the common substructure being sought!)
    private void init() {
        timeLimitReached = false;
        stepCountLimitReached = false;
        startTime = System.currentTimeMillis();
        stepCount = 0;
        alloc();
        mcs = null;
        allHits.removeAllElements();
        // This is the largest size any common substructure can reach. A hit of this size ends the
        // search early.
        maxCommonSize = Math.min(queryMol.getAtomCount(), targetMol.getAtomCount());
        currentMaxCommonSize = 0;
        
        // Starting points are rebuilt for every search: the skip marks that the fast modes set
        // hold only for the hits of the search that set them.
        initBFSStartingPoints();
        
        if (dontBreakRingBond) {
            clear(qRingToTRingMapped);
            clear(mappedQRingAtPos);
            clear(mappedTRingAtPos);
            findRingAtoms();
        }
        
        initAdequateAtoms();
    }
    
    
    private void findRingAtoms() {
        SSSR sr = new SSSR();
        clear(qAtomIsInRing);
        clear(tAtomIsInRing);
        clear(qAtomIsInRingOfSize);
        clear(tAtomIsInRingOfSize);
        
        sr.setGraph(queryMol.toMolecule().smol());
        sr.startRingSearch(false);
        int[][] rings = sr.getRings();
        int bitmask;
        qRingCount = sr.getRingCount();
        bitmask = 1;
        for (int i = 0; i < rings.length; i++) {
            qRingsSize[i] = rings[i].length;
            qRingsMappedAtomCount[i] = 0;
            for (int j = 0; j < rings[i].length; j++) {
                // Bit i marks membership in ring i of the ring search. An atom shared by rings 0
                // and 2 gets 0b101 = 5.
                qAtomIsInRing[rings[i][j]] |= bitmask;
                // Each atom collects one bit per ring size it belongs to. For a 6-membered ring,
                // bit 6 is set, so the value is 64.
                qAtomIsInRingOfSize[rings[i][j]] |= 1 << qRingsSize[i];
            }
            bitmask = bitmask << 1;
        }
        
        sr.setGraph(targetMol.toMolecule().smol());
        sr.startRingSearch(false);
        int[][] targetRings = sr.getRings();
        tRingCount = sr.getRingCount();
        bitmask = 1;
        for (int i = 0; i < targetRings.length; i++) {
            tRingsSize[i] = targetRings[i].length;
            tRingsMappedAtomCount[i] = 0;
            for (int j = 0; j < targetRings[i].length; j++) {
                tAtomIsInRing[targetRings[i][j]] |= bitmask;
                tAtomIsInRingOfSize[targetRings[i][j]] |= 1 << tRingsSize[i];
            }
            bitmask = bitmask << 1;
        }
    }
    
    
    private void initBFSStartingPoints() {
        int atomIdx, startSelect;
        int queryAtomCount = queryMol.getAtomCount();
        float[] scores = new float[queryAtomCount];
        
        for (atomIdx = 0; atomIdx < queryAtomCount; atomIdx++) {
            // Excluded atoms get the same MAX_VALUE score used to mark already chosen atoms, so
            // they are never picked.
            scores[atomIdx] = (isAllowedQueryAtom(atomIdx) ? atomScore(atomIdx) : Integer.MAX_VALUE);
        }
        
        for (atomIdx = 0; atomIdx < queryAtomCount; atomIdx++) {
            startSelect = findmin(scores);
            // findmin() returns the lowest score. Once that lowest score is MAX_VALUE, every atom
            // left is excluded or already placed.
            if (scores[startSelect] == Integer.MAX_VALUE) {
                // the remaining atoms are excluded or already selected
                break;
            }
            startBFSFromAtom[atomIdx] = startSelect;
            scores[startSelect] = Integer.MAX_VALUE;
        }
    }
    
    
    private int findmin(float[] scores) {
        int min = 0;
        float minScore = scores[min];
        
        for (int atomIdx = 1; atomIdx < scores.length; atomIdx++) {
            if (scores[atomIdx] < minScore) {
                min = atomIdx;
                minScore = scores[atomIdx];
            }
        }
        return min;
    }
    
    
    // Scores the importance of atoms in a chemical system.
    // This is used to fill the startBFSFromAtom array; lower scores are used first.
    private float atomScore(int atomIdx) {
        // R-group and S-group atoms get a fixed score of 1.
        if (!((queryMol.getRgroupId(atomIdx) == 0) && (queryMol.getSGroupId(atomIdx) == null))) {
            return 1;
        }
        
        int atomType = queryMol.getAtomType(atomIdx);
        // The score is the share of query atoms with this atom's element, so rarer elements score
        // lower and are tried first. With 6 carbons among 10 atoms, a carbon scores 0.6.
        float score = (atomType > 109 ? 1 : ((float)elemAnal[atomType]) / queryMol.getAtomCount());
        
        // Uncommon elements being searched for? / terminal atom in the query?
        if ((atomType < elemAnal.length && elemAnal[atomType] == 1) || queryMol.getNeighborCount(atomIdx) == 1) {
            return score;
        }
        
        // The more the number of neighbours increases, the less
        // attractive to start search with.
        score = 0.5f * score + 0.5f * (queryMol.getNeighborCount(atomIdx) / 4f);
        
        return score;
    }
    
    
    // Fills the adequateAtoms[] array with calculated values.
    // A cell (i,j) is true if query atom "i" can be mapped to target atom "j".
    private void initAdequateAtoms() {
        if (extendedAtomTypes) {
            queryMol.generateExtendedAtomType(!ignoreHydrogens);
            targetMol.generateExtendedAtomType(!ignoreHydrogens);
        }
        for (int queryAt = 0; queryAt < queryMol.getAtomCount(); queryAt++) {
            for (int targetAt = 0; targetAt < targetMol.getAtomCount(); targetAt++) {
                adequateAtoms[queryAt * targetMol.getAtomCount() + targetAt] = adequateAtoms(queryAt, targetAt);
            }
        }
    }
    
    
    // Calculates how many of which element exists in queryMol.
    private void doElemAnal() {
        int queryAtomType;
        for (int i = 0; i < elemAnal.length; i++) {
            elemAnal[i] = 0;
        }
        for (int atomIdx = 0; atomIdx < queryMol.getAtomCount(); atomIdx++) {
            queryAtomType = queryMol.getAtomType(atomIdx);
            // Types at or above the table size of 109 are not counted, so the table is never
            // indexed out of range.
            if (queryAtomType < elemAnal.length) { // avoids an index out of bounds for special atom types
                elemAnal[queryAtomType]++;
            }
        }
    }
    
    
    // Initializes all elements with the given value.
    private void fill(boolean[] b, boolean val) {
        for (int i = 0; i < b.length; i++) {
            b[i] = val;
        }
    }
    
    // Initializes all elements of the parameter 'i' given array with the given integer value.
    private void fill(int[] i, int val) {
        for (int j = 0; j < i.length; j++) {
            i[j] = val;
        }
    }
    
    private void clear(int[] i) {
        for (int j = 0; j < i.length; j++) {
            i[j] = 0;
        }
    }
    
    
    // (Re)allocates all data structures needed to perform the Common Substructure search.
    private void alloc() {
        int queryAtomCount = queryMol.getAtomCount();
        int targetAtomCount = targetMol.getAtomCount();
        
        // The query-sized arrays are reallocated only when the query has more atoms than before.
        // Otherwise only the target-sized arrays are checked and rebuilt below.
        if (route == null || queryAtomCount > route.length) {
            startBFSFromAtom = new int[queryAtomCount]; // The atoms in the query for single atom examination as first.
            route = new int[queryAtomCount]; // The path used in the search tree
            visited = new boolean[queryAtomCount]; // Visited flags of the query atoms
            baseNumber = new int[queryAtomCount]; // Contains the number of 'correct' values probable to be contained in valueToTargetAtomIndex[i]
            state = new int[queryAtomCount]; // Contains the current state of the search for given 'i' iterator.
            parentQueryNode = new int[queryAtomCount];
            mappedAtPos = new boolean[queryAtomCount];
            valueToTargetAtomIndex = new int[queryAtomCount][targetAtomCount + 1];
            // +1 for later addition of -1 value
            targetAtomMapped = new boolean[targetAtomCount];
            queryAtomIndexToPos = new int[queryAtomCount];
            
            // Each queued entry takes two slots, a parent atom index followed by a child atom
            // index. A query atom can be enqueued once from each neighbour, so the capacity must
            // cover two slots per queued edge. Otherwise addLast throws "Queue overflow."
            visitQueue.setMaxSize(MAX_NON_BREAKING_RING_SIZE * queryAtomCount);
            molAtom = new MolAtom[queryAtomCount];
            // The adequacy matrix only ever grows. Its stale tail beyond query*target entries is
            // never read, because indexing uses the current counts.
            if (adequateAtoms == null || queryAtomCount * targetAtomCount > adequateAtoms.length) {
                adequateAtoms = new boolean[queryAtomCount * targetAtomCount];
            }
            
            qRingsSize = new int[queryAtomCount];
            qRingsMappedAtomCount = new int[queryAtomCount];
            qAtomIsInRing = new int[queryAtomCount];
            qAtomIsInRingOfSize = new int[queryAtomCount];
            tRingsSize = new int[targetAtomCount];
            tRingsMappedAtomCount = new int[targetAtomCount];
            tAtomIsInRing = new int[targetAtomCount];
            qRingToTRingMapped = new int[queryAtomCount];
            tAtomIsInRingOfSize = new int[targetAtomCount];
            mappedQRingAtPos = new int[queryAtomCount];
            mappedTRingAtPos = new int[queryAtomCount];
        }
        // route is already allocated
        else {
            int minValLength = 0;
            if (valueToTargetAtomIndex != null) {
                minValLength = valueToTargetAtomIndex[0].length;
                for (int j = 1; j < valueToTargetAtomIndex.length; j++) {
                    if (valueToTargetAtomIndex[j].length < minValLength) {
                        minValLength = valueToTargetAtomIndex[j].length;
                    }
                }
                if (targetAtomMapped.length < minValLength) {
                    minValLength = targetAtomMapped.length;
                }
            }
            // The candidate table is rebuilt when a row, or targetAtomMapped, is too short for
            // this target. Each row needs targetAtomCount + 1 entries for the closing -1.
            if (valueToTargetAtomIndex == null || targetAtomCount > minValLength) {
                // +1 for later addition of -1 value
                valueToTargetAtomIndex = new int[route.length][targetAtomCount + 1];
                targetAtomMapped = new boolean[targetAtomCount];
                
            }
            if (queryAtomCount * targetAtomCount > adequateAtoms.length) {
                adequateAtoms = new boolean[queryAtomCount * targetAtomCount];
            }
            
            tRingsSize = new int[targetAtomCount];
            tRingsMappedAtomCount = new int[targetAtomCount];
            tAtomIsInRing = new int[targetAtomCount];
            tAtomIsInRingOfSize = new int[targetAtomCount];
            reverseMap = new int[targetAtomCount];
        }
    }
    
    
    public void dump() {
        System.out.println("=== dump ===");
        System.out.println("treeSize = " + treeSize);
        for (int i = 0; i < treeSize; i++) {
            System.out.println("route[ " + i + " ] = " + route[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("baseNumber[ " + i + " ] = " + baseNumber[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("state[ " + i + " ] = " + state[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.print("valueToTargetAtomIndex[ " + i + " ] = ");
            for (int j = 0; j < valueToTargetAtomIndex[i].length; j++) {
                if (valueToTargetAtomIndex[i][j] == -1) {
                    break;
                }
                System.out.print(valueToTargetAtomIndex[i][j] + " ");
            }
            System.out.println();
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("parentQueryNode[ " + i + " ]= " + parentQueryNode[i]);
        }
        for (int i = 0; i < treeSize; i++) {
            System.out.println("queryAtomIndexToPos[ " + i + " ]= " + queryAtomIndexToPos[i]);
        }
        if (mcs != null) {
            for (int i = 0; i < mcs.length; i++) {
                System.out.println("mcs[" + i + "]=" + mcs[i]);
            }
        }
        System.out.println("qRingCount=" + qRingCount);
        for (int i = 0; i < qRingCount; i++) {
            System.out.println("qRingsSize[" + i + "]=" + qRingsSize[i]);
        }
        for (int i = 0; i < qAtomIsInRing.length; i++) {
            System.out.println("qAtomIsInRing[" + i + "]=" + qAtomIsInRing[i] + " size:" + qAtomIsInRingOfSize[i]);
        }
        System.out.println("tRingCount=" + tRingCount);
        for (int i = 0; i < tRingCount; i++) {
            System.out.println("tRingsSize[" + i + "]=" + tRingsSize[i]);
        }
        for (int i = 0; i < tAtomIsInRing.length; i++) {
            System.out.println("tAtomIsInRing[" + i + "]=" + tAtomIsInRing[i] + " size:" + tAtomIsInRingOfSize[i]);
        }
        for (int i = 0; i < qRingToTRingMapped.length; i++) {
            System.out.println("qRingToTRingMapped[" + i + "]=" + qRingToTRingMapped[i]);
        }
        System.out.println("=== ---- ===");
        
    }
    
    
    public static void main(String[] args) {
        MCS _m = new MCS();
        try {
            String queryMolTxt = "COC1=CC(=CC(OC)=C1OC)[C@@H]1NC(=O)C2(CCCCC2)N1";
            String targetMolTxt = "COC1=CC=C(C=C1)[C@H]1NC(=O)C2(CCCC2)N1";
            int[] queryExtraAtomTypes = new int[]{5, 5, 5, 5, 5, 5, 6, 10, 5, 9, 15, 6, 6, 6, 6, 6, 6, 13, 13, 13, 5, 5, 5};
            int[] targetExtraAtomTypes = new int[]{5, 6, 10, 5, 9, 5, 5, 5, 5, 15, 6, 6, 6, 6, 6, 6, 13, 5};

            MolInputStream is = new MolInputStream(new ByteArrayInputStream(queryMolTxt.getBytes()));
            Molecule queryS = new MolImporter(is, "smiles").read();

            MolInputStream is2 = new MolInputStream(new ByteArrayInputStream(targetMolTxt.getBytes()));
            Molecule targetS = new MolImporter(is2, "smiles").read();

            if (args.length > 2) {
                _m.setMinimumCommonSize(Integer.parseInt(args[2]));
            }
            
            queryS.calcHybridization();
            queryS.aromatize();
            queryS.clean(2, null);
            targetS.calcHybridization();
            targetS.aromatize();
            targetS.clean(2, null);
            
            long time1 = System.currentTimeMillis();
            _m.setMolecules(queryS, queryExtraAtomTypes, targetS, targetExtraAtomTypes);
            _m.setIgnoreHybridization(true);
            _m.setMinimumCommonSize(3);
            _m.setIgnoreAtomType(false);
            _m.setIgnoreBondType(false);
            _m.setIgnoreCharge(false);
            _m.setDontBreakRingBonds(false);
            _m.setIgnoreHydrogens(false);
            _m.setMode(MCS.MODE_FAST);
            if (_m.findFirst()) {
                System.out.println((System.currentTimeMillis() - time1) + " ms");
                printResults(_m);
                while (_m.findNext()) {
                    System.out.println((System.currentTimeMillis() - time1) + " ms");
                    printResults(_m);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            _m.dump();
        }
    }
    
    
    private static void printResults(MCS _m) {
        if (_m.getResult() == null) {
            System.out.println("no hit found\n");
        } else {
            System.out.println("hit found");
            printResult(_m.getResult());
            System.out.print("query atoms: ");
            int[] queryAtoms = _m.getResultQueryAtoms();
            for (int i = 0; i < queryAtoms.length; i++) {
                System.out.print(queryAtoms[i] + ", ");
            }
            System.out.println();
        }
    }
    
    
    private static void printResult(int[] table) {
        for (int u = 0; u < table.length; u++) {
            if (table[u] != -1) {
                System.out.print((u + 1) + " -> " + (table[u] + 1) + " ");
            }
        }
        System.out.println();
    }
    
    
    private static int[] generateExtraAtomTypes(Molecule q) {
        int[] aTypes = new int[q.getAtomCount()];
        for (int i = 0; i < q.getAtomCount(); i++) {
            aTypes[i] = i; // note: the -1 value mustn't be used here!
        }
        return aTypes;
    }
    
    
    /* ----------------------------------------------------------------------------------
                                    INNER CLASSES
       ---------------------------------------------------------------------------------- */
    
    
    /**
     * A fixed-size circular queue of integers used by the breadth-first search.
     * Values can be added to the end of the queue, and the oldest value can be removed.
     */
    
    private class Queue {
        
        private int[] values = null;
        private int head = -1;
        private int tail = -1;
        private boolean empty = true;


        public Queue() {
        }


        /**
         * The buffer only ever grows. A smaller request keeps the larger array but still resets
         * head and tail through clear().
         */
        public void setMaxSize(int maxSize) {
            if (values == null || maxSize > values.length) {
                values = new int[maxSize];
            }
            clear();
        }


        public void clear() {
            head = 0;
            tail = -1;
            empty = true;
        }


        public boolean isEmpty() {
            return empty;
        }


        public void addLast(int value) throws RuntimeException {
            if (overflow()) {
                throw new RuntimeException("Queue overflow.");
            }
            // The queue is circular. The tail advances first and then wraps with modulo. With a
            // capacity of 4, tail goes -1 → 0 → 1 → 2 → 3 → 0. The first value added therefore
            // lands at index 0, where head already points after clear().
            tail = (tail + 1) % values.length;
            values[tail] = value;
            empty = false;
        }


        private int removeFirst() throws RuntimeException {
            if (empty) {
                throw new RuntimeException("Queue underflow.");
            }
            int tmp = values[head];
            // Emptiness is decided before head moves. If head equals tail, the value being removed
            // is the last one, and head then steps one past tail. This is why a separate empty
            // flag is needed: with head == tail + 1, the buffer could otherwise be either full or
            // empty.
            empty = head == tail;
            head = (head + 1) % values.length;
            return tmp;
        }


        private boolean overflow() {
            // The queue is full when it is non-empty and the next tail slot would be head. With
            // capacity 4, head 0 and tail 3, the next slot is (3+1)%4 = 0 = head, so a further
            // addLast throws.
            return !empty && ((tail + 1) % values.length == head);
        }
    }
    
}
