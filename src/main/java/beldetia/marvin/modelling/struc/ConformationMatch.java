package beldetia.marvin.modelling.struc;

import beldetia.formats.MolExporter;
import beldetia.marvin.alignment.AlignRigidEasy;
import beldetia.marvin.io.MolExportException;
import beldetia.marvin.modelling.debug.ErrPrint;
import beldetia.marvin.modelling.gui.StructureStream;
import beldetia.marvin.modelling.linalg.GradientOptimization;
import beldetia.marvin.modelling.linalg.JLinAlg;
import beldetia.marvin.modelling.linalg.JQuatFit;
import beldetia.marvin.modelling.mm.ForceField;
import beldetia.marvin.modelling.mm.mmff94.MMFF94;
import beldetia.marvin.modelling.mm.mmff94.MMFF94Exception;
import beldetia.marvin.modelling.util.SimpleCanceller;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.File;
import java.io.IOException;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Vector;

/**
 * Compares a stream of conformers and eliminates the similar ones.
 */
public class ConformationMatch implements Runnable {
    /**
     * default match limit for two conformers to be identical [&Aring;]
     */
    public static final double DEFAULT_MATCH_LIMIT = 0.5;

    /**
     * match limit for two conformers to be identical [&Aring;]
     */
    private double matchLimit = DEFAULT_MATCH_LIMIT;

    /**
     * Molecule for whose conformers are being tested.
     */
    private Molecule mol = null;

    /**
     * Identity match of the corr. atoms of mol, the identity/hindered rotations
     * are freezed. '-1' atoms are interchangeable.
     */
    private int[] frozenmatch = null;

    /**
     * the source of the conformers of mol
     */
    private StructureStream strSource = null;

    /**
     * The substructure search engine
     */
    private Substructure3DSearch sss = new Substructure3DSearch();

    /**
     * the store for the conformers
     */
    private Vector<Molecule> conformations = new Vector<Molecule>();

    /**
     * Grinv(2) 'GrInv' code
     */
    private int[] grinv = null;

    /**
     * control flag for limited automatic operations
     */
    private boolean automatic = false;

    /**
     * used for energy minimization
     */
    private ForceField ff = null;

    /**
     * The key for the molecule property where the energy is stored.
     */
    private String energyPropertyKey = null;

    /**
     * maximum number of molecules to compare
     */
    private int countLimit = 1000;

    /**
     * energy window for acceptance of conformers above the minimum [kcal/mol]
     */
    private double energyWindow = 5.0;

    /**
     * counter counts all compounds
     */
    private int count = 0;

    /**
     * global minimum
     */
    private double lowestEnergy = 0.0;

    /**
     * Matchlist for identical conformers, mols are periodically eliminated
     *
     * <p>
     * two equivalent structures matched in single ways leads to two different
     * conformers, take care of it
     */
    private int[][] matchlist = null;

    /**
     * quaternion fit on the last accepted conformer
     */
    private JQuatFit qfit = null;

    /**
     * offset of the unread, unrecognized mols
     */
    private int takenConformations = 0;

    /**
     * enable or disable increasing count limit
     */
    private boolean setCount = true;

    /**
     * temporal counter for counting our success to find new conformers
     */
    private int ccounter = 0;

    /**
     * enables the energy optimization of the added conformations
     */
    private boolean opt = false;

    private boolean hasConformations = false;

    // used for canceling task
    private SimpleCanceller canceller = null;

    // if this is set, each conformer read from the stream is written to the
    // debugTrajctory.sdf file before it is added
    private boolean debugTrajectory = true;
    private MolExporter trajExporter = null;

    // energy minimization for removing too close structures

    private ForceField off = null;
    private GradientOptimization o = null;

    /**
     * Maximal number of conformations to find.
     */
    private int maxNumberOfConformations = Integer.MAX_VALUE;
    
    private AlignRigidEasy align = null;
    
    public ConformationMatch(StructureStream strSource, Molecule mol) {
        this.strSource = strSource;
        if (mol != null) {
        	setMolecule(mol);
            setHasConformations(true);
        }
    }

