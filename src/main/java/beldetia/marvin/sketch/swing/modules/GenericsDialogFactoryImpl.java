package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.JDialog;

/**
 * Makes the generic atoms dialog of a sketcher (loaded by the sketcher as a module).
 */
public class GenericsDialogFactoryImpl implements DialogFactory {

    private SketchPanel panel;

    /**
     * Must be called before createDialog, which passes this panel on.
     */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public JDialog createDialog() {
        return new GenericsDialog(panel);
    }

    /**
     * Each call opens a new dialog.
     */
    public void showDialog() {
        ((GenericsDialog) createDialog()).open();
    }
}
