/*
 * Reads the extended block that follows a SMILES string and applies its features to the molecule
 * that the base SMILES reader built. The features are stereo groups, wedge and wiggly bonds,
 * cis/trans marks, radicals, lone pairs, multicenter and coordinate bonds, link nodes, data
 * sgroups, attachment points, bicyclo stereo, aliases and coordinates. readExtendedFeatures scans
 * the block one character at a time: a letter selects a parser state, and each following number is
 * read by that state, which often moves on to a follow-up state so that atom and bond numbers come
 * in pairs or longer tuples. Numbers in the text follow reactant, agent, product order while a
 * reaction graph holds reactants, products, agents, so atom and bond numbers are mapped by
 * recalculateAtomIndexIfReaction and its bond twin. Parsing stops at '|', space, tab or the end of
 * the text, and exit then sets the dimension, drops impossible cis/trans marks and derives
 * parities for 2D input without wiggly bonds.
 */
package beldetia.marvin.io.formats.smiles;

import beldetia.calculations.BicycloStereoRecognizer;
import beldetia.common.util.IntVector;
import beldetia.formats.MolFormatException;
import beldetia.struc.BicycloStereoDescriptor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;
import beldetia.struc.sgroup.DataSgroup;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.io.IOException;
import java.util.List;

/**
 * Builds on SmilesImport: setOptions, readMol and setChiralFlag each call the base version and
 * adjust its result, while readExtendedFeatures and the static helpers below do the work on the
 * extended block.
 */
public class CxsmilesImport extends SmilesImport {

    /**
     * bond has already been marked CIS
     */
    static final int FCXCIS = 1;
    /**
     * bond has already been marked TRANS
     */
    static final int FCXTRANS = 2;

  
    /** reactants. */
    static final int REACTANTS = 0;    
    /** agents. */
    static final int AGENTS = 2;
    /** products. */
    static final int PRODUCTS = 1;

    // parser states of the extended feature reader
    private static final int NONE = -1;
    /**
     * A letter puts the scanner into one of these states, and the numbers that follow are read
     * according to that state. A state with a digit suffix expects a later element of the same
     * entry; for example WIGGLY reads an atom and WIGGLY1 reads the bond that follows it.
     */
    private static final int STEREOGROUP = 1;
    private static final int STEREOATOM = 2;
    private static final int WIGGLY = 3;
    private static final int WIGGLY1 = 4;
    private static final int FUSE = 5;
    private static final int FUSE1 = 6;
    private static final int CIS = 7;
    private static final int TRANS = 8;
    private static final int UNCOMMON = 9;
    private static final int IMPOSE = 10;
    private static final int INVERS = 11;
    private static final int RADICAL = 12;
    private static final int RADICAL1 = 13;
    private static final int LONEPAIR = 14;
    private static final int MULTICENTER = 15;
    private static final int MULTICENTER1 = 16;
    private static final int SPECBOND = 17;
    private static final int SPECBOND1 = 18;
    private static final int LINKNODE = 19;
    private static final int LINKNODE1 = 20;
    private static final int LINKNODE2 = 21;
    private static final int LINKNODE3 = 22;
    private static final int LINKNODE4 = 23;
    private static final int IMPLICITLP = 24;
    private static final int IMPLICITLP1 = 25;
    private static final int ATT = 26;
    private static final int UP = 27;
    private static final int UP1 = 28;
    private static final int DOWN = 29;
    private static final int DOWN1 = 30;
    private static final int BICYCLO1 = 31;
    private static final int BICYCLO2 = 32;
    private static final int BICYCLO3 = 33;
    private static final int BICYCLO4 = 34;
    
    /**
     * Set by the 's' option in setOptions. While it is false, setChiralFlag marks every parsed
     * molecule as absolute stereo; once it is true, the base class rule decides.
     */
    private boolean fixStereoFlag = false;

    int setOptions(String smiles, int start, List properties) {
        // The base class consumes its own options and returns the index of the first character it
        // did not use; an 's' at that position is taken as this reader's fix-stereo option and
        // skipped.
        int rval = super.setOptions(smiles, start, properties);
        // Guards the charAt below: when the base options run to the end of the string, there is no
        // character left to test.
        if(rval >= smiles.length())
            return rval;
        if (smiles.charAt(rval) == 's'){
            fixStereoFlag = true;
            rval++;
        }
        return rval;
    }
    
    /**
     * Parses an SMILES String and sets the molecule accordingly<br>
     * @param str The SMILES string
     * @param mol Molecule object for the result<br>
     */
    public boolean readMol(String str, Molecule mol) throws IOException {
        // The result of the base parse is passed on unchanged. The recorded format name depends on
        // whether the base reader's querySmarts flag selected SMARTS query mode.
        boolean ret = super.readMol(str, mol);
        mol.setInputFormat(querySmarts ? "cxsmarts" : "cxsmiles");
        return ret;
    }
    
    /**
     * Sets the molecule graph as absolute stereo in case of no fixStereo option
     * For CXSMILES non-marked molecules are considered absolute
     */
    boolean setChiralFlag(MoleculeGraph mol){
        // Without the 's' option, absolute stereo is forced and true is reported; with it, the
        // base implementation sets the flag and supplies the return value.
        if(! fixStereoFlag){
            mol.setAbsStereo(true);
            return true;
        }
        else{
            return super.setChiralFlag(mol);
        }
    }
    

