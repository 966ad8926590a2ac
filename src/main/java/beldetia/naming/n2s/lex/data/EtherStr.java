/*
 * Structure for an ether part, built from a single atom of the given atomic number or, once
 * setEther supplies one, from that structure's parent molecule. The lone atom carries the locant
 * "ESTERIFIED", and generate throws while no substituents are attached.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.Util;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class EtherStr extends Str {

  private int atno;
  Str etherStructure = null;

  public EtherStr(int atno) {
    super("ether");
    this.atno = atno;    
  }

  @Override
  public Str cloneMe() {
    return null;
  }

  @Override
  public Molecule createParentMolecule() {
    if (etherStructure != null) {
      return etherStructure.createParentMolecule();
    }
    Molecule mol = Util.newMolecule();
    MolAtom atom = new MolAtom(atno);
    setLocant(atom, "ESTERIFIED");
    mol.add(atom);
    return mol;
  }

  /**
   * Any atom is accepted as a substitution point, whatever acylLocantOnly says.
   */
  @Override
  boolean canSubstitute(MolAtom a, boolean acylLocantOnly) {
    return true;
  }

  @Override
  public void generate() {
    if (substituents == null)
      throw new RuntimeException("Unsubstituted ether");
    super.generate();
  }

  public void setEther(Str str) {
    this.etherStructure = str;
  }

  @Override
  protected MolAtom duplicateEsterConnection(MolAtom na) {
    return null;
  }

  /**
   * Counts as simple only while setEther has given no structure.
   */
  @Override
  public boolean isSimpleEther() {
    return etherStructure == null;
  }
}
