/*
 * Finds pairs of smallest rings that together form a bridged bicyclic system. For each substituent
 * on a non-bridgehead ring atom, it records whether the substituent points toward the high bridge
 * or the low bridge, or is marked wavy, and keys the result by the substituent's atom index.
 * calculateDescriptors drives the work: it rebuilds the ring-pair list, splits each pair into two
 * bridgeheads and three bridges, and measures bridge centres relative to the bridgehead midpoint.
 * It then classifies substituents from 3D plane sides or from 2D angles and wedges, while
 * structures below two dimensions only copy descriptors already stored on atoms. getDescriptors
 * and getLocalDescriptors read the shared descriptor map, so calculateDescriptors must run first.
 */
package beldetia.calculations;

import beldetia.common.util.IntVector;
import beldetia.core.util.GeomUtil;
import beldetia.marvin.modules.Clean2D;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.DPoint3;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.MoleculeGraph;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.TreeMap;

public class BicycloStereoRecognizer {

    /**
     * Codes handed to BicycloStereoDescriptor and tested in isSameStereoClass; TO_EB is produced
     * only for wavy bonds, before any geometry is looked at.
     */
    private static final int TO_HB = 4;
    private static final int TO_LB = 5;
    private static final int TO_EB = 6;

    /**
     * Graph union of the input; every atom index, ring and coordinate used below refers to this
     * object.
     */
    private MoleculeGraph mol = null;
    /**
     * One bit set per SSSR ring, in the order returned by getSSSR, so the ring indexes kept in
     * BicycloSystem can look the rings up again in evaluateRingSystem.
     */
    private BitSet[] sssrSet = null;
    /**
     * Maps a substituent atom index to every descriptor found for it; several ring atoms or ring
     * systems can append to the same entry.
     */
    private HashMap<Integer,BicycloStereoDescriptor[]> descriptors = null;
    /**
     * Bicyclic ring pairs found by findBicycloRings, evaluated one by one in calculateDescriptors.
     */
    private ArrayList<BicycloSystem> ringSystem = null;



    /**
     * Calculates and saves the bicyclo stereo descriptors on each atom (local descriptors)
     * @param mol
     */
    public void calculateDescriptors(MoleculeGraph mol) {

        // Each call replaces the molecule and the descriptor map, so results of an earlier call
        // are discarded.
        this.mol = mol.getGraphUnion();
        descriptors = new HashMap<Integer, BicycloStereoDescriptor[]>();

        // Input without at least 2D coordinates has no geometry to test, so only descriptors
        // already attached to atoms are collected.
        if(this.mol.getDim() < 2) {
            getDescriptors0D();
            return;
        }
        findBicycloRings();
        if(ringSystem.size() == 0) {
            return;
        }

        int[][] ctab = this.mol.getCtab();
        for(int i=0; i < ringSystem.size(); i++) {
            evaluateRingSystem(ctab, ringSystem.get(i));
        }

    }


    private void findBicycloRings() {

        ringSystem = new ArrayList<BicycloSystem>();
        int atomCount = mol.getAtomCount();

        int[][] sssr = mol.getSSSR();
        int sssrLen = sssr.length;
        sssrSet = getSSSRSet(atomCount, sssr);

        BitSet ring1;

        // Tests every unordered pair of SSSR rings once because j starts at i+1; n rings give
        // n(n-1)/2 checks.
        for (int i=0; i<sssrLen; i++) {
            ring1 = sssrSet[i];
            for(int j=i+1; j<sssrLen; j++) {
                checkRingPair(i, ring1, j, sssrSet[j]);
            }
        }
    }

    private void checkRingPair(int sssrIdx1, BitSet ring1,int sssrIdx2,BitSet ring2) {

        int atomCount = mol.getAtomCount();
        BitSet xorSet = new BitSet(atomCount);
        BitSet andSet = new BitSet(atomCount);

        initSet(xorSet, ring1);
        xorSet.xor(ring2);

        initSet(andSet, ring1);
        andSet.and(ring2);

        // Accepts the pair only when the rings share at least three atoms (two bridgeheads plus at
        // least one shared bridge atom) and fewer than eight atoms lie in just one ring. Example
        // for norbornane: rings {1,2,3,4,7} and {1,4,5,6,7} share {1,4,7}, three atoms, and differ
        // in {2,3,5,6}, four atoms, so they form a system.
        if(andSet.cardinality() > 2 && xorSet.cardinality() < 8) {

            BicycloSystem bicyclo = new BicycloSystem();
            bicyclo.buildingSSSRIdx1 = sssrIdx1;
            bicyclo.buildingSSSRIdx2 = sssrIdx2;

            // The merged ring set, with bridgeheads removed, is what checkLigands scans, so
            // bridgehead substituents never receive descriptors.
            ring1 = setSystemWithoutBridgeHead(ring1, ring2, bicyclo, xorSet, andSet);
            bicyclo.activeRingAtomIdxes = checkLigands(ring1);
            ringSystem.add(bicyclo);
        }
    }

