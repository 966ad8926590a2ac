/*
 * Base for lexer tokens: a settable name plus an abstract value, with defaults that subclasses
 * override.
 */
package beldetia.marvin.io.formats.name.nameimport.lex.data;

import beldetia.marvin.io.formats.name.nameimport.NameImportException;

public abstract class Token {
	
	protected String name;

	public String getName() {
		return name;
	}
	
	
	public abstract String getValue();
	
	/**
	 * Throws unless a subclass overrides it.
	 */
	public void setValue(String name) {
		throw new NameImportException.Failure("Not supported");
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String toString() {
		return name;
	}
	
	/**
	 * Subclasses without their own type report -2.
	 */
	public int getType() {
		return -2;
	}
	
	public String getTypeInString() {
		return "";
	}
	
	/**
	 * A token without a name matches nothing.
	 */
	public boolean is(String s) {
		return name != null && name.equals(s);
	}
	
	public boolean endsWith(String s) {
		return name != null && name.endsWith(s);
	}

	public boolean hasLocant(Locant locant) {
		return false;
	}
}
