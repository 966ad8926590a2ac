package beldetia.sss.search;

import beldetia.marvin.modules.smarts.ParseException;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.marvin.modules.smarts.SmartsBondTreeParser;
import beldetia.marvin.modules.smarts.SmartsBondTreeParserTreeConstants;
import beldetia.struc.StereoConstants;

import java.io.StringReader;

/**
 * This class used for SMARTS query evaluation on a per-bond basis.
 */
class SmartsBondMatcher implements SmartsBondTreeParserTreeConstants, StereoConstants {

    /**
     * Parses the SMARTS bond queries into parse trees.
     *
     * @throws ParseException if a bond query string cannot be parsed
     *
     * @see SmartsBondTreeParser#parseSmartsBondExpression()
     */
    static void prepareSMARTSTrees(StructureSearch search) throws ParseException {

        // find SMARTS bonds 
        int index = 0;
        for (int i = 0; i < search.atomsLength; i++) {
            if (null != search.atoms[i] && !search.isExcluded(i)) {
                for (int j = 0; j < search.atoms[i].getBondCount(); j++) {
                    String queryStr = search.atoms[i].getBond(j).getQuerystr();
                    if (null == queryStr) {
                        // The index counts every bond slot of every non-excluded atom, including
                        // ones without a query string, so smartsBondTrees stays aligned with the
                        // bond arrays and slots without a SMARTS query stay null.
                        index++;
                        continue;
                    }
                    if (null == search.smartsBondTrees) {
                        // Allocated lazily: smartsBondTrees stays null when no bond has a query
                        // string, and analyseTrees relies on that to return early.
                        search.smartsBondTrees = new SimpleNode[search.btypLength];
                    }
                    StringReader sr = new StringReader(queryStr);
                    SmartsBondTreeParser parser = new SmartsBondTreeParser(sr);
                    search.smartsBondTrees[index] = parser.parseSmartsBondExpression();
                    index++;
                }
            }
        }
    }

    /**
     * Analyses the query trees of the search and create internal product search indicators.
     *
     * @see SmartsBondTreeParser#parseSmartsBondExpression()
     */
    public static void analyseTrees(StructureSearch search, InitializationIndicator indicator) {
        if (null == search.smartsBondTrees) {
            return;
        }
        for (int i = 0; i < search.smartsBondTrees.length; i++) {
            if (null != search.smartsBondTrees[i]) {
                collectInitializationIndicator(search.smartsBondTrees[i], indicator);
                if (indicator.isDoubleBondStereoNeeded) {
                    search.hasDoubleBondStereo = true;
                }
                search.hasQueryProperty = true;
            }
        }
    }

    /**
     * Analyses one query tree.
     *
     * @see #analyseTrees
     */
    private static void collectInitializationIndicator(SimpleNode node, InitializationIndicator indicator) {
        final int id = node.getId();
        if (5 == id) { // bond primitive node
            switch (node.getValue().charAt(0)) {
            case '/':
            case '\\':
                indicator.isDoubleBondStereoNeeded = true;
                break;
            case '@':
                indicator.isRingMembershipNeeded = true;
                break;
            default:
            }
        }
        for (int i = 0; i < node.jjtGetNumChildren(); i++) {
            collectInitializationIndicator((SimpleNode) node.jjtGetChild(i), indicator);
        }
    }

