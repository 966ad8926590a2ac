package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * What modifies the name of a part's skeleton: substituents (prefixes), principal characteristic
 * groups (suffixes), charges, free valences, double and triple bonds, added hydrogen, stereo and
 * isotope descriptors. Chooses the numbering of the part by the rule of lowest locants (IUPAC
 * P-31.1.4) and writes the prefixes and suffixes of the name.
 */
class Modifiers {

    /** A cumulative suffix of a charged atom ("ium", "ide", "ylium"). */
    static class Suffix {
        String suffix;
        int atom;

        Suffix(int atom, String suffix) {
            this.atom = atom;
            this.suffix = suffix.intern();
        }
    }

    SimplePart part;
    ArrayList substituents;
    ArrayList<CharacteristicGroup> suffixGroups;
    /** The atoms of the part that the suffix groups are on, parallel to suffixGroups. */
    int[] suffixLocants;
    ArrayList<Suffix> suffixes = new ArrayList<Suffix>();
    private String ending;
    private int endingLocant = -1;
    /** Double and triple bonds: type, atom, atom. */
    private final ArrayList<int[]> bonds = new ArrayList<int[]>();
    private int[] saturatedAtoms = Util.int0;
    private final IntVector chiralAtoms = new IntVector();
    private final IntVector chiralities = new IntVector();
    private final IntVector isotopeAtoms = new IntVector();
    private final IntVector massnos = new IntVector();
    /** Isotopic hydrogens (explicit hydrogen atoms) on atoms of the part, and their mass numbers. */
    private final IntVector isotopeHAtoms = new IntVector();
    private final IntVector isotopeHMassnos = new IntVector();
    boolean rootBondDescribedInParent;
    int rootBondStereo;
    /** The numbering of the name last printed. */
    private int[] lastLocants;
    private int[] lastPrimes;

    Modifiers(SimplePart part) {
        this.part = part;
    }

    // ------------------------------------------------------------------ collecting

    void addBond(int type, int atom1, int atom2) {
        bonds.add(new int[]{type, atom1, atom2});
    }

    void addChiralAtom(int atom, int chirality) {
        chiralAtoms.add(atom);
        chiralities.add(chirality);
    }

    void addCumulativeSuffix(int atom, String suffix) {
        suffixes.add(new Suffix(atom, suffix));
    }

    void addIsotope(int atom, int massno) {
        isotopeAtoms.add(atom);
        massnos.add(massno);
    }

    /**
     * Adds the atoms named with "hydro" prefixes. An atom with a double bond out of the part (the
     * carbon of a ring ketone) gets no "hydro" of its own where the others pair up without it
     * ("anthracene-9,10-dione"); hydro prefixes come in pairs.
     */
    void addSaturatedAtoms(int[] atoms) {
        IntVector kept = new IntVector();
        for (int a : atoms) {
            if (!exocyclicDoubleBond(a)) {
                kept.add(a);
            }
        }
        // For example, atoms {3,4,5} with an exocyclic double bond on 5 keep {3,4}. If dropping
        // atoms leaves an odd count, the original list is used when it is even, and two odd counts
        // fail.
        if (kept.size() % 2 == 0) {
            atoms = kept.toArray();
        } else if (atoms.length % 2 != 0) {
            throw new IUPACNamer.UnsupportedError("ring with indicated hydrogen");
        }
        // Atoms are appended to those of earlier calls, never replaced.
        int[] s = new int[saturatedAtoms.length + atoms.length];
        System.arraycopy(saturatedAtoms, 0, s, 0, saturatedAtoms.length);
        System.arraycopy(atoms, 0, s, saturatedAtoms.length, atoms.length);
        saturatedAtoms = s;
    }

    /**
     * Adds a substituent on an atom of the part; a negative (special) locant such as -1 for "N"
     * is kept as extra locant.
     */
    private boolean exocyclicDoubleBond(int atom) {
        // This is true when the atom has a double bond to an atom that has no counterpart in the
        // part, such as the oxygen of a ring ketone.
        beldetia.struc.MolAtom o = SubmoleculeBuilder.originalAtom(part.getAtom(atom));
        for (int i = 0; i < o.getBondCount(); i++) {
            if (o.getBond(i).getType() == MolBond.DOUBLE
                    && SubmoleculeBuilder.localAtom(o.getLigand(i), part.originalMolecule) == null) {
                return true;
            }
        }
        return false;
    }

