package beldetia.marvin.beans.splash;

import java.awt.BorderLayout;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;

/**
 * The splash window: a picture and the program name in the middle of the screen while the
 * program starts.
 */
public class MarvinSplashScreen {
    /**
     * At most one splash window exists; every access goes through the synchronized methods, which
     * hold the class lock.
     */
    private static JWindow splash = null;

    private MarvinSplashScreen() {
    }

    /**
     * Shows the splash window, replacing the one shown before.
     * @param image the picture
     * @param title the program name shown under the picture
     */
    public static synchronized void showSplash(URL image, String title) {
        // The previous window is disposed first, so a second call never leaves two windows open.
        disposeSplash();
        JWindow w = new JWindow();
        w.getContentPane().add(new JLabel(new ImageIcon(image)), BorderLayout.CENTER);
        w.getContentPane().add(new JLabel(title, SwingConstants.CENTER), BorderLayout.SOUTH);
        w.pack();
        // A null relative component centers the window on the screen.
        w.setLocationRelativeTo(null);
        w.setVisible(true);
        splash = w;
    }

    /**
     * Closes the splash window, if one is shown.
     */
    public static synchronized void disposeSplash() {
        if (splash != null) {
            splash.dispose();
            splash = null;
        }
    }

    /**
     * Starts a program: calls the main method of the class with the arguments.
     * @param className the main class
     * @param args the arguments
     * @throws IllegalArgumentException if the class or its main method is missing
     * @throws RuntimeException with the cause if main throws
     */
    public static void invokeMain(String className, String[] args) {
        Method main;
        try {
            main = Class.forName(className).getMethod("main", String[].class);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className, e);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException("No main method in " + className, e);
        }
        try {
            // Cast to Object, so the array is passed as the single String[] argument and not
            // spread out as varargs.
            main.invoke(null, (Object) args);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("The main method of " + className + " is not public", e);
        } catch (InvocationTargetException e) {
            // The exception thrown by main is unwrapped and rethrown as the cause of a
            // RuntimeException.
            throw new RuntimeException(e.getCause());
        }
    }
}
