package beldetia.sss.search;

import beldetia.sss.search.bracket.PolymerMatcher;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

class StructureSearch extends Search  {

    /**
     * The hydrogen initialization mode: 0 does not depend on hydrogen atoms,
     * 1 uses minimal implicit hydrogens, 2 adds/removes hydrogen atoms as the
     * search settings require.
     */
    private int initMode = 1;

    /** Indicates whether the search data structure of the target has been initialized. */
    private boolean initialized = false;
    /** Indicates whether some query-depending properties have been initialized */
    private boolean queryPropertiesInitialized = false;
    /** Indicates whether the chirality information of the query molecule has
     * been already initialized.
     */
    private boolean chiralityInitialized = false;

    /** The atom list of the molecules. */
    MolAtom[] atoms;
    /** The length of the atom list. */
    int atomsLength = -1;
    /** Maps search atom indices to atom indices of the molecule; negative for
     * atoms that have no such counterpart. */
    int[] atomIdxInAtomsArray;
    /** The structure search of the query. */
    protected StructureSearch sub;

    /** Stores the result hits. */
    ArrayList<SearchHit> hits = null;
    /** Indicates whether the hits are to be collected or only the existence of
     * at least one hit is to be decided. */
    protected boolean isHitArrayNeeded = true;
    /** The fragment molecule. */
    protected Molecule molecule;
    /** See the searchOptions field */
    private boolean optIsPerfectSearch = false;
    /** See the searchOptions field */
    protected boolean optIsExactQueryAtomMatching = false;
    /** See the searchOptions field */
    private boolean optIsExactBondMatching = false;
    /** See the searchOptions field */
    private boolean optHasUserComparators = false;
    /** See the searchOptions field */
    private int optRadicalMatching = 0;
    /** See the searchOptions field */
    private int optIsotopeMatching = 0;
    /** See the searchOptions field */
    private int optChargeMatching = 0;
    /** See the searchOptions field */
    private boolean optIsExactStereoMatching = false;
    /** See the searchOptions field */
    private boolean optCheckSpHyb = false;
    /** Indicates whether the search handles the tetrahedral stereo information
     * of the query molecule.
     */
    private boolean isTetrahedralStereoSearch = true;
    /** Indicates whether the search handles the
     * cis-trans stereo information of the query molecule.
     */
    private boolean isDoubleBondStereoSearch = true;
    /** Indicates whether the fast but memory consuming version of the search
     * should be used.
     */
    private boolean isFastSearch = true;
    /** The initialization informations of the target (see
     * {@link InitializationIndicator}).
     */
    InitializationIndicator targetInit = new InitializationIndicator();

    // molecule comparators (underlying classes contain molecule-specific data)
    ArrayList<MolComparator> molcomparators = new ArrayList<MolComparator>();

    // molcomparators is the beginning (ancestor) list of molecule comparators
    // usedMolComparators is the filtered version for the actual target
    // molecule.
    ArrayList<MolComparator> usedMolComparators = null;

    // Comparators whose usefulness can only be decided for the actual target
    // molecule (see setQueryForComparators and setTargetForComparators).
    ArrayList<MolComparator> maybeUsedMolComparators = new ArrayList<MolComparator>();
    boolean areStandardMolComparatorsAdded = false;

    MoleculeMatcher[] moleculeMatchers;
    PolymerMatcher polymerMatcher = null;

    private static final Logger logger = Logger.getLogger(StructureSearch.class.getName()+".general"); //NOI18N

    /**
     * Restores the rearranged single hit -> finds original atom ids.
     *
     * @param searchHit the search hit
     * @return the calculated search hit
     */
    protected SearchHit restoreRearrangedHitIndices(SearchHit searchHit) {
        int[] hit;
        hit = searchHit.getSingleHit();
        hit = restoreRearrangedSingleHitIndices(hit);
        searchHit.setSingleHit(hit);
        return searchHit;
    }

