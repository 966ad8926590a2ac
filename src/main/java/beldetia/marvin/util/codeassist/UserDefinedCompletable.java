package beldetia.marvin.util.codeassist;

/**
 * A macro of the user: a name standing for an expression, which is inserted in its place.
 */
public class UserDefinedCompletable extends DefaultCompletable {

    private final String macro;

    /**
     * @param name the name of the macro
     * @param macro the expression it stands for
     */
    public UserDefinedCompletable(String name, String macro) {
        // The macro text also serves as the description, so the help shows what the name expands
        // to.
        super(name, CompletableType.USER_DEFINED, macro);
        this.macro = macro;
    }

    /** @return the expression the macro stands for */
    public String getMacro() {
        return macro;
    }
}
