package beldetia.util;

import beldetia.marvin.beans.splash.MarvinSplashScreen;

import java.awt.GraphicsEnvironment;
import java.net.URL;

/**
 * Shows the splash screen of a program while it starts.
 */
public class SplashScreenUtils {
    /**
     * The programs that have a splash screen; the name is shown under the picture.
     */
    public enum Product {
        MarvinSketch, MarvinSketch_NET
    }

    private SplashScreenUtils() {
    }

    /**
     * Shows the splash screen of the product with the picture, until
     * {@link MarvinSplashScreen#disposeSplash()}. Nothing is shown without a display or picture.
     * @param product the starting program
     * @param image the picture
     */
    public static void showSplashScreen(Product product, URL image) {
        // Without a display or a picture it returns quietly, so a headless start goes on without a
        // splash.
        if (image == null || GraphicsEnvironment.isHeadless()) {
            return;
        }
        // Constant names cannot hold spaces, so MarvinSketch_NET is shown as "MarvinSketch NET".
        MarvinSplashScreen.showSplash(image, product.name().replace('_', ' '));
    }
}
