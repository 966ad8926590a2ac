package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

/**
 * Generates the systematic (substitutive) name of a structure: the parent hydride (a carbon chain,
 * benzene, pyridine or a cycloalkane) chosen by its principal characteristic groups, numbered by
 * the lowest locant rules, with the other groups and branches cited as alphabetized prefixes.
 * Covers acids, esters, aldehydes, ketones, alcohols, primary amines, ethers, halogen and nitro
 * compounds on chains and single rings; other structures fail with {@link UnsupportedError}.
 */
public class IUPACNamer {

    /** A structure that can not be named. */
    public static class Error extends RuntimeException {
        public Error(String message) {
            super(message);
        }
    }

    /** A situation the namer does not expect: a fault of the namer. */
    public static class Failure extends Error {
        public Failure(String message) {
            super(message);
        }
    }

    /** A structure outside what the namer covers. */
    public static class UnsupportedError extends Error {
        public UnsupportedError(String message) {
            super(message);
        }
    }

    /** The structure has no traditional name. */
    public static class NoCommonName extends Error {
        public NoCommonName() {
            super("No common name");
        }
    }

    private static final String[] STEMS = {"", "meth", "eth", "prop", "but", "pent", "hex", "hept",
            "oct", "non", "dec", "undec", "dodec", "tridec", "tetradec", "pentadec", "hexadec",
            "heptadec", "octadec", "nonadec", "icos"};
    private static final String[] MULTIPLIERS = {"", "", "di", "tri", "tetra", "penta", "hexa",
            "hepta", "octa", "nona", "deca"};
    private static final String[] COMPLEX_MULTIPLIERS = {"", "", "bis", "tris", "tetrakis",
            "pentakis", "hexakis"};

    // principal characteristic groups, by rising seniority
    private static final int AMINE = 1, OL = 2, ONE = 3, AL = 4, ESTER = 5, ACID = 6;

    private final Molecule m;
    private final int n;
    private final boolean[] ringAtom;
    private final int[][] rings;
    /** carbonyl carbons on a ring atom, named with the ring (carboxylic acid, carbaldehyde) */
    private final boolean[] ringCarbonyl;
    private final long deadline;
    /** locant of each atom in the parent of the last name, 0 elsewhere */
    private int[] parentNumbering;

    private IUPACNamer(Molecule mol, int timeout) {
        m = mol.cloneMolecule();
        m.aromatize();
        n = m.getAtomCount();
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;
        ringAtom = new boolean[n];
        rings = m.getSSSR();
        for (int[] r : rings) {
            for (int a : r) {
                if (ringAtom[a]) {
                    throw new UnsupportedError("fused, bridged and spiro ring systems are not supported");
                }
                ringAtom[a] = true;
            }
        }
        ringCarbonyl = new boolean[n];
        for (int i = 0; i < n; i++) {
            MolAtom a = m.getAtom(i);
            if (a.getAtno() == 1) {
                continue;
            }
            if (a.getRadical() != 0 || (a.getCharge() != 0 && !isNitro(nitroN(a)))) {
                throw new UnsupportedError("charged atoms and radicals are not supported");
            }
            switch (a.getAtno()) {
                case 6: case 7: case 8: case 9: case 17: case 35: case 53:
                    break;
                default:
                    throw new UnsupportedError("unsupported element: " + a.getSymbol());
            }
            if (ringAtom[i] && a.getAtno() != 6 && a.getAtno() != 7) {
                throw new UnsupportedError("unsupported ring atom: " + a.getSymbol());
            }
            if (!ringAtom[i] && a.getAtno() == 6 && oxo(i) >= 0) {
                int carbons = 0, ring = 0;
                for (int k = 0; k < a.getBondCount(); k++) {
                    int l = m.indexOf(a.getLigand(k));
                    if (a.getLigand(k).getAtno() == 6 && !isLinkO(i, l)) {
                        carbons++;
                        ring += ringAtom[l] ? 1 : 0;
                    }
                }
                ringCarbonyl[i] = carbons == 1 && ring == 1;
            }
        }
    }

