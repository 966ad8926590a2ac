package beldetia.marvin.view.swing;

import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonAction;
import beldetia.marvin.view.swing.action.DragToSpinAction;
import beldetia.marvin.view.swing.action.MsketchAction;
import beldetia.marvin.view.swing.action.PrintAllAction;
import beldetia.marvin.view.swing.action.PrintCellAction;
import beldetia.marvin.view.swing.action.PrintVisibleAction;
import beldetia.marvin.view.swing.action.QuantSpinAction;
import beldetia.marvin.view.swing.action.RewindAction;
import beldetia.marvin.view.swing.action.SaveAllAction;
import beldetia.marvin.view.swing.action.SaveSelectedAction;
import beldetia.marvin.view.swing.action.StartrotAction;

import java.util.ResourceBundle;

/**
 * The actions of the viewer alone: animation, editing a cell in the sketcher, printing and
 * saving, each running the matching method of its view panel.
 */
public class ViewActions {

    /** The labels of the viewer actions. */
    public static final ResourceBundle RESOURCES =
            BasicActions.getResourceBundle(ViewActions.class.getName());

    /**
     * One action per field, all made in the constructor and final, so each getter returns the same
     * object for the life of this instance.
     */
    private final MAction animPlay;
    private final MAction animRewind;
    private final MAction animQuantSpin;
    /**
     * Typed as ToggleButtonAction, not MAction, because getDragToSpin hands out the toggle type.
     */
    private final ToggleButtonAction dragToSpin;
    private final MAction editStructure;
    private final MAction printAll;
    private final MAction printVisible;
    private final MAction printCell;
    private final MAction saveAll;
    private final MAction saveSelected;

    /**
     * Creates the actions of a view panel.
     * @param viewPanel the panel they act on
     */
    public ViewActions(ViewPanel viewPanel) {
        // All ten actions share the one label bundle and act on the same panel; a different panel
        // needs its own ViewActions.
        animPlay = new StartrotAction(RESOURCES, viewPanel);
        animRewind = new RewindAction(RESOURCES, viewPanel);
        animQuantSpin = new QuantSpinAction(RESOURCES, viewPanel);
        dragToSpin = new DragToSpinAction(RESOURCES, viewPanel);
        editStructure = new MsketchAction(RESOURCES, viewPanel);
        printAll = new PrintAllAction(RESOURCES, viewPanel);
        printVisible = new PrintVisibleAction(RESOURCES, viewPanel);
        printCell = new PrintCellAction(RESOURCES, viewPanel);
        saveAll = new SaveAllAction(RESOURCES, viewPanel);
        saveSelected = new SaveSelectedAction(RESOURCES, viewPanel);
    }

    /** @return the action starting or pausing the animation */
    public MAction getAnimPlay() {
        return animPlay;
    }

    /** @return the action rewinding the animation */
    public MAction getAnimRewind() {
        return animRewind;
    }

    /** @return the action turning the spinning molecule by a quantum */
    public MAction getAnimQuantSpin() {
        return animQuantSpin;
    }

    /** @return the action choosing whether dragging spins the molecule */
    public ToggleButtonAction getDragToSpin() {
        return dragToSpin;
    }

    /** @return the action editing the selected molecule in the sketcher */
    public MAction getEditStructure() {
        return editStructure;
    }

    /** @return the action printing all molecules */
    public MAction getPrintAll() {
        return printAll;
    }

    /** @return the action printing the visible molecules */
    public MAction getPrintVisible() {
        return printVisible;
    }

    /** @return the action printing the selected molecule */
    public MAction getPrintCell() {
        return printCell;
    }

    /** @return the action saving all molecules */
    public MAction getSaveAll() {
        return saveAll;
    }

    /** @return the action saving the selected molecules */
    public MAction getSaveSelected() {
        return saveSelected;
    }
}