    /**
     * Hit indices are mapped back through the polymer transformation only when one has been
     * applied.
     */
    int[] restorePolymerTransformation(int[] actHit) {
        if (polymerMatcher != null) {
            actHit = polymerMatcher.restoreHitIndexes(actHit);
        }
        return actHit;
    }

    /**
     * Initializes the query structures.
     */
    protected void initSearch() throws SearchException {

        // A changed option set invalidates every cached structure, including the standard
        // comparators, so they are rebuilt below.
        if (searchOptions.isDirty()){
            unInitialize();
            areStandardMolComparatorsAdded = false;
        }
        clearHits();
        selectStereoModel();
        initSearchOptionVariables();
        sub.setSearchOptions(searchOptions);
        searchOptions.verbose |= logger.isLoggable(Level.FINEST);
        sub.searchOptions.verbose |= logger.isLoggable(Level.FINEST);
        sub.initSearchOptionVariables();
        sub.getSearchOptions().setTargetAbsoluteStereo(searchOptions.isQueryAbsoluteStereo());

        // The query is set up before the target, because the target's handling depends on
        // sub.targetInit, which is merged into targetInit right after each query step.
        if (!sub.initialized) {
            handlePolymers(true);
            sub.initAtoms();
            targetInit.fill(sub.targetInit);
        }
        if (!initialized) {
            handlePolymers(false);
            initAtoms();
        }

        createAndInitMatchers();
        // The init mode is chosen only after both atom arrays exist, because hasSpecialHydrogen
        // reads atoms and atomsLength of both searches, and isSpecialH reads moleculeMatchers.
        selectInitMode();

        if (!areStandardMolComparatorsAdded) {
            createMolComparators();
            areStandardMolComparatorsAdded = true;
        }
        if (searchOptions.hasChangesInUserComparators()) {
            initUserComparators();
        }

        // Query comparators are set before the target ones, because setQueryForComparators resets
        // usedMolComparators and fills maybeUsedMolComparators, which setTargetForComparators then
        // filters per target.
        if (!sub.initialized) {
            sub.initMolecule();
            targetInit.fill(sub.targetInit);
            setQueryForComparators();
        }
        if (!sub.queryPropertiesInitialized) {
            sub.initQueryProperties();
            sub.initAromatic();
            targetInit.fill(sub.targetInit);
        }
        if (!initialized) {            
            initMolecule();
            setTargetForComparators();
        }
        if (!queryPropertiesInitialized) {
            initQueryProperties();
            initAromatic();
        }
        if (isTetrahedralStereoSearch) {
            if (!sub.chiralityInitialized) {
                sub.initChirality();
            }
            // Target chirality is computed only when the query has atom stereo, the query init
            // requires it, or exact stereo matching is on.
            if (!chiralityInitialized && (sub.hasAtomStereo || targetInit.isChiralityNeeded || optIsExactStereoMatching)) {
                initChirality();
            }
        }
        if (optCheckSpHyb ) {
            initHybridization();
        }
        // The fast search variant is restored on every initialization and the options are marked
        // clean, so the next call reuses the cached structures.
        isFastSearch = true;
        searchOptions.setDirty(false);
        createHomologyMatchers();
    }

    private void createAndInitMatchers() {
        if (moleculeMatchers == null) {
            createMoleculeMatchers();
        }
        if (!sub.initialized) {
            for (MoleculeMatcher matcher: moleculeMatchers) {
                matcher.setQuery(sub.molecule);
            }
        }
        if (!initialized) {
            for (MoleculeMatcher matcher: moleculeMatchers) {
                matcher.setTarget(molecule);
            }
        }
    }

    /**
     * Removes the result hits stored during the last search.
     */
    protected void clearHits() {
        hits.clear();
    }

