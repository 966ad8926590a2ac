/*
 * Builds a bit fingerprint of a molecule for substructure screening. The constructor imports
 * pattern strings into numbered slots of static arrays. generate then marks bits from atomic
 * numbers, ring data, single pattern matches and hit counts. Every match runs on one shared
 * MolSearch: its target is set once per molecule and its query is switched for each pattern. The
 * forQuery flag decides how a failed search is scored: a query leaves the bit clear and a target
 * sets it, so a failure can only make screening let more candidates through.
 */
package beldetia.sss.screen.composite.parts.maccs;

import beldetia.formats.MolImporter;
import beldetia.sss.search.MolSearch;
import beldetia.sss.search.SearchException;
import beldetia.struc.Molecule;

import java.util.Arrays;

class MaccsGenerator {
    /**
     * Width in bytes that the five-argument accept in MaccsSHBytes requires for its length
     * argument; it is public and not final.
     */
    public static int DESC_LENGTH = 30;
    private static final int LENGTH = 200;
    /**
     * Pattern per slot number, starting at slot 1; slot i drives bit i - 1. The array is static,
     * so every MaccsGenerator instance shares it and refills it on construction.
     */
    private static Molecule[] bits = new Molecule[LENGTH];
    private static int[] count = new int[LENGTH];
    /**
     * One searcher for every match in generate. setTarget is called once per molecule and setQuery
     * before each pattern, so the target must be set before matches or countMatches runs.
     */
    MolSearch ms = new MolSearch();

