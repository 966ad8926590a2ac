package beldetia.marvin.io.formats.name.nameexport;

/**
 * Element facts that naming rests on: standard and highest valences, chalcogens and the
 * Hantzsch-Widman groups of the six-membered ring endings.
 */
public class Chem {

    /** Atomic number of nitrogen. */
    public static final int ATNO_N = 7;
    /** Atomic number of oxygen. */
    public static final int ATNO_O = 8;
    /** Bond type of a single bond. */
    public static final int BT_S = 1;
    /** Bond type of a double bond. */
    public static final int BT_D = 2;

    /**
     * The groups of IUPAC rule B-1 that choose the ending of a six-membered Hantzsch-Widman ring:
     * 6A (O, S, Se, Te, Bi, Hg: "-ane", "-ine"), 6B (N, Si, Ge, Sn, Pb: "-inane", "-ine") and
     * 6C (B, F, Cl, Br, I, P, As, Sb: "-inane", "-inine").
     */
    public enum HantzschWidmanGroup {
        Group6A, Group6B, Group6C, None
    }

    private Chem() {
    }

    /**
     * @return the usual (lowest neutral) valence of an element; 0 for noble gases, 4 when unknown
     */
    public static int standardValence(int atno) {
        switch (atno) {
            case 1: case 3: case 11: case 19: case 37: case 55:
            case 9: case 17: case 35: case 53: case 85:
                return 1;
            case 4: case 12: case 20: case 38: case 56:
            case 8: case 16: case 34: case 52: case 84:
            case 30: case 48: case 80:
                return 2;
            case 5: case 13: case 31: case 49: case 81:
            case 7: case 15: case 33: case 51: case 83:
                return 3;
            case 2: case 10: case 18: case 36: case 54: case 86:
                return 0;
            default:
                return 4;
        }
    }

    /**
     * @return the highest valence the element takes in names (for example 6 for sulfur, 5 for
     * phosphorus, 7 for iodine)
     */
    public static int maxValence(int atno) {
        switch (atno) {
            case 7:
                return 3;
            case 8:
                return 2;
            case 9:
                return 1;
            case 15: case 33: case 51:
                return 5;
            case 16: case 34: case 52:
                return 6;
            case 17: case 35: case 53:
                return 7;
            default:
                return standardValence(atno);
        }
    }

    /**
     * @return true for O, S, Se, Te and Po
     */
    public static boolean isChalcogen(int atno) {
        return atno == 8 || atno == 16 || atno == 34 || atno == 52 || atno == 84;
    }

    /**
     * @return the Hantzsch-Widman group of a hetero atom
     */
    public static HantzschWidmanGroup getHantzschWidmanGroup(int atno) {
        switch (atno) {
            case 8: case 16: case 34: case 52: case 83: case 80:
                return HantzschWidmanGroup.Group6A;
            case 7: case 14: case 32: case 50: case 82:
                return HantzschWidmanGroup.Group6B;
            case 5: case 9: case 17: case 35: case 53: case 15: case 33: case 51:
                return HantzschWidmanGroup.Group6C;
            default:
                return HantzschWidmanGroup.None;
        }
    }

    /**
     * @return true if the atom is in a ring of its molecule
     */
    public static boolean isRingAtom(beldetia.struc.MolAtom a) {
        beldetia.struc.MoleculeGraph mol = a.getParent();
        return mol != null && mol.isRingAtom(mol.indexOf(a));
    }
}