    /**
     * Overwrites set with src's bits, letting both scratch sets start from ring1 before the xor
     * and the and.
     */
    private void initSet(BitSet set, BitSet src) {
        set.clear();
        set.or(src);
    }


    /**
     * Bit i of each set stands for atom index i, so set operations between rings become atom-set
     * operations.
     */
    private static BitSet[] getSSSRSet(int atomCount, int[][] sssr) {
        int sssrLen = sssr.length;
        BitSet[] ringSet = new BitSet[sssrLen];

        for (int arrayIdx = 0; arrayIdx < sssrLen; arrayIdx++) {
            int[] ring = sssr[arrayIdx];
            int len = ring.length;
            BitSet set = new BitSet(atomCount);

            for (int i = 0; i < len; i++) {
                set.set(ring[i]);
            }
            ringSet[arrayIdx] = set;
        }
        return ringSet;
    }



    private BitSet setSystemWithoutBridgeHead(BitSet ringA, BitSet ringB, BicycloSystem bicyclo, BitSet xorSet, BitSet andSet) {


        // merge two ring, excluding bridgeheads
        BitSet mergedSystem = new BitSet();
        mergedSystem.or(ringA);
        mergedSystem.or(ringB);

        int[][] ctab = mol.getCtab();

        int[] conn;
        int bridgeheadCount = 0;
        int aidx, bidx;

        // A shared atom is a bridgehead when at least one neighbour lies in exactly one of the two
        // rings, the xor set. In the norbornane example, atoms 1 and 4 touch 2, 6 and 3, 5 and
        // become bridgeheads, while 7 touches only 1 and 4 and stays a bridge atom.
        for(aidx=andSet.nextSetBit(0); aidx >= 0; aidx=andSet.nextSetBit(aidx+1)) {
            conn = ctab[aidx];
            for(int j=0; j<conn.length; j++) {
                bidx = conn[j];
                if(andSet.get(bidx) || !xorSet.get(bidx)) {
                    continue;
                }
                if(bridgeheadCount > 2) {
                    throw new RuntimeException("More than two bridgehead found");
                }
                mergedSystem.clear(aidx);
                // The first bridgehead found, the lower index, goes to bridgeHead2 and the second
                // to bridgeHead1; the break makes each atom count only once.
                if(bridgeheadCount == 1) {
                    bicyclo.bridgeHead1 = aidx;
                } else {
                    bicyclo.bridgeHead2 = aidx;
                }
                bridgeheadCount++;
                break;
            }
        }
        return mergedSystem;
    }



    private int[] checkLigands(BitSet ringSystem) {

        IntVector activeATOM = new IntVector();
        int aidx, bondC;
        MolAtom a;
        int crossC;

        for(aidx=ringSystem.nextSetBit(0); aidx >= 0; aidx=ringSystem.nextSetBit(aidx+1)) {
            a = mol.getAtom(aidx);
            bondC = a.getBondCount();
            // Atoms with two or fewer bonds have no substituent site, and atoms with five or more
            // bonds are skipped.
            if(bondC <= 2 || bondC >=5) {
                continue;
            }
            int hcount = 0;
            for(int i=0; i< bondC; i++) {
                if(isHydrogen(a.getLigand(i))) {
                    hcount++;
                }
            }
            // Counts non-hydrogen bonds beyond two. Example: 3 bonds with one hydrogen gives 0 and
            // is skipped; 4 bonds with one hydrogen gives 1 and the atom is kept.
            crossC = bondC - 2 - hcount;
            if(crossC > 0) {
                activeATOM.add(aidx);
            }
        }
        return activeATOM.toArray();
    }


    /**
     * evaluates a ring system
     * @param ctab
     * @param system
     */
    private void evaluateRingSystem(int[][] ctab, BicycloSystem system) {

        // Holds, per bridge, the centre of its atoms expressed as a vector from the bridgehead
        // midpoint.
        DPoint3[] bridgecmPoints  = new DPoint3[3];

        int zidx1 = system.buildingSSSRIdx1;
        int zidx2 = system.buildingSSSRIdx2;

        BitSet zset1 = sssrSet[zidx1];
        BitSet zset2 = sssrSet[zidx2];

        int p = system.bridgeHead1;
        int q = system.bridgeHead2;

        BitSet ringSystem = new BitSet();
        ringSystem.or(zset1);
        ringSystem.or(zset2);

        // Index 0 and 1 are the bridges owned by only one ring, index 2 the bridge shared by both,
        // all without bridgeheads.
        BitSet[] bridgeSet = calcBridgeSet(p, q, zset1, zset2);

        DPoint3 pqPoint = calcCM(p, q);

        // minus changes the centre in place, so bridgecmPoints ends up holding vectors from the
        // bridgehead midpoint, which the angle, plane and side tests all assume.
        for (int i = 0; i < bridgeSet.length; i++) {
            bridgecmPoints[i] = calcCM(bridgeSet[i]);
            minus(bridgecmPoints[i], pqPoint);


        }
        // Reorders bridges and centres together so index i of both arrays stays paired;
        // fillBridgeAtoms and the validity checks run after this and see the new order.
        orderBridgesByLength(bridgeSet, bridgecmPoints);


        MolAtom bridgeAtoms[][]= fillBridgeAtoms(bridgeSet);

        boolean[] crossValidator = checkValidBridges(bridgeSet, p, q, bridgecmPoints);
        // Planes are built only for 3D input; in 2D the array holds three null entries, which
        // calculateStereoValue never reads because it uses a plane only outside the 2D case.
        double[][] planes = (mol.getDim() > 2) ? calculatePlaneEquations(bridgecmPoints, pqPoint, p, q) : new double[3][];
        int[] atomactive = system.activeRingAtomIdxes;

        // Every active ring atom is classified against the same bridges, validity flags and
        // planes.
        for(int i=0; i<atomactive.length; i++) {
            int catomidx = atomactive[i];
            calcFromCoords(crossValidator, bridgeAtoms, bridgeSet, bridgecmPoints,  catomidx, ctab[catomidx], ringSystem, planes);
        }
    }

