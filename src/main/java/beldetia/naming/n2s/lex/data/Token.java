package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

/**
 * Represents an operational unit of the name.
 * 
 * e.g: "methyl" or "benzene".
 */
public abstract class Token extends Part {

	public Token() {
	}

	Token(String name) {
		super(name);
	}

	/**
	 * Returns the string data associated with the token. The result is
	 * usually the machine readable atom/bond/group names.
	 * 
	 * @return a value String
	 */
	public abstract String getValue();

	/**
	 * Tokens are read-only unless a subclass overrides this method.
	 */
	public void setValue(String v) {
		throw new NameImportException.Failure("Not supported");
	}

	@Override
	public String toString() {
		return name;
	}

	/**
	 * -2 is the default type code for tokens with no specific type.
	 */
	public int getType() {
		return -2;
	}

	public String getTypeInString() {
		return "";
	}

	public boolean hasLocant(Locant l) {
		return false;
	}

	public String display() {
		StringBuilder b = new StringBuilder();
		display("", b);
		return b.toString();
	}

	public void display(String ind, StringBuilder b) {
		b.append(ind).append(toString());
	}

}
