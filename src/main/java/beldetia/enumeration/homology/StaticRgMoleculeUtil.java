package beldetia.enumeration.homology;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

/**
 * Utility class for handling static RgMolecules.
 */
public class StaticRgMoleculeUtil {

  private RgMolecule rgMolecule = null;
  private int[][] memberIndexes = null;
  private IntVector[] parentIndexes = null;

  public StaticRgMoleculeUtil(RgMolecule molecule) {
    rgMolecule = molecule;
    fillMemberIndexes();
    fillParentIndexes();
  }

  /**
   * Members of all R-groups follow the root atoms in the union graph, in R-group then member
   * order; for example a root of 10 atoms and members of 3 and 4 atoms start at 10 and 13.
   */
  private void fillMemberIndexes() {
    memberIndexes = new int[rgMolecule.getRgroupCount()][];
    int offset = rgMolecule.getRoot().getAtomCount();
    for (int i = 0, n = rgMolecule.getRgroupCount(); i < n; i++) {
      int rgroupCount = rgMolecule.getRgroupMemberCount(i);
      memberIndexes[i] = new int[rgroupCount];
      for (int j = 0; j < rgroupCount; j++) {
        memberIndexes[i][j] = offset;
        offset += rgMolecule.getRgroupMember(i, j).getAtomCount();
      }
    }
  }

  int[][] getMemberIndexes() {
    // A shallow clone: the inner arrays are still shared with this object.
    return memberIndexes.clone();
  }

  public int getMemberIndex(int rgroupIndex, int memberIndex) {
    return memberIndexes[rgroupIndex][memberIndex];
  }

  private void fillParentIndexes() {
    // Runs only once, from the constructor; the null check keeps a second call from rebuilding the
    // lists.
    if (parentIndexes != null) {
      return;
    }
    MoleculeGraph unionGraph = rgMolecule.getGraphUnion();
    int atomCount = unionGraph.getAtomCount();
    parentIndexes = new IntVector[atomCount];
    for (int i = 0; i < parentIndexes.length; ++i) {
      parentIndexes[i] = new IntVector();
    }
    int rgroup;

    for (int parentIndex = 0; parentIndex < atomCount; parentIndex++) {
      MolAtom atom = unionGraph.getAtom(parentIndex);
      // Atomic number 134 marks an R-atom here; every other atom is skipped.
      if (!(atom.getAtno() == 134)) {
        // only R-atoms are parents of R-group members
        continue;
      }
      rgroup = atom.getRgroup();
      int rgroupIndex = rgMolecule.findRgroupIndex(rgroup);
      // An R-atom whose label has no defined R-group, or an R-group without members, gets no members.
      if (rgroupIndex == -1 || rgMolecule.getRgroupMemberCount(rgroupIndex) == 0) {
        continue;
      }

      int counterIndex = getMemberIndex(rgroupIndex, 0);
      int rgroupCount = rgMolecule.getRgroupMemberCount(rgroupIndex);
      int lastRgroupCounterIndex = getMemberIndex(rgroupIndex, rgroupCount - 1);
      MoleculeGraph lastMember = rgMolecule.getRgroupMember(rgroupIndex,
                                                           rgroupCount - 1);
      int lastMemberAtomCount = lastMember.getAtomCount();
      // Members of one R-group are contiguous, so the range runs from the first atom of member 0
      // to the last atom of the last member.
      int lastMemberEndIndex = lastRgroupCounterIndex + lastMemberAtomCount - 1;

      for (int memberIndex = counterIndex; memberIndex <= lastMemberEndIndex; memberIndex++) {
        // An R-group referenced by several R-atoms gives each of its member atoms several parents.
        parentIndexes[memberIndex].add(parentIndex);
      }
    }
  }

  /**
   * Returns the indexes of the R-atoms in the graph union whose R-group
   * contains the given member atom.
   *
   * @param atomIndex The index of a member atom in the graph union.
   * @return The parent atom indexes.
   */
  public IntVector getParentIndexes(int atomIndex) {
    // already calculated at constructor time
    return parentIndexes[atomIndex];
  }
}
