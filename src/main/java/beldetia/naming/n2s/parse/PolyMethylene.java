package beldetia.naming.n2s.parse;

import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.StructureToken;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class PolyMethylene extends StructureToken {

  /**
   * Builds a carbon chain whose ends are mapped to loc2 and loc1. Example: chainLength 3 gives
   * "CCC |$loc2,3;2;1,loc1$|".
   */
  public static Str create(String word, int chainLength) {
    String carbons = "";
    String atomMap = " |$loc2," + chainLength;
    while (chainLength-- > 0) {
      carbons += "C";
      if (chainLength > 0) {
        atomMap += ";" + chainLength;
      }
    }
    atomMap += ",loc1$|";
    return new PolyMethylene(word, carbons + atomMap);
  }

  private PolyMethylene(String name, String code) {
		super(name, code);
	}

  /**
   * If there is only one connected suffix that is not univalent then the
   * polymethylene is divided in two parts and each part is attached to the
   * suffix. (i.e. SH and CHO with: thio-, -methane, -al) Univalent suffixes
   * will connect normally.
   */
  @Override
  public boolean connect(Suffix suffix) {
  	// Applies only when exactly one suffix is recorded and that suffix has no locant and
  	// multiplicity 1.
  	if(suffixes.size() == 1 && !suffix.hasLocant() && suffix.getMultiplicity() == 1){
  		Molecule sufMol = suffix.getCompleteStructure();
  		if(sufMol.getAtomCount() == 1){
  			MolAtom sufRad = sufMol.getAtom(0);
  			// A multivalent single-atom suffix is bonded to both chain ends, closing a ring.
  			// Returning false skips the base connection.
  			if(Chem.standardValence(sufRad.getAtno()) != 1){
  				Molecule mol = getParentMol();
  				MolAtom first = mol.getAtom(0);
  				MolAtom last = mol.getAtom(mol.getAtomCount() - 1);
  				// suffix does not take polymethylene's locants
  				fuseCleared(mol, sufMol);
  				addBond(first, sufRad, 1, suffix);
  				addBond(last, sufRad, 1, suffix);
  				return false;
  			}
				// A univalent single atom is instead connected by the base class with multiplicity
				// 2.
				suffix.setMultiplicity(2);
			}
  	}
		return super.connect(suffix);
  }
}

/* EOF */
