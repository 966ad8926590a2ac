/*
 * Post-processes a lexed token list in place before parsing: it drops ignore markers, merges
 * space-separated locant lists, and inserts hyphen separators where locant lists meet structures,
 * brackets or other locant lists. fix walks the list once, recursing into bracket contents first,
 * and moves its index by hand after each insert or removal. It keeps the two previous tokens for
 * look-behind rules. canBeValidName applies a dictionary check to the last token's name.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.lex.data.AtomLocant;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.EndingToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.LocantList;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Separator;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StereoNumber;
import beldetia.marvin.io.formats.name.nameimport.lex.data.StructureToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.naming.NamePrefixException;

import java.util.ArrayList;

public class PostLexer {
	
	/**
	 * Mutates and returns the same list. After a merge or a space swap, continue skips the tPre
	 * and tPre2 update, so the next token is still checked against the older predecessors.
	 */
	static ArrayList<Token> fix(ArrayList<Token> tokens) {
		Token tPre = null;
		Token tPre2 = null;
		for (int i = 0; i < tokens.size(); i++) {
			Token t = tokens.get(i);
			if (t instanceof BracketToken) {
				fix(((BracketToken)t).inside);
			}
			if (t.getValue().equals("[IGNORE]")) {
				tokens.remove(i--);
			}
			// Needs two following tokens, so a type 2 locant list near the end of the list is left
			// alone by this rule.
			if (t instanceof LocantList && ((LocantList)t).getType() == 2 && i + 2 < tokens.size()) {
				Token tNext = tokens.get(i + 1);
				Token tNext2 = tokens.get(i + 2);
				if (!tNext.is("-") && !tNext.is(",")) {
					if (tNext.is(" ")) {
						// Lists of equal type and stereo flag with a space between are merged: t
						// absorbs the second list, and the space and the list are removed. Then
						// i-- and continue revisit t, so a third list can merge too.
						if (tNext2 instanceof LocantList && ((LocantList)t).getType() == ((LocantList)tNext2).getType() && 
								((LocantList)t).isStereo() == ((LocantList)tNext2).isStereo()) {
							((LocantList)t).tryAddLocant(((LocantList)tNext2));
							tokens.remove(i + 2);
							tokens.remove(i + 1);
							i--;
							continue;
						} else {
							// Any other token after the space turns the space into a hyphen
							// separator.
							tokens.set(i + 1, new Separator('-'));
							continue;
						}
					} else if (tNext instanceof StructureToken) {
						tokens.add(i + 1, new Separator('-'));
						continue;
					}
				}
			}
			if (t instanceof BracketToken && tPre instanceof LocantList) {
				if (tPre.getType() != 5) {
					// i++ keeps i on the bracket after the separator is inserted before it.
					tokens.add(i++,new Separator('-'));
				}
			}
			
			if (t.getValue().equals("[ANNULENE]") && i >= 4) {
				// The token four places back named benz becomes the dictionary entry for benzo.
				if (tokens.get(i - 4).getName().equals("benz")) {
					tokens.set(i - 4, new StructureToken("benzo", StructureLexer.getDict().get("benzo")));
				}
			}
			// Pattern: a single type 2 list, a type 2 separator, then a single type 6 list. The
			// first list's value becomes the atom locant index of the last, the first two tokens
			// are deleted, and i moves back by two to match.
			if (isNumberedAtomLocant(tPre2, tPre, t)) {
				int value = ((LocantList) tPre2).getLocant(0).getValue();
				((AtomLocant)((LocantList) t).getLocant(0)).setLocantIndex(value);
				tokens.remove(tPre2);
				tokens.remove(tPre);
				i -= 2;
			}
			if (t instanceof LocantList && tPre instanceof LocantList) {
				LocantList l = (LocantList) t;
				// A list starting with a stereo number is moved in front of the previous list.
				// Either way a hyphen goes in at i, and i++ puts i back on the token now at the
				// original position.
				if (l.hasLocant() && l.getLocant(0) instanceof StereoNumber) {
					tokens.remove(i);
					tokens.add(i - 1, l);
				}
				tokens.add(i, new Separator('-'));
				i++;
			}
			tPre2 = tPre;
			tPre = t;
		}
		Token lt = tokens.isEmpty() ? null : tokens.get(tokens.size() - 1);
		// A list of more than one token ending in type 4 numbering gets " ion" appended as a space
		// separator plus an ion ending token. The numbering may be a locant list or come from a
		// bracket.
		if (tokens.size() > 1 && isIonNumbering(lt)) {
			tokens.add( new Separator(' '));
			tokens.add(new EndingToken("ion", "[ION]"));
		}
		return tokens;
	}


	/**
	 * Any mismatch in class, size, type, parent or stereo kind returns false.
	 */
	private static boolean isNumberedAtomLocant(Token t2, Token tPre, Token t) {
		boolean b = (t2 instanceof LocantList && 
				tPre instanceof Separator && t instanceof LocantList);
		if (!b) {
			return false;
		}
		if (((LocantList) t2).size() != 1 || t2.getType() != 2) {
			return false;
		}
		if (((LocantList) t2).getLocant(0).getParent() != 0) {
			return false;
		}
		if (((LocantList) t2).getLocant(0) instanceof StereoNumber) {
			return false;
		}
		if (tPre.getType() != 2) {
			return false;
		}
		if (((LocantList)t).size() == 1 && t.getType() == 6) {
			return true;
		}
		return false;
	}


	/**
	 * Returns false for an empty list, or when the dictionary entry for the last token's name plus
	 * "a" ends with an asterisk. Otherwise returns true.
	 */
	static boolean canBeValidName(ArrayList<Token> tokens, boolean pyridine) throws NamePrefixException {
		if (tokens.isEmpty()) {
			return false;
		}
		String lastStructure = tokens.get(tokens.size() - 1).getName();
		String endsWith = StructureLexer.getDict().get(lastStructure + "a");
		if (endsWith != null && endsWith.endsWith("*")) {
			return false;
			
		}
		return true;
	}

	/**
	 * Brackets are judged by the numbering they convert to; any other token class returns false.
	 */
	private static boolean isIonNumbering(Token t) {
		LocantList l = null;
		if (t instanceof LocantList) {
			l = (LocantList)t;
		}
		if (t instanceof BracketToken) {
			l = ((BracketToken) t).toNumbering();
		}
		return l != null && l.getType() == 4;
	}
	
}
