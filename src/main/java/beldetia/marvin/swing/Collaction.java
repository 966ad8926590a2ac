package beldetia.marvin.swing;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

/**
 * A collection of actions and toggle button action groups that belong together (e.g. the display
 * options of a panel), whose key strokes are bound to a component at once.
 */
public class Collaction {

    private final List<MAction> actions = new ArrayList<MAction>();
    private final List<ToggleButtonActionGroup> groups = new ArrayList<ToggleButtonActionGroup>();

    /**
     * Adds an action.
     * @param action the action
     */
    public void add(MAction action) {
        actions.add(action);
    }

    /**
     * Adds a group of toggle button actions.
     * @param group the group
     */
    public void add(ToggleButtonActionGroup group) {
        groups.add(group);
    }

    /**
     * Binds the accelerators of the actions and groups to a component: they work while the focus
     * is in the component.
     * @param component the component
     */
    public void initAccelerators(JComponent component) {
        // With this condition the keys work while the focus is anywhere inside the component, not
        // only on it.
        int cond = JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT;
        for (MAction a : actions) {
            KeyStroke ks = (KeyStroke) a.getValue(Action.ACCELERATOR_KEY);
            // Actions without an accelerator get no binding.
            if (ks != null) {
                // The action command links the input map to the action map, so two actions with
                // the same command replace each other's binding.
                component.getInputMap(cond).put(ks, a.getActionCommand());
                component.getActionMap().put(a.getActionCommand(), a);
            }
        }
        for (ToggleButtonActionGroup g : groups) {
            // Groups bind their own keys under the same condition.
            g.initInputMap(component, cond);
        }
    }

    /**
     * Detaches the hidden menu items of the groups from their actions.
     */
    public void cleanupActionGroups() {
        for (ToggleButtonActionGroup g : groups) {
            g.cleanup();
        }
    }
}
