/*
 * Computes the parts of the descriptor from a molecule's atoms, connection table and bonds. Key
 * bytes record which element classes carry a nonzero mass number, charge or radical count, and
 * whether a branch atom has three different element neighbors. Connection bytes are cumulative
 * counters of the form "at least k", so a per-byte query ≤ target test is meaningful. A query flag
 * switches between counting only atoms that cannot be hydrogen and counting all atoms that could
 * be non-hydrogen.
 */
package beldetia.sss.screen.composite.parts.mixedstat;

import beldetia.common.util.IntArrayIntSet;
import beldetia.common.util.IntSet;
import beldetia.core.util.BondTable;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

class MixedStatUtil {

    static final boolean INCLUDE_RINGATOM_COUNT = true;
    static final boolean INCLUDE_COMPOSITE_KEY = true;
    /**
     * With composite counts off, DESC_LENGTH becomes COMPOSITE_COUNT_START, which is 37 bytes
     * ending after the ring data.
     */
    static final boolean INCLUDE_COMPOSITE_COUNT = false;

    //keyData:    byte[] 0..3
    public static final int ISOTOPE_BYTE = 0;
    public static final int CHARGE_BYTE = 1;
    public static final int RADICAL_BYTE = 2;

    /**
     * These are bit masks, not positions. updateAtomByte returns one of them, and callers OR it
     * into a key byte together with EXIST (64).
     */
    private static final byte CARBON_BIT_INDEX = 1;
    private static final byte OXYGEN_BIT_INDEX = 2;
    private static final byte NITROGEN_BIT_INDEX = 4;
    private static final byte HALOGEN_BIT_INDEX = 8;
    private static final byte OTHER_BIT_INDEX = 16;
    private static final byte EXIST_BIT_INDEX = 64;

    public static final int NEIGHBOR_BYTE = 3;
    /**
     * This is a bit value in the NEIGHBOR_BYTE key byte, whereas the NEIGHBOR_3_* entries below
     * are indices into the connection array.
     */
    private static final int NEIGHBOR_3_DIFFERENT = 1;
    private static final int NEIGHBOR_3_3 = 0;
    private static final int NEIGHBOR_3_2 = 1;
    private static final int NEIGHBOR_3_1 = 2;

    public static final int SIMPLE_KEY_DATA_LENGTH = 4;
    //composite key: byte[] 4..19
    public static final int COMPOSITE_KEY_DATA_START = 4;

    //compareData: byte[] 20..36
    public static final int COMPARE_DATA_START = 20;
    public static final int CONNECTION_DATA_LENGTH = 15;

    /**
     * Connection array indices 0 to 2 count neighbors of branch atoms that have at least 3, 2 or 1
     * counted neighbors. Indices 3 to 6 count atoms with at least 4, 3, 2 or 1 bonds, 7 to 10 hold
     * double-bond patterns, and 11 to 14 count atoms with at least 4, 3, 2 or 1 aromatic bonds.
     */
    private static final int BOND4_OR_MORE = 3;
    private static final int BOND3 = 4;
    private static final int BOND2 = 5;
    private static final int BOND1 = 6;
    private static final int BOND_DOUBLE2 = 7;
    private static final int BOND_DOUBLE_OTHER2 = 8;
    private static final int BOND_DOUBLE_OTHER1 = 9;
    private static final int BOND_DOUBLE = 10;
    private static final int BOND_AROM4_OR_MORE = 11;
    private static final int BOND_AROM3 = 12;
    private static final int BOND_AROM2 = 13;
    private static final int BOND_AROM1 = 14;

    /**
     * The 17 count bytes from index 20 cover the 15 connection bytes and the 2 ring bytes.
     */
    public static final int COMPARE_DATA_LENGTH = 17;

    //ring data:   byte[] 35..36
    public static final int RING_DATA_START = 35;
    //composite:   byte[] 37..?
    public static final int COMPOSITE_COUNT_START = 37;
    public static final int DESC_LENGTH = INCLUDE_COMPOSITE_COUNT ? 0 : COMPOSITE_COUNT_START;

