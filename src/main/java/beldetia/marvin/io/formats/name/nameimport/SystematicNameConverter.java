/*
 * Converts a systematic chemical name to a Molecule by lexing it with NameLexer and parsing the
 * tokens with IUPACParserCore, after rejecting a few plain words. The parsed structure is written
 * to CXSMILES and imported again, and a result with a valence error is refused.
 */
package beldetia.marvin.io.formats.name.nameimport;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.io.formats.name.nameimport.lex.NameLexer;
import beldetia.marvin.io.formats.name.nameimport.lex.data.Token;
import beldetia.marvin.io.formats.name.nameimport.parse.IUPACParserCore;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.N2S;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SystematicNameConverter implements NameConverter {

	private boolean prefixMode;
	
	public Molecule convert(String name) throws NameFormatException {
		if (blackListed(name)) {
			return null;
		}
		// Lexing also runs in prefix mode when OCR correction is enabled.
		ArrayList<Token> tokens = NameLexer.parse(name, prefixMode || N2S.getOptions().ocrCorrection);
		Molecule s;
		try {
			s = IUPACParserCore.parseTokens(tokens).getMolecule();
		} catch (RuntimeException ex) {
			// Parser failures become NamePrefixException in data-mining mode and
			// NameFormatException otherwise.
			if (N2S.getOptions().dataMining) {
				throw new NamePrefixException(name);
			} else {
				throw new NameFormatException(ex);
			}
		}
		Molecule mol;
		String smiles = s.toFormat("cxsmiles");
		try {
			mol = MolImporter.importMol(smiles, "cxsmiles");
		} catch (MolFormatException ex) {
			// A CXSMILES string that cannot be imported again gives null rather than an exception.
			return null;
		}
		if (mol.hasValenceError()) {
			throw new NameFormatException("Valence error");
		}
		return mol;
	}

	public boolean setPrefixMode(boolean prefix) {
		this.prefixMode = prefix;
		return true;
	}

    private static boolean blackListed(String name) {
    	// Matching ignores case, so "Tell" and any name ending in " but" are rejected.
    	final String s = name.toLowerCase();
        return s.endsWith(" but")
            || s.equals("tell")
            || s.equals("formal")
            || s.equals("germ")
            || s.equals("voltage");
    }
}
