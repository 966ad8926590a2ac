/*
 * Simple string checks: a word containing "CH" or starting with '[' counts as a formula, and one
 * longer than 25 characters counts as systematic.
 */
package beldetia.marvin.io.formats.name.dictionaries;

public class NameCategorizer {

    public static boolean isChemicalFormula(String strWord) {
        if (strWord.indexOf("CH") != -1) return true;
        if (strWord.startsWith("[")) return true;
        return false;
    }

    public static boolean looksSystematic(String strWord) {
        if (strWord.length() > 25) return true;
        return false;
    }

    /**
     * A non-formula counts as a name when letters exceed half its length, by integer division:
     * "abc1" gives 3 > 2, true; "ab12" gives 2 > 2, false.
     */
    public static boolean looksLikeName(String strWord) {
        if (isChemicalFormula(strWord)) return false;

        int letterCount = 0;
        for (char ch : strWord.toCharArray()) {
            if (Character.isLetter(ch)) letterCount++;
        }
        return letterCount > strWord.length() / 2;
    }

}