    /**
     * intializes this object properly but requires more structure data
     */
    private void init(){
       // select positions where the identity/hindered rotation takes place
        if (!hasConformations && (mol == null || mol.isEmpty())) {
            throw new UnsupportedOperationException("ConformationMatch cannot run with null or empty molecule.");
        }
        if (mol != null && mol.getFragCount() > 1) {
        	// TODO To implement for multiple fragments, the fragments have to
        	// be stored, then grinv has to be calculated for each fragment and
        	// grinv positions have to be sequentially assigned to them.
            throw new UnsupportedOperationException("ConformationMatch is not yet implemented for molecules containing more than one fragment. Sorry.");
    	}

        // One GrInv class code per atom of mol; the conformers read in run() are checked against
        // this array, so it must be computed on the reference molecule before any conformer
        // arrives.
        grinv = new int[mol.getAtomCount()];
        mol.getGrinv(grinv, 2);
        int[] classAtoms = null;
        // first we group the atoms in their equivalence class
        HashMap<Integer, int[]> map = new HashMap<Integer, int[]>();
        BitSet miter = new BitSet();
        // Groups atom indices by GrInv code, e.g. codes {7,3,7} give 7 -> {0,2} and 3 -> {1}; each
        // hit rebuilds the array one slot longer.
        for (int i = 0; i < grinv.length; i++) {
            classAtoms = map.get(grinv[i]);
            if (classAtoms != null) {
                int[] newclassAtoms = new int[classAtoms.length+1];
                newclassAtoms[classAtoms.length] = i;
                for (int j = 0; j < newclassAtoms.length - 1; j++) {
                    newclassAtoms[j] = classAtoms[j];
                }
                map.put(grinv[i], newclassAtoms);
            } else {
                classAtoms = new int[1];
                classAtoms[0] = i;
                map.put(grinv[i], classAtoms);
            }
        }
        // now, the position of the atoms in the equivalence classes should be frozen
        for (int i = 0; i < grinv.length; i++) {
            classAtoms = map.get(grinv[i]);
            // Only classes with two or more atoms are marked; a lone atom keeps a fixed position
            // in the match.
            if (classAtoms != null && classAtoms.length > 1) {
                miter.set(i);
            }
        }
        // create the default identity frozen match
        frozenmatch = new int[mol.getAtomCount()];
        // The offset is never changed here, so every atom not marked gets its own index.
        int offset = 0;
        for (int i = 0; i < mol.getAtomCount(); i++) {
            if (miter.get(i)) {
                // Marked atoms get -1 so the search may map them onto any equivalent atom; e.g.
                // codes {7,3,7} give frozenmatch {-1,1,-1}.
                frozenmatch[i] = -1;
            } else {
                frozenmatch[i] = i + offset;
            }
        }
        sss.setTarget(mol);

        ErrPrint.errPrint("Frozen match:", frozenmatch);
        ErrPrint.errPrint("GrInv", grinv);

        // The frozen match and both geometry and exact matching flags must be set after setTarget,
        // as add() repeats for every stored conformer.
        sss.setFrozenMatch(frozenmatch);
    	sss.setIgnoreGeometryMatching(false, getMatchLimit());
    	sss.setIgnoreExactMatching(false);
        ccounter = 0;

        // without automatic mode a zero count limit means no limit
        if (!automatic && countLimit == 0) {
            setCountLimit(Integer.MAX_VALUE);
        }
    }

