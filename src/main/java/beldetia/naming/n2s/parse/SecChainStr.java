/*
 * Replaces the value's first two characters with C(C) and returns the same token.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.lex.data.Str;

public abstract class SecChainStr {
  public static Str create(Str input) {
    input.setValue("C(C)" + input.getValue().substring(2));
    return input;
  }
}

/* EOF */
