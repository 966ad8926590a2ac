package beldetia.struc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
* Bond of a molecule
*/
public class MolBond implements StereoConstants, Serializable, CEdge {
  private static final long serialVersionUID = 3656012871856958335L;

  /**
  * Approximate bond length for carbon-carbon(single) bond.
  */
  public static final double CCLENGTH = 1.54;

  /**
  * Any type of bond, including the speeial ones (arrow, conjugated, coordinate)
  */
  public static final int ANY = 0;

  /**
  * Single bond.
  */
  public static final int SINGLE = 1;
  /**
  * Double bond.
  */
  public static final int DOUBLE = 2;
  /**
  * Triple bond.
  */
  public static final int TRIPLE = 3;

  /**
  * Bond type mask.
  */
  public static final int TYPE_MASK = 0x0F;
  /**
  * Aromatic bond.
  */
  public static final int AROMATIC = 4;
  /**
  * Single or Double bond.
  */
  public static final int SINGLE_OR_DOUBLE = 5;
  /**
  * Single or Aromatic bond.
  */
  public static final int SINGLE_OR_AROMATIC = 6;
  /**
  * Double or Aromatic bond.
  */
  public static final int DOUBLE_OR_AROMATIC = 7;
  /**
  * Conjugated bond.
  */
  public static final int CONJUGATED = 8;
  /**
  * Coordinate bond.
  */
  public static final int COORDINATE = 9;

  /**
   * Up wedge.
   */
  public static final int UP = 16;
  /**
   * Down wedge.
   */
  public static final int DOWN = 32;
  public static final int WAVY = 48;

  /**
   * Mask of the wedge bits.
   */
  public static final int STEREO1_MASK = UP | DOWN;

  /**
   * Double bond stereo care flag.
   */
  public static final int STEREO2_CARE = 0x200;

  public static final int STEREO_MASK = 0x3F0;
  /**
   * In a ring.
   */
  public static final int TOPOLOGY_RING = 0x0400;
  /**
   * In a chain.
   */
  public static final int TOPOLOGY_CHAIN = 0x0800;
  public static final int TOPOLOGY_MASK = TOPOLOGY_RING | TOPOLOGY_CHAIN;
  /**
   * Reaction center.
   */
  public static final int RC_REACTING_CENTER = 0x1000;
  /**
   * Make or break.
   */
  public static final int RC_MAKE_OR_BREAK = 0x2000;

  public static final int RC_CHANGE = (RC_MAKE_OR_BREAK + RC_REACTING_CENTER);
  /**
   * Type change
   */
  public static final int RC_MAKE_AND_CHANGE = 0x4000;
  /**
   * not a reaction center.
   */
  public static final int RC_NOT_CENTER = (RC_MAKE_AND_CHANGE + RC_REACTING_CENTER);
  /**
   * is the same in the reactant and product.
   */
  public static final int RC_NOT_MODIFIED = (RC_MAKE_OR_BREAK + RC_MAKE_AND_CHANGE);
  /**
   * unmapped
   */
  public static final int RC_UNMAPPED = (RC_MAKE_OR_BREAK + RC_MAKE_AND_CHANGE + RC_REACTING_CENTER);
  public static final int REACTING_CENTER_MASK = 0xF000;

  /**
  * Setsequence position
  */
  public static final int SETSEQ_OFF = 24;
  /**
  * Max. setsequence number
  */
  public static final int SETSEQ_MAX = 0x3F;

  /**
  * Arrow
  */
  public static final int ARROW = 0x40000000;

  /**
  * Bold
  */
  public static final int BOLD = ARROW;

/**
 * First atom of the bond.
 */
  protected transient MolAtom theAtom1;
/**
 * Second atom of the bond.
 */
  protected transient MolAtom theAtom2;
/**
 * Flags of the bond.  <br>
 *        Bits 0..3: type of the bond <br>
 *        Bits 4 & 5: wedge (UP, DOWN) <br>
 *        Bits 6 & 7: cis/trans flags <br>
 *        Bits 24..29: setsequence number
 */
  private transient int flags;
  private transient MoleculeGraph parentGraph;   // parent molecule graph
  transient int index = 0;

  static final int[] NUMELECTRONS = new int[] { 2, 2, 4, 6, 3, 3, 2, 4, 2, 2};
  static final boolean[] CAN_BE_CTSINGLE = new boolean[] { true, true, false, false, true, false, true, false, false, false};
  static final boolean[] CAN_BE_CTDOUBLE = new boolean[] { false, false, true, false, false, false, false, true, false, false };