    /**
     * Generates the name of a molecule: with the traditional or common name options the name the
     * dictionary of trivial names holds for the structure, else (or if it holds none and only
     * traditional names are asked) the systematic name, replaced by its retained or traditional
     * form where one is known.
     * @param mol the molecule
     * @param timeout time limit in milliseconds, or a value below 1 for none
     * @param checkLicense true to refuse without the "Structure to Name Plugin" licence
     * @param licenseEnvironment the environment the licence may be granted to
     * @return the name
     * @throws Error if the structure can not be named
     */
    public static String generateName(Molecule mol, int timeout, boolean checkLicense,
                                      String licenseEnvironment) {
        if (checkLicense) {
            LicenseHandler.getInstance().checkLicense("Structure to Name Plugin", licenseEnvironment);
        }
        if (Options.common || Options.traditionalNames) {
            try {
                return TraditionalDictionaryFromStructure.getTraditionalName(mol);
            } catch (NoCommonName e) {
                if (Options.common) {
                    throw e;
                }
            }
        }
        return RetainedFullName.get(new IUPACNamer(Canonicalizer.prepareForS2N(mol), timeout).name());
    }

    /**
     * @return the locant of each atom of the molecule in the parent of its name, 0 for the atoms
     *         outside the parent
     */
    static int[] numbering(Molecule mol) {
        IUPACNamer namer = new IUPACNamer(mol, -1);
        namer.name();
        return namer.parentNumbering;
    }

    // ------------------------------------------------------------------ atoms and groups

    private MolAtom atom(int i) {
        return m.getAtom(i);
    }

    private int atno(int i) {
        return m.getAtom(i).getAtno();
    }

    /** heavy neighbours of an atom */
    private int[] ligands(int i) {
        MolAtom a = atom(i);
        int[] l = new int[a.getBondCount()];
        int c = 0;
        for (int k = 0; k < l.length; k++) {
            if (a.getLigand(k).getAtno() != 1) {
                l[c++] = m.indexOf(a.getLigand(k));
            }
        }
        return Arrays.copyOf(l, c);
    }

    private int bondType(int i, int j) {
        return atom(i).getBondTo(atom(j)).getType();
    }

    /** the doubly bonded oxygen of an atom, or -1 */
    private int oxo(int i) {
        for (int l : ligands(i)) {
            if (atno(l) == 8 && bondType(i, l) == 2 && ligands(l).length == 1) {
                return l;
            }
        }
        return -1;
    }

    private boolean isHydroxy(int o) {
        return atno(o) == 8 && ligands(o).length == 1 && atom(o).getHcount() == 1;
    }

    /** an oxygen between atom i and another carbon */
    private boolean isLinkO(int i, int o) {
        if (atno(o) != 8 || ringAtom[o]) {
            return false;
        }
        int[] l = ligands(o);
        return l.length == 2 && bondType(o, l[0]) == 1 && bondType(o, l[1]) == 1;
    }

    private int otherSide(int o, int from) {
        int[] l = ligands(o);
        return l[0] == from ? l[1] : l[0];
    }

    private MolAtom nitroN(MolAtom a) {
        if (a.getAtno() == 7) {
            return a;
        }
        for (int k = 0; k < a.getBondCount(); k++) {
            if (a.getLigand(k).getAtno() == 7) {
                return a.getLigand(k);
            }
        }
        return a;
    }

    private boolean isNitro(MolAtom nitrogen) {
        if (nitrogen.getAtno() != 7) {
            return false;
        }
        int oxygens = 0;
        for (int k = 0; k < nitrogen.getBondCount(); k++) {
            MolAtom l = nitrogen.getLigand(k);
            if (l.getAtno() == 8 && l.getBondCount() == 1) {
                oxygens++;
            }
        }
        return oxygens == 2 && nitrogen.getBondCount() == 3;
    }

    /** true for the nitrogen of an amine on carbon a: single bonds to carbons that are no carbonyls */
    private boolean isAmine(int a, int nitrogen) {
        if (atno(nitrogen) != 7 || ringAtom[nitrogen] || isNitro(atom(nitrogen))) {
            return false;
        }
        for (int c : ligands(nitrogen)) {
            if (atno(c) != 6 || bondType(nitrogen, c) != 1 || (c != a && oxo(c) >= 0)) {
                return false;
            }
        }
        return true;
    }

