/*
 * Classifies ending tokens into the Suffix type codes and creates Suffix instances. Both
 * createSuffix overloads build a Suffix with a token count of 1, then replace the radical the
 * constructor derived with getRadical applied to the full, unstripped value; the second overload
 * first wraps its single locant in a list.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.EndingToken;
import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Token;

public class SuffixFactory {

    /**
     * determines the end atom in case of polymerisation
     * 0 radical
     * 1 single bond
     * 2 double bond
     * 3 triple bond
     */
    public static int getRadical(String value) {
        int radical = 1;
        int index = -1;
        // The "Radical:" marker wins over any prefix, but only when it is not at index 0; only the
        // one character after it is parsed, so "CRadical:2" gives 2.
        if ((index = value.indexOf("Radical:")) > 0) {
            radical = Integer.parseInt(value.substring(index + "Radical:".length(), index + "Radical:".length() + 1));
        } else if (value.startsWith("&") || value.startsWith("|&")) {
            radical = 0;
        } else if (value.startsWith("=") || value.startsWith("|=")) {
            radical = 2;
        } else if (value.startsWith("#") || value.startsWith("|#")) {
            radical = 3;
        }
        return radical;
    }

    public static int getSuffixType(Token token, Token prevtoken, int index) {
        int suffixType = Suffix.NOT_SET;
        // The first matching test in this chain decides, so a name ending in "ate" is ACETATE even
        // if it also contains "amin"; the ION pattern must match the whole value, such as "+", "-"
        // or "+h-".
        if (token.getValue().startsWith("|")) {
            suffixType = Suffix.RADICAL;
        } else if (token.getName().endsWith("ate") && !token.getName().equals("hydrate")) {
            suffixType = Suffix.ACETATE;
        } else if (token.getName().indexOf("amid") > -1 || token.getName().indexOf("hydrazide") > -1) {
            suffixType = Suffix.AMIDE;
        } else if (token.getName().indexOf("imin") > -1 || token.getName().indexOf("amin") > -1) {
            suffixType = Suffix.AMINE;
        } else if (isPolyRingSystemEnding(token)) {
            //polycyclic ring system endings are all starting with [POLY_
            suffixType = Suffix.POLYRINGSYSTEM;
        } else if (token.getValue().matches("([+|-]h[+|-])|\\+|-") || token.getName().equals("[ION]")) {
            suffixType = Suffix.ION;
        }
        // These tests run after the chain and replace its result: [SALT] counts only past the
        // first token, and any name ending in "acid" becomes ACID.
        if (index > 0 && token.getValue().equalsIgnoreCase("[SALT]")) {
            suffixType = Suffix.SALT;
        } else if (token.getName().endsWith("acid")) {
            suffixType = Suffix.ACID;
        }
        return suffixType;
    }

    public static Suffix createSuffix(String value, String name, LocantList locantList, int multiplicity, int type) {
        Suffix suffix = new Suffix(value, locantList, multiplicity, type, 1);
        suffix.setName(name);
        // E.g. "&O" keeps radical 1 through the constructor, which reads no "&", and gets 0 here.
        suffix.setRadical(getRadical(value));
        return suffix;
    }

    public static Suffix createSuffix(String value, String name, Locant locant, int multiplicity, int type) {
        LocantList locantList = new LocantList();
        locantList.addLocant(locant);
        Suffix suffix = new Suffix(value, locantList, multiplicity, type, 1);
        suffix.setName(name);
        suffix.setRadical(getRadical(value));
        return suffix;
    }

    /**
     * @return true if the <b>{@link EndingToken}</b>'s value starts with "[POLY_"
     */
    public static boolean isPolyRingSystemEnding(Token token) {
        if (token == null || !(token instanceof EndingToken)) {
            return false;
        }
        return token.getValue().startsWith("[POLY_");
    }
}
