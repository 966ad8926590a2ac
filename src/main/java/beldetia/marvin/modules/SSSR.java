package beldetia.marvin.modules;

import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Gearch;
import beldetia.struc.Smolecule;
import beldetia.struc.StaticMolecule;
import beldetia.struc.WSmolecule;

import java.util.BitSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class for calculating the CSSR and SSSR of a molecule.
 * <pre>
 * You can use this class in two ways:<br>
 * <ul>
 * <li> Create an object of the class, then call setGraph() method and startRingSearch(cssr) method</li>
 * <li> Or call the callback using the name of the method: call("startRingSearch", true)
 * } </pre>
 */
public final class SSSR implements CallbackIface {

    /**
     * Logger for FINE and FINEST trace output. Every message is guarded by isLoggable, so no
     * strings are built when logging is off.
     */
    private final static Logger logger = 
        Logger.getLogger(SSSR.class.getName());

    /**
     * Rings generated for the CSSR must be smaller than this size
     */
    static final int CAGELIMIT = 14;

    /**
     * The molecule whose rings are searched. setGraph or the one-argument constructor must set it
     * before startRingSearch.
     */
    protected Smolecule m;

    private long grinvCC = 0;
    /**
     * Message-passing nodes, indexed by atom. An entry stays null for atoms that cutBranch pruned,
     * and send and receive skip those atoms.
     */
    INode nodes[];  
    /**
     * Holds the molecule's bond count. It sizes every bond bitset as count/64+1 longs, and it
     * sizes the M and N tables.
     */
    int mmessages;  //number of edges

    //IMessage lists for reuse
    IMessage unused[];  //list of unused IMessage to store IMessage obj-s for reuse
    int unusedLength = 0;

    //Smolecule SSSR and CSSR properties    
    long rings[][];         //members of rings BITS
    long ringBonds[];    //bond members IN BITS
    int ringBondsInt[];  //bond members as int bits
    int ringBondIndexes[][];        //bond indicies, same as ringBonds
    int ringsLength = 0;    // number of rings in rings         
    /**
     * Index in rings where the current fragment's rings begin. Fragment-local counts are
     * ringsLength - ringLengthFragStart.
     */
    int ringLengthFragStart = 0;        // the 'rings' stores all the rings of
                                        // the disconnected components of the 
                                        // molecule, this part gives, where 
                                        // the stored rings stored in 
                                        // the 'rings' variable starts
    int fragSSSRLength = 0; //fragment SSSR size
    /**
     * Rows of the GF(2) elimination matrix. They are kept sorted by the one-based position of
     * their first set bit.
     */
    long upEchel[][];
    int nOfEchel = 0;
    int ringIdxes[][];      // same as ringBonds, but with the atom indicies 

    // rings has been calculated to ringIndexes
    boolean ringIndexCalculated = false;
    boolean ringBondSetCalculated = false;
    
    boolean startRingSearchFinishedCSSR = false;
    boolean startRingSearchFinishedSSSR = false;
        
    /**
     * M is indexed by first edge and by which end atom of that edge the message started from. N
     * holds the matching positions in the node's receive buffer.
     */
    IMessage M[][] = null; //array for merging, index from 0 to (bonds-1)
    int N[][] = null; //array for storing the message indexes of M array

    // Constructors    
    public SSSR() {
    }

    /*
     *  Constructor
     *
     *  @param inputMolecule the molecule whose rings will be computed
     */
    public SSSR(Smolecule inputMolecule) {
        this();
        m = inputMolecule;
    }


    // MAIN API    

    /*
     *  Sets the molecule (Smolecule) whose rings will be computed.
     *  This method <B>must</B> be called to set the molecule, before call
     *  <code>startRingSearch()</code>
     *
     *  @param m Smolecule
     *           The molecule whose rings will be computed
     *
     */
    public final void setGraph(Smolecule m) {
        // Clears every cached result, so the next getter and the next startRingSearch recompute
        // for the new molecule.
        ringIndexCalculated = false;
        ringBondSetCalculated = false;
        startRingSearchFinishedCSSR = false;
        startRingSearchFinishedSSSR = false;
        rings = null;
        ringsLength = 0;
        fragSSSRLength = 0;
        this.m = m;
    }
    

    
    /**
     * Returns the all rings as an array of int arrays
     * call it after you call startRingSearch
     *
     *  @return all rings as atom array
     *
     */
    public final int[][] getRings() {
        // Atom index arrays are built lazily from the bond bitsets, and only once per search.
        if( !ringIndexCalculated )
            fillRingIdx( ringIdxes, rings );  // if it has not been calculated yet
        return   ringIdxes;
    }
    
    /**
     * Returns the number of rings perceived in the molecule
     *
     * @return the current number of rings
     */
    public final int getRingsize () {
        return ringsLength;
    }

    /**
     * Same value as getRingsize.
     */
    public final int getRingCount() {
        return ringsLength;
    }
    
    
    /**
     * Returns all rings as an array of int arrays
     * call it after you call startRingSearch
     *
     * @return all rings as bond indicies
     */
    public final int[][] getBondIndexes() {
        // The bond index arrays are rebuilt on every call, so changes in rings are reflected.
        setBondIndexes();
        return ringBondIndexes;
    }

    /**
     * Returns all rings as an array of long
     * call it after you call startRingSearch
     *
     * @return all rings as bitstrings
     */
    public final long[] getBondSet() {
        setBondSet();
        return ringBonds;
    }

    /**
     * Returns all rings as an array of int
     * call it after you call startRingSearch
     *
     * @return all rings as bitstrings
     */
    public final int[] getBondSetInt() {
        setBondSetInt();
        return ringBondsInt;
    }


