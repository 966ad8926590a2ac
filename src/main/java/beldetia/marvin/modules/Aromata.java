/*
 * Decides which rings of a molecule graph count as aromatic under one of five rule sets and, on
 * request, rewrites the ring bonds to aromatic or query-aromatic types. Every aromatizing entry
 * point, whether a callback command string or a public aromatize variant, ends in the six-argument
 * aromatize. That method works on a clone only when coordinate bonds have to be dropped, snapshots
 * every bond type into originalBondType, and then runs one branch: Daylight-style electron
 * counting over the SSSR with unions of undecided rings (general, ambiguous), per-ring counting
 * over all found rings repeated until stable (basic, loose), an alternation test (substructure),
 * or a split of rings by the aromatic bonds already present. Ring results and counters are kept in
 * instance fields that the getters and callback read, and a graph must be supplied by the
 * constructor or setMol before aromatize runs.
 */
package beldetia.marvin.modules;

import beldetia.core.util.BondTable;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.QueryBond;
import beldetia.struc.SelectionMolecule;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Instances hold the graph, the option flags, the ring results and the counters, so one instance
 * serves one calculation at a time; the static helpers take everything they need as arguments and
 * can be called without an instance.
 */
public final class Aromata implements CallbackIface {
    /**
     * Attributes 
     */
    private static final Logger logger = Logger.getLogger(Aromata.class.getName());
    /**
     * These flags only gate extra log output for the Daylight, basic/loose/substructure and
     * ring-detection paths; a message also needs the logger enabled at the matching level, so with
     * the defaults only Daylight messages can appear.
     */
    private static boolean DEBUG_DAYLIGHT = true;
    private static boolean DEBUG_CXN = false;
    private static boolean DEBUG_RINGDET = false;

    /**
     * Pi electrons that a ring atom without a ring double bond adds from a lone pair, indexed by
     * atomic number. Every lookup first checks atno<ELECTRONS.length, so atomic numbers of 139 and
     * above are counted as 0 or rejected instead of overflowing the array.
     */
    private static final int[] ELECTRONS = new int[139];
    /**
     * Bond type value for aromatic, compared with getType() and written into the low four bits of
     * a bond's flags.
     */
    private static final int AROMBOND = 4;
    
    /**
     * Graph supplied by the caller; m starts as the same object and is replaced by a clone only
     * when coordinate bonds are removed, and the final m!=m_orig test then copies aromatic bond
     * types back into this graph.
     */
    private MoleculeGraph m_orig = null;
    /**
     * Working graph that every calculation reads and modifies; null after the no-argument
     * constructor until setMol runs.
     */
    private MoleculeGraph m = null;

    /**
     * Ring count cap handed to the general, ambiguous, basic and loose variants; in the Daylight
     * path it bounds how many ring unions generateRingSets tests, in the other paths it goes to
     * the ring search.
     */
    private static int RINGNUMBERLIMIT = 10000;

    /**
     * Read by the basic/loose branch, where true makes replaceBonds turn ANY and OR-aromatic ring
     * bonds into aromatic ones before counting; it is also passed to
     * daylightAromatizationWithBitSet, which does not read it.
     */
    private boolean replaceANYandOR_AROMATICbonds = true;
    /**
     * When true, ambiguous Daylight rings get query-aromatic bonds and, in the basic/loose branch,
     * aromatic rings whose bonds replaceBonds changed get OR-aromatic types back instead of plain
     * aromatic.
     */
    private boolean setQueryAromaticBonds = true;
    /**
     * Rings as atom index arrays in ring order, so consecutive entries, and the last with the
     * first, are bonded. The basic/loose and substructure branches clear and refill the same
     * lists, while searchAromaticAliphaticRings replaces them with new ones.
     */
    private ArrayList<int[]> aromRing, nonAromRing;
    /**
     * Results handed out by the getters: null after init until a calculation stores arrays built
     * from the ring lists or taken from the ring finder.
     */
    private int[][] aromRingIdx = null, nonAromRingIdx = null;
    /**
     * only for the lifetime of a calculation,
     * saving the original bond types
     */
    private int[] originalBondType = null; 
    static {
        for(int i=0;i<ELECTRONS.length;i++) {
            ELECTRONS[i] = 0;
        }
        // Only the atomic numbers listed here give two lone-pair electrons; every other index
        // keeps the default 0 and gets no electrons from this table.
        ELECTRONS[7] = 2;
        ELECTRONS[8] = 2;
        ELECTRONS[15] = 2;
        ELECTRONS[16] = 2;
        ELECTRONS[34] = 2;
        ELECTRONS[52] = 2;
    }
    /**
     * Values of m.getGrinvCC() stored after basic, general and MDL aromatization respectively,
     * read or overwritten through the callback commands; setMol sets the first two to -1 and
     * leaves mdlGrinvCC as it was.
     */
    private long grinvCC = 0;
    private long daylightGrinvCC = 0;
    private long mdlGrinvCC = 0;
    
    /**
     * Constructor
     */
    public Aromata() {
        // m stays null here, so setMol or one of the callback commands that carry a graph must run
        // before any aromatize call, which reads m at once.
        init();
    }
    
    /**
     * Unlike setMol, leaves the counters at their initial 0.
     */
    public Aromata(MoleculeGraph mgraph) {
        this.m = mgraph;
        this.m_orig = mgraph;
        init();
    }

    /**
     * Same effect as the checkAmbiguity callback command; the new value is used by the next
     * aromatize call.
     */
    public final void setAmbiguousGeneralAromatization(boolean setflag) {
        replaceANYandOR_AROMATICbonds = setflag;
    }

    /**
     * Takes effect on the next aromatize call, in both the Daylight and the basic/loose branches.
     */
    public final void setQueryAromatization(boolean setflag) {
        setQueryAromaticBonds = setflag;
    }

    /**
     * Implementation of CallbackIface methods
     */
    public Object callback(String command, Object args) {
        // Only the get commands return a value; every other command, including an unknown one,
        // returns null after its side effect.
        if(command == null) {
            return null;
        } else if(command.equals("setMol")) {
            setMol((MoleculeGraph)args);
        } else if(command.equals("aromatize")) {
            // Clears the previous ring results first, so if no branch below runs, the getters
            // report null.
            init();
            if(args==null) {
                aromatize();
            } else if(args instanceof Integer[]) {
                Integer[] iArgs = (Integer[])args;
                // An array with fewer than three elements does nothing; iArgs[1] and iArgs[2]
                // become ringSizeLimit and ringCountLimit, and pi is always true here so ring
                // arrays are collected.
                if(iArgs.length>2) {
                    // Bit 0 of the first element is setMol, bit 1 is allRings and the remaining
                    // bits select the method; for example 9 (binary 1001) gives setMol true,
                    // allRings false and method 9>>2 = 2, which is AROM_GENERAL.
                    int args1 = iArgs[0].intValue();
                    aromatize((args1 & 1)!=0,(args1 & 2)!=0,
                              iArgs[1].intValue(),iArgs[2].intValue(),
                              args1>>2,true);
                }
            } else {
                // Any argument that is neither null nor Integer[] falls back to the default
                // aromatization and its value is ignored.
                aromatize();
            }
        } else if(command.equals("getRings")) {
            return getRings();
        } else if(command.equals("getAromRings")) {
            return getAromRings();
        } else if(command.equals("getNonAromRings")) {
            return getNonAromRings();
        } else if(command.equals("getGrinvCC")) {
            // Counters come back boxed as Long.
            return new Long(grinvCC);
        } else if(command.equals("setGrinvCC")) {
            // args is cast to Long, so another type throws ClassCastException and null throws
            // NullPointerException when unboxed.
            grinvCC = ((Long)args).longValue();
        } else if(command.equals("getDaylightGrinvCC")) {
            return new Long(daylightGrinvCC);
        } else if(command.equals("setDaylightGrinvCC")) {
            daylightGrinvCC = ((Long)args).longValue();
        } else if(command.equals("getMDLGrinvCC")) {
            return new Long(mdlGrinvCC);
        } else if(command.equals("setMDLGrinvCC")) {
            mdlGrinvCC = ((Long)args).longValue();

        } else if(command.equals("generalAromatize")) {
            // Each of these commands first runs setMol with args, so the counters become -1 and
            // earlier results are cleared before the chosen variant runs.
            setMol((MoleculeGraph)args);
            generalAromatize();
        } else if(command.equals("basicAromatize")) {
            setMol((MoleculeGraph)args);
            basicAromatize();
        } else if(command.equals("mdlAromatize")) {
            setMol((MoleculeGraph)args);
            mdlAromatize();
        } else if(command.equals("substrAromatize")) {
            setMol((MoleculeGraph)args);
            substrAromatize();
        } else if(command.equals("ambigAromatize")) {
            setMol((MoleculeGraph)args);
            ambigAromatize();
        } else if(command.equals("checkAmbiguity")) {
            // args must be a Boolean; only the flag changes and nothing is aromatized.
            setAmbiguousGeneralAromatization(((Boolean)args).booleanValue());
        }
        
        return null;
            
    }
    
    /**
     * Resets the per-calculation results but not aromRing, nonAromRing, the option flags or the
     * counters.
     */
    private final void init() {
        aromRingIdx = null;
        nonAromRingIdx = null;
        originalBondType = null;
    }
    
    /**
     * sets the molecule to be aromatized
     */
    public final void setMol(MoleculeGraph mgraph) {
        this.m = mgraph;
        this.m_orig = mgraph;
        // Marks the counters as not yet computed for the new graph; daylightGrinvCC copies the -1
        // just assigned.
        this.grinvCC = -1;
        this.daylightGrinvCC = grinvCC;
        init();
    }
    
    /**
     * returns the indexes of aliphatic rings
     */
    public final int[][] getNonAromRings() {
        // Returns the stored array itself, so a caller shares it with this instance until the next
        // calculation or init replaces the field.
        return this.nonAromRingIdx;
    }
    
     /**
     * returns the indexes of aromatic rings
     */
    public final int[][] getAromRings() {
        return this.aromRingIdx;
    }
    
    /**
     * returns the indexes of all rings
     */
    public final int[][][] getRings() {
        // Index 0 holds the aromatic and index 1 the non-aromatic rings; either entry may be null
        // when the last calculation did not fill it.
        int[][][] rings = new int[2][][];
        rings[0] = aromRingIdx;
        rings[1] = nonAromRingIdx;
        return rings;
    }
    
    /**
     * General(Daylight compatible) aromatization only
     */
    public final void generalAromatize() {
        // pi is false here, so only bond types change and the ring getters keep what init or an
        // earlier call left; the ring size limit is not used by this branch.
        aromatize(true,true,-1,RINGNUMBERLIMIT, Aromata.AROM_GENERAL,false);
        daylightGrinvCC = m.getGrinvCC();
    }
    
    /**
     * Basic(mmcxn compatible) aromatization only
     */
    public final void basicAromatize() {
        // Rings up to 18 atoms are searched with allRings true, so nonAromRingIdx ends as an empty
        // array and only aromRingIdx lists rings.
        aromatize(true,true,18,RINGNUMBERLIMIT,Aromata.AROM_BASIC,false);
        grinvCC = m.getGrinvCC();
    }
    
    /**
     * MDL compatible aromatization
     *
     * the main difference between this aromatization and basic
     * aromatization:
     *   basic aromatization does not allows kekul anomalies where
     *   aromatization of anomalies my be ambiguous
     *   on the other hand mdl aromatization does
     *   (so basic aromatization can be considered as
     *   a stricter aromatization than mdl aromatization)
     */
    public final void mdlAromatize() {
        // Same search as basicAromatize, but rings are judged by isMDLAromatic both in the first
        // pass and in the repeated passes.
        aromatize(true,true,18,RINGNUMBERLIMIT,Aromata.AROM_LOOSE,false);
        mdlGrinvCC = m.getGrinvCC();
    }
    
    /**
     * Substructure aromatization only
     */
    public final void substrAromatize() {
        // The substructure branch uses its own fixed search parameters, so the limits given here
        // do not reach it; its rings are kept only in the aromRing and nonAromRing lists.
        aromatize(true,true,18,-1,Aromata.AROM_SUBSTRUCTURE,false);
    }
    
    /**
     * Ambiguous aromatization
     */
    public final void ambigAromatize() {
        // Runs the Daylight branch with aromatizeAmbiguousFiveM true, so atoms that only might
        // donate two electrons make their rings ambiguous, giving query-aromatic bonds, rather
        // than aromatic.
        aromatize(true,true,-1,RINGNUMBERLIMIT,Aromata.AROM_AMBIGUOUS,false);
    }
    /**
     * Aromatization with default parameters
     */
    public final void aromatize() {
        // Daylight method with no ring count limit and no ring collection.
        aromatize(true,true,-1,-1,Aromata.AROM_GENERAL,false);
    }
    
