package beldetia.naming.n2s.lex;

import beldetia.naming.n2s.NameImportException;

/**
 * Character reader over a name: the text and the read position, with look-ahead and conditional
 * reads. Reading past the end gives the character 0.
 */
public class Lexer {

    /** The text being read. */
    protected final String name;

    /** The position of the next character to read. */
    protected int index;

    public Lexer(String name) {
        this.name = name;
        this.index = 0;
    }

    /** @return true if characters are left */
    protected boolean hasMore() {
        return index < name.length();
    }

    /** @return the next character without reading it, 0 at the end */
    protected char peek() {
        return peek(0);
    }

    /** @return the character at the given offset from the read position, 0 outside the text */
    protected char peek(int offset) {
        int i = index + offset;
        // Both negative and too large positions give 0, so prev at the start and peek at the end
        // need no bounds test.
        return i >= 0 && i < name.length() ? name.charAt(i) : 0;
    }

    /** @return the character after the next one, 0 if there is none */
    protected char next() {
        return peek(1);
    }

    /** @return the character read last, 0 at the start */
    protected char prev() {
        return peek(-1);
    }

    /** @return true if the text ends at the given offset from the read position */
    protected boolean eol(int offset) {
        return index + offset >= name.length();
    }

    /** Reads and returns the next character, 0 at the end. */
    protected char read() {
        char c = peek();
        // At the end the position does not move, and 0 is returned.
        if (hasMore()) {
            index++;
        }
        return c;
    }

    /** Reads the given character if it comes next. */
    protected boolean read(char c) {
        if (hasMore() && name.charAt(index) == c) {
            index++;
            return true;
        }
        return false;
    }

    /** Reads the given text if it comes next. */
    protected boolean read(String s) {
        if (name.startsWith(s, index)) {
            index += s.length();
            return true;
        }
        return false;
    }

    /**
     * Reads the given text if it comes next and one of the given followers (not read) comes after
     * it.
     */
    protected boolean read(String s, String... followers) {
        // With no followers this is always false. An empty follower always matches. The follower
        // is not read.
        if (!name.startsWith(s, index)) {
            return false;
        }
        for (String f : followers) {
            if (name.startsWith(f, index + s.length())) {
                index += s.length();
                return true;
            }
        }
        return false;
    }

    /** Reads the given text if it is all that is left. */
    protected boolean readToEnd(String s) {
        // The length test makes sure the text is the whole remainder, not only its beginning.
        if (name.length() - index == s.length() && read(s)) {
            return true;
        }
        return false;
    }

    /** Reads the given character, or throws if another one comes. */
    protected void mustRead(char c) {
        if (!read(c)) {
            throw new NameImportException("'" + c + "' expected: " + remainder());
        }
    }

    /** Skips spaces. */
    protected void skipSpaces() {
        // Only ' ' is skipped, not other whitespace.
        while (read(' ')) {
        }
    }

    /** Moves the read position by the given number of characters. */
    protected void move(int offset) {
        // The position is kept within 0 to the length of the name.
        index = Math.max(0, Math.min(name.length(), index + offset));
    }

    /** @return the text not read yet */
    protected String remainder() {
        return name.substring(index);
    }

    /** @return the text read so far */
    protected String alreadyLexed() {
        return name.substring(0, index);
    }

    /** Reads a number, or returns -1 (reading nothing) if no digit comes. */
    protected int readOptionalInt() {
        int start = index;
        while (hasMore() && Character.isDigit(name.charAt(index))) {
            index++;
        }
        if (start == index) {
            return -1;
        }
        // A run of more digits than an int holds makes parseInt throw NumberFormatException.
        return Integer.parseInt(name.substring(start, index));
    }

    /** Reads a number, or throws if no digit comes. */
    protected int readInt() {
        int n = readOptionalInt();
        // Digits never give a negative number, so -1 can only mean that no digit came.
        if (n == -1) {
            throw new NameImportException("Number expected: " + remainder());
        }
        return n;
    }
}
