/*
 * Runs an R-group query against one target by expanding it into ordinary molecules, one per
 * combination of R-group members, and searching each in turn with an aromatized simple searcher.
 * The constructor and setTarget both rebuild that searcher for the current target and restart at
 * combination 0. findNext walks the combinations, decoding each index into member choices,
 * building and caching the combined molecule on first use, and setting it as the query. Each hit
 * is rewritten from per-atom form to per-root-atom form before it is returned, using rootMap and
 * the IDs that merging leaves on member atoms.
 */
package beldetia.sss.search.rg;

import beldetia.sss.search.RgSearch;
import beldetia.sss.search.SearchException;
import beldetia.sss.search.SearchHit;
import beldetia.sss.search.SimpleSearcher;
import beldetia.sss.search.SimpleSearcherFactory;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.Hashtable;

/**
 * Rgroup search class which builds a combined molecule for each combination of rgroup members
 * and searches them one after the other.
 */
public class RgSearchSimple implements RgSearcher {

  private RgSearchDescriptor descriptor;

  /**
   * Caches indexed by combination number: the built molecule, the member index chosen for each R
   * node, and the root atom IDs in root order. setTarget does not clear combinedMol, so molecules
   * built for one target are reused for the next.
   */
  Molecule[] combinedMol;
  int[][] molCombination; //[number of combinations][number of rgroup nodes on the molecule]
  int[][] rootMap;
  int rootAtomCount;
  /**
   * Last hit from the current combination; while non-null the searcher still holds that
   * combination as its query, so findNext asks it for more hits instead of setting a new query.
   */
  SearchHit combinedMolHit;
  int currentCombination;
  private SimpleSearcher molSearch;
  private RgSearch rgSearch;
  private Molecule target;
  private int[] excludedTargetAtoms;
  private String licenseEnvironment;

  public RgSearchSimple(String licenseEnvironment, RgSearch rgSearch, RgSearchDescriptor descriptor, Molecule target, int[] excludedTargetAtoms) {
    this.licenseEnvironment = licenseEnvironment;
    this.rgSearch = rgSearch;
    this.target = target;
    this.excludedTargetAtoms = excludedTargetAtoms;
    this.descriptor = descriptor;
    combinedMol = new Molecule[descriptor.combinations];
    molCombination = new int[descriptor.combinations][descriptor.rgnodes.size()];
    rootMap = new int[descriptor.combinations][];
    rootAtomCount = descriptor.root.getAtomCount();
    combinedMolHit = null;
    currentCombination = 0;

    // At least one R node is required; the check runs before initSearcher, so a failing
    // constructor never builds a searcher.
    if (descriptor.rgnodes.size() == 0) {
      throw new IllegalArgumentException("Rg molecule with only unused definitions is not supported by rgroup simple search.");
    }
    initSearcher();
  }

  @Override
  public void setTarget(Molecule target, int[] excludedTargetAtoms) {
    this.target = target;
    this.excludedTargetAtoms = excludedTargetAtoms;
    currentCombination = 0;
    combinedMolHit = null;
    initSearcher();
  }

  private void initSearcher() {
    molSearch = SimpleSearcherFactory.createAromatizedSearcher();
    molSearch.setSearchOptions(rgSearch.getSearchOptions());
    molSearch.setTarget(target, excludedTargetAtoms);
  }

  @Override
  public SearchHit findNext() throws SearchException {
    SearchHit hit = null;
    // The chained assignment below also sets combinedMolHit to null when a combination runs dry,
    // so the next pass sets a fresh query for the next index.
    while (hit == null && currentCombination < descriptor.combinations) {
      if (combinedMolHit == null) {
        if (combinedMol[currentCombination] == null) {
          calculateNextCombination();
          buildCombinedMolecule();
        }
        molSearch.setQuery(combinedMol[currentCombination]);
      }
      try {
        hit = combinedMolHit = molSearch.findNextHit();
      } catch (Exception e) {
        if (e instanceof SearchException) {
          throw (SearchException) e;
        }
        throw new RuntimeException(e);
      }
      if (hit != null) {
        convertHitToGroupHit(hit);
      } else {
        currentCombination++; //prepare for next combination attempt
      }
    }
    return hit;
  }


