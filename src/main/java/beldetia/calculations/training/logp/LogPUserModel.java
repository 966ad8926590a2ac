package beldetia.calculations.training.logp;

import beldetia.calculations.Ionizer;
import beldetia.struc.Molecule;

import java.util.List;

/**
 *	<p>
 *		LogPUserModel is used for molecule descriptor data generation with molecule
 *		instances. This model contains the descriptor definitions for
 *		logP model training with {@link LogPTrainer} instances and logP
 *		calculations with {@link LogPPredictor} instances.
 *	</p>
 *	
 *	<p>
 *		The descriptor data is stored in an array of double values.
 *		The structural descriptors are stored from index 140.
 *	</p>
 *
 *
 * @see TrainingModel
 */
public class LogPUserModel extends LogPDefaultModel {
	
	/**
	 * Index of the descriptor which stores the
	 * hydrogen bond count of the molecule.
	 */
	private static final int HBondDescriptor = 140;
	
	/**
	 * Indices of the descriptors which store the
	 * number of zwitter ion forms
	 * present in the molecule.
	 */
	private static final int[] zwitterIonDescriptors =
	{141, 142, 143, 144, 145, 146, 147, 148};
	
	/**
	 * Creates new empty logP model.
	 */
	public LogPUserModel() {
		super();
	}


	/**
     * Calculates the logp descriptors of an molecule.
     *
     * @param molecule molecule which descriptors will be returned
     * @param newMolecule <code>true</code> if a new possibly ionized molecule
     * will be created for descriptor calculation, <code>false</code> if
     * the molecule will be the same for logP calculation. 
     * @param dbIonizer pka dissociation constants used for molecule ionization
     * @return descriptor data; the structural descriptors are set only
     * if the returned array is not empty
     */
    @Override
	public double[] getDescriptors(
    	final Molecule molecule,
    	final boolean newMolecule,
    	final Ionizer dbIonizer)
    {
    	// An empty array means no descriptors were produced, and writing indices 140 to 148 into
    	// it would fail.
    	double[] z = super.getDescriptors(molecule, newMolecule, dbIonizer);
        if(z.length > 0){
        	// Structural descriptors use the molecule from getMolecule, which may be the ionized
        	// copy and not the argument.
        	setStructuraldescriptors(z, getMolecule(molecule));
        }
        return z;
    }
    
    
	/**
	 * Gets the id of the i-th ligand of the actual N(+) atom with R4 pattern 
	 * (with 4 side chains) considering the lipophilicity of the hydrogen 
	 * bonded to it (considering the implicit hydrogen counts of the ligands).
	 * 
	 * @param ith i-th ligand of the atom
	 * @param implicitHCounts implicit hydrogen counts of ligands
	 * @return Id of the i-th ligand of the actual N(+) atom 
	 * considering the lipophilicity of the hydrogen bonded to it 
	 */
	@Override
	protected int getNPlusR4NitrogenID(int ith, List<Integer> implicitHCounts) {
		// The previous flag value is kept so the flag is cleared only if it was already false
		// before the superclass call.
		boolean z = UNKNOWN;
		int s = super.getNPlusR4NitrogenID(ith, implicitHCounts);
		if(
			isCharged(actualAtom)
			&&
			!z
		){
			UNKNOWN = false;
		}
		return s;
	}
	
	
    /**
	 * Gets the id of the i-th ligand of the actual sp3 hybridized N atom 
	 * (with aliphatic character) considering the lipophilicity of the hydrogen 
	 * bonded to it (considering the implicit hydrogen counts of the ligands).
	 * 
	 * @param ith i-th ligand of the atom
	 * @param implicitHCounts implicit hydrogen counts of ligands
	 * @return Id of the i-th ligand of the actual sp3 hybridized N atom
	 * considering the lipophilicity of the hydrogen bonded to it 
	 */
	@Override
	protected int getSP3NitrogenID(int ith, List<Integer> implicitHCounts) {
		boolean z = UNKNOWN;
		int s = super.getSP3NitrogenID(ith, implicitHCounts);
		if(
			isCharged(actualAtom)
			&&
			!z
		){
			UNKNOWN = false;
		}
		return s;
	}
    
    
    /**
     * Returns the id of a sign representing the structure of the charged oxigen.
     *
     * @param ith i-th ligand of the atom
     * @param typeLength list to which the returned special id is added
     * @return Id of the sign if the oxigen is charged and some special condition
     * holds for it, and the special value is defined for the given
     * position
     */
    @Override
	protected int get1OxigenID(int ith, List<Integer> typeLength){
    	// Charged oxygens in these fragments get their own ids instead of the superclass ids;
    	// other cases fall through.
    	if(isCharged(ith)){
    		switch(fragmentId){
    		case 1 :	// C-O(-)
    			// The id is appended to typeLength as well as returned, so callers see it in both
    			// places.
    			typeLength.add(Integer.valueOf(175));
    			return 175;
    		case 50 :	// p(=O)[O-]
    			typeLength.add(Integer.valueOf(176));
    			return 176;
    		}
    	}
    	return super.get1OxigenID(ith, typeLength);
    }

