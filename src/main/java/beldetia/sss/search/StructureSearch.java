/*
 * Finds mappings of a query molecule onto a target molecule: this instance holds the target and a
 * nested instance in sub holds the query, each with flat arrays of search atoms, bond slots,
 * hidden hydrogens, stereo records and query properties. initSearch builds both sides, query
 * first, because target steps read what the query needs. initMaps fills a query-by-target
 * candidate map by atom comparison and narrows it with refine, which drops pairs whose bonds
 * cannot be matched. findNext0 assigns query atoms depth by depth with map snapshots for
 * backtracking, then checks chirality and validity and converts each hit to caller indexes.
 */
package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.logging.Logger;
import beldetia.core.calculations.BondClassifier;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.util.MulticenterTransform;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.StereoConstants;
import beldetia.struc.sgroup.MulticenterSgroup;
import beldetia.util.IntIntQuickSort;
import java.io.IOException;
import java.util.logging.Level;


class StructureSearch extends Search {

    /**
     * Hydrogen handling modes in rising order; the code compares them with Math.max and less-than.
     * Mode 0 keeps only special explicit hydrogens as search atoms, mode 1 keeps all explicit
     * hydrogens, and mode 2 also adds every implicit hydrogen as a separate search atom.
     */
    static final int INITMODE_SPECIAL_HYDROGENS_ONLY = 0;
    static final int INITMODE_EXPLICIT = 1;
    static final int INITMODE_ALL = 2;

    /**
     * Compatibility of enhanced stereo labels, indexed by query label and then target label as
     * compareEnhLabels returns them: query label 0 accepts any target label, label 1 accepts only
     * 1, label 2 accepts 1 or 2, and label 3 accepts 1, 2 or 3.
     */
    private static final boolean[][] enhStereoMatching = {{true, true, true, true}, {false, true, false, false},
            {false, true, true, false}, {false, true, true, true}};

    /**
     * Hydrogen mode of this side; setInitMode changes it and drops all built arrays, so a change
     * forces a rebuild in the next initSearch.
     */
    private int initMode = INITMODE_EXPLICIT;

    /**
     * Atom type of each search atom, indexed by the reduced search numbering that initMolecule
     * builds; hydrogens added in mode 2 come after all real atoms.
     */
    int[] matom;
    /**
     * Lengths are kept apart from the arrays because valid entries are counted by them, not by the
     * array length; -1 marks an array that has not been built.
     */
    protected int matomLength = -1;
    /**
     * Mass number of each search atom; 0 means none, and hydrogens added in mode 2 get 0.
     */
    int[] isotope;
    /**
     * Candidate map with one row per query atom and one column per target atom; a set cell means
     * the pair may still be matched. It keeps a snapshot per depth for backtracking.
     */
    SearchMap map;
    /**
     * For each depth, one past the target atom chosen for that query atom, so idx[d] - 1 is the
     * mapped target; while depth d is being filled, idx[d] is the scan position of the next
     * candidate.
     */
    protected int[] idx;
    
    /**
     * Scratch flags of target bond slots already taken in the general backtracking branch of
     * testNode, sized to the highest atom degree plus one.
     */
    protected boolean[] usd;
    protected int usdLength = -1;
    /**
     * Per-depth bond slot cursor used on the query side by testNode: sub.ind[dep] is the target
     * bond slot tried for the query bond dep.
     */
    protected int[] ind;
    private int indLength = -1;
    
    /**
     * Set on the query side when any atom carries a query property, a SMARTS tree, bond topology
     * or lone pairs; the target computes its property arrays only when this is true.
     */
    boolean hasQueryProperty = false;
    
    /**
     * Set at the end of initMolecule and cleared by unInitialize; initSearch rebuilds a side only
     * while it is false.
     */
    private boolean initialized = false;
    
    /**
     * Track the query property and chirality steps of initSearch apart from initialized; setQuery
     * and unInitialize clear them.
     */
    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false; 
    
    /**
     * True when the molecule has explicit hydrogens; isNewOrderedHit reads the query side's value.
     */
    private boolean hasExplicitHydrogen = false;

    
    /**
     * Atoms of the current molecule in molecule order, filled by initAtoms; on the query side this
     * is the rearranged molecule.
     */
    MolAtom[] atoms;
    int atomsLength = -1;
    
    /**
     * Maps a search atom to its index in atoms; -1 for hydrogens added from implicit counts in
     * mode 2.
     */
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;

    /**
     * Maps a molecule atom index to its search atom, or -1 for excluded atoms, lone pairs,
     * multicenter atoms and hydrogens left out by the current mode.
     */
    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1; 
    
    /**
     * Number of bond slots of each search atom; the slots of atom a are bondidx[a] up to
     * bondidx[a] + abonds[a] - 1 in btyp, bFrom and bto.
     */
    int[] abonds;

    /**
     * Start of each search atom's run of bond slots.
     */
    int[] bondidx;

    /**
     * Bond type of each slot.
     */
    int[] btyp;
    int btypLength = -1;

    /**
     * Source and target search atom of each bond slot; every bond is stored twice, once from each
     * end.
     */
    int[] bFrom;
    int[] bto;
    private int btoLength = -1;
    
    /**
     * Highest abonds value seen; initBacktrackArrays sizes usd and ind from it.
     */
    private int maxbonds = 0;
    
    /**
     * Atom list entries of all list atoms packed together; an atom's entries start at lstidx and
     * number lstcnt, with lstidx -1 for non-list atoms.
     */
    private int[] lst;
    private int[] lstcnt;
    private int[] lstidx;
    
    /**
     * Charge and radical of each search atom, 0 for added hydrogens.
     */
    int[] acharge;
    private int[] radical;
    /**
     * In mode 0, number of hidden hydrogens (non-special explicit plus implicit) per search atom;
     * on the target it may instead hold the total hydrogen count when a query needs it.
     */
    int[] hcount;
    protected int hcountLength = -1;
    
    /**
     * Start of each search atom's run of records in hydrogens.
     */
    private int[] hidx;

    /**
     * Hidden hydrogen records in mode 0: a non-negative entry is the molecule index of an explicit
     * hydrogen that is not a search atom, and a negative entry stands for an implicit hydrogen of
     * the heavy atom whose index it negates, with Integer.MIN_VALUE for atom 0.
     */
    int[] hydrogens;
    protected int hydrogensLength = -1;
    
    /**
     * Step counter of the current findNext0 call, compared with the exhaustive mode and timeout
     * limits; refine also adds to it.
     */
    private int steps = -1;

    /**
     * Explicit hydrogens kept as search atoms in mode 0 when implicit H matching is ignored;
     * isNonInitH tests it.
     */
    private BitSet specialHToHandle;

    /**
     * Whether specialHToHandle has any bit set; compareHydrogens then subtracts hydrogen
     * neighbours even in mode 0.
     */
    private boolean hasSpecialHToHandle = false;
    

    /**
     * Query property arrays indexed by search atom; on the query side -1 means the property is not
     * set, and the target fills its arrays only for the properties the query uses.
     */
    int[] connection;
    protected  int connectionLength = -1;
    /**
     * D property values on the query, explicit substituent counts on the target.
     */
    int[] explConnection;
    protected  int explConnectionLength = -1;


    /**
     * Valence property per atom; used only with valence matching or exact atom matching.
     */
    int[] valence;
    int valenceLength = -1;
    int[] hydrogen;
    /**
     * H property per query atom, adjusted by modifyHCountWithExplicitH.
     */
    int hydrogenLength = -1;

    /**
     * Relation of the H count of each atom, holding the char '=' (61) or '>' (62); isHydrogenOK
     * treats 62 as at least.
     */
    int[] hydrogenGreaterRelation;

    /**
     * When true, explicit hydrogen neighbours of a query atom are folded into its H property by
     * modifyHCountWithExplicitH instead of being added to it later.
     */
    boolean convertExplHToHCount = false;

    /**
     * h property per query atom, compared with the target molecule atom's implicit hydrogen count.
     */
    int[] implH;
    private int implHLength = -1;

    /**
     * Aromaticity per search atom: 1 aromatic and 2 aliphatic on a target; query values come from
     * the atom's query aromaticity, with a shifted copy in exact atom matching.
     */
    int[] aromatic;
    private int aromaticLength = -1;

    /**
     * Ring count per atom; on the query, 0 and 256 stand for the chain atom and ring atom tests.
     */
    int[] ringCount;
    private int ringCountLength = -1;

    /**
     * Smallest ring size per atom, 0 on the target when the atom is in no ring.
     */
    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;


    /**
     * Substitution counts; a query value at or above 1000000 encodes a range as 1000000 + 1000 *
     * neighbours + neighbours that may be hydrogen, other values being plain counts capped at 6.
     */
    protected int[] substCount;
    protected final static int SUBSTCOUNT_OFFSET = 1000000;
    protected final static int SUBSTCOUNT_MULTIPLIER = 1000;
    protected  int substCountLength = -1;

    /**
     * Ring bond count per atom; query values from 1000 on demand an exact count, and 4 means at
     * least 4.
     */
    int[] ringBondCount;
    private int ringBondCountLength = -1;
    
    /**
     * Set when any query atom has the u property.
     */
    protected boolean hasUnSaturatedFlag = false;

    /**
     * Stereo value of each search atom derived from its parity by SearchUtil.getAtomStereo; 0
     * means no stereo.
     */
    int[] atomStereo;
    
    /**
     * Whether any atom has stereo; the enhanced stereo arrays exist only when it is true.
     */
    private boolean hasAtomStereo;

    /**
     * Enhanced stereo group type and number per search atom; built once an atom with stereo is
     * found.
     */
    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    /**
     * For each chiral query atom, the earlier chiral atom of the same stereo group in chiralAtoms
     * order, or -1.
     */
    private int[] prevIndexInStereoGroup;
    /**
     * Parity per search atom, read by getTetrahedralParity and possibly replaced by
     * correctSingleAtomEnh.
     */
    int[] parity;
    /**
     * Lazily filled cache of molecule parities per target search atom, -1 meaning not yet read;
     * reset by unInitialize.
     */
    private int[] gParity = null;
    
    private int parityLength = -1;
    /**
     * strAtoms and qryAtoms are the target and query search atom counts copied at the start of
     * findFirst0.
     */
    protected int strAtoms = 0;
    int qryAtoms = 0;
    /**
     * Query side searcher; this instance holds the target and reads the query arrays through sub.
     */
    protected StructureSearch sub;
    /**
     * Number of query atoms assigned so far, which is also the map row being extended.
     */
    int depth;

    /**
     * Hits stored by findNext0, used for duplicate checks and returned by findAllHits.
     */
    ArrayList<SearchHit> hits = null;
    /**
     * Scratch array of neighbour indexes filled by setChiralNeighbors and compared by
     * equalParities; the query side uses sub.chneib and the target side its own.
     */
    protected int[] chneib = new int[10];
    /**
     * Set when this side stored any double bond stereo record; the target checks the query's flag
     * in isCTCheckNeeded.
     */
    boolean hasDoubleBondStereo;
    
    /**
     * False while isMatching runs, which skips converting and storing hits.
     */
    protected boolean isHitArrayNeeded = true;
    
    /**
     * Sorted, duplicate-free excluded molecule atom indexes; for the query they are in the
     * caller's atom order.
     */
    private int[] excludedAtoms;
    private int excludedAtomsLength = -1;
    
    /**
     * True on the nested instance that holds the query; several initialization steps take a
     * different path on that side.
     */
    protected boolean _IAmTheQuery = false;
    /**
     * Set when a map row has no candidate left; with isZeroLineProhibited the search cuts the
     * branch.
     */
    protected boolean foundZeroLineInMap = false;

    /**
     * When false, empty map rows are tolerated and the search goes on.
     */
    boolean isZeroLineProhibited = true;

    /**
     * Connected component of each search atom, built by calculateComponents in exhaustive mode.
     */
    protected int[] component = null;


    protected final static int NOT_MATCHING = -2;

    /**
     * Layout of double bond stereo records in ctiRecords: four ints per record holding the double
     * bond slot, one neighbour of each end and the stereo type. initDBStereo appends them while
     * walking bond slots in ascending order, so findCTIRecs can binary search them.
     */
    protected final static int CTI_COUNT = 4;
    protected final static int CTI_INDEX_DB = 0;
    protected final static int CTI_INDEX_A1 = 1;
    protected final static int CTI_INDEX_A2 = 2;
    protected final static int CTI_INDEX_TYPE = 3;
    
    /**
     * At most this many single or aromatic neighbours are collected per double bond end.
     */
    private final static int CTI_MAX_NEIB = 10;

    /**
     * Number of stored records; the array may be longer.
     */
    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;
    /**
     * Parallel arrays built by initDBSWaitsFor: for each record, the highest search atom it
     * involves, sorted together with the record number.
     */
    protected int[] dBSWaitsFor = null;
    protected int[] dBSRecord = null;

    /**
     * Marks target double bonds whose substituents on one end are equivalent by graph invariants;
     * compareCT then accepts a mismatch on them in stereo model 1.
     */
    private boolean[] isSymmetrical = null;

    private boolean hasMultiValent = false;
    /**
     * Whether each target atom has more than four (tetrahedral) or more than three (double bond)
     * bonds including hidden hydrogens; stereo mismatches at such atoms are tolerated.
     */
    private boolean[] multiValentV = null;
    private boolean[] multiValentVCisT = null;

    /**
     * Molecule searched on this side: the target here, the query on sub; it may be an
     * Sgroup-expanded clone or a rearranged copy.
     */
    protected Molecule molecule;

    HashMap<String,BitSet> recursiveSmartsResults = null;
    
    /**
     * Option values cached by initSearchOptionVariables.
     */
    private boolean optIsPerfectSearch = false;

    protected boolean optIsExactQueryAtomMatching = false;

    private boolean optIsExactBondMatching = false;

    private boolean optHasUserComparators = false;

    private int optRadicalMatching = 0;
    private int optIsotopeMatching = 0;
    private int optChargeMatching = 0;
    private boolean optIsExactStereoMatching = false;
    private boolean optCheckSpHyb = false;
    
    /**
     * Tetrahedral and double bond stereo checks, both off in stereo search type 1 or when the
     * options ignore them.
     */
    private boolean isTetrahedralStereoSearch = true;
    private boolean isDoubleBondStereoSearch = true;
    
    /**
     * Fast mode skips component checks; switchToExhaustiveMode clears it on both sides.
     */
    private boolean isFastSearch = true;

    protected int[] stat_bondTypeCounts = null;
    
    private boolean isComponentInitialized = false;

    /**
     * SMARTS atom trees indexed by molecule atom, prepared on the query by initAtoms; null when
     * there are none.
     */
    public SimpleNode[] smartsAtomTrees = null;
    
    /**
     * Flags telling which target properties the query needs, such as ring counts or hydrogen
     * counts; the target copies them from the query side through fill.
     */
    InitializationIndicator targetInit = new InitializationIndicator();
    
    /**
     * Ring classifier of the target, built when ring membership is needed; compareBonds and the
     * ring tests read it.
     */
    RingClassifier targetRingClassifier = null;  

    /**
     * Ring or chain requirement of each bond slot taken from the bond flags; null until a bond
     * with a nonzero topology is stored.
     */
    int[] bondTopology = null; 
    
    /**
     * SMARTS bond trees indexed by bond slot.
     */
    public SimpleNode[] smartsBondTrees = null;
    
    /**
     * c property per query atom, fragment id per target atom.
     */
    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1;

    /**
     * When set, testChirality evaluates the query's SMARTS atom trees again after the chirality
     * checks.
     */
    boolean needToRepeatChiralCheck = false;

    /**
     * The query as given before rearrangement, or null when it was kept as it was.
     */
    private Molecule origQuery;
    /**
     * Index maps between the caller's query atom order and the rearranged order built by
     * AtomRearranger; null when the query was not rearranged.
     */
    protected int[] queryRearrangedToOrig;
    private int[] queryOrigToRearranged;
    /**
     * Chiral query atoms sorted by chiralAtomWaitsFor, the highest search atom among the atom and
     * its neighbours, so testChiralityInTheMiddle can check each atom as soon as its last
     * neighbour is being mapped.
     */
    private int[] chiralAtoms;
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;

    /**
     * Set by stop, possibly from another thread, and polled by the search loops; volatile so the
     * change is seen there.
     */
    protected volatile boolean stopping = false;




    /**
     * Lone pair count per search atom.
     */
    private int[] lPCount;
    private boolean hasLP;
    private IntVector lpIndices;

    /**
     * Scratch neighbour buffers for storeCTIForBond, one per double bond end.
     */
    protected int[] neib1 = new int[CTI_MAX_NEIB];
    protected int[] neib2 = new int[CTI_MAX_NEIB];



    /**
     * Set by compareAtoms when an isotope mismatch is postponed because a SMARTS tree exists for
     * the query atom; the pair is rejected after the other checks.
     */
    boolean exactIsotopeFailed = false;

    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");
    private static final Logger duplicateLogger = Logger.getLogger(StructureSearch.class.getName() + ".duplicate");

    /**
     * Markush search relaxes the mode 0 assertion in initMolecule and the count test in preCheck.
     */
    protected boolean isMarkushSearch = false;

    /**
     * Per atom summary of attached bond types; a query atom is kept for a target atom only if all
     * its bits are also set on the target. -1 on the target passes every query.
     */
    protected int[] attBondsHash;

    /**
     * Whether some atom has stereo with a specified parity; preCheck compares the two sides.
     */
    private boolean hasSpecificAtomStereo = false;

    /**
     * In exact query atom matching the query aromaticity is stored shifted left by 5 as well as in
     * the low bits; the mask 96 covers the shifted copies of values 1 to 3.
     */
    public static final int QUERY_AROMATICITY_SHIFT = 5;
    private static final int QUERY_AROMATICITY_MASK = 96;

    protected boolean hasAmbigArom = false;

    /** Maps the special pseudo atom labels to their index. */
    public static final Hashtable<String, Integer> SPECIAL_PSEUDO_INDEXES = new Hashtable<String, Integer>(30);
    /**
     * Indexes assigned by the static block in token order: AH is 0, G1 to G18 are 1 to 18, then QH
     * 19, M 20, MH 21, X 22 and XH 23; the constants name the ones the code tests.
     */
    public static final int PSEUDO_IDX_AH = 0;
    public static final int PSEUDO_IDX_G1 = 1;
    public static final int PSEUDO_IDX_G14 = 14;
    public static final int PSEUDO_IDX_G17 = 17;
    public static final int PSEUDO_IDX_QH = 19;
    public static final int PSEUDO_IDX_M = 20;
    public static final int PSEUDO_IDX_MH = 21;
    public static final int PSEUDO_IDX_X = 22;
    public static final int PSEUDO_IDX_XH = 23;

    /**
     * Number of multicenter atoms (type 137) counted by initMolecule; they are not search atoms.
     */
    private int multiCenterCount = 0;

    /**
     * Group number given to stereocentres without an enhanced label when initChirality treats them
     * as group type 3.
     */
    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    /**
     * Prefix of the data Sgroup that the duplicate check comparator matches in search type 5.
     */
    public static final String DUPLICATE_CHECK_MARKER = "[DUP]";

    static {
        // Tokens are numbered from 0 in order, so each label's index is its position in this
        // string.
        StringTokenizer st = new StringTokenizer("AH G1 G2 G3 G4 G5 G6 G7 G8 G9 G10 G11 G12 G13 G14 G15 G16 G17 G18 QH M MH X XH");
        int i = 0;
        while (st.hasMoreElements()) {
            SPECIAL_PSEUDO_INDEXES.put(st.nextToken(), Integer.valueOf(i++));
        }
    }

    /**
     * Looks up a label as given, with no case change; callers upper-case aliases first. Returns -1
     * for unknown labels.
     */
    protected static int getSpecialPseudoIndex(String key) {
        Integer v = SPECIAL_PSEUDO_INDEXES.get(key);
        if (v == null) {
            return -1;
        }
        return v;
    }

    /**
     * Index of the upper-cased pseudo alias of the atom at this molecule index.
     */
    protected int getSpecialPseudoIndex(int index) {
        return getSpecialPseudoIndex(atoms[index].getAliasstr().toUpperCase());
    }

    /**
     * Starts with an empty hit list; the query side is created by setQuery.
     */
    public StructureSearch() {
    	this.hits = new ArrayList<SearchHit>();
    }


    /**
     * The query is read from sub, whose target field holds the query molecule.
     */
    @Override
    public Molecule getQuery() {
        return sub != null ? sub.getTarget() : null;
    }

    /**
     * Replaces the query side with a fresh searcher marked as query, clears earlier hits and step
     * flags, hands the molecule to the polymer matcher if one exists and drops this side's built
     * arrays, so initSearch rebuilds both sides.
     */
    @Override
    public void setQuery(final Molecule mol) {
        this.createSub(mol);
        // The flag selects the query paths of initAtoms, initMolecule, initAromatic,
        // initQueryProperties and initChirality on that instance.
        sub._IAmTheQuery = true;
        this.queryPropertiesInitialized = false;
        this.chiralityInitialized = false;
        clearMatch();
        sub.setTarget(mol);
        if (this.polymerMatcher != null) {
            this.polymerMatcher.setQuery(mol);
        }
        unInitialize();
    }

    /**
     * Creates the nested searcher for the query side.
     */
    protected void createSub(final Molecule query) {
        sub = new StructureSearch();
    }

    /**
     * Sets the query and then drops the given query atoms from the search.
     */
    @Override
    public void setQuery(final Molecule mol, final int[] exclude) {
        setQuery(mol);
        sub.excludeAtoms(exclude);
    }

    @Override
    public Molecule getTarget() {
        return molecule;
    }

    /**
     * When the molecule has Sgroups and is not a Supergraph, a clone with expanded Sgroups is
     * searched, falling back to the given molecule when expansion fails, so the caller's molecule
     * is not expanded. A null molecule releases the target arrays. Exclusions are reset, so
     * setTarget(mol, exclude) sets them afterwards.
     */
    @Override
    public void setTarget(Molecule mol) {
        // molClone stays the given molecule unless expansion succeeds on a clone.
        Molecule molClone = mol;
        if (this.polymerMatcher != null) {
            this.polymerMatcher.setTarget(mol);
        }
        if (mol == null) {
            freeTargetMemory();
        } else if (mol.getSgroupCount() > 0 && !(mol instanceof Supergraph)) {
            molClone = (Molecule) mol.clone();
            if (!molClone.expandSgroups()) {
                molClone = mol;
            }
        }
        molecule = molClone;
        excludedAtoms = null;
        excludedAtomsLength = -1;
        clearMatch();
        unInitialize();
    }

    /**
     * Drops target references, including those held by comparators, so a null target keeps no
     * molecule.
     */
    private void freeTargetMemory() {
        molecule = null;
        map = null;
        for (int i = 0; i < molcomparators.size(); i++) {
            MolComparator mc = molcomparators.get(i);
            mc.setTarget(null);
        }
        atoms = null;
        atomsLength = -1;
    }

    /**
     * Exclusions must follow setTarget, which clears them.
     */
    @Override
    public void setTarget(final Molecule mol, final int[] exclude) {
        setTarget(mol);
        excludeAtoms(exclude);
    }

    /**
     * All registered comparators; setQueryForComparators sorts them into usedMolComparators,
     * always consulted, and maybeUsedMolComparators, rechecked for each target.
     */
    ArrayList<MolComparator> molcomparators = new ArrayList<MolComparator>();

    /**
     * Null until a comparator is promoted; compareAtoms, compareBonds and isCompatibleIdx skip
     * comparators while it is null.
     */
    ArrayList<MolComparator> usedMolComparators = null;
    ArrayList<MolComparator> maybeUsedMolComparators = new ArrayList<MolComparator>();


    /**
     * User comparators from the options, initialized with both molecules by initUserComparators.
     */
    MolComparator[] userDefinedComparators = null;
    
    /**
     * Keeps createMolComparators from running again until dirty options reset it.
     */
    boolean areStandardMolComparatorsAdded = false;

    /**
     * Molecule matchers that take part in map setup and refine; created on first use.
     */
    MoleculeMatcher[] moleculeMatchers;

    /**
     * Null unless polymer matching transformed a side.
     */
    PolymerMatcher polymerMatcher = null;

    /**
     * Registers a comparator and links it back to this searcher.
     */
    public void addComparator(final MolComparator mc) {
        molcomparators.add(mc);
        mc.setSearcher(this);
    }

    /**
     * Reloads user comparators from the options and initializes them with both molecules, so sub
     * and both molecules must be set before it runs.
     */
    public void initUserComparators() {
        if (optHasUserComparators) {
            userDefinedComparators = this.searchOptions.getUserComparators();
            for (int i = userDefinedComparators.length - 1; i >= 0; i--) {
                userDefinedComparators[i].initAll(sub.molecule, molecule, this);
            }
            searchOptions.clearChangesInUserComparators();
        }
        else {
            this.userDefinedComparators = null;
        }
    }

    /**
     * Keeps only indexes inside the molecule, sorts them and removes duplicates so isExcluded can
     * binary search. For example {5, 2, 5, 99} on a 10 atom molecule keeps {5, 2, 5}, sorts to {2,
     * 5, 5} and ends as {2, 5} with length 2. A null or empty array leaves no exclusion.
     */
    private final void excludeAtoms(final int[] exclude) {
        final int ec = exclude == null || exclude.length == 0 ? 0 : exclude.length;
        if (excludedAtomsLength > 0 ) excludedAtomsLength = 0;
        if (ec == 0) {
            return;
        }
        excludedAtoms = ArrayTools.initArray(excludedAtoms, ec, -1);
        excludedAtomsLength = 0;
        final int ac = molecule.getAtomCount();
        int e;
        for (int i = 0; i < ec; i++) {
            e = exclude[i];
            if (e > -1 && e < ac) {
                excludedAtoms[excludedAtomsLength] = e;
                excludedAtomsLength++;
            }
        }
        Arrays.sort(excludedAtoms,0, excludedAtomsLength);
        // After a removal the index steps back so the shifted element is compared again.
        for (int i = 0; i < excludedAtomsLength - 1; i++) {
            if (excludedAtoms[i] == excludedAtoms[i + 1]) {
                System.arraycopy(excludedAtoms, i + 1, excludedAtoms, i, excludedAtomsLength - i - 1);
                excludedAtomsLength--;
                i--;
            }
        }
    }

    /**
     * Returns zero rather than -1 when no exclusion was set.
     */
    public final int excludedQueryAtomCount() {
        return sub != null && sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0;
    }

    public final int excludedTargetAtomCount() {
        return excludedAtomsLength > 0 ? excludedAtomsLength : 0;
    }

    /**
     * Marks every init step as stale and clears hits and cached derived data. On the target side
     * the needs flags are copied back from the query side, so requirements found while parsing the
     * query survive the clear.
     */
    public void unInitialize() {
        initialized = false;
        this.queryPropertiesInitialized = false;
        this.chiralityInitialized = false;
        this.isComponentInitialized = false;
        
        clearHits();

        
        if (targetInit != null) {
            targetInit.clear();
            
            // Only the target copies from the query; sub is null on the query side.
            if (!_IAmTheQuery && sub != null) {
                targetInit.fill(sub.targetInit);
            }
            smartsAtomTrees = null;     
            if (recursiveSmartsResults != null) {
                recursiveSmartsResults.clear();
            }
        }
        aromaticLength = -1;
        bondTopology = null;
        hasLP = false;
        if (lpIndices != null) { 
            lpIndices.removeAllElements();
        }
        gParity = null;
        isSymmetrical = null;
    }

    public final boolean isExcluded(int index) {
        if (excludedAtomsLength <= 0)
            return false;
        // Takes a molecule index; on the query side it is mapped back to the caller's order first,
        // because exclusions were given in that order. The binary search relies on the sorted list
        // that excludeAtoms builds.
        index = queryRearrangedToOrig != null ? queryRearrangedToOrig[index] : index;
        int foundIndex = ArrayTools.binarySearch(excludedAtoms, index, 0, excludedAtomsLength - 1);
        return foundIndex >= 0;
    }

    /**
     * Collects neighbours of a double bond end reached through bond types 1 or 4, skipping the
     * double bond slot itself; returns how many were stored.
     */
    private final int collectNeighbors(final int atomidx, final int bondIdx, final int[] neib) {
        int c = 0;
        for (int i = 0; i < abonds[atomidx]; i++) {
            int otherBondIdx = bondidx[atomidx] + i;
            int btype = btyp[otherBondIdx];
            if (otherBondIdx != bondIdx && (btype == 1 || btype == 4)) {
                int otherAtomIdx = bto[otherBondIdx];
                neib[c++] = otherAtomIdx;
                // Neighbours past the tenth are ignored.
                if (c == CTI_MAX_NEIB) {
                    break;
                }
            }
        }
        return c;
    }


    @Override
    public void stop() {
        stopping = true;
    }