    /**
     * Determines the aromatic and aliphatic rins
     * and sets the bonds between aromatic ring atoms to aromatic
     * @param setMol true -new aromat mol is set to the original,
     *                     aromatic bonds are gained
     *               false-mol is not chaged, aromaticities are not set
     * @param allRings passed to the ring search; for basic and loose
     *                 aromatization the aliphatic rings are stored only if false
     * @param ringSizeLimit largest acceptable ring size, -1: no limit
     * @param ringCountLimit limit on the number of rings, -1: no limit
     * @param aromMethod general, basic, loose, substructure or ambig
     * @param pi true if the aromatic and aliphatic rings are to be collected
     */
    public final void aromatize(boolean setMol,
                                boolean allRings,
                                int ringSizeLimit,
                                int ringCountLimit,
                                int aromMethod,
                                boolean pi) {
        //-------------------------------
        // removing coordinative bonds
        //-------------------------------
        boolean coordFound = false;
        // Looks for a coordinate bond first so the graph is cloned only when one exists; otherwise
        // every change goes straight into the caller's graph.
        for(int i=m.getBondCount()-1;i>=0;i--) {
            if(m.getBond(i).isCoordinate()) {
                coordFound = true;
                break;
            }
        }
        if(coordFound) {
            // m now refers to the clone, so the bond table and originalBondType below use the
            // clone's bond indexes.
            m = removeCoordinativeBonds(m);
        }
        //-------------------------------
        MoleculeGraph mAromatic = null;
        /** Table for fast bond checking
         */
        BondTable mbondtable = m.getBondTable();
        // Snapshot of every bond type taken before any change, indexed by bond index in m; it
        // feeds resetToOriginal, resetChangedBonds and setQueryAromaticBonds.
        int matombondcount = m.getBondCount();
        originalBondType = new int[matombondcount];
        for(int bi = 0; bi<matombondcount; ++bi) {
            int bt = m.getBond(bi).getType(); 
            originalBondType[bi] = bt;
        }
        // General and ambiguous share the Daylight routine and differ only in its
        // aromatizeAmbiguousFiveM argument.
        if(aromMethod==AROM_GENERAL||aromMethod==AROM_AMBIGUOUS) {
            if(logger.isLoggable(Level.FINE)&&DEBUG_DAYLIGHT) {
                logger.fine("General aromatization");
            }
            //------------------------------
            // searching for SSSR for daylight aromatization
            //------------------------------
            int[][] ringset = m.getSSSR();
            mAromatic = null;
            // The bit set marks the bonds of aromatic and ambiguous rings; it is null when the
            // SSSR is empty, which isEmpty treats as no aromatic bond.
            BitSet aromaticBondSign = daylightAromatizationWithBitSet(m,setMol,allRings,ringCountLimit,
                                                                      ringset,pi,mbondtable,originalBondType,
                                                                      replaceANYandOR_AROMATICbonds,aromMethod==AROM_AMBIGUOUS,
                                                                      setQueryAromaticBonds
                                                                      );
            // Searches all rings again, now up to ringSizeLimit, and splits them by whether every
            // one of their bonds is set in the bit set.
            if(pi) {
                searchAromaticAliphaticRings(new FindAllRings(m),aromaticBondSign,ringSizeLimit,ringCountLimit,mbondtable);
            }
        } else {
            if(aromMethod==AROM_BASIC||aromMethod==AROM_LOOSE) {
                if(logger.isLoggable(Level.FINE)&&DEBUG_CXN) {
                    logger.fine("Beldetia or Loose aromatization");
                }
                // Remembers whether replaceBonds rewrote any bond, because only then are query
                // bond types put back after the rings are judged.
                boolean replaceBondFlag = false; 
                //------------------------------------------------------
                // Beldetia or Loose aromatization of a mol without
                // mmcxn Kekul-structures
                //------------------------------------------------------
                /**
                 * finds the aromatic and nonaromatic rings
                 */
                if(aromRing==null) {
                    // Lists are reused between calls; clearing them drops rings from a previous
                    // calculation.
                    aromRing = new ArrayList<int[]>();
                } else {
                    aromRing.clear();
                }
                if(nonAromRing==null) {
                    nonAromRing = new ArrayList<int[]>();
                } else {
                    nonAromRing.clear();
                }
                int[][] ringset = null;
                /**
                 *-------------------------------------
                 *  BELDETIA,LOOSE AROMATIZATION METHOD
                 *-------------------------------------
                 */
                FindAllRings ringfinder = new FindAllRings(m);

                // Rings found here are atom index arrays in ring order; replaceBonds and the
                // aromaticity tests look up the bond between neighbouring entries through
                // mbondtable.
                ringfinder.startRingSearch(ringSizeLimit,allRings,ringCountLimit);
                ringset = ringfinder.getRings();
                // Runs over every ring before any ring is judged, so ANY and OR-aromatic ring
                // bonds already count as aromatic when electrons are counted.
                if(replaceANYandOR_AROMATICbonds) {
                    for(int ri=ringset.length-1;ri>=0;--ri) {
                        int[] ring = ringset[ri];
                        replaceBondFlag |= replaceBonds(ring,m,mbondtable);
                    }
                }
                // First pass, from the last ring down; setAromRing marks an aromatic ring's bonds
                // at once, so a ring judged later sees the bonds it shares with that ring as
                // aromatic.
                for(int ri=ringset.length-1;ri>=0;--ri) {
                    int[] ring = ringset[ri];
                    boolean aromflag = false;
                    if(aromMethod==AROM_LOOSE) {
                        aromflag = isMDLAromatic(ring,m,mbondtable);
                    } else {
                        aromflag = isCxnAromatic(ring,m,mbondtable);
                    }
                    if(aromflag) {
                        aromRing.add(ring);
                        setAromRing(m,ring,mbondtable);
                    } else {
                        nonAromRing.add(ring);
                    }
                }// rof
                int sizeAr;
                //-----------------------------------------------------
                //-larger aromatic rings which can't be obtained by the finder 
                //-non aromatic rings which get aromatic through azulene linking
                //-----------------------------------------------------
                do {
                    // Repeats over the rings still judged non-aromatic while a pass moves at least
                    // one ring, since marking a ring can make a neighbour pass isAromatic; for
                    // example a five-membered ring left with four bonds set aromatic by fused
                    // rings and one single bond passes isAzuleneRing in a later pass. Walking down
                    // from the end lets remove(ri) shift only entries already visited.
                    sizeAr = nonAromRing.size();
                    for(int ri=sizeAr-1;ri>=0;--ri) {
                        int[] ring = nonAromRing.get(ri);
                        if(isAromatic(aromMethod,ring,
                                      m,mbondtable)) {
                            setAromRing(m,ring,mbondtable);
                            aromRing.add(ring);
                            nonAromRing.remove(ri);
                        }
                    }// rof, non arom rings
                } while(sizeAr>nonAromRing.size());
                /**
                 * handle nonaromatized (setMol=false), (only queried,
                 * no changing) rings
                 */
                if(!setMol) {
                    /**
                     * restore the original bond types
                     */
                    resetToOriginal(originalBondType,m);
                } else {
                    // Reached only when setMol is true; otherwise resetToOriginal has just
                    // restored every bond type from the snapshot while the ring lists are kept.
                    int arsize = aromRing.size();
                    /**
                      * set every atoms of aromatic rings to aromatic
                      */
                    int i = 0;
                    // Clears the query aromaticity of every atom in an aromatic ring.
                    for(i=0;i<arsize;++i) {
                        int[] ring = aromRing.get(i);
                        setAromAtoms(m,ring);
                    }
                    // With setQueryAromaticBonds, aromatic rings that held ANY or OR-aromatic
                    // bonds get OR-aromatic types back, and non-aromatic rings have those bonds
                    // restored to their original query types instead of staying aromatic.
                    if(replaceBondFlag) {
                        if(setQueryAromaticBonds) {
                            setQueryAromaticBonds(m,aromRing,originalBondType);
                        }
                        int nonsize = nonAromRing.size();
                        for(i=0;i<nonsize;++i) {
                            int[] ring = nonAromRing.get(i);
                            resetChangedBonds(m,ring,originalBondType,mbondtable);
                        }
                    }
                }
                // With allRings true no non-aromatic rings are reported, only an empty array.
                if(!allRings) {
                    nonAromRingIdx = new int[nonAromRing.size()][];
                    nonAromRing.toArray(nonAromRingIdx);
                } else {
                    nonAromRingIdx = new int[0][];
                }
                aromRingIdx = new int[aromRing.size()][];
                aromRing.toArray(aromRingIdx);
            } else {
                if(aromMethod==AROM_SUBSTRUCTURE) {
                    /*-------------------------------------
                    SUBSTRUCTURAL AROMATIZATION
                    ELECTRON COUNT IS NOT NEEDED
                    -------------------------------------*/
                    /**
                     * finds the aromatic and nonaromatic rings
                     */
                    if(logger.isLoggable(Level.FINE)&&DEBUG_CXN) {
                        logger.fine("Substructure aromatization");
                    }
                    if(aromRing==null) {
                        aromRing = new ArrayList<int[]>();
                    } else {
                        aromRing.clear();
                    }
                    if(nonAromRing==null) {
                        nonAromRing = new ArrayList<int[]>();
                    } else {
                        nonAromRing.clear();
                    }
                    FindAllRings ringfinder = new FindAllRings(m);
                    // Fixed search: ring size limit 9, allRings true and no ring count limit,
                    // whatever was passed to aromatize; setMol and pi are not consulted in this
                    // branch.
                    ringfinder.startRingSearch(9,true,-1);
                    int[][] ringset = ringfinder.getRings();
                    int[] ring = null;
                    for(int ri=ringset.length-1;ri>=0;--ri) {
                        ring = ringset[ri];
                        // Each ring atom must have exactly one double or aromatic ring bond and
                        // the ring size must leave remainder 2 mod 4; lone pairs are not counted,
                        // and matching rings get aromatic bonds at once.
                        if(isSubstrAromatic(ring,m,mbondtable)) {
                            aromRing.add(ring);
                            setAromRing(m,ring,mbondtable);
                        } else {
                            nonAromRing.add(ring);
                        }
                    }
                } else {
                    if(logger.isLoggable(Level.FINE)&&
                            DEBUG_RINGDET) {
                        logger.fine("No aromatization just aromatic and aliphatic ring detection.");
                    }
                    //-------------------------------------
                    // We just need the aromatic cycles
                    // without the mmcxn kekul structures.
                    //-------------------------------------
                    if(pi) {
                        //-------------------------------------
                        // create the bitstring from bond flags
                        // - for searching aromatic/aliphatic cycles
                        //-------------------------------------
                        BitSet aromaticBondSign = new BitSet(matombondcount);
                        // Builds the bit set from bond types already in the graph; this branch
                        // changes no bond and only sorts rings, and only when pi is true.
                        for(int i=0;i<matombondcount;i++) {
                            MolBond mb = m.getBond(i);
                            int btype = mb.getType();
                            if(btype==AROMBOND) {
                                aromaticBondSign.set(i);
                            }
                        }
                        searchAromaticAliphaticRings(new FindAllRings(m),aromaticBondSign,ringSizeLimit,ringCountLimit,mbondtable);
                    }
                }
            }
        }
        // Copies aromatic bond types back from the clone when coordinate bonds were removed; this
        // runs after every branch.
        if(m!=m_orig) transferInfo(m,m_orig);
    }
    
    /**
     * Ring search with allRings false and the given limits, then a split in which a ring is
     * aromatic only if every one of its bonds has its bit set. When the bit set is null or empty,
     * the finder's own array becomes nonAromRingIdx and aromRingIdx an empty array.
     */
    void searchAromaticAliphaticRings(FindAllRings obj,BitSet aromaticBondSign,
                                      int ringSizeLimit,int ringCountLimit,BondTable mbondtable) {
        obj.startRingSearch(ringSizeLimit,false,ringCountLimit);
        int[][] ringset = obj.getRings();
        if(isEmpty(aromaticBondSign)) {
            aromRingIdx = new int[0][0];
            nonAromRingIdx = ringset;
        } else {
            // New lists are made here, so lists filled by an earlier calculation are left
            // untouched.
            aromRing = new ArrayList<int[]>();
            nonAromRing = new ArrayList<int[]>();
            separateAromNonaromRings(ringset,aromRing,nonAromRing,aromaticBondSign,mbondtable);
            aromRingIdx = new int[aromRing.size()][];
            aromRing.toArray(aromRingIdx);
            nonAromRingIdx = new int[nonAromRing.size()][];
            nonAromRing.toArray(nonAromRingIdx);
            
        }

    }