  public MolBond(MolAtom a1, MolAtom a2, int flags) {
    theAtom1 = a1;
    theAtom2 = a2;
    this.flags = flags;
  }

  protected MolBond(MolBond b) {
    theAtom1 = b.getAtom1();
    theAtom2 = b.getAtom2();
    flags = b.getFlags();
  }

  public MolBond(MolAtom a1, MolAtom a2) {
    this(a1, a2, 1);
  }

  public final MoleculeGraph getParent() {
    return parentGraph;
  }


  /**
  * Swap the atoms of the bond. The first becomes the second one and vice versa.
  */
  public void swap() {
    MolAtom tmp = theAtom1;
    theAtom1 = theAtom2;
    theAtom2 = tmp;
    resetGrinv();
  }

  /**
  * Gets the first atom of the bond.
  */
  public MolAtom getAtom1() {
    return theAtom1;
  }

  /**
  * Gets the second atom of the bond.
  */
  public MolAtom getAtom2() {
    return theAtom2;
  }

  /**
   * Gets the atom which is at the other end of this bond to the parameter.
   * Returns the first atom if the parameter is not the first atom.
   */
  public final MolAtom getOtherAtom(MolAtom a) {
    return ((theAtom1 == a) ? theAtom2 : theAtom1);
  }

  /**
  * Returns the length of the bond.
  */
  public final double getLength() {
    if (theAtom1 == null || theAtom2 == null) {
      return 0;
    }

    double xl = theAtom1.xCoordinate - theAtom2.xCoordinate;
    double yl = theAtom1.yCoordinate - theAtom2.yCoordinate;
    double zl = theAtom1.zCoordinate - theAtom2.zCoordinate;

    return Math.sqrt(xl * xl + yl * yl + zl * zl);
  }

  /**
  * Get flags of the bond
  */
  public final int getFlags() {
    return flags;
  }

  public void setFlags(int newFlags) {
    flags = newFlags;
    resetGrinv();
  }

  public void setFlags(int newFlags, int mask) {
    flags = (flags & ~mask) | (newFlags & mask);
    resetGrinv();
  }

  /**
  * Get bond type.
  */
  public final int getType() {
    return flags & TYPE_MASK;
  }

  /**
  * Set bond type.
   * Note that the MolAtom valence check and  MoleculeGraph.update() is executed if it is necessary.
  */
  public void setType(int newtype) {
    int oldtype = getType();

    flags = (flags & ~TYPE_MASK) | (newtype & TYPE_MASK);

    // reset double bond stereo flags if the type cannot be double
    if (newtype != DOUBLE && newtype != SINGLE_OR_DOUBLE && newtype != DOUBLE_OR_AROMATIC && newtype != ANY) {
      flags &= ~CTUMASK;
    }

    if (theAtom1 != null && theAtom2 != null) {
      theAtom1.valenceCheck();
      theAtom2.valenceCheck();
      resetGrinv();
    }

    // The graph is notified only when the stored type really changed; newtype is masked to 4 bits,
    // so types above 15 wrap.
    if (parentGraph != null && oldtype != getType()) {
      parentGraph.update(this);
    }
  }

  /**
  * Get the number of the setsequence.
  * The range of the setsequence number is from 0 to 63.
  * 0 means that the bond is not involved in any setsequence.
  */
  public final int getSetSeq() {
    return (flags >> SETSEQ_OFF) & SETSEQ_MAX;
  }

  /**
  * Set a new setsequence number to the bond.
  * The range of the setsequence number is from 0 to 63.
  * 0 means that the bond is not involved in any setsequence.
  */
  public final void setSetSeq(int newSetSeq) {
    // Only the low 6 bits of newSetSeq are kept, e.g. 65 is stored as 1. This does not call
    // resetGrinv.
    flags = (flags & ~(SETSEQ_MAX << SETSEQ_OFF)) | ((newSetSeq & SETSEQ_MAX) << SETSEQ_OFF);
  }

  /**
  * Is the bond conjugate.
  */
  public final boolean isConjugated() {
    return getType() == CONJUGATED;
  }

  /**
  * Check if this bond is a coordinative bond.
  */
  public final boolean isCoordinative() {
    return getType() == MolBond.COORDINATE;
  }

  /**
  * Check if this bond is a coordinative bond.
  */
  public final boolean isCoordinate() {
    return getType() == MolBond.COORDINATE;
  }