    /**
     * Records a stereo type for each pair of neighbours across a double bond, one from each end.
     * The type is 448 for a wiggly bond, otherwise the molecule's stereo value masked by CTUMASK;
     * the target stores -1 when a neighbour is an added hydrogen. On the query side a plain
     * hydrogen neighbour is skipped when its end has another neighbour.
     */
    protected void storeCTIForBond(int bondIdx, MolBond bond, int atom1_idx, int atom2_idx) {
        // Orders the ends so the smaller search index comes first; neib1 always belongs to it.
        if (atom1_idx > atom2_idx) {
            int t = atom1_idx; atom1_idx = atom2_idx; atom2_idx = t;
        }
        MolAtom atom1 = this.atoms[atomIdxInAtomsArray[atom1_idx]];
        int singleNeibCount1 = collectNeighbors(atom1_idx, bondIdx, neib1);
        MolAtom atom2 = this.atoms[atomIdxInAtomsArray[atom2_idx]];
        int singleNeibCount2 = collectNeighbors(atom2_idx, bondIdx, neib2);

        boolean isWigglyDoubleBond = isWigglyDoubleBond(atom1, atom2);


        int totalCovalentBondCount1 = getCovalentBondCount(atom1);
        int totalCovalentBond2 = getCovalentBondCount(atom2);
        // Needs at least one neighbour on each end and at most three bonds other than type 9 per
        // end.
        if (singleNeibCount1 > 0 && totalCovalentBondCount1 <= 3
                && singleNeibCount2 > 0 && totalCovalentBond2 <= 3) {
            for (int j = 0; j < singleNeibCount1; j++) {
                for (int k = 0; k < singleNeibCount2; k++) {
                    boolean firstNeibIsPlainHWithAlternative
                            = this.matom[neib1[j]] == 1 && singleNeibCount1 > 1 && isPlainH(neib1[j]);
                    boolean secondNeibIsPlainHWithAlternative
                            = this.matom[neib2[k]] == 1 && singleNeibCount2 > 1 && isPlainH(neib2[k]);
                    // On the query, a plain hydrogen next to another neighbour on the same end
                    // adds no record, so stereo is described through the heavier neighbour only.
                    if (_IAmTheQuery && (firstNeibIsPlainHWithAlternative || secondNeibIsPlainHWithAlternative)) {
                        continue;
                    }
                    int type = -1;
                    if (isWigglyDoubleBond) {
                        type = 448;
                    }
                    else {
                        int n1 = this.atomIdxInAtomsArray[neib1[j]];
                        int n2 = this.atomIdxInAtomsArray[neib2[k]];
                        // Added hydrogens in mode 2 have no molecule atom, so no stereo can be
                        // read; the query skips the pair and the target stores -1, which
                        // areMatchingCTITypes accepts against any query type outside exact stereo
                        // matching.
                        if (n1 >= 0 && n2 >= 0) {
                            type = getStereo2(this.molecule, bond,
                                    this.atoms[n1], this.atoms[n2]);
                        } else {
                            if (_IAmTheQuery) {
                                continue;
                            } else {
                                type = -1;
                            }
                        }
                    }
                    
                    if (searchOptions.verbose) {
                        this.printDBS(neib1[j], atom1_idx, atom2_idx, neib2[k], type);
                    }
                    // Query records of type 448 are kept only in perfect search; the target keeps
                    // all its records.
                    if (!_IAmTheQuery || optIsPerfectSearch || (type & StereoConstants.CTUMASK) != 448) {
                        this.storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                    }
                }
            }
        }
    }

    /**
     * Counts bonds of all types except 9.
     */
    private int getCovalentBondCount(MolAtom atom1) {
        int c = 0;
        for (int i = atom1.getBondCount() - 1; i >= 0; i--) {
            int bt = atom1.getBond(i).getType();
            if (bt != 9) {
                c++;
            }
        }
        return c;
    }


    /**
     * Stereo model 2 is passed on as a flag to the molecule's stereo calculation; only the CTUMASK
     * bits of the result are kept.
     */
    private int getStereo2(Molecule molecule2, MolBond bond,
                           MolAtom atom1, MolAtom atom2) {
        boolean ssho = this.searchOptions.getStereoModel() == 2;
        return molecule2.getStereo2(bond, atom1, atom2, ssho) & StereoConstants.CTUMASK;
    }

