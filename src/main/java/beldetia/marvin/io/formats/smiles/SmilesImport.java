/*
 * Reads SMILES and SMARTS text into a Molecule, one string per call. setOptions and initMolImport
 * configure the instance. readMol then skips leading '#' lines, optionally Base64-decodes and
 * decompresses the text, and sends strings with a second '>' to SmilesImportX; other strings go
 * through initStereo and readMol0. readMol0 runs a table-driven state machine over the characters,
 * adding atoms through readSymbolAndAddAtom, readSmartsAtom and addAtom and closing rings in
 * readRingNumber, while it collects chirality neighbour records and up/down bond markers. Bond
 * types, hydrogen counts, aromaticity queries, atom parity and cis/trans flags are then derived
 * from that data. All parse state lives in instance fields that each call resets, so one instance
 * parses one string at a time.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.core.util.BondTable;
import beldetia.formats.MolFormatException;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MolImportModule;
import beldetia.marvin.io.formats.base64.Base64InputStream;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.Gearch;
import beldetia.struc.MProp;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.QueryBond;
import beldetia.struc.RgMolecule;
import beldetia.struc.Smolecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.prop.MStringProp;
import beldetia.util.SmilesCompressor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SmilesImport extends MolImportModule implements CallbackIface, StereoConstants {
  private static final Logger logger = Logger.getLogger(SmilesExport.class.getName());
  private static boolean DEBUG_PARSE = false;
  private static boolean DEBUG_SETUPQUERYSTR = false;
  private static boolean DEBUG_CHIRALITY = false;
  /**
   * Placeholder ligand indices that getAllenicLigands uses for hydrogens on the first and second
   * allene end. Being close to Integer.MAX_VALUE they exceed any atom index, which is how
   * allenicParitySMI2Mol tells them from real ligands.
   */
  final static int H_ORDER = Integer.MAX_VALUE;
  final static int ALLENIC_IMPL_H2 = Integer.MAX_VALUE - 2;

  /**
   * smartsImport comes from the stream format; querySmarts starts from it for each string and is
   * switched on when SMARTS-only syntax is met, which selects query handling and the reported
   * input format.
   */
  private boolean smartsImport = false;
  protected boolean querySmarts = false;

  /**
   * Aromaticity codes kept in the low two bits of atomFlags (AROM_MASK) and passed to
   * setQueryAromaticity; QAROMALIPH has both bits set and marks atoms such as '*' or '#n' that may
   * be either.
   */
  private final static int QAROMATIC = 1; //same as aromatic atom.
  private final static int QALIPHATIC = 2;
  private final static int QAROMALIPH = 3;

  /**
   * Atomic number used for '*', 'A', 'a' and '#n' atoms and for bracket atoms stored as query
   * expressions. It lies above the 1..109 range that the static block fills, and readSmartsAtom
   * excludes it by name from its ">= 109" property check.
   */
  private final static int ANYATOM = 131;
 
  private final static int CHIRALITY_TETRAHEDRAL = 1;
  private final static int CHIRALITY_ALLENELIKE = 2;
  private final static int CHIRALITY_SQUAREPLANAR = 3;
  private final static int CHIRALITY_TRIGONALBIPYRAMIDAL = 4;
  private final static int CHIRALITY_OCTAHEDRAL = 5;

  /**
   * ATNO_ARRAY maps one character to an atomic number. ATNO_ARRAY2 maps a letter pair by (first -
   * 'A') + (second - 'a') * 26, so "Cl" lands at 2 + 11 * 26 = 288; the size also covers a
   * lowercase first letter, whose offset from 'A' is larger.
   */
  private final static int ATNO_ARRAY[] = new int[128];    //for C,N,O,etc
  private final static int ATNO_ARRAY2_SIZE = 52 * 29; //for Cl,Br,etc
  private final static int ATNO_ARRAY2[] = new int[ATNO_ARRAY2_SIZE];    //for Cl,Br,etc
  private final static int BOND_TYPE_ARRAY[] = new int[128];
  private final static int QUERY_PROPERTY_ARRAY[] = new int[128];
  private final static boolean IS_AROMATIC[] = new boolean[128];
  private final static boolean IS_QUERY_ONLY[] = new boolean[128];
  private final static boolean IS_OPERATOR[] = new boolean[128]; //; , & and :
  /**
   * Element numbers met in one bracket atom; readSmartsAtom turns them into an atom list when
   * there is more than one, and allHalogen reads its first five slots.
   */
  private final int[] atomList = new int[256];
  
  //STATES:
  private static final int S_START = 0;
  private static final int S_SYMBOL = 1;
  private static final int S_BOND = 2;
  private static final int S_NUMBER = 3;
  private static final int S_OPENSQUARE = 4;
  private static final int S_CLOSESQUARE = 5;
  private static final int S_BEGINBRANCH = 6;
  private static final int S_ENDBRANCH = 7;
  private static final int S_END = 8;

  //TOKENS:
  private static final int T_SYMBOL = 0;
  private static final int T_BOND = 1;
  private static final int T_NUMBER = 2;
  private static final int T_OPENSQUARE = 3;
  private static final int T_CLOSESQUARE = 4;
  private static final int T_BEGINBRANCH = 5;
  private static final int T_ENDBRANCH = 6;
  private static final int T_END = 7;  

  /**
   * NEXTSTATES[c][s] is the state entered when character c is read in state s; -1 marks a syntax
   * error.
   */
  private final static int NEXTSTATES[][] = new int[128][8];

  /**
   * Template of 100 free (-1) ring slots, copied into ringNodeIndexes at the start of each
   * readMol0 call so ring numbers of an earlier string do not carry over.
   */
  private final static int RING_NODE_INDEXES_INI[] = new int[100];
  private MolInputStream istream;
  private String[] fieldNames;
  int fieldBeginIndex;
  
  /**
   * Indexed by ring number 0..99 (one digit, or '%' with two digits): the atom that opened the
   * ring or -1 when the number is free, plus the bond type, query bond text and explicitness
   * written at the opening, which are used again when the same number closes the ring.
   */
  private int[] ringNodeIndexes = new int[100];
  private int[] ringBonds = new int[100];
  private String[] queryBondStrings = new String[100];

  /**
   * Atom indices to return to on ')'. Each '(' pushes the current atom. Nesting beyond 1024 levels
   * causes an index exception inside the parse loop, which is reported as a format error.
   */
  private int branchStack[] = new int[1024];
  private int branchStackPointer = 0;

  private int atomCount;
  private int currentAtomIndex;
  private int fragmentStartIdx;
  private int currentBondType;
  /**
   * Working copy of the input with a '\n' sentinel after the last character, so look-ahead reads
   * like smilesBuffer[pos + 1] stay in the array and meet the end token.
   */
  private char[] smilesBuffer = new char[1024];

  private static final int AROM_MASK = 3;

  /**
   * Set right before addAtom is called for a bracket atom and cleared by addAtom, so the bracket
   * bit lands on that atom only.
   */
  boolean isSmartsAtom = false;
  private static final int SMARTSATOM_MASK =  4;
  /**
   * Per-atom flags: bits 0-1 hold the aromaticity code and SMARTSATOM_MASK marks atoms read from
   * square brackets. addAtom grows the array in steps of 256.
   */
  private int[] atomFlags = new int[1024]; //AROM_MASK + SMARTSATOM_MASK
  /**
   * Bits for bond indices whose type was written explicitly or that carry an up/down query;
   * setBondTypes and correctAromaticSystems leave such bonds unchanged. initStereo replaces it
   * with a fresh set before each plain parse.
   */
  private BitSet explicitBond;
  private boolean[] ringBondIsExplicit = new boolean[100];
  private boolean currentBondIsExplicit = false;

  /**
   * Set by initStereo when '@' (parity) or '/' and '\\' (cis/trans) occur; while off, the matching
   * bookkeeping is skipped and its arrays stay null.
   */
  private boolean parityCheckAllowed = false;
  private boolean stereo2CheckAllowed = false; // CIS/TRANS stereo
  /**
   * doubleBondFixes asks for the double-bond passes after the scan; molHasRing is set once any
   * ring number is read.
   */
  boolean doubleBondFixes = false;
  boolean molHasRing = false;

/***********************************************/
//PARITY STUFF
/***********************************************/
//  0          1          2          3          4          5     6            7              8
//[neighbour0,neighbour1,neighbour2,neighbour3,centerAtom,flags,numOfNeighb,neighboursSet,branchLevel]
  private boolean thisAtomIsChiral; //some variable for chiral parity
  private boolean hasAtomWithParity;  //some variable for chiral parity
  private int chiralFlags = 0;
  private int nextChiralCenter = 0;
  /**
   * One int[9] per '@' centre, laid out as in the comment above. Neighbour slots 0..3 hold atom
   * indices, CH_INIT for unfilled or implicit-hydrogen slots, or a negative ring number while that
   * ring is still open. initStereo sizes the array by the number of '@' runs.
   */
  private int[][] chiralNeighbours;
  /**
   * Values in slot 5 of a chiral record: 1 is set for '@@', 2 for '?', 4 for an implicit hydrogen.
   * CHI_READY means all neighbour slots are filled, IMPH puts the implicit hydrogen in slot 1, and
   * FIRSTCHIRALATOM marks a centre that begins its fragment and so has no preceding neighbour.
   */
  private static final int CHI_READY = 8;
  private static final int IMPH = 16;
  private static final int FIRSTCHIRALATOM = 64; //chiral atom is first in smiles
  private static final int CH_INIT = -9999;
/***********************************************/
//  END OF PARITY STUFF
/***********************************************/

/***********************************************/
//DOUBLEBOND STEREO STUFF
/***********************************************/
//  0      1      2 
// [begin,end,modifier]
  private boolean lastBondIsDBSM; //last bond is a double bond stereo modifier
  private int nextStereo2Modifier = 0;
  /**
   * One {begin, end, modifier} triple per up/down bond. The modifier is 2 for '/' and 0 for '\\'.
   * 4 is added for '?', 1 once the end atom is known, and 8 while the end field holds a pending
   * ring number. 0x20, 0x40 and 0x80 record ring-closure cases that finalizeDoubleBondStereo uses
   * to flip the parity.
   */
  private int[][] doubleBondStereoModifiers;
