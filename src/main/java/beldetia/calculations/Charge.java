/*
 * Computes partial charges for every atom of a Molecule, implicit hydrogens included, in a sigma
 * stage followed by a pi stage. Each stage is nine damped passes in which charge moves between
 * bonded atoms according to electronegativities that are quadratic (in one case exponential) in
 * the current charge, with coefficients from the AOE and piAOE rows chosen by per-atom types.
 * initChargeCalc first builds shared state (symbols, aromatic and non-aromatic rings, PolarGroups
 * codes, delocalizable flags, sigma and pi types), and setInitialCharge spreads formal charges
 * over nearby atoms, using HMO densities for charged carbons. Several island walks write into the
 * same sAtoms, sphSize and delocIsland fields, so each caller reads them before the next walk. The
 * molecule must be set first, and the getters return 0 once the valence check has flagged it;
 * calcMajorResonanceCharge averages over resonance structures and calcMolPolarizability builds on
 * the charges.
 */
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

/**
 * One instance keeps every per-molecule array in fields, so each method depends on state left by
 * earlier setup calls. A usual sequence is setMolecule, then calcCharges, calcMajorResonanceCharge
 * or calcMolPolarizability, then the getters.
 */
public class Charge {
   /**
    * Enumerator of resonance structures, created anew on each calcMajorResonanceCharge call; its
    * charge-calculation flag is switched off again at the end of that call.
    */
   private Tautomerization resonance;
   /**
    * The molecule the arrays describe. calcMajorResonanceCharge points it at each resonance
    * structure in turn and finally at the saved clone, so after that call getMolecule returns the
    * clone and not the molecule the caller supplied.
    */
   protected Molecule mol;
   /**
    * Clone of the input taken at the start of calcMajorResonanceCharge; it is charged again at the
    * end so that all per-atom arrays describe the original structure.
    */
   private Molecule oMol;
   /**
    * Polar-group classification rebuilt by setCarboxylGroup. Its carboxy, groupType,
    * groupProperty, groupIndex and chargeState arrays are read here by atom index, and any carboxy
    * value other than -1 makes isWithDrawed report a group.
    */
   protected PolarGroups pg;
   /**
    * Atom objects of mol, refreshed by initMolArrays on each run; only indexes 0 to MOLATOMS - 1
    * exist, so implicit hydrogens never have an entry here.
    */
   public MolAtom[] atomArray;
   private MolAtom[] oAtoms;
   private int[] atomIndexMap;
   /**
    * Running per-atom total for the damped passes, sized for heavy atoms plus implicit hydrogens.
    * calcSigmaCharge fills it, then calcPiCharge clears the heavy-atom part and reuses it for pi
    * shifts.
    */
   private double[] accumCharge;
   /**
    * Scratch buffer of pi electronegativities for the positions mesomerEffect picks; it is
    * allocated only when at least one aromatic ring exists, and its 28 entries match the 28
    * stereoPos slots.
    */
   private double[] arEleNe;
   /**
    * Aromatic ring atom lists in ringOrder order, smaller rings earlier, so findSmallestAraRing
    * takes the first ring holding an atom and getLargestAraRingIndex the last.
    */
   protected int[][] aAtoms;
   private double molPol;
   private boolean polCharge;
   /**
    * One row per aromatic atom built by setSpArray: column 0 is the atom, and columns 1 to 3 cache
    * the positions setStereoPosFMR chose for it, -1 while not yet computed.
    */
   int[][] spp;
   protected boolean[] isArom;
   protected boolean[] isInRing;
   /**
    * Rings from the second result of getAromaticAndAliphaticRings with size limit 18; isInRing,
    * sAra and the ring-index lookups all use this list, never aAtoms.
    */
   protected int[][] nonAring;
   /**
    * Atom-pair table of bond indexes passed to mol.getBond; getValenceState counts an entry of -2
    * as one bond order instead of looking it up.
    */
   protected int[][] bHtab;
   /**
    * Neighbour lists per atom including implicit hydrogens, which appear as indexes at or above
    * MOLATOMS; code must test nb < MOLATOMS before indexing heavy-atom arrays such as atomArray or
    * delocAble.
    */
   public int[][] cHtab;
   /**
    * Sigma, pi and total charges, all sized MOLATOMS + IMPLICITH; setTotalCharge keeps Qsum equal
    * to Qsigma + Qpi after each update.
    */
   protected double[] Qsigma;
   protected double[] Qpi;
   protected double[] Qsum;
   /**
    * Share of the formal charges that setInitialCharge assigns to each heavy atom; it is cleared
    * at the start of every call and then added onto Qsigma.
    */
   private double[] spsChg;
   protected String[] aSymbol;
   private boolean complexAtomCharge = false;
   /**
    * Part of each formal charge beyond plus or minus one, for example 2 for a charge of +3 and -1
    * for a charge of -2; setComplexCharge adds it to Qsigma after the pi stage.
    */
   private int[] complexCharge = null;
   /**
    * Heavy-atom count of mol; indexes from here up to MOLATOMS + IMPLICITH - 1 stand for implicit
    * hydrogens.
    */
   public int MOLATOMS;
   protected int IMPLICITH;
   protected int aRingNumber;
   /**
    * Set by getNonARingIndex to the number of times it found a strictly smaller ring holding the
    * atom, which is not the number of rings holding it.
    */
   protected int multiRing;
   int arCount;
   /**
    * When true, initChargeCalc keeps the ring, group, decrease-code and semi-aromatic arrays of
    * the previous run and rebuilds only charges, delocalizable flags and atom types;
    * finishChargeCalc sets it from pKaCalc.
    */
   protected boolean baseInfoAvailable = false;
   /**
    * 28 position slots, -1 when empty, written by setStereoPosFMR, setStereoPosSMR or set3Pos and
    * read by mesomerEffect.
    */
   int[] stereoPos = null;
   /**
    * Permutation of aromatic ring indexes built by changeRingOrder; position r names the ring that
    * becomes aAtoms[r].
    */
   int[] ringOrder;
   double[] EWD;
   /**
    * arIndex maps the n-th aromatic atom to its atom index and atIndex maps back; both exist only
    * when some atom is aromatic, and atIndex entries of non-aromatic atoms stay 0.
    */
   int[] arIndex;
   int[] atIndex;
   /**
    * 1 marks atoms taking part in pi shifts, -1 atoms that do not, and 0 atoms excluded by the HMO
    * setup or the island walks; only the value 1 counts as delocalizable anywhere.
    */
   public int[] delocAble;
   /**
    * Walk level of each atom from the last island walk, 1 for direct neighbours; 0 also means
    * unvisited, and the start atom is reset to 0 when a walk ends.
    */
   private int[] delocIsland;
   /**
    * Row of AOE used for each atom's sigma electronegativity, set by setSigmaEleNeType and
    * sometimes forced to 2 by setVinilAliPiDecreas.
    */
   protected int[] sigmaAtomType;
   /**
    * Row of piAOE used for each atom's pi electronegativity, set by setPiEleNeType and possibly
    * replaced by the decrease steps.
    */
   private int[] piAtomType;
   /**
    * For a nitrogen bonded to another nitrogen, the partner's index, else -1; an atom keeps only
    * one partner, the one written last.
    */
   protected int[] aza;
   /**
    * Per aromatic position, up to three triples of neighbour atom, ring index and ring size
    * written by setRingResonance; calcPiCharge uses a triple to send a pi shift across an aromatic
    * bond into the recorded ring.
    */
   protected int[][] RRPairs;
   public double[] cyanoInc = (double[])null;
   /**
    * Aromatic-bond distance table written by getAtomDistances: row d holds up to seven atoms d
    * bonds away, -1 in unused cells.
    */
   private int[][] araDist = (int[][])null;
   /**
    * Result of the last island walk; the first sphSize entries are the island, with the start atom
    * first when it was delocalizable.
    */
   public int[] sAtoms = (int[])null;
   /**
    * 1 for atoms of rings that isSemiAromaticRing scored 100 or 200; filled once per full setup.
    */
   protected int[] sAra;
   /**
    * Code of the adjustment setDecreasedEleNeType made (1 to 4, or 100), kept so
    * reSetDecreasedEleNeType can repeat it when base information is reused.
    */
   private int[] piDecType = (int[])null;
   /**
    * Number of valid entries in sAtoms from the last island walk.
    */
   private int sphSize;
   boolean hValenceError;
   boolean resonanceCharge;
   public boolean criticalError;
   protected int ringSize;
   protected int ringIndex;
   private boolean hyperconjugate;
   /**
    * Island size from the last getResonanceIsland or calcExtendedDelocPath walk; calcHMO treats a
    * size above one as an island worth an HMO run.
    */
   public int maxDelocLength = 0;
   /**
    * 1 for carbons that extendWithHyperCon made delocalizable, so delFalseHyperC or
    * calcExtendedDelocPath can take them out again.
    */
   public int[] hyperC;
   /**
    * 1 for four-coordinate carbons that isRightAtom accepted through isHyperconjugate; set there
    * and cleared only by cancelFalseHConjCarbon or delHypConjAtoms.
    */
   public int[] hconj;
   HMO hmo;
   /**
    * Occupied-orbital density of each island atom from calcHMO, in sAtoms order; ccsum is their
    * total, used as the denominator when a formal charge is split.
    */
   double[] cc;
   double ccsum = 0.0D;
   int semiACount;
   /**
    * Selects the pKa mode: charged carbons go to carbonDispersion instead of HMO, aromatic N and P
    * keep their charge, and setup survives between runs.
    */
   boolean pKaCalc = false;
   boolean cantaurFlag = false;
   protected boolean nitroFlag = false;
   protected boolean esterFlag = false;
   protected boolean etherFlag = false;
   protected boolean ketoFlag = false;
   protected boolean cyanoFlag = false;
   private boolean vinilPathBreaked = false;
   boolean takeMajorRes;
   boolean allowHypConj = false;
   /**
    * -1 normally and 2 while calcMajorResonanceCharge runs, which makes getAromaticRings use
    * perception type 2 with aromatic rings of up to 36 atoms.
    */
   protected int aromatizationType = -1;
   /**
    * Flags atoms whose pi coefficients reParametrization rewrites; while it is null,
    * getPiTypeEleNe and finishChargeCalc skip all table rewriting.
    */
   int[] reParAtom = null;
   /**
    * Group codes. Several values belong to two names (500, 600, 700, 800, 900, 1000 and 1100), and
    * the methods below compare the pg arrays with bare numbers, some of which coincide with these
    * values, such as 1200, 100 and 400 with RNO, NO2 and CYANO.
    */
   public static final int ALKOXY = 3;
   public static final int ESTER = 2;
   public static final int KETO = 1;
   public static final int NO2 = 100;
   public static final int CONH2 = 200;
   public static final int CARBOXYL = 300;
   public static final int CYANO = 400;
   public static final int PhCONH2 = 500;
   public static final int CARBAMOYL = 600;
   public static final int PhCARBAMOYL = 700;
   public static final int RNHSO2 = 800;
   public static final int ROH = 900;
   public static final int ROR = 1000;
   public static final int ArOAr = 1100;
   public static final int RNO = 1200;
   public static final int ARNO2 = 1300;
   public static final int HALOGEN = 1400;
   public static final int AMIDINE = 1500;
   public static final int GUANIDINE = 1600;
   public static final int IMIDLIKE = 1700;
   public static final int OXYM = 1800;
   public static final int HYDRAZIDE = 1820;
   public static final int OXYM_ESTER = 1830;
   public static final int ETIN = 1840;
   public static final int CARBAMIDE = 10;
   public static final int THIOAMIDE = 11;
   public static final int THIOCARBAMIDE = 12;
   public static final int AMIDE = 13;
   public static final int COOR = 14;
   public static final int ARNHCOOR = 15;
   public static final int RNHCOOR = 16;
   public static final int CARBACID = 17;
   public static final int THIOKETO = 18;
   public static final int SULFATEESTER = 19;
   public static final int PHOSPHATEESTER = 20;
   public static final int OKETO = 21;
   public static final int CSOR = 22;
   public static final int AROR = 23;
   public static final int ARACYANO = 24;
   public static final int SULFONAMIDE = 850;
   public static final int PRE_AMIDE = 870;
   public static final int RCONHR = 409;
   public static final int RCONHCOR = 410;
   public static final int RNHCONHR = 411;
   public static final int SEMIARAESTHER = 412;
   public static final int SEMIARACARBAZID = 420;
   public static final int ALDEHYDE = 421;
   public static final int RSO2 = 422;
   public static final int ESTER_ROR = 500;
   public static final int NITRONICACID = 600;
   public static final int RSO3H = 700;
   public static final int PRE_RSO2 = 800;
   public static final int PROTONATED = 900;
   public static final int DEPROTONATED = 1000;
   public static final int ARA_KETO = 1100;
   public static final int H3PO4 = 3000;
   public static final int ISOCYANATE = 3100;
   public static final int KETENEROOT = 3200;
   public static final int SEMI_RSO2 = 3500;
   public static final int DIAZONIUM_CATION = 3600;
   public static final int HYDROXAMIACID_OR = 3700;
   /**
    * Sigma coefficient rows: getSigmaTypeEleNe evaluates row[0] + row[1]·Q + row[2]·Q² at the
    * atom's charge Q and, for non-hydrogen types, uses the row sum as divisor. Row 0 serves
    * hydrogens and any atom whose type stays 0. Example: row 1 at Q = 0.1 gives 7.98 + 0.918 +
    * 0.0188 = 8.9168.
    */
   private static final double[][] AOE = new double[][]{{7.17D, 6.24D, -0.56D}, {7.98D, 9.18D, 1.88D}, {8.79D, 9.32D, 1.51D},
         {10.39D, 9.45D, 0.73D}, {11.54D, 10.82D, 1.36D}, {12.87D, 11.15D, 0.85D}, {15.68D, 11.7D, -0.27D}, {14.18D, 12.92D, 1.39D},
         {17.07D, 13.79D, 0.47D}, {14.66D, 13.85D, 2.31D}, {11.0D, 9.69D, 1.35D}, {10.08D, 8.47D, 1.16D}, {9.9D, 7.96D, 0.96D},
         {10.14D, 9.13D, 1.38D}, {12.32D, 11.195D, 1.335D}, {15.68D, 11.7D, -0.27D}, {12.76D, 11.62D, 1.25D}, {7.1D, 6.57D, 2.63D},
         {7.9D, 6.81D, 2.04D}, {9.06D, 7.07D, 0.05D}, {5.98D, 6.82D, 1.6D}, {6.33D, 7.16D, 1.42D}, {7.33D, 7.75D, 1.47D},
         {7.11D, 7.13D, 1.3D}, {6.42D, 6.81D, 1.32D}, {11.24D, 9.02D, 0.26D}, {9.66D, 8.53D, 0.73D}, {9.47D, 8.52D, 0.93D},
         {8.9D, 8.23D, 0.95D}, {4.09D, 3.805D, 0.25D}, {4.04D, 3.88D, 0.23D}, {3.3D, 3.99D, 0.85D}, {6.52D, 5.45D, 0.75D},
         {5.37D, 4.95D, 0.86D}, {4.47D, 4.95D, 0.94D}, {3.8D, 5.05D, 1.46D}, {10.88D, 9.34D, 1.2D}, {8.79D, 9.32D, 1.51D},
         {10.12D, 8.12D, 0.234D}, {8.69D, 7.68D, 0.65D}, {8.52D, 7.67D, 0.83D}, {8.01D, 7.41D, 0.85D}, {6.52D, 5.45D, 0.75D},
         {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D},
         {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D},
         {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D},
         {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D},
         {6.52D, 5.45D, 0.75D}, {6.52D, 5.45D, 0.75D}};
   /**
    * Pi coefficient rows in the same three-term form, indexed by piAtomType; held per instance
    * because reParametrization overwrites rows 12, 13 and 15 to 18 and resetPiAOE writes the
    * initializer values back. Row 24 only supplies the divisor 5.64 + 0 + 1.1654 = 6.8054, since
    * its value is computed exponentially.
    */
   private double[][] piAOE = new double[][]{{10.09D, 11.73D, 2.87D}, {7.73D, 8.16D, 1.81D}, {7.95D, 9.73D, 2.67D}, {5.6D, 8.93D, 2.94D}, {10.09D, 11.73D, 2.87D}, {5.9D, 6.1D, 1.26D}, {4.95D, 6.23D, 2.03D}, {6.77D, 7.42D, 1.57D}, {2.6D, 3.8D, 1.22D}, {4.63D, 4.28D, 1.08D}, {3.27D, 5.05D, 0.68D}, {5.26D, 8.4D, 2.76D}, {7.91D, 14.76D, 6.85D}, {6.6D, 10.32D, 3.72D}, {4.54D, 11.86D, 7.32D}, {7.34D, 13.86D, 9.64D}, {6.5D, 9.69D, 5.49D}, {5.2D, 9.68D, 4.48D}, {4.95D, 8.81D, 3.86D}, {5.07D, 5.56D, 1.17D}, {7.34D, 13.86D, 9.64D}, {7.91D, 8.38D, 1.36D}, {6.5D, 9.69D, 5.49D}, {4.54D, 11.86D, 7.32D}, {5.64D, 0.0D, 1.1654D}};

   /**
    * A void method, not a constructor, so creating a Charge does not run it. It stores the
    * molecule, runs the valence check and, unless that blocks, the full calculation; unlike
    * setMolecule it leaves hValenceError unchanged.
    */
   public void Charge(Molecule mol) {
      this.mol = mol;
      this.setCriticalErrorFlag();
      if(!this.criticalError) {
         this.calcCharges();
      }

   }

   public boolean getCriticalErrorFlag() {
      return this.criticalError;
   }

   public void setTakeMajorResonanceContributors(boolean takeMajorRes) {
      this.takeMajorRes = takeMajorRes;
   }

   /**
    * Stops at the first blocking atom. An atom with a valence error blocks when it is hydrogen,
    * when its atomic number is at most 10 with valence above 4 and isRNO rejects it, when its
    * atomic number is above 10 with valence above 8, or otherwise unless isMetal accepts it; so a
    * carbon with a valence error blocks while lithium does not.
    */
   protected void setCriticalErrorFlag() {
      this.criticalError = false;
      int atomCount = this.mol.getAtomCount();

      for(int atomIdx = 0; atomIdx < atomCount; ++atomIdx) {
         MolAtom atom = this.mol.getAtom(atomIdx);
         int atno = atom.getAtno();
         int charge = atom.getCharge();
         if(atom.hasValenceError()) {
            int valence = atom.getValence();
            if(atno == 1) {
               this.criticalError = true;
               return;
            }

            if(atno <= 10 && valence > 4) {
               if(!this.isRNO(atom)) {
                  this.criticalError = true;
                  return;
               }
            } else {
               if(atno > 10 && valence > 8) {
                  this.criticalError = true;
                  return;
               }

               if(!this.isMetal(atno, atom)) {
                  this.criticalError = true;
                  return;
               }
            }
         } else if(atno == 7 && charge < 0) {
            int absCharge = -1 * charge;
            int implicitHcount = atom.getImplicitHcount();
            if(atom.getBondCount() + (implicitHcount + absCharge) > 3) {
               this.criticalError = true;
               return;
            }
         }
      }

   }

   /**
    * Treats an element as metal-like unless it has more than six bonds or its atomic number lies
    * in 5–9, 14–17, 33–35, 52–53 or 84–85; everything else, hydrogen included, returns true.
    */
   public boolean isMetal(int atno, MolAtom atom) {
      if(atom.getBondCount() > 6) {
         return false;
      } else if(atno >= 5 && atno <= 9) {
         return false;
      } else if(atno >= 14 && atno <= 17) {
         return false;
      } else if(atno >= 33 && atno <= 35) {
         return false;
      } else if(atno >= 52 && atno <= 53) {
         return false;
      } else {
         return atno < 84 || atno > 85;
      }
   }

   /**
    * Handed to PolarGroups by setCarboxylGroup, so it takes effect at the next full setup.
    */
   public void setCanTaurFlag(boolean cantaurFlag) {
      this.cantaurFlag = cantaurFlag;
   }

   /**
    * Records the molecule and reruns the valence check only; no charges exist until calcCharges or
    * another entry point runs.
    */
   public void setMolecule(Molecule mol) {
      this.mol = mol;
      this.hValenceError = false;
      this.setCriticalErrorFlag();
   }

   public Molecule getMolecule() {
      return this.mol;
   }

   public boolean getHValenceError() {
      return this.hValenceError;
   }

   /**
    * Charge arrays and atom tables are rebuilt on every call, so results never carry over. In a
    * full setup the steps keep this order: delocalizable flags need polar groups and rings, atom
    * types need the flags, and the semi-aromatic marks need the types.
    */
   public void initChargeCalc() {
      this.MOLATOMS = this.mol.getAtomCount();
      this.IMPLICITH = this.mol.getImplicitHcount();
      this.initArrays();
      if(!this.criticalError) {
         if(!this.baseInfoAvailable) {
            this.cyanoInc = new double[this.MOLATOMS];
            this.complexCharge = new int[this.MOLATOMS];
            this.araDist = new int[9][7];
            this.stereoPos = new int[28];
            this.hconj = new int[this.MOLATOMS];
            this.piAtomType = new int[this.MOLATOMS];
            this.sigmaAtomType = new int[this.MOLATOMS];
            this.piDecType = new int[this.MOLATOMS];
            this.aSymbol = new String[this.MOLATOMS];
            this.sAra = new int[this.MOLATOMS];
            this.spsChg = new double[this.MOLATOMS];
            this.setProtonCount();
            this.getAromaticRings();
            this.setCarboxylGroup();
            this.aza = new int[this.MOLATOMS];
            this.setAzaBonds();
            this.complexAtomCharge = false;
            this.getComplexAtomCharge();
         }

         if(!this.baseInfoAvailable) {
            this.setDelocAbleAtoms();
            this.cancelFalseHConjCarbon();
         } else {
            // With reused base information only the N, P and C flags are refreshed by
            // resetDelocAbleAtoms, which differs only in letter case from resetDelocableAtoms that
            // rebuilds every flag.
            this.resetDelocAbleAtoms();
         }

         if(!this.baseInfoAvailable) {
            this.setRingResonance();
         }

         // Runs in both modes because initArrays cleared Qsigma, and the decrease replay puts back
         // its 0.2 shifts.
         this.setEleneType();
         if(!this.baseInfoAvailable) {
            // setSemiAraAtoms must come before setComplexGoupProperty, which reads the sAra marks
            // it writes.
            this.setSemiAraAtoms();
            this.setComplexGoupProperty();
         }

      }
   }

