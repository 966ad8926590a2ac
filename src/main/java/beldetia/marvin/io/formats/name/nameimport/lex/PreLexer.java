/*
 * Normalises a raw chemical name string before lexing. It collapses whitespace, strips the n-
 * prefix from listed alkyl stems, fixes spellings and traditional triazine and triazole forms, and
 * rewrites comma-separated inverted CAS names into one IUPAC-style string. preParseName runs these
 * steps in a fixed order. When a CAS conversion or a trailing "CI)" group was handled, it also
 * appends any missing closing bracket. One StringRewriter, built when the class loads, holds the
 * whitespace rules.
 */
package beldetia.marvin.io.formats.name.nameimport.lex;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;
import beldetia.marvin.io.formats.name.util.StringRewriter;

public class PreLexer {
	
	private static StringRewriter rewriter = getRewriter();
	
	static String preParseName(String s, boolean pyridine) {
		
		// Commas are added before whitespace is collapsed because addCommasToCASName looks for "-
		// ", which the rewriter's hyphen rule removes.
		s = changeNormalFlagToOne(removeWhiteSpaces(addCommasToCASName(s)).replace("epoxy","epioxy"));
		
		s = replaceCommonMisspellings(s);
		s = replaceTraditionalForms(s);
		
		boolean check = false;
		// The trailing group is cut from its last '(' onward and the rest is trimmed.
		if(s.endsWith("CI)")) {
			s = s.substring(0, s.lastIndexOf('(')).trim();
			check = true;
		}
		
		
		//preparse CAS name
		s = separateNameFragmentsInCAS(s);
		// A ", " only counts after position 0. The bracket step just above lets commas before
		// brackets count as well.
		if(s.indexOf(", ") > 0) {
			check = true;
			s = CASToIUPAC(s, pyridine);
		}
		
		if(check) {
			s = checkBrackets(s, '(', ')');
			s = checkBrackets(s, '[', ']');
			s = checkBrackets(s, '{', '}');
		}
		return s;
	}

	private static String replaceCommonMisspellings(String name) {
		// t-but at the start, or after any character that is not a lowercase letter, becomes
		// tert-but; $2 keeps that preceding character.
		String corrected = name.replaceAll("tertbut", "tert-but").replaceAll("(([^a-z])t\\-but)|(^t\\-but)", "$2tert-but");
		corrected = corrected.replaceAll("iso-", "iso");
		corrected = corrected.replaceAll("O-acetyl", "acetyl");
		return sulphaneToSulfane(corrected);
	}

	private static String addCommasToCASName(String name) {
		// Example: "X- chloride" gets a comma after its last "- " before an "ide", giving "X-,
		// chloride", which later splits as a CAS name. The match guarantees such a "- " exists, so
		// the loop ends.
		if (name.matches(".*- [a-z]*ide") && name.matches(".*- [a-z]*ide[^a-z]*.*")) {
			int lastSeparator = -1;
			int lastIndexOfIde = 0;
			while (lastSeparator == -1) {
				lastIndexOfIde = name.indexOf("ide", lastIndexOfIde + 1);
				if (lastIndexOfIde < 0) {
					lastIndexOfIde = -2;
				}
				lastSeparator = name.substring(0, lastIndexOfIde).lastIndexOf("- ");
			}
			if (lastSeparator > 0) {
				name = name.substring(0, lastSeparator + 1) + "," + name.substring(lastSeparator + 1);
			}
			return name;
		}
		return name;
	}

	/**
	 * Converts Chemical Abstracts name to IUPAC name. 
	 * 
	 * @param name CAS name
	 * @param pyridine pyridine rule
	 * @return IUPAC name
	 */
	private static String CASToIUPAC(String name, boolean pyridine) {
		// Fragments are joined in reverse order. Example "Benzene, 1-chloro-": the second part
		// scores 1, and the result so far ends in a letter, so the character with code 8203 is
		// prepended, giving "1-chloro-" + that character + "Benzene".
		String[] parts = name.split(", ");
		String IUPACName = "";
		int lowestScore = 1;
		for (int i = 0; i < parts.length; i++) {
			String p = parts[i];
			if (p.length() == 0) {
				continue;
			}
			if (i > 0) {
				// Only parts after the first are scored. A part ending in ane, ene or yne aborts
				// at once. With pyridine set, a part scoring 0 aborts after the loop.
				lowestScore = Math.min(casLigandScore(p), lowestScore);
				if (lowestScore < 0) {
					throw new NameImportException("Invalid CAS name.");
				}
			}
			// drop the trailing hyphen after a closing parenthesis
			if (p.matches(".*[^A-Z](\\))\\-")) {
				p = p.substring(0, p.length() - 1);
			}
			if (IUPACName != "" && Character.isLetter(IUPACName.charAt(IUPACName.length() - 1))) {
				if (p.endsWith(" ester")) {
					IUPACName = ' ' + IUPACName;					
				} else {
					IUPACName = (char)8203 + IUPACName;
				}
			}
			// A final salt fragment goes after the name with a space; other ide or ate parts go in
			// front with a space.
			if (i == parts.length - 1 && isSaltFragment(p)) {
				IUPACName = IUPACName + " " + p;
			} else {
				if (IUPACName.length() > 0 && (p.endsWith("ide") || p.endsWith("ate"))) {
					IUPACName = p + " " + IUPACName;
				} else {
					IUPACName = p + IUPACName;
				}
			}
		}
		if (pyridine && lowestScore < 1) {
			throw new NameImportException("Invalid CAS name.");
		}
		return IUPACName;
	}

	
	private static boolean isSaltFragment(String p) {
		return p.endsWith("ide") && !p.matches(".*[a-z\\)\\]\\}]-.*") && p.indexOf("yl") < 0 && p.indexOf(" ") < 0;
	}

