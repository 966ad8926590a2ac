/*
 * Reads molecules from standard input, computes a fingerprint byte array for each with ScreenMol,
 * and writes either each fingerprint in one of five layouts or, in statistics mode, bit-density
 * figures for the whole input. main first turns the options into local settings: byte length,
 * pattern length, bits per pattern, output format and separator. It then loops over
 * MolImporter.read() until it returns null, reusing one ScreenMol for every molecule. Two static
 * tables indexed by a signed byte plus 128 serve the text and statistics paths: BITERTEK gives a
 * byte's eight-character bit string and BITSZAM is summed to count set bits. In statistics mode
 * the counters build up across all molecules and are printed only after input ends.
 */
package beldetia.sss.screen;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.jchem.version.VersionInfo;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Vector;

/**
 * Generates Chemical Hashed Fingerprints for molecules
 * 
 */


public class GenerFP {

    // BITERTEK[i+128] is the string representation of signed byte i,
    // for example: BITERTEK[0+128] = "00000000", BITERTEK[-128+128] = "10000000"
    private static final String[] BITERTEK = new String[256];
    static {
        // Each s is a signed byte value; s >> k sign-extends, but only bits 7 down to 0 are read,
        // so negative values give their two's-complement pattern, e.g. s = -1 gives "11111111" and
        // s = 5 gives "00000101".
        for (int s = -128; s < 128; s++) {
            final StringBuffer v = new StringBuffer(8);
            // k runs from 7 down to 0 so the most significant bit is appended first; the '1'
            // output format and the occurrence statistics both read bits in this
            // most-significant-first order.
            for (int k = 7; k > -1; k--) {
                v.append(s >> k & 1);
            }
            BITERTEK[s + 128] = v.toString();
        }
    }


    // BITSZAM[b + 128] is the number of bits (1s) in signed byte b,
    // for example: BITSZAM[2] = 2 because byte value -126 contains "10000010"
    static final int[] BITSZAM = new int[256];    
    
