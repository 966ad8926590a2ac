/*
 * Normalizes a raw chemical name before lexing. get decodes HTML entities, cuts a trailing
 * qualifier, maps typographic quotes and primes to ASCII, and lowercases the name unless its
 * capitals look meaningful. It then turns Greek letter words into Greek characters. The
 * lowercasing decision rests on small static predicates that keepCharsUnchanged consults for each
 * capital letter.
 */
package beldetia.naming.n2s;

import beldetia.marvin.io.formats.name.util.StringRewriter;

public class Standardize {
	
	private static StringRewriter rewriter=getRewriter();
	private static StringRewriter HTMLrewriter=getHTMLRewriter();
	/**
	 * Checked in order by removeQualifiers; only the first one found at the end of the name is
	 * cut.
	 */
	private static String[] qualifiers={"(USAN)"};

    public static String get(String name) {
        return get(name, true);
    }

	public static String get(String name, boolean decodeHtml) {
		String result = name;
		if (decodeHtml)
			result = decodeHTML(result);
		result = rewriteXML(result);
		result = removeQualifiers(result);
		result = result.trim();
		// Trimming after qualifier removal drops the space left behind, e.g. "aspirin (USAN)"
		// becomes "aspirin ".
		result = result.replace('\u0092', '\'').replace('\u0094', '"');
		result = result.replace('\u2032', '\'').replace('\u2033', '"');
		result = result.replace("\u2034","'''");
		result = result.replace("\u2057","\"\"");
		result = result.replace('\u2019', '\'');
		result = toLowerCase(result);
		
		result = result.replace(".alpha.","\u03B1").replace(".beta.","\u03B2");
		result = result.replace(".gamma.","\u03B3").replace(".omega.","\u03C9");

		result=rewriter.rewrite(result);
		result=result.trim();
		
  		// A single leading a or b before a hyphen is read as alpha or beta, e.g. "b-carotene"
  		// becomes "β-carotene"; substring(1) keeps the hyphen.
  		if (result.startsWith("a-") || result.startsWith("A-"))
  			result="\u03B1"+result.substring(1);
  		if (result.startsWith("b-") || result.startsWith("B-"))
  			result="\u03B2"+result.substring(1);

		return result;
	}
	
	private static StringRewriter getRewriter() {
		StringRewriter sr=new StringRewriter();
		// A following non-lowercase character or the end of text is required, so "alphabet" is
		// unchanged while "alpha-" becomes "α-"; $1 puts back the consumed character.
		sr.replaceAll("alpha([^a-z]|$)","\u03B1$1");
		sr.replaceAll("beta([^a-z]|$)","\u03B2$1");
		sr.replaceAll("omega([^a-z]|$)","\u03C9$1");
		return sr;
	}
	 
	public static String decodeHTML(String name) {
		String text = decodeHTMLNumeric(name);
		return HTMLrewriter.rewrite(text);
	}
	  
	/**
	 * Decodes "&#...;" entities; any bad code or missing semicolon returns the input unchanged.
	 * "&#945;" and "&#x3B1;" both give alpha. Code points above FFFF are truncated by the char
	 * cast.
	 */
	private static String decodeHTMLNumeric(String name) {
		int i = name.indexOf("&#");
		if (i==-1) 
			return name;
		StringBuilder sb = new StringBuilder(name.substring(0,i));
		i+=2;
		while (true) {
			int semicolonpos = name.indexOf(';', i);
			if (semicolonpos==-1) 
				return name;
			String codestring = name.substring(i,semicolonpos);
			if (codestring.startsWith("x")) {
				try {
					sb.append((char)Integer.parseInt(codestring.substring(1),16));
				} catch (NumberFormatException e) {
					return name;
				}
			} else {
				try {
					sb.append((char)Integer.parseInt(codestring));
				} catch (NumberFormatException e) {
					return name;
				}
			}
			// Text between entities is copied as is, e.g. "x&#65;&#66;" gives "x", "A", an empty
			// gap and "B", so "xAB".
			i = semicolonpos+1;
			semicolonpos = name.indexOf("&#", i);
			if (semicolonpos==-1) {
				sb.append(name.substring(i));
				return sb.toString();
			} else {
				sb.append(name.substring(i,semicolonpos));
				i = semicolonpos+2;
			}
		}

	}
	 
