package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Helpers of the naming classes.
 */
public class Util {

    private Util() {
    }

    /**
     * @return the molecule as the dictionaries hold structures: unique SMILES, or "" for none
     */
    public static String getDictionarySmiles(Molecule mol) {
        if (mol == null) {
            return "";
        }
        return mol.toFormat("smiles:u");
    }

    /**
     * @return true if the text starts with a vowel (a, e, i, o, u or y)
     */
    public static boolean startsWithVowel(String s) {
        return s.length() > 0 && "aeiouy".indexOf(Character.toLowerCase(s.charAt(0))) != -1;
    }

    /**
     * @return true if the array holds the value
     */
    public static boolean contains(int[] a, int value) {
        if (a == null) {
            return false;
        }
        for (int x : a) {
            if (x == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text of a locant number: letter locants are stored as value * 100 + letter, so 401 is "4a".
     */
    public static String locant(int value) {
        if (value > 100) {
            return (value / 100) + String.valueOf((char) ('a' + value % 100 - 1));
        }
        return Integer.toString(value);
    }

    /**
     * @return the values of an array as text, such as "[1, 2, 3]"
     */
    public static String print(int[] a) {
        return java.util.Arrays.toString(a);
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
}
