/*
 * Holds the molecules, the constraints between atoms of different molecules and the
 * intra-molecular distance constraints, then drives a gradient optimization of the `function`
 * field over them. Molecules come from an AlignmentMoleculeFactory whose settings are copied in by
 * setProperty and the other setters, and each new molecule's ID is its index in `molecules`.
 * Constraints and lookups address molecules by that index. Intra-molecular constraints are created
 * with abstract point IDs, bound to atoms by mapIntraDist, and attached to flexible molecules by
 * addInternalCToMols. setAllRigid and optimization both use `function`, which removeAllMolecules
 * sets back to null.
 */
package beldetia.marvin.alignment;

import beldetia.license.Licensable;
import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.Molecule;

import java.util.ArrayList;

class AlignmentBase implements Licensable {

	AlignmentMoleculeFactory factory;

	ArrayList<AlignmentConstraint> //to define aligment
			alignmentC;
	/**
	 * The list index is the ID given to each molecule by addMolecule, so entries are only ever
	 * appended or cleared all at once.
	 */
	ArrayList<AlignmentMolecule> molecules;
	ArrayList<IntraMolDistanceConstraint> internalC;
	Visualizer vis;
	Function function;
	int stepLimit=-1;
	int timeLimit=-1;
	MProgressMonitor progressMonitor=null;
	/**
	 * Passed to GradientOptimization as its gradient RMS limit in optimization; smaller values
	 * demand a tighter fit.
	 */
	double convergenceLimit=1.0;
	/**
	 * Sent with the "3D Alignment" feature name on every license check.
	 */
	private String licenseEnvironment = "";

    AlignmentBase() {
        alignmentC = new ArrayList<AlignmentConstraint>();
        internalC = new ArrayList<IntraMolDistanceConstraint>();
        molecules = new ArrayList<AlignmentMolecule>();
        factory = new AlignmentMoleculeFactory();
    }

    /**
     * Copies every setting of the preset except orientation into the factory, so it changes only
     * molecules generated afterwards.
     */
    public void setProperty(AlignmentProperties ap){
		factory.setColor(ap.getColor());
		factory.setGenerateDistanceRanges(ap.isDistancerangeSet());
		factory.setNodeType(ap.getType());
		factory.setProximityPotType(ap.getProxy());
		factory.setShape(ap.getShape());
		factory.setNotSpecCase(ap.getNotSpec());
	}

	public AlignmentProperties.NodeType getNodeType() {
		return factory.getNodeType();
	}

	public NodeColor getNodeColor() {
		return factory.getColor();
	}

    public void setAromatize(boolean b){
        factory.setAromatize(b);
    }

    public void setDehidrogenize(boolean b){
        factory.setDehidrogenize(b);
    }

	public void setFlexibleRingSize(int size) {
		factory.setFlexibleRingSize(size);
	}

	public void setFlexibleRingRotatableBondCount(int count) {
		factory.setFlexibleRingRotatableBondCount(count);
	}

	void addMol(AlignmentMolecule molOb)  {
		molecules.add(molOb);
	}

    /**
     * The ID is the list size before the add, so the first molecule gets 0 and IDs match list
     * positions.
     */
    void addMolecule(Molecule mOb, boolean flexible, boolean fixed) throws AlignmentException {
        molecules.add( factory.generate(molecules.size(), mOb, fixed, flexible) );
    }

	/**
	 * For each non-rigid molecule, true freezes all bonds and switches proximity off, and false
	 * does the opposite. Non-rigid molecules are cast to FlexibleMolecule.
	 */
	void setAllRigid(boolean b) {
		if (function == null) {
			throw new UnsupportedOperationException("Function cannot be null here!!");
		}
		for (final AlignmentMolecule molecule : molecules) {
			if (!molecule.isRigid()) {
				FlexibleMolecule flx = (FlexibleMolecule) molecule;
				flx.freezeAllBonds(b);
				flx.setProximity(!b);
			}
		}
	}