    /**
     * Treats the double bond as wiggly when either end has more than three bonds, or when a bond
     * starting at an end has stereo value 48 as seen from that end.
     */
    protected boolean isWigglyDoubleBond(MolAtom atom1, MolAtom atom2) {
        int bc1 = atom1.getBondCount();
        int bc2 = atom2.getBondCount();
        if (bc1 > 3 || bc2 > 3) {
            return true;
        }
        for (int i = 0; i < bc1; i++) {
            MolBond neighbourBond = atom1.getBond(i);
            final int stereo1 = neighbourBond.getStereo1(atom1);
            if (stereo1 == 48 && atom1 == neighbourBond.getAtom1()) {
                return true;
            }
        }
        for (int i = 0; i < bc2; i++) {
            MolBond neighbourBond = atom2.getBond(i);
            final int stereo1 = neighbourBond.getStereo1(atom2);
            if (stereo1 == 48 && atom2 == neighbourBond.getAtom1()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Grows ctiRecords by one record of four ints and marks this side as having double bond
     * stereo.
     */
    protected void storeCTInfo(int bondIdx, int neibOne,int neibTwo, int type) {
        ctiRecords = ArrayTools.extendArray(ctiRecords, (ctiRecordsLength + 1) * CTI_COUNT);
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_DB] = bondIdx;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A1] = neibOne;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A2] = neibTwo;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_TYPE] = type;
        ctiRecordsLength++;
        this.hasDoubleBondStereo = true;
    }

    /**
     * Decides whether a type 2 bond gets stereo records. The target stores them only when exact
     * stereo matching is on, no query is set, or the query has double bond stereo. On the query
     * side outside exact stereo matching, matching mode 1 keeps only bonds of input for which
     * isDaylightFormat holds or bonds with flag 0x200, and any other nonzero mode keeps none.
     */
    protected boolean isCTCheckNeeded(MolBond bond, boolean daylightFormat) {
        if ((_IAmTheQuery || optIsExactStereoMatching ||
                sub == null || sub.hasDoubleBondStereo) && isDoubleBondStereoSearch && bond.getType() == 2) {
            if (!optIsExactStereoMatching && _IAmTheQuery) {
                if (searchOptions.getDoubleBondStereoMatchingMode() != 0) {
                    if (searchOptions.getDoubleBondStereoMatchingMode() == 1) {
                        return daylightFormat || (bond.getFlags() & 0x200) == 512;
                    }
                    else {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Prints one record as neighbour, end, end, neighbour followed by the type bits 0x80, 0x40 and
     * 0x100 as C, T and U, or IMP for -1.
     */
    protected void printDBS(int a1, int a2, int a3, int a4,
            int bondType) {
        System.err.print(_IAmTheQuery ? "Query : " : "Target: ");

        System.err.print("[" + a1 + "]-[" + a2 + "]=[" + a3 + "]-[" +  a4 + "] : ");
        if (bondType == -1) {
            System.err.print("IMP");
        } else {
            System.err.print((bondType & 0x80) > 0 ? "C" : " ");
            System.err.print((bondType & 0x40) > 0 ? "T" : " ");
            System.err.print((bondType & 0x100) > 0 ? "U" : " ");
        }
        System.err.println("");
    }

    /**
     * Converts a hit to original query atom order; query atoms without a plain
     * target atom get special negative marker values.
     */
    final int[] restoreSingleHitIndexes(int[] hit) {
        // The result has a slot for every query molecule atom, including excluded ones,
        // multicenter atoms and lone pairs, while hit holds one entry per search atom; j walks the
        // hit and i the molecule atoms.
        int r = sub.getTotalOrigAtoms() + sub.multiCenterCount + (sub.hasLP ? sub.lpIndices.size() : 0) +
                (sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0);
        int result[] = new int[r];
        int j = 0;
        int totalOrigAtoms = this.getTotalOrigAtoms();
        for (int i = 0; i < sub.atomsLength; i++) {
            int atno = sub.atoms[i].getAtno();
            // Skipped atoms get fixed negative markers instead of a target index and consume no
            // entry from hit.
            if (sub.isExcluded(i) || sub.isNonInitH(atno, i)) {
                result[i] = -2147483641;
                continue;
            }
            if (atno == 137) {
                result[i] = -2147483646;
                continue;
            }
            // Lone pair slots are filled after the loop from their neighbour's result.
            if (atno == 130) {
                continue;
            }
            // Targets at or past the count of real target atoms are added hydrogens; they are
            // reported as the negated molecule index of the heavy atom they hang on, with
            // Integer.MIN_VALUE standing for atom 0 because -0 is 0.
            if (hit[j] >= totalOrigAtoms) {
                if (isUnMappableHit(hit[j])) {
                    result[i] = -2147483645;
                } else {
                    result[i] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]];
                    if (result[i] == 0) result[i] = Integer.MIN_VALUE;
                }
            } else {
                result[i] = atomIdxInAtomsArray[hit[j]];
            }
            j++;
        }
        // Each lone pair gets the negation of its neighbour's result, so a neighbour mapped to
        // target atom 7 gives -7 and one mapped to 0 gives Integer.MIN_VALUE; an unbonded lone
        // pair keeps a fixed marker.
        if (sub.hasLP) {
            for (int l = 0; l < sub.lpIndices.size(); l++) {
                int lpIndex = sub.lpIndices.get(l);
                MolAtom lpAtom = sub.atoms[lpIndex];
                int lpHitValue = -2147483644;
                if (lpAtom.getBondCount() > 0) {
                    int qNIndex = sub.molecule.indexOf(lpAtom.getLigand(0));
                    lpHitValue = -result[qNIndex];
                    if (lpHitValue == 0) {
                        lpHitValue = Integer.MIN_VALUE;
                    }
                }
                result[lpIndex] = lpHitValue;
            }
        }
        return result;
    }

    /**
     * Hook for subclasses to mark added-hydrogen targets that cannot be reported; nothing is
     * marked here.
     */
    protected boolean isUnMappableHit(int i) {
        return false;
    }

    /**
     * Replaces the hit inside the SearchHit with molecule indexes and returns the same object.
     */
    protected SearchHit restoreHitIndexes(SearchHit searchHit) {
        int[] hit = searchHit.getSingleHit();
        searchHit.setSingleHit(restoreSingleHitIndexes(hit));
        return searchHit;
    }

    /**
     * Counts molecule atoms minus exclusions, lone pairs and multicenter atoms; in mode 2 this is
     * the number of real search atoms that precede the added hydrogens.
     */
    private int getTotalOrigAtoms() {
        int r = atomsLength;
        if (this.excludedAtomsLength > 0) {
            r -= this.excludedAtomsLength;
        }
        if (hasLP) r -= lpIndices.size();
        r -= multiCenterCount;
        return r;
    }

    /**
     * Puts each entry at the caller's query atom position: with queryRearrangedToOrig {2, 0, 1},
     * the hit {7, 8, 9} becomes {8, 9, 7}. Applies only when hit arrays are wanted and the query
     * was rearranged.
     */
    final int[] restoreRearrangedSingleHitIndices(int[] hit) {       
        if (isHitArrayNeeded && sub.queryRearrangedToOrig != null) {
            int[] origHit = new int[hit.length];
            for (int i = 0; i < hit.length; i++) {
                origHit[sub.queryRearrangedToOrig[i]] = hit[i];
            }
            return origHit;
        } else {
            return hit;
        }
    }

    /**
     * Restores the rearranged single hit -> finds original atom ids.
     *
     * @param searchHit the search hit
     * @return the calculated search hit
     */
    protected SearchHit restoreRearrangedHitIndices(SearchHit searchHit) {
        // Replaces the hit inside the SearchHit in place.
        int[] hit;
        hit = searchHit.getSingleHit();
        hit = restoreRearrangedSingleHitIndices(hit);
        searchHit.setSingleHit(hit);
        return searchHit;
    }

    /**
     * Maps hit indexes from the polymer-transformed molecules back to the originals when polymer
     * matching was applied.
     */
    int[] restorePolymerTransformation(int[] actHit) {
        if (polymerMatcher != null) {
            actHit = polymerMatcher.restoreHitIndexes(actHit);
        }
        return actHit;
    }

    /**
     * Initializes the query structures.
     */
    protected void initSearch() throws SearchException {

        // Prepares both sides in a fixed order: options reach the query side, atoms are read,
        // matchers and hydrogen modes chosen, comparators built, then atom and bond arrays, query
        // properties, aromaticity and chirality set up on the query before the target. Target
        // steps read query results, for example sub.hasQueryProperty, so the query side must be
        // done first. Dirty options clear everything before the rebuild.
        if (searchOptions.isDirty()){
            unInitialize();
            areStandardMolComparatorsAdded = false;
        }
        clearHits();
        selectStereoModel();
        initSearchOptionVariables();
        sub.setSearchOptions(searchOptions);
        searchOptions.verbose |= logger.isLoggable(Level.FINEST);
        sub.searchOptions.verbose |= logger.isLoggable(Level.FINEST);
        sub.initSearchOptionVariables();
        // The query molecule's absolute stereo setting is passed as target absolute stereo to the
        // query side's options, which initChirality on that side reads.
        sub.getSearchOptions().setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());

        // handlePolymers runs before initAtoms so the atom arrays come from the transformed
        // molecule; targetInit.fill then passes what the query needs to the target side.
        if (!sub.initialized) {
            handlePolymers(true);
            sub.initAtoms();
            targetInit.fill(sub.targetInit);
        }
        if (!initialized) {
            handlePolymers(false);
            initAtoms();
        }

        // Matchers must exist before selectInitMode, which asks them about special hydrogens
        // through isSpecialH.
        createAndInitMatchers();
        selectInitMode();

        if (!areStandardMolComparatorsAdded) {
            createMolComparators();
            areStandardMolComparatorsAdded = true;
        }
        if (searchOptions.hasChangesInUserComparators()) {
            initUserComparators();
        }

        // The query's arrays are built before the target's, so targetInit holds the query's needs
        // before the target computes properties.
        if (!sub.initialized) {
            sub.initMolecule();
            targetInit.fill(sub.targetInit);
            setQueryForComparators();
        }
        if (!sub.queryPropertiesInitialized) {
            sub.initQueryProperties();
            sub.initAromatic();
            targetInit.fill(sub.targetInit);
        }
        if (!initialized) {            
            initMolecule();
            setTargetForComparators();
        }
        if (!queryPropertiesInitialized) {
            initQueryProperties();
            initAromatic();
        }
        // The query's chirality comes first; the target check reads sub.hasAtomStereo.
        if (isTetrahedralStereoSearch) {
            if (!sub.chiralityInitialized) {
                sub.initChirality();
            }
            if (!chiralityInitialized && (sub.hasAtomStereo || targetInit.isChiralityNeeded || optIsExactStereoMatching)) {
                initChirality();
            }
        }
        // Hybridization is computed only when the option asks for it.
        if (optCheckSpHyb ) {
            initHybridization();
        }
        // Each search starts in fast mode; findNext0 may switch to exhaustive mode after enough
        // steps.
        isFastSearch = true;
        searchOptions.setDirty(false);
        createHomologyMatchers();
    }

    /**
     * Creates matchers on first use and passes them only the side that is being rebuilt.
     */
    private void createAndInitMatchers() {
        if (moleculeMatchers == null) {
            createMoleculeMatchers();
        }
        if (!sub.initialized) {
            for (MoleculeMatcher matcher: moleculeMatchers) {
                matcher.setQuery(sub.molecule);
            }
        }
        if (!initialized) {
            for (MoleculeMatcher matcher: moleculeMatchers) {
                matcher.setTarget(molecule);
            }
        }
    }

    /**
     * Removes the result hits stored during the last search.
     */
    protected void clearHits() {
        // Empties the stored hit list used for duplicate checks and by findAllHits.
        hits.clear();
    }

    //sets up the search option fields
    private void initSearchOptionVariables() {
        // Copies option values into the fields read by the per-pair comparison methods. Stereo
        // search type 1 turns off both tetrahedral and double bond stereo, and type 2 sets exact
        // stereo matching.
        optIsPerfectSearch = searchOptions.isPerfectSearchType();
        optIsExactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        optIsExactBondMatching = searchOptions.isExactBondMatching();
        optHasUserComparators = searchOptions.hasUserComparators();
        optRadicalMatching = searchOptions.getRadicalMatching();
        optIsotopeMatching = searchOptions.getIsotopeMatching();
        optChargeMatching = searchOptions.getChargeMatching();
        optIsExactStereoMatching = (searchOptions.getStereoSearchType() == 2);
        optCheckSpHyb = searchOptions.getCheckSpHyb();
        isTetrahedralStereoSearch = (searchOptions.getStereoSearchType() != 1 &&
                                     !searchOptions.isIgnoreTetrahedralStereo());
        isDoubleBondStereoSearch = (searchOptions.getStereoSearchType() != 1 &&
                                    !searchOptions.isIgnoreDoubleBondStereo());
    }

    /**
     * Lets SearchUtil pick the stereo model for these options.
     */
    protected void selectStereoModel() {
        SearchUtil.selectStereoModel(getSearchOptions(), getSearchOptions(), null, false);
    }

    /**
     * Applies the polymer transformation when polymer matching is on and Markush search is off;
     * otherwise an earlier polymer matcher is dropped and both sides return to the molecules it
     * was given, so turning the option off undoes the transformation.
     */
    private void handlePolymers(boolean transformQuery) throws SearchException {
        if (searchOptions.isPolymerMatching() && !searchOptions.isMarkushEnabled()) {
            transformPolymers(transformQuery);
        } else if (polymerMatcher != null) {
            sub.molecule = polymerMatcher.getOrigQuery();
            molecule = polymerMatcher.getOrigTarget();
            polymerMatcher = null;
        }
    }

    /**
     * Reuses one PolymerMatcher for both sides; the flag selects whether the query or the target
     * is transformed.
     */
    protected void transformPolymers(boolean transformQuery) throws SearchException {
        if (polymerMatcher == null) {
            polymerMatcher = new PolymerMatcher();
        }
        polymerMatcher.setSearchOptions(searchOptions);
        if (transformQuery) {
            polymerMatcher.setQuery(sub.molecule);
            polymerMatcher.transform(transformQuery);
        } else {
            polymerMatcher.setTarget(molecule);
            polymerMatcher.transform(transformQuery);
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void createHomologyMatchers() {
    }

    /**
     * Calculates the hybridization states of the target and the query.
     */
    private void initHybridization() {
        // Hybridization is computed on the target and on the query, or on the query's stored
        // non-enumerated molecule when one exists, because checkSpHyb reads it from there.
        molecule.calcHybridization();
        Object nonEnumeratedObj;
        // if the query has a non-enumerated molecule, that one is used
        if ((nonEnumeratedObj = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule)nonEnumeratedObj;
            nonEnum.calcHybridization();
        } else {
            sub.molecule.calcHybridization();
        }
    }

    /**
     * Checks whether the atoms which match satisfy the checkSpHyb condition.
     * A hybridization state of 0 on either side is a match.
     * @param queryAtom the query atom index
     * @param targetAtom the target atom index
     * @return true if it is match, false otherwise.
     */
    private boolean checkSpHyb( int queryAtom, int targetAtom) {
        // atoms without a molecule atom index are not checked
        if (( atomIdxInAtomsArray[targetAtom]  < 0) ||
            (sub.atomIdxInAtomsArray[queryAtom] < 0)) {
            return true;
        }
        // The query's state comes from the non-enumerated molecule if present, indexed in the
        // caller's order, otherwise from the query molecule. A differing pair fails only when both
        // values are nonzero, so 2 against 0 passes.
        int  tHyb = molecule.getAtom( atomIdxInAtomsArray[targetAtom]).getHybridizationState();
        int qHyb = 0;
        Object nonEnumeratedObj;
        // the query's non-enumerated molecule is used if there is one
        if ((nonEnumeratedObj = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule)nonEnumeratedObj;
            int qInd = 0;
            if (sub.queryRearrangedToOrig == null)
                qInd = sub.atomIdxInAtomsArray[queryAtom];
            else {
                qInd = sub.queryRearrangedToOrig[sub.atomIdxInAtomsArray[queryAtom]];
            }
            qHyb = nonEnum.getAtom( qInd).getHybridizationState();   
        }  else
            qHyb = sub.molecule.getAtom(sub.atomIdxInAtomsArray[queryAtom]).getHybridizationState();

        if ((tHyb != qHyb) &&
            ((tHyb != 0)  &&
             (qHyb != 0))) { // 0 means it is not important
            return false;
        } else {
            return true;
        }
    }

    /**
     * Sets the target on each comparator that the query might need and promotes those whose
     * isUsefulForTarget is 0 to the used list, then refreshes the target of every used comparator.
     */
    private final void setTargetForComparators() {
        int mcNo = maybeUsedMolComparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = maybeUsedMolComparators.get(i);
            mc.setTarget(molecule);
            if (mc.isUsefulForTarget() == 0) {
                addToUsedMolComparators(mc);
            }
        }
        if (usedMolComparators != null) {
            mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; i++) {
                MolComparator mc = usedMolComparators.get(i);
                mc.setTarget(molecule);
            }
        }
    }

    /**
     * Sorts registered comparators by isUsefulForQuery: 0 means always used, 1 means decided per
     * target, and other values leave the comparator out for this query. The lists are reset first,
     * so each new query starts from scratch.
     */
    private final void setQueryForComparators() {
        usedMolComparators = null;
        maybeUsedMolComparators.clear();
        int mcNo = molcomparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = molcomparators.get(i);
            mc.setQuery(sub.molecule);
            int usefulForQuery = mc.isUsefulForQuery();
            if (usefulForQuery == 0) {
                addToUsedMolComparators(mc);
            } else if (usefulForQuery == 1) {
                // query may have this feature -> search each time when
                // a new target should be compared with this query
                maybeUsedMolComparators.add(mc);
            }
        }
    }

    
    /**
     * Adds a comparator unless one of the same class is already listed, so a comparator promoted
     * for several targets appears once.
     */
    private final void addToUsedMolComparators(MolComparator mc) {
        if (usedMolComparators == null) {
            usedMolComparators = new ArrayList<MolComparator>();
        }
        // It is possible that the list already contains a comparator of this
        // class. To decide this we use only the class names.
        String currClassName = mc.getClass().getName();
        for (int i = 0; i < usedMolComparators.size(); i++) {
            if (currClassName.equals(usedMolComparators.get(i).getClass().getName())) {
                return;
            }
        }
        usedMolComparators.add(mc);
    }

    /**
     * Rebuilds the comparator list from the options: data Sgroup matching, a duplicate check
     * comparator keyed on the [DUP] prefix for search type 5, a bracket comparator for mixed
     * Sgroup or polymer matching outside Markush search, and a reacting centre comparator when the
     * portal supplies one.
     */
    protected void createMolComparators() {
        molcomparators = new ArrayList<MolComparator>();

        if (searchOptions.getAttachedDataMatch() != 0) {
            addComparator(new DataSgroupComparator(searchOptions.getAttachedDataMatch(), searchOptions.getAttachedDataPrefixes()));
        }

        if (searchOptions.getSearchType() == 5) {
            addComparator(new DataSgroupComparator(2, "[DUP]")); //NOI18N
        }

        if ((searchOptions.isMixSgroupMatching() || searchOptions.isPolymerMatching()) && !searchOptions.isMarkushEnabled()) {
            BracketComparator bComp = new BracketComparator();
            addComparator(bComp);
            if (polymerMatcher != null) {
                polymerMatcher.setComparator(bComp);
            }
        }

        MolComparator reactingCenterComparator = SearchPortal.getReactingCenterComparator();
        if (reactingCenterComparator != null) {
            addComparator(reactingCenterComparator);
        }
    }

    /**
     * A stereo matcher is added unless stereo search type 1 is set or allene, axial and syn/anti
     * stereo are all ignored; every matcher is linked back to this searcher.
     */
    protected void createMoleculeMatchers() {
        ArrayList<MoleculeMatcher> matchers = new ArrayList<MoleculeMatcher>();
        if (!(searchOptions.isIgnoreAlleneStereo() &&
                searchOptions.isIgnoreAxialStereo() &&
                searchOptions.isIgnoreSynAntiStereo()) &&
                searchOptions.getStereoSearchType() != 1) {
            matchers.add(new StereoMatcher());
        }
        moleculeMatchers = matchers.toArray(new MoleculeMatcher[0]);
        for (MoleculeMatcher moleculeMatcher: moleculeMatchers) {
            moleculeMatcher.setSearcher(this);
        }
    }

    /**
     * Selects the hydrogen initialization mode of the target and the query
     * according to the search options.
     */
    protected void selectInitMode() {
        // Chooses the hydrogen modes of both sides from the implicit H matching option. For
        // options 0 and 1 the target rises to mode 2 when either side has special hydrogens or all
        // hydrogens are needed, and to mode 1 when a prematched target atom is a hydrogen; the
        // query mode rises alongside. The target mode is never below the query mode. Option 2
        // fixes both at mode 1 and option 3 at mode 0.
        int queryMode = INITMODE_SPECIAL_HYDROGENS_ONLY; //default
        int impHMatch = searchOptions.getImplicitHMatching();
        if (impHMatch == 0
                || impHMatch == 1) {
            //the default mode -> set the min H mode, if necessary...
            int targetMode = INITMODE_SPECIAL_HYDROGENS_ONLY; //fast initialization is a default mode

            //special hydrogens in the query
            if (hasSpecialHydrogen(true)) {
                // For example, a query hydrogen with an isotope in a substructure search gives
                // target mode 2 and query mode 1, so the query hydrogen can meet hydrogens created
                // from the target's implicit counts.
                targetMode = Math.max(targetMode, INITMODE_ALL); //the H must be removed from the target
                if (optIsPerfectSearch) {
                    queryMode = Math.max(queryMode, INITMODE_ALL); //H should not be removed from query
                } else { //substructure search
                    queryMode = Math.max(queryMode, INITMODE_EXPLICIT); //H should not be removed from query
                }
            }
            // A query still in mode 0 rises to mode 1 when a prematched query atom is a hydrogen,
            // so that hydrogen stays a search atom.
            if (queryMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
                //default mode hydrogens in the query -> only the min H mode is enough
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchQueryAtoms[j], (sub.origQuery == null ? sub.molecule : sub.origQuery))) {
                        queryMode = Math.max(queryMode, INITMODE_EXPLICIT);
                    }
                }
            }

            //special hydrogens in the target
            if (targetMode != INITMODE_ALL && hasSpecialHydrogen(false)) {
                // Special target hydrogens also force target mode 2; full fragment search then
                // needs query mode 2.
                targetMode = Math.max(targetMode, INITMODE_ALL); //H should be removed from the target
                if (searchOptions.isFullFragment()) {
                    queryMode = Math.max(queryMode, INITMODE_ALL); //H should not be removed from query
                } else { //substructure search
                    queryMode = Math.max(queryMode, INITMODE_EXPLICIT); //H should not be removed from query
                }
            }
            //all hydrogens are needed
            if (targetInit.isAllHydrogensNeeded) {
                targetMode = Math.max(targetMode, INITMODE_ALL); //H should be removed from the target
                if (queryMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
                    queryMode = Math.max(queryMode, INITMODE_EXPLICIT);
                }
            }
            // A prematched target hydrogen needs target mode 1 for the same reason.
            if (targetMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
                //default mode hydrogens in the target -> only the min H mode is enough
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchTargetAtoms[j], molecule)) {
                        targetMode = Math.max(targetMode, INITMODE_EXPLICIT);
                    }
                }
            }

            //the target mode cannot be less than the query mode
            if (targetMode < queryMode) {
                targetMode = queryMode;
            }
            setInitMode(targetMode);

        } else if (impHMatch == 2) {
            //always use minimal protonation -> no adjustment...
            setInitMode(INITMODE_EXPLICIT);
            queryMode = INITMODE_EXPLICIT;
        } else if (impHMatch == 3) {
            //always ignore hydrogen -> no adjustment...
            setInitMode(INITMODE_SPECIAL_HYDROGENS_ONLY);
            queryMode = INITMODE_SPECIAL_HYDROGENS_ONLY;
        } else {
            // Option values other than 0 to 3 are not handled.
            throw new AssertionError();
        }
        // The query's targetInit is detached while its mode is set, because setInitMode may call
        // unInitialize, which would otherwise clear those flags and the query's SMARTS trees.
        InitializationIndicator savedTargetInit = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(queryMode);
        sub.targetInit = savedTargetInit;
    }

    /**
     * Checks for special hydrogen atoms in molecule.
     * @param isQuery - when it is true query atoms are considered, otherwise target atoms
     * @return true if contains, false otherwise
     */
    private boolean hasSpecialHydrogen(boolean isQuery) {
        // On the query side any hydrogen counts when hit arrays are wanted, and so does any atom
        // that canContainH accepts; on the target side a hydrogen counts only when isSpecialH says
        // so.
        StructureSearch searcher = (isQuery) ? sub : this;                
        for (int i = 0; i < searcher.atomsLength; i++) {
            int atomicNo = searcher.atoms[i].getAtno();
            if (atomicNo == 1 && ((isHitArrayNeeded && isQuery) ||
                    isSpecialH(i, isQuery))) { //real h
                return true;
            }
            if (searcher.canContainH(atomicNo, i) && isQuery) {
                return true; //it will be used when it will be matched to a real h
            }
        }
        return false;
    }

    
    /** 
     * Returns whether this kind of atom or pseudo atom can contain hydrogen
     * atom.
     * @param atomType atom type of atom.
     * @param index index of the atom
     * @return true - if it can contain hydrogen, otherwise false
     */
    private boolean canContainH(int atomType, int index) {
        // if it is not one of the following cases so H cannot be mapped to
        // the position of this atom.
        if (atomType == 134 
            || atomType == 138 
            || atomType == 128 || atomType == 129 
            || atomType == 133) {
            // Types 128, 129, 133, 134 and 138 may take a hydrogen.
            return true;
        } else if (atomType == 136) {
            // For type 136 the answer depends on the atom's upper-cased alias.
            int i = getSpecialPseudoIndex(index);
            // special pseudo atom types that a hydrogen atom may be matched to
            if (i == PSEUDO_IDX_AH
                || i == PSEUDO_IDX_MH 
                || i == PSEUDO_IDX_QH 
                || i == PSEUDO_IDX_XH
                || i == PSEUDO_IDX_G1) {             
                return true;
            }
        }
        return false;
    }

    
    /**
     * Checks whether the given hydrogen atom is a special hydrogen.
     */
    private boolean isSpecialH(int atomInd, boolean isQuery) {
        // A hydrogen is special when it does not have exactly one bond, has an isotope, charge,
        // radical or query bonds, or is bonded to another hydrogen. Otherwise it is special when
        // its neighbour has one other bond that is double with cis or trans stereo, or when a
        // molecule matcher claims it.
        boolean isCTspecificH = false;
        MolAtom atom = (isQuery) ? sub.atoms[atomInd]: atoms[atomInd];
        Molecule mol = (isQuery) ? sub.molecule : molecule;
        if (atom.getBondCount() != 1 || atom.getMassno() != 0 //isotope specified H-s
                || atom.getCharge() != 0 || atom.getRadical() != 0
                || atom.hasQueryBonds() || (atom.getBondCount()==1 && atom.getLigand(0).getAtno() == 1)) {
            return true;
        }
        if (atom.getBondCount() > 0) {
            MolAtom ligand = atom.getLigand(0);
            int ligandBondCount = ligand.getBondCount();
            // the H keeps the cis-trans information of a double bond
            if (ligandBondCount == 2) {
                MolBond bond = ligand.getLigand(0) == atom ? ligand.getBond(1) : ligand.getBond(0);
                if (bond.getType() == 2) {
                    MolAtom ctAtom1 = bond.getCTAtom1();
                    MolAtom ctAtom4 = bond.getCTAtom4();
                    if (ctAtom1 != null && ctAtom4 != null) {
                        int stereo = getStereo2(mol, bond, ctAtom1, ctAtom4);
                        if (stereo == StereoConstants.CIS || stereo == StereoConstants.TRANS) {
                            isCTspecificH = true;
                        }
                    }
                }
            }
            // Matchers are asked only while no reason has been found yet.
            for (int i=0; i<moleculeMatchers.length && !isCTspecificH; i++) {
                isCTspecificH |= (isQuery) ? moleculeMatchers[i].isSpecialQueryH(atomInd) : moleculeMatchers[i].isSpecialTargetH(atomInd);
            }
        }
        return isCTspecificH;
    }

    /**
     * Sets a new initialization mode.
     * @param mode the new mode
     */
    protected final void setInitMode(int mode) {
        // Only a real change drops the built arrays.
        if (initMode != mode) {
            initMode = mode;
            unInitialize();
        }
    }

    /**
     * Builds the search arrays in two passes. The first counts atoms and bond slots per search
     * atom and sets both index maps; the second fills bond slots, atom lists, charges and, in mode
     * 0, the hidden hydrogen records. Mode 2 then appends one search atom per implicit hydrogen
     * with a single bond in both directions. SMARTS bond trees, multivalence flags and double bond
     * stereo records come last, then initialized is set.
     */
    protected void initMolecule() throws SearchException {
        hasLP = false;
        int atomCount = atomsLength;
        int[] implicitHCountPerAtom = new int[atomCount];
        int explicitHCount = 0;
        int implicitHCount = 0;
        int excludedAtomCount = 0;
        int lonePairCount = 0;

        multiCenterCount = 0;

        assert (searchOptions.getImplicitHMatching() != 3
                || initMode == INITMODE_SPECIAL_HYDROGENS_ONLY || isMarkushSearch) :
                "In case of ignored implicit H matching hydrogen initialization mode must be " +
                        "INITMODE_NONIGNORED_SPECIAL_HYDROGENS for non-markush searches!";

        idxAtomInMatomArray = ArrayTools.initArray(idxAtomInMatomArray, atomCount);
        idxAtomInMatomArrayLength = atomCount;

        //calculate the number of excluded atoms, implicit H counts, etc.
        specialHToHandle = new BitSet(atomCount);
        for (int i = 0; i < atomCount; i++) {
            if (isExcluded(i)) {
                excludedAtomCount++;
                continue;
            }
            int atno = atoms[i].getAtno();
            switch (atno) {
                case 1: //hydrogen
                    // Only in mode 0 with implicit H matching ignored can a hydrogen stay a search
                    // atom through specialHToHandle.
                    if ((initMode == INITMODE_SPECIAL_HYDROGENS_ONLY) && (searchOptions.getImplicitHMatching() == 3)
                            && isSpecialHToHandle(atoms[i], searchOptions)) {
                        specialHToHandle.set(i, true);
                    }
                    explicitHCount++;
                    break;
                case 130: // lone pair
                    hasLP = true;
                    //init LP indices
                    if (lpIndices == null) {
                        lpIndices = new IntVector();
                    }
                    lpIndices.addElement(i);
                    lonePairCount++;
                    break;
                case 137: // multicenter atom
                    multiCenterCount++;
                    break;
                default:
                    // Negative implicit counts stay in the per-atom array but are not added to the
                    // total, and the loops that use them then run zero times.
                    implicitHCountPerAtom[i] = atoms[i].getImplicitHcount();
                    if (implicitHCountPerAtom[i] >= 0) {
                        implicitHCount += implicitHCountPerAtom[i];
                    }
                    break;
            }
        }
        // Recorded for isNewOrderedHit, which reads the query's value.
        hasExplicitHydrogen = explicitHCount != 0;


        // For example 6 atoms with 1 excluded, 2 explicit hydrogens, 3 implicit hydrogens and no
        // special hydrogens give 5 search atoms in mode 1, 3 in mode 0 and 8 in mode 2.
        int atomsInSearch =
                atomCount - excludedAtomCount - lonePairCount - multiCenterCount;     //start the expected atom count with the
        //all atom count

        int specialHCount = specialHToHandle.cardinality();
        hasSpecialHToHandle = specialHCount > 0;


        // Mode 0 drops explicit hydrogens except special ones; mode 2 adds one search atom per
        // implicit hydrogen.
        if (initMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
            atomsInSearch -= explicitHCount; //do not store explicit hydrogen
            atomsInSearch += specialHCount;  //but store special ones which are in relation with impl. H.
        } else if (initMode == INITMODE_ALL) {
            atomsInSearch += implicitHCount;
        }
        // Valid entries of these arrays are counted by matomLength, not by the array length.
        matom = ArrayTools.initArray(matom, atomsInSearch);
        abonds = ArrayTools.initArray(abonds, atomsInSearch);
        isotope = ArrayTools.initArray(isotope, atomsInSearch, 0);

        atomIdxInAtomsArray = ArrayTools.initArray(atomIdxInAtomsArray, atomsInSearch);
        matomLength = atomsInSearch;
        atomIdxInAtomsArrayLength = atomsInSearch;

        int initializedAtomCount = 0; //counter of initialized atoms
        int totalBondCount = 0;
        int listAtomMemberCount = 0; //sum of the number of atoms in atom lists
        // When nothing is dropped from the search, each atom's degree is its bond count and the
        // neighbour scan below is skipped.
        boolean hasNonInitializedAtoms = initMode == INITMODE_SPECIAL_HYDROGENS_ONLY && ((explicitHCount - specialHCount) > 0) ||
                lonePairCount > 0 || excludedAtomsLength > 0 || multiCenterCount > 0; //if there is any atom to exclude
        //initialize atoms
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            //set to -1 the place of these atoms as these actually will not initialized, but if
            //they have neighbor atoms than this array element should be modified
            idxAtomInMatomArray[atomIndex] = -1;
            MolAtom ma = atoms[atomIndex];
            int atomicNumber = ma.getAtno();
            //skip the atoms that are not part of the search
            if ((isNonInitH(atomicNumber, atomIndex) ||
                    (isExcludedOrLP(atomIndex, atomicNumber)) || (atomicNumber == 137))) {
                continue;
            }
            int bondCountOfAtom = ma.getBondCount();
            int numLigands = bondCountOfAtom;
            // Degree correction: bonds to dropped neighbours are subtracted, and a bond to a
            // multicenter atom with a coordinate bond is replaced by one bond per search atom of
            // its Sgroup.
            if (hasNonInitializedAtoms) {
                for (int j = 0; j < numLigands; j++) {
                    MolAtom neighborAtom = ma.getLigand(j);
                    int oAtomIndex = molecule.indexOf(neighborAtom);
                    int atno = neighborAtom.getAtno();
                    if (
                            (isExcludedOrLP(oAtomIndex, atno)) || (isNonInitH(atno, oAtomIndex))) {
                        bondCountOfAtom--;
                    } else if (atno == 137) {
                        // coordinate bond and internal?
                        if (MulticenterTransform.hasCoordinateBond(neighborAtom)) {
                            bondCountOfAtom--;
                            bondCountOfAtom += getMultiCenterInternalAtomCount(neighborAtom);
                        }
                    }
                }
                // bonds through the central atoms of multicenter Sgroups
                if (multiCenterCount >= 0) {
                    // Atoms of a multicenter Sgroup with a coordinate bond also get one bond per
                    // search neighbour of its central atom, counting a multicenter neighbour of
                    // the centre by its Sgroup's search atoms.
                    for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                        Sgroup sg = molecule.getSgroup(l);
                        if (sg instanceof MulticenterSgroup && MulticenterTransform.containsCoordinateBond((MulticenterSgroup) sg)
                                && sg.indexOf(ma) != -1) {
                            MulticenterSgroup msg = (MulticenterSgroup) sg;
                            MolAtom c = msg.getCentralAtom();
                            for (int m = c.getBondCount() - 1; m >= 0; --m) {
                                MolAtom coatom = c.getLigand(m);
                                int coAtomIndex = molecule.indexOf(coatom);
                                int coatno = coatom.getAtno();
                                if (coatno == 137) {
                                    bondCountOfAtom += getMultiCenterInternalAtomCount(coatom);
                                } else if (isInternalAtom(coAtomIndex, coatno)) {
                                    bondCountOfAtom++;
                                }
                            }
                        }
                    }
                }
            }
            //implicit hydrogens become neighbors in mode 2
            if (initMode == INITMODE_ALL) {
                bondCountOfAtom += implicitHCountPerAtom[atomIndex];
            }
            // abonds now equals the number of slots the second pass writes for this atom, which
            // keeps the bondidx offsets consistent.
            abonds[initializedAtomCount] = bondCountOfAtom;
            //maxbonds indicates the highest degree atom.
            if (maxbonds < abonds[initializedAtomCount]) {
                maxbonds = abonds[initializedAtomCount];
            }
            totalBondCount += abonds[initializedAtomCount]; //calculate the number of bonds
            // List atoms reserve room for their entries in lst.
            if ((atomicNumber == 128) || (atomicNumber == 129)) {
                listAtomMemberCount += atoms[atomIndex].getList().length;
            }
            matom[initializedAtomCount] = atomicNumber;
            isotope[initializedAtomCount] = ma.getMassno();

            atomIdxInAtomsArray[initializedAtomCount] = atomIndex; //set mapping from reduced numbering to upper level numbering
            idxAtomInMatomArray[atomIndex] = initializedAtomCount; //set mapping for upper level numbering to reduced numbering
            ++initializedAtomCount;
        }

        //bond arrays' length specification
        if (initMode == INITMODE_ALL) {
            totalBondCount += implicitHCount;
        }


        //bond arrays initialization
        bto = ArrayTools.initArray(bto, totalBondCount);

        // Each bond slot array holds the summed degrees: a molecule of 5 single bonds between
        // search atoms gets 10 slots, since each bond is stored from both ends.
        bFrom = ArrayTools.initArray(bFrom, totalBondCount);
        btyp = ArrayTools.initArray(btyp, totalBondCount);
        btoLength = totalBondCount;
        btypLength = totalBondCount;

        //atom list initialization
        lst = ArrayTools.initArray(lst, listAtomMemberCount);
        bondidx = ArrayTools.initArray(bondidx, atomsInSearch);
        lstidx = ArrayTools.initArray(lstidx, atomsInSearch, 0);
        lstcnt = ArrayTools.initArray(lstcnt, atomsInSearch, 0);
        acharge = ArrayTools.initArray(acharge, atomsInSearch, 0);
        radical = ArrayTools.initArray(radical, atomsInSearch, 0);

        // Backtracking scratch in testNode is indexed by target bond slot, so one more than the
        // highest degree is enough.
        initBacktrackArrays(maxbonds + 1);

        //DB stereo
        hasDoubleBondStereo = false;

        // Stereo records are rebuilt from scratch for this molecule.
        ctiRecordsLength = 0;

        //check the InputFormat if Daylight or not
        boolean isDaylightFormat = MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat());

        boolean hadDBSInSmarts = smartsBondTrees != null && hasDoubleBondStereo;
        // Only mode 0 keeps hidden hydrogen records, with room for three times the explicit plus
        // implicit count; other modes mark the arrays empty.
        if (initMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
            hcount = ArrayTools.initArray(hcount, atomsInSearch, 0);
            hidx = ArrayTools.initArray(hidx, atomsInSearch, 0);
            hcountLength = atomsInSearch;
            hydrogens = ArrayTools.initArray(hydrogens,
                    (explicitHCount + implicitHCount) * 3, 0);
            hydrogensLength = (explicitHCount + implicitHCount) * 3;
        } else {
            if (hcountLength != -1) {
                hcountLength = 0;
            }
            if (hydrogensLength != -1) {
                hydrogensLength = 0;
            }
        }

        // Second pass: slots of each search atom are written consecutively from
        // bondIndexStartingPosition, skipping the same atoms as the first pass, so atomSlot equals
        // the reduced index.
        int atomSlot = 0;
        int bondIndexStartingPosition = 0;
        listAtomMemberCount = 0;
        int hydrogenSlot = 0;
        for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
            MolAtom ma = atoms[atomIndex];
            int atomicNumber = ma.getAtno();
            if ((isExcludedOrLP(atomIndex, atomicNumber))
                    || (atomicNumber == 137) || isNonInitH(atomicNumber, atomIndex)) {
                continue;
            }
            if ((atomicNumber == 128) || (atomicNumber == 129)) {
                int[] list = ma.getList();
                lstcnt[atomSlot] = list.length;
                lstidx[atomSlot] = listAtomMemberCount;
                System.arraycopy(list, 0, lst, listAtomMemberCount, lstcnt[atomSlot]);
                listAtomMemberCount += lstcnt[atomSlot];
            } else {
                lstcnt[atomSlot] = 0;
                lstidx[atomSlot] = -1;
            }
            acharge[atomSlot] = ma.getCharge();
            radical[atomSlot] = ma.getRadical();
            bondidx[atomSlot] = bondIndexStartingPosition;
            // hidx points at this atom's first record in hydrogens.
            if (initMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
                hidx[atomSlot] = hydrogenSlot;
            }
            int edgeCount = ma.getBondCount();
            implicitHCount = implicitHCountPerAtom[atomIndex];
            // hcount exists only in mode 0 here; hcountLength guards the reset in other modes.
            if (hcountLength > atomSlot) {
                hcount[atomSlot] = 0;
            }
            //filter bonds
            for (int j = 0; j < edgeCount; j++) {
                MolBond bond = ma.getBond(j);
                MolAtom neighborAtom = bond.getOtherAtom(ma);
                int neighborIndex = molecule.indexOf(neighborAtom);
                int oAtno = neighborAtom.getAtno();
                if (isExcludedOrLP(neighborIndex, oAtno)) {
                    continue;
                }
                // In mode 0 a hidden hydrogen neighbour is recorded against this atom instead of
                // taking a bond slot.
                if (isNonInitH(oAtno, neighborIndex)) {
                    hydrogens[hydrogenSlot] = neighborIndex; //save original index
                    hcount[atomSlot]++;
                    hydrogenSlot++;
                } else {
                    // storeBond returns how many slots it wrote, more than one for a bond to a
                    // multicenter atom.
                    bondIndexStartingPosition +=
                            storeBond(bondIndexStartingPosition, atomIndex, neighborIndex, neighborAtom, oAtno,
                                    bond.getType(), bond.getFlags() & 0xc00, molecule.indexOf(bond));
                }
            }
            // bonds through the central atoms of multicenter Sgroups
            if (multiCenterCount > 0) {
                // Same multicenter expansion as in the first pass, so the written slots match the
                // counted degree.
                for (int l = molecule.getSgroupCount() - 1; l >= 0; --l) {
                    Sgroup sg = molecule.getSgroup(l);
                    if (sg instanceof MulticenterSgroup && MulticenterTransform.containsCoordinateBond((MulticenterSgroup) sg)
                            && sg.indexOf(ma) != -1) {
                        MulticenterSgroup msg = (MulticenterSgroup) sg;
                        // generating a pseudo atom graph
                        MolAtom centralAtom = msg.getCentralAtom();
                        int oIdx, oAtno;
                        MolAtom neighborAtom;
                        MolBond bond;
                        for (int m = centralAtom.getBondCount() - 1; m >= 0; --m) {
                            bond = centralAtom.getBond(m);
                            neighborAtom = bond.getOtherAtom(centralAtom);
                            oIdx = molecule.indexOf(neighborAtom);
                            oAtno = neighborAtom.getAtno();
                            if (isInternalAtom(oIdx, oAtno)) {
                                bondIndexStartingPosition +=
                                        storeBond(bondIndexStartingPosition, atomIndex, oIdx, neighborAtom, oAtno,
                                                bond.getType(), bond.getFlags() & 0xc00, molecule.indexOf(bond));
                            }
                        }
                    }
                }
            }
            //implicit H initializing
            if (initMode == INITMODE_ALL) {
                // In mode 2 the last implicitHCount slots of this atom stay reserved; they are
                // filled once all real atoms are placed.
                bondIndexStartingPosition += implicitHCount;
            } else if (initMode == INITMODE_SPECIAL_HYDROGENS_ONLY) {
                for (int j = 0; j < implicitHCount; j++) {
                    // Implicit hydrogens of atom 0 use Integer.MIN_VALUE because -0 would read as
                    // the explicit hydrogen index 0.
                    hydrogens[hydrogenSlot] = atomIndex == 0 ? Integer.MIN_VALUE : -atomIndex;
                    hydrogenSlot++;
                }
                hcount[atomSlot] += implicitHCount;
            }
            atomSlot++;
        }

        // Added hydrogens get reduced indexes after all real search atoms, each with one slot back
        // to its heavy atom. The heavy atom's reserved slots are its last implicitHCount ones: for
        // an atom with bondidx 10, abonds 4 and 2 implicit hydrogens, slots 12 and 13 point to the
        // new hydrogens.
        if (initMode == INITMODE_ALL) {
            int newHydrogenIdx = atomCount - excludedAtomCount - lonePairCount -
                    multiCenterCount;
            for (int i = 0; i < atomCount; i++) {
                int atomIdxInMatom = idxAtomInMatomArray[i];
                implicitHCount = implicitHCountPerAtom[i];
                for (int j = 0; j < implicitHCount; j++) {
                    abonds[newHydrogenIdx] = 1;
                    matom[newHydrogenIdx] = 1; //every H is a hydrogen
                    isotope[newHydrogenIdx] = 0;
                    acharge[newHydrogenIdx] = 0; //every H has 0 atom charge
                    radical[newHydrogenIdx] = 0;
                    atomIdxInAtomsArray[newHydrogenIdx] = -1;
                    bondidx[newHydrogenIdx] = bondIndexStartingPosition;
                    lstcnt[newHydrogenIdx] = 0;
                    lstidx[newHydrogenIdx] = -1;
                    bto[bondIndexStartingPosition] = atomIdxInMatom;
                    bFrom[bondIndexStartingPosition] = newHydrogenIdx;
                    //always single bond between H and a heavy atom
                    btyp[bondIndexStartingPosition] = 1;
                    //add the bond between the hydrogen and the heavy atom too
                    bto[bondidx[atomIdxInMatom] + abonds[atomIdxInMatom] - implicitHCount + j] = newHydrogenIdx;
                    bFrom[bondidx[atomIdxInMatom] + abonds[atomIdxInMatom] - implicitHCount + j] = atomIdxInMatom;
                    //still the same single bond between the H and a heavy atom
                    btyp[bondidx[atomIdxInMatom] + abonds[atomIdxInMatom] - implicitHCount + j] = 1;
                    newHydrogenIdx++;
                    bondIndexStartingPosition++;
                }
            }
        }

        // Multivalence needs the final abonds and hcount, so it follows the slot filling.
        initMultiValence();

        // SMARTS bond trees are prepared on the query, and on the target too when exact bond
        // matching compares trees on both sides.
        if (_IAmTheQuery || optIsExactBondMatching) {
            try {
                SmartsBondMatcher.prepareSMARTSTrees(this);
            } catch (ParseException e) {
                throw new SearchException(e);
            }
            SmartsBondMatcher.analyseTrees(this, targetInit);
        }

        if (hadDBSInSmarts) {
            hasDoubleBondStereo = true;
        }
        // Stereo records need the final bond slots, so they come after the atom and bond arrays.
        initDBStereo(isDaylightFormat);
        logAtInit();
        initialized = true;
    }

    /**
     * Like isSpecialH but an isotope, charge or radical counts only when the matching option for
     * it is not 2, the value that turns that check off in compareAtoms; no stereo or matcher test
     * is made.
     */
    private boolean isSpecialHToHandle(MolAtom atom, SearchOptions options) {
        if (atom.getBondCount() != 1 || (atom.getMassno() != 0 && options.getIsotopeMatching() != 2)
                || (atom.getCharge() != 0 && options.getChargeMatching() != 2) ||
                (atom.getRadical() != 0 && options.getRadicalMatching() != 2) ||
                (atom.getBondCount() == 1 && atom.getLigand(0).getAtno() == 1)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the query's bond type summary from slot types 1 to 4 only; other types demand nothing
     * of the target. Entries past matomLength stay 0.
     */
    private void initSubDescriptors() {
        attBondsHash = new int[Math.max(matomLength, qryAtoms)];
        for (int mai = 0; mai < matomLength; mai++) {
            int bondNum = abonds[mai];
            int bondOffset = bondidx[mai];
            for (int bi = bondOffset; bi < bondOffset + bondNum; bi++) {
                if(btyp[bi] > 0 && btyp[bi] < 5)
                    attBondsHash[mai] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[mai], btyp[bi]);
            }
        }
    }

    /**
     * Builds the target's summary from all its slot types; in a Supergraph, a type 1, 2 or 5 bond
     * that the Supergraph calls ambiguous aromatic also adds type 4, so aromatic query bonds can
     * match it. With any homology translation the value is -1, which passes every query, as do
     * entries past matomLength.
     */
    private void initDescriptors() {
        attBondsHash = new int[Math.max(matomLength, strAtoms)];
        for (int mai = 0; mai < matomLength; mai++) {
            int bondNum = abonds[mai];
            int bondOffset = bondidx[mai];
            if (searchOptions.getHomologyBroadTranslation() == HomologyTranslationOption.NONE
                    && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.NONE) {
                for (int bi = bondOffset; bi < bondOffset + bondNum; bi++) {
                    attBondsHash[mai] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[mai], btyp[bi]);
                    if (atomIdxInAtomsArray[bFrom[bi]] != -1 && (btyp[bi] == 1 ||
                            btyp[bi] == 2 || btyp[bi] == 5) &&
                            molecule instanceof Supergraph) {
                        //an ambiguous aromatic bond of a Supergraph also counts as aromatic
                        if (atomIdxInAtomsArray[bto[bi]] != -1 &&
                                ((Supergraph) molecule).isAmbiguousAromaticBond(atomIdxInAtomsArray[bFrom[bi]], atomIdxInAtomsArray[bto[bi]]))
                            attBondsHash[mai] = SearchAtomDescriptor.addToNeighborDescriptor(attBondsHash[mai], 4);

                    }

                }
            } else {
                attBondsHash[mai] = -1; // bond types are irrelevant
            }
        }
        for (int mai = matomLength; mai < attBondsHash.length; mai++) {
            attBondsHash[mai] = -1;
        }
    }

    /**
     * Records per target atom whether it exceeds four bonds or three bonds counting hidden
     * hydrogens; hasMultiValent becomes true when any atom exceeds either limit.
     */
    private void initMultiValence() {
        multiValentV = ArrayTools.initArray(multiValentV, matomLength);
        multiValentVCisT = ArrayTools.initArray(multiValentVCisT, matomLength);
        for (int i = 0; i < matomLength; i++) {
            multiValentV[i] = isMultivalent(i, true);
            multiValentVCisT[i] = isMultivalent(i, false);
            hasMultiValent = hasMultiValent || multiValentV[i] || multiValentVCisT[i];
        }
    }

    /**
     * Allocates usd and ind with the given length; initMolecule passes maxbonds + 1.
     */
    protected void initBacktrackArrays(int len) {
        usd = ArrayTools.initArray(usd, len);
        ind = ArrayTools.initArray(ind, len);
        usdLength = len;
        indLength = len;
    }

    private void logAtInit() {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Array lengths: \nbtypLength:" + btypLength);
        }
    }

    /// Number of the search atoms in the multicenter Sgroup of the given multicenter atom
    private int getMultiCenterInternalAtomCount(MolAtom oatom) {
        // Counts the search atoms of the multicenter Sgroup that contains the atom; 0 when there
        // is none.
        int mcInnerAtoms = 0;
        MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(oatom);
        if (msg != null) {
            for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                MolAtom sgAtom = msg.getAtom(l);
                int sgAtomIdx = molecule.indexOf(sgAtom);
                if (isInternalAtom(sgAtomIdx, sgAtom.getAtno())) {
                    mcInnerAtoms++;
                }
            }
        }
        return mcInnerAtoms;
    }

    /**
     * True for an excluded atom or a lone pair (type 130).
     */
    private boolean isExcludedOrLP(int o, int oAtno) {
        return isExcluded(o) || oAtno == 130;
    }

    /**
     * A search atom of the current mode: not excluded, not a hidden hydrogen and not a lone pair.
     */
    private boolean isInternalAtom(int oAtomIndex, int atno) {
        return !isExcluded(oAtomIndex) && !isNonInitH(atno, oAtomIndex) && atno != 130;
    }

    /**
     * In mode 0 a hydrogen not marked in specialHToHandle is hidden; in modes 1 and 2 no hydrogen
     * is.
     */
    private final boolean isNonInitH(int atno, int atomIndex) {
        return initMode == INITMODE_SPECIAL_HYDROGENS_ONLY && atno == 1 && !specialHToHandle.get(atomIndex);
    }

    /**
     * Stores a bond from the given position on; a bond to a multicenter atom is stored
     * towards the internal atoms of its multicenter Sgroup.
     * @return the number of stored bonds
     */
    private int storeBond(int bondIdx, int fromAtom, int toAtomIdx, MolAtom toAtom, int toAtno, int type,
                          int topology, int origIdx) {
        // A bond to a multicenter atom without a coordinate bond stores nothing; with one, it
        // becomes bonds from the same atom to each search atom of the Sgroup, with the original
        // type and topology, by recursion. An Sgroup that lists its own multicenter atom raises an
        // exception, since that recursion would not end. Any other bond fills one slot and, for a
        // nonzero topology, records it and asks the target for ring membership.
        int deposited = 0;
        if (toAtno == 137) {
            if (!MulticenterTransform.hasCoordinateBond(toAtom)) {
                return deposited;
            }
            MulticenterSgroup msg = molecule.findContainingMulticenterSgroup(toAtom);
            if (msg != null) {
                for (int l = msg.getAtomCount() - 1; l >= 0; --l) {
                    MolAtom sgAtom = msg.getAtom(l);
                    int sgAtomIdx = molecule.indexOf(sgAtom);
                    int sgAtomNo = sgAtom.getAtno();
                    if (isInternalAtom(sgAtomIdx, sgAtomNo)) {
                        if (toAtomIdx == sgAtomIdx) {
                            throw new IllegalArgumentException(
                                    "Multicenter atom (atom " + toAtomIdx + ") contains itself in the " +
                                            " multicenter Sgroup.");
                        }
                        deposited += storeBond(bondIdx + deposited, fromAtom, sgAtomIdx, sgAtom, sgAtomNo,
                                type, topology, origIdx);
                    }
                }
            }
        } else { // nonmulticenter bond
            bto[bondIdx] = idxAtomInMatomArray[toAtomIdx];
            bFrom[bondIdx] = idxAtomInMatomArray[fromAtom];
            btyp[bondIdx] = type;
            if (topology != 0) {
                targetInit.isRingMembershipNeeded = true;
                bondTopology = ArrayTools.initArray(bondTopology, btypLength, 0);
                bondTopology[bondIdx] = topology;
            }
            deposited++;
        }
        return deposited;
    }

    /**
     * Walks the type 2 slots in ascending order, looks up the molecule bond between their ends and
     * stores stereo records where isCTCheckNeeded allows. Each double bond has two slots, one from
     * each end, so it gets records under both. In stereo model 1, bonds with equivalent
     * substituents on one end are marked in isSymmetrical.
     */
    protected void initDBStereo(boolean isDaylightFormat) {
        int[] grinv = null;

        for (int bondIdx = 0; bondIdx < btoLength; bondIdx++) {
            if (btyp[bondIdx] != 2) {
                continue;
            }
            int atom1 = bFrom[bondIdx];
            int atom2 = bto[bondIdx];
            int origAtom1 = atomIdxInAtomsArray[atom1];
            int origAtom2 = atomIdxInAtomsArray[atom2];
            int origBondIdx = molecule.getBondTable().getBondIndex(origAtom1, origAtom2);
            MolBond bond = molecule.getBond(origBondIdx);
            if (!isCTCheckNeeded(bond, isDaylightFormat)) {
                continue;
            }
            storeCTIForBond(bondIdx, bond, atom1, atom2);
            if (searchOptions.getStereoModel() != 1) {
                continue;
            }
            // Graph invariants are computed once, for the first double bond that needs them.
            if (grinv == null) {
                grinv = new int[molecule.getAtomCount()];
                molecule.getGrinv(grinv, 3);
            }
            if (isSymm(atom1, atom2, grinv, origAtom1) || isSymm(atom2, atom1, grinv, origAtom1)) {
                isSymmetrical = ArrayTools.initArray(isSymmetrical, btypLength);
                isSymmetrical[bondIdx] = true;
            }
        }
    }

    //looks for symmetry related neighbour atoms on both ends of a double bond
    //if atom2 is symmetrical on atom1 then the two side of the double bond are equivalent 
    private boolean isSymm(int atom1, int atom2, int[] grinv, int origAtom1) {
        // Looks at the neighbours of atom1 other than atom2, using only atoms with two or three
        // slots. Two such neighbours are symmetric when their graph invariants are equal, an added
        // hydrogen counting as -1. A single neighbour that is an added hydrogen counts as
        // symmetric when the molecule atom has one hydrogen in total.
        int nBonds = abonds[atom1];
        if (nBonds >= 4 || nBonds <= 1) {
            return false;
        }

        int[] n = new int[2];
        int nc = 0;

        for (int i = 0; i < nBonds; i++) {
            int n1 = bto[bondidx[atom1] + i];
            if (n1 != atom2) {
                n[nc++] = n1;
            }
        }

        for (int i = 0; i < nc; i++) {
            n[i] = atomIdxInAtomsArray[n[i]];
        }

        if (nc == 2) {
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];
            int g1 = n[1] == -1 ? -1 : grinv[n[1]];

            return g0 == g1;
        } else {
            int g0 = n[0] == -1 ? -1 : grinv[n[0]];
            if (g0 == -1) {
                MolAtom a = atoms[origAtom1];
                return a.getImplicitHcount() + a.getExplicitHcount() == 1;
            }
            return false;
        }
    }

    /**
     * Initialize dBSWaitsFor nad dBSRecord arrays.
     */
    protected void initDBSWaitsFor() {
        // For each stereo record, the highest search atom among its two neighbours and the double
        // bond's ends is stored; since query atoms are assigned in index order, that is the depth
        // at which all four are mapped. For a bond between atoms 2 and 5 with neighbours 1 and 7
        // the value is 7. Records are then sorted by it, with dBSRecord carrying the record
        // numbers along.
        dBSWaitsFor = ArrayTools.initArray(dBSWaitsFor, ctiRecordsLength);
        //List should have same size, but those members has to be manged in a parallel way.
        dBSRecord = ArrayTools.initArray(dBSRecord, ctiRecordsLength);
        //prepare list to be sorted. Needed to seek for claims quickly;
        for (int i = 0; i < ctiRecordsLength; i++) {
            dBSRecord[i] = i;
            //Checks the geometry when:
            int max = ctiRecords[(i * 4) + 1]; //master bond was searched recently
            max = Math.max(max, ctiRecords[(i * 4) + 2]); //current neighbor was searched recently
            //all bonds on the same side of the double bond was searched recently
            int bi = ctiRecords[(i * 4) + 0];
            int a1 = bFrom[bi];
            max = Math.max(max, a1);
            int a2 = bto[bi];
            max = Math.max(max, a2);

            dBSWaitsFor[i] = max;
        }
        //sort waits parallelly wit the records                
        IntIntQuickSort sorter = new IntIntQuickSort(1, dBSWaitsFor, dBSRecord);
        sorter.qsort(0, ctiRecordsLength - 1);
        if (searchOptions.verbose) {
            System.err.println("DBSWaitsFor:" + Arrays.toString(dBSWaitsFor));
            System.err.println("DBSRecord  :" + Arrays.toString(dBSRecord));
        }
    }

    /**
     * Initializes the parity[] and atomStereo[] arrays.
     */
    private void initChirality() {
        // Fills parity and atomStereo for each search atom in reduced order, plus enhanced group
        // type and number for atoms with stereo. An atom with group type 0, or any atom without a
        // group number in stereo search type 4, becomes type 3 with the unlabelled group number
        // unless stereo is absolute, in which case it becomes type 1. On the query side chiral
        // atoms are then ordered by the deepest atom they depend on and linked to the first
        // earlier member of their group.
        int ac = atomsLength;
        atomStereo = ArrayTools.initArray(atomStereo, matomLength);
        parity = ArrayTools.initArray(parity, matomLength);
        parityLength = matomLength;
        hasAtomStereo = false;
        hasSpecificAtomStereo = false;
        stereoGroupType = null;
        stereoGroupNumber = null;

        int[] atomsStereoGroupType = null;
        int[] atomsStereoGroupNumber = null;

        atomsStereoGroupType = ArrayTools.initArrayAndFill(atomsStereoGroupType, atomsLength, -1);
        atomsStereoGroupNumber = ArrayTools.initArrayAndFill(atomsStereoGroupNumber, atomsLength, -1);

        prevIndexInStereoGroup = null;
        // k advances only over search atoms, so it equals the reduced index; entries from
        // atomsLength on, which in mode 2 belong to added hydrogens, are zeroed after the loop.
        int k = 0;
        for (int i = 0; i < ac; i++) {
            if (idxAtomInMatomArray[i] == -1) {
                continue; // already enumerated
            }
            // correctSingleAtomEnh may replace the parity with 2 before atomStereo is derived from
            // it.
            parity[k] = getTetrahedralParity(i);
            correctSingleAtomEnh(k, i, atomsStereoGroupType, atomsStereoGroupNumber);
            atomStereo[k] = SearchUtil.getAtomStereo(atoms[i], parity[k]);

            if (atomStereo[k] != 0) {
                if (!hasAtomStereo) {
                    hasAtomStereo = true;
                    initEnhStereoArrays();
                }
                if ((parity[k] & StereoConstants.PARITY_UNSPEC) == 0) {
                    hasSpecificAtomStereo = true;
                }
                MolAtom ma = molecule.getAtom(i);
                int sgt = ma.getStereoGroupType();
                int sgtn = -1;
                // Only group types 2 and 3 carry a group number.
                if (2 == sgt || 3 == sgt) {
                    sgtn = ma.getStereoGroupNumber();
                }

                boolean enantiomerAndNoEnh = sgtn == -1 && searchOptions.getStereoSearchType() == 4;
                if (0 == sgt || enantiomerAndNoEnh) {
                    if (!molecule.isAbsStereo() && !searchOptions.isTargetAbsoluteStereo() || enantiomerAndNoEnh) {
                        sgt = 3;
                        sgtn = UNLABELLED_STEREOCENTER_AND_GROUP_LABEL;
                    } else {
                        sgt = 1;
                    }
                }
                stereoGroupType[k] = sgt;
                stereoGroupNumber[k] = sgtn;

            }
            k++;
        }
        for (int i = ac; i < parityLength; i++) {
            atomStereo[i] = 0;
            parity[i] = 0;
        }
        // Query side only: when the target needs chirality for SMARTS evaluation, the enhanced
        // arrays are set up even without stereo atoms.
        if (_IAmTheQuery) {
            if (targetInit.isChiralityNeeded && !hasAtomStereo) {
                hasAtomStereo = true;
                initEnhStereoArrays();
            }
            if (hasAtomStereo) {
                chiralAtoms = new int[matomLength];
                chiralAtomWaitsFor = new int[matomLength];
                chiralAtomsLenght = 0;
                // Insertion sort by waits-for value: for chiral atom 3 with neighbours 1, 4 and 6
                // the value is 6, so the atom is checked while query atom 6 is being mapped.
                for (int j = 0; j < matomLength; j++) {
                    if (atomStereo[j] == 0) {
                        continue;
                    }
                    int max = j;
                    for (int l = 0; l < abonds[j]; l++) {
                        int neigh = bto[bondidx[j] + l];
                        if (neigh > max) {
                            max = neigh;
                        }
                    }
                    //Insert j atom before bondAtom 
                    int insertionPoint = ArrayTools.binarySearch(chiralAtomWaitsFor, max, 0, chiralAtomsLenght - 1);
                    if (insertionPoint < 0) {
                        insertionPoint = -1 - insertionPoint;
                    }
                    System.arraycopy(chiralAtoms, insertionPoint, chiralAtoms, insertionPoint + 1, chiralAtomsLenght - insertionPoint);
                    System.arraycopy(chiralAtomWaitsFor, insertionPoint, chiralAtomWaitsFor, insertionPoint + 1, chiralAtomsLenght - insertionPoint);
                    chiralAtoms[insertionPoint] = j;
                    chiralAtomWaitsFor[insertionPoint] = max;
                    chiralAtomsLenght++;
                }
                if (searchOptions.verbose) {
                    System.err.println("chiralAtomsLength = " + chiralAtomsLenght);
                    System.err.println("chiralAtoms:" + Arrays.toString(chiralAtoms));
                    System.err.println("chiralAtomWaitsFor:" + Arrays.toString(chiralAtomWaitsFor));
                }
                if (hasAtomStereo) {
                    // Starts at the second chiral atom, since the first has no earlier member.
                    // Group types 0 and 1 are skipped. The inner scan always stops, at the latest
                    // at the atom itself, and only a match on another atom sets the link.
                    for (int i = 1; i < chiralAtomsLenght; i++) {
                        int chAtom = chiralAtoms[i];
                        int stGT = stereoGroupType[chAtom];
                        if (stGT == 0 || stGT == 1) {
                            continue;
                        }
                        int otherChIdx = 0;
                        int otherChAtom = chiralAtoms[otherChIdx];

                        while (stereoGroupType[otherChAtom] != stereoGroupType[chAtom]
                                || stereoGroupNumber[otherChAtom] != stereoGroupNumber[chAtom]) {
                            otherChIdx++;
                            otherChAtom = chiralAtoms[otherChIdx];
                        }
                        if (otherChAtom != chAtom) {
                            prevIndexInStereoGroup[chAtom] = otherChAtom;
                        }
                    }
                    for (int j = 0; j < matomLength; j++) {
                    }
                }
            }
        }
        if (searchOptions.verbose) {
            System.err.println("parity:" + Arrays.toString(parity) + " isQuery:" + _IAmTheQuery);
        }
        chiralityInitialized = true;
    }

    /**
     * When isEnhancedCorrectionNeeded holds, an atom that is the only member of its enhanced
     * stereo group gets parity 2; an atom of group type 0 is left as it is. Group labels of all
     * atoms are read from the molecule on first need and cached in the caller's arrays, a -1 in
     * the first entry meaning not yet read.
     */
    private void correctSingleAtomEnh(int matomInd, int atInd, int[] atomsStereoGroupType, int[] atomsStereoGroupNumber) {
        if (!isEnhancedCorrectionNeeded(matomInd, atInd)) {
            return;
        }
        if (atomsStereoGroupType[0] == -1) {
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = molecule.getAtom(i);
                atomsStereoGroupNumber[i] = atom.getStereoGroupNumber();
                atomsStereoGroupType[i] = atom.getStereoGroupType();
            }
        }
        if (atomsStereoGroupType[atInd] == 0) {
            return;
        }
        for (int i = 0; i < atomsLength; i++) {
            if (i != atInd &&
                    atomsStereoGroupNumber[i] == atomsStereoGroupNumber[atInd] &&
                    atomsStereoGroupType[i] == atomsStereoGroupType[atInd]) {
                return;
            }
        }
        parity[matomInd] = 2;
    }

    /**
     * Stereo model 2 corrects parity 3; other models correct any parity other than 1 and 2 when
     * the molecule's parity type for the atom is 1.
     */
    private boolean isEnhancedCorrectionNeeded(int matomInd, int atInd) {
        int atomParity = parity[matomInd];
        if (searchOptions.getStereoModel() == 2) {
            return atomParity == 3;
        }
        return atomParity != 1 &&
                atomParity != 2 &&
                molecule.getParityType(atInd) == 1;
    }

    /**
     * Group type defaults to 0, group number and previous member to -1.
     */
    private void initEnhStereoArrays() {
        stereoGroupType = ArrayTools.initArrayAndFill(stereoGroupType, matomLength, 0);
        stereoGroupNumber = ArrayTools.initArrayAndFill(stereoGroupNumber, matomLength, -1);
        prevIndexInStereoGroup = ArrayTools.initArrayAndFill(prevIndexInStereoGroup, matomLength, -1);
    }

    /**
     * Atoms whose parity type is 2 get parity 0; stereo model 2 uses the molecule's parity and
     * other models its local parity.
     */
    private final int getTetrahedralParity(int i) {
        if (molecule.getParityType(i) == 2) {
            return 0;
        }
        return searchOptions.getStereoModel() == 2 ?
                molecule.getParity(i) : molecule.getLocalParity(i);

    }

    /**
     * The query side, and the target in exact atom matching, stores values only for atoms whose
     * query aromaticity is set or which have an aromatic bond, building the array on the first
     * such atom and leaving aromaticLength -1 otherwise. Other targets compute 1 or 2 for every
     * search atom when needed, and added hydrogens in mode 2 get 2.
     */
    private void initAromatic() {
        aromaticLength = -1;
        hasAmbigArom = false;
        if (this._IAmTheQuery || this.optIsExactQueryAtomMatching) {
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = atoms[i];
                if (idxAtomInMatomArray[i] == -1) {
                    continue; // already enumerated
                }
                int value = getQueryAromaticity(atom, j);
                if (value != 0) {
                    if (aromaticLength < matomLength) {
                        aromatic = ArrayTools.initArrayAndFill(aromatic, matomLength, 0);
                        aromaticLength = matomLength;
                    }
                    targetInit.isAromaticityNeeded = true;
                    aromatic[j] = (value == 3) ? 0 : value;
                }
                j++;
            }
        } else {
            // Targets skip the array when the query has no aromaticity array and targetInit does
            // not ask for it; compareAromaticity then reads 0 for every target atom.
            if (!isAromaticityNeededInTarget()) {
                return;
            }
            aromatic = ArrayTools.initArray(aromatic, matomLength);
            aromaticLength = matomLength;
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                if (idxAtomInMatomArray[i] == -1) {
                    continue; // already enumerated
                }
                aromatic[j] = getTargetAromaticity(j);
                j++;
            }
            if (initMode == INITMODE_ALL) {
                for (int i = atomsLength; i < matomLength; i++) {
                    aromatic[i] = 2;
                }
            }
        }
    }

    /**
     * Returns true if the target aromaticity should be calculated. This is neccessary if aromatic[] is not empty.
     */
    protected boolean isAromaticityNeededInTarget() {
        // The query's aromaticLength stays -1 unless some query atom set a value.
        return sub.aromaticLength >= 0 || targetInit.isAromaticityNeeded;
    }

    /**
     * Combines the atom's query aromaticity with its own bonds. A specified 1 or 2 is returned at
     * once, with its shifted copy in exact mode, so a specified 1 gives 33 there. Otherwise the
     * low bits get 1 when the atom has an aromatic bond slot, so an unspecified atom with an
     * aromatic bond gives 1.
     */
    private int getQueryAromaticity(MolAtom atom, int atomIdx) {
        int v = atom.getQueryAromaticity();
        if (v == 3) {
            v = 0;
        }
        //if exact matching: the query aromaticity is kept both shifted and in the low bits

        int vq = v;
        if (optIsExactQueryAtomMatching) {
            v = v << QUERY_AROMATICITY_SHIFT;
            v |= vq;
        }
        if ((vq == 1) || (vq == 2)) {        // query: specified aromaticity  
            return v;
        }
        // target: calculate aromaticity          
        int ta = getTargetAromaticity(atomIdx);
        if ((ta == 2) || (ta == 3)) {
            ta = 0; // unspecified
        }
        v |= ta;
        return v;
    }

    /**
     * Returns the atom aromaticity: 1 = aromatic (has an aromatic bond), 2 = aliphatic.
     */
    protected int getTargetAromaticity(int atomIdx) {
        // An atom without bond slots counts as aliphatic.
        int bi = bondidx[atomIdx];

        //search for aro bond
        for (int i = 0; i < abonds[atomIdx]; i++) {
            if (btyp[bi + i] == 4) {
                return 1; // aromatic
            }
        }
        return 2; // aliphatic
    }

    /**
     * Resets all property lengths; then the query side, or the target in exact atom matching,
     * reads each search atom's query properties into per-atom arrays, creating each array filled
     * with -1 on first use and raising the matching targetInit flags. Other targets compute the
     * values the query needs in initTargetForQueryProperties.
     */
    private void initQueryProperties() throws SearchException {
        connectionLength = -1;
        valenceLength = -1;
        hydrogenLength = -1;
        ringCountLength = -1;
        smallestRingSizeLength = -1;
        implHLength = -1;
        explConnectionLength = -1;
        substCountLength = -1;
        ringBondCountLength = -1;
        hasUnSaturatedFlag = false;
        if (this._IAmTheQuery || this.optIsExactQueryAtomMatching) {
            hasQueryProperty = false;
            // j is the reduced index of atom i; atoms that are not search atoms are skipped
            // without advancing it.
            int j = 0;
            for (int i = 0; i < atomsLength; i++) {
                MolAtom atom = atoms[i];
                if (idxAtomInMatomArray[i] == -1) {
                    continue; // already enumerated
                }

                // smartsAtomTrees is indexed by molecule atom, not by reduced index.
                if (smartsAtomTrees != null && smartsAtomTrees[i] != null) {
                    hasQueryProperty = true;
                }

                if (isNonInitH(atom.getAtno(), i)) {
                    continue;
                }

                int value = atom.getQPropAsInt("X");
                if (value != -1) {
                    if (connectionLength < matomLength) {
                        connection = ArrayTools.initArrayAndFill(connection, matomLength, -1);
                        connectionLength = matomLength;
                    }
                    targetInit.isConnectionNeeded = true;
                    hasQueryProperty = true;
                    connection[j] = value;
                }

                value = atom.getValenceProp();

                if (value != -1 && searchOptions.isValenceMatching()) {
                    if (valenceLength < matomLength) {
                        valence = ArrayTools.initArrayAndFill(valence, matomLength, -1);
                        valenceLength = matomLength;
                    }
                    targetInit.isValenceNeeded = true;
                    hasQueryProperty = true;
                    valence[j] = value;
                }

                initH_hProp(j, atom);

                value = atom.getQPropAsInt("D");
                if (value != -1) {
                    if (explConnectionLength < matomLength) {
                        explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, -1);
                        explConnectionLength = matomLength;
                    }
                    hasQueryProperty = true;
                    explConnection[j] = value;
                }

                value = atom.getQPropAsInt("R");
                if (value != -1) {
                    if (ringCountLength < matomLength) {
                        ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                        ringCountLength = matomLength;
                    }
                    hasQueryProperty = true;
                    // R values 0 and 256 ask only for ring membership; other values ask for ring
                    // counts.
                    if (value != 256 && value != 0) {
                        targetInit.isRingCountNeeded = true;
                    } else {
                        targetInit.isRingMembershipNeeded = true;
                    }
                    ringCount[j] = value;
                }

                // An r value of 256 is stored in ringCount as a ring membership test; other values
                // are a smallest ring size.
                value = atom.getQPropAsInt("r");
                if (value != -1) {
                    if (value == 256) {
                        targetInit.isRingMembershipNeeded = true;
                        if (ringCountLength < matomLength) {
                            ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, -1);
                            ringCountLength = matomLength;
                        }
                        hasQueryProperty = true;
                        ringCount[j] = value;
                    } else {
                        if (smallestRingSizeLength < matomLength) {
                            smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, -1);
                            smallestRingSizeLength = matomLength;
                        }
                        targetInit.isRingSizeNeeded = true;
                        hasQueryProperty = true;
                        smallestRingSize[j] = value;
                    }
                }

                value = atom.getQPropAsInt("c");
                if (value != -1) {
                    if (componentLevelGroupingLength < matomLength) {
                        componentLevelGrouping = ArrayTools.initArrayAndFill(componentLevelGrouping, matomLength, -1);
                        componentLevelGroupingLength = matomLength;
                    }
                    hasQueryProperty = true;
                    targetInit.isComponentNumberNeeded = true;
                    componentLevelGrouping[j] = value;
                }

                value = atom.getQPropAsInt("s");
                if (value != -1) {
                    if (substCountLength < matomLength) {
                        substCount = ArrayTools.initArrayAndFill(substCount, matomLength, -1);
                        substCountLength = matomLength;
                    }
                    hasQueryProperty = true;
                    // Values above 6 are capped at 6, and isSubstCountOK caps target counts the
                    // same way. A value of -2 becomes a range from the query's own bonds: three
                    // non-plain-hydrogen neighbours of which one may be a hydrogen give 1003001,
                    // allowing 2 or 3 target substituents.
                    if (value > 6) {
                        value = 6;
                    } else if (value == -2) {
                        int qSubst = 0;
                        int qCanBeH = 0;
                        for (int l = 0; l < abonds[j]; l++) {
                            int n = bto[bondidx[j] + l];
                            if (!isPlainH(n)) {
                                qSubst++;
                                if (canMatchToH(n, true)) {
                                    qCanBeH++;
                                }
                            }
                        }
                        //this has to differ from not empty list
                        value = 1000000 + 1000 * qSubst + qCanBeH;
                    }
                    substCount[j] = value;
                }

                value = atom.getQPropAsInt("rb");
                if (value != -1) {
                    if (ringBondCountLength < matomLength) {
                        ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, -1);
                        ringBondCountLength = matomLength;
                    }
                    hasQueryProperty = true;
                    targetInit.isRingMembershipNeeded = true;
                    // A value of -2 becomes 1000 plus the query atom's own ring bonds, counting
                    // bonds flagged 1024 as ring bonds; 1002 then asks for exactly 2 ring bonds in
                    // isRingBondCountOk. Values above 4 become 4, which means at least 4.
                    if (value == -2) {
                        value = 1000;
                        BondClassifier qbc = new BondClassifier();
                        qbc.classify(molecule);
                        int atomiInMol = molecule.indexOf(atom);
                        int[] ctabForAtom = molecule.getCtab()[atomiInMol];
                        for (int l = 0; l < ctabForAtom.length; l++) {
                            int n = ctabForAtom[l];
                            int top = atom.getBond(l).getFlags() & 0xc00;
                            if (qbc.isRingBond(atomiInMol, n) || top == 1024) {
                                value++;
                            }
                        }
                    } else if (value > 4) {
                        value = 4;
                    }
                    ringBondCount[j] = value;
                }

                value = atom.getQPropAsInt("u");
                if (value != -1) {
                    hasUnSaturatedFlag = true;
                    hasQueryProperty = true;
                }
                j++;
            }

            // Bond topology or SMARTS bond trees also count as query properties, so the target
            // builds its arrays.
            if (bondTopology != null || smartsBondTrees != null) {
                hasQueryProperty = true;
            }
            // Lone pair counts are part of the query properties.
            if (hasLP) {
                initLPQuery();
            }
        } else {
            initTargetForQueryProperties();
        }
        queryPropertiesInitialized = true;
    }

    /**
     * Reads the H property, adjusted for explicit hydrogens, into hydrogen with its relation, then
     * the h property into implH. Unless H count matching is 1, or 0 with input for which
     * isDaylightFormat holds, a nonzero H becomes at least (unless it was 0 before conversion) and
     * unconverted explicit hydrogens are added to it. Otherwise an H filled in from explicit
     * hydrogens means at least and any other is exact. The marker properties are removed after
     * use.
     */
    private void initH_hProp(int atomIndex, MolAtom atom) {
        int bigHCount = atom.getQPropAsInt("H");
        int modifiedBigHCount = modifyHCountWithExplicitH(atom, bigHCount);
        if (modifiedBigHCount != -1) {
            if (hydrogenLength < matomLength) {
                hydrogen = ArrayTools.initArrayAndFill(hydrogen, matomLength, -1);
                hydrogenGreaterRelation = ArrayTools.initArrayAndFill(hydrogenGreaterRelation,
                        matomLength, -1);
                hydrogenLength = matomLength;
            }
            targetInit.isHydrogenCountNeeded = true;
            hasQueryProperty = true;
            hydrogen[atomIndex] = modifiedBigHCount;
            if ((searchOptions.getHCountMatching() != 1) &&
                    ((searchOptions.getHCountMatching() != 0) ||
                    (!MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat())))) {
                //we need at least the specified number of hidden H atoms
                if (hydrogen[atomIndex] != 0 && atom.getProperty("origH0") == null) {
                    hydrogenGreaterRelation[atomIndex] = '>'; //'>'
                } else {
                    hydrogenGreaterRelation[atomIndex] = '='; //'='
                }
                if (!convertExplHToHCount)
                    hydrogen[atomIndex] += atoms[atomIdxInAtomsArray[atomIndex]].getExplicitHcount();
            } else {
                //daylight format selected -> a missing H specification means 'greater than'
                if (atom.getProperty("origHmissing") == null) {
                    hydrogenGreaterRelation[atomIndex] = '='; //'='
                } else {
                    hydrogenGreaterRelation[atomIndex] = '>'; //'>'
                }
            }
            atom.removeProperty("origH0");
            atom.removeProperty("origHmissing");
        }

        int hCount = atom.getQPropAsInt("h");
        if (hCount != -1) {
            if (implHLength < matomLength) {
                implH = ArrayTools.initArrayAndFill(implH, matomLength, -1);
                implHLength = matomLength;
            }
            hasQueryProperty = true;
            implH[atomIndex] = hCount;
        }
    }

    /**
     * Computes on the target only what the query asked for through targetInit or its own property
     * arrays: connections as bonds plus implicit hydrogens, valence, total hydrogen count, ring
     * counts and smallest ring size from the ring set, fragment ids, substitution counts and ring
     * bond counts. Added hydrogens in mode 2 get connection and valence 1.
     */
    private void initTargetForQueryProperties() throws SearchException {
        if (!sub.hasQueryProperty) {
            //we don't have any query properties. that means, we can omit this initialization
            return;
        }

        if (targetInit.isConnectionNeeded) {
            connection = ArrayTools.initArray(connection, matomLength);
            connectionLength = matomLength;
        }
        if (targetInit.isValenceNeeded) {
            valence = ArrayTools.initArray(valence, matomLength);
            valenceLength = matomLength;
        }
        if (targetInit.isHydrogenCountNeeded) {
            hcount = ArrayTools.initArray(hcount, matomLength);
            hcountLength = matomLength;
        }
        if (targetInit.isRingCountNeeded) {
            ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
            ringCountLength = matomLength;
        }
        if (targetInit.isRingSizeNeeded) {
            smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
            smallestRingSizeLength = matomLength;
        }

        if (sub.substCountLength != -1) {
            substCount = ArrayTools.initArrayAndFill(substCount, matomLength, 0);
            substCountLength = matomLength;
        }
        if (sub.explConnectionLength != -1) {
            explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, 0);
            explConnectionLength = matomLength;
        }
        if (sub.ringBondCountLength != -1 || targetInit.isRingBondCountNeeded) {
            ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
            ringBondCountLength = matomLength;
        }

        // Rings are computed only when ring counts or sizes are needed; getSSR picks CSSR or SSSR
        // from the options.
        int[][] rings = (targetInit.isRingCountNeeded || targetInit.isRingSizeNeeded) ?
                getSSR() : null;

        // COMPONENT GROUPING
        if (targetInit.isComponentNumberNeeded) {
            componentLevelGrouping = ArrayTools.initArrayAndFill(componentLevelGrouping,
                    matomLength, -1);
            componentLevelGroupingLength = matomLength;

            int[] fragIds = getFragIds();

            // An added hydrogen takes the fragment of the heavy atom in its single slot; an
            // exception is raised if that atom has no molecule atom either.
            for (int l = 0; l < componentLevelGroupingLength; l++) {
                if (atomIdxInAtomsArray[l] == -1) {
                    //hidden, get the grouping of the atom it is bonded to
                    int nextAtom = bto[bondidx[l]];
                    if (atomIdxInAtomsArray[nextAtom] == -1)
                        throw new SearchException("Error at CLG.");
                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[nextAtom]];
                } else {
                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[l]];
                }
            }
        }

        // RING_MEMBERSHIP
        if (targetInit.isRingMembershipNeeded) {
            targetRingClassifier = getTargetRingClassifier();
            targetRingClassifier.classify(molecule);
        }

        if (sub.hasLP) {
            initLPTarget();
        }

        int j = 0;
        for (int atomIndex = 0; atomIndex < atomsLength; atomIndex++) {
            MolAtom atom = atoms[atomIndex];
            if (idxAtomInMatomArray[atomIndex] != -1 &&
                    !isNonInitH(atom.getAtno(), atomIndex)) {

                if (targetInit.isConnectionNeeded) {
                    connection[j] = atom.getBondCount() + atom.getImplicitHcount();
                }
                if (targetInit.isValenceNeeded) {
                    valence[j] = getValence(atomIndex);
                }
                if (targetInit.isHydrogenCountNeeded) {
                    hcount[j] = atom.getImplicitHcount() + atom.getExplicitHcount();
                }

                // Ring count rises once per ring containing the atom; smallestRingSize takes the
                // size of the first listed ring that contains it.
                if (rings != null) {
                    for (int k = 0; k < rings.length; k++) {
                        for (int m = 0; m < rings[k].length; m++) {
                            if (rings[k][m] == atomIndex) {
                                if (targetInit.isRingCountNeeded) {
                                    ringCount[j]++;
                                }
                                if (targetInit.isRingSizeNeeded &&
                                        smallestRingSize[j] == 0) {
                                    smallestRingSize[j] = rings[k].length;
                                }
                                break;
                            }
                        }
                    }
                }

                if (substCountLength > 0) {
                    substCount[j] = getSubstitutionCount(j, atom);
                }

                if (explConnectionLength > 0) {
                    explConnection[j] = getSubstitutionCount(j, atom);
                }

                // Uses the classifier built above; the query raises isRingMembershipNeeded
                // whenever it has an rb property.
                if (ringBondCountLength > 0) {
                    ringBondCount[j] = 0;

                    int bondCount = atom.getBondCount();
                    for (int l = 0; l < bondCount; l++) {
                        int atomidx = molecule.indexOf(atom);
                        int neighidx = molecule.indexOf(atom.getLigand(l));
                        if (targetRingClassifier.isRingBond(atomidx, neighidx)) {
                            ringBondCount[j]++;
                        }
                    }
                }

                j++;
            }
        }

        if (initMode == INITMODE_ALL) {
            //the extra atoms beyond the real ones get connection and valence 1
            for (int i = atomsLength; i < matomLength; i++) {
                if (targetInit.isConnectionNeeded) {
                    connection[i] = 1;
                }
                if (targetInit.isValenceNeeded) {
                    valence[i] = 1;
                }
            }
        }
    }

    /**
     * Reads the valence of the molecule atom with this molecule index.
     */
    int getValence(int atomIndex) {
        return molecule.getAtom(atomIndex).getValence();
    }

    /**
     * Fragment id of each molecule atom, as the molecule reports them.
     */
    protected int[] getFragIds() {
        return molecule.getFragIds(1);
    }

    /**
     * Counts neighbours in the connection table that are not plain hydrogens; hydrogens with a
     * mass number count.
     */
    int getSubstitutionCount(int atomIndex, MolAtom atom) throws SearchException {
        int ret = 0;
        int atomiInMol = molecule.indexOf(atom);
        int[] ctabForAtom = molecule.getCtab()[atomiInMol];
        for (int l = 0; l < ctabForAtom.length; l++) {
            MolAtom nAtom = molecule.getAtom(ctabForAtom[l]);
            //plain hydrogens are not counted, isotopes are
            if (nAtom.getAtno() != 1 || nAtom.getMassno() != 0) {
                ret++;
            }
        }
        return ret;
    }

    /**
     * A new BondClassifier classifies the target's ring bonds and atoms.
     */
    protected RingClassifier getTargetRingClassifier() {
        return new BondClassifier();
    }

    /**
     * Counts for each query search atom the lone pair atoms bonded to it; an unbonded lone pair
     * only prints a warning.
     */
    private void initLPQuery() {
        hasQueryProperty = true;
        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int l = 0; l < lpIndices.size(); l++) {
            MolAtom atom = atoms[lpIndices.get(l)];
            int edgeCount = atom.getBondCount();
            if (edgeCount == 0)
                System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
            for (int ind = 0; ind < edgeCount; ind++) {
                int nIndex = molecule.indexOf(atom.getLigand(ind));
                int nIndInMatom = idxAtomInMatomArray[nIndex];
                if (nIndInMatom != -1) {
                    lPCount[nIndInMatom]++;
                }
            }
        }
    }

    /**
     * Starts from the lone pair count the molecule reports for each atom and adds the explicit
     * lone pair atoms bonded to it.
     */
    private void initLPTarget() {
        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int i = 0; i < matomLength; i++) {
            int atomIdx = atomIdxInAtomsArray[i];
            if (atomIdx >= 0)
                lPCount[i] = molecule.getLonePairCount(atomIdx);
        }

        if (lpIndices != null) {
            for (int l = 0; l < lpIndices.size(); l++) {
                MolAtom atom = atoms[lpIndices.get(l)];
                int edgeCount = atom.getBondCount();
                if (edgeCount == 0)
                    System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
                for (int ind = 0; ind < edgeCount; ind++) {
                    int nIndex = molecule.indexOf(atom.getLigand(ind));
                    int nIndInMatom = idxAtomInMatomArray[nIndex];
                    if (nIndInMatom != -1) {
                        lPCount[nIndInMatom]++;
                    }
                }
            }
        }
    }

    //actually sets up a new molecule in case of query
    private void initAtoms() throws SearchException {
        // On the query side, unless the options keep the order, the query is replaced once by an
        // AtomRearranger copy and both index maps are kept; origQuery holds the given molecule and
        // stays set, so later calls do not rearrange again. The atoms array is then refilled from
        // the current molecule, and the query's SMARTS atom trees are parsed unless exact atom
        // matching is on.
        if (_IAmTheQuery && origQuery == null && !searchOptions.isKeepQueryOrder()) {
            AtomRearranger ar = new AtomRearranger(molecule);
            origQuery = molecule;
            Molecule mol = ar.getRearrangedMolecule();
            if (mol == molecule) {
                // Already in rearranged order
                origQuery = null;
                queryRearrangedToOrig = null;
                queryOrigToRearranged = null;
            } else {
                molecule = mol;
                queryRearrangedToOrig = ar.getNewToOld();
                queryOrigToRearranged = ar.getOldToNew();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Orig->Rearranged (0-based): " + Arrays.toString(queryOrigToRearranged));
                    logger.finer("Rearranged->Orig (0-based): " + Arrays.toString(queryRearrangedToOrig));
                }

            }

        }

        // From here the query side works on the rearranged molecule, so every later index refers
        // to that order.
        int ac = molecule.getAtomCount();
        if (atomsLength == -1 || atoms.length < ac) {
            atoms = new MolAtom[ac];
        }
        atomsLength = ac;
        for (int i = 0; i < ac; i++) {
            atoms[i] = molecule.getAtom(i);
        }
        //clear unused references
        for (int j = ac; j < atoms.length; j++) {
            atoms[j] = null;
        }
        // SMARTS atom trees exist only on the query side.
        if (_IAmTheQuery) {
            if (!optIsExactQueryAtomMatching) {
                try {
                    SmartsAtomMatcher.prepareSMARTSTrees(this);
                    SmartsAtomMatcher.analyseTrees(this, targetInit);
                } catch (ParseException e1) {
                    throw new SearchException(e1);
                }
            }
        }
    }

