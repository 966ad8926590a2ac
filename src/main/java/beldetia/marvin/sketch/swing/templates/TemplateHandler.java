package beldetia.marvin.sketch.swing.templates;

import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.sketch.templates.Template;
import beldetia.marvin.sketch.templates.TemplateSet;
import beldetia.marvin.sketch.templates.TemplateSetLocation;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The template sets of the sketcher and the template library window: the bundled generic set,
 * the sets the "templates" parameter names, and the user's own set ("My Templates"). Choosing a
 * template in the window makes the sketcher put it in.
 */
public class TemplateHandler {
    /** Key (and settings file name) of the user's editable template set. */
    public static final String MYTEMPLATES_KEY = "marvin.mytemplates";

    /** Location of the bundled template set. */
    static final String GENERIC_TEMPLATES = "/beldetia/marvin/templates/generic.mrv";

    private final SketchPanel panel;
    private TemplatePresentationModel model;
    private JDialog manager;
    private JComboBox<TemplateSet> setBox;
    private final DefaultListModel<Template> templateList = new DefaultListModel<Template>();
    private JList<Template> list;
    /**
     * Checked in useSelected, so disabling also holds while the window does not exist.
     */
    private boolean enabled = true;

    /**
     * Creates the template handler of a panel.
     * @param panel the sketcher panel
     */
    public TemplateHandler(SketchPanel panel) {
        this.panel = panel;
    }

