package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;

/**
 * A characteristic group of the {@link GroupDictionary} found in a structure: named as suffix of
 * its parent when it is the principal group, else as prefix, with the substituents on its atoms.
 */
class CharacteristicGroup extends SubstituablePart {

    /** The group; null for the groups of one atom ({@link SimpleGroup}). */
    GroupDictionary.Structure group;
    /** True if the group's carbon is an atom of its parent chain. */
    boolean eatCarbon;
    /** The matched atoms. */
    MolAtom[] atoms;
    /** The double bond of the group with E/Z configuration, or null. */
    MolBond ezBond;
    /** The first atom of the group. */
    MolAtom start;
    /** The atom the group is named from when it is turned around, or null. */
    MolAtom turn;
    private MolBond rootBond;
    private boolean forcedSuffix = false;
    private boolean prefixOnly = false;

    CharacteristicGroup(MolAtom root) {
        super(root);
    }

    /**
     * Creates the group found on an atom.
     * @param superParent the atom of the parent the group is on (the group's carbon if it belongs
     *        to the parent)
     * @param conn the neighbour of the group's carbon in its parent chain, or null
     * @param mapStart the first atom of the group
     * @param s the group
     * @param prefixOnly true if the group is cited as prefix only
     * @param turn1 the atom the group is named from when it is turned around, or null
     */
    static CharacteristicGroup create(MolAtom superParent, MolAtom conn, MolAtom mapStart,
                                      GroupDictionary.Structure s, boolean prefixOnly, MolAtom turn1) {
        CharacteristicGroup g = new CharacteristicGroup(superParent);
        g.group = s;
        g.eatCarbon = s.eatCarbon;
        g.start = mapStart;
        g.turn = turn1;
        // Nothing in this class clears the flag once it is set.
        if (prefixOnly) {
            g.prefixOnly = true;
        }
        return g;
    }

    /**
     * The group is no suffix of a parent it was chosen for before: it stands for itself.
     */
    void clearAsSuffix() {
        forcedSuffix = false;
        // Dropping the suffix role also detaches the group from its parent.
        setParent(null);
    }

    /**
     * The group is named as suffix of its chain even as a substituent ("acetamido").
     */
    void forceAsSuffix() {
        forcedSuffix = true;
    }

    boolean isForcedSuffix() {
        return forcedSuffix;
    }

    /**
     * Records the bond by which the group, a suffix of its parent, is bonded to it.
     */
    void setRootBond(MolBond bond) {
        rootBond = bond;
    }

    @Override
    int suffixJuniority() {
        // One-atom groups give -1, so canBeSuffix is false for them.
        return group == null ? -1 : group.suffixJuniority;
    }

    /**
     * @return true if the group may be the principal characteristic group of a parent
     */
    boolean canBeSuffix() {
        return !prefixOnly && suffixJuniority() >= 0;
    }

    /**
     * @return true if the group's carbon is the given atom of the part
     */
    boolean inParent(SimplePart part, int atom) {
        // The carbon must be eaten both by the dictionary entry and by this instance, and a start
        // atom is needed.
        if (group == null || !group.eatCarbon || !eatCarbon || start == null) {
            return false;
        }
        // Original atoms are compared, so a copy of the start atom in a submolecule still matches.
        return SubmoleculeBuilder.originalAtom(part.getAtom(atom)) == SubmoleculeBuilder.originalAtom(start);
    }

    /**
     * @return the suffix of the group: the chain form ("oic acid") when its carbon is in the
     *         parent chain, else the full form ("carboxylic acid")
     */
    String suffixName(boolean inChain) {
        if (group.suffixName == null) {
            throw new IUPACNamer.UnsupportedError("no suffix of " + group);
        }
        return inChain ? group.chainSuffixName() : group.suffixName;
    }

    private boolean inChain() {
        // The chain forms apply only when the parent is a Chain.
        return eatCarbon && group != null && group.eatCarbon && getParent() instanceof Chain;
    }