	/**
	 * Rejects a pair whose endpoints are equal and a pair already present in either order. The
	 * endpoints are point IDs, not atoms, until mapIntraDist binds them.
	 */
	void addIntraMolDistanceConstraint(int pID1, int pID2, double d, double w, double cut, PotentialType type) throws AlignmentException {
		if (pID1 == pID2) {
			throw new AlignmentException("The two endpoint IDs are equal.");
		}
		for (IntraMolDistanceConstraint c : internalC) {
			if ((c.getP1ID() == pID1 && c.getP2ID() == pID2) || (c.getP1ID() == pID2 && c.getP2ID() == pID1)) {
				throw new AlignmentException("Internal distance with this pointID was found. " + pID1 +" "+pID2);
			}
		}

		PotentialFunction potential = null;
		if (type == PotentialType.QUADRATIC) {
			potential = new QuadraticPotential(w, d, cut);
		}
		if (type == PotentialType.BOWL) {
			// The bowl potential gets half the requested distance, so d = 4.0 becomes 2.0.
			potential = new InternalBowlPotential(d / 2.0, cut, w);
		}

		IntraMolDistanceConstraint intP = new IntraMolDistanceConstraint(pID1, pID2, potential);
		internalC.add(intP);
	}

    /**
     * Clones molecule 0's aligned structure and fuses the others into the clone in list order, so
     * the first molecule's own result is not altered by fuse. At least one molecule must be
     * present.
     */
    Molecule getAlignedMoleculesAsFragments(){
        Molecule result = getMoleculeWithAlignedCoordinates(0).cloneMolecule();
        for(int i = 1; i < molecules.size(); i++){
            result.fuse( getMoleculeWithAlignedCoordinates(i) );
        }
        return result;
    }

	Molecule getMoleculeWithAlignedCoordinates(int molecule){
        return molecules.get(molecule).getAlignedMolecule();
    }

	/**
	 * Counts either nodes (gaussian) or atoms per molecule to size the array, then takes the first
	 * `local` node coordinates of each molecule in turn. Example: with 3 and 5 atoms and gaussian
	 * false, the array has 8 rows and the second molecule's node 0 is row 3.
	 */
	static double[][] getCrd(boolean gaussian, ArrayList<AlignmentMolecule> weOptimize) {
		int count = 0;
		for (final AlignmentMolecule molecule : weOptimize) {
			if (gaussian) {
				count += molecule.nodes.size();
			} else {
				count += molecule.getAtomCount();
			}
		}
		double[][] coordinates = new double[count][];
		int systemIndex = 0;
		for (final AlignmentMolecule molecule : weOptimize) {
			int local = molecule.getAtomCount();
			if (gaussian) {
				local = molecule.nodes.size();
			}
			for (int i = 0; i < local; i++) {
				coordinates[systemIndex++] = (molecule.nodes.get(i).getCrd());
			}
		}
		return coordinates;
	}

	/**
	 * Offers atom `num` of molecule `molID` to every intra-molecular constraint with point ID
	 * `map`, so one call can bind several constraints. It throws if none accepted.
	 */
	void mapIntraDist(int molID, int num, int map) throws AlignmentException {
		if (molecules.size() <= molID) {
			throw new AlignmentException("First define molecule, than add map.");
		}
		AlignmentMolecule mol = molecules.get(molID);
		if (num < 0 || num > mol.getNodeCount()) {
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		}
		boolean maped = false;
		for (IntraMolDistanceConstraint intraDist : internalC) {
			if (intraDist.tryToMap(mol.getAtom(num), map)) {
				maped = true;
			}
		}
		if(!maped){
			throw new AlignmentException("This pointID was not found ");
		}
	}

	/**
	 * Runs resetIntraDistMap after clearing molecules, so only the constraints' mappings are reset
	 * and internalC itself is kept. Setting function to null means a new function is needed before
	 * optimizing.
	 */
	void removeAllMolecules() {
		molecules.clear();
		alignmentC.clear();
		resetIntraDistMap();
		function = null;
	}

	/**
	 * Looks only in the list matching the constraint's kind and matches by equals. A second match
	 * in the same list is treated as an error and throws, because each constraint is expected
	 * there at most once. Returns whether anything was removed.
	 */
	boolean removeThisConstraintOnly(Constraint constraint) {
		boolean res = false;
		if(constraint instanceof AlignmentConstraint){
			for (int i = 0; i < alignmentC.size(); i++) {
				AlignmentConstraint c = alignmentC.get(i);
				if (c.equals(constraint)) {
					if(res){
						System.err.println(c);
						System.err.println(constraint);
						throw new UnsupportedOperationException("bug");
					}
					alignmentC.remove(i);
					res = true;
				}
			}
		}
		if(constraint instanceof MolecularConstraint){
			for (int i = 0; i < internalC.size(); i++) {
				if (((MolecularConstraint) internalC.get(i)).equals(constraint)) {
					if(res){
						throw new UnsupportedOperationException("bug");
					}
					internalC.remove(i);
					res = true;
				}
			}

		}
		return res;
	}

