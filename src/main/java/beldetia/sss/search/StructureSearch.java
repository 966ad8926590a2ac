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


class StructureSearch extends Search {

    static final int INITMODE_SPECIAL_HYDROGENS_ONLY = 0;
    static final int INITMODE_EXPLICIT = 1;
    static final int INITMODE_ALL = 2;

    private static final boolean[][] enhStereoMatching = {{true, true, true, true}, {false, true, false, false},
            {false, true, true, false}, {false, true, true, true}};

    private int initMode = INITMODE_EXPLICIT;

    int[] matom;
    protected int matomLength = -1;
    int[] isotope;
    SearchMap map;
    protected int[] idx;
    
    protected boolean[] usd;
    protected int usdLength = -1;
    protected int[] ind;
    private int indLength = -1;
    
    boolean hasQueryProperty = false;
    
    private boolean initialized = false;
    
    private boolean queryPropertiesInitialized = false;
    private boolean chiralityInitialized = false; 
    
    private boolean hasExplicitHydrogen = false;

    
    MolAtom[] atoms;
    int atomsLength = -1;
    
    int[] atomIdxInAtomsArray;
    int atomIdxInAtomsArrayLength = -1;

    protected int[] idxAtomInMatomArray;
    protected int idxAtomInMatomArrayLength = -1; 
    
    int[] abonds;

    int[] bondidx;

    int[] btyp;
    int btypLength = -1;

    int[] bFrom;
    int[] bto;
    private int btoLength = -1;
    
    private int maxbonds = 0;
    
    private int[] lst;
    private int[] lstcnt;
    private int[] lstidx;
    
    int[] acharge;
    private int[] radical;
    int[] hcount;
    protected int hcountLength = -1;
    
    private int[] hidx;

    int[] hydrogens;
    protected int hydrogensLength = -1;
    
    private int steps = -1;

    private BitSet specialHToHandle;

    private boolean hasSpecialHToHandle = false;
    

    int[] connection;
    protected  int connectionLength = -1;
    int[] explConnection;
    protected  int explConnectionLength = -1;


    int[] valence;
    int valenceLength = -1;
    int[] hydrogen;
    int hydrogenLength = -1;

    int[] hydrogenGreaterRelation;

    boolean convertExplHToHCount = false;

    int[] implH;
    private int implHLength = -1;

    int[] aromatic;
    private int aromaticLength = -1;

    int[] ringCount;
    private int ringCountLength = -1;

    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;


    protected int[] substCount;
    protected final static int SUBSTCOUNT_OFFSET = 1000000;
    protected final static int SUBSTCOUNT_MULTIPLIER = 1000;
    protected  int substCountLength = -1;

    int[] ringBondCount;
    private int ringBondCountLength = -1;
    
    protected boolean hasUnSaturatedFlag = false;

    int[] atomStereo;
    
    private boolean hasAtomStereo;

    private int[] stereoGroupType;
    private int[] stereoGroupNumber;
    private int[] prevIndexInStereoGroup;
    int[] parity;
    private int[] gParity = null;
    
    private int parityLength = -1;
    protected int strAtoms = 0;
    int qryAtoms = 0;
    protected StructureSearch sub;
    int depth;

    ArrayList<SearchHit> hits = null;
    protected int[] chneib = new int[10];
    boolean hasDoubleBondStereo;
    
    protected boolean isHitArrayNeeded = true;
    
    private int[] excludedAtoms;
    private int excludedAtomsLength = -1;
    
    protected boolean _IAmTheQuery = false;
    protected boolean foundZeroLineInMap = false;

    boolean isZeroLineProhibited = true;

    protected int[] component = null;


    protected final static int NOT_MATCHING = -2;

    protected final static int CTI_COUNT = 4;
    protected final static int CTI_INDEX_DB = 0;
    protected final static int CTI_INDEX_A1 = 1;
    protected final static int CTI_INDEX_A2 = 2;
    protected final static int CTI_INDEX_TYPE = 3;
    
    private final static int CTI_MAX_NEIB = 10;

    protected int ctiRecordsLength = 0;
    protected int[] ctiRecords = null;
    protected int[] dBSWaitsFor = null;
    protected int[] dBSRecord = null;

    private boolean[] isSymmetrical = null;

    private boolean hasMultiValent = false;
    private boolean[] multiValentV = null;
    private boolean[] multiValentVCisT = null;

    protected Molecule molecule;

    HashMap<String,BitSet> recursiveSmartsResults = null;
    
    private boolean optIsPerfectSearch = false;

    protected boolean optIsExactQueryAtomMatching = false;

    private boolean optIsExactBondMatching = false;

    private boolean optHasUserComparators = false;

