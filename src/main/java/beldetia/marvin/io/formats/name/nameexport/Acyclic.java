/*
 * Names an acyclic molecule or submolecule. A group search first records characteristic-group
 * matches and marks the atoms it consumes in a marker array. The code then tries, in order, a
 * group on the radical, an ether, a whole-molecule or parent group, and finally a depth-first
 * chain enumeration that keeps only the equally best chains. Branches off the chosen chain are
 * named recursively by new Acyclic instances; these share the molecule, index map and topology
 * analyser but each builds its own marker arrays. findGroups must run before any search, because
 * the chain, branch and seniority code all read the matches, group roots, group starts and markers
 * it sets.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameexport.GroupDictionary.Structure;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Finds the parent hydride/labelled characteristic group from acyclic input.
 */
public class Acyclic {

    /**
     * Molecule being named; every atom index held in marker, groupRoots, groupStarts and the match
     * maps is an index into it.
     */
    Molecule m;
    /**
     * Codes as used below: 0 is free; -1 is consumed or excluded (the attachment root, group
     * atoms, uncapturable substituents) and stops chain walks; -2 is done (group atoms and
     * branches built in part()), which branches() skips; a positive value on a group root counts
     * its remaining bonds plus one, as set in findGroups.
     */
    int[] marker; // marked as visited during chain/group search
    /**
     * For each substituted group atom, the index of the first atom of its match, filled by
     * findSubstituents and passed to Chain.create.
     */
    int[] substituentRootGroupRoot;
    /**
     * All candidate chains tied as best so far; addCandidate clears the list when a strictly
     * better chain appears, and each entry is a separate copy of the path.
     */
    ArrayList<MolAtom[]> principalChains = new ArrayList<MolAtom[]>();
    MolAtom root = null; // where the parent chain to be found by this Acyclic was connected
    MolAtom radical; // maybe present in this sub-molecule
    /**
     * Bond linking this submolecule to the outer molecule; when set it takes precedence over root
     * in getRootBond, and createChain drops it if it does not touch the chosen chain.
     */
    MolBond rootBond;
    /**
     * Passed unchanged to every child Acyclic and to Chain.create.
     */
    int[] atomIndexMap;
    /**
     * Non-null only through the constructors that take it; its presence lets createChainOrGroup
     * name a one-atom chain as its complete group.
     */
    ArrayList parts;
    /**
     * Indexes of group roots left with at most one free bond, used as chain start points besides
     * the ordinary ends.
     */
    IntVector additionalEnds = new IntVector();
    int[] substituted;
    /**
     * Used by externalEther to find the parts that own atoms outside this submolecule; handed on
     * to every child Acyclic.
     */
    TopologyAnalyser topologyAnalyser;
    /**
     * Set when a match uses a query atom of number 131; such atoms stay unconsumed, and
     * findSingleGroup then declines to name the molecule as one group.
     */
    boolean incompleteMatch = false;
    ArrayList matches = new ArrayList<GroupMatch>(); // group/substituent matches returned by GroupSearch
    /**
     * groupRoots and groupStarts run parallel to matches: entry i of each belongs to match(i), and
     * a root of -1 means the match had no root atom.
     */
    IntVector groupRoots = new IntVector(); //roots of the matched groups
    IntVector groupStarts = new IntVector(); //start atoms of the matched groups
    // index of the match that was turned around because its radical atom is a nitrogen, or -1
    int turnedGroup = -1;
    private static final boolean dbg = false;

    /**
     * Names a single atom as a mononuclear part, anything larger through
     * its principal chain or parent group.
     */
    static Part create(Molecule m) {
        // A one-atom molecule never reaches the group and chain search; anything larger is named
        // as a main part with the parent-group search and single-group handling switched on.
        return m.getAtomCount() == 1 ? new MonoNuclear(m) : new Acyclic(m).create(true, true);
    }

    /**
     * Constructs a new {@code Acyclic}.
     */
    Acyclic(Molecule m) {
        this.m = m;
        // Both per-atom arrays start at zero, so every atom begins free and with no group root
        // recorded.
        this.marker = new int[m.getAtomCount()];
        this.substituentRootGroupRoot = new int[m.getAtomCount()];
    }

    /**
     * Used for branches: root is the atom the branch hangs from and radical is the first atom of
     * the branch, so the searches run away from root.
     */
    Acyclic(Molecule m, int[] atomIndexMap, MolAtom root, MolAtom radical, TopologyAnalyser topologyAnalyser) {
        this(m);
        this.atomIndexMap = atomIndexMap;
        this.root = root;
        this.radical = radical;
        this.topologyAnalyser = topologyAnalyser;
    }

