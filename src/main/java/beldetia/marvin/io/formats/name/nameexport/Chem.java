package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;

/**
 * Element facts that naming rests on: standard and highest valences, chalcogens and the
 * Hantzsch-Widman groups of the six-membered ring endings.
 */
public class Chem {

    /** Atomic number of carbon. */
    public static final int ATNO_C = 6;
    /** Atomic number of nitrogen. */
    public static final int ATNO_N = 7;
    /** Atomic number of oxygen. */
    public static final int ATNO_O = 8;
    /** Atomic number of fluorine. */
    public static final int ATNO_F = 9;
    /** Atomic number of sulfur. */
    public static final int ATNO_S = 16;
    /** Atomic number of chlorine. */
    public static final int ATNO_Cl = 17;
    /** Atomic number of selenium. */
    public static final int ATNO_Se = 34;
    /** Atomic number of bromine. */
    public static final int ATNO_Br = 35;
    /** Atomic number of tellurium. */
    public static final int ATNO_Te = 52;
    /** Atomic number of iodine. */
    public static final int ATNO_I = 53;
    /** Bond type of a single bond. */
    public static final int BT_S = 1;
    /** Bond type of a double bond. */
    public static final int BT_D = 2;
    /** Bond type of a triple bond. */
    public static final int BT_T = 3;

    /**
     * The elements in the order of their seniority as replacement ("a") prefixes and in the
     * choice of parent atoms: F > Cl > Br > I > O > S > Se > Te > N > P > As > Sb > Bi > Si > Ge >
     * Sn > Pb > B > Al > Ga > In > Tl (IUPAC P-15.4.3.2).
     */
    private static final int[] SENIORITY_ORDER = {9, 17, 35, 53, 8, 16, 34, 52, 7, 15, 33, 51, 83,
            14, 32, 50, 82, 5, 13, 31, 49, 81};

    /** The highest value {@link #seniority(int)} gives. */
    public static final int MAX_SENIORITY = SENIORITY_ORDER.length;

    /** The endings of substituent prefixes by the order of the bond to their parent. */
    static final String[] substituentEnding = {"yl", "yl", "ylidene", "ylidyne", "yl"};

    private static final String[] CHAIN_STEMS = {"", "meth", "eth", "prop", "but", "pent", "hex",
            "hept", "oct", "non", "dec", "undec", "dodec", "tridec", "tetradec", "pentadec",
            "hexadec", "heptadec", "octadec", "nonadec", "icos", "henicos", "docos", "tricos",
            "tetracos", "pentacos", "hexacos", "heptacos", "octacos", "nonacos", "triacont"};

    private static final String[] UNITS = {"", "hen", "do", "tri", "tetra", "penta", "hexa", "hepta",
            "octa", "nona"};
    private static final String[] TENS = {"", "deca", "cosa", "triaconta", "tetraconta",
            "pentaconta", "hexaconta", "heptaconta", "octaconta", "nonaconta"};
    /**
     * Entries 0 and 1 are empty, so a count of one gets no multiplying prefix.
     */
    private static final String[] GREEK = {"", "", "di", "tri", "tetra", "penta", "hexa", "hepta",
            "octa", "nona", "deca", "undeca", "dodeca"};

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
     * @return the seniority of an element among hetero atoms: higher for the more senior,
     *         0 for carbon and the elements outside the list
     */
    static int seniority(int atno) {
        // F, first in the list, gives 22 and Tl gives 1. Carbon and unlisted elements give 0.
        for (int i = 0; i < SENIORITY_ORDER.length; i++) {
            if (SENIORITY_ORDER[i] == atno) {
                return MAX_SENIORITY - i;
            }
        }
        return 0;
    }

    /**
     * @return the numerical term of a count for multiplying prefixes ("di", "tri", "tetra", ...),
     *         "" for 1
     */
    static String greek(int n) {
        // The table covers counts up to 12. Larger counts are built by numericalTerm.
        if (n < GREEK.length) {
            return GREEK[n];
        }
        return numericalTerm(n);
    }

    /**
     * @return the multiplying term of the von Baeyer ring count: "bi" for 2, "tri", "tetra", ...
     */
    static String multiplier(int n) {
        // Only 2 differs from the usual terms, "bi" instead of "di".
        return n == 2 ? "bi" : greek(n);
    }

    /**
     * @return the multiplying prefix of a number of hydrogens: "" for one, "di", "tri", ...
     */
    static String diMultiplier(int n) {
        // Zero and negative counts also give "".
        return n <= 1 ? "" : greek(n);
    }

