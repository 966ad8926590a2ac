/*
 * Simple locant carrying a non-standard valence, printed as "$l^{n}" after the position and
 * applied by setting that valence on the located atom. The empty form has no position; on a
 * one-atom structure it resolves to that atom.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public class NonStdValenceLocant extends SimpleLocant {

  private int valence;
  private final boolean empty;

  public NonStdValenceLocant(int locant, int primes, int valence) {
    super(locant, primes);
    this.valence = valence;
    this.empty = false;
  }

  public NonStdValenceLocant(int valence) {
    super(0,0);
    this.valence = valence;
    this.empty = true;
  }

  public int getValence() {
    return valence;
  }

  public void setValence(int valence) {
    this.valence = valence;
  }

  @Override
  public String toString() {
    // The empty form prints no number, and a bare 0 is dropped too; e.g. locant 3 with one prime
    // and valence 4 prints "3'$l^{4}".
    String s = empty ? "" : Integer.toString(value);
    for (int i = 0; i < parent; i++) {
      s += "'";
    }
    if (s.equals("0"))
      s = "";
    return s + "$l^{" + Integer.toString(valence) + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof NonStdValenceLocant))
      return false;
    NonStdValenceLocant that = (NonStdValenceLocant) o;
    return super.equals(that) && valence == that.valence;
  }

  /**
   * Finds the atom through the structure, sets the valence on it, and reports success whenever it
   * returns.
   */
  @Override
  public boolean applyToParent(Str str) {
    applyTo(str.getAtom(this));
    return true;
  }

  @Override
  public void applyTo(MolAtom atom) {
    atom.setValenceProp(valence);
  }

  @Override
  public MolAtom getAtom(Str str) {
    // Only the empty form on a mono-atomic structure takes atom 0 directly; every other case uses
    // the inherited locant-map lookup.
    if (empty && str.isMonoAtomic())
      return str.getParentMol().getAtom(0);
    return super.getAtom(str);
  }
}
