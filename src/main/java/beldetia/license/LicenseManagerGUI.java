package beldetia.license;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * The license windows: the license manager panel that lists the licenses read and installs a
 * license file, and the panels shown when a license check fails or a plugin runs in demo mode.
 */
public class LicenseManagerGUI {

    /**
     * The order of these names must match the order of the values added per row in fill.
     */
    private static final String[] COLUMNS = {"Software", "Licensee", "License Term", "Expiration Date", "State"};

    private LicenseManagerGUI() {
    }

    /**
     * @param exceptionMessage the message of the failed license check
     * @return a panel showing the message and how to install a license
     */
    public static JPanel getLicenseExceptionPanel(String exceptionMessage) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(new JLabel("License required"), BorderLayout.NORTH);
        panel.add(messageArea(exceptionMessage), BorderLayout.CENTER);
        panel.add(new JLabel("Licenses can be installed in the License Manager."), BorderLayout.SOUTH);
        return panel;
    }

    /**
     * @param e the license exception
     * @return a panel showing its message and how to install a license
     */
    public static JPanel getLicenseExceptionPanel(LicenseException e) {
        // For a LicenseProcessingException this message already carries the path and the cause's
        // message.
        return getLicenseExceptionPanel(e.getMessage());
    }

    /**
     * @param product the plugin running in demo mode
     * @return a panel telling that the plugin runs in evaluation mode and needs a license
     */
    public static JPanel getLicenseEvaluationPanel(String product) {
        JPanel panel = new JPanel(new BorderLayout(5, 5));
        panel.add(messageArea(product + " runs in evaluation mode. A license is needed to use it in"
                + " other programs.\n" + LicenseHandler.getInstance().getLicenseExceptionMessage()),
                BorderLayout.CENTER);
        return panel;
    }

    /**
     * @return a panel listing the licenses read, with their state, and a button that installs a
     *         license file
     */
    public static JPanel createLicenseManagerPanel() {
        final JPanel panel = new JPanel(new BorderLayout(5, 5));
        // Cells are never editable, so the table only displays; its rows change only through fill.
        final DefaultTableModel model = new DefaultTableModel(COLUMNS, 0) {
            private static final long serialVersionUID = 1L;

            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        final JLabel pathLabel = new JLabel();
        // The table and path label are filled once here, before the panel is shown, and refilled
        // after each install attempt.
        fill(model, pathLabel);
        JTable table = new JTable(model);
        JScrollPane scroll = new JScrollPane(table);
        scroll.setPreferredSize(new Dimension(600, 200));
        panel.add(pathLabel, BorderLayout.NORTH);
        panel.add(scroll, BorderLayout.CENTER);
        JButton install = new JButton("Install License File...");
        install.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                JFileChooser chooser = new JFileChooser();
                // A cancelled or failed chooser leaves the licenses and the table as they are.
                if (chooser.showOpenDialog(panel) != JFileChooser.APPROVE_OPTION) {
                    return;
                }
                File file = chooser.getSelectedFile();
                try {
                    LicenseManager.setLicenseFile(file.getPath());
                } catch (LicenseProcessingException e) {
                    JOptionPane.showMessageDialog(panel, e.getMessage(), "License Error", JOptionPane.ERROR_MESSAGE);
                }
                // This runs whether or not setLicenseFile threw, so after an error the table still
                // shows what the reader holds now.
                fill(model, pathLabel);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(install);
        panel.add(buttons, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * @param parent a component of the owner window, or null
     * @return a modal dialog holding the license manager panel and a Close button
     */
    public static JDialog createDialog(Component parent) {
        // A null parent gives a dialog without owner, and setLocationRelativeTo(null) then centers
        // it on the screen.
        Window owner = parent == null ? null : SwingUtilities.getWindowAncestor(parent);
        final JDialog dialog = new JDialog(owner, "License Manager", JDialog.DEFAULT_MODALITY_TYPE);
        dialog.getContentPane().add(createLicenseManagerPanel(), BorderLayout.CENTER);
        JButton close = new JButton("Close");
        close.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Close only hides the dialog, which ends the modal setVisible(true) of the
                // caller; licenses are read again and the dialog disposed only in doLicenseCheck.
                dialog.setVisible(false);
            }
        });
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(close);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * Called once the license manager dialog is closed: reads the licenses again so that the
     * ones installed take effect, and disposes the dialog.
     * @param dialog the license manager dialog
     */
    public static void doLicenseCheck(JDialog dialog) {
        // Licenses are read again before the dialog is disposed.
        LicenseManager.refresh();
        dialog.dispose();
    }

    private static void fill(DefaultTableModel model, JLabel pathLabel) {
        LicenseReader reader = LicenseReader.getInstance();
        LicenseHandler.getInstance().ensureLoaded();
        // Old rows are cleared first so that a refill replaces the rows instead of appending to
        // them.
        model.setRowCount(0);
        ArrayList<License> licenses = reader.getReadLicenses();
        for (License l : licenses) {
            model.addRow(new Object[] {l.getSoftware(), l.getLicensee(), l.getLicenseTerm(),
                    l.getExpirationDate(), reader.getValidationState(l)});
        }
        String path = reader.getFullLicensePath();
        // An empty path is shown as "none found".
        pathLabel.setText("License files: " + ("".equals(path) ? "none found" : path));
    }

    private static JTextArea messageArea(String text) {
        // Four rows by fifty columns set the preferred size; wrapping at word breaks keeps long
        // messages inside that width.
        JTextArea area = new JTextArea(text, 4, 50);
        area.setEditable(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        return area;
    }
}