    void addSubstituent(int attachmentPoint, Part p) {
        // Only an isotopic hydrogen on an atom of the part takes this path; on a special locant it
        // stays a prefix.
        if (p.isHydrogen() && attachmentPoint >= 0 && p.getModifiers().massnos.size() > 0) {
            // an isotopic hydrogen is no prefix; its mass number goes to the isotope descriptor
            isotopeHAtoms.add(attachmentPoint);
            isotopeHMassnos.add(p.getModifiers().massnos.get(0));
            return;
        }
        if (substituents == null) {
            substituents = new ArrayList();
        }
        Substituent s;
        if (attachmentPoint >= 0) {
            s = new Substituent(p, this, attachmentPoint, true, null);
        } else if (attachmentPoint == -1 || attachmentPoint < -1000000000) {
            s = new Substituent(p, this, -899, false, Util.locant(attachmentPoint));
        } else {
            s = new Substituent(p, this, -899, false, " ");
        }
        substituents.add(s);
        // The part's prefix name is reset so that it is built again with the new substituent.
        p.setParent(part);
        part.resetPrefixName();
    }

    /**
     * Adds substituents on atoms of the part; an atom -1 gives a substituent without locant.
     */
    void addSubstituents(int[] atoms, Part[] parts) {
        for (int i = 0; i < parts.length; i++) {
            if (atoms[i] == -1) {
                if (substituents == null) {
                    substituents = new ArrayList();
                }
                substituents.add(new Substituent(parts[i], this, -899, false, ""));
                parts[i].setParent(part);
                part.resetPrefixName();
            } else {
                addSubstituent(atoms[i], parts[i]);
            }
        }
    }

    /**
     * Chooses the principal characteristic groups among the parts about to become substituents
     * on the given atoms: the groups with the most senior suffix become suffixes (removed from
     * the lists), unless a suffix of the part is more senior still.
     * @param parent the molecule of the part
     * @param atoms the atoms of the part the parts are on, parallel to parts
     * @param parts the parts
     */
    void findSuffixGroup(Molecule parent, IntVector atoms, ArrayList parts) {
        if (!part.canHaveSuffix() || ending != null) {
            // a substituent cites its characteristic groups as prefixes
            return;
        }
        int best = bestSuffixJuniority();
        for (Iterator it = parts.iterator(); it.hasNext();) {
            int j = juniority(it.next());
            if (j >= 0 && (best < 0 || j < best)) {
                best = j;
            }
        }
        if (best < 0) {
            return;
        }
        // Existing suffixes that are less senior than the new best group become prefixes on the
        // same atoms.
        demoteSuffixGroups(best);
        for (int i = 0; i < parts.size(); i++) {
            // Groups of the best juniority on an atom below 0 stay in the lists and become
            // ordinary substituents. The i-- keeps the index on the element that moved into place
            // after the removal.
            if (juniority(parts.get(i)) == best && atoms.get(i) >= 0) {
                addSuffixGroup((CharacteristicGroup) parts.get(i), atoms.get(i));
                parts.remove(i);
                atoms.remove(i);
                i--;
            }
        }
    }

    private static int juniority(Object p) {
        if (!(p instanceof CharacteristicGroup)) {
            return -1;
        }
        CharacteristicGroup g = (CharacteristicGroup) p;
        return g.canBeSuffix() ? g.suffixJuniority() : -1;
    }

    private int bestSuffixJuniority() {
        if (suffixGroups == null || suffixGroups.isEmpty()) {
            return -1;
        }
        // The first group stands for all of them: findSuffixGroup leaves every suffix group with
        // the same juniority, with lower values being more senior.
        return suffixGroups.get(0).suffixJuniority();
    }

    /** suffix groups less senior than the given ones become substituents */
    private void demoteSuffixGroups(int best) {
        if (suffixGroups == null) {
            return;
        }
        // This walks backwards so that removing index i leaves the lower indices of suffixGroups
        // and suffixLocants still parallel.
        for (int i = suffixGroups.size(); --i >= 0;) {
            if (suffixGroups.get(i).suffixJuniority() > best) {
                CharacteristicGroup g = suffixGroups.remove(i);
                int atom = suffixLocants[i];
                int[] l = new int[suffixLocants.length - 1];
                System.arraycopy(suffixLocants, 0, l, 0, i);
                System.arraycopy(suffixLocants, i + 1, l, i, l.length - i);
                suffixLocants = l;
                addSubstituent(atom, g);
            }
        }
    }

    /**
     * Makes a group a suffix of the part, on one of its atoms.
     */
    void addSuffixGroup(CharacteristicGroup g, int atom) {
        if (suffixGroups == null) {
            suffixGroups = new ArrayList<CharacteristicGroup>();
            suffixLocants = Util.int0;
        }
        suffixGroups.add(g);
        int[] l = new int[suffixLocants.length + 1];
        System.arraycopy(suffixLocants, 0, l, 0, suffixLocants.length);
        l[suffixLocants.length] = atom;
        suffixLocants = l;
        g.setParent(part);
        part.resetPrefixName();
    }

    String getEnding() {
        return ending;
    }

    void setEnding(String ending) {
        // Interning lets acylOxo compare the ending by identity.
        this.ending = ending == null ? null : ending.intern();
        if (ending == null) {
            endingLocant = -1;
        }
        part.resetPrefixName();
    }

