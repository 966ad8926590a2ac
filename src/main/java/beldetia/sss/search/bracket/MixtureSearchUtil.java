package beldetia.sss.search.bracket;

import beldetia.struc.Sgroup;

/**
 * Matching of the mixture brackets of a query (mixtures, formulations, components) with those
 * of a target.
 */
public class MixtureSearchUtil {

    /**
     * Decides whether a query mixture bracket matches a target bracket: they must be of the same
     * kind, and a query component with an order number needs a target component of the same
     * number.
     * @param qSg the query S-group
     * @param tSg the target S-group
     * @param qComponentNum the component number of the query S-group, 0 or less if none
     * @param tComponentNum the component number of the target S-group, 0 or less if none
     * @return true if they match
     */
    public static boolean areMatching(Sgroup qSg, Sgroup tSg, int qComponentNum, int tComponentNum) {
        // Brackets of different kinds never match, whatever their component numbers.
        if (qSg.getType() != tSg.getType()) {
            return false;
        }
        // A query bracket with no component number (0 or less) matches any target number. Example:
        // query 2 matches target 2 but not target 0; query 0 matches target 5.
        return qComponentNum <= 0 || qComponentNum == tComponentNum;
    }
}
