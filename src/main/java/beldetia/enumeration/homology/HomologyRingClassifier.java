/*
 * Groups the smallest set of smallest rings (SSSR) of a molecule into fused ring systems and
 * answers per-system queries about ring atoms, element counts, bond counts, attachment points and
 * type flags. The work is lazy: findFusedRings runs on the first call to getRings, getRingTypes,
 * getRingIndex or getRing, and setMolecule clears the cached results. It fetches the SSSR, counts
 * shared atoms between ring pairs, joins rings sharing two or more atoms into systems, and then
 * records each system's atoms and a bitmask of type flags. The interface methods
 * (getMatchableAtoms, getNumberOfRings, getQuantityOfBonds and the like) read rings, sysSssrInd
 * and ringIndex directly, so one of the lazy getters must be called first after each setMolecule.
 */
package beldetia.enumeration.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.MarvinModule;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HomologyRingClassifier implements HomologyPropertyRingClassifier,
        HomologyPropertyStructureClassifier {

    /**
     * Stores the rings. Each item is an int array so these are integer indices
     * of the atoms.
     */
    private int[][] rings = null;

    /**
     * stores the type of ring each ring is. starts with bit off=0|on=1
     * 0 monocyclic
     * 1 fused
     * 2 aliphatic
     * 3 aromatic
     * 4 carbohydro
     * 5 heterocyclic
     * 6 alkyl (saturated)
     * 7 alkenyl or alkynyl (unsaturated)
     * 8 heteroaromatic
     */
    private int[] ringTypes;
    /**
     * Bit positions in each ringTypes entry; a flag is tested as ringTypes[i] & (1 << offset).
     */
    private static final int MONOCYC_OFF = 0;
    private static final int FUSED_OFF = 1;
    private static final int ALIPH_OFF = 2;
    private static final int AROM_OFF = 3;
    private static final int CARBO_OFF = 4;
    private static final int HETERO_OFF = 5;
    private static final int SAT_OFF = 6;
    private static final int UNSAT_OFF = 7;
    private static final int HETAROM_OFF = 8;

    /**
     * [i][j] ring type [i] has this many of this atomType [j]
     */
    private int[][] ringAtomType = null;

    /**
     * 0x55 is binary 0101 0101, so bits 0, 2, 4 and 6 are set: each system starts as monocyclic,
     * aliphatic, carbohydro and saturated until its atoms and bonds clear or add flags.
     */
    private static final int DEFAULT_RING_TYPE = 0x00000055;

    /**
     * indexed [i][j] ring [i] has atoms indexed j
     */
    private int[][] sssr = null;

    /**
     * indexed [i][j] ring [i] has bonds indexed j
     */
    private int[][] sssrBonds = null;

    /**
     * Per atom of mol: the index of the ring system that contains it, or -1 if it is in no ring.
     */
    private int[] ringIndex;

    /**
     * Per ring system: the indices into sssr of the SSSR rings that form it; a length above 1
     * means fused.
     */
    private int[][] sysSssrInd;
    private static final Logger logger = Logger.getLogger(HomologyRingClassifier.class.getName());

    /**
     * Value that getRingConnections caps a ring pair at once the two rings share two or more
     * atoms; only pairs with this value are joined into one system.
     */
    public static final int CONNECTION_FUSED = 2;

    /**
     * Number of ring systems; getSystemsOfSSSR increments it once per system it builds.
     */
    int ringNum = 0;
    Molecule mol = null;

    public HomologyRingClassifier() {
    }

    public HomologyRingClassifier(Molecule m) {
        setMolecule(m);
    }

    /**
     * Drops every cached result so the next lazy getter recomputes for the new molecule; the
     * molecule must not be null here, because its atom count sizes ringIndex.
     */
    public void setMolecule(Molecule m) {
        mol = m;
        rings = null;
        ringTypes = null;
        ringNum = 0;
        ringIndex = ArrayTools.initArrayAndFill(ringIndex,
                mol.getAtomCount(),
                -1);
        sysSssrInd = null;
    }

    /**
     * Does nothing if results are already cached or no molecule was set (default constructor), so
     * rings can stay null.
     */
    private void findFusedRings() {
        if (rings != null) {
            return;
        }
        if (mol == null) {
            return;
        }

        // Must come first: getRingConnections and getSystemsOfSSSR read the sssr and sssrBonds
        // arrays it fills.
        getSssr();

        int[][] ringConnections = getRingConnections();
        // Reset because getSystemsOfSSSR counts systems by incrementing ringNum, and the arrays
        // below are sized from that count.
        ringNum = 0;
        sysSssrInd = getSystemsOfSSSR(ringConnections);
        rings = new int[ringNum][];
        ringTypes = new int[ringNum];
        ringTypes = ArrayTools.initArrayAndFill(ringTypes,
                ringNum,
                DEFAULT_RING_TYPE);
        ringAtomType = new int[ringNum][110];
        for (int[] iii : ringAtomType) {
            Arrays.fill(iii, 0);
        }
        ringIndex = ArrayTools.initArrayAndFill(ringIndex,
                mol.getAtomCount(),
                -1);

        boolean[] visited = null;
        for (int i = 0; i < ringNum; ++i) {
            //build ring from each system.
            IntVector ringAtoms = new IntVector();
            // A system built from more than one SSSR ring is flagged fused, otherwise monocyclic.
            setFused(i, sysSssrInd[i].length > 1);

            // Reset for each system so an atom shared by two fused rings is added to the system
            // only once.
            visited = ArrayTools.initBooleanArrayAndFill(visited,
                    mol.getAtomCount(),
                    false);
            for (int k = 0; k < sysSssrInd[i].length; ++k) {
                final int indexOfSysInSsssr = sysSssrInd[i][k];
                for (int j = 0; j < sssr[indexOfSysInSsssr].length; ++j) {
                    int indexOfAtom = sssr[indexOfSysInSsssr][j];
                    if (!visited[indexOfAtom]) {
                        ringAtoms.add(indexOfAtom);
                        ringIndex[indexOfAtom] = i;
                        visited[indexOfAtom] = true;
                    }
                }
            }

            rings[i] = ringAtoms.toArray();

            // Needs rings[i] to be filled first, since it walks the system's atoms.
            specifyRingType(i);
        }

    }

    /**
     * Type 1 atoms set the hetero flag and clear carbohydro; type 2 atoms set hetero but keep
     * carbohydro. Worked example: a one-ring system of carbons whose bonds are all type 4 goes
     * from 0x55 to 0x99 (bits 0, 3, 4, 7): bit 2 and bit 6 are cleared, bits 3 and 7 are set.
     */
    private void specifyRingType(int ringIndex) {
        // specifying ringatomtypes
        for (int j = 0; j < rings[ringIndex].length; ++j) {
            MolAtom ma = mol.getAtom(rings[ringIndex][j]);
            switch (getHeteroType(ma)) {
                case 0:
                    break;
                case 1:
                    setHetero(ringIndex, true, false);
                    break;
                case 2:
                    setHetero(ringIndex, true, true);
                    break;
                default:
                    break;
            }
            // setting atomnumbers in ring
            if (ma.getAtno() < 109) {
                ringAtomType[ringIndex][ma.getAtno()]++;
            }
        }

        // setting aromaticity and saturation flags from the bond types
        for (int member : sysSssrInd[ringIndex]) {
            for (int j = 0; j < sssrBonds[member].length; ++j) {
                MolBond mb = mol.getBond(sssrBonds[member][j]);
                int order = mb.getType();
                MolAtom ma1 = mb.getAtom1();
                MolAtom ma2 = mb.getAtom2();
                boolean hetar = false;
                // The heteroaromatic bit is set only when an aromatic-flagging bond has at least
                // one atom with a nonzero hetero type.
                if (getHeteroType(ma1) != 0
                        || getHeteroType(ma2) != 0) {
                    hetar = true;
                }
                switch (order) {
                    case 0:
                        setAromatic(ringIndex, true, true, hetar);
                        setUnSaturated(ringIndex, true, true);
                        break;
                    // With no break, bond type 4 falls through to the type 2 and 3 case, so it
                    // sets aromatic, clears aliphatic, sets unsaturated and clears saturated.
                    case 4:
                        setAromatic(ringIndex, true, false, hetar);
                    case 2:
                    case 3:
                        setUnSaturated(ringIndex, true, false);
                        break;
                    case 5:
                        setUnSaturated(ringIndex, true, true);
                        break;
                    case 6:
                        setAromatic(ringIndex, true, true, hetar);
                        break;
                    case 7:
                        setAromatic(ringIndex, true, true, hetar);
                        setUnSaturated(ringIndex, true, false);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Returns 0 for atomic numbers 1 and 6 and for numbers above 109 other than 131 and 132; those
     * two return 2, and every other number up to 109 returns 1.
     */
    private int getHeteroType(MolAtom ma) {
        int i = ma.getAtno();
        if (i == 6 || i == 1 || i > 109) {
            if (i == 131) {
                return 2;
            } else if (i == 132) {
                return 2;
            }
        } else {
            return 1;
        }
        return 0;
    }

    /**
     * The first argument sets or clears the unsaturated bit; a false second argument clears the
     * saturated bit, while true leaves it unchanged.
     */
    private void setUnSaturated(int i, boolean un, boolean sat) {
        ringTypes[i] = (un ? (ringTypes[i] | 1 << UNSAT_OFF) : (ringTypes[i] & ~(1 << UNSAT_OFF)));
        ringTypes[i] = (sat ? ringTypes[i] : (ringTypes[i] & ~(1 << SAT_OFF)));
    }

    /**
     * aliph false clears the aliphatic bit; hetar true sets the heteroaromatic bit, false leaves
     * it as it was.
     */
    private void setAromatic(int i, boolean arom, boolean aliph, boolean hetar) {
        ringTypes[i] = (arom ? (ringTypes[i] | 1 << AROM_OFF) : (ringTypes[i] & ~(1 << AROM_OFF)));
        ringTypes[i] = (aliph ? ringTypes[i] : (ringTypes[i] & ~(1 << ALIPH_OFF)));
        ringTypes[i] = (hetar ? (ringTypes[i] | 1 << HETAROM_OFF) : ringTypes[i]);
    }

    /**
     * c false clears the carbohydro bit, so a system keeps it only while no type 1 atom has been
     * seen.
     */
    private void setHetero(int i, boolean h, boolean c) {
        ringTypes[i] = (h ? (ringTypes[i] | 1 << HETERO_OFF) : (ringTypes[i] & ~(1 << HETERO_OFF)));
        ringTypes[i] = (c ? ringTypes[i] : (ringTypes[i] & ~(1 << CARBO_OFF)));
    }

    /**
     * The monocyclic and fused bits are kept mutually exclusive.
     */
    private void setFused(int i, boolean f) {
        if (f) {
            ringTypes[i] |= 1 << FUSED_OFF;
            ringTypes[i] &= ~(1 << MONOCYC_OFF);
        } else {
            ringTypes[i] |= 1 << MONOCYC_OFF;
            ringTypes[i] &= ~(1 << FUSED_OFF);
        }
    }

    public boolean getMonocyclic(int i) {
        return (ringTypes[i] & (1 << MONOCYC_OFF)) > 0;
    }

    public boolean getFused(int i) {
        return (ringTypes[i] & (1 << FUSED_OFF)) > 0;
    }

    public boolean getAliphatic(int i) {
        return (ringTypes[i] & (1 << ALIPH_OFF)) > 0;
    }

    public boolean getAromatic(int i) {
        return (ringTypes[i] & (1 << AROM_OFF)) > 0;
    }

    public boolean getHeteroAromatic(int i) {
        return (ringTypes[i] & (1 << HETAROM_OFF)) > 0;
    }

    public boolean getCarboHydro(int i) {
        return (ringTypes[i] & (1 << CARBO_OFF)) > 0;
    }

    public boolean getHetero(int i) {
        return (ringTypes[i] & (1 << HETERO_OFF)) > 0;
    }

    public int getAtomNumber(int ringNum, int atno) {
        return ringAtomType[ringNum][atno];
    }

    public boolean getSaturated(int i) {
        return (ringTypes[i] & (1 << SAT_OFF)) > 0;
    }

    public boolean getUnsaturated(int i) {
        return (ringTypes[i] & (1 << UNSAT_OFF)) > 0;
    }

    /**
     * Depth-first walk over the ring-connection graph: each unvisited SSSR ring seeds a new
     * system, and every ring reachable through fused links joins it. Only rings after the seed i
     * are scanned, because every ring before i has already been visited by the time i is reached.
     */
    private int[][] getSystemsOfSSSR(int[][] ringconnect) {
        int[][] globresult = new int[1][];
        boolean[] globVisEdges = ArrayTools.initBooleanArrayAndFill(null,
                sssr.length,
                false);

        for (int i = 0; i < sssr.length; ++i) {
            //one new begins here;
            if (globVisEdges[i]) {
                continue;
            }

            IntVector res = new IntVector();
            IntVector toVisit = new IntVector();

            toVisit.add(i);
            while (toVisit.size() > 0) {
                int vis = toVisit.removeLast();
                if (globVisEdges[vis]) {
                    continue;
                }
                globVisEdges[vis] = true;
                res.add(vis);
                // uppertriang matrix
                for (int j = i + 1; j < sssr.length; ++j) {
                    // Rings sharing only one atom have a connection value of 1 and stay in
                    // separate systems.
                    if (ringconnect[vis][j] == CONNECTION_FUSED) {
                        toVisit.add(j);
                    }
                }
            }

            globresult =
                    ArrayTools.extendArray(globresult, ++ringNum);
            globresult[ringNum - 1] = res.toArray();
        }
        return globresult;
    }

    /**
     * Counts the atoms shared by each pair of SSSR rings, stopping at 2, and mirrors the count so
     * the matrix is symmetric. Example: two rings sharing an edge share two atoms and get 2; rings
     * that share one atom get 1.
     */
    private int[][] getRingConnections() {
        int[][] connections = new int[sssr.length][sssr.length];

        for (int i = 0; i < sssr.length; ++i) {
            for (int j = 0; j < sssr[i].length; ++j) {
                for (int k = i + 1; k < sssr.length; ++k) {
                    for (int l = 0; l < sssr[k].length; l++) {

                        if (sssr[i][j] != sssr[k][l]) {
                            continue;
                        } else {
                            // if fused::: conn [i][k] == 2
                            if (connections[i][k] == 2) {
                                continue;
                            }
                            connections[i][k]++;
                            connections[k][i]++;
                        }
                    }
                }
            }
        }
        return connections;
    }

    /**
     * Loads the SSSR module through the Marvin callback interface and reads the atom and bond
     * index arrays for each ring; the bond arrays line up with sssr by ring index.
     */
    private void getSssr() {
        CallbackIface callbackIface = (CallbackIface) MarvinModule.load("SSSR",
                null);
        callbackIface.callback("setGraph", mol.smol());
        callbackIface.callback("startRingSearch", new Boolean(false));
        sssr = ((int[][]) callbackIface.callback("getSSSR", null));
        sssrBonds = ((int[][]) callbackIface.callback(
                "getSSSRBondIndexes",
                null));

        // The level check keeps the dump string from being built unless finest logging is enabled.
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("sssr: " + dumpIntIntArray(sssr));
        }
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("sssrBonds: " + dumpIntIntArray(sssrBonds));
        }

    }

    private static String dumpIntIntArray(int[][] i) {
        StringBuffer sb = new StringBuffer();
        for (int[] ii : i) {
            sb.append("\n");
            sb.append(Arrays.toString(ii));
        }
        return sb.toString();
    }

    public int[][] getRings() {
        if (rings == null) {
            findFusedRings();
        }
        return rings;
    }

    public int[] getRingTypes() {
        if (rings == null) {
            findFusedRings();
        }
        return ringTypes;
    }

    public int getRingIndex(int i) {
        if (rings == null) {
            findFusedRings();
        }
        return ringIndex[i];
    }

    public int[] getRing(int i) {
        if (rings == null) {
            findFusedRings();
        }
        return rings[i];
    }

    /**
     * Keeps the neighbours that lie in any ring system or are hydrogen; it reads ringIndex, which
     * stays -1 until findFusedRings has run.
     */
    public int[] getHgMappableNeighbours(int atomIndex) {

        IntVector res = new IntVector();
        MolAtom ma = mol.getAtom(atomIndex);

        for (int i = 0; i < ma.getBondCount(); ++i) {
            int index = mol.indexOf(ma.getLigand(i));
            if (ringIndex[index] >= 0
                    || mol.getAtom(index).getAtno() == 1) {
                res.add(index);
            }
        }
        return res.toArray();
    }

    public int[] getNeighbours(int atomIndex) {

        IntVector res = new IntVector();
        MolAtom ma = mol.getAtom(atomIndex);

        for (int i = 0; i < ma.getBondCount(); ++i) {
            int index = mol.indexOf(ma.getLigand(i));
            res.add(index);
        }
        return res.toArray();
    }

    /**
     * implements HomologyPropertyStructureClassifier
     */
    public int[] getMatchableAtoms(int ringnum) {
        return rings[ringnum];
    }

    /**
     * implements HomologyPropertyStructureClassifier
     */
    public int getQuantityOfAtomType(int ringnum, int atype) {
        // Hydrogen is counted as hydrogen neighbours of the system's ring atoms rather than from
        // ringAtomType.
        if (atype == 1) {
            int sized4hs = 0;
            for (int rat : rings[ringnum]) {
                for (int h : getHgMappableNeighbours(rat)) {
                    if (mol.getAtom(h).getAtno() == 1) {
                        sized4hs++;
                    }
                }
            }
            return sized4hs;
        } else {
            return ringAtomType[ringnum][atype];
        }
    }

    /**
     * implements HomologyPropertyStructureClassifier
     */
    public int getAtNoOfAtom(int ratom) {
        return mol.getAtom(ratom).getAtno();
    }

    public int getIsotopeOfAtom(int ratom) {
        return mol.getAtom(ratom).getMassno();
    }

    /**
     * implements HomologyPropertyStructureClassifier
     */
    public int getNumberOfRingAtoms(int ringNum) {
        return rings[ringNum].length;
    }

    /**
     * implements HomologyPropertyStructureClassifier
     */
    public int getNumberOfRings(int ringnum) {
        // Returns the number of SSSR rings in the system, not the number of its atoms.
        return sysSssrInd[ringnum].length;
    }

    /**
     * implements HomologyPropertyStructureClassifier
     */
    public int getQuantityOfBonds(int ringnum, int btype) {
        // A bond is counted once even when it belongs to two fused member rings; the value
        // returned by getAdditionalBondsFromAromatic is then added.
        IntVector uniqbonds = new IntVector();
        for (int member : sysSssrInd[ringnum]) {
            for (int bond : sssrBonds[member]) {
                if (mol.getBond(bond).getType() == btype) {
                    if (!uniqbonds.contains(bond)) {
                        uniqbonds.add(bond);
                    }
                }
            }
        }
        return uniqbonds.size()
                + HomologyConversionUtil.getAdditionalBondsFromAromatic(ringnum,
                        btype,
                        this);
    }

     /**
     * implements HomologyPropertyStructureClassifier
     */
    public int[] getAttachAtoms(int ringnum) {
        // A ring atom is added once for each neighbour that is neither a ring-system atom nor
        // hydrogen. Example: a ring atom bonded to two ring atoms and one chain carbon has 2
        // mappable neighbours out of 3, so it is added once.
        IntVector ret = new IntVector();
        for (int ratom : rings[ringnum]){
            int hgMapNeigh = getHgMappableNeighbours(ratom).length;
            int norm = getNeighbours(ratom).length;
            for (int i = hgMapNeigh; i<norm; ++i){
                ret.add(ratom);
            }
        }
        return ret.toArray();
    }

  
}
