package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An unbranched acyclic parent (or substituent) chain with its branches: named as an alkane,
 * a homogeneous hetero chain ("disulfane") or, with four hetero atoms or more, by replacement
 * prefixes ("2,5,8,11-tetraoxadodecane"), numbered from either end.
 */
class Chain extends SimplePart {

    /** The acyclic structure the chain was found in. */
    Molecule completeMolecule;
    /** The atoms of the complete structure in the whole structure, or null if it is the whole. */
    int[] completeAtomIndexMap;
    /** The atoms of the chain in the complete structure, in chain order. */
    MolAtom[] chainAtoms;

    private Chain(Molecule chain, int[] atomIndexMap) {
        super(chain, atomIndexMap);
    }

    /**
     * Creates a chain bonded to the atom root of its parent through its atom radical, or a parent
     * chain if both are null.
     * @param m the acyclic structure
     * @param owner the parts owning the atoms of the groups of the chain
     * @param atomIndexMap the atoms of m in the whole structure, or null
     * @param prefixRequired true if the characteristic groups are all cited as prefixes
     */
    static Part create(Molecule m, HashMap owner, int[] atomIndexMap, MolAtom root, MolAtom radical,
                       MolAtom[] ch, Part[] branches, boolean prefixRequired) {
        // A bond is looked up only when both ends are given. A chain with a root is always named
        // as a substituent.
        MolBond bond = root != null && radical != null ? root.getBondTo(radical) : null;
        // Suffixes only for a parent chain whose groups need not all be prefixes.
        return make(m, owner, atomIndexMap, ch, root, radical, bond, root != null, branches,
                !prefixRequired && radical == null);
    }

    /**
     * Creates a chain bonded to its parent by rootBond through its atom radical, or a parent chain
     * if both are null.
     * @param substituentRootGroupRoot for the substituted atoms of groups, the first atom of their
     *        group
     */
    static Part create(Molecule m, HashMap owner, int[] atomIndexMap, MolAtom radical, MolBond rootBond,
                       MolAtom[] ch, Part[] branches, int[] substituentRootGroupRoot) {
        MolAtom root = null;
        if (rootBond != null && radical != null) {
            MolAtom o = SubmoleculeBuilder.originalAtom(radical);
            // rootBond lies in the whole structure, so its far end is found from the original
            // radical atom.
            root = rootBond.getAtom1() == o ? rootBond.getAtom2() : rootBond.getAtom1();
        }
        Chain c = make(m, owner, atomIndexMap, ch, root, radical, rootBond, rootBond != null, branches,
                radical == null);
        if (substituentRootGroupRoot != null && branches != null) {
            // substituents found later on a substituted atom of a group belong to that group
            for (int i = 0; i < substituentRootGroupRoot.length; i++) {
                // 0 marks an atom i of m with no group root.
                if (substituentRootGroupRoot[i] == 0) {
                    continue;
                }
                MolAtom first = SubmoleculeBuilder.originalAtom(m.getAtom(substituentRootGroupRoot[i]));
                for (Part b : branches) {
                    if (b instanceof CharacteristicGroup && ((CharacteristicGroup) b).start != null
                            && SubmoleculeBuilder.originalAtom(((CharacteristicGroup) b).start) == first) {
                        // Later substituents on atom i go to the group starting at that root.
                        c.owners.put(SubmoleculeBuilder.originalAtom(m.getAtom(i)), b);
                    }
                }
            }
        }
        return c;
    }

    /**
     * Builds the chain with its branches. Where some principal groups have their carbon in the
     * chain and others not (three carboxy groups), the chain leaves out the carbons of all, so
     * that all are named alike ("propane-1,2,3-tricarboxylic acid", IUPAC P-65.1.2.2.1).
     */
    private static Chain make(Molecule m, HashMap owner, int[] atomIndexMap, MolAtom[] ch, MolAtom root,
                              MolAtom radical, MolBond bond, boolean substituent, Part[] branches,
                              boolean suffixes) {
        // Each call rebuilds the chain from scratch, because trimming changes its atoms and
        // locants.
        Chain c = build(m, owner, atomIndexMap, ch);
        c.root = root;
        c.attach(radical, bond, substituent);
        c.addBranches(branches, suffixes);
        Modifiers mod = c.modifiers;
        MolAtom[] shorter = withoutPrefixCarbons(c, ch, radical);
        // The chain shrank, so everything is rebuilt on the shorter atom list with the groups
        // already changed.
        if (shorter != ch) {
            return make(m, owner, atomIndexMap, shorter, root, radical, bond, substituent, branches, suffixes);
        }
        // Under three atoms there is nothing to trim while keeping a parent.
        if (mod.suffixGroups == null || ch.length < 3) {
            return c;
        }
        boolean in = false;
        boolean out = false;
        for (int i = 0; i < mod.suffixGroups.size(); i++) {
            boolean p = mod.suffixGroups.get(i).inParent(c, mod.suffixLocants[i]);
            in |= p;
            out |= !p;
        }
        // Trimming is needed only when some principal groups have their carbon in the chain and
        // some do not.
        if (!in || !out) {
            return c;
        }
        int from = 0;
        int to = ch.length;
        for (int i = 0; i < mod.suffixGroups.size(); i++) {
            CharacteristicGroup g = mod.suffixGroups.get(i);
            if (!g.inParent(c, mod.suffixLocants[i])) {
                continue;
            }
            int at = mod.suffixLocants[i];
            // The group now names its own carbon ("carboxylic acid") and hangs on the neighbouring
            // chain atom.
            g.eatCarbon = false;
            // A group with its carbon in the chain sits at an end: locant 0 drops the first atom,
            // any other the last. Five atoms with groups at 0 and 4 leave atoms 1 to 3.
            if (at == 0) {
                from = 1;
                g.root = ch[1];
            } else {
                to = ch.length - 1;
                g.root = ch[ch.length - 2];
            }
        }
        MolAtom[] trimmed = new MolAtom[to - from];
        System.arraycopy(ch, from, trimmed, 0, trimmed.length);
        return make(m, owner, atomIndexMap, trimmed, root, radical, bond, substituent, branches, suffixes);
    }

