package beldetia.marvin.io.formats.name.nameimport.lex.data;

/**
 * Locant of the older name import: the locant of the systematic name lexer
 * ({@link beldetia.naming.n2s.lex.data.Locant}), under the older package.
 */
public abstract class Locant extends beldetia.naming.n2s.lex.data.Locant {
}
