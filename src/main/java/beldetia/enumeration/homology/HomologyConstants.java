package beldetia.enumeration.homology;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.util.HashMap;
import java.util.Locale;

/**
 * The homology groups (generic groups such as alkyl or aryl) that pseudo atoms name by their
 * alias, with their type indexes: 0 any atom, 1 alkyl, 2 aryl, 3 cycloalkyl, 4 alkenyl,
 * 5 alkynyl, 6 carbon tree, 7 heteroaryl, 8 aliphatic heterocyclyl, 9 fused heterocyclyl,
 * 10 any cycle, 11 ring segment, 12 unknown, 13 metal, 14 alkali metal, 15 other metal,
 * 16 transition metal, 17 lanthanide, 18 actinide, 19 any group, 20 halogen. An alias is
 * matched without case and spaces, by its name or its three letter code.
 */
public class HomologyConstants {

    /** Type index of any atom. */
    public static final int ANY_ATOM = 0;
    /** Type index of alkyl. */
    public static final int ALKYL = 1;
    /** Type index of aryl. */
    public static final int ARYL = 2;
    /** Type index of cycloalkyl. */
    public static final int CYCLOALKYL = 3;
    /** Type index of alkenyl. */
    public static final int ALKENYL = 4;
    /** Type index of alkynyl. */
    public static final int ALKYNYL = 5;
    /** Type index of carbon tree (any acyclic carbon chain). */
    public static final int CARBON_TREE = 6;
    /** Type index of heteroaryl. */
    public static final int HETEROARYL = 7;
    /** Type index of aliphatic heterocyclyl. */
    public static final int HETEROCYCLYL = 8;
    /** Type index of fused heterocyclyl. */
    public static final int FUSED_HETERO = 9;
    /** Type index of any cycle. */
    public static final int ANY_CYCLE = 10;
    /** Type index of ring segment. */
    public static final int RING_SEGMENT = 11;
    /** Type index of unknown. */
    public static final int UNKNOWN = 12;
    /** Type index of metal. */
    public static final int METAL = 13;
    /** Type index of alkali metal. */
    public static final int ALKALI_METAL = 14;
    /** Type index of other metal. */
    public static final int OTHER_METAL = 15;
    /** Type index of transition metal. */
    public static final int TRANSITION_METAL = 16;
    /** Type index of lanthanide. */
    public static final int LANTHANIDE = 17;
    /** Type index of actinide. */
    public static final int ACTINIDE = 18;
    /** Type index of any group. */
    public static final int ANY_GROUP = 19;
    /** Type index of halogen. */
    public static final int HALOGEN = 20;

    /** Acyclic carbon groups: each is a kind of carbon tree. */
    public static final int[] ACYCLIC_CARBONS = {ALKYL, ALKENYL, ALKYNYL};

    /** Cyclic groups: each is a kind of any cycle. */
    public static final int[] CYCLIC_GROUPS = {ARYL, CYCLOALKYL, HETEROARYL, HETEROCYCLYL,
        FUSED_HETERO, RING_SEGMENT};

    /** Metal groups other than metal itself: each is a kind of metal and of any atom. */
    public static final int[] METALLIC_GROUPS = {ALKALI_METAL, OTHER_METAL, TRANSITION_METAL,
        LANTHANIDE, ACTINIDE};

    /** Standard name of each type, by type index. */
    private static final String[] NAMES = {
        "AnyAtom", "Alkyl", "Aryl", "Cycloalkyl", "Alkenyl", "Alkynyl", "CarbonTree",
        "Heteroaryl", "Heterocyclyl", "FusedHeterocyclyl", "AnyCycle", "RingSegment", "Unknown",
        "Metal", "AlkaliMetal", "OtherMetal", "TransitionMetal", "Lanthanide", "Actinide",
        "AnyGroup", "Halogen"
    };

    /** Three letter code of each type, by type index. */
    private static final String[] CODES = {
        "AAT", "ALK", "ARY", "CAL", "AEL", "AYL", "CHK", "HAR", "HET", "FHE", "CYC", "RSG", "UNK",
        "MET", "AMX", "OMX", "TMX", "LAN", "ACT", "AHH", "HAL"
    };

