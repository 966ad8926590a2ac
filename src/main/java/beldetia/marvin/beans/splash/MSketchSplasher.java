package beldetia.marvin.beans.splash;

import beldetia.marvin.Sketch;
import beldetia.util.SplashScreenUtils;

/**
 * A simple start class that shows up a splash screen. The splash screen is
 * either "red" or "blue" based on the "splash" system property.
 */
public class MSketchSplasher {

    /**
     * The start method of the splasher.
     * @param args argument passed to the main class
     */
    public static void main(String[] args) {
        // A null property selects the blue image; any value is otherwise used as the resource path
        // itself, and a value containing "-red" also switches the product shown.
        String splash_color = System.getProperty("splash");
        SplashScreenUtils.showSplashScreen(
                splash_color != null && splash_color.contains("-red") ?
                SplashScreenUtils.Product.MarvinSketch_NET :
                SplashScreenUtils.Product.MarvinSketch,
                Sketch.class.getResource(
                    splash_color == null ? "beans/splash/sketch-splash-blue.jpg" : splash_color));

        MarvinSplashScreen.invokeMain("beldetia.marvin.Sketch", args);
        // The splash is only disposed after invokeMain returns, so it stays up while the main
        // class starts.
        MarvinSplashScreen.disposeSplash();
    }

}
