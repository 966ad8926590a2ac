/*
 * Finds R-group query hits in a target molecule. One searcher matches the root structure and a
 * second matches every member of each defined R group. For each root hit, checkRootHit enumerates
 * combinations of member hits assigned to R nodes. On its first call for a root hit it builds each
 * node's valid hits and a pairwise conflict table. It then backtracks over hitCombination until
 * the restH, stereo, exact-graph, s* and occurrence checks pass. The accepted combination stays in
 * hitCombination and lastHit, so the next findNext call resumes at the last node before fetching a
 * new root hit, and setTarget resets all of that state.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.IntVector;
import beldetia.core.util.BondTable;
import beldetia.sss.search.MolSearchOptions;
import beldetia.sss.search.MoleculePropertiesUtil;
import beldetia.sss.search.OccurenceParser;
import beldetia.sss.search.RgSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SimpleSearcher;
import beldetia.sss.search.SimpleSearcherFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

/**
 * R-group searcher that matches the root structure first and then combines the hits of the
 * R-group members found in the target.
 */

public class RgSearchComplex implements RgSearcher {

    /**
     * Supplies the root and full query, the R groups (looked up by id minus one in checkRootHit),
     * the R nodes, s* counts, chirality centers and the search options.
     */
    private RgSearchDescriptor descriptor;

    /**
     * Gives the full query molecule used to lay out the returned hit, and the stereo matching
     * directions for hits of both searchers.
     */
    private RgSearch rgSearch;

    /**
     * Matches each R-group member molecule against the target; initSearcher gives it a copy of the
     * options with subgraph and order-sensitive search switched on.
     */
    private SimpleSearcher ms = null;
    /**
     * Matches the root structure; each of its hits starts a new round of combination enumeration
     * in findNext.
     */
    private SimpleSearcher rootSearch = null;

    /**
     * Taken from the descriptor; initSearcher reapplies searcher options only while its dirty flag
     * is set, then clears the flag.
     */
    private MolSearchOptions searchOptions;
    /**
     * Lazily built bond table of the target for the group-hit counters; setTarget clears it so it
     * is rebuilt for a new molecule.
     */
    private BondTable targetBtab = null;

    /**
     * Set once member hits were computed for the current root hit; findNext clears it with every
     * new root hit, so the member search is repeated per root hit.
     */
    private boolean substituentSearchReady = false;
    /**
     * True while target is the hydrogenized clone; findNext then maps hit indexes past the input's
     * last atom back to the input molecule.
     */
    private boolean targetHydrogenized = false;

    /**
     * The molecule actually searched by the member searcher and by the checks: either input_target
     * or its hydrogenized clone, as chosen by initHydrogenizeTarget.
     */
    private Molecule target = null;
    private Molecule input_target = null;
    /**
     * Hydrogenized clone of input_target, built on first need and kept until setTarget discards
     * it.
     */
    private Molecule targetWithH = null;

    /**
     * Cached atomic numbers of target, indexed by atom, used to skip hydrogens and out-of-range
     * indexes in countGroupHitAtoms.
     */
    private int[] targetAtNo = null;

    /**
     * Per R node, the index of the selected entry in its validHits; -1 means backtracking has not
     * entered that node yet, and the last index on a node with hasDummy is the empty choice.
     */
    int[] hitCombination;

    /**
     * Array order of the R nodes fixes the backtracking level order and the node numbers used in
     * conflicts.
     */
    RgNode[] rgnodes;
    int rnodeCount;

    /**
     * The current root hit; it is kept between findNext calls so further combinations for the same
     * root hit can be returned.
     */
    SearchHit hit = null;
    /**
     * Copy of hit being turned into the result; null tells findNext to fetch a new root hit.
     */
    SearchHit lastHit = null;
    /**
     * When false, checkRootHit rebuilds valid hits and conflicts and starts at level 0; when true
     * it resumes at the last level.
     */
    boolean lastHitInitialized = false;

    /**
     * conflicts[a][b][i][j] is true when valid hit i of node a cannot be combined with valid hit j
     * of node b; backtracking only reads the entries with a below b.
     */
    boolean[][][][] conflicts = null;

    /**
     * rOccurance is adjusted per group as nodes are entered and left; hitBondIndexes holds target
     * bonds covered by the root hit plus the attachment bonds of the selected member hits, as read
     * by checkRestH.
     */
    int[] rOccurance = null;
    HashSet<Integer> hitBondIndexes = null;

    /**
     * Per R node, true when it has at least one real member hit besides the appended empty entry.
     */
    boolean[] hasValidHits = null;
    private int[] excludedTargetAtoms;
    private String licenseEnvironment;


    /**
     * Converts the descriptor's node list to an array and rejects an empty one, since later code
     * indexes the last node directly; initSearcher then binds both searchers to the target.
     */
    public RgSearchComplex(String licenseEnvironment, RgSearch rgSearch, RgSearchDescriptor descriptor, Molecule target, int[] excludedTargetAtoms) {
        this.licenseEnvironment = licenseEnvironment;
        this.rgSearch = rgSearch;
        this.searchOptions = descriptor.searchOptions;
        this.target = target;
        this.input_target = target;

        this.excludedTargetAtoms = excludedTargetAtoms;

        this.descriptor = descriptor;

        this.rgnodes = descriptor.rgnodes.toArray(new RgNode[0]);
        this.rnodeCount = rgnodes.length;
        if (rnodeCount == 0) {
            throw new IllegalArgumentException("Rg molecule with only unused definitions is not supported by rgroup complex search.");
        }

        initSearcher();
    }

    @Override
    public void setTarget(Molecule target, int[] excludedTargetAtoms) {
        this.excludedTargetAtoms = excludedTargetAtoms;

        this.input_target = target;
        this.target = target;
        // These caches are derived from the previous molecule and would give wrong counts if kept.
        targetWithH = null;
        targetBtab = null;
        targetAtNo = null;

        this.substituentSearchReady = false;
        lastHit = null;
        lastHitInitialized = false;

        initHydrogenizeTarget();

        if (rootSearch != null) {
            rootSearch.setTarget(target, excludedTargetAtoms);
        }

    }