    /**
     * 
     * @param m molecule to be aromatized
     * @param setMol if true the bond type changes are applied directly to m bonds
     * @param allRings not used here
     * @param limitedNumberOfSSSR number of cycles to be regarded. -1 means no limit.
     * @param ringset the rings (SSSR) to be checked
     * @param pi if true the aromatic bonds are collected into the result
     * @param mbondtable 
     * @param originalBondType
     * @param replaceANYandOR_AROMATICbonds not used here
     * @return BitSet the result of the aromatization: If a bond is aromatic
     *                  the result BitSet at that position is set to true otherwise
     *                  to false. null if there is no ring or neither setMol nor pi is set.
     */
    static final 
    BitSet daylightAromatizationWithBitSet(MoleculeGraph m,
                                           boolean setMol,
                                           boolean allRings,
                                           int limitedNumberOfSSSR,
                                           int[][] ringset,boolean pi,
                                           BondTable mbondtable,int[] originalBondType,
                                           boolean replaceANYandOR_AROMATICbonds,
                                           boolean aromatizeAmbiguousFiveM,
                                           boolean setQueryAromaticBonds
                                           ) {
        if(logger.isLoggable(Level.FINE)&&DEBUG_DAYLIGHT) {
            logger.fine("General aromatization with bitset");
        }
        // Each SSSR ring is typed by isDaylightAromatic; aromatic and unknown rings become
        // candidates for generateRingSets, which may turn unknown rings aromatic through unions,
        // and setAromRing then writes the final types into the bonds and the bit set.
        int ringNumber,i,k;
        ringNumber = ringset.length;
        if(ringNumber==0) {
            return null;
        }
        //-------------------------------
        // indexek a ciklusokban
        // a pi donacio atomonkenti
        // a gyuruket felirom bitsetbe
        //-------------------------------
        int stringIntSize = m.getAtomCount();
        // ringatype is indexed like ringset; acpidonation caches each atom's donation code across
        // all rings and unions, 0 meaning not computed yet.
        int[] ringatype = new int[ringNumber];
        int[] acpidonation = new int[stringIntSize];
        int[] atomnumber = new int[ringNumber];
        // Compact candidate arrays: entry k holds the atom bit set of the k-th candidate and
        // daylAromIdxes[k] its index in ringset, while bss counts the candidates.
        BitSet[] bstringcycles = new BitSet[ringNumber];
        int[] daylAromIdxes = new int[ringNumber];   
        int bss = 0;
        int[] temparray = null;
        int size = 0;
        int type = 0;
        boolean ringbondchanged = false;
        BitSet bstring = null;
        //-------------------------------
        // helper for daylight ringtyper
        // gyuruben levo atomok hatvanytabla
        //-------------------------------
        boolean[] ringatomidxes = new boolean[stringIntSize];
        // Marks every atom of every SSSR ring; sp2new treats a double bond to an atom outside this
        // set as exocyclic.
        setAllRingAtomIdxes(ringatomidxes,ringset);
        for(i=0;i<ringNumber;++i) {
            temparray = ringset[i];
            size = temparray.length;
            atomnumber[i] = size;
            bstring = new BitSet(stringIntSize);
            for(k=0;k<size;++k) {
                bstring.set(temparray[k]);
            }
            // Donations computed here are cached and reused when the atom is met in another ring
            // or union, so an atom keeps the code from the first ring it was evaluated in.
            type = isDaylightAromatic(bstring,m,ringatomidxes,
                                      acpidonation,null,
                                      aromatizeAmbiguousFiveM);
            ringatype[i] = type;
            // Ambiguous rings are not candidates but setAromRing still marks them later; aliphatic
            // rings are left out.
            if(type==DL_AROMATIC) {
                daylAromIdxes[bss] = i;
                bstringcycles[bss++] = bstring;
            } else if(type==DL_ALIPHATIC) {
                if(ringbondchanged) {
                    /** restore the original bond states */
                    resetChangedBonds(m,temparray,originalBondType,mbondtable);
                }
            } else if(type==DL_UNKNOWN) {
                daylAromIdxes[bss] = i;
                bstringcycles[bss++] = bstring;
            }    
            if(logger.isLoggable(Level.FINER)) {
                if(DEBUG_DAYLIGHT) logger.finer("Ring " + toString(temparray)  + " " + 
                    ((type==DL_AROMATIC) ? "aromatic" : (type==DL_ALIPHATIC) ? "aliphatic" : " other"));
            }
        }
        generateRingSets(m,bss,bstringcycles,
                                daylAromIdxes,ringatype,
                                ringatomidxes,acpidonation,
                                limitedNumberOfSSSR,
                                aromatizeAmbiguousFiveM);
        BitSet aromaticBondSign = null;
        // Without pi or setMol nothing is marked and null is returned even if aromatic rings were
        // found.
        if(pi||setMol) {
            aromaticBondSign = new BitSet(m.getBondCount());
            setAromRing(ringatype,
                        m,ringset,mbondtable,
                        setMol,pi,
                        aromaticBondSign,
                        setQueryAromaticBonds);
            // Re-checks valences after the bond types changed; it also runs when only pi was
            // requested.
            m.valenceCheck();
        }
        return aromaticBondSign;
    }
    
    /**
     * Combines the rings of unknown aromaticity with their neighbouring rings
     * and marks the rings of every aromatic combination as aromatic.
     * Stops when the number of the checked ring sets reaches the limit.
     */
    static final void generateRingSets(MoleculeGraph m,
                                                int bss,BitSet[] bstringcycles,int[] daylAromIdxes,
                                                int[] ringatype,boolean[] ringatomidxes,int[] acpidonation,
                                                int closelevelerveges,boolean aromatizeAmbiguousFiveM) {

        // Candidate positions 0..bss-1 index bstringcycles and daylAromIdxes, and only candidates
        // still DL_UNKNOWN grow. newringset[i] holds pairs of an atom bit set, the union of rings,
        // and a bit set of the candidate positions in that union, starting with candidate i alone.
        int sssringnumber = bss;
        int stringIntSize = m.getAtomCount();
        // A single candidate has nothing to join with.
        boolean morerings = bss>1;
        int ringnumber= bss;
        ArrayList<BitSet>[] newringset;
        ArrayList<BitSet> brs = null;
        boolean nextcheck = false;
        boolean[] loops = new boolean[sssringnumber];
        BitSet masik = null;
        BitSet satt = null;
        BitSet ilyen = null;
        BitSet d = null;
        // A negative limit means no cap; the count starts at bss, so with limit 10000 and 3
        // candidates at most 9997 unions are tested, and when bss already reaches the limit
        // nothing is joined.
        if(closelevelerveges<0||ringnumber<closelevelerveges) {
            if(morerings) {
                nextcheck = true;
                newringset = new ArrayList[sssringnumber];
                for(int i=sssringnumber-1;i>=0;--i) {
                    newringset[i] = new ArrayList<BitSet>();
                    newringset[i].add(bstringcycles[i]);
                    ilyen = new BitSet(sssringnumber);
                    ilyen.set(i);
                    newringset[i].add(ilyen);
                }
                while(nextcheck) {
                    for(int i=0;i<sssringnumber;++i) {
                        // A candidate already decided, for example marked aromatic as part of an
                        // earlier union, or whose unions are exhausted, is dropped and its list
                        // cleared.
                        if(ringatype[daylAromIdxes[i]]!=DL_UNKNOWN||loops[i]) {
                            loops[i] = true;
                            newringset[i].clear();
                        } else {
                            brs = newringset[i];
                            // Replaces every pair in brs with all pairs one ring larger.
                            generateRingsBitSets(stringIntSize,sssringnumber,
                                                    bstringcycles,brs);
                            // Pairs are stored as union then member set, so odd indexes hold
                            // member sets; when a union tests aromatic every member candidate
                            // becomes DL_AROMATIC, which stops their own growth on the next sweep.
                            for(int j = brs.size()-1;j>=0;j-=2) {
                                masik = brs.get(j-1);
                                satt = brs.get(j);
                                d = masik;
                                if(isDaylightAromatic(d,m,ringatomidxes,acpidonation,null,aromatizeAmbiguousFiveM)==DL_AROMATIC) {
                                    setSSSRtoAromatic(satt,ringatype,daylAromIdxes);
                                }
                                ringnumber += 1;
                                // Every tested union counts toward the limit, aromatic or not;
                                // reaching it returns at once and the remaining candidates keep
                                // their type.
                                if(closelevelerveges>0&&ringnumber>=closelevelerveges) {
                                    return;
                                }
                            }
                            // An empty list means no larger union exists, so candidate i is
                            // finished.
                            loops[i] = brs.size()==0;
                        }
                    }// for i < ringszam
                    nextcheck = false;
                    // Another sweep runs while any candidate is unfinished.
                    for(int i=0;i<sssringnumber;++i) {
                        nextcheck = !loops[i];
                        if(nextcheck) break;
                    }
                }
            }
        }
        return;
    }
    
    static final 
    void generateRingsBitSets(int num,int sssringnumber,
                                            BitSet[] bstringcycles,ArrayList<BitSet> newringset) {
        // Each call removes the pairs it receives and appends, for every candidate a not yet a
        // member whose ring shares an atom with the union, the union with that ring plus the
        // member set with a added; appended pairs sit after j and are not revisited in the same
        // call, so afterwards the list holds only the new pairs.
        BitSet ilyen,masik,satt,d;
        for(int j=newringset.size()-1;j>=0;) {
            ilyen = newringset.get(j);
            newringset.remove(j--);
            masik = newringset.get(j);
            newringset.remove(j--);
            satt = (BitSet)masik.clone();
            // andilyen starts as the union; the or with masik after each step restores it, since
            // the intersection is a subset of masik, so each emptiness test checks masik against
            // ring a alone.
            BitSet andilyen = (BitSet)masik.clone();
            for(int a = 0;a<sssringnumber;++a) {
                andilyen.and(bstringcycles[a]);
                if(!isEmpty(andilyen)) {
                    if(!ilyen.get(a)) {
                        satt.or(bstringcycles[a]);
                        d = (BitSet)ilyen.clone();
                        d.set(a);
                       // Skips a member set already among the pairs appended so far, so two paths
                       // to the same union yield one pair.
                       if(notYetGenerated(newringset,d)) {
                        newringset.add(satt);
                        newringset.add(d);
                       }
                        satt = (BitSet)masik.clone();
                    }
                }
                andilyen.or(masik);
            }
        }
        return;
    }
    
    static final 
    boolean notYetGenerated(ArrayList<BitSet> anc,BitSet cycle) {
        // Compares only odd indexes, the member sets; for a list of four items it checks indexes 3
        // and 1.
        for(int a = anc.size()-1;a>0;) {
            if(cycle.equals(anc.get(a--))) {  
                return false;
            } 
            a--;
        }
        return true;
    }
    
    
    /**
     * -------------------------------- 
     *          HELPER METHODS 
     * --------------------------------
     */
    
    /**
     * 
     * @param ruleflag
     * @param ring
     * @param m
     * @param mbondtable
     * @return
     */
    final static boolean isAromatic(int ruleflag,int[] ring,
                                           MoleculeGraph m,
                                           BondTable mbondtable) {
        // Used by the repeated passes in aromatize: loose rings pass only by isMDLAromatic, others
        // also pass when all bonds are aromatic or the ring is five-membered with one single and
        // four aromatic bonds.
        if(ruleflag==AROM_LOOSE) {
            return isMDLAromatic(ring,m,mbondtable);
        } else {
            return isCxnAromatic(ring,m,mbondtable)||
                   hasOnlyAromBonds(ring,m,mbondtable)||
                   isAzuleneRing(ring,m,mbondtable);
        }
    }
    
