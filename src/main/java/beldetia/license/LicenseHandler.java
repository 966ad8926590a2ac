package beldetia.license;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Answers whether a product or plugin is licensed. On first use it has LicenseReader read the
 * license files (see LicenseReader for where they are looked for) and verify them, and
 * LicenseConverter turn the verified licenses and the built-in usages into two tables: products
 * valid for everyone, and products that only given classes or license environments may use. Each
 * entry holds the time the license expires.
 * <p>
 * Product names are matched ignoring case. A usage granted to a class applies when that class (or
 * one of its inner classes) is on the call stack of the check, or on the stack that created the
 * running LicenseThread.
 */
public class LicenseHandler {

    /**
     * Whether LicenseConverter registers the usages of the test stub classes. They are never
     * registered in this build.
     */
    final boolean addTestLicenses = false;

    /**
     * Set by LicenseConverter when a Calculations Pack license allows registration from Instant
     * JChem.
     */
    boolean allowIJCRegistration = false;

    /**
     * Maps a product name to an expiration time in milliseconds. A license is valid only while
     * that time is later than now.
     */
    private final HashMap<String, Long> validLicenses = new HashMap<String, Long>();

    /**
     * Maps a product name to a second map, from class name or license environment to expiration
     * time.
     */
    private final HashMap<String, HashMap<String, Long>> internalLicenseUsages =
            new HashMap<String, HashMap<String, Long>>();

    /**
     * Files and texts are kept so that refresh can apply them again after it clears the reader.
     */
    private final ArrayList<String> licenseFiles = new ArrayList<String>();

    private final ArrayList<String> licenseTexts = new ArrayList<String>();

    private final Logger installLogger = Logger.getLogger("beldetia.license.install");

    private final Logger verifyLogger = Logger.getLogger("beldetia.license.verify");

    private boolean loaded = false;

    /**
     * Holds the verification failure of the last evaluate, or null. setLicenseFile and setLicense
     * throw it, and getLicenseExceptionMessage appends it.
     */
    private LicenseProcessingException processingError = null;

    private String lastExceptionMessage = null;

    private LicenseHandler() {
    }

    /**
     * @return the shared license handler
     */
    public static LicenseHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns whether the product may be used by the calling code.
     * @param product a product or plugin name, as in LicenseManager
     * @return true if a valid license or a usage granted to a calling class allows it
     */
    public boolean isLicensed(String product) {
        // With no environment, only licenses valid for everyone and usages granted to calling
        // classes count.
        return isLicensed(product, null);
    }