    //calculate plane equations
    private double[][] calculatePlaneEquations(DPoint3[] bridgecmPoints, DPoint3 pqPoint, int p, int q) {
        // Each plane is written as a·x + b·y + c·z + d = 0 in the frame centred on the bridgehead
        // midpoint. It contains the bridgehead vectors and one bridge centre, so it passes through
        // the origin (d = 0) and its normal is the cross product of a bridgehead vector and the
        // bridge centre.
        double[][] planes = new double[bridgecmPoints.length][];

        for (int i = 0; i < planes.length; i++) {
            double a, b, c ,d;

            DPoint3 pm = mol.getAtom(p).getLocation();
            minus(pm, pqPoint);

            DPoint3 qm = mol.getAtom(q).getLocation();
            minus(qm, pqPoint);


            DPoint3 i1m = bridgecmPoints[i];

            double Ddet = determinant(pm, qm, i1m);


            // a, b, c form the cross product pm × i1m. Example: pm=(1,0,0) and i1m=(0,1,0) give
            // (0,0,1), the plane z=0.
            a = pm.y * i1m.z - pm.z * i1m.y;
            b = pm.z * i1m.x - pm.x * i1m.z;
            c = pm.x * i1m.y - pm.y * i1m.x;
            d = 0;

            planes[i] = new double[] { a, b, c, d };
        }
        return planes;
    }

    /**
     * Scalar triple product p1·(p2×p3), the 3×3 determinant with the points as rows; it is zero
     * when the three vectors are coplanar.
     */
    private double determinant(DPoint3 p1, DPoint3 p2, DPoint3 p3) {
        double det;
        det = p1.x * p2.y * p3.z + p1.y * p2.z * p3.x + p1.z * p2.x * p3.y
                - p3.x * p2.y * p1.z - p3.y * p2.z * p1.x - p3.z * p2.x * p1.y;

        return det;
    }

    /**
     * Gives the determinant of the three points with one coordinate column replaced by ones: x for
     * col 0, y for col 1, z for any other value.
     */
    private double determinant(DPoint3 p1, DPoint3 p2, DPoint3 p3, int col) {
        double det;

        if (col == 0) {
            det = p2.y * p3.z + p1.y * p2.z + p1.z * p3.y - p2.y * p1.z
                    - p3.y * p2.z - p3.z * p1.y;
        } else if (col == 1) {
            det = p1.x * p3.z + p2.z * p3.x + p1.z * p2.x - p3.x * p1.z
                    - p2.z * p1.x - p3.z * p2.x;
        } else {
            det = p1.x * p2.y + p1.y * p3.x + p2.x * p3.y - p3.x * p2.y
                    - p3.y * p1.x - p2.x * p1.y;
        }

        return det;
    }

    /**
     * collects descriptors from a 0D structure
     */
    private void getDescriptors0D() {
        // Only atoms that already carry a non-null descriptor array get a map entry, keyed by atom
        // index.
        for (int i = 0; i < mol.getAtomCount(); i++) {

            BicycloStereoDescriptor[] desc = mol.getAtom(i).getBicycloStereo();
            if (desc != null) {
                descriptors.put(i, desc);
            }
        }
    }

    /**
     * checks bridges
     * @param bridgeSet
     * @param a
     * @param b
     * @param b1
     * @return
     */
    private boolean[] checkValidBridges(BitSet[] bridgeSet, int a, int b, DPoint3[] b1) {
        // 3D input treats every bridge as valid, while 2D input needs the geometry or wedge checks
        // below.
        if (mol.getDim() > 2) {
            return new boolean[] {true, true, true };
        } else {
            // When every pair of bridge centre vectors is more than 90° apart, as for three
            // directions 120° apart, all bridges count as valid without looking at wedges.
            if (allAngleLargerThanHalfPI(b1)) {
                return new boolean[] {true, true, true };
            }
            return checkBridgeheadWedges(bridgeSet, b, a, b1);
        }

    }


