package beldetia.marvin.uif.module;

import beldetia.marvin.uif.model.GUIRegistry;

/**
 * Reads the GUI configuration of a window from its resources.
 */
public abstract class ConfigurationProvider {

    /**
     * Reads the configuration of a window.
     *
     * @param clazz the class the resources are relative to
     * @param menuResource the resource of the menus and tool bars
     * @param actionResource the resource of the actions
     * @return the configuration
     * @throws ConfigurationException if a resource is missing or invalid
     */
    public abstract ModuleConfiguration getConfiguration(Class<?> clazz,
            String menuResource, String actionResource) throws ConfigurationException;

    /**
     * Reads the menus and tool bars of a resource.
     *
     * @param clazz the class the resource is relative to
     * @param menuResource the resource
     * @return the registry
     * @throws ConfigurationException if the resource is missing or invalid
     */
    public abstract GUIRegistry getRegistry(Class<?> clazz, String menuResource)
            throws ConfigurationException;
}
