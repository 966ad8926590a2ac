package beldetia.marvin.sketch.swing.modules.attachdatadialog;

import beldetia.marvin.sketch.swing.DialogFactory;
import beldetia.marvin.sketch.swing.SketchPanel;

import javax.swing.JDialog;

/**
 * Makes the attach data dialog of a sketcher (loaded by the sketcher by its class name).
 */
public class AttachDataDialogFactoryImpl implements DialogFactory {

    private SketchPanel panel;

    /**
     * Must be called before createDialog or showDialog, since each new dialog takes the panel held
     * at that time.
     */
    public void setSketchPanel(SketchPanel panel) {
        this.panel = panel;
    }

    public JDialog createDialog() {
        return new AttachDataDialogImpl(panel);
    }

    /**
     * Every call builds and opens a new dialog.
     */
    public void showDialog() {
        ((AttachDataDialogImpl) createDialog()).open();
    }
}
