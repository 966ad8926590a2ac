package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.SimpleLocant;
import beldetia.naming.n2s.lex.data.StructureToken;

/**
 * Tricyclic parent whose two middle-ring positions, locants 5 and 10, are replaced by hetero
 * atoms.
 */
public class PhenoIneStr extends StructureToken {
  private HeteroAtomStr atom1;

  private HeteroAtomStr atom2;

  /**
   * The atom map gives each SMILES atom its locant, so 5 and 10 resolve to the non-fused atoms of
   * the middle ring.
   */
  private static final String BASICSMILES = "c1c2ccccc2cc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|";

  /**
   * create the str representation of phenoine structure
   * @param pnict first hetero atom
   * @param chalc second hetero atom, or null if both hetero atoms are the same
   * @return phenoine representation
   */
  public static PhenoIneStr create(HeteroAtomStr pnict, HeteroAtomStr chalc) {
	// With a single hetero atom, both positions get the same element.
	if(chalc == null){
		return new PhenoIneStr("PhenoIneStr(" + pnict + ")", pnict, pnict);
	}
	else{
		return new PhenoIneStr("PhenoIneStr(" + pnict + "," + chalc + ")", pnict, chalc);
	}
  }

  private PhenoIneStr(String str, HeteroAtomStr chalc, HeteroAtomStr pnict) {
    super(str, BASICSMILES);
    // N at position 5 with P or As at position 10
    if (pnict.getAtno() == 7 && (chalc.getAtno() == 15 || chalc.getAtno() == 33)) {
      atom1 = pnict;
      atom2 = chalc;
    }
    else {
      atom1 = chalc;
      atom2 = pnict;
    }
  }

  @Override
  public void generate() {
    // The carbons at 5 and 10 are swapped for the hetero atoms before the base generation step.
    changeAtom(getAtom(new SimpleLocant(5)), atom1.getAtno());
    changeAtom(getAtom(new SimpleLocant(10)), atom2.getAtno());
    super.generate();
  }
}
/* EOF */
