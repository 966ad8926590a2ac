package beldetia.marvin.util;

/**
 * A module that is called by name: the caller names the function and
 * passes its argument.
 */
public interface CallbackIface {

    /**
     * Calls a function of the module.
     * @param name function name
     * @param arg its argument, may be null
     * @return the result, may be null
     */
    Object callback(String name, Object arg);
}
