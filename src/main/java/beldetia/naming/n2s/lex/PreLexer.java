/*
 * Normalizes a raw chemical name before lexing. It marks and splits CAS-style comma fragments,
 * collapses whitespace and rewrites a fixed set of spellings and traditional forms. For CAS names
 * it then reorders the comma-separated fragments into one name and closes an unbalanced trailing
 * bracket. preParseName is the only entry point and runs these steps in a fixed order; the
 * whitespace rewriter is built once into a static field and shared by every call. Bad CAS fragment
 * layouts raise NameImportException, and some layouts are rejected only in strict mode.
 */
package beldetia.naming.n2s.lex;

import beldetia.marvin.io.formats.name.util.StringRewriter;
import beldetia.naming.n2s.NameImportException;

/**
 *
 * @see PostLexer
 */
public class PreLexer
{

    /**
     * Built once when the class loads and reused by removeWhiteSpaces for every name.
     */
    private static StringRewriter rewriter = getRewriter();

    static String preParseName(String name, boolean strict)
    {
        // This runs before removeWhiteSpaces, which removes the spaces around dashes and would
        // erase the "- " this step looks for. For the same reason changeNormalFlagToOne runs
        // afterwards, when "n - butyl" has already become "n-butyl".
        name = addCommasToCASName(name);
        name = removeWhiteSpaces(name);
        name = name.replace("epoxy", "epioxy");
        name = changeNormalFlagToOne(name);
        name = replaceCommonMisspellings(name);
        name = replaceTraditionalForms(name);
        boolean casStereo = false;
        // A name ending in "CI)" loses everything from its last '(' on. It is then treated like a
        // CAS name, so its brackets get rebalanced below.
        if (name.endsWith("CI)"))
        {
            name = name.substring(0, name.lastIndexOf('(')).trim();
            casStereo = true;
        }
        // Puts a space back after a comma that comes before an opening bracket, so the ", " test
        // below splits off that bracketed fragment.
        name = separateNameFragmentsInCAS(name);
        if (name.indexOf(", ") > 0)
        {
            casStereo = true;
            // comma separated CAS name: reorder the fragments into an IUPAC-like name
            name = CASToIUPAC(name, strict);
        }
        if (casStereo)
        {
            // Each pass appends at most one closing bracket of its kind, and only when that
            // bracket's last opening comes after its last closing, e.g. "a(b" becomes "a(b)".
            name = checkBrackets(checkBrackets(checkBrackets(name, '(', ')'), '[', ']'), '{', '}');
        }
        return name;
    }

    private static String replaceCommonMisspellings(String name)
    {
        name = name.replaceAll("tertbut", "tert-but");
        // Expands "t-but" at the start of the name or after a character that is not a lowercase
        // letter, keeping that character through $2, which is empty when the start of the name
        // matched. So "2-t-butyl" becomes "2-tert-butyl", while "salt-but" is left as is.
        name = name.replaceAll("(([^a-z])t\\-but)|(^t\\-but)", "$2tert-but");
        name = name.replaceAll("iso-", "iso");
        name = sulphaneToSulfane(name);
        name = name.replace("lyxo-hexopyranos", "lyxohexopyranos");
        return name;
    }

    /**
     * Inserts a comma after the last "- " that precedes an "ide" ending,
     * so that the trailing part becomes a separate CAS name fragment.
     *
     * @param name the name
     * @return the name with the comma inserted
     */
    private static String addCommasToCASName(String name)
    {
        if (name.matches(".*- [a-z]*ide") && name.matches(".*- [a-z]*ide[^a-z]*.*"))
        {
            // The scan walks the "ide" occurrences from index 1 and stops at the first one with
            // any "- " before it, then uses the last "- " before that occurrence. For example,
            // "abc- chloride" becomes "abc-, chloride", which CASToIUPAC later splits into "abc-"
            // and "chloride". A "- " at index 0 leaves the name unchanged.
            int lastopening = -1;
            int from = 0;
            while (lastopening == -1)
            {
                int next = name.indexOf("ide", from + 1);
                from = next;
                if (next < 0)
                {
                    from = -2;
                    break;
                }
                String toCheck = name.substring(0, from);
                lastopening = toCheck.lastIndexOf("- ");
            }
            if (lastopening > 0)
            {
                name = name.substring(0, lastopening + 1) + "," + name.substring(lastopening + 1);
            }
        }
        return name;
    }

