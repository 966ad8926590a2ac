package beldetia.marvin.sketch.swing;

import javax.swing.JDialog;

/**
 * Makes a dialog of the sketcher (the periodic system, the abbreviated groups, attaching data,
 * ...); the factories are loaded by name as modules.
 */
public interface DialogFactory {

    /**
     * Sets the panel the dialogs belong to.
     * @param panel the sketcher panel
     */
    void setSketchPanel(SketchPanel panel);

    /**
     * Creates the dialog.
     * @return the dialog
     */
    JDialog createDialog();

    /**
     * Creates and shows the dialog.
     */
    void showDialog();
}
