/*
 * Format error raised for chemical names, built from either a message or a wrapped cause.
 */
package beldetia.naming;

import beldetia.formats.MolFormatException;
import beldetia.naming.n2s.lex.data.Token;

public class NameFormatException extends MolFormatException {

	Token[] tokens;
	public NameFormatException(String s){
		super(s);

	}
	public NameFormatException(Throwable t){
		super(t);
	}
}