    /**
     * @return the numerical term of a number above 12 (IUPAC P-14.2.1): units then tens, such as
     *         "trideca" for 13 or "henicosa" for 21
     */
    private static String numericalTerm(int n) {
        if (n == 11) {
            return "undeca";
        }
        if (n == 20) {
            return "icosa";
        }
        // "hen" replaces "mono" only above 20, so 21 gives "henicosa". 11 and 20 are caught above.
        String units = n % 10 == 1 && n > 20 ? "hen" : UNITS[n % 10];
        // The twenties use "cosa" after a unit, so 23 gives "tricosa". Other tens come from TENS,
        // so 35 gives "pentatriaconta".
        String tens = n / 10 == 2 ? (n % 10 == 0 ? "icosa" : "cosa") : TENS[(n / 10) % 10];
        // 100 to 199 take "hecta". For example, 101 gives "hen" + "" + "hecta".
        String hundreds = n >= 100 ? (n / 100 == 1 ? "hecta" : UNITS[n / 100] + "cta") : "";
        return units + tens + hundreds;
    }

    /**
     * @return the stem of a chain of n carbons: "meth", "eth", ..., "dec", "undec", ...
     */
    static String carbonChainStem(int n) {
        if (n < CHAIN_STEMS.length) {
            return CHAIN_STEMS[n];
        }
        // The table ends at 30. Above that, the final "a" of the term is dropped, so 31 gives
        // "hentriacont".
        String t = numericalTerm(n);
        return t.substring(0, t.length() - 1);
    }

    /**
     * @return the name of the saturated unbranched chain of n carbons: "methane", "decane", ...
     */
    static String carbonChainName(int n) {
        return carbonChainStem(n) + "ane";
    }

    /**
     * @return the name of the mononuclear or homogeneous chain hydride of an element, such as
     *         "silane", "disulfane" or "triazane"; null for an element without one
     */
    static String hydrideName(int atno, int n) {
        String stem;
        switch (atno) {
            // Carbon uses chain stems ("ethane"), the others a multiplier before the stem, so
            // sulfur with 2 gives "disulfane".
            case 6: return carbonChainName(n);
            case 5: stem = "boran"; break;
            case 7: stem = "azan"; break;
            case 8: stem = "oxidan"; break;
            case 14: stem = "silan"; break;
            case 15: stem = "phosphan"; break;
            case 16: stem = "sulfan"; break;
            case 32: stem = "german"; break;
            case 33: stem = "arsan"; break;
            case 34: stem = "selan"; break;
            case 50: stem = "stannan"; break;
            case 51: stem = "stiban"; break;
            case 52: stem = "tellan"; break;
            case 82: stem = "plumban"; break;
            case 83: stem = "bismuthan"; break;
            default: return null;
        }
        return (n > 1 ? greek(n) : "") + stem + "e";
    }

    /**
     * @return the "a" prefix of an element in replacement nomenclature ("oxa", "aza", "thia",
     *         ...) and in Hantzsch-Widman names; null for carbon and unknown elements
     */
    static String replacementPrefix(int atno) {
        switch (atno) {
            case 9: return "fluora";
            case 17: return "chlora";
            case 35: return "broma";
            case 53: return "ioda";
            case 8: return "oxa";
            case 16: return "thia";
            case 34: return "selena";
            case 52: return "tellura";
            case 7: return "aza";
            case 15: return "phospha";
            case 33: return "arsa";
            case 51: return "stiba";
            case 83: return "bisma";
            case 14: return "sila";
            case 32: return "germa";
            case 50: return "stanna";
            case 82: return "plumba";
            case 5: return "bora";
            case 13: return "alumina";
            case 31: return "galla";
            case 49: return "inda";
            case 81: return "thalla";
            default: return null;
        }
    }

    /**
     * @return the number of hydrogens of an atom, implicit and explicit
     */
    static int getHCount(MolAtom a) {
        return a.getImplicitHcount() + a.getExplicitHcount();
    }

