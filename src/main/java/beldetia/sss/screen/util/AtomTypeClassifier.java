package beldetia.sss.screen.util;

import beldetia.common.util.TernaryBoolean;
import beldetia.enumeration.homology.HomologyConstants;
import beldetia.struc.MolAtom;
import beldetia.struc.PeriodicSystem;

/**
 * Utility class for collecting common functions regarding determining whether 
 * an atom is definitely a certain atom type.
 * Queries should be taken account of
 * 
 */
public class AtomTypeClassifier {

	/**
	 * Group aliases are matched case-insensitively against these; G17 is the only halogen column.
	 */
	private static String[] HALOGEN_GROUPS = { "G17" };
	private static String[] NON_HALOGEN_GROUPS = { "G1", "G2", "G3", "G4", 
		"G5", "G6", "G7", "G8", "G9", "G10", "G11", "G12", "G13", "G14", "G15", 
		"G16", "G18" };
	/**
	 * Columns 2 to 12 count as all metal; G1 is left out because it holds hydrogen.
	 */
	private static String[] METAL_GROUPS = { "G2", "G3", "G4", "G5", 
		"G6", "G7", "G8", "G9", "G10", "G11", "G12" };
	private static String[] NON_METAL_GROUPS = { "G16", "G17", "G18" };
	
	/**
	 * Three-valued test for atomic number chemType: TRUE only when every allowed element matches,
	 * FALSE when none can, UNKNOWN otherwise.
	 */
	public static TernaryBoolean isChemicalAtom(MolAtom atom, int chemType) {		
		int atNo = atom.getAtno();		
		// Plain elements give a definite answer; other numbers are query atom codes handled below.
		if (atNo >= 1 && atNo <= 109) {
			return TernaryBoolean.valueOf(atNo == chemType);
		}		
		switch (atNo) {
			case 128: // atom list
				int[] list = atom.getList(); 
				boolean found = false;
				boolean all = true;
				// An empty list leaves found false, so it yields FALSE.
				for (int t: list) {
					if (t == chemType) {
						found = true;
					} else {
						all = false;						
					}
				}
				if (!found) {
					return TernaryBoolean.FALSE;
				} 
				// Example: list {6,6} with chemType 6 gives TRUE; {6,7} gives UNKNOWN.
				if (all) {
					return TernaryBoolean.TRUE;
				}
				return TernaryBoolean.UNKNOWN;
			case 129: // negated atom list
				// Excluding chemType proves FALSE; excluding other elements still leaves chemType
				// possible.
				int[] notList = atom.getList();
				for (int t: notList) {
					if (t == chemType) {
						return TernaryBoolean.FALSE;
					}
				}	
				return TernaryBoolean.UNKNOWN;
			case 131: // generic query and homology atoms
			case 132:
			case 136:
				GenericQueryAtom qa = GenericQueryAtomHandler.
					fromSymbol(atom.getSymbol());
				// An unrecognised symbol gives null and falls through to the alias checks.
				if (qa != null && !qa.isRepresentedAtomType(chemType)) {
					return TernaryBoolean.FALSE;
				}
				// carbon based homologies can only stand for carbon or hydrogen
				String aliasStr = atom.getAliasstr();
				if ((HomologyConstants.isAlkyl(aliasStr) ||
					HomologyConstants.isAlkenyl(aliasStr) || 
				    HomologyConstants.isAlkynyl(aliasStr) ||
				    HomologyConstants.isCarbonTree(aliasStr) ||
				    HomologyConstants.isCycloAlkyl(aliasStr) ||
				    HomologyConstants.isAryl(aliasStr)) && 
				    chemType != 6 && chemType != 1) {
					return TernaryBoolean.FALSE;
				}
				return TernaryBoolean.UNKNOWN;
		}
		return TernaryBoolean.UNKNOWN;
	}
	
