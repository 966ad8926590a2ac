package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.uif.action.ActionProperties;
import beldetia.marvin.uif.action.PropertiesConfigurer;
import beldetia.marvin.uif.action.support.ActionAdapter;

import javax.swing.Action;

/**
 * Gives the sketcher's actions their panel when they are made: the actions of the menu
 * configuration are created by class name, with no panel, and their default face is configured
 * right after.
 */
public class SketchPanelSetter implements PropertiesConfigurer {

    private final SketchPanel panel;

    /**
     * Creates the setter of a panel.
     * @param panel the sketcher panel
     */
    public SketchPanelSetter(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Sets the panel (and, for the generic actions, their ID) of the action of a default face.
     */
    public void configure(String id, String context, ActionProperties face) {
        // Only default faces (no context) that wrap an action are handled. Other faces have no
        // action to give a panel.
        if (context != null || !(face instanceof ActionAdapter)) {
            return;
        }
        Action a = ((ActionAdapter) face).getAction();
        // The generic action takes its command from the face's ID, such as "undo" or "bond:2".
        if (a instanceof SketchPanelAction) {
            ((SketchPanelAction) a).setCommand(id);
        }
        // A panel that is already set is kept, so actions made for another panel aren't moved.
        if (a instanceof AbstractSketchAction && ((AbstractSketchAction) a).getPanel() == null) {
            ((AbstractSketchAction) a).setPanel(panel);
        }
    }
}