	private static String changeNormalFlagToOne(String name) {
		// Example: "n-butanol" becomes "butanol"; "n-" is only dropped at the start or after a
		// non-letter.
		String[] parts = new String[]{"meth","eth","prop", "but","pent", "hex", "hept", "oct", "non", "dec", "undec", "dodec" ,"tridec", "tetradec", "amyl"};
		for (int i = 0; i < parts.length; i++) {
			if (name.indexOf("n-" + parts[i]) > -1) {
				name = replaceWord(name, "n-" + parts[i], parts[i]);
			}
		}
		return name;
	}


	private static String replaceWord(String name, String search, String to) {
		int j = 0;
		// The search resumes at j+1 whether or not a replacement happened, so each occurrence is
		// tested once.
		while ((j = name.indexOf(search, j)) > -1) {
			if (j == 0 || !Character.isLetter(name.charAt(j - 1))) {
				name = name.substring(0, j) + to + name.substring(j + search.length());
			} 
			j++;
		}
		return name;
	}

	private static StringRewriter getRewriter() {
		StringRewriter sr = new StringRewriter();
		// Collapses whitespace runs to one space and drops spaces around hyphens and just inside
		// brackets. It also removes the space after a comma that follows a capital letter or a
		// digit 1 to 9, so "1, 2" becomes "1,2".
		sr.replaceAll("[ \\t\\n\\x0B\\f\\r]+", " ");
		sr.replaceAll("[ ]*-[ ]*", "-");
		
		sr.replaceAll("\\( ", "(");
		sr.replaceAll("\\[ ", "[");
		sr.replaceAll("\\{ ", "{");
		
		sr.replaceAll(" \\)", ")");
		sr.replaceAll(" \\]", "]");
		sr.replaceAll(" \\}", "}");
		
		sr.replaceAll("([A-Z]|[1-9]), ", "$1,");
		return sr;
	}
	
	private static String removeWhiteSpaces(String name) {
		name = name.trim();
		return rewriter.rewrite(name);
	}
	
	/**
	 * Returns 1 if valid CAS name, 0 if cannot decide, -1 if invalid.
	 */
	private static int casLigandScore(String name) {
		// Example: "1-chloro-" scores 1, "benzene" -1, "pyridine" 0.
		if (!(name.endsWith("ane") || name.endsWith("ene") || name.endsWith("yne"))) {
			if (name.endsWith("-") || name.endsWith("ester") || name.endsWith("acid") || name.endsWith("alcohol") || name.endsWith("acetate") || name.endsWith("ether") || name.endsWith("o")) {
				return 1;
			}
		} else {
			return -1;
		}
		return 0;
	}

	private static String checkBrackets(String s, char a, char b) {
		// Appends at most one closer, only when the last opener comes after the last closer: "a(b"
		// becomes "a(b)", while "a(b(c)" is unchanged.
		if (s.lastIndexOf(a) > s.lastIndexOf(b)) {
			s += b;
		}
		return s;
	}

	private static String separateNameFragmentsInCAS(String name) {
		// Puts a space after a comma before an opening bracket, so the fragment counts as a ", "
		// separator for preParseName and the CAS split.
		name = name.replace(",[", ", [");
		name = name.replace(",(", ", (");
		name = name.replace(",{", ", {");
		return name;
	}
	
	private static String sulphaneToSulfane(String name) {
		return name.replace("sulph", "sulf");
	}

	private static String replaceTraditionalForms(String name) {
		// as-triazin is replaced first; otherwise the s-triazin rule would match inside it and
		// leave a stray "a".
		return name.replace("as-triazin", "1,2,4-triazin").replace("s-triazin", "1,3,5-triazin").replace("s-triazol", "1,2,4-triazol");
	}

	public static void main(String[] args) {
		// Expects the name as the first argument and prints it before and after preparsing with
		// the pyridine rule off.
		String name = args[0];
		System.out.println();
		System.out.println("Original name : " + name);
		System.out.println();
		System.out.println("Preparsed name: " + preParseName(name, false));
		System.out.println();
	}
}