    void setEnding(int atom, String ending) {
        setEnding(ending);
        // The locant is set after setEnding(String), because a null ending clears it there.
        endingLocant = atom;
    }

    void setEndingLocant(int atom) {
        endingLocant = atom;
    }

    void setRootBond(MolBond bond, boolean describedInParent) {
        rootBondDescribedInParent = describedInParent;
        rootBondStereo = bond == null ? 0 : Canonicalizer.getStereo(bond.getAtom1(), bond.getAtom2());
    }

    int getNumberOfSubstituents() {
        return substituents == null ? 0 : substituents.size();
    }

    boolean hasNoBonds() {
        return bonds.isEmpty();
    }

    boolean isEmpty() {
        return getNumberOfSubstituents() == 0 && (suffixGroups == null || suffixGroups.isEmpty())
                && suffixes.isEmpty() && ending == null && bonds.isEmpty()
                && saturatedAtoms.length == 0 && chiralAtoms.size() == 0 && isotopeAtoms.size() == 0
                && isotopeHAtoms.size() == 0;
    }

    /** the number of things the name cites besides the skeleton */
    private int count() {
        // The oxo of an acyl group is not counted, because it becomes part of the "oyl" ending.
        return getNumberOfSubstituents() - (acylOxo() != null ? 1 : 0) + (suffixGroups == null ? 0 : suffixGroups.size())
                + suffixes.size() + (ending == null ? 0 : 1) + bonds.size() + saturatedAtoms.length;
    }

    // ------------------------------------------------------------------ numbering

    /**
     * Keeps the numberings that give the lowest locants.
     * @param numberings candidates: descriptor, locant of each atom
     * @return the best ones, all that tie
     */
    int[][][] bestNumberings(int[][][] numberings) {
        if (numberings.length <= 1) {
            return numberings;
        }
        ArrayList best = new ArrayList();
        for (int[][] n : numberings) {
            if (best.isEmpty()) {
                best.add(n);
                continue;
            }
            // Each candidate is compared only with the first kept numbering, because every kept
            // numbering ties with it. For example, candidates giving {1,3}, {1,2} and {1,2} keep
            // the last two.
            int c = compare(n[1], null, ((int[][]) best.get(0))[1], null);
            if (c < 0) {
                best.clear();
                best.add(n);
            } else if (c == 0) {
                best.add(n);
            }
        }
        return Util.intArrayArrayArray(best);
    }

    /**
     * Compares two numberings by the rule of lowest locants: free valences and principal
     * characteristic groups (suffixes), then multiple bonds and hydro prefixes, then double bonds,
     * then all detachable prefixes, then the prefix cited first.
     * @return negative if the first numbering is better
     */
    int compare(int[] n1, int[] p1, int[] n2, int[] p2) {
        // The order of these tests is the order of the rule. A later set only decides when every
        // earlier set ties, and isotopes come last.
        int c = Util.setComparison(suffixLocants(n1, p1), suffixLocants(n2, p2));
        if (c == 0) {
            c = Util.setComparison(bondLocants(n1, p1, 0, true), bondLocants(n2, p2, 0, true));
        }
        if (c == 0) {
            c = Util.setComparison(bondLocants(n1, p1, MolBond.DOUBLE, false),
                    bondLocants(n2, p2, MolBond.DOUBLE, false));
        }
        if (c == 0) {
            c = Util.setComparison(prefixLocants(n1, p1), prefixLocants(n2, p2));
        }
        if (c == 0) {
            c = Util.pointToPointComparison(alphabeticalPrefixLocants(n1, p1),
                    alphabeticalPrefixLocants(n2, p2));
        }
        if (c == 0) {
            // last, the isotopically modified atoms
            c = Util.setComparison(isotopeLocants(n1, p1), isotopeLocants(n2, p2));
        }
        return c;
    }

    /**
     * @return the locant sets that the rule of lowest locants compares, in its order
     */
    int[][] locantSets(int[] n) {
        // These are in the same order as compare, without the isotope set.
        return new int[][]{suffixLocants(n, null), bondLocants(n, null, 0, true),
                bondLocants(n, null, MolBond.DOUBLE, false), prefixLocants(n, null),
                alphabeticalPrefixLocants(n, null)};
    }

    private static int loc(int[] numbering, int[] primes, int atom) {
        int l = numbering[atom];
        if (primes != null && atom < primes.length && primes[atom] > 0) {
            // A primed locant is packed with its prime. A negative locant counts as 0 before
            // packing, so the prime alone is kept.
            l = Util.locant(l < 0 ? 0 : l, primes[atom], 0, 0);
        }
        return l;
    }