	private static StringRewriter getHTMLRewriter() {
		StringRewriter sr=new StringRewriter();
		sr.replaceLiteral("&alpha;","\u03B1");
		sr.replaceLiteral("&Alpha;","\u03B1");
		sr.replaceLiteral("&beta;","\u03B2");
		sr.replaceLiteral("&Beta;","\u03B2");
		sr.replaceLiteral("&gamma;","\u03B3");
		sr.replaceLiteral("&Gamma;","\u03B3");
		sr.replaceLiteral("&delta;","\u03B4");
		sr.replaceLiteral("&Delta;","\u03B4");
		sr.replaceLiteral("&lambda;","\u03BB");
		sr.replaceLiteral("&lt;","<");
        sr.replaceLiteral("&gt;",">");
        sr.replaceLiteral("&laquo;","\u00AB");
        sr.replaceLiteral("&raquo;","\u00BB");
        sr.replaceLiteral("&prime;","'");
        sr.replaceLiteral("&lpar;","(");
        sr.replaceLiteral("&rpar;",")");
        sr.replaceLiteral("&lcub;","{");
        sr.replaceLiteral("&rcub;","}");
        sr.replaceLiteral("&hyphen;","-");
        sr.replaceLiteral("&sol;","/");
        sr.replaceLiteral("&nbsp;"," ");
        sr.replaceLiteral("&thinsp;"," ");

        // Removes italic tags and keeps their text, but only when the tagged text holds no '<'.
        sr.replaceAll("<[iI]>([^<]*)</[iI]>","$1");
		return sr;
	}
	
	private static String rewriteXML(String name) {
		return name.replace("<plusmn/>","\u00B1");
	}
	
	private static String toLowerCase(String name) {
		int n=name.length();
		// Names of three characters or fewer are kept. Four-character names are lowered only when
		// just the first letter is capital, so "Urea" becomes "urea" while "DMSO" stays.
		if (n <= 3 || (n == 4 && !firstUpperOnly(name)))
			return name;
		// Mixed case such as "HgCl2" marks the capitals as meaningful, so the whole name is kept.
		if (hasUpperAfterLower(name)) 
			return name;
		// The buffer is created only at the first lowered character, so a name needing no change
		// is returned as the same instance.
		StringBuffer changed = null;                         
		for (int i=0; i<n; i++) {
			char c = name.charAt(i);
			int keep=keepCharsUnchanged(c, i, n, name);
			if (keep>0) {  // keepCharsUnchanged
				if (changed!=null)
					changed.append(name.substring(i,i+keep));
				i=i+keep-1;
			} else {  
				if (changed==null) { 
					changed=new StringBuffer (name.substring(0,i));
				}
				changed.append(Character.toLowerCase (c));
			}
		}
		if (changed==null) 
			return name;    
		return changed.toString();
	}
	
	private static boolean firstUpperOnly(String word) {  
		if (word.length() == 0)
			return false;
		else if (!Character.isUpperCase(word.charAt(0))) 
			return false;
		int n = word.length();
		while (--n >= 1) { 
			if (!Character.isLowerCase(word.charAt(n))) 
				return false;
		}
		return true;                                            
	}
	
	private static boolean hasUpperAfterLower(String word) {
		int n=word.length();
            if (n==0) {
                return false;
            } else {
		char lastChar = word.charAt(0), next;
		char last2Char = 0;
		for (int i=1; i<n; i++) {
			next = word.charAt(i);
			// A capital right after a lowercase letter does not count when a digit sits two places
			// back, so locant forms like "4aH" do not block lowercasing.
			if (Character.isUpperCase(next)&&Character.isLowerCase(lastChar) &&
				!Character.isDigit (last2Char))
				return true;
			last2Char = lastChar;
			lastChar = next;
		}
		return false;
            }
	}
	
