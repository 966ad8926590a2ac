/*
 * Extends the button binding for two-state buttons, keeping the button's selected state and the
 * action's selection equal in both directions. Selection changes on the action set the button, and
 * item state changes on the button are written back to the action. For toggle actions that are not
 * Swing-style, the button is instead forced back to the action's state. The weak item listener is
 * removed on release before the superclass drops the button.
 */
package beldetia.marvin.uif.controller.impl.binding;

import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.support.AbstractExtendedAction;
import beldetia.marvin.uif.model.DisplayProperties;
import beldetia.marvin.uif.util.listener.WeakItemListener;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;

import javax.swing.AbstractButton;
import javax.swing.Action;

class ToggleButtonBinding extends ButtonBinding {

    private ItemListener itemChangeListener;

    public ToggleButtonBinding(AbstractButton button, Action action,
            ActionProperties properties, DisplayProperties displayProperties,
            Configurer configurer) {
        this(button, action, properties, displayProperties, configurer, null);
    }

    public ToggleButtonBinding(AbstractButton button, Action action,
            ActionProperties properties, DisplayProperties displayProperties,
            Configurer configurer, ConfigurationContext context) {
        super(button, action, properties, displayProperties, configurer,
                context);
        // Runs after the superclass constructor has set the action and button, which the selection
        // sync reads.
        init();
    }

    private void init() {
        updateButtonSelection();
        itemChangeListener = new ItemChangeHandler(this, getButton());
        getButton().addItemListener(itemChangeListener);
    }

    public void release() {
        // The button check covers a release that has already run, when the superclass has nulled
        // the button.
        if (itemChangeListener != null && getButton() != null) {
            getButton().removeItemListener(itemChangeListener);
            itemChangeListener = null;
        }

        // The superclass release comes last, because it nulls the button that the item listener
        // removal needs.
        super.release();
    }

    protected void actionPropertyChanged(PropertyChangeEvent event) {
        // The selection key comes from the action, and a change to it only syncs selection without
        // a full reconfigure.
        if (AbstractExtendedAction.getSelectionKey(getAction()).equals(
                event.getPropertyName())) {
            updateButtonSelection();
        } else {
            super.actionPropertyChanged(event);
        }
    }

    protected void reconfigureButton() {
        super.reconfigureButton();
        // Every reconfigure also re-syncs selection, so the button's state matches the action
        // after any property change.
        updateButtonSelection();
    }

    private void updateButtonSelection() {
        boolean selected = AbstractExtendedAction.isSelected(getAction());

        // Setting only on a difference means the item event the button fires finds both sides
        // equal, so no write back loop follows.
        if (selected != getButton().isSelected()) {
            getButton().setSelected(selected);
        }
    }

    private void updateActionSelection() {
        // For custom toggle actions the action owns the selection, so a user click is undone by
        // copying the action's state back to the button.
        if (AbstractExtendedAction.isToggleAction(getAction())
                && !AbstractExtendedAction.isSwingStyleToggleAction(getAction())) {
            // Item state change should not affect custom toggle actions.
            updateButtonSelection();
            return;
        }

        // The action is written only when the states differ, which avoids redundant selection
        // property events.
        if (getButton().isSelected() != AbstractExtendedAction
                .isSelected(getAction())) {
            AbstractExtendedAction.setSelected(getAction(), getButton()
                    .isSelected());
        }
    }

    private static class ItemChangeHandler extends WeakItemListener {
        private static final long serialVersionUID = -6833491124336885257L;

        public ItemChangeHandler(ToggleButtonBinding binding, Object source) {
            super(binding, source);
        }

        protected void itemStateChanged(Object binding, Object source,
                ItemEvent event) {
            ((ToggleButtonBinding) binding).updateActionSelection();
        }

    }
}