    private int[] suffixLocants(int[] n, int[] p) {
        IntVector v = new IntVector();
        if (ending != null && endingLocant >= 0) {
            v.add(loc(n, p, endingLocant));
        }
        if (suffixGroups != null) {
            for (int a : suffixLocants) {
                v.add(loc(n, p, a));
            }
        }
        for (Suffix s : suffixes) {
            v.add(loc(n, p, s.atom));
        }
        return v.toArray();
    }

    private int[] bondLocants(int[] n, int[] p, int type, boolean withHydro) {
        IntVector v = new IntVector();
        // An acyclic part has no SSSR ring either, so it counts as a monocycle here.
        boolean monocycle = part.originalMolecule.getSSSR().length <= 1;
        for (int[] b : bonds) {
            if (type == 0 || b[0] == type) {
                int[] l = bondLocant(n, p, b);
                // in a ring of its own the bond closing the ring (1 and 8) counts as the higher one
                v.add(monocycle && l[1] != 0 ? l[1] : l[0]);
            }
        }
        // With withHydro, the hydro prefixes join the multiple bonds in a single set, so neither
        // set alone decides.
        if (withHydro) {
            for (int a : saturatedAtoms) {
                v.add(loc(n, p, a));
            }
        }
        return v.toArray();
    }

    /** the locant of a bond: the lower one, and the other if it is not the next number */
    private static int[] bondLocant(int[] n, int[] p, int[] b) {
        int l1 = loc(n, p, b[1]);
        int l2 = loc(n, p, b[2]);
        // The lower locant by Util.locantKey comes first. Locants with bit 0x40000000 set are
        // never taken as consecutive, so both of them are kept. For example, 3-4 gives {3,0},
        // printed "3", and 1-8 gives {1,8}, printed "1(8)".
        if (Util.locantKey(l2) < Util.locantKey(l1)) {
            int t = l1;
            l1 = l2;
            l2 = t;
        }
        boolean next = l1 >= 0 && l2 >= 0 && (l1 & 0x40000000) == 0 && (l2 & 0x40000000) == 0
                && l2 == l1 + 1;
        return new int[]{l1, next ? 0 : l2};
    }

    private int[] prefixLocants(int[] n, int[] p) {
        IntVector v = new IntVector();
        if (substituents != null) {
            for (Iterator it = substituents.iterator(); it.hasNext();) {
                Substituent s = (Substituent) it.next();
                if (s.root >= 0) {
                    v.add(loc(n, p, s.root));
                }
            }
        }
        return v.toArray();
    }

    private int[] isotopeLocants(int[] n, int[] p) {
        IntVector v = new IntVector();
        for (int i = 0; i < isotopeAtoms.size(); i++) {
            v.add(loc(n, p, isotopeAtoms.get(i)));
        }
        for (int i = 0; i < isotopeHAtoms.size(); i++) {
            v.add(loc(n, p, isotopeHAtoms.get(i)));
        }
        return v.toArray();
    }

    private int[] alphabeticalPrefixLocants(int[] n, int[] p) {
        if (substituents == null) {
            return Util.int0;
        }
        ArrayList<Substituent> l = new ArrayList<Substituent>();
        for (Iterator it = substituents.iterator(); it.hasNext();) {
            Substituent s = (Substituent) it.next();
            if (s.root >= 0) {
                l.add(s);
            }
        }
        final ArrayList<String> names = new ArrayList<String>();
        for (Substituent s : l) {
            names.add(s.part.getPrefixName());
        }
        Integer[] order = new Integer[l.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Arrays.sort on objects is stable, so equal prefix names keep their insertion order. The
        // locants are then compared in citation order, so the prefix cited first gets the lower
        // locant.
        java.util.Arrays.sort(order, (x, y) -> Util.alphabeticalOrder(names.get(x), names.get(y)));
        int[] r = new int[order.length];
        for (int i = 0; i < order.length; i++) {
            r[i] = loc(n, p, l.get(order[i]).root);
        }
        return r;
    }

    // ------------------------------------------------------------------ printing

    /**
     * @return the oxo group on the atom with the free valence of a substituent chain, which makes
     *         it an acyl group ("propanoyl"), or null
     */
    boolean isAcyl() {
        return acylOxo() != null;
    }

    private Substituent acylOxo() {
        // ending is interned in setEnding, so the identity test against the literal "yl" matches
        // any equal string.
        if (!(part instanceof Chain) || ending != "yl" || endingLocant < 0 || substituents == null) {
            return null;
        }
        for (Iterator it = substituents.iterator(); it.hasNext();) {
            Substituent s = (Substituent) it.next();
            if (s.root == endingLocant && s.part instanceof SimpleGroup
                    && ((SimpleGroup) s.part).getBondType() == MolBond.DOUBLE && "oxo".equals(s.part.getPrefixName())) {
                return s;
            }
        }
        return null;
    }

    /**
     * Decides whether the locants of the name are cited: not where every position of the part is
     * alike and it has one modifier, nor for mononuclear parents.
     */
    private boolean locantsNeeded(boolean hetero) {
        if (!part.needsLocants()) {
            return false;
        }
        boolean twoAtomChain = part instanceof Chain && part.getAtomCount() <= 2;
        // In a two-atom chain the bonds need no locant: "ethene", not "eth-1-ene".
        int count = count() - (twoAtomChain ? bonds.size() : 0);
        // Hetero atoms force locants, except in a chain of a single element.
        if (hetero && !(part instanceof Chain && homogeneous())) {
            return true;
        }
        // For example, "chloroethane" and "chlorobenzene" have one modifier on alike positions, so
        // they get no locant.
        if (symmetric() && count <= 1) {
            return false;
        }
        // every position substituted alike: "hexachlorobenzene", "tetrafluoroethene"
        return !(count == getNumberOfSubstituents() && !part.hasSubstituablePosition() && sameSubstituents());
    }

    /** a skeleton of one element (a hydride chain such as "hydrazine") */
    private boolean homogeneous() {
        Molecule m = part.originalMolecule;
        // A part of zero or one atom counts as homogeneous.
        for (int i = 1; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() != m.getAtom(0).getAtno()) {
                return false;
            }
        }
        return true;
    }