   /**
    * Reassigns group properties inside semi-aromatic rings: an in-ring atom with carboxy 2 becomes
    * 412, and an N with carboxy 200 or 500 whose property is 411 becomes 420; these equal
    * SEMIARAESTHER, SEMIARACARBAZID and RNHCONHR.
    */
   private void setComplexGoupProperty() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.pg.carboxy[atomIdx] == 2) {
            if(this.isInRing[atomIdx] && this.sAra[atomIdx] == 1) {
               this.pg.groupProperty[atomIdx] = 412;
            }
         } else if((this.pg.carboxy[atomIdx] == 200 || this.pg.carboxy[atomIdx] == 500) && this.getSymbol(atomIdx).equals("N") && this.sAra[atomIdx] == 1 && this.pg.groupProperty[atomIdx] == 411) {
            this.pg.groupProperty[atomIdx] = 420;
         }
      }

   }

   /**
    * Caches each heavy atom's symbol; getSymbol reads this cache, so it must run before any symbol
    * test.
    */
   private void setProtonCount() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.aSymbol[atomIdx] = this.mol.getAtom(atomIdx).getSymbol();
      }

   }

   /**
    * Sigma types are set for all atoms before any pi type because setDecreasedEleNeType reaches
    * isSemiAromaticRing, which reads the sigma types of other ring atoms.
    */
   private void setEleneType() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.setSigmaEleNeType(atomIdx);
      }

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.delocAble[atomIdx] == 1) {
            this.setPiEleNeType(atomIdx);
            if(!this.baseInfoAvailable) {
               this.setDecreasedEleNeType(atomIdx);
            } else {
               this.reSetDecreasedEleNeType(atomIdx);
            }
         }
      }

   }

   /**
    * Repeats the recorded adjustment without walking the graph again; codes 3 and 4 add 0.2 to
    * Qsigma once more because initArrays cleared it, and code 100 restores sigma type 2.
    */
   private void reSetDecreasedEleNeType(int atomIdx) {
      switch(this.piDecType[atomIdx]) {
      case 1:
         this.piAtomType[atomIdx] = 21;
         break;
      case 2:
         this.piAtomType[atomIdx] = 20;
         break;
      case 3:
         this.Qsigma[atomIdx] += 0.2D;
         this.piAtomType[atomIdx] = 22;
         break;
      case 4:
         this.Qsigma[atomIdx] += 0.2D;
         this.piAtomType[atomIdx] = 17;
         break;
      case 100:
         this.sigmaAtomType[atomIdx] = 2;
      }

   }

   /**
    * Applies only to atoms with pi type 14 and sigma type 4, which setSigmaEleNeType and
    * getFreeEleNe give a non-aromatic three-coordinate nitrogen, and only when isAraConnect holds.
    * The island walk in the condition also fills sAtoms and delocIsland, and both decrease methods
    * read those results.
    */
   private void setDecreasedEleNeType(int atomIdx) {
      if(this.piAtomType[atomIdx] == 14 && this.sigmaAtomType[atomIdx] == 4 && this.isAraConnect(atomIdx)) {
         if(this.isVinilAliphaticIsland(atomIdx, 3)) {
            this.setVinilAliPiDecreas(atomIdx);
         } else {
            this.setSimpleAliPiDecreas(atomIdx);
         }
      }

   }

   /**
    * Scans the island in walk order and applies the first match. Two bonds away, codes 1200, 100
    * or 400 give pi type 21 and codes 1 or 2 give type 20; three bonds away the same groups give
    * types 22 and 17 and add 0.2 to Qsigma. Other levels are ignored, and with no match nothing
    * changes.
    */
   private void setSimpleAliPiDecreas(int atomIdx) {
      boolean found = false;

      for(int k = 0; k < this.sphSize && !found; ++k) {
         int sphAtom = this.sAtoms[k];
         int island = this.delocIsland[sphAtom];
         if(island == 2) {
            int carboxyType = this.pg.carboxy[sphAtom];
            if(carboxyType != 1200 && carboxyType != 100 && carboxyType != 400) {
               if(carboxyType == 1 || carboxyType == 2) {
                  this.piAtomType[atomIdx] = 20;
                  found = true;
                  this.piDecType[atomIdx] = 2;
               }
            } else {
               this.piAtomType[atomIdx] = 21;
               found = true;
               this.piDecType[atomIdx] = 1;
            }
         } else if(island == 3) {
            int carboxyType = this.pg.carboxy[sphAtom];
            if(carboxyType != 1200 && carboxyType != 100 && carboxyType != 400) {
               if(carboxyType == 1 || carboxyType == 2) {
                  this.Qsigma[atomIdx] += 0.2D;
                  this.piAtomType[atomIdx] = 17;
                  found = true;
                  this.piDecType[atomIdx] = 4;
               }
            } else {
               this.Qsigma[atomIdx] += 0.2D;
               this.piAtomType[atomIdx] = 22;
               found = true;
               this.piDecType[atomIdx] = 3;
            }
         }
      }

   }

   /**
    * Any of the codes 1200, 100, 400, 1, 2 or 300 two or three bonds away switches the atom to
    * sigma type 2 and records code 100; the pi type is left unchanged.
    */
   private void setVinilAliPiDecreas(int atomIdx) {
      boolean found = false;

      for(int k = 0; k < this.sphSize && !found; ++k) {
         int sphAtom = this.sAtoms[k];
         int island = this.delocIsland[sphAtom];
         if(island == 2) {
            int carboxyType = this.pg.carboxy[sphAtom];
            if(carboxyType != 1200 && carboxyType != 100 && carboxyType != 400) {
               if(carboxyType == 1 || carboxyType == 2 || carboxyType == 300) {
                  this.sigmaAtomType[atomIdx] = 2;
                  found = true;
                  this.piDecType[atomIdx] = 100;
               }
            } else {
               this.sigmaAtomType[atomIdx] = 2;
               found = true;
               this.piDecType[atomIdx] = 100;
            }
         } else if(island == 3) {
            int carboxyType = this.pg.carboxy[sphAtom];
            if(carboxyType != 1200 && carboxyType != 100 && carboxyType != 400) {
               if(carboxyType == 1 || carboxyType == 2 || carboxyType == 300) {
                  this.sigmaAtomType[atomIdx] = 2;
                  found = true;
                  this.piDecType[atomIdx] = 100;
               }
            } else {
               this.sigmaAtomType[atomIdx] = 2;
               found = true;
               this.piDecType[atomIdx] = 100;
            }
         }
      }

   }

   /**
    * Aromatic atoms never qualify. Otherwise the atom qualifies when an aromatic neighbour's
    * smallest ring contains a non-carbon atom, or else when it has an aromatic neighbour, lies in
    * a ring, and its largest ring scores 100 or 200.
    */
   private boolean isAraConnect(int atomIdx) {
      if(this.isArA(atomIdx)) {
         return false;
      } else {
         boolean foundAra = false;

         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            int nb = this.cHtab[atomIdx][k];
            if(nb < this.MOLATOMS && this.isArA(nb)) {
               int smallestAraRing = this.findSmallestAraRing(nb);

               for(int m = 0; m < this.aAtoms[smallestAraRing].length; ++m) {
                  if(!this.getSymbol(this.aAtoms[smallestAraRing][m]).equals("C")) {
                     return true;
                  }
               }

               foundAra = true;
            }
         }

         if(foundAra && this.isInRing[atomIdx]) {
            int semiAromaticRing = this.isSemiAromaticRing(this.getLargestRingIndex(atomIdx));
            if(semiAromaticRing == 200 || semiAromaticRing == 100) {
               return true;
            }
         }

         return false;
      }
   }

   /**
    * The first setInitialCharge seeds Qsigma with the spread formal charges so the first sigma
    * pass sees them; calcSigmaCharge then replaces Qsigma with its accumulated shifts, so the
    * second setInitialCharge adds the formal charges back before the pi stage. Nothing runs while
    * the critical flag is set.
    */
   public void calcCharges() {
      this.initChargeCalc();
      if(!this.criticalError) {
         if(!this.pKaCalc && !this.resonanceCharge) {
            ;
         }

         this.setInitialCharge();
         this.calcSigmaCharge();
         this.setInitialCharge();
         this.calcPiCharge();
         // Only set when some atom's formal charge lies beyond plus or minus one.
         if(this.complexAtomCharge) {
            this.setComplexCharge();
         }

         this.finishChargeCalc();
      }
   }

   private void printChg() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         System.err.println("Atom " + (atomIdx + 1) + "   Qsum  " + this.Qsum[atomIdx] + "  Qpi " + this.Qpi[atomIdx]);
      }

   }

   /**
    * Flags O and S atoms with an aromatic neighbour, and other atoms with carboxy 1400 that have
    * an aromatic neighbour, for reParametrization.
    */
   private void setReparametrizableAtoms() {
      this.reParAtom = new int[this.MOLATOMS];

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(!this.getSymbol(atomIdx).equals("O") && !this.getSymbol(atomIdx).equals("S")) {
            if(this.pg.carboxy[atomIdx] == 1400 && this.isAraNb(atomIdx)) {
               this.reParAtom[atomIdx] = 1;
            }
         } else if(this.isAraNb(atomIdx)) {
            this.reParAtom[atomIdx] = 1;
         }
      }

   }

   private boolean isAraNb(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.isArA(nb)) {
            return true;
         }
      }

      return false;
   }

   private void reParametrization(int atomIdx) {
      if(this.getSymbol(atomIdx).equals("O")) {
         this.piAOE[12][0] = 4.54D;
         this.piAOE[12][1] = 11.86D;
         this.piAOE[12][2] = 7.32D;
      } else if(this.getSymbol(atomIdx).equals("S")) {
         this.piAOE[13][0] = 6.6D;
         this.piAOE[13][1] = 10.32D;
         this.piAOE[13][2] = 3.72D;
      } else if(this.getSymbol(atomIdx).equals("F")) {
         this.piAOE[15][0] = 4.04D;
         this.piAOE[15][1] = 10.46D;
         this.piAOE[15][2] = 6.02D;
      } else if(this.getSymbol(atomIdx).equals("Cl")) {
         this.piAOE[16][0] = 5.44D;
         this.piAOE[16][1] = 12.56D;
         this.piAOE[16][2] = 8.22D;
      } else if(this.getSymbol(atomIdx).equals("Br")) {
         this.piAOE[17][0] = 5.2D;
         this.piAOE[17][1] = 9.68D;
         this.piAOE[17][2] = 4.48D;
      } else if(this.getSymbol(atomIdx).equals("I")) {
         this.piAOE[18][0] = 4.95D;
         this.piAOE[18][1] = 8.81D;
         this.piAOE[18][2] = 3.86D;
      }

   }

   /**
    * Restores rows 12, 13 and 15 to 18 to their initializer values; getPiTypeEleNe calls it before
    * every lookup while flags exist, so a rewrite affects only the atom being evaluated.
    */
   private void resetPiAOE() {
      this.piAOE[12][0] = 7.91D;
      this.piAOE[12][1] = 14.76D;
      this.piAOE[12][2] = 6.85D;
      this.piAOE[13][0] = 6.6D;
      this.piAOE[13][1] = 10.32D;
      this.piAOE[13][2] = 3.72D;
      this.piAOE[15][0] = 7.34D;
      this.piAOE[15][1] = 13.86D;
      this.piAOE[15][2] = 9.64D;
      this.piAOE[16][0] = 6.5D;
      this.piAOE[16][1] = 9.69D;
      this.piAOE[16][2] = 5.49D;
      this.piAOE[17][0] = 5.2D;
      this.piAOE[17][1] = 9.68D;
      this.piAOE[17][2] = 4.48D;
      this.piAOE[18][0] = 4.95D;
      this.piAOE[18][1] = 8.81D;
      this.piAOE[18][2] = 3.86D;
   }

   /**
    * Averages charges over the resonance structures from Tautomerization. Each structure is
    * aromatized with type 2 and charged in full, and its sigma, pi and total charges are summed
    * per atom through the index map. A single structure counts as none, so the result is then just
    * the charges of the original.
    */
   public void calcMajorResonanceCharge() {
      this.resonanceCharge = true;
      this.oMol = this.mol.cloneMoleculeWithDocument();
      int hCount = this.oMol.getImplicitHcount() + this.oMol.getExplicitHcount();
      Molecule oMol = this.oMol;
      this.aromatizationType = 2;
      this.resonance = new Tautomerization();
      this.resonance.setMolecule(this.mol);
      this.resonance.setSymmetryFiltering(false);
      this.resonance.setResChargeCalc(true);
      this.resonance.setResonantCalc(true);
      this.resonance.setMajorResonantCalc(true);
      this.resonance.setStoreAtomIndex(true);
      this.resonance.createDACouples();
      int[] atomIndexMap = this.resonance.getAtomIndexMap();
      double[] sumAccum = new double[atomIndexMap.length + 100];
      double[] sigmaAccum = new double[atomIndexMap.length + 100];
      double[] piAccum = new double[atomIndexMap.length + 100];
      int tCount = this.resonance.getTCount();
      // With tCount 0 the loop below never runs and the averaging step is skipped.
      if(tCount == 1) {
         tCount = 0;
      }

      for(int t = 0; t < tCount; ++t) {
         this.mol = this.resonance.getTMolecule(t);
         Molecule mol = this.mol;
         Molecule mol1 = this.mol;
         mol.aromatize(2);
         this.calcCharges();

         for(int atomIdx = 0; atomIdx < this.MOLATOMS + this.IMPLICITH; ++atomIdx) {
            try {
               // atomIndexMap gives, for each atom index, the position read in the current
               // structure's charge arrays; positions outside those arrays throw and are skipped,
               // leaving that sum unchanged.
               sumAccum[atomIdx] += this.Qsum[atomIndexMap[atomIdx]];
               sigmaAccum[atomIdx] += this.Qsigma[atomIndexMap[atomIdx]];
               piAccum[atomIdx] += this.Qpi[atomIndexMap[atomIdx]];
            } catch (ArrayIndexOutOfBoundsException e) {
               ;
            }
         }
      }

      // The clone is charged again from scratch with base info off and perception type -1, so
      // every per-atom array describes the original; resonanceCharge is still true here, so
      // ring-resonance pairs and pi-table rewriting stay off in this pass as well.
      this.mol = this.oMol;
      this.baseInfoAvailable = false;
      this.aromatizationType = -1;
      this.calcCharges();
      double total = 0.0D;
      // Example: with three structures and summed totals of 0.30 for an atom, Qsum becomes 0.10;
      // sigma and pi are averaged the same way.
      if(tCount != 0) {
         for(int atomIdx = 0; atomIdx < this.MOLATOMS + this.IMPLICITH; ++atomIdx) {
            this.Qsum[atomIdx] = 1.0D / (double)tCount * sumAccum[atomIdx];
            this.Qsigma[atomIdx] = 1.0D / (double)tCount * sigmaAccum[atomIdx];
            this.Qpi[atomIdx] = 1.0D / (double)tCount * piAccum[atomIdx];
            total += this.Qsum[atomIdx];
         }
      }

      this.resonanceCharge = false;
      this.resonance.setResChargeCalc(false);
   }

   /**
    * Records the excess beyond plus or minus one and sets complexAtomCharge when any atom has one;
    * charges of -1, 0 and +1 leave their entries at 0.
    */
   private void getComplexAtomCharge() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         int charge = this.atomArray[atomIdx].getCharge();
         if(charge > 1) {
            this.complexCharge[atomIdx] = charge - 1;
            this.complexAtomCharge = true;
         } else if(charge < -1) {
            this.complexCharge[atomIdx] = charge + 1;
            this.complexAtomCharge = true;
         }
      }

   }

   /**
    * Runs after the pi stage, so the excess never feeds the electronegativity passes.
    */
   private void setComplexCharge() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.complexCharge[atomIdx] != 0) {
            this.Qsigma[atomIdx] += (double)this.complexCharge[atomIdx];
            this.setTotalCharge(atomIdx);
         }
      }

   }

   /**
    * With pKaCalc set, the next calcCharges reuses rings, groups and decrease codes; otherwise
    * everything is rebuilt. Pi rows are restored whenever reparametrization flags exist.
    */
   private void finishChargeCalc() {
      if(!this.pKaCalc) {
         this.baseInfoAvailable = false;
      } else {
         this.baseInfoAvailable = true;
      }

      if(this.reParAtom != null) {
         this.resetPiAOE();
      }

   }

   /**
    * Needed after calcHMO, whose island walk sets some flags to 1 or 0; this rebuilds every flag
    * from isRightAtom and drops hyperconjugating carbons again.
    */
   private void resetDelocableAtoms() {
      this.setDelocAbleAtoms();
      this.cancelFalseHConjCarbon();
   }

   /**
    * A hyperconjugating carbon loses its status when a walk of up to three bonds through
    * non-delocalizable atoms reaches a breaker group. Each test overwrites sAtoms, delocIsland and
    * sphSize.
    */
   private void cancelFalseHConjCarbon() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.hconj[atomIdx] == 1 && this.isHyperConjugationBreaked(atomIdx, 3)) {
            this.hconj[atomIdx] = 0;
            this.delocAble[atomIdx] = -1;
         }
      }

   }

   public int getAtomCount() {
      return this.mol.getAtomCount();
   }

   /**
    * Indexes at or above MOLATOMS are implicit hydrogens and read as "H"; other atoms come from
    * the cache filled by setProtonCount.
    */
   public String getSymbol(int atomIdx) {
      return atomIdx >= this.MOLATOMS?"H":this.aSymbol[atomIdx];
   }

   /**
    * These three getters return 0 for a molecule the valence check rejected; valid indexes run up
    * to MOLATOMS + IMPLICITH - 1.
    */
   public double getSigmaCharge(int atomIdx) {
      return this.criticalError?0.0D:this.Qsigma[atomIdx];
   }

   public double getPiCharge(int atomIdx) {
      return this.criticalError?0.0D:this.Qpi[atomIdx];
   }

   public double getTotalCharge(int atomIdx) {
      return this.criticalError?0.0D:this.Qsum[atomIdx];
   }

   /**
    * Sigma electronegativity at the atom's current charge from getSigmaTypeEleNe; NaN for implicit
    * hydrogens.
    */
   public double getSigmaOEN(int atomIdx) {
      return this.criticalError?0.0D:(atomIdx < this.MOLATOMS?this.getSigmaTypeEleNe(atomIdx)[0]:Double.NaN);
   }

   /**
    * NaN for implicit hydrogens, non-delocalizable atoms and hyperconjugating carbons; otherwise
    * the pi electronegativity at the current charge.
    */
   public double getPiOEN(int atomIdx) {
      if(this.criticalError) {
         return 0.0D;
      }

      return atomIdx < this.MOLATOMS && this.delocAble[atomIdx] == 1 && this.hconj[atomIdx] != 1?this.getPiTypeEleNe(this.piAtomType[atomIdx], atomIdx)[0]:Double.NaN;
   }

   private void setAliphaticEWDAtoms() {
      this.EWD = new double[this.MOLATOMS];

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(!this.isArA(atomIdx)) {
            this.EWD[atomIdx] = this.isEWDAtom(atomIdx);
         }
      }

   }

   /**
    * Sums over heavy neighbours the integer electronegativity difference to the atom, plus 0.3
    * times each neighbour's difference to its other heavy neighbours, and returns minus a tenth of
    * the total. Two neighbours each rated 5 lower, with no further neighbours, give -(10/10) =
    * -1.0.
    */
   private double isEWDAtom(int atomIdx) {
      int atno = this.atomArray[atomIdx].getAtno();
      MolAtom atom = this.atomArray[atomIdx];
      int electroneg = MolAtom.electronegOf(atno);
      double total = 0.0D;

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS) {
            int atno1 = this.atomArray[nb].getAtno();
            MolAtom atom1 = this.atomArray[nb];
            int electroneg1 = MolAtom.electronegOf(atno1);
            total += (double)(electroneg - electroneg1);

            for(int m = 0; m < this.cHtab[nb].length; ++m) {
               int nb2 = this.cHtab[nb][m];
               if(nb2 < this.MOLATOMS && nb2 != atomIdx) {
                  int atno2 = this.atomArray[nb2].getAtno();
                  MolAtom atom2 = this.atomArray[nb2];
                  total += 0.3D * (double)(electroneg1 - MolAtom.electronegOf(atno2));
               }
            }
         }
      }

      return -(total / 10.0D);
   }

   /**
    * Rebuilds every flag from isRightAtom; hconj marks set earlier are only added to here, never
    * cleared.
    */
   private void setDelocAbleAtoms() {
      this.delocAble = new int[this.MOLATOMS];

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.delocAble[atomIdx] = -1;
         if(this.isRightAtom(atomIdx)) {
            this.delocAble[atomIdx] = 1;
         }
      }

   }

   /**
    * Marks the atoms of every non-aromatic ring scoring 100 or 200; marks are only set, never
    * cleared.
    */
   private void setSemiAraAtoms() {
      this.semiACount = 0;
      if(this.nonAring.length != 0) {
         int length = this.nonAring.length;
         int count = 0;
         int semiCount = 0;

         for(int ringIdx = 0; ringIdx < length; ++ringIdx) {
            int semiAromaticRing = this.isSemiAromaticRing(ringIdx);
            if(semiAromaticRing == 100 || semiAromaticRing == 200) {
               ++semiCount;

               for(int m = 0; m < this.nonAring[ringIdx].length; ++m) {
                  int atomIdx = this.nonAring[ringIdx][m];
                  this.sAra[atomIdx] = 1;
               }
            }
         }

      }
   }

   protected int getSemiAromaticRingCount() {
      return this.semiACount;
   }

   /**
    * Refreshes flags for N, P and C only, following isRightAtom's rules, and keeps the previous
    * flags of all other elements; a four-coordinate carbon keeps its flag while hconj is 1, since
    * hyperconjugation is read rather than retested.
    */
   private void resetDelocAbleAtoms() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.getSymbol(atomIdx).equals("N")) {
            if(this.pg.carboxy[atomIdx] == 1200) {
               this.delocAble[atomIdx] = 1;
            } else if(this.cHtab[atomIdx].length != 4) {
               this.delocAble[atomIdx] = 1;
            } else if(this.cHtab[atomIdx].length == 4) {
               if(this.atomArray[atomIdx].getCharge() == 0) {
                  this.delocAble[atomIdx] = 1;
               } else {
                  this.delocAble[atomIdx] = -1;
               }
            } else {
               this.delocAble[atomIdx] = -1;
            }
         } else if(this.getSymbol(atomIdx).equals("P")) {
            this.delocAble[atomIdx] = 1;
         } else if(this.getSymbol(atomIdx).equals("C")) {
            if(this.cHtab[atomIdx].length != 4) {
               this.delocAble[atomIdx] = 1;
            } else if(this.hconj[atomIdx] != 1) {
               this.delocAble[atomIdx] = -1;
            }
         }
      }

   }

   /**
    * Sums Qsum over implicit-hydrogen neighbours only; returns NaN when that sum is exactly 0,
    * which includes atoms with no implicit hydrogens.
    */
   public double getResultantImplicitHCharge(int atomIdx) {
      double total = 0.0D;

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb >= this.MOLATOMS) {
            total += this.Qsum[nb];
         }
      }

      return total == 0.0D?Double.NaN:total;
   }

   /**
    * chargeType 0, 1 and 2 select total, sigma and pi charges, summed over the largest aromatic
    * ring holding the atom; other types and non-aromatic atoms give 0.
    */
   public double getAromaticSystemCharge(int atomIdx, int chargeType) {
      double total = 0.0D;
      if(this.isArA(atomIdx)) {
         int largestAraRingIndex = this.getLargestAraRingIndex(atomIdx);

         for(int k = 0; k < this.aAtoms[largestAraRingIndex].length; ++k) {
            if(chargeType == 0) {
               total += this.Qsum[this.aAtoms[largestAraRingIndex][k]];
            } else if(chargeType == 1) {
               total += this.Qsigma[this.aAtoms[largestAraRingIndex][k]];
            } else if(chargeType == 2) {
               total += this.Qpi[this.aAtoms[largestAraRingIndex][k]];
            }
         }
      }

      return total;
   }

   /**
    * Same as getAromaticSystemCharge but summed over the smallest aromatic ring holding the atom.
    */
   public double getAromaticRingCharge(int atomIdx, int chargeType) {
      double total = 0.0D;
      if(this.isArA(atomIdx)) {
         int findSmallestAraRing = this.findSmallestAraRing(atomIdx);

         for(int k = 0; k < this.aAtoms[findSmallestAraRing].length; ++k) {
            if(chargeType == 0) {
               total += this.Qsum[this.aAtoms[findSmallestAraRing][k]];
            } else if(chargeType == 1) {
               total += this.Qsigma[this.aAtoms[findSmallestAraRing][k]];
            } else if(chargeType == 2) {
               total += this.Qpi[this.aAtoms[findSmallestAraRing][k]];
            }
         }
      }

      return total;
   }

   /**
    * Adds the total charges of hydrogen neighbours, explicit or implicit, to the atom's own; 0 for
    * a rejected molecule.
    */
   public double getAccumulatedCharge(int atomIdx) {
      if(this.criticalError) {
         return 0.0D;
      } else {
         double totalCharge = this.getTotalCharge(atomIdx);

         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            if(this.getSymbol(this.cHtab[atomIdx][k]).equals("H")) {
               totalCharge += this.getTotalCharge(this.cHtab[atomIdx][k]);
            }
         }

         return totalCharge;
      }
   }

   /**
    * Perception type 1 with rings up to 18 atoms is the default; type 2 allows aromatic rings up
    * to 36, while the non-aromatic list always uses 18. The arrays sized by ring count are
    * allocated only when an aromatic ring exists, so with none they keep earlier contents.
    */
   private void getAromaticRings() {
      int maxRingSize = 18;
      int aromType;
      if(this.aromatizationType == -1) {
         Molecule mol = this.mol;
         aromType = 1;
      } else {
         Molecule mol = this.mol;
         aromType = 2;
      }

      if(aromType == 2) {
         maxRingSize = 36;
      }

      int[][] aromaticRings = this.mol.getAromaticAndAliphaticRings(aromType, true, false, maxRingSize, 1000)[0];
      this.aRingNumber = aromaticRings.length;
      this.nonAring = this.mol.getAromaticAndAliphaticRings(aromType, false, false, 18, 1000)[1];
      if(this.aRingNumber >= 1) {
         this.arEleNe = new double[28];
         this.aAtoms = new int[this.aRingNumber][];
         this.ringOrder = new int[this.aRingNumber];
      }

      int r;
      int s;
      for(r = 0; r < this.aRingNumber; ++r) {
         this.ringOrder[r] = r;
      }

      // order the aromatic rings by increasing size
      for(r = 0; r < this.aRingNumber; ++r) {
         for(s = r + 1; s < this.aRingNumber; ++s) {
            if(aromaticRings[s].length < aromaticRings[r].length) {
               this.changeRingOrder(r, s);
            }
         }
      }

      for(r = 0; r < this.aRingNumber; ++r) {
         this.aAtoms[r] = new int[aromaticRings[this.ringOrder[r]].length];
         this.aAtoms[r] = aromaticRings[this.ringOrder[r]];
      }

      this.isArom = new boolean[this.MOLATOMS];
      this.isInRing = new boolean[this.MOLATOMS];

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.isArom[atomIdx] = false;
         this.isInRing[atomIdx] = false;
      }

      // Each aromatic atom is counted once even when it lies in several rings.
      this.arCount = 0;

      for(r = 0; r < this.aRingNumber; ++r) {
         for(int k = 0; k < this.aAtoms[r].length; ++k) {
            if(!this.isArom[this.aAtoms[r][k]]) {
               ++this.arCount;
               this.isArom[this.aAtoms[r][k]] = true;
            }
         }
      }

      // arIndex lists aromatic atoms in ascending atom order, and RRPairs rows are addressed
      // through atIndex.
      if(this.arCount != 0) {
         this.arIndex = new int[this.arCount];
         this.atIndex = new int[this.MOLATOMS];
         int arPos = 0;

         for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
            if(this.isArom[atomIdx]) {
               this.arIndex[arPos] = atomIdx;
               this.atIndex[atomIdx] = arPos;
               ++arPos;
            }
         }
      }

      // isInRing comes from the non-aromatic ring list only.
      for(r = 0; r < this.nonAring.length; ++r) {
         for(s = 0; s < this.nonAring[r].length; ++s) {
            this.isInRing[this.nonAring[r][s]] = true;
         }
      }

   }

   /**
    * Scores each delocalizable, non-hyperconjugating ring atom by its sigma type. Returns 100, or
    * 200 when a counted atom has group type 18 or 11, if every ring atom was counted, not every
    * counted atom was a negCount contributor, and the score is 6, 10, 14, 18, 22 or 26. Otherwise
    * it returns the raw score, 0 when a non-aromatic type-36 atom has group property 422 or 3500,
    * and -1 for ring index -1.
    */
   protected int isSemiAromaticRing(int ringIdx) {
      if(ringIdx == -1) {
         return -1;
      } else {
         int score = 0;
         int delocCount = 0;
         boolean groupFlag = false;
         boolean specialFlag = false;
         int negCount = 0;

         for(int k = 0; k < this.nonAring[ringIdx].length; ++k) {
            int atomIdx = this.nonAring[ringIdx][k];
            if(this.delocAble[atomIdx] == 1 && this.hconj[atomIdx] != 1) {
               ++delocCount;
               if(this.pg.groupType[atomIdx] == 18 || this.pg.groupType[atomIdx] == 11) {
                  groupFlag = true;
               }

               switch(this.sigmaAtomType[atomIdx]) {
               case 2:
                  if(this.getSymbol(atomIdx).equals("N")) {
                     score += 2;
                  } else if(this.pg.carboxy[atomIdx] == -1) {
                     ++score;
                     ++negCount;
                  } else if(this.pg.carboxy[atomIdx] == 1700 || this.pg.carboxy[atomIdx] == 1500 || this.pg.carboxy[atomIdx] == 1600 || this.pg.carboxy[atomIdx] == 2 || this.pg.carboxy[atomIdx] == 300) {
                     // An atom whose same-group neighbour outside any ring is double-bonded to it,
                     // such as a ring carbon with an exocyclic C=O, adds nothing here.
                     if(!this.isKetoLikeN(atomIdx)) {
                        ++score;
                        ++negCount;
                     }
                  }
                  break;
               case 4:
                  if(this.pg.carboxy[atomIdx] != 1200) {
                     score += 2;
                  }
                  break;
               case 5:
                  if(this.atomArray[atomIdx].getCharge() == -1) {
                     score += 2;
                  } else {
                     ++score;
                  }
                  break;
               case 7:
                  if(this.pg.carboxy[atomIdx] == 1000 || this.pg.carboxy[atomIdx] == 1100) {
                     score += 2;
                  } else if(this.pg.carboxy[atomIdx] == 2) {
                     score += 2;
                  } else if(this.pg.carboxy[atomIdx] == 600) {
                     score += 2;
                  }
                  break;
               case 13:
                  if(this.pg.carboxy[atomIdx] == 1000 || this.pg.carboxy[atomIdx] == 1100) {
                     score += 2;
                  } else if(this.pg.carboxy[atomIdx] == 2) {
                     score += 2;
                  } else if(this.pg.carboxy[atomIdx] == 600) {
                     score += 2;
                  }
                  break;
               case 14:
                  score += 2;
                  break;
               case 18:
                  if(this.pg.carboxy[atomIdx] == -1) {
                     ++score;
                  }
                  break;
               case 22:
               case 26:
                  if(this.pg.carboxy[atomIdx] == -1) {
                     ++score;
                  }
                  break;
               case 36:
                  if(this.isArA(atomIdx)) {
                     score += 2;
                  } else {
                     int groupProp = this.pg.groupProperty[atomIdx];
                     if(groupProp == 422 || groupProp == 3500) {
                        specialFlag = true;
                     }
                  }

                  if(this.pg.carboxy[atomIdx] == -1) {
                     ++score;
                  }
                  break;
               default:
                  if(this.isArA(atomIdx) && this.getSymbol(atomIdx).equals("Te")) {
                     score += 2;
                  }
               }
            }
         }

         if(specialFlag) {
            return 0;
         } else {
            // Example: a five-membered ring of four sigma-type-2 carbons with carboxy -1 (one
            // point each, all in negCount) and one sigma-type-4 nitrogen (two points) scores 6
            // with negCount 4 of 5, so the result is 100.
            return delocCount == this.nonAring[ringIdx].length && negCount != delocCount && (score == 6 || score == 10 || score == 14 || score == 18 || score == 22 || score == 26)?(groupFlag?200:100):score;
         }
      }
   }

   /**
    * True when a neighbour belongs to the same polar group, lies in no ring and is joined by a
    * double bond; the test applies to any element.
    */
   private boolean isKetoLikeN(int atomIdx) {
      int groupIdx = this.pg.groupIndex[atomIdx];

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.pg.groupIndex[nb] == groupIdx && !this.isInRing[nb] && this.mol.getBond(this.bHtab[atomIdx][nb]).getType() == 2) {
            return true;
         }
      }

      return false;
   }

   public int getARingNum() {
      return this.aRingNumber;
   }

   public int getAromaticAtomCount() {
      return this.arCount;
   }

   /**
    * 1.23 when the atom lies in any four- or five-membered non-aromatic ring, else 0.
    */
   public double getSpecNonARingIncrement(int atomIdx) {
      for(int r = 0; r < this.nonAring.length; ++r) {
         for(int k = 0; k < this.nonAring[r].length; ++k) {
            if(this.nonAring[r][k] == atomIdx) {
               if(this.nonAring[r].length == 5) {
                  return 1.23D;
               }

               if(this.nonAring[r].length == 4) {
                  return 1.23D;
               }
            }
         }
      }

      return 0.0D;
   }

   /**
    * Index of the smallest ring other than excludeIdx holding the atom, the first one on ties, -1
    * if none.
    */
   protected int getSmallestExclusiveRingIndex(int atomIdx, int excludeIdx) {
      int minLength = 1000;
      int minRing = -1;

      for(int r = 0; r < this.nonAring.length; ++r) {
         for(int k = 0; k < this.nonAring[r].length; ++k) {
            if(this.nonAring[r][k] == atomIdx && this.nonAring[r].length < minLength && excludeIdx != r) {
               minLength = this.nonAring[r].length;
               minRing = r;
            }
         }
      }

      return minRing;
   }

   protected int getSmallestRingIndex(int atomIdx) {
      return this.getNonARingIndex(atomIdx);
   }

   /**
    * Smallest ring holding the atom, the first one on ties, -1 if none; multiRing counts
    * improvements, so rings of sizes 6 then 5 give 2 and sizes 5 then 6 give 1.
    */
   protected int getNonARingIndex(int atomIdx) {
      int minLength = 1000;
      int minRing = -1;
      this.multiRing = 0;

      for(int r = 0; r < this.nonAring.length; ++r) {
         for(int k = 0; k < this.nonAring[r].length; ++k) {
            if(this.nonAring[r][k] == atomIdx && this.nonAring[r].length < minLength) {
               minLength = this.nonAring[r].length;
               minRing = r;
               ++this.multiRing;
            }
         }
      }

      return minRing;
   }

   /**
    * Largest ring holding the atom, the first one on ties, -1 if none.
    */
   public int getLargestRingIndex(int atomIdx) {
      int maxLength = 0;
      int maxRing = -1;

      for(int r = 0; r < this.nonAring.length; ++r) {
         for(int k = 0; k < this.nonAring[r].length; ++k) {
            if(this.nonAring[r][k] == atomIdx && this.nonAring[r].length > maxLength) {
               maxLength = this.nonAring[r].length;
               maxRing = r;
            }
         }
      }

      return maxRing;
   }

   /**
    * Returns the number of rings of up to six atoms that contain the atom.
    */
   public int getAllNonAringIndex(int atomIdx) {
      int count = 0;

      for(int r = 0; r < this.nonAring.length; ++r) {
         for(int k = 0; k < this.nonAring[r].length; ++k) {
            int nb = this.nonAring[r][k];
            int length = this.nonAring[r].length;
            if(nb == atomIdx && length <= 6) {
               ++count;
            }
         }
      }

      return count;
   }

   /**
    * Moves ringB to ringA's position when ringB sits after it, shifting the rings in between back
    * one step; if ringB sits before, nothing changes. Example: [0,1,2,3] with (0,3) becomes
    * [3,0,1,2], and rings 0,1,2 of lengths 6,5,6 end as [1,0,2].
    */
   private void changeRingOrder(int ringA, int ringB) {
      int posA;
      for(posA = 0; this.ringOrder[posA] != ringA; ++posA) {
         ;
      }

      int posB;
      for(posB = 0; this.ringOrder[posB] != ringB; ++posB) {
         ;
      }

      int m;
      if(posB - posA > 1) {
         ringA = this.ringOrder[posB];

         for(m = 0; posB - m > posA; ++m) {
            this.ringOrder[posB - m] = this.ringOrder[posB - m - 1];
         }

         this.ringOrder[posA] = ringA;
      } else if(posB > posA) {
         ringA = this.ringOrder[posA];
         this.ringOrder[posA] = this.ringOrder[posB];
         this.ringOrder[posB] = ringA;
      }

   }

   /**
    * New zero arrays on every run, so no charge survives from an earlier calculation.
    */
   protected void initArrays() {
      this.accumCharge = new double[this.MOLATOMS + this.IMPLICITH];
      this.Qsigma = new double[this.MOLATOMS + this.IMPLICITH];
      this.Qpi = new double[this.MOLATOMS + this.IMPLICITH];
      this.Qsum = new double[this.MOLATOMS + this.IMPLICITH];
      this.initMolArrays();
   }

   /**
    * Reads atoms and rebuilds bond and neighbour tables from the current mol, so it must follow
    * any change of mol.
    */
   private void initMolArrays() {
      this.atomArray = this.mol.getAtomArray();
      this.bHtab = this.mol.createBHtab();
      this.cHtab = this.mol.createCHtab();
   }

   public void setChargeCalcType(boolean pKaCalc) {
      this.pKaCalc = pKaCalc;
   }

   protected void allowHMOHypConj(boolean allowHypConj) {
      this.allowHypConj = allowHypConj;
   }

   /**
    * Lighter setup for HMO islands: symbols, rings, tables, groups and flags, but no atom types or
    * charges; initMolArrays must run before setDelocAbleAtoms. Without allowHypConj, atoms outside
    * atomic numbers 5–9 and 14–17 get 0, which also takes back addBrI; with it, every +1 atom
    * becomes delocalizable.
    */
   public void initHMOCalc() {
      this.MOLATOMS = this.mol.getAtomCount();
      this.IMPLICITH = this.mol.getImplicitHcount();
      this.hconj = new int[this.MOLATOMS];
      this.aSymbol = new String[this.MOLATOMS];
      this.setProtonCount();
      this.getAromaticRings();
      this.initMolArrays();
      this.setCarboxylGroup();
      this.setDelocAbleAtoms();
      this.addBrI();
      if(!this.allowHypConj) {
         for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
            if(!this.isAllowedElement(atomIdx)) {
               this.delocAble[atomIdx] = 0;
            }
         }
      } else {
         this.addAminCations();
      }

      this.aza = new int[this.MOLATOMS];
      this.setAzaBonds();
   }

   private boolean isAllowedElement(int atomIdx) {
      int atno = this.mol.getAtom(atomIdx).getAtno();
      // Atomic numbers 5, 6, 7, 8, 9, 14, 15, 16 and 17.
      return atno != 6 && atno != 7 && atno != 8 && atno != 16?(atno != 9 && atno != 17?(atno != 5 && atno != 15 && atno != 14?false:true):true):true;
   }

   private void delHypConjAtoms() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.hconj[atomIdx] == 1) {
            this.hconj[atomIdx] = 0;
            this.delocAble[atomIdx] = 0;
         }
      }

   }

   /**
    * True for a four-coordinate carbon whose first aromatic neighbour in list order carries no
    * negative charge; later aromatic neighbours are not examined.
    */
   private boolean isSuperConjugate(int atomIdx) {
      if(this.getSymbol(atomIdx).equals("C") & this.cHtab[atomIdx].length == 4) {
         for(int k = 0; k < 4; ++k) {
            int nb = this.cHtab[atomIdx][k];
            if(nb < this.MOLATOMS && this.isArA(nb)) {
               if(this.atomArray[nb].getCharge() < 0) {
                  return false;
               }

               return true;
            }
         }
      }

      return false;
   }

   private void addBrI() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.getSymbol(atomIdx).equals("I") || this.getSymbol(atomIdx).equals("Br")) {
            this.delocAble[atomIdx] = 1;
         }
      }

   }

   /**
    * Every atom with charge exactly +1 becomes delocalizable, whatever its element.
    */
   private void addAminCations() {
      int count = 0;

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.atomArray[atomIdx].getCharge() == 1) {
            this.delocAble[atomIdx] = 1;
         }
      }

   }

   /**
    * Temporarily adds hyperconjugating carbons, walks the whole connected delocalizable region
    * from the atom, then resets added carbons found in the island to 0; the island stays in
    * sAtoms, sphSize and maxDelocLength.
    */
   public void calcHMODelocIsland(int atomIdx) {
      this.extendWithHyperCon();
      this.calcExtendedDelocPath(atomIdx, this.MOLATOMS);
      this.delFalseHyperC();
   }

   /**
    * Island atoms that were added only for hyperconjugation are reset to 0 in both delocAble and
    * hyperC.
    */
   private void delFalseHyperC() {
      for(int k = 0; k < this.sphSize; ++k) {
         int sphAtom = this.sAtoms[k];
         if(this.hyperC[sphAtom] == 1) {
            this.delocAble[sphAtom] = 0;
            this.hyperC[sphAtom] = 0;
         }
      }

   }

   /**
    * Spreads a charged carbon's formal charge over its island in proportion to HMO
    * occupied-orbital densities. An island of one atom or none leaves the whole charge on the
    * atom; when HMO gives no total charge, nothing is added.
    */
   private void calcHMO(int atomIdx) {
      int charge = this.atomArray[atomIdx].getCharge();
      double[] chargeBuf = new double[this.MOLATOMS];
      int count = 0;
      this.calcHMODelocIsland(atomIdx);
      if(this.maxDelocLength > 1) {
         Molecule molecule = this.mol.cloneMoleculeWithDocument();
         this.hmo = new HMO(molecule);
         this.hmo.setHMOCalcType(false);
         this.hmo.setHMOVariables(this.MOLATOMS, molecule, this.sAtoms, this.maxDelocLength, this.hyperC, this.pg.carboxy, this.aza);
         this.hmo.calcHMO(molecule);
         if(this.hmo.getTotalCharge() != null) {
            double[][] coefMatrix = new double[this.maxDelocLength + 1][this.maxDelocLength + 1];
            double[][] eigenVector = this.hmo.getEigenVector();
            int lastOccupied = 0;

            // The loop keeps the last orbital of type 1, and lastOccupied is one below it, so
            // orbitals 0 to lastOccupied are summed; with no type-1 orbital it stays 0.
            for(int orb = 0; orb < this.maxDelocLength + 1; ++orb) {
               if(this.hmo.orbType[orb] == 1) {
                  lastOccupied = orb - 1;
               }
            }

            int ccIdx = 0;
            this.ccsum = 0.0D;
            this.cc = new double[this.maxDelocLength + 1];

            // occupied-orbital density of each atom in the island
            for(int k = 0; k < this.sphSize; ++k) {
               int sphAtom = this.sAtoms[k];
               int row = this.hmo.map[sphAtom] - 1;

               for(int orb = 0; orb <= lastOccupied; ++orb) {
                  this.cc[ccIdx] += eigenVector[row][orb] * eigenVector[row][orb];
               }

               this.ccsum += this.cc[ccIdx];
               ++ccIdx;
            }

            int ccPos = 0;

            // Example: densities 0.5, 0.25 and 0.25, sum 1.0, split a charge of -1 into -0.5,
            // -0.25 and -0.25.
            for(int k = 0; k < this.sphSize; ++k) {
               int sphAtom = this.sAtoms[k];
               this.spsChg[sphAtom] += (double)charge * this.cc[ccPos] / this.ccsum;
               ++ccPos;
            }
         }
      } else {
         this.spsChg[atomIdx] += (double)charge;
      }

   }

   /**
    * Spreads formal charges into spsChg by element and context, then adds them onto Qsigma;
    * implicit hydrogens are never touched.
    */
   public void setInitialCharge() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.spsChg[atomIdx] = 0.0D;
      }

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         double charge = (double)this.atomArray[atomIdx].getCharge();
         if(charge != 0.0D) {
            if(!this.getSymbol(atomIdx).equals("O") && !this.getSymbol(atomIdx).equals("S")) {
               if(this.getSymbol(atomIdx).equals("C")) {
                  // In pKa mode a carbon goes to carbonDispersion unless it is an aromatic anion;
                  // every other charged carbon goes through HMO, after which all delocalizable
                  // flags are rebuilt.
                  if(this.pKaCalc && (!this.isArA(atomIdx) || !(charge < 0.0D))) {
                     this.carbonDispersion(atomIdx, charge);
                  } else {
                     this.calcHMO(atomIdx);
                     this.resetDelocableAtoms();
                  }
               } else if(!this.getSymbol(atomIdx).equals("N") && !this.getSymbol(atomIdx).equals("P")) {
                  if(charge > 1.0D) {
                     charge = 1.0D;
                  } else if(charge < -1.0D) {
                     charge = -1.0D;
                  }

                  this.spsChg[atomIdx] += charge;
               } else if(this.isArA(atomIdx)) {
                  if(!this.pKaCalc) {
                     this.heteroDispersion(atomIdx, charge);
                  } else {
                     this.spsChg[atomIdx] += charge;
                  }
               } else if(charge > 0.0D) {
                  this.setAzaCorrection(atomIdx, charge);
               } else if(this.pg.groupType[atomIdx] != 11 && this.pg.groupType[atomIdx] != 12) {
                  this.chargeDispersion(atomIdx, charge, 2);
               } else {
                  this.spsChg[atomIdx] += charge;
               }
            } else if(!this.isArA(atomIdx)) {
               if(charge < 0.0D) {
                  // An anion next to an aromatic atom or a vinyl-type carbon uses the resonance
                  // island up to four bonds deep; when setVinilCharge refuses, the charge stays on
                  // the atom.
                  if(this.isVinilLike(atomIdx)) {
                     if(!this.setVinilCharge(atomIdx, 4)) {
                        this.spsChg[atomIdx] += charge;
                     }
                  } else {
                     try {
                        // Otherwise the charge spreads three bonds deep unless the first neighbour
                        // lies in a semi-aromatic ring; an atom without neighbours throws here and
                        // keeps its charge.
                        if(this.sAra[this.cHtab[atomIdx][0]] != 1) {
                           this.chargeDispersion(atomIdx, charge, 3);
                        } else {
                           this.spsChg[atomIdx] += charge;
                        }
                     } catch (ArrayIndexOutOfBoundsException e) {
                        this.spsChg[atomIdx] += charge;
                     }
                  }
               } else if(charge > 0.0D) {
                  this.chargeDispersion(atomIdx, charge, 3);
               }
            } else {
               this.spsChg[atomIdx] += charge;
            }
         }
      }

      // Adds rather than assigns: the first call seeds Qsigma and the second adds onto the sigma
      // result.
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.Qsigma[atomIdx] += this.spsChg[atomIdx];
         this.setTotalCharge(atomIdx);
      }

   }

   /**
    * True when the first neighbour is aromatic, or is a carbon with a double bond to a C or N;
    * false for other first neighbours and for an atom without neighbours.
    */
   private boolean isVinilLike(int atomIdx) {
      try {
         int nb = this.cHtab[atomIdx][0];
         if(this.isArA(nb)) {
            return true;
         } else if(this.getSymbol(nb).equals("C")) {
            int count = 0;

            for(int k = 0; k < this.cHtab[nb].length; ++k) {
               int nb2 = this.cHtab[nb][k];
               if((this.getSymbol(nb2).equals("C") || this.getSymbol(nb2).equals("N")) && this.mol.getBond(this.bHtab[nb][nb2]).getType() == 2) {
                  return true;
               }
            }

            return false;
         } else {
            return false;
         }
      } catch (ArrayIndexOutOfBoundsException e) {
         return false;
      }
   }

   /**
    * Splits the charge equally between the atom and every neighbouring N or P that isWithDrawed
    * rejects. Two such neighbours give nCount 3, so each of the three atoms gets +1/3; with none,
    * the atom keeps the whole charge.
    */
   private void setAzaCorrection(int atomIdx, double charge) {
      int nCount = 1;

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if((this.getSymbol(nb).equals("N") || this.getSymbol(nb).equals("P")) && !this.isWithDrawed(nb)) {
            ++nCount;
         }
      }

      if(nCount != 1) {
         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            int nb = this.cHtab[atomIdx][k];
            if((this.getSymbol(nb).equals("N") || this.getSymbol(nb).equals("P")) && !this.isWithDrawed(nb)) {
               this.spsChg[nb] += charge / (double)nCount;
            }
         }
      }

      this.spsChg[atomIdx] += charge / (double)nCount;
   }

   /**
    * True when the atom itself, or any heavy neighbour, has a carboxy code other than -1.
    */
   private boolean isWithDrawed(int atomIdx) {
      boolean withdrawn = false;
      if(this.pg.carboxy[atomIdx] != -1) {
         return true;
      } else {
         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            int nb = this.cHtab[atomIdx][k];
            if(nb < this.MOLATOMS && this.pg.carboxy[nb] != -1) {
               withdrawn = true;
            }
         }

         return withdrawn;
      }
   }

   /**
    * Clears all entries to -1, then writes both directions for each N–N bond; an atom bonded to
    * several nitrogens keeps only the last partner written.
    */
   private void setAzaBonds() {
      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         this.aza[atomIdx] = -1;
      }

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.getSymbol(atomIdx).equals("N")) {
            for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
               int nb = this.cHtab[atomIdx][k];
               if(this.getSymbol(nb).equals("N")) {
                  this.aza[atomIdx] = nb;
                  this.aza[nb] = atomIdx;
               }
            }
         }
      }

   }

   /**
    * A negative carbon charge is split by sigma electronegativity between the carbon and any
    * neighbour with carboxy 100 or 1300 plus that neighbour's other atoms; a positive one stays.
    * Example: carbon 8, neighbour 10, its two other atoms 12 each, sum 42, so -1 becomes about
    * -0.190, -0.238, -0.286 and -0.286.
    */
   private void carbonDispersion(int atomIdx, double charge) {
      if(charge < 0.0D) {
         double d = 0.0D;
         double[] pair = new double[]{0.0D, 0.0D};
         double[] sigmaEN = new double[this.MOLATOMS];
         sigmaEN[atomIdx] = this.getSigmaTypeEleNe(atomIdx)[0];
         double sumSigma = d + sigmaEN[atomIdx];

         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            int nb = this.cHtab[atomIdx][k];
            if(nb < this.MOLATOMS) {
               int nbCarboxy = this.pg.carboxy[nb];
               if(nbCarboxy == 100 || nbCarboxy == 1300) {
                  for(int m = 0; m < this.cHtab[nb].length; ++m) {
                     int nb2 = this.cHtab[nb][m];
                     if(nb2 != atomIdx) {
                        sigmaEN[nb2] = this.getSigmaTypeEleNe(nb2)[0];
                        sumSigma += sigmaEN[nb2];
                     }
                  }

                  sigmaEN[nb] = this.getSigmaTypeEleNe(nb)[0];
                  sumSigma += sigmaEN[nb];
               }
            }
         }

         for(int k = 0; k < this.MOLATOMS; ++k) {
            // Entries never filled stay 0 and are skipped, so only the carbon and the groups found
            // receive charge.
            if(sigmaEN[k] != 0.0D) {
               this.spsChg[k] += charge * sigmaEN[k] / sumSigma;
            }
         }
      } else {
         this.spsChg[atomIdx] += charge;
      }

   }

   /**
    * Spreads -1 over the resonance island four bonds deep by sigma electronegativity share. It
    * returns false before writing anything for sulfur, for an island holding a nitrogen with
    * carboxy -1, or for any island atom with carboxy 200 or 500. The amount is -1 whatever the
    * formal charge; a non-delocalizable start atom gives an empty island, nothing added and true
    * returned.
    */
   private boolean setVinilCharge(int atomIdx, int islandType) {
      this.getResonanceIsland(atomIdx, islandType);
      double[] pair = new double[]{0.0D, 0.0D};
      double sumSigma = 0.0D;
      double[] sigmaEN = new double[this.MOLATOMS];
      if(this.getSymbol(atomIdx).equals("S")) {
         return false;
      } else {
         for(int k = 0; k < this.sphSize; ++k) {
            int sphAtom = this.sAtoms[k];
            if(this.getSymbol(sphAtom).equals("N") && this.pg.carboxy[sphAtom] == -1) {
               return false;
            }

            if(this.pg.carboxy[sphAtom] == 200 || this.pg.carboxy[sphAtom] == 500) {
               return false;
            }

            sigmaEN[sphAtom] = this.getSigmaTypeEleNe(sphAtom)[0];
            sumSigma += sigmaEN[sphAtom];
         }

         for(int m = 0; m < this.sphSize; ++m) {
            int sphAtom = this.sAtoms[m];
            this.spsChg[sphAtom] += -1.0D * sigmaEN[sphAtom] / sumSigma;
         }

         return true;
      }
   }

   private boolean isAllowedChgDispersion(int atomIdx) {
      return this.pKaCalc?true:false;
   }

   /**
    * Builds the island, a carboxylate-style set when isEquivalent holds, otherwise a walk
    * islandType bonds deep, then splits the charge by sigma electronegativity: negative in
    * proportion to each value, positive in inverse proportion. Values 8 and 12 give -0.4 and -0.6
    * for -1, and +0.6 and +0.4 for +1, since 20/(4.1667·8) = 0.6.
    */
   private void chargeDispersion(int atomIdx, double charge, int islandType) {
      if(this.isEquivalent(atomIdx)) {
         this.getCarboxyDelIsland(atomIdx);
      } else {
         this.getDelocalizationIsland(atomIdx, islandType);
      }

      double[] pair = new double[]{0.0D, 0.0D};
      double sumSigma = 0.0D;
      double sumInv = 0.0D;
      double[] sigmaEN = new double[this.MOLATOMS];

      for(int k = 0; k < this.sphSize; ++k) {
         int sphAtom = this.sAtoms[k];
         sigmaEN[sphAtom] = this.getSigmaTypeEleNe(sphAtom)[0];
         sumSigma += sigmaEN[sphAtom];
      }

      if(charge < 0.0D) {
         for(int k = 0; k < this.sphSize; ++k) {
            int sphAtom = this.sAtoms[k];
            this.spsChg[sphAtom] += charge * sigmaEN[sphAtom] / sumSigma;
         }
      } else if(charge > 0.0D) {
         for(int k = 0; k < this.sphSize; ++k) {
            sumInv += sumSigma / sigmaEN[this.sAtoms[k]];
         }

         for(int k = 0; k < this.sphSize; ++k) {
            int sphAtom = this.sAtoms[k];
            this.spsChg[sphAtom] += charge * sumSigma / (sumInv * sigmaEN[sphAtom]);
         }
      }

   }

   /**
    * True for an atom with carboxy 300, 600 or 700 that has a heavy neighbour bonded to a heavy
    * atom of charge -1; because an atom is a neighbour of its own neighbours, such an atom that is
    * itself -1 qualifies.
    */
   private boolean isEquivalent(int atomIdx) {
      if(this.isCarboxyl(atomIdx)) {
         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            int nb = this.cHtab[atomIdx][k];
            if(nb < this.MOLATOMS) {
               for(int m = 0; m < this.cHtab[nb].length; ++m) {
                  int nb2 = this.cHtab[nb][m];
                  if(nb2 < this.MOLATOMS && this.atomArray[nb2].getCharge() == -1) {
                     return true;
                  }
               }
            }
         }
      }

      return false;
   }

   private boolean isCarboxyl(int atomIdx) {
      if(this.pg.carboxy[atomIdx] == 300) {
         return true;
      } else if(this.pg.carboxy[atomIdx] == 600) {
         return true;
      } else {
         return this.pg.carboxy[atomIdx] == 700?true:false;
      }
   }

   /**
    * Island of the atom, its first neighbour, and that neighbour's other oxygens that are -1,
    * neutral and terminal, or carboxy 300; a carboxylate oxygen thus gets itself, the carbon and
    * the other oxygen. The array, sized for the neighbour's list plus one, holds every candidate;
    * delocIsland is not updated.
    */
   private void getCarboxyDelIsland(int atomIdx) {
      int carbonNb = this.cHtab[atomIdx][0];
      this.sAtoms = new int[this.cHtab[carbonNb].length + 1];
      this.sphSize = 0;
      this.sAtoms[this.sphSize] = atomIdx;
      ++this.sphSize;
      this.sAtoms[this.sphSize] = carbonNb;
      ++this.sphSize;

      for(int k = 0; k < this.cHtab[carbonNb].length; ++k) {
         int oxy = this.cHtab[carbonNb][k];
         if(oxy < this.MOLATOMS && oxy != atomIdx && this.getSymbol(oxy).equals("O")) {
            double charge = (double)this.atomArray[oxy].getCharge();
            if(charge == -1.0D) {
               this.sAtoms[this.sphSize] = oxy;
               ++this.sphSize;
            } else if(this.isKeto(oxy, charge)) {
               this.sAtoms[this.sphSize] = oxy;
               ++this.sphSize;
            } else if(this.pg.carboxy[oxy] == 300) {
               this.sAtoms[this.sphSize] = oxy;
               ++this.sphSize;
            }
         }
      }

   }

   /**
    * A neutral atom with exactly one neighbour, implicit hydrogens included.
    */
   private boolean isKeto(int atomIdx, double charge) {
      return charge == 0.0D && this.cHtab[atomIdx].length == 1?true:false;
   }

   /**
    * Starts a fresh hyperC on each call; each qualifying carbon becomes delocalizable and is
    * remembered so it can be removed again later.
    */
   public void extendWithHyperCon() {
      this.hyperC = new int[this.MOLATOMS];

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.isSuperConjugate(atomIdx)) {
            this.delocAble[atomIdx] = 1;
            this.hyperC[atomIdx] = 1;
         }
      }

   }

   /**
    * Walks up to maxIsland bonds through delocalizable, non-aromatic atoms other than carboxy
    * 1400; a non-delocalizable start atom gives an empty island. sAtoms doubles as the queue and a
    * non-zero delocIsland as the visited mark.
    */
   protected void getDelocalizationIsland(int atomIdx, int maxIsland) {
      int current = atomIdx;
      this.delocIsland = new int[this.MOLATOMS];
      this.sAtoms = new int[this.MOLATOMS];

      for(int k = 0; k < this.MOLATOMS; ++k) {
         this.sAtoms[k] = -1;
      }

      int level = 1;
      boolean go = true;
      int queuePos = 0;
      this.sphSize = 0;
      if(this.delocAble[atomIdx] == 1) {
         this.sAtoms[this.sphSize] = atomIdx;
         ++this.sphSize;
      } else {
         go = false;
      }

      // breadth-first walk over delocalizable, non-aromatic, non-halogen neighbours
      while(level < maxIsland + 1 && go) {
         if(current != -1) {
            int length = this.cHtab[current].length;

            for(int k = 0; k < length; ++k) {
               int nb = this.cHtab[current][k];
               if(nb < this.MOLATOMS && this.delocIsland[nb] == 0 && nb != atomIdx && this.delocAble[nb] == 1 && !this.isArA(nb) && this.pg.carboxy[nb] != 1400) {
                  this.delocIsland[nb] = level;
                  this.sAtoms[this.sphSize] = nb;
                  ++this.sphSize;
               }
            }
         }

         // With maxIsland 2, dequeuing an atom at level 2 yields level 3 and ends the loop, so
         // atoms up to two bonds away are included.
         if(this.sAtoms[queuePos] != -1) {
            current = this.sAtoms[queuePos];
            level = this.delocIsland[current] + 1;
            go = true;
         } else {
            go = false;
         }

         // queuePos starts at 0, so the start atom is expanded a second time, finding only marked
         // neighbours; the walk also stops when the queue index reaches MOLATOMS.
         ++queuePos;
         if(queuePos == this.MOLATOMS) {
            go = false;
         }
      }

      this.delocIsland[atomIdx] = 0;
   }

   protected int getSphereSize() {
      return this.sphSize;
   }

   /**
    * Like getDelocalizationIsland, but only the first shell joins freely; farther atoms join when
    * the bond into them differs in type from the bond that reached the current atom and they carry
    * a non-single bond, or when their carboxy code is 2. Sets maxDelocLength to the island size.
    */
   protected void getResonanceIsland(int atomIdx, int maxIsland) {
      int current = atomIdx;
      this.delocIsland = new int[this.MOLATOMS];
      this.sAtoms = new int[this.MOLATOMS];
      int[] parentAtom = new int[this.MOLATOMS];

      for(int k = 0; k < this.MOLATOMS; ++k) {
         this.sAtoms[k] = -1;
      }

      int level = 1;
      boolean go = true;
      int queuePos = 0;
      int parentIdx = -1;
      this.sphSize = 0;
      if(this.delocAble[atomIdx] == 1) {
         this.sAtoms[this.sphSize] = atomIdx;
         ++this.sphSize;
      } else {
         go = false;
      }

      // breadth-first walk that only follows alternating bond types
      while(level < maxIsland + 1 && go) {
         if(current != -1) {
            int length = this.cHtab[current].length;

            for(int m = 0; m < length; ++m) {
               int nb = this.cHtab[current][m];
               if(nb < this.MOLATOMS && this.delocIsland[nb] == 0 && nb != atomIdx && this.delocAble[nb] == 1 && !this.isArA(nb)) {
                  if(parentIdx == -1) {
                     this.delocIsland[nb] = level;
                     this.sAtoms[this.sphSize] = nb;
                     parentAtom[nb] = current;
                     ++this.sphSize;
                  } else {
                     boolean accept = false;
                     // Example: O–C=C–C=O from the first O: the first C joins freely, the next C
                     // joins because single then double differ and it has a double bond, and the
                     // third C joins through double then single.
                     int type = this.mol.getBond(this.bHtab[current][parentIdx]).getType();
                     int type1 = this.mol.getBond(this.bHtab[current][nb]).getType();
                     boolean singleBonded = this.isSingleBonded(nb);
                     if(this.pg.carboxy[nb] == 2) {
                        accept = true;
                     } else if(type != type1 && !singleBonded) {
                        accept = true;
                     }

                     if(accept) {
                        this.delocIsland[nb] = level;
                        this.sAtoms[this.sphSize] = nb;
                        parentAtom[nb] = current;
                        ++this.sphSize;
                     }
                  }
               }
            }
         }

         // Reads the next queue entry at queuePos + 1, so unlike the other walks the start atom is
         // expanded only once.
         if(queuePos + 1 == this.MOLATOMS) {
            go = false;
         } else if(this.sAtoms[queuePos + 1] != -1) {
            current = this.sAtoms[queuePos + 1];
            parentIdx = parentAtom[current];
            level = this.delocIsland[current] + 1;
            go = true;
         } else {
            go = false;
         }

         ++queuePos;
         if(queuePos == this.MOLATOMS) {
            go = false;
         }
      }

      this.delocIsland[atomIdx] = 0;
      this.maxDelocLength = this.sphSize;
   }

   /**
    * True when every bond to a heavy neighbour has type 1; implicit hydrogens are ignored.
    */
   protected boolean isSingleBonded(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.mol.getBond(this.bHtab[nb][atomIdx]).getType() != 1) {
            return false;
         }
      }

      return true;
   }

   /**
    * Walks to any depth callers allow (they pass MOLATOMS) through delocalizable atoms, aromatic
    * ones included. When allowHypConj is off and hyperC exists, each hyperconjugating neighbour
    * met is dropped for good, its delocAble and hyperC entries set to 0. maxDelocLength becomes
    * the island size, or stays 0 when the start atom is not delocalizable.
    */
   public void calcExtendedDelocPath(int atomIdx, int maxIsland) {
      boolean hyperAllowed = true;
      if(!this.allowHypConj && this.hyperC != null) {
         hyperAllowed = false;
      }

      int current = atomIdx;
      this.delocIsland = new int[this.MOLATOMS];
      this.sAtoms = new int[this.MOLATOMS];

      for(int k = 0; k < this.MOLATOMS; ++k) {
         this.sAtoms[k] = -1;
      }

      int level = 1;
      boolean go = true;
      int queuePos = 0;
      this.maxDelocLength = 0;
      this.sphSize = 0;
      if(this.delocAble[atomIdx] == 1) {
         this.sAtoms[this.sphSize] = atomIdx;
         ++this.sphSize;
      } else {
         go = false;
      }

      while(level < maxIsland + 1 && go) {
         if(current != -1) {
            int length = this.cHtab[current].length;

            for(int m = 0; m < length; ++m) {
               int nb = this.cHtab[current][m];
               if(nb < this.MOLATOMS && this.delocIsland[nb] == 0 && nb != atomIdx) {
                  boolean accept = true;
                  if(!hyperAllowed && this.hyperC[nb] == 1) {
                     accept = false;
                     this.delocAble[nb] = 0;
                     this.hyperC[nb] = 0;
                  }

                  if(this.delocAble[nb] == 1 && accept) {
                     this.delocIsland[nb] = level;
                     this.sAtoms[this.sphSize] = nb;
                     ++this.sphSize;
                  }
               }
            }
         }

         if(this.sAtoms[queuePos] != -1) {
            current = this.sAtoms[queuePos];
            level = this.delocIsland[current] + 1;
            go = true;
         } else {
            go = false;
         }

         ++queuePos;
         if(queuePos == this.MOLATOMS) {
            go = false;
         }
      }

      if(this.sphSize != 0) {
         this.delocIsland[atomIdx] = 0;
         this.maxDelocLength = this.sphSize;
      }

   }

   /**
    * True when a walk of up to maxIsland bonds, leaving the start only toward non-aromatic
    * neighbours and passing only through atoms flagged -1, meets a delocalizable atom whose code
    * isHyperConjBreaker accepts; delocalizable atoms are never walked through.
    */
   private boolean isHyperConjugationBreaked(int atomIdx, int maxIsland) {
      int current = atomIdx;
      this.delocIsland = new int[this.MOLATOMS];
      this.sAtoms = new int[this.MOLATOMS];

      for(int k = 0; k < this.MOLATOMS; ++k) {
         this.sAtoms[k] = -1;
      }

      int level = 1;
      boolean go = true;
      boolean acyclic = false;
      int queuePos = 0;
      this.sphSize = 0;
      if(this.delocAble[atomIdx] == 1) {
         this.sAtoms[this.sphSize] = atomIdx;
         ++this.sphSize;
      } else {
         go = false;
      }

      while(level < maxIsland + 1 && go) {
         if(current != -1) {
            int length = this.cHtab[current].length;

            for(int m = 0; m < length; ++m) {
               int nb = this.cHtab[current][m];
               if(nb < this.MOLATOMS) {
                  if(current == atomIdx) {
                     if(!this.isArA(nb)) {
                        acyclic = true;
                     } else {
                        acyclic = false;
                     }
                  }

                  if(acyclic && this.delocIsland[nb] == 0 && nb != atomIdx) {
                     if(this.delocAble[nb] == -1) {
                        this.delocIsland[nb] = level;
                        this.sAtoms[this.sphSize] = nb;
                        ++this.sphSize;
                     } else if(this.isHyperConjBreaker(nb)) {
                        return true;
                     }
                  }
               }
            }
         }

         if(this.sAtoms[queuePos] != -1) {
            current = this.sAtoms[queuePos];
            level = this.delocIsland[current] + 1;
            go = true;
            acyclic = true;
         } else {
            go = false;
         }

         ++queuePos;
         if(queuePos == this.MOLATOMS) {
            go = false;
         }
      }

      this.delocIsland[atomIdx] = 0;
      return false;
   }

   /**
    * Codes 1, 2, 100, 200, 300, 400, 500, 600, 700, 800, 1200 and 1300; isVinilBrakerGroup accepts
    * the same set.
    */
   private boolean isHyperConjBreaker(int atomIdx) {
      switch(this.pg.carboxy[atomIdx]) {
      case 1:
         return true;
      case 2:
         return true;
      case 100:
         return true;
      case 200:
         return true;
      case 300:
         return true;
      case 400:
         return true;
      case 500:
         return true;
      case 600:
         return true;
      case 700:
         return true;
      case 800:
         return true;
      case 1200:
         return true;
      case 1300:
         return true;
      default:
         return false;
      }
   }

   /**
    * Walks up to maxIsland bonds over all atoms, leaving the start only toward non-aromatic
    * neighbours. A chain flag spreads from the start atom to neighbours not flagged -1, and a
    * breaker group on a flagged atom at level 2 or deeper makes the result true. sAtoms,
    * delocIsland and sphSize are left for the caller.
    */
   private boolean isVinilAliphaticIsland(int atomIdx, int maxIsland) {
      int current = atomIdx;
      this.sphSize = 0;
      this.delocIsland = new int[this.MOLATOMS];
      this.sAtoms = new int[this.MOLATOMS];
      int[] vinilFlag = new int[this.MOLATOMS];

      for(int k = 0; k < this.MOLATOMS; ++k) {
         this.sAtoms[k] = -1;
         vinilFlag[k] = -1;
      }

      int level = 1;
      boolean go = true;
      boolean acyclic = false;
      int queuePos = 0;
      boolean breakerFound = false;
      if(this.delocAble[atomIdx] != -1) {
         vinilFlag[current] = 1;
      }

      while(level < maxIsland + 1 && go) {
         if(current != -1) {
            int length = this.cHtab[current].length;

            for(int m = 0; m < length; ++m) {
               int nb = this.cHtab[current][m];
               if(nb < this.MOLATOMS) {
                  if(current == atomIdx) {
                     if(!this.isArA(nb)) {
                        acyclic = true;
                     } else {
                        acyclic = false;
                     }
                  }

                  if(acyclic && this.delocIsland[nb] == 0 && nb != atomIdx) {
                     this.delocIsland[nb] = level;
                     this.sAtoms[this.sphSize] = nb;
                     ++this.sphSize;
                     if(this.delocAble[nb] != -1 && vinilFlag[current] == 1) {
                        vinilFlag[nb] = 1;
                        if(level > 1 && this.isVinilBrakerGroup(nb)) {
                           breakerFound = true;
                        }
                     }
                  }
               }
            }
         }

         if(this.sAtoms[queuePos] != -1) {
            current = this.sAtoms[queuePos];
            level = this.delocIsland[current] + 1;
            go = true;
            acyclic = true;
         } else {
            go = false;
         }

         ++queuePos;
      }

      this.delocIsland[atomIdx] = 0;
      return breakerFound;
   }

   private boolean isVinilBrakerGroup(int atomIdx) {
      switch(this.pg.carboxy[atomIdx]) {
      case 1:
         return true;
      case 2:
         return true;
      case 100:
         return true;
      case 200:
         return true;
      case 300:
         return true;
      case 400:
         return true;
      case 500:
         return true;
      case 600:
         return true;
      case 700:
         return true;
      case 800:
         return true;
      case 1200:
         return true;
      case 1300:
         return true;
      default:
         return false;
      }
   }

   /**
    * Walks along aromatic (type 4) bonds up to maxDist bonds, keeping at most seven atoms per
    * distance row after resetting rows 0 to 7 to -1; when the row for the next level is already
    * full, the whole walk stops.
    */
   private void getAtomDistances(int atomIdx, int maxDist) {
      int current = atomIdx;
      int queueFill = 0;
      int[] levelOf = new int[this.MOLATOMS];
      int[] visited = new int[this.MOLATOMS];
      int[] queue = new int[this.MOLATOMS];
      int rowSize = 7;

      for(int k = 0; k < this.MOLATOMS; ++k) {
         queue[k] = -1;
      }

      for(int row = 0; row < 8; ++row) {
         this.araDist[row][0] = -1;
         this.araDist[row][1] = -1;
         this.araDist[row][2] = -1;
         this.araDist[row][3] = -1;
         this.araDist[row][4] = -1;
         this.araDist[row][5] = -1;
         this.araDist[row][6] = -1;
      }

      int level = 1;
      int col = 0;
      boolean go = true;
      int queuePos = 0;

      // breadth-first walk along aromatic bonds, recording atoms by distance
      while(level < maxDist + 1 && go) {
         if(current != -1) {
            int length = this.cHtab[current].length;

            for(int m = 0; m < length; ++m) {
               int nb = this.cHtab[current][m];
               if(nb < this.MOLATOMS && this.mol.getBond(this.bHtab[nb][current]).getType() == 4 && visited[nb] != 1 && nb != atomIdx && col < rowSize) {
                  levelOf[nb] = level;
                  visited[nb] = 1;
                  this.araDist[level][col] = nb;
                  queue[queueFill] = nb;
                  ++queueFill;
                  ++col;
               }
            }
         }

         if(queue[queuePos] != -1) {
            current = queue[queuePos];
            level = levelOf[current] + 1;

            for(col = 0; col < rowSize && this.araDist[level][col] != -1; ++col) {
               ;
            }

            if(col < rowSize) {
               go = true;
            } else {
               go = false;
            }
         } else {
            go = false;
         }

         ++queuePos;
      }

   }

   /**
    * Searches from the last, largest ring downward and returns the first hit; -1 for non-aromatic
    * atoms.
    */
   protected int getLargestAraRingIndex(int atomIdx) {
      int result = -1;
      boolean found = false;

      for(int ring = this.aRingNumber - 1; ring > -1 && !found; --ring) {
         for(int k = 0; k < this.aAtoms[ring].length && !found; ++k) {
            if(this.aAtoms[ring][k] == atomIdx) {
               result = ring;
               found = true;
            }
         }
      }

      return result;
   }

   /**
    * Describes the first ring in list order holding the atom, its smallest: ring index, 1 if any
    * non-carbon, nitrogen count, last nitrogen seen, heteroatom count. An all-carbon ring leaves
    * slots 1 and 3 at -1 and slots 2 and 4 at 0; all slots stay -1 when the atom is in no aromatic
    * ring.
    */
   public int[] findLargestRing(int atomIdx) {
      boolean notFound = true;
      int[] info = new int[]{-1, -1, -1, -1, -1};

      for(int r = 0; notFound && r < this.aRingNumber; ++r) {
         for(int k = 0; k < this.aAtoms[r].length; ++k) {
            if(this.aAtoms[r][k] == atomIdx) {
               notFound = false;
               info[0] = r;
            }
         }
      }

      if(info[0] != -1) {
         int ringIdx = info[0];
         int nCount = 0;
         int hetCount = 0;

         for(int k = 0; k < this.aAtoms[ringIdx].length; ++k) {
            if(!this.getSymbol(this.aAtoms[ringIdx][k]).equals("C")) {
               info[1] = 1;
               if(this.getSymbol(this.aAtoms[ringIdx][k]).equals("N")) {
                  ++nCount;
                  info[3] = this.aAtoms[ringIdx][k];
               }

               ++hetCount;
            }
         }

         info[4] = hetCount;
         info[2] = nCount;
      }

      return info;
   }

   protected int getSmallestAraRingIndex(int atomIdx) {
      return this.findSmallestAraRing(atomIdx);
   }

   protected int findSmallestAraRing(int atomIdx) {
      for(int r = 0; r < this.aRingNumber; ++r) {
         for(int k = 0; k < this.aAtoms[r].length; ++k) {
            if(this.aAtoms[r][k] == atomIdx) {
               return r;
            }
         }
      }

      return -1;
   }

   /**
    * Length of the largest aromatic ring holding the atom, 0 if none; also sets ringIndex to that
    * ring, the first one on ties, and leaves it unchanged for non-aromatic atoms.
    */
   protected int getLargestRing(int atomIdx) {
      int maxLength = 0;
      if(this.isArA(atomIdx)) {
         for(int r = 0; r < this.aRingNumber; ++r) {
            for(int k = 0; k < this.aAtoms[r].length; ++k) {
               if(this.aAtoms[r][k] == atomIdx && maxLength < this.aAtoms[r].length) {
                  maxLength = this.aAtoms[r].length;
                  this.ringIndex = r;
               }
            }
         }
      }

      return maxLength;
   }

   /**
    * For an aromatic N or P, a negative charge is spread over the ring from findLargestRing in
    * proportion to sigma electronegativity, and a positive one stays on the atom; since the atom
    * itself is not carbon, that ring always reports a heteroatom.
    */
   private void heteroDispersion(int atomIdx, double charge) {
      int[] info = this.findLargestRing(atomIdx);
      double sumSigma = 0.0D;
      double[] pair = new double[]{0.0D, 0.0D};
      if(info[1] == 1) {
         int length = this.aAtoms[info[0]].length;

         for(int k = 0; k < length; ++k) {
            sumSigma += this.getSigmaTypeEleNe(this.aAtoms[info[0]][k])[0];
         }

         if(charge < 0.0D) {
            for(int k = 0; k < length; ++k) {
               int ringAtom = this.aAtoms[info[0]][k];
               double[] sigmaTypeEleNe = this.getSigmaTypeEleNe(ringAtom);
               this.spsChg[ringAtom] += charge * sigmaTypeEleNe[0] / sumSigma;
            }
         }

         if(charge > 0.0D) {
            this.spsChg[atomIdx] += charge;
         }
      }

   }

   /**
    * Like findLargestRing but for the largest ring holding the atom and without the heteroatom
    * count.
    */
   public int[] findLargestHeteroRing(int atomIdx) {
      int[] info = new int[]{-1, -1, -1, -1};
      boolean found = false;

      for(int ring = this.aRingNumber - 1; ring > -1 && !found; --ring) {
         for(int k = 0; k < this.aAtoms[ring].length && !found; ++k) {
            if(this.aAtoms[ring][k] == atomIdx) {
               info[0] = ring;
               found = true;
            }
         }
      }

      if(info[0] != -1) {
         int ringIdx = info[0];
         int nCount = 0;

         for(int k = 0; k < this.aAtoms[ringIdx].length; ++k) {
            if(!this.getSymbol(this.aAtoms[ringIdx][k]).equals("C")) {
               info[1] = 1;
               if(this.getSymbol(this.aAtoms[ringIdx][k]).equals("N")) {
                  ++nCount;
                  info[3] = this.aAtoms[ringIdx][k];
               }
            }
         }

         info[2] = nCount;
      }

      return info;
   }

   private void setSigmaCharge(int atomIdx, double charge) {
      this.Qsigma[atomIdx] = charge;
   }

   private void setPiCharge(int atomIdx, double charge) {
      this.Qpi[atomIdx] = charge;
   }

   /**
    * The only place Qsum is written apart from the resonance averaging.
    */
   private void setTotalCharge(int atomIdx) {
      this.Qsum[atomIdx] = this.Qpi[atomIdx] + this.Qsigma[atomIdx];
   }

   /**
    * Takes the first, hence smallest, aromatic ring holding the atom; ringSize stays 0 for
    * non-aromatic atoms, and ringIndex then keeps its previous value.
    */
   protected void setRing(int atomIdx) {
      this.ringSize = 0;
      if(this.isArA(atomIdx)) {
         for(int ring = 0; ring < this.aRingNumber && this.ringSize == 0; ++ring) {
            for(int k = 0; k < this.aAtoms[ring].length; ++k) {
               if(this.aAtoms[ring][k] == atomIdx) {
                  this.ringSize = this.aAtoms[ring].length;
                  this.ringIndex = ring;
               }
            }
         }
      }

   }

   /**
    * Delivers a pi shift to chosen ring positions instead of the atom: odd ring sizes use
    * setStereoPosFMR, even ones setStereoPosSMR, and ringSize 0 uses neither, leaving stereoPos as
    * the last call set it. A negative shift is split in proportion to the positions' pi
    * electronegativities, a positive one inversely, then damped by 0.5^power; -0.3 at power 1 over
    * values 6 and 9 gives -0.06 and -0.09.
    */
   private void mesomerEffect(int atomIdx, double piEffect, double power, boolean isBiphenyl) {
      double[] pair = new double[]{0.0D, 0.0D};
      double sumEN = 0.0D;
      double sumInvEN = 0.0D;
      if(this.isOddNumber(this.ringSize)) {
         this.setStereoPosFMR(atomIdx, this.ringIndex);
      } else if(this.ringSize != 0) {
         this.setStereoPosSMR(atomIdx, this.ringIndex, isBiphenyl);
      }

      int arPos = 0;

      for(int k = 0; k < this.stereoPos.length; ++k) {
         if(this.stereoPos[k] != -1) {
            pair = this.getPiTypeEleNe(this.piAtomType[this.stereoPos[k]], this.stereoPos[k]);
            sumEN += pair[0];
            sumInvEN += 1.0D / pair[0];
            this.arEleNe[arPos] = pair[0];
            ++arPos;
         }
      }

      int readPos = 0;

      for(int k = 0; k < this.stereoPos.length; ++k) {
         if(this.stereoPos[k] != -1) {
            double weight;
            if(piEffect < 0.0D) {
               weight = this.arEleNe[readPos] / sumEN;
            } else {
               weight = 1.0D / (this.arEleNe[readPos] * sumInvEN);
            }

            this.accumCharge[this.stereoPos[k]] += weight * piEffect * Math.pow(0.5D, power);
            ++readPos;
         }
      }

   }

   private boolean isOddNumber(int val) {
      return (val & 1) == 1?true:false;
   }

   /**
    * Implicit hydrogens are never aromatic, and before getAromaticRings has run isArom is null and
    * the answer is false.
    */
   protected boolean isArA(int atomIdx) {
      if(atomIdx >= this.MOLATOMS) {
         return false;
      } else {
         try {
            return this.isArom[atomIdx];
         } catch (NullPointerException e) {
            return false;
         }
      }
   }

   /**
    * Aromatic nitrogens only.
    */
   protected boolean isHeteroArA(int atomIdx) {
      if(atomIdx >= this.MOLATOMS) {
         return false;
      } else {
         try {
            return this.isArom[atomIdx] && this.getSymbol(atomIdx).equals("N");
         } catch (NullPointerException e) {
            return false;
         }
      }
   }

   /**
    * Nine passes, power 1 to 9, over all atoms including implicit hydrogens. An atom's shift sums,
    * over its neighbours, the electronegativity difference divided by the divisor of the less
    * electronegative partner, damped by 0.5^power. Charges are written only after a full pass, so
    * every atom in a pass sees the same state.
    */
   private void calcSigmaCharge() {
      double power = 1.0D;

      do {
         int atomIdx;
         for(atomIdx = 0; atomIdx < this.MOLATOMS + this.IMPLICITH; ++atomIdx) {
            double[] ownEN = this.getSigmaTypeEleNe(atomIdx);
            double shift = 0.0D;

            for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
               double[] nbEN = this.getSigmaTypeEleNe(this.cHtab[atomIdx][k]);
               // Example, first pass: an implicit hydrogen (7.17, divisor 20.02) next to a
               // four-coordinate carbon (7.98 at zero charge) gains (7.98 - 7.17)/20.02 × 0.5 ≈
               // +0.0202, and the carbon loses the same amount, since both divide by the
               // hydrogen's 20.02.
               if(nbEN[0] > ownEN[0]) {
                  shift += (nbEN[0] - ownEN[0]) / ownEN[1];
               } else {
                  shift += (nbEN[0] - ownEN[0]) / nbEN[1];
               }
            }

            this.accumCharge[atomIdx] += shift * Math.pow(0.5D, power);
         }

         ++power;

         for(atomIdx = 0; atomIdx < this.MOLATOMS + this.IMPLICITH; ++atomIdx) {
            this.setSigmaCharge(atomIdx, this.accumCharge[atomIdx]);
            this.setTotalCharge(atomIdx);
         }
      } while(power < 10.0D);

   }

   public boolean isRightAtom(int atomIdx) {
      if(this.getSymbol(atomIdx).equals("H")) {
         return false;
      } else if(this.getSymbol(atomIdx).equals("I")) {
         return false;
      } else if(this.getSymbol(atomIdx).equals("Br")) {
         return false;
      } else if(this.getSymbol(atomIdx).equals("N")) {
         if(this.pg.carboxy[atomIdx] == 1200) {
            return true;
         } else if(this.cHtab[atomIdx].length != 4) {
            return true;
         } else if(this.cHtab[atomIdx].length == 4) {
            if(this.atomArray[atomIdx].getCharge() == 0) {
               return true;
            } else {
               return false;
            }
         } else {
            return false;
         }
      } else if(this.getSymbol(atomIdx).equals("P")) {
         return true;
      } else if(this.getSymbol(atomIdx).equals("C")) {
         if(this.cHtab[atomIdx].length != 4) {
            return true;
         } else if(this.isHyperconjugate(atomIdx)) {
            this.hconj[atomIdx] = 1;
            return true;
         } else {
            return false;
         }
      } else {
         return !this.getSymbol(atomIdx).equals("Si") && !this.getSymbol(atomIdx).equals("Ge") && !this.getSymbol(atomIdx).equals("Sn")?true:false;
      }
   }

   /**
    * True for a four-coordinate carbon whose neighbours are all hydrogens, four-coordinate carbons
    * or non-negative aromatic atoms, with at least one aromatic neighbour; a methyl carbon on a
    * benzene ring qualifies, while one carrying an oxygen does not.
    */
   private boolean isHyperconjugate(int atomIdx) {
      this.hyperconjugate = false;
      boolean araSeen = false;
      int hyperCount = 0;
      if(this.getSymbol(atomIdx).equals("C") && this.cHtab[atomIdx].length == 4) {
         for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
            int nb = this.cHtab[atomIdx][k];
            double nbCharge = 0.0D;
            String nbSymbol;
            if(nb >= this.MOLATOMS) {
               nbSymbol = "H";
            } else {
               nbSymbol = this.getSymbol(nb);
               nbCharge = (double)this.atomArray[nb].getCharge();
            }

            if(this.isArA(nb)) {
               if(this.atomArray[nb].getCharge() < 0) {
                  return false;
               }

               ++hyperCount;
               araSeen = true;
            } else {
               if(!nbSymbol.equals("C") && !nbSymbol.equals("H")) {
                  return false;
               }

               if(nbSymbol.equals("C") && this.cHtab[nb].length == 4) {
                  ++hyperCount;
               } else {
                  if(!nbSymbol.equals("H")) {
                     return false;
                  }

                  ++hyperCount;
               }
            }
         }

         if(hyperCount == 4 && araSeen) {
            this.hyperconjugate = true;
            return true;
         }
      }

      return false;
   }

   /**
    * Skipped during resonance averaging and when no atom is aromatic. For each aromatic atom whose
    * bond-type sum is not 12, every neighbour whose sum is 12, such as three type-4 bonds,
    * accepted by CheckHeteroAtoms and holding a ring the atom lacks, gets a triple naming this
    * atom and its first ring, by position, differing from the atom's. At most three triples fit
    * per neighbour; later ones are dropped.
    */
   private void setRingResonance() {
      if(this.resonanceCharge) {
         ;
      } else if(this.arCount == 0) {
         ;
      } else {
         this.RRPairs = new int[this.arCount][9];

         for(int slot = 0; slot < 9; ++slot) {
            for(int arPos = 0; arPos < this.arCount; ++arPos) {
               this.RRPairs[arPos][slot] = -1;
            }
         }

         for(int arPos = 0; arPos < this.arCount; ++arPos) {
            int atomIdx = this.arIndex[arPos];
            if(this.isArA(atomIdx) && this.getValenceState(atomIdx) != 12) {
               int length = this.cHtab[atomIdx].length;

               for(int k = 0; k < length; ++k) {
                  int nb = this.cHtab[atomIdx][k];
                  if(this.getValenceState(nb) == 12) {
                     int[] rings = this.getRings(nb);
                     if(this.CheckHeteroAtoms(rings)) {
                        int[] rings1 = this.getRings(atomIdx);
                        boolean done = !this.findRingDiff(rings, rings1);

                        for(int m = 0; m < 3 && !done; ++m) {
                           if(rings[m] != rings1[m] && rings[m] != -1) {
                              done = true;
                              int nbPos = this.atIndex[nb];
                              if(this.RRPairs[nbPos][0] == -1) {
                                 this.RRPairs[nbPos][0] = atomIdx;
                                 this.RRPairs[nbPos][1] = rings[m];
                                 this.RRPairs[nbPos][2] = this.aAtoms[rings[m]].length;
                              } else if(this.RRPairs[nbPos][3] == -1) {
                                 this.RRPairs[nbPos][3] = atomIdx;
                                 this.RRPairs[nbPos][4] = rings[m];
                                 this.RRPairs[nbPos][5] = this.aAtoms[rings[m]].length;
                              } else if(this.RRPairs[nbPos][6] == -1) {
                                 this.RRPairs[nbPos][6] = atomIdx;
                                 this.RRPairs[nbPos][7] = rings[m];
                                 this.RRPairs[nbPos][8] = this.aAtoms[rings[m]].length;
                              }
                           }
                        }
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * Counts the real entries of ringsA that also occur in ringsB plus the -1 entries of ringsA; a
    * count below 3 means ringsA holds a ring missing from ringsB. Example: {2, 5, -1} against {2,
    * -1, -1} counts 2 and returns true.
    */
   private boolean findRingDiff(int[] ringsA, int[] ringsB) {
      int count = 0;

      for(int a = 0; a < 3; ++a) {
         for(int b = 0; b < 3; ++b) {
            if(ringsA[b] == ringsB[a] && ringsA[b] != -1) {
               ++count;
            }
         }
      }

      for(int b = 0; b < 3; ++b) {
         if(ringsA[b] == -1) {
            ++count;
         }
      }

      if(count < 3) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Rejects when more than one six-membered ring has heteroatoms, when the only heteroatom sits
    * in a single five-membered ring, or when no ring has one. A five-membered ring with several
    * heteroatoms rejects too, unless exactly one six-membered ring has heteroatoms, the total
    * exceeds one and no five-membered ring has exactly one. A six-ring with one nitrogen fused to
    * an all-carbon six-ring is accepted.
    */
   private boolean CheckHeteroAtoms(int[] rings) {
      int hetTotal = 0;
      boolean result = true;
      int sixHetRings = 0;
      int fiveSingleHet = 0;

      for(int r = 0; r < 3; ++r) {
         int hetInRing = 0;
         int ringIdx = rings[r];
         if(ringIdx != -1) {
            int length = this.aAtoms[ringIdx].length;

            for(int k = 0; k < length; ++k) {
               if(!this.getSymbol(this.aAtoms[ringIdx][k]).equals("C")) {
                  ++hetInRing;
                  ++hetTotal;
               }
            }

            if(hetInRing > 1) {
               if(length == 6) {
                  ++sixHetRings;
               }

               if(length == 5) {
                  result = false;
               }
            } else if(hetInRing == 1) {
               if(length == 6) {
                  ++sixHetRings;
               }

               if(length == 5) {
                  ++fiveSingleHet;
               }
            }
         }
      }

      if(sixHetRings > 1) {
         result = false;
      } else if(fiveSingleHet == 1 && hetTotal == 1) {
         result = false;
      } else if(sixHetRings == 1 && hetTotal > 1 && fiveSingleHet == 0) {
         result = true;
      } else if(hetTotal == 0) {
         result = false;
      }

      return result;
   }

   /**
    * Up to three aromatic rings of at most six atoms holding the atom, in list order, padded with
    * -1.
    */
   private int[] getRings(int atomIdx) {
      int counter = 0;
      int[] result = new int[]{-1, -1, -1};

      for(int r = 0; counter < 3 && r < this.aRingNumber; ++r) {
         boolean hit = false;
         int k = 0;
         int length = this.aAtoms[r].length;
         if(length <= 6) {
            while(k < length && !hit) {
               if(this.aAtoms[r][k] == atomIdx) {
                  result[counter] = r;
                  hit = true;
                  ++counter;
               }

               ++k;
            }
         }
      }

      return result;
   }

   /**
    * Nine damped passes over delocalizable heavy atoms; each delocalizable neighbour contributes
    * the pi electronegativity difference divided by the less electronegative partner's divisor,
    * and the branches below decide whether it lands on the atom or, through mesomerEffect, on ring
    * positions.
    */
   private void calcPiCharge() {
      double[] pair = new double[]{0.0D, 0.0D};
      double[] pair2 = new double[]{0.0D, 0.0D};
      double d2 = 0.0D;
      double power = 1.0D;

      int k;
      for(k = 0; k < this.MOLATOMS; ++k) {
         this.accumCharge[k] = 0.0D;
      }

      this.setSpArray();

      do {
         for(k = 0; k < this.MOLATOMS; ++k) {
            if(this.delocAble[k] == 1) {
               pair = this.getPiTypeEleNe(this.piAtomType[k], k);
               double piEffect = 0.0D;

               for(int m = 0; m < this.cHtab[k].length; ++m) {
                  int nb = this.cHtab[k][m];
                  if(nb < this.MOLATOMS && this.delocAble[nb] == 1) {
                     pair2 = this.getPiTypeEleNe(this.piAtomType[nb], nb);
                     double d3 = pair2[0] - pair[0];
                     if(pair2[0] > pair[0]) {
                        d3 /= pair[1];
                     } else {
                        d3 /= pair2[1];
                     }

                     // An aromatic atom with a non-aromatic neighbour sends the shift to positions
                     // of its smallest ring, not to itself.
                     if(this.isArA(k) && !this.isArA(nb)) {
                        this.setRing(k);
                        this.mesomerEffect(k, d3, power, false);
                     } else if(this.isArA(k) && this.isArA(nb)) {
                        // Two aromatic atoms joined by a bond not of type 4: the shift goes to
                        // ring positions when the bond links two separate rings or both atoms
                        // share their largest ring, and is dropped otherwise.
                        if(this.mol.getBond(this.bHtab[nb][k]).getType() != 4) {
                           if(this.isBiphenylBond(k, nb)) {
                              this.setRing(k);
                              this.mesomerEffect(k, d3, power, true);
                           } else if(this.isAraBondExist(k, nb)) {
                              this.setRing(k);
                              this.mesomerEffect(k, d3, power, true);
                           }
                        } else if(!this.resonanceCharge) {
                           int arPos = this.atIndex[k];
                           if(this.RRPairs[arPos][0] == nb) {
                              this.ringIndex = this.RRPairs[arPos][1];
                              this.ringSize = this.RRPairs[arPos][2];
                              this.mesomerEffect(k, d3, power, true);
                           } else if(this.RRPairs[arPos][3] == nb) {
                              this.ringIndex = this.RRPairs[arPos][4];
                              this.ringSize = this.RRPairs[arPos][5];
                              this.mesomerEffect(k, d3, power, true);
                           } else if(this.RRPairs[arPos][6] == nb) {
                              this.ringIndex = this.RRPairs[arPos][7];
                              this.ringSize = this.RRPairs[arPos][8];
                              this.mesomerEffect(k, d3, power, true);
                           } else {
                              piEffect += d3;
                           }
                        } else {
                           piEffect += d3;
                        }
                     } else {
                        piEffect += d3;
                     }
                  }
               }

               // The damping halves each pass, so the ninth pass weighs 1/512 of the raw shift.
               this.accumCharge[k] += piEffect * Math.pow(0.5D, power);
            }
         }

         ++power;

         for(k = 0; k < this.MOLATOMS; ++k) {
            this.setPiCharge(k, this.accumCharge[k]);
            this.setTotalCharge(k);
         }
      } while(power < 10.0D);

   }

   /**
    * True when both atoms have the same largest aromatic ring.
    */
   private boolean isAraBondExist(int atomIdx, int nb) {
      return this.getLargestAraRingIndex(atomIdx) == this.getLargestAraRingIndex(nb)?true:false;
   }

   /**
    * Resets the stereo position cache to one row per aromatic atom; calcPiCharge calls it at the
    * start, so cached positions last one pi stage.
    */
   private void setSpArray() {
      int araCount = 0;

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.isArA(atomIdx)) {
            ++araCount;
         }
      }

      this.spp = new int[araCount][4];
      int spPos = 0;

      for(int atomIdx = 0; atomIdx < this.MOLATOMS; ++atomIdx) {
         if(this.isArA(atomIdx)) {
            this.spp[spPos][0] = atomIdx;
            this.spp[spPos][1] = -1;
            this.spp[spPos][2] = -1;
            this.spp[spPos][3] = -1;
            ++spPos;
         }
      }

   }

   /**
    * True when the atoms' smallest rings differ and each atom has exactly two type-4 bonds to
    * aromatic neighbours.
    */
   private boolean isBiphenylBond(int atomIdx, int nb) {
      if(this.findSmallestAraRing(atomIdx) == this.findSmallestAraRing(nb)) {
         return false;
      } else {
         return this.isDiAra(atomIdx) && this.isDiAra(nb)?true:false;
      }
   }

   private boolean isDiAra(int atomIdx) {
      int araBondCount = 0;

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(this.isArA(nb) && this.mol.getBond(this.bHtab[atomIdx][nb]).getType() == 4) {
            ++araBondCount;
         }
      }

      return araBondCount == 2?true:false;
   }

   /**
    * Sum of bond types over all neighbours, a -2 table entry counting as 1; two type-4 bonds plus
    * one such entry give 9.
    */
   protected int getValenceState(int atomIdx) {
      int length = this.cHtab[atomIdx].length;
      int valence = 0;

      for(int k = 0; k < length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(this.bHtab[atomIdx][nb] == -2) {
            ++valence;
         } else {
            valence += this.mol.getBond(this.bHtab[atomIdx][nb]).getType();
         }
      }

      return valence;
   }

   /**
    * Picks up to three positions in an odd-sized ring and caches them in spp by atom; a cached
    * first slot of -1 means recompute. No positions when the ring index is -1, when the atom
    * itself passes isSingleBondedAraAtom, or when it has no spp row.
    */
   private int[] setStereoPosFMR(int atomIdx, int ringIdx) {
      for(int k = 0; k < this.stereoPos.length; ++k) {
         this.stereoPos[k] = -1;
      }

      if(ringIdx == -1) {
         return this.stereoPos;
      } else if(this.isSingleBondedAraAtom(atomIdx)) {
         return this.stereoPos;
      } else {
         int spIndex = this.getSpIndex(atomIdx);
         if(spIndex == -1) {
            return this.stereoPos;
         } else if(this.spp[spIndex][1] != -1) {
            this.stereoPos[0] = this.spp[spIndex][1];
            this.stereoPos[1] = this.spp[spIndex][2];
            this.stereoPos[2] = this.spp[spIndex][3];
            return this.stereoPos;
         } else {
            int length = this.cHtab[atomIdx].length;
            boolean singleBondedNb = false;
            int singleNb = -1;
            int araNbCount = 0;
            int[] araNbs = new int[]{-1, -1, -1, -1};

            for(int m = 0; m < length; ++m) {
               int nb = this.cHtab[atomIdx][m];
               if(nb < this.MOLATOMS && this.isArA(nb) && this.isInThisRing(nb, ringIdx)) {
                  araNbs[araNbCount] = nb;
                  if(this.isSingleBondedAraAtom(nb)) {
                     singleBondedNb = true;
                     singleNb = nb;
                  }

                  ++araNbCount;
               }
            }

            // When an in-ring neighbour passes isSingleBondedAraAtom, the positions are the first
            // two in-ring aromatic neighbours plus that neighbour's other in-ring neighbour, the
            // last one found.
            if(singleBondedNb) {
               this.stereoPos[0] = araNbs[0];
               this.stereoPos[1] = araNbs[1];

               for(int m = 0; m < this.cHtab[singleNb].length; ++m) {
                  int nb = this.cHtab[singleNb][m];
                  if(nb < this.MOLATOMS && nb != atomIdx && this.isInThisRing(nb, ringIdx)) {
                     this.stereoPos[2] = nb;
                  }
               }

               this.spp[spIndex][1] = this.stereoPos[0];
               this.spp[spIndex][2] = this.stereoPos[1];
               this.spp[spIndex][3] = this.stereoPos[2];
               return this.stereoPos;
            } else {
               // Otherwise, with exactly two in-ring neighbours, the first whose own in-ring
               // neighbour passes the test is taken along with that neighbour; when neither does,
               // the slots stay -1.
               if(araNbCount == 2) {
                  int xNbExist = this.isXNbExist(araNbs[0], atomIdx, ringIdx);
                  if(xNbExist != -1) {
                     this.stereoPos[0] = araNbs[0];
                     this.stereoPos[1] = xNbExist;
                  } else {
                     xNbExist = this.isXNbExist(araNbs[1], atomIdx, ringIdx);
                     if(xNbExist != -1) {
                        this.stereoPos[0] = araNbs[1];
                        this.stereoPos[1] = xNbExist;
                     }
                  }
               }

               this.spp[spIndex][1] = this.stereoPos[0];
               this.spp[spIndex][2] = this.stereoPos[1];
               this.spp[spIndex][3] = this.stereoPos[2];
               return this.stereoPos;
            }
         }
      }
   }

   private int getSpIndex(int atomIdx) {
      for(int r = 0; r < this.spp.length; ++r) {
         if(this.spp[r][0] == atomIdx) {
            return r;
         }
      }

      return -1;
   }

   /**
    * First aromatic neighbour in the ring, other than excludeA, that passes isSingleBondedAraAtom;
    * -1 if none.
    */
   private int isXNbExist(int atomIdx, int excludeA, int ringIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.isArA(nb) && this.isInThisRing(nb, ringIdx) && nb != excludeA && this.isSingleBondedAraAtom(nb)) {
            return nb;
         }
      }

      return -1;
   }

   private boolean isInThisRing(int atomIdx, int ringIdx) {
      for(int k = 0; k < this.aAtoms[ringIdx].length; ++k) {
         if(this.aAtoms[ringIdx][k] == atomIdx) {
            return true;
         }
      }

      return false;
   }

   private int[] setStereoPosFMRvv(int atomIdx, int ringIdx) {
      for(int k = 0; k < this.stereoPos.length; ++k) {
         this.stereoPos[k] = -1;
      }

      int a2;
      int a3;
      int a4;
      int a5;
      boolean n4;
      boolean n5;
      boolean n2;
      boolean n3;
      int p;
      if(this.aRingNumber == 1) {
         for(p = 0; !this.isArA(this.cHtab[atomIdx][p]); ++p) {
            ;
         }

         a2 = this.cHtab[atomIdx][p];

         int q;
         for(q = 0; this.cHtab[atomIdx][q] == a2 || !this.isArA(this.cHtab[atomIdx][q]); ++q) {
            ;
         }

         a3 = this.cHtab[atomIdx][q];

         int r;
         for(r = 0; this.cHtab[a2][r] == atomIdx || !this.isArA(this.cHtab[a2][r]); ++r) {
            ;
         }

         a4 = this.cHtab[a2][r];

         int s;
         for(s = 0; this.cHtab[a3][s] == atomIdx || !this.isArA(this.cHtab[a3][s]); ++s) {
            ;
         }

         a5 = this.cHtab[a3][s];
         n4 = this.getSymbol(a4).equals("N");
         n5 = this.getSymbol(a5).equals("N");
         n2 = this.getSymbol(a2).equals("N");
         n3 = this.getSymbol(a3).equals("N");
      } else {
         for(p = 0; !this.isArA(this.cHtab[atomIdx][p]) || !this.getRingIndexOfAtom(this.cHtab[atomIdx][p]); ++p) {
            ;
         }

         a2 = this.cHtab[atomIdx][p];

         int q;
         for(q = 0; this.cHtab[atomIdx][q] == a2 || !this.isArA(this.cHtab[atomIdx][q]) || !this.getRingIndexOfAtom(this.cHtab[atomIdx][q]); ++q) {
            ;
         }

         a3 = this.cHtab[atomIdx][q];

         int r;
         for(r = 0; this.cHtab[a2][r] == atomIdx || !this.isArA(this.cHtab[a2][r]) || !this.getRingIndexOfAtom(this.cHtab[a2][r]); ++r) {
            ;
         }

         a4 = this.cHtab[a2][r];

         int s;
         for(s = 0; this.cHtab[a3][s] == atomIdx || !this.isArA(this.cHtab[a3][s]) || !this.getRingIndexOfAtom(this.cHtab[a3][s]); ++s) {
            ;
         }

         a5 = this.cHtab[a3][s];
         n4 = this.getSymbol(a4).equals("N");
         n5 = this.getSymbol(a5).equals("N");
         n2 = this.getSymbol(a2).equals("N");
         n3 = this.getSymbol(a3).equals("N");
      }

      if(n4 && this.cHtab[a4].length == 3) {
         this.stereoPos[0] = a2;
         this.stereoPos[1] = a4;
      } else if(!n4 && this.cHtab[a4].length == 2) {
         this.stereoPos[0] = a2;
         this.stereoPos[1] = a4;
      } else if(n5 && this.cHtab[a5].length == 3) {
         this.stereoPos[0] = a3;
         this.stereoPos[1] = a5;
      } else if(!n5 && this.cHtab[a5].length == 2) {
         this.stereoPos[0] = a3;
         this.stereoPos[1] = a5;
      } else if(n2 && this.cHtab[a2].length == 3) {
         this.stereoPos[0] = a2;
         this.stereoPos[1] = a4;
         this.stereoPos[2] = a3;
      } else if(!n2 && this.cHtab[a2].length == 2) {
         this.stereoPos[0] = a2;
         this.stereoPos[1] = a4;
         this.stereoPos[2] = a3;
      } else if(n3 && this.cHtab[a3].length == 3) {
         this.stereoPos[0] = a3;
         this.stereoPos[1] = a5;
         this.stereoPos[2] = a2;
      } else if(!n3 && this.cHtab[a3].length == 2) {
         this.stereoPos[0] = a3;
         this.stereoPos[1] = a5;
         this.stereoPos[2] = a2;
      }

      return this.stereoPos;
   }

   private boolean getRingIndexOfAtom(int atomIdx) {
      for(int r = 0; r < this.aRingNumber; ++r) {
         for(int k = 0; k < this.aAtoms[r].length; ++k) {
            if(this.aAtoms[r][k] == atomIdx && r == this.ringIndex) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Picks positions in an even-sized ring: links between rings and rings holding a heteroatom use
    * set3Pos, while an all-carbon ring whose atom's largest ring holds a heteroatom takes atoms
    * one, three, five and seven aromatic bonds away, up to seven each, filling all 28 slots.
    */
   private int[] setStereoPosSMR(int atomIdx, int ringIdx, boolean isBiphenyl) {
      for(int k = 0; k < this.stereoPos.length; ++k) {
         this.stereoPos[k] = -1;
      }

      if(!isBiphenyl) {
         if(this.isHeteroRing(ringIdx)) {
            this.set3Pos(ringIdx, atomIdx);
         } else if(this.isLargestHeteroRing(atomIdx)) {
            this.getAtomDistances(atomIdx, 7);
            int unused = 0;
            int row = 0;

            // take the atoms at odd distances from the substituted atom
            for(int k = 0; k < this.stereoPos.length; k += 7) {
               int distRow = 2 * row + 1;
               this.stereoPos[k] = this.araDist[distRow][0];
               this.stereoPos[k + 1] = this.araDist[distRow][1];
               this.stereoPos[k + 2] = this.araDist[distRow][2];
               this.stereoPos[k + 3] = this.araDist[distRow][3];
               this.stereoPos[k + 4] = this.araDist[distRow][4];
               this.stereoPos[k + 5] = this.araDist[distRow][5];
               this.stereoPos[k + 6] = this.araDist[distRow][6];
               ++row;
            }
         } else {
            this.set3Pos(ringIdx, atomIdx);
         }
      } else {
         this.set3Pos(ringIdx, atomIdx);
      }

      return this.stereoPos;
   }

   /**
    * Puts the in-ring atoms among the first three neighbours into slots 0 and 1, then gives slot 2
    * the first ring atom that is neither of them nor bonded to them; in a six-membered ring that
    * is the atom opposite. An atom with fewer than three neighbour entries leaves all slots at -1.
    */
   private void set3Pos(int ringIdx, int atomIdx) {
      int c0;
      int c1;
      int c2;
      try {
         c0 = this.cHtab[atomIdx][0];
         c1 = this.cHtab[atomIdx][1];
         c2 = this.cHtab[atomIdx][2];
      } catch (ArrayIndexOutOfBoundsException e) {
         return;
      }

      for(int k = 0; k < this.aAtoms[ringIdx].length; ++k) {
         int ringAtom = this.aAtoms[ringIdx][k];
         if(ringAtom == c0) {
            if(this.stereoPos[0] == -1) {
               this.stereoPos[0] = c0;
            } else {
               this.stereoPos[1] = c0;
            }
         } else if(ringAtom == c1) {
            if(this.stereoPos[0] == -1) {
               this.stereoPos[0] = c1;
            } else {
               this.stereoPos[1] = c1;
            }
         } else if(ringAtom == c2) {
            if(this.stereoPos[0] == -1) {
               this.stereoPos[0] = c2;
            } else {
               this.stereoPos[1] = c2;
            }
         }
      }

      // the ring atom not adjacent to either ortho position
      boolean found = false;

      for(int m = 0; m < this.aAtoms[ringIdx].length && !found; ++m) {
         int ringAtom = this.aAtoms[ringIdx][m];
         found = true;

         for(int n = 0; n < this.cHtab[ringAtom].length; ++n) {
            if(this.cHtab[ringAtom][n] == this.stereoPos[0]) {
               found = false;
            } else if(this.cHtab[ringAtom][n] == this.stereoPos[1]) {
               found = false;
            } else if(ringAtom == this.stereoPos[0] || ringAtom == this.stereoPos[1]) {
               found = false;
            }
         }

         if(found) {
            this.stereoPos[2] = ringAtom;
         }
      }

   }

   /**
    * Checks only the largest aromatic ring holding the atom.
    */
   private boolean isLargestHeteroRing(int atomIdx) {
      int[] info = new int[]{-1, -1, -1, -1};
      boolean found = false;

      for(int ring = this.aRingNumber - 1; ring > -1 && !found; --ring) {
         for(int k = 0; k < this.aAtoms[ring].length && !found; ++k) {
            if(this.aAtoms[ring][k] == atomIdx) {
               info[0] = ring;
               found = true;
               if(this.isHeteroRing(ring)) {
                  return true;
               }
            }
         }
      }

      return false;
   }

   private boolean isHeteroRing(int ringIdx) {
      for(int k = 0; k < this.aAtoms[ringIdx].length; ++k) {
         if(!this.getSymbol(this.aAtoms[ringIdx][k]).equals("C")) {
            return true;
         }
      }

      return false;
   }

   /**
    * Chooses getPzEleNe or getFreeEleNe. An aromatic three-coordinate N uses getFreeEleNe unless
    * +1 or carboxy 1200; a non-aromatic N uses getPzEleNe with under three neighbours, bond sum 5
    * or carboxy 1200. A four-coordinate carbon gets row 14 directly. A non-aromatic O with two or
    * more neighbours uses getFreeEleNe unless it has two with bond sum 3; a non-aromatic neutral S
    * or Se does so when its neighbour count equals its bond sum.
    */
   private void setPiEleNeType(int atomIdx) {
      int length = this.cHtab[atomIdx].length;
      int valenceState = this.getValenceState(atomIdx);
      String symbol = this.getSymbol(atomIdx);
      if(symbol.equals("N")) {
         if(this.isArA(atomIdx)) {
            if(length == 3) {
               if(this.atomArray[atomIdx].getCharge() == 1) {
                  this.getPzEleNe(atomIdx, valenceState, symbol);
               } else if(this.pg.carboxy[atomIdx] == 1200) {
                  this.getPzEleNe(atomIdx, valenceState, symbol);
               } else {
                  this.getFreeEleNe(atomIdx, symbol);
               }
            } else if(this.atomArray[atomIdx].getCharge() == -1) {
               this.getFreeEleNe(atomIdx, symbol);
            } else {
               this.getPzEleNe(atomIdx, valenceState, symbol);
            }
         } else if(length < 3) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else if(valenceState == 5) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else if(this.pg.carboxy[atomIdx] == 1200) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else {
            this.getFreeEleNe(atomIdx, symbol);
         }
      } else if(symbol.equals("C")) {
         if(length < 4) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else {
            this.piAtomType[atomIdx] = 14;
         }
      } else if(symbol.equals("Si")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("B")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("P")) {
         if(valenceState == 3) {
            this.getFreeEleNe(atomIdx, symbol);
         } else {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         }
      } else if(symbol.equals("As")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("Mg")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("Al")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("Hg")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("Be")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("Na")) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(symbol.equals("O")) {
         if(this.isArA(atomIdx)) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else if(length == 1) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else if(length == 2 && valenceState == 3) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else {
            this.getFreeEleNe(atomIdx, symbol);
         }
      } else if(!symbol.equals("S") && !symbol.equals("Se")) {
         if(symbol.equals("F")) {
            this.getFreeEleNe(atomIdx, symbol);
         } else if(symbol.equals("Cl")) {
            this.getFreeEleNe(atomIdx, symbol);
         } else if(symbol.equals("Br")) {
            this.getFreeEleNe(atomIdx, symbol);
         } else if(symbol.equals("I")) {
            this.getFreeEleNe(atomIdx, symbol);
         } else {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         }
      } else if(this.isArA(atomIdx)) {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      } else if(length == valenceState) {
         if(this.atomArray[atomIdx].getCharge() == -1) {
            this.getPzEleNe(atomIdx, valenceState, symbol);
         } else {
            this.getFreeEleNe(atomIdx, symbol);
         }
      } else {
         this.getPzEleNe(atomIdx, valenceState, symbol);
      }

   }

   /**
    * Lone-pair rows: O 12, S or Se 13, N 14 (20 with carboxy 500 or 700), P 23, F 15, Cl 16, Br
    * 17, I 18; other symbols keep their previous row.
    */
   protected void getFreeEleNe(int atomIdx, String symbol) {
      if(symbol.equals("O")) {
         this.piAtomType[atomIdx] = 12;
      } else if(!symbol.equals("S") && !symbol.equals("Se")) {
         if(symbol.equals("N")) {
            if(this.pg.carboxy[atomIdx] != 500 && this.pg.carboxy[atomIdx] != 700) {
               this.piAtomType[atomIdx] = 14;
            } else {
               this.piAtomType[atomIdx] = 20;
            }
         } else if(symbol.equals("P")) {
            this.piAtomType[atomIdx] = 23;
         } else if(symbol.equals("F")) {
            this.piAtomType[atomIdx] = 15;
         } else if(symbol.equals("Cl")) {
            this.piAtomType[atomIdx] = 16;
         } else if(symbol.equals("Br")) {
            this.piAtomType[atomIdx] = 17;
         } else if(symbol.equals("I")) {
            this.piAtomType[atomIdx] = 18;
         }
      } else {
         this.piAtomType[atomIdx] = 13;
      }

   }

   /**
    * Starts from row 9, then O 0 (4 when -1), S or Se 11 with three neighbours else 1, N 2, Si 5,
    * C 8, 24 or 3 for charge +1, -1 or other, B 6, P 7; the second chain then sets As 19, Mg 8,
    * Al, Hg, Na and Co 9, Be 10.
    */
   private void getPzEleNe(int atomIdx, int valenceState, String symbol) {
      int length = this.cHtab[atomIdx].length;
      this.piAtomType[atomIdx] = 9;
      if(symbol.equals("O")) {
         int piType = 0;
         if(this.atomArray[atomIdx].getCharge() == -1) {
            piType = 4;
         }

         this.piAtomType[atomIdx] = piType;
      } else if(symbol.equals("S") || symbol.equals("Se")) {
         if(length == 3) {
            this.piAtomType[atomIdx] = 11;
         } else {
            this.piAtomType[atomIdx] = 1;
         }
      } else if(symbol.equals("N")) {
         this.piAtomType[atomIdx] = 2;
      } else if(symbol.equals("Si")) {
         this.piAtomType[atomIdx] = 5;
      } else if(symbol.equals("C")) {
         if(this.atomArray[atomIdx].getCharge() == 1) {
            this.piAtomType[atomIdx] = 8;
         } else if(this.atomArray[atomIdx].getCharge() == -1) {
            this.piAtomType[atomIdx] = 24;
         } else {
            this.piAtomType[atomIdx] = 3;
         }
      } else if(symbol.equals("B")) {
         this.piAtomType[atomIdx] = 6;
      } else if(symbol.equals("P")) {
         this.piAtomType[atomIdx] = 7;
      }

      if(symbol.equals("As")) {
         this.piAtomType[atomIdx] = 19;
      } else if(symbol.equals("Mg")) {
         this.piAtomType[atomIdx] = 8;
      } else if(symbol.equals("Al")) {
         this.piAtomType[atomIdx] = 9;
      } else if(symbol.equals("Hg")) {
         this.piAtomType[atomIdx] = 9;
      } else if(symbol.equals("Na")) {
         this.piAtomType[atomIdx] = 9;
      } else if(symbol.equals("Co")) {
         this.piAtomType[atomIdx] = 9;
      } else if(symbol.equals("Be")) {
         this.piAtomType[atomIdx] = 10;
      }

   }

   /**
    * Returns the electronegativity at the current charge and the divisor used when this atom is
    * the less electronegative partner. Hydrogens and type-0 atoms use Qsigma alone and the fixed
    * divisor 20.02; others use Qsigma + Qpi and the row sum, 7.98 + 9.18 + 1.88 = 19.04 for row 1.
    */
   private double[] getSigmaTypeEleNe(int atomIdx) {
      double[] result = new double[]{0.0D, 0.0D};
      double Q;
      if(atomIdx >= this.MOLATOMS) {
         int hType = 0;
         Q = this.Qsigma[atomIdx];
         result[0] = AOE[hType][0] + AOE[hType][1] * Q + AOE[hType][2] * Q * Q;
         result[1] = 20.02D;
      } else {
         int sigmaType = this.sigmaAtomType[atomIdx];
         if(sigmaType == 0) {
            Q = this.Qsigma[atomIdx];
            result[0] = AOE[sigmaType][0] + AOE[sigmaType][1] * Q + AOE[sigmaType][2] * Q * Q;
            result[1] = 20.02D;
         } else {
            Q = this.Qpi[atomIdx] + this.Qsigma[atomIdx];
            result[0] = AOE[sigmaType][0] + AOE[sigmaType][1] * Q + AOE[sigmaType][2] * Q * Q;
            result[1] = AOE[sigmaType][0] + AOE[sigmaType][1] + AOE[sigmaType][2];
         }
      }

      return result;
   }

   /**
    * Evaluates the pi row at Q = Qsigma + Qpi; type 24 uses 5.64·e^(1.1654·Q) instead, giving 5.64
    * at Q = 0. The divisor is always the row sum, 5.6 + 8.93 + 2.94 = 17.47 for row 3.
    */
   private double[] getPiTypeEleNe(int piType, int atomIdx) {
      double[] result = new double[]{0.0D, 0.0D};
      double Q = this.Qpi[atomIdx] + this.Qsigma[atomIdx];
      // Outside resonance averaging, while flags exist, the rows are reset for every lookup and
      // rewritten only for a flagged atom.
      if(!this.resonanceCharge && this.reParAtom != null) {
         this.resetPiAOE();
         if(this.reParAtom[atomIdx] == 1) {
            this.reParametrization(atomIdx);
         }
      }

      if(piType == 24) {
         result[0] = 5.64D * Math.pow(2.718282D, 1.1654D * Q);
      } else {
         result[0] = this.piAOE[piType][0] + this.piAOE[piType][1] * Q + this.piAOE[piType][2] * Q * Q;
      }

      result[1] = this.piAOE[piType][0] + this.piAOE[piType][1] + this.piAOE[piType][2];
      return result;
   }

   /**
    * Sigma row by element, neighbour count (implicit hydrogens included), bond-type sum, charge
    * and group. Branches without an assignment leave the previous entry, which after a fresh
    * allocation is 0 and so selects the hydrogen row.
    */
   protected void setSigmaEleNeType(int atomIdx) {
      String symbol = this.getSymbol(atomIdx);
      int atno = this.atomArray[atomIdx].getAtno();
      int length = this.cHtab[atomIdx].length;
      int valenceState = this.getValenceState(atomIdx);
      if(symbol.equals("H")) {
         this.sigmaAtomType[atomIdx] = 0;
         // An H with more than one neighbour sets hValenceError, which only setMolecule clears.
         if(length > 1) {
            this.hValenceError = true;
         }
      } else if(symbol.equals("C")) {
         // Carbon: four neighbours, or a +1 cation with three, give 1; three otherwise give 2; two
         // give 3; a single neighbour assigns nothing.
         if(length == 4) {
            this.sigmaAtomType[atomIdx] = 1;
         } else if(length == 3) {
            if(this.atomArray[atomIdx].getCharge() == 1) {
               this.sigmaAtomType[atomIdx] = 1;
            } else {
               this.sigmaAtomType[atomIdx] = 2;
            }
         } else if(length == 2) {
            this.sigmaAtomType[atomIdx] = 3;
         }
      } else if(symbol.equals("N")) {
         // Nitrogen: four neighbours give 5 with carboxy 1200, else 15; with three, aromatic atoms
         // get 5 when +1 or with bond sum 10, else 14, and non-aromatic ones get 5 for sum 5, +1
         // or carboxy 1200, else 4; two neighbours give 8 for carboxy 400 with charge state 900,
         // else 5; one gives 6.
         if(length == 4) {
            if(this.pg.carboxy[atomIdx] == 1200) {
               this.sigmaAtomType[atomIdx] = 5;
            } else {
               this.sigmaAtomType[atomIdx] = 15;
            }
         } else if(length == 3) {
            int type;
            if(this.isArA(atomIdx)) {
               if(this.atomArray[atomIdx].getCharge() == 1) {
                  type = 5;
               } else if(valenceState == 10) {
                  type = 5;
               } else {
                  type = 14;
               }

               this.sigmaAtomType[atomIdx] = type;
            } else if(valenceState == 5) {
               this.sigmaAtomType[atomIdx] = 5;
            } else if(this.atomArray[atomIdx].getCharge() == 1) {
               this.sigmaAtomType[atomIdx] = 5;
            } else if(this.pg.carboxy[atomIdx] == 1200) {
               this.sigmaAtomType[atomIdx] = 5;
            } else {
               this.sigmaAtomType[atomIdx] = 4;
            }
         } else if(length == 2) {
            if(this.pg.carboxy[atomIdx] == 400) {
               if(this.pg.chargeState[atomIdx] == 900) {
                  this.sigmaAtomType[atomIdx] = 8;
               } else {
                  this.sigmaAtomType[atomIdx] = 5;
               }
            } else {
               this.sigmaAtomType[atomIdx] = 5;
            }
         } else if(length == 1) {
            this.sigmaAtomType[atomIdx] = 6;
         }
      } else if(symbol.equals("O")) {
         // Oxygen: two neighbours give 7; one gives 16 when its bond sum is 1 or isEquivalent
         // holds, else 8; a +1 oxygen with three neighbours gives 8.
         if(length == 2) {
            if(valenceState == 3) {
               this.sigmaAtomType[atomIdx] = 7;
            } else {
               this.sigmaAtomType[atomIdx] = 7;
            }
         } else if(length == 1) {
            if(valenceState == 1) {
               this.sigmaAtomType[atomIdx] = 16;
            } else if(this.isEquivalent(atomIdx)) {
               this.sigmaAtomType[atomIdx] = 16;
            } else {
               this.sigmaAtomType[atomIdx] = 8;
            }
         } else if(length == 3 && this.atomArray[atomIdx].getCharge() == 1) {
            this.sigmaAtomType[atomIdx] = 8;
         }
      } else if(symbol.equals("F")) {
         this.sigmaAtomType[atomIdx] = 9;
      } else if(symbol.equals("Cl")) {
         this.sigmaAtomType[atomIdx] = 10;
      } else if(symbol.equals("Br")) {
         this.sigmaAtomType[atomIdx] = 11;
      } else if(symbol.equals("I")) {
         this.sigmaAtomType[atomIdx] = 12;
      } else if(symbol.equals("Si")) {
         if(length == 4) {
            this.sigmaAtomType[atomIdx] = 17;
         } else if(length == 3) {
            this.sigmaAtomType[atomIdx] = 18;
         } else if(length == 2) {
            this.sigmaAtomType[atomIdx] = 19;
         }
      } else if(symbol.equals("B")) {
         if(length == 1) {
            this.sigmaAtomType[atomIdx] = 23;
         } else if(length == 2) {
            if(!this.isArA(atomIdx)) {
               this.sigmaAtomType[atomIdx] = 22;
            } else {
               this.sigmaAtomType[atomIdx] = 24;
            }
         } else if(length == 3) {
            this.sigmaAtomType[atomIdx] = 21;
         } else {
            this.sigmaAtomType[atomIdx] = 20;
         }
      } else if(symbol.equals("P")) {
         if(length == 1) {
            this.sigmaAtomType[atomIdx] = 25;
         } else if(length == 2) {
            this.sigmaAtomType[atomIdx] = 26;
         } else if(length == 3) {
            if(!this.isArA(atomIdx)) {
               this.sigmaAtomType[atomIdx] = 28;
            }
         } else {
            this.sigmaAtomType[atomIdx] = 27;
         }
      } else if(symbol.equals("Mg")) {
         if(length == 1) {
            this.sigmaAtomType[atomIdx] = 30;
         } else if(length == 2) {
            this.sigmaAtomType[atomIdx] = 29;
         } else {
            this.sigmaAtomType[atomIdx] = 31;
         }
      } else if(symbol.equals("Al")) {
         if(length == 2) {
            this.sigmaAtomType[atomIdx] = 32;
         } else {
            this.sigmaAtomType[atomIdx] = 33;
         }
      } else if(symbol.equals("Be")) {
         if(length == 1) {
            this.sigmaAtomType[atomIdx] = 34;
         } else if(length == 2) {
            this.sigmaAtomType[atomIdx] = 35;
         }
      } else if(symbol.equals("S") || symbol.equals("Se")) {
         if(length == 3) {
            this.sigmaAtomType[atomIdx] = 37;
         } else if(length != 1 && length != 4) {
            if(length == 2) {
               if(this.isArA(atomIdx)) {
                  this.sigmaAtomType[atomIdx] = 36;
               } else {
                  this.sigmaAtomType[atomIdx] = 13;
               }
            }
         } else {
            this.sigmaAtomType[atomIdx] = 36;
         }
      } else if(symbol.equals("As")) {
         if(length == 1) {
            this.sigmaAtomType[atomIdx] = 38;
         } else if(length == 2) {
            this.sigmaAtomType[atomIdx] = 39;
         } else if(length == 3) {
            if(!this.isArA(atomIdx)) {
               this.sigmaAtomType[atomIdx] = 41;
            }
         } else {
            this.sigmaAtomType[atomIdx] = 40;
         }
      } else if(symbol.equals("Se")) {
         this.sigmaAtomType[atomIdx] = 42;
      } else if(symbol.equals("Hg")) {
         this.sigmaAtomType[atomIdx] = 43;
      } else if(symbol.equals("Na")) {
         this.sigmaAtomType[atomIdx] = 44;
      } else if(symbol.equals("Co")) {
         this.sigmaAtomType[atomIdx] = 45;
      } else if(symbol.equals("Ca")) {
         this.sigmaAtomType[atomIdx] = 46;
      } else if(symbol.equals("Bi")) {
         this.sigmaAtomType[atomIdx] = 47;
      } else if(symbol.equals("Cd")) {
         this.sigmaAtomType[atomIdx] = 48;
      } else if(symbol.equals("Fe")) {
         this.sigmaAtomType[atomIdx] = 49;
      } else if(symbol.equals("Ag")) {
         this.sigmaAtomType[atomIdx] = 50;
      } else if(symbol.equals("Pb")) {
         this.sigmaAtomType[atomIdx] = 51;
      } else if(symbol.equals("K")) {
         this.sigmaAtomType[atomIdx] = 52;
      } else if(symbol.equals("Ba")) {
         this.sigmaAtomType[atomIdx] = 53;
      } else if(symbol.equals("Sr")) {
         this.sigmaAtomType[atomIdx] = 54;
      } else if(symbol.equals("Zn")) {
         this.sigmaAtomType[atomIdx] = 55;
      } else if(symbol.equals("Ni")) {
         this.sigmaAtomType[atomIdx] = 56;
      } else if(symbol.equals("Tl")) {
         this.sigmaAtomType[atomIdx] = 57;
      } else if(symbol.equals("Sb")) {
         this.sigmaAtomType[atomIdx] = 58;
      } else if(symbol.equals("Cu")) {
         this.sigmaAtomType[atomIdx] = 59;
      } else if(symbol.equals("Mn")) {
         this.sigmaAtomType[atomIdx] = 60;
      } else if(symbol.equals("Au")) {
         this.sigmaAtomType[atomIdx] = 61;
      } else if(symbol.equals("Cr")) {
         this.sigmaAtomType[atomIdx] = 62;
      } else if(symbol.equals("Pt")) {
         this.sigmaAtomType[atomIdx] = 63;
      } else {
         this.sigmaAtomType[atomIdx] = 64;
      }

   }

   /**
    * Returns the polarizability estimate, the atomic number, and 4 × estimate² / atomic number;
    * implicit hydrogens count as atomic number 1. Some estimates scale a table value by 1 + 3 ×
    * (reference − total charge): an aromatic carbon at total charge −0.0622 keeps 1.428, and at 0
    * gets 1.428 × 0.8134 ≈ 1.1615.
    */
   public double[] getAtomPol_pKa(int atomIdx) {
      double[] intrinsicPol = new double[]{0.314D, 1.294D, 1.428D, 1.8D, 1.393D, 1.435D, 1.262D, 1.22D, 1.304D, 1.29D, 1.216D, 1.099D, 1.046D, 1.42D, 3.077D, 4.82D, 3.0D, 2.496D, 2.982D, 2.967D, 1.8D, 4.0D, 3.5D, 1.046D};
      String symbol = this.getSymbol(atomIdx);
      double[] result = new double[]{0.0D, 0.0D, 0.0D};
      int length = this.cHtab[atomIdx].length;
      int atno;
      if(atomIdx < this.MOLATOMS) {
         atno = this.atomArray[atomIdx].getAtno();
      } else {
         atno = 1;
      }

      result[1] = (double)atno;
      if(symbol.equals("H")) {
         result[0] = intrinsicPol[0];
         // 0.394384 equals 4 × 0.314², the same formula applied to the hydrogen value; likewise
         // 6.697744 is 4 × 1.294² and 36 is 4 × 3.0².
         result[2] = 0.394384D / (double)atno;
         return result;
      }

      if(symbol.equals("C")) {
         switch(length) {
         case 2:
            result[0] = (1.0D + 3.0D * (-0.1234D - this.getTotalCharge(atomIdx))) * intrinsicPol[4];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         case 3:
            if(this.isArA(atomIdx)) {
               result[0] = (1.0D + 3.0D * (-0.0622D - this.getTotalCharge(atomIdx))) * intrinsicPol[2];
               // A carbon whose first three neighbour entries are all aromatic gets the fixed 1.8
               // instead.
               if(this.isArA(this.cHtab[atomIdx][0]) & this.isArA(this.cHtab[atomIdx][1]) & this.isArA(this.cHtab[atomIdx][2])) {
                  result[0] = intrinsicPol[3];
               }
            } else {
               result[0] = intrinsicPol[2];
            }

            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         case 4:
            result[0] = intrinsicPol[1];
            result[2] = 6.697744D / (double)atno;
            return result;
         default:
            break;
         }
      } else {
         if(symbol.equals("F")) {
            result[0] = (1.0D + 3.0D * (-0.2545D - this.getTotalCharge(atomIdx))) * intrinsicPol[12];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("Cl")) {
            result[0] = (1.0D + 3.0D * (-0.1303D - this.getTotalCharge(atomIdx))) * intrinsicPol[13];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("Br")) {
            result[0] = (1.0D + 3.0D * (-0.0964D - this.getTotalCharge(atomIdx))) * intrinsicPol[14];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("I")) {
            result[0] = (1.0D + 3.0D * (-0.09D - this.getTotalCharge(atomIdx))) * intrinsicPol[15];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("P")) {
            result[0] = intrinsicPol[16];
            result[2] = 36.0D / (double)atno;
            return result;
         }
      }

      if(symbol.equals("O")) {
         switch(length) {
         case 1: {
            int intrEN;
            if(this.atomArray[atomIdx].getCharge() == -1) {
               intrEN = 20;
            } else {
               intrEN = 10;
            }

            result[0] = intrinsicPol[intrEN];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }
         case 2: {
            int intrEN;
            if(this.isArA(atomIdx)) {
               intrEN = 11;
            } else {
               intrEN = 9;
            }

            result[0] = intrinsicPol[intrEN];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }
         default:
            break;
         }
      } else {
         if(symbol.equals("N")) {
            switch(length) {
            case 1:
               result[0] = intrinsicPol[8];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            case 2:
               result[0] = intrinsicPol[6];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            case 3: {
               int intrEN;
               if(this.isArA(atomIdx)) {
                  intrEN = 7;
               } else if(this.pg.carboxy[atomIdx] != 1300 && this.pg.carboxy[atomIdx] != 100) {
                  intrEN = 5;
               } else {
                  intrEN = 12;
               }

               result[0] = intrinsicPol[intrEN];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            }
            case 4:
               result[0] = 0.2D;
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            default:
               result[0] = intrinsicPol[5];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            }
         }

         if(symbol.equals("S") || symbol.equals("Se")) {
            switch(length) {
            case 1:
               result[0] = intrinsicPol[19];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            case 2:
               if(this.isArA(atomIdx)) {
                  result[0] = (1.0D + 5.0D * (-0.231D - this.getTotalCharge(atomIdx))) * intrinsicPol[18];
                  result[2] = 4.0D * result[0] * result[0] / (double)atno;
               } else {
                  result[0] = (1.0D + 1.0D * (-0.1968D - this.getTotalCharge(atomIdx))) * intrinsicPol[17];
                  result[2] = 4.0D * result[0] * result[0] / (double)atno;
               }

               return result;
            default:
               break;
            }
         }
      }

      // Cases without a rule fall back to half of 0.1493 × atomic number + 0.713, for sodium (11)
      // 0.5 × 2.3553 ≈ 1.178.
      if(result[0] == 0.0D) {
         result[0] = 0.5D * (0.1493D * (double)atno + 0.713D);
      }

      result[2] = 4.0D * result[0] * result[0] / (double)atno;
      return result;
   }

   /**
    * Same layout as getAtomPol_pKa, except that non-aromatic three-coordinate carbons and
    * four-coordinate carbons are also scaled by the charge factor, the latter with reference
    * −0.053.
    */
   public double[] getAtomPol_CanTaur(int atomIdx) {
      double[] intrinsicPol = new double[]{0.314D, 1.294D, 1.428D, 1.8D, 1.393D, 1.435D, 1.262D, 1.22D, 1.304D, 1.29D, 1.216D, 1.099D, 1.046D, 1.42D, 3.077D, 4.82D, 3.0D, 2.496D, 2.982D, 2.967D, 1.8D, 4.0D, 3.5D, 1.046D};
      String symbol = this.getSymbol(atomIdx);
      double[] result = new double[]{0.0D, 0.0D, 0.0D};
      int length = this.cHtab[atomIdx].length;
      int atno;
      if(atomIdx < this.MOLATOMS) {
         atno = this.atomArray[atomIdx].getAtno();
      } else {
         atno = 1;
      }

      result[1] = (double)atno;
      if(symbol.equals("H")) {
         result[0] = intrinsicPol[0];
         result[2] = 0.394384D / (double)atno;
         return result;
      }

      if(symbol.equals("C")) {
         switch(length) {
         case 2:
            result[0] = (1.0D + 3.0D * (-0.1234D - this.getTotalCharge(atomIdx))) * intrinsicPol[4];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         case 3:
            if(this.isArA(atomIdx)) {
               result[0] = (1.0D + 3.0D * (-0.0622D - this.getTotalCharge(atomIdx))) * intrinsicPol[2];
               if(this.isArA(this.cHtab[atomIdx][0]) & this.isArA(this.cHtab[atomIdx][1]) & this.isArA(this.cHtab[atomIdx][2])) {
                  result[0] = intrinsicPol[3];
               }
            } else {
               result[0] = (1.0D + 3.0D * (-0.0622D - this.getTotalCharge(atomIdx))) * intrinsicPol[2];
            }

            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         case 4:
            // The third value stays 6.697744, the unscaled 4 × 1.294², so it does not follow the
            // charge factor applied to the estimate.
            result[0] = (1.0D + 3.0D * (-0.053D - this.getTotalCharge(atomIdx))) * intrinsicPol[1];
            result[2] = 6.697744D / (double)atno;
            return result;
         default:
            break;
         }
      } else {
         if(symbol.equals("F")) {
            result[0] = (1.0D + 3.0D * (-0.2545D - this.getTotalCharge(atomIdx))) * intrinsicPol[12];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("Cl")) {
            result[0] = (1.0D + 3.0D * (-0.1303D - this.getTotalCharge(atomIdx))) * intrinsicPol[13];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("Br")) {
            result[0] = (1.0D + 3.0D * (-0.0964D - this.getTotalCharge(atomIdx))) * intrinsicPol[14];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("I")) {
            result[0] = (1.0D + 3.0D * (-0.09D - this.getTotalCharge(atomIdx))) * intrinsicPol[15];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }

         if(symbol.equals("P")) {
            result[0] = intrinsicPol[16];
            result[2] = 36.0D / (double)atno;
            return result;
         }
      }

      if(symbol.equals("O")) {
         switch(length) {
         case 1: {
            int intrEN;
            if(this.atomArray[atomIdx].getCharge() == -1) {
               intrEN = 20;
            } else {
               intrEN = 10;
            }

            result[0] = intrinsicPol[intrEN];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }
         case 2: {
            int intrEN;
            if(this.isArA(atomIdx)) {
               intrEN = 11;
            } else {
               intrEN = 9;
            }

            result[0] = intrinsicPol[intrEN];
            result[2] = 4.0D * result[0] * result[0] / (double)atno;
            return result;
         }
         default:
            break;
         }
      } else {
         if(symbol.equals("N")) {
            switch(length) {
            case 1:
               result[0] = intrinsicPol[8];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            case 2:
               result[0] = intrinsicPol[6];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            case 3: {
               int intrEN;
               if(this.isArA(atomIdx)) {
                  intrEN = 7;
               } else if(this.pg.carboxy[atomIdx] != 1300 && this.pg.carboxy[atomIdx] != 100) {
                  intrEN = 5;
               } else {
                  intrEN = 12;
               }

               result[0] = intrinsicPol[intrEN];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            }
            case 4:
               result[0] = 0.2D;
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            default:
               result[0] = intrinsicPol[5];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            }
         }

         if(symbol.equals("S") || symbol.equals("Se")) {
            switch(length) {
            case 1:
               result[0] = intrinsicPol[19];
               result[2] = 4.0D * result[0] * result[0] / (double)atno;
               return result;
            case 2:
               if(this.isArA(atomIdx)) {
                  result[0] = (1.0D + 5.0D * (-0.231D - this.getTotalCharge(atomIdx))) * intrinsicPol[18];
                  result[2] = 4.0D * result[0] * result[0] / (double)atno;
               } else {
                  result[0] = (1.0D + 1.0D * (-0.1968D - this.getTotalCharge(atomIdx))) * intrinsicPol[17];
                  result[2] = 4.0D * result[0] * result[0] / (double)atno;
               }

               return result;
            default:
               break;
            }
         }
      }

      if(result[0] == 0.0D) {
         result[0] = 0.5D * (0.1493D * (double)atno + 0.713D);
      }

      result[2] = 4.0D * result[0] * result[0] / (double)atno;
      return result;
   }

   protected void setCarboxylGroup() {
      this.pg = new PolarGroups(this.mol);
      this.pg.setCanonicTauFlag(this.cantaurFlag);
      this.pg.setGroups();
      this.esterFlag = this.pg.getEsterFlag();
      this.etherFlag = this.pg.getEtherFlag();
      this.ketoFlag = this.pg.getKetoFlag();
      this.cyanoFlag = this.pg.getCyanoFlag();
      this.nitroFlag = this.pg.getNitroFlag();
   }

   private boolean isSemiAraRing(int atomIdx) {
      int semiAromaticRing = this.isSemiAromaticRing(this.getLargestRingIndex(atomIdx));
      return semiAromaticRing != 100 && semiAromaticRing != 200?false:true;
   }

   static boolean isRNO(MolAtom atom) {
      if(atom.getSymbol().equals("N")) {
         int bondCount = atom.getBondCount();

         for(int b = 0; b < bondCount; ++b) {
            if(atom.getBond(b).getType() == 2) {
               return true;
            }
         }
      }

      return false;
   }

   public boolean getNitroFlag() {
      return this.nitroFlag;
   }

   /**
    * Recomputes charges with polCharge on, sums estimates and atomic numbers over heavy atoms and
    * implicit hydrogens, and stores 4 × sum² / atomic-number total, or NaN for a rejected
    * molecule. Example: estimates 1.0, 0.314 and 0.314 with atomic numbers 6, 1 and 1 give 4 ×
    * 1.628² / 8 ≈ 1.325.
    */
   public void calcMolPolarizability() {
      if(this.criticalError) {
         this.molPol = Double.NaN;
      } else {
         double[] atomPol = new double[3];
         double polSum = 0.0D;
         int atnoSum = 0;
         this.molPol = 0.0D;
         this.polCharge = true;
         this.calcCharges();

         for(int atomIdx = 0; atomIdx < this.MOLATOMS + this.IMPLICITH; ++atomIdx) {
            atomPol = this.getAtomPol(atomIdx);
            polSum += atomPol[0];
            atnoSum = (int)((double)atnoSum + atomPol[1]);
         }

         this.polCharge = false;
         this.molPol = 4.0D * polSum * polSum / (double)atnoSum;
      }
   }

   public double getMolPolarizability() {
      return this.molPol;
   }

   /**
    * Main per-atom estimate from a 34-entry table; charge factors apply only while polCharge is
    * set, as calcMolPolarizability does. The fallback here is 0.1493 × atomic number + 0.713,
    * without the halving used by the other two estimators.
    */
   public double[] getAtomPol(int atomIdx) {
      double[] atomPol = new double[]{0.0D, 0.0D, 0.0D};
      if(this.criticalError) {
         return atomPol;
      } else {
         double[] intrinsicPol = new double[]{0.314D, 1.294D, 1.428D, 1.8D, 1.393D, 1.435D, 1.262D, 1.22D, 1.304D, 1.29D, 1.216D, 1.099D, 1.046D, 3.13D, 5.577D, 8.82D, 3.0D, 3.496D, 2.982D, 3.967D, 1.29D, 1.29D, 3.5D, 1.32D, 1.38D, 1.47D, 1.333D, 1.32D, 1.15D, 1.25D, 1.3D, 1.25D, 1.316D, 3.5D};
         String symbol = this.getSymbol(atomIdx);
         int length = this.cHtab[atomIdx].length;
         int intrEN = 0;
         int atno;
         if(atomIdx < this.MOLATOMS) {
            atno = this.atomArray[atomIdx].getAtno();
         } else {
            atno = 1;
         }

         atomPol[1] = (double)atno;
         if(symbol.equals("H")) {
            atomPol[0] = intrinsicPol[0];
            atomPol[2] = 0.394384D / (double)atno;
            return atomPol;
         } else if(symbol.equals("C")) {
            switch(length) {
            case 2:
               // A two-coordinate carbon with carboxy 400 and no aromatic neighbour gets 1.3
               // unless it has a hydrogen neighbour.
               if(this.pg.carboxy[atomIdx] == 400 && !this.isArAConnected(atomIdx)) {
                  if(!this.isHCN(atomIdx)) {
                     atomPol[0] = intrinsicPol[30];
                  } else {
                     atomPol[0] = intrinsicPol[4];
                  }
               } else {
                  atomPol[0] = intrinsicPol[4];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            case 3:
               if(this.isArA(atomIdx)) {
                  if(this.polCharge) {
                     atomPol[0] = (1.0D + 0.05D * (-0.0622D - this.getTotalCharge(atomIdx))) * intrinsicPol[2];
                  } else {
                     atomPol[0] = intrinsicPol[2];
                  }

                  // With three aromatic neighbours the value is 1.8 only when at least two of them
                  // are carbons, else the plain 1.428.
                  if(this.isArA(this.cHtab[atomIdx][0]) && this.isArA(this.cHtab[atomIdx][1]) && this.isArA(this.cHtab[atomIdx][2])) {
                     if(this.isTwoC(atomIdx)) {
                        atomPol[0] = intrinsicPol[3];
                     } else {
                        atomPol[0] = intrinsicPol[2];
                     }
                  }
               } else if(this.isArAConnected(atomIdx) && this.pg.carboxy[atomIdx] == -1) {
                  atomPol[0] = intrinsicPol[25];
               } else if(this.isArAConnected(atomIdx) && this.pg.carboxy[atomIdx] == 200) {
                  atomPol[0] = intrinsicPol[27];
               } else {
                  atomPol[0] = intrinsicPol[2];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            case 4:
               // Hyperconjugating four-coordinate carbons use 1.25 instead of 1.294.
               if(this.hconj[atomIdx] == 1) {
                  atomPol[0] = intrinsicPol[31];
               } else {
                  atomPol[0] = intrinsicPol[1];
               }

               atomPol[2] = 6.697744D / (double)atno;
               return atomPol;
            default:
               break;
            }
         } else {
            if(symbol.equals("F")) {
               if(this.polCharge) {
                  if(this.isArAConnected(atomIdx)) {
                     atomPol[0] = (1.0D + 0.1D * (-0.1656D - this.getTotalCharge(atomIdx))) * intrinsicPol[12];
                  } else {
                     atomPol[0] = (1.0D - 0.05D * (-0.2545D - this.getTotalCharge(atomIdx))) * intrinsicPol[12];
                  }
               } else {
                  atomPol[0] = intrinsicPol[12];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            }

            if(symbol.equals("Cl")) {
               if(this.polCharge) {
                  if(this.isArAConnected(atomIdx)) {
                     // Example: an aromatic-bound Cl at total charge 0 gets (1 + 0.25 × 0.1303) ×
                     // 3.13 ≈ 3.232, and exactly 3.13 at −0.1303.
                     atomPol[0] = (1.0D - 0.25D * (-0.1303D - this.getTotalCharge(atomIdx))) * intrinsicPol[13];
                  } else {
                     atomPol[0] = (1.0D - 0.05D * (-0.1303D - this.getTotalCharge(atomIdx))) * intrinsicPol[13];
                  }
               } else {
                  atomPol[0] = intrinsicPol[13];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            }

            if(symbol.equals("Br")) {
               if(this.polCharge) {
                  if(this.isArAConnected(atomIdx)) {
                     atomPol[0] = (1.0D - 0.25D * (-0.0964D - this.getTotalCharge(atomIdx))) * intrinsicPol[14];
                  } else {
                     atomPol[0] = (1.0D - 0.05D * (-0.0964D - this.getTotalCharge(atomIdx))) * intrinsicPol[14];
                  }
               } else {
                  atomPol[0] = intrinsicPol[14];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            }

            if(symbol.equals("I")) {
               if(this.polCharge) {
                  if(this.isArAConnected(atomIdx)) {
                     atomPol[0] = (1.0D - 0.25D * (-0.09D - this.getTotalCharge(atomIdx))) * intrinsicPol[15];
                  } else {
                     atomPol[0] = (1.0D - 0.05D * (-0.09D - this.getTotalCharge(atomIdx))) * intrinsicPol[15];
                  }
               } else {
                  atomPol[0] = intrinsicPol[15];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            }

            if(symbol.equals("P")) {
               atomPol[0] = intrinsicPol[16];
               atomPol[2] = 36.0D / (double)atno;
               return atomPol;
            }
         }

         if(symbol.equals("O")) {
            switch(length) {
            // Terminal oxygen: 1.216 by default, 1.29 when charged -1, 1.316 for carboxy 1 when
            // its neighbour has two aromatic carbon neighbours, and 1.32 for carboxy 1300 or 100.
            case 1:
               intrEN = 10;
               if(this.atomArray[atomIdx].getCharge() == -1) {
                  intrEN = 20;
               } else if(this.pg.carboxy[atomIdx] == 1) {
                  if(this.isTwoC(this.cHtab[atomIdx][0])) {
                     intrEN = 32;
                  }
               } else if(this.pg.carboxy[atomIdx] == 1300 || this.pg.carboxy[atomIdx] == 100) {
                  intrEN = 23;
               }

               atomPol[0] = intrinsicPol[intrEN];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            // Two-coordinate oxygen: 1.29 by default, 1.099 when aromatic, 1.333 for carboxy 1100,
            // 1.15 for carboxy 300, and 1.25 for carboxy 900 unless isWater holds.
            case 2:
               intrEN = 9;
               if(this.isArA(atomIdx)) {
                  intrEN = 11;
               } else if(this.pg.carboxy[atomIdx] == 1100) {
                  intrEN = 26;
               } else if(this.pg.carboxy[atomIdx] == 300) {
                  intrEN = 28;
               } else if(this.pg.carboxy[atomIdx] == 900 && !this.isWater(atomIdx)) {
                  intrEN = 29;
               }

               atomPol[0] = intrinsicPol[intrEN];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            default:
               break;
            }
         } else if(symbol.equals("N")) {
            switch(length) {
            case 1:
               atomPol[0] = intrinsicPol[8];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            case 2:
               atomPol[0] = intrinsicPol[6];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            // Three-coordinate nitrogen: 1.435 by default; 1.22 when aromatic, for carboxy 1300,
            // 100, 200 or 500, or with a delocalizable carbon or aromatic neighbour; 1.262 as a +1
            // cation; 1.38 with a nitrogen partner.
            case 3:
               intrEN = 5;
               if(this.isArA(atomIdx)) {
                  intrEN = 7;
               } else if(this.pg.carboxy[atomIdx] == 1300 || this.pg.carboxy[atomIdx] == 100) {
                  intrEN = 7;
               } else if(this.pg.carboxy[atomIdx] != 200 && this.pg.carboxy[atomIdx] != 500) {
                  if(this.nbIsDelocAble(atomIdx)) {
                     intrEN = 7;
                  } else if(this.isArAConnected(atomIdx)) {
                     intrEN = 7;
                  } else if(this.atomArray[atomIdx].getCharge() == 1) {
                     intrEN = 6;
                  } else if(this.aza[atomIdx] != -1) {
                     intrEN = 24;
                  }
               } else {
                  intrEN = 7;
               }

               atomPol[0] = intrinsicPol[intrEN];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            case 4:
               atomPol[0] = 1.2D;
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            default:
               atomPol[0] = intrinsicPol[5];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            }
         } else if(symbol.equals("S") || symbol.equals("Se")) {
            switch(length) {
            case 1:
               if(this.polCharge) {
                  atomPol[0] = (1.0D - 0.05D * (-0.17D - this.getTotalCharge(atomIdx))) * intrinsicPol[19];
               } else {
                  atomPol[0] = intrinsicPol[19];
               }

               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            case 2:
               if(this.isArA(atomIdx)) {
                  if(this.polCharge) {
                     atomPol[0] = (1.0D - 0.05D * (-0.231D - this.getTotalCharge(atomIdx))) * intrinsicPol[18];
                  } else {
                     atomPol[0] = intrinsicPol[18];
                  }

                  atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               } else {
                  if(this.polCharge) {
                     if(this.isArAConnected(atomIdx)) {
                        atomPol[0] = (1.0D - 0.05D * (-0.131D - this.getTotalCharge(atomIdx))) * intrinsicPol[17];
                     } else {
                        atomPol[0] = (1.0D - 0.05D * (-0.1968D - this.getTotalCharge(atomIdx))) * intrinsicPol[17];
                     }
                  } else {
                     atomPol[0] = intrinsicPol[17];
                  }

                  atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               }

               return atomPol;
            case 3:
            case 4:
               atomPol[0] = intrinsicPol[33];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            default:
               atomPol[0] = intrinsicPol[17];
               atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
               return atomPol;
            }
         }

         if(atomPol[0] == 0.0D) {
            atomPol[0] = 0.1493D * (double)atno + 0.713D;
         }

         atomPol[2] = 4.0D * atomPol[0] * atomPol[0] / (double)atno;
         return atomPol;
      }
   }

   /**
    * True when any neighbour is a hydrogen, implicit or explicit.
    */
   private boolean isHCN(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb >= this.MOLATOMS) {
            return true;
         }

         if(this.getSymbol(nb).equals("H")) {
            return true;
         }
      }

      return false;
   }

   /**
    * True when every heavy neighbour is hydrogen, including the case of no heavy neighbours.
    */
   private boolean isWater(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && !this.getSymbol(nb).equals("H")) {
            return false;
         }
      }

      return true;
   }

   /**
    * True when a heavy neighbour is a delocalizable carbon.
    */
   private boolean nbIsDelocAble(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.delocAble[nb] == 1 && this.getSymbol(nb).equals("C")) {
            return true;
         }
      }

      return false;
   }

   public void setChargePolEffect(boolean polCharge) {
      this.polCharge = polCharge;
   }

   private boolean isArAConnected(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.isArA(nb)) {
            return true;
         }
      }

      return false;
   }

   /**
    * True with at least two aromatic carbon neighbours.
    */
   private boolean isTwoC(int atomIdx) {
      int carbonAraCount = 0;

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && this.getSymbol(nb).equals("C") && this.isArA(nb)) {
            ++carbonAraCount;
         }
      }

      if(carbonAraCount >= 2) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True for: C or Si with charge ±1 and three neighbours, or neutral with three and a double
    * bond; neutral O or S with two; neutral N with three unless it has a double bond, though three
    * aromatic bonds still pass; neutral radical N with two; neutral N with four and three aromatic
    * bonds, or two plus an implicit hydrogen; non-radical N anion with two; N cation with a double
    * bond; neutral Se or Te with two, or four with three or four aromatic bonds; neutral B with
    * three; neutral As with four; P with five.
    */
   private boolean isSingleBondedAraAtom(int atomIdx) {
      int atno = this.atomArray[atomIdx].getAtno();
      int charge = this.atomArray[atomIdx].getCharge();
      int length = this.cHtab[atomIdx].length;
      if(atno != 6 && atno != 14) {
         if(atno == 16) {
            if(charge == 0 && length == 2) {
               if(this.getAraNbCount(atomIdx) == 2) {
                  return true;
               }

               return true;
            }
         } else if(atno == 8) {
            if(charge == 0 && length == 2) {
               if(this.getAraNbCount(atomIdx) == 2) {
                  return true;
               }

               return true;
            }
         } else if(atno == 7) {
            if(charge == 0) {
               if(length == 3) {
                  if(this.getAraNbCount(atomIdx) == 3) {
                     return true;
                  }

                  if(!this.isArAOxideLike(atomIdx)) {
                     return true;
                  }
               } else if(length == 2) {
                  if(this.isRadical(atomIdx)) {
                     return true;
                  }
               } else if(length == 4) {
                  int araNbCount = this.getAraNbCount(atomIdx);
                  if(araNbCount == 3) {
                     return true;
                  }

                  if(araNbCount == 2 && this.isImpHGiven(atomIdx)) {
                     return true;
                  }
               }
            } else if(charge == -1) {
               if(length == 2 && !this.isRadical(atomIdx)) {
                  return true;
               }
            } else if(charge == 1 && this.isArAOxideLike(atomIdx)) {
               return true;
            }
         } else if(atno != 34 && atno != 52) {
            if(atno == 5) {
               if(charge == 0 && length == 3) {
                  if(this.getAraNbCount(atomIdx) == 3) {
                     return true;
                  }

                  return true;
               }
            } else if(atno == 33) {
               if(charge == 0 && length == 4) {
                  if(this.getAraNbCount(atomIdx) == 3) {
                     return true;
                  }

                  return true;
               }
            } else if(atno == 15 && length == 5) {
               return true;
            }
         } else if(charge == 0) {
            if(length == 2) {
               if(this.getAraNbCount(atomIdx) == 2) {
                  return true;
               }

               return true;
            }

            if(length == 4) {
               int araNbCount = this.getAraNbCount(atomIdx);
               if(araNbCount == 3) {
                  return true;
               }

               if(araNbCount == 4) {
                  return true;
               }
            }
         }
      } else if(charge == -1) {
         if(length == 3) {
            if(this.getAraNbCount(atomIdx) == 3) {
               return true;
            }

            return true;
         }
      } else if(charge == 1) {
         if(length == 3) {
            if(this.getAraNbCount(atomIdx) == 3) {
               return true;
            }

            return true;
         }
      } else if(charge == 0 && length == 3 && this.isArAOxideLike(atomIdx)) {
         if(this.getAraNbCount(atomIdx) == 2) {
            return true;
         }

         return true;
      }

      return false;
   }

   /**
    * Counts aromatic neighbours joined by type-4 bonds; implicit hydrogens never count.
    */
   private int getAraNbCount(int atomIdx) {
      int araCount = 0;

      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(this.isArA(nb) && this.mol.getBond(this.bHtab[atomIdx][nb]).getType() == 4) {
            ++araCount;
         }
      }

      return araCount;
   }

   /**
    * True when a heavy neighbour is joined by a double bond (type 2).
    */
   private boolean isArAOxideLike(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         int nb = this.cHtab[atomIdx][k];
         if(nb < this.MOLATOMS && !this.isAromaticBond(nb, atomIdx) && this.mol.getBond(this.bHtab[atomIdx][nb]).getType() == 2) {
            return true;
         }
      }

      return false;
   }

   private boolean isRadical(int atomIdx) {
      if(this.atomArray[atomIdx].getRadical() != 0) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * True when any neighbour index stands for an implicit hydrogen.
    */
   private boolean isImpHGiven(int atomIdx) {
      for(int k = 0; k < this.cHtab[atomIdx].length; ++k) {
         if(this.cHtab[atomIdx][k] >= this.MOLATOMS) {
            return true;
         }
      }

      return false;
   }

   /**
    * True for a type-4 bond; an index outside the table gives false.
    */
   private boolean isAromaticBond(int atomIdx, int nb) {
      try {
         return this.mol.getBond(this.bHtab[atomIdx][nb]).getType() != 4?false:true;
      } catch (ArrayIndexOutOfBoundsException e) {
         return false;
      }
   }
}