  public final boolean isPositionVariation() {
    // position variation
    return !(isCoordinate()) && (((getAtom1().getAtno() == MolAtom.MULTICENTER) || (getAtom2().getAtno() == MolAtom.MULTICENTER)));
  }

  /**
   * @return always false
   */
  public final boolean isArrow() {
    return false;
  }

  /**
   * @return true if this bond is bold
   */
  public final boolean isBold() {
    return (flags & BOLD) != 0;
  }

  /**
  * Calculate the order of the bond from its geometric length.
  */
  public int calcOrderFromLength() {
    double blen = getLength();
    int i1 = getAtom1().getAtno();
    int i2 = getAtom2().getAtno();

    // Only atomic numbers 0..53 are covered by IS_BOND_ALLOWED; anything else defaults to single.
    if (i1 < 0 || i1 >= 54 || i2 < 0 || i2 >= 54) {
      return 1;
    }

    boolean bondallowed[] = MolAtom.IS_BOND_ALLOWED[i1][i2];

    if (bondallowed[3]) {
      // A length below the midpoint of the desired 3D lengths of two orders gives the higher one.
      if (blen < (desiredLength(i1, i2, 2, 3) + desiredLength(i1, i2, 3, 3)) / 2) {
        return 3;
      }
    } else if (!bondallowed[2]) {
      return 1;
    }

    if (blen < (desiredLength(i1, i2, 1, 3) + desiredLength(i1, i2, 2, 3)) / 2) {
      return 2;
    }

    return 1;
  }

  /**
  * Calculate the order of the bond from the requirement of valence.
  */
  public final int calcOrderFromValence() {
    int i1 = theAtom1.getAtno();
    int i2 = theAtom2.getAtno();
    if (PeriodicSystem.isNobleGas(theAtom1.getAtno()) || PeriodicSystem.isNobleGas(theAtom2.getAtno())) {
      return 0;
    }
    if (i1 == 1 || i2 == 1) {
      return 1;
    }

    int ch1, ch2;
    ch1 = theAtom1.getRelativeNegativity();
    ch2 = theAtom2.getRelativeNegativity();

    // A zero negativity takes the opposite sign of the partner, so the two atoms get opposite
    // oxidation roles.
    if (ch1 == 0) {
      ch1 = -ch2;
    }
    if (ch2 == 0) {
      ch2 = -ch1;
    }

    int requiredox1, requiredox2;
    int val1, val2;
    int charge1, charge2;

    val1 = theAtom1.getValence();
    val2 = theAtom2.getValence();
    charge1 = theAtom1.getCharge();
    charge2 = theAtom2.getCharge();
    if (ch1 < 0) {
      requiredox1 = charge1 - val1 + (-MolAtom.negOxOf(i1));
    } else {
      requiredox1 = MolAtom.posOxOf(i1) - charge1 - val1;
    }
    if (ch2 < 0) {
      requiredox2 = charge2 - val2 + (-MolAtom.negOxOf(i2));
    } else {
      requiredox2 = MolAtom.posOxOf(i2) - charge2 - val2;
    }
    int minreq1 = getType() + requiredox1;
    int minreq2 = getType() + requiredox2;
    // Bit 0 means atom 1's requirement is outside 1..3, bit 1 the same for atom 2; when both are
    // outside, the result is 1 or 3.
    int fl = ((minreq1 < 1 || minreq1 > 3 ? 1 : 0) | (minreq2 < 1 || minreq2 > 3 ? 2 : 0));
    // Integer division truncates, e.g. requirements 2 and 3 give 2.
    int ac = (minreq1 + minreq2) / 2;

    if (fl == 3) {
      return (ac < 1 ? 1 : 3);
    } else if (fl == 2) {
      return minreq1;
    } else if (fl == 1) {
      return minreq2;
    }
    return ac;
  }

  /**
   * Create a clone bond.
   * Does not set parent MoleculeGraph.
   *
   * @return the clone
   */
  public MolBond cloneBond(MolAtom a1, MolAtom a2) {
    return new MolBond(a1, a2, flags);
  }

  /**
   * Create a clone bond.
   * Does not set parent MoleculeGraph.
   *
   * @return the clone
   */
  public Object clone() {
    return new MolBond(this);
  }

  private static final String[] bondNames = new String[] {"~", "-", "=", "#", ":",
    "-,=", "-,:", "=,:",
    "CONJ", "COORD"};
  private static double[][][] desiredLengths = null;

