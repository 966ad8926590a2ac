/*
 * Parses a small TeX-like markup (_ and ^ with an optional braced group, \italic{...},
 * \small{...}, backslash escapes and line breaks) into parallel arrays of text segments and
 * attribute bits, and converts between that markup and a short form built on \n, \s and \S
 * escapes. The constructor fills the segments through add and then trims the arrays, and
 * convertToShort reads them back, while convertShort2TeX works on a plain string. Both directions
 * share the charge test, so a sign, optionally after digits, can be superscripted without an
 * explicit escape.
 */
package beldetia.marvin.util.text;


/**
 * Splits a simple TeX-like label into segments with subscript, superscript,
 * small and italic attributes, and converts between this and the short label format.
 */

public final class SimpleTeX {
    /**
     * Segment attribute bits, combined with OR; for example text inside \italic{x_{1}} gets ITALIC
     * | SUBSCRIPT = 9.
     */
    public static final int SUBSCRIPT = 1;
    public static final int SUPERSCRIPT = 2;
    public static final int SMALL = 4;
    public static final int ITALIC = 8;
    /**
     * NL marks a segment ending at a line break and NL2 one ending at two consecutive breaks;
     * NLMASK selects both bits.
     */
    public static final int NL = 16;
    public static final int NL2 = 32;
    public static final int NLMASK = NL | NL2;
    /**
     * Tested in the flags argument of the two conversions, not in segment attributes; when set,
     * charges get no automatic superscript and a leading digit is handled like any other digit.
     */
    public static final int F_MDL = 1;

    // characters that may follow a superscripted charge, indexed by character code below 256
    private static boolean[] CHAR_AFTER_SUP_CHARGE = new boolean[256];
    static {
        // Index 0 stands for the end of the text, because the charge checks use 0 when no
        // character follows.
        CHAR_AFTER_SUP_CHARGE[0] = true;
        CHAR_AFTER_SUP_CHARGE[(int)'}'] = true;
        CHAR_AFTER_SUP_CHARGE[(int)'\t'] = true;
        CHAR_AFTER_SUP_CHARGE[(int)' '] = true;
        CHAR_AFTER_SUP_CHARGE[(int)'\r'] = true;
        CHAR_AFTER_SUP_CHARGE[(int)'\n'] = true;
    }

	/**
	 * Parallel arrays: data[k] is the text of segment k and attrs[k] its bits; only the first
	 * length entries are filled.
	 */
	private String[] data;
	private int[] attrs;
	private int length;
	/**
	 * Segment index and in-segment offset of the input character at charIndex; both stay 0 when
	 * nothing matches.
	 */
	private int alignStringIndex;
	private int alignCharIndex;
	
	public SimpleTeX (String s){
		this(s, -1);
	}
	
    public SimpleTeX(String s, int charIndex) {
        length = 0;
        data = new String[1];
        attrs = new int[1];
        int curAttrs = 0;
        int len = s.length();
        StringBuffer tmp = new StringBuffer();
        // Brace stack: saveAttrs[sl] holds the current level's attributes, and entry 0 keeps 0 for
        // text outside any brace.
        int[] saveAttrs = new int[256];
        int sl = 0;

        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);