    static {
        // Entries are read as BITSZAM[fp[k] + 128] when the statistics path sums set bits per
        // molecule; checkBITSZAM can print each entry beside the count computed by counter.
        BITSZAM[0] = 1 ;
        BITSZAM[1] = 2 ;
        BITSZAM[2] = 2 ;
        BITSZAM[3] = 3 ;
        BITSZAM[4] = 2 ;
        BITSZAM[5] = 3 ;
        BITSZAM[6] = 3 ;
        BITSZAM[7] = 4 ;
        BITSZAM[8] = 2 ;
        BITSZAM[9] = 3 ;
        BITSZAM[10] = 3 ;
        BITSZAM[11] = 4 ;
        BITSZAM[12] = 3 ;
        BITSZAM[13] = 4 ;
        BITSZAM[14] = 4 ;
        BITSZAM[15] = 5 ;
        BITSZAM[16] = 2 ;
        BITSZAM[17] = 3 ;
        BITSZAM[18] = 3 ;
        BITSZAM[19] = 4 ;
        BITSZAM[20] = 3 ;
        BITSZAM[21] = 4 ;
        BITSZAM[22] = 4 ;
        BITSZAM[23] = 5 ;
        BITSZAM[24] = 3 ;
        BITSZAM[25] = 4 ;
        BITSZAM[26] = 4 ;
        BITSZAM[27] = 5 ;
        BITSZAM[28] = 4 ;
        BITSZAM[29] = 5 ;
        BITSZAM[30] = 5 ;
        BITSZAM[31] = 6 ;
        BITSZAM[32] = 2 ;
        BITSZAM[33] = 3 ;
        BITSZAM[34] = 3 ;
        BITSZAM[35] = 4 ;
        BITSZAM[36] = 3 ;
        BITSZAM[37] = 4 ;
        BITSZAM[38] = 4 ;
        BITSZAM[39] = 5 ;
        BITSZAM[40] = 3 ;
        BITSZAM[41] = 4 ;
        BITSZAM[42] = 4 ;
        BITSZAM[43] = 5 ;
        BITSZAM[44] = 4 ;
        BITSZAM[45] = 5 ;
        BITSZAM[46] = 5 ;
        BITSZAM[47] = 6 ;
        BITSZAM[48] = 3 ;
        BITSZAM[49] = 4 ;
        BITSZAM[50] = 4 ;
        BITSZAM[51] = 5 ;
        BITSZAM[52] = 4 ;
        BITSZAM[53] = 5 ;
        BITSZAM[54] = 5 ;
        BITSZAM[55] = 6 ;
        BITSZAM[56] = 4 ;
        BITSZAM[57] = 5 ;
        BITSZAM[58] = 5 ;
        BITSZAM[59] = 6 ;
        BITSZAM[60] = 5 ;
        BITSZAM[61] = 6 ;
        BITSZAM[62] = 6 ;
        BITSZAM[63] = 7 ;
        BITSZAM[64] = 2 ;
        BITSZAM[65] = 3 ;
        BITSZAM[66] = 3 ;
        BITSZAM[67] = 4 ;
        BITSZAM[68] = 3 ;
        BITSZAM[69] = 4 ;
        BITSZAM[70] = 4 ;
        BITSZAM[71] = 5 ;
        BITSZAM[72] = 3 ;
        BITSZAM[73] = 4 ;
        BITSZAM[74] = 4 ;
        BITSZAM[75] = 5 ;
        BITSZAM[76] = 4 ;
        BITSZAM[77] = 5 ;
        BITSZAM[78] = 5 ;
        BITSZAM[79] = 6 ;
        BITSZAM[80] = 3 ;
        BITSZAM[81] = 4 ;
        BITSZAM[82] = 4 ;
        BITSZAM[83] = 5 ;
        BITSZAM[84] = 4 ;
        BITSZAM[85] = 5 ;
        BITSZAM[86] = 5 ;
        BITSZAM[87] = 6 ;
        BITSZAM[88] = 4 ;
        BITSZAM[89] = 5 ;
        BITSZAM[90] = 5 ;
        BITSZAM[91] = 6 ;
        BITSZAM[92] = 5 ;
        BITSZAM[93] = 6 ;
        BITSZAM[94] = 6 ;
        BITSZAM[95] = 7 ;
        BITSZAM[96] = 3 ;
        BITSZAM[97] = 4 ;
        BITSZAM[98] = 4 ;
        BITSZAM[99] = 5 ;
        BITSZAM[100] = 4 ;
        BITSZAM[101] = 5 ;
        BITSZAM[102] = 5 ;
        BITSZAM[103] = 6 ;
        BITSZAM[104] = 4 ;
        BITSZAM[105] = 5 ;
        BITSZAM[106] = 5 ;
        BITSZAM[107] = 6 ;
        BITSZAM[108] = 5 ;
        BITSZAM[109] = 6 ;
        BITSZAM[110] = 6 ;
        BITSZAM[111] = 7 ;
        BITSZAM[112] = 4 ;
        BITSZAM[113] = 5 ;
        BITSZAM[114] = 5 ;
        BITSZAM[115] = 6 ;
        BITSZAM[116] = 5 ;
        BITSZAM[117] = 6 ;
        BITSZAM[118] = 6 ;
        BITSZAM[119] = 7 ;
        BITSZAM[120] = 5 ;
        BITSZAM[121] = 6 ;
        BITSZAM[122] = 6 ;
        BITSZAM[123] = 7 ;
        BITSZAM[124] = 6 ;
        BITSZAM[125] = 7 ;
        BITSZAM[126] = 7 ;
        BITSZAM[127] = 8 ;
        BITSZAM[128] = 0 ;
        BITSZAM[129] = 1 ;
        BITSZAM[130] = 1 ;
        BITSZAM[131] = 2 ;
        BITSZAM[132] = 1 ;
        BITSZAM[133] = 2 ;
        BITSZAM[134] = 2 ;
        BITSZAM[135] = 3 ;
        BITSZAM[136] = 1 ;
        BITSZAM[137] = 2 ;
        BITSZAM[138] = 2 ;
        BITSZAM[139] = 3 ;
        BITSZAM[140] = 2 ;
        BITSZAM[141] = 3 ;
        BITSZAM[142] = 3 ;
        BITSZAM[143] = 4 ;
        BITSZAM[144] = 1 ;
        BITSZAM[145] = 2 ;
        BITSZAM[146] = 2 ;
        BITSZAM[147] = 3 ;
        BITSZAM[148] = 2 ;
        BITSZAM[149] = 3 ;
        BITSZAM[150] = 3 ;
        BITSZAM[151] = 4 ;
        BITSZAM[152] = 2 ;
        BITSZAM[153] = 3 ;
        BITSZAM[154] = 3 ;
        BITSZAM[155] = 4 ;
        BITSZAM[156] = 3 ;
        BITSZAM[157] = 4 ;
        BITSZAM[158] = 4 ;
        BITSZAM[159] = 5 ;
        BITSZAM[160] = 1 ;
        BITSZAM[161] = 2 ;
        BITSZAM[162] = 2 ;
        BITSZAM[163] = 3 ;
        BITSZAM[164] = 2 ;
        BITSZAM[165] = 3 ;
        BITSZAM[166] = 3 ;
        BITSZAM[167] = 4 ;
        BITSZAM[168] = 2 ;
        BITSZAM[169] = 3 ;
        BITSZAM[170] = 3 ;
        BITSZAM[171] = 4 ;
        BITSZAM[172] = 3 ;
        BITSZAM[173] = 4 ;
        BITSZAM[174] = 4 ;
        BITSZAM[175] = 5 ;
        BITSZAM[176] = 2 ;
        BITSZAM[177] = 3 ;
        BITSZAM[178] = 3 ;
        BITSZAM[179] = 4 ;
        BITSZAM[180] = 3 ;
        BITSZAM[181] = 4 ;
        BITSZAM[182] = 4 ;
        BITSZAM[183] = 5 ;
        BITSZAM[184] = 3 ;
        BITSZAM[185] = 4 ;
        BITSZAM[186] = 4 ;
        BITSZAM[187] = 5 ;
        BITSZAM[188] = 4 ;
        BITSZAM[189] = 5 ;
        BITSZAM[190] = 5 ;
        BITSZAM[191] = 6 ;
        BITSZAM[192] = 1 ;
        BITSZAM[193] = 2 ;
        BITSZAM[194] = 2 ;
        BITSZAM[195] = 3 ;
        BITSZAM[196] = 2 ;
        BITSZAM[197] = 3 ;
        BITSZAM[198] = 3 ;
        BITSZAM[199] = 4 ;
        BITSZAM[200] = 2 ;
        BITSZAM[201] = 3 ;
        BITSZAM[202] = 3 ;
        BITSZAM[203] = 4 ;
        BITSZAM[204] = 3 ;
        BITSZAM[205] = 4 ;
        BITSZAM[206] = 4 ;
        BITSZAM[207] = 5 ;
        BITSZAM[208] = 2 ;
        BITSZAM[209] = 3 ;
        BITSZAM[210] = 3 ;
        BITSZAM[211] = 4 ;
        BITSZAM[212] = 3 ;
        BITSZAM[213] = 4 ;
        BITSZAM[214] = 4 ;
        BITSZAM[215] = 5 ;
        BITSZAM[216] = 3 ;
        BITSZAM[217] = 4 ;
        BITSZAM[218] = 4 ;
        BITSZAM[219] = 5 ;
        BITSZAM[220] = 4 ;
        BITSZAM[221] = 5 ;
        BITSZAM[222] = 5 ;
        BITSZAM[223] = 6 ;
        BITSZAM[224] = 2 ;
        BITSZAM[225] = 3 ;
        BITSZAM[226] = 3 ;
        BITSZAM[227] = 4 ;
        BITSZAM[228] = 3 ;
        BITSZAM[229] = 4 ;
        BITSZAM[230] = 4 ;
        BITSZAM[231] = 5 ;
        BITSZAM[232] = 3 ;
        BITSZAM[233] = 4 ;
        BITSZAM[234] = 4 ;
        BITSZAM[235] = 5 ;
        BITSZAM[236] = 4 ;
        BITSZAM[237] = 5 ;
        BITSZAM[238] = 5 ;
        BITSZAM[239] = 6 ;
        BITSZAM[240] = 3 ;
        BITSZAM[241] = 4 ;
        BITSZAM[242] = 4 ;
        BITSZAM[243] = 5 ;
        BITSZAM[244] = 4 ;
        BITSZAM[245] = 5 ;
        BITSZAM[246] = 5 ;
        BITSZAM[247] = 6 ;
        BITSZAM[248] = 4 ;
        BITSZAM[249] = 5 ;
        BITSZAM[250] = 5 ;
        BITSZAM[251] = 6 ;
        BITSZAM[252] = 5 ;
        BITSZAM[253] = 6 ;
        BITSZAM[254] = 6 ;
        BITSZAM[255] = 7 ;
    }
    
