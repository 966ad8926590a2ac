/*
 * Handles names that contain a ratio token. parseRatio splits the token list around the ratio,
 * parses each side with its own RevolutionParser, and then either attaches copies of the second
 * part to the first as substituents or wraps both parts in a Compound. A Compound's molecule is a
 * disconnected fusion of repeated copies of each part's complete structure.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.RatioToken;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class Compound extends Str {

    Str s1, s2;
    int ratio1;
    int ratio2;

    /**
     * Returns null when no RatioToken is present; only the first one found is used. When the ratio
     * is the last token, the second part ends before any trailing Separators and starts after the
     * separator that findRatioSeparator finds. Otherwise the first part ends at the ratio and the
     * second runs from just after it to the end. Leading spaces of the first part, spaces just
     * before left and leading spaces of the second part are then skipped.
     */
    public static Str parseRatio(final List<Token> in) {
        int i = 0;
        while (i < in.size()) {
            if (in.get(i) instanceof RatioToken) {
                final RatioToken rt = (RatioToken) in.get(i);
                int start, min, left, right;
                if (i == in.size() - 1) {
                    while (in.get(--i) instanceof Separator);
                    right = i + 1;
                    left = findRatioSeparator(in, i - 1);
                    min = left + 1;
                } else {
                    left = i;
                    min = i + 1;
                    right = in.size();
                }
                for (start = 0; in.get(start).getName().equals(" "); start++);
                for (; in.get(left - 1).getName().equals(" "); left--);
                for (; in.get(min).getName().equals(" "); min++);
                final Str s1, s2;
                s1 = (new RevolutionParser()).parse(new ArrayList<Token>(in.subList(start, left)));
                s2 = (new RevolutionParser()).parse(new ArrayList<Token>((in.subList(min, right))));
                // Example: ratio 3:1 with a "bor" part followed by an amine, or an acid followed
                // by an alcohol, adds three space-separated clones of s2 to s1 with a null locant.
                // Any other case builds a Compound, passing ratio2 as its first count and ratio1
                // as its second.
                if (connected(s1, s2) && rt.ratio2 == 1) {
                    s2.spaceSeparated = true;
                    int n = rt.ratio1;
                    while (--n >= 0) {
                        s1.addSubstituent(null, s2.cloneMe());
                    }
                    return s1;
                } else {
                    return new Compound(s1, s2, rt.ratio2, rt.ratio1);
                }
            }
            ++i;
        }
        return null;
    }
    private static boolean connected(final Str s1, final Str s2) {
        if (s1.is("bor")) {
            if (s2.isAmine()) {
                return true;
            }
        }
        if (s1.isAcid()) {
            if (s2.isAlcohol()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Walks back from min-1 looking for a "/" token and returns its index if it lies above 0.
     * Otherwise it walks back from min itself to the nearest Separator and returns that index.
     */
    private static int findRatioSeparator(final List<Token> in, final int min) {
        int i = min;
        while (i > 0) {
            --i;
            if (in.get(i).is("/")) {
                break;
            }
        }
        if (i > 0) {
            return i;
        }
        i = min + 1;
        do {
            --i;
        } while (!(in.get(i) instanceof Separator));
        return i;
    }

    Compound(final Str s1, final Str s2, final int ratio1, final int ratio2) {
        super();
        name = "compound";
        this.s1 = s1;
        this.s2 = s2;
        this.ratio1 = ratio1;
        this.ratio2 = ratio2;
    }

    @Override
    public Molecule createParentMolecule() {
        final Molecule mol = Util.newMolecule();
        final Molecule p1 = s1.getCompleteStructure();
        final Molecule p2 = s2.getCompleteStructure();
        // A ratio of -1 counts as one copy. Each copy fused in is a fresh clone, so p1 and p2
        // themselves are not added.
        int n = ratio1 == -1 ? 1 : ratio1;
        for (int i = 0; i < n; i++) {
            mol.fuse(p1.cloneMolecule());
        }
        n = ratio2 == -1 ? 1 : ratio2;
        for (int i = 0; i < n; i++) {
            mol.fuse(p2.cloneMolecule());
        }
        return mol;
    }

    @Override
    public boolean hasLocant(final Locant loccant) {
        return false;
    }

    @Override
    public Str cloneMe() {
        // Returns this same instance rather than a copy, so callers of cloneMe share the object.
        return this;
    }
}
