package beldetia.marvin.beans;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.marvin.common.UserSettings;
import beldetia.marvin.common.swing.MolPanel;
import beldetia.marvin.sketch.swing.SketchPanel;
import beldetia.marvin.version.VersionInfo;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.nio.charset.StandardCharsets;

/**
 * The sketcher bean: a molecule editor (a {@link SketchPanel}) to put into any window. Its menu
 * bar is its own until the window takes it; the panel's property changes (such as "file") are
 * passed on as the bean's. Its state (the drawing and the scale) can be written and read back.
 */
public class MSketchPane extends MarvinPane {
    private static final long serialVersionUID = 1L;

    /** The version of the sketcher. */
    public static final String VERSION = VersionInfo.MARVIN_VERSION;

    /**
     * Transient, so the panel is left out of default serialization; the drawing and the scale are
     * saved by writeExternal instead.
     */
    private transient SketchPanel panel;
    private boolean experimentalEnabled;
    private boolean saveIniEnabled = true;

    /**
     * Creates a sketcher with its own user settings.
     */
    public MSketchPane() {
        this(null);
    }

    /**
     * Creates a sketcher.
     * @param settings the user settings shared with other windows, or null for its own
     */
    public MSketchPane(UserSettings settings) {
        createPanel(settings);
    }

