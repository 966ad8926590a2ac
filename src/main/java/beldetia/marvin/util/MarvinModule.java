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
     * <code>beldetia.marvin.modules</code>, a dotted name is relative to
     * <code>beldetia.marvin</code>.
     * @param name the module name, e.g. "SSSR" or "view.swing.MolsFrame"
     * @param arg the constructor argument, or null for the no-argument constructor
     * @return the module
     * @throws RuntimeException if the module cannot be created
     */
    public static Object load(String name, Object arg) {
        String cls = name.indexOf('.') >= 0 ? "beldetia.marvin." + name : "beldetia.marvin.modules." + name;
        return loadClass(cls, arg);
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
                for (Constructor<?> k : c.getConstructors()) {
                    Class<?>[] p = k.getParameterTypes();
                    if (p.length == 1 && p[0].isInstance(arg)) {
                        return k.newInstance(arg);
                    }
                }
            }
            return c.getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Cannot load module " + className + ": " + e, e);
        }
    }
}