	/**
	 * Tells whether an atom is definitely hydrogen.
	 * 
	 * Atoms that cannot be hydrogen with various queries can definitely be not 
	 * hydrogen.
	 * 
	 * @param atom the atom to test
	 * @return TernaryBoolean.TRUE if the atom is definitely hydrogen, 
	 * TernaryBoolean.FALSE if the atom cannot be hydrogen, 
	 * TernaryBoolean.UNKNOWN if it cannot be classified
	 */
	public static TernaryBoolean isHydrogen(MolAtom atom) {
		return isChemicalAtom(atom, 1);
	}
	
	/**
	 * Tells whether an atom is definitely carbon.
	 * 
	 * Atoms that cannot be carbon with various queries can definitely be not 
	 * carbon.
	 * 
	 * @param atom the atom to test
	 * @return TernaryBoolean.TRUE if the atom is definitely carbon, 
	 * TernaryBoolean.FALSE if the atom cannot be carbon, 
	 * TernaryBoolean.UNKNOWN if it cannot be classified
	 */
	public static TernaryBoolean isCarbon(MolAtom atom) {
		return isChemicalAtom(atom, 6);
	}
	
	/**
	 * Tells whether an atom is definitely hetero (neither carbon nor 
	 * hydrogen).
	 * 
	 * @param atom the atom to test
	 * @return TernaryBoolean.TRUE if the atom is definitely hetero, 
	 * TernaryBoolean.FALSE if the atom is definitely carbon or hydrogen, 
	 * TernaryBoolean.UNKNOWN if it cannot be classified
	 */	
	public static TernaryBoolean isHetero(MolAtom atom) {
		// Hetero is the negation of (carbon or hydrogen): a definite carbon gives FALSE, and TRUE
		// needs both to be definitely FALSE.
		return TernaryBoolean.not(TernaryBoolean.or(isCarbon(atom), 
			isHydrogen(atom)));
	}	

	/**
	 * Tells whether an atom is definitely a halogen atom.
	 * 
	 * This function takes query atoms into account.
	 * 
	 * @param atom the atom to test
	 * @return TernaryBoolean.TRUE if the atom is definitely a halogen atom, 
	 * TernaryBoolean.FALSE if the atom is definitely not a halogen, 
	 * TernaryBoolean.UNKNOWN if it cannot be classified
	 */
	public static TernaryBoolean isHalogen(MolAtom atom) {
		int atNo = atom.getAtno();		
		if (atNo >= 1 && atNo <= 109) {
			return TernaryBoolean.valueOf(PeriodicSystem.isHalogen(atNo));
		}		
		switch(atNo) {
			case 128: // atom list
				int[] list = atom.getList(); 
				boolean found = false;
				boolean all = true;
				for (int t: list) {
					if (PeriodicSystem.isHalogen(t)) {
						found = true;
					} else {
						all = false;						
					}
				}
				if (!found) {
					return TernaryBoolean.FALSE;
				} 
				if (all) {
					return TernaryBoolean.TRUE;
				}
				return TernaryBoolean.UNKNOWN;
			// A negated list could still allow either halogens or non-halogens, so no verdict is
			// drawn.
			case 129: // negated atom list
				return TernaryBoolean.UNKNOWN;
			case 131: // generic query and homology atoms
			case 132:
			case 136:
				String symbol = atom.getSymbol();
				// Symbol checks run before alias checks, so X wins over any alias.
				if ("X".equalsIgnoreCase(symbol)) {
					return TernaryBoolean.TRUE;
				} else if ("M".equalsIgnoreCase(symbol)) {
					return TernaryBoolean.FALSE;
				} else if ("MH".equalsIgnoreCase(symbol)) {
					return TernaryBoolean.FALSE;
				}				
				String aliasStr = atom.getAliasstr();	
				for (String groupStr: HALOGEN_GROUPS) {
					if (groupStr.equalsIgnoreCase(aliasStr)) {
						return TernaryBoolean.TRUE;
					}
				}
				for (String groupStr: NON_HALOGEN_GROUPS) {
					if (groupStr.equalsIgnoreCase(aliasStr)) {
						return TernaryBoolean.FALSE;
					}
				}
				if (HomologyConstants.isAlkyl(aliasStr) ||
					HomologyConstants.isAlkenyl(aliasStr) || 
				    HomologyConstants.isAlkynyl(aliasStr) ||
				    HomologyConstants.isCarbonTree(aliasStr) ||
				    HomologyConstants.isCycloAlkyl(aliasStr) ||
				    HomologyConstants.isAryl(aliasStr)) {
					return TernaryBoolean.FALSE;
				}
				// Carbon and metallic homologies contain no halogen.
				if (HomologyConstants.isMetallicHomology(aliasStr)) {
					return TernaryBoolean.FALSE;
				}			    
				
		}
		// Any other generic or unmatched alias cannot be classified.
		return TernaryBoolean.UNKNOWN;
	}
	
