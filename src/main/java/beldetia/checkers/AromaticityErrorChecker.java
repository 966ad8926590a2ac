package beldetia.checkers;

import beldetia.checkers.result.AromaticityCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.sgroup.MulticenterSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AromaticityErrorChecker extends AbstractStructureChecker {

	public static final String PROPERTY_KEY_TYPE = "type";
	private int type;

	/**
	 * Creates a new aromaticity error checker with the default (type 2)
	 * aromatization mode.
	 */
	public AromaticityErrorChecker() {
		super(StructureCheckerErrorType.AROMATICITY);
		this.type = 2;
	}

	/**
	 * Creates a new aromaticity error checker.
	 * 
	 * @param properties
	 *            <code>type</code> allows to specify the
	 *            aromaticity model. <code>basic</code> and <code>loose</code>
	 *            select those models, any other value selects the default model.
	 */
	public AromaticityErrorChecker(Map<String, String> properties) {
		super(StructureCheckerErrorType.AROMATICITY);
		// A missing key or an unknown value falls back to type 2, the same as the no-argument
		// constructor.
		String typeStr = properties.get(PROPERTY_KEY_TYPE);
		if ("basic".equals(typeStr)) {
			this.type = 1;
		} else if ("loose".equals(typeStr)) {
			this.type = 3;
		} else {
			this.type = 2;
		}
	}


    @Override
	protected StructureCheckerResult check1(Molecule molecule) {
		// The input is never modified; both the reference copy and the compared copy are clones,
		// while reported bonds are taken from the input by the same index.
		Molecule origMol = molecule.cloneMolecule();
		List<Integer> notInSgroupBondIndex = new ArrayList<Integer>();
		List<Integer> inSgroupBondIndex = new ArrayList<Integer>();
		for (int i = 0; i < origMol.getBondCount(); i++) {
			if (origMol.getBond(i).getType() == MolBond.AROMATIC) {
				// Aromatic bonds inside a multicenter s-group with a coordinate-bonded center are
				// kept apart and skipped by both error passes below.
				if (notPartOfConnectedMulticenter(origMol, origMol.getBond(i)))
					notInSgroupBondIndex.add(i);
				else
					//TODO: szomszed aromas-e?
					inSgroupBondIndex.add(i);
			}
		}
			
		Molecule mol = molecule.cloneMolecule();
		// Any bond that stays aromatic after dearomatization cannot be written in Kekule form, so
		// it is reported outright.
		origMol.dearomatize();
		List<MolBond> errorBonds = new ArrayList<MolBond>();
		for (int i = 0; i < origMol.getBondCount(); i++) { //aromatic bonds not in s-group must not appear except matching in error checking
			if (!inSgroupBondIndex.contains(i))
				if (origMol.getBond(i).getType() == MolBond.AROMATIC)
					errorBonds.add(molecule.getBond(i)); //bond is aromatic
		}
		
		// Re-aromatizing with the chosen model gives the expected form; comparing its graph
		// invariants with the untouched copy detects a difference without walking every bond.
		origMol.aromatize(type);
		int[] origMolGrinv = new int[origMol.getAtomCount()];
		int[] currMolGrinv = new int[mol.getAtomCount()];
		origMol.getGrinv(origMolGrinv);
		mol.getGrinv(currMolGrinv);
		
		//if grinv is different then measure connectivity
		if (!Arrays.equals(origMolGrinv, currMolGrinv) || origMol.getGrinvCC() != mol.getGrinvCC()) {
			for (int i = 0; i < origMol.getBondArray().length; i++) {
				//connectivity is different
				if (inSgroupBondIndex.contains(i)) // is in s-group
					continue;
				// Only bonds that were aromatic in the input are compared, so a bond that becomes
				// aromatic only under the model is not reported here.
				if (notInSgroupBondIndex.contains(i))// the bond is aromatic or disappeared
					if (origMol.getBond(i).getType() != mol.getBond(i).getType()) // if the bond type does not match
						errorBonds.add(molecule.getBond(i));
			}
		}
		
		// A null result means no error was found.
		return errorBonds.isEmpty() ? null :
			new AromaticityCheckerResult(this, new ArrayList<MolAtom>(), errorBonds, molecule, getErrorDescription(errorBonds.size()), type, getName(), getLocalMenuName(), getHelpText(), getIcon());
	}

	/**
	 * Returns false if both ends of the bond belong to a multicenter s-group
	 * whose central atom has a coordinate bond.
	 */
	private boolean notPartOfConnectedMulticenter(Molecule mol, MolBond molBond) {
		for (int i = 0; i < mol.getSgroupCount(); i++) {
			if (mol.getSgroup(i) instanceof MulticenterSgroup) {
				MulticenterSgroup mcGroup = ((MulticenterSgroup) mol.getSgroup(i));
				if(Arrays.asList(mcGroup.getAtomArray()).contains(molBond.getAtom1()) && 
						Arrays.asList(mcGroup.getAtomArray()).contains(molBond.getAtom2()))
					for (int j = 0; j < mcGroup.getCentralAtom().getBondCount(); j++) {
						if (mcGroup.getCentralAtom().getBond(j).getType() == MolBond.COORDINATE)
							return false;
					}
			}
		}
		return true;
	}
	
	@Override
	public boolean equals(Object o) {
		if (!super.equals(o)) {
			return false;
		}
		// The cast relies on super.equals having already rejected objects of another class.
		return type == ((AromaticityErrorChecker) o).type;
	}
	
	@Override
	public int hashCode() {
		return super.hashCode() + 31 * type;
	}
	
	public int getType() {
		return type;
	}
	
	/**
	 * Any int is accepted here; the constructors only ever set 1, 2 or 3.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	@Override
	public String getEditorClassName() {
		return "AromaticityErrorCheckerEditor";
	}

}
