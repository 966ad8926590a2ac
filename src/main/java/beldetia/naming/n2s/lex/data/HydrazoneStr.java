/*
 * Structure token for hydrazone-type names. When it is joined to a space-separated structure, it
 * fuses that structure in and merges that structure's carbonyl-type oxygen with atom 0 of this
 * molecule. Every other structure goes through the inherited connect.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.parse.Suffix;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

public class HydrazoneStr extends StructureToken {
  
  public static boolean isHydrazoneClass(String name) {
    return name.equals("hydrazone") || name.equals("semicarbazone") || name.equals("carbohydrazone");
  }

  public HydrazoneStr(String name, String lexName) {
    super(name, lexName);
  }

  @Override
  protected void connect(Str str) {
    if (specialConnect(str))
      return;
    super.connect(str);
  }

  /**
   * Only space-separated structures take this path. The oxygen is looked up before the fuse, and
   * the merge comes after it, so that both atoms are in one molecule.
   */
  private boolean specialConnect(Str str) {
    if (!str.isSpaceSeparated())
      return false;
    Molecule repl = str.getMol();
    MolAtom disconnect = getAldehydeOrOne(str);
    getMol().fuse(repl);
    mergeAtoms(disconnect, getMol().getAtom(0));
    return true;
  }

  /**
   * Searches in this order: atom 1 of an "al" or "aldehyde" suffix molecule; atom 0 of a "one"
   * suffix molecule; for names ending in "aldehyde", the first oxygen double-bonded to a carbon;
   * and finally a terminal double-bonded oxygen in the parent molecule.
   */
  private MolAtom getAldehydeOrOne(Str str) {
    Suffix one;
    one = str.getSuffix("al");
    if (one == null)
      one = str.getSuffix("aldehyde");
    if (one != null) {
      return one.getMol().getAtom(1);
    }
    one = str.getSuffix("one");
    if (one != null) {
      return one.getMol().getAtom(0);
    }
    if (str.getName().endsWith("aldehyde")) {
      for (MolAtom a : str.getMol().getAtomArray()) {
        if (a.getAtno() == 6) {
          for (MolAtom b : a.getLigands()) {
            // double-bonded oxygen
            if (b.getAtno() == 8 && a.getBondTo(b).getType() == 2)
              return b;
          }
        }
      }
    }
    // The fallback accepts an oxygen whose single bond is double; if two such atoms exist the
    // choice is ambiguous and null is returned.
    MolAtom oneAtom = null;
    for (MolAtom a : str.getParentMol().getAtomArray()) {
      if (a.getAtno() == 8 && a.getBondCount() == 1 && a.getBond(0).getType() == 2) {
        if (oneAtom != null)
          return null;
        oneAtom = a;
      }
    }
    return oneAtom;
  }
}