	/**
	 * Tells whether an atom is definitely a metallic atom.
	 * 
	 * This function takes query atoms into account.
	 * 
	 * @param atom the atom to test
	 * @return TernaryBoolean.TRUE if the atom is definitely a metal atom, 
	 * TernaryBoolean.FALSE if the atom is definitely not a metal, 
	 * TernaryBoolean.UNKNOWN if it cannot be classified
	 */
	public static TernaryBoolean isMetal(MolAtom atom) {
		int atNo = atom.getAtno();		
		if (atNo >= 1 && atNo <= 109) {
			return TernaryBoolean.valueOf(PeriodicSystem.isMetal(atNo));
		}		
		switch(atNo) {
			case 128: // atom list
				int[] list = atom.getList(); 
				boolean found = false;
				boolean all = true;
				for (int t: list) {
					if (PeriodicSystem.isMetal(t)) {
						found = true;
					} else {
						all = false;						
					}
				}
				if (!found) {
					return TernaryBoolean.FALSE;
				} 
				if (all) {
					return TernaryBoolean.TRUE;
				}
				return TernaryBoolean.UNKNOWN;
			case 129: // negated atom list
				return TernaryBoolean.UNKNOWN;
			case 131: // generic query and homology atoms
			case 132:
			case 136:
				String symbol = atom.getSymbol();
				// XH is excluded too because it stands only for halogens or hydrogen.
				if ("M".equalsIgnoreCase(symbol)) {
					return TernaryBoolean.TRUE;
				} else if ("X".equalsIgnoreCase(symbol)) {
					return TernaryBoolean.FALSE;
				} else if ("XH".equalsIgnoreCase(symbol)) {
					return TernaryBoolean.FALSE;
				}				
				String aliasStr = atom.getAliasstr();	
				for (String groupStr: METAL_GROUPS) {
					if (groupStr.equalsIgnoreCase(aliasStr)) {
						return TernaryBoolean.TRUE;
					}
				}
				for (String groupStr: NON_METAL_GROUPS) {
					if (groupStr.equalsIgnoreCase(aliasStr)) {
						return TernaryBoolean.FALSE;
					}
				}
				// Checked after the explicit group lists, so a group alias decides first.
				if (HomologyConstants.isMetallicHomology(aliasStr)) { 
					return TernaryBoolean.TRUE;
				}
				if (HomologyConstants.isAlkyl(aliasStr) ||
					HomologyConstants.isAlkenyl(aliasStr) || 
				    HomologyConstants.isAlkynyl(aliasStr) ||
				    HomologyConstants.isCarbonTree(aliasStr) ||
				    HomologyConstants.isCycloAlkyl(aliasStr) ||
				    HomologyConstants.isAryl(aliasStr)) {
					return TernaryBoolean.FALSE;
				}							    
				
		}
		return TernaryBoolean.UNKNOWN;
	}	
	
}
