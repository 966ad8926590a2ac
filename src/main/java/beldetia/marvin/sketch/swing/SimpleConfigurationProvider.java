/*
 * Reads GUI module configuration from resources that hold a serialized menu registry and action
 * set, and returns either both, wrapped in a SimpleModuleConfiguration, or the registry alone.
 * Both public methods go through read(), which prefers a ".ser" variant of the resource name.
 * read() then calls readImpl(), which finds the stream relative to a context class or through
 * Utils, deserializes it and casts it to the requested type. Every stream or format failure
 * reaches the caller as a ConfigurationException.
 */
package beldetia.marvin.sketch.swing;

import beldetia.marvin.uif.builder.SimpleModuleConfiguration;
import beldetia.marvin.uif.builder.impl.action.ActionSet;
import beldetia.marvin.uif.model.GUIRegistry;
import beldetia.marvin.uif.module.ConfigurationException;
import beldetia.marvin.uif.module.ConfigurationProvider;
import beldetia.marvin.uif.module.ModuleConfiguration;
import beldetia.marvin.uif.module.support.DefaultGUIRegistry;
import beldetia.marvin.uif.util.Utils;
import beldetia.marvin.util.Environment;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.net.MalformedURLException;

/**
 * Uses serialized descriptors to read configurations.
 */
public class SimpleConfigurationProvider extends ConfigurationProvider {

    @Override
    public ModuleConfiguration getConfiguration(Class<?> clazz,
                                                String menuResource, String actionResource) throws ConfigurationException {
        // The menu registry is read before the action set; if either read fails, the exception
        // propagates and no configuration is built.
        return new SimpleModuleConfiguration(
            read(clazz, DefaultGUIRegistry.class, menuResource),
            read(clazz, ActionSet.class, actionResource));
    }

    @Override
    public GUIRegistry getRegistry(Class<?> clazz, String menuResource) throws ConfigurationException {
        return read(clazz, DefaultGUIRegistry.class, menuResource);
    }

    /*
     * Tries to read the resource with the ".ser" suffix first; if it doesn't work,
     * tries the resource name as given.
     */
    private static <E> E read(Class<?> context, Class<E> clazz, String resource)
                                                   throws ConfigurationException {
        // Both callers in this class pass DefaultGUIRegistry or ActionSet, so only the suffix
        // decides here. For "SketchPanel.xml", "SketchPanel.xml.ser" is tried first, and any
        // failure of that attempt, whether the resource is missing or malformed, falls back to
        // "SketchPanel.xml".
        if (clazz != GUIRegistry.class && !resource.endsWith(".ser")) {
            try {
                return readImpl(context, clazz, resource + ".ser");
            } catch (ConfigurationException e) {
                // fall back to the resource name as given
            }
        }
        return readImpl(context, clazz, resource);
    }

    private static <E> E readImpl(Class<?> context, Class<E> clazz, String resource)
                                                   throws ConfigurationException {
        InputStream in = null;
        ObjectInputStream oin = null;

        try {
            in = getStream(context, resource);

            // A resource found by neither lookup in getStream is reported here, and read() relies
            // on this exception to fall back to the unsuffixed name.
            if (in == null) {
                throw new ConfigurationException("Missing resource: " + resource);
            }

            Utils.VersionedInputStream vis = new Utils.VersionedInputStream(in);
            oin = new ObjectInputStream(vis);
            Object o = null;

            // When the versioned stream reports a version other than -1, E is created through its
            // no-arg constructor and filled by readExternal, so it must be Externalizable and
            // instantiable. Otherwise ordinary Java deserialization reads the object.
            if (vis.getVersion() != -1) {
                o = clazz.newInstance();
                ((Externalizable) o).readExternal(oin);
            } else {
                o = oin.readObject();
            }

            // A ClassCastException from this cast, or from the Externalizable cast above, is
            // reported as an invalid resource.
            return clazz.cast(o);
        } catch (InstantiationException e) {
            throw new ConfigurationException(e);
        } catch (IllegalAccessException e) {
            throw new ConfigurationException(e);
        } catch (MalformedURLException e) {
            throw new ConfigurationException(e);
        } catch (IOException e) {
            throw new ConfigurationException(e);
        } catch (ClassNotFoundException e) {
            throw new ConfigurationException("Invalid resource", e);
        } catch (ClassCastException e) {
            throw new ConfigurationException("Invalid resource", e);
        } finally {
            // The object stream is closed before the raw stream it wraps; either may still be null
            // if setup failed early.
            Utils.close(oin);
            Utils.close(in);
        }
    }

    /*
     * First tries to load the resource relative to the context class, then
     * falls back to Utils.getInputStream().
     */
    private static InputStream getStream(Class<?> context, String resource) {
        // Returns null only when both the class-relative lookup and the Utils lookup find nothing.
        InputStream in = Environment.getResourceAsStream(context, resource);

        if (in == null) {
            in = Utils.getInputStream(resource);
        }

        return in;
    }
}
