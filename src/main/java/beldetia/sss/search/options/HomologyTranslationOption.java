/*
 * Three homology translation settings, each tied to a one-letter code that toString returns and
 * fromString looks up ignoring case.
 */
package beldetia.sss.search.options;

public enum HomologyTranslationOption {

    ALL("a"),
    MARKED("m"),
    NONE("n");
    // MUST be unique
    String optionString;

    HomologyTranslationOption(String optionString) {
        this.optionString = optionString;
    }

    @Override
    public String toString() {
        return optionString;
    }

    public static HomologyTranslationOption fromString(String str) {
        for (HomologyTranslationOption option : values()) {
            if (option.optionString.equalsIgnoreCase(str)) {
                return option;
            }
        }
        // Unknown or null input gives null rather than an exception.
        return null;
    }

}
