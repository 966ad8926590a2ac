package beldetia.naming.n2s.lex.data;

/**
 * A named part of a chemical name: a token of the lexer or a suffix of the parser.
 */
public abstract class Part {

    protected String name;

    /**
     * The name stays null until it is set.
     */
    public Part() {
    }

    Part(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * @param s a name
     * @return true if this part has exactly the given name
     */
    public boolean is(String s) {
        // A part without a name is false here, while a null s throws NullPointerException.
        return s.equals(name);
    }

    /**
     * @param s a name ending
     * @return true if the name of this part ends with the given text
     */
    public boolean endsWith(String s) {
        // A part without a name ends with nothing.
        return name != null && name.endsWith(s);
    }
}