    /**
     * Names the group as a compound of its own ("dimethyl carbonate", "N,N'-dimethylurea"): the
     * substituents on atoms without special locant (the alkyl groups of esters) as words before
     * it, the others as prefixes with their locants.
     */
    @Override
    String getName() {
        if (group == null || group.suffixName == null) {
            throw new IUPACNamer.UnsupportedError("the group " + group + " alone");
        }
        java.util.ArrayList<String> words = new java.util.ArrayList<String>();
        java.util.TreeMap<String, java.util.ArrayList<String>> prefixes = new java.util.TreeMap<String, java.util.ArrayList<String>>();
        for (int i = 0; i < getSubstituentCount(); i++) {
            Part p = getSubstituent(i);
            String n = p.getPrefixName();
            int l = getSubstituentLocant(i);
            // A substituent without a special locant becomes a separate word before the name, such
            // as the alkyl of an ester.
            if (!Util.isSpecialLocant(l)) {
                words.add(Modifiers.metalName(n));
                continue;
            }
            // Complex or hyphenated prefixes are parenthesized so their own locants stay apart.
            if (p.complex() || n.indexOf('-') != -1) {
                n = Util.parenthesize(n);
            }
            if (!prefixes.containsKey(n)) {
                prefixes.put(n, new java.util.ArrayList<String>());
            }
            prefixes.get(n).add(Util.locant(l));
        }
        // Sorting puts equal words side by side. The loop then collapses each run, so two "methyl"
        // become "dimethyl " and one stays plain, since greek(1) is "".
        java.util.Collections.sort(words);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.size();) {
            int j = i;
            while (j < words.size() && words.get(j).equals(words.get(i))) {
                j++;
            }
            sb.append(Chem.greek(j - i)).append(words.get(i)).append(' ');
            i = j;
        }
        if (group.getPrefix() != null) {
            sb.append(group.getPrefix());
        }
        java.util.ArrayList<String> names = new java.util.ArrayList<String>(prefixes.keySet());
        // The keys are re-sorted by alphabetical citation order rather than the map's string
        // order.
        java.util.Collections.sort(names, (x, y) -> Util.alphabeticalOrder(x, y));
        boolean first = true;
        for (String n : names) {
            java.util.ArrayList<String> l = prefixes.get(n);
            java.util.Collections.sort(l);
            if (!first) {
                sb.append('-');
            }
            // For example, locants N and N' of "methyl" give "N,N'-dimethyl". Groups are joined by
            // '-'.
            sb.append(String.join(",", l)).append('-').append(Chem.greek(l.size())).append(n);
            first = false;
        }
        return sb + group.suffixName;
    }

    @Override
    String computePrefixName() {
        if (inChain()) {
            if (group.chainPrefixName == null) {
                throw new IUPACNamer.UnsupportedError(group + " in a chain beside a senior group");
            }
            return group.chainPrefixName;
        }
        // The alkyl substituents become "oxy" words before the acyl part.
        if (group instanceof Acid && group.getSuffix1() == GroupDictionary.ESTER) {
            // the ester as prefix: "(ethoxycarbonyl)"
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < getSubstituentCount(); i++) {
                sb.append(EtherSubstituent.oxyName(getSubstituent(i).getPrefixName()));
            }
            String s = group.suffixName;
            // "carboxyl..." becomes "carbonyl". Other suffixes lose their last three letters and
            // take "yl", so "sulfonate" would give "sulfonyl".
            return sb + (s.startsWith("carboxyl") ? "carbonyl" : s.substring(0, s.length() - 3) + "yl");
        }
        if (group.prefixName == null) {
            throw new IUPACNamer.UnsupportedError(group + " cited as prefix");
        }
        return substituentPrefixes() + group.prefixName;
    }

    @Override
    boolean complex() {
        return super.complex() || group != null && group.complex;
    }

    @Override
    int parentSeniority() {
        // Groups that must always be the parent get a fixed value below the Integer.MAX_VALUE
        // given to all others.
        return group != null && group.alwaysParent ? 0x60000000 : Integer.MAX_VALUE;
    }

    @Override
    boolean needsLocants() {
        return group == null || group.needsLocants();
    }

    @Override
    int getCharge() {
        return group != null ? group.getCharge() : 0;
    }
}
