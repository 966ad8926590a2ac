/*
 * Builds a molecular-mechanics energy model for one molecule and evaluates its energy and
 * coordinate gradient for an optimizer. init derives the bond topology and creates the terms in a
 * fixed order. Bond terms come from the bond table and angle terms from pairs of bonds at an atom.
 * Dihedral terms come from angle pairs that share a bond, and inversion terms from three-connected
 * centers. Non-bonded pairs go to one reusable long-range term, and a subclass supplies every
 * energy formula through the abstract factory methods. All terms read the shared flat arrays crd
 * and gradient, indexed as atom*3+axis, and add to totalEnergy; each evaluation flushes cached
 * geometry and then runs the terms in list order, so bond vectors exist before angles, dihedrals
 * and inversions reuse them.
 */
package beldetia.marvin.modelling.mm;

import beldetia.calculations.TopologyAnalyser;
import beldetia.core.util.BondTable;
import beldetia.marvin.modelling.linalg.V;
import beldetia.marvin.modelling.struc.MolGeom;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.marvin.modelling.util.U;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;
import beldetia.util.ShortestPath;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Vector;

/**
 * One instance holds mutable arrays shared by all its inner terms, so it serves a single molecule
 * at a time; init must run before any energy, gradient or variable call, because it allocates crd,
 * gradient and the term list.
 */
public abstract class CXNForceField implements ForceField {

	public void showSteps() {
	}

	/**
	 * Called first by setVariables; it does nothing here, so an override runs before every
	 * coordinate update.
	 */
	public void updateCoords() {
	}
	
    public double getAngleScaleAtDihedralsLimit() {
        return angleScaleAtDihedralsLimit;
    }
    


	/**
	 * Added to zero-based atom indices in the inner terms' toString output, so printed labels
	 * start at 1.
	 */
	private static final int ATOM_LABEL_SHIFT = 1;
	/**
	 * Bit positions in the set passed to disableEnergyComponent; within this class only
	 * DISABLE_VDW is read, in calc and toString, where a set bit skips every long-range pair.
	 */
	public static final int DISABLE_BOND = 0;
	public static final int DISABLE_ANGLE = 1;
	public static final int DISABLE_DIHEDRAL = 2;
	public static final int DISABLE_INVERSION = 3;
	public static final int DISABLE_VDW = 4;
	/**
	 * One FFAtom per molecule atom, indexed by atom number and filled by calcAtoms through
	 * createFFAtom.
	 */
	protected FFAtom[] atoms;
	/**
	 * Terms in evaluation order: bonds, then angles, then dihedrals and inversions, then any
	 * position restraints added later; the order matters because angles read unit vectors that the
	 * bonds fill earlier in the same pass.
	 */
	public Vector ffComp;
	/**
	 * A single long-range term reused for every pair in atomPairsForLongRange; calc and toString
	 * rebind its two atoms before each pair is evaluated.
	 */
	public FFVector vdw;
	protected Molecule mol;
	/**
	 * Flat x, y, z triples, so atom i occupies indices 3i to 3i+2; setVariables may replace this
	 * array with the caller's array.
	 */
	protected double[] crd;
	/**
	 * Analytic derivatives of totalEnergy in the same layout as crd; calc zeroes it when
	 * derivatives are wanted, and the terms only add to it through FFAtom.addD.
	 */
	protected double[] gradient;
	/**
	 * gradient times SCALE_FOR_OPTIMIZER, rebuilt lazily by getFunctionGradient.
	 */
	protected double[] gradientScaled;
	protected int[][] ctab=null;
	protected BondTable btab=null;
	/**
	 * Running sum that every term's calcFF adds to; reset at the start of calc.
	 */
	protected double totalEnergy=0;

	/**
	 * While false, calc returns without work. FFAtom.setCoordinate does not set it, which is why
	 * getNumericDerivates sets it after each coordinate move.
	 */
	private boolean coordinatesChanged=true;
	/**
	 * Only stored and returned by its accessors in this class.
	 */
	protected double cutOffForVDW=1.4;
	/**
	 * Multiplies both the energy and the gradient handed to the optimizer, so the two stay
	 * consistent; totalEnergy and gradient keep the unscaled values.
	 */
	protected double SCALE_FOR_OPTIMIZER=0.0015936001019904065;
	/**
	 * When true, calculateAtomTypes works on an aromatized clone instead of the caller's molecule.
	 */
	private boolean aromatize=false;


    /**
     * setupRings keeps only rings with fewer atoms than this, so larger rings never exclude a
     * long-range pair.
     */
    int ringsizeToExcludeFromVDW=7;
    /**
     * A pair whose shortest path has more entries than this is always kept; a shorter path drops
     * the pair only when every bond on it is aromatic.
     */
    int AROMATIC_PATH_TO_EXCLUDE=8;
    

	/**
	 * For each atom, the indices of the small rings containing it; built by setupRings and null
	 * when rings are not used or none were found.
	 */
	private int[][] ringsOfAtoms;
	/**
	 * For each ring, the indices of the other small rings that share at least one atom with it.
	 */
	private int[][] ringCtab;
	
	/** bond indices of each atom of the molecule */
	protected int[][] bondsOfAtom;
	/**
	 * When true, getForceFieldGradient compares the analytic gradient with a numerical one on
	 * every call, costing two energy evaluations per coordinate.
	 */
	private boolean wishCheckGradient=false;
	/**
	 * When false, calc neither zeroes the gradient nor lets terms add to it, and
	 * getForceFieldGradient throws.
	 */
	protected boolean wishDerivates=true;
	/**
	 * bit decides, that the mandatory calculation of corresponding term should happen or should not
	 */
	protected BitSet whatToCalc;

	/**
	 * Accepted non-bonded pairs stored as {a, b} with a < b; only the first atomPairCount rows are
	 * filled and read.
	 */
	int [][] atomPairsForLongRange;
	int atomPairCount=0;
	
	
	/**
	 * May be null; when set, isTuneEnabled is called with code 1 when scale returns zero, and with
	 * codes 2 and 3 to decide whether dihedral and inversion damping apply.
	 */
	protected MMDiagnosticObserver  diagnosticObserver=null;
    /**
     * Tells getFunctionGradient whether gradientScaled already matches gradient; calc clears it
     * whenever it rebuilds the gradient.
     */
    private boolean gradientIsScaled = false;

	/** 150 degrees in radians */
	private double angleScaleAtDihedralsLimit=2.6179938779914944;
	/**
	 * Limit in radians for damping inversion terms through their first angle, used like the
	 * dihedral limit in FFAngle.scaleForAngle.
	 */
	private double angleScaleAtInversionLimit=2.6179938779914944;

	/**
	 * Created only in init and only when vdwTopologySpeedUp is set then; isAcceptableVdw reads it
	 * only under that flag.
	 */
	protected ShortestPath sp = null;
	
	/**
	 * The optimizer's variable vector: with free atoms, a compact array addressed through index;
	 * otherwise the very same array as crd, and gradOpt the same as gradientScaled.
	 */
	double[] varOpt;
	double[] gradOpt;
	/**
	 * index[k] is the crd position of optimizer variable k, and it is null when all atoms are
	 * free; for example freeAtoms {2} gives {6, 7, 8}.
	 */
	private int[] index;
	/**
	 * These flags take effect only if set before init, because init builds the shortest-path data
	 * and rings only when they are true at that moment.
	 */
	boolean vdwTopologySpeedUp=false;
	boolean useRingsAtSpeedup=false;
	/**
	 * Scratch buffer, one slot per atom, that ShortestPath.getPath fills in isAcceptableVdw.
	 */
	protected int[]path;
	private boolean isInit=false;
    private SimpleCanceller canceller=null;
	/**
	 * Set when U.isDoubleOK rejects coordinates, energy or gradient; nothing in this class resets
	 * it except clearForceFieldCorrupted.
	 */
	private boolean forceFieldCorrupted=false;
	
	public boolean isAromatize() {
		return aromatize;
	}

	/**
	 * Must be set before init or calculateAtomTypes to have any effect.
	 */
	public void setAromatize(boolean aromatize) {
		this.aromatize = aromatize;
	}



	@Override
	public void setAngleScaleAtDihedralsLimit(double angleScaleAtDihedralsLimit) {
		this.angleScaleAtDihedralsLimit = angleScaleAtDihedralsLimit;
	}

	public double getAngleScaleAtInverionLimit() {
		return angleScaleAtInversionLimit;
	}


	@Override
	public void setAngleScaleAtInversionLimit(double angleScaleAtInversionLimit) {
		this.angleScaleAtInversionLimit = angleScaleAtInversionLimit;
	}



	/**
	 * The observer may be null; every use checks for that.
	 */
	public CXNForceField(MMDiagnosticObserver diagnosticObserver){
		this.diagnosticObserver=diagnosticObserver;
	}
    
	
    @Override
    public abstract double getEqulibriumBondLength(int atomSeqA, int atomSeqB);

	/**
	 * With aromatize on, the caller's molecule stays unchanged and all later work, including
	 * getMoleculeWithLastUsedCoordinates, uses the aromatized clone.
	 */
	public void calculateAtomTypes(Molecule mol){
		if (aromatize){
			this.mol=(Molecule) mol.clone();
			this.mol.aromatize();
		}else{
			this.mol=mol;
		}
		// ctab and btab come from the working molecule, and calcBondsOfAtom reads btab, so these
		// assignments must come first.
		ctab=this.mol.getCtab();
		btab=this.mol.getBondTable();
		calcBondsOfAtom();
        calcAtoms();		
	}
	
    @Override
    public boolean isInit(){
    	return isInit;
    }
    
