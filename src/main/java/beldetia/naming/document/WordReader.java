/*
 * Splits a character stream into words at whitespace and records the character offset and line
 * where each word starts. A pending sentence flag, which subclasses can set inside read, makes
 * readWord return the shared newSentenceMarker instance before the next word. readWord returns
 * null at end of input.
 */
package beldetia.naming.document;

import beldetia.naming.DocumentExtractor;

import java.io.IOException;
import java.io.Reader;

public class WordReader {
    private Reader in;
    private int charPos = 0, wordStart = -1;
    private int linePos = 1, lineStart = 1;
    protected boolean newSentence = false;
    public static final String newSentenceMarker = new String();

    public WordReader(Reader r) {
        this.in = r;
    }

    public int getCharacterPosition() {
        return charPos;
    }

    public int getWordStart() {
        return wordStart;
    }

    /**
     * Line on which the last word read starts, not actual reading position.
     */
    public int getLine() {
        return lineStart;
    }

    int read() throws IOException {
        // Counted before the read, and also for end of input, so the first character is position 1
        // and wordStart is one-based.
        ++charPos;
        int ch = in.read();

        // U+FFFD is the replacement character for undecodable input
        if(ch == '\uFFFD')
            DocumentExtractor.printEncodingError();
       

        return ch;
    }

    private String signalNewSentence() {
        newSentence = false;
        return newSentenceMarker;
    }

    public String readWord() throws IOException {
    	if (newSentence) {
    		return signalNewSentence();
    	}
    	
        StringBuffer sb = null;
        while (true) {
            int ch = read();
            if (isSeparator(ch)) {
            	// The line count goes up when the newline is consumed, so lineStart keeps the line
            	// on which the word began.
            	if (ch == '\n') {
            		linePos++;
            	}
            	
                // A word is returned at its first separator, so a sentence flag set by that
                // separator waits for the next call.
                if (sb != null) {
                    return sb.toString();
                }

                if (ch == -1) {
                    return null;

                }

                // A flag set while skipping separators is reported before any new word starts.
                if (newSentence) {
                	return signalNewSentence();
                }
            } else {
                if (sb == null) {
                    sb = new StringBuffer();
                    wordStart = charPos;
                    lineStart = linePos;
                }
                sb.append((char) ch);
            }
        }
    }

    boolean isSeparator(int ch) {
        return 
           ch == -1
            || ch==' '
            || ch == '\r'
            || ch == '\n'
            || ch == '\t'
            || ch == '\f';
    }
	public static class InvalidCharacterException extends IOException {
		InvalidCharacterException() { super("The charset used to read the document is wrong"); }
	}

}