    /**
     * Check if a SMARTS bond query matches a target bond.
     *
     * @param qs query search
     * @param node query tree
     * @param queryBond represented in the tree
     * @param ts target search
     * @param targetBond to be checked
     *
     * @return <code>true</code> if matches <code>false</code> otherwise
     * @throws SearchException if the tree contains an unknown node
     *
     * @see SmartsBondTreeParser
     */
    public static boolean evaluateSmartsBondTree(StructureSearch qs, SimpleNode node, int queryBond, StructureSearch ts, int targetBond) throws SearchException {
        // Cis/trans on '/' or '\' can only be decided once depth reaches qryAtoms, meaning every
        // query atom is matched; before that these primitives pass.
        final boolean finalCheck = ts.depth == ts.qryAtoms;
        switch (node.getId()) {
        case 1: // all children must match
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                boolean value = evaluateSmartsBondTree(qs, (SimpleNode) node.jjtGetChild(i), queryBond, ts, targetBond);
                if (false == value) {
                    return false;
                }
            }
            // An AND node with no children matches.
            return true;
        case 2: // any child must match
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                boolean value = evaluateSmartsBondTree(qs, (SimpleNode) node.jjtGetChild(i), queryBond, ts, targetBond);
                if (true == value) {
                    return true;
                }
            }
            // No child of the OR node matched; falls through to the final false, so an OR node
            // with no children never matches.
            break;
        case 4: // negation
            return !evaluateSmartsBondTree(qs, (SimpleNode) node.jjtGetChild(0), queryBond, ts, targetBond);
        case 5: // bond primitive
            final char value0 = node.getValue().charAt(0);
            switch (value0) {
            case '-':
                return Search.areMatchingBondTypes(1, ts.btyp[targetBond], ts.searchOptions.isExactBondMatching());
            case '=':
                return Search.areMatchingBondTypes(2, ts.btyp[targetBond], ts.searchOptions.isExactBondMatching());
            case '#':
                return Search.areMatchingBondTypes(3, ts.btyp[targetBond], ts.searchOptions.isExactBondMatching());
            case ':':
                return Search.areMatchingBondTypes(4, ts.btyp[targetBond], ts.searchOptions.isExactBondMatching());
            case '~':
                return Search.areMatchingBondTypes(0, ts.btyp[targetBond], ts.searchOptions.isExactBondMatching());
            case '/':
            case '\\':
                if (finalCheck) { // stereo can only be checked when all query atoms are matched
                    return checkUpOrDownBond(qs, node, queryBond, ts, targetBond);
                }
                return true;
            case '@': {
                // The ring test needs atom indices in the atoms array; if either end is not mapped
                // there (-1), the bond is not treated as a ring bond.
                final int at1 = ts.atomIdxInAtomsArray[ts.bto[targetBond]];
                final int at2 = ts.atomIdxInAtomsArray[ts.bFrom[targetBond]];
                if (-1 != at1 && -1 != at2) {
                    return ts.targetRingClassifier.isRingBond(at1, at2);
                }
                return false;
            }
            default:
                throw new SearchException("Invalid query treenode value:\"" + node + "\"");
            }
        default:
            throw new SearchException("Invalid treenode type: " + node);
        }
        return false;
    }

    /**
     * Checks a '/' or '\' query bond against a single target bond, verifying the
     * cis/trans configurations on both ends of the query bond.
     */
    private static boolean checkUpOrDownBond(StructureSearch qs, SimpleNode node,
                                             int queryBond, StructureSearch ts, int targetBond) throws SearchException {
        SimpleNode originalRoot = null;
        // Only target bonds of type 1 can carry a '/' or '\' match; any other bond type fails at
        // once.
        if (1 != ts.btyp[targetBond]) {
            return false;
        }

        // temporarily use the evaluated node as the tree of the query bond
        if (qs.smartsBondTrees[queryBond] != node) {
            // checkAllCTConfigs reads the tree stored for each bond, so the evaluated subtree is
            // put in place of the root for the duration of the check. It must be restored on every
            // return path, or later searches would see the subtree.
            originalRoot = qs.smartsBondTrees[queryBond];
            qs.smartsBondTrees[queryBond] = node;
        }

        // check configurations for the query def. bond extremities
        final int atom1 = qs.bto[queryBond];
        final int atom2 = qs.bFrom[queryBond];
        // Both ends are checked, each time passing the opposite end as atom0, the far atom used
        // for the stereo lookup.
        if (!checkAllCTConfigs(qs, node, queryBond, ts, targetBond, atom1, atom2)
                || !checkAllCTConfigs(qs, node, queryBond, ts, targetBond, atom2, atom1)) {
            if (null != originalRoot) {
                qs.smartsBondTrees[queryBond] = originalRoot;
            }
            return false;
        }
        if (null != originalRoot) {
            qs.smartsBondTrees[queryBond] = originalRoot;
        }
        return true;
    }

    /**
     * Checks the cis/trans configurations of the double bonds attached to the given
     * query atom against the matched target atoms.
     */
    private static boolean checkAllCTConfigs(StructureSearch qs, SimpleNode node, int queryBond, StructureSearch ts, int targetBond, final int queryAtom, int atom0) throws SearchException {
        // see on which side the edited bond is, and check all configurations on that side (if matched)

        if (ts.depth < queryAtom) { // non-matched side
            return true;
        }
        for (int i = 0; i < qs.abonds[queryAtom]; i++) {
            // bond on the query, which base may be edited with '/' or '\' flags
            final int bond1 = qs.bondidx[queryAtom] + i;
            if (2 == qs.btyp[bond1]) {
                // other end of the query bond
                final int atom1 = qs.bto[bond1];
                // The other end of the double bond must be matched too, or its neighbours have no
                // target atoms to compare.
                if (ts.depth < atom1) {
                    continue;
                }
                for (int j = 0; j < qs.abonds[atom1]; j++) {
                    int bond2 = qs.bondidx[atom1] + j;
                    int atom2 = qs.bto[bond2];
                    // Only neighbours that are already matched and carry a SMARTS tree take part;
                    // the loop also visits the bond back to queryAtom.
                    if (ts.depth < atom2 || null == qs.smartsBondTrees[bond2]) {
                        continue;
                    }

                    // target bonds
                    final int tAtom1 = matchedAtom(ts, atom1);
                    final int tAtom2 = matchedAtom(ts, atom2);
                    int tBond2 = -1;
                    for (int k = 0; k < ts.abonds[tAtom1]; k++) {
                        if (ts.bto[ts.bondidx[tAtom1] + k] == tAtom2) {
                            tBond2 = ts.bondidx[tAtom1] + k;
                            break;
                        }
                    }

                    // evaluating query bond
                    if (0 < qs.smartsBondTrees[bond2].jjtGetNumChildren()) {
                        if (!evaluateSmartsBondTree(qs, qs.smartsBondTrees[bond2], bond2, ts, tBond2)) {
                            return false;
                        }
                        continue;
                    }

                    // has no child->bond query bond
                    int qCTFlag = 0;
                    final String bond2Value = qs.smartsBondTrees[bond2].getValue();
                    final char bond2ValueFirst = bond2Value.charAt(0);

                    // A single primitive other than '/' or '\' sets no direction on this side.
                    if ('/' != bond2ValueFirst && '\\' != bond2ValueFirst) {
                        continue;
                    }

                    final String nodeValue = node.getValue();
                    if (bond2Value.length() > 1 || nodeValue.length() > 1) { // "/*"
                        qCTFlag |= 0x100;
                    }

                    final char nodeValueFirst = nodeValue.charAt(0);
                    // Opposite marks on the two sides of the double bond set 0x80; equal marks set
                    // 0x40. For example '/' here with '\' on bond2 gives 0x80.
                    if (('/' == bond2ValueFirst && nodeValueFirst == '\\')
                            || ('\\' == bond2ValueFirst && '/' == nodeValueFirst)) {
                        qCTFlag |= 0x80;
                    }
                    if (('/' == bond2ValueFirst && '/' == nodeValueFirst)
                            || ('\\' == bond2ValueFirst && '\\' == nodeValueFirst)) {
                        qCTFlag |= 0x40;
                    }

                    // check stereo configuration
                    final int tAtom3 = ts.atomIdxInAtomsArray[matchedAtom(ts, atom0)];
                    final int tAtom4 = ts.atomIdxInAtomsArray[matchedAtom(ts, queryAtom)];
                    final int tAtom5 = ts.atomIdxInAtomsArray[matchedAtom(ts, atom1)];
                    final int tAtom6 = ts.atomIdxInAtomsArray[matchedAtom(ts, atom2)];

                    // If any of the four target atoms is not in the atoms array, the configuration
                    // is not checked and this side is accepted.
                    if (-1 == tAtom3 || -1 == tAtom4 || -1 == tAtom5 || -1 == tAtom6) {
                        return true;
                    }

                    // The target stereo is read for the four-atom path atom0, queryAtom, atom1,
                    // atom2 through the double bond, and compared with the query flag built above.
                    int tCTFlag = ts.getTarget().getStereo2(tAtom3, tAtom4, tAtom5, tAtom6);

                    if (!ts.areMatchingCTITypes(qCTFlag, tCTFlag)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Returns the target atom index matched to the given query atom.
     */
    private static int matchedAtom(StructureSearch ts, int atom2) {
        return ts.idx[atom2] - 1;
    }

}
