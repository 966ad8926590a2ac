package beldetia.marvin.modules.print;

import beldetia.formats.MolExporter;
import beldetia.marvin.view.MDocStorage;
import beldetia.marvin.view.swing.ViewPanel;
import beldetia.struc.MDocument;
import beldetia.struc.Molecule;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes all records of a view panel into a temporary SD file, on the record fetcher's thread,
 * so that they can be printed page by page; the listeners get "fileSaveEnd" (with this
 * serializer as new value) when the file is complete.
 */
class TableSerializer {

    private final ViewPanel viewPanel;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);
    private File file;
    private int molCount;

    /**
     * @param viewPanel the panel whose records are written
     */
    TableSerializer(ViewPanel viewPanel) {
        this.viewPanel = viewPanel;
    }

    /** @param l told "fileSaveEnd" when the file is written */
    void addListener(PropertyChangeListener l) {
        listeners.addPropertyChangeListener(l);
    }

    /** @param l the listener to forget */
    void removeListener(PropertyChangeListener l) {
        listeners.removePropertyChangeListener(l);
    }

    /** @return the file written */
    File getFile() {
        return file;
    }

    /** @return the number of records written */
    int getMolCount() {
        return molCount;
    }

    /**
     * Writes the records on the record fetcher's thread; the listeners are told at the end.
     */
    void saveViewPanelInBackground() {
        // The file and count are set on the scheduler's thread. Read them only after
        // "fileSaveEnd".
        viewPanel.getViewHandler().getScheduler().invokeLater(new Runnable() {
            public void run() {
                try {
                    save();
                } catch (IOException e) {
                    viewPanel.getErrorDisplay().error("Cannot save the records to print", e);
                    // On failure the listeners are never told.
                    return;
                }
                listeners.firePropertyChange("fileSaveEnd", null, TableSerializer.this);
            }
        }, 0, "save the records to print");
    }

    private void save() throws IOException {
        // Each save makes a new temporary file, deleted when the JVM exits.
        file = File.createTempFile("mview", ".sdf");
        file.deleteOnExit();
        MDocStorage storage = viewPanel.getViewHandler().getStorage();
        MolExporter ex = new MolExporter(new FileOutputStream(file), "sdf");
        molCount = 0;
        try {
            // The record count is read again on each pass.
            for (int i = 0; i < viewPanel.getViewHandler().getNumRecords(); ++i) {
                MDocument d;
                try {
                    d = storage.getMainDoc(i);
                } catch (MDocStorage.RecordUnavailableException e) {
                    // Writing stops at the first unavailable record. molCount then tells how many
                    // records the file holds.
                    break;
                }
                Molecule m = d != null ? d.getPrimaryMolecule() : null;
                // A missing document is written as an empty molecule, so file positions stay equal
                // to record indexes.
                ex.write(m != null ? m : new Molecule());
                ++molCount;
            }
        } finally {
            // The exporter is closed even when a write throws.
            ex.close();
        }
    }
}