    // INNER USE
    //    NETWORK INITALIZATION
    private final int[] networkInit(final BitSet actualSet,
            final int[] fragIDs) {
        final int atoms = m.getAtomCount();
        final int b;
        // Pruned atoms get 0 in fragIDs, and ring atoms keep their remaining ring degree. A
        // maximum of 0 or 1 means the fragment has no ring. A maximum of 2 means the fragment is
        // exactly one simple cycle, and networkInit returns before building nodes.
        final int max = cutBranch(actualSet, fragIDs);
        switch (max) {
        case 0:
        case 1:
            fragSSSRLength = 0;
            return new int[]{max, 1};
        case 2:
            fragSSSRLength = 1;
            if (rings == null) {
                rings = new long[fragSSSRLength][];
            } else {
                // Grows rings so it can hold this fragment's rings after those of earlier
                // fragments. The copy keeps the first ringsLength entries.
                if (ringLengthFragStart + fragSSSRLength > rings.length) {
                    final long oldRings[][] = rings;
                    rings = new long[ringLengthFragStart + fragSSSRLength][];
                    System.arraycopy(oldRings, 0, rings, 0, ringsLength);
                }
            }
            return new int[]{max, 1};
        default:
        }
        if (nodes == null || atoms > nodes.length) {
            nodes = new INode[atoms];
        }
        int bonds = 0;
        int ringAtoms = 0;
        for (int i = actualSet.nextSetBit(0); i >= 0;
                i = actualSet.nextSetBit(i + 1)) {
            if (fragIDs[i] > 0) {
                // Summing the remaining ring degree counts each ring bond twice. That is why it is
                // halved below.
                bonds += fragIDs[i];
                ringAtoms++;

                int actNMHB;
                actNMHB = m.getNeighborCount(i);
                if (nodes[i] == null) {
                    nodes[i] = new INode(actNMHB);
                }

                for (int j = 0; j < actNMHB; j++) {
                    int actNNumber;
                    actNNumber = m.getNeighbor(i, j);
                    if (fragIDs[actNNumber] > 0) {
                        // Each ring atom starts with one message per ring neighbour. The message's
                        // start atom is that neighbour, and its first edge is the bond between
                        // them.
                        IMessage pmess = getNewPmessage(null, actNNumber,
                                m.getBondIndex(i, actNNumber));
                        nodes[i].addToSend(pmess);
                    }
                }
            }
        }
        b = ((bonds) / 2);
        // The cyclomatic number is bonds - atoms + 1. For example, naphthalene's ring system has
        // 11 bonds and 10 atoms, which gives 2 rings.
        fragSSSRLength = (b - ringAtoms) + 1;    // cyclomatic number
        fragSSSRLength = (fragSSSRLength > 0 ? fragSSSRLength : 0);
        if (rings == null) {
            rings = new long[fragSSSRLength][];
        } else {
            if (ringLengthFragStart + fragSSSRLength > rings.length) {
                final long oldRings[][] = rings;
                rings = new long[ringLengthFragStart + fragSSSRLength][];
                System.arraycopy(oldRings, 0, rings, 0, ringsLength);
            }
        }
        // INIT UpdateEchelon
        nOfEchel = 0;
        if (upEchel == null || fragSSSRLength > upEchel.length) {
            upEchel = new long[fragSSSRLength][];
        }
        if (N == null || mmessages > N.length) {
            N = new int[mmessages][2];
            M = new IMessage[mmessages][2];
        }
        // Returns the maximum pruned degree and the ring-bond count b.
        return new int[]{max, b};
    }


    
    /**
     * Calculates the rings
     * @param cssr If true the CSSR will be calculated else the simple SSSR
     */
    public final void startRingSearch(boolean cssr) {
        // Repeated calls with the same flag return without recomputing. After setGraph both flags
        // are false again.
        if(cssr && startRingSearchFinishedCSSR)
            return;
        else if(!cssr && startRingSearchFinishedSSSR)
            return;
        
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Start ring search cssr " + cssr);
        }
        ringsLength = 0;
        
        ringIndexCalculated = false;
        ringBondSetCalculated = false;
        
        // Fragments are consumed one at a time. fillActualSet overwrites the IDs of consumed atoms
        // with -1.
        final int[] fragIDs = fillFragIDs(m);
        final int atoms = m.getAtomCount();
        final BitSet actualSet = new BitSet(atoms);

