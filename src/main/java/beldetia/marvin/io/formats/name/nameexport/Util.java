package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Random;

/**
 * Helpers of the naming classes: array and locant arithmetic, the comparisons of locant sets that
 * the numbering rules use, and text helpers of names.
 */
public class Util {

    /** The empty int array. */
    static final int[] int0 = new int[0];

    /** Marks a locant packed by {@link #locant(int, int, int, int)}. */
    private static final int PACKED = 0x40000000;

    /**
     * The choices among numberings or chains that the rules leave equal. Seeded again for each name,
     * so a structure gets the same name each time.
     */
    private static Random random = new Random(1);

    private Util() {
    }

    /**
     * Starts the choices among equal numberings anew, as each name is generated.
     */
    static void resetRandom() {
        // The same seed each time makes the same tie choices in the same order, so repeated runs
        // give the same name.
        random = new Random(1);
    }

    /**
     * @return a choice between two equal alternatives
     */
    static boolean randomBoolean() {
        return random.nextBoolean();
    }

    /**
     * @return a choice among n equal alternatives, from 0 to n - 1
     */
    static int randomInt(int n) {
        return random.nextInt(n);
    }

    /**
     * @return the molecule as the dictionaries hold structures: unique SMILES, or "" for none
     */
    public static String getDictionarySmiles(Molecule mol) {
        // null gives "", the same as a molecule with no structure.
        if (mol == null) {
            return "";
        }
        return mol.toFormat("smiles:u");
    }

    /**
     * @return true if the text starts with a vowel (a, e, i, o, u or y)
     */
    public static boolean startsWithVowel(String s) {
        // "y" counts as a vowel; an empty text gives false.
        return s.length() > 0 && "aeiouy".indexOf(Character.toLowerCase(s.charAt(0))) != -1;
    }

    /**
     * @return true if the array holds the value
     */
    public static boolean contains(int[] a, int value) {
        // A null array holds nothing.
        return a != null && indexOf(value, a) != -1;
    }

    // ------------------------------------------------------------------ locants

    /**
     * Packs a locant with primes and a letter (the "4a" of fused ring systems), so that the packed
     * values of one numbering sort as the locants do.
     * @param number the number of the locant
     * @param primes the number of primes
     * @param letter the letter as 1 for "a", 2 for "b", ...; 0 for none
     * @param superscript a superscript number, 0 for none
     * @return the packed locant
     */
    static int locant(int number, int primes, int letter, int superscript) {
        // A plain number stays as it is, so most locants are never packed.
        if (primes == 0 && letter == 0 && superscript == 0) {
            return number;
        }
        // Fields: the number in bits 16 to 29, the letter in bits 12 to 15, primes in bits 8 to
        // 11, the superscript in bits 0 to 7. For example, "4a" = locant(4, 0, 1, 0) = 0x40041000.
        return PACKED | number << 16 | letter << 12 | primes << 8 | superscript;
    }

    /**
     * @return the sort key of a plain or packed locant: number, then letter, then primes
     */
    static long locantKey(int locant) {
        // Special locants are negative and sort before all position locants.
        if (locant < 0) {
            return locant;
        }
        if ((locant & PACKED) == 0) {
            // A plain number moves into the number field of the packed form, so 4 (0x40000) sorts
            // before 4a (0x41000), which sorts before 5 (0x50000).
            return (long) locant << 16;
        }
        return locant & ~PACKED;
    }

    /**
     * Text of a plain or packed locant, such as "4a" or "2'"; special (negative) locants give
     * the symbol of their atom, "N" for -1.
     */
    public static String locant(int value) {
        if (value < 0) {
            // Special locants other than -1 hold their primes in the 100000s place above
            // 1000000000, as groupLocant encodes them.
            return Part.heteroSymbol(value) + (value == -1 ? "" : primes((-value - 1000000000) / 100000));
        }
        if ((value & PACKED) == 0) {
            return Integer.toString(value);
        }
        StringBuilder sb = new StringBuilder();
        // Only the 14 bits of the number field are read.
        sb.append((value >> 16) & 0x3fff);
        int letter = (value >> 12) & 0xf;
        if (letter > 0) {
            sb.append((char) ('a' + letter - 1));
        }
        sb.append(primes((value >> 8) & 0xf));
        int sup = value & 0xff;
        if (sup > 0) {
            // A superscript is written as "^{n}".
            sb.append("^{").append(sup).append('}');
        }
        return sb.toString();
    }

