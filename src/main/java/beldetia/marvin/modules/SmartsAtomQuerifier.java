/*
 * Turns one SMARTS atom expression into properties of a MolAtom and returns the parsed tree
 * rendered back as a SMARTS atom. callback is the entry point: it either switches the
 * compatibility mode or parses the string, runs a fixed sequence of tree passes and then copies
 * the results onto the atom in initialize. Each pass records atomic number, aromaticity, charge,
 * mass, map, valence or count queries into the initValues slots and relabels each node it consumes
 * as JJTANYORQUERY. recordInitialization arbitrates between passes, so most slots keep their first
 * value, and several passes return early once an atom symbol is known. The instance keeps per-call
 * scratch state (initValues, listArray, listArrayLength, listAtoms, the alias and the query text),
 * so one querify call must finish before the next starts on the same instance.
 */
package beldetia.marvin.modules;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.marvin.modules.smarts.TokenMgrError;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

import java.io.StringReader;
import java.util.Arrays;
import java.util.Vector;

/**
 * Implements the parser's tree-constant interface so the JJT node ids compare unqualified, and the
 * callback interface through which the object is driven.
 */
public class SmartsAtomQuerifier implements SmartsAtomTreeParserTreeConstants, CallbackIface {

    /**
     * Scratch list of atomic numbers shared by the not-list collectors, removeArrayDuplicates and
     * processAtomList. The collectors allocate it at MAX_NOTLISTARRAY_LENGTH entries,
     * processAtomList may replace it with an exact-length array, and only the first
     * listArrayLength entries are meaningful.
     */
    private int[] listArray;
    /**
     * Scratch text list filled by collectGenericListAtoms; transformGenericAtoms joins its first
     * listArrayLength entries with commas. It is not cleared between calls, so only the count
     * decides which entries are read.
     */
    private String[] listAtoms;
    private int listArrayLength;
    /**
     * indicates whether all atom list entries are lower case letters
     * -1: undefined; 1: all lower case; 2: all higher case; 3: mixed ; 100: others
     */
    private int listAliphaticFlagCandidate = -1;

    /**
     * Capacity of the scratch arrays; the collectors that check it stop adding once it is reached,
     * dropping further terms without notice.
     */
    private static final int MAX_NOTLISTARRAY_LENGTH = 256;

    // used to force initialization of a property only once
    private int[] initValues;
    /**
     * Set by transformPseudoAtom on a match and copied to the atom by initialize when the recorded
     * atom symbol value is 136.
     */
    private String initAliasStr;

    /**
     * Sentinel that marks an initValues slot as not yet recorded; clearInitValues fills every slot
     * with it.
     */
    private static final int UNDEF = -10000;
    /**
     * Size of initValues, one slot for each I_ index from 0 to 12.
     */
    private static final int INITIALIZEDLENGTH = 13;
    private static final int I_ATOMSYMBOL = 0;
    private static final int I_CHARGE = 1;
    private static final int I_MAP = 2;
    private static final int I_MASS = 3;
    private static final int I_A = 4;
    private static final int I_HCAPITAL = 5;
    private static final int I_RCAPITAL = 6;
    private static final int I_RSMALL = 7;
    private static final int I_V = 8;
    private static final int I_X = 9;
    private static final int I_D = 10;
    private static final int I_HSMALL = 11;
    private static final int I_ALIASSTRING = 12;

    /**
     * Decides whether a bare H, including negated H and H in atom lists, is read as a hydrogen
     * atom rather than an H count; callback can switch it with the key setMarvinCompMode.
     */
    private boolean marvinCompMode = true;

    private String fullQueryString = null; // for use only in printHWarning

    /**
     * Symbols getFirstSmartsAtom may find without brackets at the start of a recursive SMARTS; the
     * two-letter symbols precede their one-letter prefixes so that Cl is not taken as C, nor Br as
     * B.
     */
    private static String[] bracketlessSymbols;
    private static String[] bracketlessQueries;

    static {
        bracketlessSymbols = new String[] {
            "*", "Cl", "cl", "Br", "br", "B", "b", "C", "c", "N", "n",
            "O", "o", "P", "p", "S", "s",
            "F", "f",
            "I", "i"
        };

        // Query letters tried only when no symbol matched; each is wrapped in brackets to form a
        // one-atom expression.
        bracketlessQueries = new String[] {
            "a", "A", "r", "R", "H", "h"
        };
    }

    /**
     * Marvin compatibility mode (default) uses element-oriented meaning of H atom. I.e.
     * H is hydrogen atom, rather than total H count.
     * @return <code>true</code> is SmartsAtomQuerifier runs in Marvin compatibility mode
     */
    public boolean isMarvinCompMode() {
        return marvinCompMode;
    }

    /**
     * Sets the Marvin compatibility mode of the SmartsAtomQuerifier.
     * H is hydrogen atom in Marvin compatibility mode.
     * @param marvinCompMode <code>true</code> is SmartsAtomQuerifier should run in Marvin compatibility mode
     */
    public void setMarvinCompMode(boolean marvinCompMode) {
        this.marvinCompMode = marvinCompMode;
    }