        for (int i = 0; i < atoms;) {
            final int actSetSize = fillActualSet(fragIDs, actualSet);
            ringSearch(actualSet);
            actualSet.clear();
            // Advances by the size of the fragment just processed. The loop therefore ends once
            // every atom has been assigned to a fragment.
            i += actSetSize;
        }
        if (!ringIndexCalculated) {
            if (cssr && ringsLength > 1) {
                // The CSSR is derived from the finished SSSR of all fragments, so it runs only
                // after every fragment has been searched.
                generateCSSRfromSSSR();
            }
            // Allocated empty here. fillRingIdx fills it on the first getRings call.
            ringIdxes = new int[ringsLength][];    // init ringIdxes
        }
        if (cssr) {
            startRingSearchFinishedCSSR = true;
        } else if(!cssr) {
            startRingSearchFinishedSSSR = true;
        }
    }

    
    private void ringSearch(final BitSet actualSet) {
        final int atoms = actualSet.cardinality();
        // Resetting mmessages per fragment keeps bitset widths based on the whole molecule's bond
        // count, so bond indexes never overflow the labels.
        mmessages = m.getBondCount();
        final int fragSSSRLength;
        // This fresh array receives the pruned ring degrees from cutBranch. It is separate from
        // the fragment IDs used by startRingSearch.
        final int[] fragIDs = new int[m.getAtomCount()];
        ringLengthFragStart = ringsLength;

        final int[] ri = networkInit(actualSet, fragIDs);
        final int max = ri[0];
        final int b   = ri[1];
        fragSSSRLength = this.fragSSSRLength;

        // Message rounds are bounded by half the smaller of atom count and ring-bond count, plus
        // one. For example, 10 atoms and 11 bonds give 6 rounds.
        final int steps = ( (atoms < b) ? atoms : b ) / 2 + 1;
        boolean ringFinished = false;

        if (fragSSSRLength > 0) {
            if (max == 2) {
                // the fragment is a single simple cycle
                generateOneRingBondSet(rings, fragIDs, m, mmessages);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Simple case, number of rings: " + 
                        fragSSSRLength);
                }
            } else {
                // Stops early once the fragment's expected ring count is reached, or once a merge
                // or collision step reports completion.
                for (int i = 1; fragSSSRLength > (ringsLength - ringLengthFragStart) &&
                    i < steps; i++) {
                    for (int j = actualSet.nextSetBit(0); j >= 0; j =
                            actualSet.nextSetBit(j + 1)) {    // step 1: send
                        // All nodes must send before any node receives. Otherwise a node would see
                        // a mix of messages from the old round and the new round.
                        send(j);
                    }
                    //receiveMerge
                    for (int j = actualSet.nextSetBit(0); j >= 0 && !ringFinished; 
                            j = actualSet.nextSetBit(j + 1)) {    // step 2
                        ringFinished = receiveMerge(j);
                    }
                    for (int j = actualSet.nextSetBit(0); j >= 0 && !ringFinished; 
                            j = actualSet.nextSetBit(j + 1)) {    // step 3
                        ringFinished = receiveNodeColl(j);
                    }
                }
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Original case, number of rings: " + fragSSSRLength);
                }
            }

            // Returns every buffered message to the pool and drops the elimination rows before the
            // next fragment.
            freeup();        // empty buffers;
        }
        
        ringBondSetCalculated = true;
    }

    
    /**
     *  Fills the actualSet BitSet with the atoms of the next fragment
     *
     *  @param fragIDs All fragments of the molecule
     *  @param actualSet the returned bitset of the next fragments
     *  @return number of atoms in the actual fragments
     */
    private static int fillActualSet(final int[] fragIDs,
            final BitSet actualSet) {
        // fragIDs is consumed destructively. The first non-negative ID picks the next fragment,
        // and its atoms are set to -1. A return of 0 means nothing is left.
        actualSet.clear();
        int actualSetNumber = -1;
        int k;
        for (k = 0; k < fragIDs.length; k++) {
            if (fragIDs[k] >= 0) {
                actualSetNumber = k;
                break;
            }
        }
        if (actualSetNumber == -1) {
            return 0;
        }
        int atoms = 0;
        int actualId = fragIDs[actualSetNumber];
        for (k = actualSetNumber; k < fragIDs.length; k++) {
            if (fragIDs[k] == actualId) {
                fragIDs[k] = -1;
                actualSet.set(k);
                atoms++;
            }
        }
        return atoms;
    }

    
    private static int[] fillFragIDs(final Smolecule m) {
        int atoms = m.getAtomCount();
        Gearch ghandler = m.gearch();
        final int fragIDs[] = new int[atoms];
        for (int i = 0; i < atoms; i++) {
            fragIDs[i] = ghandler.fragId(0, i);
        }
        return fragIDs;
    }
    
    
    // ============ UNIT 1: SEND ======
    /**
     * Sends the messages of the given node to its neighbours
     */
    final void send(final int i) {
        // An atom pruned from the ring system has no node and sends nothing.
        INode actInode = nodes[i];
        if (actInode == null) {
            return;
        }

        final IMessage ms[] = actInode.getSend();
        final int nmhb = m.getNeighborCount(i);
        for (int k = 0; k < nmhb; k++) {
            final int atomNumber = m.getNeighbor(i, k);
            final INode actAtom = nodes[atomNumber];
            if (actAtom == null) {
                continue;
            }
            for (int index = 0; index < actInode.getSendSize(); index++) {
                final IMessage actIm = ms[index];
                // A message is not forwarded to an atom it came from, which prevents immediate
                // backtracking. The copy taken below records this atom as last and adds the bond
                // to its label.
                if (actIm.getLast().get(atomNumber) == false) {
                    int bondIndex = m.getBondIndex(i, atomNumber);
                    final IMessage pmess = getNewPmessage(actIm, 0, 0);
                    pmess.setLast(i);
                    pmess.setMessage(bondIndex);
                    actAtom.add(pmess);

                }
            }
        }
        // The originals are returned to the pool only after all copies have been made, because
        // getNewPmessage copies their state.
        for (int index = 0; index < actInode.getSendSize(); index++) {
            addToUnused(ms[index]);
        }
        actInode.emptySendBuffer();
    }
    
    
    // ============ UNIT 2: ReceiveMerge ======
    final boolean receiveMerge(final int i) {
        final INode actInode = nodes[i];
        if (actInode == null) {
            return false;
        }

        final IMessage recMessages[] = 
            actInode.getReceived();
        final int numIm = actInode.getReceivedSize();

        // first loop 
        for (int j = 0; j < numIm; j++) {
            IMessage actIm = recMessages[j];
            final int edge = actIm.getFirstEdge();
            // Selects the M slot by whether the message started from atom1 or atom2 of its first
            // edge.
            final int nodeIndex = 
                (m.getAtom1(edge) == actIm.getFirst()
                ? 0 : 1);
            if (M[edge][nodeIndex] == null) {
                M[edge][nodeIndex] = actIm;
                N[edge][nodeIndex] = j;
            } else {
                // A second message with the same first edge and the same side adds its last-atom
                // set to the kept message. The duplicate is then recycled.
                M[edge][nodeIndex].mergeLast(actIm.getLast());
                // the merged message is dropped
                addToUnused(actIm);
                recMessages[j] = null;
            }
        }

        // second loop
        for (int j = 0; j < numIm; j++) {
            final IMessage actIm = recMessages[j];
            if (actIm == null) {
                continue;
            }

            final int edge = actIm.getFirstEdge();
            // Two messages arriving through the same first edge from opposite sides can close a
            // ring. If the join gives no new ring, both messages are recycled.
            if (M[edge][0] != null && M[edge][1] != null) {
                boolean tmp = join(M[edge][0], M[edge][1]);
                if (tmp) {
                    return true;
                } else {
                    addToUnused(M[edge][0]);
                    addToUnused(M[edge][1]);
                    recMessages[N[edge][0]] = null;
                    recMessages[N[edge][1]] = null;
                }
            }
        }

        // M is cleared after each node so that the next node starts with empty slots.
        for (int j = 0; j < mmessages; j++) {
            M[j][0] = null;
            M[j][1] = null;
        }
        return false;
    }
    
    
    // ============ UNIT 3: ReceiveColl ======
    final boolean receiveNodeColl(final int i) {
        final INode actInode = nodes[i];
        if (actInode == null) {
            return false;
        }

        final IMessage recMessages[] = 
            actInode.getReceived();
        final int numIm = actInode.getReceivedSize();
        // Marks messages that took part in a failed join. Those are recycled instead of being
        // forwarded next round.
        final boolean tmpColl[] = new boolean[numIm];

        for (int j = 0; j < numIm; j++) {
            final IMessage actIm1 = recMessages[j];
            if (actIm1 == null) {
                continue;
            }
            final int uj = actIm1.getFirst();

            for (int k = j + 1; k < numIm; k++) {
                final IMessage actIm2 = recMessages[k];
                if (actIm2 == null) {
                    continue;
                }
                // Two messages from the same start atom meet here and form a candidate cycle.
                if (uj == actIm2.getFirst()) {
                    //HIT
                    boolean tmp = join(actIm1, actIm2);
                    if (!tmp) {
                        tmpColl[j] = true;
                        tmpColl[k] = true;
                        continue;
                    }
                    return true;
                }
            }
        }

        for (int j = 0; j < numIm; j++) {
            final IMessage actIm = recMessages[j];
            if (actIm == null) {
                continue;
            }

            if (tmpColl[j] == false) {
                actInode.addToSend(actIm);
            } else {
                addToUnused(actIm);
            }
        }
        // Only the receive slots are cleared. Surviving messages now live in the send buffer.
        actInode.emptyReceivedBuffer();
        return false;
    }
    
    
    // ============ UNIT 4: Join ======
    // Sub unit
    final boolean join(final IMessage im1, final IMessage im2) {
        // (a|b)^a^b equals a&b. The join is accepted only if the two paths share no bond other
        // than their first edges, and the union tmp is the ring.
        final long tmp[] = new long[mmessages / 64 + 1];
        final long newRing[] = new long[mmessages / 64 + 1];
        or(tmp, im1.getLabel());
        or(tmp, im2.getLabel());

        or(newRing, tmp);
        xor(newRing, im1.getLabel());
        xor(newRing, im2.getLabel());
        clear(im1.getFirstEdge(), newRing);
        clear(im2.getFirstEdge(), newRing);
        if (!isZero(newRing)) {
            return false;
        }

        return addToRing(tmp, newRing);
    }

    // Sub Unit
    final boolean addToRing(final long r1[], final long newRing[]) {
        // Rejects a ring already stored for this fragment, and rejects everything once the
        // fragment's quota is full. The ring is copied because gaussElim rewrites and keeps its
        // argument, while r1 goes into rings unchanged.
        if(!contains(r1, false)) {
            System.arraycopy( r1, 0, newRing, 0, r1.length );
            if(gaussElim( newRing ) ) {
                rings[ringsLength++] = r1;
                // Reaching the fragment's cyclomatic number ends the search for this fragment.
                if(ringsLength - ringLengthFragStart == fragSSSRLength) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    // SubSubUnit, UNIT 4.2.2
    final boolean gaussElim(final long[] newLine) {
        // empty gauss elim. matrix
        if( nOfEchel == 0 ) {
            upEchel[nOfEchel++] = newLine;
            return true;
        }

        // A row is reduced against rows with the same leading bit and inserted in sorted position.
        // It is independent if a nonzero remainder is left, in which case it returns true. A zero
        // remainder means the ring is the XOR of rings already kept.
        int idx1 = getFirstSetBitPosition(newLine);
        int idx2;
        int oldIdx2 = -1;
        int i;
        for(i = 0; i < nOfEchel; i++) {
            final long actLine[] = upEchel[i];
            idx2 = getFirstSetBitPosition(actLine);
            if (oldIdx2 < idx1 && idx1 < idx2) {
                // insert line to array
                System.arraycopy(upEchel, i, upEchel, i + 1, nOfEchel - i);
                upEchel[i] = newLine;
                nOfEchel++;
                return true;
            }
            if( idx1 == idx2 ) {
                final int maxl = newLine.length;
                for(int j = 0; j < maxl; j++) {
                    newLine[j] ^= actLine[j];
                }
                idx1  = getFirstSetBitPosition(newLine);
            }
        }
        if( ! isZero( newLine ) ) {
            upEchel[nOfEchel++] = newLine;
            return true;
        }
        return false;
    }

    // Unit 4.2.2    
    final   boolean contains( final long[] ring, boolean inGauss ) {
        // With inGauss false, a full fragment quota also counts as "contained", which makes
        // addToRing reject the ring.
        if( (ringsLength - ringLengthFragStart) == 0 ) {
            return false;
        }
        if (!inGauss) {
            if ((ringsLength - ringLengthFragStart) == fragSSSRLength) {
                return true;
            }
        }
        final int lengthR = ring.length;
        final int next = ringsLength;
        for( int k = next - 1; k >= ringLengthFragStart; k-- ) {
            final long[] r = rings[k];
            boolean DIFF = true;
            for( int i = 0; i < lengthR && DIFF; ++i ) {
                if( (ring[i] ^ r[i]) != 0 )
                    DIFF = false;
            }
            if( DIFF == true ) {
                return true;
            }
        }
        return false;
    }

    
    //	============ FIRST HELP FUNCTIONS ======
    /**
     * Stores the unused IMessage object in an array
     * @see IMessage
     */
    final void addToUnused(final IMessage pm) {
        // null is ignored. The message's last set is cleared before pooling, and the pool array
        // doubles when full.
        if (pm == null) {
            return;
        }
        pm.clear();
        if( unused == null ) {
            unused = new IMessage[4];
        } else if (unusedLength >= unused.length) {
            final IMessage oldUnused[] = unused;
            unused = new IMessage[oldUnused.length * 2];
            System.arraycopy(oldUnused, 0, unused, 0, oldUnused.length);
        }
        unused[unusedLength++] = pm;
    }

    
    /**
     * uj is used both as the start atom and as the initial last atom. When pm is given, its start,
     * first edge and label are copied over, and its last set is merged in.
     */
    final IMessage getNewPmessage(final IMessage pm, final int uj, final int eij) {
        IMessage newIm;
        if( unusedLength > 0 ) {
            newIm = unused[--unusedLength];
            unused[unusedLength] = null;
            newIm.set(uj, uj, eij, mmessages);
            if( pm != null )
                newIm.set(pm);
        } else {
            newIm = new IMessage(uj, uj, eij, mmessages);
            if( pm != null )
                newIm.set(pm);
        }
        return newIm;
    }

    final void freeup() {
        for( int i = 0; nodes != null && i < nodes.length; i++ ) {
            final INode actInode = nodes[i];
            if (actInode == null) {
                continue;
            }
            IMessage pmessages[] = actInode.getSend();
            int numIm = actInode.getSendSize();
            for (int j = 0; j < numIm; j++) {
                addToUnused(pmessages[j]);
            }
            actInode.emptySendBuffer();
            pmessages = actInode.getReceived();
            numIm = actInode.getReceivedSize();
            for (int j = 0; j < numIm; j++) {
                addToUnused(pmessages[j]);
            }
            actInode.emptyReceivedBuffer();
        }
        for( int i = 0; M != null && i < M.length; i++ ) {
            M[i][0] = null;
            M[i][1] = null;
        }
        for( int i = 0; i < nOfEchel; i++ ) {
            upEchel[i] = null;
        }
    }

    /**
     *  This function gives back the maximum of the connection number/atom
     *
     *  @param  memoSet       The actual set of atoms (bitset)
     *  @param  fragIDs       An array, includes the actual connection number,
     *			          cleared (to 0) atoms index will be returned
     *
     *  @return               the maximal connection number
     */
    final int cutBranch(final BitSet memoSet, final int fragIDs[]) {
        // Starts every atom of the fragment at its full neighbour count. Then atoms of degree 1
        // are peeled off repeatedly, so chains and branches drop to 0.
        for (int i = memoSet.nextSetBit(0); i >= 0; i = memoSet.nextSetBit(
                i + 1)) {
            fragIDs[i] = m.getNeighborCount(i);
        }
        boolean rem;
        do {
            rem = false;
            for (int j = memoSet.nextSetBit(0); j >= 0; j = memoSet.nextSetBit(
                    j + 1)) {
                if (fragIDs[j] != 1) {
                    continue;
                }
                decreaseNeighbor(j, m, fragIDs);
                rem = true;
            }
        } while (rem);
        int max = 0;
        for (int j = memoSet.nextSetBit(0); j >= 0; j = memoSet.nextSetBit(
                j + 1)) {
            final int actValue = fragIDs[j];
            max = actValue > max ? actValue : max;
        }
        return max;
    }

    static final void decreaseNeighbor(final int j, final Smolecule m, final int fragIDs[]) {
        fragIDs[j] = 0;
        final int nmhb = m.getNeighborCount(j);
        for (int k = 0; k < nmhb; k++) {
            final int atomNumber = m.getNeighbor(j, k);
            if (atomNumber == j) {
                continue;
            }
            // Peeling recurses as soon as a neighbour is left with one link. In a chain, this
            // removes the whole dangling branch from one leaf.
            if (--fragIDs[atomNumber] == 1) {
                decreaseNeighbor(atomNumber, m, fragIDs);
            }
        }
    }

    
    
    //    =========== TO CSSR from SSSR ==========
    /*
     *  Extends the perceived SSSR rings to the CSSR.
     *
     *  A ring graph is generated where two ring nodes are connected if
     *  they have at least one common bond. Only the connections of rings
     *  sharing more than one bond are kept, and every connected fragment of
     *  this graph is combined into a new candidate ring.
     */
    final void generateCSSRfromSSSR() {
        // At least two rings are needed before any ring can share bonds with another.
        if (ringsLength < 2)
            return;
        
        final WSmolecule mring = generateRingGraph(rings, ringsLength, mmessages);
        
        // Not interested in spiro connections (one common bond)
        int i;
        for (i = mring.getBondCount() - 1; i >= 0; i--) {
            // Bond type 2 marks exactly one shared bond and 3 marks more, so only rings sharing
            // two or more bonds stay connected.
            if(mring.getBondType(i) < 3) 
                mring.removeBond(i);
        }
        
        // Remove the rings that remained without connection
        for (i = mring.getAtomCount() - 1; i >= 0; i--) {
            if(mring.getNeighborCount(i) == 0) 
                mring.removeAtom(i);
        }

        if(mring.getAtomCount() == 0)
            return;
        
        // Each connected group of the ring graph becomes one candidate. Atom maps carry the ring
        // indexes back.
        final Smolecule frags[] = mring.gearch().findFrags(1, new StaticMolecule(), 256);

        final int aPathsLength = frags.length;
        for(i = 0; i < aPathsLength; i++) {
            final Smolecule aPathI = frags[i];
            final int path[] = new int[aPathI.getAtomCount()];
            for(int j = 0; j < path.length; j++) {
                path[j] = aPathI.getAtomMap(j);
            }
            generateNewRing(path);
        }
    }


    /*
     *  Generates a ring graph for a ring set:
     *  The ring node is connected to the another ring node, if and only if
     *  they have at least one common bond. The bond type is 2 for one
     *  common bond and 3 for more common bonds.
     * 
     *  @param rings    long array of bits long
     *  @param size     The number of rings
     *  @param m        The number of bonds
     *  @return         A Smolecule object for the ring graph
     */
    static final WSmolecule generateRingGraph(final long[][] rings, final int size, final int m) {
        // Ring-graph atom i stands for ring i. The atom map records i so that it survives the
        // fragment split.
        StaticMolecule mring = new StaticMolecule( size, size, 257 );
        for (int i = 0; i < size; i++) {
            mring.addAtom(6);
            mring.setAtomMap(i, i);
        }

        final long tmp[] = new long[m / 64 + 1];
        for (int i = 0; i < size; i++) {
            final long ring1[] = rings[i];
            for (int j = i + 1; j < size; j++) {
                clear(tmp);
                or(tmp, ring1);
                and(tmp, rings[j]);
                switch (cardinality(tmp)) {
                    case 0 :
                        break;
                    case 1 :
                        mring.addBond(i, j, 2);
                        break;
                    default :
                        mring.addBond(i, j, 3);
                }
            }
        }
        return mring;
    }

    /**
     * Generate the CSSR rings from the Circuit array (fragments)
     *
     * cycle = ring indexes of a ring graph fragment
    */    
    final void generateNewRing(final int cycle[]) {
        // The candidate is the XOR of the group's rings, which removes shared bonds. For example,
        // two fused 6-rings sharing one bond give a 10-bond ring.
        final long[] ring = new long[mmessages / 64 + 1];
        or(ring, rings[cycle[0]]);
        final int L = cycle.length;
        for (int i = 1; i < L; i++) {
            xor(ring, rings[cycle[i]]);
        }

        final int ringSize = cardinality(ring);
        final int sumRingSize = cardinality(rings[cycle[L - 1]]);

        // Rejects candidates at or above CAGELIMIT, and candidates larger than the last ring of
        // the group.
        if (ringSize >= CAGELIMIT || ringSize > sumRingSize) {
            return;
        }
        
        // the new ring is the minimal union, we check the REAL CYCLE, if the ring is disconnected
        final long mring[] = new long[mmessages / 64 + 1]; //maximal size
        or(mring, ring);
        // The one-based first-bit position minus 1 is the bond index, and the walk starts from
        // that bond's atom1.
        int act = getFirstSetBitPosition(mring) - 1;        //first bond
        act = m.getAtom1(act);

        // Walks bond to bond, consuming the bonds of a copy. It returns without storing the
        // candidate if some atom has no unused bond left before the copy is empty.
        while (true) {
            int j = 0;
            boolean deleted = false;
            while (true) {
                int actNumber = m.getNeighbor(act, j++);
                final int idx = m.getBondIndex(act, actNumber);
                if (get(idx, mring)) { // we delete that bond, from mring
                    clear(idx, mring);
                    deleted = true;
                }
                if (deleted == false) {
                    if (j == m.getNeighborCount(act)) {
                        // the bonds do not form a single cycle
                        return;
                    }
                }
                if (j >= m.getNeighborCount(act) || deleted == true) {
                    // ready, go to the next atom
                    act = actNumber;
                    break;
                }
            }
            if (isZero(mring)) {
                break;
            }
        }

        // grow the array if it is full
        if (ringsLength == rings.length) {
            // rings grows by one slot here, because CSSR additions are not counted in the
            // cyclomatic sizing.
            final long[][] temp = new long[rings.length + 1][];
            System.arraycopy(rings, 0, temp, 0, rings.length);
            rings = temp;
        }
        rings[ringsLength++] = ring;
    }

    
    /*
     * Helper functions for long bit sets
     */
    private static int cardinality(final long long_array[]) {
        int sum = 0;
        for (final long w : long_array) {
            sum += cardinality(w);
        }
        return sum;
    }

    private static int cardinality(final long i) {
        // Parallel bit count within one long: 2-bit, then 4-bit, then byte sums, folded into the
        // low byte. The largest possible result is 64.
        final long i1 = i - ((i >>> 1) & 0x5555555555555555l);
        final long i2 = (i1 & 0x3333333333333333l) +
                ((i1 >>> 2) & 0x3333333333333333l);
        final long i3 = (i2 + (i2 >>> 4)) & 0x0f0f0f0f0f0f0f0fl;
        final long i4 = i3 + (i3 >>> 8);
        final long i5 = i4 + (i4 >>> 16);
        return ((int) i5 + (int) (i5 >>> 32)) & 0x000000ff;
    }

    // one-based position of the first set bit
    static final int getFirstSetBitPosition(final long[] label) {
        final int len = label.length;
        for (int i = 0; i < len; i++) {
            final long lab = label[i];
            for (int j = 63; j >= 0; j--) {
                if ((lab & (1l << j)) != 0) {
                    // Bit 63 of word 0 is position 1. For example, bond 0 gives 1 and bond 64
                    // gives 65. An all-zero label returns length*64.
                    return (64 - j) + (i * 64);
                }
            }
        }
        return label.length * 64;
    }

    static final boolean isZero(final long[] labels) {
        for (final long label : labels) {
            if (label != 0) {
                return false;
            }
        }
        return true;
    }

    static final boolean get(final int bondindex, final long label[]) {
        // Bond bits are stored most significant bit first. This matches set, clear and
        // hasPassedEdge.
        return (label[bondindex / 64] & (1l << (63 - (bondindex % 64)))) != 0;
    }

    private static final void set(final int firstEdge, final long[] label) {
        label[firstEdge / 64] |= (1l << (63 - (firstEdge % 64)));
    }

    static final void clear(final int first, final long[] label) {
        label[first / 64] &= ~(1l << (63 - (first % 64)));
    }

    /**
     * The two arrays are expected to have the same length. The loop follows label1, so label2 must
     * be at least as long.
     */
    static final void and(final long[] label1, final long[] label2) {
        final int len = label1.length;
        for (int i = 0; i < len; i++) {
            label1[i] &= label2[i];
        }
    }

    static final void or(final long[] label1, final long[] label2) {
        final int len = label1.length;
        for (int i = 0; i < len; i++) {
            label1[i] |= label2[i];
        }
    }

    static final void xor(final long[] label1, final long[] label2) {
        final int len = label1.length;
        for (int i = 0; i < len; i++) {
            label1[i] ^= label2[i];
        }
    }

    private static final void clear(final long[] label) {
        for (int i = 0, len = label.length; i < len; i++) {
            label[i] = 0;
        }
    }

    /*
     *  This function fills the idxes array with the atom indexes of the rings
     *
     *  @param idxes           index array is filled with indexes
     *  @param rings   ring instance array
     */
    final void fillRingIdx(final int idxes[][], final long rings[][]) {
        // With no rings, an empty array is stored in ringIdxes instead of idxes.
        if( ringIndexCalculated ) return;
        if( ringsLength <= 0 ) {
            ringIdxes = new int[0][0];
            ringIndexCalculated = true;
            return; // no rings!!
        }

        final int indices[] = new int[m.getAtomCount()];
        
        final int bitlength = ((mmessages) / 64) + 1;
        final long tmp[] = new long[bitlength];
        for( int k = 0; k < ringsLength; k++ ) {
            System.arraycopy(rings[k], 0, tmp, 0, bitlength );
            
            int actInodeIndex = 0;

            // Converts the one-based bit position to a bond index and starts the walk at that
            // bond's atom1.
            int l = getFirstSetBitPosition( tmp ) - 1;
            if(l > mmessages) {
                System.err.println("ERROR first set bit " + l );
            }
            l = m.getAtom1(l);

            boolean lastIterationFinishedFlag;

            while( true ) {
                lastIterationFinishedFlag = false;
                int j = 0;
                boolean nextAtomFoundFlag = false;
                int nextAtomInRing;
                
                while( true ) {
                    nextAtomInRing = m.getNeighbor(l, j++);
                    final int actBondNumber = m.getBondIndex(l, nextAtomInRing);
                    if( get(actBondNumber, tmp ) ) { // we delete that edge
                        // Records each atom reached as a bond is consumed. The start atom appears
                        // last, once the ring closes.
                        indices[actInodeIndex] = nextAtomInRing;
                        actInodeIndex++;
                        nextAtomFoundFlag = true;
                        clear(actBondNumber, tmp);
                    }
                    if( nextAtomFoundFlag == false ) {
                        if( j == m.getNeighborCount(l) ) {
                            lastIterationFinishedFlag = true;
                        }
                    }
                    if( j >= m.getNeighborCount(l) || nextAtomFoundFlag == true ) {
                        break; // ready, GO TO THE NEXT ATOM
                    }
                }
                // Stops when all bonds are consumed, or when an atom has no unused ring bond left.
                if( isZero(tmp) || lastIterationFinishedFlag == true ) {
                    break;
                }
                l = nextAtomInRing;
            }

            final int ringI[] = new int[actInodeIndex];
            System.arraycopy(indices, 0, ringI, 0, ringI.length);

            idxes[k] = ringI;
        }

        ringIndexCalculated = true;
    }

    /**
     * Basically the same than fillringIdx except that it uses atoms to indicate membership 
     * instead of bond indexes.
     *
     * @param idxes    Array filled with the rings as atom index arrays
     * @param ringList   Atom markers, a positive value marks a not yet visited ring atom
     * @param m                 Molecule object
     * @param ringsLength       Number of rings
     */
    final static void fillRingIdxFromAtoms(final int idxes[][], final int ringList[], final Smolecule m, final int ringsLength) {

        int atomNumber1 = 0, tmpi;
        int ringIndices[];
        final int nAtomCount = ringList.length;
        final int indices[] = new int[nAtomCount];

        for (int k = 0; k < ringsLength; k++) {
            int actInodeIndex = 0;
            atomNumber1 = -1;
            for( int l = 0; l < nAtomCount; l++ ) {
                if( ringList[l] > 0 ) {
                    atomNumber1 = l;
                    break;
                }
            }
            // Takes the first unvisited marked atom as the start and then follows marked
            // neighbours. If no atom is marked, atomNumber1 stays -1.
            ringList[atomNumber1] = 0;
            indices[actInodeIndex++] = atomNumber1;

            while( true ) {
                boolean nextAtomFounded = false;
                final int nAtomNumber = m.getNeighborCount(atomNumber1);
                for( int l = 0; l < nAtomNumber; l++ ) {
                    tmpi = m.getNeighbor(atomNumber1, l);
                    if( ringList[tmpi] > 0 ) {
                        atomNumber1 = tmpi;
                        nextAtomFounded = true;
                        indices[actInodeIndex++] = atomNumber1;
                        ringList[atomNumber1] = 0;
                        break;
                    }
                }
                //we reach the end of the path
                if( nextAtomFounded == false ) {
                    break;
                }
            }

            ringIndices = new int[actInodeIndex];

            System.arraycopy(indices, 0, ringIndices, 0, ringIndices.length);
            
            idxes[k] = ringIndices;
        }
    }

    /*
     *  Fills the Ring bits
     */
    final void setBondSet() {
        // The union of all ring bonds. The array is sized from the current bond count.
        ringBonds = new long[(m.getBondCount() / 64) + 1];
        final int len = ringBonds.length;
        for( int i = 0; i < ringsLength; i++ ) {
            for( int j = 0; j < len; j++ ) {
                ringBonds[j] |= rings[i][j];
            }
        }
    }

    /*
     *  Fills the Ring bits
     */
    final void setBondSetInt() {
        ringBondsInt = new int[(m.getBondCount() / 32) + 1];
        final int len = ringBondsInt.length;
        for( int i = 0; i < ringsLength; i++ ) {
            for( int j = 0; j < len; j++ ) {
                final long ringBond = rings[i][j / 2];
                // Each long is split into two ints. Even j takes the high half and odd j the low
                // half, so bond order stays most significant bit first.
                ringBondsInt[j] |= (j % 2 == 0 ? (int)(ringBond >> 32) : (int)ringBond);
            }
        }
    }

    final void setBondIndexes() {
        ringBondIndexes = new int[ringsLength][];
        final int len = m.getBondCount();
        // Despite the name, this scratch array collects bond indexes in ascending order.
        final int atomIndexArray[] = new int[len];
        for (int i = 0; i < ringsLength; i++) {
            int k = 0;
            for (int j = 0; j < len; j++) {
                if (get(j, rings[i])) {
                    atomIndexArray[k++] = j;
                }
            }
            ringBondIndexes[i] = new int[k];
            System.arraycopy(atomIndexArray, 0, ringBondIndexes[i], 0, k);
        }
    }
    
    /**
     *  Generates one ring set from the fragment, it can be only a simple cycle!
     */
    final void generateOneRingBondSet(final long[][] rings, final int[] fragIDs, final Smolecule m, final int bondcount) {

        final long[] ring = new long[(bondcount / 64) + 1];
        final int fragCount = fragIDs.length;
        int actAtom = -1;
        for (int i = 0; i < fragCount; i++) {
            if (fragIDs[i] > 0) {
                actAtom = i;
                break;
            }
        }
        // Walks the cycle from its first ring atom, zeroing visited atoms. When no unvisited ring
        // neighbour remains, it adds the bond back to the start atom and stops.
        fragIDs[actAtom] = 0;
        final int beginAtom = actAtom;
        boolean flag = false;

        while(true) {
            flag = false;
            int actBond = -1;
            for (int i = 0; i < m.getNeighborCount(actAtom); i++) {
                int act = m.getNeighbor(actAtom, i);
                if (fragIDs[act] > 0) {
                    actBond = act;
                    flag = true;
                    break;
                }
            }
            if (flag) {
                fragIDs[actAtom] = 0;
                int index = m.getBondIndex(actAtom, actBond);
                set(index, ring);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest("bond index " + index);
                }
                actAtom = actBond;
            } else {
                // closing bond back to the first atom
                int index = m.getBondIndex(actAtom, beginAtom);
                set(index, ring);
            }
            if (!flag) {
                break;
            }
        }
        
        rings[ringsLength++] = ring;
    }
    
    
    /**
     * Unit 
     */
    final class IMessage {

        /**
         * Start atom of the path.
         */
        int first;
        /**
         * Atoms from which this message has arrived. send never forwards the message to these
         * atoms.
         */
        BitSet last;
        int firstEdge;
        /**
         * Bond bitset of the path. It has the same layout as rings.
         */
        long label[];                       //Labels

        /*
         * Constructs a message object which starts from i node and
         * goes through ei edge
         * @param i The starter atom
         * @param ei The first edge
         */
        IMessage(final int i, final int j, final int ei, final int bondc) {
            first = i;
            last = new BitSet();
            last.set(j);
            firstEdge = ei;
            label = new long[bondc/64 + 1];
            SSSR.set( ei, label );
        }

        final int getFirst() {
            return first;
        }

        final BitSet getLast() {
            return last;
        }

        final void mergeLast(final BitSet atoms) {
            last.or(atoms);
        }

        final int getFirstEdge() {
            return firstEdge;
        }

        final boolean hasPassedEdge(final int i) {
            return ((label[i / 64] & (1l << (63 - (i % 64)))) != 0);
        }

        final long[] getLabel() {
            return label;
        }

        final void setLabel(final long cb[]) {
            final int len = (label.length < cb.length ? label.length : cb.length);
            System.arraycopy(cb, 0, label, 0, len);
        }

        final void setLast(final int last) {
            this.last.set( last );
        }

        final void clear() {
            last.clear();
        }

        final void setMessage(final int bondi) {
            SSSR.set(bondi, label);
        }

        final void set(final IMessage im) {
            first = im.getFirst();
            last.or( im.getLast() );
            firstEdge = im.getFirstEdge();
            final long[] tmpLabel = im.getLabel();
            // The label is enlarged if needed before copying, so a longer source is not truncated.
            if( tmpLabel.length > label.length ) {
                label = new long[tmpLabel.length]; 
            }
            setLabel(tmpLabel);
        }

        final void set(final int uj, final int j, final int eij, final int bondc) {
            first = uj;
            last.clear();
            last.set( j );
            firstEdge = eij;
            // The label buffer is reused when it is wide enough and zeroed first. This keeps bits
            // from an earlier use out of the new label.
            if(bondc/64 + 1 > label.length) {
                label = new long[bondc/64 + 1];
            } else {
                SSSR.clear(label);
            }
            SSSR.set(eij, label);
        }
    }

    final class INode {

        private IMessage receiveB[];
        private int recsize = 0;
        private IMessage sendB[];
        private int sendsize = 0;


        // default receive buffer capacity
        INode() {
            receiveB = new IMessage[4]; 
        }

        // capacity the natural number of neighboors
        INode(final int capacity) {
            // The initial capacity is the atom's neighbour count. A capacity of 0 is covered by
            // the doubling in add.
            receiveB = new IMessage[capacity]; 
        }

        // add received message
        final void add(final IMessage im) {
            if( receiveB == null ) {
                receiveB = new IMessage[4];
            } else {
                if( recsize >= receiveB.length) {
                    final IMessage oldPmessage[] = receiveB;
                    // Doubles the buffer when it is full. A zero-length buffer never reaches this
                    // branch, because recsize is at least its length.
                    receiveB = new IMessage[recsize * 2];
                    System.arraycopy( oldPmessage, 0, receiveB, 0, recsize );
                }
            }
            receiveB[recsize++] = im;
        }

        final void addToSend(final IMessage im) {
            if( sendB == null ) {
                sendB = new IMessage[4];
            } else {
                if( sendsize >= sendB.length) {
                    final IMessage oldIMessage[] = sendB;
                    sendB = new IMessage[sendsize * 2];
                    System.arraycopy( oldIMessage, 0, sendB, 0, sendsize );
                }
            }
            sendB[sendsize++] = im;
        }

        final int getReceivedSize() {
            return recsize;
        }

        final IMessage[] getReceived() {
            return receiveB;
        }

        final int getSendSize() {
            return sendsize;
        }

        final IMessage[] getSend() {
            return sendB;
        }

        final void emptySendBuffer() {
            for(int i = 0; i < sendsize; i++) {
                sendB[i] = null;
            }
            sendsize = 0;
        }

        final void emptyReceivedBuffer() {
            for( int i = 0; i < recsize; i++ ) {
                receiveB[i] = null;
            }
            recsize = 0;
        }
    }

    @Override
    public Object callback(String method, Object obj) {

        if(method == null)
            throw new IllegalArgumentException( "invalid callback call in SSSR" );
        
        // The method name selects the action. Unknown names return null. getSSSR and getCSSR
        // return the same array, whose content depends on the flag given to the last
        // startRingSearch.
        if( method.equals( "setGraph" ) ) {
            setGraph((Smolecule)obj);
        } else if( method.equals( "getGrinvCC" ) ) {
            return new Long(grinvCC);
        } else if( method.equals( "setGrinvCC" ) ) {
            grinvCC = ((Long)obj).longValue();
        } else if( method.equals( "startRingSearch" ) ) {
            // Unboxing a null flag throws an exception here.
            startRingSearch((Boolean)obj);
        } else if( method.equals( "getSSSR" ) ){
            return getRings();
        } else if( method.equals( "getCSSR" ) ) {
            return getRings();
        } else if( method.equals( "getSSSRBondSetInt" ) ) {
            return getBondSetInt();
        } else if( method.equals( "getSSSRBondSet" ) ) {
            return getBondSet();
        } else if( method.equals( "getSSSRBondIndexes" ) ) {
            return getBondIndexes();
        }

        return null;
    }
}