	/**
	 * Matches on each molecule's getMolID rather than its list position, and returns null when no
	 * molecule has that ID.
	 */
	double[][] getCrd(int molNum) {
		for (final AlignmentMolecule molecule : molecules) {
			if (molecule.getMolID() == molNum) {
				return molecule.getMolCrd();
			}
		}
		return (double[][]) null;
	}

	/**
	 * Weighted root mean square over both constraint lists: sqrt(sum of w·d² / sum of w). Example:
	 * weights 1 and 3 with squared distances 4 and 0 give sqrt(4/4) = 1.0.
	 */
	double calcRMSD() {
		double res = 0;
		double weightAll = 0;
		for (AlignmentConstraint c : alignmentC) {
			double w = c.getWeight();
			res += c.getDistSQ() * w;
			weightAll += w;
		}
		for (IntraMolDistanceConstraint c : internalC) {
			double w = c.pot.getWeight();
			res += c.getMSDComponent() * w;
			weightAll += w;
		}
		res = res / weightAll;

		return Math.sqrt(res);
	}

	void calcMatch() {
		int mismatch = 0;
		int all = 0;
		for (AlignmentConstraint c : alignmentC) {
			if (c instanceof Matchable) {
				Matchable m = (Matchable) c;
				all++;
				if (!m.isMatch()) {
					mismatch++;
				}
			}
		}
	}

	/**
	 * Both molecule indices must differ and already exist, and each atom number is checked against
	 * its molecule's node count before the two nodes are looked up.
	 */
	void addAlignmentConstraint(int mol1Num, int atNum1, int mol2Num, int atNum2, double d, double w, PotentialType type, int status) throws AlignmentException {
		if (mol1Num == mol2Num) {
			throw new AlignmentException("MolIDs cannot be the same.");
		}
		if (molecules.size() <= mol1Num) {
			throw new AlignmentException("No molecule is added. MolID: " + mol1Num);
		}
		if (molecules.size() <= mol2Num) {
			throw new AlignmentException("No molecule is added. MolID: " + mol2Num);
		}
		if (atNum1 < 0 || atNum1 > molecules.get(mol1Num).getNodeCount()) {
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		} else if (atNum2 < 0 || atNum2 > molecules.get(mol2Num).getNodeCount()) {
			throw new AlignmentException("Atom sequence number is not valid for this molecule.");
		}
		Node a1 = molecules.get(mol1Num).getAtom(atNum1);
		Node a2 = molecules.get(mol2Num).getAtom(atNum2);
		AlignmentConstraint c = new AlignmentConstraint(a1, a2, d, w, type);
		c.setStatus(status);
		alignmentC.add(c);

	}

	void addAlignmentConstraint(AlignmentConstraint c) {
		alignmentC.add(c);
	}

	/**
	 * Every intra-molecular constraint must already be mapped. Mapped constraints on rigid
	 * molecules are skipped, and the first unmapped one throws, leaving earlier ones attached.
	 */
	void addInternalCToMols() throws AlignmentException {
		for (IntraMolDistanceConstraint c : internalC) {
			if (c.isAssigned()) {
				AlignmentMolecule mol = molecules.get(c.getMolID());
				if (mol.isRigid()) {
					continue;
				}
				((FlexibleMolecule) mol).addIntraMolConstr(c);
			} else {
				throw new AlignmentException("MolecularConstraint was not mapped ");
			}
		}
	}

    /**
     * Throws LicenseException when the "3D Alignment" feature is not licensed in the current
     * environment.
     */
    final void checkLicense() throws LicenseException {
        LicenseHandler.getInstance().checkLicense("3D Alignment", licenseEnvironment);
    }

    public boolean isLicensed(){
        return LicenseHandler.getInstance().isLicensed("3D Alignment", licenseEnvironment);
    }

    public void setLicenseEnvironment(String env){
        licenseEnvironment = env;
    }

	boolean debug =false;