    private boolean sameSubstituents() {
        String name = null;
        for (Iterator it = substituents.iterator(); it.hasNext();) {
            String n = ((Substituent) it.next()).getName();
            if (name != null && !name.equals(n)) {
                return false;
            }
            name = n;
        }
        // With no substituents this is false, so locants are cited.
        return name != null;
    }

    /** every position of the part is alike: a chain of two atoms, a homogeneous monocycle */
    private boolean symmetric() {
        if (part instanceof Chain) {
            return part.getAtomCount() <= 2;
        }
        return part instanceof Monocycle && !HeteroAnalyser.hasHeteroAtoms(part.originalMolecule);
    }

    /**
     * Writes the prefixes of the name: the substituents in alphanumerical order with their
     * locants and multiplying prefixes, then the hydro prefixes, then the isotope descriptor of the
     * skeleton ("dichloro(2H2)methane", "(1-13C)ethanol").
     * @param locants the locant of each atom of the part
     * @param primes the primes of each atom's locant, or null
     * @param sb the name written
     * @return true if the whole name was written
     */
    boolean printPrefix(int[] locants, int[] primes, StringBuffer sb) {
        // These are kept for isotopeDescriptor and stereoDescriptors, which use the numbering of
        // the last print. Printing must therefore come first, or there are no stereo descriptors.
        lastLocants = locants;
        lastPrimes = primes;
        boolean cite = locants != null && locantsNeeded(HeteroAnalyser.hasHeteroAtoms(part.originalMolecule)
                && !part.ignoreHeteroAtoms());
        TreeMap<String, ArrayList<String>> byName = new TreeMap<String, ArrayList<String>>();
        TreeMap<String, ArrayList<Long>> keys = new TreeMap<String, ArrayList<Long>>();
        Substituent acyl = acylOxo();
        if (substituents != null) {
            for (Iterator it = substituents.iterator(); it.hasNext();) {
                Substituent s = (Substituent) it.next();
                if (s.isDetached() || s == acyl) {
                    continue;
                }
                String locant = s.extraLocant != null ? s.extraLocant
                        : s.root >= 0 && locants != null ? Util.locant(loc(locants, primes, s.root)) : null;
                // An extra locant sorts before the numbered ones (key -1), and a substituent
                // without a locant gets key 0.
                long key = s.extraLocant != null ? -1 : s.root >= 0 && locants != null
                        ? Util.locantKey(loc(locants, primes, s.root)) : 0;
                add(byName, keys, s.getName(), locant, key);
            }
        }
        // substituents on the atoms of the principal groups, such as the N-methyl of an amine
        if (suffixGroups != null) {
            // The substituents of the nth suffix group get n primes: N for the first group, N' for
            // the second.
            int prime = 0;
            for (CharacteristicGroup g : suffixGroups) {
                for (int i = 0; i < g.getSubstituentCount(); i++) {
                    int l = g.getSubstituentLocant(i);
                    if (!Util.isSpecialLocant(l)) {
                        continue;
                    }
                    Part p = g.getSubstituent(i);
                    String name = p.getPrefixName();
                    // A name with a dash or a complex structure is put in parentheses before any
                    // multiplying prefix is added.
                    if (p.complex() || name.indexOf('-') != -1) {
                        name = Util.parenthesize(name);
                    }
                    add(byName, keys, name, Util.locant(l) + Util.primes(prime), -1);
                }
                prime++;
            }
        }
        ArrayList<String> names = new ArrayList<String>(byName.keySet());
        // This uses alphanumerical order from Util.alphabeticalOrder, not the plain string order
        // of the TreeMap.
        Collections.sort(names, (x, y) -> Util.alphabeticalOrder(x, y));
        for (String name : names) {
            ArrayList<String> l = byName.get(name);
            sortLocants(l, keys.get(name));
            // Letter locants such as N are written even where numeric locants are not. An empty
            // extra locant is written only when locants are cited.
            boolean withLocants = cite || l.get(0) != null && !l.get(0).isEmpty()
                    && !Character.isDigit(l.get(0).charAt(0));
            if (withLocants && l.get(0) != null) {
                Util.appendDash(sb);
                for (int i = 0; i < l.size(); i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    sb.append(l.get(i));
                }
                sb.append('-');
            } else if (sb.length() > 0 && sb.charAt(sb.length() - 1) == ')' && name.charAt(0) != '(') {
                sb.append('-');
            }
            sb.append(multiplied(name, l.size()));
        }
        if (saturatedAtoms.length > 0) {
            ArrayList<String> l = new ArrayList<String>();
            ArrayList<Long> k = new ArrayList<Long>();
            for (int a : saturatedAtoms) {
                int x = locants == null ? 0 : loc(locants, primes, a);
                l.add(Util.locant(x));
                k.add(Util.locantKey(x));
            }
            sortLocants(l, k);
            if (cite) {
                Util.appendDash(sb);
                sb.append(String.join(",", l)).append('-');
            }
            // Hydro prefixes come after all substituents, outside the alphanumerical order:
            // "1,2-dihydro".
            sb.append(Chem.greek(l.size())).append("hydro");
        }
        sb.append(isotopeDescriptor());
        return false;
    }

