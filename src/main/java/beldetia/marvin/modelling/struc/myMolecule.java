/*
 * Builds an index-based model of one molecule for 3D cleaning. It holds atom numbers, per-atom
 * flags packed into atomFlag, coordinates, bond arrays (bat, bdesc, ctab, blist and the bonds
 * matrix), an extended ring set and ring lookup tables. The SelectionMolecule constructor runs a
 * fixed pipeline: normalize bond types, aromatize, assign hybridization, fill atom, bond and ring
 * data, derive ring tables, take bond lengths from the wish group, add forced angles, group fused
 * rings, mark orphan aromatic rings, classify atoms and choose HOP ligand permutations; each step
 * reads arrays filled by earlier ones. getBangl turns these tables into target bond angles. The
 * Opt3D.MolCT methods expose lazily cached Dreiding descriptors and scratch buffers, and the
 * remaining methods build molecule copies and write HTML and structure files under DEBUG.
 */
package beldetia.marvin.modelling.struc;

import beldetia.marvin.modelling.CleanArgs;
import beldetia.marvin.modelling.CleanSettings;
import beldetia.marvin.modelling.TextUtils;
import beldetia.marvin.modelling.build.fafuse.WishListItem;
import beldetia.marvin.modelling.debug.CleanDebug;
import beldetia.marvin.modelling.debug.Printouts;
import beldetia.marvin.modelling.debug.Tracer;
import beldetia.marvin.modelling.debug.VerbosePrinter;
import beldetia.marvin.modelling.debug.debugPrintHTML;
import beldetia.marvin.modelling.debug.debugPrintout;
import beldetia.marvin.modelling.linalg.M;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.mm.Dreiding;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.util.Stopper;
import beldetia.marvin.modelling.util.U;
import beldetia.marvin.modelling.util.myList;
import beldetia.marvin.modules.Opt3D;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.SelectionMolecule;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.Vector;

public class myMolecule implements Opt3D.MolCT {
  /**
   * Source molecule passed to the SelectionMolecule constructor. The fragment constructor leaves
   * it null, so getOriginalMolCopy then rebuilds a molecule from this object's arrays instead of
   * cloning.
   */
  public SelectionMolecule originalM = null;

  /**
   * Times only the aromatize call made in the SelectionMolecule constructor.
   */
  Stopper aromaTimer = null;
  /**
   * Cached results of get2DCleanedCopy, getOriginalMolCopy and get2DCleanedMolfileName. Each is
   * built on first request and reused afterwards.
   */
  Molecule originalM_2Dcleaned_copy = null;
  Molecule originalM_copy = null;
  String saved2Dmolfilename = null;
  /**
   * Callbacks created once on first request. They are transient, so they are not serialized with
   * the object.
   */
  transient CallbackIface get2Dcb = null;
  transient CallbackIface get2DcbFname = null;

  /**
   * Atom count. Every per-atom array (anum, atomFlag, coord, grinv, rings, atomToRing, ...) has
   * length a and is indexed 0..a-1.
   */
  public int a = 0;
  /**
   * Atomic number of each atom, read from the molecule in fillAtomInfo or copied from the source
   * in the fragment constructor.
   */
  public int[] anum = null;

  /* Atom flags:
     1 unknown, 2 S, 4 SP, 8 SP2, 16 SP3 hybridization;
     0xf80 ligand configuration (128: up to 4, 256: 5, 512: 6, 1024: up to 8, 2048: more ligands);
     0x3000 classification (4096 chain, 8192 ring, 12288 inter-ring backbone atom)
  */
  public int[] atomFlag = null;

  /**
   * Cartesian x, y, z per atom. getCoordinates hands out the live row, so setCoordinates writes
   * straight into this array.
   */
  public double[][] coord = null;
  /**
   * Per-atom values filled by getGrinv of the source molecule; the fragment constructor copies
   * them through the atom list.
   */
  public int[] grinv = null;

  public int chainCenterCandidate = -1; /* last atom classified as chain atom,
				   see assignAtomClassification */

  public int b = 0;

  /**
   * Bond descriptor bits: 1 single, 2 double, 4 triple, 8 aromatic, 16 any other type.
   * fillRingInfo later ORs ring membership flags from myMoleculeConstants into the same ints.
   */
  public int[] bdesc = null;
  /**
   * Two rows of equal length b; bond i joins atom bat[0][i] and atom bat[1][i]. The bonds matrix
   * stores index i under both orders of the pair.
   */
  public int[][] bat = null;
  /* bat[0][i] -- bat[1][i] */
  public double[] blen = null;

  /**
   * ctab[i] lists the neighbours of atom i, and blist[i][j] is the bond joining atom i to
   * ctab[i][j]. The two arrays run in parallel and have identical row lengths.
   */
  public int[][] ctab = null;
  public int[][] blist = null;
  public int[][] bonds = null; // bond index for each atom pair, -1 if not bonded

  /**
   * Forced bond angles per centre atom: forcedAngleValue[c][k] is the angle A0-c-A2, with A0
   * holding the smaller end index. getBangl relies on that order and sorts its two ends the same
   * way before matching.
   */
  public double[][] forcedAngleValue = null;
  public int[][] forcedAngleA0 = null;
  public int[][] forcedAngleA2 = null;

  /**
   * A null array or a null row means the identity order; getLigandNumber then reports positions
   * straight from ctab.
   */
  public int[][] ligandPermutation = null;
    /* to help HOP optimization find a good ligand permutation */

  // Rings
  private int[][] cssr = null;
  /**
   * Rings as atom lists in ring order, consecutive entries bonded and the last bonded to the
   * first. It holds the molecule's SSSR plus any rings getHackedSSSR adds.
   */
  public int[][] SSSR = null;
  /**
   * Per-ring flags: bit 2 marks a ring of at most six atoms, and myMoleculeConstants.R_AROMATIC
   * marks an aromatic ring.
   */
  public int[] ringflags = null;
  public int[][] ringSet = null;
  /* ringSet contains the SSSR indices of the rings of each fused ring set */

  public int[] rings = null;

  public int[][] atomToRing = null; /* count = rings[] */
  public int[][] atomToRingNextP = null;
  public int[][] atomToRingPrevP = null;
    /* next and previous atom of the atom in the ring atomToRing[atom][ri] */

  public int[][] bondToRing = null;

  /**
   * Maps an atom index of the source molecule to its index in this fragment, or -1 if the atom is
   * not in it. Only the fragment constructor sets it.
   */
  int[] atomProjection = null;

  /**
   * Scratch buffers that callers exchange coordinates through. Each getter allocates its buffer on
   * first call and returns the same array afterwards, so a caller can hold the reference while
   * askCoordinates or askLocalCoordinates refills it.
   */
  double[][] atomLocalCoordinateScratch = null;  // [4][3]
  /**
   * Three-element buffer shared by askCoordinates (atom to buffer) and setCoordinates (buffer to
   * atom).
   */
  double[] atomCoordinateScratch = null;
  /**
   * Atom indices chosen by the caller; askLocalCoordinates copies the coordinates of these atoms
   * into atomLocalCoordinateScratch.
   */
  int[] atomNumberScratch = null;
  double[][] localDerivateScratch = null;  // [4][3]

  /* Dreiding descriptor cache, filled by fillDreidingDescriptors */
  int[] D_anum = null;
  /**
   * D_batom1 and D_batom2 are assigned the two rows of bat themselves, so changes to bat show
   * through them.
   */
  int[] D_batom1 = null;
  int[] D_batom2 = null;
  /**
   * Bond order codes from getBondOrder, one per bond.
   */
  public int[] D_bondOrders = null;

  /**
   * D_CTAB and D_Blist alias ctab and blist. D_BOlist[i][j] is the order code of the bond from
   * atom i to its neighbour ctab[i][j].
   */
  public int[][] D_CTAB = null;
  public int[][] D_Blist = null;
  public int[][] D_BOlist = null;

  /**
   * Bond order codes returned by getBondOrder and getBondOrders. constructMolecule maps them back
   * to molecule bond flags 1, 2, 3 and 4.
   */
  public static final int BONDORDER_SINGLE = 2;
  public static final int BONDORDER_DOUBLE = 4;
  public static final int BONDORDER_TRIPLE = 6;
  public static final int BONDORDER_AROMATIC = 3;

  /**
   * Built once by getWishGroup; later calls return it unchanged, even with different settings.
   */
  private WishGroup wg = null;
  /**
   * Force field cached by getForceField. getMMFF replaces it with an MMFF94 instance.
   */
  private ForceField ff = null;

  /**
   * Input coordinates kept only when CleanArgs.OPT_DEBUG_USEORIGCOORDINATES is set and no two
   * atoms share all three coordinates. get2DCleanedCopy then uses them instead of running a 2D
   * clean.
   */
  double[][] coordinatesFromOrig = null;

  /**
   * Allocates a four-slot buffer on first call. Callers write atom indices into it and then call
   * askLocalCoordinates.
   */
  public int[] getAtomNumberScratch(){
    if(atomNumberScratch == null) atomNumberScratch = new int[4];
    return atomNumberScratch;
  }

  /**
   * Returns the stored row itself, not a copy; writing into it moves the atom.
   */
  double[] getCoordinates(final int atom){
    return coord[atom];
  }

  /**
   * Drops every Dreiding cache. The next getter call then runs fillDreidingDescriptors again from
   * the current anum, bat, bdesc, ctab and blist, which is needed after any of these change.
   */
  void invalidateDreiding(){
    D_anum = null;
    D_batom1 = null;
    D_batom2 = null;
    D_bondOrders = null;
    D_CTAB = null;
    D_Blist = null;
    D_BOlist = null;
  }

  /**
   * Fills all seven caches together; each getter below calls it when its own field is null.
   * Example: ctab[0] = {1, 2}, blist[0] = {0, 1}, bond 0 single and bond 1 aromatic gives
   * D_BOlist[0] = {2, 3}.
   */
  public void fillDreidingDescriptors(){
    D_anum = anum;
    D_batom1 = bat[0];
    D_batom2 = bat[1];
    D_bondOrders = new int[ b ];
    for(int i=0; i<b; i++) D_bondOrders[i] = getBondOrder(i);

    D_CTAB = ctab;
    D_Blist = blist;
    D_BOlist = new int[ctab.length][];
    for(int i=0; i<ctab.length; i++){
      D_BOlist[i] = new int[ctab[i].length];
      for(int j=0; j<ctab[i].length; j++)
	D_BOlist[i][j] = D_bondOrders[D_Blist[i][j]];
    }
  }

  /**
   * Copies the coordinates of the first ncenter atoms named in atomNumberScratch into the rows of
   * atomLocalCoordinateScratch. It stops at the shorter buffer and does nothing until both getters
   * have created their buffers.
   */
  public void askLocalCoordinates(int ncenter){
    if(atomNumberScratch == null) return;
    if(atomLocalCoordinateScratch == null) return;
    for(int ind=0; ind<ncenter; ind++) {
      if(ind>=atomNumberScratch.length) break;
      if(ind>=atomLocalCoordinateScratch.length) break;
      double[] xyz = getCoordinates( atomNumberScratch[ind] );
      for(int i=0; i<3; i++) atomLocalCoordinateScratch[ind][i] = xyz[i];
    }
  }
  /**
   * Does nothing until getAtomCoordinateScratch has created the buffer, so callers must fetch the
   * buffer first and then read it after each call.
   */
  public void askCoordinates(int atomno){
    if(atomCoordinateScratch == null) return;
    double[] xyz = getCoordinates( atomno );
    for(int i=0; i<3; i++) atomCoordinateScratch[i] = xyz[i];
  }
  /**
   * Reverse of askCoordinates: writes the buffer into the live coordinate row of atomno.
   */
  public void setCoordinates(int atomno){
    if(atomCoordinateScratch == null) return;
    double[] xyz = getCoordinates(atomno);
    for(int i=0; i<3; i++) xyz[i] = atomCoordinateScratch[i];
  }
  public void derivateUpdatedNotification(){

  }
  public double[][] getAtomLocalCoordinateScratch(){
    if(atomLocalCoordinateScratch == null){
      atomLocalCoordinateScratch = new double[4][3];
    }
    return atomLocalCoordinateScratch;
  }
  public double[] getAtomCoordinateScratch(){
    if(atomCoordinateScratch == null){
      atomCoordinateScratch = new double[3];
    }
    return atomCoordinateScratch;
  }
  /**
   * Returns anum itself through the cache, not a copy.
   */
  public int[] getAtomNumbers(){
    if(D_anum == null){
      fillDreidingDescriptors();
    }
    return D_anum;
  }
  public int[] getBAtom1(){
    if(D_batom1 == null){
      fillDreidingDescriptors();
    }
    return D_batom1;
  }
  public int[] getBAtom2(){
    if(D_batom2 == null){
      fillDreidingDescriptors();
    }
    return D_batom2;
  }
  /** 0-based index value of bond. */
  public int getBondOrder(int bondno){
    // Flags are tested in the order aromatic, double, triple, so a descriptor carrying both 8 and
    // 2 reports aromatic. Bond indices at or beyond b fall back to single.
    if(bondno < b){
      if( isSet( bdesc[bondno], 8 ) ) return BONDORDER_AROMATIC;
      if( isSet( bdesc[bondno], 2 ) ) return BONDORDER_DOUBLE;
      if( isSet( bdesc[bondno], 4 ) ) return BONDORDER_TRIPLE;
      return BONDORDER_SINGLE;
    }else return BONDORDER_SINGLE;
  }
  public int[] getBondOrders(){
    if(D_bondOrders == null){
      fillDreidingDescriptors();
    }
    return D_bondOrders;
  }
  /**
   * Scans the cached neighbour list of atomno0 and returns the parallel bond index, or -1 when the
   * atoms are not bonded. This gives the same result as the bonds matrix but needs no a-by-a
   * table.
   */
  public int getBond(int atomno0, int atomno1){
    if(D_CTAB == null){
      fillDreidingDescriptors();
    }
    for(int i=0; i<D_CTAB[atomno0].length; i++)
      if(D_CTAB[atomno0][i] == atomno1) return D_Blist[atomno0][i];
    return -1;
  }
  public int[][] getCtab(){
    if(D_CTAB == null){
      fillDreidingDescriptors();
    }
    return D_CTAB;
  }
  public int[][] getBList(){
    if(D_Blist == null){
      fillDreidingDescriptors();
    }
    return D_Blist;
  }
  public int[][] getBOlist(){
    if(D_BOlist == null){
      fillDreidingDescriptors();
    }
    return D_BOlist;
  }


  public double[][] getLocalDerivateScratch(){
    if(localDerivateScratch == null){
      localDerivateScratch = new double[4][3];
    }
    return localDerivateScratch;
  }

  /**
   * Returns -1.0 for an unbonded pair; otherwise it reads the equilibrium length from blen, which
   * must already be filled.
   */
  public double getBlen(int atomno1, int atomno2){
    if(bonds[atomno1][atomno2] == -1) return -1.0;
    else return blen[ bonds[atomno1][atomno2] ];
  }

  /**
   * Neighbour count of the atom, which equals the length of its ctab and blist rows.
   */
  public int getLigands( int atomno ){
    return blist[atomno].length;
  }

  /**
   * Gives the position of atomno2 among the ligands of atomno1, or -1 if it is not a neighbour.
   * With a permutation, position i is the one where ctab[atomno1][perm[i]] equals atomno2.
   * Example: ctab row {5, 7, 9} and perm {2, 0, 1}; asking for 5 gives 1, because perm[1] = 0.
   */
  public int getLigandNumber(int atomno1, int atomno2){
    int li = -1;

    if( ligandPermutation == null
	|| ligandPermutation[atomno1] == null
	)
      {
	for(int i=0; i<ctab[atomno1].length; i++){
	  if( ctab[atomno1][i] == atomno2 ){
	    li = i;
	    break;
	  }
	}
	return li;
      }

    // HOP ligand permutation update
    for (int i = 0; i < ctab[atomno1].length; i++) {
      if (ctab[atomno1][ligandPermutation[atomno1][i]] ==
          atomno2) {
        li = i;
        break;
      }
    }
    return li;
  }