  /**
   * Builds a 109x109x8 table of summed covalent radii, overrides some measured single, double and
   * triple lengths, then mirrors the upper triangle so the table is symmetric.
   */
  private static void initDesiredLengths3D() {
    double[][][] dl = new double[109][109][8];

    for (int bo = 0; bo < 8; ++bo) {
      for (int i = 0; i < dl.length; ++i) {
        final double ra = MolAtom.covalentRadiusOf(i, bo);
        dl[i][i][bo] = 2 * ra;
        for (int j = i + 1; j < dl[i].length; ++j) {
          final double rb = MolAtom.covalentRadiusOf(j, bo);

          dl[i][j][bo] = ra + rb;
        }
      }
    }

    dl[1][1][1] = 0.74;
    dl[1][6][1] = 1.09;
    dl[1][7][1] = 1.01;
    dl[1][17][1] = 1.27;
    dl[1][35][1] = 1.41;
    dl[1][53][1] = 1.61;
    dl[7][7][1] = 1.45;
    dl[8][8][1] = 1.48;
    dl[8][8][2] = 1.21;
    dl[9][9][1] = 1.42;
    dl[6][7][2] = 1.32;
    dl[6][7][3] = 1.16;

    for (int i = 0; i < dl.length; ++i) {
      for (int j = i + 1; j < dl[i].length; ++j) {
        for (int k = 0; k < dl[i][j].length; ++k) {
          // The overrides above are set only with the smaller atomic number first, so the mirror
          // must run after them.
          dl[j][i][k] = dl[i][j][k]; // symmetry
        }
      }
    }
    desiredLengths = dl;
  }

  public static double desiredLength(int atno1, int atno2, int bo, int dim) {
    if (dim < 3) {
      return CCLENGTH;
    }

    double dl[][][] = desiredLengths;

    // The field is read once into a local so that the returned array is never a half-built one;
    // initDesiredLengths3D publishes it only after the table is complete.
    if (dl == null) { // lazy instantiation with double check locking
      synchronized (MolBond.class) {
        if ((dl = desiredLengths) == null) {
          initDesiredLengths3D();
          dl = desiredLengths;
        }
      }
    }

    // Out-of-range atomic numbers fall back to carbon (6).
    if (atno1 < 1 || atno1 >= dl.length) {
      atno1 = 6;
    }
    if (atno2 < 1 || atno2 >= dl[atno1].length) {
      atno2 = 6;
    }

    // Only the low 3 bits of the bond order are used, so aromatic (4) and above index their own
    // slots and 8 wraps to 0.
    return dl[atno1][atno2][bo & 0x7]; // no expandized bond orders
  }

  /**
  * Get value of wedgeness as seen from the given atom.
  * This value is 0, UP, or DOWN.
  */
  public final int getStereo1(MolAtom a) {
    int st = flags & STEREO1_MASK;

    if (a == theAtom2) {
      if (st == UP) {
        st = DOWN;
      } else if (st == DOWN) {
        st = UP;
      }
    }
    return st;
  }

  /**
  * Get a ligand of the first atom other than the second atom,
  * looking at the first two ligands only.
  * @return null if there is no such ligand
  */
  public final MolAtom getCTAtom1() {
    MolAtom ct1 = null;
    int cnt = theAtom1.getBondCount();
    if (cnt > 0 && ((ct1 = theAtom1.getLigand(0)) == theAtom2)) {
      if (cnt > 1) {
        ct1 = theAtom1.getLigand(1);
      } else {
        ct1 = null;
      }
    }
    return ct1;
  }

  /**
  * Get a ligand of the second atom other than the first atom,
  * looking at the first two ligands only.
  * @return null if there is no such ligand
  */
  public final MolAtom getCTAtom4() {
    MolAtom ct4 = null;
    int cnt = theAtom2.getBondCount();
    if (cnt > 0 && ((ct4 = theAtom2.getLigand(0)) == theAtom1)) {
      if (cnt > 1) {
        ct4 = theAtom2.getLigand(1);
      } else {
        ct4 = null;
      }
    }
    return ct4;
  }

  /**
  * Uses the flags to calc the cis/trans value.
  */
  public void setStereo2Flags(MolAtom a1, MolAtom a2, int ctflags) {
    int f = ctflags & CTUMASK;

    flags = (flags & ~CTUMASK) | transformCT(a1, a2, f);
    resetGrinv();
  }