    private boolean isChainCarbon(int i) {
        return atno(i) == 6 && !ringAtom[i] && !ringCarbonyl[i];
    }

    /** the ester oxygen (single bonded, leading to the alcohol side) of a carbonyl carbon, or -1 */
    private int esterO(int c) {
        if (atno(c) != 6 || oxo(c) < 0) {
            return -1;
        }
        for (int l : ligands(c)) {
            if (isLinkO(c, l) && atno(otherSide(l, c)) == 6 && oxo(otherSide(l, c)) < 0) {
                return l;
            }
        }
        return -1;
    }

    /** the principal group kind that an atom of a parent carries (0 for none) */
    private int groupKind(int i, boolean ring) {
        if (atno(i) != 6) {
            return 0;
        }
        int o = oxo(i);
        for (int l = 0; o >= 0 && l < ligands(i).length; l++) {
            int x = atno(ligands(i)[l]);
            if (x == 7 || x == 9 || x == 17 || x == 35 || x == 53) {
                throw new UnsupportedError("amides and acyl halides are not supported");
            }
        }
        if (o >= 0 && !ring) {
            for (int l : ligands(i)) {
                if (isHydroxy(l)) {
                    return ACID;
                }
            }
            if (esterO(i) >= 0) {
                return ESTER;
            }
            int carbons = 0;
            for (int l : ligands(i)) {
                carbons += atno(l) == 6 ? 1 : 0;
            }
            return carbons <= 1 && atom(i).getHcount() > 0 ? AL : ONE;
        }
        return o >= 0 ? ONE : 0;
    }

    // ------------------------------------------------------------------ parts of a name

    /** A group on an atom of the parent: a principal group kind or a prefix. */
    private static class Group {
        final int atom;
        final int kind;
        final String prefix;
        /** the substituents on the nitrogen of an amine, cited as N prefixes when it is the suffix */
        final List<String> onNitrogen = new ArrayList<String>();
        /** true for a prefix on the nitrogen of the amine suffix (locant N) */
        boolean nitrogenLocant;

        Group(int atom, int kind, String prefix) {
            this.atom = atom;
            this.kind = kind;
            this.prefix = prefix;
        }
    }

    /** A parent: its atoms in numbering order (a chain path or a ring) and its groups. */
    private class Parent {
        final int[] atoms;
        final boolean ring;
        final int attachment; // the atom with the free valence of a substituent, or -1
        final List<Group> groups = new ArrayList<Group>();
        int principal;
        int[] order; // atoms in locant order of the chosen numbering
        UnsupportedError unsupported; // a prefix that can not be named, thrown if this is the parent

        Parent(int[] atoms, boolean ring, int attachment, int excluded, boolean suffixes) {
            this.atoms = atoms;
            this.ring = ring;
            this.attachment = attachment;
            boolean[] in = new boolean[n];
            for (int a : atoms) {
                in[a] = true;
            }
            for (int a : atoms) {
                checkTime();
                int kind = suffixes ? groupKind(a, ring) : 0;
                boolean acidic = kind == ACID || kind == ESTER;
                if (kind != 0) {
                    groups.add(new Group(a, kind, kind == ONE || kind == AL ? "oxo" : null));
                }
                for (int l : ligands(a)) {
                    if (in[l] || l == excluded) {
                        continue;
                    }
                    if (atno(l) == 8 && bondType(a, l) == 2 && ligands(l).length == 1) {
                        if (kind == 0) {
                            groups.add(new Group(a, 0, "oxo"));
                        }
                        continue;
                    }
                    if (acidic && atno(l) == 8) {
                        continue;
                    }
                    if (suffixes && isHydroxy(l)) {
                        groups.add(new Group(a, OL, "hydroxy"));
                    } else if (suffixes && isAmine(a, l)) {
                        Group amine = new Group(a, AMINE, prefix(a, l));
                        for (int c : ligands(l)) {
                            if (c != a) {
                                amine.onNitrogen.add(substituent(l, c));
                            }
                        }
                        groups.add(amine);
                    } else if (suffixes && ringCarbonyl[l] && groupKind(l, false) != ONE) {
                        int k = groupKind(l, false);
                        groups.add(new Group(a, k, k == AL ? "formyl" : k == ACID ? "carboxy" : null));
                    } else {
                        try {
                            groups.add(new Group(a, 0, prefix(a, l)));
                        } catch (UnsupportedError e) {
                            if (!suffixes) {
                                throw e;
                            }
                            unsupported = e;
                            groups.add(new Group(a, 0, "?"));
                        }
                    }
                }
            }
            for (Group g : groups) {
                principal = Math.max(principal, g.kind);
            }
            if (principal == ESTER && count(ESTER) > 1) {
                throw new UnsupportedError("polyesters are not supported");
            }
            for (Group g : groups) {
                if (g.kind != principal && g.kind != 0 && g.prefix == null) {
                    throw new UnsupportedError("an ester beside a senior group is not supported");
                }
            }
        }