    /**
     * Determines the ring can be Kekulated to aromatic
     */
    final static boolean isCxnAromatic(int[] ring,
                                           MoleculeGraph m,
                                           BondTable mbondtable) {
        
        MolAtom atom = null;
        int electron, preelectron, i, j, atno, r,adding;
        electron=i=j=preelectron=0;
        int size = ring.length;
        int queryaromat = 0;
        // Counts pi electrons and accepts when the count leaves remainder 2 mod 4; for example
        // four atoms with one ring double bond each plus one neutral atom whose ELECTRONS entry is
        // 2 give 6, and 6 % 4 == 2. Rings under five atoms are never aromatic.
        if(size<5) return false;
        for(j=0;j<size;++j) {
            atom = m.getAtom(ring[j]);
            // Atom filters come first; any rejected atom makes the whole ring non-aromatic.
            if(!sp2(atom)) return false;
            atno = atom.getAtno();
            if(!FindAllRings.aromAtom(atom)) return false;
            // 1 when the atom has one double or aromatic ring bond, 0 when both ring bonds are
            // type 1; any other result rejects the ring.
            r = doubleBondNumberInRing(j,ring,m,mbondtable);
            if(r==1) {
                // A list atom adds its electron only if some list element passes
                // FindAllRings.aromElements.
                if(atno==ANYELEMENT) {
                    adding = 0;
                    int[] list = atom.getList();
                    int listsize = list.length;
                    for(i=0 ; i<listsize ; ++i) {
                        if(FindAllRings.aromElements(list[i])) {
                            adding = 1;
                            break;
                        }
                    }
                    electron += adding;
                } else {
                    electron += 1;
                }
            } else if(r==0) {
                /*
                 *  Handling atoms with or without double bonds
                 */
                if(doubleBond(atom,m)>1) return false;
                // Counted so that such atoms can make up missing electrons at the end.
                if(atom.getQueryAromaticity()==1) queryaromat++;
                /**
                 * spiro atoms are not aromatized
                 */
                if(atno==SPIRO_ATOM) return false;
                // A list atom checks every element; a plain atom runs the loop once.
                int listsize = 1;
                int[] list = null;
                if(atno==ANYELEMENT) {
                    list = atom.getList();
                    listsize = list.length;
                }
                for(i=0;i<listsize;i++) {
                    atno = list!=null?list[i]:atno;
                    int modifier = 0;
                    // lone pair electrons of neutral atoms,
                    // every element of a list has to give the same number
                    int charge = atom.getCharge();
                    // Lone pairs count only for neutral atoms with valence below 4 and an atomic
                    // number inside the table.
                    if(charge==0 && atom.getValence()<4 && atno<ELECTRONS.length) modifier = ELECTRONS[atno];
                    else modifier = 0;
                    // A list passes only if every element gives the same modifier as the one
                    // before, and only the first element adds electrons. Carbon or atomic number 7
                    // with charge -1 adds 2, cationic carbon adds nothing, neutral atomic number 5
                    // adds nothing, and anything else rejects the ring.
                    if(i<1||modifier==preelectron) {
                        if(modifier!=0) {
                            if(i<1) {
                                electron += modifier;
                            }
                        } else if(atno==5) {
                            if(charge!=0) return false;
                        } else if(atno==CARBON) {
                            if(charge==-1&&i<1) {
                                electron += 2;
                            } else if(charge!=1) {
                                return false;
                            }
                        } else if(atno==7) {
                            if(charge==-1&&i<1) {
                                electron += 2;
                            } else {
                                return false;
                            }
                        } else {
                            return false;
                        }
                    } else {
                        return false;
                    }
                    preelectron = modifier;
                }
            } else {
                return false;
            }
            if(logger.isLoggable(Level.FINEST)&&DEBUG_CXN) logEDonation(ring[j],r);
        }// for j
        // For example 6 electrons give 2 and are accepted at once.
        int huckelNo = electron%4;
        if(logger.isLoggable(Level.FINE)&&DEBUG_CXN) logger.fine("Ossz e- " + electron + " huckelNo " + huckelNo);
        if(huckelNo==2) {
            return true;
        }
        // For example 4 electrons give huckelNo 0, so one query-aromatic atom is enough to accept
        // the ring.
        if(huckelNo<queryaromat) {
            // the query aromatic atoms can make up the missing electrons
            return true;
        }
        return false;
    }
    
    final static boolean isSubstrAromatic(int[] ring,
                                              MoleculeGraph m,
                                              BondTable mbondtable) {
        
        MolAtom atom = null;
        int electron, i, j, r;
        electron = i = j = 0;
        int size = ring.length;
        // Every atom must have exactly one double or aromatic ring bond, so the count equals the
        // ring size and rings of size 6 or 10 pass; atomic number 1 in the ring rejects it.
        if(size<5) return false;
        for(;j<size;++j) {
            atom = m.getAtom(ring[j]);
            r = doubleBondNumberInRing(j,ring,m,mbondtable);
            if(atom.getAtno()==1) return false;
            if(r==1) {
                electron += 1;
            } else {
                return false;
            }
        }
        if(electron%4 == 2) return true;
        return false;
    }
    
    final static boolean isMDLAromatic(int[] ring,MoleculeGraph m,BondTable mbondtable) {
        MolAtom atom = null;
        int electron, i, j, atno, r;
        electron=i=j=0;
        int size = ring.length;
        // Looser than isCxnAromatic: an atom without a ring double or aromatic bond counts 2
        // whatever its element or charge, except a non-anionic carbon, which rejects the ring, and
        // there is no sp2 or element filter beyond atomic number 1.
        if(size<5) return false;
        for(j=0;j<size;++j) {
            atom = m.getAtom(ring[j]);
            atno = atom.getAtno();
            if(atno==1) return false;
            r = doubleBondNumberInRing(j,ring,m,mbondtable);
            if(r==1) {
                electron += 1;
            } else if(r==0) {
                // For example a five-membered ring with four atoms having one ring double bond
                // each and one non-carbon atom without one gives 4 + 2 = 6 and is accepted.
                if(atno==CARBON&&(atom.getCharge()!=-1)) return false;
                electron += 2;
            } else {
                return false;
            }
        }
        if(electron%4 == 2) return true;
        return false;
    }
    
    public final static 
    int isDaylightAromatic(BitSet ring,
                                MoleculeGraph m,
                                boolean[] ringatomidxes,
                                int[] acpidonation,
                                String qpropfornonaromatize) {
        // Public form without the ambiguous five-membered handling.
        return isDaylightAromatic(ring,
                                  m,
                                  ringatomidxes,
                                  acpidonation,
                                  qpropfornonaromatize,false);
    }
    
    /**
     * Daylight type of a ring given by its atoms.
     * The electron donations of the atoms are cached in acpidonation.
     * return -1(not aromatic), -2(aromatic), -3(other),
     * -4(ambiguous aromatic)
     */
    private final static int isDaylightAromatic(BitSet ringbistring,
                                                    MoleculeGraph m,
                                                    boolean[] ringatomidxes,
                                                    int[] acpidonation,
                                                    String qpropfornonaromatize,
                                                    boolean aromatizeAmbiguousFiveM) {
        // Walks the ring's atoms, taking each donation code from the cache or from
        // electronsAddednew, and tallies electrons, atoms of uncertain contribution (minusatom)
        // and special cases; one atom that cannot be aromatic returns DL_ALIPHATIC at once.
        if(logger.isLoggable(Level.FINER)&&DEBUG_DAYLIGHT) logger.finer("START new ring, size " + ringbistring.cardinality());
        int currentidx=0,i=0,ns=0;
        int electrons = 0;
        int minusatom = 0;
        int aromN = 0; 
        int sulphbond = 0;
        boolean amb = false, watomexist = false;
        boolean fiveminus = false;
        int ringsize = m.getAtomCount();
        // nextSetBit returns -1 after the last set bit, which is below ringsize, so the break
        // below is what ends the loop.
        while((currentidx=ringbistring.nextSetBit(currentidx))<ringsize) {
            if(currentidx<0) break;
            int atomi = currentidx;
            // A stored 0 means not computed, so an atom whose donation came out as 0 is recomputed
            // each time it is met.
            if((ns = acpidonation[atomi])==0) {
                MolAtom atom = m.getAtom(atomi);
                if(isDaylightAromaticAtom(atom.getAtno())) {
                    ns=electronsAddednew(m,atomi,
                                         ringatomidxes,
                                         acpidonation,
                                         ringbistring,
                                         qpropfornonaromatize,
                                         aromatizeAmbiguousFiveM);
                    acpidonation[atomi] = ns;
                } else if(aromElementsMarkushExt(atom)) {
                    if(qpropfornonaromatize!=null) {
                        atom.setQProp(qpropfornonaromatize,1);
                    }
                    ns = MARKUSH_AMBIGUOUS;
                } else {
                    return DL_ALIPHATIC;
                }
            }// if electron==0
            // Negative codes are classes; positive values reach the final else and are added as
            // electrons, so ATOM_ADDING_2_ELECTRONS adds 2.
            if(ns==DL_ALIPHATIC) {
                return DL_ALIPHATIC;
            } else if(ns==DL_UNKNOWN) {
                amb = true;
            } else if(ns==QUERYAROMATOM) {
                minusatom++;
            } else if(ns==AMBIGUOUS_N) {
                minusatom++;
                electrons++;
            } else if(ns==AROM_N) {
                electrons++;
                aromN++;
            } else if(ns==MARKUSH_AMBIGUOUS) {
                amb = true;
            } else if(ns==ATOM_W_AROMBOND) {
                electrons++;
            } else if(ns==ATOM_W_S_A_BOND) {
                minusatom++;
                sulphbond++;
            } else if(ns==ATOM_W_D_A_BOND) {
                electrons++;
            } else if(ns==ATOM_W_S_D_BOND) {
                minusatom++;
            } else if(ns==ATOM_W_ANYBOND) {
                watomexist = true;
                minusatom++; 
            } else if(ns==ATOM_ADDING_0_ELECTRON||ns==AROMATOM_ADDING_0_ELECTRON) {
                // no electrons added
            } else if(ns==AROMATOM_ADDING_2_ELECTRONS) {
                electrons+=2;
            } else if(ns==AMBIGUOUS_FIVEM_RA) {
                electrons+=2;
                fiveminus = true;
            } else {
                electrons+=ns;
            }
            currentidx++;
        }
        // Any undecided or Markush atom makes the whole ring ambiguous, whatever the count.
        if(amb) {
            return DL_AMBIGUOUS;
        }
        int numberofelectrons = electrons%4;
        int minuselectrons = minusatom%4;
        int ringlengthmore = ringbistring.cardinality();
        // Tolerance around the ring size for the AROM_N case: 3*(1+size/8), which is 3 for rings
        // of 5 to 7 atoms and 6 for 8 to 15.
        int ringsizediff = 1+ringlengthmore/8;
        ringsizediff*=3;
        if(sulphbond==0) {
                // 4n+2 electrons make the ring aromatic unless an ambiguous five-membered atom or
                // an any-bond atom took part; rings with a single-or-aromatic bond atom skip both
                // aromatic tests.
                if(numberofelectrons==2) {
                    return (!fiveminus&&!watomexist)? DL_AROMATIC:DL_AMBIGUOUS;
                } else if((numberofelectrons+aromN)==2) {
                    if(electrons<=ringlengthmore+ringsizediff&&
                            electrons>=ringlengthmore-ringsizediff) {
                        if(aromN==1) {
                            currentidx = 0;
                            while((currentidx=ringbistring.nextSetBit(currentidx))<ringsize) {
                                if(currentidx<0) break;
                                i = currentidx;
                                // With exactly one such atom its cached code is raised to two
                                // electrons, so later unions containing it count 2 for it
                                // directly.
                                if(acpidonation[i]==AROM_N) {
                                    acpidonation[i] = AROMATOM_ADDING_2_ELECTRONS;
                                    return DL_AROMATIC;
                                }
                                currentidx++;
                            }
                            return DL_AROMATIC;
                        } else {
                            return DL_AROMATIC;
                        }
                    }
                }
        }
        // Atoms of uncertain contribution could supply the missing electrons, for example 4
        // electrons and 2 such atoms give 0 + 2 >= 2, so the ring is ambiguous; otherwise it stays
        // DL_UNKNOWN for union testing.
        if(minuselectrons>0) {
            if((minuselectrons+numberofelectrons)>=2) return DL_AMBIGUOUS;
        }
        return DL_UNKNOWN;
    }
    
