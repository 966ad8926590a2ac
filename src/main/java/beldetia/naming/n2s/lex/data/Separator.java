/*
 * Single-character separator token whose type, space or dash, is fixed from the character at
 * construction; setData later changes only the text.
 */
package beldetia.naming.n2s.lex.data;

public class Separator extends Token {
	public static final int NOT_SET = -1;
	public static final int DASH = 2;
	public static final int SPACE = 3;
	private int type = NOT_SET;
	
	public Separator(char ch) {
		name = ch + "";
		if (ch == ' ')
			type = SPACE;
		else if (ch == '-')
			type = DASH;
		else type = NOT_SET;
	}

	public String getData() {
		return name;
	}
	
	public void setData(String namein) {
		name = namein;
	}

	public String toString() {
		return name;
	}
	
	public String getValue() {
		return toString();
	}
	
	public int getType() {
		return type;
	}
}