    private boolean[] checkBridgeheadWedges(BitSet[] bridgeSet, int a1, int a2, DPoint3[] bridgePoints) {
        int[][] conn = mol.getCtab();

        IntVector[] hashp = { new IntVector(), new IntVector(),
                new IntVector() };

        // Both bridgeheads feed the same lists: hashp[0] collects bridges reached by an UP bond
        // and hashp[1] by a DOWN bond; only the second call's result can force the all-false
        // return.
        checkBridgeheadLigands(bridgeSet, hashp, conn[a1], mol.getAtom(a1));


        if (!checkBridgeheadLigands(bridgeSet, hashp, conn[a2], mol.getAtom(a2))) {
            return new boolean[] { false, false, false };
        }

        // With no wedge at all, the bridge outside the pair of centres farthest apart is picked.
        // If no bonds of different bridges cross in the drawing, it is treated as wedged up.
        // Example: when dist12 is largest, bridge 0 is chosen and its bonds are listed first.
        if (hashp[0].size() + hashp[1].size() == 0) {

            // 0-1, 0-2, 1-2
            double dist01 = bridgePoints[0].distance2D(bridgePoints[1]);
            double dist02 = bridgePoints[0].distance2D(bridgePoints[2]);
            double dist12 = bridgePoints[1].distance2D(bridgePoints[2]);

            int bridgeIdx;

            ArrayList<MolBond> b1;
            ArrayList<MolBond> b2;
            ArrayList<MolBond> b3;
            if (dist12 >= dist01 && dist12 >= dist02) {
                bridgeIdx = 0;
                b1 = calculateBridgeBonds(a1, a2, bridgeSet[0]);
                b2 = calculateBridgeBonds(a1, a2, bridgeSet[1]);
                b3 = calculateBridgeBonds(a1, a2, bridgeSet[2]);
            } else if (dist02 >= dist01 && dist02 >= dist12) {
                bridgeIdx = 1;
                b1 = calculateBridgeBonds(a1, a2, bridgeSet[1]);
                b2 = calculateBridgeBonds(a1, a2, bridgeSet[0]);
                b3 = calculateBridgeBonds(a1, a2, bridgeSet[2]);
            } else {
                bridgeIdx = 2;
                b1 = calculateBridgeBonds(a1, a2, bridgeSet[2]);
                b2 = calculateBridgeBonds(a1, a2, bridgeSet[0]);
                b3 = calculateBridgeBonds(a1, a2, bridgeSet[1]);
            }

            if (!(hasCrossingBonds(b1, b2) || hasCrossingBonds(b2, b3) || hasCrossingBonds(
                    b1, b3))) {
                hashp[0].add(bridgeIdx);
            }
        }

        // Bridges with neither wedge go to hashp[2], so afterwards each index 0 to 2 sits in at
        // least one list.
        fillNoWedges(hashp);

        // One up, one down and one plain bridge mean the wedges contradict each other, so no
        // bridge is valid.
        if (hashp[0].size() == 1 && hashp[1].size() == 1 && hashp[2].size() == 1) {
            return new boolean[] { false, false, false }; //opposite wedges
        }

        // Otherwise the first list holding exactly one bridge marks that bridge alone as valid.
        // Its centre vector is overwritten in the caller's array with a1 minus a2, which then
        // serves as CP1 in the 2D test.
        for (int i = 0; i < hashp.length; i++) {
            IntVector tempv = hashp[i];
            if (tempv.size() == 1) {
                boolean[] tmp = { false, false, false };
                tmp[tempv.get(0)] = true;
                bridgePoints[tempv.get(0)] = minus(mol.getAtom(a1), mol.getAtom(a2));
                return tmp;
            }
        }

        // Three unwedged bridges count as all valid; any other mix reaching here, such as all
        // three wedged up, gives none.
        if (hashp[2].size() == 3) {
            return new boolean[] { true, true, true };
        }
        return new boolean[] { false, false, false };

    }



    /**
     * Adds to hashp[2] each bridge index absent from both wedge lists; the indexes 0 to 2 are the
     * three bridges.
     */
    private static void fillNoWedges(IntVector[] hashp) {
        for (int i = 0; i < 3; i++) {
            if (!hashp[0].contains(i) && !hashp[1].contains(i)) {
                hashp[2].add(i);
            }
        }
    }



    /**
     * Maps each neighbour to the bridge containing it and files that bridge under UP or DOWN by
     * the bond's stereo flag, without duplicates. It returns false as soon as one bridge would be
     * both up and down. Neighbours outside all bridges are ignored, and conn[i] must match
     * a.getBond(i).
     */
    private boolean checkBridgeheadLigands(BitSet[] bridgeSet, IntVector[] hashp, int[] conn, MolAtom a) {
        for (int i = 0; i < conn.length; i++) {
            // stereo flags of the bond
            int last = a.getBond(i).getFlags() & MolBond.STEREO1_MASK;
            int setidx = -1;
            int cidx = conn[i];
            if (bridgeSet[0].get(cidx)) {
                setidx = 0;
            } else if (bridgeSet[1].get(cidx)) {
                setidx = 1;
            } else if (bridgeSet[2].get(cidx)) {
                setidx = 2;
            }
            if(setidx < 0) {
                continue;
            }
            if (last == MolBond.UP) {
                if (hashp[1].contains(setidx)) {
                    return false;
                }
                if (!hashp[0].contains(setidx)) {
                    hashp[0].add(setidx);
                }
            } else if (last == MolBond.DOWN) {
                if (hashp[0].contains(setidx)) {
                    return false;
                }
                if (!hashp[1].contains(setidx)) {
                    hashp[1].add(setidx);
                }
            }
        }
        return true;
    }