    private int optRadicalMatching = 0;
    private int optIsotopeMatching = 0;
    private int optChargeMatching = 0;
    private boolean optIsExactStereoMatching = false;
    private boolean optCheckSpHyb = false;
    
    private boolean isTetrahedralStereoSearch = true;
    private boolean isDoubleBondStereoSearch = true;
    
    private boolean isFastSearch = true;

    protected int[] stat_bondTypeCounts = null;
    
    private boolean isComponentInitialized = false;

    public SimpleNode[] smartsAtomTrees = null;
    
    InitializationIndicator targetInit = new InitializationIndicator();
    
    RingClassifier targetRingClassifier = null;  

    int[] bondTopology = null; 
    
    public SimpleNode[] smartsBondTrees = null;
    
    private int[] componentLevelGrouping = null;
    private int componentLevelGroupingLength = -1;

    boolean needToRepeatChiralCheck = false;

    private Molecule origQuery;
    protected int[] queryRearrangedToOrig;
    private int[] queryOrigToRearranged;
    private int[] chiralAtoms;
    private int[] chiralAtomWaitsFor;
    private int chiralAtomsLenght;

    protected volatile boolean stopping = false;




    private int[] lPCount;
    private boolean hasLP;
    private IntVector lpIndices;

    protected int[] neib1 = new int[CTI_MAX_NEIB];
    protected int[] neib2 = new int[CTI_MAX_NEIB];



    boolean exactIsotopeFailed = false;

    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");
    private static final Logger duplicateLogger = Logger.getLogger(StructureSearch.class.getName() + ".duplicate");

    protected boolean isMarkushSearch = false;

    protected int[] attBondsHash;

    private boolean hasSpecificAtomStereo = false;

    public static final int QUERY_AROMATICITY_SHIFT = 5;
    private static final int QUERY_AROMATICITY_MASK = 96;

    protected boolean hasAmbigArom = false;

    /** Maps the special pseudo atom labels to their index. */
    public static final Hashtable<String, Integer> SPECIAL_PSEUDO_INDEXES = new Hashtable<String, Integer>(30);
    public static final int PSEUDO_IDX_AH = 0;
    public static final int PSEUDO_IDX_G1 = 1;
    public static final int PSEUDO_IDX_G14 = 14;
    public static final int PSEUDO_IDX_G17 = 17;
    public static final int PSEUDO_IDX_QH = 19;
    public static final int PSEUDO_IDX_M = 20;
    public static final int PSEUDO_IDX_MH = 21;
    public static final int PSEUDO_IDX_X = 22;
    public static final int PSEUDO_IDX_XH = 23;

    private int multiCenterCount = 0;

    static final int UNLABELLED_STEREOCENTER_AND_GROUP_LABEL = -2;

    public static final String DUPLICATE_CHECK_MARKER = "[DUP]";

    static {
        // The index of each label is its position in this list, so the PSEUDO_IDX constants depend
        // on this exact order; for example G14 is at 14 and QH at 19.
        StringTokenizer st = new StringTokenizer("AH G1 G2 G3 G4 G5 G6 G7 G8 G9 G10 G11 G12 G13 G14 G15 G16 G17 G18 QH M MH X XH");
        int i = 0;
        while (st.hasMoreElements()) {
            SPECIAL_PSEUDO_INDEXES.put(st.nextToken(), Integer.valueOf(i++));
        }
    }

    /**
     * Returns -1 for labels that are not special pseudo atoms.
     */
    protected static int getSpecialPseudoIndex(String key) {
        Integer v = SPECIAL_PSEUDO_INDEXES.get(key);
        if (v == null) {
            return -1;
        }
        return v;
    }

    protected int getSpecialPseudoIndex(int index) {
        return getSpecialPseudoIndex(atoms[index].getAliasstr().toUpperCase());
    }

    public StructureSearch() {
    	this.hits = new ArrayList<SearchHit>();
    }


    @Override
    public Molecule getQuery() {
        return sub != null ? sub.getTarget() : null;
    }