    //sets up the search option fields
    private void initSearchOptionVariables() {
        optIsPerfectSearch = searchOptions.isPerfectSearchType();
        optIsExactQueryAtomMatching = searchOptions.isExactQueryAtomMatching();
        optIsExactBondMatching = searchOptions.isExactBondMatching();
        optHasUserComparators = searchOptions.hasUserComparators();
        optRadicalMatching = searchOptions.getRadicalMatching();
        optIsotopeMatching = searchOptions.getIsotopeMatching();
        optChargeMatching = searchOptions.getChargeMatching();
        optIsExactStereoMatching = (searchOptions.getStereoSearchType() == 2);
        optCheckSpHyb = searchOptions.getCheckSpHyb();
        isTetrahedralStereoSearch = (searchOptions.getStereoSearchType() != 1 &&
                                     !searchOptions.isIgnoreTetrahedralStereo());
        isDoubleBondStereoSearch = (searchOptions.getStereoSearchType() != 1 &&
                                    !searchOptions.isIgnoreDoubleBondStereo());
    }

    protected void selectStereoModel() {
        SearchUtil.selectStereoModel(getSearchOptions(), getSearchOptions(), null, false);
    }

    private void handlePolymers(boolean transformQuery) throws SearchException {
        if (searchOptions.isPolymerMatching() && !searchOptions.isMarkushEnabled()) {
            transformPolymers(transformQuery);
        } else if (polymerMatcher != null) {
            // Turning polymer matching off restores the untransformed query and target that the
            // matcher kept, and drops the matcher.
            sub.molecule = polymerMatcher.getOrigQuery();
            molecule = polymerMatcher.getOrigTarget();
            polymerMatcher = null;
        }
    }

    protected void transformPolymers(boolean transformQuery) throws SearchException {
        if (polymerMatcher == null) {
            polymerMatcher = new PolymerMatcher();
        }
        polymerMatcher.setSearchOptions(searchOptions);
        if (transformQuery) {
            polymerMatcher.setQuery(sub.molecule);
            polymerMatcher.transform(transformQuery);
        } else {
            polymerMatcher.setTarget(molecule);
            polymerMatcher.transform(transformQuery);
        }
    }

    protected void createHomologyMatchers() {
    }

    /**
     * Calculates the hybridization states of the target and the query.
     */
    private void initHybridization() {
        molecule.calcHybridization();
        Object nonEnumeratedObj;
        // if the query has a non-enumerated molecule, that one is used
        if ((nonEnumeratedObj = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule)nonEnumeratedObj;
            nonEnum.calcHybridization();
        } else {
            sub.molecule.calcHybridization();
        }
    }

    /**
     * Checks whether the atoms which match satisfy the checkSpHyb condition.
     * A hybridization state of 0 on either side is a match.
     * @param queryAtom the query atom index
     * @param targetAtom the target atom index
     * @return true if it is match, false otherwise.
     */
    private boolean checkSpHyb( int queryAtom, int targetAtom) {
        // atoms without a molecule atom index are not checked
        if (( atomIdxInAtomsArray[targetAtom]  < 0) ||
            (sub.atomIdxInAtomsArray[queryAtom] < 0)) {
            return true;
        }
        int  tHyb = molecule.getAtom( atomIdxInAtomsArray[targetAtom]).getHybridizationState();
        int qHyb = 0;
        Object nonEnumeratedObj;
        // the query's non-enumerated molecule is used if there is one
        if ((nonEnumeratedObj = sub.molecule.getPropertyObject("nonEnumeratedMol")) != null) {
            Molecule nonEnum = (Molecule)nonEnumeratedObj;
            int qInd = 0;
            // With a rearranged query, the molecule atom index is first mapped back to the
            // original order before the non-enumerated molecule is indexed.
            if (sub.queryRearrangedToOrig == null)
                qInd = sub.atomIdxInAtomsArray[queryAtom];
            else {
                qInd = sub.queryRearrangedToOrig[sub.atomIdxInAtomsArray[queryAtom]];
            }
            qHyb = nonEnum.getAtom( qInd).getHybridizationState();   
        }  else
            qHyb = sub.molecule.getAtom(sub.atomIdxInAtomsArray[queryAtom]).getHybridizationState();

        // Hybridization state 0 on either side is a wildcard; only two different nonzero states
        // reject the pair.
        if ((tHyb != qHyb) &&
            ((tHyb != 0)  &&
             (qHyb != 0))) { // 0 means it is not important
            return false;
        } else {
            return true;
        }
    }

