/*
 * Builds a fused tricyclic system from a fixed template, with two hetero atoms placed at locants 5
 * and 10 as substituents of an inner SimpleStructure. getMol delegates building to that inner
 * structure and adjusts two bonds for certain atom pairs. postProcess looks for the first skeleton
 * atom with a valence error and, at some positions, flips single and double bonds along a carbon
 * chain to repair it. The same numbering table drives the atom maps and locant checks.
 */
package beldetia.marvin.io.formats.name.nameimport.parse.data;

import beldetia.common.util.IntVector;
import beldetia.marvin.io.formats.name.nameimport.Util;
import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Locant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class PhenoIneSystem extends Structure {
	
	private HeteroAtom atom1 = null;
	private HeteroAtom atom2 = null;
	private static String BASICSMILES = "c1c2ccccc2cc3ccccc13{Hydrogens: 10}";
	/**
	 * This numbering is given to both the inner structure and this one through setAtomMap;
	 * hasLocant checks non-atom locants against it.
	 */
	private static IntVector BASICNUMBERING = new IntVector(
		new int[] {10, 1001, 1, 2, 3, 4, 401, 5, 501, 6, 7, 8, 9, 901}
	);
	
	private SimpleStructure mainStruc = new SimpleStructure(BASICSMILES, "phenoine");
	
	public PhenoIneSystem(HeteroAtom ha1, HeteroAtom ha2) {
		// The locant is set on the clones, not on ha1 and ha2 as passed in.
		atom1 = (HeteroAtom) ha1.cloneStructure();
		atom1.setLocantInParent(5);
		
		atom2 = (HeteroAtom) ha2.cloneStructure();
		atom2.setLocantInParent(10);
		
		mainStruc.addSubstituent(atom1);
		mainStruc.addSubstituent(atom2);
		mainStruc.setAtomMap(BASICNUMBERING);
		this.setAtomMap(BASICNUMBERING);
	}
	
	public PhenoIneSystem(HeteroAtom ha1) {
		atom1 = (HeteroAtom) ha1.cloneStructure();
		atom1.setLocantInParent(5);
		
		// With a single hetero atom, both positions receive separate clones of it.
		atom2 = (HeteroAtom) ha1.cloneStructure();
		atom2.setLocantInParent(10);
		
		mainStruc.addSubstituent(atom1);
		mainStruc.addSubstituent(atom2);
		mainStruc.setAtomMap(BASICNUMBERING);
		this.setAtomMap(BASICNUMBERING);
	}


	@Override
	protected String printValue() {
		return atom1.getValue() + " " + atom2.getValue();
	}


	@Override
	public boolean checkSyntax(ArrayList<Token> tokens) {
		return true;
	}


	@Override
	public Structure cloneStructure() {
		// The constructor clones atom1 and atom2 again before cloneProperties copies the rest.
		PhenoIneSystem ret = new PhenoIneSystem(atom1, atom2);
		cloneProperties(ret);
		return ret;
	}


	@Override
	protected Molecule getMol() {
		// The hydrogen list is moved to the inner structure and cleared here, so a second call
		// passes none of it on.
		mainStruc.hydroList.addAll(this.hydroList);
		this.hydroList.clear();
		Molecule mainMol = mainStruc.buildMolecule();
		
		// Because && binds tighter than ||, this reads as (atom2 is N and atom1 is [AsH3]) or
		// atom1 is P.
		if (atom2.getValue().equalsIgnoreCase("N") && atom1.getValue().equalsIgnoreCase("[AsH3]")  || 
			atom1.getValue().equalsIgnoreCase("P")) {
			setBondsType(mainMol, 0, 4);
			setBondsType(mainMol, 7, 4);
		}
		
		return mainMol;
		
	} 


	@Override
	protected String toSmiles() {
		return this.getMolecule().toFormat("cxsmiles");
	}

	@Override
	protected Structure getStructure(int i) {
		return this;
	}


	@Override
	public boolean hasLocant(Locant l) {
		
		if (l instanceof AtomLocant) {
			return hasAtom(((AtomLocant) l).getAtomSymbol(), true);
		} else {
			// Non-atom locants are accepted if their integer form appears in the numbering table.
			return BASICNUMBERING.contains(Util.locantToInt(l));
		}
	}


	@Override
	public boolean hasAtom(String symbol) {
		return this.getHeteroAtomCountOf(symbol) > 0;
	}
	
	@Override
	protected void postProcess() {
		if (molecule.hasValenceError()) {
			
			MolAtom firstError = null;
			int position = -1;
			// Only skeleton atoms (index below basicAtomCount) are scanned, and the scan stops at
			// the first error.
			for (int i = 0; i < basicAtomCount && firstError == null; i++) {
				if (molecule.getAtom(i).hasValenceError()) {
					firstError = molecule.getAtom(i);
					position = i;
				}
			}
			
			if (position > -1) {
				position = getMappedIndex(position);
				
				// The mapped position must be odd and outside 4..6; for example, 3 triggers a
				// shift and 5 does not.
				if (position % 2 == 1 && (position < 4 || position > 6)) {
					shiftBonds(firstError);
				}
			}
		}
		
		super.postProcess();
		
	}

	/**
	 * Walks the chain from the error atom, turning single bonds into double ones and any other
	 * type into single, until getNext returns null.
	 */
	private void shiftBonds(MolAtom errorAtom) {
		MolAtom prev = null;
		MolBond bond = null;
		MolAtom current = errorAtom;
		
		
		while ((bond = getNext(current, prev)) != null) {
			prev = current;
			current = bond.getOtherAtom(prev);
			bond.setType(bond.getType() == 1 ? 2 : 1);
		}
		
	}

	/**
	 * Returns null as soon as the current atom is not carbon. The first step (prev null) follows
	 * only a double bond into the skeleton; later steps take any skeleton bond that does not lead
	 * back to prev.
	 */
	private MolBond getNext(MolAtom atom, MolAtom prev) {
		MolBond ret = null;
		
		for (int i = 0; i < atom.getBondCount(); i++) {
			MolBond b = atom.getBond(i);
			MolAtom other = b.getOtherAtom(atom);
			if (atom.getAtno() != 6) {
				return null;
			}
			if (molecule.indexOf(other) < basicAtomCount) {
				if (prev == null && b.getType() == 2) {
					return b;
				} else if (other != prev) {
					return b;
				}
			} 
		}
		return ret;
	}
	
	

}