	// *******************************************************************************
	// init
	// *******************************************************************************
    @Override
    public boolean init(Molecule mol){
    	this.init(mol, null);
    	return true;
    }
	/**
	 * freeAtoms, when not null, lists the atom numbers the optimizer may move; every other atom
	 * keeps its coordinates in crd. Every call rebuilds all terms and pair lists from scratch.
	 */
	public void init(Molecule mol, int[] freeAtoms){
		isInit=true;
		calculateAtomTypes(mol);
		// Shortest paths are computed on the working molecule, before the pair loop calls
		// isAcceptableVdw.
		if (vdwTopologySpeedUp){
			sp=new ShortestPath();
			sp.calculate(this.mol);
		}
		if (vdwTopologySpeedUp && useRingsAtSpeedup){
			this.setupRings();
		}
		ffComp=new Vector();
		crd=new double[this.mol.getAtomCount()*3];
		gradient=new double[this.mol.getAtomCount()*3];
		
		gradientScaled=new double[this.mol.getAtomCount()*3];
		// Starting coordinates are copied from the working molecule into crd.
		int pos=0;
		for (int i=0;i<this.mol.getAtomCount();i++){
			crd[pos++] = this.mol.getAtom(i).getX();
			crd[pos++] = this.mol.getAtom(i).getY();
			crd[pos++] = this.mol.getAtom(i).getZ();
		}
		
		// Each free atom contributes three consecutive optimizer variables, mapped to its x, y and
		// z slots in crd.
		if (freeAtoms != null) {
			varOpt = new double[freeAtoms.length * 3];			
			gradOpt = new double[freeAtoms.length * 3];
			index = new int[freeAtoms.length * 3];
			pos=0;
			for (int i = 0; i < freeAtoms.length; i++) {
				index[pos++] = freeAtoms[i] * 3;
				index[pos++] = freeAtoms[i] * 3 + 1;
				index[pos++] = freeAtoms[i] * 3 + 2;
			}
		} else {
			// With all atoms free, the optimizer arrays are the internal arrays themselves, so no
			// copying is needed between them.
			varOpt = crd;
			gradOpt = gradientScaled;
		}
		
		try{
			FFAngle ffAngle;
			// Bond terms are stored here as they are created; ind_angle counts how many are stored
			// so far.
			FFBond[] ffBond = new FFBond[this.mol.getBondCount()];
			int i, j, k, ind_angle;
			ind_angle=0;
			int bondSeqInMol=0;
			int a,b,size2;

		path=new int[this.mol.getAtomCount()];
		// Sized for n*n rows, while the loop below stores at most n(n-1)/2 pairs.
		atomPairsForLongRange=new int[this.mol.getAtomCount()*this.mol.getAtomCount()][2];
		atomPairCount=0;
		// Each unordered pair a < b is visited once: bonded pairs become bond terms, created in
		// ascending (a, b) order, and non-bonded pairs join the long-range list if isAcceptableVdw
		// accepts them, so no bonded pair is ever in that list.
		for (a=0;a<this.mol.getAtomCount()-1;a++){
			  for(b=a+1; b<this.mol.getAtomCount();b++){
			     if(btab.getBondIndex(a, b)>-1){
					bondSeqInMol=btab.getBondIndex(a, b);
					ffBond[ind_angle++]=createFFBond(atoms[a], atoms[b], this.mol.getBond(bondSeqInMol).getType(), bondSeqInMol);
					ffComp.add(ffBond[ind_angle-1]);
			     } else if (isAcceptableVdw(a,b)){ 
			    		atomPairsForLongRange[atomPairCount][0]=a;
			    		atomPairsForLongRange[atomPairCount++][1]=b;
			     }
			  }
			}
			// The long-range term is created only after the pair list exists.
			vdw=createFFLongRange();
			final FFBond[] f = ffBond;
			// f refers to the same array, so after this sort it is ordered by bondSeqInMol; the
			// angle loop indexes f with bond indices from bondsOfAtom, which matches when the
			// molecule's bond indices run from 0 to bondCount-1.
			Arrays.sort(ffBond,new Comparator<FFBond> (){
    			@Override
    			public int compare(FFBond ffb1, FFBond ffb2){
    				return ffb1.getBondSeqInMol()-ffb2.getBondSeqInMol();
    			}
    		});
			int firstNewAngleIndex=ffComp.size();
			// Every unordered pair of bonds at an atom with two or more bonds goes to
			// createFFAngle; an atom with k bonds yields up to k(k-1)/2 angles, for example 3 for
			// a three-bonded atom, and a null result adds nothing.
			for (i=0; i<bondsOfAtom.length; i++){
				  size2=bondsOfAtom[i].length;
				  if(size2>1){
					  for(j=0; j<size2-1; j++){
						  for (k=j+1; k<size2; k++){
							if ((ffAngle=createFFAngle(f[bondsOfAtom[i][j]],f[bondsOfAtom[i][k]]))!=null){
								ffComp.add(ffAngle);
							}
						  }
					  }
				  }
			}
			// Angles occupy positions firstNewAngleIndex to lastNewAngle-1; dihedrals and
			// inversions are appended after them, so this inner scan never sees its own additions.
			int lastNewAngle=ffComp.size();
			int bondSeqInA1a2;
			int bondSeqInA2a3;
			FFDihedral tmpDihedral;
			FFInversion tmpInversion;
			// Each angle is compared with every later angle, so each pair of angles is examined
			// once.
			for (int ii1=firstNewAngleIndex;ii1<lastNewAngle-1;ii1++){
					FFAngle angle1=(FFAngle)ffComp.get(ii1);
					int atomDihedralCenter=angle1.getA2().getID();
					bondSeqInA1a2=angle1.getB1().getBondSeqInMol();
					bondSeqInA2a3=angle1.getB2().getBondSeqInMol();
					FFAngle angle2=null,angle3=null;
					boolean inversionFound=false;
					for (int ii2=ii1+1;ii2<lastNewAngle;ii2++){
						FFAngle tmpFFAngle=(FFAngle)ffComp.get(ii2)	;
						if (atomDihedralCenter==tmpFFAngle.getA2().getID()){
							// Only centers with exactly three neighbours are considered, where
							// angle1 and the two later angles on the same center make up all three
							// angles there.
							if (ctab[atomDihedralCenter].length==3){
								if (angle2==null){
									angle2=tmpFFAngle;
								} else if (angle3==null){
									angle3=tmpFFAngle;
									inversionFound=true;
								} else {
									// more than two further angles on the same center atom
									inversionFound=false;
								}
							}
						}else{
							// Angles on different centers that share a bond form a chain of four
							// atoms around that bond, which is offered to createFFDihedral.
							int b1a1=tmpFFAngle.getB1().getBondSeqInMol();
							int b1a2=tmpFFAngle.getB2().getBondSeqInMol();
							if ((bondSeqInA1a2==b1a1)||(bondSeqInA1a2==b1a2)||(bondSeqInA2a3==b1a1)||(bondSeqInA2a3==b1a2)){
								if ((tmpDihedral=createFFDihedral(angle1, tmpFFAngle))!=null){
									ffComp.add(tmpDihedral);
								}
							}
						}
					}
					// Only the first of the three angles at a center finds two later partners, so
					// each center gets one set. The three inversion terms each put a different
					// angle first, and therefore a different neighbour out of the plane of that
					// first angle.
					if (inversionFound){
						if ((tmpInversion=createFFInversion(angle1, angle2, angle3))!=null){
							ffComp.add(tmpInversion);
							ffComp.add(createFFInversion(angle2, angle1, angle3));
							ffComp.add(createFFInversion(angle3, angle2, angle1));
						}
					}
				}
			// Runs only after every dihedral exists, so each central bond's dihedralCount is final
			// when calcFactorForDihedral sees it; inversions in this range fail the cast, and the
			// empty catch skips them.
			for(i=lastNewAngle; i<ffComp.size(); i++)
				
				try{
					this.calcFactorForDihedral((FFDihedral)ffComp.elementAt(i));
				}
				catch(ClassCastException e){}
		}catch(FFComponentException e){System.err.println(e.getMessage());}
	
	}
	
	/**
	 * Counts neighbours of atom atno whose atomic number equals at; for example a carbon bonded to
	 * two oxygens and one hydrogen gives neighAt(c, 8) = 2.
	 */
	protected int neighAt(int atno, int at){
		int neigh=0;
		for(int i=0; i<ctab[atno].length; i++){
			if(mol.getAtom(ctab[atno][i]).getAtno()==at){
				neigh++;
			}
		}
		return neigh;
	}

	/**
	 * Smooth switch from 1 to 0 as R goes from 0 to Roff, built from cubic pieces that join at
	 * Roff/4 and 3Roff/4. Negative R gives 1, and R at or beyond Roff gives 0. Worked values: R =
	 * Roff/4 gives 11/12 from both neighbouring pieces, R = Roff/2 gives 2/3 - 2 + 1 + 5/6 = 0.5,
	 * and R = Roff gives -16/3 + 16 - 16 + 16/3 = 0.
	 */
	protected double scale(double R, double Roff){
		double rmstmp=0.0;
		double ww;
		if(R<0){
			return 1;
		}else{
			ww=(16/(3*Roff*Roff*Roff))*R*R*R;
			if(R >= 0 && R < Roff/4){
				rmstmp = 1-ww;
			}else if(R >= (Roff/4) && R < 0.75*Roff){
				rmstmp = ww - (8/(Roff*Roff))*R*R +(2/Roff)*R+5/6.0;
			}else if(R >= 0.75*Roff && R < Roff){
					rmstmp = -ww +(16/(Roff*Roff))*R*R -(16/Roff)*R +(16/3.0);
			}else{
					rmstmp = 0.0;
			}
		}
		// Rounding near Roff can leave the cubic slightly below zero; the result is clamped to 0,
		// with a note printed only below -1e-12.
		if (rmstmp<0){
			if (rmstmp<-1e-12){
				System.err.println("[INFO] scale < 0 scale=");
			}
			rmstmp=0;
		}
		// Tells the observer that damping has removed a term entirely; the returned value is not
		// used here.
		if (rmstmp==0 && diagnosticObserver!=null){
			diagnosticObserver.isTuneEnabled(1);
		}
		return rmstmp;
	}
	
	/**
	 * Derivative of scale with respect to R, piece by piece. In the first piece, d/dR of 1 -
	 * 16R³/(3Roff³) is -16R²/Roff³ = -ww; in the middle piece ww*Roff/R equals 16R/Roff², so the
	 * expression is ww - 16R/Roff² + 2/Roff. The result is 0 for negative R and at or beyond Roff.
	 */
	protected static double scaleGrad(double R, double Roff){
		double ww;
		double grad;
		grad=0;
		ww=(16/(Roff*Roff*Roff))*R*R;
		if(R<0){
			grad=0.0;
		}else if(R >= 0 && R < Roff/4){
			grad=-ww;
		}else if(R >= (Roff/4) && R < 0.75*Roff){
			grad = ww	- ww*Roff/R + 2/Roff;
		}else if(R >= 0.75*Roff && R < Roff){
			grad= -ww	+ 2*ww*Roff/R- (16/Roff);
		}
		// Clamped to at most zero because scale never increases with R.
		if (grad>0) grad=0;
		 return grad;
	}
	
