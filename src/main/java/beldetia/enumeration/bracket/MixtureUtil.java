package beldetia.enumeration.bracket;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;

/**
 * Mixture S-groups: components (type COM), unordered (MIX) and ordered (FOR) mixtures.
 */
public class MixtureUtil {

    private static final int MIX = 8;
    private static final int FOR = 9;

    private MixtureUtil() {
    }

    /**
     * @param mol a molecule
     * @return true if it has a component or mixture S-group
     */
    public static boolean hasComponentSgroup(Molecule mol) {
        // Stops at the first match; the scan order does not change the result.
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            int t = mol.getSgroup(i).getType();
            if (t == Sgroup.ST_COMPONENT || t == MIX || t == FOR) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the mixture S-group types to a list.
     * @param types the list
     */
    public static void getRelevantTypes(IntVector types) {
        // Types already listed are not added again, and the list keeps its order.
        for (int t : new int[] {Sgroup.ST_COMPONENT, MIX, FOR}) {
            if (!types.contains(t)) {
                types.add(t);
            }
        }
    }

    /**
     * @param sg an S-group
     * @return true for an unordered or ordered mixture
     */
    public static boolean isMixForSgroup(Sgroup sg) {
        return sg.getType() == MIX || sg.getType() == FOR;
    }

    /**
     * @param sg an S-group
     * @return the order number of an ordered component ("c2" gives 2), else 0
     */
    public static int getComponentNum(Sgroup sg) {
        // Everything after the first subscript character must be a decimal number, or parseInt
        // throws NumberFormatException.
        return sg.isOrderedComponentSgroup() ? Integer.parseInt(sg.getSubscript().substring(1)) : 0;
    }
}
