package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.support.LabelInfo;
import beldetia.marvin.uif.model.DisplayProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JComponent;

/**
 * Bindings of containers to their models.
 */
public final class Bindings {

    private Bindings() {
    }

    /**
     * Keeps the name and visibility of a container (e.g. a tool bar, whose
     * name is the title of its floating window) equal to display properties.
     *
     * @param component the container
     * @param properties the display properties
     * @param context the configuration context
     * @return the binding
     */
    public static Binding bindNameAndVisibility(JComponent component,
            DisplayProperties properties, ConfigurationContext context) {
        // The context is not used: name and visibility come from the properties alone.
        return new NameAndVisibilityBinding(component, properties);
    }

    /** Copies the display name and visibility on every change. */
    private static final class NameAndVisibilityBinding
            implements Binding, PropertyChangeListener {

        private JComponent component;
        private DisplayProperties properties;

        NameAndVisibilityBinding(JComponent component, DisplayProperties properties) {
            this.component = component;
            this.properties = properties;
            // With null properties no listener is added and the component is left unchanged;
            // update would fail on null.
            if (properties != null) {
                properties.addPropertyChangeListener(this);
                update();
            }
        }

        private void update() {
            // Only the name parsed from the display name is set on the component.
            component.setName(LabelInfo.parse(properties.getDisplayName()).getName());
            component.setVisible(properties.isVisible());
        }

        public void propertyChange(PropertyChangeEvent evt) {
            // After release the component is null, so a late change event is ignored.
            if (component != null) {
                update();
            }
        }

        public void setContext(ConfigurationContext context) {
            // name and visibility come from the model alone, not from the context
        }

        public void release() {
            if (properties != null) {
                // Both fields are dropped, so the binding keeps neither the component nor the
                // model alive.
                properties.removePropertyChangeListener(this);
            }
            component = null;
            properties = null;
        }
    }
}
