/*
 * Token holding an ordered list of locants that must all be of one kind, fixed by the first locant
 * added. tryAddLocant rejects a locant of a different kind. addLocant first reshapes its input,
 * turning simple locants into bond numbers or a simple plus a stereo locant into one complex
 * stereo locant, and throws NameImportException if the result still does not fit. The kind also
 * picks the separator in toString, and the ortho/meta/para flag is taken from the first locant
 * added.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocantList extends Token {

  public static final int NOT_SET = -1;
  public static final int RING_NUMBERING = 0;
  public static final int BOND_NUMBERING = 1;
  public static final int SIMPLE_LOCANTS = 2;
  public static final int COMPLEX_LOCANTS = 3;
  public static final int ION_NUMBERING = 4;
  public static final int FUSED_LOCANTS = 5;
  public static final int ATOM_LOCANT = 6;
  /**
   * Set by the first successful add; reset to NOT_SET only when removeLocant empties a one-element
   * list.
   */
  private int type = NOT_SET;
  private ArrayList<Locant> locantList;
  boolean isOrthoMetaPara = false;

  public boolean isStereo() {
    return getLocant(0) instanceof StereoNumber;
  }

  public boolean isOrthoMetaPara() {
    return isOrthoMetaPara;
  }

  /**
   * Only simple lists are changed: a single ortho/meta/para locant with value n becomes 1,n in a
   * copy, and any other list is returned as it is.
   */
  public LocantList expandOMP(int type) {
    if (type != SIMPLE_LOCANTS)
      return this;
    if (isOrthoMetaPara() && size() == 1) {
      LocantList clone = clone();
      clone.locantList.add(0, new SimpleLocant(1));
      return clone;
    } else {
      return this;
    }
  }

  public LocantList() {
    name = "";
    type = NOT_SET;
    locantList = new ArrayList<Locant>();
  }
  
  /**
   * Copies the entries, kind and ortho/meta/para flag into a new list, but the locant objects
   * themselves are shared.
   */
  @Override
  public LocantList clone() {
    LocantList retval = new LocantList();
    retval.tryAddLocant(this);
    return retval;
  }

  public boolean hasLocant() {
    return locantList.size() > 0;
  }

  @Override
  public int getType() {
    return type;
  }

  /**
   * Returns the live list, so edits made through it skip the kind checks.
   */
  public ArrayList<Locant> getLocantsList() {
    return locantList;
  }

  public Locant getLocant(int i) {
    if (locantList.size() > i)
      return locantList.get(i);
    return null;
  }

  public Locant removeLocant(int i) {
    if (locantList.size() > i) {
      if (locantList.size() == 1)
        type = NOT_SET;
      return locantList.remove(i);
    }
    return null;
  }

  public void addLocant(Locant locant) {
    setOrthoMetaPara(locant);
    // In a bond-numbered list, plain simple locants are wrapped as bond numbers so that they pass
    // the kind check.
    if (getType() == BOND_NUMBERING && locant instanceof SimpleLocant) {
      locant = new BondNumber((SimpleLocant) locant);
    }
    // A bond number added to a simple list wraps every existing entry as a BondNumber and switches
    // the list to BOND_NUMBERING; this expects every entry to be a SimpleLocant.
    if (getType() == SIMPLE_LOCANTS && locant instanceof BondNumber) {
      ArrayList<Locant> o = locantList;
      ArrayList<Locant> converted = new ArrayList<Locant>();
      for (Locant l : o) {
        converted.add(new BondNumber((SimpleLocant) l));
      }
      type = BOND_NUMBERING;
      locantList = converted;
    }
    // A lone simple locant followed by a stereo locant are combined, e.g. 2 and then stereo 3
    // become one StereoNumber over the complex locant (2, 3), which replaces the single entry.
    if (locantList.size() == 1 && locant instanceof StereoNumber && locantList.get(0) instanceof SimpleLocant) {
      StereoNumber toAdd = (StereoNumber) locant;
      SimpleLocant simp = (SimpleLocant) locantList.get(0);
      ComplexLocant complex = new ComplexLocant(simp, (SimpleLocant) toAdd.getLocant());
      locantList.clear();
      locant = new StereoNumber(complex, toAdd.getStereoData());
    }
    if (!tryAddLocant(locant))
      throw new NameImportException("Invalid locant: " + locant);
  }

  /**
   * The first add fixes the kind. A later locant of a different kind, or one with no known kind,
   * returns false and is not stored.
   */
  public boolean tryAddLocant(Locant locant) {
    int tmpType = getLocantType(locant);
    setOrthoMetaPara(locant);
    if (type == NOT_SET)
      type = tmpType;
    if (type == NOT_SET || type != tmpType)
      return false;
    locantList.add(locant);
    return true;
  }

  /**
   * Merges a whole list. A null argument counts as success and adds nothing, and the flag is
   * copied only while this list is still empty.
   */
  public boolean tryAddLocant(LocantList locant) {
    if (locant == null)
      return true;
    if (locantList.isEmpty())
      isOrthoMetaPara = locant.isOrthoMetaPara;
    if (type == NOT_SET)
      type = locant.type;
    if (type != locant.type)
      return false;
    locantList.addAll(locant.locantList);
    return true;
  }

  public void addFirstLocant(Locant locant) {
    locantList.add(0, locant);
  }

  private void setOrthoMetaPara(Locant locant) {
    if (locantList.isEmpty()) {
      if (locant instanceof SimpleLocant)
        isOrthoMetaPara = ((SimpleLocant) locant).isOrthoMetaPara();
    }
  }

  /**
   * Highest prime count over all entries, 0 for an empty list.
   */
  public int getMaxParentIndex() {
    int ret = 0;
    for (int i = 0; i < locantList.size(); i++) {
      ret = Math.max(ret, locantList.get(i).getMaxParent());
    }
    return ret;
  }

  public void setParentIndex(int i) {
    for (int j = 0; j < locantList.size(); j++) {
      locantList.get(j).setParent(i);
    }
  }

  /**
   * The exact-class tests for fused, ring and bond locants run before the instanceof group, so
   * those classes get their own kinds even if they extend a class in that group.
   */
  private static int getLocantType(Locant locant) {
    if (locant.getClass() == FusedLocant.class)
      return FUSED_LOCANTS;
    if (locant.getClass() == RingNumber.class)
      return RING_NUMBERING;
    if (locant.getClass() == BondNumber.class)
      return BOND_NUMBERING;
    if (locant instanceof SimpleLocant 
        || locant instanceof AzaLocant 
        || locant instanceof SpecialLocant 
        || locant instanceof StereoNumber)
      return SIMPLE_LOCANTS;
    if (locant.getClass() == ComplexLocant.class)
      return COMPLEX_LOCANTS;
    if (locant.getClass() == IonNumber.class)
      return ION_NUMBERING;
    if (locant instanceof AtomLocant)
      return ATOM_LOCANT;
    return NOT_SET;
  }

  public int size() {
    return locantList == null ? 0 : locantList.size();
  }

  @Override
  public String toString() {
    String ret = "";
    int separator = ',';
    // Ring numbering joins entries with '.' and wraps them in brackets, complex locants use ':',
    // and the other kinds use ','. A list that starts with a stereo locant is also put in
    // parentheses. Example: ring locants 1 and 2 print "[1.2]". A NOT_SET list prints "" even if
    // it still holds entries.
    switch (type) {
      case NOT_SET:
        return "";
      case RING_NUMBERING:
        separator = '.';
        break;
      case BOND_NUMBERING:
      case SIMPLE_LOCANTS:
        separator = ',';
        break;
      case COMPLEX_LOCANTS:
        separator = ':';
        break;
    }
    for (int i = 0; i < locantList.size(); i++) {
      if (i > 0) {
        ret += (char) separator;
      }
      ret += locantList.get(i).toString();
    }
    if (separator == '.') {
      ret = "[" + ret + "]";
    }
    if (size() > 0 && getLocant(0) instanceof StereoNumber) {
      ret = "(" + ret + ")";
    }
    return ret;
  }

  @Override
  public String getValue() {
    return toString();
  }

  @Override
  public String getName() {
    return toString();
  }

  @Override
  public String getTypeInString() {
    switch (type) {
      case NOT_SET:
        return "NOT_SET";
      case RING_NUMBERING:
        return "RING_NUMBERING";
      case BOND_NUMBERING:
        return "BOND_NUMBERING";
      case SIMPLE_LOCANTS:
        return "SIMPLE_LOCANTS";
      case COMPLEX_LOCANTS:
        return "COMPLEX_LOCANTS";
      case ION_NUMBERING:
        return "ION_NUMBERING";
      case FUSED_LOCANTS:
        return "FUSED_LOCANTS";
      case ATOM_LOCANT:
        return "ATOM_LOCANT";
      default:
        return "ERROR " + type;
    }
  }

  public boolean contains(Locant l) {
    return locantList.contains(l);
  }

  public boolean containsAll(LocantList l) {
    return locantList.containsAll(l.locantList);
  }

  public boolean isBeta() {
    if (type == SIMPLE_LOCANTS && size() == 1) {
      // special value used for the beta locant
      return getLocant(0).getValue() == 2147483645;
    }
    return false;
  }

  public boolean isCis() {
    if (type == SIMPLE_LOCANTS && size() == 1) {
      return getLocant(0).isCis();
    }
    return false;
  }

  public boolean isTrans() {
    if (type == SIMPLE_LOCANTS && size() == 1) {
      return getLocant(0).isTrans();
    }
    return false;
  }

  /**
   * A single ortho/meta/para entry does not count, matching expandOMP, which turns it into two
   * locants.
   */
  public boolean isSingleLocant() {
    return locantList.size() == 1 && !isOrthoMetaPara;
  }

  public int getSimpleLocantValue() {
    SimpleLocant locant = getSimpleLocant();
    if (locant != null)
      return locant.getValue();
    return -42;
  }

  public Locant getSingleLocant() {
    if (locantList.size() != 1)
      return null;
    return locantList.get(0);
  }

  public SimpleLocant getSimpleLocant() {
    Locant loc = getSingleLocant();
    if (loc instanceof SimpleLocant) {
      return (SimpleLocant) loc;
    }
    return null;
  }
  
  /**
   * Each int is added as a SimpleLocant through tryAddLocant, and that method's result is ignored.
   */
  public static LocantList simpleList(int... numbers) {
    LocantList retval = new LocantList();
    for (int i : numbers)
      retval.tryAddLocant(new SimpleLocant(i));
    return retval;
  }
  
  public static LocantList simpleList(Locant l) {
    LocantList retval = new LocantList();
    retval.tryAddLocant(l);
    return retval;
  }

  /**
   * Returns true for an empty list.
   */
  public boolean isAllNumGreek() {
    for (Locant l : locantList) {
      if (!l.isNumGreekLocant())
        return false;
    }
    return true;
  }

  /**
   * Orders entries by the difference of their getSortOrder values, so one entry without its own
   * getSortOrder makes the sort throw.
   */
  public static void sort(ArrayList<Locant> list) {
    Collections.sort(list, new Comparator<Locant>() {
      @Override
      public int compare(Locant o1, Locant o2) {
        return o1.getSortOrder() - o2.getSortOrder();
      }
    });
  }
}
