/*
 * Number token that holds an integer parsed from the name text, together with a type: multiplier,
 * carbon chain or both.
 */
package beldetia.naming.n2s.lex.data;

public class Number extends Token {
	public static final int BOTH = 0;
	public static final int MULTIPLIER = 1;
	public static final int CARBONCHAIN = 2;
	private static final int MAXTYPE = 2;
	
	private int value; // store it as number
	private int type;

	public Number(String namein, String numstring, int typein) {
		name = namein;
		
		// making BOTH as default
		if (typein > MAXTYPE)
			typein = BOTH;
		type = typein;
		// Example: "6*" parses as 6; any other non-digit text makes parseInt throw
		// NumberFormatException.
		if (numstring.endsWith("*")) // drop a trailing '*'
			numstring = numstring.substring(0, numstring.length() - 1);
		value = Integer.parseInt(numstring);
		// Values below 5 become MULTIPLIER whatever type was passed, so "3" given as CARBONCHAIN
		// ends up as MULTIPLIER.
		if (value < 5)
			type = MULTIPLIER;
	}


	public int getData() {
		return value;
	}

	public void setData(int valuein) {
		value = valuein;
	}

	public void setType(int newType) {
		// OUT OF RANGE -> BOTH
		if (newType < 0 || newType > MAXTYPE)
			newType = BOTH;
		type = newType;
	}

	public int getType() {
		return type;
	}

	public String getValue() {
		return Integer.toString(value);
	}

	public String getTypeInString() {
		switch (type) {
			case BOTH: return "BOTH";
			case MULTIPLIER: return "MULTIPLIER";
			case CARBONCHAIN: return "CARBONCHAIN";
			default: return "ERROR " + type;
		}
	}
}
