/*
 * Base for all locant kinds: an int value plus a parent (prime) count, with defaults that
 * subclasses override for sorting, cis/trans, ortho/meta/para and for applying the locant to a
 * structure. Equality requires the exact same class and compares only value and parent, and
 * hashCode uses the same two fields.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.struc.MolAtom;

public abstract class Locant implements Cloneable {

  protected int value = 0;
  protected int parent = 0;
  
  public static final Locant One = new SimpleLocant(1);
  public static final Locant OnePrime = new SimpleLocant(1, 1);
  public static final Locant Two = new SimpleLocant(2);
  
  /**
   * Makes a shallow field copy through Object.clone; because the class is Cloneable the checked
   * exception cannot occur, so it is rethrown unchecked.
   */
  @Override
  public Locant clone(){
    try {
      return(Locant) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException(ex);
    }
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }

  /**
   * Called by LocantList.sort, so sorting throws for any kind that does not override this.
   */
  protected int getSortOrder() {
    throw new RuntimeException("Sorting not handled for this kind of locant");
  }

  public int getParent() {
    return parent;
  }

  public int getMaxParent() {
    return parent;
  }

  public void setParent(int parent) {
    this.parent = parent;
  }

  public boolean isGreekLetter() {
    return false;
  }

  /**
   * Reads digits as a decimal number and, at the first lowercase letter, returns number*100 plus
   * that letter's alphabet position, e.g. "12b" gives 1202; other characters are skipped.
   */
  protected static int stringToInt(String s) {
    int value = 0;
    char strArr[] = s.toCharArray();
    for (int i = 0; i < strArr.length; i++) {
      if (Character.isDigit(strArr[i]))
        value = value * 10 + Character.getNumericValue(strArr[i]);
      else {
        if (Character.isLowerCase(strArr[i]))
          return value * 100 + (strArr[i] - 'a' + 1);
      }
    }
    return value;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null)
      return false;
    if (o.getClass() != getClass())
      return false;

    Locant lo = (Locant) o;
    return getValue() == lo.getValue() && getParent() == lo.getParent();
  }
  
  @Override
  public int hashCode() {
    // Uses the same fields as equals, so equal locants hash alike; locants of different classes
    // with the same fields also collide.
    return value * 100 + parent;
  }

  boolean isCis() {
    return false;
  }

  boolean isTrans() {
    return false;
  }

  public boolean isOrthoMetaPara() {
    return false;    
  }
  
  public boolean isEmpty() {
    return false;
  }

  public boolean isNumGreekLocant() {
    return false;
  }

  public int getSimpleValue() {
    if (!(this instanceof SimpleLocant))
      return -1;
    return getValue();
  }
  
  public void removePrimes() {
    setParent(0);
  }
  
  public Locant getBasicLocant() {
    return this;
  }
  
  public String getBasicLocantString() {
    return getBasicLocant().toString();
  }
  
  /**
   * The locant-map key is whatever getBasicLocant().toString() prints, so subclasses that change
   * the basic locant change which atom is found.
   */
  public MolAtom getAtom(Str str) {
    return str.getLocantMap().get(getBasicLocantString());
  }
  
  public boolean applyToParent(Str str) {
    return false;
  }
  
  public void applyTo(MolAtom atom) {
    
  }
}
