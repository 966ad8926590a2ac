package beldetia.naming.n2s;

import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Helpers of the name parser on names, dictionary values (SMILES) and atoms.
 */
public class UtilLegacy {

    /** Value of the Greek letter locant alpha; beta, gamma and omega follow it. */
    private static final int ALPHA = Integer.MAX_VALUE - 3;

    private UtilLegacy() {
    }

    /**
     * Compares two names allowing for an elided final 'e', so "ane" is "an" and "ol" is "ole".
     */
    public static boolean isName(String name, String what) {
        if (name == null || what == null) {
            return false;
        }
        if (name.equals(what)) {
            return true;
        }
        // An elided 'e' is allowed on either side: "ane" matches "an", and "ol" matches "ole".
        if (name.endsWith("e") && name.substring(0, name.length() - 1).equals(what)) {
            return true;
        }
        return what.endsWith("e") && what.substring(0, what.length() - 1).equals(name);
    }

    /**
     * @return the SMILES of a dictionary value without its CXSMILES extension ("|...|")
     */
    public static String basicSmiles(String smiles) {
        if (smiles == null) {
            return null;
        }
        // The extension starts at " |". A value that starts with "|" has only an extension and
        // gives "". For "CCO |$;;$|" the result is "CCO".
        int i = smiles.indexOf(" |");
        if (i == -1 && smiles.startsWith("|")) {
            i = 0;
        }
        return i == -1 ? smiles.trim() : smiles.substring(0, i).trim();
    }

    /**
     * @return true if the SMILES has no ring closure, that is, it is an open chain
     */
    public static boolean isChain(String smiles) {
        String s = basicSmiles(smiles);
        if (s.isEmpty()) {
            return false;
        }
        // Any digit or '%' counts as a ring closure bond.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c) || c == '%') {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the SMILES is an unbranched chain of aliphatic carbons only, such as "CCC"
     */
    public static boolean isCharbonChain(String smiles) {
        String s = basicSmiles(smiles);
        // An empty SMILES is no carbon chain.
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Only uppercase 'C' passes, so "CCC" is true, while "C=C", "cc" and "C(C)C" are
            // false.
            if (s.charAt(i) != 'C') {
                return false;
            }
        }
        return true;
    }

    /**
     * An ending is a chain ending when it only sets the bonds of a chain ("ane", "ene", "yne"):
     * its value holds no atoms, only bond symbols, before the closing dot(s).
     */
    public static boolean isChainEnding(String ending) {
        String s = ending;
        // The closing dots are dropped first. An ending of dots alone, or an empty one, then
        // counts as a chain ending.
        while (s.endsWith(".")) {
            s = s.substring(0, s.length() - 1);
        }
        for (int i = 0; i < s.length(); i++) {
            if ("=#-".indexOf(s.charAt(i)) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the locant value stands for a Greek letter (alpha, beta, gamma, omega)
     */
    public static boolean isGreekLetter(int value) {
        // Alpha, beta, gamma and omega take the four highest int values, so any number read as a
        // locant stays below them.
        return value >= ALPHA;
    }

    /**
     * @return the chain position a Greek letter locant names: alpha 1, beta 2, gamma 3, omega 4
     */
    public static int greekLetterToNumbering(int value) {
        // ALPHA gives 1 and ALPHA + 3 (omega) gives 4.
        return value - ALPHA + 1;
    }

    /**
     * @return the locant number of a text such as "4" or "4a" (401)
     */
    public static int stringToLocant(String s) {
        // Digits build the number, and the first lowercase letter adds its place times one in the
        // hundreds. "4a" gives 401 and "12b" gives 1202. Anything else, such as a prime, is
        // skipped, and an empty text gives 0.
        int value = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isDigit(c)) {
                value = value * 10 + (c - '0');
            } else if (Character.isLowerCase(c)) {
                return value * 100 + (c - 'a' + 1);
            }
        }
        return value;
    }

    /**
     * @return true for a replacement ("a") prefix such as "aza" or "oxa", which stands for a hetero
     * atom of the parent rather than for a substituent
     */
    public static boolean isHetero(Str str) {
        return str instanceof HeteroAtomStr;
    }

    public static boolean isNitrogen(MolAtom atom) {
        return atom != null && atom.getAtno() == 7;
    }

    public static boolean isOxygen(MolAtom atom) {
        return atom != null && atom.getAtno() == 8;
    }

    public static boolean isRingAtom(MolAtom atom) {
        // An atom without a parent molecule is no ring atom.
        MoleculeGraph mol = atom.getParent();
        return mol != null && mol.isRingAtom(mol.indexOf(atom));
    }

    /**
     * Finds an atom of a SMILES string by its number.
     * @param smiles the SMILES
     * @param n the atom's index, counted from 0 in the order of the string
     * @return the index in the string of the last character of that atom, or -1 if there are
     * fewer atoms
     */
    public static int getLastIndexOfElement(String smiles, int n) {
        int count = -1;
        for (int i = 0; i < smiles.length(); i++) {
            char c = smiles.charAt(i);
            int last = -1;
            // A bracket atom ends at its ']'. Cl and Br are read as one atom, and b, c, n, o, p
            // and s as aromatic atoms. Bonds, digits and parentheses are not counted. For
            // "C[NH3+]" and n = 1 the result is 6.
            if (c == '[') {
                last = smiles.indexOf(']', i);
            } else if (Character.isUpperCase(c)) {
                last = i;
                if (i + 1 < smiles.length() && (c == 'C' && smiles.charAt(i + 1) == 'l'
                        || c == 'B' && smiles.charAt(i + 1) == 'r')) {
                    last = i + 1;
                }
            } else if ("bcnops".indexOf(c) != -1) {
                last = i;
            }
            if (last != -1) {
                if (++count == n) {
                    return last;
                }
                // Jumps past the rest of the atom so that its letters are not counted again.
                i = last;
            }
        }
        return -1;
    }

    /**
     * Reads the whole answer to a URL, waiting at most ten seconds for the connection and for
     * each read.
     * @return the text read
     * @throws IOException if the URL cannot be read
     */
    public static String readURL(String url) throws IOException {
        URLConnection con = new URL(url).openConnection();
        // Both the connection and each read wait at most ten seconds.
        con.setConnectTimeout(10000);
        con.setReadTimeout(10000);
        InputStream in = con.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // Reads until read returns 0 or -1.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            // The bytes are decoded as UTF-8 whatever the server declares.
            return out.toString("UTF-8");
        } finally {
            // The stream is closed even when a read fails.
            in.close();
        }
    }
}
