package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * An action that follows a property of its panel (such as the scale): whenever the property
 * changes, the action brings itself up to date (its enabled or selected state).
 */
public abstract class AbstractPropertyAction extends AbstractSketchAction implements PropertyChangeListener {
    private static final long serialVersionUID = 1L;

    private final String property;

    /**
     * Creates an action whose panel is set later.
     * @param property the property followed
     */
    public AbstractPropertyAction(String property) {
        this.property = property;
    }

    /**
     * Creates an action of a panel.
     * @param panel the sketcher panel
     * @param property the property followed
     */
    public AbstractPropertyAction(SketchPanel panel, String property) {
        super(panel);
        this.property = property;
        // Listens only to the named property, not to every change of the panel.
        panel.addPropertyChangeListener(property, this);
    }

    /**
     * Sets the panel: the action follows its property from now on.
     * @param panel the sketcher panel
     */
    public void setPanel(SketchPanel panel) {
        // The old panel is left first, so an action given a new panel doesn't follow two panels.
        if (getPanel() != null) {
            getPanel().removePropertyChangeListener(property, this);
        }
        super.setPanel(panel);
        panel.addPropertyChangeListener(property, this);
        // The state is brought up to date at once, because the new panel's property may already
        // differ and no change event would come for it.
        propertyChanged();
    }

    /**
     * The followed property changed.
     * @param e the change
     */
    public void propertyChange(PropertyChangeEvent e) {
        propertyChanged();
    }

    /**
     * Brings the action up to date with the property.
     */
    protected abstract void propertyChanged();
}
