/*
 * Counts how often each lexical token appears in the names of molecules read from a file, then
 * prints the counts largest first as "count<tab>token". loadFile passes each molecule name to
 * processName, which splits it on ";" and trims each part. listTextTokens standardizes and lexes a
 * part, and addTokens flattens the result into the shared IntMap keyed by token name.
 */
package beldetia.marvin.io.formats.name.util;

import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.NameImportException;
import beldetia.naming.n2s.Standardize;
import beldetia.naming.n2s.UnknownTokenException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.LocantList;
import beldetia.naming.n2s.lex.data.Separator;
import beldetia.naming.n2s.lex.data.SpecialStr;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.struc.Molecule;
import beldetia.util.IntMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CountTokens {

	/**
	 * Maps a token name to its number of occurrences, summed across every processName call.
	 */
	private IntMap<String> tokens = new IntMap<String>();
	
	CountTokens() {}
	
	public static void main(String args[]) throws IOException {
		String file	= args[0];
		CountTokens ct = new CountTokens();
		ct.loadFile(file);
		ct.writeTokens();
	}

	void loadFile(String file) throws IOException {
		MolImporter mi = new MolImporter(file);
		Molecule mol;
		while ((mol = mi.read()) != null) {
			processName(mol.getName());
		}
	}

	public void processName(String name) {
		// Molecules without a name are skipped.
		if (name == null || name.length() == 0) {
			return;
		}
		// Each ";"-separated part is lexed as a separate name.
		for (String namePartRaw : name.split(";")) {
			String namePart = namePartRaw.trim();
			processNamePart(namePart);
		}
	}
	
	void processNamePart(String name) {
		List<Token> tokens = listTextTokens(name);
		for (Token t : tokens) {
			processToken(t);
		}
	}

	private void processToken(Token t) {
		tokens.inc(t.getName());
	}

	public List<Map.Entry<String, Integer>> getTokens() {
		return tokens.getSortedEntriesDescending();
	}
	
	private void writeTokens() {
		for (Map.Entry<String, Integer> entry : tokens.getSortedEntriesDescending()) {
			System.out.println(entry.getValue() + "\t" + entry.getKey());
		}
	}
	
	public static List<String> listTextTokensNames(String str) {
		List<Token> tokens = listTextTokens(str);
		ArrayList<String> names = new ArrayList<String>(tokens.size());
		for (Token t : tokens) {
			names.add(t.getName());
		}
		return names;
	}
	
	public static List<Token> listTextTokens(String str) {
		List<Token> tokens = new ArrayList<Token>();
		String name = Standardize.get(str);
		try {
			List<Token> list = NameLexer.parse(name, false);
			for (Token t : list) {
				addTokens(t, tokens);
			}
		} catch (UnknownTokenException e) {
			// An unrecognized fragment is kept as one SpecialStr token so that it is counted too.
			// Other failures return whatever tokens were collected before the error, possibly
			// none.
			tokens.add(new SpecialStr(e.getUnknownToken()));
		} catch (NameFormatException e) {
		} catch (NameImportException e) {
		} catch (RuntimeException e) {
		}
		return tokens;
	}

	/**
	 * Bracketed groups are descended into so that their inner tokens are counted, while
	 * separators, numbers and locant lists are dropped.
	 */
	static void addTokens(Token t, List<Token> tokens) {
		if (t instanceof BracketToken) {
			BracketToken bt = (BracketToken)t;
			for (Token tInner : bt.inside) {
				addTokens(tInner, tokens);
			}
		} else if (t instanceof Separator) {
		} else if (t instanceof beldetia.naming.n2s.lex.data.Number) {
		} else if (t instanceof LocantList) {
		} else {
			tokens.add(t);
		}
	}
}
