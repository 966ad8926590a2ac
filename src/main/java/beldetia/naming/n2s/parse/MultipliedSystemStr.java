/*
 * Builds a ring system from several copies of one structure and fuses them into one parent
 * molecule. The first copy keeps its locants, and each further copy gets one more prime on every
 * locant. If a locant pair is given, generate bonds those two atoms before the superclass
 * generation runs.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

public class MultipliedSystemStr extends Str {
  
  private Str single;

  private int multiplier;

  private LocantList locants;

  public MultipliedSystemStr(int count, Str single, LocantList locants) { 
    this.name = "MultipliedSystemStr";
    this.multiplier = count;
    this.single = single;
    this.locants = locants;
    }
  
  @Override
  public boolean isCyclic() { return true; }

  public Str cloneMe() { return null; }

  @Override
  public Molecule createParentMolecule() {
    Molecule molreadOnly = single.getMolPublic();
    Molecule mol = molreadOnly.cloneMolecule();
    // Starting at 1 leaves copy 0 unprimed; with multiplier 3 the fused copies carry "", "'" and
    // "''".
    for (int i = 1; i < multiplier; i++) {
      mol.fuse(createPrimedVersion(molreadOnly, i));
    }
    return mol;
  }

  @Override
  public void generate() {
    if (locants != null) {
      // Only a two-locant list is handled, as one bond between the two atoms; any other count
      // throws.
      if (locants.size() != 2)
        throw new RuntimeException("Not implemented");
      MolAtom atom = getAtom(locants.getLocant(0));
      MolAtom atom2 = getAtom(locants.getLocant(1));
      getParentMol().add(new MolBond(atom, atom2));
    }
    super.generate();
  }

  private Molecule createPrimedVersion(Molecule mol, int order) {
    String primes = "";
    // The loop adds one prime for each step of order, so order 2 gives "''".
    while (order-- > 0) {
      primes += "'";
    }
    Molecule primed = mol.cloneMolecule();
    for (MolAtom atm : primed.getAtomArray()) {
      String[] locs = getLocants(atm);
      if (locs != null) {
        // Resets the atom's locants before the primed names are added, so the old names are not
        // kept beside the new ones.
        setLocant(atm, null);
        for (String loc : locs)
          addLocant(atm, loc + primes);
      }
    }
    return primed;
  }
}

/* EOF */
