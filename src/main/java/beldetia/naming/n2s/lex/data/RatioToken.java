package beldetia.naming.n2s.lex.data;

/**
 * Ratio of the components of a mixture or salt, such as "(1:2)". The second value is -1 when it
 * is given as '?'.
 */
public class RatioToken extends Token {

    /** The first value of the ratio. */
    public final int ratio1;
    /** The second value of the ratio, -1 if unknown. */
    public final int ratio2;

    public RatioToken(int ratio1, int ratio2) {
        // The name is the ratio text itself, "(1:2)", or "(1:?)" for -1, and getValue returns it.
        super("(" + ratio1 + ":" + (ratio2 == -1 ? "?" : String.valueOf(ratio2)) + ")");
        this.ratio1 = ratio1;
        this.ratio2 = ratio2;
    }

    @Override
    public String getValue() {
        return name;
    }
}
