package beldetia.marvin.modules.win.registry;

/**
 * Reads and writes values of a key of the Windows registry. Off Windows,
 * {@link NullRegistryUtil} answers with the defaults.
 */
public interface RegistryUtil {
    /**
     * Opens a key.
     * @param hKey the root key handle
     * @param keyPath the path of the key under the root
     * @param writable whether values are written
     */
    void open(int hKey, String keyPath, boolean writable);

    /** Closes the key. */
    void close();

    /**
     * @param key the value name
     * @param defaultValue what is returned if there is no such value
     * @return the value
     */
    long getLongValue(String key, long defaultValue);

    /**
     * @param key the value name
     * @return the value, 0 if there is none
     */
    long getLongValue(String key);

    /**
     * @param subKey the value name
     * @param defaultValue what is returned if there is no such value
     * @return the value
     */
    String getStringValue(String subKey, String defaultValue);

    /**
     * @param subKey the value name
     * @return the value, "" if there is none
     */
    String getStringValue(String subKey);

    /**
     * @param subKey the value name
     * @param nValue the value
     */
    void putLongValue(String subKey, long nValue);

    /**
     * @param subKey the value name
     * @param nValue the value
     */
    void putStringValue(String subKey, String nValue);

    /** @return whether the registry can be used */
    boolean isUsable();
}
