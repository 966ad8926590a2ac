package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.JDialog;

/**
 * Makes the abbreviated groups dialog of a sketcher (loaded by the sketcher as a module).
 */
public class AbbrevGroupsDialogFactoryImpl implements DialogFactory {

    private SketchPanel panel;

    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Each call makes a new dialog. setSketchPanel must come first, or the dialog gets a null
     * panel.
     */
    public JDialog createDialog() {
        return new AbbrevGroupsDialogImpl(panel);
    }

    public void showDialog() {
        ((AbbrevGroupsDialogImpl) createDialog()).open();
    }
}
