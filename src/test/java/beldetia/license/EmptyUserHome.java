package beldetia.license;

import org.junit.rules.TemporaryFolder;

/**
 * A temporary folder whose "home" subfolder stands as the user home while the tests run, with
 * the licenses read again from it, so no license or setting of the machine is read. The user
 * home and the licenses are restored afterwards.
 */
public class EmptyUserHome extends TemporaryFolder {

    private String userHome;

    @Override
    protected void before() throws Throwable {
        super.before();
        // Kept so that after() can put the machine's user home back.
        userHome = System.getProperty("user.home");
        System.setProperty("user.home", newFolder("home").getPath());
        // Licenses are read again only after the property has changed, so they come from the empty
        // folder.
        LicenseManager.refresh();
    }

    @Override
    protected void after() {
        System.setProperty("user.home", userHome);
        LicenseManager.refresh();
        // The folder is deleted last, once the licenses no longer point into it.
        super.after();
    }
}
