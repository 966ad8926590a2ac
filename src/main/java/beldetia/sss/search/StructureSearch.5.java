package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.formats.MolExporter;
import beldetia.marvin.modules.smarts.ParseException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

class StructureSearch extends Search {

    private int initMode = 1;

    protected int matomLength = -1;

    //mixed data

    SearchMap map;
    protected int[] idx; //search indexes
    boolean hasQueryProperty = false;

    MolAtom[] atoms; //the actual atoms (including hidden hydrogens, etc)
    int atomsLength = -1;
    int[] atomIdxInAtomsArray; //atom index in atoms array
    protected int[] idxAtomInMatomArray; //inverse function of atomIdxInAtomsArray
    protected int idxAtomInMatomArrayLength = -1;

    int bondidx[]; //offset
    int bto[]; //atom index

    //query property arrays

    int[] hcount;
    protected int hcountLength = -1;
    int[] connection;
    protected int connectionLength = -1;
    int[] explConnection;
    protected int explConnectionLength = -1;
    int[] valence;
    int valenceLength = -1;
    int[] hydrogen;
    int hydrogenLength = -1;
    int[] hydrogenGreaterRelation;
    boolean convertExplHToHCount = false;
    int[] implH;
    private int implHLength = -1;
    int[] ringCount;
    private int ringCountLength = -1;
    int[] smallestRingSize;
    private int smallestRingSizeLength = -1;

    protected int[] substCount;
    protected int substCountLength = -1;

    int[] ringBondCount; //query
    private int ringBondCountLength = -1;

    protected int strAtoms = 0; //structure
    int qryAtoms = 0;   //query

    protected StructureSearch sub; //the query
    int depth;

    protected boolean _IAmTheQuery = false;
    protected boolean foundZeroLineInMap = false;
    boolean isZeroLineProhibited = true;

    protected Molecule molecule;

    private boolean optIsPerfectSearch = false;
    protected boolean optIsExactQueryAtomMatching = false;

    //indicates which target initialization is needed, specified by the query
    InitializationIndicator targetInit = new InitializationIndicator();

    RingClassifier targetRingClassifier = null;

    private int[] componentLevelGrouping = null; //componentLevelGrouping for the query
    private int componentLevelGroupingLength = -1;

    boolean needToRepeatChiralCheck = false;

    private Molecule origQuery;
    protected int[] queryRearrangedToOrig;
    private int[] queryOrigToRearranged;

    protected volatile boolean stopping = false;

    private int[] lPCount; // equivalent vector: atomIdxInAtomsArray
    private IntVector lpIndices;

