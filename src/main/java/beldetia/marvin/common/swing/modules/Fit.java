/*
 * Shows a non-modal dialog that zooms a sketch or view to the current selection, to the scaffold
 * of an R-group molecule, or to all members of one chosen R-group definition. The host first
 * passes its panels through callback keys, then "show" builds and packs a new dialog and starts a
 * one-shot timer whose event fills the R-group list and makes the dialog visible. Apply reads the
 * radio buttons, collects the matching molecule graphs and hands them to the sketch panel's
 * fitFragment. The R-group list is rebuilt on show and whenever the mouse enters the dialog, so it
 * follows edits to the document.
 */
package beldetia.marvin.common.swing.modules;

import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.MolEditor;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.swing.ActionButton;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.util.CallbackIface;
import beldetia.marvin.view.swing.ViewCanvas;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.MoleculeGraph;
import beldetia.struc.RgMoleculeGraphIface;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.LookAndFeel;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Module "Fit"
 */
public class Fit implements CallbackIface, ActionListener, ListSelectionListener, MouseListener {
    private JDialog dialog = null;
    private SketchPanel sketchPanel = null;
    private MAction applyAction;
    private MAction closeAction;
    /**
     * Tells actionPerformed which task a timer event belongs to; only "show" is used.
     */
    private String timerTask = null;
    private JRadioButton selectionButton;
    private JRadioButton scaffoldButton;
    private JRadioButton rgroupDefinitionButton;
    private JList list;
    /**
     * Holds one "R<id>" string per R-group, in R-group index order; apply parses the id back out
     * of these strings.
     */
    private DefaultListModel listModel;
    private ViewPanel viewPanel = null;
    private ViewCanvas viewCanvas = null;
    /**
     * Loaded once per class; stays null if the bundle cannot be found, after printing a notice.
     */
    private static final ResourceBundle RESOURCES;
    static {
        ResourceBundle bundle = null;
        try {
            bundle = MolPanel.getResourceBundle(Fit.class.getName());
        } catch (MissingResourceException e) {
            System.err.println("Fit.properties not found");
        }
        RESOURCES = bundle;
    }

    /**
     * Both actions are created once per instance with this object as their listener, so
     * actionPerformed sees them as MAction sources.
     */
    public Fit() {
        listModel = new DefaultListModel();
        applyAction = new MAction("apply", RESOURCES.getString("apply"));
        applyAction.addActionListener(this);
        closeAction = new MAction("close", RESOURCES.getString("close"));
        closeAction.addActionListener(this);
    }

    /**
     * "setMol" and "setDocument" are accepted and ignored; every call returns null.
     */
    public Object callback(String key, Object data) {
        if (key.equals("setSketchPanel")) {
            sketchPanel = (SketchPanel)data;
        } else if(key.equals("show")) {
            init();
            dialog.pack();
            timerTask = "show";
            // A 20 ms one-shot Swing timer fires on the event dispatch thread, so the dialog is
            // shown after this callback returns; its event arrives in actionPerformed with a Timer
            // source.
            Timer timer = new Timer(20, this);
            timer.setRepeats(false);
            timer.start();
        } else if (key.equals("setMol")) {
        } else if (key.equals("setDocument")) {
        } else if (key.equals("setViewPanel")) {
            viewPanel = (ViewPanel)data;
        } else if (key.equals("setViewCanvas")) {
            viewCanvas = (ViewCanvas)data;
        }
        return null;
    }

    /**
     * Initialize dialog
     */
    private void init() {
        // The sketch panel takes priority over the view panel as anchor; the loop climbs to the
        // nearest enclosing Window so it can own the dialog.
        Component parent = (sketchPanel != null) ? sketchPanel : viewPanel;
        while (parent != null && !(parent instanceof Window)) {
            parent = parent.getParent();
        }
        if(parent instanceof Dialog) {
            // Created modal here but switched to non-modal before it is shown.
            dialog = new JDialog((Dialog)parent, true);
        } else if (parent instanceof Frame) {
            dialog = new JDialog((Frame)parent, true);
        }
        dialog.setTitle(RESOURCES.getString("marvinSketch") + ": " + RESOURCES.getString("fit"));
        addMainPanel();
        dialog.setModal(false);
        // Lets mouseEntered refresh the R-group list.
        dialog.addMouseListener(this);
    }