	/**
	 * Gives the hybridization value of an atom
	 */	
	protected int getHybr(int atnum){
		// bond types: 2 double, 3 triple, 4 aromatic
		int[] BoA = bondsOfAtom[atnum];
		// An atom with exactly two bonds, both double, gives 1.
		if(BoA.length==2){
			if(mol.getBond(BoA[0]).getType()==2 && mol.getBond(BoA[1]).getType()==2){
				return 1;
			}
		}
		int i;
		// Bonds are checked in bondsOfAtom order, and the first triple, double or aromatic bond
		// decides: triple gives 1, double 2, aromatic 4. Later bonds are not examined, and an atom
		// with only single bonds gets 3.
		for(i=0; i<BoA.length; i++){
			if (mol.getBond(BoA[i]).getType()==3){
				return 1;
			} else if(mol.getBond(BoA[i]).getType()==2 || mol.getBond(BoA[i]).getType()==4){
				return mol.getBond(BoA[i]).getType();
			}
		}
		return 3;
	}
	
	
	/**
	 * Raises x to the integer power n. 
	 */	
	protected static double intPow(double x, int n){
		int i;
		int absN=(n<0) ? -n:n;
		double num=1.0;
		for(i=0; i<absN; i++){
			num *= x;
		}
		return ((n<0) ? 1/num : num);
	}

	/**
	 * Fill the bondsOfAtom field
	 */
	protected void calcBondsOfAtom(){
		int i,j,k,pos;
		bondsOfAtom=new int[mol.getAtomCount()][];		
		for(i=0; i<btab.getAtomCount(); i++){
			k=0;
			for(j=0; j<btab.getAtomCount(); j++){
				if (btab.getBondIndex(i,j)>-1){
					k++;
				}
			}
			bondsOfAtom[i]=new int[k];
			pos=0;
			for(j=0; j<btab.getAtomCount(); j++){
				if (btab.getBondIndex(i,j)>-1){
					int bondSeqInMol=btab.getBondIndex(i, j);						
					bondsOfAtom[i][pos++]=bondSeqInMol;						
				}
			}
		}
	}

    /**
     * Only rings smaller than ringsizeToExcludeFromVDW enter atom membership. If TopologyAnalyser
     * reports no rings, ringsOfAtoms stays null and isAcceptableVdw skips its ring test.
     */
    private void setupRings(){
  	   
   	   TopologyAnalyser topologyAnalyser=new TopologyAnalyser();
   	   	topologyAnalyser.setMolecule(mol);
   	   	int[][] ringcotains=topologyAnalyser.rings();
    	   if(ringcotains==null) return;
    	   ringsOfAtoms=new int[mol.getAtomCount()][];
    	   int[] ringOfAtomCount=new int[mol.getAtomCount()];
    	   int r;
    	   int a;
    	   int b;
    	   
    	   // First pass counts, for each atom, how many small rings contain it.
    	   for(r=0;r<ringcotains.length;r++)
    		   if(ringcotains[r].length<ringsizeToExcludeFromVDW)
	            	   for(a=0;a<ringcotains[r].length;a++){
	            		    ringOfAtomCount[ringcotains[r][a]]++;   
	               }
	       // Rows are allocated from the counts, and the counters are reset to serve as fill
	       // positions in the next pass.
	       for(a=0;a<ringsOfAtoms.length;a++){
	    	   ringsOfAtoms[a]=new int[ringOfAtomCount[a]]; 
	   		   ringOfAtomCount[a]=0;
	   }
       // Second pass writes each small ring's index into the rows of its atoms.
       for(r=0;r<ringcotains.length;r++)
            if(ringcotains[r].length<ringsizeToExcludeFromVDW)
        	   for(a=0;a<ringcotains[r].length;a++){
               	ringsOfAtoms[ringcotains[r][a]][ringOfAtomCount[ringcotains[r][a]]++] = r; 
               }
       for(a=0;a<ringOfAtomCount.length;a++)
        	ringOfAtomCount[a]=0;
       ringCtab=new int[ringcotains.length][];
       int count=0;
       BitSet ringBondsHelp=new BitSet();
       // For ring r, every small ring holding any of r's atoms is collected and r itself is
       // cleared; for example two fused rings sharing an edge each list the other.
       for(r=0;r<ringcotains.length;r++){
    	   ringBondsHelp.clear();
    	   for(a=0;a<ringcotains[r].length;a++)
    		   for(b=0;b<ringsOfAtoms[ringcotains[r][a]].length;b++)
    			   ringBondsHelp.set(ringsOfAtoms[ringcotains[r][a]][b],true);
    	   ringBondsHelp.set(r, false);
    	   ringCtab[r]=new int[ringBondsHelp.cardinality()];
    	   count=0;
    	   for(b=0;b<ringBondsHelp.length();b++)
    		   if(ringBondsHelp.get(b)) ringCtab[r][count++]=b;
       }         
    }

	private void markBond(int i, int j) {
	}

	/**
	 * is acceptable vdw pair.
	 * @param a1
	 * @param a2
	 * @return the boolean
	 */
	protected boolean isAcceptableVdw(int a1,int a2) {
		// Without vdwTopologySpeedUp every non-bonded pair is accepted.
		if (vdwTopologySpeedUp ) {
			if (!useRingsAtSpeedup){
				// pathLength is treated as the number of atoms written to path, and the loop
				// checks the bond between each pair of consecutive entries. A pair joined only
				// through aromatic bonds within AROMATIC_PATH_TO_EXCLUDE entries is rejected, and
				// one non-aromatic bond on the path keeps it.
				int pathLength = sp.getPath(a1, a2, path);
				if (pathLength >AROMATIC_PATH_TO_EXCLUDE) {
					return true;
				} else {
					for (int i = 0; i < pathLength - 1; i++) {
						int pathBond = btab.getBondIndex(path[i], path[i + 1]);
						// 4: aromatic bond
						if (mol.getBond(pathBond).getType() != 4) {
							return true;
						}
					}
					markBond(a1, a2);
					return false;
				}
			} else if (useRingsAtSpeedup && ringsOfAtoms!=null){
				if (!acceptVDWTop(a1,a2)){
					markBond(a1,a2);
					return false;
				}
				for(int i=0;i<ctab[a1].length;i++)
					if (!acceptVDWTop(ctab[a1][i],a2)){					
						markBond(a1,a2);
						return false;
					}
				for(int i=0;i<ctab[a2].length;i++)
					if (!acceptVDWTop(ctab[a2][i],a1)){
						markBond(a1,a2);
						return false;
					}
				for(int i=0;i<ctab[a1].length;i++)
					for(int j=0;j<ctab[a2].length;j++)
					if (!acceptVDWTop(ctab[a1][i],ctab[a2][j])){
						markBond(a1,a2);
						return false;
				}
			}
		}
		return true;
	}
	/**
	 * False when a ring of a1 equals a ring of a2 or lists it in ringCtab; an atom in no small
	 * ring always passes.
	 */
	private boolean acceptVDWTop(int a1, int a2) {
		for(int i=0;i<ringsOfAtoms[a1].length;i++)
			for(int j=0;j<ringsOfAtoms[a2].length;j++){
				  if (ringsOfAtoms[a1][i]==ringsOfAtoms[a2][j]) 
				        return false;
				  for(int k=0;k<ringCtab[ringsOfAtoms[a1][i]].length;k++)
					   if(ringCtab[ringsOfAtoms[a1][i]][k]==ringsOfAtoms[a2][j]) return false;
			}
		return true;
	}



    protected abstract FFAtom createFFAtom(int ID);

    /**
     * bondSEQInMol is the bond's index in the molecule; init later sorts bonds by it.
     */
    protected abstract FFBond createFFBond(FFAtom f1, FFAtom f2, int type,int bondSEQInMol);
    
	/**
	 * Generates an Angle between two given bonds. 
	 */	
    protected abstract FFAngle createFFAngle(FFBond f1, FFBond f2) 
    throws FFComponentException;
    
    /**
     * May return null to skip a dihedral; init adds only non-null results.
     */
    protected abstract FFDihedral createFFDihedral(FFAngle f1, FFAngle f2) throws FFComponentException;


	/**
	 * init calls this for each dihedral once all dihedrals exist.
	 */
	protected abstract void calcFactorForDihedral(FFDihedral diheadral);

	/**
	 * Called once by init, after the long-range pair list is complete.
	 */
	protected abstract FFVector createFFLongRange();

	/**
	 * init checks only the first of the three calls per center for null; a null there skips the
	 * whole set.
	 */
	protected abstract FFInversion createFFInversion(FFAngle f1, FFAngle f2, FFAngle f3) throws FFComponentException;	

	/**
	 * atoms[i] stands for atom i of the working molecule.
	 */
	protected void calcAtoms() {
	      int i;
	      atoms = new FFAtom[mol.getAtomCount()];
	      for(i=0; i<mol.getAtomCount(); i++) {
               atoms[i]=createFFAtom(i);
	      }
	}
	
	/**
	 * For unit vectors the dot product is the cosine; clamping keeps acos from receiving values
	 * past ±1 caused by rounding, such as 1.0000000002.
	 */
	protected static double myCos(double[] a, double[] b){
		double res;
		res=V.dot(a,b);
		return cleanTrig(res);
	}
	