    private static void add(TreeMap<String, ArrayList<String>> byName, TreeMap<String, ArrayList<Long>> keys,
                            String name, String locant, long key) {
        ArrayList<String> l = byName.get(name);
        if (l == null) {
            l = new ArrayList<String>();
            byName.put(name, l);
            keys.put(name, new ArrayList<Long>());
        }
        l.add(locant);
        keys.get(name).add(key);
    }

    private static void sortLocants(ArrayList<String> l, ArrayList<Long> k) {
        for (int i = 1; i < l.size(); i++) {
            // This is an insertion sort by key that moves each string with its key; it is stable
            // for equal keys.
            for (int j = i; j > 0 && k.get(j) < k.get(j - 1); j--) {
                Collections.swap(l, j, j - 1);
                Collections.swap(k, j, j - 1);
            }
        }
    }

    /** a name with its multiplying prefix: "dichloro", "bis(2-chloroethyl)" */
    private static String multiplied(String name, int n) {
        if (n == 1) {
            return name;
        }
        // A bracketed name takes "bis", "tris" and so on. Beyond ten, Chem.greek(n) followed by
        // "kis" is used. For example, two "(2-chloroethyl)" give "bis(2-chloroethyl)".
        if (name.charAt(0) == '(' || name.charAt(0) == '[' || name.charAt(0) == '{') {
            String[] bis = {"", "", "bis", "tris", "tetrakis", "pentakis", "hexakis", "heptakis",
                    "octakis", "nonakis", "decakis"};
            if (n >= bis.length) {
                return Chem.greek(n) + "kis" + name;
            }
            return bis[n] + name;
        }
        return Chem.greek(n) + name;
    }

