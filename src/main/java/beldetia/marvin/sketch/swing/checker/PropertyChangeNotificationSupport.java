package beldetia.marvin.sketch.swing.checker;

import java.beans.PropertyChangeSupport;

/**
 * An object that reports the changes of its properties to listeners.
 */
public interface PropertyChangeNotificationSupport {
    /**
     * Gets the property change support that listeners are registered with.
     * @return the property change support
     */
    PropertyChangeSupport getPropertyChangeSupport();
}
