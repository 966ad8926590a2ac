package beldetia.sss.search;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.core.calculations.BondClassifier;
import beldetia.core.calculations.RingClassifier;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyRingClassifier;
import beldetia.enumeration.supergraph.Supergraph;
import beldetia.marvin.util.MolImportUtil;
import beldetia.sss.search.homology.HomologyMatcher;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Substructure searcher that handles homology atoms on the query and on the target side.
 */
public class HomologySGSearch extends MarkushSGSearch {

  private RingClassifier ringClassifier = null;
  protected int[] ringBondCount;
  /**
   * Used for handling homology ring. Dont forget to clean it!!!
   */
  public HomologyRingClassifier homologyRingClassifier = null;
  /**
   * If it appoints an object for an atom, then it is a homology atom.
   */
  protected HomologyMatcher[] homologyMatchers = null;
  private StructureSearch other;

  protected int[] implHCountQ = null;

  /*
   * Query side searcher, set only if the query contains homology atoms
   * and narrow translation is allowed.
   */
  private HomologySGSearch homologySub = null;

  private int[] otherHomologyType;
  private int[] homologyType;

  /**
   * Stores matomIndexes from 0..matomlength for Homology Atoms. This way, we have to loop through
   * this array to update Homology Map.
   */
  private int[] homologyMAtomIndexes;
  private static final int HOMOLOGY_TYPE_NON_INIT = -2;
  private static final Logger logger = Logger.getLogger(HomologySGSearch.class.getName());

  public HomologySGSearch(boolean isQuery) {
    isQueryHomologyMode = isQuery;
  }

  public HomologySGSearch() {
  }

  /**
   * A separate homology query searcher is used only when the query has homology atoms and narrow
   * translation is ALL. In every case this searcher and the query side searcher end up pointing at
   * each other through other.
   */
  @Override
  protected void createSub(Molecule query) {
    if (HomologyConstants.containsHomology(query)
        && searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL) {

      logger.fine("Query side searcher created.");
      homologySub = new HomologySGSearch();
      sub = homologySub;
      homologySub.setOther(this);
      checkAllowedForQHomology();
    } else {
      homologySub = null;
      super.createSub(query);
    }
    setOther(sub);
  }

  @Override
  protected void createHomologyMatchers() {
    // On the target side the query side matchers are built first, so that they exist before the
    // target side matchers and caches are reset.
    if (!_IAmTheQuery && (sub instanceof HomologySGSearch)) {
      logger.fine("Creating query-side matchers:");
      homologySub.createHomologyMatchers();
      checkAllowedForQHomology();
      logger.fine("Creating target-side matchers:");
    }
    homologyMatchers = new HomologyMatcher[atomIdxInAtomsArrayLength];
    IntVector homologyAtomIndexesVector = new IntVector();
    for (int i = 0; i < atomsLength; i++) {
      //Look for Pseudo -p Homology Atoms
      if ((idxAtomInMatomArray[i] >= 0 & atoms[i].isPseudo())) {
        int hgIndex = idxAtomInMatomArray[i];
        homologyMatchers[hgIndex] = HomologyMatcher.createMatcher(atoms[i], hgIndex, this);

        if (homologyMatchers[hgIndex] != null) {
          logger.fine("Matcher created for atom: " + i);
          //We need a complete hg matcher for Q side
          homologyMatchers[hgIndex].setCompleteHG(searchOptions.getCompleteHG() || _IAmTheQuery);
          homologyAtomIndexesVector.add(hgIndex);
        }
      }
    }
    // These indexes let initHomology and updateHomologyMatcherMaps visit only the homology atoms
    // instead of every atom.
    this.homologyMAtomIndexes = homologyAtomIndexesVector.toArray();
    // This must run after other is set, because the ring classifier is built on the other
    // searcher's molecule. All lazy caches are dropped so they are rebuilt for the new pair.
    uninitializeHSGS();
  }

  /**
   * This methods should called from createHomologyMatchers().
   * Resets the cached ring and homology data.
   */
  private void uninitializeHSGS() {
    this.homologyRingClassifier = new HomologyRingClassifier(other.molecule);
    this.ringClassifier = null;
    this.implHCountQ = null;
    this.ringBondCount = null;

    this.homologyType = null;
    this.otherHomologyType = null;
  }

  /**
   * This throws for a Supergraph molecule with expanded Markush features when narrow translation
   * is ALL. Whether converted homologies count depends on broad translation being ALL.
   */
  private void checkAllowedForQHomology() {
    boolean checkConvertedHomologies = (searchOptions.getHomologyBroadTranslation()
        == HomologyTranslationOption.ALL);
    if ((this.molecule instanceof Supergraph)
        && (searchOptions.getHomologyNarrowTranslation() == HomologyTranslationOption.ALL)
        && (((Supergraph) this.molecule).hasExpandedMarkushFeature(checkConvertedHomologies))) {
      throw new UnsupportedQueryException(
          "Query side homology is not allowed with markush targets,"
              + " if narrow translation is allowed.");
    }
  }

  private void setOther(StructureSearch hsgs) {
    this.other = hsgs;
  }

  /**
   * Overriden compareAtomTypes method.
   *
   * If neither atom is a homology atom, or exact query atom matching is set,
   * the parent's method decides. Otherwise the decision depends on the
   * query atom type and on the homology matchers.
   *
   * @param queryAtom
   * @param targetAtom
   * @return
   */
  @Override
  protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
    boolean isTHom = isHomologyAtom(targetAtom);
    boolean isQHom = isOtherAtomHomology(queryAtom);