  /**
   * Bit layout of the codes built by getSSpInfo: a 1D field in bits 0-7, a 2D field in bits 8-15
   * with base 256, and bit 16 as the unused marker.
   */
  public int getSSpUnusedBase(){ return (1 << 16); }
  public int getSSp2DMask (){ return (255 << 8); }
  public int getSSp2DBase (){ return (1 << 8); }
  public int getSSp1DMask (){ return (255); }

  /**
   * Counts the bits set in all three masks at once. The unsigned shift empties the value even when
   * the sign bit is set. Example: s = 1011b, m = 0011b, i = 0110b gives 0010b, so the result is 1.
   */
  public int calculateOverlap( int s, int m, int i ){
    int overlap = 0;
    int test = s & m & i;
    while(test != 0){
      if( (test&1) != 0 ) overlap++;
      test >>>= 1; // bits are filled in with zeroes
    }
    return overlap;
  }

  /** Return can be null. */
  public int[][] getHOPPermutations( int SSp2dbase ){
    // Candidate ligand orderings by ligand-configuration code. For 256 (five ligands) the ten rows
    // name every pair of ligands first, then the other three, each part ascending. For 512 (six
    // ligands) the fifteen rows split the six ligands into three pairs, written pair by pair.
    // Every other code returns null.
    switch( SSp2dbase ){
    case 256:
      return new int[][]{
	{ 0, 1, 2, 3, 4 },
	{ 0, 2, 1, 3, 4 },
	{ 0, 3, 1, 2, 4 },
	{ 0, 4, 1, 2, 3 },
	{ 1, 2, 0, 3, 4 },
	{ 1, 3, 0, 2, 4 },
	{ 1, 4, 0, 2, 3 },
	{ 2, 3, 0, 1, 4 },
	{ 2, 4, 0, 1, 3 },
	{ 3, 4, 0, 1, 2 }
      };
    case 512:
      return new int[][] {
	{ 0, 1, 2, 3, 4, 5 },
	{ 0, 1, 2, 4, 3, 5 },
	{ 0, 1, 2, 5, 3, 4 },
	{ 0, 2, 1, 3, 4, 5 },
	{ 0, 2, 1, 4, 3, 5 },
	{ 0, 2, 1, 5, 3, 4 },
	{ 0, 3, 1, 2, 4, 5 },
	{ 0, 3, 1, 4, 2, 5 },
	{ 0, 3, 1, 5, 2, 4 },
	{ 0, 4, 1, 2, 3, 5 },
	{ 0, 4, 1, 3, 2, 5 },
	{ 0, 4, 1, 5, 2, 3 },
	{ 0, 5, 1, 2, 3, 4 },
	{ 0, 5, 1, 3, 2, 4 },
	{ 0, 5, 1, 4, 2, 3 }
      };
    case 1024:
      return null;
    default:
      return null;
    }
  }

  /**
   * Builds a position code for ligand lig1 of atom from the ligand's possibly permuted position
   * and the atom's ligand-configuration bits. Examples: code 128 with position 2 gives 256*4 =
   * 1024. Code 256 gives 1 for positions 0 and 1 and 256 for the rest. Code 512 with position 4
   * gives 1<<2 = 4.
   */
  public int getSSpInfo(int atom, int lig1){
    int actLig = getLigandNumber( atom, lig1 );
    int lignoCode = atomFlag[atom] & 0xf80;
    int SSp2D = getSSp2DBase();

    switch( lignoCode ){
    case 128:
      return SSp2D * ( 1<<actLig );
    case 256:
      return
	SSp2D * ( actLig <= 1 ? 0:1 )
	+ ( actLig <= 1 ? 1:0 );
    case 512:
      return 1 << (actLig >>> 1);
    case 1024: {
      // Code 1024: the low two bits of the position select the bit, and bit 4 of the position
      // mirrors them. Example: position 5 gives 1, mirrored to 2, so the result is 4.
      int nbase4 = actLig & 3;
      if( (actLig & 4) != 0 ) nbase4 ^= 3;
      return 1 << nbase4;
    }
    case 2048: {
      // Positions 0-5 and 11-0 share low bits, e.g. positions 4 and 7 both get 16. Each case then
      // adds two 2D bits; position 7 returns 512 + 2048 + 16 = 2576.
      final int res = 1 << (actLig <= 5 ? actLig:11-actLig );
      final int s1 = SSp2D * 1;
      final int s2 = SSp2D * 2;
      final int s4 = SSp2D * 4;
      final int s8 = SSp2D * 8;
      switch( actLig ){
      case 0:
	return s1 + s4 + res;
      case 1:
	return s1 + s2 + res;
      case 2:
	return s2 + s4 + res;
      case 3:
	return s4 + s8 + res;
      case 4:
	return s2 + s8 + res;
      case 5:
	return s1 + s8 + res;
      case 6:
	return s1 + s8 + res;
      case 7:
	return s2 + s8 + res;
      case 8:
	return s4 + s8 + res;
      case 9:
	return s2 + s4 + res;
      case 10:
	return s1 + s2 + res;
      case 11:
	return s1 + s4 + res;
      default:
	return 0;
      }
    }
    default:
      return 0;
    }
  }


  /**
   * Same as the four-argument form without a coordinate query, so the placed-ligand branch in the
   * sp2 case is skipped.
   */
  public double getBangl( int atomno1, int atom, int atomno2 ){
    return getBangl( atomno1, atom, atomno2, null );
  }
  /* getBangl:
     -1 means that bond or ring data is missing
  */
  public double getBangl( int atomno1, int atom, int atomno2, StereoCriteriaList.coordinateQuery cQuery ){

    // Decides in this order: a matching forced angle, then the aromatic ring rules, then the rules
    // of the centre atom's ligand configuration. It returns -1 when no forced angle matches and
    // the bond or ring tables are missing, which is the case in a fragment built by the
    // array-copying constructor.
    debugPrintout Td = null;
    if(CleanArgs.cltracer != null)
      if( CleanArgs.cltracer.getExtensiveDebug() )
	Td = CleanArgs.cltracer.getDebug();

    if ( Td != null ){
      Td.printB("Bond angle");
      Td.println("a0-a1-a2: " + atomno1 + " " + atom + " " + atomno2);
    }

    // Forced ends are stored with the smaller index first, so the query ends are sorted the same
    // way before matching.
    if( forcedAngleValue != null && forcedAngleValue[atom] != null ){
      final int rano1 = ( atomno1 <= atomno2 ) ? atomno1 : atomno2;
      final int rano2 = ( atomno1 <= atomno2 ) ? atomno2 : atomno1;
      for( int forced=0; forced<forcedAngleValue[atom].length; forced++ ){
	if( forcedAngleA0[atom][forced] == rano1 && forcedAngleA2[atom][forced] == rano2 ){
	  if ( Td != null ) Td.println("Forced angle=" + forcedAngleValue[atom][forced] );
	  return forcedAngleValue[atom][forced];
	}
      }
    }


    // Both ends are expected to be bonded to atom, because their bonds entries are used directly
    // as bdesc indices.
    if( bonds != null && rings != null && SSSR != null ){
      boolean bt1 = isSet( bdesc[ bonds[atomno1][atom] ], 8 );
      boolean bt2 = isSet( bdesc[ bonds[atom][atomno2] ], 8 );
      // The aromatic rules apply only when all three atoms are classified as ring atoms (8192) and
      // both bonds carry the aromatic bit.
      boolean at = ( (atomFlag[ atom ] & 0x3000) == 8192 );
      boolean at1 = at && bt1 && ((atomFlag[atomno1] & 0x3000) == 8192);
      boolean at2 = at && bt2 && ((atomFlag[atomno2] & 0x3000) == 8192);

      if( at1 && at2 ){
        // Aromatic atoms
        if ( Td != null ) Td.println("Aromatic rings");

	// The smallest aromatic ring holding all three atoms fixes the angle as the interior angle of
	// a regular polygon, using integer division. Examples: size 6 gives 120, 5 gives 180 - 72 =
	// 108, and 7 gives 180 - 51 = 129.
	int smallestRing = -1;
	int srsz = 0;
	// Look for common ring
	for( int r=0; r<rings[atomno1]; r++ ){
	  int rref = atomToRing[atomno1][r];
	  if( (ringflags[ rref ] & myMoleculeConstants.R_AROMATIC) == 0 ) continue;
	  for( int r1=0; r1<rings[atom]; r1++ ){
	    if( atomToRing[atom][r1] != rref ) continue;
	    for( int r2=0; r2<rings[atomno2]; r2++ ){
	      if( atomToRing[atomno2][r2] != rref ) continue;
	      int rsz = SSSR[rref].length;
	      if( smallestRing == -1 || rsz < srsz ){
		smallestRing = rref;
		srsz = rsz;
	      }
	    }
	  }
	}
	if ( Td != null ) Td.println("Smallest common ring ID=" + smallestRing + " size=" + srsz);
	if( smallestRing != -1 ){
	  return 180 - 360 / srsz;
	}

	// Two different rings, find smallest rings
	int arfl = -1;
	// With no common ring, each bond takes the smallest ring it shares with the centre, preferring
	// aromatic rings. The result sums the two exterior angles.
	int arfs = 0;
	int arsl = -1;
	int arss = 0;

	// Smallest aromatic ring shared by atomno1 and atom
	for (int r=0;r<rings[atomno1];r++){
	  int rref = atomToRing[atomno1][r];
	  if ((ringflags[rref] & myMoleculeConstants.R_AROMATIC) == 0) continue;
	  for (int r1=0; r1<rings[atom]; r1++){
	    if (rref == atomToRing[atom][r1]) {
	      int rsz = SSSR[rref].length;
	      if (arfl == -1 || arfs > rsz) {
		arfl = rref;
		arfs = rsz;
	      }
	    }
	  }
	}

	// Otherwise any shared ring
	if (arfs == 0) {
	  // Only reached when no aromatic ring holds atomno1 and atom; any shared ring is then
	  // accepted.
	  for (int r=0; r<rings[atomno1]; r++){
	    int arref = atomToRing[atomno1][r];
	    for (int r1 = 0; r1<rings[atom]; r1++){
	      if (arref == atomToRing[atom][r1]) {
		int arrsz = SSSR[arref].length;
		if ( arfl == -1 || arfs > arrsz) {
		  arfl = arref;
		  arfs = arrsz;
		}
	      }
	    }
	  }
	}

	// Smallest aromatic ring shared by atom and atomno2
	for (int r1=0;r1<rings[atom];r1++){
	  int rp = atomToRing[atom][r1];
	  if ((ringflags[rp] & myMoleculeConstants.R_AROMATIC) == 0) continue;
	  for (int r2=0;r2<rings[atomno2];r2++){
	    if ( rp == atomToRing[atomno2][r2] ) {
	      int sslzs = SSSR[rp].length;
	      if (arsl == -1 || arss > sslzs) {
		arsl = rp;
		arss = sslzs;
	      }
	    }
	  }
	}
	// Otherwise any shared ring
	if (arss==0) {
	  for (int r=0;r<rings[atom];r++){
	    int arrp = atomToRing[atom][r];
	    for (int r1=0;r1<rings[atomno2];r1++){
	      if (arrp == atomToRing[atomno2][r1]) {
		int arrs = SSSR[arrp].length;
		if ( arsl == -1 || arss > arrs) {
		  arsl = arrp;
		  arss = arrs;
		}
	      }
	    }
	  }
	}

	// A bond with no shared ring counts as part of a six-membered ring. Example: sizes 5 and 6
	// give 72 + 60 = 132, and two six-rings give 120.
	if (arfs==0) arfs=6;
	if (arss==0) arss=6;
	return 360 / arfs + 360 / arss;
      }

      // For centres with more than four ligands, the two ligand positions (after any permutation)
      // are sorted so that i1r <= i2r, which the position rules below assume.
      int mask = atomFlag[atom] & 0xf80;
      int ncnctd = getLigands(atom);
      int i1r = -1;
      int i2r = -1;
      if( ncnctd > 4 ){
	i1r = getLigandNumber( atom, atomno1 );
	i2r = getLigandNumber( atom, atomno2 );
	if(i2r < i1r){
	  final int t = i1r;
	  i1r = i2r;
	  i2r = t;
	}
      }

      if ( Td != null ) Td.println("Angle based on ligCfg=" + mask);

      // Chooses the angle from the ligand-configuration bits set in fillBondInfo: 128 for up to
      // four ligands, then 256, 512, 1024 and 2048 for larger counts.
      switch( mask ){
      case 128:
        // An atom that is SP3 or has four neighbours gets the tetrahedral angle below. Otherwise,
        // an atom that is neither SP2 nor three-connected is linear (180) if it is SP or
        // two-connected, else tetrahedral. SP2 or three-connected atoms go on to the checks below.
        if( (atomFlag[atom] & 16) == 0 && ncnctd != 4 ){
          if( (atomFlag[atom] & 8) == 0 && ncnctd != 3 ){
            if( (atomFlag[atom] & 4) == 0 && ncnctd != 2 ) return 109.47122;
            return 180.0;
          }
          // check X-atom-X angle
          for(int i=0; i<ctab[atomno1].length; i++){
            // If some atom is a neighbour of atomno1, of the centre and of atomno2 at once, the
            // angle is 120.
            for(int j=0; j<ctab[atom].length; j++)
              for(int k=0; k<ctab[atomno2].length; k++){
                if( ctab[atomno1][i] == ctab[atom][j]
		    && ctab[atomno1][i] == ctab[atomno2][k]
		    )
                  {
                    return 120.0;
                  }
              }
          }
	  // When the centre, one end and another ligand are already placed, the free angle is split
	  // evenly. Example: a placed angle of 100 between the fixed end and the other ligand gives
	  // (360 - 100) / 2 = 130. If both ends are placed, atomno2 counts as the fixed one.
	  if( cQuery != null && cQuery.isPlaced( atom ) ){
	    int fixedLig = -1;
            if(cQuery.isPlaced( atomno1 ))
	      fixedLig = atomno1;
            if(cQuery.isPlaced( atomno2 ))
	      fixedLig = atomno2;
	    if( fixedLig != -1 ){
	      int freeLig = -1;
	      for(int i=0; i<ctab[atom].length; i++)
		if( ctab[atom][i] != atomno1 && ctab[atom][i] != atomno2
		    && cQuery.isPlaced( ctab[atom][i] )
		    )
		  freeLig = ctab[atom][i];
	      if( freeLig != -1 ){
		return ( 360.0 - WishListItem.calcBondAngle(cQuery.get(fixedLig), cQuery.get( atom ), cQuery.get( freeLig ))  )/2.0;
	      }
	    }
	  }
	  return 120.0;
        }
        return 109.47122;
      // Five ligands: positions 0 and 1 are opposite (180). Two positions both in 2..4 give 120,
      // and a mixed pair gives 90.
      case 256:
        if( i1r == 0 && i2r == 1 ) return 180.0;
        if( i1r != 0 && i2r != 0 && i1r != 1 && i2r != 1 ) return 120.0;
        return 90.0;
      // Six ligands pair up as {0,1}, {2,3} and {4,5} through i & 6; a pair in the same group is
      // opposite (180), anything else 90. Example: positions 2 and 3 both give 2, so 180.
      case 512:
        // Linear angle
        if( (i1r & 6 ) == (i2r & 6) )
          return 180.0;
        return 90.0;
      case 1024:
        // Cube angle
        {
          // Positions 0..7 act as cube corners given by three bits. One differing bit is an edge
          // (70.52878), two a face diagonal (109.47122), and three opposite corners (180).
          // Example: positions 0 and 3 differ in two bits, giving 109.47122.
          int xor = i1r ^ i2r;
          int bits = ((xor&1) == 0 ? 0:1) + ((xor&2) == 0 ? 0:1) + ((xor&4) == 0 ? 0:1);
          if(bits == 1) return 70.52878;
          if(bits == 2) return 109.47122;
          return 180.0;
        }
      case 2048:
        {
	  // Positions whose sum is 11 are opposite each other.
	  if( i1r + i2r == 11 ){
	    return 180.0;
	  }

	  // Each position fills two of four slots with a value. The first slot both positions fill
	  // decides the angle through the difference of their values. Example: positions 0 and 1 both
	  // fill slot 0, with values 0 and 1, so the difference is 1 and the angle is 60.
	  int[][] resColl = new int[2][4];

	  for(int i=0; i<2; i++)
	    {
	      for(int j=0; j<4; j++) resColl[i][j] = -1;
	      switch( i == 0 ? i1r:i2r ){
	      case 0:
		resColl[i][0] = 0;
		resColl[i][2] = 1;
		break;
	      case 1:
		resColl[i][0] = 1;
		resColl[i][1] = 0;
		break;
	      case 2:
		resColl[i][1] = 5;
		resColl[i][2] = 0;
		break;
	      case 3:
		resColl[i][2] = 2;
		resColl[i][3] = 0;
		break;
	      case 4:
		resColl[i][1] = 1;
		resColl[i][3] = 1;
		break;
	      case 5:
		resColl[i][0] = 2;
		resColl[i][3] = 2;
		break;
	      case 6:
		resColl[i][0] = 5;
		resColl[i][3] = 5;
		break;
	      case 7:
		resColl[i][1] = 4;
		resColl[i][3] = 4;
		break;
	      case 8:
		resColl[i][2] = 5;
		resColl[i][3] = 3;
		break;
	      case 9:
		resColl[i][1] = 2;
		resColl[i][2] = 3;
		break;
	      case 10:
		resColl[i][0] = 4;
		resColl[i][1] = 3;
		break;
	      case 11:
		resColl[i][0] = 3;
		resColl[i][2] = 4;
		break;
	      default:
		break;
	      }
	    }

	  int joknum = -1;
	  for(int i=0; i<4; i++)
	    if( resColl[0][i] >= 0 && resColl[1][i] >= 0 )
	      {
		joknum = i;
		break;
	      }
	  if( joknum >= 0 ){
	    // Differences 1 and 5 give 60, 2 and 4 give 120, and 3 gives 180. With no common slot, the
	    // angle is 90.
	    switch( Math.abs( resColl[0][joknum] - resColl[1][joknum] ) ){
	    case 1:
	      return 60.0;
	    case 2:
	      return 120.0;
	    case 3:
	      return 180.0;
	    case 4:
	      return 120.0;
	    case 5:
	      return 60.0;
	    default:
	      break;
	    }
	  }
	  return 90.0;
        }
      // Unknown configuration codes fall back to the tetrahedral angle.
      default:
        return 109.47122;
      }
    }

    return -1.0;
  }