    private static String CASToIUPAC(String cas, boolean strict)
    {
        // Most fragments are prepended, so text after a comma ends up in front. For example,
        // "Benzoic acid, 4-methyl-" splits into "Benzoic acid" and "4-methyl-" (score 1) and
        // yields "4-methyl-" + U+200B + "Benzoic acid".
        String[] split = cas.split(", ");
        cas = "";
        // Holds the lowest ligand score of the fragments after the first. A score of -1 throws at
        // once, while a score of 0 fails only in strict mode, after the loop.
        int ok = 1;
        for (int i = 0; i < split.length; i++)
        {
            String s = split[i];
            if (s.length() == 0)
            {
                continue;
            }
            if (i > 0)
            {
                ok = Math.min(casLigandScore(s), ok);
                if (ok < 0)
                {
                    throw new NameImportException("Invalid CAS name.");
                }
            }
            // A fragment that ends in ")-", where the ')' does not follow a capital letter, drops
            // its trailing dash.
            if (s.matches(".*[^A-Z]\\)\\-"))
            {
                s = s.substring(0, s.length() - 1); //remove the last dash
            }
            if (cas != "")
            {
                // When the text built so far ends in a letter, it is set apart from the fragment
                // about to be prepended: by a space if that fragment ends with " ester", otherwise
                // by U+200B.
                if (Character.isLetter(cas.charAt(cas.length() - 1)))
                {
                    if (s.endsWith(" ester"))
                    {
                        cas = " " + cas;
                    }
                    else
                    {
                        // add the zero-width space (U+200B)
                        cas = '\u200B' + cas;
                    }
                }
            }
            // Only the last fragment, and only when it looks like a salt anion, is appended after
            // a space. An "ide" or "ate" fragment anywhere else is prepended with a space, and any
            // other fragment is joined directly in front.
            if ((i == split.length - 1) && isSaltFragment(s))
            {
                cas += " " + s;
            }
            else
            {
                if (cas.length() > 0 && (s.endsWith("ide") || s.endsWith("ate")))
                {
                    cas = s + " " + cas;
                }
                else
                {
                    cas = s + cas;
                }
            }
        }
        if (strict && (ok < 1))
        {
            throw new NameImportException("Invalid CAS name.");
        }
        return cas;
    }

    private static boolean isSaltFragment(String s)
    {
        // Accepts a bare anion word such as "chloride". It rejects "methyl chloride" (space, "yl")
        // and any fragment with a lowercase letter or closing bracket directly before a dash.
        return s.endsWith("ide") && !s.matches(".*[a-z\\)\\]\\}]-.*") && s.indexOf("yl") < 0 && s.indexOf(" ") < 0;
    }

    private static String changeNormalFlagToOne(String name)
    {
        // Strips the "n-" marker from chain stems. replaceWord skips occurrences that follow a
        // letter, so "1-n-butyl" becomes "1-butyl".
        name = replaceWord(name, "n-meth", "meth");
        name = replaceWord(name, "n-eth", "eth");
        name = replaceWord(name, "n-prop", "prop");
        name = replaceWord(name, "n-but", "but");
        name = replaceWord(name, "n-pent", "pent");
        name = replaceWord(name, "n-hex", "hex");
        name = replaceWord(name, "n-hept", "hept");
        name = replaceWord(name, "n-oct", "oct");
        name = replaceWord(name, "n-non", "non");
        name = replaceWord(name, "n-dec", "dec");
        name = replaceWord(name, "n-undec", "undec");
        name = replaceWord(name, "n-dodec", "dodec");
        name = replaceWord(name, "n-tridec", "tridec");
        name = replaceWord(name, "n-tetradec", "tetradec");
        name = replaceWord(name, "n-amyl", "amyl");
        return name;
    }

