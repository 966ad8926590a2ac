package beldetia.marvin.util;

import java.lang.reflect.Constructor;

/**
 * An optional module of the toolkit, and the loader of modules by name, so that
 * the code which uses them does not depend on them at compile time. A module
 * takes its commands and data through {@link #modfunc(Object)}.
 */
public abstract class MarvinModule {
    protected MarvinModule() {
    }

    /**
     * Runs a command of the module or hands it data.
     * @param o the command or data (a string, an array of a command and its arguments, ...)
     * @return the result, or null
     */
    public abstract Object modfunc(Object o);

    /**
     * Asks the module for a value; by default the same as {@link #modfunc(Object)}.
     * @param o what is asked
     * @return the value
     */
    public Object getSomething(Object o) {
        return modfunc(o);
    }

    /**
     * Creates a module. A plain name is a class of
     * <code>beldetia.marvin.modules</code>; a dotted name "a.b.C" is the class C of the
     * <code>modules</code> package under <code>beldetia.marvin.a.b</code>; a full name
     * (starting with "beldetia.") is taken as it is.
     * @param name the module name, e.g. "SSSR", "view.swing.MolsFrame" (the class
     *        beldetia.marvin.view.swing.modules.MolsFrame)
     * @param arg the constructor argument, or null for the no-argument constructor
     * @return the module
     * @throws RuntimeException if the module cannot be created
     */
    public static Object load(String name, Object arg) {
        return loadClass(className(name), arg);
    }

    /**
     * Creates a module with a given constructor, showing the busy cursor while it loads.
     * @param name the module name, as for {@link #load(String, Object)}
     * @param types the constructor parameter types, or null for the no-argument constructor
     * @param args the constructor arguments
     * @param hourglass the component that shows the busy cursor, or null
     * @return the module
     * @throws ClassNotFoundException if there is no such module
     * @throws NoSuchMethodException if it has no such constructor
     * @throws InstantiationException if it is abstract
     * @throws IllegalAccessException if the constructor is not public
     * @throws java.lang.reflect.InvocationTargetException if the constructor throws
     */
    public static Object load(String name, Class<?>[] types, Object[] args, HourglassHandler hourglass)
            throws ClassNotFoundException, NoSuchMethodException, InstantiationException,
                   IllegalAccessException, java.lang.reflect.InvocationTargetException {
        if (hourglass != null) {
            hourglass.beginHourglass();
        }
        try {
            Class<?> c = Class.forName(className(name));
            // With types null the args are ignored and the public no-argument constructor is used.
            return types == null ? c.getConstructor().newInstance() : c.getConstructor(types).newInstance(args);
        } finally {
            // Ending in finally pairs each begin with an end even when loading throws, which keeps
            // the nested cursor count balanced.
            if (hourglass != null) {
                hourglass.endHourglass();
            }
        }
    }

    private static String className(String name) {
        int dot = name.lastIndexOf('.');
        // "SSSR" becomes "beldetia.marvin.modules.SSSR". For "view.swing.MolsFrame" the last dot
        // splits it into "view.swing" and ".MolsFrame", giving
        // "beldetia.marvin.view.swing.modules.MolsFrame". Names starting with "beldetia." are kept
        // as they are.
        return name.startsWith("beldetia.") ? name
                : dot >= 0 ? "beldetia.marvin." + name.substring(0, dot) + ".modules" + name.substring(dot)
                : "beldetia.marvin.modules." + name;
    }

    /**
     * Creates an object of a class by its full name.
     * @param className the class name
     * @param arg the constructor argument, or null for the no-argument constructor
     * @return the new object
     * @throws RuntimeException if the class cannot be created
     */
    public static Object loadClass(String className, Object arg) {
        try {
            Class<?> c = Class.forName(className);
            if (arg != null) {
                // The first public one-parameter constructor whose type accepts arg is used.
                // Class.getConstructors returns them in no fixed order, so if several fit, which
                // one is picked is not fixed.
                for (Constructor<?> k : c.getConstructors()) {
                    Class<?>[] p = k.getParameterTypes();
                    if (p.length == 1 && p[0].isInstance(arg)) {
                        return k.newInstance(arg);
                    }
                }
            }
            // This runs when arg is null or no one-parameter constructor fits; in the latter case
            // arg is ignored.
            return c.getConstructor().newInstance();
        } catch (Exception e) {
            // Every failure, including one thrown by the constructor, comes out unchecked, with
            // the class name in the message.
            throw new RuntimeException("Cannot load module " + className + ": " + e, e);
        }
    }
}