	/**
	 * Does nothing, not even fillStatus, if the progress monitor is already cancelled. Otherwise
	 * it resets the function, initializes any visualizer with the current molecules and
	 * constraints, and runs the optimizer only when there are variables. Each step component is
	 * capped at π/2.
	 */
	void optimization() throws AlignmentException {
		if(progressMonitor!=null && progressMonitor.isCanceled()){
			return;
		}
		function.reset();
		if (vis != null) {
			function.setVis(vis);
			vis.init(molecules, alignmentC);
		}
		if (function.variables.length > 0) {
			GradientOptimization grad = new GradientOptimization(function);
			grad.setGradientRMSLimit(convergenceLimit);
			grad.setMaxStepComponent(Math.PI/2.0);
			function.setGr(grad);
			grad.setChangeCorrector(function.getChangeCorrector());
			try {

				grad.run();
				// A run stopped by the function's own cancellation is not reported as unconverged.
				// Otherwise non-convergence marks the status, and it throws only in debug mode.
				if(!function.isCancelled() && !grad.isOptimizationConverged()){
					function.getStatusOpt().setConverged(false);
					if(Alignment.DEBUG){
						throw new AlignmentException("Optimization was not converged.");
					}
					System.err.println("NOT CONVERGED!");				
				}
			} catch (GradientOptimization.GradientOptimizationException ex) {
				// Optimizer failures are rethrown unchecked, so callers see no AlignmentException
				// for them.
				throw new UnsupportedOperationException(ex);
			}
		}
		// Runs even when there were no variables, so the status is always filled after a
		// non-cancelled call.
		function.fillStatus();
	}

	/**
	 * Unmaps every intra-molecular constraint and detaches them from flexible molecules.
	 * mapIntraDist and addInternalCToMols must be repeated before the next optimization.
	 */
	void resetIntraDistMap() {
		for (IntraMolDistanceConstraint c : internalC) {
			c.reset();
		}

		for (final AlignmentMolecule molecule : molecules) {
			if (!molecule.isRigid()) {
				FlexibleMolecule fx = (FlexibleMolecule) molecule;
				fx.removeAllIntraMolConstr();
			}
		}
	}

	/**
	 * Restores each molecule's starting geometry and leaves all constraints in place.
	 */
	void resetCoordinates() {
		for (final AlignmentMolecule molecule : molecules) {
			molecule.resetToOriginalCoordinates();
		}
	}

	/**
	 * Also detaches constraints from flexible molecules, so no molecule keeps one that has left
	 * internalC.
	 */
	void removeAllConstraints() {
		internalC.clear();
		alignmentC.clear();
		for (final AlignmentMolecule molecule : molecules) {
			if (!molecule.isRigid()) {
				((FlexibleMolecule) molecule).removeAllIntraMolConstr();
			}
		}
	}

	void setVis(Visualizer vis) {
		this.vis = vis;
	}

	Status getStatusOpt() {
		return function.getStatusOpt();
	}

	AlignmentMolecule getAlignmentMolecule(int i) {
		return molecules.get(i);
	}

	public int getStepLimit() {
		return stepLimit;
	}

	public void setStepLimit(int stepLimit) {
		this.stepLimit = stepLimit;
	}

	public int getTimeLimit() {
		return timeLimit;
	}

	public void setNodeType(AlignmentProperties.NodeType type) {
		factory.setNodeType(type);
	}

	public void setTimeLimit(int timeLimit) {
		this.timeLimit = timeLimit;
	}
    /**
     * Only flexible molecules are changed. The visualizer, if set, then shows the new state.
     */
    void randomizeDihedrals(){
        for(final AlignmentMolecule molecule: molecules){
            if(!molecule.isRigid()){
                ((FlexibleMolecule)molecule).randomizeDihedrals();
            }
        }
		if(vis!=null){
        	vis.showSteps();
		}
    }

	StatusMol getStatusMol(int i) {
		return molecules.get(i).getStatus();
	}

	public void setProgressMonitor(MProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
	}

	/**
	 * Fills the monitor to its maximum, whatever progress was reported before.
	 */
	void setProgressMonitorFinalState() {
		if(progressMonitor!=null){
			progressMonitor.setProgressValue(progressMonitor.getMaximum());
		}
	}

	void setConvergenceLimit(double convergenceLimit) {
		this.convergenceLimit = convergenceLimit;
	}

	public void setProximity(AlignmentProperties.ProximityPotentialType proxy) {
		factory.setProximityPotType(proxy);
	}
}
