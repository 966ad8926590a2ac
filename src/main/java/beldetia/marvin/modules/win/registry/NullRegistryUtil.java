/*
 * Reads return the given default, or 0 and the empty string without one, while open, close and the
 * put methods do nothing.
 */
package beldetia.marvin.modules.win.registry;

/**
 * Null implementation for {@link RegistryUtil}
 */
public class NullRegistryUtil implements RegistryUtil {

	public void close() {
	}

	public long getLongValue(String key, long defaultValue) {
		return defaultValue;
	}

	public long getLongValue(String key) {
		return 0;
	}

	public String getStringValue(String subKey, String defaultValue) {
		return defaultValue;
	}

	public String getStringValue(String subKey) {
		return "";
	}

	public void open(int hKey, String keyPath, boolean writable) {
	}

	public void putLongValue(String subKey, long nValue) {
	}

	public void putStringValue(String subKey, String nValue) {
	}
	
	/**
	 * Always false, so callers that check usability treat this object as having no registry.
	 */
	public boolean isUsable() {
		return false;
	}

}