  /**
  * The cis/trans flags are bits 6 and 7.
  */
  public int transformCT(MolAtom a1, MolAtom a2, int f) {
    int f2 = f & 0xC0;

    if (f2 == CIS || f2 == TRANS) {
      MolAtom ct1 = getCTAtom1();
      MolAtom ct4 = getCTAtom4();

      // If a1 and a2 were given in the opposite bond direction, swap them so that a1 is next to
      // theAtom1.
      if (!getAtom1().isBoundTo(a1) || !getAtom2().isBoundTo(a2)) {
        MolAtom xch = a1;
        a1 = a2;
        a2 = xch;
      }
      // When both ends report the same ligand (for example in a small ring), exactly one match
      // means one flip.
      if (ct1 == ct4 && ((a1 == ct1 && a2 != ct1) || (a1 != ct1 && a2 == ct1))) {
        f2 = f2 ^ 0xC0;
      } else {
        if (ct1 != a1) {
          f2 = f2 ^ 0xC0;
        }
        if (ct4 != a2) {
          f2 = f2 ^ 0xC0;
        }
      }
    }
    return (f & ~0xC0) | f2;
  }

  /**
  * Checks stereo2 (cis or trans)
  */
  public int calcStereo2() {
    return calcStereo2(getCTAtom1(), getCTAtom4());
  }

  /**
  * Checks stereo2 (cis or trans)
  */
  public int calcStereo2(MolAtom ct1, MolAtom ct4) {
    return calcStereo2(ct1, theAtom1, theAtom2, ct4);
  }

  /**
   * Returns 64 or 128 depending on the sign of the dihedral-like value, or 192 (both bits) when
   * ct1-a1 and a2-ct4 are nearly perpendicular in projection; 0 when any atom is null.
   */
  public static int calcStereo2(MolAtom ct1, MolAtom a1, MolAtom a2, MolAtom ct4) {
    if (ct1 == null || a1 == null || a2 == null || ct4 == null) {
      return 0;
    }

    double dx1 = ct1.xCoordinate - a1.xCoordinate;
    double dy1 = ct1.yCoordinate - a1.yCoordinate;
    double dz1 = ct1.zCoordinate - a1.zCoordinate;
    double dx2 = a2.xCoordinate - a1.xCoordinate;
    double dy2 = a2.yCoordinate - a1.yCoordinate;
    double dz2 = a2.zCoordinate - a1.zCoordinate;
    double dx3 = ct4.xCoordinate - a2.xCoordinate;
    double dy3 = ct4.yCoordinate - a2.yCoordinate;
    double dz3 = ct4.zCoordinate - a2.zCoordinate;

    double r12 = dx1 * dx2 + dy1 * dy2 + dz1 * dz2;
    double r13 = dx1 * dx3 + dy1 * dy3 + dz1 * dz3;
    double len22 = dx2 * dx2 + dy2 * dy2 + dz2 * dz2;
    double r23 = dx2 * dx3 + dy2 * dy3 + dz2 * dz3;

    // val is proportional to the dot product of the two substituent vectors after removing their
    // components along the a1-a2 axis; its sign tells cis from trans.
    double val = r12 * r23 - r13 * len22;
    // Compared against squared, length-normalized magnitudes, so this limit is independent of the
    // drawing scale.
    double eps = 5.77e-5;

    // nearly perpendicular arrangement: both cis/trans bits are set
    return val * val < len22 * len22 * (dx1 * dx1 + dy1 * dy1 + dz1 * dz1) * (dx3 * dx3 + dy3 * dy3 + dz3 * dz3) * eps ? 192
        : val > 0.0 ? TRANS : CIS;
  }

  /**
   * Cycles none, then UP, then DOWN, then none; returns false only when the step clears the wedge.
   */
  public boolean stepWedge() {
    if ((flags & STEREO1_MASK) == UP) {
      setFlags(DOWN, STEREO1_MASK);
    } else if ((flags & STEREO1_MASK) == DOWN) {
      setFlags(0, STEREO1_MASK);
      return false;
    } else { // no-wedge
      setFlags(UP, STEREO1_MASK);
    }
    return true;
  }