        int count(int kind) {
            int c = 0;
            for (Group g : groups) {
                c += g.kind == kind ? 1 : 0;
            }
            return c;
        }

        boolean isSuffix(Group g) {
            return principal != 0 && g.kind == principal;
        }

        int prefixCount() {
            return prefixGroups().size();
        }

        /** the groups cited as prefixes: the groups but the suffixes, and the N prefixes of amines */
        List<Group> prefixGroups() {
            List<Group> p = new ArrayList<Group>();
            for (Group g : groups) {
                if (!isSuffix(g)) {
                    p.add(g);
                } else {
                    for (String name : g.onNitrogen) {
                        Group n = new Group(g.atom, 0, name);
                        n.nitrogenLocant = true;
                        p.add(n);
                    }
                }
            }
            return p;
        }

        boolean hetero() {
            for (int a : atoms) {
                if (atno(a) != 6) {
                    return true;
                }
            }
            return false;
        }

        boolean aromatic() {
            return ring && bondType(atoms[0], atoms[1]) == MolBond.AROMATIC;
        }

        /** compares two numberings (atoms in locant order) by the lowest locant rules */
        int compare(int[] a, int[] b) {
            int c = 0;
            if (ring && hetero()) {
                c = Boolean.compare(atno(b[0]) != 6, atno(a[0]) != 6);
            }
            if (c == 0 && attachment >= 0) {
                c = Integer.compare(locant(a, attachment), locant(b, attachment));
            }
            if (c == 0) {
                c = compareSets(locants(a, true), locants(b, true));
            }
            if (c == 0) {
                c = compareSets(multipleBonds(a, 0), multipleBonds(b, 0));
            }
            if (c == 0) {
                c = compareSets(multipleBonds(a, 2), multipleBonds(b, 2));
            }
            if (c == 0) {
                c = compareSets(locants(a, false), locants(b, false));
            }
            if (c == 0) {
                c = compareSets(alphabeticLocants(a), alphabeticLocants(b));
            }
            return c;
        }

        int[] locants(int[] numbering, boolean suffix) {
            IntList l = new IntList();
            for (Group g : suffix ? groups : prefixGroups()) {
                if ((!suffix || isSuffix(g)) && !g.nitrogenLocant) {
                    l.add(locant(numbering, g.atom));
                }
            }
            return l.sorted();
        }

        int[] alphabeticLocants(int[] numbering) {
            List<Group> p = new ArrayList<Group>();
            for (Group g : prefixGroups()) {
                if (!g.nitrogenLocant) {
                    p.add(g);
                }
            }
            int[] l = new int[p.size()];
            String[] keys = new String[p.size()];
            Integer[] idx = new Integer[p.size()];
            for (int i = 0; i < idx.length; i++) {
                idx[i] = i;
                keys[i] = alphaKey(p.get(i).prefix);
            }
            Arrays.sort(idx, (x, y) -> keys[x].compareTo(keys[y]));
            for (int i = 0; i < idx.length; i++) {
                l[i] = locant(numbering, p.get(idx[i]).atom);
            }
            return l;
        }

