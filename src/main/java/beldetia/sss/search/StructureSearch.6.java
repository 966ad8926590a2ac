package beldetia.sss.search;

import beldetia.core.calculations.RingClassifier;
import beldetia.marvin.modules.smarts.SimpleNode;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;

/**
 * Structure search between a query and a target molecule, holding the
 * per-atom data arrays used to compare query atoms with target atoms.
 */
class StructureSearch extends Search {

  /** atom types at search indices */
  int[] matom;
  /** flag if query molecule has query atom list */
  boolean hasQueryProperty = false;

  /** sss, field of molecules atoms */
  MolAtom atoms[];
  /** atom indices in atoms array, at Search index -> atom index, -1 if not
        found */
  int atomIdxInAtomsArray[];
  /** atomIdxInAtomsArray length */
  int atomIdxInAtomsArrayLength = -1;

//-----------------------------------------------------------------------------

  /** SSS lst, which stores in a 1D list the query atom lists */
  private int lst[];
  /** SSS lstcnt, number of query atom list consist element */
  private int lstcnt[];
  /** SSS lstidx, start index in lst field */
  private int lstidx[];
  /** hydrogen count of one atom */
  int[] hcount;

  /** molecule structural CONNECTIVITY properties */
  int[] connection;
  /** connection length, valid not null only if it has prop*/
  protected int connectionLength = -1;
  /** atom explicit connection */
  int[] explConnection;
  /** explicit connection length, valid not null only if it has prop*/
  protected int explConnectionLength = -1;
  /** molecule structural VALENCE property */
  int[] valence;
  /** valence length, valid not null only if it has prop*/
  int valenceLength = -1;
  /** molecule structural HYDROGEN property */
  int[] hydrogen;
  /** hydrogen length, valid not null only if it has prop*/
  int hydrogenLength = -1;
  /** hydrogen count relation, = or >, 61 or 62 */
  int[] hydrogenGreaterRelation;
  /** molecule IMPLICIT HYDROGEN property */
  int[] implH;
  /** implH length, valid not null only if it has prop*/
  private int implHLength = -1;
  /** molecule structural AROMATIC feature*/
  int[] aromatic;
  /** aromatic length, valid not null only if it has prop*/
  private int aromaticLength = -1;
  /** molecule structural RING_COUNT property */
  int[] ringCount;
  /** ringCount length, valid not null only if it has prop*/
  private int ringCountLength = -1;
  /** molecule structural SMALLEST_RING_SIZE property */
  int[] smallestRingSize;
  /** smallestRingSize length, valid not null only if it has prop*/
  private int smallestRingSizeLength = -1;
  /** molecule structural SUBST_COUNT property */
  protected int[] substCount;
  /** substCount length, valid not null only if it has prop*/
  protected int substCountLength = -1;
  /** molecule structural RING_BOND_COUNT property ring bond count */
  int[] ringBondCount;
  /** ringBondCount length, valid not null only if it has prop*/
  private int ringBondCountLength = -1;
  /** molecule unsaturated flag, If true there is at least on molAtom that has Query property "u" */
  protected boolean hasUnSaturatedFlag = false;
  //------------------------------------------------------------------------

  /** It stores the query's search data. */
  protected StructureSearch sub;
  /** It stores the source molecule. */
  protected Molecule molecule;
  /** If set, all atom properties of the query and the target atom have to
   *  match exactly; otherwise an unset query property matches any value.
   *  Applies to atom properties only. */
  protected boolean optIsExactQueryAtomMatching = false;

  /** SMARTS atom trees, not null only if exists atomTree */
  public SimpleNode[] smartsAtomTrees = null;

  InitializationIndicator targetInit = new InitializationIndicator();

  RingClassifier targetRingClassifier = null;

  /** lone pair count */
  private int[] lPCount;

  private boolean hasLP;

