package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;

import javax.swing.JComponent;

/**
 * Applies the properties of an action to a component in a configuration
 * context.
 */
public interface Configurer {

    /**
     * Configures a component.
     *
     * @param component the component
     * @param properties the action properties
     * @param context the context
     */
    void configure(JComponent component, ActionProperties properties,
            ConfigurationContext context);
}