	/**
	 * Returns how many characters from i keep their case, or 0 to lower c; checks run in this
	 * order and the first match decides.
	 */
	static int keepCharsUnchanged(char c, int i, int end, String word) {
		if (!Character.isUpperCase(c)) 
			return 1;
		if (isSingle(c,i,end,word))
			return 1;
		if (isDoubleUpper(c,i,end,word))
			return 2;
		if (isUpperAfterLocant(c, i, end, word))
			return 1;
		if (isRomanNumeral(c, i, end, word))
			return 1; //romains
		// Keeps "CI)" or "CI," after a digit, e.g. in "(9CI)".
		if (isCasNameVersion(c,i,end,word))
			return 3;
		// A run of capitals ending in a digit keeps the capitals, e.g. at the A of "ABC1" this
		// returns 3; a run with no digit after it returns 0 and c is lowered.
		int str = countUpperThenNumber(i,end,word);
		if (str!=0) 
			return str;
		return 0;
	}
		
	static boolean isSingle(char c, int i, int end, String word) {
		// Any non-letter, including a digit or hyphen, counts as a boundary, so the N of
		// "N-methyl" is single.
		return (i==0 || !Character.isLetter(word.charAt(i-1))) && (i+1==end || !Character.isLetter(word.charAt(i+1)));
	}

	static boolean isDoubleUpper(char c, int i, int end, String word) {

		if (i+1>=end) return false;
		if (!((i==0 || !Character.isLetter(word.charAt(i-1))) && Character.isUpperCase(word.charAt(i+1))
			&& (i+2==end || !Character.isLetter(word.charAt(i+2))))) 
			return false;
		return true;
	}
	
	static boolean isUpperAfterLocant(char c, int i, int end, String word) {
		if (i<2) return false;
		if (!Character.isDigit(word.charAt(i-2)))
			return false;
		if (!Character.isLowerCase(word.charAt(i-1)))
			return false;
		return true;
	}
	
	static boolean isRomanNumeral(char c, int i, int end, String word) {
		if (!isRomanNumeral(c))
			return false;
		for (int j=i; --j>=0; ) {
			char cc=word.charAt(j);
			if (cc==' '||cc=='(')
				break;
			if (!isRomanNumeral(cc)) 
				return false;
		}
		for (int j=i; ++j<end; ) {
			char cc=word.charAt(j);
			if (cc==' '||cc==')')
				break;
			if (!isRomanNumeral(cc)) 
				return false;
		}
		return true;
	}

	static boolean isRomanNumeral(char c) {
		return (c=='I'||c=='V'||c=='X');
	}

	static boolean isCasNameVersion(char c, int i, int end, String word) {
		if (c!='C')
			return false;
		if (i==0 || i>=end-2) 
			return false;
		if (!Character.isDigit(word.charAt(i-1)))
			return false;
		if (!(word.charAt(i+1)=='I' && (word.charAt(i+2)==')'||word.charAt(i+2)==','))) 
			return false;
		return true;
	}

	static int countUpperThenNumber(int i, int end, String word) {
		for (int j=1; i+j<end; j++) {
			char c = word.charAt(i+j);
			if (Character.isDigit (c)) 
				return j;
			if (!Character.isUpperCase(c)) 
				return 0;
		}
		return 0;
	}

	/**
	 * Only one qualifier is removed: a listed suffix, else a final " [...]" block from the last "
	 * [", else a final parenthesis holding german in any case or exactly VAN.
	 */
	private static String removeQualifiers (String word) {
		for (String q:qualifiers) {
			if (word.endsWith(q))
				return word.substring(0, word.length()-q.length());
		}
		if (word.endsWith("]")) {
			int pos=word.lastIndexOf(" [");
			if (pos!=-1)
				return word.substring(0, pos);
		}
		if (word.endsWith(")")) {
			int pos=word.lastIndexOf("(");
			if (pos!=-1) {
				String s = word.substring(pos+1, word.length()-1);
				if (s.equalsIgnoreCase("german") || s.equals("VAN")) 
					return word.substring(0, pos).trim();
			}
		}
		
		return word;
	}

    public static String normalize(String name) {
        // Replacements run left to right, e.g. "2 - methyl ( propane )" becomes "2-methyl
        // (propane)".
        return name.replaceAll(" +", " ").replace("( ", "(").replace(" )", ")").replace(" -", "-").replace("- ", "-");
    }
}