    /**
     * Lays out the label in column 0, three stacked radio buttons from column 1 spanning three
     * columns, the list at column 4 row 2 and Apply/Close at columns 3 and 4 of row 3. One
     * constraints object is reused, so each setting carries over until overwritten, e.g. the WEST
     * anchor also applies to the scaffold button.
     */
    private Component addMainPanel() {
        JPanel panel = new JPanel();
        dialog.getContentPane().add(panel);
        panel.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.NONE;
        JLabel jlab1 = new JLabel(RESOURCES.getString("zoomTo"));
        c.weightx = 0.5;
        c.weighty = 0.5;
        c.gridx = 0;
        c.gridy = 0;
        c.insets = new Insets(12, 12, 6, 6);
        panel.add(jlab1, c);
        selectionButton = new JRadioButton(RESOURCES.getString("selection"));
        selectionButton.setActionCommand("selection");
        selectionButton.addActionListener(this);
        c.gridx = 1;
        c.gridy = 0;
        c.anchor = GridBagConstraints.WEST;
        c.insets = new Insets(12, 5, 4, 6);
        c.gridwidth = 3;
        panel.add(selectionButton, c);
        scaffoldButton = new JRadioButton(RESOURCES.getString("scaffold"));
        scaffoldButton.setActionCommand("scaffold");
        scaffoldButton.addActionListener(this);
        c.gridx = 1;
        c.gridy = 1;
        c.insets = new Insets(0, 5, 4, 6);
        panel.add(scaffoldButton, c);
        rgroupDefinitionButton = new JRadioButton(RESOURCES.getString("rgroupDefinition"));
        rgroupDefinitionButton.setActionCommand("rgroupDefinition");
        rgroupDefinitionButton.addActionListener(this);
        c.gridx = 1;
        c.gridy = 2;
        c.insets = new Insets(0, 5, 4, 6);
        c.gridwidth = 3;
        c.anchor = GridBagConstraints.NORTHWEST;
        panel.add(rgroupDefinitionButton,c);
        // Grouping keeps exactly one zoom mode selected once any is set.
        ButtonGroup group = new ButtonGroup();
        group.add(selectionButton);
        group.add(scaffoldButton);
        group.add(rgroupDefinitionButton);
        list = new JList(listModel);
        // Single selection makes getSelectedIndex name one R-group.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setVisibleRowCount(5);
        list.addListSelectionListener(this);
        JScrollPane listScrollPane = new JScrollPane(list);
        listScrollPane.setPreferredSize(new Dimension(80, 80));
        c.gridx = 4;
        c.gridy = 2;
        c.insets = new Insets(6, 6, 0, 11);
        c.anchor = GridBagConstraints.SOUTHEAST;
        c.gridwidth = 1;
        panel.add(listScrollPane, c);
        ActionButton applyButton = new ActionButton(applyAction);
        Dimension prefSize1 = applyButton.getPreferredSize();
        // Both buttons get width 80 and the Apply button's preferred height.
        applyButton.setPreferredSize(new Dimension(80, prefSize1.height));
        c.gridx = 3;
        c.gridy = 3;
        c.insets = new Insets(17, 5, 11, 0);
        c.gridwidth = 1;
        c.weightx = 0.5;
        c.weighty = 0.5;
        c.anchor = GridBagConstraints.SOUTHEAST;
        panel.add(applyButton, c);
        ActionButton closeButton = new ActionButton(closeAction);
        c.gridx = 4;
        c.gridy = 3;
        c.insets = new Insets(17, 5, 11, 11);
        c.weightx = 0.5;
        c.weighty = 0.5;
        closeButton.setPreferredSize(new Dimension(80, prefSize1.height));
        panel.add(closeButton, c);
        return panel;
    }