    /**
     * @return the number of hydrogens of an atom but the isotopes (deuterium, tritium) among its
     *         explicit hydrogen atoms
     */
    static int getNonIsotopeHCount(MolAtom a) {
        int n = a.getImplicitHcount();
        for (int i = a.getBondCount(); --i >= 0;) {
            MolAtom l = a.getLigand(i);
            // Mass number 0 marks natural hydrogen. Explicit deuterium or tritium is left out,
            // while implicit hydrogens are always counted.
            if (l.getAtno() == 1 && l.getMassno() == 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * @return true for an atom with unpaired electrons
     */
    static boolean isRadical(MolAtom a) {
        return a != null && a.getRadical() != 0;
    }

    /**
     * @return the number of free valences that the radical state of an atom gives (1 for a
     *         monovalent radical, 2 for a divalent one, ...); with countAll also the valence the
     *         charge leaves free
     */
    static int radicalCount(MolAtom a, boolean countAll) {
        // radical codes: 1 monovalent, 2 and 3 divalent (singlet, triplet), 4 to 6 trivalent
        int r = a.getRadical();
        return r == 0 ? 0 : r == MolAtom.RAD1 ? 1 : r <= 3 ? 2 : 3;
    }

    /**
     * @return the ending of a substituent with the given number of free valences on one atom:
     *         "yl", "ylidene", "ylidyne"
     */
    static String ylSuffix(int radicalCount) {
        switch (radicalCount) {
            case 1: return "yl";
            case 2: return "ylidene";
            case 3: return "ylidyne";
            // Zero or more than three free valences cannot be named as one ending.
            default: throw new IUPACNamer.UnsupportedError(radicalCount + " free valences on one atom");
        }
    }

    /**
     * @return the CIP chirality of an atom of its molecule, {@link beldetia.struc.Molecule#CHIRALITY_R},
     *         {@link beldetia.struc.Molecule#CHIRALITY_S} or 0
     */
    static int getChirality(MolAtom a) {
        beldetia.struc.MoleculeGraph m = a.getParent();
        if (m == null) {
            return 0;
        }
        // An atom not found in its parent also gives 0.
        int i = m.indexOf(a);
        return i < 0 ? 0 : m.getChirality(i);
    }

    /**
     * How the charge of an atom is named: 0 no charge, 1 a cation that gained a hydrogen or bond
     * ("ium"), 2 an anion that lost a hydrogen ("ide"), 3 a cation that lost a hydride ("ylium"),
     * 4 an anion that gained a hydride ("uide").
     */
    static int getIonicType(MolAtom a) {
        int charge = a.getCharge();
        if (charge == 0) {
            return 0;
        }
        // Bonds plus hydrogens against the standard valence. For example, N+ with 4 gives 4 > 3,
        // "ium", and C+ with 3 gives 3 < 4, "ylium".
        int valence = a.getValence() + getHCount(a);
        int standard = standardValence(a.getAtno());
        if (charge > 0) {
            return valence > standard ? 1 : 3;
        }
        // For example, O- with 1 gives 1 < 2, "ide", and B- with 4 gives 4 >= 3, "uide".
        return valence < standard ? 2 : 4;
    }

    /**
     * @return the cumulative suffix of a charged atom: "ium", "ide", "ylium", "uide", "ium+ylium"
     *         for a doubly charged cation that is both; null for an uncharged atom
     * @param original the atom of the named molecule
     * @param local the atom in the part being named
     */
    static String suffix(MolAtom original, MolAtom local, boolean ignoreCharge, boolean anionOnly) {
        if (ignoreCharge) {
            // Returns before the ionic type is looked at, so the atom's charge plays no part.
            return null;
        }
        switch (getIonicType(original)) {
            case 1:
                // A dication with just one bond over the standard valence got one charge from the
                // added bond and the other from a lost hydride.
                return anionOnly ? null : original.getCharge() == 2
                        && original.getValence() + getHCount(original) == standardValence(original.getAtno()) + 1
                        ? "ium+ylium" : "ium";
            case 2:
                return "ide";
            case 3:
                return anionOnly ? null : "ylium";
            case 4:
                return "uide";
            default:
                return null;
        }
    }

    /**
     * @return true for an oxygen, sulfur, selenium or tellurium atom linking two other atoms by
     *         single bonds (an ether or its chalcogen analog)
     */
    static boolean isEtherAnalog(MolAtom a) {
        MolAtom o = SubmoleculeBuilder.originalAtom(a);
        int atno = o.getAtno();
        // && binds tighter than ||, so any non-chalcogen fails, and so does a charged chalcogen.
        if (atno != ATNO_O && atno != ATNO_S && atno != ATNO_Se && atno != ATNO_Te || o.getCharge() != 0) {
            return false;
        }
        int heavy = 0;
        for (int i = o.getBondCount(); --i >= 0;) {
            // Any non-single bond, even to hydrogen, rules the atom out.
            if (o.getBond(i).getType() != BT_S) {
                return false;
            }
            if (o.getLigand(i).getAtno() != 1) {
                heavy++;
            }
        }
        // Exactly two non-hydrogen neighbours.
        return heavy == 2;
    }

    /**
     * @return the usual (lowest neutral) valence of an element; 0 for noble gases, 4 when unknown
     */
    public static int standardValence(int atno) {
        switch (atno) {
            // The first line of each group is the first column, the second its group 17, 16 or 15
            // partners. The default of 4 covers carbon's group and unknown elements.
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
                // Elements not listed keep their standard valence.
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
            // Bi and Hg fall in 6A with the chalcogens, as the enum lists.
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
        // An atom without a parent molecule counts as no ring atom.
        return mol != null && mol.isRingAtom(mol.indexOf(a));
    }
}
