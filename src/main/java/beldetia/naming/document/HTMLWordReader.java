/*
 * Strips HTML tags from the characters that WordReader splits into words. Each tag is read as a
 * single space, and listed block-level or anchor tags also set the sentence flag, so readWord
 * emits a sentence marker.
 */
package beldetia.naming.document;

import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.HashSet;

public class HTMLWordReader extends WordReader {
	static final char breakChar = '\u2008';

	static final HashSet<String> sentenceBreakers = getSentenceBreakers();
	
	public HTMLWordReader(Reader r) {
		super(r);
	}

	@Override
	int read() throws IOException {
		int ch = super.read();

		if (ch != '<') {
			return ch;
		}

        String tag = "";
        // Reads the tag text up to '>'; a tag still open at end of input ends the stream with -1.
        while ((ch = super.read()) != '>') {
        	if (ch == -1) {
				return -1;
        	}
        	
        	tag += (char)ch;
        }

        // Only a bare opening tag matches, because the collected text keeps attributes and any
        // slash: "<p>" gives "p", but "</p>" gives "/p".
        if (breaksSentences(tag)) {
        	newSentence = true;
        }
        // The space keeps the words on either side of the tag apart.
        return ' ';
	}

	// Tags that end a sentence.
	static HashSet<String> getSentenceBreakers() {
		HashSet<String> res = new HashSet<String>();
		res.addAll(Arrays.asList("ADDRESS", "BLOCKQUOTE", "CENTER", "DIR", "DIV", "DL", "FIELDSET", "FORM",
				"H1", "H2", "H3", "H4", "H5", "H6", "HR", "ISINDEX", "MENU", "NOFRAMES", "NOSCRIPT",
				"OL", "P", "PRE", "TABLE", "UL", "DD", "DT", "FRAMESET", "LI", "TBODY", "TD", "TFOOT",
				"TH", "THEAD", "TR",
				// inline
				"A",
				// HTML5
				"ARTICLE", "ASIDE", "DETAILS", "SUMMARY", "FIGURE", "FIGCAPTION", "FOOTER", "HEADER", "HGROUP",
				"NAV", "SECTION"));
		
		return res;
	}
	
	private boolean breaksSentences(String tag) {
		// HTML is case insensitive 
		return sentenceBreakers.contains(tag.toUpperCase());
	}
}
