package beldetia.marvin.common.swing;

import beldetia.license.LicenseManagerGUI;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.action.AromatizeMethodActions;
import beldetia.marvin.common.swing.action.Clean2dOptsActions;
import beldetia.marvin.common.swing.action.Clean3dOptsActions;
import beldetia.marvin.swing.BasicActions;
import beldetia.marvin.swing.Collaction;
import beldetia.marvin.swing.MAction;
import beldetia.marvin.swing.ToggleButtonActionGroup;
import beldetia.util.NetUtil;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.net.URL;
import java.io.IOException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;

import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;

/**
 * The actions the viewer and sketcher panels share: clipboard, structure editing (clean,
 * hydrogens, aromatization, groups), the view (reset, backgrounds, display options, pages), help
 * and settings. Each runs the matching method of its panel.
 */
public class CommonActions extends Collaction {

    private static final ResourceBundle RESOURCES =
            BasicActions.getResourceBundle(CommonActions.class.getName());

    /**
     * The position of a name is its case number in run(k), so inserting or reordering names shifts
     * every case. "saveImage" is last and is handled by the default case.
     */
    private static final String[] NAMES = {
        "copy", "copyAs", "copySMILES", "paste", "source", "preferences", "regenBonds",
        "clean3dSelectConformer", "hydrogenize", "dehydrogenize", "aromatize", "dearomatize",
        "clean2d", "clean2dWedgeBonds", "clean3d", "contractSgroup", "expandSgroup", "resetView",
        "openMSpace", "choosebg", "whitebg", "blackbg", "helpContents", "licenses", "aboutJVM",
        "saveImage"
    };

    private final MolPanel panel;
    /**
     * actions[i] belongs to NAMES[i]; action(name) relies on that pairing.
     */
    private final MAction[] actions = new MAction[NAMES.length];
    private final DispOptsActions dispOptsActions;
    private final AromatizeMethodActions aromatizeMethodActions;
    private final Clean2dOptsActions clean2dOptActions;
    private final Clean3dOptsActions clean3dOptActions;
    private PagesActions pagesActions;