  /* Construct a molecule fragment of the atoms in atomList.
     A null atomProjection is computed from atomList.
  */
  public myMolecule( final int[] atomList, int[] atomProjection,
		     final myMolecule mmSrc, final debugPrintout Td )
  {
    // Fragment atom i is source atom atomList[i], and all per-atom data is copied through that
    // mapping. Ring tables, blen and forced angles are not built, so getBangl returns -1 on a
    // fragment.
    originalM = null;

    // Example: mmSrc.a = 5 and atomList = {3, 1} give the projection {-1, 1, -1, 0, -1}.
    if( atomProjection == null ){
      atomProjection = new int[ mmSrc.a ];
      for(int i=0; i<mmSrc.a; i++) atomProjection[i] = -1;
      for(int i=0; i<atomList.length; i++) atomProjection[ atomList[i] ] = i;
    }

    this.atomProjection = atomProjection;

    if( Td != null ){
      Td.incLevel("Construct molecule fragment");
      Td.printBC("Construct molecule");
    }

    // Source atom indices in atomList must be distinct; a repeated index would leave only the last
    // position in atomProjection.
    this.a = atomList.length;

    this.anum = new int[a];
    this.atomFlag = new int[a];
    this.coord = new double[a][3];
    this.grinv = new int[a];

    for(int i=0; i<a; i++){
      this.grinv[i] = mmSrc.grinv[atomList[i]];
      this.anum[i] = mmSrc.anum[atomList[i]];
      this.atomFlag[i] = mmSrc.atomFlag[atomList[i]];
      for(int di=0; di<3; di++)
	this.coord[i][di] = mmSrc.coord[atomList[i]][di];
    }


    // Each bond inside the fragment is counted once from each end, so the sum is halved
    // afterwards. Example: a three-atom chain counts 1 + 2 + 1 = 4, giving 2 bonds.
    this.b = 0;
    ctab = new int[ a ][];
    for(int i=0; i<a; i++) {
      int noctab = 0;
      for(int j=0; j<mmSrc.ctab[ atomList[i] ].length; j++)
	if( atomProjection[ mmSrc.ctab[ atomList[i] ][j] ] >= 0 )
	  {
	    noctab++;
	    this.b++;
	  }
      ctab[i] = new int[noctab];
      int ind = 0;
      for(int j=0; j<mmSrc.ctab[ atomList[i] ].length; j++)
	if( atomProjection[ mmSrc.ctab[ atomList[i] ][j] ] >= 0 )
	    ctab[i][ind++] = atomProjection[ mmSrc.ctab[ atomList[i] ][j] ];
    }
    b /= 2;


    bdesc = new int[b];
    bat = new int[2][b];
    int ind = 0;

    // Keeps the bonds whose two atoms both lie in the fragment, in source order, together with
    // their full descriptors including ring bits.
    for(int i=0; i<mmSrc.b; i++){
      int a0 = atomProjection[mmSrc.bat[0][i]];
      int a1 = atomProjection[mmSrc.bat[1][i]];
      if( a0 >= 0 && a1 >= 0 ){
	bdesc[ind] = mmSrc.bdesc[i];
	bat[0][ind] = a0;
	bat[1][ind] = a1;
	ind++;
      }
    }


    blist = new int[ctab.length][];
    for(int i=0; i<blist.length; i++) blist[i] = new int[ctab[i].length];
    // Records the bond index in blist at the matching neighbour slot of each end. It throws when
    // an end has no ctab entry for the other, meaning ctab and bat disagree.
    for(int i=0; i<b; i++){
      for(int k=0; k<2; k++){
        int atom = bat[1-k][i];
        int lig = bat[k][i];
        int j;
        for(j=0; j<blist[atom].length && ctab[atom][j] != lig; j++) {}
        if( j == blist[atom].length ){
          System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
          System.err.println("bat[ 0 ]: " + U.sel(bat[0]));
          System.err.println("bat[ 1 ]: " + U.sel(bat[1]));
          System.err.println("ctab: " + U.toString(ctab));
          throw new UnsupportedOperationException();
        }
        blist[atom][j] = i;
      }
    }


    // An a-by-a matrix filled with -1 except at bonded pairs, which both hold the bond index.
    this.bonds = new int[a][a];
    for(int i=0; i<a; i++) for(int j=0; j<a; j++) bonds[i][j] = -1;
    for(int i=0; i<b; i++)
      this.bonds[ this.bat[0][i] ][ this.bat[1][i] ] =  this.bonds[ this.bat[1][i] ][ this.bat[0][i] ] = i;

    if( Td != null ) Td.decLevel();
  }


  /* Extends the SSSR of the molecule with rings found in the
     symmetric difference (GF(2) edge sum) of the SSSR rings.
  */
  public int[][] getHackedSSSR( SelectionMolecule m, debugPrintout Td ){
    // Reads bonds, bat, ctab, blist, a and b, so fillBondInfo must already have run on the same
    // molecule.
    int[][] SSSR = m.getSSSR();

    final BitSet changes2cssr = new BitSet(b);

    if( Td != null )
      {
	Td.printBC("Entering SSSR expansion");
	Td.printBC("SSSR edge sum calculation");
      }

    // Toggles every ring bond in a bit set, so a bond stays set only if an odd number of SSSR
    // rings contain it. Example: two six-rings sharing one bond clear that bond and leave the
    // ten-bond outer perimeter.
    for(int i=0; i<SSSR.length; i++)
      for(int j=0; j<SSSR[i].length; j++)
	{
	  int e1 = j==0 ? SSSR[i][SSSR[i].length-1]:SSSR[i][j-1];
	  int e2 = SSSR[i][j];
	  int bo = bonds[e1][e2];

	  if( changes2cssr.get(bo) ){
	    changes2cssr.clear(bo);
	  }
	  else {
	    changes2cssr.set(bo);
	  }
	}

    if( Td != null ) Td.printBC("New rings atoms calculation");
    // Counts the remaining edges at each atom; an atom on a simple cycle of remaining edges counts
    // 2.
    int[] sssratoms = new int[a];
    for(int i=0; i<b; i++)
      if( changes2cssr.get(i) )
	{
	  int atom1 = bat[0][i];
	  int atom2 = bat[1][i];
	  sssratoms[atom1]++;
	  sssratoms[atom2]++;
	  if( Td != null ) Td.println("New edge#" + i + " " + atom1 + "-" + atom2 );
	}

    if( Td != null ){
      Td.print("Atom edge connections");
      Td.printVector( sssratoms );
    }

    // Accepted rings start at atom i and follow successor links recorded in ano1 during the walk.
    myList newRings = new myList( SSSR.length );
    if( Td != null ) Td.printBC("Look for new rings");
    for(int i=0; i<a; i++)
      {
	// Walks from atom i along remaining edges to unvisited atoms. When several unvisited
	// neighbours exist, the last one in ctab order is taken.
	while( sssratoms[i] > 0 )
	  {
	    if( Td != null )  Td.printB("New ring candidate. Base atom: " + i);

	    // walk along the remaining edges starting from atom i
	    BitSet walked = new BitSet(a);
	    int[] ano1 = new int[a];
	    int ringsize = 0;

	    int actatom = i;
	    boolean walkDone = false;
	    boolean invalid = false;

	    // At each step btr counts remaining edges back to visited atoms. The walk continues while
	    // there is a new atom and at most one such edge. A closed ring ends with exactly two back
	    // edges, one of them to the start atom.
	    while( !walkDone ){
	      walked.set( actatom );
	      ringsize++;

	      int btr = 0; // number of edges leading back to walked atoms
	      boolean btf = false; // one of them leads to the start atom
	      int newano = -1;
	      for(int j=0; j<ctab[actatom].length; j++)
		{
		  int j1 = ctab[actatom][j];
		  if( sssratoms[j1] > 0 && changes2cssr.get( blist[actatom][j] ) )
		    {
		      if( walked.get(j1) )
			{
			  btr++;
			  if( j1 == i ) btf = true;
			}
		      else newano = j1;
		    }
		}

	      if( Td != null )
		Td.println( "btr=" + btr + " newano=" + newano + " btf=" + btf);

	      if( btr <= 1 && newano != -1 ){
		ano1[actatom] = newano;
		actatom = newano;
	      }
	      else {
		walkDone = true;
		if( btr != 2 || !btf ) invalid = true;
	      }
	    }
	    // Rings of eight or more atoms are rejected; the ten-atom perimeter of two fused six-rings
	    // is dropped here. Two four-rings sharing a bond instead yield an accepted six-atom ring.
	    if( !invalid && ringsize >= 8 ){
	      if( Td != null ) Td.println("Ring size >= 8, invalidate");
	      invalid = true;
	    }

	    if( Td != null ){
	      Td.println("Walk completed.");
	      Td.println("Ring size: " + ringsize);
	      Td.println("Is invalid: " + invalid );
	    }

	    // To be sure that the new ring is really different
	    if ( !invalid ) {
	      // Compares only atom sets: a stored ring of the same size whose atoms were all walked
	      // counts as a match.
	      if( Td != null ) Td.println("Check for previous ring match");
	      for(int t=0; t<(SSSR.length + newRings.size()); t++){
		int[] currentR;
		if( t < SSSR.length ) currentR = SSSR[t];
		else currentR = (int[])newRings.get(t-SSSR.length);

		if( currentR.length == ringsize ){
		  int matchCounter = 0;
		  for(int ti=0; ti<currentR.length; ti++){
		    if( walked.get( currentR[ti] ) ) matchCounter++;
		  }
		  if( matchCounter == ringsize ){
		    if( Td != null ) Td.println("Match. Invalidate");
		    invalid = true;
		    break;
		  }
		}
	      }
	      if( !invalid && Td != null ) Td.println("No match.");
	    }

	    if( !invalid ) {
	      if( Td != null ) Td.println("Add ring.");
	      // Rebuilds the ring in walk order from atom i through the ano1 successor links.
	      int[] newring = new int[ringsize];
	      actatom = i;
	      for(int j=0; j<ringsize; j++)
		{
		  newring[j] = actatom;
		  actatom = ano1[actatom];
		}
	      if( Td != null ) Td.printVector( newring );

	      newRings.add( newring );
	    }

	    // Every walked atom loses two edge counts whether or not the ring was accepted, which lets
	    // the while loop on this atom advance.
	    for( int j=0; j<a; j++ ){
	      if( walked.get(j) ) sssratoms[j] -= 2;
	    }
	  }
      }

    // New rings go after the original ones, so the original SSSR indices keep their positions.
    if( newRings.size() != 0 ){
      int[][] extSSSR = new int[SSSR.length + newRings.size()][];
      for( int ei=0; ei<SSSR.length+ newRings.size(); ei++ ){
	extSSSR[ei] = (ei<SSSR.length)?SSSR[ei]:( int[])newRings.get(ei-SSSR.length);
      }
      return extSSSR;
    }

    return SSSR;
  }



  /**
   * Returns true if any two rows are equal in every component. It compares all pairs, so the cost
   * grows with the square of the row count; an empty array gives false.
   */
  public static boolean hasOverlap(double[][] array){
    for(int i=0; i<array.length; i++){
      for(int j=i+1; j<array.length; j++){
	boolean ov = true;
	for(int ii=0; ii<array[i].length; ii++){
	  if( array[i][ii] != array[j][ii] ){
	    ov = false;
	    break;
	  }
	}
	if( ov ) return true;
      }
    }
    return false;
  }


  /**
   * Returns true when some other neighbour of a0 is bonded to a1, so a0, a1 and that neighbour
   * form a three-membered ring. bondsMTX entries of 0 or more mean bonded.
   */
  public static boolean isStrainedCT( final int a0, final int a1, final int[][] bat,
			  final int[][] ctab, final int[][] bondsMTX)
  {
    for(int i=0; i<ctab[a0].length; i++){
      final int nb = ctab[a0][i];
      if( nb == a1 ) continue;
      if( bondsMTX[nb][a1] >= 0 ) return true;

    }
    return false;

  }

  /**
   * Tries every path n0-ano0-ano1-n1 with n0 a neighbour of ano0 other than ano1 and n1 a
   * neighbour of ano1 other than ano0, and returns true as soon as one closes into a small ring.
   */
  public static boolean isInSmallRing( final int ano0, final int ano1,
			   final int[][] bat, final int[][] ctab, final int[][] cssr )
  {
    for( int anolig0=0; anolig0<ctab[ano0].length; anolig0++ ){ // foreach ligand of ano0
      final int n0 = ctab[ano0][anolig0];
      if( n0 != ano1 )
	for( int anolig1=0; anolig1<ctab[ano1].length; anolig1++ ){ // foreach ligand of ano1
	  final int n1 = ctab[ano1][anolig1];
	  if( n1 != ano0 )
	    if( isInSmallRing( n0, ano0, ano1, n1, bat, ctab, cssr ) ) return true;
	}
    }
    return false;
  }