    private static String replaceWord(String sample, String from, String to)
    {
        int index = 0;
        while ((index = sample.indexOf(from, index)) > -1)
        {
            // An occurrence that directly follows a letter belongs to a longer word and is
            // skipped.
            if (index != 0 && Character.isLetter(sample.charAt(index - 1)))
            {
                index++;
                continue;
            }
            sample = sample.substring(0, index) + to + sample.substring(index + from.length());
            index++;
        }
        return sample;
    }

    private static StringRewriter getRewriter()
    {
        StringRewriter rewriter = new StringRewriter();
        // Collapses whitespace runs to one space, removes spaces around dashes and just inside
        // brackets, and drops the space after a comma that follows a capital letter or a digit
        // 1-9. So "1, 2-diol" becomes "1,2-diol", while other ", " separators survive for the CAS
        // split.
        rewriter.replaceAll("[ \\t\\n\\x0B\\f\\r]+", " "); // normalizing all whitespaces
        rewriter.replaceAll("[ ]*-[ ]*", "-");
        rewriter.replaceAll("\\( ", "(");
        rewriter.replaceAll("\\[ ", "[");
        rewriter.replaceAll("\\{ ", "{");
        rewriter.replaceAll(" \\)", ")");
        rewriter.replaceAll(" \\]", "]");
        rewriter.replaceAll(" \\}", "}");
        rewriter.replaceAll("([A-Z]|[1-9]), ", "$1,");
        return rewriter;
    }

    private static String removeWhiteSpaces(String name)
    {
        name = name.trim();
        return rewriter.rewrite(name);
    }

    private static int casLigandScore(String s)
    {
        // Hydrocarbon-like endings make CASToIUPAC throw, and substituent or functional endings
        // score 1. Anything else scores 0, which only strict mode rejects.
        if (s.endsWith("ane") || s.endsWith("ene") || s.endsWith("yne"))
        {
            return -1;
        }
        if (s.endsWith("-") || s.endsWith("ester") || s.endsWith("acid") || s.endsWith("alcohol")
                || s.endsWith("acetate") || s.endsWith("ether") || s.endsWith("o"))
        {
            return 1;
        }
        return 0;

    }

    private static String checkBrackets(String s, char chStart, char chEnd)
    {
        if (s.lastIndexOf(chStart) > s.lastIndexOf(chEnd))
        {
            s += chEnd;
        }
        return s;
    }

    private static String separateNameFragmentsInCAS(String s)
    {
        return s.replace(",[", ", [").replace(",(", ", (").replace(",{", ", {");
    }

    private static String sulphaneToSulfane(String s)
    {
        return s.replace("sulph", "sulf");
    }

    private static String replaceTraditionalForms(String s)
    {
        // "as-triazin" is replaced first because it contains "s-triazin"; otherwise it would turn
        // into "a1,3,5-triazin".
        String replaced = s.replace("as-triazin", "1,2,4-triazin");
        replaced = replaced.replace("s-triazin", "1,3,5-triazin");
        replaced = replaced.replace("s-triazol", "1,2,4-triazol");
        s = replaced;
        return s;
    }

    /**
     * Test function
     */
    public static void main(String[] args)
    {
        // Expects the name as the first argument and runs the non-strict preprocessing.
        String name = args[0];
        System.out.println();
        System.out.println("Original name : " + name);
        System.out.println();

        String preParsedName = preParseName(name, false);
        System.out.println("Preparsed name: " + preParsedName);
        System.out.println();
    }
}
