/*
 * Debugging entry point that pushes one chemical name through both name import pipelines and
 * prints every stage. main standardizes the name once and prints the new lexer's token tree. It
 * then runs the older IUPACParserCore path and RevolutionParser on the same string and compares
 * their outputs. Each stage has its own try block, so one failure does not stop the rest.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.marvin.io.formats.name.nameimport.parse.data.Structure;
import beldetia.naming.NameFormatException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.BracketToken;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NameImportDebugger {

	private static String[] getTokenInfo(Token token) {
		String[] arr = new String[4];
		arr[0]=token.getName();
		arr[1]=token.getClass().toString();
		
		// Class.toString gives "class " plus the full name, so cutting after the last dot leaves
		// the simple name, e.g. "class beldetia.naming.n2s.lex.data.BracketToken" becomes
		// "BracketToken".
		int pos=arr[1].lastIndexOf('.');
		arr[1]=arr[1].substring(pos+1);	
		arr[2]=token.getValue();
		arr[3]=token.getTypeInString();
		return arr;
	}

    private static void test(String name) {
		try {
			Molecule mol=new NameImport().importName(name);
			System.out.println(mol.toFormat("mrv"));
		} catch (MolFormatException e) {
			System.out.println(e.toString());
			e.printStackTrace(System.out);
		}

    }

	public static void main(String[] args) throws MolFormatException {
		String name;
        boolean prefixMode = false;
        
		// Exactly one argument is taken as the name; any other count reads it from the debug
		// resource instead.
		if (args.length == 1) {
			name = args[0];
		} else {
			name = readDebuggingInstructions();
		}
		System.out.println("Name: " + name);
		System.out.println();
        
        String std = Standardize.get(name); 

		try {
            printTokens(NameLexer.parse(std, prefixMode));

        } catch (NameFormatException e) {
            e.printStackTrace(System.out);
        }
        
        String s1 = null;
        try {

            // These are static fields, so the setting persists for every later IUPACParserCore
            // call in this JVM.
            IUPACParserCore.revolution = true;
            IUPACParserCore.debug = true;

			ArrayList tokens = 
			        beldetia.marvin.io.formats.name.nameimport.lex.NameLexer.parse(std, prefixMode);

			System.out.println("\nREVOLUTION");

            
			Structure str=IUPACParserCore.parseTokens(tokens);
			System.out.println();
			
			Molecule mol2=str.getMolecule();
			s1 = displayMolecule(mol2);
			System.out.println(s1);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}

		try {
			
			System.out.println("\nREVOLUTION 2");
		    RevolutionParser.debug = true;
		    ArrayList<Token> tokens = NameLexer.parse(std, prefixMode);
            RevolutionParser parser = new RevolutionParser();  
			Str structure = parser.parse(tokens);
			System.out.println();

			Molecule comlpeteMol=structure.getCompleteStructureClear();
			String s2;
			// If CXSMILES export throws, the dictionary SMILES from displayMolecule is printed
			// instead.
			try {
				s2 = comlpeteMol.toFormat("cxsmiles");
			} catch (Exception e) {
				s2 = displayMolecule(comlpeteMol);
			}
			System.out.println(s2);
			// s1 stays null when the older path failed, so a difference then prints "null !=".
			if (!s2.equals(s1))
			    System.out.println(s1 + " !=");
		} catch (Exception e) {
			  e.printStackTrace(System.out);
		}
	}

	/**
	 * Only the first line of the resource is read; an IOException is rethrown unchecked so main
	 * needs no handler.
	 */
	private static String readDebuggingInstructions() {
		try {
            BufferedReader in = new BufferedReader(new InputStreamReader(NameImportDebugger.class.getResourceAsStream("/beldetia/naming/n2s/debug")));
            return in.readLine();
		} catch (IOException e) {
		    throw new RuntimeException(e);
		}
	}

	private static String displayMolecule(Molecule mol) {
		String s = beldetia.marvin.io.formats.name.nameexport.Util.getDictionarySmiles(mol);
		if (mol.hasValenceError())
			s += " [valence error]";
		return s;
	}

	private static void printTokens(ArrayList<Token> tokens) {
		printTokens(tokens, 0);
		System.out.println();
	}

	/**
	 * Depth sets the tab indent, and BracketToken contents are printed recursively one level
	 * deeper, giving a tree.
	 */
	private static void printTokens(ArrayList<Token> tokens, int depth) {
		for (int i = 0; i < tokens.size(); i++) {
			for (int j = 0; j < depth; j++)
				System.out.print('\t');
			Token token = tokens.get(i);
			String[] arr = getTokenInfo(token);
			for (int j = 0; j < arr.length; j++) {
				System.out.print(arr[j]+"\t");
				// Values shorter than 8 characters get a second tab so the columns roughly line up
				// at tab stops.
				if (arr[j].length()<8)
					System.out.print("\t");
			}
			System.out.println();
			if (token instanceof BracketToken) 
				printTokens(((BracketToken)token).getInside(), depth + 1);
		}
	}
}