    /**
     * The chain without the end carbons of groups cited as prefixes that have no prefix for their
     * carbon in a chain ("carboxymethyl", not a carboxylic acid in the chain); the chain itself if
     * there are none.
     */
    private static MolAtom[] withoutPrefixCarbons(Chain c, MolAtom[] ch, MolAtom radical) {
        // A one-atom chain is never shortened.
        if (c.modifiers.substituents == null || ch.length < 2) {
            return ch;
        }
        int from = 0;
        int to = ch.length;
        for (Object o : c.modifiers.substituents) {
            Part p = ((Substituent) o).part;
            if (!(p instanceof CharacteristicGroup)) {
                continue;
            }
            CharacteristicGroup g = (CharacteristicGroup) p;
            int at = ((Substituent) o).root;
            // Skipped: groups off the chain ends, groups with a chain prefix name, and the atom
            // carrying the free valence, which must stay.
            if (at < 0 || !g.inParent(c, at) || g.group.chainPrefixName != null
                    || radical != null && SubmoleculeBuilder.originalAtom(ch[at]) == SubmoleculeBuilder.originalAtom(radical)) {
                continue;
            }
            // The length check keeps at least one atom: a two-atom chain loses only one end.
            if (at == 0 && to - from > 1) {
                from = 1;
                g.eatCarbon = false;
                g.root = ch[1];
            } else if (at == ch.length - 1 && to - from > 1) {
                to = ch.length - 1;
                g.eatCarbon = false;
                g.root = ch[ch.length - 2];
            }
        }
        if (from == 0 && to == ch.length) {
            return ch;
        }
        MolAtom[] r = new MolAtom[to - from];
        System.arraycopy(ch, from, r, 0, r.length);
        return r;
    }

    private static Chain build(Molecule m, HashMap owner, int[] atomIndexMap, MolAtom[] ch) {
        SubmoleculeBuilder sb = new SubmoleculeBuilder(m);
        // A single atom has no bond to bring it in.
        if (ch.length == 1) {
            sb.add(ch[0]);
        }
        for (int i = 1; i < ch.length; i++) {
            sb.addBond(ch[i - 1], ch[i]);
        }
        int[] map = sb.atomIndexMap.toArray();
        if (atomIndexMap != null) {
            // Composes the maps so the indices point into the whole structure.
            map = Util.apply(atomIndexMap, map);
        }
        Chain c = new Chain(sb.getMolecule(), map);
        c.completeMolecule = m;
        c.completeAtomIndexMap = atomIndexMap;
        c.chainAtoms = ch;
        // A given owner map is shared, so groups registered here are seen by the caller's other
        // parts.
        c.owners = owner != null ? owner : new HashMap();
        return c;
    }

    /** the free valence of a substituent chain at its atom radical */
    private void attach(MolAtom radical, MolBond bond, boolean substituent) {
        if (radical == null) {
            return;
        }
        MolAtom local = SubmoleculeBuilder.localAtom(radical, originalMolecule);
        // The free valence must lie on one of the chain atoms.
        if (local == null) {
            throw new IUPACNamer.Failure("free valence outside the chain");
        }
        this.radical = local;
        if (substituent) {
            // With no bond, the single-bond ending is used; the ending is indexed by bond type.
            int type = bond == null ? 1 : bond.getType();
            modifiers.setEnding(originalMolecule.indexOf(local), Chem.substituentEnding[type]);
            modifiers.setRootBond(bond, false);
        }
    }

