package beldetia.marvin.util.text;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Locale dependent resources.
 */
public final class LocaleUtil {

    private LocaleUtil() {
    }

    /**
     * Loads a resource bundle.
     * @param name base name of the bundle
     * @param locale the locale, or null for the default locale
     * @return the bundle
     * @throws java.util.MissingResourceException if there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String name, Locale locale) {
        // A null locale falls back to the JVM default locale, read anew at each call.
        return ResourceBundle.getBundle(name, locale != null ? locale : Locale.getDefault());
    }
}