        /** chooses the numbering: both directions of a chain, each start and direction of a ring */
        void number(boolean fixedStart) {
            List<int[]> candidates = new ArrayList<int[]>();
            int len = atoms.length;
            for (int s = 0; s < (ring ? len : 1); s++) {
                for (int dir = 0; dir < 2; dir++) {
                    if (!ring && dir == 1 && fixedStart) {
                        continue;
                    }
                    int[] o = new int[len];
                    for (int i = 0; i < len; i++) {
                        o[i] = ring ? atoms[(s + (dir == 0 ? i : len - i)) % len]
                                : atoms[dir == 0 ? i : len - 1 - i];
                    }
                    candidates.add(o);
                }
            }
            order = candidates.get(0);
            for (int[] c : candidates) {
                if (compare(c, order) < 0) {
                    order = c;
                }
            }
        }

        /** the name of the parent with its prefixes and suffixes (for a substituent: its "yl" name) */
        String name() {
            int len = atoms.length;
            String stem;
            boolean benzene = ring && aromatic() && !hetero();
            if (!ring) {
                if (len >= STEMS.length) {
                    throw new UnsupportedError("chains longer than " + (STEMS.length - 1) + " atoms");
                }
                stem = chainStem();
            } else if (aromatic()) {
                if (len != 6 || (hetero() && countHetero() != 1)) {
                    throw new UnsupportedError("unsupported aromatic ring");
                }
                stem = hetero() ? "pyridine" : "benzene";
            } else {
                for (int i = 0; i < len; i++) {
                    if (atno(atoms[i]) != 6 || bondType(atoms[i], atoms[(i + 1) % len]) != 1) {
                        throw new UnsupportedError("unsaturated or hetero rings other than pyridine");
                    }
                }
                if (len >= STEMS.length) {
                    throw new UnsupportedError("rings larger than " + (STEMS.length - 1) + " atoms");
                }
                stem = "cyclo" + STEMS[len] + "ane";
            }
            // locants can be left out where every position of the parent is alike
            boolean symmetric = len == 1 || (!hetero() && (ring || len == 2) && attachment < 0
                    && groups.size() == 1);
            if (attachment >= 0 && !ring) {
                symmetric = groups.isEmpty();
            }
            String prefixes = prefixes(symmetric || len == 1);
            List<Integer> suffixLocants = new ArrayList<Integer>();
            for (Group g : groups) {
                if (isSuffix(g)) {
                    suffixLocants.add(locant(order, g.atom));
                }
            }
            Collections.sort(suffixLocants);
            int count = suffixLocants.size();
            if (attachment >= 0) {
                String yl;
                if (benzene) {
                    yl = "phenyl";
                } else if (!ring) {
                    yl = multipleBonds(order, 0).length == 0 ? STEMS[len] + "yl"
                            : len == 2 ? stem.substring(0, stem.length() - 1) + "yl"
                            : stem.substring(0, stem.length() - 1) + "-1-yl";
                } else {
                    yl = stem.substring(0, stem.length() - (hetero() ? 1 : 3)) + (hetero() ? "-" + locant(order, attachment) + "-yl" : "yl");
                }
                return prefixes + yl;
            }
            if (principal == 0) {
                return prefixes + stem;
            }
            boolean terminal = !ring && (principal == ACID || principal == ESTER || principal == AL);
            boolean ringCarbon = ring && (principal == ACID || principal == ESTER || principal == AL);
            if (benzene && count == 1) {
                // retained names, their group at locant 1
                switch (principal) {
                    case ACID: return prefixes + "benzoic acid";
                    case ESTER: return prefixes + "benzoate";
                    case OL: return prefixes + "phenol";
                    case AMINE: return prefixes + "aniline";
                    case AL: return prefixes + "benzaldehyde";
                    default: break;
                }
            }
            if (!ring && len == 2 && count == 1 && groups.size() == 1 && principal == ACID) {
                return "acetic acid";
            }
            if (!ring && len == 2 && count == 1 && groups.size() == 1 && principal == ESTER) {
                return "acetate";
            }
            String suffix;
            switch (principal) {
                case ACID: suffix = ringCarbon ? "carboxylic acid" : "oic acid"; break;
                case ESTER: suffix = ringCarbon ? "carboxylate" : "oate"; break;
                case AL: suffix = ringCarbon ? "carbaldehyde" : "al"; break;
                case ONE: suffix = "one"; break;
                case OL: suffix = "ol"; break;
                default: suffix = "amine"; break;
            }
            String multiplied = MULTIPLIERS[count] + suffix;
            String locants = terminal || symmetric || len == 1 ? "" : "-" + join(suffixLocants) + "-";
            if (Util.startsWithVowel(multiplied)) {
                stem = stem.substring(0, stem.length() - 1);
            }
            return prefixes + stem + locants + multiplied;
        }

