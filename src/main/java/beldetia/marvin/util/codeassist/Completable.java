package beldetia.marvin.util.codeassist;

/**
 * An item the code assistant offers to complete a word with: a function, a plugin function, a
 * constant or a user-defined macro.
 */
public interface Completable {

    /** The kinds of items. */
    enum CompletableType {
        /** A built-in function. */
        FUNCTION,
        /** A function running a calculator plugin. */
        PLUG_IN,
        /** A constant (e.g. a functional group). */
        CONSTANT,
        /** A macro of the user. */
        USER_DEFINED
    }

    /** @return the name, inserted into the text */
    String getName();

    /** @return the description shown in the help */
    String getDescription();

    /** @return the kind of the item */
    CompletableType getType();

    /** @return examples of its use, or null */
    String getExample();
}
