package beldetia.naming.n2s.lex;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A class for splitting a given String into pieces, such that each of the pieces correspond to an entry in
 * the dictionary.
 * <p>
 * The algorithm is greedy, it always tries to take the longest piece possible before going ahead,
 * and backtracks when the rest cannot be split.
 *
 * @param <T> the type of the values in the map
 * @see StructureLexer  StructureLexer
 */
public class StringLexer<T>
{

    final Map<String, T> dictionary;
    private static final int shortestKey = 1;
    final int longestKey;

    /**
     * Creates the lexer using the specified map as the dictionary.
     *
     * @param dictionary the dictionary
     */
    public StringLexer(Map<String, T> dictionary)
    {

        this(dictionary, Integer.MAX_VALUE);
    }

    /**
     * Creates the lexer using the specified map as the dictionary, with longest key of the given length.
     *
     * @param dictionary the dictionary
     * @param longestKey the maximum length of the keys.
     */
    public StringLexer(Map<String, T> dictionary, int longestKey)
    {
        this.dictionary = dictionary;
        this.longestKey = longestKey;
    }

    /**
     * Splits a string into pieces, such that each of the pieces correspond to a key in the dictionary.
     * The pieces are given in the order they appear in the input string.
     * <p>
     * It uses the "longest-backward" algorithm: it always takes the longest keys
     * it can starting from the end.
     *
     * @param s the String that should be split.
     * @return A list of Strings, corresponding to the List that we obtained by splitting the string.
     * @throws LexingFailure if the input cannot be split.
     */
    public List<String> lex(String s) throws LexingFailure
    {
        ArrayList<String> results = new ArrayList<String>();
        try
        {
            // The boolean array has one slot per consumed length, 0 to s.length(), inclusive.
            lexLongestBackwards(s, results, "", new boolean[s.length() + 1]);
            return results;
        }
        catch (LexingFailure failure)
        {
            ArrayList<String> forwardsResults = new ArrayList<String>();
            // The forwards search is run on the unknown token from the backwards search to find
            // the failure point.
            lexLongestForwards(failure.unknownToken, forwardsResults, "", new boolean[s.length() + 1]);
            throw new RuntimeException("If there is no backwards solution, there is also no forwards solution");
        }
    }

    void lexLongestForwards(String s, ArrayList<String> resultList, String triedNext, boolean[] failedLengths)
            throws LexingFailure
    {
        String deepestUnknownToken = s;
        String deepestPrefix = triedNext;
        for (int prefixLength = Math.min(s.length(), longestKey); prefixLength >= shortestKey; prefixLength--)
        {
            // Lengths already marked as unable to lead to a full split are skipped.
            if (failedLengths[triedNext.length() + prefixLength])
            {
                continue;
            }
            String prefix = s.substring(0, prefixLength);
            Object dictPrefix = dictionary.get(prefix);
            // A prefix entry is never used as a piece in this direction.
            if (dictPrefix != null && !dictPrefix.equals("[PREFIX]"))
            {
                int listBefore = resultList.size();
                if (prefixLength < s.length())
                {
                    try
                    {
                        lexLongestForwards(s.substring(prefixLength), resultList, triedNext + prefix, failedLengths);
                    }
                    catch (LexingFailure e)
                    {
                        // Blacklisting by consumed length works because any split that reaches the
                        // same point leaves the same remainder.
                        failedLengths[(triedNext + prefix).length()] = true;
                        if (e.prefix.length() > deepestPrefix.length())
                        {
                            deepestUnknownToken = e.unknownToken;
                            deepestPrefix = e.prefix;
                        }
                        continue;
                    }
                }
                // The prefix goes before the pieces added by the recursive call, so the output
                // order follows the input.
                resultList.add(listBefore, prefix);
                return;
            }
        }
        throw new LexingFailure(deepestPrefix, deepestUnknownToken);
    }

    void lexLongestBackwards(String s, ArrayList<String> resultList, String triedBefore, boolean[] failedLengths)
            throws LexingFailure
    {
        String deepestUnknownToken = s;
        int fullLength = s.length();
        // Starting from the smallest start index tries the longest suffix first.
        for (int postfixStart = Math.max(0, fullLength - longestKey); postfixStart <= fullLength - shortestKey; postfixStart++)
        {
            int postfixLength = fullLength - postfixStart;
            if (failedLengths[triedBefore.length() + postfixLength])
            {
                continue;
            }
            String postfix = s.substring(postfixStart, fullLength);
            Object dictPostfix = dictionary.get(postfix);
            if (dictPostfix != null)
            {
                if (postfixStart > 0)
                {
                    try
                    {
                        lexLongestBackwards(s.substring(0, postfixStart), resultList, postfix + triedBefore, failedLengths);
                    }
                    catch (LexingFailure e)
                    {
                        failedLengths[(postfix + triedBefore).length()] = true;
                        // The shortest unknown token seen is kept, since it marks the point that
                        // was reached deepest.
                        if (e.unknownToken.length() < deepestUnknownToken.length())
                        {
                            deepestUnknownToken = e.unknownToken;
                        }
                        continue;
                    }
                }
                // The suffix is added after the pieces of the text before it, so the output order
                // follows the input.
                resultList.add(postfix);
                return;
            }
        }
        // The prefix is null in this direction.
        throw new LexingFailure(null, deepestUnknownToken);
    }

    // Hook for subclasses to reject a piece depending on the text that follows it; accepts everything by default.
    protected boolean check(String s, String resultList)
    {
        return true;
    }

    /**
     * Thrown when splitting the string is impossible.
     */
    public static class LexingFailure extends Exception
    {

        /** The longest prefix which was found, and could not be continued. */
        final String prefix;
        final String unknownToken;

        LexingFailure(String prefix, String unknownToken)
        {
            this.prefix = prefix;
            this.unknownToken = unknownToken;
        }

        @Override
        public String toString()
        {
            return "LexingFailure(prefix='" + prefix + "', unknown token='" + unknownToken + "')";
        }
    }
}