        /**
         * the sorted locants of the chain's double and triple bonds (of one type, or of both for 0)
         */
        int[] multipleBonds(int[] numbering, int type) {
            IntList l = new IntList();
            for (int i = 0; !ring && i + 1 < numbering.length; i++) {
                int t = bondType(numbering[i], numbering[i + 1]);
                if (t != 1 && (type == 0 || t == type)) {
                    l.add(i + 1);
                }
            }
            return l.sorted();
        }

        /** the name of the chain hydride with its double ("ene") and triple ("yne") bonds */
        String chainStem() {
            int[] all = multipleBonds(order, 0);
            int[] doubles = multipleBonds(order, 2);
            int[] triples = multipleBonds(order, 3);
            if (all.length != doubles.length + triples.length) {
                throw new UnsupportedError("unsupported chain bond");
            }
            if (all.length == 0) {
                return STEMS[atoms.length] + "ane";
            }
            StringBuilder sb = new StringBuilder(STEMS[atoms.length]);
            if (doubles.length > 1 || (doubles.length == 0 && triples.length > 1)) {
                sb.append('a'); // buta-1,3-diene
            }
            if (doubles.length > 0) {
                sb.append(unsaturation(doubles, "en"));
            }
            if (triples.length > 0) {
                sb.append(unsaturation(triples, "yn"));
            }
            return sb.append('e').toString();
        }

        private String unsaturation(int[] locants, String ending) {
            if (locants.length >= MULTIPLIERS.length) {
                throw new UnsupportedError("too many multiple bonds");
            }
            List<Integer> l = new ArrayList<Integer>();
            for (int x : locants) {
                l.add(x);
            }
            return (atoms.length == 2 ? "" : "-" + join(l) + "-") + MULTIPLIERS[locants.length] + ending;
        }

        int countHetero() {
            int c = 0;
            for (int a : atoms) {
                c += atno(a) != 6 ? 1 : 0;
            }
            return c;
        }

        /** the prefixes in alphabetical order, each with its locants and multiplier */
        String prefixes(boolean noLocants) {
            TreeMap<String, List<Integer>> byName = new TreeMap<String, List<Integer>>();
            for (Group g : prefixGroups()) {
                List<Integer> l = byName.get(g.prefix);
                if (l == null) {
                    l = new ArrayList<Integer>();
                    byName.put(g.prefix, l);
                }
                l.add(g.nitrogenLocant ? 0 : locant(order, g.atom)); // 0 stands for N
            }
            List<String> names = new ArrayList<String>(byName.keySet());
            Collections.sort(names, (x, y) -> alphaKey(x).compareTo(alphaKey(y)));
            StringBuilder sb = new StringBuilder();
            for (String p : names) {
                List<Integer> l = byName.get(p);
                Collections.sort(l);
                boolean complex = p.startsWith("(");
                boolean cited = !noLocants || l.contains(0);
                if (sb.length() > 0 && (cited || sb.charAt(sb.length() - 1) == ')')) {
                    sb.append('-');
                }
                if (cited) {
                    sb.append(join(l).replaceAll("\\b0\\b", "N")).append('-');
                }
                if (l.size() > 1) {
                    if (complex) {
                        if (l.size() >= COMPLEX_MULTIPLIERS.length) {
                            throw new UnsupportedError("too many identical substituents");
                        }
                        sb.append(COMPLEX_MULTIPLIERS[l.size()]);
                    } else {
                        if (l.size() >= MULTIPLIERS.length) {
                            throw new UnsupportedError("too many identical substituents");
                        }
                        sb.append(MULTIPLIERS[l.size()]);
                    }
                }
                sb.append(p);
            }
            return sb.toString();
        }
    }