    /**
     * Creates the actions of a panel.
     * @param panel the panel
     * @param navmodes the navigation modes offered (indexes of the modes of the display options)
     * @param navmodeName the label of the first navigation mode instead of the default, or null
     */
    public CommonActions(MolPanel panel, int[] navmodes, String navmodeName) {
        this.panel = panel;
        // The platform's menu shortcut modifier, so the same shortcuts follow the platform's
        // convention.
        int menuKey = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
        for (int i = 0; i < NAMES.length; ++i) {
            // A final copy of the index is needed for the anonymous action to capture it.
            final int k = i;
            KeyStroke ks = null;
            if (NAMES[i].equals("copy")) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_C, menuKey);
            } else if (NAMES[i].equals("paste")) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_V, menuKey);
            } else if (NAMES[i].equals("clean2d")) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_2, menuKey);
            } else if (NAMES[i].equals("clean3d")) {
                ks = KeyStroke.getKeyStroke(KeyEvent.VK_3, menuKey);
            }
            actions[i] = new MAction(NAMES[i], RESOURCES.getString(NAMES[i]), ks) {
                private static final long serialVersionUID = 1L;

                protected void doAction(ActionEvent e) {
                    run(k);
                }
            };
            add(actions[i]);
        }
        // Not added to this collection; its accelerators and group cleanup are called separately
        // below.
        dispOptsActions = new DispOptsActions(panel, navmodes, navmodeName);
        add(aromatizeMethodActions = new AromatizeMethodActions(RESOURCES, panel));
        add(clean2dOptActions = new Clean2dOptsActions(RESOURCES, panel));
        add(clean3dOptActions = new Clean3dOptsActions(RESOURCES, panel));
        // Only panels that listen for page turns get page actions; for all others this stays null.
        if (panel instanceof PagesActions.Listener) {
            pagesActions = new PagesActions((PagesActions.Listener) panel);
        }
    }

    private void run(int k) {
        switch (k) {
        case 0: panel.doCopy(); break;
        case 1: panel.doCopyAs(); break;
        case 2: panel.doCopySMILES(); break;
        case 3: panel.doPaste(); break;
        case 4: panel.doSource(); break;
        case 5: showPreferences(); break;
        case 6: panel.doRegenBonds(); break;
        case 7: panel.doClean3dSelConf(); break;
        case 8: panel.doHydrogenize(true); break;
        case 9: panel.doHydrogenize(false); break;
        case 10: panel.doAromatize(true); break;
        case 11: panel.doAromatize(false); break;
        case 12: panel.doClean(2); break;
        case 13: panel.doClean2dWedgeBonds(); break;
        case 14: panel.doClean(3); break;
        case 15: panel.doContractSgroup(null); break;
        case 16: panel.doExpandSgroup(null); break;
        case 17: panel.doResetView(); break;
        case 18: panel.doOpenMSpace(); break;
        case 19:
            // The chooser returns null on cancel, which keeps the current background.
            Color c = JColorChooser.showDialog(panel, RESOURCES.getString("choosebg"), panel.getMolbg());
            if (c != null) {
                panel.setMolbg(c);
            }
            break;
        case 20: panel.setMolbg(Color.white); break;
        case 21: panel.setMolbg(Color.black); break;
        case 22:
            URL url = panel.getHelpURL();
            if (url != null) {
                try {
                    // A failure to open the URL is shown as an error. A panel without a help URL
                    // does nothing.
                    NetUtil.openURL(url.toString());
                } catch (IllegalStateException e) {
                    panel.getErrorDisplay().error(e.getMessage(), e);
                }
            }
            break;
        case 23: LicenseManagerGUI.createDialog(panel).setVisible(true); break;
        case 24:
            Runtime rt = Runtime.getRuntime();
            // Memory is shown in whole MB by integer division: 150,000,000 bytes used shows as 143
            // MB.
            JOptionPane.showMessageDialog(panel, "Java " + System.getProperty("java.version") + " ("
                    + System.getProperty("java.vendor") + ")\n" + System.getProperty("java.vm.name") + "\n"
                    + System.getProperty("os.name") + " " + System.getProperty("os.version") + " "
                    + System.getProperty("os.arch") + "\nMemory: " + (rt.totalMemory() - rt.freeMemory()) / 1048576
                    + " MB used of " + rt.maxMemory() / 1048576 + " MB", RESOURCES.getString("aboutJVM"),
                    JOptionPane.INFORMATION_MESSAGE);
            break;
        // Covers index 25, "saveImage".
        default: panel.doSaveImage(); break;
        }
    }

    /**
     * Shows the user settings in an editable table; the changed values are kept when the dialog
     * is accepted.
     */
    private void showPreferences() {
        DefaultTableModel model = new DefaultTableModel(new Object[] {"Setting", "Value"}, 0) {
            private static final long serialVersionUID = 1L;

            public boolean isCellEditable(int row, int column) {
                // Only the Value column can be edited; the setting names stay fixed.
                return column == 1;
            }
        };
        Properties defaults = new Properties();
        try {
            // A missing resource makes load throw NullPointerException, so that case is caught
            // together with read errors.
            defaults.load(UserSettings.class.getResourceAsStream("UserSettings_defaultProps.properties"));
        } catch (IOException | NullPointerException e) {
            panel.getErrorDisplay().error("Cannot read the settings", e);
            return;
        }
        // The rows are the keys of the defaults file, sorted by name. Each value is the current
        // user setting, which may be null.
        TreeSet<String> keys = new TreeSet<String>(defaults.stringPropertyNames());
        for (String key : keys) {
            model.addRow(new Object[] {key, panel.getUserSettings().getProperty(key)});
        }
        JTable table = new JTable(model);
        int r = JOptionPane.showConfirmDialog(panel, new JScrollPane(table),
                RESOURCES.getString("preferences"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (r == JOptionPane.OK_OPTION) {
            // Ends an edit still in progress, so the value typed in the cell is committed before
            // it is read.
            if (table.isEditing()) {
                table.getCellEditor().stopCellEditing();
            }
            for (int i = 0; i < model.getRowCount(); ++i) {
                String key = (String) model.getValueAt(i, 0);
                Object v = model.getValueAt(i, 1);
                // Only values that are non-null and changed are written back; the others are left
                // untouched.
                if (v != null && !v.equals(panel.getUserSettings().getProperty(key))) {
                    panel.getUserSettings().setProperty(key, v.toString());
                }
            }
        }
    }

    /**
     * A linear search over NAMES; an unknown name throws IllegalArgumentException.
     */
    private MAction action(String name) {
        for (int i = 0; i < NAMES.length; ++i) {
            if (NAMES[i].equals(name)) {
                return actions[i];
            }
        }
        throw new IllegalArgumentException(name);
    }

    /**
     * Binds the accelerators of the actions and of the display options to the panel.
     * @param component the panel
     */
    public void initAccelerators(JComponent component) {
        super.initAccelerators(component);
        // The display option actions are not in this collection, so they are bound here too.
        dispOptsActions.initAccelerators(component);
    }

    /**
     * Detaches the hidden menu items of the action groups from their actions, before the menus
     * are built again.
     */
    public void cleanupActionGroups() {
        super.cleanupActionGroups();
        // The display option groups are cleaned up separately, for the same reason.
        dispOptsActions.cleanupActionGroups();
    }

    /** @return the display option actions */
    public DispOptsActions getDispOptsActions() {
        return dispOptsActions;
    }

    /** @return the aromatization method choice */
    public ToggleButtonActionGroup getAromatizeMethodActions() {
        return aromatizeMethodActions;
    }

    /** @return the 2D clean option choice */
    public ToggleButtonActionGroup getClean2dOptActions() {
        return clean2dOptActions;
    }

    /** @return the 3D clean option choice */
    public ToggleButtonActionGroup getClean3dOptActions() {
        return clean3dOptActions;
    }

    /** @return the page turning actions, or null if the panel has no pages */
    public PagesActions getPagesActions() {
        return pagesActions;
    }

    /** @return the action copying the selected molecule */
    public MAction getCopyAction() {
        return action("copy");
    }

    /** @return the action copying the selected molecule in a chosen format */
    public MAction getCopyAsAction() {
        return action("copyAs");
    }

    /** @return the action copying the selected molecule as SMILES */
    public MAction getCopySMILES() {
        return action("copySMILES");
    }

    /** @return the action pasting a molecule */
    public MAction getPasteAction() {
        return action("paste");
    }

    /** @return the action showing the source of the selected molecule */
    public MAction getSource() {
        return action("source");
    }

    /** @return the action editing the user settings */
    public MAction getPreferences() {
        return action("preferences");
    }

    /** @return the action making bonds from the atom distances */
    public MAction getRegenBondsAction() {
        return action("regenBonds");
    }

    /** @return the action choosing a conformer after a 3D clean */
    public MAction getClean3dSelectConformerAction() {
        return action("clean3dSelectConformer");
    }

    /** @return the action adding explicit hydrogens */
    public MAction getHydrogenizeAction() {
        return action("hydrogenize");
    }

    /** @return the action removing explicit hydrogens */
    public MAction getDehydrogenizeAction() {
        return action("dehydrogenize");
    }

    /** @return the action converting to aromatic form */
    public MAction getAromatize() {
        return action("aromatize");
    }

    /** @return the action converting to Kekule form */
    public MAction getDearomatize() {
        return action("dearomatize");
    }

    /** @return the action cleaning in 2D */
    public MAction getClean2dAction() {
        return action("clean2d");
    }

    /** @return the action setting wedges from the parities */
    public MAction getClean2dWedgeBondsAction() {
        return action("clean2dWedgeBonds");
    }

    /** @return the action cleaning in 3D */
    public MAction getClean3dAction() {
        return action("clean3d");
    }

    /** @return the action contracting the groups */
    public MAction getContractSgroupAction() {
        return action("contractSgroup");
    }

    /** @return the action expanding the groups */
    public MAction getExpandSgroupAction() {
        return action("expandSgroup");
    }

    /** @return the action resetting the view */
    public MAction getResetViewAction() {
        return action("resetView");
    }

    /** @return the action opening the 3D viewer */
    public MAction getOpenMSpaceAction() {
        return action("openMSpace");
    }

    /** @return the action choosing the background color */
    public MAction getChoosebg() {
        return action("choosebg");
    }

    /** @return the action setting a white background */
    public MAction getWhitebg() {
        return action("whitebg");
    }

    /** @return the action setting a black background */
    public MAction getBlackbg() {
        return action("blackbg");
    }

    /** @return the action opening the help */
    public MAction getHelpContents() {
        return action("helpContents");
    }

    /** @return the action showing the licenses */
    public MAction getLicenses() {
        return action("licenses");
    }

    /** @return the action describing the Java machine */
    public MAction getAboutJVM() {
        return action("aboutJVM");
    }

    /** @return the action saving the selected molecule as an image */
    public MAction getSaveImageAction() {
        return action("saveImage");
    }
}