    /**
     * Returns null for a null expression without touching the atom. Otherwise it parses, resets
     * the per-call state, runs every pass, writes the recorded values onto the atom and returns
     * the tree's SMARTS rendering after the passes relabelled it. Parse errors propagate to
     * callback.
     */
    private String querify(MolAtom atom, String fullQueryString) throws ParseException {
        if (fullQueryString == null) {
            return null;
        }

        StringReader reader = new StringReader(fullQueryString);
        SmartsAtomTreeParser parser = new SmartsAtomTreeParser(reader);
        SimpleNode n = parser.parseSmartsAtomExpression();
        // Stored only after a successful parse, for the text printed by printHWarning.
        this.fullQueryString = fullQueryString;

        // Must precede processNode: every pass reads and writes initValues, and the first-wins
        // rule of recordInitialization would otherwise see values left by the previous expression.
        clearInitValues();
        // Dropped so the collectors allocate a fresh full-size array instead of reusing one from
        // the previous call, which processAtomList may have replaced by an exact-length list.
        listArray = null;
        processNode(n, atom);
        // Runs after all passes so that only the final outcome of the slot arbitration reaches the
        // atom.
        initialize(atom);

        return n.toSmartsAtom();
    }

    /**
     * Order matters: bare H nodes are rewritten first so later passes see #1 or H1, pseudo atoms
     * are recognised before plain symbols, and several later passes return early once an atom
     * symbol slot is set, so whichever earlier pass records a symbol wins. processOrBacktrack
     * calls this method again on sub-nodes and processRecursive on a fresh tree, both sharing the
     * same initValues with this run.
     */
    private void processNode(SimpleNode n, MolAtom atom) throws ParseException {
        transformAmbiguousHydrogens(n, false);
        transformGenericAtoms(n);
        processAtomSymbol(n, atom);
        processAtomNotList(n, atom);
        processQueryFeatures(n, atom);
        processAa(n, atom);
        processOrExpressions(n, atom);
        processCc(n, atom);
    }

