package beldetia.checkers;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

/**
 * Creates structure checkers by class name and gives them their brief information (name, menu
 * name, error messages, help text, description) from
 * <code>/beldetia/checkers/resource/checkers.properties</code>, keyed by the simple class name:
 * <code>RadicalChecker.name=radical</code>, <code>.menu</code>, <code>.noError</code>,
 * <code>.oneError</code>, <code>.moreError</code>, <code>.help</code>, <code>.description</code>.
 */
public class StructureCheckerFactory {

    private static final String CHECKER_PACKAGE = "beldetia.checkers.";
    private static final String BRIEF_INFO = "/beldetia/checkers/resource/checkers.properties";
    private static Properties briefInfo;

    /**
     * Creates a checker. Given parameters go to the checker's constructor that takes a
     * <code>Map</code> where it has one; otherwise the no-argument constructor, with the
     * checker's defaults, is used.
     * @param name the simple name of a checker class of this package, or a fully qualified class name
     * @param parameters the checker's parameters, such as <code>type=loose</code>
     * @return a new checker
     * @throws IllegalArgumentException if no checker class has that name
     */
    public StructureChecker getChecker(String name, Map<String, String> parameters) {
        // A name without a dot is taken as a class of this package: "RadicalChecker" becomes
        // "beldetia.checkers.RadicalChecker".
        String className = name.indexOf('.') < 0 ? CHECKER_PACKAGE + name : name;
        StructureChecker checker;
        try {
            Class<?> c = Class.forName(className);
            // Null or empty parameters use the no-argument constructor even where a Map
            // constructor exists. RingStrainErrorChecker therefore keeps all its checks on instead
            // of turning them all off.
            if (parameters != null && !parameters.isEmpty() && hasMapConstructor(c)) {
                checker = (StructureChecker) c.getConstructor(Map.class).newInstance(parameters);
            } else {
                checker = (StructureChecker) c.getConstructor().newInstance();
            }
        } catch (ReflectiveOperationException e) {
            // This covers an unknown class, a missing constructor, an abstract class and an
            // exception thrown by the constructor.
            throw new IllegalArgumentException("Unknown structure checker: " + name, e);
        } catch (ClassCastException e) {
            // The class was found but does not implement StructureChecker.
            throw new IllegalArgumentException("Not a structure checker: " + name, e);
        }
        Properties info = getBriefInfo();
        // Keys use the simple name of the created class, so a fully qualified name from another
        // package still reads the "SimpleName." entries.
        String key = checker.getClass().getSimpleName() + ".";
        checker.setName(info.getProperty(key + "name", checker.getClass().getSimpleName()));
        // Missing keys set null here; only the name has a fallback.
        checker.setLocalMenuName(info.getProperty(key + "menu"));
        checker.setNoErrorMessage(info.getProperty(key + "noError"));
        checker.setOneErrorMessage(info.getProperty(key + "oneError"));
        checker.setMoreErrorMessage(info.getProperty(key + "moreError"));
        checker.setHelpText(info.getProperty(key + "help"));
        checker.setDescription(info.getProperty(key + "description"));
        return checker;
    }

    private static boolean hasMapConstructor(Class<?> c) {
        try {
            c.getConstructor(Map.class);
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /**
     * Loaded once and shared by all factories; synchronized so concurrent first calls load it only
     * once. A missing resource or a read error leaves it empty for the rest of the run, and
     * checkers get default names and null texts.
     */
    private static synchronized Properties getBriefInfo() {
        if (briefInfo == null) {
            briefInfo = new Properties();
            InputStream in = StructureCheckerFactory.class.getResourceAsStream(BRIEF_INFO);
            if (in != null) {
                try {
                    briefInfo.load(in);
                    in.close();
                } catch (IOException e) {
                    briefInfo.clear();
                }
            }
        }
        return briefInfo;
    }
}