  /**
   * Treats cssr[x][y] >= 0 as x and y being connected. The three links of the path n1-n2-n3-n4
   * must exist. The tests then close the path back to n1 directly, then through one, two and three
   * extra atoms, returning true at the first closure found.
   */
  public static boolean isInSmallRing
    ( final int n1, final int n2, final int n3, final int n4,
      final int[][] bat, final int[][] ctab, final int[][] cssr )
  {
    // 3 ring test
    if( cssr[n1][n2] < 0 ) return false;
    if( cssr[n2][n3] < 0 ) return false;
    if( cssr[n3][n4] < 0 ) return false;
    if( n1 == n4 ) return true;
    if( cssr[n1][n4] >= 0 ) return true;

    // 4 ring test
    for(int r=0; r<ctab.length; r++){
      if( cssr[r][n1] >= 0 && cssr[r][n4] >= 0 ) return true;
    }

    // 5 ring test
    for(int i=0; i<bat[0].length; i++){
      final int b0 = bat[0][i];
      final int b1 = bat[1][i];
      if( (b0 == n2 && b1 == n3 ) || (b1 == n2 && b0 == n3 ) ) continue;
      if( cssr[n1][b0] >= 0
	  && cssr[n4][b1] >= 0
	  )
	return true;
       if( cssr[n4][b0] >= 0
           && cssr[n1][b1] >= 0
           )
        return true;
    }

    // 6 ring test
    for( int r1 = 0; r1<ctab.length; r1++ ){
      if( r1 == n1 || r1 == n2 || r1 == n3 || r1 == n4 ) continue;
      for( int ri0=1; ri0 < ctab[r1].length; ri0++)
        for( int ri1=0; ri1 < ri0; ri1++)
	  {
	    int r0 = ctab[r1][ri0];
	    int r2 = ctab[r1][ri1];
	    if( r0 == n1 || r0 == n2 || r0 == n3 || r0 == n4 ) continue;
	    if( r2 == n1 || r2 == n2 || r2 == n3 || r2 == n4 ) continue;
	    if( cssr[n1][r2] >= 0 && cssr[n4][r0] >= 0 ) return true;
            if( cssr[n1][r0] >= 0 && cssr[n4][r2] >= 0 ) return true;

	  }
    }

    return false;
  }


  /**
   * Hybridization states 1..4 set by assignHybridizationStates become flags 2, 4, 8 and 16; any
   * other state becomes 1 (unknown). The ligand and classification bits are added later.
   */
  private void fillAtomInfo(final SelectionMolecule m){
    this.a = m.getAtomCount();
    this.anum = new int[a];
    this.atomFlag = new int[a];
    this.coord = new double[a][3];

    this.grinv = new int[a];
    m.getGrinv(this.grinv,0);

    for(int i=0; i<a; i++){

      anum[i] = m.getAtom(i).getAtno();
      // set hybridization flag according to atom hybridization

      atomFlag[i] = m.getAtom(i).getHybridizationState() == 1 ? 2
	: m.getAtom(i).getHybridizationState() == 2 ? 4
	: m.getAtom(i).getHybridizationState() == 3 ? 8
	: m.getAtom(i).getHybridizationState() == 4 ? 16
	: 1
	;

      coord[i][0] = m.getAtom(i).getX();
      coord[i][1] = m.getAtom(i).getY();
      coord[i][2] = m.getAtom(i).getZ();

    }
  }

  /**
   * Converts each bond into two atom indices within m. It throws when a bond atom is not in the
   * selection.
   */
  public static int[][] constuctBat(final SelectionMolecule m){

    int[][] bat = new int[2][ m.getBondCount() ];

    for(int i=0; i<bat[0].length; i++){

      bat[0][i] = m.indexOf( m.getBond(i).getAtom1() );
      bat[1][i] = m.indexOf( m.getBond(i).getAtom2() );

      if( bat[0][i] < 0
	  || bat[1][i] < 0
	  )
	{
	  throw new UnsupportedOperationException("Atom missing");
	}

    }

    return bat;
  }

  /**
   * Builds the symmetric bond index matrix, with -1 for unbonded pairs. It throws if the two rows
   * of bat differ in length.
   */
  public static int[][] constructBonds(int atomCount, int[][] bat){

    if(bat[0].length != bat[1].length) throw new UnsupportedOperationException();
    int bondsCount = bat[0].length;

    int[][] bonds = new int[atomCount][atomCount];

    for(int i=0; i<atomCount; i++)
      for(int j=0; j<atomCount; j++) bonds[i][j] = -1;

    for(int i=0; i<bondsCount; i++)
      {
	bonds[ bat[0][i] ][ bat[1][i] ] =  bonds[ bat[1][i] ][ bat[0][i] ] = i;
      }

    return bonds;
  }

  private void fillBondInfo(final SelectionMolecule m){
    b = m.getBondCount();
    bdesc = new int[b];

    bat = constuctBat(m);
    this.ctab = m.getCtab();

    // ligand configuration
    for(int i=0; i<a; i++){
      // Ligand configuration from the neighbour count: up to 4 gives 0x80, 5 gives 0x100, 6 gives
      // 0x200, 7 or 8 gives 0x400, and more gives 0x800.
      final int cl = ctab[i].length;
      if( cl <= 4 ) atomFlag[i] |= 0x80;
      else if( cl == 5) atomFlag[i] |= 0x100;
      else if( cl == 6) atomFlag[i] |= 0x200;
      else if( cl <= 8) atomFlag[i] |= 0x400;
      else atomFlag[i] |= 0x800;
    }

    // Molecule bond types 1, 2, 3 and 4 map to descriptor bits 1, 2, 4 and 8; any other type maps
    // to 16.
    for(int i=0; i<b; i++){

      bdesc[i] = (m.getBond(i).getType() == 1) ? 1
	: ((m.getBond(i).getType() == 2) ? 2
	   : ((m.getBond(i).getType() == 3) ? 4
	      : ((m.getBond(i).getType() == 4) ? 8
		 : 16)))
	;

    }


    // Same matching as in the fragment constructor: each bond index is stored at its partner's
    // slot in both ends' blist rows, and an error is raised if ctab lacks the partner.
    blist = new int[ctab.length][];
    for(int i=0; i<blist.length; i++) blist[i] = new int[ctab[i].length];
    for(int i=0; i<b; i++){
      for(int k=0; k<2; k++){
        int atom = bat[1-k][i];
        int lig = bat[k][i];
        int j;
        for(j=0; j<blist[atom].length && ctab[atom][j] != lig; j++) {}
        if( j == blist[atom].length ){
          System.err.println("CRITICAL ERROR IN MOLECULE CONSISTENCE");
          System.err.println("bat[ 0 ]: " + U.sel(bat[0]));
          System.err.println("bat[ 1 ]: " + U.sel(bat[1]));
          System.err.println("ctab: " + U.toString(ctab));
          throw new UnsupportedOperationException();
        }
        blist[atom][j] = i;
      }
    }

    // Built last because fillRingInfo and getHackedSSSR look bonds up through this matrix.
    this.bonds = constructBonds(a, bat);
  }

  private void fillRingInfo(final SelectionMolecule m, final debugPrintout Td){
    if(Td != null) Td.incLevel("Entering SSSR hack");
    SSSR = getHackedSSSR(m,Td);
    if(Td != null) Td.decLevel();

    // cssr comes from the molecule, while SSSR is the extended ring list; only SSSR feeds the
    // per-ring tables below.
    cssr = m.getCSSR();

    // Only rings of at most six atoms get a ring flag here; the aromatic bit is added in the next
    // loop.
    ringflags = new int[ SSSR.length ];

    for( int ri=0; ri<SSSR.length; ri++ ){

      // ring bond flags according to ring size

      int ringbondPrp = myMoleculeConstants.B_R_INRING;

      // Bonds in rings of up to six atoms get the small-ring flag, those in rings of seven to nine
      // atoms the medium-ring flag, and all ring bonds the in-ring flag. A bond in several rings
      // collects each ring's flags.
      if( SSSR[ri].length <= 6 ) {
	  ringbondPrp |= myMoleculeConstants.B_R_INSMALLRING;
	  ringflags[ri] |= 2; // small ring
	}
      else if( SSSR[ri].length <= 9 )
	ringbondPrp |= myMoleculeConstants.B_R_INMEDIUMRING;

      // Walks each ring bond by bond, including the closing bond from the last atom back to the
      // first.
      for(int rj=0; rj<SSSR[ri].length; rj++){
	int at1 = SSSR[ri][rj];
	int at2 = SSSR[ri][ (rj+1)%SSSR[ri].length ];
	int bo = bonds[at1][at2];
	if( bo < 0 ) continue;
	bdesc[bo] |= ringbondPrp;
      }
    }

    // a ring is aromatic if all of its bonds are aromatic
    for(int ri=0; ri<SSSR.length; ri++){
      // The closing bond is checked first, as the predecessor of position 0. One non-aromatic bond
      // makes the ring non-aromatic.
      boolean arom = true;
      for(int i=0; i<SSSR[ri].length; i++){
	final int a0 = SSSR[ri][ i == 0 ? (SSSR[ri].length-1) : i-1];
	final int a1 = SSSR[ri][ i ];
	final int bindx = bonds[a0][a1];
	if( !isSet( bdesc[bindx], 8 ) ){
	  arom = false;
	  break;
	}
      }
      if( arom ) ringflags[ri] |= myMoleculeConstants.R_AROMATIC;
    }
  }

  public myMolecule
    ( final Molecule m, final CleanSettings as )
  {
    // Only the first fragment returned by findFrags is modelled; atoms in other fragments are left
    // out.
    this( m.findFrags()[0], CleanArgs.getDebug(), as );
  }
  public myMolecule
    ( final SelectionMolecule m, final debugPrintout Td, final CleanSettings as )
  {

    // Reads the input coordinates before any processing; they are dropped when two atoms coincide
    // in all three coordinates.
    if( CleanArgs.OPT_DEBUG_USEORIGCOORDINATES ){
      this.coordinatesFromOrig = new double[ m.getAtomCount() ][3];
      for(int i=0; i<coordinatesFromOrig.length; i++){
        final MolAtom atom0 = m.getAtom(i);
        this.coordinatesFromOrig[i][0] = atom0.getX();
        this.coordinatesFromOrig[i][1] = atom0.getY();
        this.coordinatesFromOrig[i][2] = atom0.getZ();
      }
      if( hasOverlap(this.coordinatesFromOrig) ){
        this.coordinatesFromOrig = null;
      }

    }

    if( Td != null ) Td.incLevel("myMolecule constructor");
    // From here on the caller's molecule itself is changed: bond types are rewritten, aromatize
    // runs on it, and hybridization states are set on its atoms.
    originalM = m;

    // bond types 0, 5 and 6 are treated as single bonds
    for( int i=0; i<m.getBondCount();  i++){
      // Bond types 0, 5 and 6 are rewritten to 1 on the molecule's own bonds; all other types are
      // written back unchanged.
      MolBond bond = m.getBond(i);
      int type = bond.getType();
      if( type == 0 || type == 6 || type == 5 )
	type = 1;
      bond.setType(type);
    }

    // The timer wraps only the aromatization, so the reading excludes the rest of the
    // construction.
    aromaTimer = new Stopper();
    m.aromatize(true);
    aromaTimer.stop();

    // Must run before fillAtomInfo, which turns these hybridization states into atomFlag bits.
    assignHybridizationStates(m);

    // The order is fixed: the bond info needs the atom count, and the ring info needs the bonds
    // matrix and bdesc.
    fillAtomInfo(m);
    fillBondInfo(m);
    fillRingInfo(m,Td);

    // Needs SSSR and bonds. It builds rings, atomToRing and bondToRing, which getBangl and the
    // later steps read.
    assignRingDerivedInfos();

    // Builds the wish group from bat, ctab, bonds and cssr and copies its bond lengths to blen.
    // assignForcedAngles reads blen, so this step must come first.
    assignDreidingLengths(Td, as);

    assignForcedAngles(Td, as);

    // fused ring sets: rings sharing atoms are collected into one set
    {
      // inringsets[atom] receives the index of the fused set that claimed the atom. Each new set
      // starts with the first unclaimed ring and then absorbs any unclaimed ring touching a
      // claimed atom, repeating until a pass adds nothing.
      int[] inringsets = new int[a];
      for( int ai=0; ai < inringsets.length; ai++) inringsets[ai] = -1;
      boolean[] ringsetactive = new boolean[SSSR.length];
      for( int i=0; i<ringsetactive.length; i++) ringsetactive[i] = false;
      int setnumz = 0;

      for(int pr=0; pr < SSSR.length; pr++)
	{
	  if( ringsetactive[pr] ) continue;
	  ringsetactive[pr] = true;

	  for( int ai=0; ai<SSSR[pr].length; ai++ )
	    inringsets[SSSR[pr][ai]] = setnumz;

	  // The loop repeats because a ring absorbed late can connect rings that an earlier pass had
	  // already skipped.
	  boolean keresnirol = true;

	  while( keresnirol )
	    {
	      keresnirol = false;
	      for( int pcand=0; pcand < SSSR.length; pcand++ )
		{
		  if( ringsetactive[pcand] ) continue;
		  boolean belong = false;

		  for( int pca=0; pca<SSSR[pcand].length; pca++ ){
		    if( inringsets[ SSSR[pcand][pca] ] != -1 ) {
		      belong = true;
		      keresnirol = true;
		    }
		  }

		  if( belong ){
		    ringsetactive[pcand] = true;
		    for( int pca=0; pca<SSSR[pcand].length; pca++ )
		      inringsets[ SSSR[pcand][pca] ] = setnumz;
		  }
		}
	    }
	  setnumz++;
	}

      // A ring's set is read from its first atom; the rings of each set are listed in SSSR order.
      ringSet = new int[setnumz][];

      for( int i = 0; i<setnumz; i++ ){

	int rscounter = 0;
	for(int pr=0; pr < SSSR.length; pr++)
	  if( inringsets[ SSSR[pr][0] ] == i )
	    rscounter++;

	ringSet[i] = new int[rscounter];

	int entercreator = 0;
	for(int pr=0; pr < SSSR.length; pr++)
	  if( inringsets[ SSSR[pr][0] ] == i )
	    {
	      ringSet[i][entercreator] = pr;
	      entercreator++;
	    }
      }
    }

    // Orphan aromatic rings need bondToRing and the SP2 flags. HOP permutations call getBangl,
    // which reads the ring or chain classes, so the classification must run before them.
    assignOrphanAromaRings();
    assignAtomClassification();
    assignHOPLigandPermutations(Td);

    if( Td != null ) Td.decLevel();
  }

  /**
   * Alternative source of blen: equilibrium lengths from Opt3D.Dreiding, which reads this object
   * through the Dreiding descriptors, so those are filled first.
   */
  private void assignOldDreidingLengths(debugPrintout Td){
    {
      if( Td != null ) Td.incLevel("Invoke Dreiding constructor");
      fillDreidingDescriptors();
      Opt3D.Dreiding dreiding = new Opt3D.Dreiding(this, Td);
      if( Td != null ) Td.decLevel();
      blen = new double[ this.b ];
      for( int bi=0; bi<this.b; bi++){
	double len = dreiding.getEquilibriumBondLength( this.bat[0][bi], this.bat[1][bi] );
	blen[bi] = len;
      }
    }
  }

  /**
   * The first call fixes the wish group, including its force field; a later call with other
   * settings returns the same object.
   */
  public WishGroup getWishGroup( final CleanSettings as ){
    if(wg == null){
      VerbosePrinter Td = null;
      if(as != null) Td = as.getVerbosePrinter("Construct wg");
      wg = new WishGroup(bat,ctab,bonds,cssr,getForceField(as),Td);
      if(Td != null) Td.close();
    }
    return wg;
  }

