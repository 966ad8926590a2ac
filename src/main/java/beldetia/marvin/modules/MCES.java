/*
 * Finds a maximum common edge subgraph between a query and a target molecule and reports it as
 * index maps between their atoms and bonds. The caller sets both molecules and any options, then
 * calls search(). search() prepares working copies and runs findMCES(). findMCES() builds a
 * compatibility graph of bond pairs, weights its vertices with ECFP-like neighbourhood agreement,
 * and hands it to MaxClique. It then trims the chosen bonds into large enough connected components
 * and derives a consistent atom mapping. The result getters read the maps and counts left by the
 * last search, so they need search() to have run first.
 */
package beldetia.marvin.modules;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Class for the determination of the maximum common (chemical) edge subgraph.
 *
 */
public class MCES {

    /**
     * The default minimum component size of the maximal common substructure.
     * Components smaller than this value will be rejected.
     */
    public static final int DEFAULT_MIN_COMPONENT_SIZE = 5;

    /**
     * The default random number generator's seed value.
     */
    public static final long DEFAULT_RANDOM_SEED = 308051301241514L;

    /**
     * Possible search strategies.
     */
    public enum SearchMode {
        FAST, STANDARD, EXHAUSTIVE
    }

    /**
     * Reason of termination of the search.
     */
    public enum TerminationCause {
        /**
         * findMCES sets OPTIMAL when the clique search reached the edge-count size limit or either
         * molecule has too few bonds, FINISHED when the restart limit ran out, and the two limit
         * causes when the step or time budget ran out.
         */
        FINISHED, OPTIMAL, STEP_LIMIT, TIME_LIMIT
    }

    /**
     * Working molecules that the search actually reads: aromatized clones when aromatization is
     * on, otherwise the very objects the caller passed in.
     */
    protected Molecule queryMol = null, targetMol = null;
    /**
     * Molecules as given by the caller; result getters read atoms and bonds from these by the
     * indices the search produced.
     */
    protected Molecule queryOrig = null, targetOrig = null;
    protected int minComponentSize = DEFAULT_MIN_COMPONENT_SIZE;
    protected boolean atomTypeMatch = true;
    protected boolean bondTypeMatch = true;
    protected boolean chargeMatch = false;
    protected boolean hybridizationMatch = false;
    protected boolean isotopeMatch = false;
    protected boolean atomMapMatch = false;
    protected boolean keepLargestComponent = false;
    /**
     * Any value of -1 or below turns aromatization off, because search() only aromatizes when this
     * is greater than -1; other values go unchanged to Molecule.aromatize.
     */
    protected int aromMode = 2;
    protected SearchMode searchMode = SearchMode.STANDARD;
    /**
     * Passed unchanged to MaxClique on each search; the search code here gives -1 no special
     * meaning.
     */
    protected int stepCountLimit = -1;
    /**
     * Milliseconds, measured from the start of findMCES, so preprocessing uses up part of the
     * budget; only positive values are applied.
     */
    protected long timeLimit = -1;
    /**
     * Both are overwritten from searchMode at the start of every findMCES call, so setting them
     * directly has no lasting effect.
     */
    protected int restartCountLimit, ecfpDiameter;
    protected float ecfpPower;
    protected long randomSeed = DEFAULT_RANDOM_SEED;
    protected long startTime;

    /**
     * Stays null until the first search has finished.
     */
    protected TerminationCause terminationCause;
    protected int atomCount, bondCount, componentCount;

    /**
     * atomMap is indexed by query atom and holds the matched target atom index or -1; atomRevMap
     * is the inverse, indexed by target atom. Both are rebuilt on every search.
     */
    protected int[] atomMap = null, atomRevMap = null;
    /**
     * Same layout as the atom maps but for bonds; bondRevMap is filled only at the very end of a
     * successful search, so it stays all -1 on early returns.
     */
    protected int[] bondMap = null, bondRevMap = null;

    /**
     * Sets both the query and the target molecules.
     */
    public void setMolecules(Molecule queryOrig, Molecule targetOrig) {
        // Only stores references; nothing is computed until search() is called.
        this.queryOrig = queryOrig;
        this.targetOrig = targetOrig;
    }

    /**
     * Sets the query molecule.
     * The search can be performed after setting both the query and the target
     * molecules.
     */
    public void setQueryMolecule(Molecule queryOrig) {
        this.queryOrig = queryOrig;
    }

    /**
     * Sets the target molecule.
     * The search can be performed after setting both the query and the target
     * molecules.
     */
    public void setTargetMolecule(Molecule targetOrig) {
        this.targetOrig = targetOrig;
    }

    public Molecule getQueryMolecule() {
        return queryOrig;
    }

    public Molecule getTargetMolecule() {
        return targetOrig;
    }

    /**
     * Enables aromatization according to the default mode.
     */
    public void enableAromatization() {
        // Mode 2 is also the field's initial value, so this restores the default after a disable.
        aromMode = 2;
    }

    /**
     * Enables aromatization according to the given mode.
     *
     * @param aromMode aromatization mode.
     * @see Molecule
     */
    public void enableAromatization(int aromMode) {
        this.aromMode = aromMode;
    }

    /**
     * Disables aromatization.
     */
    public void disableAromatization() {
        // Clearing makes search() use the caller's molecules directly, so hybridization
        // calculation then runs on them instead of on clones.
        aromMode = -1;
    }

    /**
     * Returns the aromatization method.
     *
     * @return the aromatization method.
     */
    public int getAromatizationMethod() {
        return aromMode;
    }

    public void setSearchMode(SearchMode searchMode) {
        this.searchMode = searchMode;
    }