    private boolean hasCrossingBonds(ArrayList<MolBond> b1, ArrayList<MolBond> b2) {
        for (MolBond eb1 : b1) {
            for (MolBond eb2 : b2) {
                // Pairs sharing an atom are skipped, so bonds meeting at a common atom are never
                // passed to Clean2D.crossing.
                if (!Clean2D.hasCommonAtom(eb1, eb2)) {
                    if (Clean2D.crossing(eb1, eb2)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }



    /**
     * @return all bonds defined by the path from a1, a2, bridgeatoms
     */
    private ArrayList<MolBond> calculateBridgeBonds(int a1, int a2, BitSet bridge) {
        // Room is made for the bridge atoms plus both bridgeheads, so bonds from each bridgehead
        // into the bridge, and a direct bridgehead bond if present, are included.
        MolAtom[] bridgeAtoms = new MolAtom[bridge.cardinality() + 2];
        int aary = 0;
        bridgeAtoms[aary++] = mol.getAtom(a1);
        bridgeAtoms[aary++] = mol.getAtom(a2);
        for (int aidx=bridge.nextSetBit(0); aidx >= 0; aidx=bridge.nextSetBit(aidx+1)) {
            bridgeAtoms[aary++] = mol.getAtom(aidx);
        }

        return getAllBonds(bridgeAtoms);
    }


    /**
     * Returns all bonds between the atoms of the specified atom set
     * @param a
     */
    private static ArrayList<MolBond> getAllBonds(MolAtom[] a) {
        // Checks each unordered atom pair once via getBondTo, so n atoms cost n(n-1)/2 lookups;
        // null or single-atom input returns an empty list.
        ArrayList<MolBond> vect = new ArrayList<MolBond>();
        MolBond b;
        if (a == null || a.length <= 1) {
            return vect;
        }
        for (int i = 0; i < a.length; i++) {
            for (int j = i + 1; j < a.length; j++) {
                b = a[i].getBondTo(a[j]);
                if (b != null) {
                    vect.add(b);
                }
            }
        }
        return vect;
    }

    private static boolean allAngleLargerThanHalfPI(DPoint3[] b1) {
        // Angles are compared in radians against π/2, and a pair at exactly 90° already fails.
        double RAD1_5 = Math.PI / 2;
        DPoint3 center = new DPoint3(0, 0, 0);
        for (int i = 0; i < b1.length; i++) {
            DPoint3 b1i = b1[i];
            for (int j = i + 1; j < b1.length; j++) {
                DPoint3 b1j = b1[j];
                double gamma = GeomUtil.calculateAngle(b1i, b1j, center);
                if (gamma <= RAD1_5) {
                    return false;
                }
            }
        }
        return true;

    }


    /**
     * Atom arrays follow ascending atom index within each bridge; they later become the bridge
     * atom lists of descriptors.
     */
    private MolAtom[][] fillBridgeAtoms(BitSet[] bridgeSet) {
        MolAtom[][] bridgeAtomArray = new MolAtom[bridgeSet.length][];
        for(int i=0; i<bridgeSet.length; i++) {
            BitSet bitset = bridgeSet[i];
            MolAtom array[] = new MolAtom[bitset.cardinality()];
            int idx = 0;
            for(int aidx=bitset.nextSetBit(0); aidx >= 0; aidx=bitset.nextSetBit(aidx+1)) {
                MolAtom a = mol.getAtom(aidx);
                array[idx++] = a;
            }
            bridgeAtomArray[i] = array;
        }
        return bridgeAtomArray;
    }


    /**
     * @return the three bridges as atom sets,
     * without the two bridgehead atoms
     */
    private static BitSet[] calcBridgeSet(int p, int q, BitSet ring1, BitSet ring2) {

        BitSet[] bridgeSet = new BitSet[3];
        bridgeSet[0] = (BitSet) ring1.clone();
        bridgeSet[1] = (BitSet) ring2.clone();
        bridgeSet[2] = new BitSet();

        // The or-then-xor steps leave bridgeSet[0] as ring1 minus ring2 and bridgeSet[1] as ring2
        // minus ring1. For the norbornane rings with bridgeheads 1 and 4 the result is {2,3},
        // {5,6} and {7}.
        bridgeSet[0].or(bridgeSet[1]);
        bridgeSet[1].or(bridgeSet[0]);

        bridgeSet[0].xor(ring2);
        bridgeSet[1].xor(ring1);

        //bridge shared by both rings
        bridgeSet[2].or(ring1);
        bridgeSet[2].and(ring2);
        bridgeSet[2].clear(p);
        bridgeSet[2].clear(q);

        return bridgeSet;
    }

    /**
     * Subtracts in place and changes p; callers rely on this to turn absolute points into vectors.
     */
    private static void minus(DPoint3 p, DPoint3 q) {
        p.x -= q.x;
        p.y -= q.y;
        p.z -= q.z;
    }

    /**
     * Returns a new vector a minus b from atom coordinates, leaving both atoms unchanged.
     */
    private static DPoint3 minus(MolAtom a, MolAtom b) {
        return new DPoint3(a.getX() - b.getX(), a.getY() - b.getY(), a.getZ() - b.getZ());
    }

    /**
     * @param set
     * @return the center of mass in the specified set
     */
    private DPoint3 calcCM(BitSet set) {
        // Plain average with each atom weighted equally; for an empty set k stays 0 and the
        // division yields NaN.
        int k = 0;
        DPoint3 r = new DPoint3();

        for(int aidx=set.nextSetBit(0); aidx >= 0; aidx=set.nextSetBit(aidx+1)) {
            MolAtom a = mol.getAtom(aidx);
            r.x += a.getX();
            r.y += a.getY();
            r.z += a.getZ();
            k++;
        }

        r.x /= k;
        r.y /= k;
        r.z /= k;
        return r;
    }


    private DPoint3 calcCM(int ap, int aq) {
        DPoint3 r = new DPoint3();

        MolAtom a1 = mol.getAtom(ap);
        MolAtom a2 = mol.getAtom(aq);

        r.x = (a1.getX() + a2.getX()) / 2.0;
        r.y = (a1.getY() + a2.getY()) / 2.0;
        r.z = (a1.getZ() + a2.getZ()) / 2.0;
        return r;
    }



    /**
     * Sorts by BitSet.length(), the highest atom index plus one. The TreeMap holds keys in
     * ascending order and they are written back from index 2 downward, so the bridge with the
     * highest atom index lands at index 0. Example: {2,3}, {5,6}, {7} have keys 4, 7, 8 and end up
     * ordered {7}, {5,6}, {2,3}. Disjoint non-empty bridges never share a key.
     */
    private void orderBridgesByLength(BitSet[] bridgeAtoms, DPoint3[] cmpoints) {

        int templength[] = new int[3];

        templength[0] = bridgeAtoms[0].length();
        templength[1] = bridgeAtoms[1].length();
        templength[2] = bridgeAtoms[2].length();


        TreeMap<Integer,Object[]> sortmap = new TreeMap<Integer, Object[]>();

        for(int i=0; i<templength.length; i++) {
            sortmap.put(templength[i], new Object[] {bridgeAtoms[i], cmpoints[i]});
        }

        Collection<Object[]> values = sortmap.values();
        int i=2;
        for(Object[]  o : values) {
            bridgeAtoms[i] = (BitSet) o[0];
            cmpoints[i] = (DPoint3) o[1];
            --i;
        }
    }



    /**
     * Calculates the stereo value for each non-ring, non-hydrogen neighbour
     * of a ring atom and stores the resulting descriptors.
     * @param crossChecker valid bridges
     * @param bridgeList atoms of the bridges
     * @param bridgeSet atom sets of the bridges
     * @param bridgecmPoints bridge center points
     * @param catom the ring atom
     * @param pneighb neighbours of the ring atom
     * @param zSet atoms of the ring system
     * @param planes plane equations
     */
    private void calcFromCoords(boolean[] crossChecker, MolAtom[][] bridgeList, BitSet[] bridgeSet,
                                DPoint3[] bridgecmPoints, int catom, int[] pneighb, BitSet zSet, double[][] planes) {
        boolean cross;
        MolAtom a = mol.getAtom(catom);

        // The index i serves both the neighbour list and a.getBond(i), so the ctab row must list
        // neighbours in the atom's bond order.
        for (int i = 0; i < pneighb.length; i++) {
            int neighb = pneighb[i];
            MolAtom nneighb = mol.getAtom(neighb);

            // Ring-system atoms and hydrogens with mass number 0 get no descriptor; a hydrogen
            // with a nonzero mass number is not excluded here.
            if(zSet.get(neighb) || isHydrogen(nneighb)) {
                continue;
            }

            int flags = a.getBond(i).getFlags();

            cross = (flags & MolBond.STEREO1_MASK) == MolBond.WAVY;

            DPoint3 tempm = minus(nneighb, a);

            MolAtom[] gamma1;
            MolAtom[] gamma2;
            DPoint3 cp1 = null; //for 2D
            DPoint3 cp2 = null;



            int retcode = 0; //stereo code, 0: invalid, //4: high bridge, //5: low bridge, //6: exo bridge



            // The bridge holding the ring atom decides the inputs: its own centre becomes cp1 and
            // another bridge's centre cp2, its validity flag and plane are used, and the other two
            // bridges go into the descriptor as gamma1 and gamma2.
            if (bridgeSet[0].get(catom)) {
                gamma1 = bridgeList[1];
                gamma2 = bridgeList[2];
                cp1 = bridgecmPoints[0];
                cp2 = bridgecmPoints[1];
                retcode = calculateStereoValue(crossChecker[0], cross,  cp1, cp2, tempm, planes[0]);
            } else if (bridgeSet[1].get(catom)) {
                gamma1 = bridgeList[0];
                gamma2 = bridgeList[2];
                cp1 = bridgecmPoints[1];
                cp2 = bridgecmPoints[0];
                retcode = calculateStereoValue(crossChecker[1], cross, cp1, cp2, tempm, planes[1]);
            } else {
                gamma1 = bridgeList[0];
                gamma2 = bridgeList[1];
                cp1 = bridgecmPoints[2];
                cp2 = bridgecmPoints[0];
                retcode = calculateStereoValue(crossChecker[2], cross, cp1, cp2, tempm, planes[2]);
            }

            if (retcode == 0) {
                continue;
            }

            // Descriptors are stored under the substituent's index and appended, so one
            // substituent can gather entries from several ring atoms or systems.
            BicycloStereoDescriptor desc = new BicycloStereoDescriptor(a, retcode, gamma1, gamma2);
            BicycloStereoDescriptor[] oldDesc = descriptors.get(neighb);
            BicycloStereoDescriptor[] newDesc = addStereoDescriptor(desc, oldDesc);
            descriptors.put(neighb, newDesc);
        }
    }

    

    private int calculateStereoValue(boolean crossChecked, boolean cross, DPoint3 cp1, DPoint3 cp2, DPoint3 tempm, double[] plane) {
        // Only exactly two dimensions uses the 2D rule; here that means everything else is 3D with
        // built planes.
        return (mol.getDim() == 2) ? calculateStereoValue2D(crossChecked, cp1, cp2, cross, tempm)
                : calculateStereoValue3D(plane, cross, tempm, cp2);
    }

    private static int calculateStereoValue3D(double[] plane, boolean cross, DPoint3 tempm, DPoint3 cp2) {
        if(cross) {
            return TO_EB;
        }
        // Plane values are not normalised, so only signs count. A substituent vector and
        // other-bridge centre on opposite sides give the low-bridge code; the same side gives the
        // high-bridge code. A value of exactly zero counts as not positive.
        boolean sign1 = distanceFromPlane(tempm, plane) > 0;
        boolean sign2 = distanceFromPlane(cp2, plane) > 0;
        if(sign1 ^ sign2) {
            return TO_LB;
        }
        return TO_HB;
    }

    private static double distanceFromPlane(DPoint3 tempm, double[] plane) {
        return plane[0] * tempm.x + plane[1] * tempm.y + plane[2] * tempm.z + plane[3];
    }


 /* calculate stereo value in 2 dimensional case
  * @param activeBridge is the end atom of the bond bridge active
  * @param CP1  end atom of active bond center point
  * @param CP2  other center point
  * @param cross neighOrMI bond is wedged
  * @param tempm vector for a neighbOrMI
  * @return if return value is:
  *    4:  high bridge
  *    5:  low bridge
  *    6:  exo bridge
  *    0:  invalid
  */
    private int calculateStereoValue2D(boolean activeBridge, DPoint3 CP1, DPoint3 CP2, boolean cross, DPoint3 tempm) {
        // An angle between the substituent vector and CP1 at or below dihTreshold gives 0, as does
        // a non-wavy bond on a bridge not marked valid. Example: CP1=(1,0), tempm=(0,1),
        // CP2=(0,-1) give an angle of π/2. getAngleSign returns -1 and +1, the signs differ, and
        // the result is the low-bridge code.
        double dihTreshold  =  0.17453293;
        int retcode = 0;

        if (cross) {
            retcode = TO_EB;
        } else if (activeBridge) {
            double diheAngle = getAngle(tempm, CP1); //CP1 is end point of active bond

            if (diheAngle > dihTreshold) {
                int sgn1 = getAngleSign(tempm, CP1);
                int sgn2 = getAngleSign(CP2, CP1);

                boolean exo = (sgn1 > 0) ^ (sgn2 > 0);
                if (exo) {
                    retcode = TO_LB;
                } else {
                    retcode = TO_HB;
                }
            }
        }
        return retcode;
    }

    /**
     * adds a descriptor
     * @param desc
     * @param arr
     */
    public static BicycloStereoDescriptor[] addStereoDescriptor(BicycloStereoDescriptor desc, BicycloStereoDescriptor[] arr) {
        BicycloStereoDescriptor[] newarr;
        if (arr == null) {
            newarr = new BicycloStereoDescriptor[] { desc };
        } else {
            int len = arr.length;
            newarr = new BicycloStereoDescriptor[len + 1];
            System.arraycopy(arr, 0, newarr, 0, len);
            newarr[len] = desc;
        }
        return newarr;
    }



 /* Checks if the stereoclass is the same as the
  *  regular stereoclass
  * @param desc
  * @param ranks
  * @return
  */
    public static boolean isSameStereoClass(BicycloStereoDescriptor desc,  int[] ranks) {

        // Wavy descriptors always count as the same class. Otherwise the highest rank among
        // high-bridge atoms is compared with the highest among low-bridge atoms, and ties count as
        // the same. Example: ranks {2,7} against {5} give 7 ≥ 5, so the result is true.
        if (desc.getStereoValue() == TO_EB) {
            return true;
        }
        int[] homeAtomIndexes = desc.getHighBridgeAtomIndexes();
        int[] heteroAtomIndexes = desc.getLowBridgeAtomIndexes();

        int highest = getHighest(homeAtomIndexes, ranks);
        int lowest = getHighest(heteroAtomIndexes, ranks);

        if (highest >= lowest) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * indexAry must be non-empty, since its first element seeds the maximum.
     */
    private static int getHighest(int[] indexAry, int[] ranks) {
        int highest = ranks[indexAry[0]];
        for (int i = 1; i < indexAry.length; i++) {
            int atRank = ranks[indexAry[i]];
            if (atRank > highest) {
                highest = atRank;
            }
        }
        return highest;
    }



    private static boolean isHydrogen(MolAtom a) {
        return (a.getAtno() == 1) && (a.getMassno() == 0);
    }

    /**
     * Returns radians in [0, π] from acos of the normalised dot product; a zero-length vector
     * yields NaN, which fails the threshold test in calculateStereoValue2D.
     */
    private static double getAngle(DPoint3 a, DPoint3 b) {
        return Math.acos((a.x * b.x + a.y * b.y + a.z * b.z)/(getLength(a) * getLength(b)));
    }

    private static int getAngleSign(DPoint3 p1, DPoint3 p2) {
        // Sign of the z component of the cross product p1 × p2, ignoring z inputs: -1, 0 or +1
        // depending on which side of p2's direction p1 lies.
        return (int) Math.signum(p1.x * p2.y - p1.y * p2.x);
    }

    private static double getLength(DPoint3 p) {
        return Math.sqrt(p.x * p.x + p.y * p.y + p.z * p.z);
    }


    /**
     * @return non symmetrical descriptors
     */
    public HashMap<Integer, BicycloStereoDescriptor[]> getDescriptors() {

        // Builds a new map on each call; an atom appears only if at least one of its descriptors
        // survives the symmetry filter.
        HashMap<Integer,BicycloStereoDescriptor[]> masks = new HashMap<Integer,BicycloStereoDescriptor[]>();
        addNonSymmetrical(masks);

        return masks;
    }


    private void addNonSymmetrical(HashMap<Integer,BicycloStereoDescriptor[]> masks) {

        BicycloStereoDescriptor[] descriptors;
        int[] ranks = new int[mol.getAtomCount()];
        // getGrinv fills one rank per atom, and isSymmetric compares bridges by these ranks.
        mol.getGrinv(ranks, 2);

        for(Integer catomidx : this.descriptors.keySet()) {
            descriptors = this.descriptors.get(catomidx);
            ArrayList<BicycloStereoDescriptor> desclist = new ArrayList<BicycloStereoDescriptor>();
            for(int i=0; i<descriptors.length; ++i) {
                BicycloStereoDescriptor desc = descriptors[i];
                if(!isSymmetric(desc, ranks)) {
                    desclist.add(desc);
                }
            }
            if(desclist.size() > 0) {
                BicycloStereoDescriptor[] descarray = new BicycloStereoDescriptor[desclist.size()];
                desclist.toArray(descarray);
                masks.put(catomidx, descarray);
            }
        }
    }

    /**
     * Compares the high- and low-bridge atom lists by the set of ranks they cover, and lists of
     * different length are never symmetric. Example: ranks {3,5} and {5,3} match, so the
     * descriptor is dropped. Repeated ranks collapse, so {3,3} against {3,5} does not match.
     */
    private static boolean isSymmetric(BicycloStereoDescriptor desc, int[] ranks) {

        int[] homeAtomIndexes = desc.getHighBridgeAtomIndexes();
        int[] heteroAtomIndexes = desc.getLowBridgeAtomIndexes();

        if(homeAtomIndexes.length != heteroAtomIndexes.length) {
            return false;
        }
        BitSet homeAtoms = new BitSet();
        BitSet heteroAtoms = new BitSet();

        for(int i=0; i<homeAtomIndexes.length; i++) {
            homeAtoms.set(ranks[homeAtomIndexes[i]]);
        }

        for(int i=0; i<heteroAtomIndexes.length; i++) {
            heteroAtoms.set(ranks[heteroAtomIndexes[i]]);
        }

        return homeAtoms.equals(heteroAtoms);
    }


    public HashMap<Integer,BicycloStereoDescriptor[]> getLocalDescriptors() {
        // Returns the map itself, so changes made by the caller show up in later getDescriptors
        // calls.
        return this.descriptors;
    }


    /**
     * Working record for one ring pair; -1 marks a ring index or bridgehead not yet assigned.
     */
    private class BicycloSystem {
        int buildingSSSRIdx1 = -1;
        int buildingSSSRIdx2 = -1;
        int bridgeHead1 = -1;
        int bridgeHead2 = -1;
        int[] activeRingAtomIdxes = null;
    }

}