    public MaccsGenerator() {
        try {
            // Slots not assigned below stay null and the loops in generate skip them; those bits
            // are set instead from atomic numbers, ring data or the counted section.
            Arrays.fill(count, 1);

            // KPs without count
            bits[1] = MolImporter.importMol("[!0]");
            bits[8] = MolImporter.importMol("[!#6R!#1]1@*@*@*~1");
            bits[11] = MolImporter.importMol("[R]1@*@*@*~1");
            bits[13] = MolImporter.importMol("[#8]~[#7](~[#6])~[#6]");
            bits[14] = MolImporter.importMol("[#16]-[#16]");
            bits[15] = MolImporter.importMol("[#8]~[#6](~[#8])~[#8]");
            bits[16] = MolImporter.importMol("[!#6R!#1]1@*@*~1");
            bits[17] = MolImporter.importMol("[#6]#[#6]");
            bits[19] = MolImporter.importMol("[R]1@*@*@*@*@*@*~1");
            bits[21] = MolImporter.importMol("[#6]=[#6](~[!#6!#1])~[!#6!#1]");
            bits[22] = MolImporter.importMol("[R]1@*@*~1");
            bits[23] = MolImporter.importMol("[#7]~[#6](~[#8])~[#8]");
            bits[24] = MolImporter.importMol("[#7]-[#8]");
            bits[25] = MolImporter.importMol("[#7]~[#6](~[#7])~[#7]");
            bits[26] = MolImporter.importMol("[#6]@=[#6](@*)@*");
            bits[28] = MolImporter.importMol("[!#6!#1]~[CH2]~[!#6!#1]");
            bits[30] = MolImporter.importMol("[#6]~[!#6](~[#6])(~[#6])~*");
            bits[31] = MolImporter.importMol("[!#6!#1]~[Cl,F,Br,I]");
            bits[32] = MolImporter.importMol("[#6]~[#16]~[#7]");
            bits[33] = MolImporter.importMol("[#7]~[#16]");
            bits[34] = MolImporter.importMol("[CH2]=*");
            bits[36] = MolImporter.importMol("[#16R]");
            bits[37] = MolImporter.importMol("[#7]~[#6](~[#8])~[#7]");
            bits[38] = MolImporter.importMol("[#7]~[#6](~[#6])~[#7]");
            bits[39] = MolImporter.importMol("[#8]~[#16](~[#8])~[#8]");
            bits[40] = MolImporter.importMol("[#16]-[#8]");
            bits[41] = MolImporter.importMol("[#7]#[#6]");
            bits[43] = MolImporter.importMol("[!#6!#1!H0]~*~[!#6!#1!H0]");
            bits[45] = MolImporter.importMol("[#6]=[#6]~[#7]");
            bits[47] = MolImporter.importMol("[#16]~*~[#7]");
            bits[48] = MolImporter.importMol("[#8]~[!#6!#1](~[#8])~[#8]");
            bits[49] = MolImporter.importMol("[!+0]");
            bits[50] = MolImporter.importMol("[#6]=[#6](~[#6])~[#6]");
            bits[51] = MolImporter.importMol("[#8]~[#16]~[#6]");
            bits[52] = MolImporter.importMol("[#7]~[#7]");
            bits[53] = MolImporter.importMol("[!#6!#1!H0]~*~*~*~[!#6!#1!H0]");
            bits[54] = MolImporter.importMol("[!#6!#1!H0]~*~*~[!#6!#1!H0]");
            bits[55] = MolImporter.importMol("[#8]~[#16]~[#8]");
            bits[56] = MolImporter.importMol("[#8]~[#7](~[#8])~[#6]");
            bits[57] = MolImporter.importMol("[#8R]");
            bits[58] = MolImporter.importMol("[!#6!#1]~[#16]~[!#6!#1]");
            bits[59] = MolImporter.importMol("[#16]!:*:*");
            bits[60] = MolImporter.importMol("[#16]=[#8]");
            bits[61] = MolImporter.importMol("[#16!D0!D1!D2]");
            bits[62] = MolImporter.importMol("[R]!@[R]");
            bits[63] = MolImporter.importMol("[#7]=[#8]");
            bits[64] = MolImporter.importMol("[#16]!@[R]");
            bits[65] = MolImporter.importMol("n:[#6]");
            bits[66] = MolImporter.importMol("[#6]~[#6](~[#6])(~[#6])~*");
            bits[67] = MolImporter.importMol("[#16]~[!#6!#1]");
            bits[68] = MolImporter.importMol("[!#6!#1!H0]~[!#6!#1!H0]");
            bits[69] = MolImporter.importMol("[!#6!#1]~[!#6!#1!H0]");
            bits[70] = MolImporter.importMol("[!#6!#1]~[#7]~[!#6!#1]");
            bits[71] = MolImporter.importMol("[#7]~[#8]");
            bits[72] = MolImporter.importMol("[#8]~*~*~[#8]");
            bits[73] = MolImporter.importMol("[#16]=*");
            bits[74] = MolImporter.importMol("[#6H3]~*~[#6H3]");
            bits[75] = MolImporter.importMol("[#7R]!@*");
            bits[76] = MolImporter.importMol("[#6]=[#6](~*)~*");
            bits[77] = MolImporter.importMol("[#7]~*~[#7]");
            bits[78] = MolImporter.importMol("[#7]=[#6]");
            bits[79] = MolImporter.importMol("[#7]~*~*~[#7]");
            bits[80] = MolImporter.importMol("[#7]~*~*~*~[#7]");
            bits[81] = MolImporter.importMol("[#16]~[!D0!D1!D2]");
            bits[82] = MolImporter.importMol("[#6H2](~[!#6!#1!H0])~*");
            bits[83] = MolImporter.importMol("[!#6R!#1]1@*@*@*@*~1");
            bits[84] = MolImporter.importMol("[#7!H0!H1]");
            bits[85] = MolImporter.importMol("[#7](~[#6])(~[#6])~[#6]");
            bits[86] = MolImporter.importMol("[#6H2]~[!#6!#1]~[#6H2]");
            bits[87] = MolImporter.importMol("[Cl,F,Br,I]!@[R]");
            bits[89] = MolImporter.importMol("[#8]~*~*~*~[#8]");
            bits[90] = MolImporter.importMol("[#6H2](~*)~*~*~[!#6!#1!H0]");
            bits[91] = MolImporter.importMol("[#6H2](~*)~*~*~*~[!#6!#1!H0]");
            bits[92] = MolImporter.importMol("[#8]~[#6](~[#7])~[#6]");
            bits[93] = MolImporter.importMol("[#6H3]~[!#6!#1]");
            bits[94] = MolImporter.importMol("[#7]~[!#6!#1]");
            bits[95] = MolImporter.importMol("[#7]~*~*~[#8]");
            bits[96] = MolImporter.importMol("[R]1@*@*@*@*~1");
            bits[97] = MolImporter.importMol("[#7]~*~*~*~[#8]");
            bits[98] = MolImporter.importMol("[!#6R!#1]1@*@*@*@*@*~1");
            bits[99] = MolImporter.importMol("[#6]=[#6]");
            bits[100] = MolImporter.importMol("[#7]~[#6H2]~*");
            bits[101] = MolImporter.importMol("[R]1@*@*@*@*@*@*@*~1");
            bits[102] = MolImporter.importMol("[#8]~[!#6!#1]");
            bits[104] = MolImporter.importMol("[#6H2](~*)~*~[!#6!#1!H0]");
            bits[105] = MolImporter.importMol("[R](@*)(@*)@*");
            bits[106] = MolImporter.importMol("[!#6!#1]~*(~[!#6!#1])~[!#6!#1]");
            bits[107] = MolImporter.importMol("[Cl,F,Br,I]~[!D0!D1!D2]");
            bits[108] = MolImporter.importMol("[#6H3]~*~*~*~[#6H2]~*");
            bits[109] = MolImporter.importMol("[#8]~[#6H2]~*");
            bits[110] = MolImporter.importMol("[#7]~[#6]~[#8]");
            bits[111] = MolImporter.importMol("[#7]~*~[#6H2]~*");
            bits[112] = MolImporter.importMol("[!D0!D1!D2!D3]");
            bits[113] = MolImporter.importMol("[#8]!:a");
            bits[114] = MolImporter.importMol("[#6H3]~[#6H2]~*");
            bits[115] = MolImporter.importMol("[#6H3]~*~[#6H2]~*");
            bits[116] = MolImporter.importMol("[#6H3]~*~*~[#6H2]~*");
            bits[117] = MolImporter.importMol("[#7]~*~[#8]");
            bits[118] = MolImporter.importMol("[#6H2]([#6H2]*)*");
            bits[119] = MolImporter.importMol("[#7]=*");
            bits[120] = MolImporter.importMol("[!#6R]");
            bits[121] = MolImporter.importMol("[#7R]");
            bits[122] = MolImporter.importMol("[#7!D0!D1!D2]");
            bits[123] = MolImporter.importMol("[#8]~[#6]~[#8]");
            bits[124] = MolImporter.importMol("[!#6!#1]~[!#6!#1]");
            bits[126] = MolImporter.importMol("[#8](!@*)!@*");
            bits[127] = MolImporter.importMol("[#8]!@[R]");
            bits[128] = MolImporter.importMol("[#6H2](~*~*~*~[#6H2]~*)~*");
            bits[129] = MolImporter.importMol("[#6H2](~*~*~[#6H2]~*)~*");
            bits[131] = MolImporter.importMol("[!#6!#1!H0]");
            bits[132] = MolImporter.importMol("[#8]~*~[#6H2]~*");
            bits[133] = MolImporter.importMol("[#7]!@[R]");
            bits[135] = MolImporter.importMol("[#7]!:a");
            bits[136] = MolImporter.importMol("[#8]=*");
            bits[138] = MolImporter.importMol("[#6H2](~[!#6!#1])~*");
            bits[139] = MolImporter.importMol("[#8!H0]");
            bits[140] = MolImporter.importMol("[#8]");
            bits[141] = MolImporter.importMol("[#6H3]");
            bits[142] = MolImporter.importMol("[#7]");
            bits[144] = MolImporter.importMol("a(!:*):a!:*");
            bits[147] = MolImporter.importMol("[#6H2](~[#6H2]~*)~*");
            bits[148] = MolImporter.importMol("[!#6!#1!D0!D1!D2]");
            bits[149] = MolImporter.importMol("[#6;H3,H4]");
            bits[150] = MolImporter.importMol("[R](!@*)@*!@*");
            bits[151] = MolImporter.importMol("[#7!H0]");
            bits[152] = MolImporter.importMol("[#8](~[#6])(~[#6])~[#6]");
            bits[154] = MolImporter.importMol("[#8]=[#6]");
            bits[155] = MolImporter.importMol("[#6H2](!@*)!@*");
            bits[156] = MolImporter.importMol("[#7]~[!D0!D1!D2]");
            bits[157] = MolImporter.importMol("[#8]-[#6]");
            bits[158] = MolImporter.importMol("[#7]-[#6]");
            bits[162] = MolImporter.importMol("a");
            bits[163] = MolImporter.importMol("[R]1@*@*@*@*@*~1");
            bits[165] = MolImporter.importMol("[R]");
            bits[166] = MolImporter.importMol("(*).(*)");
        } catch (Exception e) {
            // An import failure stops the remaining assignments, which keep their earlier values
            // (null on first construction), and construction still completes.
            e.printStackTrace();
        }
    }