    private void searchForSubstituents() throws SearchException {

        // Binds the member searcher to this.target, which may be the hydrogenized clone, so member
        // hit indexes refer to that molecule.
        this.ms.setTarget(target, excludedTargetAtoms);

        // All members are cleared before any searching so each member's group hits are numbered
        // from zero in the same order as its new hits.
        for (int groupIndex = 0; groupIndex < descriptor.maxRGroupId + 1; groupIndex++) {
            RgGroup rg = descriptor.rgroups[groupIndex];
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.members.size(); memberIndex++) {
                    RgMember rm = rg.members.get(memberIndex);
                    rm.clearHits();
                }
            }
        }

        for (int groupIndex = 0; groupIndex < descriptor.maxRGroupId + 1; groupIndex++) {
            RgGroup rg = descriptor.rgroups[groupIndex];
            if (rg != null) {
                for (int memberIndex = 0; memberIndex < rg.members.size(); memberIndex++) {
                    RgMember rm = rg.members.get(memberIndex);
                    Molecule mol = rm.getMolecule();
                    // Each member is searched separately; every hit records its stereo matching
                    // directions and its group hit, in the same order.
                    this.ms.setQuery(mol);

                    SearchHit hit = null;
                    ArrayList<int[]> hitList = new ArrayList<int[]>();
                    ArrayList<Hashtable<String, Boolean>> stereoList = new ArrayList<Hashtable<String, Boolean>>();

                    while ((hit = this.ms.findNextHit()) != null) {
                        hitList.add(hit.getSingleHit());

                        Hashtable<String, Boolean> stereoMatching = rgSearch.getStereoMatchingDirections(this.ms, hit.getSingleHit());
                        stereoList.add(stereoMatching);

                        rm.addGroupHit(hit.getGroupHit());
                    }

                    // Each stored hit is the member's group hit flattened row by row, not the
                    // single hit; for example group hit {{3,7},{4}} becomes {3,7,4}, and hitList
                    // only fixes the count.
                    int[][] hits = new int[hitList.size()][];
                    for (int hitIndex = 0; hitIndex < hitList.size(); hitIndex++) {
                        int[][] mhit = rm.getGroupHit(hitIndex);
                        int count = 0;
                        for (int j = 0; j < mhit.length; j++) {
                            count += mhit[j].length;
                        }

                        int[] lhit = new int[count];
                        count = 0;
                        for (int ghitIndex = 0; ghitIndex < mhit.length; ghitIndex++) {
                            for (int k = 0; k < mhit[ghitIndex].length; k++) {
                                lhit[count++] = mhit[ghitIndex][k];
                            }
                        }

                        hits[hitIndex] = lhit;
                    }

                    // Stereo directions are kept in an array parallel to the flattened hits, so
                    // index j in the stereo list belongs to hit j.
                    Hashtable<String, Boolean>[] stereo = new Hashtable[stereoList.size()];
                    for (int i = 0; i < stereoList.size(); i++) {
                        stereo[i] = stereoList.get(i);
                    }

                    rm.setHitList(hits);
                    rm.setStereoList(stereo);
                }
            }
        }
    }


    /**
     * Returns the next accepted R-group hit, or null when the root searcher has no more hits. Each
     * pass works on a fresh copy of the root hit, lets checkRootHit pick or resume a member
     * combination, and on success rebuilds the hit in full-query atom order with one extra slot
     * per R node. When the combinations for a root hit are used up, lastHit is reset and the loop
     * pulls the next root hit.
     */
    @Override
    public SearchHit findNext() throws SearchException {
        int[][] groupHitOld, groupHitNew;
        while (true) {
            // Only a new root hit resets the member search and the combination state; on
            // resumption the stored hit is reused and enumeration continues after the last
            // returned combination.
            if (lastHit == null) {
                hit = rootSearch.findNextHit();
                substituentSearchReady = false;
                lastHitInitialized = false;
            }

            if (hit == null) {
                return null;
            }

            // Cloning keeps the stored root hit unchanged while the copy's indexes are rewritten
            // below, so later combinations of the same root hit still see target indexes.
            lastHit = new SearchHit(hit.getSingleHit().clone(), hit.getGroupHit().clone());

            int[] singleHitOld = lastHit.getSingleHit();
            groupHitOld = lastHit.getGroupHit();

            int[] singleHitNew = new int[singleHitOld.length + rnodeCount];
            groupHitNew = new int[singleHitOld.length + rnodeCount][];

            // Stereo directions of the root hit are taken before any index rewriting, while the
            // indexes still refer to the searched molecule.
            Hashtable<String, Boolean> hitStereo = rgSearch.getStereoMatchingDirections(rootSearch, singleHitOld);

            if (!substituentSearchReady) {
                searchForSubstituents();
                substituentSearchReady = true;
            }

            // checkRootHit reads the unconverted single hit, since its bond and atom lookups use
            // indexes of the searched molecule.
            if (checkRootHit(lastHit, hitStereo)) {

                // convert hit atom indexes to non-hydrogenized target

                if (targetHydrogenized) {
                    // An index past the input's last atom is treated as an added hydrogen and
                    // replaced by the negated first entry of its connection-table row, e.g. 12
                    // with row {5,...} becomes -5.
                    int maxIndex = input_target.getAtomCount() - 1;
                    for (int hitIndex = 0; hitIndex < singleHitOld.length; hitIndex++) {
                        if (singleHitOld[hitIndex] > maxIndex) {
                            singleHitOld[hitIndex] = -target.getCtab()[singleHitOld[hitIndex]][0];
                            // A first entry of 0 would negate to 0 and look like atom 0, so
                            // Integer.MIN_VALUE marks that case instead.
                            if (singleHitOld[hitIndex] == 0) {
                                singleHitOld[hitIndex] = Integer.MIN_VALUE;
                            }
                        }
                    }
                }

                Molecule query = rgSearch.getQuery();
                int atomCount = query.getAtomCount();

                // handle regular atoms of query

                int hitIndex = 0;
                // Query atoms whose atomic number is 134 take no root hit and get -2147483647;
                // every other atom consumes the next root hit in order, so both sequences must
                // agree in order.
                for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
                    if (query.getAtom(atomIndex).getAtno() != 134) {
                        singleHitNew[atomIndex] = singleHitOld[hitIndex];
                        groupHitNew[atomIndex] = groupHitOld[hitIndex];
                        ++hitIndex;
                    } else {
                        singleHitNew[atomIndex] = -2147483647;
                    }
                }

                // handle R-atoms of query

                for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {

                    // The empty choice of a node with hasDummy gives -1 in both the single hit and
                    // the group hit.
                    if (hitCombination[rnIndex] + 1 == rgnodes[rnIndex].validHitCount && rgnodes[rnIndex].hasDummy) {
                        singleHitNew[rgnodes[rnIndex].idx] = -1;
                        groupHitNew[rgnodes[rnIndex].idx] = new int[] { -1 };
                    } else {
                        // The node's slot gets the member hit atom at the member's primary
                        // attachment index; the group hit lists that atom first and then the other
                        // member atoms in reverse order, e.g. {8,9,10} with attachment index 1
                        // gives {9,10,8}.
                        int[] memberHit = rgnodes[rnIndex].validHits[hitCombination[rnIndex]];
                        RgMember rm = rgnodes[rnIndex].validHitMember[hitCombination[rnIndex]];
                        int index = memberHit[rm.attIndex[0]];
                        singleHitNew[rgnodes[rnIndex].idx] = index;
                        groupHitNew[rgnodes[rnIndex].idx] = new int[rgnodes[rnIndex].validHits[hitCombination[rnIndex]].length];

                        int groupHitIndex = 1;
                        groupHitNew[rgnodes[rnIndex].idx][0] = index;
                        for (int atomIndex = memberHit.length - 1; atomIndex >= 0; atomIndex--) {
                            if (memberHit[atomIndex] != index) {
                                groupHitNew[rgnodes[rnIndex].idx][groupHitIndex++] = memberHit[atomIndex];
                            }
                        }
                    }
                }
                // lastHit stays non-null after return, which is what makes the next call resume
                // this root hit.
                lastHit.setSingleHit(singleHitNew);
                lastHit.setGroupHit(groupHitNew);
                return lastHit;
            }
            // last hit is false positive
            lastHit = null;
        }
    }


    /**
     * Convenience form with no excluded target atoms.
     */
    public void setTarget(Molecule target) {
        setTarget(target, null);
    }


    /**
     * Creates both searchers on first use, marking the options dirty so each new searcher receives
     * them, then binds the root searcher to the target and the root query.
     */
    private void initSearcher() {

        initHydrogenizeTarget();

        if (this.rootSearch == null) {
            this.rootSearch = SimpleSearcherFactory.createAromatizedSearcher();
            this.searchOptions.setDirty(true);
        }

        // The root searcher gets the options as they are, unless the descriptor is not a simple
        // case, in which case a copy with subgraph and order-sensitive search switched on replaces
        // them.
        if (this.searchOptions.isDirty()) {
            this.rootSearch.setSearchOptions(this.searchOptions);
            if (!descriptor.isSimpleCase()) {
                MolSearchOptions mso = new MolSearchOptions(2);
                this.searchOptions.clonecopyOptions(mso);
                mso.setSubgraphSearch(true);
                mso.setOrderSensitiveSearch(true);
                this.rootSearch.setSearchOptions(mso);
            }
        }

        if (this.ms == null) {
            this.ms = SimpleSearcherFactory.createAromatizedSearcher();
            this.searchOptions.setDirty(true);
        }

        // The member searcher always gets its own copy with subgraph and order-sensitive search
        // on, so the shared options object itself is left unchanged.
        if (this.searchOptions.isDirty()) {
            MolSearchOptions mso = new MolSearchOptions(2);
            this.searchOptions.clonecopyOptions(mso);
            mso.setOrderSensitiveSearch(true);
            mso.setSubgraphSearch(true);
            this.ms.setSearchOptions(mso);
        }

        // Clearing the flag on the shared options object stops later calls from reapplying the
        // same options.
        this.searchOptions.setDirty(false);

        rootSearch.setTarget(target, excludedTargetAtoms);
        rootSearch.setQuery(descriptor.root);
    }


    /**
     * Returns true when a member combination for the given root hit passes all checks, leaving it
     * in hitCombination; false when none is left. The first call per root hit builds, per R node,
     * the member hits compatible with the root hit, plus an empty entry, and the pairwise
     * conflicts between nodes. It then enumerates depth first over nodes. Later calls restart at
     * the last node so the next combination is produced.
     */
    private boolean checkRootHit(SearchHit searchHit, Hashtable<String, Boolean> rootStereo) throws SearchException {

        int[] localHit = searchHit.getSingleHit();

        int level;

        if (!lastHitInitialized) {

            lastHitInitialized = true;

            BondTable queryBondTable = descriptor.root.getBondTable();
            BondTable targetBondTable = target.getBondTable();

            ArrayList<int[]> validHits = new ArrayList<int[]>();
            ArrayList<int[]> validHitAtt = new ArrayList<int[]>();
            ArrayList<RgMember> validHitMember = new ArrayList<RgMember>();
            ArrayList<Integer> validHitBondIndex = new ArrayList<Integer>();
            ArrayList<Integer> validHitAttachAtom = new ArrayList<Integer>();

            for (int rgnodeIndex = 0; rgnodeIndex < rnodeCount; rgnodeIndex++) {
                RgNode rgnode = rgnodes[rgnodeIndex];

                validHits.clear();
                validHitAtt.clear();
                validHitMember.clear();
                validHitBondIndex.clear();
                validHitAttachAtom.clear();

                rgnode.validHitIdxInMember.clear();
                rgnode.validHitCount = 0;
                // Each node's valid-hit lists are rebuilt from scratch for this root hit, since
                // attachments depend on which target atoms the root matched.
                int id = rgnode.group;

                int[] attMap = rgnode.atomMap;
                int[] idOnRoot = new int[2];
                int[] attachIndex = new int[2];
                // R groups are looked up by id minus one here, so an id with no defined group
                // raises a SearchException.
                RgGroup rg = descriptor.rgroups[id - 1];
                if (rg == null) {
                    throw new SearchException("Undefined R-group: R" + id);
                }

                // At most a primary and a secondary attachment are resolved: a positive map entry
                // is a root atom id turned into its matched target atom, a negative entry is kept
                // as is and handled later as a link to another R node.
                for (int z = 0; z < rgnode.connections; z++) {
                    int am = attMap[z];
                    if (am == 0) {
                        if (z == 0) {
                            throw new SearchException("Primary attachment point not set.");
                        }
                        throw new SearchException("Secondary attachment point not set.");
                    }

                    if (am > 0) {
                        idOnRoot[z] = RgSearchUtil.getRealId(am, descriptor.root);
                        attachIndex[z] = localHit[idOnRoot[z]];
                    } else {
                        attachIndex[z] = am;
                    }
                }

                ArrayList<RgMember> members = rg.members;

                for (int y = 0; y < members.size(); y++) {
                    RgMember rm = members.get(y);

                    int[] memAtt = rm.attIndex;
                    int bondIndex;
                    int[][] mhits = rm.hitList;
                    if (mhits != null) {

                        bondIndex = 0;
                        l1:
                        for (int j = 0; j < mhits.length; j++) {
                            int[] mhit = mhits[j];

                            // Member hits that share any target atom with the root hit are never
                            // valid for this node.
                            if (!RgSearchUtil.haveCommonNumbers(mhit, localHit)) {

                                // check enhanced stereo

                                if (searchOptions.getStereoSearchType() != 1) {

                                    // Unless the stereo search type is 1, every stereo direction
                                    // of the root hit must appear with the same value in the
                                    // member hit's directions.
                                    Hashtable<String, Boolean> memberStereo = rm.stereoList[j];
                                    if (!checkEnhancedStereo(rootStereo, memberStereo)) {
                                        continue;
                                    }
                                }

                                // check T-R connection

                                int[] catt = new int[rgnode.connections];
                                for (int p = 0; p < rgnode.connections; p++) {
                                    int foundAtt;
                                    int bondType;

                                    int ma = memAtt[p];
                                    // A member with no attachment at a connection the node uses is
                                    // an inconsistent query and aborts the search with an
                                    // exception.
                                    if (ma == -1) {
                                        if (attMap[p] != 0) {
                                            throw new SearchException("An attachment point is not connected.");
                                        }
                                    } else {
                                        foundAtt = mhit[ma];
                                        catt[p] = foundAtt;

                                        // Only connections to root atoms are checked here;
                                        // connections between R nodes are checked after all nodes
                                        // are built, by checkRRConnections.
                                        if (attachIndex[p] >= 0) {
                                            // Negative member atoms, including the
                                            // Integer.MIN_VALUE marker, cannot be bonded to the
                                            // root atom and disqualify the hit.
                                            if (foundAtt < 0 || foundAtt == Integer.MIN_VALUE) {
                                                continue l1;
                                            }
                                            // The target must have a bond between the root atom
                                            // and the member's attachment atom, and its type must
                                            // match the node's query bond type.
                                            bondIndex = targetBondTable.getBondIndex(attachIndex[p], foundAtt);
                                            if (bondIndex < 0) {
                                                continue l1;
                                            }
                                            bondType = target.getBond(bondIndex).getType();
                                            int queryBondType = rgnode.bondType[p];
                                            if (!areMatchingBondTypes(queryBondType, bondType, searchOptions.isExactBondMatching())) {
                                                continue l1;
                                            }

                                            // check T-R CT

                                            if (searchOptions.getStereoSearchType() != 1) {
                                                // Every cis/trans constraint of this connection is
                                                // evaluated on the target from the attachment atom
                                                // and three root atoms, and any mismatch
                                                // disqualifies the hit.
                                                for (int l = 0; l < rgnode.rootCT[p].size(); l++) {
                                                    int[] ct = rgnode.rootCT[p].get(l);

                                                    int node1 = foundAtt;
                                                    int node2 = localHit[RgSearchUtil.getRealId(ct[1], descriptor.root)];
                                                    int node3 = localHit[RgSearchUtil.getRealId(ct[2], descriptor.root)];
                                                    int node4 = localHit[RgSearchUtil.getRealId(ct[3], descriptor.root)];

                                                    int cT = target.getStereo2(node1, node2, node3, node4);

                                                    if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() == 2)) {
                                                        continue l1;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // add valid hit

                                validHits.add(mhit);
                                validHitAtt.add(catt);
                                validHitMember.add(rm);
                                // bondIndex holds the bond found for the last root-attached
                                // connection checked for this hit.
                                validHitBondIndex.add(bondIndex);
                                validHitAttachAtom.add(attachIndex[0]);
                                rgnode.validHitIdxInMember.add(j);
                                rgnode.validHitCount++;
                            }
                        }
                    }
                }
                // An empty entry is appended last to every node as the choice of substituting
                // nothing, so validHitCount is one more than the number of real hits.
                validHits.add(new int[0]);
                rgnode.validHits = validHits.toArray(new int[0][0]);
                validHitAtt.add(new int[2]);
                rgnode.validHitAtt = validHitAtt.toArray(new int[0][0]);
                validHitMember.add(null);
                rgnode.validHitMember = validHitMember.toArray(new RgMember[0]);
                validHitBondIndex.add(-1);
                rgnode.validHitBondIndex = validHitBondIndex.toArray(new Integer[0]);
                validHitAttachAtom.add(-1);
                rgnode.validHitAttachAtom = validHitAttachAtom.toArray(new Integer[0]);
                rgnode.validHitIdxInMember.add(0);

                rgnode.validHitCount++;
            }

            // build 'conflicts' for group mappings
            this.conflicts = new boolean[rnodeCount][rnodeCount][][];
            hasValidHits = new boolean[rnodeCount];
            // A node has real hits when its count exceeds 1, because the empty entry is always
            // included at this point.
            hasValidHits[rnodeCount - 1] = rgnodes[rnodeCount - 1].validHitCount > 1;

            for (int rgIndex = 0; rgIndex < rnodeCount; rgIndex++) {
                rgnodes[rgIndex].hasConflict = false;
            }

            for (int rn1Index = 0; rn1Index < rnodeCount - 1; rn1Index++) {

                // Only nodes up to rnodeCount - 2 are set here; hasValidHits of the last node is
                // set before this loop.
                hasValidHits[rn1Index] = rgnodes[rn1Index].validHitCount > 1;

                for (int rn2Index = rn1Index + 1; rn2Index < rnodeCount; rn2Index++) {

                    // Only real hits are compared in the loops below, since both loop bounds stop
                    // before the empty entry.
                    conflicts[rn1Index][rn2Index] = new boolean[rgnodes[rn1Index].validHitCount][rgnodes[rn2Index].validHitCount];
                    conflicts[rn2Index][rn1Index] = new boolean[rgnodes[rn2Index].validHitCount][rgnodes[rn1Index].validHitCount];

                    for (int hit1Index = 0; hit1Index + 1 < rgnodes[rn1Index].validHitCount; hit1Index++) {

                        int[] hit1 = rgnodes[rn1Index].validHits[hit1Index];

                        for (int hit2Index = 0; hit2Index + 1 < rgnodes[rn2Index].validHitCount; hit2Index++) {

                            // find hit2
                            int[] hit2 = rgnodes[rn2Index].validHits[hit2Index];

                            // check

                            if (RgSearchUtil.haveCommonNumbers(hit1, hit2)
                                || !checkRREnhancedStereo(rgnodes[rn1Index], hit1Index, rgnodes[rn2Index], hit2Index)) {
                                conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                rgnodes[rn1Index].hasConflict = true;
                                rgnodes[rn2Index].hasConflict = true;
                            }
                        }
                    }
                }
            }

            // remove empty valid hits without conflicts

            for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {

                // A node with real hits and no conflicts loses its empty choice by shrinking the
                // count; from here, hitCombination plus one for hasDummy being below validHitCount
                // means a real hit is selected.
                if (!rgnodes[rnIndex].hasConflict && rgnodes[rnIndex].validHitCount > 1) {
                    rgnodes[rnIndex].hasDummy = false;
                    rgnodes[rnIndex].validHitCount--;
                } else {
                    rgnodes[rnIndex].hasDummy = true;
                }
            }

            // Cis/trans constraints between two R nodes and bonds between R nodes add further
            // conflicts in both directions.
            checkRRCT(conflicts, rgnodes, localHit);
            checkRRConnections(conflicts, rgnodes);

            // build bond list
            hitBondIndexes = new HashSet<Integer>();
            // Collects the target bonds matched by each bonded pair of root query atoms;
            // checkRestH compares target bonds against this set.
            for (int fromIndex = 0; fromIndex < localHit.length; fromIndex++) {

                if (localHit[fromIndex] >= 0) {

                    for (int toIndex = fromIndex + 1; toIndex < localHit.length; toIndex++) {

                        if (queryBondTable.getBondIndex(fromIndex, toIndex) >= 0) {

                            hitBondIndexes.add(targetBondTable.getBondIndex(localHit[fromIndex], localHit[toIndex]));
                        }
                    }
                }
            }

            // clear group occurences
            rOccurance = new int[this.descriptor.maxRGroupId + 1];

            // clear attachment groups
            this.hitCombination = new int[rnodeCount];
            // All nodes start unentered, and level 0 begins a fresh enumeration.
            Arrays.fill(this.hitCombination, -1);
            level = 0;
        } else {
            // Resuming at the last node advances it to its next choice, so the combination just
            // returned is not produced again.
            level = rnodeCount - 1;
        }

        boolean finished = false;

        do {
            // Level -1 means every choice of the first node is exhausted, so no further
            // combination exists for this root hit.
            if (level == -1) {
                finished = true;
            } else if (level < rnodeCount) {
                // select next hits
                int selectedIndex = hitCombination[level];

                // Entering a node counts one occurrence for its group; choosing the empty entry,
                // or leaving a node without one, takes it back.
                if (hitCombination[level] == -1) {
                    rOccurance[rgnodes[level].group - 1]++;
                }

                if (hitCombination[level] + 1 < rgnodes[level].validHitCount) {
                    boolean compatible = false;
                    // Advances the node's choice until it is compatible with the choices already
                    // made at every earlier level, as recorded in conflicts.
                    while (hitCombination[level] + 1 < rgnodes[level].validHitCount && !compatible) {

                        compatible = true;
                        hitCombination[level]++;

                        for (int prevLevel = 0; prevLevel < level; prevLevel++) {

                            if (conflicts[prevLevel][level][hitCombination[prevLevel]][hitCombination[level]]) {
                                compatible = false;
                            }
                        }
                        if (hitCombination[level] + 1 == rgnodes[level].validHitCount) {
                            if (rgnodes[level].hasDummy) {
                                rOccurance[rgnodes[level].group - 1]--;
                            }
                        }
                    }
                    if (compatible) {
                        // The previous choice's attachment bond is swapped out of hitBondIndexes
                        // for the new one before descending.
                        if (selectedIndex > -1) {
                            hitBondIndexes.remove(rgnodes[level].validHitBondIndex[selectedIndex]);
                        }
                        selectedIndex = hitCombination[level];
                        hitBondIndexes.add(rgnodes[level].validHitBondIndex[selectedIndex]);
                        level++;
                    }
                } else {
                    // With no choices left the node is reset to unentered and its bond removed,
                    // and the search backs up one level.
                    if (selectedIndex > -1) {
                        hitBondIndexes.remove(rgnodes[level].validHitBondIndex[selectedIndex]);
                    }
                    if (!rgnodes[level].hasDummy) {
                        rOccurance[rgnodes[level].group - 1]--;
                    }
                    hitCombination[level] = -1;
                    --level;
                }
            } else {
                // All nodes hold a choice: the combination is tested, and any failure drops back
                // to the last node so it tries its next choice.
                boolean occsDeps = true;
                boolean fail = false;

                if (!checkRestH(localHit)) {
                    fail = true;
                }

                if (!fail && searchOptions.getStereoSearchType() != 1) {
                    fail = !checkChirality(rootStereo, localHit);
                }

                if (fail) {
                    --level;
                } else {

                    // Without subgraph search, the combined query must have exactly the target's
                    // heavy-atom and bond counts.
                    if (!searchOptions.isSubgraphSearch() && !checkExactGraph(rgnodes, hitCombination, searchHit)) {
                        --level;
                    } else {
                        int[] RHits = new int[descriptor.maxRGroupId + 1];

                        // collect attachment points in target
                        ArrayList<MolAtom> attPointsInTarget = new ArrayList<MolAtom>();
                        // RHits counts per group the nodes with a real hit, and the target atoms
                        // chosen as member attachments are gathered so the s* check can ignore
                        // them.
                        for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {

                            if (hitCombination[rnIndex] + (rgnodes[rnIndex].hasDummy ? 1 : 0) < rgnodes[rnIndex].validHitCount) {

                                RgNode node = rgnodes[rnIndex];
                                RHits[node.group - 1]++;

                                int[] attPoints = node.validHitAtt[hitCombination[rnIndex]];

                                for (int conIndex = 0; conIndex < node.connections; conIndex++) {
                                    int idxTarget = attPoints[conIndex];
                                    attPointsInTarget.add(target.getAtom(idxTarget));
                                }
                            }
                        }

                        // check the substitution count (s*) property
                        if (!checkSstarProperty(localHit, fail, attPointsInTarget)) {
                            fail = true;
                        }

                        if (fail) {
                            --level;
                        } else {
                            if (!checkOccurenceAndDependencies(RHits, hasValidHits)) {
                                occsDeps = false;
                                --level;
                            }

                            if (occsDeps) {
                                // Leaving the loop with finished still false reports success and
                                // keeps hitCombination for resumption.
                                break;
                            }
                        }
                    }
                }
            }
        } while (!finished);

        if (finished) {
            return false;
        }
        return true;
    }

    /**
     * Checks the substitution count (s*) of the root atoms, not counting hydrogens and attachment points.
     * @param localHit
     * @param fail
     * @param attPointsInTarget
     * @return true if satisfies
     */
    private boolean checkSstarProperty(int[] localHit, boolean fail, ArrayList<MolAtom> attPointsInTarget) {
        // if void, we succeed
        for (int sIndex = 0; sIndex < descriptor.sCounts.length && !fail; sIndex++) {
            int count = descriptor.sCounts[sIndex];
            if (count != 0) {
                int indexInQuery = RgSearchUtil.getRealId(sIndex + 1, descriptor.root);
                int tIndex = localHit[indexInQuery];

                MolAtom atom = target.getAtom(tIndex);
                int sCount = 0;
                int ligands = atom.getBondCount();
                for (int y = 0; y < ligands; y++) {
                    MolAtom ligand = atom.getLigand(y);
                    if (ligand.getAtno() != 1 // ignore Hs
                            && !attPointsInTarget.contains(ligand)) {
                        sCount++;
                    }
                }
                if (count != sCount) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * For groups with restH, checks that no extra heavy substituent sits at the attachment site.
     * With a real hit, every non-hydrogen bond of the attachment atom must be in hitBondIndexes.
     * With the empty choice, each root atom bonded to the query R atom may only have hydrogens on
     * bonds outside hitBondIndexes.
     */
    private boolean checkRestH(int[] localHit) {
        for (int rnIndex = 0; rnIndex < rnodeCount; rnIndex++) {
            RgNode rgnode = rgnodes[rnIndex];
            RgGroup rggroup = descriptor.rgroups[rgnode.group - 1];

            if (hitCombination[rnIndex] + (rgnodes[rnIndex].hasDummy ? 1 : 0) < rgnode.validHitCount) {
                // R-group atom not on dummy
                if (rggroup.restH) {

                    // get target atom specified by the valid hit of the R-node
                    int atomIndex = (int)rgnode.validHitAttachAtom[hitCombination[rnIndex]];

                    MolAtom atom = target.getAtom(atomIndex);
                    int bondCount = atom.getBondCount();

                    for (int i = 0; i < bondCount; i++) {
                        MolAtom a = atom.getLigand(i);
                        if (a.getAtno() != 1) {

                            int bondIndex = target.indexOf(atom.getBond(i));

                            if (!hitBondIndexes.contains(bondIndex)) {
                                return false;
                            }
                        }
                    }
                }
            } else {
                // R-group atom on dummy
                if (rggroup.restH) {

                    BondTable targetBondTable = target.getBondTable();
                    MolAtom queryAtom = descriptor.query.getAtom(rgnode.idx);
                    int qcount = queryAtom.getBondCount();

                    for (int i = 0; i < qcount; i++) {
                        MolAtom ligand = queryAtom.getLigand(i);

                        int indexInQuery = descriptor.query.indexOf(ligand);
                        if (indexInQuery >= 0) {
                            int indexInRoot = descriptor.getRootIndexFromQueryIndex(indexInQuery);
                            int targetLigandIndex = localHit[indexInRoot];

                            // Entries of -1 returned for the target atom are skipped; every other
                            // bond either lies in hitBondIndexes or must lead to hydrogen.
                            int[] tbondIndexes = targetBondTable.getBondIndexesToAtom(targetLigandIndex);

                            for (int tbondIndex : tbondIndexes) {
                                if (tbondIndex == -1) {
                                    continue;
                                }
                                if (!hitBondIndexes.contains(tbondIndex)) {
                                    if (target.getBond(tbondIndex).getOtherAtom(target.getAtom(targetLigandIndex)).getAtno() != 1) {
                                        // heavy atom
                                        return false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return true;
    }


    /**
     * Collects the enhanced-stereo outcome of every query chirality center into one map, then
     * requires that map to be contained in the root hit's directions and in the directions of each
     * selected member hit.
     */
    private boolean checkChirality(Hashtable<String, Boolean> rootStereo, int[] localHit) {
        Hashtable<String, Boolean> enhStereoList = new Hashtable<String, Boolean>();
        for (int chiralityCenterIndex = 0; chiralityCenterIndex < descriptor.chirality.size(); chiralityCenterIndex++) {
            if (!checkChiralityCenter(localHit, enhStereoList, chiralityCenterIndex)) {
                return false;
            }
        }

        if (!checkEnhancedStereo(enhStereoList, rootStereo)) {
            return false;
        }

        for (int rgnodeIndex = 0; rgnodeIndex < rnodeCount; rgnodeIndex++) {

            RgNode rgnode = rgnodes[rgnodeIndex];

            if (hitCombination[rgnodeIndex] + (rgnodes[rgnodeIndex].hasDummy ? 1 : 0) < rgnode.validHitCount) {

                int[] rgHit = rgnode.validHits[hitCombination[rgnodeIndex]];
                RgMember member = rgnode.validHitMember[hitCombination[rgnodeIndex]];

                // The member's stereo entry is found by looking up the identical array in its hit
                // list, which works because validHits stores the same array objects as hitList.
                Hashtable<String, Boolean> memberStereo = member.stereoList[Arrays.asList(member.hitList).indexOf(rgHit)];
                if (!checkEnhancedStereo(enhStereoList, memberStereo)) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * Checks one chirality center record: ch[0] is the center's root id, ch[1] to ch[4] its
     * neighbor references, ch[5] to ch[7] values passed to compareChiralities, ch[8] the query
     * stereo group type and ch[9] its group number. Neighbors are mapped to target atoms before
     * parities are compared. Non-absolute results are recorded in enhStereoList by group key.
     */
    private boolean checkChiralityCenter(int[] localHit, Hashtable<String, Boolean> enhStereoList, int k) {
        int rootCenter;
        int[] ch = descriptor.chirality.get(k);
        rootCenter = RgSearchUtil.getRealId(ch[0], descriptor.root);

        int cent = localHit[rootCenter];
        MolAtom targetAtom = target.getAtom(cent);

        int rst = ch[8];

        // stereo group types: 0 none, 1 absolute, 2 or, 3 and
        int tst = targetAtom.getStereoGroupType();
        // A target center without a stereo group counts as absolute when the options or the target
        // declare absolute stereo.
        if (tst == 0 && (searchOptions.isTargetAbsoluteStereo() || target.isAbsStereo())) {
            tst = 1;
        }

        // With differing group types, an absolute query center fails, an OR query center passes
        // only against an absolute target center, and the other types are not rejected here.
        if (rst != tst) {
            if (rst == 1) { // abs center would only match abs targets
                return false;
            } else if (rst == 2) {
                if (tst != 1) { // tst may be an ABS target center with OR molecule
                    return false;
                }
            }
        }

        int[] i = new int[4];

        for (int l = 0; l < 4; l++) {
            int idx = ch[l + 1];
            // Integer.MAX_VALUE references are passed through unchanged; positive ones are root
            // atom ids mapped through the root hit.
            if (idx == Integer.MAX_VALUE) {
                i[l] = idx;
            } else if (idx > 0) {
                i[l] = localHit[RgSearchUtil.getRealId(idx, descriptor.root)];
            } else {
                int prisec = 0;
                // Non-positive references name an R node by negated index, with 1000 subtracted
                // for its secondary attachment; e.g. -1002 means node 2, secondary attachment.
                if (idx <= -1000) { // Attached on secondary att point
                    prisec = 1;
                    idx += 1000;
                }

                if (hitCombination[-idx] == 0) {
                    return true;
                }

                RgNode rn = rgnodes[-idx];
                int[] atts = rn.validHitAtt[hitCombination[-idx]];
                i[l] = atts[prisec];
            }
        }

        int parSign = MolAtom.paritySign(i[0], i[1], i[2], i[3]);

        int par = target.getLocalParity(cent);

        int tAtomStereo = getAtomStereo(target.getAtom(cent), par);

        int qAtomStereo = ch[7];
        int chirality = RgSearchUtil.compareChiralities(ch[5], par, ch[6], parSign, qAtomStereo, tAtomStereo,
                searchOptions.getStereoSearchType() != 1);

        // A result of 2 skips all further checks for this center, 0 rejects it, and an absolute
        // center accepts only 1.
        if (chirality != 2) {
            if (chirality == 0) {
                return false;
            } else if (rst == 1) {
                if (chirality != 1) { // match = ABS match
                    return false;
                }
            } else {

                // Keys are "rel" for no group, or "|" or "&" followed by the group number; e.g.
                // two AND centers of group 1 share key "&1" and must both give result 1 or both
                // give another result.
                String key = "rel";
                switch (rst) {
                    case 0:
                        key = "rel";
                        break;
                    case 2:
                        key = "|";
                        break;
                    case 3:
                        key = "&";
                        break;
                }
                if (rst != 0) {
                    key += ch[9];
                }
                boolean value = chirality == 1;
                // if key is already present in collection it's value will be overwritten and previous value
                // is returned. chirality value MUST be the same as previous two chirality values with same keys
                Object prev = enhStereoList.put(key, value);
                if (prev != null && !prev.equals(value)) {
                    return false;
                }
            }
        }


        return true;
    }


    /**
     * Tests each defined group's count in RHits against its occurrence string. A failing group
     * still passes if no group depending on it passed, and either some group depends on it or it
     * has a dependency itself. It is also rejected when its position in hasValidHit is set.
     * Example: R1 fails its occurrence, R2 depends on R1 and R2 passed, so the combination is
     * rejected.
     */
    private boolean checkOccurenceAndDependencies(int[] RHits, boolean[] hasValidHit) {
        boolean[] passed = new boolean[RHits.length];
        for (int t = 0; t < RHits.length; t++) {
            int num = RHits[t];
            RgGroup rg = descriptor.rgroups[t];
            if (rg == null) {
                continue;
            }
            String ost = rg.occurence;
            OccurenceParser op = new OccurenceParser();
            op.setOccurenceString(ost);
            if (op.test(num)) {
                passed[t] = true;
            }
        }
        for (int t = 0; t < passed.length; t++) {
            if (!passed[t]) {
                RgGroup rg = descriptor.rgroups[t];
                if (rg == null) {
                    continue;
                }
                boolean isDep = false;

                for (int rgroupIndex = 0; rgroupIndex < descriptor.rgroups.length; rgroupIndex++) {

                    RgGroup r = descriptor.rgroups[rgroupIndex];
                    if (r != null) {
                        if (r.dependency == t + 1) {
                            isDep = true;
                            if (passed[rgroupIndex]) {
                                return false;
                            }
                        }
                    }

                }

                int dep = rg.dependency;
                if (!isDep && dep == 0) {
                    return false;
                }

                if (hasValidHit[t]) {
                    return false;
                }
            }
        }
        return true;
    }


    /**
     * True when every key and value of list1 also appears in list2, so an empty list1 always
     * passes; the check is one-way.
     */
    private boolean checkEnhancedStereo(Hashtable<String, Boolean> list1, Hashtable<String, Boolean> list2) {
        return list2.entrySet().containsAll(list1.entrySet());
    }


    /**
     * Builds heavy-atom and non-hydrogen bond counts of the query as assembled from the root and
     * each selected member, including one bond per node connection and the extra atoms and bonds
     * of group hits. These are compared for equality with the target's counts; nodes on their
     * empty choice add nothing.
     */
    private boolean checkExactGraph(RgNode[] rgnodes, int[] hitCombination, SearchHit searchHit) {

        int qatoms = 0;
        int qbonds = 0;

        for (int rgnodeIndex = 0; rgnodeIndex < rgnodes.length; rgnodeIndex++) {

            RgNode rn = rgnodes[rgnodeIndex];

            if (hitCombination[rgnodeIndex] + (rgnodes[rgnodeIndex].hasDummy ? 1 : 0) == rn.validHitCount) {
                continue;
            }

            RgMember rm = rn.validHitMember[hitCombination[rgnodeIndex]];
            qatoms += MoleculePropertiesUtil.getHeavyAtomCount(rm.mol);
            qbonds += rm.mol.getBondCount();
            qbonds -= RgSearchUtil.getHBondCount(rm.mol);

            qbonds += rn.connections;

            ArrayList<IntVector> groupHitAtoms = new ArrayList<IntVector>();
            int hitIdx = rn.validHitIdxInMember.get(hitCombination[rgnodeIndex]);
            qatoms += this.countGroupHitAtoms(rm.getGroupHit(hitIdx), groupHitAtoms);
            qbonds += this.countGroupHitBonds(groupHitAtoms);
        }

        qatoms += MoleculePropertiesUtil.getHeavyAtomCount(descriptor.root);
        qbonds += descriptor.root.getBondCount();
        qbonds -= RgSearchUtil.getHBondCount(descriptor.root);

        ArrayList<IntVector> groupHitAtoms = new ArrayList<IntVector>();
        qatoms += this.countGroupHitAtoms(searchHit.getGroupHit(), groupHitAtoms);
        qbonds += this.countGroupHitBonds(groupHitAtoms);

        int tatoms = MoleculePropertiesUtil.getHeavyAtomCount(target);
        int tbonds = target.getBondCount();
        tbonds -= RgSearchUtil.getHBondCount(target);

        if (qatoms == tatoms && qbonds == tbonds) {
            return true;
        }
        return false;
    }


    /**
     * Adds the group expansions of a hit: for each row with more than one atom, heavy target atoms
     * after the first are counted, and all heavy atoms of the row are stored for bond counting.
     * E.g. row {5,6,7} with 7 a hydrogen adds 1 and stores {5,6}. Both target caches are filled
     * first, even for a null group hit.
     */
    private int countGroupHitAtoms(int[][] groupHit, ArrayList<IntVector> groupHitAtoms) {
        if (targetBtab == null) {
            targetBtab = target.getBondTable();
        }

        if (targetAtNo == null) {
            targetAtNo = new int[target.getAtomCount()];
            int n = target.getAtomCount();
            for (int i = 0; i < n; i++) {
                targetAtNo[i] = target.getAtom(i).getAtno();
            }
        }

        int groupAtomNo = 0;

        if (groupHit == null) {
            return 0;
        }

        for (int[] hitV : groupHit) {
            if (hitV.length > 1) {
                IntVector singleGroupHit = new IntVector();
                for (int i = 0; i < hitV.length; i++) {
                    int hit = hitV[i];
                    // Indexes beyond the target's atom count are skipped rather than looked up.
                    if (hit >= targetAtNo.length) {
                        continue;
                    }
                    if (targetAtNo[hit] > 1) {
                        singleGroupHit.add(hit);
                        if (i > 0) {
                            groupAtomNo += 1;
                        }
                    }
                }
                groupHitAtoms.add(singleGroupHit);
            }
        }

        return groupAtomNo;
    }



    /**
     * Unless the stereo search type is 1, evaluates cis/trans constraints between two R nodes.
     * ct[1] and ct[2] are root atom ids, ct[3] is the other node numbered from 1 and ct[4] selects
     * its primary or secondary attachment. Each pair of hits whose target configuration does not
     * match ct[0] is marked in conflicts in both directions.
     */
    private void checkRRCT(boolean[][][][] conflicts, RgNode[] rgnodes, int[] hit) {
        if (searchOptions.getStereoSearchType() != 1) {

            for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {

                RgNode rgnode1 = rgnodes[rn1Index];

                // A node whose only entry is the empty choice has no real hits to constrain.
                if ((rgnode1.validHitCount == 1) && rgnode1.hasDummy) {
                    continue;
                }

                for (int hit1Index = 0; hit1Index < rgnode1.validHitCount - 1; hit1Index++) {

                    for (int conIndex = 0; conIndex < rgnode1.connections; conIndex++) {
                        for (int ctrelIndex = 0; ctrelIndex < rgnode1.rNodeCT[conIndex].size(); ctrelIndex++) {

                            int[] ct = rgnode1.rNodeCT[conIndex].get(ctrelIndex);
                            int[] atts1 = rgnode1.validHitAtt[hit1Index];

                            int node1 = atts1[conIndex];
                            int node2 = hit[RgSearchUtil.getRealId(ct[1], descriptor.root)];
                            int node3 = hit[RgSearchUtil.getRealId(ct[2], descriptor.root)];
                            int rn2Index = ct[3] - 1;

                            RgNode rgnode2 = rgnodes[rn2Index];

                            if ((rgnode2.validHitCount == 1) && rgnode2.hasDummy) {
                                continue;
                            }

                            for (int hit2Index = 0; hit2Index < rgnode2.validHitCount - 1; hit2Index++) {

                                int[] atts2 = rgnode2.validHitAtt[hit2Index];
                                int otherPriSec = ct[4];
                                int node4 = atts2[otherPriSec];

                                int cT = target.getStereo2(node1, node2, node3, node4);
                                if (!RgSearchUtil.isMatchingCT(ct[0], cT, searchOptions.getStereoSearchType() == 2)) {
                                    conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                    conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Finds the stereo directions of both selected member hits by identity lookup in each member's
     * hit list and requires the first set to be contained in the second; with stereo search type 1
     * every pair passes.
     */
    private boolean checkRREnhancedStereo(RgNode rgnode1, int hit1Index, RgNode rgnode2, int hit2Index) {
        if (searchOptions.getStereoSearchType() == 1) {
            return true;
        }

        int[] hit1 = rgnode1.validHits[hit1Index];
        RgMember rgmember1 = rgnode1.validHitMember[hit1Index];
        int index1 = Arrays.asList(rgmember1.hitList).indexOf(hit1);
        Hashtable<String, Boolean> stereo1 = rgmember1.stereoList[index1];

        int[] hit2 = rgnode2.validHits[hit2Index];
        RgMember rgmember2 = rgnode2.validHitMember[hit2Index];
        int index2 = Arrays.asList(rgmember2.hitList).indexOf(hit2);
        Hashtable<String, Boolean> stereo2 = rgmember2.stereoList[index2];

        return checkEnhancedStereo(stereo1, stereo2);
    }


    /**
     * For each connection of a node that points to another R node (a negative map entry, -2
     * meaning node index 1), finds the other node's connection pointing back. Every pair of real
     * hits whose attachment atoms are not bonded in the target, or whose bond type fails the
     * node's query bond type, is marked as a conflict in both directions.
     */
    private void checkRRConnections(boolean[][][][] conflicts, RgNode[] rgnodes) {

        for (int rn1Index = 0; rn1Index < rgnodes.length; rn1Index++) {

            RgNode rgnode1 = rgnodes[rn1Index];

            if ((rgnode1.validHitCount == 1) && rgnode1.hasDummy) {
                continue;
            }

            for (int con1Index = 0; con1Index < rgnode1.connections; con1Index++) {

                if (rgnode1.atomMap[con1Index] >= 0) {
                    continue;
                }

                for (int hit1Index = 0; hit1Index + 1 < rgnode1.validHitCount; hit1Index++) {
                    int[] att = rgnode1.validHitAtt[hit1Index];
                    int thisConn = att[con1Index];

                    int rn2Index = -rgnode1.atomMap[con1Index] - 1;
                    RgNode rgnode2 = rgnodes[rn2Index];

                    for (int con2Index = 0; con2Index < rgnode2.connections; con2Index++) {

                        if ((rgnode2.atomMap[con2Index] < 0) && rgnode1 == rgnodes[-rgnode2.atomMap[con2Index] - 1]) {

                            for (int hit2Index = 0; hit2Index + 1 < rgnode2.validHitCount; hit2Index++) {

                                int thatConn = rgnode2.validHitAtt[hit2Index][con2Index];

                                int bondIndex = target.getBondTable().getBondIndex(thisConn, thatConn);
                                if (bondIndex < 0) {
                                    conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                    conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                                } else {
                                    int bondType = target.getBond(bondIndex).getType();
                                    int queryBondType = rgnode1.bondType[con1Index];
                                    if (!areMatchingBondTypes(queryBondType, bondType, searchOptions.isExactBondMatching())) {
                                        conflicts[rn1Index][rn2Index][hit1Index][hit2Index] = true;
                                        conflicts[rn2Index][rn1Index][hit2Index][hit1Index] = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Counts, within each stored row of heavy group atoms, the atom pairs bonded in the cached
     * target bond table; e.g. row {5,6} with a bond between 5 and 6 adds 1. countGroupHitAtoms
     * must run first so the table is built.
     */
    private int countGroupHitBonds(ArrayList<IntVector> groupHitAtoms) {
        int groupHitBonds = 0;

        for (IntVector singleGroupHit : groupHitAtoms) {

            int n = singleGroupHit.size();
            for (int i = 0; i < n; i++) {
                int atom1 = singleGroupHit.get(i);
                for (int j = i + 1; j < n; j++) {
                    int atom2 = singleGroupHit.get(j);
                    if (targetBtab.getBondIndex(atom1, atom2) != -1) {
                        groupHitBonds++;
                    }
                }
            }
        }

        return groupHitBonds;
    }


    /**
     * With exact matching only equal types match; otherwise query type 0 matches anything, types 5
     * to 7 match either of two target types, e.g. 6 accepts target 4 while 5 does not, and all
     * other types require equality.
     */
    protected static boolean areMatchingBondTypes(int q, int t, boolean exactMatch) {
        if (exactMatch) {
            return t == q;
        }

        // any bond
        if (q == 0) {
            return true;
        }

        switch (q) {
            case 5: // single or double
                return t == 1 || t == 2;
            case 6: // single or aromatic
                return t == 1 || t == 4;
            case 7: // double or aromatic
                return t == 2 || t == 4;
        }
        return q == t;
    }


    /**
     * Parities 1, 2, 5 and 6 give 32; parity 3 gives 64 only when some bond has stereo value 48 at
     * this atom and 0 otherwise; any other parity gives 0.
     */
    protected static int getAtomStereo(MolAtom atom, int parity) {
        switch (parity) {
            case 1:
            case 2:
            case 5:
            case 6:
                return 32;
            case 3: {
                // "either" parity: look for a wavy bond at this atom
                int i;
                int c = atom.getBondCount();
                for (i = 0; i < c; i++) {
                    if (atom.getBond(i).getStereo1(atom) == 48) {
                        break;
                    }
                }
                return i == c ? 0 : 64;
            }
        }
        return 0;
    }


    /**
     * modifies target reference
     */
    private void initHydrogenizeTarget() {
        // Without explicit hydrogens in the query the input is searched directly; otherwise a
        // hydrogenized clone is searched, leaving the input molecule itself untouched.
        if (!descriptor.queryHasExplicitH) {
            target = input_target;
            targetHydrogenized = false;
        } else {
            if (targetWithH == null) {
                targetWithH = input_target.cloneMolecule();
                targetWithH.hydrogenize(true);
            }
            target = targetWithH;
            targetHydrogenized = true;
        }
    }
}