    @Override
	protected int get2OxigenID(int ith, List<Integer> typeLength){        
    	if(isCharged(ith)){
    		switch(fragmentId){
    		case 217 :	// C(=O)(O)O(-)
    		case 222 :	// C(O)O(-)
    			typeLength.add(Integer.valueOf(174));
    			return 174;
    		}
    	}
    	return super.get2OxigenID(ith, typeLength);
    }
    
    @Override
	protected int get3OxigenID(int ith, List<Integer> typeLength){
        if(isCharged(ith)){
    		switch(fragmentId){
    		case 3 :	// C-O(-)-C
    			typeLength.add(Integer.valueOf(172));
    			return 172;
    		case 8 :	// C(=O)(-O(-))C, C(=O)(-O(-))C, C(O)O(-)
    		case 13 :
    		case 18 :	
    			typeLength.add(Integer.valueOf(173));
    			return 173;
    		}
    	}
    	return super.get3OxigenID(ith, typeLength);
    }
    
    
    @Override
	protected boolean isZwitterion(Molecule dbMolecule){
		// Always false, so the zwitterion handling of the superclass is disabled for this model.
		return false;
	}
    
    
    private void setStructuraldescriptors(double[] z, Molecule molecule){
    	// Index 140 holds the hydrogen bond count taken from the ionizer of this model.
    	z[HBondDescriptor] = ionizer.getlogPHBondCount();
    	setZwitterIonDescriptors(molecule, z);
    }
    
    private void setZwitterIonDescriptors(Molecule dbMolecule, double[] z){
    	LogPUtil.IonicDescriptor id = new LogPUtil.IonicDescriptor(dbMolecule, ionizer);
		int zwittertype = -1;
		int anionvalue = 0;
		int kationvalue = 0;
		
		// Only the first matching cation/anion pair is counted; later pair types are ignored even
		// when present.
		if(id.aliKation > 0 && id.aliAnion_CO > 0){
			zwittertype = 0;
			anionvalue = id.aliAnion_CO;
			kationvalue = id.aliKation;
		} else if(id.aliAnion_CO > 0 && id.araKation > 0){
			zwittertype = 1;
			anionvalue = id.aliAnion_CO;
			kationvalue = id.araKation;
		} else if(id.aliKation > 0 && id.aliAnion_O > 0){
			zwittertype = 2;
			anionvalue = id.aliAnion_O;
			kationvalue = id.aliKation;			
		} else if(id.araKation > 0 && id.aliAnion_XOOO > 0){
			zwittertype = 3;			
			anionvalue = id.aliAnion_XOOO;
			kationvalue = id.araKation;
		} else if(id.aliKation > 0 && id.aliAnion_XOOO > 0){
			zwittertype = 4;
			anionvalue = id.aliAnion_XOOO;
			kationvalue = id.aliKation;
		} else if(id.aliKation > 0 && id.aliAnion_S > 0){
			zwittertype = 5;
			anionvalue = id.aliAnion_S;
			kationvalue = id.aliKation;
		} else if(id.aliKation > 0 && id.aliAnion_N > 0){
			zwittertype = 6;
			anionvalue = id.aliAnion_N;
			kationvalue = id.aliKation;			
		} else if(id.aliKation > 0 && id.aliAnion_C > 0){
			zwittertype = 7;
			anionvalue = id.aliAnion_C;
			kationvalue = id.aliKation;
		}
		
		if(zwittertype > -1){
			// The count is the number of complete pairs, e.g. 3 cations and 2 carboxylates give 2
			// at index 141.
			z[zwitterIonDescriptors[zwittertype]] = Math.min(anionvalue, kationvalue);
		}
    }
    
}