    public SearchMode getSearchMode() {
        return searchMode;
    }

    public void setAtomTypeMatch(boolean atomTypeMatch) {
        this.atomTypeMatch = atomTypeMatch;
    }

    public void setBondTypeMatch(boolean bondTypeMatch) {
        this.bondTypeMatch = bondTypeMatch;
    }

    public void setChargeMatch(boolean chargeMatch) {
        this.chargeMatch = chargeMatch;
    }

    public void setHybridizationMatch(boolean hybridizationMatch) {
        this.hybridizationMatch = hybridizationMatch;
    }

    public void setIsotopeMatch(boolean isotopeMatch) {
        this.isotopeMatch = isotopeMatch;
    }

    public void setAtomMapMatch(boolean atomMapMatch) {
        this.atomMapMatch = atomMapMatch;
    }

    public boolean getAtomTypeMatch() {
        return atomTypeMatch;
    }

    public boolean getBondTypeMatch() {
        return bondTypeMatch;
    }

    public boolean getChargeMatch() {
        return chargeMatch;
    }

    public boolean getHybridizationMatch() {
        return hybridizationMatch;
    }

    public boolean getIsotopeMatch() {
        return isotopeMatch;
    }

    public boolean getAtomMapMatch() {
        return atomMapMatch;
    }

    /**
     * Sets the minimum component size limit.
     * Components smaller than this value will be disregarded.
     *
     * @param minComponentSize the minimum component size.
     */
    public void setMinComponentSize(int minComponentSize) {
        // Applied after the clique search to each connected component, counted in bonds. It also
        // sets the early exit when either molecule has fewer bonds than max(this, 1). A value of 1
        // or less keeps every component.
        this.minComponentSize = minComponentSize;
    }

    /**
     * Returns the minimum component size value.
     *
     * @return the minimum component size.
     */
    public int getMinComponentSize() {
        return minComponentSize;
    }

    /**
     * Enables output of only the largest component of the MCS.
     *
     * @param keepLargestComponent {@code true} if only the largest component should be
     *          returned in the output.
     */
    public void setKeepLargestComponent(boolean keepLargestComponent) {
        // Only acts when the result has more than one component; with one component the minimum
        // size filter applies instead.
        this.keepLargestComponent = keepLargestComponent;
    }

    public boolean getKeepLargestComponent() {
        return keepLargestComponent;
    }

    public void setStepCountLimit(int stepCountLimit) {
        this.stepCountLimit = stepCountLimit;
    }

    public int getStepCountLimit() {
        return stepCountLimit;
    }

    public void setTimeLimit(long timeLimit) {
        this.timeLimit = timeLimit;
    }

    public long getTimeLimit() {
        return timeLimit;
    }

    /**
     * Sets the random seed value.
     *
     * @param randomSeed the seed value.
     */
    public void setRandomSeed(long randomSeed) {
        this.randomSeed = randomSeed;
    }

    public long getRandomSeed() {
        return randomSeed;
    }

    /**
     * Searches the maximum common edge subgraph (MCES) of the molecules.
     */
    public boolean search() {
        // Cloning before aromatize keeps the caller's molecules unchanged; the clones are assumed
        // to keep the same atom and bond order, since results are later read from the originals by
        // index.
        if (aromMode > -1) {
            queryMol = queryOrig.cloneMolecule();
            targetMol = targetOrig.cloneMolecule();
            queryMol.aromatize(aromMode);
            targetMol.aromatize(aromMode);
        } else {
            queryMol = queryOrig;
            targetMol = targetOrig;
        }
        // Hybridization states must be computed before matching, because matchAtoms and
        // computeECFP both read them when this option is on.
        if (hybridizationMatch) {
            queryMol.calcHybridization();
            targetMol.calcHybridization();
        }

        findMCES();

        // true only when at least one bond survived component filtering and atom-consistency
        // trimming.
        return bondCount > 0;
    }

    public int getAtomCount() {
        return atomCount;
    }

    public int getBondCount() {
        return bondCount;
    }

    public int getComponentCount() {
        return componentCount;
    }

    public int[] getAtomMapping() {
        return atomMap;
    }

    public int[] getAtomReverseMapping() {
        return atomRevMap;
    }

    public int[] getBondMapping() {
        return bondMap;
    }

    public int[] getBondReverseMapping() {
        return bondRevMap;
    }

    public MolAtom[] getMatchedQueryAtoms() {
        // The array is sized by atomCount and filled by k, which relies on atomCount equalling the
        // number of non -1 entries in atomMap. Calling this before search() throws
        // NullPointerException, because atomMap is still null.
        MolAtom[] atoms = new MolAtom[atomCount];
        for (int i = 0, k = 0; i < atomMap.length; i++) {
            if (atomMap[i] > -1) {
                // Indices in atomMap were computed on queryMol and are read back from queryOrig
                // here.
                atoms[k++] = queryOrig.getAtom(i);
            }
        }
        return atoms;
    }

    public MolBond[] getMatchedQueryBonds() {
        MolBond[] bonds = new MolBond[bondCount];
        for (int i = 0, k = 0; i < bondMap.length; i++) {
            if (bondMap[i] > -1) {
                bonds[k++] = queryOrig.getBond(i);
            }
        }
        return bonds;
    }

    public MolAtom[] getMatchedTargetAtoms() {
        MolAtom[] atoms = new MolAtom[atomCount];
        for (int i = 0, k = 0; i < atomMap.length; i++) {
            if (atomMap[i] > -1) {
                // The target side is reached through atomMap, so atoms come out in query-atom
                // order, paired element by element with getMatchedQueryAtoms.
                atoms[k++] = targetOrig.getAtom(atomMap[i]);
            }
        }
        return atoms;
    }