/***********************************************/
//  END OF DOUBLEBOND STEREO STUFF
/***********************************************/
  private String queryBondString = null;
  private boolean possibleQueryBond = false;
  /**
   * Positions found by initReac: first '>', second '>' (-1 when absent), and the first space or
   * tab or else the string length; a second '>' sends the string to readReac.
   */
  int reactionIndex1;
  int reactionIndex2;
  int reactionIndex3;
  /**
   * SMARTS component grouping: atoms inside a leading "(...)" get query property "c" equal to
   * componentLevel. Each closed group raises nextComponentLevel, so "(C).(C)" gives levels 1 and
   * 2.
   */
  private int nextComponentLevel = 1;
  private int componentLevel = 0; //used for qctab of queries
  /**
   * Set when query bond text contains '/' or '\\'; readMol0 then rebuilds those bonds through
   * setupQueryStringsForCT.
   */
  private boolean upDownInQuery = false;

  /**
   * Maps a character position of the input to the index of the bond written there. initStereo
   * allocates it only when '/' or '\\' occurs; it is filled at bondPosition, the last character of
   * the bond text.
   */
  private int[] smilesBondIndex = null;
  private int bondPosition; // for bond to the smilesBondIndex
  private boolean daylightCompatibility = false;
  /**
   * Option 'c' turns this off, which skips both fixCisInSmallRings and correctAromaticSystems.
   */
  private boolean fixSmallRingCIS_AromBond = true; 
  /**
   * Option 'Z' makes readMol decode and decompress every string; decoder and decompressor are
   * created on first use and then reused.
   */
  private boolean compressed = false;
  private SmilesCompressor decompressor = null;
  private Base64InputStream decoder = null;
  
  static {
    for (int i = 0; i < BOND_TYPE_ARRAY.length; i++) {
      BOND_TYPE_ARRAY[i] = -1;
    }

    for (int i = 0; i < RING_NODE_INDEXES_INI.length; i++) {
      RING_NODE_INDEXES_INI[i] = -1;
    }

    int chIdx;
    // Fills the symbol tables from MolAtom.symbolOf: one-letter symbols go to ATNO_ARRAY by
    // character code, two-letter ones to ATNO_ARRAY2 by their letter-pair index.
    for (int i = 1; i < 110; i++) {
      String s = MolAtom.symbolOf(i);
      if (s.length() == 1) {
        ATNO_ARRAY[(int) s.charAt(0)] = i;
      } else {
        chIdx = (s.charAt(0) - 'A') + (s.charAt(1) - 'a') * 26;
        ATNO_ARRAY2[chIdx] = i;
      }
    }

    //aromatic atom symbols

    ATNO_ARRAY['b'] = 5;
    IS_AROMATIC['b'] = true;
    ATNO_ARRAY['c'] = 6;
    IS_AROMATIC['c'] = true;
    ATNO_ARRAY['n'] = 7;
    IS_AROMATIC['n'] = true;
    ATNO_ARRAY['o'] = 8;
    IS_AROMATIC['o'] = true;
    ATNO_ARRAY['p'] = 15;
    IS_AROMATIC['p'] = true;
    ATNO_ARRAY['s'] = 16;
    IS_AROMATIC['s'] = true;

    //atomic number used for atomList in query smarts
    ATNO_ARRAY['#'] = ANYATOM;

    //aromatic two-letter symbols
    chIdx = ('s' - 'A') + ('i' - 'a') * 26;
    // Aromatic forms si, as, se and te share ATNO_ARRAY2 with the regular symbols, because a
    // lowercase first letter gives a different index ('s' - 'A' = 50, 'S' - 'A' = 18).
    ATNO_ARRAY2[chIdx] = 14;
    chIdx = ('a' - 'A') + ('s' - 'a') * 26;
    ATNO_ARRAY2[chIdx] = 33;
    chIdx = ('s' - 'A') + ('e' - 'a') * 26;
    ATNO_ARRAY2[chIdx] = 34;
    chIdx = ('t' - 'A') + ('e' - 'a') * 26;
    ATNO_ARRAY2[chIdx] = 52;

    // '/' and '\\' are plain single bonds here; checkUpDownBond records their cis/trans meaning
    // separately. '@' starts as ANY and readMol0 turns it into a ring-topology bond.
    BOND_TYPE_ARRAY['-'] = MolBond.SINGLE;
    BOND_TYPE_ARRAY['='] = MolBond.DOUBLE;
    BOND_TYPE_ARRAY['#'] = MolBond.TRIPLE;
    BOND_TYPE_ARRAY[':'] = MolBond.AROMATIC;
    BOND_TYPE_ARRAY['~'] = MolBond.ANY;
    BOND_TYPE_ARRAY['/'] = MolBond.SINGLE;
    BOND_TYPE_ARRAY['\\'] = MolBond.SINGLE;
    BOND_TYPE_ARRAY['@'] = MolBond.ANY;

    //query properties
    QUERY_PROPERTY_ARRAY['v'] = 201; //valence
    // readSmartsAtom looks a letter up here when it is not an element; its switch turns these
    // codes into query properties.
    QUERY_PROPERTY_ARRAY['X'] = 202; //connection
    QUERY_PROPERTY_ARRAY['x'] = 212; //ring bond
    QUERY_PROPERTY_ARRAY['D'] = 215; //degree
    QUERY_PROPERTY_ARRAY['h'] = 214; //attached hyd.
    QUERY_PROPERTY_ARRAY['R'] = 203; //ring member
    QUERY_PROPERTY_ARRAY['r'] = 204; //smallest ring
    QUERY_PROPERTY_ARRAY['A'] = 205; //aliphatic
    QUERY_PROPERTY_ARRAY['a'] = 206; //aromatic

    // Separators inside a bracket atom; ':' is among them so that digits after it, as in [CH3:7],
    // are read as an atom map.
    IS_OPERATOR[';'] = true;
    IS_OPERATOR[','] = true;
    IS_OPERATOR['&'] = true;
    IS_OPERATOR[':'] = true;

    IS_QUERY_ONLY['!'] = true;
    IS_QUERY_ONLY[';'] = true;
    IS_QUERY_ONLY[','] = true;
    IS_QUERY_ONLY['&'] = true;
    IS_QUERY_ONLY['0'] = true;
    IS_QUERY_ONLY['1'] = true;
    IS_QUERY_ONLY['$'] = true;

    /*
       * atomsymbol, bondsymbol,number,[,],(,),end i.e:
       T_SYMBOL T_BOND T_NUMBER T_OPENSQUARE T_CLOSESQUARE T_BEGINBRANCH T_ENDBRANCH     T_END
       0        1       2        3            4            5              6              7 */
    final int[][] stateList = {
        {S_SYMBOL, -1, -1, S_OPENSQUARE, -1, -1, -1, S_END}, //S_START
        {S_SYMBOL, S_BOND, S_NUMBER, S_OPENSQUARE, -1, S_BEGINBRANCH, S_ENDBRANCH, S_END}, //S_SYMBOL
        {S_SYMBOL, -1, S_NUMBER, S_OPENSQUARE, -1, -1, -1, -1}, //S_BOND
        {S_SYMBOL, S_BOND, S_NUMBER, S_OPENSQUARE, -1, S_BEGINBRANCH, S_ENDBRANCH, S_END}, //S_NUMBER
        {S_CLOSESQUARE, -1, -1, -1, S_CLOSESQUARE, -1, -1, -1}, //S_OPENSQUARE
        {S_SYMBOL, S_BOND, S_NUMBER, S_OPENSQUARE, -1, S_BEGINBRANCH, S_ENDBRANCH, S_END}, //S_CLOSESQUARE
        {S_SYMBOL, S_BOND, -1, S_OPENSQUARE, -1, S_BEGINBRANCH, -1, -1}, //S_BEGINBRANCH
        {S_SYMBOL, S_BOND, S_NUMBER, S_OPENSQUARE, -1, S_BEGINBRANCH, S_ENDBRANCH, S_END} //S_ENDBRANCH
    };
    // Each character code is put in one token class, and its row is taken from that token's column
    // of stateList. '.', whitespace, '\n' and '{' end a molecule; letters and '*' are symbols;
    // "~-=#:/\\@!" are bond characters; digits and '%' are ring numbers. For example
    // NEXTSTATES['C'][S_BOND] is S_SYMBOL, while NEXTSTATES[')'][S_BEGINBRANCH] is -1, so an empty
    // branch is rejected. Codes above 127 index past the table and surface as a format error in
    // readMol0.
    for (int i = 0; i < 128; i++) {
      for (int j = 0; j < 8; j++) {
        if (". \n\r\t{".indexOf(i) >= 0) {
          NEXTSTATES[i][j] = stateList[j][7]; //only Molecules separator
        } else if ((i >= 'a' && i <= 'z') || (i >= 'A' && i <= 'Z') || i == '*') {
          NEXTSTATES[i][j] = stateList[j][0]; //symbol
        } else if ("~-=#:/\\@!".indexOf(i) >= 0) {
          NEXTSTATES[i][j] = stateList[j][1]; //bond
        } else if ((i >= '0' && i <= '9') || i == '%') {
          NEXTSTATES[i][j] = stateList[j][2]; //number
        } else if (i == '[') {
          NEXTSTATES[i][j] = stateList[j][3]; //open square
        } else if (i == ']') {
          NEXTSTATES[i][j] = stateList[j][4]; //close square
        } else if (i == '(') {
          NEXTSTATES[i][j] = stateList[j][5]; //begin branch
        } else if (i == ')') {
          NEXTSTATES[i][j] = stateList[j][6]; //end branch
        } else {
          NEXTSTATES[i][j] = -1;
        }
      }
    }
  }

  /**
   * Parses a run of one-character options; the helper must consume at least one character each
   * time, or the rest of the string is reported as unknown. For "fname,d" the helper collects
   * field name "name" and skips the comma, then 'd' turns on Daylight compatibility. fieldNames
   * stays null when no 'f' option supplies a name.
   */
  public void setOptions(String options) {
    fieldNames = null;

    if (options == null || options.length() == 0) {
      return;
    }

    List list = new ArrayList();

    for (int i = 0, j = 0; i < options.length();) {
      j = i;

      if ((i = setOptions(options, i, list)) == j) {
        throw new IllegalArgumentException(options.substring(i) + ": " + "unknown import option");
      }
    }

    if (list.size() != 0) {
      fieldNames = new String[list.size()];
      list.toArray(fieldNames);
    }
  }

  /**
   * Process SMILES importing options.
   *
   * @param sb string with options
   * @param pos index in <code>sb</code>
   * @param list list to collect field names for option <code>f</code>
   *
   * @return position <code>sb</code> of next option
   */
  int setOptions(String sb, int pos, List list) {
    // Returns pos unchanged for an unknown character, which the caller turns into
    // IllegalArgumentException. For 'f' the name runs to the next comma or to the end; an empty
    // name, as in "f,", adds nothing but still skips the comma.
    char c = sb.charAt(pos);

    if (c == 'f') {
      pos++;

      int p = sb.indexOf(',', pos);

      if (p < 0) {
        p = sb.length();
      }

      if (p > pos) {
        list.add(sb.substring(pos, p));
        pos = p;
      }

      pos++;
    } else if (c == 'd') {
      daylightCompatibility = true;
      pos++;
    } else if (c == 'c') {
        fixSmallRingCIS_AromBond = false;
        pos++;
    } else if (c == 'Z') { //default is false
        compressed = true;
        pos++;
    }

    return pos;
  }

  /**
   * Turns SMARTS mode on for the formats "smarts" and "cxsmarts" and keeps the stream for
   * readMol(Molecule).
   */
  public void initMolImport(MolInputStream is) throws IOException {
    String format = is.getFormat();
    smartsImport = format.equals("smarts") || format.equals("cxsmarts"); 

    istream = is;
  }

  /**
   * Skips comment lines starting with '#'; a null line at end of input makes readMol(String,
   * Molecule) return false.
   */
  public boolean readMol(Molecule mol) throws IOException {
    String line;
    do {
      line = istream.readLine();
    } while (line != null && line.startsWith("#"));
    return readMol(line, mol);
  }

  public Molecule createMol() {
    return new RgMolecule();
  }

  public boolean readMol(String smiles, Molecule mol) throws IOException {
    // querySmarts starts from the stream format and can only be switched on during the parse, by
    // syntax such as ',', ';', '!', '~', '?' or a bare 'A' or 'a'.
    querySmarts = smartsImport; //it can set to true

    if (compressed && smiles != null) {
       smiles = decompressSmilesString(smiles);
    }
    if (smiles == null) {
      return false; //end of input
    }
    
    boolean ret;
    componentLevel = 0;
    nextComponentLevel = 1;
    mol.clearForImport(querySmarts ? "smarts" : "smiles");

    // initReac stops at the first space or tab; a second '>' before it marks a reaction, and such
    // strings skip initStereo and readMol0 here.
    initReac(smiles);
    if (reactionIndex2 >= 0) {
      ret = readReac(smiles, mol);
    } else {
      initStereo(smiles);
      ret = readMol0(smiles, mol);
    }

    // Without configured field names, a string property "field_0", if present, becomes the
    // molecule name and is removed.
    if (fieldNames == null) {
      MProp obj = mol.properties().get("field_0");

      if (obj instanceof MStringProp) {
        mol.setName(((MStringProp) obj).stringValue());
        mol.properties().set("field_0", null);
      }
    }

    // readMol0 leaves fieldBeginIndex at the space or tab that ends the SMILES. If a '|' follows,
    // extended features are read from just after it, otherwise from the whitespace itself.
    if (fieldBeginIndex != 0) {
      int len = smiles.length();

      for (int i = fieldBeginIndex; i < len; i++) {
        if (smiles.charAt(i) == '|') {
          fieldBeginIndex = i + 1;

          break;
        }
      }
      readExtendedFeatures(fieldBeginIndex, smiles, mol);
    }
    // The small-ring cis pass runs only when '=', '/' or '\\' appeared and a ring number was read.
    if (fixSmallRingCIS_AromBond&& doubleBondFixes&&molHasRing){ //omit it if single mol had no ring
       fixCisInSmallRings(mol);
    }
    mol.setInputFormat(querySmarts ? "smarts" : "smiles");

    return ret;
  }

  /**
   * Decodes Base64 four input bytes at a time into the front of the same byte array; each group
   * yields at most three bytes, so writing never overtakes reading. Decoded values below zero are
   * skipped. The decoded bytes are then decompressed and read as ASCII text.
   */
  String decompressSmilesString( String source) throws IOException, UnsupportedEncodingException {
     if (decompressor == null) {
       //not thread safe:
       decoder = new Base64InputStream(null);
       decompressor = new SmilesCompressor();
     }
     byte[] decodeSrc = source.getBytes();
     int decodeLen = decodeSrc.length;
     // Number of four-byte groups, rounded up: 12 input bytes give ((12 - 1) / 4) + 1 = 3.
     int limit32 = decodeLen > 0 ? (((decodeLen - 1) / 4) + 1) : 0;
     int count = 0; //how many characters we have read
     int memCount=0;
     for (int i = 0; i < limit32; i++) {
        count = i * 4;
        int[] chars3;
        byte b1 = decodeSrc[count++];
        byte b2 = decodeSrc[count++];
        byte b3 = decodeSrc[count++];
        byte b4 = decodeSrc[count++];
        chars3 = decoder.decode(b1, b2, b3, b4);
        if (chars3[0] >= 0) {
          decodeSrc[memCount++] = (byte) chars3[0];
        }
        if (chars3[1] >= 0) {
          decodeSrc[memCount++] = (byte) chars3[1];
        }
        if (chars3[2] >= 0) {
          decodeSrc[memCount++] = (byte) chars3[2];
        }
     }
     byte[] tmp=new byte[memCount];
     System.arraycopy(decodeSrc, 0, tmp,0, memCount);
     byte[] decompressedAsBits= decompressor.decompress(tmp);
     return new String(decompressedAsBits,"ASCII");
  }

  /**
   * Scans the buffered string one token per loop turn: NEXTSTATES gives the new state, that
   * state's block consumes its token and moves pos, and continue skips the generic pos++ at the
   * bottom. The loop ends at S_END (whitespace, '{' or the sentinel) or on error; '.' restarts at
   * S_START for a new fragment. Afterwards open branches and ring numbers are rejected. The passes
   * then run in this order: setBondTypes (SMARTS only), parity, the per-atom valence and
   * aromaticity pass, double-bond stereo, aromatic-system correction and the chiral flag.
   */
  boolean readMol0(String smiles, Molecule mol) throws IOException {
    hasAtomWithParity = false;
    upDownInQuery = false;
    mol.setDim(0);

    System.arraycopy(RING_NODE_INDEXES_INI, 0, ringNodeIndexes, 0, RING_NODE_INDEXES_INI.length);
    branchStackPointer = 0;

    int pos = 0;
    char ch;
    int state = S_START;
    atomCount = 0;
    currentAtomIndex = -1;
    fragmentStartIdx = 0;

    int smlen = smiles.length();

    if (smilesBuffer.length < smlen + 1) {
      smilesBuffer = new char[smlen + 16];
    }

    smiles.getChars(0, smlen, smilesBuffer, 0);

    smilesBuffer[smlen] = '\n';

    // These record what came between the previous atom and the next one, so devChiEntry can decide
    // whether the next atom is a neighbour of a pending chiral centre: a branch opened, a branch
    // closed, or a chiral atom directly before.
    boolean branchOpened = false;
    int branchClosed = 0; //1 if branch closed
    int chiralAtomFlag = 0; //1 if chiral

    fieldBeginIndex = 0;

    while ((state >= 0) && (state != S_END)) {
      ch = (pos < smlen) ? smilesBuffer[pos] : '\n';

      if (logger.isLoggable(Level.FINE) && DEBUG_PARSE) {
        logger.fine("char " + ch + " STATE " + state + " currentatomIdx " +
            currentAtomIndex);
      }

      try {
        // A '(' at the very start is either a SMARTS component group or an ordinary branch. The
        // matching ')' is found. If the character after it could not follow a branch end, or ends
        // the molecule, the group raises componentLevel; otherwise a branch is opened with atom 0
        // as its parent. For "(C.C)" the character after ')' is the sentinel, so both atoms get
        // level 1.
        if ((state == S_START) && (ch == '(')) {
          int i;
          int endBracket = -1;
          int bracketCounter = 1;

          for (i = pos + 1; i < smlen; i++) {
            if (smilesBuffer[i] == '(') {
              bracketCounter++;
            } else if (smilesBuffer[i] == ')') {
              bracketCounter--;

              if (bracketCounter == 0) {
                endBracket = i;

                break;
              }
            }
          }
          // Without a matching ')', endBracket becomes 0 and the leading '(' itself is tested,
          // which selects the branch path.
          endBracket++;

          char endCh = (endBracket < smlen) ? smilesBuffer[endBracket] : '\n';
          int nextState = NEXTSTATES[endCh][S_ENDBRANCH];
          if ((nextState == -1) || (nextState == S_END)) {
            componentLevel += nextComponentLevel;
          } else {
            branchStack[branchStackPointer++] = 0;
            branchOpened = true;
          }

          pos++;

          continue;
        }

        // A character code of 128 or more indexes past NEXTSTATES; the catch below turns the
        // resulting exception into a MolFormatException.
        state = NEXTSTATES[ch][state];

        if (state == S_SYMBOL) {
          pos = readSymbolAndAddAtom(pos, ch, mol, smlen);

          // Unbracketed atoms never open a chiral record. They are only offered as neighbours to
          // pending records, after a branch change or right after a chiral atom. Afterwards the
          // pending bond returns to an implicit single bond.
          if (parityCheckAllowed) {
            boolean betw = (branchClosed != 0) || (chiralAtomFlag != 0); //1,if 1 previous branch closed

            if (branchOpened || betw) {
              devChiEntry(branchOpened, betw);
            }
          }

          if (stereo2CheckAllowed && lastBondIsDBSM) {
            finalizeLastDoubleBond(currentAtomIndex);
          }
          chiralAtomFlag = 0;
          branchOpened = false;
          branchClosed = 0;
          currentBondType = MolBond.SINGLE;
          currentBondIsExplicit = false;

          continue;
        }

        // The closing ']' is found with a nesting counter, so brackets inside a SMARTS expression
        // do not end the atom early. readSmartsAtom fills a reused atom slot and returns its
        // aromaticity code for addAtom. addAtom returns the previous atom, which becomes slot 0 of
        // a new chiral record.
        if (state == S_OPENSQUARE) {
          int streamEnd_ = -1;
          int bracketCounter = 1;
          for (int i = pos + 1; i < smlen; i++) {
            if (smilesBuffer[i] == '[') {
              bracketCounter++;
            } else if (smilesBuffer[i] == ']') {
              bracketCounter--;

              if (bracketCounter == 0) {
                streamEnd_ = i;

                break;
              }
            }
          }

          if (streamEnd_ >= 0) {
            isSmartsAtom = true;
            int prevIdx = addAtom(mol, readSmartsAtom(pos + 1, streamEnd_, mol.reuseAtom(0, atomCount), smiles));
            if (parityCheckAllowed) {
              boolean betw = (branchClosed != 0) || (chiralAtomFlag != 0); //1,if 1 previous branch closed

              if (branchOpened || betw) {
                devChiEntry(branchOpened, betw);
              }
              if (thisAtomIsChiral) {
                addChiEntry(prevIdx);
                chiralAtomFlag = 1;
              } else {
                chiralAtomFlag = 0;
              }
            }

            if (stereo2CheckAllowed && lastBondIsDBSM) {
              finalizeLastDoubleBond(currentAtomIndex);
            }
            // pos stays on the ']'; on the next turn S_OPENSQUARE becomes S_CLOSESQUARE and the
            // generic pos++ steps past it.
            pos = streamEnd_;
            branchOpened = false;
            branchClosed = 0;
            currentBondType = MolBond.SINGLE;
            currentBondIsExplicit = false;
          } else {
            throw new MolFormatException("Unmatched square bracket in SMILES/SMARTS string: " + smiles);
          }

          continue;
        }

        // Any ring number, opening or closing, marks the molecule as having a ring for the
        // small-ring cis pass.
        if (state == S_NUMBER) {
          pos = readRingNumber(pos, ch, mol, smlen, smiles);
          currentBondType = MolBond.SINGLE;
          currentBondIsExplicit = false;
          molHasRing = true;
          
          continue;
        }

        // The atom before '(' is pushed so that the atom after the matching ')' bonds back to it.
        if (state == S_BEGINBRANCH) {
          branchStack[branchStackPointer++] = currentAtomIndex;
          branchOpened = true;
          pos++;

          continue;
        }

        // With an empty branch stack a ')' is legal only as the end of a leading component group;
        // it lowers componentLevel and raises nextComponentLevel for the next group.
        if (state == S_ENDBRANCH) {
          if (branchStackPointer == 0) {
            if( componentLevel == 0) { 
               throw new MolFormatException(
                "Unmatched closing branch bracket in SMILES string at character " +
                (pos + 1) + " " + smiles);
            }  else {
                componentLevel -= nextComponentLevel;
                nextComponentLevel++;
                pos++;
            }
          }  else {
            currentAtomIndex = branchStack[--branchStackPointer];
            branchClosed = 1;
            pos++;
          }

          continue;
        }

        // In SMARTS, bond text can be several characters ("!@", "@=", "-,="). The loop below
        // counts them in i, and the branches on i map known combinations to one bond type.
        // Anything else is kept verbatim in queryBondString and the bond becomes an ANY query
        // bond.
        if (state == S_BOND) {
          currentBondType = BOND_TYPE_ARRAY[ch];

          //read to next non-bond char
          int i = 0;
          char nextCh;

          // The '\n' sentinel is not a bond character, so the run ends at the latest at the end of
          // the input.
          do {
            i++;
            nextCh = smilesBuffer[pos + i];
          } while ((pos < smlen) &&
              (nextCh == '!' || nextCh == '-' || nextCh == '=' ||
              nextCh == '#' || nextCh == ':' || nextCh == '~' || nextCh == '/' ||
              nextCh == '\\' || nextCh == '@' || nextCh == '?' || nextCh == ',' ||
              nextCh == ';' || nextCh == '&'));

          //bond string
          if (ch == '!') { // SMARTS BOND !-
            // "!@" means a non-ring bond and "!@x" a non-ring bond of type x. Other negations, and
            // "!@" followed by '/' or '\\', are kept as query text.
            if ((i == 2) && (smilesBuffer[pos + 1] == '@')) { // !@
              currentBondType = MolBond.TOPOLOGY_CHAIN;
            } else if ((i == 3) && (smilesBuffer[pos + 1] == '@')) {
              // !@?
              char ch2;
              int b3;

              if ((((b3 = BOND_TYPE_ARRAY[ch2 = smilesBuffer[pos + 2]]) < 0) ||
                  (ch2 == '\\') || (ch2 == '/'))) {
                queryBondString = new String(smilesBuffer, pos, i);
              } else {
                currentBondType = b3 | MolBond.TOPOLOGY_CHAIN;
              }
            } else {
              queryBondString = new String(smilesBuffer, pos, i);
            }

            currentBondIsExplicit = true;
            querySmarts = true;
          } else if (i == 1) {
            // With stereo parsing on, checkUpDownBond registers '/' or '\\' as a modifier and the
            // bond counts as implicit, so aromatic perception still treats it as unwritten; other
            // characters become explicit. A single character outside SINGLE..AROMATIC, such as
            // '~', forces SMARTS mode.
            if (ch == '@') { //ring bond
              currentBondType = MolBond.TOPOLOGY_RING;
              querySmarts = true;
              currentBondIsExplicit = true;
            } else if (stereo2CheckAllowed) {
              lastBondIsDBSM = checkUpDownBond(ch,
                  doubleBondStereoModifiers, smilesBuffer,
                  pos);
              currentBondIsExplicit = !lastBondIsDBSM;
            }else {
               currentBondIsExplicit = true;
            }
            if ((currentBondType < MolBond.SINGLE) || (currentBondType > MolBond.AROMATIC)) {
              querySmarts = true;
            }
          } else if (i == 2) {
            int b2;
            char ch2;

            // Two-character forms: '@' followed by a bond character is a ring bond of that type,
            // and "=@" or "#@" adds the ring flag to the type. "/?" or "\\?" registers an
            // unspecified up/down modifier. Everything else becomes query text.
            if ((ch == '@') &&
                ((b2 = BOND_TYPE_ARRAY[ch2 = smilesBuffer[pos + 1]]) >= 0)) {
              if (stereo2CheckAllowed) {
                lastBondIsDBSM = checkUpDownBond(ch2,
                    doubleBondStereoModifiers, smilesBuffer,
                    pos);
              }
              currentBondType = b2 | MolBond.TOPOLOGY_RING;
            } else if ((currentBondType > MolBond.SINGLE) &&
                (smilesBuffer[pos + 1] == '@')) {
              currentBondType = currentBondType | MolBond.TOPOLOGY_RING;
            } else if ((currentBondType == MolBond.SINGLE) &&
                (smilesBuffer[pos + 1] == '?')) { // -?
              if (stereo2CheckAllowed) {
                lastBondIsDBSM = checkUpDownBond(ch,
                     doubleBondStereoModifiers, smilesBuffer, pos);
              }
            } else { //different bond string
              queryBondString = new String(smilesBuffer, pos, i);
            }

            currentBondIsExplicit = true;
            querySmarts = true;
          } else if (i == 3) {
            // Three-character "x,y" pairs of single, double and aromatic map to the combined
            // types, so "-,=" and "=,-" both give SINGLE_OR_DOUBLE. When one side is '/' or '\\'
            // it is still registered as an up/down modifier.
            if (smilesBuffer[pos + 1] == ',') {
              char ch2;
              int b3 = BOND_TYPE_ARRAY[ch2 = smilesBuffer[pos + 2]];

              if ((currentBondType == MolBond.SINGLE) && (b3 == MolBond.DOUBLE)) {
                if (stereo2CheckAllowed) {
                  lastBondIsDBSM = checkUpDownBond(ch,
                      doubleBondStereoModifiers, smilesBuffer, pos);
                }
                currentBondType = MolBond.SINGLE_OR_DOUBLE;
              } else if ((currentBondType == MolBond.DOUBLE) && (b3 == MolBond.SINGLE)) {
                if (stereo2CheckAllowed) {
                  lastBondIsDBSM = checkUpDownBond(ch2,
                      doubleBondStereoModifiers, smilesBuffer, pos);
                }
                currentBondType = MolBond.SINGLE_OR_DOUBLE;
              } else if ((currentBondType == MolBond.SINGLE) && (b3 == MolBond.AROMATIC)) {
                if (stereo2CheckAllowed) {
                  lastBondIsDBSM = checkUpDownBond(ch,
                      doubleBondStereoModifiers, smilesBuffer, pos);
                }
                currentBondType = MolBond.SINGLE_OR_AROMATIC;
              } else if ((currentBondType == MolBond.AROMATIC) && (b3 == MolBond.SINGLE)) {
                if (stereo2CheckAllowed) {
                  lastBondIsDBSM = checkUpDownBond(ch2,
                      doubleBondStereoModifiers, smilesBuffer, pos);
                }
                currentBondType = MolBond.SINGLE_OR_AROMATIC;
              } else if (((currentBondType == MolBond.DOUBLE) && (b3 == MolBond.AROMATIC)) ||
                  ((currentBondType == MolBond.AROMATIC) && (b3 == MolBond.DOUBLE))) {
                currentBondType = MolBond.DOUBLE_OR_AROMATIC;
              } else {
                queryBondString = new String(smilesBuffer, pos, i);
              }
            } else {
              queryBondString = new String(smilesBuffer, pos, i);
            }
            currentBondIsExplicit = true;
            querySmarts = true;
          } else {
            queryBondString = new String(smilesBuffer, pos, i);
            querySmarts = true;
          }

          pos += i;

          // Query text containing '/' or '\\' still records a modifier (2 for '/', 0 for '\\'), so
          // setupQueryStringsForCT can rebuild its cis/trans meaning later.
          if (queryBondString != null) {
            int stereo2Flag = checkUpDownBondInQueryString(queryBondString);
            if( stereo2Flag != -1) { //it has up/down bond
              upDownInQuery |= true;
              int[] nextDbStereo = { currentAtomIndex, -1, stereo2Flag };

              doubleBondStereoModifiers[nextStereo2Modifier++] = nextDbStereo;
              lastBondIsDBSM = true;
            }
            currentBondType = MolBond.ANY;
          }

          // bondPosition is the last character of the bond text. addAtom and readRingNumber store
          // the new bond index there and, for query text, at each earlier character back to its
          // start.
          bondPosition = pos - 1;

          continue;
        }

        // Dots before the first atom are skipped. Otherwise a string without atoms is an error
        // unless it is all whitespace, which yields an empty molecule.
        if (state == S_END) {
          if (atomCount == 0) {
            if (ch == '.') { //ignore.
              pos++;
              state = S_START;
              fragmentStartIdx = currentAtomIndex;

              continue;
            }
            int chars = 0;
            for (int i = 0; i < smiles.length(); i++) {
              char sc = smiles.charAt(i);
              if (!((sc == ' ') || (sc == '\t') || (sc == '\r') ||
                  (sc == '\n'))) {
                chars++;
              }
            }

            if (chars != 0) {
              throw new MolFormatException("SMILES string contains no atoms");
            }
          }

          // A '.' starts a new fragment: currentAtomIndex -1 keeps the next atom unbonded, and
          // fragmentStartIdx tells addChiEntry whether a chiral atom has a preceding neighbour.
          if (ch == '.') {
            pos++;
            state = S_START;
            fragmentStartIdx = currentAtomIndex + 1;
            currentAtomIndex = -1; //will be a new molecule

            continue;
          }
          // A space or tab ends the SMILES part; its position is kept so readMol can read what
          // follows. The state stays S_END, so the loop ends.
          if (( ch == ' ') || (ch == '\t')) {
            fieldBeginIndex = pos; 
          }

          continue;
        }

        // The reported character position is 1-based.
        if (state == -1) {
          throw new MolFormatException("Error parsing SMILES string '" + smiles + "' at character " + (pos + 1) + " ('" + ch + "')");
        } else {
          pos++;
        }
      } catch (IndexOutOfBoundsException ex) {
        throw new MolFormatException("Error parsing SMILES string '" + smiles + "' at character " + pos + " ('" + ch + "')");
      }
    } //while

    // An unclosed '(' or a ring number opened but never closed makes the string invalid.
    if ((state >= S_START) && (branchStackPointer > 0)) {
      throw new MolFormatException("Unmatched brackets in SMILES string " + smiles);
    }

    for (int i = 0; (state >= S_START) && (i < 100); i++) {
      if (ringNodeIndexes[i] != -1) {
        throw new MolFormatException("Unmatched ring closure number " + i +
            " in SMILES string " + smiles);
      }
    }
    mol.endReuse(atomCount);
    if (querySmarts) {
      //collect the ring bonds of the SSSR
      BondTable bondTable = mol.getBondTable();
      BitSet aromaticBonds = new BitSet();
      Gearch rp = mol.smol().gearch();
      int numOfRing = rp.getSSSRCount();
      int numOfAtInThisRing;
      int currentBond;

      for (int i = 0; i < numOfRing; i++) {
        numOfAtInThisRing = rp.getSSSRAtomCount(i);

        for (int j = 0; j < numOfAtInThisRing; j++) {
          currentBond = bondTable.getBondIndex(rp.getSSSRAtom(i, j),
              rp.getSSSRAtom(i, (j + 1) % numOfAtInThisRing));
          aromaticBonds.set(currentBond);
        }
      }
      // setBondTypes uses the ring bonds to keep implicit bonds inside aromatic rings aromatic and
      // to widen other implicit bonds between aromatic or any atoms to single-or-aromatic.
      setBondTypes(mol, aromaticBonds, atomFlags, explicitBond);
    }

    if (parityCheckAllowed) {
      paritySmi2Mol(mol,smiles);
    }    

    // Per-atom pass. In plain SMILES, bracket atoms get radical or valence settings that keep the
    // written hydrogen count. In SMARTS, atoms that are not query expressions get a derived
    // aromaticity query.
    for (int i = 0; i < mol.getAtomCount(); i++) {
      MolAtom atom = mol.getAtom(i);
      int atno = atom.getAtno();
      boolean queryAtom = (atom.getQuerystr() != null) || (atno == MolAtom.NOTLIST);
      
      boolean isSmartsAtom = (atomFlags[i] & SMARTSATOM_MASK) != 0;
      if (!isSmartsAtom) {
        atom.setFlags(65536, 65536);
      } else {
        atom.setFlags(65536, 65536);
        if (!querySmarts) {
          int hc = atom.getImplicitHcount();
          int vProp = atom.getValence();

          if (atno == 1) {
            atom.setFlags(65536, 65536);
          }

          // For a bracket atom with a valence, written hydrogens, a charge or a noble-gas element,
          // radicalNumber is tried first; a non-zero result makes the atom a radical. Otherwise
          // valenceCheck recomputes the hydrogens from zero; if the result differs from the
          // written count, the valence property is stored and the written count is restored.
          // Aromatic B, C, N and P skip the valence property.
          if ((vProp != 0) || (hc != 0) || (atom.getCharge() != 0) ||
              PeriodicSystem.isNobleGas(atom.getAtno())) {
            int radicalNumber;
            if ((radicalNumber = radicalNumber(atom)) != 0) {
              atom.setRadical(radicalNumber);
            } else {
              atom.setImplicitHcount(0);
              atom.valenceCheck();

              if (hc != atom.getImplicitHcount()) {
                if (((atno > 4) && (atno < 8)) || (atno == 15)) {
                  if ((atomFlags[i] & AROM_MASK) != QAROMATIC) {
                    atom.setValenceProp(vProp);
                  }
                } else {
                  atom.setValenceProp(vProp);
                }
                atom.setImplicitHcount(hc);
              }
            }
          } else { //it's a 'special' atom
            // Bracket atoms without those features, such as [C], keep the count already set on
            // them (zero when none is written); if valenceCheck changes it, the valence property
            // is set so the written count holds.
            atom.valenceCheck();
            if (hc != atom.getImplicitHcount()) {
              atom.setValenceProp(vProp);
              atom.setImplicitHcount(hc);
            }
          }
        }
      }

      // Lowercase atoms with an aromatic bond leave aromaticity to the bond; lowercase atoms
      // without one keep an aromatic query. In SMARTS mode a rough free valence vProp is estimated
      // to decide whether the atom can be aromatic at all.
      if (!queryAtom) {
        if (((atomFlags[i] & AROM_MASK) == QAROMATIC) &&
            hasAromaticBond(atom)) {
          atom.setQueryAromaticity(0);
        } else if (((atomFlags[i] & AROM_MASK) == QAROMATIC) &&
            !hasAromaticBond(atom)) {
          atom.setQueryAromaticity(QAROMATIC);
        } else if (querySmarts) {
          // vProp = |first oxidation state| (4 when none is listed) - bc / 2 - charge, plus one
          // for N, O and S; e.g. 4 - 6 / 2 - 0 = 1 for a bc of 6.
          int oxst = 4;
          if (MolAtom.numoxstatesOf(
              atno == MolAtom.NOTLIST ? MolAtom.LIST : atno) > 0) {
            oxst = Math.abs(MolAtom.oxstateOf(atno, 0));
          }
          int bc = atom.twicesumbonds(true, false) + getQueryBondCount(atom);
          int chg = atom.getCharge();
          
          int vProp = oxst - (bc / 2) - chg;
          
          if ((atno == 7) || (atno == 8) || (atno == 16)) {
            vProp++;
          }

          // A low estimate is replaced from the D or X query property when one is set: D = 2 gives
          // 4, and X = 4 on an atom with two bonds gives (4 - 2) * 2.5 = 5.
          if (vProp < 3) {
            int tmp = atom.getQPropAsInt("D");

            if (tmp >= 0) {
              vProp = tmp * 2;
            } else {
              tmp = atom.getQPropAsInt("X");

              if (tmp >= 0) {
                vProp = (int) ((tmp - atom.getBondCount()) * 2.5);
              }
            }
          }

          // Atoms with enough free valence that are not any-atoms, MolAtom.HETERO, negated lists
          // or halogens are marked aliphatic, and so are carbons with valence 2 and a double bond.
          // Atoms that may be either lose the aromaticity query, as do aliphatic-marked atoms with
          // low valence and no aromatic bond.
          int qar = atom.getQueryAromaticity();

          //not aromatic
          if ((qar == 0) && !hasAromaticBond(atom) &&
              (((vProp > 2) && (atno != ANYATOM) && (atno != MolAtom.HETERO) &&
              (atno != MolAtom.NOTLIST) && !isHalogen(atno, atom)) ||
               (atno == 6 && canBeAromC(atom, vProp)))  
            ) {
            atom.setQueryAromaticity(QALIPHATIC);
          } else if (qar == QAROMALIPH) {
            atom.setQueryAromaticity(0);
          } else if ((atno != ANYATOM) && (qar == QALIPHATIC) &&
              !hasAromaticBond(atom)) {
            if (vProp < 3) {
              atom.setQueryAromaticity(0);
            }
          }
        }
      } else if (isHalogen(atno, atom)) {
        atom.setQueryAromaticity(0);
      }

      atom.valenceCheck();
    }

    // finalizeDoubleBondStereo turns the recorded modifiers into cis/trans flags and clears the
    // flags of double bonds that cannot carry them.
    if (doubleBondFixes) {
      finalizeDoubleBondStereo(mol);
    }
    if (fixSmallRingCIS_AromBond) {
      correctAromaticSystems(mol, atomFlags, querySmarts, explicitBond);
    }
    // Up/down markers found inside SMARTS query bond text are rebuilt by SmilesImportX with the
    // character-to-bond map.
    if (upDownInQuery) {
      if (logger.isLoggable(Level.FINER) && DEBUG_SETUPQUERYSTR) {
        logger.finer("setupQueryStringsForCT init");
      }
      setupQueryStringsForCT(mol, smiles, smilesBondIndex);
    }
    //parity post-process
    if (hasAtomWithParity) {
      // A chiral centre with more than four bonds only produces a warning on standard error.
      setChiralFlag(mol);
      if (hasNotSupportedChirality(chiralNeighbours, mol)){
          System.err.println("Not supported chirality type in SMILES: "+smiles);
      }
    }
    return true;
  }

  /**
   * Sets absolute stereo as soon as one atom's chirality masked with 0x18 equals 8 or 16 (R or S
   * per the comment); the loop stops at the first such atom. Returns whether one was found.
   */
  boolean setChiralFlag(MoleculeGraph molstr) {
    int chi;
    boolean isAbs = false;
    for (int i = 0, atomCount = molstr.getAtomCount();
         i < atomCount && !isAbs; i++) {
      chi = molstr.getChirality(i) & 0x18;
      isAbs |= ((chi == 8) || (chi == 16));
    }

    if (isAbs) { // at least one atom is R or S
      molstr.setAbsStereo(isAbs);
    }
    return isAbs;
  }
  
  /**
   * For each ring of fewer than 8 atoms in the smallest set of smallest rings, walks consecutive
   * atoms a, b, c, d. A double ring bond b=c whose ring neighbours a-b and c-d are not double gets
   * stereo flag 128 with a and d as its reference atoms. In a ring 0..5 with 1=2 double and 0-1,
   * 2-3 single, the triple (bond 1-2, atom 0, atom 3) is stored. All triples are collected first
   * and applied afterwards.
   */
  public static void fixCisInSmallRings(MoleculeGraph mol) {
      Gearch rp = mol.smol().gearch();
      BondTable bondTable = mol.getBondTable();
      int[] toFix = new int[mol.getBondCount()*3];
      int count = 0;
      //put to toFix the bond id, atom1id, atom2id
      for(int i = rp.getSSSRCount()-1; i >= 0; i--) {
          int n = rp.getSSSRAtomCount(i);
          if (n < 8) { //do nothing in big rings
              for(int j = 0; j < n; j++ ) {
                  int atm1 = rp.getSSSRAtom(i, (j+1)%n);
                  int atm2 = rp.getSSSRAtom(i, (j+2)%n);
                  int bondId = bondTable.getBondIndex(atm1, atm2);
                  MolBond bondInRing = mol.getBond(bondId);
                  if (bondInRing.getType() == MolBond.DOUBLE) { //it's double, check neighbouring ring bonds
                      int atm3 = rp.getSSSRAtom(i, j);
                      MolBond ext1 = mol.getBond(bondTable.getBondIndex(atm3, atm1));
                      int atm4 = rp.getSSSRAtom(i, (j+3)%n);
                      MolBond ext2 = mol.getBond(bondTable.getBondIndex(atm2, atm4));
                      if ((ext1.getType() != MolBond.DOUBLE) && (ext2.getType() != MolBond.DOUBLE)) { //neither neighbour is double, fix is needed
                          toFix[count++] = bondId;
                          toFix[count++] = atm3;
                          toFix[count++] = atm4;                  
                      }
                  }
              }           
          }
      }
      for(int i = 0; i<count/3; i++) {
          MolBond bond = mol.getBond(toFix[i*3]);
          int atm3 = toFix[i*3+1]; 
          int atm4 = toFix[i*3+2]; 
          bond.setStereo2Flags(mol.getAtom(atm3), mol.getAtom(atm4), 128);
      }      
  }

  /**
   * Reads an unbracketed symbol and returns the position after it. Cl and Br are the only
   * two-letter symbols, found by packing two characters as (first << 7) + second: ('C' << 7) + 'l'
   * = 8576 + 108 = 8684. Single letters come from ATNO_ARRAY, lowercase ones being aromatic. 'A',
   * 'a' and '*' give ANYATOM marked aliphatic, aromatic or either.
   */
  private int readSymbolAndAddAtom(int pos, char ch, Molecule molecule, int smlen)
      throws IOException {
    int aromatic = 0;
    int atno;
    // On the last character there is no second letter, so 0 skips the two-letter checks.
    int symbolCode = pos < smlen - 1 ? ((ch << 7) + smilesBuffer[pos + 1]) : 0;

    if (symbolCode == 8684) { // Cl
      atno = 17;
      pos += 2;
    } else if (symbolCode == 8562) { // Br
      atno = 35;
      pos += 2;
    } else if ((atno = ATNO_ARRAY[(int) ch]) != 0) {
      aromatic = IS_AROMATIC[(int) ch] ? QAROMATIC : 0;
      pos++;
    } else if (ch == 'A') {
      atno = ANYATOM;
      aromatic = QALIPHATIC;
      querySmarts = true;
      pos++;
    } else if (ch == 'a') {
      atno = ANYATOM;
      aromatic = QAROMATIC;
      querySmarts = true;
      pos++;
    } else {
      if (ch != '*') {
        throw new MolFormatException("Unrecognized element type \"" + ch + "\"");
      }
      atno = ANYATOM;
      aromatic = QAROMALIPH;
      pos++;
    }

    molecule.reuseAtom(atno, atomCount);

    //set query component level
    if( componentLevel > 0 ) {
       molecule.getAtom(atomCount).setQProp("c", componentLevel);
    }

    // Only SMARTS any-atoms carry the aromaticity as a query here; addAtom stores every atom's
    // code in atomFlags.
    if (atno == ANYATOM && aromatic > 0 && querySmarts) {
      molecule.getAtom(atomCount).setQueryAromaticity(aromatic);
    }

    addAtom(molecule, aromatic);
    return pos;
  }

  /**
   * Handles a ring digit or '%nn' ("%12" gives 10 * 1 + 2 = 12). If the number is open on another
   * atom, the ring bond is made now; otherwise the number is opened on the current atom together
   * with the bond written before it. Both paths keep the chiral records and up/down modifiers in
   * step with the closure.
   */
  private int readRingNumber(int pos, char c, Molecule mol, int length, String smiles) throws IOException {
    int ringNo;

    if (c == '%') {
      ringNo = (((10 * (smilesBuffer[pos + 1] - '0')) + smilesBuffer[pos + 2]) -
          '0');
      pos += 3;
    } else {
      ringNo = c - '0';
      pos++;
    }

    // A number already open on the same atom goes to the opening branch again.
    boolean toNeighbour = ringNodeIndexes[ringNo] == currentAtomIndex;
    if ((ringNodeIndexes[ringNo] != -1) && !toNeighbour) {
      int atom1Idx = ringNodeIndexes[ringNo];
      int atom2Idx = currentAtomIndex;
      MolAtom atom1 = mol.getAtom(atom1Idx);
      MolAtom atom2 = mol.getAtom(atom2Idx);
      // Closing onto an atom already bonded to the opener would make a second bond between the
      // pair, so it is rejected.
      if (isBoundTo(atom1, atom2)){
        throw new MolFormatException("Ring (" + ringNo + ") formed from two" + " neighboring atoms at smiles " + smiles);
      }
      // Bond type priority: a bond written at the closing digit, then one written at the opening
      // digit with its query text, then aromatic when both atoms are lowercase, else the implicit
      // single. In "C=1CCCC1" the closure takes the '=' stored at the opening.
      int bondType = currentBondType;
      if (currentBondIsExplicit) {
        bondType = currentBondType;
      } else if (ringBondIsExplicit[ringNo]) {
        bondType = ringBonds[ringNo];
        queryBondString = queryBondStrings[ringNo];
        queryBondStrings[ringNo] = null;
      } else if (((atomFlags[atom1Idx] & AROM_MASK) == QAROMATIC) &&
          ((atomFlags[atom2Idx] & AROM_MASK) == QAROMATIC)) {
        atom1.setQueryAromaticity(0);
        atom2.setQueryAromaticity(0);
        bondType = MolBond.AROMATIC;
      }
      currentBondIsExplicit = currentBondIsExplicit || ringBondIsExplicit[ringNo];
      MolBond ringBond = null;
      // A pending up/down modifier or query text yields a QueryBond; with query text alone its
      // type is 0 and the text decides.
      if ((queryBondString != null) || possibleQueryBond) {
        bondType = possibleQueryBond ? bondType : 0;
        ringBond = new QueryBond(atom1, atom2, bondType);
        ((QueryBond) ringBond).setQuerystr(queryBondString);
      } else {
        ringBond = new MolBond(atom1, atom2, bondType);
      }

      mol.add(ringBond);

      // Explicit closures are recorded in explicitBond, created here if needed, and in
      // smilesBondIndex at each character of the bond text.
      if (currentBondIsExplicit || possibleQueryBond) {
        int curBondIdx = mol.getBondCount() - 1;

        if (explicitBond == null) {
          explicitBond = new BitSet();
        }
        explicitBond.set(curBondIdx);
        if (smilesBondIndex != null) {
          if (queryBondString != null) {
            for (int i = 0; i < queryBondString.length(); i++) {
              smilesBondIndex[bondPosition - i] = curBondIdx;
            }
          } else {
            smilesBondIndex[bondPosition] = curBondIdx;
          }
        }
      }
      if (queryBondString != null) {
        queryBondString = null;
      }
      possibleQueryBond = false;
      /*******************/
      //PARITY STUFF
      /*******************/
      if (parityCheckAllowed) {
        // The opener's chiral record held -ringNo as a placeholder; it is replaced by the closing
        // atom, and the record becomes ready once all its slots are filled. Then the closing atom,
        // if it is a pending centre, takes the opener as its next neighbour.
        for (int na = 0; na < nextChiralCenter; na++) {
          int[] nextChi = chiralNeighbours[na];

          if (nextChi[4] == atom1Idx) {
            for (int i = 0; i < nextChi[7]; i++) {
              if (nextChi[i] == (-ringNo)) {
                nextChi[i] = atom2Idx;
                break;
              }
            }
            if (nextChi[7] >= nextChi[6]) {
              nextChi[5] |= CHI_READY;
            }

            break;
          }
        }

        for (int na = nextChiralCenter - 1; na >= 0; na--) {
          if (((chiralNeighbours[na][5] & CHI_READY) != 0) ||
              (chiralNeighbours[na][4] != atom2Idx)) {
            continue;
          }

          int[] nextChi = chiralNeighbours[na];

          nextChi[nextChi[7]++] = atom1Idx;

          if (nextChi[7] >= nextChi[6]) {
            nextChi[5] |= CHI_READY;

            break;
          }
        }
      }
      //**************************//
      //  END OF PARITY STUFF     //
      //**************************//
      if (stereo2CheckAllowed && (bondType == MolBond.DOUBLE)) {
          // A double ring-closure bond adds 0x80 to the first modifier touching either ring atom;
          // finalizeDoubleBondStereo reads it as beginAtt.
          int doubleBond = -1;
          for (int j = 0; j < nextStereo2Modifier; j++) {
            int[] db = doubleBondStereoModifiers[j];
            int d0 = db[0];
            int d1 = db[1];
            if (d0 == atom1Idx || d1 == atom1Idx || d0 == atom2Idx ||
                d1 == atom2Idx) {
              doubleBond = j;
              break;
            }
          }
          if (doubleBond !=  -1) {
            doubleBondStereoModifiers[doubleBond][2] |= 0x80;
          }
      }

      // Frees the number for reuse by a later ring.
      ringNodeIndexes[ringNo] = -1;
      ringBondIsExplicit[ringNo] = false;

      // If no up/down bond was written at the closing digit, a modifier waiting on this ring
      // number (value 8) gets the current atom as its end. If one was written, the newest modifier
      // ends at the opening atom and also gets 0x20.
      if (stereo2CheckAllowed) {
        if (!lastBondIsDBSM) { // begin or end STEREO2 substituent
          int[] nextDbStereo = null;
          int dbmPos = -1;
          for (int edbsm = 0; edbsm < nextStereo2Modifier; edbsm++) {
            nextDbStereo = doubleBondStereoModifiers[edbsm];
            if ( ( (nextDbStereo[2] & 8) != 0) &&
                (nextDbStereo[1] == ringNo)) {
              dbmPos = edbsm;
              break;
            }
          }
          if (dbmPos != -1) {
            nextDbStereo[1] = currentAtomIndex;
            nextDbStereo[2] |= 1;
            nextDbStereo[2] |= 0x40;
          }
        } else {
          int dbmPos = nextStereo2Modifier - 1;
          int[] nextDbStereo = doubleBondStereoModifiers[dbmPos];

          nextDbStereo[1] = atom1Idx;
          nextDbStereo[2] |= 1;
          nextDbStereo[2] |= 0x20;
          nextDbStereo[2] |= 0x40;
          lastBondIsDBSM = false;
        }
      }
      //END OF STEREO2 STUFF     //
      //**************************//

    } else {
      // Opening: the current atom, the bond type and a copy of any query text are kept for the
      // closure. A pending chiral record of this atom with free slots gets -ringNo, and a
      // preceding '/' or '\\' puts the ring number into its modifier's end field, marked with 8,
      // until the ring closes.
      ringNodeIndexes[ringNo] = currentAtomIndex;
      ringBonds[ringNo] = currentBondType;
      queryBondStrings[ringNo] =
          (queryBondString != null) ? new String(queryBondString) : null;
      ringBondIsExplicit[ringNo] = currentBondIsExplicit;
      if (parityCheckAllowed && (nextChiralCenter > 0)) {
        for (int na = nextChiralCenter - 1; na >= 0; na--) {
          int[] nextChi = chiralNeighbours[na];

          if ((nextChi[4] == currentAtomIndex) && (nextChi[7] < nextChi[6])) {
            //neighbour stored as negative ring number until closure
            nextChi[nextChi[7]++] = -ringNo;

            break;
          }
        }
      }
      if (stereo2CheckAllowed && lastBondIsDBSM) {
        int dbmPos = nextStereo2Modifier - 1;
        int[] nextDbStereo = doubleBondStereoModifiers[dbmPos];
        nextDbStereo[1] = ringNo;
        nextDbStereo[2] |= 8;
        lastBondIsDBSM = false;
      } //if
    }

    return pos;
  }
  
  /**
   * True when atom2 is among atom1's ligands.
   */
  static boolean isBoundTo(MolAtom atom1, MolAtom atom2) {
    for (int nb = atom1.getBondCount() - 1; nb >= 0; nb--) {
        if (atom1.getLigand(nb) == atom2) {
            return true;
        }
    }
    return false;  
  }

  /**
   * Handles aromatic bonds that were inferred between atoms which each have three aromatic bonds,
   * as at a ring junction. Such a bond, unless it lies in a smallest-set ring made only of
   * lowercase atoms, becomes single, or single-or-aromatic in SMARTS. For c1ccccc1c2ccccc2 the
   * bond joining the rings links two such atoms and lies in no ring, so it becomes single. Ring
   * data is computed only on the first candidate bond.
   */
  private static void correctAromaticSystems(Molecule mol, int[] atomFlags, boolean querySmarts, BitSet explicitBond) {
    boolean[] aromaticRingIds = null;
    boolean bc3sExist = false;
    int bcc = mol.getBondCount();

    for (int b = 0; b < bcc; b++) {
      MolBond bond = mol.getBond(b);
      if (!explicitBond.get(b) && (bond.getType() == MolBond.AROMATIC)) {
        boolean bc3At1 = isAromBondCount3(bond.getAtom1());
        MolAtom at2 = bond.getAtom2();
        boolean bc3At2 = bc3At1 ? isAromBondCount3(at2) : false;

        if (bc3At1 && bc3At2) {
          if (!bc3sExist) {
            bc3sExist = true;
            aromaticRingIds = new boolean[bcc];
            BondTable bondTable = mol.getBondTable();
            findAromRings(mol.smol(), bondTable, atomFlags, aromaticRingIds);
          }

          if (!aromaticRingIds[b]) {
            if (querySmarts) {
              bond.setFlags(MolBond.SINGLE_OR_AROMATIC, MolBond.TYPE_MASK);
            } else {
              bond.setFlags(MolBond.SINGLE, MolBond.TYPE_MASK);
            }
          }
        }
      }
    }
  }

  /**
   * Marks every bond of each smallest-set ring whose atoms all carry QAROMATIC in atomFlags; rings
   * with any other atom leave their bonds unmarked. Always returns true.
   */
  private static boolean findAromRings(Smolecule mol, BondTable bondTable, int[] atomFlags, boolean[] aromaticRingIds) {
    Gearch rp = mol.gearch();
    int numOfRing = rp.getSSSRCount();
    int numOfAtInThisRing;
    int currentBond;

    for (int i = 0; i < numOfRing; i++) { //ring cycle
      numOfAtInThisRing = rp.getSSSRAtomCount(i);

      int ar = 0;

      for (int j = 0; j < numOfAtInThisRing; j++) { //atom cycle
        if ((atomFlags[rp.getSSSRAtom(i, j)] & AROM_MASK) == QAROMATIC) {
          ar++;
        }
      }

      if (ar == numOfAtInThisRing) {
        for (int j = 0; j < numOfAtInThisRing; j++) { //atom cycle
          currentBond = bondTable.getBondIndex(rp.getSSSRAtom(i, j),
              rp.getSSSRAtom(i, (j + 1) % numOfAtInThisRing));
          aromaticRingIds[currentBond] = true;
        }
      }
    }

    return true;
  }

  /**
   * True only for an atom with exactly three bonds, all aromatic.
   */
  private static boolean isAromBondCount3(MolAtom atom) {
    if (atom.getBondCount() != 3) {
      return false;
    }

    for (int i = 0; i < 3; i++) {
      if (atom.getBond(i).getType() != MolBond.AROMATIC) {
        return false;
      }
    }

    return true;
  }

  private static boolean hasAromaticBond(MolAtom atom) {
    for (int i = 0; i < atom.getBondCount(); i++) {
      if (atom.getBond(i).getType() == MolBond.AROMATIC) {
        return true;
      }
    }

    return false;
  }
  
  /**
   * True when the estimated valence is exactly 2 and the atom has a double bond; readMol0 then
   * marks such a carbon aliphatic.
   */
  private static boolean canBeAromC( MolAtom atom, int valence) {
      if (valence != 2) {
          return false;
      }
      for (int i = 0; i < atom.getBondCount(); i++) {
          if (atom.getBond(i).getType() == MolBond.DOUBLE) {
              return true;
          }
      }
      return false;
  }

  //Callback interface
  public Object callback(String call, Object par) {
    // "readSmiles" parses the argument into a new Molecule, returning null at end of input or on a
    // read error. "readSmartsAtom" parses a bracketed expression such as "[C,N]" into a new atom
    // and throws IllegalArgumentException on failure. Any other call returns null.
    if (call.equals("readSmiles")) {
      Molecule mol = new Molecule();

      try {
        if (!readMol( (String) par, mol)) {
          return null;
        }
      } catch (IOException ex) {
        return null;
      }

      return mol;
    }
    if (call.equals("readSmartsAtom")) {
      String sma = (String) par;
      MolAtom at = new MolAtom(6);
      if (readSmartsAtom(sma, at)) {
        return at;
      }
        throw new IllegalArgumentException("Cannot read SMARTS string \"" + sma + "\"");      
    }
    return null;
  }
  
  /**
   * Registers the atom just placed at index atomCount: stores its aromaticity code and bracket bit
   * in atomFlags and, unless it starts a fragment, bonds it to the current atom with the pending
   * bond type or query text, then clears that pending state. The new atom becomes current, and the
   * previous current index is returned (-1 at a fragment start).
   */
  private int addAtom(Molecule molecule, int aromFlag) {
    int prevIdx = currentAtomIndex; //give back the previous atom
    final int atomIdx = atomCount;

    atomCount++;

    // Grows by 256 past the needed index: index 1024 in an array of 1024 gives 1280 slots.
    if (atomFlags.length < atomIdx + 1) {
      int[] tmp = new int[atomIdx + 256];
      System.arraycopy(atomFlags, 0, tmp, 0, atomFlags.length);
      atomFlags = tmp;
    }
    int flag = 0 | aromFlag;
    flag |= (isSmartsAtom ? SMARTSATOM_MASK : 0);
    atomFlags[atomIdx] = flag;
    isSmartsAtom = false;
    
    if (currentAtomIndex >= 0) { // add bond if
      // Chain double bonds carry both cis/trans bits. In plain SMILES, an unwritten bond between
      // two lowercase atoms becomes aromatic, and the aromaticity then lives on the bond rather
      // than as a query on the atoms.
      int bondType = currentBondType;
      MolAtom atom1 = molecule.getAtom(atomIdx);
      MolAtom atom2 = molecule.getAtom(currentAtomIndex);

      // Every chain double bond gets both cis/trans bits on top of its type.
      if (bondType == MolBond.DOUBLE) { //modifiers
        bondType |= MolBond.CIS | MolBond.TRANS;
      } else if (!querySmarts && (bondType == MolBond.SINGLE) && !currentBondIsExplicit &&
                 (aromFlag == QAROMATIC) &&
                 ((atomFlags[currentAtomIndex] & AROM_MASK) == QAROMATIC)) {
        bondType = MolBond.AROMATIC;
        atom1.setQueryAromaticity(0);
        atom2.setQueryAromaticity(0);
      }
      MolBond chemBond;
      // Query text or a pending up/down bond gives a QueryBond; for the up/down case the written
      // type is copied into its flags.
      if ((queryBondString != null) || possibleQueryBond) {
        chemBond = new QueryBond(atom2, atom1, queryBondString);
        if( possibleQueryBond) {
           chemBond.setFlags( bondType, 3087);
        }
      } else {
        chemBond = new MolBond(atom2, atom1, bondType);
      }

      molecule.add(chemBond);

      // Explicit bonds are recorded here only in SMARTS mode. An explicit ':' between atoms that
      // are not query expressions then gives each uppercase end query aromaticity 2, the value of
      // QALIPHATIC.
      if ( (currentBondIsExplicit || possibleQueryBond) && querySmarts) {
        int bondIdx = molecule.indexOf(chemBond);

        explicitBond.set(bondIdx);
        if (smilesBondIndex != null) {
          if (queryBondString != null) {
            for (int i = 0; i < queryBondString.length(); i++) {
              smilesBondIndex[bondPosition - i] = bondIdx;
            }
          } else {
            smilesBondIndex[bondPosition] = bondIdx;
          }
        }

        if (((atom1.getQuerystr() == null) && (atom2.getQuerystr() == null)) &&
            (bondType == MolBond.AROMATIC)) {
          if (((atomFlags[atomIdx] & AROM_MASK) == 0)) {
            atom1.setQueryAromaticity(2);
          }
          if (((atomFlags[currentAtomIndex] & AROM_MASK) == 0)) {
            atom2.setQueryAromaticity(2);
          }
        }
      }
      if (queryBondString != null) {
        queryBondString = null;
      }
      possibleQueryBond = false;
    }

    currentAtomIndex = atomIdx;
    
    return prevIdx;
  }

  /**
   * Parses one bracket atom from pos up to lastPos (the ']'), sets molAt and returns its
   * aromaticity code. Primitives are read one at a time with their operators, and the whole
   * bracket is expressed as a plain atom (mass, charge, H count, map), an element list, or query
   * properties. What cannot be expressed sets complex: negation, ',' after another operator, '&'
   * in a list, properties in lists, '#n' list members or mixed aromaticity. The full bracket text
   * is then stored as a query string on an any-atom.
   */
  private int readSmartsAtom( int pos, final int lastPos, MolAtom molAt,  String smiles) throws IOException {
    int aromFlag = 0;
    int listAromFlag = -1; //aromaticity of the previous list member
    int hCount = -1;
    char lastOperator = ',';
    boolean isList = false;
    boolean complex = false; //the expression can be stored only as a query string
    boolean hydrogenAtom = false;
    boolean numberSyntax = false; //atomic number given with '#'
    boolean andUsed = false;
    boolean specialAtom = false;
    int listCount = 0;
    int symbolPos = pos;
    char ch = smilesBuffer[symbolPos]; //next used char
    int massEnd = -1;

    // A leading number is the mass ("[13C]" gives 13). massEnd remembers where it ended, so an 'H'
    // right after it is the element, as in "[2H]".
    if ((ch >= '0') && (ch <= '9')) {
      int mass = 0;
      do {
        mass = (10 * mass) + (ch - '0');
        ch = smilesBuffer[++symbolPos];
      } while ((ch >= '0') && (ch <= '9'));

      if (mass == 0) {
        throw new MolFormatException("Atomic mass 0 is not allowed in SMILES string '" +
                                     smiles + "' at character " + symbolPos);
      }
      molAt.setMassno(mass);
      massEnd = symbolPos;
    }
    // lastSep is the operator before the current primitive; it is reset to '&' after each
    // primitive, since adjacent primitives are joined by an implicit and.
    char lastSep = ' '; //the last seen separator

    do {
      ch = smilesBuffer[symbolPos];

      if (IS_OPERATOR[(int) ch]) {
        lastSep = ch;
        if (++symbolPos >= lastPos) {
          break;
        }

        // ',' starts or continues an element list only if no other operator came before it, so
        // "[C;N,O]" is complex.
        if (ch == ',') {
          querySmarts = true;

          if (lastOperator != ',') {
            complex = true;

            break;
          }

          isList = true;
          listAromFlag = aromFlag;
          molAt.setAtno(MolAtom.LIST);
        } else if (ch == '&') {
          andUsed = true;

          if (isList) {
            complex = true;

            break;
          }
        } else if (ch == ';') {
          querySmarts = true;
        }

        ch = smilesBuffer[symbolPos];

        // Digits after ':' are an atom map: "[CH3:7]" sets map 7.
        if ((lastSep == ':') && (ch >= '0') && (ch <= '9')) {
          int atomMap = 0;

          do {
            atomMap = (atomMap * 10) + (ch - '0');
            ch = smilesBuffer[++symbolPos];
          } while ((ch >= '0') && (ch <= '9'));

          molAt.setAtomMap(atomMap);  //used in transformations

          continue;
        }
        lastOperator = lastSep;
      }

      // Negation cannot be expressed as a plain atom or list.
      if (ch == '!') {
        complex = true;

        break;
      }

      int atno; //current atomic number
      // Letter-pair index; the pair is taken as one symbol only when it exists, is not followed by
      // a digit, and does not come after ';' or '&'.
      final int chIdx2 = (ch - 'A') + ((smilesBuffer[symbolPos + 1] - 'a') * 26);

      if ((chIdx2 > 0) && (chIdx2 < ATNO_ARRAY2_SIZE) && ((atno = ATNO_ARRAY2[chIdx2]) != 0) &&
          ((((symbolPos + 2) < lastPos) &&
            ((smilesBuffer[symbolPos + 2] < '0') || (smilesBuffer[symbolPos + 2] > '9'))) ||
           ((symbolPos + 2) >= lastPos)) &&
          (lastSep != ';') && (lastSep != '&')) {
        //two-letter symbol
        aromFlag = (ch >= 'a' && ch <= 'z') ? QAROMATIC : 0;

        if (parityCheckAllowed) {
          symbolPos = getChiSyms(symbolPos + 2, smiles, atno);
        } else {
          symbolPos += 2;
        }
      } else if ((atno = ATNO_ARRAY[(int) ch]) > 0) {
        if ((lastSep == '&') && (atno != 1)) {
          complex = true;

          break;
        }

        if (atno == ANYATOM) {
          numberSyntax = true;
        }

        boolean atStart = symbolPos == pos;

        // An 'H' after the element, not directly after the mass and not after ',', is a hydrogen
        // count with optional digits: "[CH3]" gives 3 and leaves the atom carbon. In SMARTS mode,
        // or after ';' or an explicit '&', it becomes the H query property (code 200) instead. At
        // the very start, 'H' with digits is also that property, and a bare 'H' is the hydrogen
        // atom.
        if ((ch == 'H') && (symbolPos != massEnd) && (lastSep != ',')) {
          final int startH = symbolPos;
          int i = symbolPos + 1;
          int hc = 0;

          //read number after H
          for (; i < lastPos; i++) {
            char digit = smilesBuffer[i];

            if ((digit < '0') || (digit > '9')) {
              break;
            }
            hc = (hc * 10) + (digit - '0');
          }

          // No digits after 'H' means one hydrogen, so "[NH]" gives 1.
          if (i == symbolPos + 1) {
            hc = 1;
          }

          symbolPos = i - 1;

          if (!atStart) {
            if (((lastSep == '&') && andUsed) || (lastSep == ';') || querySmarts) {
              symbolPos = startH;
              atno = 200; // 200='H' query property
            } else {
              hCount = hc;
            }
            lastOperator = '&';
          } else if (startH < i - 1) {
            symbolPos = startH;
            atno = 200; // 200='H' query property
            lastOperator = '&';
          } else {
            hydrogenAtom = true;
          }
        } else if (ch == 'H') {
          // An 'H' right after the mass is the element; reached after ',' it is complex.
          if (symbolPos != massEnd) {
            complex = true;

            break;
          }
          hydrogenAtom = true;
        } else {
          // An element after a hydrogen atom would need an expression, so it is complex.
          if (hydrogenAtom) {
            complex = true;

            break;
          }
          aromFlag = IS_AROMATIC[(int) ch] ? QAROMATIC : 0;
        }

        // "#n" gives the atomic number directly ("[#7]" gives 7) and leaves aromaticity open; '#'
        // without digits or "#0" is complex.
        if (ch == '#') {
          int number = 0;

          for (char digit = smilesBuffer[++symbolPos]; (digit >= '0') && (digit <= '9');
               digit = smilesBuffer[++symbolPos]) {
            number = (10 * number) + (digit - '0');
          }

          if (number == 0) {
            complex = true;

            break;
          }
          atno = number;
          symbolPos--;
          aromFlag = QAROMALIPH;
          querySmarts = true;
        }

        symbolPos++;

        if (parityCheckAllowed) {
          symbolPos = getChiSyms(symbolPos, smiles, atno);
        }
      } else if (((ch != 'a') && (ch != 'A')) || ((symbolPos != pos) && (symbolPos != massEnd))) {
        // Non-element primitives: '*' at the start is the any-atom, '+' and '-' start a charge,
        // and other letters are looked up in QUERY_PROPERTY_ARRAY; unknown letters are complex.
        if ((ch == '*') && ((symbolPos == pos) || (symbolPos == massEnd))) {
          atno = ANYATOM;
          molAt.setAtno(ANYATOM);
          symbolPos++;
        } else if ((ch == '+') || (ch == '-')) {
          // "+3" gives 3, and repeated signs are counted: "--" gives -2. A 0 right after the sign
          // is complex. Code 199 marks the primitive as a non-element.
          int chargeSign = (ch == '+') ? 1 : -1;
          int i = symbolPos + 1;
          int value = 0;

          while (i < lastPos) {
            char digit = smilesBuffer[i];

            if ((digit > '0') && (digit <= '9')) {
              value = (10 * value) + (digit - '0');
              i++;

              continue;
            }

            if (digit == '0') {
              complex = true;
            }

            break;
          }

          if (i == symbolPos + 1) { // reads [Br--]
            value++;

            for (; i < lastPos; i++) {
              char sign = smilesBuffer[i];

              if ((sign != '+') && (sign != '-')) {
                break;
              }
              value++;
            }
          }

          if (i > symbolPos + 1) {
            chargeSign *= value;
            symbolPos = i - 1;
          }
          atno = 199;
          molAt.setCharge(chargeSign);
          lastOperator = '&';
          symbolPos++;
        } else {
          if ((atno = QUERY_PROPERTY_ARRAY[(int) ch]) == 0) {
            complex = true;

            break;
          }
          lastOperator = '&';
          symbolPos++;
        }
      } else {
        // 'a' or 'A' at the start is the aromatic or aliphatic any-atom.
        aromFlag = (ch == 'a') ? QAROMATIC : QALIPHATIC;
        atno = ANYATOM;
        molAt.setAtno(ANYATOM);
        symbolPos++;
        querySmarts = true;
      }

      // Digits after a primitive are its value, as in R2 or X3; num is -1 when none follow.
      int num = 0;
      int i;

      for (i = symbolPos; i < lastPos; i++) {
        char digit = smilesBuffer[i];

        if ((digit < '0') || (digit > '9')) {
          break;
        }
        num = (num * 10) + (digit - '0');
      }

      if (i != symbolPos) {
        symbolPos = i;
      } else {
        num = -1;
      }

      // Codes of 109 and up other than ANYATOM and PSEUDO are properties. If one comes before any
      // element, the atom becomes an any-atom, as in "[R2]".
      if ((atno >= 109) && (atno != ANYATOM) && (atno != MolAtom.PSEUDO)) {
        // query properties and special atoms
        if ((listCount == 0) && !specialAtom) {
          molAt.setAtno(ANYATOM);
          specialAtom = true;
        }
      } else if (!isList) {
        // A hydrogen primitive never replaces an element already set, so "[CH3]" stays carbon.
        if ((atno != 1) || (molAt.getAtno() <= 0)) {
          molAt.setAtno(atno);

          if (aromFlag > 0) {
            molAt.setQueryAromaticity(aromFlag);
          }
          atomList[listCount++] = atno;
        }
      } else {  // in list
        // List members go to atomList. A '#n' member or a change of aromaticity between members
        // makes the list complex, as in "[c,N]".
        atomList[listCount++] = atno;

        if (!isList) {
          complex = true;

          break;
        }

        if (numberSyntax) {
          complex = true;

          break;
        }

        if ((listAromFlag >= 0) && (aromFlag != listAromFlag)) {
          complex = true;

          break;
        }
        molAt.setQueryAromaticity(aromFlag);
      }

      // Properties are stored only on a single atom, not a list, and a hydrogen atom accepts only
      // H. Without a number the default is 1, or 256 for R and r.
      if (atno >= 200) {
        if (isList) {
          complex = true;

          break;
        }

        if ((atno != 200) && hydrogenAtom) {
          complex = true;

          break;
        }

        switch (atno) {
          case 200: //H
            molAt.setQProp("H", num >= 0 ? num : 1);
            querySmarts = true;
            break;
          case 201: // v valence
            molAt.setValenceProp(num >= 0 ? num : 1);
            break;
          case 202: // X
            molAt.setQProp("X", num >= 0 ? num : 1);
            querySmarts = true;
            break;
          case 203: //R
            molAt.setQProp("R", num >= 0 ? num : 256);
            querySmarts = true;
            break;
          case 204: //r
            molAt.setQProp("r", num >= 0 ? num : 256);
            querySmarts = true;
            break;
          case 205: // A
            molAt.setQueryAromaticity(QALIPHATIC);
            aromFlag = QALIPHATIC;
            querySmarts = true;
            break;
          case 206: // a
            molAt.setQueryAromaticity(QAROMATIC);
            aromFlag = QAROMATIC;
            querySmarts = true;
            break;
          case 212: // x
            molAt.setQProp("rb", num >= 0 ? num : 1);
            querySmarts = true;
            break;
          case 214: // h
            molAt.setQProp("h", num >= 0 ? num : 1);
            querySmarts = true;
            break;
          case 215: // D
            molAt.setQProp("D", num >= 0 ? num : 1);
            querySmarts = true;
            break;
          default:
            break;
        }
      }

      if (isList) {
        listAromFlag = aromFlag;
      }
      lastSep = '&';
    } while (symbolPos < lastPos);

    // If SMARTS mode was switched on after the H count was read, the count survives only through
    // the query string.
    if (hCount >= 0) {
      if (querySmarts) {
        complex = true;
      } else {
        molAt.setImplicitHcount(hCount);
      }
    } else if (!querySmarts && !complex) {
      molAt.setImplicitHcount(0); // a bracket atom has only the hydrogens written in it
    }

    // The query string spans '[' at pos - 1 through ']' at lastPos, a length of lastPos - pos + 2.
    // The atom is cleared to an any-atom first, and the Daylight option selects mode 1 of
    // setQuerystr.
    if (complex) {
      querySmarts = true;
      String querystr = new String(smilesBuffer, pos - 1, lastPos - pos + 2);
      molAt.setAtno(ANYATOM);
      molAt.setMassno(0);
      molAt.clear();
      try {
        if (daylightCompatibility) {
          molAt.setQuerystr(querystr, 1);
        } else {
          molAt.setQuerystr(querystr, 0);
        }
      } catch (IllegalArgumentException e) {
        throw new MolFormatException(
            "Error in smarts atom expression '" +
            querystr + "'");
      }
      aromFlag = molAt.getQueryAromaticity();
    } else if (isList && (listCount > 1)) {
      if (allHalogen(atomList)) {
        molAt.setAtno(MolAtom.PSEUDO); //FOR X
        molAt.setAliasstr("X");
      } else {
        molAt.setList(atomList, listCount);
      }
    }

    //set component level
    if (componentLevel > 0) {
      molAt.setQProp("c", componentLevel);
    }
    molAt.setFlags(65536, 65536);
    return aromFlag;
  }

  private int getChiSyms(int pos, String smi, int atno) {
    boolean numRead = false;

    if (smilesBuffer[pos] == '@') { //is chiral center
      thisAtomIsChiral = true;  //some variable for chiral parity
      hasAtomWithParity = true;
      int flag = CHIRALITY_TETRAHEDRAL;
      chiralFlags = 0;

      char chType = smilesBuffer[pos + 1];
      char chType2 = smilesBuffer[pos + 2];
      if ((chType == 'T') && (chType2 == 'H')) {
        flag = CHIRALITY_TETRAHEDRAL; //@TH1/2
        pos += 2;
      } else if ((chType == 'A') && (chType2 == 'L')) {
        flag = CHIRALITY_ALLENELIKE; //@AL1/2
        pos += 2;
      } else if ((chType == 'S') && (chType2 == 'P')) {
        flag = CHIRALITY_SQUAREPLANAR; //@SP1/2/3
        pos += 2;
      } else if ((chType == 'T') && (chType2 == 'B')) {
        flag = CHIRALITY_TRIGONALBIPYRAMIDAL; //@TB
        pos += 2;
      } else if ((chType == 'O') && (chType2 == 'H')) {
        flag = CHIRALITY_OCTAHEDRAL; //@OH
        pos += 2;
      }
      int parity = 0;
      char ch = smilesBuffer[++pos];
      while ((ch >= '0') && (ch <= '9')) {
        parity = (10 * parity) + (ch - '0');
        ch = smilesBuffer[++pos];
        numRead = true;
      }
      if (!numRead) {
          if (ch == '@') {
              parity = 2;
              pos++;
          }else{
              parity = 1; // [C@H]
          }
      }

      if (((parity > 2) || (parity < 1)) ||
          ((flag != CHIRALITY_TETRAHEDRAL) &&
           (flag != CHIRALITY_ALLENELIKE))) {
          System.err.println(
                "Not supported chirality type in SMILES: " +
                smi);
          thisAtomIsChiral = false;
      } else {
        chiralFlags = parity - 1;
      }

      if (smilesBuffer[pos] == '?') {
        chiralFlags |= 2;
        pos++;
        querySmarts = true;
      }

      if (smilesBuffer[pos] == 'H') {
        chiralFlags |= 4; //implicit H, read after this as the atom's H count
      }
      if ((smilesBuffer[pos] != '+') && (atno == 7)) {
        chiralFlags |= 4;
      }
    }
    return pos;
  }

  /**
   * Opens a chiral record for the current atom: four CH_INIT slots, four neighbours needed, and
   * the current branch depth. A centre not first in its fragment gets the previous atom in slot 0.
   * An implicit hydrogen takes the next slot without an index. For F[C@H](Cl)Br the record ends as
   * {0, CH_INIT, 2, 3} after devChiEntry adds Cl and Br.
   */
  private void addChiEntry(int prevIdx) {
    if (logger.isLoggable(Level.FINE) && DEBUG_CHIRALITY) {
      logger.fine("chiral atom Idx " + currentAtomIndex + " fragment start idx " +
          fragmentStartIdx);
    }

    int[] nextChi = {CH_INIT, CH_INIT, CH_INIT, CH_INIT, currentAtomIndex,
                    chiralFlags, 4, 0, branchStackPointer};

    if (currentAtomIndex > fragmentStartIdx) {
      nextChi[0] = (prevIdx);
      nextChi[7] = 1;
      if ((chiralFlags & 4) != 0) {
          nextChi[5] |= IMPH;
      }
    } else {
      nextChi[5] |= FIRSTCHIRALATOM;
    }

    if ((chiralFlags & 4) != 0) {
        nextChi[7]++;
    }

    chiralNeighbours[nextChiralCenter++] = nextChi;
    thisAtomIsChiral = false; //reset for next atom
    chiralFlags = 0;
  }

  /**
   * Offers the new current atom to the newest unfinished chiral record. After '(' it is added only
   * if that record's centre opened this branch at the record's depth, and the search stops there
   * either way. After ')' or a chiral atom it goes to the newest unfinished record at the current
   * depth that still has room, looking at older records otherwise. A record whose slots are all
   * filled gets CHI_READY.
   */
  private void devChiEntry(boolean prevBranchOpened, boolean prevBranchClosed) {
    for (int na = nextChiralCenter - 1; na >= 0; na--) {
      int[] nextChi = chiralNeighbours[na];

      if (((nextChi[5] & CHI_READY) == 0)) {
        boolean setted = false;

        if (prevBranchOpened) {
          if ((nextChi[8] == (branchStackPointer - 1)) && (nextChi[4] == branchStack[branchStackPointer - 1])) {
            nextChi[nextChi[7]++] = currentAtomIndex;
          }
          setted = true;
        } else if (prevBranchClosed) {
          if ((nextChi[8] == branchStackPointer) &&  (nextChi[7] < nextChi[6])) {
            nextChi[nextChi[7]++] = currentAtomIndex;
            setted = true;
          }
        }

        if (setted) {
          if (nextChi[7] >= nextChi[6]) {
            nextChi[5] |= CHI_READY;
          }

          return;
        }
      }
    }
  }

  /**
   * Converts each chiral record into an atom parity: centres with exactly two bonds, both double,
   * are handled as allenes, all others as tetrahedral.
   */
  private void paritySmi2Mol(Molecule molstr, String smi) throws IOException {
    if (logger.isLoggable(Level.FINE) && DEBUG_CHIRALITY) {
      logger.fine("paritySmi2Mol called");
    }
    for (int i=0; i< nextChiralCenter ; i++){
      final int[] chi= chiralNeighbours[i];
      int centerAtIdx=chi[4];
      final MolAtom center = molstr.getAtom( centerAtIdx);
      center.valenceCheck();
      if (center.getBondCount() == 2 && hasOnlyDoubleBond(center)) {
        allenicParitySMI2Mol(centerAtIdx, chi, molstr);
      } else {
        tetrahedralParitySmi2Mol(center, chi, molstr, smi);
      }
    }
  }

  /**
   * Brings the record to the '@' reading, moves the hydrogen (or, without one, the highest-index
   * neighbour) to slot 0 by an even permutation, and derives parity 1 or 2 from the order of the
   * other three. The result goes into the atom's low three flag bits.
   */
  private static void tetrahedralParitySmi2Mol(MolAtom center, int[] chi, Molecule molstr, String smi) {
    int pFlag;    //parity flag
    final int atno=center.getAtno();
    
    if (logger.isLoggable(Level.FINER) && DEBUG_CHIRALITY) {
      logger.finer(" S or P " + ( (atno == 15) || (atno == 16)) +
        " bc " + center.getBondCount() + " implicitH " + ((chi[5] & 4) != 0));
    }
    // A three-bonded P or S without a written H has a lone pair instead of a fourth neighbour. The
    // neighbours shift to open a placeholder slot: slot 1 after a preceding atom, slot 0 for a
    // centre that starts its fragment.
    if (((atno == 15) || (atno == 16)) &&
        (center.getBondCount() == 3) && ((chi[5] & 4) == 0)) { // P and S @ or @@
      chi[5] |= (CHI_READY | 4);

      if ((chi[5] & FIRSTCHIRALATOM) == 0) {
        chi[5]|= IMPH;
        chi[3] = chi[2];
        chi[2] = chi[1];
        chi[1] = CH_INIT;
      } else {
        chi[3] = chi[2];
        chi[2] = chi[1];
        chi[1] = chi[0];
        chi[0] = CH_INIT;
      }
    }

    if ((chi[5] & CHI_READY) != 0) {
      pFlag = 0;
      // '@@' becomes '@' by swapping the last two neighbours, one odd permutation.
      if ((chi[5] & 1) != 0) {
        int swap = chi[3];
        chi[3] = chi[2];
        chi[2] = swap;
      }
      if (logger.isLoggable(Level.FINEST) && DEBUG_CHIRALITY) {
        logger.finest("centerIdx " + chi[4] + " from " + chi[0] +
                  " ligands: " +
                  chi[1] + " " + chi[2] + " " + chi[3] +
                  " flags " + chi[5] +
                  " neighbours " + chi[6] +
                  " neighbours set " + chi[7]);
      }

      // hPos is the implicit hydrogen's slot, 1 with IMPH and 0 without it. The loop adds explicit
      // hydrogens (atno 1, no mass) to the count, stopping at the second, and finds the highest
      // neighbour index.
      int hCount = (chi[5] & 4) >> 2;
      int hPos = hCount == 0 ? -1 : ((chi[5] & IMPH) != 0 ? 1 : 0);
      int maxPos = -1;
      int max = -1;
      for (int i = 0; i < chi[6]; i++) {
          int neighbor = chi[i];
          MolAtom actAtom;

          if ((neighbor >= 0) && ((actAtom = molstr.getAtom(neighbor)).getAtno() == 1) &&
              (actAtom.getMassno() == 0)) {
              if (++hCount > 1) {
                  break;
              }
              hPos = i;
          }
          if (neighbor > max) {
              maxPos = i;
              max = neighbor;
          }
      }
      // Swapping slot 0 with slot first and also swapping the other two keeps the handedness.
      // other1 and other2 are the two slots of 1..3 besides first, since 1 + 2 + 3 = 6; first = 2
      // swaps slots 0/2 and 1/3. With two or more hydrogens no parity is set.
      if (hCount <= 1) {
        int first = hCount == 1 ? hPos : maxPos;
        if (first != 0) { //not on the first place
            int swap = chi[0];
            chi[0] = chi[first];
            chi[first] = swap;
            int other1 = first == 1 ? 2 : 1;
            int other2 = 6 - first - other1;
            swap = chi[other1];
            chi[other1] = chi[other2];
            chi[other2] = swap;
        }
        // Parity 1 when the three remaining neighbours ascend cyclically from the smallest, else
        // 2: (5, 7, 2) has the smallest last and 5 < 7, giving 1; (5, 2, 7) has 7 > 5 after the
        // smallest, giving 2. CH_INIT slots count as the smallest value.
        pFlag=1;
        final int l1 = chi[1];
        final int l2 = chi[2];
        final int l3 = chi[3];
        final int min = Math.min( Math.min(l1,l2),l3);
        final int minPos =l1==min?1:l2==min?2:3;
        if (minPos==1 && l2>l3||minPos==2&&l3>l1||minPos==3&&l1>l2) {
           pFlag=2;
        }
      }
      if ((chi[5] & 2) != 0) {
        pFlag |= 4;
      }
    } else {
      // A record with unfilled neighbour slots gets parity 0 and a warning.
      System.err.println("WARNING: Chiral center has wrong connectivity " + "at atom " + (chi[4] + 1) + " in smiles: " + smi+"\n" + "The chirality is ignored.");
      pFlag = 0;
    }

    molstr.getAtom( chi[4]).setFlags( pFlag, 7);
  }

  /**
   * Allene case. getAllenicLigands returns two ligands for each terminal atom, with hydrogens as
   * placeholders above the atom count. No parity is set if the path is not a proper allene or one
   * end has only placeholders. The record's value 1 gives parity 1, otherwise 2. It is inverted
   * ((~1) & 3 = 2, (~2) & 3 = 1) when putting terminal atom indices in place of the placeholders
   * changes the permutation sign.
   */
  private static void allenicParitySMI2Mol(int centerAtom, final int[] chiralArray, Molecule molecule) {
    int atomCount = molecule.getAtomCount();
    int centerLigands[] = {-1, -1, -1, -1};
    int endLigands[] = getAllenicLigands(centerLigands, centerAtom, molecule.getCtab(), molecule);
    if (endLigands == null) {
      return;
    }

    int implicitHCount = 0;

    for (int i = 0; i < 2; i++) {
      int l1 = endLigands[2 * i];
      int l2 = endLigands[2 * i + 1];

      if ((l1 > atomCount) && (l2 > atomCount)) {
        return;
      }
      if ((l1 > atomCount) || (l2 > atomCount)) {
        implicitHCount++;
      }
    }

    if (implicitHCount > 2) {
      return;
    }

    int pFlag = (chiralArray[5]&1) == 1 ? 1 : 2;

    int endParity = MolAtom.paritySign(endLigands[0], endLigands[1], endLigands[2], endLigands[3]);

    int[] sortedLigands = new int[4];
    sortedLigands[0] = endLigands[0] < atomCount ? endLigands[0] : centerLigands[0];
    sortedLigands[1] = endLigands[1] < atomCount ? endLigands[1] : centerLigands[1];
    sortedLigands[2] = endLigands[2] < atomCount ? endLigands[2] : centerLigands[2];
    sortedLigands[3] = endLigands[3] < atomCount ? endLigands[3] : centerLigands[3];

    if (endParity != MolAtom.paritySign(sortedLigands[0], sortedLigands[1], sortedLigands[2], sortedLigands[3])) {
        pFlag = (~pFlag) & 3; //invert rot direction
    }

    if ((chiralArray[5] & 2) != 0) {
        pFlag |= 4;
    }

    molecule.getAtom(centerAtom).setFlags(pFlag, 7);
  }

  /**
   * Walks from the centre in both directions over atoms with exactly two double bonds to a
   * terminal atom on each side. Each terminal's ligands, except the atom it was reached from, go
   * to slots 0-1 (first end) and 2-3 (second end); sortedLigands gets the terminal atom for each
   * slot. Hydrogens, and the missing ligand of a two-bond terminal, become H_ORDER on the first
   * end and ALLENIC_IMPL_H2 on the second. Returns null if the centre is not two double bonds, a
   * terminal has fewer than two or more than three bonds, the path cycles, or the two sides differ
   * in length.
   */
  static int[] getAllenicLigands(int[] sortedLigands, int centerAtom, int[][] bstruc, MoleculeGraph molecule) {
    int[] neigh = bstruc[centerAtom];
    int nc = neigh.length;
    if (!(nc==2&&hasOnlyDoubleBond(molecule.getAtom(centerAtom)))){
      return null;
    }
    int[] endTmp=new int[4];
    int ecnt=0;
    int cnt=0;
    int firstPathLength=0;
    for (int i = 0; i < nc; i++) {
      int endPoint=neigh[i];
      int preAtom=centerAtom;
      int pathlength=0;

      BitSet visited = new BitSet();
      do {
        visited.set(endPoint);
        int[] endNeigh = bstruc[endPoint];
        MolAtom actAt= molecule.getAtom(endPoint);
        int endPointligCount=endNeigh.length;
        if (endPointligCount == 2 && hasOnlyDoubleBond(actAt)){
            int tmp=getIndexNotTo( preAtom, endNeigh);
            preAtom=endPoint;
            endPoint=tmp;
            pathlength++;
            if (visited.get(endPoint)) {
              return null;
            }
        } else {
          if (endPointligCount >= 4) {
            return null;
          }

          for (int j = 0; j < endPointligCount; j++) {
              int endPointLigand = endNeigh[j];
              if (endPointLigand != preAtom) {
                 endTmp[ecnt] = isHydrogen(molecule.getAtom( endPointLigand)) ? (ecnt < 2 ? H_ORDER:ALLENIC_IMPL_H2 ): endPointLigand;
                 ecnt++;
                 if (sortedLigands != null) {
                   sortedLigands[cnt++] = endPoint;
                 }
              }
          }
          if (endPointligCount == 2) {
            endTmp[ecnt] = ecnt < 2 ? H_ORDER:ALLENIC_IMPL_H2;
            ecnt++;
            if (sortedLigands != null) {
              sortedLigands[cnt++] = endPoint;
            }
          } else if (endPointligCount<2){
            return null; //a double bond has at least two ligand.
          }
          preAtom=-1;
        }
      } while(preAtom>=0);

      if (i == 0) {
        firstPathLength = pathlength;
      } else if (firstPathLength != pathlength) {
        return null;
      }
    }

    return endTmp;
  }

  /**
   * True when every bond is double, and also for an atom without bonds; callers check the bond
   * count first.
   */
  private static boolean hasOnlyDoubleBond(MolAtom atom) { //alkene
    int bcc=atom.getBondCount();
    for (int b=0;b<bcc;b++){
      if (atom.getBond(b).getType()!=MolBond.DOUBLE){
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the first ligand other than avoid, or -1.
   */
  private static int getIndexNotTo(int avoid, int[] ligands) {
    int maxi = ligands.length;
    for (int i = 0; i < maxi; i++) {
      if (ligands[i] != avoid) {
        return ligands[i];
      }
    }
    return -1;
  }

  /**
   * Hydrogen without an isotope mass.
   */
  static final boolean isHydrogen(MolAtom ligand) {
    return ligand.getAtno() == 1 && ligand.getMassno() == 0;
  }

  /**
   * Completes the newest up/down modifier with the atom that followed the '/' or '\\' and adds 1
   * to mark its end as known.
   */
  private void finalizeLastDoubleBond(int atomIndex) {
    int dbmPos = nextStereo2Modifier - 1;
    int[] nextDbStereo = doubleBondStereoModifiers[dbmPos];
    nextDbStereo[1] = atomIndex;
    nextDbStereo[2] |= 1;
    lastBondIsDBSM = false;
  }

  /**
   * Turns the up/down modifiers into cis/trans flags on each double bond. A bond with a one-bonded
   * end gets flags 0, and one lacking a modifier on either side gets 192. Otherwise equal
   * direction values start as TRANS and different ones as CIS. Each case where a ligand sits on
   * the other side of its double-bond atom, by index order or through a ring-closure value, flips
   * the result; '?' adds CTUNSPEC. For F/C=C/F with atom 1 first on the bond, both modifiers are
   * '/' and ligand 0 precedes atom 1, so the result is TRANS.
   */
  private void finalizeDoubleBondStereo( Molecule mol) {
    int bcc= mol.getBondCount();
    for (int b=0;b<bcc;b++){
      MolBond bond= mol.getBond(b);
      if (bond.getType() != MolBond.DOUBLE) {
        continue;
      }
      MolAtom atom1= bond.getAtom1();
      MolAtom atom2= bond.getAtom2();
      if (atom1.getBondCount() < 2 || atom2.getBondCount() < 2) {
        bond.setStereo2Flags(null, null, 0);
        continue;
      }
      if (stereo2CheckAllowed) {
        int lig1Idx = -1;
        int lig2Idx = -1;
        int mod1 = -1;
        int mod2 = -1;
        boolean beginAtt = false;
        boolean endSubst1 = false;
        boolean finiAtt1 = false;
        boolean endSubst2 = false;
        boolean finiAtt2 = false;
        // Indices of the double-bond atoms, compared with ligand indices to tell on which side of
        // each atom a substituent was written.
        int db1id=mol.indexOf(atom1);
        int db2id=mol.indexOf(atom2);

        for (int k=0;k<atom1.getBondCount();k++){
          int ligIdx=mol.indexOf(atom1.getLigand(k));
          if ((mod1 = dbMod( ligIdx, db1id)) != -1){
            lig1Idx = ligIdx;
            finiAtt1 = (mod1 & 0x20) != 0;
            endSubst1 = (mod1 & 0x40) != 0;
            beginAtt = (mod1 & 0x80) != 0;
            break;
          }
        }

        if (mod1!=-1) { 
          for (int k=0;k<atom2.getBondCount();k++){
            int ligIdx=mol.indexOf(atom2.getLigand(k));

            if ((mod2 = dbMod(ligIdx, db2id)) != -1) {
              lig2Idx = ligIdx;
              finiAtt2 = (mod2 & 0x20) != 0;
              endSubst2 = (mod2 & 0x40) != 0;
              beginAtt = beginAtt || (mod2 & 0x80) != 0;
              break;
            }
          } //ligand 2
        }

        if ((mod1==-1) || (mod2 == -1)) {
          bond.setStereo2Flags(null, null, 192);
          continue;
        }
        // 64 and 128 are the two opposite parities
        int parityFlags = (mod1 & 2) == (mod2 & 2) ? MolBond.TRANS : MolBond.CIS;
        if (beginAtt) {
          if (lig1Idx < db1id && !endSubst1) {
            parityFlags = parityFlags == MolBond.TRANS ? MolBond.CIS : MolBond.TRANS;
          }
          if ((lig2Idx > db2id && !endSubst2) || endSubst2) {
            parityFlags = parityFlags == MolBond.TRANS ? MolBond.CIS : MolBond.TRANS;
          }
        } else if (lig1Idx > db1id && !endSubst1) {
          parityFlags = parityFlags == MolBond.TRANS ? MolBond.CIS : MolBond.TRANS;
        }
        if (endSubst1 && ((lig1Idx > db1id && (!finiAtt1 ^ beginAtt)) ||
            (lig1Idx < db1id && finiAtt1))) {
          parityFlags = parityFlags == MolBond.TRANS ? MolBond.CIS : MolBond.TRANS;
        }
        if (endSubst2 && ((lig2Idx > db2id && finiAtt2) ||
            (lig2Idx < db2id && !finiAtt2))) {
          parityFlags = parityFlags == MolBond.TRANS ? MolBond.CIS : MolBond.TRANS;
        }
        if ( ( (mod1 | mod2) & 4) != 0) {
          parityFlags |= MolBond.CTUNSPEC;
        }

        bond.setStereo2Flags(mol.getAtom(lig1Idx), mol.getAtom(lig2Idx), parityFlags);
      }
    }
  }

  /**
   * Returns the modifier value of the record joining atoms db1 and db2 in either order, or -1.
   */
  private int dbMod(int db1, int db2) {
    int results = -1;
    int[] db;

    for (int edbsm = 0; edbsm < nextStereo2Modifier; edbsm++) {
      db = doubleBondStereoModifiers[edbsm];
      int d0 = db[0];
      int d1 = db[1];

      if (((d0 == db1) && (d1 == db2)) || ((d0 == db2) && (d1 == db1))) {
        return db[2];
      }
    }
    return results;
  }

  /**
   * Records the '>' positions and switches SMARTS mode on for '#' inside brackets (outside them
   * '#' is a triple bond) or for ',', '&', ';' or '!' outside them. The scan stops at the first
   * space or tab.
   */
  private void initReac(String molstring) {
    boolean inside = false;
    reactionIndex1 = -1;
    reactionIndex2 = -1;
    reactionIndex3 = molstring.length();

    for (int ind = 0; ind < molstring.length(); ind++) {
      char ch = molstring.charAt(ind);

      if (ch == '>') {
        if (reactionIndex1 < 0) {
          reactionIndex1 = ind;
        } else if (reactionIndex2 < 0) {
          reactionIndex2 = ind;
        }
      } else {
        if (ch == ' ' || ch == '\t') {
          reactionIndex3 = ind;

          break;
        }
        if (ch == '[') {
          inside = true;
        } else if (ch == ']') {
          inside = false;
        } else if (inside) {
          if (ch == '#') {
            querySmarts = true;
          }
        } else if (ch == ',' || ch == '&' || ch == ';') {
          querySmarts = true;
        } else if (ch == '!') {
          querySmarts = true;
        }
      }
    }
  }

  /**
   * Pre-scans the string to size the stereo bookkeeping: each run of '@' counts as one centre and
   * each '/' or '\\' as one modifier, while '=' only requests the double-bond passes. Without '@',
   * '/' or '\\' the stereo arrays stay null and false is returned. When modifiers exist,
   * smilesBondIndex gets one slot per input character.
   */
  boolean initStereo(String smiles) {
    int chiralCount = 0;
    int doubleBondStereoCount = 0;
    int branchNumber = 0;
    int openBranchCount = 0;

    parityCheckAllowed = false;
    stereo2CheckAllowed = false;
    doubleBondFixes = false;
    molHasRing = false;

    int len = smiles.length();
    for (int i = 0; i < len; i++) {
      char chi = smiles.charAt(i);

      //look for chirality marker: '@'
      if (chi == '@') {
        chiralCount++;
        char chi2;
        // "@@" is one centre, so the rest of the run is skipped.
        while ((++i < len) && ((chi2 = smiles.charAt( i)) == '@')){}
        i--;
      } else if (chi == '(') {
        branchNumber++;

        if (branchNumber > openBranchCount) {
          openBranchCount = branchNumber;
        }
      } else if (chi == ')') {
        branchNumber--;
      } else if ((chi == '\\') || (chi == '/')) {
        doubleBondStereoCount++;
      } else if (chi == '=') {
        doubleBondFixes = true;
      }
    }
    final int guessedAtomCount = len;
    explicitBond = new BitSet();
    chiralNeighbours = null;
    doubleBondStereoModifiers = null;
    if (!(chiralCount > 0 || doubleBondStereoCount > 0)) {
      smilesBondIndex = null;
      return false;
    }
    if (chiralCount > 0) { //chiral case
      parityCheckAllowed = true;
      chiralNeighbours = new int[chiralCount][];
      nextChiralCenter = 0;
      thisAtomIsChiral = false;
    }

    if (doubleBondStereoCount > 0) { //alkene case
      doubleBondFixes = true;
      stereo2CheckAllowed = true;
      doubleBondStereoModifiers = new int[doubleBondStereoCount][];
      nextStereo2Modifier = 0;
      lastBondIsDBSM = false;
      smilesBondIndex = new int[ guessedAtomCount ];
    } else {
      smilesBondIndex = null;
    }
    return true;
  }

  /**
   * Works on implicit single bonds only. If both ends are aromatic or may be anything, the bond
   * becomes type 6 (single or aromatic). If both ends are aromatic and the bond is in the ring
   * set, it becomes type 4. The low four flag bits are replaced; explicit bonds keep their type.
   * Always returns true.
   */
  private static boolean setBondTypes(Molecule mol, BitSet ringBonds, int[] atomFlags, BitSet explicitBond) {
    for (int i = 0; i < mol.getBondCount(); i++) {
      MolBond bond = mol.getBond(i);
      int type = bond.getType();
      MolAtom atom1 = bond.getAtom1();
      MolAtom atom2 = bond.getAtom2();
      int idx1 = mol.indexOf(atom1);
      int idx2 = mol.indexOf(atom2);
      int arom1 = atomFlags[idx1] & AROM_MASK;
      int arom2 = atomFlags[idx2] & AROM_MASK;
      boolean inRing = ringBonds != null ? ringBonds.get(i) : false;

      if (type == MolBond.SINGLE && (explicitBond == null || !explicitBond.get(i))) {
        // atom can be aromatic or aliphatic
        boolean any1 = arom1 == QAROMALIPH ||
            ((atom1.getAtno() == MolAtom.NOTLIST || atom1.getAtno() == ANYATOM) && arom1 == 0);
        boolean any2 = arom2 == QAROMALIPH ||
            ((atom2.getAtno() == MolAtom.NOTLIST || atom2.getAtno() == ANYATOM) && arom2 == 0);

        if ((arom1 == QAROMATIC || any1) && (arom2 == QAROMATIC || any2)) {
          type = 6; // single or aromatic
        }
        if (inRing && arom1 == QAROMATIC && arom2 == QAROMATIC) {
          type = 4;
        }
        bond.setFlags(bond.getFlags() & ~0xf | type);
      }
    }
    return true;
  }

  /**
   * Reactions are read by SmilesImportX using this instance.
   */
  private boolean readReac(String smiles, Molecule mol) throws IOException {
    return SmilesImportX.readReac(this, smiles, mol);
  }

  /**
   * Returns the index of the first '|', space or tab at or after pos, or the string length.
   */
  int readExtendedFeatures( int pos, String smiles, Molecule mol) throws IOException {
      char ch;
      int  i;
      for (i=pos; i < smiles.length(); i++) {
          ch =smiles.charAt(i);
          if ( (ch=='|') | ( ch==' ') | ( ch=='\t')  )
          {
              return i;                        
          }
      }
      return smiles.length();
  }

  /**
   * Returns 2 for a first '/' and 0 for a first '\\' in the query text, or -1 when there is
   * neither or the text is null; the values match checkUpDownBond.
   */
  static int checkUpDownBondInQueryString( String s) { //with '/' or '\'
      int len = s == null ? 0 : s.length();
      for (int i = 0; i < len; i++) {
          char ch = s.charAt(i);
          if ((ch == '/') || (ch == '\\')) {
              return ch == '/' ? 2 : 0;
          }
      }

      return -1;
  }

  static void setupQueryStringsForCT(MoleculeGraph mol, String smiles, int[] smilesBondIndex) {
    SmilesImportX.setupQueryStringsForCT(mol,smiles,smilesBondIndex);
  }

  /**
   * For '/' (2) or '\\' (0) records a modifier {current atom, end unknown, value}, adding 4 and
   * switching SMARTS mode on when '?' follows. It also sets possibleQueryBond, so the next bond is
   * built as a QueryBond. Other characters record nothing and return false. The modifier array
   * must have room, as sized by initStereo.
   */
  boolean checkUpDownBond(char ch, int[][] doubleBondStereoModifiers,
                          char[] smilesBuffer, int pos) {
    //registers an up or down bond (/ \) as a double bond stereo modifier
    int results = ch == '/' ? 2 : ch == '\\' ? 0 : -1;

    if (results >= 0) {
      if ((smilesBuffer.length > pos + 1) && (smilesBuffer[pos + 1] == '?')) {
        results |= 4;
        querySmarts = true;
      }

      int[] nextDbStereo = {currentAtomIndex, -1, results};

      doubleBondStereoModifiers[nextStereo2Modifier++] = nextDbStereo;

      possibleQueryBond = true;
      return true;
    }

    return false;
  }

  /**
   * Returns 1 or 2 when the valence plus |charge| falls that far short of the first oxidation
   * state not below it, else 0. Atoms already carrying parity bits, noble gases, atomic numbers
   * 21-30, 39-48, 57-80 and above 88 always give 0. E.g. oxidation state 4, valence 3, charge 0
   * gives 1.
   */
  static int radicalNumber(MolAtom atom) {
    if ( ( (atom.getFlags() & 7) != 0)) {
      return 0;
    }

    int atno = atom.getAtno();

    if (((atno > 20) && (atno < 31)) || ((atno > 38) && (atno < 49)) ||
        ((atno > 56) && (atno < 81)) ||
        (atno > 88) ||
        (atno == 2) || (atno == 10) || (atno == 18) || (atno == 36) ||
        (atno == 54) || (atno == 86)) {
      return 0;
    }

    int vProp = atom.getValence();
    int chargeFlag = Math.abs(atom.getCharge());
    int oxstateNumber = MolAtom.numoxstatesOf( atno);
    int diff = -1;

    for (int j = 0; (j < oxstateNumber) && (diff < 0); j++) {
      int oxst = Math.abs(MolAtom.oxstateOf(atno, j));

      diff = oxst - vProp - chargeFlag;
    }

    return diff == 1 ? 1 : diff == 2 ? 2 : 0;
  }

  
  /**
   * Parses a complete bracket expression such as "[C,N]" by reading between index 1 and the last
   * character, with SMARTS mode forced on. Returns false when the parse throws a format error.
   */
  private boolean readSmartsAtom(String smiles, MolAtom atom) {
    int smilesLen=smiles.length();
    if (smilesBuffer.length < smilesLen + 1) {
        smilesBuffer= new char[smilesLen + 16];
    }
    
    smiles.getChars(0, smilesLen, smilesBuffer, 0);
    
    try{
      querySmarts = true;
      readSmartsAtom(1, smilesLen-1, atom, smiles);
    }catch(IOException e){
      return false;
    }
    return true;
  }

  /**
   * True when any chiral centre has more than four bonds.
   */
  private static boolean hasNotSupportedChirality(int[][] chiNeighbors, MoleculeGraph mol) {
    if (chiNeighbors==null) {
      return false;
    }
    for (int i = 0; i < chiNeighbors.length;i++){
      if (chiNeighbors[i]!=null&&mol.getAtom(chiNeighbors[i][4]).getBondCount() > 4) {
        return true;
      }
    }
    return false;
  }

  static boolean allHalogen(int[] atomList) {
      int mask = 0;
      for (int i = 0; i < 5; i++) {
          switch (atomList[i]) {
             case 17:
			 mask |= 2;
			 break;
	     case 35:
			 mask |= 4;
		     break;
	      case 53:
			 mask |= 8;
			 break;
	      case 9:
			 mask |= 1;
	              break;
             case 0:
		     break;
	     default:
	         return false;
		}
	}
	return mask == 15;
  }
  
  static boolean isHalogen(int atno, MolAtom atom) {
      if (atno == MolAtom.NOTLIST || atno ==MolAtom.LIST) {
          int[] an = atom.getList();
          for (int i = 0; i < an.length; i++) {
              if (!isHalogen(an[i], null)) {
                  return false;
              }
          }
          return true;
          
      } else if (atno == MolAtom.PSEUDO && atom.getAliasstr().equals("X")) {
          return true;
      } else {
          return atno == 9 || atno == 17 || atno == 35 || atno == 53 || atno == 85;
      }
  }
  
  /**
   * Correction to the bond count used for vProp in readMol0: each ANY query bond adds 1, and each
   * other ANY bond subtracts 2.
   */
  static int getQueryBondCount( MolAtom atom ) {
    int bc = 0;
    for (int i = atom.getBondCount() - 1; i >= 0; i--) {
      MolBond bond = atom.getBond(i);
      if (bond instanceof QueryBond && bond.getType() == MolBond.ANY) {
        bc++;
      } else if (bond.getType() == MolBond.ANY) {
        bc -= 2;
      }
    }
    return bc;
  }
  
}
