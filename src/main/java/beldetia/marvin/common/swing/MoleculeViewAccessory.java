/*
 * Shows a live molecule preview inside a JFileChooser. Selection changes on the chooser load the
 * chosen file into an embedded MoleculeViewer. The viewer's molPosition changes are re-fired from
 * this panel as integers.
 */
package beldetia.marvin.common.swing;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JPanel;

/**
 * Class to extend a JFileChooser to add a embedded MoleculeViewer.
 *
 */
public class MoleculeViewAccessory
    extends JPanel
    implements PropertyChangeListener {

  private static final long serialVersionUID = -5123713451624419144L;
  private MoleculeViewer molViewer;
  /**
   * Remembers the last loaded path, so the same file is not loaded again.
   */
  private String lastFileName = new String("");

  public MoleculeViewAccessory(JFileChooser chooser) {
    chooser.addPropertyChangeListener(this);
    molViewer = new MoleculeViewer();
    molViewer.setChkPreview(true);
    molViewer.addPropertyChangeListener("molPosition", this);
    initialize();
  }

  private void initialize() {
    setLayout(new BorderLayout());
    add(molViewer, BorderLayout.CENTER);
  }

  @Override
  public void propertyChange(PropertyChangeEvent event) {
    String prop = event.getPropertyName();

    if (JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(prop)) {
      File file = (File) event.getNewValue();
      if (file != null) {
        String currentFileName = file.getAbsolutePath();
        // The comparison ignores case, so a path differing only in letter case does not trigger a
        // reload.
        if (!currentFileName.equalsIgnoreCase(lastFileName)) {
          lastFileName = currentFileName;
          molViewer.setMoleculeFilePath(currentFileName, 0);
        }
      }
    } else
      if ("JFileChooserDialogIsClosingProperty".equals(prop)) {
        // Clears the preview when the chooser dialog closes.
        molViewer.clear();
      }
      // This check runs for every event, and both values are parsed from their string form into
      // integers before re-firing.
      if (prop.equals("molPosition")) {
        firePropertyChange("molPosition",
                        Integer.parseInt(event.getOldValue().toString()),
                        Integer.parseInt(event.getNewValue().toString()));
      }


  }

  public void forceMoleculeReload() {
    // Clearing the path makes the next selection event reload the file, even if it is the same
    // file.
    lastFileName = "";
  }

}