    /**
     * Writes the endings of the name after its skeleton: multiple bonds ("ene", "yne"), the
     * principal characteristic groups, the charges and the free valence.
     * @param locants the locant of each atom of the part
     * @param primes the primes of each atom's locant, or null
     * @param forceLocants true to cite every locant
     * @param hetero true if the skeleton has hetero atoms
     * @param sb the name written
     */
    void printSuffix(int[] locants, int[] primes, boolean forceLocants, boolean hetero, StringBuffer sb) {
        lastLocants = locants;
        lastPrimes = primes;
        boolean cite = forceLocants || locants != null
                && locantsNeeded(hetero && !part.ignoreHeteroAtoms());
        boolean twoAtomChain = part instanceof Chain && part.getAtomCount() <= 2;
        // multiple bonds
        if (!bonds.isEmpty()) {
            ArrayList<String> doubles = new ArrayList<String>();
            ArrayList<String> triples = new ArrayList<String>();
            ArrayList<Long> dk = new ArrayList<Long>();
            ArrayList<Long> tk = new ArrayList<Long>();
            for (int[] b : bonds) {
                int[] l = bondLocant(locants, primes, b);
                String text = Util.locant(l[0]) + (l[1] != 0 ? "(" + Util.locant(l[1]) + ")" : "");
                if (b[0] == MolBond.TRIPLE) {
                    triples.add(text);
                    tk.add(Util.locantKey(l[0]));
                } else if (b[0] == MolBond.DOUBLE) {
                    doubles.add(text);
                    dk.add(Util.locantKey(l[0]));
                } else {
                    // Only double and triple bonds are written; any other collected bond type
                    // fails here.
                    throw new IUPACNamer.UnsupportedError(part.cyclic()
                            ? "aromatic ring system without retained name" : "unsupported bond in a chain");
                }
            }
            sortLocants(doubles, dk);
            sortLocants(triples, tk);
            boolean bondLocants = cite && !twoAtomChain;
            // The extra "a" gives "buta-1,3-diene"; a single bond ending gives "but-1-ene".
            if (doubles.size() > 1 || doubles.isEmpty() && triples.size() > 1) {
                sb.append('a');
            }
            if (!doubles.isEmpty()) {
                appendLocants(sb, doubles, bondLocants);
                sb.append(Chem.greek(doubles.size())).append("ene");
            }
            if (!triples.isEmpty()) {
                if (!doubles.isEmpty()) {
                    // This drops the final "e" of "ene" before "yne": "but-1-en-3-yne".
                    sb.setLength(sb.length() - 1);
                }
                appendLocants(sb, triples, bondLocants);
                sb.append(Chem.greek(triples.size())).append("yne");
            }
        }
        // principal characteristic groups
        if (suffixGroups != null && !suffixGroups.isEmpty()) {
            TreeMap<String, ArrayList<String>> byName = new TreeMap<String, ArrayList<String>>();
            TreeMap<String, ArrayList<Long>> keys = new TreeMap<String, ArrayList<Long>>();
            boolean terminal = true;
            for (int i = 0; i < suffixGroups.size(); i++) {
                CharacteristicGroup g = suffixGroups.get(i);
                boolean inChain = g.inParent(part, suffixLocants[i]);
                // When every group lies in a chain part, the locants are left out unless forced.
                terminal &= inChain && part instanceof Chain;
                int x = loc(locants, primes, suffixLocants[i]);
                add(byName, keys, g.suffixName(inChain), Util.locant(x), Util.locantKey(x));
            }
            for (String name : byName.keySet()) {
                ArrayList<String> l = byName.get(name);
                sortLocants(l, keys.get(name));
                String g = Chem.greek(l.size());
                // "tetrol", "hexone": the "a" of the multiplier before "ol" and "one"
                String text = (g.endsWith("a") && name.startsWith("o") ? g.substring(0, g.length() - 1) : g) + name;
                // Elision runs before the locants are appended, because the "e" stands before
                // them: "propan-1-ol".
                elide(sb, text);
                if (!terminal || forceLocants) {
                    appendLocants(sb, l, cite);
                }
                sb.append(text);
            }
        }
        // charges
        if (!suffixes.isEmpty()) {
            TreeMap<String, ArrayList<String>> byName = new TreeMap<String, ArrayList<String>>();
            TreeMap<String, ArrayList<Long>> keys = new TreeMap<String, ArrayList<Long>>();
            for (Suffix s : suffixes) {
                int x = loc(locants, primes, s.atom);
                add(byName, keys, s.suffix, Util.locant(x), Util.locantKey(x));
            }
            for (String name : byName.keySet()) {
                ArrayList<String> l = byName.get(name);
                sortLocants(l, keys.get(name));
                String text = Chem.greek(l.size()) + name;
                elide(sb, text);
                appendLocants(sb, l, cite);
                sb.append(text);
            }
        }
        // free valence
        if (ending != null && acylOxo() != null) {
            // the acyl group of a chain: "ethanoyl", "but-2-enoyl"
            elide(sb, "oyl");
            sb.append("oyl");
        } else if (ending != null) {
            // With no ending atom or no numbering, the free valence counts as locant 1.
            int x = endingLocant >= 0 && locants != null ? loc(locants, primes, endingLocant) : 1;
            boolean first = x == 1 && (primes == null || endingLocant < 0 || primes[endingLocant] <= 0);
            String s = sb.toString();
            // A free valence at locant 1 of a plain saturated, carbon-only skeleton replaces
            // "ane": "methane" becomes "methyl". Any other case keeps the skeleton and cites the
            // locant where needed: "propan-2-yl".
            if (first && bonds.isEmpty() && (suffixGroups == null || suffixGroups.isEmpty())
                    && suffixes.isEmpty() && s.endsWith("ane") && !hetero) {
                // "methyl", "propyl", "cyclohexyl": the free valence at the first atom
                sb.setLength(sb.length() - 3);
                sb.append(ending);
            } else {
                elide(sb, ending);
                boolean citeEnding = (cite || forceLocants) && !(first && part.cyclic() && !hetero && bonds.isEmpty())
                        && !(twoAtomChain && (suffixGroups == null || suffixGroups.isEmpty()));
                if (citeEnding) {
                    ArrayList<String> l = new ArrayList<String>();
                    l.add(Util.locant(x));
                    appendLocants(sb, l, true);
                }
                sb.append(ending);
            }
        }
    }