    if (!isTHom && !isQHom) {
      //no homology atom involved
      return super.compareAtomTypes(queryAtom, targetAtom);
    }
    if (searchOptions.isExactQueryAtomMatching()) {
      return super.compareAtomTypes(queryAtom, targetAtom);
    }
    //Ok now only one of them is homology or both
    switch (sub.matom[queryAtom]) {
      case 128:
      case 129:
        //we always will  treat an unspecified single query atom
        //as compareAtomTypes it is a simple binary query
        return super.compareAtomTypes(queryAtom, targetAtom);
      case 134:
        return true;
      case 136:
        // An atom of type 136 without a query matcher may still match a metallic homology target
        // through the alias check below.
        if (!isQHom) {
          if (isSpecialPseudoMatchingOnHomology(queryAtom, targetAtom)) {
            return true;
          } //we have now :'fake' query homology atom - that doesnt handle any substructure
          return super.compareAtomTypes(queryAtom, targetAtom);
        }
        //query side homology atom
        int origIdx = atomIdxInAtomsArray[targetAtom];
        // A query homology atom decides by itself whether the target atom can start its match. The
        // original atom is passed only when the target atom has one; otherwise null is passed.
        return homologySub.homologyMatchers[queryAtom].isInitialAtom(matom[targetAtom], targetAtom,
            (origIdx >= 0 ? atoms[origIdx] : null));
      default:
        //the atom types differ
        if ((sub.matom[queryAtom]) != matom[targetAtom]) {
          if (!isTHom) {
            return false;
          }
          if (!(homologyMatchers[targetAtom]).isInitialAtom(sub.matom[queryAtom], queryAtom, null)) {
            return false;
          }

        }
        return true;
    }
  }

  private boolean isSpecialPseudoMatchingOnHomology(int queryAtom, int targetAtom) {
    int qmi = sub.atomIdxInAtomsArray[queryAtom];
    boolean isQNotPseudo = qmi == -1 || sub.atoms[qmi] == null || !sub.atoms[qmi].isPseudo();
    if (isQNotPseudo) {
      return false;
    }
    // A query alias "M", compared without regard to case, matches any target alias that
    // HomologyConstants treats as metallic. Both atoms must be pseudo atoms with an original atom
    // index.
    String qAlias = sub.atoms[qmi].getAliasstr().toUpperCase();
    int tmi = atomIdxInAtomsArray[targetAtom];
    boolean isTNotPseudo = tmi == -1 || atoms[tmi] == null || !atoms[tmi].isPseudo();
    if (isTNotPseudo) {
      return false;
    }
    String tAlias = atoms[tmi].getAliasstr().toUpperCase();
    if (qAlias.equalsIgnoreCase("M")
        && HomologyConstants.isMetallicHomology(tAlias)) {
      return true;
    }
    return false;
  }

  @Override
  protected boolean compareAtoms(final int queryAtom, final int targetAtom)
      throws SearchException {
    int tHomologyIndex = getCachedHomologyType(targetAtom, false);
    int qHomologyIndex = getCachedHomologyType(queryAtom, true);
    boolean isTHomology = tHomologyIndex != -1;
    boolean isQHomology = qHomologyIndex != -1;

    if (!isTHomology && !isQHomology) {
      //Neither is homology atom
      return super.compareAtoms(queryAtom, targetAtom);
    }
    // When both atoms are homology atoms and their type indexes match under the current
    // translation options, they match without any further checks.
    if (isTHomology && isQHomology) {
      if (HomologyMatcher.areHomologyTypeIndexesMatching(
          searchOptions.getHomologyBroadTranslation(),
          searchOptions.getHomologyNarrowTranslation(), tHomologyIndex, qHomologyIndex)) {
        return true;
      }
    }
    // Broad translation other than ALL forbids mapping a target homology atom onto anything that
    // is not a matching homology type. Narrow translation plays the same role for query homology
    // atoms.
    if (searchOptions.getHomologyBroadTranslation() != HomologyTranslationOption.ALL
        && (isTHomology)) {
      return false;
    }
    if (searchOptions.getHomologyNarrowTranslation() != HomologyTranslationOption.ALL
        && (isQHomology)) {
      return false;
    }

    //Continue with own checking
    if (!compareAtomTypes(queryAtom, targetAtom)) {
      return false;
    }
    if (!compareAromaticity(queryAtom, targetAtom)) {
      return false;
    }

    return true;
  }


  /**
   * -2 marks an entry not yet computed, because -1 is a real result meaning "not a homology atom".
   * The two caches are indexed by atoms of different searchers, so their sizes differ.
   */
  public int getCachedHomologyType(int matomIndex, boolean otherSearcher) {
    if (otherSearcher) {
      //For atoms of the other searcher
      if (this.otherHomologyType == null) {
        this.otherHomologyType = new int[other.matomLength];
        Arrays.fill(otherHomologyType, HOMOLOGY_TYPE_NON_INIT);
      }
      if (otherHomologyType[matomIndex] == HOMOLOGY_TYPE_NON_INIT) {
        otherHomologyType[matomIndex] = calculateHomologyType(matomIndex, otherSearcher);
      }
      return otherHomologyType[matomIndex];
    }
    if (this.homologyType == null) {
      this.homologyType = new int[matomLength];
      Arrays.fill(homologyType, HOMOLOGY_TYPE_NON_INIT);
    }
    if (homologyType[matomIndex] == HOMOLOGY_TYPE_NON_INIT) {
      homologyType[matomIndex] = calculateHomologyType(matomIndex, otherSearcher);
    }
    return homologyType[matomIndex];
  }

  /**
   * A homology matcher takes precedence. Without one, an atom of matom type 136 is classified by
   * its alias string. Everything else gives -1.
   */
  private int calculateHomologyType(int matomIndex, boolean otherSearcher) {
    StructureSearch searcher = (otherSearcher ? other : this);
    if (searcher instanceof HomologySGSearch) {
      HomologySGSearch HSGSsearcher = (HomologySGSearch) searcher;
      HomologyMatcher matcher = HSGSsearcher.homologyMatchers[matomIndex];
      if (matcher != null) {
        return matcher.getHomologyType();
      }
    }
    if (searcher.matom[matomIndex] == 136) {
      int atomIndex = searcher.atomIdxInAtomsArray[matomIndex];
      if (atomIndex >= 0) {
        return HomologyConstants.getHomologyTypeIndex(searcher.atoms[atomIndex].getAliasstr());
      }
    }
    return -1;
  }

  @Override
  protected boolean compareAromaticity(int queryAtom, int targetAtom) {
    if (isHomologyAtom(targetAtom) || isOtherAtomHomology(queryAtom)) {
      return true;
    }
    return super.compareAromaticity(queryAtom, targetAtom);
  }

  /**
   * The count is computed on first request and stored, with -1 meaning not yet counted. Neighbours
   * without an original atom index are never counted, and an atom without one has 0 ring bonds.
   */
  public int countRingBonds(int othersAtom) {
    initRingClassifier();
    if (this.ringBondCount[othersAtom] == -1) {
      this.ringBondCount[othersAtom] = 0;
      int atomidx = other.atomIdxInAtomsArray[othersAtom];
      if (atomidx >= 0) {
        //Not a *p atom!
        for (int k = 0; k < other.abonds[othersAtom]; k++) {
          int neighidx = other.atomIdxInAtomsArray[other.bto[other.bondidx[othersAtom] + k]];
          if (neighidx >= 0 && ringClassifier.isRingBond(atomidx, neighidx)) {
            this.ringBondCount[othersAtom]++;
          }
        }
      }
    }
    return this.ringBondCount[othersAtom];
  }

  /**
   * Both the classifier and the count array are created together, so a non-null classifier
   * guarantees ringBondCount has the size of the other searcher's atom count.
   */
  private void initRingClassifier() {
    if (null == this.ringClassifier) {
      this.ringClassifier = new BondClassifier();
      this.ringClassifier.classify(other.molecule);

      this.ringBondCount = ArrayTools.initArrayAndFill(ringBondCount, other.matomLength,
          -1);  //we just wanna count them only if needed!
    }
  }

  public boolean isRingBond(int atom1, int atom2) {
    initRingClassifier();
    int atomidx1 = other.atomIdxInAtomsArray[atom1];
    int atomidx2 = other.atomIdxInAtomsArray[atom2];
    if (atomidx1 >= 0 && atomidx2 >= 0) {
      return ringClassifier.isRingBond(atomidx1, atomidx2);
    }
    return false;
  }

  @Override
  protected boolean compareHydrogens(int queryAtom, int targetAtom) {
    if (isHomologyAtom(targetAtom) || isOtherAtomHomology(queryAtom)) {
      return true;
    }
    return super.compareHydrogens(queryAtom, targetAtom);
  }

  @Override
  protected boolean compareChiralities(int queryAtom, int targetAtom) {
    if (isHomologyAtom(targetAtom)) {
      //chirality is not checked on homology atoms
      return true;
    }
    return super.compareChiralities(queryAtom, targetAtom);
  }

  @Override
  protected boolean canSkipCTChecking(int ta1, int ta2, int ta3, int ta4) {
    // Stereo checking is skipped when either of the two middle atoms is a target homology atom.
    return this.isHomologyAtom(ta2) || this.isHomologyAtom(ta3);
  }

  /**
   * The statistical pre-check is always skipped.
   *
   * @return always true
   */
  @Override
  protected boolean statCheck() {
    return true;
  }

  /**
   * With a query homology searcher, several query atoms may map to one target, so the map is
   * scanned and the lowest query index wins. -1 means the target atom is not matched.
   */
  @Override
  protected int getMatchingQuery(int[] hit, int t) {
    if (null == this.homologySub) {    //No query side homology searcher
      return super.getMatchingQuery(hit, t);
    }
    for (int q = 0; q < qryAtoms; q++) {
      if (map.getMap(q, t)) {
        return q;
      }
    }
    return -1;
  }

  /**
   * Checks whether the neighbours of query atom i can still be mapped around
   * target homology atom j and clears the map entry if not.
   *
   * @return true if the map has changed
   */
  @Override
  protected boolean testNode(int i, int j) throws SearchException {
    boolean mapHasChanged = false;
    // A query homology atom can only be placed on a target homology atom through this check.
    // Against a plain target atom the map is left unchanged.
    if (isOtherAtomHomology(i) && !isHomologyAtom(j)) {
      return false;
    }
    if (!isHomologyAtom(j)) {  //Target atom is not a homology atom, the parent handles it
      return super.testNode(i, j);
    }
    int qi = sub.bondidx[i];
    int si = bondidx[j];

    int hashCode;
    // The key packs the query bond count and the target bond count into one number, for example 1
    // query bond and 2 target bonds give 1 * 16 + 2 = 18. It is unique only while the target has
    // fewer than 16 bonds, so larger counts get -1 and go to the general backtracking branch.
    if (abonds[j] < 16) {
      hashCode = sub.abonds[i] * 16 + abonds[j];
    } else {
      hashCode = -1;
    }
    switch (hashCode) {
      // A query atom with no bonds against a target with at most 8 bonds needs no neighbour check.
      // Returning here also skips the prohibitMatching call at the end of the method. Keys 9 to 15
      // reach the default branch, where the loop ends at once because the query atom has no bonds.
      case 0:  //fall through!
      case 1:  //fall through!
      case 2:  //fall through!
      case 3:  //fall through!
      case 4:  //fall through!
      case 5:  //fall through!
      case 6:  //fall through!
      case 7: //fall through!
      case 8: //fall through!
        return false;
      case 17:  //1 query bond, 1 target bond
        // The entry is cleared only if the single query neighbour can neither use the target bond
        // nor already be mapped onto the homology atom j itself.
        if (!areCompatibleBondsAndMapped(qi, si) && !map.getMap(sub.bto[qi], j)) {
          mapHasChanged = true;
          map.clearMap(i, j);
        }
        break;
      case 18:  //1 query bond, 2 target bonds
        if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
            && !map.getMap(sub.bto[qi], j)) {
          mapHasChanged = true;
          map.clearMap(i, j);
        }
        break;
      case 19:  //1 query bond, 3 target bonds
        if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
            && !areCompatibleBondsAndMapped(qi, si + 2) && !map.getMap(sub.bto[qi], j)) {
          mapHasChanged = true;
          map.clearMap(i, j);
        }
        break;
      case 20:  //1 query bond, 4 target bonds
        if (!areCompatibleBondsAndMapped(qi, si) && !areCompatibleBondsAndMapped(qi, si + 1)
            && !areCompatibleBondsAndMapped(qi, si + 2) && !areCompatibleBondsAndMapped(qi, si + 3)
            && !map.getMap(sub.bto[qi], j)) {
          mapHasChanged = true;
          map.clearMap(i, j);
        }
        break;
      // The entry is kept if any of these holds: both query bonds map onto both target bonds in
      // either order with compatible end atoms, or one query neighbour is already mapped onto j
      // and the other query bond still finds a target bond.
      case 34: // 2 query bonds, 2 target bonds
        // qi + (0,1) si + (0,1)
        if (!(areCompatibleBondsAndMapped(qi, si) && areCompatibleBondsAndMapped(qi + 1, si + 1)
            && areCompatibleAtoms(bto[si], bto[si + 1])
        )
            && !(areCompatibleBondsAndMapped(qi, si + 1) && areCompatibleBondsAndMapped(qi + 1, si)
            && areCompatibleAtoms(bto[si], bto[si + 1])
        )
            && !(map.getMap(sub.bto[qi], j) && (
            areCompatibleBondsAndMapped(qi + 1, si) || areCompatibleBondsAndMapped(qi + 1, si + 1)))
            && !(map.getMap(sub.bto[qi + 1], j) && (
            areCompatibleBondsAndMapped(qi, si) || areCompatibleBondsAndMapped(qi, si + 1)
                || map.getMap(sub.bto[qi], j)))) {
          mapHasChanged = true;
          map.clearMap(i, j);
        }
        break;
      default:
        // general case: backtrack over the bonds

        int dep = 0;
        boolean notFinishedBacktrack = true;

        // sub.ind[dep] is the target bond chosen for query bond dep, and usd marks target bonds
        // already taken. Both must start empty for each call.
        Arrays.fill(sub.ind, 0);
        Arrays.fill(usd, 0, usdLength, false);
        boolean found = false;
        while (notFinishedBacktrack) {
          if (dep < sub.abonds[i]) {
            if (sub.ind[dep] < usdLength) {
              // A query neighbour already mapped onto j uses no target bond. Setting ind to
              // usdLength makes the decrement below give usdLength - 1, a slot that never names a
              // real bond. isCompatibleWithTheRest skips that slot.
              if (map.getMap(sub.bto[qi + dep], j)) {
                sub.ind[dep] = usdLength;
                found = true;
              } else {
                found = false;
                // ind is incremented past the tried bond even when it succeeds, so the matching
                // bond is at ind - 1. The decrement below corrects for that.
                while (!found && sub.ind[dep] < abonds[j]) {
                  found = (!usd[sub.ind[dep]] && areCompatibleBondsAndMapped(qi + dep,
                      si + sub.ind[dep]) && isCompatibleWithTheRest(dep, si, bto[si + sub.ind[dep]]
                  ));
                  sub.ind[dep]++;
                }
              }
            }
            if (found) {
              sub.ind[dep]--;
              usd[sub.ind[dep]] = true;
              dep++;
            } else {
              // On failure the level is reset and the previous level releases its bond and tries
              // the next one. Running out of levels means there is no assignment, so the map entry
              // is cleared.
              sub.ind[dep] = 0;
              if (--dep < 0) {
                map.clearMap(i, j);
                mapHasChanged = true;
                notFinishedBacktrack = false;
              } else {
                usd[sub.ind[dep]] = false;
                sub.ind[dep]++;
              }
            }
          } else {
            notFinishedBacktrack = false;
          }
        }
        break;
    }

    // Whenever the pair (i, j) is no longer in the map, whether it was just cleared or was already
    // absent, the homology matcher of j is told to refuse i as well. This keeps the matcher
    // consistent with the map.
    if (!map.getMap(i, j)) {
      homologyMatchers[j].prohibitMatching(i);
    }

    return mapHasChanged;
  }

  /**
   * Indexes outside the matcher array, including negative ones, count as non-homology atoms, so
   * callers may pass any index.
   */
  final boolean isHomologyAtom(int i) {
    if (i >= homologyMatchers.length || i < 0) {
      return false;
    }
    return homologyMatchers[i] != null;
  }

  /**
   * The row is not cleared for a query homology atom,
   * the column is not cleared for a target homology atom.
   */
  @Override
  protected void clearRowColumn(int qAtom, int tAtom) {
    boolean targetHg = this.isHomologyAtom(tAtom);
    boolean queryHg = isOtherAtomHomology(qAtom);

    if (!queryHg) {
      map.clearRowExcept(qAtom, tAtom);
    }
    if (!targetHg) {
      map.clearColumnExcept(qAtom, tAtom);
    }
  }

  @Override
  protected boolean isCompatibleWithTheRest(int dep, int si, int newAtom) {
    // Positions at usdLength - 1 or above mark neighbours mapped onto the homology atom itself,
    // not onto a target bond, so there is no atom to compare.
    for (int i = 0; i < dep; i++) {
      if (sub.ind[i] < usdLength - 1) {
        int oldAtom = bto[si + sub.ind[i]];
        if (!areCompatibleAtoms(oldAtom, newAtom)) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * This is the same check as isCompatibleWithTheRest, but target atoms are reached through the
   * chosen bond indexes in bInd.
   */
  private boolean isCompatibleWithTheRest2(int dep, int[] bInd) {
    int newAtom = bto[bInd[sub.ind[dep]]];
    for (int i = 0; i < dep; i++) {
      if (sub.ind[i] < usdLength - 1) {
        int oldAtom = bto[bInd[sub.ind[i]]];
        if (!areCompatibleAtoms(oldAtom, newAtom)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  protected void initHomology() {  //Initialize all our Matchers
    logger.fine("Initializing matchers.");
    for (int h : homologyMAtomIndexes) {
      homologyMatchers[h].buildUpStructures();
    }
    if (null != homologySub) {
      homologySub.initHomology();
    }
  }

  @Override
  protected void addToHit(int q, int t) {
    // The query side matchers are updated with the arguments swapped, because for them the target
    // atom is the matching atom.
    super.addToHit(q, t);
    updateHomologyMatcherMaps(q, t);
    if (this.homologySub != null) {
      homologySub.updateHomologyMatcherMaps(t, q);
      refineNeighboursMap(q, t);
    }
  }

  @Override
  protected boolean refineForHomologies() throws SearchException {
    boolean mapHasChanged = false;

    // If an already matched query atom has lost its mapped target, the zero-line flag is set and
    // there is nothing left to refine.
    if (!checkMapOfMatched()) {

      return mapHasChanged;
    }
    if (null == homologySub) {
      return mapHasChanged;
    }
    foundZeroLineInMap = false;

    for (int i = 0; i < homologySub.homologyMatchers.length; i++) {
      HomologyMatcher qHgMatcher = homologySub.homologyMatchers[i];
      if (qHgMatcher != null) {
        // A query homology atom is refined only once the depth has passed its highest-indexed
        // neighbour.
        if (depth > getMaxNeighbour(i, true)) {
          //Check all critical parts
          for (int c = 0; c < qHgMatcher.getNumberOfCriticalParts(); c++) {
            int[][] borderNeigh = qHgMatcher.getPossibleBorderAtoms(c);
            // A critical part whose first border atom is itself a target homology atom is not
            // checked here.
            if (borderNeigh == null || (borderNeigh[0].length > 0 && isHomologyAtom(borderNeigh[0][0]))) {
              continue;
            }

            // The part can be attached only if it offers at least as many border bonds as the
            // query atom has and the substituent count allows it. Otherwise its first critical
            // atom is prohibited.
            if (sub.abonds[i] <= borderNeigh[0].length && isSubstCountOK(i, -1,
                borderNeigh[0].length)) {
              //Try to map! Dont care about the order!
              //Get all bond indexes!
              int[] bInd = new int[borderNeigh[0].length];
              for (int b = 0; b < bInd.length; b++) {
                // The bond index of each border pair is found by its position in the border atom's
                // neighbour list. If no neighbour matches, the entry stays 0.
                int[] neighBours = getNeighbours(borderNeigh[0][b], false);
                for (int j = 0; j < neighBours.length; j++) {
                  if (neighBours[j] == borderNeigh[1][b]) {
                    bInd[b] = bondidx[borderNeigh[0][b]] + j;
                    break;
                  }
                }
              }

              //Now backtrack on bInd ...
              int dep = 0;
              boolean notFinishedBacktrack = true;
              int extBondNum = bInd.length;
              // The backtracking arrays may be smaller than the number of border bonds and are
              // grown first.
              if (ind.length < extBondNum) {
                initBacktrackArrays(extBondNum);
              }
              Arrays.fill(sub.ind, 0);
              Arrays.fill(usd, 0, usdLength, false);
              boolean found = false;

              int qi = sub.bondidx[i];

              while (notFinishedBacktrack) {
                if (dep < sub.abonds[i]) {

                  found = false;
                  while (!found && sub.ind[dep] < borderNeigh[0].length) {
                    found = (!usd[sub.ind[dep]] && areCompatibleBondsAndMapped(qi + dep,
                        bInd[sub.ind[dep]]) && isCompatibleWithTheRest2(dep, bInd));
                    sub.ind[dep]++;
                  }

                  if (found) {
                    sub.ind[dep]--;
                    usd[sub.ind[dep]] = true;
                    dep++;
                  } else {
                    sub.ind[dep] = 0;
                    if (--dep < 0) {
                      qHgMatcher.prohibitMatching(qHgMatcher.getCriticalAtom(c, 0));
                      mapHasChanged = true;
                      notFinishedBacktrack = false;
                    } else {
                      usd[sub.ind[dep]] = false;
                      sub.ind[dep]++;
                    }
                  }
                } else {
                  notFinishedBacktrack = false;
                }
              }
            } else {
              qHgMatcher.prohibitMatching(qHgMatcher.getCriticalAtom(c, 0));
              mapHasChanged = true;
            }
          }

          foundZeroLineInMap |= checkZeroLine(i);

          // When an empty query row is found and such rows are prohibited, refinement stops and
          // reports no change.
          if (foundZeroLineInMap && this.isZeroLineProhibited) {
            mapHasChanged = false;
            return mapHasChanged;
          }
        }
      }
    }
    return mapHasChanged;
  }

  protected boolean checkMapOfMatched() {
    for (int i = 0; i < depth; i++) {
      if (!map.getMap(i, idx[i] - 1)) {
        foundZeroLineInMap = true;
        return false;
      }
    }
    return true;
  }

  /*
   * If a simple target atom can be hit by more query homology atoms that have
   * query homology neighbours, then only the first of them may keep it,
   * matching is prohibited for the others.
   */
  @Override
  protected void clearAmbiguousHits() {
    if (null == homologySub) {
      return;
    }
    IntVector ambigHom = new IntVector();
    // Only query homology atoms that have a query homology neighbour are treated as ambiguous.
    for (int i = 0; i < qryAtoms; i++) {  //Check the atoms mapping
      //First register ambiguous Missing Homologies
      if (homologySub.isHomologyAtom(i)) {
        int[] neighbV = getNeighbours(i, true);
        for (int neigh : neighbV) {
          if (homologySub.isHomologyAtom(neigh)) {
            ambigHom.add(i);
            break;
          }
        }
      }
    }
    if (ambigHom.size() == 0) {
      return;
    }
    int[] ambigHomV = ambigHom.toArray();
    for (int t = 0; t < strAtoms; t++) {
      if (isHomologyAtom(t)) {
        continue;        //we only care about simple target atoms
      }
      int firstQInd = -1;
      for (int q : ambigHomV) {
        // The lowest-indexed ambiguous query atom keeps the target atom. Every later one is
        // prohibited from it.
        if (map.getMap(q, t)) {
          if (firstQInd == -1) {
            firstQInd = q;
          } else {
            homologySub.homologyMatchers[q].prohibitMatching(t);
          }
        }
      }
    }

  }

  private boolean checkZeroLine(int i) {
    logger.finest("Checking Zero line for atom:" + i);
    // A query homology atom that was already placed but lost its own mapped target counts as a
    // zero line, even if other entries in its row are set.
    if (null != homologySub && homologySub.isHomologyAtom(i) && i < depth && !map
        .getMap(i, idx[i] - 1)) {
      return true;
    }
    for (int j = 0; j < strAtoms; j++) {
      if (map.getMap(i, j)) {
        return false;
      }
    }
    return true;
  }

  /**
   * With adding a pair (q,t) we need to prohibit matching any other non-neighbouring
   * query homology atoms to target neighbours of t
   *
   * @param q : query atom that got a hit to atom t
   * @param t : target atom that is mapped to q
   */
  private void refineNeighboursMap(int q, int t) {
    if (homologySub == null && !isHomologyAtom(t)) {
      return;
    }
    // Past these two checks t is a plain atom and homologySub is not null.
    if (isHomologyAtom(t)) {
      return;
    }

    int[] qNeighbours = getNeighbours(q, true);
    int[] tNeighbours = getNeighbours(t, false);
    for (int i = 0; i < homologySub.matomLength; i++) {
      if (i == q || !homologySub.isHomologyAtom(i)) {
        continue;
      }
      // Query homology atoms that are not neighbours of q must not take target neighbours of t.
      if (!ArrayTools.foundInArray(qNeighbours, i)) {
        for (int tNeigh : tNeighbours) {
          homologySub.homologyMatchers[i].prohibitMatching(tNeigh);
        }
      }
    }
  }


  /**
   * With adding a pair any other matcher must not map to the matching atom
   *
   * @param matchingInd : atom that got a hit
   * @param hgSideInd : atom on the homology side that is mapped to matchingInd
   */
  private void updateHomologyMatcherMaps(int matchingInd, int hgSideInd) {
    // Only the homology atom that actually got the hit records it. Every other homology atom that
    // could have taken the same atom is prohibited from it.
    for (int h : homologyMAtomIndexes) {
      if (getMapToHomology(matchingInd, h)) {
        if (h == hgSideInd) {
          homologyMatchers[h].add(matchingInd);
        } else {
          homologyMatchers[h].prohibitMatching(matchingInd);
        }
      }
    }

  }

  @Override
  protected void removeFromHit(int q, int t, boolean afterHit) {
    super.removeFromHit(q, t, afterHit);
    if (isHomologyAtom(t)) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("Removing from hit: " + q + "  homology:" + t);
      }
      homologyMatchers[t].removeFromHit(
          q);
    }
    // A query homology atom that is un-hit also stops matching that target. After a 2D hit, all
    // targets of the last hit are prohibited too, and the map is pushed at the current depth.
    if (null != homologySub && homologySub.isHomologyAtom(q)) {
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest("Removing from hit: homology:" + q + "  " + t);
      }
      homologySub.homologyMatchers[q].removeFromHit(t);
      homologySub.homologyMatchers[q].prohibitMatching(t);

      //IF this is after hit, than clear all hits at once...
      if (afterHit && (lastIdxAt2DHit != null)) {
        for (int i : lastIdxAt2DHit[q]) {
          homologySub.homologyMatchers[q].prohibitMatching(i);
        }
      }

      pushMap(depth);
    }
  }

  /**
   * With a query side homology searcher, a hit that is a subset of a previous hit is rejected.
   */
  @Override
  protected boolean isValidHit(SearchHit hit) throws SearchException {
    int[][] hit2D = hit.getGroupHit();
    // A hit whose target set for every query atom lies within an earlier hit's sets is dropped,
    // because with query homology it only repeats part of that hit.
    if (this.homologySub != null && hits.size() > 0) {
      for (SearchHit prevHit : hits) {
        int[][] prev2DHit = prevHit.getGroupHit();
        boolean isSubsetOfPrev = true;
        for (int q = 0; q < hit2D.length; q++) {
          int[] atomhit = hit2D[q];
          for (int t : atomhit) {
            int[] prevAtomHit = prev2DHit[q];
            if (!ArrayTools.foundInArray(prevAtomHit, t)) {
              isSubsetOfPrev = false;
              break;
            }
          }
          if (!isSubsetOfPrev) {
            break;
          }
        }
        //Found a prevous hit that is super set of current
        if (isSubsetOfPrev) {
          return false;
        }
      }
    }
    return super.isValidHit(hit);
  }

  /**
   * In full fragment search, a hit is rejected if an atom matched with a homology atom
   * has an unmatched non-hydrogen neighbour that is compatible with the hit.
   *
   * @param hit current hit info
   * @return false if the full fragment condition is violated
   */
  @Override
  protected boolean isValidFullFragmentHit(int[] hit) {
    if (!searchOptions.isFullFragment()) {
      return true;
    }

    int[] singleHDef = getSingleHDefMatomIndexes(hit);

    // Hydrogens and atoms without an original atom index are skipped both as centres and as
    // neighbours.
    for (int i = 0; i < matomLength; i++) {
      int origAtomIdx = atomIdxInAtomsArray[i];
      if (origAtomIdx < 0 || matom[i] == 1) {
        continue;    //No hydrogens
      }

      int q = getMatchingQuery(hit, i);
      if (q == -1) { //Unmatched target atom
        continue;
      }
      if (!isHomologyAtom(i) && !(null != homologySub && homologySub.isHomologyAtom(q))) {
        continue; //No homology atom
      }

      int[] neighBV = getNeighbours(i, false);
      for (int n : neighBV) {
        int origAtomIdxN = atomIdxInAtomsArray[n];
        if (origAtomIdxN < 0 || matom[n] == 1) {
          continue;      //No hydrogens
        }
        if (!isCompatibleWithAll(origAtomIdxN, singleHDef)) {
          continue;
        }
        int nq = getMatchingQuery(hit, n);
        if (nq != -1) {
          continue;
        }
        //unmatched neighbour atom
        if (isCompatibleWithAll(origAtomIdxN, hit)) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  protected boolean isValidHitInner(SearchHit hit) throws SearchException {
    if (!isValidFullFragmentHit(hit.getSingleHit())) {
      logger.fine("isValidFullFragmentHit() fails");
      return false;
    }

    // Every matcher on both sides must pass its final check before the parent validates the hit.
    for (HomologyMatcher m : this.homologyMatchers) {
      if (m != null) {
        if (!m.finalCheck()) {
          return false;
        }
      }
    }
    if (this.homologySub != null) {
      for (HomologyMatcher m : this.homologySub.homologyMatchers) {
        if (m != null) {
          if (!m.finalCheck()) {
            return false;
          }
        }
      }
    }
    return super.isValidHitInner(hit);
  }

  /**
   * Returns whether this is the query side searcher or not.
   */
  public boolean isQuerySide() {
    return this._IAmTheQuery;
  }

  public int getBondCount(int atomIdx, boolean otherSide) {
    StructureSearch searcher = otherSide ? other : this;
    return searcher.abonds[atomIdx];
  }

  public int getMarkushBondCount(int matomIdx) {
    int atomIdx = atomIdxInAtomsArray[matomIdx];
    int markushAtomIdx = this.sg.getHomologyConvertedIndex(atomIdx);
    MolAtom atom = this.markushDiagram.getAtom(markushAtomIdx);
    return MolImportUtil.countBondsAndAttachments(atom) - atom.getExplicitHcount();
  }

  public int getAtomCount(boolean otherSide) {
    StructureSearch searcher = otherSide ? other : this;
    return searcher.matomLength;
  }

  public int getAtomCountMatched() {
    return other.matomLength;
  }

  public boolean isOtherAtomHomology(int i) {
    if (other instanceof HomologySGSearch && ((HomologySGSearch) other).isHomologyAtom(i)) {
      return true;
    }
    return false;
  }

  public int getRingIndex(int i) {

    int origAtomIdx = other.atomIdxInAtomsArray[i];
    return (origAtomIdx < 0) ? -1 : homologyRingClassifier.getRingIndex(origAtomIdx);
  }

  public int[] getRing(int ringIndex) {
    int[] atomIdx = homologyRingClassifier.getRing(ringIndex);
    IntVector matomV = new IntVector();
    for (int i = 0; i < atomIdx.length; i++) {
      int matomIdx = other.idxAtomInMatomArray[atomIdx[i]];
      if (matomIdx >= 0) {
        matomV.add(matomIdx);
      }
    }
    return matomV.toArray();
  }

  public int getImplHCountQ(int matomIdx) {
    if (null == this.implHCountQ) {
      // Sized by the other searcher's atom count, with -1 meaning not yet read. Atoms without an
      // original atom index report 0.
      this.implHCountQ = ArrayTools.initArray(implHCountQ, getAtomCountMatched(), -1);
    }
    if (implHCountQ[matomIdx] == -1) {
      int origAtomIdx = other.atomIdxInAtomsArray[matomIdx];

      this.implHCountQ[matomIdx] =
          (origAtomIdx < 0) ? 0 : other.atoms[origAtomIdx].getImplicitHcount();
    }
    return this.implHCountQ[matomIdx];
  }

  /**
   * Returns -1 when the two atoms of the other searcher are not bonded.
   */
  public int getBTypeBetweenAtomsMatched(int fro, int to) {
    int bondNum = other.abonds[fro];
    int bondOffset = other.bondidx[fro];
    for (int b = bondOffset; b < bondOffset + bondNum; b++) {
      if (other.bto[b] == to) {
        return other.btyp[b];
      }
    }

    return -1;
  }

  public int getAtomTypeMatched(int q, boolean otherSide) {
    StructureSearch searcher = otherSide ? other : this;
    return searcher.matom[q];
  }

  public int getIsotopeMatched(int q, boolean otherSide) {
    StructureSearch searcher = otherSide ? other : this;
    // A missing isotope array is read as isotope 0 for every atom.
    if (searcher.isotope == null) {
      return 0;
    }

    return searcher.isotope[q];
  }

  public int getBondType(int atomIdx, int bIdx, boolean otherSide) {
    StructureSearch searcher = otherSide ? other : this;
    int bondOffset = searcher.bondidx[atomIdx];
    return searcher.btyp[bondOffset + bIdx];
  }

  public int getNeighAtomMatched(int atomIdx, int bIdx) {
    int bondOffset = other.bondidx[atomIdx];
    return other.bto[bondOffset + bIdx];
  }

  public int[] getNeighbours(int a, boolean otherSide) {
    StructureSearch searcher = otherSide ? other : this;
    int bondNum = searcher.abonds[a];
    int[] ret = new int[bondNum];
    int bondOffset = searcher.bondidx[a];

    for (int bondInd = bondOffset; bondInd < (bondOffset + bondNum); bondInd++) {
      ret[bondInd - bondOffset] = searcher.bto[bondInd];
    }
    return ret;
  }

  /**
   * Returns -1 for an atom with no neighbours, so a depth test against it passes whenever the
   * depth is at least 0.
   */
  public int getMaxNeighbour(int a, boolean otherSide) {
    int[] neigh = getNeighbours(a, otherSide);
    if (neigh == null || neigh.length == 0) {
      return -1;
    }
    int max = neigh[0];
    for (int i : neigh) {
      max = (max < i) ? i : max;
    }
    return max;
  }

  /**
   * The map always has query rows and target columns. On the query side, the homology atom is the
   * row and the other atom is the column in the target searcher's map, so the indexes are swapped.
   */
  public void clearMapToHomology(int otherInd, int hgInd) {
    if (_IAmTheQuery) {
      other.map.clearMap(hgInd, otherInd);
    } else {
      map.clearMap(otherInd, hgInd);
    }
  }

  public boolean getMapToHomology(int otherInd, int hgInd) {
    if (_IAmTheQuery) {
      return other.map.getMap(hgInd, otherInd);
    }
    return map.getMap(otherInd, hgInd);
  }

  @Override
  protected int[] getQHomologyHits(int hgInd, int firstHit) {
    if (null == homologySub || !homologySub.isHomologyAtom(hgInd)) {
      //Ordinary query atom on query side
      return super.getQHomologyHits(hgInd, firstHit);
    }

    //in case of homology atom, all target atoms it can be mapped to are returned
    IntVector mappableAtoms = new IntVector();
    // A query homology atom reports every target atom still allowed in its map row, not a single
    // hit.
    for (int i = 0; i < strAtoms; i++) {
      if (map.getMap(hgInd, i)) {
        mappableAtoms.add(i);
      }
    }
    return mappableAtoms.toArray();
  }

  public HomologyMatcher getOthersHomologyMatcher(int i) {
    if (isOtherAtomHomology(i)) {
      return ((HomologySGSearch) other).homologyMatchers[i];
    }
    return null;
  }

  public final boolean isAtomAlreadyMatched(int atomInd) {
    // Target atoms are matched in index order, so an index below the depth means the atom is
    // matched. Query side order follows idx, which stores index + 1.
    if (!_IAmTheQuery) {
      //In case of target side, the atom is matched if its index is lower than the current depth
      return atomInd < depth;
    }

    //However for QUERY side searcher, we need to check it through the index array
    for (int i = 0; i < depth; i++) {
      if ((idx[i] - 1) == atomInd) {
        return true;
      }
    }
    return false;
  }

  public boolean canBeNonMapped(int currAtom) {
    return false;
  }
}
