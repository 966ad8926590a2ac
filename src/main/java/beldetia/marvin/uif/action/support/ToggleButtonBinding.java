package beldetia.marvin.uif.action.support;

import beldetia.marvin.uif.util.listener.WeakItemListener;
import beldetia.marvin.uif.util.listener.WeakPropertyChangeListener;

import java.awt.event.ItemEvent;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Binds a button that is built outside the framework's controllers to a toggle
 * action: the button performs the action and shows its selection. A click
 * selects a Swing style toggle action; a custom toggle action keeps its own
 * selection and the button is set back to it.
 */
public final class ToggleButtonBinding {

    private ToggleButtonBinding() {
    }

    /**
     * Binds a button to an action.
     *
     * @param button the button
     * @param action the action
     */
    public static void bind(AbstractButton button, Action action) {
        // The action is set first, then the selection is taken from the action.
        button.setAction(action);
        // The selection is set before the item listener is added, so this first setSelected does
        // not reach ButtonHandler.
        button.setSelected(AbstractExtendedAction.isSelected(action));
        // ActionHandler takes the button first and ButtonHandler the action first. Each callback
        // receives them in that same order.
        action.addPropertyChangeListener(new ActionHandler(button, action));
        button.addItemListener(new ButtonHandler(action, button));
    }

    /** Shows the selection of the action on the button. */
    private static final class ActionHandler extends WeakPropertyChangeListener {

        private static final long serialVersionUID = 1L;

        ActionHandler(AbstractButton button, Action action) {
            super(button, action);
        }

        @Override
        protected void propertyChanged(Object button, Object action, PropertyChangeEvent e) {
            Action a = (Action) action;
            // Only the key the action uses for its selection is followed. Once the button is set,
            // ButtonHandler finds button and action in agreement and returns early.
            if (AbstractExtendedAction.getSelectionKey(a).equals(e.getPropertyName())) {
                boolean selected = AbstractExtendedAction.isSelected(a);
                if (((AbstractButton) button).isSelected() != selected) {
                    ((AbstractButton) button).setSelected(selected);
                }
            }
        }
    }

    /** Passes a click on to a Swing style action, or undoes it for a custom one. */
    private static final class ButtonHandler extends WeakItemListener {

        private static final long serialVersionUID = 1L;

        ButtonHandler(Action action, AbstractButton button) {
            super(action, button);
        }

        @Override
        protected void itemStateChanged(Object action, Object button, ItemEvent e) {
            Action a = (Action) action;
            AbstractButton b = (AbstractButton) button;
            boolean selected = AbstractExtendedAction.isSelected(a);
            // An agreeing state ends the round trip of updates between the two handlers.
            if (b.isSelected() == selected) {
                return;
            }
            // A Swing style action takes the button's state. For a custom action the click is
            // undone and the button shows the action's own selection again.
            if (AbstractExtendedAction.isSwingStyleToggleAction(a)) {
                AbstractExtendedAction.setSelected(a, b.isSelected());
            } else {
                b.setSelected(selected);
            }
        }
    }
}