    /** The non-changeable part of the work */
    public void run() {
        strSource.setMolecule(mol);
        // The force field, if set, is initialised on the reference molecule once, before the
        // first conformer.
        if (ff != null) {
            ff.init(mol);
        }
        while (strSource.hasNext()) {
            if (getCanceller() != null && getCanceller().isCancelled()) {
                System.err.println("Cancel.");
                strSource.exit();
                return;
            }
            // exit if a file named STOP is present
            if ((new File("STOP")).exists()) {
                System.err.println("File STOP was found, exit.");
                strSource.exit();
                return;
            }

            // exit after count exceeded
            if (count > countLimit) {
                if (automatic && setCount && ccounter > 0) {
                    setCountLimit(count * 3);
                    ccounter = 0;
                } else {
                    if (automatic) {
                        System.err.println("Automatic count limit " + countLimit
                                + " reached.");
                    } else {
                        System.err.println("Count limit " + countLimit + " reached.");
                    }
                    break;
                }
            }

            Molecule conformer = strSource.next();
            // The trajectory is only written for generated conformers, not when conformations are
            // already given; if the exporter could not be created, the conformer is not
            // written.
            if (debugTrajectory && !hasConformations()) {
                if (trajExporter == null) {
                    try {
                        trajExporter = new MolExporter("debugTrajctory.sdf", "sdf");
                    } catch (MolExportException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (trajExporter != null) {
                    try {
                        trajExporter.write(conformer);
                    } catch (MolExportException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (mol == null || conformer.getAtomCount() != mol.getAtomCount()){
            	if(mol != null)
            		throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
            }else{
            	int[] gr = new int[conformer.getAtomCount()];
            	conformer.getGrinv(gr, 2);
            	// The GrInv codes of a conformer may be shifted by a constant against those of
            	// mol; the shift is taken from atom 0 and every later atom must match with that
            	// same shift, or the conformer counts as another molecule.
            	int first = 0;
            	for(int i = 0; i < gr.length; i ++){
            		if (gr[i] != grinv[i] + first){
            			if(i != 0)
            				throw new UnsupportedOperationException("ConformationMatch can only be applied to conformations of the SAME molecule.");
            			else
            				first = gr[i] - grinv[i];
            		}
            	}
            }
            // On acceptance the quaternion fit is rebuilt on this conformer and the success
            // counter used by the automatic limit is raised.
            if (add(conformer)) {
                // supermodify the target mol and the next
                qfit = new JQuatFit(ConformerEquivalenceUtils.getMolCoordinates(conformer));
                ccounter++;
            }

            synchronized(conformations) {
	            // Stops once the store holds more than the maximum, so it can end with one
	            // conformer above maxNumberOfConformations.
	            if (conformations.size() > maxNumberOfConformations)
	            {
	            	strSource.exit();
	            	return;
	            }
            }

            count++;
        }
        strSource.exit();
    }

    /**
     * Fetch the energy of the conformer from the property named by the energy property key.
     * If no key is set, the energy is calculated with the force field and stored in the
     * property 'Conformation_Energy'.
     */
    public double getEnergy(Molecule conformer) {
        double energy=0.0;

        if (getEnergyPropertyKey() != null) {
            energy = Double.parseDouble(conformer.getProperty(getEnergyPropertyKey()));
            System.err.println("Energy from property is " + energy);
        } else if (getFf() != null) {
            if (!getFf().isInit()) {
                getFf().init(conformer);
            }
            ff.setCrd(getCoords(conformer));
            energy = ff.getEnergy();
            System.err.println("Calculated energy is " + energy);

            // rewrite for the possible later usage
            conformer.setProperty("Conformation_Energy",Double.toString(energy));
        } else {
            throw new UnsupportedOperationException("No way to get the energy of the conformation in ConformationMatch, set the proper property key or forcefield.");
        }
        return energy;
    }

    /**
     * Should add all non-identical conformers to the final store.
     * This is -not- multithread methods, the caller should guarantee the
     * synchronization.
     *
     * @param newConformation the structure to add
     * @return true if the structure is unique
     */
    public boolean add(Molecule newConformation){
        if(align == null){
        	align = new AlignRigidEasy();
        	// The first conformer passed becomes the alignment reference, so the first call never
        	// compares against anything.
        	align.setReference(newConformation);
        }
    	int conformationCount;

        synchronized(conformations) {
            conformationCount = conformations.size();
            if(conformations == null) {
                conformations = new Vector<Molecule>();
            }
        }
        boolean clone  = true;

        // Fast rejection: an RMSD below the match limit against the last accepted conformer means
        // a duplicate. A NaN RMSD fails this test, so the conformer goes on to the full search.
        if(conformationCount>0){
            // init the matchlist if neccessary
            if (matchlist == null){
                matchlist = new int[2][newConformation.getAtomCount()];
                for(int i = 0;i < matchlist[0].length;i++){
                    matchlist[0][i] = i;
                    matchlist[1][i] = i;
                }
            }

            align.setRotatable(newConformation);
            align.align();
            double rmsd = align.rmsd();
            // BE CAREFUL: if only this check fails the added conformation is
            // never compared with the conformations
            if (Double.isNaN(rmsd)) System.err.println("Alignement failed due to NaN.");

            if(rmsd<getMatchLimit()) return false;
            // update the reference to the last conformation
            align.setReference(newConformation);
        }


        /*
         * minimize the energy of the conformation to be added.
         */

        off = null;
        double[] backupVariables = null;
        // With optimisation on, the conformer is minimised before comparison; a shared force field
        // has its variables saved and restored afterwards so its state for other callers stays the
        // same.
        if(isOpt()){
	        try {
	            off = getFf();
	            if(off == null) {
	                o = null;
	                off = new MMFF94();
	                off.init(newConformation);
	                off.setCrd(getMolCoordinates(newConformation));
	            } else {
	                if(!off.isInit()){
	                    off.init(newConformation);
	                }
	                backupVariables = JLinAlg.VectCopy(off.getVariables());
	                off.setCrd(getMolCoordinates(newConformation));
	            }

	            if(o == null){
	                o = new GradientOptimization(off);
	            }
	        } catch (MMFF94Exception e) {
	             e.printStackTrace();
	             return false;
	        }
	        try {
	            o.setVerboseLevel(1);
	            o.setGradientRMSLimit(0.00001);
	            // A failed minimisation rejects the conformer outright.
	            if(!o.run()){
	                return false;
	            }
	        } catch (GradientOptimization.GradientOptimizationException e1) {
	             e1.printStackTrace();
	        }

	        // copy the minimum to the mol
	        newConformation = off.getMoleculeWithLastUsedCoordinates();
	        if (getEnergyPropertyKey() == null)
	        {
	        	// Setting default property name
	        	setEnergyPropertyKey("MMFF94_Energy");
	        }
	        newConformation.setProperty(getEnergyPropertyKey(),Double.toString(off.getEnergy()));
	        if(backupVariables != null){
	            off.setCrd(backupVariables);
	        }
	        // Minimised conformers are always cloned before storing because they come from the
	        // force field.
	        clone = true;
        }

        boolean found = false;// whether the structure was found among the conformations
        if(conformationCount>0){
            if (newConformation != mol && !clone) {
                sss.setQuery(newConformation);
            } else {
                clone = true;
                sss.setQuery(newConformation.cloneMolecule());
            }
            sss.setQueryCoordinates(ConformerEquivalenceUtils.getMolCoordinates(newConformation));
            // The newest stored conformers are searched first, as a new conformer is most likely
            // to repeat a recent one; the search stops at the first match.
            for(int j=conformations.size()-1;j>=0;j--){
                sss.setTarget(conformations.elementAt(j));
                double[][] targetCoordinates = ConformerEquivalenceUtils.getMolCoordinates(
    					conformations.elementAt(j));
            	sss.setTargetCoordinates(ConformerEquivalenceUtils.getMolCoordinates(
            			conformations.elementAt(j)));
                sss.setIgnoreGeometryMatching(false, getMatchLimit());
                sss.setIgnoreExactMatching(false);
                sss.setFrozenMatch(frozenmatch);
                found = (found || sss.findFirst());
                if(found) {
                    // fit this structure on the old one
                    int[] match = sss.getResult();
                    int[] idmatch = new int[newConformation.getAtomCount()];
                    for(int k = 0;k < idmatch.length;k++){
                        idmatch[k] = k;
                    }
                    // The fit result is not kept; a match alone makes the conformer a duplicate.
                    new JQuatFit(targetCoordinates).quatfit(ConformerEquivalenceUtils.getMolCoordinates(newConformation), new int[][]{match, idmatch});
                }
                if(found) break;
            }
        }
        if(found) {
            return (!found);
        }

        double energy = 0.0;
        // Energy comes from an initialised force field if there is one; otherwise from getEnergy
        // only for generated conformers, else it stays 0.
        if (getFf() != null && getFf().isInit()) {
            getFf().setCrd(getMolCoordinates(newConformation));
            energy = getFf().getEnergy();
        } else if (!hasConformations()) {
            energy = getEnergy(newConformation);
        }
        // The first conformer read sets the energy baseline; later ones are not compared against
        // it to lower it, so acceptance depends on the order of generation.
        if (count == 0) {
            setLowestEnergy(energy);
        }
        // let the result be dependent from the order of the generation
        if (!found && (Double.isInfinite(energyWindow) || energy < lowestEnergy + energyWindow)) {
            System.err.println("Energy of the new conformation is: " + energy);
            synchronized(conformations){
                if (clone) {
                    conformations.addElement(newConformation.cloneMolecule());
                } else {
                    conformations.addElement(newConformation);
                }
                System.err.println("Storage size is " + conformations.size() +
                        " at " + count);
            }
            // if we had some success raise the count limit 3 times
            if (automatic && count * 3 > countLimit) {
                setCountLimit(count * 3);
                setCount = true;
                ccounter = 0;
            }

            if (conformations.size() > maxNumberOfConformations)
            	return false;
            
        }
        return (!found);
    }

    /**
     * Method which returns the atom coordinates in one array.
     *
     * @param mf the molecule
     * @return double[]
     */
    private double[] getCoords(Molecule mf) {
        double[][] coordsFrag = ConformerEquivalenceUtils.getMolCoordinates(mf);
        double[] coords = new double[3 * coordsFrag.length];

        for (int i = 0; i < coordsFrag.length; i++){
            coords[3 * i] = coordsFrag[i][0];
            coords[3 * i + 1] = coordsFrag[i][1];
            coords[3 * i + 2] = coordsFrag[i][2];
        }
        return coords;
    }

    /**
     * Returns the conformations of the object.
     *
     * The method returns all non-identical conformations in var 'conformations'.
     *
     * @return all conformers stored in this object, an empty array if no conformer stored yet
     */
    public Molecule[] getConformations() {
        Molecule[] retVal = new Molecule[getConformationCount()];
        // The array is sized under the lock but filled outside it, so a concurrent add can make
        // toArray return a larger array.
        return conformations.toArray(retVal);
    }

    /**
     * The method returns the unread conformations.
     *
     */
    public Molecule[] getRemainingConformations() {
        Molecule[] retVal = null;

        synchronized(conformations){
            // Returns only conformers stored since the previous call and marks them as taken; a
            // second call with no new conformers gives an empty array.
            retVal = new Molecule[conformations.size() - takenConformations];
            for(int i = 0; i < retVal.length; i++){
                retVal[i] = conformations.elementAt(i + takenConformations);
            }
            takenConformations = conformations.size();
        }

        return retVal;
    }
    
    /**
     * Returns the number of generated conformers.
     */
    public int getConformationCount() {
        synchronized(conformations) {
            return conformations.size();
        }
    }

    /**
     * @param matchLimit - the matchLimit to set
     */
    public void setMatchLimit(double matchLimit) {
        this.matchLimit = matchLimit;
        sss.setIgnoreGeometryMatching(false, matchLimit);
    }

    /**
     * @return Returns the matchLimit.
     */
    public double getMatchLimit() {
        return matchLimit;
    }

    public void setMolecule(Molecule mol) {
        this.mol = mol;
        init();
    }

    public Molecule getMol() {
        return mol;
    }

    public void setStrSource(StructureStream strSource) {
        this.strSource = strSource;
        init();
    }

    public StructureStream getStrSource() {
        return strSource;
    }

    /**
     * @param automatic The automatic to set.
     */
    public void setAutomatic(boolean automatic) {
        this.automatic = automatic;
    }

    /**
     * @return Returns the automatic.
     */
    public boolean isAutomatic() {
        return automatic;
    }

    /**
     * @return Returns the ff.
     */
    public ForceField getFf() {
        return ff;
    }
    /**
     * @param ff The ff to set.
     */
    public void setFf(ForceField ff) {
        this.ff = ff;
    }

    /**
     * @return Returns the energyPropertyKey.
     */
    public String getEnergyPropertyKey() {
        return energyPropertyKey;
    }
    /**
     * @param energyPropertyKey The energyPropertyKey to set.
     */
    public void setEnergyPropertyKey(String energyPropertyKey) {
        this.energyPropertyKey = energyPropertyKey;
    }

    /**
     * @return Returns the countLimit.
     */
    public int getCountLimit() {
        return countLimit;
    }
    /**
     * @param countLimit The countLimit to set.
     */
    public void setCountLimit(int countLimit) {
        System.err.println("Set count limit to " + countLimit);
        this.countLimit = countLimit;
    }
    /**
     * @param countLimit The countLimit to set.
     */
    public void setCountLimit(long countLimit) {
        System.err.println("Set count limit to " + countLimit);
        // The long goes to Math.round(float), which returns an int; a value above
        // Integer.MAX_VALUE gives Integer.MAX_VALUE.
        this.countLimit = Math.round(countLimit);
    }

    /**
     * @return Returns the energyWindow.
     */
    public double getEnergyWindow() {
        return energyWindow;
    }
    /**
     * @param energyWindow The energyWindow to set.
     * Set Double.POSITIVE_INFINITY to disable energy window.
     */
    public void setEnergyWindow(double energyWindow) {
        this.energyWindow = energyWindow;
    }

    /**
     * Sets conformations for the existing conformations cache.
     */
    public void setConformations(Vector<Molecule> conformations) {
        // Replaces the store wholesale; readers holding the old Vector keep locking on it.
        this.conformations = conformations;
    }

    /**
     * Sets the energy of the lowest energy conformation.
     */
    public void setLowestEnergy(double lowestEnergy) {
        this.lowestEnergy = lowestEnergy;
    }

    public double getLowestEnergy() {
        return lowestEnergy;
    }

    /**
     * Sets optimization of added conformations.
     */
    public void setOpt(boolean opt) {
        this.opt = opt;
    }

    /**
     * Returns optimization of added conformations.
     */
    public boolean isOpt() {
        return opt;
    }

    /**
     * Sets if the conformations already exist in the given molecule.
     */
    public void setHasConformations(boolean hasConformations) {
        this.hasConformations = hasConformations;
    }

    /**
     * Returns if the conformations already exists in the given molecule, instead of generating them.
     */
    public boolean hasConformations() {
        return hasConformations;
    }

    public void setCanceller(SimpleCanceller canceller) {
        this.canceller = canceller;
    }

    public SimpleCanceller getCanceller() {
        return canceller;
    }

    public static double[] getMolCoordinates(Molecule mol) {
        // Flat layout x0,y0,z0,x1,...; an atom i sits at 3*i, matching setMolCoordinates and
        // getCoords.
        double[] crds = new double[3*mol.getAtomCount()];
        
        for (int i=0; i<mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            crds[3*i]   = atom.getX();
            crds[3*i+1] = atom.getY();
            crds[3*i+2] = atom.getZ();
       }
        return crds;
    }

    /**
     * crds must hold at least 3 values per atom of mol, in the layout of getMolCoordinates.
     */
    public static void setMolCoordinates(double[] crds, Molecule mol) {
        for (int i=0; i<mol.getAtomCount(); ++i) {
            MolAtom atom = mol.getAtom(i);
            atom.setX(crds[3*i]);
            atom.setY(crds[3*i+1]);
            atom.setZ(crds[3*i+2]);
       }
        
    }
    /**
     * Sets the maximal number of the conformations to find.
     * 
     * @param maxNumberOfConformations
     */
    public void setMaxNumberOfConformations(int maxNumberOfConformations)
    {
    	this.maxNumberOfConformations = maxNumberOfConformations;
    }
    
    /**
     * Returns the maximal number of the conformations to find.
     */
    public int getMaxNumberOfConformations()
    {
    	return maxNumberOfConformations; 
    }
}