    public MolBond[] getMatchedTargetBonds() {
        MolBond[] bonds = new MolBond[bondCount];
        for (int i = 0, k = 0; i < bondMap.length; i++) {
            if (bondMap[i] > -1) {
                bonds[k++] = targetOrig.getBond(bondMap[i]);
            }
        }
        return bonds;
    }

    public MolAtom[] getUnmatchedQueryAtoms() {
        // The size is the total atom count minus matched atoms; for example 12 query atoms with 7
        // matched give 5 entries.
        MolAtom[] atoms = new MolAtom[queryOrig.getAtomCount() - atomCount];
        for (int i = 0, k = 0; i < atomMap.length; i++) {
            if (atomMap[i] == -1) {
                atoms[k++] = queryOrig.getAtom(i);
            }
        }
        return atoms;
    }

    public MolBond[] getUnmatchedQueryBonds() {
        MolBond[] bonds = new MolBond[queryOrig.getBondCount() - bondCount];
        for (int i = 0, k = 0; i < bondMap.length; i++) {
            if (bondMap[i] == -1) {
                bonds[k++] = queryOrig.getBond(i);
            }
        }
        return bonds;
    }

    public MolAtom[] getUnmatchedTargetAtoms() {
        MolAtom[] atoms = new MolAtom[targetOrig.getAtomCount() - atomCount];
        // Walks atomRevMap rather than atomMap, because unmatched target atoms have no query index
        // to start from.
        for (int i = 0, k = 0; i < atomRevMap.length; i++) {
            if (atomRevMap[i] == -1) {
                atoms[k++] = targetOrig.getAtom(i);
            }
        }
        return atoms;
    }

    public MolBond[] getUnmatchedTargetBonds() {
        MolBond[] bonds = new MolBond[targetOrig.getBondCount() - bondCount];
        for (int i = 0, k = 0; i < bondRevMap.length; i++) {
            if (bondRevMap[i] == -1) {
                bonds[k++] = targetOrig.getBond(i);
            }
        }
        return bonds;
    }

    /**
     * Returns the MCES in molecular form.
     *
     * @return the resulting MCES.
     */
    public Molecule getAsMolecule() {
        // Starts from a copy of the whole original target and deletes what the match does not use,
        // so the result keeps the target's coordinates and properties for the retained part.
        Molecule mol = targetOrig.cloneMolecule();
        // Bonds go first and both loops run from the highest index down, so each removal can only
        // shift positions that have already been visited.
        for (int i = bondRevMap.length - 1; i >= 0; i--) {
            if (bondRevMap[i] == -1) {
                mol.removeBond(i);
            }
        }
        for (int i = atomRevMap.length - 1; i >= 0; i--) {
            if (atomRevMap[i] == -1) {
                mol.removeAtom(i);
            }
        }
        return mol;
    }

    public TerminationCause getTerminationCause() {
        return terminationCause;
    }