    // prints BITSZAM next to a computed bit count for verification
    private static void checkBITSZAM() {
        // b is set on the first mismatch and never cleared, so from that row on every printed line
        // carries the marker, not only the rows that differ.
        boolean b = false;
        for (int i = 0; i < 256; i++) {
            // Casting 0..255 to byte covers all 256 signed values (i = 128 becomes -128), so every
            // table index from 0 to 255 is compared exactly once.
            byte bb = (byte) i;
            int c1 = counter(bb);
            int c2 = BITSZAM[bb + 128];
            if (c1 != c2) {
                b = true;
            }
            System.out.println(i + "  " + c1 + "  " + c2 + "  " +
                    (b ? "!!!!!!!!!" : ""));
        }
    }
    
    /**
     * Counts the set bits of b by testing bit 0 eight times, shifting right after each test.
     */
    private static int counter(byte b) {
        int r = 0;
        int c = 0;
        for (int i = 0; i < 8; i++) {
            if ((b & 1) == 1) {
                c++;
            }
            // The compound shift widens b to int, shifts, then narrows back to byte, so a negative
            // byte gets its top bit refilled with 1; only the eight original bits reach bit 0
            // within the eight passes, so the count stays exact, e.g. -128 gives 1.
            b >>>= 1;
        }
        return c;
    }
    


    
    /**
     * Printed by -h; it lists the accepted options and their defaults.
     */
    private static String usage = new StringBuilder()
.append("GenerFP Chemical Hashed Fingerprint Generator ").append(VersionInfo.JCHEM_VERSION).append(", (C) 1999-2013 Example Labs\n")
.append("Usage: generfp [options] <inputfile >outputfile\n")
.append("Options:\n")
.append("  -h               display this help and exit\n")
.append("  -fl <length>     fingerprintlength length in bytes (default: 64)\n")
.append("  -pl <length>     maximum number of bonds in patterns (default: 5)\n")
.append("  -bc <bitcount>   number of bits to switch on for each pattern \n")
.append("                   in the structure (default:2)\n")
.append("  -f<format>       format of the output\n")
.append("     -fb              binary \n")
.append("     -f1              ones and zeros  (001011011...) (default)\n")
.append("     -fd              bytes in decimal format\n")
.append("     -fh              bytes in hexadecimal format\n")
.append("     -fi              integers in decimal format\n")
.append("  -stat            generate statistics\n")
.append("  -s <separator>   separator between numbers in case of text output\n")
.append("      Separators:     'n'o separator\n")
.append("                      'c'omma (default)\n")
.append("                      't'ab\n")
.append("                      's'pace\n").toString();