            // Each line break, or pair of breaks, flushes the pending text even when empty, giving
            // a segment with the NL bit.
            if (c == '\n') {
                int nl = NL;
                if (i < s.length() - 1 && s.charAt(i + 1) == '\n') {
                    nl |= NL2;
                    i++;
                }
                add(tmp.toString(), curAttrs | nl);
                tmp = new StringBuffer();
            } else if (c == '_' || c == '^') {
                int a;
                if (tmp.length() > 0) {
                    add(tmp.toString(), curAttrs);
                    tmp = new StringBuffer();
                }
                if (c == '_') {
                    a = SUBSCRIPT;
                } else {
                    a = SUPERSCRIPT;
                }
                // A _ or ^ as the last character ends parsing; the text before it was already
                // flushed.
                if ((i+1 == len)){
                		break;
                } else 
                if (s.charAt(i + 1) == '{') {
                    saveAttrs[++sl] = curAttrs = curAttrs | a;
                    i++;
                } else {
                	// Without a brace the script takes one run: for H_2O only 2 is read, giving
                	// segments H, 2 (SUBSCRIPT) and O.
                	int n = addScript(i+1,s,tmp,charIndex);
                    i=i+n;
                    add(tmp.toString(), curAttrs | a);
                    tmp = new StringBuffer();
                }
                continue;
            } else if (c == '\\') {
                // \italic{ spans 8 characters, so i += 7 plus the loop increment lands just past
                // the brace.
                if (s.substring(i).startsWith("\\italic{")) {
                    // has been started new substring?
                    if (tmp.length() > 0) {
                        add(tmp.toString(), curAttrs);
                        tmp = new StringBuffer();
                    }
                    curAttrs |= ITALIC;
                    i += 7;
                    saveAttrs[++sl] = curAttrs;
                    continue;
                } else if (s.substring(i).startsWith("\\small{")) {
                    // has been started new substring?
                    if (tmp.length() > 0) {
                        add(tmp.toString(), curAttrs);
                        tmp = new StringBuffer();
                    }
                    curAttrs |= SMALL;
                    i += 6;
                    saveAttrs[++sl] = curAttrs;
                    continue;
                } else if ((i < s.length() - 1) && isEscapable(s.charAt(i + 1))) {
                    // An escaped _, ^, { or } is taken literally; a backslash before any other
                    // character is kept as text.
                    c = s.charAt(++i);
                }
            } else if (c == '}') {
            	if (sl == 0){
            		throw new IllegalArgumentException("Closing brace ('}') without opening");
            	}
                if (tmp.length() > 0) {
                    add(tmp.toString(), curAttrs);
                    tmp = new StringBuffer();
                }
                // Popping restores the enclosing level's attributes; a group left open at the end
                // of the input is not reported.
                curAttrs = saveAttrs[--sl];
                continue;
            }
            // length is the index the pending text will get when flushed; an escaped character
            // matches at its own position, not at the backslash.
            if (charIndex >=0 && i == charIndex){
            	alignStringIndex = length;
            	alignCharIndex = tmp.length();
            }
            tmp.append(c);
        }
        if (tmp.length() > 0) {
            add(tmp.toString(), curAttrs);
        }
        // Shrinks the arrays to the segment count; an empty input leaves zero segments.
        trim();
    }

    /**
     * Appends the script starting at i and returns the characters used: a whole charge, such as 2+
     * in Fe^2+ (2 used), otherwise one run of digits or non-digits.
     */
    private int addScript (int i, String s, StringBuffer tmp, int charIndex){
    	char c = s.charAt(i);
        boolean isDigit = c >= '0' && c <= '9';
        tmp.append(c);
        int used = 1;
        if (i == charIndex){
        	alignStringIndex = length;
        	alignCharIndex = 0;
        }
        if (isCharge(s,i)) {
        	int end = indexOfChargeEnd(s,i);
            for (int j = i + 1; j < end; j++) {
                c = s.charAt(j);
                if (j == charIndex){
                	alignStringIndex = length;
                	alignCharIndex = used;
                }
                tmp.append(c);
                used ++;
            }            	
        } else {
            for (int j = i + 1; j < s.length(); j++) {
            	c = s.charAt(j);
                boolean isDigitc = c >= '0' && c <= '9';
                if ((isDigit && !isDigitc) || (!isDigit && isDigitc)) {
                    // add substring with previous flags..
                    break;
                }
                if (j == charIndex){
                	alignStringIndex = length;
                	alignCharIndex = used;
                }
                tmp.append(c);
                used ++;
            }
        }
        return used;
    }

    public int getStringCount() {
        return length;
    }

    public String getString(int i) {
        return data[i];
    }

    public int getAttributes(int i) {
        return attrs[i];
    }

    public int getAlignStringIndex(){
    	return alignStringIndex;
    }
    
    public int getAlignCharIndex(){
    	return alignCharIndex;
    }
    
    /**
     * Converts a SimpleTeX string to the field-text format.
     * Auto-superscripted charges are recognized unless the F_MDL flag is set.
     */
    public String convertToShort(int cursorOffset) {
        // The cursorOffset argument is read only as flag bits, of which F_MDL is tested.
        StringBuffer ftblabel = new StringBuffer();
        for (int i = 0; i < getStringCount(); i++) {
            String seg = getString(i);
            if (seg.length() == 0) {
                continue;
            }
            boolean isDigit = seg.charAt(0) >= '0' && seg.charAt(0) <= '9';

            int prevAtt = getAttributes(i);
            // atom number & charges matter.
            String str = i > 0 ? getString(i - 1) : null;
            int prevPrevAtt = i > 0 ? getAttributes(i - 1) : 0;
            char lastChar = str != null && str.length() > 0 ? str.charAt(str.length() - 1) : 0;
            boolean lastCharIsDigit = lastChar >= '0' && lastChar <= '9';

            if ((prevAtt & SUBSCRIPT) != 0) {
                // No \s is needed where the reader makes a subscript by itself, a digit after a
                // non-digit: H then 2 (SUBSCRIPT) becomes H2.
                if ((prevPrevAtt & SUBSCRIPT) == 0 && !(isDigit && !lastCharIsDigit)) {
                    ftblabel.append("\\s"); // new subscript
                }
                ftblabel.append(seg);
            } else if ((prevAtt & SUPERSCRIPT) != 0) {
                boolean isCharge = false;
                // An automatic charge is written without \S, so Fe then 2+ (SUPERSCRIPT) becomes
                // Fe2+.
                if ((cursorOffset & F_MDL) == 0) {
                    isCharge = isAutoSuperscriptedCharge(i);
                }
                if ((prevPrevAtt & SUPERSCRIPT) == 0 && !isCharge) {
                    ftblabel.append("\\S"); // new superscript
                }
                ftblabel.append(seg);
            } else if ((cursorOffset & F_MDL) == 0 && isAutoSuperscriptedCharge(i-1)) {
                // this hack needed to handle autosuperscripted charge conversion
                ftblabel.append(seg);
            } else {
                // \n keeps a leading digit or text after a script plain, since convertShort2TeX
                // subscripts a digit only when no escape precedes it; the first segment needs it
                // only with F_MDL, as a digit at position 0 otherwise stays plain.
                if (isDigit || (!lastCharIsDigit && (prevPrevAtt & (SUBSCRIPT+SUPERSCRIPT)) != 0)) {
                    // a digit, or text after a script, starts a new normal segment
                    if (((cursorOffset & F_MDL) != 0) || i > 0) {
                        ftblabel.append("\\n");
                    }
                }
                ftblabel.append(seg.charAt(0));

                for (int k = 1; k < seg.length(); k++) {
                    char ch = seg.charAt(k - 1);
                    char ch2 = seg.charAt(k);
                    // A digit after a non-digit inside plain text gets \n too, so it is not read
                    // back as a subscript.
                    if (ch2 >= '0' && ch2 <= '9') {
                        if (!(ch >= '0' && ch <= '9')) {
                            // new subscript
                            ftblabel.append("\\n");
                        }
                    }
                    ftblabel.append(ch2);
                }
            }
        }
        return ftblabel.toString();
    }
    
    /**
     * Checks whether segment i is a superscripted charge that the short format
     * writes without an explicit superscript escape.
     * Only a number followed by + or - can be such a charge; ++ or -- are always a charge.
     */
    private boolean isAutoSuperscriptedCharge(int i) {
		// convertToShort calls this with i - 1, which is -1 for the first segment.
		if (i == -1){
			return false;
		}
		String str = getString(i);
		if (isCharge(str)){
			if ((getAttributes(i) & SUPERSCRIPT) != 0){
				String prevPrev = i > 0 ? getString(i - 1) : null;
				char ch1 = prevPrev != null && prevPrev.length() > 0 ? prevPrev.charAt(prevPrev.length() - 1) : 0;
				char ch2 = str.charAt(str.length() - 1);
				boolean prevIsDigit = ch1 >= '0' && ch1 <= '9';
				String next = i < getStringCount() - 1 ? getString(i + 1) : null;
				char ch3 = next != null && next.length() > 0 ? next.charAt(0) : 0;
				// For Fe then 2+ (SUPERSCRIPT) with nothing after: e is not a digit and the
				// missing next character counts as 0, which the table allows, so true.
				if (!prevIsDigit
						&& ((ch3 < 256 && CHAR_AFTER_SUP_CHARGE[ch3])
						|| ((ch2 == '+') && ch3 >= 'A' && ch3 <= 'Z')) ){
					return true;
				}
				return false;
			}
		}
		return false;
	}

	public static String convertTeX2Short(String tex, int charIndex){
		if (tex == null){
			return null;
		}
		// The text is parsed without alignment and charIndex becomes the flag word, so only its
		// F_MDL bit matters.
		return new SimpleTeX(tex).convertToShort(charIndex);
	}
    
    
    /**
     * Convert from short CIP label to the TeX String.
     */
    public static String convertShort2TeX(String ftblabel, int offs) {
        if (ftblabel == null) {
            return null;
        }
        // status is 0 for plain text, SUBSCRIPT inside _{ and SUPERSCRIPT inside ^{.
        int status = 0;
        boolean prevDigit = false;
        int prevECode = -1;
        StringBuffer tmp = new StringBuffer();
        boolean isDigit = false;
        int i = 0;
        while (i < ftblabel.length()) {
            char ch = ftblabel.charAt(i);
            isDigit = ch >= '0' && ch <= '9';
            int eCode = -1;
            // \n, \s and \S become codes 0, 1 and 2; a backslash before _, ^, { or } yields that
            // character, any other stays as text.
            if (ch == '\\' && i < ftblabel.length() - 1) {
                char ch2 = ftblabel.charAt(i + 1);
                if (ch2 == 'n') {
                    eCode = 0;
                    i++;
                } else if (ch2 == 's') {
                    eCode = 1;
                    i++;
                } else if (ch2 == 'S') {
                    eCode = 2;
                    i++;
                } else if (isEscapable(ch2)) {
                    ch = ch2;
                    i++;
                }
            }
            // \n closes the open brace; \s and \S open their script, closing the other first, and
            // repeating the current one adds nothing.
            if (eCode != -1) {
                if (eCode == 0) { // '\n'
                    if (status != 0) {
                        tmp.append("}");
                        status = 0; // no braces
                    }
                } else if (eCode == 1) { // '\s'
                    if (status != SUBSCRIPT) {
                        if (status == 0) {
                            tmp.append("_{");
                        } else if (status == SUPERSCRIPT) {
                            tmp.append("}_{");
                        }
                        status = SUBSCRIPT;
                    }
                } else if (eCode == 2 && status != SUPERSCRIPT) { // '\S'
                    if (status == 0) {
                        tmp.append("^{");
                    } else if (status == SUBSCRIPT) {
                        tmp.append("}^{");
                    }
                    status = SUPERSCRIPT;
                }
            } else if ((offs & F_MDL) == 0 && isCharge(ftblabel,i) && prevECode == -1) {
                // Superscripted charge
                // previous character cannot be an \X escape
                if ((status & SUPERSCRIPT) == 0) {
                    // Each charge character passes this test in turn: for Fe2+ the 2 opens ^{ and
                    // the + closes it.
                    tmp.append("^{");
                    status = SUPERSCRIPT;
                }
                addChar(tmp, ch);
                int end = indexOfChargeEnd(ftblabel,i);
                if (end == i +1){
                    tmp.append("}");
                    status = 0;
                }
                isDigit = false;
            } else if (isDigit && !prevDigit && prevECode == -1 && status == 0) {
                // With F_MDL clear a digit at position 0 stays plain; otherwise H2O becomes
                // H_{2}O, closed by the next non-digit.
                if ((offs & F_MDL) == 0 && i == 0) {
                    // at the first character do not put the subscript
                	addChar(tmp,ch);
                } else {
                    tmp.append("_{");
                    addChar(tmp, ch);
                    status = SUBSCRIPT;
                }
            } else if (prevDigit && !isDigit && eCode == -1) {
                // A non-digit after a digit closes whichever brace is open, including one opened
                // by \s or \S.
                if (status != 0) {
                    tmp.append("}");
                    status = 0;
                }
                addChar(tmp,ch);
            } else {
                addChar(tmp, ch);
            }
            prevDigit = isDigit;
            prevECode = eCode;
            i += 1;
        }
        if (status != 0) {
            tmp.append('}');
        }
        return tmp.toString();
    }
    
    
    private static boolean isCharge(String str){
		// True for ++, --, or a sign after only digits: 2+, + and - pass, 2a+ does not.
		if (str.equals("++") || str.equals("--")){
			return true;
		} else if (str.endsWith("-") || str.endsWith("+")){
			for (int i = 0; i < str.length() - 1; i++){
				char ch = str.charAt(i);
				if (ch < '0' || ch > '9'){
					return false;
				}
			}
			return true;
		}
		return false;
	}
        
    private static boolean isCharge(String str, int start){
    	return (SimpleTeX.indexOfChargeEnd(str, start) > start);
	}
        
    /**
     * Returns the index just past a charge at i, or -1: a doubled sign, or digits ending in a sign
     * (a lone sign too), then end of text, }, whitespace, or for + an uppercase letter; Fe2+ at 2
     * gives 4.
     */
    private static int indexOfChargeEnd (String s, int i) {
		char ch = s.charAt(i);
		int end = i;
		if ((ch == '-' || ch == '+') && end < s.length()-1 && s.charAt(end+1) == ch){
			end +=1;
			ch = s.charAt(end);
		} else {
			// The digit run stops at the last index, so digits reaching the end form no charge.
			while (ch >= '0' && ch <= '9'){
				// reached end of string
				if (end == s.length() - 1) {
					break;
				}
				end = end+1;
				ch = s.charAt(end);
			}			
		}
		char charAfter;
		if (end+1 < s.length()){
			charAfter = s.charAt(end+1);
		} else {
			charAfter = 0;
		}
		// && binds before ||: a sign followed by an allowed character, or a + followed by A to Z.
		if ((ch == '-' || ch == '+')
				&& (charAfter < 256 && (charAfter < 0 || CHAR_AFTER_SUP_CHARGE[charAfter]))		 	
				|| (ch == '+' && (s.charAt(end+1) >= 'A' && s.charAt(end + 1) <= 'Z' ))){
			return end+1;
		} else {
		    return -1;
		}
	}

    /**
     * The markup characters; addChar escapes them and the constructor reads a backslash before
     * them as the literal character.
     */
    private static boolean isEscapable(char ch) {
        return (ch == '_' || ch == '^' || ch == '{' || ch == '}');
    }

    private static void addChar(StringBuffer tmp, char ch) {
        if (isEscapable(ch)) {
            tmp.append('\\');
        }
        tmp.append(ch);
    }

    private void add(String s, int at) {
        if (length >= data.length) {
            // Grows by about half: capacities go 1, 2, 4, 7.
            int nl = (length * 3 + 2) / 2;

            String[] nd = new String[nl];
            int[] na = new int[nl];

            System.arraycopy(data, 0, nd, 0, length);
            System.arraycopy(attrs, 0, na, 0, length);

            data = nd;
            attrs = na;
        }
        data[length] = s;
        attrs[length] = at;
        length++;
    }

    private void trim() {
        if (length < data.length) {
            String[] nd = new String[length];
            int[] na = new int[length];

            System.arraycopy(data, 0, nd, 0, length);
            System.arraycopy(attrs, 0, na, 0, length);

            data = nd;
            attrs = na;
        }
    }
}