    @Override
    public void setQuery(final Molecule mol) {
        this.createSub(mol);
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

    protected void createSub(final Molecule query) {
        sub = new StructureSearch();
    }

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
     * A target with Sgroups, other than a Supergraph, is searched as an expanded clone so the
     * caller's molecule is left unchanged; if expansion fails the original is used. Any previous
     * exclusions are dropped.
     */
    @Override
    public void setTarget(Molecule mol) {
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

    @Override
    public void setTarget(final Molecule mol, final int[] exclude) {
        setTarget(mol);
        excludeAtoms(exclude);
    }

    ArrayList<MolComparator> molcomparators = new ArrayList<MolComparator>();

    ArrayList<MolComparator> usedMolComparators = null;
    ArrayList<MolComparator> maybeUsedMolComparators = new ArrayList<MolComparator>();


    MolComparator[] userDefinedComparators = null;
    
    boolean areStandardMolComparatorsAdded = false;

    MoleculeMatcher[] moleculeMatchers;

    PolymerMatcher polymerMatcher = null;

    public void addComparator(final MolComparator mc) {
        molcomparators.add(mc);
        mc.setSearcher(this);
    }

    public void initUserComparators() {
        if (optHasUserComparators) {
            userDefinedComparators = this.searchOptions.getUserComparators();
            // Each user comparator is initialized with the query and the target before the pending
            // changes are cleared.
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
     * Keeps only indices inside the current target's atom range, sorted and deduplicated, so
     * isExcluded can binary search. The molecule must be set before this is called, and null or
     * empty input clears the exclusion list.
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
        // Removes adjacent duplicates in place, then steps back one position so that runs of three
        // or more equal values are also collapsed.
        for (int i = 0; i < excludedAtomsLength - 1; i++) {
            if (excludedAtoms[i] == excludedAtoms[i + 1]) {
                System.arraycopy(excludedAtoms, i + 1, excludedAtoms, i, excludedAtomsLength - i - 1);
                excludedAtomsLength--;
                i--;
            }
        }
    }

    public final int excludedQueryAtomCount() {
        return sub != null && sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0;
    }

    public final int excludedTargetAtomCount() {
        return excludedAtomsLength > 0 ? excludedAtomsLength : 0;
    }

    /**
     * Drops all cached per-target state. A non-query searcher also inherits the query's
     * initialization state so that state is not rebuilt.
     */
    public void unInitialize() {
        initialized = false;
        this.queryPropertiesInitialized = false;
        this.chiralityInitialized = false;
        this.isComponentInitialized = false;
        
        clearHits();

        
        if (targetInit != null) {
            targetInit.clear();
            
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
        // Excluded indices are stored in original order, so a rearranged query index is mapped
        // back before the lookup.
        index = queryRearrangedToOrig != null ? queryRearrangedToOrig[index] : index;
        int foundIndex = ArrayTools.binarySearch(excludedAtoms, index, 0, excludedAtomsLength - 1);
        return foundIndex >= 0;
    }

    /**
     * Collects the other-end atoms of single (type 1) or aromatic (type 4) bonds of an atom,
     * skipping the given double bond. It stops at CTI_MAX_NEIB so the shared neighbour buffers
     * cannot overflow.
     */
    private final int collectNeighbors(final int atomidx, final int bondIdx, final int[] neib) {
        int c = 0;
        for (int i = 0; i < abonds[atomidx]; i++) {
            int otherBondIdx = bondidx[atomidx] + i;
            int btype = btyp[otherBondIdx];
            if (otherBondIdx != bondIdx && (btype == 1 || btype == 4)) {
                int otherAtomIdx = bto[otherBondIdx];
                neib[c++] = otherAtomIdx;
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
     * Records cis/trans information for every pairing of single-bond neighbours across the double
     * bond. Atoms are ordered by index first, so the same bond always yields records in the same
     * orientation.
     */
    protected void storeCTIForBond(int bondIdx, MolBond bond, int atom1_idx, int atom2_idx) {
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
        // Stereo is only recorded when both ends have a single-bond neighbour and at most three
        // non-coordinate bonds.
        if (singleNeibCount1 > 0 && totalCovalentBondCount1 <= 3
                && singleNeibCount2 > 0 && totalCovalentBond2 <= 3) {
            for (int j = 0; j < singleNeibCount1; j++) {
                for (int k = 0; k < singleNeibCount2; k++) {
                    boolean firstNeibIsPlainHWithAlternative
                            = this.matom[neib1[j]] == 1 && singleNeibCount1 > 1 && isPlainH(neib1[j]);
                    boolean secondNeibIsPlainHWithAlternative
                            = this.matom[neib2[k]] == 1 && singleNeibCount2 > 1 && isPlainH(neib2[k]);
                    // On the query side, an explicit plain hydrogen is skipped when its end also
                    // has another neighbour, leaving only the heavy-atom pairing.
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
                    // Query records whose stereo bits equal 448 are dropped unless this is a
                    // perfect search; target records are always kept.
                    if (!_IAmTheQuery || optIsPerfectSearch || (type & 0x1c0) != 448) {
                        this.storeCTInfo(bondIdx, neib1[j], neib2[k], type);
                    }
                }
            }
        }
    }

    /**
     * Counts bonds except those of type 9, so coordinate-type bonds do not count against the
     * three-bond limit.
     */
    private int getCovalentBondCount(MolAtom atom1) {
        int c = 0;
        for (int i = atom1.getBondCount() - 1; i >= 0; i--) {
            MolBond b = atom1.getBond(i);
            int bt = b.getType();
            if (bt != 9) {
                c++;
            }
        }
        return c;
    }


    private int getStereo2(Molecule molecule2, MolBond bond,
                           MolAtom atom1, MolAtom atom2) {
        boolean ssho = this.searchOptions.getStereoModel() == 2;
        return molecule2.getStereo2(bond, atom1, atom2, ssho) & 0x1c0;
    }

    /**
     * The double bond is treated as having undefined geometry when either end has more than three
     * bonds, or either end starts a bond whose stereo value from that end is 48.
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

    protected void storeCTInfo(int bondIdx, int neibOne,int neibTwo, int type) {
        // Each record is CTI_COUNT consecutive ints, laid out as double bond, first neighbour,
        // second neighbour, then stereo type, and the array grows by one record per call.
        ctiRecords = ArrayTools.extendArray(ctiRecords, (ctiRecordsLength + 1) * CTI_COUNT);
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_DB] = bondIdx;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A1] = neibOne;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_A2] = neibTwo;
        ctiRecords[ctiRecordsLength * CTI_COUNT + CTI_INDEX_TYPE] = type;
        ctiRecordsLength++;
        this.hasDoubleBondStereo = true;
    }

    /**
     * A query bond needs a check under matching mode 0; under mode 1 only when the bond is in
     * daylight format or has flag 0x200 set; otherwise it is skipped. Exact stereo matching always
     * checks.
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
        // Result length counts every original query atom slot: plain atoms plus multicenter,
        // lone-pair and excluded atoms, all of which get an entry even though they take no column
        // in the hit.
        int r = sub.getTotalOrigAtoms() + sub.multiCenterCount + (sub.hasLP ? sub.lpIndices.size() : 0) +
                (sub.excludedAtomsLength > 0 ? sub.excludedAtomsLength : 0);
        int result[] = new int[r];
        int j = 0;
        int totalOrigAtoms = this.getTotalOrigAtoms();
        // i walks query atoms in original order while j walks hit columns; j only advances for
        // atoms that actually occupy a hit column, so skipped atoms must not increment it.
        for (int i = 0; i < sub.atomsLength; i++) {
            int atno = sub.atoms[i].getAtno();
            // Excluded query atoms and hydrogens not initialized into the search get a fixed
            // marker instead of a target index, and consume no hit column.
            if (sub.isExcluded(i) || sub.isNonInitH(atno, i)) {
                result[i] = -2147483641;
                continue;
            }
            // Atoms with atomic number 137 get their own marker and consume no hit column.
            if (atno == 137) {
                result[i] = -2147483646;
                continue;
            }
            // Atoms with atomic number 130 are left at 0 here; if lone pairs are present they are
            // filled in after this loop.
            if (atno == 130) {
                continue;
            }
            // Hit values at or beyond the original atom count are not atom indices but bond
            // positions; these are reported as the negated target index of the bond's partner
            // atom.
            if (hit[j] >= totalOrigAtoms) {
                if (isUnMappableHit(hit[j])) {
                    result[i] = -2147483645;
                } else {
                    result[i] = -atomIdxInAtomsArray[bto[bondidx[hit[j]]]];
                    // Negating index 0 would give 0, which is indistinguishable from a plain match
                    // of atom 0, so Integer.MIN_VALUE stands in for "minus zero".
                    if (result[i] == 0) result[i] = Integer.MIN_VALUE;
                }
            } else {
                result[i] = atomIdxInAtomsArray[hit[j]];
            }
            j++;
        }
        // Lone-pair entries reuse the already computed result of their ligand, so this must run
        // after the main loop has filled those slots.
        if (sub.hasLP) {
            for (int l = 0; l < sub.lpIndices.size(); l++) {
                int lpIndex = sub.lpIndices.get(l);
                MolAtom lpAtom = sub.atoms[lpIndex];
                int lpHitValue = -2147483644;
                if (lpAtom.getBondCount() > 0) {
                    int qNIndex = sub.molecule.indexOf(lpAtom.getLigand(0));
                    // A lone pair reports the negated target atom of its query ligand; for example
                    // a ligand matched to target atom 5 gives -5, and a ligand on atom 0 gives
                    // Integer.MIN_VALUE.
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

    protected boolean isUnMappableHit(int i) {
        return false;
    }

    protected SearchHit restoreHitIndexes(SearchHit searchHit) {
        int[] hit = searchHit.getSingleHit();
        searchHit.setSingleHit(restoreSingleHitIndexes(hit));
        return searchHit;
    }

    /**
     * Count of atoms that take a hit column: atoms minus excluded atoms, lone pairs and
     * multicenter atoms, for example 12 atoms with 2 excluded and 1 lone pair gives 9.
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
     * The hit is indexed in rearranged query order; each value is moved to its original query
     * position. Nothing is moved when no hit array is needed or the query was not rearranged.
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

}