	protected static double cleanTrig(double cos){
		return Math.max(-1.0, Math.min(1.0, cos));
	}
	
	
	@Override
	public double[] getNumericDerivates(){
		double[] gradNum=new double[gradient.length];
		double delta=0.00001;
		FFAtom f;
		boolean wd=wishDerivates;
		wishDerivates=false;
		double coord, e0, e1;
		int nG=0;
		for(int i=0;i<atoms.length;i++){
					f=atoms[i];
					for(int c=0;c<3;c++){
						coord=f.getCoordinate(c);
						f.setCoordinate(c, coord+delta);
						coordinatesChanged=true;
						e1=getEnergy();
						f.setCoordinate(c, coord-delta);
						coordinatesChanged=true;
						e0=getEnergy();
						gradNum[nG++]=(e1-e0)/(delta+delta);
						// Restoring the coordinate and marking it dirty makes the next calc
						// recompute at the original point.
						f.setCoordinate(c, coord);
						coordinatesChanged=true;
					}
		}
		wishDerivates=wd;
		return gradNum;
	}
	@Override
	public void disableEnergyComponent(BitSet whatToCalc) {
		this.whatToCalc=whatToCalc;
	}
	@Override
	public void setCrd(double[] crd){
		
		// Same effect as setVariables, including its aliasing of the passed array.
		setVariables(crd);
	}
	@Override
	public void setCanceller(SimpleCanceller canceller)
	{
		this.canceller=canceller;
	}

	/**
	 * This method gives back the force field content in a formatted string.
	 * @return <code>String</code>
	 */
	@Override
	public String toString(){
		int i,j;
		StringBuffer sb=new StringBuffer();
		for(i=0; i<atoms.length; i++){
			sb.append(atoms[i].toString());
		}
		if(ffComp!=null){
			double savedEnergy=totalEnergy;
			double[] savedGradient=gradient.clone();
			for(i=0; i<ffComp.size(); i++){
				   ((FFComponent)ffComp.get(i)).calcFF();
		           sb.append(i + ".\t" + ffComp.get(i).toString() +"\n");
			}
			if (this.whatToCalc==null || !this.whatToCalc.get(DISABLE_VDW)) {
		        for(j=0; j<this.atomPairCount; j++){
		          vdw.setA1(atoms[atomPairsForLongRange[j][0]]);
		           vdw.setA2(atoms[atomPairsForLongRange[j][1]]);
		           vdw.calcFF();
		           sb.append(vdw.toString() +"\n");
		        }
			}
			totalEnergy=savedEnergy;
			System.arraycopy(savedGradient, 0, gradient, 0, gradient.length);
		}
		return sb.toString();
	}

	@Override
	public boolean isCancelled(){
		if (canceller==null)
			return false;
		 return canceller.isCancelled();
	}
	
	protected void setForceFieldCorrupted(){
		forceFieldCorrupted=true;
	}
	@Override
	public void clearForceFieldCorrupted(){
		forceFieldCorrupted=false;
	}
	
	@Override
	public boolean isForceFieldCorrupted(){
		return  forceFieldCorrupted ;
	}
	
	
	/**
	 * Counts getVariables calls; used only in the gradient-mismatch message.
	 */
	int step=0;
	// *******************************************************************************
	// interface
	// *******************************************************************************
	@Override
	public double[] getVariables() {
		if (index!=null) {
			for (int i=0;i<index.length;i++) {
				varOpt[i]=crd[index[i]];
			}
		} 
		step++;
		return varOpt;
	}


    @Override
    public double getFunctionValue(){
         return getEnergy() * SCALE_FOR_OPTIMIZER;         
    }
	@Override
	public double getEnergy() {
		calc();
		return totalEnergy;
	}

	protected void calc(){
		if (!coordinatesChanged) return;
		// Rejected coordinates only raise the flag; the evaluation still runs.
		if (!U.isDoubleOK(crd)) {
			setForceFieldCorrupted();
		}
			
		// Zeroing is needed because every term only adds to the gradient.
		if(wishDerivates){
			for (int i=0;i<gradient.length;i++){
				gradient[i] = 0.0;
			}
			gradientIsScaled=false;
		}
		
		totalEnergy=0.0;
		// clean subcomponents
		for(int i=0; i<ffComp.size(); i++)
			((FFComponent)ffComp.get(i)).flush();

		for(int i=0; i<ffComp.size(); i++){
			((FFComponent)ffComp.get(i)).calcFF();
		}
		
		// The single long-range object is pointed at each accepted pair in turn and evaluated.
		if (this.whatToCalc==null || !this.whatToCalc.get(DISABLE_VDW)) {
	        for(int i=0; i<this.atomPairCount; i++){
	          vdw.setA1(atoms[atomPairsForLongRange[i][0]]);
	           vdw.setA2(atoms[atomPairsForLongRange[i][1]]);
	           vdw.calcFF();
	        }
		}
        // Cleared only after all terms ran, so an exception during the pass leaves the next call
        // recomputing.
        coordinatesChanged=false;
        if (wishDerivates) {
              if (!U.isDoubleOK(gradient))
            	  setForceFieldCorrupted();
         }
        if (!U.isDoubleOK(totalEnergy)) {
        	setForceFieldCorrupted();
        }
        
	}
    @Override
    public double[] getFunctionGradient(){
        getForceFieldGradient();
         if (!gradientIsScaled ) {
            for(int i=0;i<gradient.length;i++) {
            	gradientScaled[i] = gradient[i]*SCALE_FOR_OPTIMIZER;
            }
            gradientIsScaled = true;
         }
        
        if (index!=null) {
          for (int i=0;i<index.length;i++) {
        	  gradOpt[i]=gradientScaled[index[i]];
          }
        } else {
        	gradOpt=gradientScaled;
        } 
        return gradOpt;
    }
    /**
     * Subtracts the centroid from every atom; for example two atoms at x = 0 and x = 2 end at -1
     * and 1.
     */
    private void centerCoordinates() {
    	double x=0,y=0,z=0;
    	int ang = crd.length/3;
    	int i=0;
    	for  (int j=0;j<ang;j++) {
    		x += crd[i++];
    		y += crd[i++];
    		z += crd[i++];
    	}
    	x = x/(crd.length/3.0);
    	y = y/(crd.length/3.0);
    	z = z/(crd.length/3.0);
    	i = 0;
    	int j=0;
    	for  (j=0;j<ang;j++) {
    		crd[i++] -= x;
    		crd[i++] -= y;
    		crd[i++] -= z;
    	}
    	
	}
    
    @Override
    public double[] getForceFieldGradient(){
		if (!wishDerivates ) {
			throw new UnsupportedOperationException("wishDerivates is false !!!");
		}
		calc();
		if (wishCheckGradient){
			double[] gradNum=getNumericDerivates();
			for(int i=0; i<gradient.length; i++){
				double small=gradNum[i];
				double big=gradient[i];
				// After the swap, small holds the larger value and big the smaller. For example
				// numeric 1.0 and analytic 0.8 give a ratio of 0.8 and a difference of 0.2, which
				// throws.
				if (small < big) {
					small=gradient[i];
					big=gradNum[i];
				}	
				int atnum=i/3;
				if(big/small<0.9 && small-big>1e-4){
					System.err.println(atnum+" Error: " + gradNum[i]+"\t" +gradient[i] + "\t ratio: " + (big/small) + " " + step);
					throw new UnsupportedOperationException("Analitic derivates mismatch at coordinate "+i);
				}
				if (!U.isDoubleOK(gradient)){
					this.setForceFieldCorrupted();
				}
			}
    	}
		return gradient;
	}

    public void copyCoordinatesFrom(double[] varsFrom) {
    	// Marks coordinates dirty and writes varsFrom into the current crd array through
    	// MolGeom.arrayCopy.
    	coordinatesChanged=true;
		MolGeom.arrayCopy(varsFrom, crd);
	}
	@Override
	public boolean setVariables(double[] v) {
		updateCoords();
		if (!U.isDoubleOK(v)) {
			this.setForceFieldCorrupted();
		}
		coordinatesChanged=true;
		if (index!=null) {
			varOpt=v;
			for (int i=0;i<index.length;i++) {
				crd[index[i]]=varOpt[i];
			}
		} else {
			varOpt=crd=v;
		}
		return true;
	}
	// *******************************************************************************
	//end interface
	// *******************************************************************************
	
	@Override
	public void print(){
		print(null);
	}
	@Override
	public void print(String comment){
	}
	
	public boolean isWishCheckGradient() {
		return wishCheckGradient;
	}
	
	public boolean isWishDerivates() {
		return wishDerivates;
	}
	
	public void setCheckGradient(boolean wishCheckGradient) {
		this.wishCheckGradient = wishCheckGradient;
	}
	
	public void setWishDerivates(boolean wishDerivates) {
		this.wishDerivates = wishDerivates;
	}
	
	public double getCutOffForVDW() {
		return cutOffForVDW;
	}

	public void setCutOffForVDW(double cutOffForVDW) {
		this.cutOffForVDW = cutOffForVDW;
	}


    @Override
    public double getScaleForOptimizer() {
        return SCALE_FOR_OPTIMIZER;	
    }

    @Override
    public void setScaleForOptimizer(double scale){
    	this.SCALE_FOR_OPTIMIZER=scale;
    }
    
    @Override
    public Molecule getMoleculeWithLastUsedCoordinates(){
    	int pos = 0;
		for (int i = 0; i < mol.getAtomCount(); i++) {
			mol.getAtom(i).setX(crd[pos++]);
			mol.getAtom(i).setY(crd[pos++]);
			mol.getAtom(i).setZ(crd[pos++]);
		}
		return mol;
    }

	/**
	 * Must follow init, which creates atoms and ffComp. Pins the atom, with weight 1000, to its
	 * coordinates in the working molecule: these are the coordinates init started from unless
	 * getMoleculeWithLastUsedCoordinates has since written crd back.
	 */
	public void addPositionRestraint(int atomIndex) {
		MolAtom atom=mol.getAtom(atomIndex);
		FFPosRestr rest=new FFPosRestr(atoms[atomIndex],1000,atom.getX(),atom.getY(),atom.getZ());
		ffComp.add(rest);
		
	}

	public void setVdwTopologySpeedUp(boolean vdwTopologySpeedUp) {
		this.vdwTopologySpeedUp=vdwTopologySpeedUp;
		
	}
	/**
	 * Harmonic pull toward a fixed point, E = 0.5 * weight * L², with dE = weight * L; for weight
	 * 1000 and L = 0.1 this gives E = 5 and dE = 100.
	 */
	protected class FFPosRestr extends FFComponent {