    /**
     * Each atom with a nonzero mass number sets the existence bit plus its element-class bit.
     * Example: isotopic carbon and chlorine give 64 | 1 | 8 = 73.
     */
    public static byte getIsotopeByte(Molecule molecule) {
        byte value = 0;
        MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            if (atom.getMassno() != 0) {
                value |= EXIST_BIT_INDEX;
                value |= updateAtomByte(atom.getAtno());
            }
        }
        return value;
    }

    /**
     * Same scheme, triggered by charge. A charged nitrogen and a charged oxygen give 64 | 4 | 2 =
     * 70.
     */
    public static byte getChargeByte(Molecule molecule) {
        byte value = 0;
        MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            if (atom.getCharge() != 0) {
                value |= EXIST_BIT_INDEX;
                value |= updateAtomByte(atom.getAtno());
            }
        }
        return value;
    }

    public static byte getRadicalByte(Molecule molecule) {
        byte value = 0;
        MolAtom[] atoms = molecule.getAtomArray();
        for (MolAtom atom : atoms) {
            if (atom.getRadicalCount() != 0) {
                value |= EXIST_BIT_INDEX;
                value |= updateAtomByte(atom.getAtno());
            }
        }
        return value;
    }

    /**
     * The first pass counts qualifying neighbors per atom. In query mode, atoms that could be
     * hydrogen are skipped and keep 0. The second pass takes atoms that cannot be hydrogen and
     * have three or more counted neighbors, and sets bit 1 if all their neighbors together show at
     * least three distinct elements.
     */
    public static byte getNeighborByte(Molecule molecule, boolean isQuery) {
        byte value = 0;
        MolAtom[] atoms = molecule.getAtomArray();
        boolean[] canBeH = canBeH(atoms);
        boolean[] canBeNonH = canBeNonH(atoms);
        int[][] ctab = molecule.getCtab();
        int[] neighbors = new int[ctab.length];
        for (int i = 0; i < ctab.length; i++) {
            if (isQuery && canBeH[i]) {
                continue;
            }
            int bond = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (isQuery) {
                    if (!canBeH[ctab[i][j]]) {
                        bond++;
                    }
                } else {
                    if (canBeNonH[ctab[i][j]]) {
                        bond++;
                    }
                }
            }
            neighbors[i] = bond;
        }
        for (int i = 0; i < neighbors.length; i++) {
            if (canBeH[i] || neighbors[i] < 3) {
                continue;
            }
            IntArrayIntSet set = new IntArrayIntSet(ctab[i].length);
            for (int j = 0; j < ctab[i].length; j++) {
                int atNo = atoms[ctab[i][j]].getAtno();
                // Hydrogen and codes above 109 never add a distinct element. Neighbors C, N, O
                // qualify, while C, C, N do not.
                if (atNo <= 109 && atNo != 1) {
                    ((IntSet) set).add(atNo);
                }
            }
            if (((IntSet) set).size() >= 3) {
                value |= NEIGHBOR_3_DIFFERENT;
            }
        }
        return value;
    }

    /**
     * For each atom, bonds to qualifying neighbors are sorted by type into single (1), double (2),
     * aromatic (4) and other. A pair with no bond index is ignored.
     */
    public static byte[] getConnectionBytes(Molecule molecule, boolean isQuery) {
        byte[] result = new byte[CONNECTION_DATA_LENGTH];
        MolAtom[] atoms = molecule.getAtomArray();
        boolean[] canBeH = canBeH(atoms);
        boolean[] canBeNonH = canBeNonH(atoms);
        int[][] ctab = molecule.getCtab();
        BondTable bt = molecule.getBondTable();
        int otherBond;
        int doubleBond;
        int singleBond;
        int[] neighbors = new int[ctab.length];
        for (int i = 0; i < ctab.length; i++) {
            if (isQuery && canBeH[i]) {
                continue;
            }
            int aromBond = 0;
            otherBond = 0;
            doubleBond = 0;
            singleBond = 0;
            for (int j = 0; j < ctab[i].length; j++) {
                if (isQuery) {
                    if (!canBeH[ctab[i][j]]) {
                        int bondIndex = bt.getBondIndex(i, ctab[i][j]);
                        if (bondIndex != -1) {
                            int bondType = molecule.getBond(bondIndex).getType();
                            if (bondType == 1) {
                                singleBond++;
                            } else if (bondType == 2) {
                                doubleBond++;
                            } else if (bondType == 4) {
                                aromBond++;
                            } else {
                                otherBond++;
                            }
                        }
                    }
                } else {
                    if (canBeNonH[ctab[i][j]]) {
                        int bondIndex = bt.getBondIndex(i, ctab[i][j]);
                        if (bondIndex != -1) {
                            int bondType = molecule.getBond(bondIndex).getType();
                            if (bondType == 1) {
                                singleBond++;
                            } else if (bondType == 2) {
                                doubleBond++;
                            } else if (bondType == 4) {
                                aromBond++;
                            } else {
                                otherBond++;
                            }
                        }
                    }
                }
            }
            // Aromatic bonds join the "other" count, so they add to the total and to the
            // double-bond-plus-other patterns, while aromBond still feeds the aromatic counters.
            otherBond = otherBond + aromBond;
            neighbors[i] = singleBond + doubleBond + otherBond;
            setDoubleBondRelated(result, singleBond, doubleBond, otherBond);
            setTotalBondRelated(result, neighbors[i]);
            setAromBondRelated(result, aromBond);
            // Each atom adds at most one per counter, so a counter passing 127 wraps to -128 and
            // is reset to 127 here. Counts saturate instead of going negative, which keeps
            // accept's signed comparison valid.
            for (int j = 0; j < CONNECTION_DATA_LENGTH; j++) {
                if (result[j] < 0) {
                    result[j] = Byte.MAX_VALUE;
                }
            }
        }
        // This pass needs the neighbor totals of every atom, so it must run after the first loop
        // completes.
        for (int i = 0; i < neighbors.length; i++) {
            if (canBeH[i] || neighbors[i] < 3) {
                continue;
            }
            for (int j = 0; j < ctab[i].length; j++) {
                int nCount = neighbors[ctab[i][j]];
                // Fall-through makes the counters cumulative. Example: a branch atom whose
                // neighbors have 4, 2 and 1 counted neighbors adds 1, 2 and 3 to indices 0, 1 and
                // 2.
                switch (nCount) {
                    default:
                        result[NEIGHBOR_3_3]++;
                    case 2:
                        result[NEIGHBOR_3_2]++;
                    case 1:
                        result[NEIGHBOR_3_1]++;
                    case 0:
                }
                for (int k = NEIGHBOR_3_3; k <= NEIGHBOR_3_1; k++) {
                    if (result[k] < 0) {
                        result[k] = Byte.MAX_VALUE;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Fall-through adds one to each aromatic threshold up to q. A q of 4 or more increments all
     * four counters, and 0 increments none.
     */
    private static void setAromBondRelated(byte[] result, int q) {
        switch (q) {
            default:
                result[BOND_AROM4_OR_MORE]++;
            case 3:
                result[BOND_AROM3]++;
            case 2:
                result[BOND_AROM2]++;
            case 1:
                result[BOND_AROM1]++;
            case 0:
        }
    }

    /**
     * Same cumulative scheme for an atom's total bonds. For example, 3 bonds increment BOND3,
     * BOND2 and BOND1.
     */
    private static void setTotalBondRelated(byte[] result, int q) {
        switch (q) {
            default:
                result[BOND4_OR_MORE]++;
            case 3:
                result[BOND3]++;
            case 2:
                result[BOND2]++;
            case 1:
                result[BOND1]++;
            case 0:
        }
    }

    /**
     * Example: 1 single and 1 double bump BOND_DOUBLE and BOND_DOUBLE_OTHER1. 2 singles and 1
     * double also bump BOND_DOUBLE_OTHER2, since the total of 3 exceeds 2. Two doubles alone bump
     * all four.
     */
    private static void setDoubleBondRelated(byte[] result, int singles, int doubles, int others) {
        if (doubles > 0) {
            result[BOND_DOUBLE]++;
            if (doubles > 1) {
                result[BOND_DOUBLE2]++;
            }
            if (singles + others > 0 || doubles > 1) {
                result[BOND_DOUBLE_OTHER1]++;
                if (singles + others + doubles > 2) {
                    result[BOND_DOUBLE_OTHER2]++;
                }
            }
        }
    }

    private static boolean[] canBeH(MolAtom[] atoms) {
        boolean[] result = new boolean[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            result[i] = canBeH(atoms[i]);
        }
        return result;
    }

    /**
     * Elements up to 109 other than hydrogen return false. Hydrogen and unlisted codes above 109
     * reach default and return true. Code 128 returns whether getList holds 1, and 131 and 132
     * return false. For 136, only alias G1 falls through to true.
     */
    private static boolean canBeH(MolAtom atom) {
        int atNo = atom.getAtno();
        if (atNo <= 109 && atNo != 1) {
            return false;
        }
        switch (atNo) {
            case 128:
                int[] atNos = atom.getList();
                for (int i : atNos) {
                    if (i == 1) {
                        return true;
                    }
                }
                return false;
            case 131:
            case 132:
                return false;
            case 136:
                if ("Q".equalsIgnoreCase(atom.getAliasstr())) {
                    return false;
                }
                if ("A".equalsIgnoreCase(atom.getAliasstr())) {
                    return false;
                }
                if ("M".equalsIgnoreCase(atom.getAliasstr())) {
                    return false;
                }
                if ("X".equalsIgnoreCase(atom.getAliasstr())) {
                    return false;
                }
                if (!atom.getAliasstr().toUpperCase().equals("G1")) {
                    return false;
                }
            default:
                return true;
        }
    }

    private static boolean[] canBeNonH(MolAtom[] atoms) {
        boolean[] result = new boolean[atoms.length];
        for (int i = 0; i < atoms.length; i++) {
            result[i] = canBeNonH(atoms[i]);
        }
        return result;
    }

    /**
     * Only hydrogen, and code 128 whose list holds nothing but 1 or is empty, return false. Every
     * other code, including those above 109, returns true.
     */
    private static boolean canBeNonH(MolAtom atom) {
        int atNo = atom.getAtno();
        switch (atNo) {
            case 128:
                int[] atNos = atom.getList();
                for (int i : atNos) {
                    if (i != 1) {
                        return true;
                    }
                }
                return false;
            case 1:
                return false;
            default:
                return true;
        }
    }

    /**
     * Numbers 109 and above return 0, so such atoms set only the existence bit.
     */
    private static byte updateAtomByte(int atNo) {
        switch (atNo) {
            case 6:
                return CARBON_BIT_INDEX;
            case 7:
                return NITROGEN_BIT_INDEX;
            case 8:
                return OXYGEN_BIT_INDEX;
            case 9:
                //F
            case 17:
                //Cl
            case 35:
                //Br
            case 53:
                //I
            case 85:
                //At
                return HALOGEN_BIT_INDEX;
            default:
                if (atNo < 109) {
                    return OTHER_BIT_INDEX;
                } else {
                    return 0;
                }
        }
    }


}