    final static int electronsAddednew(MoleculeGraph m,
                                               int atomidx,
                                               boolean[] ringatomidxes,
                                               int[] acpidonation,
                                               BitSet ringbistring,
                                               String qpropfornonaromatize,
                                               boolean aromatizeAmbiguousFiveM) {
        MolAtom atom = m.getAtom(atomidx);
        // Atoms with four or more bonds never donate.
        if(atom.getBondCount()>3) return DL_ALIPHATIC;
        int electrons = 0;
        int charge = atom.getCharge();
        int atno = atom.getAtno();
        // The second slot receives the index of an exocyclic double-bond partner from sp2new, -1
        // if there is none.
        int[] atomandneighbour = {atomidx,-1};
        int r = sp2new(atomandneighbour,ringbistring,m,ringatomidxes,qpropfornonaromatize);
        int neighbour = atomandneighbour[1];
        // These codes from sp2new pass through unchanged; DL_AMBIGUOUS and ATOM_ADDING_0_ELECTRON
        // share the value -4, so a DL_AMBIGUOUS from sp2new is returned as the code for an atom
        // adding no electrons.
        if(r==ATOM_W_AROMBOND) {
            return ATOM_W_AROMBOND;
        }
        if(r==ATOM_W_ANYBOND) {
            return ATOM_W_ANYBOND;
        }
        if(r==ATOM_W_S_D_BOND) {
            return ATOM_W_S_D_BOND;
        }
        if(r==ATOM_W_S_A_BOND) {
            return ATOM_W_S_A_BOND;
        }
        if(r==ATOM_W_D_A_BOND) {
            return ATOM_W_D_A_BOND;
        }
        if(r==AROMATOM_ADDING_0_ELECTRON) {
            return AROMATOM_ADDING_0_ELECTRON;
        }
        if(r==AROMATOM_ADDING_2_ELECTRONS) {
            return AROMATOM_ADDING_2_ELECTRONS;
        }
        if(r==AMBIGUOUS_N) {
            return AMBIGUOUS_N;
        }
        if(r==AROM_N) {
            // n-
            return AROM_N;
        }
        if(r==ATOM_ADDING_0_ELECTRON) {
            return ATOM_ADDING_0_ELECTRON;
        }
        if(r==ATOM_ADDING_2_ELECTRONS) {
            return ATOM_ADDING_2_ELECTRONS;
        }
        if(r==DL_ALIPHATIC) {
            return DL_ALIPHATIC;
        }
        if(r==MARKUSH_AMBIGUOUS) {
            return MARKUSH_AMBIGUOUS;
        }
        // AROM_BASIC is sp2new's code for an acceptable double bond; the element then decides
        // whether the atom donates one electron.
        if(r==AROM_BASIC) {
            if(atno==SULPHUR) {
                if(charge==1&&atom.getValence()==3) {
                    electrons = 1;
                } else {
                    return DL_ALIPHATIC;
                }
            } else if(atno==7||atno==15) {
                // Atomic number 7 or 15 donates 1 as a cation with valence 4, neutral with valence
                // up to 3, or neutral with valence 5 and an exocyclic double bond to oxygen;
                // otherwise it is aliphatic with more than two bonds and adds 0 with fewer.
                if((charge==1&&atom.getValence()==4)||
                   charge==0&&(atom.getValence()<=3||(atom.getValence()==5&&neighbour!=-1&&m.getAtom(neighbour).getAtno()==OXYGEN))) {
                    electrons = 1;
                } else if(atom.getBondCount()>2) {
                    return DL_ALIPHATIC;
                }
                // otherwise no electrons are added
            } else if(atno==ANYELEMENT) {
                // aromatic if any element of the list can be aromatic
                int[] list = atom.getList();
                // A list atom donates 1 if any element is in the aromatic SMILES subset, otherwise
                // it is aliphatic.
                for(int listatno:list) {
                    if(MolAtom.isAromaticSMILESSubset(listatno)) {
                        return 1;
                    }
                }
                return DL_ALIPHATIC;
            } else {
                electrons = 1;
            }
        } else  {
            // Without a usable double bond, query-aromatic atoms and spiro atoms are left
            // uncertain and every other atom depends on its lone pairs.
            if(atom.getQueryAromaticity()==1) {
                return QUERYAROMATOM;
            }
            if(atno==SPIRO_ATOM) {
                return DL_UNKNOWN;
            }
            electrons = electronsWithoutDoubleBond(atom,m,
                                                   qpropfornonaromatize,
                                                   aromatizeAmbiguousFiveM);
            // Negative codes pass through, and a zero lone-pair count makes the atom aliphatic.
            if(electrons<0) return electrons;
            if(electrons==0) {
                return DL_ALIPHATIC;
            }
        }
        return electrons;
    }
    
    /**
     * Classifies a ring atom for the Daylight method by its bonds.
     * The index of the atom is atomandneighbour[0], the index of an
     * exocyclic double bonded neighbour is written to atomandneighbour[1].
     * returns -1 (DL_ALIPHATIC) if the atom can not be aromatic
     */
    private final static int sp2new(int[] atomandneighbour,
                                        BitSet ringmols,
                                        MoleculeGraph m,
                                        boolean[] ringatomidxes,
                                        String qpropfornonaromatize) {
        // Filters the atom, then counts its bonds by type and decides from the counts whether it
        // is aliphatic, uncertain or how its double bond stands, leaving exact electron counts to
        // electronsAddednew; bonds of the atom that m does not contain are ignored.
        int atom = atomandneighbour[0];
        MolAtom molatom = m.getAtom(atom);
        // Any value of 0 or more for this property rules the atom out; a second property name is
        // checked the same way below.
        if(molatom.getQPropAsInt("DO_NOT_AROMATIZE")>=0) {
            return DL_ALIPHATIC;
        }
        // Link nodes and atomic number 134 are uncertain only when a property name is given, which
        // is then set on the atom; the Daylight calls in this document pass null, so there they
        // are aliphatic.
        if(aromElementsMarkushExt(molatom)) {
            if(qpropfornonaromatize!=null) {
                molatom.setQProp(qpropfornonaromatize,1);
                return MARKUSH_AMBIGUOUS;    
            } else {
                return DL_ALIPHATIC;
            }
        }
        int bondcount = molatom.getBondCount();
        // If an atom has is bonded by four or more bonds any of them
        // may not be aromatic
        if(bondcount>3) return DL_ALIPHATIC;
        if(molatom.getQPropAsInt("DO_NOT_ATIZE")>=0) {
            return DL_ALIPHATIC;
        }
        // skipping metals.
        if(molatom.isPseudo()) {
            // Pseudo atoms whose alias starts with M or X are excluded.
            String aliasstr = molatom.getAliasstr();
            if(aliasstr!=null&&(aliasstr.startsWith("M")||aliasstr.startsWith("X"))) {
                return DL_ALIPHATIC;
            }
        }
        int atno = molatom.getAtno();
        if(atno==15||atno==7) {
            if(molatom.getValence()>5) {
                return DL_ALIPHATIC;
            }
        } else if(atno==SULPHUR) {
            // sulphur with too many bonds
            if(molatom.twicesumbonds(true,false)>8) {
                return DL_ALIPHATIC;
            }
        }
        /** number of aromatic bonds
         */
        int arombond=0;
        /** number of double and double-or-aromatic bonds
         */
        int dbhet=0;
        /** number of exocyclic double bonds
         */
        int dbexo=0;
        /** number of single-or-aromatic and double-or-aromatic bonds
         */
        int orarom=0;
        /** number of single-or-double bonds
         */
        int nairom=0;
        /** number of any bonds
         */
        int ntarif=0;
        //-----------------------------------
        // checking if there any doubleBond which might order 0 or 2 electrons
        //-----------------------------------
        int size = molatom.getBondCount();
        MolBond molbond = null;
        MolAtom molatom3 = null;
        // Each bond type updates one counter: AROMBOND, type 2 (also checked for being exocyclic),
        // DOUBLE_OR_AROMATIC (counted as both double and OR-aromatic), SINGLE_OR_AROMATIC,
        // SINGLE_OR_DOUBLE and ANYBOND, while type 3 rejects the atom; the last four also mark the
        // atom when a property name is given.
        for(int m_szam=size-1;m_szam>=0;m_szam--) {
            molbond = molatom.getBond(m_szam);
            if(!m.contains(molbond)) continue;
            int morders = molbond.getType();
            if(molbond instanceof QueryBond) {
                QueryBond qbond = (QueryBond)molbond;
                String qstr = qbond.getQuerystr();
                // A NONAROMATIC query bond to another atom of the same ring makes the atom
                // aliphatic.
                if(qstr!=null&&qstr.equals("NONAROMATIC")) {
                    int ligidx = m.indexOf(qbond.getOtherAtom(molatom));
                    if(ringmols.get(atom)&&ringmols.get(ligidx)) {                    
                        return DL_ALIPHATIC;
                    }
                }
            }
            if(morders==AROMBOND) {
                // bond already aromatic
                arombond++;
            } else if(morders==2) {
                dbhet++;
                //-----------------------------------
                // exocyclic double bond
                //-----------------------------------
                if(ringatomidxes!=null) {
                    // A double-bond partner outside every SSSR ring makes the bond exocyclic, and
                    // the last such partner is reported through atomandneighbour.
                    int ligidx = m.indexOf(molbond.getOtherAtom(molatom));
                    if(ligidx>=0) {
                        if(!ringatomidxes[ligidx]) {
                            dbexo++;
                            atomandneighbour[1] = ligidx;
                        }
                    }
                }
            } else if(morders==3) {
                return DL_ALIPHATIC;
            } else if(morders==0) {
                if(qpropfornonaromatize!=null) {
                    molatom.setQProp(qpropfornonaromatize,1);
                }
                ntarif++;   
            } else if(morders==6) {
                if(qpropfornonaromatize!=null) {
                    molatom.setQProp(qpropfornonaromatize,1);
                }
                orarom++;
            } else if(morders==7) {
                if(qpropfornonaromatize!=null) {
                    molatom.setQProp(qpropfornonaromatize,1);
                }
                dbhet++;
                orarom++;
            } else if(morders==5) {
                if(qpropfornonaromatize!=null) {
                    molatom.setQProp(qpropfornonaromatize,1);
                }
                nairom++;
            }
        }
  
        // Atomic number 7 without a double bond adds 2 with a SINGLE_OR_AROMATIC bond in an
        // odd-sized ring, is AROM_N with an aromatic bond and fewer than three bonds, and is
        // AMBIGUOUS_N with an any bond; one double bond together with an OR-aromatic bond is also
        // AMBIGUOUS_N. ringmols may be a union, so its size is that of the union.
        if(molatom.getAtno()==7) {
            if(dbhet==0) {
                int cycleNu = ringmols.cardinality();
                if(orarom>0&&(cycleNu%2)==1) {
                    return ATOM_ADDING_2_ELECTRONS;
                } else if(arombond>0&&bondcount<3) {
                   return AROM_N;
                } else if(ntarif>0&&bondcount<4) {
                   return AMBIGUOUS_N;
                }
            } else if(dbhet==1&&orarom>0) {
                return AMBIGUOUS_N;
            }
        }
        
        // Exactly one double bond. If it is exocyclic the element decides: atomic number 7 or 15
        // must be cationic, neutral sulphur needs oxygen as partner and adds 2, and neutral carbon
        // adds 1 with a carbon partner, is Markush-ambiguous with a Markush or list partner when a
        // property name is given, and is DL_AMBIGUOUS with any other partner.
        if(dbhet==1) {
            if(dbexo==1) {
                if(molatom.getRadical()!=0) {
                    return DL_ALIPHATIC;
                } else {
                    int charge = molatom.getCharge();
                    atno = molatom.getAtno();
                    if(atno==7||atno==15) {
                        if(charge==1) {
                            return AROM_BASIC;
                        }
                        return DL_ALIPHATIC;
                    } else {
                        if(charge==0) {
                            int lig = atomandneighbour[1];
                            molatom3 = m.getAtom(lig);
                            int atno5 = molatom3.getAtno();
                            if(atno==SULPHUR) {
                                if(charge==0&&atno5==OXYGEN) {
                                    return ATOM_ADDING_2_ELECTRONS;
                                }
                                return DL_ALIPHATIC;
                            } else if(atno==CARBON) {
                                if(qpropfornonaromatize!=null&&
                                        (aromElementsMarkushExt(molatom3)||atno5==ANYELEMENT)) {
                                    molatom3.setQProp(qpropfornonaromatize,1);
                                    return MARKUSH_AMBIGUOUS;
                                }
                                if(atno5==CARBON) {
                                    return AROM_BASIC;
                                }
                                return DL_AMBIGUOUS;
                            } else {
                                return DL_ALIPHATIC;
                            }
                        } 
                    }
                }
            } else if(orarom>0) {
               // An in-ring double bond plus an OR-aromatic bond counts as one electron in
               // isDaylightAromatic.
               return ATOM_W_D_A_BOND;
            } else {
               return AROM_BASIC;
            }
            // Reached when the exocyclic case has a charged atom other than 7 or 15;
            // electronsAddednew then treats the atom like one without a double bond.
            return DL_UNKNOWN;
        } else if(dbhet==0){
            // Two or more aromatic bonds: twoAromBondConnection decides between 2, 0 and 1
            // electrons.
            if(arombond>1) {
                int val = twoAromBondConnection(molatom,m,ringatomidxes);
                if(val==2) return AROMATOM_ADDING_2_ELECTRONS;
                else if(val==-4) {
                    return AROMATOM_ADDING_0_ELECTRON;
                } else if(val==2) {
                    return AROMATOM_ADDING_2_ELECTRONS;
                } else {
                    return ATOM_W_AROMBOND;
                }
            } else if(arombond>0) {
                return ATOM_W_AROMBOND;
            } else if(nairom>0) {
                return ATOM_W_S_D_BOND;
            } else if(orarom>0) {
                return ATOM_W_S_A_BOND;
            } else if(ntarif>0) {
                return ATOM_W_ANYBOND;
            }
            // No double, aromatic or query bond: 0, which electronsAddednew handles through the
            // lone-pair path.
            return 0;
        } else if(dbhet>1) {
            // Two double bonds are allowed only as one in-ring and one exocyclic bond, which then
            // counts like one in-ring double bond.
            if(dbexo>1||dbhet-dbexo>1) {
                return DL_ALIPHATIC;
            } else {
                return AROM_BASIC;
            }
        }
        return DL_UNKNOWN;
    }
    