		protected FFAtom a1;
		protected double[] vec;
		protected double[] normalizedVec;

		protected double length=-1;
		protected boolean valuesFilled=false;
		protected double weight=1.0;

		private double x;
		private double y;
		private double z;
		@Override
		public String toString() {
			NumberFormat nf=new DecimalFormat("0.00");
			StringBuffer sb=new StringBuffer("");
			sb.append("Position restraint on: ").append(a1.getID() + ATOM_LABEL_SHIFT).append(" ");
			sb.append(" L:").append(nf.format(length)).append(" weight: ").append(weight);
			return sb.toString();
		}
		
		
		public FFPosRestr(FFAtom _a1, double weightRestr,double x,double y,double z) {
			super();
			vec = new double[3];
			normalizedVec = new double[3];
			this.a1 = _a1;
			this.weight=weightRestr;
			this.x=x;
			this.y=y;
			this.z=z;
		}

		void calcGeom(){
			if ( valuesFilled) {
				return;
			}
			// vec points from the atom to the reference point, so calcFF adds -dE along
			// normalizedVec to the atom's gradient.
			vec[0] = x - a1.getCoordinate(0);
			vec[1] = y - a1.getCoordinate(1);
			vec[2] = z - a1.getCoordinate(2);
			length = MolGeom.getLength(vec);
			V.copyV(normalizedVec, vec);
			V.normalizeSafe(normalizedVec);
			valuesFilled = true;
		}

		@Override
		public void calcFF() {
			// Geometry must be current before calc_E_dE reads length.
			calcGeom();
			calc_E_dE();
			totalEnergy += getE();
			if (wishDerivates ) {
				if ( getDE() != 0) {
					a1.addD(0, normalizedVec[0]*getDE()*-1);
					a1.addD(1, normalizedVec[1]*getDE()*-1);
					a1.addD(2, normalizedVec[2]*getDE()*-1);
				}
			}
		}
		@Override
		protected void calc_E_dE() {
			e = 0;
			dE = 0;
			e=0.5 * weight * length*length;
			if (wishDerivates)
				dE=weight*length;
		}
		@Override
		public void flush() {
			 valuesFilled=false;
		}

	}
	/**
	 * Base for two-atom terms. Its calcFF computes no geometry itself: it expects normalizedVec to
	 * hold the unit vector from a1 to a2, as FFBond.calcGeom fills it, and length to match.
	 */
	protected abstract class FFVector extends FFComponent {

		protected FFAtom a1;
		protected FFAtom a2;
		protected double[] vec;
		protected double[] normalizedVec;

		protected double length=-1;
		protected boolean valuesFilled=false;
		protected double weight=1.0;
		
		@Override
		public String toString() {
			NumberFormat nf=new DecimalFormat("0.00");
			StringBuffer sb=new StringBuffer("");
			sb.append("between: ").append(a1.getID() + ATOM_LABEL_SHIFT).append(" ").append(a2.getID() + ATOM_LABEL_SHIFT);
			sb.append(" L:").append(nf.format(length)).append(" weight: ").append(weight);
			return sb.toString();
		}
		public FFVector(){
			vec = new double[3];
			normalizedVec = new double[3];
		}
		
		/** Creates a new instance of FFVector */
		public FFVector(FFAtom _a1, FFAtom _a2) {
			this();
			this.a1 = _a1;
			this.a2 = _a2;
		}

		public void setA1(FFAtom _a1) {
			this.a1 = _a1;
		}
		
		public void setA2(FFAtom _a2) {
			this.a2 = _a2;
		}
		
		public FFAtom getA1() {
			return a1;
		}

		public FFAtom getA2() {
			return a2;
		}
		public double getLength() {
			return length;
		}
		
		/**
		 * dE is the energy derivative with respect to distance. Moving a2 along the unit vector
		 * lengthens it, so a2 gets +dE·u and a1 gets -dE·u, and the two contributions cancel in
		 * sum.
		 */
		@Override
		public void calcFF() {
			calc_E_dE();
			totalEnergy += getE();
			if (wishDerivates ) {
				if ( getDE() != 0) {
					a2.addD(0, normalizedVec[0]*getDE());
					a2.addD(1, normalizedVec[1]*getDE());
					a2.addD(2, normalizedVec[2]*getDE());
					a1.addD(0, normalizedVec[0]*getDE()*-1);
					a1.addD(1, normalizedVec[1]*getDE()*-1);
					a1.addD(2, normalizedVec[2]*getDE()*-1);
				}
			}
		}

		@Override
		public void flush() {
			valuesFilled=false;
		}
		
		private void setWeight(double weight){
		   this.weight=weight;
	}
	}


	
	/**
	 * ivec and inormalizedVec are the reversed vectors, from a2 to a1, used by angles and
	 * dihedrals that need the bond pointing away from a2. dihedralCount grows by one each time the
	 * bond is the central bond of a dihedral.
	 */
	protected abstract class FFBond extends FFVector {

		protected int bondSeqInMol=-1;
		protected double[] ivec;
		protected double[] inormalizedVec;
		private int type;
		protected int dihedralCount=0;
		
		@Override
		public String toString() {
			return "Bond " + super.toString()+" bondSeqInMol: " + bondSeqInMol+ " Type: " + type+" dihedralCount: " + dihedralCount;
		}
		
		/** Creates a new instance of FFBond */
		public FFBond(FFAtom _a1, FFAtom _a2, int _type, int _bondSeqInMol) {
			super(_a1,_a2);
			this.type=_type;
			bondSeqInMol=_bondSeqInMol;
			ivec = new double[3];
			inormalizedVec = new double[3];
		}
		public int getDihedralCount() {
			return dihedralCount;
		}
	
		public void incDihedralCount(){
			dihedralCount++;
		}

		public int getBondSeqInMol() {
			return bondSeqInMol;
		}

		public int getType() {
			return type;
		}

		/**
		 * Computed at most once between flushes; the reversed copies are derived from the same
		 * result.
		 */
		void calcGeom(){
			if ( valuesFilled) {
				return;
			}

			vec[0] = a2.getCoordinate(0) - a1.getCoordinate(0);
			vec[1] = a2.getCoordinate(1) - a1.getCoordinate(1);
			vec[2] = a2.getCoordinate(2) - a1.getCoordinate(2);

			length = MolGeom.getLength(vec);
			V.copyV(normalizedVec, vec);
			V.normalizeSafe(normalizedVec);
			MolGeom.cpVec(vec, ivec);
			MolGeom.cpVec(normalizedVec, inormalizedVec);
			MolGeom.mul(inormalizedVec, -1);
			MolGeom.mul(ivec, -1);
			valuesFilled = true;
		}
		@Override
		public void calcFF() {
			calcGeom();
			super.calcFF();
		}
	}
	
	


   /**
    * Bending term over two bonds that share an atom; the shared atom is a2. Cosine, sine, their
    * squares and the bond-plane cross product are cached with flags that flush clears.
    */
   protected abstract class FFAngle extends FFComponent {
  	  private FFAtom a1 = null;
      private FFAtom a2 = null;
      private FFAtom a3 = null;
      private boolean invertB1=false;
      private boolean invertB2=false;
      
      private FFBond b1;
      private FFBond b2;
      
      protected double angle;
      protected double angleCosSq;
      protected double angleSinSq;
      protected double angleCos;
      protected double angleSin;
      
      protected boolean angleCosSqCalculated=false;
      protected boolean angleSinSqCalculated=false;
      protected boolean angleCosCalculated=false;
      protected boolean angleSinCalculated=false;
      protected boolean angleCalculated=false;
      
      protected double[] v1Xv2;
      protected boolean  v1Xv2Calculated=false;
      
      boolean calculate=true;

      private double [][] tmp;
      
      double[] v1,v2;
      
      @Override
      public String toString() {
  	      return "Angle between: " + (a1.getID() + ATOM_LABEL_SHIFT) + " " + (a2.getID() + ATOM_LABEL_SHIFT)+ " " + (a3.getID() + ATOM_LABEL_SHIFT) +
  	      " = " + MolGeom.forHumans(getAngle());
      }
      
      /**
       * The shared atom becomes the center a2, and v1 and v2 are the bond unit vectors pointing
       * from the center to a1 and a3, using the reversed copies where a bond runs the other way;
       * invertB1 and invertB2 record that choice. v1 and v2 alias the bonds' arrays, so they show
       * whatever the bonds' last calcGeom wrote.
       */
      public FFAngle(FFBond _b1,FFBond _b2) throws FFComponentException {
    	  b1=_b1;
    	  b2=_b2;
    	  if (b1.getA1().equals(b2.getA1())) {
                a1 = b1.getA2();
                a2 = b1.getA1();
                a3 = b2.getA2();
                v1=b1.normalizedVec;
                v2=b2.normalizedVec;
            } else if (b1.getA1().equals(b2.getA2())){
                a1 = b1.getA2();
                a2 = b1.getA1();
                a3 = b2.getA1();
                v1=b1.normalizedVec;
                v2=b2.inormalizedVec;
                invertB2=true;
            } else if ( b1.getA2().equals(b2.getA1())) {
                a1 = b1.getA1();
                a2 = b1.getA2();
                a3 = b2.getA2();
                v1=b1.inormalizedVec;
                v2=b2.normalizedVec;
                invertB1=true;
            } else if ( b1.getA2().equals(b2.getA2())) {
                a1 = b1.getA1();
                a2 = b1.getA2();
                a3 = b2.getA1();
                v1=b1.inormalizedVec;
                v2=b2.inormalizedVec;
                invertB1=true;
                invertB2=true;
        	}
              else {
            	  throw new FFComponentException("The two bond has no common atom");
              }
  		
  		v1Xv2=new double[3];
  		tmp=new double[3][3];
  	}
  	
      public abstract double getEqulibriumAngle();

      @Override
      public void flush() {
    	  angleCosSqCalculated=false;
    	  angleSinSqCalculated=false;
    	  angleCosCalculated=false;
    	  angleSinCalculated=false;
    	  angleCalculated=false;
    	  v1Xv2Calculated=false;
        }
  	
