/*
 * Holds a name ending as a token: the ending text with trailing dots removed, an int category
 * taken from the constants below, and a structural flag. The two-argument constructor derives the
 * category from the text through setTypes. The three-argument one takes the category directly and
 * leaves structural at its default of true. The no-argument one gives an empty, non-structural
 * token.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.UtilLegacy;

public class EndingToken extends Token {

  public static final int NOT_SET = 0;
  public static final int SALT_ENDING = 1;
  public static final int ACID_ENDING = 2;
  public static final int ION_ENDING = 3;
  public static final int AMINE_ENDING = 4;
  public static final int RADICAL_ENDING = 5;
  public static final int BOND_ENDING = 6;

  /**
   * Upper bound checked by setType; any value outside 0..MAXTYPE is stored as NOT_SET.
   */
  private static final int MAXTYPE = BOND_ENDING;
  private String ending;
  private int type = NOT_SET;
  /**
   * Stays true unless setTypes finds that the ending is only bond or radical marks or an ion
   * pattern; the empty constructor also clears it.
   */
  private boolean structural = true;


  public EndingToken() {
    name = "";
    ending = "";
    type = NOT_SET;
    structural = false;
  }

  public EndingToken(String name, String d) {
    this.name = name;
    // Every trailing dot is stripped, e.g. "ene.." becomes "ene", while the three-argument
    // constructor strips only one.
    while(d.endsWith("."))
      d = d.substring(0, d.length()-1);
    this.ending = d;
    setTypes(d);
  }

  public EndingToken(String name, String d, int type) {
    this.name = name;
    if (d.endsWith("."))
      d = d.substring(0, d.length()-1);
    this.ending = d;
    this.type = type;
  }

  public String getData() {
    return ending;
  }

  public void setData(String end) {
    this.ending = end;
  }

  @Override
  public int getType() {
    return type;
  }

  public void setType(int t) {
    if (t < 0 || t > MAXTYPE)
      t = 0;
    this.type = t;
  }

  @Override
  public String getValue() {
    return ending;
  }

  @Override
  public void setValue(String d) {
    this.ending = d;
  }

  @Override
  public String getTypeInString() {
    switch (type) {
      case NOT_SET:
        return "NOT_SET";
      case SALT_ENDING:
        return "SALT_ENDING";
      case ACID_ENDING:
        return "ACID_ENDING";
      case RADICAL_ENDING:
        return "RADICAL_ENDING";
      case BOND_ENDING:
        return "BOND_ENDING";
      case ION_ENDING:
        return "ION_ENDING";
      case AMINE_ENDING:
        return "AMINE_ENDING";
      default:
        return "ERROR " + type;
    }
  }

  /**
   * Checks run in order, each later one overriding the earlier: leading '=', '#' and '|' marks are
   * peeled off, and any '|' gives RADICAL_ENDING; an empty remainder gives BOND_ENDING unless
   * radical; a sign-h-sign remainder gives ION_ENDING; "[SALT]" gives SALT_ENDING; a name ending
   * in "acid" wins over all. Example: "=|" peels to empty, so type stays RADICAL_ENDING and
   * structural becomes false.
   */
  private void setTypes(String s) {
    if (s.length() < 1)
      return;
    type = s.startsWith("|") ? RADICAL_ENDING : NOT_SET;
    while (s.startsWith("=") || s.startsWith("#") || s.startsWith("|")) {
      if (s.startsWith("|")) {
        type = RADICAL_ENDING;
      }
      s = s.substring(1);
    }
    if (s.length() == 0) {
      structural = false;
      if (type != RADICAL_ENDING)
        type = BOND_ENDING;
    }
    // The character class admits '+', '|' and '-', so for example "+h-" matches.
    if (s.matches("[+|-]h[+|-]")) {
      structural = false;
      type = ION_ENDING;
    }
    if (s.equals("[SALT]"))
      type = SALT_ENDING;
    if (name.endsWith("acid"))
      type = ACID_ENDING;
  }

  public boolean isStructural() {
    return structural;
  }

  /**
   * Matches through UtilLegacy.isName rather than String.equals, so the comparison follows that
   * helper's rules.
   */
  public boolean equalsName(String name) {
    return UtilLegacy.isName(this.name, name);
  }
}
