package beldetia.license;

/**
 * A class whose use needs a license. Implementations answer whether they may run, and take the
 * license environment under which they are used, so that a product integrated with another one can
 * run under the usage granted to that environment.
 */
public interface Licensable {

    /**
     * Returns whether this object is licensed in its current license environment.
     * @return true if a valid license or license usage allows the object to run
     */
    boolean isLicensed();

    /**
     * Sets the environment (an integrating product's environment name) under which the license
     * checks of this object are made.
     * @param env the license environment name
     */
    void setLicenseEnvironment(String env);
}
