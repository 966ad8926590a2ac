package beldetia.struc;

import beldetia.struc.prop.MBooleanProp;
import beldetia.struc.prop.MDoubleArrayProp;
import beldetia.struc.prop.MDoubleProp;
import beldetia.struc.prop.MIntegerArrayProp;
import beldetia.struc.prop.MIntegerProp;
import beldetia.struc.prop.MMoleculeProp;
import beldetia.struc.prop.MStringProp;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named properties of a molecule or document, kept in insertion order.
 * A name is hierarchic when it holds dots ("a.b.c").
 */
public class MPropertyContainer implements Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    /**
     * Insertion order drives getKeys, getKey, getPropArray and toString. Putting an existing name
     * again keeps its first position.
     */
    private LinkedHashMap<String, MProp> props = new LinkedHashMap<String, MProp>();

    /**
     * Creates an empty container.
     */
    public MPropertyContainer() {
    }

    /**
     * Gets the number of properties.
     * @return the count
     */
    public int size() {
        return props.size();
    }

    /**
     * Gets the property with the given name.
     * @param key the name
     * @return the property or null
     */
    public MProp get(String key) {
        return props.get(key);
    }

    /**
     * Gets the value object of the property with the given name.
     * @param key the name
     * @return the value or null
     */
    public Object getObject(String key) {
        MProp p = props.get(key);
        return p != null ? p.getPropValue() : null;
    }

    /**
     * Gets the text form of a property.
     * @param key the name
     * @return the text, or null if there is no such property
     */
    public String getString(String key) {
        MProp p = props.get(key);
        return p != null ? p.convertToString() : null;
    }

    /**
     * Sets a property; a null value removes it.
     * @param key the name
     * @param p the property
     */
    public void set(String key, MProp p) {
        if (p == null) {
            props.remove(key);
        } else {
            // Replacing an existing name keeps its place in the order.
            props.put(key, p);
        }
    }

    /**
     * Sets a property from a plain value: strings, numbers, booleans,
     * int and double arrays and molecules get their own kinds, other objects
     * are kept as they are, a null value removes the property.
     * @param key the name
     * @param o the value
     */
    public void setObject(String key, Object o) {
        set(key, createProp(o));
    }

    /**
     * Wraps a plain value in a property.
     * @param o the value
     * @return the property, or null for a null value
     */
    public static MProp createProp(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof MProp) {
            // An MProp is stored as given, not copied.
            return (MProp) o;
        } else if (o instanceof String) {
            return new MStringProp((String) o);
        } else if (o instanceof Boolean) {
            return new MBooleanProp(((Boolean) o).booleanValue());
        } else if (o instanceof Integer || o instanceof Short || o instanceof Byte) {
            return new MIntegerProp(((Number) o).intValue());
        } else if (o instanceof Number) {
            return new MDoubleProp(((Number) o).doubleValue());
        } else if (o instanceof int[]) {
            return new MIntegerArrayProp((int[]) o);
        } else if (o instanceof double[]) {
            return new MDoubleArrayProp((double[]) o);
        } else if (o instanceof Molecule) {
            return new MMoleculeProp((Molecule) o);
        }
        // Any other object is wrapped as it is.
        return new beldetia.struc.prop.MObjectProp(o);
    }

    /**
     * Removes a property.
     * @param key the name
     * @return the removed property or null
     */
    public MProp remove(String key) {
        return props.remove(key);
    }

    /**
     * Replaces a property object by another under the same name.
     * @param oldp the property to replace
     * @param newp the new property
     */
    public void replace(MProp oldp, MProp newp) {
        // Matches by identity and replaces every name holding oldp, in place, so order is kept.
        // Nothing happens if oldp is absent.
        for (Map.Entry<String, MProp> e : props.entrySet()) {
            if (e.getValue() == oldp) {
                e.setValue(newp);
            }
        }
    }

    /**
     * Checks whether a property is present.
     * @param key the name
     * @return true if there is a property with that name
     */
    public boolean contains(String key) {
        return props.containsKey(key);
    }

    /**
     * Gets the property names in insertion order.
     * @return the names
     */
    public String[] getKeys() {
        return props.keySet().toArray(new String[props.size()]);
    }

    /**
     * Gets the name of a property.
     * @param i the index in insertion order
     * @return the name
     */
    public String getKey(int i) {
        // Builds the whole key array on each call, so looping over all indexes costs O(n²). An
        // index out of range throws ArrayIndexOutOfBoundsException.
        return getKeys()[i];
    }

    /**
     * Sets a text property; null removes it.
     * @param key the name
     * @param value the text
     */
    public void setString(String key, String value) {
        set(key, value != null ? new MStringProp(value) : null);
    }

    /**
     * Checks whether a property can be stored: it has a value, and a molecule
     * value is not a molecule holding this container.
     * @param p the property
     * @return true if valid
     */
    public boolean isValid(MProp p) {
        if (p == null || p.getPropValue() == null) {
            return false;
        }
        Object v = p.getPropValue();
        // Rejects a molecule value whose own container is this one, which would make the container
        // hold itself.
        return !(v instanceof Molecule) || ((Molecule) v).properties() != this;
    }

    /**
     * Gets the property values in the order of the names.
     * @return the properties
     */
    public MProp[] getPropArray() {
        return props.values().toArray(new MProp[props.size()]);
    }

    /**
     * Checks whether any name is hierarchic (holds a dot).
     * @return true if there is a hierarchic name
     */
    public boolean isHierarchic() {
        for (String k : props.keySet()) {
            if (k.indexOf('.') >= 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Flattens hierarchic names: each name is replaced by its last part,
     * unless another property already holds that name.
     */
    public void flatten() {
        LinkedHashMap<String, MProp> np = new LinkedHashMap<String, MProp>();
        for (Map.Entry<String, MProp> e : props.entrySet()) {
            String k = e.getKey();
            // With no dot, lastIndexOf gives -1 and the whole name is kept. Example: "a.b.c" gives
            // "c".
            String shortk = k.substring(k.lastIndexOf('.') + 1);
            // The full name is kept if an earlier entry already took the short name, or if a
            // different original name equals it. Example: {"a.c", "b.c"} becomes {"c", "b.c"};
            // {"x.c", "c"} stays unchanged.
            if (np.containsKey(shortk) || (!shortk.equals(k) && props.containsKey(shortk))) {
                np.put(k, e.getValue());
            } else {
                np.put(shortk, e.getValue());
            }
        }
        // The new map is swapped in only after the loop, so the loop reads the unchanged names,
        // and the order of the entries is kept.
        props = np;
    }

    /**
     * Removes all properties.
     */
    public void clear() {
        props.clear();
    }

    /**
     * Copies all properties (cloned) of another container into this one.
     * @param c the source
     */
    public void addAll(MPropertyContainer c) {
        for (Map.Entry<String, MProp> e : c.props.entrySet()) {
            // Each value is cloned, so the two containers share no property objects. Names already
            // present are overwritten in place.
            props.put(e.getKey(), e.getValue().cloneProp());
        }
    }

    /**
     * Creates a deep copy.
     * @return the copy
     */
    public Object clone() {
        // Copies the map and clones every property through addAll.
        MPropertyContainer c = new MPropertyContainer();
        c.addAll(this);
        return c;
    }

    /**
     * Returns the names and values as text.
     * @return the text
     */
    public String toString() {
        ArrayList<String> l = new ArrayList<String>();
        for (Map.Entry<String, MProp> e : props.entrySet()) {
            // Each value is written with MProp.toString, that is, its convertToString text.
            l.add(e.getKey() + "=" + e.getValue());
        }
        return l.toString();
    }
}