//=== zone3 ============== Simple IO Functions =======z====a====n=====e===3=====
    private void fillWithSpaces(StringBuffer sb, int value, int length) {
        // Replaces the buffer with the value when it is not negative, then pads it with spaces to
        // the given length.
        if (value >= 0) {
            sb.setLength(0);
            sb.append(value);
        }
        while (sb.length() < length) {
            sb.append(" ");
        }
    }

    /**
     * Renders the map as a grid, T for a set cell and . for a cleared one, followed by the depth
     * and the chosen idx values; with a logger the text goes to it at FINEST, otherwise to
     * standard error. In perfect search the diagonal cell is bracketed.
     */
    private void printMap(Logger maplogger) {
        final int itemLength = 3;
        StringBuffer sb = new StringBuffer(itemLength + 3);
        StringBuffer wholeSb = null;
        if (maplogger != null) {
            wholeSb = new StringBuffer();
        }

        print("\n", wholeSb);
        sb.setLength(0);
        fillWithSpaces(sb, -1, itemLength);
        print("  " + sb + " Target atoms\n", wholeSb);
        print("  " + sb + " [ ", wholeSb);

        //print target atom numbers
        for (int i = 0; i < strAtoms; i++) {
            fillWithSpaces(sb, i, itemLength);
            print(sb + " ", wholeSb);
        }

        print("]\n", wholeSb);
        print("Query atoms\n", wholeSb);

        for (int i = 0; i < qryAtoms; i++) {
            fillWithSpaces(sb, i, itemLength);
            print("  " + sb + " [ ", wholeSb);
            for (int j = 0; j < strAtoms; j++) {
                // '.' plus the distance from '.' to 'T' yields 'T' for a set cell.
                sb.setCharAt(0, (char) ('.' + (map.getMap(i, j) ? ('T' - '.') : 0)));
                sb.setLength(1);

                if (optIsPerfectSearch) {
                    if (i == j) {
                        sb.append(')');
                        sb.insert(0, '(');
                    } else {
                        sb.insert(0, ' ');
                    }
                }
                fillWithSpaces(sb, -1, itemLength);
                print(sb + " ", wholeSb);
            }
            print("]\n", wholeSb);
        }

        print("\n", wholeSb);
        print("depth = " + depth + "\n", wholeSb);

        print("idx = [", wholeSb);
        for (int l = 0; l < depth; l++) {
            print(idx[l] + " ", wholeSb);
        }
        print("]\n", wholeSb);
        if (maplogger != null && wholeSb != null) {
            maplogger.finest(wholeSb.toString());
        }
    }

    /**
     * Appends to the buffer when one is given, otherwise prints to standard error.
     */
    private void print(String string, StringBuffer wholeSb) {
        if (wholeSb == null)
            System.err.print(string);
        else
            wholeSb.append(string);
    }

    //tries to fill the map array but stops if it finds a zero line
    protected void initMaps() throws SearchException {
        // Sets up the map for this query and target, applies prematched pairs and matchers, then
        // clears every cell whose bond type summary or atom comparison fails. A row left empty
        // ends the setup early when empty rows are prohibited, leaving foundZeroLineInMap set for
        // the caller. Otherwise refine runs until stable, homology setup follows and the depth 0
        // snapshot is pushed.
        idx = ArrayTools.initArray(idx, qryAtoms);

        if (map == null) {
            map = new BitSetSearchMap(qryAtoms, strAtoms);
        } else {
            map.update(qryAtoms, strAtoms);
        }
        // Both summaries are built here because the comparison loop below reads them.
        sub.initSubDescriptors();
        initDescriptors();

        needToRepeatChiralCheck = false;

        // Prematched pairs and matchers narrow the map before the pairwise comparisons.
        enforcePreMatch();
        for (MoleculeMatcher matcher : moleculeMatchers) {
            matcher.compareAllAtoms();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Map after matcher compareAllAtoms()");
            printMap(logger);
        }

        // Compare query atoms with target atoms and look for zero lines in the map
        for (int i = 0; i < qryAtoms; i++) {
            idx[i] = 0;
            foundZeroLineInMap = true;
            if (stopping) {
                return;
            }
            for (int j = 0; j < strAtoms; j++) {
                // If not prematching or at the point of prematching
                if (preMatchLength == 0 || map.getMap(i, j)) {
                    // With prematched pairs only cells still set are compared. The bitwise test
                    // keeps a pair only if every summary bit of the query atom is set on the
                    // target atom too; a query pattern 0b011 against target 0b001 fails.
                    if ((sub.attBondsHash[i] & attBondsHash[j]) != sub.attBondsHash[i]
                            || !(compareAtoms(i, j) && compareHydrogens(i, j))) {
                        map.clearMapWithoutStack(i, j);
                    }
                }
                // foundZeroLineInMap stays true only if no cell of the row remains set.
                logDuplicateFailure(i, j);
                if (foundZeroLineInMap && map.getMap(i, j)) {
                    foundZeroLineInMap = false;
                }
            }

            // With empty rows prohibited, setup ends at the first empty row without refining.
            if (foundZeroLineInMap && isZeroLineProhibited) {
                if (searchOptions.verbose) {
                    System.err.println("Found zero line during filling. Exiting..");
                    printMap(null);
                }
                return;
            }
        }

        logInitializedMap();

        while (refine()) {
            // refine until nothing changes
        }

        if (searchOptions.verbose) {
            System.err.println("Refined:");
            printMap(null);
        }

        if (foundZeroLineInMap && isZeroLineProhibited) {
            if (searchOptions.verbose) {
                System.err.println("Found zero line during refining. Exiting..");
            }
            return;
        }
        initHomology();

        if (searchOptions.verbose) {
            System.err.println("After HomologyInit:");
            printMap(null);
        }
        // The refined map is saved for depth 0 so backtracking can restore it.
        pushMap(depth);
    }

    /**
     * Prints or logs both molecules and the map once the first comparison pass is done.
     */
    private void logInitializedMap() {
        if (searchOptions.verbose || logger.isLoggable(Level.FINEST)) {
            String[] logStrV = new String[]{
                    "Query:" + getQueryAsString(),
                    "Target:" + getTargetAsString(),
                    "",
                    "Compared atoms:",
            };
            for (String logStr : logStrV) {
                if (searchOptions.verbose) {
                    System.err.println(logStr);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(logStr);
                }
            }
            if (searchOptions.verbose) {
                printMap(null);
            }
            if (logger.isLoggable(Level.FINEST)) {
                printMap(logger);
            }
        }
    }

    /**
     * For each prematched pair in range, maps the caller's query index to the rearranged order and
     * then both indexes to search atoms, and clears the rest of that row and column so only the
     * given pair remains. Pairs outside this search or on dropped atoms are ignored.
     */
    private void enforcePreMatch() {
        for (int i = 0; i < preMatchLength; i++) {
            int tAtom = preMatchTargetAtoms[i];
            int qAtom = preMatchQueryAtoms[i];

            if (qAtom >= sub.idxAtomInMatomArrayLength || qAtom < 0 ||
                    tAtom >= idxAtomInMatomArrayLength || tAtom < 0) {
                // This query atom and/or target atom
                // is not found in this part of the search.
                continue;
            }

            // Remap the query atom index if necessary
            if (sub.origQuery != null) {
                qAtom = sub.queryOrigToRearranged[qAtom];
            }

            // Remap the query and target atom indexes
            qAtom = sub.idxAtomInMatomArray[qAtom];
            tAtom = idxAtomInMatomArray[tAtom];

            // Both atoms have to exist
            if (-1 != qAtom && -1 != tAtom) {
                // Blank the row and column except the prematched pair
                clearRowColumn(qAtom, tAtom);
            }
        }
    }

    /**
     * Logs a failing diagonal pair i == j to the duplicate logger; at FINEST both molecules are
     * written in mrv format.
     */
    private void logDuplicateFailure(int i, int j) {
        if (i == j && !map.getMap(i, j) && duplicateLogger.isLoggable(Level.FINER)) {
            int qAtomIdx = sub.atomIdxInAtomsArray[i];
            int tAtomIdx = atomIdxInAtomsArray[j];
            duplicateLogger.fine("Atom " + (qAtomIdx + 1) + " (" + atoms[tAtomIdx].toString() +
                    ") doesn't match atom " + (tAtomIdx + 1));
            if (duplicateLogger.isLoggable(Level.FINEST)) {
                try {
                    duplicateLogger.finest("Target molecule: " + MolExporter.exportToFormat(molecule, "mrv"));
                    duplicateLogger.finest("Query molecule: " + MolExporter.exportToFormat(sub.molecule, "mrv"));
                } catch (IOException e) {
                    logger.throwing("StructureSearch", "logDuplicateFailure", e);
                }
            }
        }
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void initHomology() {
        //nop
    }

    /**
     * Keeps only the given pair in the query atom's row and the target atom's column.
     */
    protected void clearRowColumn(int qAtom, int tAtom) {
        map.clearRowExcept(qAtom, tAtom);
        map.clearColumnExcept(qAtom, tAtom);
    }

    /**
     * Clears out the given column in the STACK part of the map.
     *
     * @param tAtom 0-based target atom index
     */
    protected final void clearColumn(int tAtom) {
        // Clears only rows from depth on, leaving assigned rows untouched.
        for (int i = depth; i < qryAtoms; i++) {
            map.clearMap(i, tAtom);
        }
    }

    /**
      * Compares the type of a query atom with the type of a target atom.
      *
      * @param queryAtom query atom index
      * @param targetAtom target atom index
      * @return true if the atom types are compatible
      */
    protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
        // In exact atom matching the types must be equal, lists must hold the same entries, 134
        // needs the same R group, 136 equal aliases, and stored query strings must be equal or
        // both absent. Otherwise 128 needs the target type in the list and 129 needs it absent;
        // 132 rejects carbon and then acts as 131; 133 accepts any atom unless the exact special
        // atom option contains *; 134 follows the undefined R atom option; 136 uses special pseudo
        // rules; 138 accepts anything; other types must be equal.
        int l;
        if (optIsExactQueryAtomMatching) {
            if (sub.matom[queryAtom] != matom[targetAtom]) {
                return false;
            }
            switch (sub.matom[queryAtom]) {
                case 128:
                case 129:
                    if (sub.lstcnt[queryAtom] != lstcnt[targetAtom]) {
                        return false;
                    }
                    for (l=0; l < sub.lstcnt[queryAtom]; l++) {
                        int m;
                        for (m=0; m < lstcnt[targetAtom]; m++) {
                            // The inner loop looks for the query list entry in the target's own list.
                            if (sub.lst[sub.lstidx[queryAtom] + l] == lst[lstidx[targetAtom] + m]) {
                                break;
                            }
                        }
                        // The loop runs to the end only when the query list entry is missing from the target
                        // list, which makes the exact list comparison fail.
                        if (m == lstcnt[targetAtom]) {
                            return false;
                        }
                    }
                    break;
                case 134:
                    if (sub.atoms[sub.atomIdxInAtomsArray[queryAtom]].getRgroup() !=
                            atoms[atomIdxInAtomsArray[targetAtom]].getRgroup()) {
                        return false;
                    }
                    break;
                case 136:
                    if (!isPseudoMatching(queryAtom, targetAtom)) {
                        return false;
                    }
                    break;
                default:
                    break;
            }
            int queryAtomsIndex = sub.atomIdxInAtomsArray[queryAtom];
            String qs = queryAtomsIndex != -1?
                                    sub.atoms[queryAtomsIndex].getQueryString() :
                                    null;
            int targetAtomsIndex = atomIdxInAtomsArray[targetAtom];
            String ts = targetAtomsIndex != -1?
                                    atoms[targetAtomsIndex].getQueryString() :
                                    null;
            if (qs == null) {
                return ts == null;
            }
            return qs.equals(ts);
        }
        switch (sub.matom[queryAtom]) {
            case 128:
                for (l=0; l < sub.lstcnt[queryAtom]; l++) {
                    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                        break;
                    }
                }
                if (l == sub.lstcnt[queryAtom]) {
                    return false;
                }
                break;
            case 129:
                for (l=0; l < sub.lstcnt[queryAtom]; l++) {
                    if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                        return false;
                    }
                }
                // A 129 list without hydrogen still rejects a plain hydrogen target unless the
                // query atom can match hydrogen.
                if (isPlainH(targetAtom) && !sub.canMatchToH(queryAtom, true)) {
                    return false;
                }
                break;
            case 132:
                if (matom[targetAtom] == 6) { // carbon does not match
                    return false;
                }
                // no break
            case 131:
                // With exact special matching of A only another 131 atom matches. Otherwise any
                // non-hydrogen matches, a plain hydrogen only if canMatchToH allows, and other
                // hydrogens only when isDaylightFormat holds for the query input or the atom's
                // SMARTS names hydrogen.
                if (isExactPseudoMatchingNeeded("A")) {
                    return matom[targetAtom] == 131;
                }
                if (matom[targetAtom] != 1) { //is not hydrogen
                    return true;
                }
                if (isPlainH(targetAtom)) {
                    return sub.canMatchToH(queryAtom, true);
                }
                if (! (MoleculePropertiesUtil.isDaylightFormat(getQuery().getInputFormat()) ||
                              sub.hasHReferenceInSMARTS(queryAtom))) {
                    return false;
                }
                break;
            case 133: {
                // "*" atoms match only "*" atoms if requested by the options
                String starMatch = searchOptions.getExactSpecialAtomMatching();
                if (starMatch != null && starMatch.contains("*")) {
                    return matom[targetAtom] == 133;
                }
                return true;
            }
            case 134:
                // Option 0 accepts anything and 1 requires a type 134 target; other values fall
                // through to true.
                switch (searchOptions.getUndefinedRAtom()) {
                    case 0:
                        return true;
                    case 1:
                        if (matom[targetAtom] != 134) {
                            return false;
                        }
                        break;
                }
                break;
            case 136:
                if (!isSpecialPseudoMatching(queryAtom, targetAtom)) {
                    return false;
                }
                break;
            case 138:
                return true;
            default:
                if (sub.matom[queryAtom] != matom[targetAtom]) {
                    return false;
                }
        }
        return true;
    }

    /** examining if the query atom or its simple or complex query group
      * can match with hydrogen
      *
      * @param queryAtom query atom index
      * @param toPlainH true if the hydrogen to match is a plain hydrogen
      * @return true if the query atom can match hydrogen
      */
    private final boolean canMatchToH(int queryAtom, boolean toPlainH) {
        // Decides from the query atom's type whether it may be mapped to a hydrogen: hydrogen,
        // 133, 134 and 138 may; a 128 list only if it contains 1; a 129 list never if it contains
        // 1, otherwise always unless isDaylightFormat holds, then by the 131 rule. Type 131 needs
        // a hydrogen reference in its SMARTS, except against a hydrogen that is not plain when
        // isDaylightFormat holds for the target. Type 136 depends on its pseudo label.
        int idx;
        switch (matom[queryAtom]) {
            case 1:
            case 133:
            case 134:
            case 138:
                return true;
            case 128:
                idx = lstidx[queryAtom];
                for (int i=0; i < lstcnt[queryAtom]; i++) {
                    if (lst[idx + i] == 1) {
                        return true;
                    }
                }
                return false;
            case 129:
                idx = lstidx[queryAtom];
                for (int i=0; i < lstcnt[queryAtom]; i++) {
                    if (lst[idx + i] == 1) {
                        return false;
                    }
                }
                if (!MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat())) {
                    return true; // eg ![C,N]
                }
                // !#6 do not match plain hydrogen in case of daylight
                // Eg.: cc[$([!#6]),$([#6])]cc
            case 131:
                if (!hasHReferenceInSMARTS(queryAtom) &&
                        (toPlainH ||
                          !MoleculePropertiesUtil.isDaylightFormat(getTarget().getInputFormat()))) {
                    return false;
                }
                return true;
            case 136:
                int atomIdx = atomIdxInAtomsArray[queryAtom];
                if (atomIdx == -1) {
                    return false;
                }
                int qPseudoIdx = getSpecialPseudoIndex(atomIdx);
                return qPseudoIdx == PSEUDO_IDX_AH || qPseudoIdx == PSEUDO_IDX_G1 ||
                        qPseudoIdx == PSEUDO_IDX_MH || qPseudoIdx == PSEUDO_IDX_QH ||
                        qPseudoIdx == PSEUDO_IDX_XH;
        }
        return false;
    }

    /**
      * Checks whether the SMARTS query string of the atom refers to hydrogen
      * when all hydrogens are needed in the target.
      * @param queryAtom query atom index
      * @return true if query H declaration is in own SMARTS
      */
    private boolean hasHReferenceInSMARTS(int queryAtom) {
        // Only atoms with a SMARTS tree count, and only when all hydrogens are needed in the
        // target; the query string is then searched for #1 or [H.
        if (smartsAtomTrees != null && smartsAtomTrees[queryAtom] != null &&
                targetInit.isAllHydrogensNeeded) {
            String querystr = atoms[atomIdxInAtomsArray[queryAtom]].getQueryString();
            return querystr.indexOf("#1") != -1 || querystr.indexOf("[H") != -1;
        }
        return false;
    }

    /**
      * it compares if in Alias property of the two atom pseudo are exactly equal.
      * A non-pseudo query atom matches any target atom; a pseudo query atom
      * matches only a pseudo target atom with the same alias (ignoring case).
      */
    protected boolean isPseudoMatching(int queryAtom, int targetAtom) {
        // Indexes are search atoms, turned into molecule atoms first; an added hydrogen is never a
        // pseudo atom.
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = !sub.isPseudo(qmi);
        if (isQNotPseudo) {
            return true;
        }
        int tmi = atomIdxInAtomsArray[targetAtom];
        if (!isPseudo(tmi)) {
            return false;
        }
        final String qAliasstr = sub.atoms[qmi].getAliasstr();
        final String tAliasstr = atoms[tmi].getAliasstr();
        if (!qAliasstr.equalsIgnoreCase(tAliasstr)) {
            return false;
        }
        return true;
    }

    /**
     * For type 136 query atoms, aliases listed for exact matching fall back to isPseudoMatching
     * and AH matches anything. Against a non-pseudo target the label's class decides through
     * areCompatiblePseudoAndSpecific; against a pseudo target both labels must have the same
     * index, or be equal strings when neither is a known label.
     */
    protected boolean isSpecialPseudoMatching(int queryAtom, int targetAtom) {
        int qmi = sub.atomIdxInAtomsArray[queryAtom];
        boolean isQNotPseudo = !sub.isPseudo(qmi);
        if (isQNotPseudo) {
            // A non-pseudo query atom is not expected here; with assertions off it matches.
            assert false;
            return true;
        }
        String qAlias = sub.atoms[qmi].getAliasstr().toUpperCase();
        if (isExactPseudoMatchingNeeded(qAlias)) {
            return isPseudoMatching(queryAtom, targetAtom);
        }

        int qPseudoIdx = getSpecialPseudoIndex(qAlias);
        int tmi = atomIdxInAtomsArray[targetAtom];
        boolean isTNotPseudo = !isPseudo(tmi);
        if (qPseudoIdx == PSEUDO_IDX_AH) {
            return true;
        }
        //query is a special pseudo atom, target is an atom
        if (isTNotPseudo) {
            int targetAtomType = this.matom[targetAtom];
            return areCompatiblePseudoAndSpecific(qPseudoIdx, targetAtomType);
        } else {
            String tAlias = atoms[tmi].getAliasstr().toUpperCase();
            int tPseudoIdx = getSpecialPseudoIndex(tAlias);
            if (qPseudoIdx == tPseudoIdx) {
                if (qPseudoIdx == -1) {
                    return tAlias.equals(qAlias);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Types above 109 other than 134 never match. QH accepts everything but carbon (6). Indexes 1
     * to 18 accept atoms whose periodic table column equals the index, so G14 accepts any atom of
     * column 14, and unknown labels (-1) accept none.
     */
    static boolean areCompatiblePseudoAndSpecific(int pseudoIdx, int atomType) {
        if (atomType == 134) {
            return true;
        }
        if (atomType > 109) { // not an element
            return false;
        }
        switch (pseudoIdx) {
            case PSEUDO_IDX_QH:
                return atomType != 6;
            // Class MH accepts H and then falls through to the metal test of class M. Class XH accepts
            // H and falls through to X, which rejects type 85 and then takes the halogen test of G17.
            case PSEUDO_IDX_MH:
                if (atomType == 1) {
                    return true;
                }
            case PSEUDO_IDX_M:
                if (PeriodicSystem.isMetal(atomType)) {
                    return true;
                }
                return false;
            case PSEUDO_IDX_XH:
                if (atomType == 1) {
                    return true;
                }
            case PSEUDO_IDX_X:
                if (atomType == 85) {
                    return false;
                }
            case PSEUDO_IDX_G17:
                if (PeriodicSystem.getColumn(atomType) == 17) { // halogens
                    return true;
                }
                return false;
            case PSEUDO_IDX_AH:
                return true;
            case -1:
                return false;
            // other indices below 19 stand for a periodic table column
            default:
                if (pseudoIdx < 19 && pseudoIdx == PeriodicSystem.getColumn(atomType)) {
                            return true;
                }
        }
        return false;
    }

    /**
      * Check if strongly conforms to options
      * @param alias Pseudo alias name to check
      * @return true if the alias is listed for exact special atom matching
      */
    boolean isExactPseudoMatchingNeeded(String alias) {
        // The option is a comma-separated list compared without case; an empty or absent option
        // names nothing.
        String specialMatch = searchOptions.getExactSpecialAtomMatching();
        if (specialMatch != null && specialMatch.length() > 0) {
            String[] list = specialMatch.split(",");
            for (int i=0; i < list.length; i++) {
                if (alias.equalsIgnoreCase(list[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Decides whether the atom is a pseudo atom.
      * @param atomIndex index of molAtom in molecule atoms array, -1 is a valid
      *        atom index -> meaning it is an implicit hydrogen
      * @return true if target is an atom and it is a pseudo, false otherwise
      */
    boolean isPseudo(int atomIndex) {
        return atomIndex != -1 && atoms[atomIndex] != null && atoms[atomIndex].isPseudo();
    }

    /**
      * it compares if two atoms are both aromatic or both aliphatic
      */
    protected boolean compareAromaticity(int queryAtom, int targetAtom) {
        // Missing arrays count as 0. In exact atom matching the shifted query bits of both sides
        // must be equal. After masking them off, a query value of 0 or a target value of 3 passes,
        // and otherwise the values must be equal; for example query 1 against target 2 fails.
        int aroQ = 0, aroT = 0;
        if (sub.aromaticLength > 0) {
            aroQ = sub.aromatic[queryAtom];
        }
        if (aromaticLength > 0) {
            aroT = aromatic[targetAtom];
        }
        if (optIsExactQueryAtomMatching) {
            int aroQQ = aroQ >> QUERY_AROMATICITY_SHIFT;
            int aroQT = aroT >> QUERY_AROMATICITY_SHIFT;
            if (aroQQ != aroQT) {
                return false;
            }
        }
        aroQ &= ~QUERY_AROMATICITY_MASK;
        aroT &= ~QUERY_AROMATICITY_MASK;
        return aroQ != 0 && aroT != 3 ? aroQ == aroT : true;
    }

    /**
      * It compares atom if there is no difference in structural property
      * Note: this method contain only atom related logic.
      */
    protected boolean compareAtomQueryProperties(int queryAtom, int targetAtom)
            throws SearchException {
        // Valence first, then two regimes. Exact atom matching requires every property to be
        // identical on both sides, reading -1 for a property a side lacks and 61 for a missing H
        // relation, including unsaturation and lone pairs. Otherwise only properties the query
        // sets are checked, each by its own rule, and a SMARTS tree on the query atom decides the
        // rest alone, skipping the final lone pair test.
        if (!compareValence(queryAtom, targetAtom)) {
            return false;
        }

        if (optIsExactQueryAtomMatching) {
            /* a missing property counts as -1 on both sides */
            int conQ = -1, conT = -1;
            if (sub.connectionLength > 0) {
                conQ = sub.connection[queryAtom];
            }
            if (connectionLength > 0) {
                conT = connection[targetAtom];
            }
            if (conQ != conT) {
                return false;
            }
            int rcoQ = -1, rcoT = -1;
            if (sub.ringCountLength > 0) {
                rcoQ = sub.ringCount[queryAtom];
            }
            if (ringCountLength > 0) {
                rcoT = ringCount[targetAtom];
            }
            if (rcoQ != rcoT) {
                return false;
            }
            int srsQ = -1, srsT = -1;
            if (sub.smallestRingSizeLength > 0) {
                srsQ = sub.smallestRingSize[queryAtom];
            }
            if (smallestRingSizeLength > 0) {
                srsT = smallestRingSize[targetAtom];
            }
            if (srsQ != srsT) {
                return false;
            }

            int hydQ = -1, hydT = -1, hydQR = 61, hydTR = 61;
            if (sub.hydrogenLength > 0) {
                hydQ = sub.hydrogen[queryAtom];
                hydQR = sub.hydrogenGreaterRelation[queryAtom];
            }
            if (hydrogenLength > 0) {
                hydT = hydrogen[targetAtom];
                hydTR = hydrogenGreaterRelation[targetAtom];
            }
            if (hydQR != hydTR || hydQ != hydT) {
                return false;
            }

            int implHQ = -1, implHT = -1;
            if (sub.implHLength > 0) {
                implHQ = sub.implH[queryAtom];
            }
            if (implHLength > 0) {
                implHT = implH[targetAtom];
            }
            if (implHQ != implHT) {
                return false;
            }
            int explCQ = -1, explCT = -1;
            if (sub.explConnectionLength > 0) {
                explCQ = sub.explConnection[queryAtom];
            }
            if (explConnectionLength > 0) {
                explCT = explConnection[targetAtom];
            }
            if (explCQ != explCT) {
                return false;
            }

            if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
                return false;
            }

            int rbQ = -1, rbT = -1;
            if (sub.ringBondCountLength > 0) {
                rbQ = sub.ringBondCount[queryAtom];
            }
            if (ringBondCountLength > 0) {
                rbT = ringBondCount[targetAtom];
            }
            if (rbQ != rbT) {
                return false;
            }
            int uQ = -1, uT = -1;
            if (sub.hasUnSaturatedFlag) {
                if (sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                    MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                    uQ = atom.getQPropAsInt("u");
                }
            }
            if (hasUnSaturatedFlag) {
                if (atomIdxInAtomsArray[targetAtom] >= 0) {
                    MolAtom atom = atoms[atomIdxInAtomsArray[targetAtom]];
                    uT = atom.getQPropAsInt("u");
                }
            }
            if (uQ != uT) {
                return false;
            }
            if (sub.hasLP || hasLP) {
                int qLPCount = sub.hasLP ? sub.lPCount[queryAtom] : 0;
                int tLPCount = hasLP ? lPCount[targetAtom] : 0;
                if (qLPCount != tLPCount) {
                    //lone pair value may not be extracted properly from input
                    if (qLPCount == 0) {
                        //do again extraction
                        int mqa = sub.atomIdxInAtomsArray[queryAtom];
                        if (mqa >= 0) {
                            qLPCount = sub.molecule.getLonePairCount(mqa);
                        }
                    }
                    if (tLPCount == 0) {
                        //do again extraction
                        int mta = atomIdxInAtomsArray[targetAtom];
                        if (mta >= 0) {
                            tLPCount = molecule.getLonePairCount(mta);
                        }
                    }
                    if (qLPCount != tLPCount) {
                        return false;
                    }
                }
            }
            return true;
        } else { // NOT ExactAtomMatching
            if (sub.hasQueryProperty) {
                if (sub.connectionLength > 0) {
                    if (!isConnectionOK(queryAtom, targetAtom)) {
                        return false;
                    }
                }
                if (sub.explConnectionLength > 0) {
                    if (!isExplConnectionCountOk(queryAtom, targetAtom)) {
                        return false;
                    }
                }
                if (sub.hydrogenLength > 0) {
                    if (!isHydrogenOK(queryAtom, targetAtom)) {
                        return false;
                    }
                }
                // h is compared with the target molecule atom's implicit hydrogens; an added
                // hydrogen counts 0.
                if (sub.implHLength > 0 && sub.implH[queryAtom] != -1) {
                    int implHT = 0;
                    int atomidx = atomIdxInAtomsArray[targetAtom];
                    if (atomidx >= 0) {
                        MolAtom atom = atoms[atomidx];
                        implHT = atom.getImplicitHcount();
                    }
                    if (implHT != sub.implH[queryAtom]) {
                        return false;
                    }
                }
                if (sub.smallestRingSizeLength > 0) {

                    if (!isSmallestRingSizeOk(queryAtom, targetAtom)) {
                        return false;
                    }
                }
                if (sub.ringCountLength > 0) {
                    if (sub.ringCount[queryAtom] != -1) {
                        // 256 needs a ring atom and 0 a chain atom, and added hydrogens pass both
                        // tests; other values compare ring counts.
                        if (sub.ringCount[queryAtom] == 256) {
                            if (atomIdxInAtomsArray[targetAtom] >= 0) {
                                if (!targetRingClassifier.isRingAtom(atomIdxInAtomsArray[
                                        targetAtom])) {
                                    return false;
                                }
                            }
                        } else if (sub.ringCount[queryAtom] == 0) {
                            if (atomIdxInAtomsArray[targetAtom] >= 0) {
                                if (targetRingClassifier.isRingAtom(atomIdxInAtomsArray[
                                        targetAtom])) {
                                    return false;
                                }
                            }
                        } else {
                            if (!isRingCountOk(queryAtom, targetAtom)) {
                                return false;
                            }
                        }
                    }
                }
                // Always called; isSubstCountOK returns true when the query atom has no s
                // property.
                if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
                    return false;
                }

                if (sub.ringBondCountLength > 0) {
                    if (!isRingBondCountOk(queryAtom, targetAtom)) {
                        return false;
                    }
                }
                if (sub.hasUnSaturatedFlag) {
                    if (sub.atomIdxInAtomsArray[queryAtom] >= 0) {
                        MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
                        int uQ = atom.getQPropAsInt("u");
                        if (uQ == 1) {
                            if (!isUnsaturatedAtom(targetAtom)) {
                                return false;
                            }
                        }
                    }
                }
                //Only if exists atom tree prop on the query
                if (sub.smartsAtomTrees != null &&
                        sub.atomIdxInAtomsArray[queryAtom] != -1 &&
                        sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] != null) {
                    SimpleNode node = sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]];
                    return SmartsAtomMatcher.evaluateSmartsAtomTree(sub, node, queryAtom, this,
                            targetAtom);
                }
                // The target needs at least as many lone pairs as the query atom.
                if (sub.hasLP && sub.lPCount[queryAtom] > lPCount[targetAtom]) {
                    return false;
                }
            } // END if hasQueryProperty
            return true;
        }
    }

    /**
     * In exact mode stored valences must agree; when they differ, valences are read from the
     * atoms, with 1 for an added hydrogen, and compared again. Otherwise only a query valence set
     * under valence matching is compared with the target's.
     */
    boolean compareValence(int queryAtom, int targetAtom) {
        if (optIsExactQueryAtomMatching) {
            int valQ = -1, valT = -1;
            if (sub.hasValenceData()) {
                valQ = sub.valence[queryAtom];
            }
            if (hasValenceData()) {
                valT = valence[targetAtom];
            }
            if (valQ != valT) {
                    MolAtom qAtom = sub.getAtom(queryAtom);
                    
                    if (qAtom != null) {
                            valQ = qAtom.getValence();
                    } else {
                            valQ = 1;
                    }
                    
                    MolAtom tAtom = getAtom(targetAtom);
                    
                    if (tAtom != null) {
                            valT = tAtom.getValence();
                    } else {
                            valT = 1;
                    }
                    
                    if (valQ != valT) {
                            return false;
                    }
            }
        } // end exact matching mode
        else {
            /* valence check is skipped when the query valence is not set (-1) */
            if (searchOptions.isValenceMatching() && sub.hasValenceData() &&
                    sub.valence[queryAtom] != -1 &&
                    valence[targetAtom] != sub.valence[queryAtom]) {
                return false;
            }
        }
        return true;
    }

    /**
      *
      * @return true if has valence data
      */
    boolean hasValenceData() {
        return valenceLength > 0;
    }

    /**
     * -1 in the query means no X property on that atom.
     */
    protected boolean isConnectionOK(int queryAtom, int targetAtom) {
        return sub.connection[queryAtom] == -1 ||
                connection[targetAtom] == sub.connection[queryAtom];
    }

    /** Checks the hydrogen count of the target atom against the query
            hydrogen count and its relation (61: equal, 62: at least).
                @return TRUE if valid*/
    protected boolean isHydrogenOK(int queryAtom, int targetAtom) {
        return sub.hydrogen[queryAtom] == -1 ||
                (sub.hydrogenGreaterRelation[queryAtom] == 61 &&
                  hcount[targetAtom] == sub.hydrogen[queryAtom]) ||
                (sub.hydrogenGreaterRelation[queryAtom] == 62 &&
                  hcount[targetAtom] >= sub.hydrogen[queryAtom]);
    }

    /** Compares the ring bond count of the query atom with the target atom */
    protected boolean isRingBondCountOk(int queryAtom, int targetAtom) {
        // Query 4 means at least 4, so a target with 5 ring bonds passes and one with 3 fails.
        // Values from 1000 on demand the exact count after subtracting 1000, so 1000 asks for
        // none.
        if ( sub.ringBondCount[queryAtom] == -1) {
            return true;
        }
        int actRbQ = sub.ringBondCount[queryAtom];
        int actRbT = ringBondCount[targetAtom];
        // values from 1000 on require an exact count
        if (actRbQ >= 1000) {
            actRbQ -= 1000;
            return actRbQ == actRbT;
        }
        if (actRbQ > 4) {
            actRbQ = 4;
        }
        return (actRbQ == 4 && actRbT >= 4) || actRbQ == actRbT;
    }

    /**
      * Substitution count matching
      * @param qInd query atom index
      * @param tInd target atom index, if -1 tSubstCount is used
      * @param tSubstCount target atom substitution count, used if tInd is -1
      * @return true if atom substitution counts match
      */
    protected boolean isSubstCountOK(int qInd, int tInd, int tSubstCount) {
        // Exact mode compares stored values, -1 standing for a missing side. Otherwise a range
        // value is decoded: 1002001 allows at most 2 substituents and at least 1. A plain value
        // must match, a target count above 6 being read as 6 when the query says 6.
        if (optIsExactQueryAtomMatching) {
            int qSubstCount = -1;
            if (sub.substCountLength > 0) {
                qSubstCount = sub.substCount[qInd];
            }
            if (substCountLength > 0 && tInd != -1) {
                tSubstCount = substCount[tInd];
            }
            if (qSubstCount != tSubstCount) {
                return false;
            }
        } else {
            if (sub.substCountLength > 0 && sub.substCount[qInd] != -1) {
                tSubstCount =
                        tInd != -1 ? substCount[tInd] : tSubstCount;
                if (sub.substCount[qInd] >= 1000000) {
                    // encoded range: maximum count and how many of them may be hydrogen
                    int value = sub.substCount[qInd] -
                            1000000;
                    int qSubst = value / 1000;
                    int qCanBeH = value % 1000;
                    if (tSubstCount > qSubst) {
                        return false;
                    }
                    if (tSubstCount < qSubst - qCanBeH) {
                        return false;
                    }
                } else {
                      int qSubst = sub.substCount[qInd];
                      if (qSubst == 6 && tSubstCount > 6) {
                          tSubstCount = 6;
                      }
                      if (qSubst != tSubstCount) {
                          return false;
                      }
                }
            }
        }
        return true;
    }

    /**
     * -1 in the query means no D property.
     */
    protected boolean isExplConnectionCountOk(int queryAtom, int targetAtom) {
        return sub.explConnection[queryAtom] == -1 ||
                sub.explConnection[queryAtom] == explConnection[targetAtom];
    }

    /** returns the number of bonds explicitly added to the molecule.
            It is independent of the number of hydrogen calculated by the algorithm
                @return int */
    int getExplicitBondCount(int targetAtom) {
        int edgeCount;
        int atomsIdx = atomIdxInAtomsArray[targetAtom];
        if (atomsIdx < 0) {
            edgeCount = 0; // hydrogen (not found in atomIdxInAtomsArray)
        } else {
            edgeCount = atoms[atomsIdx].getBondCount();
        }
        return edgeCount;
    }

    /**
      * It gets MolAtom from sss stored atoms of molecule
      * @param atom search atom index
      * @return the atom, or null if it has none
      */
    private MolAtom getAtom(int atom) {
        // Null for indexes past the array and for added hydrogens.
        if (atom < atomIdxInAtomsArrayLength) {
            int atomsIdx = atomIdxInAtomsArray[atom];
            if (atomsIdx != -1) {
                return atoms[atomsIdx];
            }
        }
        return null; //implicit hydrogen
    }

    /** Checks whether the target atom has a double, triple or aromatic bond.
      *  Used for query atoms with unsaturated flag = 1.
      */
    protected boolean isUnsaturatedAtom(int targetAtom) {
        // Reads the molecule bonds, so added hydrogen targets return false.
        if (atomIdxInAtomsArray[targetAtom] >= 0) {
            MolAtom atom = atoms[atomIdxInAtomsArray[targetAtom]];
            int bondCount = atom.getBondCount();
            for (int i = 0; i < bondCount; i++) {
                int type = atom.getBond(i).getType();
                if (type == 2 || type == 3 || type == 4) { // double, triple, aromatic
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Checks type, aromaticity, isotope, charge, radical, query properties, tetrahedral stereo,
     * hybridization and comparators in that order, returning at the first failure; failures of
     * diagonal pairs go to the duplicate logger. For isotope and charge a query value of 0 matches
     * anything unless the option is 1, which demands equality, and option 2 skips the check.
     */
    protected boolean compareAtoms(int queryAtom, int targetAtom) throws SearchException {
        exactIsotopeFailed = false;

        // check atom type
        if (!compareAtomTypes(queryAtom, targetAtom)) {
            if (queryAtom == targetAtom)
                duplicateLogger.finer("Atom type comparison failed.");
            return false;
        }

        // aromaticity check
        if (!compareAromaticity(queryAtom, targetAtom)) {
            if (queryAtom == targetAtom)
                duplicateLogger.finer("Aromaticity comparison failed.");
            return false;
        }


        // check isotope
        if (optIsotopeMatching != 2) {
            if (sub.isotope[queryAtom] != isotope[targetAtom]) {
                if (optIsotopeMatching == 1 || 0 != sub.isotope[queryAtom]) {
                    // With option 1, a query isotope of 0 on an atom with a SMARTS tree does not
                    // fail at once; the flag makes the pair fail after the remaining checks.
                    if (sub.isotope[queryAtom] == 0 &&
                            optIsotopeMatching == 1 &&
                            sub.smartsAtomTrees != null &&
                            sub.smartsAtomTrees[queryAtom] != null) {
                        exactIsotopeFailed = true;
                    } else {
                        if (queryAtom == targetAtom)
                            duplicateLogger.finer("Isotope comparison failed.");
                        return false;
                    }
                }
            }
        }

        // Charge matching
        if (optChargeMatching != 2) { // do not check it if charge matching is set to ignore
            if (sub.acharge[queryAtom] != acharge[targetAtom]) {
                if (optChargeMatching == 1 || 0 != sub.acharge[queryAtom]) {
                    if (queryAtom == targetAtom)
                        duplicateLogger.finer("Charge comparison failed for atom.");
                    return false;
                }
            }
        }

        // Radical matching
        if (optRadicalMatching == 0) {
            // a query radical of 2 also matches the target radicals 6 and 10
            if (sub.radical[queryAtom] != 0 && sub.radical[queryAtom] != radical[targetAtom]) {
                if (sub.radical[queryAtom] == 2) {
                    if (radical[targetAtom] != 6 &&
                            radical[targetAtom] != 10) {
                        return false;
                    }
                } else {
                    return false;
                }
            }
        } else if (optRadicalMatching == 1) {
            // Option 1 needs equal radicals; other values skip the check.
            if (sub.radical[queryAtom] != radical[targetAtom]) { //if both value is 0, then it will continue
                return false;
            }
        }

        if (!compareAtomQueryProperties(queryAtom, targetAtom)) {
            if (queryAtom == targetAtom)
                duplicateLogger.finer("Atom query property comparison.");
            return false;
        }

        // A query atom with specified stereo rejects a target without stereo, except at
        // multivalent targets or in stereo model 1. Exact stereo matching also rejects differing
        // stereo values when the query atom has enough bonds; in model 1 only a stereo-free query
        // atom against a target with positive parity fails there.
        if (isTetrahedralStereoSearch) {
            if (0 != sub.atomStereo[queryAtom]) {
                if ((sub.parity[queryAtom] & StereoConstants.PARITY_UNSPEC) == 0) {
                    if (0 == atomStereo[targetAtom] && !multiValentV[targetAtom]) {
                        if (searchOptions.getStereoModel() != 1) {
                            if (queryAtom == targetAtom)
                                duplicateLogger.finer("Stereo doesn't match to non-stereo.");
                            return false;
                        }
                    }
                }
            }
            if (optIsExactStereoMatching) {
                if (sub.hasEnoughBondsForStereo(queryAtom)) {
                    if (!multiValentV[targetAtom] && sub.atomStereo[queryAtom] != atomStereo[targetAtom]) {
                        if (searchOptions.getStereoModel() != 1) {
                            if (queryAtom == targetAtom)
                                duplicateLogger.finer("Exact stereo matching failed.");
                            return false;
                        } else { // if an atom in the query has no stereo, then the target atom must have no stereo
                            if (0 == sub.atomStereo[queryAtom]) {
                                if (0 < getGParityValue(targetAtom)) {
                                    if (queryAtom == targetAtom)
                                        duplicateLogger.finer("Exact stereo matching failed.");
                                    return false;
                                }
                            }
                        }
                    }
                }
            }
        }


        // Deferred isotope failure from above.
        if (exactIsotopeFailed)
            return false;

        if (optCheckSpHyb) {
            if (!checkSpHyb(queryAtom, targetAtom))
                return false;
        }

        // Comparators run last, so they see only pairs that passed the built-in checks.
        if (usedMolComparators != null) {
            int mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; ++i) {
                MolComparator mc = usedMolComparators.get(i);
                if (!mc.compareAtoms(queryAtom, targetAtom)) {
                    logComparatorFailure(queryAtom, targetAtom, mc);
                    return false;
                }
            }
        }

        if (optHasUserComparators) {
            for (int i = userDefinedComparators.length - 1; i >= 0; --i) {
                if (!userDefinedComparators[i].compareAtoms(queryAtom, targetAtom)) {
                    logComparatorFailure(queryAtom, targetAtom, userDefinedComparators[i]);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Logs the failing comparator's class for diagonal pairs.
     */
    private void logComparatorFailure(int queryAtom, int targetAtom, MolComparator mc) {
        if (queryAtom == targetAtom && duplicateLogger.isLoggable(Level.FINER))
            duplicateLogger.finer("Comparison by " + mc.getClass().getName() + " failed.");
    }

    /**
     * Returns with whether the atom has enough bonds to handle stereo information of the atom.
     * It returns false if the atom has a triple bond; otherwise it needs at least two non-hydrogen
     * ligands if it has a double bond and at least three otherwise.
     */
    private boolean hasEnoughBondsForStereo(int queryAtom) {
        // Counts the neighbours among the atom's slots that are not plain hydrogens: a carbon with
        // a double bond, one heavy neighbour and one plain hydrogen has 2 and passes.
        int bNum = abonds[queryAtom];

        if (bNum < 2) {
            return false;
        }

        boolean hasDoubleBond = false;
        int nonHLigands = 0;
        int b = bondidx[queryAtom];
        for (int i = 0; i < bNum; i++) {
            switch (btyp[b + i]) {
                case 3:
                    return false;
                case 2:
                    hasDoubleBond = true;
                    break;
            }
            if (!isPlainH(bto[b + i])) {
                nonHLigands++;
            }
        }

        if (hasDoubleBond) {
            return nonHLigands >= 2;
        } else {
            return nonHLigands >= 3;
        }
    }

    /**
     * Checks type, then double bond stereo when both slots are double, then topology and SMARTS
     * trees, then comparators. In non-exact mode a SMARTS bond tree, when present, decides the
     * result and comparators are not consulted; in exact mode topologies must be equal and trees
     * are compared structurally.
     */
    protected final boolean compareBonds(int queryBond, int targetBond) throws SearchException {
        if (!compareBondType(queryBond, targetBond)) {
            return false;
        }

        if (isDoubleBondStereoSearch && 2 == sub.btyp[queryBond]
                && 2 == btyp[targetBond]) {

            if (!compareCT(queryBond, targetBond)) {
                return false;
            }
        }

        //test exact bond values
        if (!optIsExactBondMatching) {
            // non exact 
            //if necessary check bond topology
            if (sub.bondTopology != null && sub.bondTopology[queryBond] != 0) {
                // Topology checks use the target's ring classifier on molecule indexes; an added
                // hydrogen end fails a ring requirement and passes a chain one.
                int qTopology = sub.bondTopology[queryBond];
                int at1 = atomIdxInAtomsArray[bto[targetBond]];
                int at2 = atomIdxInAtomsArray[bFrom[targetBond]];

                // ring bond required
                if (qTopology == 1024) {
                    if (at1 == -1 || at2 == -1 || !targetRingClassifier.isRingBond(at1, at2)) {
                        return false;
                    }
                }

                // chain bond required
                if (qTopology == 2048) {
                    if (at1 != -1 && at2 != -1 && targetRingClassifier.isRingBond(at1, at2)) {
                        return false;
                    }
                }
            }

            //test smarts query bonds
            if (sub.smartsBondTrees != null && sub.smartsBondTrees[queryBond] != null) {
                return SmartsBondMatcher.evaluateSmartsBondTree(sub, sub.smartsBondTrees[queryBond],
                        queryBond, this, targetBond);
            }

        } else {
            // if exact bond matching
            int qTopology = 0;
            int tTopology = 0;
            if (sub.bondTopology != null) {
                qTopology = sub.bondTopology[queryBond];
            }
            if (bondTopology != null) {
                tTopology = bondTopology[targetBond];
            }
            if (qTopology != tTopology) {
                return false;
            }

            if (sub.smartsBondTrees != null && sub.smartsBondTrees[queryBond] != null) {
                if (smartsBondTrees == null || smartsBondTrees[targetBond] == null) {
                    return false;
                }
                return SimpleNode.compareSMARTSBondTrees(sub.smartsBondTrees[queryBond], smartsBondTrees[targetBond]);
            }
        }

        if (usedMolComparators != null) {
            int mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; ++i) {
                MolComparator mc = usedMolComparators.get(i);
                if (!mc.compareBonds(queryBond, targetBond)) {
                    return false;
                }
            }
        }

        if (optHasUserComparators) {
            for (int i = userDefinedComparators.length - 1; i >= 0; --i) {
                if (!userDefinedComparators[i].compareBonds(queryBond, targetBond)) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * SearchUtil decides bond type compatibility, strictly in exact bond matching.
     */
    protected boolean compareBondType(int queryBond, int targetBond) {
        //test bond types
        return SearchUtil.areMatchingBondTypes(sub.btyp[queryBond], btyp[targetBond], optIsExactBondMatching);
    }

    /**
     * In stereo model 1 a mismatch on a target bond marked symmetric still passes.
     */
    protected boolean compareCT(int queryBond, int targetBond) {
        boolean cct = compareCT0(queryBond, targetBond);

        if (!cct && searchOptions.getStereoModel() == 1) {
            if (isSymmetrical != null) {
                if (isSymmetrical[targetBond]) {
                    return true;
                }
            }
        }

        return cct;
    }

    /**
     * Matching mode 2 skips geometry. Without query records the bond passes, except in exact
     * stereo matching where a target with records fails when both query ends have enough bonds.
     * Otherwise every query record of this bond needs a target record of the same bond with a
     * matching type whose neighbours are mapped to the query neighbours in either order.
     */
    protected boolean compareCT0(int queryBond, int targetBond) {
        //test CT values
        //The compare uses the q<->t atom matchings obtained by atom comparison

        if (searchOptions.getDoubleBondStereoMatchingMode() == 2) {
            return true;
        }

        //get the ctirecs for bonds
        int qCTIPos = sub.findCTIRecs(queryBond);
        int tCTIPos = this.findCTIRecs(targetBond);

        if (qCTIPos == -1) {
            //no stereo info in query
            if (!optIsExactStereoMatching) {
                return true;
            }
            int qFrom = sub.bFrom[queryBond];
            int qTo = sub.bto[queryBond];
            if (!sub.hasEnoughBondsForStereo(qFrom) || !sub.hasEnoughBondsForStereo(qTo)) {
                return true;
            }

            return tCTIPos == -1;
        }

        if (qCTIPos != -1 && tCTIPos == -1) {
            //stereo info only in query: accepted only at multivalent target atoms
            return multiValentVCisT[bto[targetBond]] || multiValentVCisT[bFrom[targetBond]];
        }

        //search for a matching record
        int qi;
        // Records of one bond are contiguous from the position findCTIRecs returns, so the loop
        // ends at the first record of another bond.
        for (qi = qCTIPos; qi < sub.ctiRecordsLength; qi++) {
            //compare two cti records
            //find ctistuff for same bonds

            if (sub.ctiRecords[qi * 4 + 0] != queryBond) {
                break;
            }

            int qT = sub.ctiRecords[qi * 4 + 3];
            int qA1 = sub.ctiRecords[qi * 4 + 1];
            int qA2 = sub.ctiRecords[qi * 4 + 2];

            boolean found = false;
            int ti;
            for (ti = tCTIPos; ti < this.ctiRecordsLength; ti++) {
                if (ctiRecords[ti * 4 + 0] != targetBond) {
                    break;
                }

                int tT = ctiRecords[ti * 4 + 3];
                int tA1 = ctiRecords[ti * 4 + 1];
                int tA2 = ctiRecords[ti * 4 + 2];

                if (areMatchingCTITypes(qT, tT)) {
                    // now check map
                    if ((map.getMap(qA1, tA1) &&
                            map.getMap(qA2, tA2))
                            ||
                            (map.getMap(qA1, tA2) &&
                                    map.getMap(qA2, tA1))) {
                        found = true;
                        break;
                    }
                }

            }
            if (!found) {
                return false;
            }
        }
        return true;

    }

    /**
     * Types 0 and 192 read as 448 on both sides. Exact stereo matching needs equal types.
     * Otherwise a target -1 or a query with both 192 bits matches anything; a target with the 256
     * bit or both 192 bits matches only a query with the 256 bit; other types must agree in their
     * 192 bits. Query 128 fails against target 64 and passes against 128.
     */
    final boolean areMatchingCTITypes(int qtype, int stype) {
        if (qtype == 0 || qtype == 192) {
            qtype = 448;
        }
        if (stype == 0 || stype == 192) {
            stype = 448;
        }

        if (optIsExactStereoMatching) {
            return qtype == stype; //query CTI must be equal to target
        }

        if (stype == -1) {
            return true;
        }

        if ((qtype & 192) == 192) {
            return true;
        }


        boolean sUnspec = ((stype & 256) > 0) || ((stype & 192) == 192);
        if (((qtype & 256) > 0) && sUnspec) {
            return true;
        }
        if (((qtype & 256) == 0) && sUnspec) {
            return false;
        }


        qtype = qtype & 192;
        stype = stype & 192;

        return stype == qtype;
    }

    /**
     * Binary search for the first record of the given bond, keeping low below it and high at or
     * above it; returns that record number or -1. For record bonds {2, 2, 5, 5, 8} and bond 5 the
     * loop ends with low 1 and high 2, returning 2.
     */
    protected final int findCTIRecs(int bondIndex) {
        //binary search for cti records according to bond index

        int high = ctiRecordsLength;
        int low = -1;

        while (high - low > 1) {
            int probe = (high + low) / 2;
            if (ctiRecords[probe * 4 + 0] < bondIndex) {
                low = probe;
            } else {
                high = probe;
            }
        }

        if (high != ctiRecordsLength) {
            if (ctiRecords[high * 4 + 0] == bondIndex) {
                return high;
            }
        }

        return -1;
    }

    /**
     * Compares neighbour and hydrogen counts. list counts query neighbours that are not hydrogens
     * but could match one, which loosens the bounds by that many. Perfect search needs equal heavy
     * degrees and, for elements 1 to 109, equal hydrogen counts net of list; full fragment search
     * forbids extra target neighbours; otherwise the query may not need more than the target has.
     */
    protected boolean compareHydrogens(int queryAtom, int targetAtom) {
        // check number of non-hydrogen neighbours
        int list = 0;
        if (!optIsExactQueryAtomMatching) {
            for (int b = 0; b < sub.abonds[queryAtom]; b++) {
                int atomIndex = sub.bto[sub.bondidx[queryAtom] + b];
                int atype = sub.matom[atomIndex];
                if ((atype != 1) && (sub.canMatchToH(atomIndex, false))) {
                    list++;
                }
            }
        }

        int queryNonHConnection = sub.abonds[queryAtom];
        //H neighbours are subtracted unless init mode is 0 without special hydrogens
        if (sub.initMode != INITMODE_SPECIAL_HYDROGENS_ONLY || sub.hasSpecialHToHandle) {
            for (int b = 0; b < sub.abonds[queryAtom]; b++) {
                if (sub.matom[sub.bto[sub.bondidx[queryAtom] + b]] == 1) {
                    queryNonHConnection--;
                }
            }
        }

        int targetNonHConnection = abonds[targetAtom];
        //H neighbours are subtracted unless init mode is 0 without special hydrogens
        if (initMode != INITMODE_SPECIAL_HYDROGENS_ONLY || hasSpecialHToHandle) {
            for (int b = 0; b < abonds[targetAtom]; b++) {
                if (matom[bto[bondidx[targetAtom] + b]] == 1) {
                    targetNonHConnection--;
                }
            }
        }


        if (optIsPerfectSearch) {
            if (queryNonHConnection != targetNonHConnection) {
                if (queryAtom == targetAtom)
                    duplicateLogger.finer("Query and target has different non-H connections.");
                return false;
            }
        } else {
            if (searchOptions.isFullFragment()) {
                if (targetNonHConnection > queryNonHConnection) {
                    return false;
                }
            }
        }

        if (queryNonHConnection - list > targetNonHConnection) {
            return false;
        }

        //get the number of hydrogen connections
        int queryHCount;
        if (sub.hydrogensLength > 0) {
            if (optIsPerfectSearch) {
                queryHCount = sub.hcount[queryAtom];
            } else {
                // In non-perfect search only explicit hidden hydrogens (non-negative records)
                // count on the query side, so implicit hydrogens demand nothing.
                queryHCount = 0;
                for (int b = 0; b < sub.hcount[queryAtom]; b++) {
                    if (sub.hydrogens[sub.hidx[queryAtom] + b] >= 0) {
                        queryHCount++;
                    }
                }
            }
        } else {
            // Without hidden hydrogen records the count is the number of hydrogen neighbour slots.
            queryHCount = sub.abonds[queryAtom] - queryNonHConnection;
        }

        int targetHCount;
        if (hydrogensLength > 0) {
            targetHCount = hcount[targetAtom];
        } else {
            targetHCount = abonds[targetAtom] - targetNonHConnection;
        }

        if (searchOptions.getImplicitHMatching() == 3) {// implicit H matching is ignored
            return true;
        }

        // A query atom whose hydrogen count comes to 2 with list 0 needs exactly 2 target
        // hydrogens in perfect search and at least 2 otherwise.
        if (optIsPerfectSearch && sub.matom[queryAtom] > 0 &&
                sub.matom[queryAtom] <= 109) {
            if (queryHCount - list != targetHCount) {
                if (queryAtom == targetAtom)
                    duplicateLogger.finer("Query and target has different hydrogen connections.");
                return false;
            }
        } else {
            if (queryHCount - list > targetHCount) {
                return false;
            }
        }

        return true;
    }

    /**
     * For a query atom in group type 2 or 3, the first member matched (-1) passes and later
     * members must match in the same direction as the previous member did, 0 forward and 1
     * reverse. Other atoms must match forward and both sides must agree on being absolute. A
     * neighbour set that cannot be evaluated yet passes.
     */
    private final boolean compareEnhParities(int i, int j, int prevInGroupMatchingType) {
        if (sub.hasAtomStereo && (2 == sub.stereoGroupType[i] || 3 == sub.stereoGroupType[i])) {
            if (-1 == prevInGroupMatchingType) {
                return true;
            } else {
                if (0 == prevInGroupMatchingType) {
                    try {
                        return sub.parity[i] == parity[j] == equalParities(i, j);
                    } catch (ParityCannotBeEvaluatedYetException ex) {
                        return true;
                    }
                } else {
                    try {
                        return sub.parity[i] == parity[j] != equalParities(i, j);
                    } catch (ParityCannotBeEvaluatedYetException ex) {
                        return true;
                    }
                }
            }
        }

        try {
            boolean isQAtomABS = searchOptions.isQueryAbsoluteStereo() || this.getQuery().isAbsStereo() ||
                    (sub.hasAtomStereo && sub.stereoGroupType[i] == 1);
            boolean isTAtomABS = searchOptions.isTargetAbsoluteStereo() || this.getTarget().isAbsStereo() ||
                    (hasAtomStereo && stereoGroupType[j] == 1);
            return sub.parity[i] == parity[j] == equalParities(i, j) && isQAtomABS == isTAtomABS;
        } catch (ParityCannotBeEvaluatedYetException ex) {
            return true;
        }
    }

    /**
     * Returns 0 when the parities agree under the neighbour mapping, 1 when they are reversed, and
     * -1 when either side has stereo value 64 or the neighbours are not all mapped.
     */
    private final int getMatchingTypeForwardOrReverse(int i, int j) {
        int rv = -1;
        try {
            if (sub.atomStereo[i] == 64 || atomStereo[j] == 64) {
                // non-forward or reverse --> -1 is the default value of rv
            } else {
                if (sub.parity[i] == parity[j] == equalParities(i, j)) {
                    rv = 0; //should match forward to forward
                } else {
                    rv = 1; //should match reverse to forward
                }
            }
        } catch (ParityCannotBeEvaluatedYetException ex) {
            rv = -1; // means match in all cases
        }
        return rv;
    }

    /**
     * Reads group types as labels; a label of 0 with stereo value 32 counts as 1. The pair is then
     * looked up in enhStereoMatching.
     */
    final boolean compareEnhLabels(int i, int j) {
        int enhLabelI;
        if (sub.hasAtomStereo) {
            enhLabelI = sub.stereoGroupType[i];
        } else {
            enhLabelI = 0;
        }
        //if relative label, but has atom stereo, then considered as an absolute atom stereo
        if (0 == enhLabelI && 32 == sub.atomStereo[i]) {
            enhLabelI = 1;
        }

        int enhLabelJ;
        if (hasAtomStereo) {
            enhLabelJ = stereoGroupType[j];
        } else {
            enhLabelJ = 0;
        }
        //if relative label, but has atom stereo, then considered as an absolute atom stereo
        if (0 == enhLabelJ && 32 == atomStereo[j]) {
            enhLabelJ = 1;
        }

        return enhStereoMatching[enhLabelI][enhLabelJ];
    }

    /**
     * A failed comparison is still accepted in stereo model 1 when the target's molecule parity is
     * 0, and at multivalent target atoms.
     */
    protected boolean compareChiralities(int q, int t) {
        boolean cc = compareChiralities0(q, t);

        if (!cc) {
            if (searchOptions.getStereoModel() == 1) {
                int gp = getGParityValue(t);
                if (gp == 0) {
                    cc = true;
                }
            }
            if (!cc && multiValentV[t]) {
                cc = true;
            }
        }

        return cc;
    }

    /**
     * Caches molecule parity per target search atom; added hydrogens return -2 without caching.
     */
    private int getGParityValue(int t) {
        if (gParity == null) {
            gParity = ArrayTools.initArray(gParity, matomLength, -1);
        }

        int gp = gParity[t];
        if (gp == -1) {
            int origT = atomIdxInAtomsArray[t];
            if (origT == -1) {
                gp = -2;
            } else {
                gp = molecule.getParity(origT);
                gParity[t] = gp;
            }
        }
        return gp;
    }

    /**
     * Exact stereo: the ignore option may skip the check; stereo value 32 needs equal group type,
     * group membership consistent with already matched members both ways, the same parity bit 4
     * and compatible enhanced parities; other values must be equal unless the query atom has too
     * few bonds. Otherwise no query stereo passes, 64 or search type 3 need any target stereo,
     * parity with bit 4 compares the other bits under the neighbour order, and the rest need
     * target stereo 32, compatible labels and parities.
     */
    final boolean compareChiralities0(int i, int j) {
        int prevInGroupMatchingType = -1;

        int q = sub.parity[i];
        int t = parity[j];
        int qs = sub.atomStereo[i];
        int ts = atomStereo[j];

        if (optIsExactStereoMatching) {

            if (searchOptions.ignoreChiralityForAtoms != null && searchOptions.ignoreChiralityForAtoms.contains(idxAtomInMatomArray[i])) {
                return true;
            }

            if (qs == 32) {
                if (sub.hasAtomStereo) {
                    if ((sub.stereoGroupType[i] != 0 && !hasAtomStereo) ||
                            (sub.stereoGroupType[i] != stereoGroupType[j])) {
                        return false;
                    }
                }

                //check the previous member of the query stereo group if it is already matched
                if (sub.hasAtomStereo && sub.prevIndexInStereoGroup[i] != -1) {

                    // idx is one past the mapped target, so the previous group member's target is
                    // idx minus 1.
                    int jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1; //prevIndexInStereoGroup works on mapped array

                    if (hasAtomStereo &&
                            ((stereoGroupType[jGroupMember] != stereoGroupType[j]) ||
                                    (stereoGroupNumber[jGroupMember] != stereoGroupNumber[j]))) {
                        return false;
                    }

                    prevInGroupMatchingType = getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i], jGroupMember);
                }

                // Reverse check: finds which query atom was mapped to the target's previous group
                // member and requires it to share this query atom's group.
                if (hasAtomStereo && prevIndexInStereoGroup[j] != -1) {
                    int iGroupMember = -1;
                    for (int k = 0; k < depth; k++) {
                        if (idx[k] - 1 == prevIndexInStereoGroup[j]) {
                            iGroupMember = k;
                            break;
                        }
                    }
                    if (sub.hasAtomStereo && -1 != iGroupMember &&
                            ((sub.stereoGroupType[iGroupMember] != sub.stereoGroupType[i]) ||
                                    (sub.stereoGroupNumber[iGroupMember] != sub.stereoGroupNumber[i]))) {
                        return false;
                    }
                }

                return ts == 32 &&
                        (q & 4) == (t & 4) &&
                        compareEnhParities(i, j, prevInGroupMatchingType);
            }
            return qs == ts || !sub.hasEnoughBondsForStereo(i);
        }


        switch (qs) {
            case 0:// no stereo in query
                return true;

            case 64:
                return ts != 0;

            default:
                if (searchOptions.getStereoSearchType() == 3) {
                    return ts != 0;
                } else {
                    if ((q & 4) != 0) {
                        try {
                            // With bit 4 set only target stereo 32 is compared; the remaining
                            // parity bits must agree exactly when the neighbour orders have the
                            // same parity class.
                            return ts != 32 ||
                                    (q & (~4)) == (t & (~4)) == equalParities(i, j);
                        } catch (ParityCannotBeEvaluatedYetException ex) {
                            return true;
                        }
                    }

                    //check the previous member of the query stereo group if it is already matched
                    if (sub.hasAtomStereo && sub.prevIndexInStereoGroup[i] != -1) {
                        int jGroupMember = idx[sub.prevIndexInStereoGroup[i]] - 1; //prevIndexInStereoGroup works on mapped array

                        if (hasAtomStereo &&
                                ((stereoGroupType[jGroupMember] != stereoGroupType[j]) ||
                                        (stereoGroupNumber[jGroupMember] != stereoGroupNumber[j]))) {
                            return false;
                        }

                        prevInGroupMatchingType = getMatchingTypeForwardOrReverse(sub.prevIndexInStereoGroup[i], jGroupMember);
                    }

                    return ts == 32 && compareEnhLabels(i, j) &&
                            compareEnhParities(i, j, prevInGroupMatchingType);
                }
        }
    }

    /**
     * Thrown when a chiral atom's neighbours are not all mapped yet; callers treat the comparison
     * as passed.
     */
    protected class ParityCannotBeEvaluatedYetException extends Exception {
        ParityCannotBeEvaluatedYetException() {
            super();
        }

        ParityCannotBeEvaluatedYetException(String message) {
            super(message);
        }
    }

    /**
     * Fills both chneib arrays through setChiralNeighbors and asks MolAtom whether the two
     * neighbour orders have the same parity class.
     */
    private final boolean equalParities(int i, int t) throws ParityCannotBeEvaluatedYetException {
        if (setChiralNeighbors(i)) {
            return MolAtom.isSameParityClass(sub.chneib[0], sub.chneib[1], sub.chneib[2], sub.chneib[3],
                    this.chneib[0], this.chneib[1], this.chneib[2], this.chneib[3]);
        } else {
            throw new ParityCannotBeEvaluatedYetException();
        }
    }

    /**
     * Checks every chiral query atom whose last neighbour is query atom d, while d is being
     * assigned. idx[depth] is raised by one for the duration so the candidate counts as mapped,
     * since idx stores one past the target, and restored before returning.
     */
    protected boolean testChiralityInTheMiddle(int d) {
        if (!optIsExactStereoMatching && !sub.hasAtomStereo) {
            return true;
        }
        if (!isTetrahedralStereoSearch) {
            return true;
        }
        int index = ArrayTools.binarySearchForFirst(sub.chiralAtomWaitsFor, d, 0, sub.chiralAtomsLenght - 1);
        if (index >= 0) {
            idx[depth]++;
            //LO: chirality can be only checked when the first waiting atom processed.
            for (; index < sub.chiralAtomsLenght; index++) {
                if (sub.chiralAtomWaitsFor[index] == d) {
                    int chiralAtom = sub.chiralAtoms[index];
                    if (!compareChiralities(chiralAtom, idx[chiralAtom] - 1)) {
                        idx[depth]--;
                        return false;
                    }
                } else {
                    break;
                }
            }
            idx[depth]--;
        }
        return true;
    }

    /**
     * This method checks the correctness of the actual hit: component grouping, chirality, stereo groups
     * and the comparators are tested against the previously mapped atoms.
     * @return false we can cut off this search branch
     * 			true otherwise
     */
    protected boolean isCompatibleIdx(int d) {
        // Checks the candidate idx[d] against earlier assignments: query atoms with the same c
        // group must land in the same target fragment and different groups in different fragments;
        // in exhaustive mode one query component maps into one target component; chirality waiting
        // on d is tested; exact stereo keeps distinct query groups apart; comparators see the
        // partial hit with idx[d] raised by one for the call.
        int idx_d = 0;
        int compDT = 0, compIT = 0;
        boolean foundComponent = false;
        boolean foundCLGComponent = ((sub.componentLevelGrouping==null) || (sub.componentLevelGrouping[d] == -1));

        if (d != 0) {
            idx_d = idx[d];
            // idx[d] is still the candidate itself here, while earlier depths store one past their
            // target.
            if (componentLevelGroupingLength > idx_d) {
                compDT = componentLevelGrouping[idx_d];
            } else {
                compDT = -1;
            }
            for (int i = 0; i < d; i++) {
                int idx_i = idx[i] - 1;

                if (targetInit.isComponentNumberNeeded && !foundCLGComponent) {
                    if (componentLevelGroupingLength > idx_i) {
                        compIT = componentLevelGrouping[idx_i];
                    } else {
                        compIT = -1;
                    }
                    if (sub.componentLevelGrouping[d] == sub.componentLevelGrouping[i]) {
                        if (compIT != compDT) {
                            return false;
                        } else {
                            foundCLGComponent = true;
                        }
                    }
                    if ((sub.componentLevelGrouping[d] != sub.componentLevelGrouping[i])
                            && ((sub.componentLevelGrouping[i] != -1) && (sub.componentLevelGrouping[d] != -1))) {
                        if (compDT == compIT) {
                            return false;
                        }
                    }
                }

                if (!isFastSearch && !foundComponent && (sub.component[d] == sub.component[i])) {
                    if (component[idx_d] != component[idx_i]) {
                        return false;
                    } else {
                        foundComponent = true;
                    }
                }
            }
            // if this query atom is in the middle of a chirality compare -> test partial chirality
            if (!testChiralityInTheMiddle(d)) {
                return false;
            }
            if (hasAtomStereo && optIsExactStereoMatching) {
                if ((sub.hasAtomStereo) && (sub.stereoGroupNumber[d] != -1)) {
                    int qSGNd = sub.stereoGroupNumber[d];
                    int qSGTd = sub.stereoGroupType[d];
                    for (int i = 0; i < d; i++) {
                        if ((sub.stereoGroupType[i] == qSGTd) && (sub.stereoGroupNumber[i] != qSGNd)) {
                            int idx_i = idx[i] - 1;
                            if (stereoGroupNumber[idx_i] == stereoGroupNumber[idx_d]) {
                                return false;
                            }
                        }
                    }
                }
            }
            if (usedMolComparators != null) {
                idx[d]++;
                int mcNo = usedMolComparators.size();
                for (int i=0;i<mcNo;i++) {
                    MolComparator mc = usedMolComparators.get(i);
                    if (!mc.compareHit(this.idx,d+1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
            if (optHasUserComparators) {
                idx[d]++;
                for (int i=userDefinedComparators.length-1;i>=0;i--) {
                    if (!userDefinedComparators[i].compareHit(this.idx,d+1)) {
                        idx[d]--;
                        return false;
                    }
                }
                idx[d]--;
            }
        }
        return true;
    }

    /**
     * This method try to find the next appropriate mapping (used in hit enumeration/next hit)
     * @return true if a new mapping is found, false otherwise
     */
    protected boolean findNextSNforThisQN(int d) {
        //LO: All inherited structureSearch classes use the same method to find new mapping.
        boolean inSearch = true;
        // Scans row d from idx[d] for a set cell that passes isCompatibleIdx, jumping with
        // getNextTrue; on success idx[d] is that target, otherwise it becomes strAtoms and false
        // is returned.
        while (inSearch) {
            if (idx[d] < strAtoms) {
                if (!map.getMap(d, idx[d]) || !isCompatibleIdx(d)) {
                    int nextTrue = map.getNextTrue(d, idx[d] + 1);
                    if (nextTrue == -1) {
                        idx[d] = strAtoms;
                    } else  {
                        idx[d] = nextTrue;
                    }
                } else {
                    //idx[d] is compatible, return true
                    return true;
                }
            } else {
                inSearch = false;
            }
        }
        //idx[d] is out of range, return false
        return false;
    }

    /**
     * This is the method of Refine part of the algorithm
     * LO: This is implementation covers for all inherited search classes.
     * @return
     * 		true, if the map has changed
     * 		false, if the map is unchanged or a query atom has no potential atom mapping left
     */
    protected boolean refine() throws SearchException {
        // Tests every remaining cell with testNode and stops early if a row becomes empty while
        // empty rows are prohibited; homology and matcher refinement follow. Each call adds about
        // one step per 500 cells: 10 query atoms at depth 0 and 60 target atoms add (600 + 250) /
        // 500 = 1.
        steps += ((qryAtoms - depth) * strAtoms + 250) / 500;
        boolean isMapChanged = false;
        IntVector queryQueue = new IntVector();
        IntVector targetQueue = new IntVector();

        for (int queryAtomInd = 0; queryAtomInd < qryAtoms; queryAtomInd++) {
            foundZeroLineInMap = true; // LO: await that there is a non-zero row in the target mapping.
            for (int targetAtomInd = map.getNextTrue(queryAtomInd, 0);
                 targetAtomInd < strAtoms && targetAtomInd != -1;
                 targetAtomInd = map.getNextTrue(queryAtomInd, targetAtomInd + 1)) {
                // Test mapping between query atom "i" and target atom "j".
                boolean isZeroed = testNode(queryAtomInd, targetAtomInd);
                isMapChanged = (isZeroed) || isMapChanged;

                if (foundZeroLineInMap && !isZeroed) {
                    foundZeroLineInMap = false;
                }
            }
            if (foundZeroLineInMap && isZeroLineProhibited) {
                /* LO: the map already changed and this direction is prohibited */
                return false;
            }
        }
        refineForNeighbours(queryQueue, targetQueue);
        isMapChanged = refineForHomologies() || isMapChanged;

        isMapChanged = refineByMatchers() || isMapChanged;
        return isMapChanged;
    }

    /**
     * Works through queued pairs from the end, retesting those still set and queuing all neighbour
     * pairs of any pair that gets cleared.
     */
    private void refineForNeighbours(IntVector queryQueue, IntVector targetQueue) throws SearchException {
        while (!queryQueue.isEmpty()) {
            int queryAtomInd = queryQueue.removeLast();
            int targetAtomInd = targetQueue.removeLast();
            if (map.getMap(queryAtomInd, targetAtomInd)) {
                boolean isZeroed = testNode(queryAtomInd, targetAtomInd);
                if (isZeroed) {
                    addNeighbourCartesian(queryAtomInd, targetAtomInd, queryQueue, targetQueue);
                }
            }
        }
    }

    /**
     * Queues every pair of a query neighbour and a target neighbour; 3 and 4 neighbours give 12
     * pairs.
     */
    private void addNeighbourCartesian(int queryAtomInd, int targetAtomInd, IntVector queryQueue, IntVector targetQueue) {
        int[] tNeigh = getNeighbours(targetAtomInd);
        int[] qNeigh = sub.getNeighbours(queryAtomInd);
        for (int qInd : qNeigh) {
            for (int tInd : tNeigh) {
                queryQueue.add(qInd); //LO: somewhat lowering performance by adding all the element.
                targetQueue.add(tInd);
            }
        }
    }

    /**
     * Calls the refine process of each molecule matcher
     * @return true, if any map changed, false otherwise
     */
    private boolean refineByMatchers() {
        // Every matcher runs, even after one reports a change.
        boolean isMapChanged = false;
        for (MoleculeMatcher matcher : moleculeMatchers) {
            isMapChanged |= matcher.refine();
        }
        return isMapChanged;
    }

    /**
     * @return
     * 		Currently returns always false
     */
    protected boolean refineForHomologies() throws SearchException {
        // Hook for homology subclasses; returns false here.
        return false;
    }

    /**
     * Hook for subclasses; does nothing here.
     */
    protected void clearAmbiguousHits() {
    }

    /**
     * True when some query row still allows target atom i.
     */
    boolean isMappable(int i) {
        for (int q = 0; q < sub.matomLength; q++) {
            if (map.getMap(q, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Query bond and target bond's atoms are mapped and bonds are compatible
     */
    protected final boolean areCompatibleBondsAndMapped(int queryBond, int targetBond) throws SearchException {
        // The query bond's far end must still be allowed on the target bond's far end before the
        // bonds themselves are compared.
        return map.getMap(sub.bto[queryBond], bto[targetBond]) && compareBonds(queryBond, targetBond);
    }

    /**
     * Go through all query atoms in the map row i
     * @param i query mol - atom index
     * @param j target mol - atom index
     * @return
     * 		true, if any map cell changed to 0
     * 		false otherwise
     */
    protected boolean testNode(int i, int j) throws SearchException {
        // Keeps query atom i on target atom j only if each query bond can take its own target bond
        // whose far ends are still allowed in the map and whose bonds match. Small degree pairs,
        // keyed as query degree * 16 + target degree, use direct checks, so 2 and 3 bonds give 35;
        // others use backtracking over bond slots. Returns true when the cell was cleared.
        boolean isMapChanged = false;
        int qi = sub.bondidx[i];		// query node index
        int si = bondidx[j];			// target node index
        int hashCode;
        // Target degrees of 16 or more get key -1 and take the general branch.
        if (abonds[j] < 16) {
            hashCode = sub.abonds[i] * 16 + abonds[j];
        } else {
            hashCode = -1;
        }
        switch (hashCode) {
            // A query atom without bonds keeps the pair.
            case 0: //0*0
            case 1: //0*1
            case 2: //0*2
            case 3: //0*3
            case 4: //0*4
            case 5: //0*5
            case 6: //0*6
            case 7: //0*7
            case 8: //0*8
                return false;
            case 17: //1*1
                if (!areCompatibleBondsAndMapped(qi, si)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 18: //1*2
                if (!areCompatibleBondsAndMapped(qi, si)
                        && !areCompatibleBondsAndMapped(qi, si + 1)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 19: //1*3
                if (!areCompatibleBondsAndMapped(qi, si)
                        && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 20: //1*4
                if (!areCompatibleBondsAndMapped(qi, si)
                        && !areCompatibleBondsAndMapped(qi, si + 1)
                        && !areCompatibleBondsAndMapped(qi, si + 2)
                        && !areCompatibleBondsAndMapped(qi, si + 3)) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            // For two query bonds against two target bonds both assignments are tried;
            // areCompatibleAtoms, true here, can reject the pair of far ends.
            case 34: //2*2
                if (!((areCompatibleBondsAndMapped(qi, si) &&
                        areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                        (areCompatibleAtoms(bto[si], bto[si + 1]))) ||
                        (areCompatibleBondsAndMapped(qi, si + 1) &&
                                areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si], bto[si + 1])))) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            case 35:
                //2*3
                //check unambiguous bond assignments
                boolean found = false;
                if (areCompatibleBondsAndMapped(qi, si) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                                areCompatibleAtoms(bto[si], bto[si + 1])) ||
                        (areCompatibleBondsAndMapped(qi + 1, si + 2) &&
                                areCompatibleAtoms(bto[si], bto[si + 2])))) {
                    found = true;
                } else if (areCompatibleBondsAndMapped(qi, si + 1) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si + 1], bto[si])) ||
                        (areCompatibleBondsAndMapped(qi + 1, si + 2) &&
                                areCompatibleAtoms(bto[si + 1], bto[si + 2])))) {
                    found = true;
                } else if (areCompatibleBondsAndMapped(qi, si + 2) &&
                        ((areCompatibleBondsAndMapped(qi + 1, si) &&
                                areCompatibleAtoms(bto[si + 2], bto[si])) ||
                        (areCompatibleBondsAndMapped(qi + 1, si + 1) &&
                                areCompatibleAtoms(bto[si + 2], bto[si + 1]))))
                    found = true;
                if (!found) {
                    isMapChanged = true;
                    map.clearMap(i, j);
                }
                break;
            default:
                // General case: dep is the query bond being placed and sub.ind[dep] the target
                // slot tried, with usd marking taken target slots. Placing every query bond keeps
                // the pair; backtracking below the first bond clears it.
                int dep = 0;
                boolean notFinishedBacktrack = true;

                for (int m = 0; m < sub.indLength; m++) {
                    sub.ind[m] = 0;
                }
                for (int m = 0; m < usdLength; m++) {
                    usd[m] = false;
                }
                while (notFinishedBacktrack) {
                    if (dep < sub.abonds[i]) {
                        found = false;
                        while (!found && sub.ind[dep] < abonds[j]) {
                            found = !usd[sub.ind[dep]]
                                    && areCompatibleBondsAndMapped(qi + dep, si + sub.ind[dep])
                                    && isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]);
                            // ind moves past the candidate even when it is accepted, so the
                            // accepted slot is ind minus 1 below.
                            sub.ind[dep]++;
                        }
                        if (found) {
                            sub.ind[dep]--;
                            usd[sub.ind[dep]] = true;
                            dep++;
                        } else {
                            sub.ind[dep] = 0;
                            if (--dep >= 0) {
                                usd[sub.ind[dep]] = false;
                                sub.ind[dep]++;
                            } else {
                                map.clearMap(i, j);
                                isMapChanged = true;
                                notFinishedBacktrack = false;
                            }
                        }
                    } else {
                        notFinishedBacktrack = false;
                    }
                }
        }
        return isMapChanged;
    }

    /**
     * Hook for subclasses; accepts everything here.
     */
    protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
        return true;
    }

    /**
     * Hook for subclasses; accepts everything here.
     */
    protected boolean areCompatibleAtoms(int i, int j) {
        return true;
    }

    /**
     * Maps the ith q-node neighbors onto t-node
     * This method can be used from the MoleculeMatcher.
     *
     * i - q node index
     */
    protected boolean setChiralNeighbors(int i) {
        // Fills sub.chneib with the query neighbours of atom i and chneib with their mapped
        // targets, plain hydrogens as Integer.MAX_VALUE. It fails when a neighbour is assigned
        // after the current depth or there are more than ten neighbours. Lone pair stereocentres
        // are read from the molecules instead.
        int ncq = sub.abonds[i];	// number of bonds of the query atom
        int bondIndex = sub.bondidx[i];
        // In case of lone pairs the neighbour set from molfile molecule
        if ((sub.hasLP || hasLP) && isLPStereoCentre(i)) {
            try {
                // Sets an appropriate neighbour set. The corresponding method builds up information from molfile molecule.
                return setChiralNeighboursFromMolecule(i);
            } catch (ParityCannotBeEvaluatedYetException e) {
                return false;
            }
        }
        for (int k = 0; k < ncq; k++) {
            // Where can we find the k-th neighbor of the query atom.
            int neib = sub.bto[bondIndex + k];
            // If the neighboring atom evaluated after the central atom then the
            // stereo center has to be left unmapped and it doesn't care.
            if ((neib > depth) || (k >= 10)) {
                return false;
            }
            // If neighbor atom is hidden but matching on it needs needs it's hydrogen
            // neighbors explicitly, than we set neihbour value as Integer.MAX_VALUE
            //XXX: produce better solution
            sub.chneib[k] = sub.isPlainH(neib) ? Integer.MAX_VALUE : neib;
            // Where can we find the matching target atom.
            neib = idx[neib] - 1;
            chneib[k] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
        }
        // This part is in work regarding to the chirality problem caused by the
        // addition of "implicit explicit hydrogen" (implicit hydrogen that can be
        // mapped onto a hydrogen atom).
        if (ncq == 3) {	// 3-coordinate
            // A three-bond query atom gets an implicit fourth neighbour; against a four-bond
            // target the target neighbour not already listed stands for it, otherwise the implicit
            // hydrogen marker.
            sub.chneib[3] = Integer.MAX_VALUE;
            int ncs = abonds[idx[i] - 1];	// number of bonds of the target atom
            if (ncs == 4) {  // 4-coordinate -> we have to find out explicit hydrogen
                bondIndex = bondidx[idx[i] - 1];
                for (int k = 0; k < 4; k++) {
                    int neib = bto[bondIndex + k];
                    // check if neighbor can be found in the first 3 neighbors
                    boolean found = false;
                    for (int j = 0; j < 3 && !found; j++) {
                        found = chneib[j] == neib;
                    }
                    if (!found) {	// found the 4th neighbor whose index is neib
                        chneib[3] = isPlainH(neib) ? Integer.MAX_VALUE : neib;
                        return true;
                    }
                }
                return true;
            }
            chneib[3] = Integer.MAX_VALUE;  // symbolic value for the implicit hydrogen
        }
        return true;
    }

    /**
     * Builds neighbour sets from the molecule atoms for lone pair stereocentres; fewer than three
     * query neighbours, or a target set that fails, return false.
     */
    protected boolean setChiralNeighboursFromMolecule(int i) throws ParityCannotBeEvaluatedYetException {
        MolAtom qca = sub.atoms[sub.atomIdxInAtomsArray[i]];
        int ncq = setQueryChiralNeighboursFromMolecule(sub.molecule, qca);
        if (ncq < 3) {
            return false;
        }
        MolAtom tca = atoms[atomIdxInAtomsArray[(idx[i] - 1)]];
        try {
            int nct = setTargetChiralNeighboursFromMolecule(ncq, sub.molecule, qca, molecule, tca);
            if (nct == 4) {
                return true;
            } else {
                return false;
            }
        } catch (SearchException e) {
            e.printStackTrace();  //TODO: AY: think of proper handling here
            return false;
        }
    }

    /**
     * Maps each query neighbour through its search atom to the target molecule atom; hydrogen and
     * lone pair markers are copied. An unmapped neighbour raises an exception. Returns 4 once the
     * fourth neighbour is set.
     */
    protected int setTargetChiralNeighboursFromMolecule(int nqn, Molecule qMol, MolAtom qAtom,
                                                        Molecule tMol, MolAtom tAtom)
            throws SearchException, ParityCannotBeEvaluatedYetException {
        for (int i = 0; i < nqn; i++) {
            if (sub.chneib[i] == Integer.MAX_VALUE) {
                chneib[i] = Integer.MAX_VALUE;
                continue;
            } else if (sub.chneib[i] == 2147483646) {
                chneib[i] = 2147483646;
                continue;
            }
            int qNeighInternalIdx = sub.idxAtomInMatomArray[sub.chneib[i]];
            if (qNeighInternalIdx < 0) {
                throw new SearchException(
                        "Could not assign chiral neighbor: (neighbor " + i +
                                " of query atom " + qMol.indexOf(qAtom) + " is missing.");
            }
            chneib[i] = atomIdxInAtomsArray[(idx[qNeighInternalIdx] - 1)];
        }
        addImplHChiralNeighbours(nqn, tAtom, tMol);
        return 4;
    }

    /**
     * For three query neighbours: a three-bond target uses the implicit hydrogen marker if it has
     * implicit hydrogens, else the lone pair marker; a four-bond target uses its first neighbour
     * not already listed; any other bond count cannot be evaluated.
     */
    protected void addImplHChiralNeighbours(int nqn, MolAtom tAtom, MoleculeGraph tMol) throws ParityCannotBeEvaluatedYetException {
        // This part is in work regarding to the chirality problem caused by the
        // addition of "implicit explicit hydrogen" (implicit hydrogen that can be
        // mapped onto a hydrogen atom).
        if (nqn == 3) {
            // implicit or hydrogen
            int tBondCount = tAtom.getBondCount();
            if (tBondCount == 3) {
                if (tAtom.getImplicitHcount() >= 1) {
                    chneib[3] = Integer.MAX_VALUE;
                } else {
                    chneib[3] = 2147483646;
                }
            } else if (tBondCount == 4) {

                /*
                 * LO: Go through the 4 explicit neighbor and search whether the
                 * third neighbor belongs to them.
                 *
                 * WARNING: it searches for the first neighbor which is not
                 * already a neighbor in for the query atom. It doesn't check if
                 * those atom are really the same.
                 */
                for (int k = 0; k < 4; k++) {
                    //There is a potential neighbour.
                    MolAtom tna = tAtom.getLigand(k);
                    int neib = tMol.indexOf(tna);
                    boolean found = false;
                    for (int j = 0; j < 3 && !found; j++) {
                        found = chneib[j] == neib;
                    }
                    if (!found) {
                        if (MoleculePropertiesUtil.isPlainH(tna)) {
                            chneib[3] = Integer.MAX_VALUE;
                        } else if (tna.getAtno() == 130) {		// is LP?
                            chneib[3] = 2147483646;
                        } else {
                            chneib[3] = neib;
                        }
                        return;
                    }
                }
                return;
            } else {
                /* LO: This case should never happen, but in case it does something went wrong. */
                throw new ParityCannotBeEvaluatedYetException(nqn + "");
            }
        }
    }

    /**
     * Fills sub.chneib from the query atom's ligands as molecule indexes, plain hydrogens as
     * Integer.MAX_VALUE and lone pairs as 2147483646; returns -1 when a neighbour is assigned
     * after the current depth or there are more than ten.
     */
    protected int setQueryChiralNeighboursFromMolecule(Molecule mol, MolAtom atom) {
        int ncq = atom.getBondCount();
        for (int k = 0; k < ncq; k++) {
            MolAtom qna = atom.getLigand(k);
            final int qneib = mol.indexOf(qna);
            int qneibInternal = sub.idxAtomInMatomArray[qneib];
            // If the neighboring atom evaluated after the central atom then the
            // stereo center has to be left unmapped and it doesn't care.
            if ((qneibInternal > depth) || (k >= 10)) {
                return -1;
            }
            // If neighbor atom is hidden but matching on it needs its hydrogen
            // neighbors explicitly, than we set neighbour value as Integer.MAX_VALUE
            //XXX: produce better solution
            if (MoleculePropertiesUtil.isPlainH(qna)) {
                sub.chneib[k] = Integer.MAX_VALUE;
            } else if (qna.getAtno() == 130) {	// is LP?
                sub.chneib[k] = 2147483646;
            } else {
                sub.chneib[k] = qneib;
            }
        }
        if (ncq == 3) {	// 3-coordinate
            sub.chneib[3] = Integer.MAX_VALUE;
        }
        return ncq;
    }

    /**
     * Molecule index of the first lone pair ligand, or -1.
     */
    private int findLPNeighbor(MolAtom ma) {
        int bondCount = ma.getBondCount();
        for (int i = 0; i < bondCount; ++i) {
            MolAtom n = ma.getLigand(i);
            if (n.getAtno() == 130) {
                return molecule.indexOf(n);
            }
        }
        return -1;
    }

    /**
     * Both atoms of the pair must have lone pair counts, and at least one must be bonded to an
     * explicit lone pair atom.
     */
    private boolean isLPStereoCentre(int i) {
        int j = idx[i] - 1;
        if (sub.lPCount == null || sub.lPCount[i] == 0 || lPCount == null || lPCount[j] == 0) {
            return false;
        }

        MolAtom qma = sub.atoms[sub.atomIdxInAtomsArray[i]];
        MolAtom tma = atoms[atomIdxInAtomsArray[j]];
        if (sub.hasXLP(qma) || hasXLP(tma)) {
            return true;
        }
        return false;
    }

    private boolean hasXLP(MolAtom ma) {
        return findLPNeighbor(ma) != -1;
    }

    /**
     * Plain means hydrogen type with no isotope and no charge; radicals are not looked at.
     */
    final boolean isPlainH(int i) {
        return (matom[i] == 1)
                && (isotope[i] == 0)
                && (acharge[i] == 0);
    }

    /**
     * LO: Compares the optically active atoms of the query and target structure. If any atom fails to match the search is considered to be failed.
     * @return false if any chirality check fails, true otherwise
     */
    private boolean testChirality() throws SearchException{
        // Checks every query atom's chirality against its mapped target once all are assigned,
        // then evaluates SMARTS atom trees again if needToRepeatChiralCheck is set.
        if (!optIsExactStereoMatching && !sub.hasAtomStereo) {
            return true;
        }
        if (!isTetrahedralStereoSearch) {
            return true;
        }
        for (int i = 0; i < qryAtoms; i++) {
            if (!compareChiralities(i,idx[i] - 1)) {
                return false;
            }
        }
        if (sub.smartsAtomTrees != null && needToRepeatChiralCheck) {
            for (int i = 0; i < qryAtoms; i++) {
                if (sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]] != null) {
                    if (!SmartsAtomMatcher.evaluateSmartsAtomTree(sub, sub.smartsAtomTrees[sub.atomIdxInAtomsArray[i]], i, this, idx[i] - 1)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Only for order-sensitive searches with explicit query hydrogens, and a target whose search
     * atoms differ in number from its molecule atoms, is the hit compared entry by entry with
     * stored hits; otherwise every hit counts as new.
     */
    boolean isNewOrderedHit(ArrayList<SearchHit> list, SearchHit searchHit) {
        if (searchOptions.isOrderSensitiveSearch() && sub.hasExplicitHydrogen && atomsLength != matomLength) {
            int[] actHit = searchHit.getSingleHit();
            for (int i = 0; i < list.size(); i++) {
                boolean sameAsThisHit = true;
                int[] listElem = list.get(i).getSingleHit();
                for (int j = 0; j < actHit.length; j++) {
                    if (actHit[j] != listElem[j]) {
                        sameAsThisHit = false;
                        break;
                    }
                }
                if (sameAsThisHit) {
                    return false;
                }
            }
            return true;
        } else {
            return true;
        }
    }

    /**
     * A hit counts as already seen when every atom of it appears in a stored hit and every atom of
     * that hit appears in it, so {3, 5} and {5, 3} are the same.
     */
    boolean isNewHitIgnoreOrder(ArrayList<SearchHit> list, SearchHit searchHit) {
        final int[] actHit = searchHit.getSingleHit();
        for (int i = 0; i < list.size(); i++) {
            int[] listElem = list.get(i).getSingleHit();
            boolean sameAsThisHit = true;
            for (int j = 0; j < actHit.length; j++) {
                if (!ArrayTools.foundInArray(listElem, actHit[j]) || !ArrayTools.foundInArray(actHit, listElem[j])) {
                    sameAsThisHit = false;
                    break;
                }
            }
            if (sameAsThisHit) {
                return false;
            }
        }
        return true;
    }

    /**
     * Applies only when both sides are in mode 0 without special hydrogens or both in mode 2. In
     * mode 0, outside substructure and Markush search and for non-SMARTS queries, atom and bond
     * slot counts must be equal. With chirality set up on both sides, outside stereo model 1 and
     * without multivalent atoms, specified query stereo needs specified target stereo, and exact
     * stereo needs target stereo when the query has it, or equal presence for search types 4 and
     * 5.
     */
    protected boolean preCheck() {
        if (!(sub.initMode == INITMODE_SPECIAL_HYDROGENS_ONLY && !sub.hasSpecialHToHandle && initMode == INITMODE_SPECIAL_HYDROGENS_ONLY && !hasSpecialHToHandle
              || sub.initMode == INITMODE_ALL && initMode == INITMODE_ALL)) {
            return true;
        }
        // A missing input format or cxsmarts is read as smarts, so such queries skip the count
        // test.
        String inputFormat = getQuery().getInputFormat();
        if (inputFormat == null || inputFormat.equals("cxsmarts")) {
            inputFormat = "smarts";
        }
        if (!searchOptions.isSubgraphSearch()
            && !isMarkushSearch && INITMODE_SPECIAL_HYDROGENS_ONLY == sub.initMode && INITMODE_SPECIAL_HYDROGENS_ONLY == initMode && !inputFormat.equals("smarts")
            && (strAtoms != qryAtoms || btoLength != sub.btoLength)) {
            logger.fine("atom or bond length mismatch");
            return false;
        }
        if (chiralityInitialized && sub.chiralityInitialized && sub.hasSpecificAtomStereo && !hasSpecificAtomStereo
            && searchOptions.getStereoModel() != 1 && !hasMultiValent) {
            logger.fine("hasSpecificAtomStereo mismatch");
            return false;
        }
        if (chiralityInitialized && sub.chiralityInitialized && searchOptions.getStereoModel() != 1) {
            if (searchOptions.getStereoSearchType() == 2 && !hasMultiValent) {
                if (sub.hasAtomStereo && !hasAtomStereo) {
                    logger.fine("hasAtomStereo mismatch - chirality");
                    return false;
                }
                if ((searchOptions.getSearchType() == 4
                     || searchOptions.getSearchType() == 5)
                    && sub.hasAtomStereo != hasAtomStereo) {
                    logger.fine("hasAtomStereo mismatch - full or duplicate search");
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears an earlier stop request before searching.
     */
    @Override
    protected SearchHit findFirstHit()
            throws SearchException {
        stopping = false;
        return findFirst0();
    }

    /**
     * Finds the first hit of the query in the target.
     *
     * @return the first hit, or null if there is none.
     */
    protected SearchHit findFirst0()
            throws SearchException {
        // Runs the statistics check, initializes both sides and answers an empty query at once:
        // search type 5 gets no hit, type 4 a hit only for an empty target, others an empty hit.
        // Then preCheck and initMaps run; an empty row ends the search with no hit, otherwise
        // findNext0 continues from depth 0.
        if (!statCheck()) {
            logger.fine("statCheck() failed.");
            clearHits();
            return null;
        }
        initSearch();
        strAtoms = matomLength;
        qryAtoms = sub.matomLength;
        if (qryAtoms == 0) {
            if (searchOptions.getSearchType() == 5) {
                return null;
            }
            if (searchOptions.getSearchType() == 4) {
                if (strAtoms == 0) {
                    return new SearchHit(new int[0]);
                }
                return null;
            }
            return new SearchHit(new int[0]);
        }

        if (!preCheck()) {
            logger.fine("preCheck() failed.");
            return null;
        }
        depth = 0;
        initMaps();
        if (foundZeroLineInMap && isZeroLineProhibited) {
            this.pushMap(depth);
            return null;
        }
        return findNext0();
    }

    /**
     * This function checks the atom-bond statistics of the query and the
     * searched compound to make sure we do not search a structure in a smaller one.
     */
    protected boolean statCheck() {
        // Compares atom and bond statistics of the untransformed molecules, so polymer
        // transformation does not affect it.
        Molecule targetToCheck = polymerMatcher == null ? molecule : polymerMatcher.getOrigTarget();
        Molecule queryToCheck = polymerMatcher == null ? sub.molecule : polymerMatcher.getOrigQuery();

        AtomBondStat targetStat = new AtomBondStat(targetToCheck);
        AtomBondStat queryStat = new AtomBondStat(queryToCheck);
        return AtomBondStat.compare(queryStat, targetStat, searchOptions, 4);
    }

    /**
     * Resets the stop flag and, for distinct first atom matching, unwinds to depth 0 before
     * continuing.
     */
    @Override
    protected SearchHit findNextHit() throws SearchException {
        stopping = false;
        initRecursiveSMARTS();
        return findNext0();
    }

    //we have to reset the search if distinct first is needed
    private void initRecursiveSMARTS() throws SearchException {
        // Unwinds the snapshot stack from the current depth to 0, resetting idx at each level
        // left, so the first query atom moves on to its next candidate.
        if (!searchOptions.isDistinctFirstAtomMatching()) {
            return;
        }
        for (int i = depth; i > 0; i--) {
            idx[depth] = 0;
            depth--;
            popMap(depth);
        }
    }

    /**
     * De facto implementation of the searchNext.
     */
    private SearchHit findNext0() throws SearchException {
        // Depth-first search over query atoms: at each depth the next compatible candidate is
        // assigned, its row and column cleared, the map refined and pushed, and an empty row or a
        // missing candidate steps back. At full depth the map is refined once more, chirality
        // checked, and the hit built from idx, validated, converted and stored. Step limits switch
        // to exhaustive mode or end the search with a timeout.
        long startTime = System.currentTimeMillis();
        // Rebuilds from scratch when either side or the options changed since the last search.
        if (!sub.initialized || !initialized || searchOptions.isDirty()) {
            return findFirst0();
        }

        if (qryAtoms == 0) {
            return null;
        }

        SearchHit actHit = null;
        boolean finished = false;
        steps = -1;

        if (depth < 0) {
            return actHit;
        }
        int exhaustiveModeLimit = searchOptions.getExhaustiveModeLimit();
        int timeoutLimitSteps = searchOptions.getTimeoutLimit();
        //End of initialisation ----------------------------------------------------

        while (actHit == null && !finished) {
            boolean stepBack = false;
            steps++;
            if (stopping) {
                return null;
            }

            // Exhaustive mode starts once, when steps reach the limit; -1 disables it.
            if (steps >= exhaustiveModeLimit && isFastSearch && exhaustiveModeLimit != -1) {
                if (searchOptions.verbose) {
                    System.err.println("StructureSearch.findNext(): switching to exhaustive mode at step " +
                                       steps + ".");
                }
                if (!switchToExhaustiveMode()) {
                    return null;
                }
            } else if (steps > timeoutLimitSteps && timeoutLimitSteps != -1 ||
                       isTimeoutMSReached(startTime, steps)) {
                // A step limit or the millisecond limit ends the search with no hit, or with an
                // exception when the options ask for one.
                String message = isTimeoutMSReached(startTime, steps) ? "Search.findNext(): Timed out at " +
                                                                        searchOptions.getTimeoutLimitMilliseconds() + " milliseconds." : "Search.findNext(): Timed out at step " +
                                                                                                                                         steps + ".";
                logException(logger, message);
                if (searchOptions.isThrowExceptionOnTimeout()) {
                    String queryShortString = getShortString(this.molecule, true);
                    String targetShortString = getShortString(sub.molecule, false);
                    String exceptionMessage = message + "\n" + "Query:" + queryShortString + "\n" + "  Target:" + targetShortString;
                    throw new SearchTimeoutException(exceptionMessage);
                }
                return actHit;
            }

            if (depth < qryAtoms) {

                /* We are not on leaf level yet */
                /* We have to find the next structure node with which the actual
                query node matches*/
                if (findNextSNforThisQN(depth)) {
                    /*if we found such a node*/
                    addToHit(depth, idx[depth]);
                    // The chosen pair becomes exclusive, idx moves one past it, and the next depth
                    // is refined from the narrowed map.
                    clearRowColumn(depth, idx[depth]);
                    idx[depth]++;
                    depth++;

                    if (depth < qryAtoms) {

                        while (refine()) {
                            // refine until nothing changes
                        }
                        if (logger.isLoggable(Level.FINEST)) {
                            printMap(logger);
                        }

                        if (foundZeroLineInMap && isZeroLineProhibited) {
                            stepBack = true;
                        }
                        if (!stepBack) {
                            pushMap(depth);
                        }
                    }
                } else {
                    stepBack = true;
                }
            } else {

                /* All query atoms are assigned: the complete hit candidate is checked here. */
                boolean changed = false;
                // With every row fixed, a final refine confirms all bonds; any change or empty row
                // means the assignment is not a hit.
                foundZeroLineInMap = false;
                logger.fine("Checking the hit.");
                changed |= refineForHomologies();
                changed |= refine();

                if (changed || foundZeroLineInMap) {
                    // To decrease depth below.
                } else if (isTetrahedralStereoSearch && (hasAtomStereo && sub.hasAtomStereo || sub.smartsAtomTrees != null) && (!
                        testChirality())) {
                    // To decrease depth below.
                } else {
                    // idx stores one past each target, so the hit takes idx[i] - 1.
                    int[] singleHit = new int[qryAtoms];
                    for (int i = 0; i < singleHit.length; i++) {
                        singleHit[i] = idx[i] - 1;
                    }
                    actHit = new SearchHit(singleHit);

                    if (!isValidHitInner(actHit)) {
                        if (logger.isLoggable(Level.FINER)) {
                            logger.finer("\nHit candidate dropped by isValidHitInner (0-based): " +
                                         Arrays.toString(actHit.getSingleHit()) + "\n");
                        }
                        actHit = null;
                    }

                    // Conversion order matters: search indexes to molecule indexes, then
                    // rearranged query order to the caller's order, then polymer transformation.
                    if (isHitArrayNeeded && actHit != null) {

                        // restore atom, group and polymer (if available) hit
                        actHit = restoreHitIndexes(actHit);
                        actHit = restoreRearrangedHitIndices(actHit);
                        actHit.setSingleHit(restorePolymerTransformation(actHit.getSingleHit()));

                        if (isValidHit(actHit)) {
                            storeHit(actHit);
                            if (logger.isLoggable(Level.FINE)) {
                                logger.fine("\nHit found (0-based): " + Arrays.toString(actHit.getSingleHit()) + "\n");
                            }
                        } else {
                            actHit = null;
                        }
                    }
                }
                // After a hit or a rejected candidate the search goes back one level; the next
                // call resumes there.
                depth--;
                popMap(depth);
                if (depth >= 0) {
                    removeFromHit(depth, idx[depth] - 1, actHit != null);
                }

            }
            /* Backtracking: the index of the current level is reset
            and the search goes back to the previous level.
            */
            if (stepBack) {
                // Backtracking resets the current level's scan and restores the snapshot of the
                // level below; reaching depth -1 ends the search.
                do {
                    idx[depth] = 0;
                    depth--;

                    if (depth < 0) {
                        finished = true;
                    } else {
                        popMap(depth);
                        if (depth >= 0) {
                            removeFromHit(depth, idx[depth] - 1, false);
                        }
                    }
                }
                while (depth > sub.atomsLength &&
                       sub.matom[depth] == 1);
            }
        }
        return actHit;
    }

    /**
     * Reads the clock only on every tenth step; -1 disables the millisecond limit.
     */
    private boolean isTimeoutMSReached(long startTime, int stepCount) {
        int stepLimitForTimeoutCheck = 10;
        if (stepCount % stepLimitForTimeoutCheck == 0) {
            int timeoutLimitMilliseconds = searchOptions.getTimeoutLimitMilliseconds();
            return timeoutLimitMilliseconds != -1 &&
                   System.currentTimeMillis() - startTime > timeoutLimitMilliseconds;
        }
        return false;
    }

    /**
     * Stores a new SearchHit built from the hit's arrays.
     */
    private void storeHit(SearchHit actHit) {
        SearchHit clone = new SearchHit(actHit.getSingleHit(), actHit.getGroupHit());
        hits.add(clone);
    }

    // Helper functions
    protected void removeFromHit(int q, int t, boolean afterHit) {
        // Hook called when a pair leaves the partial hit; here it only logs.
        logger.fine("Removed from hit: q-" + (q + 1) + "  t-" + (t + 1));
    }

    /**
     * Hook called when a pair enters the partial hit; here it only logs.
     */
    protected void addToHit(int q, int t) {
        logger.fine("Added to hit: q-" + (q + 1) + "  t-" + (t + 1));
    }

    /**
     * Saves the map snapshot for the given depth.
     */
    final void pushMap(int depth) {
        map.pushMap(depth);
    }

    /**
     * Restores the map snapshot of the given depth.
     */
    private final void popMap(int depth) throws SearchException {
        map.popMap(depth);
    }

    /**
     * Switches to exhaustive mode and continues from the current state. The earlier
     * query-target atom pairings are checked for compatibility; at the first incompatible
     * one the search steps back to that level.
     *
     * @return always true
     */
    private boolean switchToExhaustiveMode() throws SearchException {
        // Turns off fast mode on both sides and computes connected components, then rechecks
        // earlier assignments with isCompatibleIdx, which now includes component checks. At the
        // first failing depth the search moves back to it, resetting deeper idx values and
        // restoring its snapshot; the assigned rows and columns are then narrowed again to the
        // chosen pairs.
        isFastSearch = false;
        sub.isFastSearch = false;
        sub.calculateComponents();
        calculateComponents();
        // At full depth the last assignment is reopened so it is checked too.
        if (depth == qryAtoms) {
            depth--;
            idx[depth]--;
        }

        boolean ok = true;
        for (int i = 0; ok && i < depth; i++) {
            int oldDepth = depth;
            depth = i;
            idx[i]--;
            boolean isWrong = !isCompatibleIdx(i);
            idx[i]++;
            depth = oldDepth;
            if (!isWrong) {
                continue;
            }
            oldDepth = depth;
            depth = i;
            idx[depth]--;
            for (int j = depth + 1; j < oldDepth; j++) {
                idx[j] = 0;
            }
            popMap(depth);
            ok = false;
        }

        // After the restore, rows and columns of kept assignments are cleared to their chosen
        // pairs again, and the current depth keeps its candidate at idx.
        for (int j = 0; j < depth; j++) {
            clearRowColumn(j, idx[j] - 1);
        }
        clearRowColumn(depth, idx[depth]);
        return true;
    }

    /**
     * Finds all hits of the query in the target.
     *
     * @return all hits found, or null if there is none.
     */
    @Override
    protected SearchHit[] findAllHits() throws SearchException {
        // Runs findNext0 until it returns null; accepted hits were stored along the way, so the
        // result is the stored list, or null when there is none or the search was stopped.
        stopping = false;
        SearchHit hit = findFirst0();
        if (hit == null) {
            return null;
        }
        while (hit != null) {
            hit = findNext0();
        }
        if (stopping) {
            return null;
        }

        SearchHit[] hitsArray = null;
        if (hits.size() > 0) {
            hitsArray = new SearchHit[hits.size()];
            for (int i = 0; i < hitsArray.length; i++) {
                hitsArray[i] = hits.get(i);
            }
        }
        return hitsArray;
    }

    /**
     * False for indexes outside the molecule.
     */
    static boolean isHydrogen(int atomIndex, Molecule mol) {
        if (atomIndex >= mol.getAtomCount() || atomIndex < 0) {
            return false;
        }
        return mol.getAtom(atomIndex).getAtno() == 1;
    }

    /**
     * Unless the search is order sensitive, hits holding the same atoms in another order are
     * dropped; the ordered duplicate check applies in every case.
     */
    protected boolean isValidHit(SearchHit actHit) throws SearchException {
        if (!searchOptions.isOrderSensitiveSearch()) {
            if (!isNewHitIgnoreOrder(hits, actHit)) {
                return false;
            }
        }
        return isNewOrderedHit(hits, actHit);
    }

    /**
     * Outside substructure search every target atom that must be covered has to appear in the hit;
     * then each pair passes the s range check on target neighbours.
     */
    protected boolean isValidHitInner(SearchHit searchHit) throws SearchException {
        int hit[] = searchHit.getSingleHit();
        // this "if" makes sure that all target atoms will be part of the hit
        // if search mode is not a substructure search
        if (!searchOptions.isSubgraphSearch()) {
            for (int i = 0; i < matomLength; i++) {
                if (isHitRequiredOnAtom(i)) {
                    if (!ArrayTools.foundInArray(hit, i)) {
                        return false;
                    }
                }
            }
        }
        for (int i = 0; i < sub.matomLength; i++) { // sub.matomLength is equal with hit.length
            if (!this.checkSasDrawnQProp(i, hit[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * We check here whether the atom on i-th index should be checked to have
     * correspondent part in hit array.
     *
     * @param i the atom index which should be checked
     * @return true if atom on i-th index should have correspondent in hit
     */
    private boolean isHitRequiredOnAtom(int i) {
        // Targets must be covered unless they are hydrogens; with isotope matching 1 hydrogens
        // with a mass number must be covered too.
        return matom[i] != 1 || searchOptions.getIsotopeMatching() == 1 && isotope[i] != 0;
    }

    /**
     * For a query atom whose s range allows hydrogens, every target neighbour other than added
     * hydrogens and hydrogens without a mass number must be allowed for some query neighbour in
     * the map; otherwise the target has a substituent the query does not account for.
     */
    private boolean checkSasDrawnQProp(int q, int t) {
        if (sub.substCountLength < 1) {
            return true;
        }
        if (sub.substCount[q] < 1000000) {
            return true;
        }
        int canBeH = (sub.substCount[q] - 1000000) % 1000;
        if (canBeH < 1) {
            return true;
        }

        // the q-th query atom can be H

        int[] qNeigh = this.sub.getNeighbours(q);
        int[] tNeigh = this.getNeighbours(t);
        for (int tn : tNeigh) {
            if (atomIdxInAtomsArray[tn] < 0) {
                continue;
            }
            if (matom[tn] == 1 && atoms[atomIdxInAtomsArray[tn]].getMassno() == 0) {
                continue;
            }
            boolean found = false;
            for (int qn : qNeigh) {
                if (map.getMap(qn, tn)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return false;    // target neighbour, which is not H, is not matched by the query
            }
        }

        return true;
    }

    /**
     * Returns a new array of the far ends of the atom's bond slots.
     */
    public int[] getNeighbours(int atom) {
        StructureSearch searcher = this;
        int bondNum = searcher.abonds[atom];
        int[] ret = new int[bondNum];
        int bondInd;

        int bondOffset = searcher.bondidx[atom];
        for (bondInd = bondOffset; bondInd < bondOffset + bondNum; bondInd++) {
            ret[bondInd - bondOffset] = searcher.bto[bondInd];
        }
        return ret;
    }

    /**
     * Resets the stop flag before searching.
     */
    @Override
    public boolean isMatching()
            throws SearchException {
        stopping = false;
        return isMatching0();
    }

    /**
     * Searches for the first hit without building hit arrays, then turns them back on.
     */
    private boolean isMatching0() throws SearchException {
        isHitArrayNeeded = false;
        boolean isM = (findFirst0() != null);
        isHitArrayNeeded = true;
        return isM;
    }

    /**
     * Fills the component array with the connected component index of each atom.
     * Target atoms that no query atom can be mapped to get -2.
     */
    protected void calculateComponents() {
        // Runs once per initialization and only in exhaustive mode. On the target side atoms with
        // an empty map column are marked -2 first and never walked, so components split at atoms
        // the query cannot use. Components are numbered from 0 in order of their lowest atom.
        if (isFastSearch || isComponentInitialized) {
            return;
        }

        int startingAtom = 0;
        int actualComponent = 0;
        component = ArrayTools.initArrayAndFill(component, matomLength, -1);
        isComponentInitialized = true;

        if (!_IAmTheQuery) {
            // Marking the atoms that no query atom can be mapped to
            for (int a = 0; a < matomLength; a++) {
                boolean zeroCol = true;
                for (int i = 0; i < sub.matomLength; i++) {
                    if (map.getMap(i, a)) {
                        zeroCol = false;
                        break;
                    }
                }
                if (zeroCol) {
                    component[a] = -2;
                }
            }
        }

        while (startingAtom < matomLength) {
            while (startingAtom < matomLength && component[startingAtom] != -1) {
                startingAtom++;
            }
            if (startingAtom >= matomLength) {
                break;
            }
            calculateComponentsSearch(startingAtom, actualComponent);
            actualComponent++;
        }
    }

    /**
     * Recursive depth-first fill over bond slots; atoms already labelled, including those marked
     * -2, stop the walk, and a long chain recurses once per atom.
     */
    protected void calculateComponentsSearch(int atom, int actualComponent) {
        if (component[atom] != -1) {
            return;
        }

        component[atom] = actualComponent;

        for (int i = 0; i < this.abonds[atom]; i++) {
            this.calculateComponentsSearch(this.bto[this.bondidx[atom] + i], actualComponent);
        }
    }

    /**
     * Reads the query's atoms.
     */
    protected void initQuery() throws SearchException {
        sub.initAtoms();
    }

    /**
     * Reads the target's atoms.
     */
    protected void initTarget() throws SearchException {
        initAtoms();
    }

    /**
     * For a hit, records per enhanced stereo group (&n, |n) or for relative stereo (rel) whether
     * its first atom matched forward, that is with parities and neighbour orders agreeing in the
     * same way. Atoms without stereo, with value 64 or absolute are skipped, and an undecidable
     * direction counts as forward.
     */
    @Override
    Hashtable<String, Boolean> getStereoMatchingDirections(int[] hit) {
        Hashtable<String, Boolean> ht = new Hashtable<String, Boolean>();
        for (int i = 0; i < getQuery().getAtomCount(); i++) {
            String key;
            boolean isFwdMatching;
            int esgt = sub.atoms[i].getStereoGroupType();
            if (esgt == 3) {
                key = "&" + sub.atoms[i].getStereoGroupNumber();
            } else if (esgt == 2) {
                key = "|" + sub.atoms[i].getStereoGroupNumber();
            } else {
                if (!sub.hasAtomStereo || sub.atomStereo[i] == 0 || sub.atomStereo[i] == 64 || esgt == 1
                    || esgt == 0 && (searchOptions.isQueryAbsoluteStereo() || getQuery().isAbsStereo())) {
                    continue;
                }
                key = "rel";
            }
            if (!ht.containsKey(key)) {
                try {
                    if (sub.parity != null && parity != null) {
                        isFwdMatching = (sub.parity[i] == parity[hit[i]]) == equalParities(i, hit[i]);
                    } else {
                        isFwdMatching = true;
                    }
                } catch (ParityCannotBeEvaluatedYetException e) {
                    isFwdMatching = true;
                }
                ht.put(key, isFwdMatching);
            }
        }
        return ht;
    }

    /**
     * Fast mode skips the component checks in isCompatibleIdx.
     */
    public boolean isFastSearch() {
        return isFastSearch;
    }

    public void setFastSearch(boolean fastSearch) {
        isFastSearch = fastSearch;
    }

    /**
     * Counts bond slots plus hidden hydrogens: 3 bonds and 1 hidden hydrogen give 4, which is
     * multivalent for double bond stereo but not for tetrahedral stereo.
     */
    protected boolean isMultivalent(int targetAtom, boolean isTetrahedral) {
        int bNum = abonds[targetAtom];
        bNum += hcountLength > targetAtom ? hcount[targetAtom] : 0;
        return isTetrahedral ? bNum > 4 : bNum > 3;
    }

    /**
     * CSSR or SSSR rings as the options choose, SSSR otherwise.
     */
    protected int[][] getSSR() {
        switch (searchOptions.getSSRType()) {
            case CSSR:
                return molecule.getCSSR();
            case SSSR:
                return molecule.getSSSR();
            default:
                return molecule.getSSSR();
        }
    }

    /**
     * Ring counts must be equal.
     */
    protected boolean isRingCountOk(int queryAtom, int targetAtom) {
        return sub.ringCount[queryAtom] == ringCount[targetAtom];
    }

    /**
     * -1 in the query means no ring size was given.
     */
    protected boolean isSmallestRingSizeOk(int queryAtom, int targetAtom) {
        return sub.smallestRingSize[queryAtom] == -1 ||
               sub.smallestRingSize[queryAtom] == smallestRingSize[targetAtom];
    }

    /**
     * For the query, when explicit H atoms are converted to H count, returns the H count
     * property adjusted with the explicit H count of the atom. The original value is
     * recorded in the "origHmissing" or "origH0" atom property.
     */
    private int modifyHCountWithExplicitH(MolAtom atom, int qProp) {
        // Only on the query with conversion on, and for types other than 137 and 138: when the
        // atom has explicit hydrogens, a missing H becomes their count, and otherwise the count is
        // added to H unless isDaylightFormat holds. An atom with H1 and two explicit hydrogens
        // thus gives 3.
        if (_IAmTheQuery && convertExplHToHCount) {
            int atno = atom.getAtno();
            if (atno == 137 || atno == 138) {
                return qProp;
            }
            int hCount = atom.getExplicitHcount();
            if (hCount > 0) { // explicit H exists
                if (qProp == -1) {
                    atom.putProperty("origHmissing", "1");
                    return hCount; // convert -1 to number of explicit H
                }
                if (qProp == 0) {
                    atom.putProperty("origH0", "1");
                }
                if (!MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat())) {
                    return hCount + qProp;
                }
            }
        }
        return qProp;
    }

}