  /*
     Convert the hit from atom based to group based.
     */
  private void convertHitToGroupHit(SearchHit hit) {
    // Regroups by atom ID: root atoms keep their root IDs and mergeMols2 stamps every member atom
    // with its R atom's ID. For example, if root IDs are 1, 2, 3 with 3 the R node and a two-atom
    // member replaced it, group 3 collects the target atoms matched by both member atoms.
    int[] singleHitOld = hit.getSingleHit();
    int[][] groupHitOld = hit.getGroupHit();
    int[][] groupHitNew = new int[rootMap[currentCombination].length][];
    int[] singleHitNew = new int[rootMap[currentCombination].length];
    // Indexed by ID; slot 0 counts atoms without an ID and is never copied out, and IDs are
    // expected to run from 1 to the root atom count.
    int[] groupSize = new int[rootMap[currentCombination].length+1];

    for (int i = 0; i < rootMap[currentCombination].length; i++) {
      // getRealId returns the first combined atom carrying that ID, so an R node's single hit is
      // the match of one of its member atoms.
      singleHitNew[i] = singleHitOld[RgSearchUtil.getRealId(rootMap[currentCombination][i], combinedMol[currentCombination])];
    }

    for (int ai = 0; ai < singleHitOld.length; ai++) {
      groupSize[RgSearchUtil.getAtomID(combinedMol[currentCombination].getAtom(ai))] += groupHitOld[ai].length;
    }
    // Each group is allocated at its counted size, then its counter is reset so the fill pass can
    // reuse it as the write position.
    for (int i = 1; i <= groupHitNew.length; i++) {
      groupHitNew[i - 1] = new int[groupSize[i]];
      groupSize[i] = 0;
    }
    for (int ai = 0; ai < singleHitOld.length; ai++) {
      for (int i = 0; i < groupHitOld[ai].length; i++) {
        int cIndex = RgSearchUtil.getAtomID(combinedMol[currentCombination].getAtom(ai));
        groupHitNew[cIndex - 1][groupSize[cIndex]] = groupHitOld[ai][i];
        groupSize[cIndex]++;
      }
    }

    hit.setSingleHit(singleHitNew);
    hit.setGroupHit(groupHitNew);
  }

  /* Makes combined molecule from currentCombination */
  private void buildCombinedMolecule() {
    // rootMap reads IDs from this clone before any merge, so it records root atoms in the root's
    // own order.
    combinedMol[currentCombination] = descriptor.root.cloneMolecule();
    rootAtomCount = combinedMol[currentCombination].getAtomCount();

    rootMap[currentCombination] = new int[rootAtomCount];
    for (int i = 0; i < rootAtomCount; i++) {
      rootMap[currentCombination][i] = RgSearchUtil.getAtomID(combinedMol[currentCombination].getAtom(i));
    }

    Hashtable<MolAtom, Object[]> substParities = new Hashtable<MolAtom, Object[]>();
    Hashtable<Integer, int[]> rootParities = new Hashtable<Integer, int[]>();
    combinedMol[currentCombination].setDim(0);
    // Root parities are keyed by ID and taken before merging; substParities accumulates over all
    // members, and changeParityIfNeeded rechecks the whole molecule after every merge.
    RgSearchUtil.storeRootParities(combinedMol[currentCombination], rootParities);

    RgMember rgmember;
    int rgCount = descriptor.rgnodes.size();
    for (int i = 0; i < rgCount; i++) {
      RgNode rgnode = descriptor.rgnodes.get(i);
      // rgnode.group is 1-based; the member index comes from calculateNextCombination.
      rgmember = descriptor.rgroups[rgnode.group -1].members.get(molCombination[currentCombination][i]);
      // A clone is merged because mergeMols2 rewrites IDs on, and bonds into, the atoms it is
      // given.
      Molecule memberMol = rgmember.getMolecule().cloneMolecule();

      memberMol.setDim(0);
      RgSearchUtil.storeSubstParities(memberMol, substParities);

      RgSearchUtil.mergeMols2(combinedMol[currentCombination], rgnode.map, memberMol, rgmember.attIndex);

      RgSearchUtil.changeParityIfNeeded(combinedMol[currentCombination], rootParities, substParities);
    }
  }

  private void calculateNextCombination() {
    int combinationIndex = currentCombination;

    // Decodes the combination number in mixed radix, last node least significant: with member
    // counts 2 and 3 and index 4, node 1 gets 4 % 3 = 1, the index becomes 1, and node 0 gets 1 %
    // 2 = 1.
    for (int i = molCombination[currentCombination].length - 1; i >= 0; i--) {
      int nodeId = descriptor.rgnodes.get(i).group -1;
      int memberCount = descriptor.rgroups[nodeId].members.size();
      molCombination[currentCombination][i] = combinationIndex % memberCount;
      combinationIndex = combinationIndex / memberCount;
    }
  }


}
