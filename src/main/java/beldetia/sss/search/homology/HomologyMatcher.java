package beldetia.sss.search.homology;

import beldetia.common.util.ArrayTools;
import beldetia.common.util.IntVector;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.enumeration.homology.HomologyConversionUtil;
import beldetia.enumeration.homology.HomologyProperties;
import beldetia.enumeration.homology.HomologyPropertyChecker;
import beldetia.enumeration.homology.HomologyPropertyStructureClassifier;
import beldetia.sss.search.HomologySGSearch;
import beldetia.sss.search.homology.atomic.ActinideMatcher;
import beldetia.sss.search.homology.atomic.AlkaliMetalMatcher;
import beldetia.sss.search.homology.atomic.AnyAtomMatcher;
import beldetia.sss.search.homology.atomic.LanthanideMatcher;
import beldetia.sss.search.homology.atomic.MetalMatcher;
import beldetia.sss.search.homology.atomic.OtherMetalMatcher;
import beldetia.sss.search.homology.atomic.TransitionMetalMatcher;
import beldetia.sss.search.options.HomologyTranslationOption;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.util.IntRange;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class HomologyMatcher implements HomologyPropertyStructureClassifier {

  private static final Logger logger = Logger.getLogger(HomologyMatcher.class.getName());
  
  private static boolean[][] compatibilityMap = new boolean[22][22];

  enum PropertyCheckingStage {
    EXPANSION,
    ADD,
    PROHIBIT,
    FINAL
  }

  /**
   * The tree structure is rerpresented as an array of integer arrays. The elements of the outer array define the
   * mapping of the critical atoms. The elements of the inner arrays are the atom map numbers of the atoms of the
   * substructure.
   */
  protected int[][] criticalParts = (int[][]) null;

  protected int[][] optionalParts = (int[][]) null;

  /**
   * An element of the outer array matches the element with the same index in optionalParts. The elements of the inner
   * arrays are the atom map numbers of the neighboring atoms of the optional structural parts which are inside the
   * substructure. A negative value means that the atom is not mappable to the homology group.
   */
  protected int[][] innerNeighbour = (int[][]) null;

  /**
   * The atoms that are border atoms are defined with an element of the outer array matching the element with the same
   * index in optionalParts. The elements of the inner arrays are the atom map numbers of the border atoms of the
   * substructure.
   */
  protected int[][] borderAtoms = (int[][]) null;

  /**
   * Counts all the nodes that has been added to the substructures.
   */
  protected int atomsAdded = 0; // counts the atoms that have been added.

  protected IntVector toProcessExp = null;

  // flag for set on lazy initialization mode. If on critical expansion is done only when
  // the first atom of a substructure is added to the hit.
  protected boolean lazyInit = false;

  // flag for enable handling of multiple optional parts of the tree.
  protected boolean multiOptional = true;

  // flag for on accepting Markush structures where R groups can connect to optional parts of the criticals.
  protected boolean ligandOnOptional = true;

  // flag for on allowing structures where more than one criticals can be a neighbour of a homology group. An example
  // for such a structure is the N in anilines: it can be a neighbour of two rings (first critical) in a naphtalene
  // structure.
  protected boolean neighbouringCritical = false;

  // Indicate if the HGGroup is Complete hg, i.e has no implicit H (not in simple notation with benzene etc)
  protected boolean completeHG = true;

  // flag for marking that the first atom of a chain is enforced.
  protected boolean initialChainCheck = false;

  // flag for marking that the branchedness (latter branching) is checked when an atom is added to the hit.
  protected boolean latterBranchingCheck = false;

  // flag for the flexible definition of straight chains.
  static final boolean flexibleStraightDef = true;

  // the index of the homology atom in the query / target molecule.
  protected int hgIndex = -1;

  private MolAtom hgAtom; // the homology group atom this matcher works on

  protected HomologySGSearch searcher = null;

  // flag for indicating if the homology group is on the query side or not
  protected boolean queryHG;

  // the integer that defines the homology type of the atom.
  protected int homologyType;

  // all the parameters of the homology group has been stored in this object.
  protected HomologyProperties homologyProperties = null;
  
  private boolean hasNonApplicableProperties;
  
  static {
    // Each type is compatible with itself. The entries added below mark one-way subset links such
    // as acyclic carbon types to type 6.
    for (int i = 0; i < compatibilityMap.length; i++) {
      compatibilityMap[i][i] = true;
    }
    for (int acyclicCarbons : HomologyConstants.ACYCLIC_CARBONS) {
      compatibilityMap[acyclicCarbons][6] = true;
    }
    for (int cyclicGroups : HomologyConstants.CYCLIC_GROUPS) {
      compatibilityMap[cyclicGroups][10] = true;
    }
    for (int metallicGroups : HomologyConstants.METALLIC_GROUPS) {
      compatibilityMap[metallicGroups][13] = true;
      compatibilityMap[metallicGroups][0] = true;
    }
    compatibilityMap[20][0] = true;
  }
  

  protected HomologyMatcher(int hgIdx, HomologySGSearch searchObj) {
    hgIndex = hgIdx;
    searcher = searchObj;
    queryHG = searcher.isQuerySide();
  }

  /**
   * Factory method that create an HomologyMatcher object from the type of the MolAtom object.
   * 
   * @param atom
   *          the homology group atom
   * @param hgIdx
   *          the index of the atom
   * @return the homology matcher instance that can execute the search on the homology structure points at hgIdx.
   */
  public static HomologyMatcher createMatcher(MolAtom atom, int hgIdx, HomologySGSearch searchObj) {

    StringBuffer sb = new StringBuffer();
    sb.append(atom.getAliasstr());
    for (int sIndex = sb.length() - 1; sIndex >= 0; sIndex--) {
      if (sb.charAt(sIndex) == ' ') {
        sb.deleteCharAt(sIndex);
      }
    }
    String pseudoStr = sb.toString();
    if (hgIdx < 0) {
      throw new IllegalArgumentException("Invalid atom index given on HomologyMatcher creation.");
    }
    
    int homologyType = HomologyConstants.getHomologyTypeIndex(pseudoStr);
    if (homologyType == -1) {
      return null;
    }
    
    HomologyMatcher matcher;
    switch (homologyType) {
    case HomologyConstants.ANY_ATOM:
      matcher = new AnyAtomMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ALKYL:
      matcher = new AlkylMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ARYL:
      matcher = new ArylMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.CYCLOALKYL:
      matcher = new CycloAlkylMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ALKENYL:
      matcher = new AlkenylMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ALKYNYL:
      matcher = new AlkynylMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.CARBON_TREE:
      matcher = new CarbonTreeMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.HETEROARYL:
      matcher = new HeteroArylMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.HETEROCYCLYL:
      matcher = new HeteroCycleMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.FUSED_HETERO:
      matcher = new FusedHeteroMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ANY_CYCLE:
      matcher = new AnyCycleMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.RING_SEGMENT:
      matcher = new RingSegmentMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.UNKNOWN:
      matcher = new UnknownMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.METAL:
      matcher = new MetalMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ALKALI_METAL:
      matcher = new AlkaliMetalMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.OTHER_METAL:
      matcher = new OtherMetalMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.TRANSITION_METAL:
      matcher = new TransitionMetalMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.LANTHANIDE:
      matcher = new LanthanideMatcher(hgIdx, searchObj);
      break;
    case HomologyConstants.ACTINIDE:
      matcher = new ActinideMatcher(hgIdx, searchObj);
      break;
    default:
      matcher = null;
    }
    if (matcher != null) {
      HomologyProperties prop =
            searchObj.getSearchOptions().getCompleteHG() ? new HomologyProperties(atom) : new HomologyProperties();
      matcher.setAtom(atom);
      matcher.setProperties(prop);
    }
    return matcher;
  }

  private void setAtom(MolAtom atom) {
    hgAtom = atom;
  }

  protected void setProperties(HomologyProperties prop) {
    homologyProperties = prop;
    if (prop.getBranching() != null) {
      if (prop.getBranching() == HomologyProperties.BranchingType.STRAIGHT) { // check if attached to pattern
        if (searcher.getMarkushBondCount(hgIndex) < 3) {
        }
      }
      latterBranchingCheck = true;
    }
    hasNonApplicableProperties = HomologyPropertyChecker.hasNonApplicableProperties(homologyProperties, hgAtom);
  }

  /**
   *Hook method for creating conditions. If false returned the atom won't be accepted as the first atom of a new tree.
   * 
   * @param atomNum
   *          the 'atomic' number of the atom
   * @param atomIdx
   *          the index of the atom
   * @param atom
   *          the actual atom instance
   * @return true of the matcher accepts as the first atom given.
   */
  public boolean isInitialAtom(int atomNum, int atomIdx, MolAtom atom) {
    if (initialChainCheck) {
    }
    if (hasNonApplicableProperties) {
      return false;
    }
    return true;
  }

  public static boolean containsHomology(Molecule target) {
    return HomologyConstants.containsHomology(target);
  }

  protected void findCriticals() {
    // hook method for subclasses defining the critical parts.
  }

  /**
   * The expansion from a critical part of the substructure. It stores the optional parts expanded to the optionalParts
   * variable.
   * 
   * @param i
   *          the index of the current part
   */
  protected void expandCritical(int i) {
    IntVector nodes = new IntVector();
    IntVector nodeParents = new IntVector();
    IntVector borderAtomV = new IntVector();

    toProcessExp = new IntVector();
    IntVector toProcessParents = new IntVector();

    for (int c = 0; c < criticalParts[i].length; c++) {
      int critA = criticalParts[i][c];
      // Neighbours reached straight from a critical atom store their parent as -critA-1, so a
      // negative parent marks a direct link to the critical part. For critA = 4 this gives -5, and
      // -(-5)-1 restores 4.
      final int critAMinus = -critA - 1;
      int[] neighV = searcher.getNeighbours(critA, true);
      for (int neighI = 0; neighI < neighV.length; neighI++) {
        // Counts the atoms this branch has added to nodes, so the branch can be rolled back when a
        // border is hit and ligands on optional parts are not allowed.
        int branchAtomNum = 0;

        toProcessExp.clear();
        toProcessParents.clear();
        toProcessExp.add(neighV[neighI]);
        toProcessParents.add(critAMinus);

        // Depth-first walk from one neighbour of the critical atom. toProcessExp and
        // toProcessParents are pushed and popped together and must stay the same length.
        while (toProcessExp.size() > 0) {
          int currAtom = toProcessExp.removeLast();
          int parent = toProcessParents.removeLast();
          if (isOutWardConnection(parent, currAtom, i)) {
            // An outward neighbour that may stay unmapped ends the walk on that side without
            // making a border atom.
            if (searcher.canBeNonMapped(currAtom)) {
              continue;
            }
            if (ligandOnOptional) {
              borderAtomV.add(parent);
            } else {
              // Without ligands on optional parts, an outward connection rejects the whole branch.
              // Every atom it added is unmapped from this homology group and popped off nodes, and
              // the critical atom itself becomes the border.
              for (int bi = 0; bi < branchAtomNum; bi++) {
                clearHGMap(nodes.removeLast());
                nodeParents.removeLast();
              }
              toProcessExp.clear();
              borderAtomV.add(critAMinus);
            }
            continue;
          }
          // Atoms of a critical part are never part of an optional part. A ring atom already
          // collected is skipped so that a cycle cannot be walked twice.
          if (getCritical(currAtom) >= 0 || searcher.countRingBonds(currAtom) > 0 && nodes.contains(currAtom)) {
            continue;
          }
          nodes.add(currAtom);
          nodeParents.add(parent);
          branchAtomNum++;
          int[] neighVCurr = searcher.getNeighbours(currAtom, true);
          for (int neighIc = 0; neighIc < neighVCurr.length; neighIc++) {
            // The parent may be stored in encoded negative form, so both forms are checked to stop
            // the walk from turning back.
            if ((neighVCurr[neighIc] == parent) || (neighVCurr[neighIc] == (-parent - 1))) {
              continue;
            }
            toProcessExp.add(neighVCurr[neighIc]);
            toProcessParents.add(currAtom);
          }
        }
      }
    }

    // The arrays are expected to exist already; the assert flags this under -ea, and otherwise
    // they are created so the stores below do not fail on null.
    if (optionalParts == null) {
      assert false;
      createNonCritStructures();
    }
    // Index i of optionalParts, innerNeighbour and borderAtoms all describe critical part i.
    // getPathToCrit and getInnerNeighbour depend on this alignment.
    optionalParts[i] = nodes.toArray();
    innerNeighbour[i] = nodeParents.toArray();
    borderAtoms[i] = borderAtomV.toArray();
  }

  /**
   * True when currAtom must not be taken into the optional part of critical c. That is the case
   * when it is not mappable to this group, is reached by a non-expansion bond, belongs to another
   * critical part, or is a ring atom. Atoms of c itself are never outward.
   */
  protected boolean isOutWardConnection(int parent, int currAtom, int c) {
    int critInd = getCritical(currAtom);
    if (critInd == c) {
      return false;
    }
    boolean res = !isHgMappable(currAtom) || !isExpansionBond(parent, currAtom);
    // critInd != c always holds here, because the c case returned above.
    res = res || critInd != c && critInd > -1; // in case of another critical.
    res = res || searcher.countRingBonds(currAtom) > 0;
    return res;
  }

  protected boolean isExpansionBond(int parent, int currAtom) {
    // Decodes the negative parent form used for direct neighbours of a critical atom.
    parent = parent < 0 ? -parent - 1 : parent;
    int bondType = getBondType(parent, currAtom);
    if (bondType != 1 && bondType != 6 && bondType != 5) {
      return false;
    }
    return true;
  }

  protected void clearHGMap(int atom) {
    logger.finest("Clearing: " + atom + " for hgAtom: " + hgIndex + " on q-side:" + searcher.isQuerySide());
    searcher.clearMapToHomology(atom, hgIndex);
  }

  protected boolean isHgMappable(int currAtom) {
    return searcher.getMapToHomology(currAtom, hgIndex);
  }

  /**
   * Returns the index of the first critical part that holds the atom, or -1 when there is none or
   * no parts are built yet.
   */
  protected int getCritical(int atomInd) {
    if (criticalParts == null) {
      return -1;
    }
    for (int i = 0; i < criticalParts.length; i++) {
      if (ArrayTools.indexInArray(criticalParts[i], atomInd) > -1) {
        return i;
      }
    }
    return -1;
  }

  private int getOptional(int atomInd) {
    if (optionalParts == null) {
      return -1;
    }
    for (int i = 0; i < optionalParts.length; i++) {
      if (ArrayTools.indexInArray(optionalParts[i], atomInd) > -1) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns every optional part that holds the atom, in index order. The result is empty when
   * nothing holds it or no parts are built.
   */
  protected final int[] getAllOptional(int atomInd) {
    IntVector optV = new IntVector();
    if (optionalParts == null) {
      return optV.toArray();
    }
    for (int i = 0; i < optionalParts.length; i++) {
      if (ArrayTools.indexInArray(optionalParts[i], atomInd) > -1) {
        optV.add(i);
      }
    }
    return optV.toArray();
  }

  private int[] getAllCritical(int atomInd) {
    IntVector critV = new IntVector();
    if (criticalParts == null) {
      return critV.toArray();
    }
    for (int i = 0; i < criticalParts.length; i++) {
      if (ArrayTools.indexInArray(criticalParts[i], atomInd) > -1) {
        critV.add(i);
      }
    }
    return critV.toArray();
  }

  /**
   * Critical parts come from the subclass hook. With lazyInit, expansion waits until the first
   * add().
   */
  public void buildUpStructures() {
    findCriticals(); // hook method
    if (!lazyInit) { // optional: critical expand then
      // The optional, inner-neighbour and border arrays must exist before expandCritical writes
      // into them by index.
      createNonCritStructures();
      if (criticalParts != null) {
        for (int i = 0; i < criticalParts.length; i++) {
          expandCritical(i);
        }
      }
      // Runs only after every critical part is expanded, so an atom is unmapped only when no part
      // holds it.
      clearNonStructAtoms();
    }
  }

  /**
   * Removes the mapping to this group from every matched atom that lies in neither a critical nor
   * an optional part.
   */
  private void clearNonStructAtoms() { // assert: toExpand contains the complete structure.
    for (int i = 0; i < searcher.getAtomCountMatched(); i++) {
      if (searcher.getMapToHomology(i, hgIndex)) {
        if (getCritical(i) < 0 && getOptional(i) < 0) {
          clearHGMap(i);
        }
      }
    }
  }

  /**
   * Gives the three per-part arrays one empty slot per critical part. Without critical parts they
   * stay null.
   */
  private void createNonCritStructures() {
    if (criticalParts == null) {
      return;
    }
    optionalParts = new int[criticalParts.length][0];
    innerNeighbour = new int[criticalParts.length][0];
    borderAtoms = new int[criticalParts.length][0];
  }

  /**
   * Records that atom q has entered the hit and narrows the homology mappings of the other atoms
   * to fit.
   */
  public void add(int q) {
    // In lazy mode, the first added atom builds the structures around itself.
    if (lazyInit && atomsAdded <= 0) {
      int critInd = 0;
      // create critical parts if not set yet.
      if (criticalParts == null || (critInd = getCritical(q)) <= -1) {
        criticalParts = new int[1][1];
        criticalParts[0][0] = q;
        createNonCritStructures();
        // critical expander depends on the type of the atoms.
        critInd = 0; // assert q is single critical
      }
      expandCritical(critInd);

      // check borders and properties
      if (!checkLigands(critInd) || !checkLazyInitProperties(critInd, PropertyCheckingStage.EXPANSION)) {
        // When the ligand count or the properties cannot be met, only q loses its mapping to this
        // group. The structures stay built.
        clearHGMap(q);
      } else { // expanded structure. Now really clear the not part of knw structures
        clearNonStructAtoms();
      }
      // Set to 1 directly, because this is the first atom in lazy mode.
      atomsAdded = 1;
      checkHMatching(q, true);
      if (logger.isLoggable(Level.FINEST)) {
        logger.finest(" Matcher fields:\n Critical:" + Arrays.toString(criticalParts[0]) + "\nOptional:"
              + Arrays.toString(optionalParts[0]) + "\n");
      }
      return;
    }
    atomsAdded++;
    int crit;
    int[] crits = getAllCritical(q);
    int[] opts = getAllOptional(q);

    boolean clearDone = false; // to avoid uncessesary mapping clearing if it is done before.
    boolean clearDoneForOptional = false;

    // More than one critical or optional part holding q is not supported while multiOptional is
    // set.
    if (multiOptional && (crits.length >= 2 || opts.length >= 2)) {
      throw new IllegalArgumentException("multi optional isn't handled yet.");
    }

    // handle optional atoms and its connection to the (first) critical.
    if (opts.length > 0) {
      // path runs from q inward. Entries of -1 or below are encoded critical atoms (-a-1); the
      // loop decodes them for the matched check.
      int[] path = getPathToCrit(opts[0], q);
      crit = opts[0];
      for (int i = 0; i < path.length; i++) {
        if (path[i] > -1) {
          allowOnlyHGMap(path[i]);
          // Called for each non-critical position, with its index, so a straight chain can forbid
          // side branches there.
          enforceChainProperty(path, i);
        }
        int pathA = path[i] >= 0 ? path[i] : -path[i] - 1;
        if (searcher.isAtomAlreadyMatched(pathA)) {
          clearDone = true;
          if (path[i] > -1) {
            clearDoneForOptional = true;
          }
        }
      }

      // When no atom on the optional path was matched yet and optional ligands are not allowed,
      // the whole branch beyond q is tied to this group.
      if (!clearDoneForOptional && !ligandOnOptional) {
        // allow only homology atoms on the branch belonging to optional.
        int[] outerBranch = getOuterBranch(crit, q);
        for (int i = 0; i < outerBranch.length; i++) {
          allowOnlyHGMap(outerBranch[i]);
        }
      }

      if (!checkLazyInitProperties(opts[0], PropertyCheckingStage.ADD)) {
        clearCriticalAndOptional(opts[0]);
      }
    } else {  
      // From here on, crit is used as a critical-part index. On the optional path it was set to
      // opts[0], which also indexes the critical part the optional atoms belong to.
      crit = crits[0];
    }

    //
    // clear mapping for all critical in case of a non-optional atom added.
    //
    if (!clearDone) {
      // Once an atom of a critical part is matched, the earlier add already restricted the other
      // parts, so the method returns early.
      for (int cAtom = 0; cAtom < criticalParts[crit].length; cAtom++) {
        allowOnlyHGMap(criticalParts[crit][cAtom]);
        // if one of the criticals is matched.
        if (searcher.isAtomAlreadyMatched(criticalParts[crit][cAtom])) {
          clearDone = true;
          return;
        }
      }
    }
    // Unless several critical parts may neighbour the group, adding into one part removes the
    // mappings of all the other parts.
    if (!clearDone && !neighbouringCritical) {
      for (int c = 0; c < criticalParts.length; c++) {
        if (c != crit) {
          clearCriticalAndOptional(c);
        }
      }
    }

  }

  /**
   * Checks the homology properties for one critical part at the given stage. Outside lazy mode,
   * properties were handled while the structure was built, so the check always passes.
   */
  private boolean checkLazyInitProperties(int critInd, PropertyCheckingStage propertyCheckingStage) {

    if (!lazyInit) {
      return true; // the property is already processed.
    }

    int[] matchables = getMatchableAtoms(critInd);
    for (int atom : matchables) {
      // If any matchable atom is itself a homology atom on the other side, properties are not
      // checked here.
      if (searcher.getCachedHomologyType(atom, true) != -1) {
        return true; // no checking here
      }
    }
    // Correction is tried only for a query-side group, search type 2, at the FINAL stage. Each
    // round removes one terminal atom from the group and rechecks, so the loop ends when a round
    // removes nothing.
    boolean correctionPossible = queryHG && searcher.getSearchOptions().getSearchType() == 2
          && propertyCheckingStage == PropertyCheckingStage.FINAL;
    boolean violatingProperty = true;
    for (int i = 0; i < 1 || (correctionPossible && violatingProperty); i++) {
      violatingProperty = false;

      // BRANCHING
      if (!checkBranching(critInd, propertyCheckingStage)) {
        violatingProperty = true;
      } else if (!checkSizeProperty(critInd, propertyCheckingStage)) {
        violatingProperty = true;
      } else if (!checkDTCountProperty(critInd, propertyCheckingStage)) {
        violatingProperty = true;
      } else if (!checkingTextNotes(critInd, propertyCheckingStage)) {
        violatingProperty = true;
      }

      if (correctionPossible && violatingProperty) {
        // possible change - no-one is hg but still size fits
        boolean hasRemoved = false;
        for (int a : matchables) {
          // The removed atom is one with a single neighbour mappable to this group and a single
          // mappable neighbour overall, which makes it a chain end.
          if (isHgMappable(a) && getHgMappableNeighbours(a).length == 1 && getMappableNeighbours(a).length == 1) {
            clearHGMap(a);
            hasRemoved = true;
            break;
          }
        }
        if (!hasRemoved) {
          correctionPossible = false;
        }

      }

    }
    return !violatingProperty;
  }

  private boolean checkingTextNotes(int critInd, PropertyCheckingStage propertyCheckingStage) {
    if (propertyCheckingStage == PropertyCheckingStage.FINAL) {
      if (!HomologyPropertyChecker.isTextNoteOK(homologyProperties, this, critInd)) {
        return false;
      }
    }
    return true;
  }

  /**
   * When neither a deuterium nor a tritium count is set, this check always passes. The last
   * argument differs between the FINAL stage and the expansion or prohibit stages.
   */
  private boolean checkDTCountProperty(int critInd, PropertyCheckingStage propertyCheckingStage) {
    if (homologyProperties.getNumberOfDeuteriums() == null && homologyProperties.getNumberOfTritiums() == null) {
      return true; // both of them are null
    }
    if (propertyCheckingStage == PropertyCheckingStage.FINAL) {
      if (!HomologyPropertyChecker.isDTCountOK(homologyProperties, this, critInd, false)) {
        return false;
      }
    }
    if (propertyCheckingStage == PropertyCheckingStage.EXPANSION
          || propertyCheckingStage == PropertyCheckingStage.PROHIBIT) {
      if (!HomologyPropertyChecker.isDTCountOK(homologyProperties, this, critInd, true)) {
        return false;
      }
    }
    return true; // if it fits the property.
  }

  private boolean checkBranching(int critInd, PropertyCheckingStage propertyCheckingStage) {
    if (latterBranchingCheck) {
      // A branched requirement is checked at every stage. Other branching settings are checked
      // only at FINAL.
      if (propertyCheckingStage == PropertyCheckingStage.FINAL
            || homologyProperties.getBranching() == HomologyProperties.BranchingType.BRANCHED) {
        if (!HomologyPropertyChecker.isBranchingOK(homologyProperties, this, critInd)) {
          return false;
        }
      }
    }
    return true; // if it fits the property.
  }

  private boolean checkSizeProperty(int critInd, PropertyCheckingStage propertyCheckingStage) {
    if (homologyProperties.getNumberOfCarbonAtoms() == null) { // no size restriction.
      return true;
    }

    int[] matchables = getMatchableAtoms(critInd);
    IntRange requiredRange = homologyProperties.getNumberOfCarbonAtoms();

    // Fewer matchable atoms than the minimum means the part can never reach the size it needs.
    if (requiredRange.min() > matchables.length) {
      return false; // not long enough.
    }
    if (propertyCheckingStage == PropertyCheckingStage.FINAL) {
      if (!HomologyPropertyChecker.isSizeOK(homologyProperties, this, critInd)) {
        return false;
      } else {
        return true;
      }
    }
    // Atoms whose path to the critical part is longer than the maximum lose their mapping. For a
    // maximum of 3, an atom 4 steps out is unmapped.
    if (propertyCheckingStage == PropertyCheckingStage.EXPANSION) { // same as final, as all of them are matchable.
      int maxNum = requiredRange.max();
      for (int m : matchables) {
        if (getPathToCrit(critInd, m).length > maxNum) {
          clearHGMap(m);
        }
      }
    }
    if (propertyCheckingStage == PropertyCheckingStage.ADD) {
      // Counts matched carbon atoms only. More of them than the maximum fails at once.
      int alreadyMatched = 0;
      for (int m : matchables) {
        if (searcher.isAtomAlreadyMatched(m) && getAtNoOfAtom(m) == 6) {
          alreadyMatched++;
        }
      }
      if (alreadyMatched > requiredRange.max()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the critical atoms first and then the optional atoms of part critInd that are still
   * mappable to this group.
   */
  @Override
  public int[] getMatchableAtoms(int critInd) {
    IntVector matchables = new IntVector();
    for (int a : criticalParts[critInd]) {
      if (isHgMappable(a)) {
        matchables.add(a);
      }
    }
    for (int a : optionalParts[critInd]) {
      if (isHgMappable(a)) {
        matchables.add(a);
      }
    }
    return matchables.toArray();
  }

  @Override
  public int getQuantityOfAtomType(int critInd, int type) {
    int[] matchables = getMatchableAtoms(critInd);
    int num = 0;
    for (int m : matchables) {
      if (searcher.getAtomTypeMatched(m, true) == type) {
        num++;
      }
    }
    return num;
  }

  @Override
  public int getQuantityOfBonds(int strIndex, int type) {
    int num = 0;
    int[] matchables = getMatchableAtoms(strIndex);
    for (int m : matchables) {
      int[] neigh = getHgMappableNeighbours(m);
      for (int n : neigh) {
        // Counts each bond once, from its lower-index end, and only between mappable atoms. Bonds
        // derived from aromatic bonds are added afterwards.
        if (n > m) {
          int btype = getBondType(n, m);
          if (btype == type) {
            num++;
          }
        }
      }

    }
    num += HomologyConversionUtil.getAdditionalBondsFromAromatic(strIndex, type, this);

    return num;
  }

  @Override
  public int getAtNoOfAtom(int m) {
    return searcher.getAtomTypeMatched(m, true);
  }

  @Override
  public int getIsotopeOfAtom(int m) {
    return searcher.getIsotopeMatched(m, true);
  }

  /**
   * Prohibits side branches at the given position of the path when a straight chain is required.
   * 
   * @param path
   *          the path from the atom to the critical part
   * @param atomOnThePath
   *          the position on the path
   */
  private void enforceChainProperty(int[] path, int atomOnThePath) {
    // Skipped when the path contains a homology atom of the other side.
    for (int atom : path) {
      int mAtomIndex = atom < 0 ? -atom - 1 : atom;
      if (searcher.getCachedHomologyType(mAtomIndex, true) != -1) {
        return; // property checking of found homology atoms only.
      }
    }
    if (latterBranchingCheck && homologyProperties.getBranching() == HomologyProperties.BranchingType.STRAIGHT) {
      // The ends of the path have no outer or inner neighbour, so they cannot carry a side branch.
      if (atomOnThePath <= 0 || atomOnThePath >= path.length - 1) {
        return; // only when there is real branching.
      }
      int atomInd = path[atomOnThePath];
      int innerNeigh = path[atomOnThePath + 1] < 0 ? -path[atomOnThePath + 1] - 1 : path[atomOnThePath + 1];
      int outerNeigh = path[atomOnThePath - 1];
      int[] neighBours = getHgMappableNeighbours(atomInd);
      for (int n : neighBours) {
        if (n != innerNeigh && n != outerNeigh) {
          prohibitMatching(n);
        }
      }
    }
  }

  /**
   * A hydrogen may match only as the single ligand of an atom that is mappable to this group. With
   * enforceMatching, that neighbour is also tied to this group.
   */
  boolean checkHMatching(int q, boolean enforceMatching) {
    if (searcher.getAtomTypeMatched(q, true) == 1) { // hydrogen matching as the sole ligand of
      // the atom.
      if (searcher.getBondCount(q, true) != 1) {
        clearHGMap(q);
        return false;
      }
      int neigh = searcher.getNeighAtomMatched(q, 0);
      if (!isHgMappable(neigh)) {
        clearHGMap(q);
        return false;
      }
      if (enforceMatching) {
        allowOnlyHGMap(neigh);
      }
    }
    return true;
  }

  /**
   * Checks whether atom i is a homology atom whose type can match this matcher's type under the
   * translation options. Query and target are ordered by the side that carries this group.
   */
  boolean isMatchingOnSameHg(int i) {
    
    final int otherHomologyTypeIndex = searcher.getCachedHomologyType(i, true);
    if (otherHomologyTypeIndex == -1) {
      return false;
    }
    final HomologyTranslationOption homologyBroadTranslation = searcher.getSearchOptions().getHomologyBroadTranslation();
    final HomologyTranslationOption homologyNarrowTranslation = searcher.getSearchOptions().getHomologyNarrowTranslation();

    int targetType = queryHG ? otherHomologyTypeIndex : getHomologyType();
    int queryType = queryHG ? getHomologyType() : otherHomologyTypeIndex;
    
    return areHomologyTypeIndexesMatching(homologyBroadTranslation, homologyNarrowTranslation,
          targetType, queryType);
  }

  void clearCriticalAndOptional(int c) {
    for (int cAtom = 0; cAtom < criticalParts[c].length; cAtom++) {
      clearHGMap(criticalParts[c][cAtom]);
    }
    for (int oAtom = 0; oAtom < optionalParts[c].length; oAtom++) {
      clearHGMap(optionalParts[c][oAtom]);
    }
  }

  /**
   * Normalizes the mapping to this hg of the specific atom by allowing only the homology's own match.
   * 
   * @param atomMatchingOnHG
   *          the atom whose mapping is restricted
   */
  protected void allowOnlyHGMap(int atomMatchingOnHG) {
    if (searcher.isOtherAtomHomology(atomMatchingOnHG)) {
      return; // hgs can have regular atoms in their atom set.
    }
    for (int t = 0; t < hgIndex; t++) {
      searcher.clearMapToHomology(atomMatchingOnHG, t);
    }
    for (int t = hgIndex + 1, atomCount = searcher.getAtomCount(false); t < atomCount; t++) {
      searcher.clearMapToHomology(atomMatchingOnHG, t);
    }
  }

  /**
   * Checks if the number of ligands on the critical part is sufficient to match the other side.
   */
  private boolean checkLigands(int e) {
    int ligandNum = searcher.getBondCount(hgIndex, false);
    // On the target side, enough ligands to cover every border atom passes without counting
    // branches.
    if (ligandNum >= borderAtoms[e].length && !searcher.isQuerySide()) {
      return true;
    }
    if (ligandNum > borderAtoms[e].length && searcher.isQuerySide() && !ligandOnOptional) {
      return false;
    }
    int[][] pathToC = new int[borderAtoms[e].length][];
    for (int b = 0; b < borderAtoms[e].length; b++) {
      pathToC[b] = getPathToCrit(e, borderAtoms[e][b]);
    }
    int branchNum = 0;
    for (int b = 0; b < pathToC.length; b++) {
      if (pathToC[b].length != 1) {
        for (int b2 = 0; b2 < b; b2++) {
          int bLen = pathToC[b].length;
          int b2Len = pathToC[b2].length;
          // Index len-2 is the last optional atom before the encoded critical atom. A path of
          // length 1 means the border is the critical atom itself.
          if (b2Len != 1 && pathToC[b2][b2Len - 2] == pathToC[b][bLen - 2]) {
            branchNum--;
            break;
          }
        }
        branchNum++;
      } else {
        branchNum++;
      }
    }
    if (branchNum > ligandNum && !searcher.isQuerySide()) {
      return false;
    }
    return true;
  }

  /**
   * Removes atom q from possible matches of this group. A critical atom takes its whole part with
   * it. An optional atom takes its outward branch, and without optional ligands also the atom next
   * to the critical part.
   */
  public void prohibitMatching(int q) {
    if (criticalParts == null) {
      clearHGMap(q);
      return;
    }
    int[] crits = getAllCritical(q);
    int[] opts = getAllOptional(q);
    if (multiOptional && (crits.length >= 2 || opts.length >= 2)) {
      throw new IllegalArgumentException("Not defined for multioptional.!");
    }
    if (crits.length > 0) {
      clearCriticalAndOptional(crits[0]);
      return;
    }
    if (opts.length > 0) {
      int[] outerBranch = getOuterBranch(opts[0], q);
      for (int i = 0; i < outerBranch.length; i++) {
        clearHGMap(outerBranch[i]);
      }
      if (!ligandOnOptional) { // neighbour of hg-matchable critical parts cannot be prohibited.
        int[] pathToCrit = getPathToCrit(opts[0], q);
        // The length must be above 2 so that the entry at length-2 is an optional atom and not q
        // decoded from the critical part.
        if (pathToCrit.length > 2) {
          int ci = pathToCrit[pathToCrit.length - 2];
          prohibitMatching(ci);
        }
      }
      if (!checkLazyInitProperties(opts[0], PropertyCheckingStage.PROHIBIT)) {
        clearCriticalAndOptional(opts[0]);
      }
    }
  }

  public void removeFromHit(int q) {
    atomsAdded--;
    // In lazy mode, structures are rebuilt by the next first add once the hit is empty again.
    if (atomsAdded == 0 && lazyInit) {
      clearStructures();
    }
  }

  protected void clearStructures() {
    criticalParts = (int[][]) null;
    optionalParts = (int[][]) null;
    innerNeighbour = (int[][]) null;
    borderAtoms = (int[][]) null;
  }

  @Override
  public int[] getHgMappableNeighbours(int a) {
    int[] neigh = searcher.getNeighbours(a, true);
    IntVector mappables = new IntVector();
    for (int n : neigh) {
      if (isHgMappable(n)) {
        mappables.add(n);
      }
    }
    return mappables.toArray();
  }

  @Override
  public int[] getNeighbours(int a) {
    return searcher.getNeighbours(a, true);
  }

  private int[] getMappableNeighbours(int a) {
    int[] hgNeigh = searcher.getNeighbours(hgIndex, false);
    int[] neigh = searcher.getNeighbours(a, true);
    IntVector mappables = new IntVector();
    for (int n : neigh) {
      boolean isNeighOfHg = false;
      for (int hgN : hgNeigh) {
        if (searcher.getMapToHomology(n, hgN)) {
          isNeighOfHg = true;
          break;
        }
      }
      if (isNeighOfHg) {
        mappables.add(n);
      } else if (isHgMappable(n)) {
        mappables.add(n);
      }
    }
    return mappables.toArray();
  }

  protected int getBondType(int fro, int to) {
    return searcher.getBTypeBetweenAtomsMatched(fro, to);
  }

  /**
   * Follows the inner-neighbour links from atom to the critical part. The path starts with atom
   * and ends with the first entry that is not an optional atom, normally the encoded negative
   * critical atom. For optional 7 whose inner neighbour is 5, and 5 whose inner neighbour is
   * critical atom 2, the path is [7, 5, -3].
   */
  protected int[] getPathToCrit(int crit, int atom) {
    IntVector pathV = new IntVector();
    pathV.add(atom);
    while (atom > -1) {
      int ind = ArrayTools.indexInArray(optionalParts[crit], atom);
      if (ind >= 0) {
        atom = innerNeighbour[crit][ind];
        pathV.add(atom);
      } else {
        atom = -1;
      }
    }
    return pathV.toArray();
  }

  /**
   * Collects q and every mapped atom whose inner neighbour chain leads back to q, which is the
   * subtree beyond q away from the critical part.
   */
  private int[] getOuterBranch(int crit, int q) {
    IntVector branch = new IntVector();
    IntVector toProcess = new IntVector();
    toProcess.add(q);
    while (toProcess.size() > 0) {
      int currAtom = toProcess.removeLast();
      branch.add(currAtom);
      int[] neighV = searcher.getNeighbours(currAtom, true);
      for (int i = 0; i < neighV.length; i++) {
        if (getInnerNeighbour(crit, neighV[i]) == currAtom && searcher.getMapToHomology(neighV[i], hgIndex)) {
          toProcess.add(neighV[i]);
        }
      }
    }
    return branch.toArray();
  }

  private int getInnerNeighbour(int crit, int q) {
    int ind = ArrayTools.indexInArray(optionalParts[crit], q);
    if (ind < 0) {
      // Integer.MIN_VALUE marks that the atom is not optional, and it can never be equal to an
      // atom index.
      return Integer.MIN_VALUE;
    }
    int parent = innerNeighbour[crit][ind];
    return parent;
  }

  protected void addNewCritical(int[] ringAtoms) {
    if (criticalParts == null) {
      criticalParts = new int[1][];
      criticalParts[0] = ringAtoms;
    } else { // add to existing parts.
      int[][] tmp = new int[criticalParts.length + 1][];
      for (int i = 0; i < criticalParts.length; i++) {
        tmp[i] = criticalParts[i];
      }
      tmp[tmp.length - 1] = ringAtoms;
      criticalParts = tmp;
    }
  }

  boolean hasAromaticBond(int atomIdx, boolean checkQuery) {
    int bondNum = searcher.getBondCount(atomIdx, true);
    boolean hasAromatic = false;
    for (int i = 0; i < bondNum; i++) {
      int btyp = searcher.getBondType(atomIdx, i, true);
      // With checkQuery, bond types 6, 7 and 0 also count as possibly aromatic.
      if (btyp == 4 || (checkQuery && (btyp == 6 || btyp == 7 || btyp == 0))) {
        hasAromatic = true;
      }
    }
    return hasAromatic;
  }

  boolean hasDoubleBond(int atomIdx, boolean otherSide) {
    int bondNum = searcher.getBondCount(atomIdx, otherSide);
    for (int i = 0; i < bondNum; i++) {
      if (searcher.getBondType(atomIdx, i, otherSide) == 2) {
        return true;
      }
    }
    return false;
  }

  boolean hasTripleBond(int atomIdx, boolean otherSide) {
    int bondNum = searcher.getBondCount(atomIdx, otherSide);
    for (int i = 0; i < bondNum; i++) {
      if (searcher.getBondType(atomIdx, i, otherSide) == 3) {
        return true;
      }
    }
    return false;
  }

  public void setCompleteHG(boolean completeStr) {
    if (completeStr != completeHG) {
      completeHG = completeStr;
      init();
    }
  }

  protected void init() {
    /*
     * The rest of the method depends on the kind of the homology atom. This also depends on the complete flag.
     */
  }

  public boolean getCompleteHG() {
    return completeHG;
  }

  /**
   * @return the number of the critical parts of the substructure.
   */
  public int getNumberOfCriticalParts() {
    return criticalParts == null ? 0 : criticalParts.length;
  }

  public int getCriticalAtom(int critInd, int atomInd) {
    if (criticalParts != null && criticalParts.length > critInd && criticalParts[critInd].length > atomInd) {
      return criticalParts[critInd][atomInd];
    } else {
      return -1;
    }
  }

  /**
   * Returns two parallel arrays: [0] holds border atoms of the group and [1] holds the
   * neighbouring atoms outside it. The result is null when the part is missing, empty, or its
   * first critical atom is unmapped.
   */
  public int[][] getPossibleBorderAtoms(int critInd) {
    if (criticalParts != null && criticalParts.length > critInd && criticalParts[critInd].length != 0
          && isHgMappable(criticalParts[critInd][0])) {
      int candidates[];
      if (ligandOnOptional) {
        candidates = new int[optionalParts[critInd].length + 1];
        candidates[0] = criticalParts[critInd][0];
        System.arraycopy(optionalParts[critInd], 0, candidates, 1, candidates.length - 1);
      } else {
        candidates = new int[borderAtoms[critInd].length];
        System.arraycopy(borderAtoms[critInd], 0, candidates, 0, candidates.length);
      }
      IntVector borderV = new IntVector();
      IntVector externalV = new IntVector();
      if (!ligandOnOptional) {
        for (int i = 0; i < innerNeighbour[critInd].length; i++) {
          if (innerNeighbour[critInd][i] < 0 && !isHgMappable(optionalParts[critInd][i])) {
            borderV.add(-innerNeighbour[critInd][i] - 1);
            externalV.add(optionalParts[critInd][i]);
          }
        }
      }
      // Sorting makes repeated atoms sit next to each other so that prevBorderAtom skips them.
      Arrays.sort(candidates);
      int prevBorderAtom = -1;
      for (int i = 0; i < candidates.length; i++) { // can be already ordered but this is fast anyway.
        int currA = candidates[i];
        currA = currA < 0 ? -currA - 1 : currA;
        int[] neighB = searcher.getNeighbours(currA, true);
        if (currA == prevBorderAtom) {
          continue;
        }
        if (!isHgMappable(currA)) {
          continue;
        }
        for (int j = 0; j < neighB.length; j++) {
          if (!isHgMappable(neighB[j])) {
            borderV.add(currA);
            externalV.add(neighB[j]);
          }
        }
        prevBorderAtom = currA;
      }
      int[][] ret = new int[2][];
      ret[0] = borderV.toArray();
      ret[1] = externalV.toArray();
      return ret;
    }
    return (int[][]) null;
  }

  public boolean hasLigandOnOptional() {
    return ligandOnOptional;
  }

  /**
   * Only the first critical part whose first atom is still mappable gets the FINAL check.
   */
  public boolean finalCheck() {
    if (criticalParts == null) {
      return true;
    }
    for (int i = 0; i < criticalParts.length; i++) {
      if (isHgMappable(criticalParts[i][0])) {
        return checkLazyInitProperties(i, PropertyCheckingStage.FINAL);
      }
    }
    return true; // no critical matched on this side
  }

  @Override
  public int[] getAttachAtoms(int strIndex) {
    // Fails with NullPointerException when getPossibleBorderAtoms returns null.
    return getPossibleBorderAtoms(strIndex)[0];
  }

  public static final boolean isAcceptedCarbonicAtomType(int atomNum) {
    // Accepts only 6, 1 and 131.
    if (atomNum != 6 && atomNum != 1 && atomNum != 131) {
      return false;
    }
    return true;
  }

  public static final boolean isAcceptedHeteroAtomType(int atomNum) {
    return (!PeriodicSystem.isAlkaliMetal(atomNum) && !PeriodicSystem.isNobleGas(atomNum));
  }

  public static boolean isHomologyOnHomologyMatching(HomologyMatcher targetMatcher, HomologyMatcher queryMatcher,
        HomologyTranslationOption homologyBroadTranslation, HomologyTranslationOption homologyNarrowTranslation) {

    int targetType = targetMatcher.homologyType;
    int queryType = queryMatcher.homologyType;
    
    return areHomologyTypeIndexesMatching(homologyBroadTranslation, homologyNarrowTranslation, targetType, queryType);
  }

  /**
   * Method indicating if the target type can match the query type.
   * 
   * @param homologyBroadTranslation
   * @param homologyNarrowTranslation
   * @param targetType
   * @param queryType
   * @return true if the target type can match the query type
   */
  public static boolean areHomologyTypeIndexesMatching(HomologyTranslationOption homologyBroadTranslation,
        HomologyTranslationOption homologyNarrowTranslation, int targetType, int queryType) {

    // Equal types always match, whatever the translation options are.
    if (targetType == queryType) {
      return true;
    }
    
    if (homologyBroadTranslation == HomologyTranslationOption.ALL) {
      if (areInSubSetRelation(queryType, targetType)) { // specific matches base.
        return true;
      }
    }
    if (homologyNarrowTranslation == HomologyTranslationOption.ALL) {
      if (areInSubSetRelation(targetType, queryType)) { // base matches more specific.
        return true;
      }
    }
    return false;
  }

  /**
   * Looks up compatibilityMap[queryType][targetType]. Both indexes must be in 0..21.
   */
  private static boolean areInSubSetRelation(int queryType, int targetType) {
    return compatibilityMap[queryType][targetType];
  }

  public final int getHomologyType() {
    return homologyType;
  }
  
}