    final static int exocyclicDoubleBondCheck(MolAtom atom,
                                                  MolAtom atom2,
                                                  String qpropfornonaromatize) {
        // Electrons for an atom with an exocyclic double bond to atom2: 1 for a cation of atomic
        // number 7 or 15, 2 for neutral sulphur bonded to atomic number 8, 1 for a neutral atom
        // bonded to carbon, 0 otherwise; radicals and non-cationic 7 or 15 are aliphatic, and
        // value==128 matches ANYELEMENT.
        int val = 0;
        int atno = atom.getAtno();
        int charge = atom.getCharge();
        if(atom.getRadical()!=0) {
            return DL_ALIPHATIC;
        } else if(atno==7||atno==15) {
            if(charge!=1) {
                return DL_ALIPHATIC;
            }
            val += 1;
        } else if(charge==0) {
            int value = atom2.getAtno();
            if(atno==SULPHUR) {
                if(charge==0&&value==8) {
                    return 2;
                } else {
                    return DL_ALIPHATIC;
                }
            }
            if(qpropfornonaromatize!=null
                 &&(aromElementsMarkushExt(atom2)||value==128)) {
                atom2.setQProp(qpropfornonaromatize,1);
                return MARKUSH_AMBIGUOUS;
            } else if(atom2.getAtno()==CARBON) {
                val += 1;
            } 
        }
        return val;
    }
    
    final static 
    int electronsWithoutDoubleBond(MolAtom atom,
                                       MoleculeGraph m,
                                       String qpropfornonaromatize,
                                       boolean aromatizeAmbiguousFiveM) {
        int electrons = 0, i;
        int atno = atom.getAtno();
        // In ambiguous five-membered mode atomic number 131, UNKNOWN_ATOM, SPIRO_ATOM, AH and QH
        // pseudo atoms and any atom with a two-electron lone pair return AMBIGUOUS_FIVEM_RA, which
        // isDaylightAromatic counts as 2 while turning an aromatic result into ambiguous.
        if(aromatizeAmbiguousFiveM) {
            if(atno==131) return AMBIGUOUS_FIVEM_RA;
            if(atno==UNKNOWN_ATOM) return AMBIGUOUS_FIVEM_RA;
            if(atno==SPIRO_ATOM) return AMBIGUOUS_FIVEM_RA;
            if(ambig5AdditionalAtom(atom)) return AMBIGUOUS_FIVEM_RA;
        }
        int charge = atom.getCharge();
        int atom_electron = 0;
        int atno2 = 0;
        int alis = 1;
        int[] atoms = null;
        if(atno==ANYELEMENT) {
            atoms = atom.getList();
            alis = atoms.length;
        }
        for(i=0;i<alis;i++) {
            atno2 = atoms!=null?atoms[i]:atno;
            // Outside that mode, atomic number 16 with more than two bonds in the graph is
            // aliphatic.
            if(!aromatizeAmbiguousFiveM) {
                if(atno2==16&&getRealEdgeCount(atom,m)>2) {
                    return DL_ALIPHATIC;
                }
            }
            // Negative atoms qualify too, unlike in isCxnAromatic; list elements must give the
            // same lone-pair count as the first, otherwise the atom is Markush-ambiguous or
            // aliphatic.
            if(charge<=0&&getRealValence(atom,m)<4&&atno2<ELECTRONS.length) {
                if(i<1) {
                    atom_electron = ELECTRONS[atno2];
                    if(aromatizeAmbiguousFiveM&&atom_electron==2) return AMBIGUOUS_FIVEM_RA;
                } else if(aromatizeAmbiguousFiveM) {
                    if((atom_electron=ELECTRONS[atno2])==2) {
                        return AMBIGUOUS_FIVEM_RA;
                    }
                } else if(atom_electron!=ELECTRONS[atno2]) {
                    if(qpropfornonaromatize!=null) {
                        atom.setQProp(qpropfornonaromatize,1);
                        return MARKUSH_AMBIGUOUS;
                    } else {
                        return DL_ALIPHATIC;
                    }
                }
            }
            // A single carbon has no lone pair here: charge -1 adds 2, +1 adds 0 and any other
            // charge is aliphatic.
            if(alis==1&&atno2==6) {
                if(charge==-1) {
                    return ATOM_ADDING_2_ELECTRONS;
                } else if(charge==1) {
                 	return ATOM_ADDING_0_ELECTRON;   
                }
                return DL_ALIPHATIC;
            }
        }
        // The first element's table value, or 0 if the lone-pair condition failed, which
        // electronsAddednew turns into DL_ALIPHATIC.
        electrons = atom_electron;
        return electrons;
    }
    
    final static int twoAromBondConnection(MolAtom ma,MoleculeGraph m,boolean[] atoms) {
        // For an atom with at least two aromatic bonds the start is its ELECTRONS entry, or 1 when
        // saturated, cationic, sulphur with more than two bonds or outside the table, and the
        // rules below override it. sp2new maps 2 to two electrons, ATOM_ADDING_0_ELECTRON to none
        // and anything else to one, so a neutral carbon without an exocyclic double bond ends with
        // 0 or 1 and counts one electron.
        int val = 1;
        int atno = ma.getAtno();
        int charge = ma.getCharge();
        if((atno==SULPHUR&&getRealEdgeCount(ma,m)>2)||
               charge>0||getRealValence(ma,m)>3||atno>=ELECTRONS.length) {
            val = 1; 
        } else {
            val = ELECTRONS[atno];
        }
        int bondcount = ma.getBondCount();
        // Non-anionic 7 or 15 adds 1 unless it has exactly three bonds plus implicit hydrogens.
        if((atno==7||atno==15)&&
               !(charge<0)&&bondcount+ma.getImplicitHcount()!=3) {
            val = 1;
        } else if(atno==7&&charge==-1&&bondcount==3) {
            val = 2;
        } else if(atno==CARBON&&charge==-1) {
            val = 2;
        } else if(atno==CARBON&&charge==1&&bondcount==3) {
            val = ATOM_ADDING_0_ELECTRON;
        } else if(atoms!=null) {
            int[] hdb = new int[3];
            hasDoubleBond(hdb,ma,m,atoms,null);
            int a = hdb[2];
            if(a==AMBIGUOUS_BOND) {
                return AMBIGUOUS_BOND;
            }
            MolAtom ligand = a>=0?m.getAtom(a):null;    
            if(a>=0) {
                val = exocyclicDoubleBondCheck(ma,ligand,null);
                val = val==0? ATOM_ADDING_0_ELECTRON:val;
            }
        }
        return val;
    }
    
    final static 
    int doubleBondNumberInRing(int index,int[] ring,MoleculeGraph m,BondTable mbondtable) {
        // Looks at the bonds to the previous and next ring atom, wrapping at both ends, so ring
        // must be in cyclic order. Returns 10 for a NONAROMATIC query bond, 0 for two type-1
        // bonds, 1 when one bond is double or aromatic and the other single or aromatic, and 2
        // otherwise; two aromatic bonds give 1, two double bonds give 2.
        int ringsize = ring.length;
        int atomidx = ring[index];
        int minus1 = ring[(index+ringsize-1)%ringsize];
        int plus1 = ring[(index+1)%ringsize];
        int afterbond = mbondtable.getBondIndex(atomidx,plus1);
        MolBond mbond1 = m.getBond(afterbond);
        if(mbond1 instanceof QueryBond) {
            QueryBond qbond = (QueryBond)mbond1;
            String qstr = qbond.getQuerystr();
            if(qstr!=null&&qstr.equals("NONAROMATIC")) {
                return 10;
            }
        }
        int type1 = mbond1.getType();
        int beforebond = mbondtable.getBondIndex(atomidx,minus1);
        MolBond mbond2 = m.getBond(beforebond);
        if(mbond2 instanceof QueryBond) {
            QueryBond qbond = (QueryBond)mbond2;
            String qstr = qbond.getQuerystr();
            if(qstr!=null&&qstr.equals("NONAROMATIC")) {
                return 10;
            }
        }
        int type2 = mbond2.getType();
        if(type2==1&&type1==1) {
            return 0;
        } else if((type1==2||type1==AROMBOND)&&(type2==1||type2==AROMBOND)) {
            // if it has a double bond with another bondtype
            return 1;
        } else if((type2==2||type2==AROMBOND)&&(type1==1||type1==AROMBOND)) {
            // if it has a double bond with another bondtype
            return 1;
        }
        return 2;
    }
    
    final static 
    int hasDoubleBond(int[] returned,
                          MolAtom atom,
                          MoleculeGraph m,
                          boolean[] atoms,
                          String qpropfornonaromatize) {
        // Fills returned with the count of type-2 bonds, or 1 if there are none but an aromatic
        // bond exists, then the number of exocyclic ones and the last exocyclic partner index or
        // -1. Without a property name DOUBLE_OR_AROMATIC counts as aromatic; with one, such a bond
        // stops the scan, marks both atoms and reports AMBIGUOUS_BOND.
        int dbond = 0,exoring=0,d=-1;
        boolean arombond = false;
        int size4DB = atom.getBondCount();
        for(int m_szam=0;m_szam<size4DB;m_szam++) {
            MolBond mbond2 = atom.getBond(m_szam);
            if(!m.contains(mbond2)) continue;
            int type = mbond2.getType();
            if(type==2) {
                dbond++;
                //-----------------------------------
                // exocyclic double bond
                //-----------------------------------
                if(atoms!=null) {
                    int ligidx = m.indexOf(atom.getLigand(m_szam));
                    if(ligidx>=0) {
                        if(!atoms[ligidx]) {
                            exoring++;
                            d = ligidx;
                        }
                    }
                }
            } else if(type==AROMBOND||(qpropfornonaromatize==null&&type==7)) {
                arombond = true;
            } else {
                if(qpropfornonaromatize!=null) {
                    if(type==7) {
                        //daylightet az elektronszamolas tekinteteben dbnek veszem
                        returned[0] = 1;
                        returned[1] = 0;
                        returned[2] = AMBIGUOUS_BOND;
                        atom.setQProp(qpropfornonaromatize,1);
                        atom.getLigand(m_szam).setQProp(qpropfornonaromatize,1);
                        return returned[0];
                    }
                }
            }
        }// for 
        returned[0] = dbond==0&&arombond?1:dbond;
        returned[1] = exoring;
        returned[2] = d;
        return returned[0];
    }
    
    final static int doubleBond(MolAtom atom,MoleculeGraph m) {
        // Counts type 2 and DOUBLE_OR_AROMATIC bonds that belong to m.
        int dbond = 0;
        int size4DB = atom.getBondCount();
        for(int m_szam=0;m_szam<size4DB;m_szam++) {
            MolBond mbond2 = atom.getBond(m_szam);
            if(!m.contains(mbond2)) continue;
            int type = mbond2.getType();
            if(type==2||type==7) {
                dbond++;
            }
        }
        return dbond;
    }

    final static boolean isAzuleneRing(int[] ring, MoleculeGraph m, BondTable mbondtable) {

        int size = ring.length;
        // Exactly five bonds, one of type 1 and four aromatic; any other type rejects, so an
        // already fully aromatic ring does not match.
        if(size!=5) return false;
        int nrofsingles = 0;
        for(int i=0;i<size;i++) {
            MolBond mb = m.getBond(mbondtable.getBondIndex(ring[i],ring[(i+1)%size]));
            if(mb.getType()== 1) {
                nrofsingles++;
            } else if(mb.getType()!=AROMBOND) {
                return false;
            }
        }
        return nrofsingles==1;
    }

    /**
     * true if every bond of the ring is aromatic
     */
    final static boolean hasOnlyAromBonds(int[] ring,MoleculeGraph m,BondTable mbondtable) {
        // Includes the closing bond from the last atom back to the first.
        int size = ring.length;
        for(int i=0;i<size;i++) {
            MolBond mb = m.getBond(mbondtable.getBondIndex(ring[i],ring[(i+1)%size]));
            if(mb.getType()!=AROMBOND) {
                return false;
            } 
        }
        return true;
    }
    
    
    /**
     *  counts bonds what connected
     * real edges are counted
     */
    final static int getRealEdgeCount(MolAtom atom,MoleculeGraph m) {
        // For a SelectionMolecule only bonds inside the selection count; for any other graph all
        // of the atom's bonds count.
        if(m instanceof SelectionMolecule) {
            SelectionMolecule sel = (SelectionMolecule)m;
            int num = 0;
            int size = atom.getBondCount();
            for(int i=0;i<size;i++) {
                if(sel.contains(atom.getBond(i))) {
                    num++;
                }
            }
            return num;
        } else {
            return atom.getBondCount();
        }
    }

