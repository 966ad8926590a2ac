package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.action.ActionProperties;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Action properties of a context that read through to a fallback face for
 * every value not set here; changes of the fallback are passed on for those
 * values.
 */
public class DelegatingProperties extends DefaultActionProperties {

    private final ActionProperties fallback;

    /**
     * Creates empty properties over a fallback.
     *
     * @param fallback the face read for unset values
     */
    public DelegatingProperties(ActionProperties fallback) {
        this.fallback = fallback;
        // The fallback keeps a reference to this object through the handler for as long as the
        // handler stays registered on it.
        fallback.addPropertyChangeListener(new FallbackHandler());
    }

    @Override
    public Object getValue(String key) {
        return hasLocalValue(key) ? super.getValue(key) : fallback.getValue(key);
    }

    /** Passes on the fallback's changes that are not hidden by a local value. */
    private class FallbackHandler implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent e) {
            // A null property name means any value may have changed, so it is always passed on. A
            // named change is dropped when a local value hides it, since the value seen here did
            // not change.
            if (e.getPropertyName() == null || !hasLocalValue(e.getPropertyName())) {
                firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
            }
        }
    }
}
