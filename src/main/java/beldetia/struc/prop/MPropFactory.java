/*
 * Builds MProp instances from type names and text, or from plain Java values. createScalar and
 * createArray first match a fixed set of built-in type names. Any other name is treated as a
 * class, prefixed with the mprop module package when it has no dot, and its String-based
 * constructor is called reflectively. Every lookup or construction failure becomes a
 * MolFormatException. The XSD variants translate schema type names through XSD_TYPE_MAP before
 * delegating, and getMProp picks a wrapper by the runtime type of a value, falling back to
 * MObjectProp.
 */
package beldetia.struc.prop;

import beldetia.formats.MolFormatException;
import beldetia.marvin.util.MProgressMonitor;
import beldetia.struc.DPoint3;
import beldetia.struc.MDocument;
import beldetia.struc.MProp;
import beldetia.struc.Molecule;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MPropFactory {

    /**
     * Maps XSD type names to the names createScalar and createArray accept; for example, "int" and
     * "integer" both become "integer", and "decimal" becomes "double".
     */
    private static final Properties XSD_TYPE_MAP = new Properties();
    static {
        XSD_TYPE_MAP.put("string", "string");
        XSD_TYPE_MAP.put("boolean", "boolean");
        XSD_TYPE_MAP.put("int", "integer");
        XSD_TYPE_MAP.put("integer", "integer");
        XSD_TYPE_MAP.put("double", "double");
        XSD_TYPE_MAP.put("decimal", "double");
        XSD_TYPE_MAP.put("byte", "byte");
    }


    /**
     * Same as the three-argument form with no progress monitor.
     */
    public static MProp createScalar(String type, String s)
            throws MolFormatException {
        return createScalar(type, s, null);
    }


    public static MProp createScalar(String type, String s, MProgressMonitor pm)
            throws MolFormatException {
        // type must be non-null, and matching is exact and case-sensitive, so "String" skips this
        // branch and goes to the class lookup.
        if (type.equals("string")) {
            return new MStringProp(s);
        }
        if (type.equals("boolean")) {
            return new MBooleanProp(s);
        }
        if (type.equals("integer")) {
            return new MIntegerProp(s);
        }
        if (type.equals("double")) {
            return new MDoubleProp(s);
        }
        if (type.equals("Molecule")) {
            return new MMoleculeProp(s);
        }
        if (type.equals("MDocument")) {
            // Parses s as an MRV document and returns that document's property.
            return MDocument.parseMRV(s).getMProp();
        }
        if (type.equals("MHCoords3D")) {
            return new MHCoords3DProp(s);
        }
        if (type.equals("object")) {
            return new MObjectProp(s);
        }

        // Example: "Foo" resolves to beldetia.marvin.modules.mprop.Foo, while "a.b.Foo" is used as
        // given.
        String className;
        if (type.indexOf('.') < 0) {
            className = "beldetia.marvin.modules.mprop." + type;
        } else {
            className = type;
        }
        Class cls;
        Constructor cons = null;
        int paramCount = 0;
        try {
            // The class is loaded without initializing it, and asSubclass rejects a non-MProp
            // class with ClassCastException before any of its static code runs; that failure and a
            // missing constructor are both reported below as "Invalid property class".
            cls = Class.forName(className, false,
                MPropFactory.class.getClassLoader()).asSubclass(MProp.class);
            // The constructor that takes a progress monitor is preferred; only when it is absent
            // is the single-String constructor looked up, and paramCount records which one to
            // invoke.
            try {
                cons = cls.getConstructor(new Class[]{
                    String.class, MProgressMonitor.class});
                paramCount = 2;
            } catch (NoSuchMethodException e) {
                cons = cls.getConstructor(new Class[]{
                    String.class});
                paramCount = 1;
            }
        } catch (Exception e) {
            throw new MolFormatException(
                "Invalid property class " + className, e);
        }

        try {
            return paramCount == 2 ?
                (MProp)cons.newInstance(new Object[]{ s, pm }) :
                (MProp)cons.newInstance(new Object[]{ s });
        } catch (InstantiationException ie) {
            throw new MolFormatException(
                "Cannot create " + className + ": " + ie.getMessage(), ie);
        } catch (IllegalAccessException iae) {
            throw new MolFormatException(
                "Cannot create " + className + ": " + iae.getMessage(), iae);
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own exception, so a MolFormatException thrown by the
            // property class reaches the caller unchanged, while other causes are wrapped.
            Throwable inner = e.getTargetException();
            if (inner instanceof MolFormatException) {
                throw (MolFormatException)inner;
            }
            throw new MolFormatException(inner);
        }

    }


    /**
     * pl and pv are passed unchanged to the array constructors; the built-in names are "integer",
     * "double" and "byte".
     */
    public static MProp createArray(String type, String s,
                                    int pl, int pv) throws MolFormatException {
        if (type.equals("integer")) {
            return new MIntegerArrayProp(s, pl, pv);
        }
        if (type.equals("double")) {
            return new MDoubleArrayProp(s, pl, pv);
        }
        if (type.equals("byte")) {
            return new MByteArrayProp(s, pl, pv);
        }
        String className;
        if (type.indexOf('.') < 0) {
            className = "beldetia.marvin.modules.mprop." + type;
        } else {
            className = type;
        }
        Class cls;
        Constructor cons;
        try {
            cls = Class.forName(className, false,
                MPropFactory.class.getClassLoader()).asSubclass(MProp.class);
            // Array property classes need a (String, int, int) constructor, with no fallback
            // constructor as in createScalar.
            cons = cls.getConstructor(new Class[]{
                String.class, Integer.TYPE, Integer.TYPE});
        } catch (Exception e) {
            throw new MolFormatException(
                "Invalid property class " + className, e);
        }

        try {
            return (MProp)cons.newInstance(new Object[]{
                s, new Integer(pl), new Integer(pv)});
        } catch (InstantiationException ie) {
            throw new MolFormatException(
                "Cannot create " + className + ": " + ie.getMessage(), ie);
        } catch (IllegalAccessException iae) {
            throw new MolFormatException(
                "Cannot create " + className + ": " + iae.getMessage(), iae);
        } catch (InvocationTargetException e) {
            Throwable inner = e.getTargetException();
            if (inner instanceof MolFormatException) {
                throw (MolFormatException)inner;
            } else {
                throw new MolFormatException(inner);
            }
        }
    }


    /**
     * The order of checks matters: an existing MProp is returned as is, exact wrapper types come
     * next, and anything unmatched, such as Long or Float, goes to MObjectProp, which throws
     * NullPointerException for null.
     */
    public static MProp getMProp(Object o) {
        if (o instanceof MProp) {
            return (MProp)o;
        } else if (o instanceof String) {
            return new MStringProp((String)o);
        } else if (o instanceof Boolean) {
            return new MBooleanProp(((Boolean)o).booleanValue());
        } else if (o instanceof Integer) {
            return new MIntegerProp(((Integer)o).intValue());
        } else if (o instanceof Double) {
            return new MDoubleProp(((Double)o).doubleValue());
        } else if (o instanceof Molecule) {
            return new MMoleculeProp((Molecule)o);
        } else if (o instanceof int[]) {
            return new MIntegerArrayProp((int[])o);
        } else if (o instanceof double[]) {
            return new MDoubleArrayProp((double[])o);
        } else if (o instanceof byte[]) {
            return new MByteArrayProp((byte[])o);
        } else if (o instanceof Map) {
            Object key = null;
            Object value = null;
            Map map = (Map)o;
            Iterator it = map.keySet().iterator();
            if (it.hasNext()) {
                key = it.next();
            }
            it = map.values().iterator();
            if (it.hasNext()) {
                value = it.next();
            }
            if (key != null && value != null && key instanceof Integer &&
                value instanceof DPoint3[]) {
                return new MHCoords3DProp(map, 0L);
            }
        }
        return new MObjectProp(o);
    }
    
    
    /**
     * An XSD type missing from the map falls back to a string property instead of failing.
     */
    public static MProp createScalarXSD(String type, String s)
            throws MolFormatException {
        String type2 = XSD_TYPE_MAP.getProperty(type);
        return type2 != null ? createScalar(type2, s) : new MStringProp(s);
    }

    
    public static MProp createArrayXSD(String type, String s,
                                       int pl, int pv) throws MolFormatException {
        // Unlike createScalarXSD, there is no string fallback here; the mapped name goes straight
        // to createArray.
        return createArray(XSD_TYPE_MAP.getProperty(type), s, pl, pv);
    }
}
