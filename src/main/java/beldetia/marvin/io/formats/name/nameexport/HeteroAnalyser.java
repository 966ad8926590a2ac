package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The hetero atoms of a skeleton: they get the lowest locants (first all together, then in the
 * order O, S, Se, Te, N, P, ...), and they are named by Hantzsch-Widman names in monocycles of
 * three to ten atoms ("1,3-dioxolane", "oxane", "aziridine") and by replacement prefixes
 * elsewhere ("2,5,8-trioxadecane", "7-oxabicyclo[2.2.1]heptane").
 */
class HeteroAnalyser {

    /** A hetero atom with its locant. */
    static class HeteroAtom implements Comparable<HeteroAtom> {
        int atno;
        int locant;
        int prime;

        HeteroAtom(int atno, int locant, int prime) {
            this.atno = atno;
            this.locant = locant;
            this.prime = prime;
        }

        /**
         * An unprimed atom is keyed by its locant alone; a primed one folds its primes into the
         * locant first.
         */
        long key() {
            return Util.locantKey(prime > 0 ? Util.locant(locant, prime, 0, 0) : locant);
        }

        /** by locant */
        public int compareTo(HeteroAtom o) {
            return Long.compare(key(), o.key());
        }

        String locantText() {
            return Util.locant(locant) + Util.primes(prime);
        }
    }

    /** The order of hetero atoms as replacement prefixes and for low locants (P-15.4.3.2). */
    private static final int[] ORDER = {8, 16, 34, 52, 7, 15, 33, 51, 83, 14, 32, 50, 82, 5, 13, 31, 49, 81, 80};

    private final SimplePart part;
    /** True if {@link #print(int[], int[])} gave the whole name of the skeleton. */
    boolean completeName = false;

    HeteroAnalyser(SimplePart part) {
        this.part = part;
    }

    /**
     * @return true if the structure has atoms other than carbon and hydrogen
     */
    static boolean hasHeteroAtoms(Molecule m) {
        if (m == null) {
            return false;
        }
        for (int i = m.getAtomCount(); --i >= 0;) {
            int atno = m.getAtom(i).getAtno();
            if (atno != 6 && atno != 1) {
                return true;
            }
        }
        return false;
    }

    private static int rank(int atno) {
        for (int i = 0; i < ORDER.length; i++) {
            if (ORDER[i] == atno) {
                return i;
            }
        }
        // An element not listed ranks after all listed ones.
        return ORDER.length;
    }

    /**
     * @return the hetero atoms of a skeleton with their locants, in locant order
     */
    static HeteroAtom[] findHeteroAtoms(Molecule m, int[] numbering, int[] primes) {
        ArrayList<HeteroAtom> l = new ArrayList<HeteroAtom>();
        for (int i = 0; i < m.getAtomCount(); i++) {
            int atno = m.getAtom(i).getAtno();
            // Values from MolAtom.LIST up are left out, as are carbon and hydrogen.
            if (atno != 6 && atno != 1 && atno < MolAtom.LIST) {
                // Without primes, or with a negative entry, the atom gets no primes.
                l.add(new HeteroAtom(atno, numbering[i], primes == null || primes[i] < 0 ? 0 : primes[i]));
            }
        }
        HeteroAtom[] a = l.toArray(new HeteroAtom[l.size()]);
        Arrays.sort(a);
        return a;
    }

    /**
     * Compares the hetero atoms of two numberings: lower locants for all together, then for the
     * atoms in the order O, S, Se, Te, N, ...
     * @return negative if the first is better
     */
    static int compareHeteroAtoms(HeteroAtom[] a, HeteroAtom[] b) {
        // First the sorted locants of all hetero atoms, term by term: {1,3} beats {1,4}.
        for (int i = 0; i < a.length && i < b.length; i++) {
            int c = a[i].compareTo(b[i]);
            if (c != 0) {
                return c;
            }
        }
        // Then each element in seniority: with O at 1 and N at 3 against N at 1 and O at 3, the
        // first wins on oxygen.
        for (int atno : ORDER) {
            long[] x = keys(a, atno);
            long[] y = keys(b, atno);
            for (int i = 0; i < x.length && i < y.length; i++) {
                if (x[i] != y[i]) {
                    return x[i] < y[i] ? -1 : 1;
                }
            }
        }
        return 0;
    }