    /**
     * computes the valence from the bonds contained in the graph
     */
    final static int getRealValence(MolAtom atom,MoleculeGraph m) {
        if(m instanceof SelectionMolecule) {
            SelectionMolecule sel = (SelectionMolecule)m;
            int valence = 0;
            int size = atom.getBondCount();
            for(int i=0;i<size;i++) {
                MolBond mb = atom.getBond(i);
                if(sel.contains(mb)) {
                    int bt = mb.getType();
                    // Twice the bond order is summed, an aromatic bond adding 3, and the total is
                    // halved with truncation; two aromatic bonds and one type-1 bond give
                    // (3+3+2)/2 = 4, while ANYBOND, type 3 and the query types add nothing.
                    valence += (bt<3)?(2*bt):((bt==4)?(3):(0));
                }
            }
            return valence/2;
        } else {
            return atom.getValence();
        }
    }

    final static 
    void setAromRing(MoleculeGraph m,int[] ring,BondTable mbondtable) {
        // Marks every ring bond, including the closing one; bonds already aromatic or OR-aromatic
        // keep their type.
        int size = ring.length;
        for(int i=0;i<size;i++) {
            MolBond mb = m.getBond(mbondtable.getBondIndex(ring[i],(i==ring.length-1?ring[0]:ring[i+1])));
            setToAromatic(mb,false);
        }
    }
    /**
     * Turns a single bond into a single-or-aromatic and a double bond
     * into a double-or-aromatic query bond.
     */
    private final static void setToQueryAromatic(MolBond mb) {
        // The type sits in the low four bits; types other than 1 and 2, such as ANYBOND, are
        // written back unchanged, and bonds already aromatic or OR-aromatic are not touched.
        int val = mb.getFlags();
        int bondtype = val & 0xf;
        if(!(bondtype==AROMBOND||bondtype==SINGLE_OR_AROMATIC||bondtype==DOUBLE_OR_AROMATIC)) {
            int remainder = val & ~0xf;
            switch(bondtype) {
                case 1:
                    val = remainder | SINGLE_OR_AROMATIC;
                    break;
                case 2:
                    val = remainder | DOUBLE_OR_AROMATIC;
                    break;
                default:
                    val = remainder | bondtype;
            }
            mb.setFlags(val);
        }
    }
    private final static void setToAromatic(MolBond mb,boolean notqparse) {
        int bondtype = mb.getFlags() & 0xf;
        // With notqparse false, aromatic and OR-aromatic bonds keep their type; with true every
        // bond is overwritten.
        if(!notqparse&&(bondtype==AROMBOND||bondtype==SINGLE_OR_AROMATIC||bondtype==DOUBLE_OR_AROMATIC)) return;
        setToAromatic(mb);
    }

    private final static void setToAromatic(MolBond mb) {
        int val = mb.getFlags();
        // 0x1cf is 0x1c0 | 0xf, so the bits of 0x1c0 are cleared together with the type bits.
        int remainder = val & ~0x1cf; 
        val = remainder | AROMBOND;
        mb.setFlags(val);
    }

    /**
     * Sets the bonds of the aromatic and ambiguous rings.
     */
    final static 
    void setAromRing(int[] ringatype,
            MoleculeGraph m,int[][] rings,
            BondTable mbondtable,
            boolean setMol,
            boolean pi,
            BitSet aromaticBondSign,
            boolean setQueryAromaticBonds) {
        // ringatype and rings share indexes; aromatic rings get AROMBOND, ambiguous rings get
        // query-aromatic bonds only with setQueryAromaticBonds, and with pi the bonds of both
        // kinds are set in the bit set. With setMol, query aromaticity is cleared on their atoms.
        int size = rings.length;
        for(int i=0;i<size;i++) {
            int type = ringatype[i];
            if(type==DL_AROMATIC||type==DL_AMBIGUOUS) {
                int ringatomidx[] = rings[i];
                int ringatomsize = ringatomidx.length;
                if(logger.isLoggable(Level.FINER)&&DEBUG_DAYLIGHT) {
                    logger.finer("GENERAL aromatic " + toString(ringatomidx));
                }
                for(int j=0;j<ringatomsize;++j) {
                    int idx = ringatomidx[j];
                    int b = mbondtable.getBondIndex(idx,(j==ringatomidx.length-1?
                                                        ringatomidx[0]:
                                                        ringatomidx[j+1]));
                    if(pi) aromaticBondSign.set(b);
                    if(setMol) {
                        if(type==DL_AMBIGUOUS) {
                            if(setQueryAromaticBonds) setToQueryAromatic(m.getBond(b));
                        } else {
                            setToAromatic(m.getBond(b));
                        }
                        m.getAtom(idx).setQueryAromaticity(0);
                    }
                }
            }
        }
    }
    /**
     * Sets the bonds of one ring to aromatic; with notdelete five membered
     * rings get query aromatic bonds.
     */
    static final 
    void setAromRing(MoleculeGraph m,
                                   int[] ring,
                                   BondTable mbondtable,
                                   boolean setMol,
                                   boolean pi,BitSet aromaticBondSign,
                                   boolean notdelete,
                                   boolean setQueryAromaticBonds) {
        // With notdelete, five-membered rings become query-aromatic when allowed, and other rings
        // become aromatic with OR-aromatic bonds overwritten too.
        int size = ring.length;
        for(int i = 0;i<size;i++) {
            int ringatomidx[] = ring;
            int idx = ringatomidx[i];
            int b = mbondtable.getBondIndex(idx,(i==ring.length-1?ring[0]:ring[i+1]));
            if(pi) aromaticBondSign.set(b);
            if(setMol) {
                MolBond mb = m.getBond(b); 
                if(notdelete&&size==5) {
                    if(setQueryAromaticBonds) setToQueryAromatic(mb);
                } else {
                    setToAromatic(mb,notdelete);
                }
                m.getAtom(idx).setQueryAromaticity(0);
            }
        }
    }


    final static 
    void setAromAtoms(MoleculeGraph m,int[] ring) {
        // Clears query aromaticity on every atom of the ring.
        int size = ring.length;
        for(int i = 0;i<size;i++) {
            m.getAtom(ring[i]).setQueryAromaticity(0);
        }
    }


    final static boolean sp2(MolAtom atom) {
        // Atom filter for isCxnAromatic: at most three bonds, no DO_NOT_AROMATIZE property,
        // valence below 6 for 7 or 15, twicesumbonds below 9 for sulphur, fewer than four bonds
        // plus implicit hydrogens for carbon; other elements pass unless they are pseudo atoms
        // with an M or X alias. A carbon with three bonds and one implicit hydrogen gives 4 and
        // fails.
        int size4sp2 = atom.getBondCount();
        boolean val = false;
        // If an atom has is bonded by four or more bonds any of them
        // may not be aromatic
        if(size4sp2>3) return val;
        if(atom.getQPropAsInt("DO_NOT_AROMATIZE")>=0) {
            return val;
        }
        int atno = atom.getAtno();
        if(atno==15||atno==7) {
            if(atom.getValence()<6) val = true;
        } else if(atno==SULPHUR) {
            if(atom.twicesumbonds(true,false)<9) {
                val = true;
            }
        } else if(atno==CARBON) {
            if(atom.getBondCount()+atom.getImplicitHcount()<4) {
                val = true;
            }
        } else {
            val = true;
            // skipping metals
            if(atom.isPseudo()) {
                String aliasstr = atom.getAliasstr();
                if(aliasstr!=null&&(aliasstr.startsWith("M")||aliasstr.startsWith("X"))) {
                    val = false;
                }
            }
        }
        return val;
    }
    final static boolean isDaylightAromaticAtom(int atno) {
        // Atomic numbers accepted by the Daylight path: the aromatic SMILES subset plus the
        // generic atom codes.
        boolean daylightatom = MolAtom.isAromaticSMILESSubset(atno);
        daylightatom |= atno==ANYELEMENT;
        daylightatom |= atno==SPIRO_ATOM;
        daylightatom |= atno==UNKNOWN_ATOM;
        daylightatom |= atno==METAL_CENTER_ATOM_NUMBER;
        return daylightatom;
    }
    final static boolean ambig5AdditionalAtom(MolAtom atom) {
        boolean val = false;
        if(atom.isPseudo()) {
            String aliasstr = atom.getAliasstr();
            // A pseudo atom with a null alias does not count. Only the aliases AH and QH count.
            if(aliasstr!=null&&(aliasstr.equals("AH")||aliasstr.equals("QH"))) {
                val = true;
            } 
        }
        return val;
    }
    
    final static MoleculeGraph removeCoordinativeBonds(MoleculeGraph mgraph) {
        // Changes go to the clone; bonds are removed from the end so the indexes still to visit
        // stay valid.
        mgraph = (MoleculeGraph)mgraph.clone();
        int bondCount = mgraph.getBondCount();
        MolBond mb = null;
        for(int i=bondCount-1;i>=0;i--) {
            mb = mgraph.getBond(i);
            if(mb.isCoordinate()) mgraph.removeBond(mb);
        }
        return mgraph;
    }

    /**
     * aromatizes the molecule in place with default parameters
     *********************************
     *       UTILITY FUNCTIONS 
     *********************************
     */
    public final static 
    MoleculeGraph toAromatic(MoleculeGraph m) {
        // Returns the graph it was given, aromatized in place by the default Daylight method; with
        // coordinate bonds the clone's aromatic bond types are copied back into it.
        Aromata aro = new Aromata(m);
        aro.aromatize();
        return m;
    }

    final static  void resetToOriginal(int[] originalBondType, MoleculeGraph mol) {
        MolBond mb = null;
        // Rewrites the type bits, mask 15, of every bond from the snapshot, whose indexes follow
        // m, the graph it was taken from.
        for(int b=0, size=originalBondType.length; b<size; ++b) {
            mol.getBond(b).setFlags(originalBondType[b],15);
        }
    }

    final static int getOnes(boolean[] bools,int bound) {
        // Counts true entries among the first bound; toInt then fills an array of that size, e.g.
        // {true,false,true} with bound 3 gives [0,2].
        int count = 0;
        for(int i = 0;i<bound;i++) {
            if(bools[i]) count++;
        }
        return count;
    }
    final static int[] toInt(boolean[] abool,int bound) {
        int[] val = new int[getOnes(abool,bound)];
        int k = 0;
        for(int i = 0;i<bound;i++) {
            if(abool[i]) val[k++] = i;
        }
        return val;
    }
    