    private void createPanel(UserSettings settings) {
        panel = new SketchPanel(this, 2, -1, this, settings);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(panel, BorderLayout.CENTER);
        panel.addPropertyChangeListener(new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                // Only the panel's own events are passed on, under the same property name and with
                // the same old and new values.
                if (e.getSource() == panel) {
                    MSketchPane.this.firePropertyChange(e.getPropertyName(), e.getOldValue(), e.getNewValue());
                }
            }
        });
        // a drawing is not zoomed beyond its natural size (the default scale) to fill the window
        java.util.Properties params = new java.util.Properties();
        params.setProperty("maxscale", String.valueOf(SketchPanel.DEFAULT_SCALE));
        // The properties are given before the panel is started below.
        panel.setProperties(params);
        panel.startstop(false);
        panel.molStart();
    }

    /**
     * Gets the sketcher panel.
     * @return the panel
     */
    public MolPanel getMolPanel() {
        return panel;
    }

    /**
     * Gets the sketcher panel.
     * @return the panel
     */
    public SketchPanel getSketchPanel() {
        return panel;
    }

    /**
     * Tells whether experimental features are on.
     * @return true if on
     */
    public boolean isExperimentalEnabled() {
        return experimentalEnabled;
    }

    /**
     * Switches experimental features on or off.
     * @param b true for on
     */
    public void setExperimentalEnabled(boolean b) {
        experimentalEnabled = b;
    }

    /**
     * Sets whether exiting asks to save a changed drawing.
     * @param b true to ask
     */
    public void setConfirmExit(boolean b) {
        panel.setConfirmExit(b);
    }

    /**
     * Sets whether the user settings are stored when the sketcher exits.
     * @param b true to store them
     */
    public void setSaveIniEnabled(boolean b) {
        saveIniEnabled = b;
    }

    /**
     * Exits the sketcher; the user settings are stored unless that is switched off.
     */
    public void exit() {
        super.exit();
        // The settings are stored after the panel has exited; a failure to store them is only
        // printed, and exiting goes on.
        if (saveIniEnabled) {
            try {
                getUserSettings().save(null);
            } catch (IOException e) {
                System.err.println("Cannot save the settings: " + e.getMessage());
            }
        }
    }

    /**
     * Gets the drawing.
     * @return the molecule
     */
    public Molecule getMol() {
        return panel.getMol();
    }

    /**
     * Gets the drawing in a format.
     * @param format the format, with options
     * @return the text
     */
    public String getMol(String format) {
        return panel.getMol().toFormat(format);
    }

    /**
     * Shows a molecule given as text (in any format), as a file name or as a URL.
     * @param s the molecule, or an empty string for an empty drawing
     */
    public void setMol(String s) {
        // Text with a line break is taken as molecule contents and imported here. A single line
        // (file name, URL or one-line format) goes to the panel. An import error shows a dialog
        // and leaves the drawing as it was.
        if (s != null && s.indexOf('\n') >= 0) {
            try {
                setMol(MolImporter.importMol(s));
                return;
            } catch (MolFormatException e) {
                showErrorDialog("Cannot read the molecule", e);
                return;
            }
        }
        panel.setMol(s, null);
    }

    /**
     * Shows a molecule of a file.
     * @param f the file
     * @param format the format, or null to recognize it
     */
    public void setMol(File f, String format) {
        panel.setMol(f, format);
    }

    /**
     * Shows a molecule.
     * @param m the molecule
     */
    public void setMol(Molecule m) {
        panel.setMol(m, true);
    }

    /**
     * Shows the molecule of a document, with its graphical objects.
     * @param doc the document
     */
    public void setDocument(MDocument doc) {
        // The main graph must be a Molecule; any other graph type fails the cast.
        panel.setMol((Molecule) doc.getMainMoleculeGraph(), true);
    }

    /**
     * Tells whether the drawing changed since it was loaded or saved.
     * @return true if changed
     */
    public boolean isLoadedMolModified() {
        return panel.getEditor().isModified();
    }

    /**
     * Sets the folder the file dialogs start in.
     * @param dir the folder
     */
    public void setDirectory(File dir) {
        // The folder must not be null; opening and saving both start in the same absolute path.
        getUserSettings().setSketchLoadWorkingDir(dir.getAbsolutePath());
        getUserSettings().setSketchSaveWorkingDir(dir.getAbsolutePath());
    }

    /**
     * Shows the file dialog for opening a molecule.
     */
    public void showFileOpenDialog() {
        panel.doOpen();
    }

    /**
     * Writes the state of the sketcher: the drawing (as MRV) and the scale.
     * @param out the stream
     * @throws IOException if writing fails
     */
    public void writeExternal(ObjectOutput out) throws IOException {
        // An empty drawing is written as an empty string, and readExternal turns that back into a
        // new empty Molecule without importing.
        String mrv = panel.getMol().isEmpty() ? "" : panel.getMol().toFormat("mrv");
        // writeUTF takes at most 65535 encoded bytes, so version 0 is written only when the text
        // fits. Longer text is written as version 1: a byte count, then the raw UTF-8 bytes.
        if (fitsUTF(mrv)) {
            out.writeInt(0); // version
            out.writeUTF(mrv);
        } else {
            out.writeInt(1); // version
            byte[] b = mrv.getBytes(StandardCharsets.UTF_8);
            out.writeInt(b.length);
            out.write(b);
        }
        out.writeDouble(panel.getScale());
    }

    /**
     * Counts the bytes writeUTF would write, in modified UTF-8: U+0000 and U+0080..U+07FF take 2
     * bytes, and everything above takes 3. Each half of a surrogate pair counts 3. For example,
     * "Cé" counts 1 + 2 = 3.
     */
    private static boolean fitsUTF(String s) {
        // long, so that a very long string counted at 3 bytes per char cannot overflow the sum.
        long n = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            n += (c >= 0x0001 && c <= 0x007F) ? 1 : (c > 0x07FF ? 3 : 2);
        }
        return n <= 65535;
    }

    /**
     * Reads the state written by {@link #writeExternal(ObjectOutput)}.
     * @param in the stream
     * @throws IOException if reading fails
     * @throws ClassNotFoundException never
     */
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        int version = in.readInt();
        // Only versions 0 and 1 are known; any higher one stops reading with an IOException.
        if (version > 1) {
            throw new IOException("Cannot read sketcher state of version " + version);
        }
        String mrv;
        if (version == 0) {
            mrv = in.readUTF();
        } else {
            // The byte count comes first, in the order writeExternal wrote it.
            byte[] b = new byte[in.readInt()];
            in.readFully(b);
            mrv = new String(b, StandardCharsets.UTF_8);
        }
        // The scale is read before the molecule is loaded, so the whole record is consumed in the
        // order it was written.
        double scale = in.readDouble();
        setMol(mrv.length() > 0 ? MolImporter.importMol(mrv) : new Molecule());
        // A scale of zero or below keeps the panel's current scale.
        if (scale > 0) {
            panel.setScale(scale);
        }
    }
}