  /**
   * Null settings are replaced by a default CleanSettings. The force field is built once and
   * cached in ff.
   */
  public ForceField getForceField( CleanSettings as ){
    if(ff == null){

      if(as == null) as = new CleanSettings(null,null);

      Dreiding dr = new Dreiding( as.getMMDiagnosticObserver() );

      ff = dr;

      // angleterm
      int angleterm = 0;
      // Angle treatment bits: nonlinear method 1, 2 or 3 sets bit 1, 2 or 4, and linear method 1
      // adds 8. Example: nonlinear 2 with linear 1 gives 10. Interval settings are converted from
      // degrees to radians.
      if( as.getForcefieldNonLinAngleMethod() == 2 ) angleterm |= 2;
      else if( as.getForcefieldNonLinAngleMethod() == 3 ) angleterm |= 4;
      else if(as.getForcefieldNonLinAngleMethod() == 1) angleterm |= 1;
      if( as.getForcefieldLinAngleMethod() == 1 ) angleterm |= 8;
      dr.setAngleTreatment( angleterm );
      dr.setAngleScaleUpperInterval(as.getForceFieldAngleDf() * Math.PI/180);
      dr.setAngleScaleLowerInterval(as.getForceFieldAngleLowerInterval() * Math.PI/180);

      // torsion
      switch( as.getForceFieldDihedralDSMethod() ){
      // Dihedral scaling: method 1 passes -1 as the limit, method 2 passes the configured angle in
      // radians, and other values leave the default.
      case 1:
        ff.setAngleScaleAtDihedralsLimit(-1);
	break;
      case 2:
        ff.setAngleScaleAtDihedralsLimit( as.getForceFieldDihedralDSAngle() * Math.PI /180 );
	break;
      default:
	break;
      }

      // inversion
      boolean useFullInversion = (as.getForceFieldInversionMethod() == 2);
      // Full inversion form only for inversion method 2. The van der Waals cutoff is fixed at 1.4.
      dr.setUseCorrectedInversionForm( useFullInversion );
      dr.setCutOffForVDW( 1.4 );

      switch( as.getForceFieldInversionDSMethod() ){
      case 1:
        ff.setAngleScaleAtInversionLimit(-1);
	break;
      case 2:
        ff.setAngleScaleAtInversionLimit( as.getForceFieldInversionDSAngle() * Math.PI/180 );
	break;
      default:
	break;
      }


      if( as.getForceFieldDisableComponent() != null ){
        ff.disableEnergyComponent( as.getForceFieldDisableComponent() );
      }
      // The force field is initialised with getOriginalMolCopy, so that copy is created here if it
      // does not exist yet.
      dr.init( getOriginalMolCopy() );

      if(CleanArgs.doVerbose()){
	CleanArgs.verbose("Constructing FF angleterm=" + angleterm + " invmqt=" + (useFullInversion), ff.toString() );
      }
    }
    return ff;
  }

  /**
   * Creates a new MMFF94 instance on every call and replaces the cached ff. A wish group built
   * earlier keeps the field it was built with.
   */
  public ForceField getMMFF() throws MMFF94Exception {
    MMFF94 mmff = new MMFF94();
    mmff.init( getOriginalMolCopy() );
    ff = mmff;
    return ff;
  }

  /**
   * blen is taken from the wish group as returned; the debug printer and settings only matter if
   * the wish group is built here.
   */
  private void assignDreidingLengths(final debugPrintout Td, CleanSettings as){
    blen = getWishGroup(as).getBlen();
  }


  /**
   * Finds aromatic bonds that lie in no aromatic ring, then marks as aromatic every ring holding
   * such a bond whose atoms are all SP2. It needs bondToRing and the hybridization flags.
   */
  void assignOrphanAromaRings(){

    // Starts as true for every aromatic bond; bonds of rings already flagged aromatic are cleared
    // again below.
    boolean[] orphan = new boolean[b];

    // aromatic bonds
    for(int i=0; i<b; i++) if( isAromatic(i) ) orphan[i] = true;

    // unmark bonds that belong to aromatic rings
    for(int ri=0; ri<SSSR.length; ri++)
      if( (ringflags[ri] & myMoleculeConstants.R_AROMATIC) != 0 )
      {

        // Walks each aromatic ring bond by bond, including the closing bond.
        for(int rbs=0; rbs<SSSR[ri].length; rbs++)
          {
            final int a1 = SSSR[ri][rbs];
            final int a2 = SSSR[ri][ (rbs+1)%SSSR[ri].length ];

            final int mutatmbo = bonds[a1][a2];
            orphan[mutatmbo] = false;
          }
      }

    for(int i=0; i<b; i++) if( orphan[i] );

    // rings of orphan aromatic bonds consisting only of SP2 atoms become aromatic
    for(int i=0; i<b; i++) if( orphan[i] )
      {

        // A ring marked here does not clear its other bonds from the orphan list, so later bonds
        // may mark further rings.
        for(int nri=0; nri<bondToRing[i].length; nri++){

          boolean ring = true;

          final int ri = bondToRing[i][nri];
          for( int rai=0; rai<SSSR[ri].length; rai++ )
            if( !isHybSP2( SSSR[ri][rai] ) )
              ring = false;
          if( ring ) ringflags[ri] |= myMoleculeConstants.R_AROMATIC;


        }
      }

  }


  /** Sets the hybridization states of the atoms of the molecule. */
  public static void assignHybridizationStates(final SelectionMolecule m){

    // Only atoms whose state is still 0 are assigned, so the first bond that touches an atom
    // decides its state, in bond index order. Aromatic bonds give 3, triple bonds 2, and double
    // bonds 2 for atoms with exactly two double bonds, otherwise 3.
    final int nbonds = m.getBondCount();
    final int natoms = m.getAtomCount();

    for(int i=0; i<nbonds; i++){
      MolBond bond = m.getBond(i);
      if( bond.getType() == 4 ){
	MolAtom a0 = bond.getAtom1();
	MolAtom a1 = bond.getAtom2();
	if( a0.getHybridizationState() == 0 ) a0.setHybridizationState(3);
	if( a1.getHybridizationState() == 0 ) a1.setHybridizationState(3);
      }
      if( bond.getType() == 3 ){
	MolAtom a0 = bond.getAtom1();
	MolAtom a1 = bond.getAtom2();
	if( a0.getHybridizationState() == 0 ) a0.setHybridizationState(2);
	if( a1.getHybridizationState() == 0 ) a1.setHybridizationState(2);
      }
      if( bond.getType() == 2 ){
	MolAtom a0 = bond.getAtom1();
	MolAtom a1 = bond.getAtom2();
	if( a0.getHybridizationState() == 0 ) a0.setHybridizationState( has2doubleBond(a0) ? 2:3 );
	if( a1.getHybridizationState() == 0 ) a1.setHybridizationState( has2doubleBond(a1) ? 2:3 );
      }
    }

    // Default sp3 hybridization
    for(int i=0; i<natoms; i++) {
      // Atoms still at state 0, for example those with only single bonds, become sp3.
      MolAtom ai = m.getAtom(i);
      if( ai.getHybridizationState() == 0 ) {
	ai.setHybridizationState(4); //sp3
      }
    }

    // sp3 nitrogen or oxygen next to a carbonyl-like sp2 carbon becomes sp2
    int[][] ctab = m.getCtab();
    // Example: in an amide the sp3 nitrogen is bonded to an sp2 carbon that has a double bond to
    // an sp2 oxygen, so the nitrogen becomes sp2. Oxygens next to such a carbon are handled the
    // same way.
    for(int i=0; i<natoms; i++)
      {
	MolAtom atom0 = m.getAtom(i);
	final int atno0 = atom0.getAtno();
	final boolean is_O_or_N = atno0 == 7 || atno0 == 8;

	if( is_O_or_N && atom0.getHybridizationState() == 4 ){
	  boolean fix = false;

	  for( int ci=0; ci<ctab[i].length; ci++){
	    MolAtom atomc = m.getAtom( ctab[i][ci] );
	    final int atnoc = atomc.getAtno();
	    if( atomc.getHybridizationState() == 3 &&
		((atnoc == 6))
		) {
	      final int cbc = atomc.getBondCount();
	      for( int bi=0; bi<cbc; bi++){
		MolBond cbo = atomc.getBond(bi);
		if( cbo.getType() == 2 ) {
		  MolAtom acl = null;
		  if( cbo.getAtom1() == atomc )
		    acl = cbo.getAtom2();
		  else if( cbo.getAtom2() == atomc )
		    acl = cbo.getAtom1();
		  else System.err.println("Consystency error in SelectionMolecule");

		  if( acl != null ){
		    final int atnoacl = acl.getAtno();
		    if( acl.getHybridizationState() == 3 &&
			( (atnoacl == 8)
			  )
			) {
		      fix = true;
		    }
		  }

		}
	      }
	    }
	  }

	  if( fix ) atom0.setHybridizationState(3);

	}
      }

    // non-sp3 sulfur with one double and two single bonds becomes sp3
    for(int i=0; i<natoms; i++)
      {
	MolAtom atom0 = m.getAtom(i);
	final int atno0 = atom0.getAtno();

	// Only three-connected sulfur that is not already sp3 is checked. It reads the first three
	// bonds from the atom itself, assuming its bond count matches its ctab row.
	if( atom0.getHybridizationState() != 4 && atno0 == 16 && ctab[i].length == 3 ){
	  int doubles = 0;
	  int simples = 0;
	  int others = 0;
	  for( int bi=0; bi<3; bi++){
	    final int bt = atom0.getBond(bi).getType();
	    switch( bt ){
	    case 1:
	      simples++;
	      break;
	    case 2:
	      doubles++;
	      break;
	    default:
	      others++;
	      break;
	    }
	  }
	  if( doubles==1 && simples==2 && others==0 )
	    atom0.setHybridizationState(4);
	}
      }

  }


  /**
   * Counts the ring ligand pairs whose target angle at a2 exceeds 130 degrees. getBangl reads
   * ligandPermutation, so the count changes as the permutation is edited.
   */
  int countOpposites(final int a2, final int[][] neighbours){
    if( neighbours == null ) return 0;
    int c = 0;
    for(int a1ind=0; a1ind<neighbours.length; a1ind++){
      if( getBangl( neighbours[a1ind][0], a2, neighbours[a1ind][1] ) > 130.0 ) c++;
    }
    return c;
  }


  /**
   * For atoms with more than four ligands that lie in rings of fewer than seven atoms, searches
   * ligand orders that put fewer ring-neighbour pairs at wide target angles, since such pairs
   * cannot span an opposite position.
   */
  void assignHOPLigandPermutations(final debugPrintout Td){
    if( Td != null ) Td.printBC("Assign ligand permutations for HOP ligands");
    for(int ano=0; ano<a; ano++)
      {
	int[][] neighbours = null;
	final int l = getLigands(ano);

	if( l > 4 )
	  {
	    // Atom with 5 or more ligands
	    if( Td != null ) Td.printB("Atom " + ano + " has " + l + " ligands");

	    // look for small rings
	    if( atomToRing != null && atomToRing[ano] != null && atomToRing[ano].length>0 )
	      {

		// The pairs are the previous and next ring neighbours of the atom in each small ring.
		int smallRingCount = 0;
		for(int si=0; si<atomToRing[ano].length; si++) if( SSSR[ atomToRing[ano][si] ].length < 7 ) smallRingCount++;

		if( smallRingCount > 0 ){

		  if( Td != null ) Td.print("Small held ring count: " + smallRingCount );
		  neighbours = new int[smallRingCount][];

		  int smci = 0;
		  for( int si=0; si<atomToRing[ano].length; si++) if( SSSR[ atomToRing[ano][si] ].length < 7 ) {
		    neighbours[smci] = new int[2];
		    neighbours[smci][0] = atomToRingNextP[ano][si];
		    neighbours[smci][1] = atomToRingPrevP[ano][si];
		    smci++;
		  }

		  if( Td != null ){
		    Td.println("Small held ring ligand pairs:");
		    for(int i3=0; i3<neighbours.length; i3++)
		      Td.println(neighbours[i3][0] + "-" + neighbours[i3][1]);
		  }

		  // default identity permutation
		  if( ligandPermutation == null ) ligandPermutation = new int[a][];
		  // An existing permutation is kept as the starting point; only a missing or empty one is
		  // reset to the identity.
		  if( ligandPermutation[ano] == null || ligandPermutation[ano].length==0 ){
		    ligandPermutation[ano] = new int[l];
		    for(int i2=0; i2<ligandPermutation[ano].length; i2++) ligandPermutation[ano][i2] = i2;
		  }

		  // Hill climbing: each round tries single swaps of two positions of the current best
		  // order, takes the first swap that lowers the count, and starts over from it. It stops
		  // at zero or when no swap helps. Example: counts 2, then 1, then 0 take two rounds.
		  int opnzci1 = countOpposites( ano,neighbours );
		  int best[] = new int[ ligandPermutation[ano].length ];
		  System.arraycopy( ligandPermutation[ano],0,best,0, best.length );
		  if( Td != null ){
		    Td.println("Default permutation, ops=" + opnzci1 );
		    Td.printVector(best);
		  }

		  // search for a permutation with fewer opposite small ring ligand pairs
		  boolean newOkPerm = true;
		  while( newOkPerm ) {
		    newOkPerm = false;

		    if( opnzci1 == 0 ) break;

		    if( Td != null ) Td.println("ops=" + opnzci1 + ", look for better");

		    // Every trial starts from a fresh copy of best, so failed swaps leave no trace.
		    for(int i=0; i<best.length-1; i++){
		      for(int j=i+1; j<best.length; j++){

			System.arraycopy( best,0,ligandPermutation[ano],0, best.length );
			int szpi = ligandPermutation[ano][i];
			ligandPermutation[ano][i] = ligandPermutation[ano][j];
			ligandPermutation[ano][j] = szpi;

			int sc = countOpposites(ano, neighbours);
			if( Td != null ){
			  Td.println("ops=" + sc );
			  Td.printVector(ligandPermutation[ano]);
			}
			if( sc < opnzci1 ) {
			  opnzci1 = sc;
			  System.arraycopy( ligandPermutation[ano],0,best,0,best.length );
			  newOkPerm = true;
			  break;
			}
		      }
		      if(newOkPerm) break;
		    }

		    if( Td != null && newOkPerm ){
		      Td.println("New, better permutation, ops=" + opnzci1 );
		      Td.printVector( ligandPermutation[ano] );
		    }
		  }
		  // Writes back the best order, because the array may still hold the last failed trial.
		  System.arraycopy( best,0,ligandPermutation[ano],0, best.length );
		}
	      }
	  }
      }
  }