    /**
     * a1 is the side that may carry a special atom number; only a1's number selects the special
     * cases, so the check is not symmetric in its arguments.
     */
    protected boolean matchAtoms(MolAtom a1, MolAtom a2) {
        if (atomTypeMatch) {
            // First, handle special atom types, such as atom lists
            // Query atom is being tested
            int atno1 = a1.getAtno();
            // Target atom is being tested against the query atom
            int atno2 = a2.getAtno();

            // 131 accepts any atom number in a2, 128 requires a2's number to be in a1's list, 129
            // rejects a2 if it is in the list, and 132 rejects numbers 1 and 6; any other number
            // must equal a2's exactly.
            if (atno1 == 131) {
                // matches any atom
            } else if (atno1 == 128) {
                // atom list
                boolean ok = false;
                for (int no : a1.getList()) {
                    if (no == atno2) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    return false;
                }
            } else if (atno1 == 129) {
                // negated atom list
                for (int no : a1.getList()) {
                    if (no == atno2) {
                        return false;
                    }
                }
            } else if (atno1 == 132) {
                // neither hydrogen nor carbon
                if (atno2 == 1 || atno2 == 6) {
                    return false;
                }
            } else {
                if (atno1 != atno2) {
                    return false;
                }
            }

            // Mass numbers are compared only inside the atom type branch, so isotope matching has
            // no effect when atom type matching is off.
            if (isotopeMatch) {
                if (a1.getMassno() != a2.getMassno()) {
                    return false;
                }
            }
        }

        // These three checks are independent of atomTypeMatch, so turning off atom types can still
        // leave charge, hybridization or atom-map constraints active.
        if (hybridizationMatch) {
            if (a1.getHybridizationState() != a2.getHybridizationState()) {
                return false;
            }
        }
        if (chargeMatch) {
            if (a1.getCharge() != a2.getCharge()) {
                return false;
            }
        }
        if (atomMapMatch) {
            if (a1.getAtomMap() != a2.getAtomMap()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Bond type is checked first, then the endpoints in either orientation, so a bond A–B matches
     * B–A.
     */
    protected boolean matchBonds(MolBond b1, MolBond b2) {
        if (bondTypeMatch) {
            if (b1.getType() != b2.getType()) {
                return false;
            }
        }

        // Example: b1 is C–O and b2 is O–C; the first pairing tries C with O and fails, and the
        // second tries C with C and O with O and succeeds.
        return (matchAtoms(b1.getAtom1(), b2.getAtom1()) && matchAtoms(b1.getAtom2(), b2.getAtom2())) ||
               (matchAtoms(b1.getAtom1(), b2.getAtom2()) && matchAtoms(b1.getAtom2(), b2.getAtom1()));
    }

    /**
     * Computes the ECFP-like atom classes for a molecule.
     */
    protected int[][] computeECFP(Molecule mol, int radius) {
        // Returns one row per atom index, where column r is a hash of the atom's neighbourhood up
        // to r bonds away. Column 0 is built from the enabled atom properties only, and each later
        // column combines the atom's previous value with its neighbours' previous values.
        int natoms = mol.getAtomCount();
        int[][] ecfp = new int[natoms][radius+1];

        for (int i = 0; i < natoms; i++) {
            MolAtom atom = mol.getAtom(i);
            int id = 0;
            if (atomTypeMatch) {
                // Multiplication binds tighter than XOR, so this is (691*id)^value. With only atom
                // types enabled, carbon gives 691*0^6 = 6; adding charge 0 then gives 691*6^0 =
                // 4146. If every match flag is off, every atom gets 0 here.
                id = 691*id^atom.getAtno();
                if (isotopeMatch) {
                    id = 691*id^atom.getMassno();
                }
            }
            if (hybridizationMatch) {
                id = 691*id^atom.getHybridizationState();
            }
            if (chargeMatch) {
                id = 691*id^atom.getCharge();
            }
            ecfp[i][0] = id;
        }

        for (int r = 1; r <= radius; r++) {
            for (int i = 0; i < natoms; i++) {
                MolAtom atom = mol.getAtom(i);
                // One entry per bond of the atom, pairing the bond type with the neighbour's value
                // from the previous radius.
                LigandData[] ld = new LigandData[atom.getBondCount()];
                if (bondTypeMatch) {
                    for (int j = 0; j != atom.getBondCount(); j++) {
                        MolBond bond = atom.getBond(j);
                        MolAtom ligand = atom.getLigand(j);
                        int bondtype = bond.getType();
                        ld[j] = new LigandData(bondtype, ecfp[mol.indexOf(ligand)][r-1]);
                    }
                } else {
                    for (int j = 0; j != atom.getBondCount(); j++) {
                        MolAtom ligand = atom.getLigand(j);
                        // A constant bond type makes bond orders invisible to the hash when bond
                        // type matching is off.
                        ld[j] = new LigandData(1, ecfp[mol.indexOf(ligand)][r-1]);
                    }
                }
                // Sorting makes the hash independent of the order in which the atom's bonds are
                // stored.
                Arrays.sort(ld);
                // The seed mixes the neighbour count, the radius and the atom's own previous
                // value, so atoms with no bonds still get a distinct value at each radius. Integer
                // overflow simply wraps.
                int id = (ld.length*691^r)*691^ecfp[i][r-1];
                for (int k = 0; k != ld.length; k++) {
                    // Each sorted neighbour folds in its bond type and then its previous-level id,
                    // using the same multiply-then-XOR step.
                    id = (691*id^ld[k].bond)*691^ld[k].id;
                }
                ecfp[i][r] = id;
            }
        }
        return ecfp;
    }

    /**
     * Runs in fixed stages: choose orientation, set limits, build bond-pair vertices with
     * penalties, build adjacency, run MaxClique, copy the clique into bondMap, keep large enough
     * components, then derive atom maps and finally bondRevMap. Each early return leaves the maps
     * in the all -1 or partly filled state of the stage it left from.
     */
    protected void findMCES() {
        startTime = System.currentTimeMillis();

        // Atom numbers 128, 129, 131 and 132 are the special cases that matchAtoms handles;
        // finding any of them in the query turns off the orientation choice below.
        boolean isQueryAtomsSimple = true;
        for (int i = 0; i != queryMol.getAtomCount(); i++) {
            int atno = queryMol.getAtom(i).getAtno();
            if (atno == 128 || atno == 129 || atno == 132 || atno == 131) {
                isQueryAtomsSimple = false;
                break;
            }
        }

        // This flag becomes true when the target contains one of those special atom numbers, and
        // in that case no swap happens either.
        boolean isTargetAtomsSimple = false;
        if (isQueryAtomsSimple) {
            for (int i = 0; i != targetMol.getAtomCount(); i++) {
                int atno = targetMol.getAtom(i).getAtno();
                if (atno == 128 || atno == 129 || atno == 132 || atno == 131) {
                    isTargetAtomsSimple = true;
                    break;
                }
            }
        }

        boolean swap = false;
        // When the rules apply, swap becomes true if the query is the larger molecule, so t ends
        // up as the molecule with fewer atoms, or with fewer bonds on an atom tie. Example: 10
        // query atoms and 8 target atoms set swap, making t the target.
        if (isQueryAtomsSimple && !isTargetAtomsSimple) {
            if (queryMol.getAtomCount() != targetMol.getAtomCount()) {
                swap = queryMol.getAtomCount() > targetMol.getAtomCount();
            } else if (queryMol.getBondCount() == targetMol.getBondCount()) {
                for (int i = 0; i < queryMol.getAtomCount(); i++) {
                    MolAtom atom1 = queryMol.getAtom(i);
                    MolAtom atom2 = targetMol.getAtom(i);
                    if (atom1.getAtno() != atom2.getAtno()) {
                        swap = atom1.getAtno() > atom2.getAtno();
                        break;
                    }
                    if (atom1.getBondCount() != atom2.getBondCount()) {
                        swap = atom1.getBondCount() > atom2.getBondCount();
                        break;
                    }
                    boolean swap2 = false;
                    for (int j = 0; j != atom1.getBondCount(); j++) {
                        int nb1 = queryMol.indexOf(atom1.getLigand(j));
                        int nb2 = targetMol.indexOf(atom2.getLigand(j));
                        if (nb1 != nb2) {
                            swap = nb1 > nb2;
                            swap2 = true;
                            break;
                        }
                    }
                    if (swap2) {
                        break;
                    }
                }
            } else {
                swap = queryMol.getBondCount() > targetMol.getBondCount();
            }
        }

        int ecfpRadius;
        // The three modes differ only in the restart limit; the diameter of 12 gives an ECFP
        // radius of 6 in every mode.
        switch (searchMode) {
        case FAST:
            restartCountLimit = 100;
            ecfpDiameter = 12;
            break;
        case STANDARD:
            restartCountLimit = 500;
            ecfpDiameter = 12;
            break;
        case EXHAUSTIVE:
            restartCountLimit = 2000;
            ecfpDiameter = 12;
            break;
        }
        ecfpPower = 0.5f;
        ecfpRadius = ecfpDiameter/2;
        // Float arithmetic truncated to int: FAST gives 100*0.5/6 = 8, STANDARD gives 500*0.5/6 =
        // 41.67, so 41, and EXHAUSTIVE gives 166.
        int penaltyMult = Math.max(1, (int)(restartCountLimit*ecfpPower/ecfpRadius));

        // Initialization
        atomCount = 0;
        // The maps are reset before the size check below, so even the early return leaves them
        // allocated and all -1.
        atomMap = new int[queryMol.getAtomCount()];
        atomRevMap = new int[targetMol.getAtomCount()];
        Arrays.fill(atomMap, -1);
        Arrays.fill(atomRevMap, -1);

        bondCount = 0;
        bondMap = new int[queryMol.getBondCount()];
        bondRevMap = new int[targetMol.getBondCount()];
        Arrays.fill(bondMap, -1);
        Arrays.fill(bondRevMap, -1);

        componentCount = 0;
        // Choosing which molecule plays the role of the target
        Molecule t, q;
        // Within the graph and clique stages, t supplies the outer-loop bonds (b1 of each vertex)
        // and q supplies the inner ones (b2).
        if (swap) {
            t = targetMol;
            q = queryMol;
        } else {
            t = queryMol;
            q = targetMol;
        }
        int targetAtomCount = t.getAtomCount(),
            queryAtomCount = q.getAtomCount(),
            targetBondCount = t.getBondCount(),
            queryBondCount = q.getBondCount();
        // Example: with the default minimum of 5 and a molecule of 4 bonds, no component could
        // survive, so the search ends at once with an empty result marked OPTIMAL.
        if (Math.min(targetBondCount, queryBondCount) < Math.max(minComponentSize, 1)) {
            terminationCause = TerminationCause.OPTIMAL;
            return;
        }

        // Obtain the representative edges in Q
        // The ith element of the list contains the ith representative edge
        ArrayList<MolBond> repEdges = new ArrayList<MolBond>(); // the list
        // Each q bond joins the first class whose representative it matches, so the counts add up
        // to queryBondCount.
        ArrayList<Integer> repEdgeCounts = new ArrayList<Integer>(); //corresponding occurrance numbers
        for (int i = 0; i < queryBondCount; i++) {
            MolBond b1 = q.getBond(i);
            boolean found = false;
            for (int j = 0; j != repEdges.size(); j++) {
                MolBond b2 = repEdges.get(j);
                if (matchBonds(b1, b2)) {
                    found = true;
                    // Each t bond is counted toward every class it matches, with no break.
                    repEdgeCounts.set(j, new Integer(repEdgeCounts.get(j).intValue()+1));
                    break;
                }
            }
            if (!found) {
                repEdges.add(b1);
                repEdgeCounts.add(new Integer(1));
            }
        }

        // Calculate the maximal number of edges over the target molecules
        // counting only edges being identical with a representative edge
        int[] targetEdgeCounts = new int[repEdges.size()];
        Arrays.fill(targetEdgeCounts, 0);
        for (int i = 0; i < targetBondCount; i++) {
            MolBond b1 = t.getBond(i);
            for (int j = 0; j != repEdges.size(); j++) {
                MolBond b2 = repEdges.get(j);
                if (matchBonds(b1, b2)) {
                    targetEdgeCounts[j]++;
                }
            }
        }
        // Sums the per-class minimum. Example: q classes counted 3 and 1 against t counts of 2 and
        // 4 give 2 + 1 = 3. The result is then capped by the smaller bond count and used as
        // MaxClique's size limit.
        int edgeCountLimit = 0;
        for (int i = 0; i != targetEdgeCounts.length; i++) {
            edgeCountLimit += Math.min(repEdgeCounts.get(i).intValue(), targetEdgeCounts[i]);
        }
        edgeCountLimit = Math.min(edgeCountLimit, Math.min(targetBondCount, queryBondCount));

        // Computing ECFPs
        int[][] ecfpT = computeECFP(t, ecfpRadius);
        // Both tables are built with the same radius and flags, so equal columns mean equal hashed
        // neighbourhoods up to that depth.
        int[][] ecfpQ = computeECFP(q, ecfpRadius);

        // Constructing the compatibility graph
        // and associating the corresponding penalty values with the vertices
        ArrayList<MPNode> graphVertices = new ArrayList<MPNode>();
        ArrayList<Integer> penalties = new ArrayList<Integer>();
        // Each vertex is a (t bond, q bond) pair whose types agree when bond type matching is on
        // and whose endpoints match in at least one orientation; penalties stays index-aligned
        // with graphVertices.
        for (int i1 = 0; i1 < targetBondCount; i1++) {
            for (int i2 = 0; i2 < queryBondCount; i2++) {
                MolBond b1 = t.getBond(i1);
                MolBond b2 = q.getBond(i2);
                if (bondTypeMatch && b1.getType() != b2.getType()) {
                    continue;
                }

                int hammingDistMax = 0;
                boolean nodeOK = false;
                int hammingDist1 = 0, hammingDist2 = 0, hammingDist3 = 0, hammingDist4 = 0;
                MolAtom a1 = b1.getAtom1(), a2 = b1.getAtom2();
                MolAtom a3 = b2.getAtom1(), a4 = b2.getAtom2();
                if (matchAtoms(a1, a3) && matchAtoms(a2, a4)) {
                    nodeOK = true;
                    int i3 = t.indexOf(a1), i4 = t.indexOf(a2);
                    int i5 = q.indexOf(a3), i6 = q.indexOf(a4);
                    // Holds the last radius in a run of equal columns starting at 0, so it is 0
                    // both when only column 0 agrees and when nothing agrees.
                    for (int i = 0; i <= ecfpRadius && ecfpT[i3][i] == ecfpQ[i5][i]; i++) {
                        hammingDist1 = i;
                    }
                    for (int i = 0; i <= ecfpRadius && ecfpT[i4][i] == ecfpQ[i6][i]; i++) {
                        hammingDist2 = i;
                    }
                }
                a1 = b1.getAtom1(); a2 = b1.getAtom2();
                a3 = b2.getAtom2(); a4 = b2.getAtom1();
                // The reversed orientation is scored separately, because a symmetric bond can
                // match both ways with different neighbourhood agreement.
                if (matchAtoms(a1, a3) && matchAtoms(a2, a4)) {
                    nodeOK = true;
                    int i3 = t.indexOf(a1), i4 = t.indexOf(a2);
                    int i5 = q.indexOf(a3), i6 = q.indexOf(a4);
                    for (int i = 0; i <= ecfpRadius && ecfpT[i3][i] == ecfpQ[i5][i]; i++) {
                        hammingDist3 = i;
                    }
                    for (int i = 0; i <= ecfpRadius && ecfpT[i4][i] == ecfpQ[i6][i]; i++) {
                        hammingDist4 = i;
                    }
                }
                if (nodeOK) {
                    graphVertices.add(new MPNode(b1, b2));
                    // The minimum over both ends measures the weaker end, and the maximum takes
                    // the better orientation. Example: ends agreeing to radius 3 and 5, and no
                    // reverse match, give 3, so STANDARD stores -3*41 = -123.
                    hammingDistMax = Math.max(Math.min(hammingDist1, hammingDist2),
                                                Math.min(hammingDist3, hammingDist4));
                    penalties.add(new Integer(-hammingDistMax*penaltyMult));
                }
            }
        }
        int graphVertexCount = graphVertices.size();

        // Generating the adjacency matrix of the graph
        boolean[][] adjMatrix = new boolean[graphVertexCount][graphVertexCount];
        // Only the upper triangle is computed, and each result is mirrored into the lower one.
        for (int ij = 0; ij < graphVertexCount; ij++) {
            MPNode mpnij = graphVertices.get(ij);
            MolBond b1 = mpnij.b1;
            MolBond b2 = mpnij.b2;
            for (int kl = ij+1; kl < graphVertexCount; kl++) {
                MPNode mpnkl = graphVertices.get(kl);
                MolBond b3 = mpnkl.b1;
                MolBond b4 = mpnkl.b2;
                // vertices using the same bond cannot be adjacent
                if (b1 == b3 || b2 == b4) {
                    // This keeps any clique from using one bond twice, which makes the resulting
                    // bondMap one-to-one.
                    adjMatrix[ij][kl] = false;
                    adjMatrix[kl][ij] = false;
                    continue;
                }
                // a is the atom shared by the two t bonds, or null if they are disjoint; a2 is the
                // same for the two q bonds.
                MolAtom a = null;
                // check if they (still) could be mapped simultaneously.
                if (b1.getAtom1() == b3.getAtom1() || b1.getAtom1() == b3.getAtom2()) {
                    a = b1.getAtom1();
                }
                if (b1.getAtom2() == b3.getAtom1() || b1.getAtom2() == b3.getAtom2()) {
                    a = b1.getAtom2();
                }
                MolAtom a2 = null;
                if (b2.getAtom1() == b4.getAtom1() || b2.getAtom1() == b4.getAtom2()) {
                    a2 = b2.getAtom1();
                }
                if (b2.getAtom2() == b4.getAtom1() || b2.getAtom2() == b4.getAtom2()) {
                    a2 = b2.getAtom2();
                }
                // Two pairs are compatible if both sides are disjoint, or both sides touch and
                // their shared atoms match; touching on only one side means the atom structure
                // cannot be preserved, so the pairs are not adjacent.
                if ((a == null && a2 == null) || (a != null && a2 != null && matchAtoms(a, a2))) {
                    adjMatrix[ij][kl] = true;
                }
                else {
                    adjMatrix[ij][kl] = false;
                }
                adjMatrix[kl][ij] = adjMatrix[ij][kl];
            }
        }

        MaxClique mcg = new MaxClique(adjMatrix);
        mcg.setDeltaBasedRestart(false);
        mcg.setRestartCountLimit(restartCountLimit);
        // The remaining time is the budget minus what the setup above has already used; a spent
        // budget becomes 0. With a time limit of 0 or less, no limit is set on MaxClique.
        mcg.setStepCountLimit(stepCountLimit);
        if (timeLimit > 0) {
            long realTimeLimit = timeLimit - (System.currentTimeMillis() - startTime);
            if (realTimeLimit > 0) {
                mcg.setTimeLimit(realTimeLimit);
            } else {
                mcg.setTimeLimit(0);
            }
        }
        mcg.setSizeLimit(edgeCountLimit);
        mcg.setPenalties(penalties);
        MaxClique.TerminationCause mcgCause = mcg.search();
        boolean[] mcgResult = mcg.getClique();

        // Drops the references so the quadratic matrix and the penalties list can be garbage
        // collected before the remaining stages.
        adjMatrix = null;
        penalties = null;

        switch (mcgCause) {
        case SIZE_LIMIT:
            terminationCause = TerminationCause.OPTIMAL;
            break;
        case RESTART_LIMIT:
            terminationCause = TerminationCause.FINISHED;
            break;
        case STEP_LIMIT:
            terminationCause = TerminationCause.STEP_LIMIT;
            break;
        case TIME_LIMIT:
            terminationCause = TerminationCause.TIME_LIMIT;
            break;
        }

        // In both branches bondMap ends up indexed by query-molecule bond and holding
        // target-molecule bond indices.
        if (swap) {
            bondCount = 0;
            for (int i = 0; i < graphVertexCount; i++) {
                if (mcgResult[i]) {
                    bondMap[q.indexOf(graphVertices.get(i).b2)] = t.indexOf(graphVertices.get(i).b1);
                    bondCount++;
                }
            }
            // From here on t is queryMol and q is targetMol in both branches, so the rest of the
            // method indexes bondMap by t bonds.
            t = queryMol;
            q = targetMol;
            targetAtomCount = t.getAtomCount();
            queryAtomCount = q.getAtomCount();
            targetBondCount = t.getBondCount();
            queryBondCount = q.getBondCount();
        } else {
            bondCount = 0;
            for (int i = 0; i < graphVertexCount; i++) {
                if (mcgResult[i]) {
                    bondMap[t.indexOf(graphVertices.get(i).b1)] = q.indexOf(graphVertices.get(i).b2);
                    bondCount++;
                }
            }
        }

        // An empty clique returns with bondCount 0 and all maps still -1.
        if (bondCount == 0) {
            return;
        }
        graphVertices = null;

        // Determining components
        int[] btc = new int[targetBondCount];
        // btc gives the component number of each matched t bond; -1 means unmatched or not yet
        // reached.
        Arrays.fill(btc, -1);
        // Each push after the first coincides with marking a new bond, so at most
        // targetBondCount+1 atoms are ever queued.
        MolAtom[] itemsetPool = new MolAtom[targetBondCount+1];
        int itemsetPoolSize, itemsetPoolPtr;
        itemsetPoolSize = itemsetPoolPtr = 0;
        for (int i = 0; i < targetBondCount; i++) {
            if (bondMap[i] == -1 || btc[i] != -1) {  // skipping unmatched or already visited edges
                continue;
            }
            // Breadth-first walk over matched bonds from one endpoint of the seed bond. Atoms may
            // be queued more than once, but each bond is marked only once, which ends the walk.
            itemsetPoolSize = itemsetPoolPtr = 0;
            itemsetPool[itemsetPoolSize++] = t.getBond(i).getAtom1();
            while (itemsetPoolPtr < itemsetPoolSize) {
                MolAtom ma = itemsetPool[itemsetPoolPtr++];
                for (int j = 0; j < ma.getBondCount(); j++) {
                    MolBond mb = ma.getBond(j);
                    int k = t.indexOf(mb);
                    if (bondMap[k] == -1 || btc[k] != -1) {
                        continue;
                    }
                    btc[k] = componentCount;
                    itemsetPool[itemsetPoolSize++] = ma.getLigand(j);
                }
            }
            componentCount++;
        }
        // component sizes
        int[] csize = new int[componentCount];
        Arrays.fill(csize, 0);
        for (int i = 0; i < btc.length; i++) {
            if (btc[i] > -1) {
                csize[btc[i]]++;
            }
        }
        // Ties go to the lowest component number because the comparison is strict.
        if (keepLargestComponent && componentCount > 1) {
            int largestComp = 0;
            for (int i = 1; i < csize.length; i++) {
                if (csize[i] > csize[largestComp]) {
                    largestComp = i;
                }
            }
            // Every bond is dropped, so the search reports no match even though the clique was
            // non-empty.
            if (csize[largestComp] < minComponentSize) {
                // no component is large enough
                for (int i = 0; i < bondMap.length; i++) {
                    bondMap[i] = -1;
                }
                bondCount = 0;
                componentCount = 0;
                return;
            } else {
                for (int i = 0; i < bondMap.length; i++) {
                    if (bondMap[i] > -1 && btc[i] != largestComp) {
                        bondMap[i] = -1;
                        bondCount--;
                    }
                }
                componentCount = 1;
            }
        } else {
            // componentCount is reduced once per undersized component, and those components' bonds
            // are then removed.
            for (int i = 0; i < csize.length; i++) {
                if (csize[i] < minComponentSize) {
                    componentCount--;
                }
            }
            for (int i = 0; i < bondMap.length; i++) {
                if (bondMap[i] > -1 && csize[btc[i]] < minComponentSize) {
                    bondMap[i] = -1;
                    bondCount--;
                }
            }
        }

        // Returns with atomMap still all -1 when every component was too small.
        if (bondCount == 0) {
            return;
        }

        // check the binding mode of each atom with at least two matched bonds:
        // an atom can be mapped to only one atom of the other molecule,
        // so a matched bond that contradicts this mapping is dropped
        ArrayList<MolBond> firstTwoMatchedBonds = new ArrayList<MolBond>();
        // An atom with two matched bonds must map to the atom those bonds' partners share in q;
        // this pass fixes those atoms first.
        for (int i = 0; i < targetAtomCount; i++) {
            MolAtom a1 = t.getAtom(i);
            firstTwoMatchedBonds.clear();

            for (int j = 0; j < a1.getBondCount(); j++) {
                MolBond b1 = a1.getBond(j);	// a bond starting from A
                int i2 = t.indexOf(b1);
                if (bondMap[i2] > -1)
                    firstTwoMatchedBonds.add(b1);	// if it was matched
            }
            if (firstTwoMatchedBonds.size() < 2) {
                continue;
            }
            // if at least two matched bonds are attached to
            // A then the entire matching must be checked
            MolBond b11 = firstTwoMatchedBonds.get(0);
            MolBond b12 = firstTwoMatchedBonds.get(1);
            MolBond b21 = q.getBond(bondMap[t.indexOf(b11)]);
            MolBond b22 = q.getBond(bondMap[t.indexOf(b12)]);
            int ia2;
            // If b21 and b22 share their first atom it is used; otherwise b21's second atom is
            // taken.
            if (b21.getAtom1() == b22.getAtom1() || b21.getAtom1() == b22.getAtom2()) {
                ia2 = q.indexOf(b21.getAtom1());
            } else {
                ia2 = q.indexOf(b21.getAtom2());
            }
            // If that q atom is already claimed, one of the two bonds is dropped: b11 if its far
            // end is still unmapped, else b12.
            if (atomRevMap[ia2] == -1) {
                atomMap[i] = ia2;
                atomRevMap[ia2] = i;
                atomCount++;
            } else {
                if (atomMap[t.indexOf(b11.getOtherAtom(a1))] == -1) {
                    bondMap[(t.indexOf(b11))] = -1;
                    bondCount--;
                } else {
                    bondMap[(t.indexOf(b12))] = -1;
                    bondCount--;
                }
            }
        }

        // Second pass: maps the endpoints of each remaining bond, skipping bonds whose both ends
        // are already mapped.
        for (int i = 0; i < targetBondCount; i++) {
            if (bondMap[i] == -1) {
                continue;
            }
            MolBond b1 = t.getBond(i);
            int i1 = t.indexOf(b1.getAtom1());
            int i2 = t.indexOf(b1.getAtom2());
            if (atomMap[i1] != -1 && atomMap[i2] != -1) {
                continue;
            }
            MolBond b2 = q.getBond(bondMap[i]);
            int i3 = q.indexOf(b2.getAtom1());
            int i4 = q.indexOf(b2.getAtom2());
            if (atomMap[i1] == -1 && atomMap[i2] == -1) {
                // With both ends free, orientation is chosen by whether first atoms match,
                // otherwise the crossed pairing is used.
                if (matchAtoms(b1.getAtom1(), b2.getAtom1())) {
                    atomMap[i1] = i3;
                    atomMap[i2] = i4;
                    atomRevMap[i3] = i1;
                    atomRevMap[i4] = i2;
                } else {
                    atomMap[i1] = i4;
                    atomMap[i2] = i3;
                    atomRevMap[i3] = i2;
                    atomRevMap[i4] = i1;
                }
                atomCount += 2;
            } else {
                // With one end already mapped, the other end must map to the opposite atom of the
                // partner bond; if the mapped end matches neither atom of the partner, the bond is
                // dropped.
                if (atomMap[i2] == -1) {
                    if (atomMap[i1] == i3) {
                        atomMap[i2] = i4;
                        atomRevMap[i4] = i2;
                        atomCount++;
                    } else if (atomMap[i1] == i4) {
                        atomMap[i2] = i3;
                        atomRevMap[i3] = i2;
                        atomCount++;
                    } else {
                        bondMap[i] = -1;
                        bondCount--;
                    }
                } else {
                    if (atomMap[i2] == i3) {
                        atomMap[i1] = i4;
                        atomRevMap[i4] = i1;
                        atomCount++;
                    } else if (atomMap[i2] == i4) {
                        atomMap[i1] = i3;
                        atomRevMap[i3] = i1;
                        atomCount++;
                    } else {
                        bondMap[i] = -1;
                        bondCount--;
                    }
                }
            }
        }

        // bondRevMap is built only now, after all trimming, so it agrees with the final bondMap.
        for (int i = 0; i != bondMap.length; i++) {
            if (bondMap[i] > -1) {
                bondRevMap[bondMap[i]] = i;
            }
        }
    }


    /**
     * Vertex of the compatibility graph: a pair of bonds that may be mapped onto each other.
     */
    protected static class MPNode {
        /**
         * b1 comes from the molecule iterated in the outer loop of the graph construction (t) and
         * b2 from the inner one (q).
         */
        private MolBond b1, b2;
        MPNode(MolBond b1, MolBond b2) {
            this.b1 = b1;
            this.b2 = b2;
        }
    }

    // helper class for computing the ECFP
    private static class LigandData implements Comparable {
        /**
         * bond is the bond type (or 1 when bond types are ignored), and id is the neighbour's hash
         * from the previous radius.
         */
        int bond, id;
        public LigandData(int bond, int id) {
            this.bond = bond;
            this.id = id;
        }
        public int compareTo(Object o) {
            LigandData data = (LigandData)o;
            // Orders by bond type first, then by id.
            if (bond != data.bond) {
                return bond - data.bond;
            } else if (id != data.id) {
                // ids are hashes spanning the whole int range, so they are compared directly,
                // since subtracting them could overflow and flip the sign.
                return id < data.id ? -1 : 1;
            }
            return 0;
        }
    }
}
