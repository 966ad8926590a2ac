package beldetia.marvin.uif.module;

import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.support.RegistryXML;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.uif.util.bean.Model;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The GUI configurations (registries) of a window, one of which is active.
 * A registry added as a default keeps a copy of its first state, so it can be
 * reset but not removed; the others can be removed. A change of the active
 * registry fires an "active" property change. The action definitions, if
 * any, are registered by the {@link GUIModule} the configuration is set on.
 */
public class ModuleConfiguration extends Model {

    private static final long serialVersionUID = 1L;

    /** The name of the active registry property. */
    public static final String PROPERTY_ACTIVE = "active";

    /**
     * Prefix for new IDs of imported registries whose ID is missing or in use.
     */
    private static final String IMPORTED_PREFIX = "custom-";

    /**
     * Insertion order is kept, which getRegistryIDs returns.
     */
    private final Map<String, GUIRegistry> registries = new LinkedHashMap<String, GUIRegistry>();
    /**
     * Holds clones, so edits to a live registry never reach its reset copy.
     */
    private final Map<String, GUIRegistry> defaults = new HashMap<String, GUIRegistry>();
    private String active;
    private ActionSet actionSet;

    /**
     * Returns the action definitions.
     *
     * @return the definitions or {@code null}
     */
    public ActionSet getActionSet() {
        return actionSet;
    }

    /**
     * Sets the action definitions.
     *
     * @param actionSet the definitions
     */
    protected void setActionSet(ActionSet actionSet) {
        this.actionSet = actionSet;
    }

    /**
     * Returns the IDs of the registries in the order they were added.
     *
     * @return the IDs
     */
    public String[] getRegistryIDs() {
        return registries.keySet().toArray(new String[registries.size()]);
    }

    /**
     * Returns a registry.
     *
     * @param id the registry ID
     * @return the registry or {@code null}
     */
    public GUIRegistry getRegistry(String id) {
        return registries.get(id);
    }

    /**
     * Adds a registry; the first one added becomes active.
     *
     * @param registry the registry
     * @param isDefault {@code true} to keep a copy to reset it to
     */
    public void addRegistry(GUIRegistry registry, boolean isDefault) {
        // A registry with an ID already present replaces that one and keeps its position. The
        // default copy records the state at this moment.
        registries.put(registry.getID(), registry);
        if (isDefault) {
            defaults.put(registry.getID(), registry.clone());
        }
        // Also after the active registry was removed, the next one added becomes active.
        if (active == null) {
            setActive(registry.getID());
        }
    }

    /**
     * Returns the first state of a default registry.
     *
     * @param id the registry ID
     * @return the default state, or {@code null} if the registry was not
     *     added as a default
     */
    public GUIRegistry getRegistryDefaults(String id) {
        return defaults.get(id);
    }

    /**
     * Removes a registry; removing the active one leaves none active.
     *
     * @param id the registry ID
     */
    public void removeRegistry(String id) {
        // The copy in defaults stays, so resetRegistry can put the registry back. The ID must not
        // be null.
        registries.remove(id);
        if (id.equals(active)) {
            setActive(null);
        }
    }

    /**
     * Puts a default registry back into its first state.
     *
     * @param id the registry ID
     */
    public void resetRegistry(String id) {
        GUIRegistry original = defaults.get(id);
        if (original == null) {
            return;
        }
        // A fresh clone each time, so the stored default stays untouched and can be reset again.
        registries.put(id, original.clone());
        if (id.equals(active)) {
            // The active ID stays the same, so the old value is null; with equal old and new
            // values the event could be taken as no change.
            firePropertyChange(PROPERTY_ACTIVE, null, id);
        }
    }

    /**
     * Returns the ID of the active registry.
     *
     * @return the ID or {@code null}
     */
    public String getActive() {
        return active;
    }

    /**
     * Returns the active registry.
     *
     * @return the registry or {@code null}
     */
    public GUIRegistry getActiveRegistry() {
        return active != null ? registries.get(active) : null;
    }

    /**
     * Makes a registry the active one.
     *
     * @param id the registry ID, {@code null} for none
     */
    public void setActive(String id) {
        // An unknown ID is rejected before any state changes; null is allowed.
        if (id != null && !registries.containsKey(id)) {
            throw new IllegalArgumentException("No GUI registry " + id);
        }
        String old = active;
        active = id;
        firePropertyChange(PROPERTY_ACTIVE, old, id);
    }

    /**
     * Writes a registry to a stream, which is closed afterwards.
     *
     * @param out the stream
     * @param id the registry ID
     * @param serialized {@code true} for Java serialization, {@code false} for XML
     * @throws IOException if writing fails
     */
    public void exportConfiguration(OutputStream out, String id, boolean serialized)
            throws IOException {
        try {
            GUIRegistry registry = registries.get(id);
            if (serialized) {
                ObjectOutputStream oout = new ObjectOutputStream(out);
                oout.writeObject(registry);
                // ObjectOutputStream buffers, so it is flushed before the underlying stream is
                // closed.
                oout.flush();
            } else {
                RegistryXML.write(registry, out);
            }
        } finally {
            // Closed whether writing succeeds or fails.
            Utils.close(out);
        }
    }

    /**
     * Reads a registry from a stream, which is closed afterwards, and adds it.
     * A registry whose ID is in use gets a new ID.
     *
     * @param in the stream
     * @param serialized {@code true} for Java serialization, {@code false} for XML
     * @return the ID of the added registry, or {@code null} if the stream holds
     *     no registry
     * @throws IOException if reading fails
     */
    public String importConfiguration(InputStream in, boolean serialized) throws IOException {
        GUIRegistry registry;
        try {
            if (serialized) {
                Object o = new ObjectInputStream(in) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc)
                            throws IOException, ClassNotFoundException {
                        // Array markers are stripped first: "[Ljava.lang.String;" becomes
                        // "java.lang.String;" and "[I" becomes "I". One-character names pass; any
                        // other name outside java., javax. and beldetia.marvin. fails with
                        // InvalidClassException, an IOException thrown to the caller.
                        String name = desc.getName().replaceFirst("^\\[+L?", "");
                        if (name.length() > 1 && !name.startsWith("java.")
                                && !name.startsWith("javax.") && !name.startsWith("beldetia.marvin.")) {
                            throw new InvalidClassException(desc.getName(), "Class not allowed in a configuration");
                        }
                        return super.resolveClass(desc);
                    }
                }.readObject();
                // An object of another type counts as no registry.
                registry = o instanceof GUIRegistry ? (GUIRegistry) o : null;
            } else {
                registry = RegistryXML.read(in);
            }
        } catch (ClassNotFoundException e) {
            // A missing class also counts as no registry, so the caller gets null rather than an
            // exception.
            registry = null;
        } finally {
            // Closed whether reading succeeds or fails.
            Utils.close(in);
        }
        if (registry == null) {
            return null;
        }
        // A null or clashing ID gets a new "custom-" ID, so an import never replaces an existing
        // registry.
        if (registry.getID() == null || registries.containsKey(registry.getID())) {
            registry.setID(Utils.createUniqueID(IMPORTED_PREFIX, Arrays.asList(getRegistryIDs())));
        }
        // Added without a default copy, so it can be removed but not reset. It becomes active only
        // if none is active.
        addRegistry(registry, false);
        return registry.getID();
    }
}