    /**
     * Like the next constructor, but also keeps the substituted indexes as an array, or null when
     * none are given.
     */
    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts,
            IntVector substituted, TopologyAnalyser topologyAnalyser) {
        this(m, radical, rootBond, atomIndexMap, parts, topologyAnalyser);
        this.substituted = substituted == null ? null : substituted.toArray();
    }

    /**
     * Used for cut-out submolecules: the link is given as a bond rather than a root atom, and
     * parts enables the complete-group check in createChainOrGroup.
     */
    Acyclic(Molecule m, MolAtom radical, MolBond rootBond, int[] atomIndexMap, ArrayList parts,
            TopologyAnalyser topologyAnalyser) {
        this(m);
        this.radical = radical;
        this.rootBond = rootBond;
        this.atomIndexMap = atomIndexMap;
        this.parts = parts;
        this.topologyAnalyser = topologyAnalyser;
    }

    MolBond getRootBond() {
        // The explicit bond wins; otherwise the bond between root and radical is looked up, and
        // with neither a bond nor a root the result is null.
        return rootBond != null ? rootBond : root == null ? null : root.getBondTo(radical);
    }

    MolAtom global(MolAtom m) {
        // Maps an atom of this submolecule to its atom in the whole molecule; callers here treat a
        // null result as an atom without counterpart.
        return SubmoleculeBuilder.originalAtom(m);
    }

    private void findRadical() {
        // Scans from the last index down and keeps overwriting, so with several radical atoms the
        // lowest index wins; e.g. radicals at 2 and 5 leave atom 2.
        for (int i = m.getAtomCount(); --i >= 0; ) {
            MolAtom a = m.getAtom(i);
            if (Chem.isRadical(SubmoleculeBuilder.originalAtom(a)))
                radical = a;
        }
    }

    /**
     * Returns the parent hydride wrapped in a suitable {@code Part}.
     */
    Part create(boolean findParentGroup, boolean considerSingleGroup) {
        // Main-part entry: parent is true, so the single-group and parent-group searches run
        // before the chain search, and several chains go to choosePrincipalChainAsMain.
        return make(true, findParentGroup, considerSingleGroup, false, false);
    }

    Part branch() {
        return branch(false, false);
    }

    Part branch(boolean suffixRequired, boolean group) {
        // Branch entry with no parent-group search; suffixRequired and group become the
        // whole-chain and prefix flags of choosePrincipalChainAsBranch.
        return make(false, false, false, suffixRequired, group);
    }

    private Part make(boolean parent, boolean findParentGroup, boolean considerSingleGroup, boolean
            prefWholeChainAsParent, boolean groupAsPrefix) {
        // Order matters: the radical and the excluded root must be fixed before findGroups, which
        // tests matches against both, and every later step reads the matches and markers
        // findGroups sets.
        if (radical == null)
            findRadical();
        if (root != null) {
            int idx = m.indexOf(root);
            if (idx != -1)
                marker[idx] = -1; // keep the attachment atom out of the search
        }
        findGroups();
        // Each step returns the first part it can name; later steps run only when the earlier ones
        // give null.
        Part p = findGroupOnRadical();
        if (p != null) return p;
        p = findEther(considerSingleGroup);
        if (p != null) {
            // A main part built as an ether keeps this molecule as its original molecule.
            if (parent) p.originalMolecule = m;
            return p;
        }
        if (parent) {
            p = findSingleGroup(findParentGroup);
            if (p != null)
                return p;
            else {
                // With no single group, a group that has a suffix name and is flagged to always be
                // the parent is tried before any chain.
                p = getParentGroup(true);
                if (p != null) return p;
            }
        }
        // Fills principalChains; it returns a part only when a turned group ends up with no chain
        // candidates.
        p = findPrincipalChainCandidates();
        if (p != null) return p;
        // With no chain at all, e.g. every atom consumed by groups, the most senior group names
        // the part, this time without requiring a suffix name.
        if (principalChains.isEmpty())
            return getParentGroup(false);
        Util.removeConsecutiveArrayDuplicates(principalChains);
        return parent ? choosePrincipalChainAsMain(considerSingleGroup)
                : choosePrincipalChainAsBranch(prefWholeChainAsParent, groupAsPrefix);
    }

    private Part findPrincipalChainCandidates() {
        // A radical nitrogen turned its group around in findGroups; chains are then sought from
        // the group's carbon root, which acts as the radical only during the search so that every
        // path must pass through it.
        if (turnedGroup >= 0) {
            int idx = groupRoots.get(turnedGroup);
            if (idx != -1) {
                MolAtom r = m.getAtom(idx);
                if (r.getAtno() == 6 && match(turnedGroup).group.eatCarbon) {
                    radical = r;
                    findPrincipalChain(r);
                    radical = null;
                }
            }
            // No chain through the root: the turned group alone names the part, starting at its
            // match start.
            if (principalChains.isEmpty())
                return group(turnedGroup, root, m.getAtom(groupStarts.get(turnedGroup)));
        } else {
            // Without an attachment atom, the search starts from every free atom with at most one
            // bond; with one, it starts from the ends reachable from the radical away from the
            // root.
            MolAtom[] roots = root == null ? findEnds() : findEnds(root);
            for (int i = roots.length; --i >= 0; )
                findPrincipalChain(roots[i]);
            // Group roots with at most one free bond left are chain ends too, even though their
            // bond count in the molecule is higher.
            for (int i = additionalEnds.size(); --i >= 0; )
                findPrincipalChain(m.getAtom(additionalEnds.get(i)));
        }
        if (principalChains.isEmpty() && radical != null)
            // no chain was found, start one from the radical itself
            findPrincipalChain(radical);
        return null;
    }

    private Part choosePrincipalChainAsMain(boolean split) {
        if (principalChains.size() == 1)
            return createChain(principalChains.get(0), split);
        else {
            Part[] parts = new Part[principalChains.size()];
            // createChain changes the markers, so each candidate is built on a fresh copy of the
            // markers as they stood before the loop, and the built parts are then compared.
            int[] marker = this.marker;
            for (int i = principalChains.size(); --i >= 0; ) {
                MolAtom[] ch = principalChains.get(i);
                this.marker = marker.clone();
                parts[i] = createChain(ch, split);
            }
            return bestChain(parts);
        }
    }

    private Part choosePrincipalChainAsBranch(boolean suffixRequired, boolean prefixRequired) {
        Part p;
        if (principalChains.size() == 1) {
            MolAtom[] ch = principalChains.get(0);
            // A one-atom chain whose original atom is a simple group is named as that group,
            // linked by rootBond when present and by root otherwise.
            if (ch.length == 1) {
                MolAtom radE = SubmoleculeBuilder.originalAtom(ch[0]);
                if (SimpleGroup.isGroup(radE) || SimpleGroup.isGroup2(radE)) {
                    if (rootBond != null) return SimpleGroup.create(rootBond, radE);
                    return SimpleGroup.create(root, ch[0]);
                }
            }
            if (rootBond != null) p = createChainOrGroup(ch, suffixRequired);
            else {
                // Chain.create fills owner, and branches() receives the same map; with
                // suffixRequired the radical is passed as null.
                HashMap owner = new HashMap();
                p = Chain.create(m, owner, atomIndexMap, root, suffixRequired ? null : radical, ch,
                        branches(ch, owner), prefixRequired);
            }
        } else {
            Part[] parts = new Part[principalChains.size()];
            int[] marker = this.marker;
            for (int i = principalChains.size(); --i >= 0; ) {
                MolAtom[] ch = principalChains.get(i);
                // Same per-candidate marker copy as in choosePrincipalChainAsMain.
                this.marker = marker.clone();
                Part p2;
                if (rootBond != null) {
                    p2 = createChainOrGroup(ch, suffixRequired);
                } else {
                    HashMap owner = new HashMap();
                    p2 = Chain.create(m, owner, atomIndexMap, root, suffixRequired ? null : radical, ch,
                            branches(ch, owner), prefixRequired);
                }
                parts[i] = p2;
            }
            p = bestChain(parts);
        }
        if (p.originalMolecule != null && p instanceof Chain)
            // assign the atoms of the chain's molecule to the chain
            for (int i = p.originalMolecule.getAtomCount(); --i >= 0; )
                p.makeOwner(p.originalMolecule.getAtom(i));
        return p;
    }

    private Part createChain(MolAtom[] ch, boolean group) {
        // An ether atom at the chain takes precedence over naming the chain itself.
        Part e = findEther(ch);
        if (e != null) return e;
        // rootBond belongs to the whole molecule, so it is compared with the original atoms of the
        // chain; a bond that misses the chain is discarded for the rest of this Acyclic.
        if (!bondTouchesChain(rootBond, ch))
            rootBond = null;
        if (group && m.getAtomCount() == 1) {
            if ((SimpleGroup.isGroup(ch[0]) || SimpleGroup.isGroup2(ch[0]))) {
                return SimpleGroup.create(rootBond, ch[0]);
            }
        }
        Structure s;
        // A single carbon eaten by a group: if a different group is the parent, that group names
        // the part. Otherwise a neighboring single-atom group with a positive suffix juniority
        // lower than the eating group's (e.g. 2 against 5) becomes the parent through a new
        // Acyclic started from it.
        if (ch.length == 1 && ch[0].getAtno() == 6 && (s = asGroup(ch)) != null) {
            int idx = findParentGroup(false);
            if (idx >= 0 && s != match(idx).group)
                return getParentGroup(false);
            MolAtom start = ch[0];
            for (int i = start.getBondCount(); --i >= 0; ) {
                MolAtom a = start.getLigand(i);
                if (marker[m.indexOf(a)] >= 0) {
                    if (isSingleAtomGroup(a, start) && SimpleGroup.create(start, a).suffixJuniority() > 0 &&
                            SimpleGroup.create(start, a).suffixJuniority() < s.suffixJuniority) {
                        // a single-atom group with a more senior suffix becomes the parent
                        return new Acyclic(m, atomIndexMap, null, a, topologyAnalyser).create(false, group);
                    }
                }
            }
        }
        return createChainOrGroup(ch, false);
    }

    private Part createChainOrGroup(MolAtom[] ch, boolean prefWholeChainAsParent) {
        HashMap owner = new HashMap();
        // Groups are limited to prefix-named ones when a radical is present or when the chain is a
        // lone amine nitrogen.
        Part[] branches = branches(ch, owner, false, radical != null || isAmine(ch));
        // Only when parts was given: a one-atom chain with exactly one group branch may be named
        // as that group, with its suffix role cleared.
        if (parts != null) {
            CharacteristicGroup g = asCompleteGroup(ch, branches);
            if (g != null) {
                g.clearAsSuffix();
                return g;
            }
        }
        // prefWholeChainAsParent withholds the radical from the chain.
        return Chain.create(m, owner, atomIndexMap, prefWholeChainAsParent ? null : radical, rootBond, ch, branches, substituentRootGroupRoot);
    }

    static boolean isAmine(MolAtom[] ch) {
        // Only a one-atom nitrogen chain with charge at most +1 counts; e.g. neutral or +1
        // qualifies, +2 does not.
        if (ch.length != 1) return false;
        MolAtom a = ch[0];
        return a.getAtno() == 7 && a.getCharge() <= 1;
    }

    private static boolean bondTouchesChain(MolBond b, MolAtom[] parent) {
        if (b == null) return false;
        for (int i = parent.length; --i >= 0; ) {
            // The bond lives in the whole molecule, so each chain atom is mapped to its original
            // before the comparison.
            MolAtom a = SubmoleculeBuilder.originalAtom(parent[i]);
            if (b.getAtom1() == a || b.getAtom2() == a)
                return true;
        }
        return false;
    }

    private Part findSingleGroup(boolean findParentGroup) {
        // Only a radical-free part with complete matches and exactly one match qualifies.
        if (radical == null && !incompleteMatch) {
            if (matches.size() == 1) {
                GroupMatch match = match(0);
                Structure s = match.group;
                if (s.query.getAtomCount() == m.getAtomCount() && !s.eatCarbon) {//whole molecule is matched
                    // When a parent group is sought, a group without a suffix name is not named as
                    // the whole molecule; the match is dissolved below instead.
                    if (!findParentGroup || s.suffixName != null) {
                        CharacteristicGroup p = part(0, groupRoots.get(0) < 0 ? null : m.getAtom(groupRoots.get(0)),
                                null, groupStarts.get(0) < 0 ? null : m.getAtom(groupStarts.get(0)), false);
                        match(0).setSpecialLocants(this, p);
                        return p;
                    }
                    //we look for a chain and not suffix, so we need to force all atoms to be remapped. There are no more groups in the structure so we can clear them all
                    matches.clear();
                    groupStarts.clear();
                    groupRoots.clear();
                    // Resetting the matched atoms to 0 frees them again, so the chain search can
                    // walk every atom.
                    for (int i = match.map.length; --i >= 0; ) {
                        marker[match.map[i]] = 0;// set all atoms as unvisited
                    }
                } else if (groupRoots.get(0) == -1) {
                    return group(0, null, m.getAtom(groupStarts.get(0)));
                }
            }
        }
        return null;
    }

    private CharacteristicGroup asCompleteGroup(MolAtom[] ch, Part[] branches) {
        // a one-atom chain whose only branch is a characteristic group on
        // that atom is named as the group itself
        if (ch.length != 1 || branches == null || branches.length != 1)
            return null;
        Part b = branches[0];
        // The branch must sit on the chain atom itself, not hang on the radical, and must be a
        // characteristic group.
        if (b.root == radical || b.root != ch[0] || !(b instanceof CharacteristicGroup))
            return null;
        CharacteristicGroup g = (CharacteristicGroup) b;
        // A group that eats the chain carbon already covers the chain atom.
        if (g.eatCarbon)
            return g;
        if (ch[0].getAtno() == 7 && g.group != null) { // nitrogen chain becomes a substituent of the group
            Part amine = SimpleGroup.create(m.getAtom(groupStarts.get(0)), ch[0]);
            g.addSubstituents(new Part[]{amine});
            return g;
        }
        return null;
    }

    private CharacteristicGroup part(int idx, MolAtom superParent, MolAtom conn, MolAtom mapStart, boolean asParentGroup) {
        GroupMatch gm = match(idx);
        // Every matched atom except query atoms of number 131 is marked -2, so later branch
        // searches in this instance skip the group.
        for (int i = gm.map.length; --i >= 0; ) {
            if (gm.group.query.getAtom(i).getAtno() != 131)
                marker[gm.map[i]] = -2; //atoms matched to groups are considered done
        }
        Structure s = gm.group;
        ArrayList parts = null;
        // Neighbors of the match start with marker -1 or above that are neither superParent nor
        // conn become substituents; each is marked -2 before its branch is built so this instance
        // does not take it again. An eating group gathers substituents here only when it is named
        // as the parent group.
        if (mapStart != null && (asParentGroup || !s.eatCarbon)) {
            for (int i = mapStart.getBondCount(); --i >= 0; ) {
                MolAtom a = mapStart.getLigand(i);
                int ai = m.indexOf(a);
                if (marker[ai] >= -1 && a != superParent && a != conn) {
                    marker[ai] = -2;
                    Part p = new Acyclic(m, atomIndexMap, mapStart, a, topologyAnalyser).branch();
                    if (parts == null)
                        parts = new ArrayList();
                    parts.add(p);
                }
            }
        }
        boolean turnedG = idx == turnedGroup;
        MolAtom turn1 = null;
        // A turned group is read from its last mapped atom, with its first mapped atom passed as
        // turn1.
        if (turnedG) {
            mapStart = m.getAtom(gm.map[gm.map.length - 1]);
            turn1 = m.getAtom(gm.map[0]);
        }
        CharacteristicGroup g = CharacteristicGroup.create(superParent, conn, mapStart, s, false, turn1);
        g.addSubstituents(parts);
        g.originalMolecule = m;
        g.atoms = gm.getAtoms(this);
        g.ezBond = gm.getEZBond(this, g);
        return g;
    }

    CharacteristicGroup group(int idx, MolAtom superParent, MolAtom mapStart) {
        return group(idx, superParent, null, mapStart, false);
    }

    CharacteristicGroup group(int idx, MolAtom superParent, MolAtom conn, MolAtom mapStart, boolean asParentGroup) {
        CharacteristicGroup g = part(idx, superParent, conn, mapStart, asParentGroup);
        GroupMatch match = match(idx);
        // substituentRoots is a flat list written by findSubstituents: a substituted atom, then
        // its outside neighbors, then null. E.g. [A, X, Y, null, B, Z, null] yields branches X and
        // Y from A, and Z from B.
        ArrayList substRoots = match.substituentRoots;
        if (substRoots.size() > 0) {
            ArrayList parts = new ArrayList(substRoots.size());
            for (Iterator i = substRoots.iterator(); i.hasNext(); ) {
                MolAtom sRoot = (MolAtom) i.next();
                MolAtom endAtom;
                while ((endAtom = (MolAtom) i.next()) != null) {
                    parts.add(new Acyclic(m, atomIndexMap, sRoot, endAtom, topologyAnalyser).branch(false, true));
                }
            }
            if (parts != null)
                g.addSubstituents(parts);
        }
        match.setSpecialLocants(this, g);
        return g;
    }

    void findPrincipalChain(MolAtom a) {
        // Starts a depth-first walk with a path buffer sized for every atom; with no radical any
        // path is accepted, otherwise a path must pass through the radical.
        findPrincipalChain(a, null, new MolAtom[m.getAtomCount()], 0, radical == null);
    }

    /** Walks the unmarked atoms depth-first and adds each complete path as a chain candidate. */
    void findPrincipalChain(MolAtom a, MolAtom from, MolAtom[] curr, int iCurr, boolean emptyRadical) {
        // curr is shared by every branch of the recursion while iCurr is a copy, so sibling walks
        // overwrite the slots after their common prefix; a finished path is therefore copied
        // before it is stored.
        curr[iCurr++] = a;
        emptyRadical |= a == radical;
        boolean expanded = false;
        for (int i = a.getBondCount(); --i >= 0; ) {
            MolAtom b = a.getLigand(i);
            // Only the previous atom, the attachment root and atoms marked -1 block a step; an
            // atom with no other passable neighbor ends a path.
            if (b != from && b != root && marker[m.indexOf(b)] != -1) {
                expanded = true;
                findPrincipalChain(b, a, curr, iCurr, emptyRadical);
            }
        }
        if (expanded)
            return;
        if (!emptyRadical) // dead end before finding radical
            return;
        // End atoms that form single-atom groups with their neighbor, such as a terminal =O, are
        // trimmed off.
        MolAtom[] end = removeGroups(curr, iCurr);
        if (end != curr) {
            curr = end;
            iCurr = curr.length;
        }
        if (iCurr > 1) {
            MolAtom[] longerCurr = new MolAtom[iCurr];
            System.arraycopy(curr, 0, longerCurr, 0, iCurr);
            // The path is cut to the run around its senior atom. When that changes the path, there
            // is no radical and groups were matched, the run of like atoms at the path start is
            // offered too. It is skipped if it is a single carbon eaten by a group, unless the
            // senior run is a one- or two-atom ether analog with an outside bond.
            MolAtom[] senior = seniorPart(longerCurr);
            if (radical == null && senior != longerCurr && matches.size() > 0) {
                // the homogeneous start of the path is also a candidate
                MolAtom[] inferior = homogeneousPart(longerCurr);
                if (!isGroup(inferior) ||
                        (Chem.isEtherAnalog(senior[0]) && senior.length <= 2 && hasExternalConnection(senior[0])))
                    addCandidate(inferior, inferior.length);
            }
            curr = senior;
            iCurr = curr.length;
        }
        addCandidate(curr, iCurr);
    }

    private boolean isGroup(MolAtom[] atoms) {
        return asGroup(atoms) != null;
    }

    /**
     * Looks for a substructure equal to atoms in the groups matched by
     * GroupSearch.
     *
     * @param atoms Atoms of a linear atom stream.
     * @return The Structure that contains the atoms as part of a parent group
     * or null if there is none.
     */
    private Structure asGroup(MolAtom[] atoms) {
        // Only a single atom can be a group here; every match rooted at that atom is checked, and
        // the first eating group found is returned.
        if (atoms.length > 1)
            return null;
        MolAtom a0 = atoms[0];
        int index = m.indexOf(a0);
        for (int i = groupRoots.indexOf(index); i != -1; i = groupRoots.indexOf(index, i + 1)) {
            Structure s = match(i).group;
            if (s.eatCarbon)
                return s;
        }
        return null;
    }

    private void addCandidate(MolAtom[] curr, int iCurr) {
        // Negative means better than the stored chains, zero equal, positive worse; with an empty
        // list any path counts as better.
        int cmp = betterPrincipalChain(curr, iCurr);
        if (cmp <= 0) {
            if (cmp < 0)
                principalChains.clear();
            MolAtom[] ch = new MolAtom[iCurr];
            System.arraycopy(curr, 0, ch, 0, iCurr);
            principalChains.add(ch);
        }
    }

    /**
     * Adds the seniority of the part containing the argument atom to the
     * argument array.
     *
     * @param atom f.i. N in O=CNCC(=O)Br
     * @param cmp  best juniority found so far and the number of its occurrences
     */
    void addSeniority(MolAtom atom, int[] cmp) {
        // A charge adds ion seniority, and the atom may still add a group seniority below.
        if (atom.getCharge() != 0)
            updateSeniority(SimpleGroup.ionSeniority(atom), cmp);
        // Amino acid and CoA atoms count with fixed seniorities and skip the group lookup.
        if (AminoAcid.isAminoAcid(atom)) {
            updateSeniority(Structure.seniority(GroupDictionary.ACID, 0, 0), cmp);
            return;
        } else if (Canonicalizer.isCoA(atom)) {
            updateSeniority(Structure.seniority(1, 0, 0), cmp);
            return;
        }
        int idx = m.indexOf(atom);
        // A group starting at the atom is preferred over one merely rooted at it.
        int i = groupStarts.indexOf(idx);
        if (i == -1)
            i = groupRoots.indexOf(idx);
        if (i == -1)
            return;
        updateSeniority(match(i).group.suffixJuniority, cmp);
    }

    private static void updateSeniority(int juniority, int[] cmp) {

        // cmp[0] keeps the lowest juniority seen and cmp[1] how often it occurred; -1 means none
        // and is ignored. E.g. from {MAX, 0}, 5 gives {5,1}, then 3 gives {3,1}, another 3 gives
        // {3,2}, and 7 changes nothing.
        if (juniority == -1 || juniority > cmp[0])
            return;
        if (juniority < cmp[0]) {
            cmp[0] = juniority;
            cmp[1] = 1;
        } else
            cmp[1]++;
    }

    int betterPrincipalChain(MolAtom[] parent, int nAtoms) {
        return principalChains.isEmpty() ? -1 : compareChains(parent, nAtoms, principalChains.get(0));
    }

    int compareChains(MolAtom[] candidate, int nAtoms, MolAtom[] princ) {
        return ChainComparator.compare(candidate, nAtoms, princ, this);
    }

    /**
     * Returns the best suffix juniority found in the chain and the number of
     * atoms that have it.
     */
    int[] chainSeniority(MolAtom[] ch, int nAtoms) {
        int[] cmp = new int[2];
        // A single charged atom is ranked as an ion: class ANION or CATION, combined
        // with its element seniority.
        if (nAtoms == 1 && ch[0].getCharge() != 0) {
            MolAtom a = ch[0];
            cmp[0] = Structure.seniority(a.getCharge() < 0 ? GroupDictionary.ANION : GroupDictionary.CATION, Chem.seniority(a.getAtno()), 0);
            return cmp;
        }
        // Without any group atom the result stays {Integer.MAX_VALUE, 0}.
        cmp[0] = Integer.MAX_VALUE;
        for (int i = nAtoms; --i >= 0; ) {
            addSeniority(ch[i], cmp);
        }
        return cmp;
    }

    Part[] branches(MolAtom[] root, HashMap groupAtomOwner) {
        return branches(root, groupAtomOwner, false, radical != null);
    }

    /**
     * @param fullChain  Passed on to the branches that are built as chains.
     * @param groupsOnly If true, groups without a prefix name are treated as
     *                   ordinary branches.
     */
    Part[] branches(MolAtom[] root, HashMap groupAtomOwner, boolean fullChain, boolean groupsOnly) {
        if (root.length == m.getAtomCount())
            return null; // pure chain with no atoms having third connection
        // With a radical, bestJuniority is 0, so only prefix-named groups are taken from chain
        // atoms; without one, groups with the best branch suffix juniority are taken too.
        int bestJuniority = radical != null ? 0 : getBestBranchJuniority(root);
        ArrayList parts = new ArrayList();
        for (int i = root.length; --i >= 0; ) {
            MolAtom a = root[i];
            int idx = groupStarts.indexOf(m.indexOf(a));
            if (idx != -1) { // acyclic substituents
                GroupMatch gm = match(idx);
                Structure s = gm.group;
                if (s.prefixName != null || radical == null && s.suffixJuniority == bestJuniority) {
                    MolAtom conn = null;
                    // An end atom of a multi-atom chain passes its chain neighbor as conn so that
                    // part() does not make that neighbor a substituent of the group.
                    if (i == 0 && root.length > 1) conn = root[1];
                    else if (i > 0 && i == root.length - 1) conn = root[i - 1];
                    CharacteristicGroup g = group(idx, a, conn, a, false);
                    // The turned group is forced into suffix form.
                    if (idx == turnedGroup)
                        g.forceAsSuffix();
                    parts.add(g);
                }
            }
            for (int j = a.getBondCount(); --j >= 0; ) {
                MolAtom branch = a.getLigand(j);
                if (branch.getAtno() == 138) // ignore atoms of type 138
                    continue;
                if (branch.getAtno() == 1 && branch.getMassno() == 0)
                    continue;  // plain hydrogens are not branches
                // The attachment root and the chain neighbors belong to the chain, not to its
                // branches.
                if (branch == this.root || i != 0 && branch == root[i - 1] || i != root.length - 1
                        && branch == root[i + 1])
                    continue;
                int bi = m.indexOf(branch);
                if (marker[bi] <= -2) // avoid consuming the groups
                    continue;
                int gi = groupStarts.indexOf(bi);
                // With groupsOnly, a group lacking a prefix name is not taken as a group and is
                // named as an ordinary branch.
                if (gi != -1 && groupsOnly && match(gi).group.prefixName == null)
                    gi = -1;
                Part b;
                if (gi != -1) {
                    CharacteristicGroup g = group(gi, a, branch);
                    // Group atoms are recorded in the owner map when one is given, and eatCarbon
                    // is cleared on the branch group.
                    if (groupAtomOwner != null)
                        match(gi).setOwners(m, groupAtomOwner, g);
                    g.eatCarbon = false;
                    b = g;
                } else
                    b = new Acyclic(m, atomIndexMap, a, branch, topologyAnalyser).branch(fullChain, false);
                if (radical != null && AminoAcid.isAminoAcid(root) && b.isHydroxy() &&
                        AminoAcid.findAtomConnectedTo(branch, root[0]).getAtno() == 6) {
                    continue; // in amino acids, hydroxy from carboxyl is not suffix
                }
                parts.add(b);
            }
        }
        return (Part[]) parts.toArray(new Part[parts.size()]);
    }

    private int getBestBranchJuniority(MolAtom[] root) {
        // Lowest positive suffix juniority among groups starting on chain atoms or on their free
        // neighbors; it stays Integer.MAX_VALUE when there is none. A chain atom that itself
        // starts a group does not have its neighbors scanned.
        int bestJuniority = Integer.MAX_VALUE;
        for (int i = root.length; --i >= 0; ) {
            MolAtom a = root[i];
            int idx = groupStarts.indexOf(m.indexOf(a));
            if (idx != -1) {
                int s = match(idx).group.suffixJuniority;
                if (s > 0 && s < bestJuniority)
                    bestJuniority = s;
                continue;
            }
            for (int j = a.getBondCount(); --j >= 0; ) {
                MolAtom branch = a.getLigand(j);
                if (i != 0 && branch == root[i - 1] || i != root.length - 1 && branch == root[i + 1] || branch == this.root)
                    continue;
                int bi = m.indexOf(branch);
                int gi = groupStarts.indexOf(bi);
                if (marker[bi] <= -2 || gi == -1)
                    continue;
                int s = match(gi).group.suffixJuniority;
                if (s > 0 && s < bestJuniority)
                    bestJuniority = s;
            }
        }
        return bestJuniority;
    }

    Part findGroupOnRadical() {
        // When the radical itself starts a matched group, that group names the whole part,
        // attached to root.
        if (radical != null && !matches.isEmpty()) {
            int idx = m.indexOf(radical);
            int g = groupStarts.indexOf(idx);
            if (g != -1)
                return group(g, root, radical);
        }
        return null;
    }

    CharacteristicGroup getParentGroup(boolean requireParentGroup) {
        int idx = findParentGroup(requireParentGroup);
        // The group is built with asParentGroup true, so substituents on its start atom are
        // gathered even for an eating group.
        return idx < 0 ? null : group(idx, root, null, m.getAtom(groupStarts.get(idx)),
                true);
    }

    int findParentGroup(boolean parentGroupRequired) {
        if (radical != null)
            return -1; // only without a radical
        int juniority = Integer.MAX_VALUE;
        int iBest = -1;
        for (int i = matches.size(); --i >= 0; ) {
            Structure s = match(i).group;
            if (parentGroupRequired && s.suffixName == null)
                continue;
            // Lower juniority is more senior. A negative juniority ranks as MAX_VALUE - 1, so it
            // still beats the starting value and any match can be picked; ties keep the match with
            // the higher index.
            int j = s.suffixJuniority >= 0 ? s.suffixJuniority : Integer.MAX_VALUE - 1;
            if (j < juniority) {
                juniority = j;
                // When a parent group is required, a best match not flagged alwaysParent yields
                // -1, though a more senior match at a lower index can still replace it.
                iBest = !parentGroupRequired || s.alwaysParent ? i : -1;
            }
        }
        return iBest;
    }

    Part findEther(boolean split) {
        // An ether is only possible with a single bond to the outer part, or with no bond at all.
        if (getRootBond() != null && getRootBond().getType() != 1)
            return null;
        MolAtom o;
        // The candidate ether atom is the radical, or else the only atom.
        if (radical != null)
            o = radical;
        else if (m.getAtomCount() == 1)
            o = m.getAtom(0);
        else
            return null;
        // The atom must be unmarked and have at most two bonds in the submolecule.
        if (marker[m.indexOf(o)] < 0 || o.getBondCount() > 2)
            return null;
        if (!Chem.isEtherAnalog(o))
            return null;
        // The first neighbor other than root becomes the branch on the far side, and root is the
        // other side.
        for (int i = o.getBondCount(); --i >= 0; ) {
            MolAtom b = o.getLigand(i);
            if (b != root) {
                Part p = new Acyclic(m, atomIndexMap, o, b, topologyAnalyser).branch();
                return new EtherSubstituent(root, o, p);
            }
        }
        // No neighbor inside the submolecule: the other side may lie outside it.
        return externalEther(o, split);
    }

    boolean hasExternalConnection(MolAtom o) {
        MolAtom originalE = global(o);
        // True when the original atom has exactly two bonds and at least one more than here; e.g.
        // an O with 2 bonds originally and 1 in the submolecule.
        return originalE != null && originalE.getBondCount() == 2 &&
                originalE.getBondCount() >= o.getBondCount() + 1;
    }

    Part externalEther(MolAtom o, boolean split) {
        if (!hasExternalConnection(o))
            return null;
        MolAtom originalE = global(o);
        Part b = null;
        // Collects the owner parts of the original neighbors other than root; a second owner makes
        // an EtherParent at once, and a single owner gives an EtherSubstituent unless split is
        // set.
        for (int i = originalE.getBondCount(); --i >= 0; ) {
            MolAtom conn = originalE.getLigand(i);
            if (conn == SubmoleculeBuilder.originalAtom(root))
                continue;
            Part b2 = topologyAnalyser.getOwner(conn);
            if (b2 == null)
                continue;
            if (b != null)
                return new EtherParent(m, root, o.getAtno(), b, b2, global(o));
            b = b2;
        }
        return b != null && !split ? new EtherSubstituent(root, o, b) : null;
    }

    Part findEther(MolAtom[] ch) {
        // Only one atom, or two atoms of the same element such as S-S, qualify.
        if (ch.length != 1 && !(ch.length == 2 && ch[0].getAtno() == ch[1].getAtno()))
            return null;
        if (!Chem.isEtherAnalog(ch[0]))
            return null;
        // branches() marks atoms, so the markers are saved and restored around each call. The
        // first call builds full chains for the parent comparison; the second builds the plain
        // forms used as the linker and for the radical index.
        int[] mark = marker.clone();
        Part[] two = branches(ch, null, true, true);
        marker = mark;
        if (two == null || two.length != 2)
            return null;
        mark = marker.clone();
        Part[] two2 = branches(ch, null, false, true);
        marker = mark;
        Part parent, branch, linker;
        // The comparison result, tested against Util.randomInt(2), picks the parent side; the
        // other side's plain form becomes the linker inside the ether substituent.
        if (ParentFinder.compare(two[0], two[1]) >= Util.randomInt(2)) {
            parent = two[1];
            branch = two2[1];
            linker = two2[0];
        } else {
            parent = two[0];
            branch = two2[0];
            linker = two2[1];
        }
        if (!parent.canBeParent())
            return null;
        EtherSubstituent e;
        if (ch.length == 2)
            e = new EtherSubstituent(parent.radical, ch[0], ch[1], linker);
        else
            e = new EtherSubstituent(parent.radical, ch[0], linker);
        // The substituent goes at the position of the branch's radical in its molecule, or at -1
        // when the branch has no molecule.
        parent.addSubstituent(e, branch.originalMolecule == null ? -1 :
                branch.originalMolecule.indexOf(branch.radical));
        return parent;
    }

    /** Returns the index of the atom with the highest seniority. */
    static int seniorAtom(MolAtom[] ch) {
        // The strict comparison while scanning downward keeps the highest index among ties; an
        // empty array gives -1.
        long senior = Long.MIN_VALUE;
        int index = -1;
        for (int i = ch.length; --i >= 0; ) {
            long s = ParentFinder.atomSeniority(ch[i]);
            if (s > senior) {
                senior = s;
                index = i;
            }
        }
        return index;
    }

    /** Returns the senior part for branching the chain. */
    MolAtom[] seniorPart(MolAtom[] ch) {
        // With a radical, its position is the senior atom; a radical outside the chain raises
        // Failure.
        int senior = radical == null ? seniorAtom(ch) : Util.indexOf(radical, ch);
        if (senior == -1)
            throw new IUPACNamer.Failure("Radical not found in chain");
        MolAtom bestAtom = ch[senior];
        if (bestAtom.getAtno() == 135) // an atom of type 135 forms a part by itself
            return new MolAtom[]{bestAtom};
        // if only one type of atom or too many different type of hetero atoms
        // the whole chain is kept
        // if there is an atom with atomic number above 109 it is senior
        boolean allSame = true;
        boolean largeAtoms = false;
        int nHetero = 0;
        int prevAtno = -1;
        // nHetero counts maximal runs of one non-carbon element; e.g. C-O-C-O-C gives 2, O-O-C
        // gives 1 and O-S-C gives 2.
        for (int j = ch.length; --j >= 0; ) {
            int atno = ch[j].getAtno();
            if (atno != 6 && atno != prevAtno)
                nHetero++;
            prevAtno = atno;
            allSame &= ch[j].getAtno() == bestAtom.getAtno();
            if (atno > 109)
                largeAtoms = true;
        }
        // A mixed chain with fewer than four hetero runs, or any chain holding an element above
        // 109, is cut to the run of atoms sharing the senior atom's element; otherwise the whole
        // chain is kept.
        if (!allSame && nHetero < 4 || largeAtoms) {
            // take the run of atoms equal to the senior one
            int st = senior;
            for (; st > 0; st--) {
                if (ch[st - 1].getAtno() != ch[senior].getAtno())
                    break;
            }
            int en = senior;
            for (; en < ch.length - 1; en++) {
                if (ch[en + 1].getAtno() != ch[senior].getAtno())
                    break;
            }
            // The run is copied in reverse; e.g. a run at indexes 2..4 comes back as ch[4], ch[3],
            // ch[2].
            MolAtom[] seniorParent = new MolAtom[en - st + 1];
            for (int i = seniorParent.length; --i >= 0; )
                seniorParent[i] = ch[en - i];
            return seniorParent;
        } else
            return ch;
    }

    /** Returns the homogeneous end of the chain for branching. */
    MolAtom[] homogeneousPart(MolAtom[] ch) {
        if (ch[0].getAtno() == 135) // an atom of type 135 forms a part by itself
            return new MolAtom[]{ch[0]};
        // Unlike seniorPart, the run from index 0 keeps its order; e.g. C-C-O yields C-C.
        int to = 0;
        for (; to < ch.length - 1; to++) {
            if (ch[to + 1].getAtno() != ch[0].getAtno())
                break;
        }
        MolAtom[] homogeneous = new MolAtom[to + 1];
        for (int i = homogeneous.length; --i >= 0; )
            homogeneous[i] = ch[i];
        return homogeneous;
    }

    MolAtom[] findEnds() {
        ArrayList list = new ArrayList();
        // Ends are all non-excluded atoms with at most one bond, so a lone atom also counts as an
        // end.
        for (int i = m.getAtomCount(); --i >= 0; ) {
            if (marker[i] == -1)
                continue;
            MolAtom a = m.getAtom(i);
            if (a.getBondCount() <= 1)
                list.add(a);
        }
        return (MolAtom[]) list.toArray(new MolAtom[list.size()]);
    }

    MolAtom[] findEnds(MolAtom root) {
        ArrayList list = new ArrayList();
        // Walks from the radical away from root.
        findEnds(radical, root, list);
        return (MolAtom[]) list.toArray(new MolAtom[list.size()]);
    }

    /**
     * Depth-first over atoms with non-negative markers; each atom with no further free neighbor is
     * recorded as an end.
     */
    void findEnds(MolAtom a, MolAtom from, ArrayList found) {
        boolean exp = false;
        for (int i = a.getBondCount(); --i >= 0; ) {
            MolAtom b = a.getLigand(i);
            if (b == from || marker[m.indexOf(b)] < 0)
                continue;
            exp = true;
            findEnds(b, a, found);
        }
        if (!exp)
            found.add(a);
    }

    Part bestChain(Part[] choices) {
        // a part that is not a chain is returned at once; chains are
        // compared only against chains
        for (int i = choices.length; --i >= 0; )
            if (!(choices[i] instanceof Chain))
                return choices[i];
        Chain bestChain = (Chain) choices[0];
        for (int i = choices.length; --i >= 1; ) {
            int comp = ChainComparator.compare((Chain) choices[i], bestChain);
            // A negative compare means the candidate is better; ties between equal chains are
            // broken by Util.randomBoolean.
            if (comp < 0 || comp == 0 && Util.randomBoolean())
                bestChain = (Chain) choices[i];
        }
        return bestChain;
    }

    boolean isSingleAtomGroup(MolAtom a, MolAtom b) {
        // Two atoms of the same element never form a single-atom group; a single bond tests
        // isGroup, a double bond isGroup2, and any other bond type fails.
        if (a.getAtno() == b.getAtno())
            return false;
        switch (a.getBondTo(b).getType()) {
            case 1:
                return SimpleGroup.isGroup(a);
            case 2:
                return SimpleGroup.isGroup2(a);
            default:
                return false;
        }
    }

    MolAtom[] removeGroups(MolAtom[] ch, int nAtoms) {
        if (nAtoms == 1)
            return ch;
        int from = 0;
        int to = nAtoms;
        MolAtom a0;
        // The first atom is trimmed when it is not the radical, has at most one bond in the whole
        // molecule (or no counterpart) and forms a single-atom group with its neighbor; the last
        // atom is tested the same way, without the radical exception.
        if ((a0 = ch[0]) != radical) {
            MolAtom o0 = global(a0);
            if ((o0 == null || o0.getBondCount() <= 1) && isSingleAtomGroup(a0, ch[1]))
                from++;
        }
        MolAtom a1;
        MolAtom o1 = global(a1 = ch[nAtoms - 1]);
        if ((o1 == null || o1.getBondCount() <= 1) && isSingleAtomGroup(a1, ch[nAtoms - 2]))
            to--;
        if (from == 0 && to == nAtoms)
            return ch;
        if (from == to)
            return ch; // e.g, =O or IBr
        // The kept range from..to-1 is copied; e.g. C-C-O with a terminal single-bonded O gives
        // C-C if O passes isGroup.
        MolAtom[] ch2 = new MolAtom[to - from];
        System.arraycopy(ch, from, ch2, 0, to - from);
        return ch2;
    }

    /** Returns the group match at the given index. */
    GroupMatch match(int i) {
        return (GroupMatch) matches.get(i);
    }

    void findGroups() {
        // Matches are handled in the order GroupSearch returns them; atoms marked -1 by an earlier
        // match reject any later overlapping match, so earlier matches win.
        next:
        for (GroupSearch finder = new GroupSearch(m); finder.findNext(); ) {
            Structure s = finder.getMatch().cloneIfNeeded(m);
            int root = finder.getMatchRoot();
            int[] match = finder.getMatchedAtoms();
            Molecule query = finder.getQuery();
            // first filtering
            ArrayList substRoots = new ArrayList();
            boolean radicalPrimeAmine = false;
            // The filter loop runs from the last matched atom to the first. A radical nitrogen,
            // accepted only as the last atom, therefore sets radicalPrimeAmine before atom 0 is
            // checked.
            for (int i = match.length; --i >= 0; ) {
                int iAtom = match[i];
                // do not match atoms twice
                if (marker[iAtom] == -1)
                    continue next;
                MolAtom a = m.getAtom(iAtom);
                MolAtom qa = query.getAtom(i);
                MolAtom originalA;
                originalA = global(a);
                if (originalA == null) {
                    originalA = a;
                }
                if (a == radical && !s.checkRadical(originalA, qa))
                    continue next;
                if (!s.checkMatchedAtom(originalA, qa))
                    continue next;
                // For such an amine, atom 0 only needs an unchanged bond count or a carbon
                // neighbor.
                if (i == 0 && radicalPrimeAmine) {
                    if (!isBondedToCarbon(qa, originalA))
                        continue next;
                    else
                        continue; // makes no sense to check anything else for
                    //  part of an amine group
                }
                // the bond between the match root and the radical must fit the group
                if (i == 0 && radical != null && root >= 0) {
                    MolBond rootToRad = m.getAtom(root).getBondTo(a);
                    if (rootToRad != null && s.rootBond > 0 && s.rootBond != rootToRad.getType())
                        continue next;
                }
                // A failed substitution check here skips only the remaining checks for atom 0; it
                // does not reject the match.
                if (i == 0 && !s.checkAllSubstitutions())
                    continue;
                // a radical nitrogen is accepted only as the last matched atom,
                // singly bonded to the root if there is one
                if (a == radical && a.getAtno() == 7) {
                    if (i != match.length - 1)
                        continue next;
                    if (this.root != null) {
                        MolBond radToRoot = global(radical).getBondTo(global(this.root));
                        if (radToRoot == null || radToRoot.getType() != 1)
                            continue next;
                    }
                    radicalPrimeAmine = true;
                }
                // A bond count that differs from the query needs checkSubstitutedAtom to agree,
                // except for query atoms of number 131.
                if (qa.getAtno() != 131 && originalA.getBondCount() != qa.getBondCount() && !s.checkSubstitutedAtom(
                        originalA, qa, m, match)) {
                    continue next;
                }
            }
            if (!s.isAcceptable())
                continue;
            // Consumption loop: atom 0 is consumed unless the group eats carbon.
            for (int i = match.length; --i >= 0; ) {
                int iAtom = match[i];
                boolean mark = true;
                if (i == 0) {
                    mark = !s.eatCarbon;
                } else {
                    MolAtom a = m.getAtom(iAtom);
                    MolAtom qa = query.getAtom(i);
                    MolAtom originalA;
                    originalA = global(a);
                    if (originalA == null) {
                        originalA = a;
                    }
                    // A radical nitrogen turns the group: turnedGroup gets the index this match is
                    // about to receive, and the radical is cleared so the later steps treat this
                    // part as radical-free.
                    if (a == radical && a.getAtno() == 7) {
                        turnedGroup = matches.size();
                        radical = null;
                    }
                    if (qa.getAtno() == 131) //$ any acyclic atom
                    {
                        incompleteMatch = true;
                        mark = false; // don't consume atom
                    } else if (originalA.getBondCount() != qa.getBondCount())
                        findSubstituents(match, substRoots, iAtom, a, s.canHaveSubstituents());
                }
                if (mark)
                    marker[iAtom] = -1;
            }
            // The root's marker becomes a bond counter: set first to bonds + 1, then reduced by
            // the bonds the group uses (the query root's bond count for an eating group, else 1).
            // E.g. a 4-bond carbon goes 5, 4, 3, 2 over three groups, and at 2, with at most one
            // free bond left, it becomes an extra chain end.
            if (root >= 0 && marker[root] >= 0) {
                if (marker[root] == 0)
                    marker[root] = m.getAtom(root).getBondCount() + 1;
                int d = s.eatCarbon ? query.getAtom(0).getBondCount() : 1;
                marker[root] -= d;
                if (marker[root] <= 2)
                    additionalEnds.add(root);
            }
            GroupMatch match2 = new GroupMatch(s, match, substRoots);
            matches.add(match2);

            groupRoots.add(root);
            groupStarts.add(finder.getMatchStart());
        }
        // More than 50 group matches aborts naming.
        if (groupRoots.size() > 50)
            throw new IUPACNamer.UnsupportedError("Structure is too large to be named");
    }

    private boolean isBondedToCarbon(MolAtom qa, MolAtom originalA) {
        // An atom with no extra bonds passes; otherwise it needs a carbon neighbor.
        if (originalA.getBondCount() == qa.getBondCount())
            return true;
        for (int i = originalA.getBondCount(); --i >= 0; )
            if (originalA.getLigand(i).getAtno() == 6)
                return true;
        return false;
    }

    /**
     * Finds the atoms connected to a match atom that do not belong to the
     * match. These substituents are added to the array, or marked as done
     * if they cannot be captured.
     *
     * @param match   Matched atom indexes.
     * @param result  Child atoms of the match are added and waiting for the
     *                next connected atom.
     * @param iAtom   Index of the substituted match atom.
     * @param a       Substituted match atom.
     * @param capture If false, substituents are marked as special atoms
     *                rather than saved to <code>result</code>.
     */
    private void findSubstituents(int[] match, ArrayList result, int iAtom, MolAtom a, boolean capture) {
        if (capture)
            result.add(a);
        else {
            marker[m.indexOf(a)] = -1;
        }
        a:
        for (int i = a.getBondCount(); --i >= 0; ) {
            MolAtom b = a.getLigand(i);
            // Neighbors inside the match, or equal to the attachment root, are not substituents.
            if (b == root || Util.indexOf(m.indexOf(b), match) != -1)
                continue a;
            if (capture)
                result.add(b);
            else
                markChain(b);
        }
        if (!capture)
            return;
        // The null closes this atom's entry in the flat list that group() reads.
        result.add(null);
        // remember the first matched atom of the group for this substituted atom
        substituentRootGroupRoot[iAtom] = match[0];
    }

    private void markChain(MolAtom head) {
        int mi = m.indexOf(head);
        // Floods from head through every free atom, marking each -1; atoms already negative stop
        // the spread, including the substituted atom marked just before.
        if (marker[mi] < 0)
            return;
        marker[mi] = -1;
        for (int i = head.getBondCount(); --i >= 0; )
            markChain(head.getLigand(i));
    }

    private String debugPrintChainIndexes(MolAtom[] currChain) {
        // Builds a string such as C(3)-O(4)-null from the atom symbols and their
        // SubmoleculeBuilder indexes.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < currChain.length; i++) {
            MolAtom mol = currChain[i];
            if (i > 0) {
                sb.append('-');
            }
            if (mol == null)
                sb.append("null");
            else {
                sb.append(mol.getSymbol());
                int n = SubmoleculeBuilder.indexOf(currChain[i]);
                sb.append("(").append(n).append(")");
            }
        }

        return sb.toString();
    }
}
