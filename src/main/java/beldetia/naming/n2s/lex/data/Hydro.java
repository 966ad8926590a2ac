/*
 * Token for hydro and dehydro prefixes and for indicated-hydrogen locants such as "2H", holding a
 * HYDRO or DEHYDRO type and an optional locant list. The string constructor picks among those
 * forms by its text, and toString prints the locants before the name.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.lex.LocantLexer;

public class Hydro extends Token {

  public static final int HYDRO = 0;
  public static final int DEHYDRO = 1;
  private int type;
  private LocantList locants;

  public Hydro(LocantList locants) {
    this.locants = locants;
    name = "H";
  }

  public Hydro(int locant) {
    this(locant, 0);
  }

  public Hydro(int locant, int primes) {
    locants = LocantList.simpleList(new SimpleLocant(locant,primes));
    name = "H";
  }

  /**
   * "hydro" and "dehydro" match case-insensitively and carry no locants. Otherwise a second
   * argument ending in h or H is parsed as a locant after that letter is dropped, e.g. "2H" gives
   * locant 2. If nothing matches, name and locants stay unset and type stays HYDRO (0).
   */
  public Hydro(String str, String name) {
    if (str.equalsIgnoreCase("hydro")) {
      this.name = str;
      this.type = HYDRO;
      locants = null;
    } 
    else if (str.equalsIgnoreCase("dehydro")) {
      this.name = str;
      this.type = DEHYDRO;
      locants = null;
    } 
    else if (name.endsWith("h") || name.endsWith("H")) {
      this.name = "H";
      this.type = HYDRO;
      locants = LocantList.simpleList(LocantLexer.parseSimpleLocant(name.substring(0, name.length() - 1)));
    }
  }

  public LocantList getLocants() {
    return locants;
  }

  public void setLocants(LocantList locants) {
    this.locants = locants;
  }

  @Override
  public int getType() {
    return type;
  }

  public void setType(boolean hydro) {
    if (hydro)
      this.type = HYDRO;
    else
      this.type = DEHYDRO;
  }

  @Override
  public String toString() {
    if (locants == null)
      return name;
    String val = locants.toString();
    // A list that prints as "0" is shown as the bare name, so the output is "H" rather than "0H".
    if (val.equals("0"))
      return name;
    return val + name;
  }

  @Override
  public String getValue() {
    return toString();
  }

  @Override
  public String getTypeInString() {
    switch (type) {
      case HYDRO:
        return "HYDRO";
      case DEHYDRO:
        return "DEHYDRO";
      default:
        return "ERROR " + type;
    }
  }
  
  /**
   * After construction, type and locant list are overwritten with this token's own; the list
   * object is shared, not copied.
   */
  public Hydro cloneToken() {
    Hydro h = new Hydro(name, "H");
    h.locants = locants;
    h.type = type;
    return h;
  }
  
  public SimpleLocant getLocant() {
    throw new RuntimeException();
  }
  
  public void setLocant(SimpleLocant locant){
    throw new RuntimeException();
  }
}
