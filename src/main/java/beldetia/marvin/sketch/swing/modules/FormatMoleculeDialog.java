/*
 * Dialog holding only the molecule formatting panel, driven by setSketchPanel, setMolecule and
 * show callbacks; both setters must come before show. init lays out the panel and an OK/Cancel row
 * in a GridBagLayout and returns focus to the sketch panel when the window closes. OK hides the
 * dialog, applies the panel's changes, calls ColorSetUtil.copyDefaultSetColor and historizes the
 * editor. Cancel only hides the dialog.
 */
package beldetia.marvin.sketch.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.DelegatingAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.util.ColorSetUtil;
import beldetia.marvin.util.SwingUtil;

import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

public class FormatMoleculeDialog implements CallbackIface, ActionListener {
    private SketchPanel sketchPanel;
    private Object molecule = null;
    private JDialog dialog = null;
    private static final String OK_COMMAND = "ok";
    private static final String CANCEL_COMMAND = "cancel";
    private FormatMoleculePanel moleculePanel;
    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle bundle = null;
        try {
            bundle = MolPanel.getResourceBundle(FormatMoleculePanel.class.getName());
        } catch(MissingResourceException ex) {
            System.err.println("FormatMoleculePanel.properties not found");
        }
        RESOURCES = bundle;
    }
    
    public Object callback(String cmd, Object arg) {
        if(cmd.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)arg;
        } else if(cmd.equals("setMolecule")) {
            molecule = arg;
        } else if(cmd.equals("show")) {
            show();
        }
        return null;
    }
    
    public void show() {
        init();
        dialog.pack();
        dialog.setLocationRelativeTo(sketchPanel);
        dialog.setVisible(true);
    }
    
    /**
     * Moves focus back to the sketch panel when the window is closed.
     */
    private class WindowHandler extends WindowAdapter {
        private final SketchPanel pane;
        
        public WindowHandler(final SketchPanel pane) {
            this.pane = pane;
        }
        public void windowClosing(WindowEvent window) {
            pane.requestFocus();
        }
    }
    
    private void init() {
        if(sketchPanel.isParentWindowDialog())
            dialog = new JDialog(sketchPanel.getParentDialog());
        else 
            dialog = new JDialog(sketchPanel.getParentFrame());
        dialog.addWindowListener(new WindowHandler(sketchPanel));
        dialog.setTitle(RESOURCES.getString("FormatMoleculeDialog"));
        Container contentPane = dialog.getContentPane();
        
        GridBagLayout layout = new GridBagLayout();
        contentPane.setLayout(layout);
        
        // One constraints object is reused for both rows. GridBagLayout.setConstraints stores a
        // copy, so later changes to c do not move the panel placed first.
        GridBagConstraints c = SwingUtil.createTopLeftConstraints();
        c.anchor = c.NORTHWEST;
        c.gridy = 0;
        c.gridx = 0;
        c.weighty = 0;
        moleculePanel = new FormatMoleculePanel(sketchPanel, molecule, dialog);
        // Container.add returns the component it added, so the panel can go straight to
        // setConstraints.
        layout.setConstraints(contentPane.add(moleculePanel), c);
        
        // Second row: the buttons stretch across the width, with insets of 2 above and 1 below.
        c.anchor = c.SOUTH;
        c.fill = c.HORIZONTAL;
        c.insets.top = 2; c.insets.bottom = 1;
        c.weighty = 0;
        c.gridy++;
        c.gridx = 0;
        layout.setConstraints(addOkCancelPanel(), c);
    }
    
    /**
     * Adds the panel to the content pane itself and returns it, so init can set its constraints
     * afterwards.
     */
    private JPanel addOkCancelPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.add(createButton(OK_COMMAND));
        panel.add(createButton(CANCEL_COMMAND));
        return panel; 
     }
    
    /**
     * The listener is added to the button, which also carries the DelegatingAction;
     * actionPerformed sorts clicks by action command.
     */
    private JButton createButton(String command) {
        JButton button = new JButton(new DelegatingAction(command, MolPanel.GRESOURCES.getString(command)));
        button.addActionListener(this);
        return button;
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
     * The dialog is only hidden, not disposed. historize runs once before the panel changes and
     * once after the colour copy.
     */
    private void apply() {
        dialog.setVisible(false);
        sketchPanel.getEditor().historize();
        sketchPanel.repaint();
        
        moleculePanel.applyChanges();
        // Called with the editor's document and piece once the panel's changes have been applied.
        ColorSetUtil.copyDefaultSetColor(sketchPanel.getEditor().getDocument(), sketchPanel.getEditor().getPiece());
        
        sketchPanel.getEditor().historize();
    }
}