    /**
     * Left-pads s with spaces up to maxChars, e.g. addSpc("12", 4) gives "  12"; when s already
     * has maxChars or more characters, l is zero or negative, the loop does not run and s is
     * returned unchanged.
     */
    private static String addSpc(String s, int maxChars) {
        int l = maxChars - s.length();
        String spc = "";
        for (int i = 0; i < l; i++) {
            spc += " ";
        }
        return spc + s;
    }
    
    /**
     * Options are handled left to right, so a later option of the same kind overrides an earlier
     * one; any parse error prints a message and returns before input is read.
     */
    public static void main(String[] args) {
        int fpLengthBytes = 64;
        int pathl = 5;
        int bitnu = 2;
        char format = '1';
        char sep = ',';
        // bsmax and bsmin start at opposite extremes so the first molecule in statistics mode sets
        // both; allsum adds up each molecule's fraction of set bits.
        int bsmax = 0;
        int bsmin = 999999999;
        double allsum = 0;
        int minmol = 0;
        int maxmol = 0;
        // at[d] counts the molecules whose set-bit percentage falls in decade d, from 0 to 9.
        int[] at = new int[10];
        String option;
        DecimalFormat percentForm =
            new DecimalFormat("#0.00");
        Vector ipu = new Vector();
        
        for (int i = 0; i < args.length; i++) {
            option = args[i];
            try {
                if (option.equals("-h")) {
                    System.out.println(usage);
                    return;
                } else if (option.equals("-fl")) {
                    // Options that take a value consume args[++i]; a missing value throws
                    // ArrayIndexOutOfBoundsException and a non-numeric one NumberFormatException,
                    // both handled by the catch below; no range check is made.
                    fpLengthBytes = (new Integer(args[++i])).intValue();
                } else if (option.equals("-pl")) {
                    pathl = (new Integer(args[++i])).intValue();
                } else if (option.equals("-bc")) {
                    bitnu = (new Integer(args[++i])).intValue();
                } else if (option.equals("-fb")) {
                    format = 'b';
                } else if (option.equals("-f1")) {
                    format = '1';
                } else if (option.equals("-fd")) {
                    format = 'd';
                } else if (option.equals("-fh")) {
                    format = 'h';
                } else if (option.equals("-fi")) {
                    format = 'i';
                } else if (option.equals("-stat")) {
                    // -stat is just another format value, so it replaces any output format given
                    // before it, and a later -f option replaces it in turn.
                    format = 't';
                } else if (option.equals("-s")) {
                    switch (args[++i].charAt(0)) {
                    case 'n':
                        // '0' is the marker for no separator; every print loop tests sep != '0'
                        // before writing one, so a literal zero can never be chosen as a
                        // separator.
                        sep = '0';
                        break;
                    case 'c':
                        sep = ',';
                        break;
                    case 's':
                        sep = ' ';
                        break;
                    case 't':
                        sep = '\t';
                        break;
                    // Any other first letter ends the program; an empty value string instead
                    // throws from charAt and reaches the catch below.
                    default:
                        System.err.println("Missing character after -s");
                        System.err.println("Help: generfp -h");
                        return;
                    }
                } else {
                    System.err.println("Error in option: " + option);
                    System.err.println("Help: generfp -h");
                    return;
                }
            } catch (Exception e) {
                // i points at the value that failed, or past the end when it is missing, so args[i
                // - 1] is the option; e.g. "-fl x" prints "Error in option -fl x" and a trailing
                // "-fl" prints "Error in option -fl".
                System.err.println("Error in option " + args[i - 1] +
                        ((i < args.length) ? " " + args[i] : ""));
                System.err.println("Help: generfp -h");
                return;
            }
        }

        Molecule mol;

        try {
            MolImporter mi = new MolImporter(System.in);
            int n = 0;
            // One ScreenMol is built with the requested byte length and reused for every molecule
            // read.
            ScreenMol scr = new ScreenMol(fpLengthBytes);
            byte[] fp;
            int i, j, k, l, h1, h2;
            // This count is the denominator of every statistics percentage and the length of
            // occurence; the occurrence loop reads fp[i / 8], so it needs this value to be no more
            // than eight times the fingerprint's byte length.
            int fpLengthBits = scr.retPrim();
            int occ;
            int[] occurence = format == 't' ? new int[fpLengthBits] : null;

            if (occurence != null) {
                for (i = 0; i < occurence.length; i++) {
                    occurence[i] = 0;
                }
            }
            // n becomes the 1-based index of the current molecule, which is what the maximum and
            // minimum lines report.
            while ((mol = mi.read()) != null) {
                n++;
                // The two entries returned here go to setRings in swapped order, r[1] then r[0];
                // setMol and setRings both update the shared scr before getFingerprint is called
                // with the pattern length and bit count.
                int[][][] r = mol.getAromaticAndAliphaticRings(2, false,
                        true, 18, 1000);
                scr.setMol(mol); scr.setRings(r[1], r[0]);
                fp = scr.getFingerprint(pathl, bitnu);
                if (format == 'b') {
                    // Raw bytes are written with no separator or newline, so records are told
                    // apart only by their fixed length.
                    System.out.write(fp);
                } else if (format == '1') {
                    // This loop is bounded by fp.length, while the d, i, h and statistics formats
                    // loop to fpLengthBytes.
                    for (k = 0; k < fp.length; k++) {
                        for (l = 0; l < 8; l++) {
                            if (sep != '0') {
                                // A separator goes before every bit except the very first of the
                                // line.
                                if (k > 0 || l > 0) {
                                    System.out.print(sep);
                                }
                            }
                            System.out.print(BITERTEK[fp[k] + 128].charAt(l));
                        }
                    }
                    System.out.println();
                } else if (format == 'd') {
                    for (i = 0; i < fpLengthBytes; i++) {
                        if (sep != '0') {
                            if (i > 0) {
                                System.out.print(sep);
                            }
                        }
                        // Adding 256 turns a negative byte into its unsigned value, e.g. -1 prints
                        // 255 and -128 prints 128.
                        System.out.print(fp[i] < 0 ? fp[i] + 256 : (int) fp[i]);
                    }
                    System.out.println();
                } else if (format == 'i') {
                    // Rounding up lets a trailing group of one to three bytes still produce an
                    // int, e.g. 10 bytes give 3 ints.
                    int intNum = (int) Math.ceil(fpLengthBytes / 4.0);
                    for (i = 0; i < intNum; i++) {
                        int rI = 0;
                        int b = 0;
                        for (j = 0; j < 4; j++) {
                            int m = 4 * i + j;
                            if (m < fpLengthBytes) {
                                b = fp[m] < 0 ? fp[m] + 256 : (int) fp[m];
                                // Byte j of a group is shifted into bits (3 - j) * 8 and up, so
                                // groups are packed big-endian; missing bytes of the last group
                                // stay zero, e.g. trailing bytes 0x01, 0x02 give 0x01020000,
                                // printed as 16908288.
                                b = b << (3 - j) * 8;
                                rI = rI | b;
                            }

                        }
                        if (sep != '0') {
                            if (i > 0) {
                                System.out.print(sep);
                            }
                        }
                        // rI is printed as a signed int, so a group whose first byte is 0x80 or
                        // higher prints negative, e.g. FF 00 00 00 prints -16777216.
                        System.out.print(rI);
                    }

                    System.out.println();
                } else if (format == 'h') {
                    for (i = 0; i < fpLengthBytes; i++) {
                        // h1 is the high and h2 the low nibble of the unsigned byte;
                        // Character.forDigit gives lowercase digits, e.g. -2 becomes 254 and
                        // prints "fe".
                        h1 = (fp[i] < 0 ? fp[i] + 256 : (int) fp[i]) / 16;
                        h2 = (fp[i] < 0 ? fp[i] + 256 : (int) fp[i]) % 16;
                        if (sep != '0') {
                            if (i > 0) {
                                System.out.print(sep);
                            }
                        }
                        System.out.print(Character.forDigit(h1, 16));
                        System.out.print(Character.forDigit(h2, 16));
                    }
                    System.out.println();
                } else if (format == 't') {
                    int bs = 0;
                    for (k = 0; k < fpLengthBytes; k++) {
                        // bs ends as the total number of set bits in this molecule's fingerprint.
                        bs += BITSZAM[fp[k] + 128];
                    }
                    // A per-molecule fraction is added here; the average printed later is allsum /
                    // n.
                    allsum += (double) bs / fpLengthBits;
                    // Using >= and <= means ties go to the latest molecule with that count.
                    if (bs >= bsmax) {
                        maxmol = n;
                        bsmax = bs;
                    }
                    if (bs <= bsmin) {
                        minmol = n;
                        bsmin = bs;
                    }
                    // Example: with 512 bits and bs = 128, bsp is 25.0 and at[2] is incremented;
                    // at[9] also takes exactly 100%, and at[0] takes everything below 10%,
                    // including 0.
                    double bsp = (double) bs / fpLengthBits * 100;
                    if (bsp >= 90) {
                        at[9]++;
                    } else if (80 <= bsp && bsp < 90) {
                        at[8]++;
                    } else if (70 <= bsp && bsp < 80) {
                        at[7]++;
                    } else if (60 <= bsp && bsp < 70) {
                        at[6]++;
                    } else if (50 <= bsp && bsp < 60) {
                        at[5]++;
                    } else if (40 <= bsp && bsp < 50) {
                        at[4]++;
                    } else if (30 <= bsp && bsp < 40) {
                        at[3]++;
                    } else if (20 <= bsp && bsp < 30) {
                        at[2]++;
                    } else if (10 <= bsp && bsp < 20) {
                        at[1]++;
                    } else {
                        at[0]++;
                    }
                    if (occurence != null) {
                        for (i = 0; i < occurence.length; i++) {
                            // Bit i is in byte i / 8 at position k counted from the most
                            // significant bit, matching BITERTEK's order; e.g. i = 10 gives j = 1,
                            // k = 2 and tests the bit of value 32 in fp[1].
                            j = i / 8;
                            k = i % 8;
                            byte b = fp[j];
                            if (((b >>> (7 - k)) & 1) == 1) {
                                occurence[i]++;
                            }
                        }
                    }
                }
            }
            // With no molecules, statistics mode still prints its report: the average and every
            // density and occurrence percentage divide by n = 0 in floating point and are not
            // numbers, and the minimum is computed from bsmin's starting value.
            if (n == 0) {
                System.err.println("No structures found");
            }
            if (format == 't') {
                System.out.println("Number of molecules = " + n);
                System.out.println("Number of bits set:\n    Average = " +
                        percentForm.format(allsum / n * 100) + "%\n" +
                        "    Maximum = " +
                        percentForm.format((double) bsmax / fpLengthBits * 100) +
                        "% (at molecule " + maxmol + ")\n" +
                        "    Minimum = " +
                        percentForm.format((double) bsmin / fpLengthBits * 100) +
                        "% (at molecule " + minmol + ")\n" +
                        "Density function:");
                for (i = 0; i < 10; i++) {
                    // The 0%-10% label is one character shorter, so a leading space aligns it; the
                    // 90%-100% label is one longer, so it gets one space fewer before the value.
                    if (i == 0) {
                        System.out.println(" " + i * 10 + "%-" +
                                (i * 10 + 10) + "%   " +
                                addSpc(percentForm.
                                        format((float) at[i] * 100 / n), 5) +
                                "%");
                    } else if (i == 9) {
                        System.out.println(i * 10 + "%-" +
                                (i * 10 + 10) + "%  " +
                                addSpc(percentForm.
                                        format((float) at[i] * 100 / n), 5) +
                                "%");
                    } else {
                        System.out.println(i * 10 + "%-" +
                                (i * 10 + 10) + "%   " +
                                addSpc(percentForm.
                                        format((float) at[i] * 100 / n), 5) +
                                "%");
                    }
                }
                if (occurence != null) {
                    System.out.println("Occurences of bits:");
                    System.out.println(" bit    occ.   %");
                    occ = 0;
                    // Bits are printed numbered from 1; each percentage is the share of molecules
                    // with that bit set, e.g. 3 of 40 molecules prints " 7.50".
                    for (i = 0; i < occurence.length; i++) {
                        occ += occurence[i];
                        String percent = addSpc(percentForm.
                                format((float) occurence[i] / n * 100), 5);
                        System.out.println(addSpc("" + (i + 1), 4) +
                                " " + addSpc("" + occurence[i], 7) + " " +
                                percent);
                    }
                }
            }
        } catch (MolFormatException m) {
            // Read and format errors only print a message; main then returns normally, without any
            // statistics for the molecules already read.
            System.err.println("Molecule file format error");
        } catch (IOException e) {
            System.err.println("Cannot read molfile");
        }
    }
}