    /** Name of the atom property that holds the alias of an R atom made from a homology atom. */
    public static final String HOMOLOGY_ALIAS = "HOMOLOGY_ALIAS";

    /**
     * Names and codes share one map under key(); if two entries ever gave the same key, the later
     * put would win.
     */
    private static final HashMap<String, Integer> TYPES = new HashMap<String, Integer>();

    static {
        // NAMES and CODES must have the same length and follow the type index order, since
        // position i is stored as type i.
        for (int i = 0; i < NAMES.length; i++) {
            TYPES.put(key(NAMES[i]), i);
            TYPES.put(key(CODES[i]), i);
        }
    }

    private HomologyConstants() {
    }

    private static String key(String alias) {
        // Only space characters are removed; tabs stay. The English locale keeps uppercasing
        // independent of the default locale. Example: "any atom" gives "ANYATOM", the key of
        // "AnyAtom".
        return alias.replace(" ", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * @param alias a pseudo atom alias
     * @return the homology type index of the alias, or -1 if it names no homology group
     */
    public static int getHomologyTypeIndex(String alias) {
        if (alias == null) {
            // A null alias names no group rather than throwing.
            return -1;
        }
        Integer t = TYPES.get(key(alias));
        // An unknown alias maps to -1, which every single-type test below rejects.
        return t == null ? -1 : t.intValue();
    }

    /**
     * @param alias a pseudo atom alias
     * @return the standard name of the homology group, or the alias itself ("" for null) if
     *         it names none
     */
    public static String getStandardHomologyName(String alias) {
        int t = getHomologyTypeIndex(alias);
        // Example: "alk" gives "Alkyl"; "Rx" is returned unchanged.
        return t < 0 ? (alias == null ? "" : alias) : NAMES[t];
    }

    /** @return true if the alias names a homology group */
    public static boolean isHomology(String alias) {
        // Any group and halogen count here even though they are not handled.
        return getHomologyTypeIndex(alias) >= 0;
    }

    /** @return true if the alias names a group that search and enumeration handle (0 to 18) */
    public static boolean isHandledHomology(String alias) {
        int t = getHomologyTypeIndex(alias);
        // Any group (19) and halogen (20) are excluded; this range test relies on types 0 to 18
        // keeping their indexes.
        return t >= 0 && t <= ACTINIDE;
    }

    /** @return true if the group stands for single atoms (any atom, the metals, halogen) */
    public static boolean isAtomicHomology(String alias) {
        int t = getHomologyTypeIndex(alias);
        // Halogen is atomic though not handled; any atom is atomic though not convertible.
        return t == ANY_ATOM || t == HALOGEN || (t >= METAL && t <= ACTINIDE);
    }

    /** @return true if the group is metal or one of its kinds */
    public static boolean isMetallicHomology(String alias) {
        int t = getHomologyTypeIndex(alias);
        // The range covers 13 to 18, so a new metal type must keep that block contiguous.
        return t >= METAL && t <= ACTINIDE;
    }

    /**
     * Convertible groups stand for a finite set of atoms (the metals and halogen): they can be
     * replaced by an R-group that lists them all.
     * @return true if the alias names a convertible group
     */
    public static boolean isConvertibleHomology(String alias) {
        int t = getHomologyTypeIndex(alias);
        // Halogen and the metals only; any atom, though atomic, is not converted.
        return t == HALOGEN || (t >= METAL && t <= ACTINIDE);
    }

    /** @return true for any atom */
    public static boolean isAnyAtom(String alias) {
        return getHomologyTypeIndex(alias) == ANY_ATOM;
    }

    /** @return true for alkyl */
    public static boolean isAlkyl(String alias) {
        return getHomologyTypeIndex(alias) == ALKYL;
    }

    /** @return true for aryl */
    public static boolean isAryl(String alias) {
        return getHomologyTypeIndex(alias) == ARYL;
    }

    /** @return true for cycloalkyl */
    public static boolean isCycloAlkyl(String alias) {
        return getHomologyTypeIndex(alias) == CYCLOALKYL;
    }

    /** @return true for alkenyl */
    public static boolean isAlkenyl(String alias) {
        return getHomologyTypeIndex(alias) == ALKENYL;
    }

    /** @return true for alkynyl */
    public static boolean isAlkynyl(String alias) {
        return getHomologyTypeIndex(alias) == ALKYNYL;
    }

    /** @return true for carbon tree */
    public static boolean isCarbonTree(String alias) {
        return getHomologyTypeIndex(alias) == CARBON_TREE;
    }

    /** @return true for heteroaryl */
    public static boolean isHeteroAryl(String alias) {
        return getHomologyTypeIndex(alias) == HETEROARYL;
    }

    /** @return true for aliphatic heterocyclyl */
    public static boolean isAliphaticHeteroCyclyl(String alias) {
        return getHomologyTypeIndex(alias) == HETEROCYCLYL;
    }

    /** @return true for fused heterocyclyl */
    public static boolean isFusedHetero(String alias) {
        return getHomologyTypeIndex(alias) == FUSED_HETERO;
    }

    /** @return true for any cycle */
    public static boolean isAnyCycle(String alias) {
        return getHomologyTypeIndex(alias) == ANY_CYCLE;
    }

    /** @return true for unknown */
    public static boolean isUnknown(String alias) {
        return getHomologyTypeIndex(alias) == UNKNOWN;
    }

    /** @return true for metal */
    public static boolean isMetal(String alias) {
        return getHomologyTypeIndex(alias) == METAL;
    }

    /** @return true for alkali metal */
    public static boolean isAlkaliMetal(String alias) {
        return getHomologyTypeIndex(alias) == ALKALI_METAL;
    }

    /** @return true for other metal */
    public static boolean isOtherMetal(String alias) {
        return getHomologyTypeIndex(alias) == OTHER_METAL;
    }

    /** @return true for transition metal */
    public static boolean isTransitionMetal(String alias) {
        return getHomologyTypeIndex(alias) == TRANSITION_METAL;
    }

    /** @return true for lanthanide */
    public static boolean isLanthanide(String alias) {
        return getHomologyTypeIndex(alias) == LANTHANIDE;
    }

    /** @return true for actinide */
    public static boolean isActinide(String alias) {
        return getHomologyTypeIndex(alias) == ACTINIDE;
    }

    /** @return true for any group */
    public static boolean isAnyGroup(String alias) {
        return getHomologyTypeIndex(alias) == ANY_GROUP;
    }

    /**
     * @param atom an atom
     * @return true if it is an R atom made from a homology atom
     */
    public static boolean isHomologyRAtom(MolAtom atom) {
        // An R atom without the alias property is an ordinary R atom.
        return atom.getAtno() == MolAtom.RGROUP && atom.getProperty(HOMOLOGY_ALIAS) != null;
    }

    /**
     * @param mol a molecule (an R-group molecule with its members)
     * @return true if it has an R atom made from a homology atom
     */
    public static boolean hasHomologyRAtom(Molecule mol) {
        // The graph union includes R-group members, so homology atoms inside members are found
        // too.
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            if (isHomologyRAtom(g.getAtom(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mol a molecule (an R-group molecule with its members)
     * @return true if it has a pseudo atom that names a homology group
     */
    public static boolean containsHomology(Molecule mol) {
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = g.getAtom(i);
            // Only pseudo atoms count; an alias on any other atom is ignored.
            if (a.isPseudo() && isHomology(a.getAliasstr())) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param mol a molecule (an R-group molecule with its members)
     * @return true if it has a pseudo atom that names a convertible homology group
     */
    public static boolean containsQueryConvertibleHomology(Molecule mol) {
        // Unlike containsHomology, groups that are not convertible, such as alkyl or any atom, are
        // not reported here.
        MoleculeGraph g = mol.getGraphUnion();
        for (int i = g.getAtomCount() - 1; i >= 0; i--) {
            MolAtom a = g.getAtom(i);
            if (a.isPseudo() && isConvertibleHomology(a.getAliasstr())) {
                return true;
            }
        }
        return false;
    }
}