      /**
       * True when the two outer atoms are bonded to each other, as in a three-membered ring.
       */
      public boolean isA1A3Connected(){
    	  if ( btab.getBondIndex(a1.getID(), a3.getID())==-1) {
    		  return false;
    	  } else {
    		  return true;
    	  }
      }
      
      /**
       * With limit L, max = π - L, and the distance past L or below max is passed to scale. For L
       * = 150° and an angle of 165°, tmp = 15° and Roff = 30°, giving 0.5; angles between 30° and
       * 150° give a negative tmp and thus 1, and 0° or 180° give 0. A negative limit turns damping
       * off.
       */
      public double  scaleForAngle(double angleScaleLimit){
    	  if (angleScaleLimit<0) return 1;
    	  double max=(Math.PI-angleScaleLimit);
    	  double angle=getAngle();
    	  double tmp = angle-angleScaleLimit;
    	  if (angle<max) {
    		  tmp=max-angle;
    	  }
    	  return scale(tmp,max);
      }
      
      
      /**
       * Chain rule: dscale/dtmp from scaleGrad times the angle gradient. Below max, tmp = max -
       * angle falls as the angle grows, so the sign is flipped.
       */
      public double[] scaleGradientForAngle(double angleScaleLimit){
    	  double[] grd=this.getAngleGradient();
    	  if (angleScaleLimit<0) return grd;
    	  double max=(Math.PI-angleScaleLimit);
    	  double angle=getAngle();
    	  double tmp = angle-angleScaleLimit;
    	  int sign=0;
    	  if (angle<max){
    		  sign=1;
    		  tmp=max-angle;
    	  }
    	  double s=scaleGrad(tmp, max);
    	  if (sign==1) s=-s;
    	  V.dotWriteBackToA(s, grd);
    	  return grd;
      }
      
      public double[] getNormalizedV1() {
      	return v1;
      }
      
      public double[] getNormalizedV2() {
      	return v2;
      }

      public FFAtom getA1() {
          return a1;
      }
      
      public FFAtom getA2() {
          return a2;
      }
      
      public FFAtom getA3() {
          return a3;
      }
      
      public double getLength1() {
  		return b1.getLength();
  	}
  	
      public double getLength2() {
  		return b2.getLength();	
  	}

	  /**
	   * acos of the clamped cosine, cached until flush.
	   */
	  public double getAngle() {
  		if(!angleCalculated){
  		angle=Math.acos(getAngleCos());
  		if (angle>Math.PI) angle=Math.PI;
  		if (angle<0) angle=0;
  		angleCalculated=true;
  		}
      	return angle;		
      }
   
      
      
      public double getAngleCos() {
  		if(!angleCosCalculated){
  			angleCos=myCos(getNormalizedV1(), getNormalizedV2());
  			angleCosCalculated=true;
  		}
      	return angleCos;		
      }
      
      
      public double getAngleCosSq() {
  		if (!angleCosSqCalculated){
  			angleCosSq=getAngleCos()*getAngleCos();
  			angleCosSqCalculated=true;
  		}
      	return angleCosSq;		
      }
      
      public double getAngleSin() {
  		if(!angleSinCalculated){
  		angleSin=Math.sqrt(getAngleSinSq());
  		angleSinCalculated=true;
  		}
      	return angleSin;		
      }
      
      public double getAngleSinSq() {
  		if(!angleSinSqCalculated){
  			angleSinSq=1.0-getAngleCosSq();
  			angleSinSqCalculated=true;
  		}
      	return angleSinSq;		
      }
  	
      /**
       * Cross product of the two unit vectors, not normalized, so its length is the sine of the
       * angle; cached until flush.
       */
      public double[] getV1Xv2() {
  		if(!v1Xv2Calculated){
  			MolGeom.getVector3D(v1,v2, v1Xv2);
  			v1Xv2Calculated=true;
  		}
      	return v1Xv2;
      }

  	/**
  	 * |cos| ≥ 0.999999 means the angle is within about 0.08° of 0° or 180°.
  	 */
  	public boolean isLinear(){
  		return  (Math.abs(getAngleCos())>=0.999999);
  	}
   
   public FFBond getB1(){
   		return b1;
   }
    
   public FFBond getB2(){
   		return b2;
   }

      /**
       * dvds1 is the unit normal of the bond plane. Crossing it with each bond direction and
       * dividing by that bond's length gives the outer atoms' angle derivatives, and the center
       * gets their negated sum, so the three contributions add up to zero.
       */
      @Override
      public void calcFF( ) {
          calc_E_dE();
          totalEnergy += getE();
          if (wishDerivates ) {
        	  double [] dvds1=tmp[0];
        	  MolGeom.cpVec(getV1Xv2(), dvds1);
        	  V.normalizeSafe(dvds1);
        	  double [] dvdx1=tmp[1];
        	  double [] dvdx3=tmp[2];
        	  
        	  MolGeom.getVector3D(v1, dvds1, dvdx1);
        	  MolGeom.mul(dvdx1, 1/getLength1());
        	  
        	  MolGeom.getVector3D(dvds1,v2, dvdx3);
        	  
        	  MolGeom.mul(dvdx3, 1/getLength2());
        	  for (int i=0; i<3; i++) {
        		  a1.addD(i, (dvdx1[i]) *getDE());
        		  a2.addD(i, -(dvdx1[i] + dvdx3[i])	*getDE());
        		  a3.addD(i, (dvdx3[i])*getDE());
        	  }
          }
      }

      /**
       * Same construction as calcFF without the dE factor, written into a new full-length array so
       * the shared gradient is untouched; it uses the same tmp scratch rows as calcFF.
       */
      public double[] getAngleGradient(){
          double[] gradient=new double[CXNForceField.this.gradient.length];
    	  
    	  
    	  double [] dvds1=tmp[0];
    	  MolGeom.cpVec(getV1Xv2(), dvds1);
    	  V.normalizeSafe(dvds1);
    	  double [] dvdx1=tmp[1];
    	  double [] dvdx3=tmp[2];
    	  
    	  MolGeom.getVector3D(v1, dvds1, dvdx1);
    	  MolGeom.mul(dvdx1, 1/getLength1());
    	  
    	  MolGeom.getVector3D(dvds1,v2, dvdx3);
    	  
    	  MolGeom.mul(dvdx3, 1/getLength2());
    	  for (int i=0; i<3; i++) {
    		  a1.addD(i, (dvdx1[i]),gradient);
    		  a2.addD(i, -(dvdx1[i] + dvdx3[i]),gradient);
    		  a3.addD(i, (dvdx3[i]),gradient);
    	  }
    	  
    	return gradient;
      }

	public boolean isInvertB1() {
		return invertB1;
	}

	public boolean isInvertB2() {
		return invertB2;
	}


  }
   
   
   
   /**
    * Torsion over a chain a1-a2-a3-a4 built from two angles on adjacent centers; b2 is the central
    * bond shared by both angles. The plane normals are cached from the angles' cross products and
    * cleared by flush.
    */
   protected abstract class FFDihedral extends FFComponent{

   	  protected FFAtom a1 = null;
      protected FFAtom a2 = null;
      protected FFAtom a3 = null;
      protected FFAtom a4 = null;
      protected double[] v1 = null;
      double[] v1v2 = null;
	  double[] v2v3 = null;
	  protected boolean invertForV1Xv2 = false;
      protected boolean invertForV2Xv3 = false;

      protected FFBond b1;
      protected FFBond b2;
      protected FFBond b3;
      
      protected double  psi;

      protected FFAngle angle1;
      protected FFAngle angle2;

      private boolean v1v2filled=false;
      private boolean v2v3filled=false;
      
      
      @Override
      public void flush() {
    	  v1v2filled=false;
	      v2v3filled=false;
     }

    @Override
    public String toString() {
    	return "Dihedral between: " + (a1.getID() + ATOM_LABEL_SHIFT) +
		" " + (a2.getID() + ATOM_LABEL_SHIFT)  + 
		" " + (a3.getID() + ATOM_LABEL_SHIFT)  + 
		" " + (a4.getID() + ATOM_LABEL_SHIFT)+ " = " + MolGeom.forHumans(getPsi());
    }

      /**
       * Used by subclasses
       * @param angle1
       * @param angle2
       * @throws FFComponentException
       */
      public FFDihedral(FFAngle angle1,FFAngle angle2) 
                   throws FFComponentException {
    	  this();
    	  init(angle1,angle2);
      }
      public FFDihedral(){
    	  v1v2 = new double[3];
	      v2v3 = new double[3];
      }
      /**
       * Used by subclasses
       * @param angle1
       * @param angle2
       * @throws FFComponentException
       */
      public void init(FFAngle angle1,FFAngle angle2) 
                   throws FFComponentException {
    	  this.angle1 = angle1;
    	  this.angle2 = angle2;
    	  if (angle1.getA1().equals(angle2.getA2()) &&
                  angle1.getA2().equals(angle2.getA1() )  ) {
                  a1 = angle2.getA3();
                  a2 = angle2.getA2();
                  a3 = angle1.getA2();
                  a4 = angle1.getA3();
                  b1=angle2.getB2();
                  b2=angle2.getB1();
                  b3=angle1.getB2();
                  invertForV2Xv3 = true;
                  if(angle2.isInvertB2()){
                    	  v1=b1.normalizedVec;
                  }else{
                    	  v1=b1.inormalizedVec;
                  }

              } else if (angle1.getA1().equals(angle2.getA2()) &&
              			  angle1.getA2().equals(angle2.getA3() )  ) {
                              a1 = angle2.getA1();
                              a2 = angle2.getA2();
                              a3 = angle1.getA2();
                              a4 = angle1.getA3();
                              b1= angle2.getB1();
                              b2=angle2.getB2();
                              b3=angle1.getB2();
                              invertForV1Xv2 = true;
                              invertForV2Xv3 = true;

                              if(angle2.isInvertB1()){
                            	  v1=b1.normalizedVec;
                              }else{
                            	  v1=b1.inormalizedVec;
                              }
        } else if (angle1.getA2().equals(angle2.getA1()) &&
                       angle1.getA3().equals(angle2.getA2())) {
                       a1 = angle2.getA3();
                       a2 = angle2.getA2();
                       a3 = angle1.getA2();
                       a4 = angle1.getA1();
                       b1= angle2.getB2();
                       b2=angle2.getB1();
                       b3=angle1.getB1();

                       if(angle2.isInvertB2()){
                    	   v1=b1.normalizedVec;
                       }else{
                    	   v1=b1.inormalizedVec;
                       }
        } else if (angle1.getA3().equals(angle2.getA2()) &&
                       angle1.getA2().equals(angle2.getA3())) {
                       a1 = angle2.getA1();
                       a2 = angle2.getA2();
                       a3 = angle1.getA2();
                       a4 = angle1.getA1();
                       b1= angle2.getB1();
                       b2=angle2.getB2();
                       b3=angle1.getB1();
                       invertForV1Xv2 = true;

                       if(angle2.isInvertB1()){
                    	   v1=b1.normalizedVec;
                       }else{
                    	   v1=b1.inormalizedVec;
                       }
        } else {
        	String s="\n";
        	s+=(angle1.getB1().getBondSeqInMol())+" ";
        	s+=(angle1.getB2().getBondSeqInMol())+" ";
        	s+=(angle2.getB1().getBondSeqInMol())+" ";
        	s+=(angle2.getB2().getBondSeqInMol())+ "\n";
        	s+=" Angle1: \n";
        	s+=(angle1.getA1().getID())+" ";
        	s+=(angle1.getA2().getID())+" ";
        	s+=(angle1.getA3().getID())+ "\n";
        	s+=" Angle2: \n";
        	s+=(angle2.getA1().getID())+" ";
        	s+=(angle2.getA2().getID())+" ";
        	s+=(angle2.getA3().getID())+ "\n ";
            throw new FFComponentException("Cannot form dihedral form these two angles."+s);
      	}
        // Counted only after a valid arrangement was found.
        b2.incDihedralCount();
      }