    /**
     * Returns whether the product may be used in the given license environment.
     * @param product a product or plugin name, as in LicenseManager
     * @param licenseEnvironment the environment of the integrating product, or null
     * @return true if a valid license, a usage granted to the environment or a usage granted to a
     *         calling class allows it
     */
    public synchronized boolean isLicensed(String product, String licenseEnvironment) {
        ensureLoaded();
        if (product == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        // A license valid for everyone is accepted before any usage is looked at. An expiration
        // equal to now counts as expired.
        Long expiration = lookup(validLicenses, product);
        if (expiration != null && expiration > now) {
            return true;
        }
        HashMap<String, Long> usages = lookup(internalLicenseUsages, product);
        if (usages == null) {
            return false;
        }
        // An empty environment name is treated like null.
        if (licenseEnvironment != null && licenseEnvironment.length() > 0) {
            expiration = usages.get(licenseEnvironment);
            if (expiration != null && expiration > now) {
                return true;
            }
        }
        // For a caller a.B$C, a usage for a.B$C is tried first, then one for a.B. An exact entry
        // that has expired does not fall back to the outer class. A name that starts with $ is
        // never split.
        for (String name : LicenseThread.currentCallerClasses()) {
            expiration = usages.get(name);
            int inner = name.indexOf('$');
            if (expiration == null && inner > 0) {
                expiration = usages.get(name.substring(0, inner));
            }
            if (expiration != null && expiration > now) {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks that the product is licensed for the calling code.
     * @param product a product or plugin name
     * @throws LicenseException if it is not
     */
    public void checkLicense(String product) throws LicenseException {
        checkLicense(product, null);
    }

    /**
     * Checks that the product is licensed in the given license environment.
     * @param product a product or plugin name
     * @param licenseEnvironment the environment of the integrating product, or null
     * @throws LicenseException if it is not
     */
    public synchronized void checkLicense(String product, String licenseEnvironment) throws LicenseException {
        if (!isLicensed(product, licenseEnvironment)) {
            // The message is kept, so getLicenseExceptionMessage returns it after the exception is
            // thrown.
            lastExceptionMessage = LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(product);
            throw new LicenseException(lastExceptionMessage);
        }
    }

    /**
     * Returns whether the plugin runs only in demo mode: it is a plugin and no license makes it
     * valid for everyone, so it runs only through a usage granted to the calling program.
     * @param product the plugin name
     * @return true in demo mode
     */
    public synchronized boolean isDemoModePluginOnly(String product) {
        ensureLoaded();
        boolean plugin = false;
        // The plugin name is matched ignoring case. A null product matches no plugin.
        for (String name : LicenseConverter.plugins) {
            plugin |= name.equalsIgnoreCase(product);
        }
        Long expiration = lookup(validLicenses, product);
        // Demo mode also applies once a license for everyone has expired.
        return plugin && (expiration == null || expiration <= System.currentTimeMillis());
    }

    /**
     * @return the message of the last failed license check, or, if none failed, where licenses
     *         were read from (or how to install one)
     */
    public synchronized String getLicenseExceptionMessage() {
        ensureLoaded();
        // The message of a failed check takes precedence over both the general message and the
        // processing error.
        if (lastExceptionMessage != null) {
            return lastExceptionMessage;
        }
        String message = LicenseExceptionHandler.getInstance().getLicenseExceptionMessage(null);
        if (processingError != null) {
            message += "\n" + processingError.getMessage();
        }
        return message;
    }

    /**
     * @param includeMarvinSoftware whether the Marvin products are listed
     * @return the names of the products that licenses are issued for
     */
    public ArrayList<String> getProductList(boolean includeMarvinSoftware) {
        ArrayList<String> list = new ArrayList<String>();
        for (String name : LicenseConverter.products) {
            if (includeMarvinSoftware || !(name.equals(LicenseManager.MARVIN_APPLETS)
                    || name.equals(LicenseManager.MARVIN_BEANS))) {
                list.add(name);
            }
        }
        return list;
    }

    /**
     * @return the names of the calculator plugins that licenses are issued for
     */
    public ArrayList<String> getPluginList() {
        ArrayList<String> list = new ArrayList<String>();
        for (String name : LicenseConverter.plugins) {
            list.add(name);
        }
        return list;
    }

    /**
     * Reads the license file at the path (a file, a class path resource or a URL) and adds its
     * licenses.
     * @param path the license file
     * @throws LicenseProcessingException if it can not be found, read or verified
     */
    public synchronized void setLicenseFile(String path) throws LicenseProcessingException {
        ensureLoaded();
        LicenseReader.getInstance().setLicenseFile(path);
        licenseFiles.add(path);
        // The path is recorded only after the reader accepts it. The tables are rebuilt even if
        // verification fails, so other verified licenses stay in effect, and then the failure is
        // thrown.
        evaluate();
        if (processingError != null) {
            throw processingError;
        }
    }

    /**
     * Adds the licenses of a license file content.
     * @param licenseString the content of a license file
     * @throws LicenseProcessingException if it can not be verified
     */
    public synchronized void setLicense(String licenseString) throws LicenseProcessingException {
        ensureLoaded();
        LicenseReader.getInstance().setLicense(licenseString);
        licenseTexts.add(licenseString);
        evaluate();
        if (processingError != null) {
            throw processingError;
        }
    }

    /**
     * Reads the licenses again from all sources, the files and texts given through setLicenseFile
     * and setLicense included, so that licenses installed since the last read take effect.
     */
    public synchronized void refresh() {
        LicenseReader reader = LicenseReader.getInstance();
        reader.setLoggers(installLogger, verifyLogger);
        // The reader is cleared first, so licenses removed since the last read stop taking effect.
        reader.clear();
        reader.read();
        for (String path : licenseFiles) {
            try {
                reader.setLicenseFile(path);
            } catch (LicenseProcessingException e) {
                installLogger.warning(e.getMessage());
            }
        }
        for (String text : licenseTexts) {
            reader.setLicense(text);
        }
        evaluate();
    }

    /**
     * Reads the licenses on first use.
     */
    synchronized void ensureLoaded() {
        if (!loaded) {
            // The flag is set before refresh, so a re-entrant call during loading does not start a
            // second load.
            loaded = true;
            refresh();
        }
    }

    /**
     * Verifies the collected license texts and rebuilds the license tables from the verified
     * licenses and the built-in usages. A verification failure is kept in processingError.
     */
    private void evaluate() {
        LicenseReader reader = LicenseReader.getInstance();
        // Reset on every run, so an old failure is not reported after a successful read.
        processingError = null;
        try {
            reader.fetch();
        } catch (LicenseProcessingException e) {
            processingError = e;
        }
        validLicenses.clear();
        internalLicenseUsages.clear();
        // Cleared along with the tables; LicenseConverter sets it again while converting if a
        // license allows it.
        allowIJCRegistration = false;
        for (License license : reader.getReadLicenses()) {
            LicenseConverter.convert(license, validLicenses, internalLicenseUsages);
        }
        // Built-in usages are added after the read licenses every time the tables are rebuilt.
        LicenseConverter.addBuiltInLicenses(addTestLicenses, validLicenses, internalLicenseUsages);
    }

    private static <T> T lookup(HashMap<String, T> map, String product) {
        // An exact match comes first; otherwise the first key equal ignoring case is used. With
        // keys that differ only in case, HashMap iteration order decides which one is found.
        T value = map.get(product);
        if (value == null) {
            for (Map.Entry<String, T> e : map.entrySet()) {
                if (e.getKey().equalsIgnoreCase(product)) {
                    return e.getValue();
                }
            }
        }
        return value;
    }

    private static class SingletonHolder {

        /**
         * Holder class: the handler is created on the first getInstance call, and class
         * initialization makes that thread-safe.
         */
        private static final LicenseHandler INSTANCE = new LicenseHandler();
    }
}