    /**
     * Packs seven bits per byte: pos 124 gives byte 17 (124 / 7) and bit 5 (124 % 7). Setting an
     * already set bit leaves it unchanged.
     */
    private void set (byte[] data, int pos) {
        data[pos / 7] |= (1 << pos % 7);
    }

    /**
     * Reports whether the current pattern occurs in the target set earlier on ms. On
     * SearchException a query descriptor leaves the bit clear and a target descriptor sets it, so
     * the subset test in MaccsSHBytes.accept cannot reject a pair because of the failure.
     */
    private boolean matches(Molecule query, boolean forQuery) {
        try {
            ms.setQuery(query);
            return ms.isMatching();
        } catch (SearchException e) {
            return !forQuery;
        }
    }

    /**
     * Counts every hit by walking findFirst, then findNext until null, so a pattern with three
     * embeddings returns 3 and a pattern with none returns 0. On SearchException a query gets 0,
     * which passes no threshold in generate, and a target gets Integer.MAX_VALUE, which passes
     * every threshold.
     */
    private int countMatches(Molecule query, int max, boolean forQuery) {
        try {
            ms.setQuery(query);
            int count = 0;
            int[] m = ms.findFirst();
            if (m != null) {
                do {
                    count++;
                    m = ms.findNext();
                } while (m != null);
            }
            return count;
        } catch (SearchException e) {
            return forQuery ? 0 : Integer.MAX_VALUE;
        }
    }

