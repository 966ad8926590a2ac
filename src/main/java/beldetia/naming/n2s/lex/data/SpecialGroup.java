/*
 * Token for the prefixes spiro and cyclo, matched ignoring case; any other name gets NOT_SET,
 * which valid() reports as false. getTypeInString gives the constant's name for display.
 */
package beldetia.naming.n2s.lex.data;

/** 'spiro', 'cyclo' */
public class SpecialGroup extends Token {
	public static final int NOT_SET = -1;
	public static final int SPIRO = 0;
	public static final int CYCLO = 1;
	private int type;

	public SpecialGroup(String namein) {
		name = namein;
		if (name.equalsIgnoreCase("spiro"))
			type = SPIRO;
		else if (name.equalsIgnoreCase("cyclo"))
			type = CYCLO;
		else type = NOT_SET;
	}

	public int getType() {
		return type;
	}

	public boolean valid() {
		return type > NOT_SET;
	}
	
	public String getValue() {
		return name;
	}

	public String getTypeInString() {
		switch (type) {
			case NOT_SET: return "NOT_SET";
			case SPIRO: return "SPIRO";
			case CYCLO: return "CYCLO";
			default: return "ERROR " + type;
		}
	}
}
