/*
 * Finds the ring descriptor and atom numbering of an all-carbon polycyclic part and writes it as a
 * cyclo[...] name. recognize tries each ring from getMainRings as the main ring, each best main
 * bridge on that ring, and each allowed start and direction of numbering. For each of these it
 * picks secondary bridges one at a time, and addResult keeps only the results that compareResults
 * ranks best. The work runs on a clone m: each placed ring or bridge is stripped from m while its
 * atoms join border. Backup and backtrack restore m, lastAtom and border, so every alternative
 * starts from the same state. Each result pairs the descriptor (three main counts, then a count
 * and two locants per secondary bridge) with a per-atom numbering array.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.marvin.modules.FindAllRings;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;

public class CarbonBridgedRingSystem extends SimplePart {
    /**
     * Working copy of originalMolecule. extendBorder strips each placed path from it, so the later
     * longestBridges searches run only on what remains.
     */
    private Molecule m;
    /**
     * Ends of the current main bridge. recognize swaps them so that head1 is the end whose
     * Util.distance to head2 is the larger one.
     */
    private int head1 = -1;
    private int head2 = -1;
    /**
     * Last locant given out. generateMainNumberings leaves it at backbone length plus main-bridge
     * interior, and addNumber keeps counting from there.
     */
    private int lastAtom;
    /**
     * Atoms already placed in the main ring or in any bridge.
     */
    BitSet border = new BitSet();
    private GraphUtil graphUtil = new GraphUtil(60000000);

    private static boolean debug = false;

    @Override
    int compareSeniority(Part o) {
        // Ranks two parts by the first descriptor each one keeps, so o must also be a
        // CarbonBridgedRingSystem.
        int[][][] p1 = recognize();
        int[][][] p2 = ((CarbonBridgedRingSystem) o).recognize();
        return Util.pointToPointComparison(p1[0][0], p2[0][0]);
    }

    /**
     * Snapshot taken before an alternative is tried. m and border are cloned so later edits leave
     * the snapshot intact.
     */
    private class Backup {
        Molecule m = (Molecule) CarbonBridgedRingSystem.this.m.clone();
        int lastAtom = CarbonBridgedRingSystem.this.lastAtom;
        BitSet border = (BitSet) CarbonBridgedRingSystem.this.border.clone();
    }

    /**
     * Restores the snapshot. Numbering arrays are not part of Backup, so numbers written into them
     * stay.
     */
    private void backtrack(Backup b) {
        m = b.m;
        lastAtom = b.lastAtom;
        border = b.border;
    }

    int getRingCount() {
        return originalMolecule.getSSSR().length;
    }

    @Override
    String nameDescriptor(int[] mainInfo, int[] secInfo, boolean onlyCount,
                          boolean chainName) {
        // Builds the multiplier for the ring count, then "cyclo[" and the three main counts. For
        // example, {4,3,1} gives cyclo[4.3.1].
        StringBuffer sb = new StringBuffer();
        sb.append(Chem.multiplier(getRingCount()));
        sb.append("cyclo[");
        sb.append(mainInfo[0]).append('.');
        sb.append(mainInfo[1]).append('.');
        sb.append(mainInfo[2]);

        // From index 3 on, each triple is one secondary bridge: its atom count, then the two
        // locants it joins. For example, {0,2,5} gives .0^{2,5}, or superscripts when
        // Options.unicode is set.
        for (int i = 3; i < mainInfo.length; i += 3) {
            sb.append('.').append(mainInfo[i]);

            if (Options.unicode) {
                sb.append(Util.unicodeSuperscriptNumber(mainInfo[i + 1]))
                        .append(',')
                        .append(Util.unicodeSuperscriptNumber(mainInfo[i + 2]));
            } else {
                sb.append("^{").append(mainInfo[i + 1]).append(',')
                        .append(mainInfo[i + 2]).append('}');
            }
        }

        sb.append(']');

        if (!chainName) {
            // The carbon chain name is sized by the part's total atom count and is left out when
            // chainName is set.
            sb.append(Chem.carbonChainName(originalMolecule.getAtomCount()));
        }

        return sb.toString();
    }

    @Override
    int[][][] recognize() {
        int[][] coreRings = getMainRings();

        ArrayList r = new ArrayList();

        // Every main ring is tried, from last to first. All of them feed one shared list, so only
        // the best-ranked results across all rings survive.
        int i = coreRings.length;
        while (--i >= 0) {
            recognize(coreRings[i], r);
        }

        return Util.intArrayArrayArray(r);
    }

    int[][] getMainRings() {
        FindAllRings fr = new FindAllRings(originalMolecule);
        fr.startRingSearch(0, false, 600, 5, true);
        return fr.getRings();
    }

    /**
     * A negative result means r1 is preferred and a null ranks last. The first key is r[0]-r[1],
     * the gap between the two main-ring branches, smaller first. Then fewer dependent bridges
     * wins, then Util.orderedComparison, then Util.pointToPointComparison. For example, {5,3,0}
     * against {4,4,0} gives gaps 2 and 0, so the result is 1.
     */
    int compareResults(int[] r1, int[] r2) {
        if (r1 == null) {
            return 1;
        }
        if (r2 == null) {
            return -1;
        }

        int r1len = r1[0] - r1[1];
        int r2len = r2[0] - r2[1];

        if (r1len < r2len) {
            return -1;
        }
        if (r2len < r1len) {
            return 1;
        }

        int r1db = numberOfDependentBridges(r1);
        int r2db = numberOfDependentBridges(r2);

        if (r1db < r2db) {
            return -1;
        }
        if (r2db < r1db) {
            return 1;
        }

        int vc = Util.orderedComparison(r1, r2);
        if (vc != 0) {
            return vc;
        }
        vc = Util.pointToPointComparison(r1, r2);
        if (vc != 0) {
            return vc;
        }
        return 0;
    }

    int numberOfDependentBridges(int[] result) {
        int res = 0;
        int i = 3;

        // Atoms of the main bicycle: the two branches, the main-bridge interior and the two heads.
        // For {4,3,1,...} this is 10.
        int mainLen = result[0] + result[1] + result[2] + 2;

        // Counts secondary bridges whose higher locant lies beyond the main bicycle. For example,
        // {4,3,1,1,2,11} gives 11 > 10, so the count is 1.
        while (i < result.length) {
            if (result[i + 2] > mainLen) {
                res++;
            }
            i += 3;
        }

        return res;
    }

    /**
     * results always holds mutually tied best entries. A result ranked equal to the first entry is
     * appended, a better one replaces the whole list, and a worse one is dropped.
     */
    void addResult(int result[][], ArrayList results) {
        if (results.size() == 0) {
            results.add(result);
        } else {
            int[][] first = (int[][]) results.get(0);
            if (debug) {
                System.out.println("Comparing " + Util.print(result[0]) + " to " + Util.print(first[0]));
            }
            int vc = compareResults(first[0], result[0]);
            if (vc == 0) {
                results.add(result);
            } else if (vc > 0) {
                results.clear();
                results.add(result);                
            }
        }
    }

    void recognize(int[] backbone, ArrayList results) {
        // Every backbone starts from a fresh clone and an empty border. Only the backbone is
        // placed before the bridge search.
        m = (Molecule) originalMolecule.clone();
        border = new BitSet();

        extendBorder(backbone, true);

        int[][] mainBridges = getMainBridgeCandidates(backbone);
        // When no main bridge is found, the ring alone is recorded: its size as the descriptor and
        // no numbering. This entry bypasses addResult.
        if (mainBridges == null) {
            results.add(new int[][]{new int[]{backbone.length}, null});
            return;
        }

        for (int i = 0; i < mainBridges.length; i++) {
            // The backup is taken after the backbone is placed, so every candidate bridge starts
            // with only the main ring removed.
            Backup b = new Backup();
            recognize(backbone, mainBridges[i], results);
            backtrack(b);
        }
    }

    void recognize(int[] backbone, int[] mainBridge, ArrayList results) {

        head1 = mainBridge[0];
        head2 = mainBridge[mainBridge.length - 1];

        // len1 and len2 are Util.distance taken head1→head2 and head2→head1 over the backbone.
        // After the swap, len1 >= len2, so compareResults' gap r[0]-r[1] is never negative.
        int len1 = Util.distance(head1, head2, backbone);
        int len2 = Util.distance(head2, head1, backbone);

        if (len2 > len1) {
            int tmp = len1;
            len1 = len2;
            len2 = tmp;

            tmp = head1;
            head1 = head2;
            head2 = tmp;
        }

        // The main bridge joins border before any numbering, so secondary bridge searches can end
        // on its atoms.
        extendBorder(mainBridge, false);

        /*
           4 configs:
           1-n,len1+1-*
           n-1,len1+1-*
           1-n,len2+1-*
           n-l,len2+1-*
        */

        int[][] mainNumberings =
                generateMainNumberings(backbone, mainBridge,
                        m.getAtomCount(), len1, len2);
        if (debug) {
            System.out.println("Main bridge: " + Util.print(mainBridge));
            System.out.println("Heads: " + head1 + "-" + head2);
        }

        for (int i = 0; i < mainNumberings.length; i++) {
            Backup b = new Backup();

            IntVector vc = new IntVector();

            vc.add(len1);
            vc.add(len2);
            // The main-bridge count excludes its two heads, which are already backbone atoms.
            vc.add(mainBridge.length - 2);
            findSecondaryBridges(vc, mainNumberings[i]);
            if (debug) {
                System.out.println("Candidate for numbering " + i + ": " + Util.print(vc.toArray()));
            }
            // The numbering array was filled in place by findSecondaryBridges and is stored as the
            // second element of the result.
            addResult(new int[][]{vc.toArray(), mainNumberings[i]}, results);

            backtrack(b);
        }
    }

    /**
     * Picks secondary bridges greedily. First come independent ones, found against the border as
     * it stood before this call. Dependent ones follow, which may end on atoms of earlier
     * secondary bridges. Each pick appends its triple to vc. Each phase is numbered as a block
     * after its picks.
     */
    private void findSecondaryBridges(IntVector vc, final int[] mainNumbering) {
        final boolean[] independent = new boolean[]{true};
        Comparator finder = new Comparator() {

            public int compare(Object oo1, Object oo2) {
                int[] o1 = (int[]) oo1;
                int[] o2 = (int[]) oo2;
                // Only the independent phase prefers longer bridges. The dependent phase ranks by
                // locants alone.
                if (independent[0]) {
                    long lendiff = o2.length - o1.length;
                    if (lendiff != 0) {
                        return (int) lendiff;
                    }
                }
                long ld = locantsLowHigh(o1, mainNumbering) -
                        locantsLowHigh(o2, mainNumbering);

                if (debug) {
                }
                if (ld < 0) {
                    return -1;
                }
                if (ld > 0) {
                    return 1;
                }

                // Exact ties are broken at random, so among equal keys the pick is not fixed.
                return Util.randomBoolean() ? -1 : 1;
            }
        };

        // Frozen copy of the border, taken before any secondary bridge. border itself grows with
        // each addBridge.
        BitSet tmpBorder = (BitSet) border.clone();
        ArrayList bridges = new ArrayList();

        int[][] longestBridges;
        // Repeats until longestBridges returns an empty array. Each addBridge strips the chosen
        // bridge from m.
        while ((longestBridges = graphUtil.longestBridges(m, tmpBorder, border))
                .length != 0) {
            Arrays.sort(longestBridges, finder);

            if (debug) {
                System.out.println("Independent secondary bridges:" +
                        Util.print(longestBridges));
            }

            int[] chosenBridge = longestBridges[0];
            bridges.add(chosenBridge);
            addBridge(chosenBridge, vc, mainNumbering);
        }
        // Locants for independent bridge atoms are given only after all independent picks. Their
        // choice therefore rests on main-bicycle locants.
        performNumberingOfSecondaryBridges(bridges, mainNumbering);

        // dependent bridges
        independent[0] = false;

        // The list is reused for the dependent phase.
        bridges.clear();

        while ((longestBridges = graphUtil.longestBridges(m, border, null))
                .length != 0) {
            if (debug) {
                System.out.println("Dependent secondary bridges:" +
                        Util.print(longestBridges));
            }
            Arrays.sort(longestBridges, finder);

            int[] chosenBridge = longestBridges[0];
            bridges.add(chosenBridge);
            addBridge(chosenBridge, vc, mainNumbering);
        }

        performNumberingOfSecondaryBridges(bridges, mainNumbering);
    }

    private int[][] generateMainNumberings(int[] backbone, int[] mainBridge,
                                           int atomCount, int len1, int len2) {
        // Two numberings are built when the branches differ and four when they tie, one row per
        // atom of the molecule.
        int[][] mainNumberings =
                new int[(len1 == len2) ? 4 : 2][atomCount];

        // clear
        for (int i = 0; i < mainNumberings.length; i++) {
            for (int j = 0; j < atomCount; j++) {
                mainNumberings[i][j] = 0;
            }
        }

        int head1Ind = Util.indexOf(head1, backbone);
        int head2Ind = Util.indexOf(head2, backbone);

        int bbCount = backbone.length;

        lastAtom = 0;
        // Numbering 0 starts at head1 and steps forward through the backbone array, wrapping by
        // modulo.
        for (int i = 0; i < backbone.length; i++) {
            mainNumberings[0][backbone[(head1Ind + i) % bbCount]] =
                    ++lastAtom;
        }

        lastAtom = 0;
        // Numbering 1 starts at head2 and steps backward. Adding bbCount keeps the index
        // non-negative.
        for (int i = 0; i < backbone.length; i++) {
            mainNumberings[1][backbone[(head2Ind + bbCount - i) % bbCount]] =
                    ++lastAtom;
        }

        // With equal branches, numberings 2 and 3 take the opposite directions from the same
        // heads.
        if (len1 == len2) {
            lastAtom = 0;
            for (int i = 0; i < backbone.length; i++) {
                mainNumberings[2][backbone[(head1Ind + bbCount - i) % bbCount]] =
                        ++lastAtom;
            }

            lastAtom = 0;
            for (int i = 0; i < backbone.length; i++) {
                mainNumberings[3][backbone[(head2Ind + i) % bbCount]] =
                        ++lastAtom;
            }
        }

        // tmpLast equals backbone length. The main bridge is numbered from here in every row.
        int tmpLast = lastAtom;

        for (int i = 0; i < mainNumberings.length; i++) {
            lastAtom = tmpLast;
            // The main bridge is numbered from the end next to locant 1. For example, with an
            // 8-atom ring and bridge [a,x,y,b] where a is 1, x gets 9 and y gets 10. If b is 1, y
            // gets 9 and x gets 10.
            if (mainNumberings[i][mainBridge[0]] == 1) {
                for (int j = 1; j < mainBridge.length - 1; j++) {
                    mainNumberings[i][mainBridge[j]] = ++lastAtom;
                }
            } else {
                for (int j = mainBridge.length - 1; --j >= 1;) {
                    mainNumberings[i][mainBridge[j]] = ++lastAtom;
                }
            }
        }

        if (debug) {
            System.out.println("Main Numberings: " + Util.print(mainNumberings));
        }

        return mainNumberings;
    }

    /**
     * Places a path: its atoms join border and Util.removePath strips it from m. For a ring, the
     * closing bond between its last and first atom is also removed.
     */
    private void extendBorder(int[] p, boolean ring) {
        Util.addAll(p, border);
        Util.removePath(m, p);
        if (ring) {
            Util.removeBond(m, p[0], p[p.length - 1]);
        }
    }

    private void performNumberingOfSecondaryBridges(ArrayList bridges,
                                                    final int[] mainNumbering) {

        // Bridges are sorted by their higher end locant, higher first, then by the lower end.
        // Longer bridges come next, then a random tie-break. locantsHighLow packs both ends into
        // one long so a single subtraction compares them.
        int[][] bridgeArray = (int[][]) bridges.toArray(new int[bridges.size()][]);
        Arrays.sort(bridgeArray, new Comparator() {
            public int compare(Object oo1, Object oo2) {
                int[] o1 = (int[]) oo1;
                int[] o2 = (int[]) oo2;

                long ld = locantsHighLow(o2, mainNumbering) -
                        locantsHighLow(o1, mainNumbering);
                if (ld != 0) {
                    return ld < 0 ? -1 : 1;
                }

                long lendiff = o2.length - o1.length;
                if (lendiff != 0) {
                    return (int) lendiff;
                }
                return Util.randomBoolean() ? -1 : 1;
            }
        });

        for (int i = 0; i < bridgeArray.length; i++) {
            int[] o = bridgeArray[i];

            // Interior atoms are numbered starting beside the higher-numbered end. For example,
            // bridge [p,x,y,q] with p=7 and q=3 numbers x before y.
            if (mainNumbering[o[0]] > mainNumbering[o[o.length - 1]]) {
                for (int j = 1; j < o.length - 1; j++) {
                    addNumber(o[j], mainNumbering);
                }
            } else {
                for (int j = o.length - 1; --j >= 1;) {
                    addNumber(o[j], mainNumbering);
                }
            }
        }
    }

    /**
     * Writes the next locant into the shared numbering and advances lastAtom.
     */
    private void addNumber(int atom, int[] numbering) {
        numbering[atom] = ++lastAtom;
    }

    /**
     * Appends the triple (interior count, lower locant, higher locant) and then places the bridge.
     * Ends must already be numbered, which holds because they lie on border.
     */
    private void addBridge(int[] o, IntVector res, int[] mainNumbering) {

        int leftEnd = mainNumbering[o[0]];
        int rightEnd = mainNumbering[o[o.length - 1]];
        if (rightEnd < leftEnd) {
            int tmp = leftEnd;
            leftEnd = rightEnd;
            rightEnd = tmp;
        }

        res.add(o.length - 2);
        res.add(leftEnd);
        res.add(rightEnd);

        if (debug) {
            System.out.println("Numbering: " + Util.print(mainNumbering));
        }

        extendBorder(o, false);
    }

    /**
     * Longest bridges between border atoms, ranked longer first and then by smaller balance.
     * Util.smallestMembers keeps those ranked first.
     */
    private int[][] getMainBridgeCandidates(int[] backbone) {
        int[][] bridges = graphUtil.longestBridges(m, border, null);
        final int[] bb = backbone;

        Comparator mainB = new Comparator() {

            public int compare(Object oo1, Object oo2) {
                int[] o1 = (int[]) oo1;
                int[] o2 = (int[]) oo2;
                int vc = o2.length - o1.length;
                if (vc != 0) {
                    return vc;
                }
                vc = balance(o1) - balance(o2);
                if (vc != 0) {
                    return vc;
                }
                return 0;
            }

            // The difference between the two backbone distances between the bridge ends. For
            // example, ends splitting a ring into distances 4 and 2 give 2.
            private int balance(int[] o) {
                int st = o[0];
                int end = o[o.length - 1];
                int len1 = Util.distance(st, end, bb);
                int len2 = Util.distance(end, st, bb);

                return Math.abs(len1 - len2);
            }
        };

        return Util.smallestMembers(bridges, mainB);
    }

    /**
     * Packs the lower end locant into the high 32 bits and the higher one into the low bits. For
     * ends 7 and 2 this gives (2<<32)|7, so comparing longs compares the lower locant first.
     */
    private long locantsLowHigh(int[] o, int[] mainNumbering) {
        long sh = mainNumbering[o[0]];
        long sh2 = mainNumbering[o[o.length - 1]];
        if (sh2 < sh) {
            long tmp = sh2;
            sh2 = sh;
            sh = tmp;
        }
        return (sh << 32) | sh2;
    }

    /**
     * Mirror of locantsLowHigh with the higher locant in the top bits. Ends 3 and 7 give
     * (7<<32)|3.
     */
    private long locantsHighLow(int[] o, int[] mainNumbering) {
        long sh = mainNumbering[o[0]];
        long sh2 = mainNumbering[o[o.length - 1]];
        if (sh2 > sh) {
            long tmp = sh2;
            sh2 = sh;
            sh = tmp;
        }
        return (sh << 32) | sh2;
    }

    /**
     * Shows the locants of a bridge's first and last atom, for example "3-7".
     */
    String printBridge(int[] o, int[] mainNumbering) {
        return "" + mainNumbering[o[0]] + '-' + mainNumbering[o[o.length - 1]];
    }

    @Override
    int parentSeniority() {
        return 0x50000000; //= 1342177280
    }

    CarbonBridgedRingSystem(Molecule m, int[] atomNos) {
        super(m, atomNos);
    }

    @Override
    boolean cyclic() {
        return true;
    }
}