    /**
     * Bit positions are one less than the pattern slot numbers. Slots in the counted section are
     * not matched by the main loop, so only their own count rules set their bits.
     */
    public byte[] generate(Molecule molecule, boolean forQuery) {
        int atomCount = molecule.getAtomCount();
        // 25 bytes of seven bits give positions 0 to 174; the highest position set here is 165,
        // from slot 166.
        byte[] data = new byte[25];

        // KPs handled separately
        int rings[][][] = molecule.getAromaticAndAliphaticRings(1, true, true,6, 0);
        // rings[0] is the first group returned by the ring query; two or more entries in it set
        // bit 124.
        if (rings[0].length >= 2)
            set(data, 124);

        // Each atom sets the bit for its atomic number's group; many atoms of one group set the
        // same bit, which is harmless under OR. Atomic numbers not listed set nothing.
        for(int i = 0; i < atomCount; i++) {
            switch (molecule.getAtom(i).getAtno()) {
                case 3: case 11: case 19: case 37: case 55: case 87:          //Group IA
                    set(data, 34);
                    break;
                case 4: case 12: case 20: case 38: case 56: case 88:          //Group IIA (Alkaline earth metal)
                    set(data, 9);
                    break;
                case 5: case 13: case 31: case 49:
                    set(data, 17);
                    break;
                // Each halogen case (9, 17, 35, 53) sets its own bit plus the shared bit 133.
                case 9:
                    set(data, 41);
                    set(data, 133);
                    break;
                case 14:
                    set(data, 19);
                    break;
                case 15:
                    set(data, 28);
                    break;
                case 16:
                    set(data, 87);
                    break;
                case 17:
                    set(data, 102);
                    set(data, 133);
                    break;
                case 21: case 22: case 39: case 40: case 72:                //Group IIIB, IVB
                    set(data, 4);
                    break;
                case 23: case 24: case 25: case 41: case 42: case 43: case 73: case 74: case 75:    //Group VB, VIB, VIIB
                    set(data, 6);
                    break;
                case 26: case 27: case 28: case 44: case 45: case 46: case 76: case 77: case 78:    //Group VIIIB
                    set(data, 8);
                    break;
                case 29: case 30: case 47: case 48: case 79: case 80:       // Group IB, IIB
                    set(data, 11);
                    break;
                case 32: case 33: case 34: case 50: case 51: case 52: case 82: case 83:   //Group IVA, VA, VIA
                    set(data, 2);
                    break;
                case 35:
                    set(data, 45);
                    set(data, 133);
                    break;
                case 53:
                    set(data, 26);
                    set(data, 133);
                    break;
                case 57: case 58: case 59: case 60: case 61:                //Lanthanides
                case 62: case 63: case 64: case 65: case 66:
                case 67: case 68: case 69: case 70: case 71:
                    set(data, 5);
                    break;
                // Atomic number 81 sets two bits, 2 and 17, so it counts toward two group bits.
                case 81:
                    set(data, 2);
                    set(data, 17);
                    break;
                case 89: case 90: case 91: case 92: case 93:                //Actinides
                case 94: case 95: case 96: case 97: case 98:
                case 99: case 100: case 101: case 102: case 103:
                    set(data, 3);
                    break;
            }
        }

        // Must come before the first matches or countMatches call, since those only replace the
        // query.
        ms.setTarget(molecule);
        // First pass. Every non-null slot i below 120 sets bit i - 1 on a match. Slots from 120 on
        // are handled below.
        for (int i = 0; i < 120; i++) {
            // bits[0] is never assigned, so the skip also keeps i - 1 from reaching position -1.
            if (bits[i] != null) {
                if (matches(bits[i], forQuery))
                    set(data, i - 1);
            }
        }

        // Counted
        int hits = countMatches(bits[120], 2, forQuery);
        // Two thresholds from one count: 3 hits set bits 119 and 136, 1 hit sets only 136, 0 hits
        // set neither.
        if (hits > 1) set(data, 119);
        if (hits > 0) set(data, 136);
        if (matches(bits[121], forQuery)) set(data, 120);
        if (matches(bits[122], forQuery)) set(data, 121);
        if (matches(bits[123], forQuery)) set(data, 122);

        // Same pattern as above: one hit sets 123, two or more also set 129.
        hits = countMatches(bits[124], 2, forQuery);
        if (hits > 0) set(data, 123);
        if (hits > 1) set(data, 129);

        if (matches(bits[126], forQuery)) set(data, 125);

        hits = countMatches(bits[127], 2, forQuery);
        if (hits > 1) set(data, 126);
        if (hits > 0) set(data, 142);

        if (matches(bits[128], forQuery)) set(data, 127);
        if (matches(bits[129], forQuery)) set(data, 128);
        // Only a count of at least two sets bit 130; a single hit sets nothing.
        if (countMatches(bits[131], 2, forQuery) > 1) set(data, 130);
        if (matches(bits[132], forQuery)) set(data, 131);
        if (matches(bits[133], forQuery)) set(data, 132);
        if (matches(bits[135], forQuery)) set(data, 134);

        if (countMatches(bits[136], 2, forQuery) > 1) set(data, 135);

        hits = countMatches(bits[138], 2, forQuery);
        if (hits > 1) set(data, 137);
        if (hits > 0) set(data, 152);

        if (matches(bits[139], forQuery)) set(data, 138);

        // Four thresholds from one count: 3 hits set 145, 158 and 163 but not 139. For a target
        // whose search fails, Integer.MAX_VALUE sets all four.
        hits = countMatches(bits[140], 4, forQuery);
        if (hits > 3) set(data, 139);
        if (hits > 2) set(data, 145);
        if (hits > 1) set(data, 158);
        if (hits > 0) set(data, 163);

        // Needs at least three hits to set bit 140.
        if (countMatches(bits[141], 3, forQuery) > 2) set(data, 140);

        hits = countMatches(bits[142], 2, forQuery);
        if (hits > 1) set(data, 141);
        if (hits > 0) set(data, 160);

        if (matches(bits[144], forQuery)) set(data, 143);
        if (matches(bits[147], forQuery)) set(data, 146);
        if (matches(bits[148], forQuery)) set(data, 147);

        hits = countMatches(bits[149], 2, forQuery);
        if (hits > 1) set(data, 148);
        if (hits > 0) set(data, 159);

        // Handles keys 150 through 166, which the first pass does not cover.
        for (int i = 150; i <= 166; i++) {
            // Slots 150 to 166 that were never assigned are skipped, as in the first pass.
            if (bits[i] != null) {
                if (matches(bits[i], forQuery))
                    set(data, i - 1);
            }
        }

        // hits is reused here to count six-membered rings in the smallest set of smallest rings.
        hits = 0;
        int[][] sssr = molecule.getSSSR();
        for (int i = 0; i < sssr.length; i++) {
            if (sssr[i].length == 6) {
                // Ring sizes [5, 6, 6] give hits 1 at the first six-ring and set bit 144 at the
                // second. Returning early is sound because every other bit is already set.
                if (hits == 1) {
                    set(data, 144);
                    return data;
                } else {
                    hits++;
                }
            }
        }
        // Reached when fewer than two six-membered rings exist, so bit 144 stays clear.
        return data;
    }

}