    /**
     * E.g. C,c -> atomic number 6 with aliphatic or aromatic flag
     */
    private void processCc(SimpleNode n, MolAtom atom) {
        // Does nothing once an atom symbol is known. getAtomList rejects lists mixing lower and
        // upper case, which leaves lists like [C,c] to this pass.
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }
        switch (n.getId()) {
            case JJTQUERYFEATURELIST:
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    processCc((SimpleNode)n.jjtGetChild(i), atom);
                }
                break;
            // Handles an OR list whose children are all atom symbols naming one element, such as
            // [C,c] or [N,#7]; any other child kind or a second element leaves bOk false, and
            // nothing is recorded.
            case JJTORLIST:
                boolean bOk = true;
                int atno = -1;
                boolean bAromatic = false;
                boolean bAliphatic = false;
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    SimpleNode m = (SimpleNode)n.jjtGetChild(i);
                    if (m.getId() != JJTATOMSYMBOL) {
                        bOk = false;
                        break;
                    }
                    String s = m.getValue();
                    int newatno;
                    // '*' maps to 131, the value processAtomSymbolNode records for it, so [*,*] is
                    // accepted while [*,C] sees two different numbers and is not.
                    if ("*".equals(s)) {
                        newatno = 131;
                    } else if (s.charAt(0) == '#') {
                        bAliphatic = bAromatic = true;
                        newatno = Integer.parseInt(s.substring(1));
                    } else {
                        newatno = PeriodicSystem.getAtomicNumber(s);
                        if (Character.isUpperCase(s.charAt(0))) {
                            bAliphatic = true;
                        } else if (Character.isLowerCase(s.charAt(0))) {
                            bAromatic = true;
                        }
                    }
                    // The first symbol fixes atno; e.g. [C,c] gives 6 and then 6 again, with both
                    // flags true, so atomic number 6 and I_A 3 are recorded.
                    if (atno == -1) {
                        atno = newatno;
                    } else if (atno != newatno) {
                        bOk = false;
                        break;
                    }
                }
                if (bOk) {
                    recordInitialization(I_ATOMSYMBOL, atno);
                    boolean ok = false;
                    if (bAromatic && bAliphatic) {
                        ok = recordInitialization(I_A, 3);
                    } else if (bAromatic) {
                        ok = recordInitialization(I_A, 1);
                    } else if (bAliphatic) {
                        ok = recordInitialization(I_A, 2);
                    }
                    // The node is relabelled only when an aromaticity value was accepted; for a
                    // list of only '*' neither flag is set, so ok stays false and the node is kept
                    // although the symbol was recorded.
                    if (ok) {
                        n.setId(JJTANYORQUERY);
                    }
                }
                break;
        }
    }

    /**
     * Descends through AND lists only and hands each OR list it meets to processOrBacktrack; OR
     * lists below other node kinds are not visited by this pass.
     */
    private void processOrExpressions(SimpleNode n, MolAtom atom) throws ParseException {
        if (n.getId() == JJTQUERYFEATURELIST) {
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                processOrExpressions((SimpleNode)n.jjtGetChild(i), atom);
            }
        } else if (n.getId() == JJTORLIST) {
            processOrBacktrack(n, atom);
        }
    }

    /**
     * Example: for two branches whose AND terms are C,+1 and N,+1, the pairs tried are (C,N),
     * (C,+1), (+1,N) and (+1,+1); only the last compares equal, so the charge is processed once
     * and its node relabelled in both branches.
     */
    private void processOrBacktrack(SimpleNode ornode, MolAtom atom) throws ParseException {
        // walks all combinations of the AND-grandchildren of the OR branches
        // and processes those where every branch holds the same node
        SimpleNode[] nodes = new SimpleNode[ornode.jjtGetNumChildren()];
        int[] ind = new int[nodes.length];
        int[] size = new int[ind.length];

        // start with the first AND-grandchild of each OR branch
        for (int i = 0; i < nodes.length; i++) {
            ind[i] = 0;
            SimpleNode mm = (SimpleNode)ornode.jjtGetChild(i);
            // A branch that is not an AND list counts as a single term.
            size[i] = (mm.getId() == JJTQUERYFEATURELIST) ? mm.jjtGetNumChildren() : 1;
            nodes[i] = ornode.getANDGrandChild(i, 0);
        }

        boolean bReady = false;
        while (!bReady) {

            // Neighbouring picks must compare equal all along the array; with a single branch the
            // loop body is skipped and every term of that branch is processed.
            boolean same = true;
            for (int i = 0; i < nodes.length - 1; i++) {
                if (!nodes[i].equals(nodes[i + 1])) {
                    same = false;
                    break;
                }
            }
            if (same) {
                // Processing only the first copy records the value once; if that relabels it, the
                // equal copies in the other branches are relabelled to match.
                processNode(nodes[0], atom);
                if (nodes[0].getId() == JJTANYORQUERY) {
                    for (int i = 0; i < nodes.length; i++) {
                        nodes[i].setId(JJTANYORQUERY);
                    }
                }
            }
            // Increase ind.
            int currpos = nodes.length - 1;
            // Odometer step: the last branch advances fastest; when an index reaches its branch
            // size it wraps to 0, its node is reset to the first term and the carry moves one
            // branch left. The number of rounds is the product of all sizes.
            ind[currpos]++;
            while (currpos >= 0 && ind[currpos] == size[currpos]) {
                ind[currpos] = 0;
                nodes[currpos] = ornode.getANDGrandChild(currpos, 0);
                currpos--;
                if (currpos >= 0) {
                    ind[currpos]++;
                }
            }

            // The carry ran past the first branch, so every combination has been seen; otherwise
            // the branch that took the carry gets its new term, while the wrapped branches to its
            // right were already reset.
            bReady = (currpos == -1);
            if (!bReady) {
                nodes[currpos] = ornode.getANDGrandChild(currpos, ind[currpos]);
            }
        }
    }

    /**
     * Turns negated #n terms, and in compatibility mode negated H, of an AND list into a not-list:
     * exactly H and C give 132, any other set gives 129, whose list initialize copies onto the
     * atom. Skipped once an atom symbol is known, e.g. from a pseudo atom.
     */
    private void processAtomNotList(SimpleNode n, MolAtom atom) {
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }
        // Reset here because collectNotListAtoms appends at listArrayLength.
        listArrayLength = 0;
        collectNotListAtoms(n);
        if (listArrayLength != 0) {
            removeArrayDuplicates();
            // After duplicates are removed, both orders count: [!#1;!#6] and [!#6;!#1;!#6] both
            // give 132.
            if (listArrayLength == 2 && ((listArray[0] == 1 && listArray[1] == 6) ||
                    (listArray[0] == 6 && listArray[1] == 1))) {
                recordInitialization(I_ATOMSYMBOL, 132);
            } else {
                recordInitialization(I_ATOMSYMBOL, 129);
            }
        }
    }

    /**
     * Appends to listArray without resetting it; the caller sets listArrayLength to 0 first. Only
     * AND lists are descended, so negations inside OR lists are not collected here.
     */
    private void collectNotListAtoms(SimpleNode n) {
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }
        // A JJTATOM node, which collectGenericListAtoms renders with a leading '!', carries its
        // term in the first child.
        if (n.getId() == JJTATOM) {
            SimpleNode s = (SimpleNode)n.jjtGetChild(0);
            if (s.getId() == JJTATOMSYMBOL) {
                String value = s.getValue();
                if (value.charAt(0) == '#') {
                    // Each accepted term is relabelled at once; beyond the capacity a term is
                    // neither listed nor relabelled.
                    if (listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                        int atno = Integer.parseInt(value.substring(1));
                        n.setId(JJTANYORQUERY);
                        if (listArray == null) {
                            listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                        }
                        listArray[listArrayLength] = atno;
                        listArrayLength++;
                    }
                }
            } else if (marvinCompMode && s.getId() == JJTQUERY && "H".equals(s.getValue())) {
                // In compatibility mode a negated bare H counts as hydrogen, number 1, and prints
                // the ambiguity warning.
                if (listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                    n.setId(JJTANYORQUERY);
                    printHWarning();
                    if (listArray == null) {
                        listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                    }
                    listArray[listArrayLength] = 1;
                    listArrayLength++;
                }
            }
        } else if (n.getId() == JJTQUERYFEATURELIST) {
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                collectNotListAtoms((SimpleNode)n.jjtGetChild(i));
            }
        }
    }

    private void collectGenericListAtoms(SimpleNode n) {
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }
        switch (n.getId()) {
            case JJTATOM:
                SimpleNode s = (SimpleNode)n.jjtGetChild(0);
                if (s.getId() == JJTATOMSYMBOL) {
                    if (s.getValue().charAt(0) == '#') {
                        if (listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                            if (listAtoms == null) {
                                listAtoms = new String[MAX_NOTLISTARRAY_LENGTH];
                            }
                            listAtoms[listArrayLength] = "!" + s.getValue();
                            ++listArrayLength;
                        }
                    }
                }
                break;
            case JJTATOMSYMBOL:
                if (listAtoms == null) {
                    listAtoms = new String[MAX_NOTLISTARRAY_LENGTH];
                }
                listAtoms[listArrayLength] = n.getValue();
                ++listArrayLength;
                break;
            case JJTORLIST:
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    collectGenericListAtoms((SimpleNode)n.jjtGetChild(i));
                }
                break;
        }
    }

    /**
     * Returns true only if the node is a negated #n term (or negated H in compatibility mode), or
     * an AND list made entirely of such terms, appending their numbers to listArray. Unlike
     * collectNotListAtoms it relabels nothing; transformGenericAtoms decides afterwards whether
     * the set forms a pseudo atom.
     */
    private boolean collectGenericNotListAtoms(SimpleNode n) {
        if (isInitialized(I_ATOMSYMBOL)) {
            return false;
        }
        if (n.getId() == JJTATOM) {
            SimpleNode s = (SimpleNode)n.jjtGetChild(0);
            if (s.getId() == JJTATOMSYMBOL) {
                String value = s.getValue();
                if (value.charAt(0) == '#') {
                    if (listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                        int atno = Integer.parseInt(value.substring(1));
                        if (listArray == null) {
                            listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                        }
                        listArray[listArrayLength] = atno;
                        listArrayLength++;
                        return true;
                    }
                }
                // A negated symbol other than #n discards the collected list.
                listArray = null;
                listArrayLength = 0;
                return false;
            } else if (marvinCompMode && s.getId() == JJTQUERY && "H".equals(s.getValue())) {
                if (listArrayLength < MAX_NOTLISTARRAY_LENGTH) {
                    if (listArray == null) {
                        listArray = new int[MAX_NOTLISTARRAY_LENGTH];
                    }
                    listArray[listArrayLength] = 1;
                    listArrayLength++;
                    return true;
                }
            }
        } else if (n.getId() == JJTQUERYFEATURELIST) {
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                if (!collectGenericNotListAtoms((SimpleNode)n.jjtGetChild(i))) {
                    return false;
                }
                // Reached only when every earlier child succeeded; an empty AND list falls through
                // to false.
                if (i == n.jjtGetNumChildren() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Handles query primitives, recursive SMARTS and the atom map number found directly or in AND
     * lists; atom symbols and OR lists are left to the other passes.
     */
    private void processQueryFeatures(SimpleNode n, MolAtom atom) throws ParseException {
        switch (n.getId()) {
            case JJTQUERYFEATURELIST:
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    processQueryFeatures((SimpleNode)n.jjtGetChild(i), atom);
                }
                break;
            case JJTQUERY:
                processQuery(n, atom);
                break;
            case JJTOPENRECURSIVESMARTSATOM:
                processRecursive(n, atom);
                break;
            case JJTINTNUMBER:
                int map = Integer.parseInt(n.getValue());
                if (map > 0) { // 0 is not allowed as atom map
                    if (recordInitialization(I_MAP, map)) {
                        n.setId(JJTANYORQUERY);
                    }
                }
                break;
        }
    }

    /**
     * Only the first atom of the recursive SMARTS is parsed and processed, into the same slots and
     * atom as the outer expression, so its values compete with the outer ones under first-wins
     * arbitration; the recursive node itself is not relabelled.
     */
    private void processRecursive(SimpleNode n, MolAtom atom) throws ParseException {
        String rsmarts = getFirstSmartsAtom(n.getValue());
        StringReader reader = new StringReader(rsmarts);
        SmartsAtomTreeParser parser = new SmartsAtomTreeParser(reader);
        SimpleNode csan = parser.parseSmartsAtomExpression();
        processNode(csan, atom);
    }

    /**
     * Skips leading '(' characters, returns the remaining text unchanged if it starts with a
     * bracket atom, and otherwise wraps the first recognised bracketless symbol or query letter in
     * brackets; e.g. "(Clc1ccccc1)" gives "[Cl]". If nothing matches, the original text,
     * parentheses included, is returned.
     */
    private String getFirstSmartsAtom(String s) {
        int ind = 0;
        while (s.charAt(ind) == '(' && ind < s.length()) {
            ind++;
        }
        String rest = s;
        if (ind > 0 && ind < s.length()) {
            rest = s.substring(ind);
        }
        if (rest.startsWith("[")) {
            return rest;
        }
        for (int i = 0; i < bracketlessSymbols.length; i++) {
            if (rest.startsWith(bracketlessSymbols[i])) {
                return "[" + bracketlessSymbols[i] + "]";
            }
        }
        for (int i = 0; i < bracketlessQueries.length; i++) {
            if (rest.startsWith(bracketlessQueries[i])) {
                return "[" + bracketlessQueries[i] + "]";
            }
        }
        return s;
    }

    /**
     * Records one query primitive chosen by its first character and relabels the node; a bare
     * letter means 1 for D, X, v, h and H, and a bare R or r records 256 in the R slot. A first
     * character not handled here leaves the node untouched.
     */
    private void processQuery(SimpleNode n, MolAtom atom) {
        int charge = 1;
        String s = n.getValue();
        switch (s.charAt(0)) {
            // '-' falls through into the '+' case with charge preset to -1, so the sign comes from
            // the multiplication.
            case '-':
                charge = -1;
            case '+':
                // A lone sign gives magnitude 1, a sign followed by digits parses them, and a
                // repeated sign counts the length; e.g. "-2" gives -2, "++" gives 2, "---" gives
                // -3.
                charge *= ((n.getValue()).length() == 1) ? 1 :
                        ("+-".indexOf((n.getValue()).charAt(1)) == -1) ?
                        Integer.parseInt((n.getValue()).substring(1)) :
                        (n.getValue()).length();
                // A zero charge such as "+0" is neither recorded nor relabelled, so the node keeps
                // its query id.
                if (charge != 0) {
                    recordInitialization(I_CHARGE, charge);
                    n.setId(JJTANYORQUERY);
                }
                break;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                // A leading digit means the mass number, e.g. "13" records 13.
                recordInitialization(I_MASS, Integer.parseInt(n.getValue()));
                n.setId(JJTANYORQUERY);
                break;
            case 'A':
                recordInitialization(I_A, 2);
                n.setId(JJTANYORQUERY);
                break;
            case 'D':
                recordInitialization(I_D, ((n.getValue()).length() == 1) ?
                        1 : Integer.parseInt((n.getValue()).substring(1)));
                n.setId(JJTANYORQUERY);
                break;
            case 'H':
                // In compatibility mode a bare H becomes hydrogen only while no atom symbol is
                // recorded; otherwise, or for H followed by digits, it is an H count.
                if (marvinCompMode && "H".equals(s) && !isInitialized(I_ATOMSYMBOL)) {
                    recordInitialization(I_ATOMSYMBOL, 1);
                    n.setId(JJTANYORQUERY);
                    printHWarning();
                    break;
                }
                recordInitialization(I_HCAPITAL, ((n.getValue()).length() == 1) ?
                        1 : Integer.parseInt((n.getValue()).substring(1)));
                n.setId(JJTANYORQUERY);
                break;
            case 'R':
                if (n.getValue().length() == 1) {
                    recordInitialization(I_RCAPITAL, 256);
                } else {
                    recordInitialization(I_RCAPITAL, Integer.parseInt((n.getValue()).substring(1)));
                }
                n.setId(JJTANYORQUERY);
                break;
            case 'X':
                recordInitialization(I_X, ((n.getValue()).length() == 1) ?
                        1 : Integer.parseInt((n.getValue()).substring(1)));
                n.setId(JJTANYORQUERY);
                break;
            case 'a':
                recordInitialization(I_A, 1);
                n.setId(JJTANYORQUERY);
                break;
            case 'h':
                recordInitialization(I_HSMALL, ((n.getValue()).length() == 1) ?
                        1 : Integer.parseInt((n.getValue()).substring(1)));
                n.setId(JJTANYORQUERY);
                break;
            case 'r':
                // A bare r also goes to the R slot, in step with getInitIndex, while r with digits
                // goes to the r slot.
                if (n.getValue().length() == 1) {
                    recordInitialization(I_RCAPITAL, 256);
                } else {
                    recordInitialization(I_RSMALL, Integer.parseInt((n.getValue()).substring(1)));
                }
                n.setId(JJTANYORQUERY);
                break;
            case 'v':
                recordInitialization(I_V, ((n.getValue()).length() == 1) ?
                        1 : Integer.parseInt((n.getValue()).substring(1)));
                n.setId(JJTANYORQUERY);
                break;
        }
    }

    /**
     * Prints to standard error and names the whole expression stored by querify; several passes
     * call it, so one expression can print it more than once.
     */
    private void printHWarning() {
        System.err.println("WARNING: smarts import: ambiguous meaning of \"H\" in " + fullQueryString + ". \n" +
                "\"H\" is now interpreted as Hydrogen atom, not total H count!" +
                "\nTo avoid this warning message, please use \"H1\" for hydrogen count and" +
                "\n\"#1\" for H atom. Or to force H count in this situation, " +
                "please use import option \"d\".");
    }

    /**
     * Sends atom symbols found directly or in AND lists to processAtomSymbolNode and OR lists to
     * processAtomList; other node kinds, including negations, are not descended.
     */
    private void processAtomSymbol(SimpleNode n, MolAtom atom) {
        switch (n.getId()) {
            case JJTQUERYFEATURELIST:
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    processAtomSymbol((SimpleNode)n.jjtGetChild(i), atom);
                }
                break;
            case JJTORLIST:
                processAtomList(n, atom);
                break;
            case JJTATOMSYMBOL:
                processAtomSymbolNode(n, atom);
                break;
        }
    }

    /**
     * Records the atomic number and the aromaticity given by an atom symbol node.
     * "*" is recorded only in Marvin compatibility mode.
     */
    private void processAtomSymbolNode(SimpleNode n, MolAtom atom) {
        int atno;
        int a;
        String s = n.getValue();
        if ("*".equals(s)) {
            if (marvinCompMode && recordInitialization(I_ATOMSYMBOL, 131)) {
                n.setId(JJTANYORQUERY);
            }
            return;
        } else if (s.charAt(0) == '#') {
            atno = Integer.parseInt(s.substring(1));
            a = 3;
        } else {
            // Case decides aromaticity: lower case gives 1, anything else 2, while a #n symbol
            // gives 3, which fixes none.
            a = ((Character.isLowerCase(s.charAt(0)))) ? 1 : 2;
            atno = PeriodicSystem.getAtomicNumber(s);
        }
        // A non-positive atomic number records nothing and leaves the node unchanged.
        if (atno <= 0) {
            return;
        }
        int numOfRecorded = 0;
        // A symbol repeated in an AND list, e.g. [C;C], still counts because the slot already
        // holds the same number.
        if (recordInitialization(I_ATOMSYMBOL, atno) || initValues[I_ATOMSYMBOL] == atno) {
            numOfRecorded++;
        }
        if (recordInitialization(I_A, a)) {
            numOfRecorded++;
        }
        // The node is relabelled only when both the number and the aromaticity were accepted, so a
        // conflicting value keeps it in the tree.
        if (numOfRecorded == 2) {
            n.setId(JJTANYORQUERY);
        }
    }

    /**
     * Records an OR list of symbols as one element when getAtomList reduces it to one number, or
     * as list value 128 with listArray replaced by the returned array; aromaticity comes from
     * listAliphaticFlagCandidate. Returns whether anything was recorded; the node is relabelled
     * only if both were.
     */
    private boolean processAtomList(SimpleNode n, MolAtom atom) {
        int[] atomlist = getAtomList(n, atom);
        if (atomlist == null) {
            return false;
        }

        int numOfRecorded = 0;
        if (atomlist.length == 1) {
            if (recordInitialization(I_ATOMSYMBOL, atomlist[0])) {
                numOfRecorded++;
            }
        } else if (recordInitialization(I_ATOMSYMBOL, 128)) {
            this.listArray = atomlist;
            this.listArrayLength = atomlist.length;
            numOfRecorded++;
        }

        // Relies on getAtomList having just set listAliphaticFlagCandidate for this list.
        if (recordInitialization(I_A, listAliphaticFlagCandidate)) {
            numOfRecorded++;
        }

        if (numOfRecorded == 2) {
            n.setId(JJTANYORQUERY);
        }

        return numOfRecorded > 0;
    }

    /**
     * Converts an OR list into distinct atomic numbers, or returns null when it cannot be one: a
     * '*', a query other than bare H in compatibility mode, an AND term other than #1 with a or A,
     * another node kind, or incompatible aromaticity. It leaves listAliphaticFlagCandidate at 1
     * for lower case, 2 for upper case, 3 for #n, or 100 when only #1 occurs.
     */
    private int[] getAtomList(SimpleNode n, MolAtom atom) {
        Vector nodes = null;
        boolean bMarvinHQuery = false;
        listAliphaticFlagCandidate = -1;
        for (int i = 0; i < n.jjtGetNumChildren(); i++) {
            int actatno, atmp;
            SimpleNode m = (SimpleNode)n.jjtGetChild(i);
            switch (m.getId()) {
                case JJTATOMSYMBOL:
                    String s = m.getValue();
                    if ("*".equals(s)) {
                        return null;
                    } else if (s.charAt(0) == '#') {
                        if (s.equals("#1")) { // #1 is neither aromatic nor aliphatic!
                            atmp = 100;
                            actatno = 1;
                        } else {
                            atmp = 3;
                            actatno = Integer.parseInt(s.substring(1));
                        }
                    } else {
                        atmp = ((Character.isLowerCase(s.charAt(0)))) ? 1 : 2;
                        actatno = PeriodicSystem.getAtomicNumber(s);
                    }
                    break;
                case JJTQUERY:
                    String hs = m.getValue();
                    if (marvinCompMode && "H".equals(hs)) {
                        // H -> #1 + 'A'
                        actatno = 1;
                        atmp = 2;
                        bMarvinHQuery = true;
                    } else {
                        return null;
                    }
                    break;
                // An AND term is accepted only as #1 with a or A, in either order, giving aromatic
                // or aliphatic hydrogen.
                case JJTQUERYFEATURELIST:
                    if (m.jjtGetNumChildren() != 2) {
                        return null;
                    }
                    SimpleNode m1 = (SimpleNode)m.jjtGetChild(0);
                    SimpleNode m2 = (SimpleNode)m.jjtGetChild(1);
                    if (m1.getId() != JJTATOMSYMBOL) {
                        m1 = m2;
                        m2 = (SimpleNode)m.jjtGetChild(0);
                    }
                    if (m1.getId() != JJTATOMSYMBOL || !"#1".equals(m1.getValue()) || m2.getId() != JJTQUERY) {
                        return null;
                    }
                    actatno = 1;
                    if ("a".equals(m2.getValue())) {
                        atmp = 1;
                    } else if ("A".equals(m2.getValue())) {
                        atmp = 2;
                    } else {
                        return null;
                    }
                    break;
                default:
                    return null;
            }

            // Equal flags pass; 100 from #1 merges with 2 or 3 by taking the smaller, e.g. [#1,C]
            // gives 2 and [#1,#7] gives 3. Aromatic 1 never mixes, and 2 with 3 fails, so [C,c]
            // and [C,#7] return null.
            if (listAliphaticFlagCandidate == -1) {
                listAliphaticFlagCandidate = atmp;
            } else if (listAliphaticFlagCandidate != atmp) {
                if (listAliphaticFlagCandidate != 100 && atmp != 100) {
                    return null;
                } else if (listAliphaticFlagCandidate == 1 || atmp == 1) {
                    return null;
                } else {
                    listAliphaticFlagCandidate = Math.min(listAliphaticFlagCandidate, atmp);
                }
            }

            if (nodes == null) {
                nodes = new Vector();
            }
            nodes.addElement(new Integer(actatno));
        }
        if (bMarvinHQuery) {
            printHWarning();
        }
        // remove duplicates, keeping the last occurrence
        for (int i = 0; i < nodes.size(); i++) {
            // indexOf from i + 1 finds a later copy, so the earlier one is removed and i stepped
            // back; e.g. 6,7,6 becomes 7,6.
            if (nodes.indexOf((Integer)nodes.elementAt(i), i + 1) != -1) {
                nodes.removeElementAt(i);
                i--;
            }
        }

        int[] atomList = null;
        if (nodes != null) {
            atomList = new int[nodes.size()];
            for (int i = 0; i < nodes.size(); i++) {
                atomList[i] = ((Integer)nodes.elementAt(i)).intValue();
            }
        }
        return atomList;
    }

    // 'a,A' and 'A,a' mean either aromatic or aliphatic
    private void processAa(SimpleNode n, MolAtom atom) {
        // If I_A already holds 1 or 2, recording 3 here leaves it unchanged; the node is
        // relabelled either way.
        if (n.getId() == JJTORLIST && n.jjtGetNumChildren() == 2) {
            SimpleNode ch0 = (SimpleNode) n.jjtGetChild(0);
            SimpleNode ch1 = (SimpleNode) n.jjtGetChild(1);
            if (ch0.getId() == JJTQUERY && ch1.getId() == JJTQUERY) {
                String value0 = ch0.getValue();
                String value1 = ch1.getValue();
                if (("a".equals(value0) && "A".equals(value1)) ||
                        ("a".equals(value1) && "A".equals(value0))) {
                    n.setId(JJTANYORQUERY);
                    recordInitialization(I_A, 3);
                }
            }
        } else if (n.getId() == JJTQUERYFEATURELIST) {
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                processAa((SimpleNode)n.jjtGetChild(i), atom);
            }
        }
    }

    /**
     * Recognises pseudo atoms by exact text. An OR list is flattened and compared with the AH, QH
     * and XH bodies in that order; an AND list of negated #n terms is sorted into !#a!#b form and
     * compared with the M and MH bodies. Other nodes are searched recursively, but AND and OR
     * lists are not descended further.
     */
    private void transformGenericAtoms(SimpleNode n) {
        if (isInitialized(I_ATOMSYMBOL)) {
            return;
        }
        switch (n.getId()) {
            // The OR-list match depends on term order: [#1,*] does not equal the AH body "*,#1".
            case JJTORLIST:
                listArrayLength = 0;
                collectGenericListAtoms(n);
                StringBuffer buffer = new StringBuffer();
                for (int i = 0; i < listArrayLength; i++) {
                    if (i > 0) {
                        buffer.append(",");
                    }
                    buffer.append(listAtoms[i]);
                }
                String value = buffer.toString();
                if (!transformPseudoAtom(n, "AH", "*,#1", value) &&
                        !transformPseudoAtom(n, "QH", "#1,!#6", value)) {
                    transformPseudoAtom(n, "XH", "F,Cl,Br,I,#1", value);
                }
                break;
            case JJTQUERYFEATURELIST:
                listArrayLength = 0;
                collectGenericNotListAtoms(n);
                removeArrayDuplicates();
                if (listArrayLength > 0) {
                    // Sorting and the earlier duplicate removal make the match independent of term
                    // order and repeats, e.g. [!#6;!#1;!#6] becomes !#1!#6.
                    Arrays.sort(listArray, 0, listArrayLength);
                    buffer = new StringBuffer();
                    for (int i = 0; i < listArrayLength; i++) {
                        buffer.append("!#");
                        buffer.append(listArray[i]);
                    }
                    value = buffer.toString();
                    // M is tried first; the MH body is the M body without !#1.
                    if (!transformPseudoAtom(n, "M", "!#1!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86", value)) {
                        transformPseudoAtom(n, "MH", "!#2!#5!#6!#7!#8!#9!#10!#14!#15!#16!#17!#18!#33!#34!#35!#36!#52!#53!#54!#85!#86", value);
                    }
                }
                break;
            default:
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    transformGenericAtoms((SimpleNode)n.jjtGetChild(i));
                }
                break;
        }
    }

    /**
     * On an exact match records atom symbol value 136, aromaticity 3 and the alias, and rewrites
     * the node's id and value to the pseudo atom name, which initialize later passes to the atom.
     */
    private boolean transformPseudoAtom(SimpleNode n, String pseudoId, String pseudoBody, String value) {
        if (pseudoBody.equals(value)) {
            recordInitialization(I_ATOMSYMBOL, 136);
            recordInitialization(I_A, 3);
            this.initAliasStr = pseudoId;
            n.setId(JJTANYORQUERY);
            n.setValue(pseudoId);
            return true;
        }
        return false;
    }

    /**
     * Decides for each bare H whether it is a hydrogen atom or an H count. Inside an AND list
     * bhasaatom turns true after an atom symbol sibling and is passed to later siblings and
     * returned; below other nodes it is only passed down. E.g. an AND list of C then H keeps H as
     * the count H1, while [H] or [H;C] make it #1 in compatibility mode.
     */
    private boolean transformAmbiguousHydrogens(SimpleNode n, boolean bhasaatom) {
        if (n.getId() == JJTQUERYFEATURELIST) {
            for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                SimpleNode child = (SimpleNode)n.jjtGetChild(i);
                if ("H".equals(child.getValue())) {
                    transformHydrogen(child, bhasaatom);
                } else if (child.getId() == JJTATOMSYMBOL) {
                    bhasaatom = true;
                } else {
                    bhasaatom = transformAmbiguousHydrogens(child, bhasaatom);
                }
            }
        } else {
            if ("H".equals(n.getValue())) {
                transformHydrogen(n, bhasaatom);
            } else {
                for (int i = 0; i < n.jjtGetNumChildren(); i++) {
                    transformAmbiguousHydrogens((SimpleNode)n.jjtGetChild(i), bhasaatom);
                }
            }
        }
        return bhasaatom;
    }

    /**
     * Rewrites both id and value in place, so later passes see the symbol #1 or the query H1.
     */
    private void transformHydrogen(SimpleNode n, boolean bhasaatom) {
        if (!bhasaatom && marvinCompMode) { // [H] means Hydrogen atom in Marvin compatibility mode (not total H count)
            n.setId(JJTATOMSYMBOL);
            n.setValue("#1");
        } else {
            n.setId(JJTQUERY);
            n.setValue("H1");
        }
    }

    /**
     * The key setMarvinCompMode with a Boolean switches the mode and returns null; any other key
     * is the SMARTS atom expression, the object is the MolAtom to fill, and the result is the
     * SMARTS text or an IllegalArgumentException returned, not thrown, on parse or token errors.
     */
    public Object callback(String s, Object o) {
        if (s.equals("setMarvinCompMode")) {
            setMarvinCompMode(((Boolean)o).booleanValue());
        } else {
            MolAtom at = (MolAtom)o;
            try {
                return querify(at, s);
            } catch (ParseException e) {
                return new IllegalArgumentException("Error in smarts atom expression '" + s + "':\n" + e.getMessage());
            } catch (TokenMgrError tme) {
                return new IllegalArgumentException("Error in smarts atom expression '" + s + "':\n" + tme.getMessage());
            }
        }
        return null;
    }

    /**
     * Removes later duplicates in place, keeping the first occurrence and order; e.g. 6,7,6,8
     * becomes 6,7,8 with listArrayLength 3.
     */
    private void removeArrayDuplicates() {
        for (int i = 0; i < listArrayLength; i++) {
            for (int j = i + 1; j < listArrayLength; j++) {
                if (listArray[i] == listArray[j]) {
                    // Shifts the tail left over the duplicate; j is stepped back so the element
                    // moved into place is checked too.
                    System.arraycopy(listArray, j + 1, listArray, j, listArrayLength - j);
                    listArrayLength--;
                    j--;
                }
            }
        }
    }

    // this method is called at the beginning of the querify method
    private void clearInitValues() {
        // A new array for each call, so no value carries over from an earlier expression.
        initValues = new int[INITIALIZEDLENGTH];
        for (int i = 0; i < INITIALIZEDLENGTH; i++) {
            initValues[i] = UNDEF;
        }
    }

    private boolean isInitialized(String key) {
        int ind = getInitIndex(key);
        return ind != -1 ? isInitialized(ind) : true; // unknown keys count as initialized
    }

    /**
     * Aromaticity value 3 counts as unset because it fixes nothing and recordInitialization may
     * still narrow it to 1 or 2.
     */
    private boolean isInitialized(int ind) {
        if (ind == I_A) {
            return (initValues[ind] != UNDEF) && initValues[ind] != 3;
        } else {
            return (initValues[ind] != UNDEF);
        }
    }

    /**
     * Central arbitration for initValues; returns true when the value was stored or is compatible
     * with the stored one. A free slot takes the value. For I_A, 3 may be replaced by any value,
     * and recording 3 over another value succeeds unchanged. For the symbol, 131 may be replaced
     * by anything but 1, 129 and 128, and recording 131 succeeds unchanged unless one of those is
     * held; e.g. [*;#6] stores 131, then 6.
     */
    private boolean recordInitialization(int ind, int init) {
        if (initValues[ind] == UNDEF) {
            initValues[ind] = init;
            return true;
        } else if (ind == I_A) { // compound query allowed
            if (initValues[I_A] == 3) {
                initValues[I_A] = init;
                return true;
            } else {
                if (init == 3) {
                    return true;
                }
            }
        } else if (ind == I_ATOMSYMBOL) {
            int atnvalue = initValues[I_ATOMSYMBOL];
            if ((atnvalue == 131 &&
                    (init != 1 && init != 129 && init != 128))) {
                initValues[I_ATOMSYMBOL] = init;
                return true;
            } else {
                if (init == 131 &&
                        (atnvalue != 1 &&
                                atnvalue != 129 && atnvalue != 128)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies recorded slots onto the atom; a slot still UNDEF leaves that property untouched, and
     * the '*' value 131 never sets the atomic number. List values 128 and 129 also pass listArray
     * with its length, and 136 also sets the alias.
     */
    private void initialize(MolAtom atom) {
        int atnvalue = initValues[I_ATOMSYMBOL];
        if (atnvalue != UNDEF && atnvalue != 131) {
            atom.setAtno(atnvalue);
            if (atnvalue == 128 || atnvalue == 129) {
                atom.setList(listArray, listArrayLength);
            } else if (atnvalue == 136) {
                atom.setAtno(136);
                atom.setAliasstr(initAliasStr);
            }
        }
        if (isInitialized(I_MASS)) {
            atom.setMassno(initValues[I_MASS]);
        }
        if (isInitialized(I_CHARGE)) {
            atom.setCharge(initValues[I_CHARGE]);
        }
        if (isInitialized(I_V)) {
            atom.setValenceProp(initValues[I_V]);
        }
        if (isInitialized(I_MAP)) {
            atom.setAtomMap(initValues[I_MAP]);
        }
        // Aromaticity is copied even when it is 3, unlike the isInitialized checks used above.
        if (initValues[I_A] != UNDEF) {
            atom.setQueryAromaticity(initValues[I_A]);
        }
        setQProp(I_HCAPITAL, "H", atom);
        setQProp(I_HSMALL, "h", atom);
        setQProp(I_RCAPITAL, "R", atom);
        setQProp(I_RSMALL, "r", atom);
        setQProp(I_X, "X", atom);
        setQProp(I_D, "D", atom);
    }

    /**
     * Passes the slot to the atom under the given query letter, only when it was recorded.
     */
    private void setQProp(int ind, String symb, MolAtom atom) {
        if (initValues[ind] != UNDEF) {
            atom.setQProp(symb, initValues[ind]);
        }
    }

    /**
     * Maps a query token to its initValues slot by first character, in step with processQuery, so
     * a bare r shares the R slot; an unknown character gives -1.
     */
    private int getInitIndex(String s) {
        switch (s.charAt(0)) {
            case '+':
            case '-':
                return I_CHARGE;
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
                return I_MASS;
            case ':':
                return I_MAP;
            case 'A':
            case 'a':
                return I_A;
            case 'H':
                return I_HCAPITAL;
            case 'h':
                return I_HSMALL;
            case 'R':
                return I_RCAPITAL;
            case 'r':
                return (s.length() == 1) ? I_RCAPITAL : I_RSMALL;
            case 'X':
                return I_X;
            case 'v':
                return I_V;
            case 'D':
                return I_D;
            default:
                return -1;
        }
    }
}