  /**
   * Advances the first wedged bond, or bs[0] if none is wedged. When that bond is cleared, the
   * next bond gets its first step, carrying over like a counter. Returns false when the cycle
   * wraps past the last bond or the array is empty.
   */
  public static boolean stepWedge(MolBond[] bs) {
    if (bs.length == 0) {
      return false;
    }

    int i = 0;

    // jump to first wedge or wedges if any
    while (i < bs.length && (bs[i].flags & STEREO1_MASK) == 0) {
      ++i;
    } // bond_i is a wedge
    if (i == bs.length) {
      i = 0;
    }

    if (!bs[i].stepWedge()) {  // bond_i becomes bare, move on
      if (i < bs.length - 1) {
        bs[i + 1].stepWedge();
      } else {
        return false;
      }
    }
    return true;
  }

  /**
  * Get the symbol of the bond for queries, e.g. "~".
  */
  public String getQuerystr() {
    return null;
  }

  public boolean haveEqualProperties(MolBond b2) {
    return this.flags == b2.flags;
  }

  /**
   * An aromatic bond always wins. Among types 0..3 the higher order wins, and query or special
   * types never win.
   */
  protected boolean overridesAtMerge(MolBond b2) {
    final int t1 = getType();

    if (t1 == AROMATIC) {
      return true;
    }
    if (t1 < AROMATIC) {
      return t1 > b2.getType();
    }

    return false;
  }

  /**
   * Check if this bond cannot be perceived with default settings as a normal
   * molecular bond.
   *
   * @return true if the type is not single, double, triple, aromatic or coordinate,
   * the topology or stereo care flag is set, or the query string is other than "NONAROMATIC"
   */
  public final boolean isQuery() {
    int fl = getFlags();
    int t = getType();
    String q = getQuerystr();

    // Types 1..4 and COORDINATE count as normal bonds; ANY and the query types do not.
    if ((t < 1 || t > AROMATIC) && t != MolBond.COORDINATE) {
      return true;
    }
    if ((fl & TOPOLOGY_MASK) != 0 || (fl & STEREO2_CARE) != 0) {
      return true;
    }

    return q == null ? false : !q.equals("NONAROMATIC");
  }

  /**
   * @return true if the points are collinear
   */
  public boolean isCollinear(MolAtom ct1) {
    double x1 = theAtom1.getX();
    double y1 = theAtom1.getY();
    double z1 = theAtom1.getZ();
    double x2 = theAtom2.getX();
    double y2 = theAtom2.getY();
    double z2 = theAtom2.getZ();
    double x3 = ct1.getX();
    double y3 = ct1.getY();
    double z3 = ct1.getZ();
    double x13 = x1 - x3;
    double y13 = y1 - y3;
    double z13 = z1 - z3;
    double x12 = x1 - x2;
    double y12 = y1 - y2;
    double z12 = z1 - z2;
    double eps = 0.0076;
    double x = y13 * z12 - z13 * y12;
    double y = z13 * x12 - x13 * z12;
    double z = x13 * y12 - y13 * x12;

    // The squared cross product is compared with the product of the squared lengths, so the test
    // is scale-free; it bounds the squared sine of the angle by eps.
    if (x * x + y * y + z * z < (x13 * x13 + y13 * y13 + z13 * z13) * (x12 * x12 + y12 * y12 + z12 * z12) * eps) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Stream layout: version byte, both atoms, index, parent graph, then a type byte. The high bit
   * of the type byte says whether a section-mask byte and optional sections follow.
   */
  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeByte(3); //version
    out.writeObject(getAtom1());
    out.writeObject(getAtom2());
    out.writeInt(index);
    out.writeObject(parentGraph);

    int fl = getFlags();

    byte flg1 = 0;
    if ((fl & MolBond.UP) != 0) {
      flg1 |= 0x01;
    }
    if ((fl & MolBond.DOWN) != 0) {
      flg1 |= 0x02;
    }
    // Bits 6, 7 and 8 of the flags are stored as separate bits of flg1; readObject maps them back
    // in the same order.
    if ((fl & CIS) != 0) {
      flg1 |= 0x04;
    }
    if ((fl & TRANS) != 0) {
      flg1 |= 0x08;
    }
    if ((fl & CTUNSPEC) != 0) {
      flg1 |= 0x10;
    }
    if ((fl & MolBond.STEREO2_CARE) != 0) {
      flg1 |= 0x20;
    }

    int flg2 = 0;
    if ((fl & MolBond.TOPOLOGY_RING) != 0) {
      flg2 |= 0x01;
    }
    if ((fl & MolBond.TOPOLOGY_CHAIN) != 0) {
      flg2 |= 0x02;
    }
    if ((fl & MolBond.ARROW) != 0) {
      flg2 |= 0x04;
    }
    final int type = fl & MolBond.TYPE_MASK;
    if (type == MolBond.CONJUGATED) {
      flg2 |= 0x08;
    }
    if (type == MolBond.COORDINATE) {
      flg2 |= 0x10;
    }

    // The reaction-center nibble is packed as a single code because its seven legal values are
    // combinations of three bits, e.g. RC_CHANGE (0x3000) is written as 0x20.
    int rc = fl & MolBond.REACTING_CENTER_MASK;
    if (rc > 0) {
      if (rc == MolBond.RC_CHANGE) {
        flg2 |= 0x20; // 32 = 0x20
      } else if (rc == MolBond.RC_MAKE_AND_CHANGE) {
        flg2 |= 0x40; // 64 = 0x40
      } else if (rc == MolBond.RC_MAKE_OR_BREAK) {
        flg2 |= 0x60; // 96 = 0x60
      } else if (rc == MolBond.RC_NOT_CENTER) {
        flg2 |= 0x80; // 128 = 0x80
      } else if (rc == MolBond.RC_NOT_MODIFIED) {
        flg2 |= 0x100; // 256 = 0x100
      } else if (rc == MolBond.RC_REACTING_CENTER) {
        flg2 |= 0x120; // 288 = 0x120
      } else if (rc == MolBond.RC_UNMAPPED) {
        flg2 |= 0x140; // 320 = 0x140
      }
    }

    int setseq = getSetSeq();
    // A plain bond with no stereo, topology, reaction or setsequence data costs a single type
    // byte.
    if (flg1 == 0 && flg2 == 0 && setseq == 0) {
      out.writeByte(fl & TYPE_MASK);
    } else {
      out.writeByte((fl & TYPE_MASK) | 0x80);

      int flg0 = 0;
      if (flg1 != 0) {
        flg0 |= 0x01;
      }
      if (flg2 != 0) {
        flg0 |= 0x02;
      }
      if (setseq != 0) {
        flg0 |= 0x04;
      }

      out.writeByte(flg0);
      if ((flg0 & 0x01) != 0) {
        out.writeByte(flg1);
      }
      if ((flg0 & 0x02) != 0) {
        // Written as an int because codes such as 0x140 do not fit in a byte.
        out.writeInt(flg2);
      }
      if ((flg0 & 0x04) != 0) {
        out.writeInt(setseq);
      }
    }
  }