    /**
     * Reads the template sets: the generic set and the user's own.
     */
    public void init() {
        // Until init runs, model is null: setProperties ignores parameters, and
        // getMoleculesWithAbbreviations returns an empty array.
        model = new TemplatePresentationModel();
        model.addLocation(new TemplateSetLocation("Generic", GENERIC_TEMPLATES));
        model.setMyTemplates(new TemplateSetLocation("My Templates", MYTEMPLATES_KEY, true));
        // Each change rebuilds the window's set list; refresh does nothing until the window is
        // built.
        model.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                refresh();
            }
        });
    }

    /**
     * Takes the template sets the panel's parameters name.
     */
    public void setProperties() {
        setProperties(panel.getProperties());
    }

    /**
     * Takes the template sets that parameters name: "templates" lists their locations,
     * separated by commas, each optionally named as "name:location".
     * @param props the parameters
     */
    public void setProperties(Properties props) {
        // Without parameters or a "templates" entry, no set is added.
        String par = props != null ? props.getProperty("templates") : null;
        if (par == null || model == null) {
            return;
        }
        // Empty entries, such as from a trailing comma, are skipped; a location already listed is
        // ignored by the model.
        for (String loc : par.split(",")) {
            loc = loc.trim();
            if (loc.length() == 0) {
                continue;
            }
            int colon = loc.indexOf(':');
            // The default name is the text after the last '/', or the whole entry if it has none.
            String name = loc.substring(loc.lastIndexOf('/') + 1);
            // "Rings:rings.mrv" gives the name "Rings" and the location "rings.mrv". A colon
            // followed by '/', as in "C:/t/x.mrv", stays part of the location, and so does a colon
            // at the start.
            if (colon > 0 && !loc.substring(colon).startsWith("://") && !loc.substring(colon).startsWith(":/")) {
                name = loc.substring(0, colon);
                loc = loc.substring(colon + 1);
            }
            model.addLocation(new TemplateSetLocation(name, loc));
        }
    }

    /**
     * Gets the model of the template window.
     * @return the model
     */
    public TemplatePresentationModel getTemplatePresentationModel() {
        return model;
    }

    /**
     * Adds a molecule to the user's templates.
     * @param mol the molecule
     */
    public void addToMyTemplates(Molecule mol) {
        try {
            model.addToMyTemplates(mol);
        } catch (IOException e) {
            // The error goes to the panel's error display and is not thrown on.
            panel.getErrorDisplay().error("Cannot save the template", e);
        }
    }

    /**
     * Removes a template from the user's templates.
     * @param t the template
     */
    public void removeMyTemplate(Template t) {
        try {
            model.removeMyTemplate(t);
        } catch (IOException e) {
            panel.getErrorDisplay().error("Cannot save the templates", e);
        }
    }

    /**
     * Gets the user's templates that have names, to be typed as abbreviations.
     * @return the molecules
     */
    public Molecule[] getMoleculesWithAbbreviations() {
        List<Molecule> mols = new ArrayList<Molecule>();
        if (model != null) {
            for (Template t : model.getMyTemplates()) {
                Molecule m = t.getMolecule();
                // Only molecules with a name that is not empty can be typed as abbreviations.
                if (m.getName() != null && m.getName().length() > 0) {
                    mols.add(m);
                }
            }
        }
        return mols.toArray(new Molecule[mols.size()]);
    }

    /**
     * Tells whether the template library window is shown.
     * @return true if shown
     */
    public boolean isTemplateLibraryManagerVisible() {
        // False before the window is first built and after closeWindows.
        return manager != null && manager.isVisible();
    }

    /**
     * Shows or hides the template library window.
     * @param visible true to show it
     */
    public void setTemplateLibraryManagerVisible(boolean visible) {
        if (visible) {
            // Showing builds the window the first time; hiding never builds it.
            getTemplateLibraryManager().setVisible(true);
        } else if (manager != null) {
            manager.setVisible(false);
        }
    }

    /**
     * Gets the template library window, creating it the first time.
     * @return the window
     */
    public JDialog getTemplateLibraryManager() {
        if (manager == null) {
            // Null while the panel is in no window, which gives an ownerless dialog.
            Window owner = SwingUtilities.getWindowAncestor(panel);
            manager = new JDialog(owner, "Template Library");
            setBox = new JComboBox<TemplateSet>();
            // Choosing another set refills the template list.
            setBox.addActionListener(e -> showSet());
            list = new JList<Template>(templateList);
            list.addMouseListener(new MouseAdapter() {
                public void mouseClicked(MouseEvent e) {
                    // A double-click does the same as the Use button.
                    if (e.getClickCount() >= 2) {
                        useSelected();
                    }
                }
            });
            JButton use = new JButton("Use");
            use.addActionListener(e -> useSelected());
            JPanel p = new JPanel(new BorderLayout());
            p.add(setBox, BorderLayout.NORTH);
            p.add(new JScrollPane(list), BorderLayout.CENTER);
            p.add(use, BorderLayout.SOUTH);
            manager.setContentPane(p);
            // Fills the set list before the window is first shown.
            refresh();
            manager.setSize(260, 360);
            manager.setLocationRelativeTo(owner);
        }
        return manager;
    }

    private void refresh() {
        if (setBox == null) {
            return;
        }
        // Tries to keep the chosen set selected after the items are rebuilt.
        Object sel = setBox.getSelectedItem();
        setBox.removeAllItems();
        for (TemplateSet s : model.getTemplateSets()) {
            setBox.addItem(s);
        }
        if (sel != null) {
            setBox.setSelectedItem(sel);
        }
        // Called even when the selection did not change, so the list always matches the chosen
        // set.
        showSet();
    }

    private void showSet() {
        templateList.clear();
        // Null when no set could be read; the list then stays empty.
        TemplateSet s = (TemplateSet) setBox.getSelectedItem();
        if (s != null) {
            for (Template t : model.getTemplates(s)) {
                templateList.addElement(t);
            }
        }
    }

    private void useSelected() {
        Template t = list.getSelectedValue();
        // Does nothing while disabled or when no template is selected.
        if (t != null && enabled) {
            panel.createSM(t.getMolecule());
            // Gives the focus back to the canvas after putting in the template.
            panel.changeFocus2Canvas();
        }
    }

    /**
     * Closes the template library window.
     */
    public void closeWindows() {
        if (manager != null) {
            // Clearing these fields makes the next getTemplateLibraryManager build a new window,
            // and makes refresh do nothing meanwhile.
            manager.dispose();
            manager = null;
            setBox = null;
            list = null;
        }
    }

    /**
     * Enables or disables choosing templates, with the panel.
     * @param b true to enable
     */
    public void setEnabled(boolean b) {
        enabled = b;
        if (list != null) {
            list.setEnabled(b);
        }
    }
}
