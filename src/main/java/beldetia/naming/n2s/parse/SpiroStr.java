/*
 * Base class for spiro systems. getAtom uses a locant's parent index to pick a component, then
 * looks the atom up in that component with the parent index reset to zero.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Locant;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.MolAtom;

import java.util.ArrayList;

abstract class SpiroStr extends Str {
  protected ArrayList<Str> structures;

  @Override
  public boolean isCyclic() {
    return true;
  }

  @Override
  public MolAtom getAtom(Locant locant) {
    if (locant == null)
      return null;
    return structures.get(locant.getParent()).getAtom(noPrimes(locant));
  }

  public static Locant noPrimes(Locant locant) {
    Locant noprime = locant.clone();
    noprime.setParent(0);
    return noprime;
  }
}
/* EOF */
