/*
 * Checks whether an atom's bonds, charge, radicals and hydrogens form an acceptable valence, sets
 * the atom's valence-error flag, and can rewrite its implicit hydrogen count and charge. The
 * public check method counts the atom's bonds, adds the bonds implied by attachment points, and
 * then tries special cases and the element's oxidation states in turn. Its finally block always
 * writes the derived hydrogen count and charge back. Separate private checkers for noble gases,
 * halogens and the oxygen, nitrogen, carbon, boron and alkali families sort the atom into a
 * hybridisation state from counts of bond types, record results in an AtomClass holder, and fall
 * back to an oxidation-state match. All methods read the static tables, which are indexed by
 * atomic number.
 */
package beldetia.calculations;

import beldetia.common.util.IntVector;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValenceCheck {
  /**
   * Hydride oxidation state per atomic number (139 slots): the negative value from negOxOf where
   * one exists, otherwise 0, with explicit positive overrides set in the static block.
   */
  private static final int[] OX_STATE_IN_HYDRIDE = new int[139];
  /**
   * Sign multiplier (+1 or -1) per atomic number, used as the hydrogen correction for a +1 charge
   * in the hydride formulas; +1 only for the elements listed in the static block.
   */
  private static final int[] Q_AMINE_LIKE_BEHAVIOR = new int[139];
  /**
   * Sign multiplier per atomic number for the hydride formula at charge -1; +1 only for B, Al and
   * Ga, otherwise -1.
   */
  private static final int[] Q_BORANE_LIKE_BEHAVIOR = new int[139];
  /**
   * Second positive oxidation state that may carry one hydrogen; -1000 marks elements without one,
   * a value no real oxidation state matches.
   */
  private static final int[] ANOTHER_OX_STATE_IN_HYDRIDE = new int[139];

  static {
    //prepare auxiliary tables used by the oxidation state checks
    for (int i = 0; i < 139; i++) {
      if (MolAtom.negOxOf(i) < 0) {
	OX_STATE_IN_HYDRIDE[i] = MolAtom.negOxOf(i);
      }
      Q_AMINE_LIKE_BEHAVIOR[i] = -1;
      Q_BORANE_LIKE_BEHAVIOR[i] = -1;
      ANOTHER_OX_STATE_IN_HYDRIDE[i] = -1000;
    }
    // Group 15 to 17 elements whose cation gains hydrogens; with +1 here, N+ with one single bond
    // gets 6 - 2 + 2 = 6 electrons, so 3 H.
    Q_AMINE_LIKE_BEHAVIOR[7] = 1;
    Q_AMINE_LIKE_BEHAVIOR[8] = 1;
    Q_AMINE_LIKE_BEHAVIOR[9] = 1;
    Q_AMINE_LIKE_BEHAVIOR[15] = 1;
    Q_AMINE_LIKE_BEHAVIOR[16] = 1;
    Q_AMINE_LIKE_BEHAVIOR[17] = 1;
    Q_AMINE_LIKE_BEHAVIOR[33] = 1;
    Q_AMINE_LIKE_BEHAVIOR[34] = 1;
    Q_AMINE_LIKE_BEHAVIOR[35] = 1;
    Q_AMINE_LIKE_BEHAVIOR[52] = 1;
    Q_AMINE_LIKE_BEHAVIOR[53] = 1;
    Q_AMINE_LIKE_BEHAVIOR[84] = 1;
    Q_AMINE_LIKE_BEHAVIOR[85] = 1;
    Q_BORANE_LIKE_BEHAVIOR[5] = 1;
    Q_BORANE_LIKE_BEHAVIOR[13] = 1;
    Q_BORANE_LIKE_BEHAVIOR[31] = 1;

    // These overrides take effect only when the atom is neutral, has no implicit hydrogens and its
    // bonds leave exactly one hydrogen.
    ANOTHER_OX_STATE_IN_HYDRIDE[15] = 5;
    ANOTHER_OX_STATE_IN_HYDRIDE[16] = 6;
    ANOTHER_OX_STATE_IN_HYDRIDE[39] = 5;
    ANOTHER_OX_STATE_IN_HYDRIDE[51] = 5;
    ANOTHER_OX_STATE_IN_HYDRIDE[82] = 4;
    ANOTHER_OX_STATE_IN_HYDRIDE[83] = 5;

    // Set after the loop so these positive states replace any value taken from negOxOf.
    OX_STATE_IN_HYDRIDE[5] = 3;
    OX_STATE_IN_HYDRIDE[14] = 4;
    OX_STATE_IN_HYDRIDE[32] = 4;
    OX_STATE_IN_HYDRIDE[84] = 2;
  }

  /**
   * Validates one atom and derives its implicit hydrogen count (newHcount) and charge; every
   * return, including the early ones, passes through the finally block, which stores both values.
   */
  public static void check(MolAtom atom) {
    atom.setFlags(atom.getFlags() | 0x4000);
    int hcount = atom.getNonQueryImplicitHcount();
    int newHcount = 0;
    // When the charge is fixed it is kept; otherwise it is rebuilt below from the bonding pattern.
    boolean chargeFixed = (atom.getFlags() & 0x10000) != 0;
    int charge = atom.getCharge();
    int origCharge = charge;
    int atno = atom.getAtno();
    int bondcnt = atom.getBondCount();
    int twicebondsum = atom.twicesumbonds(true, false);
    int aromBondCnt = 0;

    int connAtomCount = 0;
    if (atno == 137 || atno == 133) {
      newHcount = 0;
    }

    int acount = 0; //non-single bonds of a nitrogen to atoms with atomic number 131
    // Counts neighbours, aromatic bonds and the nitrogen pattern, ignoring bonds of type 9 and
    // bonds to atoms with atomic number 130.
    for (int i = 0; i < bondcnt; ++i) {
      MolBond b = atom.getBond(i);
      int tp = b.getType();
      int at = b.getOtherAtom(atom).getAtno();
      if (at != 130 && tp != 9) {
	connAtomCount++;
	if (tp == 4) {
	  aromBondCnt++;
	}
	if (at == 131 && tp != 1 && atom.getAtno() == 7) {
	  acount++;
	}
      }
    }

    if (!chargeFixed && aromBondCnt <= 0) { //charge is recalculated from scratch
      charge = 0;
    }

    int rneg = 0;
    if (atno == 7 || atno == 15) {
      rneg = atom.getRelativeNegativity();
    }
    int valence = atom.getValenceProp();
    // An explicit valence of 4 on an N or P whose charge is not fixed is read as a +1 cation.
    if (valence == 4 && (atno == 7 || atno == 15) && !chargeFixed) {
      charge = 1;
    }

    try {
      // Each open attachment point counts as one more single bond. Example: attach 3 gives r = 2;
      // if one bond already leaves the parent Sgroup, r = 1, adding one neighbour and 2 to
      // twicebondsum.
      int attach = atom.getAttach();
      if (attach != 0) {
	int r = 1;
	if (attach == 3) { //both attachment points
	  r = 2;
	}
	// A negative remainder means the atom's bonds out of the parent Sgroup already exceed its
	// attachment points.
	r -= getAttachSumBondOrders(atom);
	if (r < 0) {
	  atom.setValenceError(true);
	  return;
	} else {
	  connAtomCount += r;
	  twicebondsum += 2 * r;
	}
      }
      // qpropCheck runs before the chemistry rules; if it sets the 0x8000 flag, the flags it
      // leaves are final.
      atom.qpropCheck();
      if ((atom.getFlags() & 0x8000) != 0) {
	return;
      } else {
	// Query bonds and atomic numbers outside 1..109 are accepted unchanged.
	if (atom.hasQueryBonds() || atno >= 110 || atno < 1) {
	  charge = origCharge;
	  atom.setValenceError(false);
	  return;
	}
      }

      // Starts from an error; each accepted pattern below clears it before returning, so any path
      // that matches nothing keeps it set.
      atom.setValenceError(true);
      int rad = atom.getRadicalCount();
      int bessd_e = twicebondsum + rad; //bonding electrons plus radical electrons
      int z = atom.getAtno();
      int val_bonds = bessd_e;
      int chg = atom.getCharge();
      // For elements up to neon, 9 bonding plus radical electrons is an odd count that no rule
      // accepts.
      if (z <= 10 && bessd_e == 9) {
	return;
      }
      if (z == 7) { //nitrogen with unusual electron counts
	if (val_bonds > 10) {
	  return;
	}
	// Nitrogen with 10 or 8 electrons is rejected if anionic. With 10 it fails only at four bonds,
	// no acount bonds and rneg -1. With 8 it fails only with two radicals of radical type 10.
	if (val_bonds == 10 || val_bonds == 8) {
	  if (chg < 0) {
	    return;
	  }
	  if (val_bonds == 10) {
	    if (bondcnt == 4
		&& acount == 0
		&& rneg == -1) {
	      return;
	    }
	  } else if (val_bonds == 8 && rad == 2
		  && atom.getRadical() == 10) {
	    return;
	  }
	} else if (val_bonds == 7 && chg < 0) {
	  return;
	}
      }
      // An explicit valence fixes the hydrogen count directly. Example: valence 3 with one single
      // bond gives (6 - 2) / 2 = 2 H; a negative result becomes 0.
      if (valence > 0 && aromBondCnt == 0) {
	newHcount = (2 * valence - twicebondsum) / 2;
	newHcount = newHcount < 0 ? 0 : newHcount;
	atom.setValenceError(false);
	return;
      } else if (PeriodicSystem.isTransitionMetal(atno)
	  || PeriodicSystem.isActinideMetal(atno) 
	  || PeriodicSystem.isLanthanideMetal(atno)) { 
	atom.setValenceError(false);
	return;
      } else {
	// From here on, radical electrons count as bonding electrons in twicebondsum.
	rad = atom.getRadicalCount();
	twicebondsum += 2 * rad;
      }
      // Noble gases and zero-valence elements other than C, N and H are valid only as bare,
      // neutral atoms.
      if ((atno != 6) && (atno != 7) && (atno != 1) //noble gases and zero valence elements
	  && (PeriodicSystem.isNobleGas(atom.getAtno()) || valence == 0)) {
	if (connAtomCount == 0 && charge == 0 && twicebondsum == 0) {
	  atom.setValenceError(false);
	}
	return;
      } else if (valence == 0 && connAtomCount == 0 && charge == 0 && twicebondsum == 0) {
	atom.setValenceError(false);
	return;
      } else if (atno == 1) { //hydrogen
	// Without a fixed charge, an unbonded hydrogen is taken as H+ and a bonded one as neutral.
	if (!chargeFixed) {
	  charge = connAtomCount == 0 ? 1 : 0;
	}
	if ((charge == 0 && connAtomCount == 1 && twicebondsum == 2)
	    || ((charge == 1 || charge == -1) && connAtomCount == 0 && twicebondsum == 0)) {
	  atom.setValenceError(false);
	}
	return;
      } else if (((atno == 7 || atno == 15 || atno == 5) && charge == 0 || atno == 6 && (charge == 1 || charge == -1)) //two aromatic bonds
	  && (hcount == 1 || hcount == 0) && (twicebondsum == 4 || (hcount == 0) && (twicebondsum == 6)) && (aromBondCnt == 2) && (valence == -1 || valence == 3)) { 
	if (hcount == 1) {
	  newHcount = 1;
	}
	atom.setValenceError(false);
	return;
      } else if ((atno == 15 || atno == 33 || atno == 51 || atno == 83) //pentavalent P, As, Sb, Bi
	  && aromBondCnt == 0 && ((hcount * 2 + 2 * charge + twicebondsum) == 10)
	  && (valence == -1 || valence == 5)) { 
	newHcount = hcount;
	atom.setValenceError(false);
	return;
      } else if (((connAtomCount) > 4) && (z <= 9) 
	  || (z == 6) && ((twicebondsum - 2 * rad) > 8)) {
	atom.setValenceError(true);
	return;
      }

      int z_pi_num, z1;
      // Tries the element's oxidation states in table order; the first one that fits decides the
      // hydrogen count.
      for (int oxIter = 0; oxIter < MolAtom.numoxstatesOf(z); ++oxIter) {
	int ox = MolAtom.oxstateOf(z, oxIter);
	// A negative valence means no explicit valence, so every oxidation state is tried; otherwise
	// only states equal to ±(valence - charge) are tried.
	if ((valence < 0) || (valence - charge == ox) //explicit valence 
	    || (valence - charge == -ox)) { //explicit valence
	  if (ox < 0) { //negative ox
	    // Negative state: the atom needs -2*ox electrons. Example: N at -3 needs 6; three single
	    // bonds and no charge fit exactly.
	    z_pi_num = -2 * ox;
	    if (z_pi_num == (twicebondsum - 2 * charge)) {
	      atom.setValenceError(false);
	      return;
	    }
	    // Missing electrons become hydrogens. At charge +1 the amine table adds ±2; any other
	    // charge subtracts 2*|charge|. Example: N- with one single bond gives 6 - 2 - 2 = 2, so 1
	    // H.
	    z1 = z_pi_num - twicebondsum
		+ (charge == 1 
		? Q_AMINE_LIKE_BEHAVIOR[z] * 2 * charge
		: 2 * (charge > 0 ? -charge : charge));
	    if (z1 > 0) {
	      newHcount = z1 / 2;
	      atom.setValenceError(false);
	      return;
	    } else if (((z == 7) || (z == 15)) &&
		(twicebondsum + 2 * ox) == 2 && !chargeFixed 
		&& rneg <= 0 
		&& aromBondCnt == 0) {
	      charge = 1;
	      atom.setValenceError(false);
	      return;
	    }
	  } else { //positive ox
	    // Positive state: accepted when twicebondsum plus twice the charge equals 2*ox, and the
	    // atom has zero or two aromatic bonds.
	    z_pi_num = 2 * ox;
	    if (z_pi_num == (twicebondsum + 2 * charge) 
		&& (aromBondCnt == 0 || aromBondCnt == 2 
		|| (z == 16 && ox == 4 && aromBondCnt == 2))) {
	      atom.setValenceError(false);
	      return;
	    } else if (ox != OX_STATE_IN_HYDRIDE[z] && hcount <= 0) {
	      if (ox == ANOTHER_OX_STATE_IN_HYDRIDE[z] && charge == 0) {
		z1 = 2 * ox - twicebondsum;
		if (z1 == 2) {
		  newHcount = z1 / 2;
		  atom.setValenceError(false);
		  return;
		}
	      }
	    } else { // hydride-forming elements 
	      // Hydride branch, reached when ox is the hydride state or the atom already has
	      // hydrogens. Example: B at 3 with charge -1 and no bonds gives 6 + 2 = 8, so 4 H.
	      switch (charge) {
		case -1:
		  z1 = 2 * ox - twicebondsum + Q_BORANE_LIKE_BEHAVIOR[z] * 2; //borane-like behaviour
		  break;
		case 1:
		  z1 = 2 * ox - twicebondsum + Q_AMINE_LIKE_BEHAVIOR[z] * 2; //amine-like behaviour
		  break;
		default:
		  z1 = 2 * ox - twicebondsum + 2 * (charge > 0 ? -charge : charge); //general hydride
		  break;
	      }
	      if (z1 >= 0) {
		newHcount = z1 / 2;
		atom.setValenceError(false);
		return;
	      }
	    }
	  }
	}
      }

      //two aromatic bonds on O, S, Se, N, P or charged C
      if (aromBondCnt == 2 && (z == 8 || z == 16 || z == 34 
	  || z == 7 || z == 15 
	  || (z == 6 && (charge == -1 || charge == 1)))) { 
	// The first oxidation state in the element's table is the one used for the aromatic case.
	int aromox = MolAtom.oxstateOf(z, 0);
	if (-2 * aromox != (twicebondsum - 2 * charge)) {
	  return;
	} else {
	  // The preceding equality makes this expression evaluate to 0, so an accepted aromatic atom
	  // ends with no implicit hydrogens.
	  newHcount = (-2 * aromox - twicebondsum + 2 * charge) / 2;
	  newHcount = newHcount < 0 ? 0 : newHcount;
	  atom.setValenceError(false);
	  return;
	}
      }
    } finally {
      // Runs after every return and can override an earlier acceptance: neutral N with 8 electrons
      // and more than two neighbours, or N- with 6, is marked as an error.
      if (//nitrogen with too many bonding electrons for its charge
	  atno == 7 
	  && ((twicebondsum == 8) && (connAtomCount > 2) && (charge == 0) 
	  || (charge == -1 && twicebondsum == 6))) {
	atom.setValenceError(true);
      }

      // A path that never set newHcount leaves it at 0, so a nonzero implicit count is reset to 0
      // here.
      if (newHcount != hcount) {
	atom.setImplicitHcount(newHcount);
      }

      // Stores a rebuilt charge; for a charge that was not fixed, the 0x10000 bit stays cleared.
      if (charge != origCharge) {
	atom.setCharge(charge);
	if (!chargeFixed) {
	  atom.setFlags(atom.getFlags() & (~0x10000));
	}
      }
    }
  }

  /**
   * Sums bond orders of bonds leaving the atom's attach parent Sgroup, counting types 1 to 3 as
   * their order and any other type as 1; with no parent Sgroup the sum is 0.
   */
  private static int getAttachSumBondOrders(MolAtom atom) {
    int s = 0;
    Sgroup sg = atom.getAttachParentSgroup();
    if (sg != null) {
      for (int i = 0; i < atom.getBondCount(); ++i) {
	MolBond b = atom.getBond(i);
	if (!sg.hasAtom(b.getOtherAtom(atom))) {
	  int type = b.getType();
	  s += type > 0 && type <= 3 ? type : 1;
	}
      }
    }
    return s;
  }

  /**
   * Bond-geometry class used by the family checkers; NONE sends the atom to the oxidation-state
   * match, and INVALID falls to the error default.
   */
  static enum HybridisationState {
    NONE, SP, SP2, SP3, SP3D, SP3D2, INVALID;
  }

  /**
   * Runs the atom's own qpropCheck and reports the error flag it leaves.
   */
  private static boolean qpropCheck(MolAtom atom) {
    atom.qpropCheck();
    if (atom.hasValenceError()) {
      return true;
    }
    return false;
  }

  /**
   * Holds an atom with the charge and implicit hydrogen count derived by the family checkers; both
   * results start at 0 and are overwritten only by accepting branches.
   */
  private static class AtomClass {
    protected MolAtom ma;
    protected int calculatedImplicitHCount = 0;
    protected int calculatedCharge = 0;
    protected final boolean chargeSet;

    public AtomClass(MolAtom ma, boolean chargeSet) {
      this.ma = ma;
      this.chargeSet = chargeSet;

    }
  }

  /**
   * Accepts bare neutral noble gases up to argon. From krypton on, a neutral atom with no radicals
   * passes with exactly two bonding pairs; xenon also passes with any even number of pairs (for
   * example four single bonds, 8 electrons, 4 pairs).
   */
  private static void checkNobleGas(AtomClass ac) {
    MolAtom ma = ac.ma;
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    int atno = ma.getAtno();
    if (atno <= 18 && ((charge < 0 ? -charge : charge) + radicalCount + sbe == 0)) {
      //helium, neon, and argon		
      ma.setValenceError(false);
      return;
    } else if (radicalCount == 0 && charge == 0) {
      if (atno >= 36) {
	int sbp = sbe / 2; //bonding electron pairs
	if (sbp == 2) {
	  ma.setValenceError(false);
	  return;
	} else if ((atno == 54) && (sbp % 2 == 0)) { //xenon
	  ma.setValenceError(false);
	  return;
        }
      }
      ma.setValenceError(true);
    } else {
      ma.setValenceError(true);
    }
  }

  /**
   * Two formulas are applied in order, and the second overrides the first when it matches. First,
   * 1 + charge - bonds - radicals gives the H count (Cl with one bond gives 0; free Cl- gives 0).
   * Second, 3, 5 or 7 bonding pairs, adjusted by charge and radicals, mark a hypervalent halogen
   * with no H.
   */
  private static void checkHalogen(AtomClass ac) {
    MolAtom ma = ac.ma;
    ma.setValenceError(true);
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    int bonds[] = getBonds(ma);

    int sumAbsBondAndHydrogen = 1 + charge - ma.getRealBondCount() - radicalCount;
    if (sumAbsBondAndHydrogen >= 0) {
      ma.setValenceError(false);
      ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
      ac.calculatedCharge = charge;
    }

    sumAbsBondAndHydrogen = sbe / 2 - charge + radicalCount; //bonding electron pairs
    if (sumAbsBondAndHydrogen == 3) {
      ma.setValenceError(false);
      ac.calculatedImplicitHCount = 0;
      ac.calculatedCharge = 0;
    }
    if (sumAbsBondAndHydrogen == 5) {
      ma.setValenceError(false);
      ac.calculatedImplicitHCount = 0;
      ac.calculatedCharge = 0;
    }
    if (sumAbsBondAndHydrogen == 7) {
      ma.setValenceError(false);
      ac.calculatedImplicitHCount = 0;
      ac.calculatedCharge = 0;
    }
  }

  // ************** oxigen family functions **********************************************

  private static void checkOxigenFamily(AtomClass ac) {
    // Sorts the atom into a hybridisation state, then derives hydrogens with a state-specific
    // formula; sp atoms are always rejected.
    MolAtom ma = ac.ma;
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    int bonds[] = getBonds(ma);

    HybridisationState hs = getOxigenFamilyHybridisationState(ma, sbe, bonds);

    //checking if it fits any bondings
    int sumAbsBondAndHydrogen;
    int vbNumber = ma.getRealBondCount(); //valence bond numbers 
    switch (hs) {
      case SP:
	ma.setValenceError(true);
	return;
      case SP2:
	// One double bond: O+ gets 2 - bonds H (1 H with one bond). A neutral atom passes only with 4
	// electrons and no radicals; a charge other than 0 or +1 fails at once.
	if (bonds[2] == 1) { //one double bond
	  if (charge == 1) {
	    ac.calculatedImplicitHCount = 1 - vbNumber + 1;
	  } else if (charge != 0) {
	    ma.setValenceError(true);
	    return;
	  }
	  if (!(radicalCount != 0 || (sbe != 4 && charge == 0))) {
	    ma.setValenceError(false);
	    return;
	  } else if (sbe == 4 || charge != 0) {
	    ma.setValenceError(true);
	    return;
	  }
	} else if (vbNumber == 2
	    && (sbe == 6 || sbe == 4)) {
	      // Two bonds with 4 or 6 electrons are accepted only when neutral, with no hydrogens.
	      if (charge != 0) {
		ma.setValenceError(true);
		return;
	      }
	      ac.calculatedImplicitHCount = 0;
	      ac.calculatedCharge = 0;
	      ma.setValenceError(false);
	      return;
	  }
	ma.setValenceError(true);
	return;
      case SP3:
	// Divalent rule: 2 + charge - bonds - radicals. Example: O with one single bond gives 1 H.
	// Sulfur and heavier atoms may then use a four-pair rule.
	sumAbsBondAndHydrogen = 2 + charge - vbNumber - radicalCount;
	if (sumAbsBondAndHydrogen >= 0) {
	  ma.setValenceError(false);
	  ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	  ac.calculatedCharge = charge;
	  return;
	} else if (ma.getAtno() >= 16) {
	  sumAbsBondAndHydrogen = 4 - (sbe / 2) + charge - radicalCount; //bonding electron pairs
	  if (sumAbsBondAndHydrogen >= 0) {
	    ma.setValenceError(false);
	    ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	    ac.calculatedCharge = charge;
	    return;
	  }
	}
	ma.setValenceError(true);
	return;
      case SP3D:
      case SP3D2:
	// Expanded valence allows six pairs. Example: six single bonds (12 electrons) give 0 H; a
	// negative result falls into the oxidation-state check.
	sumAbsBondAndHydrogen = 6 - (sbe / 2) + charge - radicalCount; //bonding electron pairs
	if (sumAbsBondAndHydrogen >= 0) {
	  ma.setValenceError(false);
	  ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	  ac.calculatedCharge = charge;
	  return;
	}
	// falls through to the oxidation state check
      case NONE:
	ma.setValenceError(checkOxStates(ac, ma, charge, radicalCount));
	return;
      default:
	return;
    }
  }

  /**
   * Starts from the carbon-family state. For S and heavier, one double plus two single bonds
   * counts as SP3, and four single bonds with 8 electrons counts as SP3D.
   */
  private static HybridisationState getOxigenFamilyHybridisationState(MolAtom atom,
      int sbe, int bonds[]) {
    HybridisationState hs = getCarbonFamilyHybridisationState(atom, sbe, bonds);
    if (atom.getAtno() >= 16 /*sulphur*/) {
      if (hs.equals(HybridisationState.SP2)
	  && (bonds[2] == 1
	  && bonds[1] == 2)) {
	hs = HybridisationState.SP3;
      }
      if (bonds[1] == 4 //4 single bonds and
	  && sbe == 8) { //8 bonding electrons
	hs = HybridisationState.SP3D;
      }
    }
    return hs;
  }

  // ************** Nitrogen family functions **********************************************

  private static void checkNitrogenFamily(AtomClass ac) {
    // Derives hydrogens and accepts or rejects per hybridisation state; atoms with two aromatic
    // bonds are passed to the ring-based aromatic check.
    MolAtom ma = ac.ma;
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    int bonds[] = getBonds(ma);

    HybridisationState hs = getNitrogenFamilyHybridisationState(ma, sbe, bonds);

    int sumAbsBondAndHydrogen;
    int vbNumber = ma.getRealBondCount();
    switch (hs) {
      case SP3D:
	// Five-bond-pair rule for up to 10 electrons. Example: neutral P with four single bonds gives
	// 5 - 4 = 1 H.
	if (sbe <= 10) {
	  sumAbsBondAndHydrogen = 5 - sbe / 2 - radicalCount + charge;
	  if (sumAbsBondAndHydrogen >= 0 && sumAbsBondAndHydrogen < 6) {
	    ac.calculatedCharge = charge;
	    ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	    ma.setValenceError(false);
	    return;
	  }
	}
	ma.setValenceError(true);
	return;
      case SP3D2:
	// Six-coordinate state is accepted only at 14 electrons, neutral and without radicals.
	if (sbe == 2 * 7 && radicalCount == 0 && charge == 0) {
	  ma.setValenceError(false);
	  return;
	}
	ma.setValenceError(true);
	return;
      case NONE:
	ma.setValenceError(checkOxStates(ac, ma, charge, radicalCount));
	return;
      case SP3:
	// Trivalent rule: 3 + charge - radicals - bonds. Example: neutral N with one bond gives 2 H.
	sumAbsBondAndHydrogen = 3 + charge - radicalCount - vbNumber;
	if (sumAbsBondAndHydrogen < 0) {
	  ma.setValenceError(true);
	  return;
	}
	ma.setValenceError(false);
	ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	ac.calculatedCharge = charge;
	return;
      case SP:
	if (bonds[3] == 1) { //one triple bond
	  // With a triple bond, the H count is 3 minus the bonding pairs (nitrile N with 6 electrons
	  // gets 0); only neutral atoms without radicals pass.
	  int charge1 = -(sbe / 2 - 3);
	  if (charge * charge + radicalCount != 0) {
	    ma.setValenceError(true);
	    return;
	  }
	  ac.calculatedCharge = 0;
	  ac.calculatedImplicitHCount = charge1;
	  ma.setValenceError(false);
	  return;
	} else if (bonds[2] == 2) { //two double bonds
	  // Two double bonds pass as a cation with no H, or with -charge - radicals hydrogens when
	  // there is also one single bond or both ligands are oxygen.
	  int sumAbsBondAndHydrogen1 = -charge - radicalCount;
	  if (charge == 1) {
	    ma.setValenceError(false);
	    ac.calculatedCharge = 1;
	    ac.calculatedImplicitHCount = 0;
	    return;
	  } else {
	    if (bonds[1] == 1) { //one single bond
	      ma.setValenceError(false);
	      ac.calculatedCharge = 0;
	      ac.calculatedImplicitHCount = sumAbsBondAndHydrogen1;
	      return;
	    } else if (vbNumber == 2 //two oxygen ligands
		&& ma.getLigand(0).getAtno() == 8
		&& ma.getLigand(1).getAtno() == 8) {
	      ma.setValenceError(false);
	      ac.calculatedCharge = 0;
	      ac.calculatedImplicitHCount = sumAbsBondAndHydrogen1;
	      return;
	    }
	  }
	}
	ma.setValenceError(true);
	return;
      case SP2:
	if (bonds[4] == 2) { //aromatic bonds
	  checkAromaticNitrogen(ac, bonds);
	  return;
	}
	// This H count is stored before the tests below and stays even when the atom is then rejected.
	sumAbsBondAndHydrogen = 1 + charge - radicalCount - (vbNumber - 1);
	ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;

	if (bonds[7] != 0 && sbe >= 6 && sbe <= 8) {
	  ma.setValenceError(false);
	  return;
	} else if (sbe == 4
	    && radicalCount <= 1) {
	  ma.setValenceError(false);
	  return;
	} else if ((sbe == 6) && (radicalCount == 0)) {
	  ma.setValenceError(false);
	  return;
	} else if (sbe == 8 && charge == 1 && radicalCount == 0) {
	  ma.setValenceError(false);
	  return;
	}
	ma.setValenceError(true);
	return;
      default:
	ma.setValenceError(true);
	return;
    }
  }

  /**
   * Derives the H count of a nitrogen with two aromatic bonds from the smallest ring through it;
   * the variable charge holds that count, not a charge.
   */
  private static void checkAromaticNitrogen(AtomClass ac, int[] bonds) {
    MolAtom ma = ac.ma;
    MolAtom[] mas = getRing(ma);
    int charge = 0;
    // No ring found: H is 1 + charge, and more than 2 is an error.
    if (mas == null) {
      charge = 1 + ma.getCharge();
      ac.calculatedCharge = ma.getCharge();
      ac.calculatedImplicitHCount = charge;
      if (charge > 2) {
	ma.setValenceError(true);
      } else {
	ma.setValenceError(false);
      }
      return;
    } else {
      // Even-sized ring: minus the bonds beyond two, except that exactly one double bond with no
      // single or triple bonds gives 0.
      if (mas.length % 2 == 0) {
	charge = 0 - (ma.getRealBondCount() - 2);

	if (bonds[2] == 1) { //one double bond
	  if (bonds[1] == 0) { //no single bond
	    if (bonds[3] == 0) { //no triple bond
	      charge = 0;
	    }
	  }
	}
      } else {
	// Odd-sized ring: each other hetero atom resets the value, so the last one in ring order
	// decides it.
	int[] heteroaUcck = getOtherHeteroAtoms(mas);
	if (heteroaUcck.length > 0) {
	  for (int i = 0; i < heteroaUcck.length; ++i) {
	    MolAtom att = mas[heteroaUcck[i]];
	    if (att.getAtno() == 7) {
	      if ((att.getCharge() != 1)
		  && ((att.getImplicitHcount() != 0) || (att.getRadicalCount() > 0) || (att.getRealBondCount() > 2))) {
		// This branch may clear the implicit hydrogen of another ring nitrogen, so the check
		// changes atoms other than ma.
		if (ma.getRealBondCount() > 2) {
		  if (att.getImplicitHcount() != 1) {
		    ma.setValenceError(true);
		    return;
		  } else {
		    if (att.getCharge() != 1) {
		      att.setImplicitHcount(0);
		    }
		  }
		}
		charge = 0;
	      } else {
		// When no other nitrogen carries H, a radical or extra bonds, this nitrogen gets 1 minus
		// its single bonds minus twice its double bonds.
		charge = 1 - bonds[1] - 2 * bonds[2];
	      }
	    } else if ((att.getAtno() == 16) || (att.getAtno() == 8)) {
	      // Ring O or S: 1 when a ring neighbour on either side has one double bond. Hetero
	      // indices start at 1, so index - 1 is always in range.
	      if ((getBonds(mas[heteroaUcck[i] - 1]))[2] == 1
		  || heteroaUcck[i] < mas.length - 1 //not the last atom of the ring
		  && (getBonds(mas[heteroaUcck[i] + 1]))[2] == 1) {
		charge = 1;
	      } else {
		charge = 0;
	      }
	    }
	  }
	} else { //no other hetero atom in the ring
	  charge = 1 - (ma.getRealBondCount() - 2);
	}
      }
      // Adds the atom's charge, subtracts its radicals, and flags an error only when the result is
      // negative; the stored charge is the atom's own.
      charge = ma.getCharge() + charge - ma.getRadicalCount();
      ac.calculatedCharge = ma.getCharge();
      ac.calculatedImplicitHCount = charge;
      ma.setValenceError(charge < 0);
      return;
    }
  }

  /**
   * Returns ring positions of non-carbon atoms, starting at 1 because position 0 is the atom being
   * checked.
   */
  private static int[] getOtherHeteroAtoms(MolAtom[] mas) {
    IntVector hv = new IntVector();
    for (int i = 1; i < mas.length; ++i) { // skip the starting atom
      if (mas[i].getAtno() != 6) {
	hv.add(i);
      }
    }
    return hv.toArray();
  }

  /**
   * Breadth-first search from a that stops at the first atom reached by two paths; returns the
   * closed ring starting at a, or null when the search runs out.
   */
  private static MolAtom[] getRing(MolAtom a) {
    List<MolAtom> al = new ArrayList<MolAtom>();
    List<MolAtom> l2 = new ArrayList<MolAtom>();
    al.add(a);
    Map<MolAtom, MolAtom> parents = new HashMap<MolAtom, MolAtom>();
    MolAtom at = null;
    boolean hasRing = false;
    MolAtom ringAtom = null;
    while (!al.isEmpty()) {
      at = al.remove(0);
      MolAtom[] l = at.getLigands();
      for (int i = 0; i < l.length; ++i) {
	// Skips the step straight back to the parent and ligands with atomic number 130.
	if (parents.get(at) == l[i] || l[i].getAtno() == 130) {
	  continue;
	}
	if (!l2.contains(l[i]) && !al.contains(l[i])) {
	  al.add(l[i]);
	}
	// The first discoverer becomes the parent; a second discovery closes a ring between at and
	// ringAtom.
	if (!parents.containsKey(l[i])) {
	  parents.put(l[i], at);
	} else {
	  ringAtom = l[i];
	  hasRing = true;
	  break;
	}
      }
      if (hasRing) {
	break;
      } else {
	l2.add(at);
      }
    }
    if (hasRing) {
      List<MolAtom> as1 = new ArrayList<MolAtom>();
      List<MolAtom> as2 = new ArrayList<MolAtom>();
      while (at != a) {
	as1.add(at);
	at = parents.get(at);
      }
      while (ringAtom != a) {
	as2.add(ringAtom);
	ringAtom = parents.get(ringAtom);
      }
      // Joins the two parent chains: a, then ringAtom's chain read outward from a, then at's chain
      // back toward a. Example: in a three-ring a-b-c, the result is [a, c, b].
      MolAtom[] ring = new MolAtom[as1.size() + as2.size() + 1];
      ring[0] = a;
      int cnt = 1;
      for (int i = as2.size(); i > 0; --i, ++cnt) {
	ring[cnt] = as2.get(i - 1);
      }
      for (int i = 0; i < as1.size(); ++i, ++cnt) {
	ring[cnt] = as1.get(i);
      }
      return ring;
    } else {
      return null;
    }
  }

  /**
   * For P and heavier, 8 electrons with charge below +1 or more than 3 implicit H makes SP3D,
   * except exactly 4 H at +1; 12 electrons with charge below +1 makes SP3D2.
   */
  private static HybridisationState getNitrogenFamilyHybridisationState(MolAtom atom, int sbe, int bonds[]) {
    HybridisationState hs = getCarbonFamilyHybridisationState(atom, sbe, bonds);
    if (atom.getAtno() > 7) {
      if ((sbe == 2 * 4 && atom.getCharge() < 1) // 8 bonding electrons, charge < 1
	  || atom.getImplicitHcount() > 3) {
	if (atom.getImplicitHcount() == 4 && atom.getCharge() == 1) {
	  return hs;
	}
	hs = HybridisationState.SP3D;
      } else if ((sbe == 2 * 6 && atom.getCharge() < 1)) {
	hs = HybridisationState.SP3D2;
      }
    }
    return hs;
  }

  // ********************** Carbon family functions ******************************************************************************

  private static void checkCarbonFamily(AtomClass ac) {
    // Derives the carbon-family hydrogen count per hybridisation state and accepts or rejects the
    // atom.
    MolAtom ma = ac.ma;
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    int bonds[] = getBonds(ma);

    HybridisationState hs = getCarbonFamilyHybridisationState(ma, sbe, bonds);
    //checking if it fits any bondings
    int sumAbsBondAndHydrogen;
    int vbNumber = ma.getRealBondCount(); //valence bond numbers
    switch (hs) {
      case SP3:
	// Tetravalent rule, reduced by |charge|. Example: carbanion with one single bond gives 4 - 1 -
	// 1 = 2 H.
	sumAbsBondAndHydrogen = 4 - (charge < 0 ? -charge : charge) - radicalCount - vbNumber;
	if (sumAbsBondAndHydrogen < 0) {
	  ma.setValenceError(true);
	  return;
	} else {
	  ma.setValenceError(false);
	  ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	  ac.calculatedCharge = charge;
	  return;
	}
      case SP2:
	if (bonds[2] == 1) {
	  // One double bond alone (4 electrons): 2 + charge - radicals H, e.g. 2 for a terminal =C.
	  if (sbe == 4) {
	    ac.calculatedCharge = 0;
	    ac.calculatedImplicitHCount = 2 + charge - radicalCount;
	    ma.setValenceError(false);
	    return;
	  } else if (sbe == 6 || sbe == 8) {
	    ac.calculatedCharge = 0;
	    sumAbsBondAndHydrogen = 2;
	    // With aromatic bonds present the base drops from 2 to 0 before singles and radicals are
	    // subtracted.
	    if (bonds[4] != 0) {
	      sumAbsBondAndHydrogen = 0; //aromatic bonds present
	    }
	    sumAbsBondAndHydrogen = sumAbsBondAndHydrogen - bonds[1] - radicalCount + charge;
	    if (sumAbsBondAndHydrogen < 0) {
	      ma.setValenceError(true);
	      return;
	    } else {
	      ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	      ma.setValenceError(false);
	      return;
	    }
	  }
	}
	// Two bonds allow 0 to 2 hydrogens; values outside that range are errors.
	if (vbNumber == 2) {
	  ac.calculatedCharge = charge;
	  sumAbsBondAndHydrogen = 1 + charge - radicalCount;
	  if (sumAbsBondAndHydrogen < 0 || sumAbsBondAndHydrogen > 2) {
	    ma.setValenceError(true);
	    return;
	  } else {
	    ma.setValenceError(false);
	    ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	    ac.calculatedCharge = charge;
	    return;
	  }
	} else if (vbNumber == 3 && sbe >= 8 && sbe <= 10) {
	  ac.calculatedCharge = 0;
	  ac.calculatedImplicitHCount = 0;
	  ma.setValenceError(false);
	  return;
	} else if (vbNumber == 1) {
	  // One bond that is not a lone double bond: 2 + charge - radicals hydrogens, with no range
	  // check.
	  sumAbsBondAndHydrogen = 2 + charge - radicalCount;
	  ac.calculatedCharge = charge;
	  ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	  ma.setValenceError(false);
	  return;
	}
	ma.setValenceError(true);
	return;
      case SP:
	// A single neighbour must be reached by a triple bond, leaving 0 or 1 H.
	if (vbNumber == 1) {
	  if (bonds[3] != 1) { //no triple bond
	    ma.setValenceError(true);
	    return;
	  }
	  sumAbsBondAndHydrogen = 1 + charge - radicalCount;
	  if (sumAbsBondAndHydrogen >= 0 && sumAbsBondAndHydrogen <= 1) {
	    ma.setValenceError(false);
	    ac.calculatedImplicitHCount = sumAbsBondAndHydrogen;
	    ac.calculatedCharge = charge;
	    return;
	  }
	  ma.setValenceError(true);
	  return;
	} else if (vbNumber == 2 && sbe == 8) {
	  // Two bonds with 8 electrons, as in a cumulated centre, take no hydrogens.
	  ac.calculatedCharge = 0;
	  ac.calculatedImplicitHCount = 0;
	  ma.setValenceError(false);
	  return;
	}
	ma.setValenceError(true);
	break;
      case NONE:
	ma.setValenceError(checkOxStates(ac, ma, charge, radicalCount));
	return;
      default:
	ma.setValenceError(true);
	return;
    }
  }

  /**
   * Returns true (an error) unless charge + H + radicals equals one of the element's oxidation
   * states; on a match the current charge and H are recorded.
   */
  private static boolean checkOxStates(AtomClass ac, MolAtom ma, int ccharge, int radicalCount) {
    int z = ma.getAtno();
    int hcount = ma.getImplicitHcount(); //hydrogen 					
    int chg = ccharge + hcount + radicalCount;
    boolean issue = true;
    for (int oxIter = 0; oxIter < MolAtom.numoxstatesOf(z); ++oxIter) {
      if (chg == MolAtom.oxstateOf(z, oxIter)) {
	issue = false;
	ac.calculatedCharge = ccharge;
	ac.calculatedImplicitHCount = hcount;
	break;
      }
    }
    return issue;
  }

  /**
   * Classifies by bond-type counts: a lone double bond, any aromatic bond or any type-7 bond gives
   * SP2; several doubles or any triple gives SP; otherwise SP3.
   */
  private static HybridisationState getCarbonFamilyHybridisationState(MolAtom atom, int sbe, int bonds[]) {
    HybridisationState hs = HybridisationState.SP3;
    if (bonds[2] == 1 //one double bond
	|| (bonds[4] > 0) // aromatic bond
	|| (bonds[7] > 0)) {
      hs = HybridisationState.SP2;
    } else if (bonds[2] > 1 || bonds[3] > 0) {
      hs = HybridisationState.SP;
    }
    // From sodium on, a bond-order sum of 5 or 6 from single, double and triple bonds marks
    // expanded valence. Example: five single bonds give SP3D.
    if (atom.getAtno() > 10) {
      // 1 single bond, 2 double bond, 3 triple bond
      if (bonds[1] + 2 * bonds[2] + 3 * bonds[3] == 5) {
	hs = HybridisationState.SP3D;
      }
      if ((bonds[1] + 2 * bonds[2] + 3 * bonds[3]) == 6) {
	hs = HybridisationState.SP3D2;
      }
    }
    // Unbonded atoms from atomic number 50 on use the oxidation-state match.
    if (sbe == 0 && atom.getAtno() >= 50) {
      hs = HybridisationState.NONE;
    }
    return hs;
  }

  //****************************** Boron family functions ************************************************

  private static void checkBoronFamily(AtomClass ac) {
    // Derives boron-family hydrogens and charge from the state picked by the bond count.
    MolAtom ma = ac.ma;
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    HybridisationState hs = getBoronFamilyHybridisationState(ma, sbe);

    //checking if it fits any bondings
    switch (hs) {
      case SP3:
	// Four bonds need 8 electrons and no radicals, and give a -1 charge.
	if (radicalCount == 0 && sbe == 8) {
	  ac.calculatedCharge = -1;
	  ac.calculatedImplicitHCount = 0;
	  ma.setValenceError(false);
	} else {
	  ma.setValenceError(true);
	}
	return;
      case NONE:
	ma.setValenceError(checkOxStates(ac, ma, charge, radicalCount));
	return;
      case SP:
	if (radicalCount != 0) {
	  ma.setValenceError(true);
	  return;
	}

	// With 6 electrons the atom is neutral only with a single bond; two bonds make it -1.
	if (sbe == 8) {
	  ac.calculatedCharge = -1;
	  ac.calculatedImplicitHCount = 0;
	  ma.setValenceError(false);
	  return;
	} else if (sbe == 6) {
	  if (ma.getRealBondCount() == 1) {
	    ac.calculatedCharge = 0;
	  } else {
	    ac.calculatedCharge = -1;
	  }
	  ac.calculatedImplicitHCount = 0;
	  ma.setValenceError(false);
	  return;
	}
	// Any other electron count leaves the atom's error flag unchanged.
	break;
      case SP2:
	// Trivalent rule, one more for -1. Example: neutral B with one single bond gives 3 - 1 = 2 H.
	int sumAbsBondAndHydrogen = 3;
	if (charge == -1) {
	  ac.calculatedCharge = -1;
	  sumAbsBondAndHydrogen++;
	}
	ac.calculatedImplicitHCount = sumAbsBondAndHydrogen - ((sbe) / 2) - radicalCount;
	if (ac.calculatedImplicitHCount < 0) {
	  ma.setValenceError(true);
	} else {
	  ma.setValenceError(false);
	}
	return;
      default:
	ma.setValenceError(true);
	return;
    }
  }

  /**
   * Picks the state from the number of real bonds and bonding electrons; five or more bonds stay
   * INVALID.
   */
  private static HybridisationState getBoronFamilyHybridisationState(MolAtom atom, int sbe) {
    HybridisationState hs = HybridisationState.INVALID;
    int vbNumber = atom.getRealBondCount();
    // An unbonded boron is treated as trivalent SP2 (3 H); other unbonded members use the
    // oxidation-state match.
    if (vbNumber == 0 && sbe == 0) {
      if (atom.getAtno() == 5) {
	hs = HybridisationState.SP2;
      } else {
	hs = HybridisationState.NONE;
      }
    } else if (vbNumber == 1) {
      if (sbe == 6) {
	hs = HybridisationState.SP;
      } else {
	hs = HybridisationState.SP2;
      }
    } else if (vbNumber == 2) {
      if (sbe == 8 || sbe == 6) {
	hs = HybridisationState.SP;
      } else if (sbe > 8) {
	hs = HybridisationState.INVALID;
      } else {
	hs = HybridisationState.SP2;
      }
    } else if (vbNumber == 3) {
      hs = HybridisationState.SP2;
    } else if (vbNumber == 4) {
      hs = HybridisationState.SP3;
    }
    return hs;
  }

  /**
   * Accepts bare M2+, a neutral atom with two single bonds, a bare neutral atom, and a bare
   * neutral atom with radical count 2.
   */
  private static void checkAlkaliEarthMetal(AtomClass ac) {
    MolAtom ma = ac.ma;
    int sbe = getBondingElectronCount(ma);
    int charge = ma.getCharge();
    int radicalCount = ma.getRadicalCount();
    if (sbe == 0 && charge == 2 && radicalCount == 0) {
      ac.calculatedCharge = 2;
      ac.calculatedImplicitHCount = 0;
      ma.setValenceError(false);
    } else {
      if (sbe == 4 && (charge == 0 && radicalCount == 0)) {
	ac.calculatedCharge = 0;
	ac.calculatedImplicitHCount = 0;
	ma.setValenceError(false);
      } else if (sbe == 0 && charge == 0 && radicalCount == 0) {
	ac.calculatedCharge = 0;
	ac.calculatedImplicitHCount = 0;
	ma.setValenceError(false);
      } else if (sbe == 0 && charge == 0 && radicalCount == 2) {
	ac.calculatedCharge = 0;
	ac.calculatedImplicitHCount = 0;
	ma.setValenceError(false);
      } else {
	ma.setValenceError(true);
      }
    }
  }

  /**
   * Accepts bare M+, a bare neutral atom, H-, a neutral atom with one single bond, and a bare
   * monoradical.
   */
  private static void checkAlkaliMetal(AtomClass ac) {
    MolAtom ma = ac.ma;
    int charge = ma.getCharge();
    int radicalCounts = ma.getRadicalCount();
    int sbe = getBondingElectronCount(ma);
    if (sbe == 0 && charge == 1 && radicalCounts == 0) { //M+
      ac.calculatedCharge = 1;
      ac.calculatedImplicitHCount = 0;
      ma.setValenceError(false);
      return;
    } else if (sbe == 0 && charge == 0 && radicalCounts == 0) {
      ac.calculatedCharge = 0;
      ac.calculatedImplicitHCount = 0;
      ma.setValenceError(false);
    } else if (sbe == 0 && charge == -1 && ma.getAtno() == 1) { //H-		
      // For H- no derived charge or hydrogen count is recorded.
      ma.setValenceError(false);
    } else if (sbe == 2 && charge == 0 && radicalCounts == 0) {
      ac.calculatedCharge = 0;
      ac.calculatedImplicitHCount = 0;
      ma.setValenceError(false);
    } else if ((sbe) == 0 && radicalCounts == 1 && charge == 0) {
      ma.setValenceError(false); //radical
    } else {
      ma.setValenceError(true);
    }
  }

  /**
   * Same attachment accounting as check: each open attachment point adds 2 electrons.
   */
  private static int getBondingElectronCount(MolAtom atom) {
    int bondingElectronCount = atom.twicesumbonds(true, false); // double electrons
    int v = atom.getAttach();
    if (v != 0) { //attach
      if (v == 3) { // both attachment points
	v = 2;
      } else {
	v = 1;
      }
      v = v - getAttachSumBondOrders(atom);
      if (v < 0) {
	atom.setValenceError(true);
	// On a negative remainder the error flag is set and MAX_VALUE is returned as a sentinel far
	// above any count the callers test for.
	bondingElectronCount = Integer.MAX_VALUE;
      } else {
	bondingElectronCount += 2 * v;
      }
    }
    return bondingElectronCount;
  }

  /**
   * Returns counts indexed by bond type (slot 1 single, 2 double, 3 triple, 4 aromatic, as the
   * checkers read them), ignoring bonds to atoms with atomic number 130.
   */
  private static int[] getBonds(MolAtom atom) {
    int array[] = new int[15];
    int l = atom.getBondCount();
    for (int i = 0; i < l; ++i) {
      MolBond bond = atom.getBond(i);
      if (bond.getOtherAtom(atom).getAtno() != 130) {
	array[bond.getType()]++; //count bonds by type
      }
    }
    return array;
  }
}
