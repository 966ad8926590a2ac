package beldetia.marvin.common.swing.modules;

import beldetia.formats.MFileFormat;
import beldetia.formats.MFileFormatUtil;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The source window of a molecule: its text in a chosen format, which the user
 * may edit and import back into the panel's cell (or the sketch). On import,
 * the format is the recognized one, or one the user picks in the
 * {@link ImportDialog}.
 */
public class EditMolfileFrame extends JDialog {
    private static final long serialVersionUID = 1L;
    /**
     * The items of the format box. The box is editable, so a format missing from this list can
     * still be typed.
     */
    private static final String[] FORMATS = {"mol", "mrv", "smiles", "cxsmiles", "sdf"};

    private final MolPanel panel;
    private final int index;
    private final JTextArea text = new JTextArea(24, 60);
    private final JComboBox formatBox = new JComboBox(FORMATS);
    private final ResourceBundle bundle = MolPanel.getResourceBundle(EditMolfileFrame.class.getName());
    private Molecule mol;

    /**
     * Creates the window of a cell.
     * @param owner the window of the panel, or null
     * @param panel the panel that shows the molecule
     * @param doc the document of the cell
     * @param index the cell index
     * @param format the format shown first, e.g. "mol" or "name"
     */
    public EditMolfileFrame(Window owner, MolPanel panel, MDocument doc, int index, String format) {
        super(owner, Dialog.ModalityType.MODELESS);
        this.panel = panel;
        this.index = index;
        // Without a document, or when its main graph is not a Molecule, an empty molecule is used
        // so that showSource always has something to write.
        this.mol = doc != null && doc.getMainMoleculeGraph() instanceof Molecule
                ? (Molecule) doc.getMainMoleculeGraph() : new Molecule();
        setTitle(bundle.getString("title"));
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        formatBox.setEditable(true);
        // The format given need not be one of FORMATS, e.g. "name".
        formatBox.setSelectedItem(format);
        // Every change of format rewrites the text from mol, so edits that were not imported are
        // lost.
        formatBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                showSource();
            }
        });
        JButton importButton = new JButton(MolPanel.getLabelResource(bundle, "import"));
        importButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                askImport();
            }
        });
        JPanel top = new JPanel();
        top.add(new JLabel(MolPanel.getLabelResource(bundle, "format")));
        top.add(formatBox);
        top.add(importButton);
        getContentPane().add(top, BorderLayout.NORTH);
        getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                // The event names the window by its cell index, so windows of different cells can
                // be told apart.
                EditMolfileFrame.this.panel.firePropertyChangeEvent("windowClosing", null,
                        "EditMolfileFrame-import" + EditMolfileFrame.this.index);
            }
        });
        // Filled in the starting format before the window is sized and shown.
        showSource();
        pack();
    }

    /**
     * Returns the text shown.
     * @return the source text
     */
    public String getSource() {
        return text.getText();
    }

    /**
     * Replaces the text shown.
     * @param s the source text
     */
    public void setSource(String s) {
        text.setText(s);
        // The caret goes to the start so that the scroll pane shows the top of the text.
        text.setCaretPosition(0);
    }

    private void showSource() {
        String fmt = String.valueOf(formatBox.getSelectedItem());
        try {
            setSource(mol.toFormat(fmt));
        } catch (RuntimeException e) {
            setSource("");
            panel.getErrorDisplay().error("Cannot write the molecule as " + fmt, e);
        }
    }

    /**
     * Asks the format of the text (the recognized one or another) and imports it.
     */
    private void askImport() {
        MFileFormat recognized;
        try {
            // The bytes use the platform's default charset. A text whose format cannot be read
            // gives null as the recognized format.
            recognized = MFileFormatUtil.getFormat(new MolInputStream(
                    new ByteArrayInputStream(getSource().getBytes())).getFormat());
        } catch (IOException e) {
            recognized = null;
        }
        MFileFormat shown = MFileFormatUtil.getFormat(String.valueOf(formatBox.getSelectedItem()));
        new ImportDialog(this, this, recognized, shown).open();
    }

    /**
     * Reads the text in a format and puts the molecule into the panel.
     * @param format the format, or null to recognize it
     */
    public void doImport(MFileFormat format) {
        try {
            // A null format leaves the recognition to the importer.
            final Molecule m = format != null
                    ? MolImporter.importMol(getSource(), format.getName())
                    : MolImporter.importMol(getSource());
            // Kept here so that the next change of format shows the imported molecule.
            mol = m;
            // The panel is updated later, on the event dispatch thread, whichever thread calls
            // doImport.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    panel.updateMol(index, m);
                }
            });
        } catch (IOException e) {
            // Only an IOException is reported; a failed import leaves both mol and the panel
            // unchanged.
            panel.getErrorDisplay().error("Cannot import the text", e);
        }
    }
}