    MoleculeMatcher[] moleculeMatchers;
    
    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName() + ".general");
    private static final Logger duplicateLogger = Logger.getLogger(StructureSearch.class.getName() + ".duplicate");

    protected int[] attBondsHash;

    private void initH_hProp(int atomIndex, MolAtom atom) {
        int bigHCount = atom.getQPropAsInt("H");
        int modifiedBigHCount = modifyHCountWithExplicitH(atom, bigHCount);
        if (modifiedBigHCount != -1) {
            // The arrays are allocated lazily on the first atom with an H property and sized to
            // matomLength. Entries left at -1 mean the atom has no H requirement.
            if (hydrogenLength < matomLength) {
                hydrogen = ArrayTools.initArrayAndFill(hydrogen, matomLength, -1);
                hydrogenGreaterRelation = ArrayTools.initArrayAndFill(hydrogenGreaterRelation,
                        matomLength, -1);
                hydrogenLength = matomLength;
            }
            targetInit.isHydrogenCountNeeded = true;
            hasQueryProperty = true;
            hydrogen[atomIndex] = modifiedBigHCount;
            // Counts the hidden H atoms only if the H-count matching option is not 1; for option 0
            // this applies only when the query was not read in a Daylight format. The relation
            // code set here decides whether the target H count must equal this value or may exceed
            // it.
            if ((searchOptions.getHCountMatching() != 1) &&
                    ((searchOptions.getHCountMatching() != 0) ||
                    (!MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat())))) {
                //we need at least the specified number of hidden H atoms
                if (hydrogen[atomIndex] != 0 && atom.getProperty("origH0") == null) {
                    hydrogenGreaterRelation[atomIndex] = '>'; //'>'
                } else {
                    hydrogenGreaterRelation[atomIndex] = '='; //'='
                }
                // Explicit H neighbours of the query atom are added to the required count, so H2
                // on an atom with one explicit H becomes 3. This is skipped when explicit H atoms
                // are already converted into the count.
                if (!convertExplHToHCount)
                    hydrogen[atomIndex] += atoms[atomIdxInAtomsArray[atomIndex]].getExplicitHcount();
            } else {
                //daylight format selected -> a missing H specification means 'greater than'
                if (atom.getProperty("origHmissing") == null) {
                    hydrogenGreaterRelation[atomIndex] = '='; //'='
                } else {
                    hydrogenGreaterRelation[atomIndex] = '>'; //'>'
                }
            }
            // Both marker properties are removed once they have been read, so a later
            // initialization of the same atom falls back to the default relation.
            atom.removeProperty("origH0");
            atom.removeProperty("origHmissing");
        }

        int hCount = atom.getQPropAsInt("h");
        if (hCount != -1) {
            if (implHLength < matomLength) {
                implH = ArrayTools.initArrayAndFill(implH, matomLength, -1);
                implHLength = matomLength;
            }
            hasQueryProperty = true;
            implH[atomIndex] = hCount;
        }
    }

    private void initTargetForQueryProperties() throws SearchException {
        // Every target array below is needed only when the query has at least one query property;
        // without them, matching never reads these arrays.
        if (!sub.hasQueryProperty) {
            //we don't have any query properties. that means, we can omit this initialization
            return;
        }

        if (targetInit.isConnectionNeeded) {
            connection = ArrayTools.initArray(connection, matomLength);
            connectionLength = matomLength;
        }
        if (targetInit.isValenceNeeded) {
            valence = ArrayTools.initArray(valence, matomLength);
            valenceLength = matomLength;
        }
        if (targetInit.isHydrogenCountNeeded) {
            hcount = ArrayTools.initArray(hcount, matomLength);
            hcountLength = matomLength;
        }
        if (targetInit.isRingCountNeeded) {
            ringCount = ArrayTools.initArrayAndFill(ringCount, matomLength, 0);
            ringCountLength = matomLength;
        }
        if (targetInit.isRingSizeNeeded) {
            smallestRingSize = ArrayTools.initArrayAndFill(smallestRingSize, matomLength, 0);
            smallestRingSizeLength = matomLength;
        }

        // The query's length fields act as flags. A value of -1 means the query never allocated
        // that property, so the target does not need it either.
        if (sub.substCountLength != -1) {
            substCount = ArrayTools.initArrayAndFill(substCount, matomLength, 0);
            substCountLength = matomLength;
        }
        if (sub.explConnectionLength != -1) {
            explConnection = ArrayTools.initArrayAndFill(explConnection, matomLength, 0);
            explConnectionLength = matomLength;
        }
        if (sub.ringBondCountLength != -1 || targetInit.isRingBondCountNeeded) {
            ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, matomLength, 0);
            ringBondCountLength = matomLength;
        }

        // The SSR is computed only when ring count or ring size is requested, because it costs
        // more than the other descriptors.
        int[][] rings = (targetInit.isRingCountNeeded || targetInit.isRingSizeNeeded) ?
                getSSR() : null;

        // COMPONENT GROUPING
        if (targetInit.isComponentNumberNeeded) {
            componentLevelGrouping = ArrayTools.initArrayAndFill(componentLevelGrouping,
                    matomLength, -1);
            componentLevelGroupingLength = matomLength;

            int[] fragIds = getFragIds();

            for (int l = 0; l < componentLevelGroupingLength; l++) {
                // Atoms with no entry in atomIdxInAtomsArray are hidden. They take the fragment id
                // of the first atom they are bonded to, and that neighbour must itself be a real
                // atom.
                if (atomIdxInAtomsArray[l] == -1) {
                    //hidden, get the grouping of the atom it is bonded to
                    int nextAtom = bto[bondidx[l]];
                    if (atomIdxInAtomsArray[nextAtom] == -1)
                        throw new SearchException("Error at CLG.");
                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[nextAtom]];
                } else {
                    componentLevelGrouping[l] = fragIds[atomIdxInAtomsArray[l]];
                }
            }
        }

        // RING_MEMBERSHIP
        if (targetInit.isRingMembershipNeeded) {
            targetRingClassifier = getTargetRingClassifier();
            targetRingClassifier.classify(molecule);
        }

        if (sub.hasLP) {
            initLPTarget();
        }

        // j indexes the matom arrays and advances only for atoms that have an matom slot and are
        // not skipped by isNonInitH. Its order must therefore follow the order in which the matom
        // indices were assigned.
        int j = 0;
        for (int atomIndex = 0; atomIndex < atomsLength; atomIndex++) {
            MolAtom atom = atoms[atomIndex];
            if (idxAtomInMatomArray[atomIndex] != -1 &&
                    !isNonInitH(atom.getAtno(), atomIndex)) {

                if (targetInit.isConnectionNeeded) {
                    connection[j] = atom.getBondCount() + atom.getImplicitHcount();
                }
                if (targetInit.isValenceNeeded) {
                    valence[j] = getValence(atomIndex);
                }
                if (targetInit.isHydrogenCountNeeded) {
                    hcount[j] = atom.getImplicitHcount() + atom.getExplicitHcount();
                }

                if (rings != null) {
                    for (int k = 0; k < rings.length; k++) {
                        for (int m = 0; m < rings[k].length; m++) {
                            // Once the atom has been found in a ring, the inner loop stops, so
                            // each ring adds at most one to ringCount. smallestRingSize takes the
                            // first ring found, which relies on getSSR listing the rings smallest
                            // first.
                            if (rings[k][m] == atomIndex) {
                                if (targetInit.isRingCountNeeded) {
                                    ringCount[j]++;
                                }
                                if (targetInit.isRingSizeNeeded &&
                                        smallestRingSize[j] == 0) {
                                    smallestRingSize[j] = rings[k].length;
                                }
                                break;
                            }
                        }
                    }
                }

                if (substCountLength > 0) {
                    // substCount and explConnection are filled by the same substitution count, and
                    // matomLength is passed as the atom index. getSubstitutionCount does not use
                    // that argument.
                    substCount[j] = getSubstitutionCount(j, atom);
                }

                if (explConnectionLength > 0) {
                    explConnection[j] = getSubstitutionCount(j, atom);
                }

                // ringBondCount depends on targetRingClassifier, so whenever ringBondCountLength
                // is positive the ring-membership initialization above must have run.
                if (ringBondCountLength > 0) {
                    ringBondCount[j] = 0;

                    int bondCount = atom.getBondCount();
                    for (int l = 0; l < bondCount; l++) {
                        int atomidx = molecule.indexOf(atom);
                        int neighidx = molecule.indexOf(atom.getLigand(l));
                        if (targetRingClassifier.isRingBond(atomidx, neighidx)) {
                            ringBondCount[j]++;
                        }
                    }
                }

                j++;
            }
        }

        // In initMode 2 the slots from atomsLength up to matomLength are extra atoms with no
        // MolAtom, so they are given a connection and valence of 1.
        if (initMode == 2) {
            //the extra atoms beyond the real ones get connection and valence 1
            for (int i = atomsLength; i < matomLength; i++) {
                if (targetInit.isConnectionNeeded) {
                    connection[i] = 1;
                }
                if (targetInit.isValenceNeeded) {
                    valence[i] = 1;
                }
            }
        }
    }

    int getValence(int atomIndex) {
        return molecule.getAtom(atomIndex).getValence();
    }

    protected int[] getFragIds() {
        return molecule.getFragIds(1);
    }

    /**
     * Counts the ctab neighbours that are not plain protium. For example, an atom bonded to two C
     * atoms, one H and one D counts 3.
     */
    int getSubstitutionCount(int atomIndex, MolAtom atom) throws SearchException {
        int ret = 0;
        int atomiInMol = molecule.indexOf(atom);
        int[] ctabForAtom = molecule.getCtab()[atomiInMol];
        for (int l = 0; l < ctabForAtom.length; l++) {
            MolAtom nAtom = molecule.getAtom(ctabForAtom[l]);
            //plain hydrogens are not counted, isotopes are
            if (nAtom.getAtno() != 1 || nAtom.getMassno() != 0) {
                ret++;
            }
        }
        return ret;
    }

    protected RingClassifier getTargetRingClassifier() {
        return new BondClassifier();
    }

    /**
     * Each lone-pair pseudo-atom in the query adds one to the lone-pair count of every bonded atom
     * that has an matom slot.
     */
    private void initLPQuery() {
        hasQueryProperty = true;
        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int l = 0; l < lpIndices.size(); l++) {
            int i = lpIndices.get(l);
            MolAtom atom = atoms[i];
            int edgeCount = atom.getBondCount();
            if (edgeCount == 0)
                System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
            for (int ind = 0; ind < edgeCount; ind++) {
                int nIndex = molecule.indexOf(atom.getLigand(ind));
                int nIndInMatom = idxAtomInMatomArray[nIndex];
                if (nIndInMatom != -1) {
                    lPCount[nIndInMatom]++;
                }
            }
        }
    }

    /**
     * The target count starts from the molecule's own lone-pair count and then adds the explicit
     * lone-pair atoms in the same way as the query does.
     */
    private void initLPTarget() {
        lPCount = ArrayTools.initArrayAndFill(lPCount, matomLength, 0);

        for (int i = 0; i < matomLength; i++) {
            int atomIdx = atomIdxInAtomsArray[i];
            if (atomIdx >= 0)
                lPCount[i] = molecule.getLonePairCount(atomIdx);
        }

        if (lpIndices != null) {
            for (int l = 0; l < lpIndices.size(); l++) {
                int i = lpIndices.get(l);
                MolAtom atom = atoms[i];
                int edgeCount = atom.getBondCount();
                if (edgeCount == 0)
                    System.err.println("Structural Search: WARNING! Isolated lone pair is not supported!");
                for (int ind = 0; ind < edgeCount; ind++) {
                    int nIndex = molecule.indexOf(atom.getLigand(ind));
                    int nIndInMatom = idxAtomInMatomArray[nIndex];
                    if (nIndInMatom != -1) {
                        lPCount[nIndInMatom]++;
                    }
                }
            }
        }
    }

    //actually sets up a new molecule in case of query
    private void initAtoms() throws SearchException {
        // Atoms of the query are rearranged once, unless keep-query-order is set. The mapping
        // arrays are kept so that prematch indices, which refer to the original order, can be
        // translated.
        if (_IAmTheQuery && origQuery == null && !searchOptions.isKeepQueryOrder()) {
            AtomRearranger ar = new AtomRearranger(molecule);
            origQuery = molecule;
            Molecule mol = ar.getRearrangedMolecule();
            // The rearranger returns the same instance when no reordering is needed. In that case
            // all mapping state is cleared, and enforcePreMatch skips the translation.
            if (mol == molecule) {
                // Already in rearranged order
                origQuery = null;
                queryRearrangedToOrig = null;
                queryOrigToRearranged = null;
            } else {
                molecule = mol;
                queryRearrangedToOrig = ar.getNewToOld();
                queryOrigToRearranged = ar.getOldToNew();
                if (logger.isLoggable(Level.FINER)) {
                    logger.finer("Orig->Rearranged (0-based): " + Arrays.toString(queryOrigToRearranged));
                    logger.finer("Rearranged->Orig (0-based): " + Arrays.toString(queryRearrangedToOrig));
                }

            }

        }

        int ac = molecule.getAtomCount();
        // The atoms array is reused when it is large enough. Slots past ac are set to null below
        // so that atoms from an earlier molecule are not kept alive.
        if (atomsLength == -1 || atoms.length < ac) {
            atoms = new MolAtom[ac];
        }
        atomsLength = ac;
        for (int i = 0; i < ac; i++) {
            atoms[i] = molecule.getAtom(i);
        }
        //clear unused references
        for (int j = ac; j < atoms.length; j++) {
            atoms[j] = null;
        }
        if (_IAmTheQuery) {
            if (!optIsExactQueryAtomMatching) {
                try {
                    SmartsAtomMatcher.prepareSMARTSTrees(this);
                    SmartsAtomMatcher.analyseTrees(this, targetInit);
                } catch (ParseException e1) {
                    throw new SearchException(e1);
                }
            }
        }
    }