    /**
     * @return true for the locants that are no position numbers of the parent: the element
     *         symbols (such as "N") of the atoms of a group
     */
    static boolean isSpecialLocant(int locant) {
        return locant < 0;
    }

    /**
     * Reads the locant that an extra label of an atom gives: a number, or an element symbol for a
     * special locant ("N" is -1).
     */
    static int groupLocant(String label) {
        String s = label.trim();
        // Only the leading digits count: "12b" gives 12.
        if (s.length() > 0 && Character.isDigit(s.charAt(0))) {
            int end = 0;
            while (end < s.length() && Character.isDigit(s.charAt(end))) {
                end++;
            }
            return Integer.parseInt(s.substring(0, end));
        }
        // "N" alone maps to -1, not to the general encoding below.
        if (s.equals("N")) {
            return -1;
        }
        int primes = 0;
        while (s.endsWith("'")) {
            s = s.substring(0, s.length() - 1);
            primes++;
        }
        if (s.length() == 1) {
            // The encoding is -(1000000000 + primes * 100000 + character code). "N'" reaches here
            // as "N" with one prime, so it differs from -1.
            return -(1000000000 + primes * 100000 + s.charAt(0));
        }
        throw new IUPACNamer.Failure("Unknown locant: " + label);
    }

    /**
     * @return n primes
     */
    static String primes(int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append('\'');
        }
        return sb.toString();
    }

    /**
     * @return the number written with Unicode superscript digits
     */
    static String unicodeSuperscriptNumber(int n) {
        final String digits = "\u2070\u00b9\u00b2\u00b3\u2074\u2075\u2076\u2077\u2078\u2079";
        String s = Integer.toString(n);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // The digit character indexes the table through c - '0'; a minus sign gets a glyph of
            // its own.
            sb.append(c == '-' ? '\u207b' : digits.charAt(c - '0'));
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ comparisons

    /**
     * Compares two locant sets at the first point of difference, each sorted in ascending order:
     * negative if the first is lower (better). A set that is the start of the other is lower.
     */
    static int setComparison(int[] a, int[] b) {
        long[] x = sortedKeys(a);
        long[] y = sortedKeys(b);
        // Both sets are compared as sorted keys: {1,4} is lower than {2,3}, and {1,2} is lower
        // than {1,2,5}.
        for (int i = 0; i < x.length && i < y.length; i++) {
            if (x[i] != y[i]) {
                return x[i] < y[i] ? -1 : 1;
            }
        }
        // When one set is the start of the other, the shorter set is lower.
        return x.length - y.length;
    }

    /**
     * Compares two locant sets as {@link #setComparison(int[], int[])} does, leaving out the
     * values that the list holds (such as the spiro atoms shared by three rings).
     */
    static int setComparison(int[] a, int[] b, IntVector ignored) {
        // Values in the ignored list are dropped from both sets before they are compared.
        return setComparison(remove(ignored, a), remove(ignored, b));
    }

    /**
     * Compares two locant lists term by term in the order given: negative if the first is lower at
     * the first difference.
     */
    static int pointToPointComparison(int[] a, int[] b) {
        for (int i = 0; i < a.length && i < b.length; i++) {
            long x = locantKey(a[i]);
            long y = locantKey(b[i]);
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return a.length - b.length;
    }

    /**
     * Compares the bridge descriptors of two von Baeyer numberings by their superscript locants
     * (the two locants after each secondary bridge length), all together as sets: the lower wins.
     */
    static int orderedComparison(int[] a, int[] b) {
        return setComparison(superscripts(a), superscripts(b));
    }

    private static int[] superscripts(int[] descriptor) {
        IntVector v = new IntVector();
        // The first three values are skipped; after them come triples of bridge length and two
        // superscripts. For example, {4,2,1, 1,2,5} gives {2,5}.
        for (int i = 3; i + 2 < descriptor.length; i += 3) {
            v.add(descriptor[i + 1]);
            v.add(descriptor[i + 2]);
        }
        return v.toArray();
    }

    private static long[] sortedKeys(int[] a) {
        long[] k = new long[a.length];
        for (int i = 0; i < a.length; i++) {
            k[i] = locantKey(a[i]);
        }
        Arrays.sort(k);
        return k;
    }

    /**
     * @return the least elements of the array by the comparator, all that tie with the least
     */
    static int[][] smallestMembers(int[][] a, Comparator c) {
        ArrayList<int[]> best = new ArrayList<int[]>();
        for (int[] x : a) {
            if (best.isEmpty()) {
                best.add(x);
                continue;
            }
            // Each element is compared only with the first kept element, since all the kept
            // elements tie with it. Empty input gives an empty result.
            int cmp = c.compare(x, best.get(0));
            if (cmp < 0) {
                best.clear();
                best.add(x);
            } else if (cmp == 0) {
                best.add(x);
            }
        }
        return best.toArray(new int[best.size()][]);
    }

    /**
     * Compares two names in the alphanumerical order of prefixes: multiplying prefixes of simple
     * prefixes, locants, brackets, italic stereo and hydro prefixes do not count.
     */
    static int alphabeticalOrder(String a, String b) {
        int c = alphabetKey(a).compareTo(alphabetKey(b));
        // Equal keys fall back to the plain text, so only identical names compare as equal.
        return c != 0 ? c : a.compareTo(b);
    }

    private static final String[] SIMPLE_MULTIPLIERS = {"di", "tri", "tetra", "penta", "hexa",
            "hepta", "octa", "nona", "deca"};

    /**
     * The letters a prefix is alphabetized by: a complex prefix in brackets from its first letter
     * (its own multiplying prefixes count), a simple one without its multiplying prefix.
     */
    static String alphabetKey(String name) {
        String s = name;
        boolean complex = false;
        // Leading brackets mark a complex prefix and are stripped; its multiplying prefixes then
        // stay in the key.
        while (s.length() > 0 && "([{".indexOf(s.charAt(0)) != -1) {
            s = s.substring(1);
            complex = true;
        }
        if (!complex) {
            for (String m : SIMPLE_MULTIPLIERS) {
                // The length test keeps a name that is only the multiplier. This way "dimethyl"
                // sorts as "methyl".
                if (s.startsWith(m) && s.length() > m.length()) {
                    s = s.substring(m.length());
                    break;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        boolean started = false;
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (!started) {
                // locants and italic markers such as "N-" or "2,3-" before the first letter of the name
                if (Character.isLetter(ch) && (i + 1 >= s.length() || s.charAt(i + 1) != '-'
                        || Character.isLowerCase(ch) && i > 0 && Character.isLetter(s.charAt(i - 1)))) {
                    started = true;
                } else {
                    continue;
                }
            }
            if (Character.isLetter(ch)) {
                sb.append(Character.toLowerCase(ch));
            }
        }
        return sb.toString();
    }

    /**
     * Inserts a name into a list kept in alphanumerical order.
     */
    static void insertSortedAlphabetically(String name, ArrayList<String> names) {
        int i = 0;
        // "<= 0" puts a new name after the names equal to it.
        while (i < names.size() && alphabeticalOrder(names.get(i), name) <= 0) {
            i++;
        }
        names.add(i, name);
    }

    /**
     * Joins alphabetized names as functional class names do: identical names with a multiplying
     * prefix ("dichloride"), different ones separated by a space ("bromide chloride").
     */
    static String multipliedNames(ArrayList<String> names) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < names.size(); ) {
            int j = i;
            while (j < names.size() && names.get(j).equals(names.get(i))) {
                j++;
            }
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(Chem.greek(j - i)).append(names.get(i));
            i = j;
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ text

    /**
     * Appends a dash unless the text is empty or already ends with one.
     */
    static void appendDash(StringBuffer sb) {
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '-') {
            sb.append('-');
        }
    }

    /**
     * Encloses a name in parentheses, or in brackets or braces when it holds parentheses already
     * (nesting {[( )]}, then parentheses again).
     */
    static String parenthesize(String s) {
        // Checked from the outermost level down: braces inside call for parentheses again, so the
        // nesting goes ({[( )]}).
        if (s.indexOf('{') != -1) {
            return '(' + s + ')';
        }
        if (s.indexOf('[') != -1) {
            return '{' + s + '}';
        }
        if (s.indexOf('(') != -1) {
            return '[' + s + ']';
        }
        return '(' + s + ')';
    }

    /**
     * @return the values of an array as text, such as "[1, 2, 3]"
     */
    public static String print(int[] a) {
        return Arrays.toString(a);
    }

    /**
     * @return the rows of a two-dimensional array as text
     */
    static String print(int[][] a) {
        return Arrays.deepToString(a);
    }

    /**
     * @return the texts joined with the separator between them
     */
    public static String join(java.util.List<String> texts, char separator) {
        StringBuilder sb = new StringBuilder();
        for (String t : texts) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(t);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ arrays

    /**
     * @return the index of the value in the array, or -1
     */
    static int indexOf(int value, int[] a) {
        if (a == null) {
            return -1;
        }
        for (int i = 0; i < a.length; i++) {
            if (a[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the index of the object (by identity) in the array, or -1
     */
    static int indexOf(Object o, Object[] a) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == o) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @return the list of int arrays as an array
     */
    static int[][] intArrayArray(ArrayList list) {
        if (list == null) {
            return new int[0][];
        }
        return (int[][]) list.toArray(new int[list.size()][]);
    }

    /**
     * @return the list of numberings (int[][] each) as an array
     */
    static int[][][] intArrayArrayArray(ArrayList list) {
        return (int[][][]) list.toArray(new int[list.size()][][]);
    }

    /**
     * Counts the values two arrays share and gives the first ones.
     * @param max the number of shared values to give
     * @return the count, then up to max shared values (in the order of the first array)
     */
    static int[] intersection(int[] a, int[] b, int max) {
        // r[0] counts every shared value, even beyond max. For example, a = {1,2,3}, b = {2,3} and
        // max 1 give {2, 2}.
        int[] r = new int[max + 1];
        for (int x : a) {
            if (indexOf(x, b) != -1) {
                if (r[0] < max) {
                    r[r[0] + 1] = x;
                }
                r[0]++;
            }
        }
        return r;
    }

    /**
     * @return the values of the array mapped through the map: map[v] for each value v
     */
    static int[] apply(int[] map, int[] values) {
        int[] r = new int[values.length];
        for (int i = 0; i < values.length; i++) {
            r[i] = map[values[i]];
        }
        return r;
    }

    /**
     * @return the values of the array that the vector does not hold
     */
    static int[] remove(IntVector removed, int[] values) {
        if (removed == null || removed.size() == 0) {
            // The same array is returned, not a copy, when nothing is to be removed.
            return values;
        }
        IntVector r = new IntVector(values.length);
        for (int v : values) {
            if (removed.indexOf(v) == -1) {
                r.add(v);
            }
        }
        return r.toArray();
    }

    /**
     * Sets the bits of the values.
     */
    static void addAll(int[] values, BitSet set) {
        for (int v : values) {
            set.set(v);
        }
    }

    /**
     * @return the number of ring members strictly between a and b, going forward from a
     */
    static int distance(int a, int b, int[] ring) {
        int ia = indexOf(a, ring);
        int ib = indexOf(b, ring);
        // Example: in ring {0,1,2,3,4,5}, going from 4 to 1 gives (1 - 4 + 6) % 6 - 1 = 2, the
        // atoms 5 and 0. Neighbours give 0, and a == b gives -1.
        return (ib - ia + ring.length) % ring.length - 1;
    }

    /**
     * Removes consecutive equal arrays (equal members in the same order) from the list.
     */
    static void removeConsecutiveArrayDuplicates(ArrayList<MolAtom[]> list) {
        // Only neighbouring entries are compared. The walk goes backwards, so a removal does not
        // skip the next pair.
        for (int i = list.size(); --i >= 1;) {
            if (Arrays.equals(list.get(i), list.get(i - 1))) {
                list.remove(i);
            }
        }
    }

    // ------------------------------------------------------------------ molecules

    /**
     * @return the index of the bond between two atoms (given by index), or -1
     */
    static int getBondIndex(Molecule m, int a1, int a2) {
        MolBond b = m.getAtom(a1).getBondTo(m.getAtom(a2));
        return b == null ? -1 : m.indexOf(b);
    }

    /**
     * Removes the bond between two atoms, if any.
     */
    static void removeBond(Molecule m, int a1, int a2) {
        MolBond b = m.getAtom(a1).getBondTo(m.getAtom(a2));
        if (b != null) {
            m.removeBond(b);
        }
    }

    /**
     * Removes the bonds between consecutive atoms of a path.
     */
    static void removePath(Molecule m, int[] path) {
        for (int i = 1; i < path.length; i++) {
            removeBond(m, path[i - 1], path[i]);
        }
    }
}
