/*
 * Static helpers for R-group searching, built around an integer atom ID kept as a query property
 * so the same atom can be found after cloning, fusing and removal change indices. autoMap numbers
 * atoms, getAtomID and getRealId translate between ID and index, and mergeMols2 splices a member
 * molecule in place of an R atom. storeRootParities and storeSubstParities record parities before
 * a merge, and changeParityIfNeeded flips them afterwards when neighbour order has changed. The
 * rest compare stereo flags, compare or collect hits, and scan molecules for particular atoms.
 */
package beldetia.sss.search.rg;

import beldetia.common.util.ArrayTools;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.StereoConstants;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMolecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class RgSearchUtil {

  public static final int MAX_COMBINATIONS_FOR_SIMPLE_CASE = 10;
  private static final String ID_PROP_NAME = "rgsearch_id";

  /**
   * Maps atoms to ascending numbers to be able to identify correspondent
   * atoms in data objects.
   */
  public static void autoMap(Molecule m) {
    int atomCount = m.getAtomCount();
    // IDs start at 1 because getAtomID reports 0 for an atom without one.
    for (int i = 0; i < atomCount; i++) {
      setAtomID(m.getAtom(i), i + 1);
    }
  }

  /**
   * Assigns ID for a container atom. ID is used to identify the same atom in different representations.
   *
   * @param atom atom to which ID is assigned
   * @param id   the assigned ID
   */
  public static void setAtomID(MolAtom atom, int id) {
    atom.setQProp(ID_PROP_NAME, id);
  }

  /**
   * Retrieves the ID of the given atom. ID is used to identify the same atom in different representations.
   *
   * @param atom atom
   * @return assigned ID or <code>0</code> if no ID is assigned
   */
  public static int getAtomID(MolAtom atom) {
    Object prop = atom.getQProp(ID_PROP_NAME);
    if (prop != null) {
      return (Integer) prop;
    } else {
      return 0;
    }
  }

  /**
   * Keeps only the TRANS (64), CIS (128) and CTUNSPEC (256) bits; true when exactly one of TRANS
   * and CIS is set, false when both or neither are.
   */
  public static boolean isRelevantCT(int x) {
    x = x  & StereoConstants.CTUMASK;
    if (((x & StereoConstants.CIS) > 0)
        || ((x & StereoConstants.TRANS) > 0)) {
      if ((x & (StereoConstants.CIS | StereoConstants.TRANS)) == (StereoConstants.CIS | StereoConstants.TRANS))
        return false;
      else
        return true;
    } else
      return false;
  }


  /**
   * Largest entry in row x of the connection table, or -1 when the row is empty.
   */
  public static int getHighestLigand(Molecule m, int x){
    int[] ligs = m.getCtab()[x];
    int max = -1;
    for (int i = 0; i < ligs.length; i++)
      if (ligs[i] > max)
        max = ligs[i];
    return max;
  }

  /**
   * True as soon as the graph union holds any atom with atomic number 1.
   */
  public static boolean hasExplicitH(Molecule m) {
    MoleculeGraph mol = m.getGraphUnion();
    int atomCount = mol.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      if (mol.getAtom(i).getAtno() == 1)
        return true;
    }
    return false;
  }

  /**
   * Scans nodes in list order and returns the first non-empty validHits entry of any node whose
   * idx is x; null when there is none.
   */
  public static int[] getHomologyRgrHit(ArrayList<RgNode> rgnodes, int x) {
    for (RgNode rn : rgnodes) {
      if (rn.idx == x) {
        for (int[] hit:rn.validHits)
          if (hit.length > 0)
            return hit;
      }
    }
    return null;
  }

  /**
   * Where parities are compared, 1 means the parity relation and sign relation agree and -1 that
   * they differ; for example qPar 1, tPar 2, qSign 1, tSign -1 gives false == false, so 1.
   */
  public static int compareChiralities(int qPar, int tPar, int qSign, int tSign, int queryAtomStereo, int targetAtomStereo, boolean exactMatch) {
    if (exactMatch) {
      // Exact mode compares parities only when both stereo values are 32 and the 4 bits of both
      // parities agree; otherwise it returns 2 for equal stereo values and 0 for different ones.
      if (queryAtomStereo == 32 && targetAtomStereo == 32 && (qPar & 4) == (tPar & 4)) {
        //  matching chirality
        return ((qPar == tPar) == (qSign == tSign)) ? 1 : -1;
      } else {
        return queryAtomStereo == targetAtomStereo ? 2 : 0;
      }
    } else {
      // Non-exact mode: query stereo 0 gives 1, 64 gives 2 or 0 by whether the target stereo is
      // non-zero, and any other value compares parities when the target is 32, else returns 1 or 0
      // by the query's 4 bit.
      switch (queryAtomStereo) {
        case 0: return 1;
        case 64: return targetAtomStereo != 0 ? 2 : 0;
        default: {
          if ((qPar & 4) != 0) {
            //  defined query atom chirality
            return targetAtomStereo == 32 ? ((qPar == tPar) == (qSign == tSign)) ? 1 : -1 : 1;
          } else {
            //  undefined query atom chirality
            return targetAtomStereo == 32 ? ((qPar == tPar) == (qSign == tSign)) ? 1 : -1 : 0;
          }
        }
      }
    }
  }

  public static void printHit(int[] hit) {
    StringBuffer sbHit = new StringBuffer();
    for (int j = 0; j < hit.length; j++) {
      sbHit.append(hit[j] + " ");
    }
    System.out.println(sbHit.toString());
  }

  /**
   * Lines are numbered from 1; null prints "No hits".
   */
  public static void printHits(int[][] hits) {
    if (hits == null) {
      System.out.println("No hits");
    } else {
      for (int i = 0; i < hits.length; i++) {
        System.out.print("Hit " + (i + 1) + ":  ");
        int[] hit = hits[i];
        printHit(hit);
      }
    }
  }

  /** Checks uniqueness of R nodes. */
  public static boolean rNodesAreUnique(RgMolecule mol) {
    HashSet<Integer> rNumbers = new HashSet<Integer>();
    Molecule root = mol.getRoot();
    int atomCount = root.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      MolAtom atom = root.getAtom(i);
      if (atom.getAtno() == 134) {
        int rNum = atom.getRgroup();
        // A repeated R number fails only when findRgroupIndex finds a definition for it; repeats
        // of numbers without a definition pass.
        if (!rNumbers.contains(rNum) || mol.findRgroupIndex(rNum) == -1) {
          rNumbers.add(rNum);
        } else {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Linear scan returning the lowest index with that ID, which matters after mergeMols2 since many
   * atoms then share one ID; -1 when none has it.
   */
  public static int getRealId(int mapId, Molecule m) {
    int atomCount = m.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      int map = RgSearchUtil.getAtomID(m.getAtom(i));
      if (map == mapId) {
        return i;
      }
    }
    return -1;
  }

  public static boolean isMatchingCT(int queryFlag, int targetFlag, boolean exactMatch) {
    queryFlag = queryFlag & StereoConstants.CTUMASK;
    // In exact mode the masked query flag must equal the unmasked target flag before the looser
    // rules are tried.
    if (exactMatch && queryFlag != targetFlag) {
      return false;
    }
    // A query with both CIS and TRANS set matches any target.
    if (((queryFlag & StereoConstants.CIS) > 0)
        && ((queryFlag & StereoConstants.TRANS) > 0))
      return true;
    if (((queryFlag & StereoConstants.CTUNSPEC) > 0)
        && (((targetFlag & 512) > 0) || !isRelevantCT(targetFlag)))
      return true;
    // The CTUNSPEC bit is removed from the query side before comparing with the masked target.
    if ((queryFlag & ~StereoConstants.CTUNSPEC) == (targetFlag & StereoConstants.CTUMASK))
      return true;
    return false;
  }


  /*
     * Merging 2 molecules.
     * The procedure attaches a substituent (or functional group) to an R atom,
     * at the same "edge on the R atom", as in the original molecule.
     * (this is complicated in case of substructures with more than 1 attachment points).
     */
  public static void mergeMols(Molecule root, int rootAtomMap, Molecule subst, int substAtoms[]) {

    // Subst atoms are fused first and the R atom is then located by ID, since indices in root may
    // have moved.
    root.fuse(subst);
    MolAtom ra = root.getAtom(RgSearchUtil.getRealId(rootAtomMap, root)); //the R atom in mol
    int edgeCount = ra.getBondCount();
    int substNum;

    // One attachment point when the second is -1 or repeats the first; priID then stays 0, so
    // ligand 0 bonds to substAtoms[0].
    if (substAtoms[1] == -1 || substAtoms[0] == substAtoms[1])
      substNum = 1;
    else
      substNum = 2;


    // With more than two bonds the method reports on stderr and returns with subst already fused
    // and the R atom still in place.
    if (edgeCount > 2) {
      System.err.println("Too many ligands on R-node: " + edgeCount);
      return;
    }

    int priID = 0; //idx of ligand of r atom
    int map;
    MolAtom atom;
    // The ligand with the smaller ID takes substAtoms[0]: ligand IDs 7 and 3 give priID 1, so the
    // ID 3 ligand bonds to substAtoms[0] and the ID 7 ligand to substAtoms[1], whatever the bond
    // order.
    if (substNum == 2) {
      int minMap = Integer.MAX_VALUE;
      for (int i = 0; i < 2; i++) {
        atom = ra.getLigand(i);
        map = RgSearchUtil.getAtomID(atom);
        if (map < minMap) {
          priID = i;
          minMap = map;
        }
      }
    }

    for (int i = 0; i < edgeCount; i++) {
      MolBond bond = ra.getBond(i);
      MolAtom ligand = ra.getLigand(i);
      int flags = bond.getFlags();
      int idx = 0;

      if (i == priID)
        idx = substAtoms[0];
      else
        idx = substAtoms[1];

      MolAtom newAtom = subst.getAtom(idx);

      // Here only attachment atoms that gain a bond take the R atom's ID; an unbonded R atom
      // passes it to the first attachment atom instead.
      RgSearchUtil.setAtomID(newAtom, RgSearchUtil.getAtomID(ra));
      // The new bond copies the flags of the bond it replaces.
      root.add(new MolBond(ligand, newAtom, flags));
    }
    if (edgeCount == 0)
      RgSearchUtil.setAtomID(subst.getAtom(substAtoms[0]), RgSearchUtil.getAtomID(ra));
    // The R atom goes last, after its bonds and ID have been read.
    root.removeAtom(ra);
  }




  /** Connects substituent at the specified attachment point with and edge replacing removed R atom, and removes the R atom. */
  public static void mergeMols2(Molecule root, int rootAtomMap, Molecule subst, int substAtoms[]) {

    root.fuse(subst);
    MolAtom ra = root.getAtom(RgSearchUtil.getRealId(rootAtomMap, root)); //the R atom in mol
    int edgeCount = ra.getBondCount();
    int substNum;

    if (substAtoms[1] == -1 || substAtoms[0] == substAtoms[1])
      substNum = 1;
    else
      substNum = 2;


    if (edgeCount > 2) {
      System.err.println("Too many ligands on R-node: " + edgeCount);
      return;
    }

    int priID = 0; //idx of ligand of r atom
    int map;
    MolAtom atom;
    if (substNum == 2) {
      int minMap = Integer.MAX_VALUE;
      for (int i = 0; i < 2; i++) {
        atom = ra.getLigand(i);
        map = RgSearchUtil.getAtomID(atom);
        if (map < minMap) {
          priID = i;
          minMap = map;
        }
      }
    }

    for (int i = 0; i < edgeCount; i++) {
      MolBond bond = ra.getBond(i);
      MolAtom ligand = ra.getLigand(i);
      int flags = bond.getFlags();
      int idx = 0;

      if (i == priID)
        idx = substAtoms[0];
      else
        idx = substAtoms[1];

      MolAtom newAtom = subst.getAtom(idx);

      root.add(new MolBond(ligand, newAtom, flags));
    }

    // Unlike mergeMols, every substituent atom takes the R atom's ID, which lets RgSearchSimple
    // gather all member atoms into the R node's group; the ID is read before the R atom is
    // removed.
    int atomID = getAtomID(ra);
    for (int atomIndex = subst.getAtomCount() - 1; atomIndex >= 0; atomIndex--) {
      setAtomID(subst.getAtom(atomIndex), atomID);
    }
    root.removeAtom(ra);
  }



  public static void removeRgroups(Molecule m) {
    int atomCount = m.getAtomCount();
    // Runs backwards so each removal shifts only atoms already checked.
    for (int i = atomCount - 1; i >= 0; i--) {
      MolAtom atom = m.getAtom(i);
      if (atom.getAtno() == 134) {
        m.removeAtom(i);
      }
    }
  }

  public static boolean haveCommonNumbers(int[] arr1, int[] arr2) {
    // Sorted copies, so the callers' arrays keep their order.
    int[] array1 =  arr1.clone();
    int[] array2 =  arr2.clone();

    Arrays.sort(array1);
    Arrays.sort(array2);

    int a = 0;
    int b = 0;
    while (a < array1.length && b < array2.length) {
      if (array1[a] < array2[b]) {
        ++a;
      } else if (array2[b] >= array1[a]) {
        return true;
      } else {
        ++b;
      }
    }
    return false;
  }

  public static int getRNodeLigandsCount(MolAtom atom) {
    // Counts neighbours with atomic number 134.
    int ligands = atom.getBondCount();
    int result = 0;
    for (int i = 0; i < ligands; i++) {
      MolAtom ligand = atom.getLigand(i);
      if (ligand.getAtno() == 134) {
        result++;
      }
    }
    return result;
  }

  /**
   * A hit is old when a stored entry has, for every group of hit, a group of equal length holding
   * all its elements in any order; {{2,1},{5}} matches stored {{5},{1,2}}. Only that direction is
   * checked, and an empty list makes every hit new.
   */
  public static boolean isNewHit(List<int[][]> list, int[][] hit) {
    for (int i = 0; i < list.size(); i++) {
      boolean exists = true;
      for (int j = 0; (exists && j < hit.length); j++) {
        boolean found = false;
        for (int k = 0; (!found && k < list.get(i).length); k++) {
          if (list.get(i)[k].length != hit[j].length) {
            continue;
          }
          found = true;
          for (int l = 0; l < hit[j].length; l++) {
            if (!ArrayTools.contains(list.get(i)[k], hit[j][l])) {
              found = false;
            }
          }
        }
        if (!found) {
          exists = false;
        }
      }
      if (exists) {
        return false;
      }
    }


    return true;
  }

  public static void addNewHit(Vector<int[]> list, int[][] hit) {
    // Flattens the groups in order, so {{1,2},{5}} is stored as {1,2,5} without group bounds.
    int sum = 0;
    for (int i = 0; i < hit.length; i++) {
        sum += hit[i].length;
    }

    int[] newItem = new int[sum];
    int index = 0;
    for (int i = 0; i < hit.length; i++) {
        for (int j = 0; j < hit[i].length; j++) {
            newItem[index++] = hit[i][j];
        }
    }
    list.add(newItem);

  }

  //stores the parity of the atoms in the root, keyed by atom ID,
  //with the IDs of the neighbours
  public static void storeRootParities(Molecule mol, Hashtable<Integer, int[]> parities) {
    // Each record is [parity, sign, four neighbour IDs], keyed by the centre's ID because indices
    // change during merging; hydrogen and implicit-H slots stay 0, and atoms with zero parity or
    // an undetermined sign are skipped.
    int atomCount = mol.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      int parity = mol.getLocalParity(i);
      if (parity != 0) {
        int[] parityInfo = new int[6];
        int[] neighbours = new int[4];
        int pSign = getParitySign(mol, i, neighbours);
        if (pSign!=0) {
          for (int y = 0; y < 4; y++) {
            if (neighbours[y] != Integer.MAX_VALUE) {
              parityInfo[y + 2] = RgSearchUtil.getAtomID(mol.getAtom(neighbours[y]));
            }
          }
          parityInfo[0] = parity;
          parityInfo[1] = pSign;
          int map = RgSearchUtil.getAtomID(mol.getAtom(i));
          parities.put(map, parityInfo);
        }
      }
    }
  }


  public static void storeSubstParities(Molecule mol, Hashtable<MolAtom, Object[]> parities) {
    // Same layout as storeRootParities, but centre and neighbours are atom objects, because
    // mergeMols2 gives all member atoms one shared ID; null slots mark hydrogens.
    int atomCount = mol.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      int parity = mol.getLocalParity(i);
      if (parity != 0) {
        Object[] parityInfo = new Object[6];
        int[] neighbours = new int[4];
        int pSign=getParitySign(mol, i, neighbours);
        if (pSign != 0) {
          for (int y = 0; y < 4; y++) {
            if (neighbours[y] != Integer.MAX_VALUE) {
              parityInfo[y+2] = mol.getAtom(neighbours[y]);
            }
          }
          parityInfo[0] = parity;
          parityInfo[1] = pSign;
          MolAtom center = mol.getAtom(i);
          parities.put(center, parityInfo);
        }
      }
    }
  }

  // returns the parity sign of the neighbour order, or 0 if it cannot be determined
  private static int getParitySign(Molecule mol, int index, int[] neighbours) {
    // Only centres with exactly four neighbours counting implicit H, and at most one implicit H,
    // qualify: three bonds plus one implicit H pass, two plus two return 0.
    MolAtom center = mol.getAtom(index);
    int impH = center.getImplicitHcount();
    int bondCount = center.getBondCount();
    if (impH + bondCount != 4 || impH > 1) {
      return 0;
    }
    int[] ligandIndices = new int[4];
    for (int y = 0; y < bondCount; y++) {
      MolAtom ligand = center.getLigand(y);
      int atno = ligand.getAtno();
      // Explicit hydrogens and the implicit-H slot become Integer.MAX_VALUE both in neighbours and
      // in the sign computation.
      if (atno == 1) { //hydrogen
        ligandIndices[y] = Integer.MAX_VALUE;
      } else {
        ligandIndices[y] = mol.indexOf(ligand);
      }
    }
    if (impH==1) {
      ligandIndices[3] = Integer.MAX_VALUE;
    }
    for (int y = 0; y < 4; y++) {
      neighbours[y] = ligandIndices[y];
    }
    return MolAtom.paritySign(ligandIndices[0], ligandIndices[1], ligandIndices[2], ligandIndices[3]);
  }

  public static void changeParityIfNeeded(Molecule mol, Hashtable<Integer, int[]> rootParities, Hashtable<MolAtom, Object[]> substParities) {
    int sign;
    int parity;
    int[] idx = null;
    int[] rp;
    Object[] sp;
    int atomCount = mol.getAtomCount();
    // Each atom is looked up first by ID among root records, then by identity among member
    // records, and its stored neighbours are turned into indices in the merged molecule.
    for (int i = 0; i < atomCount; i++) {
      MolAtom atom = mol.getAtom(i);

      int map = RgSearchUtil.getAtomID(atom);
      idx = null;
      rp = rootParities.get(map);
      sign = 0;
      parity = 0;

      if (rp != null) {
        parity = rp[0];
        sign = rp[1];
        idx = new int[4];
        for (int y = 0; y < 4; y++) {
          // A stored 0 marks a hydrogen or an atom without an ID and maps back to
          // Integer.MAX_VALUE, as in getParitySign.
          if (rp[y + 2] != 0) {
            idx[y] = RgSearchUtil.getRealId(rp[y + 2], mol);
          } else {
            idx[y] = Integer.MAX_VALUE;
          }
        }
      }
      else {
        sp = substParities.get(atom);
        if (sp != null) {
          idx = new int[4];
          parity = (Integer) sp[0];
          sign = (Integer) sp[1];
          for (int y = 0; y < 4; y++) {
            MolAtom a = (MolAtom)sp[y + 2];
            if (a != null) {
              idx[y] = mol.indexOf(a);
            } else {
              idx[y] = Integer.MAX_VALUE;
            }
          }
        }
      }

      if (idx != null) {
        int ps = MolAtom.paritySign(idx[0], idx[1], idx[2], idx[3]);
        int p = mol.getLocalParity(i);
        // Flips parity when the sign relation and parity relation disagree: stored parity 1, sign
        // 1, new sign -1, local parity still 1 gives false != true, so parity becomes 2; values
        // other than 1 and 2 are left as they are.
        if ((ps == sign) != (p == parity)) {
          if (p == 1) {
            mol.setParity(i, 2);
          } else if (p == 2) {
            mol.setParity(i, 1);
          }
        }
      }
    }
  }

  public static int getHBondCount(Molecule mol) {
    int result = 0;
    int atomCount = mol.getAtomCount();
    for (int i = 0; i < atomCount; i++) {
      MolAtom atom = mol.getAtom(i);
      if (atom.getAtno() == 1) { // hydrogen
        // A hydrogen with two bonds counts twice.
        result += atom.getBondCount();
      }
    }
    return result;
  }

  public static boolean getBit(int num, int index) {
    // For example getBit(5, 2) is true and getBit(5, 1) is false.
    int mask = 1 << index;
    return (num & mask) > 0;
  }


  //checks whether any rgroup member contains R atoms
  public static boolean containsNestedRgroup(RgMolecule rgMol) {
    // Stops at the first member in which containsRgroup finds an atom with atomic number 134.
    int rgCount = rgMol.getRgroupCount();
    for (int rgIdx = 0; rgIdx < rgCount; rgIdx++) {
      int memberCount = rgMol.getRgroupMemberCount(rgIdx);
      for (int memberIdx = 0; memberIdx < memberCount; memberIdx++) {
        Molecule memberMol = rgMol.getRgroupMember(rgIdx, memberIdx);
        if (containsRgroup(memberMol)) {
          return true;
        }
      }
    }

    return false;
  }


  private static boolean containsRgroup(Molecule mol) {
    int atomCount = mol.getAtomCount();
    for (int atomIndex = 0; atomIndex < atomCount; atomIndex++) {
      if (mol.getAtom(atomIndex).getAtno() == 134) {
        return true;
      }
    }
    return false;
  }


}
