package beldetia.enumeration.bracket;

import beldetia.common.util.IntVector;
import beldetia.struc.Molecule;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.RepeatingUnitSgroup;

/**
 * Tells polymer S-groups from the repeating units of Markush structures. A structural repeating
 * unit (SRU) whose subscript is a number range (e.g. "1-3") is a frequency variation that
 * enumeration expands; one with another subscript (e.g. "n") and the copolymer, crosslink,
 * graft, modification, monomer, mer and any-polymer S-groups are polymers.
 */
public class PolymerUtil {

    /** S-group types of polymers: SRU, MON, MER, COP, CRO, MOD, ANY, GRA. */
    private static final int[] POLYMER_TYPES = {2, 3, 4, 5, 6, 7, 11, 15};

    private static final int SRU = 2;

    private PolymerUtil() {
    }

    /**
     * @param sg an S-group
     * @return true if it is a polymer S-group
     */
    public static boolean isPolymerSgroup(Sgroup sg) {
        int type = sg.getType();
        if (type == SRU) {
            String sub = sg.getSubscript();
            // Once trimmed, a subscript that is a comma list of numbers or ranges, with an open
            // upper end allowed, is a frequency variation: "1-3", "2,4-6" and "3-" qualify. A null
            // subscript, or one like "n", is a polymer.
            return sub == null || !sub.trim().matches("\\d+(-\\d*)?(,\\d+(-\\d*)?)*");
        }
        // SRU is also in this list but is decided above; its entry matters for getRelevantTypes.
        for (int t : POLYMER_TYPES) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mol a molecule
     * @return true if it has a polymer S-group
     */
    public static boolean hasPolymerSgroup(Molecule mol) {
        for (int i = mol.getSgroupCount() - 1; i >= 0; i--) {
            if (isPolymerSgroup(mol.getSgroup(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the polymer S-group types to a list.
     * @param types the list
     */
    public static void getRelevantTypes(IntVector types) {
        // Existing entries are kept and not repeated.
        for (int t : POLYMER_TYPES) {
            if (!types.contains(t)) {
                types.add(t);
            }
        }
    }

    /**
     * @param sg an S-group
     * @return true if it is a repeating unit whose units are flipped (head-to-head)
     */
    public static boolean getFlipping(Sgroup sg) {
        // An S-group of any other class gives false.
        return sg instanceof RepeatingUnitSgroup && ((RepeatingUnitSgroup) sg).isFlipped();
    }
}
