/*
 * Locant for a charge number, with a sign (+1, -1 or 0) derived from the constructor's value and
 * kept separately.
 */
package beldetia.naming.n2s.lex.data;

public class IonNumber extends Locant {

  int charge;

  public IonNumber(int value) {
    this.value = value;
    charge = (value > 0 ? 1 : (value < 0 ? -1 : 0));
  }

  public int getCharge() {
    return charge;
  }

  public void setCharge(int c) {
    charge = c;
  }


  @Override
  public String toString() {
    // Puts a sign before the value, e.g. value 2 with charge 1 prints "+2".
    String val = charge > 0 ? "+" : "-";
    return val + Integer.toString(value);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof IonNumber))
      return false;
    IonNumber ln = (IonNumber) o;
    // Equal only when value, parent and charge all match.
    return super.equals(o) && charge == ln.charge;
  }
}
