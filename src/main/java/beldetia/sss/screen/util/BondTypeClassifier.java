package beldetia.sss.screen.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.struc.MolBond;

/**
 * Utility class for collecting common functions regarding determining whether 
 * a bond is definitely a certain bond type. 
 * Queries should be taken account of
 * 
 */
public class BondTypeClassifier {

	/**
	 * Whether an any bond may stand for an aromatic bond. If false, an any 
	 * bond is classified as definitely not aromatic.
	 */
	private boolean anyIncludeAromatic;
	
	/**
	 * The flag only affects the aromatic question; any bonds stay UNKNOWN for single, double and
	 * triple.
	 */
	public BondTypeClassifier(boolean anyIncludeAromatic) {
		this.anyIncludeAromatic = anyIncludeAromatic;
	}
	
	public TernaryBoolean isSingle(MolBond bond) {
		return isChemicalBond(bond, 1);
	}

	public TernaryBoolean isDouble(MolBond bond) {
		return isChemicalBond(bond, 2);		
	}
	
	public TernaryBoolean isTriple(MolBond bond) {
		return isChemicalBond(bond, 3);		
	}

	public TernaryBoolean isAromatic(MolBond bond) {
		return isChemicalBond(bond, 4);		
	}	
	
	/**
	 * chemType uses the bond type codes 1 single, 2 double, 3 triple, 4 aromatic.
	 */
	private TernaryBoolean isChemicalBond(MolBond bond, int chemType) {		
		int bondType = bond.getType();		
		switch (bondType) {
			case 0: // any bond
				if (chemType == 4) {
					return anyIncludeAromatic ? 
						TernaryBoolean.UNKNOWN : TernaryBoolean.FALSE;
				}
				return TernaryBoolean.UNKNOWN;
			case 1: 
			case 2:
			case 3:
			case 4: // aromatic
				return TernaryBoolean.valueOf(bondType == chemType);
			// Combined query bonds give UNKNOWN for their two member types and FALSE for every
			// other.
			case 5: // single or double
				if (chemType == 1 || chemType == 2) {
					return TernaryBoolean.UNKNOWN;
				}
				return TernaryBoolean.FALSE;
			case 6: // single or aromatic
				if (chemType == 1 || chemType == 4) {
					return TernaryBoolean.UNKNOWN;		
				}
				return TernaryBoolean.FALSE;
			case 7: // double or aromatic
				if (chemType == 2 || chemType == 4) {
					return TernaryBoolean.UNKNOWN;		
				}
				return TernaryBoolean.FALSE;		
			// Types 8 and 9 are never one of the four plain types asked about.
			case 8:
				return TernaryBoolean.FALSE;
			case 9:
				return TernaryBoolean.FALSE;
		}
		// Any other bond type code is left unclassified.
		return TernaryBoolean.UNKNOWN;		
	}

}