//=== zone3 ============== Simple IO Functions =======z====a====n=====e===3=====
    private void fillWithSpaces(StringBuffer sb, int value, int length) {
        if (value >= 0) {
            sb.setLength(0);
            sb.append(value);
        }
        while (sb.length() < length) {
            sb.append(" ");
        }
    }

    private void printMap(Logger maplogger) {
        final int itemLength = 3;
        StringBuffer sb = new StringBuffer(itemLength + 3);
        StringBuffer wholeSb = null;
        if (maplogger != null) {
            wholeSb = new StringBuffer();
        }

        print("\n", wholeSb);
        sb.setLength(0);
        fillWithSpaces(sb, -1, itemLength);
        print("  " + sb + " Target atoms\n", wholeSb);
        print("  " + sb + " [ ", wholeSb);

        //print target atom numbers
        for (int i = 0; i < strAtoms; i++) {
            fillWithSpaces(sb, i, itemLength);
            print(sb + " ", wholeSb);
        }

        print("]\n", wholeSb);
        print("Query atoms\n", wholeSb);

        for (int i = 0; i < qryAtoms; i++) {
            fillWithSpaces(sb, i, itemLength);
            print("  " + sb + " [ ", wholeSb);
            for (int j = 0; j < strAtoms; j++) {
                // A map cell prints as 'T' when it is set and '.' when it is clear, which is '.'
                // plus the offset to 'T'. In a perfect search the diagonal cells are shown in
                // parentheses.
                sb.setCharAt(0, (char) ('.' + (map.getMap(i, j) ? ('T' - '.') : 0)));
                sb.setLength(1);

                if (optIsPerfectSearch) {
                    if (i == j) {
                        sb.append(')');
                        sb.insert(0, '(');
                    } else {
                        sb.insert(0, ' ');
                    }
                }
                fillWithSpaces(sb, -1, itemLength);
                print(sb + " ", wholeSb);
            }
            print("]\n", wholeSb);
        }

        print("\n", wholeSb);
        print("depth = " + depth + "\n", wholeSb);

        print("idx = [", wholeSb);
        for (int l = 0; l < depth; l++) {
            print(idx[l] + " ", wholeSb);
        }
        print("]\n", wholeSb);
        if (maplogger != null && wholeSb != null) {
            maplogger.finest(wholeSb.toString());
        }
    }

    private void print(String string, StringBuffer wholeSb) {
        if (wholeSb == null)
            System.err.print(string);
        else
            wholeSb.append(string);
    }

    //tries to fill the map array but stops if it finds a zero line
    protected void initMaps() throws SearchException {
        // Builds the query-by-target candidate map. It returns early, without pushing the map,
        // when some query atom has no possible target, since a zero line rules out any match.
        idx = ArrayTools.initArray(idx, qryAtoms);

        if (map == null) {
            map = new BitSetSearchMap(qryAtoms, strAtoms);
        } else {
            map.update(qryAtoms, strAtoms);
        }
        sub.initSubDescriptors();
        initDescriptors();

        needToRepeatChiralCheck = false;

        // The prematch constraints are applied before the matchers and atom comparison, so only
        // the prematched cells survive in those rows and columns.
        enforcePreMatch();
        for (MoleculeMatcher matcher : moleculeMatchers) {
            matcher.compareAllAtoms();
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.finest("Map after matcher compareAllAtoms()");
            printMap(logger);
        }

        // Compare query atoms with target atoms and look for zero lines in the map
        for (int i = 0; i < qryAtoms; i++) {
            idx[i] = 0;
            // This flag is assumed true for each query row and cleared as soon as any target cell
            // in that row remains set.
            foundZeroLineInMap = true;
            if (stopping) {
                return;
            }
            for (int j = 0; j < strAtoms; j++) {
                // If not prematching or at the point of prematching
                if (preMatchLength == 0 || map.getMap(i, j)) {
                    // The query atom's attached-bond hash bits must be a subset of the target
                    // atom's bits. This is a cheap check done before the full atom and hydrogen
                    // comparison.
                    if ((sub.attBondsHash[i] & attBondsHash[j]) != sub.attBondsHash[i]
                            || !(compareAtoms(i, j) && compareHydrogens(i, j))) {
                        map.clearMapWithoutStack(i, j);
                    }
                }
                logDuplicateFailure(i, j);
                if (foundZeroLineInMap && map.getMap(i, j)) {
                    foundZeroLineInMap = false;
                }
            }

            if (foundZeroLineInMap && isZeroLineProhibited) {
                if (searchOptions.verbose) {
                    System.err.println("Found zero line during filling. Exiting..");
                    printMap(null);
                }
                return;
            }
        }

        logInitializedMap();

        // refine() is repeated until it reports no change, and it may set foundZeroLineInMap
        // again, so that flag is checked a second time below.
        while (refine()) {
            // refine until nothing changes
        }

        if (searchOptions.verbose) {
            System.err.println("Refined:");
            printMap(null);
        }

        if (foundZeroLineInMap && isZeroLineProhibited) {
            if (searchOptions.verbose) {
                System.err.println("Found zero line during refining. Exiting..");
            }
            return;
        }
        initHomology();

        if (searchOptions.verbose) {
            System.err.println("After HomologyInit:");
            printMap(null);
        }
        pushMap(depth);
    }

    private void logInitializedMap() {
        if (searchOptions.verbose || logger.isLoggable(Level.FINEST)) {
            String[] logStrV = new String[]{
                    "Query:" + getQueryAsString(),
                    "Target:" + getTargetAsString(),
                    "",
                    "Compared atoms:",
            };
            for (String logStr : logStrV) {
                if (searchOptions.verbose) {
                    System.err.println(logStr);
                }
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(logStr);
                }
            }
            if (searchOptions.verbose) {
                printMap(null);
            }
            if (logger.isLoggable(Level.FINEST)) {
                printMap(logger);
            }
        }
    }

    private void enforcePreMatch() {
        for (int i = 0; i < preMatchLength; i++) {
            int tAtom = preMatchTargetAtoms[i];
            int qAtom = preMatchQueryAtoms[i];

            // A prematch index outside this part's atom range is ignored rather than treated as an
            // error.
            if (qAtom >= sub.idxAtomInMatomArrayLength || qAtom < 0 ||
                    tAtom >= idxAtomInMatomArrayLength || tAtom < 0) {
                // This query atom and/or target atom
                // is not found in this part of the search.
                continue;
            }

            // Remap the query atom index if necessary
            if (sub.origQuery != null) {
                // Prematch query indices are in the original order and must be translated into the
                // rearranged order before the matom lookup.
                qAtom = sub.queryOrigToRearranged[qAtom];
            }

            // Remap the query and target atom indexes
            qAtom = sub.idxAtomInMatomArray[qAtom];
            tAtom = idxAtomInMatomArray[tAtom];

            // Both atoms have to exist
            if (-1 != qAtom && -1 != tAtom) {
                // Blank the row and column except the prematched pair
                clearRowColumn(qAtom, tAtom);
            }
        }
    }

    private void logDuplicateFailure(int i, int j) {
        // Only diagonal cells are logged, which is useful when a molecule is searched against
        // itself and atom i should match atom i.
        if (i == j && !map.getMap(i, j) && duplicateLogger.isLoggable(Level.FINER)) {
            int qAtomIdx = sub.atomIdxInAtomsArray[i];
            int tAtomIdx = atomIdxInAtomsArray[j];
            duplicateLogger.fine("Atom " + (qAtomIdx + 1) + " (" + atoms[tAtomIdx].toString() +
                    ") doesn't match atom " + (tAtomIdx + 1));
            if (duplicateLogger.isLoggable(Level.FINEST)) {
                try {
                    duplicateLogger.finest("Target molecule: " + MolExporter.exportToFormat(molecule, "mrv"));
                    duplicateLogger.finest("Query molecule: " + MolExporter.exportToFormat(sub.molecule, "mrv"));
                } catch (IOException e) {
                    logger.throwing("StructureSearch", "logDuplicateFailure", e);
                }
            }
        }
    }

    protected void initHomology() {
        //nop
    }

    protected void clearRowColumn(int qAtom, int tAtom) {
        map.clearRowExcept(qAtom, tAtom);
        map.clearColumnExcept(qAtom, tAtom);
    }

    /**
     * Clears out the given column in the STACK part of the map.
     *
     * @param tAtom 0-based target atom index
     */
    protected final void clearColumn(int tAtom) {
        // Only rows from depth onward are cleared. Rows above depth are query atoms that have
        // already been assigned.
        for (int i = depth; i < qryAtoms; i++) {
            map.clearMap(i, tAtom);
        }
    }

}