  /**
   * Gathers forced angles as triples (end, centre, end) with matching values, then packs them per
   * centre atom. Three-membered rings come first, then rings sharing a common ligand, then angles
   * across two such rings.
   */
  void assignForcedAngles( final debugPrintout Td, final CleanSettings as ){
    getWishGroup(as);

    if( Td != null ) Td.printBC("Assign forced angles");
    Vector pVec = new Vector();
    Vector valVec = new Vector();
    boolean has = false;

    if( SSSR != null ){

      // three membered rings
      if( Td != null ) Td.printB("Look for ring triangles");
      // Each atom of a three-membered ring gets the angle from the law of cosines of the ring's
      // equilibrium bond lengths. Example: equal lengths give a cosine of 0.5 and so 60 degrees.
      // Degenerate lengths keep 60.
      for(int ri=0;ri<SSSR.length;ri++)
	if( SSSR[ri].length == 3 )
	  for(int pi=0; pi<3;pi++)
	    {
	      final int mida0 = SSSR[ri][pi];
	      final int mida1 = SSSR[ri][(pi+1)%3];
	      final int mida2 = SSSR[ri][(pi+2)%3];

	      // law of cosines from the equilibrium bond lengths
	      final double la = blen[ bonds[mida0][mida1] ];
	      final double lb = blen[ bonds[mida1][mida2] ];
	      final double lc = blen[ bonds[mida2][mida0] ];
	      double gd = 60.0;
	      double fractAlp = ( -M.sqr(lc) + M.sqr(la) + M.sqr(lb) ) / (2.0 * la * lb );

	      if( (2.0*la*lb) != 0.0 ){
		if( fractAlp >= -1.0 && fractAlp <= 1.0 ){
		  gd = Math.acos( fractAlp ) * 180.0/Math.PI;
		}
	      }

	      // Ends are stored smaller index first, the order getBangl matches against.
	      if( mida0 < mida2 ) pVec.add( new int[]{ mida0,mida1,mida2 } );
	      else pVec.add( new int[]{ mida2,mida1,mida0 } );

	      valVec.add( new Double(gd) );
	      has = true;
	    }

	// small rings whose atoms share a common ligand (ferrocene like)
	if( Td != null ) Td.printB("Look for ferrocene like substructures");

	// ltest starts as the neighbours of the ring's first atom; a neighbour is dropped as soon as
	// some other ring atom is not bonded to it. What remains is bonded to every atom of the ring.
	Vector ring5letmp = new Vector();
	Vector centrumletmp = new Vector();

	for( int ri1=0; ri1<SSSR.length; ri1++ )
	  {
	    if( SSSR[ri1].length < 7 )
	      {
		final int firstAtom = SSSR[ri1][0];
		int[] ltest = new int[ ctab[firstAtom].length ];
		for( int li=0; li<ctab[firstAtom].length; li++ ) ltest[li] = ctab[firstAtom][li];
		for( int i=1; i<SSSR[ri1].length; i++ )
		  {
		    int testatom = SSSR[ri1][i];
		    for( int li=0; li<ltest.length; li++ )
		      {
			if( ltest[li] == -1 ) continue;
			boolean testb = false;
			for( int ctabatom=0; ctabatom<ctab[testatom].length; ctabatom++ )
			  {
			    if( ltest[li] == ctab[testatom][ctabatom] )
			      {
				testb = true;
				break;
			      }
			  }
			if( !testb ) ltest[li] = -1;
		      }
		  }

		// Rings of fewer than seven atoms with at least one such common ligand are recorded
		// together with those ligands for the pairing step below.
		int copydko = 0;
		for( int i=0; i<ltest.length; i++) if( ltest[i] != -1 ) copydko++;
		if( copydko != 0 )
		  {
		    ring5letmp.add( new Integer( ri1 ));

		    int[] eratta = new int[copydko];
		    int enterEratta = 0;
		    for( int i=0; i<ltest.length; i++)
		      if( ltest[i] != -1 ) eratta[enterEratta++] = ltest[i];

		    centrumletmp.add( eratta );

		    if( Td != null ) Td.println("Found " + copydko + " common ligand");

		    // Ring angles use the regular polygon value with integer division; a five-ring gives
		    // 180 - 72 = 108.
		    final double h = 180.0 - (360/SSSR[ri1].length);
		    if( Td != null ) Td.println("New bond angle in ring=" + h);

		    for( int pi=0;pi < SSSR[ri1].length; pi++ )
		      {
			final int mida0 = SSSR[ri1][pi];
			final int mida1 = SSSR[ri1][ (pi+1)%SSSR[ri1].length ];
			final int mida2 = SSSR[ri1][ (pi+2)%SSSR[ri1].length ];

			final int[] prima;
			if( mida0 < mida2 ) prima = new int[]{ mida0, mida1, mida2 };
			else prima = new int[]{ mida2, mida1, mida0 };

			// An angle already listed, for example from a three-membered ring, keeps its earlier
			// value.
			boolean befirolva = false;
			for( int vecei=0; vecei < pVec.size(); vecei++ )
			  {
			    final int[] sti = (int[]) pVec.get( vecei );
			    if( sti[0] == prima[0] && sti[1] == prima[1]
				&& sti[2] == prima[2] )
			      befirolva = true;
			  }

			if( !befirolva ){
			  pVec.add( prima );
			  valVec.add( new Double(h) );
			  has = true;
			}
		      }
		  }
	      }
	  }


	// angles between two rings through their common ligand
	for( int lista1=0; lista1 < ring5letmp.size()-1; lista1++ )
	  {
	    // Pairs of recorded rings sharing a common ligand get 109.0 for every angle ring atom,
	    // ligand, ring atom. If several ligands are shared, the last one found is used.
	    final int ringa1 = ((Integer)ring5letmp.get( lista1 )).intValue();
	    final int[] mida1 = (int[]) centrumletmp.get( lista1 );

	    for( int lista2 = lista1+1; lista2 < ring5letmp.size(); lista2++ )
	      {
		final int ringa2 = ((Integer)ring5letmp.get( lista2 )).intValue();
		final int[] mida2 = (int[]) centrumletmp.get( lista2 );

		boolean ohmyG = false;
		int    ohMyString = -1;
		for( int i1=0; i1 < mida1.length; i1++ )
		  for( int i2=0; i2 < mida2.length; i2++ )
		    {
		      if( mida1[i1] == mida2[i2] )
			{
			  ohmyG = true;
			  ohMyString = mida1[i1];
			}
		    }

		if( ohmyG )
		  {
		    for( int i=0; i < SSSR[ringa1].length; i++ )
		      {
			for( int j=0; j < SSSR[ringa2].length; j++ )
			  {
			    final int ca1 = SSSR[ringa1][i];
			    final int ca2 = ohMyString;
			    final int ca3 = SSSR[ringa2][j];
			    final int[] mida;
			    if( ca1 < ca3 ) mida = new int[]{ ca1, ca2, ca3 };
			    else mida = new int[]{ ca3, ca2, ca1 };

			    boolean befirolva = false;
			    for( int vecei=0; vecei < pVec.size(); vecei++ )
			      {
				final int[] sti = (int[]) pVec.get( vecei );
				if( sti[0] == mida[0] && sti[1] == mida[1]
				    && sti[2] == mida[2] )
				  befirolva = true;
			      }

			    if( !befirolva ){
			      pVec.add( mida );
			      valVec.add( new Double(109.0) );
			      has = true;
			    }
			  }
		      }
		  }

	      }
	  }
      }


    // Packs the list per centre atom: one pass counts entries per centre, arrays are then sized,
    // and a second pass fills them, reusing mida as the write cursor.
    if( has ){
      forcedAngleValue = new double[ a ][];
      forcedAngleA0 = new int[ a ][];
      forcedAngleA2 = new int[ a ][];
      int[] mida = new int[ a ];

      for( int index=0; index < pVec.size(); index++ )
	mida[ ((int[])pVec.get(index))[1] ]++;

      for( int i=0; i<a; i++ )
	if( mida[i] != 0 )
	  {
	    forcedAngleValue[i] = new double[mida[i]];
	    forcedAngleA0[i] = new int[mida[i]];
	    forcedAngleA2[i] = new int[mida[i]];
	    mida[i] = 0;
	  }

      for( int index=0; index < pVec.size(); index++ )
	{
	  final int[] indiV = (int[]) pVec.get( index );
	  final double degye = ((Double)valVec.get( index )).doubleValue();
	  forcedAngleValue[ indiV[1] ][ mida[ indiV[1] ] ] = degye;
	  forcedAngleA0[ indiV[1] ][ mida[ indiV[1] ] ] = indiV[0];
	  forcedAngleA2[ indiV[1] ][ mida[ indiV[1] ] ] = indiV[2];
	  (mida[ indiV[1] ])++;
	}

    }

  }


  /**
   * Builds the per-atom and per-bond ring indexes from SSSR and the bonds matrix.
   */
  void assignRingDerivedInfos(){

    rings = new int[ a ]; /* number of rings of each atom */
    atomToRing = new int[ a ][];
    atomToRingNextP = new int[ a ][];
    atomToRingPrevP = new int[ a ][];
    int ri, ai;


    // rings[atom] counts how many rings hold the atom, so an atom shared by two fused rings counts
    // 2.
    for(ri=0; ri<SSSR.length; ri++)
      {
	final int ringsize = SSSR[ri].length;
	for(ai=0; ai<ringsize; ai++)
	  rings[ SSSR[ri][ai] ]++;
      }

    for(ai=0; ai<a; ai++)
      {
	atomToRing[ai] = new int[ rings[ai] ];
	atomToRingNextP[ai] = new int[ rings[ai] ];
	atomToRingPrevP[ai] = new int[ rings[ai] ];
      }

    // For each ring membership, next and previous hold the ring neighbours in ring order. Example:
    // in ring {0,1,2,3,4,5}, atom 0 gets next 1 and previous 5.
    int[] fillcount = new int[ a ];
    for( ri=0; ri<SSSR.length; ri++ )
      for( int prp=0; prp<SSSR[ri].length; prp++ )
	{
	  final int atom = SSSR[ri][prp];
	  final int prpPLUS = ( prp+1 == SSSR[ri].length ) ? 0:(prp+1);
	  final int prpMINUS = ( prp-1 < 0 ) ? SSSR[ri].length-1:(prp-1);
	  atomToRing[atom][ fillcount[atom] ] = ri;
	  atomToRingNextP[atom][ fillcount[atom] ] = SSSR[ri][prpPLUS];
	  atomToRingPrevP[atom][ fillcount[atom] ] = SSSR[ri][prpMINUS];
	  fillcount[atom]++;
	}

    // bondToRing initialization
    int[] bondtorcount = new int[b];
    // Two passes: count the rings per bond, allocate, then fill while reusing the counts as
    // cursors.
    for( ri=0; ri<SSSR.length; ri++ )
      for( int prp=0; prp<SSSR[ri].length; prp++ )
	{
	  final int atno0 = SSSR[ri][prp];
	  final int atno1 = SSSR[ri][ (prp+1) % SSSR[ri].length ];
	  final int bo = bonds[atno0][atno1];
	  bondtorcount[bo]++;
	}

    bondToRing = new int[ b ][];
    for(int i=0; i<b; i++)
      {
	bondToRing[i] = new int[ bondtorcount[i] ];
	bondtorcount[i] = 0;
      }
    for( ri=0; ri<SSSR.length; ri++ )
      for( int prp=0; prp<SSSR[ri].length; prp++ )
	{
	  final int atno0 = SSSR[ri][prp];
	  final int atno1 = SSSR[ri][ (prp+1) % SSSR[ri].length ];
	  final int bo = bonds[atno0][atno1];
	  bondToRing[bo][ bondtorcount[bo] ] = ri;
	  bondtorcount[bo]++;
	}

  }



  void assignAtomClassification(){
    assignAtomClassification(null);
  }

  /**
   * Splits atoms into ring atoms, chain atoms peeled inward from free ends, and the remaining
   * inter-ring backbone, then writes the class into atomFlag.
   */
  void assignAtomClassification(debugPrintout Td){

    if(Td != null){
      if (Td.getWillPrint() == false ) {
        Td = null;
      }
    }

    if(Td != null){
      Td.println("Entering assignAtomClassification()");
    }

    // Class values: 0 unassigned, 1 chain, 2 ring, 3 inter-ring backbone. chainLevel records the
    // peeling round in which a chain atom was taken.
    final int[] atomClass = new int[a];
    final int[] chainLevel = new int[a];

    // Step 1: ring atoms
    for(int ri=0; ri<SSSR.length; ri++)
      {
	for(int srsp=0; srsp < SSSR[ri].length; srsp++)
	  {
	    atomClass[ SSSR[ri][srsp] ] = 2;
	  }
      }

    // Step 2: chain atoms, peeled level by level from the chain ends
    boolean more = true;
    // An atom joins the chain when at most one neighbour is not yet a chain atom and its highest
    // chain neighbour level equals the current level. Example: in chain 0-1-2 attached to ring
    // atom 3, atom 0 is taken at level 0, atom 1 at level 1 and atom 2 at level 2.
    int level = 0;
    while( more ){
      more = false;
      for( int i=0; i<a; i++ ){
	if( atomClass[i] == 0 ){
	  int neighb = 0;
	  int mnlv = 0;
	  for( int ci=0; ci<ctab[i].length; ci++ ){
	    int ai = ctab[i][ci];
	    if( atomClass[ai] != 1 ) neighb++;
	    else mnlv = Math.max( mnlv, chainLevel[ai] );
	  }
	  // An atom with no neighbours is taken at level 0. The loop ends after the first pass that
	  // takes no atom, and chainCenterCandidate holds the last atom taken.
	  if( neighb <= 1 && mnlv == level ){
	    atomClass[i] = 1;
	    chainLevel[i] = mnlv + 1;
	    chainCenterCandidate = i;
	    more = true;
	  }
	}
      }
      level++;
    }

    // Step 3: the remaining atoms are inter-ring backbone atoms
    for(int i=0; i<a; i++)
      if( atomClass[i] == 0 )
	atomClass[i] = 3;


    // Step 4: store the classification in atomFlag
    for( int i=0; i<a; i++ ){

      // Writes 4096, 8192 or 12288 into the classification field and leaves the hybridization and
      // ligand bits alone.
      int orad3del = 0;
      switch( atomClass[i] ){
      case 1:
	orad3del = 4096;
	break;
      case 2:
	orad3del = 8192;
	break;
      case 3:
	orad3del = 12288;
	break;
      default:
	break;
      }
      atomFlag[i] = ( atomFlag[i] & ~0x3000 ) | orad3del;
    }


    if(Td != null){
      Td.println("Atom classification done");
      Td.Tstart();
      Td.Trow();
      Td.TprintBC("No");
      Td.TprintBC("Flag");
      Td.TprintBC("Type");

      for(int i=0; i<a; i++){
	Td.Trow();
	Td.TprintBC( "" + i );
	int det = atomFlag[i] & 0x3000;
	Td.TprintC( "" + det );

	switch( det ){
	case 4096:
	  Td.TprintC("Chain atom");
	  break;
	case 8192:
	  Td.TprintC("Ring atom");
	  break;
	case 12288:
	  Td.TprintC("Inter-ring backbone atom");
	  break;
	default:
	  break;
	}

      }
    }

  }


  /**
   * True only when every bit of the mask is set in the value.
   */
  public static boolean isSet( int theBDesc, final int propEstablisher ){
    return (theBDesc & propEstablisher) == propEstablisher;
  }

  /**
   * True for exactly two double bonds; one or three give false.
   */
  static boolean has2doubleBond( MolAtom atom ){
    int darab = 0;
    for(int i=0; i<atom.getBondCount(); i++){
      if( atom.getBond(i).getType() == 2 ) darab++;
    }
    return(darab == 2);
  }

  public boolean isHybS( int atomno ){
    return isSet( atomFlag[atomno], 2 );
  }

  public boolean isHybSP( int atomno ){
    return isSet( atomFlag[atomno], 4 );
  }

  public boolean isHybSP2( int atomno ){
    return isSet( atomFlag[atomno], 8 );
  }

  public boolean isHybSP3( int atomno ){
    return isSet( atomFlag[atomno], 16 );
  }

  /**
   * The atom-pair versions resolve the bond with getBond, so both atoms must be bonded; -1 would
   * be used as a bdesc index.
   */
  public boolean isSingle( int bondno ){
    return ( bdesc[bondno] & 1 ) != 0;
  }

  public boolean isSingle( int atom1, int atom2 ){
    return isSingle( getBond( atom1, atom2 ) );
  }

  public boolean isDouble( int bondno ){
    return ( bdesc[bondno] & 2 ) != 0;
  }

  public boolean isDouble( int atom1, int atom2 ){
    return isDouble( getBond( atom1, atom2 ) );
  }

  public boolean isTriple( int bondno ){
    return ( bdesc[bondno] & 4 ) != 0;
  }

  public boolean isTriple( int atom1, int atom2 ){
    return isTriple( getBond( atom1, atom2 ) );
  }

  public boolean isAromatic( int bondno ){
    return ( bdesc[bondno] & 8 ) != 0;
  }

  public boolean isAromatic(int atom1, int atom2){
    return isAromatic( getBond(atom1,atom2) );
  }


  /**
   * Copies each atom's coordinates, by index, into the matching atom of mptr, which must hold at
   * least as many atoms in the same order. The scratch buffer is fetched first because
   * askCoordinates fills that same array.
   */
  public static void fillMoleculeCoordinates(final Opt3D.MolCT mctable, final Molecule mptr){
    final double[] xyz = mctable.getAtomCoordinateScratch();
    final int[] anum = mctable.getAtomNumbers();
    for( int atno=0; atno < anum.length; atno++ )
      {
	final MolAtom atom = mptr.getAtom(atno);
	mctable.askCoordinates(atno);
	atom.setXYZ(xyz[0], xyz[1], xyz[2]);
      }
  }

