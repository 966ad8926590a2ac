/*
 * A command-line tool that shows how the lexer and parser handle a chemical name. It standardizes
 * the name, given as one argument or taken from a built-in example, and prints the token tree. It
 * then parses the name twice, once with IUPACParserCore.revolution off and once with it on, prints
 * the CXSMILES of each, and flags when they differ. Both debug and revolution are static settings
 * on IUPACParserCore and stay set after main returns.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.BracketToken;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.Standardize;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class NameImportDebugger {
	
	private static String[] getTokenInfo(Token t) {
		String[] info = {
			t.getName(), 
			t.getClass().toString(),
			t.getValue(),
			t.getTypeInString()
		};
		// Keeps only the simple class name, so "a.b.BracketToken" becomes "BracketToken".
		int idx = info[1].lastIndexOf('.');
		info[1] = info[1].substring(idx+1);
		return info;
	}
	
	public static void main(String[] args) throws MolFormatException {
		String name = args.length == 1 ? args[0] : "3-Phenyl-5-ureido-1,2,4-oxadiazole";
		System.out.println("Name: " + name);
		System.out.println();
		IUPACParserCore.revolution = false;
		ArrayList<Token> tokens = null;
		boolean prefixMode = true;
		try {
			name = Standardize.get(name);
			tokens = NameLexer.parse(name, prefixMode);
			printTokens(tokens);
		} catch (NameFormatException ex) {
			ex.printStackTrace(System.out);
		}
		if (tokens != null) {
			String smilesA = null;
			String smilesB = null;
			try {
				IUPACParserCore.debug = true;
				IUPACParserCore.revolution = false;
				Structure result = IUPACParserCore.parseTokens(tokens);
				smilesA = displayMolecule(result.getMolecule());
				System.out.println(smilesA);
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
			try {
				IUPACParserCore.revolution = true;
				// The name is lexed again for the second parse, with the same prefix mode.
				tokens = NameLexer.parse(name, prefixMode);
				System.out.println("\nREVOLUTION");
				Structure result = IUPACParserCore.parseTokens(tokens);
				System.out.println();
				smilesB = displayMolecule(result.getMolecule());
				System.out.println(smilesB);
				// If the first parse failed, smilesA is null and the mismatch line reads "null
				// !=".
				if (!smilesB.equals(smilesA)) {
					System.out.println(smilesA + " !=");
				}
			} catch (Exception ex) {
				ex.printStackTrace(System.out);
			}
		}
	}

	private static String displayMolecule(Molecule m) {
		String s = m.toFormat("cxsmiles");
		// A valence problem is appended to the text instead of stopping the run.
		if (m.hasValenceError()) {
			s += " [valence error]";
		}
		return s;
	}

	private static void printTokens(ArrayList<Token> lst) {
		printTokens(lst, 0);
		System.out.println();
	}
	
	private static void printTokens(ArrayList<Token> lst, int depth) {
		for (int i = 0; i < lst.size(); i++) {
			for (int j = 0; j < depth; j++) {
				System.out.print('\t');
			}
			Token t = lst.get(i);
			String[] infoList = getTokenInfo(t);
			for (int j = 0; j < infoList.length; j++) {
				String info = infoList[j];
				System.out.print(info + "\t");
				// Short fields get a second tab so that the columns line up.
				if (info.length() < 8)
					System.out.print("\t");
			}
			System.out.println();
			// Bracket tokens are printed with their contents one tab deeper, recursively.
			if (t instanceof BracketToken) {
				BracketToken bt = (BracketToken)t;
				printTokens(bt.getInside(), depth+1);
			}
		}
	}
	
}