    /**
     * True if two elements are common in the boolean array 
     * and ringatomidxes
     */
    final static 
    boolean hasTwoCommonAtom(boolean[] ringatomidxes, int[] s) {
        // Stops at the second marked index; an index repeated in s counts each time.
        int count = 0;
        for(int k:s) {
            if(ringatomidxes[k]) {
                if(++count==2) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Positions outside 0..63 return the number unchanged.
     */
    final static long set(long number,int set) {
        if(set<0||set>=64) {
            /**
             *  Only 64 specified and needed number
             */
            return number;
        } else {
            long shiftbyte = 1;
            shiftbyte <<= set;
            return number |= shiftbyte;
        }
    }

    /**
     * Java uses only the low six bits of the shift count, so unlike set an index of 64 tests bit
     * 0.
     */
    final static boolean get(long gyurubits_f,int i) {
        long number = gyurubits_f;
        long shiftbyte = 1;
        shiftbyte <<= i;
        return (number&shiftbyte)!=0;
    }
    
    /**
     *  true if the set is null or has no set bit
     */
    final static boolean isEmpty(BitSet bs) {
        // length() is 0 exactly when no bit is set.
        return bs==null||(bs).length()==0;
    }

    final static 
    void separateAromNonaromRings(int[][] rings,
                                        ArrayList<int[]> aromRing,
                                        ArrayList<int[]> nonAromRing,
                                        BitSet aromaticBondSign,
                                        BondTable mbondtable) {
        // Ring order is kept in both lists; one bond without its bit makes the ring non-aromatic.
        int z=0;
        boolean raromkoritbejar = true;
        int[] temparray = null;
        if(logger.isLoggable(Level.FINE)&&DEBUG_RINGDET) {
            logger.fine("separateAromNonaromRings");
        }
        for(int k=0,size=rings.length;k<size;++k) {
            raromkoritbejar = true;
            temparray = rings[k];
            int ringsize = temparray.length;
            for(z=0;z<ringsize;z++) {
                int i1 =
                    mbondtable.getBondIndex(temparray[z],temparray[(z+1)%ringsize]);
                if(!aromaticBondSign.get(i1)) {
                    raromkoritbejar = false;
                    break;
                }
            }
            if(logger.isLoggable(Level.FINER)&&DEBUG_RINGDET) {
                logger.finer("ring " + toString(temparray) + " aromatic " + raromkoritbejar);
            }
            if(raromkoritbejar) {
                aromRing.add(temparray);
            } else {
                nonAromRing.add(temparray);
            }
        }
    }

    final static void setSSSRtoAromatic(BitSet satt,int[] ringatype,int[] daylAromIdxes) {
        // satt holds candidate positions, mapped through daylAromIdxes to ring indexes.
        for(int w=satt.nextSetBit(0);w>=0;w=satt.nextSetBit(w+1)) {
            ringatype[daylAromIdxes[w]] = DL_AROMATIC;
        }
    }

    
    final static boolean aromElementsMarkushExt(MolAtom atom) {
        // Link nodes and atomic number 134 are the atoms treated as Markush-like.
        if(atom.isLinkNode()) {
            return true;
        }
        if(atom.getAtno()==134) return true; 
        return false;
    }
    
    public final static void setAllRingAtomIdxes(boolean[] ringatomidxes, int[][] selgyuruk2) {
        // Only sets entries, never clears them; the array needs one entry per atom index.
        for(int[] selgyuru2:selgyuruk2) {
            for(int k=0, size=selgyuru2.length; k<size; ++k) {
                int atomidx = selgyuru2[k];
                ringatomidxes[atomidx] = true;
            }
        }
    }
    /**
     * copies the aromatic bond types to the original molecule
     * @param m molecule without coordinative bonds
     * @param morigin original molecule
     */
    final static void transferInfo(MoleculeGraph m,MoleculeGraph morigin) {
        // j walks m and i the original, skipping coordinate bonds only in the original, so the
        // pairing relies on the clone keeping its remaining bonds in the original relative order.
        // Only AROMBOND types are copied, and the bits of 0x1c0 are cleared as in setToAromatic.
        int j = 0;
        for(int i=0,size=morigin.getBondCount();i<size;i++) {
            int btype = 0;
            MolBond mb = morigin.getBond(i);
            if(mb.isCoordinate()) continue;
            btype = m.getBond(j).getType();
            if(btype==AROMBOND) {
                int flags = (mb.getFlags()&~0xf)|(btype&0xf);
                flags = flags & ~0x1c0;
                mb.setFlags(flags);
            }
            j++;
        }
    }

    /*
     * replaces the any and double-or-aromatic ring bonds and the
     * single-or-aromatic ring bonds by aromatic bonds
     */
    final static boolean replaceBonds(int[] ring,MoleculeGraph m,BondTable mbondtable) {
        // Rewrites ANYBOND, DOUBLE_OR_AROMATIC and SINGLE_OR_AROMATIC ring bonds to AROMBOND; the
        // result tells whether any bond changed.
        boolean orornybondchanged = false;
        int size = ring.length, ringatomidx, ringatomidxx;
        MolAtom atom = null;
        for(int i=0;i<size;++i) {
            ringatomidx = ring[i];
            ringatomidxx = ring[(i+1)%size];
            int bondidx = mbondtable.getBondIndex(ringatomidx,ringatomidxx);
            MolBond mb = m.getBond(bondidx);
            int bondtype = mb.getType();
            if((bondtype==0)||(bondtype==7)) {
                mb.setFlags(AROMBOND,15);
                orornybondchanged = true;
            } else if(bondtype==6) {
                boolean addh = false;
                atom = m.getAtom(ringatomidx);
                int atno = atom.getAtno();
                // For a SINGLE_OR_AROMATIC bond, its first atom, if atomic number 7 or 15 with two
                // bonds and no implicit hydrogen, gets one implicit hydrogen; each ring atom is
                // the first atom of exactly one ring bond.
                if((atno==7||atno==15)&&atom.getBondCount()==2&&atom.getImplicitHcount()==0) {
                    addh = true;
                }
                mb.setFlags(AROMBOND,15);
                if(addh)    
                    atom.setImplicitHcount(1);
                orornybondchanged = true;
            }
        }
        return orornybondchanged;
    }

    final static 
    void setQueryAromaticBonds(MoleculeGraph molecule,
                                   ArrayList<int[]> rings,
                                   int[] originalBondType ) {
        // A new bond table is fetched from the graph on each call.
        BondTable mbondtable = molecule.getBondTable();
        for(int i=0,size=rings.size();i<size;i++) {
            int[] ring = rings.get(i);
            setQueryAromaticBonds(molecule,ring,originalBondType,mbondtable);
        }
    }
    final static 
    void setQueryAromaticBonds(MoleculeGraph molecule,
                                   int[] ring,
                                   int[] originalBondType,
                                   BondTable mbondtable) {

        // Acts only if some bond that was ANY or OR-aromatic in the snapshot has a different type
        // now, meaning it changed during this calculation.
        int size = ring.length;
        boolean inputsdifferent = false;
        for(int i=0;i<size;i++) {
            int seq = (i+1)%size;
            int bondidx = mbondtable.getBondIndex(ring[i],ring[seq]); 
            int originalbondtype = originalBondType[bondidx];
            int btype = molecule.getBond(bondidx).getType();
            
            if(originalbondtype==ANYBOND||
               originalbondtype==SINGLE_OR_AROMATIC||
               originalbondtype==DOUBLE_OR_AROMATIC) {
                inputsdifferent |= btype!=originalbondtype;
            }
        }
        if(inputsdifferent) {
            boolean[] atoms = new boolean[molecule.getAtomCount()];
            for(int i=0;i<size;i++) {
                int seq = (i+1)%size;
                int bondidx = mbondtable.getBondIndex(ring[i],ring[seq]); 
                MolBond mb = molecule.getBond(bondidx);
                int originalbondtype = originalBondType[bondidx];
                // Original type 1 becomes SINGLE_OR_AROMATIC, 2 becomes DOUBLE_OR_AROMATIC, and
                // ANY and OR types return, while other types such as AROMBOND stay; originals
                // 1,7,1,2,1,2 all marked aromatic end as 6,7,6,7,6,7. Atoms of rewritten bonds get
                // a valence check.
                switch(originalbondtype) {
                    case ANYBOND:
                        mb.setFlags(ANYBOND,15);
                        atoms[ring[i]] = true;
                        atoms[ring[seq]] = true;
                        break;
                    case 1:
                        mb.setFlags(SINGLE_OR_AROMATIC,15);
                        atoms[ring[i]] = true;
                        atoms[ring[seq]] = true;
                        break;
                    case 2: 
                        mb.setFlags(DOUBLE_OR_AROMATIC,15);
                        atoms[ring[i]] = true;
                        atoms[ring[seq]] = true;
                        break;
                    case SINGLE_OR_AROMATIC:
                        mb.setFlags(SINGLE_OR_AROMATIC,15);
                        atoms[ring[i]] = true;
                        atoms[ring[seq]] = true;
                        break;
                    case DOUBLE_OR_AROMATIC:
                        mb.setFlags(DOUBLE_OR_AROMATIC,15);
                        atoms[ring[i]] = true;
                        atoms[ring[seq]] = true;
                    default:
                       break;
                }
            }
            for(int i=0;i<atoms.length;i++) {
                if(atoms[i]) {
                    molecule.getAtom(i).valenceCheck();
                } 
            }
        }
    }

    /*
      reseting the changed query bond types to original.
     */
    final static 
    void resetChangedBonds(MoleculeGraph molecule,
                               int[] ring,
                               int[] originalBondType,
                               BondTable mbondtable) {
        // Same trigger as setQueryAromaticBonds, but only ANY and OR-aromatic bonds are restored;
        // bonds originally single or double keep their current type.
        int size = ring.length;

        boolean inputsdifferent = false;
        for(int i=0;i<size;i++) {
            int seq = (i+1)%size;
            int bondidx = mbondtable.getBondIndex(ring[i],ring[seq]); 
            int originalbondtype = originalBondType[bondidx];
            int btype = molecule.getBond(bondidx).getType();
            
            if(originalbondtype==ANYBOND||
               originalbondtype==SINGLE_OR_AROMATIC||
               originalbondtype==DOUBLE_OR_AROMATIC) {
                inputsdifferent |= btype!=originalbondtype;
            }
        }
        if(inputsdifferent) {
            for(int i=0;i<size;i++) {
                int seq = (i+1)%size;
                int bondidx = mbondtable.getBondIndex(ring[i],ring[seq]); 
                MolBond mb = molecule.getBond(bondidx);
                int originalbondtype = originalBondType[bondidx];
                switch(originalbondtype) {
                    case ANYBOND:
                        mb.setFlags(ANYBOND,15);
                        break;
                    case SINGLE_OR_AROMATIC:
                        mb.setFlags(SINGLE_OR_AROMATIC,15);
                        break;
                    case DOUBLE_OR_AROMATIC: 
                        mb.setFlags(DOUBLE_OR_AROMATIC,15);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /*
     * for printing out ring array
    */
    static String toString(int[] ring) {
        // For example [0,1,2] gives "0 1 2 " with a trailing space.
        StringBuffer sb = new StringBuffer();
        for(int i=0;i<ring.length;i++) {
            sb.append(ring[i] + " ");
        }
        return sb.toString();
    }

    private final static void logEDonation(int a,int r) {
        // Labels a code for FINEST logging; values without a label print as an electron count, and
        // in isCxnAromatic it receives the ring double-bond count.
        logger.finest(" atom " + a + " " + ((r==DL_ALIPHATIC)?"DL_ALIPHATIC":
                                                  (r==DL_UNKNOWN)?"DL+UNKNOWN":
                                                  (r==QUERYAROMATOM)?"QUERYAROMATOM":
                                                  (r==MARKUSH_AMBIGUOUS)?"AMBIGUOUS_ATOM":
                                                  (r==AMBIGUOUS_BOND)?"AMBIGUOUS_BOND":
                                                  (r==ATOM_ADDING_0_ELECTRON)?"ATOM_ADDING_0_ELECTRONS":
                                                  (r==AROMATOM_ADDING_0_ELECTRON)?"AROMATOM_ADDING_0_ELECTRONS":
                                                  (r==AROMATOM_ADDING_2_ELECTRONS)?"AROMATOM_ADDING_2_ELECTRONS":"electrons " + r));
    }

    /**
     * Atom codes above the periodic table range, used for generic, spiro, unknown and metal-center
     * atoms.
     */
    private final static int SPIRO_ATOM=129;                            
    private final static int ANYELEMENT=128;
    private final static int UNKNOWN_ATOM=132;
    private final static int METAL_CENTER_ATOM_NUMBER=136;
    private final static int SULPHUR=16;
    private final static int OXYGEN=8;
    private final static int CARBON=6;


    /**
     * Ring results; all negative so they can share the acpidonation slots with positive electron
     * counts.
     */
    final public static int DL_ALIPHATIC             = -1;
    final public static int DL_AROMATIC              = -2;
    final public static int DL_UNKNOWN               = -3;
    final public static int DL_AMBIGUOUS             = -4;
    /**
     * Donation codes: 0 means not computed, positive values are electron counts and negative
     * values are classes; ATOM_ADDING_0_ELECTRON reuses the value -4 of DL_AMBIGUOUS.
     */
    final private static int NOT_CALCULATED           = 0;
    final private static int ATOM_ADDING_2_ELECTRONS  = 2;
    final private static int ATOM_ADDING_0_ELECTRON   = -4;
    final private static int QUERYAROMATOM            = -5;
    final private static int MARKUSH_AMBIGUOUS        = -6;
    final private static int AMBIGUOUS_FIVEM_RA       = -7;
    final private static int AROMATOM_ADDING_2_ELECTRONS  = -8;
    final private static int AROMATOM_ADDING_0_ELECTRON   = -9;
    final private static int AMBIGUOUS_N                  = -10;
    final private static int AROM_N                       = -11;
    final private static int ATOM_W_AROMBOND          = -12;
    final private static int ATOM_W_S_A_BOND          = -13;
    final private static int ATOM_W_D_A_BOND          = -14;
    final private static int ATOM_W_S_D_BOND          = -15;
    final private static int ATOM_W_ANYBOND           = -16;
    final private static int AMBIGUOUS_BOND           = -17;
    /**
     * Method selectors for aromatize; sp2new also returns AROM_BASIC as a class code.
     */
    final private static int AROM_BASIC               = 1;
    final private static int AROM_GENERAL             = 2;
    final private static int AROM_LOOSE               = 3;
    final private static int AROM_SUBSTRUCTURE        = 4;
    final private static int AROM_AMBIGUOUS           = 5;
    /**
     * Bond types as held in the low four bits of a bond's flags, next to types 1, 2, 3 and
     * AROMBOND.
     */
    final private static int DOUBLE_OR_AROMATIC       = 7;
    final private static int SINGLE_OR_AROMATIC       = 6;
    final private static int SINGLE_OR_DOUBLE         = 5;
    final private static int ANYBOND                  = 0;
    
}
