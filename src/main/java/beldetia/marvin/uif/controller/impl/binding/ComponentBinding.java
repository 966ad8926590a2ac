/*
 * Binds a plain Swing component to display properties. The help ID is stored once as a client
 * property, and the enabled state follows the context. When a context disables the component, its
 * own earlier enabled value is saved, and it is put back when a context enables it again. After
 * release, context updates are ignored.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.model.DisplayProperties;

import javax.swing.JComponent;

class ComponentBinding implements Binding {
    private static final String PREVIOUS_ENABLED_VALUE = "previousEnabledValue";

    private JComponent component;
    private DisplayProperties properties;

    ComponentBinding(final JComponent component,
            final DisplayProperties properties,
            final ConfigurationContext context) {
        super();
        this.component = component;
        this.properties = properties;

        component.putClientProperty("helpID", properties.getHelpID());

        setContext(context);
    }

    public void release() {
        this.component = null;
        this.properties = null;
    }

    protected final JComponent getComponent() {
        return component;
    }

    protected final DisplayProperties getPropeties() {
        return properties;
    }

    public void setContext(final ConfigurationContext context) {
        if (component == null) {
            return;
        }

        // Example: an enabled component under a disabling context saves true and is disabled; a
        // later enabling context restores true. A component already disabled saves nothing, so it
        // stays disabled afterwards.
        if (context.isEnabled() != component.isEnabled()) {
            if (context.isEnabled()) {
                Boolean wasEnabled = (Boolean) component
                        .getClientProperty(PREVIOUS_ENABLED_VALUE);

                if (wasEnabled != null) {
                    component.setEnabled(wasEnabled);
                    component.putClientProperty(PREVIOUS_ENABLED_VALUE, null);
                }
            } else {
                component.putClientProperty(PREVIOUS_ENABLED_VALUE,
                        component.isEnabled());
                component.setEnabled(false);
            }
        }
    }
}