    /**
     * Comparators that depend on the target join the used list only when isUsefulForTarget returns
     * 0; the used ones then all receive the new target, including those added just now.
     */
    private final void setTargetForComparators() {
        int mcNo = maybeUsedMolComparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = maybeUsedMolComparators.get(i);
            mc.setTarget(molecule);
            if (mc.isUsefulForTarget() == 0) {
                addToUsedMolComparators(mc);
            }
        }
        if (usedMolComparators != null) {
            mcNo = usedMolComparators.size();
            for (int i = 0; i < mcNo; i++) {
                MolComparator mc = usedMolComparators.get(i);
                mc.setTarget(molecule);
            }
        }
    }

    /**
     * usefulForQuery 0 means always used, 1 means decided per target, and any other value drops
     * the comparator for this query.
     */
    private final void setQueryForComparators() {
        usedMolComparators = null;
        maybeUsedMolComparators.clear();
        int mcNo = molcomparators.size();
        for (int i = 0; i < mcNo; i++) {
            MolComparator mc = molcomparators.get(i);
            mc.setQuery(sub.molecule);
            int usefulForQuery = mc.isUsefulForQuery();
            if (usefulForQuery == 0) {
                addToUsedMolComparators(mc);
            } else if (usefulForQuery == 1) {
                // query may have this feature -> search each time when
                // a new target should be compared with this query
                maybeUsedMolComparators.add(mc);
            }
        }
    }
    
    /**
     * At most one comparator per class name is kept; a later one with an already present class is
     * silently ignored, whatever its settings.
     */
    private final void addToUsedMolComparators(MolComparator mc) {
        if (usedMolComparators == null) {
            usedMolComparators = new ArrayList<MolComparator>();
        }
        // It is possible that the list already contains a comparator of this
        // class. To decide this we use only the class names.
        String currClassName = mc.getClass().getName();
        for (int i = 0; i < usedMolComparators.size(); i++) {
            if (currClassName.equals(usedMolComparators.get(i).getClass().getName())) {
                return;
            }
        }
        usedMolComparators.add(mc);
    }

    protected void createMolComparators() {
        molcomparators = new ArrayList<MolComparator>();

        // A nonzero attached data match value adds a data S-group comparator with the given
        // prefixes.
        if (searchOptions.getAttachedDataMatch() != 0) {
            addComparator(new DataSgroupComparator(searchOptions.getAttachedDataMatch(), searchOptions.getAttachedDataPrefixes()));
        }

        if (searchOptions.getSearchType() == 5) {
            addComparator(new DataSgroupComparator(2, "[DUP]")); //NOI18N
        }

        if ((searchOptions.isMixSgroupMatching() || searchOptions.isPolymerMatching()) && !searchOptions.isMarkushEnabled()) {
            BracketComparator bComp = new BracketComparator();
            addComparator(bComp);
            // The polymer matcher shares the bracket comparator so both work on the same bracket
            // data.
            if (polymerMatcher != null) {
                polymerMatcher.setComparator(bComp);
            }
        }

        MolComparator reactingCenterComparator = SearchPortal.getReactingCenterComparator();
        if (reactingCenterComparator != null) {
            addComparator(reactingCenterComparator);
        }
    }

    protected void createMoleculeMatchers() {
        ArrayList<MoleculeMatcher> matchers = new ArrayList<MoleculeMatcher>();
        // A stereo matcher is created unless all of allene, axial and syn/anti stereo are ignored,
        // or the stereo search type is 1.
        if (!(searchOptions.isIgnoreAlleneStereo() &&
                searchOptions.isIgnoreAxialStereo() &&
                searchOptions.isIgnoreSynAntiStereo()) &&
                searchOptions.getStereoSearchType() != 1) {
            matchers.add(new StereoMatcher());
        }
        // An empty matcher array is valid; later loops simply do nothing.
        moleculeMatchers = matchers.toArray(new MoleculeMatcher[0]);
        for (MoleculeMatcher moleculeMatcher: moleculeMatchers) {
            moleculeMatcher.setSearcher(this);
        }
    }

    /**
     * Selects the hydrogen initialization mode of the target and the query
     * according to the search options.
     */
    protected void selectInitMode() {
        int queryMode = 0; //default
        int impHMatch = searchOptions.getImplicitHMatching();
        // Implicit H matching 0 and 1 derive modes from the structures; 2 fixes minimal
        // protonation, 3 ignores hydrogens, any other value is rejected.
        if (impHMatch == 0
                || impHMatch == 1) {
            //the default mode -> set the min H mode, if necessary...
            int targetMode = 0; //fast initialization is a default mode

            //special hydrogens in the query
            if (hasSpecialHydrogen(true)) {
                // Special hydrogens in the query force full hydrogen handling on the target; the
                // query keeps its hydrogens, in mode 2 for perfect search and mode 1 otherwise.
                targetMode = Math.max(targetMode, 2); //the H must be removed from the target
                if (optIsPerfectSearch) {
                    queryMode = Math.max(queryMode, 2); //H should not be removed from query
                } else { //substructure search
                    queryMode = Math.max(queryMode, 1); //H should not be removed from query
                }
            }
            // Plain hydrogens among the prematched query atoms need only the minimal hydrogen
            // mode.
            if (queryMode == 0) {
                //default mode hydrogens in the query -> only the min H mode is enough
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchQueryAtoms[j], (sub.origQuery == null ? sub.molecule : sub.origQuery))) {
                        queryMode = Math.max(queryMode, 1);
                    }
                }
            }

            //special hydrogens in the target
            if (targetMode != 2 && hasSpecialHydrogen(false)) {
                targetMode = Math.max(targetMode, 2); //H should be removed from the target
                if (searchOptions.isFullFragment()) {
                    queryMode = Math.max(queryMode, 2); //H should not be removed from query
                } else { //substructure search
                    queryMode = Math.max(queryMode, 1); //H should not be removed from query
                }
            }
            //all hydrogens are needed
            if (targetInit.isAllHydrogensNeeded) {
                targetMode = Math.max(targetMode, 2); //H should be removed from the target
                if (queryMode == 0) {
                    queryMode = Math.max(queryMode, 1);
                }
            }
            if (targetMode == 0) {
                //default mode hydrogens in the target -> only the min H mode is enough
                for (int j = 0; j < preMatchLength; j++) {
                    if (isHydrogen(preMatchTargetAtoms[j], molecule)) {
                        targetMode = Math.max(targetMode, 1);
                    }
                }
            }

            //the target mode cannot be less than the query mode
            if (targetMode < queryMode) {
                targetMode = queryMode;
            }
            setInitMode(targetMode);

        } else if (impHMatch == 2) {
            //always use minimal protonation -> no adjustment...
            setInitMode(1);
            queryMode = 1;
        } else if (impHMatch == 3) {
            //always ignore hydrogen -> no adjustment...
            setInitMode(0);
            queryMode = 0;
        } else {
            throw new AssertionError();
        }
        // The query mode is applied with sub.targetInit detached, and the saved indicator is
        // restored right after, so nothing in the query's setInitMode sees the target's indicator.
        InitializationIndicator savedTargetInit = sub.targetInit;
        sub.targetInit = null;
        sub.setInitMode(queryMode);
        sub.targetInit = savedTargetInit;
    }

    /**
     * Checks for special hydrogen atoms in molecule.
     * @param isQuery - when it is true query atoms are considered, otherwise target atoms
     * @return true if contains, false otherwise
     */
    private boolean hasSpecialHydrogen(boolean isQuery) {
        StructureSearch searcher = (isQuery) ? sub : this;                
        for (int i = 0; i < searcher.atomsLength; i++) {
            int atomicNo = searcher.atoms[i].getAtno();
            // In the query, any hydrogen counts as special when hits are collected; otherwise only
            // hydrogens passing isSpecialH count.
            if (atomicNo == 1 && ((isHitArrayNeeded && isQuery) ||
                    isSpecialH(i, isQuery))) { //real h
                return true;
            }
            // Query atoms that may stand for hydrogen count as well, since they may be matched to
            // a real hydrogen of the target.
            if (searcher.canContainH(atomicNo, i) && isQuery) {
                return true; //it will be used when it will be matched to a real h
            }
        }
        return false;
    }
    
    /** 
     * Returns whether this kind of atom or pseudo atom can contain hydrogen
     * atom.
     * @param atomType atom type of atom.
     * @param index index of the atom
     * @return true - if it can contain hydrogen, otherwise false
     */
    private boolean canContainH(int atomType, int index) {
        // if it is not one of the following cases so H cannot be mapped to
        // the position of this atom.
        if (atomType == 134 
            || atomType == 138 
            || atomType == 128 || atomType == 129 
            || atomType == 133) {
            return true;
        } else if (atomType == 136) {
            int i = getSpecialPseudoIndex(index);
            // special pseudo atom types that a hydrogen atom may be matched to
            if (i == 0
                || i == 21 
                || i == 19 
                || i == 23
                || i == 1) {             
                return true;
            }
        }
        return false;
    }
    
    /**
     * Checks whether the given hydrogen atom is a special hydrogen.
     */
    private boolean isSpecialH(int atomInd, boolean isQuery) {
        boolean isCTspecificH = false;
        MolAtom atom = (isQuery) ? sub.atoms[atomInd]: atoms[atomInd];
        Molecule mol = (isQuery) ? sub.molecule : molecule;
        // A hydrogen with no single bond, with an isotope, charge, radical or query bond, or
        // bonded to another hydrogen is special at once.
        if (atom.getBondCount() != 1 || atom.getMassno() != 0 //isotope specified H-s
                || atom.getCharge() != 0 || atom.getRadical() != 0
                || atom.hasQueryBonds() || (atom.getBondCount()==1 && atom.getLigand(0).getAtno() == 1)) {
            return true;
        }
        if (atom.getBondCount() > 0) {
            MolAtom ligand = atom.getLigand(0);
            int ligandBondCount = ligand.getBondCount();
            // the H keeps the cis-trans information of a double bond
            if (ligandBondCount == 2) {
                MolBond bond = ligand.getLigand(0) == atom ? ligand.getBond(1) : ligand.getBond(0);
                if (bond.getType() == 2) {
                    MolAtom ctAtom1 = bond.getCTAtom1();
                    MolAtom ctAtom4 = bond.getCTAtom4();
                    if (ctAtom1 != null && ctAtom4 != null) {
                        int stereo = getStereo2(mol, bond, ctAtom1, ctAtom4);
                        if (stereo == 128 || stereo == 64) {
                            isCTspecificH = true;
                        }
                    }
                }
            }
            // The molecule matchers are asked only while no reason has been found yet; the first
            // matcher that reports a special hydrogen ends the loop.
            for (int i=0; i<moleculeMatchers.length && !isCTspecificH; i++) {
                isCTspecificH |= (isQuery) ? moleculeMatchers[i].isSpecialQueryH(atomInd) : moleculeMatchers[i].isSpecialTargetH(atomInd);
            }
        }
        return isCTspecificH;
    }

    /**
     * Sets a new initialization mode.
     * @param mode the new mode
     */
    protected final void setInitMode(int mode) {
        // Reinitialization happens only on a real mode change, so repeated calls with the same
        // mode keep the prepared structures.
        if (initMode != mode) {
            initMode = mode;
            unInitialize();
        }
    }
}
