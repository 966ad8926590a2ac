/*
 * Finds solvent fragments in a multi-fragment molecule. It compares each fragment's unique SMILES
 * with a list of SMILES read at construction from a classpath resource, one entry per line.
 * Matched fragments are rendered again with atom maps equal to atom index plus one, so their atoms
 * can be mapped back to the input and marked. The result is flagged ambiguous when more than one
 * distinct solvent matches or when every atom is marked.
 */
package beldetia.checkers;

import beldetia.checkers.result.DefaultStructureCheckerResult;
import beldetia.checkers.result.StructureCheckerResult;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.RxnMolecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SolventChecker extends AbstractStructureChecker {

	final List<String> solvents = new ArrayList<String>();

	public SolventChecker() {
		super(StructureCheckerErrorType.SOLVENT);
		{
			BufferedReader reader = new BufferedReader(
					new InputStreamReader(
							this.getClass().getResourceAsStream("/beldetia/checkers/resource/solvents.smiles")));
			try {
				String line;
				try {
					while ((line = reader.readLine()) != null) {
						solvents.add(line);
					}
				} catch (IOException e) {
					// If reading fails, the partial list is discarded, so this checker then
					// matches no solvent.
					solvents.clear();
				}
			} finally {
				try {
					reader.close();
				} catch (IOException e) { 
				}
			}
		}
	}

@Override 
protected synchronized StructureCheckerResult check1(Molecule molecule) {
// A single fragment, or any reaction, gives no result.
if (molecule.getFragCount() == 1 || molecule instanceof RxnMolecule) {
	return null;
}
Molecule mappedMol = molecule.cloneMolecule();
// Fragments are compared as plain strings with the solvent lines, so the match must be textually
// exact.
List<String> name = Arrays.asList(mappedMol.toFormat("smiles:u").split("\\."));
for (int i = 0; i < mappedMol.getAtomCount(); i++) {
	// Maps start at 1: atom index 0 gets map 1. The subtraction below turns a map back into an
	// index.
	mappedMol.getAtom(i).setAtomMap(i+1);
}
List<String> mappedSmiles = Arrays.asList(mappedMol.toFormat("smiles:u").split("\\."));
Set<String> fragList = new HashSet<String>();
Set<String> fragName = new HashSet<String>();
for (String s : solvents) {
	for (int i = 0; i < name.size(); i++) {
		// Duplicate matches collapse because both collections are sets.
		if (s.equals(name.get(i))) {
			fragName.add(name.get(i));
			fragList.add(mappedSmiles.get(i));
		}
	}
}
List<MolAtom> atomToMark = new ArrayList<MolAtom>();
for(final String frag:fragList){
	// Splitting on "]" leaves one bracket atom per piece. For example, "[CH3:1][OH:2]" splits into
	// "[CH3:1" and "[OH:2", whose maps 1 and 2 give atoms 0 and 1. Pieces without a colon are
	// skipped.
	String[] split = frag.split("]");
	for (final String string : split) {
		final int mapStrAt = string.indexOf(':');
		if(mapStrAt != -1){
			String atomMapNum = string.substring(mapStrAt+1);
			if(!"".equals(atomMapNum)){
				atomToMark.add(molecule.getAtom(Integer.parseInt(atomMapNum)-1));
			}
		}
	}
}

boolean emptyResult = fragList.size() == 0;
// The result is ambiguous when two or more distinct solvent SMILES match, or when the marked atoms
// equal the whole atom count.
StructureCheckerErrorType errorType = fragName.size() > 1 || atomToMark.size() == molecule.getAtomCount() ? 
		StructureCheckerErrorType.SOLVENT_AMBIGOUS : StructureCheckerErrorType.SOLVENT;
// The description count is the number of distinct mapped solvent fragments.
return emptyResult ? null :
	new DefaultStructureCheckerResult(this, atomToMark, new ArrayList<MolBond>(), 
			errorType, molecule, getErrorDescription(fragList.size()), getName(), getLocalMenuName(), getHelpText(), getIcon()); 
}

}