    /** drops the final "e" of the name before an ending that starts with a vowel */
    private static void elide(StringBuffer sb, String next) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == 'e' && Util.startsWithVowel(next)) {
            sb.setLength(sb.length() - 1);
        }
    }

    private static void appendLocants(StringBuffer sb, ArrayList<String> l, boolean cite) {
        if (!cite) {
            return;
        }
        sb.append('-');
        for (int i = 0; i < l.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(l.get(i));
        }
        sb.append('-');
    }

    /**
     * Completes the name of the part with what stands before it as separate words or in front:
     * the alkyl groups of esters ("ethyl acetate"), the "hydrogen" of acid salts and the stereo
     * descriptors of the chiral atoms.
     */
    String getFullName(String name) {
        StringBuilder words = new StringBuilder();
        if (suffixGroups != null) {
            ArrayList<String> alkyls = new ArrayList<String>();
            for (CharacteristicGroup g : suffixGroups) {
                if (g.group != null && g.group.getPrefix() != null) {
                    words.append(g.group.getPrefix());
                }
                // Substituents on a normal locant become separate words in front of the name
                // ("ethyl acetate"). Special locants such as N were already written as prefixes.
                for (int i = 0; i < g.getSubstituentCount(); i++) {
                    if (!Util.isSpecialLocant(g.getSubstituentLocant(i))) {
                        alkyls.add(g.getSubstituent(i).getPrefixName());
                    }
                }
            }
            // Only adjacent equal words are merged, with a multiplying prefix.
            for (int i = 0; i < alkyls.size();) {
                int j = i;
                while (j < alkyls.size() && alkyls.get(j).equals(alkyls.get(i))) {
                    j++;
                }
                words.append(Chem.greek(j - i)).append(metalName(alkyls.get(i))).append(' ');
                i = j;
            }
        }
        // Stereo descriptors come after the separate words and directly before the name.
        String stereo = stereoDescriptors();
        return words + stereo + name;
    }

    /**
     * @return the word of a metal bonded to an acid ("sodium acetate"), else the prefix itself
     */
    static String metalName(String prefix) {
        if (prefix.equals("sodio")) {
            return "sodium";
        }
        if (prefix.equals("potassio")) {
            return "potassium";
        }
        return prefix.equals("lithio") ? "lithium" : prefix;
    }

    /**
     * @return the nuclides of the part with the locants of their atoms, in the order of their
     *         symbols and mass numbers: "(13C)", "(2H1)", "(1-13C,2,2-2H2)"; the number of atoms
     *         is cited for hydrogen and where more than one
     */
    private String isotopeDescriptor() {
        TreeMap<String, ArrayList<String>> byNuclide = new TreeMap<String, ArrayList<String>>();
        TreeMap<String, ArrayList<Long>> keys = new TreeMap<String, ArrayList<Long>>();
        // A single-atom part, or one whose numbering was never printed, gets no locants:
        // "(13C)methane".
        boolean cite = lastLocants != null && part.needsLocants() && part.getAtomCount() > 1;
        for (int i = 0, n = isotopeAtoms.size(); i < n + isotopeHAtoms.size(); i++) {
            int atom = i < n ? isotopeAtoms.get(i) : isotopeHAtoms.get(i - n);
            int x = cite ? loc(lastLocants, lastPrimes, atom) : 0;
            // The key "symbol massno" groups the atoms by nuclide, and TreeMap orders the keys by
            // that string. The key is split again below to write the mass number before the
            // symbol.
            add(byNuclide, keys, (i < n ? part.getAtom(atom).getSymbol() + " " + massnos.get(i)
                    : "H " + isotopeHMassnos.get(i - n)), Util.locant(x), Util.locantKey(x));
        }
        StringBuilder d = new StringBuilder();
        for (String nuclide : byNuclide.keySet()) {
            ArrayList<String> l = byNuclide.get(nuclide);
            sortLocants(l, keys.get(nuclide));
            String[] s = nuclide.split(" ");
            d.append(d.length() > 0 ? "," : "(").append(cite ? String.join(",", l) + "-" : "").append(s[1])
                    .append(s[0]).append(l.size() > 1 || s[0].equals("H") ? String.valueOf(l.size()) : "");
        }
        return d.length() > 0 ? d.append(')').toString() : "";
    }

    private String stereoDescriptors() {
        if (chiralAtoms.size() == 0 || lastLocants == null) {
            return "";
        }
        ArrayList<String> d = new ArrayList<String>();
        ArrayList<Long> k = new ArrayList<Long>();
        for (int i = 0; i < chiralAtoms.size(); i++) {
            int x = loc(lastLocants, lastPrimes, chiralAtoms.get(i));
            // Every chirality other than R is written as S.
            d.add(Util.locant(x) + (chiralities.get(i) == Molecule.CHIRALITY_R ? "R" : "S"));
            k.add(Util.locantKey(x));
        }
        sortLocants(d, k);
        return "(" + String.join(",", d) + ")-";
    }
}
