/*
 * Converts a systematic name to a Molecule by lexing it with NameLexer and parsing the tokens with
 * RevolutionParser. Any runtime failure is turned into a NameFormatException that carries the
 * tokens.
 */
package beldetia.naming.n2s;

import beldetia.naming.Bridge;
import beldetia.naming.NameConverter;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.naming.n2s.lex.NameLexer;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.naming.n2s.lex.data.Token;
import beldetia.naming.n2s.parse.RevolutionParser;
import beldetia.struc.Molecule;

import java.util.ArrayList;

public class SystematicNameConverter implements NameConverter {
    
    private boolean prefixMode;

    @Override
    public Molecule convert(String name) throws NameFormatException {
        // A few ordinary words are rejected by returning null rather than throwing.
        if (blackListed(name))
            return null;
        // Lexing sits outside the try, so its NameFormatException reaches the caller without
        // tokens attached; OCR correction mode also turns on prefix lexing.
        ArrayList<Token> tokens = NameLexer.parse(name, prefixMode || N2S.getOptions().ocrCorrection);
        try {
            Str structure = new RevolutionParser().parse(tokens);

            Molecule mol = structure.getCompleteStructureClear();
            if (mol.hasValenceError()) {
                // Raised as a RuntimeException so a valence error goes through the same mapping
                // below.
                throw new RuntimeException("Valence error");
            }
            return mol;
        } catch (RuntimeException e) {
            NameFormatException ex;
            if (N2S.getOptions().dataMining) {
                ex = new NamePrefixException(name);
            } else if ((e.getMessage() == null) && (e.getStackTrace().length > 0)) {
                ex = new NameFormatException("NPE: " + e.getStackTrace()[0].toString());
            } else {
                ex = new NameFormatException(e);
            }
            Bridge.setTokens(ex, tokens);
            throw ex;
        }
    }

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        this.prefixMode = prefixMode;
        return true;
    }
    
    private static boolean blackListed(String name) {
        String n = name.toLowerCase();
        // Compared in lowercase, so "Formal" and any name ending in " but" are both caught.
        if (n.endsWith(" but"))
            return true;
        if (n.equals("tell") || n.equals("formal") || n.equals("germ") || n.equals("voltage"))
            return true;
        return false;
    }
}
