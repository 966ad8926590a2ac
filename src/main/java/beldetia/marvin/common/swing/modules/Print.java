package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.modules.print.Print2Device;
import beldetia.marvin.modules.print.Print2Pdf;
import beldetia.marvin.modules.print.PrintPreview;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.CancelPrintException;
import beldetia.marvin.util.PrintControl;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;
import beldetia.struc.MoleculeGraph;

import java.awt.Color;
import java.awt.Component;
import java.util.Properties;

import javax.swing.SwingUtilities;

/**
 * Prints the molecule of a sketch or of a viewer window. The molecule is put into a viewer panel
 * of one cell, drawn with the display settings of the caller, and printed by the viewer's
 * printing (<code>modules.print</code>): to a printer, into a PDF or in the print preview, as the
 * user chooses.
 * <p>
 * Requests (through {@link #callback(String, Object)}): "setAtomSize" and "setBondSpacing"
 * (numbers, in bond lengths), "setDispopts" (the display option bits), "setDocument" (the
 * document) or "setMol" (the molecule), then "print" (the component the dialogs belong to).
 */
public class Print implements CallbackIface {

    /**
     * Index 0, 1 and 2 choose Print2Device, Print2Pdf and PrintPreview, so the order must match
     * the choice in print.
     */
    private static final String[] DEVICES = {"Print", "Print to PDF", "Print Preview"};

    private final MolPanel panel;
    /**
     * -1 means not set. Only values above zero change the viewer panel.
     */
    private double atomSize = -1;
    private double bondSpacing = -1;
    /**
     * Null means no display options were given, and the viewer panel keeps its own.
     */
    private Integer dispopts;
    private Molecule mol;

    /**
     * @param panel the panel whose molecule is printed (its settings are the starting settings)
     */
    public Print(MolPanel panel) {
        this.panel = panel;
    }

    /**
     * Takes a setting or the molecule, or prints.
     * @param name the request
     * @param arg its argument
     * @return null
     */
    public Object callback(String name, Object arg) {
        if (name.equals("setAtomSize")) {
            atomSize = ((Number) arg).doubleValue();
        } else if (name.equals("setBondSpacing")) {
            bondSpacing = ((Number) arg).doubleValue();
        } else if (name.equals("setDispopts")) {
            // Any argument that is not an Integer throws a ClassCastException.
            dispopts = (Integer) arg;
        } else if (name.equals("setDocument")) {
            mol = ((MDocument) arg).getPrimaryMolecule();
        } else if (name.equals("setMol")) {
            // Anything but a Molecule clears the molecule, so a later "print" only warns.
            mol = arg instanceof Molecule ? (Molecule) arg : null;
        } else if (name.equals("print")) {
            print((Component) arg);
        }
        return null;
    }

    /**
     * Asks the device and prints the molecule on it.
     * @param parent the component the dialogs belong to
     */
    private void print(Component parent) {
        // A molecule that was never given, or one without atoms, is not printed.
        if (mol == null || mol.isEmpty()) {
            panel.getErrorDisplay().warning("There is no molecule to print.", null);
            return;
        }
        int det = MessagePanel.showOptionDialog(parent, "Print Device", "Print Device", DEVICES, DEVICES[0]);
        // A negative answer means no device was chosen.
        if (det < 0) {
            return;
        }
        final PrintControl pc = det == 0 ? new Print2Device() : det == 1 ? new Print2Pdf() : new PrintPreview();
        pc.setContent(createViewPanel());
        try {
            // Cancelling the settings ends printing without a message.
            pc.initSettings(0);
        } catch (CancelPrintException e) {
            return;
        }
        // the printer dialog is modal: off the event thread so that the window stays painted
        if (SwingUtilities.isEventDispatchThread()) {
            new Thread(pc::doPrint).start();
        } else {
            pc.doPrint();
        }
    }

    /**
     * Makes the viewer panel of one cell that holds the molecule, with the settings given (on a
     * copy of the caller's user settings, so that they are not stored).
     */
    ViewPanel createViewPanel() {
        // Every dimension but 3, including 0, is shown in 2D.
        int dim = mol.getDim() == 3 ? 3 : 2;
        // A copy of the settings, so that the print settings below never reach the caller's stored
        // ones.
        ViewPanel vp = new ViewPanel(null, dim, new UserSettings(panel.getUserSettings()));
        Properties props = new Properties();
        props.put("rows", "1");
        props.put("cols", "1");
        props.put("editable", "0");
        props.put("importEnabled", "false");
        vp.setProperties(props);
        vp.setMolbg(Color.white);
        if (dispopts != null) {
            vp.setDispopts(dispopts.intValue(), false, false);
        }
        if (bondSpacing > 0) {
            vp.setBondSpacing(bondSpacing);
        }
        if (atomSize > 0) {
            vp.getUserSettings().setAtomSize(atomSize);
        }
        // The molecule is set only after every setting is in place.
        vp.setM(0, mol);
        vp.setSelectedCellIndex(0);
        return vp;
    }
}