    /**
     * Handles the timer, the dialog buttons and the radio buttons.
     */
    public void actionPerformed(ActionEvent event) {
        Object source = event.getSource();
        if (source instanceof Timer) {
            // Each show refreshes the list, displays the dialog and resets the mode to selection
            // with the list disabled.
            if (timerTask.equals("show")) {
                if (sketchPanel != null) {
                    MolEditor editor = sketchPanel.getEditor();
                    if (editor != null) {
                        rgroupList(editor.getDocument());
                    }
                } else if (viewCanvas != null) {
                    rgroupList(viewCanvas.getDocument());
                }
                dialog.setVisible(true);
                selectionButton.setSelected(true);
                list.setEnabled(false);
            }
        } else if (source instanceof MAction) {
            String actionCommand = event.getActionCommand();
            if (actionCommand.equals("apply")) {
                MoleculeGraph mol = null;
                if (sketchPanel != null ) {
                    // The molecule comes from the sketch editor's document when a sketch panel is
                    // set, otherwise from the view canvas document if present.
                    mol = sketchPanel.getEditor().getDocument().getMainMoleculeGraph();
                } else if(viewCanvas != null && viewCanvas.getDocument() != null) {
                    mol = viewCanvas.getDocument().getMainMoleculeGraph();
                }
                // Selection mode calls fitFragment with true and no graph array.
                if (selectionButton.isSelected()) {
                    if (sketchPanel != null) {
                        sketchPanel.fitFragment(true, null, 0);
                    }
                }
                if (scaffoldButton.isSelected()) {
                    if (mol != null && mol instanceof RgMoleculeGraphIface) {
                        RgMoleculeGraphIface rgmol =(RgMoleculeGraphIface)mol;
                        MoleculeGraph[] molgraphs = new MoleculeGraph[1];
                        // Scaffold mode passes a one-element array holding the root graph, with 0
                        // as the last argument.
                        molgraphs[0] = rgmol.getRootG();
                        if (sketchPanel != null) {
                            sketchPanel.fitFragment(false, molgraphs, 0);
                        } else if (viewCanvas != null) {
                        }
                    }
                } else if (rgroupDefinitionButton.isSelected()) {
                    if (mol != null && mol instanceof RgMoleculeGraphIface) {
                        RgMoleculeGraphIface rgmol =(RgMoleculeGraphIface)mol;
                        if (!listModel.isEmpty()) {
                            int selectedrg = list.getSelectedIndex();
                            // Strips the leading "R", e.g. "R12" gives id 12, which is then mapped
                            // to its R-group index and later passed as int.
                            long rgid = Long.parseLong(((String)listModel.get(selectedrg)).substring(1));
                            int imolg = getRgroupIndex(rgmol, rgid);
                            int nmolg = rgmol.getRgroupMemberCount(imolg);
                            MoleculeGraph[] molgraphs = new MoleculeGraph[nmolg];
                            // Collects every member graph of that R-group definition.
                            for (int i = 0; i < nmolg; i++) {
                                molgraphs[i] = rgmol.getRgroupMemberG(imolg, i);
                            }
                            if (sketchPanel != null) {
                                sketchPanel.fitFragment(false, molgraphs, (int)rgid);
                            } else if (viewCanvas != null) {
                            }
                        }
                    }
                }
            } else if (actionCommand.equals("close")) {
                // Hides without disposing; the next "show" builds a fresh dialog through init.
                dialog.setVisible(false);
            }
        } else if (source instanceof JRadioButton) {
            // Only the R-group definition mode enables the list.
            String actionCommand = event.getActionCommand();
            if (actionCommand.equals("selection")) {
                list.setEnabled(false);
            } else if (actionCommand.equals("scaffold")) {
                list.setEnabled(false);
            } else if (actionCommand.equals("rgroupDefinition")) {
                list.setEnabled(true);
            }
        }
    }

    /**
     * Linear search over R-group indices for the given id; returns -1 when no index matches.
     */
    private int getRgroupIndex(RgMoleculeGraphIface rgmol, long rgid) {
        int total = rgmol.getRgroupCount();
        for (int i = 0; i < total; ++i) {
            if (rgmol.getRgroupId(i) == rgid) {
                return i;
            }
        }
        return -1;
    }

    public void valueChanged(ListSelectionEvent e) {
    }

    /**
     * Saves the current selection before clearing, then refills the list with "R" plus each id.
     * The old index is kept if still in range, otherwise the first entry is selected: with index 3
     * selected and two R-groups left, index 0 ends up selected. A null document or molecule, or a
     * molecule without R-groups, leaves the list untouched.
     */
    private void rgroupList(MDocument document) {
        int selectedrg = list.getSelectedIndex();
        MoleculeGraph mol = null;
        if (document != null ) {
            mol = document.getMainMoleculeGraph();
        }
        if (mol == null) {
            return;
        }
        if (mol instanceof RgMoleculeGraphIface) {
            RgMoleculeGraphIface rgmol =(RgMoleculeGraphIface)mol;
            int total = rgmol.getRgroupCount() ;
            if (!listModel.isEmpty()) {
                listModel.clear();
            }
            for (int i = 0; i < total; ++i) {
                int id = rgmol.getRgroupId(i);
                listModel.addElement(new String("R" + id));
            }
            if (!listModel.isEmpty() ) {
                if (selectedrg < 0 || selectedrg >= listModel.getSize()) {
                    list.setSelectedIndex(0);
                } else {
                    if (selectedrg >=0 && selectedrg<listModel.getSize()){
                        list.setSelectedIndex(selectedrg);
                    }
                }
            }
        }
    }

    /**
     * Uses the same source priority as the show path: sketch editor first, then view canvas.
     */
    private void refreshRGroupDefinitionList() {
        if (sketchPanel != null) {
            MolEditor editor = sketchPanel.getEditor();
            if (editor != null) {
                rgroupList(editor.getDocument());
            }
        } else if (viewCanvas != null) {
            rgroupList(viewCanvas.getDocument());
        }
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Entering the dialog picks up R-groups added or removed in the editor since the last refresh.
     */
    public void mouseEntered(MouseEvent e) {
        refreshRGroupDefinitionList();
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    /**
     * Captures the look and feel installed when this class is initialized.
     */
    public static final LookAndFeel DEFAULT_LOANDFEEL = UIManager.getLookAndFeel();
}