  /**
   * Increments the invariant counter on theAtom1's graph and on every enclosing parent graph. It
   * does nothing if theAtom1 is null or has no parent.
   */
  void resetGrinv() {
    MoleculeGraph g;

    if (theAtom1 != null && (g = theAtom1.getParent()) != null) {
      do {
        g.incGrinvCC();
      } while ((g = g.getParent()) != null);
    }
  }

  void setAtom1(MolAtom a1) {
    theAtom1 = a1;
  }

  void setAtom2(MolAtom a2) {
    theAtom2 = a2;
  }

  int getIndex() {
    return index;
  }

  void setIndex(int newindex) {
    index = newindex;
  }

  /**
  * Set parent graph of the bond.
  */
  void setParent(MoleculeGraph g) {
    parentGraph = g;
  }

  /**
   * The parent graph's lock is shared by its bonds; a detached bond locks on itself.
   */
  protected final Object getLock() {
    MoleculeGraph g = parentGraph;
    return (g != null) ? g.getLock() : this;
  }

  /**
   * Reads the layout that writeObject produces; a version byte above 3 is rejected, and versions 0
   * to 2 have no section-mask byte.
   */
  private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
    byte version = in.readByte();
    if (version > 3) {
      throw new IOException("Cannot deserialize bond with future version (" + version + ")");
    }

    theAtom1 = (MolAtom) in.readObject();
    theAtom2 = (MolAtom) in.readObject();
    index = in.readInt();
    parentGraph = (MoleculeGraph) in.readObject();
    int fl, typeByte;
    int flg0 = 0;

    typeByte = in.readByte();
    fl = typeByte & 0x0F;

    // flg0: default for older version
    if (version <= 2) {
      // Older streams always carry the listed sections: version 0 has the stereo byte and the
      // extra-flags section, versions 1 and 2 also have the setsequence int.
      flg0 = version == 0 ? 0x03 : 0x07;
    } else if ((typeByte & 0x80) != 0) {
      flg0 = in.readByte();
    }

