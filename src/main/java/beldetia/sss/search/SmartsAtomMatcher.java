package beldetia.sss.search;

import beldetia.formats.MolImporter;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParser;
import beldetia.marvin.modules.smarts.SmartsAtomTreeParserTreeConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import java.io.IOException;
import java.io.StringReader;
import java.util.BitSet;
import java.util.HashMap;

/**
 * Matches the SMARTS atom queries of a query against target atoms. The query string of each
 * query atom is parsed into a tree ({@link SmartsAtomTreeParser}) once, and a target atom
 * matches when the tree evaluates to true on it. The properties are read from the target atom:
 * element, aromaticity, charge, mass number, hydrogen count (H), explicit connections (D), total
 * connections (X), valence (v), number of smallest rings (R), smallest ring size (r) and ring
 * bonds (x). A recursive SMARTS "$(...)" matches the target atoms that its first atom maps to in
 * a search of it in the target.
 */
class SmartsAtomMatcher implements SmartsAtomTreeParserTreeConstants {

    /**
     * Parses the query strings of the atoms of the search (of the query) into trees, held in
     * <code>smartsAtomTrees</code> at the index of the atom in the atoms array.
     * @param search the search of the query
     * @throws ParseException if a query string is not valid SMARTS
     */
    static void prepareSMARTSTrees(StructureSearch search) throws ParseException {
        // Reset first so trees of an earlier query never remain; it stays null when no atom has a
        // query string.
        search.smartsAtomTrees = null;
        for (int i = 0; i < search.atomsLength; i++) {
            MolAtom a = search.atoms[i];
            String qs = a == null ? null : a.getQueryString();
            if (qs == null || qs.length() == 0) {
                continue;
            }
            if (search.smartsAtomTrees == null) {
                // Allocated only at the first query string, sized to the atoms array so indexes
                // line up.
                search.smartsAtomTrees = new SimpleNode[search.atomsLength];
            }
            search.smartsAtomTrees[i] = new SmartsAtomTreeParser(new StringReader(qs))
                    .parseSmartsAtomExpression();
        }
    }

    /**
     * Marks the target properties that the trees test.
     * @param search the search of the query
     * @param indicator the flags of the target properties
     */
    static void analyseTrees(StructureSearch search, InitializationIndicator indicator) {
        if (search.smartsAtomTrees == null) {
            return;
        }
        for (SimpleNode n : search.smartsAtomTrees) {
            if (n != null) {
                collect(n, indicator);
                // Any tree counts as a query property, even one that tests nothing on the target.
                search.hasQueryProperty = true;
            }
        }
    }