  /**
   * Builds a new 3D molecule from the MolCT tables: atoms from atomic numbers and coordinates, and
   * bonds from the atom pairs with order codes mapped to flags 1, 4, 2 and 3.
   */
  public static Molecule constructMolecule( final Opt3D.MolCT mctable ){
    final Molecule mptr = new Molecule();
    final int[] anum = mctable.getAtomNumbers();
    final double[] xyz = mctable.getAtomCoordinateScratch();
    for(int atno=0; atno < anum.length; atno++)
      {
	MolAtom atom = new MolAtom(anum[atno]);
	mctable.askCoordinates(atno);
	atom.setXYZ(xyz[0], xyz[1], xyz[2]);
	mptr.add( atom );
      }

    mptr.setDim(3);

    int[] bat1 = mctable.getBAtom1();
    int[] bat2 = mctable.getBAtom2();
    int[] bos = mctable.getBondOrders();

    for(int i=0; i<bat1.length; i++)
      {
        MolBond mb = new MolBond(mptr.getAtom(bat1[i]),mptr.getAtom(bat2[i]));
	switch( bos[i] ){
	case BONDORDER_SINGLE:
	  mb.setFlags( 1 );
	  break;
	case BONDORDER_AROMATIC:
	  mb.setFlags( 4 );
	  break;
	case BONDORDER_DOUBLE:
	  mb.setFlags( 2 );
	  break;
	case BONDORDER_TRIPLE:
	  mb.setFlags( 3 );
	  break;
	default:
	  break;
	}
	mptr.add(mb);
      }

    return mptr;

  }

  /** True if the molecule is 2D and no two atoms have the same x and y coordinates. */
  public static boolean isMolecule2D( final Molecule m ){
    // Compares every atom pair, so the cost grows with the square of the atom count.
    if( m.getDim() != 2 ) return false;
    for(int i=0; i<m.getAtomCount(); i++){
      MolAtom ai = m.getAtom(i);
      for(int j=i+1; j<m.getAtomCount(); j++){
        MolAtom aj = m.getAtom(j);
	if( ai.getX() == aj.getX()
	    && ai.getY() == aj.getY()
	    )
	  return false;
      }
    }
    return true;
  }


  /**
   * Built once: cloned from originalM when it is set, otherwise rebuilt from this object's arrays.
   */
  public Molecule getOriginalMolCopy(){
    if( originalM_copy == null ) {
      Molecule constructM = new Molecule();
      if( originalM != null ) originalM.clonecopy(constructM);
      else constructM = constructMolecule(this);
      originalM_copy = constructM;
    }
    return originalM_copy;
  }

  /**
   * Built once. originalM is cleared first, so the copy comes from constructMolecule over this
   * object's arrays. Later getOriginalMolCopy calls that still have no cached copy also build from
   * the arrays.
   */
  public Molecule get2DCleanedCopy(){
    if( originalM_2Dcleaned_copy == null ) {
      originalM_2Dcleaned_copy = new Molecule();
      originalM = null;
      if( originalM != null) originalM.clonecopy(originalM_2Dcleaned_copy);
      else originalM_2Dcleaned_copy = constructMolecule(this);
      // Stored input coordinates are applied atom by atom. Without them, the copy is cleaned in 2D
      // unless it is already 2D with no two atoms at the same x and y.
      if( coordinatesFromOrig != null ){
        for(int i=0; i<coordinatesFromOrig.length; i++){
          MolAtom atom = originalM_2Dcleaned_copy.getAtom(i);
          atom.setX( coordinatesFromOrig[i][0] );
          atom.setY( coordinatesFromOrig[i][1] );
          atom.setZ( coordinatesFromOrig[i][2] );
        }
      } else {
        if( !isMolecule2D( originalM_2Dcleaned_copy ) )
          originalM_2Dcleaned_copy.clean(2,null);
      }
    }
    return originalM_2Dcleaned_copy;
  }

  /**
   * Writes the 2D copy once, as an sdf file with a new ID under DEBUG/struc, and returns the
   * stored name afterwards.
   */
  public String get2DCleanedMolfileName(){
    if( saved2Dmolfilename == null ) {
      Molecule m2DCopy = get2DCleanedCopy();
      saved2Dmolfilename = Tracer.getNewID() + ".sdf";
      writeMolecule( m2DCopy, saved2Dmolfilename );
    }
    return saved2Dmolfilename;
  }
  /**
   * Both callbacks ignore their arguments and return the lazily built 2D copy or its file name.
   */
  public CallbackIface get2DgetterCb(){
    if( get2Dcb == null ) get2Dcb =new CallbackIface(){
        public Object callback( final String name, final Object value ){
          return get2DCleanedCopy();
        }
      };
    return get2Dcb;
  }
  CallbackIface get2DfngetterCB(){
    if( get2DcbFname == null ) get2DcbFname =new CallbackIface(){
        public Object callback( final String name, final Object value ){
          return get2DCleanedMolfileName();
        }
      };
    return get2DcbFname;
  }

  /**
   * Passes a callback rather than a molecule, so the 2D copy is built when Printouts runs the
   * callback.
   */
  public void placeJpeg( ){
    Printouts.placeJpegs( get2DgetterCb(), null,null );
  }

  public void placeJpeg( final String directive ){
    Printouts.placeJpegs( get2DgetterCb(), new String[]{directive},null );
  }

  public void placeJpegs( final String[] directives ){
    Printouts.placeJpegs( get2DgetterCb(), directives,null );
  }

  public void placeJpegs( final String[] directives, final String[] ringdn ){
    Printouts.placeJpegs( get2DgetterCb(), directives,ringdn );
  }

  /**
   * The directive is passed both as the general directive and as the last argument, and the count
   * of panels is 1.
   */
  public void placeApplet( final String otherDirective ){
    Printouts.placeApplet( get2DfngetterCB(), otherDirective, null, null, 1, otherDirective );
  }
  public void placeApplet( final String otherDirective, final String pippdirective ){
    Printouts.placeApplet( get2DfngetterCB(), otherDirective, null, new String[]{pippdirective}, 1, otherDirective );
  }
  public void placeApplets( final String otherDirective, final String[] pippDirectives ){
    Printouts.placeApplet( get2DfngetterCB(), otherDirective, null, pippDirectives, pippDirectives.length,
			   otherDirective );
  }
  public void placeApplets( final String otherDirective, final String[] pippDirectives,
			    final String[] atomvisDirective )
  {
    Printouts.placeApplet( get2DfngetterCB(), otherDirective, atomvisDirective, pippDirectives,
			   pippDirectives.length, otherDirective );
  }

  public void place3DApplet( final String atomvisDirective, final double[][] coords ){
    place3DApplet( atomvisDirective, coords, null );
  }
  public void place3DApplet( final String atomvisDirective, final double[][] coords, final String vectordirective ){
    place3DApplets( atomvisDirective, new double[][][]{coords}, new String[]{vectordirective} );
  }


  /**
   * Draws this molecule and othermol together. The callback clones both, applies the two
   * coordinate sets, moves the atoms and bonds of the second into the first and writes one sdf
   * file.
   */
  public void place3DApplets( final String sticcDirective, final double[][] coord1,
			      final String[] directiveArray,
			      final myMolecule othermol, final double[][] coord2 )
  {
    CallbackIface ctaorig = new CallbackIface(){
	public Object callback( final String name, final Object value ){

	  Molecule m = new Molecule();
	  getOriginalMolCopy().clonecopy(m);

	  Molecule m2 = new Molecule();
	  othermol.getOriginalMolCopy().clonecopy(m2);


	  String[] res = new String[1];

	  // A count mismatch only prints a warning; atoms beyond the coordinate count keep the
	  // coordinates of their copy.
	  if( coord1.length != m.getAtomCount() ){
	    System.err.println("Warning! Atom count != coordinate count");
	  }

	  if( coord2.length != m2.getAtomCount() ){
	    System.err.println("Warning! Atom count != coordinate count");
	  }

	  for(int i=0; i<coord1.length; i++){
	    m.getAtom(i).setXYZ( coord1[i][0], coord1[i][1], coord1[i][2] );
	  }

	  for(int i=0; i<coord2.length; i++){
	    MolAtom a2 = m2.getAtom(i);
	    a2.setXYZ( coord2[i][0], coord2[i][1], coord2[i][2] );
	    m.add( a2 );
	  }

	  for(int bi=0; bi<m2.getBondCount(); bi++){
	    m.add( m2.getBond(bi) );
	  }

	  res[0] = Tracer.getNewID() + ".sdf";

	  m.setDim( 3 );

	  writeMolecule(m,res[0]);


	  return res;
	}
      };
    Printouts.placeApplets( ctaorig, null, null, directiveArray, 1, sticcDirective );
  }

  public void place3DApplets( final String sticcDirective, final double[][][] coords, final String[] directiveArray ){
    place3DApplets( sticcDirective, coords, directiveArray, null );
  }
  /**
   * The callback writes one mrv file per coordinate set. It reuses one molecule copy, so atoms not
   * covered by a set keep the coordinates of the previous set.
   */
  public void place3DApplets( final String sticcDirective, final double[][][] coords, final String[] directiveArray,
			      final String[] atomvisDirectiveArray
			      )
  {
    CallbackIface ctaorig = new CallbackIface(){
	public Object callback( final String name, final Object value ){
	  Molecule m = new Molecule();
	  getOriginalMolCopy().clonecopy(m);

	  String[] res = new String[coords.length];

	  for(int i=0; i<coords.length; i++){
	    double[][] coord = coords[i];
	    if( coord.length != m.getAtomCount() ){
	      System.err.println("Warning! Atom count != coordinate count");
	    }

	    for(int acti=0; acti<coord.length; acti++){
	      m.getAtom(acti).setXYZ( coord[acti][0], coord[acti][1], coord[acti][2] );
	    }

	    res[i] = Tracer.getNewID() + ".mrv";
	    m.setDim( 3 );
	    writeMolecule(m,"mrv", res[i]);
	  }

	  return res;
	}
      };
    Printouts.placeApplets( ctaorig, null, atomvisDirectiveArray, directiveArray, coords.length, sticcDirective );
  }


  /**
   * Appends the molecule in the given format to DEBUG/struc/<directive>. Any exception, such as a
   * missing directory, is caught and ignored.
   */
  public void writeMolecule( final Molecule m, final String fileType, final String directive ){
    try {
      PrintStream ps = new PrintStream( new FileOutputStream( "DEBUG/struc"
							      +  "/" + directive, true ));
      String ft = m.toFormat(fileType);
      ps.print( ft );
      ps.close();
    }catch(Exception e){
    }
  }
  /**
   * Same as the three-argument form with the sdf format.
   */
  public void writeMolecule( final Molecule m, final String directive ){
    try {
      PrintStream ps = new PrintStream( new FileOutputStream( "DEBUG/struc"
							      + "/" + directive, true ));
      String ft = m.toFormat("sdf");
      ps.print( ft );
      ps.close();
    }catch(Exception e){
    }
  }


  /**
   * Prints a button and script into Td that open a popup, writes the popup page to
   * DEBUG/popup/<id>.html and the molecule to DEBUG/struc/<id>_conf.mol, then returns that file
   * name. Td must not be null.
   */
  public String writeMoleculeApplet( final Molecule m,
			    final debugPrintout Td,
			    final String others,
			    final String pippBreakpoint,
			    final String comment,
			    final CleanDebug.MolAppletRecorder molsocket
			    )
  {

    int rows = 1;
    int visrow = 1;
    int cols = 1;

    final String sn = CleanDebug.getNewStringID();

    Td.print("<script type=\"text/javascript\">\n");
    Td.print("<!--\n");
    Td.print("function NewWindow_" + sn + "( ){\n");
    // With one column and one visible row, the window is 300*1 + 50 = 350 wide and 300*1 + 120 =
    // 420 high.
    Td.print("    MyExample=window.open(\"../popup/" + sn + ".html\",\"xname\",\"directories=no,location=no,menubar=no,resizable=yes,status=no,toolbar=no,scrollbars=yes,width="
	     + (300*cols+50) + ",height=" + (300*visrow+120) + "\");\n");
    Td.print("}\n");
    Td.print("// -->\n");
    Td.print("</script>\n");
    Td.print("<FORM>");
    Td.print("<input type=\"button\" value=\"" + comment + "\" OnClick=\"NewWindow_"
	     + sn + "()\")\">");
    Td.print("</FORM>");

    debugPrintHTML h
      = new debugPrintHTML("DEBUG/popup/" + sn + ".html");

    final String sglcl = sn + "_conf.mol";
    h.print( "<CENTER>"  + pippBreakpoint + " " + sglcl + "</CENTER><BR>" );

    h.print( "<CENTER><applet CODEBASE=\"marvin\" ARCHIVE=\"marvin.jar\" CODE=\"MView\" "
	      + "WIDTH=" + ( cols*300+22 )
	      + " HEIGHT=" + ( visrow*300+42 )
	      + ">\n");
    h.print( "<param NAME=\"rows\" VALUE=\"" + rows + "\">\n");
    h.print( "<param NAME=\"border\" VALUE=\"1\">\n");
    h.print( "<param NAME=\"molbg\" VALUE=\"#000000\">\n");
    h.print( "<param NAME=\"cols\" VALUE=\"" + cols + "\">\n");
    h.print( "<param NAME=\"visibleRows\" VALUE=\"" + visrow + "\">\n");
    h.print( "<param NAME=\"implicitH\" VALUE=\"off\">\n");
    h.print( "<param NAME=\"navmode\" VALUE=\"rot3d\">\n");
    h.print( "<param NAME=\"atomNumbersVisible\" VALUE=\"true\">\n");
    h.print( "<param NAME=\"layout\" VALUE=\":2:1:M:1:0:1:1:L:0:0\">\n");
    h.print( "<param NAME=\"param\" VALUE=\":M:300:300:L:10\">\n");

    // The page refers to the molecule through ../struc/, relative to the popup directory.
    writeMolecule( m, sglcl );
    String userdabbl = "descriptor string";
    if( molsocket != null )
      molsocket.add( sglcl, others  ,userdabbl );
    h.print( "<param NAME=\"cell0\" VALUE=\"" + "|../struc/" + sglcl + "|" + userdabbl + "\">\n");
    if( others != null )
      h.print( "<param NAME=\"selection0\" VALUE=\"" + others + "\">\n");

    h.print("<strong>(YOU CANNOT SEE A JAVA APPLET HERE)</strong>\n");
    h.print("</applet></CENTER>\n");
    h.print("<CENTER><A HREF=\"javascript:self.close()\">Close this window</A></CENTER>");
    h.close();
    return sglcl;
  }


  /**
   * Prints the atom and bond tables of any MolCT. It needs the scratch buffer fetched before
   * askCoordinates, which refills that same array for each atom.
   */
  public static void printout(final debugPrintout Td, final Opt3D.MolCT mctable){

    Td.printBC("Molecule for force field");

    Td.printBC("Atoms");

    final int[] atoms = mctable.getAtomNumbers();
    final double[] coord = mctable.getAtomCoordinateScratch();

    Td.printB("Atoms: " + atoms.length);
    Td.Tstart();
    Td.Trow();
    Td.TprintBC(3,"Atoms");
    Td.Trow();

    Td.TprintBC("#");
    Td.TprintBC("Atomic number");
    Td.TprintBC(3,"Minkowski coordinates");
    for(int i=0; i<atoms.length; i++)
      {
	Td.Trow();
	Td.TprintBC(i+"");
	Td.Tprint(atoms[i] + "");
	mctable.askCoordinates(i);
	for(int j=0; j<coord.length; j++)
	  Td.Tprint(debugPrintout.formatNumber(coord[j]));
      }
    Td.Tstop();


    Td.printBC("Bonds");
    int batom1[] = mctable.getBAtom1();
    int batom2[] = mctable.getBAtom2();
    int[] bos = mctable.getBondOrders();

    Td.printB("Bonds: " + batom1.length);
    Td.Tstart();
    Td.Trow();
    Td.TprintBC(4,"Bonds");
    Td.Trow();
    Td.TprintBC("#");
    Td.TprintBC("A1");
    Td.TprintBC("A2");
    Td.TprintBC("order");

    for(int i=0; i<batom1.length; i++)
      {
	Td.Trow();
	Td.TprintBC(i+"");
	Td.Tprint(batom1[i] + "");
	Td.Tprint(batom2[i] + "");
	Td.Tprint(bos[i] + "");
      }
    Td.Tstop();

  }