      /**
       * Normal of the a1-a2-a3 plane taken from angle2's cross product, negated when
       * invertForV1Xv2 is set; cached until flush.
       */
      public double[] getV1v2(){
    	  if(!v1v2filled){
    		  int sign = 1;
              if (invertForV1Xv2) sign = -1;
              v1v2[0]=sign*angle2.getV1Xv2()[0];
              v1v2[1]=sign*angle2.getV1Xv2()[1];
              v1v2[2]=sign*angle2.getV1Xv2()[2];
              v1v2filled=true;
    	  }
    	  return v1v2;
      }

      /**
       * Normal of the a2-a3-a4 plane taken from angle1's cross product, negated when
       * invertForV2Xv3 is set.
       */
      public double[] getV2v3(){
    	  if(!v2v3filled){
    		  int sign = 1;
          	  if (invertForV2Xv3) sign = -1;
          	  v2v3[0]=sign*angle1.getV1Xv2()[0];
          	  v2v3[1]=sign*angle1.getV1Xv2()[1];
          	  v2v3[2]=sign*angle1.getV1Xv2()[2];
          	  v2v3filled=true;
    	  }
    	  return v2v3;
      }


      public FFAtom getA1() {
          return a1;
      }

      public FFAtom getA2() {
          return a2;
      }

      public FFAtom getA3() {
          return a3;
      }

      public FFAtom getA4() {
          return a4;
      }

      public double getPsi() {
          return  psi;
      }
      
      /**
       * Energy is damped by the scale factors of both angles. The observer, when present, can
       * switch the damping off through isTuneEnabled(2).
       */
      @Override
      public void calcFF() {
    	  double scale1=this.angle1.scaleForAngle(CXNForceField.this.angleScaleAtDihedralsLimit);
    	  double scale2=this.angle2.scaleForAngle(CXNForceField.this.angleScaleAtDihedralsLimit);
    	  if (diagnosticObserver!=null && (scale1!=1 || scale2!=1) ){
    		  if (!diagnosticObserver.isTuneEnabled(2)) {
    			  scale1=1.0;
    			  scale2=1.0;
    		  }
    	  } 
    	  // A zero factor removes the term completely, adding neither energy nor gradient.
    	  if (scale1==0 ||scale2==0) return;
    	  // atan2 of the triple product of the unit bond vectors and the dot of the two plane
    	  // normals gives psi in the range -π to π; the bond lengths cancel between the two
    	  // arguments.
    	  psi =Math.atan2(V.dot(v1,getV2v3()),V.dot(getV1v2(),getV2v3()));
    	  
          calc_E_dE();
          double mme=getE();
          if (wishDerivates ) {
			         double dist1=0;
			         double dist2=0;
			         double dist23=0;
			         double cos2 = angle2.getAngleCos();
			         double cos3 = angle1.getAngleCos();
		             double sin2Sq = angle2.getAngleSinSq();
		             double sin3Sq = angle1.getAngleSinSq();
		             // Undamped case: the torsion derivatives go straight into the shared
		             // gradient.
		             if (!(scale1 < 1) && !(scale2 < 1)) {
			             for (int i = 0; i < 3; i++) {
			                 dist1 =getV1v2()[i] / b1.getLength() / sin2Sq * getDE();
			            	 dist23 =getV2v3()[i] / b3.getLength() / sin3Sq * getDE();
			                 dist2 = (getV1v2()[i] * cos2 / (b2.getLength() * sin2Sq) 
			                         + getV2v3()[i] * cos3 / (b2.getLength() * sin3Sq))*
			                         getDE();
			                 
			                 a1.addD(i, -dist1);
			                 a2.addD(i, dist1 - dist2);
			                 a3.addD(i, -dist23 +dist2);
			                 a4.addD(i, dist23);
			             }
		             } else {
		            	 // Damped case, product rule for E·s1·s2: grad becomes s1·dE + E·ds1, then
		            	 // mme = E·s1, then grad becomes s2·grad + mme·ds2, which equals s1·s2·dE
		            	 // + E·s2·ds1 + E·s1·ds2.
		            	 double [] grad =new double[CXNForceField.this.gradient.length];

			               for (int i = 0; i < 3; i++) {
				                 dist1 =getV1v2()[i] / b1.getLength() / sin2Sq * getDE();
				            	 dist23 =getV2v3()[i] / b3.getLength() / sin3Sq * getDE();
				                 dist2 = (getV1v2()[i] * cos2 / (b2.getLength() * sin2Sq) 
				                         + getV2v3()[i] * cos3 / (b2.getLength() * sin3Sq))*
				                         getDE();
				                 
				                 a1.addD(i, -dist1,grad);
				                 a2.addD(i, dist1 - dist2,grad);
				                 a3.addD(i, -dist23 +dist2,grad);
				                 a4.addD(i, dist23,grad);
				             }
				             if (scale1<1){
				            	 double [] angleGradient=angle1.scaleGradientForAngle(CXNForceField.this.angleScaleAtDihedralsLimit);
			            		 V.dotWriteBackToA(scale1, grad);
				            	 V.plusWriteBackToa(grad, V.dot(mme, angleGradient)); 
				            	 mme=mme*scale1;
				             }
				             if (scale2<1){
				            	 double [] angleGradient=angle2.scaleGradientForAngle(CXNForceField.this.angleScaleAtDihedralsLimit);
				            	    V.dotWriteBackToA(scale2, grad);
					            	V.plusWriteBackToa(grad, V.dot(mme, angleGradient)); 
				            	 mme=mme*scale2;
				             }
				             V.plusWriteBackToa(gradient, grad);
				             
		             }
			    
		
          } else {
        	  // Without derivatives, the same damping is applied to the energy alone.
        	  mme=mme*scale1*scale2;
          }
          totalEnergy += mme;
      }

    }//FFDihedral

   
   

  
   /**
    * Maps one atom number onto its three slots in crd and gradient.
    */
   public class FFAtom { 
	   private int atomSeqInMol;

	   public FFAtom(int _atomSeqInMol) {
           this.atomSeqInMol=_atomSeqInMol;
	   }

	   public int getID(){
		   return atomSeqInMol;
	   }

	   /**
	    * An overload of equals taking FFAtom, comparing atom numbers; equals(Object) keeps
	    * identity semantics.
	    */
	   public boolean equals(FFAtom a2){
		   return this.atomSeqInMol == a2.getID();
	   }

	   public void addD(int pos, double val){
		   this.addD(pos, val,gradient);
	   }
	   /**
	    * Adds into any array with the crd layout, which lets terms build partial gradients before
	    * merging them.
	    */
	   public void addD(int pos, double val, double[] gradient){
		   gradient[atomSeqInMol * 3 + pos] += val;
	   }

	   public double getCoordinate(int i){
		   return crd[atomSeqInMol * 3 + i];
	   }

	   public void setCoordinate(int i, double coord){
		   crd[atomSeqInMol * 3 + i] = coord;
	   }
	   public int getPos(){
		   return atomSeqInMol*3;
	   }

	   @Override
	   public String toString() {
		   String s="";
		   s+="AtomSeq: " + (atomSeqInMol + ATOM_LABEL_SHIFT);
		   return s;
	   }
   }//FFAtom
   /**
    * Out-of-plane term at a three-connected center a2. angle1 spans a1-a2-a3, a4 is the third
    * neighbour, and the term measures the angle between the a2-a4 bond and the a1-a2-a3 plane.
    */
   protected abstract class FFInversion extends FFComponent{
   	  protected FFAtom a1 = null;
      protected FFAtom a2 = null;
      protected FFAtom a3 = null;
       
      protected FFAtom a4 = null;
      private double[] v1 = null;
      private double[] v2 = null;
      private double[] v3 = null;
      
       
      protected FFBond b1;
      protected FFBond b2;
      protected FFBond b3;
       
      protected FFAngle angle1;
      protected FFAngle angle2;
      protected FFAngle angle3;
       
      protected double invCos;
      protected double invSin;
      private double [][] tmp;
      
      private boolean invertV3Xv1=false;
      private boolean invertV2Xv3=false;
      
      @Override
      public String toString() {
  	      return "Inversion around " + (a1.getID() + ATOM_LABEL_SHIFT) + " " + (a2.getID() + ATOM_LABEL_SHIFT)+ " " + (a3.getID() + ATOM_LABEL_SHIFT)+
  	      " " + (a4.getID() + ATOM_LABEL_SHIFT) + 
  	      " Angle(deg)= " + MolGeom.forHumans(Math.acos(invCos));

       }
       
