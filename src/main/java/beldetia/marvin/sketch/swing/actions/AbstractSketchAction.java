package beldetia.marvin.sketch.swing.actions;

import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.AbstractAction;

/**
 * An action of the sketcher's menus and tool bars, working on a sketcher panel. Actions made
 * by the menu configuration get their panel from the {@link SketchPanelSetter}.
 */
public abstract class AbstractSketchAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    /**
     * Null until set for actions made by the menu configuration. SketchPanelSetter sets it only
     * while it is still null.
     */
    private SketchPanel panel;

    /**
     * Creates an action whose panel is set later.
     */
    public AbstractSketchAction() {
    }

    /**
     * Creates an action of a panel.
     * @param panel the sketcher panel
     */
    public AbstractSketchAction(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Gets the panel of the action.
     * @return the sketcher panel
     */
    public SketchPanel getPanel() {
        return panel;
    }

    /**
     * Sets the panel of the action.
     * @param panel the sketcher panel
     */
    public void setPanel(SketchPanel panel) {
        this.panel = panel;
    }
}
