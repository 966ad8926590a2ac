/*
 * Dialog with two tabs, one for formatting a molecule and one for the graphics of given MObjects,
 * driven through callback commands. setSketchPanel, setMolecule and setMObjects must come before
 * show, because init reads all three when it builds a new JDialog with a tab for each panel. OK
 * hides and disposes the dialog, applies both panels' changes, historizes the editor and repaints.
 * Cancel only hides the dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.struc.MObject;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

public class FormatDialog implements CallbackIface, ActionListener {
    private SketchPanel sketchPanel;
    private JDialog dialog = null;
    private Object molecule = null;
    private MObject[] mObjects = null;
    private static final String OK_COMMAND = "ok";
    private static final String CANCEL_COMMAND = "cancel";
    private FormatMoleculePanel moleculePanel;
    private MObjectPropertiesPanel mObjPropsPanel;
    /**
     * Loaded when the instance is created; supplies the dialog title and the tab names.
     */
    private ResourceBundle resources = ResourceBundle.getBundle("beldetia.marvin.sketch.swing.modules.FormatDialog");
    
    /**
     * Unknown commands are ignored, and the return value is null in every case.
     */
    public Object callback(String cmd, Object arg) {
        if(cmd.equals("setSketchPanel")) {
            setSketchPanel((SketchPanel)arg);
        } else if(cmd.equals("setMolecule")) {
            setMolecule(arg);
        } else if(cmd.equals("setMObjects")) {
            setMObjects((MObject[])arg);
        } else if(cmd.equals("show")) {
            show();
        }
        return null;
    }
    
    public void setMObjects(MObject[] mobjs) {
        // Keeps its own array, so later stores into the caller's array do not reach the graphics
        // panel.
        this.mObjects = mobjs.clone();
    }
    public void setMolecule(Object molecule) {
        this.molecule = molecule;
    }
    public void setSketchPanel(SketchPanel sketchPanel) {
        this.sketchPanel = sketchPanel;
    }

    /**
     * Each call builds a fresh dialog, so a dialog hidden by Cancel is not shown again.
     */
    public void show() {
        init();
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }
    
    /**
     * The dialog must exist before createContent runs, because both panels are constructed with
     * it.
     */
    private void init() {
        // The owner is the sketch panel's parent dialog or frame, depending on which kind of
        // window holds it.
        if(sketchPanel.isParentWindowDialog())
            dialog = new JDialog(sketchPanel.getParentDialog());
        else 
            dialog = new JDialog(sketchPanel.getParentFrame());

        dialog.setResizable(false);
        dialog.setTitle(resources.getString("FormatDialog"));
        dialog.getContentPane().setLayout(new BoxLayout(dialog.getContentPane(), BoxLayout.Y_AXIS));
        dialog.getContentPane().add(createContent());
        dialog.getContentPane().add(createOkCancelPanel());
    }

    public JComponent createContent() {
        JTabbedPane panel = new JTabbedPane();
        moleculePanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
        mObjPropsPanel = new MObjectPropertiesPanel(sketchPanel, mObjects, dialog);
        panel.add(resources.getString("Molecule"), moleculePanel);
        panel.add(resources.getString("Graphics"), mObjPropsPanel);
        return panel;
    }
    
    private JPanel createOkCancelPanel() {
        JPanel panel = new JPanel();
        panel.add(createButton(OK_COMMAND));
        panel.add(createButton(CANCEL_COMMAND));
        return panel;
    }
    /**
     * The label is looked up in MolPanel.GRESOURCES by command name. This object listens on the
     * action, and actionPerformed sorts clicks by action command.
     */
    public JButton createButton(String command) {
        DelegatingAction action = 
            new DelegatingAction(command, MolPanel.GRESOURCES.getString(command));
        action.addActionListener(this);
        return new JButton(action);
    }
    public void actionPerformed(ActionEvent ev) {
        if(OK_COMMAND.equals(ev.getActionCommand())) {
            apply();
        } else if(CANCEL_COMMAND.equals(ev.getActionCommand())) {
            cancel();
        }
    }
    private void cancel() {
        dialog.setVisible(false);
    }
    /**
     * The changes are applied after the dialog is disposed; historize then follows them, and
     * repaint shows the result.
     */
    private void apply() {
        dialog.setVisible(false);
        dialog.dispose();
        moleculePanel.applyChanges();
        mObjPropsPanel.performChanges();
        sketchPanel.getEditor().historize();
        sketchPanel.repaint();
    }
}