    private static int locant(int[] order, int atom) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == atom) {
                return i + 1;
            }
        }
        return 0;
    }

    private static int compareSets(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            if (a[i] != b[i]) {
                return a[i] < b[i] ? -1 : 1;
            }
        }
        return 0;
    }

    /** the text a prefix is alphabetized by: without parentheses and leading locants */
    private static String alphaKey(String prefix) {
        String s = prefix;
        if (s.startsWith("(")) {
            s = s.substring(1).replaceFirst("^[0-9,]+-", "");
        }
        return s;
    }

    private static String join(List<Integer> l) {
        StringBuilder sb = new StringBuilder();
        for (int i : l) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(i);
        }
        return sb.toString();
    }

    private static class IntList {
        private int[] a = new int[4];
        private int size;

        void add(int v) {
            if (size == a.length) {
                a = Arrays.copyOf(a, size * 2);
            }
            a[size++] = v;
        }

        int[] sorted() {
            int[] r = Arrays.copyOf(a, size);
            Arrays.sort(r);
            return r;
        }
    }

    private void checkTime() {
        if (System.currentTimeMillis() > deadline) {
            throw new UnsupportedError("naming timed out");
        }
    }

    // ------------------------------------------------------------------ substituents

    /** the prefix of what hangs on atom p through its neighbour s */
    private String prefix(int p, int s) {
        switch (atno(s)) {
            case 9: return "fluoro";
            case 17: return "chloro";
            case 35: return "bromo";
            case 53: return "iodo";
            case 7:
                if (isNitro(atom(s))) {
                    return "nitro";
                }
                if (!isAmine(p, s)) {
                    throw new UnsupportedError("unsupported nitrogen group");
                }
                List<String> names = new ArrayList<String>();
                for (int c : ligands(s)) {
                    if (c != p) {
                        names.add(substituent(s, c));
                    }
                }
                Collections.sort(names, (x, y) -> alphaKey(x).compareTo(alphaKey(y)));
                if (names.isEmpty()) {
                    return "amino";
                }
                if (names.size() == 2 && names.get(0).equals(names.get(1))) {
                    return "(di" + names.get(0) + "amino)";
                }
                return "(" + names.get(0) + (names.size() == 2 ? "(" + names.get(1) + ")" : "") + "amino)";
            case 8:
                if (isHydroxy(s)) {
                    return "hydroxy";
                }
                if (isLinkO(p, s)) {
                    int t = otherSide(s, p);
                    if (atno(t) != 6) {
                        throw new UnsupportedError("peroxides are not supported");
                    }
                    if (oxo(t) >= 0) {
                        throw new UnsupportedError("acyloxy groups are not supported");
                    }
                    String r = substituent(s, t);
                    String bare = r.startsWith("(") ? r.substring(1, r.length() - 1) : r;
                    boolean shortAlkyl = bare.matches(".*\\b?(meth|eth|prop|but|phen)yl$");
                    String oxy = shortAlkyl ? bare.substring(0, bare.length() - 2) + "oxy" : bare + "oxy";
                    return oxy.indexOf('-') >= 0 || oxy.indexOf(',') >= 0 ? "(" + oxy + ")" : oxy;
                }
                throw new UnsupportedError("unsupported oxygen group");
            default:
                if (ringCarbonyl[s] && groupKind(s, false) == ACID) {
                    return "carboxy";
                }
                if (ringCarbonyl[s] && groupKind(s, false) == AL) {
                    return "formyl";
                }
                return substituent(p, s);
        }
    }

    /** the name of the carbon substituent (chain or ring) attached to p through s */
    private String substituent(int p, int s) {
        if (bondType(p, s) != 1 && bondType(p, s) != MolBond.AROMATIC) {
            throw new UnsupportedError("ylidene substituents are not supported");
        }
        Parent sub;
        if (ringAtom[s]) {
            sub = new Parent(ringOf(s), true, s, p, false);
        } else if (ringCarbonyl[s]) {
            throw new UnsupportedError("unsupported carbonyl substituent");
        } else {
            int[] best = null;
            Parent bestParent = null;
            for (int[] path : pathsFrom(s, p)) {
                Parent c = new Parent(path, false, s, p, false);
                c.number(true);
                if (best == null || path.length > best.length
                        || (path.length == best.length && c.compare(c.order, bestParent.order) < 0)) {
                    best = path;
                    bestParent = c;
                }
            }
            sub = bestParent;
        }
        if (sub.order == null) {
            sub.number(!sub.ring);
        }
        String name = sub.name();
        return name.indexOf('-') >= 0 || name.indexOf(',') >= 0 || !sub.groups.isEmpty()
                ? "(" + name + ")" : name;
    }

    private int[] ringOf(int a) {
        for (int[] r : rings) {
            for (int x : r) {
                if (x == a) {
                    return r;
                }
            }
        }
        throw new Failure("no ring of a ring atom");
    }

    /** chain paths that start at s and do not pass through p */
    private List<int[]> pathsFrom(int s, int p) {
        List<int[]> paths = new ArrayList<int[]>();
        walk(s, p, new int[n], 0, paths);
        return paths;
    }

    private void walk(int a, int from, int[] path, int len, List<int[]> paths) {
        checkTime();
        path[len++] = a;
        boolean end = true;
        for (int l : ligands(a)) {
            if (l != from && isChainCarbon(l) && !isOnPath(path, len, l)) {
                end = false;
                walk(l, a, path, len, paths);
            }
        }
        if (end) {
            paths.add(Arrays.copyOf(path, len));
        }
    }

    private static boolean isOnPath(int[] path, int len, int a) {
        for (int i = 0; i < len; i++) {
            if (path[i] == a) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------ the parent

    private String name() {
        if (m.getFragCount() > 1) {
            throw new UnsupportedError("structures of several fragments are not supported");
        }
        List<Parent> candidates = new ArrayList<Parent>();
        for (int[] r : rings) {
            candidates.add(new Parent(r, true, -1, -1, true));
        }
        for (int i = 0; i < n; i++) {
            if (isChainCarbon(i)) {
                for (int[] path : pathsFrom(i, -1)) {
                    if (path[0] <= path[path.length - 1]) {
                        candidates.add(new Parent(path, false, -1, -1, true));
                    }
                }
            }
        }
        if (candidates.isEmpty()) {
            throw new UnsupportedError("no carbon parent");
        }
        int principal = 0;
        for (Parent c : candidates) {
            principal = Math.max(principal, c.principal);
        }
        Parent best = null;
        for (Parent c : candidates) {
            c.principal = principal;
            if (best == null || senior(c, best)) {
                best = c;
            }
        }
        if (best.unsupported != null) {
            throw best.unsupported;
        }
        if (best.order == null) {
            best.number(false);
        }
        parentNumbering = new int[n];
        for (int i = 0; i < best.order.length; i++) {
            parentNumbering[best.order[i]] = i + 1;
        }
        String name = best.name();
        if (principal == ESTER) {
            for (Group g : best.groups) {
                if (g.kind == ESTER) {
                    int c = g.atom;
                    if (best.ring) {
                        for (int l : ligands(g.atom)) {
                            if (ringCarbonyl[l]) {
                                c = l;
                            }
                        }
                    }
                    int o = esterO(c);
                    String alkyl = substituent(o, otherSide(o, c));
                    if (alkyl.startsWith("(")) {
                        alkyl = alkyl.substring(1, alkyl.length() - 1);
                    }
                    return alkyl + " " + name;
                }
            }
        }
        return name;
    }

    /** true if parent a is senior to b: more principal groups, then a ring, then longer */
    private boolean senior(Parent a, Parent b) {
        int c = a.principal == 0 ? 0 : Integer.compare(a.count(a.principal), b.count(b.principal));
        if (c == 0) {
            c = Boolean.compare(a.ring, b.ring);
        }
        if (c == 0 && a.ring) {
            c = Boolean.compare(a.hetero(), b.hetero());
        }
        if (c == 0) {
            c = Integer.compare(a.atoms.length, b.atoms.length);
        }
        if (c == 0 && a.ring) {
            c = Boolean.compare(a.aromatic(), b.aromatic());
        }
        if (c == 0 && !a.ring) {
            c = Integer.compare(a.multipleBonds(a.atoms, 0).length, b.multipleBonds(b.atoms, 0).length);
        }
        if (c == 0) {
            c = Integer.compare(a.prefixCount(), b.prefixCount());
        }
        if (c == 0) {
            a.number(false);
            b.number(false);
            c = -a.compare(a.order, b.order);
        }
        return c > 0;
    }
}
