package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.BitSet;

/**
 * Possible Atropisomer Detector class. Method: external parameter settings, two calls: 
 * 		one for molecule importing (calculate), one for collecting the results (getAtropBonds).
 * Molecules without 3D coordinates are cleaned in 3D first.
 * Every rotatable bond where the 2 rotating sides have at least numberOfAtomsAcceptToRotate
 * atoms is turned around in accuracy steps; if the range of the optimized energy exceeds
 * barrierLimit, the bond is an AtropBond.
 * After every final setting call calculate with the molecule, and the possible Atrop bond will be determined. 
 * So, calculate first, than use getAtropBonds() and getRealRotatableBondCount() for the last molecule.
 * Follows Alignment pattern: Class and basis items extends from AlignmentMoleculeFactory and FlexibleMolecule, 
 * so same Visualizations can be used.
 * 
 ***/
public class AtropIsomerDetector implements Licensable {

	private AlignmentMoleculeFactory amf;
	private FlexibleMolecule fm;
	
	/* final statistics */
	
	private int realRotatableBondCount = 0;
	private int possibleRotatableBondCount = 0;
	private Molecule resultMolecule;
	
  /* execution accuracy  */
  
	private Visualizer vis;
	private int accuracy = Accuracy.NORMAL.getSteps(); // number of rotation steps in a full turn
	private FunctionOneFlexibleMol f;
	private boolean debug = false;
	
	/* results */

	private double barrierLimit = 200;  // minimal energy range of the rotation barrier (f.getFunctionValue() scale)
	private ArrayList<Atrop> results;

	private int numberOfAtomsAcceptToRotate = 2; // also "side"
	private boolean methylsRotatable = false; // methil-es oldalat forgathassal uj nemsztereot nem kapok (pl. Me3-C-OH)
	
	private String licenseEnvironment = ""; // no environment
    /**
     * Checks the license.
     *
     * @throws LicenseException  exception raised by the license handler
     */
    final void checkLicense() throws LicenseException {

        LicenseHandler.getInstance().checkLicense("Conformation Plugin Group",licenseEnvironment);
    }
    
    /**
     * Checks whether the current license permits execution.
     *
     * @return True if the current license permits execution, False otherwise.
     */
    public boolean isLicensed() {
        return LicenseHandler.getInstance().isLicensed("Conformation Plugin Group",licenseEnvironment);
    }
    
    /**
     * Sets the license environment.
     *
     * @param environment the license environment
     */
    public void setLicenseEnvironment(String environment) {

        licenseEnvironment = environment;
    }	
	
	/* RESULTS */
	
	/**
	 * Energy profile of one rotated dihedral.
	 */
	private class Atrop {
		Dihedral d;
		
		double min;
		double max;
		
		/* angle and energy at each sampling step */
		double[][] vals;	
		public Atrop(Dihedral d) {
			this.d = d;
			vals =new double[accuracy][2];
		}
		public void setMax(double max) {
			this.max = max;
		}
		public void setMin(double min) {
			this.min = min;
		}
		
	}
	
	public enum Accuracy {
		NORMAL(20), FAST(10), ACCURATE(100);
		private final int steps; 
		
		Accuracy(int steps) {
			this.steps = steps;
		}

		public int getSteps() {
			return steps;
		}
	}
	
	public AtropIsomerDetector() throws AlignmentException {
		
		amf = new AlignmentMoleculeFactory();
	    amf.setAromatize(true);
	    amf.setDehidrogenize(false);
	    amf.setCreateRingCenters(false);
	    amf.setColor(AlignmentProperties.ColoringScheme.SAME);
	    try {
			amf.setForceFieldPotential(new MMFF());
		} catch (MMFF94Exception e) {
			throw new AlignmentException(e);
		}
	    amf.setGenerateDistanceRanges(false);
	    amf.setNodeType(AlignmentProperties.NodeType.SIMPLE);
	    amf.setShape(AlignmentProperties.ShapeDescriptorPoints.NOTHING);
	}
	
