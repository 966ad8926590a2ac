/*
 * Abstract base for a dialog that edits image export parameters for a given parent component.
 */
package beldetia.marvin.io.image.ui;

import beldetia.marvin.io.image.ImageExportParam;

import java.awt.Component;

import javax.swing.JDialog;

public abstract class ImageExportOptsDialog {
    public JDialog createDialog(Component parent, ImageExportParam exportParam) {
    	return null;
    }
}