    private static long[] keys(HeteroAtom[] h, int atno) {
        ArrayList<Long> l = new ArrayList<Long>();
        for (HeteroAtom x : h) {
            if (x.atno == atno) {
                l.add(x.key());
            }
        }
        long[] k = new long[l.size()];
        for (int i = 0; i < k.length; i++) {
            k[i] = l.get(i);
        }
        return k;
    }

    /**
     * Keeps the numberings that give the hetero atoms the lowest locants.
     * @param m the skeleton
     * @param radical the atom with a free valence, or null
     * @param numberings candidates: descriptor, locant of each atom
     */
    static int[][][] bestHeteroResults(Molecule m, MolAtom radical, int[][][] numberings) {
        // With one candidate or none, or no hetero atoms, the candidates are returned unchanged.
        if (numberings.length <= 1 || !hasHeteroAtoms(m)) {
            return numberings;
        }
        ArrayList best = new ArrayList();
        HeteroAtom[] bestHetero = null;
        for (int[][] n : numberings) {
            HeteroAtom[] h = findHeteroAtoms(m, n[1], null);
            // The first candidate always starts the best set. Ties are added, so all best
            // candidates are kept in input order.
            int c = bestHetero == null ? -1 : compareHeteroAtoms(h, bestHetero);
            if (c < 0) {
                best.clear();
                bestHetero = h;
            }
            if (c <= 0) {
                best.add(n);
            }
        }
        return Util.intArrayArrayArray(best);
    }

    /**
     * Writes the replacement prefixes of the hetero atoms ("1,4-dioxa-8-aza").
     * @param prefixesOnly unused distinction kept by callers: true writes no dash at the end
     */
    static void nameHeteroAtoms(Molecule m, int[] numbering, int[] primes, boolean prefixesOnly,
                                StringBuffer name) {
        HeteroAtom[] h = findHeteroAtoms(m, numbering, primes);
        boolean first = true;
        for (int atno : ORDER) {
            ArrayList<String> locants = new ArrayList<String>();
            for (HeteroAtom x : h) {
                if (x.atno == atno) {
                    locants.add(x.locantText());
                }
            }
            if (locants.isEmpty()) {
                continue;
            }
            // A dash goes between element groups and after text already in the name.
            if (!first || name.length() > 0) {
                Util.appendDash(name);
            }
            // Locants, multiplier and prefix of one element: two oxygens at 1 and 4 give
            // "1,4-dioxa".
            name.append(String.join(",", locants)).append('-')
                    .append(Chem.greek(locants.size())).append(Chem.replacementPrefix(atno));
            first = false;
        }
        for (HeteroAtom x : h) {
            // The loop above never writes elements outside ORDER, so such an atom and an element
            // without a prefix end in an UnsupportedError here.
            if (Chem.replacementPrefix(x.atno) == null || rank(x.atno) == ORDER.length) {
                throw new IUPACNamer.UnsupportedError("hetero atom " + x.atno + " in a skeleton");
            }
        }
    }

    /**
     * Writes the hetero atoms of the part's skeleton for the numbering given.
     * @return the Hantzsch-Widman name of a monocycle (then {@link #completeName} is true), the
     *         replacement prefixes of other skeletons, "" if there are no hetero atoms
     */
    String print(int[] atomIndexes, int[] locants) {
        Molecule m = part.originalMolecule;
        // Parts that ignore hetero atoms, amino acids, and structures without hetero atoms get "".
        if (!hasHeteroAtoms(m) || part.ignoreHeteroAtoms() || part.isAminoAcid()) {
            return "";
        }
        // A chain all of one element gets no replacement prefixes.
        if (part instanceof Chain && isHomogeneous(m)) {
            return "";
        }
        HeteroAtom[] h = findHeteroAtoms(m, locants, null);
        if (part.printHeteroLocations(h)) {
            return "";
        }
        // Only monocycles get a Hantzsch-Widman name; when it is null, replacement prefixes are
        // written.
        if (part instanceof Monocycle) {
            String hw = hantzschWidman(m, h);
            if (hw != null) {
                completeName = true;
                return hw;
            }
        }
        StringBuffer sb = new StringBuffer();
        nameHeteroAtoms(m, locants, null, false, sb);
        return sb.toString();
    }

