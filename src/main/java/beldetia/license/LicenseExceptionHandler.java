package beldetia.license;

/**
 * Keeps what is needed to tell a user why a license check failed: whether any license file was
 * read at all, and the path of the last one. LicenseReader updates it as it reads.
 */
class LicenseExceptionHandler {

    /**
     * This chooses between the "read from" message and the "how to install" message; it stays
     * false until LicenseReader reports a read.
     */
    private boolean licenseRead = false;

    private String licensePath = "";

    private LicenseExceptionHandler() {
    }

    static LicenseExceptionHandler getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Synchronized because LicenseReader updates the state while messages may be built on other
     * threads.
     */
    synchronized void setLicenseRead(boolean read) {
        licenseRead = read;
    }

    synchronized void setLicensePath(String path) {
        licensePath = path;
    }

    /**
     * Returns the message of a failed license check.
     * @param product the product that has no valid license, or null for a general message
     * @return the message, saying where licenses were read from or how to install one
     */
    synchronized String getLicenseExceptionMessage(String product) {
        StringBuffer sb = new StringBuffer();
        if (product != null) {
            sb.append("No valid license found for ").append(product).append(". ");
        }
        if (licenseRead) {
            sb.append("Licenses were read from: ").append(LicenseReader.getInstance().getFullLicensePath());
        } else {
            sb.append("No license file was found. Place the license file at ")
                    .append(LicenseReader.getInstance().getDefaultLicensePath())
                    .append(", or name it in the Java system property beldetia.license.url or in the"
                            + " environment variable BELDETIA_LICENSE_URL.");
        }
        return sb.toString();
    }

    private static class SingletonHolder {

        /**
         * Holder class: the instance is created on the first getInstance call, and class
         * initialization makes that thread-safe.
         */
        private static final LicenseExceptionHandler INSTANCE = new LicenseExceptionHandler();
    }
}
