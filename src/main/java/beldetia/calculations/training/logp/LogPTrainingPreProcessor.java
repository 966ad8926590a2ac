package beldetia.calculations.training.logp;

import beldetia.calculations.training.Preprocessor;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

/**
 *	<p>
 *		Preprocess molecules to neutral molecule structures for AlogPS3 model training
 *		and molecule descriptor calculation.
 *	</p>
 *
 * @see Preprocessor
 */
public class LogPTrainingPreProcessor implements Preprocessor<Molecule> {

	/**
	 * Preprocess the molecule to get the appropriate AlogPS3 model 
	 * training input molecule in the neutral form.
	 * 
	 * @param molecule molecule to process
	 * @return preprocessed molecule in the right neutral form
	 */
	public Molecule preprocess (Molecule molecule) {
		// Works on a clone so the caller's molecule is never changed.
		Molecule actMolecule = molecule.cloneMoleculeWithDocument();
		setStandardForm(actMolecule);
		neutralizeMolecule(actMolecule);
		return actMolecule;
	}
    
    protected static void neutralizeMolecule (Molecule ms){
		int atomCounter = ms.getAtomCount();
		MolAtom ma;
		int charge;
		int atno;
		boolean singleAnion;
		// Charged atoms are neutralized by adjusting their implicit hydrogen count
	    for(int i = 0; i < atomCounter; i++){
	    	ma = ms.getAtom(i);
	    	charge = ma.getCharge();
	    	atno = ma.getAtno();
	    	singleAnion = isSingleAnion(ma, charge);
			// Only O, N, S, P, isolated anions with no bonds and no hydrogens, and C(-) are
			// touched; other charged atoms keep their charge.
			if((atno == 8 || atno == 7 || atno == 16 || atno == 15 || singleAnion || (atno == 6 && charge == -1)) && charge != 0){
				int implHCount = ma.getImplicitHcount();
				if(charge < 0){
					int k = ma.getBondCount();
					// Subtracting a negative charge adds hydrogens, e.g. O(-) with 0 H becomes O
					// with 1 H.
					int addedHcount = implHCount - charge;
		    		// A nitrogen that would exceed three bonds plus hydrogens stops the whole
		    		// pass, leaving later atoms unchanged.
		    		if(atno == 7 && k + addedHcount > 3){
		    			return;
		    		} else {
						ma.setImplicitHcount(implHCount - charge);
						ma.setCharge(0);
					}
				} else if(implHCount > 0){
					// A cation can only be neutralized by removing hydrogens; if it lacks enough
					// the whole pass stops.
					if(implHCount - charge < 0){
						return;
					}
					ma.setImplicitHcount(implHCount - charge);
					ma.setCharge(0);
				}
			}
		}	
	}
	
	private static boolean isSingleAnion(MolAtom ma, int charge){
		return charge < 0 && ma.getImplicitHcount() == 0 && ma.getBondCount() == 0;
	}
	
	/**
	 * Converts N-oxide and sulfoxide-like ionic groups of the molecule
	 * to uncharged forms, then aromatizes the molecule.
	 * 
	 * @param molToNeutralize molecule to neutralize
	 */
	public static void setStandardForm (Molecule molToNeutralize) {
		// Dearomatized first so ionic groups are found by plain single bond types (1);
		// aromatization afterwards restores the standard form.
		molToNeutralize.dearomatize();
		standardizeIonicGroups(molToNeutralize);
		molToNeutralize.aromatize(1);
	}

	private static void standardizeIonicGroups(
		Molecule actMolecule)
	{
		MolAtom ma1;
		MolAtom ma2;
		int z;
		// Iterates backwards because transformIonic may remove hydrogen atoms, which would shift
		// indices still to be visited.
		for(int i = actMolecule.getAtomCount() - 1; i >= 0; i--){
			ma1 = actMolecule.getAtom(i);
			if(ma1.getAtno() == 7 && ma1.getCharge() == 1){
				int t = ma1.getRadical();
				// N(+) atoms with these radical values are skipped and left charged.
				if(t == 2 || t == 6 || t == 10) continue;
				// Only the first matching single bonded O(-) is converted, then the inner loop
				// stops.
				for(int j = ma1.getBondCount() - 1; j >= 0; j--){
					ma2 = ma1.getLigand(j);
					if(ma2.getAtno() == 8){
						MolBond b = ma1.getBond(j);
						if(b.getType() == 1 && ma2.getCharge() == -1){
							transformIonic(actMolecule, ma1, ma2, b);
							break;
						}
					}
				}
			} else if(ma1.getAtno() == 16 && ma1.getCharge() == 1){
				z = 0;
				MolAtom ma3 = null;
				MolBond b = null;
				for(int j = ma1.getBondCount() - 1; j >= 0; j--){
					ma2 = ma1.getLigand(j);
					if(ma2.getAtno() == 8){
						MolBond b1 = ma1.getBond(j);
						if(b1.getType() == 1 && ma2.getCharge() == -1){
							b = b1;
							ma3 = ma2;
						}
					} else if(
						ma2.getAtno() == 6
						&&
						ma1.getBond(j).getType() == 1
						&&
						ma2.getCharge() == 0
					){
						z++;
					}
				}
				// S(+)-O(-) is converted only when sulfur also has at least two neutral single
				// bonded carbons, as in a sulfoxide.
				if(b != null && z >= 2){
					transformIonic(actMolecule, ma1, ma3, b);
				}
			}
		}
	}

	private static void transformIonic(
		Molecule actMolecule,
		MolAtom ma1,
		MolAtom ma2,
		MolBond b)
	{
		// The positive atom is the one that may lose a hydrogen; callers always pass the cation as
		// ma1.
		MolAtom atomWithHydrogen = ma1.getCharge() > 0 ? ma1 : ma2;
		int bondType = 2;
		// With implicit hydrogens the bond stays single; otherwise it becomes double unless an
		// explicit hydrogen can be removed.
		if(atomWithHydrogen.getImplicitHcount() > 0) {
			bondType = 1;
		} else { //Need of Hydrogen removal in this case
			for(int k = atomWithHydrogen.getBondCount() - 1; k >= 0; k--){
				if(atomWithHydrogen.getLigand(k).isImplicitizableH(0)){
					actMolecule.removeAtom(atomWithHydrogen.getLigand(k));
					bondType = 1;
					break;
				}
			}
		}
		b.setType(bondType);
		ma1.setCharge(0);
		ma2.setCharge(0);
		// Valences are rechecked after the charge and bond changes so implicit hydrogen counts
		// follow the new structure.
		ma1.valenceCheck();
		ma2.valenceCheck();
	}
	
}