	/**
	 * The simplest methyl  "rotations"  are not counted by default. 
	 * @param methylsRotatable set true, to count methyles as atrop bonds.
	 */
	public void setMethylsRotatable(boolean methylsRotatable) {
		this.methylsRotatable = methylsRotatable;
	}
	
	/**
	 * At least 2 atoms should rotate to create a meaningful atrop bond, suggested >=2
	 * Suggested value: 2
	 */
	public void setNumberOfAtomsAcceptToRotate(int numberOfAtomsAcceptToRotate) {
		this.numberOfAtomsAcceptToRotate = numberOfAtomsAcceptToRotate;
	}

	// ========================================================================
	//                               settings
	// ========================================================================
	
	/**
	 * 
	 * @param barrierLimit minimal energy range of an atrop bond
	 */
	public void setBarrierLimit(double barrierLimit) {
		this.barrierLimit = barrierLimit;
	}
	
	public void setSamplingAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}
	
  public void setSamplingAccuracy(Accuracy accuracy) {
    this.accuracy = accuracy.getSteps();
  }

	public void setFlexibleRingRotatableBondCount(int count) {
		amf.setFlexibleRingRotatableBondCount(count);
	}
	
	public void setFlexibleRingSize(int size) {
		amf.setFlexibleRingSize(size);
	}

	
	// ========================================================================
	//                               working
	// ========================================================================

	void setVis(Visualizer vis) {
		this.vis = vis;
	}

    /**
     * Returns true, if the atom atomNo be included in rotation part is a methyl and its 3 hydrogens. 
     */
	private boolean isMethylCapped(int atomNo, BitSet onBside) {
		if (resultMolecule.getAtom(atomNo).getAtno()==6 && onBside.cardinality()==3) {
			int hydCount = 0;
			for (int i=0; i<onBside.length();i++) {
				if (onBside.get(i) && resultMolecule.getAtom(i).getAtno()==1) {
					hydCount ++;
				}
			}
			return hydCount==3;
		}
		return false;
	}
	
	/**
	 * Gets molecule with H and coordinates calculated with AlignmentMoleculeFactory, and works with it's own "frozen" version.
	 * Recalculation should be executed at setting any parameter.
	 * @param molecule molecule with coordinates (no H necessary)
	 * @throws AlignmentException if the energy optimization fails
	 */
	public void calculate(Molecule molecule) throws AlignmentException {
		checkLicense();
		
		// Hydrogens are added before the 3D clean, so the cleaned coordinates and the side atom
		// counts below include them; methyl detection depends on the three explicit H atoms being
		// present.
		molecule.hydrogenize(true);
		if (molecule.getDim()!=3) {
			molecule.clean(3,null);
		}
			
		// results init (first to be avoid no molecule NPE)
		results = new ArrayList<Atrop>(molecule.getBondCount());
		realRotatableBondCount=0;
		possibleRotatableBondCount=0;
		
		// molecule init
		AlignmentMolecule m0 = amf.generate(0,molecule, false, true);
		resultMolecule = m0.getMoleculeOrig();
		// A rigid molecule has no dihedrals to scan; results stay empty and both counts stay zero.
		if (m0.isRigid()) {
			return;
		} else {
			fm = (FlexibleMolecule)m0;
			// Each dihedral rotates only its B side, so rotateBy moves a defined fragment while
			// the rest stays fixed.
			fm.setOneSideRotationForAllDihedrals(true);  // atrop mukodesnel szukseges
			possibleRotatableBondCount = fm.getDihedrals().size();
		}
		
		// function 
		f = new FunctionOneFlexibleMol(fm);
		
		if (vis != null) {
			ArrayList<AlignmentMolecule> l = new ArrayList<AlignmentMolecule>();
			l.add(fm);
			vis.init(l, null);
			f.setVis(vis);
		}
		
		
		// One full turn is split evenly: with NORMAL (20 steps) each step is 18 degrees, and the
		// accuracy-th step brings the bond back to its start angle.
		double stepRad =  2*Math.PI/(accuracy);
		for (int i=0; i<fm.getDihedrals().size(); i++ ) {
			Dihedral d = fm.getDihedrals().get(i);

			// chemical type atrop  #1:acceptable side size
			if (	d.atomsOnBside.cardinality() < numberOfAtomsAcceptToRotate
				|| d.atomsOnCside.cardinality() < numberOfAtomsAcceptToRotate)
			{
				continue;
			}
			// chemical type atrop #2:methyl (not count)
			if (methylsRotatable==false 
					&& ( isMethylCapped(d.nB.getFirstAtomSeq(), d.atomsOnBside) 
						 ||  isMethylCapped(d.nC.getFirstAtomSeq(), d.atomsOnCside) )) {						
				continue;
			}
			
			// temporary switch off rotation for this bond
			d.setEnabled(false);
			
			// trials for the energy range
			double minE=-1;
			double maxE=-1;
			Atrop atrop = new Atrop(d);
			for (int j=0; j<accuracy; j++) {
				d.rotateBy(stepRad);
				double e = getEnergy();
					
				// org save
				atrop.vals[j][0] = d.getAngle(); // should be done before the next rotation
				atrop.vals[j][1] = e;
				
				if (debug) {
					System.err.println(j+" "+d.nB.getFirstAtomSeq() + " " + d.nC.getFirstAtomSeq() + " " + d.getAngle() + " " + e);
				}
				if (j==0) {
					minE=e;
					maxE=e;
				}
				if (e>maxE) {
					maxE=e;
				}
				if (e<minE) {
					minE=e;
				}			
			}
			atrop.setMax(maxE);
			atrop.setMin(minE);
			
			// check limit
			double diff = maxE-minE;
			boolean add=true;
			// Only a strict excess counts: an energy range exactly equal to barrierLimit is not
			// reported.
			if (diff > barrierLimit) {
				results.add(atrop);
			}
			
			d.setEnabled(true);
		}	
		
		// Every dihedral that is skipped or stays below the barrier is counted as really
		// rotatable, including bonds that are never scanned.
		realRotatableBondCount= possibleRotatableBondCount - results.size();
	}
	
	/**
	 * Returns Atropisomer phenomenom containing bond numbers. 
	 */
	public int[] getAtropBonds() {
		int[] r = new int[results.size()];
		for (int i=0; i<r.length; i++) {
			int a1 = results.get(i).d.nB.getFirstAtomSeq();
			int a2 = results.get(i).d.nC.getFirstAtomSeq();
			// The bond index is looked up in resultMolecule from the first atom of each side node,
			// so the result refers to that molecule and not to a separately passed one.
			r[i]=resultMolecule.getBondTable().getBondIndex(a1,a2);
		}
		return r;
	}
	
	private double getEnergy() throws AlignmentException {
		
		// The function is reset before each optimization so that every rotation step starts from a
		// fresh state.
		f.reset();
		GradientOptimization gop = new GradientOptimization(f);
		
		// Each optimizer step is capped at 45 degrees per component, and the run stops once the
		// gradient RMS falls below 0.01.
		gop.setMaxStepComponent(Math.PI / 4);
		gop.setGradientRMSLimit(0.01);
		try {
			gop.run();
		} catch (GradientOptimization.GradientOptimizationException e) {
			throw new AlignmentException(e);
		}
		
		if (vis != null) {
			vis.showSteps();
		}
		
		return f.getFunctionValue();
	}
	
	/**
	 * After calculate, the # of the rotatable bonds that are not Atrop bonds.
	 */
	public int getRealRotatableBondCount() {
		return realRotatableBondCount;
	}
	
	public int getPossibleRotatableBondCount() {
		return possibleRotatableBondCount;
	}
	
	/**
	 * Returns the generated molecule (without dehydro, aromatics saved). 
	 */
	public Molecule getResultMolecule() {
		return resultMolecule;
	}
	
}
