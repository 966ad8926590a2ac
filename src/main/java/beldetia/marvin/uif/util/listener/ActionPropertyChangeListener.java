package beldetia.marvin.uif.util.listener;

import java.beans.PropertyChangeEvent;

import javax.swing.Action;

/**
 * A weak listener of the properties of an action.
 */
public abstract class ActionPropertyChangeListener extends WeakPropertyChangeListener {

    private static final long serialVersionUID = 1L;

    /**
     * Creates a listener; the caller registers it on the action.
     *
     * @param target the object the events are meant for
     * @param action the action listened to
     */
    public ActionPropertyChangeListener(Object target, Action action) {
        super(target, action);
    }

    /**
     * Final, so subclasses get events only through actionPropertyChanged, with the source already
     * typed as an Action.
     */
    @Override
    protected final void propertyChanged(Object target, Object source, PropertyChangeEvent event) {
        // The constructor passes the action up as the source, so the source this casts to Action
        // is that action.
        actionPropertyChanged(target, (Action) source, event);
    }

    /**
     * Handles a property change of the action for a live target.
     *
     * @param target the target
     * @param action the action
     * @param event the event
     */
    protected abstract void actionPropertyChanged(Object target, Action action,
            PropertyChangeEvent event);
}