    private static void collect(SimpleNode node, InitializationIndicator ind) {
        String v = node.getValue();
        switch (node.getId()) {
        case JJTQUERY:
            // Only the first character decides which property a query feature needs.
            switch (v.charAt(0)) {
            case 'H':
            case 'h':
                ind.isHydrogenCountNeeded = true;
                break;
            case 'D':
            case 'X':
                ind.isConnectionNeeded = true;
                break;
            case 'v':
                ind.isValenceNeeded = true;
                break;
            case 'R':
                // R and r look at the rings holding the atom, so they also need ring membership.
                ind.isRingCountNeeded = true;
                ind.isRingMembershipNeeded = true;
                break;
            case 'r':
                ind.isRingSizeNeeded = true;
                ind.isRingMembershipNeeded = true;
                break;
            case 'x':
                ind.isRingBondCountNeeded = true;
                break;
            case 'a':
            case 'A':
                ind.isAromaticityNeeded = true;
                break;
            default:
                break;
            }
            break;
        case JJTATOMSYMBOL:
            // A letter symbol needs aromaticity because symbol() ties letter case to aromaticity;
            // "*" and "#n" do not.
            if (v.length() > 0 && Character.isLetter(v.charAt(0))) {
                ind.isAromaticityNeeded = true;
            }
            break;
        case JJTCHIRALITY:
            ind.isChiralityNeeded = true;
            break;
        case JJTOPENRECURSIVESMARTSATOM:
            // A recursive SMARTS runs a full search of the target, which needs aromaticity and
            // ring membership.
            ind.isAromaticityNeeded = true;
            ind.isRingMembershipNeeded = true;
            break;
        default:
            break;
        }
        // Children are visited too, so nested features are flagged.
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collect((SimpleNode) node.jjtGetChild(i), ind);
        }
    }

    /**
     * Evaluates a query tree on a target atom.
     * @param qs the search of the query
     * @param node the tree
     * @param queryAtom the search index of the query atom
     * @param ts the search of the target
     * @param targetAtom the search index of the target atom
     * @return true if the target atom matches
     * @throws SearchException if the tree holds something unknown
     */
    static boolean evaluateSmartsAtomTree(StructureSearch qs, SimpleNode node, int queryAtom,
            StructureSearch ts, int targetAtom) throws SearchException {
        // A search index past the map, or a negative slot, means an implicit hydrogen and gives a
        // null atom.
        int ai = targetAtom < ts.atomIdxInAtomsArray.length ? ts.atomIdxInAtomsArray[targetAtom] : -1;
        MolAtom atom = ai >= 0 ? ts.atoms[ai] : null; // null: an implicit hydrogen
        // alone holds only when the root has no children, i.e. the tree is one feature; every
        // nested call passes false.
        return evaluate(node, ts, atom, node.jjtGetNumChildren() == 0);
    }

    private static boolean evaluate(SimpleNode node, StructureSearch ts, MolAtom atom,
            boolean alone) throws SearchException {
        switch (node.getId()) {
        // All children must hold; evaluation stops at the first false.
        case JJTQUERYFEATURELIST:
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                if (!evaluate((SimpleNode) node.jjtGetChild(i), ts, atom, false)) {
                    return false;
                }
            }
            return true;
        case JJTORLIST:
            // Any child suffices; evaluation stops at the first true.
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                if (evaluate((SimpleNode) node.jjtGetChild(i), ts, atom, false)) {
                    return true;
                }
            }
            return false;
        case JJTATOM:
            // This node negates its first child.
            return !evaluate((SimpleNode) node.jjtGetChild(0), ts, atom, false);
        case JJTANYORQUERY:
        case JJTINTNUMBER:
        case JJTCHIRALITY:
            // taken into account elsewhere (atom map, stereo search)
            return true;
        case JJTATOMSYMBOL:
            return symbol(node.getValue(), atom);
        case JJTQUERY:
            return property(node.getValue(), ts, atom, alone);
        case JJTOPENRECURSIVESMARTSATOM:
            return recursive(node.getValue(), ts, atom);
        default:
            throw new SearchException("Invalid treenode type: " + node.getId());
        }
    }

    private static boolean symbol(String v, MolAtom atom) {
        // An implicit hydrogen (null atom) counts as element 1 and is never aromatic.
        int atno = atom == null ? 1 : atom.getAtno();
        if ("*".equals(v)) {
            return true;
        }
        if (v.charAt(0) == '#') {
            // "#n" tests the atomic number only, with no aromaticity check.
            return atno == Integer.parseInt(v.substring(1));
        }
        // Case carries aromaticity: "c" matches only aromatic carbon, "C" only non-aromatic
        // carbon; "se" is looked up as "Se".
        boolean aromaticSymbol = Character.isLowerCase(v.charAt(0));
        String sym = aromaticSymbol ? Character.toUpperCase(v.charAt(0)) + v.substring(1) : v;
        return atno == PeriodicSystem.getAtomicNumber(sym) && isAromatic(atom) == aromaticSymbol;
    }

    private static boolean property(String v, StructureSearch ts, MolAtom atom, boolean alone) {
        char c = v.charAt(0);
        // Digits count only when they follow the first character directly; without them n is 1.
        String digits = v.length() > 1 && Character.isDigit(v.charAt(1)) ? v.substring(1) : null;
        int n = digits != null ? Integer.parseInt(digits) : 1;
        switch (c) {
        case '+':
        case '-':
            // Without digits the sign is repeated: "+" is 1, "++" is 2, "---" is -3; with digits
            // "+2" is 2.
            int charge = digits != null ? n : v.length();
            return (atom == null ? 0 : atom.getCharge()) == (c == '+' ? charge : -charge);
        case 'A':
            return !isAromatic(atom);
        case 'a':
            return isAromatic(atom);
        case 'H':
            if (alone && digits == null) {
                // a lone H stands for a hydrogen atom
                return atom == null || atom.getAtno() == 1;
            }
            // Otherwise H counts implicit and explicit hydrogen neighbours, e.g. a bare H within a
            // larger feature means exactly one.
            return hydrogens(atom) == n;
        case 'h':
            // h counts implicit hydrogens only.
            return (atom == null ? 0 : atom.getImplicitHcount()) == n;
        case 'D':
            return heavyAndExplicit(atom) == n;
        case 'X':
            // X adds implicit hydrogens to the explicit connections; an implicit hydrogen itself
            // has one connection.
            return heavyAndExplicit(atom) + (atom == null ? 0 : atom.getImplicitHcount()) == n;
        case 'v':
            return valence(atom) == n;
        case 'R':
            // Without digits R, r and x only ask for ring membership or a ring bond; "R2" asks for
            // exactly two smallest rings.
            return digits == null ? ringCount(ts.molecule, atom) > 0 : ringCount(ts.molecule, atom) == n;
        case 'r':
            return digits == null ? ringCount(ts.molecule, atom) > 0
                    : smallestRing(ts.molecule, atom) == n;
        case 'x':
            return digits == null ? ringBonds(ts.molecule, atom) > 0 : ringBonds(ts.molecule, atom) == n;
        default:
            if (Character.isDigit(c)) {
                // A leading digit is a mass number read from the whole string: "13" matches mass
                // number 13.
                return (atom == null ? 0 : atom.getMassno()) == Integer.parseInt(v);
            }
            // Any other property never matches.
            return false;
        }
    }

    private static boolean isAromatic(MolAtom atom) {
        if (atom == null) {
            return false;
        }
        // An atom is aromatic if any of its bonds is aromatic.
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                return true;
            }
        }
        return false;
    }

    private static int hydrogens(MolAtom atom) {
        if (atom == null) {
            return 0;
        }
        int h = atom.getImplicitHcount();
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getLigand(i).getAtno() == 1) {
                h++;
            }
        }
        return h;
    }

    private static int heavyAndExplicit(MolAtom atom) {
        return atom == null ? 1 : atom.getBondCount();
    }

    private static int valence(MolAtom atom) {
        if (atom == null) {
            return 1;
        }
        int v = atom.getImplicitHcount();
        for (int i = 0; i < atom.getBondCount(); i++) {
            int t = atom.getBond(i).getType();
            // Non-aromatic bonds add their type as bond order, aromatic ones add 1.
            v += t == MolBond.AROMATIC ? 1 : t;
        }
        // an atom with two or three aromatic bonds has one more bond order in them
        int arom = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            if (atom.getBond(i).getType() == MolBond.AROMATIC) {
                arom++;
            }
        }
        // Example: an aromatic CH in benzene gives 1 + 1 + 1, plus 1, so 4.
        return arom >= 2 ? v + 1 : v;
    }

    private static int ringCount(Molecule mol, MolAtom atom) {
        if (atom == null) {
            return 0;
        }
        int i = mol.indexOf(atom);
        int count = 0;
        // Counts each smallest ring holding the atom once; a fusion atom of naphthalene gives 2.
        for (int[] ring : mol.getSSSR()) {
            for (int a : ring) {
                if (a == i) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    private static int smallestRing(Molecule mol, MolAtom atom) {
        if (atom == null) {
            return 0;
        }
        int i = mol.indexOf(atom);
        // Stays 0 when the atom is in no ring.
        int min = 0;
        for (int[] ring : mol.getSSSR()) {
            for (int a : ring) {
                if (a == i && (min == 0 || ring.length < min)) {
                    min = ring.length;
                }
            }
        }
        return min;
    }

    private static int ringBonds(Molecule mol, MolAtom atom) {
        if (atom == null) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < atom.getBondCount(); i++) {
            MolAtom other = atom.getLigand(i);
            int a1 = mol.indexOf(atom);
            int a2 = mol.indexOf(other);
            // Each bond counts once even if it lies in several rings.
            for (int[] ring : mol.getSSSR()) {
                if (adjacentIn(ring, a1, a2)) {
                    n++;
                    break;
                }
            }
        }
        return n;
    }

    private static boolean adjacentIn(int[] ring, int a1, int a2) {
        for (int k = 0; k < ring.length; k++) {
            // The ring is read as a cycle: its last atom is adjacent to its first.
            int b = ring[(k + 1) % ring.length];
            if (ring[k] == a1 && b == a2 || ring[k] == a2 && b == a1) {
                return true;
            }
        }
        return false;
    }

    /** The target atoms that the first atom of a recursive SMARTS maps to, cached a target. */
    private static boolean recursive(String smarts, StructureSearch ts, MolAtom atom)
            throws SearchException {
        // An implicit hydrogen never matches a recursive SMARTS.
        if (atom == null) {
            return false;
        }
        // The cache belongs to the target search and is keyed by SMARTS text, so each recursive
        // query is searched once per target; it holds only while that search keeps the same
        // molecule.
        if (ts.recursiveSmartsResults == null) {
            ts.recursiveSmartsResults = new HashMap<String, BitSet>();
        }
        BitSet hits = ts.recursiveSmartsResults.get(smarts);
        if (hits == null) {
            hits = new BitSet();
            Molecule q;
            try {
                q = MolImporter.importMol(smarts, "smarts");
            } catch (IOException e) {
                // The cause is kept so the import error stays visible to the caller.
                throw new SearchException("Invalid recursive SMARTS: " + smarts, e);
            }
            StructureSearch s = new StructureSearch();
            s.setQuery(q);
            s.setTarget(ts.molecule);
            int[][] all = s.findAll();
            if (all != null) {
                for (int[] hit : all) {
                    // hit[0] is the target atom of the first query atom; unmapped ones are
                    // skipped.
                    if (hit.length > 0 && hit[0] >= 0) {
                        hits.set(hit[0]);
                    }
                }
            }
            ts.recursiveSmartsResults.put(smarts, hits);
        }
        // The set is read by the atom's index in the target molecule.
        return hits.get(ts.molecule.indexOf(atom));
    }
}