      /**
       * All three angles must share the center atom. The partner holding angle1's a3 becomes
       * angle3 and the one holding its a1 becomes angle2. v1, v2 and v3 are the bond unit vectors
       * from the center to a1, a3 and a4, picked to match each angle's invert flags.
       */
      public FFInversion(FFAngle f1,FFAngle f2, FFAngle f3) 
      throws FFComponentException {
    	  angle1=f1;
    	  if (angle1.getA2().equals(f2.getA2())&&angle1.getA2().equals(f3.getA2())) {
    		  
    		  if ((angle1.getA3().equals(f2.getA1()))||(angle1.getA3().equals(f2.getA3()))){
    			  angle3=f2;
    		  }else if ((angle1.getA1().equals(f2.getA1()))||(angle1.getA1().equals(f2.getA3()))){
    			  angle2=f2;
    	  		}
    		  if ((angle1.getA3().equals(f3.getA1()))||(angle1.getA3().equals(f3.getA3()))){
    			  angle3=f3;
    		  }else if ((angle1.getA1().equals(f3.getA1()))||(angle1.getA1().equals(f3.getA3()))){
    			  angle2=f3;
    	  		}
    		  a1 = angle1.getA1();
    		  a2 = angle1.getA2();
    		  a3 = angle1.getA3();
    		  
    		  b1 = angle1.getB1();
    		  b2 = angle1.getB2();
    		  
    		  if (angle1.isInvertB1()){
    			  v1=b1.inormalizedVec;
    		  } else {
    			  v1=b1.normalizedVec;
    		  }
    		  
    		  if (angle1.isInvertB2()){
    			  v2=b2.inormalizedVec;
    		  } else {
    			  v2=b2.normalizedVec;	
    		  }
    		  
    		  // a4 is the atom of angle2 that is not a1; when it is angle2's a3, invertV3Xv1 flips
    		  // that angle's cross product for the gradient.
    		  if (a1.equals(angle2.getA3())&&(!a3.equals(angle2.getA1()))){
    			  a4 = angle2.getA1();
    			  
    			  b3 = angle2.getB1();
    			  
    			  if (angle2.isInvertB1()){
        			  v3=b3.inormalizedVec;
        		  } else {
        			  v3=b3.normalizedVec;
        		  }    
    			  
    		  }else if(a1.equals(angle2.getA1())&&(!a3.equals(angle2.getA3()))){
            	  a4 = angle2.getA3();
                  
                  b3 = angle2.getB2();

                  invertV3Xv1=true;
                  
                  if (angle2.isInvertB2()){
                	  v3=b3.inormalizedVec;
            		  } else {
            			  v3=b3.normalizedVec;
            		  }
              }

    		  
    		  // Records when angle3's cross product points the opposite way from what the gradient
    		  // formula needs.
    		  if (a3.equals(angle3.getA3())&&(!a1.equals(angle3.getA1()))){
    			  invertV2Xv3=true;
    		  } 
    		  
    	  }else {
    		  throw new FFComponentException("Cannot form inversion form these two angles."+
    				  "\n"+"angle1.getA1(): "+angle1.getA1().getID()+
    				  "\n"+"angle1.getA2(): "+angle1.getA2().getID()+
    				  "\n"+"angle1.getA3(): "+angle1.getA3().getID()+
    				  "\n"+"angle2.getA1(): "+f2.getA1().getID()+
    				  "\n"+"angle2.getA2(): "+f2.getA2().getID()+
    				  "\n"+"angle2.getA3(): "+f2.getA3().getID()+"\n");
    	  }
    	  tmp=new double[3][3];
      }
      
      public FFAtom getA1() {
          return a1;
      }
      
      public FFAtom getA2() {
          return a2;
      }
      
      public FFAtom getA3() {
          return a3;
      }
      
      public FFAtom getA4() {
          return a4;
      }
      @Override
      public void flush() {
      }
      
      /**
       * Two damping factors apply: scale from angle1's bend, which the observer can switch off
       * through isTuneEnabled(3), and d from how far a4 leaves the plane. The energy added is
       * e·scale·d.
       */
      @Override
      public void calcFF() {
    	  double scale=angle1.scaleForAngle(CXNForceField.this.angleScaleAtInversionLimit);
    	  if (diagnosticObserver!=null && scale!=1 ){
    		  if (!diagnosticObserver.isTuneEnabled(3)) {
    			  scale=1;
    		  }
    	  } 
    	  if (scale==0) return;
    	  double[] dvds1;
    	  dvds1 = tmp[0];
    	  MolGeom.cpVec(angle1.getV1Xv2(), dvds1);
      	  MolGeom.mul(dvds1, 1/MolGeom.getLength(angle1.getV1Xv2()));
          // Cosine between v3 and the plane's unit normal, which is the sine of the out-of-plane
          // angle; invCos is then its non-negative cosine.
          invSin = myCos(v3,dvds1);
          invCos = Math.sqrt(1-invSin*invSin);

          double d=1;double gr=0;
          // damping only applies when the out-of-plane angle exceeds 85 degrees
          if (invCos<=0.08715574274765818) {
          	 // d falls from 1 toward 0 as |x| grows past the fixed offset, over the fixed window
          	 // passed to scale. gr is its derivative with respect to x, given the sign of x.
          	 double x=Math.asin(invSin);	 	
	          	d=CXNForceField.this.scale(Math.abs(x)-1.4922565104551517,0.07853981633974483);
	          	if (wishDerivates){
		      		  gr =scaleGrad(Math.abs(x)-1.4922565104551517,0.07853981633974483);	  		
		      		  if (x<0) gr=-gr;
	          	}	  	  		
	   	  }

	   	  // Fully damped: no energy and no gradient.
	   	  if (d==0) {
	   		  return;
	   	  }
    	  calc_E_dE();
    	  double e=getE();
          if (wishDerivates) {
              // dvds1 and dvds2 now hold angle3's and angle2's cross products, negated through the
              // tmp rows when the flags require it, so that neither angle's cached vector is
              // changed.
              if (invertV2Xv3){
            	  dvds1=tmp[1];
            	  MolGeom.cpVec(angle3.getV1Xv2(), dvds1);
            	  MolGeom.mul(dvds1,-1);
              }else {
            	  dvds1=angle3.getV1Xv2();
              }
              double [] dvds2;
              if (invertV3Xv1){
            	  dvds2=tmp[2];
            	  MolGeom.cpVec(angle2.getV1Xv2(), dvds2);
            	  MolGeom.mul(dvds2,-1);
              }else {
            	  dvds2=angle2.getV1Xv2();
              }
              // Shared factors of the out-of-plane derivative; a2 gets the negated sum of the
              // other three atoms' parts, so all four contributions add up to zero.
              double ddx1 = 1.0 / (invCos * angle1.getAngleSin());
              double ddx3 =invSin / invCos;
              double dds1=(ddx3)/angle1.getAngleSinSq();
              // Damped case, product rule for e·scale·d: grad becomes scale·d·de + e·(d·dscale +
              // scale·dd), where dscale comes from angle1's scaled gradient and dd is the
              // out-of-plane derivative times gr.
              if ((scale<1)|| (d<1)) {
            	  double [] grad =new double[CXNForceField.this.gradient.length];
            	  double [] gradScale =new double[CXNForceField.this.gradient.length];

               for (int i = 0; i < 3; i++) {
                  double da4 = (ddx1 * angle1.getV1Xv2()[i] - ddx3 * v3[i])/b3.getLength();
                  double da1 = (ddx1 * dvds1[i]- dds1*(v1[i] -angle1.getAngleCos()*v2[i]))/b1.getLength();
                  double da3 = (ddx1 * dvds2[i]-dds1*(v2[i] -angle1.getAngleCos()*v1[i]))/b2.getLength();
                  double da2 = -(da1 + da4 + da3);
                  this.a1.addD(i, da1*getDE(),grad);
                  this.a2.addD(i, da2*getDE(),grad);
                  this.a3.addD(i, da3*getDE(),grad);
                  this.a4.addD(i, da4*getDE(),grad);
                  this.a1.addD(i, da1*gr,gradScale);
                  this.a2.addD(i, da2*gr,gradScale);
                  this.a3.addD(i, da3*gr,gradScale);
                  this.a4.addD(i, da4*gr,gradScale);
               }
               double[] gr2Scale=angle1.scaleGradientForAngle(CXNForceField.this.angleScaleAtInversionLimit);
              V.dotWriteBackToA(scale*d, grad);
              V.plusWriteBackToa(grad, V.dot(e, V.plus(V.dot(d, gr2Scale),V.dot(scale, gradScale))));
              V.plusWriteBackToa(gradient,grad);
            	  
            	  
              } else {
                  for (int i = 0; i < 3; i++) {
                      double da4 = (ddx1 * angle1.getV1Xv2()[i] - ddx3 * v3[i])/b3.getLength();
                      double da1 = (ddx1 * dvds1[i]- dds1*(v1[i] -angle1.getAngleCos()*v2[i]))/b1.getLength();
                      double da3 = (ddx1 * dvds2[i]-dds1*(v2[i] -angle1.getAngleCos()*v1[i]))/b2.getLength();
                      double da2 = -(da1 + da4 + da3);
                      this.a1.addD(i, da1*getDE());
                      this.a2.addD(i, da2*getDE());
                      this.a3.addD(i, da3*getDE());
                      this.a4.addD(i, da4*getDE());
                  }
              }
          }
          totalEnergy += e *scale*d;
      }
   } 

   /**
    * calc_E_dE sets e and dE from the current geometry. calcFF calls it, adds e (possibly damped)
    * to totalEnergy and spreads dE into the gradient, and flush drops cached geometry before the
    * next evaluation.
    */
   protected abstract class FFComponent {
	   double e;
	   double dE;

	   public abstract void calcFF();

	   protected abstract void calc_E_dE();

	   public abstract void flush();

	   public double getDE(){
		   return dE;
	   }

	   public double getE(){
		   return e;
	   }
   }

   /**
    * Thrown when the given bonds or angles cannot form the requested term; init catches it and
    * stops building.
    */
   public static class FFComponentException extends Exception {
       public FFComponentException(String description) {
           super(description);
       }
   }

}