  /**
   * Prints actual bond lengths from cs next to the equilibrium blen values, then the actual angle
   * at each atom for every pair of its neighbours with the atom's hybridization.
   */
  public void  printInnerCoordinates( final debugPrintout Td, final double[][] cs ){
    if( Td == null ) return;
    if( !Td.getWillPrint() ) return;

    Td.printBC("Coordinates");
    Td.Tstart();
    Td.TprintBC("a");
    Td.TprintBC(3,"coordinates");

    for(int i=0; i<cs.length; i++){
      Td.Trow();
      Td.TprintBC("" + i);
      Td.TprintBC("" + TextUtils.formatNumber(cs[i][0]));
      Td.TprintBC("" + TextUtils.formatNumber(cs[i][1]));
      Td.TprintBC("" + TextUtils.formatNumber(cs[i][2]));
    }
    Td.Tstop();


    Td.printBC("Bond lengths");
    Td.Tstart();
    Td.Trow();
    Td.TprintBC("#");
    Td.TprintBC("a1");
    Td.TprintBC("a2");
    Td.TprintBC("length");
    Td.TprintBC("eqlength");

    // cs must be indexed like this molecule's atoms, and blen must be filled, because both are
    // read for every bond.
    for( int i=0; i<bat[0].length; i++){
      Td.Trow();
      Td.TprintBC("" + i);
      Td.TprintBC("" + bat[0][i]);
      Td.TprintBC("" + bat[1][i]);
      double len = V.vectLen( cs[bat[0][i]], cs[bat[1][i]] );
      Td.TprintC(""+TextUtils.formatNumber(len));
      Td.TprintC("" + TextUtils.formatNumber(blen[i]));
    }
    Td.Tstop();

    Td.printBC("Bond angles");
    Td.Tstart();
    Td.Trow();
    Td.TprintBC("#");
    Td.TprintBC("a1");
    Td.TprintBC("a2");
    Td.TprintBC("a3");
    Td.TprintBC("angle");
    Td.TprintBC("a2hyb");

    for(int a2=0; a2<a; a2++){
      for(int a2ind0=0; a2ind0<ctab[a2].length; a2ind0++){
	final int a10 = ctab[a2][a2ind0];
	for(int a2ind1=a2ind0+1; a2ind1<ctab[a2].length; a2ind1++){
	  final int a11 = ctab[a2][a2ind1];

	  Td.Trow();
	  Td.TprintBC("" + a2ind0);
	  Td.TprintBC("" + a10);
	  Td.TprintBC("" + a2);
	  Td.TprintBC("" + a11);
	  Td.TprintC("" + TextUtils.formatNumber(V.angle( cs[a10], cs[a2], cs[a11], cs[a2] )*180/Math.PI));
	  Td.TprintC(getHybridizationString(a2));
	}
      }
    }
    Td.Tstop();

  }


  /**
   * For each bond, puts the two atoms in the first two scratch slots and asks for two local
   * coordinates. The scratch buffers are fetched before the loop because askLocalCoordinates does
   * nothing without them.
   */
  public static void printInnerCoordinates( final debugPrintout Td, final Opt3D.MolCT mctable ){
    Td.printBC("Molecule for force field inner coordinates");

    Td.printBC("Bond lengths");
    int batom1[] = mctable.getBAtom1();
    int batom2[] = mctable.getBAtom2();

    double[][] lc = mctable.getAtomLocalCoordinateScratch();
    int[] gfa = mctable.getAtomNumberScratch();

    Td.Tstart();
    Td.Trow();
    Td.TprintBC("#");
    Td.TprintBC("a0");
    Td.TprintBC("a1");
    Td.TprintBC("length");

    for(int i=0; i<batom1.length; i++)
      {
	Td.Trow();
	Td.TprintBC("" + i);
	Td.TprintBC("" + batom1[i]);
	Td.TprintBC("" + batom2[i]);

	gfa[0] = batom1[i];
	gfa[1] = batom2[i];
	mctable.askLocalCoordinates(2);

	Td.Tprint( debugPrintout.formatNumber(Math.sqrt( V.dot( V.minus( lc[0], lc[1] ) ))) );
      }
    Td.Tstop();

  }

  /**
   * Joins the names of all set hybridization bits, then appends "UNKNOWN" for flag 1 or "???"
   * otherwise. An sp3 atom therefore prints "SP3???".
   */
  public String getHybridizationString(int atom){
    return
      (isSet(atomFlag[atom],2) ? "S":"") +
      (isSet(atomFlag[atom],4) ? "SP":"") +
      (isSet(atomFlag[atom],8) ? "SP2":"") +
      (isSet(atomFlag[atom],16) ? "SP3":"") +
      (isSet(atomFlag[atom],1) ? "UNKNOWN":"???")
      ;
  }

  /**
   * Dumps atoms, forced and target angles, bonds, ctab and blist, rings, fused ring sets and the
   * bond matrix as HTML tables. It needs SSSR, ctab, blist and bonds filled.
   */
  public void printout(final debugPrintout Td){
    Td.print("<CENTER><B>Atoms</B></CENTER>");
    Td.print("Atoms: " + a + "");
    Td.Tstart();
    Td.Trow();
    Td.TprintBC("No");
    Td.TprintBC("Grinv");
    Td.TprintBC("Coord");
    Td.TprintBC("At.Num");
    Td.TprintBC("ligcfg");
    Td.TprintBC("Hybr");
    Td.TprintBC("Lig.permutation");
    Td.TprintBC("Req.par.");
    Td.TprintBC("Classification");
    Td.TprintBC("Rings");
    Td.TprintBC("Ring projection");
    Td.TprintBC("Next/Prev ring a.");

    for(int i=0; i<a; i++)
      {
	Td.Trow();
	Td.TprintBC(""+i);
	Td.TprintC(""+grinv[i]);
	Td.Tprint("" + debugPrintout.formatNumber(coord[i][0]) + " " + debugPrintout.formatNumber(coord[i][1]) + " " + debugPrintout.formatNumber(coord[i][2]));
	Td.Tprint(""+anum[i]);

	// Labels the ligand-configuration field: 128 as L0, then 256, 512, 1024 and 2048 as L5, L6, L8
	// and L12.
	final int flgmask = atomFlag[i] & 0xf80;
	String cfgn = "";
	switch( flgmask ){
	case 128:
	  cfgn = "L0";
	  break;
	case 256:
	  cfgn = "L5";
	  break;
	case 512:
	  cfgn = "L6";
	  break;
	case 1024:
	  cfgn = "L8";
	  break;
	case 2048:
	  cfgn = "L12";
	  break;
	default:
	  break;
	}
	Td.TprintC(cfgn);

	Td.TprintC( getHybridizationString(i) );

	String permutc = "-";
	if( ligandPermutation != null && ligandPermutation[i] != null ){
	  permutc = "";
	  for(int lp=0; lp<ligandPermutation[i].length; lp++)
	    permutc = permutc + ligandPermutation[i][lp] + " ";
	}
	Td.TprintC(permutc);

	Td.TprintC("-");

	String sclass = "";
	switch( atomFlag[i] & 0x3000 ){
	case 4096:
	  sclass = "chain atom";
	  break;
	case 8192:
	  sclass = "ring atom";
	  break;
	case 12288:
	  sclass = "inter-ring backbone";
	  break;
	default:
	  break;
	}
	Td.TprintC( sclass );
	Td.TprintC(rings == null ? "" : (rings[i] + ""));
	String projektor = "";
	String projektor2 = "";
	if(atomToRing != null)
	  for(int k=0; k<atomToRing[i].length; k++){
	    projektor += atomToRing[i][k] + " ";
	    projektor2 += "(" + atomToRingNextP[i][k] + "/" + atomToRingPrevP[i][k] + ") ";
	  }
	Td.TprintC( projektor );
        Td.TprintC( projektor2 );
      }
    Td.Tstop();


    // Forced angles
    Td.printBC("Forced bond angles");
    if( forcedAngleValue == null)
      Td.printB("No forced value");
    else {
      Td.Tstart();
      Td.Trow();
      Td.TprintBC(4,"All forced bond angles");
      Td.Trow();
      Td.TprintBC("a0");
      Td.TprintBC("a1");
      Td.TprintBC("a2");
      Td.TprintBC("a0-a1-a2");

      for(int a1 = 0; a1<forcedAngleValue.length; a1++){
	if( forcedAngleValue[a1] != null )
	  for(int fa=0; fa < forcedAngleValue[a1].length; fa++){
	    Td.Trow();
	    Td.TprintBC( forcedAngleA0[a1][fa] + "" );
	    Td.TprintBC( a1 + "" );
	    Td.TprintBC( forcedAngleA2[a1][fa] + "" );
	    Td.TprintBC( forcedAngleValue[a1][fa]+"" );
	  }
      }
      Td.Tstop();
    }

    // All bond angles

    Td.Tstart();
    Td.Trow();
    Td.TprintBC(4,"All desired bond angles");
    Td.Trow();
    Td.TprintBC("a0");
    Td.TprintBC("a1");
    Td.TprintBC("a2");
    Td.TprintBC("a0-a1-a2");

    // Calls getBangl for every neighbour pair of every atom, so the table shows forced values
    // where they exist and the rule-based targets elsewhere.
    for(int a2=0; a2<a; a2++){
      for(int a2ind0=0; a2ind0<ctab[a2].length; a2ind0++){
	final int a10 = ctab[a2][a2ind0];
	for(int a2ind1=a2ind0+1; a2ind1<ctab[a2].length; a2ind1++){
	  final int a11 = ctab[a2][a2ind1];

	  Td.Trow();
	  Td.TprintBC("" + a10);
	  Td.TprintBC("" + a2);
	  Td.TprintBC("" + a11);
	  Td.TprintBC("" + getBangl(a10,a2,a11));
	}
      }
    }
    Td.Tstop();


    Td.print("<CENTER><B>BONDS</B></CENTER>");

    Td.print("Bonds: " + b + "");
    Td.print("<TABLE BORDER=1>"
	      + "<TR>"
	      + "<TD></TD>"
	      + "<TD><B>A1</B></TD>"
	      + "<TD><B>A2</B></TD>"
	      + "<TD><B>Len</B></TD>"
	      + "<TD><B>Type</B></TD>"
	      + "<TD><B>Ring info</B></TD>"
	      + "<TD><B>BondToRing</B></TD>"
	      + "</TR>");
    for(int ci=0; ci<b; ci++){
      String btoringstr = "";
      if(bondToRing != null)
	for(int k=0; k<bondToRing[ci].length; k++)
	  btoringstr += " " + bondToRing[ci][k];
      // Lists which ring size flags fillRingInfo put on the bond.
      final String ringinfo =
        ((isSet(bdesc[ci],myMoleculeConstants.B_R_INRING)) ? "InRing ":"" ) +
        ((isSet(bdesc[ci],myMoleculeConstants.B_R_INSMALLRING)) ? "InSmallRing ":"" ) +
        ((isSet(bdesc[ci],myMoleculeConstants.B_R_INMEDIUMRING)) ? "InMediumRing ":"" );
      Td.print("<TR>"
		+  "<TD><B>"+ci+"</B></TD>"
		+  "<TD>"+ bat[0][ci]+"</TD>"
		+  "<TD>"+ bat[1][ci]+"</TD>"
		+  "<TD>"+ ((blen==null)?"N/A":"" + blen[ci])+"</TD>"
		+  "<TD>"+
		(isSet(bdesc[ci],1)?"1x":"")+
		(isSet(bdesc[ci],2)?"2x":"")+
		(isSet(bdesc[ci],4)?"3x":"")+
		(isSet(bdesc[ci],8)?"Ar":"")+
		(isSet(bdesc[ci],16)?"?":"")
		+"</TD>"
		+  "<TD>"+ringinfo+"</TD>"
		+  "<TD>"+btoringstr+"</TD>"
		+"</TR>");
    }
    Td.print("</TABLE>");

    Td.print("<CENTER><B>CTAB and BLIST</B></CENTER>");
    Td.print("<TABLE BORDER=1><TR><TD><B>Atom</B></TD><TD><B>Connected atoms</B></TD><TD><B>Connected bonds</B></TD></TR>");
    for(int ci=0; ci<ctab.length; ci++){
      Td.print("<TR><TD><B>"+ci+"</B></TD><TD>");
      for(int ti=0; ti<ctab[ci].length; ti++)
	Td.print(ctab[ci][ti] + ((ti < ctab[ci].length-1) ? ", ":""));
      Td.print("</TD><TD>") ;
      for( int i=0; i<blist[ci].length; i++ )
	Td.print( blist[ci][i] + ((i < blist[ci].length-1) ? ", ":"") );
      Td.print("</TD></TR>");
    }
    Td.print("</TABLE>");


    Td.print("<CENTER><B>RINGS</B></CENTER>");
    if( SSSR == null )
      Td.println("N/A");
    else {
      Td.print("Rings: " + SSSR.length + "");
      Td.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Atoms</B></TD><TD><B>Flags</B></TD></TR>");
      for(int ri=0; ri<SSSR.length; ri++)
	{
	  String sd = "";
	  if(ringflags != null) {
	    if( (ringflags[ri] & myMoleculeConstants.R_AROMATIC) != 0 ) sd = "AROMATIC";
	    if( (ringflags[ri] & 2) != 0 ) sd += "SMALL";
	  }
	  Td.print("<TR><TD><B>" + ri + "</B></TD><TD>");
 	  for(int i=0; i<SSSR[ri].length; i++)
 	    Td.print(SSSR[ri][i] + ( (i < SSSR[ri].length-1) ? ", ":"" ) );
	  Td.print("</TD><TD>" + sd + "</TD></TR>");
	}
      Td.print("</TABLE>");
    }
    Td.printB("Atom projection table:");
    Td.printVector(atomProjection);


    Td.print("<CENTER><B>Fused ring sets:</B></CENTER>");
    if( ringSet == null )
      Td.println("N/A");
    else {
      Td.print("Ring sets: " + ringSet.length + "");
      Td.print("<TABLE BORDER=1><TR><TD></TD><TD><B>Rings</B></TD></TR>");
      for(int ri=0; ri<ringSet.length; ri++)
	{
	  Td.print("<TR><TD><B>" + ri + "</B></TD><TD>");
 	  for(int i=0; i<ringSet[ri].length; i++)
 	    Td.print(ringSet[ri][i] + ( (i < ringSet[ri].length-1) ? ", ":"" ) );
	  Td.print("</TD></TR>");
	}
      Td.print("</TABLE>");
    }


    Td.print("<CENTER><B>Atom-Atom to bond association</B></CENTER>");
    Td.print("<TABLE BORDER=1>");
    Td.print("<TR><TD></TD><TD>");
    for(int i=0; i<a; i++) Td.print("<TD><B>" + i + "</B></TD>");
    Td.print("</TR>");
    for(int a1=0; a1<a; a1++){
      Td.print("<TR><TD><B>" + a1 + "</B></TD><TD>");
      for(int a2=0; a2<a; a2++){
	// Empty cells are left blank except in every tenth row and column, which get a non-breaking
	// space.
	Td.print("<TD>"
		  + ((bonds[a1][a2] == -1) ? ( ((a1%10 != 0) && (a2%10 != 0)) ? "":"&nbsp;") : bonds[a1][a2] + "")
		  + "</TD>");
      }
      Td.print("</TD></TR>");
    }
    Td.print("</TABLE>");

  }
}