  /**
   * Compares the type of a query atom with the type of a target atom.
   *
   * @param queryAtom query atom index
   * @param targetAtom target atom index
   * @return true if the atom types are compatible
   */
  protected boolean compareAtomTypes(int queryAtom, int targetAtom) {
    // Compares a query atom (read through sub) with a target atom (read from this object), both
    // given as search indices. With exact matching both sides must carry the same type, list
    // content and query string; otherwise unset query features act as wildcards.
    int l;
    if (optIsExactQueryAtomMatching) {
      if (sub.matom[queryAtom] != matom[targetAtom]) {
        return false;
      }
      switch (sub.matom[queryAtom]) {
        case 128:
        case 129:
          if (sub.lstcnt[queryAtom] != lstcnt[targetAtom]) {
            return false;
          }
          for (l=0; l < sub.lstcnt[queryAtom]; l++) {
            int m;
            for (m=0; m < lstcnt[targetAtom]; m++) {
              // The inner loop compares the query list entry with the target atom type, not with
              // the target's own list, so the test does not depend on m.
              if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
                break;
              }
            }
            // The loop stops early only when a query list entry equals the target atom type; any
            // such hit makes the exact list comparison fail.
            if (m != lstcnt[targetAtom]) {
              return false;
            }
          }
          break;
        case 134:
          if (sub.atoms[sub.atomIdxInAtomsArray[queryAtom]].getRgroup() !=
              atoms[atomIdxInAtomsArray[targetAtom]].getRgroup()) {
            return false;
          }
          break;
        case 136:
          if (!isPseudoMatching(queryAtom, targetAtom)) {
            return false;
          }
          break;
        default:
          break;
      }
      int queryAtomsIndex = sub.atomIdxInAtomsArray[queryAtom];
      // Search index -1 in atomIdxInAtomsArray means there is no MolAtom (an implicit hydrogen),
      // so it has no query string and counts as null.
      String qs = queryAtomsIndex != -1?
                  sub.atoms[queryAtomsIndex].getQueryString() :
                  null;
      int targetAtomsIndex = atomIdxInAtomsArray[targetAtom];
      String ts = targetAtomsIndex != -1?
                  atoms[targetAtomsIndex].getQueryString() :
                  null;
      // Two atoms without a query string match; a query string only matches an equal target
      // string.
      if (qs == null) {
        return ts == null;
      }
      return qs.equals(ts);
    }
    switch (sub.matom[queryAtom]) {
      case 128:
        for (l=0; l < sub.lstcnt[queryAtom]; l++) {
          if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
            break;
          }
        }
        // The loop ran to the end without a hit, so the target type is not in the query's atom
        // list.
        if (l == sub.lstcnt[queryAtom]) {
          return false;
        }
        break;
      case 129:
        for (l=0; l < sub.lstcnt[queryAtom]; l++) {
          if (sub.lst[sub.lstidx[queryAtom] + l] == matom[targetAtom]) {
            return false;
          }
        }
        // A negated list that does not name hydrogen would still accept H; a plain H target is
        // accepted only if the query atom can match hydrogen.
        if (isPlainH(targetAtom) && !sub.canMatchToH(queryAtom, true)) {
          return false;
        }
        break;
      case 132:
        // Type 132 behaves like 131 except that a carbon target is rejected; the missing break
        // lets it fall through into the 131 checks.
        if (matom[targetAtom] == 6) { // carbon does not match
          return false;
        }
        // no break
      case 131:
        // When "A" is listed for exact special atom matching, the query matches only a target of
        // the same type 131.
        if (isExactPseudoMatchingNeeded("A")) {
          return matom[targetAtom] == 131;
        }
        if (matom[targetAtom] != 1) { //is not hydrogen
          return true;
        }
        if (isPlainH(targetAtom)) {
          return sub.canMatchToH(queryAtom, true);
        }
        // A non-plain hydrogen target is accepted only for Daylight-format queries or when the
        // query SMARTS names hydrogen itself.
        if (! (MoleculePropertiesUtil.isDaylightFormat(getQuery().getInputFormat()) ||
               sub.hasHReferenceInSMARTS(queryAtom))) {
          return false;
        }
        break;
      case 133: {
        // "*" atoms match only "*" atoms if requested by the options
        String starMatch = searchOptions.getExactSpecialAtomMatching();
        if (starMatch != null && starMatch.contains("*")) {
          return matom[targetAtom] == 133;
        }
        return true;
      }
      case 134:
        // Undefined R-atom option: 0 accepts any target, 1 needs a target of type 134; any other
        // value falls through and accepts.
        switch (searchOptions.getUndefinedRAtom()) {
          case 0:
            return true;
          case 1:
            if (matom[targetAtom] != 134) {
              return false;
            }
            break;
        }
        break;
      case 136:
        if (!isSpecialPseudoMatching(queryAtom, targetAtom)) {
          return false;
        }
        break;
      case 138:
        return true;
      default:
        if (sub.matom[queryAtom] != matom[targetAtom]) {
          return false;
        }
    }
    return true;
  }

  /** examining if the query atom or its simple or complex query group
   * can match with hydrogen
   *
   * @param queryAtom query atom index
   * @param toPlainH true if the hydrogen to match is a plain hydrogen
   * @return true if the query atom can match hydrogen
   */
  private final boolean canMatchToH(int queryAtom, boolean toPlainH) {
    // Type 129 falls through into the 131 test for Daylight input, so "!#6" does not match a plain
    // hydrogen there. This runs on the query object, so matom, lst and molecule are the query's
    // own data.
    int idx;
    switch (matom[queryAtom]) {
      case 1:
      case 133:
      case 134:
      case 138:
        return true;
      case 128:
        idx = lstidx[queryAtom];
        for (int i=0; i < lstcnt[queryAtom]; i++) {
          if (lst[idx + i] == 1) {
            return true;
          }
        }
        return false;
      case 129:
        idx = lstidx[queryAtom];
        for (int i=0; i < lstcnt[queryAtom]; i++) {
          if (lst[idx + i] == 1) {
            return false;
          }
        }
        if (!MoleculePropertiesUtil.isDaylightFormat(molecule.getInputFormat())) {
          return true; // eg ![C,N]
        }
        // !#6 do not match plain hydrogen in case of daylight
        // Eg.: cc[$([!#6]),$([#6])]cc
      case 131:
        // Without an explicit H reference in the SMARTS, a plain H is never matched. A non-plain H
        // is matched only when the target is in Daylight format.
        if (!hasHReferenceInSMARTS(queryAtom) &&
            (toPlainH ||
             !MoleculePropertiesUtil.isDaylightFormat(getTarget().getInputFormat()))) {
          return false;
        }
        return true;
      case 136:
        int atomIdx = atomIdxInAtomsArray[queryAtom];
        if (atomIdx == -1) {
          return false;
        }
        int qPseudoIdx = getSpecialPseudoIndex(atomIdx);
        // Only these special pseudo indices can stand for hydrogen; a -1 atom index (implicit H)
        // cannot be a pseudo atom.
        return qPseudoIdx == 0 || qPseudoIdx == 1 ||
            qPseudoIdx == 21 || qPseudoIdx == 19 ||
            qPseudoIdx == 23;
    }
    return false;
  }

  /**
   * Checks whether the SMARTS query string of the atom refers to hydrogen
   * when all hydrogens are needed in the target.
   * @param queryAtom query atom index
   * @return true if query H declaration is in own SMARTS
   */
  private boolean hasHReferenceInSMARTS(int queryAtom) {
    // Only checked when the query has SMARTS trees and the target was initialized with all
    // hydrogens. The string test looks for an atomic number 1 or a bracketed H.
    if (smartsAtomTrees != null && smartsAtomTrees[queryAtom] != null &&
        targetInit.isAllHydrogensNeeded) {
      String querystr = atoms[atomIdxInAtomsArray[queryAtom]].getQueryString();
      return querystr.indexOf("#1") != -1 || querystr.indexOf("[H") != -1;
    }
    return false;
  }

  /**
   * it compares if in Alias property of the two atom pseudo are exactly equal.
   * A non-pseudo query atom matches any target atom; a pseudo query atom
   * matches only a pseudo target atom with the same alias (ignoring case).
   */
  protected boolean isPseudoMatching(int queryAtom, int targetAtom) {
    // Only the query side decides whether alias comparison applies; a pseudo query never matches a
    // non-pseudo or implicit-H target.
    int qmi = sub.atomIdxInAtomsArray[queryAtom];
    boolean isQNotPseudo = !sub.isPseudo(qmi);
    if (isQNotPseudo) {
      return true;
    }
    int tmi = atomIdxInAtomsArray[targetAtom];
    if (!isPseudo(tmi)) {
      return false;
    }
    final String qAliasstr = sub.atoms[qmi].getAliasstr();
    final String tAliasstr = atoms[tmi].getAliasstr();
    if (!qAliasstr.equalsIgnoreCase(tAliasstr)) {
      return false;
    }
    return true;
  }

  /**
   * Matches a special pseudo query atom by its class index; exact matching by alias applies when
   * the options list that alias. Index 0 accepts everything, and -1 means an unknown alias, which
   * needs equal aliases on both sides.
   */
  protected boolean isSpecialPseudoMatching(int queryAtom, int targetAtom) {
    int qmi = sub.atomIdxInAtomsArray[queryAtom];
    boolean isQNotPseudo = !sub.isPseudo(qmi);
    if (isQNotPseudo) {
      // Callers reach this only for pseudo query atoms; with assertions off, a non-pseudo query is
      // still accepted.
      assert false;
      return true;
    }
    String qAlias = sub.atoms[qmi].getAliasstr().toUpperCase();
    if (isExactPseudoMatchingNeeded(qAlias)) {
      return isPseudoMatching(queryAtom, targetAtom);
    }

    int qPseudoIdx = getSpecialPseudoIndex(qAlias);
    int tmi = atomIdxInAtomsArray[targetAtom];
    boolean isTNotPseudo = !isPseudo(tmi);
    if (qPseudoIdx == 0) {
      return true;
    }
    //query is a special pseudo atom, target is an atom
    if (isTNotPseudo) {
      int targetAtomType = this.matom[targetAtom];
      return areCompatiblePseudoAndSpecific(qPseudoIdx, targetAtomType);
    } else {
      String tAlias = atoms[tmi].getAliasstr().toUpperCase();
      int tPseudoIdx = getSpecialPseudoIndex(tAlias);
      // Two pseudo atoms match when their aliases map to the same class index. For two unknown
      // aliases (-1) the upper-case aliases must be equal.
      if (qPseudoIdx == tPseudoIdx) {
        if (qPseudoIdx == -1) {
          return tAlias.equals(qAlias);
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Atom type 134 (R-atom) is accepted by every class. Types above 109 are not elements and are
   * rejected.
   */
  static boolean areCompatiblePseudoAndSpecific(int pseudoIdx, int atomType) {
    if (atomType == 134) {
      return true;
    }
    if (atomType > 109) { // not an element
      return false;
    }
    switch (pseudoIdx) {
      case 19:
        return atomType != 6;
      // Class 21 accepts H and then falls through to the metal test of class 20. Class 23 accepts
      // H and falls through to 22, which rejects type 85 and then takes the halogen test of 17.
      case 21:
        if (atomType == 1) {
          return true;
        }
      case 20:
        if (PeriodicSystem.isMetal(atomType)) {
          return true;
        }
        return false;
      case 23:
        if (atomType == 1) {
          return true;
        }
      case 22:
        if (atomType == 85) {
          return false;
        }
      case 17:
        if (PeriodicSystem.getColumn(atomType) == 17) { // halogens
          return true;
        }
        return false;
      case 0:
        return true;
      case -1:
        return false;
      // other indices below 19 stand for a periodic table column
      default:
        // For example, index 16 accepts any element in periodic column 16.
        if (pseudoIdx < 19 && pseudoIdx == PeriodicSystem.getColumn(atomType)) {
              return true;
        }
    }
    return false;
  }

  /**
   * Check if strongly conforms to options
   * @param alias Pseudo alias name to check
   * @return true if the alias is listed for exact special atom matching
   */
  boolean isExactPseudoMatchingNeeded(String alias) {
    // The option is a comma separated alias list compared without case, e.g. "A,*" makes both "a"
    // and "*" exact.
    String specialMatch = searchOptions.getExactSpecialAtomMatching();
    if (specialMatch != null && specialMatch.length() > 0) {
      String[] list = specialMatch.split(",");
      for (int i=0; i < list.length; i++) {
        if (alias.equalsIgnoreCase(list[i])) {
          return true;
        }
      }
    }
    return false;
  }

  /** Decides whether the atom is a pseudo atom.
   * @param atomIndex index of molAtom in molecule atoms array, -1 is a valid
   *        atom index -> meaning it is an implicit hydrogen
   * @return true if target is an atom and it is a pseudo, false otherwise
   */
  boolean isPseudo(int atomIndex) {
    // -1 is an implicit hydrogen and is never pseudo; null entries are also treated as non-pseudo.
    return atomIndex != -1 && atoms[atomIndex] != null && atoms[atomIndex].isPseudo();
  }

  /**
   * it compares if two atoms are both aromatic or both aliphatic
   */
  protected boolean compareAromaticity(int queryAtom, int targetAtom) {
    // A missing aromatic array reads as 0. Bits 5 and 6 (0x60) hold extra flags that must agree
    // only in exact mode; they are masked out before the comparison.
    int aroQ = 0, aroT = 0;
    if (sub.aromaticLength > 0) {
      aroQ = sub.aromatic[queryAtom];
    }
    if (aromaticLength > 0) {
      aroT = aromatic[targetAtom];
    }
    if (optIsExactQueryAtomMatching) {
      int aroQQ = aroQ >> 5;
      int aroQT = aroT >> 5;
      if (aroQQ != aroQT) {
        return false;
      }
    }
    aroQ &= ~0x60;
    aroT &= ~0x60;
    // A query value of 0 is unset and a target value of 3 accepts any query. For example, aroQ 1
    // against aroT 2 fails, while aroQ 0 always passes.
    return aroQ != 0 && aroT != 3 ? aroQ == aroT : true;
  }

  /**
   * It compares atom if there is no difference in structural property
   * Note: this method contain only atom related logic.
   */
  protected boolean compareAtomQueryProperties(int queryAtom, int targetAtom)
      throws SearchException {
    if (!compareValence(queryAtom, targetAtom)) {
      return false;
    }

    if (optIsExactQueryAtomMatching) {
      /* a missing property counts as -1 on both sides */
      int conQ = -1, conT = -1;
      if (sub.connectionLength > 0) {
        conQ = sub.connection[queryAtom];
      }
      if (connectionLength > 0) {
        conT = connection[targetAtom];
      }
      if (conQ != conT) {
        return false;
      }
      int rcoQ = -1, rcoT = -1;
      if (sub.ringCountLength > 0) {
        rcoQ = sub.ringCount[queryAtom];
      }
      if (ringCountLength > 0) {
        rcoT = ringCount[targetAtom];
      }
      if (rcoQ != rcoT) {
        return false;
      }
      int srsQ = -1, srsT = -1;
      if (sub.smallestRingSizeLength > 0) {
        srsQ = sub.smallestRingSize[queryAtom];
      }
      if (smallestRingSizeLength > 0) {
        srsT = smallestRingSize[targetAtom];
      }
      if (srsQ != srsT) {
        return false;
      }

      // Relation defaults to 61 (equal), so a missing hydrogen property still needs the same count
      // and relation on both sides.
      int hydQ = -1, hydT = -1, hydQR = 61, hydTR = 61;
      if (sub.hydrogenLength > 0) {
        hydQ = sub.hydrogen[queryAtom];
        hydQR = sub.hydrogenGreaterRelation[queryAtom];
      }
      if (hydrogenLength > 0) {
        hydT = hydrogen[targetAtom];
        hydTR = hydrogenGreaterRelation[targetAtom];
      }
      if (hydQR != hydTR || hydQ != hydT) {
        return false;
      }

      int implHQ = -1, implHT = -1;
      if (sub.implHLength > 0) {
        implHQ = sub.implH[queryAtom];
      }
      if (implHLength > 0) {
        implHT = implH[targetAtom];
      }
      if (implHQ != implHT) {
        return false;
      }
      int explCQ = -1, explCT = -1;
      if (sub.explConnectionLength > 0) {
        explCQ = sub.explConnection[queryAtom];
      }
      if (explConnectionLength > 0) {
        explCT = explConnection[targetAtom];
      }
      if (explCQ != explCT) {
        return false;
      }

      if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
        return false;
      }

      int rbQ = -1, rbT = -1;
      if (sub.ringBondCountLength > 0) {
        rbQ = ( (StructureSearch) sub).ringBondCount[queryAtom];
      }
      if (ringBondCountLength > 0) {
        rbT = ringBondCount[targetAtom];
      }
      if (rbQ != rbT) {
        return false;
      }
      int uQ = -1, uT = -1;
      if (sub.hasUnSaturatedFlag) {
        if (sub.atomIdxInAtomsArray[queryAtom] >= 0) {
          MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
          uQ = atom.getQPropAsInt("u");
        }
      }
      if (hasUnSaturatedFlag) {
        if (atomIdxInAtomsArray[targetAtom] >= 0) {
          MolAtom atom = atoms[atomIdxInAtomsArray[targetAtom]];
          uT = atom.getQPropAsInt("u");
        }
      }
      if (uQ != uT) {
        return false;
      }
      if (sub.hasLP || hasLP) {
        int qLPCount = sub.hasLP ? sub.lPCount[queryAtom] : 0;
        int tLPCount = hasLP ? lPCount[targetAtom] : 0;
        // A count of 0 may just mean it was never extracted, so it is read again from the molecule
        // before the atoms are rejected.
        if (qLPCount != tLPCount) {
          //lone pair value may not be extracted properly from input
          if (qLPCount == 0) {
            //do again extraction
            int mqa = sub.atomIdxInAtomsArray[queryAtom];
            if (mqa >= 0) {
              qLPCount = sub.molecule.getLonePairCount(mqa);
            }
          }
          if (tLPCount == 0) {
            //do again extraction
            int mta = atomIdxInAtomsArray[targetAtom];
            if (mta >= 0) {
              tLPCount = molecule.getLonePairCount(mta);
            }
          }
          if (qLPCount != tLPCount) {
            return false;
          }
        }
      }
      return true;
    } else { // NOT ExactAtomMatching
      if (sub.hasQueryProperty) {
        if (sub.connectionLength > 0) {
          if (!isConnectionOK(queryAtom, targetAtom)) {
            return false;
          }
        }
        if (sub.explConnectionLength > 0) {
          if (!isExplConnectionCountOk(queryAtom, targetAtom)) {
            return false;
          }
        }
        if (sub.hydrogenLength > 0) {
          if (!isHydrogenOK(queryAtom, targetAtom)) {
            return false;
          }
        }
        // The implicit H count is read live from the target MolAtom. A target without a MolAtom
        // (implicit H) counts as 0.
        if (sub.implHLength > 0 && sub.implH[queryAtom] != -1) {
          int implHT = 0;
          int atomidx = atomIdxInAtomsArray[targetAtom];
          if (atomidx >= 0) {
            MolAtom atom = atoms[atomidx];
            implHT = atom.getImplicitHcount();
          }
          if (implHT != sub.implH[queryAtom]) {
            return false;
          }
        }
        if (sub.smallestRingSizeLength > 0) {

          if (!isSmallestRingSizeOk(queryAtom, targetAtom)) {
            return false;
          }
        }
        if (sub.ringCountLength > 0) {
          if (sub.ringCount[queryAtom] != -1) {
            // Ring count 256 means "any ring atom" and 0 means "not in a ring", both tested with
            // the target ring classifier. An implicit-H target skips both tests.
            if (sub.ringCount[queryAtom] == 256) {
              if (atomIdxInAtomsArray[targetAtom] >= 0) {
                if (!targetRingClassifier.isRingAtom(atomIdxInAtomsArray[
                    targetAtom])) {
                  return false;
                }
              }
            } else if (sub.ringCount[queryAtom] == 0) {
              if (atomIdxInAtomsArray[targetAtom] >= 0) {
                if (targetRingClassifier.isRingAtom(atomIdxInAtomsArray[
                    targetAtom])) {
                  return false;
                }
              }
            } else {
              if (!isRingCountOk(queryAtom, targetAtom)) {
                return false;
              }
            }
          }
        }
        if (!isSubstCountOK(queryAtom, targetAtom, -1)) {
          return false;
        }

        if (sub.ringBondCountLength > 0) {
          if (!isRingBondCountOk(queryAtom, targetAtom)) {
            return false;
          }
        }
        if (sub.hasUnSaturatedFlag) {
          if (sub.atomIdxInAtomsArray[queryAtom] >= 0) {
            MolAtom atom = sub.atoms[sub.atomIdxInAtomsArray[queryAtom]];
            int uQ = atom.getQPropAsInt("u");
            if (uQ == 1) {
              if (!isUnsaturatedAtom(targetAtom)) {
                return false;
              }
            }
          }
        }
        //Only if exists atom tree prop on the query
        if (sub.smartsAtomTrees != null &&
            sub.atomIdxInAtomsArray[queryAtom] != -1 &&
            sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]] != null) {
          SimpleNode node = sub.smartsAtomTrees[sub.atomIdxInAtomsArray[queryAtom]];
          return SmartsAtomMatcher.evaluateSmartsAtomTree(sub, node, queryAtom, this,
              targetAtom);
        }
        // Outside exact mode the target needs at least as many lone pairs as the query. This reads
        // the target lPCount without checking hasLP.
        if (sub.hasLP && sub.lPCount[queryAtom] > lPCount[targetAtom]) {
          return false;
        }
      } // END if hasQueryProperty
      return true;
    }
  }

  /**
   * In exact mode, values that differ are compared again using MolAtom valences. An atom without a
   * MolAtom (implicit H) counts as valence 1.
   */
  boolean compareValence(int queryAtom, int targetAtom) {
    if (optIsExactQueryAtomMatching) {
      int valQ = -1, valT = -1;
      if (sub.hasValenceData()) {
        valQ = sub.valence[queryAtom];
      }
      if (hasValenceData()) {
        valT = valence[targetAtom];
      }
      if (valQ != valT) {
          MolAtom qAtom = sub.getAtom(queryAtom);
          
          if (qAtom != null) {
              valQ = qAtom.getValence();
          } else {
              valQ = 1;
          }
          
          MolAtom tAtom = getAtom(targetAtom);
          
          if (tAtom != null) {
              valT = tAtom.getValence();
          } else {
              valT = 1;
          }
          
          if (valQ != valT) {
              return false;
          }
      }
    } // end exact matching mode
    else {
      /* valence check is skipped when the query valence is not set (-1) */
      if (searchOptions.isValenceMatching() && sub.hasValenceData() &&
          sub.valence[queryAtom] != -1 &&
          valence[targetAtom] != sub.valence[queryAtom]) {
        return false;
      }
    }
    return true;
  }

  /**
   *
   * @return true if has valence data
   */
  boolean hasValenceData() {
    return valenceLength > 0;
  }

  protected boolean isConnectionOK(int queryAtom, int targetAtom) {
    return sub.connection[queryAtom] == -1 ||
        connection[targetAtom] == sub.connection[queryAtom];
  }

  /** Checks the hydrogen count of the target atom against the query
      hydrogen count and its relation (61: equal, 62: at least).
        @return TRUE if valid*/
  protected boolean isHydrogenOK(int queryAtom, int targetAtom) {
    // A hydrogen value of -1 means unset. Relation 61 needs an equal count and 62 needs at least
    // that many; any other relation fails.
    return sub.hydrogen[queryAtom] == -1 ||
        (sub.hydrogenGreaterRelation[queryAtom] == 61 &&
         hcount[targetAtom] == sub.hydrogen[queryAtom]) ||
        (sub.hydrogenGreaterRelation[queryAtom] == 62 &&
         hcount[targetAtom] >= sub.hydrogen[queryAtom]);
  }

  /** Compares the ring bond count of the query atom with the target atom */
  protected boolean isRingBondCountOk(int queryAtom, int targetAtom) {
    if ( ( (StructureSearch) sub).ringBondCount[queryAtom] == -1) {
      return true;
    }
    int actRbQ = ( (StructureSearch) sub).ringBondCount[queryAtom];
    int actRbT = ringBondCount[targetAtom];
    // values from 1000 on require an exact count
    if (actRbQ >= 1000) {
      actRbQ -= 1000;
      return actRbQ == actRbT;
    }
    if (actRbQ > 4) {
      actRbQ = 4;
    }
    return (actRbQ == 4 && actRbT >= 4) || actRbQ == actRbT;
  }

  /**
   * Substitution count matching
   * @param qInd query atom index
   * @param tInd target atom index, if -1 tSubstCount is used
   * @param tSubstCount target atom substitution count, used if tInd is -1
   * @return true if atom substitution counts match
   */
  protected boolean isSubstCountOK(int qInd, int tInd, int tSubstCount) {
    // Pass tInd -1 to test a precomputed target count given in tSubstCount.
    if (optIsExactQueryAtomMatching) {
      int qSubstCount = -1;
      if (sub.substCountLength > 0) {
        qSubstCount = sub.substCount[qInd];
      }
      if (substCountLength > 0 && tInd != -1) {
        tSubstCount = substCount[tInd];
      }
      if (qSubstCount != tSubstCount) {
        return false;
      }
    } else {
      if (sub.substCountLength > 0 && sub.substCount[qInd] != -1) {
        tSubstCount =
            tInd != -1 ? substCount[tInd] : tSubstCount;
        // Range encoding is 1000000 + max*1000 + canBeH. For example, 1003001 accepts 2 or 3
        // substituents.
        if (sub.substCount[qInd] >= 1000000) {
          // encoded range: maximum count and how many of them may be hydrogen
          int value = sub.substCount[qInd] -
              1000000;
          int qSubst = value / 1000;
          int qCanBeH = value % 1000;
          if (tSubstCount > qSubst) {
            return false;
          }
          if (tSubstCount < qSubst - qCanBeH) {
            return false;
          }
        } else {
           int qSubst = sub.substCount[qInd];
           // A query value of 6 means 6 or more, so larger target counts are capped before the
           // equality test.
           if (qSubst == 6 && tSubstCount > 6) {
             tSubstCount = 6;
           }
           if (qSubst != tSubstCount) {
             return false;
           }
        }
      }
    }
    return true;
  }

  protected boolean isExplConnectionCountOk(int queryAtom, int targetAtom) {
    return sub.explConnection[queryAtom] == -1 ||
        sub.explConnection[queryAtom] == explConnection[targetAtom];
  }

  /** returns the number of bonds explicitly added to the molecule.
      It is independent of the number of hydrogen calculated by the algorithm
        @return int */
  int getExplicitBondCount(int targetAtom) {
    int edgeCount;
    int atomsIdx = atomIdxInAtomsArray[targetAtom];
    if (atomsIdx < 0) {
      edgeCount = 0; // hydrogen (not found in atomIdxInAtomsArray)
    } else {
      edgeCount = atoms[atomsIdx].getBondCount();
    }
    return edgeCount;
  }

  /**
   * It gets MolAtom from sss stored atoms of molecule
   * @param atom search atom index
   * @return the atom, or null if it has none
   */
  private MolAtom getAtom(int atom) {
    // Indices at or beyond the mapped length, or mapped to -1, have no MolAtom and return null.
    if (atom < atomIdxInAtomsArrayLength) {
      int atomsIdx = atomIdxInAtomsArray[atom];
      if (atomsIdx != -1) {
        return atoms[atomsIdx];
      }
    }
    return null; //implicit hydrogen
  }

  /** Checks whether the target atom has a double, triple or aromatic bond.
   *  Used for query atoms with unsaturated flag = 1.
   */
  protected boolean isUnsaturatedAtom(int targetAtom) {
    // Only explicit atoms are tested. Bond types 2, 3 and 4 count as unsaturated, so an implicit H
    // is never unsaturated.
    if (atomIdxInAtomsArray[targetAtom] >= 0) {
      MolAtom atom = atoms[atomIdxInAtomsArray[targetAtom]];
      int bondCount = atom.getBondCount();
      for (int i = 0; i < bondCount; i++) {
        int type = atom.getBond(i).getType();
        if (type == 2 || type == 3 || type == 4) { // double, triple, aromatic
          return true;
        }
      }
    }
    return false;
  }
}