    private static boolean isHomogeneous(Molecule m) {
        // Every atom is compared with atom 0.
        for (int i = 1; i < m.getAtomCount(); i++) {
            if (m.getAtom(i).getAtno() != m.getAtom(0).getAtno()) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return the Hantzsch-Widman name of a saturated or mancude monocycle of 3 to 10 atoms, or
     *         null for other rings
     */
    private static String hantzschWidman(Molecule m, HeteroAtom[] h) {
        int n = m.getAtomCount();
        // Rings outside 3 to 10 atoms get replacement prefixes instead.
        if (n < 3 || n > 10) {
            return null;
        }
        boolean saturated = true;
        boolean aromatic = true;
        for (int i = 0; i < m.getBondCount(); i++) {
            int t = m.getBond(i).getType();
            // Every bond single is saturated and every bond aromatic is mancude; any other mix is
            // rejected below.
            saturated &= t == MolBond.SINGLE;
            aromatic &= t == MolBond.AROMATIC;
        }
        if (!saturated && !aromatic) {
            throw new IUPACNamer.UnsupportedError("partially hydrogenated hetero ring");
        }
        if (aromatic) {
            for (int i = 0; i < n; i++) {
                // Looked at in the whole structure: any double bond on a ring atom, or a nitrogen
                // with more than two neighbours and hydrogens (the NH of a pyrrole ring, 2 + 1 =
                // 3), is rejected.
                MolAtom o = SubmoleculeBuilder.originalAtom(m.getAtom(i));
                boolean exocyclicDouble = false;
                for (int k = 0; k < o.getBondCount(); k++) {
                    exocyclicDouble |= o.getBond(k).getType() == MolBond.DOUBLE;
                }
                if (exocyclicDouble || o.getAtno() == 7 && o.getBondCount() + o.getImplicitHcount() > 2) {
                    throw new IUPACNamer.UnsupportedError("hetero ring with indicated hydrogen");
                }
            }
        }
        boolean nitrogen = false;
        StringBuilder prefixes = new StringBuilder();
        ArrayList<String> allLocants = new ArrayList<String>();
        // Ends as the least senior element present, which chooses the six-ring stem.
        int last = -1;
        for (int atno : ORDER) {
            int count = 0;
            for (HeteroAtom x : h) {
                if (x.atno == atno) {
                    allLocants.add(x.locantText());
                    count++;
                }
            }
            if (count == 0) {
                continue;
            }
            nitrogen |= atno == 7;
            last = atno;
            String p = Chem.replacementPrefix(atno);
            if (p == null) {
                throw new IUPACNamer.UnsupportedError("hetero atom " + atno + " in a ring");
            }
            String g = Chem.greek(count);
            // A multiplier ending in "a" loses it before a prefix starting with a vowel: "tetra" +
            // "aza" gives "tetraza".
            appendElided(prefixes, g.endsWith("a") && Util.startsWithVowel(p) ? g.substring(0, g.length() - 1) + p : g + p);
        }
        // The stem is elided the same way: "oxa" + "olane" gives "oxolane".
        appendElided(prefixes, stem(n, saturated, nitrogen, last));
        // Locants are written only for more than one hetero atom: "oxolane", but "1,3-dioxolane".
        return (h.length > 1 ? String.join(",", allLocants) + "-" : "") + prefixes;
    }

    /** appends a part of a name, eliding a final "a" before a vowel ("oxa" + "ole": "oxole") */
    private static void appendElided(StringBuilder sb, String next) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == 'a' && Util.startsWithVowel(next)) {
            sb.setLength(sb.length() - 1);
        }
        sb.append(next);
    }

    private static String stem(int n, boolean saturated, boolean nitrogen, int last) {
        switch (n) {
            case 3:
                // Nitrogen present chooses the "-iridine"/"-irine" forms for three atoms.
                return saturated ? (nitrogen ? "iridine" : "irane") : (nitrogen ? "irine" : "irene");
            case 4:
                return saturated ? (nitrogen ? "etidine" : "etane") : "ete";
            case 5:
                return saturated ? (nitrogen ? "olidine" : "olane") : "ole";
            case 6:
                // For six atoms the stem depends on the Hantzsch-Widman group of the least senior
                // element.
                Chem.HantzschWidmanGroup g = Chem.getHantzschWidmanGroup(last);
                if (g == Chem.HantzschWidmanGroup.Group6A) {
                    return saturated ? "ane" : "ine";
                }
                if (g == Chem.HantzschWidmanGroup.Group6B) {
                    return saturated ? "inane" : "ine";
                }
                return saturated ? "inane" : "inine";
            case 7:
                return saturated ? "epane" : "epine";
            case 8:
                return saturated ? "ocane" : "ocine";
            case 9:
                return saturated ? "onane" : "onine";
            // Reached only for ten atoms, as sizes outside 3 to 10 returned earlier.
            default:
                return saturated ? "ecane" : "ecine";
        }
    }
}
