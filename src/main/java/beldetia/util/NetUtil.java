package beldetia.util;

import edu.stanford.ejalbert.BrowserLauncher;

/**
 * Network helpers of the windows.
 */
public class NetUtil {
    private NetUtil() {
    }

    /**
     * Opens an address (a web page, a mail address) in the user's default browser.
     * @param url the address
     * @throws IllegalStateException if no browser can be started on this system
     */
    public static void openURL(String url) {
        try {
            BrowserLauncher.openURL(url);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot open " + url + " in a browser: " + e.getMessage(), e);
        }
    }
}