    /**
     * Reads in the Extended Features:
     * <ul>
     * <li>r: relative stereo
     * <li>a: atoms of the absolute stereo group
     * <li>o: OR stereo group number followed by its atoms
     * <li>&amp;: AND stereo group number followed by its atoms
     * <li>f: fragments to be grouped together
     * <li>c: cis bond
     * <li>t: trans bond
     * <li>u: uncommon bond
     * <li>@, @@: atom parity flags
     * <li>^m: radical of type m on the following atoms,
     * 1, 2, 3, 4 or 5
     * <li>m: multicenter atom followed by its atoms
     * <li>LPatomNo: Lone Pair to be added
     * <li>LNatomNo: link node with minimum and maximum repetitions
     * and optional outer atoms
     * <li>lpatomNo value: implicit electron lone pairs
     * <li>wU: UP bond {@link beldetia.struc.MolBond}
     * <li>wD: DOWN bond {@link beldetia.struc.MolBond}
     * <li>w: wiggly bonds {@link beldetia.struc.MolBond}
     * <li>C or COORDINATE: coordinate bonds
     * <li>SgD: data sgroups
     * <li>AP_n: attachment points
     * <li>TLB, THB, TEB: bicyclo stereo descriptors
     * <li>$...$: atom aliases, $_AV:...$: extra labels
     * <li>(x,y,z;...): coordinates for atom 1, coordinates for atom 2
     * etc. ({@link beldetia.struc.MolAtom})
     * </ul>
     */
    int readExtendedFeatures(int ii, String token, Molecule mol) throws IOException {
        // dim collects the dimension implied by coordinates. calcnum holds the stereo group type
        // chosen by 'a' (1), 'o' (2) or '&' (3), and groupnum holds the group number read after
        // 'o' or '&'. radval keeps the internal radical value between the type and its atoms, and
        // att holds the digit of an AP_ entry.
        int dim = 0, atom = 0, num, calcnum = -1, groupnum = -1, radval = -1, att = -1;
        boolean wiggly = false;
        int aCount = mol.getAtomCount();
        // Lone pair atoms get indices counting up from the atom count at entry, one per LP entry,
        // so they come after every atom that existed when the block started.
        int nAtomInBond = aCount; // index of the next lone pair atom
        int bCount = mol.getBondCount();
        MolAtom node = null;
        MolBond bond = null;
        // atomref receives the finished bicyclo descriptor and atomref2 becomes the atom stored
        // inside it; leftRefs and rightRefs collect the two reference lists as graph indices.
        MolAtom atomref = null; // needed for bicyclo stereo
        MolAtom atomref2 = null;
        IntVector leftRefs = null; // needed for bicyclo stereo
        IntVector rightRefs = null;
        // Per-bond record of FCXCIS and FCXTRANS bits. It is indexed by graph bond index and sized
        // to the bond count at entry, so a bond that is named by both 'c' and 't' can be detected.
        int[] reassignBond = new int[bCount];
        // mc and molecule carry the multicenter sgroup, and the molecule that owns it, from the
        // center number to the member numbers that follow.
        MulticenterSgroup mc = null;
        Molecule fragment = null, molecule = null;
        // Counts the fusions already done; each fusion removes one reaction component, which
        // shifts the indices of later components.
        int fcount = 0;
        char ch;
        int len = token.length();

        // elem is the current parser state. It persists across characters, so numbers after
        // separators still belong to the last feature letter seen.
        int elem = NONE;
        int i;
        int specialBondType = 0;
        int bicycloType = 0;

        // if rxn, indices of the string follow the order reactants, agents, products
        RxnMolecule rxnMolecule = getRxnMolecule(mol);
        // For a plain molecule all six counts are 0, which makes both index mappings return their
        // input unchanged.
        int aCountR = getComponentNodeCount(rxnMolecule, REACTANTS);
        int aCountP = getComponentNodeCount(rxnMolecule, PRODUCTS);
        int aCountA = getComponentNodeCount(rxnMolecule, AGENTS);
        int bCountR = getComponentEdgeCount(rxnMolecule, REACTANTS);
        int bCountP = getComponentEdgeCount(rxnMolecule, PRODUCTS);
        int bCountA = getComponentEdgeCount(rxnMolecule, AGENTS);

        // The label lets nested switch cases end the whole scan; a normal end of the scan falls
        // through to exit below.
        parseLoop:
        for (; ii < len; ii++) {
            // num is rebuilt for each number because the digit branch accumulates into it.
            num = 0;
            ch = token.charAt(ii);
            switch (ch) {
                case 'r'://[r]elative stereo
                    // 'r' takes no numbers and leaves elem as it was; it only makes the whole
                    // molecule relative.
                    mol.setAbsStereo(false);
                    break;
                case 'a'://abs stereo
                    // calcnum is the stereo group type written to each listed atom. 'a' goes
                    // straight to STEREOATOM because absolute atoms carry no group number.
                    calcnum = 1;
                    elem = STEREOATOM;
                    break;
                case 'o'://rel stereo 
                    // 'o' and '&' first expect a group number (STEREOGROUP), which then switches
                    // to STEREOATOM for the atoms of that group; for example "o1:3,5" puts atoms 3
                    // and 5 into group 1 with type 2.
                    calcnum = 2;
                    elem = STEREOGROUP;
                    break;
                case '&': // AND enhanced stereo
                    calcnum = 3;
                    elem = STEREOGROUP;
                    break;
                case 'w':
                    // Any w, wU or wD entry sets this flag, and the flag stops exit from deriving
                    // parities.
                    wiggly = true;
                    // wU and wD skip the direction letter and the separator after it in one step,
                    // so the loop increment lands on the first number. Plain w keeps ii, so the
                    // next character is read normally.
                    if (ii + 2 < len) {
                        if (token.charAt(ii + 1) == 'U') {
                            elem = UP;
                            ii += 2;
                        } else if (token.charAt(ii + 1) == 'D') {
                            elem = DOWN;
                            ii += 2;
                        } else {
                            elem = WIGGLY;
                        }
                    }
                    break;
                case 'f':
                    elem = FUSE;
                    break;
                case 'c':
                    elem = CIS;
                    break;
                case 't':
                    elem = TRANS;
                    break;
                case 'u':
                    elem = UNCOMMON;
                    break;
                case '@':
                    // A second '@' right after the first turns IMPOSE into INVERS, so "@@:2" gives
                    // atom 2 the inverse mark while "@:2" gives it the direct one.
                    if (ii > 0 && token.charAt(ii - 1) == '@') {
                        elem = INVERS;
                    } else {
                        elem = IMPOSE;
                    }
                    break;
                case '^':
                    elem = RADICAL;
                    break;
                case 'L':
                    // Only LP and LN are recognized here; after any other letter following 'L',
                    // the state is left unchanged.
                    ch = token.charAt(ii + 1);
                    if (ch == 'P') {
                        elem = LONEPAIR;
                        ii++;
                    } else if (ch == 'N') {
                        elem = LINKNODE;
                        ii++;
                    }
                    break;
                case 'l':
                    // lp selects implicit lone pair counts; an 'l' on its own changes nothing.
                    if (token.charAt(ii + 1) == 'p') {
                        elem = IMPLICITLP;
                        ii++;
                    }
                    break;
                case 'm':
                    elem = MULTICENTER;
                    break;
                case 'C':
                    elem = SPECBOND;
                    specialBondType = MolBond.COORDINATE;
                    String special = "COORDINATE";
                    // Consumes as many letters of COORDINATE as follow, so both the short C and
                    // the full word are accepted; the loop stops at the first character that does
                    // not match, normally the separator before the numbers.
                    for (int s1 = 1; s1 < special.length(); s1++) {
                        if ((ch = token.charAt(ii + 1)) == special.charAt(s1)) {
                            ii++;
                        } else {
                            break;
                        }
                    }
                    break;
                case 'S': {
                    elem = NONE;
                    // The full "SgD:" prefix must be present before the four-character skip below.
                    if (len <= ii + 3) {
                        throw new MolFormatException("Invalid string representation in DataSgroup");
                    }
                    char s1 = token.charAt(ii + 1);
                    char s2 = token.charAt(ii + 2);
                    char s3 = token.charAt(ii + 3);
                    if (s1 != 'g' || s2 != 'D' || s3 != ':') {
                        throw new MolFormatException("Invalid string representation in DataSgroup");
                    }
                    ii += 4;
                    ch = token.charAt(ii);
                    if (ch >= '0' && ch <= '9') {
                        // A digit after "SgD:" starts the atom list of a data sgroup;
                        // readDataSgroup parses the whole entry and returns the index where it
                        // stopped.
                        ii = readDataSgroup(token, ii, mol, aCountR, aCountP, aCountA);
                        ch = token.charAt(ii);
                    }
                    // Steps back one so the for-loop increment revisits the current character,
                    // which may be a separator or the closing '|'.
                    ii--;
                    break;
                }
                case 'A': {
                    // 'A' is expected to be followed by P, '_' and a single digit. The digit, kept
                    // in att, selects which attachment point orders the ATT state creates for the
                    // atoms that follow.
                    if (len <= ii + 3) {
                        throw new MolFormatException("Invalid string representation in Attachment Point");
                    }
                    char c1 = token.charAt(++ii);
                    char c2 = token.charAt(++ii);
                    char c3 = token.charAt(++ii);
                    if (c1 == 'P' && c2 == '_' && c3 >= '0' && c3 <= '9') {
                        att = c3 - '0';
                        elem = ATT;
                    }
                    break;
                }
                case 'T': {
                    // TLB, THB and TEB select three bicyclo type codes. The states that follow
                    // expect the atom that receives the descriptor, the descriptor's own atom, the
                    // left reference list and then the right reference list.
                    if (len <= ii + 3) {
                        throw new MolFormatException("Invalid string representation in Bicyclo Stereo information");
                    }
                    char c1 = token.charAt(++ii);
                    char c2 = token.charAt(++ii);
                    if (c1 == 'L' && c2 == 'B') {
                        bicycloType = 5;
                    } else if (c1 == 'H' && c2 == 'B') {
                        bicycloType = 4;
                    } else if (c1 == 'E' && c2 == 'B') {
                        bicycloType = 6;
                    }
                    elem = BICYCLO1;
                    break;
                }
                default:
                    //atomnumber
                    if (ch >= '0' && ch <= '9') {
                        while (ii < len) {
                            ch = token.charAt(ii);
                            if (ch >= '0' && ch <= '9') {
                                num *= 10;
                                num += ch - '0';
                            } else {
                                ii--;
                                break;
                            }
                            ii++;
                        }

                        // What num means depends on the current state. A state that reads a tuple
                        // moves to its follow-up state, and the last element of the tuple moves
                        // back, so repeated tuples need only one feature letter.
                        switch (elem) {
                            case STEREOGROUP:
                                groupnum = num;
                                elem = STEREOATOM;
                                break;
                            case STEREOATOM: {
                                // Absolute atoms (calcnum 1) get only the group type; OR and AND
                                // atoms also get the group number read earlier. An atom that
                                // doesn't exist is an error.
                                int atomNo = recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA);
                                MolAtom stereoAtom = mol.getAtom(atomNo);
                                if (stereoAtom != null) {
                                    stereoAtom.setStereoGroupType(calcnum);
                                    if (calcnum != 1) {
                                        stereoAtom.setStereoGroupNumber(groupnum);
                                    }
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set atom " +
                                            atomNo + " to group" + groupnum + ". The atom doesn't exist.");
                                }
                                break;
                            }
                            case WIGGLY:
                                // Wiggly entries are atom.bond pairs: the atom is remembered here,
                                // and the bond number that follows is applied in WIGGLY1.
                                node = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                elem = WIGGLY1;
                                break;
                            case WIGGLY1: {
                                int nn = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(nn);
                                if (bond != null && node != null) {
                                    // The bond is marked wavy and swapped if needed so that its
                                    // first atom is the named one; the named atom's two low flag
                                    // bits are set to 3.
                                    bond.setFlags(MolBond.WAVY, MolBond.STEREO1_MASK);
                                    if (bond.getAtom1() != node) {
                                        bond.swap();
                                    }
                                    node.setFlags(3, 3);
                                    elem = WIGGLY;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set wiggly bond " +
                                            nn + ". The bond, or the from atom doesn't exist.");
                                }
                                break;
                            }
                            case UP:
                                // UP entries use the same atom.bond pairs as wiggly bonds;
                                // swapping before setting the flag makes the wedge start at the
                                // named atom.
                                node = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                elem = UP1;
                                break;
                            case UP1: {
                                int mm = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(mm);
                                if (bond != null && node != null) {
                                    if (bond.getAtom1() != node) {
                                        bond.swap();
                                    }
                                    bond.setFlags(MolBond.UP, MolBond.STEREO1_MASK);
                                    elem = UP;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set UP bond " +
                                            mm + ". The bond, or the from atom doesn't exist.");
                                }
                                break;
                            }
                            case DOWN:
                                // DOWN entries work exactly like UP entries but set the DOWN
                                // stereo flag.
                                node = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                elem = DOWN1;
                                break;
                            case DOWN1: {
                                int nt = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(nt);
                                if (bond != null && node != null) {
                                    if (bond.getAtom1() != node) {
                                        bond.swap();
                                    }
                                    bond.setFlags(MolBond.DOWN, MolBond.STEREO1_MASK);
                                    elem = DOWN;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set DOWN bond " +
                                            nt + ". The bond, or the from atom doesn't exist.");
                                }
                                break;
                            }
                            case FUSE:
                                // Fragment grouping applies only to reactions; for a plain
                                // molecule the scan ends here and exit runs.
                                if (rxnMolecule == null) {
                                    break parseLoop;
                                }
                                // The first number picks the component that the others are fused
                                // into, counted in reactant, agent, product order as getFragment
                                // expects.
                                fragment = getFragment(rxnMolecule, num - fcount, false);
                                elem = FUSE1;
                                break;
                            case FUSE1:
                                // Each later number removes its component and fuses it into the
                                // first. Removal shifts later components down by one, so fcount is
                                // subtracted: in "f:0.1.2" component 1 is removed, and then the
                                // original component 2 is found at index 1.
                                Molecule fragmentTo = getFragment(rxnMolecule, num - fcount, true);
                                fragment.fuse(fragmentTo);
                                fcount++;
                                break;
                            case CIS: {
                                int nx = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(nx);
                                if (bond != null) {
                                    int bdstat = 0;
                                    // A bond already marked trans that is now also marked cis gets
                                    // the status 192 (both bits of the cis/trans mask), meaning either
                                    // configuration.
                                    if (reassignBond[nx] != FCXTRANS) {
                                        // Cis is stated relative to the lowest-indexed other
                                        // neighbour at each end of the bond, and transformCT
                                        // converts that relation into the flag value stored for
                                        // the bond. For example, for bond 2-3 where atom 2 also
                                        // bonds 1 and 5 and atom 3 also bonds 4, the references
                                        // are atoms 1 and 4.
                                        int[][] connTab = mol.getCtab();
                                        int atom1 = mol.indexOf(bond.getAtom1());
                                        int atom2 = mol.indexOf(bond.getAtom2());
                                        int num1 = Integer.MAX_VALUE;
                                        for (i = 0; i < connTab[atom1].length; i++) {
                                            if (connTab[atom1][i] != atom2 &&
                                                    connTab[atom1][i] < num1) {
                                                num1 = connTab[atom1][i];
                                            }
                                        }
                                        // An end atom with no other neighbour gives no reference
                                        // atom, so the cis relation cannot be expressed and the
                                        // import fails.
                                        if (num1 == Integer.MAX_VALUE) {
                                            throw new MolFormatException("CIS bond cannot be set for bond " + nx +
                                                    " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) +
                                                    ',' + (mol.indexOf(bond.getAtom2()) + 1));
                                        }
                                        int num2 = Integer.MAX_VALUE;
                                        for (i = 0; i < connTab[atom2].length; i++) {
                                            if (connTab[atom2][i] != atom1 &&
                                                    connTab[atom2][i] < num2) {
                                                num2 = connTab[atom2][i];
                                            }
                                        }
                                        if (num2 == Integer.MAX_VALUE) {
                                            throw new MolFormatException("CIS bond cannot be set for bond " + nx +
                                                    " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) +
                                                    ',' + (mol.indexOf(bond.getAtom2()) + 1));
                                        }
                                        bdstat = bond.transformCT(mol.getAtom(num1), mol.getAtom(num2), MolBond.CIS);
                                    } else {
                                        bdstat = 192;
                                    }
                                    // Recording the mark lets a later 't' on the same bond see
                                    // that cis was already given.
                                    reassignBond[nx] |= FCXCIS;
                                    bond.setFlags(bdstat, MolBond.CTUMASK);
                                }
                                break;
                            }
                            case TRANS: {
                                int ny = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(ny);
                                if (bond != null) {
                                    int bdstat = 0;
                                    // Mirrors the CIS case with FCXCIS and FCXTRANS swapped: a
                                    // bond already marked only cis gets the combined value 192
                                    // instead of a computed one.
                                    if (reassignBond[ny] != FCXCIS) {
                                        // Reference atoms are chosen as for cis: the lowest other
                                        // neighbour index at each end.
                                        int[][] connTab = mol.getCtab();
                                        int atom1 = mol.indexOf(bond.getAtom1());
                                        int atom2 = mol.indexOf(bond.getAtom2());
                                        int num1 = Integer.MAX_VALUE;
                                        for (i = 0; i < connTab[atom1].length; i++) {
                                            if (connTab[atom1][i] != atom2 &&
                                                    connTab[atom1][i] < num1) {
                                                num1 = connTab[atom1][i];
                                            }
                                        }
                                        if (num1 == Integer.MAX_VALUE) {
                                            throw new MolFormatException("TRANS bond cannot be set for bond " + ny +
                                                    " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) +
                                                    ',' + (mol.indexOf(bond.getAtom2()) + 1));
                                        }
                                        int num2 = Integer.MAX_VALUE;
                                        for (i = 0; i < connTab[atom2].length; i++) {
                                            if (connTab[atom2][i] != atom1 &&
                                                    connTab[atom2][i] < num2) {
                                                num2 = connTab[atom2][i];
                                            }
                                        }
                                        if (num2 == Integer.MAX_VALUE) {
                                            throw new MolFormatException("TRANS bond cannot be set for bond " + ny +
                                                    " between atoms " + (mol.indexOf(bond.getAtom1()) + 1) +
                                                    ',' + (mol.indexOf(bond.getAtom2()) + 1));
                                        }
                                        bdstat = bond.transformCT(mol.getAtom(num1), mol.getAtom(num2), MolBond.TRANS);
                                    } else {
                                        bdstat = 192;
                                    }
                                    // After both 'c' and 't' on one bond, its entry holds both
                                    // bits.
                                    reassignBond[ny] |= FCXTRANS;
                                    bond.setFlags(bdstat, MolBond.CTUMASK);
                                }
                                break;
                            }
                            case UNCOMMON: {
                                int nz = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(nz);
                                if (bond != null) {
                                    // Adds the CTUNSPEC bit within the cis/trans mask, keeping any
                                    // cis/trans bit already present.
                                    bond.setFlags(bond.getFlags() | MolBond.CTUNSPEC, MolBond.CTUMASK);
                                }
                                break;
                            }
                            case IMPOSE: {
                                // Writes 1 into the atom's two low flag bits, and INVERS below
                                // writes 2; exit reads these bits as parity input for 2D
                                // molecules.
                                MolAtom center = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                if (center != null) {
                                    center.setFlags(1, 3);
                                }
                                break;
                            }
                            case INVERS: {
                                MolAtom center = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                if (center != null) {
                                    center.setFlags(2, 3);
                                }
                                break;
                            }
                            case RADICAL:
                                // The first number after ^ is the radical type from 1 to 5,
                                // translated to the internal radical value; any other type is
                                // rejected. Later numbers stay in RADICAL1 and name the atoms that
                                // receive it, so "^1:0,3" gives atoms 0 and 3 the value for type
                                // 1.
                                radval = (num == 1 ? 1 :
                                        num == 2 ? 2 :
                                        num == 3 ? 6 :
                                        num == 4 ? 10 :
                                        num == 5 ? 3 : 0);
                                if (radval != 0) {
                                    elem = RADICAL1;
                                } else {
                                    throw new MolFormatException("Radical type not supported.");
                                }
                                break;
                            case RADICAL1: {
                                int atomNo = recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA);
                                MolAtom radAtom = mol.getAtom(atomNo);
                                if (radAtom != null) {
                                    radAtom.setRadical(radval);
                                    // valenceCheck is called after the radical changes so that the
                                    // atom's valence state reflects it.
                                    radAtom.valenceCheck();
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set atom " +
                                            atomNo + " to radical" + radval +
                                            ". The atom doesn't exist.");
                                }
                                break;
                            }
                            case LONEPAIR:
                                // The atom number is checked against the atom count at entry. Each
                                // LP entry takes a lone pair atom from reuseAtom at the next index
                                // from nAtomInBond and bonds it to the named atom with a single
                                // bond.
                                if (num >= 0 && num < aCount) {
                                    MolAtom atom1 = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    MolAtom atom2 = mol.reuseAtom(0x82, nAtomInBond++);
                                    mol.add(new MolBond(atom1, atom2, MolBond.SINGLE));
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set the lone pair to the atom " +
                                            num);
                                }
                                break;
                            case MULTICENTER:
                                // The center atom becomes a MULTICENTER atom, and a new
                                // MulticenterSgroup is created on the atom's parent molecule,
                                // which is kept in molecule for attaching the members.
                                if (num >= 0 && num < aCount) {
                                    MolAtom center = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    center.setAtno(MolAtom.MULTICENTER);
                                    molecule = (Molecule) center.getParent();
                                    mc = new MulticenterSgroup(molecule);
                                    mc.setCentralAtom(center);
                                    elem = MULTICENTER1;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set MULTICENTER atom " +
                                            num);
                                }
                                break;
                            case MULTICENTER1:
                                // ch still holds the character after this number. A ',' ends the
                                // member list, so the next number starts a new center, while '.'
                                // keeps collecting members; "m:4:0.1.2,9:7.8" makes 0, 1 and 2
                                // members of center 4, and 7 and 8 members of center 9.
                                if (ch == ',')
                                    elem = MULTICENTER;
                                if (num >= 0 && num < aCount) {
                                    molecule.setSgroupParent(mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA)), mc, true);
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set MULTICENTER atom " +
                                            num);
                                }
                                break;
                            case SPECBOND:
                                // Coordinate bond entries are atom.bond pairs like wiggly bonds,
                                // and the atom given first becomes the bond's first atom.
                                if (num >= 0 && num < aCount) {
                                    node = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    elem = SPECBOND1;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set special bond to atom " +
                                            num);
                                }
                                break;
                            case SPECBOND1: {
                                int nn = recalculateBondIndexIfReaction(num, bCountR, bCountP, bCountA);
                                bond = mol.getBond(nn);
                                if (bond != null && node != null) {
                                    // Sets the bond type to coordinate, then swaps the bond if
                                    // needed so that it starts at the named atom.
                                    bond.setType(specialBondType);
                                    if (bond.getAtom1() != node) {
                                        bond.swap();
                                    }
                                    elem = SPECBOND;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set special bond " +
                                            nn);
                                }
                                break;
                            }
                            case IMPLICITLP:
                                if (num >= 0 && num < aCount) {
                                    // This index is mapped to the graph order like the other atom
                                    // references.
                                    node = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    elem = IMPLICITLP1;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set implicit lone pair to the atom " +
                                            num);
                                }
                                break;
                            case IMPLICITLP1:
                                // lp entries are atom:count pairs. The count must be positive; it
                                // is stored with setElectronProp, and the state returns to
                                // IMPLICITLP for the next pair.
                                if (num > 0) {
                                    node.setElectronProp(num);
                                    elem = IMPLICITLP;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set implicit lone pair value to " +
                                            num);
                                }
                                break;
                            case LINKNODE:
                                // LN entries read an atom, a minimum and a maximum repetition
                                // count, and optionally two outer atoms separated by '.'.
                                if (num >= 0 && num < aCount) {
                                    node = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    elem = LINKNODE1;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nCould not set Link Node " +
                                            num);
                                }
                                break;
                            case LINKNODE1:
                                if (num >= 0) {
                                    node.setMinRepetitions(num);
                                    elem = LINKNODE2;
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nLink Node minimum repetition " +
                                            num);
                                }
                                break;
                            case LINKNODE2:
                                if (num >= 0) {
                                    node.setMaxRepetitions(num);
                                    // Looks at the character after the maximum. A '.' announces
                                    // explicit outer atoms; otherwise ligands 0 and 1 of the node
                                    // are used and the next number starts a new link node, so
                                    // "LN:3:1.4|" gives atom 3 the range 1 to 4 with outer ligands
                                    // 0 and 1.
                                    if (token.charAt(ii + 1) == '.') {
                                        elem = LINKNODE3;
                                    } else {
                                        node.setLinkNodeOuterAtom(0, 0);
                                        node.setLinkNodeOuterAtom(1, 1);
                                        elem = LINKNODE;
                                    }
                                } else {
                                    throw new MolFormatException(
                                            "Extended Feature import error.\nLink Node maximum repetition " +
                                            num);
                                }
                                break;
                            case LINKNODE3:
                                if (num >= 0) {
                                    // The outer atom number is passed on as that atom's index in
                                    // the node's ligand list.
                                    node.setLinkNodeOuterAtom(0, node.getLigandIndex(mol.getAtom(num)));
                                }
                                elem = LINKNODE4;
                                break;
                            case LINKNODE4:
                                if (num >= 0) {
                                    node.setLinkNodeOuterAtom(1, node.getLigandIndex(mol.getAtom(num)));
                                }
                                elem = LINKNODE;
                                break;
                            case ATT:
                                // Clears any radical on the atom, then adds one new ATTACH_POINT
                                // atom with a single bond for order 1 (AP_1), one for order 2
                                // (AP_2), or both (AP_3); other digits only clear the radical. The
                                // state stays ATT, so several atoms can follow.
                                if (num >= 0 && num < aCount) {
                                    MolAtom apAtom = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    apAtom.setRadical(0);
                                    if (att == 1 || att == 3) {
                                        MolAtom attach = new MolAtom(MolAtom.ATTACH_POINT);
                                        attach.setRgroupAttachmentPointOrder(1);
                                        MolBond apBond = new MolBond(apAtom, attach, MolBond.SINGLE);
                                        mol.add(attach);
                                        mol.add(apBond);
                                    }
                                    if (att == 2 || att == 3) {
                                        MolAtom attach = new MolAtom(MolAtom.ATTACH_POINT);
                                        attach.setRgroupAttachmentPointOrder(2);
                                        MolBond apBond = new MolBond(apAtom, attach, MolBond.SINGLE);
                                        mol.add(attach);
                                        mol.add(apBond);
                                    }
                                } else {
                                    throw new MolFormatException("Extended Feature import error.\nCould not set attachment point to " + num);
                                }
                                break;
                            case BICYCLO1:
                                // The first number is the atom that will hold the descriptor.
                                if(num >= 0 && num < aCount){
                                    atomref = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    elem = BICYCLO2;
                                }else{
                                    throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                                }
                                break;
                            case BICYCLO2:
                                if(num >= 0 && num < aCount){
                                    // The second number is the atom stored inside the descriptor.
                                    atomref2 = mol.getAtom(recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA));
                                    elem = BICYCLO3;
                                }else{
                                    throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                                }
                                break;
                            case BICYCLO3:
                                // Collects left reference atoms until a ',' or ':' switches to the
                                // right list.
                                if (num >= 0 && num < aCount) {
                                    int atomNo = recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA);
                                    if (leftRefs == null) {
                                        leftRefs = new IntVector();
                                    }
                                    leftRefs.add(atomNo);
                                } else {
                                    throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                                }
                                break;
                            case BICYCLO4:
                                // Collects right reference atoms until a separator or the end of
                                // the block completes the descriptor.
                                if(num >= 0 && num < aCount){
                                    int atomNo = recalculateAtomIndexIfReaction(num, aCountR, aCountP, aCountA);
                                    if(rightRefs == null){
                                        rightRefs = new IntVector();
                                    }
                                    rightRefs.add(atomNo);
                                }else{
                                    throw new MolFormatException("Extended Feature import error. Bicyclo stereo descriptor setting failure");
                                }
                                break;
                            default:
                                break;
                        }
                    } else if (ch == '$') {
                        boolean extraLabel = false;
                        // "$_AV:" marks the list as extra labels rather than aliases; the prefix
                        // is skipped so that the labels start after the colon.
                        if (ii + 4 < len && token.charAt(ii + 1) == '_' && token.charAt(ii + 2) == 'A' && token.charAt(ii + 3) == 'V' && token.charAt(ii + 4) == ':') {
                            extraLabel = true;
                            ii = ii + 4;
                        }
                        // Labels are separated by ';', and each ';' moves on to the next atom;
                        // empty entries leave atoms unlabeled, so "$A;;B$" labels atoms 0 and 2.
                        atom = 0;
                        ii++;
                        while (ii < len) {
                            ch = token.charAt(ii);
                            if (ch == ';') {
                                atom++;
                            } else if (ch == '$' || ch == ',') {
                                break;
                            } else if (ch == '|' || ch == ' ' || ch == '\t') {
                                // A terminator inside the label list ends the whole extended block
                                // at once.
                                exit(mol, dim, wiggly);
                                return ii;
                            } else {
                                // Collects one label up to the next '$' or ';'.
                                int ll = ii;
                                while (ii < len) {
                                    if (ch == '$' || ch == ';') {
                                        break;
                                    }
                                    ii++;
                                    ch = token.charAt(ii);
                                }
                                String label = token.substring(ll, ii);
                                int nx = label.length();
                                int n = recalculateAtomIndexIfReaction(atom, aCountR, aCountP, aCountA);
                                MolAtom labeledAtom = mol.getAtom(n);
                                if (labeledAtom != null) {
                                    if (extraLabel) {
                                        labeledAtom.setExtraLabel(label);
                                    } else if (label.charAt(nx - 1) == 'p' && label.charAt(nx - 2) == '_') {
                                        labeledAtom.setAtno(MolAtom.PSEUDO);
                                        labeledAtom.setAliasstr(label.substring(0, nx - 2));
                                    } else if (label.charAt(0) == '_' && label.charAt(1) == 'R') {
                                        int r = 0;
                                        for (int jj = 2; jj < nx; jj++) {
                                            char c = label.charAt(jj);
                                            if (c > '9' || c < '0') {
                                                break;
                                            }
                                            r = 10 * r + (c - '0');
                                        }
                                        if (labeledAtom.getAtno() == MolAtom.ANY || labeledAtom.getQuerystr().equals("[$([#1,*])]")) {
                                            labeledAtom.setQuerystr(null);
                                            labeledAtom.setAtno(MolAtom.RGROUP);
                                            labeledAtom.setRgroup(r);
                                        }
                                    } else if (label.charAt(0) == '_' && label.charAt(1) == 'A' && label.charAt(2) == 'P') {
                                        int ap = 0;
                                        for (int jj = 3; jj < nx; jj++) {
                                            char c = label.charAt(jj);
                                            if (c > '9' || c < '0') {
                                                break;
                                            }
                                            ap = 10 * ap + (c - '0');
                                        }
                                        labeledAtom.setQuerystr(null);
                                        labeledAtom.setAtno(MolAtom.ATTACH_POINT);
                                        labeledAtom.setRgroupAttachmentPointOrder(ap);
                                    } else {
                                        // Any other label is stored as the atom's alias string.
                                        labeledAtom.setAliasstr(label);
                                    }
                                } else {
                                    throw new MolFormatException("Extended Feature import error. \nCould not set alias string to the " +
                                                n + "th atom.");
                                }
                                // Steps back so that the increment of the while loop lands on the
                                // ';' or '$' that ended the label, which is then handled as a
                                // separator.
                                ii--;
                            }
                            ii++;
                        }
                    } else if (ch == '(') {
                        // Coordinates are given per atom as x,y,z and separated by ';'. atom
                        // counts the entries and is mapped for reactions like any other atom
                        // number.
                        atom = 0;
                        ii++;
                        while (ii < len) {
                            int ll = ii;
                            ch = token.charAt(ii);
                            if (ch == ';') {
                                atom++;
                                ii++;
                            } else if (ch == ')') {
                                break;
                            } else if (ch == '|' || ch == ' ' || ch == '\t') {
                                exit(mol, dim, wiggly);
                                return ii;
                            } else {
                                while (ii < len) {
                                    if (ch == ')' || ch == ';') {
                                        break;
                                    }
                                    ii++;
                                    ch = token.charAt(ii);
                                }
                                int nx = token.substring(ll, ii).length();
                                MolAtom coordAtom = mol.getAtom(recalculateAtomIndexIfReaction(atom, aCountR, aCountP, aCountA));
                                if (nx == 0) {
                                    coordAtom.setXYZ(0, 0, 0);
                                } else {
                                    // The first two comma-terminated fields become x and y; once
                                    // the second comma is passed, the next character triggers
                                    // reading the rest, up to the ';' or ')', as z. Empty fields
                                    // give 0, so "1.5,,2" gives (1.5, 0, 2).
                                    int comma = 0;
                                    double crd[] = new double[3];
                                    int k = ll;
                                    for (int j = ll; j < ii; j++) {
                                        char c = token.charAt(j);
                                        if (comma < 2 && c == ',') {
                                            crd[comma++] = (token.substring(k, j).length() == 0) ? 0.0 : Double.valueOf(token.substring(k, j)).doubleValue();
                                            k = j + 1;
                                        } else if (comma == 2) {
                                            crd[comma++] = (token.substring(k, ii).length() == 0) ? 0.0 : Double.valueOf(token.substring(k, ii)).doubleValue();
                                        }
                                    }
                                    coordAtom.setXYZ(crd[0], crd[1], crd[2]);
                                    // The dimension only grows: a nonzero z gives 3, otherwise a
                                    // nonzero y gives 2, and an x-only coordinate leaves it
                                    // unchanged.
                                    if (dim == 0) {
                                        if (crd[2] != 0) {
                                            dim = 3;
                                        } else {
                                            if (crd[1] != 0) {
                                                dim = 2;
                                            }
                                        }
                                    } else if (dim == 2) {
                                        if (crd[2] != 0) {
                                            dim = 3;
                                        }
                                    }
                                }
                            }
                        }
                        // For a reaction with coordinates, the reaction arrow is set once all
                        // coordinates are in place.
                        if (dim > 0 && rxnMolecule != null) {
                            rxnMolecule.setReactionArrow();
                        }
                    } else if (ch == '|' || ch == ' ' || ch == '\t') {
                        // A block that ends while the right reference list is being read still
                        // completes the pending bicyclo descriptor, merging it with any descriptor
                        // the atom already holds.
                        if(elem == BICYCLO4){
                            atomref.setBicycloStereo(
                                    BicycloStereoRecognizer.addStereoDescriptor(
                                            createBicycloSD(atomref, atomref2, bicycloType, leftRefs, rightRefs, mol),
                                            atomref.getBicycloStereo()
                                                    ));
                            leftRefs.clear();
                            rightRefs.clear();
                        }
                        break parseLoop;
                    } else if (ch == ',' || ch == ':') {
                        // In FUSE1, a ',' or ':' ends the group so the next number picks a new
                        // target; '.' stays in FUSE1 and adds more components to the same target.
                        if (elem == FUSE1) {
                            elem = FUSE;
                        } else if (elem == BICYCLO3) {
                            // The state switches to the right list only after at least one left
                            // reference was read, so the separator just before the first left
                            // reference doesn't move it; "TLB:1:2:3.4:5.6|" gives left references
                            // 3 and 4 and right references 5 and 6.
                            if (leftRefs != null && leftRefs.size() != 0) {
                                elem = BICYCLO4;
                            }
                        } else if (elem == BICYCLO4) {
                            // A separator after the right list completes the descriptor and resets
                            // to BICYCLO1 with the same type, so another descriptor can follow
                            // without a new T entry.
                            atomref.setBicycloStereo(
                                    BicycloStereoRecognizer.addStereoDescriptor(
                                            createBicycloSD(atomref, atomref2, bicycloType, leftRefs, rightRefs, mol),
                                            atomref.getBicycloStereo()
                                    ));
                            atomref = null;
                            atomref2 = null;
                            leftRefs.clear();
                            rightRefs.clear();
                            elem = BICYCLO1;
                        }
                    } else if (ch != '.') {
                        throw new MolFormatException(ch +
                                                     ": unknown BeldeTia Extended SMILES feature");
                    }
                    break;
            }
        }
        // Reached when the scan breaks out or runs to the end of the text; the returned index
        // tells the caller where the block stopped.
        exit(mol, dim, wiggly);
        return ii;
    }

    /**
     * Turns the collected graph indices into atoms and builds the descriptor around atom2 with the
     * chosen type code.
     */
    private static BicycloStereoDescriptor createBicycloSD(MolAtom atom, MolAtom atom2, int bicycloType, IntVector leftRefs, IntVector rightRefs, Molecule mol) {
        MolAtom[] leftRef = new MolAtom[leftRefs.size()];
        for (int i = 0; i < leftRef.length; i++) {
            leftRef[i] = mol.getAtom(leftRefs.get(i));
        }
        MolAtom[] rightRef = new MolAtom[rightRefs.size()];
        for (int i = 0; i < rightRef.length; i++) {
            rightRef[i] = mol.getAtom(rightRefs.get(i));
        }
        return new BicycloStereoDescriptor(atom2, bicycloType, leftRef, rightRef);
    }

    /**
     * selects the ith fragment of a reaction.
     * <p>
     * If i is smaller than the number of reactants 
     * the selected fragment is one of the reactants.  
     * If i is not smaller than the number of reactants 
     * but smaller than the sum of reactants and agents
     * the i - nReact element of agents will be selected,
     * otherwise the product is considered.
     *
     * @param m the reaction we take the fragment from
     * @param i index of the selected component
     * @param rem if true then the element will be removed from the reaction 
     */
    static final Molecule getFragment(RxnMolecule m, int i, boolean rem) {
        // For example, with 2 reactants and 1 agent, i = 2 selects agent 0 and i = 4 selects
        // product 1.
        int nReactant = m.getReactantCount();
        int nAgent = m.getAgentCount();
        if (i < nReactant) {
            return rem ? m.removeComponent(REACTANTS, i) : m.getReactant(i);
        } else if (i < nReactant + nAgent) {
            return rem ? m.removeComponent(AGENTS, i - nReactant) : m.getAgent(i - nReactant);
        } else {
            return rem ? m.removeComponent(PRODUCTS, i - nReactant - nAgent) : m.getProduct(i - nReactant - nAgent);
        }
    }

    /**
     * ends the reading of the BeldeTia atom feature.
     * Sets the dimension, clears the cis/trans flags of double bonds
     * that cannot be cis/trans and sets the parities if
     * it is a 2D molecule without wiggly bonds.
     *
     * @param mol the molecule
     * @param dim the dimension of the molecule
     * @param wiggly true if wiggly bonds were read
     * @return false if setting the parities succeeded, true otherwise
     */
    static final boolean exit(Molecule mol, int dim, boolean wiggly) {
        int n;
        // The dimension is set even when it is 0, which is the case when no coordinates were read.
        mol.setDim(dim);
        // When coordinates were read, double bonds whose ends cannot carry cis/trans lose all of
        // their cis/trans bits.
        if (dim > 0) {
            int bCount = mol.getBondCount();
            for (n = 0; n < bCount; n++) {
                MolBond bond = mol.getBond(n);
                if (bond.getType() == MolBond.DOUBLE &&
                        !mol.canBeCT(mol.indexOf(bond.getAtom1()),
                                     mol.indexOf(bond.getAtom2()))) {
                    bond.setFlags(0, MolBond.CTUMASK);
                }
            }
        }
        // Parities come from the three low flag bits of each atom, where the IMPOSE and INVERS
        // states wrote their marks; this runs only for 2D input with no w entry.
        if (!wiggly && dim == 2) {
            int aCount = mol.getAtomCount();
            int[] sp = new int[aCount];
            for (n = 0; n < aCount; n++) {
                sp[n] = (mol.getAtom(n).getFlags() & 7);
            }
            return !mol.setParity(sp);
        }
        return true;
    }

    /**
     * recalculates the index of an atom involved
     * in a reaction with respect to the whole reaction
     * that gets built from a single graph.
     * Indices in the string follow the order reactants, agents, products,
     * the graph holds reactants, products, agents.
     *
     * @param i the original index of the atom in the string
     * @param nR the number of atoms in the reactant block
     * @param nP the number of atoms in the product block
     * @param nA the number of atoms in the agent block
     * @return the index of the atom in the single graph 
     */
    static final int recalculateAtomIndexIfReaction(int i, int nR, int nP, int nA) {
        // For example, with 3 reactant, 2 agent and 4 product atoms, text index 1 stays 1, agent
        // index 3 becomes 7 and product index 5 becomes 3.
        if (i < nR) {
            return i;
        } else if (i < nA + nR) {
            return i + nP;
        }
        return i - nA;
    }


   /**
     * recalculates the index of a bond involved
     * in a reaction with respect to the whole reaction
     * that gets built from a single graph.
     * Indices in the string follow the order reactants, agents, products,
     * the graph holds reactants, products, agents.
     *
     * @param i the original index of the bond in the string
     * @param nR the number of bonds in the reactant block
     * @param nP the number of bonds in the product block
     * @param nA the number of bonds in the agent block
     * @return the index of the bond in the single graph 
     */
    static final int recalculateBondIndexIfReaction(int i, int nR, int nP, int nA) {
         // Bonds follow the same block layout as atoms, so the same mapping is applied with bond
         // counts.
         return recalculateAtomIndexIfReaction(i, nR, nP, nA);
    }

    /**
     * Returns the reaction the molecule is the part of.
     * <i>Note:</i> It gives null if the molecule is neither a reaction
     * nor an Rgroup molecule with a reaction root.
     */
    static final RxnMolecule getRxnMolecule(Molecule m) {
        RxnMolecule rxnmol = null;
        // An R-group molecule whose root is a reaction also counts, so reaction index mapping
        // applies when the reaction sits under an RgMolecule.
        if (m instanceof RxnMolecule) {
            rxnmol = (RxnMolecule) m;
        } else if (m instanceof RgMolecule) {
            Molecule mol = ((RgMolecule) m).getRoot();
            if (mol instanceof RxnMolecule) {
                rxnmol = (RxnMolecule) mol;
            }
        }
        return rxnmol;
    }

    /**
     * Gets the number of atoms in a component (reactants/agents/products) of a reaction.
     * @param rxnMolecule The reaction we take the fragment from
     * @param component component index: REACTANTS, PRODUCTS or AGENTS
     * @return the number of atoms, 0 if there is no reaction
     */
    static final int getComponentNodeCount(RxnMolecule rxnMolecule, int component) {
        // Adds up the atom counts of all molecules in the requested component; a component code
        // other than the three constants gives 0.
        if (rxnMolecule == null) {
            return 0;
        }
        int aCount = 0;
        if (component == REACTANTS) {
            for (int i = 0; i < rxnMolecule.getReactantCount(); i++) {
                aCount += rxnMolecule.getReactant(i).getAtomCount();
            }
        } else if (component == PRODUCTS) {
            for (int i = 0; i < rxnMolecule.getProductCount(); i++) {
                aCount += rxnMolecule.getProduct(i).getAtomCount();
            }
        } else if (component == AGENTS) {
            for (int i = 0; i < rxnMolecule.getAgentCount(); i++) {
                aCount += rxnMolecule.getAgent(i).getAtomCount();
            }
        }
        return aCount;
    }

    /**
     * Gets the number of bonds in a component (reactants/agents/products)  of a reaction.
     * @param rxnMolecule The reaction we take the fragment from
     * @param component component index: REACTANTS, PRODUCTS or AGENTS
     * @return the number of bonds, 0 if there is no reaction
     */
    static final int getComponentEdgeCount(RxnMolecule rxnMolecule, int component) {
        // Same summation as getComponentNodeCount, over bond counts.
        if (rxnMolecule == null) {
            return 0;
        }
        int bCount = 0;
        if (component == REACTANTS) {
            for (int i = 0; i < rxnMolecule.getReactantCount(); i++) {
                bCount += rxnMolecule.getReactant(i).getBondCount();
            }
        } else if (component == PRODUCTS) {
            for (int i = 0; i < rxnMolecule.getProductCount(); i++) {
                bCount += rxnMolecule.getProduct(i).getBondCount();
            }
        } else if (component == AGENTS) {
            for (int i = 0; i < rxnMolecule.getAgentCount(); i++) {
                bCount += rxnMolecule.getAgent(i).getBondCount();
            }
        }
        return bCount;
    }


    /**
     * Parses the atoms and fields of an SgD data sgroup.
     */

    static final int readDataSgroup(String token, int ii, Molecule mol, int  aCountR, int aCountP, int aCountA) throws IOException {
        // Creates the data sgroup on mol; each listed atom is added to it and gets it as its
        // sgroup parent.
        DataSgroup ds = new DataSgroup(mol);
        char ch = token.charAt(ii);
        int len = token.length();
        int atomNo = 0;

        // Atom numbers may be separated by any character other than ':' and '|'. A ':' ends the
        // list, while '|' returns at once, leaving an sgroup that has atoms but no fields.
        while (ii < len) {
            ch = token.charAt(ii);
            if (ch >= '0' && ch <= '9') {
                atomNo = 0;
                while (ii < len) {
                    ch = token.charAt(ii);
                    if (ch >= '0' && ch <= '9') {
                        atomNo *= 10;
                        atomNo += ch - '0';
                    } else {
                        ii--;
                        break;
                    }
                    ii++;
                }
                int atomnum2 = recalculateAtomIndexIfReaction(atomNo, aCountR, aCountP, aCountA);
                MolAtom atom = mol.getAtom(atomnum2);
                ds.add(atom);
                mol.setSgroupParent(atom, ds, true);
            } else if (ch == ':') {
                break;
            } else if (ch == '|') {
                return ii;
            }
            ii++;
        }
        // Skips the ':' that ended the atom list.
        ii++;
        // The fields follow in a fixed order: name, data, query operator, units and tag. Each is
        // read by parseLinetoString, and any exception while reading one, including running past
        // the text, is reported with that field's name.
        StringBuffer fieldname = new StringBuffer();
        try {
            ii = parseLinetoString(token, ii, fieldname);
        } catch (Exception e) {
            throw new MolFormatException("Invalid field name in DataSgroup");
        }
        ds.setFieldName(fieldname.toString());
        StringBuffer fielddata = new StringBuffer();
        try {
            ii = parseLinetoString(token, ii, fielddata);
        } catch (Exception e) {
            throw new MolFormatException("Invalid data value in DataSgroup");
        }
        ds.setData(fielddata.toString());
        StringBuffer queryOp = new StringBuffer();
        try {
            ii = parseLinetoString(token, ii, queryOp);
        } catch (Exception e) {
            throw new MolFormatException("Invalid query operator in DataSgroup");
        }
        ds.setQueryOp(queryOp.toString());
        StringBuffer units = new StringBuffer();
        try {
            ii = parseLinetoString(token, ii, units);
        } catch (Exception e) {
            throw new MolFormatException("Invalid unit in DataSgroup");
        }
        ds.setUnits(units.toString());
        StringBuffer tag = new StringBuffer();
        try {
            ii = parseLinetoString(token, ii, tag);
        } catch (Exception e) {
            throw new MolFormatException("Invalid tag in DataSgroup");
        }
        // Only a tag of exactly one character is stored.
        if (tag.length() == 1) {
            ds.setTag(tag.charAt(0));
        }
        ch = token.charAt(ii);
        // An optional '(' after the fields gives placement: "(-1)" marks the data as not detached,
        // and "(x,y)" sets absolute coordinates, so "(1.5,2)" gives x 1.5 and y 2.
        if (ch == '(') {
            ii++;
            int k = ii;
            while (ii < len && ch != ')') {
                ii++;
                ch = token.charAt(ii);
            }
            ii++;
            int d = ii;
            double crd[] = new double[2];
            int comma = 0;
            for (int j = k; j < d; j++) {
                char c = token.charAt(j);
                // Each value ends at a ',' or at the closing ')', which sits at d - 1.
                if (c == ',' || j == d - 1) {
                    crd[comma++] = (token.substring(k, j).length() == 0) ? 0.0 : Double.valueOf(token.substring(k, j)).doubleValue();
                    k = j + 1;
                }
            }
            if (comma == 1 && crd[0] == -1) {
                ds.setDataDetached(false);
            } else if (comma == 2) {
                ds.setAbsoluteXY(crd[0], crd[1]);
            }
        }
        return ii;
    }

    /**
     * Copies characters into sb until ':', where the returned index is just past it, until ',' or
     * '|', where the returned index is on it, or until the end of the line.
     */
    static final int parseLinetoString(String line, int i, StringBuffer sb) throws IOException {
        char c = 0;
        int len = line.length();
        while (i < len) {
            c = line.charAt(i);
            // '&#', decimal digits and ';' add the character with that code, so delimiters can
            // appear inside a field; "a&#44;b:" yields "a,b". An '&' not followed by '#', or a
            // code not closed by ';', throws.
            if (c == '&') {
                i++;
                if (line.charAt(i) != '#') {
                    throw new MolFormatException();
                } else {
                    i++;
                    c = line.charAt(i);
                    if (c >= '0' && c <= '9') {
                        c = 0;
                        while (i < len) {
                            char ch = line.charAt(i);
                            if (ch >= '0' && ch <= '9') {
                                c = (char) ((int) c * 10 + (ch - '0'));
                            } else {
                                i--;
                                break;
                            }
                            i++;
                        }
                        sb.append(c);
                        // Moves from the last digit to the ';' that must close the code; the loop
                        // increment then steps past it.
                        i++;
                    }
                    if (line.charAt(i) != ';') {
                        throw new MolFormatException();
                    }
                }
            } else if (c == ':') {
                i++;
                return i;
            } else if (c == ',') {
                return i;
            } else if (c == '|') {
                return i;
            } else {
                sb.append(c);
            }
            i++;
        }
        return i;
    }
}
