package beldetia.sss.search;

/**
 * The number of hits a target must have: a relation and a value ("&lt;=", 3), or a range with
 * its two ends, each included or not. The text form, as the option reads it, is
 * <code>lower:lowerIncluded:upper:upperIncluded</code> or <code>relation:value</code>.
 */
public class MatchCountOptions {

    /** Separates the fields of the text form. */
    public static final String optionSeparator = ":";

    private final int lower;
    private final boolean lowerIncluded;
    private final int upper;
    private final boolean upperIncluded;

    /**
     * Creates the options from a relation.
     * @param relation one of "=", "&lt;", "&lt;=", "&gt;", "&gt;="
     * @param value the value the count is compared with
     */
    public MatchCountOptions(String relation, int value) {
        // A null relation throws NullPointerException here; surrounding spaces are allowed, as is
        // "==".
        String r = relation.trim();
        if ("=".equals(r) || "==".equals(r)) {
            lower = value;
            upper = value;
            lowerIncluded = upperIncluded = true;
        } else if ("<".equals(r) || "<=".equals(r)) {
            lower = 0;
            lowerIncluded = true;
            upper = value;
            // The length tells "<" (upper end excluded) from "<=" (included). Example: "<" with 3
            // gives 0:true:3:false.
            upperIncluded = r.length() == 2;
        } else if (">".equals(r) || ">=".equals(r)) {
            lower = value;
            lowerIncluded = r.length() == 2;
            // Integer.MAX_VALUE stands for no upper bound, so ">=" with 2 prints
            // 2:true:2147483647:true.
            upper = Integer.MAX_VALUE;
            upperIncluded = true;
        } else {
            throw new IllegalArgumentException("Unknown relation: " + relation);
        }
    }

    /**
     * Creates the options from a range.
     * @param lower the lower end
     * @param lowerIncluded whether the lower end is allowed
     * @param upper the upper end
     * @param upperIncluded whether the upper end is allowed
     */
    public MatchCountOptions(int lower, boolean lowerIncluded, int upper, boolean upperIncluded) {
        this.lower = lower;
        this.lowerIncluded = lowerIncluded;
        this.upper = upper;
        this.upperIncluded = upperIncluded;
    }

    @Override
    public String toString() {
        // Always the four-field range form, even for options made from a relation.
        return lower + optionSeparator + lowerIncluded + optionSeparator + upper + optionSeparator
                + upperIncluded;
    }
}