    if ((flg0 & 0x01) != 0) {
      int n = in.readByte();
      if ((n & 0x01) != 0) {
        fl |= MolBond.UP;
      }
      if ((n & 0x02) != 0) {
        fl |= MolBond.DOWN;
      }
      if ((n & 0x04) != 0) {
        fl |= CIS;
      }
      if ((n & 0x08) != 0) {
        fl |= TRANS;
      }
      if ((n & 0x10) != 0) {
        fl |= CTUNSPEC;
      }
      if ((n & 0x20) != 0) {
        fl |= MolBond.STEREO2_CARE;
      }
    }
    if ((flg0 & 0x02) != 0) {
      // Versions 0 and 1 stored the extra-flags section as one byte; later versions write an int
      // so that the reaction-center codes up to 0x140 fit.
      int n = version <= 1 ? in.readByte() : in.readInt();
      if ((n & 0x01) != 0) {
        fl |= MolBond.TOPOLOGY_RING;
      }
      if ((n & 0x02) != 0) {
        fl |= MolBond.TOPOLOGY_CHAIN;
      }
      if ((n & 0x04) != 0) {
        fl |= MolBond.ARROW;
      }
      if ((n & 0x08) != 0) {
        fl |= MolBond.CONJUGATED;
      }
      if ((n & 0x10) != 0) {
        fl |= MolBond.COORDINATE;
      }

      // Bits 5..8 hold one reaction-center code, not independent bits; each value maps back to the
      // combined REACTING_CENTER_MASK value that writeObject encoded.
      int reactiontyp = (n & 0x01E0); // 480 = 0x01E0
      if (reactiontyp > 0) {
        if (0x20 == reactiontyp) {
          fl |= MolBond.RC_CHANGE;
        } else if (0x40 == reactiontyp) {
          fl |= MolBond.RC_MAKE_AND_CHANGE;
        } else if (0x60 == reactiontyp) {
          fl |= MolBond.RC_MAKE_OR_BREAK;
        } else if (0x80 == reactiontyp) {
          fl |= MolBond.RC_NOT_CENTER;
        } else if (0x100 == reactiontyp) {
          fl |= MolBond.RC_NOT_MODIFIED;
        } else if (0x120 == reactiontyp) {
          fl |= MolBond.RC_REACTING_CENTER;
        } else if (0x140 == reactiontyp) {
          fl |= MolBond.RC_UNMAPPED;
        }
      }
    }
    if ((flg0 & 0x04) != 0) {
      fl |= (in.readInt() & MolBond.SETSEQ_MAX) << MolBond.SETSEQ_OFF;
    }

    // Going through setFlags also bumps the graph-invariant counters of the parent graphs, if
    // theAtom1 already has a parent.
    setFlags(fl);
  }

  /**
  * Check equality of bonds in an undirected context
  */
  public final boolean equals(Object bond) {
    if (bond == this) {
      return true;
    }

    if ((bond instanceof MolBond)) {
      MolBond ab = (MolBond) bond;
      MolAtom ab1 = ab.theAtom1;
      MolAtom ab2 = ab.theAtom2;

      return (ab1 == theAtom1 && ab2 == theAtom2) || (ab1 == theAtom2 && ab2 == theAtom1);
    } else {
      return false;
    }
  }

  public String toString() {
    String name = super.toString();
    int pos = name.lastIndexOf('.');

    if (pos >= 0) {
      name = name.substring(pos + 1);
    }
    StringBuffer sb = new StringBuffer(name);
    sb.append('[');

    final int bt = getType();
    // Types 0..9 have names in bondNames; types 10..15 print as "?(n)".
    if (bt < bondNames.length) {
      sb.append(bondNames[bt]);
    } else {
      sb.append("?(").append(bt).append(")");
    }
    if (getSetSeq() != 0) {
      sb.append(",set");
      sb.append(getSetSeq());
    }

    sb.append(']');
    return sb.toString();
  }

  /**
   * These CEdge methods only forward to the atom-based methods.
   */
  public final MolAtom getNode1() {
    return getAtom1();
  }

  public final MolAtom getNode2() {
    return getAtom2();
  }

  public final MolAtom getOtherNode(MolAtom a1) {
    return getOtherAtom(a1);
  }

  public final MolBond cloneEdge(MolAtom a1, MolAtom a2) {
    return cloneBond(a1, a2);
  }

} // class MolBond