    /** the branches as substituents; with suffixes the principal groups among them as suffixes */
    private void addBranches(Part[] branches, boolean suffixes) {
        if (branches == null || branches.length == 0) {
            return;
        }
        ArrayList parts = new ArrayList();
        IntVector atoms = new IntVector();
        for (Part b : branches) {
            if (b instanceof CharacteristicGroup && ((CharacteristicGroup) b).atoms != null) {
                // substituents found later on the atoms of a group belong to the group
                for (MolAtom a : ((CharacteristicGroup) b).atoms) {
                    MolAtom o = SubmoleculeBuilder.originalAtom(a);
                    // Only atoms outside this chain that no other group owns yet are registered;
                    // the first group wins.
                    if (SubmoleculeBuilder.localAtom(o, originalMolecule) == null && !owners.containsKey(o)) {
                        owners.put(o, b);
                    }
                }
            }
            int atom = -1;
            if (b.root != null) {
                MolAtom local = SubmoleculeBuilder.localAtom(b.root, originalMolecule);
                if (local != null) {
                    atom = originalMolecule.indexOf(local);
                }
            }
            // Forced suffixes stay suffixes even when suffixes are off.
            if (b instanceof CharacteristicGroup && ((CharacteristicGroup) b).isForcedSuffix() && atom >= 0) {
                modifiers.addSuffixGroup((CharacteristicGroup) b, atom);
                continue;
            }
            parts.add(b);
            // parts and atoms stay parallel; -1 marks a branch whose root is not on the chain.
            atoms.add(atom);
        }
        if (suffixes) {
            modifiers.findSuffixGroup(originalMolecule, atoms, parts);
        }
        for (int i = 0; i < parts.size(); i++) {
            Part b = (Part) parts.get(i);
            if (atoms.get(i) >= 0) {
                addSubstituent(b, atoms.get(i));
            } else {
                addSubstituent(b);
            }
        }
    }

    @Override
    int[][][] recognize() {
        int n = getAtomCount();
        int[] forward = new int[n];
        int[] backward = new int[n];
        for (int i = 0; i < n; i++) {
            forward[i] = i + 1;
            backward[i] = n - i;
        }
        // A single atom gets one numbering, since both directions are the same.
        if (n == 1) {
            return new int[][][]{{Util.int0, forward}};
        }
        return new int[][][]{{Util.int0, forward}, {Util.int0, backward}};
    }

    @Override
    String nameDescriptor(int[] atomIndexes, int[] locants, boolean skipTypeCode, boolean useIndicatedHydrogen) {
        int n = getAtomCount();
        if (isAminoAcid()) {
            return AminoAcid.name(SubmoleculeBuilder.originalAtom(getAtom(0)));
        }
        int atno = getAtom(0).getAtno();
        boolean homogeneous = true;
        for (int i = 1; i < n; i++) {
            homogeneous &= getAtom(i).getAtno() == atno;
        }
        // A mixed chain is named by its full length. For a 12-atom chain that gives "dodecane",
        // with "oxa" prefixes added elsewhere.
        if (!homogeneous) {
            // replacement name: the hetero atoms are cited as "a" prefixes of the carbon chain
            return Chem.carbonChainName(n);
        }
        for (int i = 0; i < n; i++) {
            MolAtom o = SubmoleculeBuilder.originalAtom(getAtom(i));
            int valence = o.getValence();
            // Charged atoms may have any valence.
            if (atno != 6 && o.getCharge() == 0 && valence != Chem.standardValence(atno)) {
                throw new IUPACNamer.UnsupportedError("hetero atom of non-standard valence in a chain");
            }
        }
        String name = Chem.hydrideName(atno, n);
        if (name == null) {
            throw new IUPACNamer.UnsupportedError("unsupported chain atom: " + getAtom(0).getSymbol());
        }
        return name;
    }

    @Override
    boolean isAminoAcid() {
        return getAtomCount() == 1 && AminoAcid.isAminoAcid(SubmoleculeBuilder.originalAtom(getAtom(0)));
    }

    /**
     * An acyl group whose only substituent is its oxo group ("acetyl") is no complex prefix.
     */
    @Override
    boolean complex() {
        // A lone oxo group on an acyl chain ("acetyl") makes no complex prefix.
        return super.complex() && !(modifiers.getNumberOfSubstituents() == 1 && modifiers.isAcyl());
    }

    @Override
    boolean needsLocants() {
        return getAtomCount() > 1;
    }

    @Override
    int parentSeniority() {
        // The value drops by one per atom, capped at 0xffff atoms.
        return 0x40000000 - Math.min(getAtomCount(), 0xffff);
    }

    @Override
    int compareSeniority(Part part) {
        // Other kinds of parts compare as equal here.
        return part instanceof Chain ? ChainComparator.compare(this, (Chain) part) : 0;
    }
}
