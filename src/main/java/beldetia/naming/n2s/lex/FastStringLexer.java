package beldetia.naming.n2s.lex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A {@link StringLexer} that splits by dynamic programming instead of backtracking, in time
 * quadratic in the length of the string at most. It gives the split of the "longest-backward"
 * rule: from the end, the longest piece that leaves a splittable beginning is taken. Pieces are
 * also filtered by {@link #check(String, String)}, which sees the text that follows the piece.
 *
 * @param <T> the type of the values in the map
 */
public class FastStringLexer<T> extends StringLexer<T> {

    public FastStringLexer(Map<String, T> dictionary, int longestKey) {
        super(dictionary, longestKey);
    }

    @Override
    public List<String> lex(String s) throws LexingFailure {
        int n = s.length();
        // ok[i]: s[0, i) can be split into pieces
        boolean[] ok = new boolean[n + 1];
        ok[0] = true;
        int reached = 0;
        for (int end = 1; end <= n; end++) {
            // A piece is never longer than longestKey, so only starts that many places back are
            // tried.
            for (int start = Math.max(0, end - longestKey); start < end; start++) {
                if (ok[start] && accepts(s, start, end)) {
                    ok[end] = true;
                    // This is the longest prefix that can be split. On failure it divides the
                    // parsed part from the rest.
                    reached = end;
                    // Any one split of s[0, end) is enough to set ok[end].
                    break;
                }
            }
        }
        if (!ok[n]) {
            throw new LexingFailure(s.substring(0, reached), s.substring(reached));
        }
        ArrayList<String> results = new ArrayList<String>();
        int end = n;
        while (end > 0) {
            // Trying from the farthest start takes the longest piece. The test is the same as in
            // the forward pass, so a start is found for every end where ok is true.
            int start = Math.max(0, end - longestKey);
            while (!(ok[start] && accepts(s, start, end))) {
                start++;
            }
            // Pieces are found from the end, so each one goes to the front. An empty string gives
            // an empty list.
            results.add(0, s.substring(start, end));
            end = start;
        }
        return results;
    }

    private boolean accepts(String s, int start, int end) {
        String piece = s.substring(start, end);
        // check also sees all the text after the piece.
        return dictionary.get(piece) != null && check(piece, s.substring(end));
    }
}
